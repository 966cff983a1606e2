/*
 * Exposes a REST resource through which a partner creates a child organization and later links or
 * unlinks an existing organization to itself. create resolves the partner from an email or a
 * numeric id and checks it against the current user's ZOID. It then validates the new admin email,
 * posts a new ORG account whose parent is the partner, and optionally applies partner SAML
 * inheritance and issues a short-lived OAuth grant token for the new user. update resolves both
 * orgs the same way, requires both accounts to exist and be enabled, and sets or clears the child
 * account's parent zaid.
 */
package com.zoho.iam.webclient.handlers;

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

/**
 * Resource class to handle create the child org for the partners
 *
 */
public class ChildOrgResource extends ICRESTResourceHandler
{
	private static final Logger LOGGER = Logger.getLogger(ChildOrgResource.class.getName());
	/**
	 * Grant token lifetime in milliseconds: 5 * 60 * 1000 = 300000, or five minutes.
	 */
	private static final long PARTNERSAPI_GRANT_TOKEN_EXPIRY = 5L * 60L * 1000L;
	/**
	 * Account configuration key on the partner account whose value is the id of the OAuth client
	 * used to issue grant tokens.
	 */
	private static final String PARTNER_OAUTH_CLIENT = "childorg.create.clientId";
	/**
	 * Account configuration key on the partner account; grant tokens are issued only when its
	 * value is exactly "true".
	 */
	private static final String GRANT_TOKEN_PROVISION = "enable.granttoken.provision";
	
