/*
 * Resolves the DMS domain for this agent and then starts the configuration download. transferData
 * calls fetchDomain unless the USE_DEFAULT_DMS_DOMAIN system property parses as true. Once that
 * returns without throwing, it schedules a ConfigDataReceiver on the shared communication
 * scheduler.
 */
package com.zoho.zr.agent.communication;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.agent.util.ZReportsAgentCommunicationUtil;
import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.CommunicationUtil.ZRAgentReportClient;

import java.util.HashMap;

class GetDMSDomains extends AbstractAgentDataSender {

    /**
     * This is static, so the single not-found retry is counted across all instances for the life
     * of the process.
     */
    private static int retryCount = 0;

    GetDMSDomains(){
        this.url = this.url+ ServerAgentConstants.get_dms_domain;
    }

    /**
     * The catch block waits 5 seconds and the loop tries again with no limit until a call
     * succeeds.
     */
    @Override
    protected void transferData() throws Exception {
        while (true) {
            EUMLog.log("AGENT", "[ GETDMSDOMAIN ] [ Fetching DMS Domain ]");
            try {
                if(!Boolean.parseBoolean(System.getProperty("USE_DEFAULT_DMS_DOMAIN"))) {
                    fetchDomain();
                }
                getConfigData();
                return;
            }catch(Exception ex){
                EUMLog.log("AGENT", "[ Failed while fetching the DMS doamin ] "+ex.getMessage());
                Thread.sleep(5000);
                EUMLog.log("AGENT", "[ Retrying to fetch the DMS domain ]");
            }
        }
    }

    private void fetchDomain() throws Exception {
        this.paramValues =  ZReportsAgentCommunicationUtil.getInstance().getZRAgentGetDmsDomainsParamMap();
        HashMap headerMap = ZRAgentReportClient.getInstance().getDMSDomains(this.url, this.paramValues, this.headersPair);
        // Success needs both a success status and a non-null agentKey in the response header, and
        // the domain itself comes from the response string.
        if(((HashMap) headerMap.get("RESPONSE_HEADER")).get("status").equals("success") && ((HashMap) headerMap.get("RESPONSE_HEADER")).get("agentKey") != null){
            EUMLog.log("AGENT", "[ GETDMSDOMAIN ] Fetched DMS Domain]");
            ServerAgentConstants.setDmsDomain((String)headerMap.get("RESPONSE_STRING"));
            EUMLog.log("AGENT", ServerAgentConstants.getDmsDomain());
        }else{
            EUMLog.log("AGENT", "Error while fetching the DMS domain.");
            if(((HashMap) headerMap.get("RESPONSE_HEADER")).get("status").equals("notfound")) {
                // The first not-found result (counter 0, then 1) retries once by recursion, and a
                // second not-found ends the process. Any other status only logs and returns, so
                // transferData still schedules the configuration request.
                if (retryCount++ == 0) {
                    fetchDomain();
                    EUMLog.log("AGENT", "Retry for fetching the DMS domain.");
                } else {
                    EUMLog.log("AGENT", "Agent not present. Going to shutdown the agent.");
                    System.exit(0);
                }
            } else{
                EUMLog.log("AGENT", "Error occured while fetching the DMS domain.");
            }
        }
    }

    private void getConfigData() throws  Exception{
        // This uses the same 1000 delay that the service's getConfigData builds for one second.
        ZRAgentCommunicationService.getCommunicationScheduler().scheduleTask(new ConfigDataReceiver(),1000,0);
    }
}
