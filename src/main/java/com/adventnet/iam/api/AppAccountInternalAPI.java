/*
 * Declares the internal operations on app accounts, which extend AppAccountAPI. Accounts, members
 * and users are named by long ids such as zaid, zaaid, zuid and userId, and results come back as
 * AccountsProto message types or plain booleans and longs. The operations cover lookups and run-as
 * checks, emails and passwords, invitations, account members, domains, policies, configuration,
 * preferences, financial settings, and logo or favicon checks. Many operations come in overloads
 * that append trailing parameters such as locale, channelId, type or isMember. Methods whose names
 * start with an underscore take arrays of ids or names and return lists. Every method declares
 * IAMException.
 */
package com.adventnet.iam.api;

import com.adventnet.iam.AppAccountAPI;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.UserLite;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.iterators.MessageIterator;
import com.zoho.accounts.AccountsProto;

import java.util.Iterator;
import java.util.List;

public interface AppAccountInternalAPI extends AppAccountAPI
{
	
	/**
	 * First of three validateRunAsAppAccount overloads, each returning a boolean. This one takes
	 * an account id and an app account id. Another puts a user id between those two, and a third
	 * takes a user id and a service name in place of the app account id.
	 */
	public boolean validateRunAsAppAccount(long zaid,long aaid) throws IAMException;


	/**
	 * Not the same as getAllAppAccountsForService, whose name has an extra s, which takes the
	 * service name first and has no userId. getAllAppAccountsCredentialsForService takes the same
	 * pair of arguments as that one.
	 */
	public List<AccountsProto.Account.AppAccount> getAllAppAccountForService(long userId, String serviceName, long zuid) throws IAMException;
	

	/**
	 * Marked with IAMProxy.ProxyThreadLocalStore, as getAppAccountInternal is. The single-argument
	 * getAppAccount(long zaid) further down carries no such annotation. The argument order here is
	 * account id first, then user id.
	 */
	@IAMProxy.ProxyThreadLocalStore
	public AccountsProto.Account.AppAccount getAppAccount(long zaid,long userId) throws IAMException;
	


	/**
	 * Takes userId before zaid, the reverse of getAppAccount(zaid, userId). Both are long, so
	 * swapped arguments still compile.
	 */
	public boolean isServiceAdmin(long userId,long zaid) throws IAMException;
	
	public boolean validateRunAsAppAccount(long zaid,long userId,long zaaid) throws IAMException;
	
	
	/**
	 * Three getDefaultZaaid overloads exist: this one with userId, zaid and service name, one with
	 * only zuid and service name, and one led by an int serviceId.
	 */
	public long getDefaultZaaid(long userId,long zaid,String serviceName) throws IAMException;
	
	/**
	 * Differs from the one-argument _getAppAccounts(Long[]) only by the leading customer id. Both
	 * take boxed Long arrays and return AppAccount messages.
	 */
	public List<AccountsProto.Account.AppAccount> _getAppAccounts(long custId, Long[] AccountNames) throws IAMException;
	/**
	 * Email and password calls come in two sets: these name both userId and zaaid, while a later
	 * set takes only userId. In each set addAppAccountEmail has a second form that adds a locale
	 * string.
	 */
	public boolean addAppAccountEmail(long userId,long zaaid,String emailId) throws IAMException;
	public boolean addAppAccountEmail(long userId,long zaaid,String emailId,String locale) throws IAMException;
	public boolean deleteAppAccountEmail(long userId,long zaaid,String emailId) throws IAMException;
	public boolean resetAppAccountPassword(long userId,long zaaid,String password) throws IAMException;
	/**
	 * The shortest of the invite overloads that take an emailId. The others add channelId, then an
	 * int type, then isMember, a VOMap of contact info and a brand name. Two further void forms
	 * take an array of zaaIds or a list of UserLite in place of a single email.
	 */
	public boolean inviteUserToAppAccount(long zaUserId,String emailId,String firstName,String lastName,String userName,String accessRole,String serviceName,String locale,int status) throws IAMException;
	
	/**
	 * Has the same parameter list as the matching inviteUserToAppAccount. A second reInvite form
	 * adds channelId in the same way.
	 */
	public boolean reInviteUserToAppAccount(long zaUserId,String emailId,String firstName,String lastName,String userName,String accessRole,String serviceName,String locale,int status) throws IAMException;
	
	/**
	 * Returns a list of AppAccount messages, whereas getAppAccountInternal takes the same
	 * argument, returns one AppAccount and carries the thread-local-store annotation.
	 */
	public List<AccountsProto.Account.AppAccount> getAppAccounts(long zaUserId) throws IAMException;
	
	@IAMProxy.ProxyThreadLocalStore
	public AccountsProto.Account.AppAccount getAppAccountInternal(long zaUserId) throws IAMException;
	
