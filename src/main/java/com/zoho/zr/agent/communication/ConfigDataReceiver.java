/*
 * Fetches the agent's configuration and pending tasks from the server, retrying every 30 seconds
 * for up to two hours. A reply counts only when its headers carry an agentKey. Unless the server
 * marks the reply UPDATEPROP, a receiver built with updateConfig false then starts the WMS
 * connection and schedules status checks. Tasks flagged in the headers are handed to
 * ZRAgentStatusCheck.
 */
package com.zoho.zr.agent.communication;

import com.calvodex.eum.agent.commframework.WMSAdapter;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.agent.util.ZReportsAgentCommunicationUtil;
import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.CommunicationUtil.ZRAgentReportClient;

import java.util.HashMap;

/**
 * Request to get the pcr details from the server
 * 
 */

class ConfigDataReceiver extends AbstractAgentDataSender {

    /**
     * The no-argument constructor leaves this false, so a successful fetch then starts WMS and
     * status updates.
     */
    public boolean updateConfig = false;
    
    ConfigDataReceiver() {
        this.url = this.url + ServerAgentConstants.pcr_url;
    }

    ConfigDataReceiver(boolean action) {
        this.url = this.url + ServerAgentConstants.pcr_url;
        this.updateConfig = action;
    }

    @Override
    protected void transferData() throws Exception {
        EUMLog.log(MODULE, "[ ConfigDataReceiver ] Configuration - Started ]");
        long startTime = System.currentTimeMillis();
        while (true) {
            try {
                processConfigData();
                break;
            } catch (Exception e) {
                String msg = e.getMessage();
                EUMLog.log(MODULE, "ConfigDataReceiver processConfigData failed. Exception: " + msg + ". Retrying after 30 sec.");
                // A 401 or 422 status in the message ends the whole JVM instead of retrying.
                if (msg != null && (msg.contains("HttpStatusCode 401") || msg.contains("HttpStatusCode 422"))) {
                    EUMLog.log(MODULE, "ConfigDataReceiver processConfigData received responseCode: 401/422. Going to shutdown the agent");
                    System.exit(0);
                } else {
                    Thread.sleep(30 * 1000L);
                }
                // The elapsed time is checked after the sleep, so the loop stops once more than
                // 7,200,000 ms (two hours) have passed since the first attempt. transferData then
                // returns normally without a successful fetch.
                if (System.currentTimeMillis() - startTime > 7200000L) {
                    break;
                }
            }
        }
    }

    private void processConfigData() throws Exception {
        paramValues = ZReportsAgentCommunicationUtil.getInstance().getConfigDataReceiverParamsMap();
        ZRAgentReportClient rcObj = ZRAgentReportClient.getInstance();
        HashMap respObj = rcObj.configDataReceiver(this.url, paramValues, headersPair);
        HashMap headerMap = (HashMap) respObj.get("RESPONSE_HEADER");
        String agentuid = (String) headerMap.get("agentKey");
        if (agentuid != null) {
            String rspDataString = (String) respObj.get("RESPONSE_STRING");
            EUMLog.log(MODULE, "[ ConfigDataReceiver ] Configuration - Success ] Response String Length : " + rspDataString.length());
            EUMLog.log(MODULE, "[ ConfigDataReceiver ] From updateConfig : " + updateConfig + "]");
            String updateProp = (String) headerMap.get("UPDATEPROP");
            if ((updateProp != null) && (updateProp.equals("true"))) {
                EUMLog.log(MODULE, "[ ConfigDataReceiver ] UPDATEPROP : " + updateProp + "]");
            } else {
                if (updateConfig == false) {
                    EUMLog.log(SYSOUT, "[ ConfigDataReceiver ][ Starting WMS Connection ]");
                    WMSAdapter.initialize();
                    initiateStatusUpdater();
                }
            }
                // This runs whether or not UPDATEPROP was set, and uses the response body as the
                // task data.
                if ((headerMap.get("AGENT_TASK_AVALABLE") != null) && (headerMap.get("AGENT_TASK_AVALABLE").equals("true"))) {
                    ZRAgentStatusCheck.processTask(rspDataString);
                }
        } else {
            // Thrown so that the loop in transferData retries.
            throw new Exception("Agentuid is null.");
        }
    }

    public void initiateStatusUpdater() {
        try {
            // Uses the same scheduling call as the JRE download path; a failure here is only
            // printed.
            ObjectHolder.getInstance().getStatusUpdateScheduleManager().scheduleTask(new ZRAgentStatusCheck(), 0L, ServerAgentConstants.pROBE_STATUS_UPDATE_TIME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
