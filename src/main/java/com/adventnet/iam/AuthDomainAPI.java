package com.adventnet.iam;

import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.IAMAPIAccessHandler;
import com.zoho.resource.ResourceException;

import java.util.List;

/**
 * Write operations on auth domain policies. The lookups come from AuthDomainAPIAgentCache.
 */
public interface AuthDomainAPI extends AuthDomainAPIAgentCache {
    /**
     * Function to add user specific auth domain policy
     * @param zuid - User ID
     * @param zaid - service ID
     * @param policy - Auth domain policy
     * @param ips - Authorized IP list
     * @param users - domain members list, null if only specific user need to be added to this policy
     * @return auth domain name
     * @throws IAMException
     */
    String addAuthDomain(long zuid, String zaid, String policy, AccountsProto.Account.AuthDomain.AuthorizedIp[] ips, Long[] users) throws IAMException;

    /**
     * Function to delete user specific auth domain policy
     * @param zuid - User ID
     * @param zaid - service ID
     * @param policy - Auth domain policy
     * @return boolean - true if deleted successfully
     * @throws IAMException
     */
    boolean deleteAuthDomain(long zuid, String zaid, String policy) throws IAMException;

    /**
     * Update auth domain policy
     * @param zuid - User ID
     * @param zaid - service ID
     * @param oldPolicy - Old Auth domain policy
     * @param newPolicy - New Auth domain policy
     * @return Response regarding policy update
     * @throws ResourceException
     * @throws IAMException
     */
    boolean updateAuthDomainPolicy(long zuid, String zaid, String oldPolicy, String newPolicy) throws ResourceException, IAMException;

    /**
     * Takes both the policy and a deletePolicy name, unlike deleteAuthDomain.
     */
    boolean deleteAuthDomainPolicy(long zuid, String zaid, String policy, String deletePolicy) throws IAMException;

    boolean addAuthorizedIP(long zuid, String zaid, String policy, AccountsProto.Account.AuthDomain.AuthorizedIp ip) throws IAMException;

    /**
     * An authorized IP is identified by its ip together with its range.
     */
    boolean deleteAuthorizedIP(long zuid, String zaid, String policy, String ip, String range) throws IAMException;

    /**
     * The entry to rename is found by domain and ipRange, and its name changes from oldName to
     * newName.
     */
    boolean updateAuthorizedIPName(long zuid, String zaid, String domain, String ipRange, String oldName, String newName) throws IAMException;

    boolean addUsers(long zuid, String zaid, String policy, Long[] users) throws IAMException;

    boolean deleteUsers(long zuid, String zaid, String policy, Long[] users) throws IAMException;

    /**
     * The order of the list given is the order that gets stored.
     */
    boolean updateAuthDomainNamesInOrder(long zuid, List<String> orders) throws IAMException;

    /**
     * The user being added comes first and the acting user second. This is the reverse of the
     * zuid-first order used elsewhere.
     */
    public boolean addUserToMultipleAuthDomains(long userToAdd,long addingUserId,List<String> authDomainNames) throws IAMException;

    /**
     * Kept for callers that don't give a device type or name. The overload below takes both.
     */
    @Deprecated
    public String generateDeviceAppToken (long zuid, String zaid) throws IAMException;

    public String generateDeviceAppToken (int deviceType, long zuid, String zaid, String deviceName) throws IAMException;

    public boolean deleteDeviceAppToken (long zuid, String deviceToken) throws IAMException;

    /**
     * The status is a raw int code, read back through getUserDeviceStatus.
     */
    public boolean updateDeviceAppTokenStatus (long zuid, String deviceToken, int status) throws IAMException;

    /**
     * Takes the existing device token and returns a new token string.
     */
    public String regenerateDeviceAppToken (long zuid, String deviceToken) throws IAMException;

    /**
    Service admin can set policies to restrict MFA.
    @param zaid- Service org id
    @param policyName - policy name
    @param policy- MFAPOLICY to add
    @return true if added policy
    @throws IAMException
    */
    @IAMAPIAccessHandler.RoleConfig(value = "restrict", allowedOrgRoles = "1,2")
    public boolean updateMFAPolicy(@IAMAPIAccessHandler.zaidValidation String zaid, String policyName, AccountsProto.Account.AuthDomain.MFAPolicy policy) throws IAMException;
    /**
    delete already added mfa policy for domain
    @param zaid- Service org id
    @param policyName - policy to delete
    @return true if deleted
    @throws IAMException
    */
    @IAMAPIAccessHandler.RoleConfig(value = "restrict", allowedOrgRoles = "1,2")
    public boolean deleteMFAPolicy(@IAMAPIAccessHandler.zaidValidation String zaid, String policyName) throws IAMException;
}
