/*
 * Supplies JDBC connections through a postgresql URL on fixed port 5432 with keepalive on. The
 * no-argument form uses the stored database name, and the one-argument form takes any database
 * name.
 */
package com.zoho.columnardb.controller.framework;

import java.sql.Connection;
import java.sql.DriverManager;

public class CStoreServerIpCred extends ColDBServerIpCred
{
   public CStoreServerIpCred(String ipAddr, String userName, String passWd,String dbName)
   {
        super(ipAddr,userName,passWd,dbName);
   }
   public Connection getConnection() throws Exception{
        return getConnection(this.dbName);
    }
    public Connection getConnection(String dBName) throws Exception{
        return DriverManager.getConnection("jdbc:postgresql://" + (this.ipAddr) + ":5432/" + dBName + "?keepalive=true", this.userName, this.passWd);
    }
}
