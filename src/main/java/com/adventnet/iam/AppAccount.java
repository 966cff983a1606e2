/*
 * Represents an app account as an AppService whose ZID is the ZAAID and whose ZAID holds the org
 * id. Initialization fills in the app flag and a default status. When a ZAAID is set and the org
 * type is not -1, it can return a member iterator from the IAMProxy app account API, or a new
 * AppAccountService built from its own data.
 */
package com.adventnet.iam;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppAccount extends AppService {

    public AppAccount() {
    }

    public AppAccount(long zoid, long zaaid, String orgName, String screenName, int orgType, long createdBy) {
        this(zoid, zaaid, orgName, screenName, "", orgType, createdBy);
    }

    /**
     * The org id is stored under ZAID, and getData later exposes it as ZOID as well.
     */
    public AppAccount(long zoid, long zaaid, String orgName, String screenName, String description, int orgType, long createdBy) {
        Map data = new HashMap(5);
        data.put("ZAID", zoid);
        data.put("ZAAID", zaaid);
        data.put("ORG_NAME", orgName);
        data.put("SCREEN_NAME", screenName);
        data.put("DESCRIPTION", description);
        data.put("ORG_TYPE", orgType);
        data.put("CREATED_BY", createdBy);
        this.initialize(data);
    }

    public AppAccount(Map<String, Object> data) {
        super(data);
        this.initialize(data);
    }
    
    @Override
    public void initialize(Map<String, Object> data) {
        if (!data.containsKey("ZID")) data.put("ZID", getString(data.get("ZAAID")));
        data.put("IS_APP", true);
        if(!data.containsKey("ACCOUNT_STATUS")) {
            boolean status = getBoolean(data, "IS_ENABLED",true);
            data.put("ACCOUNT_STATUS", ((status) ? 1 : 0));
        }
        super.initialize(data);
    }

    public long getZAAID() {
        return super.getZID();
    }
    
    public String getZaaid() {
        return super.getZid();
    }
    
    @Override
    public Map<String, Object> getData() {
        Map data = super.getData();
        data.put("ZOID", getLong(super.getZaid()));
        data.put("ZAAID", super.getZid());
        return data;
    }

    public Iterator<AccountMember> getMembersIterator() throws IAMException {
        // Returns null instead of calling the API when no ZAAID is set or the org type is -1.
        if (this.getZaaid() != null && super.getOrgType() != -1 ) {
            return IAMProxy.getInstance().getAppAccountVOAPI().getMembersIterator(super.getOrgType(),this.getZAAID());
        }
        return null;
    }
    
    public AppAccountService getAppAccountService() {
        if (this.getZaaid() != null && super.getOrgType() != -1 ) {
            // The service receives a snapshot from getData, so it sees the added ZOID and ZAAID
            // keys too.
            return new AppAccountService(this.getData());
        }
        return null;
    }

}
