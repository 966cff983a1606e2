/*
 * Example of a service's part for ZohoOne (not product code): the handler that a service names in its security file
 * (property com.zoho.zohoone.handler). ZohoOne calls /_zohoone_/zohandler of the service; the library reads the call
 * and hands it here. This one keeps the accounts it is given, with their members, in memory; ZohoOne may make the
 * calls that getUnauthCallActions lists with an encrypted "unauth_call" request property instead of a signed-in user.
 * The operations it does not keep anything for are left unsupported, as the library's optional ones are.
 */
package examples.zohoone;

import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneUtil.Action;
import com.zoho.zohoone.ZohoOneUtil.Operation;
import com.zoho.zohoone.vo.ZohoOneAccount;
import com.zoho.zohoone.vo.ZohoOneAccountMember;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps each account in ACCOUNTS as plain JSON, which ExampleEDiscoveryHandler.handleLookup also
 * reads by zuid and "active". Data lives only in memory, so a restart empties it.
 */
public class ExampleZohoOneHandler extends ZohoOneHandler {

    /** The accounts by zid: the account's JSON as ZohoOne sent it, its "members" by zuid, each with "active". */
    public static final Map<Long, JSONObject> ACCOUNTS = new ConcurrentHashMap<>();

    /**
     * incrementAndGet gives the first account zid 1001, then 1002, and no two concurrent creates
     * get the same zid.
     */
    private static final AtomicLong NEXT_ZID = new AtomicLong(1000);

    @Override
    public Map<Action, List<Operation>> getUnauthCallActions() {
        // An EnumMap keeps the actions in Action's declaration order; any action not put here has
        // no operation listed for a call without a user.
        Map<Action, List<Operation>> actions = new EnumMap<>(Action.class);
        actions.put(Action.APPACCOUNT, Arrays.asList(Operation.CREATE));
        actions.put(Action.MEMBER_STATUS, Arrays.asList(Operation.UPDATE, Operation.DELETE));
        actions.put(Action.MEMBERS_INFO, Arrays.asList(Operation.READ));
        return actions;
    }

    @Override
    public long createAccount(ZohoOneAccount account, List<ZohoOneAccountMember> admins, List<ZohoOneAccountMember> members, JSONObject accountDetailsJSON) throws ZohoOneException {
        long zid = NEXT_ZID.incrementAndGet();
        // Members are keyed by the zuid as a string because JSONObject keys are strings; the
        // e-discovery lookup matches them through zids.get(i).toString().
        JSONObject kept = new JSONObject().put("zid", zid).put("display_name", account.getDisplayName()).put("members", new JSONObject());
        // Admins go in before plain members, so a zuid in both lists ends up with admin false: the
        // later put replaces the earlier entry.
        addMembers(kept, admins, true);
        addMembers(kept, members, false);
        // The account goes into the shared map only after its members are filled in, so another
        // thread reading ACCOUNTS never sees it half built.
        ACCOUNTS.put(zid, kept);
        return zid;
    }

    private static void addMembers(JSONObject account, List<ZohoOneAccountMember> members, boolean admin) {
        // A null list adds nothing, because the loop condition stops before size() is called.
        for (int i = 0; members != null && i < members.size(); i++) {
            ZohoOneAccountMember member = members.get(i);
            // Parsing toJSON's text gives a new JSONObject, so the added "admin" and "active"
            // flags are stored in that object; every member starts active.
            account.getJSONObject("members").put(String.valueOf(member.getZuid()), new JSONObject(member.toJSON().toString()).put("admin", admin).put("active", true));
        }
    }

