package com.adventnet.iam;

import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.IAMAPIAccessHandler;
import com.zoho.accounts.TemplateMessageProto;
import com.zoho.resource.ResourceException;

import java.util.List;

import org.json.JSONObject;

public interface ClientPortalAPI extends ClientPortalAPIAgentCache
{

	/**
	 * Replaces a user's address from oldEmail to newEmail; the inactiveOld flag decides whether
	 * the record under oldZuid is left inactive afterwards.
	 */
	public boolean updateUserEmailAddress(String clientId, String oldEmail, String newEmail, String oldZuid, boolean inactiveOld) throws IAMException;

	/**
	 * Stores one key and value pair of portal configuration; getClientPortalConfiguration reads
	 * the value back by the same key.
	 */
	public boolean addClientPortalConfiguration(String cliendId, String key, String value) throws IAMException;
	/**
	 * Adds an extra address to the user zuid within orgId; isPrimary marks whether that address is
	 * to become the primary one.
	 */
	public boolean addSecondaryEmail(String cliendId, String email, String zuid, String orgId, boolean isPrimary) throws IAMException;

	/**
	 * The misspelt name is part of the interface contract, so renaming it breaks every
	 * implementation and caller.
	 */
	public boolean upatePrimaryEmail(String clientId, String zuid, String email) throws IAMException;
	
	/**
	 * The user is given as a numeric userId here, while most other methods take zuid as a String.
	 */
	public boolean changePassword(String clientId, long userId, String currentPassword, String newPassword) throws IAMException; 
	
	/**
	 * Enables SAML login for the given client
	 */
	public boolean addClientSAMLAuth(String clientId, String entityId, String name, String loginURL, String certificate_fingerprint, String signature_algorightm, boolean enable_auto_region) throws IAMException;

	/**
	 * Enables SAML login for the given client
	 */
	public boolean addClientSAMLAuth(String clientId, String entityId, String name, String loginURL, String certificate_fingerprint, String signature_algorightm, boolean enable_auto_region, String logoutURL) throws IAMException;

	/**
	 * Enables SAML login for the given client
	 */
	public boolean addClientSAMLAuth(String clientId, String entityId, String name, String loginURL, String certificate_fingerprint, String signature_algorightm) throws IAMException;
	/**
	 * Disables SAML login for the given client.
	 */
	public boolean deleteClientSAMLAuth(String clientId) throws IAMException;
	
	/**
	 * Updates the SAML config for the given client.
	 */
	public boolean updateClientSAMLAuth(String clientId, String entityId, String name, String loginURL, String certificate_fingerprint, String signature_algorightm, boolean enable_auto_region) throws IAMException;

	/**
	 * Updates the SAML config for the given client.
	 */
	public boolean updateClientSAMLAuth(String clientId, String entityId, String name, String loginURL, String certificate_fingerprint, String signature_algorightm) throws IAMException;

	/**
	 * Turns SAML login for the client on or off; the other addClientSAMLAuth and
	 * updateClientSAMLAuth calls set up the configuration itself.
	 */
	public boolean updateSAMLstatus(String clientId, boolean status) throws IAMException;

	/**
	 * The enable, disable and update calls for the password policy come as a set;
	 * getPortalPasswordPolicy reads back what they store.
	 */
	public boolean enablePasswordpolicy(String clientId, PasswordPolicy passwordpolicy) throws IAMException;
	
	public boolean disablePasswordpolicy(String clientId) throws IAMException;
	
	public boolean updatePasswordpolicy(String clientId, PasswordPolicy passwordpolicy) throws IAMException;
	
	/**
	 * Returns whether pwd matches the stored password of user zuid within this client portal.
	 */
	public boolean verifyClientPassword(String clientId, String zuid, String pwd) throws IAMException;
	
	public boolean deleteOAuthClientId(String clientId, String oauthClientId) throws IAMException;
	
	/**
	 * fedType picks the federation provider; disableThirdPartyFederation must be passed the same
	 * value to undo this call.
	 */
	public boolean enableThirdPartyFederation(String clientId, String enabledFor, String federationScope, int fedType) throws IAMException;
	
	public boolean disableThirdPartyFederation(String clientId, int fedType) throws IAMException ;
	
