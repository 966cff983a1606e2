package com.zoho.pns.api;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.common.WmsResponse;
import com.adventnet.wms.common.components.net.WCPAPIDispatcher;
import com.adventnet.wms.common.components.net.servlet.WCPRequest;
import com.adventnet.wms.common.components.net.servlet.WCPResponse;
import com.adventnet.wms.common.exception.WMSException;
import com.zoho.pns.api.internal.PnCredentials;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p><b>PnsEventDispatcher</b></p>
 */
public class PnsEventDispatcher
{
	private static Logger logger = Logger.getLogger(PnsEventDispatcher.class.getName());

	/**
	 * Unbounded queue, so the pool never grows past the core size and execute never rejects; a
	 * slow server only lengthens the backlog.
	 */
	private static LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	// Initialize thread-pool
	private static ThreadPoolExecutor reqpoolex = new ThreadPoolExecutor(ConfManager.getEventDispatchThreadCount(), ConfManager.getEventDispatchThreadCount(),100, TimeUnit.MILLISECONDS,queue);
	
	private static PnsCallbackListener pnsCallbackListener = null;
	
	private static boolean isCallbackImplemented = false ;
	
	/**
	 * Insertion-ordered map from reqid to its pending future; guarded by synchronizing on the map
	 * itself, as LinkedHashMap is not thread-safe.
	 */
	private static LinkedHashMap<String,PNSFuture> sentReqVsFutureMap = new LinkedHashMap<String,PNSFuture>(50,0.75f,false);
	
	
	static
	{
		// Runs once on class load, so the callback class is read from config only at first use of
		// this dispatcher.
		initialize();
	}
	
	private static void initialize()
	{
		if(ConfManager.getCallbackClassName() != null)
		{
			try
			{
				// Any failure here leaves the listener null and isCallbackImplemented false, so
				// 203 (no device) answers are not handed on.
				pnsCallbackListener = (PnsCallbackListener)Class.forName(ConfManager.getCallbackClassName()).newInstance();
				isCallbackImplemented = true;
			}
			catch(Exception ex)
			{
				logger.log(Level.INFO,"[PNSAPI] VNR --> unable to load callback class : "+ex.getMessage(),ex);
			}
		}
	}
	
