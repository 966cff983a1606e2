// Stand-in for the reports RptSlaveAdapter: an Adapter that opens a new connection from a DBServerIpCred for each call.
package com.zoho.reports.integ;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.reports.framework.query.Adapter;

import java.sql.Connection;

public class RptSlaveAdapter implements Adapter {
    public DBServerIpCred credForGetConn;
    private int queryTimeout;

    public RptSlaveAdapter(DBServerIpCred credForGetConn) {
        this.credForGetConn = credForGetConn;
    }

    /** With isKillable, optionName "timeout" gives the seconds after which each statement is cancelled. */
    public RptSlaveAdapter(DBServerIpCred credForGetConn, boolean isKillable, String optionName, long optionValue, String module) {
        this(credForGetConn);
        if (isKillable && "timeout".equals(optionName)) {
            this.queryTimeout = (int) optionValue;
        }
    }

    public Connection getConnection() throws Exception {
        return credForGetConn.getConnection();
    }

    public int getQueryTimeout() {
        return queryTimeout;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + credForGetConn + "]";
    }
}
