/*
 * Listens for WCP meta notifications, logs each one, and asks DistributionManager to reinitialize
 * WCP when the meta type is 1.
 */
package com.zoho.pns.api.wcp;

import com.adventnet.wms.common.components.net.callback.WCPMetaListener;

import java.util.logging.Logger;

public class PnsWCPMetaListener implements WCPMetaListener
{
	private static final Logger LOGGER = Logger.getLogger(PnsWCPMetaListener.class.getName());
	
	public void onNotification(String context, String poolName, int metaType, String data)
	{
		LOGGER.info("[PNSAPI] VNR --> Received PNS Meta Callback, context = "+context+"poolName="+poolName+" metaType="+metaType+" data = " + data);
		// Any other metaType is only logged and triggers no action.
		if( metaType == 1)
		{
			com.zoho.pns.api.DistributionManager.reinitializeWCP();
		}
	}

}
