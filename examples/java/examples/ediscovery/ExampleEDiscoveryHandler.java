/*
 * Example of a service's part for e-discovery (not product code): the agent handler that a service names in its
 * security file (property com.zoho.ediscovery.handler). The e-discovery server posts /ediscovery/<type>/... to the
 * service; the library checks the request in the security filter and EDiscoveryAgentServlet hands it here. This one
 * answers a lookup with what the example service keeps of each user: the ZohoOne example's accounts the user is a
 * member of. It keeps no files, so exports, imports and data spaces are left unsupported.
 */
package examples.ediscovery;

import com.zoho.accounts.ediscovery.agent.AbstractEDiscoveryHandler;
import com.zoho.accounts.ediscovery.agent.EDiscoveryRequest;
import com.zoho.accounts.ediscovery.agent.LegalRequest;

import examples.zohoone.ExampleZohoOneHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExampleEDiscoveryHandler extends AbstractEDiscoveryHandler {

    @Override
    protected JSONObject handleLookup(EDiscoveryRequest eDiscReq, JSONArray zids) {
        JSONObject users = new JSONObject();
        for (int i = 0; i < zids.length(); i++) {
            // toString lets numeric and string ids alike match the string keys under which
            // addMembers stores members.
            String zuid = zids.get(i).toString();
            JSONArray memberships = new JSONArray();
            for (JSONObject account : ExampleZohoOneHandler.ACCOUNTS.values()) {
                JSONObject member = account.getJSONObject("members").optJSONObject(zuid);
                if (member != null) {
                    // opt gives null for a missing display_name, and putting null leaves the key
                    // out instead of failing.
                    memberships.put(new JSONObject().put("zid", account.get("zid")).put("display_name", account.opt("display_name")).put("active", member.get("active")));
                }
            }
            users.put(zuid, memberships);
        }
        return users;
    }

    @Override
    protected String getThreadPoolName() {
        return "ediscovery-example";
    }

    @Override
    public void reserveDataSpace(EDiscoveryRequest eDiscReq) {
        // This and the operations below throw for every call, as this service keeps no files to
        // reserve space for, back up, export or import.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void handleLegalBackup(LegalRequest lRequest) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void handleTakeout(EDiscoveryRequest req) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void handleImportReInitiate(EDiscoveryRequest eDiscReq) {
        throw new UnsupportedOperationException();
    }
}
