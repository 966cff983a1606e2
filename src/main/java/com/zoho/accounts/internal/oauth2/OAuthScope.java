package com.zoho.accounts.internal.oauth2;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.OAuthTokenManager.OAuthScopeOperation;
import com.adventnet.iam.Service;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto.App;
import com.zoho.accounts.AppResourceProto.App.Scope;
import com.zoho.accounts.AppResourceProto.App.Scope.ScopeDescriptions;
import com.zoho.accounts.AppResourceProto.App.Scope.SubScopes;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientScopes;
import com.zoho.accounts.OAuthResourceProto.OAuthZID.UserRestrictedScope;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.OAuthException.OAuthErrorCode;
import com.zoho.accounts.internal.ScopeDetails;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthRequestType;
import com.zoho.accounts.internal.util.AccountsInternalConst.ScopeExposedType;
import com.zoho.accounts.internal.util.AccountsInternalConst.ScopeType;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>OAuthScope</code> Reps a OAuth Scope for a OAuth doing
 * oparation on data. OAuth Scope is used for OAuth 2.0 app.
 */
public class OAuthScope {

    static final Logger LOGGER = Logger.getLogger(OAuthScope.class.getName());

    public static final int OAUTH_SCOPE = 1;
    public static final int GROUP_SCOPE = 2;
    public static final int INTERNAL_SCOPE = 3;
    public static final int API_SCOPE = 4;
    public static final int OEMBED_SCOPE = 5;

    public static final String API_KEY_SUFIX = "_api";

    private String appName;
    private List<Scope> oauthScopeList;

    private Scope parentScope;

    private String oauthScopeGroupID;
    private String oauthScopeName;
    private String scopeDefaultDescription;
    private Map<String, ScopeDescriptions> oauthScopeDesc;
    private int scopeType;
    private int allowedOperationType;
    private boolean isValidScope = true;
    private ScopeExposedType scopeExposedtype = null;
    private List<SubScopes> subScopes = new ArrayList<>();

    /**
     * Constructor to init type
     * @param scope OAuth Scope Details
     * @param type Type of Scope
     */
    public OAuthScope(Scope scope, int type) {
        appName = scope.getParent().getAppName();
        oauthScopeName = scope.getScope();
        oauthScopeDesc = toMap(scope.getScopeDescriptionsList(), scope.getDescription());
        scopeDefaultDescription = scope.getDescription();
        oauthScopeGroupID = scope.getScopeId();
        oauthScopeList = new ArrayList<>();
        parentScope = scope;
        allowedOperationType = scope.getOperationType();
        scopeExposedtype = ScopeExposedType.getScopeExposedType(scope.getExposed());
        scopeType = type;
        if (type == GROUP_SCOPE) {
            subScopes = scope.getSubScopesList();
            if (subScopes == null || subScopes.isEmpty()) {
                isValidScope = false;
            }
        } else {
            oauthScopeList.add(scope);
        }
    }

    /**
     * Constructor for internal scopes
     * @param servName Service name
     * @param scope Scope name
     */
    public OAuthScope(String servName, String scope) {
        appName = servName;
        oauthScopeName = scope;
        oauthScopeDesc = new HashMap<>();
        oauthScopeDesc.put(OAuthScopeOperation.ALL.name(), OAuthConstants.OAuthInternalScope.getDescription(scope));
        scopeDefaultDescription = OAuthConstants.OAuthInternalScope.getDescription(scope).getDescription();
        Scope scp = Scope.newBuilder().setScope(scope).setScopeId(scope).build();
        oauthScopeList = new ArrayList<>();
        oauthScopeGroupID = scope;
        oauthScopeList.add(scp);
        scopeExposedtype = ScopeExposedType.EXTERNAL;
        scopeType = INTERNAL_SCOPE;
    }

    /**
     * Get the application name
     * @return application name
     */
    public String getAppName() {
        return appName;
    }

    /**
     * Get the scope name
     * @return scope name
     */
    public String getScopeName() {
        return oauthScopeName;
    }

    /**
     * Get the parent scope
     * @return parent scope details
     */
    public Scope getParentScope() {
        return parentScope;
    }
    public int getAllowedOperationType() {
        return allowedOperationType;
    }

