// Stand-in for the reports ReUseRptSlaveAdapter: keeps one connection for all calls until closeReUsedCon.
package com.zoho.reports.integ;

import com.adventnet.zoho.db.sas.DBServerIpCred;

import java.sql.Connection;

public class ReUseRptSlaveAdapter extends RptSlaveAdapter {
    private Connection reUsedCon;

    public ReUseRptSlaveAdapter(DBServerIpCred credForGetConn, Connection con) {
        super(credForGetConn);
        this.reUsedCon = con;
    }

    public Connection getConnection() throws Exception {
        if (reUsedCon == null || reUsedCon.isClosed()) {
            reUsedCon = super.getConnection();
        }
        return reUsedCon;
    }

    public void releaseConnection(Connection con) {
        // kept open for the next call
    }

    public void closeReUsedCon() {
        try {
            if (reUsedCon != null) {
                reUsedCon.close();
            }
        } catch (Exception e) {
            // already gone
        } finally {
            reUsedCon = null;
        }
    }
}
