/*
 * Coordinates a central lock server (the DL server) and a Redis-backed location cache as emails,
 * screen names, mobile screen names, domains and OpenIDs are added, updated or deleted. Add and
 * update handlers call postLockToDLServer, which answers from the agent cache when it can and
 * otherwise posts to the server, throwing a Z112 region error when the identifier is held
 * elsewhere. When the lock is granted, the handler queues an asynchronous POPULATE task, and
 * updates also queue a CLEAR for the old value. Each lock and each clear pushes a compensating
 * task onto a per-thread list, which the rollback methods later submit. Most other failures are
 * logged and swallowed, so the caller's row change proceeds.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.dispatcher.DCLUpdateTask;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.data.AccountsDataObject;
import com.google.protobuf.Message;
import com.zoho.resource.ResourceException;
import com.zoho.resource.cluster.Node;
import com.zoho.resource.cluster.RedisNode;
import com.zoho.resource.internal.HandlerInfo;
import com.zoho.resource.redis.JedisPoolUtil;
import com.zoho.resource.redis.RedisStats;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.util.ThreadLocalObjects;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Used for creating or removing cache entries required for synchronizing DB across DataCenters.
 *
 */
public class GeoDCHandler{
    
	/**
	 * JSON body sent with every lock request. It is static, so a value set through setPostBody is
	 * shared by all threads and all later requests; it is null until set.
	 */
	private static String postBody = null;
	/**
	 * Only stored by setPersistBody and returned by getPersistPostBody in this class.
	 */
	private static String persistPostBody = null;
	/**
	 * Serves both as the prefix of the RedisStats counter name and as the module name for the
	 * fanout setting read in _getUserLocation.
	 */
	private static String DCL_MODULE_NAME = "DLServer";
	/**
	 * When this request header parses as true, isGeoDCOverriden skips the lock check for every
	 * resource type.
	 */
	public static final String OVERRIDE_GEODC_HANDLER = "X-Override-GeoDC";
	/**
	 * The lower-cased resource name is appended to this prefix, giving for example
	 * "X-Override-GeoDC-email", which overrides a single resource type.
	 */
	public static final String OVERRIDE_GEODC_HANDLER_RTYPE_PFX = "X-Override-GeoDC-";
	/**
	 * Thread-local key under which storeLockStack keeps the list of compensating tasks for the
	 * current request.
	 */
	public static final String LOCK_STACK = "dcl_lockstk";
    private static final Logger LOGGER = Logger.getLogger(GeoDCHandler.class.getName());
    
	/**
	 * Maps each identifier kind to the resource name used in server paths and cache keys, plus a
	 * name used in error messages. OPENID and SYSTEM_OPENID carry the same names, so both reach
	 * the same server path and cache keys.
	 */
	public static enum DLRESOURCE {
		EMAIL("email"),
		SCREEN_NAME("screenname","username"),
		DOMAIN("domain"),
		OPENID("systemopenid","openid"),
		SYSTEM_OPENID("systemopenid","openid");

		private String rName = null;
		private String userReadbable = null;
		DLRESOURCE(String s){
			this.rName = s;
			this.userReadbable = s;
		}

		DLRESOURCE(String s, String userReadableRname){
			this.rName = s;
			this.userReadbable = userReadableRname;
		}

		@Override
		public String toString(){
			return this.rName;
		}

		public String getResourceName() {
			return this.rName;
		}

		public String getUserReadbleResourceName() {
			return this.userReadbable;
		}
	}


	/**
	 * The email is stripped before both the partner-domain check and the lock, so the lock key is
	 * the stripped form. Codes Z112, Z116 and U130 are rethrown so the insert is rejected; any
	 * other failure is logged and the row is returned unchanged.
	 */
	public static Row addUserEmail(HandlerInfo handlerInfo) throws Exception{
		Row emailRow = handlerInfo.getRow();
		try {
			if( _isGeoDCHandlerEnabled(handlerInfo)){
				String emailID = getStrippedEmail((String)emailRow.get(AgentResource.RESOURCE.EMAIL.EMAIL_ID.column()));
				if(isBlockedPartnerDomain(IAMUtil.getDomainFromEmail(emailID))) {
		            throw new IAMException(IAMException.IAMErrorCode.Z116);
		        }
				else if(postLockToDLServer(DLRESOURCE.EMAIL,emailID,handlerInfo)) {
					populateDLCache(DLRESOURCE.EMAIL,emailID);
				}
			}

		} catch (Exception re) {
			// U130 comes from postLockToDLServer when the server reports that the email domain is
			// not allowed; Z116 comes from the blocked-partner check above.
			if((re instanceof IAMException && (((IAMException) re).getErrorCodeObj() == IAMException.IAMErrorCode.Z112 || ((IAMException) re).getErrorCodeObj() == IAMException.IAMErrorCode.Z116 || ((IAMException) re).getErrorCodeObj() == IAMException.IAMErrorCode.U130))) {
				throw re;
			}
			LOGGER.log(Level.SEVERE,"exception during adding email",re);
		}
		return emailRow;	
	}