    /**
     * Get the scope description
     * @param ops BitSet of operation type
     * @return Scope description
     */
    public List<ScopeDescriptions> getDescription(BitSet ops) {

        // Checks run from widest to narrowest, so ALL, or READ+CREATE+UPDATE+DELETE together,
        // picks the single ALL description when one is stored. If no stored description matches,
        // the code falls through to the narrower checks and finally to one description per
        // operation.
        if (ops.get(OAuthScopeOperation.ALL.getValue()) || (ops.get(OAuthScopeOperation.READ.getValue()) && ops.get(OAuthScopeOperation.CREATE.getValue()) && ops.get(OAuthScopeOperation.UPDATE.getValue()) && ops.get(OAuthScopeOperation.DELETE.getValue()))) {
            String name = OAuthScopeOperation.ALL.name();
            if (oauthScopeDesc.containsKey(name)) {
                return toList(oauthScopeDesc.get(name));
            }
        }
        // WRITE is chosen when the WRITE bit is set or CREATE, UPDATE and DELETE are all set, with
        // READ ignored. It is reached only when no ALL description was returned above.
        if (ops.get(OAuthScopeOperation.WRITE.getValue()) || (ops.get(OAuthScopeOperation.CREATE.getValue()) && ops.get(OAuthScopeOperation.UPDATE.getValue()) && ops.get(OAuthScopeOperation.DELETE.getValue()))) {
            String name = OAuthScopeOperation.WRITE.name();
            if (oauthScopeDesc.containsKey(name)) {
                return toList(oauthScopeDesc.get(name));
            }
        }
        // A READ description is used only when READ is the sole data operation requested. READ
        // plus any of CREATE, UPDATE or DELETE goes on to the later branches.
        if (ops.get(OAuthScopeOperation.READ.getValue()) && !ops.get(OAuthScopeOperation.UPDATE.getValue()) && !ops.get(OAuthScopeOperation.DELETE.getValue()) && !ops.get(OAuthScopeOperation.CREATE.getValue())) {
            String name = OAuthScopeOperation.READ.name();
            if (oauthScopeDesc.containsKey(name)) {
                return toList(oauthScopeDesc.get(name));
            }
        }
        // This looks up the combined key "CREATE-UPDATE". It only matches when exactly CREATE and
        // UPDATE are requested, without READ or DELETE.
        if (ops.get(OAuthScopeOperation.CREATE.getValue()) && ops.get(OAuthScopeOperation.UPDATE.getValue()) && !ops.get(OAuthScopeOperation.DELETE.getValue()) && !ops.get(OAuthScopeOperation.READ.getValue())) {
            String name = OAuthScopeOperation.CREATE.name() + "-" + OAuthScopeOperation.UPDATE.name();
            if (oauthScopeDesc.containsKey(name)) {
                return toList(oauthScopeDesc.get(name));
            }
        }
        // Fallback: each requested operation that has its own stored description adds that entry.
        // Operations with no entry are gathered into one comma-joined name, so the caller still
        // gets one line describing them.
        List<ScopeDescriptions> scpList = new ArrayList<>();
        String operationName = "";
        for (OAuthScopeOperation op : OAuthScopeOperation.values()) {
            if (ops.get(op.getValue())) {
                if (oauthScopeDesc.containsKey(op.name())) {
                    scpList.add(oauthScopeDesc.get(op.name()));
                } else {
                    operationName = operationName + op.name() + ",";
                }
            }
        }
        // This compares references, not contents. It works because operationName stays the same ""
        // literal until something is appended. After appending, for example with "READ,DELETE,",
        // the trailing comma is cut off and the text becomes "READ,DELETE <default description>".
        if (operationName != "") {
            scpList.add(ScopeDescriptions.newBuilder().setOperationType(operationName).setDescription(operationName.substring(0, operationName.length() - 1) + " " + getDescription()).setIsI18N(Boolean.FALSE).build());
        }
        return scpList;
    }

    /**
     * Get the scope description
     * @param name Scope name
     * @return ScopeDescription details
     */
    public ScopeDescriptions getDescription(String name) {
        return oauthScopeDesc.get(name);
    }

