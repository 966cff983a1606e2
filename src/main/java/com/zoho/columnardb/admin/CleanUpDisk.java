/*
 * Handles a GET request that runs CleanUpUtil.cleanupAll and returns its status, HTML-encoded,
 * after a DiskCleanUpStatus: prefix. The request names no database; ZUID is optional and only tags
 * the log context.
 */
package com.zoho.columnardb.admin;

import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.columnardb.controller.util.CleanUpUtil;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CleanUpDisk extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(CleanUpDisk.class.getName());

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // A missing ZUID defaults to -1, while a present but non-numeric one makes parseLong
        // throw.
        String zuId = request.getParameter("ZUID") != null ? request.getParameter("ZUID") : "-1";
        LogClientThreadLocal.setUserInfo("-2", Long.parseLong(zuId));

        log( "Request for disk clean up for unused files from IP:" + request.getRemoteAddr());
        String cleanupStatus = CleanUpUtil.cleanupAll();
        PrintWriter out = response.getWriter();
        // encodeHTML escapes markup characters in the status before it is written.
        out.print("DiskCleanUpStatus:"+IAMEncoder.encodeHTML(cleanupStatus));
        out.close();

    }

    private static void log(Object msg) {
    	LOGGER.log(Level.INFO, msg.toString());
    }
    
    /**
     * Logs an exception at SEVERE with a fixed message; the private overload logs plain text at
     * INFO.
     */
    public static void log(Exception e) {
		 LOGGER.log(Level.SEVERE, "Exception Caught on Clean Up Disk Servlet", e);
	}

}
