/*
 * Clears a user's login ticket and, when asked, logs it out of WMS asynchronously. enQ clears the
 * ticket in TicketManager, notifies through RedisMessageInterface, then queues a PresenceInfo on a
 * static queue. A dispatcher thread, started on demand by enQ, takes entries and calls logoutWMS
 * on AccountsSetup for each.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.TicketManager;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.messaging.RedisMessageInterface;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PresenceDispatcher extends Thread {
	static final Logger logger = Logger.getLogger(PresenceDispatcher.class.getName());

	private static LinkedBlockingQueue<PresenceInfo> presenceQueue = new LinkedBlockingQueue<PresenceInfo>();
	
	public static void enQ(long ZUID, String ticket , boolean forceLogout, boolean logoutWMS)
	{
		logger.log(Level.FINE,"In enQ {0} ",ZUID +" forceLogout : "+forceLogout+" logoutWMS : "+logoutWMS+" ticket : "+ticket);
		
		// Clear the ticket in IAM Layer and Node Layer
		TicketManager.clearCache(ticket);
		RedisMessageInterface.notifyTicketClear(ticket);

		// If Logout in WMS, Then only add to Queue and Dequeue it to logout in WMS
		if(logoutWMS)
		{
			// started is set by run when the thread begins, not here.
			if(!started)
			{
				PresenceDispatcher prsDispatcher = new PresenceDispatcher();
				prsDispatcher.start();
			}
			if (!presenceQueue.offer(new PresenceInfo(ZUID,ticket,forceLogout,System.currentTimeMillis())))
			{
				logger.log(Level.WARNING,"Error in enQ {0} ",ZUID +" forceLogout : "+forceLogout);
			}
		}
	}
	
	static boolean started = false;
	@Override
	public void run() {
		started = true;
		logger.log(Level.FINE,"run");
	
		while(true)
		{
			try
			{
				logger.log(Level.FINE,"Waiting in presenceQueue.take()");
				PresenceInfo prsInfo = presenceQueue.take();
				// Each entry waits until at least one second after it was queued, e.g. taken 300
				// ms after enqueue it sleeps 700 ms; older entries run at once.
				long delay = System.currentTimeMillis() - prsInfo.enquedTime;
				if(delay < 1000)
					Thread.sleep(1000 - delay);
				logger.log(Level.FINE,"Dequed  presenceQueue : {0} ",prsInfo);
				AccountsSetup.getInstance().logoutWMS(prsInfo.ZUID+"",prsInfo.ticket);
			}
			catch(Exception e)
			{
				// Failures are logged and the loop goes on, so one failing entry does not stop the
				// thread.
				logger.log(Level.FINE,null,e);
			}
		}
	}
	
	public static class PresenceInfo
	{
		public long ZUID = -1;
		public boolean forceLogout = false;
		public String ticket = null;
		public long enquedTime = -1;
		public PresenceInfo(long ZUID, String ticket, boolean forceLogout, long enquedTime) {
			this.ZUID = ZUID;
			this.ticket = ticket;
			this.forceLogout = forceLogout;
			this.enquedTime = enquedTime;
		}
		
		public String toString()
		{
			return this.ZUID+" ticket : "+ this.ticket+" forceLogout : "+this.forceLogout+" enquedTime : "+this.enquedTime;
		}
	}

	/**
	 * Number of entries still waiting for the dispatcher.
	 */
	public static long getQueueSize() {
		return presenceQueue.size();
	}

}
