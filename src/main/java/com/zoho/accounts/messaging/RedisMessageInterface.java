/*
 * Sends IAM notifications through a Redis sender and, when streams are on, also copies them onto
 * Redis streams. One static instance, created by initRedisMessageInterface, backs every send; most
 * static notify helpers do nothing until it exists. Stream settings live in static flags that
 * updateStreamConf changes, whether it is reached from local configuration or from agent JSON;
 * turning streams on rebuilds the consumers and loads the cluster. sendMessage pushes to the
 * stream producer when the destination passes isRedisStreamsEnabled, then sends through the sender
 * and records stats, so a message can go out both ways.
 */
package com.zoho.accounts.messaging;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AppResourceProto.CacheCluster;
import com.zoho.accounts.notification.IAMStreamUtil;
import com.zoho.accounts.stream.impl.DefaultStreamConsumer;
import com.zoho.accounts.stream.impl.DefaultStreamProducer;
import com.zoho.resource.RedisMessageProto.IAMNotification;
import com.zoho.resource.RedisMessageProto.IAMNotification.Builder;
import com.zoho.resource.Representation;
import com.zoho.resource.redis.RedisStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RedisMessageInterface {

	private static final Logger LOGGER = Logger.getLogger(RedisMessageInterface.class.getName());
	/**
	 * Stamped as the source of every message built by constructAndSend.
	 */
	private String source = null;
	/**
	 * Shared instance that isInited and getInstance read; each init call replaces it, but if the
	 * constructor throws, the earlier value stays.
	 */
	private static RedisMessageInterface mInstance = null;
	private IRMHSender mSenderInstance = null;
	
	@Deprecated
	private RedisMessageInterface (String ip , int port , String source) {
		// Same as the other constructor except that the sender timeout is fixed at 300.
		mSenderInstance = (IRMHSender) IRMH.MessageImpls.REDIS_SENDER.createInstance();
		mSenderInstance.init(ip, port, 300);
		this.source = source;
	}

	private RedisMessageInterface (String ip , int port , String source, int timeout) {
		mSenderInstance = (IRMHSender) IRMH.MessageImpls.REDIS_SENDER.createInstance();
		mSenderInstance.init(ip, port, timeout);
		this.source = source;
	}
	public String getSource() { return this.source ;}
	
	/**
	 * Returns -1 when no shared instance exists, the sender's receive count on success, and 0 if
	 * anything throws. The stream copy is sent first, so a failure there skips the sender and its
	 * stats. The init check reads the static instance, not this object.
	 */
	public long sendMessage (String serverName , IAMNotification proto){
		long recvCount = 0L;
		try{
			if(!(RedisMessageInterface.isInited())){
				if(LOGGER.isLoggable(Level.FINE))
					LOGGER.log(Level.FINE, "Redis Message Service not initialized message sending failed to "+serverName + " handler :"+proto.getHandler());
				return -1;
			}
			sendStreamNotification(proto);
			recvCount = mSenderInstance.sendMessage(serverName, proto);
			RedisStats.publishStats(proto.getMethod(), recvCount);
		}catch(Exception e){
			LOGGER.log(Level.WARNING, "Errror in marshalling message", e);
		}
		return recvCount;
	}

    /**
     * Fills in the creation time and this instance's source, then sends to the given destination
     * through sendMessage.
     */
    public long constructAndSend (String destination , String handler , String method , String msg){
		
		IAMNotification.Builder notification = IAMNotification.newBuilder();
        notification.setCreatedtime(System.currentTimeMillis());
		notification.setDestination(destination);
		notification.setMessage(msg);
		notification.setSource(source);
		notification.setHandler(handler);
        notification.setMethod(method);
		return sendMessage ( notification.getDestination() ,	notification.build());
	}
	
	public static boolean isInited() { 
		return mInstance != null;
	}
	
	
	public static RedisMessageInterface getInstance() { 
		return mInstance ;
	}

	/**
	 * Global switch for stream traffic; only updateStreamConf changes it.
	 */
	private static boolean isStreamsEnabled = false;
	
	/**
	 * Lowercased, comma-split service names; an entry of "all" enables every stream name.
	 */
	private static List<String> streamEnabledServices = new ArrayList<String>();
	
    /**
     * Set only after both default consumers are created, so a failed attempt is retried by the
     * next reInitConsumers.
     */
    private static boolean isConsumersInited =false;

	/**
	 * Loads the stream configuration, then only logs when the current service is not in the
	 * enabled list.
	 */
	public static synchronized void initRedisStreams(){
		String serviceName = IAMProxy.getInstance().getCurrentServiceName();
		initStreamConfigurations();
		if(!isRedisStreamsEnabled(serviceName)){
			LOGGER.log(Level.INFO,"Streams not enabled for the service {0}, hence not inited",serviceName);
			return;
		}
	}

	/**
	 * Does work only while streams are on, and only when the stream utility is not set up yet or
	 * rePopulate is true. The "notification" cache cluster for this service is passed as JSON, and
	 * the producer flag is true only for AaaServer, compared without case.
	 */
	private static void populateClusters(boolean rePopulate){
		
		if(isStreamsEnabled && ( !IAMStreamUtil.isInited() || rePopulate)){
			try {
				String serviceName = IAMProxy.getInstance().getCurrentServiceName();
				CacheCluster notificationPool = IAMProxy.getInstance().getServiceAPI().getCacheCluster("notification",serviceName);
				if(notificationPool != null){
					boolean isProducer =  "AaaServer".equalsIgnoreCase(serviceName) ;
					IAMStreamUtil.reInitCluster(serviceName,Representation.toJSONString(notificationPool), isProducer);		
				}else{
					LOGGER.log(Level.WARNING,"@@@$NotoficationPool not present in data space");
					return;
				}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Streams service init failed", e);
			}
		}
	}
	
	/**
	 * Defaults are streams off and only "AaaServer" enabled. Producers are cleared after every
	 * reload so that later sends create them again under the new settings.
	 */
	public static void initStreamConfigurations(){
			updateStreamConf(AccountsConfiguration.getConfigurationTyped("redis.streams.enabled",false),AccountsConfiguration.getConfiguration("redis.streams.enabled.services","AaaServer"));
			DefaultStreamProducer.clearProducers();
	}
	/**
	 * A null list keeps the previous one. For a change from off to on, the flag is set before
	 * reInitConsumers because initConsumers checks isRedisStreamsEnabled, which returns false
	 * while the flag is off. For a change from on to off, consumers are destroyed before the flag
	 * clears. An unchanged flag only replaces the list.
	 */
	private static void updateStreamConf(boolean enable , String enabledServices ){
		if(enabledServices != null)
			streamEnabledServices = Arrays.asList(enabledServices.toLowerCase().split(","));
		
		if(isStreamsEnabled && !enable){	
			DefaultStreamConsumer.destroyConsumers();
			isStreamsEnabled = enable;
		}
		if(!isStreamsEnabled && enable){
			isStreamsEnabled = enable;
			reInitConsumers();
			populateClusters(false);
		}
	}
	public static void initStreamConfigurationsInAgent(String json){
		// org.json's getBoolean and getString throw when a key is missing, so both keys must be
		// present.
		JSONObject job = new JSONObject(json);
		updateStreamConf(job.getBoolean("redis.streams.enabled"),job.getString("redis.streams.enabled.services"));
	}
	public static void reInitConsumers(){
		// Clearing the flag forces initConsumers to rebuild even if consumers already exist.
		isConsumersInited = false;
		initConsumers();
	}
	/**
	 * Synchronized so two callers cannot destroy and create consumers at the same time. Count and
	 * wait time for the service stream come from proxy properties (default "100"), and those for
	 * GLOBAL come from accounts configuration. Old consumers are destroyed before new ones are
	 * made.
	 */
	private static synchronized void initConsumers() {
		String serviceName = IAMProxy.getInstance().getCurrentServiceName();
		if (!isConsumersInited && isRedisStreamsEnabled(serviceName)) {
			try {
				String val = IAMProxy.getProperty("redis.streams.consume.count", "100");
				int count = IAMUtil.getInt(val);
				val = IAMProxy.getProperty("redis.streams.waittime", "100");
				long waitMillis = IAMUtil.getLong(val);
				DefaultStreamConsumer.destroyConsumers();
				DefaultStreamConsumer.createDefaultConsumer(serviceName, count, waitMillis);
				LOGGER.log(Level.INFO, "DefaultStreamConsumer init for stream {0}", serviceName);
				count = AccountsConfiguration.getConfigurationTyped("redis.streams.global.count", 100);
				waitMillis = AccountsConfiguration.getConfigurationTyped("redis.streams.global.waittime", 100L);
				DefaultStreamConsumer.createDefaultConsumer("GLOBAL", count, waitMillis);
				LOGGER.log(Level.INFO, "DefaultStreamConsumer init for stream {0}", "GLOBAL");
				isConsumersInited = true;
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "DefaultStreamConsumer init failed", e);
			}
		}
	}
	
	public static void rePopulateClusters(){
		populateClusters(true);
	}
	/**
	 * With the flag on and the list "aaaserver,x", "AaaServer" gives true, "y" gives false, and
	 * "GLOBAL" gives true whatever the list holds. With the flag off, every name gives false.
	 */
	private static boolean isRedisStreamsEnabled(String streamName){
		if(!isStreamsEnabled || streamName == null)
			return false;
		if("GLOBAL".equalsIgnoreCase(streamName)) 
			return true;
		if(streamEnabledServices != null && !streamEnabledServices.isEmpty() &&
				( streamEnabledServices.contains("all") || streamEnabledServices.contains(streamName.toLowerCase())))
			return true;
		return false;
	}
	/**
	 * Only the destination decides whether a stream copy is produced; the sender path is
	 * unaffected.
	 */
	private static void sendStreamNotification(IAMNotification proto){
		if(isRedisStreamsEnabled(proto.getDestination())){
			DefaultStreamProducer.constructAndSend(proto.getDestination(), proto);
		}
	}
	/**
	 * The GLOBAL clear goes out only when initialized, but the AaaServer follow-up is always
	 * called and makes its own init check.
	 */
	public static void notifyUserTicketClear(String zuid)
	{
		if(RedisMessageInterface.isInited()) {
			Builder builder = IAMNotification.newBuilder();
			builder.setCreatedtime(System.currentTimeMillis());
			builder.setHandler(RedisMessageHandler.class.getName());
			builder.setMethod("handleUserTicketClear");
			builder.setSource(IAMProxy.getServiceName());
			builder.setDestination("GLOBAL");
			builder.setMessage(zuid);
			RedisMessageInterface.getInstance().sendMessage(builder.getDestination(), builder.build());
		}
		RedisMessageInterface.notifyIAM2OAuthCacheClear(zuid);
	}
	/**
	 * Aims at AaaServer, naming an invoker class as the handler rather than RedisMessageHandler.
	 */
	public static void notifyIAM2OAuthCacheClear(String zuid)
	{
		if(RedisMessageInterface.isInited()) {
			Builder builder = IAMNotification.newBuilder();
			builder.setCreatedtime(System.currentTimeMillis());
			builder.setHandler("com.adventnet.iam.internal.Invoker");
			builder.setMethod("handleIAM2OAuthCacheClear");
			builder.setSource(IAMProxy.getInstance().getCurrentServiceName());
			builder.setDestination("AaaServer");
			builder.setMessage(zuid);
			RedisMessageInterface.getInstance().sendMessage(builder.getDestination(), builder.build());
		}
	}
	
	public static void notifyTicketClear(String ticket)
	{
		if(RedisMessageInterface.isInited()) {
			Builder builder = IAMNotification.newBuilder();
			builder.setCreatedtime(System.currentTimeMillis());
			builder.setHandler(RedisMessageHandler.class.getName());
			builder.setMethod("clearTickets");
			builder.setSource(IAMProxy.getServiceName());
			builder.setDestination("GLOBAL");
			builder.setMessage(ticket);
			RedisMessageInterface.getInstance().sendMessage(builder.getDestination(), builder.build());
		}
		
	}
	
	public static void notifyPasswordClear(String zuid)
	{
		if(RedisMessageInterface.isInited()) {
			Builder builder = IAMNotification.newBuilder();
			builder.setCreatedtime(System.currentTimeMillis());
			builder.setHandler(RedisMessageHandler.class.getName());
			builder.setMethod("clearPassword");
			builder.setSource(IAMProxy.getServiceName());
			// Goes to the TRANSITION destination instead of GLOBAL, through the normal sender
			// path.
			builder.setDestination("TRANSITION");
			builder.setMessage(zuid);
			RedisMessageInterface.getInstance().sendMessage(builder.getDestination(), builder.build());
		}
	}
	
	/**
	 * Stream-only and gated on the stream flag rather than the shared instance. Because GLOBAL
	 * always passes once the flag is on, the message is sent whenever streams are enabled.
	 */
	public static void notifyPasswordEmailCacheClear(String zuid)
	{
		if(isStreamsEnabled){
			Builder builder = IAMNotification.newBuilder();
			builder.setCreatedtime(System.currentTimeMillis());
			builder.setHandler(RedisMessageHandler.class.getName());
			builder.setMethod("clearPasswordCache");
			builder.setSource(IAMProxy.getInstance().getCurrentServiceName());
			builder.setDestination("GLOBAL");
			builder.setMessage(zuid);
			sendStreamNotification(builder.build());
		}
	}
	
	/**
	 * Uses a timeout of 300, the same value as the deprecated constructor.
	 */
	public static void initRedisMessageInterface( String ip , int port , String source) {
		try {
			mInstance = new RedisMessageInterface(ip, port, source, 300);
		}catch(Exception e) {
			LOGGER.log(Level.WARNING,"exception during initing RMI" , e);
		}
	}

	public static void initRedisMessageInterface( String ip , int port , String source , int timeout) {
		try {
			mInstance = new RedisMessageInterface(ip, port, source, timeout);
		}catch(Exception e) {
			LOGGER.log(Level.WARNING,"exception during initing RMI" , e);
		}
	}
	/**
	 * Returns 0, not -1, when the instance is missing, and catches any exception thrown by the
	 * send.
	 */
	public static long sendMessageHelper(String serverName, IAMNotification proto) {
		long recvCount = 0;
		if(RedisMessageInterface.isInited()) {
			try {
				recvCount = RedisMessageInterface.getInstance().sendMessage(serverName, proto);
			}catch(Exception e) {
				LOGGER.log(Level.WARNING,"exception during sending message" , e);
			}
		}
		return recvCount;
	}
	
	/**
	 * Same pattern as notifyUserTicketClear: the GLOBAL clear is conditional, and the AaaServer
	 * follow-up is always invoked.
	 */
	public static void notifyOAuthAccessTokenClear(String accToken)
	{
		if(RedisMessageInterface.isInited()) {
			Builder builder = IAMNotification.newBuilder();
			builder.setCreatedtime(System.currentTimeMillis());
			builder.setHandler(RedisMessageHandler.class.getName());
			builder.setMethod("clearOAuthToken");
			builder.setSource(IAMProxy.getServiceName());
			builder.setDestination("GLOBAL");
			builder.setMessage(accToken);
			RedisMessageInterface.getInstance().sendMessage(builder.getDestination(), builder.build());
		}
		RedisMessageInterface.notifyIAM2OAuthAccessTokenClear(accToken);
	}
	
	public static void notifyIAM2OAuthAccessTokenClear(String accToken)
	{
		if(RedisMessageInterface.isInited()) {
			Builder builder = IAMNotification.newBuilder();
			builder.setCreatedtime(System.currentTimeMillis());
			builder.setHandler("com.adventnet.iam.internal.Invoker");
			builder.setMethod("clearIAM2OAuthToken");
			builder.setSource(IAMProxy.getInstance().getCurrentServiceName());
			builder.setDestination("AaaServer");
			builder.setMessage(accToken);
			RedisMessageInterface.getInstance().sendMessage(builder.getDestination(), builder.build());
		}
	}

	public static void notifyHandleUserInParentAccount(long zaaid,String serviceName,JSONObject json)
	{
		if(RedisMessageInterface.isInited()) {
			try {
				// putOpt drops a null value, so a null json leaves "dataJson" out of the message.
				// The zaaid is written as a string.
				final JSONObject msgJson = new JSONObject()
						.putOpt("zaaid",String.valueOf(zaaid)).putOpt("service_name",serviceName).putOpt("dataJson",json);
				// The service name is both the destination and a field in the message body.
				RedisMessageInterface.getInstance().constructAndSend(serviceName,
						RedisMessageHandler.class.getName(),
						"handleUserInParentAccount",
						msgJson.toString());
			}catch (Exception e) { LOGGER.log(Level.WARNING,null,e); }
		}
	}
	
	public static void updateStreamConsumer(String destianation , JSONObject json)
	{
		// Gated only on the stream flag, so it works without the shared instance. The message
		// reaches the stream only if the destination itself is enabled.
		if(isStreamsEnabled){
			Builder builder = IAMNotification.newBuilder();
			builder.setCreatedtime(System.currentTimeMillis());
			builder.setHandler(RedisMessageHandler.class.getName());
			builder.setMethod("updateStreamConsumer");
			builder.setSource(IAMProxy.getInstance().getCurrentServiceName());
			builder.setDestination(destianation);
			builder.setMessage(json.toString());
			sendStreamNotification(builder.build());
		}
	}
	
}
