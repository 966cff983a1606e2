/*
 * Sends ACS requests and tracks the asynchronous ones until a reply arrives. dispatch and retry
 * give an event headers from fillDefaults and, unless it is marked noAck, store it in the shared
 * acsdb and touch it in the timeout tracker. They then send it over the WCP pool or hand it to an
 * AcsRequestExecutor on the shared thread pool. Replies parsed by handleResponse go to the handle*
 * methods, which clear the stored record and tracker entry, except restore, which waits for
 * restoreCompleted. The synchronous doPost, postRequest and doProgressive try the routed server,
 * then one alternate, then refresh cluster info and rethrow.
 */
package com.zoho.acs.api;

import com.adventnet.wms.common.components.net.WCPAPIDispatcher;
import com.zoho.acs.api.adb.AcsDB;
import com.zoho.acs.api.adb.AcsDBIterator;
import com.zoho.acs.api.adb.AcsEventDB;
import com.zoho.acs.api.adb.AcsEventLocalDB;
import com.zoho.acs.api.adb.AcsEventRecord;
import com.zoho.acs.common.AcsEvent;
import com.zoho.acs.common.AcsEventError;
import com.zoho.acs.common.AcsHttpResponse;
import com.zoho.acs.common.FailedEvent;
import com.zoho.acs.common.HttpConnection;
import com.zoho.acs.common.JSONDataWraper;
import com.zoho.acs.common.ProgressiveJSONInputStream;
import com.zoho.acs.common.acsdb.ADBManager;
import com.zoho.acs.common.exception.ACSException;