	public List<AccountsProto.Account.AppAccount> _getAppAccounts(Long[] zaAccountIds) throws IAMException;
	
	/**
	 * Takes the same input as _getAppAccounts(Long[]) and returns the same AppAccount message type
	 * in its list. The misspelled name is the one callers must use.
	 */
	public List<AccountsProto.Account.AppAccount> _getAppAccountsCredentails(Long[] zaAccountIds) throws IAMException;
	
	/**
	 * First of two overloads: this one takes a user and zap ids, and the other also narrows by
	 * zaAccountId. _getAccountMember takes that same three-argument list but returns AccountMember
	 * entries.
	 */
	public List<AccountsProto.Account.AppAccount.AppAccountService> _getAppAccountServices(long userId,String[] zapIds) throws IAMException;
	
	public List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> _getAccountMember(long userId,long zaAccountId,String[] zapIds) throws IAMException;
	public List<AccountsProto.Account.AppAccount.AppAccountService> _getAppAccountServices(long userId,long zaAccountId,String[] zapIds) throws IAMException;

	public boolean addAppAccountEmail(long userId,String emailId) throws IAMException;
	public boolean addAppAccountEmail(long userId,String emailId,String locale) throws IAMException;
	public boolean deleteAppAccountEmail(long userId,String emailId) throws IAMException;
	public boolean resetAppAccountPassword(long userId,String password) throws IAMException;
	
	/**
	 * Returns a long rather than a boolean. The overload below adds an int isExposed, which
	 * updateIsExposed also takes for a given zaid.
	 */
	public long createAppAccount(String name, long zuid, String locale, String description, String password, boolean enableSignUp, String domainName) throws IAMException; // No I18N

	public long createAppAccount(String name, long zuid, String locale, String description, String password, boolean enableSignUp, String domainName, int isExposed) throws IAMException; // No i18N
	
	/**
	 * Status is an int both here and in changeAppAccountServiceStatus. The two methods share the
	 * same parameter list and differ only in name.
	 */
	public boolean changeAppAccountStatus(long userId,String servicename,int status) throws IAMException;
	
	public boolean changeAppAccountServiceStatus(long userId,String servicename,int status) throws IAMException;
	
	public boolean associateAppAccountToApp(long userId,long zaid,String serviceName,boolean isService,String displayName) throws IAMException;
	
	
	/**
	 * First of three addAccountMember forms. This one takes ids with an email and a role string;
	 * the others take a service name with either a single AccountMember message or an array of
	 * them.
	 */
	public boolean addAccountMember(long zaid,long zuid,String emailId,String role) throws IAMException;
	public boolean changeAccountMemberStatus(long zaid,long zuid,String serviceName,int status) throws IAMException;
	public boolean changeAccountMemberRole(long zaid,long zuid,String serviceName,String role) throws IAMException;
		
	
	/**
	   * Internal usage.
	   * 
	   * @param zaid
	   *            - acount id
	   * @param zuid
	   *            - user id
	   * @param role
	   *            - role name
	   * @return boolean
	   * @throws IAMException
	   *             - exception
	   */
	public boolean changeOrgUserRole(long zaid,long zuid,String role) throws IAMException;
	
	
	/**
	 * Changes one member, named by both email and zuid. changeAccountMembersType below takes a
	 * group name and a Long array of contacts, with the same int type.
	 */
	public boolean changeAccountMemberType(long zaid,String emailId,long zuid,int type) throws IAMException;
	
	public boolean changeAccountMembersType(long zaid,String groupName,Long[] contacts,int type) throws IAMException;
	
	public boolean addAccountMember(long zaid,String serviceName,AccountsProto.Account.AppAccount.AppAccountService.AccountMember user) throws IAMException;
	
	public boolean addAccountMember(long zaid,String serviceName,AccountsProto.Account.AppAccount.AppAccountService.AccountMember[] users) throws IAMException;
	
	public boolean inviteUserToAppAccount(long zaUserId,String emailId,String firstName,String lastName,String userName,String accessRole,String serviceName,String channelId,String locale,int status) throws IAMException;
	public boolean inviteUserToAppAccount(long zaUserId,String emailId,String firstName,String lastName,String userName,String accessRole,String serviceName,String channelId,String locale,int status,int type) throws IAMException;
	
	public void inviteUserToAppAccount(long zaUserId,String[] zaaIds,String firstName,String lastName,String userName,String accessRole,String serviceName,int status) throws IAMException;
	
	
	public void inviteUserToAppAccount(long zaUserId,List<UserLite> usersList,String firstName,String lastName,String userName,String accessRole,String serviceName,int status) throws IAMException;
	
	public boolean reInviteUserToAppAccount(long zaUserId,String emailId,String firstName,String lastName,String userName,String accessRole,String serviceName,String channelId,String locale,int status) throws IAMException;
	
