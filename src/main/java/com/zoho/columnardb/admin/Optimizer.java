/*
 * Servlet that runs the OS optimize command against the column-store database for the tables named
 * in the TABLES parameter, and prints "OptimizeDBstatus:" followed by true or false. It reports
 * false without running anything while the store is read-only or the sync queue is due for
 * cleanup.
 */
package com.zoho.columnardb.admin;

import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.commands.ScriptUtil;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Optimizer extends HttpServlet{
    private static final Logger LOGGER = Logger.getLogger(Optimizer.class.getName());


    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String tables = request.getParameter("TABLES");
	// A missing ZUID is sent as -1; a non-numeric ZUID makes parseLong throw before any optimizing
	// happens.
	String zuId = request.getParameter("ZUID")!=null ? request.getParameter("ZUID") : "-1";
	LogClientThreadLocal.setUserInfo("-2", Long.parseLong(zuId));
        boolean status = false;

        log("Request for optimizeDB : " + tables);
        
        try {
            status = optimizeTables(tables);
        } catch (Exception e) {
            log("Exception while optimizing tables");
        }

        PrintWriter out = response.getWriter();
        log("Optimize DB status:"+status);
        out.print("OptimizeDBstatus:"+status);
        out.close();
    }


    public static boolean optimizeTables(String tables) throws Exception {
    	boolean status = false;
        // Either flag skips the command, and the method reports false.
        if(ChangeDataController.isVWReadOnly || ChangeDataController.toBeCleanupSyncQueue){
           status = false;
        }
        else{
            try{
                // The command line is the optimize command, the database name and the raw tables
                // string joined by spaces. Status is whatever executeCommandTask returns; an
                // exception is logged and leaves status false.
                status = ScriptUtil.executeCommandTask(ScriptUtil.getOSScript().getOptimizeCommand()+" "+ChangeDataController.colDBDatabase+" "+tables);
            }
            catch(Exception e){
                log(e);
            }
        }

     return status;
    }

    private static void log(Object msg){
        LOGGER.log(Level.INFO, msg.toString());
    }
    public static void log(Exception e){
        LOGGER.log(Level.SEVERE, "Exception Caught on Optimizer", e);
    }
}
