package com.adventnet.iam.internal;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.resource.URI;

import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 * IAMSpamUtil provides method for anti spam activities
 */
public class IAMSpamUtil {
    private static final Logger LOGGER = Logger.getLogger(IAMSpamUtil.class.getName());
    
    private final static String FRAUD_ACCOUNT_REGISTRATION = "checkfraud"; //NO I18N
    private final static String FRAUD_USERNAME_REGISTRATION = "usernameupdate"; //NO I18N
    private final static String FRAUD_DOMAIN_REGISTRATION = "hostdomain"; //NO I18N
    private final static String VALIDATE_USER_SIGNIN_LOCATION = "usersigninlocation"; //NO I18N
    private final static String ADD_EMAIL_ADDRESS = "associateemailid"; //NO I18N
    private final static String ADD_PHONE_NUMBER = "phonenumber"; //NO I18N
    private final static String UPDATE_FULL_NAME = "displaynamechange"; //NO I18N

    /**
     * Gets the response code from the as server
     *
     * @param operationType Anti spam operation type
     * @param paramsMap Parameters for anti spam activities
     * @return response code from the as server
     */
    
    private static IAMSpamStatus getASResponseCode(String operationType, Map<String, String> paramsMap) {
        // The check is off unless the configuration value is exactly "true"; a missing key falls
        // back to "false", so every caller receives null and must treat null as "no verdict".
        if (!"true".equals(AccountsConfiguration.getConfiguration("enable.antispam.check", "false"))) { //NO I18N
            return null;
        }

        // An invalid operation type returns null before any network call, the same result as a
        // disabled check.
        if (!Util.isValid(operationType)) {
            return null;
        }
        String antispamURL = null;
        String params = "";
        try {
            // Sign-in location checks go to their own endpoint, and every other operation shares
            // the fraud check endpoint.
            if (operationType.equals(VALIDATE_USER_SIGNIN_LOCATION)) {
                antispamURL = AccountsConfiguration.getConfiguration("antispam.validateuserlocation.url", "http://as.internal.example/af/accountlogindetails.af"); //NO I18N
            } else {
                antispamURL = AccountsConfiguration.getConfiguration("antispam.action.url", "http://as.internal.example/af/fraudcheck.af"); //NO I18N
            }
            // OPERATIONTYPE is sent only to the shared endpoint; the location endpoint is told
            // what to do by its URL alone.
            if (!operationType.equals(VALIDATE_USER_SIGNIN_LOCATION)) {
                params = "OPERATIONTYPE=" + operationType; //NO I18N
            }
            // Adds a separator only when OPERATIONTYPE was already written, so the location
            // request starts directly with the signature and has no leading "&".
            if (Util.isValid(params)) {
                params = params + "&";
            }
            // The signature is always included, so params is non-empty from here on and every map
            // entry below gets a preceding "&".
            params = params + "iscsignature=" + SecurityUtil.sign(); //NO I18N

            // HashMap iteration order is unspecified, so the parameter order on the wire is not
            // stable between calls. A null paramsMap throws here and ends up in the catch block as
            // a null result.
            Iterator<String> items = paramsMap.keySet().iterator();
            while (items.hasNext()) {
                String paramName = items.next();

                if (Util.isValid(params)) {
                    params = params + "&";
                }
                // Only the values are encoded; keys go out as written, so they must stay URL-safe
                // constants.
                params = params + paramName + "=" + Util.encode(paramsMap.get(paramName));
            }

            // The timeout defaults to 5000 when not configured. The client IP is passed only while
            // a request is bound to the current thread; otherwise null is passed.
            String xmlResp = CSUtil.connectAndPost(antispamURL, AccountsConfiguration.getConfigurationTyped("antispam.read.timeout", 5000), params, IAMUtil.getCurrentRequest() != null ? IAMUtil.getRemoteUserIPAddress(IAMUtil.getCurrentRequest()) : null);
            //Response will be in XML format and which will be in presentation layer
            if (IAMUtil.getCurrentRequest() != null) {
                // The raw XML is kept on the request so the presentation layer can read it after this
                // call.
                IAMUtil.getCurrentRequest().setAttribute("SPAM-XMLRESP", xmlResp); //NO I18N
            }
            LOGGER.log(Level.FINE, "Anti Spam Response :: " + xmlResp); //NO I18N
            return new IAMSpamStatus(xmlResp);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, null, ex);
            return null;
        }
    }

    /**
     * Converts map to xml
     *
     * @param map Map contains spam result details
     * @return XML format of map
     */
    public static String Object2XML(Map map) {
        Writer writer = null;
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document document = docBuilder.newDocument();
            Element relement = document.createElement("IAMSpamResultXMLData"); //NO I18N
            document.appendChild(relement);
            Set<String> keys = map.keySet();
            for (String key : keys) {
                Node node1 = document.createElement(key);
                relement.appendChild(node1);
                Node tnode = document.createTextNode((String) map.get(key));
                node1.appendChild(tnode);
            }
            DOMSource domSource = new DOMSource(document.getDocumentElement());
            writer = new StringWriter();
            StreamResult streamResult = new StreamResult(writer);
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            // The transformer is created without output properties, so its default settings decide
            // the XML declaration and indentation.
            transformer.transform(domSource, streamResult);
            writer.flush();
            writer.close();
            return writer.toString();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, null, ex);
            return null;
        }
    }

    /**
     * Gets the spam error code for user name
     *
     * @param serviceName Service id of service
     * @param spamResult Result of spam check
     * @return Error message related to spam result
     */
    public static String getASErrorCodeForUserName(String serviceName, String spamResult) {
        String spamPatterStr = AppConfiguration.getConfiguration(serviceName, "username.antispam.pattern", null); //NO I18N
        if (spamPatterStr == null) {
            spamPatterStr = AccountsConfiguration.getConfiguration("username.antispam.pattern", null); //NO I18N
        }
        if (spamPatterStr == null) {
            return null;
        }
        if (spamResult == null) {
            return null;
        }

        String result = null;
        // No trimming is done, so a pattern written as "A, B" never matches "B".
        String[] splItems = spamPatterStr.split(",");

        for (String pattern : splItems) {
            if (pattern.equals(spamResult)) {
                result = spamResult;
                break;
            }
        }
        return result;
    }

    /**
     * Check service is blocked or not
     *
     * @param serviceName Service id of service
     * @param services A list of blocked services ("all" blocks every service, "none" blocks nothing)
     * @return <code>boolean</code> blocked status of service
     */
    public static boolean isBlockedService(String serviceName, List<String> services) {
        // "none" wins over "all" when both are present. A null list means nothing is blocked.
        if (services == null || services.contains("none")) { //NO I18N
            return false;
        }
        if (services != null && services.contains("all")) { //NO I18N
            return true;
        }
        // Only the service name is lower-cased, so the list entries must already be lower case. A
        // null serviceName throws here unless "none" or "all" returned first.
        if (services.contains(serviceName.toLowerCase())) {
            return true;
        }
        return false;
    }

    /**
     * Gets the error code from spam result for service
     *
     * @param serviceName Service id of service
     * @param spamResult Result of spam operation
     * @return Error code related to spam result
     *
     */
    public static String getASErrorCode(String serviceName, String spamResult) {

        String spamPatterStr = AccountsConfiguration.getConfiguration(serviceName + ".antispam.pattern", null); //NO I18N
        if (spamPatterStr == null) {
            spamPatterStr = AccountsConfiguration.getConfiguration("antispam.pattern", null); //NO I18N
        }
        if (spamPatterStr == null) {
            return null;
        }
        if (spamResult == null) {
            return null;
        }

        String result = null;
        String[] splItems = spamPatterStr.split(",");

        for (String pattern : splItems) {
            if (pattern.equals(spamResult)) {
                result = spamResult;
                break;
            }
        }
        return result;
    }

    /**
     * Gets the spam status for account creation
     *
     * @param emailId Primary email id of user
     * @param userName User name of user
     * @param zaid Account id of user
     * @param fullName full name of user
     * @param displayName display name of user
     * @param accountType Account type of user
     * @param adminEmailId Admin email id
     * @param phoneNumber phone number of the user
     * @param idpType Identity provider type
     * @param serviceName service name of service
     * @param adminRegisterIpAddress IP address of user for admin who created the user
     *
     * @return Spam status for account creation
     */
    public static IAMSpamStatus getAccountCreationASpamResponse(
            String emailId, String userName, String zaid,
            String fullName, String displayName,
            String accountType, String adminEmailId,
            String phoneNumber, String idpType, String serviceName, String adminRegisterIpAddress) {

        String userAgent = "Unknown"; //NO I18N
        String referrer = ""; //NO I18N
        String remoteUserIP = ""; //NO I18N

        if (URI.getCurrentRequest() != null) {
            userAgent = URI.getCurrentRequest().getHeader("User-Agent"); //NO I18N
            referrer = URI.getCurrentRequest().getHeader("Referer"); //NO I18N
            remoteUserIP = IAMUtil.getRemoteUserIPAddress(URI.getCurrentRequest());
        }
        // serviceName is not sent to the server by getASResponse; it only appears in the argument
        // list. The same holds for every caller below.
        return getASResponse(FRAUD_ACCOUNT_REGISTRATION, serviceName, userName, emailId, null, remoteUserIP, referrer, userAgent, accountType, zaid, null, false, fullName, displayName, null, phoneNumber, adminEmailId, adminRegisterIpAddress, idpType);
    }

    /**
     * Gets the spam status of username update
     *
     * @param serviceName Service id of service
     * @param userName Current user name of user
     * @param request HttpServletRequest from client
     * @param user User whose user name need to ne updated
     * @param accountType Account type of user
     *
     * @return Spam status of username update
     */
    public static IAMSpamStatus getUsernameRegistrationAsResponse(String serviceName, String userName, HttpServletRequest request, User user, String accountType) {
        String userAgent = "Unknown"; //NO I18N
        String referrer = ""; //NO I18N
        String remoteUserIP = ""; //NO I18N
        if (request != null) {
            userAgent = request.getHeader("User-Agent"); //NO I18N
            referrer = request.getHeader("Referer"); //NO I18N
            remoteUserIP = IAMUtil.getRemoteUserIPAddress(request);
        }
        // The old user name and the user's identity are sent together so the server can judge the
        // change.
        return getASResponse(FRAUD_USERNAME_REGISTRATION, serviceName, userName, (user != null ? user.getPrimaryEmail() : null), null, remoteUserIP, referrer, userAgent, accountType, (user != null ? user.getZaid() : null), (user != null ? String.valueOf(user.getZUID()) : null), true, (user != null ? user.getFullName() : null), (user != null ? user.getDisplayName() : null), null, null);
    }

    /**
     * Gets the spam status of adding new email address
     *
     * @param serviceName Service id of service
     * @param newEmailAddress New email address
     * @param request HttpServletRequest from client
     * @param user User to add the new email address
     * @param accountType Account type of user
     *
     * @return Spam status of adding new email address
     */
    public static IAMSpamStatus getEmailAddressAsResponse(String serviceName, String newEmailAddress, HttpServletRequest request, User user, String accountType) {
        String userAgent = "Unknown"; //NO I18N
        String referrer = ""; //NO I18N
        String remoteUserIP = ""; //NO I18N
        if (request != null) {
            userAgent = request.getHeader("User-Agent"); //NO I18N
            referrer = request.getHeader("Referer"); //NO I18N
            remoteUserIP = IAMUtil.getRemoteUserIPAddress(request);
        }
        // The current primary email goes as EMAILID and the new one as ASSOCIATE_EMAILID.
        return getASResponse(ADD_EMAIL_ADDRESS, serviceName, null, (user != null ? user.getPrimaryEmail() : null), newEmailAddress, remoteUserIP, referrer, userAgent, accountType, (user != null ? user.getZaid() : null), (user != null ? String.valueOf(user.getZUID()) : null), true, (user != null ? user.getFullName() : null), (user != null ? user.getDisplayName() : null), null, null);
    }

    /**
     * Gets the spam status of full name update
     *
     * @param serviceName Service id of service
     * @param request HttpServletRequest from client
     * @param user User whose full name need to update
     * @param accountType Account type of user
     * @param fullName New full name of user
     * @param displayName new display name of user
     *
     * @return Spam status of full name update
     */
    public static IAMSpamStatus getFullNameAsResponse(String serviceName, HttpServletRequest request, User user, String accountType, String fullName, String displayName) {
        String userAgent = "Unknown"; //NO I18N
        String referrer = ""; //NO I18N
        String remoteUserIP = ""; //NO I18N

        if (request != null) {
            userAgent = request.getHeader("User-Agent"); //NO I18N
            referrer = request.getHeader("Referer"); //NO I18N
            remoteUserIP = IAMUtil.getRemoteUserIPAddress(request);
        }
        // The new full and display names are sent, not the values stored on the user.
        return getASResponse(UPDATE_FULL_NAME, serviceName, null, (user != null ? user.getPrimaryEmail() : null), null, remoteUserIP, referrer, userAgent, accountType, (user != null ? user.getZaid() : null), (user != null ? String.valueOf(user.getZUID()) : null), true, fullName, displayName, null, null);
    }

    /**
     * Gets the spam status of Phone number update
     *
     * @param ipAddress IP address of user
     * @param referrer Referred url of page from which update request
     * @param userAgent User agent details of user
     * @param isExistingAccount Account status ( true if account is existing account )
     * @param newPhoneNumber New phone number of user
     * @param user User whose phone need to update
     *
     * @return Spam status of Phone number
     */
    public static IAMSpamStatus getPhoneNumberAsResponse(String ipAddress, String referrer, String userAgent, boolean isExistingAccount, String newPhoneNumber, User user) {
        // The caller supplies the IP, referrer and user agent directly, so this works without a
        // servlet request; the short overload leaves the admin fields null.
        return getASResponse(ADD_PHONE_NUMBER, null, null, (user != null ? user.getPrimaryEmail() : null), null, ipAddress, referrer, userAgent, null, (user != null ? user.getZaid() : null), (user != null ? String.valueOf(user.getZUID()) : null), isExistingAccount, null, null, null, newPhoneNumber);
    }

    /**
     * Gets the spam status of domain registration
     *
     * @param serviceName Service id of service
     * @param request Http servlet from client
     * @param user User to update domain details
     * @param accountType Account type of user
     * @param domainName Domain name
     *
     * @return Spam status of domain registration
     */
    public static IAMSpamStatus getDomainRegistrationAsResponse(String serviceName, HttpServletRequest request, User user, String accountType, String domainName) {
        String userAgent = "Unknown"; //NO I18N
        String referrer = ""; //NO I18N
        String remoteUserIP = ""; //NO I18N
        if (request != null) {
            userAgent = request.getHeader("User-Agent"); //NO I18N
            referrer = request.getHeader("Referer"); //NO I18N
            remoteUserIP = IAMUtil.getRemoteUserIPAddress(request);
        }
        // The user's login name is sent as USERNAME next to HOSTDOMAIN.
        return getASResponse(FRAUD_DOMAIN_REGISTRATION, serviceName, (user != null ? user.getLoginName() : null), (user != null ? user.getPrimaryEmail() : null), null, remoteUserIP, referrer, userAgent, accountType, (user != null ? user.getZaid() : null), (user != null ? String.valueOf(user.getZUID()) : null), true, (user != null ? user.getFullName() : null), (user != null ? user.getDisplayName() : null), domainName, null, null, null, null);
    }

    /**
     * Sends the user sign-in location details to the anti spam server
     */
    public static void notifysUserLocation(User user, String registeredIPAddress, String currentIPAddress, String userRegisteredCountryCode, String currentCountryCode, String userAgent, String login_status, String protocol) {
        // Only the values that are present are sent. The result is discarded and failures are only
        // logged, so sign-in never waits on or fails because of this call beyond the configured
        // read timeout.
        try {
            Map<String, String> params = new HashMap<String, String>();
            String operationType = VALIDATE_USER_SIGNIN_LOCATION;
            if (Util.isValid(registeredIPAddress)) {
                params.put("REGISTERED_IP", registeredIPAddress); //NO I18N
            }
            if (Util.isValid(currentIPAddress)) {
                params.put("CURRENT_IP", currentIPAddress); //NO I18N
            }
            if (user != null) {
                params.put("ZUID", String.valueOf(user.getZUID())); //NO I18N
                params.put("USERNAME", user.getLoginName()); //NO I18N
                params.put("EMAILID", user.getPrimaryEmail()); //NO I18N
            }
            if (Util.isValid(userRegisteredCountryCode)) {
                params.put("DEFAULT_COUNTRY", userRegisteredCountryCode); //NO I18N
            }
            if (Util.isValid(currentCountryCode)) {
                params.put("CURRENT_COUNTRY", currentCountryCode); //NO I18N
            }
            if (Util.isValid(userAgent)) {
                params.put("USERAGENT", userAgent); //NO I18N
            }
            if (Util.isValid(protocol)) {
                params.put("PROTOCOL", protocol); //NO I18N
            }
            if (Util.isValid(login_status)) {
                params.put("LOGIN_STATUS", login_status); //NO I18N
            }
            getASResponseCode(operationType, params);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, null, ex);
        }
    }

    /**
     * A short form for callers that have no admin or identity provider details; those fields are
     * passed as null and left out.
     */
    private static IAMSpamStatus getASResponse(
            String operationType,
            String serviceName,
            String userName,
            String emailId,
            String newEmailID,
            String ipAddress,
            String referrer,
            String userAgent,
            String accountType,
            String zaid,
            String zuid,
            boolean isExistingAccount,
            String fullName,
            String displayName,
            String domainName,
            String newPhoneNumber
    ) {
        return getASResponse(operationType, serviceName, userName, emailId, newEmailID, ipAddress, referrer, userAgent, accountType, zaid, zuid, isExistingAccount, fullName, displayName, domainName, newPhoneNumber, null, null, null);
    }

    private static IAMSpamStatus getASResponse(
            String operationType,
            String serviceName,
            String userName,
            String emailId,
            String newEmailID,
            String ipAddress,
            String referrer,
            String userAgent,
            String accountType,
            String zaid,
            String zuid,
            boolean isExistingAccount,
            String fullName,
            String displayName,
            String domainName,
            String newPhoneNumber,
            String adminEmailId,
            String adminRegisterIpAddress,
            String idpType
    ) {

        // Each field is added only when Util.isValid accepts it, so the server never receives
        // empty keys for missing values; ISEXISTINGACCOUNT is the one key that is always present.
        Map<String, String> params = new HashMap<String, String>();

        if (Util.isValid(userName)) {
            params.put("USERNAME", userName); //NO I18N
        }
        if (Util.isValid(emailId)) {
            params.put("EMAILID", emailId); //NO I18N
        }
        if (Util.isValid(ipAddress)) {
            params.put("IP", ipAddress); //NO I18N
        }
        if (Util.isValid(referrer)) {
            params.put("REFERERURL", referrer); //NO I18N
        }
        if (Util.isValid(userAgent)) {
            params.put("USERAGENT", userAgent); //NO I18N
        }
        if (Util.isValid(fullName)) {
            params.put("FULLNAME", fullName); //NO I18N
        }
        if (Util.isValid(newEmailID)) {
            params.put("ASSOCIATE_EMAILID", newEmailID); //NO I18N
        }
        if (Util.isValid(displayName)) {
            params.put("DISPLAYNAME", displayName); //NO I18N
        }
        if (Util.isValid(accountType)) {
            params.put("ACCOUNTTYPE", accountType); //NO I18N
        }
        if (Util.isValid(zaid)) {
            // zaid is sent under the name ZOID.
            params.put("ZOID", zaid); //NO I18N
        }
        if (Util.isValid(zuid)) {
            params.put("ZUID", zuid); //NO I18N
        }
        if (Util.isValid(domainName)) {
            params.put("HOSTDOMAIN", domainName); //NO I18N
        }
        if (Util.isValid(adminEmailId)) {
            params.put("ADMIN_EMAILID", adminEmailId); //NO I18N
        }
        if (Util.isValid(adminRegisterIpAddress)) {
            params.put("ADMIN_IP", adminRegisterIpAddress); //NO I18N
        }
        if (Util.isValid(newPhoneNumber)) {
            params.put("PHONENUMBER", newPhoneNumber); //NO I18N
        }
        if (Util.isValid(idpType)) {
            params.put("IDP-TYPE", idpType); //NO I18N
        }

        // The device id comes from a cookie on the thread's request, not from the request the
        // caller passed in.
        String deviceId = IAMUtil.getCurrentRequest() != null ? IAMUtil.getCookie(IAMUtil.getCurrentRequest(), "_zcsrdt") : null; //NO I18N
        if (Util.isValid(deviceId)) {
            params.put("DEVICE-ID", deviceId);
        }

        // Becomes the string "true" or "false".
        params.put("ISEXISTINGACCOUNT", isExistingAccount + ""); //NO I18N

        return getASResponseCode(operationType, params);
    }

    /**
     * Same exact-match rule as getASErrorCodeForUserName, using the domain pattern keys.
     */
    public static String getASErrorCodeForDomainRegistration(String serviceName, String spamResult) {
        String spamPatterStr = AppConfiguration.getConfiguration(serviceName, "domain.antispam.pattern", null); //NO I18N
        if (spamPatterStr == null) {
            spamPatterStr = AccountsConfiguration.getConfiguration("domain.antispam.pattern", null); //NO I18N
        }
        if (spamPatterStr == null) {
            return null;
        }
        if (spamResult == null) {
            return null;
        }

        String result = null;
        String[] splItems = spamPatterStr.split(",");

        for (String pattern : splItems) {
            if (pattern.equals(spamResult)) {
                result = spamResult;
                break;
            }
        }
        return result;
    }

}
