/*
 * Describes one service: its ids and names, URLs, registration flags, public key, type and order,
 * and organization settings, loaded from a map of column-style keys. initialize lets the VO base
 * see the map, then fills every field and derives the host name and host-with-port from the web
 * URL at that moment, so a later setWebUrl leaves them unchanged. toProperties writes part of the
 * state back out as Properties. Two nested enums map organization kinds and models to integer
 * codes.
 */
package com.adventnet.iam;

import com.zoho.accounts.AccountsUtil;

import java.util.Map;
import java.util.Properties;

public class Service extends VO {
    //Service Types
    public static final int PRODUCTIVITY = 1;
    public static final int COLLABORATION = 2;
    public static final int BUSINESS = 3;
    public static final int HELPDESK = 4;
    public static final int FINANCE = 5;
    public static final int HUMANRESOURCES = 6;
    private int serviceId = -1;
    private String serviceName = null;
    private String aliasName = null;
    private String displayName = null;
    private String description = null;
    private String webUrl = null;
    private String signUpUrl = null;
    private String homePage = null;
    private boolean allowRegistration = true;
    private boolean autoRegistration = true;
    private boolean isPublic = true;
    private String hostName = null;
    private String hostNameWithPort = null;
    private boolean isLoginNameNeeded = true;
    private String readOnlyUrl = null;
    private String publicKey = null;
    /**
     * Holds one of the type codes above; initialize passes PRODUCTIVITY as the default for
     * SERVICE_TYPE.
     */
    private int serviceType = PRODUCTIVITY;
    private int serviceOrder = 1;
    private boolean isServiceOrg = false;
    private boolean isAppAccount = false;
    /**
     * These starting values last only until initialize runs, which passes -1, not 1, as the
     * default for ACCOUNT_TYPE, PARENT_SORG_TYPE and PARENT_APP_TYPE.
     */
    private int accountType = 1;
    private int parentServiceOrgType = 1;
    private int parentAppAccOrgType = 1;
    private String serviceCode = null;
    private String service = null;
    public Service() {
    }

    public Service(Map<String, Object> map) {
        super(map);
        initialize(map);
    }

    @Override
    public void initialize(Map<String, Object> map) {
        super.initialize(map);
        this.serviceName = (String) map.get("SERVICE_NAME");
        this.serviceId = getInteger(map.get("SERVICE_ID"));
        this.displayName = (String) map.get("DISPLAY_NAME");
        this.description = (String) map.get("DESCRIPTION");
        this.webUrl = (String) map.get("WEB_URL");
        this.signUpUrl= (String) map.get("SIGNUP_URL");
        this.homePage = (String) map.get("HOME_PAGE");
        this.readOnlyUrl = (String) map.get("RO_WEB_URL");
        this.allowRegistration = getBoolean(map.get("ALLOW_REGISTRATION"));
        this.autoRegistration = getBoolean(map.get("AUTO_REGISTRATION"));
        this.isPublic = getBoolean(map.get("IS_PUBLIC"));
        // The field's current value is passed as the fallback, so on a fresh object a map without
        // LOGINNAME leaves it true.
        this.isLoginNameNeeded = getBoolean(map, "LOGINNAME", isLoginNameNeeded);
        this.publicKey = (String) map.get("PUBLIC_KEY");
        // Both host values come from the raw stored webUrl, not from the partner-mapped value that
        // getWebUrl returns.
        this.hostName = getHost(this.webUrl);
        this.hostNameWithPort = getHostWithPort(this.webUrl);
        this.serviceType = getInteger(map, "SERVICE_TYPE", PRODUCTIVITY);
        this.serviceOrder = getInteger(map, "SERVICE_ORDER", 1);
        this.serviceCode = (String) map.get("SERVICE_CODE");
        this.aliasName= (String) map.get("ALIAS_NAME");
        this.isAppAccount= getBoolean(map, "APPACCOUNT_SERVICE", false);
        this.isServiceOrg= getBoolean(map, "SOID_SERVICE", false);
        this.accountType= getInteger(map, "ACCOUNT_TYPE", -1);
        this.parentServiceOrgType = getInteger(map, "PARENT_SORG_TYPE", -1);
        this.parentAppAccOrgType = getInteger(map, "PARENT_APP_TYPE", -1);
        this.service = (String) map.get("SERVICE");
    }
    
