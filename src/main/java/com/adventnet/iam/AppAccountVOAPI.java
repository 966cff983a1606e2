/*
 * Declares calls that create, change and close app accounts and manage their members, invitations,
 * policies, addresses, emails, logos, domains, join requests and app-specific passwords, adding
 * them to the lookups inherited from AppAccountVOAPIAgentCache. Every method takes an int agent ID
 * first and declares IAMException. Member listings are offered here as iterators whose VOIterator
 * annotations name the getMembers or getExternalMembers methods of the parent interface, which
 * take page and limit. Accounts and users are identified by long IDs in most calls and by strings
 * in the role-array and join-request calls.
 */
package com.adventnet.iam;

import com.adventnet.iam.iterators.VOIterator;
import com.zoho.accounts.IAMAPIAccessHandler;
import com.zoho.resource.ResourceException;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Because it extends AppAccountVOAPIAgentCache, an implementation must provide both these calls
 * and every lookup declared there.
 */
public interface AppAccountVOAPI extends AppAccountVOAPIAgentCache
{
	public long addAppAccount(int agentID, AppAccount appAccount) throws IAMException;
	/**
	 * Same as the two-argument form but also takes the members to add with the account; both
	 * return a long rather than a success flag.
	 */
	public long addAppAccount(int agentID, AppAccount appAccount, List<AccountMember> accountMembers) throws IAMException;
	public boolean changeAppAccountStatus(int agentID, long ZaaId, int status) throws IAMException;
	public boolean closeAppAccount(int agentID, long ZaaId) throws IAMException;
	public boolean changeAppAccountScreenName(int agentID, long ZaaId, String screenName) throws IAMException;
	/**
	 * Takes the role by name; the overload below taking a prebuilt AccountMember is the
	 * alternative.
	 */
	public boolean addMember(int agentID, long ZaaId, long zuid, String roleName) throws IAMException;
	public boolean addExternalMember(int agentID, long ZaaId, long zuid, String roleName) throws IAMException;
	/**
	 * Array overload that passes several role names for the one zuid.
	 */
	public boolean addExternalMember(int agentID, long ZaaId, long zuid, String[] roleNames) throws IAMException;
	public boolean addMember(int agentID, long ZaaId, AccountMember accountMember) throws IAMException;
	public boolean addMembers(int agentID, long ZaaId, List<AccountMember> accountMembers) throws IAMException;
	/**
	 * Fetches members by an explicit Long[] of zuids rather than by page, and carries the
	 * IAMAgentAPI marker.
	 */
	@IAMAPIAccessHandler.IAMAgentAPI
	public List<AccountMember> _getMembers(int agentID, long ZaaId, Long[] zuids) throws IAMException;
	public boolean updateMemberRole(int agentID, long ZaaId, long zuid, String role) throws IAMException;
	/**
	 * Bulk form of updateMemberRole: a single role name is given for the whole zuid array.
	 */
	public boolean updateMembersRole(int agentID, long ZaaId, Long[] zuids, String role) throws IAMException;

	/**
	 * Unlike the calls above, takes the account and user IDs as strings and a role array, and is
	 * marked with RoleConfig set to restrict.
	 */
	@IAMAPIAccessHandler.RoleConfig("restrict")
	public boolean updateMemberRoles(int agentID, String zid, String zuid, String[] rolesArr) throws IAMException;

	/**
	 * The sync calls take the role as an int plus a digest string, where the other member calls
	 * take role names.
	 */
	public boolean syncUserToAccountMember(int agentID, long ZaaId, long zuid, int role, String digest, boolean fullsyncEnabled) throws IAMException;
	public boolean removeAccountMemberSync(int agentID, long ZaaId, long zuid, int role, String digest) throws IAMException;
	public void removeAllAccountMemberSync(int agentID, long ZaaId) throws IAMException;

