package com.zoho.accounts;

import com.zoho.accounts.AccountsProto.Account.Hierarchy.HierarchyNode;
import com.zoho.resource.ResourceException;

import java.util.ArrayList;
import java.util.List;

/** Lookups in an account's hierarchies (role and resource trees of HierarchyNode rows). */
public class HierarchyUtil {

	/**
	 * The unique ids of every node below the node in the hierarchy (children, their children, ...), each once;
	 * null when the hierarchy has no nodes.
	 */
	public static List<String> getAllUniqueChildIDS(String zaid, String zhid, String nodeUniqueId) throws ResourceException {
		HierarchyNode[] nodes = Accounts.getHierarchyNodeURI(zaid, zhid).GETS();
		if (nodes == null || nodes.length == 0) {
			return null;
		}
		List<String> children = new ArrayList<String>();
		List<String> parents = new ArrayList<String>();
		parents.add(nodeUniqueId);
		// parents grows inside this loop, so the index loop reaches every descendant breadth
		// first. The contains check stops cycles and repeats. For example, with B and D under A
		// and C under B, A gives [B, D, C].
		for (int i = 0; i < parents.size(); i++) {
			for (HierarchyNode node : nodes) {
				if (parents.get(i).equals(node.getParentNodeUniqueId()) && !parents.contains(node.getNodeUniqueId())) {
					children.add(node.getNodeUniqueId());
					parents.add(node.getNodeUniqueId());
				}
			}
		}
		return children;
	}
}
