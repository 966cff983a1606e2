/*
 * Authenticates users by account password or app password, validates session token pairs and ISC
 * tickets, and runs captcha, temporary-token, re-auth-token and breached-password lookups. Most
 * reads and writes are GET, POST or DELETE calls on account resource URIs, either directly or
 * through RestProtoUtil. User, org, service and auth checks go through the Util helpers, and
 * several methods call back into this API through Util.AUTHAPI instead of this. The ticket
 * validators share one shape: each check either passes or records a cause string, and a non-null
 * cause at the end becomes an IAMException Z101. On success the user's data map is filled with
 * ticket fields and wrapped in a Ticket.
 */
package com.zoho.iam2.rest;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.PasswordManager;
import com.adventnet.iam.Service;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAccount;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.api.AuthInternalAPI;
import com.adventnet.iam.internal.Invoker;
import com.adventnet.iam.internal.PresenceDispatcher;
import com.adventnet.iam.internal.UserAuditTaskRunnableUpdater;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.agent.AuthUtil;
import com.zoho.accounts.internal.Authenticator;
import com.zoho.accounts.internal.UserServiceAuditUpdater;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.Criteria;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Declares no instance fields of its own, so each call works only from its arguments, the current
 * request context and the Util helpers.
 */
public class AuthAPIRestProtoImpl extends Cacheable implements AuthInternalAPI
{
    private static final Logger LOGGER = Logger.getLogger(AuthAPIRestProtoImpl.class.getName());

