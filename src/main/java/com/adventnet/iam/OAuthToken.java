/*
 * Holds one OAuth2.0 token record as a value object. Every setter writes both a typed field and
 * the inherited data map, and initialize reads the fields back out of such a map, so a token built
 * from a map, or from the positional constructor that first fills a map, ends up with matching
 * fields. Related objects (user, org, app account, service org, org policy, scope map) come either
 * from a single-element list keyed by class name or from a plain key. Several getters compute and
 * cache on first use: the user is fetched by ZID with an org-account fallback, roles are split
 * from a string, trusted domains from a comma list, and the session ID is hashed from the token.
 * Scope checks read a per-scope integer bit mask, and OAuthTokenForService carries the scope and
 * org details between tokens.
 */
package com.adventnet.iam;

import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.google.protobuf.Message;
import com.zoho.resource.CodecUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * OAuth2.0 Token related information
 *
 */
public class OAuthToken extends VO{
    
    private static final java.util.logging.Logger LOGGER =
            java.util.logging.Logger.getLogger(OAuthToken.class.getName());

    /**
     * Cached related objects. Each is set from the map in initialize or by its setter, and user
     * may also be filled lazily by getUser.
     */
    private User user = null;
    private Org org = null;
    private OrgPolicy orgPol = null;

    private String roleString = null;
    private ServiceOrg serOrg = null;
    private AppAccount appAcc = null;
    /**
     * Protobuf form of the app account, stored under APP_ACCOUNT; getAppAccount converts it when
     * appAcc is null.
     */
    private AccountsProto.Account.AppAccount oldAppAcc = null;
    /**
     * Subject kinds of a token. Each constant carries whether isOrgAuth treats it as an
     * organization and an integer code; NONE has code -1 and is the fallback for anything
     * unrecognised.
     */
    public enum ZIDType {

        USER(false, 1),
        APPACCOUNT(true, 2),
        SERVICEORG(true, 3),
        APPLICATION_BASED(true, 4),
        NONE(false);

        //zidType from AuthTokenProtoBuf
        private  boolean isOrgZidType = false;
        private int zidintValue = -1;

        private ZIDType(boolean isOrg) {
            this.isOrgZidType = isOrg;
        }

        private ZIDType(boolean isOrg, int zidIntValue) {
            this.isOrgZidType = isOrg;
            this.zidintValue = zidIntValue;
        }

        public boolean isOrgZidType() {
            return this.isOrgZidType;
        }

        public int getZidTypeAsInt() {
            return this.zidintValue;
        }

        /**
         * Linear search over values by integer code. An unmatched code such as 7 yields NONE, and
         * -1 also yields NONE because that is NONE's own code.
         */
        public static ZIDType getzidType(int zidasInt) {
            try {
                for (ZIDType zidtyp : ZIDType.values()) {
                    if (zidtyp.getZidTypeAsInt() == zidasInt) {
                        return zidtyp;
                    }
                }
            } catch (IllegalArgumentException e) {
                Logger.getLogger(OAuthToken.class.getName()).log(Level.WARNING, "Unknown ZIDType " + zidasInt, e);
            }
            return ZIDType.NONE;
        }

        /**
         * Case-insensitive lookup by constant name, e.g. "serviceorg" gives SERVICEORG; an unknown
         * name is logged and mapped to NONE.
         */
        public static ZIDType getzidType(String zidType) {
            try {
                return ZIDType.valueOf(zidType.toUpperCase());
            } catch (IllegalArgumentException e) {
                Logger.getLogger(OAuthToken.class.getName()).log(Level.WARNING, "Unknown ZIDType " + zidType, e);
                return ZIDType.NONE;
            }
        }
    }

