/*
 * Runs platform-specific startup checks and triggers an agent restart when any of them changed
 * files, then clears leftover files listed in conf/unwantedFiles.txt. Util.isWindows chooses the
 * Windows or Linux StarterPreCheck. The JRE check runs first, followed by the heap and conf-file
 * checks.
 */
package com.zoho.zr.agent.startup;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.zoho.zr.agent.communication.AgentProbeUpdator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.apache.commons.io.FileUtils;

public class StarterPreCheckHandler {
    private static void deleteUnwantedFiles() {
        // Each line is a path relative to the working directory with commas in place of
        // separators, so logs,old becomes logs\old on Windows; directories are removed
        // recursively, and a file is logged only when its delete succeeds.
        File file = new File("conf" + File.separator + "unwantedFiles.txt");
        if (file.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(file));) {
                EUMLog.log("AGENT", "Deleting the unwanted files.");
                String line;
                while ((line = br.readLine()) != null) {
                    String fileSeparator = File.separator;
                    fileSeparator = fileSeparator.equals("\\") ? fileSeparator + fileSeparator : fileSeparator;

                    line = line.replaceAll(",", fileSeparator);
                    File tFile = new File(line);

                    if (tFile.exists()) {
                        if (tFile.isDirectory()) {
                            FileUtils.deleteDirectory(tFile);
                        } else {
                            boolean isDeleted = tFile.delete();
                            if (isDeleted) {
                                EUMLog.log("AGENT", "Deleting the file - " + line);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // An exception stops processing of the remaining lines.
                EUMLog.log("AGENT", "Error occured while deleting the unwanted files - " + ex.getMessage());
            }
        }
    }

    public void handleStarterPreCheckAction() throws Exception {
        StarterPreCheck starterPreCheck = Util.isWindows() ? new WindowsPreCheck() : new LinuxPreCheck();
        boolean isJreUpdated = starterPreCheck.postJreUpdateAction();

        // If JRE is updated restart the agent
        if (isJreUpdated) {
        	AgentProbeUpdator.restartAgent();
        }

        // Both checks run before the test, so conf files are moved even when the heap update
        // already requires a restart.
        boolean isHeapMemoryUpdated = starterPreCheck.updateHeapMemory();
        boolean isConfFilesMoved = starterPreCheck.moveConfFiles();
        if (isHeapMemoryUpdated || isConfFilesMoved) {
        	AgentProbeUpdator.restartAgent();
        }

        deleteUnwantedFiles();
    }
}
