package com.zoho.iam2.rest;
import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ISCScope;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.MFAAuditUpdater;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.TFAAuditUpdater;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.BeanProxy;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.UniqueIDGenerator;
import com.zoho.accounts.internal.audit.AuditSubscriber;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;
import org.json.JSONObject;

public class CSPersistenceAPIImpl {

    private static final Logger LOGGER = Logger.getLogger(CSPersistenceAPIImpl.class.getName());

    /**
     * A null user or an invalid password id returns false without making a remote call.
     */
    public static boolean deleteAppPassword(User user, String pwdId) throws IAMException{
        if(user != null && Util.isValid(pwdId)){
            return RestProtoUtil.DELETE(Accounts.getAppPasswordURI(user.getZaid(), user.getZUID(), pwdId));
        }
        return false;
    }

    /**
     * A new secret is created and stored encrypted. The key starts unverified and not primary, and
     * a verification step is expected to set both flags later.
     */
    public static String generateSecretKey(HttpServletRequest request, User user, AccountsInternalConst.TotpType keyType) throws Exception {
        String secretKey = MailUtil.Generator.SecretKey.generate();
        String encryptedSecretKey = CryptoUtil.encrypt("recovery_secret", secretKey);
        return generateSecretKey(request, user, encryptedSecretKey, false, false, keyType);
    }

