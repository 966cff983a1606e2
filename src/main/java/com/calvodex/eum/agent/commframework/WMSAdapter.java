/*
 * Builds a bounded thread pool from configured sizes, starts DMS connectivity on a separate
 * thread, and runs a MessageProcessor on the pool for each incoming message. initialize must run
 * first, because taskExec stays null until then.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;

import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WMSAdapter {

  private static ThreadPoolExecutor taskExec = null;

  public static void initialize() {
    try {
      int threadQueueSize = ServerAgentConstants.getThreadQueueSize();
      int corePoolSize = ServerAgentConstants.getCorePoolSize();
      int maxPoolSize = ServerAgentConstants.getThreadMaxPoolSize();
      int keepAliveTime = ServerAgentConstants.getKeepAliveTime();

      // The queue is bounded, so extra threads beyond corePoolSize start only when it is full;
      // once maxPoolSize threads are busy as well, execute throws RejectedExecutionException,
      // which executeTask does not catch.
      ArrayBlockingQueue msgQ = new ArrayBlockingQueue(threadQueueSize);
      taskExec = new ThreadPoolExecutor(
				corePoolSize,
				maxPoolSize,
				keepAliveTime,
				TimeUnit.SECONDS,
				msgQ);
      
      // Because connectivity runs on its own thread, initialize returns without waiting, and a
      // connection failure is logged only on that thread.
      initializeDMSConnection();
      
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  private static void initializeDMSConnection(){
	  
	  (new Thread(()-> {
		  EUMLog.log("SYSOUT", "[ WMS ] [ CONNECT] [ GOING TO START DMS CONNECTIVITY ]");
		  try{
			
			DMSClient.getInstance().initializeConnectivity();
			
		  }catch(Exception e){
			  EUMLog.log("SYSOUT", "[ WMS ] [ DMS CONNECTIVITY FAILED ]");
			  e.printStackTrace();
		  }
	  })).start();
	  
  }

  public static void handleWmsEvent(Hashtable msg) {
    EUMLog.log("SYSOUT", "Processing WMS Data ");
    // Expects a "msg" Hashtable that contains a "data" Hashtable; if either level is missing, the
    // method throws NullPointerException.
    Hashtable msgTab = (Hashtable) msg.get("msg");
    Hashtable dataTab = (Hashtable) msgTab.get("data");
    executeTask(dataTab);
  }

  public static void executeTask(Hashtable msg) {
    MessageProcessor msgProc = MessageProcessor.getMessageProcessor(msg);
    taskExec.execute(msgProc);
  }
}
