/*
 * When encryption at rest is enabled, runs the DecryptQuery with the passphrase from
 * SyncMetaDataCreator against the given adapter. It does this either for every table listed by
 * EncryptedTableList or for one named table, and does nothing when encryption is off.
 * ControllerRegister calls decryptAllTable as its last startup step.
 */
package com.zoho.columnardb.admin;

import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.controller.vw.SyncMetaDataCreator;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.ArrayList;

public class ServerRestartDecrypt
{

    public static void decryptAllTable(Adapter colStoreAdapter) throws Exception
    {
        if(ChangeDataController.encryptionAtRestEnabled){
            String sql = QueryUtil.getSQLString("EncryptedTableList", new Object[][] {});
            // Index 1 selects the result column whose values are cast to String table names below.
            ArrayList encryptedTableList =  (ArrayList)SQLQueryAPI.getAsList(sql, 1, colStoreAdapter);
            // The passphrase is fetched again for each table. A failing decrypt throws and stops
            // the loop, leaving the remaining tables untouched.
            for(int i=0; i<encryptedTableList.size(); i++){
                String tableName = (String)encryptedTableList.get(i);
                String decryptQry = QueryUtil.getSQLString("DecryptQuery",new Object[][]{{"TABLENAME",tableName}, {"PASSPHRASE",SyncMetaDataCreator.getPassphrase()}});
		SQLQueryAPI.executeUpdate(decryptQry,colStoreAdapter);
            }
        }
    }

    /**
     * The single-table form of the loop above, with the same encryption check.
     */
    public static void decryptTable(Adapter colStoreAdapter, String tableName) throws Exception
    {
        if(ChangeDataController.encryptionAtRestEnabled){
            String decryptQry = QueryUtil.getSQLString("DecryptQuery",new Object[][]{{"TABLENAME",tableName}, {"PASSPHRASE",SyncMetaDataCreator.getPassphrase()}});
	    SQLQueryAPI.executeUpdate(decryptQry,colStoreAdapter); 
        }
    }
}
