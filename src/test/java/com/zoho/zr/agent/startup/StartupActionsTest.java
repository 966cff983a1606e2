/*
 * Runs each agent startup helper as its own java process, with the temporary folder as the working
 * directory. Each test first writes the conf files a helper reads, then checks the exit code and
 * the files left behind. Heap memory is checked twice, before and after heapMemory.conf exists.
 * Post-installation is run twice, and its second run is expected to leave the first run's
 * settings.
 */
package com.zoho.zr.agent.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start helpers work on ./conf of the agent home, so each runs in its own JVM in a folder.
 */
class StartupActionsTest {

    @TempDir
    Path home;

    /**
     * Builds "<java.home>/bin/java -cp <test class path> <main class> args...", so the child loads
     * the same classes as the test. inheritIO sends the child's output to the test console. The
     * method waits for the child and returns its exit code.
     */
    private int start(Class<?> main, String... args) throws Exception {
        String[] command = new String[4 + args.length];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = main.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        return new ProcessBuilder(command).directory(home.toFile()).inheritIO().start().waitFor();
    }

    private void conf(String name, String text) throws Exception {
        Files.createDirectories(home.resolve("conf"));
        Files.writeString(home.resolve("conf").resolve(name), text);
    }

    /**
     * Loads the file as Java properties, so keys and values come back with separators and leading
     * blanks removed.
     */
    private Properties props(String name) throws Exception {
        Properties props = new Properties();
        try (FileReader reader = new FileReader(home.resolve("conf").resolve(name).toFile())) {
            props.load(reader);
        }
        return props;
    }

    @Test
    void classListAndHeapMemory() throws Exception {
        conf("drivers_temp.json", "{\"classpath\": [\"lib/a.jar\", \"lib/b.jar\"]}");
        assertEquals(0, start(AgentStartAction.class, "getClasslist"));
        // drivers.json is restored from its temporary copy first
        assertEquals("lib/a.jar:lib/b.jar:", Files.readString(home.resolve("classpath.txt")).trim());

        assertEquals(0, start(AgentStartAction.class, "getHeapMemory"));
        // With no heapMemory.conf the value 1024 is written; once the file holds HEAPMEMORY=2048,
        // that value is written instead.
        assertEquals("1024", Files.readString(home.resolve("HEAPMEMORY.txt")).trim());
        conf("heapMemory.conf", "HEAPMEMORY=2048\n");
        assertEquals(0, start(AgentStartAction.class, "getHeapMemory"));
        assertEquals("2048", Files.readString(home.resolve("HEAPMEMORY.txt")).trim());
    }

    /**
     * Runs the start's pre-checks as on a Windows host.
     */
    static class WindowsHost {
        public static void main(String[] args) throws Exception {
            // The property is set inside the child JVM before the handler runs, so the test JVM's
            // own os.name is untouched.
            System.setProperty("os.name", "Windows 10");
            new StarterPreCheckHandler().handleStarterPreCheckAction();
        }
    }

    @Test
    void heapValueThatFailsToParseLeavesWrapperConf() throws Exception {
        conf("wrapper.conf", "wrapper.java.maxmemory=256\n");
        conf("wrapper_temp.conf", "wrapper.java.maxmemory= 1\n");
        assertEquals(0, start(WindowsHost.class));
        // The value in the temporary copy is not applied: wrapper.conf keeps 256, and the process
        // still exits with 0.
        assertEquals("256", props("wrapper.conf").getProperty("wrapper.java.maxmemory"));
    }

    @Test
    void postInstallationWritesAgentSettings() throws Exception {
        // The quoted AUTHTOKEN is expected back without its quotes as CUSTOMERID. GRID=EU selects
        // the _EU client id and secret from agent_key.conf.
        conf("install.txt", "AUTHTOKEN=\"abc123\"\nHOSTNAME=127.0.0.1\nPORT=8090\nGRID=EU\n");
        conf("agent_key.conf", "CLIENTID_US=us-client\nCLIENTID_EU=eu-client\nCLIENTSECRETID_EU=eu-secret\nBATCHSIZE=500\n");
        conf("serveragent.config", "PROTOCOL=http\n");
        Files.createDirectories(home.resolve("logs"));
        assertEquals(0, start(PostInstallationHandler.class));
        Properties config = props("serveragent.config");
        assertEquals("abc123", config.getProperty("CUSTOMERID"));
        assertEquals("127.0.0.1", config.getProperty("HOST"));
        assertEquals("eu-client", config.getProperty("CLIENTID"));
        assertEquals("eu-secret", config.getProperty("CLIENTSECRET"));
        assertEquals("500", config.getProperty("BATCHSIZE"));
        assertEquals("ZOHOREPORTS", config.getProperty("MONAGENTID"));
        // A PROTOCOL already present in serveragent.config is kept.
        assertEquals("http", config.getProperty("PROTOCOL"));
        assertTrue(Files.exists(home.resolve("logs").resolve("zragent.lck")));

        // once initialized, a later run leaves the settings alone
        conf("install.txt", "AUTHTOKEN=other\n");
        assertEquals(0, start(PostInstallationHandler.class));
        assertEquals("abc123", props("serveragent.config").getProperty("CUSTOMERID"));
    }

    @Test
    void postInstallationWithoutInstallFileFails() throws Exception {
        conf("serveragent.config", "");
        Files.createDirectories(home.resolve("logs"));
        // Without install.txt the helper must exit with a non-zero code and must create no lock
        // file.
        assertNotEquals(0, start(PostInstallationHandler.class));
        assertTrue(Files.notExists(home.resolve("logs").resolve("zragent.lck")));
    }
}
