/*
 * Reports a failed agent or JRE update to the server's failure-notifier servlet, sending only the
 * agent ID that getZRAgentUpdateFailureParamMap supplies. The notification is logged as done only
 * when the response headers carry an agentKey. A missing header map throws, and the inherited run
 * prints the exception.
 */
package com.zoho.zr.agent.communication;

import com.calvodex.eum.agent.util.ZReportsAgentCommunicationUtil;
import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.CommunicationUtil.ZRAgentReportClient;

import java.util.HashMap;

class AgentUpdateFailureNotifier extends AbstractAgentDataSender {

	public AgentUpdateFailureNotifier() {
		this.url = this.url + "/servlets/ZRAgentServlet/AgentUpdateFailureNotifier";
	}

	@Override
	protected void transferData() throws Exception {
		EUMLog.log(MODULE, "Updating failure notification for agent update");
		paramValues = ZReportsAgentCommunicationUtil.getInstance().getZRAgentUpdateFailureParamMap();
		HashMap resMap = ZRAgentReportClient.getInstance().notifyUpdateFailure(this.url, paramValues, headersPair);
		HashMap headerMap = (HashMap) resMap.get("RESPONSE_HEADER");
		String agentUid = (String) headerMap.get("agentKey");
		if (agentUid != null) {
			EUMLog.log(MODULE, "Agent Update failure notification is done successfully");
		}
	}
}
