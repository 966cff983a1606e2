/*
 * Abstract base that each service handler extends to carry out account, member, invitation,
 * domain, application and subscription operations for a given zid. Most methods also take a
 * JSONObject of account or request details that is passed through to the subclass unchanged.
 * Subclasses must implement the abstract methods. The other methods have default bodies of two
 * kinds: most throw ZohoOneException with UNSUPPORTED_OPERATION, while the info getters and the
 * bundle and sync helpers quietly return null, false, -1 or their input, so callers must handle
 * both outcomes.
 */
package com.zoho.zohoone;

import com.zoho.zohoone.vo.ZohoOneAccount;
import com.zoho.zohoone.vo.ZohoOneAccountMember;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class for service-specific operations.
 *
 */

public abstract class ZohoOneHandler {

    /**
     * The returned long and how members differ from pendingMembers are defined by each subclass,
     * since the base class only declares the contract.
     */
    public abstract long createAccount(ZohoOneAccount zohoOneAccount, List<ZohoOneAccountMember> members, List<ZohoOneAccountMember> pendingMembers, JSONObject accountDetailsJSON) throws ZohoOneException;

    public abstract boolean updateAccount(long zid, ZohoOneAccount account, JSONObject accountDetailsJSON) throws ZohoOneException;

    /**
     * Associate applications to the account.
     *
     * @param zid
     * @param associatingApplications
     * @param accountDetailsJSON
     * @return
     * @throws ZohoOneException
     */
    public boolean associateApplications(long zid, JSONArray associatingApplications, JSONObject accountDetailsJSON) throws ZohoOneException {
        // The default throws UNSUPPORTED_OPERATION rather than returning false. A caller can then
        // tell that a service lacks this feature apart from an attempt that failed.
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }

    /**
     * disassociate applications to the account.
     *
     * @param zid
     * @param childServiceId
     * @param accountDetailsJSON
     * @return
     * @throws ZohoOneException
     */
    public boolean disassociateApplication(long zid, long childServiceId, boolean isRemoved, JSONObject accountDetailsJSON) throws ZohoOneException {
        // The default ignores every argument, including isRemoved, and throws before any of them
        // is read.
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }

    public boolean updateLogo(long zid, String logoURL, JSONObject accountDetailsJSON) throws ZohoOneException {
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }

    public boolean deleteLogo(long zid, JSONObject accountDetailsJSON) throws ZohoOneException {
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }

    /**
     * Like the other throwing defaults, this needs an override before callers can fetch properties
     * for the given childServiceIds.
     */
    public List<JSONObject> getApplicationProperties(long zid, String[] childServiceIds, JSONObject orgDetails) throws ZohoOneException {
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }

    public boolean updateApplicationProperties(long zid, String childServiceName, JSONObject propertiesJSON, JSONObject acccountDetails) throws ZohoOneException {
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }

    public boolean updateApplicationSpecificFields(long zid, String childServiceName, JSONObject applicationSpecificFieldJson, JSONObject accountDetailsJSON) throws ZohoOneException {
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }

    public abstract boolean updateMembers(long zid, List<ZohoOneAccountMember> updateMembers, JSONObject accountDetailsJSON) throws ZohoOneException;

    public abstract boolean changeMemberStatus(long zid, Long[] zuids, boolean status, JSONObject accDetails) throws ZohoOneException;

    public abstract boolean deleteMember(long zid, long zuid, JSONObject accountDetailsJSON) throws ZohoOneException;

    public boolean changeOwner(long zid, ZohoOneAccountMember zohoOneAccountMember, JSONObject accDetails) throws ZohoOneException {
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }

    public abstract boolean updatePendingMember(long zid, String oldEmail, String newEmail, String invitationCode, ZohoOneAccountMember member, JSONObject accountDetailsJSON) throws ZohoOneException;

    public abstract boolean confirmInvitation(long zid, long zuid, String emailId, JSONObject accountDetailsJSON) throws ZohoOneException;

    public abstract boolean deleteInvitation(long zid, String emailId, JSONObject accountDetailsJSON) throws ZohoOneException;

