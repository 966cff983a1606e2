/*
 * Handles REST requests that create, link, unlink and delete child organizations under a partner
 * account. Each method first turns an identifier into a numeric id: a numeric string is parsed
 * directly, and any other string is looked up as a user's email. It then checks the calling user
 * against the partner before it changes anything. create builds a new org with one unverified
 * primary email and can also make it inherit the partner's SAML setup and return a grant token.
 * update sets or clears an existing org's parent link, and delete removes a single-user child org
 * together with its contact user.
 */
package com.zoho.accounts.webclient.handlers;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.OAuthParams;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.URI;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChildOrgResource extends ICRESTResourceHandler
{
	private static final Logger LOGGER = Logger.getLogger(ChildOrgResource.class.getName());
	/**
	 * Evaluates to 300000, and the L suffix keeps the multiplication in long arithmetic; it is
	 * passed as the expiry argument when a grant token is issued.
	 */
	private static final long PARTNERSAPI_GRANT_TOKEN_EXPIRY = 5*60*1000L;
	/**
	 * Partner configuration key whose value is the OAuth client id used to issue grant tokens for
	 * new child users.
	 */
	private static final String PARTNER_OAUTH_CLIENT = "childorg.create.clientId";
	/**
	 * Partner configuration key whose value must be exactly "true" before create issues any grant
	 * token.
	 */
	private static final String GRANT_TOKEN_PROVISION ="enable.granttoken.provision";
	/**
	 * Partner configuration key that, when "true" and SAML inheritance is requested, makes create
	 * set the child's change-primary-email policy to -1.
	 */
	private static final String CHANGE_EMAIL_RESTRICTION ="change.primary.email.restriction";

	public WriteResourceObject create( ICRESTUri restURI, ResourceObject resourceObject ) throws ICRESTException{
		try {
			String childOrgUserEmail = (String) resourceObject.get("childOrgEmail");
			String partnerEmailOrZoid = (String) resourceObject.get("partnerEmailOrZoid");
			// Unlike granttoken and userName, which fall back to false and null when absent,
			// parentSamlUsage is read and cast without a has() check.
			boolean parentSamlUsage = (boolean)resourceObject.get("parentSamlUsage");
			boolean grantToken = resourceObject.has("granttoken")?(Boolean)resourceObject.get("granttoken"):false;
			String pavMailID = resourceObject.has("userName")?(String)resourceObject.get("userName"):null;
			Long partnerZoid = null;
			try
			{
				partnerZoid = Long.parseLong(partnerEmailOrZoid);
			}
			catch (NumberFormatException nfe)
			{
				User partnerUser = Util.USERAPI.getUser(partnerEmailOrZoid);
				partnerZoid = partnerUser.getZOID();
			}
			// The resolved partner must be the caller, so a partner can only create child orgs
			// under its own id.
			if (partnerZoid != IAMUtil.getCurrentUser().getZOID()) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_ORG).addCustomAttribute("error", "Request User does not belong to Parent Org ID");
			}
			WriteResourceObject wro = new WriteResourceObject(restURI);
			if (childOrgUserEmail == null || !IAMUtil.isValidEmailId(childOrgUserEmail)) {
				throw new IAMException(IAMException.IAMErrorCode.U104);
			}
			// The lowercase form is used for the blocked-domain and existence checks, the stored
			// email and the later user lookup.
			childOrgUserEmail = childOrgUserEmail.toLowerCase();
			if (IAMUtil.isEmailHavingBlockedEmailDomain(childOrgUserEmail) || DCLUtil.isBlockedEmailDomain(childOrgUserEmail)) {
				throw new IAMException(IAMException.IAMErrorCode.U112, IAMUtil.getBlockedEmailDomainsPattern()+" mail id cannot be added");
			}
			if (Util.USERAPI.isEmailExist(childOrgUserEmail.toLowerCase())) {
				throw new IAMException(IAMException.IAMErrorCode.U106);
			}
			AccountsProto.Account.User.Builder userBuilder = AccountsProto.Account.User.newBuilder()
					.setUserStatus(1).setUserRole(2);
			AccountsProto.Account.User.UserEmail userEmail = AccountsProto.Account.User.UserEmail.newBuilder()
					.setEmailId(childOrgUserEmail).setIsPrimary(true).setIsVerified(false).build();
			userBuilder.addUserEmail(userEmail);
			String partnerZAID = String.valueOf(partnerZoid);
			AccountsProto.Account.Builder ab = AccountsProto.Account.newBuilder()
					.setAccountType(AccountsConstants.AccountType.ORG.name())
					.setIsEnabled(true).setParentZaid(partnerZAID);
			ab.addUser(userBuilder);
			// The account is posted with send.mail set to "true", and the returned URI's resource
			// instance is the new org's id, parsed below.
			URI ouri = Accounts.getAccountURI().addAttribute("send.mail", "true").POST(ab.build());
			// Fetched from the partner account but consulted only when SAML inheritance was
			// requested.
			AccountsProto.Account.AccountConfiguration restrictEmailChange = Accounts
					.getAccountConfigurationURI(partnerZAID, CHANGE_EMAIL_RESTRICTION).GET();
			Long zoid = Long.valueOf(ouri.getResourceInstance());
			if (parentSamlUsage) {
				if (restrictEmailChange != null && "true".equals(restrictEmailChange.getConfigValue())) {
					// The byte -1 becomes the string "-1" as the policy value.
					Util.ORGAPI.updateOrgPolicy(zoid.longValue(), OrgPolicy.Policy.CHANGE_PRIMARY_EMAIL.getName(),
							String.valueOf((byte) -1));
				}
				boolean isInherited = Util.ORGAPI.updateOrgPolicy(zoid.longValue(),OrgPolicy.Policy.INHERIT_PARTNER_SAML_CONFIG.getName(), String.valueOf(true));
				// Reports whether the inherit-SAML policy update returned true; the org is created
				// either way.
				wro.addCustomProperty("parentSamlUsage", isInherited?"success":"failure");
			}
			wro.addCustomProperty("child_org_zoid", zoid);
			// The new user is looked up by the lowercased email so a grant token can be issued for
			// it.
			User createdUser = Util.USERAPI.getUser(childOrgUserEmail);
			// A token is added only when every check passes: the request asked for it,
			// provisioning is "true", the client id is valid, the client exists, it has scopes,
			// and default scopes resolve. Any failed check just leaves grant_token out of the
			// response, with no error.
			if (grantToken) {
				String enableGrant = "false";
				AccountsProto.Account.AccountConfiguration enableConf = Accounts
						.getAccountConfigurationURI(partnerZAID, GRANT_TOKEN_PROVISION).GET();
				if (enableConf != null) {
					enableGrant = enableConf.getConfigValue();
				}
				if ("true".equals(enableGrant)) {
					AccountsProto.Account.AccountConfiguration conf = RestProtoUtil
							.GET(Accounts.getAccountConfigurationURI(partnerZAID, PARTNER_OAUTH_CLIENT));
					if (conf!=null) {
						String clientId = conf.getConfigValue();
						if (Util.isValid(clientId)) {
							OAuthResourceProto.OAuthAppGroup.OAuthClient client = Util.oAuthInternalAPI
									.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(clientId), clientId, false);
							if (client != null) {
								List<OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientScopes> scopelist = client
										.getOAuthClientScopesList();
								if (scopelist != null && !scopelist.isEmpty()) {
									String[] scopes = OAuthParams.initDefaultOAuthScopes(scopelist);
									if (scopes != null) {
										String token = OAuth2Util.getGrantToken(createdUser, scopes,
												PARTNERSAPI_GRANT_TOKEN_EXPIRY, client, IAMUtil.getCurrentRequest(),
												null);
										wro.addCustomProperty("grant_token", token);
									}
								}
							}
						}
					}
				}
			}
			return wro;
		}catch(IAMException e){
			LOGGER.log(Level.SEVERE,"Exception while creating child org", e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorMessage(e.getErrorDescription()).setCustomErrorCode(e.getErrorCode());
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while creating child org", e);
			throw ICRESTException.getInstance(e);
		}
	}
	
	/**
	 * Failing a link or unlink condition returns "Failure" in the Result property rather than an
	 * error; only missing or disabled accounts and a caller mismatch throw.
	 */
	@Override
	public WriteResourceObject update(ICRESTUri uri, String identifier, ResourceObject resourceObject) throws ICRESTException
	{
		try
		{
			Long childOrgId = null;
			try
			{
				childOrgId = Long.parseLong(identifier);
			}
			catch (NumberFormatException nfe)
			{
				User childOrgUser = Util.USERAPI.getUser(identifier);
				childOrgId = childOrgUser.getZOID();
			}
			Org org = Util.ORGAPI.getOrg(childOrgId);
			if (org == null) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_ORG, "Org is not present");
			}
			// toRemove is read and unboxed without a has() check.
			boolean toRemove = (Boolean) resourceObject.get("toRemove");
			Long partnerOrgId = null;
			String partnerEmail = (String) resourceObject.get("partnerEmailOrZoid");
			try
			{
				partnerOrgId = Long.parseLong(partnerEmail);
			}
			catch (NumberFormatException nfe)
			{
				User partnerUser = Util.USERAPI.getUser(partnerEmail);
				partnerOrgId = partnerUser.getZOID();
			}
			// As in create, the caller must be the partner named in the request body.
			if (partnerOrgId != IAMUtil.getCurrentUser().getZOID()) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_ORG).addCustomAttribute("error", "Request User does not belong to Parent Org ID");
			}
			String userZaid = String.valueOf(childOrgId), partnerZaid = String.valueOf(partnerOrgId);
			AccountsProto.Account acc = Accounts.getAccountURI(userZaid).GET();
			AccountsProto.Account partnerAcc = null;
			// Both the child and the partner account must exist and be enabled before the link is
			// changed.
			if((acc==null) || (!acc.getIsEnabled())){
				throw new ICRESTException(ICRESTErrorCode.INVALID_ORG,"child org account is not found or inactive");
			}
			partnerAcc = Accounts.getAccountURI(partnerZaid).GET();
			if(partnerAcc==null || (!partnerAcc.getIsEnabled())){
				throw new ICRESTException(ICRESTErrorCode.INVALID_ORG,"partner account is not found or inactive");
			}
			boolean isUpdated = false;
			if (toRemove) 
			{
				// Unlinking needs a partner whose type is listed in PARTNER_ACCOUNT_TYPES and a
				// child whose current parent is exactly this partner.
				if (acc != null && (AccountsConfiguration.PARTNER_ACCOUNT_TYPES.checkCommaSpearatedList(partnerAcc.getAccountType().toLowerCase(), false) && Util.isValid(acc.getParentZaid())) && (acc.getParentZaid().equals(partnerZaid))) {
					// An empty string is written as the parent zaid to clear the link.
					Accounts.getAccountURI(userZaid).PUT(AccountsProto.Account.newBuilder().setParentZaid("").build());
					isUpdated = true;
				}
			}
			else if (AccountsConfiguration.PARTNER_ACCOUNT_TYPES.checkCommaSpearatedList(partnerAcc.getAccountType().toLowerCase(), false) && (!AccountsConfiguration.PARTNER_ACCOUNT_TYPES.checkCommaSpearatedList(acc.getAccountType().toLowerCase(), false)) && RestProtoUtil.checkPersonalAccount(acc) != -1 && !Util.isValid(acc.getParentZaid())){
				Accounts.getAccountURI(userZaid).PUT(AccountsProto.Account.newBuilder().setParentZaid(partnerZaid).build());
				isUpdated = true;
			}
			WriteResourceObject wro = new WriteResourceObject(uri);
			wro.addCustomProperty("Result", (isUpdated ? "Success" : "Failure"));
			return wro;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE,"exception while updating the child org resource link", e);
			throw ICRESTException.getInstance(e);
		}
	}
	
	/**
	 * Permission comes from the parent ZAID stored on the org, compared with the caller's zaid,
	 * rather than from anything in the request.
	 */
	public boolean delete(ICRESTUri uri, String identifier) throws ICRESTException 
	{
		try
		{
			boolean isDeleted = false;
			Long childOrgId = null;
			String partnerZaid = null;
			User currentUser = IAMUtil.getCurrentUser();
			try
			{
				childOrgId = Long.parseLong(identifier);
			}
			catch (NumberFormatException nfe)
			{
				User childOrgUser = Util.USERAPI.getUser(identifier);
				childOrgId = childOrgUser.getZOID();
			}
			Org org = Util.ORGAPI.getOrg(childOrgId);
			if (org == null) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_ORG).setCustomErrorMessage("Org is not present");
			}
			partnerZaid = String.valueOf(org.getParentZAID());
			if (!(currentUser.getZaid()).equals(partnerZaid)) {
				throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION).setCustomErrorMessage("This action limited to the partner user");
			}
			// An org with more than one user is refused, so deleting the org and then its contact
			// user removes the whole child org.
			AccountsProto.Account.User[] user = Accounts.getUserURI(childOrgId).GETS();
			if (user.length > 1) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_ORG).setCustomErrorMessage("Org has more than 1 user");
			}
			Long zuid = org.getOrgContact();
			// A contact user in a paid subscription blocks deletion with U124.
			if(Util.isUserInPaidSubscription(zuid)){
				throw new IAMException(IAMException.IAMErrorCode.U124);
			}
			// The contact user is deleted only after org deletion succeeds, so the method returns
			// false if the org delete fails.
			boolean isOrgDeleted = Util.ORGAPI.deleteOrg(childOrgId, true);
			if (isOrgDeleted) {
				isDeleted = Util.USERAPI.deleteUser(zuid);
			}
			return isDeleted;
		}catch(IAMException e){
			LOGGER.log(Level.SEVERE,"Exception while deleting the child org", e);
			// Unlike create, the IAMException itself goes through getInstance, and its description
			// and code then replace the message and code.
			throw ICRESTException.getInstance(e).setCustomErrorMessage(e.getErrorDescription()).setCustomErrorCode(e.getErrorCode());
		}
		catch (Exception e){
			LOGGER.log(Level.SEVERE,"Exception while deleting the child org", e);
			throw ICRESTException.getInstance(e);
		}
	}
}