    /**
     * Kind of subject the token belongs to, parsed from ZIT_TYPE.
     */
    private ZIDType zidType = ZIDType.NONE;
    private String clientZid;
    private String userZid;
    private String clientName;
    private String oAuthToken;
    /**
     * Whether a refresh token came with this token; package-visible and set from
     * IS_REFRESH_TOKEN_EXIST.
     */
    boolean isRefreshokenExist = false; 
    private long validatedTime = -1;
    /**
     * Lazily split from roleString by getRolesList.
     */
    private List<String> rolesList = null;
    private long lastAuditedTime = -1;
    private long expiryTime = -1 ;
    /**
     * Trusted domains are held both as a list and as the comma-joined string stored in data;
     * either side can rebuild the other.
     */
    private List<String> trustedJSDomains=null;
    private String trustedJSDomainsStr=null;
    private int clientType = 1;
    /**
     * Allowed IPs as a lazily built list plus the raw string stored under ALLOWED_IP_ADDRESS.
     */
    private List<String> allowedIpAddress = null;
    private String allowedIpAddressStr = null;
    /**
     * Per-scope values that isOperationAllowed reads as integer bit masks.
     */
    private VOMap<Object> scopeMap = null;
    private ZIDType orgUserZidType = ZIDType.NONE;
    private String orgUserZid;
    private String applicationZid = null;
    /**
     * First 40 characters of the CodecUtil.sha512UsingBase64 result for the refresh token, or for
     * the access token when computed lazily.
     */
    private String sessionUniqueID = null;
    private long clientCreatedTime = -1;
    private String mdmToken = null;
    private String oauthException = null;

    /**
	 * <p> Represents an OAuth2.0 token </p> 
	 * <p> Used as value objects to store the records retrieved from DB </p>
     */
    public OAuthToken() {
    }

    /**
     * Builds the data map under the column keys and then runs initialize so the fields are parsed
     * from it; the type is stored by name, which initialize turns back into the enum. A valid
     * refresh token sets IS_REFRESH_TOKEN_EXIST and derives SESSION_UNIQUE_ID from it; if hashing
     * throws, the error is logged, and getSessionUniqueID later derives the ID from the access
     * token instead.
     */
    public OAuthToken(ZIDType zidtype, String zid, String clientzid, String clientname, String oauthtoken,
            long expiryTime, int clientType, String refresh, long clientCreatedTime) {
        this.data = new HashMap<>();
        this.data.put("ZIT_TYPE", zidtype.name());
        this.data.put("USER_ZID", zid);
        this.data.put("CLIENT_ZID", clientzid);
        this.data.put("CLIENT_NAME", clientname);
        this.data.put("AUTHTOKEN", oauthtoken);
        this.data.put("EXPIRY_TIME", expiryTime);
        this.data.put("CLIENT_TYPE", clientType);
        this.data.put("CLIENT_CREATED_TIME", clientCreatedTime);
        this.data.put("REFRESH_TOKEN", refresh);
        if (IAMUtil.isValid(refresh)) {
            this.data.put("IS_REFRESH_TOKEN_EXIST", true);
            try {
                this.data.put("SESSION_UNIQUE_ID", CodecUtil.sha512UsingBase64(new String[]{refresh}).substring(0, 40));
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception while generatine MessageDigest", e);
            }
        } else {
            this.data.put("IS_REFRESH_TOKEN_EXIST", false);
        }
        this.initialize(this.data);
    }

    /**
     * Represents a failed lookup. Only the exception text, a zero expiry and the NONE constant
     * itself go into data, and only super.initialize runs, so the typed fields other than
     * oauthException keep their defaults: getExpiryTime returns -1 while data holds 0.
     */
    public OAuthToken(String iamException) {
        this.data = new HashMap<>();
        this.data.put("IAM_EXCEPTION", iamException);
        this.oauthException = iamException;
        this.data.put("EXPIRY_TIME", 0);
        this.data.put("ZIT_TYPE", ZIDType.NONE);
        super.initialize(this.data);
    }

    public OAuthToken(Map<String, Object> map) {
        super(map);
        this.initialize(map);
    }