    /**
     * Only some fields are written, and the web URL goes under DOMAIN_NAME rather than WEB_URL, so
     * the keys do not line up with those initialize reads. Properties rejects null values, so
     * serviceName, webUrl, homePage and aliasName must be set or setProperty throws
     * NullPointerException; the other fields are concatenated with an empty string, so a null one
     * becomes the text null.
     */
    public Properties toProperties(){
        Properties props = new Properties();        
        props.setProperty("SERVICE_NAME", serviceName);
        props.setProperty("DOMAIN_NAME", webUrl);
        props.setProperty("HOME_PAGE", homePage);
        props.setProperty("SIGNUP_URL", signUpUrl+"");
        props.setProperty("LOGINNAME", isLoginNameNeeded+"");
        props.setProperty("SERVICE_TYPE", serviceType+"");
        props.setProperty("SERVICE_ORDER", serviceOrder+"");
        props.setProperty("PUBLIC_KEY", publicKey+"");
        props.setProperty("SERVICE_CODE", serviceCode+"");
        props.setProperty("ALIAS_NAME", aliasName);
        props.setProperty("APPACCOUNT_SERVICE", isAppAccount+"");
        props.setProperty("SOID_SERVICE", isServiceOrg+"");
        props.setProperty("PARENT_SORG_TYPE", parentServiceOrgType+"");
        props.setProperty("PARENT_APP_TYPE", parentAppAccOrgType+"");
        props.setProperty("SERVICE", service+""); 
        return props;
    }
    
    public static void main(String args[]){
        
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public String getService() {
        return service;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getWebUrl() {
       // Returns the stored URL after passing it through AccountsUtil.getPartnerURL rather than
       // the raw field that setWebUrl stores.
       return AccountsUtil.getPartnerURL( webUrl );
    }

    public String getRoUrl() {
        // Prefers the RO_WEB_URL value; when it is null, falls back to the partner-mapped web URL.
        return this.readOnlyUrl != null ? readOnlyUrl : getWebUrl();
    }

    public String getSignUpUrl() {
        return signUpUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public String getHomePage() {

        return homePage;
    }

    public void setHomePage(String homePage) {
        this.homePage = homePage;
    }

    public boolean isAllowRegistration() {

        return allowRegistration;
    }

    public void setAllowRegistration(boolean allowRegistration) {
        this.allowRegistration = allowRegistration;

    }

    public boolean isPublic() {

        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public boolean isAutoRegistration() {
        return autoRegistration;
    }

    public void setAutoRegistration(boolean auto) {
        this.autoRegistration = auto;
    }

    public String getHostName() {
        return hostName;
    }

    public String getHostNameWithPort() {
        return hostNameWithPort;
    }

    /**
     * Package-private; the host comes from IAMUtil.getDomain, unlike the string trimming done in
     * getHostWithPort.
     */
    static String getHost(String completeURL) {
        return IAMUtil.getDomain(completeURL);
    }

    public static String getHostWithPort(String completeURL) {
        if (completeURL == null) {
            return null;
        }

        String domain = completeURL.startsWith("http://") ? completeURL.substring(7) : completeURL;
        domain = completeURL.startsWith("https://") ? completeURL.substring(8) : domain;
        int index = domain.indexOf('/');
        domain = index!=-1 ? domain.substring(0, index) : domain;

        return domain;
    }

    public boolean isLoginNameNeeded() {
        return isLoginNameNeeded;
    }

    public String getPublicKey() {
        return this.publicKey;
    }

    public void setPublicKey(String publicKey) {
        // Unlike the other setters, this one also writes the value into the inherited data map
        // under the key initialize reads.
        this.data.put("PUBLIC_KEY", publicKey);
        this.publicKey = publicKey;
    }

    public int getServiceType() {
        return serviceType;
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public int getServiceOrder() {
        return serviceOrder;
    }

    public void setServiceOrder(int serviceOrder) {
        this.serviceOrder = serviceOrder;
    }
    
    public void setAliasName(String aliasName){
        this.aliasName = aliasName;
    }
    
    public String getAliasName(){
        return aliasName;
    }
    
    public boolean isServiceOrgEnabled(){
        return this.isServiceOrg;
    }
    
    public boolean isAppAccountEnabled(){
        return this.isAppAccount;
    }
    
    public int getAccountType(){
        return this.accountType;
    }
    
    public int getParentServiceOrgType(){
        return this.parentServiceOrgType;
    }
    
    public int getParentAppAccountOrgType(){
        return this.parentAppAccOrgType;
    }
    
    /**
     * Organization kinds with fixed codes 1 to 4; getType scans values() in order and returns null
     * for a code with no match, such as 0.
     */
    public static enum OrgType{
        
        APPACCOUNT(1),
        SERVICEORG(2),
        APPACCOUNT_SERVICEORG(3),
        ADMIN_TOOL(4);
        int serviceType;
        
        OrgType(int stype){
            this.serviceType = stype;
        }
        
        public int getValue(){
            return serviceType;
        }
        
        public static OrgType getType(int sType){
            for(OrgType or : OrgType.values()){
                if(or.getValue() == sType){
                    return or;
                }
            }
            return null;
        }
    }
    
    /**
     * Unlike OrgType, this enum has no lookup from a code back to its constant.
     */
    public static enum OrgModel{
        
        //Single Org or Multiple Org
        SINGLE(1),
        MULTIPLE(2);
        
        int serviceType;
        
        OrgModel(int stype){
            this.serviceType = stype;
        }   
        
        public int getValue(){
            return serviceType;
        }
    }
}
