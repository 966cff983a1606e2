package com.adventnet.iam;

import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.IAMAPIAccessHandler;

import java.rmi.Remote;
import java.util.Collection;
import java.util.List;

/**
 * Remote interface for reading organization data such as domains, locations, policies, users,
 * groups and invitations. Every method declares IAMException, and methods tagged
 * IAMProxy.ProxyThreadLocalStore carry that proxy marker while the rest do not.
 */
public interface OrgAPIAgentCache extends Remote
{
	/**
	 * returns all the domains added to the organization
	 * @param cud
	 * @throws IAMException
	 * @return list of OrgDomain objects
	 */
	@AccessControlMetaData.orgmembercustom
	@IAMAPIAccessHandler.IAMAgentAPI
	public List<OrgDomain> getAllOrgDomain(long cud) throws IAMException;


	/**
	 * returns all locations added to the organization
	 * @param cud
	 * @throws IAMException
	 * @return list of OrgLocation objects
	 */
	@AccessControlMetaData.orgmembercustom
	public List<OrgLocation> getAllOrgLocation(long cud) throws IAMException ;

 /**
  * Returns the organization details for the zoid
  * @param ZOID
  * @return Org object
  * @throws IAMException
  */
	@IAMProxy.ProxyThreadLocalStore
	@AccessControlMetaData.orgmembercustom
 	@IAMAPIAccessHandler.IAMAgentAPI
	public Org getOrg(long ZOID) throws IAMException;

	/**
	 * Counts users of the organization identified by ZOID, with no status filter; the overload
	 * below takes a status as well.
	 */
	@IAMProxy.ProxyThreadLocalStore
	@AccessControlMetaData.orgmembercustom
	public long getOrgUsersCount (long ZOID)throws IAMException;

	/**
	 * Same count as above, restricted to users whose status matches the given value.
	 */
	@IAMProxy.ProxyThreadLocalStore
	@AccessControlMetaData.orgmembercustom
	public long getOrgUsersCount (long ZOID, int status)throws IAMException;

	@IAMProxy.ProxyThreadLocalStore
	@AccessControlMetaData.orgmembercustom
	public long getOrgGroupsCount (long ZOID)throws IAMException;

	/**
	 * Looks up one location by name; the first argument is named zuid here while the other lookups
	 * take a cud or ZOID.
	 */
	@AccessControlMetaData.orgmembercustom
	@IAMProxy.ProxyThreadLocalStore
	public OrgLocation getOrgLocation (long zuid,String locationname)throws IAMException;

	/**
	 * The args value passed to orgmembercustom differs between the long-keyed and the String-keyed
	 * lookups, so keep it in step with the argument kind when adding similar methods.
	 */
	@AccessControlMetaData.orgmembercustom(args=7)
	public boolean isOrgDomainExist(String domain) throws IAMException;

	@AccessControlMetaData.orgmembercustom(args=8)
	public boolean isOrgScreenNameExist(String screenName) throws IAMException;

	/**
	 * Overload of getOrg keyed by a name string rather than by ZOID; it shares the args=8 marker
	 * with isOrgScreenNameExist.
	 */
	@IAMProxy.ProxyThreadLocalStore
	@AccessControlMetaData.orgmembercustom(args=8)
	public Org getOrg(String nameparam)throws IAMException;

	/**
	 * Fetches a single domain by name and uses the same args=7 marker as isOrgDomainExist.
	 */
	@IAMProxy.ProxyThreadLocalStore
	@AccessControlMetaData.orgmembercustom(args=7)
	public OrgDomain getOrgDomain(String nameparam)throws IAMException;
	

	/**
	 * Returns the OrgPolicy instance for the passed cud.
	 * @param cud
	 * @return OrgPolicy object or null.
	 * @throws IAMException
	 */
	@IAMProxy.ProxyThreadLocalStore
	@AccessControlMetaData.orgmembercustom
 	@IAMAPIAccessHandler.IAMAgentAPI
	public OrgPolicy getOrgPolicy(long cud) throws IAMException;

	/**
	 * Returns the domain flagged as primary for the organization.
	 */
	@AccessControlMetaData.orgmembercustom
	@IAMProxy.ProxyThreadLocalStore
	public OrgDomain getPrimaryOrgDomain(long zuid) throws IAMException;

	/**
	 * Carries no access-control or proxy annotation, unlike most lookups in this interface.
	 */
	public List<OrgIPRange> getAllowedIPsForOrg(long zuid) throws IAMException;

	/**
	 * Returns the PasswordPolicy instance for the passed cud.
	 * @param cud
	 * @return PasswordPolicy object or null.
	 * @throws IAMException
	 */
	@IAMProxy.ProxyThreadLocalStore
	@AccessControlMetaData.orgmembercustom
	public PasswordPolicy getPasswordPolicy(long cud) throws IAMException;
	
	/**
	 * Presence check only; use getPasswordPolicy to read the policy itself.
	 */
	@AccessControlMetaData.orgmembercustom
	public boolean isPasswordPolicyExists(long cud) throws IAMException;

	/**
		* get a collection of User
		* @param cud
		* @param  startindex index from where the users to be fetched.Used for paging
		* @param  count,No of user records to be fetched
		* @return Collection
		* @throws IAMException
 */
	public Collection<User> getOrgUsers(long cud,int startindex,int count) throws IAMException;

