/*
 * Servlet that, when USERSTATUS is "true", updates the user active-time audit details through
 * UserActiveHoursInfoUtil, and otherwise reloads the sync configuration through
 * SyncConfigurationUtil. Either way it writes the returned status text HTML-encoded and logs it
 * along with the caller's IP.
 */
package com.zoho.columnardb.admin;

import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.columnardb.controller.util.SyncConfigurationUtil;
import com.zoho.columnardb.controller.util.UserActiveHoursInfoUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SyncConfigurationLoader extends HttpServlet {
    
    // logger
    private static final Logger LOGGER = Logger.getLogger(SyncConfigurationLoader.class.getName());

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String resultString = "";
        
        log("Request from IP:" + request.getRemoteAddr() + " for SyncConfigurationLoader");
        
        // Boolean.valueOf gives true only for "true" in any case; an absent or other value reloads
        // the configuration.
        boolean userActiveTimeUpdateStatus = (request.getParameter("USERSTATUS") == null) ? false : Boolean.valueOf(request.getParameter("USERSTATUS"));
        if(userActiveTimeUpdateStatus) {
            resultString = UserActiveHoursInfoUtil.updateUserActiveTimeAuditDetails();
        }  else {
            StringBuffer configurationLoadStatus = SyncConfigurationUtil.loadSyncConfigurationUtil();
            resultString = configurationLoadStatus.toString();
        }
        PrintWriter out = response.getWriter();
        // The status is HTML-encoded for the response but logged raw below.
        out.print(IAMEncoder.encodeHTML(resultString));
        out.close();
        log("Status =" + resultString);
    }

    private static void log(Object msg) {
        LOGGER.log(Level.INFO, msg.toString());
    }
}
