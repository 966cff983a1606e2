package com.adventnet.iam;

import com.adventnet.iam.iterators.MessageIterator;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.IAMAPIAccessHandler;
import com.zoho.resource.ResourceException;

import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.json.JSONObject;

/**
 * Provides various APIs to manage Application Accounts, Serivces of Application Accounts & its Members
 */
public interface AppAccountAPI extends AppAccountAPIAgentCache {

	/**
	 * Leading-underscore methods carry the agent annotation. Unlike most mutators here, they
	 * return proto lists for a batch of ids in one call.
	 */
	@IAMAPIAccessHandler.IAMAgentAPI
	public List<AccountsProto.Account.AppAccount> _getAppAccounts(int serviceid,Long[] zaaids)throws IAMException;

	/**
	 * Same id batch as the method above, but the name says credentials. Keep the two apart so
	 * callers that need credentials don't get the plain account list.
	 */
	@IAMAPIAccessHandler.IAMAgentAPI
	public List<AccountsProto.Account.AppAccount> _getAppAccountsCredentails(int serviceid,Long[] zaaids)throws IAMException;

	/**
	 * Looks up services by owner zoid and a list of service names. The overload at the later line
	 * adds a zaaid to narrow to one account.
	 */
	@IAMAPIAccessHandler.IAMAgentAPI
	public List<AccountsProto.Account.AppAccount.AppAccountService> _getAppAccountServices(int serviceid,long zoid,String[] serviceNames) throws IAMException;

	/**
	 * Returns member entries for one zuid across the given service names, scoped by zoid rather
	 * than zaaid.
	 */
	@IAMAPIAccessHandler.IAMAgentAPI
	public List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> _getAccountMember(int serviceid,long zoid, long zuid,String[] serviceNames) throws IAMException;


	/**
	 * Overloads the zoid form with an extra long zaaid. Argument order is serviceId, zoid, zaaid,
	 * so swapping the two longs still compiles but queries the wrong ids.
	 */
	@IAMAPIAccessHandler.IAMAgentAPI
	public List<AccountsProto.Account.AppAccount.AppAccountService> _getAppAccountServices(int serviceId, long zoid,long zaaid, String[] serviceNames) throws IAMException;
	
	/**
	 * Use this API to add an email address to an Application Account. This email can be used for sign in to the account.
	 * <br><br>
	 * <b>Examples</b>
	 * <pre>
	 * boolean status = IAMUtil.getAppAccountAPI().addAppAccountEmail(serviceid, zaaid, "username@domain.com");
	 * </pre>
	 * @param serviceid Id of the Service
	 * @param zaaid Id of the Application Account
	 * @param emailAddress Email address to be added to the Application Account
	 * @return true - if action is performed else false
	 * @throws IAMException
	 *  throws following error codes
	 *  <ul>
	 *  	<li>1101 (MANDATORY_PARAMS_MISSING)</li>
	 *  	<li>1104 (Invalid Parameter(s))</li>
	 *  	<li>1114 (Forbidden Request)</li>
	 *  	<li>1155 (Domain Not Associated)</li>
	 *  	<li>1166 (Request Completely Processed But a Non Ideal Case Happens)</li>
	 *  	<li>1280 (Email Already Exists)</li>
	 *  	<li>1403 (Scope Not Found)</li>
	 *  	<li>1404 (Requested Resource Not Found)</li>
	 *  	<li>10005 (Invalid Application Account ID)</li>
	 *  	<li>30011 (Authenticated User Not Associated with Application Account)</li>
	 * </ul>
	 */
	public boolean addAppAccountEmail(int serviceid,long zaaid,String emailAddress) throws IAMException;

	/**
	 * Use this API to add email address to an Application Account, which you can use either as primary or secondary email address.
	 * <br><br>
	 * <b>Examples</b>
	 * <pre>
	 * boolean status = IAMUtil.getAppAccountAPI().addAppAccountEmail(serviceid, zaaid, "username@domain.com","PRIMARY EMAIL");
	 * </pre>
	 * @param serviceid Id of the Service
	 * @param zaaid Id of the Application Account
	 * @param emailAddress Email address to be added to the Application Account
	 * @param emailtype Values will be either PRIMARY EMAIL,SECONDARY EMAIL,INVOICE EMAIL,PAYMENT REMINDER EMAIL
	 * @return true - if action is performed else false
	 * @throws IAMException
	 * throws following error codes
	 * <ul>
	 * <li>1101 (MANDATORY_PARAMS_MISSING)</li>
	 * <li>1104 (Invalid Parameter(s))</li>
	 * <li>1114 (Forbidden Request)</li>
	 * <li>1155 (Domain Not Associated)</li>
	 * <li>1166 (Request Completely Processed But a Non Ideal Case Happens)</li>
	 * <li>1280 (Email Already Exists)</li>
	 * <li>1403 (Scope Not Found)</li>
	 * <li>1404 (Requested Resource Not Found)</li>
	 * <li>10005 (Invalid Application Account ID)</li>
	 * <li>30011 (Authenticated User Not Associated with Application Account)</li>
	 * </ul>
	 */
	public boolean addAppAccountEmail(int serviceid,long zaaid,String emailAddress,String emailtype) throws IAMException;

