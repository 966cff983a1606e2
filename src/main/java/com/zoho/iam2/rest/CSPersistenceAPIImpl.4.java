package com.zoho.iam2.rest;
import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.EnterpriseDomain;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ISCScope;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgUPAuthToken;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAccount;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.oauth2.OAuthScope;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class CSPersistenceAPIImpl {

    private static final Logger LOGGER = Logger.getLogger(CSPersistenceAPIImpl.class.getName());
    // Client id -> allowed client domain pattern, filled on first use
    private static Map<String, Pattern> oAuthClientCache = null;

    /*
     * Application Management
     */
    public static String updateScope(int serviceId, String oldScopeId, String newScope, String description, int type,
            int isExposed, int allowedOperation) throws IAMException {
        if (!Util.isValid(oldScopeId) || !Util.isValid(newScope)) {
            return null;
        }
        Service app = Util.SERVICEAPI.getService(serviceId);
        OAuthScope scp = OAuthScope.getOAuthScope(oldScopeId);
        if (scp == null) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, "SCOPE DOES NOT EXIST:" + oldScopeId);
        }
        String serviceName = app.getServiceName();
        RestProtoUtil.PUT(AppResource.getScopeURI(serviceName, scp.getGroupID()), AppResourceProto.App.Scope.newBuilder()
                .setDescription(description).setScope(newScope).setInternal(type).setExposed(isExposed)
                .setOperationType(allowedOperation).build());
        return scp.getGroupID();
    }

    public static void deletScope(String serviceName, String scopeId) throws IAMException {
        if (!Util.isValid(scopeId) || serviceName == null
                || !RestProtoUtil.DELETE(AppResource.getScopeURI(serviceName, scopeId))) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, "SCOPE DOES NOT EXIST:" + scopeId);
        }
    }

    public static ISCScope getISCScope(int serviceId, String scope) throws IAMException {
        if (!Util.isValid(scope)) {
            return null;
        }
        ISCScope iscScope = getISCScope(serviceId, scope, false);
        if (iscScope == null) {
            iscScope = getISCScope(serviceId, scope, true);
        }
        return iscScope;
    }

    public static void deleteISCScope(int serviceId, String scope) throws IAMException {
        if (!Util.isValid(scope)) {
            return;
        }
        String serviceName = ProtoUtil.getServiceName(serviceId);
        if (serviceName == null || !RestProtoUtil.DELETE(
                AppResource.getScopeURI(serviceName).getQueryString().setCriteria(new Criteria(AppResource.RESOURCE.SCOPE.SCOPE, scope)).build())) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, "SCOPE DOES NOT EXIST:" + scope);
        }
    }

    /*
     * User Management
     */
    public static List<Service> getUserServices(long ZUID) {
        try {
            List<UserAccount> userAccounts = Util.USERAPI.getUsedAccounts(ZUID);
            if (userAccounts == null || userAccounts.isEmpty()) {
                return null;
            }
            List<Service> serviceList = new ArrayList(userAccounts.size());
            for (UserAccount ua : userAccounts) {
                if (ua != null) {
                    Service service = Util.SERVICEAPI.getService(ua.getServiceId());
                    if (service != null) {
                        serviceList.add(service);
                    }
                }
            }
            return serviceList.size() > 0 ? serviceList : null;
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, null, ex);
            return null;
        }
    }

    public static OrgUPAuthToken addOrgUPAuthToken(long ZUID1, Org org, int validityDays) throws IAMException {
        long time = System.currentTimeMillis();
        String key = ZUID1 + org.getZOID() + org.getOrgContact() + org.getScreenName() + time;
        String authToken = IAMUtil.encrypt(key, String.valueOf(time));
        long validUpto = -1;
        if (validityDays != -1) {
            validUpto = time + (validityDays * 24l * 60l * 60l * 1000l);
        }
        String zuidStr = String.valueOf(ZUID1);
        AgentResourceProto.ZAID.ZUID.OrgUPAuthToken oat = AgentResourceProto.ZAID.ZUID.OrgUPAuthToken.newBuilder().setAuthToken(authToken)
                .setZuid(zuidStr).setValidityUpto(Long.parseLong(String.valueOf(validUpto))).build();
        authToken = RestProtoUtil.POST(AgentResource.getOrgUPAuthTokenURI(String.valueOf(org.getZOID()), zuidStr), oat).getResourceInstance();
        return getOrgUPAuthToken(org.getZOID(), ZUID1, authToken);
    }

    public static boolean verifyPassword(User user, String password) {
        return ProtoUtil.verifyPassword(user.getZaid(), user.getZUID(), password);
    }

    public static boolean isClientAuthAllowedForServiceDomain(String serviceName, String serviceDomain) {
        try {
            if (oAuthClientCache == null) {
                oAuthClientCache = new HashMap<>();
                OAuthResourceProto.OAuthAppGroup.OAuthClient[] oauthClients = OAuthResource.getOAuthClientURI(OAuth2Util.OAuthAppGroup.SYSTEM.getOAuthAppGroupID())
                        .getQueryString().setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHCLIENT.CLIENT_TYPE, Integer.valueOf(1)))
                        .build().GETS();
                if (oauthClients != null) {
                    for (OAuthResourceProto.OAuthAppGroup.OAuthClient oAuthClient : oauthClients) {
                        oAuthClientCache.put(oAuthClient.getClientId(), Pattern.compile(oAuthClient.getClientDomain()));
                    }
                }
            }
            if (!Util.isValid(serviceDomain)) {
                return false;
            }
            Pattern clientDomainPattern = oAuthClientCache.get(serviceName);
            if (clientDomainPattern != null && clientDomainPattern.matcher(serviceDomain).matches()) {
                return true;
            }
            Pattern defaultDomainPattern = oAuthClientCache.get("ZohoCommonService");
            if (defaultDomainPattern == null || !defaultDomainPattern.matcher(serviceDomain).matches()) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to retrive OAuthClient:: {0}", ex.getMessage());
            return false;
        }
    }

    public static List<String> suggestUserName(String firstName, String lastName, boolean withDomain,
            int noOfSuggestions) throws IAMException {
        if (firstName != null) {
            firstName = firstName.replace(" ", "").toLowerCase();
        }
        if (lastName != null) {
            lastName = lastName.replace(" ", "").toLowerCase();
        }
        if ((firstName != null && !IAMUtil.isValidUserName(firstName, false))
                || (lastName != null && !IAMUtil.isValidUserName(lastName, false))) {
            throw new IAMException(IAMException.IAMErrorCode.U103);
        }
        List<String> suggestionList = new ArrayList(USERNAME_SUGGESTION_FORMATS.size());
        List<String> randomFormats = new ArrayList();
        SecureRandom random = new SecureRandom();
        String randomNumber = String.valueOf(random.nextInt(1000));
        for (String format : USERNAME_SUGGESTION_FORMATS) {
            boolean hasFN = format.contains("$FN$");
            boolean hasLN = format.contains("$LN$");
            if ((hasFN && firstName == null) || (hasLN && lastName == null)) {
                continue;
            }
            String suggestedUserName = format;
            if (hasFN) {
                suggestedUserName = suggestedUserName.replace("$FN$", firstName);
            }
            if (hasLN) {
                suggestedUserName = suggestedUserName.replace("$LN$", lastName);
            }
            if (format.contains("$RDM_NO$")) {
                suggestedUserName = suggestedUserName.replace("$RDM_NO$", randomNumber);
                randomFormats.add(format);
            }
            if (IAMUtil.isValidUserName(suggestedUserName)) {
                suggestionList.add(suggestedUserName);
            }
        }
        try {
            List<String> availableUserNames = getAvailableUserNames(suggestionList);
            if (availableUserNames == null) {
                availableUserNames = new ArrayList(randomFormats.size());
                for (String format : randomFormats) {
                    boolean hasFN = format.contains("$FN$");
                    boolean hasLN = format.contains("$LN$");
                    if ((hasFN && firstName == null) || (hasLN && lastName == null)) {
                        continue;
                    }
                    String suggestedUserName = format.replace("$FN$", firstName).replace("$LN$", lastName).replace("$RDM_NO$", String.valueOf(random.nextInt(1000)));
                    if (!availableUserNames.contains(suggestedUserName)) {
                        availableUserNames.add(suggestedUserName);
                    }
                }
                availableUserNames = getAvailableUserNames(availableUserNames);
            }
            if (withDomain && availableUserNames != null) {
                List<String> userNames = new ArrayList(availableUserNames.size());
                String domain = "@" + AccountsConfiguration.MAIN_DOMAIN.getValue();
                for (String s : availableUserNames) {
                    userNames.add(s + domain);
                }
                availableUserNames = userNames;
            }
            if (noOfSuggestions != -1 && availableUserNames != null && availableUserNames.size() > noOfSuggestions) {
                availableUserNames = availableUserNames.subList(0, noOfSuggestions);
            }
            return availableUserNames;
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, null, e);
        }
        return null;
    }

    private static List<String> getAvailableUserNames(List<String> suggestionList) throws ResourceException {
        List<String> availableUserNames = new ArrayList(suggestionList);
        AgentResourceProto.ZAID.ZUID.UserName[] userNames = AgentResource.getUserNameURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@").getQueryString()
                .setCriteria(new Criteria(AgentResource.RESOURCE.USERNAME.USER_NAME, Criteria.Comparator.IN, suggestionList))
                .build().GETS();
        if (userNames != null) {
            for (AgentResourceProto.ZAID.ZUID.UserName ue : userNames) {
                availableUserNames.remove(ue.getUserName().toLowerCase());
            }
        }
        return availableUserNames.isEmpty() ? null : availableUserNames;
    }

    /*
     * Service Authentication
     */
    public static void ssoHandleClientUser(String clientZaid, HttpServletRequest request, HttpServletResponse response, String acpsecret, EnterpriseDomain etrDomain) {
        if (clientZaid == null) {
            sendError("Invalid client id", response);
            return;
        }
        try {
            AuthHeader ah = new AuthHeader();
            ah.setAcpSecret(acpsecret);
            AccountsProto.Account clientAccount = Accounts.getAccountURI(clientZaid).setAuthHeader(ah).GET();
            if (clientAccount == null || !clientAccount.getAccountType().equalsIgnoreCase("client")) {
                sendError("Invalid client account", response);
                return;
            }
            String operation = request.getParameter("operation");
            String emailId = request.getParameter("email");
            String firstName = request.getParameter("full_name");
            if ("signup".equals(operation)) {
                handleClientAccountSignup(request, response, emailId, firstName, null, clientAccount, acpsecret, etrDomain);
                return;
            } else if ("signin".equals(operation)) {
                handleAccountSignIn(request, response, emailId, null, clientAccount, acpsecret, etrDomain.getServiceName(), etrDomain.getDomainName(), true, false);
                return;
            } else {
                sendError("Invalid operation", response);
                return;
            }
        } catch (ResourceException e) {
            LOGGER.log(Level.INFO, null, e);
        }
    }

    public static void ssopHandleClientUser(String clientZaid, HttpServletRequest request, HttpServletResponse response, String acpsecret, EnterpriseDomain etrDomain) {
        if (clientZaid == null) {
            sendError("Invalid client id", response);
            return;
        }
        try {
            AuthHeader ah = new AuthHeader();
            ah.setAcpSecret(acpsecret);
            AccountsProto.Account clientAccount = Accounts.getAccountURI(clientZaid).setAuthHeader(ah).GET();
            if (clientAccount == null || !clientAccount.getAccountType().equalsIgnoreCase("client")) {
                sendError("Invalid client account", response);
                return;
            }
            String operation = request.getParameter("operation");
            String emailId = request.getParameter("email");
            if ("forgotpassword".equals(operation)) {
                handleClientAccountForgotPassword(response, emailId, clientAccount, acpsecret);
                return;
            }
            String firstName = request.getParameter("full_name");
            String password = request.getParameter("password");
            if (!Util.isValid(password)) {
                sendError("Invalid Input", response);
                return;
            }
            if ("signup".equals(operation)) {
                handleClientAccountSignup(request, response, emailId, firstName, password, clientAccount, acpsecret, etrDomain);
                return;
            } else if ("signin".equals(operation)) {
                handleAccountSignIn(request, response, emailId, password, clientAccount, acpsecret, etrDomain.getServiceName(), etrDomain.getDomainName(), true, false);
                return;
            } else if ("changepassword".equals(operation)) {
                String digest = request.getParameter("DIGEST");
                handleClientAccountChangePassword(request, response, digest, password, clientAccount, etrDomain);
                return;
            } else {
                sendError("Invalid operation", response);
                return;
            }
        } catch (ResourceException e) {
            LOGGER.log(Level.INFO, null, e);
        }
    }

    private static void handleClientAccountSignup(HttpServletRequest request, HttpServletResponse response, String emailId, String firstName, String password, AccountsProto.Account clientAccount, String acpsecret, EnterpriseDomain etrDomain) {
        try {
            AccountsProto.Account.User.UserEmail userEmail = Accounts.getUserEmailURI(clientAccount.getZaid(), "_@DOUBLE_SLASH@", emailId).GET();
            if (!IAMUtil.isValidEmailId(emailId)) {
                sendError("Invalid EmailId", response);
                return;
            } else if (userEmail != null) {
                sendError("Client EmailAddress already exists", response);
                return;
            } else {
                AccountsProto.Account.User.UserEmail.Builder email = AccountsProto.Account.User.UserEmail.newBuilder().setIsVerified(true).setEmailId(emailId);
                List<AccountsProto.Account.User.UserEmail> ue = new ArrayList();
                ue.add(email.build());
                AccountsProto.Account.AuthDomain.PasswordPolicy pp = Accounts.getPasswordPolicyURI(clientAccount.getZaid(), AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).GET();
                checkPasswordPolicy(pp, ue, null, password);
                AuthHeader ah = new AuthHeader();
                ah.setAcpSecret(acpsecret);
                AccountsProto.Account.User.Builder clientUserBuilder = AccountsProto.Account.User.newBuilder().setFirstName(firstName).addUserEmail(email);
                if (Util.isValid(password)) {
                    AccountsProto.Account.User.Password.Builder passwdBuilder = AccountsProto.Account.User.Password.newBuilder().setPassword(password).setIsOneTimePassword(false);
                    clientUserBuilder.setPassword(passwdBuilder);
                }
                Accounts.UserURI clientUser = Accounts.getUserURI(clientAccount.getZaid()).setAuthHeader(ah).POST(clientUserBuilder.build());
                getTicket(request, response, clientAccount.getZaid(), clientUser.getResourceInstance(), ah, etrDomain.getServiceName(), etrDomain.getDomainName(), true, false);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
            sendError(e, response);
        }
    }

    public static void checkPasswordPolicy(AccountsProto.Account.AuthDomain.PasswordPolicy pp, List<AccountsProto.Account.User.UserEmail> emails, AccountsProto.Account.User.ScreenName[] scNames, String password) throws Exception {
        if (password == null || pp == null) {
            return;
        }
        if (emails != null) {
            for (AccountsProto.Account.User.UserEmail userEmail : emails) {
                if (userEmail != null && userEmail.getEmailId().toLowerCase().contains(password.toLowerCase())) {
                    throw new IAMException(IAMException.IAMErrorCode.PP104);
                }
            }
        }
        if (scNames != null) {
            for (AccountsProto.Account.User.ScreenName sname : scNames) {
                if (sname != null && sname.getScreenName().toLowerCase().contains(password.toLowerCase())) {
                    throw new IAMException(IAMException.IAMErrorCode.PP104);
                }
            }
        }
        if (pp.getMinLen() > password.length()) {
            throw new IAMException(IAMException.IAMErrorCode.PP101);
        }
        if (pp.getMaxLen() < password.length()) {
            throw new IAMException(IAMException.IAMErrorCode.PP106);
        }
        if (pp.getMinSpecialChars() > 0) {
            int numberOfSpecialChars = password.replaceAll("\\p{Alnum}", "").length();
            if (numberOfSpecialChars < pp.getMinSpecialChars()) {
                throw new IAMException(IAMException.IAMErrorCode.PP107);
            }
        }
        if (pp.getMinNumericChars() > 0) {
            int numberOfNumericChars = password.replaceAll("[^0-9]", "").length();
            if (numberOfNumericChars < pp.getMinNumericChars()) {
                throw new IAMException(IAMException.IAMErrorCode.PP108);
            }
        }
        if (pp.getMixedCase() != 0) {
            boolean containsMixedCase = false;
            String upperCaseLetters = password.replaceAll("[^A-Z]", "");
            String lowerCaseLetters = password.replaceAll("[^a-z]", "");
            containsMixedCase = upperCaseLetters.length() > 0 && lowerCaseLetters.length() > 0;
            if (!containsMixedCase) {
                throw new IAMException(IAMException.IAMErrorCode.PP109);
            }
        }
    }

    private static void handleClientAccountForgotPassword(HttpServletResponse response, String emailId, AccountsProto.Account clientAccount, String acpsecret) {
        try {
            if (!IAMUtil.isValidEmailId(emailId)) {
                sendError("Invalid EmailId", response);
                return;
            }
            AccountsProto.Account.User.UserEmail userEmail = Accounts.getUserEmailURI(clientAccount.getZaid(), "_@DOUBLE_SLASH@", emailId).GET();
            if (userEmail == null) {
                sendError("Client EmailAddress already does not exists", response);
                return;
            }
            JSONObject json = new JSONObject();
            json.put(AccountsConstants.DigestParams.ZUID.dbValue(), userEmail.getParent().getZuid());
            String currentTime = System.currentTimeMillis() + "";
            json.put("Generated_Time", currentTime);
            String argsData = json.toString();
            long digestExpiry = System.currentTimeMillis() + (Util.getPasswordDigestExpiryHours() * 60 * 60 * 1000);
            Accounts.DigestURI digestUri = Accounts.getDigestURI("system").POST(AccountsProto.Account.Digest.newBuilder().setZid(userEmail.getParent().getZuid())
                    .setServiceUrl("").setExpiryTime(digestExpiry).setDigestType(AccountsConstants.DigestType.RESET_PASSWORD.dbValue()).setArgsData(argsData).build());
            String digest = digestUri.getResourceInstance();
            digest = CryptoUtil.decrypt("iamsecret", digest);
            Map m = new HashMap();
            m.put("result", "success");
            m.put("digest", digest);
            sendResult(m, response);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
            sendError(e, response);
        }
    }

}
