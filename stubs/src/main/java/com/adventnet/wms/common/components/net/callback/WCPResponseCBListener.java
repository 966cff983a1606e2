/* Stand-in for the message server's client library (com.adventnet.wms.common): gets the answer to a WCP request. */
package com.adventnet.wms.common.components.net.callback;

import com.adventnet.wms.common.components.net.servlet.WCPRequest;
import com.adventnet.wms.common.components.net.servlet.WCPResponse;

public interface WCPResponseCBListener {

	void onResponse(WCPRequest request, WCPResponse response);

	void onError(WCPRequest request, WCPResponse response);
}
