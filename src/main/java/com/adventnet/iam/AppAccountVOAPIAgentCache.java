/*
 * Declares lookups on app accounts, their members, invitations, policies, addresses, logos,
 * emails, domains, licenses and join requests, by account ID, user ID, screen name or domain name.
 * AppAccountVOAPI extends it, so any implementation of that interface supplies these methods as
 * well. Every method takes an agent ID first and declares IAMException. Results come back as value
 * objects, lists, VOMap containers, counts, flags or protobuf AccountJoinRequests messages.
 */
package com.adventnet.iam;

import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.IAMAPIAccessHandler;
import com.zoho.resource.ResourceException;

import java.util.List;

public interface AppAccountVOAPIAgentCache 
{
	@IAMAPIAccessHandler.IAMAgentAPI
	public AppAccount getAppAccount(int agentID, long accountId) throws IAMException;
	@IAMAPIAccessHandler.IAMAgentAPI
	public List<AppAccount> getAllAppAccounts(int agentID, long Zuid) throws IAMException;
	@IAMAPIAccessHandler.IAMAgentAPI
	public List<AppAccount> getAppAccounts(int agentID, long Zuid) throws IAMException;
	/**
	 * getAppAccounts has five overloads told apart by argument types: one user, user and role, a
	 * Long[] of users, account with user and mode, and a String[] of zaids returning a VOMap.
	 */
	public List<AppAccount> getAppAccounts(int agentID, long ZuId, String role) throws IAMException;
	public List<AppAccount> getAppAccounts(int agentID, Long[] zuids) throws IAMException;
	/**
	 * Answers for a whole zuid array at once, as a VOMap of List<Long>.
	 */
	public VOMap<List<Long>> getZAAIDS(int agentID, Long[] zuids) throws IAMException;
	@IAMAPIAccessHandler.IAMAgentAPI
	public AppAccount getAppAccount(int agentID, long ZaaId, long Zuid) throws IAMException;
	public List<AppAccount> getAppAccountsForZAID(int agentID, long ZuId) throws IAMException;
	public AppAccount getAppAccountByScreenName(int agentID, long Zuid, String screenName) throws IAMException;
	public List<UserEmail> getAppAccountEmails(int agentID, long ZOID) throws IAMException;
	@IAMAPIAccessHandler.IAMAgentAPI
	public AccountMember getMember(int agentID, long ZaaId, long zuid)  throws IAMException;
	public long getMemberCount(int agentID, long ZaaId) throws IAMException;
	/**
	 * Adds an int status filter to the plain member count.
	 */
	public long getMemberCount(int agentID, long ZaaId, int status) throws IAMException;
	public boolean isMember(int agentID, long ZaaId, long zuid)  throws IAMException;
	public boolean isAppAccountLogoExist(int agentID, long ZOID) throws IAMException;
	public boolean isAppAccountFaviconExist(int agentID, long ZOID) throws IAMException;
	public VOMap<Object> getAppAccountLogoInfo(int agentID, long ZOID) throws IAMException;
	public VO getAppAccountPolicies(int agentID, long ZaaId) throws IAMException;
    public Address getAppAccountAddress(int agentID, long ZaaId, int addressID) throws IAMException;
	public Invitation getAppAccountInvitation(int agentID, long ZaaId, String emailId) throws IAMException;
	public List<Invitation> getAppAccountInvitations(int agentID, long ZaaId) throws IAMException;
	@IAMAPIAccessHandler.IAMAgentAPI
	public boolean validateRunAsAppAccount(int agentID, long Zuid, long zoid) throws IAMException;
	/**
	 * One of two lookups, with getAppAccountUserLicense, that also declare ResourceException.
	 */
	public List<AppAccount> getAppAccounts(int agentID, long ZaaId, long zuid, String mode) throws IAMException, ResourceException;
	public AppAccount getDefaultAppAccount(int agentID, long ZuId) throws IAMException;
	public AppAccount getDefaultAppAccount(int agentID, long Zuid, int orgType) throws IAMException;
	@IAMAPIAccessHandler.IAMAgentAPI
	public long getDefaultZaaid(int agentID, long Zuid, int orgType) throws IAMException;
	/**
	 * The paged member calls take page before limit, while getAllAccountJoinRequests takes limit
	 * before page, so argument order must be checked per call.
	 */
	public List<AccountMember> getMembers(int agntId, long zaaId, int page, int limit) throws IAMException;
	public List<AccountMember> getMembers(int agntId, long zaaId, String role, int page, int limit) throws IAMException;
	public List<AccountMember> getMembers(int agntId, long zaaId, String role, int status, int page, int limit) throws IAMException;
	public List<AccountMember> getExternalMembers(int agntId, long zaaId, String role, int page, int limit) throws IAMException;
	public List<AccountMember> getAccountMembers(int agentID, long Zaaid, Long[] zuids) throws IAMException;
	public List<Long> getExternalZAAIDsForUser(int agentID, long zuid) throws IAMException;
	String getAppAccountUserLicense(int agentID, long ZaaId) throws IAMException, ResourceException;
	ServiceOrgDomain getDomain(int agentID, String serviceName) throws IAMException;
	List<ServiceOrgDomain> getDomains(int agentID, long zid)  throws IAMException;
	AppAccount getAppAccount(int agentID, String domainName) throws IAMException;
	boolean isDomainExists(int agentID,String domainName) throws IAMException;
	VOMap<AppAccount> getAppAccounts(int agntId, String[] zaids) throws IAMException;
	/**
	 * Join requests come back as the protobuf AccountJoinRequests message rather than a VO type.
	 */
	AccountsProto.Account.AccountJoinRequests getAccountJoinRequests(int agentId, String zaid, String zuid) throws IAMException;
	List<AccountsProto.Account.AccountJoinRequests> getAllAccountJoinRequests(int agentId, String zaid, int limit, int page) throws IAMException;
	public boolean verifyAppPassword(int agentID,long ZOID, String pwd_name) throws IAMException;

}