    /**
     * Reads every typed field from the map. A related object is taken from the first element of a
     * list under its fully qualified class name when that list is present, so such a list must be
     * non-empty; otherwise it comes from its plain key, and an absent key leaves the field null.
     * Scope details go through setScopeMap, so they are also written into the data map.
     */
    @Override
    public void initialize(Map<String, Object> map) {
        super.initialize(map);
        zidType = ZIDType.getzidType((String) map.get("ZIT_TYPE"));
        userZid = (String) map.get("USER_ZID");
        clientZid = (String) map.get("CLIENT_ZID");
        clientName = (String) map.get("CLIENT_NAME");
        oAuthToken = (String) map.get("AUTHTOKEN");
        List<AppAccount> appOrgList = (List<AppAccount>) map.get("com.adventnet.iam.AppAccount");
        appAcc = appOrgList != null ? appOrgList.get(0) : ((AppAccount) map.get("APPACCOUNT"));
        // APP_ACCOUNT may hold a protobuf message or an encoded string; getAsMessage handles both.
        oldAppAcc = (AccountsProto.Account.AppAccount) (Object) getAsMessage(map.get("APP_ACCOUNT"), AccountsProto.Account.AppAccount.class.getName());
        List<ServiceOrg> serOrgList = (List<ServiceOrg>) map.get("com.adventnet.iam.ServiceOrg");
        serOrg = serOrgList != null ? serOrgList.get(0) : ((ServiceOrg) map.get("SERVICE_ORG"));
        List<User> userList = (List<User>) map.get("com.adventnet.iam.User");
        user = userList != null ? userList.get(0) : ((User) map.get("USER"));
        List<Org> orgList = (List<Org>) map.get("com.adventnet.iam.Org");
        org = orgList != null ? orgList.get(0) : ((Org) map.get("ORG"));
        roleString = (String) map.get("ROLE");
        List<VOMap<Object>> voMapGiven = (List<VOMap<Object>>) map.get("com.adventnet.iam.VOMap");
        setScopeMap(voMapGiven != null ? voMapGiven.get(0) : ((VOMap<Object>) map.get("SCOPE_DETAILS")));
        validatedTime = getLongValue(map.get("VALIDATED_TIME"));
        List<OrgPolicy> orgPolList = (List<OrgPolicy>) map.get("com.adventnet.iam.OrgPolicy");
        orgPol = orgPolList != null ? orgPolList.get(0) : ((OrgPolicy) map.get("ORGPOLICY"));
        lastAuditedTime = getLongValue(map.get("LAST_AUDITED_TIME"));
        expiryTime = getLongValue(map.get("EXPIRY_TIME"));
        isRefreshokenExist = getBooleanValue(map, "IS_REFRESH_TOKEN_EXIST", false);
        // A missing ORG_USER_ZIDTYPE gives NONE without logging, unlike an unknown name.
        orgUserZidType = (String) map.get("ORG_USER_ZIDTYPE") != null ? ZIDType.getzidType((String) map.get("ORG_USER_ZIDTYPE")) : ZIDType.NONE;
        orgUserZid = (String) map.get("ORG_USER_ZID");
        trustedJSDomainsStr = (String) map.get("TRUSTED_JS_DOMAINS");
        clientType = getIntValue(map.get("CLIENT_TYPE"));
        allowedIpAddressStr = (String) map.get("ALLOWED_IP_ADDRESS");
        applicationZid = (String) map.get("APPLICATION_ZID");
        sessionUniqueID = (String) map.get("SESSION_UNIQUE_ID");
        clientCreatedTime = getLongValue(map.get("CLIENT_CREATED_TIME"));
        mdmToken = (String) map.get("MDM_TOKEN");
        oauthException = (String) map.get("IAM_EXCEPTION");
    }
    