    /**
     * Get the scope description
     * @return default scope description
     */
    public String getDescription() {
        return scopeDefaultDescription;
    }
    public String getGroupID() {
        return oauthScopeGroupID;
    }
    public int getScopeType() {
        return scopeType;
    }

    /**
     * Check whether scope is group scope
     * @return true if group scope
     */
    public boolean isGroupScope() {
        return getScopeType() == GROUP_SCOPE;
    }

    /**
     * Get the list of risk scope. In case where the current scope is group 
     * scope, multiple risk scope are present
     * @return List of risk scope
     */
    public List<String> getScopeIds() {
        List<String> sIdList = new ArrayList<>();
        for (Scope s : getScopes()) {
            sIdList.add(s.getScopeId());
        }
        return sIdList;
    }

    /**
     * Get the list of risk scope. In case where the current scope is group 
     * scope, multiple risk scope are present
     * @return List of risk scope
     */
    public List<Scope> getScopes() {
        // Group scopes start with an empty list and get their sub-scopes filled in on first
        // access. The cache entry for this group id is then replaced with this instance. If a
        // group has no sub-scopes that resolve, the list stays empty and this reload runs again on
        // every call.
        if (scopeType == GROUP_SCOPE) {
            // The lock is on the instance, and the isEmpty check is made inside it, so two threads
            // racing on the same group do not both add the sub-scopes.
            synchronized (this) {
                if (oauthScopeList.isEmpty()) {
                    loadSubScopes();
                    oAuthServiceScopeIDToScopeCache.put(getGroupID(), this);
                }
            }
        }
        return oauthScopeList;
    }

    private void loadSubScopes() {
        // Sub-scope ids that are not in the scope cache are skipped without any message.
        for (SubScopes su : subScopes) {
            String scpID = su.getScopeId();
            // A sub-scope can itself be a group scope. Calling getScopes() on it expands it
            // recursively, so a cycle of groups that refer to each other would recurse without
            // end.
            OAuthScope subScope = getOAuthScope(scpID);
            if (subScope == null) {
                continue;
            }
            oauthScopeList.addAll(subScope.getScopes());
            // A sub-scope that allows CUSTOM together with any other operation makes the whole
            // group invalid, and expansion stops here. The scopes already added are kept in the
            // list.
            if (OAuthScopeDetails.isOperationAllowed(subScope.allowedOperationType, OAuthScopeOperation.CUSTOM) && !AccountsUtil.toBitSet(subScope.allowedOperationType).equals(AccountsUtil.toBitSet(OAuthScopeOperation.CUSTOM.getValue()))) {
                isValidScope = false;
                break;
            }
            // When the group's allowed operations do not cover those of a sub-scope, this is only
            // logged. The sub-scope is still included.
            if (!OAuthScopeDetails.isOperationAllowed(allowedOperationType, subScope.getAllowedOperationType())) {
                LOGGER.log(Level.SEVERE, "OAuth group scope operation type not valid for subscope {0}.{1} sub scope {2}.{3}", new Object[]{appName, oauthScopeName, subScope.getAppName(), subScope.getScopeName()});
            }
        }
    }

    /**
     * Get scope access type
     * @return Scope access type
     */
    public ScopeExposedType getScopeExposedType() {
        return scopeExposedtype;
    }
    
    /**
     * These four static maps are filled together by initOAuthScopeCache. Readers check only the
     * map they use, so after clearScopeCache any reader triggers a reload of all four.
     */
    private static Map<String, String> oAuthServiceScopeToScopeIDCache = null;
    private static Map<String, OAuthScope> oAuthServiceScopeIDToScopeCache = null;
    private static Map<String, List<String>> oAuthServiceToAllOAuthScopeIDCache = null;
    private static Map<String, List<String>> oAuthServiceToAllAPIScopeIDCache = null;

    /**
     * Get the list of scopes
     * @return List of scopes
     * @throws ResourceException ResourceException
     */
    public static Map<String, OAuthScope> getAllOAuthScopeIDvsScope() throws ResourceException {
        if (oAuthServiceScopeIDToScopeCache == null) {
            initOAuthScopeCache();
        }
        return oAuthServiceScopeIDToScopeCache;
    }

