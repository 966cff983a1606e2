/*
 * Runs referral-mapping calls to the payments server on a named in-memory task pool so the caller
 * does not wait for the reply. execute works out the mode from the parameters on the caller's
 * thread, makes sure the pool exists and submits a new instance holding both. run then acts only
 * for the SIGNUP_REFERRAL mode. mapReferral builds a URL-encoded form body and posts it, and its
 * result is only logged, so callers get no outcome back.
 */
package com.zoho.store.util.async;

import com.adventnet.taskengine.inmemory.TaskExecutor;
import com.zoho.store.StoreConf;
import com.zoho.store.util.Connection;

import java.net.URLEncoder;
import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AsyncStoreCall implements Runnable
{
	private static final Logger LOGGER  = Logger.getLogger(AsyncStoreCall.class.getName());
	private static final String THREAD_POOL_NAME = "async_storecall_threadpool";
	private static final String SIGNUP_REFERRAL = "SIGNUP_REFERRAL";
	public static final String SUCCESS = "success";

	
	/**
	 * Both fields are set once at construction; mode is already computed, so run does not re-read
	 * the flag.
	 */
	private JSONObject  paramsJSON;
	private String  mode;
	
	/**
	 * One worker thread with a 5000-slot queue. With CallerRunsPolicy, a submit to a full queue
	 * runs the task on the submitting thread instead of rejecting it. Creation errors are logged,
	 * not thrown.
	 */
	public static void initialize() throws Exception {
		try {
			int THREAD_POOL_SIZE    = 1;                      
			int QUEUE_SIZE          = 5000;      

			TaskExecutor.newExecutor(THREAD_POOL_NAME, THREAD_POOL_SIZE, QUEUE_SIZE,new ThreadPoolExecutor.CallerRunsPolicy());
			LOGGER.info(THREAD_POOL_NAME+" created successfully");
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"Exception while creating "+THREAD_POOL_NAME, e);
		}
	}
 
		
	/**
	 * The pool is created lazily on first use. A failure in the first lookup is swallowed, but the
	 * second lookup and the submit are unguarded, so errors there reach the caller.
	 */
	public static void execute(JSONObject paramsJSON) throws Exception {

		String mode = getActionMode(paramsJSON);
		LOGGER.info(":::::: AsyncNotify - execute(), mode : "+mode);	
		
		TaskExecutor taskExecutor = null;
		try
		{
			taskExecutor = TaskExecutor.getExecutor(THREAD_POOL_NAME);
		}catch(Exception e)
		{
			LOGGER.log(Level.WARNING,"Exception while getting "+THREAD_POOL_NAME, e);
		}
		if(taskExecutor == null){
			initialize();
		}
		taskExecutor = TaskExecutor.getExecutor(THREAD_POOL_NAME);
		taskExecutor.submit(new AsyncStoreCall(paramsJSON,mode));
	}
	
	public AsyncStoreCall(JSONObject  paramsJSON,String  mode)
	{
		
		this.paramsJSON = paramsJSON;
		this.mode = mode;
	}
	
	@Override
	public void run()
	{
		try
		{	
			if(mode != null && mode.equalsIgnoreCase(SIGNUP_REFERRAL)) {
				mapReferral(paramsJSON);
			}else {
				LOGGER.log(Level.INFO,":::: run(), invalid mode : "+mode+" , paramsJSON : "+paramsJSON);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Exception while sending mail sendMailInvoice() : "+e.getMessage(), e);
		}
	}
	
	/**
	 * It connects to Referral SubService and Handles storecall for Mapping a customer to Referral
	 */
	private JSONObject mapReferral(JSONObject paramJson){
		// Needs string values for zsoid, referralkey, REMOTE_USER_IP and sign, plus serviceid and
		// actiontype of any type. If one is missing, the call throws and the preset failure result
		// with mappingid "-" is returned.
		JSONObject result = new JSONObject();
		try { 
			 result.put("result", "failure");
			 result.put("msg",  "Not able to Map");
			 result.put("mappingid",  "-");
			 JSONObject json = new JSONObject();
			 json.put("zsoid", paramJson.getString("zsoid"));
			 json.put("serviceid", paramJson.get("serviceid"));
			 json.put("referralkey", paramJson.getString("referralkey"));
			 json.put("actiontype", paramJson.get("actiontype"));
			 // Reads the upper-case REMOTE_USER_IP key, not the remoteuserip key that StoreAPIUtil
			 // reads.
			 String remoteUserIp = paramJson.getString("REMOTE_USER_IP");
		     
		     Properties headers = new Properties();
		     headers.put("REMOTE_USER_IP", remoteUserIp);
			 
			 String url = StoreConf.getPaymentsURL() + "/restapi/private/v1/json/mapreferral";
			 // Values are URL encoded into the form body. iam_ticket takes precedence
			 // over zuid, and only one of them is sent.
			 String queryString = "scope=PaymentsAPI&JSONString=" + URLEncoder.encode(json.toString(), "UTF-8") + "&iscsignature=" + URLEncoder.encode(paramJson.getString("sign"), "UTF-8");
			 if(paramJson.has("iam_ticket")) {
				 queryString = queryString + "&ticket=" + URLEncoder.encode(paramJson.getString("iam_ticket"), "UTF-8");
			 }else if(paramJson.has("zuid")) {
				 queryString = queryString + "&zuid=" + URLEncoder.encode(paramJson.getString("zuid"), "UTF-8");
			 }
			 String responseStr = Connection.post(url,queryString, headers);
			 JSONObject responseJSON = new JSONObject(responseStr);
			 if(responseJSON != null){
	            String status = responseJSON.has("result") ? responseJSON.getString("result") : "failure";
				String message  =  responseJSON.has("info") ? responseJSON.getString("info") : "Not able to Map";
				 // Only a success reply changes the result: msg comes from info, and mappingid
				 // falls back to -1 when absent. Any other status keeps the preset failure values.
				 if(status.equalsIgnoreCase(SUCCESS)){
					 long mappingid  =  responseJSON.has("mappingid") ? responseJSON.getLong("mappingid") : -1;
					 result.put("result", SUCCESS);
					 result.put("msg",  message);
					 result.put("mappingid",  mappingid);
				 } 
			 }
			 LOGGER.log(Level.INFO,"result::::{0}", result);
		} 
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		return result;
	}
	
	
	/**
	 * Gives SIGNUP_REFERRAL only when the flag is present and true. A null map, a missing or false
	 * flag, or a value getBoolean rejects all yield null, which run just logs.
	 */
	private static String getActionMode(JSONObject paramsJSON)
	{
		String mode = null;
		try
		{
			if(paramsJSON!=null
			&& paramsJSON.has(SIGNUP_REFERRAL)
			&& paramsJSON.getBoolean(SIGNUP_REFERRAL)
			) 
			{
				mode = SIGNUP_REFERRAL;
			}
			
		}catch(Exception e)
		{
			LOGGER.log(Level.WARNING,"Exception in getActionMode() : "+e.getMessage(),e);
		}
		
		return mode;
	}

}
