/*
 * Wraps an account member record as a map-backed AppServiceMember that is marked as an app member
 * and uses the ZAAID as its ZID. getData adds ZAAID and a resolved USER_ROLE back for output.
 */
package com.adventnet.iam;

import com.zoho.accounts.AccountsUtil;

import java.util.List;
import java.util.Map;

public class AccountMember extends AppServiceMember {



    public AccountMember() {
        super();
    }
    
    public AccountMember(long zuid, String zarid) {
        super(getString(zuid), zarid);
    }
    
    public AccountMember(String zuid, List<String> zarid) {
        super(zuid, zarid);
    }
    
    public AccountMember(Map<String, Object> data) {
        super(data);
        this.initialize(data);
    }
    
    @Override
    public void initialize(Map<String, Object> data) {
        if (!data.containsKey("ZID")) data.put("ZID", getString(data.get("ZAAID")));
        data.put("IS_APP", true);
        super.initialize(data);
    }

    public AccountMember setZAAID(long Zaaid) {
        return this.setZaaid(getString(Zaaid));
    }
    
    public AccountMember setZaaid(String Zaaid) {
        super.setZid(Zaaid);
        return this;
    }
    
    @Deprecated
    public AccountMember setUserRole(String userRole) {
        super.setRole(userRole);
        return this;
    }
    
    public long getZAAID() {
        return super.getZID();
    }
    @Deprecated
    public String getUserRole() {
        String val = super.getRole();
        if(val == null) {
            return null;
        }
        switch(val) {
            case "0": return AccountsUtil.getZARID("User"); 
            case "1": return AccountsUtil.getZARID("Admin"); 
            case "2": return AccountsUtil.getZARID("SuperAdmin"); 
            default: return val;
        
        }
    }

    @Override
    public Map<String, Object> getData() {
        Map<String, Object> data = super.getData();
        data.put("ZAAID", super.getZid());
        data.put("USER_ROLE", this.getUserRole());
        return data;
    }



}
