/*
 * Receives WCP pool callbacks. Errors are only logged. A notification is decoded into a Hashtable;
 * when its dataType is "3", its "response" table holds an event reply that goes to
 * AcsEventDispatcher according to its "opr" value.
 */
package com.zoho.acs.api;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.components.net.callback.WCPCBListener;
import com.zoho.acs.common.AcsEventError;
import com.zoho.acs.common.FailedEvent;

import java.util.Hashtable;
import java.util.logging.Logger;

public class AcsWCPCallBackListener implements WCPCBListener
{
	private static Logger logger = Logger.getLogger(AcsWCPCallBackListener.class.getName());
	@Override
	public void onError(String poolName, int dataType, String data, String reason)
	{
		 logger.info("[ACSAPI] VNR --> WCP Error occured, poolName="+poolName+" dataType="+dataType+" data="+data+" reason="+reason);
	}
	@Override
	public void onNotify(String source, String ip, String data)
	{
		 logger.info("[ACSAPI] VNR --> WCP onNotify, source="+source+" ip="+ip+" data="+data);
		 Hashtable response = (Hashtable)HttpDataWraper.getObject(data);
		 String dataType = (String)response.remove("dataType");
		 Hashtable respHash = (Hashtable)response.remove("response");
		 // Only dataType "3" is processed, and every other notification is just logged.
		 if(dataType != null && dataType.equals("3")) 
		 {
			 logger.fine("[ACSAPI] VNR --> Event Received " + respHash);
			 String opr = (String) respHash.get("opr");
			 String reqid = (String) respHash.get("reqid");
			 // Each opr value picks the dispatcher handler and the payload entry to wrap: "error",
			 // "fevt", or "cbOpr" with "cbData".
			 if(opr.equals("eventack"))
			 	AcsEventDispatcher.handleAcknowledge(reqid);
			 else if(opr.equals("eventerror"))
				 AcsEventDispatcher.handleError(reqid, new AcsEventError((Hashtable)respHash.get("error")));
			 else if(opr.equals("eventrestore"))
				 AcsEventDispatcher.handleRestore(reqid, new FailedEvent((Hashtable)respHash.get("fevt")));
			 else if(opr.equals("callback"))
				 AcsEventDispatcher.handleCallback(reqid, (String) respHash.get("cbOpr"), (Hashtable) respHash.get("cbData"));
			 // The acknowledgement for reqid is sent back over WCP whatever opr was, including
			 // values none of the branches matched.
			 AcsEventDispatcher.sendEventAckResponseUsingWCP(reqid);
		 }
	}
}
