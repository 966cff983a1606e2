/*
 * Handles a GET request that runs a metadata sync check for one database through ANSICheckUtil and
 * prints the result as a single ANSISTATUS line. The database, user and org come from the DBID,
 * ZUID and ZSOID request parameters. Two static flags on ChangeDataController decide whether the
 * check runs at all; when either flag is set, the response carries -1 instead.
 */
package com.zoho.columnardb.admin;

import com.zoho.columnardb.controller.util.ANSICheckUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ANSIChecker extends HttpServlet
{
    private static final Logger LOGGER = Logger.getLogger(ANSIChecker.class.getName());

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        String actionStr = request.getParameter("ACTION");
        // DBID, ZUID and ZSOID must be present and numeric; Long.parseLong throws
        // NumberFormatException on a missing or non-numeric value before anything is logged.
        long dbId = Long.parseLong(request.getParameter("DBID"));
        long zuId = Long.parseLong(request.getParameter("ZUID"));
        long zsoId = Long.parseLong(request.getParameter("ZSOID"));
        // Tags this request thread's log context with the user id and the org id.
        LogClientThreadLocal.setUserInfo("-2", zuId);
        LogClientThreadLocal.setZOID(zsoId + "");
        log("ANSIStatus request: DBID:" + dbId);
        log("ANSIStatus request: ZUID:" + zuId);
        String status = "";
        if (!ChangeDataController.isVWReadOnly && !ChangeDataController.toBeCleanupSyncQueue)
        {
            ANSICheckUtil acu = new ANSICheckUtil(dbId, zuId, zsoId);
            status = acu.syncMetadataForDB(actionStr);
            // Newlines become <br>, so a multi-line status shows as separate lines in a browser
            // while println still writes one response line.
            status = status.replaceAll("\n", "<br>");
        }
        else
        {
            log("This controller is now act as read only mode");
            status = "-1";
        }
        PrintWriter out = response.getWriter();
        log("ANSISTATUS = " + status);
        out.println("ANSISTATUS:" + status);
        out.close();
    }

    private static void log(Object msg) {
        LOGGER.log(Level.INFO, msg.toString());
    }
}
