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
    void prePackagingPreparesTheServer() throws Exception {
        SampleServer server = new SampleServer(tempDir);
        for (String lic : new String[]{"StandardEvaluation.xml", "product.dat", "petinfo.dat"}) {
            server.write("lib/" + lic, lic);
        }

        server.run(DataPackage.class.getName(), "PRE_PKG", "ME");

        assertTrue(server.read("conf/install.txt").contains("product.name=CalvoDex Analytics Plus"), server.output);
        assertEquals("product.dat", server.read("logs/product.dat"));
        assertTrue(server.file("bin/prepackage.lock").exists());
    }

    @Test
    void prePackagingStopsWithoutTheLicenceFiles() throws Exception {
        SampleServer server = new SampleServer(tempDir);

        server.run(DataPackage.class.getName(), "PRE_PKG", "ZA");

        assertTrue(server.output.contains("DataPkgException"), server.output);
        assertFalse(server.file("bin/prepackage.lock").exists());
    }
}
