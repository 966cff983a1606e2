/*
 * Registers this agent with the server and, on success, records the returned agent key and chains
 * the next startup step. transferData sends the registration parameters. postRegistrationActions
 * syncs the clock offset, stores the key in the agent configuration and a system property, then
 * schedules GetDMSDomains, which in turn schedules the configuration download.
 */
package com.zoho.zr.agent.communication;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.agent.util.ZReportsAgentCommunicationUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.zoho.agent.CommunicationUtil.ZRAgentReportClient;

import java.util.HashMap;

class RegisterAgent extends AbstractAgentDataSender{

    RegisterAgent(){
        this.url = this.url+ ServerAgentConstants.ra_url;
    }

    @Override
    protected void transferData() throws Exception {
        try {
            this.paramValues = ZReportsAgentCommunicationUtil.getInstance().getRegisterAgentParamsMap();
            HashMap headerMap = ZRAgentReportClient.getInstance().registerAgent(this.url,this.paramValues,this.headersPair);
            String agentuid = (String) headerMap.get("agentKey");
            // A missing agentKey ends the process with exit status 0. So does any exception,
            // including one thrown by postRegistrationActions.
            if(agentuid !=null) {
                EUMLog.log("AGENT", "[ Registering Probe - Success ] ");
                postRegistrationActions(headerMap,agentuid);
            }else{
                EUMLog.log("AGENT", "[ Registering Probe - Failed ] ");
                EUMLog.log("AGENT", "[ Registering Probe Header- headersPair ] " + this.headersPair.toString());
                System.exit(0);
            }
        } catch (Exception e) {
            EUMLog.log("AGENT", "[ Registering Probe - Failed In Exception Block ]");
            e.printStackTrace();
            System.exit(0);
        }
    }

    private void postRegistrationActions(HashMap header,String agentuid) throws Exception {
        EUMLog.log("AGENT", "[ ==== Post Registration Actions ==== ]");
        Util.setServerAgentTimeDiff((String) header.get("currenttime"), (String) header.get("tz"));
        // The same key is stored under both AGENTUID and MONAGENTID before the updated
        // configuration is written back.
        ServerAgentConstants.getAgentConfig().setProperty("AGENTUID", agentuid);
        ServerAgentConstants.getAgentConfig().setProperty("MONAGENTID", agentuid);
        ServerAgentConstants.setAgentConfig(ServerAgentConstants.getAgentConfig());
        System.setProperty("AGENTID", agentuid);
        // This runs after the key is stored in the configuration and in the AGENTID system
        // property.
        ZRAgentCommunicationService.getCommunicationScheduler().scheduleTask(new GetDMSDomains(),1000,0);
        EUMLog.log("AGENT", "[ ==== Post Registration Actions Completed ==== ]");
    }
}
