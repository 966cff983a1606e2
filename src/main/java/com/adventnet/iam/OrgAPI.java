/*
 * Every method is abstract and declares IAMException as its only checked exception. Most name the
 * organization by a long ZOID and users by a long ZUID, and several come as overloads that append
 * parameters to a shorter form. The underscore-prefixed methods take an array of keys and return a
 * collection or list.
 */
package com.adventnet.iam;

import com.adventnet.iam.iterators.VOIterator;
import com.zoho.accounts.AccountsProto;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The organization API: the reads of OrgAPIAgentCache and the changes to organizations, their
 * domains, locations, policies, SAML settings, partners and invitations.
 */
public interface OrgAPI extends OrgAPIAgentCache
{

	/**
	 * The two addOrg overloads differ only in how the contact is given: a screen name here, a long
	 * ZUID in the next one.
	 */
	long addOrg(String orgName, String displayName, String screenName, String hipDigest, String hipImageText) throws IAMException;

	long addOrg(String orgName, String displayName, long contactZUID, String hipDigest, String hipImageText) throws IAMException;

	boolean addOrgAliasedDomain(long ZOID, String parentDomain, String aliasedDomain, boolean isRegisteredByZoho) throws IAMException;

	boolean addOrgLocation(long ZOID, String locationName, Address address) throws IAMException;

	/**
	 * Adds isPrimary to the previous overload's parameters; updateOrgLocationPrimary takes the
	 * same flag with a location name.
	 */
	boolean addOrgLocation(long ZOID, String locationName, Address address, boolean isPrimary) throws IAMException;

	boolean deleteOrg(long ZOID) throws IAMException;

	boolean deleteOrgDomain(long ZOID, String domainName) throws IAMException;

	boolean deleteOrgLocation(long ZOID, String locationName) throws IAMException;

	boolean deleteOrgLogo(long ZOID) throws IAMException;

	/**
	 * This and updateDomainVerification take no ZOID, so the domain is named by its domain name
	 * alone.
	 */
	boolean setAsPrimaryDomain(String domainName, boolean isPrimary) throws IAMException;

	boolean updateDomainVerification(String domainName, boolean isVerified, long verifiedByZUID) throws IAMException;

	boolean updateOrgContact(long ZOID, long ZUID) throws IAMException;

	boolean updateOrgDisplayName(long ZOID, String displayName) throws IAMException;

	boolean updateOrg(long ZOID, String screenName, String orgName, String displayName, long contactZUID) throws IAMException;

	boolean updateOrgScreenName(long ZOID, String screenName) throws IAMException;

	boolean updateOrgLocation(long ZOID, String locationName, Address address) throws IAMException;

	boolean updateOrgLocationName(long ZOID, String oldLocationName, String newLocationName) throws IAMException;

	boolean updateOrgLocationPrimary(long ZOID, String locationName, boolean isPrimary) throws IAMException;

	void inviteUser(long ZOID, String emailId, boolean sendMail, String fromurl, String ipAddress) throws IAMException;

	void inviteUsers(long ZOID, String[] emailIds, boolean sendMail, String fromurl, String ipAddress) throws IAMException;

	void deleteInvitation(long ZOID, String emailId) throws IAMException;

	void removeUserFromOrg(long ZUID, long ZOID) throws IAMException;

	/**
	 * The overloads with an int roleId add a role to the same arguments;
	 * deleteAllAllowedIPRangeForOrgUserRole takes that roleId too, while
	 * deleteAllAllowedIPRangeForOrg takes only the ZOID.
	 */
	boolean addAllowedIP(long ZOID, String ipAddress) throws IAMException;

	boolean addAllowedIPRange(long ZOID, String fromIpRange, String toIpRange) throws IAMException;

	boolean addAllowedIP(long ZOID, int roleId, String ipAddress) throws IAMException;

	boolean addAllowedIPRange(long ZOID, int roleId, String fromIpRange, String toIpRange) throws IAMException;

	boolean addPasswordPolicy(long ZOID, PasswordPolicy pp) throws IAMException;

	boolean deletePasswordPolicy(long ZOID) throws IAMException;

	boolean deleteAllAllowedIPRangeForOrg(long ZOID) throws IAMException;

	boolean deleteAllAllowedIPRangeForOrgUserRole(long ZOID, int roleId) throws IAMException;

	/**
	 * Takes the range ends as boxed Long, where addAllowedIPRange takes them as String, plus a
	 * long ipid that the add calls do not take.
	 */
	boolean deleteAllowedIPRange(long zoid, long ipid, Long fromIpRange, Long toIpRange) throws IAMException;

	/**
	 * Its parameters match Org's SAML fields (login, logout and change-password URLs, public key,
	 * algorithm, logout flag) but not isSamlEnabled, which Org.isUsingSAMLAuthentication needs
	 * true together with a non-empty login URL.
	 */
	boolean addOrgSAMLAuth(long ZOID, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, boolean isSamlLogoutEnabled) throws IAMException;

	/**
	 * Adds isSamlEnabled to the add call's parameters; the next overload also adds isDomainless,
	 * the flag Org reads from IS_DOMAINLESS.
	 */
	boolean updateOrgSAMLAuth(long ZOID, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, boolean isSamlLogoutEnabled, boolean isSamlEnabled) throws IAMException;

	boolean updateOrgSAMLAuth(long ZOID, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, boolean isSamlLogoutEnabled, boolean isSamlEnabled, boolean isDomainless) throws IAMException;

	/**
	 * Takes an authDomain and an issuer instead of the flags; deleteOrgSAMLAuth(long, String)
	 * takes the same authdomain.
	 */
	boolean updateOrgSAMLAuth(long ZOID, String authDomain, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, String issuer) throws IAMException;

