/*
 * Opens postgresql connections to the stored database on the port held in
 * ChangeDataController.pGPort, setting currentSchema in the URL. The one-argument getConnection
 * takes a schema name, not a database name, so a caller passing a database name there selects that
 * schema instead.
 */
package com.zoho.columnardb.controller.framework;

import com.zoho.columnardb.controller.vw.ChangeDataController;

import java.sql.Connection;
import java.sql.DriverManager;

public class OnPremiseDBServerIpCred extends ColDBServerIpCred {
   /**
    * The initial value is always replaced by the constructor argument, even when that argument is
    * null.
    */
   private String schemaName ="jbossdb";
    public OnPremiseDBServerIpCred(String ipAddr, String userName, String passWd,String dbName,String schemaName)
   {
        super(ipAddr,userName,passWd,dbName);
        this.schemaName=schemaName;
   }
    public Connection getConnection() throws Exception{
        return getConnection(schemaName);
    }
    public Connection getConnection(String schemaName) throws Exception{
        return DriverManager.getConnection("jdbc:postgresql://" + (this.ipAddr) +":"+ChangeDataController.pGPort+"/" + this.dbName + "?keepalive=true&currentSchema="+schemaName, this.userName, this.passWd);
    }
}
