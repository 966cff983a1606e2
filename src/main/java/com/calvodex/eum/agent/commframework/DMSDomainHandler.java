/*
 * Chooses which DC host the WMS client connects to from a JSON array in ServerAgentConstants,
 * where each object maps primarydc or secondarydc to a key and that key to a host. changeDC,
 * called on connect errors, keeps retrying the primary until the shared retry count reaches 4 and
 * then moves to the secondary. DMSClient's success path resets that count.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DMSDomainHandler extends DMSStatusHandler {

    private static DMSDomainHandler dmsDomainHandler;

    public static DMSDomainHandler getInstance() {
        if (DMSDomainHandler.dmsDomainHandler == null) {
            dmsDomainHandler = new DMSDomainHandler();
        }
        return dmsDomainHandler;
    }

    private void connectToPrimaryDomain() throws JSONException {
        setDmsDomain("primarydc");
    }

    /**
     * For each object in the array, the role name is read as a key and the host under that key
     * becomes the WMS server, so when there are several objects the last one wins. Throws
     * JSONException if a name is missing.
     */
    void setDmsDomain(String domainDc) throws JSONException {
        JSONArray dmsDomain = new JSONArray(ServerAgentConstants.getDmsDomain());
        EUMLog.log("SYSOUT", ServerAgentConstants.getDmsDomain());
        for (int i = 0; i < dmsDomain.length(); i++) {
            JSONObject domainObject = (JSONObject) dmsDomain.get(i);
            String domainKey = domainObject.getString(domainDc);
            ServerAgentConstants.setWmsSERVER(domainObject.getString(domainKey));
            EUMLog.log("SYSOUT", ServerAgentConstants.getWmsServer());
        }
    }

    /**
     * Reads only the first object; if the list is missing or malformed it logs and returns null.
     */
    public String getDMSPrimaryDomain(){
        try {
            JSONArray dmsDomain = new JSONArray(ServerAgentConstants.getDmsDomain());
            JSONObject domainObject = (JSONObject) dmsDomain.get(0);
            return  domainObject.getString(domainObject.getString("primarydc"));
        }catch (Exception ex){
            EUMLog.log("AGENT", "Error occurred while fetching primary domain - "+ex.getMessage());
        }
        return null;
    }

    private void connectToSecondaryDomain() throws JSONException {
        setDmsDomain("secondarydc");
    }

    /**
     * Does nothing without a domain list. For example, at counts 0 to 3 the primary is picked and
     * the count rises to 4, and the fifth call goes to the secondary. The call after that returns
     * to the primary because isPrimaryDC is false, raising the count to 5, and the next goes
     * secondary again. This alternation continues until a success resets the count.
     */
    void changeDC() throws JSONException {
        if (ServerAgentConstants.getDmsDomain() != null) {
            EUMLog.log("SYSOUT", "Change DC Action is called");
            if (!isPrimaryDC() || getPrimaryDCRetryCount() < 4) {
                EUMLog.log("SYSOUT", "Connecting to primary DC. ");
                setPrimaryDC(true);
                connectToPrimaryDomain();
                setPrimaryDCRetryCount(getPrimaryDCRetryCount()+1);
            } else {
                EUMLog.log("SYSOUT", "Connecting to secondary DC.");
                setPrimaryDC(false);
                connectToSecondaryDomain();
            }
        }
    }
}
