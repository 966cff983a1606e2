/*
 * Implements the user side of the internal IAM API by turning calls into REST requests on protobuf
 * resources (the Accounts, AgentResource, SystemResource and AppResource URI builders), sent
 * through RestProtoUtil, and by turning the protobuf replies back into User, UserEmail, Group and
 * UserAccount objects through ProtoToZliteUtil. A typical write first loads the User through
 * Util.USERAPI and rejects a missing or inactive user. It then checks the caller with
 * CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole, issues the PUT, POST or DELETE, and clears
 * language and ticket caches; failures of that last step are only logged. Most lookups first
 * resolve the account id (zaid) that owns a ZUID, because user URIs are nested under it. The class
 * declares no field besides its logger and reads request-scoped state such as
 * IAMUtil.getCurrentUser for access checks.
 */
package com.zoho.iam2.rest;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.servlet.Confirmation;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.resource.Criteria;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import com.adventnet.iam.Address;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.UserPreference;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto.Account;
import com.zoho.accounts.AccountsProto.Account.Location;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.messaging.RedisMessageInterface;
import com.zoho.resource.AuthHeader;
import java.text.SimpleDateFormat;
import com.adventnet.iam.security.IPUtil;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.internal.UserServiceAuditUpdater;
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.UserAccount;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.adventnet.iam.internal.UserUpdateDispatcher;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.internal.announcement.AnnouncementAuditQue;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.photo.servlet.SavePhoto;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;
import com.zoho.resource.util.ThreadLocalObjects;
import java.util.HashMap;
import com.adventnet.iam.IPRange;
import com.adventnet.iam.UserSession;
import com.adventnet.iam.VO;
import com.adventnet.iam.servlet.PasswordValidator;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import java.util.Map;
import com.adventnet.iam.ISCTicket;
import com.adventnet.iam.LoginRecord;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.zoho.SendMail;
import com.zoho.accounts.agent.AuthUtil;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import org.json.JSONException;
import com.adventnet.iam.OrgLocation;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.internal.PhoneUtil;
import com.zoho.resource.util.RESTConstants;
import java.util.Arrays;
import java.util.Iterator;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.servlet.MobileNoValidator;
import com.zoho.accounts.internal.OpenIDUtil;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.phone.SMS;
import java.net.URLEncoder;
import org.json.JSONObject;
import com.adventnet.iam.UserInfo;
import com.google.protobuf.Descriptors;

