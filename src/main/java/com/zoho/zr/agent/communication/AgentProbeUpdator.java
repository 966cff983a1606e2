/*
 * Drives agent and JRE self-updates. Static entry points delegate to two lazily created nested
 * singletons, which run an AgentProbeUpdateDownloader synchronously on the calling thread. After a
 * successful download the agent is restarted through the platform-specific updater inherited from
 * ProbeUpdator; after a failure an AgentUpdateFailureNotifier is scheduled on the communication
 * scheduler. The JRE path also keeps two version files in ./conf and promotes the temporary one to
 * the current one after a successful download.
 */
package com.zoho.zr.agent.communication;

import com.calvodex.eum.agent.commframework.ProbeUpdator;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public class AgentProbeUpdator extends ProbeUpdator implements DataSenderConstants {

    public static void updateAgent(String action) {
        AgentPatchUpdate.getInstance().updatePatch(action);
    }

    public static void checkAndUpdateJre() {
        AgentJreUpdate.getInstance().checkAndUpdateJre();
    }

    /**
     * Windows hosts use the Windows updater and all other hosts use the Linux one.
     */
    private static void restart() {
        if(Util.isWindows()){
            updateWinAgent();
        }else{
            updateLinuxAgent();
        }
    }

    private static void notifyUpdateFailure() {
		try {
			// The notifier is scheduled after a 1000 ms delay, and a failure to schedule it is
			// only logged.
			ZRAgentCommunicationService.getCommunicationScheduler().scheduleTask(new AgentUpdateFailureNotifier(), 1000L, 0L);
		} catch (Exception e) {
           EUMLog.log(MODULE, "Problem in notifying the agent jre update failure");
		}
    }

    private static class AgentPatchUpdate {
        private static volatile AgentPatchUpdate agentPatchUpdate = null;

        private static AgentPatchUpdate getInstance(){
            if (ServerAgentConstants.ISNULL.test(agentPatchUpdate)){
                agentPatchUpdate = new AgentPatchUpdate();
            }
            return agentPatchUpdate;
        }

        private void updatePatch(String action) {
            // restart follows any download run that raised no exception, including a run where the
            // server returned no download URL.
            if(downloadProbe(action)) {
                restart();
            }else {
                notifyUpdateFailure();
                EUMLog.log(MODULE, "Problem in downloading Latest Probe Agent - Update Agent Failed ");
            }
        }

        private boolean downloadProbe(String action){
            try {
                AgentProbeUpdateDownloader download = new AgentProbeUpdateDownloader(action, true);
                // run is called directly, so the download finishes before this method returns.
                download.run();
                return !download.isException;
            }catch(Exception ex){
                EUMLog.log(MODULE, "Problem in downloading Latest Probe Agent");
                ex.printStackTrace();
            }
            return false;
        }
    }

    private static class AgentJreUpdate implements DataSenderConstants{
        /**
         * Property key whose value is compared between the two version files.
         */
        private final String jreVersion = "agent.jre.version";
        private final File tempJreVersionFile;
        private final File jreVersionFile;

        private AgentJreUpdate() {
            jreVersionFile = new File("." + File.separator + "conf" + File.separator + "JreVersion.conf");
            tempJreVersionFile = new File("." + File.separator + "conf" + File.separator + "JreVersionConfig.conf");
        }

        private static volatile AgentJreUpdate agentJreUpdate = null;

        private static AgentJreUpdate getInstance(){
            if (ServerAgentConstants.ISNULL.test(agentJreUpdate)){
                agentJreUpdate = new AgentJreUpdate();
            }
            return agentJreUpdate;
        }

        private void checkAndUpdateJre() {
            try {
                if (checkJreUpdateRequired()) {
                    EUMLog.log(MODULE, "Jre update required for agent");
                    downloadAndUpdateJre();
                } else {
                    // When no update is needed, a leftover temporary version file is deleted so
                    // that later checks also return false.
                    if(tempJreVersionFile.exists()){
                        FileUtils.forceDelete(tempJreVersionFile);
                    }
                    EUMLog.log(MODULE, "Jre update not required for agent");
                }
            } catch (Exception ex) {
                EUMLog.log(MODULE, "Error occurred in JRe update check - "+ex.getMessage());
            }
        }

        /**
         * With no temporary file, no update is needed; with a temporary file but no current file,
         * an update is needed. With both files present, their agent.jre.version values are
         * compared, with a missing key read as "": "8" against "11" needs an update, while equal
         * values do not.
         */
        private boolean checkJreUpdateRequired() throws IOException {
            if (tempJreVersionFile.exists()) {
                if (jreVersionFile.exists()) {
                    Properties tmpProp = new Properties(), prop = new Properties();
                    try (FileInputStream tempConfig = new FileInputStream(jreVersionFile); FileInputStream config = new FileInputStream(tempJreVersionFile)) {
                        tmpProp.load(tempConfig);
                        prop.load(config);
                    }
                    return !(prop.getProperty(jreVersion, "").equals(tmpProp.getProperty(jreVersion, "")));
                }
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }

        private void downloadAndUpdateJre() throws IOException {
            if (download()){
                if(jreVersionFile.exists()){
                    FileUtils.forceDelete(jreVersionFile);
                }
                // The current version file is deleted first so the temporary one can take its
                // name. After the rename the temporary file is gone, so the next check reports no
                // update.
                tempJreVersionFile.renameTo(jreVersionFile);
                restart();
            }else {
                notifyUpdateFailure();
                EUMLog.log(MODULE, "Problem in downloading zip for jre");
            }
        }
        
        private boolean download(){
            try {
                AgentProbeUpdateDownloader download = new AgentProbeUpdateDownloader(PATCH_JRE_UPDATE, Boolean.TRUE);
                download.run();
                // Success requires both no exception and an archive actually written, so a "no
                // update required" answer counts as a failure here.
                return !download.isException && download.isUpdated;
            }catch(Exception ex){
                EUMLog.log(MODULE, "Problem in downloading jre "+ ex.getMessage());
            }
            return Boolean.FALSE;
        }
    }

}
