/*
 * Static validation hooks that each take a HandlerInfo (the row being written, its data object and
 * the request URI) and either let the write go on or throw an IAMException with a specific error
 * code. The quota checks share one pattern: read a per-account policy value, else fall back to a
 * configuration default, count the records already stored, and reject once that count reaches the
 * limit. The permission checks find the calling user from the request's auth header and test org
 * role or org policy. The certificate hooks validate an uploaded public key or fill in a generated
 * SAML service-provider certificate on the row itself.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.saml.SamlSignatureUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.data.AccountsDataObject;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;
import com.zoho.resource.internal.HandlerInfo;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OrgPolicyHandler {
	private static final Logger LOGGER = Logger.getLogger(OrgPolicyHandler.class.getName());
	/**
	 * Skipped for data-centre migration requests. The limit comes from the account's
	 * ALLOWED_NO_DOMAINS policy, else default.domain.count (default "30"); the starting value of
	 * 30 is overwritten in both branches.
	 */
	public static Row checkAllowedNoOfDomains(HandlerInfo handlerInfo) throws Exception {
		Row row = handlerInfo.getRow();
		if (HandlerUtil.isDCMigration(handlerInfo.getURI())) {
			return row;
		}
		DataObject dO = handlerInfo.getDataObject();
		AccountsDataObject ado = (AccountsDataObject)dO;
		AccountsDataObject.IAMAccount account = ado.getIAMAccount();
		String zaid = (String) account.getZaid();
		int noOfDomains = 30;
		AccountsProto.Account.Policy policy = Accounts.getPolicyURI(zaid, "ALLOWED_NO_DOMAINS").GET();
		if(policy != null)
		{
			// A non-numeric policy value raises NumberFormatException, which propagates because
			// nothing here catches it.
			noOfDomains = Integer.parseInt(policy.getPolicyValue());
		}
		else
		{
			noOfDomains = Integer.parseInt(AccountsConfiguration.getConfiguration("default.domain.count", "30"));
		}
		long domainsPresentForOrg = Accounts.getDomainURI(zaid).COUNT();
		// The count covers domains already stored, so with a limit of 30 and 30 present the 31st
		// is refused with OP101.
		if(domainsPresentForOrg >= noOfDomains)
		{
			throw new IAMException(IAMException.IAMErrorCode.OP101);
		}
		return row;	
	}
	/**
	 * The whole check is gated by emailAlias.policy.enabled (default true). Only an OP109 error
	 * leaves this method; any other failure is logged and the row is returned, so a lookup error
	 * lets the email through.
	 */
	public static Row checkAllowedNoOfAliasEmail(HandlerInfo handlerInfo) throws Exception {
		Row row = handlerInfo.getRow();
		if ((boolean) AccountsConfiguration.getConfigurationTyped("emailAlias.policy.enabled", true)) {
			try {
				DataObject dO = handlerInfo.getDataObject();
				AccountsDataObject ado = (AccountsDataObject)dO;
				AccountsDataObject.IAMAccount account = ado.getIAMAccount();
				String zaid = (String) account.getZaid();
				// The USER row linked to this email row in the data object supplies the ZUID whose
				// emails are counted.
				Row userRow = dO.getRow(Accounts.RESOURCE.USER.sqlname(), row);
				AccountsDataObject.IAMUser user =  new AccountsDataObject.IAMUser(userRow);
				int noOfEmailAlias = 30;
				AccountsProto.Account.Policy policy = Accounts.getPolicyURI(zaid,
						"MAX_EMAIL_ALIAS").GET();
				if (policy != null) {
					noOfEmailAlias = Integer.parseInt(policy.getPolicyValue());
				} else {
					noOfEmailAlias = Integer
							.parseInt(AccountsConfiguration.getConfiguration("default.emailAlias.count", "30"));
				}
				long emailsPresentForUser = Accounts.getUserEmailURI(zaid, user.getZuid())
						.COUNT();
				if (emailsPresentForUser >= noOfEmailAlias) {
					// For accounts with a service org type, a per-user MAX_EMAIL_ALIAS property
					// can raise the cap. Example: policy 30, user already has 30 emails, property
					// 40; 30 <= 40, so the row is accepted. Here a count equal to the property
					// value also passes.
					AccountsConstants.OrgType sorgType = AccountsInternalConst.OrgTypeDetail
							.getServiceOrgTypeByZAID(account.getZaid());
					if (sorgType != null) {
						AccountsProto.Account.User.Properties prop = Accounts
								.getPropertiesURI(account.getZaid(), user.getZuid(),
										"MAX_EMAIL_ALIAS")
								.GET();
						if (prop != null) {
							noOfEmailAlias = Integer.parseInt(prop.getPropValue());
							if (emailsPresentForUser <= noOfEmailAlias) {
								return row;
							}
						}
					}
					// Reached when there is no service org type, no user property, or the property
					// value is below the current count.
					throw new IAMException(IAMException.IAMErrorCode.OP109);
				}
			} catch (ResourceException e) {
				if(e.getErrorCodeObj()==IAMException.IAMErrorCode.OP109){
					throw e;
				}
				LOGGER.log(Level.WARNING,"ResException while  checking email count :", e);
			} catch(Exception e) {
				LOGGER.log(Level.WARNING,"Exception while  checking email count :", e);
			}
		}
		return row;
	}
	
	/**
	 * Skipped when the URI carries X-Org-Merge=true. Otherwise this enforces, in order, the
	 * invitee domain restriction (OP113), the seat limit (OP103) and the cap on invitations with
	 * INVITE_STATUS 0 (OP104).
	 */
	public static Row checkOrgAllowedToInviteMoreUsers(HandlerInfo handlerInfo) throws Exception {
		URI uri = handlerInfo.getURI();
		Row row = handlerInfo.getRow();
		if("true".equals(uri.getAttribute("X-Org-Merge"))) {
			return row;
		}
		DataObject dO = handlerInfo.getDataObject();
		AccountsDataObject ado = (AccountsDataObject)dO;
		AccountsDataObject.IAMAccount account = ado.getIAMAccount();
		String zaid = (String) account.getZaid();
		
		long zoid = IAMUtil.getLong(zaid);
		int allowedUsers;
		OrgPolicy policy = Util.ORGAPI.getOrgPolicy(zoid);
		if (policy != null) {
			if (policy.isDomainRestrictionForInviteUsers()) {
				// EMAIL_ID must be present on the row; toString on a missing value would throw.
				String userDomain = IAMUtil.getDomainFromEmail(row.get("EMAIL_ID").toString());
				OrgDomain orgDomain = IAMUtil.isValid(userDomain) ?  Util.ORGAPI.getOrgDomain(userDomain) : null;

				// An invalid or unregistered domain, or one registered to another org, gives false
				// and so OP113.
				boolean result = orgDomain != null ? (Util.getLong(account.getZaid()) == orgDomain.getZOID()) : false;

				if (!result) {
					throw new IAMException(IAMException.IAMErrorCode.OP113);
				}
			}
			allowedUsers = policy.getMaxAllowedUsers();
		} else {
			// With no org policy there is no domain restriction, and the seat cap comes from
			// configuration (default "1000").
			allowedUsers = Integer.parseInt(AccountsConfiguration.getConfiguration("default.org_max_users.count", "1000"));
		}
			
		long usersCountPresentInOrg = Util.ORGAPI.getOrgUsersCount(zoid, 1);
		if (allowedUsers <= usersCountPresentInOrg ) {
			throw new IAMException(IAMException.IAMErrorCode.OP103);
		}

		// Counts this account's invitations whose INVITE_STATUS is 0.
		long currentPendingInvitationCount = Accounts.getInvitationURI(zaid)
				.getQueryString()
				.setCriteria(new Criteria(Accounts.RESOURCE.INVITATION.INVITE_STATUS, Integer.valueOf(0)))
				.build().COUNT();
		// These invitations reserve seats. Example: cap 1000, 990 users, 10 such invitations; 1000
		// <= 1000, so OP103 is thrown even though users alone are under the cap.
		if (allowedUsers <= usersCountPresentInOrg + currentPendingInvitationCount) {
			throw new IAMException(IAMException.IAMErrorCode.OP103);
		}

		// A separate cap on the number of such invitations, applied regardless of free seats; the
		// configuration key is spelled as the code has it.
		if (currentPendingInvitationCount >= Integer.parseInt(AccountsConfiguration.getConfiguration("default.org_max_inivitations.count", "1000"))) {
			throw new IAMException(IAMException.IAMErrorCode.OP104);
		}
			
		return row;	
	}
	
	/**
	 * Runs on the new account row itself and only when it names a parent. The parent's
	 * MAX_CHILD_ACCOUNT policy, else default.org_max_child_account.count (default "100"), bounds
	 * the parent's child count, and OP105 is thrown once that count reaches the limit;
	 * allowedUsers holds this child limit.
	 */
	public static Row checkOrgAllowedChildOrgs(HandlerInfo handlerInfo) throws Exception {
		
		Row row = handlerInfo.getRow();
		AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(row);
		String parentZaid = account.getParentZaid();
		
		if (parentZaid != null && !parentZaid.isEmpty()) {
			int allowedUsers;
			AccountsProto.Account.Policy policy = Accounts.getPolicyURI(parentZaid,"MAX_CHILD_ACCOUNT").GET();
			
			if ( policy != null ) {
				allowedUsers = Integer.parseInt(policy.getPolicyValue());
			} else {
				allowedUsers = Integer.parseInt(AccountsConfiguration.getConfiguration("default.org_max_child_account.count", "100"));
			}
			long totalChildOrgs = Util.ORGAPI.getChildOrgCount(IAMUtil.getLong(parentZaid));
			if (allowedUsers <= totalChildOrgs) {
				throw new IAMException(IAMException.IAMErrorCode.OP105);
			}
		}
		return row;
	}
	
	/**
	 * Can be switched off globally with disable.appaccount.count.check=true, and is skipped for
	 * user or data-centre migrations. The row is an app account service; its APPACCOUNT row and
	 * then that row's ACCOUNT row are looked up in the data object to find the owning account.
	 */
	public static Row checkAllowedAppAccountCount(HandlerInfo handlerInfo) throws Exception {
		Row row = handlerInfo.getRow();
		
		if("true".equals(AccountsConfiguration.getConfiguration("disable.appaccount.count.check","false"))){
			return row; 
		}
		if(handlerInfo.getURI()!=null && (HandlerUtil.isUserMigration(handlerInfo.getURI()) || HandlerUtil.isDCMigration(handlerInfo.getURI())))
		{
			return row;
		}
		AccountsDataObject.IAMAppAccountService appAccount = new AccountsDataObject.IAMAppAccountService(row);
		AccountsDataObject adO = (AccountsDataObject)handlerInfo.getDataObject();
		Row appAaccountRow = adO.getRow(Accounts.RESOURCE.APPACCOUNT.sqlname(), row);
		Row accountRow = adO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), appAaccountRow);
		AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(accountRow);
		
		if(appAccount != null && account != null ){
			String zaid = account.getZaid();
			String appName = appAccount.getAppName();
			// A missing or invalid app name is rejected with AA100 before any policy lookup.
			if(!Util.isValid(appName)){
				throw new IAMException(IAMException.IAMErrorCode.AA100);
			}
			// The policy name is built by appending "_APP_ACCOUNT_COUNT_SUFIX" to the app name, so
			// each app has its own limit policy.
			AccountsProto.Account.Policy policy = Accounts.getPolicyURI(zaid,appName+"_APP_ACCOUNT_COUNT_SUFIX").GET();
			int allowedappAcc = 10;
			if(policy != null) {
				allowedappAcc = Integer.parseInt(policy.getPolicyValue());
			}
			else{
				// Fallback order when no policy exists: the app's own default.appaccount.count
				// setting, then default.client.appaccount.service.count (default "100") for CLIENT
				// accounts or default.appaccount.service.count (default "10") for others. If the
				// chosen string is not valid, the limit stays at 10.
				String confName = "default.appaccount.service.count";
				String defaultCount="10";
				if(account.getAccountType()!=null && AccountsConstants.AccountType.CLIENT.name().equalsIgnoreCase(account.getAccountType())){
					 confName = "default.client.appaccount.service.count";
					 defaultCount="100";
				}
				String appConfig = AppConfiguration.getConfiguration(appName, "default.appaccount.count",null);
				appConfig = appConfig != null ? appConfig :AccountsConfiguration.getConfiguration(confName, defaultCount);
				if(Util.isValid(appConfig) ){
					allowedappAcc = Integer.parseInt(appConfig);
				}
			}
			Criteria crt = new Criteria(Accounts.RESOURCE.APPACCOUNTSERVICE.APP_NAME, appName);
			// Services of this app whose ACCOUNT_STATUS is 2 are excluded, so they do not use up
			// the quota.
			Criteria strcrt = new Criteria(Accounts.RESOURCE.APPACCOUNTSERVICE.ACCOUNT_STATUS, Criteria.Comparator.NOT_EQUALS, Integer.valueOf(2));
			long totalappAccount = Accounts.getAppAccountServiceURI(zaid,"_@DOUBLE_SLASH@").getQueryString().setCriteria(crt.and(strcrt)).build().COUNT();
			// AA102 once the counted services reach the limit.
			if ( allowedappAcc <= totalappAccount ) {
				throw new IAMException(IAMException.IAMErrorCode.AA102);
			}
		}
		
		return row;
	}
	
	/**
	 * Returns nothing; it either passes or throws OP106. The calling user is resolved from the
	 * auth header ZUID when a header exists, otherwise from IAMUtil.getCurrentUser().
	 */
	public static void isUserAllowedToChangeFullName(HandlerInfo handlerInfo) throws Exception{
		URI uri=handlerInfo.getURI();
		AuthHeader authHeader = HandlerUtil.getCurrentAuthHeader(uri);
		long currentUserZUID = authHeader != null ? IAMUtil.getLong(authHeader.getZuid()) : -1l;
		User currentUser = currentUserZUID != -1 ? Util.USERAPI.getUser(currentUserZUID) : IAMUtil.getCurrentUser();

		// The check is skipped for user migration, a null new column value, an unresolved caller,
		// or requests carrying X_FWD_IAM2_API.
		if(!HandlerUtil.isUserMigration(uri) && handlerInfo.getColumnValue() != null && currentUser != null && uri != null && uri.getAttribute("X_FWD_IAM2_API") == null) {
			AccountsDataObject ado = (AccountsDataObject)handlerInfo.getDataObject();
			AccountsDataObject.IAMAccount account = ado.getIAMAccount();
			AccountsConstants.AccountType accountType = AccountsConstants.AccountType.getAccountType(account.getAccountType());
			
			// Only org account types are restricted; other account types may always change the
			// full name.
			if(accountType != null && accountType.isOrg()) {
				Org org = Util.ORGAPI.getOrg(IAMUtil.getLong(account.getZaid()));
				OrgPolicy policy = Util.ORGAPI.getOrgPolicy(org.getZOID());
				// The org policy's CHANGE_FULL_NAME rule decides, for this caller, whether the
				// change is allowed.
				if(!IAMUtil.checkPolicy(currentUser, org, policy, OrgPolicy.Policy.CHANGE_FULL_NAME.getName())) {
					LOGGER.log(Level.FINE, "IAM DEBUGGGGG : API access denied for current user role currentUserZUID : {0}", currentUser.getZUID());
					throw new IAMException(IAMException.IAMErrorCode.OP106);
				}
			}
		}
	}
	
	/**
	 * Applies only to requests on the USEREMAIL resource outside user or data-centre migration,
	 * and throws A103 when the org's email policy denies the caller the change.
	 */
	public static void isUserAllowedToChangePrimaryOrAddSecondary(HandlerInfo handlerInfo) throws Exception{
		URI uri=handlerInfo.getURI();
		
		if(!HandlerUtil.isUserMigration(uri) && !HandlerUtil.isDCMigration(uri) && uri != null && Accounts.RESOURCE.USEREMAIL.table().equalsIgnoreCase(uri.getResourceType())) {
			
			Row row = handlerInfo.getRow();
			AccountsDataObject ado = (AccountsDataObject)handlerInfo.getDataObject();
			Row userRow = ado.getRow(Accounts.RESOURCE.USER.sqlname(), row);
			String zuid = (String) userRow.get(Accounts.RESOURCE.USER.ZUID.column());
			String emailId = (String) row.get("EMAIL_ID");
			// IS_PRIMARY is unboxed, so the row must carry a non-null value.
			boolean isPrimary = (boolean) row.get("IS_PRIMARY");
			
			if(uri != null && uri.getAttribute("X_FWD_IAM2_API") == null) {
				User user = Util.USERAPI.getUser(IAMUtil.getLong(zuid));
				// Group users and rows without an email skip the policy check.
				if(user != null && !user.isGroup() && emailId != null) {
					AuthHeader authHeader = HandlerUtil.getCurrentAuthHeader(uri);
					long currentUserZUID = authHeader != null ? IAMUtil.getLong(authHeader.getZuid()) : -1l;
					// Ignore_org_policy=true on the URI bypasses the email policy entirely.
					boolean ignoreOrgPolicy = "true".equals(uri.getAttribute("Ignore_org_policy"));
					
					// Denied when making primary an email that is not already the primary and
					// checkEmailPolicy(..., true, ...) refuses, or when adding a secondary email
					// the user does not already hold and checkEmailPolicy(..., false, ...)
					// refuses. Re-saving an existing email is not policy-checked.
					// X--Ignore-ACL=true is passed through as the final argument.
					if (!ignoreOrgPolicy && (isPrimary && !emailId.equalsIgnoreCase(user.getPrimaryEmail()) && !HandlerUtil.checkEmailPolicy(currentUserZUID, user, emailId, true, "true".equals(uri.getAttribute("X--Ignore-ACL")))
					|| !isPrimary && !user.containsEmail(emailId) && !HandlerUtil.checkEmailPolicy(currentUserZUID, user, emailId, false, "true".equals(uri.getAttribute("X--Ignore-ACL"))))) {
						LOGGER.log(Level.FINE, "IAM DEBUGGGGG : API access denied for current user role");
						throw new IAMException(IAMException.IAMErrorCode.A103);
					}
				}
			}
			
		}
		
		
	}
	/**
	 * Accepts PUBLIC_KEY only if it passes the base64 check and parses as an X.509 certificate;
	 * every other path ends in Z105.
	 */
	public static Row checkVaildCertificate(HandlerInfo handlerInfo) throws Exception {
		Row row = handlerInfo.getRow();
		String publicKey = (String) row.get("PUBLIC_KEY");
		// The regex matches the two-character sequence backslash-n and turns it into a real line
		// break before parsing.
		publicKey = publicKey.replaceAll("\\\\n", "\n");
		if(!IAMUtil.checkIfBase64Encoded(publicKey)){
			throw new  IAMException(IAMException.IAMErrorCode.Z105);
		}
		
		if(IAMUtil.isValid(publicKey)){
			try {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				// The parsed certificate is discarded; only whether parsing succeeds matters, and
				// a failure is logged before falling through to Z105.
				cf.generateCertificate(new ByteArrayInputStream(publicKey.getBytes()));
				return handlerInfo.getRow();
			} catch (Exception e) {
				LOGGER.log(Level.WARNING,"Exception while updating certificate :",e);
			}
		}
		throw new  IAMException(IAMException.IAMErrorCode.Z105);
	}

	/**
	 * Generates a new SP certificate and private key when SAML logout is enabled without a
	 * certificate, or when the existing certificate fails checkCertificateExpiry. The new
	 * certificate, key and expiry time are written into the row that is returned.
	 */
	public static Row generateSAMLCertificate(HandlerInfo handlerInfo) throws Exception {
		Row row = handlerInfo.getRow();
		// IS_SAML_LOGOUT_ENABLED is unboxed, so it must be non-null on the row.
		boolean isSamlLogoutEnabled =  (boolean) row.get("IS_SAML_LOGOUT_ENABLED");
		String spCertificate = (String) row.get("SP_CERTIFICATE");
		if (((isSamlLogoutEnabled) && !IAMUtil.isValid(spCertificate))
				|| (IAMUtil.isValid(spCertificate) && !Util.checkCertificateExpiry(spCertificate))) {
			List<String> keylist = Util.generateCertificate();
			// A null or empty list leaves the row unchanged; index 0 holds the certificate and
			// index 1 the key.
			if (keylist != null && !keylist.isEmpty()) {
				String cert = keylist.get(0);
				String key = keylist.get(1);
				row.set("SP_CERTIFICATE", cert);
				row.set("SP_PRIVATE_KEY", key);
				X509Certificate cer = SamlSignatureUtil.getCertificate(cert);
				// getNotAfter() is stored as epoch milliseconds.
				row.set("SP_CERTIFICATE_EXPIRY_TIME", cer.getNotAfter().getTime());
			}

		}
		return handlerInfo.getRow();
	}

	/**
	 * Allows callers holding the IAMAdmininistrator role, or org admins of the account being
	 * changed; anyone else gets ACL01. The thread's current user is preferred, and the user looked
	 * up from the header ZUID (-1 without a header) is the fallback.
	 */
	public static Row checkRoleForSAML(HandlerInfo handlerInfo) throws Exception {
		URI uri=handlerInfo.getURI();
		AuthHeader authHeader = HandlerUtil.getCurrentAuthHeader(uri);
		long currentUserZUID = authHeader != null ? IAMUtil.getLong(authHeader.getZuid()) : -1l;
		User currentUser = IAMUtil.getCurrentUser() != null ? IAMUtil.getCurrentUser() : Util.USERAPI.getUser(currentUserZUID);
		String[] roles = { "IAMAdmininistrator" };
		if (Util.isUserinIAMRole(currentUser, roles)){
			return handlerInfo.getRow();
		}
		AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
		AccountsDataObject.IAMAccount account = ado.getIAMAccount();
		String zaid = (String) account.getZaid();
		// The account IDs are compared ignoring case.
		if(currentUser.isOrgAdmin() && currentUser.getZaid().equalsIgnoreCase(zaid))
		{
			return handlerInfo.getRow();
		}
		throw new IAMException(IAMException.IAMErrorCode.ACL01);
	}

	/**
	 * Maps the row's ZID to its org through getZOID. -1 means the user belongs to no org (JR106),
	 * and an org different from this account's gives JR105.
	 */
	public static Row checkOrgOfSamlUser(HandlerInfo handlerInfo) throws Exception {
		Row row = handlerInfo.getRow();
		Long zid = IAMUtil.getLong((String) row.get("ZID"));
		Long Zaid = Util.USERAPI.getZOID(zid);
		if (Zaid == -1) {
			throw new IAMException(IAMException.IAMErrorCode.JR106);
		}
		AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
		AccountsDataObject.IAMAccount account = ado.getIAMAccount();
		if (IAMUtil.getLong(account.getZaid()) != Zaid) {
			throw new IAMException(IAMException.IAMErrorCode.JR105);
		}
		return handlerInfo.getRow();
	}
	
}
