package com.zoho.columnardb.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.columnardb.ColumnarTestController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TomcatServerTest {

    @Test
    void startedControllerAnswersItsStatus() throws Exception {
        ColumnarTestController.start();
        TomcatServer tomcat = new TomcatServer();
        tomcat.start();
        try {
            HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:9697/ControllerStatusChecker").openConnection();
            assertEquals(200, con.getResponseCode());
            try (InputStream in = con.getInputStream()) {
                assertEquals("ControllerStatus:1", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            tomcat.stop();
        }
    }
}