	/**
	* get a collection of User
	* @param cud
	* @param  startindex index from where the users to be fetched.Used for paging
	* @param  count,No of user records to be fetched
	* @param roleId specified role of users to be fetched.0 for all users
	* @return Collection  of User
	* @throws IAMException
	*/
	public Collection<User> getOrgUsers(long cud, int startindex, int count, int roleId) throws IAMException;

	/**
	* get a collection of UserLite
	* @param cud
	* @param  startindex index from where the users to be fetched.Used for paging
	* @param  count,No of user records to be fetched
	* @return Collection  of UserLite
	* @throws IAMException
	*/
	public Collection<UserLite> getOrgUserLites(long cud,int startindex,int count) throws IAMException;
	/**
	* get a collection of UserLite
	* @param cud
	* @param  startindex index from where the users to be fetched.Used for paging
	* @param  count,No of user records to be fetched
	* @param roleId specified role of users to be fetched.0 for all users
	* @return Collection  of UserLite
	* @throws IAMException
	*/
	public Collection<UserLite> getOrgUserLites(long cud, int startindex, int count, int roleId) throws IAMException;
	/**
		* get a list of Group
			* @param cud
			* @param  startindex index from where the groups to be fetched.Used for paging
			* @param  count,No of group records to be fetched
			* @return List
			* @throws IAMException
	*/
	public List<Group> getOrgGroups(long cud,int startindex,int count) throws IAMException;

  /**
	* return true if org logo is uploaded already, else false.
	* @param cud
	* @return true if org logo is uploaded already, else false.
	* @throws IAMException
	*/

	@AccessControlMetaData.orgmembercustom
	public boolean isOrgLogoExist(long cud)throws IAMException;


	/**
	 * Returns the list of invitations received by the user
	 * @param cud
	 * @return UserInvitation list.. else null
	 * @throws IAMException
	 */
	@AccessControlMetaData.orgmembercustom
	public List<OrgInvitation> getUserInvitations(long cud) throws IAMException;

  /**
	 * Returns the pending UserInvitation
	 * @param cud
	 * @return UserInvitation object.. else null
	 * @throws IAMException
	 */
	@AccessControlMetaData.orgusercustom
	public OrgInvitation getUserInvitation(long cud,String cemailid) throws IAMException;

	/**
	* Returns true if user is either registered or invited to the domain
	* @param cud
	* @param domain
	* @return true if user added to the domain, else false
	* @throws IAMException
	*/
	@AccessControlMetaData.skipaccesscheck
	public boolean isUserInDomain(long cud,String domain) throws IAMException;

	/**
	 * returns the list of custids by which the emailid is invited.
	 * @param cemailid
	 * @return returns the list of custids by which the emailid is invited
	 * @param statusmode
	 * @throws IAMException
	 *
	 */
	public List<Long> getEmailIDInvitedOrgs(String cemailid,int statusmode) throws IAMException;
	
	/**
	 * The type argument selects which kind of invitation is returned; the overloads below add a
	 * status filter or restrict the result to given email ids.
	 */
	public List<AccountsProto.Account.Invitation> getAllInvitedUserDetails(int type, long cud) throws IAMException;
	
	public List<AccountsProto.Account.Invitation> getAllInvitedUserDetails(int type, long cud,int status) throws IAMException;
	
	public List<AccountsProto.Account.Invitation> getInvitedUserDetails(int type, long cud, String[] emailid) throws IAMException;
    /**
     * Single-email variant that returns one Invitation instead of a list.
     */
    public AccountsProto.Account.Invitation getInvitedUserDetails(int type, long cud, String emailid) throws IAMException;

	/**
	 * Takes a boxed Long, so a null custId can reach the implementation, unlike the long-keyed
	 * methods.
	 */
	public List<AccountsProto.Account.Invitation> getAllOrgMergeInvitations(Long custId) throws IAMException;

	public List<VOMap<Object>> getUsersMigratedInOrgMerge(Long custId) throws IAMException;
	/**
	 * Returns the list of invitations sent by the org with status
	 * @param cud
	 * @param fri
	 * @param tri
	 * @return OrgInvitation Collection
	 * @throws IAMException
	 */
	public Collection<OrgInvitation> getOrgInvitations(long cud,int fri,int tri) throws IAMException;
	/**
	 * Same as the three-argument form with an added status filter.
	 */
	public Collection<OrgInvitation> getOrgInvitations(long cud,int fri,int tri,int status) throws IAMException;

	/**
	 * Keyed by orgid as a String, unlike the long-keyed methods above.
	 */
	public boolean hasUserDomainsforSAML(String orgid) throws IAMException;

	public AccountsProto.Account.Logo getOrgAccountLogo(String orgid) throws IAMException;

	public AccountsProto.Account.AuthDomain.Saml getSaml(String orgid) throws IAMException;
	
	/**
	 * Looks up the partner account that matches the given partner domain.
	 */
	@IAMProxy.ProxyThreadLocalStore
	@IAMAPIAccessHandler.IAMAgentAPI
	public PartnerAccount getOrgPartnerAccount(String partnerDomain) throws IAMException;
}
