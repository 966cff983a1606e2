/*
 * Base credential holder that opens connections with an ingres-scheme JDBC URL built from the
 * stored address and the database name. The no-argument getConnection dispatches virtually to
 * getConnection(String), so a subclass that overrides that overload changes both forms.
 */
package com.zoho.columnardb.controller.framework;

import com.adventnet.zoho.db.sas.DBServerIpCred;

import java.sql.Connection;
import java.sql.DriverManager;

public class ColDBServerIpCred extends DBServerIpCred
{
    public ColDBServerIpCred(String ipAddr, String userName, String passWd,String dbName)
    {
        super(ipAddr,userName,passWd,dbName);
    }
    public Connection getConnection() throws Exception{
        return getConnection(this.dbName);
    }
    public Connection getConnection(String dBName) throws Exception{
        return DriverManager.getConnection("jdbc:ingres://" +(this.ipAddr)+":V97/"+dBName, this.userName, this.passWd);
    }
}