	/**
	 * Only a Z112 IAMException aborts the insert; any other failure, including a cache-queue
	 * error, is logged and the row passes through.
	 */
	public static Row addDomain(HandlerInfo handlerInfo) throws Exception{
		Row domainRow = handlerInfo.getRow();
		try {
			if( _isGeoDCHandlerEnabled(handlerInfo) ) {
				String domain = (String) domainRow.get(Accounts.RESOURCE.DOMAIN.DOMAIN.column());
				if(postLockToDLServer(DLRESOURCE.DOMAIN,domain,handlerInfo)) {
					populateDLCache(DLRESOURCE.DOMAIN,domain);
				}
			}
		} catch (Exception re) {
			if(re instanceof IAMException){
				if(((IAMException)re).getErrorCodeObj() == IAMException.IAMErrorCode.Z112){
					throw re;
				}
			}
			LOGGER.log(Level.SEVERE,"exception during adding domain",re);
		}
		return domainRow;	
	}
		
	
	public static Row addOpenID(HandlerInfo handlerInfo) throws Exception{
		Row openIDRow = handlerInfo.getRow();
		try {
			if( _isGeoDCHandlerEnabled(handlerInfo) ) {
				String openID = (String) openIDRow.get(Accounts.RESOURCE.OPENID.OPEN_ID.column());
				// The OpenID is normalised before locking; updateOpenID applies the same
				// normalisation, so lock and cache keys agree between add and update.
				openID = AccountsUtil.computeAutoPermaLink(openID);
				if(postLockToDLServer(DLRESOURCE.OPENID,openID,handlerInfo)) {
					populateDLCache(DLRESOURCE.OPENID,openID);
				}
			}
		} catch (Exception re) {
			if(re instanceof IAMException){
				if(((IAMException)re).getErrorCodeObj() == IAMException.IAMErrorCode.Z112){
					throw re;
				}
			}
			LOGGER.log(Level.SEVERE,"exception during adding openid",re);
		}
		return openIDRow;	
	}
	
	/**
	 * Unlike the email, domain and OpenID handlers, this one gates on isGeoDCHandlerEnabled and
	 * the client-portal check only, so the X-Dl-Migration attribute does not skip it.
	 */
	public static Row addScreenName(HandlerInfo handlerInfo) throws Exception{
		Row screenNameRow = handlerInfo.getRow();
			try {
				String screenName = (String) screenNameRow.get(Accounts.RESOURCE.SCREENNAME.SCREEN_NAME.column());
				if( isGeoDCHandlerEnabled() && !isClientPortalUser(handlerInfo) ) {
					if(postLockToDLServer(DLRESOURCE.SCREEN_NAME,screenName,handlerInfo)) {
						populateDLCache(DLRESOURCE.SCREEN_NAME,screenName);
					} else {
						throw new ResourceException(DLRESOURCE.SCREEN_NAME.getUserReadbleResourceName(),IAMException.IAMErrorCode.Z112, I18NUtil.getMessage("IAM.ERROR.DIFFERENT.REGION",DLRESOURCE.SCREEN_NAME.getUserReadbleResourceName()));
					}
				}	
			} catch (Exception re) {
				if(re instanceof ResourceException){
					if(((ResourceException)re).getErrorCodeObj() == IAMException.IAMErrorCode.Z112){
						throw re;
					}
				}
				LOGGER.log(Level.SEVERE,"exception during adding screenname",re);
			}
		return screenNameRow;	
	}
	
	/**
	 * Mobile screen names are locked under the SCREEN_NAME resource, so a mobile number and a
	 * username compete for keys in one namespace on the lock server.
	 */
	public static Row addMobileScreenName(HandlerInfo handlerInfo) throws Exception{
		Row screenNameRow = handlerInfo.getRow();
			try {
				String mobileScreenName = (String) screenNameRow.get(Accounts.RESOURCE.MOBILESCREENNAME.MOBILE_SCREEN_NAME.column());
				if( isGeoDCHandlerEnabled() && !isClientPortalUser(handlerInfo) ) {
					if(postLockToDLServer(DLRESOURCE.SCREEN_NAME,mobileScreenName,handlerInfo)) {
						populateDLCache(DLRESOURCE.SCREEN_NAME,mobileScreenName);
					} else {
						throw new IAMException(DLRESOURCE.SCREEN_NAME.getUserReadbleResourceName(),IAMException.IAMErrorCode.Z112, I18NUtil.getMessage("IAM.ERROR.DIFFERENT.REGION",DLRESOURCE.SCREEN_NAME.getUserReadbleResourceName()));
					}
				}	
			} catch (Exception re) {
				if(re instanceof IAMException){
					if(((IAMException)re).getErrorCodeObj() == IAMException.IAMErrorCode.Z112){
						throw re;
					}
				}
				LOGGER.log(Level.SEVERE,"exception during adding mobile screenname",re);
			}
		return screenNameRow;	
	}
	
	/**
	 * The delete handlers never rethrow: a failure to queue the clear is logged, and the delete
	 * itself still goes ahead.
	 */
	public static void deleteUserEmail(HandlerInfo handlerInfo) throws Exception {
		AccountsProto.Account.User.UserEmail emailID = (AccountsProto.Account.User.UserEmail) handlerInfo.getMessage();
			try {
				if( _isGeoDCHandlerEnabled(handlerInfo) ) {
					// This verbose logging is gated by the "debug.delete.mobile" setting, even for
					// email deletes.
					if("true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("debug.delete.mobile", "false"))) {
						LOGGER.log(Level.INFO, "calling schedule task in geo handler for user email:"+emailID.getEmailId());
					}
					// Stripping again means the cleared key matches the one locked in
					// addUserEmail, as long as the strip settings have not changed in between.
					clearDLCache(DLRESOURCE.EMAIL,getStrippedEmail(emailID.getEmailId()));
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,"exception during removing email cache",e);
			}
	}
	