    /**
     * Returns a message as is, or decodes a string with IAMUtil.BASE16_DECODE and merges the bytes
     * into a builder obtained by calling the named class's static newBuilder through reflection.
     * Null gives null; any failure, including a value of another type or bytes that don't parse,
     * is logged and gives null.
     */
    private Message getAsMessage(Object value, String className) {
        if (value == null) {
            return null;
        }
        if (value instanceof Message) {
            return (Message) value;
        }
        try {
            Class<Message> proto = (Class<Message>) Class.forName(className);
            Method newBuilderMethod = proto.getDeclaredMethod("newBuilder");
            // newBuilder is static, so the receiver passed to invoke plays no part.
            Message.Builder builder = (Message.Builder) newBuilderMethod.invoke(proto);
            return builder.mergeFrom(IAMUtil.BASE16_DECODE((String) value)).build();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while initialing Message", e);
        }
        return null;
    }
    /**
     * <p> Set the user associated with the OAuthToken object </p>
     * @param u
     */
    public void setUser(User u) {
        this.user = u;
        this.data.put("USER", u);
    }

    /**
     * <p> Set the org associated with the OAuthToken object </p>
     * @param o
     */
    public void setOrg(Org o) {
        this.org = o;
        this.data.put("ORG", o);
    }

    /**
     * <p> Set the {@link com.adventnet.iam.OrgPolicy OrgPolicy} detail associated with the OAuthToken object </p>
     * @param op
     */
    public void setOrgPolicy(OrgPolicy op) {
        this.orgPol = op;
        this.data.put("ORGPOLICY", op);
    }

    public void setServiceOrg(ServiceOrg sorg) {
        this.serOrg = sorg;
        this.data.put("SERVICE_ORG", sorg);
    }

    /**
     * Only the protobuf is written to data, under APP_ACCOUNT. The AppAccount object lives only in
     * the field, and a copy rebuilt from data gets it back through getAppAccount's conversion of
     * the protobuf.
     */
    public void setAppAccount(AppAccount appacc,AccountsProto.Account.AppAccount oldapp) {
        this.appAcc = appacc;
        this.data.put("APP_ACCOUNT",oldapp);
        this.oldAppAcc = oldapp;
    }

    /**
     * Writes the AppAccount object under APPACCOUNT, the plain key initialize falls back to.
     */
    public void setAppAccount(AppAccount appacc) {
        this.appAcc = appacc;
        this.data.put("APPACCOUNT", appacc);
    }

    public void setValidatedTime(long validateTime) {
        this.validatedTime = validateTime;
        this.data.put("VALIDATED_TIME", validateTime);
    }

    public boolean isRefreshTokenExist() {
        return this.isRefreshokenExist;
    }

    public void setUserRole(String rolestr) {
        this.roleString = rolestr;
        this.data.put("ROLE", rolestr);
    }

    /**
     * Keeps the given VOMap instance, unlike setScope, which copies entries into a new one.
     */
    private void setScopeMap(VOMap<Object> scopemap) {
        this.scopeMap = scopemap;
        this.data.put("SCOPE_DETAILS", scopemap);
    }

    public void setOrgUserZid(String zid) {
        this.data.put("ORG_USER_ZID", zid);
        this.orgUserZid = zid;
    }

    /**
     * zidType must be non-null, since its name is written to data.
     */
    public void setOrgUserZidType(ZIDType zidType) {
        this.data.put("ORG_USER_ZIDTYPE", zidType.name());
        this.orgUserZidType = zidType;
    }

    public ZIDType getOrgUserZidType() {
        return this.orgUserZidType;
    }

    public String getOrgUserZid() {
        return this.orgUserZid;
    }

    /**
     * <p> Get the details of zidType </p>
     * @return the {@link ZIDType} of this token, NONE if not recognized
     */
    public ZIDType getZIDType() {
        return this.zidType;
    }

    /**
     * <p> Get the user associated with this object or fetch it by the user ZID. </p>
     * @return {@link User} object associated with this object
     */
    public User getUser() {
            // A cached user, whether from the map, a setter or an earlier lookup, is returned
            // without any remote call.
            if (this.user != null) {
                return this.user;
            }
            return getuserdata();
    }