public class UserAPIRestProtoImpl extends Cacheable implements UserInternalAPI
{
	/**
	 * Shared logger. Cache and notification steps log their failures here at FINE and carry on, so
	 * a broken notifier never undoes a write that already succeeded.
	 */
	private static final Logger LOGGER = Logger.getLogger(UserAPIRestProtoImpl.class.getName());
	/**
	 * Sets the user's status to 1 or 0 by a PUT on the user resource. An unknown ZUID or a group
	 * fails with U101 before the role check. Deactivating also deletes the user's all-domains
	 * tokens through closeAllSessions; activating leaves sessions alone. The method returns true
	 * or throws.
	 */
	@Override
	public boolean activateUser(long ZUID, boolean activate) throws IAMException 
	{
		User user = Util.USERAPI.getUser(ZUID);
		if(user == null || user.isGroup())
		{
			throw new IAMException(IAMException.IAMErrorCode.U101);
		}
		if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user,false,true))
		{
			throw new IAMException(IAMException.IAMErrorCode.ACL01);
		}
		
		// The message sent carries only the status field, built fresh rather than read from the
		// stored record.
		RestProtoUtil.PUT(Accounts.getUserURI(user.getZaid(), ZUID),AccountsProto.Account.User.newBuilder().setUserStatus(activate ? 1 : 0).build());

		// closeAllSessions runs its own role check, with extra IAM roles allowed. It can throw
		// ACL01 after the status has already been written.
		if(!activate)
		{
			closeAllSessions(ZUID);
		}
		return true;
		
	}
	/**
	 * Adds an email to an existing user and returns true or throws. The order is: a null or
	 * invalid address gives U104, an unknown user U101, then checkEmailPolicy, which throws its
	 * own codes. Next come the blocked-domain and duplicate checks, then the POST. Any exception
	 * whose message contains "Duplicate" becomes U106, other IAMExceptions pass through, and
	 * anything else is wrapped as Z101.
	 */
	@Override
	public boolean addEmail(UserEmail ue) throws IAMException {
		try {
			if (ue == null) {
				throw new IAMException(IAMException.IAMErrorCode.U104);
			}
			String emailId = ue.getEmailId();
			long ZUID = ue.getZUID();
			boolean primary = ue.isPrimary();
			boolean confirmed = ue.isConfirmed();
			if (!IAMUtil.isValidEmailId(emailId)) {
				throw new IAMException(IAMException.IAMErrorCode.U104);
			}
			User user = Util.USERAPI.getUser(ZUID);
			if (user == null) {
				throw new IAMException(IAMException.IAMErrorCode.U101);
			}
			if(!checkEmailPolicy(user, primary)) {
				throw new IAMException(IAMException.IAMErrorCode.Z101);
			}
			// The address is lowercased after validation and the policy check but before both
			// lookups. The duplicate test and the stored value therefore use lowercase.
			emailId=emailId.toLowerCase();
			// An address in a blocked domain is accepted only when it is exactly the user's own ID
			// followed by the configured blocked-domain string. Such an address is stored as
			// confirmed without a confirmation step. Any other blocked-domain address gets U112
			// with the domain named in the message.
			if (IAMUtil.isEmailHavingBlockedEmailDomain(emailId)) {
				String blockedEmailDomain = Util.getBlockedEmailDomain();
				if (emailId.equals(user.getZohoID() + blockedEmailDomain)) {
					confirmed = true;
				}
				else {
					throw new IAMException(IAMException.IAMErrorCode.U112, blockedEmailDomain + " mail id cannot be added");
				}
			}
			else {
				// Only addresses outside blocked domains are checked for an existing owner, since
				// the blocked case above already allows just the user's own address.
				if (Util.USERAPI.getEmail(emailId) != null) {
					throw new IAMException(IAMException.IAMErrorCode.U106);
				}
			}
			// An unconfirmed address can still be stored as verified when computeEmailStatus finds
			// an org-admin context and a verified domain of the user's org.
			confirmed=computeEmailStatus(user, emailId, primary, confirmed);
			
			AccountsProto.Account.User.UserEmail uemail = AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(emailId).setIsPrimary(ue.isPrimary()).setIsVerified(confirmed).build();
			Accounts.UserEmailURI euri = Accounts.getUserEmailURI(RestProtoUtil.getZAID(user),ue.getZUID());
			// The X_FWD_IAM2_API attribute rides on the email URI for this POST. The same
			// attribute is set on other email and profile writes in this class.
			euri.addAttribute("X_FWD_IAM2_API", "true");
			RestProtoUtil.POST(euri, uemail);
			
			// After a new primary address, language and ticket caches are refreshed, with failures
			// only logged, and services are told of the email change. An exception from
			// notifyEmailChange is not caught here and goes to the outer handler below.
			if(primary) 
			{
				try
				{
					AccountsSetup.getInstance().notifyLanguageChange(String.valueOf(ZUID),"");
				}
				catch(Exception ex)
				{
					LOGGER.log(Level.FINE,null,ex);
				}
				CSPersistenceAPIImpl.notifyEmailChange(emailId);
			}
			
			return true;
		}
		catch(Exception ex)
		{
			// The message test runs before the type test, so even an IAMException whose message
			// mentions "Duplicate" is reported as U106.
			if(ex.getMessage() != null && ex.getMessage().indexOf("Duplicate") != -1)
			{
				throw new IAMException(IAMException.IAMErrorCode.U106);
			}
			if(ex instanceof IAMException)
			{
				throw (IAMException)ex;
			}
			throw new IAMException(IAMException.IAMErrorCode.Z101,ex);
		}
	}
	
	private boolean computeEmailStatus(User user, String newEmailId, boolean primary, boolean confirmed) throws IAMException {
		if (confirmed == false && user != null) {
			if (user.isOrgUser()) {
				User currentUser = IAMUtil.getCurrentUser();
				if ((currentUser != null && currentUser.isOrgAdmin() && currentUser.getZOID() == user.getZOID()) || (currentUser == null && user.isOrgAdmin() && primary == true)) {
					int idx = newEmailId.indexOf('@');

					idx = idx != -1 ? idx + 1 : 0 ;
					String emailDomain = newEmailId.substring(idx);
					OrgDomain domain = Util.ORGAPI.getOrgDomain(emailDomain);
					if(domain != null && domain.getZOID() == user.getZOID() && domain.isVerified() == true) {
						confirmed=true;
					}
				}
			}
		}
		return confirmed;
	}
	/**
	 * Convenience overload. It packs the values into a UserEmail whose status comes from
	 * UserEmail.computeStatus(confirmed, primary), passes -1 as the third constructor argument,
	 * and runs the full addEmail path above.
	 */
	public boolean addEmail(long ZUID, String emailId, boolean confirmed, boolean primary) throws IAMException
	{	
		UserEmail ue = new UserEmail(emailId, ZUID, -1, UserEmail.computeStatus(confirmed, primary));
		return addEmail(ue);
	}
	
	/**
	 * The addUser1 overloads each fill in one more trailing argument: here userAgent null, then
	 * passwordHashFunction null, then expiry -1 with isConfirmed false, and finally screenName
	 * null. Every call ends in the sign-up version that does the work.
	 */
	public String addUser1(String emailId, String userName, String orgName, long ZOID, String password, String fullName, String displayName, String country, String language, String timezone, String ipAddress, String referrer,	boolean isOneTimePassword, boolean isImportingUser,	boolean isImportedInactive) throws IAMException {
		return addUser1(emailId, userName, orgName, ZOID, password, fullName, displayName, country, language, timezone, ipAddress, referrer, null, isOneTimePassword, isImportingUser, isImportedInactive);
	}
	
	public String addUser1(String emailId, String userName, String orgName, long ZOID, String password, String fullName,
			String displayName, String country, String language, String timezone, String ipAddress, String referrer, String userAgent,
			boolean isOnetimePassword, boolean isImportingUser, boolean isImportedInactive) throws IAMException {
		return addUser1(emailId, userName, orgName, ZOID, password, fullName, displayName, country, language, timezone, ipAddress, referrer, userAgent, isOnetimePassword, null, isImportingUser, isImportedInactive);
	}
	
	public String addUser1(String emailId, String userName, String orgName, long ZOID, String password, String fullName,
			String displayName, String country, String language, String timezone, String ipAddress, String referrer, String userAgent,
			boolean isOnetimePassword, String passwordHashFunction, boolean isImportingUser, boolean isImportedInactive) throws IAMException {
		return addUser1(emailId, userName, orgName, ZOID, password, fullName, displayName, country, language, timezone, ipAddress, referrer, userAgent, isOnetimePassword, passwordHashFunction, isImportingUser, isImportedInactive, -1, false);
	}
	
	public String addUser1(String emailId, String userName, String orgName, long ZOID, String password, String fullName,
			String displayName, String country, String language, String timezone, String ipAddress, String referrer, String userAgent,
			boolean isOnetimePassword, String passwordHashFunction, boolean isImportingUser, boolean isImportedInactive,
			int expiry, boolean isConfirmed ) throws IAMException
	{
		return addUser1(emailId, null , userName, orgName, ZOID, password, fullName,
				displayName, country, language, timezone, ipAddress, referrer, userAgent, isOnetimePassword, passwordHashFunction, isImportingUser, isImportedInactive,
				expiry, isConfirmed );
	}
	
	// sign up
	public String addUser1(String emailId, String screenName, String userName, String orgName, long ZOID, String password, String fullName,
			String displayName, String country, String language, String timezone, String ipAddress, String referrer, String userAgent,
			boolean isOnetimePassword, String passwordHashFunction, boolean isImportingUser, boolean isImportedInactive,
			int expiry, boolean isConfirmed ) throws IAMException
	{
		// Creates a user in org ZOID with one POST on the account's user collection and returns
		// "SUCCESS:<zuid>:<zaid>". The checks run in order: the org exists (O111) and has status 1
		// (O123); userName, if given, is valid (U103). There must be a screen name or a valid
		// email (U104), and the userName and screen name must be free (U105). An unconfirmed email
		// must not be in a blocked domain (U112), and the org must be below its user limit (O116).
		Org o = Util.ORGAPI.getOrg(ZOID);
		if(o == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.O111);
		}
		if(o.getOrgStatus() != 1)
		{
			throw new IAMException(IAMException.IAMErrorCode.O123);
		}
		if(userName != null && !IAMUtil.isValidUserName(userName))
		{
			throw new IAMException(IAMException.IAMErrorCode.U103);
		}
		boolean isEmailNotNull = IAMUtil.isValid(emailId) ;
		// email and screen name cannot both be missing
		if( !IAMUtil.isValid(screenName) && (!isEmailNotNull || !IAMUtil.isValidEmailId(emailId)))
		{
			throw new IAMException(IAMException.IAMErrorCode.U104);
		}


		// Existence is checked on the lowercased user name, so "Ann" and "ann" count as the same
		// name.
		if(userName != null && Util.USERAPI.isUserExist(userName.toLowerCase()))
		{
			throw new IAMException(IAMException.IAMErrorCode.U105);
		}
		// check for screen name
		if(screenName != null && IAMUtil.isValid(RestProtoUtil.getZUIDFromScreenName(String.valueOf(ZOID), screenName)))
		{
			throw new IAMException(IAMException.IAMErrorCode.U105);
		}
		// This check is skipped for emails the caller marks as confirmed, so a pre-confirmed
		// address in a blocked domain is accepted.
		if(!isConfirmed && isEmailNotNull && (IAMUtil.isEmailHavingBlockedEmailDomain(emailId) || DCLUtil.isBlockedEmailDomain(emailId)))
		{
			throw new IAMException(IAMException.IAMErrorCode.U112, IAMUtil.getBlockedEmailDomainsPattern() +" mail id cannot be added");
		}
		OrgPolicy policy = Util.ORGAPI.getOrgPolicy(ZOID);
		// The limit test uses <=. With a maximum of 10 and a count of 10, the next sign-up is
		// rejected with O116; a count of 9 still lets one more in.
		long count = Util.ORGAPI.getOrgUsersCount(ZOID, 1);
		if(policy.getMaxAllowedUsers() <= count)
		{
			throw new IAMException(IAMException.IAMErrorCode.O116);
		}
		// computeFullName keeps a given full name, falls back to userName, and ends with an empty
		// string. The email is not consulted.
		fullName = computeFullName(userName, fullName, emailId);
		
		// displayName falls back to the computed full name and referrer to an empty string.
		// Protobuf string setters throw on null, so these must never be null when they reach the
		// builder.
		displayName = displayName == null ? fullName : displayName;
		referrer = (referrer == null) ? "" : referrer;
		String zaid = String.valueOf(ZOID);
		String zuid = null;
		
		Accounts.UserURI usrUri = Accounts.getUserURI(zaid);
		
		
		AccountsProto.Account.User.Builder userBuilder = AccountsProto.Account.User.newBuilder().setDisplayName(displayName).setReferrer(referrer);
		RestProtoUtil.setName(userBuilder,fullName);
		// The status depends on the import flags: imported and inactive gives 7, imported gives 6,
		// anything else gives 1. isImportedInactive alone, without isImportingUser, changes
		// nothing.
		if(isImportingUser && isImportedInactive)
		{
			userBuilder = userBuilder.setUserStatus(7);
		}
		else if(isImportingUser)
		{
			userBuilder = userBuilder.setUserStatus(6);
		}
		else
		{
			userBuilder = userBuilder.setUserStatus(1);
		}
		// Country and language are stored lowercased. An invalid or empty value leaves the field
		// unset instead of writing an empty code.
		if(IAMUtil.isValid(country))
		{
			userBuilder.setCountryCode(country.toLowerCase());
		}
		if(IAMUtil.isValid(language))
		{
			userBuilder.setLanguageCode(language.toLowerCase());
		}
		if(IAMUtil.isValid(ipAddress))
		{
			userBuilder.setRegistrationIpAddress(ipAddress);
		}
		// The timezone is set on the builder only when it is valid.
		if(IAMUtil.isValid(timezone))
		{
			userBuilder.setTimezone(timezone);
		}
		// At most one screen-name entry is written. A valid screen name wins and is flagged as
		// neither login name nor email ID. Otherwise userName is stored with both flags true.
		// Example: userName "ann" with screenName null stores "ann" as the login name.
		if(userName != null || screenName != null)
		{
			boolean isUserName = !IAMUtil.isValid(screenName);
			AccountsProto.Account.User.ScreenName sn = AccountsProto.Account.User.ScreenName.newBuilder().setScreenName(isUserName ? userName : screenName).setIsLoginName(isUserName).setIsZohoEmailId(isUserName).build();
			userBuilder.addScreenName(sn);
		}
		// The password is set on the user message together with its one-time flag. With a null
		// password the user is created without one.
		if(password != null)
		{
			AccountsProto.Account.User.Password userPass = AccountsProto.Account.User.Password.newBuilder().setPassword(password).setIsOneTimePassword(isOnetimePassword).build();
			userBuilder.setPassword(userPass);
		}
		// A present email is always the primary one and is verified only when isConfirmed is true.
		// A screen-name-only sign-up writes no email entry.
		if(isEmailNotNull)
		{
			AccountsProto.Account.User.UserEmail userEmail = AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(emailId).setIsPrimary(true).setIsVerified(isConfirmed).build();
			userBuilder.addUserEmail(userEmail);
		}
		// Sign-up here always stores role 0. Other roles are set later through assignUserToOrg or
		// changeUserRole.
		userBuilder = userBuilder.setUserRole(0);
		// A blank or whitespace-only hash function name is ignored. Only a real name is passed to
		// the server as the password-hash-function attribute.
		if(passwordHashFunction != null && !passwordHashFunction.trim().equals("")) 
		{
			usrUri.addAttribute("password-hash-function", passwordHashFunction);
		}
		// The new ZUID comes from the resource instance of the POST response, since the client
		// does not choose it.
		zuid=RestProtoUtil.POST(usrUri, userBuilder.build()).getResourceInstance();
		LOGGER.log(Level.INFO, "Sign up : Org User ZAID {0}, ZUID : {1}", new Object[]{zaid, zuid});
		// A positive expiry adds a UserExpiry record at now plus that many days. For example, 30
		// adds 30 × 86,400,000 = 2,592,000,000 ms. Zero or a negative value adds no record.
		if(expiry>0) {
			SystemResourceProto.UserExpiry.Builder uxb = SystemResourceProto.UserExpiry.newBuilder();
			long expiryInMillis=System.currentTimeMillis() + TimeUnit.DAYS.toMillis(expiry);
			RestProtoUtil.POST(SystemResource.getUserExpiryURI(), uxb.setZuid(zuid).setExpiryTime(expiryInMillis).build());
		}
			
		LOGGER.log(Level.INFO, "Sign up : ZAID {0}, ZUID : {1}", new Object[]{zaid, zuid});
		// The caller-facing result is "SUCCESS:<zuid>:<zaid>". addUserToOrg and importUsersToOrg
		// test only the "SUCCESS:" prefix.
		if(zaid == null || zuid == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.Z101);
		}
		LOGGER.log(Level.FINE, "SUCCESS ZUID :: {0}, ZAID :: {1}", new Object[]{zuid, zaid});
		return "SUCCESS:"+zuid+":"+zaid;

	}
	
	/**
	 * A given full name is kept even when it is empty. Only null is replaced, first by userName
	 * and then by "".
	 */
	public String computeFullName(String userName, String fullName, String emailId) {
		if(fullName == null) 
		{
			if(userName != null)
			{
				fullName = userName;
			}
			else
			{
				fullName = "";
			}
		}
		return fullName;
	}

	/**
	 * Delegates with a normal password, the one-time flag set to false.
	 */
	@Override
	public String addUserToOrg(long ZOID, String emailId, String password, boolean isConfirmed) throws IAMException 
	{
		return addUserToOrg(ZOID, emailId, password, isConfirmed, false);
	}
	
	/**
	 * Delegates with expiryDays -1, so addUser1 writes no expiry record.
	 */
	public String addUserToOrg(long ZOID, String emailId, String password, boolean isConfirmed, boolean isOneTimePassword) throws IAMException 
	{
		return addUserToOrg( ZOID,  emailId,  password,  isConfirmed,  isOneTimePassword,  -1);
	}
	
	/**
	 * Adds a user to an org by email alone. Country, language and timezone are copied from the
	 * org's contact user, and the request's public IP and the current service's domain (as
	 * referrer) are stamped on the new user. When the email is unconfirmed and creation succeeded,
	 * a confirmation mail is sent. The org existence and status checks run here and again inside
	 * addUser1.
	 */
	public String addUserToOrg(long ZOID, String emailId, String password, boolean isConfirmed, boolean isOneTimePassword, int expiryDays) throws IAMException 
	{
		String remoteIPAddress;
		if(emailId == null || !IAMUtil.isValidEmailId(emailId))
			throw new IAMException(IAMException.IAMErrorCode.U104);
		Service currentService = Util.getCurrentService();
		// The referrer is the domain of the current service's web URL, or of the IAM URL when the
		// request has no service bound.
		String referrer = currentService != null? IAMUtil.getDomain(currentService.getWebUrl()) : IAMUtil.getDomain(Util.getIAMURL());
		HttpServletRequest currentRequest = IAMUtil.getCurrentRequest();
		remoteIPAddress = currentRequest != null ? IAMUtil.getRemoteUserIPAddress(currentRequest) : null;
		// A missing or private client IP is stored as an empty string rather than an internal
		// address.
		remoteIPAddress = remoteIPAddress != null && !IAMUtil.isPrivateIP(remoteIPAddress) ? remoteIPAddress : "";

		Org o = Util.ORGAPI.getOrg(ZOID);
		if(o == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.O111);
		}
		if(o.getOrgStatus() != 1)
		{
			throw new IAMException(IAMException.IAMErrorCode.O123);
		}
		// The org's contact user supplies the locale defaults for the new member.
		User u = Util.USERAPI.getUser(o.getOrgContact());
		String response = addUser1(emailId, null, null, ZOID, password, null, null, u.getCountry(), u.getLanguage(), u.getTimezone(), remoteIPAddress, referrer, null, isOneTimePassword, null, false, false, expiryDays,isConfirmed );
		if(!isConfirmed && response != null && response.startsWith("SUCCESS:")) 
		{
			// For the confirmation mail, the contact user's stored IP_ADDRESS property stands in
			// when the request had no usable public IP.
			String ipAddress = Util.isValid(remoteIPAddress) ? remoteIPAddress : u.getProperty("IP_ADDRESS", null);
			Confirmation.SEND(emailId, null, ipAddress);
		}
		return response;
	}

	/**
	 * Public overloads with a user name. They pass the one-time flag and both import flags as
	 * false and reach the sign-up method through the addUser1 chain.
	 */
	@Override
	public String addUserToOrg(String emailId, String userName, long ZOID, String password, String fullName, String displayName, String country, String language, String timezone, String ipAddress, String referrer) throws IAMException 
	{
		return addUser1(emailId, userName, null, ZOID, password, fullName, displayName, country, language, timezone, ipAddress, referrer, false, false, false);
	}
	
	@Override
	public String addUserToOrg(String emailId, String userName, long ZOID, String password, String fullName,
			String displayName, String country, String language, String timezone, String ipAddress, String referrer, String userAgent) throws IAMException
	{
		return addUser1(emailId, userName, null, ZOID, password, fullName, displayName, country, language, timezone, ipAddress, referrer, userAgent, false, false, false);
	}
	
	/**
	 * Delegates with no password hash function, which the sign-up method treats as no
	 * hash-function attribute.
	 */
	@Override
	public String addUserToOrg(String emailId, String userName, long ZOID, String password, String fullName, String displayName, String country, String language, String timezone, String ipAddress, String referrer, boolean isOnetimePassword) throws IAMException 
	{
		return addUserToOrg(emailId, userName, ZOID, password, fullName, displayName, country, language, timezone, ipAddress, referrer, isOnetimePassword, null);
	}
	
	/**
	 * Forwards the hash function so imported password hashes can be stored as given. A blank value
	 * is ignored by addUser1.
	 */
	public String addUserToOrg(String emailId, String userName, long ZOID, String password, String fullName, String displayName, String country, String language, String timezone, String ipAddress, String referrer, boolean isOnetimePassword, String passwordHashFunction) throws IAMException 
	{
		return addUser1(emailId, userName, null, ZOID, password, fullName, displayName, country, language, timezone, ipAddress, referrer, null, isOnetimePassword, passwordHashFunction, false, false);
	}

	/**
	 * Same as the one-time-password overload above, without a user name. The new user needs a
	 * valid email.
	 */
	public String addUserToOrg(String emailId, long ZOID, String password, String fullName, String displayName, String country, String language, String timezone, String ipAddress, String referrer, boolean isOnetimePassword) throws IAMException
	{
		return addUser1(emailId, null, null, ZOID, password, fullName, displayName, country, language, timezone, ipAddress, referrer, isOnetimePassword, false, false);
	}
	
	/**
	 * Gives a user a login name. The name is validated (U103), lowercased and checked for global
	 * uniqueness (U105). With ZUID -1 the name is posted straight to the agent user-name resource
	 * under "-1" ids, with no user lookup. Otherwise the user must exist, be active (U120) and
	 * pass the role check. The name is then posted as a screen name, flagged as email ID when the
	 * user has none and as login name when none exists. Returns false and posts nothing when both
	 * already exist.
	 */
	@Override
	public boolean addUserName(String userName, long ZUID) throws IAMException {
		
		if(!IAMUtil.isValidUserName(userName))
		{
			throw new IAMException(IAMException.IAMErrorCode.U103);
		}
		userName = userName.toLowerCase();
		if(Util.USERAPI.isUserExist(userName))
		{
			throw new IAMException(IAMException.IAMErrorCode.U105);
		}
		if(ZUID==-1) {
			AgentResource.UserNameURI unameuri = AgentResource.getUserNameURI("-1","-1");
			AgentResourceProto.ZAID.ZUID.UserName.Builder uname = AgentResourceProto.ZAID.ZUID.UserName.newBuilder().setUserName(userName);
			RestProtoUtil.POST(unameuri, uname.build());
			return true;
		}
		User user = Util.USERAPI.getUser(ZUID);
		if(user == null)
		{
			// A missing user is reported with U103, the same code as an invalid name.
			throw new IAMException(IAMException.IAMErrorCode.U103);
		}
		if(!user.isActive())
		{
			throw new IAMException(IAMException.IAMErrorCode.U120);
		}
		if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user,true,true))
		{
			throw new IAMException(IAMException.IAMErrorCode.ACL01);
		}
		String zaid = user.getZaid();
		Accounts.ScreenNameURI snameuri = Accounts.getScreenNameURI(zaid, ZUID);
		AccountsProto.Account.User.ScreenName.Builder snameBuilder = AccountsProto.Account.User.ScreenName.newBuilder();
		snameBuilder = snameBuilder.setScreenName(userName);
		boolean add = false;
		// Both flags can land on the same entry when the user has neither an ID nor a login name.
		// The one POST below then covers both.
		if(user.getZohoID() == null)
		{
			add = true;
			snameBuilder = snameBuilder.setIsZohoEmailId(true);
		}
		if(!user.isLoginNameExists())
		{
			add = true;
			snameBuilder = snameBuilder.setIsLoginName(true);
		}
		if(add)
		{
			RestProtoUtil.POST(snameuri, snameBuilder.build());
			return add;
		}
		return false;
	}
	
	/**
	 * Adds an extra screen name to an active user. The name is lowercased and flagged as not a
	 * login name, and the populate.username attribute is sent with the POST. The name must pass
	 * isValidScreenName (U103), the user must exist (U101), be active (U120) and pass the role
	 * check.
	 */
	public boolean addScreenName(long ZUID, String screenName) throws IAMException 
	{
		if(screenName == null || !IAMUtil.isValidScreenName(screenName))
		{
			throw new IAMException(IAMException.IAMErrorCode.U103);
		}
		User user = Util.USERAPI.getUser(ZUID);
		if(user == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.U101);
		}
		if(!user.isActive())
		{
			throw new IAMException(IAMException.IAMErrorCode.U120);
		}
		if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user,true,true))
		{
			throw new IAMException(IAMException.IAMErrorCode.ACL01);
		}
		AccountsProto.Account.User.ScreenName.Builder snameBuilder = AccountsProto.Account.User.ScreenName.newBuilder();
		snameBuilder.setScreenName(screenName.toLowerCase()).setIsLoginName(false);
		String zaid = user.getZaid();
		Accounts.ScreenNameURI snameuri = Accounts.getScreenNameURI(zaid, ZUID);
		snameuri.addAttribute("populate.username", "true");
		RestProtoUtil.POST(snameuri, snameBuilder.build());
		return true;
	}

	/**
	 * Lists the user's screen names that are not login names, in the order the server returns
	 * them. Returns null when the ZUID has no account or the query returns null.
	 */
	public List<String> getScreenNames(long ZUID) throws IAMException {
		String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
		if(zaid == null)
		{
			return null;
		}
		Accounts.ScreenNameURI snameuri = Accounts.getScreenNameURI(zaid, ZUID);
		// The criteria keeps only entries whose IS_LOGIN_NAME is false, so the login name itself
		// never shows up in this list.
		snameuri.setQueryString(snameuri.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.SCREENNAME.IS_LOGIN_NAME, Boolean.valueOf(false))));
		AccountsProto.Account.User.ScreenName[] ss = (AccountsProto.Account.User.ScreenName[]) RestProtoUtil.GETS(snameuri);
		if(ss == null) 
		{
			return null;
		}
		List<String> l = new ArrayList<>(ss.length);
		for(AccountsProto.Account.User.ScreenName s : ss)
		{
			l.add(s.getScreenName());
		}
		return l;
	}

	/**
	 * Writes one named property for an active user through POSTonPUT on the property's own URI.
	 * Missing or inactive users return false quietly, and no role check is made here.
	 */
	@Override
	public boolean addUserProperty(long ZUID, String propertyName, String propertyValue) throws IAMException 
	{
		User user = Util.USERAPI.getUser(ZUID);
		if(user == null)
		{
			return false;
		}
		if(user.isActive())
		{
			AccountsProto.Account.User.Properties p = AccountsProto.Account.User.Properties.newBuilder().setPropName(propertyName).setPropValue(propertyValue).build();
			
			Accounts.PropertiesURI propuri = Accounts.getPropertiesURI(user.getZaid(), ZUID, propertyName);
			
			RestProtoUtil.POSTonPUT(propuri, p);
			return true;
		}
		return false;
	}

    /**
     * Overloads of assignUserToOrg: userCheckNeeded defaults to true and skipClosedUserCheck to
     * false.
     */
    public boolean assignUserToOrg(long ZUID, long ZOID, int userRole) throws IAMException {
        return assignUserToOrg(ZUID, ZOID, userRole, true);
    }
    
    @Override
    public boolean assignUserToOrg(long ZUID, long ZOID, int userRole, boolean userCheckNeeded) throws IAMException {
        return assignUserToOrg(ZUID, ZOID, userRole, userCheckNeeded, false);
    }

    /**
     * Puts a user into org ZOID with a role. When the user's account id already equals ZOID, only
     * the role is updated. Otherwise the user must be a known personal user (U101, O113) who is
     * not closed (U127 unless skipped), and the org must have room (O116). With userCheckNeeded,
     * the user also needs a confirmed email in a verified domain of that org. The user is then
     * read with all sub-resources, deleted under the old account and re-posted under ZOID.
     */
    @Override
    public boolean assignUserToOrg(long ZUID, long ZOID, int userRole, boolean userCheckNeeded, boolean skipClosedUserCheck) throws IAMException {

        if (ZOID == -1) {
            throw new IAMException(IAMErrorCode.O111);
        }

        if (ZUID == -1) {
            throw new IAMException(IAMErrorCode.U101);
        }

        Org org = Util.ORGAPI.getOrg(ZOID);
        if (org == null) {
            throw new IAMException(IAMErrorCode.O101);
        }

        if (org.getOrgStatus() != 1) {
            throw new IAMException(IAMErrorCode.O123);
        }
        
        String zuid = String.valueOf(ZUID);
        
        Account.User userProto = RestProtoUtil.getUserByZUID(zuid);
        // Users with status 5 or 2 are refused with U120, as the warning log shows.
        // skipClosedUserCheck bypasses both this test and the isClosed test further down.
        if(!skipClosedUserCheck && (userProto == null || userProto.getUserStatus() == 5 || userProto.getUserStatus() == 2)) {
            LOGGER.log(Level.WARNING, "user with {0} is inactive API UserAPI.assignUserToOrg", new Object[]{ZUID});
            throw new IAMException(IAMErrorCode.U120);
        }
        
        String zaid = userProto.getParent().getZaid();

        // The user's current account id, taken as a number, is compared with ZOID. Equal means the
        // user already sits in this org, and only the role changes.
        long oldZoid = IAMUtil.getLong(zaid);
        boolean result = false;
        if (oldZoid == ZOID) {
            RestProtoUtil.PUT(Accounts.getUserURI(zaid, zuid), Account.User.newBuilder().setUserRole(userRole).build());
            result = true;
        } else {

            User assignUser = Util.USERAPI.getUser(ZUID);
            if (assignUser == null) {
                throw new IAMException(IAMErrorCode.U101);
            }
            
            if (assignUser.isOrgUser()) {
                throw new IAMException(IAMErrorCode.O113);
            }
            
            if(!skipClosedUserCheck && assignUser.isClosed()) {
                throw new IAMException(IAMErrorCode.U127);
            }

            OrgPolicy policy = Util.ORGAPI.getOrgPolicy(ZOID);
            long count = Util.ORGAPI.getOrgUsersCount(ZOID, 1);
            if (policy.getMaxAllowedUsers() <= count) {
                throw new IAMException(IAMErrorCode.O116);
            }

            if (userCheckNeeded) {
                boolean isDomainConfirmed = false;
                List<UserEmail> emails = assignUser.getEmails();
                for (UserEmail e : emails) {
                    if (e.isEmailId() && e.isConfirmed()) {
                        String[] splitedMail = e.getEmailId().split("@");
                        if (splitedMail.length != 2) {
                            continue;
                        }
                        String domain = splitedMail[1];
                        OrgDomain dom = Util.ORGAPI.getOrgDomain(domain);
                        if (dom != null && dom.getZOID() == ZOID && dom.isVerified()) {
                            isDomainConfirmed = true;
                            break;
                        }
                    }
                }
                // Without a matching domain the move is still allowed when the configuration key
                // assignuser.domaincheck.enabled is not "true". It is also allowed when the caller
                // holds one of the two IAM admin roles listed; anyone else gets U126.
                if (!isDomainConfirmed && "true".equals(AccountsConfiguration.getConfiguration("assignuser.domaincheck.enabled", "true"))) {
                    User currentUser = IAMUtil.getCurrentUser();
                    String[] roles = {"IAMAdmininistrator", "IAMSupportAdmin"};
                    if (!Util.isUserinIAMRole(currentUser, roles)) {
                        throw new IAMException(IAMErrorCode.U126);
                    }
                }
            }

            // The full user, with every sub-resource, is read before the delete. The re-post needs
            // all of that data, and it is gone from the old account once the delete runs.
            Account.User user = ProtoToZliteUtil.toUserWithAllSubResources(Accounts.getUserURI(zaid, zuid));

            if (user != null) {
                String newZaid = String.valueOf(ZOID);
                // The copy keeps every stored field and overrides only the role, so the user moves
                // with its data intact.
                Account.User.Builder builder  = Account.User.newBuilder().mergeFrom(user).setUserRole(userRole);
                
                // Both calls carry the user-migration header. The delete under the old account
                // runs first, then the post under the new account id.
                RestProtoUtil.DELETE(Accounts.getUserURI(zaid, zuid).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true"));
                RestProtoUtil.POST(Accounts.getUserURI(newZaid).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true"), builder.build());
                // Cached current-user data is dropped because the user's account and role have
                // just changed.
                TicketManager.clearCurrentUserCache();
                result = true;
            }
        }
        // Language and ticket caches are refreshed for both branches. Their failures are logged
        // and the method still returns true.
        if (result) {
            try {
                AccountsSetup.getInstance().notifyLanguageChange(String.valueOf(ZUID), "");
                RedisMessageInterface.notifyUserTicketClear(String.valueOf(ZUID));
            } catch (Exception ex) {
                LOGGER.log(Level.FINE, null, ex);
            }
        }
        return result;
    }

    /**
     * Sets the per-service active flag of a user. Returns false when the user is missing or has
     * status 5 or 2. Callers must pass the role check, with IAM admin roles allowed, unless the
     * current service is the one service name exempted here. An existing service-details record is
     * updated with PUT; otherwise createAccount is called, which writes directly only for status 0
     * and merely queues an audit entry for other statuses.
     */
    @Override
    public boolean changeAccountStatus(long ZUID, int serviceId, int status) throws IAMException {

        String zuidStr = String.valueOf(ZUID);

        Account.User userProto = RestProtoUtil.getUserByZUID(zuidStr);
        if(userProto == null || userProto.getUserStatus() == 5 || userProto.getUserStatus() == 2) {
            return false;
        }

        String[] roles = {"IAMAdmininistrator", "IAMOperator", "SupportAdmin", "IAMSupportAdmin"};
        User user = Util.USERAPI.getUser(ZUID);
        
        boolean isAclExcluded = false;

        Service service = Util.getCurrentService();
        if (service != null && service.getServiceName().equals("VirtualOffice")) {
            isAclExcluded = true;
        }

        if (!isAclExcluded && !CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), user, false, true, roles)) {
            throw new IAMException(IAMErrorCode.ACL01);
        }

        String zaid = user.getZaid();

        Account.User.UserServiceDetails usd = RestProtoUtil.getAccounts(zaid, zuidStr, String.valueOf(serviceId));
        if (usd != null) {
            Accounts.UserServiceDetailsURI usduri = Accounts.getUserServiceDetailsURI(zaid, zuidStr, serviceId);
            RestProtoUtil.PUT(usduri, Account.User.UserServiceDetails.newBuilder().setIsActive(status).build());
        } else {
            createAccount(ZUID, serviceId, status);
        }
        try {
            AccountsSetup.getInstance().notifyLanguageChange(zuidStr, "");
            RedisMessageInterface.notifyUserTicketClear(zuidStr);
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, null, ex);
        }
        return true;

    }

    /**
     * Writes the personal address (type 2) and the work address (type 1) as separate records, each
     * through POSTonPUT on its typed URI. Null fields of an input are left unset, so only the
     * supplied parts travel. A missing or inactive user returns false, and this method runs no
     * role check of its own.
     */
    public boolean changeAddress(long ZUID, Address address, Address workAddress) throws IAMException {

        User user = Util.USERAPI.getUser(ZUID);
        if (user == null || !user.isActive()) {
            return false;
        }

        String zaid = user.getZaid();

        if (address != null) {
            Accounts.AddressURI addruri = Accounts.getAddressURI(zaid, ZUID, 2);
            Account.User.Address.Builder addrBuilder = Account.User.Address.newBuilder();
            addrBuilder.setAddressType(2);
            if (address.getPoBox() != null) {
                addrBuilder.setPostBox(address.getPoBox());
            }
            if (address.getStreetAddr() != null) {
                addrBuilder.setStreetAddress(address.getStreetAddr());
            }
            if (address.getState() != null) {
                addrBuilder.setState(address.getState());
            }
            if (address.getCity() != null) {
                addrBuilder.setCity(address.getCity());
            }
            if (address.getCountry() != null) {
                addrBuilder.setCountry(address.getCountry());
            }
            if (address.getPostalCode() != null) {
                addrBuilder.setPostalCode(address.getPostalCode());
            }
            if (address.getPhone() != null) {
                addrBuilder.setPhone(address.getPhone());
            }
            if (address.getMobile() != null) {
                addrBuilder.setMobile(address.getMobile());
            }
            if (address.getFax() != null) {
                addrBuilder.setFax(address.getFax());
            }
            if (address.getBlogUrl() != null) {
                addrBuilder.setBlogUrl(address.getBlogUrl());
            }
            if (address.getDeliciousUrl() != null) {
                addrBuilder.setDeliciousUrl(address.getDeliciousUrl());
            }
            if (address.getLinkedinUrl() != null) {
                addrBuilder.setLinkedinUrl(address.getLinkedinUrl());
            }
            if (address.getFlickrUrl() != null) {
                addrBuilder.setFlickrUrl(address.getFlickrUrl());
            }
            if (address.getAmazonUrl() != null) {
                addrBuilder.setAmazonUrl(address.getAmazonUrl());
            }
            if (address.getWebsiteUrl() != null) {
                addrBuilder.setWebsiteUrl(address.getWebsiteUrl());
            }
            if (address.getCompanyName() != null) {
                addrBuilder.setCompanyName(address.getCompanyName());
            }
            if (address.getLanguage() != null) {
                addrBuilder.setLanguage(address.getLanguage());
            }
            if (address.getTimezone() != null) {
                addrBuilder.setTimezone(address.getTimezone());
            }
            if (address.getJobTitle() != null) {
                addrBuilder.setJobTitle(address.getJobTitle());
            }
            RestProtoUtil.POSTonPUT(addruri, addrBuilder.build());
        }

        if (workAddress != null) {
            // When both addresses print the same toString, the work address is not written and
            // true is returned after the personal one.
            if (address != null && address.toString().equals(workAddress.toString())) {
                return true;
            }
            Accounts.AddressURI addruri = Accounts.getAddressURI(zaid, ZUID, 1);
            Account.User.Address.Builder addrBuilder = Account.User.Address.newBuilder();
            addrBuilder.setAddressType(1);
            if (workAddress.getPoBox() != null) {
                addrBuilder.setPostBox(workAddress.getPoBox());
            }
            if (workAddress.getStreetAddr() != null) {
                addrBuilder.setStreetAddress(workAddress.getStreetAddr());
            }
            if (workAddress.getState() != null) {
                addrBuilder.setState(workAddress.getState());
            }
            if (workAddress.getCity() != null) {
                addrBuilder.setCity(workAddress.getCity());
            }
            if (workAddress.getCountry() != null) {
                addrBuilder.setCountry(workAddress.getCountry());
            }
            if (workAddress.getPostalCode() != null) {
                addrBuilder.setPostalCode(workAddress.getPostalCode());
            }
            if (workAddress.getPhone() != null) {
                addrBuilder.setPhone(workAddress.getPhone());
            }
            if (workAddress.getMobile() != null) {
                addrBuilder.setMobile(workAddress.getMobile());
            }
            if (workAddress.getFax() != null) {
                addrBuilder.setFax(workAddress.getFax());
            }
            if (workAddress.getBlogUrl() != null) {
                addrBuilder.setBlogUrl(workAddress.getBlogUrl());
            }
            if (workAddress.getDeliciousUrl() != null) {
                addrBuilder.setDeliciousUrl(workAddress.getDeliciousUrl());
            }
            if (workAddress.getLinkedinUrl() != null) {
                addrBuilder.setLinkedinUrl(workAddress.getLinkedinUrl());
            }
            if (workAddress.getFlickrUrl() != null) {
                addrBuilder.setFlickrUrl(workAddress.getFlickrUrl());
            }
            if (workAddress.getAmazonUrl() != null) {
                addrBuilder.setAmazonUrl(workAddress.getAmazonUrl());
            }
            if (workAddress.getWebsiteUrl() != null) {
                addrBuilder.setWebsiteUrl(workAddress.getWebsiteUrl());
            }
            if (workAddress.getCompanyName() != null) {
                addrBuilder.setCompanyName(workAddress.getCompanyName());
            }
            if (workAddress.getLanguage() != null) {
                addrBuilder.setLanguage(workAddress.getLanguage());
            }
            if (workAddress.getTimezone() != null) {
                addrBuilder.setTimezone(workAddress.getTimezone());
            }
            if (workAddress.getJobTitle() != null) {
                addrBuilder.setJobTitle(workAddress.getJobTitle());
            }
            RestProtoUtil.POSTonPUT(addruri, addrBuilder.build());
        }

        return true;
    }

    /**
     * For an active org user, links a named org location or stores the name as a work address, and
     * writes the personal address. The caller must pass the role check (ACL01). Returns true when
     * either part was written, and false when orgLocationName is empty and address is null.
     */
    public boolean changeOrgUserAddress(long ZUID, Address address, String orgLocationName) throws IAMException {

        String zuidStr = String.valueOf(ZUID);
        boolean ret = false;

        User user = Util.USERAPI.getUser(ZUID);
        if (user == null || !user.isActive() || !user.isOrgUser()) {
            return false;
        }

        if (CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true) == false) { //throw exception if role is not allowed to call API
            throw new IAMException(IAMErrorCode.ACL01);
        }

        String zaid = user.getZaid();

        if (Util.isValid(orgLocationName)) {
            int workAddrType = 1;
            // The existing user-location link is deleted first whenever a name is given. A user
            // therefore never keeps an older link, even when the new name matches no org location.
            RestProtoUtil.DELETE(Accounts.getUserLocationURI(zaid, zuidStr));
       
            // The location name is turned into its permalink form, and that permalink is both the
            // lookup key and the value stored in the link.
            String orgLocationNameAPl = AccountsUtil.computeAutoPermaLink(orgLocationName);
            Location location = (Location) RestProtoUtil.GET(Accounts.getLocationURI(zaid, orgLocationNameAPl));

            // A known org location becomes a user-location link. An unknown name is kept as plain
            // text in the type-1 work address instead.
            if (location != null) {
                RestProtoUtil.POST(Accounts.getUserLocationURI(zaid, zuidStr), Account.User.UserLocation.newBuilder().setZuid(zuidStr).setLocationNameApl(orgLocationNameAPl).build());
            } else {
                Account.User.Address workAddr = Account.User.Address.newBuilder().setAddressType(workAddrType).setLocationName(orgLocationName).build();
                RestProtoUtil.POSTonPUT(Accounts.getAddressURI(zaid, zuidStr, workAddrType), workAddr);
            }
            ret = true;
        }

        if (address != null) {
            int addrType = 2;
            Account.User.Address.Builder addrBuilder = Account.User.Address.newBuilder().setAddressType(addrType);
            // As in changeAddress, null fields are left unset.
            setAddressFields(addrBuilder, address);
            RestProtoUtil.POSTonPUT(Accounts.getAddressURI(zaid, zuidStr, addrType), addrBuilder.build());
            ret = true;
        }
        return ret;
    }

    /**
     * Copies each non-null field of an Address into the builder. Protobuf setters throw on null,
     * so nulls are skipped and those fields stay unset in the message. changeOrgUserAddress and
     * changeUserProfile use it.
     */
    private static void setAddressFields(Account.User.Address.Builder addrBuilder, Address address) {
        if (address.getPoBox() != null) addrBuilder.setPostBox(address.getPoBox());
        if (address.getStreetAddr() != null) addrBuilder.setStreetAddress(address.getStreetAddr());
        if (address.getState() != null) addrBuilder.setState(address.getState());
        if (address.getCity() != null) addrBuilder.setCity(address.getCity());
        if (address.getCountry() != null) addrBuilder.setCountry(address.getCountry());
        if (address.getPostalCode() != null) addrBuilder.setPostalCode(address.getPostalCode());
        if (address.getPhone() != null) addrBuilder.setPhone(address.getPhone());
        if (address.getMobile() != null) addrBuilder.setMobile(address.getMobile());
        if (address.getFax() != null) addrBuilder.setFax(address.getFax());
        if (address.getBlogUrl() != null) addrBuilder.setBlogUrl(address.getBlogUrl());
        if (address.getDeliciousUrl() != null) addrBuilder.setDeliciousUrl(address.getDeliciousUrl());
        if (address.getLinkedinUrl() != null) addrBuilder.setLinkedinUrl(address.getLinkedinUrl());
        if (address.getFlickrUrl() != null) addrBuilder.setFlickrUrl(address.getFlickrUrl());
        if (address.getAmazonUrl() != null) addrBuilder.setAmazonUrl(address.getAmazonUrl());
        if (address.getWebsiteUrl() != null) addrBuilder.setWebsiteUrl(address.getWebsiteUrl());
        if (address.getCompanyName() != null) addrBuilder.setCompanyName(address.getCompanyName());
        if (address.getLanguage() != null) addrBuilder.setLanguage(address.getLanguage());
        if (address.getTimezone() != null) addrBuilder.setTimezone(address.getTimezone());
        if (address.getJobTitle() != null) addrBuilder.setJobTitle(address.getJobTitle());
    }

    /**
     * True when changeLocale1 returns 0 (updated) or 1 (nothing to change). False for -1, a
     * missing or inactive user.
     */
    @Override
    public boolean changeLocale(long ZUID, String country, String language, String timeZone) throws IAMException {
        int locale = changeLocale1(ZUID, country, language, timeZone);
        if (locale >= 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns -1 for a missing user or one that is neither an active user nor an active group.
     * Returns 1 when isLocaleChanged finds all three values equal to the stored ones, and 0 after
     * a PUT of the valid fields. The caller must pass the role check (ACL01). Country and language
     * are stored lowercased.
     */
    public int changeLocale1(long ZUID, String country, String language, String timeZone) throws IAMException {
        
        String zuidStr = String.valueOf(ZUID);

        User user = Util.USERAPI.getUser(ZUID);
        if (user == null || (!user.isActive() && !user.isActiveGroup())) {
            return -1;
        }

        if (CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true) == false) {
            throw new IAMException(IAMErrorCode.ACL01);
        }
        
        // A timezone different from the stored one needs the CHANGE_TIMEZONE policy for the caller
        // (U146). This is checked before the no-change test. A null timeZone never triggers it.
        if(timeZone != null && !timeZone.equals(user.getTimezone())) {
            if(!IAMUtil.isCurrentUserAllowed(OrgPolicy.Policy.CHANGE_TIMEZONE.getName())) {
                throw new IAMException(IAMErrorCode.U146);
            }
        }
        
        if(!isLocaleChanged(user, country, language, timeZone)) {
            return 1;
        }

        String zaid = user.getZaid();

        Accounts.UserURI uuri = Accounts.getUserURI(zaid, ZUID);
        Account.User.Builder ubuilder = Account.User.newBuilder();
        if (IAMUtil.isValid(country)) {
            ubuilder.setCountryCode(country.toLowerCase());
        }

        if (IAMUtil.isValid(language)) {
            ubuilder.setLanguageCode(language.toLowerCase());
        }

        if (IAMUtil.isValid(timeZone)) {
            ubuilder.setTimezone(timeZone);
        }

        RestProtoUtil.PUT(uuri, ubuilder.build());
        try {
            // Language listeners are told only when the new language differs from the stored one
            // under compare, after trimming. The ticket-clear call follows unless the language
            // notification throws first.
            if(IAMUtil.isValid(language) && !compare(user.getLanguage(), language.trim())){
                AccountsSetup.getInstance().notifyLanguageChange(zuidStr, language);
            }
            RedisMessageInterface.notifyUserTicketClear(zuidStr);
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, null, ex);
        }
        return 0;
    }

    /**
     * Writes two records: the preference record, with newsletter, password-expiry notice and, when
     * valid, theme, date format and font; and the photo record, with view permission and
     * photo-exists flag. Both go through POSTonPUT. A missing or inactive user returns false.
     * Language, ticket and current-user caches are refreshed after both writes.
     */
    @Override
    public boolean changeUserPreference(long ZUID, UserPreference pref) throws IAMException {

        User user = Util.USERAPI.getUser(ZUID);
        if (user == null || !user.isActive()) {
            return false;
        }

        if (CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true) == false) {    //throw exception if role is not allowed to call API
            throw new IAMException(IAMErrorCode.ACL01);
        }

        String zaid = user.getZaid();

        Accounts.PreferenceURI prefuri = Accounts.getPreferenceURI(zaid, ZUID);
        Account.User.Preference.Builder pbuilder = Account.User.Preference.newBuilder()
                .setNewsLetterSubscription(pref.getNewsLetterSubscription())
                .setPasswordExpiryNotification(pref.isPasswordExpiryNotificationEnabled());
        if (IAMUtil.isValid(pref.getTheme())) {
            pbuilder.setTheme(pref.getTheme());
        }
        if (IAMUtil.isValid(pref.getDateFormat())) {
            // SimpleDateFormat throws IllegalArgumentException on an invalid pattern. A bad format
            // therefore stops the call before anything is written.
            new SimpleDateFormat(pref.getDateFormat());//Just to check date format validity.
            pbuilder.setDateFormat(pref.getDateFormat());
        }
        if (IAMUtil.isValid(pref.getUserFonts())) {
            pbuilder.setFont(pref.getUserFonts());
        }
        RestProtoUtil.POSTonPUT(prefuri, pbuilder.build());

        Accounts.UserPhotoURI userPhotoURI = Accounts.getUserPhotoURI(zaid, ZUID);
        // The photo record is always written, with values taken from pref, even when only a
        // preference field changed.
        Account.User.UserPhoto upBuilder = Account.User.UserPhoto.newBuilder()
                .setViewPermission(ProtoConverterUtil.convertViewPermission(pref.getPhotoViewPermission(), true))
                .setIsPhotoExists(pref.isUserPhotoExist()).build();
        RestProtoUtil.POSTonPUT(userPhotoURI, upBuilder);

        try {
            AccountsSetup.getInstance().notifyLanguageChange(String.valueOf(ZUID), "");
            RedisMessageInterface.notifyUserTicketClear(String.valueOf(ZUID));
            TicketManager.clearCurrentUserCache();
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, null, ex);
        }
        return true;

    }

    /**
     * Replaces the user's security question and answer after checking the given password (U110 on
     * mismatch). The answer must be non-empty, and neither phrase nor answer may contain '|';
     * otherwise Z101 "Invalid character found". The old record is deleted, then a new one is
     * posted with the current time. A missing or inactive user returns false.
     */
    @Override
    public boolean changePassphrase(long ZUID, String password, String phrase, String answer) throws IAMException {
        User user = Util.USERAPI.getUser(ZUID);
        if(user != null && user.isActive()) {
            if(CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true) == false) {
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
            }

            if(authenticateUser(user, password)) {

                if(Util.isValid(answer) && phrase.indexOf('|') == -1 && answer.indexOf('|') == -1) {
                        String zaid = user.getZaid();
                    try {
                      Accounts.SecurityQAURI sqauri = Accounts.getSecurityQAURI(zaid, ZUID); 
                      // The delete carries an auth header built from the user's ZUID and the given
                      // password. The POST reuses the same URI object.
                      sqauri.setAuthHeader(new AuthHeader().setZuid(String.valueOf(ZUID)).setPassword(password));
                      sqauri.DELETE();
                      Account.User.SecurityQA.Builder sqabuilder = Account.User.SecurityQA.newBuilder();
                      sqabuilder = sqabuilder.setQuestion(phrase).setAnswer(answer).setModifiedTime(System.currentTimeMillis());
                      RestProtoUtil.POST(sqauri, sqabuilder.build());
                      return true;
                    } catch(Exception ex) {
                        if(ex instanceof IAMException) {
                           throw (IAMException)ex;
                        }
                        throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
                    }

                } else {
                    throw new IAMException(IAMException.IAMErrorCode.Z101, "Invalid character found");
                }
            } else {
                throw new IAMException(IAMException.IAMErrorCode.U110);
            }
        }
                
        return false;
    }


    /**
     * Package-private check. An empty or null password is false without any lookup; otherwise
     * ProtoUtil.verifyPassword compares it with the stored password under the user's account.
     */
    boolean authenticateUser(User user, String password) {
        if (!IAMUtil.isValid(password)) {
            return false;
        }
        return ProtoUtil.verifyPassword(user.getZaid(), user.getZUID(), password);
    }

    /**
     * Only the signed-in user may change their own password. Another caller, or no caller, gets
     * ACL01, and an inactive self returns false. The change itself is done by
     * CSPersistenceAPIImpl.changePassword, which receives both passwords and the flag true.
     */
    public boolean changePassword(long ZUID, String oldPassword, String newPassword) throws IAMException {
        User user = IAMUtil.getCurrentUser();
        if (user != null && user.getZUID() == ZUID) {
            if(user.isActive())
            {
                return CSPersistenceAPIImpl.changePassword(user, oldPassword, newPassword, true);
            }
        } else {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }    
        return false;
    }
    
    /**
     * Sets the always-secure preference through POSTonPUT. The user must exist and have a status
     * other than 5 or 2. The combined org-membership and ALWAYS_SECURE_ACCESS policy test must
     * also pass; otherwise false.
     */
    @Override
    public boolean changeAlwaysSecure(long ZUID, boolean secure) throws IAMException {
        AccountsProto.Account.User user = RestProtoUtil.getUserByZUID("" + ZUID);
        if (user != null && 
           (user.getUserStatus() != 5 && user.getUserStatus() != 2)   
                && !(!Util.USERAPI.isOrgUser(ZUID) ^ (Util.AUTHAPI.isUserAllowed(ZUID, OrgPolicy.Policy.ALWAYS_SECURE_ACCESS.getName())) )) {
            String zaid = user.getParent().getZaid();
            Accounts.PreferenceURI prefuri = Accounts.getPreferenceURI(zaid,ZUID);
            AccountsProto.Account.User.Preference p = AccountsProto.Account.User.Preference.newBuilder().setAlwaysSecure(secure).build();
            RestProtoUtil.POSTonPUT(prefuri, p);
            return true;
        }
        return false;
    }
    
    /**
     * Overwrites the user's identity-provider field with the raw value given. There is no status
     * or role check; false only when the ZUID has no account.
     */
    @Override
    public boolean changeIdentityProvider(long ZUID, int provider) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
        if (zaid != null){
            AccountsProto.Account.User user = AccountsProto.Account.User.newBuilder().setIdp(provider).build();
            RestProtoUtil.PUT(Accounts.getUserURI(zaid, ZUID), user);
            return true;
        }
        return false;
    }
    
    /**
     * Separate first and last names, no date of birth (-1). True for result 0 or 1, false for -1.
     */
    public boolean changeProfile(long ZUID, String fName, String lName, String displayName, String skypeId, int gender) throws IAMException {
		int profile  = changeProfile1 ( ZUID,fName,lName,displayName,skypeId,gender,false,-1);
		if(profile >= 0) {
            return true;
    	}
		return false;
    }
    
    /**
     * Single full-name form: isFullname is true and lName is null, so only fName drives the
     * comparison and the update.
     */
    @Override
    public boolean changeProfile(long ZUID, String fullName, String displayName, String skypeId, int gender) throws IAMException {
    	int profile = changeProfile1 ( ZUID,fullName,null,displayName,skypeId,gender,true,-1);
    	if(profile >= 0) {
    		return true;
    	}
		return false;
    }
    
    /**
     * Same as the first overload, but the date of birth is written when it is not -1.
     */
    public boolean changeProfile(long ZUID, String fName, String lName, String displayName, String skypeId, int gender,long dateofbirth) throws IAMException {
		int profileStatus  = changeProfile1 ( ZUID,fName,lName,displayName,skypeId,gender,false,dateofbirth);
		if(profileStatus >= 0) {
            return true;
    	}
		return false;
    }

    // Returns -1 if the user is missing or inactive, 1 if nothing changed and 0 after an update
	public int changeProfile1(long ZUID, String fName, String lName, String displayName, String skypeId, int gender , boolean isFullname,long dateofbirth) throws IAMException {
        User user = Util.USERAPI.getUser(ZUID);
        if (user == null || !user.isActive()) {
            return -1;
        }
        // The caller is read before the role check because the name-change policy below needs it.
        // A null caller skips that policy.
        User currentUser = IAMUtil.getCurrentUser();
        if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true)) {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }
        // fName must be non-null, since equals is called on it. A name counts as changed when
        // fName differs from the stored first or full name, or when a non-null lName differs from
        // the stored last name. For org users with a signed-in caller, such a change needs the
        // CHANGE_FULL_NAME policy (U119).
        boolean isFulNameChanged = false;
        String userFirstName = isFullname ? user.getFullName() : user.getFirstName();
        isFulNameChanged = !fName.equals(userFirstName) || (lName != null && !lName.equals(user.getLastName()));
        if (user.getZOID() != -1L && isFulNameChanged && currentUser != null) {
        	Org org = Util.ORGAPI.getOrg(user.getZOID());
        	OrgPolicy policy = Util.ORGAPI.getOrgPolicy(org.getZOID());
        	if (!IAMUtil.checkPolicy(currentUser, org, policy, OrgPolicy.Policy.CHANGE_FULL_NAME.getName())) {
        		 throw new IAMException(IAMException.IAMErrorCode.U119);
        	}
        }
        // isProfileChanged compares trimmed values. When it throws, for example on a null
        // displayName or lName, the profile counts as changed and the PUT runs.
        if (!isProfileChanged(user, fName, lName, displayName, gender, skypeId, isFullname)) {
            return 1;
        }
        String zaid = user.getZaid();
        Accounts.UserURI uuri = Accounts.getUserURI(zaid,ZUID);
        uuri.addAttribute("X_FWD_IAM2_API" , "true");
        // Gender is always sent. Name fields go only when they are valid and differ from the
        // stored value, so an empty fName never clears a name.
        AccountsProto.Account.User.Builder uB = AccountsProto.Account.User.newBuilder()
                .setGender(ProtoConverterUtil.getUserGender(gender));
        if (isFullname) {
            if (IAMUtil.isValid(fName) && !fName.equals(user.getFullName())) {
                RestProtoUtil.setName(uB, fName);
            }
        } else {
            if (IAMUtil.isValid(fName) && !fName.equals(user.getFirstName())) {
                uB.setFirstName(fName);
            }
            if (IAMUtil.isValid(lName) && !lName.equals(user.getLastName())) {
                uB.setLastName(lName);
            }
        }
        // displayName and skypeId are sent whenever they are non-null, so an empty string is
        // written as given.
        if (displayName != null) {
            uB.setDisplayName(displayName);
        }
        if (skypeId != null) {
            uB.setSkypeId(skypeId);
        }
        // -1 means no date of birth was supplied, and the stored value is left alone.
        if(dateofbirth != -1) {
        	uB.setDateOfBirth(dateofbirth);
        }
        RestProtoUtil.PUT(uuri, uB.build());
        return 0;
    }

    /**
     * Returns false only when country, language and timezone all match the stored values under
     * compare. Country and language are trimmed first. A null country or language throws inside
     * the try; the exception is logged and the locale counts as changed, so the PUT runs.
     */
    private boolean isLocaleChanged(User user, String country, String lang, String tzone) {
        boolean changed = true;
        try {
            if (compare(user.getCountry(), country.trim()) && compare(user.getLanguage(), lang.trim()) && compare(user.getTimezone(), tzone)) {
                changed = false;
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, null, e);
        }
        return changed;
    }

    /**
     * Returns false only when name, display name, gender, Skype ID and last name all match. In
     * full-name mode the name is compared with the stored full name. A null fName, displayName or
     * lName throws on trim; the exception is logged and true is returned.
     */
    private boolean isProfileChanged(User user, String fName, String lName, String displayName, int gender, String skypeId,boolean isFullname) {
        boolean changed = true;
        try {
            if (compare(isFullname ? user.getFullName() : user.getFirstName(), fName.trim()) && compare(user.getDisplayName(), displayName.trim()) && (user.getGender() == gender) && compare(user.getSkypeId(), skypeId) && compare(user.getLastName(), lName.trim())) {
                changed = false;
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, null, e);
        }
        return changed;
    }

    /**
     * String equality where null and "" are the same. Two empty-or-null values match; otherwise
     * dbvalue must be non-null and equal. Examples: (null, "") is true, ("a", "a") is true, ("",
     * "a") is false, ("a", null) is false.
     */
    private boolean compare(String dbvalue, String requestValue) {
        if ((dbvalue != null && !dbvalue.isEmpty()) || (requestValue != null && !requestValue.isEmpty())) {
            if (dbvalue != null && dbvalue.equals(requestValue)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }
    
    /**
     * Changes one user's role. A missing user returns false, and a closed user throws U127 after
     * the role check. The stored record must still load, else false. The role is written when the
     * user is active, or when the user is not closed and the new role is 0; any other case returns
     * false. The ticket cache is cleared after the write.
     */
    @Override
    public boolean changeUserRole(long ZUID, int userRole) throws IAMException {
        User user = Util.USERAPI.getUser(ZUID);
        String zuidStr = String.valueOf(ZUID);
        if (user == null) {
            return false;
        }
        String zaid = user.getZaid();
        if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, false, true)) {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }
        if(user.isClosed()){
            throw new IAMException(IAMException.IAMErrorCode.U127);
        }
        Accounts.UserURI uuri = Accounts.getUserURI(zaid,ZUID);
        AccountsProto.Account.User u = (AccountsProto.Account.User) RestProtoUtil.GET(uuri);
        if (u == null) {
            return false;
        }
        // && binds tighter than ||. An inactive, non-closed user can therefore only be set to role
        // 0.
        if (user.isActive() || !user.isClosed() && userRole == 0) {
            u = AccountsProto.Account.User.newBuilder().setUserRole(userRole).build();
        } else {
            return false;
        }
        RestProtoUtil.PUT(uuri, u);
        RedisMessageInterface.notifyUserTicketClear(zuidStr);
        return true;
    }
    
    /**
     * Bulk role change in one PUT for at most 500 ZUIDs (U122 above that). Only a signed-in org
     * admin of org zoid may call it, and role 2 is refused; every other case gets ACL01. Per-user
     * cache notices follow the PUT. The try wraps the whole loop, so the first failing notice ends
     * it and is only logged.
     */
    public boolean changeUsersRole(long zoid, Long[] zuids, int userRole) throws IAMException {
        if (zuids.length > 500) {
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }
    	User currentUser = IAMUtil.getCurrentUser();
        if(currentUser != null && (currentUser.isOrgAdmin()) && (zoid == currentUser.getZOID()) && userRole != 2) {
            // The update goes to the org's user collection, narrowed by a ZUID IN criteria built
            // from the array.
            Accounts.UserURI userURI = Accounts.getUserURI(zoid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USER.ZUID, Criteria.Comparator.IN, (Object[]) zuids)).build();
            RestProtoUtil.PUT(userURI, AccountsProto.Account.User.newBuilder().setUserRole(userRole).build());
            try {
                for(Long zuid : zuids) {
                    String zuidStr = String.valueOf(zuid);
                    AccountsSetup.getInstance().notifyLanguageChange(zuidStr,"");
                    RedisMessageInterface.notifyUserTicketClear(zuidStr);
                }
            }catch(Exception ex) {
                LOGGER.log(Level.FINE, null, ex);
            }
            return true;
        } else {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }
    }
    
    /**
     * Internal entry that skips the confirmation guard of changeEmailStatus and goes straight to
     * changeEmailStatus1.
     */
    @Override
    public boolean changeEmailStatusInternal(String emailid, int status) throws IAMException{
        return changeEmailStatus1( emailid,  status);
    }
    
    /**
     * Public entry. An unknown email returns false and a closed owner throws U127. Moving an email
     * from status 3 or 4 to status 1 or 2 is logged. It is refused with ACL01 only when the
     * configuration key disable.apierror.changeEmailStatus is "false"; with the default "true" it
     * proceeds.
     */
    public boolean changeEmailStatus(String emailid, int status) throws IAMException{
        User apiUser = Util.USERAPI.getUser(emailid);
        UserEmail ue =  apiUser != null ? apiUser.getEmail(emailid) : null;
        if (ue == null) {
            return false;
        }
        if (apiUser.isClosed()){
        	throw new IAMException(IAMException.IAMErrorCode.U127);
        }
        if ((ue.getStatus() == 3 || ue.getStatus() == 4) && (status == 1 || status == 2)){
            LOGGER.log(Level.INFO, "Email Confirmation called in changeEmailStatus + Zuid : ", apiUser.getZUID());
            if("false".equals(AccountsConfiguration.getConfiguration("disable.apierror.changeEmailStatus", "true"))){     //No I18N
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
            }
        }
        return changeEmailStatus1( emailid,  status);
    }

    /**
     * Turns an integer status into flag changes and applies them. Status 1 makes the email primary
     * and verified, 2 secondary and verified, 3 primary and unverified, 4 secondary and
     * unverified; these four go by PUT on the email. Status 0 sets the entry as login name, and 5
     * or 99 unsets it, by PUT on the screen name. Other values write nothing but still refresh
     * caches and return true.
     */
    public boolean changeEmailStatus1(String emailid, int status) throws IAMException {
        boolean notify = false;
        User apiUser = Util.USERAPI.getUser(emailid);
        UserEmail ue =  apiUser != null ? apiUser.getEmail(emailid) : null;
        if (ue == null) {
            return false;
        }
        // Services hear of an email change only when status 1 or 3 makes a currently non-primary
        // email primary.
        if(status == 1 || status == 3) {
            notify = !ue.isPrimary();
        }
        Boolean isPrimary = null;
        Boolean isVerified = null;
        Boolean isLoginName = null;
        switch (status) {
            case 0:
                isLoginName = true;
                break;
            case 1:
                isPrimary = true;
                isVerified = true;
                break;
            case 2:
                isPrimary = false;
                isVerified = true;
                break;
            case 3:
                isPrimary = true;
                isVerified = false;
                break;
            case 4:
                isPrimary = false;
                isVerified = false;
                break;
            case 5:
            case 99:
                isLoginName = false;
                break;
            default:
                break;
        }

        User currentUser = IAMUtil.getCurrentUser();
        if (isPrimary != null && isVerified != null) {
            // The email policy check runs only when a user is signed in, so calls with no current
            // user skip it.
            if (currentUser != null && !checkEmailPolicy(apiUser, isPrimary)) {
                throw new IAMException(IAMException.IAMErrorCode.Z101);
            }
            Accounts.UserEmailURI euri = Accounts.getUserEmailURI(apiUser.getZaid(), ue.getZUID(), emailid);
            euri.addAttribute("X_FWD_IAM2_API" , "true");
            RestProtoUtil.PUT(euri, AccountsProto.Account.User.UserEmail.newBuilder()
                    .setIsPrimary(isPrimary)
                    .setIsVerified(isVerified)
                    .build());
        }
        if (isLoginName != null) {
            // The role check for login-name changes also applies only with a signed-in user, and
            // only when role validation is switched on.
            if (currentUser != null && CSPersistenceAPIImpl.isNeededAPIAccessUserRoleValidation() && !CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(apiUser, true, false) ) {
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
            }
            // The email string doubles as the screen-name key when the login-name flag is changed.
            RestProtoUtil.PUT(Accounts.getScreenNameURI(apiUser.getZaid(), ue.getZUID(), emailid), AccountsProto.Account.User.ScreenName.newBuilder().setIsLoginName(isLoginName).build());
        }
        if(notify) {
            CSPersistenceAPIImpl.notifyEmailChange(emailid);
        }
        try{
            AccountsSetup.getInstance().notifyLanguageChange( ue.getZUID()+"","");
            RedisMessageInterface.notifyUserTicketClear(ue.getZUID()+"");
        }
        catch(Exception ex) {
            LOGGER.log(Level.FINE, null, ex);
        }
        return true;
    }
    
    /**
     * Marks one of the user's emails as verified and keeps its primary flag. The role check runs
     * first (ACL01). An unknown address throws U102, and an already confirmed one returns true
     * without a write. A missing stored record returns false.
     */
    public boolean confirmEmailAddress(long ZUID, String emailAddress) throws IAMException {
        User apiUser = Util.USERAPI.getUser(ZUID);
        if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(apiUser, false, false)) {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }
        UserEmail email = apiUser.getEmail(emailAddress);
        if (email == null) {
            throw new IAMException(IAMException.IAMErrorCode.U102);
        }
        if (email.isConfirmed()) {
            return true;
        }
        String zaid = apiUser.getZaid();
        Accounts.UserEmailURI emailuri = Accounts.getUserEmailURI(zaid,ZUID,emailAddress);
        AccountsProto.Account.User.UserEmail e = (AccountsProto.Account.User.UserEmail)RestProtoUtil.GET(emailuri);
        if (e == null) {
            return false;
        }
        // mergeFrom copies the stored fields, so the PUT sends the whole record with only primary
        // and verified set explicitly.
        e = AccountsProto.Account.User.UserEmail.newBuilder().mergeFrom(e).setIsPrimary(email.isPrimary()).setIsVerified(true).build();
        RestProtoUtil.PUT(emailuri, e);
        return true;
    }
    
    /**
     * Sets the primary and verified flags of one email directly. Returns false when the ZUID has
     * no account or the email record is missing. The email policy check runs only with a signed-in
     * user. Language and ticket caches are refreshed afterwards, with failures logged.
     */
    public boolean changeEmailStatus(long ZUID, String emailid, boolean isPrimary, boolean isConfirmed) throws IAMException {
        String zuidStr = String.valueOf(ZUID);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
        if (zaid == null) {
            return false;
        }
        User currentUser = IAMUtil.getCurrentUser();
        if (currentUser != null && !checkEmailPolicy(Util.USERAPI.getUser(ZUID), isPrimary)) {
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
        Accounts.UserEmailURI emailuri = Accounts.getUserEmailURI(zaid,ZUID,emailid);
        AccountsProto.Account.User.UserEmail e = (AccountsProto.Account.User.UserEmail)RestProtoUtil.GET(emailuri);
        if (e == null) {
            return false;
        }
        emailuri.addAttribute("X_FWD_IAM2_API" , "true");
        e = AccountsProto.Account.User.UserEmail.newBuilder().mergeFrom(e).setIsPrimary(isPrimary).setIsVerified(isConfirmed).build();
        RestProtoUtil.PUT(emailuri, e);
		try{
            AccountsSetup.getInstance().notifyLanguageChange(zuidStr,"");
            RedisMessageInterface.notifyUserTicketClear(zuidStr);
        }
        catch(Exception ex) {
            LOGGER.log(Level.FINE, null, ex);
        }
        return true;
    }
    
    
    /**
     * Makes an address the user's primary email. An invalid address gives U104, an unknown user
     * U101, and checkEmailPolicy with primary true must pass. A new address is added through
     * addEmail as unconfirmed primary. An existing address becomes primary only when it is
     * confirmed, or when computeEmailStatus confirms it. An existing unconfirmed address returns
     * false.
     */
    public boolean changePrimaryEmail(long ZUID, String emailAddress) throws IAMException {
        if (!IAMUtil.isValidEmailId(emailAddress)) {
            throw new IAMException(IAMException.IAMErrorCode.U104);
        }
        boolean result = false;
        User user = Util.USERAPI.getUser(ZUID);
        if (user == null) {
            throw new IAMException(IAMException.IAMErrorCode.U101);
        }
        if (!checkEmailPolicy(user, true)) {
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
        UserEmail primaryEmail = user.getEmail(user.getPrimaryEmail());
        UserEmail email = user.getEmail(emailAddress);
        // For a new address this value is not used; addEmail runs computeEmailStatus again on its
        // own path.
        boolean isConfirmed = computeEmailStatus(user, emailAddress, true, email!=null?email.isConfirmed():false);
        if (email == null) {
            result = addEmail(ZUID, emailAddress, false, true);
        } else {
            if (isConfirmed) {
                // A confirmed address that is already the primary returns true without writing or
                // notifying.
                if(primaryEmail.getEmailId().equalsIgnoreCase(emailAddress)) {
                    return true;
                }
                result = changeEmailStatus(ZUID, emailAddress, true, true);
            }
        }
        if(result)
        {
        	try{
                AccountsSetup.getInstance().notifyLanguageChange(String.valueOf(ZUID),"");
                RedisMessageInterface.notifyUserTicketClear(String.valueOf(ZUID));
            }
            catch(Exception ex) {
                LOGGER.log(Level.FINE, null, ex);
            }
        	 // addEmail also notifies for a new primary, so adding a new address this way sends
        	 // the change notice twice.
        	 CSPersistenceAPIImpl.notifyEmailChange(emailAddress);
        }
        return result;
    }
    
    /**
     * Grants system roles of a named service to the user who owns emailId, one POST per role. An
     * unknown email gives U102 and an unknown service S101. With null or no roles it only
     * validates and returns true.
     */
    @Override
    public boolean createAccount(String emailId, String servicename, String[] roles, boolean notifyservice) throws IAMException {
        User user = Util.USERAPI.getUser(emailId);
        if (user == null) {
            throw new IAMException(IAMException.IAMErrorCode.U102);
        }
        Service service = Util.SERVICEAPI.getService(servicename);
        if (service == null) {
            throw new IAMException(IAMException.IAMErrorCode.S101);
        }
        if (roles != null && roles.length > 0) {
            for(String role : roles) {
                RestProtoUtil.POST(AppResource.getUserSystemRolesURI(servicename, role), 
                        AppResourceProto.App.AppSystemRole.UserSystemRoles.newBuilder().setZuid(String.valueOf(user.getZUID())).build());
            }
        }
        return true;
    }
    
    /**
     * Defaults the account status to 1.
     */
    @Override
    public boolean createAccount(long ZUID, int serviceId) throws IAMException {
        return createAccount(ZUID, serviceId, 1);
    }
    
    /**
     * Status 0 writes the service account record directly through RestProtoUtil.createAccount and
     * returns its result. Any other status only queues an audit entry with the current time and
     * the loopback address, then returns true; no record is written by this method.
     */
    @Override
    public boolean createAccount(long ZUID, int serviceId, int status) throws IAMException {
        if(status == 0) {
                return RestProtoUtil.createAccount(ZUID, serviceId, status);
        }
        UserServiceAuditUpdater.enQueue(ZUID, serviceId, System.currentTimeMillis(), " 127.0.0.1 ".trim());
        return true;
    }
    
    /**
     * Removes an authorized IP entry of the user, keyed by its start address, which is converted
     * from number to text. A toIpRange other than null or -1 narrows the delete to the entry with
     * that end address. The user must exist (U101) and pass the role check.
     */
    public boolean deleteAllowedIPRangeForUser(long ZUID, Long fromIpRange, Long toIpRange) throws IAMException {
        User user = Util.USERAPI.getUser(ZUID);
        if (user == null) {
            throw new IAMException(IAMException.IAMErrorCode.U101);
        }
        if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true)) {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }
        String fromIp = IPUtil.IP_STRING(fromIpRange);
        Accounts.UserAuthorizedIpURI authipuri = Accounts.getUserAuthorizedIpURI(user.getZaid(), ZUID, fromIp);
        if (toIpRange != null && toIpRange != -1) {
            String toIp = IPUtil.IP_STRING(toIpRange);
            authipuri = authipuri.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERAUTHORIZEDIP.TO_IP, toIp)).build();
        }
        return RestProtoUtil.DELETE(authipuri);
    }
    
    /**
     * Deletes one email of its owner. A confirmed address that isEmailHostedInMail reports as
     * hosted cannot be removed (DHE101). A primary address can be removed only for users with
     * status 3 or 4, which is logged; other primaries give U140. OpenID records tied to the
     * address are removed before the email itself.
     */
    @Override
    public boolean deleteEmail(String emailId) throws IAMException {
        User apiUser = Util.USERAPI.getUser(emailId);
        if (apiUser == null) {
                throw new IAMException(IAMException.IAMErrorCode.U102);
        }
        if (CSPersistenceAPIImpl.isNeededAPIAccessUserRoleValidation() && !CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(apiUser, true, true)) {
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }
        if(apiUser.getEmail(emailId).isConfirmed() && CSPersistenceAPIImpl.isEmailHostedInMail(emailId)) {
        	throw new IAMException(IAMException.IAMErrorCode.DHE101);
        }
        if(apiUser.getEmail(emailId).isPrimary()) {
        	if(apiUser.getUserStatus() == 3  ||apiUser.getUserStatus() == 4 ) {
        		LOGGER.log(Level.INFO, "Group delete Email for zuid : {0} Status : {1}", new Object[] {apiUser.getZUID(),apiUser.getUserStatus()});
        	}
        	else {
        		throw new IAMException(IAMException.IAMErrorCode.U140);
        	}
        }
        CSPersistenceAPIImpl.deleteOpenIdEmail(apiUser.getZUID(),emailId);
        Accounts.UserEmailURI emailuri = Accounts.getUserEmailURI(apiUser.getZaid(), apiUser.getZUID(), emailId);
        return RestProtoUtil.DELETE(emailuri);
    }
    
    /**
     * Closes another user's account with empty reason and comment. Naming one's own ZUID returns
     * false. A signed-in user is required, since the current user is dereferenced directly.
     */
    @Override
    public boolean deleteUser(long ZUID) throws IAMException {
        if(IAMUtil.getCurrentUser().getZUID() != ZUID) {
            return closeUserAccount(ZUID, "", "");
        }
        return false;
    }
        
    /**
     * Closes without skipping the paid-subscription check.
     */
    @Override
    public boolean closeUserAccount(long ZUID, String reason, String comment) throws IAMException {
    	return closeUserAccount(ZUID, reason, comment,false);
    }
	@Override
	public boolean closeUserAccount(long ZUID, String reason, String comment,boolean skipPaymentsCheck) throws IAMException {

		boolean result = false;
		User user = Util.USERAPI.getUser(ZUID);
		try {
			if (user == null) {
				return result;
			}
			// Client-portal accounts are only recognised on a client server. For them the org-role
			// and payment checks below are skipped.
			boolean isClientAccount=false;
			if(ClientPortalUtil.isClientServer())	{
				isClientAccount=ClientPortalUtil.isClientAccount(user.getZaid());
			}
			// Preferences are read before the delete because the newsletter choice at the end
			// decides which sync use case runs.
			UserPreference userpref = Util.USERAPI.getUserPreference(user.getZUID());
			// Org users with role 2 cannot be closed through this method (O112), except
			// client-portal accounts.
			if(!isClientAccount&&user.isOrgUser()&& user.getUserRole() == 2)
			{
				throw new IAMException(IAMException.IAMErrorCode.O112);	
			}

			if(!skipPaymentsCheck&&!isClientAccount)
			{				
				if(Util.isUserInPaidSubscription(ZUID))
				{
					throw new IAMException(IAMException.IAMErrorCode.U124);
				}	
			}
			// A user with no email entries is not closed, and false is returned.
			List<UserEmail> ues = user.getEmails();
			if (ues == null || ues.isEmpty()) {
				return false;
			}

			String roles[] = new String[] { "IAMAdmininistrator", "IAMOperator", "IAMSupportAdmin" };

			// A user in status 5 may only be closed by one of the IAM roles above
			if(user.getUserStatus()==5&&!Util.isUserinIAMRole(IAMUtil.getCurrentUser(), roles))
			{
				return false;
			}

			// Pending pre-close notifications for the user are removed before any other close
			// step.
			CSPersistenceAPIImpl.deleteUserPrecloseNotification((ZUID));

			String zuid = String.valueOf(ZUID);

			// The login name starts as the ZUID string. The first email entry with status 0
			// replaces it, and it is sent in the control string below.
			String loginName = zuid;

			for (UserEmail ue : ues) {
				if (ue.getStatus() == 0) {
					loginName = ue.getEmailId();
					break;
				}
			}

			// An already closed user has only its screen-name entries deleted, and that result is
			// returned. No notices, queueing or sync run for it.
			if (user.isClosed()) {
				result= RestProtoUtil.DELETE(Accounts.getScreenNameURI(RestProtoUtil.getZAID(user),zuid));
				return result;
			}

			String primaryEmail = user.getDisplayId();

			// Service orgs and app accounts are read before the delete so the queued update can
			// still name them. Failures are logged and null is passed on.
			List<ServiceOrg> serviceOrgs = null;
			try {
				serviceOrgs = ServiceOrgUtil.getUserServiceOrgs(ZUID);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while getting soid group", e);
			}

			List<AccountsProto.Account.AppAccount> appAccs = null;
			try {
				appAccs = Util.appAccountAPI.getAppAccounts(ZUID);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while getting soid group", e);
			}

			if (user.isOrgUser()) {
				// For org users a thread-local flag keyed by "checkmailbox_" plus the ZUID is set
				// to "false" before the delete runs in this thread.
				ThreadLocalObjects.addToThreadLocal("checkmailbox_" + zuid, "false");
			}
			AnnouncementAuditQue.deleteUserAnnouncementStatus(zuid);
			
			Accounts.UserURI uuri = Accounts.getUserURI(user.getZaid(),zuid);
			// The close-account migration header goes on the user DELETE.
			uuri.addHeader(AccountsConstants.Header.CLOSE_ACCOUNT_MIGRATION_MODE.getValue(),"true");
			result= RestProtoUtil.DELETE(uuri);
			
			// For ZUID 42 with no status-0 email, the string reads
			// "&userdb=DELETE&LOGIN_NAME=42&PRIMARY_EMAIL=" followed by the URL-encoded display
			// ID.
			String controlQueryString = "&userdb=" + "DELETE" + "&LOGIN_NAME=" + loginName + "&PRIMARY_EMAIL=" + Util.encode(primaryEmail);
			UserUpdateDispatcher.enQ(ZUID,controlQueryString,serviceOrgs,appAccs);
			if(!user.isClientPortalUser())
			{
				// A non-zero newsletter subscription selects the CLOSE_USER_ACCOUNT sync use case.
				// Zero or missing preferences select the ONLY_CRM one. Client-portal users get
				// neither.
				int pref=userpref!=null?userpref.getNewsLetterSubscription():0;
				if(pref!=0)
				{
					HandlerUtil.updateUserEmailConfirmStatusToCrmAndCampaign(AccountsInternalConst.UserDetailsSyncUseCases.CLOSE_USER_ACCOUNT,user.getZUID()+"@retired-users.example",user.getEmailIds(),user.getCountry());
				}else {
				HandlerUtil.updateUserEmailConfirmStatusToCrmAndCampaign(AccountsInternalConst.UserDetailsSyncUseCases.ONLY_CRM_CLOSE_USER_ACCOUNT,user.getZUID()+"@retired-users.example",user.getEmailIds(),user.getCountry());
					}
			}

			return result;
		} catch (IAMException ex) {
			throw ex;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occured", e);
		}

		return result;
	}
	
	/**
	 * Deletes a name of the user. With ZUID -1 it is removed from the agent user-name resource; a
	 * value with '@' is removed as an email; anything else as a screen name. The ZUID must resolve
	 * to an account and the name must be non-null, else false. No role check is made.
	 */
	@Override
	public boolean deleteUserName(long ZUID, String userName) throws IAMException {
		String zuid = String.valueOf(ZUID);
		String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
		if( zaid != null && userName != null){
			if(ZUID == -1)
			{
				return RestProtoUtil.DELETE(AgentResource.getUserNameURI(zaid, zuid, userName));
			}
			if(userName.contains("@")){
				return RestProtoUtil.DELETE(Accounts.getUserEmailURI(zaid, zuid, userName));
			}else{
				return RestProtoUtil.DELETE(Accounts.getScreenNameURI(zaid, zuid, userName));
			}
		}
		return false;
	}
	
	/**
	 * Deletes the stored photo file after the role check (ACL01). When the delete succeeded and
	 * caching is on, the cached photo is dropped as well. A ResourceException becomes Z101.
	 */
	@Override
	public boolean deleteUserPhoto(long ZUID) throws IAMException {
		try {
			User user = Util.USERAPI.getUser(ZUID);
			if (!CSPersistenceAPIImpl
					.isAPIAllowedForCurrentUserRole(user, true, true)) {
				throw new IAMException(IAMErrorCode.ACL01);
			}
			boolean result=SavePhoto.deleteFile(new PhotoUtil.PhotoRequestInfo(String.valueOf(ZUID),PhotoUtil.Type.USER));
			if(result&&BeanProxy.isCacheEnabled())
			{
				MemCacheInternalUtil.deletePhoto(String.valueOf(ZUID));
			}
			return result;
		} catch (ResourceException ex) {
			throw new IAMException(IAMErrorCode.Z101,ex);
		}
	}
	/**
	 * Deletes one property of a user who exists and is not closed; otherwise false. No role check
	 * is made.
	 */
	public boolean deleteUserProperty(long ZUID,String propertyName) throws IAMException
	{
		User user=Util.USERAPI.getUser(ZUID);
		if(user!=null&&!user.isClosed())
		{
			
			String zaid = user.getZaid();
			
			Accounts.PropertiesURI propuri = Accounts.getPropertiesURI(zaid,ZUID,propertyName);
		    return RestProtoUtil.DELETE(propuri);
		}
		
		return false;
	}
	/**
	 * Builds one UserAccount for a service. An active user or group takes status and created time
	 * from its service-details record, or status 1 and time -1 when there is none. A missing or
	 * inactive user gets status 0 and, if present, its last-modified time. Role IDs are looked up
	 * only for a non-zero status; otherwise "" is stored.
	 */
	@Override
	public UserAccount getAccount(long ZUID,int serviceId) throws IAMException {
		String serviceName =ProtoUtil.getServiceName(serviceId);
		int status=1;

		long createdTime=-1;
		
		User user = Util.USERAPI.getUser(ZUID);
		
		if(user!= null  && (user.isActive() || user.isActiveGroup())){
			AccountsProto.Account.User.UserServiceDetails usd = RestProtoUtil.getAccounts(user.getZaid(), String.valueOf(user.getZUID()), String.valueOf(serviceId));
			if(usd != null){
				status = usd.getIsActive();
				createdTime = usd.getCreatedTime();
			}
		}else{
			status=0;
			if(user!= null ){
				createdTime= user.getLastModifiedTime();
			}
		}
		
		String roleId = null;
		if(status != 0){
			roleId =ProtoUtil.getUserRoleIds(user, serviceName); 
		}
		HashMap<String,Object> map=new HashMap<String,Object>(5);
		map.put("SERVICE_ID", serviceId);
		map.put("ZUID", ZUID);
		map.put("ROLE_IDS",roleId == null ? "" : roleId);
		map.put("CREATED_TIME",createdTime);
		map.put("ACCOUNT_STATUS",status);
		return new UserAccount(map);
	}
	
	/**
	 * Returns one UserAccount per known service, not only services the user has used. For an
	 * active user, services without a details record show status 1 and time -1. Details are
	 * fetched once and indexed by app ID string, so they match String.valueOf of each service ID.
	 */
	public List<UserAccount> getAccounts(long ZUID) throws IAMException {
		User user = Util.USERAPI.getUser(ZUID);
		if(user==null){
			throw new IAMException(IAMErrorCode.U102);
		}
		List<UserAccount> accounts = new ArrayList<UserAccount>();
		
		AccountsProto.Account.User.UserServiceDetails[] serviceDetails = RestProtoUtil.getAllUserServiceDetails(null, ZUID);
		HashMap<String,AccountsProto.Account.User.UserServiceDetails> usdmap = null;
		if(serviceDetails != null){
			usdmap = new HashMap<String,AccountsProto.Account.User.UserServiceDetails>(serviceDetails.length);
			for(AccountsProto.Account.User.UserServiceDetails usd : serviceDetails){
				usdmap.put(usd.getAppId(),usd);
			}
		}
		
		for(Service service : Util.SERVICEAPI.getAllServices()){
			AccountsProto.Account.User.UserServiceDetails usd = usdmap == null ? null : usdmap.get(String.valueOf(service.getServiceId()));
			HashMap<String,Object> accountMap = new HashMap<String,Object>(5);
			
			int  status = 1;
			long createdTime= -1;
			if (!user.isActive() && !user.isActiveGroup()) {
				status = 0;
				createdTime= user.getLastModifiedTime();
			} else {
				if(usd != null){
					status = usd.getIsActive();
					createdTime = usd.getCreatedTime();
				}
			}
			
			String roleId = ProtoUtil.getUserRoleIds(user, service.getServiceName());
			
			accountMap.put("SERVICE_ID", service.getServiceId());
			accountMap.put("ZUID", ZUID);
			accountMap.put("ROLE_IDS",roleId == null ? "" : roleId);
			accountMap.put("CREATED_TIME",createdTime);
			accountMap.put("ACCOUNT_STATUS",status);
			
			UserAccount ua = new UserAccount(accountMap);
			accounts.add(ua);
		}
		return accounts;
	}

	/**
	 * Looks up the owner of the lowercased address through the proxy user API and returns that
	 * user's entry for it. Returns null for null input or an unknown address.
	 */
	@Override
	public UserEmail getEmail(String emailId) throws IAMException {
		UserEmail userEmail = null;

		if (emailId != null) {
			emailId = emailId.toLowerCase();
			User user = IAMProxy.getInstance().getUserAPI().getUser(emailId);

			if (user != null) {
				userEmail = user.getEmail(emailId);
			}
		}
		return userEmail;
	}
	
	/**
	 * Reads one entry of the user directly. A value without '@' is read as a screen name,
	 * otherwise as an email. The path repeats the ZUID in the account position under a combined
	 * account-and-user segment, instead of resolving the zaid first. A null value gives U102, and
	 * other failures are wrapped as Z101.
	 */
	public UserEmail getEmail(long ZUID,String emailId) throws IAMException {
		try{
			if(emailId==null){
				throw new IAMException(IAMErrorCode.U102);
			}
			String zuid=String.valueOf(ZUID);
			if(emailId.indexOf('@')==-1){
				URI uri = Accounts.setPath(new Object[]{Accounts.RESOURCE.ACCOUNT.table()+"."+Accounts.RESOURCE.USER.table(),zuid,Accounts.RESOURCE.USER.table(),zuid,Accounts.RESOURCE.SCREENNAME.table(),emailId});
				AccountsProto.Account.User.ScreenName sn = (AccountsProto.Account.User.ScreenName) RestProtoUtil.GET(uri);
				return ProtoToZliteUtil.toUserEmail(sn,zuid);
			}else{
				URI uri = Accounts.setPath(new Object[]{Accounts.RESOURCE.ACCOUNT.table()+"."+Accounts.RESOURCE.USER.table(),zuid,Accounts.RESOURCE.USER.table(),zuid,Accounts.RESOURCE.USEREMAIL.table(),emailId});
				AccountsProto.Account.User.UserEmail ue = (AccountsProto.Account.User.UserEmail) RestProtoUtil.GET(uri);
				return ProtoToZliteUtil.toUserEmail(ue,zuid);
			}
		}catch(Exception ex){
			if (ex instanceof IAMException){
				throw (IAMException)ex;
			}
			throw new IAMException(IAMErrorCode.Z101,ex);
		}
	}

	/**
	 * Lists IAM-type groups in the personal group space that hold a pending invitation (status
	 * "0") for this user. Group sub-resources come with the query unless lazy group loading is on.
	 * Returns null when the ZUID has no account or nothing matches.
	 */
	public List<Group> getInvitedGroups(long ZUID) throws IAMException {
		try{
			String zuid = String.valueOf(ZUID);
			String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
			if (zaid == null) {
				return null;
			}

			List<Group> grpList = null;

			Criteria c = new Criteria(Accounts.RESOURCE.GROUPINVITATION.INVITE_ZUID, ZUID).and(new Criteria(Accounts.RESOURCE.GROUPINVITATION.INVITE_STATUS, "0"))
					.and(new Criteria(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.IAM.getType()));

			Accounts.GroupURI uri = Accounts.getGroupURI(AccountsConstants.PERSONAL_GROUP_SPACE)
					.getQueryString().setCriteria(c).build();
			
			AccountsProto.Account.Group[] grps = Util.isEnabledLazyGroupLoading() ? 
							(AccountsProto.Account.Group[]) RestProtoUtil.GETS(uri) : 
							(AccountsProto.Account.Group[]) RestProtoUtil.GETS(ProtoToZliteUtil.toGroupURIWithSubResources(uri));
			if (grps != null && grps.length > 0) {
				grpList = new ArrayList<Group>(grps.length);
				for (AccountsProto.Account.Group grp : grps) {
					grpList.add(ProtoToZliteUtil.toGroup(grp));
				}
			}
			return grpList;
		} catch (Exception ex) {
			if (ex instanceof IAMException) {
				throw (IAMException) ex;
			}
			throw new IAMException(IAMErrorCode.Z101, ex);
		}
	}

	/**
	 * Finds the user behind a token-pair ticket; any other ticket gives null. An API ticket is
	 * matched against API-type auth tokens created for the API ticket domain. Other tickets are
	 * reduced to an all-domains digest and then a base-domain digest. The user is returned only if
	 * the stored all-domains token has a matching base-domain token.
	 */
	@Override
	public User getTicketUser(String ticket) throws IAMException {
		try {
			LOGGER.log(java.util.logging.Level.FINE, "ticket : :::: :: received");
			if (!Util.isValid(ticket)) {
				return null;
			}

			boolean isTokenPair = AccountsUtil.isTokenPair(ticket);
			
			if (!isTokenPair) {
				return null;
			}
			
			LOGGER.log(java.util.logging.Level.FINE, "@@@TOKENPAIRVALIDATION: ticket received");
			if (AccountsUtil.isTokenPairAPI(ticket)) {
				TokenPairManager.TokenPairAuthHeader header = com.zoho.accounts.internal.util.Util.getInstanceForAPITokenWithZAID(ticket, null, false);
				Criteria c = new Criteria(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.CREATED_DOMAIN, IAMProxy.getAPITicketDomain()).and(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.TYPE, AccountsInternalConst.TokenPairAuthoTokenType.API.getIntValue());
				AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken apiToken = (AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken) Accounts.getTokenPairAuthTokenURI(header.getZaid(), header.getZuid(), "_@DOUBLE_SLASH@", header.getAuthtoken()).getQueryString().setCriteria(c).build().GET();
				if (apiToken != null) {
					return ProtoToZliteUtil.toUser(apiToken.getParent().getZaid(), apiToken.getParent().getZuid());
				}
				return null;
			}
			TokenPairManager.TokenPairAuthHeader header = TokenPairManager.TokenPairAuthHeader.getInstance(ticket, null, false);
			String digestAdt = com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(header);

			// A null digest at either step means the ticket could not be resolved, so null is
			// returned without reading anything more.
			if(digestAdt == null) {
				return null;
			}
			String digestBDT = com.zoho.accounts.internal.util.Util.getDigestBDTFromTokenPair(digestAdt, header.getBdtToken());
			
			if(digestBDT == null) {
				return null;
			}
			
			AccountsProto.Account.User.UserAllDomainsToken userADT;
			userADT = (AccountsProto.Account.User.UserAllDomainsToken) Accounts
					.getUserAllDomainsTokenURI(header.getZaid(), header.getZuid(), digestAdt)
					.addSubResource(Accounts.RESOURCE.USERBASEDOMAINTOKEN.table(), new Criteria(Accounts.RESOURCE.USERBASEDOMAINTOKEN.BASE_DOMAIN_TOKEN, digestBDT))
					.GET();

			// The base-domain sub-resource is filtered by the digest, so a count above zero proves
			// the pair matches.
			if (userADT != null && userADT.getUserBaseDomainTokenCount() > 0) {
				return ProtoToZliteUtil.toUser(userADT.getParent().getZaid(), userADT.getParent().getZuid());
			}
		} catch (Exception ex) {
			if (ex instanceof IAMException) {
				throw (IAMException) ex;
			}
			throw new IAMException(IAMErrorCode.Z101, ex);
		}
		return null;
	}

	/**
	 * Defaults internal to true and goes through Util.USERAPI rather than this instance.
	 */
	@Override
	public User getISCTicketUser(String iscTicket, long ZUID, String scope) throws IAMException
	{
		return Util.USERAPI.getISCTicketUser(iscTicket, ZUID, scope, true);
	}

	/**
	 * Defaults the service ID to -1.
	 */
	@Override
	public User getISCTicketUser(String iscTicket, long ZUID, String scope, boolean internal) throws IAMException
	{
		return Util.USERAPI.getISCTicketUser(iscTicket, ZUID, scope, -1, internal);
	}
	
	/**
	 * Accepts only a ticket that is 32 characters after trimming and a non-null scope; otherwise
	 * null. For an internal ticket the owner must equal ZUID1. A non-internal ticket returns its
	 * owner whatever ZUID1 is.
	 */
	@Override
	public User getISCTicketUser(String iscTicket, long ZUID1, String scope,int serviceID,boolean internal) throws IAMException {

		if( iscTicket != null && iscTicket.trim().length() == 32 && scope != null ){
			AgentResourceProto.ZAID.ZUID.ISCTicket iscTkt = ProtoUtil.getISCTicket(iscTicket,serviceID,scope,internal);
			if(iscTkt != null){
				long zuid = Long.parseLong(iscTkt.getZuid());
				if( zuid == ZUID1 || internal != true ){
					return Util.USERAPI.getUser(zuid);
				} 
			}
		}
		return null;
	}

	/**
	 * -1 means no user, so it returns null without a lookup.
	 */
	@Override
	public User getUser(long zuid) throws IAMException {
		if (zuid == -1L)
			return null;

		String zuidStr = String.valueOf(zuid);
		return getUserFromZUID(zuidStr);
	}
	
	/**
	 * Returns null for empty input and for the literal "system_zuid". Otherwise it resolves the
	 * account id and builds the User from both ids.
	 */
	@Override
	public User getUserFromZUID(String zuidStr) throws IAMException {
		if (IAMUtil.isValid(zuidStr) &&  !"system_zuid".equalsIgnoreCase(zuidStr)) {
			String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
			if(zaid==null){
				return null;
			}
			
			return ProtoToZliteUtil.toUser(zaid, zuidStr);
		}

		return null;
	}

	/**
	 * Looks up the ZUID of the lowercased address in the email index, then loads the user by ZUID
	 * through Util.USERAPI. A miss falls back to the blocked-email rule described inside.
	 */
	@Override
	public User getUser(String emailid) throws IAMException {
		if (emailid == null) {
			return null;
		}

		try {
			emailid = emailid.toLowerCase();
			
			String zuid = RestProtoUtil.getZUIDFromEmail(emailid);
			/**
			 * No user owns this address: if it is a blocked email, look up
			 * the user by the login name it was blocked for.
			 */
			if(zuid == null)
			{
				if(IAMUtil.isValidEmailId(emailid)) {
					String loginName = IAMUtil.getUserNameFromBlockedEmail(emailid);
					if(IAMUtil.isValid(loginName))
					{
						return Util.USERAPI.getUser(loginName);
					}
				}                      
				return null;
			}

			return Util.USERAPI.getUser(IAMUtil.getLong(zuid));
		} catch (Exception ex) {
			if (ex instanceof IAMException) {
				throw (IAMException) ex;
			}
			throw new IAMException(IAMErrorCode.Z101,ex);
		}
	}

	/**
	 * Reads the user with only its primary email sub-resource and converts the first entry,
	 * passing the user status along. Returns null when there is none.
	 */
	@Override
	public UserEmail getPrimaryEmail(long ZUID) throws IAMException {
		try {

			String zuid = String.valueOf(ZUID);
			URI uri = Accounts.setPath(new Object[]{Accounts.RESOURCE.ACCOUNT.table()+"."+Accounts.RESOURCE.USER.table(),zuid,Accounts.RESOURCE.USER.table(),zuid})
					.addSubResource(Accounts.RESOURCE.USEREMAIL.table(), new Criteria(Accounts.RESOURCE.USEREMAIL.IS_PRIMARY,true));

			AccountsProto.Account.User u = (AccountsProto.Account.User) RestProtoUtil.GET(uri);
			if(u != null && u.getUserEmailCount() > 0){
				return ProtoToZliteUtil.toUserEmail(u.getUserEmail(0), zuid, u.getUserStatus());
			}
		} catch (Exception ex) {
			if (ex instanceof IAMException) {
				throw (IAMException) ex;
			}
			throw new IAMException(IAMErrorCode.Z101,ex);
		}

		return null;
	}
	
	/**
	 * Builds the full User only to return its login name. Returns null when the ZUID has no
	 * account.
	 */
	@Override
	public String getUserName(long ZUID) throws IAMException {
		try {
			String zuid = String.valueOf(ZUID);
			String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
			if (zaid == null) {
				return null;
			}
			User u = ProtoToZliteUtil.toUser(zaid, zuid);
			return u != null ? u.getLoginName() : null;
		} catch (Exception ex) {
			if (ex instanceof IAMException) {
				throw (IAMException) ex;
			}
			throw new IAMException(IAMErrorCode.Z101,ex);
		}
	}

	/**
	 * Returns email entries first, then screen names, all converted to UserEmail with the user
	 * status. Returns null when the user record is missing, and an empty list when it has neither.
	 */
	@Override
	public List<UserEmail> getUserEmail(long ZUID) throws IAMException 
	{
        try
        {
            String zuid = String.valueOf(ZUID);

            URI uri = Accounts.setPath(
                            Accounts.RESOURCE.ACCOUNT.table() + "." + Accounts.RESOURCE.USER.table(), zuid, 
                            Accounts.RESOURCE.USER.table(), zuid)
                                    .addSubResource(Accounts.RESOURCE.USEREMAIL.table())
                                    .addSubResource(Accounts.RESOURCE.SCREENNAME.table());

            AccountsProto.Account.User u = (AccountsProto.Account.User) RestProtoUtil.GET(uri);

            List<UserEmail> l = null;

            if(u != null)
            {
                l = new ArrayList<>(u.getUserEmailCount() + u.getScreenNameCount());
                
                if(u.getUserEmailCount() > 0)
                {
                    for(AccountsProto.Account.User.UserEmail ue : u.getUserEmailList())
                    {
                        l.add(ProtoToZliteUtil.toUserEmail(ue, zuid, u.getUserStatus()));
                    }
                }

                if (u.getScreenNameCount() > 0)
                {
                    for (AccountsProto.Account.User.ScreenName scr : u.getScreenNameList())
                    {
                        l.add(ProtoToZliteUtil.toUserEmail(scr, zuid, u.getUserStatus()));
                    }
                }
            }

            return l;
        }
        catch(Exception ex)
        {
            if(ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
	}

	/**
	 * Combines the preference and photo records into one UserPreference. Either may be missing;
	 * the result is null only when both are.
	 */
	@Override
    public UserPreference getUserPreference(long ZUID) throws IAMException {
        try
        {
            String zuidStr = String.valueOf(ZUID);
            String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);

            if (zaid == null)
            {
                return null;
            }

            Accounts.PreferenceURI prefuri = Accounts.getPreferenceURI(zaid, ZUID);
            Accounts.UserPhotoURI photouri = Accounts.getUserPhotoURI(zaid, ZUID);

            AccountsProto.Account.User.UserPhoto p1 = (AccountsProto.Account.User.UserPhoto) RestProtoUtil.GET(photouri);
            AccountsProto.Account.User.Preference p = (AccountsProto.Account.User.Preference) RestProtoUtil.GET(prefuri);

            if (p == null && p1 == null)
            {
                return null;
            }

            return ProtoToZliteUtil.toUserPreference(zuidStr, p, p1);
        }
        catch (Exception ex)
        {
            if (ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

	/**
	 * Concatenates org groups and personal groups. The org list is extended in place and returned;
	 * when it is null, the personal list is returned as is.
	 */
	@Override
	public List<Group> getUserGroups(long ZUID) throws IAMException 
	{
		List<Group> groupList =  Util.USERAPI.getOrgGroups(ZUID);
		List<Group> personalGroupList = Util.USERAPI.getPersonalGroups(ZUID);
		if(groupList == null)
		{
			return personalGroupList;
		}
		
		if(personalGroupList != null)
		{
			groupList.addAll(personalGroupList);
		}
		return groupList;
	}
	
	/**
	 * Org groups from position 0, capped at the proxy results threshold.
	 */
	@Override
	public List<Group> getOrgGroups(long ZUID) throws IAMException 
	{
		return Util.USERAPI.internalGetUserOrgGroups(ZUID, 0, Util.getProxyAPIResultsThreshold());
	}
	
	/**
	 * Personal groups from position 0, capped at the same threshold.
	 */
	@Override
	public List<Group> getPersonalGroups(long ZUID) throws IAMException 
	{
		return Util.USERAPI.internalGetUserPersonalGroups(ZUID, 0, Util.getProxyAPIResultsThreshold());
	}

	/**
	 * The org part counts IDs from getOrgGroupIds, which includes parent groups. The personal part
	 * is a server-side COUNT of IAM groups the user belongs to directly.
	 */
	public int getUserGroupsCount(long ZUID) throws IAMException 
	{
		List<Long> orgGrpIDS = Util.USERAPI.getOrgGroupIds(ZUID);
		int count = orgGrpIDS != null ? orgGrpIDS.size() : 0;
		
		Accounts.GroupURI uri = Accounts.getGroupURI(AccountsConstants.PERSONAL_GROUP_SPACE);
		Criteria criteria = (new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID, ZUID)).and(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.IAM.getType());
		
		uri = uri.getQueryString().setCriteria(criteria).build();

		count += RestProtoUtil.COUNT(uri);
        
		return count;
	}

	/**
	 * Reads the role stored on the user record, or -1 when the record is missing. Errors other
	 * than IAMException become Z101.
	 */
	public int getUserRole(long ZUID, long ZOID) throws IAMException 
	{
		try 
		{
			String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));

			AccountsProto.Account.User user = (AccountsProto.Account.User)RestProtoUtil.GET(
							Accounts.getUserURI(zaid, ZUID));
			return user != null ? user.getUserRole() : -1;
		} 
		catch (Exception ex) 
		{
			if (ex instanceof IAMException)
			{
				throw (IAMException) ex;
			}
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}

	}

	/**
	 * Returns the account id as ZOID only when the account's type is an org. Personal accounts,
	 * unknown users and ZUID -1 give -1.
	 */
	@Override
    public long getZOID(long ZUID) throws IAMException
    {
        try
        {
            if(ZUID == -1)
            {
                return -1;
            }

            String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));

			if(zaid == null)
			{
				return -1;
			}

			AccountsProto.Account acc = (AccountsProto.Account)RestProtoUtil.GET(Accounts.getAccountURI(zaid));

            if (acc == null || !AccountsConstants.AccountType.getAccountType(acc.getAccountType()).isOrg())
            {
                return -1;
            }

            return Long.valueOf(zaid);
        }
        catch (Exception ex)
        {
            if (ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

	@Override
	public boolean isEmailExist(String emailId) throws IAMException 
	{
		if(IAMUtil.isValid(emailId))
		{
			if(Util.isUserNameBlocked(emailId)) // blocked user names count as taken
			{
				return true;
			}
		}
		
		// Otherwise the result depends only on whether an email record resolves for the value.
		return Util.USERAPI.getEmail(emailId) != null;
	}



	@Override
	public boolean isOrgUser(long ZUID) throws IAMException 
	{
		// A user is an org user exactly when getZOID finds an org-type account.
		return Util.USERAPI.getZOID(ZUID) != -1;
	}
	
	/**
	 * User names and emails share one existence check, so a name taken by either counts as
	 * existing.
	 */
	@Override
	public boolean isUserExist(String userName) throws IAMException 
	{
		return Util.USERAPI.isEmailExist(userName);
	}

	/**
	 * True only when the photo record exists and its exists flag is set.
	 */
	@Override
	public boolean isUserPhotoExist(long ZUID) throws IAMException
	{
		String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));

		if(zaid == null)
		{
			return false;
		}

		Accounts.UserPhotoURI puri = Accounts.getUserPhotoURI(zaid, ZUID);
		AccountsProto.Account.User.UserPhoto userPhoto = (AccountsProto.Account.User.UserPhoto)RestProtoUtil.GET(puri);
		return userPhoto != null && userPhoto.getIsPhotoExists();
	}

	/**
	 * Any existing user whose status is neither 3 nor 4.
	 */
	@Override
	public boolean isValidZUID(long ZUID) throws IAMException 
	{
		User user = Util.USERAPI.getUser(ZUID);
		return user != null && (user.getUserStatus() != 3) && (user.getUserStatus() != 4);
	}

	/**
	 * Admin-facing entry. It checks the user (U101) and the caller's role (ACL01) and decides on
	 * token removal. Then it runs the overload chain, which repeats the user and role checks with
	 * different flags.
	 */
	public boolean resetPassword(long ZUID, String newPassword) throws IAMException 
	{
		User user = Util.USERAPI.getUser(ZUID);
		User currentUser = IAMUtil.getCurrentUser();
		boolean removeAuthTokens = false;

		if (user == null) 
		{
			throw new IAMException(IAMException.IAMErrorCode.U101);
		} 
		else if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, false, true)) 
		{
			throw new IAMException(IAMException.IAMErrorCode.ACL01);

		}

		// when an admin of the user's organization resets the password, the user's tokens are removed if so configured
		if (currentUser != null && currentUser.isOrgAdmin() && currentUser.getZOID() == user.getZOID() && AccountsConfiguration.DELETE_USERAUTHTOKEN_RESETPASSWORDBYADMIN.toBooleanValue()) 
		{
			removeAuthTokens = true;
		}
		
		return resetPassword(ZUID, newPassword, removeAuthTokens);
	}

	/**
	 * Overloads: removeAuthTokens, then no hash function, then isOTP false, all ending in the full
	 * version below.
	 */
	public boolean resetPassword(long ZUID, String newPassword, boolean removeAuthtokens) throws IAMException 
	{
		return resetPassword(ZUID, newPassword, removeAuthtokens, null);
	}

	public boolean resetPassword(long ZUID, String newPassword, boolean removeAuthTokens, String hashFunction) throws IAMException
	{
		return resetPassword(ZUID, newPassword, removeAuthTokens, hashFunction, false);
	}

	public boolean resetPassword(long ZUID, String newPassword, boolean removeAuthtokens, boolean isOTP) throws IAMException
	{
		return resetPassword(ZUID, newPassword, removeAuthtokens, null, isOTP);
	}

	/**
	 * Requires a non-empty new password (U110), an existing (U101) and non-closed (U127) user, and
	 * the role check. The password is then stored through CSPersistenceAPIImpl.resetPassword. A
	 * policy error that has a known message is rethrown with the policy's text. Only a successful
	 * reset with removeAuthTokens also deletes ISC tickets and API sessions.
	 */
	public boolean resetPassword(long ZUID, String newPassword, boolean removeAuthTokens, String hashFunction, boolean isOTP) throws IAMException 
	{
		if (!Util.isValid(newPassword)) 
		{
			throw new IAMException(IAMException.IAMErrorCode.U110);
		}
		
		User user = Util.USERAPI.getUser(ZUID);
		
		if(user == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.U101);
		}
		
		if(user.isClosed())
		{
			throw new IAMException(IAMException.IAMErrorCode.U127);
		}

		if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true))
		{
			throw new IAMException(IAMException.IAMErrorCode.ACL01);
		}

		boolean result = false;

		try
		{
			result = CSPersistenceAPIImpl.resetPassword(ZUID, newPassword, hashFunction, isOTP);
		}
		catch(IAMException sqe)
		{
			if(Util.isValid(PasswordValidator.getErrorMessage(IAMUtil.getCurrentRequest(), sqe.getErrorCodeObj())))
			{
				throw new IAMException(sqe.getErrorCode(), Util.getPasswordPolicyErrorMessage(sqe.getErrorCodeObj()));
			}
			throw sqe;
		}

		if(result && removeAuthTokens)
		{
			Util.AUTHAPI.deleteAllISCTicket(user.getZUID(), false);
			OAuth2Util.removeAllApiSessions(user);
		}
		return result;
	}
	
	/**
	 * Resends the confirmation mail for a user who is active or has real status 6 or 7; otherwise
	 * false. One named service skips the role check. The service name and URL fall back to the IAM
	 * ones when no service is bound to the request.
	 */
	public boolean resendConfirmation(String emailId, String ipAddress) throws IAMException 
	{
		User user = Util.USERAPI.getUser(emailId);
		
		if(user != null && (user.isActive() || user.getUserRealStatus() == 6 || user.getUserRealStatus() == 7 ))
		{
			Service service = Util.getCurrentService();

			if(!(service != null && service.getServiceName().equals("ZohoProjects")) && !CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true))
			{
				throw new IAMException(IAMException.IAMErrorCode.ACL01);				
			}
			
			AccountsProto.Account.User.Password passwd = null;

			try 
			{
				// A failed password read is only logged. passwd stays null and counts as no stored
				// password.
				passwd = Accounts.getPasswordURI(user.getZaid(), user.getZUID() + "").GET();
			} catch (ResourceException e) 
			{
				LOGGER.log(Level.INFO, "Exception while getting user password for Resending confirmation", e);
			}
			// sendPassword is true only when no password record was read and the user's IDP equals
			// the provider constant compared here.
			boolean sendPassword = passwd == null && (user.getIDP() == AccountsConstants.IdentityProvider.ZOHO.dbValue());
			String serviceName = service != null ? service.getServiceName() : Util.getIAMServiceName();
			String serviceUrl = service != null ? service.getWebUrl() : Util.getIAMURL();

			return Confirmation.SEND(emailId, user, null, ipAddress, serviceName, serviceUrl, sendPassword);
		}
		return false;
	}

	/**
	 * Collects every login-name entry of the fetched users; a user with several login names adds
	 * several entries. Returns null when getUsers returns null.
	 */
	public List<UserEmail> getLoginNames(Long[] ZUIDs) throws IAMException {
		
		List<User> users = Util.USERAPI.getUsers(ZUIDs);
		List<UserEmail> l = null;
		
		if(users != null)
		{
			l = new ArrayList<>(users.size());
			
			for(User user : users)
			{
				for(UserEmail userEmail : user.getEmails())
				{
					if(userEmail.isLoginName())
					{
						l.add(userEmail);
					}
				}
			}			
		}
		return l;
	}

	
	/**
	 * Maps each ZUID string to its display name, falling back to the full name when the display
	 * name is null.
	 */
	@Override
	public VO getDisplayNames(Long[] listZUID) throws IAMException {
		
		List<User> users = Util.USERAPI.getUsers(listZUID);

		if(users != null)
		{
			Map<String, Object> l = new HashMap<>(users.size());
			for(User user : users)
			{
				l.put(String.valueOf(user.getZUID()), user.getDisplayName() == null ? user.getFullName() : user.getDisplayName());
			}
			return new VO(l);
		}
		return null;
	}

	@Override
	public List<User> getUsers(String[] userNames) throws IAMException 
	{
		return Util.USERAPI._getUsers(userNames);
	}

	
	/**
	 * Maps each requested name to the display name of the first fetched user that owns it. Names
	 * no user owns are left out. The work is names × users calls to getEmail.
	 */
	@Override
	public VO getDisplayNames(String[] userNames) throws IAMException {
		
		List<User> users = Util.USERAPI.getUsers(userNames);

		if (users == null)
        {
            return null;
        }
        
        Map<String, Object> dissplayMap = new HashMap<>(users.size());
		
		for(String userName : userNames)
		{
			for(User user : users)
			{
				if (user.getEmail(userName) != null)
				{
					dissplayMap.put(userName, user.getDisplayName());
					break;
				}
			}
		}
        
        return new VO(dissplayMap);
	}

	/**
	 * Single-address overloads: the end of the range is null, so addAllowedIPRangeForUser stores
	 * start = end.
	 */
	@Override
	public boolean addAllowedIPForUser(long ZUID, String ipAddress) throws IAMException 
	{
		return addAllowedIPRangeForUser(ZUID, ipAddress, null, null);
	}

	@Override
	public boolean addAllowedIPForUser(long ZUID, String ipAddress, String name) throws IAMException 
	{
		return addAllowedIPRangeForUser(ZUID, ipAddress, null, name);
	}
	
	public boolean addAllowedIPRangeForUser(long ZUID, String fromIpRange, String toIpRange) throws IAMException 
	{
		return addAllowedIPRangeForUser(ZUID, fromIpRange, toIpRange, null);
	}


	@Override
	public boolean addAllowedIPRangeForUser(long ZUID, String fromIpRange, String toIpRange, String name) throws IAMException 
	{
                User user = Util.USERAPI.getUser(ZUID);

                if(user == null)
                {
                    throw new IAMException(IAMException.IAMErrorCode.U101);
                }
                else if(!user.isActive())
                {
                    throw new IAMException(IAMException.IAMErrorCode.U120);
                }
	
	        if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true))
                {
                    throw new IAMException(IAMException.IAMErrorCode.ACL01);
                }
		
		if (!Util.isValid(fromIpRange))
		{
			throw new IAMException(IAMException.IAMErrorCode.IP101, "Invalid IP Specified");
		}

		long fromIpRangeInLong = IPUtil.IP_LONG(fromIpRange);

		long toIpRangeInLong = Util.isValid(toIpRange) ? IPUtil.IP_LONG(toIpRange) : -1;

		if (toIpRangeInLong != -1 && fromIpRangeInLong > toIpRangeInLong)
		{
			throw new IAMException(IAMException.IAMErrorCode.IP102, "Invalid start range IP");
		}

		fromIpRange = IPUtil.IP_STRING(fromIpRangeInLong);
		toIpRange = !Util.isValid(toIpRange) ? fromIpRange : IPUtil.IP_STRING(toIpRangeInLong);

		Accounts.UserAuthorizedIpURI uaiu = Accounts.getUserAuthorizedIpURI(user.getZaid(), user.getZUID());

		AccountsProto.Account.User.UserAuthorizedIp.Builder uaiB = AccountsProto.Account.User.UserAuthorizedIp.newBuilder()
					.setFromIp(fromIpRange)
					.setToIp(toIpRange);
		if (name != null)
		{
			uaiB.setIpName(name);
		}
		
		RestProtoUtil.POST(uaiu, uaiB.build());
		
		return true;
	}

	/**
	 * Converts each authorized IP record to an IPRange. Returns null when GETS returns null; other
	 * errors become Z101.
	 */
	@Override
	public List<IPRange> getAllowedIPRanges(long ZUID) throws IAMException 
	{
		try
		{
			String ZAID = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));

			Accounts.UserAuthorizedIpURI uaiu = Accounts.getUserAuthorizedIpURI(ZAID, ZUID);

			AccountsProto.Account.User.UserAuthorizedIp[] uais = (AccountsProto.Account.User.UserAuthorizedIp[])RestProtoUtil.GETS(uaiu);

			if(uais == null)
			{
				return null;
			}

            List<IPRange> l = new ArrayList<>(uais.length);

			for(AccountsProto.Account.User.UserAuthorizedIp uai : uais)
			{
				IPRange ip = ProtoToZliteUtil.toIPRange(uai);
				l.add(ip);
			}

			return l;
		}
		catch(Exception ex)
		{
			if(ex instanceof IAMException)
			{
				throw (IAMException) ex;
			}
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	public boolean isTrustedDomain(long ZUID, String serviceurl) throws IAMException 
	{
		return IAMUtil.isTrustedDomain(ZUID, serviceurl);
	}

	@Override
	public boolean addTrustedDomain(long ZUID, String domain) throws IAMException 
	{
		return addTrustedDomain(ZUID, domain, null);
	}

	@Override
	public boolean addTrustedDomain(long ZUID, String domain, String ipaddress) throws IAMException 
	{
		return false;
	}
	
	/**
	 * Deletes one trusted domain, unless the user is missing or has status 5 or 2, in which case
	 * false.
	 */
	public boolean deleteTrustedDomain(long ZUID, String domain) throws IAMException 
	{
		AccountsProto.Account.User userProto =  RestProtoUtil.getUserByZUID("" + ZUID);
		if(userProto != null && (userProto.getUserStatus() != 5) && (userProto.getUserStatus() != 2))
        {
            return RestProtoUtil.DELETE(Accounts.getTrustedDomainURI(userProto.getParent().getZaid(), ZUID, domain));
        }
		return false;
	}

	/**
	 * Domain names only. Returns null, never an empty list, when there are none or the ZUID has no
	 * account.
	 */
	public List<String> getTrustedDomains(long ZUID) throws IAMException {

		String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));

		if(zaid != null)
		{
			AccountsProto.Account.User.TrustedDomain tds[] = (AccountsProto.Account.User.TrustedDomain[])RestProtoUtil.GETS(Accounts.getTrustedDomainURI(zaid, ZUID));
			if(tds != null && tds.length > 0)
			{
				List<String> domainList = new ArrayList<>(tds.length);
				for(AccountsProto.Account.User.TrustedDomain td : tds)
				{
					domainList.add(td.getTrustedDomain());
				}
				return domainList;
			}
		}
		return null;
	}

	/**
	 * Same query as getTrustedDomains, but returns the full records.
	 */
	@Override
	public List<AccountsProto.Account.User.TrustedDomain> getAllTrustedDomains(long ZUID) throws IAMException {

		String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));

		if(zaid != null)
		{
			AccountsProto.Account.User.TrustedDomain tds[] = (AccountsProto.Account.User.TrustedDomain[])RestProtoUtil.GETS(Accounts.getTrustedDomainURI(zaid, ZUID));
			if(tds != null && tds.length > 0)
			{
				List<AccountsProto.Account.User.TrustedDomain> domainList = new ArrayList<>(tds.length);
				for(AccountsProto.Account.User.TrustedDomain td : tds)
				{
					domainList.add(td);
				}
				return domainList;
			}
		}
		return null;
	}

	/**
	 * One UserSession per all-domains token, each fetched with its API-type token-pair sub-tokens.
	 * The first such sub-token's auth token, if any, is passed to the session. Returns null when
	 * the account or the tokens are missing.
	 */
	@Override
	public List<UserSession> getAllSessions(long ZUID) throws IAMException {
        try
        {
			String zaid = RestProtoUtil.getZAIDFromZUID(ZUID);

			if(zaid == null)
			{
				return null;
			}

			AccountsProto.Account.User.UserAllDomainsToken uADTs[] = (AccountsProto.Account.User.UserAllDomainsToken[])Accounts.getUserAllDomainsTokenURI(zaid, ZUID)
												.addSubResource(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.table(), 
												new Criteria(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.TYPE, AccountsInternalConst.TokenPairAuthoTokenType.API.getIntValue())).GETS();

			if (uADTs == null || uADTs.length <= 0)
			{
				return null;
			}

			List<UserSession> usList = new ArrayList<>(uADTs.length);

			for (AccountsProto.Account.User.UserAllDomainsToken uADT : uADTs)
			{
				String apiToken = null;
				if (uADT.getTokenPairAuthTokenCount() > 0)
				{
					apiToken = uADT.getTokenPairAuthTokenList().get(0).getAuthToken();
				} 
				usList.add(ProtoToZliteUtil.toUserSession(uADT, apiToken));
			}
			return usList;
        }
        catch (Exception ex)
        {
            if (ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
	}

	/**
	 * Deletes all of the user's all-domains tokens. The role check, with IAM admin roles allowed,
	 * applies only when a user is signed in.
	 */
	@Override
	public boolean closeAllSessions(long ZUID) throws IAMException {
		User user = Util.USERAPI.getUser(ZUID);

		String roles[] = {"IAMAdmininistrator","IAMOperator","SupportAdmin","IAMSupportAdmin"}; //NO I18N
        if (IAMUtil.getCurrentUser() != null)
        {
            if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), user, true, true, roles))
            {
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
            }
        }

		return RestProtoUtil.DELETE(Accounts.getUserAllDomainsTokenURI(user.getZaid(), ZUID));
	}

	/**
	 * Deletes the user's all-domains tokens except the one behind the given ticket. For an API
	 * ticket, the kept token is the parent of its auth token; for other token pairs, it is the
	 * digest taken from the header. Non-token-pair tickets and unresolved digests return false.
	 */
	@Override
	public boolean closeOtherSessions(long ZUID, String ticket) throws IAMException
	{
		if(IAMUtil.isValid(ticket))
		{
			User user = Util.USERAPI.getUser(ZUID);
			if(IAMUtil.getCurrentUser() != null && !CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), user, true, true, null))
			{
				throw new IAMException(IAMErrorCode.ACL01);
			}
			if(AccountsUtil.isTokenPair(ticket))
			{
				TokenPairManager.TokenPairAuthHeader header = null;
				String digestAdt = null;
				if(AccountsUtil.isTokenPairAPI(ticket))
				{
					header = com.zoho.accounts.internal.util.Util.getInstanceForAPITokenWithZAID(ticket, null, false);
					AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken apiToken = (AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken)RestProtoUtil.GET(Accounts.getTokenPairAuthTokenURI(header.getZaid(), header.getZuid(), "_@DOUBLE_SLASH@", header.getAuthtoken()));
					if(apiToken != null)
					{
						digestAdt = apiToken.getParent().getToken();
					}
				}
				else
				{
					header = TokenPairManager.TokenPairAuthHeader.getInstance(ticket, null, false);
					digestAdt = com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(header);
				}
				if(digestAdt != null)
				{
					// The NOT_EQUALS criteria keeps the current token. The account and user come
					// from the ticket header rather than the ZUID argument, and the delete is
					// audited with the RTO sign-out type.
					Accounts.UserAllDomainsTokenURI uadturi = Accounts.getUserAllDomainsTokenURI(header.getZaid(), header.getZuid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERALLDOMAINSTOKEN.TOKEN, Criteria.Comparator.NOT_EQUALS, digestAdt)).build();
					uadturi.addAttribute("signout_type".toString(), AccountsConstants.AuditOperation.RTO.dbValue());
					return RestProtoUtil.DELETE(uadturi);
				}
			}
		}
		return false;
	}

	/**
	 * Rejects a password equal to any of the user's email IDs (PP104). Org users are checked
	 * against their org policy. For others, length limits apply only when a configuration flag is
	 * on: empty gives U110, below the minimum PP101, above the maximum PP106. Example with a
	 * minimum of 8: "abc" gives PP101.
	 */
	@Override
	public boolean isPasswordPolicyMatches(long ZUID, String password) throws IAMException
	{
		User user = Util.USERAPI.getUser(ZUID);
		if(user == null)
		{
			throw new IAMException(IAMErrorCode.U101);
		}
		List<UserEmail> emails = user.getEmails();
		if(emails != null)
		{
			for(UserEmail userEmail : emails)
			{
				if(((userEmail != null) && (userEmail.getEmailId().equals(password))))
				{
					throw new IAMException(IAMErrorCode.PP104); //No i18n
				}
			}
		}
		if(user.isOrgUser())
		{
			return CSPersistenceAPIImpl.isPasswordPolicyMatches(user.getZUID() + "", password);
		}
		else if("true".equals(AccountsConfiguration.getConfiguration("enable.defaultpassword.len_validation", "false"))) // No I18N
		{
			int userPasswordMinLen = Util.getUserPasswordDefaultMinLength();
			int userPasswordMaxLen = Util.getUserPasswordDefaultMaxLength();
			if(!Util.isValid(password))
			{
				throw new IAMException(IAMErrorCode.U110);
			}
			if(password.length() < userPasswordMinLen)
			{
				throw new IAMException(IAMErrorCode.PP101, "Password length should not be less than "+userPasswordMinLen+" character"); //No i18n
			}
			if(password.length() > userPasswordMaxLen)
			{
				throw new IAMException(IAMErrorCode.PP106, "Password length should not be greater than "+userPasswordMaxLen+" character"); //No i18n
			}
		}
		return true;
	}

	/**
	 * Returns up to total entries, newest first by modified time, as Properties keyed by the
	 * modified time (a Long) and holding the stored password info.
	 */
	public Properties getPasswordHistory(long ZUID, int total) throws IAMException
	{
		String zidStr = String.valueOf(ZUID);
		String zaid = RestProtoUtil.getZAIDFromZUID(zidStr);
		if(zaid == null)
		{
			return null;
		}
		Accounts.PasswordHistoryURI phuri = Accounts.getPasswordHistoryURI(zaid, zidStr);
		phuri.setQueryString(phuri.getQueryString().setOrderBy(Accounts.RESOURCE.PASSWORDHISTORY.MODIFIED_TIME.column(), false).setLimit(0, total));
		AccountsProto.Account.User.PasswordHistory[] phs = (AccountsProto.Account.User.PasswordHistory[])RestProtoUtil.GETS(phuri);
		if(phs == null)
		{
			return null;
		}
		Properties passwordProps = new Properties();
		for(AccountsProto.Account.User.PasswordHistory ph : phs)
		{
			passwordProps.put(ph.getModifiedTime(), ProtoConverterUtil.getUserPassInfo(ph.getPassword(), ph.getSalt(), null, null));
		}
		return passwordProps;
	}

	/**
	 * Personal users, users with no recorded password-set time, and users without a policy get -1.
	 * Otherwise the first policy of the ordered list decides the expiry, and AuthUtil computes the
	 * days left from the set time. A ResourceException is turned into an IAMException.
	 */
	@Override
	public int getRemainingDaysOfPasswordExpiry(long ZUID) throws IAMException
	{
		User user = Util.USERAPI.getUser(ZUID);
		if(user == null)
		{
			throw new IAMException(IAMErrorCode.U101);
		}
		if(!user.isOrgUser())
		{
			return -1;
		}
		long passwordSetTime = RestProtoUtil.getUserPasswordSetTime(ZUID);
		if(passwordSetTime == -1)
		{
			return -1;
		}
		ArrayList<AccountsProto.Account.AuthDomain.PasswordPolicy> pps = CSPersistenceAPIImpl.getAllPasswordPoliciesInOrder(user.getZOID(), user.getZUID());
		if(pps == null || pps.size() == 0)
		{
			return -1;
		}
		AccountsProto.Account.AuthDomain.PasswordPolicy pp = pps.get(0);
		try
		{
			return AuthUtil.getRemainingDaysOfPasswordExpiry(passwordSetTime, pp.getPassExpiry());
		}
		catch(ResourceException e)
		{
			com.zoho.accounts.internal.util.Util.throwIAMException(e);
		}
		return -1;
	}

	/**
	 * Rotates the remembered passwords of an org user. When the policy remembers N > 0 passwords,
	 * the oldest of the latest N history entries is overwritten with the hash and salt from
	 * passInfo, which must have the form "hash|salt". Example: entries at times 100, 200 and 300
	 * mean the one at 100 is replaced. With no history nothing is written, but true is returned.
	 */
	@Override
	public boolean addPasswordHistory(long ZUID, String passInfo) throws IAMException
	{
		User user = Util.USERAPI.getUser(ZUID);
		if(user == null || user.getZOID() == -1)
		{
			return false; 
		}
		PasswordPolicy policy = getPasswordPolicy(user.getZUID() + "");
		if(policy != null && policy.getNumberOfPasswordsToRember() > 0)
		{
			Properties props = getPasswordHistory(ZUID, policy.getNumberOfPasswordsToRember());
			long currentTime = System.currentTimeMillis();
			// lowestTime starts at the current time, so staying equal means no older entry was
			// found and nothing is overwritten.
			long lowestTime = currentTime;
			if(props != null)
			{
				Enumeration e = props.keys();
				while(e.hasMoreElements())
				{
					long key = VO.getLong(e.nextElement());
					if(key < lowestTime)
					{
						lowestTime = key;
					}
				}
			}
			if(lowestTime != currentTime)
			{
				AccountsProto.Account.User.PasswordHistory ph = AccountsProto.Account.User.PasswordHistory.newBuilder().setPassword(passInfo.split("\\|")[0]).setSalt(passInfo.split("\\|")[1]).build();
				RestProtoUtil.PUT(Accounts.getPasswordHistoryURI(user.getZaid(), ZUID, lowestTime), ph);
			}
			return true;	
		}
		return false;
	}

	/**
	 * An empty domain or unknown partner gives -1, and an inactive partner (status 0) gives ZP101.
	 * Otherwise the partner's ZUID is returned.
	 */
	public long getPartnerZUID(String partnerDomain) throws IAMException
	{
		if(Util.isValid(partnerDomain))
		{
			SystemResourceProto.Partner p = (SystemResourceProto.Partner)RestProtoUtil.GET(SystemResource.getPartnerURI(partnerDomain));
			if(p == null)
			{
				return -1;
			}
			if(p.getPartnerStatus() == 0)
  			{
  				throw new IAMException(IAMErrorCode.ZP101, "Partner Domain : "+partnerDomain+" is not active");
  			}
			else
			{
				return Long.parseLong(p.getPartnerZuid());
			}
		}
		return -1;
	}

	/**
	 * Finds the partner record by ZUID. Returns null when there is none, throws ZP101 for status
	 * 0, and otherwise returns its domain.
	 */
	public String getPartnerDomain(Long zUID) throws IAMException
	{
		SystemResourceProto.Partner p = (SystemResourceProto.Partner)RestProtoUtil.GET(SystemResource.getPartnerURI().getQueryString().setCriteria(new Criteria(SystemResource.RESOURCE.PARTNER.PARTNER_ZUID, zUID)).build());
		if(p == null)
		{
			return null;
		}
		if(p.getPartnerStatus() == 0)
			{
				throw new IAMException(IAMErrorCode.ZP101, "Partner Domain : "+p.getPartnerDomain()+" is not active");
			}
		return p.getPartnerDomain();
	}

	/**
	 * Null or empty gives null, and more than the users threshold gives U122. Null and -1 entries
	 * are dropped and duplicates removed, keeping first-seen order. Example: [5, null, 5, -1, 7]
	 * becomes ["5", "7"].
	 */
	@Override
	public List<User> getUsers(Long[] zuids) throws IAMException
	{
		if(zuids == null || zuids.length < 1)
		{
			return null;
		}
		if(zuids.length > Util.getUsersThreshold())
		{
			throw new IAMException(IAMErrorCode.U122);
		}
		List<String> uniqueZuids = new ArrayList<String>(zuids.length);
		for(Long zuid : zuids)
		{
			String zuidStr = (zuid == null || zuid == -1) ? "" : String.valueOf(zuid);
			if(Util.isValid(zuidStr) && (!uniqueZuids.contains(zuidStr)))
			{
				uniqueZuids.add(zuidStr);
			}
		}
		return Util.USERAPI.getUsersInternal(uniqueZuids);
	}

	@Override
	public List<LoginRecord> getLoginHistory(long zuid,int month,int start,int limit) throws IAMException
	{
		return Util.auditAPI.getUserLoginHistory(zuid, month, start, limit);
	}

	/**
	 * Defaults the service URL to the IAM URL.
	 */
	@Override
	public boolean sendResetPasswordEmail(String fromAddress, String toAddress, String subject, String message, String language, String ipAddress) throws IAMException
	{
		return sendResetPasswordEmail(fromAddress, toAddress, subject, message, language, ipAddress, Util.getIAMURL());
	}

	/**
	 * Sends a caller-supplied mail body after filling placeholders. ipAddress must be an IP
	 * (IP101), and toAddress a valid email (U104) of a known user (U102). The role check must pass
	 * and the user must be active (U120). An invalid fromAddress falls back to the admin address.
	 * All failures inside the try are wrapped as Z101.
	 */
	@Override
	public boolean sendResetPasswordEmail(String fromAddress, String toAddress, String subject, String message, String language, String ipAddress, String serviceURL) throws IAMException
	{
		if(!IAMUtil.isIP(ipAddress))
		{
			throw new IAMException(IAMErrorCode.IP101);
		}
		if(!IAMUtil.isValidEmailId(toAddress))
		{
			throw new IAMException(IAMErrorCode.U104);
		}
		User user = Util.USERAPI.getUser(toAddress);
		if(user == null)
		{
			throw new IAMException(IAMErrorCode.U102);
		}
		if(! CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user,true,true))
		{
			throw new IAMException(IAMErrorCode.ACL01);
		}
		if(!user.isActive())
		{
			throw new IAMException(IAMErrorCode.U120);
		}
		fromAddress = IAMUtil.isValidEmailId(fromAddress) ? fromAddress : Util.getAdminEmailId();
		try
		{
			language = IAMUtil.isValid(language) ? language : user.getLanguage();
			language = Util.getSupportedLanguageCode(language);
			// The reset link is built for the user and toAddress and stays valid for the
			// configured password-digest expiry hours.
			String url = Util.getResetPassordLink(user, Util.getPasswordDigestExpiryHours(), serviceURL, toAddress);
			// The replacements run in this order. A value that itself holds a later placeholder,
			// such as a full name containing $URL, is replaced again by the next step.
			message = message.replace("$FULL_NAME", user.getFullName()).replace("$URL", url).replace("$LOGIN_NAME", user.getLoginName()).replace("$IP", ipAddress);
			SendMail.DO(fromAddress, toAddress, subject, message, user.getLanguage());
			LOGGER.log(Level.FINE, "Reset password mail sent to {0}", toAddress); // No I18N
			return true;
		}
		catch(ResourceException re)
		{
			throw new IAMException(IAMErrorCode.Z101, re);
		}
		catch(JSONException je)
		{
			throw new IAMException(IAMErrorCode.Z101, je);
		}
		catch(Exception e)
		{
			throw new IAMException(IAMErrorCode.Z101, e);
		}
	}

	/**
	 * Takes the first primary email of each fetched user and skips users without one. Returns null
	 * rather than an empty list.
	 */
	public List<UserEmail> getPrimaryEmails(Long[] ZUIDs) throws IAMException
	{
		List<User> users = Util.USERAPI.getUsers(ZUIDs);
		if(users != null)
		{
			List<UserEmail> userList = new ArrayList<UserEmail>(users.size());
			for(User user : users)
			{
				if(user.getEmails() != null)
				{
					for(UserEmail userEmail : user.getEmails())
					{
						if(userEmail.isPrimary())
						{
							userList.add(userEmail);
							break;
						}
					}
				}
			}
			return userList.isEmpty() ? null : userList;
		}
		return null;
	}

	/**
	 * Lists the email of each OpenID record of the user for the given provider value. Returns null
	 * when the ZUID has no account or no records come back.
	 */
	@Override
	public List<String> getOpenIDEmailList(long ZUID, int idp) throws IAMException
	{
		String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
		if(zaid == null)
		{
			return null;
		}
		AccountsProto.Account.User.OpenId[] ops = (AccountsProto.Account.User.OpenId[])RestProtoUtil.GETS(Accounts.getOpenIdURI(zaid, ZUID).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.OPENID.IDP, idp)).build());
		if(ops == null)
		{
			return null;
		}
		List<String> openIDEmailIds = new ArrayList<String>();
		for(AccountsProto.Account.User.OpenId o : ops)
		{
			openIDEmailIds.add(o.getEmailId());
		}
		return openIDEmailIds;
	}

	/**
	 * Returns the first email of that list, fetched through Util.USERAPI, or null.
	 */
	@Override
	public String getOpenIDEmail(long ZUID, int idp) throws IAMException
	{
		List<String> openIDEmailIds = Util.USERAPI.getOpenIDEmailList(ZUID, idp);
		if(openIDEmailIds != null && openIDEmailIds.size() > 0)
		{
			return openIDEmailIds.get(0);
		}
		return null;
	}

	/**
	 * Throws rather than returning false: a missing user gives U101, a closed one U127. An org
	 * user needs a signed-in caller, and the org policy must allow changing the primary email
	 * (U114) or adding a secondary one (U115); the role check also applies when role validation is
	 * on. For a personal user with role validation on, only the user themself may call (ACL01). A
	 * secondary address also needs a confirmed primary (U121).
	 */
	private boolean checkEmailPolicy(User user, boolean primary) throws IAMException
	{
		if(user == null)
		{
			throw new IAMException(IAMErrorCode.U101);
		}
		if(user.isClosed())
		{
			throw new IAMException(IAMErrorCode.U127);
		}
		User currentUser = IAMUtil.getCurrentUser();
		if(user.isOrgUser())
		{
			if(currentUser == null)
			{
				throw new IAMException(IAMErrorCode.ACL01);
			}
			Org org = Util.ORGAPI.getOrg(user.getZOID());
			OrgPolicy policy = Util.ORGAPI.getOrgPolicy(org.getZOID());
			if(primary && !IAMUtil.checkPolicy(currentUser, org, policy, OrgPolicy.Policy.CHANGE_PRIMARY_EMAIL.getName()))
			{
				throw new IAMException(IAMErrorCode.U114);
			}
			if(!primary && !IAMUtil.checkPolicy(currentUser, org, policy, OrgPolicy.Policy.ADD_SECONDARY_EMAIL.getName()))
			{
				throw new IAMException(IAMErrorCode.U115);
			}
			if(CSPersistenceAPIImpl.isNeededAPIAccessUserRoleValidation() && !CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user,true,true))
			{
				throw new IAMException(IAMErrorCode.ACL01);
			}
		}
		else if(CSPersistenceAPIImpl.isNeededAPIAccessUserRoleValidation() && (currentUser == null || currentUser.getZUID() != user.getZUID()))
		{
			throw new IAMException(IAMErrorCode.ACL01);
		}
		if(!primary && !user.getEmail(user.getPrimaryEmail()).isConfirmed())
		{
			throw new IAMException(IAMErrorCode.U121);
		}
		return true;
	}

	/**
	 * Org group IDs, including parents, followed by personal group IDs. IDs found in both lists
	 * appear twice.
	 */
	@Override
	public List<Long> getUserGroupIds(long ZUID) throws IAMException
	{
		List<Long> groupList = Util.USERAPI.getOrgGroupIds(ZUID);
		List<Long> personalGroupList = Util.USERAPI.getPersonalGroupIds(ZUID);
		if (groupList == null) {
			return personalGroupList;
		}
		if (personalGroupList != null) {
			groupList.addAll(personalGroupList);
		}
		return groupList;
	}

	/**
	 * IAM and department groups in the user's own account that list the user as a member, plus all
	 * ancestors through getZGIDs. Null when the ZUID has no account.
	 */
	@Override
	public List<Long> getOrgGroupIds(long ZUID) throws IAMException
	{
		String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
		if(zaid != null)
		{
			Accounts.GroupURI uri = Accounts.getGroupURI(zaid);
			uri.setQueryString(uri.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID, ZUID).and(new Criteria(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.IAM.getType()).or(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.DEPARTMENT.getType()))));
			return getZGIDs(uri);
		}
		return null;
	}

	/**
	 * Only IAM-type personal groups count here, while internalGetUserPersonalGroups also takes
	 * department groups.
	 */
	@Override
	public List<Long> getPersonalGroupIds(long ZUID) throws IAMException
	{
		Accounts.GroupURI uri = Accounts.getGroupURI(AccountsConstants.PERSONAL_GROUP_SPACE);
		Criteria criteria = new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID, ZUID).and(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.IAM.getType());
		uri = uri.getQueryString().setCriteria(criteria).build();
		return getZGIDs(uri);
	}

	/**
	 * Collects each matched group's ZGID and, for groups with parents, the ZGIDs of every ancestor
	 * from Util.GROUPAPI. A set removes repeats, so order is not kept. Returns null when nothing
	 * is found.
	 */
	private List<Long> getZGIDs(Accounts.GroupURI uri) throws IAMException
	{
		AccountsProto.Account.Group[] grps = (AccountsProto.Account.Group[])RestProtoUtil.getAllMessages(uri.addSubResource(Accounts.RESOURCE.PARENTGROUP.table()));
		if(grps != null && grps.length > 0)
		{
			Set<Long> groupIDS = new HashSet<Long>();
			for (AccountsProto.Account.Group g : grps) {
				groupIDS.add(Long.valueOf(g.getZgid()));
				if (g.getParentGroupCount() > 0) {
					List<com.adventnet.iam.Group> parent_groups = new ArrayList<com.adventnet.iam.Group>();
					parent_groups = Util.GROUPAPI.getAllParentGroups(Long.valueOf(g.getZgid()));
					if (parent_groups != null && !parent_groups.isEmpty()) {
						for (com.adventnet.iam.Group grp : parent_groups) {
							groupIDS.add(grp.getZGID());
						}
					}
				}
			}
			return !groupIDS.isEmpty() ? new ArrayList<Long>(groupIDS) : null;
		}
		return null;
	}

	/**
	 * Lists the user's ISC tickets filtered by the internal flag (1 or 0), newest first. Returns
	 * null when there are none.
	 */
	@Override
	public List<ISCTicket> getAllISCTickets(long zuid, boolean internal) throws IAMException
	{
		try
		{
			AgentResourceProto.ZAID.ZUID.ISCTicket[] its = (AgentResourceProto.ZAID.ZUID.ISCTicket[])RestProtoUtil.GETS(AgentResource.getISCTicketURI("_@DOUBLE_SLASH@", String.valueOf(zuid)).getQueryString().setOrderBy(AgentResource.RESOURCE.ISCTICKET.CREATED_TIME.column(), false).setCriteria(new Criteria(AgentResource.RESOURCE.ISCTICKET.INTERNAL, internal ? 1 : 0)).build());
			if(its == null || its.length <= 0)
			{
				return null;
			}
			List<com.adventnet.iam.ISCTicket> isList = new ArrayList<com.adventnet.iam.ISCTicket>(its.length);
			for(AgentResourceProto.ZAID.ZUID.ISCTicket it : its)
			{
				isList.add(ProtoToZliteUtil.toISCTicket(it));
			}
			return isList;
		}
		catch(Exception ex)
		{
			if(ex instanceof IAMException)
			{
				throw (IAMException)ex;
			}
			throw new IAMException(IAMErrorCode.Z101, ex);
		}
	}

	public List<String> suggestUserName(String firstName,String lastName,boolean withDomain,int noOfSuggestions) throws IAMException
	{
		return CSPersistenceAPIImpl.suggestUserName(firstName, lastName, withDomain, noOfSuggestions);
	}

	public List<String> suggestUserName(String emailAddress,boolean withDomain,int noOfSuggestions) throws IAMException
	{
		if(!IAMUtil.isValidEmailId(emailAddress))
		{
			throw new IAMException(IAMErrorCode.U104);
		}
		String value1 = null;
		String value2 = null;
		int atIdx = emailAddress.indexOf('@');
		value1 = emailAddress.substring(0, atIdx);
		value2 = emailAddress.substring(atIdx+1, emailAddress.indexOf('.', atIdx));
		return CSPersistenceAPIImpl.suggestUserName(value1, value2, withDomain, noOfSuggestions);
	}

    /**
     * @return ISC ticket object
     */
    @Override
    public ISCTicket getISCTicket(String iscTicket, boolean internal) throws IAMException {
        // An empty ticket returns null. Otherwise one record is read by ticket value, with the
        // fixed "_@DOUBLE_SLASH@" token in the account and user path segments and the internal
        // flag as a filter.
        if(iscTicket == null || iscTicket.length() == 0){
            return null;
        }
        try {
            com.zoho.accounts.AgentResourceProto.ZAID.ZUID.ISCTicket it = (com.zoho.accounts.AgentResourceProto.ZAID.ZUID.ISCTicket) RestProtoUtil.GET(AgentResource.getISCTicketURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", iscTicket)
                    .getQueryString().setCriteria(new Criteria(AgentResource.RESOURCE.ISCTICKET.INTERNAL, internal?1:0))
                    .build());

            return it == null ? null : ProtoToZliteUtil.toISCTicket(it);
        } catch (Exception ex) {
            if (ex instanceof IAMException) {
                throw (IAMException) ex;
            } else {
                throw new IAMException(IAMException.IAMErrorCode.Z101,ex);
            }
        }
    }

    /**
     * Builds one UserAccount for each user-app record of a known service: service ID, ZUID, the
     * record's created time, and 1 or 0 from getAccount's enabled flag. Records of unknown
     * services are skipped. ZUID -1 or no records give null.
     */
    @Override
    public List<UserAccount> getUsedAccounts(long zuid)throws IAMException{
        try{

            if(zuid == -1) return null;

            List<UserAccount> userAccounts = new ArrayList();

            SystemResource.UserAppURI userAppURI =  SystemResource.getUserAppURI()
            .getQueryString().setCriteria(new Criteria(SystemResource.RESOURCE.USERAPP.ZUID, zuid))
            .build();

            com.zoho.accounts.SystemResourceProto.UserApp userApp[] = (com.zoho.accounts.SystemResourceProto.UserApp[])userAppURI.GETS();

            if(userApp == null){
                return null;
            }
            for (com.zoho.accounts.SystemResourceProto.UserApp app : userApp) {

                Service service = Util.SERVICEAPI.getService(IAMUtil.getInt(app.getAppId()));
                if (service != null) {
                    HashMap<String, Object> map = new HashMap(5);
                    map.put("SERVICE_ID", service.getServiceId());
                    map.put("ZUID", zuid);
                    map.put("CREATED_TIME", app.getCreatedTime());

                    UserAccount account = Util.USERAPI.getAccount(zuid, service.getServiceId());
                    map.put("ACCOUNT_STATUS", (account != null && account.isEnabled()) ? 1 : 0);

                    userAccounts.add(new UserAccount(map));
                }
            }
            return userAccounts;

        }catch (ResourceException e) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, e);
        }
    }


    /**
     * Picks the entry for the named service out of getUsedAccounts. Returns null when the service
     * is unknown or not used.
     */
    @Override
    public UserAccount getUsedAccount(long zuid, String serviceName)throws IAMException{
       if(zuid==-1) return null;

       Service service = Util.SERVICEAPI.getService(serviceName);

       if(service==null) return null;

       List<UserAccount> userAccounts = Util.USERAPI.getUsedAccounts(zuid);
       if(userAccounts!=null){
            for(UserAccount ua :userAccounts){
              if(ua.getServiceId()== service.getServiceId()){
                  return ua;
              }
            }
        }
       return null;
    }

  

    /**
     * Changes a user's TFA status after the role check and a check of the caller's own password
     * (U110). For org users with the TFA preference option on, 1 becomes 3 and 0 becomes 2; with
     * it off, 3 becomes 1 and 2 becomes 0; other values pass unchanged. Personal users get 1 for 3
     * or 1, and 0 for anything else. The stored TFA option, or that of a new default preference,
     * is sent along.
     */
    public boolean changeUserTFAStatus(long changeUserZuid, String currentUserPassword, int tfaStatus)throws IAMException{

        User user = com.adventnet.iam.internal.Util.USERAPI.getUser(changeUserZuid);

        if(user == null){
            throw new IAMException(IAMException.IAMErrorCode.U101);
        }
        if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true)){
            throw new IAMException(com.adventnet.iam.IAMException.IAMErrorCode.ACL01);
        }

        if(!Util.AUTHAPI.verifyCurrentUserPassword(currentUserPassword,null)){
            throw new IAMException(com.adventnet.iam.IAMException.IAMErrorCode.U110);
        }

        if(user.isOrgUser()){
            boolean isTFAEnableduser = com.adventnet.iam.internal.Util.USERAPI.isTFAPrefOptionEnabled(user.getZUID());
            if(isTFAEnableduser){
                tfaStatus = (tfaStatus == 1) ? 3 : ((tfaStatus == 0) ? 2 : tfaStatus);
            }else{
               tfaStatus = (tfaStatus == 3) ? 1 : ((tfaStatus == 2) ? 0 : tfaStatus);
            }
        }else{
          tfaStatus = (tfaStatus == 3 || tfaStatus == 1) ? 1 : 0;
        }

        UserPreference userPref = com.adventnet.iam.internal.Util.USERAPI.getUserPreference(user.getZUID());

        if(userPref == null){

            userPref = new UserPreference();
            userPref.setZUID(user.getZUID());

        }

        userPref.setUserTFAStatus(tfaStatus);

        return CSPersistenceAPIImpl.changeTFAPreference(user.getZUID(), tfaStatus, userPref.getTFAPrefOption());
    }

    /**
     * Resets a user's TFA after the role check and the caller's password check (U110). When TFA is
     * not enabled, the preference is forced to 0 with the SMS option and TFA104 is thrown anyway.
     * With a preference record, the TFA mobile is deleted and sessions are closed, followed by
     * clearing the secret key, the preference and the credentials. Returns false only when no
     * preference record exists.
     */
    public boolean resetTFAByAdmin(long resetUserZuid, String currentUserPassword)throws IAMException{

        User user = com.adventnet.iam.internal.Util.USERAPI.getUser(resetUserZuid);

        if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true)){
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }

        if(!Util.AUTHAPI.verifyCurrentUserPassword(currentUserPassword,null)){
            throw new IAMException(com.adventnet.iam.IAMException.IAMErrorCode.U110);
        }

        if(!Util.isTFAEnabled(user)){
            CSPersistenceAPIImpl.changeTFAPreference(user.getZUID(), 0, AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS);

          throw new IAMException(com.adventnet.iam.IAMException.IAMErrorCode.TFA104);
        }

        UserPreference userPref = com.adventnet.iam.internal.Util.USERAPI.getUserPreference(user.getZUID());
        
        if(userPref!=null){
            String mobile;
            try {
                com.zoho.accounts.AccountsProto.Account.User.UserMobile um = PhoneUtil.getUserTFANumber(user);
                mobile = um != null ? um.getMobile() : "";
            } catch (ResourceException e) {
                throw new IAMException(e.toString());
            }

            if(com.adventnet.iam.internal.Util.isValid(mobile)){

                CSPersistenceAPIImpl.deleteUserMobile(user,mobile);

            }

                try {

                // A user resetting themself keeps the current session and loses the others. An
                // admin resetting someone else closes all of that user's sessions. Failures are
                // only logged.
                User currentUser = IAMUtil.getCurrentUser();
                if (currentUser != null) {
                    if (currentUser.getZUID() == resetUserZuid) {
                        Util.USERAPI.closeOtherSessions(resetUserZuid, IAMUtil.getCurrentTicket());
                    } else {
                        Util.USERAPI.closeAllSessions(resetUserZuid);
                    }
                }
            }catch(Exception e){
                LOGGER.log(Level.WARNING,"Exception occurred while close old sessions for the ZUID "+resetUserZuid,e);
            }

            // A secret key exists only for the smart-phone and TOTP options, so it is deleted only
            // for those.
            if(userPref.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_SMART_PHONE || userPref.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_TOTP) {
                CSPersistenceAPIImpl.deleteUserSecretKey(user);
            }

            CSPersistenceAPIImpl.changeTFAPreference(user.getZUID(), 0, AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS);

            com.adventnet.iam.internal.Util.clearTFACredentials(user);

            return true;
        }
        return false;
    }

    /**
     * Fetches users whose ZUIDs may belong to different accounts. One query on the agent ZUID
     * index, sent with the IGNORE_REDISCACHE header, groups the ZUIDs by account id. Then one user
     * query runs per account. The result follows the account map's order, not the input's, and is
     * null when nothing is found.
     */
    @Override
    public List<User> getUsersInternal(List<String> uniqueZuids) throws IAMException {
        try {
            if (uniqueZuids == null || uniqueZuids.size() < 1) {
                return null;
            }

            List<User> userList = new ArrayList(uniqueZuids.size());
            List userZuidList = new ArrayList(uniqueZuids.size());
            userZuidList.addAll(uniqueZuids);
            //Gets all the ZUIDs from the list of ZUIDs and sub divides them according to their ZAIDs
            HashMap<String, List<String>> map = new HashMap(uniqueZuids.size());
            if (!userZuidList.isEmpty()) {
                Criteria c = new Criteria(AgentResource.RESOURCE.ZUID.ZUID, Criteria.Comparator.IN, userZuidList);
                com.zoho.accounts.AgentResource.ZUIDURI zuidUri = com.zoho.accounts.AgentResource.getZUIDURI("_@DOUBLE_SLASH@").getQueryString().setCriteria(c).build();
                zuidUri.addHeader(RESTConstants.HTTPHeader.IGNORE_REDISCACHE, "true");
                com.zoho.accounts.AgentResourceProto.ZAID.ZUID zuidObj[] = (com.zoho.accounts.AgentResourceProto.ZAID.ZUID[]) RestProtoUtil.getAllMessages(zuidUri);

                if (zuidObj != null && zuidObj.length > 0) {
                    for (com.zoho.accounts.AgentResourceProto.ZAID.ZUID zuid : zuidObj) {
                        List<String> zuidList = map.get(zuid.getZaid());
                        if (zuidList == null) {
                            zuidList = new ArrayList();
                            map.put(zuid.getZaid(), zuidList);
                        }
                        zuidList.add(zuid.getZuid());
                    }
                }
            }
            List<User> fetchedUserList;
            //Gets the actual user objects for the ZUIDs grouped under each ZAID in the HashMap
            for (HashMap.Entry<String, List<String>> q : map.entrySet()) {
                String zaid = q.getKey();
                List<String> zuidList = q.getValue();
                fetchedUserList = this.getUsersInternalLocal(zaid, zuidList);
                if (fetchedUserList != null) {
                    userList.addAll(fetchedUserList);
                }
            }
            return userList.isEmpty() ? null : userList;
        } catch (Exception ex) {
            if (ex instanceof IAMException) {
                throw (IAMException) ex;
            } else {
                throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
            }
        }
    }


    @Override
    public List<User> getUsersInternal(String zaid, List<String> zuidList) throws IAMException {
        return this.getUsersInternalLocal(zaid, zuidList);
    }

    /**
     * Runs one query for users of one account whose ZUID is in the list and whose status is 3 or
     * below, 5, 6 or 7, with all sub-resources. Users in any other status are left out. Null
     * arguments give null; no match gives an empty list.
     */
    public List<User> getUsersInternalLocal(String zaid, List<String> zuidList) throws IAMException {
        if (zaid == null || zuidList == null) {
            return null;
        }
        List<User> userList = new ArrayList(zuidList.size());

        com.zoho.accounts.AccountsProto.Account.User users[];
        Criteria zuidCri = new Criteria(Accounts.RESOURCE.USER.ZUID, Criteria.Comparator.IN, zuidList.toArray(new String[zuidList.size()]));
        Criteria statusCri = new Criteria(Accounts.RESOURCE.USER.USER_STATUS, Criteria.Comparator.LESS_EQUALS, 3).or(Accounts.RESOURCE.USER.USER_STATUS, Criteria.Comparator.EQUALS, 5).or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, Criteria.Comparator.EQUALS, 7)).or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, Criteria.Comparator.EQUALS, 6));
        com.zoho.accounts.Accounts.UserURI uuri = Accounts.getUserURI(zaid).getQueryString().setCriteria(zuidCri.and(statusCri)).build();
        users = (com.zoho.accounts.AccountsProto.Account.User[]) RestProtoUtil.getAllMessages(ProtoToZliteUtil.toUserURIWithSubResources(uuri));
        if (users != null) {
            for (com.zoho.accounts.AccountsProto.Account.User user : users) {
                userList.add(ProtoToZliteUtil.toUser(user));
            }
        }
        return userList;
    }

    /**
     * True only when the account resolves and the system-properties record says a captcha was
     * entered.
     */
    public boolean isCaptchaEnteredUser(long zuid)throws IAMException{
        String zuidStr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
        if(zaid!=null){
            com.zoho.accounts.AccountsProto.Account.User.UserSystemProperties u = (com.zoho.accounts.AccountsProto.Account.User.UserSystemProperties) RestProtoUtil.GET(com.zoho.accounts.Accounts.getUserSystemPropertiesURI(zaid,zuid));
            return u!=null && u.getCaptchaEnteredStatus();
        }
        return false;
    }


    /**
     * Returns a mutable copy of all property records. Null when the ZUID has no account or there
     * are none.
     */
    public List<com.zoho.accounts.AccountsProto.Account.User.Properties> getUserProperties(long zuid)throws IAMException{
        String zuidStr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
        if(zaid!=null){
            com.zoho.accounts.AccountsProto.Account.User.Properties[] props =  (com.zoho.accounts.AccountsProto.Account.User.Properties[])RestProtoUtil.GETS(com.zoho.accounts.Accounts.getPropertiesURI(zaid,Long.valueOf(zuid)));
            if(props!=null)  return new ArrayList(Arrays.asList(props));
        }
        return null;
    }


    /**
     * Converts the type-2 address record. A missing record is passed to the converter as null.
     */
    public Address getUserAddress(long zuid) throws IAMException {
        String zuidStr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
        if(zaid != null){
            com.zoho.accounts.AccountsProto.Account.User.Address address = (com.zoho.accounts.AccountsProto.Account.User.Address)RestProtoUtil.GET(com.zoho.accounts.Accounts.getAddressURI(zaid,zuidStr,2));
            return ProtoToZliteUtil.toAddress(address);
        }else{
            return null;
        }
    }

    /**
     * For org users, a linked org location wins when both the link and the location exist.
     * Otherwise the type-1 address record is converted.
     */
    public OrgLocation getUserWorkAddress(long zuid)throws IAMException{

        User user = com.adventnet.iam.internal.Util.USERAPI.getUser(zuid);

        if(user != null){
            if(user.isOrgUser()){

                com.zoho.accounts.AccountsProto.Account.User.UserLocation usrLoc = (com.zoho.accounts.AccountsProto.Account.User.UserLocation)RestProtoUtil.GET(Accounts.getUserLocationURI(user.getZaid(), zuid)
                .getQueryString()
                .build());

                if(usrLoc!=null && IAMUtil.isValid(usrLoc.getLocationNameApl())){
                    com.zoho.accounts.AccountsProto.Account.Location loc = (com.zoho.accounts.AccountsProto.Account.Location)RestProtoUtil.GET(Accounts.getLocationURI(user.getZaid(), usrLoc.getLocationNameApl())
                    .getQueryString()
                    .build());

                    if(loc!=null)
                        return ProtoToZliteUtil.toOrgLocation(user.getZOID(), loc);
                }
            }
            com.zoho.accounts.AccountsProto.Account.User.Address address = (com.zoho.accounts.AccountsProto.Account.User.Address)RestProtoUtil.GET(com.zoho.accounts.Accounts.getAddressURI(user.getZaid(),zuid,1));
            return ProtoToZliteUtil.toOrgLocation(user.getZOID(), address);
        }
        return null;
    }

    @Override
    public UserPhone getPrimaryMobile(long zuid) throws IAMException {
        //API not needed in rest mode.
        return null;
    }


    /**
     * True when at least one verified mobile is counted for the user's account.
     */
    public boolean hasVerifiedMobile(String ZUID) throws IAMException {

           String zaid = RestProtoUtil.getZAIDFromZUID(ZUID);
           if(zaid!=null){
               int count =  (int)RestProtoUtil.COUNT(com.zoho.accounts.Accounts.getUserMobileURI(zaid, ZUID)
               .getQueryString()
               .setCriteria(new Criteria(Accounts.RESOURCE.USERMOBILE.IS_VERIFIED, true))
               .build());
               if(count > 0){
                   return true;
               }
           }
        return false;
    }

   
    /**
     * Like getUsers(Long[]) but without the threshold check. Elements must be non-null, since
     * comparing with -1 unboxes them; -1 is skipped and duplicates removed.
     */
    public List<User> _getUsers(java.lang.Long[] zuids) throws IAMException {

        if (zuids == null || zuids.length <= 0) {
            return null;
        }
        List<String> uniqueZuids = new ArrayList<>(zuids.length);
        String zuidStr;
        for (Long zuid : zuids) {

            if (zuid == -1) {
                continue;
            }
            zuidStr = String.valueOf(zuid);
            if (!uniqueZuids.contains(zuidStr)) {
                uniqueZuids.add(zuidStr);
            }
        }

        return com.adventnet.iam.internal.Util.USERAPI.getUsersInternal(uniqueZuids);
    }


    /**
     * Iterator variants are not supported. Callers page with the start/limit methods below.
     */
    @Override
    public Iterator<Group> getUserPersonalGroupsIterator(long zuid) throws IAMException {
        throw new java.lang.UnsupportedOperationException("VOIterator is not Supported here."); 
    }


    public Iterator<com.adventnet.iam.Group> getUserOrgGroupsIterator(long zuid)throws IAMException{
           throw new java.lang.UnsupportedOperationException("VOIterator is not Supported here."); 
    }

    /**
     * Paging must satisfy start ≥ 0 and 0 < limit ≤ the iterator threshold, else U122.
     */
    public List<com.adventnet.iam.Group> getUserOrgGroups(long zuid, int start, int limit)throws IAMException{
        if(start < 0 || limit <= 0 || limit > IAMUtil.getIteratorThreshold()){
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }
        return com.adventnet.iam.internal.Util.USERAPI.internalGetUserOrgGroups(zuid, start, limit);
    }


    /**
     * Pages over a user's IAM and department groups in their account, plus each group's ancestors.
     * Direct groups go through checkForLimit first, then the ancestors of each direct group that
     * has parents, stopping once limit groups are collected. Member sub-resources come with the
     * query unless lazy group loading is on. Returns null for an empty page or no account.
     */
    @Override
    public List<com.adventnet.iam.Group> internalGetUserOrgGroups(long zuid, int start, int limit) throws IAMException {

        try {
            String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
            if (zaid == null){
                return null;
            }
            Accounts.GroupURI guri = Accounts.getGroupURI(zaid);
            guri.setQueryString(guri.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID, zuid).and(new Criteria(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.IAM.getType()).or(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.DEPARTMENT.getType())))
            .addSubResource(Accounts.RESOURCE.PARENTGROUP.table()));//get all parent group values while getting the user groups
            if (!Util.isEnabledLazyGroupLoading()) {
                guri.addSubResource(Accounts.RESOURCE.GROUPMEMBER.table());
            }
            // zgids persists across the checkForLimit calls, so positions keep counting and groups
            // already seen are not added twice.
            Set<String> zgids = new HashSet();
            List<com.adventnet.iam.Group> userGrps = new ArrayList();
            com.zoho.accounts.AccountsProto.Account.Group[] grps = (com.zoho.accounts.AccountsProto.Account.Group[]) RestProtoUtil.GETS(guri);
            userGrps = this.checkForLimit(ProtoToZliteUtil.toGroups(grps), zgids, userGrps, start, limit);
            if (grps != null) {
                for (com.zoho.accounts.AccountsProto.Account.Group g : grps) {
                    if (g.getParentGroupCount() > 0) {
                        List<com.adventnet.iam.Group> parentGroups = Util.GROUPAPI.getAllParentGroups(Long.valueOf(g.getZgid()));
                        userGrps = this.checkForLimit(parentGroups, zgids, userGrps, start, limit);
                    }
                    if (userGrps.size() == limit) {
                        break;
                    }
                }
            }
            if (userGrps.isEmpty()) {
                return null;
            }
            return userGrps;
        } catch (Exception ex) {
            if (ex instanceof IAMException) {
                throw (IAMException) ex;
            } else {
                throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
            }
        }

    }

    /**
     * Pages over groups not yet seen: zgids carries seen ZGIDs across calls, so a group reached
     * both directly and as a parent is counted once. The running count starts at zgids.size() and
     * is bumped before comparison, so the first new group is position 1 when zgids is empty; only
     * with start 0 is it kept. Groups whose position is past start are appended until userGroups
     * reaches limit, after which the list is returned early.
     */
    private List<com.adventnet.iam.Group> checkForLimit(List<com.adventnet.iam.Group> grps, Set<String> zgids, List<com.adventnet.iam.Group> userGroups, int start, int limit) throws IAMException {
        int i = zgids.size();
        
        if (grps != null) {
            for (Group g : grps) {
                
                if (!zgids.contains(String.valueOf(g.getZGID()))) {
                    zgids.add(String.valueOf(g.getZGID()));
                    i = i + 1;
                    if (i > start) {
                          if (userGroups.size() == limit) {
                        return userGroups;
                    }
                        userGroups.add(g);

                    }

                }

            }
        }
        return (userGroups.isEmpty() || userGroups == null)==true? new ArrayList() : userGroups;
    }

    /**
     * Same paging bounds as getUserOrgGroups.
     */
    public List<com.adventnet.iam.Group> getUserPersonalGroups(long zuid, int start, int limit)throws IAMException{
         if(start < 0 || limit <= 0 || limit > IAMUtil.getIteratorThreshold()){
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }
         return com.adventnet.iam.internal.Util.USERAPI.internalGetUserPersonalGroups(zuid, start, limit);
    }


    /**
     * Paging is done by the server when neither start nor limit is -1; otherwise every matching
     * group is read. IAM and department groups in the personal group space are included. Member
     * and invitation sub-resources come with the query unless lazy loading is on.
     */
    @Override
    public List<com.adventnet.iam.Group> internalGetUserPersonalGroups(long zuid, int start, int limit) throws IAMException {

        try {

            Accounts.GroupURI uri = Accounts.getGroupURI(AccountsConstants.PERSONAL_GROUP_SPACE);
            Criteria criteria = new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID, zuid).and(new Criteria(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.IAM.getType()).or(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.DEPARTMENT.getType()));
            uri = uri.getQueryString().setCriteria(criteria).build();
            if (!Util.isEnabledLazyGroupLoading()) {
                uri.addSubResource(Accounts.RESOURCE.GROUPMEMBER.table());
                uri.addSubResource(Accounts.RESOURCE.GROUPINVITATION.table());
            }
            com.zoho.accounts.AccountsProto.Account.Group grps[] = ((start != -1) && (limit != -1)) ? (com.zoho.accounts.AccountsProto.Account.Group[]) RestProtoUtil.getAllMessages(uri, start, limit) : (com.zoho.accounts.AccountsProto.Account.Group[]) RestProtoUtil.getAllMessages(uri);
            if (grps == null || grps.length <= 0) {
                return null;
            }
            return ProtoToZliteUtil.toGroups(grps);
        } catch (Exception ex) {
            if (ex instanceof IAMException) {
                throw (IAMException) ex;
            } else {
                throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
            }
        }

    }



    public Iterator<Group> getUserGroupsIterator(long zuid) throws IAMException {
        throw new java.lang.UnsupportedOperationException("VOIterator is not Supported here.");  
    } 

    /**
     * Returns the primary email of the user. When a verified non-primary email
     * is reached first, it is made primary, services are notified and it is
     * returned.
     */
    public String _updateAndGetPrimaryEmail(String zaid,long zuid) throws IAMException
    {
        String semail = null ;
        AccountsProto.Account.User.UserEmail[] uemails = RestProtoUtil.GETS(Accounts.getUserEmailURI(zaid,zuid)) ;
        if(uemails != null && uemails.length > 0)
        {
            for(AccountsProto.Account.User.UserEmail uemail : uemails)
            {
                if(uemail.getIsPrimary())
                {
                    return uemail.getEmailId();
                }
                if((!uemail.getIsPrimary()) && uemail.getIsVerified())
                {
                    semail = uemail.getEmailId();
                    break;
                }
            }

            if(semail != null)
            {
                // Only the primary flag is set in the PUT. A notification failure is logged and
                // does not undo the promotion.
                RestProtoUtil.PUT(Accounts.getUserEmailURI(zaid,zuid,semail), AccountsProto.Account.User.UserEmail.newBuilder().setIsPrimary(true).build());
                try
                {
                    CSPersistenceAPIImpl.notifyEmailChange(semail);
                }
                catch (IAMException e)
                {
                    LOGGER.log(Level.WARNING, "@@@@Exception while sending notification mail to services : ", e);
                }
                return semail;
            }
        }

        return semail ;
    }

    /**
     * sendVerificationCode method is to send verification code to the given
     * mobile number.
     *
     * @param zuid Zuid of the user who is to receive the verification code.
     * @param mobileNumber Mobile number to receive the verification code.
     * @param countryCode Country code of the mobile number.
     * @param message Customized message to be sent with the verification code.
     * @param type Type of the verification code whether it has to sent via SMS
     * or must be received as a phone call. Any value other than the integer
     * value of SMS.SMSType.verification_sms is treated as a call.
     * @param vcid Id of the previously sent verification code.
     * @return vcid id value of the code generated newly to be validated during
     * verification or null.
     *
     */
    @Override
    public String sendVerificationCode(long zuid, String mobileNumber, String countryCode, String message, int type, String vcid) throws IAMException
    {
        User currentUser = IAMUtil.getCurrentUser();
        // Without a signed-in user nothing is sent and null is returned.
        if (currentUser != null)
        {
            try
            {
                MobileNoValidator mnv = new MobileNoValidator(countryCode, mobileNumber);
                if (!mnv.isValidMobileWithCountryCode())
                {
                    throw new IAMException(IAMException.IAMErrorCode.U116);
                }

                AccountsProto.Account.User u = RestProtoUtil.GET(RestProtoUtil.getUserURI(zuid));
                // The caller must be the target user, or the target's account id must equal the
                // caller's ZOID; otherwise null.
                if (u != null && (String.valueOf(currentUser.getZUID()).equals(u.getZuid()) || u.getParent().getZaid().equals(String.valueOf(currentUser.getZOID()))))
                {
                    SMS.SMSType s = type == SMS.SMSType.verification_sms.getIntegerValue() ? SMS.SMSType.verification_sms : SMS.SMSType.verification_call;
                    String newVcid = SMS.sendVerificationCode(u.getParent().getZaid(), u.getZuid(), mobileNumber, countryCode, u.getLanguageCode(), u.getLanguageVariant(), message, s, vcid, AccountsInternalConst.MobileSMSUseCase.userapi_send_code);
                    return newVcid;
                }
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.WARNING, "@@@@Exception while send verfication code the mobile number : ", ex);
                if (ex instanceof IAMException)
                {
                    throw (IAMException)ex;
                }
                else
                {
                    throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
                }
            }
        }
        return null;
    }

    /**
     * verifyCode method is to validate the verification code sent to a
     * specified user.
     *
     * @param zuid Id of the user who received the verification code.
     * @param code Verification code sent to the mobile number.
     * @param vcid id of the verification code previously sent to the user.
     * @return true The status of the verification code provided, a positive
     * value denotes successful verification of the user.
     *
     */
    @Override
    public boolean verifyCode(long zuid, String code, String vcid) throws IAMException
    {
        User currentUser = IAMUtil.getCurrentUser();
        if (currentUser != null)
        {
            // Validation runs only for a signed-in caller who passes the role check for the target
            // user; otherwise false.
            boolean verify = false;
            User user = Util.USERAPI.getUser(zuid);
            if (CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true))
            {
                verify = true;
            }

            if (verify)
            {
                try
                {
                    return SMS.validateCode(String.valueOf(zuid), code, vcid);
                }
                catch (ResourceException ex)
                {
                    LOGGER.log(Level.WARNING, "@@@@Exception while verifying verfication code for the mobile number : ", ex);
                    throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
                }
            }
        }
        return false;
    }

    /**
     * Checks if the open id is previously used by any user to authenticate
     *
     * @param openid open id to be checked.
     *
     * @return true if the open id exists, or if it is invalid or the check
     * fails.
     */
    @Override
    public boolean isOpenIDExists(String openid, boolean isSystemOpenID) throws IAMException
    {
        try
        {
            if(!IAMUtil.isValid(openid))
            {
                throw new IAMException(IAMException.IAMErrorCode.Z101);
            }
            return OpenIDUtil.getOpenId(openid) != null;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING,"exception in open id exists check",e);
            return true ;
        }
    }

    /**
     * Not supported by this implementation.
     *
     * @exception UnsupportedOperationException always.
     */
    @Override
    public VOMap<Object> getUsersFromMobileNumber(ArrayList<String> mobileNo)
    {
        throw new UnsupportedOperationException("Database operation is not supported for this api");
    }

    /**
     * Returns an empty list when the account exists but has no mobiles, and null when the ZUID has
     * no account.
     */
    @Override
    public List<UserPhone> getAllMobileNumbersForUser(long zuid) throws IAMException
    {
        List<UserPhone> listOfMobiles = new ArrayList<UserPhone>();
        String zuidStr =String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
        if(zaid != null)
        {
            AccountsProto.Account.User.UserMobile[] userMobiles = RestProtoUtil.GETS(Accounts.getUserMobileURI(zaid, zuidStr));
            if(userMobiles != null){
                 for(AccountsProto.Account.User.UserMobile u:userMobiles )
                {
                    listOfMobiles.add(ProtoToZliteUtil.toUserPhoneNumber(u));
                } 
            }
            return listOfMobiles;
        }        
        return null;
    }

    /**
     * Reads one status record matching both the ZUID and the announcement ID. A ResourceException
     * passes through unchanged.
     */
    @Override
    public SystemResourceProto.UserAnnouncementStatus getUserAnnouncementStatus(long zuid, String announcementId) throws ResourceException
    {
        return SystemResource.getUserAnnouncementStatusURI().getQueryString()
                    .setCriteria(new Criteria(SystemResource.RESOURCE.USERANNOUNCEMENTSTATUS.ZUID, zuid)
                            .and(SystemResource.RESOURCE.USERANNOUNCEMENTSTATUS.ANNOUNCEMENT_ID, announcementId))
                    .build().GET();
    }

    /**
     * Not supported by this implementation.
     *
     * @exception UnsupportedOperationException always.
     */
    @Override
    public VOMap getFederatedSigninProviderResponse(String zuid, String emailId, AccountsConstants.IdentityProvider idp) throws IAMException
    {
        throw new UnsupportedOperationException("Database operation is not supported for this api");
    }

    /**
     * Gets the federated signin provider credentials for the user.
     *
     * @param zuid ZUID of the user.
     * @param emailId Email id of the user.
     * @param idp Identity provider.
     * @return returns the credentials response from the respective identity
     * provider for the user, or null.
     * @exception IAMException
     */
    @Override
    public String getFederatedSigninCredentials(String zuid, String emailId, AccountsConstants.IdentityProvider idp) throws IAMException
    {
        // The response is fetched through Util.USERAPI. If that resolves to this class, the call
        // throws UnsupportedOperationException.
        VOMap fsData = Util.USERAPI.getFederatedSigninProviderResponse(zuid, emailId, idp);
        if (fsData != null)
        {
            return (String)fsData.get("fs_credentials");
        }

        return null;
    }

    /**
     * Null input gives null. Otherwise the agent ZUID record is read and its account id returned,
     * or null when missing.
     */
    @Override
    public String getZAIDFromZUID(String zuid) throws IAMException
    {
        if (zuid != null)
        {
            AgentResourceProto.ZAID.ZUID zuidObj = RestProtoUtil.GET(AgentResource.getZUIDURI("_@DOUBLE_SLASH@", zuid));
            return zuidObj != null ? zuidObj.getZaid() : null;
        }
        return null;
    }

    /**
     * Reads the app account's service type, then delegates.
     */
    @Override
    public List<User> importUsersToOrg(long zaaid, List<User> users) throws IAMException {
        AccountsProto.Account.AppAccount aa = Util.appAccountAPI.getAppAccountInternal(zaaid);
        return importUsersToOrg(aa.getServiceType(), zaaid, users);
    }
    
    /**
     * Imports users into the org bound to an app account. The app account must have status 1
     * (AA111), its org must exist and have status 1, the list must be non-empty (U104), and the
     * caller must be an org admin of that org (ACL01). Each user is created through addUser1 as
     * imported, without a password, from its first email and its own profile fields. Failed users
     * are collected and returned.
     */
    public List<User> importUsersToOrg(int type, long zaaid, List<User> users) throws IAMException
    {
        if (zaaid == -1)
        {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }

        long ZOID = Util.appAccountAPI.getZaid(type, zaaid);
        if (ZOID == -1)
        {
            throw new IAMException(IAMException.IAMErrorCode.O111);
        }

        AppAccount aa = Util.appAccountVOAPI.getAppAccount(type, zaaid);

        if (aa != null && aa.getAccountStatus() == 1)
        {
            Org o = Util.ORGAPI.getOrg(ZOID);
            if (o == null)
            {
                throw new IAMException(IAMException.IAMErrorCode.O101);
            }
            else if (o.getOrgStatus() != 1)
            {
                throw new IAMException(IAMException.IAMErrorCode.O123);
            }

             if (users != null && users.size() != 0)
            {
                User currentUser = IAMUtil.getCurrentUser();
                if (currentUser != null && currentUser.isOrgAdmin() && currentUser.getZOID() == ZOID)
                {
                    Service currentService = Util.getCurrentService();
                    String referrer = currentService != null ? IAMUtil.getDomain(currentService.getWebUrl()) : IAMUtil.getDomain(Util.getIAMURL());
                    HttpServletRequest currentRequest = IAMUtil.getCurrentRequest();
                    String remoteIPAddress = currentRequest != null ? IAMUtil.getRemoteUserIPAddress(currentRequest) : null;
                    remoteIPAddress = remoteIPAddress != null && !IAMUtil.isPrivateIP(remoteIPAddress) ? remoteIPAddress : "";
                    List<User> failedUsers = new ArrayList<User>();
                    for (User u : users)
                    {
                        try
                        {
                            // Users with status 7 are imported as inactive; others use the plain
                            // import status.
                            boolean isImportedInactive =  (u.getUserStatus() == 7) ;
                            String response = addUser1(u.getEmails().get(0).getEmailId(), null, o.getOrgName(), ZOID, null, u.getFullName(), u.getDisplayName() ,u.getCountry(), u.getLanguage(), u.getTimezone(), remoteIPAddress, referrer, false, true, isImportedInactive);
                            if (!response.startsWith("SUCCESS:"))
                            {
                                failedUsers.add(u);
                            }
                        }
                        catch (Exception e)
                        {
                            failedUsers.add(u);
                            LOGGER.log(Level.WARNING, "@@@Importing users to org", e);
                        }
                    }
                    return failedUsers;
                }
                else
                {
                    throw new IAMException(IAMException.IAMErrorCode.ACL01);
                }
            }
            else
            {
                throw new IAMException(IAMException.IAMErrorCode.U104);
            }
        }
        else
        {
            throw new IAMException(IAMException.IAMErrorCode.AA111);
        }

    }
    
    /**
     * Links or creates a user after looking the address up in an external directory. Only the
     * AZURE provider is handled, and any other gives U125; a signed-in caller is required (OA101).
     * An existing user gets the OpenID linked and its ZUID returned. Otherwise a known OpenID for
     * this provider has its email updated, or a new OpenID user is created, in the caller's
     * account when the caller is an org admin. The result is the ZUID, or -1.
     */
    public long addNewOpenidUser(String newUserEmail, String servicename, String referrer, String useragent, AccountsConstants.IdentityProvider idp, String ipAddress) throws IAMException
    {
        if (IAMUtil.getCurrentUser() != null)
        {
            if (!IAMUtil.isValidEmailId(newUserEmail))
            {
                throw new IAMException(IAMException.IAMErrorCode.U104);
            }

            String response = null;
            switch (idp)
            {
                case AZURE:
                {
                    try
                    {
                        // Single quotes are doubled to keep the email inside the filter's string literal
                        String filterEmail = newUserEmail.replace("'", "''");
                        String url = AccountsConfiguration.getConfiguration("gadgets.azure.api.url", "https://gadgets.example/office365/users") + "?zservice=ZohoAccounts&from_iam_servicename=" + servicename + "&ticket=" + IAMUtil.getCurrentTicket() + "&filter=" + URLEncoder.encode("userPrincipalName eq " + "'" + filterEmail + "' or mail eq '" + filterEmail + "'", "UTF-8");
                        response = CSUtil.connectAndGet(url);
                        JSONObject responseJson = new JSONObject(response);
                        // An invalid reply gives API119. An empty "value" array means the
                        // directory has no such user (PH107).
                        if (Util.isValid(responseJson))
                        {
                            org.json.JSONArray dataJsonArray = new org.json.JSONArray(responseJson.optString("value"));
                            if (dataJsonArray.length() > 0)
                            {
                                responseJson = dataJsonArray.getJSONObject(0);
                                User user = Util.USERAPI.getUser(newUserEmail);
                                if (user != null)
                                {
                                    OpenIDUtil.addOpenId(user.getZaid(), String.valueOf(user.getZUID()), newUserEmail, responseJson.optString("id"), idp.dbValue());
                                    return user.getZUID();
                                }
                                else
                                {
                                    AgentResourceProto.ZAID.ZUID.SystemOpenId obj = OpenIDUtil.getOpenId(responseJson.optString("id"));
                                    AccountsProto.Account.User userObj = null;
                                    if (obj != null && obj.getIdp() == idp.dbValue())
                                    {
                                        userObj = OpenIDUtil.updateOpenIDEmail(obj.getParent().getZaid(), obj.getParent().getZuid(), newUserEmail, obj.getEmailId(), obj.getOpenId(), idp.dbValue());
                                    }
                                    else
                                    {
                                        userObj = OpenIDUtil.addNewOpenIDUser(IAMUtil.getCurrentUser().isOrgAdmin() ? IAMUtil.getCurrentUser().getZaid() : null, newUserEmail, responseJson.optString("givenName"), responseJson.optString("givenName"), responseJson.optString("displayName"), responseJson.optString("id"), null, null, null, IAMUtil.getCurrentRequest().getLocale(), ipAddress, referrer, idp.dbValue(), true, null);
                                    }
                                    
                                    if (userObj != null)
                                    {
                                        LOGGER.log(Level.INFO, "Zuid of created user is {0}", new Object[]
                                        {
                                            userObj.getZuid()
                                        });
                                        return IAMUtil.getLong(userObj.getZuid());
                                    }
                                    else
                                    {
                                        LOGGER.log(Level.SEVERE, "@@@Unable to add the user: {0}", new Object[]
                                        {
                                            newUserEmail
                                        });
                                        return -1;
                                    }
                                }
                            }
                            else
                            {
                                LOGGER.log(Level.SEVERE, "@@@Invalid User: {0}", new Object[]
                                {
                                    response
                                });
                                throw new IAMException(IAMException.IAMErrorCode.PH107);
                            }
                        }
                        else
                        {
                            throw new IAMException(IAMException.IAMErrorCode.API119);
                        }
                    }
                    catch (Exception e)
                    {
                        if (e instanceof IAMException)
                        {
                            throw (IAMException) e;
                        }
                        else
                        {
                            LOGGER.log(Level.SEVERE, "@@@addNewOpenidUser Exception while adding new openid user. Response from Gadgets Api :: " + response, e);
                            throw new IAMException(IAMException.IAMErrorCode.Z101, e);
                        }
                    }
                }
                // The AZURE case ends in a return or a throw on every path, so it never falls
                // through to default.
                default:
                {
                    throw new IAMException(IAMException.IAMErrorCode.U125);
                }
            }
        }
        else
        {
            throw new IAMException(IAMException.IAMErrorCode.OA101);
        }
    }

    /**
     * Delegates to Util.isTFAEnabled with the user fetched through Util.USERAPI.
     */
    @Override
    public boolean isTFAEnabled(long zuid) throws IAMException
    {
        return Util.isTFAEnabled(Util.USERAPI.getUser(zuid));
    }

    @Override
    public boolean isPasswordPolicyExists(String zuid) throws IAMException
    {
        return getPasswordPolicy(zuid) != null;
    }

    /**
     * Looks the user up by ZUID string and returns the password policy that applies to them, or
     * null.
     */
    @Override
    public PasswordPolicy getPasswordPolicy(String zuid) throws IAMException
    {
        return com.zoho.accounts.internal.util.Util.getPasswordPolicy(Util.USERAPI.getUserFromZUID(zuid));
    }

    /**
     * True for an org user when one of the user's auth domains, checked in order, has an MFA
     * policy with enable 1; the scan stops at the first. Personal users and users without auth
     * domains give false.
     */
    @Override
    public boolean isTFAPrefOptionEnabled(long zuid) throws IAMException
    {
        User user = Util.USERAPI.getUser(zuid);
        if (user != null && user.isOrgUser())
        {
            Boolean isTFAEnabled = false;
            AccountsProto.Account.AuthDomain.MFAPolicy mp = null;
            ArrayList<AccountsProto.Account.AuthDomain> authDomains = IAMUtil.getUserAuthDomainsInOrder(user);
            if (authDomains != null && authDomains.size() > 0)
            {
                int i = 0;
                do
                {
                    mp = Util.authDomainAPI.getMFAPolicy(user.getZaid(), authDomains.get(i).getDomainName());
                    if (mp != null && mp.getEnable() == 1)
                    {
                        isTFAEnabled = true;
                        break;
                    }
                    i++;
                }
                while (i < authDomains.size());
            }
            return isTFAEnabled;
        }
        return false;
    }

    /**
     * Finds the ZUID behind an OpenID for one provider. A ResourceException is logged, and null is
     * returned when nothing is found.
     */
    public String getZuidFromOpenID(String openID, AccountsConstants.IdentityProvider idp) throws IAMException
    {
        AgentResourceProto.ZAID.ZUID.SystemOpenId soid = null;
        try
        {
            soid = AgentResource.getSystemOpenIdURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", openID).getQueryString().setCriteria(new Criteria(AgentResource.RESOURCE.SYSTEMOPENID.IDP, idp.dbValue())).build().GET();
        }
        catch (ResourceException e)
        {
            LOGGER.log(Level.WARNING, "@@@ Exception while getting openid user zuid openid:{0},idp:{1}", new Object[]
            {
                openID, idp.name()
            });
        }
        return soid != null ? soid.getParent().getZuid() : null;
    }

    /**
     * Returns -1 when the ZUID is empty or has no password record.
     */
    public long getPasswordLastModifiedTime(String zuid) throws IAMException
    {
        AccountsProto.Account.User.Password pwd = null;
        if (IAMUtil.isValid(zuid))
        {
            pwd = RestProtoUtil.GET(Accounts.getPasswordURI(RestProtoUtil.getZAIDFromZUID(IAMUtil.getLong(zuid)), zuid));
        }
        return pwd != null ? pwd.getModifiedTime() : -1;
    }

    /**
     * A ZUID string that getLong maps to -1 returns -1 without a lookup. Otherwise the last-login
     * time, or -1 without a record.
     */
    public long getUserLastLoginTime(String zuid) throws IAMException, ResourceException
    {
        if ((IAMUtil.getLong(zuid) != -1))
        {
            AccountsProto.Account.User.UserAccountsProperties uap = Accounts.getUserAccountsPropertiesURI(RestProtoUtil.getZAIDFromZUID(zuid), zuid).GET();
            return uap != null ? uap.getLastLoginTime() : -1;
        }
        else
        {
            return IAMUtil.getLong(zuid);
        }
    }

    /**
     * Low-level reset with no user, status or role checks. The new password is stored as a
     * one-time password. With removeAuthTokens, non-internal ISC tickets and API sessions are
     * deleted. The user's all-domains tokens are deleted in every successful run.
     */
    public boolean resetUserPassword(String ZUID, String newPassword, boolean removeAuthTokens) throws IAMException
    {
        try
        {
            String ZAID = RestProtoUtil.getZAIDFromZUID(ZUID);
            AccountsProto.Account.User.Password p = AccountsProto.Account.User.Password.newBuilder().setPassword(newPassword).setIsOneTimePassword(true).build();
            Accounts.PasswordURI passwordURI = Accounts.getPasswordURI(ZAID, ZUID);
            RestProtoUtil.POSTonPUT(passwordURI, p);
            if (removeAuthTokens)
            {
                AgentResource.ISCTicketURI iscTicketURI = AgentResource.getISCTicketURI("_@DOUBLE_SLASH@", ZUID);
                iscTicketURI.getQueryString().setCriteria(new Criteria(AgentResource.RESOURCE.ISCTICKET.INTERNAL, 0));
                RestProtoUtil.DELETE(iscTicketURI);
                OAuth2Util.removeAllApiSessions(Util.USERAPI.getUser(ZUID));
            }
            RestProtoUtil.DELETE(Accounts.getUserAllDomainsTokenURI(ZAID, ZUID));
            return true;
        }
        catch (IAMException sqe)
        {
            if (Util.isValid(PasswordValidator.getErrorMessage(IAMUtil.getCurrentRequest(), sqe.getErrorCodeObj())))
            {
                throw new IAMException(sqe.getErrorCodeObj(), Util.getPasswordPolicyErrorMessage(sqe.getErrorCodeObj()));
            }
            else
            {
                throw sqe;
            }
        }
    }

    /**
     * PUTs first name, last name and display name when non-null, plus gender always, on the user's
     * own account. The personal address is then written through setAddressFields, and custom
     * fields through addCustomField. No user or caller checks are made.
     */
    public boolean changeUserProfile(String ZUID, String firstName, String lastName, String displayName, int gender, Address address, VOMap<Object> customFields) throws IAMException
    {
        String zaid = RestProtoUtil.getZAIDFromZUID(ZUID);
        AccountsProto.Account.User.Builder userBuilder = AccountsProto.Account.User.newBuilder();
        if (firstName != null)
        {
            userBuilder.setFirstName(firstName);
        }
        if (lastName != null)
        {
            userBuilder.setLastName(lastName);
        }
        if (displayName != null)
        {
            userBuilder.setDisplayName(displayName);
        }
        userBuilder.setGender(ProtoConverterUtil.getUserGender(gender));
        RestProtoUtil.PUT(Accounts.getUserURI(zaid, ZUID), userBuilder.build());
        if (address != null)
        {
            Accounts.AddressURI addruri = Accounts.getAddressURI(zaid, ZUID, 2);
            AccountsProto.Account.User.Address.Builder addrBuilder = AccountsProto.Account.User.Address.newBuilder();
            addrBuilder.setAddressType(2);
            setAddressFields(addrBuilder, address);
            RestProtoUtil.POSTonPUT(addruri, addrBuilder.build());
        }

        if (customFields != null)
        {
            Util.USERAPI.addCustomField(ZUID, customFields);
        }

        return true;
    }

  /**
   * The URI uses the caller's own account id with the given ZUID. Values are stored as given,
   * without lowercasing or validation.
   */
  public boolean changeUserLocale(String ZUID, String country, String language, String timeZone) throws IAMException {
    AccountsProto.Account.User.Builder userBuilder = AccountsProto.Account.User.newBuilder();
    if(country != null) {
      userBuilder.setCountryCode(country);
    }
    if(language != null) {
      userBuilder.setLanguageCode(language);
    }
    if(timeZone != null) {
      userBuilder.setTimezone(timeZone);
    }
    RestProtoUtil.PUT(Accounts.getUserURI(IAMUtil.getCurrentUser().getZaid(), ZUID), userBuilder.build());
    return true;
  }

  /**
   * Also addressed under the caller's account id, with no checks.
   */
  public boolean changeUserRole(String ZUID, int userRole) throws IAMException {
    RestProtoUtil.PUT(Accounts.getUserURI(IAMUtil.getCurrentUser().getZaid(), ZUID), AccountsProto.Account.User.newBuilder().setUserRole(userRole).build());
    return true;
  }

  /**
   * Posts the name as a screen name flagged as email ID, under the caller's account id, with no
   * checks.
   */
  public boolean addUserName(String ZUID, String userName) throws IAMException {
    RestProtoUtil.POST(Accounts.getScreenNameURI(IAMUtil.getCurrentUser().getZaid(), ZUID), AccountsProto.Account.User.ScreenName.newBuilder().setScreenName(userName).setIsZohoEmailId(true).build());
    return true;
  }

  /**
   * Writes only the TFA status field of the preference, under the caller's account id.
   */
  public boolean changeUserTFAStatus(String zuid, int tfaStatus) throws IAMException {
    AccountsProto.Account.User.Preference.Builder userpref = AccountsProto.Account.User.Preference.newBuilder().setUserTfaStatus(tfaStatus);
    RestProtoUtil.POSTonPUT(Accounts.getPreferenceURI(IAMUtil.getCurrentUser().getZaid(), zuid), userpref.build());
    return true;
  }

  /**
   * A positive value sets expiry to now plus that many days; 7 adds 604,800,000 ms. Zero or less
   * deletes the expiry record.
   */
  public boolean updateUserExpiryDays(String zuid, int expiryDays) throws IAMException
  {
      if(expiryDays > 0)
      {
        SystemResourceProto.UserExpiry.Builder uxb = SystemResourceProto.UserExpiry.newBuilder();
        long expiryInMillis = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(expiryDays);
        RestProtoUtil.POSTonPUT(SystemResource.getUserExpiryURI(zuid), uxb.setExpiryTime(expiryInMillis).build());
        return true;
      }
      else
      {
        return RestProtoUtil.DELETE(SystemResource.getUserExpiryURI(zuid));
      }
  }

  /**
   * Returns -1 for an empty ZUID or a missing record.
   */
  public long getUserExpiryTimeInMillis(String zuid) throws IAMException
  {
    if(Util.isValid(zuid)) {
      SystemResourceProto.UserExpiry uex = RestProtoUtil.GET(SystemResource.getUserExpiryURI(zuid));
      if(uex != null) {
        return uex.getExpiryTime();
      }
    }
    return -1;
  }

  /**
   * Stores values in the user's custom-field record. The account's field definitions are indexed
   * by ID. A key without a definition gets a new nullable string field named after the key, which
   * is posted and read back to learn its column number. Each value goes into proto field
   * "c_<column>". One write runs per key.
   */
  @Override
	public boolean addCustomField(String ZUID, VOMap<Object> customFields) throws IAMException
  {
      String zaid = RestProtoUtil.getZAIDFromZUID(ZUID);
      AccountsProto.Account.CustomFields[] protoCustomField = RestProtoUtil.GETS(Accounts.getCustomFieldsURI(zaid));

      Map<String, AccountsProto.Account.CustomFields> data = new HashMap<String, AccountsProto.Account.CustomFields>();
      if(protoCustomField != null) {
        for(AccountsProto.Account.CustomFields customField : protoCustomField) {
          data.put(customField.getCustomFieldId(), customField);
        }
      }
      AccountsProto.Account.User.UserCustomField userCField = RestProtoUtil.GET(Accounts.getUserCustomFieldURI(zaid, ZUID));
      Set<String> keys = customFields.keySet();
      for(String key : keys) {
        if(!data.containsKey(key)) {
          AccountsProto.Account.CustomFields.Builder builder = AccountsProto.Account.CustomFields.newBuilder().setCustomFieldId(key).setDataType("string").setNullable(true).setCustomFieldName(key);
          data.put(key, (AccountsProto.Account.CustomFields)RestProtoUtil.GET(RestProtoUtil.POST(Accounts.getCustomFieldsURI(zaid), builder.build())));
        }
        AccountsProto.Account.CustomFields customField = data.get(key);
        // findFieldByName returns null when no proto field matches the column, and setField then
        // throws.
        Descriptors.FieldDescriptor fieldDescriptor = AccountsProto.Account.User.UserCustomField.getDescriptor().findFieldByName("c_" +customField.getColumnNumber());
        AccountsProto.Account.User.UserCustomField.Builder builder = AccountsProto.Account.User.UserCustomField.newBuilder().setField(fieldDescriptor, customFields.get(key));
        // Once the user's record exists, later keys use PUT. The first POST is followed by a
        // re-read so the next key sees it.
        if(userCField != null) {
          RestProtoUtil.PUT(Accounts.getUserCustomFieldURI(zaid, ZUID), builder.build());
        }
        else {
          RestProtoUtil.POST(Accounts.getUserCustomFieldURI(zaid, ZUID), builder.build());
          userCField = RestProtoUtil.GET(Accounts.getUserCustomFieldURI(zaid, ZUID));
        }
      }
      return true;
  }

  /**
   * Maps field names to values for the columns set in the user's record, cast to String. Returns
   * null when the account, the definitions or the user record are missing.
   */
  public VOMap<String> getCustomFields(String ZUID) throws IAMException
  {
      String zaid = RestProtoUtil.getZAIDFromZUID(ZUID);
      if(zaid != null) {
        AccountsProto.Account.CustomFields[] customFields = RestProtoUtil.GETS(Accounts.getCustomFieldsURI(zaid));
        if(customFields != null) {
          AccountsProto.Account.User.UserCustomField userCField = RestProtoUtil.GET(Accounts.getUserCustomFieldURI(zaid, ZUID));
          if(userCField != null) {
            VOMap<String> map = new VOMap<>();
            for(AccountsProto.Account.CustomFields customField : customFields) {
              Descriptors.FieldDescriptor fieldDescriptor = AccountsProto.Account.User.UserCustomField.getDescriptor().findFieldByName("c_" +customField.getColumnNumber());
              if(fieldDescriptor != null  && userCField.hasField(fieldDescriptor)){
                map.put(customField.getCustomFieldName(), (String)userCField.getField(fieldDescriptor));
              }
            }
            return map;
          }
        }
      }
      return null;
  }

  /**
   * Parses the ZUID string with getLong and runs the long version.
   */
  public boolean deleteUser(String ZUID) throws IAMException {
    return deleteUser(IAMUtil.getLong(ZUID));
  }

  public AccountsProto.Account.User.UserPhoto getUserLogo(String zaid, String zid) throws IAMException {
    return RestProtoUtil.GET(Accounts.getUserPhotoURI(zaid, zid));
  }

  /**
   * Marks the current session as re-authenticated. It reads the ticket's token for the current
   * user and merges reauth_signin="true" into the JSON details of the current user's token pair.
   * The details are then written under the parent all-domains token. Any error, including a
   * missing token, is logged and swallowed.
   */
  public void updateReAuthAttributeInTokenPairDetails(String ticket) {
    try {
      if (Util.isValid(ticket)) {
        AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken userADT = Accounts.getTokenPairAuthTokenURI(IAMUtil.getCurrentUser().getZaid(),Long.valueOf(IAMUtil.getCurrentUser().getZUID()), "_@DOUBLE_SLASH@", ticket).GET();
        String rawADT = userADT.getParent().getToken();
        AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails details = CSPersistenceAPIImpl.getUserTokenPairDetails(IAMUtil.getCurrentUser());
        JSONObject tokenpairDetails = null;
        if(details != null) {
          tokenpairDetails = new JSONObject(details.getDetails());
        } else {
          tokenpairDetails = new JSONObject();
        }
        tokenpairDetails.put("reauth_signin", "true");
        AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails.Builder tokenPairDetails = AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails.newBuilder().setDetails(tokenpairDetails.toString());
        RestProtoUtil.PUT(Accounts.getUserTokenPairDetailsURI(IAMUtil.getCurrentUser().getZaid(),IAMUtil.getCurrentUser().getZUID(), rawADT), tokenPairDetails.build());
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception while updating reauth attribute in token pair details", e);
    }
  }

  @Override
  public boolean _validateTOTPWithUsedTOTP(String zuid, String verificationCode, int timePeriod)
  { 	
  	// A code passes once: it is kept for the user as long as it could still be accepted
  	MemCacheKey key = new MemCacheKey(MemCacheConstants.getTOTPListKey(zuid).getKey() + verificationCode);
  	// A null code is refused. A cache hit means the code was already used for this user.
  	if (verificationCode == null || Util.cacheInternalAPI.getCache(MemCacheConstants.AUDIT, key) != null) {
  		return false;
  	}
  	// The expiry in ms is timePeriod × 1000 × (2 × tryRange + 1). With a 30-second period and a
  	// try range of 1, that is 90,000 ms.
  	Util.cacheInternalAPI.upsertWithExpiry(MemCacheConstants.AUDIT, key, zuid, timePeriod * 1000L * (AccountsConfiguration.TFA_TOTP_TRY_RANGE.toIntValue() * 2 + 1));
  	return true;
  }

  /**
   * Returns null for an empty ZUID or one without an account. Otherwise the user-info record is
   * converted.
   */
  public UserInfo _getUserInfo(String ZUID) throws IAMException
  {
    if(!IAMUtil.isValid(ZUID))
    {
      return null;
    }
    String zaid = RestProtoUtil.getZAIDFromZUID(ZUID);
    if(zaid == null)
    {
      return null;
    }
    return ProtoToZliteUtil.toUserInfo((AccountsProto.Account.User.UserInfo) RestProtoUtil.GET(Accounts.getUserInfoURI(zaid, ZUID)));
  }

  /**
   * Writes extended info for one non-group user after the role check, through POSTONPUT. A null
   * info gives Z103 only after the user and role checks.
   */
  public boolean updateUserExtendedInfo(String ZUID, AccountsProto.Account.User.UserExtendedInfo info) throws IAMException
  {

    User user = Util.USERAPI.getUserFromZUID(ZUID);

    if(user == null || user.isGroup())
    {
    	throw new IAMException(IAMException.IAMErrorCode.U101);
    }

    if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, false, true))
    {
    	throw new IAMException(IAMException.IAMErrorCode.ACL01);
    }

    if(info == null)
    {
    	throw new IAMException(IAMException.IAMErrorCode.Z103);
    }

    try
    {
    	Accounts.getUserExtendedInfoURI(user.getZaid(), user.getZuid()).POSTONPUT(info);
    }
    catch(ResourceException re)
    {
    	throw new IAMException(IAMException.IAMErrorCode.Z101, re);
    }

    return true;

  }

  /**
   * Bulk version, for at most the users threshold, with the users fetched together. Groups are
   * dropped but still go through the role check. Any refused user stops the call with ACL01 before
   * anything is written. Returns false when only groups were given; a write failure stops partway
   * with Z101.
   */
  public boolean updateUsersExtendedInfo(List<String> zuids, AccountsProto.Account.User.UserExtendedInfo info) throws IAMException
  {

    if(zuids.size() > Util.getUsersThreshold())
    {
      throw new IAMException(IAMException.IAMErrorCode.U122);
    }

    List<User> users = Util.USERAPI.getUsersInternal(zuids);
    if(users == null || users.isEmpty())
	  {
	    throw new IAMException(IAMException.IAMErrorCode.U101);
	  }

    Iterator<User> itr = users.iterator();
    while(itr.hasNext())
    {
    	User user = itr.next();
    	if(user.isGroup())
    	{
    		itr.remove();
    	}
    	if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, false, false))
    	{
    		throw new IAMException(IAMException.IAMErrorCode.ACL01);
    	}
    }

    try
    {
      if(users.isEmpty())
      {
        return false;
      }
      for(User user : users)
      {
        Accounts.getUserExtendedInfoURI(user.getZaid(), user.getZuid()).POSTONPUT(info);
      }
    }
    catch(ResourceException e)
    {
      throw new IAMException(IAMException.IAMErrorCode.Z101, e);
    }

    return true;
  }

  /**
   * Returns null for a missing user or a group. A read failure becomes Z101.
   */
  @Override
  public AccountsProto.Account.User.UserExtendedInfo getUserExtendedInfo(String ZUID) throws IAMException
  {
    User user = Util.USERAPI.getUserFromZUID(ZUID);
    if(user == null || user.isGroup())
    {
      return null;
    }
    AccountsProto.Account.User.UserExtendedInfo info = null;
    try
    {
    	info = Accounts.getUserExtendedInfoURI(user.getZaid(), user.getZuid()).GET();
    }
    catch(ResourceException re)
    {
    	throw new IAMException(IAMException.IAMErrorCode.Z101, re);
    }
    return info;
  }

  /**
   * Runs one query in the first fetched user's account for the extended info of the given ZUIDs
   * with status "0" or "1", keyed by ZUID. Returns null when none of the users are found.
   */
  public VOMap<AccountsProto.Account.User.UserExtendedInfo> getUsersExtendedInfo(List<String> zuids) throws IAMException
  {

	 if(zuids.size() > Util.getUsersThreshold())
	 {
	   throw new IAMException(IAMException.IAMErrorCode.U122);
	 }

	 List<User> users = Util.USERAPI.getUsersInternal(zuids);
	 if(users == null || users.isEmpty())
	 {
	 	return null;
	 }

	 try
	 {
       Criteria crit = new Criteria(Accounts.RESOURCE.USER.ZUID, Criteria.Comparator.IN, zuids).and(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, Criteria.Comparator.IN, new String[]{"0", "1"}));
       AccountsProto.Account.User.UserExtendedInfo[] infos = Accounts.getUserExtendedInfoURI(users.get(0).getZaid(), "_@DOUBLE_SLASH@").getQueryString().setCriteria(crit).build().GETS();
       VOMap<AccountsProto.Account.User.UserExtendedInfo> toReturn = new VOMap<>();
       if(infos != null) {
         for(AccountsProto.Account.User.UserExtendedInfo info : infos) {
           toReturn.put(info.getParent().getZuid(), info);
         }
       }
       return toReturn;
	 }
	 catch(ResourceException re)
	 {
	 	throw new IAMException(IAMException.IAMErrorCode.Z101, re);
	 }
  }

  public VOMap<AccountsProto.Account.User.UserExtendedInfo> _getUsersExtendedInfo(List<String> zuids) throws IAMException
  {
    throw new IAMException(IAMException.IAMErrorCode.Z121);
  }

  /**
   * Maps names to users. Names containing '@' are looked up in the agent email index and the rest
   * in the user-name index, each list de-duplicated. Matched ZUIDs go through getUsers, so the
   * threshold and the -1 filtering apply. Each name the indexes return for a ZUID is lowercased
   * and mapped to that user. Arrays at or above the configured limit (default 1000) give U122.
   */
  @Override
  public VOMap<User> _getUsersInternal(String[] userNames) throws IAMException
  {
    if(userNames == null)
    {
      return null;
    }
    if(userNames.length >= Integer.parseInt(AccountsConfiguration.getConfiguration("getusers.api.array.value", "1000")))
    {
      throw new IAMException(IAMException.IAMErrorCode.U122);
    }
    try {
      List<String> userNamesList = new ArrayList(userNames.length);
      List<String> emailsList = new ArrayList(userNames.length);
      Map<String, List<String>> userNameZuidMap = new HashMap<>(userNames.length);

      for(String userName : userNames) {
        if(userName.contains("@")) {
          if(!emailsList.contains(userName)) {
            emailsList.add(userName);
          }
        }
        else {
          if(!userNamesList.contains(userName)) {
            userNamesList.add(userName);
          }
        }
      }
      ArrayList<Long> zuidList = new ArrayList(userNames.length);
      if(userNamesList.size() > 0) {
        Criteria c = new Criteria(AgentResource.RESOURCE.USERNAME.USER_NAME, Criteria.Comparator.IN, (Object[])userNamesList.toArray(new String[userNamesList.size()]));
        AgentResource.UserNameURI usernameuri = AgentResource.getUserNameURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@").getQueryString().setCriteria(c).build();
        AgentResourceProto.ZAID.ZUID.UserName[] userNamesObj = RestProtoUtil.getAllMessages(usernameuri);
        if(userNamesObj != null) {
          for(AgentResourceProto.ZAID.ZUID.UserName userName : userNamesObj) {
            zuidList.add(Util.getLong(userName.getZuid()));
            if(!userNameZuidMap.containsKey(userName.getZuid())) {
              userNameZuidMap.put(userName.getZuid(), new ArrayList<String>());
            }
            userNameZuidMap.get(userName.getZuid()).add(userName.getUserName());
          }
        }
      }
      if(emailsList.size() > 0) {
        Criteria c = new Criteria(AgentResource.RESOURCE.EMAIL.EMAIL_ID, Criteria.Comparator.IN, (Object[])emailsList.toArray(new String[emailsList.size()]));
        AgentResource.EmailURI emailuri = AgentResource.getEmailURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@").getQueryString().setCriteria(c).build();
        AgentResourceProto.ZAID.ZUID.Email[] emailObj = RestProtoUtil.getAllMessages(emailuri);
        if(emailObj != null) {
          for(AgentResourceProto.ZAID.ZUID.Email email : emailObj) {
            zuidList.add(Util.getLong(email.getZuid()));
            if(!userNameZuidMap.containsKey(email.getZuid())) {
              userNameZuidMap.put(email.getZuid(), new ArrayList<String>());
            }
            userNameZuidMap.get(email.getZuid()).add(email.getEmailId());
          }
        }
      }
      VOMap<User> voMap = new VOMap<>();
      List<User> users = Util.USERAPI.getUsers(zuidList.toArray(new Long[zuidList.size()]));
      if(users != null) {
        for(User user : users) {
          List<String> unames = userNameZuidMap.get(user.getZuid());
          for(String uname : unames) {
            voMap.put(uname.toLowerCase(), user);
          }
        }
      }
      return voMap;
    }
    catch (Exception ex) {
      if (ex instanceof IAMException) {
        throw (IAMException) ex;
      }
      LOGGER.log(Level.INFO, null, ex);
      throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
    }
  }

  /**
   * Returns the mapped users in the map's key order. A user matched by several names appears once
   * per name.
   */
  @Override
  public List<User> _getUsers(String[] userNames) throws IAMException
  {
    VOMap<User> users = _getUsersInternal(userNames);
    List<User> toReturn = new ArrayList<>(userNames.length);
    for(String userName : users.keySet()) {
      toReturn.add(users.get(userName));
    }
    return toReturn;
  }

  /**
   * Like getAccounts, but only for the given service IDs, which are fetched in one query. Role IDs
   * are looked up for each ID, even when the status is 0.
   */
  public List<UserAccount> _getAccounts(long zuid, List<Integer> serviceIds) throws IAMException
  {
    User user = Util.USERAPI.getUser(zuid);

    if(user == null)
    {
      throw new IAMException(IAMException.IAMErrorCode.U102);
    }

    List<UserAccount> accounts = new ArrayList<>();
    HashMap<String, AccountsProto.Account.User.UserServiceDetails> usdmap = null;
    try {
      Criteria crit = new Criteria(Accounts.RESOURCE.USERSERVICEDETAILS.APP_ID,Criteria.Comparator.IN,serviceIds.toArray(new Integer[serviceIds.size()]));
      AccountsProto.Account.User.UserServiceDetails[] serviceDetails = Accounts.getUserServiceDetailsURI(user.getZaid(),zuid).getQueryString().setCriteria(crit).build().GETS();
      if(serviceDetails != null) {
        usdmap = new HashMap<>(serviceDetails.length);
        for(AccountsProto.Account.User.UserServiceDetails usd : serviceDetails) {
          usdmap.put(usd.getAppId(), usd);
        }
      }

      for(Integer serviceId : serviceIds) {
          AccountsProto.Account.User.UserServiceDetails usd =  (usdmap == null) ? null : usdmap.get(String.valueOf(serviceId));
          HashMap<String, Object> accountMap = new HashMap<>(5);
          int active = 1;
          long createdTime = -1;
          if(!user.isActive() && !user.isActiveGroup())
          {
              active = 0;
        	  createdTime= user.getLastModifiedTime();
          }else if(usd != null) {
              active = usd.getIsActive();
              createdTime = usd.getCreatedTime();
          }

          String roleId = ProtoUtil.getUserRoleIds(user, Util.SERVICEAPI.getService(serviceId).getServiceName());
          accountMap.put("SERVICE_ID", serviceId);

          accountMap.put("ZUID", user.getZUID());
          accountMap.put("ROLE_IDS", (roleId == null) ? "" : roleId);
          accountMap.put("CREATED_TIME", createdTime);
          accountMap.put("ACCOUNT_STATUS", active);
          UserAccount ua = new UserAccount(accountMap);
          accounts.add(ua);
      }

    }
    catch (ResourceException e) {
      if (e instanceof IAMException) {
        throw (IAMException) e;
      }
      throw new IAMException(IAMException.IAMErrorCode.Z101, e);
    }

    return accounts;
  }

  @Override
  public long getFailureAuditCount(String usecase, String ZUID, String startTime, String endTime) throws IAMException
  {
     return -1;
  }

  @Override
  public String getLastFailedAuditTime(String usecase, String ZUID) throws IAMException
  {
    return null;
  }

  @Override
  public void addLastFailureAudit(String usecase, String ZUID, String failedTime, long validity) throws IAMException
  {
    return;
  }

  @Override
  public void resetFailureAttempts(String usecase, String ZUID) throws IAMException
  {
    return;
  }

  
  /**
   * Clears the sign-in lock by writing lockedUntil -1 into extended info. Nothing happens when the
   * ZUID has no account.
   */
  @Override
  public void releaseSigninFailureLock(String ZUID) throws IAMException
  {
	String zaid = Util.USERAPI.getZAIDFromZUID(ZUID);
	if(IAMUtil.isValid(zaid))
	{
	  AccountsProto.Account.User.UserExtendedInfo.Builder aub = AccountsProto.Account.User.UserExtendedInfo.newBuilder().setLockedUntil(-1l);
      RestProtoUtil.POSTonPUT(Accounts.getUserExtendedInfoURI(zaid, ZUID),aub.build());
	}
  }
}