	@Override
	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException
	{
		try
		{
			String childOrgUserEmail = (String) resourceObject.get("childOrgEmail");
			String partnerEmailOrZoid =(String) resourceObject.get("partnerEmailOrZoid");
			// childOrgEmail, partnerEmailOrZoid and parentSamlUsage are required; if
			// parentSamlUsage is absent, unboxing it throws, and the generic catch below turns
			// that into a REST error.
			boolean parentSamlUsage = (Boolean) resourceObject.get("parentSamlUsage");
			boolean grantToken = resourceObject.has("granttoken") ? (Boolean) resourceObject.get("granttoken") : false;
			String userName = resourceObject.has("userName") ? (String) resourceObject.get("userName") : null;
			
			Long partnerZoid = null;
			try
			{
				// A value that parses as a long is taken as the partner ZOID directly; any other
				// value, such as an email, is looked up as a user, and that user's ZOID is used.
				partnerZoid = Long.parseLong(partnerEmailOrZoid);
			}
			catch(NumberFormatException e)
			{
				User partnerUser = Util.USERAPI.getUser(partnerEmailOrZoid);
				partnerZoid = partnerUser.getZOID();
			}
			// Only the signed-in user can act as the partner: the resolved id must match the ZOID
			// of the current request's user.
			if(partnerZoid != IAMUtil.getCurrentUser().getZOID())
			{
				throw new ICRESTException(ICRESTErrorCode.INVALID_ORG).addCustomAttribute("error","Request User does not belong to Parent Org ID");
			}
			
			WriteResourceObject wro = new WriteResourceObject(restURI);
			// A null or malformed email is rejected with U104; a valid one is lowercased so the
			// blocked-domain check, the existence check and the later user lookup all use one
			// form.
			if(childOrgUserEmail == null || !IAMUtil.isValidEmailId(childOrgUserEmail))
			{
				throw new IAMException(IAMException.IAMErrorCode.U104);
			}
			else
			{
				childOrgUserEmail = childOrgUserEmail.toLowerCase();
			}
			
			// Blocked domains are checked against both the local pattern and DCLUtil before any
			// account is created.
			if(IAMUtil.isEmailHavingBlockedEmailDomain(childOrgUserEmail) || DCLUtil.isBlockedEmailDomain(childOrgUserEmail))
			{
				throw new IAMException(IAMException.IAMErrorCode.U112, IAMUtil.getBlockedEmailDomainsPattern()+ " mail id cannot be added");
			}
			
			// An email that is already registered is refused with U106, so the new org always gets
			// a fresh user.
			if(Util.USERAPI.isEmailExist(childOrgUserEmail.toLowerCase()))
			{
				throw new IAMException(IAMException.IAMErrorCode.U106);
			}
			
			AccountsProto.Account.User.Builder userBuilder = AccountsProto.Account.User.newBuilder()
					.setUserStatus(1)
					.setUserRole(2);
			
			AccountsProto.Account.User.UserEmail userEmail = AccountsProto.Account.User.UserEmail.newBuilder()
					.setEmailId(childOrgUserEmail)
					.setIsPrimary(true)
					.setIsVerified(false)
					.build();
			userBuilder.addUserEmail(userEmail);
			
			String partnerZAID = String.valueOf(partnerZoid);
			// Setting the parent zaid to the partner's ZOID, as a string, is what ties the new ORG
			// account to the partner.
			AccountsProto.Account.Builder ab = AccountsProto.Account.newBuilder()
					.setAccountType(AccountsConstants.AccountType.ORG.name())
					.setIsEnabled(true)
					.setParentZaid(partnerZAID);
			
			ab.addUser(userBuilder);
			
			// The account is posted with send.mail set to true; the new org's ZOID is parsed from
			// the resource instance of the returned URI.
			URI ouri = Accounts.getAccountURI().addAttribute("send.mail", "true").POST(ab.build());
			Long zoid = Long.valueOf(ouri.getResourceInstance());
			
			// When requested, the child org's policy is set to inherit the partner's SAML
			// configuration; the outcome is reported as success or failure instead of aborting the
			// request.
			if(parentSamlUsage) {
				OrgPolicy orgPolicy = Util.ORGAPI.getOrgPolicy(zoid);
				orgPolicy.setPartnerSamlConfigInherited(true);
				boolean isInherited = Util.ORGAPI.updateOrgPolicy(zoid, orgPolicy);
				wro.addCustomProperty("parentSamlUsage", isInherited ? "success" : "failure");
			}
			wro.addCustomProperty("child_org_zoid", zoid);
			// The just-created user, found by the lowercased email, is the subject of any grant
			// token issued below.
			User createdUser = Util.USERAPI.getUser(childOrgUserEmail);
			// grant_token is added only when every step holds: the partner has enabled
			// provisioning, a valid client id is configured, the client exists and has scopes, and
			// default scopes can be derived; otherwise the property is silently left out.
			if(grantToken) {
				String enableGrant = "false";
				AccountsProto.Account.AccountConfiguration enableConf =  Accounts.getAccountConfigurationURI(partnerZAID, GRANT_TOKEN_PROVISION).GET();
				if(enableConf != null) {
					enableGrant = enableConf.getConfigValue();
				}
				if("true".equals(enableGrant)) {
				AccountsProto.Account.AccountConfiguration conf = RestProtoUtil.GET(Accounts.getAccountConfigurationURI(partnerZAID, PARTNER_OAUTH_CLIENT));
				if (conf != null)
		        {
		            String clientId = conf.getConfigValue();
		            if (Util.isValid(clientId))
		            {
						OAuthResourceProto.OAuthAppGroup.OAuthClient client = Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(clientId), clientId, false);
						
						if(client != null){
							List<OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientScopes> scopelist = client.getOAuthClientScopesList();
							if(scopelist != null && !scopelist.isEmpty())
							{
								String[] scopes = OAuthParams.initDefaultOAuthScopes(scopelist);
								if(scopes != null) {
									// The token is bound to the new user, the client's default
									// scopes and the current request, and expires after
									// PARTNERSAPI_GRANT_TOKEN_EXPIRY.
									String token = OAuth2Util.getGrantToken(createdUser, scopes, PARTNERSAPI_GRANT_TOKEN_EXPIRY, client, IAMUtil.getCurrentRequest(), null);
									wro.addCustomProperty("grant_token", token);
								}
							}
						}
					}
				}
				}
			}
			return wro;
		}
		catch (IAMException e)
		{
			LOGGER.log(Level.SEVERE, "Exception while creating child org", e);
			// An IAMException keeps its own error code and description in the REST error; any
			// other exception, including the ICRESTException thrown above, is wrapped by
			// getInstance.
			throw ICRESTException.getInstance(e).setCustomErrorMessage(e.getErrorDescription()).setCustomErrorCode(e.getErrorCode());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while creating child org", e);
			throw ICRESTException.getInstance(e);
		}
	}
	
	/**
	 * The identifier names the child org by ZOID or user email, and the body needs toRemove and
	 * partnerEmailOrZoid. The result reads "Success" only when the parent link actually changed.
	 */
	@Override
	public WriteResourceObject update(ICRESTUri uri, String identifier, ResourceObject resourceObject) throws ICRESTException
	{
		try
		{
			Long childOrgId = null;
			try
			{
				// Resolved the same way as the partner: a numeric value is the ZOID, and anything
				// else is looked up as a user.
				childOrgId = Long.parseLong(identifier);
			}
			catch(NumberFormatException e)
			{
				User childOrgUser = Util.USERAPI.getUser(identifier);
				childOrgId = childOrgUser.getZOID();
			}
			Org org = Util.ORGAPI.getOrg(childOrgId);
			if(org == null)
			{
				throw new ICRESTException(ICRESTErrorCode.INVALID_ORG, "Org is not present");
			}
			boolean toRemove = (Boolean) resourceObject.get("toRemove");
			Long partnerOrgId = null;
			String partnerEmail = (String) resourceObject.get("partnerEmailOrZoid");
			try
			{
				partnerOrgId = Long.parseLong(partnerEmail);
			}
			catch(NumberFormatException e)
			{
				User partnerUser = Util.USERAPI.getUser(partnerEmail);
				partnerOrgId = partnerUser.getZOID();
			}
			// The same ownership check as in create: the partner must be the current request's
			// user.
			if(partnerOrgId != IAMUtil.getCurrentUser().getZOID())
			{
				throw new ICRESTException(ICRESTErrorCode.INVALID_ORG).addCustomAttribute("error","Request User does not belong to Parent Org ID");
			}
			String userZaid = String.valueOf(childOrgId);
	 		String partnerZaid = String.valueOf(partnerOrgId);
			AccountsProto.Account acc = Accounts.getAccountURI(userZaid).GET();
			AccountsProto.Account partnerAcc = null;
			// Both accounts must exist and be enabled; the child is checked first, so its error is
			// the one reported when both fail.
			if(acc == null || !acc.getIsEnabled())
			{
				throw new ICRESTException(ICRESTErrorCode.INVALID_ORG, "child org account is not found or inactive");
			}
			partnerAcc = RestProtoUtil.GET(Accounts.getAccountURI(partnerZaid));
			if(partnerAcc == null || !partnerAcc.getIsEnabled())
			{
				throw new ICRESTException(ICRESTErrorCode.INVALID_ORG, "partner account is not found or inactive");
			}
			
			boolean isUpdated = false;
			if(toRemove)
			{
				// remove resource child org from partners account
				if(acc != null && AccountsConfiguration.PARTNER_ACCOUNT_TYPES.checkCommaSpearatedList(partnerAcc.getAccountType().toLowerCase(), false) && Util.isValid(acc.getParentZaid()) && acc.getParentZaid().equals(partnerZaid))
				{
					// Reached only when the partner's account type is in PARTNER_ACCOUNT_TYPES and
					// the child's current parent zaid equals this partner; the PUT then resets the
					// child's parent zaid.
					Accounts.getAccountURI(userZaid).PUT(AccountsProto.Account.newBuilder().setParentZaid("").build());
					isUpdated = true;
				}
			}
			else
			{
				// add resource child org to partners account
				if(AccountsConfiguration.PARTNER_ACCOUNT_TYPES.checkCommaSpearatedList(partnerAcc.getAccountType().toLowerCase(), false) && !AccountsConfiguration.PARTNER_ACCOUNT_TYPES.checkCommaSpearatedList(acc.getAccountType().toLowerCase(), false) && RestProtoUtil.checkPersonalAccount(acc) != -1 && !Util.isValid(acc.getParentZaid()))
				{
					// Reached only when the partner's type is a partner type, the child's is not,
					// checkPersonalAccount does not return -1, and the child has no parent yet.
					Accounts.getAccountURI(userZaid).PUT(AccountsProto.Account.newBuilder().setParentZaid(partnerZaid).build());
					isUpdated = true;
				}
			}
			
			WriteResourceObject wro = new WriteResourceObject(uri);
			// "Failure" means the preconditions for the change were not met and nothing was
			// written; it does not mean an error occurred.
			wro.addCustomProperty("Result", isUpdated ? "Success" : "Failure");
			return wro;
		}
		catch(Exception e)
		{
			// Every error, including the ICRESTExceptions thrown above, is logged and then
			// rethrown through getInstance.
			LOGGER.log(Level.SEVERE, "exception while updating the child org resource link", e);
			throw ICRESTException.getInstance(e);
		}
	}
}
