/*
 * Polls the server's status-check servlet and acts on the reply. A reply with an agentKey header
 * counts as a success: it resets the failure counter, passes any pending tasks to WMSAdapter, and
 * shuts the agent down through DMSClient when its state is AUTH_FAILED or DOS_PERM. A reply
 * without agentKey increments the counter, and the process exits once more than five consecutive
 * failures have occurred.
 */
package com.zoho.zr.agent.communication;

import com.adventnet.wms.common.HttpDataWraper;
import com.calvodex.eum.agent.commframework.DMSClient;
import com.calvodex.eum.agent.commframework.DMSStatusHandler;
import com.calvodex.eum.agent.commframework.WMSAdapter;
import com.calvodex.eum.agent.util.ZReportsAgentCommunicationUtil;
import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.CommunicationUtil.ZRAgentReportClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

class ZRAgentStatusCheck extends AbstractAgentDataSender {
	
	/**
	 * Static, so it is shared by every instance; it counts consecutive failed checks and is reset
	 * by any successful one.
	 */
	private static int failureCount = 0;

	public ZRAgentStatusCheck() {
		this.url = this.url + "/servlets/ZRAgentServlet/ZRAgentStatusCheck";
	}

	/**
	 * Deserializes rspDataString into a list of Hashtables and passes each one to
	 * WMSAdapter.handleWmsEvent in list order.
	 */
	public static void processTask(final String rspDataString) {
		EUMLog.log("AGENT", "processing task for config data receiver or status check");
		final ArrayList<Hashtable> response = (ArrayList<Hashtable>) HttpDataWraper.getObject(rspDataString);
		response.forEach(msg -> {
			WMSAdapter.handleWmsEvent(msg);
		});
	}

	@Override
	protected void transferData() throws Exception {
		paramValues = ZReportsAgentCommunicationUtil.getInstance().getZRAgentStatusCheckParamsMap();
		final HashMap resMap = ZRAgentReportClient.getInstance().agentStatusCheck(url, paramValues, headersPair);
		final HashMap headerMap = (HashMap) resMap.get("RESPONSE_HEADER");
		final String agentuid = (String) headerMap.get("agentKey");
		if (agentuid != null) {
			EUMLog.log("AGENT", "Agent Status successfully updated");
			failureCount = 0;
			final String rspDataString = (String) resMap.get("RESPONSE_STRING");
			// Tasks are processed only when the header equals the string "true"; any other value
			// skips them.
			if (headerMap.get("AGENT_TASK_AVALABLE") != null
					&& headerMap.get("AGENT_TASK_AVALABLE").equals("true")) {
				processTask(rspDataString);
			}
			if (DMSClient.getAgentState() == DMSStatusHandler.AgentStatus.AUTH_FAILED.ordinal()
					|| DMSClient.getAgentState() == DMSStatusHandler.AgentStatus.DOS_PERM.ordinal()) {
				DMSClient.getInstance().shutDownAgentInFailure();
			}
		} else {
			failureCount++;
			EUMLog.log("AGENT","[ ZRAgent Status Check ] [ FAILED ] agentuid is NULL");
			// Failures one to five keep the agent running; the sixth consecutive failure calls
			// System.exit(0).
			if(failureCount>5) {
				EUMLog.log("AGENT", "[ ZRAgent Status Check ] [ FAILED ] retry limit has exceeded. Going to shutdown the agent");
				System.exit(0);
			}
		}
	}

}