    /**
     * Get the oauth scope details
     * @param appName Application name
     * @param scopeName Scope name
     * @param isApiKey OAuth for API
     * @return OAuth Scope details
     * @throws OAuthException OAuthException
     */
    public static OAuthScope getOAuthScope(String appName, String scopeName, boolean isApiKey) throws OAuthException {
        Service app = IAMProxy.getInstance().getServiceAPI().getService(appName);
        try {
            if (app == null) {
                app = Util.SERVICEAPI.getServiceByAliasName(appName);
            }
        } catch (ResourceException reex) {
            LOGGER.log(Level.WARNING, "Exception while getting app {0}", appName);
            throw new OAuthException(OAuthErrorCode.invalid_scope); //NO I18N
        }

        if (app == null) {
            LOGGER.log(Level.WARNING, "Exception while getting app {0}", appName);
            throw new OAuthException(OAuthErrorCode.invalid_scope); //NO I18N
        }
        return getOAuthScope(app, scopeName, isApiKey);
    }

    /**
     * Get OAuth scope details
     * @param app Service Instance
     * @param scopeName Scope name
     * @param isApiKey OAuth for API
     * @return OAuth Scope details
     */
    public static OAuthScope getOAuthScope(Service app, String scopeName, boolean isApiKey) {
        if (oAuthServiceScopeToScopeIDCache == null) {
            try {
                initOAuthScopeCache();
            } catch (ResourceException reex) {
                LOGGER.log(Level.WARNING, "Exception while initializing scope map", reex);
            }
        }
        // Lookup keys are the lowercased service name and scope name joined by "_". API-key scopes
        // get the "_api" suffix, so the same name can stand for an OAuth scope and an API scope
        // separately. This must match how keys are built in initOAuthScopeCache.
        String key = app.getServiceName().toLowerCase() + "_" + scopeName.toLowerCase();
        if (isApiKey) {
            key = key + API_KEY_SUFIX;
        }
        // Checked again because initialization may have thrown and left the map null. In that case
        // the caller gets null, not an exception.
        if (oAuthServiceScopeToScopeIDCache == null) {
            return null;
        }
        String scopeId = oAuthServiceScopeToScopeIDCache.get(key);
        if (scopeId == null) {
            return null;
        }
        return oAuthServiceScopeIDToScopeCache.get(scopeId);
    }

