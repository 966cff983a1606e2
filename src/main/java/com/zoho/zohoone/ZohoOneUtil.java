/*
 * Handles internal HTTP calls on two fixed URIs. Calls to the library URI go straight to
 * ZDLibraryRequestProcessor. Calls to the other URI have their JSON "data" parameter parsed into
 * an Action and an Operation, then pass a private-IP check, an authentication check and a check of
 * an encrypted per-user key in validateRequest, and are routed by Module to
 * ZohoOneRequestProcessor or ZOIntegrationRequestProcessor. The org, user and response
 * representation for the current request live in thread locals that handleRequest fills and clears
 * in its finally block. Helpers look up AppAccount and ServiceOrg records (thread-local or ticket
 * data first, IAM last), decide whether the current user may act on a zid, build redirect URLs and
 * react to cache-clearing notifications.
 */
package com.zoho.zohoone;

import com.adventnet.iam.AppAccount;
import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.User;
import com.adventnet.iam.filter.IAMFilterConfigurations;
import com.adventnet.iam.security.ActionRule;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AuthHeaderManager;
import com.zoho.accounts.Credential;
import com.zoho.accounts.messaging.RedisMessageHandle;
import com.zoho.resource.RedisMessageProto;
import com.zoho.resource.ResourceException;
import com.zoho.zohoone.vo.ZohoOneOrg;
import com.zoho.zohoone.vo.ZohoOneUser;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZohoOneUtil {

    private static final Logger LOGGER = Logger.getLogger(ZohoOneUtil.class.getName());
    public static final String ZOHO_ONE_REQUEST_URI = "/_zohoone_/zohandler";
    public static final String ZD_LIBRARY_REQUEST_URI = "/zdlibrary/handler";

    /**
     * These per-thread slots carry one request's state. handleRequest sets the representation and
     * validateRequest sets the org and user, so the getters only see values set during that call.
     * handleRequest clears all three in its finally block so a pooled thread does not carry them
     * into the next request.
     */
    private static final ThreadLocal<ZohoOneOrg> CURRENT_ZOHO_ONE_ORG_CACHE = new ThreadLocal<>();
    private static final ThreadLocal<ZohoOneUser> CURRENT_ZOHO_ONE_USER_CACHE = new ThreadLocal<>();
    private static final ThreadLocal<ZohoOneRepresentation> CURRENT_ZOHO_ONE_REPRESENTATION_CACHE = new ThreadLocal<>();

    /**
     * Created lazily by getIntegrationHandler from the class the first ZohoOneHandler reports,
     * then reused for every later request, whichever handler is passed.
     */
    private static ZOIntegrationHandler zoIntegHandler = null;

    /**
     * Milliseconds, compared with the absolute gap between now and the time embedded in the zskey.
     * 360000 ms is six minutes, and timestamps that far in the future fail too.
     */
    public static final long SEC_KEY_EXPIRY_TIME = 360000l;
    /**
     * Key label that CryptoUtil.decrypt uses for both the "req_props" value and the user's
     * "zskey".
     */
    public static final String SECRET_KEY_ZOHANDLER_LABEL = "zohandler_secret";

    public static class AppName {

        public static final String CRM = "crm";
        public static final String PROJECTS = "projects";
        public static final String CAMPAIGNS = "campaigns";
        public static final String SURVEY = "survey";
        public static final String SALESIQ = "salesiq";
        public static final String SOCIAL = "social";
        public static final String SUPPORT = "support";
        public static final String REPORTS = "reports";
        public static final String MAIL = "mail";
        public static final String DOCS = "docs";
        public static final String TEAMDRIVE = "teamdrive";
        public static final String NOTEBOOK = "notebook";
        public static final String ORCHESTLY = "orchestly";
        public static final String PAGESENSE = "pagesense";
        public static final String FORMS = "forms";
        public static final String CREATOR = "creator";
        public static final String SIGN = "sign";
        public static final String VAULT = "vault";
        public static final String CONTACTMANAGER = "contactmanager";
        public static final String CONNECT = "connect";
        public static final String FLOW = "flow";
        public static final String SPRINTS = "sprints";
        public static final String SHOWTIME = "showtime";
        public static final String MEETING = "meeting";
        public static final String MOTIVATOR = "motivator";
        public static final String SITES = "sites";
        public static final String BOOKS = "books";
        public static final String INVOICE = "invoice";
        public static final String EXPENSE = "expense";
        public static final String INVENTORY = "inventory";
        public static final String SUBSCRIPTIONS = "subscriptions";
        public static final String CHECKOUT = "checkout";
        public static final String PAYROLL = "payroll";
        public static final String ASSIST = "assist";
        public static final String PEOPLE = "people";
        public static final String RECRUIT = "recruit";
        public static final String CHAT = "chat";
        public static final String SDP = "sdpondemand";
        public static final String MDM = "mdm";
        public static final String SHEET = "sheet";
        public static final String SHOW = "show";
        public static final String WRITER = "writer";
        public static final String BACKSTAGE = "backstage";
        public static final String STORE = "store";
        public static final String WORKERLY = "workerly";
        public static final String MARKETINGHUB = "marketinghub";
        public static final String PHONEBRIDGE = "phonebridge";
        public static final String BIGIN = "bigin";
        public static final String LEARN = "learn";
        public static final String LENS = "lens";
        public static final String FIRSTPAGE = "firstpage";
        public static final String INK = "ink";
        public static final String OFFICE = "office";
        public static final String DATAPREP = "dataprep";
        public static final String BOOKINGS = "bookings";
        public static final String WORKDRIVE = "workdrive";
        public static final String CONTRACTS = "contracts";
        public static final String FINANCEPLUS = "financeplus";
        public static final String PEOPLEPLUS = "peopleplus";
        public static final String CRMPLUS = "crmplus";
        public static final String CREATORPLUS = "creatorplus";
        public static final String ZOHOONE = "zohoone";

        public static final String DIRECTORY = "directory";
    }

    /**
     * Parsed from the upper-cased "action" field of the request JSON. Any other text, including a
     * missing field, is rejected with UNSUPPORTED_OPERATION.
     */
    public enum Action {
        SERVICE_DETAILS, BUNDLE_INTEGRATION, APPACCOUNT, CHILD_SERVICE, APPACCOUNT_LOGO,
        APPLICATION_PROPERTIES, APPLICATION_SPECIFIC_FIELDS, MEMBER, DOMAIN,
        MEMBER_STATUS, MEMBER_INVITATION, INVITATION_STATUS,
        CONFIRM_INVITATION, CHANGE_OWNER, ACCOUNT_INFO, MEMBERS_INFO,
        SUBSCRIPTION_CHANGE, USED_ACCOUNTS, SERVICE_MESSAGE, NOTIFICATION,
        SYNC, BUNDLE_ID, INTEGRATION, INTEGRATION_INFO, EXISTING_INTEGRATION_DETAILS,
        WIDGET;

        public boolean isWidget() {
            return this == WIDGET;
        }

    }

    /**
     * Chosen by the "module" request parameter and defaults to ZOHANDLER. INTEGHANDLER sends the
     * call to the integration processor and needs a zid.
     */
    public enum Module {
        ZOHANDLER, INTEGHANDLER
    }

    /**
     * Read from the upper-cased "operation" field. It is paired with the Action for the
     * authentication and unauth-call lookups.
     */
    public enum Operation {
        CREATE, READ, UPDATE, DELETE
    }

    public static class RedirectURLAction {

        public static final String ADMINHOME = "adminhome";
        public static final String HOMEPAGE = "homepage";
        public static final String PRODUCT = "product";
        public static final String SUBSCRIPTION = "subscription";
        public static final String NEW_USER = "newuser";
        public static final String SUPPORT = "support";
        public static final String FORUMS = "forums";
        public static final String BLOGS = "blogs";

        public static final String GROUPS = "groups";
        public static final String SECURITY = "security";
        public static final String AD = "ad";
        public static final String USERS = "users";
        public static final String CREATE_APPLICATION = "create_application";
        public static final String ORG = "org";
        public static final String APPLICATION = "application";
        public static final String UNIFIED_UI = "unifiedui";
    }

    public static class AccountAction {

        public static final String INFO = "info";
        public static final String PROFILES = "profiles";
        public static final String ROLES = "roles";
        public static final String DEPARTMENTS = "departments";
        public static final String TERRITORIES = "territories";
        public static final String MEMBERS = "members";
        public static final String FILTER_MEMBERS = "filter_members";
        public static final String ORG_DEPARTMENTS = "org_departments";
        public static final String ORG_DESIGNATIONS = "org_designations";
        public static final String ORG_LOCATIONS = "org_locations";
        public static final String PERMISSIONS = "permissions";
        public static final String POLICIES = "policies";
        public static final String PENDING_USERS = "pending_users";
        public static final String PORTAL = "portal";
        public static final String REPORTING_HIERARCHY = "reporting_hierarchy";

    }

    public static class MemberAction {

        public static final String GENERAL = "general";
    }

    /**
     * Exact string match: a trailing slash, a query string or a different case does not match, and
     * a null uri throws NullPointerException.
     */
    public static boolean isZohoOneRequest(String uri) {
        return uri.equals(ZOHO_ONE_REQUEST_URI);
    }

    public static boolean isZDLibraryRequest(String uri) {
        return uri.equals(ZD_LIBRARY_REQUEST_URI);
    }

    /**
     * Returns false only when the uri matches neither handler URI, or when it is the ZohoOne URI
     * and no zoHandler is configured. In every other case it returns true, even on failure,
     * because the error has already been written to the response as JSON.
     */
    public static boolean handleRequest(HttpServletRequest request, HttpServletResponse response, final int orgType, ZohoOneHandler zoHandler, String uri, ActionRule rule) {

        // The library URI is checked first, so it is served even when zoHandler is null.
        if (isZDLibraryRequest(uri)) {
            LOGGER.log(Level.FINE, "Gonna handle ZDLibrary Request : {0}", uri);

            ZDLibraryRequestProcessor.processZDLibraryRequest(request, response);
            return true;
        } else if (!isZohoOneRequest(uri)) {
            return false;
        }

        if (zoHandler == null) {
            LOGGER.fine("ZohoOneHandler is not configured");
            return false;
        }

        // The representation is published before any parsing, so processors can reach it through
        // getZohoOneRepresentation and the catch block can still report errors in it.
        ZohoOneRepresentation zohoOneRepresentation = new ZohoOneRepresentation();
        setZohoOneRepresentation(zohoOneRepresentation);
        try {
            // If "data" is not a valid JSON object, the exception reaches the outer catch and the
            // reply carries status 500 with UNKNOWN_ERROR.
            JSONObject jsonData = new JSONObject(request.getParameter("data"));

            // The check runs after parsing, so the warning can log the payload. The IOException
            // ends as UNKNOWN_ERROR.
            if (!IAMUtil.isPrivateIP(request.getRemoteAddr())) {
                LOGGER.log(Level.WARNING, "IP {0} not allowed for the invocation {1}", new Object[]{request.getRemoteAddr(), jsonData});
                throw new IOException("IP not allowed for this invocation.");
            }

            String moduleStr = request.getParameter("module");
            // Matching ignores case. An unknown name makes valueOf throw IllegalArgumentException,
            // which the outer catch turns into UNKNOWN_ERROR.
            Module module = moduleStr != null ? Module.valueOf(moduleStr.toUpperCase()) : Module.ZOHANDLER;

            JSONObject data = jsonData.optJSONObject("data");
            // A "data" object that is present but empty gets a bare HTTP 400 with no body. A
            // missing "data" object is accepted. The finally block still clears the thread locals
            // on this early return.
            if (data != null && data.length() < 1) {
                response.setStatus(400);
                return true;
            }

            Object responseData = null;
            boolean isAuthRequired = true;
            Action action = null;
            Operation operation = null;

            try {
                // optString yields an empty string for a missing field, and valueOf("") throws, so
                // a missing action also ends here.
                action = Action.valueOf(jsonData.optString("action").toUpperCase());
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Unsupported `action` : {0}", jsonData.optString("action"));
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION, e);
            }

            try {
                operation = Operation.valueOf(jsonData.optString("operation").toUpperCase());
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Unsupported `Operation` : {0}", jsonData.optString("operation"));
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION, e);
            }

            // Default taken from the action/operation pair. validateRequest may lower it to false
            // for a permitted unauthenticated call.
            isAuthRequired = ZohoOneRequestProcessor.isAuthenticationRequired(action, operation);

            long zid = -1;
            // -1 means no zid. optString also accepts a numeric JSON value, so 123 and "123" both
            // parse, while non-numeric text throws NumberFormatException and becomes
            // UNKNOWN_ERROR.
            if (jsonData.has("zid")) {
                zid = Long.parseLong(jsonData.optString("zid"));
            }

            // The handler may derive a different org type from the zid. That value, not the raw
            // orgType, goes to the processors.
            int orgTypePassed = zoHandler.getServiceOrgType(orgType, zid);

            switch (module) {
                case INTEGHANDLER:
                    if (zid == -1) {
                        throw new ZohoOneException(ZohoOneException.ErrorCode.UNAUTHORIZED);
                    }

                    // Obtained before validation, so a failure to create the handler is reported
                    // ahead of any authentication error.
                    ZOIntegrationHandler zoIntegHandler = getIntegrationHandler(zoHandler);

                    // The returned flag replaces the earlier one and is what the processor
                    // receives.
                    isAuthRequired = validateRequest(zoHandler, zoIntegHandler, module, action, operation, jsonData, isAuthRequired);

                    responseData = ZOIntegrationRequestProcessor.processZohoOneRequest(zoIntegHandler, zoHandler, request, response, zid, orgTypePassed, rule, action, operation, jsonData, isAuthRequired);
                    break;
                default:

                    isAuthRequired = validateRequest(zoHandler, null, module, action, operation, jsonData, isAuthRequired);

                    responseData = ZohoOneRequestProcessor.processZohoOneRequest(zoHandler, request, response, zid, orgTypePassed, rule, action, operation, jsonData, isAuthRequired);
            }

            // Maps the processor's return value onto the reply. A Long becomes the reply's zid
            // with result true, for example 4242 is returned as zid "4242". A Boolean becomes the
            // result. JSON goes into the data field with result true. Null leaves result false but
            // is still a 200 reply.
            boolean result = false;
            if (responseData != null) {
                if (responseData instanceof Long) {
                    zid = (long) responseData;
                    result = true;
                } else if (responseData instanceof Boolean) {
                    result = (boolean) responseData;
                } else if (responseData instanceof JSONObject || responseData instanceof JSONArray) {
                    zohoOneRepresentation.setData(responseData);
                    result = true;
                } else {
                    LOGGER.log(Level.WARNING, "Only Long, Boolean, JSONObject and JSONArray types can be returned. Unsupported Type : {0}", responseData.getClass().getName());
                    throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
                }
            }

            // This 200, like the 500 below, goes into the JSON body only; the HTTP status is set
            // only on the empty-data path above.
            zohoOneRepresentation.setStatusCode(200);
            zohoOneRepresentation.setResult(result);
            // Echoes the parsed zid, or -1 when none was sent and no Long replaced it.
            zohoOneRepresentation.setZID(String.valueOf(zid));

            writeResponse(response, zohoOneRepresentation.toJSONObject());
        } catch (Exception ex) {
            // Any failure becomes a JSON reply with status 500 in the body. A ZohoOneException
            // copies its code and copies its message, info and custom code when they are not null.
            // Any other exception is reported as UNKNOWN_ERROR.
            LOGGER.log(Level.WARNING, null, ex);
            try {
                zohoOneRepresentation.setStatusCode(500);
                if (ex instanceof ZohoOneException) {
                    ZohoOneException zex = (ZohoOneException) ex;
                    zohoOneRepresentation.setErrorCode(zex.getErrorCode().name());

                    if (zex.getErrorMessage() != null) {
                        zohoOneRepresentation.setErrorMessage(zex.getErrorMessage());
                    }

                    if (zex.getErrorInfo() != null) {
                        zohoOneRepresentation.setErrorInfo(zex.getErrorInfo());
                    }

                    if (zex.getCustomErrorCode() != null) {
                        zohoOneRepresentation.setCustomErrorCode(zex.getCustomErrorCode());
                    }
                } else {
                    zohoOneRepresentation.setErrorCode(ZohoOneException.ErrorCode.UNKNOWN_ERROR.name());
                }

                // If writing the error reply fails, that failure is only logged and the method
                // still returns true.
                writeResponse(response, zohoOneRepresentation.toJSONObject());
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, null, e);
            }
        } finally {
            // Runs on every exit path, including the 400 return and the error path.
            clearThreadLocalCache();
        }
        return true;
    }

    public static void writeResponse(HttpServletResponse response, JSONObject json) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        // println adds a line separator after the JSON. The writer is neither flushed nor closed
        // here.
        response.getWriter().println(json.toString());
    }

    /**
     * Creates the integration handler on first use from the class the handler returns, through its
     * no-argument constructor. Any failure, including the missing-class case, reaches the caller
     * as UNKNOWN_ERROR with the cause attached.
     */
    public static ZOIntegrationHandler getIntegrationHandler(ZohoOneHandler zoHandler) throws ZohoOneException {
        try {
            if (zoIntegHandler == null) {

                Class<ZOIntegrationHandler> clas = (Class<ZOIntegrationHandler>) zoHandler.getIntegrationHandlerClass();
                if (clas == null) {
                    throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
                }

                zoIntegHandler = clas.newInstance();
            }
            return zoIntegHandler;
        } catch (Exception ex) {
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR, ex);
        }
    }

    /**
     * Returns the possibly lowered authentication flag. Order matters here: the unauth-call
     * decision comes first, then the login check, then the org is stored, and only after that is
     * the user key checked against the stored org.
     */
    private static boolean validateRequest(ZohoOneHandler zoHandler, ZOIntegrationHandler zoIntegHandler, Module module, Action action, Operation operation, JSONObject jsonData, boolean isAuthRequired) throws ZohoOneException {
        try {
            User currentUser = IAMUtil.getCurrentUser();

            JSONObject reqProps = null;
            // "req_props" holds encrypted JSON. When it decrypts to null or empty text it is
            // ignored, as if absent.
            if (jsonData.has("req_props")) {
                String requestProperties = CryptoUtil.decrypt(SECRET_KEY_ZOHANDLER_LABEL, jsonData.optString("req_props"));
                if (requestProperties != null && !requestProperties.isEmpty()) {
                    reqProps = new JSONObject(requestProperties);
                }
            }

            if (reqProps != null) {
                // An unauth call is honoured only when the handler lists this exact action and
                // operation. For example, a map {SYNC: [READ]} allows SYNC/READ, while SYNC/UPDATE
                // gets UNAUTHORIZED. A logged-in user making such a call is refused with
                // UNSUPPORTED_OPERATION.
                boolean isUnauthCall = reqProps.has("unauth_call") ? reqProps.optBoolean("unauth_call") : false;
                if (isUnauthCall) {
                    Map<Action, List<Operation>> actionMap = zoHandler.getUnauthCallActions();
                    List<Operation> operationList = actionMap != null ? actionMap.get(action) : null;

                    if (operationList == null || !operationList.contains(operation)) {
                        throw new ZohoOneException(ZohoOneException.ErrorCode.UNAUTHORIZED);
                    } else {
                        isAuthRequired = false;

                        if (currentUser != null) { //If there is an user, reject the request
                            throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
                        }
                    }
                }
            }

            // Past this point, currentUser is non-null whenever isAuthRequired is true, which the
            // ZUID comparison below relies on.
            if (currentUser == null && isAuthRequired) {
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNAUTHORIZED);
            }

            // The org must be stored before the user check, because getOneHandlerRequestBundleOrg
            // reads it back on the next line.
            if (jsonData.has("org")) {
                ZohoOneOrg zoOrg = new ZohoOneOrg(jsonData.optJSONObject("org"));
                setCurrentZohoOneOrg(zoOrg);
            }

            ZohoOneOrg currentZOOrg = getOneHandlerRequestBundleOrg();
            // Without an org, "current_user" is ignored and no ZohoOneUser is stored for the
            // request.
            if (currentZOOrg != null && jsonData.has("current_user")) {
                JSONObject userJson = jsonData.optJSONObject("current_user");
                ZohoOneUser zoUser = new ZohoOneUser(userJson);

                // The decrypted key is colon-separated as time:orgId:zuid:role. With fewer than
                // four parts the indexing throws, and the error surfaces as UNKNOWN_ERROR.
                String zsKey = CryptoUtil.decrypt(SECRET_KEY_ZOHANDLER_LABEL, (String) zoUser.getProperty("zskey"));
                String[] zsKeyArr = zsKey.split(":");

                long secTime = IAMUtil.getLong(zsKeyArr[0]);
                long orgId = IAMUtil.getLong(zsKeyArr[1]);
                long zuid = IAMUtil.getLong(zsKeyArr[2]);
                int userRole = IAMUtil.getInt(zsKeyArr[3]);

                // The key must agree with the posted user's zuid and role and with the stored
                // org's id. When authentication is required, the logged-in user's ZUID must also
                // equal the posted zuid.
                if (zuid != zoUser.getZuid() || userRole != zoUser.getUserRole() || orgId != currentZOOrg.getOrgId() || (isAuthRequired ? currentUser.getZUID() != zoUser.getZuid() : false)) {
                    LOGGER.log(Level.WARNING, "Invalid Request Data. User JSON : {0}, ZSKey : {1}", new Object[]{userJson, zsKey});
                    throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_ZSKEY);
                }

                // Example: a key time of 1,000,000 and a clock at 1,400,000 give a gap of 400,000,
                // which is over 360,000, so ZSKEY_EXPIRED is thrown.
                long diffTime = Math.abs(System.currentTimeMillis() - secTime);
                if (diffTime > SEC_KEY_EXPIRY_TIME) {
                    LOGGER.log(Level.WARNING, "Invalid ZSKey expired. Diff Time : {0}, ZSKey : {1}", new Object[]{diffTime, zsKey});
                    throw new ZohoOneException(ZohoOneException.ErrorCode.ZSKEY_EXPIRED);
                }

                // The user is stored only after every check has passed.
                setCurrentZohoOneUser(zoUser);
            }

            return isAuthRequired;
        } catch (Exception ex) {
            // ZohoOneException codes pass through unchanged. Any other failure, such as bad JSON
            // or a decrypt error, is wrapped as UNKNOWN_ERROR.
            if (ex instanceof ZohoOneException) {
                throw (ZohoOneException) ex;
            } else {
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR, ex);
            }
        }
    }

    /**
     * Sets each of the three thread locals to null. It is public, so other entry points that fill
     * them can reset them too.
     */
    public static void clearThreadLocalCache() {
        CURRENT_ZOHO_ONE_ORG_CACHE.set(null);
        CURRENT_ZOHO_ONE_USER_CACHE.set(null);
        CURRENT_ZOHO_ONE_REPRESENTATION_CACHE.set(null);
    }

    public static void setCurrentZohoOneOrg(ZohoOneOrg org) {
        CURRENT_ZOHO_ONE_ORG_CACHE.set(org);
    }

    public static void setCurrentZohoOneUser(ZohoOneUser zoUser) {
        CURRENT_ZOHO_ONE_USER_CACHE.set(zoUser);
    }

    public static void setZohoOneRepresentation(ZohoOneRepresentation zohoOneRepresentation) {
        CURRENT_ZOHO_ONE_REPRESENTATION_CACHE.set(zohoOneRepresentation);
    }

    /**
     * Returns null outside a handleRequest call unless a caller has set it.
     */
    public static ZohoOneRepresentation getZohoOneRepresentation() {
        return CURRENT_ZOHO_ONE_REPRESENTATION_CACHE.get();
    }

    /**
     * Checks in three steps. First, a super admin or admin passes, or anyone when isAllowNonAdmin
     * is true. Failing that, a service admin of the zid passes when isAllowServiceAdmin is true.
     * Finally, the zid must belong to the user's org. It needs the ZohoOneUser that
     * validateRequest stored.
     */
    public static boolean isUserAllowed(ZohoOneHandler zoHandler, ZohoOneOrg zoOrg, Module module, final int orgType, long zid, boolean isAllowNonAdmin, boolean isAllowServiceAdmin) throws IAMException, ZohoOneException, ResourceException {
        ZohoOneUser zoUser = getCurrentZohoOneUser();
        boolean isAllowed = zoUser.isSuperAdminOrAdmin() || isAllowNonAdmin;

        // The service-admin fallback needs a zid, so a non-admin with zid -1 and isAllowNonAdmin
        // false is refused.
        if (isAllowServiceAdmin && !isAllowed && zid != -1) { //if not super/admin, check for service admin
            isAllowed = zoHandler.isServiceAdmin(zid, zoUser.getZuid());
            if (!isAllowed) {
                LOGGER.log(Level.WARNING, "Step 2: Failed. Non Admin users trying to perform action. ZID : {0}, ZUID : {1}", new Object[]{zid, zoUser.getZuid()});
            }
        }

        if (isAllowed && zid != -1) {
            long associatedZaaid = -1;

            // A bundle ID from the handler takes precedence. -1 means there is none, and the
            // association is then looked up.
            long bundleID = zoHandler.getBundleID(zid);
            if (bundleID != -1) {
                associatedZaaid = bundleID;
            } else {
                associatedZaaid = getAssociatedZaaid(zoOrg, orgType, zid);
            }

            // Example: an org with id 10 and bundle id 20 accepts an associated id of 10 or 20.
            // -1, or any other value, is refused.
            isAllowed = associatedZaaid != -1 && (zoOrg.getOrgId() == associatedZaaid || zoOrg.getBundleId() == associatedZaaid);

            if (!isAllowed) {
                LOGGER.log(Level.WARNING, "Step 3: Failed. ZID is not assoicated with the user''s Org. ZID : {0}, Migrated ZAID : {1}", new Object[]{zid, associatedZaaid});
            }
        }

        return isAllowed;
    }

    /**
     * Resolves which org id owns the zid. A ServiceOrg is used when orgType is not -1; otherwise
     * an AppAccount, and failing that a user with that id. Directory orgs compare against the
     * directory id and others against the parent id. ignoreCache makes records with a -1 parent or
     * directory id be re-read from IAM.
     */
    private static long getAssociatedZaaid(ZohoOneOrg zoOrg, final int orgType, long zid) throws ZohoOneException, IAMException {
        long associatedZaaid = -1;

        if (orgType != -1) {
            ServiceOrg serviceOrg = getServiceOrg(orgType, zid, true);
            if (serviceOrg != null) {
                associatedZaaid = zoOrg.isDirectory() ? serviceOrg.getDirectoryZaaid() : serviceOrg.getParentZaaid();
            }
        } else {
            AppAccount aa = getAppAccount(zid, true);
            if (aa != null) {
                associatedZaaid = zoOrg.isDirectory() ? aa.getDirectoryZaaid() : aa.getParentZaaid();
            } else {
                LOGGER.log(Level.FINE, "ZID ({0}) is not an AppAccount or ServiceOrg. It could be Admin ZUID of ZReports service", zid);

                // A non-group user with this id is mapped to the org's own id, which then passes
                // the comparison in isUserAllowed.
                User zidUser = IAMProxy.getInstance().getUserAPI().getUser(zid); //its under same Org so treat it as an ok case
                if (zidUser != null && !zidUser.isGroup()) {
                    associatedZaaid = zoOrg.getOrgId();
                }
            }
        }

        return associatedZaaid;
    }

    /**
     * The message is a comma-separated list of ids, each trimmed. Entries that IAMUtil.getLong
     * returns as -1 are skipped. Any exception stops the loop and is only logged, so the
     * notification listener never sees it.
     */
    @RedisMessageHandle
    public static void handleZohoOneOrgCache(RedisMessageProto.IAMNotification notification) {
        try {
            String message = notification.getMessage();
            String[] arr = message.split(",");
            LOGGER.log(Level.FINE, "Gonna clear cache for ZAAIDs : {0}", message);

            for (String zaaidStr : arr) {
                long zaaid = IAMUtil.getLong(zaaidStr.trim());
                if (zaaid != -1) {
                    ZohoOneAPIUtil.removeFromZohoOneOrgCache(zaaid);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, null, ex);
        }
    }

    @RedisMessageHandle
    public static void handleSystemPropertiesCache(RedisMessageProto.IAMNotification notification) throws ZohoOneException {
        String appName = notification.getMessage();
        JSONObject systemProperties = ZohoOneAPIUtil.getSystemProperties(appName);

        if(systemProperties != null){
            systemProperties.put("expire_time",-1L);
        }
    }

    public static AppAccount getAppAccount(long zaaid) throws ZohoOneException {
        return getAppAccount(zaaid, false);
    }

    /**
     * Searches in this order: the current AppAccount thread local, then the app accounts in the
     * current ticket's credential, then IAM. A zaaid of -1 returns null with no lookup at all.
     */
    private static AppAccount getAppAccount(long zaaid, boolean ignoreCache) throws ZohoOneException {
        try {
            if (zaaid == -1) {
                return null;
            }

            AppAccount returnAA = null;
            final int type = IAMFilterConfigurations.getOrgType();
            AppAccount currentAppAccount = IAMUtil.getCurrentAppAccount();

            if (currentAppAccount != null && IAMUtil.getLong(currentAppAccount.getZaaid()) == zaaid) {
                LOGGER.log(Level.FINE, "Returning AppAccount from CurrentAppAccount  thread local. ZAAID : {0}", zaaid);
                returnAA = currentAppAccount;
            } else if (IAMUtil.getCurrentUser() != null && IAMUtil.getCurrentUser() instanceof Ticket) {
                // Only tried when the current user is a Ticket; otherwise the search goes straight
                // to IAM.
                Credential credential = AuthHeaderManager.getAppAccountDetails(type, IAMUtil.getCurrentTicket(), IAMUtil.getCurrentTokenType(), IAMUtil.getCurrentUser().getZUID());
                AppAccount[] aas = credential != null ? credential.getAppAccounts() : null;
                if (aas != null) {
                    for (AppAccount aa : aas) {
                        if (aa.getZAAID() == zaaid) {
                            LOGGER.log(Level.FINE, "Returning AppAccount from all AppAccounts thread local. ZAAID : {0}", zaaid);
                            returnAA = aa;
                            break;
                        }
                    }
                }
            }

            // With ignoreCache, a record whose parent or directory id is -1 is dropped. For
            // example, a parentZaaid of -1 forces the IAM read below.
            if (ignoreCache && returnAA != null && (returnAA.getParentZaaid() == -1 || returnAA.getDirectoryZaaid() == -1)) {
                LOGGER.log(Level.FINE, "Ignoring TicketManager cache as `-1` present in AppAccount.ParentZaaid");
                returnAA = null;
            }

            if (returnAA != null) {
                return returnAA;
            }

            LOGGER.log(Level.FINE, "Returning AppAccount from IAM. ZSOID : {0}", zaaid);
            // Any failure here or above is wrapped as UNKNOWN_ERROR.
            return IAMProxy.getInstance().getAppAccountVOAPI().getAppAccount(type, zaaid); // IAMException may be thrown
        } catch (Exception ex) {
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR, ex);
        }
    }

    /**
     * Uses the org stored for this request only when it is not a directory org. Otherwise it takes
     * the current AppAccount, or failing that the current ServiceOrg, and loads the org through
     * ZohoOneAPIUtil. Returns null when neither is set.
     */
    public static ZohoOneOrg getCurrentZohoOneOrg() throws Exception {
        if (CURRENT_ZOHO_ONE_ORG_CACHE.get() != null && !CURRENT_ZOHO_ONE_ORG_CACHE.get().isDirectory()) {
            return CURRENT_ZOHO_ONE_ORG_CACHE.get();
        }

        int orgType = -1;
        long zaaid = -1;
        AppAccount aa = IAMUtil.getCurrentAppAccount();
        ServiceOrg sorg = IAMUtil.getCurrentServiceOrg();

        if (aa != null) {
            orgType = aa.getOrgType();
            zaaid = aa.getZAAID();
        } else if (sorg != null) {
            orgType = sorg.getOrgType();
            zaaid = sorg.getZSOID();
        }

        if (zaaid == -1) {
            return null;
        }

        return ZohoOneAPIUtil.getZohoOneOrg(orgType, zaaid);
    }

    public static ZohoOneUser getCurrentZohoOneUser() {
        return CURRENT_ZOHO_ONE_USER_CACHE.get();
    }

    public static ServiceOrg getServiceOrg(int orgType, long zsoid) throws ZohoOneException {
        return getServiceOrg(orgType, zsoid, false);
    }

    /**
     * Same search order as getAppAccount. A match needs both the org type and the zsoid, and the
     * ticket search is skipped for client portal users.
     */
    private static ServiceOrg getServiceOrg(final int orgType, long zsoid, boolean ignoreCache) throws ZohoOneException {
        try {
            if (zsoid == -1) {
                return null;
            }

            ServiceOrg returnSOrg = null;
            ServiceOrg currentServiceOrg = IAMUtil.getCurrentServiceOrg();

            if (currentServiceOrg != null && currentServiceOrg.getOrgType() == orgType && currentServiceOrg.getZSOID() == zsoid) {
                LOGGER.log(Level.FINE, "Returning ServiceOrg from CurrentServiceOrg thread local. ZSOID : {0}", zsoid);
                returnSOrg = currentServiceOrg;
            } else if (IAMUtil.getCurrentUser() != null && IAMUtil.getCurrentUser() instanceof Ticket && !IAMUtil.getCurrentUser().isClientPortalUser()) {
                ServiceOrg[] serviceOrgs = AuthHeaderManager.getServiceOrgs(IAMUtil.getCurrentTicket(), IAMUtil.getCurrentTokenType(), IAMUtil.getCurrentUser().getZUID(), orgType);
                if (serviceOrgs != null) {
                    for (ServiceOrg sorg : serviceOrgs) {
                        if (sorg.getOrgType() == orgType && sorg.getZSOID() == zsoid) {
                            LOGGER.log(Level.FINE, "Returning ServiceOrg from all ServiceOrgs thread local. ZSOID : {0}", zsoid);
                            returnSOrg = sorg;
                            break;
                        }
                    }
                }
            }

            if (ignoreCache && returnSOrg != null && (returnSOrg.getParentZaaid() == -1 || returnSOrg.getDirectoryZaaid() == -1)) {
                LOGGER.log(Level.FINE, "Ignoring TicketManager cache as `-1` present in ServiceOrg.ParentZaaid");
                returnSOrg = null;
            }

            if (returnSOrg != null) {
                return returnSOrg;
            }

            LOGGER.log(Level.FINE, "Returning ServiceOrg from IAM. ZSOID : {0}", zsoid);
            return IAMProxy.getInstance().getServiceOrgAPI().getServiceOrg(orgType, zsoid); // IAMException may be thrown
        } catch (Exception ex) {
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR, ex);
        }
    }

    public static String getRedirectURL(long zaaid, String action, String serviceName, String serviceURL) {
        return getRedirectURL(zaaid, action, serviceName, serviceURL, null);
    }

    /**
     * Builds serverURL/sredirect with zaaid, action and servicename, then serviceurl and
     * extraParam when they are non-empty. Values are appended as given, with no URL encoding.
     * Example: zaaid 5, action "org", servicename "s" and extraParam "a=b" give
     * ...?zaaid=5&action=org&servicename=s&a=b.
     */
    public static String getRedirectURL(long zaaid, String action, String serviceName, String serviceURL, String extraParam) {
        if (action == null || serviceName == null) {
            throw new NullPointerException("ServiceName and action cannot be NULL"); //No I18N
        }

        String serverURL = (String) AccountsConfiguration.ZOHOONE_SERVER_URL.getValue();
        StringBuilder sb = new StringBuilder(serverURL).append("/sredirect");
        sb.append("?zaaid=").append(zaaid);
        sb.append("&action=").append(action);
        sb.append("&servicename=").append(serviceName);
        if (serviceURL != null && !serviceURL.isEmpty()) {
            sb.append("&serviceurl=").append(serviceURL);
        }

        if (extraParam != null && !extraParam.isEmpty()) {
            // A leading '&' is kept as is, so "&a=b" and "a=b" produce the same URL.
            if (extraParam.charAt(0) != '&') {
                sb.append('&');
            }

            sb.append(extraParam);
        }
        return sb.toString();
    }

    protected static boolean isInMemoryCacheEnabled() {
        return AccountsConfiguration.ZOHOONE_ENABLE_INMEMORY_CACHE.toBooleanValue();
    }

    /**
     * Returns the org validateRequest stored for this request, directory orgs included, unlike
     * getCurrentZohoOneOrg.
     */
    public static ZohoOneOrg getOneHandlerRequestBundleOrg() {
        return CURRENT_ZOHO_ONE_ORG_CACHE.get();
    }
}