	/**
	 * sends PNS request to the PNServer using HttpConnection and returns response.
	 *
	 * @param rkey is a routing Key used for mapping an event to a server.
	 * @param url is a String which contains the name of the servlet.
	 * @param name is a String which contains the name of request.
	 * @param value is an Object which contains the request that has to be posted. 
	 *
	 * @return Response as an Object
	 *
	 * @throws WMSException
	 */
	public static Object doPost(String rkey,String url, String name, Object value) throws WMSException
	{
		// Synchronous post with one retry: the mapped server first, then its alternate; if both
		// fail the cluster view is refreshed and the second exception is rethrown.
		String server = null;
		WmsEvent evt = new WmsEvent();
		evt.putData(name,value);
		evt.setRKey(rkey);
		// fillDefaults must run before the event is sent, because it stamps the reqid and source
		// headers the server relies on.
		fillDefaults(evt);
		evt.setRCV(DistributionManager.getClusterVersion());
		long startTime=0;
		long endTime=0;
		try
		{
			server = getServer(rkey);
			startTime = System.currentTimeMillis() ; // recorded after getServer so the server lookup is not counted as transmission time
			
			HttpConnection con = new HttpConnection("http://"+server+"/"+url);
			con.addParameter(name,value);
			con.addParameter("event",evt);
			Object obj =con.doPost();
			handleResponse(con.getStatusCode());
			// Stats Manager
			endTime = System.currentTimeMillis()-startTime;
			StatsManager.addData("pnsapi_sync_calls","" + ConfManager.getPrd(), url, "HTTP", "SUCCESS", "" + ConfManager.getLocalServer(), 1, endTime);
			StatsManager.addData("pnsapi_sync_calls_dispersion","" + ConfManager.getPrd(), url, "HTTP", endTime);

			return obj;
		}
		catch(Exception e)
		{
			// startTime is still 0 if getServer threw, so the recorded time in that case is the
			// full epoch millis, not a duration.
			logger.info("[PNSAPI] VNR --> Unable to connect to server="+server+" , trying alternate route : url="+url+" error "+e.getMessage());
			// Stats Manager
			endTime = System.currentTimeMillis()-startTime;
			StatsManager.addData("pnsapi_sync_calls","" + ConfManager.getPrd(), url, "HTTP", "FAILURE", "" + ConfManager.getLocalServer(), 1, endTime);
			StatsManager.addData("pnsapi_sync_calls_dispersion","" + ConfManager.getPrd(), url, "HTTP", endTime);

			try
			{
				// The same evt, with the same reqid, is resent to the alternate server.
				server = DistributionManager.getAlternateServer(server);
				startTime = System.currentTimeMillis() ; // Stats Manager
				HttpConnection con = new HttpConnection("http://"+server+"/"+url);
				con.addParameter(name,value);
				con.addParameter("event",evt);
				Object obj =con.doPost();
				handleResponse(con.getStatusCode());
				// Stats Manager
				endTime = System.currentTimeMillis()-startTime;
				StatsManager.addData("pnsapi_sync_calls","" + ConfManager.getPrd(), url, "HTTP", "SUCCESS", "" + ConfManager.getLocalServer(), 1, endTime);
				StatsManager.addData("pnsapi_sync_calls_dispersion","" + ConfManager.getPrd(), url, "HTTP", endTime);

				return obj;
			}
			catch(Exception exp)
			{
				logger.info("[PNSAPI] VNR --> Unable to dispatch request, server="+server+" url="+url+", refreshing clusterinfo. Error : "+exp.getMessage());
				// Stats Manager
				endTime = System.currentTimeMillis()-startTime;
				StatsManager.addData("pnsapi_sync_calls","" + ConfManager.getPrd(), url, "HTTP", "FAILURE", "" + ConfManager.getLocalServer(), 1, endTime);
				StatsManager.addData("pnsapi_sync_calls_dispersion","" + ConfManager.getPrd(), url, "HTTP", endTime);

				// Refresh only after both routes fail, so the next call maps rkey against fresh
				// cluster info.
				DistributionManager.refreshPnsCluster();
				throw exp;
			}
		}
	}

