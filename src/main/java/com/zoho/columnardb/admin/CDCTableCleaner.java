/*
 * Handles a GET request that runs CleanUpUtil's CDC table cleanup for one database, given by the
 * DBID, ZUID and ZSOID parameters, and writes the returned status after a CDCCLEANUPINFO: prefix.
 */
package com.zoho.columnardb.admin;

import com.zoho.columnardb.controller.util.CleanUpUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CDCTableCleaner extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger( CDCTableCleaner.class.getName() );

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // All three parameters must be numeric; a missing one makes parseLong throw before the
        // cleanup starts.
        long dbId = Long.parseLong(request.getParameter("DBID"));
        long zuId = Long.parseLong(request.getParameter("ZUID"));
        long zsoId = Long.parseLong(request.getParameter("ZSOID"));

        log( "Request from IP:" + request.getRemoteAddr() );
        log("CDC Table Cleanup request: DBID:" + dbId);
        log("CDC Table Cleanup request: ZUID:" + zuId);

        PrintWriter out = response.getWriter();
        String cdcTableCleanupStatus = CleanUpUtil.doCDCTableCleanup(dbId, zuId, zsoId);
        out.print("CDCCLEANUPINFO:" + cdcTableCleanupStatus);
        out.close();
        // The status is logged only after the response has been written and closed.
        log("Status =" + cdcTableCleanupStatus);

    }

    private static void log(Object msg) {
    	LOGGER.log(Level.INFO, msg.toString());
    }

}