    public abstract boolean changeInvitationStatus(long zid, String[] emailIds, boolean accept, JSONObject accountDetailsJSON) throws ZohoOneException;

    public abstract boolean changeDomainName(long zid, String newDomainName, JSONObject accountDetailsJSON) throws ZohoOneException;

    public abstract boolean isDomainExists(String domainName, JSONObject orgDetails) throws ZohoOneException;

    public abstract boolean isServiceAdmin(long zid, long zuid) throws ZohoOneException;

    public abstract boolean isInvitedMember(long zid, String emailId) throws ZohoOneException;

    /**
     * Unlike most optional operations here, this default returns null instead of throwing. Callers
     * must null-check the result rather than rely on an exception.
     */
    public JSONObject getAccountInfo(long zid, String accountInfo, JSONObject accountDetails) throws ZohoOneException {
        return null;
    }

    /**
     * This overload and the next one differ only in the type of their last array, Long[] zuids
     * versus String[] emailIds. Passing a bare null literal there will not compile because the
     * call is ambiguous.
     */
    public List<JSONObject> getMembersInfo(long zid, String parameters, JSONObject accountDetails, Long[] zuids) throws ZohoOneException {
        return null;
    }

    /**
     * The email-based lookup also returns null by default, exactly like the zuid-based overload.
     */
    public List<JSONObject> getMembersInfo(long zid, String parameters, JSONObject accountDetails, String[] emailIds) throws ZohoOneException {
        return null;
    }

    public boolean updateAccountInfo(long zid, String action, JSONObject dataJSON) throws ZohoOneException {
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }

    public List<JSONObject> updateMembersInfo(long zid, String action, List<JSONObject> membersInfo) throws ZohoOneException {
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }

    public abstract boolean handleSubscriptionChange(long zid, JSONArray subscribedPlans, JSONObject subscriptionJSON) throws ZohoOneException;

    public abstract Map<Long, List<JSONObject>> getUsedAccounts(Long[] zids, JSONObject accountDetails) throws ZohoOneException;

    public JSONObject getIntegrationDetails(long zid, String serviceName, JSONObject requestDetails) throws ZohoOneException {
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }

    public JSONArray updateIntegrationDetails(long zid, String category, JSONArray integDetailsArr, JSONObject accountDetails) throws ZohoOneException {
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }


    public JSONObject processServiceMessage(long zid, String action, JSONObject messagePayloadJSON) throws ZohoOneException {
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }

    public JSONObject handleNotification(long zid, String notificationSource, JSONObject messagePayloadJSON) throws ZohoOneException {
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }

    /**
     * By default the service org type is the orgType passed in, and zohoOneOrgID is ignored. For
     * example, an input of 3 returns 3.
     */
    public int getServiceOrgType(int orgType, long zohoOneOrgID) {
        return orgType;
    }

    /**
     * A null result is the default for a handler that does not override this. Callers iterating
     * the map must guard against it.
     */
    public Map<ZohoOneUtil.Action, List<ZohoOneUtil.Operation>> getUnauthCallActions() throws ZohoOneException {
        return null;
    }

    /**
     * Returns null when the service supplies no ZOIntegrationHandler subclass, so callers must
     * check before instantiating it.
     */
    public Class<? extends ZOIntegrationHandler> getIntegrationHandlerClass() {
        return null;
    }

    /**
     * The default returns -1 for every zid, which callers can test as a value separate from any
     * real bundle ID they read.
     */
    public long getBundleID(long zid) {
        return -1;
    }

    /**
     * The default returns false without reading usersInfo and does not throw. A caller cannot tell
     * from the return alone whether the sync is unsupported or was attempted and failed.
     */
    public boolean syncUsersInfo(long zid, JSONArray usersInfo) {
        return false;
    }

    /**
     * Returns null by default whatever neededInfo asks for.
     */
    public JSONObject getServiceDetails(String neededInfo, JSONObject jsonObject) throws ZohoOneException {
        return null;
    }

    /**
     * The default returns false without throwing, unlike the throwing defaults above.
     */
    public boolean enableBundleIntegration(long zid, JSONObject data) throws ZohoOneException {
        return false;
    }

}
