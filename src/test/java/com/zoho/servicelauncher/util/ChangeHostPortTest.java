/*
 * Runs the ChangeHostPort tool against a sample server tree in a temporary folder, then reads back
 * the files it rewrites. The first test picks a free port and expects it in every place the tree
 * keeps a port, with the other keys of install.txt still present. The second test holds a port
 * open as the configured one. It expects the tool to report a running server and to leave
 * port.properties exactly as it was.
 */
package com.zoho.servicelauncher.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.servicelauncher.SampleServer;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChangeHostPortTest {

    @TempDir
    Path tempDir;

    /**
     * Binding port 0 makes the OS choose an unused port; the socket closes before the method
     * returns, so the tool can bind that port afterwards.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void setsTheNewPortInEveryFile() throws Exception {
        SampleServer server = new SampleServer(tempDir);
        String port = String.valueOf(freePort());

        server.run(ChangeHostPort.class.getName(), port, "silent");

        // Passing server.output as the failure message shows the tool's console output when the
        // port is missing.
        assertTrue(server.read("conf/port.properties").contains("reports.https.port=" + port), server.output);
        assertTrue(server.read("conf/server.xml").contains("port=\"" + port + "\""));
        assertTrue(server.read("conf/server.xml").contains("redirectPort=\"" + port + "\""));
        assertTrue(server.read("op_files/op_common.js").contains("':" + port + "'"));
        assertTrue(server.read("conf/onpremise_configurations.yml").contains("iam.server.url: https://localhost:" + port + "/iam"));
        assertTrue(server.read("conf/install.js").contains(":" + port + "'"));
        String installTxt = server.read("conf/install.txt");
        assertTrue(installTxt.contains("reports.https.port=" + port));
        assertTrue(installTxt.contains("product.name=Acme Analytics"), "the other keys of install.txt stay");
    }

    @Test
    void changesNothingWhileTheServerRuns() throws Exception {
        SampleServer server = new SampleServer(tempDir);
        try (ServerSocket running = new ServerSocket(0)) {
            // The sample's 8443 is replaced with the port of the socket held open, so the
            // configured port is the one in use.
            server.write("conf/port.properties", server.read("conf/port.properties").replace("8443", String.valueOf(running.getLocalPort())));
            String before = server.read("conf/port.properties");

            server.run(ChangeHostPort.class.getName(), String.valueOf(freePort()), "silent");

            assertTrue(server.output.contains("Server seems to be running"), server.output);
            // The file is compared whole against its state before the run.
            assertEquals(before, server.read("conf/port.properties"));
        }
    }
}
