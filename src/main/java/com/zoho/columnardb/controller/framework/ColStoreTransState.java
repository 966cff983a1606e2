/*
 * Column-store variant of the transaction state: it opens its connection from ColDBServerIpCred
 * credentials and, unlike the parent, leaves the isolation level as the driver sets it.
 */
package com.zoho.columnardb.controller.framework;

import java.sql.Connection;

public class ColStoreTransState extends RowStoreTransState
{
    public Connection getConnection(ColDBServerIpCred credForGetConn) throws Exception {
        if (con == null) {
            con = new TransactionConnection(credForGetConn.getConnection());
            if (txnStatus == 0) {
                con.setAutoCommit(false);
            }
        }
        return con;
    }
}