	public boolean removeAccountMember(long userId,long zaUserId,String emailId) throws IAMException;
	
	/**
	 * The annotation names AppAccountAPIAgentCache.getAccountMembers as the method behind this
	 * iterator. Unlike getAccountMembers in this interface, no startIndex or count is passed.
	 */
	@MessageIterator.UseMessageIterator(type="method",name="com.adventnet.iam.AppAccountAPIAgentCache.getAccountMembers")
	public Iterator<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> getAccountMemberIterator(long zaid,String serviceName,int status) throws IAMException;
	public List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> _getAccountMembers(long zaid,String serviceName,Long[] zuids) throws IAMException;

	
	public boolean changeDefaultAppAccount(long zaUserId,String serviceName,long zaaid) throws IAMException;
	
	public boolean changeAppAccountDisplayName(long zaUserId,String serviceName) throws IAMException;
	
	public boolean changeAppAccountScreenName(long zaUserId,String screenName) throws IAMException;
	
	public boolean updateAppAccountDescription(long zaUserId,String serviceName) throws IAMException;

	public List<AccountsProto.Account.Invitation> _getAppAccountInvitations(long zaid,String[] groupNames,String serviceName) throws IAMException;

	/**
	 * Paired with disassociateParentAppAccount, which needs only the zaid.
	 * associateDirectoryAppAccount and disassociateDirectoryAppAccount follow the same pattern,
	 * with a one-argument undo.
	 */
	public boolean associateParentAppAccount(long zaid,long zaaid) throws IAMException;
	public boolean disassociateParentAppAccount(long zaid) throws IAMException;

	public boolean addDomain(long zaid,String domainName,boolean domainVerify,boolean isPrimary) throws IAMException;

	public boolean deleteInvitation(long zaid,String email,String serviceName) throws IAMException;

	public boolean closeAppAccountService(long zaid,String name) throws IAMException;

	public boolean disableAppAccountService(long zaid,String serviceName,int state) throws IAMException;

	/**
	 * Policies are keyed by zaid and role, with the user ids passed as one String. Delete needs
	 * only the role, and getAllAppAccountPolicy returns the policies as AppAccountPolicy messages.
	 */
	public boolean addAppAccountPolicy(long zaid,String role,String userIds) throws IAMException;
	public boolean updateAppAccountPolicy(long zaid,String role,String userIds) throws IAMException;
	public boolean deleteAppAccountPolicy(long zaid,String role) throws IAMException;

	public boolean changeAppAccountOwner(long zuid,long zaid) throws IAMException;

	public boolean updateAppAccountPreference(long userId,AccountsProto.Account.AppAccount.AppAccountPreference preference) throws IAMException;

	public boolean updateAppAccountFinancialSettings(long userId,AccountsProto.Account.AppAccount.AppAccountFinancialSettings financialSettings) throws IAMException;
	public boolean updateInvitedRoleDetails(long zaid,String serviceName,String email,String invitedRole,int status) throws IAMException;

	/**
	 * The sync calls take status and invitedRole alongside the ids. removeAllAccountMemberSync
	 * drops the per-user fields and returns nothing.
	 */
	public boolean syncUserToAccountMember(long zaaid,long zuid,int status,String email,String invitedRole,boolean isMember) throws IAMException;

	public boolean removeAccountMemberSync(long zaid,long zuid,int status,String email,String invitedRole) throws IAMException;
	public void removeAllAccountMemberSync(long zaid,String serviceName) throws IAMException;

	/**
	 * Configuration entries are addressed by zaUserId, service name and key, with fields passed as
	 * one String. getAppAccountConfiguration reads one back by zaid, service name and key.
	 */
	public boolean addAppAccountConfiguration(long zaUserId,String serviceName,String key, String fields) throws IAMException;
	public boolean updateAppAccountConfiguration(long zaUserId,String serviceName,String key, String fields) throws IAMException;
	public boolean deleteAppAccountConfiguration(long zaUserId,String serviceName,String key) throws IAMException;
	/**
	 * Invitaion and Invitaions, misspelled, are the real method names, and the two getters further
	 * down use them too. expireCode is an int.
	 */
	public boolean updateInvitaion(long zaid,String emailId,String serviceName,int type,String lang,int expireCode,String CCEmail) throws IAMException;
	public boolean updateIsExposed(long zaid,int isExposed) throws IAMException;
	public List<AccountsProto.Account.Invitation.InvitationDetails> _getInvitaions(long zaid,String serviceName,String[] emails) throws IAMException;

	public boolean inviteUserToAppAccount(long zaUserId,String emailId,String firstName,String lastName,String userName,String accessRole,String serviceName,String channelId,String locale,int status,int type,boolean isMember,VOMap<Object> contactInfo,String brandname) throws IAMException;

