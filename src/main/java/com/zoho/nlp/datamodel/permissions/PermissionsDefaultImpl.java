/*
 * Permission provider that grants everything: both checks return TRUE for any database id and
 * entity.
 */
package com.zoho.nlp.datamodel.permissions;

import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

public class PermissionsDefaultImpl extends NLPDataModelPermission
{

	@Override
	public Boolean isPermitted(Long db_id, IDHolder idh) 
	{
		return Boolean.TRUE;	
	}

	@Override
	public Boolean isAllViewAccessible(Long db_id) 
	{
		return Boolean.TRUE;
	}

}
