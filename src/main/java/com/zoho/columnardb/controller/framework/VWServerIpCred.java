/*
 * Overrides only the no-argument getConnection, building the same ingres-scheme URL from the
 * stored database name. The one-argument form is inherited unchanged.
 */
package com.zoho.columnardb.controller.framework;

import java.sql.Connection;
import java.sql.DriverManager;

public class VWServerIpCred extends ColDBServerIpCred
{
   public VWServerIpCred(String ipAddr, String userName, String passWd,String dbName)
   {
        super(ipAddr,userName,passWd,dbName);
   }
   public Connection getConnection() throws Exception{
        return DriverManager.getConnection("jdbc:ingres://" +(this.ipAddr)+":V97/"+this.dbName, this.userName, this.passWd);
    }
}
