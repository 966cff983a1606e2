/*
 * Starts the controller and its HTTP server once for the class, on port 9697 of the loopback
 * address, and checks that each admin servlet answers by name. `get` fails the test on any status
 * other than 200 and returns the body as UTF-8 text. The checks look only at how each body starts,
 * because the rest of the text depends on the data.
 */
package com.zoho.columnardb.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.columnardb.ColumnarTestController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TomcatServerTest {
    /**
     * The field is static and shared, so the one server started before all tests is the one
     * stopped after them.
     */
    static TomcatServer tomcat;

    @BeforeAll
    static void start() throws Exception {
        ColumnarTestController.start();
        tomcat = new TomcatServer();
        tomcat.start();
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
    }

    static String get(String path) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:9697/" + path).openConnection();
        // The path is the failure message, so a failing servlet is named in the report.
        assertEquals(200, con.getResponseCode(), path);
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void startedControllerAnswersItsStatus() throws Exception {
        assertEquals("ControllerStatus:1", get("ControllerStatusChecker"));
    }

    @Test
    void theAdminServletsAnswerAtTheirNames() throws Exception {
        // Each request maps to the prefix its body must start with. `Map.of` fixes no order, so no
        // request here may depend on another having run first.
        Map<String, String> answers = Map.of(
                "CleanUpDisk", "DiskCleanUpStatus:",
                "ColDBPropsLoader?KEY=coldb.test.prop&VALUE=on", "ColDBPropStatus:successfully updated/added",
                "SendFilesToApp?ACTIONSTR=DISKUSAGE&INSTANCENAME=app", "PROFILE:",
                "SessionProcessListFetcher?ACTION=SESSIONLIST", "Status:<table",
                "SyncConfigurationLoader?USERSTATUS=true", "User Active Time Audit Details Successfully Updated",
                "SyncObjectStatusInformer", "SyncStatusInfo:",
                "SyncStatusChecker?DBID=2000&ZUID=1000&ZSOID=1000&DBSYNC=true&WAITFOR=true", "SyncStatus:");
        for (Map.Entry<String, String> answer : answers.entrySet()) {
            assertTrue(get(answer.getKey()).startsWith(answer.getValue()), answer.getKey());
        }
        // The servlet runs in this JVM, so the property it was asked to set is visible here as a
        // system property.
        assertEquals("on", System.getProperty("coldb.test.prop"));
    }
}