import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AcsEventDispatcher
{
	private static final Logger logger = Logger.getLogger(AcsEventDispatcher.class.getName());
	/**
	 * The queue is unbounded, so when every pool thread is busy each new executor waits here
	 * instead of being rejected.
	 */
	private static LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Core and maximum sizes are equal, so the pool has a fixed size and the 100 ms keep-alive
	 * never retires a core thread.
	 */
	private static ThreadPoolExecutor reqpoolex = new ThreadPoolExecutor(ConfManager.getEventDispatchThreadCount(), ConfManager.getEventDispatchThreadCount(), 100, TimeUnit.MILLISECONDS, queue);

	/**
	 * Static initializers run in textual order, so this default exists before the static block
	 * below replaces it through initialize.
	 */
	private static AcsDB acsdb = new AcsEventDB();
	static
	{
		initialize();
	}

	/**
	 * Picks the event store once per class load. With TCDB it also passes a new AcsDBIterator to
	 * ADBManager.iterateDB; otherwise it uses the local store.
	 */
	private static void initialize()
	{
		if (ConfManager.isTCDBAvailable())
		{
			logger.info("INMemory DB : TCDB");
			acsdb = new AcsEventDB();
			ADBManager.iterateDB(new AcsDBIterator());
		}
		else
		{
			logger.info("INMemory DB : LocalDB");
			acsdb = new AcsEventLocalDB();
		}
	}

	/**
	 * Fire-and-forget entry point that never throws: it prefers WCP when it is enabled and
	 * initialized, and otherwise queues an HTTP send on the thread pool.
	 */
	public static void dispatch(AcsEvent evt)
	{
		// Set after fillDefaults succeeds so the HTTP fallback does not call it again, which would
		// give the event a new reqid and reqTime.
		boolean filled = false;
		try
		{
			// Any exception here, including a WCP send failure, is swallowed and the event falls
			// through to the HTTP path. An event whose defaults were already filled keeps its
			// reqid there, so its stored record is replaced rather than duplicated.
			if(ConfManager.useWCP() && DistributionManager.isWCPInitialized())
			{
				fillDefaults(evt);
				filled = true;
				dispatchUsingWCP(evt, true);
				return;
			}
		}
		catch(Exception e)
		{
		}

		try
		{
			if(!filled)
			{
				fillDefaults(evt);
			}
			// Only the exact, case-sensitive value "true" skips storage and tracking. Such events
			// are never found by retry(reqId) or by the acknowledgement handlers.
			String noAck = evt.getHeader("noAck");
			if(noAck==null || !noAck.equals("true"))
			{
				acsdb.put(evt);
				AcsEventTimeOutListener.TRACKER.touch(evt);
			}
			// Returns as soon as the task is queued; the HTTP post and its reply handling happen
			// later on a pool thread. If an exception reaches the catch after acsdb.put, the
			// stored record and tracker entry remain.
			reqpoolex.execute(new AcsRequestExecutor(evt));
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "[ACSAPI] VNR --> exception while dispatching request to ACS, reqid="+evt.getHeader("reqid") + ", error=" + e.getMessage(), e);
		}
	}
	
	/**
	 * isRetry true means the caller has already set the headers; false stamps a fresh reqid here.
	 * The event is stored before it is sent, so an acknowledgement that arrives quickly finds a
	 * record to remove.
	 */
	public static void dispatchUsingWCP(AcsEvent evt, boolean isRetry) throws ACSException  
	{
		try
		{
			if(!isRetry)
			{
				fillDefaults(evt);
			}
			String noAck = evt.getHeader("noAck");
			if(noAck==null || !noAck.equals("true"))
			{
				acsdb.put(evt);
				AcsEventTimeOutListener.TRACKER.touch(evt);
			}
			// Events go on channel 1 of the configured pool, while sendEventAckResponseUsingWCP
			// uses channel 4.
			WCPAPIDispatcher.sendData(ConfManager.getWcpPoolName(), 1, JSONDataWraper.getString(evt));
			StatsManager.addData("acsapi_async_calls", ConfManager.getPrd()+"", evt.getOpr()+"", "WCP", "SUCCESS", ConfManager.getLocalServer()+"", 1);
			return;
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "[ACSAPI] VNR --> failed to dispatch request using WCP Dispatcher, reqid="+evt.getHeader("reqid") + ", error=" + e.getMessage(), e);
			StatsManager.addData("acsapi_async_calls", ConfManager.getPrd()+"", evt.getOpr()+"", "WCP", "FAILURE", ConfManager.getLocalServer()+"", 1);
			// The original cause is only logged. dispatch swallows this exception and retry logs
			// it, and both then fall back to the HTTP thread pool.
			throw new ACSException("error sending request using WCP");
		}
	}


	/**
	 * Ids with no stored record are ignored, for example after an acknowledgement or a max-retry
	 * drop has removed them.
	 */
	public static void retry(String reqId)
	{
		AcsEventRecord record = acsdb.get(reqId);
		if(record == null)
		{
			return;
		}
		retry(record.getEvent());
	}

	/**
	 * Counts attempts in the apiretry header. Absent becomes 1 and "2" becomes 3; with a max retry
	 * of 3, the call that would reach 4 removes the event and stops. A non-numeric header throws
	 * NumberFormatException, which the outer catch logs, and nothing is resent.
	 */
	public static void retry(AcsEvent evt)
	{
		try
		{
			if (evt == null)
			{
				return;
			}
			int retrycnt = 0;
			if (evt.getHeader("apiretry") != null)
			{
				retrycnt = Integer.parseInt(evt.getHeader("apiretry"));
			}
			retrycnt++;
			evt.putHeader("apiretry", "" + retrycnt);
			if (retrycnt > ConfManager.getMaxRetry())
			{
				logger.warning("GS -> Event dropped as max retry reached " + evt);
				acsdb.remove(evt);
				return;
			}
			// Only srcwnet is refreshed: reqid and reqTime keep their first values, so replies
			// still match the original id.
			evt.putHeader("srcwnet", ConfManager.getLocalServer());
			// Unlike dispatch, this path stores and tracks the event without checking the noAck
			// header.
			acsdb.put(evt);
			AcsEventTimeOutListener.TRACKER.touch(evt);
			logger.fine("[ACSAPI] VNR --> Api Retrying.... "  +  evt);
			try
			{
				// A WCP failure here is logged and the send continues on the HTTP thread pool
				// below.
				if(ConfManager.useWCP() && DistributionManager.isWCPInitialized())
				{
					dispatchUsingWCP(evt, true);
					return;
				}
			}
			catch(Exception e)
			{
				logger.log(Level.INFO, "[ACSAPI] VNR --> error retry using wcp, reqid="+evt.getHeader("reqid") + ", error=" + e.getMessage(), e);
			}
			reqpoolex.execute(new AcsRequestExecutor(evt));
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "[ACSAPI] VNR --> error retrying request, reqid="+evt.getHeader("reqid") + ", error=" + e.getMessage(), e);
		}
	}

	/**
	 * Synchronous call that posts the value under its name together with the whole event, which is
	 * stamped with the current cluster version. A 202 reply refreshes the cluster yet still
	 * returns the result as a success.
	 */
	public static Object doPost(String rkey, String url, String name, Object value) throws ACSException
	{
		String server = null;
		AcsEvent evt = new AcsEvent();
		evt.putData(name, value);
		evt.setRKey(rkey);
		fillDefaults(evt);
		evt.setRCV(DistributionManager.getClusterVersion());
		// Both timings are reset before each attempt and reported as SUCCESS or FAILURE for every
		// attempt, so one call can record two failures.
		long startTime = 0;
		long endTime = 0;
		try
		{
			server = getServer(rkey);
			startTime = System.currentTimeMillis();
			HttpConnection con = new HttpConnection("http://" + server + "/" + url);
			con.addParameter(name, value);
			con.addParameter("event", evt);
			// The response is read before its status is checked; any status other than 200 or 202
			// discards it by throwing.
			Object obj = con.doPost();
			handleResponse(con.getStatusCode());
			endTime = System.currentTimeMillis()-startTime;
			StatsManager.addData("acsapi_sync_calls", ConfManager.getPrd()+"", url, "HTTP", "SUCCESS", ConfManager.getLocalServer()+"", 1, endTime);
			StatsManager.addData("acsapi_sync_calls_dispersion", ConfManager.getPrd()+"", url, "HTTP", endTime);
			return obj;
		}
		catch (Exception e)
		{
			logger.info("[ACSAPI] VNR --> Unable to connect to server=" + server + ", trying alternate route : url=" + url + " error=" + e.getMessage());
			endTime = System.currentTimeMillis()-startTime;
			StatsManager.addData("acsapi_sync_calls", ConfManager.getPrd()+"", url, "HTTP", "FAILURE", ConfManager.getLocalServer()+"", 1, endTime);
			StatsManager.addData("acsapi_sync_calls_dispersion", ConfManager.getPrd()+"", url, "HTTP", endTime);
			try
			{
				// Only one alternate is tried. A second failure refreshes cluster info before
				// rethrowing, so the caller's next request uses fresh routing.
				server = DistributionManager.getAlternateServer(server);
				startTime = System.currentTimeMillis();
				HttpConnection con = new HttpConnection("http://" + server + "/" + url);
				con.addParameter(name, value);
				con.addParameter("event", evt);
				Object obj = con.doPost();
				handleResponse(con.getStatusCode());
				endTime = System.currentTimeMillis()-startTime;
				StatsManager.addData("acsapi_sync_calls", ConfManager.getPrd()+"", url, "HTTP", "SUCCESS", ConfManager.getLocalServer()+"", 1, endTime);
				StatsManager.addData("acsapi_sync_calls_dispersion", ConfManager.getPrd()+"", url, "HTTP", endTime);
				return obj;
			}
			catch(Exception exp)
			{
				logger.info("[ACSAPI] VNR --> Unable to dispatch request, server=" + server + " url=" + url + ", refreshing clusterinfo. Error : " + exp.getMessage());
				endTime = System.currentTimeMillis()-startTime;
				StatsManager.addData("acsapi_sync_calls", ConfManager.getPrd()+"", url, "HTTP", "FAILURE", ConfManager.getLocalServer()+"", 1, endTime);
				StatsManager.addData("acsapi_sync_calls_dispersion", ConfManager.getPrd()+"", url, "HTTP", endTime);
				DistributionManager.refreshAcsCluster();
				// This compiles as a precise rethrow: the try block can only throw ACSException as
				// a checked type, so exp is rethrown as that type.
				throw exp;
			}
		}
	}

	/**
	 * Same retry shape as doPost, but it uses the response object. handleResponse(AcsHttpResponse)
	 * may first act on an acknowledgement payload in the data and then return it to the caller.
	 */
	public static Object postRequest(String rkey, String url, String name, Object value) throws ACSException
	{
		String server = null;
		AcsEvent evt = new AcsEvent();
		evt.putData(name, value);
		evt.setRKey(rkey);
		fillDefaults(evt);
		evt.setRCV(DistributionManager.getClusterVersion());
		long startTime = 0;
		long endTime = 0;
		try
		{
			server = getServer(rkey);
			startTime = System.currentTimeMillis();
			HttpConnection con = new HttpConnection("http://" + server + "/" + url);
			con.addParameter(name, value);
			con.addParameter("event", evt);
			AcsHttpResponse response = con.postRequest();
			handleResponse(response);
			endTime = System.currentTimeMillis()-startTime;
			StatsManager.addData("acsapi_sync_calls", ConfManager.getPrd()+"", url, "HTTP", "SUCCESS", ConfManager.getLocalServer()+"", 1, endTime);
			StatsManager.addData("acsapi_sync_calls_dispersion", ConfManager.getPrd()+"", url, "HTTP", endTime);
			return response.getData();
		}
		catch (Exception e)
		{
			endTime = System.currentTimeMillis()-startTime;
			StatsManager.addData("acsapi_sync_calls", ConfManager.getPrd()+"", url, "HTTP", "FAILURE", ConfManager.getLocalServer()+"", 1, endTime);
			StatsManager.addData("acsapi_sync_calls_dispersion", ConfManager.getPrd()+"", url, "HTTP", endTime);
			try
			{
				logger.info("[ACSAPI] VNR --> Unable to connect to server=" + server + ", trying alternate route : url=" + url + " error=" + e.getMessage());
				server = DistributionManager.getAlternateServer(server);
				startTime = System.currentTimeMillis();
				HttpConnection con = new HttpConnection("http://" + server + "/" + url);
				con.addParameter(name, value);
				con.addParameter("event", evt);
				AcsHttpResponse response = con.postRequest();
				handleResponse(response);
				endTime = System.currentTimeMillis()-startTime;
				StatsManager.addData("acsapi_sync_calls", ConfManager.getPrd()+"", url, "HTTP", "SUCCESS", ConfManager.getLocalServer()+"", 1, endTime);
				StatsManager.addData("acsapi_sync_calls_dispersion", ConfManager.getPrd()+"", url, "HTTP", endTime);
				return response.getData();
			}
			catch(Exception exp)
			{
				logger.info("[ACSAPI] VNR --> Unable to dispatch request, server=" + server + " url=" + url + ", refreshing clusterinfo. Error : " + exp.getMessage());
				endTime = System.currentTimeMillis()-startTime;
				StatsManager.addData("acsapi_sync_calls", ConfManager.getPrd()+"", url, "HTTP", "FAILURE", ConfManager.getLocalServer()+"", 1, endTime);
				StatsManager.addData("acsapi_sync_calls_dispersion", ConfManager.getPrd()+"", url, "HTTP", endTime);
				DistributionManager.refreshAcsCluster();
				throw exp;
			}
		}
	}

	/**
	 * Returns the response body wrapped in a ProgressiveJSONInputStream without reading it. The
	 * status is checked only after wrapping, so an error code still throws and falls through to
	 * the alternate server.
	 */
	public static ProgressiveJSONInputStream doProgressive(String rkey, String url, String name, Object value) throws ACSException
	{
		String server = null;
		AcsEvent evt = new AcsEvent();
		evt.putData(name, value);
		evt.setRKey(rkey);
		fillDefaults(evt);
		evt.setRCV(DistributionManager.getClusterVersion());
		long startTime = 0;
		long endTime = 0;
		try
		{
			server = getServer(rkey);
			startTime = System.currentTimeMillis();
			HttpConnection con = new HttpConnection("http://" + server + "/" + url);
			con.addParameter(name, value);
			con.addParameter("event", evt);
			ProgressiveJSONInputStream prog = new ProgressiveJSONInputStream(con.getStream());
			handleResponse(con.getStatusCode());
			endTime = System.currentTimeMillis()-startTime;
			StatsManager.addData("acsapi_sync_calls", ConfManager.getPrd()+"", url, "HTTP", "SUCCESS", ConfManager.getLocalServer()+"", 1, endTime);
			StatsManager.addData("acsapi_sync_calls_dispersion", ConfManager.getPrd()+"", url, "HTTP", endTime);
			return prog;
		}
		catch (Exception e)
		{
			endTime = System.currentTimeMillis()-startTime;
			StatsManager.addData("acsapi_sync_calls", ConfManager.getPrd()+"", url, "HTTP", "FAILURE", ConfManager.getLocalServer()+"", 1, endTime);
			StatsManager.addData("acsapi_sync_calls_dispersion", ConfManager.getPrd()+"", url, "HTTP", endTime);
			try
			{
				logger.info("[ACSAPI] VNR --> Unable to connect to server=" + server + ", trying alternate route : url=" + url + " error=" + e.getMessage());
				server = DistributionManager.getAlternateServer(server);
				startTime = System.currentTimeMillis();
				HttpConnection con = new HttpConnection("http://" + server + "/" + url);
				con.addParameter(name, value);
				con.addParameter("event", evt);
				ProgressiveJSONInputStream prog = new ProgressiveJSONInputStream(con.getStream());
				handleResponse(con.getStatusCode());
				endTime = System.currentTimeMillis()-startTime;
				StatsManager.addData("acsapi_sync_calls", ConfManager.getPrd()+"", url, "HTTP", "SUCCESS", ConfManager.getLocalServer()+"", 1, endTime);
				StatsManager.addData("acsapi_sync_calls_dispersion", ConfManager.getPrd()+"", url, "HTTP", endTime);
				return prog;
			}
			catch(Exception exp)
			{
				logger.info("[ACSAPI] VNR --> Unable to dispatch request, server=" + server + " url=" + url + ", refreshing clusterinfo, Error : " + exp.getMessage());
				endTime = System.currentTimeMillis()-startTime;
				StatsManager.addData("acsapi_sync_calls", ConfManager.getPrd()+"", url, "HTTP", "FAILURE", ConfManager.getLocalServer()+"", 1, endTime);
				StatsManager.addData("acsapi_sync_calls_dispersion", ConfManager.getPrd()+"", url, "HTTP", endTime);
				DistributionManager.refreshAcsCluster();
				throw exp;
			}
		}
	}

	/**
	 * Status check for calls without a response object: 200 passes, 202 refreshes and passes, and
	 * any other code, such as 204 or 500, throws.
	 */
	private static void handleResponse(int statuscode) throws ACSException
	{
		// 202 signals a cluster version mismatch
		if (statuscode == 202)
		{
			logger.severe("[ACSAPI] VNR --> AC Cluster version mismatch refresh ACS Cluster....");
			DistributionManager.refreshAcsCluster();
		}
		else if (statuscode != 200)
		{
			throw new ACSException("Unable to get data");
		}
	}
	
	/**
	 * On 200, a Hashtable payload with an "opr" key is routed by its value: eventack, eventerror,
	 * eventrestore or callback. An unknown opr leaves status false, which is only logged.
	 * Exceptions from the handlers or from casts are logged at FINE and swallowed, so the caller
	 * still treats the reply as a success.
	 */
	private static void handleResponse(AcsHttpResponse response) throws ACSException
	{
		logger.fine("[ACSAPI] VNR --> handle ack response : "  +  response.toString());
		int statuscode = response.getStatusCode();
		if (statuscode == 200)
		{
			try
			{
				if(response.getData() instanceof Hashtable)
				{
					Hashtable ackData = (Hashtable) response.getData();
					if(ackData != null && !ackData.isEmpty() && ackData.containsKey("opr"))
					{
						String opr = (String) ackData.get("opr");
						String reqid = (String) ackData.get("reqid");
						boolean status = false;
						if(opr.equals("eventack"))
						{
							status = handleAcknowledge(reqid);
						}
						else if(opr.equals("eventerror"))
						{
							status = handleError(reqid, new AcsEventError((Hashtable)ackData.get("error")));
						}
						else if(opr.equals("eventrestore"))
						{
							status = handleRestore(reqid, new FailedEvent((Hashtable)ackData.get("fevt")));
						}
						else if(opr.equals("callback"))
						{
							status = handleCallback(reqid, (String)ackData.get("cbOpr"),(Hashtable)ackData.get("cbData"));
						}
						logger.fine("[ACSAPI] VNR --> Response received, reqid = "+reqid+" opr = "+opr+" status = "+status); 
					}
				}
			}
			catch (Exception e)
			{
				logger.log(Level.FINE, "[ACSAPI] VNR --> exception occured while handling response, resData=" + response.toString()+" exp="+e.getMessage(), e);
			}
			
		}
		else if (statuscode == 202)
		{
			logger.severe("[ACSAPI] VNR --> AC Cluster version mismatch refresh ACS Cluster....");
			DistributionManager.refreshAcsCluster();
		}
		else
		{
			// The payload's string form becomes the exception message, so a server error text
			// reaches the caller.
			if (response.getData() != null)
			{
				throw new ACSException("" + response.getData());
			}
			else
			{
				throw new ACSException("Unable to get data");
			}
		}
	}
	
	/**
	 * Never throws. fillDefaults still generates an id, but the reqid header is then overwritten
	 * with the one being answered, so the receiver sees the original request's id.
	 */
	public static void sendEventAckResponseUsingWCP(String reqid)
	{
		try
		{
			AcsEvent evt = new AcsEvent();
			fillDefaults(evt);
			evt.putHeader("reqid", reqid);
			evt.putHeader("prd", ConfManager.getPrd());
			try
			{
				WCPAPIDispatcher.sendData(ConfManager.getWcpPoolName(), 4, JSONDataWraper.getString(evt));
			}
			catch(Exception e)
			{
				logger.log(Level.INFO, "[ACSAPI] VNR --> failed to send event ack response using wcp, reqid="+evt.getHeader("reqid") + ", error=" + e.getMessage(), e);
			}
		}
		catch(Exception exp)
		{
			logger.log(Level.INFO, "[ACSAPI] VNR --> event ack response error, error=" + exp.getMessage(), exp);
		}
	}
	
	/**
	 * Clears the tracker entry before the stored record. It returns false only when one of these
	 * calls throws; an id already removed is not treated as an error here.
	 */
	public static boolean handleAcknowledge(String reqid)
	{
		try
		{
			logger.info("[ACSAPI] VNR --> acknowledged received, reqid = "+reqid);
			AcsEventTimeOutListener.TRACKER.remove(reqid);
			acsdb.remove(reqid);
			return true;
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "[ACSAPI] VNR --> exception in handleAcknowledge, reqid="+reqid + ", error=" + e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * The record is removed before the callback runs, so if AcsActionManager.callback throws, the
	 * method returns false and the event is not retried.
	 */
	public static boolean handleCallback(String reqid, String cbOpr, Hashtable cbData)
	{
		try
		{
			AcsEventTimeOutListener.TRACKER.remove(reqid);
			acsdb.remove(reqid);
			AcsActionManager.callback(cbOpr, cbData);
			return true;
		} 
		catch (Exception e)
		{
			logger.log(Level.INFO, "[ACSAPI] VNR --> exception in handleCallback, reqid="+reqid + ", error=" + e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * An error reply ends tracking exactly as an acknowledgement does: the error is only logged
	 * and the event is not retried.
	 */
	public static boolean handleError(String reqid, AcsEventError error)
	{
		try
		{
			logger.info("[ACSAPI] VNR --> ack error received, reqid = "+reqid+" error="+error);
			AcsEventTimeOutListener.TRACKER.remove(reqid);
			acsdb.remove(reqid);
			return true;
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "[ACSAPI] VNR --> exception in handleError, reqid="+reqid + ", error=" + e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * Unlike the other handlers, this keeps the stored record. It tags the failed event with the
	 * original reqid and touches the tracker so the timeout clock restarts, and cleanup waits for
	 * restoreCompleted.
	 */
	public static boolean handleRestore(String reqid, FailedEvent fe)
	{
		try
		{
			logger.info("[ACSAPI] VNR --> ack restore received, reqid = "+reqid+" fe="+fe.wrap());
			fe.putHeader("reqid", reqid);
			AcsEventTimeOutListener.TRACKER.touch(fe);
			AcsActionManager.restore(fe);
			return true;
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "[ACSAPI] VNR --> exception in handleRestore, reqid="+reqid + ", error=" + e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * Final step of a restore started by handleRestore: it clears the tracker entry and the stored
	 * record for the reqid.
	 */
	public static void restoreCompleted(String reqid)
	{
		try
		{
			logger.info("[ACSAPI] VNR --> ack restore completed reqid = "+reqid);
			AcsEventTimeOutListener.TRACKER.remove(reqid);
			acsdb.remove(reqid);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "[ACSAPI] VNR --> exception in restoreCompleted, reqid="+reqid + ", error=" + e.getMessage(), e);
		}
	}


	/**
	 * Delegates routing for the key to DistributionManager. AcsRequestExecutor checks for a null
	 * result and drops the event in that case.
	 */
	public static String getServer(String rkey)
	{
		return DistributionManager.getServer(rkey);
	}

	/**
	 * Each call produces a new reqid and reqTime, so calling it twice on one event changes the
	 * event's identity. The context header is added only when one is configured.
	 */
	private static void fillDefaults(AcsEvent evt) throws ACSException
	{
		evt.putHeader("reqid", AcsRequestIDGenerator.getUniqueId() + "");
		evt.putHeader("reqTime", System.currentTimeMillis() + "");
		evt.putHeader("srcwnet", ConfManager.getLocalServer());
		if (ConfManager.getContext() != null)
		{
			evt.putHeader("context", ConfManager.getContext());
		}
	}

	/**
	 * Pool task that sends one event to the /process endpoint, trying the routed server and then
	 * one alternate.
	 */
	static class AcsRequestExecutor implements Runnable
	{
		private AcsEvent event = null;

		public AcsRequestExecutor(AcsEvent evt)
		{
			event = evt;
		}

		@Override
		public void run()
		{
			String server = null;
			try
			{
				// The cluster version is stamped when a thread picks up the task, not when
				// dispatch queued it, so events that waited in the queue carry the current
				// version.
				event.setRCV(DistributionManager.getClusterVersion());
				logger.fine("[ACSAPI] VNR --> dispatching event " +  event);
				server = getServer(event.getRKey());
				// The drop only returns; any record dispatch stored and its tracker entry stay in
				// place.
				if (server == null)
				{
					logger.severe("[ACSAPI] VNR --> event dropped as no acs server available " + event);
					return;
				}
				HttpConnection con = new HttpConnection("http://" + server + "/process");
				con.addParameter("event", event);
				AcsHttpResponse response = con.postRequest();
				// A 202 reply refreshes the cluster but is still counted as SUCCESS, because
				// handleResponse does not throw for it.
				handleResponse(response);
				StatsManager.addData("acsapi_async_calls", ConfManager.getPrd()+"", event.getOpr()+"", "HTTP", "SUCCESS", ConfManager.getLocalServer()+"", 1);
			}
			catch (Exception e)
			{
				logger.info("[ACSAPI] VNR --> Unable to dispatch the event to server=" + server + ", trying alternate route, reqid="+event.getHeader("reqid")+" opr="+event.getOpr()+" rkey=" + event.getRKey() + " error=" +e.getMessage());
				try
				{
					// The alternate is chosen relative to the failed server, which is null when
					// getServer threw. If this attempt also fails, cluster info is refreshed but
					// the task is not requeued.
					server = DistributionManager.getAlternateServer(server);
					HttpConnection con = new HttpConnection("http://" + server + "/process");
					con.addParameter("event", event);
					AcsHttpResponse response = con.postRequest();
					handleResponse(response);
					StatsManager.addData("acsapi_async_calls", ConfManager.getPrd()+"", event.getOpr()+"", "HTTP", "SUCCESS", ConfManager.getLocalServer()+"", 1);
				}
				catch (Exception exp)
				{
					logger.severe("[ACSAPI] VNR --> Unable to dispatch the message, server=" + server + " reqid="+event.getHeader("reqid")+" opr="+event.getOpr()+" rkey=" + event.getRKey() + " error=" +exp.getMessage());
					StatsManager.addData("acsapi_async_calls", ConfManager.getPrd()+"", event.getOpr()+"", "HTTP", "FAILURE", ConfManager.getLocalServer()+"", 1);
					DistributionManager.refreshAcsCluster();
				}
			}
		}
	}
}