    /**
     * Looks the user up by getUserZID through IAMProxy and caches the result. When no user is
     * found it falls back to getUserForOrgOAuth; an IAMException is logged and the field keeps its
     * earlier value, which is null when reached through getUser.
     */
    public User getuserdata() {
        try {
            this.user = IAMProxy.getInstance().getUserAPI().getUserFromZUID(this.getUserZID());
            if (this.user == null) {
                return getUserForOrgOAuth();
            }
        } catch (IAMException e) {
            LOGGER.log(Level.WARNING, null, e);
        }
        return this.user;
    }
    /**
     * Builds a User for org-type tokens. The app account wins if both are set, giving its ZAAID as
     * ZUID, org name as first name and screen name as display name; otherwise the service org
     * gives its ZSOID and its org name for both names. Only the appAcc field is read, not the
     * protobuf form, and null is returned when neither is set.
     */
    public User getUserForOrgOAuth() {
        if (this.appAcc != null) {
            this.user = new User();
            this.user.setZUID(appAcc.getZAAID());
            this.user.setFirstName(appAcc.getOrgName());
            this.user.setDisplayName(appAcc.getScreenName());
            return this.user;
        } else if (this.serOrg != null) {
            this.user = new User();
            this.user.setZUID(serOrg.getZSOID());
            this.user.setFirstName(serOrg.getOrgName());
            this.user.setDisplayName(serOrg.getOrgName());
            return this.user;
        }
        return null;
    }

    /**
     * <p> Get the org associated with this object. </p>
     * @return an {@link Org} object associated with this object 
     */
    public Org getOrg() {
        return this.org;
    }

    /**
     * <p> Get the {@link com.adventnet.iam.OrgPolicy OrgPolicy} detail associated with this object. </p>
     * @return a {@link com.adventnet.iam.OrgPolicy OrgPolicy} object associated with this OAuthToken object  
     */
    public OrgPolicy getOrgPolicy() {
        return this.orgPol;
    }

    /**
     * <p> Get the org details(data related to service org) associated with this object </p>
     *
     */
    public ServiceOrg getServiceOrg() {
        return this.serOrg;
    }

    /**
     * Converts the protobuf form on every call without caching, so each such call returns a new
     * object.
     */
    public AppAccount getAppAccount() {
        if(this.appAcc == null && this.oldAppAcc!=null)
        {
            return toAppAccount(this.oldAppAcc);
        }
        return this.appAcc;
    }

    /**
     * <p> Get the roles associated with this object as a single string. </p>
     * @return the role string, roles separated by ";"
     */
    public String getRoleString() {
        return this.roleString;
    }

    /**
     * Returns the scope keys lowercased, in key-set order, or null when the map has no data or no
     * keys; scopeMap itself must be non-null here.
     */
    public List<String> getScopeNames() {

        if (scopeMap.getData() != null) {
            Set<String> set = scopeMap.keySet();
            if (!set.isEmpty()) {
                List<String> scopList = new ArrayList<>();
                for (String s : set) {
                    scopList.add(s.toLowerCase());
                }
                return scopList;
            }
        }
        return null;
    }

    /**
     * <p> Get the userId associated with this object. </p>
     * @return defines the userId associated with this object
     */
    public String getUserZID() {
        return this.userZid;
    }

    /**
     * <p> Get the clientID associated with this object. </p>
     */
    public String getClientZID() {
        return this.clientZid;
    }

    /**
     * <p> Get the client name associated with this object. </p>
     * @return A String with the client name associated with this object
     */
    public String getClientName() {
        return this.clientName;
    }

    /**
     * <p> Get the OAuth associated with this object. </p>
     * @return A String with the OAuth Token associated with this object
     */
    public String getAuthToken() {
        return this.oAuthToken;
    }

    /**
     * <p> Get the time(in ms) when this OAuthToken object was validated. </p>
     * <p> Returns -1 if unknown.</p>
     * @return the time(in ms) when this OAuthToken object was validated
     */
    public long getValidatedTime() {
        return this.validatedTime;
    }

