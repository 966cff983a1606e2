/*
 * Runs two conf file tools, each in its own JVM, on fresh copies of the sample server and checks
 * the files they leave.
 */
package com.zoho.servicelauncher.tools.conffileupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.servicelauncher.SampleServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileToolsTest {

    @TempDir
    Path tempDir;

    @Test
    void removeScriptFilesKeepsOnlyThisSystemsScripts() throws Exception {
        SampleServer server = new SampleServer(tempDir);

        // RemoveScriptFiles gets the copy's home; the asserts expect the .sh script kept and the
        // .bat removed on the system running the test.
        server.run(RemoveScriptFiles.class.getName(), server.home.getPath());

        assertTrue(server.file("bin/run.sh").exists(), server.output);
        assertFalse(server.file("bin/run.bat").exists());
    }

    @Test
    void narUtilsCopiesAFile() throws Exception {
        SampleServer server = new SampleServer(tempDir);

        // The paths are relative to bin, the tools' work folder, so ".." is the copy's home.
        server.run(NarUtils.class.getName(), "../conf/app.properties", "../conf/app.properties.bak");

        assertEquals(server.read("conf/app.properties"), server.read("conf/app.properties.bak"), server.output);
    }
}
