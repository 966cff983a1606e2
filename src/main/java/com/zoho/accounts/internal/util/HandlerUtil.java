/*
 * Static helpers that resource handlers call while creating or changing accounts. They detect
 * migration modes from request headers and attributes, map identity providers to audit operations
 * and queue account audits, resolve login names and sync group members, validate and hash
 * passwords, mint token strings, and send suspicious-login alerts. Many methods read thread-bound
 * state (URI.getCurrentURI, IAMUtil.getCurrentRequest, IAMUtil.getCurrentUser) instead of taking
 * it as a parameter, so their results depend on the request the calling thread is serving. Methods
 * that take a HandlerInfo read the record being written from its row and data object, and several
 * write attributes back onto its URI for later steps to read. The only mutable static state is the
 * lazily built language-code map.
 */
package com.zoho.accounts.internal.util;

import com.adventnet.iam.AppAccount;
import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.ParentAccountUtil;
import com.adventnet.iam.internal.alert.SendAlert;
import com.adventnet.iam.servlet.PasswordValidator;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsConstants.AuditOperation;
import com.zoho.accounts.AccountsConstants.IdentityProvider;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.PasswordPolicy;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AuditResourceProto;
import com.zoho.accounts.AuditResourceProto.AccountAuditTemplate;
import com.zoho.accounts.agent.AuthUtil;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.dispatcher.UserEmailConfirmationNotificationQueue;
import com.zoho.accounts.internal.AccountAuditQueue;
import com.zoho.accounts.internal.audit.WriteAuditToKafka;
import com.zoho.accounts.internal.signin.SigninUtil;
import static com.zoho.accounts.mail.MailUtil.Generator.RandomCode;
import com.zoho.accounts.mail.SendMail.MailType;
import com.zoho.data.AccountsDataObject;
import com.zoho.data.AccountsDataObject.IAMAccount;
import com.zoho.data.AccountsDataObject.IAMAppAccount;
import com.zoho.data.AccountsDataObject.IAMEmail;
import com.zoho.data.AccountsDataObject.IAMServiceOrg;
import com.zoho.data.AccountsDataObject.IAMServiceOrgSubService;
import com.zoho.data.AccountsDataObject.IAMServiceOrgType;
import com.zoho.data.AccountsDataObject.IAMUser;
import com.zoho.data.AccountsDataObject.IAMUserAllDomainsToken;
import com.zoho.data.AccountsDataObject.IAMUserMobileScreenName;
import com.zoho.data.AccountsDataObject.IAMUserPassword;
import com.zoho.data.AccountsDataObject.IAMUserScreenName;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.ProtoUtil;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.Transferer.Method;
import com.zoho.resource.URI;
import com.zoho.resource.cluster.RedisNode;
import com.zoho.resource.internal.HandlerInfo;
import com.zoho.resource.redis.JedisPoolUtil;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.util.RESTConstants;
import com.zoho.resource.util.RESTUtil;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class HandlerUtil {
	
	private static final Logger LOGGER = Logger.getLogger(HandlerUtil.class.getName());
	
	
	/**
	 * Maps three-letter ISO language codes to two-letter ones. It stays null until
	 * getISOLanguageCode first sees a code longer than two characters, is filled once from the
	 * JVM's available locales, and is never cleared.
	 */
	private static HashMap<String,String> iso3LanguageCodeMap;
	
	/**
	 * The current URI is checked before the passed one. If the current URI's migration header is
	 * "true", the answer is whether its remote IP passes AuthUtil.isIAMIp, so a header from an
	 * outside IP gives false. Only when the current URI is absent or lacks the header does the
	 * passed uri's header decide, and that path has no IP check.
	 */
	public static boolean isUserMigration(URI uri){
		URI currentUri = URI.getCurrentURI();
		if (currentUri != null && "true".equalsIgnoreCase(currentUri.getHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue()))) {
			return AuthUtil.isIAMIp(currentUri.getRemoteIp());
		} else if (uri != null) {
			return "true".equalsIgnoreCase(uri.getHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue()));
		}
		return false;
	}
	
	/**
	 * Whether current uri is of account closure user migration request.
	 */
	public static boolean isCloseAccountMigration(URI uri) {
		return uri != null && "true".equalsIgnoreCase(uri.getHeader(AccountsConstants.Header.CLOSE_ACCOUNT_MIGRATION_MODE.getValue()));
	}
	
	/**
	 * True only when the given uri carries the service-migration header with the value "true", in
	 * any letter case; a null uri gives false.
	 */
	public static boolean isServiceMigrationMigration(URI uri) {
		return uri != null && "true".equalsIgnoreCase(uri.getHeader(AccountsConstants.Header.SERVICE_MIGRATION_MODE.getValue()));
	}
	
	/**
	 * Either source is enough: the current URI's own migration flag, or the cache-migration header
	 * set to "true" on the passed uri.
	 */
	public static boolean isMigrationMode(URI uri) {
		return ((URI.getCurrentURI() != null && URI.getCurrentURI().isMigrationMode()) || (uri != null && "true".equalsIgnoreCase(uri.getHeader(RESTConstants.HTTPHeader.CACHE_MIGRATION))));
	}
	
	public static boolean isDCMigration(URI uri){
		// The attribute is compared through toString, so a Boolean TRUE and the strings "true" and
		// "TRUE" all count as a cross-DC migration.
		return uri != null && uri.getAttribute("user-migration-across-dc") != null && "true".equalsIgnoreCase(((uri.getAttribute("user-migration-across-dc")).toString()));
	}
	
	/**
	 * A client-type account always maps to CSIGN_UP, whatever the provider. Otherwise the numeric
	 * code is resolved to a provider. A code that does not resolve, or a provider with no case
	 * here, falls back to plain SIGN_UP. For example, Google's code on a non-client account gives
	 * GSIGN_UP.
	 */
	public static AccountsConstants.AuditOperation getIdpSignupOperation(int idpCode,AccountsDataObject.IAMAccount iamAccount){
		if(iamAccount != null && AccountsConstants.AccountType.CLIENT.name().equalsIgnoreCase(iamAccount.getAccountType())){
			return AuditOperation.CSIGN_UP;
		}
		AccountsConstants.IdentityProvider idp = AccountsConstants.IdentityProvider.valueOfInt(idpCode);
		if(idp != null) {
			switch(idp){
			case GOOGLE: return AuditOperation.GSIGN_UP;
			case YAHOO: return AuditOperation.YSIGN_UP;
			case FACEBOOK: return AuditOperation.FB_SIGN_UP;
			case LINKEDIN: return AuditOperation.LNK_SIGN_UP;
			case TWITTER: return AuditOperation.TWT_SIGN_UP;
			case AZURE: return AuditOperation.AZR_SIGN_UP;
			case QQ: return AuditOperation.QQ_SIGN_UP;
			case BAIDU: return AuditOperation.BAIDU_SIGN_UP;
			case WEIBO: return AuditOperation.WEIBO_SIGN_UP;
			case DOUBAN: return AuditOperation.DBN_SIGN_UP;
			case ICLOUD: return AuditOperation.ICLD_SIGN_UP;
			case TQ: return AuditOperation.TQ_SIGN_UP;
			case INTUIT: return AuditOperation.INTUIT_SIGN_UP;
			case WECHAT: return AuditOperation.WECHAT_SIGN_UP;
			case SLACK: return AuditOperation.SLACK_SIGN_UP;
			case APPLE: return AuditOperation.APPLE_SIGN_UP;
			default : break;
			}
		}
		return AuditOperation.SIGN_UP;
	}
	
	/**
	 * Derives the client flag from the account type; a null account counts as non-client.
	 */
	public static AccountsConstants.AuditOperation getIdpSigninOperationForTokenPair(AccountsConstants.IdentityProvider idp, IAMAccount iamAccount, boolean isSSOMobileApp){
		return getIdpSigninOperationForTokenPair(idp, (iamAccount != null && AccountsConstants.AccountType.CLIENT.name().equalsIgnoreCase(iamAccount.getAccountType())), isSSOMobileApp);
	}
	
	/**
	 * The client flag wins over the provider. The mobile flag picks the *_MOB variant of each
	 * operation. A null provider, or one with no case here, falls back to SIGN_IN or SIGN_IN_MOB.
	 */
	public static AccountsConstants.AuditOperation getIdpSigninOperationForTokenPair(AccountsConstants.IdentityProvider idp, boolean isClient, boolean isSSOMobileApp){
		if(isClient){
			return isSSOMobileApp ? AuditOperation.CSIGN_IN_MOB : AuditOperation.CSIGN_IN;
		}
		if(idp != null){
			switch(idp){
			case GOOGLE: return isSSOMobileApp ? AuditOperation.GSIGN_IN_MOB : AuditOperation.GSIGN_IN;
			case YAHOO: return isSSOMobileApp ? AuditOperation.YSIGN_IN_MOB : AuditOperation.YSIGN_IN_MOB;
			case FACEBOOK: return isSSOMobileApp ? AuditOperation.FB_SIGN_IN_MOB : AuditOperation.FB_SIGN_IN;
			case LINKEDIN: return isSSOMobileApp ? AuditOperation.LNK_SIGN_IN_MOB : AuditOperation.LNK_SIGN_IN;
			case TWITTER: return isSSOMobileApp ? AuditOperation.TWT_SIGN_IN_MOB : AuditOperation.TWT_SIGN_IN;
			case AZURE: return isSSOMobileApp ? AuditOperation.AZR_SIGN_IN_MOB : AuditOperation.AZR_SIGN_IN;
			case QQ: return isSSOMobileApp ? AuditOperation.QQ_SIGN_IN_MOB : AuditOperation.QQ_SIGN_IN;
			case BAIDU: return isSSOMobileApp ? AuditOperation.BAIDU_SIGN_IN_MOB : AuditOperation.BAIDU_SIGN_IN;
			case WEIBO: return isSSOMobileApp ? AuditOperation.WEIBO_SIGN_IN_MOB : AuditOperation.WEIBO_SIGN_IN;
			case DOUBAN: return isSSOMobileApp ? AuditOperation.DBN_SIGN_IN_MOB : AuditOperation.DBN_SIGN_IN;
			case ICLOUD: return isSSOMobileApp ? AuditOperation.ICLD_SIGN_IN_MOB : AuditOperation.ICLD_SIGN_IN;
			case TQ: return isSSOMobileApp ? AuditOperation.TQ_SIGN_IN_MOB : AuditOperation.TQ_SIGN_IN;
			case INTUIT: return isSSOMobileApp ? AuditOperation.INTUIT_SIGN_IN_MOB : AuditOperation.INTUIT_SIGN_IN;
			case WECHAT: return isSSOMobileApp ? AuditOperation.WECHAT_SIGN_IN_MOB : AuditOperation.WECHAT_SIGN_IN;
			case SLACK: return isSSOMobileApp ? AuditOperation.SLACK_SIGN_IN_MOB : AuditOperation.SLACK_SIGN_IN;
			case APPLE: return isSSOMobileApp ? AuditOperation.APPLE_SIGN_IN_MOB : AuditOperation.APPLE_SIGN_IN;
			case SAML: return isSSOMobileApp ? AuditOperation.SAML_SIGN_IN_MOB : AuditOperation.SAML_SIGN_IN;
			case ZOHO: return isSSOMobileApp ? AuditOperation.SIGN_IN_MOB : AuditOperation.SIGN_IN;
			
			default : break;
			}
		}
		return isSSOMobileApp ? AuditOperation.SIGN_IN_MOB : AuditOperation.SIGN_IN;
	}
	
	
	/**
	 * The thread's current ticket takes precedence as the token digest. Only when there is none is
	 * the digest already on the builder reused, and the other overload then sets it back
	 * unchanged.
	 */
	public static void auditUserAccessAccount(AccountsConstants.AuditOperation aO, AuditResourceProto.AccountAuditTemplate.Builder accAuditBuilder, URI uri, boolean isClientPortal) throws Exception {
		String ticket = IAMUtil.getCurrentTicket();
		String tokenDigest = ticket != null ? ticket : accAuditBuilder.getTokenDigest();
		auditUserAccessAccount(aO, accAuditBuilder, uri, tokenDigest, isClientPortal);
	}
	/**
	 * The URI's IP, user agent and referrer, where it has them, fill only the fields still empty
	 * on the builder. Without an app name that resolves to a service, the app id falls back to
	 * AaaServer.
	 */
	public static void auditUserAccessAccount(AccountsConstants.AuditOperation aO, AccountAuditTemplate.Builder accAuditBuilder, URI uri, String authToken, boolean isClientPortal) {
		// The token digest and operation id are always overwritten. Other fields are filled only
		// when they are still empty.
		accAuditBuilder.setTokenDigest(authToken);
		accAuditBuilder.setOperationId(AccountsConstants.AuditOperation.getOperationId(aO));
		// A null uri is replaced by the thread's current URI. If that is also null, no request
		// details are copied.
		uri = (uri == null) ? URI.getCurrentURI() : uri;
		String appName = null;
		if(uri != null) {
			appName = uri.getRemoteAppName();
			if(!com.adventnet.iam.internal.Util.isValid(accAuditBuilder.getIpAddress()) && uri.getRemoteIp() != null){
				accAuditBuilder.setIpAddress(uri.getRemoteIp());
			}
			if(!com.adventnet.iam.internal.Util.isValid(accAuditBuilder.getUserAgent()) && uri.getHeader("User-Agent") != null){
				accAuditBuilder.setUserAgent(uri.getHeader("User-Agent"));
			}
			if(!com.adventnet.iam.internal.Util.isValid(accAuditBuilder.getReferrer()) && uri.getHeader("Referer") != null){
				accAuditBuilder.setReferrer(uri.getHeader("Referer"));
			}
		}
		if(!accAuditBuilder.hasAppId()){
			// getServiceId returns -1 for an unknown or null app name, which triggers the
			// fallback.
			int appId = (ProtoUtil.getServiceId(appName) != -1) ? ProtoUtil.getServiceId(appName) : ProtoUtil.getServiceId("AaaServer");	
			accAuditBuilder.setAppId(appId);
		}
		// When the URI carries the attribute "arm.only.exclude.sql" set to "true", the user agent
		// is tagged as a scheduler run: an empty agent becomes "SCHEDULER", and an agent of
		// "Mozilla" becomes "Mozilla / SCHEDULER". The record is then sent field by field to the
		// Kafka sign-out writer instead of the account audit queue.
		if(uri != null && uri.hasAttribute("arm.only.exclude.sql") && "true".equalsIgnoreCase(String.valueOf((Object) uri.getAttribute("arm.only.exclude.sql")))) {
			if(!com.adventnet.iam.internal.Util.isValid(accAuditBuilder.getUserAgent())){
				accAuditBuilder.setUserAgent("SCHEDULER");
			}
			else{
				accAuditBuilder.setUserAgent(accAuditBuilder.getUserAgent()+ " / SCHEDULER");
			}
			WriteAuditToKafka.enqSignOutAudit(accAuditBuilder.getZuid(), accAuditBuilder.getCreatedTime(), aO.dbValue(),accAuditBuilder.getIpAddress(), accAuditBuilder.getReferrer(),accAuditBuilder.getAppId(), accAuditBuilder.getUserAgent(), accAuditBuilder.getTokenDigest(), isClientPortal);
		} else {
			// In every other case the built proto is queued together with its operation.
			AccountAuditQueue.enQueueAccountAudit(accAuditBuilder.build(), aO, isClientPortal);
		}
	}
	
	/**
	 * The first name always starts the result. The last name is added after a single space only
	 * when it is non-empty: ("Ana", "Li") gives "Ana Li", while ("Ana", null) and ("Ana", "") both
	 * give "Ana".
	 */
	public static String getUserFullName(String first_name, String last_name) {

		StringBuilder retStr = new StringBuilder(first_name);
		if (last_name != null && !last_name.isEmpty()) {
			retStr.append(" ").append(last_name);
		}
		return retStr.toString();
	}

	/**
	 * Tries screen names first and prefers a Zoho email id; otherwise it takes the last login
	 * name. Without one, the emails are read: the primary wins; otherwise it takes the last
	 * one.
	 */
	public static String getLoginName(String zaid,String zuid) throws ResourceException{
		// Fetches only the screen names flagged as a login name or as an email id, so other screen
		// names never reach the loop.
		AccountsProto.Account.User.ScreenName[] sns = Accounts.getScreenNameURI(zaid, zuid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.SCREENNAME.IS_LOGIN_NAME,true).or(new Criteria(Accounts.RESOURCE.SCREENNAME.IS_ZOHO_EMAIL_ID,true))).build().GETS();
		if(sns != null && sns.length > 0){
			String emailId = null;
			for(AccountsProto.Account.User.ScreenName screenName : sns){
				if(screenName.getIsZohoEmailId()){
					emailId = screenName.getScreenName();
					break;
				} else {
					emailId = screenName.getScreenName();
				}
			}
			return emailId;
		}
		AccountsProto.Account.User.UserEmail[] ues = Accounts.getUserEmailURI(zaid, zuid).GETS();
		if(ues != null && ues.length > 0){
			String emailid = null;
			for(AccountsProto.Account.User.UserEmail ue : ues){
				emailid = ue.getEmailId();
				if(ue.getIsPrimary()){
					break;
				}
			}
			return emailid;
		}
		// Reached only when the user has no matching screen names and no emails.
		return null;
	}

	public static void syncUserDetailsToGroupMember(String zaid, IAMUser userRow) throws ResourceException {
		try {
			// The login name is looked up with the zaid stored on the user row, while the group
			// member URI below uses the zaid argument.
			String loginName = HandlerUtil.getLoginName((String) userRow.get("zaid"), userRow.getZuid());
			String fullName = HandlerUtil.getUserFullName(userRow.getFirstName(),userRow.getLastName());
			Accounts.GroupMemberURI memberURI = Accounts.getGroupMemberURI(zaid, "_@DOUBLE_SLASH@", userRow.getZuid());
			AccountsProto.Account.Group.GroupMember member = AccountsProto.Account.Group.GroupMember.newBuilder()
						.setFullName(fullName)
						.setDisplayName(userRow.getDisplayName())
						.setLoginName(loginName)
						.build();
            memberURI.PUT(member);
		} catch (ResourceException e) {
			// A102 means the user has no group member record. It is logged at FINE and swallowed,
			// so the caller does not fail; any other error is rethrown.
			if(e.getErrorCodeObj() == ResourceException.ResourceErrorCode.A102) {
				LOGGER.log(Level.FINE,"Not found while updating groupmmeber Zaid : {0}User : {1}",new Object[]{zaid,userRow.getZuid()});
			} else {
				throw e;
			}
		}
	}
	
    /**
     * Null input and codes of two characters or fewer are returned unchanged. Longer codes are
     * lowercased and looked up: "ENG" becomes "eng" and maps to "en". A three-letter code that no
     * available locale reports falls back to the default language.
     */
    public static String getISOLanguageCode(String language) {
        if (language != null && language.length() > 2) {
            if(iso3LanguageCodeMap == null) {
                Locale[] locales = Locale.getAvailableLocales();
                iso3LanguageCodeMap = new HashMap<>(locales.length);
                for (Locale l : locales) {
                    // Locales with an empty three-letter code are left out, so the empty string
                    // never becomes a key.
                    if(l.getISO3Language() != null && !l.getISO3Language().isEmpty()) {
                        iso3LanguageCodeMap.put(l.getISO3Language(), l.getLanguage());
                    }
                }
            }
            String lowerCaseLang = language.toLowerCase();
            if(iso3LanguageCodeMap.containsKey(lowerCaseLang)) {
                return iso3LanguageCodeMap.get(lowerCaseLang);
            }
            return com.adventnet.iam.internal.Util.getDefaultLanguage();
        } 
        else {
            return language;
        }
    }
	/**
	 * Converts an IP literal to the raw address bytes of the resolved InetAddress: 4 bytes for
	 * IPv4 and 16 for IPv6.
	 */
	public static byte[] getAddressInBytes(String ip) throws UnknownHostException {
		return RESTUtil.getInetAddressByIPAddress(ip).getAddress();
	}
	
    public static String getIPAddressFromURI() {
        // Returns an empty string instead of null when there is no current URI, no remote request,
        // or an IP that Util.isValid rejects.
        String ipAddress = ( (URI.getCurrentURI() != null) && (URI.getCurrentURI().hasRemoteRequest()) ) ? URI.getCurrentURI().getRemoteRequest().getIpAddress() : null;
        return com.adventnet.iam.internal.Util.isValid(ipAddress) ? ipAddress : "";
    }

    public static boolean isSOIDGroupEnabled(int type) {
    		// Returns false when the type does not resolve to an org type. Otherwise it reads the
    		// per-service setting "soid.org.migration", which defaults to "false".
    		AccountsConstants.OrgType sot = AccountsConstants.OrgType.valueOf(type, true, false);
		return (sot != null && "true".equalsIgnoreCase(AppConfiguration.getConfiguration(sot.getServiceName(), "soid.org.migration", "false")));
	}
    
	public static boolean isSSOPRequest(){
		HttpServletRequest currentRequest = IAMUtil.getCurrentRequest();
		// True only when the current servlet request's path ends with "/ssop.zp"; without a
		// current request it is false.
		return (currentRequest != null && currentRequest.getRequestURI().endsWith("/ssop.zp"));
	}

	/**
	 * Returns null when no service has this id.
	 */
	public static String getServiceName(int serviceID) {
		Service service = com.adventnet.iam.internal.Util.SERVICEAPI.getService(serviceID);
		if(service != null){
			return service.getServiceName();
		}
		return null;
	}
	
	/**
	 * Calls that are not remote requests are always allowed. A remote call is allowed only when
	 * the current user's ZUID, turned into a string, equals zuid exactly: 123 matches "123" but
	 * not "0123". Anything else throws A101.
	 */
	public static void checkAuthorization(HandlerInfo handlerInfo, String zuid) throws IAMException {
		boolean isAuthorized = false;
		if(handlerInfo.getURI().isRemoteRequest()) {
		    User user = IAMUtil.getCurrentUser();
		    if(user != null && String.valueOf(user.getZUID()).equals(zuid)) {
		    	isAuthorized = true;
		    }
		} else {
			isAuthorized = true;
		}
		if(!isAuthorized) {
			throw new IAMException(IAMException.IAMErrorCode.A101);
		}
	}
	
	
	/**
	 * For zuid "42" the key is "42_tcnt". incrementTicketCount builds its Redis key through this
	 * method, so both always agree.
	 */
	public static String getTicketCountKey(String zuid){
		return zuid + "_tcnt";
	}
    public static void updateUserEmailConfirmStatusToCrmAndCampaign(AccountsInternalConst.UserDetailsSyncUseCases usecase, String emailId, String unSubEmails, String country) {
		// The client IP comes from the current servlet request, if there is one; otherwise it
		// stays null.
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		String ipAddress = null;
		if (request != null) {
			ipAddress = request.getRemoteAddr();
		}
		UserEmailConfirmationNotificationQueue uEC = new UserEmailConfirmationNotificationQueue(usecase, emailId, unSubEmails, country, ipAddress);
		// A delay of 0 schedules the notification to run as soon as the executor can take it.
		pushToConfirmationQueue(uEC, 0);
	}
    
	/**
	 * The delay is in seconds. Any failure to get the executor or to schedule the task is logged
	 * at SEVERE and swallowed, so callers never see it.
	 */
	public static void pushToConfirmationQueue(UserEmailConfirmationNotificationQueue uEC,int time) {
		try {
			TaskExecutor executor = TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.NotificationExecutor);
			executor.scheduleTaskDelay(uEC, time, TimeUnit.SECONDS);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while notifying account confirmation to CRM ::", e);
		}
	}
	public static AuthHeader getCurrentAuthHeader(URI uri) {
	    AuthHeader header = uri.getAuthHeader();
		// Falls back to the thread's current auth header when the URI's header is missing or lacks
		// a zaid or zuid. If no current header exists, the URI's own header is returned as it is,
		// which may be null or incomplete.
		if(header == null || header.getZaid() == null || header.getZuid() == null){
			if(AccountsUtil.getCurrentAuthHeader() != null){
				header = AccountsUtil.getCurrentAuthHeader();
			}
		}
		return header;
	}
	  /**
	   * Either returns true or throws; it never returns false. ignoreACL short-circuits even
	   * before the null-user check. Callers inside an app account of the ACCOUNTS org type skip
	   * every further check. Otherwise IAM administrator roles pass. For org users, the org policy
	   * must allow changing the primary email or adding a secondary one, depending on primary, and
	   * the optional role validation must also pass. For non-org users, only the user themself may
	   * act when role validation is switched on.
	   */
	  public static boolean checkEmailPolicy(long currentUserZUID,User user,String emailIdGoingToAdd,boolean primary,boolean ignoreACL) throws Exception {
			if(ignoreACL){
				return true;
			}
		    if(user == null) {
		      throw new IAMException(IAMException.IAMErrorCode.U101);
		    }
		    AppAccount appaccount = null;
		    appaccount = IAMUtil.getCurrentAppAccount();
		    if(appaccount == null || appaccount.getOrgType() != AccountsConstants.OrgType.ACCOUNTS.getType())
		    {
		      // A currentUserZUID of -1 means "use the thread's current user" instead of loading a
		      // user by id.
		      User currentUser = (currentUserZUID!=-1) ? com.adventnet.iam.internal.Util.USERAPI.getUser(currentUserZUID) : IAMUtil.getCurrentUser(); 
		      
		      String[] roles = {"IAMAdmininistrator","IAMSupportAdmin"};
		      if(com.adventnet.iam.internal.Util.isUserinIAMRole(currentUser,roles))
		      {
		        return true;
		      }
		      
		      if(user.isOrgUser()) {
		        if(currentUser == null) {
		          throw new IAMException(IAMException.IAMErrorCode.ACL01);
		        }
		        Org org = com.adventnet.iam.internal.Util.ORGAPI.getOrg(user.getZOID());
		        OrgPolicy policy = com.adventnet.iam.internal.Util.ORGAPI.getOrgPolicy(org.getZOID());
		        if(primary && !IAMUtil.checkPolicy(currentUser, org, policy, OrgPolicy.Policy.CHANGE_PRIMARY_EMAIL.getName()))
		        {
		          throw new IAMException(IAMException.IAMErrorCode.OP107);
		        } else if(!primary && !IAMUtil.checkPolicy(currentUser, org, policy, OrgPolicy.Policy.ADD_SECONDARY_EMAIL.getName())) 
		        {
		          throw new IAMException(IAMException.IAMErrorCode.OP108);
		        }
		        if(CSPersistenceAPIImpl.isNeededAPIAccessUserRoleValidation() 
		            && !CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(currentUser, user, true, true)) {
		          throw new IAMException(IAMException.IAMErrorCode.ACL01);
		        }
		        
		      }
		      else if(CSPersistenceAPIImpl.isNeededAPIAccessUserRoleValidation() 
		            && (currentUser == null || (currentUser.getZUID() != user.getZUID()))) 
		      {
		          throw new IAMException(IAMException.IAMErrorCode.ACL01);
		      }
		    }
		    return true;
		  }
	  /**
	   * Finds the directory app account that owns the changed member and passes it the lists of
	   * notified and conflicting members. Both lists come from URI attributes, and the method
	   * returns early when both are absent. Every exception is logged at WARNING and swallowed, so
	   * a failed notification never fails the handler.
	   */
	  public static void notifyDirectoryAccountUsers(HandlerInfo handlerInfo, boolean isServiceOrg) {
		  try {
				URI uri = handlerInfo.getURI();
				List<String> usersList = (List) uri.getAttribute("directoryaccount.notify.mem.list");
				List<String> conflictUsersList = (List) uri.getAttribute("directoryaccount.notify.conflictmem.list");
				if (usersList == null && conflictUsersList == null) {
					return;
				}

				Row memberRow = handlerInfo.getRow();
				AccountsDataObject adO = (AccountsDataObject) handlerInfo.getDataObject();
				int orgType = -1;
				String childZaaidStr = null;
				String directoryIDStr = null;

				if (isServiceOrg) {
					// Walks the related rows from the member row up to the sub-service, the
					// service org and the org type. The directory id, child id and org type are
					// read from those rows.
					IAMServiceOrgSubService subServiceOrg = new IAMServiceOrgSubService(
							adO.getRow(AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.sqlname(), memberRow));
					IAMServiceOrg serviceOrg = new IAMServiceOrg(
							adO.getRow(AccountsInternal.RESOURCE.SERVICEORG.sqlname(), subServiceOrg.getRow()));
					IAMServiceOrgType serviceOrgType = new IAMServiceOrgType(
							adO.getRow(AccountsInternal.RESOURCE.SERVICEORGTYPE.sqlname(), serviceOrg.getRow()));
					directoryIDStr = subServiceOrg.getDirectoryZaaid();
					childZaaidStr = serviceOrg.getZsoid();
					orgType = serviceOrgType.getOrgType();
				} else {
					Row appAccountServiceRow = adO.getRow(Accounts.RESOURCE.APPACCOUNTSERVICE.sqlname(), memberRow);
					Row appAccountRow = adO.getRow(Accounts.RESOURCE.APPACCOUNT.sqlname(), appAccountServiceRow);
					IAMAppAccount iamAppAccount = new IAMAppAccount(appAccountRow);
					directoryIDStr = iamAppAccount.getDirectoryZaaid();
					childZaaidStr = iamAppAccount.getZaaid();
					// An app account with no service type is treated as BCOrgType.
					orgType = (iamAppAccount.getServiceType() != null) ? iamAppAccount.getServiceType()
							: AccountsConstants.OrgType.BCOrgType.getType();
				}

				// -1 stands for "no current user" when passed to notifyAppAccount.
				long currentUserZuid = (IAMUtil.getCurrentUser() != null) ? IAMUtil.getCurrentUser().getZUID() : -1;
				long directoryID = IAMUtil.getLong(directoryIDStr);

				AppAccount directoryAppAccount = com.adventnet.iam.internal.Util.appAccountVOAPI.getAppAccount(AccountsConstants.OrgType.DIRECTORY.getType(), directoryID);

				ParentAccountUtil.notifyAppAccount(directoryAppAccount, orgType, IAMUtil.getLong(childZaaidStr), usersList, conflictUsersList, currentUserZuid);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, null, e);
			}
	  }
	  
	public static String generateADToken(HandlerInfo handlerInfo, String zaid, String zuid) throws Exception {
		// The MD5 covers zaid, zuid, a fixed label, the current millis and a random code, so two
		// calls in the same millisecond still differ.
		String suffixToken = CodecUtil.md5(zaid, zuid, "adt.accounts.example", (System.currentTimeMillis()+""), RandomCode.generate());
		String rawADToken = zuid+"-"+suffixToken;
		String encryptedADToken = CryptoUtil.encrypt("iamsecret", rawADToken);
		// The encrypted "zuid-suffix" form goes only into the URI attribute "_adt" for later
		// handler steps. The caller gets just the suffix.
		handlerInfo.getURI().addAttribute("_adt", encryptedADToken);
		return suffixToken;
	}
	
	public static String generateBDToken(HandlerInfo handlerInfo, String zaid, String zuid, String iamUserADTToken, String iamUserBDTDomain) throws Exception {
		// The raw token stays on the URI as "_bdt". The returned value is the SHA-512 hex of the
		// ADT token followed by that raw token, so the raw token can only be matched by someone
		// who also has the ADT token.
		String rawBDToken = CodecUtil.sha512Hex(zaid, zuid, iamUserBDTDomain, (System.currentTimeMillis()+""), RandomCode.generate());
		handlerInfo.getURI().addAttribute("_bdt", rawBDToken);
		String digestBDToken = CodecUtil.sha512Hex(iamUserADTToken, rawBDToken);
		return digestBDToken;
	}
	
	public static String generateTokenPairAuthToken(String zaid, String zuid, String iamUserADTToken, String iamUserTTDomain) throws Exception {
		String adtPrefix = CodecUtil.sha512Hex(iamUserADTToken).substring(0, 8);
		String digest = CodecUtil.md5(zaid, zuid, iamUserTTDomain, (System.currentTimeMillis()+""), RandomCode.generate());
		// The format is zuid, then the first 8 hex characters of the ADT token's SHA-512, then the
		// MD5 digest, joined by hyphens. For zuid 42 that is "42-" followed by 8 hex characters,
		// "-" and the digest. This ties the token to its ADT without embedding the ADT.
		return zuid+"-"+adtPrefix+"-"+digest;
	}

	/**
	 * Empty or invalid tokens pass silently. A token that matches the configured monitor pattern
	 * list is never deleted: the method logs the caller's IP, user agent and referrer, when a
	 * request exists, and throws TPT100.
	 */
	public static void monitorTicketDelete(String token) throws Exception {
		if(com.adventnet.iam.internal.Util.isValid(token)) {
    		if(AccountsConfiguration.MONITOR_TICKETS_PATTERN.checkCommaSpearatedList(token, false)) {
    			HttpServletRequest request = IAMUtil.getCurrentRequest();
    			String ip = "";
    			String userAgent = "";
    			String referrer = "";
    			if(request != null){
    				ip = request.getRemoteAddr();
    				userAgent = request.getHeader("User-Agent");
    				referrer = request.getHeader("Referer");
    			}
    			LOGGER.log(Level.WARNING, "Monitor ticket can''t be deleted  IP : {0}, UserAgent : {1}, Referrer : {2}", new Object[] {ip, userAgent, referrer});
    			throw new IAMException(IAMException.IAMErrorCode.TPT100);
    		}
		}
	}
	
	/**
	 * Returns the value to store for a new password and stamps the password row. Under any
	 * migration the input is returned as it is, and the row is left unchanged. Otherwise the
	 * password may first be checked against a password policy, and is then bCrypt-hashed. The
	 * row's salt is cleared and its modified time set to now.
	 */
	public static String checkPassword(String password, HandlerInfo handlerInfo) throws Exception {
    	URI pUri = handlerInfo.getURI();
    	Row row = handlerInfo.getRow();
    	IAMUserPassword up = new IAMUserPassword(row);
		if (pUri != null) {
			// Logging on the URI is turned off before anything else, since the rest of the method
			// handles the plain password.
			pUri.disableLog(true);
		}
		if ((URI.getCurrentURI() != null && URI.getCurrentURI().isMigrationMode()) 
				|| HandlerUtil.isUserMigration(pUri) || HandlerUtil.isDCMigration(handlerInfo.getURI())) {
			return password;
		}
		DataObject dO = handlerInfo.getDataObject();
		Row userRow = dO.getRow(Accounts.RESOURCE.USER.sqlname(), handlerInfo.getRow());
		IAMAccount account = new IAMAccount(dO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(),userRow));
		IAMUser user = new IAMUser(userRow);
		AuthUtil.AllowedHashFunctions hash = null;
		if (pUri != null) {
			String passHashFunction = (String) pUri.getAttribute("password-hash-function");
			hash = AuthUtil.AllowedHashFunctions.getInstanceByName(passHashFunction);
		}
		// The strength check runs only when there is a URI and no explicit hash function was
		// named. The request must not be in migration mode, the password must not be one-time, and
		// the current request must not carry "passwordcheck.skip" set to "true".
		if (pUri != null && hash == null && !pUri.isMigrationMode() && (!up.getIsOneTimePassword())
				&& !(IAMUtil.getCurrentRequest() != null && "true".equals(IAMUtil.getCurrentRequest().getAttribute("passwordcheck.skip")))) {
			long zoid = IAMUtil.getLong(account.getZaid());
			long zuid = IAMUtil.getLong(user.getZuid());
			PasswordPolicy passwordPolicy = null;
			// A POST that creates a user takes the org's default auth-domain policy. A change on
			// the password resource takes the first policy of the user's ordered list. Any other
			// resource keeps the policy null.
			if (pUri.getResourceType().equalsIgnoreCase(Accounts.RESOURCE.USER.table()) && handlerInfo.getOperationType() == Method.POST) {
				passwordPolicy = Accounts.getPasswordPolicyURI(zoid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).GET();
			} else if (pUri.getResourceType().equalsIgnoreCase(Accounts.RESOURCE.PASSWORD.table())) {
				ArrayList<PasswordPolicy> pps = CSPersistenceAPIImpl.getAllPasswordPoliciesInOrder(zoid, zuid);
				if (pps != null && pps.size() > 0) {
					passwordPolicy = pps.get(0);
				}
			}
			PasswordValidator validator = null;
			User usr = com.adventnet.iam.internal.Util.USERAPI.getUser(zuid);
			Map<String, Object> data = new HashMap<>();
			// A user not yet saved has no User object, so the sign-up email, or else the phone
			// number, and the screen name are read from the rows being written and passed to the
			// validator.
			if (usr == null) {
				if(dO.containsTable(Accounts.RESOURCE.USEREMAIL.sqlname())) {
					IAMEmail iamEmail = new IAMEmail(dO.getRow(Accounts.RESOURCE.USEREMAIL.sqlname(), userRow));
					data.put("signup_email", iamEmail.getEmailId());
				} 
				else if(dO.containsTable(Accounts.RESOURCE.MOBILESCREENNAME.sqlname())) {
					IAMUserMobileScreenName iamMobileScreen = new IAMUserMobileScreenName(dO.getRow(Accounts.RESOURCE.MOBILESCREENNAME.sqlname(), userRow));
	                data.put("signup_email", new UserPhone(iamMobileScreen.getMobileScreenName()).getPhoneNumber());
				}
				if (dO.containsTable(Accounts.RESOURCE.SCREENNAME.sqlname())) {
					IAMUserScreenName iamUserScreenName = new IAMUserScreenName(dO.getRow(Accounts.RESOURCE.SCREENNAME.sqlname(), userRow));
					data.put("user_name", iamUserScreenName.getScreenName());
				}
			} else {
				data.put("user", usr);
			}
			// Minimum password age applies only when a user changes their own password as a
			// non-admin org member. It is cleared for non-org users, org admins, IAM administrator
			// roles, or when another user makes the change.
			if (usr != null && passwordPolicy != null) {
				if (passwordPolicy.getPasswordMinimumAge() > 0) {
					AccountsProto.Account.AuthDomain.PasswordPolicy.Builder ppBuilder = 
											AccountsProto.Account.AuthDomain.PasswordPolicy.newBuilder(passwordPolicy);
                    User currentUser = IAMUtil.getCurrentUser();
                    if (!usr.isOrgUser() || usr.isOrgAdmin() || com.adventnet.iam.internal.Util.isUserinIAMRole(usr, new String[] {"IAMAdmininistrator","IAMSupportAdmin"}) 
                    						|| (currentUser != null && (usr.getZUID()!=currentUser.getZUID()))) {
                    	ppBuilder.clearPasswordMinimumAge();
                    }
                    passwordPolicy = ppBuilder.build();
				}
			}
			validator = new PasswordValidator(password, passwordPolicy, data);
			// On a weak password, the policy is stored on the request for the error page. The
			// first validator error code becomes the exception, with its localized message.
			if (validator.isPasswordWeak()) {
				if(IAMUtil.getCurrentRequest() != null && passwordPolicy != null) {
					IAMUtil.getCurrentRequest().setAttribute("PASSWORD_POLICY_ERROR_MESSSAGE", passwordPolicy);
				}
				LOGGER.log(Level.WARNING, "password identified weak for ZUID : {0}, ErrorCodes : {1} ", new Object[]{zuid, validator.getErrorCodes().toString()});
				throw new IAMException(validator.getErrorCodes().get(0)).setLocalizedMessage(PasswordValidator.getErrorMessage(IAMUtil.getCurrentRequest(), validator.getErrorCodes().get(0), passwordPolicy));
			}
			// The strength score goes onto the URI for later steps to read. It is set only when
			// the check ran.
			pUri.addAttribute("password.strength", validator.getPasswordStrength());
		}
		String digValue = CodecUtil.bCrypt(password);
		if(hash != null){
			// With a named hash function, the bCrypt digest is prefixed with the shared prefix and
			// the function's number, giving "prefix-N-digest".
			digValue = AuthUtil.AllowedHashFunctions.getPrefix() + "-" + hash.getHashInt() + "-" + digValue;
		}
	
		handlerInfo.getRow().set(Accounts.RESOURCE.PASSWORD.SALT.column(), null);
		handlerInfo.getRow().set(Accounts.RESOURCE.PASSWORD.MODIFIED_TIME.column(), System.currentTimeMillis());
		return digValue;
    }
	
	/**
	 * Any user or DC migration always allows the mode. Otherwise the user is loaded by the zuid on
	 * the related user row, and the MFA rule in Util decides. A refusal is logged and returns
	 * false instead of throwing.
	 */
	public static boolean isUserAllowedToConfigureAuthMode(HandlerInfo handlerInfo, int mode) throws Exception {
		if (HandlerUtil.isUserMigration(handlerInfo.getURI()) || HandlerUtil.isDCMigration(handlerInfo.getURI())) {
			return true;
		}
		DataObject dO = handlerInfo.getDataObject();
		Row userRow = dO.getRow(Accounts.RESOURCE.USER.sqlname(), handlerInfo.getRow());
		IAMUser userobj = new IAMUser(userRow);
		User user = com.adventnet.iam.internal.Util.USERAPI.getUser(IAMUtil.getLong(userobj.getZuid()));
		if (Util.isUserAllowedForMfa(user, String.valueOf(mode))) {
			return true;
		}
		LOGGER.log(Level.WARNING, " user not allowed to configure mobile auth mode, user : {0} mode : {1}", new Object[]{user.getZUID(), mode});
		return false;
	}
	
	/**
	 * Alerts only confirmed, non-client users who signed in without a federated provider, on a
	 * server that is not a client server, and whose suspicious-activity tracking is enabled. The
	 * new session is scored from its user agent and IP location. An ALERT result records a trusted
	 * device and mails the user, and may also mail the org admin.
	 */
	public static void sendAlertMail(String zuid, Object iamUserADT) throws Exception {
		User user = com.adventnet.iam.internal.Util.USERAPI.getUser(com.adventnet.iam.internal.Util.getLong(zuid));
		IdentityProvider idp = com.adventnet.iam.internal.Util.getIDP(IAMUtil.getCurrentRequest());
		boolean isFederatedSignin = (idp == null ? false : idp != IdentityProvider.ZOHO);
		if (user != null && !ClientPortalUtil.isClientServer() && !ClientPortalUtil.isClientAccount(user.getZaid())
				&& user.isConfirmed() && !isFederatedSignin) {
			if (SigninUtil.isSuspiciousActivityTrackEnabled(user.getZaid(), String.valueOf(user.getZUID()))) {
				String userAgent = null, ipAddress = null;
				long time = -1;
				// The token may arrive as a row wrapper or a proto builder. Any other type leaves
				// the user agent and IP null and the time at -1.
				if (iamUserADT instanceof IAMUserAllDomainsToken) {
					IAMUserAllDomainsToken userADT = (IAMUserAllDomainsToken) iamUserADT;
					userAgent = userADT.getUserAgent();
					ipAddress = userADT.getIpAddress();
					time = userADT.getCreatedTime();
				} else if (iamUserADT instanceof AccountsProto.Account.User.UserAllDomainsToken.Builder) {
					AccountsProto.Account.User.UserAllDomainsToken.Builder userADT = (AccountsProto.Account.User.UserAllDomainsToken.Builder) iamUserADT;
					userAgent = userADT.getUserAgent();
					ipAddress = userADT.getIpAddress();
					time = userADT.getCreatedTime();
				}
				HttpServletRequest req = IAMUtil.getCurrentRequest();
				JSONObject ua = SigninUtil.getUserAgentDetails(req, userAgent);
				JSONObject location = SigninUtil.getLocation(ipAddress);
				if (SigninUtil.getSuspiciousActivityAction(req, user, location, ua) == SigninUtil.Action.ALERT) {
					boolean sendAlert = true;
					// With "allow.last.login.country" enabled, a login from the user's last
					// country sets sendAlert to false, which withholds the mail. The device is
					// still recorded below.
					if("true".equals(AccountsConfiguration.getConfiguration("allow.last.login.country", "false"))) {
						if(SigninUtil.isLastLoggedInCountry(user, location)){
						sendAlert = false;
					}
					}
					long userAgentID = SigninUtil.addTrustedDevice(user.getZaid(), String.valueOf(user.getZUID()), location, ua, userAgent);
					// addTrustedDevice returns -1 when no device id was produced, and then no mail
					// is sent.
					if (userAgentID != -1 && sendAlert) {
						Map<String, String> data = new HashMap<>();
						data.put("IP_ADDRESS", ipAddress);
						// Desktops are described by their operating system; other devices by their
						// device name.
						data.put("DEVICE", ua.optString("deviceType").equals("desktop") ? ua.optString("os") : ua.optString("deviceName"));
						data.put("BROWSER", ua.optString("browser"));
						data.put("LOCATION", location.optString("region_for_mail"));
						data.put("TIME", String.valueOf(time));
						data.put("LOCATION_ID", String.valueOf(userAgentID));
						data.put("CATEGORY", MailType.SUSPICIOUS_LOGIN_ALERT.name());
						data.put("PUSHMSG", com.adventnet.iam.internal.Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.PUSH.SUSPICIOUS.LOGIN.ALERT"));
						AccountsInternalConst.Services service = com.adventnet.iam.internal.Util.getServiceName(req.getParameter("servicename"));
						SendAlert.sendAlert(MailType.SUSPICIOUS_LOGIN_ALERT, user, data, service);
						// The org admin copy needs the alert-mail feature enabled, an org user,
						// and the high-priority policy "SUSPICIOUS_ALERT_TO_ORG_ADMIN" set to
						// "true". It reuses the same data map, with the user's email added and the
						// category replaced.
						if (SigninUtil.isAlertMailFeatureEnabled(user.getZaid(), user.getZUID() + "") && user.isOrgUser()
								&& "true".equals(com.adventnet.iam.internal.Util.getHighPriorityAuthPolicy(zuid, "SUSPICIOUS_ALERT_TO_ORG_ADMIN"))) {
							Org org1 = com.adventnet.iam.internal.Util.ORGAPI.getOrg(user.getZOID());
							if (org1 != null && org1.getOrgContact() != -1) {
								User orgAdmin = com.adventnet.iam.internal.Util.USERAPI.getUser(org1.getOrgContact());
								if (orgAdmin != null) {
									data.put("ORG_USER_EMAIL", user.getPrimaryEmail());
									data.put("CATEGORY", MailType.NEW_LOGIN_ALERT_ORG_ADMIN.name());
									SendAlert.sendAlert(MailType.NEW_LOGIN_ALERT_ORG_ADMIN, orgAdmin, data, service);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Runs the Redis script "incrementIfExists" on the ephemeral-pool node that owns the key; the
	 * step is skipped when no node is found. The successful sign-in count is a separate counter,
	 * updated only when the flag asks for it.
	 */
	public static void incrementTicketCount(String zuid, boolean incrementSuccessfulSigninCount) {
		String key = HandlerUtil.getTicketCountKey(zuid);
		RedisNode mNode = (RedisNode) JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.EPHEMERAL_POOL, key);
		if (mNode != null) {
			mNode.evalSHA("incrementIfExists", 1, new String[] { key });
		}
		if (incrementSuccessfulSigninCount) {
			com.adventnet.iam.internal.Util.setUserSuccessSigninCount(zuid);
		}
	}

	/**
	 * Worked cases: an old value of -1 always counts as a change, such as -1 to 2. A new value of
	 * -1, or one equal to the old value, never does. Moving from 3 to 1 is exempt, while 1 to 3
	 * counts. Every other pair, such as 2 to 3, is a change.
	 */
	public static boolean hasSubscriptionChanges(int oldValue, int newValue) {
		if (oldValue == -1) {
			return true;
		}
		if (newValue == -1 || newValue == oldValue) {
			return false;
		}
		if (newValue == 1 && oldValue == 3) {
			return false;
		}
		return true;
	}
	/**
	 * Flushes a key list only when it holds more than 10000 keys, then empties it so the caller
	 * can keep adding. Lists of 10000 keys or fewer are left for the caller to clear.
	 */
	public static void clearMemcacheKeys(List<MemCacheKey> userKeys, List<MemCacheKey> authdomainKeys) {
		if (userKeys != null && userKeys.size() > 10000) {
			MemCacheInternalUtil.clear(MemCacheConstants.USER, userKeys);
			userKeys.clear();
		}
		if (authdomainKeys != null && authdomainKeys.size() > 10000) {
			MemCacheInternalUtil.clear(MemCacheConstants.AUTHDOMAIN, authdomainKeys);
			authdomainKeys.clear();
		}
	}

	/**
	 * A per-value attribute, keyed by the lowercased value, or the general "skip.antispam"
	 * attribute counts as validated. Without a request the answer is false. value must not be null
	 * when a request is present.
	 */
	public static boolean isAntiSpamValidated(HttpServletRequest request, String value) {
		if (request != null && request.getAttribute("antispam.validated." + value.toLowerCase()) != null) {
			return true;
		} else if(request != null && request.getAttribute("skip.antispam") != null) {
			return true;
		}
		return false;
	}

}