    /**
     * <p> Get all the roles of the user associated with this object. </p>
     * @return A String list representing the roles as an Array
     */
    public List<String> getRolesList() {
        // Splits on ";" once and caches the result, so "admin;editor" gives [admin, editor].
        // String.split drops trailing empty parts, and a null or empty role string leaves the
        // result null. A later setUserRole does not rebuild a list already cached.
        if (this.rolesList == null && this.roleString != null && this.roleString.length() > 0) {
            String rs[] = roleString.split(";");
            this.rolesList = new ArrayList<>(rs.length);
            for (String r : rs) {
                this.rolesList.add(r);
            }
        }
        return this.rolesList;
    }

    /**
     * <p> Gets whether the zidType is an organization. </p>
     * <p> Returns <code>true</code> if zidType is APPACCOUNT, SERVICEORG or APPLICATION_BASED, else <code>false</code> </p>
     * @return wheather the zidType is an organization
     */
    public boolean isOrgAuth() {
        return zidType.isOrgZidType();
    }
    /**
     * Minimum gap between audits: 1,800,000 ms is 30 minutes.
     */
    private static long auditIntervalTimeInMS = 1800000; //30mins

    /**
     * <p> Check whether the OauthToken has to be audited </p>
     * @return true if Auditing is needed else false
     */
    public boolean toBeAudited() {
        // While lastAuditedTime is still -1 the difference exceeds the interval, so a
        // never-audited token needs auditing. A token audited 20 minutes ago gives 1,200,000 ms
        // and returns false.
        return (System.currentTimeMillis() - this.getLastAuditedTime()) > auditIntervalTimeInMS;
    }

    /**
     * <p> Get the expiry time of a token.</p>
     * @return expiry time of a token
     */
    public long getExpiryTime() {
        return this.expiryTime;
    }

    /**
     *<p> Get the last audited time of a token</p>
     * @return last audit time of a token
     */
    public long getLastAuditedTime() {
        return this.lastAuditedTime;
    }

    /**
     *<p> Set the last audited time </p>
     * @param auditedTime
     */
    public void setLastAuditedTime(long auditedTime) {
        this.lastAuditedTime = auditedTime;
        this.data.put("LAST_AUDITED_TIME", this.lastAuditedTime);
    }

    /**
     * Copies the entries into a new VOMap, so later changes to the caller's map don't reach the
     * token.
     */
    public void setScope(Map<String, Object> scopeMap) {
        VOMap<Object> vomap = new VOMap<>();
        vomap.putAll(scopeMap);
        this.scopeMap = vomap;
        this.data.put("SCOPE_DETAILS", vomap);
    }

    /**
     * ALL is granted before the scope is even checked. Otherwise the scope is lowercased before
     * lookup, so keys must be stored lowercase to match. The value is converted to an int, and -1
     * denies. The int is turned into a BitSet by AccountsUtil.toBitSet, and the bit at the
     * operation's value decides.
     */
    public boolean isOperationAllowed(String scope, OAuthTokenManager.OAuthScopeOperation ops) {
        if (ops == OAuthTokenManager.OAuthScopeOperation.ALL) {
            return true;
        }
        if (scope == null || scope.trim().isEmpty()) {
            return false;
        }
        scope = scope.toLowerCase();
        if (this.scopeMap.containsKey(scope)) {
            Integer bitSet = getAsInt(scopeMap.get(scope));
            if (bitSet != -1) {
                BitSet bit = AccountsUtil.toBitSet(bitSet);
                return bit.get(ops.getValue());
            }
        }
        return false;
    }

    /**
     * Integers pass through and strings go to IAMUtil.getInt. Longs are narrowed by a cast that
     * keeps the low 32 bits. Any other type, including null, gives -1.
     */
    private Integer getAsInt(Object object) {
        if (object instanceof Integer) {
            return (Integer) object;
        } else if (object instanceof String) {
            return IAMUtil.getInt((String) object);
        } else if (object instanceof Long) {
            return (int) (long) (Long) object;
        } else {
            return -1;
        }
    }

