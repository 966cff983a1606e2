/*
 * Stand-in for the message server's client library (com.adventnet.wms.common): the servers of a
 * cluster as sent by the routing server ({"version": v, "servers": [host:port, ...]}); a routing
 * key always maps to the same server, its alternate is the next one.
 */
package com.adventnet.wms.common;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class RoutingCluster {

	private final String version;
	private final List<String> servers;

	public RoutingCluster(Hashtable cluster) {
		this.version = String.valueOf(cluster.get("version"));
		this.servers = new ArrayList<>((List<String>) cluster.get("servers"));
	}

	public String getServer(String rkey) {
		return servers.get(Math.floorMod(rkey.hashCode(), servers.size()));
	}

	public String getAlternateServer(String server) {
		int i = servers.indexOf(server);
		return servers.get((i + 1) % servers.size());
	}

	public String getVersion() {
		return version;
	}

	@Override
	public String toString() {
		return "version=" + version + " servers=" + servers;
	}
}
