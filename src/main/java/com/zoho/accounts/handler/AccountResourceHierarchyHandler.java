/*
 * Keeps a tree of account resources under one app account consistent by storing on each row, in
 * PATH_FROM_ROOT, a dash-joined chain of ancestor ids rooted at the app account id. Create fills
 * in a new row's parent and path before it is saved. Update acts when the parent changes: it
 * recomputes the row's path, then rewrites descendants with bulk SQL, either moving the whole
 * subtree or lifting the children up one level. Delete either removes all descendants or lifts
 * them. Descendants are found by path alone, so every stored path must be exact for these
 * statements to reach the right rows.
 */
package com.zoho.accounts.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AccountResource;
import com.zoho.data.AccountsDataObject;
import com.zoho.data.AccountsDataObject.IAMAppAccount;
import com.zoho.data.AccountsDataObject.IAMAppAccountResource;
import com.zoho.data.DBUtil;
import com.zoho.resource.URI;
import com.zoho.resource.internal.HandlerInfo;

public class AccountResourceHierarchyHandler {
	
	/**
	 * Returns the new row with its parent and path filled in. The parent comes from the row, but a
	 * resource instance in the current request URI overrides it and is written back.
	 */
	public static Row handleCreateAccountResource(HandlerInfo handlerInfo) throws Exception {
		
		Row row = handlerInfo.getRow();
		DataObject dataObject = handlerInfo.getDataObject();
		
		AccountsDataObject ado = (AccountsDataObject) dataObject;
		IAMAppAccount appAccount = new IAMAppAccount(ado.getRow(Accounts.RESOURCE.APPACCOUNT.sqlname(), row));
		IAMAppAccountResource resouece = new IAMAppAccountResource(row);
		String parentZrid = resouece.getParentZrid();
		String zaaid = appAccount.getZaaid();
		String zaid = ado.getIAMAccount().getZaid();
		if (URI.getCurrentURI() != null && URI.getCurrentURI().getResourceInstance() != null) {
			parentZrid = URI.getCurrentURI().getResourceInstance();
			resouece.setParentZrid(parentZrid);
		}
		// A parent other than the app account gives its own path plus its id, the app account as
		// parent gives the path zaaid, and no parent sets the parent to zaaid and leaves the path
		// as the row had it.
		if (parentZrid != null && !parentZrid.isEmpty()) {
			if (!parentZrid.equals(zaaid)) {
				AccountResource parentResource = Accounts.getAccountResourceURI(zaid, zaaid, parentZrid).GET();
				String pathFromRoot = null;
				// When the resource GET returns no parent, the parent is looked up by ZRID among
				// the ACCOUNTRESOURCE rows in the handler's DataObject, and the create is rejected
				// if it is absent there too.
				if (parentResource == null) {
					Row parentRow = dataObject.getRow(Accounts.RESOURCE.ACCOUNTRESOURCE.sqlname(), new Criteria(Column.getColumn(Accounts.RESOURCE.ACCOUNTRESOURCE.sqlname(),Accounts.RESOURCE.ACCOUNTRESOURCE.ZRID.column()),parentZrid,0,false));
					if (parentRow == null) {
						throw new IllegalArgumentException("The Parent Node specified [ "+parentZrid+" ] is not found");
					}
					pathFromRoot = (String) parentRow.get(Accounts.RESOURCE.ACCOUNTRESOURCE.PATH_FROM_ROOT.column());
				}
				else {
					pathFromRoot = parentResource.getPathFromRoot();
				}
				// Example: a parent with path "A1-R1" and id R2 gives "A1-R1-R2", and a parent
				// with no path gives just "R2".
				if (pathFromRoot==null) {
					pathFromRoot = (parentZrid);
				}
				else {
					pathFromRoot = (pathFromRoot + "-" + parentZrid);
				}
				resouece.setPathFromRoot(pathFromRoot);
			}
			else {
				resouece.setPathFromRoot(zaaid);
			}
		}
		else {
			resouece.setParentZrid(zaaid);
		}
		return resouece.getRow();
	}
	
