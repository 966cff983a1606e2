/*
 * Declares an interface extending OrgAPI with further organization-level operations; every method
 * declares IAMException, and many take a long or boxed Long org id while others are keyed by a
 * domain string. No behaviour is defined here, so each method's effect comes from the implementing
 * class. Many methods carry AccessControlMetaData annotations. The three collection getters for
 * users and groups also carry VOIterator.UseVOIterator, which names its target method as a plain
 * string, so renaming that target is not caught at compile time. updateOrgSAMLAuth has three
 * current overloads and two deprecated ones, and a block of SAML app methods is marked
 * @Deprecated.
 */
package com.adventnet.iam.api;

import com.adventnet.iam.AccessControlMetaData;
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IPRange;
import com.adventnet.iam.OrgAPI;
import com.adventnet.iam.OrgInvitation;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.SamlIssuerDetails;
import com.adventnet.iam.User;
import com.adventnet.iam.iterators.VOIterator;
import com.zoho.accounts.AccountsProto;

import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

public interface OrgInternalAPI extends OrgAPI
{
    /**
     * One boolean selects the direction, so a single method covers both cases, and the caller gets
     * back a boolean result rather than the affected users.
     */
    public boolean activateOrgUsers(long orgId, boolean activate) throws IAMException;
    
    @AccessControlMetaData.orgusercustom
    public void acceptInvitation(long orgId, String email) throws IAMException;
    @AccessControlMetaData.orgusercustom
    public void rejectInvitation(long orgId, String email) throws IAMException;
    /**
     * Status is a raw int, so its allowed values are not fixed by this signature; the accept and
     * reject methods above take no status argument.
     */
    @AccessControlMetaData.orgusercustom
    public void changeInvitationStatus(long orgId, String email, int status) throws IAMException;
    @AccessControlMetaData.orgmembercustom
    @VOIterator.UseVOIterator(type = "method", name = "com.adventnet.iam.OrgAPIAgentCache.getOrgUsers")
    public Collection<User> getOrgUsers(long orgId) throws IAMException;
    /**
     * Overload adding an int fetchType; both getOrgUsers forms name the same
     * OrgAPIAgentCache.getOrgUsers target string.
     */
    @AccessControlMetaData.orgmembercustom
    @VOIterator.UseVOIterator(type = "method", name = "com.adventnet.iam.OrgAPIAgentCache.getOrgUsers")
    public Collection<User> getOrgUsers(long orgId, int fetchType) throws IAMException;
    /**
     * The method is getAllOrgGroups, but its VOIterator target string names
     * OrgAPIAgentCache.getOrgGroups, and that string must match the target's fully qualified name
     * exactly.
     */
    @AccessControlMetaData.orgmembercustom
    @VOIterator.UseVOIterator(type = "method", name = "com.adventnet.iam.OrgAPIAgentCache.getOrgGroups")
    public List<Group> getAllOrgGroups(long orgId) throws IAMException;
    /**
     * The ascending flag chooses the sort direction; unlike the getOrgUsers forms, this method and
     * getOrgUsersByEmail carry no VOIterator annotation.
     */
    @AccessControlMetaData.orgmembercustom
    public Collection<User> getOrgUsersByName(long orgId, boolean ascending) throws IAMException;
    @AccessControlMetaData.orgmembercustom
    public Collection<User> getOrgUsersByEmail(long orgId, boolean ascending) throws IAMException;
    
    /**
     * Paged variant taking offset, count and fetchType; unlike getOrgUsers, it carries no
     * access-control annotation.
     */
    public Collection<User> internalGetOrgUsers(long orgId, int offset, int count, int fetchType) throws IAMException;

    /**
     * Paged group lookup taking offset and count but no fetchType, unlike internalGetOrgUsers.
     */
    public List<Group> internalGetOrgGroups(long orgId, int offset, int count) throws IAMException;
    
    /**
     * Identifies the invitee by numeric user id, whereas acceptInvitation and rejectInvitation
     * take an email string.
     */
    @AccessControlMetaData.orgusercustom(args={2,1})
    public OrgInvitation getUserInvitation(long orgId, long userId) throws IAMException;
    /**
     * Marked skipaccesscheck, as is addOrg below; the ids come in org-then-user order, and both
     * are primitive longs, so swapping them still compiles.
     */
    @AccessControlMetaData.skipaccesscheck
    public boolean isAdminUser(long orgId, long userId)throws IAMException;
    public List<IPRange> getAllowedIPsForOrgRole(long orgId, int role)throws IAMException;
    /**
     * First of three current updateOrgSAMLAuth overloads, which differ only in their parameter
     * lists; this one has no domain or emailAttribute. Their long runs of positional Strings mean
     * a swapped argument compiles unnoticed.
     */
    public boolean updateOrgSAMLAuth(long orgId, String providerName, String logoUrl, String certificate, String policy, String displayName, boolean autoSignup, boolean domainCheck, boolean updateUserAttributes, String loginURL)throws IAMException;
    /**
     * Inserts a domain before the display name and appends emailAttribute after loginURL.
     */
    public boolean updateOrgSAMLAuth(long orgId, String providerName, String logoUrl, String certificate, String policy, String domain, String providerDisplayName, boolean autoSignup, boolean domainCheck, boolean updateUserAttributes ,String loginURL, String emailAttribute) throws IAMException;
    /**
     * Widest overload: it adds issuer, ssoUrl, logoutUrl, relayState and a JSONObject config, and
     * drops logoUrl and policy.
     */
    public boolean updateOrgSAMLAuth(long orgId, String providerName, String issuer, String ssoUrl, String logoutUrl, String certificate, String domain, boolean autoSignup, boolean domainCheck, boolean updateUserAttributes ,String relayState, String emailAttribute, JSONObject config) throws IAMException;
    /**
     * Looked up by domain and provider name rather than org id, returning the AccountsProto Saml
     * message type.
     */
    public AccountsProto.Account.AuthDomain.Saml getSaml(String domain, String providerName) throws IAMException;