	/**
	 * sends PNS request to the PNServer using HttpConnection and returns response.
	 *
	 * @param rkey is a routing Key used for mapping an event to a server.
	 * @param url is a String which contains the name of the servlet.
	 * @param name is a String which contains the name of request.
	 * @param value is an Object which contains the request that has to be posted. 
	 *
	 * @return Response as an Object
	 *
	 * @throws WMSException
	 */
	public static Object postRequest(String rkey,String url, String name, Object value) throws WMSException
	{
		// Same two-route flow as doPost, but reads a WmsResponse so status 203 can reach the
		// callback listener and the payload is returned via getData.
		String server = null;
		WmsEvent evt = new WmsEvent();
		evt.putData(name,value);
		evt.setRKey(rkey);
		fillDefaults(evt);
		evt.setRCV(DistributionManager.getClusterVersion());
		long startTime=0;
		long endTime=0;
		try
		{
			server = getServer(rkey);
			startTime = System.currentTimeMillis() ; // recorded after getServer so the server lookup is not counted as transmission time
			
			HttpConnection con = new HttpConnection("http://"+server+"/"+url);
			con.addParameter(name,value);
			con.addParameter("event",evt);
			WmsResponse response = con.postRequest();
			handleResponse(response);
			// Stats Manager
			endTime = System.currentTimeMillis()-startTime;
			StatsManager.addData("pnsapi_sync_calls","" + ConfManager.getPrd(), url, "HTTP", "SUCCESS", "" + ConfManager.getLocalServer(), 1, endTime);
			StatsManager.addData("pnsapi_sync_calls_dispersion","" + ConfManager.getPrd(), url, "HTTP", endTime);

			return response.getData();
		}
		catch(Exception e)
		{
			logger.info("[PNSAPI] VNR --> Unable to connect to server="+server+" , trying alternate route : url="+url+" error "+e.getMessage());
			// Stats Manager
			endTime = System.currentTimeMillis()-startTime;
			StatsManager.addData("pnsapi_sync_calls","" + ConfManager.getPrd(), url, "HTTP", "FAILURE", "" + ConfManager.getLocalServer(), 1, endTime);
			StatsManager.addData("pnsapi_sync_calls_dispersion","" + ConfManager.getPrd(), url, "HTTP", endTime);

			try
			{
				server = DistributionManager.getAlternateServer(server);
				startTime = System.currentTimeMillis() ; // Stats Manager
				HttpConnection con = new HttpConnection("http://"+server+"/"+url);
				con.addParameter(name,value);
				con.addParameter("event",evt);
				WmsResponse response = con.postRequest();
				handleResponse(response);
				// Stats Manager
				endTime = System.currentTimeMillis()-startTime;
				StatsManager.addData("pnsapi_sync_calls","" + ConfManager.getPrd(), url, "HTTP", "SUCCESS", "" + ConfManager.getLocalServer(), 1, endTime);
				StatsManager.addData("pnsapi_sync_calls_dispersion","" + ConfManager.getPrd(), url, "HTTP", endTime);

				return response.getData();
			}
			catch(Exception exp)
			{
				logger.info("[PNSAPI] VNR --> Unable to dispatch request, server="+server+" url="+url+", refreshing clusterinfo. Error : "+exp.getMessage());
				// Stats Manager
				endTime = System.currentTimeMillis()-startTime;
				StatsManager.addData("pnsapi_sync_calls","" + ConfManager.getPrd(), url, "HTTP", "FAILURE", "" + ConfManager.getLocalServer(), 1, endTime);
				StatsManager.addData("pnsapi_sync_calls_dispersion","" + ConfManager.getPrd(), url, "HTTP", endTime);

				DistributionManager.refreshPnsCluster();
				throw exp;
			}
		}
	}

