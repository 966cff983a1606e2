/*
 * Builds and sends account mails and holds the helpers those mails need. The send flows cover
 * password reset, account confirmation, signup codes, device linking and group invitations. Each
 * one fills a JSONObject with template values, mostly under keys named by MailConstants. It then
 * sets zaid, app name, language and, where a link must expire, a Digest builder on a SendMail
 * instance, and calls send. Generator makes random codes, passwords and captchas from
 * SecureRandom, a lazily loaded YAML map caches template names until clearTemplateCache drops it,
 * and checkAntiSPAM posts mail content to a spam-check service and returns its label.
 */
package com.zoho.accounts.mail;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.Group;
import com.adventnet.iam.GroupMember;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.PartnerAccount;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.VO;
import com.adventnet.iam.internal.PartnerAccountUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UserAgent;
import com.adventnet.zoho.Main;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.HTTPMultiPartConnection;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.agent.AuthUtil;
import com.zoho.accounts.internal.OAuthParams;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.phone.SMS;
import com.zoho.accounts.webclient.util.WebClientUtil;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.yaml.snakeyaml.Yaml;

/**
 * All members are static; the template name cache and the MailConstants lookup map are the only
 * shared mutable state.
 */
public class MailUtil {

    private static final Logger LOGGER = Logger.getLogger(MailUtil.class.getName());

    /**
     * Keys under which the send flows put template values into the mail data JSON; each constant's
     * literal equals its enum name, and the boolean marks whether the value is flagged for
     * encoding.
     */
    public enum MailConstants {

        FULL_NAME("FULL_NAME", true),                   // Full name
        FIRST_NAME("FIRST_NAME", true),                 // First name
        ACCOUNT_NAME("ACCOUNT_NAME", true),             // Account name
        ACCOUNT_TYPE("ACCOUNT_TYPE", false),            // Account type
        EMAIL_ID("EMAIL_ID", true),                     // eMail ID to be sent
        IP_ADDRESS("IP_ADDRESS", false),                // IP Address
        EXPIRY_DAYS("EXPIRY_DAYS", false),              // Expiry Days
        GROUP_DESCRIPTION("GROUP_DESCRIPTION", false),  // Group Description
        URL("URL", false),                              // URL Link
        SUBJECT("SUBJECT", false),                      // Subject
        IP_COUNTRY("IP_COUNTRY", false),                // IP Country 
        LOGIN_USER_FIRST_NAME("LOGIN_USER_FIRST_NAME", true),
        VERIFICATION_CODE("VERIFICATION_CODE", false),
        LAST_NAME("LAST_NAME", true);

        /**
         * Returned by toString, so MailConstants.X.toString() is the JSON key written into the
         * mail data.
         */
        private String literalVal = null;
        private boolean encode = false;

        private MailConstants(String literalVal, boolean encode) {
            this.literalVal = literalVal;
            this.encode = encode;
        }

        @Override
        public String toString() {
            return literalVal;
        }

        public boolean isEncode() {
            return encode;
        }

        /**
         * Literal-to-constant index, built on first lookup and never rebuilt or cleared
         * afterwards.
         */
        private static Map<String, MailConstants> mailConstantsMap = null;

        /**
         * Runs only while the map is null, so repeated calls keep the first map.
         */
        public static void initialize() {
            if (mailConstantsMap == null) {
                mailConstantsMap = new HashMap<>();
                for (MailConstants mc : MailConstants.values()) {
                    mailConstantsMap.put(mc.toString(), mc);
                }
            }
        }

        /**
         * Maps a template key such as "FIRST_NAME" back to its constant, building the index on
         * demand; an unknown or null key gives null, not an exception.
         */
        public static MailConstants getMailConstant(String mailConstant) {
            if (mailConstantsMap == null) {
                MailConstants.initialize();
            }
            return (mailConstantsMap.containsKey(mailConstant) ? mailConstantsMap.get(mailConstant) : null);
        }
    }

    /**
     * Only the exact code "ja" gets ISO-2022-JP; every other value, including null or "ja-JP",
     * gets UTF-8.
     */
    public static String getCharacterEncoding(String language) {
        if ("ja".equals(language)) {
            return AccountsConstants.CharacterEncoding.ISO_2022_JP.getValue();
        } else {
            return AccountsConstants.CharacterEncoding.UTF_8.getValue();
        }
    }

    /**
     * A JVM system property with the sender config name overrides the configured sender, but only
     * when Util.isValid accepts it; otherwise the configured value is used.
     */
    public static String getSender() {
        String senderAddress = System.getProperty(AccountsConfiguration.MAIL_SMTP_FROM.getConfigName());
        if (Util.isValid(senderAddress)) {
            return senderAddress;
        } else {
            return (String) AccountsConfiguration.MAIL_SMTP_FROM.getValue();
        }
    }

    /**
     * Parses the address with InternetAddress, which throws AddressException on bad syntax, then
     * re-applies any display name as UTF-8.
     */
    public static InternetAddress getInternetAddress(String email) throws AddressException {
        InternetAddress internetAddress = new InternetAddress(email);
        setPersonalInInternetAddress(internetAddress);
        return internetAddress;
    }

