/*
 * Runs the starter with BIService in its own JVM on a sample server copy set up as right after an
 * update. That means a lock file, an updateProperties.txt naming patch 5001 over build 5000, and a
 * web.xml removed in favor of a ROOT.war holding a new one. The asserts check the conf change and
 * its backup under conf/backup/5001, the removal of the update markers, web.xml taken from the
 * war, and further resource, template and shared folder changes.
 */
package com.zoho.servicelauncher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BIServiceTest {

    @TempDir
    Path tempDir;

    @Test
    void firstStartAfterAnUpdateAppliesTheConfChanges() throws Exception {
        SampleServer server = new SampleServer(tempDir);
        server.write("bin/updatemanagerissue.lck", "");
        server.write("conf/updateProperties.txt", "patchversion=5001\nPreviousBuildNumber=5000\nhome=" + server.home + "\n");
        // With web.xml deleted the war is its only source, so the final content shows the war was
        // unpacked.
        server.file("webapps/ROOT/WEB-INF/web.xml").delete();
        try (ZipOutputStream war = new ZipOutputStream(new FileOutputStream(server.file("webapps/ROOT.war")))) {
            war.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
            war.write("<web-app/>".getBytes());
            war.closeEntry();
        }

        server.run("com.adventnet.mfw.Starter", BIService.class.getName());

        // server.output is the failure message, showing the child JVM's log.
        assertTrue(server.read("conf/app.properties").contains("session.timeout=60"), server.output);
        assertTrue(server.file("conf/backup/5001/conf/app.properties").exists());
        assertFalse(server.file("bin/updatemanagerissue.lck").exists());
        assertFalse(server.file("conf/updateProperties.txt").exists());
        assertEquals("<web-app/>", server.read("webapps/ROOT/WEB-INF/web.xml"));
        assertTrue(server.read("lib/iam/resources/MessageResources_de.properties").contains("TITLE1=Welcome to Acme Analytics"));
        assertTrue(server.read("webapps/ROOT/zdbjs/templates/models/ZRSBody.js").contains("aplus"));
        assertTrue(server.file("shared").isDirectory());
    }
}
