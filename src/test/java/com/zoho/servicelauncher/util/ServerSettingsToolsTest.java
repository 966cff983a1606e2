/*
 * Each test builds a fresh sample server and runs one small tool as a separate program on it. It
 * then checks either the file that tool writes or the exit code it ends with. The hosting tool is
 * run twice, so that a refused argument can be told apart from an accepted one.
 */
package com.zoho.servicelauncher.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.servicelauncher.SampleServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The small tools that each change one setting of the server. */
class ServerSettingsToolsTest {

    @TempDir
    Path tempDir;

    @Test
    void doHostingChangesStoresTheHostingTarget() throws Exception {
        SampleServer server = new SampleServer(tempDir);
        String before = server.read("conf/wrapper_linux.conf");

        // A lower-case target is refused with exit code 1, and the wrapper file stays byte for
        // byte as before.
        server.run(DoHostingChanges.class.getName(), "aws");
        assertEquals(1, server.exitCode);
        assertEquals(before, server.read("conf/wrapper_linux.conf"));

        server.run(DoHostingChanges.class.getName(), "AWS");
        // The same target in upper case is stored as the 17th additional Java argument of the
        // wrapper.
        assertTrue(server.read("conf/wrapper_linux.conf").contains("wrapper.java.additional.17=-DhostedIn=AWS"), server.output);
    }

    @Test
    void servicesHandlerNamesTheServiceAfterTheProduct() throws Exception {
        SampleServer server = new SampleServer(tempDir);

        server.run(ServicesHandler.class.getName());

        String wrapper = server.read("conf/wrapper_linux.conf");
        assertTrue(wrapper.contains("wrapper.ntservice.name=AcmeAnalyticsServer"), server.output);
        assertTrue(wrapper.contains("wrapper.ntservice.displayname=Acme Analytics Server"));
    }

    @Test
    void configureParallelWorkersSetsHalfTheCores() throws Exception {
        SampleServer server = new SampleServer(tempDir);

        server.run(ConfigureParallelWorkers.class.getName());

        // Cores are capped at 16 and then halved with integer division: 12 cores give 6, 32 give
        // 8, and 1 gives 0.
        long workers = Math.min(Runtime.getRuntime().availableProcessors(), 16) / 2;
        String conf = server.read("pgsql/data/postgresql.conf");
        // The leading newline makes the key start a line, so a commented-out "#max_parallel..."
        // line would not match.
        assertTrue(conf.contains("\nmax_parallel_workers_per_gather=" + workers), conf);
        // The port line shows the rest of postgresql.conf survives the edit.
        assertTrue(conf.contains("port = 5432"));
    }

    @Test
    void ucrUpdateHandlerEndsWhenThereIsNoInstaller() throws Exception {
        SampleServer server = new SampleServer(tempDir);

        server.run(UCRUpdateHandler.class.getName());

        // Exit code 3 is what the handler is expected to return when the sample tree holds no
        // installer.
        assertEquals(3, server.exitCode, server.output);
    }
}