    /**
     * Throws INVALID_REQUST_DATA for an unknown zid, so changeMemberStatus and getMembersInfo fail
     * instead of returning false or an empty list.
     */
    private static JSONObject members(long zid) throws ZohoOneException {
        JSONObject account = ACCOUNTS.get(zid);
        if (account == null) {
            throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_REQUST_DATA, "no account " + zid);
        }
        // Returns the stored object itself, so callers that change it change the kept account.
        return account.getJSONObject("members");
    }

    @Override
    public boolean changeMemberStatus(long zid, Long[] zuids, boolean status, JSONObject accDetails) throws ZohoOneException {
        JSONObject members = members(zid);
        // Example: zuids [5, 7] with only 5 known sets 5 and returns false; an empty array returns
        // true.
        boolean all = true;
        for (Long zuid : zuids) {
            JSONObject member = members.optJSONObject(String.valueOf(zuid));
            if (member != null) {
                // A member set to false stays in the map, so the e-discovery lookup still lists
                // that user with active false.
                member.put("active", status);
            }
            all &= member != null;
        }
        return all;
    }

    @Override
    public List<JSONObject> getMembersInfo(long zid, String parameters, JSONObject accountDetails, Long[] zuids) throws ZohoOneException {
        JSONObject members = members(zid);
        List<JSONObject> info = new ArrayList<>();
        for (Long zuid : zuids) {
            // Unknown zuids are skipped, so the list can be shorter than zuids. Its order follows
            // zuids, and a repeated zuid appears twice. The parameters and accountDetails
            // arguments are not read.
            if (members.has(String.valueOf(zuid))) {
                // The member object added here is the stored one, so a caller that changes it
                // changes the kept member.
                info.add(members.getJSONObject(String.valueOf(zuid)));
            }
        }
        return info;
    }

    /**
     * Builds a new exception on each call; every override below throws it without touching
     * ACCOUNTS.
     */
    private static ZohoOneException unsupported() {
        return new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }

    @Override
    public boolean updateAccount(long zid, ZohoOneAccount account, JSONObject accountDetailsJSON) throws ZohoOneException {
        throw unsupported();
    }

    @Override
    public boolean updateMembers(long zid, List<ZohoOneAccountMember> updateMembers, JSONObject accountDetailsJSON) throws ZohoOneException {
        throw unsupported();
    }

    @Override
    public boolean deleteMember(long zid, long zuid, JSONObject accountDetailsJSON) throws ZohoOneException {
        throw unsupported();
    }

    @Override
    public boolean updatePendingMember(long zid, String oldEmail, String newEmail, String invitationCode, ZohoOneAccountMember member, JSONObject accountDetailsJSON) throws ZohoOneException {
        throw unsupported();
    }

    @Override
    public boolean confirmInvitation(long zid, long zuid, String emailId, JSONObject accountDetailsJSON) throws ZohoOneException {
        throw unsupported();
    }

    @Override
    public boolean deleteInvitation(long zid, String emailId, JSONObject accountDetailsJSON) throws ZohoOneException {
        throw unsupported();
    }

    @Override
    public boolean changeInvitationStatus(long zid, String[] emailIds, boolean accept, JSONObject accountDetailsJSON) throws ZohoOneException {
        throw unsupported();
    }

    @Override
    public boolean changeDomainName(long zid, String newDomainName, JSONObject accountDetailsJSON) throws ZohoOneException {
        throw unsupported();
    }

    @Override
    public boolean isDomainExists(String domainName, JSONObject orgDetails) throws ZohoOneException {
        throw unsupported();
    }

    @Override
    public boolean isServiceAdmin(long zid, long zuid) throws ZohoOneException {
        throw unsupported();
    }

    @Override
    public boolean isInvitedMember(long zid, String emailId) throws ZohoOneException {
        throw unsupported();
    }

    @Override
    public boolean handleSubscriptionChange(long zid, JSONArray subscribedPlans, JSONObject subscriptionJSON) throws ZohoOneException {
        throw unsupported();
    }

    @Override
    public Map<Long, List<JSONObject>> getUsedAccounts(Long[] zids, JSONObject accountDetails) throws ZohoOneException {
        throw unsupported();
    }
}
