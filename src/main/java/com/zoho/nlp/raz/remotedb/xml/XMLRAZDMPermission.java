/*
 * Grants every permission check: any database and any IDHolder is permitted, and all views count
 * as accessible.
 */
package com.zoho.nlp.raz.remotedb.xml;

import com.zoho.nlp.datamodel.permissions.NLPDataModelPermission;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

public class XMLRAZDMPermission extends NLPDataModelPermission {

    @Override
    public Boolean isPermitted(Long dbID, IDHolder idh) {
        return Boolean.TRUE;
    }

    @Override
    public Boolean isAllViewAccessible(Long dbID) {
       return Boolean.TRUE;
    }
   
}