    /**
     * Init the scope cache
     * @throws ResourceException ResourceException
     */
    public static synchronized void initOAuthScopeCache() throws ResourceException {
        // The maps are rebuilt only if at least one of them is missing. Because the method is
        // synchronized, threads waiting at the same time do not reload the data twice.
        if (oAuthServiceScopeToScopeIDCache == null || oAuthServiceScopeIDToScopeCache == null || oAuthServiceToAllOAuthScopeIDCache == null || oAuthServiceToAllAPIScopeIDCache == null) {
            Map<String, String> oAuthServiceScopeToScopeCachetemp = new HashMap<>();
            Map<String, OAuthScope> oAuthServiceScopeIDToScopeCachetemp = new HashMap<>();
            Map<String, List<String>> oAuthServiceToAllScopeCacheTemp = new HashMap<>();
            Map<String, List<String>> oAuthServiceToAllAPIScopeCacheTemp = new HashMap<>();

            URI appuri = AppResource.getAppURI().getQueryString().addSubResource(AppResource.RESOURCE.SCOPE.table()).addSubResource(AppResource.RESOURCE.SUBSCOPES.table()).addSubResource(AppResource.RESOURCE.SCOPEDESCRIPTIONS.table()).build();
            App[] appsMessages = (App[]) appuri.GETS();

            // When the first page is empty or null, all four maps are set to empty rather than
            // left null, so callers do not try to reload again.
            if (appsMessages != null && appsMessages.length > 0) {
                ArrayList<App> apps = new ArrayList<>(Arrays.asList(appsMessages));
                // A page that fails to load is logged at FINE and skipped, so the cache can end up
                // built from only part of the data without any warning.
                while (appuri.hasNext()) {
                    try {
                        appsMessages = (App[]) appuri.next();
                        if (appsMessages != null) {
                            apps.addAll(Arrays.asList(appsMessages));
                        }
                    } catch (ResourceException rex) {
                        LOGGER.log(Level.FINE, rex.getMessage(), rex);
                    }
                }

                for (App app : apps) {
                    if (app.getScopeCount() > 0) {
                        List<Scope> scopeList = app.getScopeList();
                        List<String> oAuthScopeIds = new ArrayList<>();
                        List<String> apiScopeIds = new ArrayList<>();
                        for (Scope scope : scopeList) {
                            OAuthScope scp = null;
                            String key = app.getAppName().toLowerCase() + "_" + scope.getScope().toLowerCase();
                            // Scopes whose internal type is none of these four are left out of
                            // every map.
                            if (scope.getInternal() == ScopeType.GROUPSCOPE.getScopeAsInt()) {
                                // Group scopes are placed in the lookup maps but not in the
                                // per-app OAuth or API id lists.
                                scp = new OAuthScope(scope, GROUP_SCOPE);
                            } else if (scope.getInternal() == ScopeType.OAUTH.getScopeAsInt()) {
                                scp = new OAuthScope(scope, OAUTH_SCOPE);
                                oAuthScopeIds.add(scope.getScopeId());
                            } else if (scope.getInternal() == ScopeType.APIKEY.getScopeAsInt()) {
                                key = key + API_KEY_SUFIX;
                                scp = new OAuthScope(scope, API_SCOPE);
                                apiScopeIds.add(scope.getScopeId());
                            } else if (scope.getInternal() == ScopeType.OEMBED.getScopeAsInt()) {
                                scp = new OAuthScope(scope, OEMBED_SCOPE);
                                oAuthScopeIds.add(scope.getScopeId());
                            }
                            if (scp != null) {
                                // A later scope with the same lowercased key replaces an earlier
                                // one.
                                oAuthServiceScopeToScopeCachetemp.put(key, scope.getScopeId());
                                oAuthServiceScopeIDToScopeCachetemp.put(scope.getScopeId(), scp);
                            }
                        }
                        if (!oAuthScopeIds.isEmpty()) {
                            oAuthServiceToAllScopeCacheTemp.put(app.getAppName().toLowerCase(), oAuthScopeIds);
                        }
                        if (!apiScopeIds.isEmpty()) {
                            oAuthServiceToAllAPIScopeCacheTemp.put(app.getAppName().toLowerCase(), apiScopeIds);
                        }
                    }
                }
            }
            // The new maps are built in local variables and assigned only at the end, so readers
            // never see a half-filled map. The four assignments are separate steps, though, so the
            // maps are not swapped as one atomic change.
            oAuthServiceScopeToScopeIDCache = oAuthServiceScopeToScopeCachetemp;
            oAuthServiceScopeIDToScopeCache = oAuthServiceScopeIDToScopeCachetemp;
            oAuthServiceToAllOAuthScopeIDCache = oAuthServiceToAllScopeCacheTemp;
            oAuthServiceToAllAPIScopeIDCache = oAuthServiceToAllAPIScopeCacheTemp;
        }
    }

    /**
     * Clear the OAuth scope cache
     */
    public static void clearScopeCache() {
        // Readers check the maps and then use them without holding a lock. A clear that runs at
        // the same time can make such a reader hit a null map.
        oAuthServiceScopeToScopeIDCache = null;
        oAuthServiceScopeIDToScopeCache = null;
        oAuthServiceToAllOAuthScopeIDCache = null;
        oAuthServiceToAllAPIScopeIDCache = null;
    }

    /**
     * Get all the OAuth scope for the application
     * @param appName Application name
     * @return All the oauth scope
     */
    public static List<String> getAllOAuthScope(String appName) {
        if (appName == null) {
            return new ArrayList<>();
        }
        if (oAuthServiceToAllOAuthScopeIDCache == null) {
            try {
                initOAuthScopeCache();
            } catch (ResourceException reex) {
                LOGGER.log(Level.WARNING, "Exception while initializing scope map", reex);
            }
        }
        // This returns null, not an empty list, when the app has no OAuth or OEmbed scopes.
        return oAuthServiceToAllOAuthScopeIDCache.get(appName.toLowerCase());
    }