	/**
	 * The four-argument overload below adds the enableAutoRegister flag and takes the domain as
	 * ssoDomain.
	 */
	public boolean enableZohoAuth(String clientId, String enabledFor, String loginDomain) throws IAMException;

	public boolean enableZohoAuth(String clientId, String enabledFor, String ssoDomain, boolean enableAutoRegister) throws IAMException;
	
	public boolean disableZohoAuth(String clientId) throws IAMException;
		
	/**
	 * Changes the redirect URL of an OAuth client already registered for clientZid within orgId.
	 */
	public boolean updateOAuthClientRedirectURL(String clientId, String oauthRedirectURL, String clientZid, String orgId) throws IAMException;
		
	/**
	 * This would be used to greet and create the account for the very first admin of the IAMPortal/Client
	 * 
	 * @param clientId
	 * @param firstName
	 * @param lastName
	 * @param emailId
	 * @return whether adding the user is successful or not
	 */
	public boolean addUser(String clientId, String firstName, String lastName, String emailId, String password, String mobile, String language) throws IAMException;
	
	
	/**
	 * This would be used to greet and create the account for the very first admin of the IAMPortal/Client
	 * 
	 * @param clientId
	 * @param firstName
	 * @param lastName
	 * @param emailId
	 */
	public String addUser(String clientId, String firstName, String lastName, String emailId, String password, String mobile, String countryCode,  String language, String timeZone,String address,String displayName,String city,boolean sendWelcomeMail) throws IAMException;

	/**
	 * This would be used to add admins to the IAMPortal/Client and assistant also to add admins to the IAMPort/Client
	 * 
	 * @param clientId
	 * @param zuid
	 * @return whether adding the user is successful or not
	 */
	public boolean addPortalAdminUser(String clientId, String zuid, int role) throws IAMException;
	
	/**
	 * role takes the same int role codes as addPortalAdminUser and getPortalAdminUserRole.
	 */
	public boolean updatePortalAdminUserRole(String clientId, String zuid, int role) throws IAMException; 
	
	
	public boolean deletePortalAdminUser(String clientId, String zuid) throws IAMException; 
	
	
	/**
	 * st is the new status of the portal; deleteClientPortal, by contrast, removes the portal
	 * outright.
	 */
	public boolean updatePortalstatus(String clientId, boolean st)  throws IAMException; 
	
	public boolean deleteClientPortal(String clientId) throws IAMException;
	
	public boolean deleteUser(String clientId, String zuid) throws IAMException;

	/**
	 * Bulk form of deleteUser; the single boolean result does not say which zuids failed.
	 */
	public boolean deleteUsers(String clientId, String[] zuids) throws IAMException;
	
	/**
	 * value is an untyped Object, so its expected type depends on the policy name given.
	 */
	public boolean changePolicyConfiguration(String clientId, String name, Object value) throws IAMException;
	
	/**
	 * Replaces the client's default scope list with the scopes given, rather than adding to it.
	 */
	public boolean updateDefaultScopesToClient(String clientId, String[] scopes) throws IAMException;
	
	/**
	 * Replaces the JS domain list for the client with domains.
	 */
	public boolean updateJSDomain(String clientID, String[] domains) throws IAMException;
	
	/**
	 * Unlike the other methods here, clientId comes last in the argument list.
	 */
	public boolean updateAccountName(String accountName, String name, String clientId) throws IAMException;
	
	/**
	 * Sends the invitation to emailId again, passing the name and mobile along with it.
	 */
	public boolean reinviteUser(String clientId, String orgId, String emailId, String firstName, String lastName, String mobile) throws IAMException;

	/**
	 * The old mobile and country code are passed together with the new pair, so the current values
	 * must be known before calling.
	 */
	public boolean updateUserMobile(String clientId, String orgId, String zuid, String oldMobile, String oldCountryCode, String newMobile, String newCountryCode) throws IAMException;
	
	/**
	 * This would  be used to create a new AppAccount for the IAMProxy downstream application.
	 * 
	 * @return a VOMap of response params
	 */
	public VOMap<String> addNewOAuthClient(String clientID, String user_id, String oauthRedirectURL, String clientZid, String orgId, String[] scopeParams, String[] grantTypeParams, String[] responseTypeParams, int region) throws IAMException;

