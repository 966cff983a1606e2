/*
 * Declares the read side of the service org API: lookups of orgs by owner zuid, names, zsoids,
 * zaid or domain, and of members, member counts, domains, properties, ZAIDs, account names,
 * emails, logo and favicon state, addresses and invitations. ServiceOrgAPI extends it, so any
 * implementation of that interface provides these too, and its member iterators are annotated to
 * use the paged getMembers here. Each method may throw IAMException, and all but the deprecated
 * run-as-group lookup take orgType first.
 */
package com.adventnet.iam;

import com.zoho.accounts.IAMAPIAccessHandler;

import java.util.List;

public interface ServiceOrgAPIAgentCache {
	@IAMAPIAccessHandler.IAMAgentAPI
	public List<ServiceOrg> getAllServiceOrgs( int orgType , long zuid ) throws IAMException;
	
	/**
	 * getServiceOrgs has five overloads: by owner zuid, by zuid and memberType, by a String[] of
	 * names, by a Long[] of zsoids, and by memberType and email; only the names form returns a
	 * VOMap rather than a List.
	 */
	public List<ServiceOrg> getServiceOrgs( int orgType, long zuid ) throws IAMException;
	
	public List<ServiceOrg> getServiceOrgs( int orgType, long zuid, int memberType ) throws IAMException;
	
	public VOMap<ServiceOrg> getServiceOrgs( int orgType, String[] names ) throws IAMException;
	
	public List<ServiceOrg> getServiceOrgs(int orgType , Long[] zsoid) throws IAMException;
	
	/**
	 * getServiceOrg has three overloads: by zsoid, by domainName, and by zaid with zuid; the two
	 * long-based forms differ only in argument count, so passing two longs picks the zaid form.
	 */
	@IAMProxy.ProxyThreadLocalStore
	@IAMAPIAccessHandler.IAMAgentAPI
	public ServiceOrg getServiceOrg(int orgType , long zsoid) throws IAMException;
	
	public ServiceOrg getDefaultServiceOrg( int orgType, long zuid ) throws IAMException;

	@IAMProxy.ProxyThreadLocalStore
	public ServiceOrg getDefaultServiceOrg( int orgType, long zuid , int memberType ) throws IAMException;

	@IAMProxy.ProxyThreadLocalStore
	public ServiceOrg getServiceOrgByZAID( int orgType , long zaid ) throws IAMException;

	/**
	 * Takes a Long[] of zuids and returns a VOMap of Long lists, so one call covers many users.
	 */
	public VOMap<List<Long>> getZSOIDs( int orgType, Long[] zuidArr) throws IAMException;
	
	@IAMProxy.ProxyThreadLocalStore
	@IAMAPIAccessHandler.IAMAgentAPI
	public ServiceOrgMember getMember(int orgType , long zsoid, long zuid) throws IAMException;
	
	/**
	 * Paged member reads, where startindex and count select a window; the second overload also
	 * takes a memberType. These are the methods that the getMembersIterator annotations in
	 * ServiceOrgAPI name.
	 */
	public List<ServiceOrgMember> getMembers(int orgType , long zsoid, int startindex, int count) throws IAMException;
	
	public List<ServiceOrgMember> getMembers(int orgType , long zsoid, int memberType, int startindex, int count ) throws IAMException;
	
	@IAMProxy.ProxyThreadLocalStore
	public long getMemberCount(int orgType , long zsoid) throws IAMException;
	
	@IAMProxy.ProxyThreadLocalStore
	public ServiceOrgDomain getDomain(int orgType , String domain) throws IAMException;

	@IAMAPIAccessHandler.IAMAgentAPI
	public List<ServiceOrgDomain> getDomains(int orgType , long zsoid) throws IAMException;
	
	@IAMAPIAccessHandler.IAMAgentAPI
	public VO getServiceOrgProperties(int orgType , long zsoid) throws IAMException;
	
	/**
	 * Returns a list because ZAIDs are added to an org one by one through addServiceOrgZAID, while
	 * getZAID below returns a single long.
	 */
	public List<Long> getServiceOrgZAIDs( int orgType, long zsoid ) throws IAMException;
	
	@IAMAPIAccessHandler.IAMAgentAPI
	public boolean validateRunAsGroup(int orgType , long zuid, long oldzuid) throws IAMException;
	
	@IAMProxy.ProxyThreadLocalStore
	public long getZAID( int orgType , long zsoid) throws IAMException;

	/*
	 * This API will return only the service org type of a run as group.
	 */

	@Deprecated
	@IAMAPIAccessHandler.IAMAgentAPI
	public int getRunAsGroupServiceOrgType(long zuid) throws IAMException;
	
	/**
	 * The int argument here is named addressType, while addAccountName and deleteAccountName in
	 * ServiceOrgAPI name it acctType.
	 */
	public List<String> getAccountNames(int orgType , long zsoid, int addressType) throws IAMException;
	
	public List<ServiceOrg> getServiceOrgs(int orgType , int memberType, String emailId) throws IAMException;
	
	/**
	 * These boolean existence checks for an org, a membership and a domain sit beside the lookups
	 * that return the org, member or domain itself.
	 */
	@IAMProxy.ProxyThreadLocalStore
	public boolean isServiceOrgExists(int orgType , long zsoid) throws IAMException;
	
	@IAMProxy.ProxyThreadLocalStore
	public ServiceOrg getServiceOrg( int orgType , String domainName) throws IAMException;
	
	@IAMProxy.ProxyThreadLocalStore
	public boolean isMember(int orgType , long zsoid, long zuid) throws IAMException;
	
	@IAMProxy.ProxyThreadLocalStore
	public boolean isDomainExists(int orgType , String domainName) throws IAMException;
	
	public List<UserEmail> getServiceOrgEmails(int orgType , long zsoid) throws IAMException;
	
	@IAMProxy.ProxyThreadLocalStore
	public boolean isServiceOrgLogoExist(int orgType , long zsoid) throws IAMException;
	
	/**
	 * Logo info comes back as a VOMap<Object>, whereas isServiceOrgLogoExist answers only whether
	 * a logo is present.
	 */
	public VOMap<Object> getServiceOrgLogoInfo(int orgType, long zsoid) throws IAMException;
	
	@IAMProxy.ProxyThreadLocalStore
	public Address getServiceOrgAddress(int orgType , long zsoid, int addressType) throws IAMException;
	
	@IAMProxy.ProxyThreadLocalStore
	@IAMAPIAccessHandler.IAMAgentAPI
	public ServiceOrg getServiceOrg(int orgType , long zaid, long zuid) throws IAMException;
	
	@IAMProxy.ProxyThreadLocalStore
	@IAMAPIAccessHandler.IAMAgentAPI
	public boolean isServiceOrgFaviconExist(int orgType , long zsoid) throws IAMException;
	
	/**
	 * getInvitation picks one invitation by emailId within a zsoid, while getInvitations takes
	 * only the zsoid.
	 */
	public Invitation getInvitation( int orgType , long zsoid , String emailId ) throws IAMException;
	
	public List<Invitation> getInvitations( int orgType , long zsoid ) throws IAMException;
}