    /**
     * The stored key carries the TOTP settings current at creation time. The JSON returned holds
     * the plain secret and the token id of the new key, which the caller may later send back as
     * the ticket. A null user returns null and nothing is stored.
     */
    public static String generateSecretKey(HttpServletRequest request, User user, String encryptedSecretKey, boolean isVerified, boolean isPrimary, AccountsInternalConst.TotpType keyType) throws Exception {
        if (user != null) {
            String hMacAlgo = (String) AccountsConfiguration.TFA_TOTP_HMACALGO.getValue();
            int timePeriod = AccountsConfiguration.TFA_TOTP_TIME_PERIOD.toIntValue();
            int codeSize = AccountsConfiguration.TFA_TOTP_CODE_SIZE.toIntValue();
            String keyLabel = AccountsConfiguration.TFA_GAUTH_SECRETKEY_LABEL.getValue() + ":" + user.getPrimaryEmail();
            String smartPhone = Util.getI18NMsg(request, "IAM.TFA.SMART_PHONE");
            
            AccountsProto.Account.User.UserSecretKey usk = AccountsProto.Account.User.UserSecretKey.newBuilder()
                    .setKeyLabel(keyLabel).setSecretKey(encryptedSecretKey).setType(smartPhone)
                    .setTimePeriod(timePeriod).setHmacAlgorithm(hMacAlgo).setCodeSize(codeSize).setIsVerified(isVerified)
                    .setIsPrimary(isPrimary).setKeyType(keyType.getIntValue()).build();
            String token = RestProtoUtil.POST(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID()), usk).getResourceInstance();
            JSONObject result = new JSONObject();
            String secretKey = CryptoUtil.decrypt("recovery_secret", encryptedSecretKey);
            result.put("secretkey", secretKey);
            result.put("token", token);
            return result.toString();
        } else {
            return null;
        }
    }

    /**
     * True only when a key of this type exists that is both primary and verified. A lookup failure
     * is logged and reported as false, not thrown.
     */
    public static boolean hasVerifiedSecretKey(User user, AccountsInternalConst.TotpType keyType) {
        try {
            if (user != null) {
                AccountsProto.Account.User.UserSecretKey usk = (AccountsProto.Account.User.UserSecretKey) RestProtoUtil.GET(Accounts.getUserSecretKeyURI(user.getZaid(), user.getZuid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERSECRETKEY.IS_PRIMARY, true).and(new Criteria(Accounts.RESOURCE.USERSECRETKEY.IS_VERIFIED, true)).and(new Criteria(Accounts.RESOURCE.USERSECRETKEY.KEY_TYPE, keyType.getIntValue()))).build());

                return usk != null;
            }
            return false;
        } catch (ResourceException ex) {
            LOGGER.log(Level.WARNING, "Exception in hasValidSecretKey:: ", ex);
            return false;
        }
    }

    public static boolean deleteUserSecretKey(User user) throws IAMException {
        return RestProtoUtil.DELETE(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID()));
    }

    /**
     * If no ZAID is found for the ZUID, this returns false and writes nothing. Otherwise both TFA
     * values are written in one call, and the method returns true.
     */
    public static boolean changeTFAPreference(long ZUID, int user_tfa_status, int tfa_pref_option) throws IAMException {

        String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
        if (zaid == null) {
            return false; //in this case no need to change status.
        }

        AccountsProto.Account.User.Preference.Builder userpref = AccountsProto.Account.User.Preference.newBuilder().setUserTfaStatus(user_tfa_status);
        userpref.setTfaPrefOption(tfa_pref_option);

        RestProtoUtil.POSTonPUT(Accounts.getPreferenceURI(zaid, ZUID), userpref.build());
        return true;
    }

    /**
     * Builds an otpauth URI with the same label and settings that generateSecretKey stores, so the
     * authenticator app computes the same codes as the server. The issuer is the label text before
     * its first colon. The result is a 100x100 PNG encoded as Base64.
     */
    public static String generateTOTPQR(User user, String secretKey) throws Exception {

        String str = "otpauth://totp/%s?secret=%s&period=%s&digits=%s&algorithm=%s&issuer=%s";//No I18N
        String hMacAlgo = (String) AccountsConfiguration.TFA_TOTP_HMACALGO.getValue();
        int timePeriod = AccountsConfiguration.TFA_TOTP_TIME_PERIOD.toIntValue();
        int codeSize = AccountsConfiguration.TFA_TOTP_CODE_SIZE.toIntValue();
        String keyLabel = AccountsConfiguration.TFA_GAUTH_SECRETKEY_LABEL.getValue() + ":" + user.getPrimaryEmail();
        String code = String.format(str, keyLabel, secretKey, timePeriod, codeSize, hMacAlgo, keyLabel.split(":")[0]);
        int h = 100;
        int w = 100;

        Writer writer = new QRCodeWriter();
        BitMatrix matrix = writer.encode(code, BarcodeFormat.QR_CODE, w, h);
        BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(matrix);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(bufferedImage, "png", baos);
        baos.flush();
        byte[] imageInByteArray = baos.toByteArray();
        baos.close();

        String b64 = DatatypeConverter.printBase64Binary(imageInByteArray);
        return b64;
    }

    /**
     * Writes a 200x200 PNG straight to the response stream. An IAMException is passed on
     * unchanged, and any other failure is logged and raised as Z101.
     */
    public static void generateQrForCode(HttpServletResponse response, String code) throws IAMException {

        try {
            int h = 200;
            int w = 200;

            Writer writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(code, BarcodeFormat.QR_CODE, w, h);
            BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(matrix);
            ImageIO.write(bufferedImage, "PNG", response.getOutputStream());

        } catch (Exception ex) {
            if(ex instanceof IAMException)
                throw (IAMException)ex;
            LOGGER.log(Level.WARNING, "Exception in generating barcode :: ", ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
    }

    public static BufferedImage getQrForCode(String code) throws IAMException{

        try {
            int h = 200;
            int w = 200;
            Writer writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(code, BarcodeFormat.QR_CODE, w, h);
            BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(matrix);
            return bufferedImage;
        } catch (Exception ex) {
            if(ex instanceof IAMException)
                throw (IAMException)ex;
            LOGGER.log(Level.WARNING, "Exception in generating barcode :: ", ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
    }

    /**
     * Confirms a pending OneAuth key. The ticket is decrypted into the key's token id, so only a
     * key created for this user and handed out under that ticket can be found. A null ticket, a
     * null user or a wrong code returns false and changes nothing.
     */
    public static boolean verifyTOTPCode(HttpServletRequest request, User user, String code, String ticket) throws IAMException {
        try {
            AccountsProto.Account.User.UserSecretKey usk = null;
            ticket = ticket != null ? CryptoUtil.decrypt("iamsecret", ticket) : null; // No I18N
            if (ticket != null && user != null) {
                usk = (AccountsProto.Account.User.UserSecretKey) RestProtoUtil.GET(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID(), ticket).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERSECRETKEY.KEY_TYPE, Criteria.Comparator.EQUALS, AccountsInternalConst.TotpType.oneauth.getIntValue())).build());
            }
            if (usk == null || !ProtoUtil.validateTOTPCode(usk, code)) {
                return false;
            }

            //mark the key as verified
            RestProtoUtil.PUT(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID(), usk.getTokenId()), AccountsProto.Account.User.UserSecretKey.newBuilder().setIsVerified(true).build());

            //delete the user's other oneauth secret keys
            RestProtoUtil.DELETE(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERSECRETKEY.TOKEN_ID, Criteria.Comparator.NOT_EQUALS, ticket).and(new Criteria(Accounts.RESOURCE.USERSECRETKEY.KEY_TYPE, Criteria.Comparator.EQUALS, AccountsInternalConst.TotpType.oneauth.getIntValue()))).build());

            // This runs after the delete, so the only OneAuth key still left is the one being made
            // primary.
            RestProtoUtil.PUT(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID(), usk.getTokenId()), AccountsProto.Account.User.UserSecretKey.newBuilder().setIsPrimary(true).build());

            return true;

        } catch (Exception ex) {
            if(ex instanceof IAMException)
                throw (IAMException)ex;
            LOGGER.log(Level.WARNING, "Exception in totp code validating Setup:: ", ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
    }

    
    /**
     * Checks the code against the user's primary key of the given type. If no such key exists, the
     * result is false.
     */
    public static boolean verifyTOTP(User user, String code, AccountsInternalConst.TotpType keyType) throws IAMException {
        try {
            AccountsProto.Account.User.UserSecretKey usk = (AccountsProto.Account.User.UserSecretKey) RestProtoUtil.GET(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERSECRETKEY.IS_PRIMARY, true).and(new Criteria(Accounts.RESOURCE.USERSECRETKEY.KEY_TYPE, keyType.getIntValue()))).build());
            return verifyTOTP(usk, code);
        } catch (Exception ex) {
            if(ex instanceof IAMException)
                throw (IAMException)ex;
            LOGGER.log(Level.WARNING, "Exception in totp code validating :: ", ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
    }

    /**
     * A null key or a wrong code gives false. An IAMException is passed on unchanged, and any
     * other exception is logged and wrapped as Z101.
     */
    public static boolean verifyTOTP(AccountsProto.Account.User.UserSecretKey usk, String code) throws IAMException {
        try {

            if (usk == null || !ProtoUtil.validateTOTPCode(usk, code)) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            if(ex instanceof IAMException)
                throw (IAMException)ex;
            LOGGER.log(Level.WARNING, "Exception in totp code validating :: ", ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
    }

    /**
     * A unique token can be used once. It is read, then deleted, and the stored ZUID is returned
     * as a Long. An unknown token or an IAMException gives null.
     */
    public static Long getZIDForUniqueToken(String uniqueToken) {
        try {
            AgentResourceProto.ZAID.ZUID.OrgUPAuthToken at = (AgentResourceProto.ZAID.ZUID.OrgUPAuthToken) RestProtoUtil.GET(AgentResource.getOrgUPAuthTokenURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", uniqueToken));
            if (at == null) {
                return null;
            }
            RestProtoUtil.DELETE(AgentResource.getOrgUPAuthTokenURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", uniqueToken));
            return Long.parseLong(at.getZuid());
        } catch (IAMException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return null;
    }
    public static Map<Integer,ISCScope> iscScopeIDToScopeCache = null;
    public static Map<String, Map<String, ISCScope>> iscServiceScopeToScopeCache = null;
    
    public static Map<Integer,ISCScope> getIDToISCScopeCache()  throws IAMException {
        if (iscScopeIDToScopeCache == null) {
            initISCScopeCache();
        }
        return iscScopeIDToScopeCache;
    }
    
    public static ISCScope getISCScope(int serviceID, String iscScopeName, boolean internal) throws IAMException {
        return getISCScope(serviceID, iscScopeName, ProtoConverterUtil.booleanToInt(internal));
    }
            
    /**
     * Scopes are grouped under the key "serviceID_internal", for example "5_1" for service 5 with
     * internal set to 1. The cache is filled on first use. An unknown service or scope name
     * returns null.
     */
    public static ISCScope getISCScope(int serviceID, String iscScopeName, int internal) throws IAMException {
        if (iscServiceScopeToScopeCache == null) {
            initISCScopeCache();
        }
        Map<String, ISCScope> serviceScopeCache = (Map<String, ISCScope>) iscServiceScopeToScopeCache.get(serviceID+"_"+internal);
        if (serviceScopeCache != null) {
            return serviceScopeCache.get(iscScopeName);
        }
        return null;
    }
    
    public static void sendSuccessResponse(HttpServletResponse response) {
        Map<String, String> m = new HashMap<>();
        m.put("result", "success");
        sendResult(m, response);
    }
    
    /**
     * A null throwable is reported with the cause "unknown".
     */
    public static void sendError(Throwable t, HttpServletResponse response) {
        LOGGER.log(Level.WARNING, null, t);
        String cause = t == null ? "unknown" : t.getMessage();
        sendError(cause, response);
    }
    public static void sendError(String cause, HttpServletResponse response) {
        Map<String, String> m = new HashMap<>();
        m.put("result", "failure");
        m.put("cause", cause);
        sendResult(m, response);
    }

    public static void sendResult(Map m, HttpServletResponse response) {
        try {
            response.getWriter().println(new JSONObject(m).toString());
            response.setContentType("application/json");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
        }
    }
    
    /**
     * Sets the token type, user and ticket for the current invoker. If the org lookup fails, it is
     * only logged, so the other settings stay in effect and no current org is set.
     */
    public static void updateInvokerCredential(Ticket ticket, IAMUtil.TokenType tokenType) {
        IAMUtil.setCurrentTokenType(tokenType);
        IAMUtil.setCurrentUser(ticket);
        IAMUtil.setCurrentTicket(ticket.getTicket());
        try {
            IAMUtil.setCurrentOrg(Util.ORGAPI.getOrg(IAMUtil.getCurrentUser().getZOID()));
        } catch (IAMException e) {
            LOGGER.log(Level.WARNING, "Exception while setting current org", e);
        }
    }
    /**
     * A scope id of -1 always returns null. So does a cache that is still null after the load
     * attempt.
     */
    public static ISCScope getISCScope(int scopeId) throws IAMException {
        
        if(iscScopeIDToScopeCache==null)
        {
            initISCScopeCache();
        }
        if (scopeId == -1 || iscScopeIDToScopeCache == null) {
            return null;
        }
        return getIDToISCScopeCache().get(scopeId);
    }
    
    /**
     * Deletes only the mapping that matches both the IdP and the email id. Any failure is logged
     * and returns false.
     */
    public static boolean deleteOpenIDMapping(String emailID,int idp,User user )
    {
        try {
                return Accounts.getOpenIdURI(user.getZaid(),user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.OPENID.IDP,idp).and(Accounts.RESOURCE.OPENID.EMAIL_ID,emailID)).build().DELETE();
        }
         catch (Exception ex) {
            LOGGER.log(Level.WARNING,null, ex);
        }
        return false;
     }
    
     /**
      * Only one Zoho email id is allowed per user, so an existing one fails with U105. The new
      * screen name becomes the login name only when the user has no login name yet.
      */
     public static void addZohoEmailID(User user, String username) throws IAMException {
        try {
            AccountsProto.Account.User user1 = (AccountsProto.Account.User) Accounts.getUserURI(user.getZaid(), user.getZUID()).addSubResource(Accounts.RESOURCE.SCREENNAME.table()).GET();
            if (user1 == null) {
                throw new IAMException(IAMException.IAMErrorCode.U101);
            }
            List<AccountsProto.Account.User.ScreenName> screenNameList = user1.getScreenNameList();
            boolean hasLoginName = false;
            for (AccountsProto.Account.User.ScreenName screenName : screenNameList) {
                if (screenName.getIsZohoEmailId()) {
                    // zoho emailID already exist.
                    throw new IAMException(IAMException.IAMErrorCode.U105);
                }
                if (screenName.getIsLoginName()) {
                    hasLoginName = true;
                }
            }
            AccountsProto.Account.User.ScreenName sn = AccountsProto.Account.User.ScreenName.newBuilder().setIsZohoEmailId(true).setIsLoginName(!hasLoginName).setScreenName(username).build();
            // A POST that returns no resource instance is treated as a failure and raised as Z101.
            Accounts.ScreenNameURI uri = Accounts.getScreenNameURI(user.getZaid(), user.getZUID()).POST(sn);
            if (uri.getResourceInstance() == null) {
                throw new IAMException(IAMException.IAMErrorCode.Z101);
            }
        } catch (ResourceException re) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, re);
        }
    }

    public static void updateTFAAudit(HttpServletRequest request, HttpServletResponse response, User user, String servicename, int operation, String status, String error, boolean secureOnly) {
        try {
            // The audit id is kept in the tfa_ac session cookie, so one audit entry is used per session.
            String audit_id = getTFAAuditId(request);
            if (audit_id == null) {
                audit_id = String.valueOf(UniqueIDGenerator.getNextLongID());
                IAMUtil.addCookie(response, "tfa_ac", CryptoUtil.encrypt("iamsecret", audit_id), null, -1, secureOnly, true); // No I18n
            }
            TFAAuditUpdater.enqueue(request, user, audit_id, operation, servicename, status, error);
            // A non-null error also goes to the failure audit with the TFA failure event. Any
            // exception is logged and swallowed so auditing never breaks the calling flow.
            if(error!=null)
                AuditSubscriber.pushFailureAudit(error, request, user, AuditSubscriber.AuditEvents.TFAFailure, null);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding initialize in tfa audit ::", ex);
        }

    }

    public static void updateMFAAudit(HttpServletRequest request, User user, int operation, String status, String error, String deviceName, String deviceToken, String tempTicket, String location) {
        try {
            // A temp ticket of "0" gives no shared key, so each call gets its own audit id.
            String audit_id = "0".equals(tempTicket) ? String.valueOf(UniqueIDGenerator.getNextLongID()) : null;
            if(audit_id == null) {
                if(BeanProxy.isCacheEnabled()) {
                    // The same temp ticket maps to one cached audit id for five minutes (5 * 60 *
                    // 1000 ms), so the MFA steps of one attempt go into one audit entry. A missing
                    // entry or a cached null value starts a new id.
                    audit_id = MemCacheUtil.get(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getMfaAuditId(tempTicket));
                    if (audit_id == null || MemCacheUtil.isNullValue(audit_id)) {
                        audit_id = String.valueOf(UniqueIDGenerator.getNextLongID());
                        MemCacheInternalUtil.putString(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getMfaAuditId(tempTicket), audit_id, 5 * 60 * 1000L);
                    }
                }
            }
            // This is reached when the cache is disabled, and then every call gets a fresh id.
            if(audit_id == null) {
                audit_id = String.valueOf(UniqueIDGenerator.getNextLongID());
            }
            
            MFAAuditUpdater.enqueueMFA(request, user, audit_id, operation, deviceName, deviceToken, location, status, error);

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding initialize in MFA audit ::", ex);
        }

    }

    private static String getTFAAuditId(HttpServletRequest request) throws Exception {
        String auditId = IAMUtil.getCookie(request, "tfa_ac"); // No I18N
        if (auditId != null) {
            return CryptoUtil.decrypt("iamsecret", auditId); // No I18N
        }
        return null;
    }

   
}
