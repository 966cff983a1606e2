/*
 * Daily scheduled job that pushes the previous day's per-app API usage counters from the Redis
 * stats pool to the configured ARM stats endpoint. run first sets the instance fields armurl,
 * fromTime, toTime and dateString; getParams and postData read these, so they only work after run
 * has set them. For each app, the Redis hashes are reshaped into nested JSON and POSTed as one
 * form field. Apps whose post fails are collected and reported in a single HTML alert mail, while
 * apps with no data are skipped silently.
 */
package com.zoho.accounts.scheduler;

import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.internal.DeploymentSpecificConfiguration;
import com.zoho.accounts.internal.SchedulerSetUp;
import com.zoho.accounts.mail.SendMail;
import com.zoho.resource.HTTPTransfererImpl;
import com.zoho.resource.cluster.RedisNode;
import com.zoho.resource.redis.JedisPoolUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CacheStatsPush extends SchedulerSetUp {
	
	public static final Logger LOGGER = Logger.getLogger(CacheStatsPush.class.getName());
	
	private static final String STATS_URL = "/arm/iamapi/stats";
	
	private static final String FROMADDRESS = "alerts@company.example";
	private static final String TOADDRESS = "ops-team@company.example";
	private static final String SUBJECT = "IAM API Usage Stats Failed Services in "+DeploymentSpecificConfiguration.getDeployment()+" DC";

	private static final String ENCODING = "UTF-8";
	private static final String MESSAGE = "Dear Team"
			+ "<br><br> IAM API usage Stats from the Redis Machine to ARM has failed "
			+ "for the following list of services. Please check the logs and repush the "
			+ "failed services. <br><br><b>Failed Services</b><br>";
	
	/**
	 * Epoch milliseconds of the start and end of the target day in the system default zone, sent
	 * as from_time and to_time.
	 */
	private long fromTime = -1, toTime = -1;
	private String armurl = null,dateString=null;
	
	private String getARMUrl()
	{
		// When "arm.domain.url" is missing this returns null, and run then aborts the whole job
		// before touching any app.
		String conf = AccountsConfiguration.getConfigurationValue("arm.domain.url");
		if( conf == null )
		{
			LOGGER.log(Level.SEVERE,"ARM URL configuration Missing");
			return null;
		}
		return conf+STATS_URL;
	}
	
	/**
	 * Returns null both when the app has no data and when building fails, and run skips such apps
	 * without adding them to the failed list.
	 */
	private String getParams(String appname)
	{
		try
		{
			JSONObject data = getStatsData(appname,dateString);
			if( data == null )
			{
				LOGGER.log(Level.INFO,"No Stats Data for the app {0} on the day {1}", new Object[]{appname,dateString});
				return null;
			}
			JSONObject job = new JSONObject();
			job.put("appname", appname);
			job.put("from_time", fromTime);
			job.put("to_time", toTime);
			job.put("data", data);
			return job.toString();			
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Fetching params failed",e);
		}
		LOGGER.log(Level.WARNING,"Could not push Stats data for app : {0}", appname);
		return null;
	}
	
	/**
	 * Converts nested maps into nested JSONObjects recursively, while non-map values such as the
	 * string counts are put as they are.
	 */
	private static JSONObject getJsonFromMap(Map<String,Object> map)
	{
		JSONObject jsonData = new JSONObject();
	    for (Object key : map.keySet())
	    {
	        Object value = map.get(key);
	        if (value instanceof Map)
	        {
	            value = getJsonFromMap((Map<String, Object>) value);
	        }
	        jsonData.put(key.toString(), value);
	    }
	    return jsonData;
	}
	
	public static JSONObject getStatsData(String appname, String date)
	{
		RedisNode cli=null;
		try
		{
			// For app "Mail" the hash keys are the date string followed by "_mail_SERVICESTATS"
			// and "_mail_AgentCalls". The lookups below retry with the name's original case when
			// the lowercase hash is empty.
			String servicekey = date + "_" + appname.toLowerCase() + "_SERVICESTATS";
			String agentkey = date + "_" + appname.toLowerCase() + "_AgentCalls";
			// The node is picked from the service key alone, and all four possible hashes are read
			// from that same node.
			cli = (RedisNode) JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.STATS_POOL,servicekey);
			Map<String, Map<String, String>> serCount = new HashMap<>();
			Map<String, Map<String, Map<String, String>>> agentCount = new HashMap<>();
			// Fall back to the keys built with the app name's original case
			Map<String, String> serStats = cli.hgetall( servicekey );
			if( serStats == null || serStats.isEmpty() )
			{
				serStats = cli.hgetall( date + "_" + appname + "_SERVICESTATS" );
			}
			Map<String, String> agentStats = cli.hgetall( agentkey );
			if( agentStats == null || agentStats.isEmpty() )
			{
				agentStats = cli.hgetall( date + "_" + appname + "_AgentCalls" );
			}
			// The method returns null only when both hashes are empty or missing.
			if( (serStats == null || serStats.isEmpty()) && (agentStats == null || agentStats.isEmpty()) )
			{
				return null;
			}	
			
			for( String key : serStats.keySet() )
			{
				// Fields without "@" are ignored. A field "getUser@GET" with value "5" becomes
				// {"getUser":{"GET":"5"}}, and any parts after the second are dropped.
				if (!key.contains("@"))
				{
					continue;
				}
				String[] spl = key.split("@"); String api = spl[0]; String method = spl[1]; String count = serStats.get(key);			
				if( !serCount.containsKey(api) )
				{
					serCount.put(api, new HashMap<>());
				}
				serCount.get(api).put(method, count);
			}		
			
			JSONObject job = new JSONObject();
			
			// The map is copied into a HashMap with Object values so that it matches
			// getJsonFromMap's parameter type.
			job.put( "SERVICESTATS", getJsonFromMap(new HashMap<>(serCount)) );
			
			for( String key : agentStats.keySet() )
			{
				if (!key.contains("@"))
				{
					continue;
				}
				// Agent fields carry three parts, so "getUser@GET@mobile" with value "3" nests as
				// api → method → type → "3".
				String[] spl = key.split("@"); String api = spl[0]; String method = spl[1]; String type = spl[2]; String count = agentStats.get(key);			
				if( !agentCount.containsKey(api) )
				{
					agentCount.put(api, new HashMap<>());
				}
				if( !agentCount.get(api).containsKey(method) )
				{
					agentCount.get(api).put(method, new HashMap<>());
				}			
				agentCount.get(api).get(method).put(type, count);
			}
			
			job.put( "AGENTSTATS", getJsonFromMap(new HashMap<>(agentCount)) );
			
			return job;			
		}
		catch( Exception e )
		{
			String msg = "Could not get Redis Stats data for the "+appname;
			LOGGER.log(Level.WARNING,msg,e);
		}
		return null;		
	}
	
	private String getDateString(LocalDateTime time)
	{
		// The date is formatted in the system default zone, the same zone atStartOfDay uses, so
		// the hash key date matches the day covered by fromTime and toTime.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormat.format(atStartOfDay(time));	
	}
	
	private boolean postData(String urlString,String data)
	{
		OutputStream os = null;
		InputStream is = null;
		BufferedReader br = null;
		try
		{
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(10000);
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			// Authenticates with the "SystemAuth" scheme followed by the ISC signature.
			urlConnection.setRequestProperty("Authorization", "SystemAuth "+HTTPTransfererImpl.getISCSignature());
			os = urlConnection.getOutputStream();
			// The JSON is sent unchanged as the value of a single form field named "stats".
			data = "stats="+data;
			os.write(data.getBytes());
			os.flush();
			os.close();
			urlConnection.connect();
			// A non-200 status reads the error stream instead, so the server's body can still be
			// compared and logged.
			if (urlConnection.getResponseCode()==HttpURLConnection.HTTP_OK)
			{
				is = urlConnection.getInputStream();
			}
			else
			{
				is = urlConnection.getErrorStream();
			}
			StringBuilder sb = new StringBuilder();
			br = new BufferedReader(new InputStreamReader(is));
			for (String eachLine = br.readLine();eachLine!=null;eachLine =br.readLine())
			{
				sb.append(eachLine);
			}
			br.close();
			is.close();
			String resp = sb.toString().trim();
			// Only a trimmed body of exactly "SUCCESS" counts as success, so any other body
			// returns false even with HTTP 200.
			if( resp.equals("SUCCESS") )
			{
				return true;
			}
			else
			{
				LOGGER.log(Level.WARNING, "Failed with response : {0}", resp);
				return false;
			}
		}
		catch(SocketTimeoutException se)
		{
			// Timeouts and all other errors are logged only at FINE and fall through to return
			// false, so the app is reported as failed.
			LOGGER.log(Level.FINE, urlString, se);
		}
		catch (Exception ioException)
		{
			LOGGER.log(Level.FINE, urlString, ioException);
		}
		finally
		{
			// These closes cover the exception paths, and on the normal path they repeat closes
			// already done, which has no effect on closed streams.
			try
			{
				if (br!=null)
				{
					br.close();
				}
			}
			catch (IOException ioe)
			{
				LOGGER.log(Level.WARNING, "@@@IAMProxy IO Exception", ioe);
			}
			try
			{
				if (is!=null)
				{
					is.close();
				}
			}
			catch (IOException ioe)
			{
				LOGGER.log(Level.WARNING, "@@@IAMProxy IO Exception", ioe);
			}
			try
			{
				if (os!=null)
				{
					os.close();
				}
			}
			catch (IOException ioe)
			{
				LOGGER.log(Level.WARNING, "@@@IAMProxy IO Exception", ioe);
			}
		}
		return false;
	}
	
	public static Date atStartOfDay(LocalDateTime date)
	{
		// LocalTime.MIN is midnight, so for any time of day this gives 00:00:00.000 of that date.
		LocalDateTime startOfDay = date.with(LocalTime.MIN);
		return Date.from(startOfDay.atZone(ZoneId.systemDefault()).toInstant());
	}
	
	public static Date atEndOfDay(LocalDateTime date)
	{
		// LocalTime.MAX is 23:59:59.999999999, and Date keeps milliseconds, so the result equals
		// the start of day plus 86,399,999 ms.
		LocalDateTime endOfDay = date.with(LocalTime.MAX);
		return Date.from(endOfDay.atZone(ZoneId.systemDefault()).toInstant());
	}
	
	/**
	 * Builds an ordered HTML list and appends it after MESSAGE, so ["A","B"] becomes
	 * "<ol><li>A</li><li>B</li></ol>".
	 */
	private static String constructMessage(List<String> failedServices)
	{
		String ser = "<ol>";
		for(String app : failedServices)
		{
			ser = ser +"<li>"+app+"</li>";
		}
		ser = ser+"</ol>";
		return MESSAGE+ser;
	}
	
	@Override
	public void run(long jobid) throws Exception {
		LOGGER.log(Level.INFO,"Job ID :: {0}",jobid);
		armurl = getARMUrl();
		if( armurl == null )
		{
			LOGGER.log(Level.SEVERE,"Stats Push Failed. No ARM Url Configured");
			return;
		}
		// The target is yesterday, taken as the current local date-time minus one day.
		LocalDateTime time = LocalDateTime.now().minusDays(1);
		fromTime    = (atStartOfDay(time)).getTime();
		toTime = (atEndOfDay(time)).getTime();
		dateString = getDateString(time);
		List<String> failedServices = new ArrayList<>();		
		// Each app returned by GETS is processed in turn, and a failure for one app does not stop
		// the others.
		for( AppResourceProto.App app : AppResource.getAppURI().GETS() )
		{
			String params = getParams(app.getAppName());
			if( params == null )
			{
				continue;
			}
			if( !postData(armurl,params) )
			{
				LOGGER.log(Level.WARNING,"Failed for service : {0}", app.getAppName());
				failedServices.add(app.getAppName());
			}
			else
			{
				LOGGER.log(Level.INFO,"Success posted Stats for {0}",app.getAppName());
			}
		}
		// Mail is sent only when at least one post failed, and all failed apps go into one
		// message.
		if( !failedServices.isEmpty() )
		{
			String msg = constructMessage(failedServices);
			SendMail.sendMAIL(FROMADDRESS, TOADDRESS, SUBJECT, msg);
		}
	}
}