	/**
	 * Overload without orgId or response types; the sibling overloads take responseTypeParams,
	 * orgId, or both.
	 */
	public VOMap<String> addNewOAuthClient(String clientID, String user_id, String oauthRedirectURL, String clientZid, String[] scopeParams, String[] grantTypeParams, int region) throws IAMException;

	/**
	 * Same as the overload above with responseTypeParams added.
	 */
	public VOMap<String> addNewOAuthClient(String clientID, String user_id, String oauthRedirectURL, String clientZid, String[] scopeParams, String[] grantTypeParams, String[] responseTypeParams, int region) throws IAMException;
	
	/**
	 * Overload with no grant types and no region.
	 */
	public VOMap<String> addNewOAuthClient(String clientID, String user_id, String oauthRedirectURL, String clientZid, String orgId, String[] scopeParams) throws IAMException;
	
	/**
	 * federationType takes the same codes as fedType in enableThirdPartyFederation.
	 */
	public boolean addFederationLoginCustomScopes(String clientId, List<String> scopes, int federationType) throws IAMException;
	
	/**
	 * Widest SAML overload; it adds the NameID policy format and an attribute mapping sent as
	 * JSON.
	 */
	public boolean addClientSAMLAuth(String clientId, String entityId, String name, String loginURL, String certificate_fingerprint, String signature_algorightm, boolean enable_auto_region, String nameIdPolicyFormat, JSONObject attributeMapping) throws IAMException;
			
	/**
	 * To get configuration of Client Portal of an IAM Client Portal user
	 *  
	 * @param clientId
	 * @param configName
	 * @return configuration value
	 */
	@IAMProxy.ProxyThreadLocalStore
	public String getClientPortalConfiguration(String clientId, String configName) throws IAMException;
	
	/**
	 * Returns the SAML settings as a protobuf message rather than a plain value object.
	 */
	@IAMProxy.ProxyThreadLocalStore
	public AccountsProto.Account.AuthDomain.Saml getClientSAMLAuthConfig(String clientId) throws IAMException;

	/**
	 * Agent-side batch fetch; it matches getUsers in ClientPortalAPIAgentCache.
	 */
	@IAMAPIAccessHandler.IAMAgentAPI
	public List<User> _getUsers(String clientId, String[] partialClientUserIds) throws IAMException;
	 
	/**
	 * The restrict role marks this and the following orgId-based calls; they take orgId as an int
	 * where other methods take a String.
	 */
	@IAMAPIAccessHandler.RoleConfig("restrict")
	public String createPortal(int orgId, String portalName, String portalURL, String language) throws IAMException;

	/**
	 * message is the template used for the invitation mail.
	 */
	@IAMAPIAccessHandler.RoleConfig("restrict")
	public boolean inviteUser(int orgId, String clientId, String email, String password, TemplateMessageProto.TemplateMessage message) throws IAMException;

	/**
	 * The lowercase name keeps this apart from the addUser overloads; it takes orgId, a zuid and a
	 * login message template as well.
	 */
	@IAMAPIAccessHandler.RoleConfig("restrict")
	public String adduser(int orgId, String clientId, String firstName, String lastName, String emailId, String password, String mobile, String countryCode, String language, String timezone,String address ,String displayName,String city, String zuid,TemplateMessageProto.TemplateMessage loginMsgTemp,boolean sendWelcomeMail) throws IAMException;

	/**
	 * Overload by orgId; it can also throw ResourceException, which the String-only deleteUser
	 * does not declare.
	 */
	@IAMAPIAccessHandler.RoleConfig("restrict")
	public boolean deleteUser(int orgId, String clientId, String zuid) throws IAMException, ResourceException;

	/**
	 * enable true activates the user and false deactivates the user.
	 */
	@IAMAPIAccessHandler.RoleConfig("restrict")
	public boolean changeUserStatus(int orgId, String clientId, String zuid, boolean enable) throws IAMException, ResourceException;

	/**
	 * Sets the app account template shown on the given screen for this client; it has no access
	 * annotation.
	 */
	boolean updateAppAccountTemplate(int orgId, String clientId, AccountsConstants.Screen screen, AccountsProto.Account.AppAccount.Template template) throws IAMException;
	
	
}