    /**
     * Tries credentials only after a fixed order of account checks: not closed and status other
     * than 4, then active (or a group), then active group, then account enabled for the service,
     * then confirmed, then IP allowed for mail clients. The first four failures write an audit
     * entry and return false. An unconfirmed user or a blocked IP writes an audit entry and throws
     * U121 or T102.
     */
    @Override
    public boolean authenticate(String emailID, String password, String serviceName, String ipAddress, String userAgent) throws IAMException
    {
        // A password that Util.isValid rejects returns before the user lookup, so no audit entry
        // is written for it.
        if(!Util.isValid(password))
        {
            LOGGER.log(Level.FINE, "Password is null for emailID - {0}, serviceName - {1}", new Object[]{emailID, serviceName});
            return false; 
        }
        User user = Util.USERAPI.getUser(emailID);
        // An unknown email gets only a FINE log and falls through to return false, with no audit
        // entry.
        if (user == null)
        {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "User is null {0}, {1}", new Object[]{ipAddress, serviceName});
            }
        }
        else if(!user.isClosed() && user.getUserStatus() != 4)
        {
            // Groups pass whatever isActive says; individual users must be active.
            if(user.isGroup() || user.isActive())
            {
                // Non-group users skip the group-activity test.
                if(!user.isGroup() || user.isActiveGroup())
                {
                    if(Util.isAccountEnabled(user.getZUID(), serviceName))
                    {
                        // Confirmation is required only for non-group users.
                        if(user.isGroup() || Util.isUserConfirmed(user))
                        {
                            if(IAMUtil.isIPAllowedForMailClient(user, ipAddress))
                            {
                            	boolean authenticated = false;
                            	boolean isAppPwd = false;
                            	OrgPolicy orgPolicy;
                            	// With two-factor on, or for an org user whose policy allows only
                            	// app passwords for mail clients, the account password is never
                            	// tried. The empty branch leaves authenticated false, so only app
                            	// passwords are checked below. The && chain fetches the org policy
                            	// only for org users.
                            	if(Util.USERAPI.isTFAEnabled(user.getZUID()) || ( user.isOrgUser() && (orgPolicy = Util.ORGAPI.getOrgPolicy(user.getZOID()))!= null && orgPolicy.isMailClientPwdVerifyOnlyUsingAppPwd()) )
                            	{
                                	//	 Password check not allowed for users with two factor authentication enabled or an app-password-only org policy
                            	}
                            	else if(Util.AUTHAPI.verifyPasswordInternal(user.getZaid(), user.getZUID(), password))
                            	{
                            		if(!user.isGroup())
                            		{
                            			// The return value is not used; the call runs only after a
                            			// correct account password, and groups skip it.
                            			Util.USERAPI.getRemainingDaysOfPasswordExpiry(user.getZUID());
                            		}
                            		authenticated = true;
                            	}
                            	// An app password is tried whenever the account password was
                            	// skipped or did not match. isAppPwd is set before the result is
                            	// known, so on success it records which check passed.
                            	if(!authenticated)
                            	{
                            		authenticated = Util.AUTHAPI.verifyAppPasswordInternal(user.getZaid(), user.getZUID(), password);
                            		isAppPwd=true;
                            	}
                            	if(authenticated) {
                            		// Success sends the mail-fetch alert flagged with isAppPwd,
                            		// puts the user into the log context, then writes the success
                            		// audit.
                            		SigninUtil.sendAlertMailForMailFetch(emailID, user, ipAddress, userAgent, serviceName, isAppPwd);
                                    Invoker.setCurrentUserToLogs(user.getZuid(), String.valueOf(user.getZOID()), ipAddress, userAgent);
                                    PasswordManager.passwordVerifySuccessAudit(user, emailID, password, serviceName, ipAddress, userAgent, false);
                                }else {
                                	// One failure audit covers both a wrong account password and a
                                	// wrong app password.
                                	Util.passwordVerifyFailureAudit(user.getZUID(), user.getZaid(), emailID, password, ipAddress, userAgent); 
                                }
                                return authenticated;
                            }
                            else
                            {
                                // The blocked sign-in is audited before the throw, so the caller
                                // gets T102 instead of false.
                                UserAuditTaskRunnableUpdater.enQ(9, user.getPrimaryEmail(), user.getZUID(), ipAddress, serviceName, "", userAgent, System.currentTimeMillis(), Util.SignInFailedErrorCode.IP_NOT_ALLOWED.getValue(), 2, "", user.getZaid());
                                LOGGER.log(Level.WARNING, "{0} IP Not Allowed for the user {1}", new Object[]{ipAddress, user.getZUID()});
                                throw new IAMException(IAMException.IAMErrorCode.T102);
                            }
                        }
                        else
                        {
                            UserAuditTaskRunnableUpdater.enQ(9, user.getPrimaryEmail(), user.getZUID(), ipAddress, serviceName, "", userAgent, System.currentTimeMillis(), Util.SignInFailedErrorCode.ACCOUNT_NOT_CONFIRMED.getValue(), 2, "", user.getZaid());
                            throw new IAMException(IAMException.IAMErrorCode.U121);
                        }
                    }
                    else
                    {
                        UserAuditTaskRunnableUpdater.enQ(9, user.getPrimaryEmail(), user.getZUID(), ipAddress, serviceName, "", userAgent, System.currentTimeMillis(), Util.SignInFailedErrorCode.ACCOUNT_NOT_ACTIVE.getValue(), 2, "", user.getZaid());
                    }
                }
                else
                {
                    UserAuditTaskRunnableUpdater.enQ(9,user.getPrimaryEmail() + "(Group Email)",user.getZUID(),ipAddress,serviceName,"", userAgent,System.currentTimeMillis(), Util.SignInFailedErrorCode.USER_NOT_ACTIVE.getValue(),2,"", user.getZaid());
                }
            }
            else
            {
                UserAuditTaskRunnableUpdater.enQ(9, user.getPrimaryEmail(), user.getZUID(), ipAddress, serviceName, "", userAgent, System.currentTimeMillis(), Util.SignInFailedErrorCode.USER_NOT_ACTIVE.getValue(), 2, "",user.getZaid());
            }
        }
        else
        {
            // Reached only when the user is closed or has status 4. The entry uses the login name
            // rather than the primary email.
            UserAuditTaskRunnableUpdater.enQ(9, user.getLoginName(), user.getZUID(), ipAddress, serviceName, "", userAgent, System.currentTimeMillis(), Util.SignInFailedErrorCode.NO_SUCH_USER.getValue(), 2, "", user.getZaid());
        }
        return false;
    }
	/**
	 *  
	 *  authenticate user based on email ID and password
	 * @param emailID
	 * @param password
	 * @param serviceName
	 * @param ipAddress
	 * @param userAgent
	 * @return
	 * @throws IAMException
	 */
	public boolean authenticateV1(String emailID, String password, String serviceName, String ipAddress, String userAgent) throws IAMException{
	// Uses the same checks as authenticate, but each failure only records an error code. One
	// shared audit at the end then throws that code. Only a wrong password with every account
	// check passed returns false.
	if (!Util.isValid(password)) {
      	LOGGER.log(Level.FINE, "@@authenticateV1 Password is null for emailID - {0}, serviceName - {1}", new Object[]{emailID, serviceName});
		return false; 
	}
	User user = Util.USERAPI.getUser(emailID);
  	// errorcode stays null when every account check passes, whether or not the password matches.
  	IAMException.IAMErrorCode errorcode = null;
  	boolean authenticated = false;
	if (user == null) {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "@@authenticateV1 User is null {0}, {1}", new Object[]{ipAddress, serviceName});
        }
      	// Unlike authenticate, an unknown email is audited and thrown as U101.
      	errorcode = IAMException.IAMErrorCode.U101;
	}else {
		if (!user.isClosed() && user.getUserStatus() != 4 ) {
			// The same active rule as authenticate: groups pass, individual users must be active.
			if( !(user.isGroup() || user.isActive()) ) {
				errorcode = IAMException.IAMErrorCode.U120;
			}
			else if(user.isGroup() && !user.isActiveGroup())
			{
				errorcode = IAMException.IAMErrorCode.G131;
			}
			else if(!Util.isAccountEnabled(IAMUtil.getLong(user.getZuid()), serviceName))
			{
				errorcode = IAMException.IAMErrorCode.U152;
			}
			else if(!IAMUtil.isIPAllowedForMailClient(user, ipAddress))
			{
              	errorcode = IAMException.IAMErrorCode.T102;
              	LOGGER.log(Level.WARNING, "@@authenticateV1 {0} IP Not Allowed for the user {1}", new Object[] {ipAddress,user.getZUID()}); 
			}
			else if(!user.isGroup() && !Util.isUserConfirmed(user))
			{
				errorcode = IAMException.IAMErrorCode.U121;
			}
			else
			{
				boolean isAppPwd = false;
				long zuid = IAMUtil.getLong(user.getZuid());
				OrgPolicy orgPolicy;
				// The negated condition runs the account-password check only when neither
				// two-factor nor the app-password-only org policy applies.
				if(!(Util.USERAPI.isTFAEnabled(zuid) || ( user.isOrgUser() && (orgPolicy = Util.ORGAPI.getOrgPolicy(user.getZOID()))!= null && orgPolicy.isMailClientPwdVerifyOnlyUsingAppPwd() ))) 
				{
					//	 Password check not allowed for users with two factor authentication enabled or an app-password-only org policy
					if(Util.AUTHAPI.verifyPasswordInternal(user.getZaid(), zuid, password))
					{
						if(!user.isGroup())
                    	{
                    		Util.USERAPI.getRemainingDaysOfPasswordExpiry(zuid);
                    	}
						authenticated = true;
					}
				}
				// As in authenticate, an app password is tried whenever the account password was
				// skipped or wrong. isAppPwd then marks an app-password success.
				if(!authenticated)
				{
					authenticated = Util.AUTHAPI.verifyAppPasswordInternal(user.getZaid(), zuid, password);
					isAppPwd = true;
				}
				// On success this queues a stats audit entry instead of calling
				// passwordVerifySuccessAudit as authenticate does.
				if(authenticated) {
					//send alert mail for the successful attempt
					SigninUtil.sendAlertMailForMailFetch(emailID, user, ipAddress, userAgent, serviceName, isAppPwd);

					//setting logdirc details
					Invoker.setCurrentUserToLogs(user.getZuid(), String.valueOf(user.getZOID()), ipAddress, userAgent);
					//stats Audit
                  	UserAuditTaskRunnableUpdater.enQ(13, zuid, emailID, System.currentTimeMillis(), ipAddress, serviceName, userAgent );
				}
			}
		}else {
         	// Closed users and status 4 map to U120 here, not to an unknown-user code.
         	errorcode = IAMException.IAMErrorCode.U120;
         }
	}
	
	if(!authenticated)
	{
      	// With errorcode null the audit status is INVALID_PASSWORD and the method returns false;
      	// otherwise the code is mapped through getStatus. The service name comes from
      	// Invoker.getRequestServiceName, not the argument. ZUID and ZAID are guarded because user
      	// may be null.
      	UserAuditTaskRunnableUpdater.enQ(9, emailID, user != null ? user.getZuid() : null, ipAddress, Invoker.getRequestServiceName(), "", userAgent, System.currentTimeMillis(), errorcode != null ? Util.SignInFailedErrorCode.getStatus(errorcode) : Util.SignInFailedErrorCode.INVALID_PASSWORD.getValue(), 3, "", user != null ? user.getZaid() : null);
      	if(errorcode != null) {
		throw new IAMException(errorcode);
      	}
	}
	return authenticated;
	}

    /**
     * Checks the password of the user bound to the current request; serviceName is never read.
     * Returns false when there is no current user or the password does not match.
     */
    @Override
    public boolean verifyCurrentUserPassword(String password, String serviceName) throws IAMException
    {
        User currentUser = IAMUtil.getCurrentUser();
        if(currentUser != null) {
            boolean isVerified = Util.AUTHAPI.verifyPasswordInternal(currentUser.getZaid(), currentUser.getZUID(), password);
            if(isVerified) {
                // The result is not used; the call runs only after a successful match.
                Util.USERAPI.getRemainingDaysOfPasswordExpiry(currentUser.getZUID());
                return isVerified;
            }
        }
        return false;
    }

    /**
     * A current request user takes priority: the given user is ignored and the current user's
     * password is checked. Otherwise the call goes to the email-based authenticate through
     * Util.AUTHAPI, so its audits and exceptions apply.
     */
    public boolean authenticate(User user, String password, String serviceName, String ipAddress, String userAgent) throws IAMException
    {
        if (IAMUtil.getCurrentUser() != null) {
            return Util.AUTHAPI.verifyCurrentUserPassword(password, serviceName);
        }
        if (user != null) {
            return Util.AUTHAPI.authenticate(user.getPrimaryEmail(), password, serviceName, ipAddress,userAgent);
        }
        return false;
    }

    /**
     * The overload without an MDM token passes null, which then reaches
     * IAMUtil.getUserVerificationMode.
     */
    @Override
    public Ticket validate(String ticket, String serviceName, String domain, String ipaddress, String userAgent, boolean isClientUser, String zaid) throws IAMException{
     return validateInternal(ticket, serviceName, domain, ipaddress, userAgent, isClientUser, zaid, null);
    }

    @Override
    public Ticket validate(String ticket, String serviceName, String domain, String ipaddress, String userAgent, boolean isClientUser, String zaid, String mdmToken) throws IAMException{
        return validateInternal(ticket, serviceName, domain, ipaddress, userAgent, isClientUser, zaid, mdmToken);
    }

    /**
     * internal method to validate AuthToken
     */
    private Ticket validateInternal(String ticket, String servicename, String servicedomain, String ipaddress, String userAgent, boolean internalrequest, String zaid, String mdmToken) throws IAMException{
        // cause holds the failure reason. Any non-null value after the try block becomes an
        // IAMException Z101 that carries it.
        String cause = null;
        String rolestr = null;
        User user = null;
        Service service = null;
        String apiTicket = null;
        // These -1 defaults go into the ticket map unchanged when no token was found or its pair
        // details were absent.
        long createdTime = -1;
        int idleTimeout = -1;
        String modeOfSignIn = null;
        try
        {
            // This throw is caught below, where the IAMException's error description becomes the
            // cause.
            if(!Util.isValid(ticket))
            {
                throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_TICKET");
            }
            boolean isTokenPairAPI = false;
            AuthHeader ah = null;
            // API-style token pairs are parsed together with their embedded ZAID, others as a
            // plain token-pair header. isTokenPairAPI then picks the matching validator.
            if (AccountsUtil.isTokenPairAPI(ticket) ) {
                ah = com.zoho.accounts.internal.util.Util.getInstanceForAPITokenWithZAID(ticket, servicedomain, internalrequest);
                isTokenPairAPI = true;
            }
            else {
                ah = TokenPairManager.TokenPairAuthHeader.getInstance(ticket, servicedomain, internalrequest);
            }
            // The header is set for the length of the validation. The finally block clears it,
            // even when an exception is thrown.
            AuthHeader.setCurrentAuthHeader(ah);
            if( (service = Util.SERVICEAPI.getService(servicename)) == null )
            {
                cause = "SERVICE_NOT_CONFIGURED";
            }
            else{
              // Both branches cast the header to TokenPairAuthHeader, the type both parse paths
              // produce.
              AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken token = isTokenPairAPI ? Authenticator.validateTokenPairAuthToken((TokenPairManager.TokenPairAuthHeader) ah) : Authenticator.validateTokenPairAndGetAuthToken((TokenPairManager.TokenPairAuthHeader) ah);
              // A null token leaves user null, which the check below turns into INVALID_TICKET.
              if (token != null) {

                user = Util.USERAPI.getUserFromZUID(token.getParent().getZuid());

                // The all-domains token is read with its token-pair details sub-resource. It
                // supplies the sign-in mode and idle session timeout stored in the ticket.
                AccountsProto.Account.User.UserAllDomainsToken _adt = (AccountsProto.Account.User.UserAllDomainsToken) Accounts.getUserAllDomainsTokenURI(user.getZaid(), user.getZuid(), token.getParent().getToken()).addSubResource(Accounts.RESOURCE.USERTOKENPAIRDETAILS.table()).GET();
                if( _adt != null) {
                	modeOfSignIn = _adt.getSigninInfo();
                	AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails tpd = _adt.getUserTokenPairDetails();
                	if (tpd != null) {
                      idleTimeout = tpd.getIdleSessionTimeout();
                	}
              	}
                apiTicket = token.getAuthToken();
                createdTime = token.getCreatedTime();
              }
                // Internal requests must also match the caller's ZAID, compared without regard to
                // case.
                if(user==null || user.isClosed() || (internalrequest && !user.getZaid().equalsIgnoreCase(zaid)) )
                {
                    cause="INVALID_TICKET";
                }
                else
                {
                    // isAllowedService applies any org policy that limits which services the user
                    // may reach.
                    if(!user.isActive() || !isAllowedService(user, service))
                    {
                        cause = "ACCOUNT_NOT_ACTIVE";
                    }
                    else if(IAMUtil.getUserVerificationMode(user,ipaddress,mdmToken) == null)
                    {
                        cause = "IP_NOT_ALLOWED";
                    }
                    else
                    {
                        UserAccount ua = Util.USERAPI.getAccount(user.getZUID(),service.getServiceId());
                        if(!ua.isEnabled())
                        {
                            cause = "ACCOUNT_NOT_ACTIVE";
                        }
                        else
                        {
                            // Builds the role string: role names, then ";OrgAdmin" for org admins,
                            // then any leading ";" removed. With no roles, an org admin gets "" →
                            // ";OrgAdmin" → "OrgAdmin". With roles "Admin" it gets
                            // "Admin;OrgAdmin".
                            rolestr = Util.SERVICEAPI.getRoleNames( ua.getRoleIds() );
                            rolestr = (rolestr == null)?"":rolestr;
                            if( user.isOrgAdmin() )
                            {
                                rolestr = rolestr+";OrgAdmin";
                            }
                            rolestr = (rolestr.startsWith(";")?rolestr.substring(1):rolestr);
                        }
                    }
                }
        }
        }
        catch ( Exception e )
        {
            // Every exception, runtime ones included, becomes the cause: the encoded message, or
            // the error description for an IAMException.
            LOGGER.log(Level.FINE, "Exception: {0} ticket: {1} , user: {2}, servicename: {3}, ipaddress :{4}", new Object[]{e.getMessage(), TicketManager.maskTicket(ticket), user, servicename, ipaddress});
            LOGGER.log(Level.WARNING, e.getMessage(), e);
            cause = Util.encode(e.getMessage());
            if(e instanceof IAMException)
            {
                IAMException iex = (IAMException) e;
                cause = iex.getErrorDescription();
            }
        }
        finally{
            AuthHeader.setCurrentAuthHeader(null);
        }

        if(cause != null)
        {
            LOGGER.log(Level.INFO, "Ticket validation failed. ticket: {0} , user: {1}, servicename: {2}, ipaddress :{3}, cause : {4}", new Object[]{TicketManager.maskTicket(ticket), (user!=null)?user.getZuid():-1, servicename, ipaddress,cause});
            // Every failed check and every caught exception ends here as one Z101 carrying its
            // cause.
            throw new IAMException(IAMException.IAMErrorCode.Z101, cause);
        }

        // user is non-null here, because each path that leaves it null also sets cause.
        Map map = user.getData();
        map.put("ROLES", rolestr);
        map.put("TICKET", ticket);
        map.put("VALIDATED_WITH_TOKEN_PAIR", true);
        // The API service ticket and its domain are added only when the token carried an auth
        // token.
        if (Util.isValid(apiTicket)) {
			map.put("API_SERVICE_TICKET", apiTicket);
			map.put("DOMAIN", IAMProxy.getAPITicketDomain());
		}
		map.put("VALIDATED_TIME", System.currentTimeMillis());
		map.put("CREATED_TIME", createdTime);
		map.put("IDLE_SESSION_TIMEOUT", idleTimeout);
        if(Util.isValid(modeOfSignIn) ){
          map.put("MODE_OF_SIGNIN", modeOfSignIn);
        }
        Ticket t = new Ticket(map);
        long time = System.currentTimeMillis();
        // External validations go to the audit API; internal ones are queued as a user audit task.
        // Both record the service usage afterwards.
        if(!internalrequest)
        {
        	IAMProxy.getInstance().getAuditAPI().auditUserTicketValidate(t, user.getLoginName(), servicename, time, ipaddress,userAgent);
        }
		else
        {
            UserAuditTaskRunnableUpdater.enQ(12, user.getZUID(), user.getLoginName(), time, "CV", ipaddress,service.getHostNameWithPort(),service.getServiceId(),userAgent, ticket);
        }
        UserServiceAuditUpdater.enQueue(user.getZUID(), service.getServiceId(), time, ipaddress, internalrequest,userAgent);
        return t;
    }
    
    /**
     * Returns true unless the user is an org user whose policy lists a non-empty set of allowed
     * services. Against that list the service matches on its own name, or on its parent org type
     * name when app accounts or service orgs are enabled. All comparisons ignore case.
     */
    private boolean isAllowedService(User user, Service service) throws IAMException
    {
    	OrgPolicy policy = null;
    	List<String> allowedServices = null;
    	// The && chain assigns policy and allowedServices only as far as it gets, so
    	// allowedServices is non-null and non-empty past this point.
    	if (!(user.isOrgUser() && (policy = Util.ORGAPI.getOrgPolicy(user.getZOID())) != null && (allowedServices = policy.getAllowedServices())!= null && !allowedServices.isEmpty()))
    	{
    		return true;
    	}
    	for (String allowedService: allowedServices)
    	{
    		AccountsConstants.OrgType type = null;
    		if (allowedService.equalsIgnoreCase(service.getServiceName())) {
    			return true;
    		}
    		else if (service.isAppAccountEnabled() && (type = AccountsConstants.OrgType.valueOf(service.getParentAppAccountOrgType(), true, true)) != null && allowedService.equalsIgnoreCase(type.name())) {
					return true;
    		}
    		else if (service.isServiceOrgEnabled() && (type = AccountsConstants.OrgType.valueOf(service.getParentServiceOrgType(), true, false)) != null && allowedService.equalsIgnoreCase(type.name())) {
				return true;
    		}
    	}
    	return false;
    }

    /**
     * The config flag defaults to "true", which skips the per-service account check. By default,
     * then, any active user behind the ticket passes whatever serviceName is.
     */
    public boolean isValidTicket(String ticket, String serviceName) throws IAMException {
        if(!Util.isValid(ticket)) {
            return false;
        }
        User user = Util.USERAPI.getTicketUser(ticket);
        if("true".equals(AccountsConfiguration.getConfiguration("disable.iam2ticket.service_validation", "true"))) {
            return user != null && user.isActive();
        }
        return user != null && user.isActive() && Util.isAccountEnabled(user.getZUID(), serviceName);
    }

    /**
     * Blank tickets are ignored. Token pairs of the API kind delete their token-pair auth token.
     * Other token pairs delete the all-domains token found by digest and notify the presence
     * dispatcher. Other tickets are deleted only when a current user exists. The cache is then
     * cleared for the ticket value.
     */
    public void deleteTicket(String ticket) throws IAMException{
		if(ticket == null || ticket.trim().isEmpty()) {
			return;
		}
		try {
			if (AccountsUtil.isTokenPair(ticket)) {
				if (AccountsUtil.isTokenPairAPI(ticket)) {
					TokenPairManager.TokenPairAuthHeader header = com.zoho.accounts.internal.util.Util.getInstanceForAPITokenWithZAID(ticket, null, false);
					Accounts.getTokenPairAuthTokenURI(header.getZaid(), header.getZuid(), "_@DOUBLE_SLASH@", header.getAuthtoken()).DELETE();
				}
				else {
					TokenPairManager.TokenPairAuthHeader header = TokenPairManager.TokenPairAuthHeader.getInstance(ticket, null, false);
					String digestAdt = com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(header);
					if(digestAdt != null)
					{
						Accounts.getUserAllDomainsTokenURI(header.getZaid(), header.getZuid(), digestAdt).DELETE();
					}
					try {
						// A presence notification failure is only logged, so the delete still
						// counts as done.
						PresenceDispatcher.enQ(IAMUtil.getLong(header.getZuid()), ticket, false, false);
					}catch(Exception e ) {
						LOGGER.log(Level.WARNING, "Exception while notififying WMS logout in deleteTicket API for the ZUID " +header.getZuid(), e);
					}
				}
			}else if( IAMUtil.getCurrentUser() != null) {
				// the ticket may be encrypted; fall back to the raw value
				try {
					// A failed or invalid decryption keeps the raw value. A successful one
					// replaces ticket, so both the delete and the cache clear use the decrypted
					// form.
					String decryptedTicket = CryptoUtil.decrypt("iamsecret",ticket);
					ticket = Util.isValid(decryptedTicket) ? decryptedTicket : ticket;
				} catch (Exception e) {
					LOGGER.log(Level.INFO, "Exception while decrypting ticket in deleteTicket API", e);
				}
				RestProtoUtil.DELETE(Accounts.getUserAllDomainsTokenURI(IAMUtil.getCurrentUser().getZaid(),"_@DOUBLE_SLASH@",ticket));
			}
			TicketManager.clearCache(ticket);
		}catch(Exception ex) {
			// IAMExceptions pass through unchanged; any other failure is wrapped as Z101.
			if(ex instanceof IAMException) {
				throw (IAMException)ex;
			}
			LOGGER.log(Level.FINE, ex.getMessage(), ex);
			throw new IAMException(IAMException.IAMErrorCode.Z101,ex);
		}
    }
    
    /**
     * Returns -1 both for an invalid ticket string and for a ticket with no user.
     */
    public long getZUID(String ticket) throws IAMException{
    	if(Util.isValid(ticket)) {
    		User u = Util.USERAPI.getTicketUser(ticket);
    		return u != null? u.getZUID() : -1;
    	}
    	return -1;
    }

    @Override
    public boolean isUserAllowed(long toZUID, String operationName) throws IAMException {
      	// The looked-up user, possibly null, goes to checkOrgPolicy unchanged.
      	User u = Util.USERAPI.getUser(toZUID);
      	return IAMUtil.checkOrgPolicy(u, operationName);
    }

    @Override
    public boolean isUserAllowed(String toEmailId, String operationName) throws IAMException {
    	User u = Util.USERAPI.getUser(toEmailId);
      	return IAMUtil.checkOrgPolicy(u, operationName);
    }
    
    @Override
    public String generateCAPTCHA() throws IAMException{
        // Posts an empty captcha under the "system" resource and returns the created resource
        // instance identifier.
        AccountsProto.Account.Captcha c = AccountsProto.Account.Captcha.newBuilder().build();
        try {
            Accounts.CaptchaURI curi = Accounts.getCaptchaURI("system");
            return RestProtoUtil.POST(curi, c).getResourceInstance();
        }catch(Exception ex) {
            if(ex instanceof IAMException) {
                throw (IAMException)ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101,ex);
        }
    }
    
    @Override
    public String getCaptcha(String digest) throws IAMException{
        AccountsProto.Account.Captcha captcha = null;
        captcha = RestProtoUtil.GET(Accounts.getCaptchaURI("system", digest));
        // Expiry is measured from creation with a configured limit, 300000 ms by default. A
        // captcha created 301000 ms ago is deleted and null is returned.
        if (captcha!=null && System.currentTimeMillis()-captcha.getCreatedTime()>IAMUtil.getInt(AccountsConfiguration.getConfiguration("captcha.digest.expiry.time","300000"))) { // 5 min
            deleteCAPTCHA(digest);
            captcha = null;
        }
        return captcha!=null?captcha.getCaptchaText():null;
    }

    @Override
    public boolean verifyCAPTCHA(String digest,String captcha) throws IAMException {
		// Each digest is single use: it is deleted after any comparison, whether the text matched
		// or not. The match is case-sensitive, and a missing or expired captcha gives false.
		try {
			boolean result = false;
			if (IAMUtil.isValid(captcha) && IAMUtil.isValid(digest)) {
				String cText = getCaptcha(digest);
				result = captcha.equals(cText);
				deleteCAPTCHA(digest);
			}
			return result;
		}catch(Exception ex) {
			if(ex instanceof IAMException) {
				throw (IAMException)ex;
			}
			throw new IAMException(IAMException.IAMErrorCode.Z101,ex);
		}
    }
    
    @Override
    public boolean deleteCAPTCHA(String digest) throws IAMException {
		// IAMExceptions pass through; other failures are wrapped as Z101.
		try {
			return RestProtoUtil.DELETE(Accounts.getCaptchaURI("system", digest));
		} catch (Exception ex) {
			if (ex instanceof IAMException) {
				throw (IAMException) ex;
			}
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
    }

    /**
     * Defaults to an internal request.
     */
    public Ticket validateISC(String iscTicket, long ZUID, String serviceName, String iscScope, String ipaddress) throws IAMException{
        return validateISC(iscTicket, ZUID, serviceName, iscScope, true, ipaddress);
    }


    /**
     * Passes a null user agent to the full overload.
     */
    public Ticket validateISC(String iscTicket, long ZUID, String serviceName, String iscScope, boolean internal, String ipaddress) throws IAMException {
    	return validateISC(iscTicket, ZUID, serviceName, iscScope, internal, ipaddress, null);
    }

    @Override
    public Ticket validateISC(String iscTicket, long ZUID, String serviceName, String iscScope, boolean internal, String ipaddress, String userAgent)
            throws IAMException {
        // The same cause-then-throw shape as validateInternal, but for ISC tickets looked up by
        // ZUID, scope and service.
        String cause = null;
        String rolestr = null;
        User user = null;
        Service service = null;
        try {
            if (!Util.isValid(iscTicket)) {
                cause = "INVALID_TICKET";
            }
            else if ((service = Util.SERVICEAPI.getService(serviceName)) == null) {
                cause = "SERVICE_NOT_CONFIGURED";
            }
            else if ((user = Util.USERAPI.getISCTicketUser(iscTicket, ZUID, iscScope, service.getServiceId(), internal)) == null || user.isClosed()) {
                cause = "INVALID_TICKET";
            }
            else if (!user.isActive()) {
                cause = "ACCOUNT_NOT_ACTIVE";
            }
            else if (!Util.isISCAuthAllowedUser(user, internal)) {
                cause = "ACCOUNT_REGISTRATION_NOT_CONFIRMED";
            }
            else if (!internal && AccountsConfiguration.ENABLE_AUTHTOKEN_IPCHECK.toBooleanValue()
                && !IAMUtil.isIPAllowed(user, ipaddress)) {
                cause = "IP_NOT_ALLOWED";
            }
            else {
                UserAccount ua = Util.USERAPI.getAccount(user.getZUID(), service.getServiceId());
                if (!ua.isEnabled()) {
                    cause = "ACCOUNT_NOT_ACTIVE";
                }
                else {
                    rolestr = Util.SERVICEAPI.getRoleNames(ua.getRoleIds());
                    rolestr = (rolestr == null) ? "" : rolestr;
                    if (user.isOrgAdmin()) {
                        rolestr = rolestr + ";OrgAdmin";
                    }
                    rolestr = rolestr.startsWith(";") ? rolestr.substring(1) : rolestr;
                    
                    // Only external validations write the validation audit. Usage time is queued
                    // for both, and a failure there is only logged so it cannot fail the
                    // validation.
                    if(!internal) {
                        UserAuditTaskRunnableUpdater.enQ(1, user.getZUID(),user.getLoginName(), System.currentTimeMillis(), "IV",ipaddress, null, service.getServiceId(), userAgent, iscTicket);
                    }
                    try {
                        long validatedTime = System.currentTimeMillis();
                        UserAuditTaskRunnableUpdater.enQ(100, iscTicket, serviceName, iscScope,internal, ipaddress, validatedTime, userAgent);
                    }catch(Exception e) {
                        LOGGER.log(Level.WARNING,"@@@@ISCTICKET_USAGE_TIME_UPDATE: Error at updating the usage time ",e);
                    }
                }
            }
        }
        catch (IAMException sqe) {
            LOGGER.log(Level.WARNING, "User is {0}, iscTicket is {1}, iscScope is {2}, serviceName is {3}, ZUID is {4}, IP_ADDRESS is {5}", new Object[] {
                user, TicketManager.maskTicket(iscTicket), iscScope, serviceName, ZUID, ipaddress });
            LOGGER.log(Level.WARNING, null, sqe);
            cause = Util.encode(sqe.getMessage());
        }
        if (cause != null) {
            LOGGER.log(Level.WARNING, "CAUSE is {0}, iscTicket is {1}, iscScope is {2}, serviceName is {3}, ZUID is {4}, IP_ADDRESS is {5}",
                new Object[] { cause, TicketManager.maskTicket(iscTicket), iscScope, serviceName, ZUID, ipaddress });
            throw new IAMException(IAMException.IAMErrorCode.Z101, cause);
        }

        // user is non-null here, because every failed check set cause.
        Map map = user.getData();
        map.put("ROLES", rolestr);
        map.put("TICKET", iscTicket);
        map.put("VALIDATED_TIME", System.currentTimeMillis());
        // Unconfirmed users get an expiry of registration time plus (configured days + 1) days.
        // With the default 7 that is 8 × 86400000 = 691200000 ms. The 1000L makes the last
        // multiplication long.
        if (!user.isConfirmed()) {
			// Find the expiry time for this user
			int ticketExpiryDays = IAMUtil
					.getInt(AccountsConfiguration.getConfiguration("ticket.expiry.days", "7")) + 1;
			long expiryTime = ticketExpiryDays * 24 * 60 * 60 * 1000L;
			map.put("UNCONFIRMED_USER_EXPIRY_TIME", user.getRegisteredTime() + expiryTime);
		}
        return new Ticket(map);
    }

    /**
     * Uses the service name as the ISC scope, for an internal request.
     */
    @Override
    public Ticket validateISC(String iscTicket, long ZUID, String serviceName, String ipaddress) throws IAMException {
        return validateISC(iscTicket, ZUID, serviceName, serviceName, true, ipaddress);
    }

    /**
     * Defaults to an internal request.
     */
    @Override
    public boolean isValidISCTicket(String iscTicket, long ZUID, String iscScope) throws IAMException {
        return isValidISCTicket(iscTicket, ZUID, iscScope, true);
    }

    @Override
    public boolean isValidISCTicket(String iscTicket, long ZUID, String iscScope, boolean internal) throws IAMException {
        // A service id of -1 is passed on to the ISC ticket user lookup.
        return isValidISCTicket(iscTicket, ZUID, iscScope, -1, internal);
    }
    
    public boolean isValidISCTicket(String iscTicket, long ZUID, String iscScope, int serviceId, boolean internal) throws IAMException{
        // Returns false for an empty ticket or a null scope. An internal request with ZUID -1 is
        // also false, while external callers may pass -1.
        if (!Util.isValid(iscTicket) || ((ZUID==-1) && internal) || iscScope==null ) {
        	return false;
        }
        User iscTicketUser = Util.USERAPI.getISCTicketUser(iscTicket, ZUID, iscScope, serviceId, internal);
        return iscTicketUser!=null && Util.isISCAuthAllowedUser(iscTicketUser, internal);
    }


    @Override
    public String generateISCTicket(String iamTicket, String iscScope, String ipAddress) throws IAMException {
        LOGGER.log(Level.FINE, "The iamTicket {0} ipAddress {1}  ", new Object[] { TicketManager.maskTicket(iamTicket), ipAddress });
        User user = null;
        // Only the session ticket's user is needed; the ISC ticket is then issued under that
        // user's ZAID and ZUID.
        user = Util.USERAPI.getTicketUser(iamTicket);
        if (user == null) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_TICKET");
        }
        return ProtoUtil.generateISCTicket(RestProtoUtil.getZAID(user), user.getZUID(), iscScope, true, ipAddress);
    }

    @Override
    public void deleteISCTicket(String iscTicket, long zuid, String iscScope) throws IAMException {
        // zuid and iscScope are ignored; deletion goes by the ticket value alone.
        deleteISCTicket(iscTicket);
        
    }
    
    /**
     * Returns whether the ticket's user is a member of the group behind groupEmail. An address
     * that is not a group email gives false. Every other failure, an invalid ticket or a blocked
     * IP among them, throws Z101 with its cause.
     */
    public boolean validate(String groupEmail,String memberTicket,String serviceName,String ipAddress,String userAgent) throws IAMException {
        String cause;
        try
        {
            if(!Util.isValid(memberTicket)  )
            {
                cause = "INVALID_TICKET";
            }
            else if(!IAMUtil.isValidEmailId(groupEmail))
            {
                // The cause carries the U104 error code string, not a descriptive word.
                cause = IAMException.IAMErrorCode.U104.getErrorCode();
            }
            else if(Util.SERVICEAPI.getService(serviceName) == null)
            {
                cause=  "SERVICE_NOT_CONFIGURED";
            }
            else
            {
                User user;
                if( (user = Util.USERAPI.getTicketUser(memberTicket)) == null || user.isClosed() )
                {
                    cause = "INVALID_TICKET";
                }
                else
                {
                    if(!user.isActive())
                    {
                        cause = "ACCOUNT_NOT_ACTIVE";
                    }
                    else
                    {
                        if(IAMUtil.isIPAllowed(user,ipAddress))
                        {
							UserEmail ue;
							// An unknown address and a non-group address both return false without
							// throwing.
							if ((ue = Util.USERAPI.getEmail(groupEmail)) == null
									|| !ue.isGroupEmail()) {
                                return false;
                            }
							long ZGID = ue.getZUID();
                            return Util.GROUPAPI.isGroupMember(ZGID, user.getZUID());
						} else {
                            cause = "IP_NOT_ALLOWED";
                        }
                    }
                }
            }
        }
        catch(IAMException ex)
        {
            cause =  Util.encode(ex.getMessage());
        }
        if(cause != null)
        {
            throw new IAMException(IAMException.IAMErrorCode.Z101, cause);
        }
        return false;
    }

	/**
	 * Passes a null service name.
	 */
	public boolean verifyPassword(String email, String password) throws IAMException {
		return verifyPassword(email, password, null);
	}
	
	public boolean verifyPassword(String emailid, String password, String serviceName) throws IAMException {
		User user = Util.USERAPI.getUser(emailid);
		// Goes through authenticate(User,…) with empty IP and user agent, so a current request
		// user takes priority over the email given.
		return authenticate(user, password, serviceName, "", "");
	}

    public String generateISCTicket(String iamTicket, String serviceName, String iscScope,String description, String ipAddress)
            throws IAMException
    {
        // Joins service and scope with a slash, so "svc" and "read" become the single scope
        // "svc/read".
        return generateISCTicket(iamTicket, new String[] { serviceName + "/" + iscScope }, description, ipAddress);
    }

    public String generateISCTicket(String iamTicket, String[] iscScopes, String description,String ipAddress) throws IAMException
    {
        LOGGER.log(Level.FINE, "The iamTicket {0} ipAddress {1}  ", new Object[] { TicketManager.maskTicket(iamTicket), ipAddress });
        User user = null;
        user = Util.USERAPI.getTicketUser(iamTicket);
        if(user == null) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_TICKET");
        }
        long zuid = user.getZUID();
        // A negative ZUID returns null instead of generating a ticket.
        if(zuid < 0) {
            return null;
        }
        String iscTicketStr = ProtoUtil.generateISCTicket(RestProtoUtil.getZAID(user), zuid, iscScopes, description, true, ipAddress, null, null);
    	LOGGER.log(Level.FINE, "Generated iscticket :  {0}", TicketManager.maskTicket(iscTicketStr));
        return iscTicketStr;
    }

    @Override
    public void deleteISCTicket(String iscTicket, long zuid, String iscScope, int serviceId ) throws IAMException {
        // zuid, iscScope and serviceId are ignored; deletion goes by the ticket value alone.
        deleteISCTicket(iscTicket);
    }
    
    @Override
    public void deleteISCTicket(String iscTicket, long zuid, String iscScope, int serviceId, boolean internal ) throws IAMException {
        // zuid, iscScope, serviceId and internal are ignored; deletion goes by the ticket value
        // alone.
        deleteISCTicket(iscTicket);
    }

	@Override
	public void deleteISCTicket(String iscTicket) throws IAMException{
	    try
		{
        // An invalid ticket string is ignored silently. A non-IAM failure becomes Z101 with
        // INVALID_TICKET.
        if (Util.isValid(iscTicket)) {
            RestProtoUtil.DELETE(AgentResource.getISCTicketURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", iscTicket));
        }
	    } catch(Exception ex) {
	    	if(ex instanceof IAMException)
	    			{
	    		throw (IAMException)ex;
	    			}
	    	throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_TICKET");
	    }
	}

    @Override
    public boolean deleteAllISCTicket(long ZUID1, boolean internal) throws IAMException
    {
        AgentResource.ISCTicketURI iscTicketURI = AgentResource.getISCTicketURI("_@DOUBLE_SLASH@", ZUID1);
        // The criteria limits the deletion to internal (1) or external (0) tickets, as requested.
        iscTicketURI.getQueryString().setCriteria(new Criteria(AgentResource.RESOURCE.ISCTICKET.INTERNAL, internal ? 1 : 0));
        // For external tickets, while internal-IP tokens are hidden from view, each ticket is
        // deleted one by one so that private-IP ones can be kept. With 1000 or more tickets, or a
        // null fetch, it falls back to the single DELETE on the filtered URI below.
        if(!internal && !AccountsConfiguration.ENABLE_VIEW_INTERNAL_IP_AUTHTOKEN.toBooleanValue()) {
            AgentResourceProto.ZAID.ZUID.ISCTicket[] iscTickets = RestProtoUtil.GETS(iscTicketURI);
            if(iscTickets != null && iscTickets.length < 1000) {
                for(AgentResourceProto.ZAID.ZUID.ISCTicket iscTicket : iscTickets) {
                    // Tickets without a valid IP address count as non-private and are deleted.
                    boolean isPrivateIpEntryToken = iscTicket != null && Util.isValid(iscTicket.getIpAddress()) ? IAMUtil.isPrivateIP(iscTicket.getIpAddress()) : false;
                    if(!isPrivateIpEntryToken) {
                        RestProtoUtil.DELETE(AgentResource.getISCTicketURI("_@DOUBLE_SLASH@", ZUID1, iscTicket.getIscTicket()));
                    }
                }
                return true;
            } else if (iscTickets != null) {
                LOGGER.log(Level.INFO, "IAM_API INFOOO - User is having more than 1000 authtoken going to delete. ZUID {0}, AuthToken count {1}", new Object[]{ZUID1, iscTickets.length});
            }
        }
        return RestProtoUtil.DELETE(iscTicketURI);
    }
    
    public void updateAuthISCTicketUsageTime(String iscTicket, String serviceName, String iscScope,boolean internal, String ipAddress, long accessedTime, String userAgent){
        try{
            // Usage-time update failures are logged and never reach the caller.
            UserAuditTaskRunnableUpdater.enQ(100, iscTicket, serviceName, iscScope, internal, ipAddress, accessedTime, userAgent);
        }catch(Exception e){
            LOGGER.log(Level.WARNING,"@@@@AGENT_ISCTICKET_USAGE_TIME_UPDATE: Error at updating the usage time ", e);
        }
    }
	
	@Override
	public String validateTokenPairTempTicket(String token, String serverName) throws IAMException {
		// Returns null for an empty token and for any temporary token that is missing, expired or
		// fails in the final step.
		if(!Util.isValid(token)) {
			return null;
		}
		TokenPairManager.TokenPairAuthHeader header = com.zoho.accounts.internal.util.Util.getInstanceForAPITokenWithZAID(token, serverName, false); 
		boolean excludeDomainValidation = false;
		// A per-service setting can drop the created-domain check, but only for server names
		// ending in the configured domain.
		if (Util.getCurrentService() != null && "true".equals(AppConfiguration.getConfiguration(Util.getCurrentService().getServiceName(), "exclude.tptmpticket.domain.validation", "false"))) {
			String excludedDomain = AppConfiguration.getConfiguration(Util.getCurrentService().getServiceName(), "exclude.tptmpticket.domain.validation.domain", null);
			excludeDomainValidation = Util.isValid(excludedDomain) && serverName.endsWith(excludedDomain);
		}
		Criteria c = new Criteria(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.TYPE, AccountsInternalConst.TokenPairAuthoTokenType.TEMPORARY.getIntValue());
		if(!excludeDomainValidation) {
			c.and(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.CREATED_DOMAIN, serverName);
		}
		Accounts.TokenPairAuthTokenURI tokenURI = Accounts.getTokenPairAuthTokenURI(header.getZaid(), header.getZuid(), "_@DOUBLE_SLASH@", token).getQueryString().setCriteria(c).build();
		AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken t = RestProtoUtil.GET(tokenURI);
		// A valid temporary token is exchanged for a base-domain token on serverName. The
		// temporary token is deleted right after, so it works once.
		if(t != null && Util.isTokenPairTempTokenValid(t.getCreatedTime())) {
			AccountsProto.Account.User.UserAllDomainsToken.UserBaseDomainToken domainToken =  AccountsProto.Account.User.UserAllDomainsToken.UserBaseDomainToken.newBuilder().setCreatedDomain(serverName).build();
			Accounts.UserBaseDomainTokenURI uri =  Accounts.getUserBaseDomainTokenURI(header.getZaid(), header.getZuid(), t.getParent().getToken());
			RestProtoUtil.POST(uri, domainToken);
			RestProtoUtil.DELETE(tokenURI);
			// The raw base-domain token is read from the URI attribute that the POST filled in.
			String rawBDTToken =  (String) uri.getAttribute("_bdt");
			try {
				String encryptedADToken = CryptoUtil.encrypt("iamsecret", t.getParent().getZuid()+"-"+t.getParent().getToken());
				User user = Util.USERAPI.getUserFromZUID(header.getZuid());
				boolean clientUser = user != null ? user.isClientPortalUser(): false;
				AccountsProto.Account.User.UserAllDomainsToken adt = Accounts.getUserAllDomainsTokenURI(t.getParent().getZaid(), t.getParent().getZuid(), t.getParent().getToken()).GET();
				// rem is the parent token's remaining life in seconds. A validity end 3600000 ms
				// ahead gives 3600; a past end falls back to the minimum ticket validity in
				// seconds.
				long rem = (adt.getValidityPeriod()-System.currentTimeMillis())/1000;
				rem = (rem <= 0) ? AccountsConfiguration.MINIMUM_TICKET_VALIDITY_DAYS.daysToSeconds() : rem;
				// The result has the form zaid:zuid:encrypted#rawBDT#clientUser:rem.
				return header.getZaid()+":"+ header.getZuid()+":" + encryptedADToken + "#"+ rawBDTToken + "#" +clientUser+":"+rem; 
			}catch(Exception e) {
				LOGGER.log(Level.WARNING, "@@@TOKENPAIR: Exception at validating token pair temp ticket : ", e);
			}
		}
		return null;
	}
	
    /**
     * No domain filter applies here. A temporary token that is found is deleted whether or not it
     * is still valid, and its user is returned only within the validity window.
     */
    public User isValidateTokenPairTempTicket(String token) throws IAMException {
        if (!Util.isValid(token)) {
            return null;
        }
        TokenPairManager.TokenPairAuthHeader header = com.zoho.accounts.internal.util.Util.getInstanceForAPITokenWithZAID(token, null, false); 
        Criteria c = new Criteria(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.TYPE, AccountsInternalConst.TokenPairAuthoTokenType.TEMPORARY.getIntValue());
        Accounts.TokenPairAuthTokenURI tokenURI = Accounts.getTokenPairAuthTokenURI(header.getZaid(), header.getZuid(), "_@DOUBLE_SLASH@", token).getQueryString().setCriteria(c).build();
        AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken t = RestProtoUtil.GET(tokenURI);
        if(t != null) {
            RestProtoUtil.DELETE(tokenURI);
            if (Util.isTokenPairTempTokenValid(t.getCreatedTime())) {
                return  Util.USERAPI.getUserFromZUID(t.getParent().getZuid());
            }
        }
        return null;
    }

	@Deprecated
	@Override
	public String validateTokenPairTempTicket(String token, String serverName, String cookieTicket, String serviceName , String ipAddress) throws IAMException {
		if(!Util.isValid(token)) {
			return null;
		}
		TokenPairManager.TokenPairAuthHeader header = com.zoho.accounts.internal.util.Util.getInstanceForAPITokenWithZAID(token, serverName, false); 
		Criteria c = new Criteria(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.CREATED_DOMAIN, serverName)
				.and(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.TYPE, AccountsInternalConst.TokenPairAuthoTokenType.TEMPORARY.getIntValue());
		Accounts.TokenPairAuthTokenURI tokenURI = Accounts.getTokenPairAuthTokenURI(header.getZaid(), header.getZuid(), "_@DOUBLE_SLASH@", token).getQueryString().setCriteria(c).build();
		AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken t = RestProtoUtil.GET(tokenURI);
		if(t != null && Util.isTokenPairTempTokenValid(t.getCreatedTime())) {
			// The temporary token is deleted as soon as it is found valid, before the cookie
			// ticket check.
			RestProtoUtil.DELETE(tokenURI);
			User user = Util.USERAPI.getUser(IAMUtil.getLong(header.getZuid()));
			boolean clientUser = user != null ? user.isClientPortalUser() : false;
			if (Util.isValid(cookieTicket)) {
				// clientUser goes in the isClientUser position of validate, and the parent token's
				// ZAID is passed for comparison.
				Ticket ct = Util.AUTHAPI.validate(cookieTicket, serviceName, serverName, ipAddress, null, clientUser, t.getParent().getZaid());
				if (ct != null && t.getParent().getZuid().equals(String.valueOf(ct.getZUID()))) {
					return cookieTicket;
				}
			}
			AccountsProto.Account.User.UserAllDomainsToken.UserBaseDomainToken domainToken =  AccountsProto.Account.User.UserAllDomainsToken.UserBaseDomainToken.newBuilder().setCreatedDomain(serverName).build();
			Accounts.UserBaseDomainTokenURI uri =  Accounts.getUserBaseDomainTokenURI(header.getZaid(), header.getZuid(), t.getParent().getToken());
			RestProtoUtil.POST(uri, domainToken);
			String rawBDTToken =  (String) uri.getAttribute("_bdt");
			try {
				AccountsProto.Account.User.UserAllDomainsToken adt = Accounts.getUserAllDomainsTokenURI(t.getParent().getZaid(), t.getParent().getZuid(), t.getParent().getToken()).GET();
				long rem = (adt.getValidityPeriod()-System.currentTimeMillis())/1000;
				// Here a positive remainder is extended by the minimum validity. With 3600 s left
				// and a one-day minimum, rem becomes 3600 + 86400 = 90000.
				rem = rem <= 0 ? AccountsConfiguration.MINIMUM_TICKET_VALIDITY_DAYS.daysToSeconds() : rem + AccountsConfiguration.MINIMUM_TICKET_VALIDITY_DAYS.daysToSeconds();
				String encryptedADToken = CryptoUtil.encrypt("iamsecret", t.getParent().getZuid()+"-"+t.getParent().getToken());
				return header.getZaid()+":"+ header.getZuid()+":" + encryptedADToken + "#"+ rawBDTToken + "#" +clientUser +":"+rem; 
			}catch(Exception e) {
				LOGGER.log(Level.WARNING, "@@@TOKENPAIR: Exception at validating token pair temp ticket : ", e);
			}
		}
		return null;
	}

	/**
	 * Turns a token-pair cookie into "digestAdt#digestBDT". Non-token-pair cookies, missing
	 * digests and exceptions all return the cookie value unchanged.
	 */
	public String getTokenPairDBValue(String cookieValue) {
		if (AccountsUtil.isTokenPairCookie(cookieValue)) {
			try {
				TokenPairManager.TokenPairAuthHeader header = TokenPairManager.TokenPairAuthHeader.getInstance(cookieValue, null, false);
				String digestAdt = com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(header);
				if(digestAdt == null)
				{
					return cookieValue;
				}
				String digestBDT = com.zoho.accounts.internal.util.Util.getDigestBDTFromTokenPair(digestAdt, header.getBdtToken());
				if(digestBDT == null)
				{
					return cookieValue;
				}
				return digestAdt + "#" + digestBDT;
			} catch (Exception ex) {
				LOGGER.log(Level.WARNING, "@@@TOKENPAIR: Exception at getting token pair db value : "+TicketManager.maskTicket(cookieValue), ex);
			}
		}
		return cookieValue;
	}  
	
    /**
     * Builds a Ticket from email and password, not from a session ticket. Its TICKET field is the
     * SHA-512 hex of email and password, so the password itself is not stored there. The errors
     * use plain messages rather than error codes.
     */
    public Ticket validatePassword(String emailId, String password, String serviceName, String ipAddress,String userAgent) throws IAMException {
    	Service service;
        if ( (service = Util.SERVICEAPI.getService(serviceName)) == null ) {
        	throw new IAMException("SERVICE_NOT_CONFIGURED");
        }
        // authenticate can itself throw for unconfirmed users or blocked mail-client IPs before
        // this check returns.
        if ( !Util.AUTHAPI.authenticate(emailId, password, serviceName, ipAddress, userAgent) ) {
        	throw new IAMException("INVALID_TICKET");
        }
        // The user is fetched again after authentication. The general IP check applies on top of
        // the mail-client one inside authenticate.
        User user = Util.USERAPI.getUser(emailId);
        if ( !IAMUtil.isIPAllowed(user,ipAddress)) {
        	throw new IAMException("IP_NOT_ALLOWED");
        }
        Map<String, Object> map = user.getData();
        String hash;
		try {
			hash = CodecUtil.sha512Hex(emailId, password);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"@@@@VALIDATEPASSWORD: Exception in digesting the email and pwd ",e);
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
		map.put("TICKET", hash);
		// Roles come from the user's role ids for this service, mapped to names; no OrgAdmin
		// suffix is added here.
		String roleIds = ProtoUtil.getUserRoleIds(user, serviceName);
        String rolestr = Util.SERVICEAPI.getRoleNames( roleIds );
        map.put("ROLES", rolestr);
        UserServiceAuditUpdater.enQueue(user.getZUID(), service.getServiceId(), System.currentTimeMillis(), ipAddress, userAgent);
        return new Ticket(map);
    }

    
    /**
     * Only token-pair client tokens can succeed, and a non-empty zaid marks a client-portal
     * request. Returns null when the token is invalid, has no API token, or the domain is not
     * allowed. User state failures throw T101, U120 or T102.
     */
    public Ticket validateClientTokenAndGetTicket(String clientToken,String serviceName,String domain,String ipAddress, String zaid) throws IAMException {
        if(Util.isValid(clientToken) )
        {
        	Service service = IAMProxy.getInstance().getServiceAPI().getService(serviceName);
      		if(service == null)
      		{
      			throw new IAMException(IAMException.IAMErrorCode.S101);
      		}
            boolean isTokenPair = AccountsUtil.isTokenPair(clientToken);
            boolean isClientPortal = Util.isValid(zaid);
            String zuid = null;
            String apiTicket = null;
            AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken token = null;
            if (isTokenPair) {
                TokenPairManager.TokenPairAuthHeader ah = com.zoho.accounts.internal.util.Util.getInstanceForAPITokenWithZAID(clientToken, domain, isClientPortal);
                try {
                    token = Authenticator.validateTokenPairAuthToken(ah);
                    if (token != null ) {
                        zuid = token.getParent().getZuid();
           				// Looks up the API-type token pair created for the API ticket domain under
           				// the same parent token; its auth token becomes the API service ticket.
           				Criteria c = new Criteria(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.TYPE, AccountsInternalConst.TokenPairAuthoTokenType.API.getIntValue())
        						.and(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.CREATED_DOMAIN, IAMProxy.getAPITicketDomain());
        				AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken apiToken = Accounts.getTokenPairAuthTokenURI(token.getParent().getZaid(), zuid, token.getParent().getToken()).getQueryString().setCriteria(c).build().GET();
        				if (apiToken != null) {
        					apiTicket = apiToken.getAuthToken();
        				}else {
        					LOGGER.log(Level.INFO, "API Token of client token is not valid. ClientToken {0}, serviceName {1}, domain {2}, ipaddress {3}, zaid {4}", new Object[] { clientToken.substring(0,clientToken.length()/2), serviceName, domain, ipAddress, zaid });
        				}
                    }else {
                    	LOGGER.log(Level.INFO, "Client Token is not valid. ClientToken {0}, serviceName {1}, domain {2}, ipaddress {3}, zaid {4}", new Object[] { clientToken.substring(0,clientToken.length()/2), serviceName, domain, ipAddress, zaid });
                    }
                } catch (Exception ex) {
                	LOGGER.log(Level.WARNING, "@@@@GETTICKETUSINGCLIENTTICKET Exception {0}, ClientTicket : {1} Domain : {2} ServiceName : {3}", new Object[] {ex, TicketManager.maskTicket(clientToken), domain,serviceName});
                    // Validation failures here are wrapped as Z101 instead of returning null.
                    throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
                	}
        		}
    		
            // zuid is set only when token is non-null, so the token.getParent() calls here do not
            // see a null token. Any one of four checks admits the domain: service-domain client
            // auth, a user-trusted domain, a session-trusted domain, or a client-portal domain.
            if (zuid != null && Util.isValid(apiTicket)
                    && ((CSPersistenceAPIImpl.isClientAuthAllowedForServiceDomain(serviceName, domain)
                    || IAMUtil.isUserTrustedDomain(IAMUtil.getLong(zuid), domain) || Util.isSessionTrustedDomain(token.getParent().getZaid(), token.getParent().getZuid(), token.getParent().getToken(), domain))
                  	|| ClientPortalUtil.isClientDomain(isClientPortal, zaid, zuid, domain, false))) {
                User user = Util.USERAPI.getUserFromZUID(zuid);
                if (user == null || user.isClosed())
                {
                    throw new IAMException(IAMException.IAMErrorCode.T101);
                }
                else if(!user.isActive())
                {
                  	throw new IAMException(IAMException.IAMErrorCode.U120);
                }
                else if(!IAMUtil.isIPAllowed(user, ipAddress))
                {
                    throw new IAMException(IAMException.IAMErrorCode.T102);
                }
      			Invoker.setCurrentUserToLogs(user.getZuid(), String.valueOf(user.getZOID()), ipAddress, domain);
      			Map map = user.getData();
                map.put("TICKET", clientToken);
                map.put("API_SERVICE_TICKET", apiTicket);
                map.put("DOMAIN", IAMProxy.getAPITicketDomain());
                map.put("VALIDATED_WITH_TOKEN_PAIR", true);
                map.put("VALIDATED_TIME", System.currentTimeMillis());
                // Validated and last-audited times are both set to the current time.
                map.put("LAST_AUDITED_TIME", System.currentTimeMillis());
                return new Ticket(map);
            }
        }
        LOGGER.log(Level.INFO, "ClientToken validation failed. ClientToken {0}", new Object[] { TicketManager.maskTicket(clientToken) });
        return null;
    }
    
    
    @Override
    public boolean verifyPasswordInternal(final String zaid, final long zuid, final String password) {
    	// Exceptions from the password check are logged and treated as a mismatch, so this method
    	// never throws.
    	try {
    		String zuidStr = String.valueOf(zuid);
    		if( !AuthUtil.verifyPassword(zaid, zuidStr, password)) {
    			return false;
    		}
            return true;
        }catch(Exception e) {
            LOGGER.log(Level.WARNING, null, e);
        }
        return false;
	}
    
    @Override
	public boolean verifyAppPasswordInternal(final String zaid, final long zuid, String password) throws IAMException {
		AccountsProto.Account.User.AppPassword[] ps = RestProtoUtil.GETS(Accounts.getAppPasswordURI(zaid, zuid));
		// With no stored app passwords it returns false without touching the input. Otherwise all
		// whitespace is stripped, so "abcd efgh" is compared as "abcdefgh", and the first bcrypt
		// match returns true.
		if (ps != null && ps.length > 0) {
			password = password.replaceAll("\\s", "");
			for (AccountsProto.Account.User.AppPassword p : ps) {
				if (CodecUtil.bCrypt(password, p.getPassword())) {
					return true;
				}
			}
		}
		return false;
	}


    public String validateReAuthTempToken(String tempToken, String serviceurl) throws IAMException{
        String token = null;
        if (tempToken != null) {
      		// Needs a current request user. It looks up a one-time re-auth temp token of that
      		// user, bound to the domain of serviceurl.
      		AccountsProto.Account.User.AuthToken at = RestProtoUtil.GET(Accounts.getAuthTokenURI(IAMUtil.getCurrentUser().getZaid(), IAMUtil.getCurrentUser().getZUID(), tempToken)
          			.getQueryString()
          			.setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE,AccountsConstants.TokenType.reauthtemp)
                			.and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN, true))
                			.and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.SERVICE_DOMAIN, IAMUtil.getDomain(serviceurl))))
            			.build());
      		if (at != null) {
      			// Validity is in seconds: the token's own period if set, otherwise the default. A
      			// 300 s period with a token created 200000 ms ago passes (200000 ≤ 300000).
      			boolean isValid = (System.currentTimeMillis() - at.getCreatedTime()) <= (at.hasValidityPeriod() ? at.getValidityPeriod() : Util.getTempTokenValidity()) * 1000L;
      			if(isValid) {
      				// A valid temp token is exchanged for a reusable re-auth token on the same
      				// domain, with the configured password-token validity turned into
      				// milliseconds.
      				AccountsProto.Account.User.AuthToken.Builder  authToken = AccountsProto.Account.User.AuthToken.newBuilder()
          					.setTokenType(AccountsConstants.TokenType.reauth.dbValue())
          					.setValidityPeriod(AccountsConfiguration.PASSWORD_TOKEN_VALIDITY.toIntValue() * 1000)
          					.setIsOneTimeToken(false)
          					.setServiceDomain(IAMUtil.getDomain(serviceurl));
      				token = RestProtoUtil.POST(Accounts.getAuthTokenURI(at.getParent().getZaid(), at.getParent().getZuid()), authToken.build()).getResourceInstance();
      			}
      			LOGGER.log(Level.FINE, "@@@@@Temp token gets invalidated or doesn''t have authtoken details. tokenid :: {0}, IsDetailsExists :: {1}, isValidTicket :: {2}", new Object[] {at.getTokenId(), at.hasAuthTokenDetails(),isValid});	
      			// The temp token is deleted whether or not it was valid, so each one can be
      			// checked only once.
      			RestProtoUtil.DELETE(Accounts.getAuthTokenURI(at.getParent().getZaid(), at.getParent().getZuid(), at.getToken()));
      			}
        }
        return token;
    }
    
    @Override
    public AccountsProto.Account.User.AuthToken validateReAuthToken(String authToken) throws IAMException{
      // Needs a current request user. Returns the reusable re-auth token with its details
      // sub-resource, or null for a null token.
      if (authToken != null) {
              return RestProtoUtil.GET(Accounts.getAuthTokenURI(IAMUtil.getCurrentUser().getZaid(), IAMUtil.getCurrentUser().getZUID(), authToken)
          			.getQueryString()
          			.setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE,AccountsConstants.TokenType.reauth)
                			.and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN, false)))
            			.addSubResource(Accounts.RESOURCE.AUTHTOKENDETAILS.table())
            			.build());
      }
      return null;
    }
    
    
    public String validateOneTimeToken(String tempToken, String tokenType) throws IAMException {
        // Returns the ZUID string of the token's owner, or null when CSPersistenceAPIImpl rejects
        // the token.
        AccountsProto.Account.User.AuthToken token = CSPersistenceAPIImpl.validateTempToken(tempToken, tokenType);
        if (token!=null) {
            return token.getParent().getZuid();
        }
        return null;
    }

    @Override
	public String generateCAPTCHA(int level) throws IAMException {
		// Unlike the no-argument version, failures here are not wrapped as Z101.
		return RestProtoUtil.POST(Accounts.getCaptchaURI("system"), AccountsProto.Account.Captcha.newBuilder().setDifficultyLevel(level).build()).getResourceInstance();
	}

    public VOMap<Integer> getBreachedPasswords(List<String> sha1Passwords) throws IAMException {
        // Rejects a null list or one longer than the configured limit, 1000 by default, with U122.
        // An empty list is sent as a query.
        if(sha1Passwords == null || sha1Passwords.size() > IAMUtil.getInt(AccountsConfiguration.getConfiguration("getBreachedPasswords.api.array.value", "1000"))) {
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }
        SystemResourceProto.BreachedPassword[] bPasswords = RestProtoUtil.GETS(SystemResource.getBreachedPasswordURI().getQueryString().setCriteria(new Criteria(SystemResource.RESOURCE.BREACHEDPASSWORD.PASSWORD, Criteria.Comparator.IN, sha1Passwords)).build());
        VOMap<Integer> breachedPasswords = new VOMap<Integer>();
        if(bPasswords !=null) {
            for(SystemResourceProto.BreachedPassword breachedPassword : bPasswords) {
                // Only the hashes found in the breached set appear in the map, each with its
                // count. Hashes not found are absent, not zero.
                breachedPasswords.put(breachedPassword.getPassword(), breachedPassword.getCount());
            }
        }
        return breachedPasswords;
    }

    public void clearAuthtoken(String zaid, String zuid, String authtoken) throws IAMException {
        RestProtoUtil.DELETE(Accounts.getAuthTokenURI(zaid, zuid, authtoken));
    }
}
