/* Stand-in for the message server's client library (com.adventnet.wms.common): told of changes to a WCP pool. */
package com.adventnet.wms.common.components.net.callback;

public interface WCPMetaListener {

	void onNotification(String context, String poolName, int metaType, String data);
}
