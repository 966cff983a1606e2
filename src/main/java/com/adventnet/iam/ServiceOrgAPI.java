/*
 * Declares the write side of the service org contract for one org type: creating orgs with initial
 * members, and changing their info, owner, state, members, domains, properties, linked ZAIDs,
 * emails, addresses, account names and invitations. It also declares migration and association
 * with other accounts, plus a few KYC and member reads. It extends ServiceOrgAPIAgentCache, so any
 * implementation must also provide the lookups declared there, and the two iterator methods here
 * are annotated to draw on that interface's paged getMembers. Every method takes orgType as its
 * first argument and may throw IAMException. Most mutators report their outcome as a boolean,
 * while the addServiceOrg overloads return a long.
 */
package com.adventnet.iam;

import com.adventnet.iam.iterators.VOIterator;
import com.zoho.accounts.IAMAPIAccessHandler;
import com.zoho.accounts.KYCDetails;

import java.util.Iterator;
import java.util.List;

/**
 * Extending ServiceOrgAPIAgentCache means one ServiceOrgAPI reference exposes both the read
 * lookups declared there and the changes declared here.
 */
public interface ServiceOrgAPI extends ServiceOrgAPIAgentCache
{
	/**
	 * The fullest addServiceOrg overload takes the owner zuid, an initial member list, a
	 * memberType and a memberStatus; the next two overloads drop memberStatus, then memberType as
	 * well.
	 */
	public long addServiceOrg( int orgType , String name , long zuid , List<ServiceOrgMember> members , int memberType ,int memberStatus ) throws IAMException;
	
	public long addServiceOrg( int orgType , String name , long zuid , List<ServiceOrgMember> members , int memberType ) throws IAMException;
	
	public long addServiceOrg( int orgType , String name , long zuid , List<ServiceOrgMember> members ) throws IAMException;
	
	/**
	 * These overloads take a prepared ServiceOrg object instead of separate name and owner values,
	 * and the second also takes an initial member list.
	 */
	public long addServiceOrg( int orgType , ServiceOrg serviceOrg ) throws IAMException;

	public long addServiceOrg( int orgType , ServiceOrg serviceOrg , List<ServiceOrgMember> members ) throws IAMException;
	
	public boolean updateServiceOrgInfo( int orgType , long zsoid, ServiceOrg serviceOrg ) throws IAMException;

	public boolean updateServiceOrgOwner( int orgType , long zsoid, long zuid ) throws IAMException;

	/**
	 * One method covers both directions: the disabled flag chooses whether the org is disabled or
	 * re-enabled.
	 */
	public boolean disableServiceOrg( int orgType , long zsoid, boolean disabled) throws IAMException;

	public boolean closeServiceOrg( int orgType , long zsoid ) throws IAMException;
	
	/**
	 * addMember comes by zuid and memberType, optionally with a notify flag, or by a whole
	 * ServiceOrgMember; addMembers takes a list, also with an optional notify flag.
	 */
	public boolean addMember( int orgType , long zsoid, long zuid, int memberType ) throws IAMException;
	
	public boolean addMember( int orgType , long zsoid, long zuid, int memberType, boolean notify ) throws IAMException;
	
	public boolean addMember( int orgType , long zsoid, ServiceOrgMember serviceOrgMember ) throws IAMException;

	public boolean addMembers( int orgType , long zsoid, List<ServiceOrgMember> serviceOrgMemberList ) throws IAMException;

	public boolean addMembers( int orgType , long zsoid, List<ServiceOrgMember> serviceOrgMemberList, boolean notify ) throws IAMException;
	
	public boolean updateMemberRole( int orgType , long zsoid, long zuid, int type ) throws IAMException;
	
	/**
	 * The plural update methods take a Long[] of zuids with a single role, type or status value,
	 * as batch forms of the per-zuid methods beside them.
	 */
	public boolean updateMembersRole( int orgType , long zsoid, Long[] zuids, int type ) throws IAMException;
	
	/**
	 * Status is given as a boolean enable flag, while role and type are int codes.
	 */
	public boolean updateMemberStatus( int orgType , long zsoid, long zuid, boolean enable ) throws IAMException;
	
	public boolean updateMemberType( int orgType , long zsoid, long zuid, int type ) throws IAMException;
	
	public boolean updateMembersType( int orgType , long zsoid, Long[] zuids, int type ) throws IAMException;

	public boolean updateMembersStatus( int orgType , long zsoid, Long[] zuids, boolean enable ) throws IAMException;

	public boolean deleteMember( int orgType , long zsoid, long zuid ) throws IAMException;
	