	public boolean deleteInvitation(int agentID, long ZaaId, String email) throws IAMException;
	public boolean reInviteUserToAppAccount(int agentID, long ZaaId, String email, String inviterName, String domainName, String serviceName, String agentRef, String loginId, String metaData, int statusCode) throws IAMException;
	/**
	 * Same as the overload above plus a withJoinMessage flag.
	 */
	public boolean reInviteUserToAppAccount(int agentID, long ZaaId, String email, String inviterName, String domainName, String serviceName, String agentRef, String loginId, String metaData, int statusCode, boolean withJoinMessage) throws IAMException;
	public boolean updateAppAccountPolicy(int agentID, long ZaaId, String policyName, String policyValue) throws IAMException;
	public boolean deleteAppAccountPolicy(int agentID, long ZaaId, String policyName) throws IAMException;
	public boolean updateAppAccountAddress(int agentID, long ZaaId, int addressID, Address address) throws IAMException;
	@IAMAPIAccessHandler.IAMAgentAPI
	public List<Invitation> _getAppAccountInvitations(int agentID, long ZaaId, String[] roles) throws IAMException;
	/**
	 * Member status and deletion calls here also declare ResourceException, so callers must handle
	 * it besides IAMException; deleteExternalMember does not.
	 */
	public boolean updateMemberStatus(int agentID, long ZaaId, long zuid, boolean status) throws IAMException, ResourceException;
	public boolean updateMembersStatus(int agentID, long ZaaId, Long[] zuids, boolean status) throws IAMException, ResourceException;
	public boolean deleteMember(int agentID, long ZaaId, long zuid) throws IAMException, ResourceException;
	public boolean deleteMembers(int agentID, long ZaaId, Long[] zuids) throws IAMException, ResourceException;
	public boolean deleteExternalMember(int agentID, long ZaaId, long zuid) throws IAMException;
	/**
	 * The annotation names getMembers in AppAccountVOAPIAgentCache, whose overloads take page and
	 * limit, while this method exposes the members as an Iterator.
	 */
	@VOIterator.UseVOIterator(type="method", name="com.adventnet.iam.AppAccountVOAPIAgentCache.getMembers")
	public Iterator<AccountMember> getMembersIterator(int agentID, long ZaaId) throws IAMException;
	@VOIterator.UseVOIterator(type="method", name="com.adventnet.iam.AppAccountVOAPIAgentCache.getMembers")
	public Iterator<AccountMember> getMembersIterator(int agentID, long ZaaId, String roleName) throws IAMException;
    /**
     * The first long is named ZaaId here but ZUid in the four-argument overload below; the extra
     * desiredAccountType int is what selects that form.
     */
    public boolean setDefaultZaaid(int agentID, long ZaaId, long desiredDefaultZaaid) throws IAMException;
    public boolean setDefaultZaaid(int agentID, long ZUid, long desiredDefaultZaaid, int desiredAccountType) throws IAMException;
    public boolean addAppAccountForZaaid(int agentID, long ZaaId, long createdBy, List<AccountMember> accountMembers, int orgStatus, int orgType) throws IAMException;
    public List<AppAccount> getAllAppAccountsForZaaid(int agentID, long Zaaid) throws IAMException;
    @IAMAPIAccessHandler.IAMAgentAPI
    public List<AppAccount> _getAppAccounts(int agentID, Long[] appAccountsList) throws IAMException;
    public List<AccountMember> _getAppAccountMembers(int agentID, long accountId, Long[] members) throws IAMException;
    public boolean updateAppAccountInfo(int agentID, long ZaaId, String screenName, String orgName, int orgType, int status) throws IAMException;
    public boolean updateAppAccountOwner(int agentID, long ZaaId, long ZUid) throws IAMException;
    public boolean associateParentAppAccount(int agentID, long ZaaId, int parentOrgType, long parentZaaid) throws IAMException;
    public boolean associateDirectoryAppAccount(int agentID, long ZaaId, long directoryZaaid) throws IAMException;
    public boolean disassociateParentAppAccount(int agentID, long ZaaId) throws IAMException;
    public boolean disassociateDirectoryAppAccount(int agentID, long ZaaId) throws IAMException;
    public boolean addAppAccountEmail(int agentID, long ZaaId, String email) throws IAMException;
    public boolean addAppAccountEmail(int agentID, long ZaaId, String email, String origin) throws IAMException;
    public boolean deleteAppAccountEmail(int agentID, long ZaaId, String email) throws IAMException;
    public boolean resetAppAccountPassword(int agentID,long ZaaId, String password) throws IAMException;
    public boolean deleteAppAccountLogo(int agentID,long ZaaId) throws IAMException;
    public boolean deleteAppAccountFavicon(int agentID,long ZaaId) throws IAMException;
    /**
     * The single form returns a boolean, while the list form below returns nothing and so can
     * signal failure only by throwing IAMException; its metaData is a VOMap of VOMaps.
     */
    public boolean inviteUserToAppAccount(int agentID, Invitation invitation, String invitationMessage, VOMap<Object> metaData, boolean withJoinMessage) throws IAMException;
    public void inviteUserToAppAccount(int agentId, List<Invitation> invitationList, String invitationMessage, VOMap<VOMap<Object>> metaData, boolean withJoinMessage) throws IAMException;
    @VOIterator.UseVOIterator(type="method", name="com.adventnet.iam.AppAccountVOAPIAgentCache.getMembers")
    public Iterator<AccountMember> getMembersIterator(int agentID, long ZaaId, String roleName, int status) throws IAMException;
    /**
     * External-member counterpart of the iterators above, naming getExternalMembers instead.
     */
    @VOIterator.UseVOIterator(type="method", name="com.adventnet.iam.AppAccountVOAPIAgentCache.getExternalMembers")
    public Iterator<AccountMember> getExternalMembersIterator(int agentID, long ZaaId, String roleName) throws IAMException;
    /**
     * Methods from here on omit the public modifier; as interface members they are public anyway.
     */
    void setAppAccountUserLicense(int agentID, long ZaaId, String licenseDetails) throws IAMException, ResourceException;
    boolean addDomain(int agentID, long ZaaId,ServiceOrgDomain domain) throws IAMException;
    boolean updateDomain(int agentID, long ZaaId, String domainName,String verificationStatus) throws IAMException;
    boolean updateDomainInfo(int agentID, long ZaaId, String domainName,boolean isSSOEnabled) throws IAMException;
    boolean deleteDomain(int agentID, long ZaaId,String domainName) throws IAMException;
    /**
     * Takes the new org's details as separate strings plus an int org type, and returns a String
     * rather than a long.
     */
    String addResellerOrg(int agentID,String orgName,String firstName, String lastName, String emailAddress, String countryID, String languageID,String timeZoneID,String portalName , String currencyCode, int orgType) throws IAMException;
    /**
     * Join-request calls key the account and user by string IDs; only the add call takes a message
     * and a JSONObject of details.
     */
    boolean addAccountJoinRequest(int agentID, String zaid, String zuid, String message, JSONObject requestDetails) throws IAMException;
    boolean acceptAccountJoinRequest(int agentId, String zaid, String zuid) throws IAMException;
    boolean rejectAccountJoinRequest(int agentId, String zaid, String zuid) throws IAMException;
	boolean deleteAccountJoinRequest(int agentID, String zaid, String zuid) throws IAMException;
    /**
     * Returns a String, and its delete counterpart takes an app_pwd String rather than a name or a
     * numeric ID.
     */
    public String generateAppSpecificPassword(int agentID,long ZAID,String login_id, String pwd_scope) throws IAMException;
    public boolean deleteAppSpecificPassword(int agentID,long ZAID,String app_pwd) throws IAMException;

}
