/*
 * Restarts the agent by launching the platform's start script from eum.home and then exiting this
 * JVM, and unpacks update zips into a folder. restartAgent picks the Windows or shell variant from
 * os.name. Both variants go through runScriptAndExit, which exits even when the script is missing
 * or fails to launch. extractFiles rejects any entry that would resolve outside the destination.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.util.EUMLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Agent update and restart. A restart runs the agent's start script in the agent home
 * (StartServer.sh, or StartServer.bat on Windows), which starts a new agent, and stops this one.
 */
public class ProbeUpdator {

    /**
     * The generic agent has no update source; the reporting agent's AgentProbeUpdator downloads
     * its updates.
     */
    public static void updateAgent(String action) {
        EUMLog.log("AGENT", "No update source for action " + action);
    }

    public static void restartAgent() {
        // os.name is lower-cased before the prefix test, so every Windows release name matches;
        // anything else is treated as a Unix-like shell.
        if (System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
            updateWinAgent();
        } else {
            updateLinuxAgent();
        }
    }

    protected static void updateLinuxAgent() {
        runScriptAndExit("StartServer.sh", "sh");
    }

    protected static void updateWinAgent() {
        runScriptAndExit("StartServer.bat", "cmd", "/c");
    }

    private static void runScriptAndExit(String script, String... shell) {
        File file = new File(System.getProperty("eum.home", "."), script);
        try {
            if (file.exists()) {
                // The interpreter and its flags come first and the script path last, for example
                // cmd, /c, then the path to StartServer.bat.
                String[] command = new String[shell.length + 1];
                System.arraycopy(shell, 0, command, 0, shell.length);
                command[shell.length] = file.getPath();
                // inheritIO lets the new process share this process's standard streams; the child
                // is started but never waited for.
                new ProcessBuilder(command).inheritIO().start();
            } else {
                EUMLog.log("AGENT", "No start script " + file + "; stopping the agent");
            }
        } catch (Exception e) {
            EUMLog.log("AGENT", "Restart failed : " + e.getMessage());
        }
        // Reached on every path, including a missing script or a launch error, so this agent
        // always stops; System.exit also runs shutdown hooks such as Starter's module shutdown.
        System.exit(0);
    }

    /**
     * Unpacks the zip into destination, keeping its folders.
     */
    public static void extractFiles(String zipFileName, String destination) throws IOException {
        // The canonical form resolves ".." and symbolic links, so the containment check below
        // compares real locations.
        File destDir = new File(destination).getCanonicalFile();
        try (ZipFile zipFile = new ZipFile(zipFileName)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(destDir, entry.getName()).getCanonicalFile();
                // Path.startsWith compares whole name elements, so a sibling such as dest2 does
                // not pass as inside dest, and an entry like ../x is rejected before anything is
                // written.
                if (!target.toPath().startsWith(destDir.toPath())) {
                    throw new IOException("Zip entry outside the destination : " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are made here because a zip may list a file before its folder
                // entry, or without one.
                target.getParentFile().mkdirs();
                // An existing file at the target is overwritten.
                try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    in.transferTo(out);
                }
            }
        }
    }

    protected static void deleteIfFileExists(String fileName) {
        File file = new File(fileName);
        // A missing file is not an error; only a failed delete of an existing file is logged.
        if (file.exists() && !file.delete()) {
            EUMLog.log("AGENT", "Could not delete " + fileName);
        }
    }
}