	/**
	 * Use this API to delete an email address associated with an Application Account
	 * <br><br>
	 * <b>Examples</b>
	 * <pre>
	 * boolean status = IAMUtil.getAppAccountAPI().deleteAppAccountEmail(serviceid, zaaid, "username@domain.com");
	 * </pre>
	 * @param serviceid Id of the Service
	 * @param zaaid Id of the Application Account
	 * @param emailAddress Email address to be deleted from the Application Account
	 * @return true - if action is performed else false
	 * @throws IAMException
	 * throws following error codes
	 * <ul>
	 * <li>1101 (MANDATORY_PARAMS_MISSING)</li>
	 * <li>1104 (Invalid Parameter(s))</li>
	 * <li>1114 (Forbidden Request)</li>
	 * <li>1166 (Request Completely Processed But a Non Ideal Case Happens)</li>
	 * <li>1403 (Scope Not Found)</li>
	 * <li>1404 (Requested Resource Not Found)</li>
	 * <li>10005 (Invalid Application Account ID)</li>
	 * </ul>
	 */
	public boolean deleteAppAccountEmail(int serviceid,long zaaid,String emailAddress) throws IAMException;

	/**
	 * Use this API to reset sign in password of the given Application Account
	 * <br><br>
	 * <b>Examples</b>
	 * <pre>
	 * boolean status = IAMUtil.getAppAccountAPI().resetAppAccountPassword(serviceid, zaaid, encryptedPassword);
	 * </pre>
	 * @param serviceid Id of the Service
	 * @param zaaid Id of the Application Account
	 * @param encryptedPassword Encrypted Password
	 * @return true - if action is performed else false
	 * @throws IAMException
	 * throws following error codes
	 * <ul>
	 * <li>1101 (MANDATORY_PARAMS_MISSING)</li>
	 * <li>1104 (Invalid Parameter(s))</li>
	 * <li>1114 (Forbidden Request)</li>
	 * <li>1166 (Request Completely Processed But a Non Ideal Case Happens)</li>
	 * <li>1403 (Scope Not Found)</li>
	 * <li>1404 (Requested Resource Not Found)</li>
	 * <li>10005 (Invalid Application Account ID)</li>
	 * </ul>
	 */
	public boolean resetAppAccountPassword(int serviceid,long zaaid,String encryptedPassword) throws IAMException;

	/**
	 * Use this API to create an application account. This API is used by our services, whenever it is required to create an application account.
	 * @param serviceid Id of the Service
	 * @param orgName Name of the Organization to which this Application Account should be matched with
	 * @param createdBy Creator(zoid) of this Application Account
	 * @param screenName Name under which Application Account is registered with
	 * @param displayName Display Name of the Application Account
	 * @param description Description about this Application Account
	 * @param isActive should this Application Account be activated on creation
	 * @param orgType Should be string representation of Organization Types <br>
	 * @return zaaid of created the Operation - if action is performed
	 * @throws IAMException
	 * throws following error codes
	 * <ul>
	 * <li>1000 (Invalid Value String to Integer Conversion)</li>
	 * <li>1001 (Invalid Query Parameter)</li>
	 * <li>1005 (Screen Name Is Not Accessible)</li>
	 * <li>1100 (Duplicate Entry Encountered in the Request)</li>
	 * <li>1101 (MANDATORY_PARAMS_MISSING)</li>
	 * <li>1104 (Invalid Parameter(s))</li>
	 * <li>1105 (Input Data Exceeds Max Length)</li>
	 * <li>1132 (Invalid Data Type for Value)</li>
	 * <li>1166 (Request Completely Processed But a Non Ideal Case Happens)</li>
	 * <li>1403 (Scope Not Found)</li>
	 * <li>1404 (Requested Resource Not Found)</li>
	 * <li>10002 (Zoid is Not Associated to the Given Email Address)</li>
	 * <li>10004 (Email Address is Mapped to Other User)</li>
	 * <li>10005 (Invalid Application Account ID)</li>
	 * </ul>
	 */

	public long createAppAccount(int serviceid,String orgName,long createdBy,String screenName,String displayName,String description,boolean isActive,String orgType,int iamOrgType,int environment) throws IAMException;

