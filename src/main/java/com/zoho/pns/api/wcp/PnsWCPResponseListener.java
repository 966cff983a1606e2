/*
 * Relays every WCP response callback, success or error, to
 * PnsEventDispatcher.handleWCPFutureResponse after logging it at fine level.
 */
package com.zoho.pns.api.wcp;

import com.adventnet.wms.common.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.common.components.net.servlet.WCPRequest;
import com.adventnet.wms.common.components.net.servlet.WCPResponse;
import com.zoho.pns.api.PnsEventDispatcher;

import java.util.logging.Logger;

public class PnsWCPResponseListener implements WCPResponseCBListener {
	
	private static Logger logger = Logger.getLogger(PnsWCPResponseListener.class.getName());// NO I18N

	@Override
	public void onResponse(WCPRequest request, WCPResponse response) {
		// The request and response data strings are built even when fine logging is off, because
		// the message is concatenated before the call.
		logger.fine("[PNSAPI] VNR --> response received, req="+request.getReqAsData()+" response="+response.getResAsData());// No i18N
		PnsEventDispatcher.handleWCPFutureResponse(request, response);
	}

	@Override
	public void onError(WCPRequest request, WCPResponse response) {
		logger.fine("[PNSAPI] VNR --> Error received, req="+request.getReqAsData()+" response="+response.getResAsData());// No i18N
		// Errors reach the same handler with the request and response unchanged; nothing here
		// marks the call as an error.
		PnsEventDispatcher.handleWCPFutureResponse(request, response);
	}

}
