/*
 * Validates hierarchies against app-level resource groups and keeps each hierarchy's nodes in a
 * tree whose PATH_FROM_ROOT holds the dash-joined chain of ancestor ids, rooted at the hierarchy
 * id. The hierarchy handlers check that the named resource group exists. Node create also checks
 * the lowercased node type against that group and fills in parent and path. Node update rewrites
 * descendant paths by SQL when the parent changes, and node delete removes or lifts the subtree;
 * both find descendants through the same path prefix match.
 */
package com.zoho.accounts.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto.Account.Hierarchy.HierarchyNode;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto.App.HierarchyResourceGroup;
import com.zoho.data.AccountsDataObject;
import com.zoho.data.AccountsDataObject.IAMHierarchy;
import com.zoho.data.AccountsDataObject.IAMHierarchyNode;
import com.zoho.data.DBUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.internal.HandlerInfo;

public class HierarchyHandler {

	/**
	 * Rejects a hierarchy whose resource group name is unknown. When no screen name is given, it
	 * uses the hierarchy id as the screen name and returns the row with that change.
	 */
	public static Row setHierarchyScreenName(HandlerInfo handlerInfo) throws Exception {
		
		Row row = handlerInfo.getRow();
		IAMHierarchy hierarchy = new IAMHierarchy(row);
		HierarchyResourceGroup resourceGroup = AppResource.getHierarchyResourceGroupURI("_@DOUBLE_SLASH@").getQueryString().setCriteria(new Criteria(AppResource.RESOURCE.HIERARCHYRESOURCEGROUP.RESOURCE_GROUP_NAME, hierarchy.getResourceGroupName())).build().GET();
		if (resourceGroup == null) {
			throw new IllegalArgumentException("The Resource group specified [ "+hierarchy.getResourceGroupName()+" ] is not found");
		}
		if (hierarchy.getHierarchyScreenName() == null) {
			hierarchy.setHierarchyScreenName(hierarchy.getZhid());
		}
		return hierarchy.getRow();
	}
	
	/**
	 * Performs the same existence check as above but fills in nothing.
	 */
	public static Row checkResourceGroup(HandlerInfo handlerInfo) throws Exception {
		
		Row row = handlerInfo.getRow();
		IAMHierarchy hierarchy = new IAMHierarchy(row);
		HierarchyResourceGroup resourceGroup = AppResource.getHierarchyResourceGroupURI("_@DOUBLE_SLASH@").getQueryString().setCriteria(new Criteria(AppResource.RESOURCE.HIERARCHYRESOURCEGROUP.RESOURCE_GROUP_NAME, hierarchy.getResourceGroupName())).build().GET();
		if (resourceGroup == null) {
			throw new IllegalArgumentException("The Resource group specified [ "+hierarchy.getResourceGroupName()+" ] is not found");
		}
		return hierarchy.getRow();
	}
	