    /**
     * Get all the API scope for the application
     * @param appName Application name
     * @return All the oauth scope
     */
    public static List<String> getAllAPIScope(String appName) {
        if (appName == null) {
            return new ArrayList<>();
        }
        if (oAuthServiceToAllAPIScopeIDCache == null) {
            try {
                initOAuthScopeCache();
            } catch (ResourceException reex) {
                LOGGER.log(Level.WARNING, "Exception while initializing scope map", reex);
            }
        }
        // This returns null, not an empty list, when the app has no API scopes.
        return oAuthServiceToAllAPIScopeIDCache.get(appName.toLowerCase());
    }

    /**
     * Get the list of scope details for given OAuth scope
     * @param oAuthscopedtails OAuth scope list
     * @return Scope details
     * @throws OAuthException OAuthException
     */
    public static List<ScopeDetails> getasScopeDetails(List<OAuthScopeDetails> oAuthscopedtails) throws OAuthException {
        if (oAuthscopedtails != null) {
            Map<String, ScopeDetails> scp = new HashMap<>();
            for (OAuthScopeDetails oas : oAuthscopedtails) {
                // Group scopes are expanded into their member scopes. The same scope id reached
                // through several requested scopes shares one ScopeDetails, and each request's
                // operations are applied to it in turn.
                for (Scope scpID : oas.getScope().getScopes()) {
                    String scopeId = scpID.getScopeId();
                    ScopeDetails s;
                    if (scp.containsKey(scopeId)) {
                        s = scp.get(scopeId);
                    } else {
                        s = new ScopeDetails(scpID);
                    }
                    s.setUpdatedOperationBitSet(oas.getOperationsAsInt());
                    s.setScopeExposedType(oas.getScope().getScopeExposedType());
                    scp.put(scopeId, s);
                }
            }
            return new ArrayList<>(scp.values());
        }
        return null;
    }

    /**
     * Get the scope details for given scopes
     * @param scopes Scopes
     * @param isApiKey OAuth for API
     * @return OAuth Scope details
     * @throws OAuthException OAuthException
     */
    public static List<OAuthScopeDetails> getScopesDetail(String[] scopes, boolean isApiKey) throws OAuthException {
        return getScopesDetail(scopes, isApiKey, null);
    }

    /**
     * Get the scope details for given scopes and type
     * @param scopes Scopes
     * @param isApiKey OAuth for API
     * @param scopeType Scope type (oauth or api)
     * @return OAuth Scope details
     * @throws OAuthException OAuthException
     */
    public static List<OAuthScopeDetails> getScopesDetail(String[] scopes, boolean isApiKey, ScopeType scopeType) throws OAuthException {
        if (scopes != null) {
            Map<String, OAuthScopeDetails> scopeMap = new HashMap<>();
            for (String indScope : scopes) {
                addscopes(indScope, scopeMap, isApiKey, scopeType);
            }
            return new ArrayList<>(scopeMap.values());
        }
        return null;
    }

