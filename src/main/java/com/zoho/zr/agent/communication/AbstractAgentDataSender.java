package com.zoho.zr.agent.communication;

import com.calvodex.eum.agent.util.ServerAgentConstants;

import java.util.Map;

import org.apache.commons.httpclient.NameValuePair;

public abstract class AbstractAgentDataSender implements Runnable, DataSenderConstants {

		protected String url;
		protected NameValuePair[] headersPair;

		Map paramValues = null;

		public AbstractAgentDataSender() {
			String protocol = ServerAgentConstants.pROTOCOL;
			String host = ServerAgentConstants.getServerHost();
			int port = ServerAgentConstants.getServerPort();
			this.url = protocol + "://" + host + ":" + port;
			this.headersPair = new NameValuePair[6];
			headersPair[0] = new NameValuePair("Pragma", "no-cache");
			headersPair[1] = new NameValuePair("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			headersPair[2] = new NameValuePair("Connection", "Keep-Alive");
			headersPair[3] = new NameValuePair("Accept-Language", "en-us");
			headersPair[4] = new NameValuePair("agentUniqueID", ServerAgentConstants.getMonAgentID());
			headersPair[5] = new NameValuePair("agentVersion", ServerAgentConstants.getAgentVersion());
		}

		/**
		 * Exceptions from transferData are printed and swallowed, so callers never see them.
		 */
		@Override
		public void run() {
			try {
				transferData();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected abstract void transferData() throws Exception;
	}
