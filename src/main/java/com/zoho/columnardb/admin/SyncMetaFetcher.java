/*
 * Servlet that reports, for the workspace named by DBID, the sync metadata of all flat tables
 * under this instance's id as a JSON object. The GetAllFlatTablesSyncMeta query runs against the
 * sync meta adapter, each row's first column becomes a key with its second column as a long value,
 * and the reply is "SYNCMETASTATUS:" followed by that JSON.
 */
package com.zoho.columnardb.admin;

import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SyncMetaFetcher extends HttpServlet {

    // logger
    private static final Logger LOGGER = Logger.getLogger(SyncMetaFetcher.class.getName());

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // A missing or non-numeric DBID makes Long.parseLong throw inside the try, so the error is
        // logged and the reply carries "{}".
        String dbId = request.getParameter("DBID");
        ArrayList<Object[]> tableListWithSyncMeta = null;

        JSONObject jsonObject = new JSONObject();

        try {
            tableListWithSyncMeta = SQLQueryAPI.getAsListOfArray(QueryUtil.getSQLString("GetAllFlatTablesSyncMeta", new Object[][]{{"DBID", Long.parseLong(dbId)}, {"INS_ID", Long.valueOf(ChangeDataController.instanceID)}}, false), ChangeDataController.getSyncMetaAdapter());

            if ((tableListWithSyncMeta != null) && !tableListWithSyncMeta.isEmpty()) {
                for (Object[] syncMeta : tableListWithSyncMeta) {
                    // A later row with the same key replaces the earlier value; a non-numeric
                    // second column throws and ends the loop, keeping the pairs already added.
                    jsonObject.put(syncMeta[0].toString(), Long.parseLong(syncMeta[1].toString()));
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while processing sync meta info for workspace id " + dbId, e);
        }

        PrintWriter out = response.getWriter();
        out.println("SYNCMETASTATUS:" + "" + jsonObject.toString());
        out.close();
        // The JSON string fills the {0} placeholder of the message.
        LOGGER.log(Level.INFO, " TABLE {0} Sync Meta is ", jsonObject.toString());
    }
}