	/**
	 * The key cleared here comes from getOpenIdApl on the stored message, not from the
	 * normalisation that addOpenID applies.
	 */
	public static void deleteOpenID(HandlerInfo handlerInfo) throws Exception {
		AccountsProto.Account.User.OpenId openID = (AccountsProto.Account.User.OpenId) handlerInfo.getMessage();
			try {
				if( _isGeoDCHandlerEnabled(handlerInfo) ) {
					clearDLCache(DLRESOURCE.OPENID,openID.getOpenIdApl());
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,"exception during removing openid cache",e);
			}
	}

	/**
	 * Queues a CLEAR for the domain; clearDLCache also records a POPULATE, so a later rollback in
	 * the same thread restores the entry.
	 */
	public static void deleteDomain(HandlerInfo handlerInfo) throws Exception {
		AccountsProto.Account.Domain domain = (AccountsProto.Account.Domain) handlerInfo.getMessage();
		try {
			if( _isGeoDCHandlerEnabled(handlerInfo) ) {
				if("true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("debug.delete.mobile", "false"))) {
					LOGGER.log(Level.INFO, "calling schedule task in geo handler for domain:"+domain.getDomain());
				}
				clearDLCache(DLRESOURCE.DOMAIN,domain.getDomain());
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"exception during removing domain cache",e);
		}
	}