	public static Row handleCreateHierarchyNode(HandlerInfo handlerInfo) throws Exception {
		Row row = handlerInfo.getRow();
		DataObject dataObject = handlerInfo.getDataObject();
		
		AccountsDataObject ado = (AccountsDataObject) dataObject;
		// Reads the hierarchy row from the DataObject using the node row; it supplies the zhid and
		// the resource group name.
		IAMHierarchy hierarchy = new IAMHierarchy (ado.getRow(Accounts.RESOURCE.HIERARCHY.sqlname(), row));
		IAMHierarchyNode node = new IAMHierarchyNode(row);
		
		// The type is lowercased before the lookup, so a resource name stored in lowercase matches
		// any case given on the node.
		HierarchyResourceGroup resource = AppResource.getHierarchyResourceGroupURI("_@DOUBLE_SLASH@").getQueryString().setCriteria(new Criteria(AppResource.RESOURCE.HIERARCHYRESOURCEGROUP.RESOURCE_GROUP_NAME, hierarchy.getResourceGroupName()).and(AppResource.RESOURCE.HIERARCHYRESOURCEGROUP.RESOURCE_NAME, node.getNodeType().toLowerCase())).build().GET();
		if (resource == null) {
			throw new IllegalArgumentException("The Node Type specified [ "+node.getNodeType()+" ] is not found in the resource group "+hierarchy.getResourceGroupName());
		}
		String parentNodeId = node.getParentNodeUniqueId();
		String zhid = hierarchy.getZhid();
		String zaid = ado.getIAMAccount().getZaid();
		// A null parent is set to the hierarchy id and the path is left as the row had it. The
		// hierarchy id as parent gives the path zhid, and any other parent gives its path plus its
		// id.
		if (parentNodeId == null) {
			node.setParentNodeUniqueId(zhid);
		}
		else if (!parentNodeId.equals(zhid)){
			HierarchyNode hn = Accounts.getHierarchyNodeURI(zaid, ado.getIAMHierarchy().getZhid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.HIERARCHYNODE.NODE_UNIQUE_ID, parentNodeId)).build().GET();
			String pathFromRoot = null;
			// Falls back to the HIERARCHYNODE rows already in the handler's DataObject, matched on
			// NODE_UNIQUE_ID, and the create fails if none is there.
			if (hn == null) {
				Row parentRow = dataObject.getRow(Accounts.RESOURCE.HIERARCHYNODE.sqlname(), new com.adventnet.ds.query.Criteria(Column.getColumn(Accounts.RESOURCE.HIERARCHYNODE.sqlname(),Accounts.RESOURCE.HIERARCHYNODE.NODE_UNIQUE_ID.column()),parentNodeId,0,false));
				if (parentRow == null) {
					throw new IllegalArgumentException("The Parent Node specified [ "+parentNodeId+", " +row.get("NODE_TYPE")+ " ] is not found");
				}
				pathFromRoot = (String) parentRow.get(Accounts.RESOURCE.HIERARCHYNODE.PATH_FROM_ROOT.column());
			}
			else {
				pathFromRoot = hn.getPathFromRoot();
			}
			// Example: parent N2 with path "H1-N1" gives "H1-N1-N2", and a parent with no path
			// gives "-N2", with a leading dash.
			if (pathFromRoot==null) {
				pathFromRoot = ("-" + parentNodeId);
			}
			else {
				pathFromRoot = (pathFromRoot + "-" + parentNodeId);
			}
			node.setPathFromRoot(pathFromRoot);
		}
		else {
			node.setPathFromRoot(zhid);
		}
		return node.getRow();
	}
	
	/**
	 * Re-checks the node type, then acts only when the requested parent differs from the stored
	 * one; a missing move flag counts as moving the children too. Returns the incoming row, whose
	 * path was set through nodeRow.
	 */
	public static Row handleUpdateHierarchyNode(HandlerInfo handlerInfo) throws Exception {
		
		Row row = handlerInfo.getRow();
		DataObject dataObject = handlerInfo.getDataObject();
		
		AccountsDataObject ado = (AccountsDataObject) dataObject;
		IAMHierarchyNode nodeRow = new IAMHierarchyNode(row);
		boolean moveWithChildren = nodeRow.getMoveWithParent() == null ? true : nodeRow.getMoveWithParent();
		
		IAMHierarchy hierarchy = ado.getIAMHierarchy();
		// This lookup lowercases the node type as create does, so a mixed-case type that
		// passed create is found here too.
		HierarchyResourceGroup resource = AppResource.getHierarchyResourceGroupURI("_@DOUBLE_SLASH@").getQueryString().setCriteria(new Criteria(AppResource.RESOURCE.HIERARCHYRESOURCEGROUP.RESOURCE_GROUP_NAME, hierarchy.getResourceGroupName()).and(AppResource.RESOURCE.HIERARCHYRESOURCEGROUP.RESOURCE_NAME, nodeRow.getNodeType().toLowerCase())).build().GET();
		if (resource == null) {
			throw new IllegalArgumentException("The Node Type specified [ "+nodeRow.getNodeType()+" ] is not found in the resource group "+hierarchy.getResourceGroupName());
		}
		String zaid = ado.getIAMAccount().getZaid();
		HierarchyNode node = Accounts.getHierarchyNodeURI(zaid, ado.getIAMHierarchy().getZhid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.HIERARCHYNODE.NODE_UNIQUE_ID, nodeRow.getNodeUniqueId())).build().GET();
		if (!node.getParentNodeUniqueId().equals(nodeRow.getParentNodeUniqueId())) {
			String currentPathFromRoot = node.getPathFromRoot();
			String currentNodeChildPath = currentPathFromRoot + "-" + node.getNodeUniqueId();
			String newPathFromRoot;
			// The node's new prefix is the hierarchy id when it moves to the top, and otherwise
			// the new parent's path plus that parent's id.
			if (hierarchy.getZhid().equals(nodeRow.getParentNodeUniqueId())) {
				newPathFromRoot = hierarchy.getZhid();
			}
			else {
				HierarchyNode parentNode = Accounts.getHierarchyNodeURI(zaid, ado.getIAMHierarchy().getZhid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.HIERARCHYNODE.NODE_UNIQUE_ID, nodeRow.getParentNodeUniqueId())).build().GET();
				if (parentNode == null) {
					throw new IllegalArgumentException("The Parent Node specified [ "+nodeRow.getParentNodeUniqueId()+" ] is not found");
				}
				newPathFromRoot = parentNode.getPathFromRoot() + "-" + parentNode.getNodeUniqueId();
			}
			nodeRow.setPathFromRoot(newPathFromRoot);
			if (moveWithChildren) {
				// The equality test catches direct children and the "-%" pattern catches deeper
				// descendants, without matching ids that only share a prefix. Only the leading
				// old path of the value is swapped for the new one.
				String sql = "update IAMHierarchyNode set PATH_FROM_ROOT = CONCAT(?, SUBSTRING(PATH_FROM_ROOT, ?)) where ZHID = ? and ( PATH_FROM_ROOT = ? OR PATH_FROM_ROOT LIKE ?)" ;
				// Example: node N2 at "H1-N1" moved to the top gets "H1". Its child's path
				// "H1-N1-N2" keeps the tail "-N2" from position 6 (length 5 plus one) and becomes
				// "H1-N2". Here the prefix is the node's own new path and the tail still carries
				// the node id.
				DBUtil.getDataSourceBean(zaid).executeUpdate(sql,new Object[] {newPathFromRoot,currentPathFromRoot.length() + 1,hierarchy.getZhid(),currentNodeChildPath,currentNodeChildPath+"-"+"%"});
			}
			else {
				moveNodesToImmediateParent(zaid, hierarchy.getZhid(), node.getParentNodeUniqueId(), node.getNodeUniqueId(), currentPathFromRoot, currentNodeChildPath);
			}
		}
		
		return row;
	}
	
	/**
	 * The deleted node arrives as a proto message. With its move flag set, the subtree below it is
	 * deleted; otherwise its children are lifted to its parent.
	 */
	public static void handleDeleteHierarchyNode(HandlerInfo handlerInfo) throws Exception {
		
		HierarchyNode nodeRow = (HierarchyNode) handlerInfo.getMessage();
		boolean deleteWithChildren = nodeRow.getMoveWithParent();
		
		String zaid = ((AccountsDataObject)handlerInfo.getDataObject()).getIAMAccount().getZaid();
		String currentNodeChildPath = nodeRow.getPathFromRoot() + "-" + nodeRow.getNodeUniqueId();
		if (deleteWithChildren) {
			// Matches descendants only, because the node's own path does not contain its own id.
			String sql = "delete from IAMHierarchyNode where ZHID = ? and ( PATH_FROM_ROOT = ? OR PATH_FROM_ROOT LIKE ?)" ;
			DBUtil.getDataSourceBean(zaid).executeUpdate(sql,new Object[] {nodeRow.getZhid(),currentNodeChildPath,currentNodeChildPath+"-"+"%"});
		}
		else {
		    moveNodesToImmediateParent(zaid, nodeRow.getZhid(),nodeRow.getParentNodeUniqueId(),nodeRow.getNodeUniqueId(),nodeRow.getPathFromRoot(),currentNodeChildPath);
		}

	}

	/**
	 * Reparents the node's direct children to its former parent, then strips the node's id out of
	 * each descendant path. Example: node N2 at "H1-N1" has child path "H1-N1-N2" (length 8), so
	 * "H1-N1-N2-N3" keeps the tail "-N3" from position 9 and becomes "H1-N1-N3", and a direct
	 * child becomes "H1-N1".
	 */
	private static void moveNodesToImmediateParent(String zaid, String zhid, String parentNodeUniqueId, String nodeUniqueId, String currentPathFromRoot, String currentNodeChildPath) throws Exception{
		String sql = "update IAMHierarchyNode set PARENT_NODE_UNIQUE_ID = ? where ZHID = ? and PARENT_NODE_UNIQUE_ID = ?" ;
		DBUtil.getDataSourceBean(zaid).executeUpdate(sql,new Object[] {parentNodeUniqueId,zhid,nodeUniqueId});
		
		sql = "update IAMHierarchyNode set PATH_FROM_ROOT = CONCAT(?, SUBSTRING(PATH_FROM_ROOT, ?)) where ZHID = ? and ( PATH_FROM_ROOT = ? OR PATH_FROM_ROOT LIKE ?)" ;
		DBUtil.getDataSourceBean(zaid).executeUpdate(sql,new Object[] {currentPathFromRoot, currentNodeChildPath.length() + 1,zhid,currentNodeChildPath,currentNodeChildPath+"-"+"%"});
	}
}
