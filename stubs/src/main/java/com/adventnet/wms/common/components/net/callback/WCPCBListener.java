/* Stand-in for the message server's client library (com.adventnet.wms.common): told of data the server pushes back over WCP. */
package com.adventnet.wms.common.components.net.callback;

public interface WCPCBListener {

	void onError(String poolName, int dataType, String data, String reason);

	void onNotify(String source, String ip, String data);
}