	/**
	 * Use this API to create an application account.
	 * @param serviceid Id of the Service to be created
	 * @param orgName Name of the Organization to which this Application Account should be matched with
	 * @param createdBy Creator(zoid) of this Application Account
	 * @param screenName Display Name of the Application Account created
	 * @param displayName Display Name of the Application Account created
	 * @param description Description about this Application Account created
	 * @param isActive should this Application Account be activated on creation
	 * @param orgType Should be string representation of Organization Types <br>
	 * <ul>
	 * 	<li>Zoho (zoho)</li>
	 * 	<li>Google (g)</li>
	 *  <li>S company (scompany)</li>
	 *  <li>Other organizations (sandbox)</li>
	 *  <li>Other Apps (generaldomains)</li>
	 *  </ul>
	 * @return zaaid of created the Operation - if action is performed
	 * @throws IAMException
	 * throws following error codes
	 * <ul>
	 * <li>1000 (Invalid Value String to Integer Conversion)</li>
	 * <li>1001 (Invalid Query Parameter)</li>
	 * <li>1005 (Screen Name Is Not Accessible)</li>
	 * <li>1100 (Duplicate Entry Encountered in the Request)</li>
	 * <li>1101 (MANDATORY_PARAMS_MISSING)</li>
	 * <li>1104 (Invalid Parameter(s))</li>
	 * <li>1105 (Input Data Exceeds Max Length)</li>
	 * <li>1132 (Invalid Data Type for Value)</li>
	 * <li>1166 (Request Completely Processed But a Non Ideal Case Happens)</li>
	 * <li>1403 (Scope Not Found)</li>
	 * <li>1404 (Requested Resource Not Found)</li>
	 * <li>10002 (Zoid is Not Associated to the Given Email Address)</li>
	 * <li>10004 (Email Address is Mapped to Other User)</li>
	 * <li>10005 (Invalid Application Account ID)</li>
	 * </ul>
	 */
	public long createAppAccount(int serviceid,String orgName,long createdBy,String screenName,String displayName,String description,boolean isActive,String orgType) throws IAMException;

	/**
	 * Use this API to activate or deactivcte an Account.
	 * <pre>
	 * boolean status = IAMUtil.getAppAccountAPI().changeAppAccountStatus(serviceid,zaaid,"ZohoMail",AccountsConstants.ACCOUNT_ACTIVE);
	 * </pre>
	 * @param serviceid Id of the Service
	 * @param zaaid ZAAID of the Application Account to be activated / deactivated
	 * @throws IAMException
	 * throws following error
	 * <ul>
	 * <li>1101 (MANDATORY_PARAMS_MISSING)</li>
	 * <li>1104 (Invalid Parameter(s))</li>
	 * <li>1114 (Forbidden Request)</li>
	 * <li>1166 (Request Completely Processed But a Non Ideal Case Happens)</li>
	 * <li>1403 (Scope Not Found)</li>
	 * <li>1404 (Requested Resource Not Found)</li>
	 * <li>10005 (Invalid Application Account ID)</li>
	 * </ul>
	 */
	public boolean changeAppAccountStatus(int serviceid,long zaaid,String serviceName,int status) throws IAMException;

	/**
	 * @deprecated
	 */
	public boolean changeAppAccountServiceStatus(int serviceid,long zaaid,String serviceName,int status) throws IAMException;

	/**
	 * Creates an Application Account service and is associated with the corresponding Application Account. This API facilitates an authenticated to
	 * access the service through an OAuth token of the Application Account.
	 * <br><br>
	 * <b>Examples</b>
	 * <pre>
	 * boolean status = IAMUtil.getAppAccountAPI().associateAppAccountToApp(serviceid, zaaid,zuid, ZC.ZOHOMAIL, true, AccountsConstants.ACTIVATION_TYPE_ENABLE);
	 * </pre>
	 * @param serviceid Id of the Service
	 * @param zaaid ZAAID of the Application Account
	 * @param zuid ZUID of the current authenticated user
	 * @param serviceName Name of the service whose service need to be created. Can be ACCOUNT_TYPE_ZOHOMAIL,ACCOUNT_TYPE_ZOHODOCS
	 * @param allowed Is service specific operations are permitted for this user
	 * @param type should either ACTIVATION_TYPE_ENABLE or ACTIVATION_TYPE_DISABLE
	 * @throws IAMException
	 * throws following errorcodes
	 * <ul>
	 * <li>1101 (MANDATORY_PARAMS_MISSING)</li>
	 * <li>1104 (Invalid Parameter(s))</li>
	 * <li>1114 (Forbidden Request)</li>
	 * <li>1166 (Request Completely Processed But a Non Ideal Case Happens)</li>
	 * <li>1403 (Scope Not Found)</li>
	 * <li>1404 (Requested Resource Not Found)</li>
	 * <li>10005 (Invalid Application Account ID)</li>
	 * <li>10006 (Authenticated User Not Associated to the Given Application Account)</li>
	 * </ul>
	 */
	public boolean associateAppAccountToApp(int serviceid,long zaaid,long zuid,String serviceName,boolean allowed,String type) throws IAMException;

	/**
	 * Adds another user to an Application Account. This API facilitates other authenticated users to perform service specific operations on
	 * the account.
	 * @param serviceid Id of the Service
	 * @param zaaid ZAAID of the Application Account
	 * @param zuid ZUID of the user to be added to the Application Account
	 * @param serviceName Name of the service whose user is being added to the Application Account
	 * @param type Membership status of the added user
	 */

	public boolean addAccountMember(int serviceid,long zaaid,long zuid,String serviceName,String type) throws IAMException;

	/**
	 * Member status is an int code here, while addAccountMember takes its type as a String. Keep
	 * the two encodings apart when wiring callers.
	 */
	public boolean changeAccountMemberStatus(int serviceid,long zaaid,long zuid,String serviceName,int status) throws IAMException;

