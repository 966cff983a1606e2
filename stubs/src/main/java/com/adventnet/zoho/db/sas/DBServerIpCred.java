// Stand-in for the ZohoDB DBServerIpCred: where a MySQL row store database is reached (host[:port], user, password, database).
package com.adventnet.zoho.db.sas;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Holds where a MySQL database is reached; getConnection appends port zdb.rowstore.port (default
 * 3306) when ipAddr has no colon.
 */
public class DBServerIpCred {
    public String ipAddr;
    public String userName;
    public String passWd;
    public String dbName;

    public DBServerIpCred(String ipAddr, String userName, String passWd, String dbName) {
        this.ipAddr = ipAddr;
        this.userName = userName;
        this.passWd = passWd;
        this.dbName = dbName;
    }

    public Connection getConnection() throws Exception {
        String host = ipAddr.contains(":") ? ipAddr : ipAddr + ":" + System.getProperty("zdb.rowstore.port", "3306");
        return DriverManager.getConnection("jdbc:mysql://" + host + "/" + dbName + "?useSSL=false&allowPublicKeyRetrieval=true", userName, passWd);
    }

    @Override
    public String toString() {
        return userName + "@" + ipAddr + "/" + dbName;
    }
}