	boolean deleteOrgSAMLAuth(long ZOID) throws IAMException;

	boolean deleteOrgSAMLAuth(long ZOID, String authdomain) throws IAMException;

	/**
	 * Seven parameters against eight for the isSamlEnabled overload: this one ends with an issuer
	 * string in place of the two booleans.
	 */
	boolean updateOrgSAMLAuth(long ZOID, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, String issuer) throws IAMException;

	/**
	 * getPartnersOrgs and getPartnersOrgDomains take identical arguments and differ only in
	 * returning Org or OrgDomain records.
	 */
	List<Org> getPartnersOrgs(long partnerZOID, String domainString, int startIndx, int limit) throws IAMException;

	List<OrgDomain> getPartnersOrgDomains(long partnerZOID, String domainString, int startIndx, int limit) throws IAMException;

	boolean updatePartnersOrgEmail(long orgZAID, String newUserEmailId) throws IAMException;

	long addPartnersOrg(long partnerZOID, String orgName, String orgDisplayName, String domain, String userEmailId, String firstName, String lastName) throws IAMException;

	/**
	 * Extends the previous overload with a password, placed after userEmailId, and an
	 * isOnetimePassword flag at the end.
	 */
	long addPartnersOrg(long partnerZOID, String orgName, String orgDisplayName, String domain, String userEmailId, String password, String firstName, String lastName, boolean isOnetimePassword) throws IAMException;

	Iterator<UserLite> getOrgUserLitesIterator(long zoid) throws IAMException;

	/**
	 * This and getOrgUsersIterator each pair a one-argument form with one that adds an int status,
	 * named userSatus in both.
	 */
	Iterator<UserLite> getOrgUserLitesIterator(long zoid, int userSatus) throws IAMException;

	Iterator<Group> getOrgGroupsIterator(long ZOID) throws IAMException;

	/**
	 * The annotation names OrgAPIAgentCache.getOrgUsers as a method; the getOrgUserLitesIterator
	 * overloads carry no such annotation.
	 */
	@VOIterator.UseVOIterator(type = "method", name = "com.adventnet.iam.OrgAPIAgentCache.getOrgUsers")
	Iterator<User> getOrgUsersIterator(long zoid) throws IAMException;

	@VOIterator.UseVOIterator(type = "method", name = "com.adventnet.iam.OrgAPIAgentCache.getOrgUsers")
	Iterator<User> getOrgUsersIterator(long zoid, int userSatus) throws IAMException;

	Collection<UserLite> _getOrgUserLites(long zoid, Long[] zuids) throws IAMException;

	boolean assignAsPartnerOrg(long zoid) throws IAMException;

	boolean removePartnerOrg(long partnerzoid) throws IAMException;

	boolean assignOrgUnderPartner(long partnerZoid, long userZoid) throws IAMException;

	boolean removeOrgFromPartner(long partnerZoid, long userZoid) throws IAMException;

	long getChildOrgCount(long partnerZoid) throws IAMException;

	CentralOrgData getOrgConflictData(long zuid) throws IAMException;

	boolean isAllowedToCreateAppAccount(long zuid, String serviceName, int orgType) throws IAMException;

	boolean associateServiceOrgToOrg(int orgType, long zsoid, int orgAdminZuid) throws IAMException;

	boolean addInvitedEmailId(String emailId, long orgId, int orgType) throws IAMException;

	boolean deleteInviteEmailIdOrg(String emailId, long orgId) throws IAMException;

	boolean addInvitedUserDetail(int orgType, long orgId, String emailId, int status, String argsData) throws IAMException;

	boolean updateInvitedUserDetail(int orgType, long orgId, String emailId, int status, String argsData) throws IAMException;

	/**
	 * Takes orgType and orgId like addInvitedUserDetail and updateInvitedUserDetail, and returns
	 * protobuf Invitation messages for the given email ids.
	 */
	List<AccountsProto.Account.Invitation> _getInvitedUserDetails(int orgType, long orgId, String[] emailIds) throws IAMException;

	boolean restoreDeletedUsers(int orgType, long zid, String serviceName, Long[] zuids, boolean skipIfMemberNotPresent) throws IAMException;

	void inviteOrg(Long invitingZoid, Long inviteZoid, List<String> ccEmails, boolean sendMail, String notifyUrl, String ipAddress, VOMap<Object> customData) throws IAMException;

	Iterator<OrgInvitation> getOrgInvitationIterator(long zoid) throws IAMException;

	/**
	 * Adds an int inviteStatus to the one-argument form, the same pairing as the user iterators.
	 */
	Iterator<OrgInvitation> getOrgInvitationIterator(long zoid, int inviteStatus) throws IAMException;

	Collection<OrgInvitation> _getOrgInvitations(long zoid, String[] emailIds) throws IAMException;

	boolean updateTimeZoneForAllOrgUsers(long ZOID, String timeZone) throws IAMException;

	boolean updateOrgPolicy(long zoid, String policyKey, String policyValue) throws IAMException;

	void dissociateUserFromOrg(long zoid, long zuid, boolean forceDissociate) throws IAMException;

	OrgDomain addOrgDomain(String ZOID, String orgDomain, boolean isPrimary, boolean isRegisteredByZoho) throws IAMException;

	/**
	 * Takes an int verificationType and a String verifiedBy, where updateDomainVerification takes
	 * a boolean and a long verifiedByZUID.
	 */
	boolean verifyOrgDomain(String orgDomain, int verificationType, String verifiedBy) throws IAMException;
}