    /**
     * Takes only the domain string, with no org id in the signature.
     */
    @AccessControlMetaData.orgadmincustom(args={7})
    public boolean deleteOrgDomain(String domain) throws IAMException;
    
    public boolean updateOrgStatus(long orgId, int status) throws IAMException;
    public boolean updateOrgPolicy(long orgId, OrgPolicy policy) throws IAMException;
    public boolean deleteOrg(long orgId, boolean cleanupFlag) throws IAMException;
    
    /**
     * This method and every annotated method through isSamlAppLogoExist is deprecated. The two
     * deprecated updateOrgSAMLAuth forms share the current name, so overload resolution picks by
     * argument count and types.
     */
    @Deprecated
    public boolean addOrgSAMLAuth(long orgId, String logoUrl, String certificate, String policy, String loginUrl, String domain) throws IAMException;
    @Deprecated
    public boolean updateOrgSAMLAuth(long orgId, String logoUrl, String certificate, String policy, String loginUrl, String domain) throws IAMException;
    @Deprecated
    public boolean updateOrgSAMLAuth(long orgId, String logoUrl, String certificate, String policy, String loginUrl, String domain, boolean status) throws IAMException;
    @Deprecated
    public String addSamlApp(String domain, String appName, String displayName,String appDescription,String logoUrl,String endUrl,boolean isActive, String certificateType,String policy, String loginUrl,boolean userAttribute,String attributeSearch)throws IAMException;
    @Deprecated
    public boolean updateSamlApp(String domain, String appId,String appName, String displayName,String appDescription,String logoUrl,String endUrl, boolean isActive, String certificateType,String policy, String loginUrl,boolean userAttribute,String attributeSearch)throws IAMException;
    @Deprecated
    public boolean updateSamlAppStatus(String domain, String appId,  boolean isActive) throws IAMException;
    @Deprecated
    public boolean deleteSamlApp(String domain, String appId) throws IAMException;
	/**
	 * Takes appId as a long, as does isSamlAppLogoExist, while the other SAML app methods take
	 * appId as a String.
	 */
	@Deprecated
	public boolean deleteSamlAppLogo(String domain,long appId)throws IAMException;
	/**
	 * Uses a boxed Long org id, so null can be passed, unlike the primitive long used for the org
	 * id elsewhere in this interface.
	 */
	@Deprecated
    public boolean addUserstoSamlApp(Long orgId, String appId,String[] userMails)throws IAMException;
	@Deprecated
    public boolean updateUsertoSamlApp(Long orgId, String appId,String userMail, boolean isActive)throws IAMException ;
	@Deprecated
    public List<AccountsProto.Account.SAMLApp.SAMLUser> getSamlUsers(String domain, String appId)throws IAMException;
	@Deprecated
    public List<AccountsProto.Account.SAMLApp> getSamlAppsofUser(String domain)throws IAMException;
	@Deprecated
    public SamlIssuerDetails getSamlIssuerDetails(Long orgId, String appId)throws IAMException;
	@Deprecated
    public boolean updateSAMLAppAttribute(String domain, String appId, String ar_name, String ar_parameter, String ar_value) throws IAMException;
	@Deprecated
    public boolean deleteSAMLAppAttribute(String domain, String appId, String ar_name) throws IAMException;
    @Deprecated
    public String addSAMLAppUsingMetaData(String domain, String metaData, String policy) throws IAMException;
    @Deprecated
    public boolean updateSAMLAppUsingMetaData(String domain, String appId, String metaData)throws IAMException;
    @Deprecated
    public AccountsProto.Account.SAMLApp getSamlApp(String domain, String appId)throws IAMException;
    @Deprecated
    public List<AccountsProto.Account.SAMLApp> getAllSamlApp(String domain)throws IAMException;
    @Deprecated
    public List<AccountsProto.Account.SAMLApp.SAMLAttribute> getSAMLAttributes(String domain, String appId)throws IAMException;
    @Deprecated
    public boolean isSamlAppLogoExist(String domain, long appId)throws IAMException;
    /**
     * Returns a long rather than a boolean result and needs no org id, since it is given a name,
     * owner email and domain id.
     */
    @AccessControlMetaData.skipaccesscheck
    public long addOrg(String orgName, String ownerMailId, long domainId) throws IAMException;
    @Deprecated
    public boolean addOrgDomain(long orgId, String domain, boolean verified, boolean primary) throws IAMException;
}
