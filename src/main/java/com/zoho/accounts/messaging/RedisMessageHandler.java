/*
 * Subscribes this service to a Redis publish/subscribe message pool and dispatches each received
 * notification, by reflection, to a static method marked with RedisMessageHandle. createInstance
 * looks up the "messagepool" cache cluster and merges subscription patterns from the app's data
 * store and from configuration with the global, transition and own-service channels. It then
 * builds the single handler instance and initialises the sending side in RedisMessageInterface.
 * The constructor starts a daemon listener thread that blocks on the receiver and passes each
 * parsed IAMNotification to handleMessage. The static flags isInited and retryedOnce are shared
 * between createInstance and that thread; they keep at most one listener running and allow a
 * single automatic restart.
 */
package com.zoho.accounts.messaging;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ISCTicketManager;
import com.adventnet.iam.OAuthTokenManager;
import com.adventnet.iam.PasswordManager;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.filter.AuthenticationProviderImpl;
import com.adventnet.iam.filter.IAMFilterConfigurations;
import com.adventnet.iam.security.Authenticator;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.ClientHandler;
import com.zoho.accounts.IAMGeoDetails;
import com.zoho.accounts.cache.AgentCacheReloader;
import com.zoho.accounts.cache.IAMCacheFactory;
import com.zoho.accounts.stream.impl.DefaultStreamConsumer;
import com.zoho.resource.RedisMessageProto.IAMNotification;
import com.zoho.resource.redis.RedisStats;
import com.google.common.net.HostAndPort;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RedisMessageHandler
{

	private static final Logger LOGGER = Logger.getLogger(RedisMessageHandler.class.getName());

	public static final String GLOBAL_CHANNEL = "GLOBAL";
	public static final String TRANSITION_CHANNEL = "TRANSITION";

	/**
	 * Set just before the listener thread starts and cleared when the thread fails or restarts;
	 * while it is true, createInstance skips all subscription setup.
	 */
	private static boolean isInited = false;
	/**
	 * Allows at most one automatic restart of the listener for the life of the process; once it is
	 * true, a later end of the thread is only logged.
	 */
	private static boolean retryedOnce = false;
	/**
	 * The per-service notification handler class loaded by initIAMNotificationHandler, or null
	 * when no such class was found.
	 */
	private static Class<?> iamNotificationHandler = null;
    /**
     * Set after the first load attempt whether or not a class was found, so the lookup is never
     * repeated.
     */
    private static boolean isIAMNotificatiobHandlerInited = false;
	/**
	 * Replaced by each successful createInstance; it stays null when the message pool is absent.
	 */
	private static RedisMessageHandler mInstance = null;
	private IRMHReciever mRecieverInstance = null;

	/**
	 * Returns null until createInstance has built an instance.
	 */
	public static RedisMessageHandler getInstance()
	{
		return mInstance;
	}

	/**
	 * Builds the handler only while no listener is marked as running, but the stream setup at the
	 * end runs on every call that gets past the pool check.
	 */
	public static void createInstance()
	{		
		if(!isInited)
		{
			try
			{
				// checking whether cache pool is present in dataspace or not
				AppResourceProto.CacheCluster msgPool =IAMProxy.getInstance().getServiceAPI().getCacheCluster("messagepool", IAMProxy.getServiceName());
				if(msgPool == null)
				{
					LOGGER.log(Level.WARNING,"@@@$CachePools not present in data space");
					return;
				}

				// must subscribe for global channel and module service name channel
				String serviceName = IAMProxy.getServiceName();
				HostAndPort hostPort = HostAndPort.fromString(msgPool.getClusterNode(0).getServerIpPort());
				String host = hostPort.getHost();
				int port = hostPort.getPort();
				// The set merges both sources without duplicates: app patterns "A,B" and
				// configured "B,C" give {A,B,C}, and an empty source adds a single empty-string
				// entry.
				HashSet<String> patterns = new HashSet<String>();
				// get the patterns from data-store of the app and merge with the patterns from property file
				String appPatterns = IAMProxy.getInstance().getServiceAPI().getRedisMessagingPatterns(serviceName);
				appPatterns = appPatterns == null ? "" : appPatterns;

				String accountsPatterns = AccountsConfiguration.getConfiguration("messaging.patterns", "");

				for(String val : appPatterns.split(","))
				{
					patterns.add(val);
				}
				for(String val : accountsPatterns.split(","))
				{
					patterns.add(val);
				}
				// These three channels are always subscribed, whatever the two sources list.
				if(!patterns.contains(GLOBAL_CHANNEL)) {
					patterns.add(GLOBAL_CHANNEL);
				}
				if(!patterns.contains(TRANSITION_CHANNEL)) {
					patterns.add(TRANSITION_CHANNEL);
				}
				if(!patterns.contains(serviceName)) {
					patterns.add(serviceName);
				}

				// Parsed as an int below; a non-numeric value throws into the catch after
				// mInstance has already been assigned.
				String timeoutString = AccountsConfiguration.getConfiguration("messaging.timeout", "300");

				// creating message instance
				mInstance = new RedisMessageHandler(serviceName, host, port, patterns.toArray(new String[patterns.size()]));
				RedisMessageInterface.initRedisMessageInterface(host, port, serviceName, Integer.parseInt(timeoutString));
			}
			catch(Exception e)
			{
				LOGGER.log(Level.WARNING,"@@@$exception during message instance creation",e);
			}
		}
		// Sits outside the try, so stream setup still runs when instance creation threw; only a
		// missing pool returns before reaching it.
		RedisMessageInterface.initRedisStreams();
	}
	
	private Thread listenThread = null;
	/**
	 * The service name sent back when a "POLL_NAME" request arrives.
	 */
	private String source = "";
	
	private RedisMessageHandler(String servicename,String host, int port, String... patterns)
	{
		this.source = servicename;
		// The receiver must be created and initialised before initializeRedisMessagingService
		// hands it to the listener thread.
		this.mRecieverInstance = (IRMHReciever) IRMH.MessageImpls.REDIS_RECIEVER.createInstance();
		this.mRecieverInstance.init(host, port,0);
		this.initializeRedisMessagingService(patterns);
	}

	/**
	 * Stops the current listener and calls createInstance again; a new listener is built only if
	 * isInited was cleared first, as the listener thread does before calling here. Returns true
	 * even when there was no instance and nothing happened.
	 */
	public static boolean reInitMessageThread()
	{
		try
		{
			if(mInstance != null)
			{			
				mInstance.unSubscribeAll();
				createInstance();
			}
			return true;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING,"@@@$exception during message client close",e);
			return false;
		}
	}
	
	private void initializeRedisMessagingService(final String... patterns)
	{
		if (isInited) {
			LOGGER.log(Level.WARNING,"@@@$The message listening thread should be spawned only once");
			return;
		}
		// Locking on the receiver keeps two callers from creating and starting threads for it at
		// the same time.
		synchronized(this.mRecieverInstance) 
		{
			listenThread=new Thread(){
				
				public void run()
				{
					try
					{											
						// This call blocks the thread for the whole life of the subscription; the
						// finally block below runs only once it returns or throws.
						mRecieverInstance.startBlockingMessageListener(patterns, new IRMHReciever.RMHCallBack() {
							public void onPatternMessage(String pattern, String channel, String msg) {
								IAMNotification msgp = null;
								try {
									// Decoded with the platform default charset; if parsing fails,
									// msgp stays null and is still passed on.
									msgp = IAMNotification.parseFrom(msg.getBytes());
								} catch (Exception ex) {
									LOGGER.log(Level.WARNING, "message reception failed", ex);
								}
								handlePatternMessage(pattern, channel, msgp);
							}
							public void onMessage(String channel, String message) {
								try
								{
									IAMNotification msgp = null;
									// poll from agent to broadcast source name
									if (message.equals("POLL_NAME")) {
										IAMNotification notify = IAMNotification.newBuilder()
																				.setMessage(source)
																				.build();
										RedisMessageInterface.sendMessageHelper("POLL_ANS", notify);
									} else {
										// ISO-8859-1 maps every char from 0 to 255 to exactly one
										// byte, so a binary payload carried as a Latin-1 string
										// turns back into the same bytes before protobuf parsing.
										msgp = IAMNotification.parseFrom(message.getBytes("ISO-8859-1"));
										handleMessage(channel, msgp);
									}
								}
								catch(Exception e)
								{
									LOGGER.log(Level.WARNING,"@@@$Error in parsing iam-rmh notification",e);
								}
							}
						});
					}
					catch(Exception e)
					{
						LOGGER.log(Level.WARNING,"@@@$Error in messaging service",e);
						// Cleared so that a later createInstance can build a new listener.
						isInited = false;
					}
					finally
					{
						/**
						 * Single retry when the listener ends.
						 */
						if(!retryedOnce)
						{
							// On the first end, whether normal or failed, this clears isInited and
							// calls reInitMessageThread from this thread. That stops the receiver
							// and spawns a replacement listener, after which this thread logs and
							// exits.
							retryedOnce = true;
							isInited = false;
							reInitMessageThread();
						}
					}
					LOGGER.log(Level.WARNING,"@@@$Message pool Thread finished");
				}
			};			
			isInited=true;
			listenThread.setName("Redis Messenger Service");
			listenThread.setDaemon(true);
			listenThread.start();
			LOGGER.log(Level.INFO,"@@@$Message pool Thread Inited");
		}	
		
	}
	
	/**
	 * The message is a JSON array of [ticket, cache name]. The cache is cleared when the ticket's
	 * user holds the AaaServer role IAMAdmininistrator, or failing that IAMCacheAdmin; any
	 * exception is logged and nothing is cleared.
	 */
	@RedisMessageHandle
	public static void clearCacheConfiguration(IAMNotification msg)
	{
		try
		{
			JSONArray obj = new JSONArray(msg.getMessage());
			User user = IAMProxy.getInstance().getUserAPI().getTicketUser(obj.getString(0));
			AppResourceProto.App.AppSystemRole.UserSystemRoles roleinfo = AppResource.getUserSystemRolesURI("AaaServer", "IAMAdmininistrator", user.getZUID()).GET();
			if(user == null || roleinfo == null)
			{
				roleinfo = AppResource.getUserSystemRolesURI("AaaServer", "IAMCacheAdmin", user.getZUID()).GET();
				if(user == null || roleinfo == null)
				{
					return;
				}
			}
			IAMCacheFactory.clearCache(obj.getString(1));
			LOGGER.log(Level.INFO,"Cache object cleared for"+obj.getString(1));
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING,"Exception during cache clearance",e);
		}	
	}
	
	@RedisMessageHandle
	public static void clearTickets(IAMNotification msg)
	{
		// The whole message body is the ticket key passed to TicketManager.
		String ticket = msg.getMessage();
		TicketManager.clearCache(ticket);
	}

	/**
	 * Clear Password Cache
	 * 
	 * @param msg the IAMNotification
	 */
	@RedisMessageHandle
	public static void clearPassword(final IAMNotification msg){
		String zuid = msg.getMessage();
		if(zuid!=null){
			PasswordManager.clearCache(zuid);
		}
	}
	
	@RedisMessageHandle
	public static void clearPasswordCache(IAMNotification msg) throws IAMException {
		String zuid = msg.getMessage();
		if(zuid!=null)
		{
			PasswordManager.clearEmailCache(zuid);
		}
	}
	
	@RedisMessageHandle
	public static void clearISCTickets(final IAMNotification msg)
	{
		String ticket = msg.getMessage();
		if(ticket!=null){
			ISCTicketManager.clearCache(ticket);
		}
	}

	/**
	 * Clear OAuthToken Cache
	 * 
	 * @param msg the IAMNotification
	 */
	@RedisMessageHandle
	public static void clearOAuthToken(final IAMNotification msg){
		String token = msg.getMessage();
		if(token!=null){ 
			OAuthTokenManager.clearCache(token);
		}
	}
	
	@RedisMessageHandle
	public static void handleUserTicketClear(IAMNotification msg)
	{
		try
		{
			// The body must be a decimal ZUID; any other text throws NumberFormatException, which
			// is logged. The caches are then cleared in order: tickets, ISC tickets,
			// client-handler tickets, OAuth tokens.
			long ZUID = Long.valueOf(msg.getMessage());
			TicketManager.deleteTickets(ZUID);
			ISCTicketManager.deleteTickets(ZUID);
			// ClientHandler cache clear		
			ClientHandler.deleteTickets(ZUID);
			OAuthTokenManager.clearAuthTokenCache(String.valueOf(ZUID));
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING,"handle clear user ticket failed : msg : "+msg.getMessage(),e);
		}	
	}
	
	@RedisMessageHandle
	public static void clearCache(IAMNotification msg) throws IOException {
		
		// Matched case-insensitively against fixed keywords; a value matching none of them does
		// nothing.
		String param = msg.getMessage();
		if(param.equalsIgnoreCase("clearconfig"))
		{   
			try 
			{
				IAMProxy.getInstance();
				IAMProxy.refreshL7IPsConfigurations();
				LOGGER.log(Level.INFO,"iamclearcache: L7 IPs cache re-updated");
			} 
			catch (IAMException ex) 
			{
				LOGGER.log(Level.WARNING,"iamclearcache: Unable to refresh the system configuration",ex);
			}
		}
		else if(param.equalsIgnoreCase("clearappconfig"))
		{ 
			AuthenticationProviderImpl.redisMessageClearAppConfig();
			LOGGER.log(Level.INFO,"iamclearcache: App configurations cache cleared");
		}
		else if(param.equalsIgnoreCase("clearpartneraccountcache")){
			IAMUtil.clearPartnerAccountCache();
		}
		else if("iamclearagentcache".equalsIgnoreCase(param))
		{
			// Reloads the agent cache constants before the agent accounts configurations.
			AgentCacheReloader.initAgentCacheConstants();
			AgentCacheReloader.initAgentAccountsConfigurations();
		}
		else if("clearappaccountroles".equalsIgnoreCase(param))
		{
			AccountsUtil.reInitRolesMap();
		}
		else if("cleargeodetailscache".equalsIgnoreCase(param))
		{
			IAMGeoDetails.clearCache();
		}
			
	}
	
	/**
	 * True only for a non-null value that is neither "" nor the literal text "null"; a non-String
	 * value goes through its own equals, so Integer 0 counts as valid.
	 */
	public static boolean isValid(Object value)
	{
		if(value!=null && !value.equals("") && !value.equals("null"))
		{
			return true;
		}
		return false;
	}

	
	public void unSubscribeAll()
	{
		// Stopping the receiver lets reInitMessageThread replace the listener.
		this.mRecieverInstance.stopListener();
		LOGGER.log(Level.WARNING,"Message unsubscribe finished");
	}
	
	/**
	 * The notification names a class and a method. The method must be declared directly in that
	 * class, take one IAMNotification and carry RedisMessageHandle, and it is invoked with a null
	 * target, so it must be static. Stats are recorded only after a successful call, and failures
	 * are logged only at FINE.
	 */
	private void handleMessage(String channel, IAMNotification msg) {
		if(LOGGER.isLoggable(Level.FINE))
		{
			LOGGER.log(Level.FINE,"Message Recieved channel : {0} Message : {1}", new Object[]{channel,msg});
		}
		try
		{
			// Example: handler set to this class and method "clearTickets" resolves to
			// clearTickets(IAMNotification) in this class.
			Method method = Class.forName(msg.getHandler()).getDeclaredMethod(msg.getMethod(), new Class[]{IAMNotification.class});
			RedisMessageHandle handle = method.getAnnotation(RedisMessageHandle.class);
			if(handle != null)
			{
				method.invoke(null, new Object[]{msg});
				RedisStats.subscribeStats(IAMProxy.getServiceName(), msg.getMethod());
			}
			else
			{
				LOGGER.log(Level.WARNING,"Method called is not supported by Redis Message Service");
			}
		}
		catch(Exception e)
		{
			if(LOGGER.isLoggable(Level.FINE))
			{
				LOGGER.log(Level.FINE, "Method reflection interrupted : Sender {0} , Recv {1} , Method {2} , Message {3}", new Object[]{msg.getSource(), msg.getDestination(), msg.getMethod(), msg.getMessage()});
			}
		}
	}

	private void handlePatternMessage(String pattern, String channel, IAMNotification msg)
	{
	}
	
	/**
	 * Initializing the IAMNotificationHandler class for the AppServer.
	 * It is executed only once per AppServer.
	 */
	private static synchronized void initIAMNotificationHandler() {
		// Being synchronized means concurrent handlers trigger only one load.
		if(isIAMNotificatiobHandlerInited) {
			LOGGER.log(Level.INFO,"IAM INFOOOOOOO - IAMNotificationHandler class is already initialized");
			return;
		}
		
		String className = null;
		
		try{
			// Example: service name "Mail" gives a class named ".mail.IAMNotificationHandler"
			// under the fixed package prefix. It is loaded through the thread's context class
			// loader so that application classes are visible.
			className = "com.zoho."+IAMProxy.getServiceName().toLowerCase()+".IAMNotificationHandler";
			LOGGER.log(Level.INFO,"IAM INFOOOOOOO - Going to initialize the class {0}", className);
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			iamNotificationHandler =  classLoader.loadClass(className);
			LOGGER.log(Level.INFO,"IAM INFOOOOOOO - {0} class is initialized", className);
		}
		catch (ClassNotFoundException ex1) {
			LOGGER.log(Level.INFO,"IAM INFOOOOOOO - {0} is not found to initialize", className);
		}
		catch (Exception ex2) {
			LOGGER.log(Level.WARNING,"Exception occurred while initializing the IAMNotificationHandler",ex2);
		}
		
		isIAMNotificatiobHandlerInited = true;
	}
	
	/**
	 * Trigger the handleSecretKeyChange API on the respective application.
	 * @param msg the IAMNotification
	 */
	@RedisMessageHandle
	public static void handleSecretKeyChange(final IAMNotification msg){
		// Calls the public method handleSecretKeyChange(String) on the loaded class with the
		// message body as key label. The Class object is passed as target, which reflection
		// ignores for a static method; a missing method is logged only at FINE.
		if(!isIAMNotificatiobHandlerInited) {
			initIAMNotificationHandler();
		}
		
		String keyLabel = null;
		
		try{
			keyLabel = msg.getMessage();
			if(iamNotificationHandler == null) {
				LOGGER.log(Level.FINE,"IAM INFOOOOOOO - IAMNotificationHandler is not available");
			}
			else if(keyLabel == null) {
				LOGGER.log(Level.FINE,"IAM INFOOOOOOO - Unable to get valid keyLabel {0}", keyLabel);
			}
			else {
				Method method = iamNotificationHandler.getMethod("handleSecretKeyChange",String.class);
				method.invoke(iamNotificationHandler, keyLabel);
				LOGGER.log(Level.FINE,"IAM INFOOOOOOO - handleSecretKeyChange API is triggered. keyLabel is {0}", keyLabel);
			}
		}
		catch(NoSuchMethodException ex1) {
			LOGGER.log(Level.FINE,"IAM INFOOOOOOO - handleSecretKeyChange api is not implemented in the IAMNotificationHandler");
		}
		catch(Exception ex2) {
			LOGGER.log(Level.WARNING,"Exception while triggering handleSecretKeyChane. keyLabel is {0}",keyLabel);
		}
	}
	
	@RedisMessageHandle
	public static void handleRemoveUserFromOrg(final IAMNotification msg){
		if(!isIAMNotificatiobHandlerInited) {
			initIAMNotificationHandler();
		}
		
		String jsonMsgStr = null;
		
		try{
			jsonMsgStr = msg.getMessage();
			// Parsed before the handler check, so a malformed body is logged as a warning even
			// when no handler class is loaded.
			JSONObject msgJson = new JSONObject(jsonMsgStr);
			if(iamNotificationHandler == null) {
				LOGGER.log(Level.FINE,"IAM INFOOOOOOO - IAMNotificationHandler is not available");
			}
			else if(jsonMsgStr == null) {
				LOGGER.log(Level.FINE,"IAM INFOOOOOOO - Unable to get valid Json String {0}", jsonMsgStr);
			}
			else {
				// The target method must be public and take a JSONObject; the parsed message is
				// passed to it.
				Method method = iamNotificationHandler.getMethod("handleRemoveUserFromOrg",JSONObject.class);
				method.invoke(iamNotificationHandler, msgJson);
				LOGGER.log(Level.FINE,"IAM INFOOOOOOO - handleRemoveUserFromOrg API is triggered. Json String is {0}", jsonMsgStr);
			}
		}
		catch(NoSuchMethodException ex1) {
			LOGGER.log(Level.FINE,"IAM INFOOOOOOO - handleRemoveUserFromOrg api is not implemented in the IAMNotificationHandler");
		}
		catch(Exception ex2) {
			LOGGER.log(Level.WARNING,"Exception while triggering handleRemoveUserFromOrg. Json String is {0}",jsonMsgStr);
		}
	}
	
	@RedisMessageHandle
	public static void toggleRedisStats(IAMNotification msg)
	{
		try
		{
			// Only "false", in any case, stops stats collection; every other body, including "",
			// starts it.
			if (msg.getMessage().equalsIgnoreCase("false"))
			{
				RedisStats.stopRedisStats();
			} else {
				RedisStats.startRedisStats();
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "@@@$Exception in toggling redis stats : msg : " + msg.getMessage(), e);
		}
	}
	
	@RedisMessageHandle
	public static void handleUserInParentAccount(final IAMNotification msg){
		try{
			LOGGER.log(Level.FINE, "handleUserInParentAccount has been called. Msg: {0}",msg);
			// The message holds the keys zaaid, service_name and dataJson; optString yields "" and
			// optJSONObject yields null when a key is missing.
			JSONObject json = new JSONObject(msg.getMessage());
			String zaaid = json.optString("zaaid");
			String serviceName = json.optString("service_name");
			JSONObject dataJson = json.optJSONObject("dataJson");
			Iterator<Map.Entry<String, SecurityFilterProperties>> iterator = SecurityFilterProperties.FILTER_INSTANCES.entrySet().iterator();
			boolean notified = false;
			while (iterator.hasNext()) {
				Map.Entry<String, SecurityFilterProperties> e = iterator.next();
				Authenticator authenticationProvider = e.getValue().getAuthenticationProvider();
				if(authenticationProvider instanceof AuthenticationProviderImpl) {
					AuthenticationProviderImpl apImpl = (AuthenticationProviderImpl) authenticationProvider;
					IAMFilterConfigurations iamFilterConfig = apImpl.getIAMFilterConfig();
					// Every registered filter whose IAM configuration has a matching service name
					// (ignoring case) and a handler is notified, so one message can reach several
					// handlers.
					if(serviceName.equalsIgnoreCase(iamFilterConfig.getServiceName()) && iamFilterConfig.getIAMHandler() != null) {
						iamFilterConfig.getIAMHandler().handleUserInParentAccount(zaaid, dataJson);
						notified = true;
					}
				}
			}
			if(notified == false) {
				LOGGER.log(Level.WARNING, "Unable to find correct IAMHandler to notify the message. SecurityFilterInstance size: {0}, Message: {1}", new Object[]{SecurityFilterProperties.FILTER_INSTANCES.size(), msg});
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.WARNING, null, e);
		}
	}

	@RedisMessageHandle
	public static void updateStreamConsumer(IAMNotification msg)
	{
		try 
		{
			LOGGER.log(Level.FINE, "updateStreamConsumer has been called. Msg: {0}",msg);
			// "stream" is required. The other keys are applied in a fixed order: consume.count,
			// waittime, stop, start. For example
			// {"stream":"s1","stop":1,"start":1,"count":10,"waittime":500} updates the wait time,
			// destroys the consumer, then recreates it with 10 and 500; any exception skips the
			// remaining steps.
			JSONObject job = new JSONObject(msg.getMessage());
			String streamName = job.getString("stream");
			if(job.has("consume.count"))
			DefaultStreamConsumer.updateConsumingCount(streamName, job.getInt("consume.count"));

			if (job.has("waittime")) {
				DefaultStreamConsumer.updateBlockingWaitTime(streamName, job.getLong("waittime"));
			}

			if (job.has("stop")) {
				DefaultStreamConsumer.destroyConsumer(streamName);
			}

			if (job.has("start")) {
				// "start" needs both "count" and "waittime"; if either is missing, getInt or
				// getLong throws and no consumer is created.
				int count = job.getInt("count");
				long waitMills = job.getLong("waittime");

				DefaultStreamConsumer.createDefaultConsumer(streamName,count, waitMills);
			}
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "Exception when updating stream consumer with msg : {0} and exception {1}", new Object[]{msg.getMessage(),e});
		}
	}

	@RedisMessageHandle
	public static void updateRedisStreamConf(IAMNotification msg) {
		try {
			LOGGER.log(Level.FINE, "updateRedisStreamsConf has been called. Msg: {0}",msg);
			// The raw message body is handed over unparsed as the new stream configuration.
			RedisMessageInterface.initStreamConfigurationsInAgent(msg.getMessage());
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "Exception when updating stream conf with msg : {0} and exception {1}", new Object[]{msg.getMessage(),e});
		}
	}

	@RedisMessageHandle
	public static void updateStreamClusters(IAMNotification msg)
	{
		try 
		{
			LOGGER.log(Level.FINE, "updateRedisStreamsConf has been called. Msg: {0}",msg);
			// The message body is not used; the clusters are always rebuilt.
			RedisMessageInterface.rePopulateClusters();
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "Exception when updating stream conf with msg : {0} and exception {1}", new Object[]{msg.getMessage(),e});
		}
	}
}