	/**
	 * Unlike the other member calls, this takes no serviceName. It also records who made the
	 * change through updatedby.
	 */
	public boolean changeAccountMemberRole(int serviceid,long zaaid,long zuid,String role,String updatedby) throws IAMException;

	/**
	 * Same parameter shape as changeAccountMemberRole minus updatedby, but it targets the
	 * organization-level role.
	 */
	public boolean changeOrgUserRole(int serviceid,long zaaid,long zuid,String role) throws IAMException;

	/**
	 * Parameter order is serviceName before zuid, which differs from changeAccountMemberStatus
	 * where zuid comes first.
	 */
	public boolean changeAccountMemberType(int serviceid,long zaaid,String serviceName,long zuid,int type) throws IAMException;

	/**
	 * Batch form of changeAccountMemberType. All zuids in the array get the same int type.
	 */
	public boolean changeAccountMembersType(int serviceid,long zaaid,String serviceName,Long zuids[],int type) throws IAMException;

	/**
	 * Overload taking a prebuilt member proto instead of separate zuid and type arguments.
	 */
	public boolean addAccountMember(int serviceid,long zaaid,String serviceName,AccountsProto.Account.AppAccount.AppAccountService.AccountMember member) throws IAMException;

	/**
	 * Array form of the proto overload. Java overload resolution picks it by the array parameter
	 * type, so a single member must not be wrapped in an array by mistake.
	 */
	public boolean addAccountMember(int serviceid,long zaaid,String serviceName,AccountsProto.Account.AppAccount.AppAccountService.AccountMember members[]) throws IAMException;

	/**
	 * Invites another user to an Application Account. This API facilitates another anonymous user who is not logged in currently to access 
	 * the service.
	 * @param serviceid Id of the Service
	 * @param zaaid ZAAID of the Application Account
	 * @param emailAddresses Email Address of the users to be invited to the Application Account
	 * @param serviceName Name of the service whose user is being invited to the Application Account
	 * @param role Role of the invited user.
	 * @param type Should be SERVICE_TYPE
	 * @throws IAMException
	 * throws following errorcodes
	 * <ul>
	 * <li>1101 (MANDATORY_PARAMS_MISSING)</li>
	 * <li>1104 (Invalid Parameter(s))</li>
	 * <li>1114 (Forbidden Request)</li>
	 * <li>1132 (Invalid Data Type for Value)</li>
	 * <li>1155 (Domain Not Associated)</li>
	 * <li>1166 (Request Completely Processed But a Non Ideal Case Happens)</li>
	 * <li>1403 (Scope Not Found)</li>
	 * <li>1404 (Requested Resource Not Found)</li>
	 * <li>1504 (Invite Request Already Exists)</li>
	 * <li>10005 (Invalid Application Account ID)</li>
	 * </ul>
	 */
	public boolean inviteUserToAppAccount(int serviceid,long zaaid,String emailAddress,String orgName,String firstName,String lastName,String serviceName,String role,String type,String locale,int flags) throws IAMException;
	/**
	 * Same as the single-address invite above, with an extra trailing inviteType. Callers that
	 * omit it use the shorter overload.
	 */
	public boolean inviteUserToAppAccount(int serviceid,long zaaid,String emailAddress,String orgName,String firstName,String lastName,String serviceName,String role,String type,String locale, int flags, int inviteType) throws IAMException;
	/**
	 * Bulk invite over an address array. It returns void, so per-address outcomes are reported
	 * only through the thrown IAMException.
	 */
	public void inviteUserToAppAccount(int serviceid,long zaaid,String emailAddresses[],String orgName,String serviceName,String role,String type,String locale,int flags) throws IAMException;
	/**
	 * Bulk invite taking UserLite entries instead of raw addresses. It returns void like the array
	 * form.
	 */
	public void inviteUserToAppAccount(int serviceid,long zaaid,List<UserLite> users,String orgName,String serviceName,String role,String type,String locale,int flags) throws IAMException;
	/**
	 * Resends an invitation with the same arguments as the single invite call.
	 */
	public boolean reInviteUserToAppAccount(int serviceid,long zaaid,String emailAddress,String orgName,String firstName,String lastName,String serviceName,String role,String type,String locale,int flags) throws IAMException;
	/**
	 * Re-invite with an extra hasSps flag. The shorter overload omits it.
	 */
	public boolean reInviteUserToAppAccount(int serviceid,long zaaid,String emailAddress,String orgName,String firstName,String lastName,String serviceName,String role,String type,String locale,int flags,boolean hasSps) throws IAMException;
	/**
	 * Removal is scoped to one service name of the account, not the whole account.
	 */
	public boolean removeAccountMember(int serviceid,long zaaid,long zuid,String serviceName) throws IAMException;

	/**
	 * The annotation names AppAccountAPIAgentCache.getAccountMembers as the paging source by its
	 * fully qualified string. Renaming or re-signing that method without updating this string
	 * would break the iterator.
	 */
	@MessageIterator.UseMessageIterator(type="method", name="com.adventnet.iam.AppAccountAPIAgentCache.getAccountMembers")
	public Iterator<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> getAccountMemberIterator(int serviceid,long zaaid,String serviceName,int status) throws IAMException;