    /**
     * Joins with commas, so [a.com, b.com] becomes "a.com,b.com", and stores that string in data.
     * A null list only clears the list field, so getTrustedJSDomains rebuilds it from the previous
     * string.
     */
    public void setTrustedJSDomains(List<String> jsDomain){
        this.trustedJSDomains = jsDomain;
        if(jsDomain != null){
            StringBuilder sb = new StringBuilder();
            for(String d : jsDomain ){
                if(sb.length() > 0){
                    sb.append(",");
                }
                sb.append(d);
            }
            this.trustedJSDomainsStr = sb.toString();
            this.data.put("TRUSTED_JS_DOMAINS",this.trustedJSDomainsStr);
        }
    }

    /**
     * Rebuilds the list by splitting the stored string on commas and caches it; the list from
     * Arrays.asList is fixed-size.
     */
    public List<String> getTrustedJSDomains(){
        if(this.trustedJSDomains != null){
            return this.trustedJSDomains;
        }else{
            if(this.trustedJSDomainsStr != null){
                String domain[] = this.trustedJSDomainsStr.split(",");
                this.trustedJSDomains = Arrays.asList(domain);
                return this.trustedJSDomains;
            }
        }
        return null;
    }
    public int getClientType(){
        return this.clientType;
    }
    
    /**
     * Copies org-user, scope and role details into a new OAuthTokenForService. The first
     * setOrgUserZid call stores the pair only for APPACCOUNT or SERVICEORG types; the second,
     * typed APPLICATION_BASED, stores applicationZid.
     */
    public OAuthTokenForService getOAuthScopeAndOrgInfo(){
        OAuthTokenForService detailsForService = new OAuthTokenForService();
        detailsForService.setOrgUserZid(this.orgUserZidType, this.orgUserZid);
        detailsForService.setScopeMap(this.scopeMap);
        detailsForService.setOrgUserZid(ZIDType.APPLICATION_BASED, this.applicationZid);
        detailsForService.setRoleStr(roleString);
        return detailsForService;
    }
    
    /**
     * Copies the values back through the setters, so each one is also written to data. The
     * carrier's org-user type is NONE unless it was set, and that name is what gets written.
     */
    public void setOAuthScopeAndOrgInfo(OAuthTokenForService data){
        this.setScopeMap(data.getScopeMap());
        this.setOrgUserZid(data.getOrgUserZid());
        this.setOrgUserZidType(data.getOrgUserZidType());
        this.setApplicationZid(data.getApplicationZid());
        this.setUserRole(data.getRoleStr());
    }
     /**
     * <p> add the allowed IpAdress </p>
     * @param ips
     */
    public void addAllowedIps(String ips){
        // Keeps a duplicate-free list in memory only; nothing is written to data or to
        // allowedIpAddressStr.
        if(this.allowedIpAddress == null){
            this.allowedIpAddress = new ArrayList<>();
        }
        if(!this.allowedIpAddress.contains(ips)){
            this.allowedIpAddress.add(ips);
        }
    }
    /**
     * <p> Set the Allowed Ips </p>
     * @param ipAddress
     */
    public void setAllowedIps(String ipAddress){
        // Replaces only the raw string; a list that isAllowedIp already built is not rebuilt from
        // it.
        this.allowedIpAddressStr = ipAddress;
        this.data.put("ALLOWED_IP_ADDRESS", this.allowedIpAddressStr);
    }
    /*
     * <p> check whether the ipAddress is allowed for Token </p>
     * @param ipAddress
     */
    public boolean isAllowedIp(String ipAddress){
        if(ipAddress != null){
            if(this.allowedIpAddress == null){
                this.allowedIpAddress = new ArrayList<>();
                this.allowedIpAddress.add(this.allowedIpAddressStr);
            }
            return this.allowedIpAddress.contains(ipAddress);
        }
        return false;
    }
    
