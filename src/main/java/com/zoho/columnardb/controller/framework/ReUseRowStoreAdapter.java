/*
 * Reusing slave adapter built with null as its second super argument. Each connection it returns
 * is switched to READ_COMMITTED isolation before the caller receives it.
 */
package com.zoho.columnardb.controller.framework;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.reports.integ.ReUseRptSlaveAdapter;

import java.sql.Connection;

public class ReUseRowStoreAdapter extends ReUseRptSlaveAdapter
{
     public ReUseRowStoreAdapter (DBServerIpCred credForGetConn)
     {
         super(credForGetConn,null);
     }
     @Override
     public Connection getConnection() throws Exception
     {
        Connection con=super.getConnection();
        con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        return con;
     }
}