    /**
     * Add scope to maps of OAuth Scope object. In this method group scope is splited into actual scopes under group scope and add each scope details to map. 
     * Scope groupscope= ZohoCRM.users(all).Modules(read).READ
     * here Modules is not a group scope. It is one of the splited scope
     * @param scope Scope name
     * @param scopeMap Map of OAuthScopeDetails. 
     * @param isApiKey OAuth for API
     * @param scopeType Scope type (oauth or api)
     * @throws OAuthException OAuthException
     */
    public static void addscopes(String scope, Map<String, OAuthScopeDetails> scopeMap, boolean isApiKey, ScopeType scopeType) throws OAuthException {
        // The expected form is App.scope.OPERATION, for example ZohoMail.folders.READ. A string
        // with no dot is accepted only if it names an internal scope, and that scope gets the NONE
        // operation.
        String[] scopeArray = scope.split("\\.");
        if (scopeArray.length < 2) {
            if (OAuthConstants.OAuthInternalScope.isInternalscope(scope)) {
                OAuthScope scp = new OAuthScope("AaaServer", scope); // NO I18N
                OAuthScopeDetails sd = new OAuthScopeDetails(scp);
                sd.setOpeartionBitset(AccountsUtil.toBitSet(OAuthScopeOperation.NONE.getValue()));
                scopeMap.put(scope.toLowerCase(), sd);
                return;
            }
            throw new OAuthException(OAuthErrorCode.invalid_scope);
        }
        OAuthScopeOperation scopeOperation = OAuthScopeOperation.getValue(scopeArray[scopeArray.length - 1]);
        /*
         * If the last operation is not splited, return the value as null.
         * In this case there will be only two splited elements present here. app_name and scope name(with parent in case of risk scope). example of zoho mail: Zohomail.folders.READ
         */
        boolean isNoopNotInScope = scopeOperation == null;
        // If the last part is not a known operation, the whole string is treated as a CUSTOM scope
        // name with no operation part.
        scopeOperation = scopeOperation == null ? OAuthScopeOperation.CUSTOM : scopeOperation;

        String scopeDetail;
        String scopename;
        if (scopeOperation == OAuthScopeOperation.CUSTOM && isNoopNotInScope/*
                 * This is done to make sure if the split scope element is present in
                 * scopeOperation enum type. Eg: PaymentEngine.payments.ALL, here splited
                 * element(last) ALL is present in enum type. If the last splited element is
                 * present in scopeOperation type map as key, then this flow will never execute
                 */) {
            // Custom operation without CUSTOM suffix. Eg: AaaServer.profile.companylogo
            scopeDetail = scope;
            scopename = scope.substring(scope.indexOf(".") + 1, scope.length());
        } else {
            scopeDetail = scope.substring(0, scope.lastIndexOf("."));
            // The scope name is the text between the first dot and the last dot. For example,
            // "ZohoCRM.users.Modules.READ" gives "users.Modules".
            scopename = scope.substring(scope.indexOf(".") + 1, scope.lastIndexOf("."));
        }
        OAuthScopeDetails scd;
        // The map key is the scope without its operation part, so "X.y.READ" and "X.y.CREATE"
        // merge into one entry that holds both operations.
        if (scopeMap.containsKey(scopeDetail)) {
            scd = scopeMap.get(scopeDetail);
        } else {
            OAuthScope scp = getOAuthScope(scopeArray[0], scopename, isApiKey);
            // The scope is rejected if it is unknown, if it is a group marked invalid, or if its
            // type differs from the scopeType the caller asked for (when one is given).
            if (scp == null || !scp.isValidScope || (scopeType != null && scopeType.getScopeAsInt() != scp.getScopeType())) {
                throw new OAuthException(OAuthErrorCode.invalid_scope);
            }
            scd = new OAuthScopeDetails(scp);
        }
        scd.setAllowedOperation(scopeOperation);
        scopeMap.put(scopeDetail, scd);
    }

    /**
     * Get All operations in int format
     * @return All operations
     */
    public static int getAllOperationsAsInt() {
        BitSet allBitset = new BitSet();
        for (OAuthScopeOperation ops : OAuthScopeOperation.getAllValuesAsList()) {
            if (ops.getIsOpeartion()) {
                allBitset.set(ops.getValue());
            }
        }
        return AccountsUtil.toInt(allBitset);
    }

    /**
     * Get All scope operations in int format
     * @return All scope operation
     */
    public static int getAllWriteOperationsAsInt() {
        BitSet allBitset = new BitSet();
        for (OAuthScopeOperation ops : OAuthScopeOperation.getAllValuesAsList()) {
            if (ops.getIsWriteOpeartion()) {
                allBitset.set(ops.getValue());
            }
        }
        return AccountsUtil.toInt(allBitset);
    }

    /**
     * Get OAuth scope by group ID
     * @param scopeId Scope ID
     * @return OAuth scope
     */
    public static OAuthScope getOAuthScope(String scopeId) {
        if (oAuthServiceScopeIDToScopeCache == null) {
            try {
                initOAuthScopeCache();
            } catch (ResourceException reex) {
                LOGGER.log(Level.WARNING, "Exception while initializing scope map", reex);
            }
        }
        return oAuthServiceScopeIDToScopeCache.get(scopeId);
    }

    private Map<String, ScopeDescriptions> toMap(List<ScopeDescriptions> scopeDescriptionsList, String desc) {
        Map<String, ScopeDescriptions> retMap = new HashMap<>();
        // With no description list, one generated "<OPERATION> <desc>" entry is created for every
        // operation. When a list is given, a later duplicate operation type replaces an earlier
        // one.
        if (scopeDescriptionsList == null) {
            for (OAuthScopeOperation op : OAuthScopeOperation.values()) {
                retMap.put(op.name(), ScopeDescriptions.newBuilder().setIsI18N(Boolean.FALSE).setOperationType(op.name()).setDescription(op.name() + " " + desc).build());
            }
        } else {
            for (ScopeDescriptions sc : scopeDescriptionsList) {
                retMap.put(sc.getOperationType(), sc);
            }
        }
        return retMap;
    }