	/**
	 * Role-filtered variant. It points at the same method name, whose overload with a String role
	 * parameter does the filtering.
	 */
	@MessageIterator.UseMessageIterator(type="method", name="com.adventnet.iam.AppAccountAPIAgentCache.getAccountMembers")
	public Iterator<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> getAccountMemberIterator(int serviceid,long zaaid,String serviceName,int status,String role) throws IAMException;
	/**
	 * Agent API batch lookup of members by an array of zuids within one service of one account.
	 */
	@IAMAPIAccessHandler.IAMAgentAPI
	public List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> _getAccountMembers(int serviceid,long zaaid, String serviceName, Long[] zuids) throws IAMException;
	/**
	 * changeDefaultAppAccount this method is used to change the default Application Account.
	 * @param serviceid Id of the Service
	 * @param zuid ZUID of the current authenticated user
	 * @param serviceName Name of the service
	 * @param zaaid ZAAID of the Application Account to be made default
	 * @return true - if action is performed
	 * @throws IAMException
	 * throws following errorcodes
	 * <ul>
	 * <li>1200 (Required Operation Does Not Have Required Authority)</li>
	 * </ul>
	 */
	public boolean changeDefaultAppAccount(int serviceid,long zuid,String serviceName,long zaaid)throws IAMException;
	/**
	 * Overload of changeDefaultAppAccount with an int type placed before zaaid. It parallels the
	 * typed getDefaultZaaid in the cache interface.
	 */
	public boolean changeDefaultAppAccount(int serviceid,long zuid,String serviceName,int type,long zaaid)throws IAMException;
	/**
	 * Change the Account Display name of an Application Account.
	 * <br><br>
	 * <b>Examples</b>
	 * <pre>
	 * boolean status = IAMUtil.getAppAccountAPI().changeAppAccountDisplayName(serviceid, zaaid, "Zoho");
	 * </pre>
	 * @param serviceid Id of the Service
	 * @param zaaid Id of the Application Account
	 * @param displayName Display Name of the Application Account
	 * @return true - if action is performed
	 * @throws IAMException
	 * throws following error codes
	 * <ul>
	 * <li>1101 (MANDATORY_PARAMS_MISSING)</li>
	 * <li>1104 (Invalid Parameter(s))</li>
	 * <li>1114 (Forbidden Request)</li>
	 * <li>1166 (Request Completely Processed But a Non Ideal Case Happens)</li>
	 * <li>1403 (Scope Not Found)</li>
	 * <li>1404 (Requested Resource Not Found)</li>
	 * <li>10005 (Invalid Application Account ID)</li>
	 * </ul>
	 */

	public boolean changeAppAccountDisplayName(int serviceid,long zaaid,String displayName) throws IAMException;

	/**
	 * Change the screen name of an existing Application Account. The screen name will be visible to public.
	 * <br><br>
	 * <b>Examples</b>
	 * <pre>
	 * boolean status = IAMUtil.getAppAccountAPI().changeAppAccountScreenName(serviceid, zaaid, "me");
	 * </pre>
	 * @param serviceid Id of the Service
	 * @param zaaid Id of the Application Account
	 * @param screenName Screen name of the Application Account
	 * @return true - if action is performed
	 * @throws IAMException
	 * throws following error codes
	 * <ul>
	 * <li>1001 (Invalid Query Parameter)</li>
	 * <li>1005 (Screen Name Is Not Accessible)</li>
	 * <li>1100 (Duplicate Entry Encountered in the Request)</li>
	 * <li>1101 (MANDATORY_PARAMS_MISSING)</li>
	 * <li>1104 (Invalid Parameter(s))</li>
	 * <li>1114 (Forbidden Request)</li>
	 * <li>1166 (Request Completely Processed But a Non Ideal Case Happens)</li>
	 * <li>1403 (Scope Not Found)</li>
	 * <li>1404 (Requested Resource Not Found)</li>
	 * <li>10005 (Invalid Application Account ID)</li>
	 * </ul>
	 */

	public boolean changeAppAccountScreenName(int serviceid,long zaaid,String screenName) throws IAMException;

	/**
	 * Update the Description of an Application Account.
	 * <br><br>
	 * <b>Examples</b>
	 * <pre>
	 * boolean status = IAMUtil.getAppAccountAPI().updateAppAccountDescription(serviceid, zaaid, "zoho org");
	 * </pre>
	 * @param serviceid Id of the Service
	 * @param zaaid Id of the Application Account
	 * @param description Description about the Application Account
	 * @return true - if action is performed
	 * @throws IAMException
	 * throws following error codes
	 * <ul>
	 * <li>1101 (MANDATORY_PARAMS_MISSING)</li>
	 * <li>1104 (Invalid Parameter(s))</li>
	 * <li>1114 (Forbidden Request)</li>
	 * <li>1166 (Request Completely Processed But a Non Ideal Case Happens)</li>
	 * <li>1403 (Scope Not Found)</li>
	 * <li>1404 (Requested Resource Not Found)</li>
	 * <li>10005 (Invalid Application Account ID)</li>
	 * </ul>
	 */
	public boolean updateAppAccountDescription(int serviceid,long zaaid,String description) throws IAMException;

