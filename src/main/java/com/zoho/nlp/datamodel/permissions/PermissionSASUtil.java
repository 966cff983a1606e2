/*
 * Checks an entity's cluster, table and column ids against a set of permitted ids, going only as
 * deep as the sharing level. ALL checks nothing, CLUSTER checks the cluster, TABLE adds the table,
 * and COLUMN adds the column. Each of these checks also runs only when its own flag is set.
 */
package com.zoho.nlp.datamodel.permissions;

import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

import java.util.Set;

public class PermissionSASUtil 
{
	
	public static Boolean isPermitted(IDHolder idh, Set<Long> permittedIDs, SharingLevel sharingLevel,Boolean isClusterCheckRequired,Boolean isTableCheckRequired,Boolean isColumnCheckRequired) throws Exception
	{
		// Starts as permitted; any failed check clears it for good, because &= with FALSE can
		// never become TRUE again.
		Boolean result = Boolean.TRUE;
		Long currentEntityID = null;
		if(sharingLevel.equals(SharingLevel.ALL))
		{
			return result;
		}
		if(isClusterCheckRequired)
		{
			currentEntityID = idh.getClusterID();
			// A null id counts as permitted, so an entity without a cluster passes this step.
			if(currentEntityID!=null && !permittedIDs.contains(currentEntityID))
			{
				result &= Boolean.FALSE;
			}
		}
		if(sharingLevel.equals(SharingLevel.CLUSTER))
		{
			return result;
		}
		// Example: at level TABLE with both flags on, cluster 5 in the set and table 9 not in it
		// gives FALSE, and the column id is never looked at.
		if(isTableCheckRequired)
		{
			currentEntityID = idh.getTableID();
			if(currentEntityID!=null && !permittedIDs.contains(currentEntityID))
			{
				result &= Boolean.FALSE;
			}
		}
		if(sharingLevel.equals(SharingLevel.TABLE))
		{
			return result;
		}
		if(isColumnCheckRequired)
		{
			currentEntityID = idh.getColumnID();
			if(currentEntityID!=null && !permittedIDs.contains(currentEntityID))
			{
				result &= Boolean.FALSE;
			}
		}
		return result;
	}
}
