/*
 * Runs a background thread that drains the audit queue. startDeque starts a thread while the
 * started flag is false, and run sets that flag when it begins. The loop then repeats forever:
 * whenever the system reports itself installed, it takes the next entry from AuditQueue and hands
 * it to the matching AuditUtil post, delete or put call. An exception on one entry is logged with
 * its args, and the loop continues.
 */
package com.zoho.accounts.internal;

import com.zoho.accounts.internal.util.Util;
import com.zoho.resource.internal.AuditQueue;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ProcessAuditQueue extends Thread{

	private static final Logger LOGGER= Logger.getLogger(ProcessAuditQueue.class.getName());
	private static boolean started = false;
	public static void startDeque()
	{
		if (!started)
		{
			new ProcessAuditQueue().start();
		}
	}
	/**
	 * @return the started
	 */
	public static boolean isStarted() {
		return started;
	}
	/**
	 * @param aStarted the started to set
	 */
	public static void setStarted(boolean aStarted) {
		started = aStarted;
	}

	public void run()
    {
        setStarted(true);
        while(true)
        {
           if(isReadyToDequeue())
           {
				AuditQueue.Args args = null;
				try
				{
					args =  AuditQueue.getArgs();  
					process(args);
				}
				catch (Exception ex)
				{
					LOGGER.log(Level.WARNING, "Exception: Dequeue : {0}",args);
					LOGGER.log(Level.WARNING,null,ex);
				}
           }
        }
    }
	/**
	 * Dispatches on the entry's type. Post passes the new rows, put passes old and new rows, and
	 * delete passes a message. Any other type is only logged.
	 */
	private void process(AuditQueue.Args args)
	{
		AuditQueue.Type type = args.getType();
		switch (type)	
		{
			case AUDIT_POST :
				AuditUtil.auditPost(args, args.getZaid(),args.getResourceName(),args.getRemoteApp(),args.getRestURL(),
												args.isExcludeFromNotification(), args.getNewRows(), args.getParent());
							 
				break;
			case AUDIT_DELETE :
				AuditUtil.auditDelete(args, args.getZaid(),args.getResourceName(),args.getRemoteApp(),args.getRestURL(),
												args.isExcludeFromNotification(),args.getMessage());
				break;
			case AUDIT_PUT :
				AuditUtil.auditPut(args, args.getZaid(),args.getResourceName(),args.getRemoteApp(),args.getRestURL(),
												args.isExcludeFromNotification(),args.getOldRows(),args.getNewRows(), args.getParent());
							 
				break;
			default :
				LOGGER.log(Level.WARNING,"Unhandled Queue Type : {0}",type);
		}
	}


	/**
	 * Dequeuing waits on Util.isInstalled; until it is true, run takes nothing from the queue.
	 */
	private boolean isReadyToDequeue()
	{
		return Util.isInstalled();
	}

}
