/*
 * Servlet and static helpers for clearing the sync queue. cleanupSyncQueue raises the controller's
 * read-only and cleanup flags, then cleans all run objects. Other code can call
 * throwErrorifSyncQueueCleanupInProgress to reject work while the cleanup flag is set. The GET
 * handler runs the cleanup for SUBACTION 0, 1 or 2, and for 2 it also launches a background
 * restart script.
 */
package com.zoho.columnardb.admin;

import com.zoho.columnardb.controller.vw.ChangeDataApplier;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.commands.ScriptUtil;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SyncQueueCleanupUtil extends HttpServlet
{

    /**
     * One shared exception instance is thrown on every rejected call.
     */
    public static final Exception SYNC_QUEUE_CLEANUP__EXCEPTION = new RuntimeException("Controller to be cleanup now please try after some time");
    public static void throwErrorifSyncQueueCleanupInProgress() throws Exception
    {
        if(ChangeDataController.toBeCleanupSyncQueue)
        throw SYNC_QUEUE_CLEANUP__EXCEPTION;
    }

    public static void cleanupSyncQueue()
    {
        // Both flags are set before the run objects are cleaned.
        ChangeDataController.isVWReadOnly = true;
        ChangeDataController.toBeCleanupSyncQueue = true;
        ChangeDataApplier.cleanAllRunImplObj();
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {

        // A missing or non-numeric SUBACTION makes parseInt throw NumberFormatException before any
        // cleanup happens.
        int action = Integer.parseInt(request.getParameter("SUBACTION"));
        LogClientThreadLocal.setUserInfo("-2",null);
        PrintWriter out = response.getWriter();
        if (action == 0)
        {
            cleanupSyncQueue();
        }
        else if (action == 1)
        {
            cleanupSyncQueue();
        }
        else if (action == 2) // to be cleanup and restart
        {
            cleanupSyncQueue();
            try
            {
                // The trailing "&" backgrounds the script, so the response is not held up by the
                // restart.
                ScriptUtil.executeCommandTask("sh /home/sas/dad/Zoho/ColDB/bin/restart.sh &");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Printed for any numeric SUBACTION, including values other than 0 to 2 that trigger no
        // cleanup.
        out.println("CleanupSyncQueue:successfullyset!!");
    }
}