	public boolean deleteMembers( int orgType , long zsoid, Long[] zuids ) throws IAMException;
	
	/**
	 * The annotation points this iterator at the paged getMembers methods of
	 * ServiceOrgAPIAgentCache, which take a start index and count, not at the getMembers(Long[])
	 * lookup declared in this interface.
	 */
	@VOIterator.UseVOIterator(
			type = "method",
			name = "com.adventnet.iam.ServiceOrgAPIAgentCache.getMembers"
			)
	@IAMAPIAccessHandler.IAMAgentAPI
	public Iterator<ServiceOrgMember> getMembersIterator( int orgType , long zsoid ) throws IAMException;

	/**
	 * Same annotation as the overload above; the extra memberType matches the paged getMembers
	 * overload that also takes a memberType.
	 */
	@VOIterator.UseVOIterator(
			type = "method",
			name = "com.adventnet.iam.ServiceOrgAPIAgentCache.getMembers"
			)
	public Iterator<ServiceOrgMember> getMembersIterator( int orgType , long zsoid , int memberType ) throws IAMException;
	
	public boolean addDomain( int orgType , long zsoid , ServiceOrgDomain serviceOrgDomain) throws IAMException;
	
	/**
	 * Domains are addressed by their name string: updateDomain takes the old and new names, and
	 * updateDomainInfo takes only the isPrimary flag for a named domain.
	 */
	public boolean updateDomain( int orgType , long zsoid , String oldDomain , String newDomain ) throws IAMException;
	
	public boolean updateDomainInfo( int orgType , long zsoid , String domain , boolean isPrimary) throws IAMException;

	public boolean deleteDomain( int orgType , long zsoid, String domain ) throws IAMException;
	
	/**
	 * Properties are plain string key and value pairs, and deleteServiceOrgProperty addresses them
	 * by key alone.
	 */
	public boolean updateServiceOrgProperty( int orgType , long zsoid , String propertyKey , String value) throws IAMException;

	public boolean deleteServiceOrgProperty( int orgType , long zsoid , String propertyKey) throws IAMException;
	
	/**
	 * ZAIDs are added and removed one at a time, while getServiceOrgZAIDs in the cache interface
	 * returns them as a list.
	 */
	public boolean addServiceOrgZAID( int orgType , long zsoid, long zaid) throws IAMException;

	public boolean deleteServiceOrgZAID( int orgType , long zsoid , long zaid) throws IAMException;
	
	/**
	 * Unlike the mutators around it, this returns a List<Long> of zuids rather than a boolean.
	 */
	public List<Long> checkOrgMigrationConflictUsers( int orgType , long zsoid , long zuid ) throws IAMException;
	
	/**
	 * Two migrateToOrg overloads: one takes a zuid and zaid, the other a zsoid, a second service
	 * org id, the target zaid, its org type and an account type.
	 */
	public boolean migrateToOrg( int orgType , long zuid , long zaid ) throws IAMException;
	
	/**
	 * The allUsersOfZSOID flag sits next to an explicit zuids array for picking the users.
	 */
	public boolean createOrgFromZSOIDUsers( int orgType , long zuid , long zaid, boolean allUsersOfZSOID, Long[] zuids) throws IAMException;

	public boolean migrateToOrg( int orgType , long zsoid , long serviceORGID , long zaid, int zaidOrgType, String accountType) throws IAMException;
	
	/**
	 * Parent and directory association each pair a ZAID with its own org type; only the parent
	 * form also takes an associationType.
	 */
	public boolean associateParentAccount( int orgType , long zuid, long zsoid, long parentZAID , int associationType, int parentOrgType) throws IAMException;
	
	public boolean associateDirectoryAccount( int orgType , long zuid, long zsoid, long directoryZAID, int directoryOrgType) throws IAMException;

	public boolean disassociateFromOrg( int orgType , long zsoid) throws IAMException;
	
	/**
	 * Both the parent and directory disassociate calls carry a cleanOrg flag, while
	 * disassociateFromOrg takes only the zsoid.
	 */
	public boolean disassociateFromParentAccount( int orgType , long zsoid, long parentZAID, boolean cleanOrg) throws IAMException;
	
	public boolean disassociateFromDirectoryAccount( int orgType , long zsoid, long directoryZAID, boolean cleanOrg) throws IAMException;
	
	/**
	 * addServiceOrgEmail has a second overload that also takes a description.
	 */
	public boolean addServiceOrgEmail( int orgType , long zsoid, String emailId) throws IAMException;
	
	public boolean addServiceOrgEmail( int orgType , long zsoid, String emailId, String description) throws IAMException;
	
