/*
 * Runs DataPackage in the PRE_PKG step with ZA on an unchanged sample server copy, which lacks the
 * licence files. The test expects a DataPkgException in the output, exit code 1, and no
 * prepackage.lock left behind.
 */
package com.zoho.servicelauncher.data.pkg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.servicelauncher.SampleServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataPackageTest {

    @TempDir
    Path tempDir;

    @Test
    void prePackagingStopsWithoutTheLicenceFiles() throws Exception {
        SampleServer server = new SampleServer(tempDir);

        server.run(DataPackage.class.getName(), "PRE_PKG", "ZA");

        assertTrue(server.output.contains("DataPkgException"), server.output);
        assertEquals(1, server.exitCode);
        assertFalse(server.file("bin/prepackage.lock").exists());
    }
}
