/*
 * Abstract permission contract: subclasses decide, per database id, whether an IDHolder entity is
 * permitted and whether all views are accessible.
 */
package com.zoho.nlp.datamodel.permissions;

import com.zoho.nlp.NLPRequestContext;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

public abstract class NLPDataModelPermission extends NLPRequestContext
{
	public abstract Boolean isPermitted(Long db_id, IDHolder idh);
	
	public abstract Boolean isAllViewAccessible(Long db_id);
	
}