    private List<ScopeDescriptions> toList(ScopeDescriptions scopeDescriptions) {
        List<ScopeDescriptions> retList = new ArrayList<>();
        retList.add(scopeDescriptions);
        return retList;
    }

    public static boolean isRequestedScopeAccessableToUser(String zuid, String scopeId, int allowedOperations, ScopeExposedType scopeExposedType, OAuthRequestType requestType) {
        try {
            // A zuid of "-1" skips every access check.
            if ("-1".equalsIgnoreCase(zuid)) {
                return true;
            }
            // A restricted scope is allowed only if the user has an OAuth ZID record and a
            // restricted-scope entry that covers the requested operations. Any other result,
            // including an exception, denies access.
            if (scopeExposedType == ScopeExposedType.RESTRICTED) {
                if ((zuid != null) && OAuthResource.getOAuthZIDURI(zuid).GET() != null) {
                    UserRestrictedScope restrictedScope = OAuthResource.getUserRestrictedScopeURI(zuid, scopeId).GET();
                    if (restrictedScope != null && OAuthScopeDetails.isOperationAllowed(restrictedScope.getAllowedOperations(), allowedOperations)) {
                        return true;
                    }
                }
                return false;
            } else if (!requestType.isScopeCompatableForRequest(scopeExposedType)) {
                OAuthScope scope = getOAuthScope(scopeId);
                LOGGER.log(Level.INFO, "Scope is not compatable for this request " + scope.getAppName() + "." + scope.getScopeName());
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting restrictedScope", ex);
            if (scopeExposedType == ScopeExposedType.RESTRICTED) {
                return false;
            }
        }
        return true;

    }

    /**
     * this method returns the default scope that will be configured for a client. As per this method Restricted scope will be considered when for the requesting zuid, its allowed.
     *
     * @param zuid the zuid that should be checked for restricted privilege
     * @param clientScope the list of client Allowed scope
     * @return List of Configured scope for the user
     */
    public static List<ScopeDetails> getOAuthDefaultScope(String zuid, List<OAuthClientScopes> clientScope, OAuthRequestType requestType) throws OAuthException {
        return getOAuthDefaultScope(zuid, clientScope, requestType,true);
    }
    public static List<ScopeDetails> getOAuthDefaultScope(String zuid, List<OAuthClientScopes> clientScope, OAuthRequestType requestType,boolean zidCheckRequired) throws OAuthException {

        Map<String, ScopeDetails> scopeMap = new HashMap<>();
        for (OAuthClientScopes clientsc : clientScope) {
            String scopeId = clientsc.getScopeId();
            OAuthScope oauthScope = getOAuthScope(scopeId);
            // oauthScope is null when the client's scope id is not in the cache, and then this
            // line throws a NullPointerException.
            if (!oauthScope.isValidScope) {
                throw new OAuthException(OAuthErrorCode.invalid_scope);
            }
            List<Scope> allScope = oauthScope.getScopes();
            for (Scope sc : allScope) {
                ScopeDetails scopeDetails;
                if (scopeMap.containsKey(sc.getScopeId())) {
                    scopeDetails = scopeMap.get(sc.getScopeId());
                } else {
                    scopeDetails = new ScopeDetails(sc);
                    // The access check runs only the first time a scope id appears. Later clients
                    // that share the same member scope add their operations without being checked
                    // again.
                    if (zidCheckRequired && !isRequestedScopeAccessableToUser(zuid,sc.getScopeId(),clientsc.getAllowedOperations(),scopeDetails.getScopeExposedType(),requestType)) {
                        throw new OAuthException(OAuthErrorCode.restricted_scope);
                    }
                }
                scopeDetails.setUpdatedOperationBitSet(clientsc.getAllowedOperations());
                scopeMap.put(sc.getScopeId(), scopeDetails);
            }

        }
        return new ArrayList<>(scopeMap.values());
    }

}
