/*
 * Example of a solution's part for the platform library (not product code): the handler that a solution web
 * application names in the "vshandler" init-param of SolutionRequestProcessor. The platform posts
 * /_platform_/vshandler?actionParams={"action":...,"org":{...},"data":{...}}; the library sets the org as the current
 * solution account and calls the method of the action. This one keeps the accounts it creates, by the org's zaid,
 * with the members it is given; the operations it keeps nothing for are left unsupported.
 */
package examples.zplatform;

import com.zoho.accounts.AccountsProto;
import com.zoho.zplatform.SolutionAccount;
import com.zoho.zplatform.SolutionException;
import com.zoho.zplatform.SolutionHandler;
import com.zoho.zplatform.SolutionUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExampleSolutionHandler extends SolutionHandler {

    /** The accounts by the zaid of their org, each with its "members". */
    public static final Map<Long, JSONObject> ACCOUNTS = new ConcurrentHashMap<>();

    /**
     * The library sets the org before calling an action; with no org every action here fails with
     * INVALID_REQUEST_DATA.
     */
    private static long currentZaid() throws SolutionException {
        SolutionAccount org = SolutionUtil.getCurrentSolutionAccount();
        if (org == null) {
            throw new SolutionException(SolutionException.ErrorCode.INVALID_REQUEST_DATA, "no org");
        }
        return org.getZAID();
    }

    @Override
    public String createAccount(JSONObject jsonObj) throws SolutionException {
        long zaid = currentZaid();
        // A second createAccount for the same org replaces the account and its members. The posted
        // JSON is rebuilt from its text, so adding "members" leaves jsonObj unchanged.
        ACCOUNTS.put(zaid, new JSONObject(jsonObj.toString()).put("members", new JSONArray()));
        return new JSONObject().put("result", "success").put("zaid", zaid).toString();
    }

    @Override
    public String manageUser(JSONObject jsonObj) throws SolutionException {
        // manageUser fails for an org whose account was not created first.
        JSONObject account = ACCOUNTS.get(currentZaid());
        if (account == null) {
            throw new SolutionException(SolutionException.ErrorCode.INVALID_REQUEST_DATA, "no account");
        }
        // Posted members are appended as they are; one posted twice is kept twice. A request with
        // no "members" array throws.
        JSONArray members = jsonObj.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            account.getJSONArray("members").put(members.get(i));
        }
        // Answers with the whole list kept so far, not only the members just added.
        return new JSONObject().put("result", "success").put("members", account.getJSONArray("members")).toString();
    }

    private static SolutionException unsupported() {
        return new SolutionException(SolutionException.ErrorCode.UNSUPPORTED_OPERATION);
    }

    @Override
    public String handleSubscriptionChange(JSONObject jsonObj) throws SolutionException {
        throw unsupported();
    }

    @Override
    public String updateMemberStatus() throws SolutionException {
        throw unsupported();
    }

    @Override
    public boolean isServiceAdmin(long zaaId, long zuid) throws SolutionException {
        throw unsupported();
    }

    @Override
    public List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> getAppAccountMembers() throws SolutionException {
        throw unsupported();
    }

    @Override
    public boolean checkUserExists(String email, String domainName) throws SolutionException {
        throw unsupported();
    }
}
