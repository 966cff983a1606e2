/*
 * Receives callbacks from the WCP event client and hands acknowledged event messages to
 * AcsEventDispatcher. onError only logs the failure. onNotify turns the raw payload into a
 * Hashtable and takes out its "dataType" and "response" entries. For data type "3" it routes the
 * response by its "opr" value to the matching dispatcher handler, then sends an acknowledgement
 * for the request id back over WCP. Other payloads are only logged.
 */
package com.zoho.acs.api.wcp;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.components.net.callback.WCPCBListener;
import com.zoho.acs.api.AcsEventDispatcher;
import com.zoho.acs.common.AcsEventError;
import com.zoho.acs.common.FailedEvent;

import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * This class receives the callback from WCP based event client up on
 * acknowledgement sent by the product.
 */
public class AcsWCPCallBackListener implements WCPCBListener {

	private static Logger logger = Logger.getLogger(AcsWCPCallBackListener.class.getName());

	@Override
	public void onError(String poolName, int dataType, String data, String reason) {
		logger.info("[ACSAPI] VNR --> WCP Error occured, poolName=" + poolName + " dataType=" + dataType + " data=" + data + " reason=" + reason);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onNotify(String source, String ip, String data) {
		logger.fine("[ACSAPI] VNR --> WCP onNotify, source=" + source + " ip=" + ip + " data=" + data);
		Hashtable response = (Hashtable) HttpDataWraper.getObject(data);
		// The data type arrives as a string, so the check below compares against "3" rather than
		// an int.
		String dataType = (String) response.remove("dataType");
		Hashtable respHash = (Hashtable) response.remove("response");
		if ( dataType != null ) {
			if ( dataType.equals( "3" ) ) {
				logger.fine("[ACSAPI] VNR --> Event Received " + respHash);
				String opr = (String) respHash.get("opr");
				String reqid = (String) respHash.get("reqid");
				logger.info("[ACSAPI] VNR --> WCP Response Received, datatype=" + dataType + " source=" + source + " ip=" + ip + " opr=" + opr + " reqid=" + reqid);
				// An "opr" value outside these four runs no handler but still falls through to the
				// acknowledgement below.
				if ( opr.equals("eventack") ) {
					AcsEventDispatcher.handleAcknowledge(reqid);
				} else if ( opr.equals("eventerror") ) {
					AcsEventDispatcher.handleError(reqid, new AcsEventError((Hashtable) respHash.get("error")));
				} else if ( opr.equals("eventrestore") ) {
					AcsEventDispatcher.handleRestore(reqid, new FailedEvent( (Hashtable) respHash.get("fevt") ));
				} else if ( opr.equals("callback") ) {
					AcsEventDispatcher.handleCallback(reqid, (String) respHash.get("cbOpr"), (Hashtable) respHash.get("cbData"));
				}
				// Runs after whichever handler was chosen has returned, for every type "3"
				// message.
				AcsEventDispatcher.sendEventAckResponseUsingWCP(reqid);
			} else {
				logger.info("[ACSAPI] VNR --> WCP Response Received, datatype=" + dataType + " source=" + source + " ip=" + ip + " data=" + data);
			}
		} else {
			// Reached only when the payload carried no "dataType" entry.
			logger.info("[ACSAPI] VNR --> WCP Response Received with unknown data type, datatype=" + dataType + " source=" + source + " ip=" + ip + " data=" + data);
		}
	}

}