    /**
     * Re-sets an existing display name with an explicit UTF-8 charset so a non-ASCII name is
     * encoded for the mail header; an address without a display name is left unchanged.
     */
    public static void setPersonalInInternetAddress(InternetAddress internetAddress) {
        String personal = internetAddress.getPersonal();
        if (personal != null) {
            try {
                internetAddress.setPersonal(personal, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                LOGGER.log(Level.WARNING, "Exception while setting personal ", e);
            }
        }
    }

    /**
     * Checks only the current request URI and the global configuration, since no URI is passed.
     */
    public static boolean isMailEnabled() {
        return isMailEnabled(null);
    }

    /**
     * A mail-disabled flag on the current URI or on the given URI wins over every enabling rule.
     * Mail is then on when global mail is enabled in an IAM3 context, or when the given URI
     * carries the attribute send.mail equal to "true", in any case.
     */
    public static boolean isMailEnabled(URI uri) {
        if (URI.getCurrentURI() != null && URI.getCurrentURI().isMailDisabled()) {
            return false;
        }
        if (uri != null && uri.isMailDisabled()) {
            return false;
        }
        // Both conditions are needed; global mail enabled outside an IAM3 context falls through to
        // the per-URI attribute.
        if (AccountsConfiguration.MAIL_ENABLED.toBooleanValue() && Util.isIAM3Context()) {
            return true;
        }
        if (uri != null && "true".equalsIgnoreCase((String) uri.getAttribute("send.mail"))) {
            return true;
        }
        return false;
    }

    /**
     * Confirmation link lifetime in days, default 7; a non-numeric configured value makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static int getConfirmationPeriod(String zaid) {
        return Integer.parseInt(CSUtil.getAccountConfiguration(zaid, "confirmation.period", "7"));
    }

    /**
     * Reset link lifetime in hours, not days, default 6; same parse rule as the confirmation
     * period.
     */
    public static int getResetConfirmationPeriod(String zaid) {
        return Integer.parseInt(CSUtil.getAccountConfiguration(zaid, "resetpassword.url.expiry.hours", "6"));
    }

    /**
     * Account-level default language, falling back to the server-wide default when the account
     * sets none.
     */
    public static String getDefaultLanguage(String zaid) {
        return CSUtil.getAccountConfiguration(zaid, AccountsConfiguration.DEFAULT_LANGUAGE.getConfigName(), Util.getDefaultLanguage());
    }

    /**
     * Thumbnail URL of the account photo for zaid.
     */
    public static String getLogoUrl(String zaid) {
        return PhotoUtil.getPhotoURL(new PhotoUtil.PhotoRequestInfo(zaid, PhotoUtil.Type.ACCOUNT, PhotoUtil.Size.THUMBNAIL), true);
    }

    /**
     * An unknown app name gives an empty string rather than null.
     */
    public static String getAppLogoUrl(String appName) {
        AppResourceProto.App app = Util.getApp(appName);
        return (app != null ? app.getLogoUrl() : "");
    }

    /**
     * True only when the app has a configuration and its SEND_OTP value is "true" in any case; an
     * app with no configuration counts as not enabled.
     */
    public static boolean isOTPEnabled(String appName) throws ResourceException {
        AppConfiguration appConfiguration = AppConfiguration.getInstance(appName);
        if (appConfiguration != null) {
            return "true".equalsIgnoreCase(appConfiguration.getValue(AppConfiguration.Config.SEND_OTP));
        }
        return false;
    }

    /**
     * Each constant pairs a default length with the characters to draw from. A null charset
     * switches to base32 output, and Captcha replaces generate() with its own mix of letters and
     * digits.
     */
    public static enum Generator {

        Password(8, "!@#$%&*_-+=?0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"),
        VerificationCode(7, "0123456789"),
        RecoveryCode(12, "0123456789abcdefghijklmnopqrstuvwxyz"),
        AppPassword(12, "0123456789ABCDEFGHIJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz"),
        AppCode(5, "ABCDEFGHIJKLMNOPQRSTUVWXYZ"),
        /**
         * With no charset, generate(16) draws (16 * 5) / 8 = 10 random bytes, and base32 turns
         * those 80 bits into 16 characters of 5 bits each.
         */
        SecretKey(16, null),
        RandomCode(22, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"),
        AlphabeticCaptcha(6, "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghikmnpqrstuvxyz"),
        UpperCaseCaptcha(6, "ABCDEFGHJKLMNPQRSTUVWXYZ"),
        NumericCaptcha(6, "123456789"),

        // Four letters and two digits, shuffled together
        Captcha(6, "") {

            // Ignores the declared length: it always joins 4 letters and 2 digits, so the result
            // has 6 characters.
            @Override
            public String generate() {
                SecureRandom random;

                try {
                    random = SecureRandom.getInstance("SHA1PRNG", "SUN");
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "@@@@Exception at SecureRandom for Generator. So initializing with default provider ", e);
                    random = new SecureRandom();
                }
                String captchaAlpha = null;
                // With the config "enable.case.insensitive.captcha" at its default "true", only
                // upper-case letters are used; otherwise mixed-case letters are used.
                if (Boolean.parseBoolean(AccountsConfiguration.getConfiguration("enable.case.insensitive.captcha", "true"))) {
                    captchaAlpha = UpperCaseCaptcha.generate(4);
                } else {
                    captchaAlpha = AlphabeticCaptcha.generate(4);
                }
                // NumericCaptcha's digits run from 1 to 9, so the two digits are never 0.
                String captchaNum = NumericCaptcha.generate(2);
                // Splitting on the empty pattern breaks each string into single characters so
                // letters and digits can be shuffled as one list.
                ArrayList<String> captchaList = new ArrayList<>(Arrays.asList(captchaAlpha.split("")));
                captchaList.addAll(new ArrayList(Arrays.asList(captchaNum.split(""))));
                // The shuffle uses the same SecureRandom, so digit positions are random rather
                // than always last.
                Collections.shuffle(captchaList, random);
                String captchaText = "";
                for (String s : captchaList) {
                    captchaText = captchaText + s;
                }
                return captchaText;
            }

        };

        /**
         * Both fields are set once per constant in the constructor and read by every generate
         * call.
         */
        private int length = 0;
        private String charset = null;

        Generator(int len, String cset) {
            length = len;
            charset = cset;
        }

        /**
         * Uses the constant's own default length, e.g. 7 digits for VerificationCode and 8
         * characters for Password.
         */
        public String generate() {
            return generate(length);
        }

        public String generate(int len) {
            return generate(len, null);
        }

        /**
         * Seeded variant at the default length; see the seed handling in generate(int, byte[]).
         */
        public String generate(byte[] seed) {
            return generate(length, seed);
        }

        /**
         * Draws len characters from charset, each picked independently and uniformly by index, or
         * base32-encodes random bytes when charset is null. A len of 0 gives an empty string on
         * the charset path.
         */
        public String generate(int len, byte[] seed) {
            SecureRandom random;

            // A new generator is made on every call; if the SUN SHA1PRNG instance is unavailable,
            // the default SecureRandom is used instead.
            try {
                random = SecureRandom.getInstance("SHA1PRNG", "SUN");
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "@@@@Exception at SecureRandom for Generator. So initializing with default provider ", e);
                random = new SecureRandom();
            }

            // On a SHA1PRNG instance, seeding before its first output fixes the sequence, so an
            // equal seed and length give an equal string. The default-provider fallback mixes the
            // seed into its own entropy instead.
            if (seed != null) {
                random.setSeed(seed);
            }

            if (charset != null) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < len; i++) {
                    // nextInt(charset.length()) returns an index from 0 to length minus 1, so
                    // every character in charset can be picked.
                    int pos = random.nextInt(charset.length());
                    sb.append(charset.charAt(pos));
                }
                return sb.toString();
            } else {
                // Each base32 character carries 5 bits, so len characters need len * 5 / 8 bytes;
                // integer division drops any remainder.
                int byteSize = (len * 5) / 8;
                byte[] secretKeyInBytes = new byte[byteSize];
                random.nextBytes(secretKeyInBytes);
                return CodecUtil.BASE32_ENCODE(secretKeyInBytes);
            }
        }

    }

    /**
     * Notify type name in lower case maps to a table of lower-case template key to template name,
     * loaded from Accounts/templates.yml under the conf path.
     */
    private static Map<String, Map<String, String>> templateNameCache = null;

    /**
     * The null check inside the lock lets only the first caller load the file when several threads
     * arrive together; a missing or unreadable file throws out to getTemplateName.
     */
    private static void initTemplateNameCache() throws Exception {
        synchronized (MailUtil.class) {
            if (templateNameCache == null) {
                Yaml yaml = new Yaml();
                templateNameCache = (Map<String, Map<String, String>>) yaml.load(new FileInputStream(Main.getConfPath() + "/Accounts/templates.yml"));
            }
        }
    }

    /**
     * Dropping the reference makes the next getTemplateName call reload the YAML file.
     */
    public static void clearTemplateCache() {
        templateNameCache = null;
    }

    /**
     * Looks up the lower-cased template string inside the table for the lower-cased Notify name,
     * and falls back to a generated name when either is absent. For templateStr "Welcome", the key
     * tried is "welcome", and the fallback is "welcome_" followed by the lower-cased Notify name.
     */
    public static String getTemplateName(String templateStr, AccountsInternalConst.Notify nType) throws Exception {
        if (templateNameCache == null) {
            initTemplateNameCache();
        }

        if (templateNameCache != null) {
            // Lower-casing both keys makes the lookup case-insensitive, as long as the YAML keys
            // are written in lower case.
            Map<String, String> tplMap = templateNameCache.get(nType.name().toLowerCase());
            if (tplMap != null && tplMap.containsKey(templateStr.toLowerCase())) {
                return tplMap.get(templateStr.toLowerCase());
            }
        }

        return templateStr.toLowerCase() + "_" + nType.name().toLowerCase();
    }

    public static String getPortalUrl(String appName, String zaid) {
        return Util.getAppURL(appName) + "?portal=" + zaid;
    }

    /**
     * Any failure while fetching the service, including a missing service, is logged and the raw
     * app name is returned instead of a display name.
     */
    public static String getAppDisplayName(URI uri) {
        String appName = MailUtil.getAppName(uri);
        try {
            Service app = IAMProxy.getInstance().getServiceAPI().getService(appName);
            return app.getDisplayName();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error while getting for " + appName, e);
        }
        return appName;
    }

    /**
     * Resolution order: the "send.default.template" attribute forces "AaaServer"; then the URI's
     * own app name; then, for calls from "AaaServer", the request parameter servicename; else the
     * remote app name.
     */
    public static String getAppName(URI uri) {
        String remoteApp = uri.getRemoteAppName();

        if ("true".equals(uri.getAttribute("send.default.template"))) {
            return "AaaServer";
        }

        if (IAMUtil.isValid(uri.getAppName())) {
            return uri.getAppName();
        } else if ("AaaServer".equalsIgnoreCase(remoteApp)) {
            HttpServletRequest currentRequest = IAMUtil.getCurrentRequest();
            if (currentRequest != null && Util.isValid(currentRequest.getParameter("servicename"))) {
                return currentRequest.getParameter("servicename");
            }
        }

        // a call made in the accounts server itself (no remote app) is the accounts server's
        return remoteApp != null ? remoteApp : "AaaServer";
    }

    /**
     * Does nothing for a null user or when isMailEnabled() is false. Otherwise it fills name and
     * address values, builds a RESET_PASSWORD digest whose expiry is the account's reset period in
     * hours, and sends through SendMail. Account type is CLIENT for client users and PERSONAL for
     * others.
     */
    public static void sendResetPasswordMail(HttpServletRequest request, AccountsProto.Account.User user, OAuthParams params) throws Exception {
        if (user != null && isMailEnabled()) {
            JSONObject dataJson = new JSONObject();

            String zaid = user.getParent().getZaid();
            // Only the first email and first screen name are used; a user with no email gets "" as
            // address and, lacking a screen name, "" as username too.
            String emailid = user.getUserEmailCount() > 0 ? user.getUserEmail(0).getEmailId() : "";
            String username = user.getScreenNameCount() > 0 ? user.getScreenName(0).getScreenName() : emailid;

            // Both names default to the email address and are replaced only when a first name is
            // valid, e.g. first "Ana" and an empty last name give full name "Ana".
            String firstName = emailid;
            String fullName = emailid;

            if (Util.isValid(user.getFirstName())) {
                firstName = user.getFirstName();
                fullName = user.getFirstName() + (Util.isValid(user.getLastName()) ? (" " + user.getLastName()) : "");
            }

            dataJson.put(MailConstants.FULL_NAME.toString(), fullName);
            dataJson.put(MailConstants.FIRST_NAME.toString(), firstName);
            dataJson.put(MailConstants.LAST_NAME.toString(), Util.isValid(user.getLastName()) ? user.getLastName() : "");
            dataJson.put(MailConstants.EMAIL_ID.toString(), emailid);
            dataJson.put("USERNAME", username);
            // EXPIRY_DAYS receives the reset period in hours here, while resendConfirmation puts
            // days under the same key.
            int restPeriodHours = getResetConfirmationPeriod(zaid);
            dataJson.put(MailConstants.EXPIRY_DAYS.toString(), restPeriodHours);
            dataJson.put(MailConstants.IP_ADDRESS.toString(), request.getRemoteAddr());
            // Hours times 3,600,000 ms, e.g. the default 6 hours puts expiry 21,600,000 ms after
            // now.
            long resetPeriodinMilliseconds = System.currentTimeMillis() + (restPeriodHours * 60 * 60 * 1000L);

            // The args JSON ties the digest to the email, zaid, zuid, app and the time it was
            // generated.
            String argsData = "";
            JSONObject json = new JSONObject();
            json.put(AccountsConstants.DigestParams.EMAIL_ID.dbValue(), emailid);
            json.put(AccountsConstants.DigestParams.ZAID.dbValue(), zaid);
            json.put(AccountsConstants.DigestParams.ZUID.dbValue(), user.getZuid());
            json.put(AccountsConstants.DigestParams.APP_NAME.dbValue(), params.getAppName());
            json.put("Generated_Time", System.currentTimeMillis());
            argsData = json.toString();

            // Starting return URL from the app name and the OAuth redirect URI before any
            // trusted-domain narrowing.
            String serviceUrl = com.adventnet.iam.internal.Util.getBackToURL(params.getAppName(), params.getRedirectUri());
            boolean isRequiredTrustedDomainCheck = false;
            // Accounts that are not client accounts always get the trusted-domain check.
            if (!ClientPortalUtil.isClientAccount(zaid)) {
                isRequiredTrustedDomainCheck = true;
            }
            // Client accounts get the check only when their "enable.custom.domain.check"
            // configuration is exactly "true".
            if (!isRequiredTrustedDomainCheck) {
                AccountsProto.Account.AccountConfiguration conf = Accounts.getAccountConfigurationURI(zaid, "enable.custom.domain.check").GET();
                if (conf != null && "true".equals(conf.getConfigValue())) {
                    isRequiredTrustedDomainCheck = true;
                }
            }
            // When checked, getTrustedURL decides the service URL from the user's zuid and the
            // candidate URL.
            if (isRequiredTrustedDomainCheck) {
                serviceUrl = com.adventnet.iam.internal.Util.getTrustedURL(IAMUtil.getLong(user.getZuid()), serviceUrl);
            }

            // The builder is not built or stored here; it goes to SendMail, which receives it with
            // the mail.
            AccountsProto.Account.Digest.Builder digestBuilder = AccountsProto.Account.Digest.newBuilder()
                    .setZid(user.getZuid())
                    .setExpiryTime(resetPeriodinMilliseconds)
                    .setZidType("user")
                    .setEmailId(emailid)
                    .setServiceUrl(serviceUrl)
                    .setArgsData(argsData)
                    .setDigestType(AccountsConstants.DigestType.RESET_PASSWORD.dbValue());

            digestBuilder.setServiceUrl(serviceUrl);

            // params.isClientUser() selects which account type SendMail receives with the mail.
            AccountsConstants.AccountType accountType = params.isClientUser() ? AccountsConstants.AccountType.CLIENT : AccountsConstants.AccountType.PERSONAL;

            // The zaaid comes straight from the request parameter and may be null.
            SendMail sendMail = SendMail.getNewInstance(SendMail.MailType.RESET_PASSWORD, emailid, accountType, dataJson);
            sendMail.setZaid(zaid)
                    .setZaaid(request.getParameter("zaaid"))
                    .setAppName(params.getAppName())
                    .setLanguage(user.getLanguageCode())
                    .setDigestBuilder(digestBuilder);
            sendMail.send();
        } // else do nothing
    }

    /**
     * Unpacks the proto user and email and delegates to the full overload.
     */
    public static void resendConfirmation(AccountsProto.Account.User.UserEmail emailAddress, AccountsProto.Account account, AccountsProto.Account.User user, String appName, String givenserviceUrl) throws Exception {
        resendConfirmation(account, user.getZuid(), emailAddress.getEmailId(), emailAddress.getIsVerified(), user.getIdp(), user.getFirstName(), user.getLastName(), user.getLanguageCode(), user.getRegistrationIpAddress(), appName, givenserviceUrl);
    }

    /**
     * Picks one welcome mail type from whether the user was imported, created the account, has no
     * stored password, is new and is verified. It fills template values, adds a confirmation
     * digest for types with a URL, stores a one-time password for OTP types, then sends. Nothing
     * happens when mail is globally disabled or emailId is null.
     */
    public static void resendConfirmation(AccountsProto.Account account, String zuid, String emailId, boolean isVerified, int idp, String firstName, String lastName, String languageCode, String regIpAddress, String appName, String givenserviceUrl) throws Exception {
        // Only the global MAIL_ENABLED flag is checked here, not the URI-level rules in
        // isMailEnabled.
        if (AccountsConfiguration.MAIL_ENABLED.toBooleanValue() && emailId != null) {

            AgentResourceProto.ZAID currentZAID = AgentResource.getZAIDURI(account.getZaid()).GET();

            // For accounts whose auth type matches the value compared below, an address whose
            // primary zuid belongs to another account marks the user as not new.
            boolean isNewUser = true;
            if ("ZOHO".equalsIgnoreCase(currentZAID.getAuthType())) {
                // A user whose primary account is another one is not treated as a new user

                AgentResourceProto.ZAID.ZUID primaryZUID = AuthUtil.getPrimaryZuidFromEmail(emailId);
                if (primaryZUID != null && !primaryZUID.getZaid().equals(account.getZaid())) {
                    isNewUser = false;
                }
            }

            // A null password together with the IdentityProvider constant checked below means the
            // mail must deliver a password.
            AccountsProto.Account.User.Password passwd = Accounts.getPasswordURI(account.getZaid(), zuid).GET();

            boolean sendPassword = (passwd == null && idp == AccountsConstants.IdentityProvider.ZOHO.dbValue());

            SendMail.MailType mType = null;

            User user = com.adventnet.iam.internal.Util.USERAPI.getUser(IAMUtil.getLong(zuid));

            // Real status 6 or 7 marks an imported user, who always gets W_PL_ACCOUNT regardless
            // of the other flags.
            boolean isImportedUser = (user.getUserRealStatus() == 6 || user.getUserRealStatus() == 7) ? true : false;

            if (isImportedUser) {
                mType = SendMail.MailType.W_PL_ACCOUNT;
            } else if (zuid.equals(account.getCreatedBy())) {
                if (sendPassword) {
                    mType = isOTPEnabled(appName) ? SendMail.MailType.W_OTP_ACCOUNT : SendMail.MailType.W_PL_ACCOUNT;
                } else {
                    mType = isVerified ? SendMail.MailType.W_ACCOUNT : SendMail.MailType.W_C_ACCOUNT;
                }
            } else {
                // Other members get OTP or password mails only when they are also new; a
                // confirmation mail goes only to new, unverified users, and everyone else gets the
                // plain W_USER type.
                if (sendPassword && isNewUser) {
                    mType = isOTPEnabled(appName) ? SendMail.MailType.W_OTP_USER : SendMail.MailType.W_PL_USER;
                } else {
                    mType = (isNewUser && !isVerified) ? SendMail.MailType.W_C_USER : SendMail.MailType.W_USER;
                }
            }

            if (mType != null) {
                JSONObject dataJson = new JSONObject();

                // A null firstName is concatenated as the text "null", because it is not checked
                // before joining.
                String fullName = firstName + (Util.isValid(lastName) ? (" " + lastName) : "");
                dataJson.put(MailConstants.FULL_NAME.toString(), fullName);
                dataJson.put(MailConstants.FIRST_NAME.toString(), firstName);
                dataJson.put(MailConstants.LOGIN_USER_FIRST_NAME.toString(), fullName);
                String accountName = (Util.isValid(account.getDisplayName()) ? account.getDisplayName() : account.getAccountName());
                dataJson.put(MailConstants.ACCOUNT_NAME.toString(), accountName);
                dataJson.put(MailConstants.ACCOUNT_TYPE.toString(), account.getAccountType());
                dataJson.put(MailConstants.EMAIL_ID.toString(), emailId);
                // The registration IP is preferred; the IP from the current URI is used only when
                // it is missing.
                String ipAddress = Util.isValid(regIpAddress) ? regIpAddress : HandlerUtil.getIPAddressFromURI();
                dataJson.put(MailConstants.IP_ADDRESS.toString(), ipAddress);
                dataJson.put("SUPPORT_EMAILID", AccountsConfiguration.SUPPORT_EMAILID.toStringValue());
                dataJson.put("IMPORTED_USER", isImportedUser);

                // For imported users the account creator is named as admin, using the full name
                // when valid and the primary email otherwise; a missing creator just skips these
                // keys.
                if (isImportedUser) {
                    com.adventnet.iam.User admin = com.adventnet.iam.internal.Util.USERAPI.getUser(IAMUtil.getLong(account.getCreatedBy()));
                    if(admin != null){
                        dataJson.put("ADMIN_FULL_NAME", (Util.isValid(admin.getFullName()) ? admin.getFullName() : admin.getPrimaryEmail()));
                        dataJson.put("ADMIN_EMAIL_ID", admin.getPrimaryEmail());
                    }
                }
                dataJson.put("SHOW_DIGEST_URL", true);
                dataJson.put("IMG_PATH", Util.getServerHome() + File.separator + ".." + File.separator + "images");
                dataJson.put("SUPPORT_HELP_LINK", AccountsConfiguration.getConfiguration("support.help.link", "https://help.example/portal/support"));
                dataJson.put("SHOW_QRCODE", AccountsConfiguration.ATTACH_QRCODE_MAIL.toBooleanValue());

                // A current partner account can override the abuse address through
                // "iam.mail.abuse.emailid"; with no partner or no such property, the configured
                // default stays.
                PartnerAccount partnerAccount = PartnerAccountUtil.getCurrentPartnerAccount();
                VO partnerConfig = partnerAccount != null ? partnerAccount.getConfigurations() : null;
                String abuseEmailId = AccountsConfiguration.getConfiguration("abuse.emailid", "abuse@mail.example");

                if (partnerConfig != null) {
                    String abuseConfig = partnerConfig.getProperty("iam.mail.abuse.emailid");
                    abuseEmailId = (abuseConfig != null) ? abuseConfig : abuseEmailId;
                }
                dataJson.put("ABUSE_EMAILID", abuseEmailId);

                // A given service URL is passed to getAppURL with the app name; otherwise the
                // app's own URL is used.
                String serviceURL = Util.getAppURL(appName);
                if (givenserviceUrl != null) {
                    serviceURL = Util.getAppURL(appName, givenserviceUrl);
                }

                // Stays null for mail types without a URL, so SendMail gets no digest for them.
                AccountsProto.Account.Digest.Builder digestBuilder = null;
                int confirmationPeriodDays = MailUtil.getConfirmationPeriod(account.getZaid());
                // The digest args carry the same fields as the reset flow, with this method's zaid
                // and zuid.
                if (mType.hasURL()) {
                    JSONObject json = new JSONObject();
                    json.put(AccountsConstants.DigestParams.EMAIL_ID.dbValue(), emailId);
                    json.put(AccountsConstants.DigestParams.ZAID.dbValue(), account.getZaid());
                    json.put(AccountsConstants.DigestParams.ZUID.dbValue(), zuid);
                    json.put(AccountsConstants.DigestParams.APP_NAME.dbValue(), appName);
                    json.put("Generated_Time", System.currentTimeMillis());
                    String argsData = json.toString();
                    // Days times 86,400,000 ms, e.g. the default 7 days puts expiry 604,800,000 ms
                    // after now.
                    long resetPeriodinMilliseconds = System.currentTimeMillis() + (confirmationPeriodDays * 24 * 60 * 60 * 1000L);
                    digestBuilder = AccountsProto.Account.Digest.newBuilder().setZid(zuid).setExpiryTime(resetPeriodinMilliseconds).setArgsData(argsData).setZidType("user").setEmailId(emailId).setAppName(appName).setServiceUrl(serviceURL).setDigestType(AccountsConstants.DigestType.ACCOUNT_CONFIRMATION.dbValue());
                }

                // This overload takes no account type, unlike the reset flow.
                SendMail sendMail = SendMail.getNewInstance(mType, emailId, dataJson);
                sendMail.setZaid(account.getZaid())
                .setAppName(appName)
                .setLanguage(languageCode)
                .setDigestBuilder(digestBuilder);
                // EXPIRY_DAYS goes in as optional data, in days here.
                sendMail.addOptData(MailConstants.EXPIRY_DAYS.toString(), confirmationPeriodDays);
                // The 8-character Password value is stored as a one-time, unexpired password
                // before the mail is sent, so the mailed code already works when it arrives. If
                // the POST throws, no mail goes out.
                if (mType.isOTP()) {
                    String otp = MailUtil.Generator.Password.generate();

                    AccountsProto.Account.User.Password p = AccountsProto.Account.User.Password.newBuilder().setPassword(otp).setIsOneTimePassword(true).setIsPasswordExpired(false).build();
                    Accounts.getPasswordURI(account.getZaid(), zuid).POST(p);
                    sendMail.addOptData("ONE_TIME_PASSWORD", otp);
                    sendMail.addOptData("PORTAL_URL", MailUtil.getPortalUrl(appName, account.getZaid()));
                }

                sendMail.send();
            } // else - no mail to be sent
        }
    }

    /**
     * Reuses the code behind oVcid while it is still valid for this user; otherwise it makes a new
     * 7-digit code and stores it. Mails the code and returns the id for the caller to pass back on
     * a resend. An invalid address throws U104 before any lookup or storage.
     */
    public static String sendSignupOTPMailUsingVCID(String zaid, String zuid, String email, String oVcid, String lang) throws ResourceException {
        String verCode = null;
        String vcid = null;
        if (!IAMUtil.isValidEmailId(email)) {
            throw new IAMException(IAMException.IAMErrorCode.U104);
        }
        if (Util.isValid(oVcid)) {
            AccountsProto.Account.User.UserVerificationCode oldVcidObj = com.adventnet.iam.internal.Util.getValidUserVerificationCode(zaid, zuid, oVcid);
            if (oldVcidObj != null) {
                verCode = oldVcidObj.getVerificationCode();
                vcid = oVcid;
            }
        }
        // Runs when oVcid is blank, unknown or no longer valid, so every call still ends with a
        // code to send.
        if (verCode == null) {
            verCode = Generator.VerificationCode.generate();
            vcid = SMS.addVerificationCode(zaid, zuid, email, verCode);
        }
        MailUtil.sendSignupOTPMail(email, verCode, lang);
        // Either the reused oVcid or the id returned by SMS.addVerificationCode for the new code.
        return vcid;
    }

    /**
     * Sends only the given code, with no storage and no zaid or app name set on the mail; the
     * address is validated first and an invalid one throws U104.
     */
    public static void sendSignupOTPMail(String email, String verCode, String lang) throws ResourceException {
        if (!IAMUtil.isValidEmailId(email)) {
            throw new IAMException(IAMException.IAMErrorCode.U104);
        }
        String abuseEmailId = AccountsConfiguration.getConfiguration("abuse.emailid", "abuse@mail.example");
        String supportHelpLink = AccountsConfiguration.getConfiguration("support.help.link", "https://help.example/portal/support");
        JSONObject json = new JSONObject();
        json.put(MailConstants.EMAIL_ID.toString(), email);
        json.put(MailConstants.VERIFICATION_CODE.toString(), verCode);
        json.put("ABUSE_EMAILID", abuseEmailId);
        json.put("SUPPORT_HELP_LINK", supportHelpLink);
        json.put("IMG_PATH", Util.getServerHome() + File.separator + ".." + File.separator + "images");
        SendMail sendMail = SendMail.getNewInstance(SendMail.MailType.SIGNUP_EMAIL_CODE_CONFIRMATION, email, json);
        sendMail.setLanguage(lang);
        sendMail.send();
    }

    /**
     * Sends a device link or unlink notice only to users whose preference says they use the app,
     * naming the device from the request's user agent. Returns false whether or not a mail was
     * sent; any exception is logged and not rethrown.
     */
    public static boolean sendDeviceLinkedMail(HttpServletRequest request, com.adventnet.iam.User user, AccountsProto.Account.User.UserDevice userdevice, boolean isLinked) throws JSONException {
        try {
            UserPreference userPref = user.getUserPreference();
            if (userPref != null && userPref.isUsingApp()) { // check only mobile app users
                JSONObject dataJson = new JSONObject();
                String userAgent = request.getHeader("user-agent");
                UserAgent ua = new UserAgent(userAgent);
                JSONObject deviceDetails = WebClientUtil.getDeviceDetails(ua, userAgent, request);

                dataJson.put("first_name", user.getDisplayName());
                dataJson.put("device_name", deviceDetails.get("Device_name"));
                dataJson.put("activated", isLinked);
                String helpDocumentLink = AccountsConfiguration.getConfiguration("mfa.help.document", "https://docs.example/help/multi-factor-authentication.html");
                dataJson.put("helplink", helpDocumentLink);
                SendMail.MailType mailtype = SendMail.MailType.MYZOHO_DEVICE_LINK_NOTIFICATION;
                dataJson.put("support_mail", AccountsConfiguration.SUPPORT_EMAILID.toStringValue());
                dataJson.put("serverlink", com.adventnet.iam.internal.Util.AccountsUIURLs.RESET_PWD_PAGE.getURL());
                dataJson.put("mode", AccountsInternalConst.DeviceAuthMode.getDeviceAuthMode(2));
                dataJson.put("modepref", (userdevice.getPrefOption()));

                String appName = com.adventnet.iam.internal.Util.getServiceName(request);
                SendMail sendMail = SendMail.getNewInstance(mailtype, user.getPrimaryEmail(), dataJson);
                sendMail.setZaid(user.getZaid())
                .setAppName(appName)
                .setLanguage(user.getLanguage());
                sendMail.send();
            }

            return false;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Error while device mode link mail for ZUID " + user.getZUID(), ex);
        }
        return false;
    }

    /**
     * Loads the group and resolves the inviter, stores a GROUP_INVITATION digest, and mails the
     * invitation link to the address. Returns true once send returns and false on any exception,
     * which is logged.
     */
    public static boolean sendGroupConfirmation(String ZGID, String emailId, String redirectUrl, String language, String messageFromUser, String ipAddress) {
        try {
            Group g = com.adventnet.iam.internal.Util.GROUPAPI.getGroup(IAMUtil.getLong(ZGID));
            String groupName = g.getGroupName();
            com.adventnet.iam.User currentUser = IAMUtil.getCurrentUser();

            String inviterName = null;
            String inviterEmail = null;
            String inviterZuid = null;

            // The signed-in user is the inviter; without one, the group owner is used and their
            // email is fetched by zuid.
            if (currentUser != null) {
                inviterName = currentUser.getFullName();
                inviterEmail = currentUser.getPrimaryEmail();
                inviterZuid = currentUser.getZuid();
            } else {
                GroupMember owner = g.getOwner();
                inviterName = owner.getFullName();
                inviterZuid = String.valueOf(owner.getZUID());
                inviterEmail = com.adventnet.iam.internal.Util.USERAPI.getUser(owner.getZUID().longValue()).getPrimaryEmail();
            }

            com.adventnet.iam.User user = com.adventnet.iam.internal.Util.USERAPI.getUser(emailId);
            // The redirect URL becomes the digest's service URL only when it is a trusted domain;
            // otherwise the IAM URL is used.
            String serviceUrl = IAMUtil.isTrustedDomain(redirectUrl)
                    ? redirectUrl : com.adventnet.iam.internal.Util.getIAMURL();
            JSONObject jsonMessage = new JSONObject();
            if (user != null) {
                jsonMessage.put("user_name", user.getDisplayName());
            }
            jsonMessage.put("user_exist", user == null ? "false" : "true");
            jsonMessage.put("inviter_name", inviterName);
            jsonMessage.put("inviter_email", inviterEmail);
            jsonMessage.put("grp_name", groupName);
            jsonMessage.put("email_id", emailId);

            // Normalizes the requested language to a supported code before it is set on the mail.
            language = com.adventnet.iam.internal.Util.getSupportedLanguageCode(language);

            JSONObject digestData = new JSONObject();

            digestData.put(AccountsConstants.DigestParams.ZGID.dbValue(), ZGID);
            digestData.put("inviter_zuid", inviterZuid);

            // The digest is POSTed under "system" at once, unlike the other flows that pass an
            // unbuilt builder to SendMail; the response's resource instance feeds the link below.
            String digest = Accounts.getDigestURI("system").POST(AccountsProto.Account.Digest.newBuilder()
                    .setZid(ZGID + "")
                    .setEmailId(emailId)
                    .setZidType("group")
                    .setEmailId(emailId)
                    .setDigestType(AccountsConstants.DigestType.GROUP_INVITATION.dbValue())
                    .setArgsData(digestData.toString())
                    .setServiceUrl(serviceUrl)
                    .build())
                    .getResourceInstance();

            // The link path is the IAM URL plus "/invitation/group/" plus the decrypted resource
            // instance.
            String url = com.adventnet.iam.internal.Util.getIAMURL() + "/invitation/group/" + CryptoUtil.decrypt("iamsecret", digest);
            jsonMessage.put("invitation_url", url);
            jsonMessage.put("support_mailId", (String) AccountsConfiguration.SUPPORT_EMAILID.getValue());
            // The personal message is added only when it is valid, so templates must allow the key
            // to be absent.
            if (Util.isValid(messageFromUser)) {
                jsonMessage.put("message", messageFromUser);
            }

            SendMail sendMail = SendMail.getNewInstance(SendMail.MailType.GROUP_INVITATION, emailId, jsonMessage);
            sendMail.setLanguage(language);
            sendMail.send();

            LOGGER.log(Level.FINE, "Group Confirmation mail sent to {0}", emailId);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while sending group invitation", e);
            return false;
        }
    }

    /**
     * Posts the mail's HTML body and header fields to the configured spam-check endpoint as a
     * multipart form and returns the LABEL field of the JSON reply. Returns an empty string when
     * the reply is empty or has no LABEL, or when any step throws.
     */
    public static String checkAntiSPAM(MailContent mailContent, String zid) {
        String label = "";
        try {
            String antiSpamUrl = AccountsConfiguration.getConfiguration("antispam.content.check.url", "https://antispam.example");
            String accountsProjAccessKey = AccountsConfiguration.getConfiguration("antispam.accounts.project.access.key", "YOUR_ACCESS_KEY");

            // The URL carries the access key in its path and a fresh SecurityUtil.sign() value as
            // the iscsignature query parameter.
            antiSpamUrl += "/api/v1/project-apps/" + accountsProjAccessKey + "/spam-check/internal?iscsignature=" + SecurityUtil.sign();

            JSONObject dataParams = new JSONObject();
            if (Util.isValid(zid)) {
                dataParams.put("USER_ID", zid);
            }

            InternetAddress fromInet = mailContent.getFromAsInetAddress();
            dataParams.put("FROM", fromInet.getAddress());

            if (Util.isValid(fromInet.getPersonal())) {
                dataParams.put("FROM_ALIAS", fromInet.getPersonal());
            }

            InternetAddress[] replyToInet = mailContent.getReplyToAsInetAddress();

            // Only the first reply-to address is sent.
            if (replyToInet != null) {
                dataParams.put("REPLY_TO", replyToInet[0].getAddress());
            }

            dataParams.put("SUBJECT", mailContent.getSubject());

            HTTPMultiPartConnection connection = HTTPMultiPartConnection.getInstance(antiSpamUrl);
            connection.setConnectionTimeOut(IAMProxy.getInstance().getConnectionTimeout());

            // Client IP headers are added only when a current request exists; background calls
            // send none.
            if (IAMUtil.getCurrentRequest() != null) {
                connection.addRequestProperty("X-Forwarded-For", IAMUtil.getCurrentRequest().getRemoteAddr());
                connection.addRequestProperty("REMOTE_USER_IP", IAMUtil.getCurrentRequest().getRemoteAddr());
            }

            connection.addFormField("event", "MAIL_CONTENT_CHECK");
            connection.addFormField("content", mailContent.getHtmlBody());
            connection.addFormField("data_params", dataParams.toString());

            String responseText = connection.getResponse();

            // An empty or invalid response leaves the label empty; a reply that is not JSON throws
            // into the catch below and also leaves it empty.
            if (Util.isValid(responseText)) {
                LOGGER.log(Level.INFO, "Antispam result for email content :: {0}", new Object[]{responseText});
                JSONObject asResponse = new JSONObject(responseText);
                if (asResponse.has("LABEL")) {
                    label = asResponse.getString("LABEL");
                }
            }
        } catch (Exception e) {
            // All failures, including network errors and bad JSON, end here and the method still
            // returns the empty label.
            LOGGER.log(Level.SEVERE, "Exception while checking antiSPAM Results", e);
        }
        return label;
    }

}
