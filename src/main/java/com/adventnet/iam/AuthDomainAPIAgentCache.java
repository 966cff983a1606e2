package com.adventnet.iam;

import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.IAMAPIAccessHandler;

import java.util.List;
import java.util.Map;

/**
 * Read operations on auth domains, authorized IPs, devices and MFA policies.
 */
public interface AuthDomainAPIAgentCache {

    /**
     * Sentinel string used to mean that no auth domain is set, so it can be told apart from null.
     */
    String AUTHDOMAIN_EMPTY_VALUE = "##--AuthDomain@NULL--##";
    /**
     * Function to List the authorized IPs
     * @param zuid- User id
     * @param domains- optional domain parameter
     * @param serviceName- service name
     * @return IP address list
     * @throws IAMException
     */
    @IAMAPIAccessHandler.IAMAgentAPI
    List<AccountsProto.Account.AuthDomain.AuthorizedIp> getAuthorizedIPs(long zuid, String[] domains, String serviceName) throws IAMException;

    /**
     * Function to list the authorized IPs of particular domains
     * @param zuid- This could be current user
     * @param policyName- Policy names
     * @param serviceName- service name
     * @return IP list which of specified domains
     * @throws IAMException
     */
    @IAMAPIAccessHandler.IAMAgentAPI
    List<AccountsProto.Account.AuthDomain.AuthorizedIp> getAuthorizedIPs(long zuid, String policyName, String serviceName) throws IAMException;

    /**
     * Function to list all authorized IP addresses
     * for particular service and zuid
     * @param zuid- User ID
     * @param zaid- Service Org ID
     * @return All IP addresses of particular zuid
     * belongs to the zaid
     * @throws IAMException
     */
    public List<AccountsProto.Account.AuthDomain.AuthorizedIp> getAllAuthorizedIPsOfUser(long zuid, String zaid, long ouid) throws IAMException;

    /**
     * Function to list all authorized IP addresses of particular org and service
     * @param zoid- Org ID
     * @param zaid- Service Org ID
     * @return All IP addresses of particular zoid
     * belongs to the zaid
     * @throws IAMException
     */
    public List<AccountsProto.Account.AuthDomain.AuthorizedIp> getAllAuthorizedIPsOfOrg(long zoid, String zaid) throws IAMException;

    /**
     * Function to List users of a particular auth domain
     * @param zuid- user ID
     * @param zaid- service ID
     * @param domain- auth domain name
     * @return list of users of given domain name
     * @throws IAMException
     */
    List<Long> getUsers(long zuid, String zaid, String domain) throws IAMException;

    /**
     * Function to list auth domain details of particular service
     * with few users count
     * @param zaid- service ID
     * @return users, policies, list which added to policies
     * @throws IAMException
     */
    @IAMProxy.ProxyThreadLocalStore
    @IAMAPIAccessHandler.IAMAgentAPI
    List<AccountsProto.Account.AuthDomain> getAllAuthDomains(long zaid) throws IAMException;

    /**
     * Function to list auth domain details of particular user
     * @param zuid- User ID
     * @return list of auth domains of user
     * @throws IAMException
     */
    @IAMProxy.ProxyThreadLocalStore
    @IAMAPIAccessHandler.IAMAgentAPI
    List<AccountsProto.Account.AuthDomain> getUserAuthDomains(long zuid) throws IAMException;

    /**
     * Returns the policy's settings as string key-value pairs for one user.
     */
    @IAMAPIAccessHandler.IAMAgentAPI
    public Map<String,String> getAuthDomainPolicyValue(long userId, String policy) throws IAMException;


   /*
   Function to list auth domain details of particular user with ip address
   @param zuid- User ID
   @param getUserPolicyAndGlobal- case: MFA - set true to get users specific policies + global policy
   @return list of auth domains of user
   @throws IAMException
   */
    public java.util.List<AccountsProto.Account.AuthDomain> getUserAuthDomains(long zuid, boolean getUserPolicyAndGlobal) throws IAMException;

    /**
     * Function to return sorted auth domain names of particular user
     * @param zuid- User ID
     * @return sorted list of auth domain names
     * @throws IAMException
     */
    @IAMProxy.ProxyThreadLocalStore
    @IAMAPIAccessHandler.IAMAgentAPI
    List<String> getAuthDomainNamesInOrder(long zuid) throws IAMException;


    /*it will return the all devices added to a perticular authdomain*/
    @IAMAPIAccessHandler.IAMAgentAPI
    List<String> getAuthorizedDevicesForAuthDomain(long userid, String authDomain) throws IAMException;

    /**
     * Function to get user's device status
     * @param deviceToken- device token
     * @throws IAMException
     */
    public int getUserDeviceStatus(String deviceToken, String zaid) throws IAMException;

    
    /**
    Get MFAPOLICY of a particular domain or USER configuration.
    @param policyId- MFAPOLICY name[Service name]
    @return MFAPOLICY object
    @throws IAMException
    */
    public AccountsProto.Account.AuthDomain.MFAPolicy getMFAPolicy(@IAMAPIAccessHandler.zaidValidation String zaid, String policyId) throws IAMException;
}
