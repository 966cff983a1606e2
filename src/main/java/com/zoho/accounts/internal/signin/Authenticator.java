/*
 * Defines the sign-in policies as enum constants, each implementing checkPolicyAllowed, which
 * returns a StatusCode to block the sign-in or null to let it continue. Each check looks at the
 * user, the request and stored account data such as service details, password records, org
 * policies, SAML auth domains and devices. Some checks also change state: the MFA check may remove
 * a cookie and sets a request attribute, the failure-lock check sets a request attribute or
 * releases an expired lock, and the service check falls back to a default app. The enum does not
 * fix the order in which the checks run.
 */
package com.zoho.accounts.internal.signin;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.User;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.agent.AuthUtil;
import com.zoho.accounts.internal.IAMResponse;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.queue.FailedSigninQueue;
import com.zoho.accounts.internal.util.Util;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public abstract class Authenticator {

	/**
	 * Set of authentication policies. A policy returns a status code when it blocks the sign-in and null when it allows it.
	 * Some of them:
	 * 		UserMFAPolicy
	 * 		OrgNetworkPolicy
	 * 		UserPasswordExpiryPolicy
	 * 		UserConfirmedPolicy
	 * 		OrgFederatedSigninPolicy
	 * 		UserMaxSignInLimitPolicy etc..
	 */
	public enum AuthPolicy {

		/**
		 * Blocks a user whose global active flag is off; otherwise checks the per-service active
		 * flag for the app named by the servicename parameter.
		 */
		UserActivePolicy {

			@Override
			public StatusCode checkPolicyAllowed(User u, HttpServletRequest req, IAMResponse res) throws IAMException {
				if(!u.isActive()) { 
					return StatusCode.USER_NOT_ACTIVE;
				}

				// When servicename is missing or names no app known to Util.getApp, the check uses
				// the AaaServer app, so a request without servicename is judged against that app's
				// service record.
				String requestService = IAMUtil.isValid(req.getParameter("servicename")) ? req.getParameter("servicename") : null;
				AppResourceProto.App app = Util.getApp(requestService);
				if (app == null) {
					app =  Util.getApp("AaaServer");
				}

				AccountsProto.Account.User.UserServiceDetails usd = RestProtoUtil.getAccounts(u.getZaid(), u.getZuid(),app.getAppId());
				// A missing service record (null) counts as allowed; only a record whose isActive
				// is exactly 0 blocks.
				if(usd != null && usd.getIsActive() == 0) {
					// Inactive Accounts user 
					return StatusCode.USER_NOT_ACTIVE_IN_SERVICE;
				}
				return null;
			}
			
		},
		
		/**
		 * Checks the IP of the user with the allowed IPs of their signed-in scope. Only if this permission is granted, then the user is allowed to sign-in.
		 */
		UserAllowedIPsPolicy {
			@Override
			public StatusCode checkPolicyAllowed(User u, HttpServletRequest req, IAMResponse res) throws IAMException {
				// A token such as "mdm-abc" splits into ["mdm", "abc"]; when the prefix is mdm and
				// the user needs an MDM check, the digest result decides and the IP list is never
				// consulted.
				String token = req.getParameter("token");
				if(IAMUtil.isValid(token)) {
					String[] tokenArr = token.split("-");
					if("mdm".equals(tokenArr[0]) && OAuth2Util.isMDMCheckNeeded(u)) {
						StatusCode statusCode =  OAuth2Util.validateMDMTokenDigest(req, tokenArr[1], u);
						// MDM_TOKEN_EXCLUDE_IP_RESTRICTION is turned into null (allowed), while
						// any other code, including null, is returned unchanged.
						return statusCode != StatusCode.MDM_TOKEN_EXCLUDE_IP_RESTRICTION ? statusCode : null;
					}
				}
				// Without an applicable MDM token, the remote address must be among the user's
				// allowed IPs.
				if(!Util.checkAllowedIPs(u, req.getRemoteAddr())) {
					return StatusCode.USER_NOT_ALLOWED_IP;
				}
				return null;
			};
		},

		UserMFAPolicy {

			@Override
			public StatusCode checkPolicyAllowed(User u, HttpServletRequest req, IAMResponse res) throws IAMException {
				// Runs only for users with two-factor enabled. Org users get their auth-domain MFA
				// policy, and a trust validity of 0 disables the trusted-cookie shortcut. With no
				// policy (non-org user, or no policy found) the cookie is always checked.
				if ( u.getUserPreference() != null && u.getUserPreference().isTFAEnabled()) {
					AccountsProto.Account.AuthDomain.MFAPolicy policy = null;
					if(u.isOrgUser()) {
						policy = com.adventnet.iam.internal.Util.getUserAuthDomainMFAPolicy(u);
					}
					if((policy == null || policy.getTrustMfaSessionValidity()!=0)) {
						String ssocookie = com.adventnet.iam.internal.Util.getTFACookieName(u.getZuid());
						String cookieData = IAMUtil.getCookie(req,ssocookie);
						if(CSPersistenceAPIImpl.validateTFATicket(u, cookieData)) {
							// A valid trusted-MFA ticket in the per-user cookie skips MFA. A
							// present but invalid cookie is removed so it is not sent again.
							return null;
						}
						else if(cookieData != null) {
							res.removeCookie(req.getServerName(), ssocookie);
						}
					}
					// Tells the MFA step how many days trust may last: the policy's value, or -1
					// when there is no policy.
					req.setAttribute("mfa.trust.days", (policy != null) ? policy.getTrustMfaSessionValidity() : -1);
					return StatusCode.MFA_REDIRECTION;
				}
				return null;
			}
		},

		UserConfirmedPolicy {

			@Override
			public StatusCode checkPolicyAllowed(User u, HttpServletRequest req, IAMResponse res) {
				if(!com.adventnet.iam.internal.Util.isUserConfirmed(u)) {
					return StatusCode.USER_NOT_CONFIRMED;
				}
				return null;
			}
			
		},

		UserPasswordExpiryPolicy {

			@Override
			public StatusCode checkPolicyAllowed(User u, HttpServletRequest req, IAMResponse res) throws IAMException {

				// A missing password record blocks with INVALID_PASSWORD, and a one-time password
				// always blocks with OTP_EXPIRED, before any expiry policy is looked at.
				AccountsProto.Account.User.Password pwdproto = RestProtoUtil.GET(Accounts.getPasswordURI(u.getZaid(), u.getZuid()));

				if(pwdproto == null) {
					return StatusCode.INVALID_PASSWORD;
				}

				if(pwdproto.getIsOneTimePassword()) {
					return StatusCode.OTP_EXPIRED;
				}

				ArrayList<AccountsProto.Account.AuthDomain.PasswordPolicy> pps = null;
				// Only org users have password policies here, and only the first entry of the
				// ordered list is applied.
				if(u.isOrgUser()) {
					pps = CSPersistenceAPIImpl.getAllPasswordPoliciesInOrder(IAMUtil.getLong(u.getZaid()), u.getZUID());
				}

				if(pps != null && pps.size() != 0) {
					AccountsProto.Account.AuthDomain.PasswordPolicy pp = pps.get(0);
					// A password that was never modified is aged from the user's registration
					// time.
					long passwordSetTime = (pwdproto.hasModifiedTime()) ? pwdproto.getModifiedTime() : u.getRegisteredTime();
					
					// Expiry is detected through the exception: PP105 means expired. Any other
					// error code is swallowed and the sign-in allowed, and the method's return
					// value is ignored.
					try {
						AuthUtil.getRemainingDaysOfPasswordExpiry(passwordSetTime, pp.getPassExpiry());
					} catch (IAMException e1) {
						if(e1.getErrorCodeObj() ==  IAMException.IAMErrorCode.PP105) {
							return StatusCode.PASSWORD_EXPIRED;
						}
					}
				}
				return null;
			}
		},

		UserMaxSignInLimitPolicy {

			@Override
			public StatusCode checkPolicyAllowed(User user, HttpServletRequest req, IAMResponse res) throws IAMException {

				// Applies only when account locking is enabled. With a daily threshold of 10, a
				// count of 11 blocks and a count of 10 passes.
				if(com.adventnet.iam.internal.Util.isEnabledAccountLocking(user.getZaid(), user.getZuid()))
				{
					int limit = com.adventnet.iam.internal.Util.successfulSigninThresholdPerDay();
					int count = com.adventnet.iam.internal.Util.getUserSuccessSigninCount(user);
					if(count > limit) {
						return StatusCode.DAILY_SIGNIN_LIMIT_REACHED;
					}
				}
				return null;
			} 
		},
		
		OrgNetworkPolicy {

			@Override
			public StatusCode checkPolicyAllowed(User u, HttpServletRequest req, IAMResponse res) throws IAMException {

				// The header is a comma-separated list of org ids compared by exact string match,
				// so "1,2" admits ZOID 2 but "1, 2" does not. An absent header allows everyone.
				String temp = req.getHeader("X-Zoho-Allowed_Orgs");
				if(IAMUtil.isValid(temp)) {
					List<String> list = Arrays.asList(temp.split(","));
					String zoid = String.valueOf(u.getZOID());
					if(!list.contains(zoid)) {
						return StatusCode.UNAUTHORIZED_ORG_NETWORK_ACCESS;
					}
				}
				return null;
			}
		},

		OrgFederatedSigninPolicy {

			@Override
			public StatusCode checkPolicyAllowed(User u, HttpServletRequest req, IAMResponse res) throws IAMException {

				if (!IAMUtil.checkOrgPolicy(u, OrgPolicy.Policy.ENABLE_THIRDPARTY_SIGNIN.getName())) {
					return StatusCode.SIGNIN_THIRDPARTY_BLOCKED;
				}
				return null;
			}
		},

		OrgZohoSigninPolicy {
			@Override
			public StatusCode checkPolicyAllowed(User u, HttpServletRequest req, IAMResponse res) throws IAMException {

				AccountsProto.Account.AuthDomain.Saml saml = null;

				// The super admin of the account that owns the SAML auth domain is always allowed to sign in.
				if( (saml = com.adventnet.iam.internal.Util.getSamlAuthDomainForUser(u)) != null) {
					// Everyone other than that super admin is blocked when the SAML domain sets
					// otherSigninAllowed to 0. Users with no SAML auth domain pass.
					if(!saml.getParent().getZaid().equals(u.getZaid()) || !u.isOrgSuperAdmin()) {
						if(saml.getOtherSigninAllowed() == 0) {
							return StatusCode.SIGNIN_ZOHO_BLOCKED;
						}
					}
				}
				return null;
			}
		},

		UserRestrictSignin {
			@Override
			public StatusCode checkPolicyAllowed(User u, HttpServletRequest req, IAMResponse res) throws IAMException {

				// check for restrict signin preference
				AccountsProto.Account.User.OneAuthPreference oneAuthPref = RestProtoUtil.GET(Accounts.getOneAuthPreferenceURI(u.getZaid(), u.getZuid()));
				// An explicit restrict-signin preference blocks regardless of the two-factor
				// state.
				if(oneAuthPref !=null && oneAuthPref.getRestrictSignin())
				{
					return StatusCode.RESTRICT_SIGNIN_ENABLED;
				}

				if ( u.getUserPreference() != null && u.getUserPreference().isTFAEnabled()) {
					// check for verified and locked devices with no app version or version 1.0
					List<String> appVersion = new ArrayList<String>();
					appVersion.add(null);
					appVersion.add("1.0");
					Criteria criteria = new Criteria(Accounts.RESOURCE.USERDEVICE.APP_VERSION,Criteria.Comparator.IN,appVersion).and(Accounts.RESOURCE.USERDEVICE.IS_VERIFIED, true).and(Accounts.RESOURCE.USERDEVICE.IS_LOCKED, true);
					// Any non-null result from the device query, meaning a verified, locked device
					// with a matching app version, restricts the sign-in.
					if(RestProtoUtil.GET(Accounts.getUserDeviceURI(u.getZaid(), u.getZuid()).getQueryString().setCriteria(criteria).build())!=null)
					{
						return StatusCode.RESTRICT_SIGNIN_ENABLED;
					}
				}
				return null;
			}
		},

		OrgPortalPolicy {

			@Override
			public StatusCode checkPolicyAllowed(User u, HttpServletRequest req, IAMResponse res) throws IAMException {

				String portalid = req.getParameter("portal_id");
				long parentZAID = -1;
				// A portal_id other than the user's own zaid must equal the parent ZAID. For
				// example, for user zaid 100 with parent 50, portal_id 50 passes, 70 is blocked,
				// and any mismatch is blocked when there is no parent (-1).
				if (com.adventnet.iam.internal.Util.isValid(portalid) && !portalid.equalsIgnoreCase(u.getZaid())) {
					if ((parentZAID = com.adventnet.iam.internal.Util.getParentZAID(com.adventnet.iam.internal.Util.getLong(u.getZaid()))) == -1
							|| !portalid.equalsIgnoreCase(String.valueOf(parentZAID))) {
						return StatusCode.UNAUTHORIZED_PORTAL_ACCESS;
					}
				}
				String portalDomain = req.getParameter("portal_domain");
				// A portal_domain must resolve to an org domain. Its ZOID must equal the user's
				// zaid and must not also equal the user's parent ZAID.
				if(com.adventnet.iam.internal.Util.isValid(portalDomain))
				{
					OrgDomain orgDoamin = null;
					if((orgDoamin = com.adventnet.iam.internal.Util.ORGAPI.getOrgDomain(portalDomain)) == null)
					{
						return StatusCode.UNAUTHORIZED_PORTAL_ACCESS;	
					}
					String ZOID = String.valueOf(orgDoamin.getZOID());
					
					if(!ZOID.equalsIgnoreCase(u.getZaid())|| ((parentZAID = com.adventnet.iam.internal.Util.getParentZAID(com.adventnet.iam.internal.Util.getLong(u.getZaid()))) != -1 && ZOID.equalsIgnoreCase(String.valueOf(parentZAID))))
					{
						return StatusCode.UNAUTHORIZED_PORTAL_ACCESS;
					}
				}
				return null;
			}
		},
		
		SigninFailureLimitBlockPolicy {
			@Override
			public StatusCode checkPolicyAllowed(User u, HttpServletRequest req, IAMResponse res) throws IAMException {
				// Only org users are checked. Missing extended info is treated as lockedUntil -1,
				// meaning not locked.
				if(u.isOrgUser()) {
					// Blocks the sign-in while the user is locked; an expired lock is released.
					AccountsProto.Account.User.UserExtendedInfo UserExInfo = com.adventnet.iam.internal.Util.USERAPI.getUserExtendedInfo(u.getZuid());
					long lockedUntil = UserExInfo==null? -1: UserExInfo.getLockedUntil();

					if(lockedUntil != -1) {
						// A lock ending exactly now still blocks. The remaining time is in whole
						// minutes, truncated, so 150000 ms left reports 2.
						if(System.currentTimeMillis() <= lockedUntil)
						{
							long remainingLockPeriod = (lockedUntil- System.currentTimeMillis())/(60*1000);
							req.setAttribute("remainingLockPeriodInMins", remainingLockPeriod);
							return StatusCode.SIGNIN_FAILURE_LIMIT_REACHED;
						}
						else // Lock period is over
						{
							// Once the lock time has passed, the lock is released and the same
							// call allows the sign-in.
							FailedSigninQueue.releaseLock(u.getZuid());
						}	
					}
				}
				return null;
			}
		};

		/**
		 * Implementations return null to allow, and may throw IAMException from lookups.
		 */
		public abstract StatusCode checkPolicyAllowed(User u, HttpServletRequest req, IAMResponse res) throws IAMException;

	}

}