	/**
	 * The agent annotation applies to the method below despite the blank line between them.
	 */
	@IAMAPIAccessHandler.IAMAgentAPI

	public List<AccountsProto.Account.Invitation> _getAppAccountInvitations(int serviceid,long zaaid,String serviceName[],String type) throws IAMException;

	/**
	 * Links this account to a parent identified by both an org type and an id. Both are needed to
	 * resolve the parent.
	 */
	public boolean associateParentAppAccount(int serviceid,long zaaid,int parentOrgType,long parentOrgId) throws IAMException;

	/**
	 * Inverse of associateParentAppAccount. It needs no parent arguments because an account holds
	 * one parent link.
	 */
	public boolean disassociateParentAppAccount(int serviceid,long zaaid) throws IAMException;

	/**
	 * Add domain to an application account. To invite user from the same domain the domain need to be added to application account.
	 * <br><br>
	 * <b>Examples</b>
	 * <pre>
	 * boolean status = IAMUtil.getAppAccountAPI().addDomain(serviceid, zaaid, "testdomain.com", true, true);
	 * </pre>
	 * @param serviceid Id of the Service
	 * @param zaaid Id of the Application Account
	 * @param domain Domain name
	 * @param acsRequired Domain is ACS or not
	 * @param mandatory Need to mandatorily invite from domain
	 * @return true - if action is performed
	 * @throws IAMException
	 * throws following error codes
	 * <ul>
	 * <li>1101 (MANDATORY_PARAMS_MISSING)</li>
	 * <li>1104 (Invalid Parameter(s))</li>
	 * <li>1114 (Forbidden Request)</li>
	 * <li>1155 (Domain Not Associated)</li>
	 * <li>1166 (Request Completely Processed But a Non Ideal Case Happens)</li>
	 * <li>1403 (Scope Not Found)</li>
	 * <li>1404 (Requested Resource Not Found)</li>
	 * <li>10005 (Invalid Application Account ID)</li>
	 * </ul>
	 */
	public boolean addDomain(int serviceid,long zaaid,String domain, boolean acsRequired, boolean mandatory) throws IAMException;

	/**
	 * Deletes a pending invitation keyed by service name and email, not by invitation id.
	 */
	public boolean deleteInvitation(int serviceid,long zaaid,String serviceName,String emailAddress) throws IAMException;

	/**
	 * permanently delete an application account and its associated service
	 * <br><br>
	 * <b>Examples</b>
	 * <pre>
	 * boolean status = IAMUtil.getAppAccountAPI().closeAppAccountService(serviceid, zaaid,ZC.ZOHOMAIL);
	 * </pre>
	 * @param serviceid Id of the Service
	 * @param zaaid Id of the Application Account
	 * @param serviceName Name of the Application whose service need to be deleted
	 * @return true - if action is performed
	 * @throws IAMException
	 * throws following error codes
	 * <ul>
	 * <li>1101 (MANDATORY_PARAMS_MISSING)</li>
	 * <li>1104 (Invalid Parameter(s))</li>
	 * <li>1114 (Forbidden Request)</li>
	 * <li>1166 (Request Completely Processed But a Non Ideal Case Happens)</li>
	 * <li>1403 (Scope Not Found)</li>
	 * <li>1404 (Requested Resource Not Found)</li>
	 * <li>10005 (Invalid Application Account ID)</li>
	 * <li>10006 (Authenticated User Not Associated to the Given Application Account)</li>
	 * </ul>
	 */
	public boolean closeAppAccountService(int serviceid,long zaaid,String serviceName) throws IAMException;

	/**
	 * Takes an int reason, unlike closeAppAccountService, which deletes the service outright.
	 */
	public boolean disableAppAccountService(int serviceid,long zaaid,String serviceName,int reason) throws IAMException;

	/**
	 * Policies are passed as a single String per service. Update and delete use the same key of
	 * zaaid and serviceName.
	 */
	public boolean addAppAccountPolicy(int serviceId, long zaaid, String serviceName, String policies) throws IAMException;

	/**
	 * Same arguments as addAppAccountPolicy. It replaces the policy string stored for that
	 * service.
	 */
	public boolean updateAppAccountPolicy(int serviceId, long zaaid, String serviceName, String policies) throws IAMException;

	/**
	 * Removes the policy for one service of the account. No policy text is needed.
	 */
	public boolean deleteAppAccountPolicy(int serviceId, long zaaid, String serviceName) throws IAMException;

	/**
	 * Transfers ownership to the given zoid.
	 */
	public boolean changeAppAccountOwner(int serviceId, long zaaid, long zoid) throws IAMException;

	/**
	 * Takes the whole preference proto, matching the getter of the same type in the cache
	 * interface.
	 */
	public boolean updateAppAccountPreference(int serviceId, long zaaid,AccountsProto.Account.AppAccount.AppAccountPreference preference) throws IAMException;

	/**
	 * Takes the whole financial settings proto, matching getAppAccountFinancialSettings.
	 */
	public boolean updateAppAccountFinancialSettings(int serviceId,long zaaid, AccountsProto.Account.AppAccount.AppAccountFinancialSettings settings) throws IAMException;