	/**
	 * dispatches WMSAdmin request.
	 *
	 * @param pnsKey
	 * @param credentials
	 * @param params
	 * @param opr
	 * @param httpMethod
	 * 
	 * @return response as an string.
	 *
	 * @throws WMSException
	 */
	public static String dispatchusingWMSAdmin(PnsKey pnsKey,PnCredentials credentials,Hashtable<String,Object> params, String opr, String httpMethod) throws WMSException
	{
		// Talks to the admin server directly, with no alternate route; on any failure it logs and
		// returns null instead of throwing.
		String wmsadminurl = "http://"+ConfManager.getAdminServer()+"/wms/v1/pns/credential/"+opr;
		String response=null;
		try
		{
			String internalTicket = SecurityUtil.sign();

			HttpConnection con = new HttpConnection(wmsadminurl);

			String pnsk = pnsKey.getPnsKey();
			JSONArray json = new JSONArray();
			if(credentials!=null)
			{
				Hashtable hash=credentials.getHash();
				if(pnsk!=null)
				{
					// This writes into the hash held by credentials, so the caller's object sees
					// pnsKey, and apiKey renamed to password, afterwards.
					hash.put("pnsKey",pnsk);
				
				}
				String apiKey =(String)hash.remove("apiKey");	// No I18N
				if(apiKey!=null)				
				{
					hash.put("password",apiKey);
				}
				json.put(new JSONObject(hash));

				// For upload, the passed params are replaced, so the POST body holds only data and
				// the signature.
				if(!opr.equals("upload"))	// No I18N
				{
					con.addParameter("data",json);
				}else{
					// If credentials is null during an upload, params keeps the caller's values
					// and the signature is added only as a connection parameter.
					params=new Hashtable<String,Object>();
					params.put("data",json.toString());	// No I18N
					params.put("iscsignature",internalTicket);	// No I18N
				}
			}
			else
			{
				JSONObject jobj=new JSONObject();
					jobj.put("pnsKey",pnsk);
				json.put(jobj);
			}
			con.addParameter("iscsignature",internalTicket);	// No I18N
			if(params!=null)
			{
				// For POST, params go in the request body below instead of as connection
				// parameters; a null httpMethod is treated as GET.
				if(!"POST".equals(httpMethod)) //i.e ONLY GET/DELETE/PUT
				{
					Set<String> keys=params.keySet();
					for(String key:keys)
					{			
						con.addParameter(key,params.get(key));
					}
				}
			}
			if((httpMethod!=null)&&(httpMethod.equals("POST")))	// No I18N
			{
				response=HttpDataWraper.getString(con.doPost(params,null));
			}
			else if((httpMethod!=null)&&(httpMethod.equals("PUT")))	// No I18N
			{
				// PUT sends the JSON array as the body; json holds only pnsKey when credentials is
				// null.
				response=HttpDataWraper.getString(con.doPut(json.toString(),null));
			}
			else if((httpMethod!=null)&&(httpMethod.equals("DELETE")))	// No I18N
			{
				response=HttpDataWraper.getString(con.doDelete());
			}
			else
			{
				response=(String)con.doGet();
			}
			// Stats Manager
			StatsManager.addData("pnsapi_credentials_calls","" + ConfManager.getPrd(), ""+opr, ""+pnsKey.getPnsKey(), "SUCCESS", 1);
			}
			catch(Exception e)
			{
				response=null;
				logger.log(Level.INFO,"[PNSAPI] VNR --> failed uploading credentails to WMS ADMIN server, pnskey="+pnsKey.getPnsKey()+" exp="+e.getMessage(),e);
				// Stats Manager
				StatsManager.addData("pnsapi_credentials_calls","" + ConfManager.getPrd(), ""+opr, ""+pnsKey.getPnsKey(), "FAILURE", 1);
			}
		return response;
	}

	 
	/**
	* handles WmsResponse 
	*
	* @param response
	*
	* @throws WMSException
	*/
	private static void handleResponse(WmsResponse response) throws WMSException
	{
		logger.fine("[PNSAPI] VNR --> response = "+response.toString());
		// 203 (the push went out, some users have no device) is passed to the callback only when
		// one loaded; it is no failure, so the push is not dispatched again.
		if(isCallbackImplemented && response.getStatusCode() == 203)
		{
			pnsCallbackListener.handleNoDevice((Hashtable)response.getData());
		}
		else if(response.getStatusCode() == 202)
		{
			logger.info("[PNSAPI] VNR --> PN Cluster version mismatch refresh PNS Cluster....");
			// 202 is treated as success after the refresh, so the caller still gets the response
			// data.
			DistributionManager.refreshPnsCluster();
		}
		else if(response.getStatusCode() != 200 && response.getStatusCode() != 203)
		{
			if(response.getData() != null)
			{
				throw new WMSException(response.getData() + "");	
			}
			else
			{
				throw new WMSException("Unable to get data");	
			}
		}	
	}
	
	/**
	* handles HTTP response 
	*
	* @param statusCode
	*
	* @throws WMSException
	*/

