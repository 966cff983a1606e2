package com.zoho.resource.cluster;

import java.util.ArrayList;
import java.util.List;

/** A named cache cluster: its nodes, and whether it is enabled and synced to another cluster. */
public class Cluster {

	private final String clusterName;
	private final List<Node> nodeList = new ArrayList<Node>();
	private boolean enabled;
	private boolean syncEnabled;
	private boolean syncEnabledForGet;
	private String syncClusterName;

	public Cluster(String clusterName) {
		this.clusterName = clusterName;
	}

	public String getClusterName() {
		return clusterName;
	}

	/** A null node (one whose kind is not enabled) is left out. */
	public void addNode(Node node) {
		if (node != null) {
			// The node takes the name of the cluster it was last added to.
			node.setClusterName(clusterName);
			nodeList.add(node);
		}
	}

	public List<Node> getNodeList() {
		return nodeList;
	}

	public void destroy() {
		for (Node node : nodeList) {
			node.destroy();
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isSyncEnabled() {
		return syncEnabled;
	}

	public void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}

	public boolean isSyncEnabledForGet() {
		return syncEnabledForGet;
	}

	public void setSyncEnabledForGet(boolean syncEnabledForGet) {
		this.syncEnabledForGet = syncEnabledForGet;
	}

	public String getSyncClusterName() {
		return syncClusterName;
	}

	/**
	 * The sync flags and cluster name are only stored here; this class does not act on them.
	 */
	public void setSyncClusterName(String syncClusterName) {
		this.syncClusterName = syncClusterName;
	}
}