	/**
	 * Updates role details of a pending invite identified by email.
	 */
	public boolean updateInvitedRoleDetails(int serviceId, long zaaid, String emailAddress, String role, String serviceName, int type) throws IAMException;

	/**
	 * Sync-style member add carrying status, role and a dev-account flag in one call.
	 */
	public boolean syncUserToAccountMember(int serviceId,long zaaid,long zuid, int status,String role, String serviceName, boolean isDevAccount) throws IAMException;

	/**
	 * Sync counterpart of removeAccountMember. It also carries status and role.
	 */
	public boolean removeAccountMemberSync(int serviceId,long zaaid,long zuid,int status, String role, String serviceName) throws IAMException;

	/**
	 * Clears every member of one service of the account in one call.
	 */
	public void removeAllAccountMemberSync(int serviceId,long zaaid, String serviceName) throws IAMException;

	/**
	 * Configuration entries are key/value Strings per service. Read back with
	 * getAppAccountConfiguration.
	 */
	public boolean addAppAccountConfiguration(int serviceId,long zaaid,String serviceName, String key, String value) throws IAMException;

	/**
	 * Same key shape as the add call.
	 */
	public boolean updateAppAccountConfiguration(int serviceId,long zaaid,String serviceName, String key, String value) throws IAMException;

	/**
	 * Deletes by key only.
	 */
	public boolean deleteAppAccountConfiguration(int serviceId,long zaaid,String serviceName,String key) throws IAMException;

	/**
	 * Updates a pending invitation. roleId is passed alongside role as a separate String.
	 */
	public boolean updateInvitaion(int serviceId,long zaaid,String emailAddress, String role, int type, String serviceName, int status,String roleId) throws IAMException;

	/**
	 * updateIsExposed to mark Application Account as Exposed
	 * @param serviceid Id of the Service
	 * @param zaaid Id of the Application Account
	 * @param isExposed Flag value of is exposed
	 * @return true - if action is performed
	 * @throws IAMException
	 * throws following error codes
	 * <ul><li>1101 (MANDATORY_PARAMS_MISSING)</li>
	 * <li>1104 (Invalid Parameter(s))</li>
	 * <li>1114 (Forbidden Request)</li>
	 * <li>1166 (Request Completely Processed But a Non Ideal Case Happens)</li>
	 * <li>1403 (Scope Not Found)</li>
	 * <li>1404 (Requested Resource Not Found)</li>
	 * <li>10005 (Invalid Application Account ID)</li></ul>
	 */
	public boolean updateIsExposed(int serviceid,long zaaid,int isExposed) throws IAMException;

	/**
	 * Agent API batch lookup of invitation details by an email array.
	 */
	@IAMAPIAccessHandler.IAMAgentAPI
	public List<AccountsProto.Account.Invitation.InvitationDetails> _getInvitaions(int serviceId,long zaaid, String serviceName,String emails[]) throws IAMException;

	/**
	 * Long-form invite that also takes mail subject and content, a member-notification flag, a
	 * user map and an account domain.
	 */
	public boolean inviteUserToAppAccount(int serviceid,long zaaid,String emailAddress,String orgName,String roleName,String role,String type,String emailContent,String emailSubject,String locale,int flag,int inviteType,boolean sendMailToMembers,VOMap<Object> userMap, String accDomain) throws IAMException;

	/**
	 * Links the account to a directory org id. disassociateDirectoryAppAccount reverses it.
	 */
	public boolean associateDirectoryAppAccount(int serviceId, long zaaid,long directoryOrgId) throws IAMException;

	/**
	 * Takes no id because only the account's directory link is cleared.
	 */
	public boolean disassociateDirectoryAppAccount(int serviceId, long zaaid) throws IAMException;

	/**
	 * Pair with isAppAccountLogoExist in the cache interface to check state.
	 */
	public boolean deleteAppAccountLogo(int serviceId, long zaaid) throws IAMException;

	/**
	 * Pair with isAppAccountFaviconExist.
	 */
	public boolean deleteAppAccountFavicon(int serviceId, long zaaid) throws IAMException;

	/**
	 * Counter update keyed by owner zoid, service name and org type. There is no zaaid.
	 */
	public void increaseAppAccountCount(int serviceId,long zoid, String serviceName,int orgType) throws IAMException;

	/**
	 * SAML app calls are keyed by service name rather than serviceid or zaaid. Returns a String
	 * result.
	 */
	public String addSamlApp(String serviceName, String appName, String logout_url, String callback_url,String app_logo_url,String support_url,boolean active,String nameIdFormat,String relayState,boolean signPostResponse,String entityID,String certCN) throws IAMException;

	/**
	 * Same as above with a trailing base argument.
	 */
	public String addSamlApp(String serviceName, String appName, String logout_url, String callback_url,String app_logo_url,String support_url,boolean active,String nameIdFormat,String relayState,boolean signPostResponse,String entityID,String certCN,String base) throws IAMException;