    public String getApplicationZid() {
        return applicationZid;
    }
public  void setApplicationZid(String applicationZid) {
        this.data.put("APPLICATION_ZID", applicationZid);
        this.applicationZid = applicationZid;
    }
    /**
     * Maps a protobuf app account to an AppAccount using only its first service entry; null input
     * or zero services gives null. ZOID is the parent zaid parsed as a long, so a non-numeric zaid
     * throws NumberFormatException. Optional fields are copied only when present, and an invalid
     * parent or directory zaaid is stored as -1L.
     */
    public static AppAccount toAppAccount(AccountsProto.Account.AppAccount appAccount) {
        if (appAccount != null) {
            if (appAccount.getAppAccountServiceCount() >= 1) {
                AccountsProto.Account.AppAccount.AppAccountService appAccountService = appAccount.getAppAccountService(0);
                Map map = new HashMap(6);
                map.put("ORG_TYPE", appAccountService.getSubServiceType());
                if (appAccount.getParent().hasZaid()) {
                    map.put("ZOID", Long.parseLong(appAccount.getParent().getZaid()));
                    map.put("ZAID", appAccount.getParent().getZaid());
                }
                if (appAccount.hasZaaid()) {
                    map.put("ZAAID", appAccount.getZaaid());
                }
                if (appAccount.hasDisplayName()) {
                    map.put("ORG_NAME", appAccount.getDisplayName());
                }
                if (appAccount.hasScreenName()) {
                    map.put("SCREEN_NAME", appAccount.getScreenName());
                }
                if (appAccountService.hasDescription()) {
                    map.put("DESCRIPTION", appAccountService.getDescription());
                }
                if (appAccountService.hasAccountStatus()) {
                    map.put("ACCOUNT_STATUS", appAccountService.getAccountStatus());
                }
                if (appAccountService.hasZuid() && IAMUtil.isValid(appAccountService.getZuid())) {
                    map.put("CREATED_BY", appAccountService.getZuid());
                }
                if (appAccountService.hasParentZaaid()) {
                    String parentZaaid = appAccountService.getParentZaaid();
                    map.put("PARENT_ZAAID", IAMUtil.isValid(parentZaaid) ? parentZaaid : Long.valueOf(-1L));
                }
                if (appAccountService.hasDirectoryZaaid()) {
                    String directoryZaaid = appAccountService.getDirectoryZaaid();
                    map.put("DIRECTORY_ZAAID", IAMUtil.isValid(directoryZaaid) ? directoryZaaid : Long.valueOf(-1L));
                }
                if (appAccountService.hasParentOrgType()) {
                    map.put("PARENT_ORG_TYPE", appAccountService.getParentOrgType());
                }
                if (appAccountService.hasCreatedTime()) {
                    map.put("CREATED_TIME", appAccountService.getCreatedTime());
                }
                if (appAccountService.hasModifiedTime()) {
                    map.put("MODIFIED_TIME", appAccountService.getModifiedTime());
                }
                if (appAccountService.hasIsExposed()) {
                    map.put("IS_EXPOSED", appAccountService.getIsExposed());
                }
                if (appAccountService.hasEnvironment()) {
                    map.put("ENVIRONMENT", appAccountService.getEnvironment());
                }
                if (appAccount.hasAppName()) {
                    map.put("APP_NAME", appAccount.getAppName());
                }
                return new AppAccount(map);
            }
        }
        return null;
    }
    
    public String getSessionUniqueID() {
        // Derives the ID from the access token when none came from the map or the refresh-token
        // constructor. The result is cached in the field only, not in data, and stays null if
        // hashing fails.
        if (!IAMUtil.isValid(this.sessionUniqueID)) {
            try {
                this.sessionUniqueID = CodecUtil.sha512UsingBase64(new String[]{this.oAuthToken}).substring(0, 40);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception while generatine MessageDigest", e);
            }
        }
        return this.sessionUniqueID;
    }
    
    public long getClientCreatedTime() {
        return this.clientCreatedTime;
    }

    public void setMDMToken(String mdmToken) {
        this.data.put("MDM_TOKEN", mdmToken);
        this.mdmToken = mdmToken;
    }

    public String getMDMToken() {
        return this.mdmToken;
    }

    public String getOAuthException() {
        return this.oauthException;
    }
}
