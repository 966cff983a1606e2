package com.zoho.acs.api.wcp;

import com.adventnet.wms.common.components.net.callback.WCPMetaListener;
import com.zoho.acs.api.DistributionManager;

import java.util.logging.Logger;

/**
 * This class handle the ACS Meta call back from WCP based event
 * client.
 */
public class AcsWCPMetaListener implements WCPMetaListener {

	private static final Logger LOGGER = Logger.getLogger(AcsWCPMetaListener.class.getName());

	@Override
	public void onNotification(String context, String poolName, int metaType, String data) {
		// Every meta callback is logged, whatever its type.
		LOGGER.info("[ACSAPI] VNR --> Received ACS Meta Callback, context = " + context + "poolName="+ poolName + " metaType="+ metaType + " data = " + data);
		// meta type 1 asks for the WCP connection to be reinitialized
		if ( metaType == 1 ) {
			// Any metaType other than 1 is logged and otherwise ignored.
			DistributionManager.reinitializeWCP();
		}
	}

}