	public boolean deleteServiceOrgEmail( int orgType , long zsoid, String emailId) throws IAMException;
	
	public boolean resetServiceOrgPassword( int orgType , long zsoid, String emailId) throws IAMException;
	
	public boolean deleteServiceOrgLogo( int orgType , long zsoid) throws IAMException;
	
	public boolean deleteServiceOrgFavicon( int orgType , long zsoid) throws IAMException;
	
	public boolean changePreference( int orgType , long zsoid, long zaid ) throws IAMException;
	
	/**
	 * Reads several members of one org at once by a Long[] of zuids; unlike the paged getMembers
	 * in ServiceOrgAPIAgentCache, it takes no start index or count.
	 */
	@IAMAPIAccessHandler.IAMAgentAPI
	public List<ServiceOrgMember> getMembers( int orgType , long zsoid , Long[] zuidList) throws IAMException;
	
	/**
	 * Account names are qualified by an int acctType; getAccountNames in the cache interface reads
	 * them with an int of the same position.
	 */
	public boolean addAccountName( int orgType , long zsoid , int acctType, String name ) throws IAMException;
	
	public boolean deleteAccountName( int orgType , long zsoid , int acctType, String name ) throws IAMException;
	
	public boolean updateServiceOrgAddress( int orgType , long zsoid, int addressType, Address address ) throws IAMException;
	
	/**
	 * Has the same parameters and return type as getServiceOrgs(int, Long[]) in
	 * ServiceOrgAPIAgentCache but a distinct name, and only this one carries the IAMAgentAPI
	 * annotation.
	 */
	@IAMAPIAccessHandler.IAMAgentAPI
	public List<ServiceOrg> _getServiceOrgs(int orgType , Long[] zsoidArr) throws IAMException;
	
	/**
	 * setDefaultSoid has a second overload that adds a prodId.
	 */
	public boolean setDefaultSoid( int orgType , long zsoid, long zuid ) throws IAMException;
	
	public boolean setDefaultSoid( int orgType , long zsoid, long zuid, int prodId ) throws IAMException;
	
	/**
	 * Takes the same member list, memberType and memberStatus as the fullest addServiceOrg, but a
	 * zsoid instead of a name, and returns a boolean instead of a long.
	 */
	public boolean addServiceOrgForSoid( int orgType,  long zsoid, long zuid, List<ServiceOrgMember>members, int memberType, int memberStatus ) throws IAMException;
	
	public List<ServiceOrg>  getAllServiceOrgsForSoid( int orgType , long zsoid ) throws IAMException;
	
	/**
	 * Three KYC reads follow: the ServiceOrgKYC record, the contact for one zuid, and a KYCDetails
	 * object; ServiceOrgKYC.getKYCContact calls the contact lookup through IAMProxy.
	 */
	public ServiceOrgKYC getServiceOrgKYC( int orgType , long zsoid ) throws IAMException;
	
	@IAMAPIAccessHandler.IAMAgentAPI
	public ServiceOrgKYCContact getServiceOrgKYCContact( int orgType , long zsoid, long zuid ) throws IAMException;
	
	public KYCDetails getServiceOrgKYCDetails( int orgType , long zsoid ) throws IAMException;

	/**
	 * The accounts argument is a single String, unlike the arrays used by the other batch methods.
	 */
	public boolean deleteInvitation( int orgType , long zsoid , String accounts ) throws IAMException;
	
	/**
	 * The two reInviteUser overloads differ only by a trailing notify flag.
	 */
	public boolean reInviteUser( int orgType , long zsoid, String email, String firstName, String lastName, String displayName, String language, String timeZone, String cid, int memberRole) throws IAMException;
	
	public boolean reInviteUser( int orgType , long zsoid, String email, String firstName, String lastName, String displayName, String language, String timeZone, String cid, int memberRole, boolean notify ) throws IAMException;
	
	/**
	 * Reads invitations for an array of emails; getInvitation and getInvitations in the cache
	 * interface take one email or just the zsoid.
	 */
	public List<Invitation> _getInvitations( int orgType , long zsoid, String[] emails) throws IAMException;

	/**
	 * The single inviteUser returns a boolean and takes one map of client user data, while the
	 * list form returns void and takes a VOMap of such maps; both carry a cid and an isBulk flag.
	 */
	public boolean inviteUser( int orgType , Invitation invitation, String cid, VOMap<Object> clientUserData, boolean isBulk) throws IAMException;
	
	public void inviteUser( int orgType , List<Invitation> invitationList, String cid, VOMap<VOMap<Object>> clientUserDataList, boolean isBulk) throws IAMException;
}