	public boolean associateDirectoryAppAccount(long orgId,long zaId) throws IAMException;

    public boolean disassociateDirectoryAppAccount(long zaId) throws IAMException;
    
    public boolean deleteAppAccountLogo(long zaid) throws IAMException;
    
    public boolean deleteAppAccountFavicon(long zaid) throws IAMException;

    public AccountsProto.Account.AppAccount getAppAccount(long zaid) throws IAMException;

    /**
     * Returns a single member when a service name is given. The two-argument
     * getAccountMember(zaid, zuid) returns a list instead.
     */
    public AccountsProto.Account.AppAccount.AppAccountService.AccountMember getAccountMember(long zaid,long zuid,String serviceName) throws IAMException;

    public List<AccountsProto.Account.AppAccount> getAllAppAccountsForService(String serviceName,long zuid) throws IAMException;

    public boolean validateRunAsAppAccount(long zaid,long zuid,String serviceName) throws IAMException;

    public long getDefaultZaaid(long zuid,String serviceName) throws IAMException;

    public long getZaid(long zaaid) throws IAMException;

    public List<UserEmail> getAppAccountEmails(long zaid) throws IAMException;

    public List<AccountsProto.Account.AppAccount.AppAccountService> getAppAccountServices(long zaid) throws IAMException;

    /**
     * Overloaded on the second argument: a String service name gives one AppAccountService, and a
     * long zuid gives a list.
     */
    public AccountsProto.Account.AppAccount.AppAccountService getAppAccountService(long zaid,String serviceName) throws IAMException;

    public List<AccountsProto.Account.AppAccount.AppAccountService> getAppAccountService(long zaid,long zuid) throws IAMException;

    public List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> getAccountMember(long zaid,long zuid) throws IAMException;

    /**
     * Paged by startIndex and count. getAccountMemeberCount, spelled that way, takes the same
     * triple of zaid, service name and status.
     */
    public List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> getAccountMembers(long zaid,String serviceName,int status,int startIndex,int count) throws IAMException;

    public AccountsProto.Account.AppAccount getAppAccountByScreenName(long zuid,String serviceName,String screenName) throws IAMException;

    public AccountsProto.Account.Invitation getAppAccountInvitation(long zaid,String serviceName,String emailId) throws IAMException;

    public List<AccountsProto.Account.Invitation> getAppAccountInvitations(long zaid,String serviceName) throws IAMException;

    public long getAccountMemeberCount(long zaid,String serviceName,int status) throws IAMException;

    public List<AccountsProto.Account.AppAccount> getAllAppAccountForAccount(String accountId,String serviceName) throws IAMException;

    public AccountsProto.Account.AppAccount getAppAccountWithAppAccService(long zaid,String serviceName) throws IAMException;

    public boolean isAppAccountLogoExist(long zaid) throws IAMException;

    public List<AccountsProto.Account.AppAccount.AppAccountPolicy> getAllAppAccountPolicy(long zaid) throws IAMException;

    public List<AccountsProto.Account.AppAccount> getAllAppAccountsCredentialsForService(String serviceName,long zuid) throws IAMException;

    public AccountsProto.Account.AppAccount.AppAccountPreference getAppAccountPreference(long zaid) throws IAMException;

    public AccountsProto.Account.AppAccount.AppAccountFinancialSettings getAppAccountFinancialSettings(long zaid) throws IAMException;

    public AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration getAppAccountConfiguration(long zaid,String serviceName,String key) throws IAMException;

    public List<AccountsProto.Account.Invitation.InvitationDetails> getInvitaions(long zaid,String serviceName) throws IAMException;

    public AccountsProto.Account.Invitation.InvitationDetails getInvitaion(long zaid,String serviceName,String emailId) throws IAMException;

    public AccountsProto.Account.AppAccount getAppAccountDetails(String serviceName,long zuid,String screenName) throws IAMException;

    public boolean isAppAccountFaviconExist(long zaid) throws IAMException;

    /**
     * When the first argument is an int expression, Java picks this overload over
     * getDefaultZaaid(long, long, String), because an int-to-int match is more specific than
     * widening to long.
     */
    public long getDefaultZaaid(int serviceId,long zuid,String serviceName) throws IAMException;

    public AccountsProto.Account.AppAccount.AppAccountLogo getAppAccountLogo(String logoId) throws IAMException;

    /**
     * Both SAML members are deprecated. getSamlApp takes a String id, while isSamlAppLogoExist
     * takes a long.
     */
    @Deprecated
    public AccountsProto.Account.AppAccount.SAMLSpApp getSamlApp(String appId) throws IAMException;

    @Deprecated
    public boolean isSamlAppLogoExist(long appId) throws IAMException;
}