	/**
	 * When the screen name is flagged as a Zoho email id, the same string is also cleared as an
	 * EMAIL key.
	 */
	public static void deleteScreenName(HandlerInfo handlerInfo) throws Exception {
		AccountsProto.Account.User.ScreenName screenName = (AccountsProto.Account.User.ScreenName) handlerInfo.getMessage();
		try {
			if( _isGeoDCHandlerEnabled(handlerInfo) ) {
				clearDLCache(DLRESOURCE.SCREEN_NAME,screenName.getScreenName());
				if (screenName.getIsZohoEmailId()) {
					clearDLCache(DLRESOURCE.EMAIL,screenName.getScreenName());
				}
			}	
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"exception during removing screenname cache",e);
		}	
	}
	
	/**
	 * Gated like addMobileScreenName, without the migration-mode check.
	 */
	public static void deleteMobileScreenName(HandlerInfo handlerInfo) throws Exception {
		AccountsProto.Account.User.MobileScreenName screenName = (AccountsProto.Account.User.MobileScreenName) handlerInfo.getMessage();
		try {
			if( isGeoDCHandlerEnabled() && !isClientPortalUser(handlerInfo) ) {
				if("true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("debug.delete.mobile", "false"))) {
					LOGGER.log(Level.INFO, "calling schedule task in geo handler for mobile screen name:"+screenName.getMobileScreenName());
				}
				clearDLCache(DLRESOURCE.SCREEN_NAME,screenName.getMobileScreenName());
			}	
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"exception during removing mobile screenname cache",e);
		}	
	}
	
	/**
	 * The new value comes from the column being written, and the old value from the stored
	 * resource read through the URI.
	 */
	public static void updateUserEmail(HandlerInfo handlerInfo) throws Exception{
		String newEmail = (String) handlerInfo.getColumnValue();
		if(newEmail != null && _isGeoDCHandlerEnabled(handlerInfo) ) {
			
			try {
				String oldEmail = getEmailFromMessage(handlerInfo.getURI().GET());
				// The order is: lock the new email first, then clear the old entry and populate
				// the new one. If the lock throws Z112, the old entry is left untouched.
				if (!newEmail.equals(oldEmail)) {
					String strippedNewEmail = getStrippedEmail(newEmail);
					// The blocked-partner check runs on the stripped new email, matching the key
					// used for the lock.
					if(isBlockedPartnerDomain(IAMUtil.getDomainFromEmail(strippedNewEmail))) {
			            throw new IAMException(IAMException.IAMErrorCode.Z116);
			        }
					else if(postLockToDLServer(DLRESOURCE.EMAIL,strippedNewEmail,handlerInfo)) {
						clearDLCache(DLRESOURCE.EMAIL,getStrippedEmail(oldEmail));
						populateDLCache(DLRESOURCE.EMAIL,strippedNewEmail);
					}
				}
			} catch (Exception re) {
				if(re instanceof IAMException && (((IAMException) re).getErrorCodeObj() == IAMException.IAMErrorCode.Z112 || ((IAMException) re).getErrorCodeObj() == IAMException.IAMErrorCode.Z116)) {
					throw re;
				}
				LOGGER.log(Level.SEVERE,"exception during updating email cache",re);
			}	
		}
	}
	
	/**
	 * The raw values are compared first; both are normalised only after they differ. Normalising
	 * them is what makes the keys match the ones addOpenID wrote.
	 */
	public static void updateOpenID(HandlerInfo handlerInfo) throws Exception{
		String newOpenId = (String) handlerInfo.getColumnValue();
		if(newOpenId != null && _isGeoDCHandlerEnabled(handlerInfo) ) {
			
			try {
				AccountsProto.Account.User.OpenId openID = (AccountsProto.Account.User.OpenId) handlerInfo.getURI().GET();
				String oldOpenId = openID.getOpenId();
				if (!newOpenId.equals(oldOpenId)) {
					
					newOpenId = AccountsUtil.computeAutoPermaLink(newOpenId);
					oldOpenId = AccountsUtil.computeAutoPermaLink(oldOpenId);
					if(postLockToDLServer(DLRESOURCE.OPENID,newOpenId,handlerInfo)) {
						clearDLCache(DLRESOURCE.OPENID,oldOpenId);
						populateDLCache(DLRESOURCE.OPENID,newOpenId);
					}
				}
			} catch (Exception re) {
				if(re instanceof IAMException){
					if(((IAMException)re).getErrorCodeObj() == IAMException.IAMErrorCode.Z112){
						throw re;
					}
				}
				LOGGER.log(Level.SEVERE,"exception during removing email cache",re);
			}	
		}
	}
	
	/**
	 * Uses the same lock-then-swap order as updateUserEmail, gated without the migration-mode
	 * check.
	 */
	public static void updateDomain(HandlerInfo handlerInfo) throws Exception{
		String newDomain = (String) handlerInfo.getColumnValue();
		if(newDomain != null && isGeoDCHandlerEnabled() && !isClientPortalUser(handlerInfo)) {
			try {
				AccountsProto.Account.Domain domain = (AccountsProto.Account.Domain) handlerInfo.getURI().GET();
				String oldDomain = domain.getDomain();
				if (!newDomain.equals(oldDomain)) {
					if(postLockToDLServer(DLRESOURCE.DOMAIN,newDomain,handlerInfo)) {
						clearDLCache(DLRESOURCE.DOMAIN,oldDomain);
						populateDLCache(DLRESOURCE.DOMAIN,newDomain);
					}
				}
			} catch (Exception re) {
				if(re instanceof IAMException){
					if(((IAMException)re).getErrorCodeObj() == IAMException.IAMErrorCode.Z112){
						throw re;
					}
				}
				LOGGER.log(Level.SEVERE,"exception during removing email cache",re);
			}	
		}
	}
	
	/**
	 * When the stored screen name is flagged as a Zoho email id, the old name is also cleared
	 * under EMAIL. The new name is populated only under SCREEN_NAME.
	 */
	public static void updateScreenName(HandlerInfo handlerInfo) throws Exception{
		String newScreenName = (String) handlerInfo.getColumnValue();
		if(newScreenName != null && _isGeoDCHandlerEnabled(handlerInfo) ) {
			
			try {
				AccountsProto.Account.User.ScreenName screenName = (AccountsProto.Account.User.ScreenName) handlerInfo.getURI().GET();
				String oldScreenName = screenName.getScreenName();
				if (!newScreenName.equals(oldScreenName)) {
					if(postLockToDLServer(DLRESOURCE.SCREEN_NAME,newScreenName,handlerInfo)) {
						clearDLCache(DLRESOURCE.SCREEN_NAME,oldScreenName);
						populateDLCache(DLRESOURCE.SCREEN_NAME,newScreenName);
						if (screenName.getIsZohoEmailId()) {
							clearDLCache(DLRESOURCE.EMAIL, oldScreenName);
						}
					}
				}
			} catch (Exception re) {
				if(re instanceof IAMException){
					if(((IAMException)re).getErrorCodeObj() == IAMException.IAMErrorCode.Z112){
						throw re;
					}
				}
				LOGGER.log(Level.SEVERE,"exception during removing email cache",re);
			}	
		}
	}
	
	/**
	 * Follows the same lock-then-swap sequence for mobile screen names, keyed under SCREEN_NAME.
	 */
	public static void updateMobileScreenName(HandlerInfo handlerInfo) throws Exception{
		String newScreenName = (String) handlerInfo.getColumnValue();
		if(newScreenName != null && isGeoDCHandlerEnabled() && !isClientPortalUser(handlerInfo)) {
			
			try {
				AccountsProto.Account.User.MobileScreenName screenName = (AccountsProto.Account.User.MobileScreenName) handlerInfo.getURI().GET();
				String oldScreenName = screenName.getMobileScreenName();
				if (!newScreenName.equals(oldScreenName)) {
					if(postLockToDLServer(DLRESOURCE.SCREEN_NAME,newScreenName,handlerInfo)) {
						clearDLCache(DLRESOURCE.SCREEN_NAME,oldScreenName);
						populateDLCache(DLRESOURCE.SCREEN_NAME,newScreenName);
					} else {
						throw new IAMException(DLRESOURCE.SCREEN_NAME.getUserReadbleResourceName(),IAMException.IAMErrorCode.Z112, I18NUtil.getMessage("IAM.ERROR.DIFFERENT.REGION",DLRESOURCE.SCREEN_NAME.getUserReadbleResourceName()));
					}
				}
			} catch (Exception re) {
				if(re instanceof IAMException){
					if(((ResourceException)re).getErrorCodeObj() == IAMException.IAMErrorCode.Z112){
						throw re;
					}
				}
				LOGGER.log(Level.SEVERE,"exception during removing mobile screenname cache",re);
			}	
		}
	}
	
	/**
	 * A key is generated only when the inserted location row names this data center
	 * (case-insensitive match). The configuration reload runs for every location row, and errors
	 * are logged.
	 */
	public static void generateDCPrivateKey(HandlerInfo handlerInfo) throws Exception {
		Row locationRow = handlerInfo.getRow();
		try {
			if(DCLUtil.getLocation()!=null && DCLUtil.getLocation().equalsIgnoreCase((String)locationRow.get(SystemResource.RESOURCE.DCLOCATION.LOCATION.column())))
				generateDCSymmetricKey();
			DCLUtil.reinitConfigurations();
		} catch (Exception re) {
			LOGGER.log(Level.SEVERE,"exception during generating dc key",re);
		}
	}
	
	/**
	 * Guarantees a trailing slash, so a configured value ending in "/v1" becomes "/v1/" and
	 * relative paths such as "email/x" append correctly.
	 */
	public static String getDLServerURL() {
		String iamDLServerURL = AccountsConfiguration.getConfiguration("iam.dlserver.url","http://dlserver.example:8080/DLServer/v1/");
		return iamDLServerURL.endsWith("/")?iamDLServerURL:iamDLServerURL+"/";
	}

	public static boolean isGeoDCUniqueIDGenerationOn() {
		return (boolean) AccountsConfiguration.getConfigurationTyped("iam.dlserver.uidgen.status",false);
	}

	/**
	 * All three checks must pass: the feature is on, the account is not a client-portal account,
	 * and the request is not in DL migration mode.
	 */
	public static boolean _isGeoDCHandlerEnabled(HandlerInfo handlerInfo) {
		return isGeoDCHandlerEnabled() && !isClientPortalUser(handlerInfo) && !isDLMigrationMode(handlerInfo);
	}

	/**
	 * The attribute must equal "true" exactly, case-sensitively. The header checks in
	 * isGeoDCOverriden use Boolean.valueOf, which ignores case.
	 */
	public static boolean isDLMigrationMode(HandlerInfo handlerInfo) {
		if(handlerInfo.getURI().hasAttribute("X-Dl-Migration")) {
			return "true".equals(handlerInfo.getURI().getAttribute("X-Dl-Migration"));
		}
		return false;
	}

	public static boolean isGeoDCHandlerEnabled() {
		return (boolean) AccountsConfiguration.getConfigurationTyped("iam.dlserver.status",false);
	}

	/**
	 * A null URI is never overridden. Otherwise any one of three headers parsing as true triggers
	 * the override: the per-type header, the global header, or the user-migration-mode header.
	 */
	public static boolean isGeoDCOverriden(com.zoho.resource.URI uri, DLRESOURCE resource) {
		return uri != null && (isResourceExcluded(uri, resource.getResourceName()) || Boolean.valueOf(uri.getHeader(OVERRIDE_GEODC_HANDLER)) || Boolean.valueOf(uri.getHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue())));
	}

	private static boolean isResourceExcluded(com.zoho.resource.URI uri, String resource) {
		return Boolean.valueOf(uri.getHeader(OVERRIDE_GEODC_HANDLER_RTYPE_PFX+resource.toLowerCase()));
	}

	/**
	 * Returns true or throws. Status starts as true, so if the server call or its JSON parsing
	 * fails, the exception is logged and the caller proceeds as if the lock were granted.
	 */
	private static boolean  postLockToDLServer(DLRESOURCE resource,String entity, HandlerInfo hInfo) throws ResourceException{
		boolean status = true;
		boolean domainAllowed = true;
		String relativeURL = resource+"/"+entity;
		String response = null;
		String uLocation = null;
		if(!isGeoDCOverriden(hInfo.getURI(), resource)) {
			try {
				// Any non-empty cached location is treated as the entity already being held, and
				// the server is not contacted. The location is kept for the error message.
				String cachedLocation = getFromDCLAgentCache(resource, entity);
				if(cachedLocation != null && !cachedLocation.isEmpty()) {
					status = false;
					uLocation = cachedLocation;
					RedisStats.getInstance(DCL_MODULE_NAME+"_DCLcalls").increment("lock_cache_hit");
				} else {
					// Signed request with the configured timeout and the shared static body. The
					// response must be JSON with a boolean "status".
					response = CSUtil.connectAndPost(getDLServerURL()+relativeURL+"?iscsignature="+SecurityUtil.sign(), getDLServerTimeout(), postBody,null,null,"application/json;charset=UTF-8");
					JSONObject responseJ = new JSONObject(response);
					status = responseJ.optBoolean("status");
					// A missing "is_domain_allowed" keeps the default true, and a missing
					// "location" leaves uLocation null.
					domainAllowed = responseJ.has("is_domain_allowed")?responseJ.optBoolean("is_domain_allowed"):domainAllowed;
					uLocation = responseJ.has("location")?responseJ.optString("location"):null;
				}
			}catch (Exception e) {
				LOGGER.log(Level.SEVERE, "@@DCL E01 :: exception during getting lock for "+relativeURL+" response :: "+response,e);
			}
		} else {
			// When overridden, no lock is requested and status stays true; only a POPULATE is
			// queued. The split is on the first '/', so the entity part keeps any later slashes.
			DCLUpdateTask populateTask = new DCLUpdateTask(DCLUpdateTask.Mode.POPULATE,relativeURL.substring(0, relativeURL.indexOf('/')),relativeURL.substring(relativeURL.indexOf('/') + 1, relativeURL.length()));
			try {
				TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.DCLUpdateExecutor).submitTask(populateTask);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "@@DCL EXE01 Exception while adding task for "+relativeURL+" response :: "+response,e);
			}
		}

		// On refusal the error label depends on the entity's form: email if it parses as an email,
		// otherwise mobile if it parses as a phone number, otherwise username. A known location is
		// appended upper-cased.
		if(!status) {
			if(isDebugModeOn(resource)) {
				LOGGER.log(Level.WARNING,"@@DCL D01 :: could not get lock for "+relativeURL);
			}
			if(IAMUtil.isValid(uLocation)) {
				throw new IAMException(resource.getUserReadbleResourceName(),IAMException.IAMErrorCode.Z112, I18NUtil.getMessage("IAM.ERROR.DIFFERENT.SPECIFIC.REGION", Util.isValidEmailId(entity)?I18NUtil.getMessage("IAM.EMAIL.ADDR"):Util.isValidPhoneNumber(entity)?I18NUtil.getMessage("IAM.MOBILE"):I18NUtil.getMessage("IAM.USERNAME") , uLocation.toUpperCase()));
			}
			throw new IAMException(resource.getUserReadbleResourceName(),IAMException.IAMErrorCode.Z112, I18NUtil.getMessage("IAM.ERROR.DIFFERENT.REGION", Util.isValidEmailId(entity)?I18NUtil.getMessage("IAM.EMAIL.ADDR"):Util.isValidPhoneNumber(entity)?I18NUtil.getMessage("IAM.MOBILE"):I18NUtil.getMessage("IAM.USERNAME")));
		}
		
		// The domain restriction applies only to emails. The compensating CLEAR is stored before
		// U130 is thrown, so a rollback still releases the lock the server just granted.
		if(DLRESOURCE.EMAIL.equals(resource) && !domainAllowed) {
			if(isDebugModeOn(resource)) {
				LOGGER.log(Level.WARNING,"@@DCL D01 :: could not get lock for email domain "+relativeURL);
			}
			storeLockStack(new DCLUpdateTask(DCLUpdateTask.Mode.CLEAR,resource.getResourceName(),entity));
			throw new IAMException(IAMException.IAMErrorCode.U130,I18NUtil.getMessage("IAM.ERROR.SIGNUP.DOMAIN.RESTRICTED.MESSAGE"));
		}
		// Every granted lock, including an overridden one, records a CLEAR so a later rollback can
		// release it.
		storeLockStack(new DCLUpdateTask(DCLUpdateTask.Mode.CLEAR,resource.getResourceName(),entity));
		return status;
	}

	/**
	 * Submits every recorded compensating task except the one whose resource and entity match the
	 * arguments (case-insensitive), so the lock the caller still holds is kept. The list itself is
	 * not emptied here.
	 */
	public static void rollbackLockStack(HandlerInfo handlerInfo,DLRESOURCE resource, String entity) {
		if( _isGeoDCHandlerEnabled(handlerInfo) ){
			com.zoho.resource.URI uri = handlerInfo.getURI();
			if(uri != null) {
				ArrayList<DCLUpdateTask> taskList = (ArrayList<DCLUpdateTask>) ThreadLocalObjects.getThreadLocal(LOCK_STACK);
				if(taskList != null && !taskList.isEmpty()) {
					for(DCLUpdateTask task : taskList) {
						if(task.getResourceType().equalsIgnoreCase(resource.getResourceName()) && task.getIdentifier().equalsIgnoreCase(entity)) {
							// If same lock held, then no need of release.
							continue;
						}
						try {
							LOGGER.log(Level.INFO,"rolling back "+task);
							TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.DCLUpdateExecutor).submitTask(task);
						} catch (Exception ex) {
							LOGGER.log(Level.WARNING,"Exception occured during DCL transaction rollback",ex);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Submits every recorded task, in the order they were stored, with no exclusion. A failure to
	 * submit one is logged and the loop moves on to the next.
	 */
	public static void rollbackFullLockStack(HandlerInfo handlerInfo) {
		if( _isGeoDCHandlerEnabled(handlerInfo) ){
			com.zoho.resource.URI uri = handlerInfo.getURI();
			if(uri != null) {
				ArrayList<DCLUpdateTask> taskList = (ArrayList<DCLUpdateTask>) ThreadLocalObjects.getThreadLocal(LOCK_STACK);
				if(taskList != null && !taskList.isEmpty()) {
					for(DCLUpdateTask task : taskList) {
						try {
							LOGGER.log(Level.INFO,"rolling back "+task);
							TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.DCLUpdateExecutor).submitTask(task);
						} catch (Exception ex) {
							LOGGER.log(Level.WARNING,"Exception occured during DCL transaction rollback",ex);
						}
					}
				}
			}
		}
	}

	/**
	 * Creates the list lazily on the first lock or clear in the thread and appends in call order.
	 * The rollback methods walk it in that same order, not in reverse.
	 */
	private static void storeLockStack(DCLUpdateTask task) {
		if(ThreadLocalObjects.getThreadLocal(LOCK_STACK) == null) {
			ThreadLocalObjects.addToThreadLocal(LOCK_STACK, new ArrayList<DCLUpdateTask>());
		}
		((ArrayList<DCLUpdateTask>) ThreadLocalObjects.getThreadLocal(LOCK_STACK)).add(task);
	}

	/**
	 * Either the global flag or the per-resource flag, for example "iam.dlserver.debug.email",
	 * enables the warning logs.
	 */
	private static boolean isDebugModeOn(DLRESOURCE resource) {
		return (boolean) AccountsConfiguration.getConfigurationTyped("iam.dlserver.debug.all",false) || (boolean) AccountsConfiguration.getConfigurationTyped("iam.dlserver.debug.".concat(resource.getResourceName()),false);
	}

	public static int getDLServerTimeout() {
		return (int) AccountsConfiguration.getConfigurationTyped("iam.dlserver.timeout",5000);
	}

	/**
	 * The key is the resource name, a '/', the SHA-512 hex of the entity and a "_d" suffix. The
	 * entity is not normalised here, so callers must pass the same form used at lock time. It
	 * returns null on a miss, when no node is found, or on error.
	 */
	private static String getFromDCLAgentCache(DLRESOURCE resource, String entity) {
		String value = null;
		try {
			String key = resource.getResourceName()+"/"+IAMUtil.sha512Hex(entity)+"_d";
			Node rNode = JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.DCL_POOL,key);
			if(rNode != null) {
				value = ((RedisNode)rNode).get(key);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"exception during getting from dcl agent cache",e);
		}
		return value;
	}

	/**
	 * EMAIL is chosen when the stripped value still contains '@', and SCREEN_NAME otherwise. If
	 * stripping removed a blocked domain, so that "user@blocked" becomes "user", the value is
	 * looked up as a screen name.
	 */
	public static SystemResourceProto.DCLocation getUserLocation(String emailOrUserName) {
		try {
			if(emailOrUserName == null){
				return null;
			}
			DLRESOURCE dlResource = DLRESOURCE.SCREEN_NAME;
			String strippedEmail = getStrippedEmail(emailOrUserName);
			if(strippedEmail.contains("@")){
				dlResource = DLRESOURCE.EMAIL;
			}
			return _getUserLocation(dlResource, strippedEmail);
		} catch (Exception re) {
			LOGGER.log(Level.SEVERE,"exception during adding email",re);
		}
		return null;
	}
	
	/**
	 * Returns null when the feature is off. getUserLocation has no such check.
	 */
	public static SystemResourceProto.DCLocation getUserLocationFromOpenID(String openID){
		try{
			if(openID == null || !isGeoDCHandlerEnabled()){
				return null;
			}
			return _getUserLocation(DLRESOURCE.SYSTEM_OPENID,openID);
		} catch (Exception re) {
			LOGGER.log(Level.SEVERE,"exception during adding email",re);
		}
		return null;	
	}

	/**
	 * Tries the agent cache first and counts a data_cache_hit. It calls the server only when the
	 * DLServer fanout setting is exactly "true", and returns null on a miss, an unknown location
	 * or an error.
	 */
	public static SystemResourceProto.DCLocation _getUserLocation(DLRESOURCE resource,String entity) {
		try {
			if(entity == null){
				return null;
			}
			String location = getFromDCLAgentCache(resource, entity);
			if(location != null && DCLUtil.getDCLocation(location)!=null) {
				RedisStats.getInstance(DCL_MODULE_NAME+"_DCLcalls").increment("data_cache_hit");
				return DCLUtil.getDCLocation(location);
			}
			if(!AppConfiguration.getConfiguration(DCL_MODULE_NAME,"iam.dlserver.fanout.get", "false").equals("true")){
				return null;
			}
			JSONObject json = new JSONObject(CSUtil.connectAndGet(getDLServerURL()+resource.getResourceName()+"/"+entity+"?iscsignature="+SecurityUtil.sign(), getDLServerTimeout(),null));
			if(json!=null&&json.optBoolean("status")) {
				return DCLUtil.getDCLocation(json.getString("location"));
			}
		} catch (Exception re) {
			LOGGER.log(Level.SEVERE,"exception during getting user location based on"+resource,re);
		}
		return null;
	}

	/**
	 * Sends "direct=true" and returns the whole server response, but only when its status is true;
	 * it returns null otherwise or on error.
	 */
	public static JSONObject getDomain(String domain) {
		try {
			if(domain == null){
				return null;
			}	
			JSONObject json = new JSONObject(CSUtil.connectAndGet(getDLServerURL()+DLRESOURCE.DOMAIN.getResourceName()+"/"+domain+"?iscsignature="+SecurityUtil.sign()+"&direct=true", getDLServerTimeout(),null));
			if(json!=null&&json.optBoolean("status")) {
				return json;
			}
		} catch (Exception re) {
			LOGGER.log(Level.SEVERE,"exception during adding email",re);
		}
		return null;
	}

	/**
	 * Queued asynchronously, with no compensating entry. Rollback only covers what
	 * postLockToDLServer and clearDLCache record.
	 */
	public static void populateDLCache(DLRESOURCE resource,String entity) throws Exception{
		DCLUpdateTask populateTask = new DCLUpdateTask(DCLUpdateTask.Mode.POPULATE,resource.getResourceName(),entity);
		TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.DCLUpdateExecutor).submitTask(populateTask);
	}

	public static void clearDLCache(DLRESOURCE resource,String entity)  throws Exception{
		DCLUpdateTask clearTask = new DCLUpdateTask(DCLUpdateTask.Mode.CLEAR,resource.getResourceName(),entity);
		TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.DCLUpdateExecutor).submitTask(clearTask);
		// The clear is undone by a POPULATE of the same key, so rollbackFullLockStack restores the
		// cache entry.
		storeLockStack(new DCLUpdateTask(DCLUpdateTask.Mode.POPULATE,resource.getResourceName(),entity));
	}

	/**
	 * Generates an RSA key pair and stores it on the present DC location if no key is set yet.
	 * Returns the encoded public key, or null if nothing was stored.
	 */
	public static String generateDCSymmetricKey() {
		String publicKey = null;
		try {
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
			java.security.SecureRandom random = java.security.SecureRandom.getInstance("SHA1PRNG", "SUN");
			keyGen.initialize(2048, random);
			java.security.KeyPair pair = keyGen.generateKeyPair();
			java.security.PrivateKey priv = pair.getPrivate();
			java.security.PublicKey pub = pair.getPublic();
			String privateKey = IAMUtil.BASE64_ENCODE(priv.getEncoded());
			SystemResource.DCLocationURI uri = SystemResource.getDCLocationURI(DCLUtil.getLocation());
			// Starts from the present location's stored data, or from an empty builder if none
			// exists.
			SystemResourceProto.DCLocation.Builder dcLoc = DCLUtil.getPresentLocation()==null?SystemResourceProto.DCLocation.newBuilder():DCLUtil.getPresentLocation().toBuilder();
			// An existing key is never replaced. In that case the new pair is discarded and null
			// is returned.
			if(!dcLoc.hasSymmetricKey()) {
				publicKey = IAMUtil.BASE64_ENCODE(pub.getEncoded());
				// The encoded private key is stored in the salt field and the public key in the
				// symmetric-key field, then both are written through the DC location resource.
				dcLoc.setSalt(privateKey);
				dcLoc.setSymmetricKey(publicKey);
				uri.PUT(dcLoc.build());
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"exception during generating dc symmetric key",e);
		}
		return publicKey;
	}

	public static String getPersistPostBody() {
		return persistPostBody;
	}

	/**
	 * True only when the account type equals CLIENT, ignoring case. A missing account or any error
	 * yields false, so the lock handlers still run.
	 */
	private static boolean isClientPortalUser(HandlerInfo handlerInfo) {
		try {
			DataObject dO = handlerInfo.getDataObject();
			AccountsDataObject ado = (AccountsDataObject) dO;
			AccountsDataObject.IAMAccount acc = ado.getIAMAccount();
			if(acc == null) {
				return false;
			}
			return AccountsConstants.AccountType.CLIENT.toString().equalsIgnoreCase(acc.getAccountType());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"exception during is client portal check",e);
		};
		return false;
	}
	
	private static String getStrippedEmail(String email) {
		String processedEmail = email;
		if((boolean) AccountsConfiguration.getConfigurationTyped("iam.multidc.strip.email",false) && DCLUtil.isBlockedEmailDomain(email)) {
			processedEmail = email.substring(0, email.lastIndexOf('@'));
		}
		return processedEmail;
	}
	
	public static boolean isGoogleIntersititialPageEnabled() {
		return (boolean) AccountsConfiguration.getConfigurationTyped("iam.multidc.location.choice",false);
	}

	/**
	 * Reads the email field from whichever of three message types is passed in. Any other type is
	 * logged and yields null.
	 */
	private static String getEmailFromMessage(Message msg) {
		String oldEmail = null;
		if (msg instanceof AccountsProto.Account.User.UserEmail) {
			oldEmail = ((AccountsProto.Account.User.UserEmail) msg).getEmailId();
		} else if (msg instanceof AccountsProto.Account.User.OpenId) {
			oldEmail = ((AccountsProto.Account.User.OpenId) msg).getEmailId();
		} else if ((Object) msg instanceof AgentResourceProto.ZAID.ZUID.SystemOpenId) {
			oldEmail = ((AgentResourceProto.ZAID.ZUID.SystemOpenId) (Object) msg).getEmailId();
		} else {
			LOGGER.log(Level.SEVERE, "update user email called without predefined resource");
		}
		return oldEmail;
	}
	
	
	public static String getDCLParentURL() {
		return DCLUtil.getParentLocation()!=null?DCLUtil.getParentLocation().getServerUrl():null;
	}
	
	/**
	 * Yields an empty string rather than null when no parent location is configured.
	 */
	public static String getDCLPropagationURL() {
		return getDCLParentURL() != null ? getDCLParentURL()+"/accounts/setDCookie" : "";
	}
	
	/**
	 * String.matches requires the configured regex to match the whole domain. A null domain, or a
	 * pattern that fails to compile, yields false.
	 */
	public static boolean isBlockedPartnerDomain(String domain) {
		try {
			if(domain == null) {
				return false;
			}
			return domain.matches(AccountsConfiguration.getConfiguration("iam.multidc.blockeddomain", "$d"));
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"exception in determining if a remote deployment exists",e);
		}
		return false;
	}
	
	/**
	 * True when the interstitial setting is on and either safe mode is off or the domain is a
	 * blocked partner.
	 */
	public static boolean isInSafeMode(String domain) {
		return isGoogleIntersititialPageEnabled() && (!(boolean) AccountsConfiguration.getConfigurationTyped("iam.multidc.safemode",false) || isBlockedPartnerDomain(domain));
	}

	/**
	 * Replaces the body for all threads; requests already in flight have read the earlier value.
	 */
	public static void setPostBody(String postBody) {
		GeoDCHandler.postBody = postBody;
	}

	public static void setPersistBody(String persistBody) {
		GeoDCHandler.persistPostBody = persistBody;
	}
}
