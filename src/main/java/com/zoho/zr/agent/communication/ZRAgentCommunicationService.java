/*
 * Startup component that checks for a JRE update, runs the starter pre-checks and then starts
 * talking to the server on a shared scheduler. An agent ID matching the literal tested second
 * begins with RegisterAgent. Any other ID goes straight to GetDMSDomains plus cleanup of the SQL
 * CSV directory. Other classes in the package reach the scheduler through the static
 * getCommunicationScheduler.
 */
package com.zoho.zr.agent.communication;

import com.calvodex.eum.agent.schedulingframework.ScheduleManager;
import com.calvodex.eum.agent.startup.AMUtilsTrayIcon;
import com.calvodex.eum.agent.startup.ServerInterface;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.csv.FileUtil;
import com.zoho.agent.datasource.constants.ZROPDSConstants;
import com.zoho.zr.agent.startup.PostInstallationHandler;
import com.zoho.zr.agent.startup.StarterPreCheckHandler;

import java.io.File;

public class ZRAgentCommunicationService implements ServerInterface,DataSenderConstants {

    private static final int COMMSERVICE_MAX_THREAD =  ServerAgentConstants.getMaxPoolSize();
    /**
     * This is static and assigned in the constructor, so it is null until a service is built, and
     * each new instance replaces it with a fresh pool.
     */
    static ScheduleManager scheduler  = null;
    public boolean isStarted = false;

    public ZRAgentCommunicationService() {
        scheduler = new ScheduleManager(COMMSERVICE_MAX_THREAD);
    }

    public static ScheduleManager getCommunicationScheduler() {
        return scheduler;
    }

    @Override
    public void startServer(String[] args) throws Exception {
        String memoryStatus = "Max Memory: ".concat(String.valueOf(Runtime.getRuntime().maxMemory() / (1024 * 1024)));
        EUMLog.log("AGENT", memoryStatus);

        EUMLog.log("AGENT", "Checking if agent jre update required");
        AgentProbeUpdator.checkAndUpdateJre();

        StarterPreCheckHandler preCheckHandler = new StarterPreCheckHandler();
        preCheckHandler.handleStarterPreCheckAction();

        // The two ID checks are independent. An ID equal to the first literal is not equal to the
        // second, so if restartAgent returns, startup continues through the else branch.
        if ("SITE24X7".equals(ServerAgentConstants.getMonAgentID())) {
            PostInstallationHandler.handlePostInstallationFailure();
            AgentProbeUpdator.restartAgent();
        }
        if("ZOHOREPORTS".equals(ServerAgentConstants.getMonAgentID())){
            getCommunicationScheduler().scheduleTask(new RegisterAgent() , 1000 , 0);
        }else{
            EUMLog.log("AGENT", "[ Getting config Data - Called ]");
            getDmsDomain(1);
            postStartupAction();
        }
        isStarted = true;
    }

    @Override
    public void shutDown() {
        EUMLog.log("ServerCommunicationServcie : Shutdown Called ..................");
        try {
            AMUtilsTrayIcon.sendMessageToTray("shutdown");
        }catch(Exception e){
            e.printStackTrace();
        }
        EUMLog.log("AGENT", "ServerCommunicationServcie : Shutdown Message Sent to Server ..................");
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    public void getConfigData(int delayInSecs) {
        try {
            // The delay is converted by multiplying by 1000, so 5 becomes 5000.
            getCommunicationScheduler().scheduleTask(new ConfigDataReceiver(), delayInSecs * 1000, 0);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void getDmsDomain(int delayInSecs) {
        try {
            getCommunicationScheduler().scheduleTask(new GetDMSDomains(), delayInSecs * 1000, 0);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void postStartupAction() {
        try {
            File dir = new File(FileUtil.getCSVFileDir(ZROPDSConstants.DsType.SQL));
            if (dir.exists()) {
                // Only direct children are deleted, so a non-empty subdirectory stays. A null
                // listing from an unreadable path is caught and printed.
                for (File f : dir.listFiles()) {
                    f.delete();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
