/*
 * Runs RebrandHandler on a sample server tree, then checks that the product name from
 * conf/install.txt reaches each file the handler edits: domain and build properties, wrapper
 * service name, YAML settings, the accounts org file and the database settings.
 */
package com.zoho.servicelauncher.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.servicelauncher.SampleServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RebrandHandlerTest {

    @TempDir
    Path tempDir;

    @Test
    void rebrandsTheServerWithTheProductNameOfInstallTxt() throws Exception {
        SampleServer server = new SampleServer(tempDir);
        server.write("op_files/libreadline.so.6", "");

        server.run(RebrandHandler.class.getName());

        assertTrue(server.read("conf/domain/zadomain.properties").contains("PRODUCT_NAME=Acme Analytics"), server.output);
        assertTrue(server.read("conf/build_info.properties").contains("PRODUCT_NAME=Acme Analytics"));
        // The service name is expected to be the product name with its spaces removed and "Server"
        // appended.
        assertTrue(server.read("conf/wrapper_linux.conf").contains("wrapper.ntservice.name=AcmeAnalyticsServer"));
        String yml = server.read("conf/onpremise_configurations.yml");
        assertTrue(yml.contains("partner.name: Acme Analytics"));
        assertTrue(yml.contains("analytics-plus/help"), "a product other than Zoho Analytics, not OEM, gets the Analytics Plus help");
        assertTrue(server.read("conf/Accounts/data/org.xml").contains("emailid=\"admin@acme.example\""));
        // Besides the names, the handler is expected to set md5 entries in pg_hba.conf and a name
        // length of 255 in system_properties.conf.
        assertTrue(server.read("pgsql/data/pg_hba.conf").contains("  md5"));
        assertTrue(server.read("conf/system_properties.conf").contains("dbobject.namelength=255"));
    }
}
