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

public class UserAPIRestProtoImpl extends Cacheable implements UserInternalAPI
{
	private static final Logger LOGGER = Logger.getLogger(UserAPIRestProtoImpl.class.getName());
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
		
		// Status 1 marks an active user and 0 an inactive one; the same value 1 is written for
		// normal sign-ups in addUser1.
		RestProtoUtil.PUT(Accounts.getUserURI(user.getZaid(), ZUID),AccountsProto.Account.User.newBuilder().setUserStatus(activate ? 1 : 0).build());

		if(!activate)
		{
			// Sessions are closed only after the status change has been sent, so a failed PUT
			// leaves the user active with their sessions intact.
			closeAllSessions(ZUID);
		}
		return true;
		
	}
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
			emailId=emailId.toLowerCase();
			if (IAMUtil.isEmailHavingBlockedEmailDomain(emailId)) {
				String blockedEmailDomain = Util.getBlockedEmailDomain();
				// An address on the blocked domain is accepted only when it is exactly the user's
				// own Zoho ID plus that domain, and it is then marked confirmed without
				// verification; any other address on the domain is rejected.
				if (emailId.equals(user.getZohoID() + blockedEmailDomain)) {
					confirmed = true;
				}
				else {
					throw new IAMException(IAMException.IAMErrorCode.U112, blockedEmailDomain + " mail id cannot be added");
				}
			}
			else {
				// The existence check is skipped for blocked-domain addresses, so a second add of
				// the user's own address on that domain relies on the server rejecting it as a
				// duplicate.
				if (Util.USERAPI.getEmail(emailId) != null) {
					throw new IAMException(IAMException.IAMErrorCode.U106);
				}
			}
			// Runs after the blocked-domain branch, so an address already marked confirmed there
			// stays confirmed; only unconfirmed addresses can be promoted here.
			confirmed=computeEmailStatus(user, emailId, primary, confirmed);
			
			// The primary flag is read again from ue rather than the local variable; both hold the
			// same value because primary is never reassigned.
			AccountsProto.Account.User.UserEmail uemail = AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(emailId).setIsPrimary(ue.isPrimary()).setIsVerified(confirmed).build();
			Accounts.UserEmailURI euri = Accounts.getUserEmailURI(RestProtoUtil.getZAID(user),ue.getZUID());
			euri.addAttribute("X_FWD_IAM2_API", "true");
			RestProtoUtil.POST(euri, uemail);
			
			if(primary) 
			{
				try
				{
					// A failed language-change notification is only logged at FINE level and does
					// not stop the email-change notification or fail the add.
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
			// Server-side uniqueness violations arrive as generic exceptions whose message
			// contains "Duplicate", so they are mapped to the same U106 code the pre-check at line
			// 89 uses; this test runs before the IAMException rethrow, so any IAMException whose
			// message mentions "Duplicate" is also reported as U106.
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
				// An unconfirmed address is auto-verified only when an org admin of the same org
				// adds it, or when no user is in the current context and the target is an org
				// admin adding a primary address.
				if ((currentUser != null && currentUser.isOrgAdmin() && currentUser.getZOID() == user.getZOID()) || (currentUser == null && user.isOrgAdmin() && primary == true)) {
					int idx = newEmailId.indexOf('@');

					idx = idx != -1 ? idx + 1 : 0 ;
					String emailDomain = newEmailId.substring(idx);
					OrgDomain domain = Util.ORGAPI.getOrgDomain(emailDomain);
					// The domain must belong to the user's own org and be verified, so a verified
					// domain owned by a different org confirms nothing.
					if(domain != null && domain.getZOID() == user.getZOID() && domain.isVerified() == true) {
						confirmed=true;
					}
				}
			}
		}
		return confirmed;
	}
	public boolean addEmail(long ZUID, String emailId, boolean confirmed, boolean primary) throws IAMException
	{	
		// The mail id is -1 because no id exists until the server creates the record.
		UserEmail ue = new UserEmail(emailId, ZUID, -1, UserEmail.computeStatus(confirmed, primary));
		return addEmail(ue);
	}
	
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


		// The user name is lower-cased only for this existence check; the value stored in the
		// screen name entry keeps the caller's case.
		if(userName != null && Util.USERAPI.isUserExist(userName.toLowerCase()))
		{
			throw new IAMException(IAMException.IAMErrorCode.U105);
		}
		// check for screen name
		if(screenName != null && IAMUtil.isValid(RestProtoUtil.getZUIDFromScreenName(String.valueOf(ZOID), screenName)))
		{
			throw new IAMException(IAMException.IAMErrorCode.U105);
		}
		// When the caller passes isConfirmed, blocked-domain addresses are allowed at sign-up.
		if(!isConfirmed && isEmailNotNull && (IAMUtil.isEmailHavingBlockedEmailDomain(emailId) || DCLUtil.isBlockedEmailDomain(emailId)))
		{
			throw new IAMException(IAMException.IAMErrorCode.U112, IAMUtil.getBlockedEmailDomainsPattern() +" mail id cannot be added");
		}
		OrgPolicy policy = Util.ORGAPI.getOrgPolicy(ZOID);
		long count = Util.ORGAPI.getOrgUsersCount(ZOID, 1);
		// Reaching the policy's maximum user count rejects the sign-up; for example, a maximum of
		// 10 with 10 counted users fails.
		if(policy.getMaxAllowedUsers() <= count)
		{
			throw new IAMException(IAMException.IAMErrorCode.O116);
		}
		fullName = computeFullName(userName, fullName, emailId);
		
		displayName = displayName == null ? fullName : displayName;
		referrer = (referrer == null) ? "" : referrer;
		String zaid = String.valueOf(ZOID);
		String zuid = null;
		
		Accounts.UserURI usrUri = Accounts.getUserURI(zaid);
		
		
		AccountsProto.Account.User.Builder userBuilder = AccountsProto.Account.User.newBuilder().setDisplayName(displayName).setTimezone(timezone).setReferrer(referrer);
		RestProtoUtil.setName(userBuilder,fullName);
		// Imported users get status 7 when imported inactive and 6 otherwise, while regular
		// sign-ups get 1; isImportedInactive has no effect unless isImportingUser is set.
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
		// The timezone is already set on the builder at line 235, so this call rewrites the same
		// value when it is valid.
		if(IAMUtil.isValid(timezone))
		{
			userBuilder.setTimezone(timezone);
		}
		if(userName != null || screenName != null)
		{
			// A valid screen name takes precedence: it is stored as a plain name that is neither
			// the login name nor a Zoho email id, and the user name is then dropped.
			boolean isUserName = !IAMUtil.isValid(screenName);
			AccountsProto.Account.User.ScreenName sn = AccountsProto.Account.User.ScreenName.newBuilder().setScreenName(isUserName ? userName : screenName).setIsLoginName(isUserName).setIsZohoEmailId(isUserName).build();
			userBuilder.addScreenName(sn);
		}
		if(password != null)
		{
			AccountsProto.Account.User.Password userPass = AccountsProto.Account.User.Password.newBuilder().setPassword(password).setIsOneTimePassword(isOnetimePassword).build();
			userBuilder.setPassword(userPass);
		}
		if(isEmailNotNull)
		{
			AccountsProto.Account.User.UserEmail userEmail = AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(emailId).setIsPrimary(true).setIsVerified(isConfirmed).build();
			userBuilder.addUserEmail(userEmail);
		}
		userBuilder = userBuilder.setUserRole(0);
		if(passwordHashFunction != null && !passwordHashFunction.trim().equals("")) 
		{
			usrUri.addAttribute("password-hash-function", passwordHashFunction);
		}
		zuid=RestProtoUtil.POST(usrUri, userBuilder.build()).getResourceInstance();
		LOGGER.log(Level.INFO, "Sign up : Org User ZAID {0}, ZUID : {1}", new Object[]{zaid, zuid});
		// Expiry is counted in whole days from now; for example, an expiry of 30 adds 30 ×
		// 86,400,000 ms to the current time. A value of 0 or less sets no expiry.
		if(expiry>0) {
			SystemResourceProto.UserExpiry.Builder uxb = SystemResourceProto.UserExpiry.newBuilder();
			long expiryInMillis=System.currentTimeMillis() + TimeUnit.DAYS.toMillis(expiry);
			RestProtoUtil.POST(SystemResource.getUserExpiryURI(), uxb.setZuid(zuid).setExpiryTime(expiryInMillis).build());
		}
			
		LOGGER.log(Level.INFO, "Sign up : ZAID {0}, ZUID : {1}", new Object[]{zaid, zuid});
		if(zaid == null || zuid == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.Z101);
		}
		LOGGER.log(Level.FINE, "SUCCESS ZUID :: {0}, ZAID :: {1}", new Object[]{zuid, zaid});
		// Callers test for the "SUCCESS:" prefix; the format is "SUCCESS:<zuid>:<zaid>", for
		// example "SUCCESS:123:456".
		return "SUCCESS:"+zuid+":"+zaid;

	}
	
	/**
	 * A missing full name falls back to the user name, then to an empty string; the email argument
	 * is not used.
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

	@Override
	public String addUserToOrg(long ZOID, String emailId, String password, boolean isConfirmed) throws IAMException 
	{
		return addUserToOrg(ZOID, emailId, password, isConfirmed, false);
	}
	
	public String addUserToOrg(long ZOID, String emailId, String password, boolean isConfirmed, boolean isOneTimePassword) throws IAMException 
	{
		return addUserToOrg( ZOID,  emailId,  password,  isConfirmed,  isOneTimePassword,  -1);
	}
	
	public String addUserToOrg(long ZOID, String emailId, String password, boolean isConfirmed, boolean isOneTimePassword, int expiryDays) throws IAMException 
	{
		String remoteIPAddress;
		if(emailId == null || !IAMUtil.isValidEmailId(emailId))
			throw new IAMException(IAMException.IAMErrorCode.U104);
		Service currentService = Util.getCurrentService();
		String referrer = currentService != null? IAMUtil.getDomain(currentService.getWebUrl()) : IAMUtil.getDomain(Util.getIAMURL());
		HttpServletRequest currentRequest = IAMUtil.getCurrentRequest();
		remoteIPAddress = currentRequest != null ? IAMUtil.getRemoteUserIPAddress(currentRequest) : null;
		// A private or missing client IP is stored as an empty string, so only public addresses
		// are recorded at registration.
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
		// The new user inherits country, language and timezone from the org contact, which is
		// expected to exist for an active org.
		User u = Util.USERAPI.getUser(o.getOrgContact());
		String response = addUser1(emailId, null, null, ZOID, password, null, null, u.getCountry(), u.getLanguage(), u.getTimezone(), remoteIPAddress, referrer, null, isOneTimePassword, null, false, false, expiryDays,isConfirmed );
		// The confirmation mail is sent only after a successful creation, and only for addresses
		// that were not already confirmed.
		if(!isConfirmed && response != null && response.startsWith("SUCCESS:")) 
		{
			String ipAddress = Util.isValid(remoteIPAddress) ? remoteIPAddress : u.getProperty("IP_ADDRESS", null);
			Confirmation.SEND(emailId, null, ipAddress);
		}
		return response;
	}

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
	
	@Override
	public String addUserToOrg(String emailId, String userName, long ZOID, String password, String fullName, String displayName, String country, String language, String timezone, String ipAddress, String referrer, boolean isOnetimePassword) throws IAMException 
	{
		return addUserToOrg(emailId, userName, ZOID, password, fullName, displayName, country, language, timezone, ipAddress, referrer, isOnetimePassword, null);
	}
	
	public String addUserToOrg(String emailId, String userName, long ZOID, String password, String fullName, String displayName, String country, String language, String timezone, String ipAddress, String referrer, boolean isOnetimePassword, String passwordHashFunction) throws IAMException 
	{
		return addUser1(emailId, userName, null, ZOID, password, fullName, displayName, country, language, timezone, ipAddress, referrer, null, isOnetimePassword, passwordHashFunction, false, false);
	}

	public String addUserToOrg(String emailId, long ZOID, String password, String fullName, String displayName, String country, String language, String timezone, String ipAddress, String referrer, boolean isOnetimePassword) throws IAMException
	{
		return addUser1(emailId, null, null, ZOID, password, fullName, displayName, country, language, timezone, ipAddress, referrer, isOnetimePassword, false, false);
	}
	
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
		// A ZUID of -1 posts the user name without binding it to any account, using "-1" for both
		// path ids.
		if(ZUID==-1) {
			AgentResource.UserNameURI unameuri = AgentResource.getUserNameURI("-1","-1");
			AgentResourceProto.ZAID.ZUID.UserName.Builder uname = AgentResourceProto.ZAID.ZUID.UserName.newBuilder().setUserName(userName);
			RestProtoUtil.POST(unameuri, uname.build());
			return true;
		}
		User user = Util.USERAPI.getUser(ZUID);
		if(user == null)
		{
			// A missing user is reported as U103 here, while addScreenName reports the same case
			// as U101.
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
		// The name is flagged as the Zoho email id and/or login name only for the roles the user
		// does not yet have; if the user already has both, nothing is posted and false is
		// returned.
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
		// Extra screen names are stored lower-cased and never become the login name.
		snameBuilder.setScreenName(screenName.toLowerCase()).setIsLoginName(false);
		String zaid = user.getZaid();
		Accounts.ScreenNameURI snameuri = Accounts.getScreenNameURI(zaid, ZUID);
		snameuri.addAttribute("populate.username", "true");
		RestProtoUtil.POST(snameuri, snameBuilder.build());
		return true;
	}

	public List<String> getScreenNames(long ZUID) throws IAMException {
		String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
		if(zaid == null)
		{
			// A null result means the account or its screen names could not be found, which is
			// distinct from an empty list.
			return null;
		}
		Accounts.ScreenNameURI snameuri = Accounts.getScreenNameURI(zaid, ZUID);
		// Only screen names that are not the login name are listed.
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

	@Override
	public boolean addUserProperty(long ZUID, String propertyName, String propertyValue) throws IAMException 
	{
		User user = Util.USERAPI.getUser(ZUID);
		if(user == null)
		{
			return false;
		}
		// Properties are written only for active users; an inactive or unknown user yields false
		// without any server call.
		if(user.isActive())
		{
			AccountsProto.Account.User.Properties p = AccountsProto.Account.User.Properties.newBuilder().setPropName(propertyName).setPropValue(propertyValue).build();
			
			Accounts.PropertiesURI propuri = Accounts.getPropertiesURI(user.getZaid(), ZUID, propertyName);
			
			// Uses POSTonPUT so that the same call both creates a new property and overwrites an
			// existing one.
			RestProtoUtil.POSTonPUT(propuri, p);
			return true;
		}
		return false;
	}
}
