/*
 * Receives WCP callbacks: errors are only logged, while each notification is decoded into a
 * Hashtable and, when its type is "2", its "response" table is passed to handleNoDevice on the
 * listener returned by PnsEventDispatcher.getPnsCallBackListener().
 */
package com.zoho.pns.api.wcp;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.components.net.callback.WCPCBListener;
import com.zoho.pns.api.PnsEventDispatcher;

import java.util.Hashtable;
import java.util.logging.Logger;

public class PnsWCPCallBackListener implements WCPCBListener{

	private static Logger logger = Logger.getLogger(PnsWCPCallBackListener.class.getName());// NO I18N
	@Override
	public void onError(String poolName, int dataType, String data, String reason) {
		logger.info("[PNSAPI] VNR --> WCP Error occured, poolName="+poolName+" dataType="+dataType+" data="+data+" reason="+reason);// No i18N
	}

	@Override
	public void onNotify(String source, String ip, String data) {
		logger.info("[PNSAPI] VNR --> WCP onNotify, source="+source+", ip="+ip+", data="+data);// No i18N
		// The payload must decode to a Hashtable holding a "dataType" string and a "response"
		// Hashtable; any other object type throws ClassCastException here, outside the try below.
		Hashtable resp = (Hashtable)HttpDataWraper.getObject(data);
		String dataType = (String)resp.get("dataType");// NO I18N
		Hashtable rHash = (Hashtable)resp.get("response");// NO I18N
		// "2" is the no-device-registered callback type
		if(dataType != null && dataType.equals("2")) {
			try {
				PnsEventDispatcher.getPnsCallBackListener().handleNoDevice(rHash);
			}catch(Exception ex) {
				logger.info("[PNSAPI] VNR --> Error handing over NoDevice callback data, error="+ex.getMessage());// No i18N
			}
		}else {
			logger.info("[PNSAPI] VNR --> unknow callback dataType="+dataType+" data="+data);// No i18N
		}
		
	}

}
