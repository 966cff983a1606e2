/*
 * Handles a GET request that changes process-wide settings according to the COLDBACTION parameter.
 * Depending on the action, it toggles ChangeDataController's read-only flag, sets ANSICheckUtil's
 * stop flag, rebuilds SyncMetaDataCreator's map, or reloads properties and sync configuration. The
 * flags it writes are static, so they affect other servlets too, such as the read-only check in
 * ANSIChecker.
 */
package com.zoho.columnardb.admin;

import com.zoho.columnardb.controller.util.ANSICheckUtil;
import com.zoho.columnardb.controller.util.SyncConfigurationUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.controller.vw.SyncMetaDataCreator;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ColDBGlobalProperties extends HttpServlet {

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // COLDBACTION must be present; a null value makes the first equals call throw, and an
        // unknown action changes nothing.
        String action = request.getParameter("COLDBACTION");
        LogClientThreadLocal.setUserInfo("-2", null);

        PrintWriter out = response.getWriter();

        if (action.equals( "SetReadOnly" ))
        {
            ChangeDataController.isVWReadOnly = true;
        }

        else if (action.equals( "RemoveReadOnly" ))
        {
            ChangeDataController.isVWReadOnly = false;
        }
        else if (action.equals( "StopAnsiProcess" ))
        {
            ANSICheckUtil.stopProcess = true;
        }
        else if ( action.equals("UpdateTextColSize"))
        {
            try {
                SyncMetaDataCreator.constructMap();
            } catch (Exception ex) {
                Logger.getLogger(ColDBGlobalProperties.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        else if ( action.equals("UpdateColDBProps") )
        {
            // Reload order is system properties from the database, then ChangeDataController's
            // static values, then the sync configuration; an exception in one step skips the steps
            // after it and is only logged.
            try {
                //Re-load the Sys props
                ColDBPropsUtil.loadColDBPropsUtil();
                ChangeDataController.loadStaticVariables();
                SyncConfigurationUtil.loadSyncConfigurationUtil();
            } catch (Exception ex) {
                Logger.getLogger(ColDBGlobalProperties.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        // The same success line is printed for every action, including unknown ones and reloads
        // that threw.
        out.println("GlobalStatus:successfullyset!!");
    }
}