	/**
	 * Acts only when the requested parent differs from the stored one, and a missing move flag
	 * counts as moving the children along. Returns the incoming row, whose path was set through
	 * resourceRow.
	 */
	public static Row handleUpdateAccountResource(HandlerInfo handlerInfo) throws Exception {
		
		Row row = handlerInfo.getRow();
		DataObject dataObject = handlerInfo.getDataObject();
		
		AccountsDataObject ado = (AccountsDataObject) dataObject;
		IAMAppAccountResource resourceRow = new IAMAppAccountResource(row);
		boolean moveWithChildren = resourceRow.getMoveWithParent() == null ? true : resourceRow.getMoveWithParent();
		
		IAMAppAccount appAccount = ado.getIAMAppAccount();
		String zaid = ado.getIAMAccount().getZaid();
		AccountResource resource = Accounts.getAccountResourceURI(zaid, appAccount.getZaaid(), resourceRow.getZrid()).GET();
		if (!resource.getParentZrid().equals(resourceRow.getParentZrid())) {
			String currentPathFromRoot = resource.getPathFromRoot();
			// Every child's path starts with this prefix; for example, stored path "A1-R1" for
			// node R2 gives "A1-R1-R2".
			String currentNodeChildPath = currentPathFromRoot + "-" + resource.getZrid();
			String newPathFromRoot = appAccount.getZaaid();
			if (!appAccount.getZaaid().equals(resourceRow.getParentZrid())) {
				AccountResource parentNode = Accounts.getAccountResourceURI(zaid, appAccount.getZaaid(), resourceRow.getParentZrid()).GET();
				if (parentNode == null) {
					throw new IllegalArgumentException("The Parent Node specified [ "+resourceRow.getParentZrid()+" ] is not found");
				}
				newPathFromRoot = parentNode.getPathFromRoot() + "-" + parentNode.getZrid();
			}
			resourceRow.setPathFromRoot(newPathFromRoot);
			if (moveWithChildren) {
				// Matches the node's children exactly and their descendants through the trailing
				// "-%", so an id that merely shares a prefix, such as "N2", is not touched.
				// Only the leading old path of the value is swapped for the new one.
				String sql = "update " + Accounts.RESOURCE.ACCOUNTRESOURCE.sqlname() + " set "+Accounts.RESOURCE.ACCOUNTRESOURCE.PATH_FROM_ROOT+" = CONCAT(?, SUBSTRING("+Accounts.RESOURCE.ACCOUNTRESOURCE.PATH_FROM_ROOT+", ?)) where "+Accounts.RESOURCE.ACCOUNTRESOURCE.ZAAID+" = ? and ( "+Accounts.RESOURCE.ACCOUNTRESOURCE.PATH_FROM_ROOT+" = ? OR "+Accounts.RESOURCE.ACCOUNTRESOURCE.PATH_FROM_ROOT+" LIKE ?)" ;
				// Example: moving R2 from "A1-R1" to root A1 gives the prefix "A1-R2". A
				// grandchild "A1-R1-R2-R3" keeps the tail "-R3", taken from position 9 (length 8
				// plus one, as SQL counts from 1), and becomes "A1-R2-R3".
				DBUtil.getDataSourceBean(zaid).executeUpdate(sql,new Object[] {newPathFromRoot + "-" + resource.getZrid(),currentNodeChildPath.length() + 1,appAccount.getZaaid(),currentNodeChildPath,currentNodeChildPath+"-"+"%"});
			}
			else {
				moveNodesToImmediateParent(zaid, appAccount.getZaaid(), resource.getParentZrid(), resource.getZrid(), currentPathFromRoot, currentNodeChildPath);
			}
		}
		
		return row;
	}
	
	/**
	 * The deleted resource arrives as a proto message, and its move flag chooses between removing
	 * the subtree and lifting the children one level.
	 */
	public static void handleDeleteAccountResource(HandlerInfo handlerInfo) throws Exception {
		
		AccountResource nodeRow = (AccountResource) handlerInfo.getMessage();
		DataObject dataObject = handlerInfo.getDataObject();
		boolean deleteWithChildren = nodeRow.getMoveWithParent();
		
		AccountsDataObject ado = (AccountsDataObject) dataObject;
		String zaid = ado.getIAMAccount().getZaid();
		String currentNodeChildPath = nodeRow.getPathFromRoot() + "-" + nodeRow.getZrid();
		if (deleteWithChildren) {
			// Matches descendants only, because the node's own path is its parent's chain and
			// equals neither pattern.
			String sql = "delete from " + Accounts.RESOURCE.ACCOUNTRESOURCE.sqlname() + " where "+Accounts.RESOURCE.ACCOUNTRESOURCE.ZAAID+" = ? and ( "+Accounts.RESOURCE.ACCOUNTRESOURCE.PATH_FROM_ROOT+" = ? OR "+Accounts.RESOURCE.ACCOUNTRESOURCE.PATH_FROM_ROOT+" LIKE ?)" ;
			DBUtil.getDataSourceBean(zaid).executeUpdate(sql,new Object[] {nodeRow.getZaaid(),currentNodeChildPath,currentNodeChildPath+"-"+"%"});
		}
		else {
		    moveNodesToImmediateParent(zaid, nodeRow.getZaaid(),nodeRow.getParentZrid(),nodeRow.getZrid(),nodeRow.getPathFromRoot(),currentNodeChildPath);
		}

	}

	/**
	 * Points the node's direct children at its parent, then drops the node's id from every
	 * descendant path. Example: node B at "A" has child path "A-B" (length 3), so the tails from
	 * position 4 of "A-B" and "A-B-C" are "" and "-C", giving "A" and "A-C".
	 */
	private static void moveNodesToImmediateParent(String zaid, String zaaid, String parentZrid, String zrid, String currentPathFromRoot,String currentNodeChildPath) throws Exception {
		String sql = "update " + Accounts.RESOURCE.ACCOUNTRESOURCE.sqlname() + " set "+Accounts.RESOURCE.ACCOUNTRESOURCE.PARENT_ZRID+" = ? where "+Accounts.RESOURCE.ACCOUNTRESOURCE.ZAAID+" = ? and "+Accounts.RESOURCE.ACCOUNTRESOURCE.PARENT_ZRID+" = ?" ;
		
		DBUtil.getDataSourceBean(zaid).executeUpdate(sql,new Object[] {parentZrid,zaaid,zrid});
		
		sql = "update " + Accounts.RESOURCE.ACCOUNTRESOURCE.sqlname() + " set "+Accounts.RESOURCE.ACCOUNTRESOURCE.PATH_FROM_ROOT+" = CONCAT(?, SUBSTRING("+Accounts.RESOURCE.ACCOUNTRESOURCE.PATH_FROM_ROOT+", ?)) where "+Accounts.RESOURCE.ACCOUNTRESOURCE.ZAAID+" = ? and ( "+Accounts.RESOURCE.ACCOUNTRESOURCE.PATH_FROM_ROOT+" = ? OR "+Accounts.RESOURCE.ACCOUNTRESOURCE.PATH_FROM_ROOT+" LIKE ?)" ;
		DBUtil.getDataSourceBean(zaid).executeUpdate(sql,new Object[] {currentPathFromRoot, currentNodeChildPath.length() + 1,zaaid,currentNodeChildPath,currentNodeChildPath+"-"+"%"});
	}
}
