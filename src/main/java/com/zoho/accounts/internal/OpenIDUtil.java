/*
 * Provisions and maintains users who sign in through an external identity provider, working
 * through Accounts resource URIs and the IAM USERAPI. Creating a user builds a User proto from the
 * profile fields, posts it either as a new personal account or into an existing one, links the
 * provider identifier with addOpenId, and re-reads the user through getUserWithSubResource, which
 * most mutating methods here also return. Open-ID records are addressed by a permalink computed
 * from the identifier with AccountsUtil.computeAutoPermaLink, so creation, lookup and update all
 * reach a record through that same key. The class keeps no state between calls apart from its
 * logger.
 */
package com.zoho.accounts.internal;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OpenIDUtil {

    private static final Logger LOGGER = Logger.getLogger(OpenIDUtil.class.getName());
    public static final String OPENID_CONFILCTEMAIL_SEPERATOR = "__CONFLICT__";

    /**
     * Builds the Facebook OAuth dialog URL from three configuration values and a fixed state of
     * "init". Only the redirect URI is URL-encoded; the client id and scope are appended exactly
     * as configured.
     */
    public static String getOAuthDialogFBUrl(String redirectUri) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        String oautFbDialogUrl = (String) AccountsConfiguration.OAUTHFACEBOOK_DIALOG_URL.getValue();
        sb.append(oautFbDialogUrl).append("?");

        String facebookeAppID = (String) AccountsConfiguration.FACEBOOK_APP_ID.getValue();
        sb.append("client_id=").append(facebookeAppID);

        String scope = (String) AccountsConfiguration.OAUTHFACEBOOK_SCOPE.getValue();
        sb.append("&scope=").append(scope);

        sb.append("&state=init");
        sb.append("&redirect_uri=").append(URLEncoder.encode(redirectUri, "UTF-8"));
        return sb.toString();
    }

    /**
     * Delegates to the full overload with the email marked verified and no extra user details.
     */
    public static AccountsProto.Account.User addNewOpenIDUser(String zaid, String emailId, String firstName, String lastName, String displayName, String openId,
            String language, String country, String timezone, Locale requestLocale, String ipAddress, String referrer, int idpCode, String userAgent)
            throws ResourceException {
        return addNewOpenIDUser(zaid, emailId, firstName, lastName, displayName, openId, language, country, timezone, requestLocale, ipAddress, referrer, idpCode,
                true, null);
    }

    /**
     * Builds the user, creates it (inside a new personal account when zaid is null, otherwise
     * inside the given account), links the open-ID, and returns the stored user with its
     * sub-resources. Optional userDetails keys read here are "gender", "company", "headlines" and
     * "skills".
     */
    public static AccountsProto.Account.User addNewOpenIDUser(String zaid, String emailId, String firstName, String lastName, String displayName, String openId,
            String language, String country, String timezone, Locale requestLocale, String ipAddress, String referrer, int idpCode, boolean isEmailVerified,
            Map<String, String> userDetails) throws ResourceException {
        // A blank language falls back to the request locale's language, so requestLocale is needed
        // whenever language is not valid.
        if (!Util.isValid(language)) {
            language = requestLocale.getLanguage();
        }

        // Keeps only the part before the first hyphen, so "en-US" becomes "en". It is lower-cased
        // later, when it is set on the builder.
        if (language != null) {
            language = language.trim();
            final int hyphenIdx = language.indexOf('-');
            if (hyphenIdx != -1) {
                language = language.substring(0, hyphenIdx);
            }
        }
        // Example: first "Ann" and last null give "Ann"; first null and last "Lee" give " Lee",
        // trimmed to "Lee". This value is the fallback display name and the account name for a new
        // account.
        String fullName = "";
        fullName = firstName != null ? firstName : "";
        fullName = (lastName != null ? fullName + " " + lastName : fullName);
        fullName = fullName.trim();
        if (!Util.isValid(displayName)) {
            displayName = fullName;
        }
        LOGGER.log(Level.FINE, "EXT/SREG Params  firstName : {0} ,lastName  : {1} ,language : {2} ,country : {3} ,timezone : {4} ", new Object[] { firstName,
                lastName, language, country, timezone });
        AccountsProto.Account.User.Builder userBuilder = AccountsProto.Account.User.newBuilder().setDisplayName(displayName).setFirstName(firstName)
                .setLastName(lastName).setIdp(idpCode);
        if (Util.isValid(country)) {
            userBuilder.setCountryCode(country.toLowerCase());
        }
        if (Util.isValid(language)) {
            userBuilder.setLanguageCode(language.toLowerCase());
        }
        if (Util.isValid(timezone)) {
            userBuilder.setTimezone(timezone);
        }
        if (Util.isValid(ipAddress)) {
            userBuilder.setRegistrationIpAddress(ipAddress);
        }
        // Reads the opt-in from the current request's "newsletter" parameter. Boolean.parseBoolean
        // yields false for a missing value or for anything other than "true" (case ignored).
        boolean newsletter = Boolean.parseBoolean(IAMUtil.getCurrentRequest().getParameter("newsletter"));
        if (newsletter) {
            userBuilder.setPreference(AccountsProto.Account.User.Preference.newBuilder().setNewsLetterSubscription(1).build());
        }
        if (userDetails != null && Util.isValid(userDetails.get("gender"))) {
            userBuilder.setGender(userDetails.get("gender").toLowerCase());
        }
        AccountsProto.Account.User.UserEmail s = AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(emailId).setIsVerified(isEmailVerified).build();
        referrer = referrer == null ? "" : referrer;
        userBuilder.addUserEmail(s).setReferrer(referrer);
        // An address of type 2 is added when either a company or a headline is present. Each field
        // is set only when it is itself valid.
        if (userDetails != null && (Util.isValid(userDetails.get("company")) || Util.isValid(userDetails.get("headlines")) )) {
            AccountsProto.Account.User.Address.Builder aB = AccountsProto.Account.User.Address.newBuilder();
            if (Util.isValid(userDetails.get("company"))) {
                //companyname
                aB.setAddressType(2).setCompanyName(userDetails.get("company"));
            }
            //jobtitle, cut to 30 characters
            String jobTitle = userDetails.get("headlines");
            if (Util.isValid(jobTitle)) {
                // Example: a 45-character headline keeps its first 30 characters; a headline of
                // exactly 30 is unchanged.
                if(jobTitle.length()>=30) {
                    jobTitle=jobTitle.substring(0,30);
                }
                aB.setAddressType(2).setJobTitle(jobTitle);
            }
            userBuilder.addAddress(aB);
        }
        if(userDetails != null && Util.isValid(userDetails.get("skills"))) {
            AccountsProto.Account.User.Properties.Builder propObj = AccountsProto.Account.User.Properties.newBuilder().setPropName(
                "skills").setPropValue(userDetails.get("skills"));
            userBuilder.addProperties(propObj);
        }
        AccountsProto.Account.User user = userBuilder.build();
        String zuid = null;
        // With no zaid, the account is created with the user embedded. Its id comes from the
        // returned URI, and the zuid from a GET of the user under that account. Both branches ask
        // for the default template through "send.default.template".
        if (zaid == null) {
            AccountsProto.Account account = AccountsProto.Account.newBuilder().setAccountName(fullName).setAccountType(AccountsConstants.AccountType.PERSONAL.name())
                    .addUser(user).build();
            //Default Template Stored
            URI accuri = Accounts.getAccountURI().addAttribute("send.default.template", "true").POST(account);
            zaid = accuri.getResourceInstance();
            AccountsProto.Account.User cuser = Accounts.getUserURI(zaid).GET();
            zuid = cuser.getZuid();
        } else {
            //Default Template Stored
            zuid = Accounts.getUserURI(zaid).addAttribute("send.default.template", "true").POST(user).getResourceInstance();
        }
        // Linking comes after creation because the open-ID URI needs both the zaid and the zuid.
        addOpenId(zaid, zuid, emailId, openId, idpCode);

        return getUserWithSubResource(zaid, zuid);
    }
    
    /**
     * Writes the record at the permalink derived from the identifier, so getOpenId and
     * verifyOpenId find it by computing the same permalink.
     */
    public static void addOpenId(String zaid, String zuid, String emailId, String openId, int idpCode, String userAgent) throws ResourceException {
        AccountsProto.Account.User.OpenId o = AccountsProto.Account.User.OpenId.newBuilder().setEmailId(emailId).setIdp(idpCode).setOpenId(openId).setUserAgent(userAgent).build();
        String openIdPermaLink = AccountsUtil.computeAutoPermaLink(openId);
        Accounts.getOpenIdURI(zaid, zuid, openIdPermaLink).POSTONPUT(o);
    }

    /**
     * Same as above with no user agent.
     */
    public static void addOpenId(String zaid, String zuid, String emailId, String openId, int idpCode) throws ResourceException {
        addOpenId(zaid, zuid, emailId, openId, idpCode, null);
    }


    /**
     * Moves a provider-linked user from oldEmailId to newEmailId. It adds the new email, or
     * promotes it if it already exists, then re-points the open-ID record, then deletes the old
     * email. Both addresses must be valid, otherwise it throws U104.
     */
    public static AccountsProto.Account.User updateOpenIDEmail(String zaid, String zuid, String newEmailId, String oldEmailId, String openId, int idpCode)
            throws ResourceException {

        if (Util.isValid(oldEmailId) && Util.isValid(newEmailId)) {
            AccountsProto.Account.User.UserEmail oldEmail = Accounts.getUserEmailURI(zaid, zuid, oldEmailId).GET();
            //verify if old email already exists
            if (oldEmail == null && !oldEmailId.endsWith("openidsuffix.com")) {
                LOGGER.log(Level.SEVERE, "@@@@FEDERATED SIGNIN EXCEPTION: SystemOpenid Email is not available in UserEmail. OldEmail ::" + oldEmailId + ", NewEmail :: " + newEmailId + ", Zuid :: "
                        + zuid + ", OpenID ::" + openId + ", IDPCode ::" + idpCode);
                throw new IAMException(IAMException.IAMErrorCode.U104);
            }
            if(oldEmailId.trim().equalsIgnoreCase(newEmailId.trim())) {
                LOGGER.log(Level.INFO,"Returning As both email ids are same :::: oldemail :{0}: newemail :{1}:",new Object[] { oldEmailId, newEmailId });
                return getUserWithSubResource(zaid, zuid);
            }
            LOGGER.log(Level.INFO,"Update email ids :::: oldemail :{0}: newemail :{1}:",new Object[] { oldEmailId, newEmailId });
            //verify if new email exists
            UserEmail newEmail = null;
            // An IAMException from the lookup is logged and treated as "new email not found".
            try {
                newEmail = com.adventnet.iam.internal.Util.USERAPI.getEmail(newEmailId);
            } catch (IAMException ie) {
                LOGGER.log(Level.INFO,"Exception while fetching new EmailID from db :::: oldemail :{0}: newemail :{1}:",new Object[] { oldEmailId, newEmailId });
            }
            if (oldEmail != null && newEmail != null && !(String.valueOf(newEmail.getZUID())).equals(oldEmail.getParent().getZuid())) {
                throw new IAMException(IAMException.IAMErrorCode.U144, oldEmailId + OPENID_CONFILCTEMAIL_SEPERATOR + newEmailId);
            }
            //if not exists, add new email as User Email
            if (newEmail == null) {
                // Adds the new email as verified. It becomes primary when the old email was
                // primary, or when there was no old email record.
                AccountsProto.Account.User.UserEmail.Builder newUserEmail = AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(newEmailId).setIsPrimary(oldEmail == null ? true : oldEmail.getIsPrimary())
                                                    .setIsVerified(true);
                Accounts.getUserEmailURI(zaid, zuid).addAttribute("X_FWD_IAM2_API", "true").POST(newUserEmail.build());
            } 
            //if not verified, make new email as confirmed
            //make verified and primary
            else if (!newEmail.isConfirmed() || (oldEmail != null && oldEmail.getIsPrimary() && !newEmail.isPrimary())) {
                // The PUT carries only the flags that must change: verified when the new email is
                // unconfirmed, and primary when the old email was primary and the new one is not.
                AccountsProto.Account.User.UserEmail.Builder newUserEmail = AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(newEmailId);
                if (!newEmail.isConfirmed()) {
                    newUserEmail.setIsVerified(true);
                }
                if (oldEmail != null && oldEmail.getIsPrimary() && !newEmail.isPrimary()) {
                    newUserEmail.setIsPrimary(true);
                }
                //make PUT
                Accounts.getUserEmailURI(zaid, zuid, newEmailId).addHeader("X-Override-GeoDC-email", "true").addAttribute("X_FWD_IAM2_API", "true").PUT(newUserEmail.build());
            }

            //Add OpenID with newEmail
            String openIdPermaLink = AccountsUtil.computeAutoPermaLink(openId);
            AccountsProto.Account.User.OpenId o = AccountsProto.Account.User.OpenId.newBuilder().setOpenId(openId).setEmailId(newEmailId)
                            .setIdp(idpCode).build();
            // The open-ID record is re-pointed to the new email before the old email is deleted,
            // so the link never refers to a removed address.
            Accounts.getOpenIdURI(zaid, zuid,openIdPermaLink).addHeader("X-Override-GeoDC-email", "true").POSTONPUT(o);

			//Remove the older UserEmail 
			Accounts.getUserEmailURI(zaid, zuid, oldEmailId).DELETE();
            return OpenIDUtil.getUserWithSubResource(zaid, zuid);
        } else {
            throw new IAMException(IAMException.IAMErrorCode.U104);
        }
    }

    /**
     * True only when an open-ID record exists under the email's owner and its email equals the
     * given address, case ignored.
     */
    public static boolean verifyOpenId(AgentResourceProto.ZAID.ZUID.Email email,String openId) throws ResourceException{
        String zaid = email.getParent().getZaid();
        String zuid =email.getZuid();
        String openIdApl = AccountsUtil.computeAutoPermaLink(openId);
        AccountsProto.Account.User.OpenId openIdObj = Accounts.getOpenIdURI(zaid, zuid,openIdApl).GET();
        if(openIdObj!= null && openIdObj.getEmailId().equalsIgnoreCase(email.getEmailId())) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for an invalid address. Otherwise it looks the email up through AgentResource,
     * with the fixed "_@DOUBLE_SLASH@" token in both parent segments, so callers need only the
     * address and not its account or user ids.
     */
    public static AgentResourceProto.ZAID.ZUID.Email getEmail(String emailId) throws ResourceException {
        if (!IAMUtil.isValid(emailId)) {
            return null;
        }
        return AgentResource.getEmailURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", emailId).GET();
    }

    /**
     * Uses the same permalink scheme as addOpenId and the same fixed parent tokens as getEmail.
     */
    public static AgentResourceProto.ZAID.ZUID.SystemOpenId getOpenId(String openId) throws ResourceException {
        String openIDLink = AccountsUtil.computeAutoPermaLink(openId);
        return AgentResource.getSystemOpenIdURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", openIDLink)
                .GET();
    }

    /**
     * Fetches the user together with the ten listed sub-resource tables in a single GET. The
     * list's initial capacity matches that count.
     */
    public static AccountsProto.Account.User getUserWithSubResource(String zaid, String zuid) throws ResourceException {
        List<String> list = new ArrayList<String>(10);
        Collections.addAll(list, new String[] { Accounts.RESOURCE.PASSWORD.table(),
                        Accounts.RESOURCE.USERMOBILE.table(), Accounts.RESOURCE.PREFERENCE.table(), Accounts.RESOURCE.ADDRESS.table(),
                        Accounts.RESOURCE.SECURITYQA.table(), Accounts.RESOURCE.USEREMAIL.table(),
                        Accounts.RESOURCE.SCREENNAME.table(), Accounts.RESOURCE.PROPERTIES.table(),
                        Accounts.RESOURCE.USERAUTHORIZEDIP.table(), Accounts.RESOURCE.USERSYSTEMPROPERTIES.table() });
        return (AccountsProto.Account.User) Accounts.getUserURI(zaid, zuid).setSubResources(list).GET();
    }

    /**
     * Null in gives null out. Otherwise the IAM user is resolved by the proto's zuid.
     */
    public static User getIam2User(AccountsProto.Account.User user) throws ResourceException, IAMException {
        if (user != null) {
            return com.adventnet.iam.internal.Util.USERAPI.getUserFromZUID(user.getZuid());
        }
        return null;
    }

    /**
     * Acts only when all three arguments are non-null and the email exists unverified. The PUT
     * carries just the verified flag and uses the parent ids taken from the fetched record.
     */
    public static void checkAndConfirmEmail(String zaid, String zuid, String openIDEmail) throws ResourceException {
        if (zaid != null && zuid != null && openIDEmail != null) {
            AccountsProto.Account.User.UserEmail ue = Accounts.getUserEmailURI(zaid, zuid, openIDEmail).GET();
            if (ue != null && !ue.getIsVerified()) {
                Accounts.getUserEmailURI(ue.getParent().getZaid(), ue.getParent().getZuid(), openIDEmail).PUT(AccountsProto.Account.User.UserEmail.newBuilder().setIsVerified(true).build());
            }
        }
    }

    /**
     * Downloads the photo at photoLink and stores it as the user's profile photo. Every failure is
     * logged and nothing is thrown. The non-short-circuit "|" still returns when either id is
     * invalid.
     */
    public static void changeUserPhoto(String zaid, String zuid, String photoLink) {
        if (!Util.isValid(zaid) | !Util.isValid(zuid)) {
            return;
        }
        if (Util.isValid(photoLink)) {
            try {
                byte[] photo = CSUtil.connectAndGetAsBytes(photoLink, true);
                if (photo == null) {
                    // The doubled apostrophe is MessageFormat escaping; because parameters are
                    // passed, it prints as a single quote.
                    LOGGER.log(Level.WARNING, "Photo couldn''t be uploaded for this user from OpenID. Invalid image format. ZUID = {0}; PHOTO LINK = {1}", new Object[] { zuid, photoLink });
                    return;
                }

                AccountsProto.Account.User.UserPhoto photoObj = Accounts.getUserPhotoURI(zaid, zuid).GET();

                // These flags are passed to the upload: no crop, not the current photo, and an API
                // request.
                boolean jcrop = false;
                boolean currentPhoto = false;
                boolean isApi = true;

                PhotoUtil.Permission photoViewPermission;
                try {
                    // Keeps the existing photo's view permission. It falls back to ZOHO_USERS when
                    // there is no photo or the stored name is not a known constant.
                    photoViewPermission = photoObj != null ? PhotoUtil.Permission.valueOf(photoObj.getViewPermission()) : PhotoUtil.Permission.ZOHO_USERS;
                }catch (Exception e) {
                    LOGGER.log(Level.WARNING,"Error while getting permission",e);
                    photoViewPermission = PhotoUtil.Permission.ZOHO_USERS;
                }

                PhotoUtil.PhotoRequestInfo photoRequestInfo = new PhotoUtil.PhotoRequestInfo(String.valueOf(zuid), PhotoUtil.Type.USER).setAPI(isApi);
                boolean isUploaded = CSPersistenceAPIImpl.uploadProfilePhoto(photoRequestInfo, photo, photoViewPermission, jcrop, currentPhoto);
                if (!isUploaded) {
                    LOGGER.log(Level.WARNING, "Photo couldn''t be uploaded for this user from OpenID. ZUID = {0}; PHOTO LINK = {1}", new Object[] { zuid, photoLink });
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Photo couldn''t be uploaded for this user from OpenID. ZUID = {0}; PHOTO LINK = {1}", new Object[] { zuid, photoLink });
                LOGGER.log(Level.WARNING, "Exception Message", e);
            }
        }
    }

    /**
     * Precedence: a valid referrer as given, then a serviceUrl starting with "http", then the
     * named service's web URL, then the IAM URL. Whichever is chosen is reduced to its domain.
     */
    public static String getReferrer(String referrer, String serviceName, String serviceUrl) {
        if (!Util.isValid(referrer)) {
            if (serviceUrl != null && serviceUrl.startsWith("http")) {
                referrer = serviceUrl;
            } else {
                Service service = serviceName != null ? com.adventnet.iam.internal.Util.SERVICEAPI.getService(serviceName) : null;
                referrer = service != null ? service.getWebUrl() : com.adventnet.iam.internal.Util.getIAMURL();
            }
        }
        return IAMUtil.getDomain(referrer);
    }

    /**
     * Parses both ids as longs and assigns the user to the organisation with the given role.
     * Returns the refreshed user on success, or null when the assignment reports false.
     */
    public static AccountsProto.Account.User migrateUserToOrg(String newZaid,String zuid, int userRole) throws IAMException, ResourceException{
        long zoid = IAMUtil.getLong(newZaid);
        long zuidl = IAMUtil.getLong(zuid);
        if(com.adventnet.iam.internal.Util.USERAPI.assignUserToOrg(zuidl, zoid, userRole,false)) {
            return getUserWithSubResource(newZaid, zuid);
        }
        return null;
    }


    /**
     * Finds the system open-ID by the permalink of tenantId, not of openId, and rewrites that
     * record with openId and inputEmail. It then adds inputEmail as a verified email and updates
     * the names and idp. Returns null when no record matches tenantId.
     */
    public static AccountsProto.Account.User updateOpenIdDetails(String inputEmail, String openId, String tenantId,String firstName,String lastName,String displayName, int idpCode) throws ResourceException, IAMException {
        AgentResourceProto.ZAID.ZUID.SystemOpenId obj= OpenIDUtil.getOpenId(tenantId);
        if(obj != null) {
            String userzuid = obj.getParent().getZuid();
            String zaid = com.adventnet.iam.internal.Util.USERAPI.getZAIDFromZUID(userzuid);
            String openIdPermaLink = AccountsUtil.computeAutoPermaLink(tenantId);
            AccountsProto.Account.User.OpenId o = AccountsProto.Account.User.OpenId.newBuilder()
                    .setOpenId(openId).setEmailId(inputEmail).build();
            Accounts.getOpenIdURI(zaid, userzuid,openIdPermaLink).POSTONPUT(o);
            
            if(userzuid!=null) {
                AccountsProto.Account.User.UserEmail ue =  AccountsProto.Account.User.UserEmail.newBuilder()
                        .setEmailId(inputEmail).setIsVerified(true).build();
                Accounts.getUserEmailURI(zaid, userzuid).addAttribute("X_FWD_IAM2_API", "true").POST(ue);

                //Update new Detail with updated Name
                AccountsProto.Account.User user = AccountsProto.Account.User.newBuilder()
                        .setDisplayName(displayName).setFirstName(firstName).setLastName(lastName).setIdp(idpCode).build();
                Accounts.getUserURI(zaid, userzuid).addAttribute("X_FWD_IAM2_API", "true").PUT(user);
                

                return getUserWithSubResource(zaid, userzuid);
            }
        }
        return null;
    }

}
