/*
 * Starts an embedded Tomcat through DataprepIntegServer and sends plain GET requests to
 * /dataprep/integ/<operation>, checking only the status code of each answer. The handler class is
 * named by a system property set just before the server starts. The server is shared by all tests,
 * and it is stopped and then destroyed once after they finish.
 */
package com.zoho.dataprep.integ.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataprepIntegServletTest {

    static Tomcat tomcat;

    @BeforeAll
    static void start() throws Exception {
        // Set ahead of start so the property is already in place when the server is created; it
        // names the handler whose decisions the test expects.
        System.setProperty("com.zoho.dataprep.integ.handler", "com.zoho.dataprep.integ.SampleIntegHandler");
        // Port 0 lets the connector bind any free port, and get reads the bound port back through
        // getConnector().getLocalPort().
        tomcat = DataprepIntegServer.start(0);
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    /**
     * Returns only the HTTP status. input_data is URL-encoded as UTF-8 so that the JSON braces and
     * quotes survive the query string. disconnect sits in finally so the connection is released
     * even when getResponseCode throws.
     */
    private static int get(String path, String inputData) throws Exception {
        URL url = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/dataprep/integ/" + path
                + "?input_data=" + URLEncoder.encode(inputData, StandardCharsets.UTF_8));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    @Test
    void operationsAnswerWithTheHandlersDecision() throws Exception {
        String ids = "{\"zuid\":1,\"dataprepZsoid\":2,\"zsoid\":3}";
        assertEquals(200, get("table/5/isauthorized", ids));
        // the sample handler takes nobody for a portal user unless an action is named
        assertEquals(403, get("isportaluser", ids));
        assertEquals(200, get("isportaluser", "{\"zuid\":1,\"dataprepZsoid\":2,\"zsoid\":3,\"action\":\"view\"}"));
        // An operation name the servlet does not know answers 500 rather than 404.
        assertEquals(500, get("nosuchoperation", ids));
    }
}
