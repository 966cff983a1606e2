/*
 * Acts as a Transferer hook on REST requests and clears cached copies of changed resources. For
 * POST, PUT and DELETE it takes the added, updated or deleted messages from the URI. For each
 * message it looks up a handler named after the message type through ExtendedDBFunctionsHandler
 * and invokes it by reflection. Clearing runs only when the service is ready to serve and bean
 * caching is enabled, and is skipped for configuration resources. Static helpers store or delete a
 * ticket's last-accessed time in the TICKET pool when smart ticket caching is enabled.
 */
package com.zoho.iam2.rest;

import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.handler.CacheHandler;
import com.zoho.accounts.internal.AccountsService;
import com.zoho.accounts.internal.util.Util;
import com.google.protobuf.Message;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.ResourceException;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;
import com.zoho.resource.internal.ExtendedDBFunctionsHandler;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IAMTransferer implements Transferer {

	private static final Logger LOGGER = Logger.getLogger(IAMTransferer.class.getName());
	
	/**
	 * For PUT, oldPutMessages is read at the same index as messages, so the two lists must line up
	 * one to one. For other methods the old message is null.
	 */
	public static void clearIAM2Cache(URI uri, Method method, List<Message> messages, List<Message> oldPutMessages) {
		if (messages != null && messages.size() > 0) {
			int i = 0;
			boolean isPut = (method == Method.PUT);
			for (Message message : messages) {
				Message oldPutMessage = (isPut && oldPutMessages != null) ? oldPutMessages.get(i) : null; //no i18n
				i++;
				invokeMethod(method, message, oldPutMessage);
			}
		}
	}
	
	private static void invokeMethod(Method method, Message message, Message oldPutMessage) {
		String resourceName = message.getDescriptorForType().getName();
		// A message type named User resolves to "CacheHandler.clearCacheForUser". If no handler is
		// registered under that name, nothing is cleared.
		String methodName = CacheHandler.class.getSimpleName() + ".clearCacheFor" + resourceName; //no i18n
		try {
			java.lang.reflect.Method methodObj = ExtendedDBFunctionsHandler.getHandler(methodName);
			if (methodObj != null) {
				// Called as a static method with three arguments. A failure is logged and does not
				// stop the remaining messages.
				methodObj.invoke(null, method, message, oldPutMessage);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "@@@@@IAMTRANSFERER: Exception in invoking / clearing iam2 memcache : ", e); //no i18n
		}
	}
	
	public static void clearIAM2MemCache(URI uri, Method method) {
		if (AccountsService.isReadyToServe() && BeanProxy.isCacheEnabled()) {
			LOGGER.log(Level.FINE, "IAM2Transferer ClearIAM2MemCache has been called with uri : {0} method : {1}", new Object[]{uri, method}); //no i18n
			switch (method) {
			case POST:
				clearIAM2Cache(uri, method, uri.getAddedMessages(), null);
				break;
			case PUT:
				// The second list, fetched with true, supplies the old messages used only for PUT.
				clearIAM2Cache(uri, method, uri.getUpdatedMessages(false), uri.getUpdatedMessages(true));
				break;
			case DELETE:
				clearIAM2Cache(uri, method, uri.getDeletedMessages(), null);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Always returns null, so the hook has side effects only.
	 */
	public RESTRepresentation transfer(URI uri, Method method, Message representation) throws ResourceException {
		if(!uri.getResourceType().equalsIgnoreCase(AppResource.RESOURCE.CONFIGURATION.table())) { // configuration resources skip cache clearing
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "URI STRING IN TRANSFERER : {0}", uri.toString());
                // At FINE level the stack is dumped to show which caller issued the request.
                Thread.dumpStack();
            }
            clearIAM2MemCache(uri, method);
        }
        // Any non-GET request also clears the BeanProxy thread-local, including requests on
        // configuration resources.
        if (method != Method.GET) {
			BeanProxy.clearBeanProxyThreadLocal();
		}
		return null;
	}
	/**
	 * Stores the time as a decimal string under a key derived from the resource instance, with no
	 * expiry.
	 */
	public static void updateLastAccessTime(String resourceInstance,long lastAccesedsTime){
		if(Util.isSmartTicketCachingEnabled()){
			com.adventnet.iam.internal.Util.cacheInternalAPI.upsert(MemCacheConstants.TICKET, MemCacheConstants.getLastAccesedTimeSuffix(resourceInstance),lastAccesedsTime+"");
		}
	}
	/**
	 * Removes the same key that updateLastAccessTime writes.
	 */
	public static void clearFromMemcache(String resourceInstance){
		if(Util.isSmartTicketCachingEnabled()){
			com.adventnet.iam.internal.Util.cacheInternalAPI.deleteCache(MemCacheConstants.TICKET, MemCacheConstants.getLastAccesedTimeSuffix(resourceInstance));
		}
	}
}
