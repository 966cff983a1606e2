/*
 * Carries a token's scope map, org-user ZID and type, application ZID and role string, both in
 * fields and in the inherited data map, using the same keys as OAuthToken except for roles, which
 * go under ROLE_STR. OAuthToken.getOAuthScopeAndOrgInfo fills one, setOAuthScopeAndOrgInfo reads
 * one back, and initialize restores the fields from a map.
 */
package com.adventnet.iam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * OAuth2.0 Token related information
 *
 */
public class OAuthTokenForService extends VO{
    
    private VOMap<Object> scopeMap = null;
    private OAuthToken.ZIDType orgUserZidType = OAuthToken.ZIDType.NONE;
    private String orgUserZid = null;
    private String applicationZid = null;
    private String roleStr = null;
    
    public OAuthToken.ZIDType getOrgUserZidType() {
        return this.orgUserZidType;
    }

    /**
     * Only APPACCOUNT and SERVICEORG set the org-user type and ZID. APPLICATION_BASED puts the
     * second argument into applicationZid. USER and NONE change nothing.
     */
    public void setOrgUserZid(OAuthToken.ZIDType orgUserZidType, String orgUserZid) {
        switch(orgUserZidType){
            case APPACCOUNT:
            case SERVICEORG:
                this.data.put("ORG_USER_ZIDTYPE", orgUserZidType.name());
                this.data.put("ORG_USER_ZID", orgUserZid);
                this.orgUserZidType = orgUserZidType;
                this.orgUserZid = orgUserZid;
                break;
            case APPLICATION_BASED:
                this.data.put("APPLICATION_ZID", orgUserZid);
                this.applicationZid = orgUserZid;
                break;
        }
    }

    public String getOrgUserZid() {
        return this.orgUserZid;
    }
    public VOMap<Object> getScopeMap(){
        return this.scopeMap;
    }
    
    public OAuthTokenForService(){
        this.data = new HashMap<>();
    }
    public OAuthTokenForService(Map<String,Object> map) {
        super(map);
        this.initialize(map);
    }
    @Override
    public void initialize(Map<String, Object> map) {
        super.initialize(map);
        // The scope map comes from the first element of a class-named list when one is present,
        // otherwise from SCOPE_DETAILS; roles are read from ROLE_STR.
        List<VOMap<Object>> voMapGiven = (List<VOMap<Object>>) map.get("com.adventnet.iam.VOMap");
        setScopeMap(voMapGiven != null ? voMapGiven.get(0) : ((VOMap<Object>) map.get("SCOPE_DETAILS")));
        orgUserZidType = (String) map.get("ORG_USER_ZIDTYPE") != null ? OAuthToken.ZIDType.getzidType((String) map.get("ORG_USER_ZIDTYPE")) : OAuthToken.ZIDType.NONE;
        orgUserZid = (String) map.get("ORG_USER_ZID");
        applicationZid = (String) map.get("APPLICATION_ZID");
        roleStr = (String)map.get("ROLE_STR");
        
    }
    
    /**
     * Copies the entries into a new VOMap, while setScopeMap keeps the instance it is given.
     */
    public void setScope(Map<String, Object> scopeMap) {
        VOMap<Object> vomap = new VOMap<>();
        vomap.putAll(scopeMap);
        this.scopeMap = vomap;
        this.data.put("SCOPE_DETAILS", vomap);
    }
    public  void setScopeMap(VOMap<Object> scopemap){
        this.data.put("SCOPE_DETAILS", scopemap);
        this.scopeMap = scopemap;
    }

    public String getApplicationZid() {
        return applicationZid;
    }
    /**
     * Sets only the field, whereas setOrgUserZid with APPLICATION_BASED also writes
     * APPLICATION_ZID to data.
     */
    public  void setApplicationZid(String applicationZid) {
        this.applicationZid = applicationZid;
    }
    
     public void setRoleStr(String roleStr) {
        this.data.put("ROLE_STR", roleStr);
        this.roleStr = roleStr;
    }

    public String getRoleStr() {
        return roleStr;
    }
}