	/**
	 * Has no entityID parameter, unlike addSamlApp, so the entity id cannot be changed through
	 * this call.
	 */
	public boolean updateSamlApp(String serviceName, String appName, String logout_url, String callback_url,String app_logo_url,String support_url,boolean active,String nameIdFormat,String relayState,boolean signPostResponse,String certCN) throws IAMException;

	/**
	 * Service-wide toggle. The annotated overload below narrows it to one named app.
	 */
	public boolean updateSamlAppStatus(String serviceName, boolean active) throws IAMException;

	/**
	 * Role-restricted variant addressing one app by name.
	 */
	@IAMAPIAccessHandler.RoleConfig ("restrict")
	public boolean updateSamlAppStatus(String serviceName, String appName,boolean active) throws IAMException;

	/**
	 * Deletes by service name only.
	 */
	public boolean deleteSamlApp(String serviceName) throws IAMException;

	/**
	 * Logo is identified by a numeric icon id.
	 */
	public boolean deleteSamlAppLogo(String serviceName,long iconId) throws IAMException;

	/**
	 * Users are passed as a String array here but as one String in updateUsertoSamlApp.
	 */
	public boolean addUserstoSamlApp(String serviceName, String[] users) throws IAMException;

	/**
	 * Role-restricted, app-scoped version of the call above.
	 */
	@IAMAPIAccessHandler.RoleConfig ("restrict")
	public boolean addUserstoSamlApp(String serviceName, String appName, String[] users) throws IAMException;

	/**
	 * The users argument is a single String, not an array.
	 */
	public boolean updateUsertoSamlApp(String serviceName, String users, boolean active) throws IAMException;
	
	/**
	 * Role-restricted, app-scoped version of the call above.
	 */
	@IAMAPIAccessHandler.RoleConfig ("restrict")
	public boolean updateUsertoSamlApp(String serviceName, String appName, String users,boolean active) throws IAMException;

	/**
	 * Builds an IdP response for the app from the supplied user JSON. It is role-restricted.
	 */
	@IAMAPIAccessHandler.RoleConfig ("restrict")
	public VOMap<String> getIDPSamlResponse(String serviceName, String appName,JSONObject userDetails) throws IAMException;

	/**
	 * Attribute is named per app.
	 */
	public boolean updateSAMLAppAttribute(String serviceName, String samlAppName, String attributeName,String attributeValue) throws IAMException;

	/**
	 * Deletes by attribute only, without an app name.
	 */
	public boolean deleteSAMLAppAttribute(String serviceName,String samlAppAttribute) throws IAMException;

	/**
	 * Creates the app from a metadata String instead of explicit fields.
	 */
	public String addSAMLAppUsingMetaData(String serviceName, String samlAppName, String samlAppLogourl,String metaDataValue) throws IAMException;

	/**
	 * Updates an existing app from metadata.
	 */
	public boolean updateSAMLAppUsingMetaData(String serviceName, String metaDataValue) throws IAMException;

	/**
	 * Removes a user by email.
	 */
	public boolean deleteSamlUserFromApp(String serviceName,String email) throws IAMException;

	/**
	 * May also throw ResourceException, unlike most calls here.
	 */
	public SamlIssuerDetails getSamlIssuerDetails(String requestId,String baseUrl) throws IAMException, ResourceException;

	/**
	 * Declares certificate and transformer exceptions in addition to IAM and resource ones.
	 */
	public String createIDPMetadata(String issuer, String entitiyId, String baseUrl, String decodedString) throws IAMException,ResourceException, CertificateException, TransformerException;

	/**
	 * update maxOrgUsers to the application account
	 * @param serviceid Id of the Service
	 * @param zaaid ZAAID of the Application Account
	 * @param serviceName Name of the service
	 * @param maxOrgUsers maxOrgUsers of the Application Account
	 * @return true - if action is performed
	 * @throws IAMException
	 */
	public boolean updateMaxOrgUsers(int serviceid,long zaaid,String serviceName,long maxOrgUsers) throws IAMException;

	/**
	 * Role-checked under APPACCOUNT_MANAGEMENT. The zuid is a String marked for validation, unlike
	 * the long zuids elsewhere.
	 */
	@IAMAPIAccessHandler.RoleConfig(operation= AccountsConstants.AppRoleOperation.APPACCOUNT_MANAGEMENT, value="restrict")
	public boolean addAccountMemberCU(int serviceid, @IAMAPIAccessHandler.zuidValidation String zuid, String emailAddress, String serviceName) throws IAMException;

	/**
	 * Keyed by zaaid, whereas update and delete below take a zoid in the same position.
	 */
	public boolean addAccountAttribute(int serviceid,long zaaid, String attributeName,String attributeValue) throws IAMException;

	/**
	 * The second argument is a zoid, not a zaaid as in addAccountAttribute.
	 */
	public boolean updateAccountAttribute(int serviceid,long zoid,String attributeName,String attributeValue) throws IAMException;

	/**
	 * Also takes a zoid in that position.
	 */
	public boolean deleteAccountAttribute(int serviceid, long zoid,String attributeName) throws IAMException;

	/**
	 * Returns an int count. aaid is passed as a String.
	 */
	public int inviteAddedUsers(int serviceid, long zoid,String emailAddresses[],String aaid) throws IAMException;
}
