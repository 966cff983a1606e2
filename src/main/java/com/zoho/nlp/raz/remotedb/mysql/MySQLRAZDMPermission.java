/*
 * Grants access unconditionally: isPermitted is true for every database and ID holder, and every
 * view is reported accessible.
 */
package com.zoho.nlp.raz.remotedb.mysql;

import com.zoho.nlp.datamodel.permissions.NLPDataModelPermission;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

public class MySQLRAZDMPermission extends NLPDataModelPermission {

	@Override
	public Boolean isPermitted(Long dbID, IDHolder idh){
		boolean permitted = Boolean.TRUE;
		return permitted;
	}

	@Override
	public Boolean isAllViewAccessible(Long dbID){
		return Boolean.TRUE;
	}

}
