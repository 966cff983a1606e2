/*
 * Stand-in for the message server's client library (com.adventnet.wms.common): the WCP channel to
 * the servers of a pool. Here each send is an HTTP post to the pool's first seed at /wcp (params
 * pool, dataType, data, and for requests the request's own params); a request's answer goes to
 * its listener.
 */
package com.adventnet.wms.common.components.net;

import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.components.net.callback.WCPCBListener;
import com.adventnet.wms.common.components.net.callback.WCPMetaListener;
import com.adventnet.wms.common.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.common.components.net.servlet.WCPRequest;
import com.adventnet.wms.common.components.net.servlet.WCPResponse;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WCPAPIDispatcher {

	private static final Map<String, List<String>> SEEDS = new ConcurrentHashMap<>();
	private static final Map<String, WCPCBListener> CB_LISTENERS = new ConcurrentHashMap<>();
	private static final Map<String, WCPMetaListener> META_LISTENERS = new ConcurrentHashMap<>();

	public static boolean initialize() {
		return true;
	}

	public static void registerMetaListener(String apiName, WCPMetaListener listener) {
		META_LISTENERS.put(apiName, listener);
	}

	public static void registerCBListener(String context, WCPCBListener listener) {
		CB_LISTENERS.put(context, listener);
	}

	public static void createWCPConnPool(String poolName, String context, String prd, String apiName, int queueSize, int loadFactor) {
		SEEDS.putIfAbsent(poolName, List.of());
	}

	public static void setSeedList(String poolName, List<String> seeds) {
		SEEDS.put(poolName, seeds);
	}

	public static void sendData(String poolName, int dataType, String data) throws Exception {
		HttpConnection con = connection(poolName);
		con.addParameter("dataType", String.valueOf(dataType));
		con.addParameter("data", data);
		con.doPost();
	}

	public static void sendRequest(String poolName, WCPRequest request, WCPResponseCBListener listener) throws Exception {
		HttpConnection con = connection(poolName);
		con.addParameter("request", request.getName());
		for (Map.Entry<String, String> e : request.getReqAsData().entrySet()) {
			con.addParameter(e.getKey(), e.getValue());
		}
		WCPResponse response;
		try {
			Object data = con.doPost();
			response = new WCPResponse(String.valueOf(con.getStatusCode()), HttpDataWraper.getString(data));
		} catch (Exception e) {
			listener.onError(request, new WCPResponse("500", e.getMessage()));
			return;
		}
		if ("200".equals(response.getResponseCode())) {
			listener.onResponse(request, response);
		} else {
			listener.onError(request, response);
		}
	}

	private static HttpConnection connection(String poolName) throws Exception {
		List<String> seeds = SEEDS.get(poolName);
		if (seeds == null || seeds.isEmpty()) {
			throw new Exception("No seeds for WCP pool " + poolName);
		}
		HttpConnection con = new HttpConnection("http://" + seeds.get(0) + "/wcp");
		con.addParameter("pool", poolName);
		return con;
	}
}