	private static void handleResponse(int statuscode) throws WMSException
	{
	// Used for doPost, which exposes only the status code; as in the WmsResponse variant, 203
	// is no failure here, though no callback is called.
	if(statuscode == 202)
		{
			logger.info("[PNSAPI] VNR --> PN Cluster version mismatch refresh PNS Cluster....");
			DistributionManager.refreshPnsCluster();
		}
		else if(statuscode != 200 && statuscode != 203)
		{
			throw new WMSException("Unable to get data");
		}
	}
	/**
	* dispatches event using WCP if configured
	*
	* @param evt is an instance of WmsEvent to be dispatched.
	*/
	public static void dispatch(WmsEvent evt)
	{
		try
		{
			// WCP is used only when configured and its pool is ready; otherwise the event is
			// queued for the HTTP thread pool.
			if(ConfManager.useWCP() && DistributionManager.isWCPInitialized())
			{
				dispatchUsingWCP(evt);
			}
			else
			{
				fillDefaults(evt);
				// Errors in the pooled run are handled inside PnsRequestExecutor, not here.
				reqpoolex.execute(new PnsRequestExecutor(evt));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"[PNSAPI] VNR --> exception occured while dispatching event, exp="+e.getMessage(),e);
		}
	}
	
	
	public static void dispatchUsingWCP(WmsEvent evt)
	{
		try
		{
			fillDefaults(evt);
			// Fire-and-forget: no response is tracked, only the stats outcome of the send.
			WCPAPIDispatcher.sendData(ConfManager.getWcpPoolName(),1,HttpDataWraper.getString(evt)); 
			// Stats Manager
			StatsManager.addData("pnsapi_async_calls","" + ConfManager.getPrd(), "" + evt.getOpr(), "WCP", "SUCCESS", "" + ConfManager.getLocalServer(), 1);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"[PNSAPI] VNR --> failed to dispatch request using WCP Dispatcher, exp="+e.getMessage(),e);
			// Stats Manager
			StatsManager.addData("pnsapi_async_calls","" + ConfManager.getPrd(), "" + evt.getOpr(), "WCP", "FAILURE", "" + ConfManager.getLocalServer(), 1);
		}
	}
	
	public static PNSFuture dispatchUsingWCPAndReturnFuture(WmsEvent evt)
	{
		try
		{
			fillDefaults(evt);
			WCPRequest request = new WCPRequest("processevent");
			request.addParam("event",HttpDataWraper.getString(evt));
			WCPAPIDispatcher.sendRequest(ConfManager.getWcpPoolName(), request,DistributionManager.getPnsWcpResponseListener());
			// The future is keyed by the reqid fillDefaults just set; the response handler finds
			// it by reading the same header back from the request event.
			PNSFuture pnsFuture = new PNSFuture(evt.getHeader("reqid"),null);
			try
			{
				synchronized(sentReqVsFutureMap)
				{
					// The request is sent before the future is stored, so a very fast response
					// could find no entry and be logged as "future null".
					sentReqVsFutureMap.put(evt.getHeader("reqid"),pnsFuture);
				}
			}
			catch(Exception exp)
			{
				logger.log(Level.INFO,"[PNSAPI] VNR --> exception while placing future in Map, exp="+exp.getMessage(),exp);
			}
			return pnsFuture;
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"[PNSAPI] VNR --> exception occured while dispatching request using WCP Dispatcher and returning future, exp="+e.getMessage(),e);
			// Callers must handle a null future when the send itself fails.
			return null;
		}
	}
	
	public static void handleWCPFutureResponse(WCPRequest request, WCPResponse response)
	{
		try
		{
			PNSFuture future = null;
			try
			{
				String reqid = HttpDataWraper.getEvent(request.getParam("event")).getHeader("reqid");
				synchronized(sentReqVsFutureMap)
				{
					// Removing on lookup means each future completes at most once; later responses
					// for the same reqid are ignored.
					future = sentReqVsFutureMap.remove(reqid);
				}
				if(future != null)
				{
					future.setResponse(response.getResponseCode(),response.getResponseData());
					if(future.getListener() != null)
					{
						// The listener runs on the response thread, and anything it throws is only
						// logged.
						future.getListener().operationComplete(future);
					}
				}
				else
				{
					logger.log(Level.INFO,"[PNSAPI] VNR --> future null");
				}
			}
			catch(Exception exp)
			{
				logger.log(Level.INFO,"[PNSAPI] VNR --> exception removing future from Map, exp="+exp.getMessage(),exp);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"[PNSAPI] VNR --> exception occured while handling future response, exp="+e.getMessage(),e);
		}
	
	}
	/**
	 * Returns the server IP to which the rkey is mapped.
	 *
	 * @param rkey
	 *
	 * @return server IP as a String.
	 */
	public static String getServer(String rkey)
	{
		return DistributionManager.getServer(rkey);
	}
	
	/**
	 * Fills the default properties of WmsEvent.
	 *
	 * @param evt is an instance of WmsEvent
	 * 
	 * @throws WMSException
	 */
	private static void fillDefaults(WmsEvent evt)throws WMSException
	{
		// A fresh reqid each call, so refilling an event overwrites its earlier id.
		evt.putHeader("reqid",UUID.randomUUID().toString());
		evt.putHeader("srcwnet", ConfManager.getLocalServer());
		evt.putHeader("reqTime",""+System.currentTimeMillis());
		if(ConfManager.getContext() != null)
		{
			evt.putHeader("context",ConfManager.getContext());
		}
	}
			
	/**
	 * <p>Executes PNS requests with PNServer.</p>
	 */
	static class PnsRequestExecutor implements Runnable
	{
		private WmsEvent event=null;

		/**
		 * Creates an instance.
		 *
		 * @param evt WmsEvent
		 */
		public PnsRequestExecutor(WmsEvent evt)
		{
			this.event = evt;
		}


		/**
		 * executes the event with PNServer and handles the response.
		 */
		public void run()
		{
			String server = null;
			try
			{
				// Cluster version is taken at run time, not queue time, so a queued event carries
				// the newest version.
				event.setRCV(DistributionManager.getClusterVersion());

				logger.fine("[PNSAPI] VNR --> dispatching event "+event);
				server = PnsEventDispatcher.getServer(event.getRKey());
	
				// A null server drops the event without trying the alternate route.
				if(server == null)
				{
					logger.severe("[PNSAPI] VNR --> event dropped as no pns server available "+event);
					return;
				}
				HttpConnection con = new HttpConnection("http://"+server+"/process");
				con.addParameter("event",event);
				WmsResponse response = con.postRequest();
				PnsEventDispatcher.handleResponse(response);
				// Stats Manager
				StatsManager.addData("pnsapi_async_calls","" + ConfManager.getPrd(), "" + event.getOpr(), "HTTP", "SUCCESS", "" + ConfManager.getLocalServer(), 1);
			}
			catch(Exception e)
			{
				logger.log(Level.INFO,"[PNSAPI] VNR --> Unable to dispatch the event, trying alternate route ev="+event+" error "+e.getMessage(),e);
				try
				{
					server = DistributionManager.getAlternateServer(server);
					HttpConnection con = new HttpConnection("http://"+server+"/process");
					con.addParameter("event",event);
					WmsResponse response = con.postRequest();
					PnsEventDispatcher.handleResponse(response);
					// Stats Manager
					StatsManager.addData("pnsapi_async_calls","" + ConfManager.getPrd(), "" + event.getOpr(), "HTTP", "SUCCESS", "" + ConfManager.getLocalServer(), 1);
				}
				catch(Exception exp)
				{
					logger.log(Level.SEVERE,"[PNSAPI] VNR  --> Unable to dispatch the message to the alternate server "+server +" event "+event+" error "+exp.getMessage(),exp);
					// Stats Manager
					StatsManager.addData("pnsapi_async_calls","" + ConfManager.getPrd(), "" + event.getOpr(), "HTTP", "FAILURE", "" + ConfManager.getLocalServer(), 1);
					// Failure is only logged and counted; the event is not requeued.
					DistributionManager.refreshPnsCluster();
				}
			}
		}
	}
	
	/**
	* returns PnsCallbackListener instance configured for PnsEventDispatcher
	*
	* @return PnsCallbackListener instance.
	*/
	public static PnsCallbackListener getPnsCallBackListener ()
	{
		return pnsCallbackListener;
	}	
}
