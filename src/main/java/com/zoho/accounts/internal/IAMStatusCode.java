/*
 * Defines a fixed catalogue of outcome codes for account operations and a translator from
 * IAMException error codes into that catalogue. Each StatusCode constant bundles a short string
 * code, a human-readable message and an optional integer audit code, all set once by its
 * constructor and read through getters. getStatusCode takes an exception, switches on the enum
 * returned by its getErrorCodeObj(), and returns the matching constant, or null when the error
 * code has no mapping. The StatusType enum sits alongside as a separate three-way classification;
 * nothing in this class links a StatusCode to a StatusType.
 */
package com.zoho.accounts.internal;

import com.adventnet.iam.IAMException;

/**
 * Declares no fields or constructors of its own, so both nested enums and the static getStatusCode
 * are reached through the class name.
 */
public class IAMStatusCode {

    /**
     * Three-way outcome classification whose constants carry no data, so name or ordinal is all a
     * caller can compare; the StatusCode constants below hold no reference to it, so any pairing
     * of a StatusCode with a StatusType has to be made outside this class.
     */
    public enum StatusType {
        /**
         * The trailing comma after the last constant is legal Java and adds no constant.
         */
        SUCCESS, FAILURE, ERROR,
    }

    /**
     * Catalogue of outcomes, each constant built by one of the two constructors at the end of the
     * enum. The string code is not a unique key: MFA200, MFA500, SES200, SES500, CA200, GI200,
     * GI201 and PREF500 each appear on two constants, so anything that maps a code string back to
     * a constant cannot count on a single match; compare the constants themselves, or use name(),
     * when identity matters.
     */
    public enum StatusCode {
        /**
         * O200 and ER500 are general outcomes with no audit code; the groups below each share a
         * letter prefix in their code strings, such as IN or U.
         */
        OPERATION_SUCCESS("O200","Operation success"),
        ERROR_IN_PROCESS("ER500","Server Error Occurred"),

        ACCESS_DENIED("ACS101","Access Denied"),

        /**
         * In the IN group every three-argument entry gets an audit code equal to the digits of its
         * string code, e.g. IN101 gives 101 and IN116 gives 116, while entries such as IN112 omit
         * the number and so report -1.
         */
        INVALID_DIGEST("IN101","Invalid Digest",101),
        INVALID_PASSWORD("IN102","Invalid password",  102),
        INVALID_TOKEN("IN103","Invalid Temp Token",103),
        INVALID_PORTAL_ID("IN104","Invalid portal ID",104),
        INVALID_VERIFICATION_CODE("IN105","Invalid Verification Code",105),
        INVALID_INPUT("IN106","Invalid input",106),
        INVALID_HIP("IN107","INVALID HIP",107),
        HIP_REQUIRED("IN108","HIP REQUIRED",108),
        INVALID_MODE("IN109","Invalid Mode",109),
        INVALID_SAML_CERTIFICATE("IN110","Invalid saml certificate",110),
        INVALID_ANSWER("IN111","Invalid answer",111),
        INVALID_SECRET_KEY("IN112","Invalid Secretkey"),
        INVALID_MOBILE("IN113","Invalid Mobile Number"),
        INVALID_EMAIL("IN114","Invalid Email"),
        INVALID_SESSION_ID("IN115","Invalid Session ID"),
        INVALID_AUTH_TOKEN("IN116","Invalid Auth Token",116),
        INVALID_PREFERENCE("IN117","Invalid Preference"),
        INVALID_OPEN_ID("IN118","Invalid Open ID"),
        INVALID_GROUP_NAME("IN119","Invalid Group Name"),
        INVALID_GROUP("IN120","No group exists with the group ID"),
        INVALID_APP_NAME("IN121","Invalid App Name"),
        DIGEST_ALREADY_VALIDATED("IN122","Digest Already Validated"),
        DIGEST_EXPIRED("IN123","Digest Expired"),
        INVALID_BACKUPCODE("IN124","Invalid BackupCode",124),
        INVALID_IP_ADDRESS("IN125","Invalid IP Address"),
        INVALID_PASS_PHRASE("IN126","Invalid Pass Phrase",126),
        INVALID_SAML_METADATA("IN127","Invalid SAML Metadata"),

        USER_EXISTS("U200","User exists"),
        USER_EXISTS_IN_ANOTHER_DC("U400","User exists in another DC"),
        /**
         * User-state failures U401 to U406 carry audit codes 401 to 406, matching their digits;
         * U200, U400, U407 and U408 have none.
         */
        USER_NOT_EXISTS("U401","User does not exists", 401),
        USER_NOT_ACTIVE("U402","User is not active", 402),
        USER_NOT_ACTIVE_IN_SERVICE("U403","User is not active in the service",403),
        USER_NOT_ALLOWED_IP("U404","User/org has configured allowed IP, Allowed IP doesn't match",404),
        USER_NOT_CONFIRMED("U405","User Account is not confirmed",405),
        USER_MOBILE_NOT_EXISTS("U406","User Mobile does not exist", 406),
        USER_NOT_ALLOWED_FOR_MFA("U407","User not allowed for mfa"),
        USER_NOT_ALLOWED_FOR_DISABLE_MFA("U408","User not allowed for disable mfa"),

        SIGIN_SUCCESS("SI200","Sign in success"),
        SIGNIN_OTP_SENT_SUCCESS("SI201","Signin OTP Sent"),
        SIGNIN_PUSH_SENT_SUCCESS("SI202","Push sent successfully"),
        SIGNIN_CHALLENGE_SENT_SUCCESS("SI203","Challenge sent successfully"),
        REAUTH_SUCCESS("SI204","ReAuth success"),
        SIGNIN_SUCCESS_OAUTHORIZE("SI300","SignIn success with non zoho domain redirection"),
        SIGNIN_SUCCESS_AUTHORIZE("SI301","SignIn success with non trusted domain redirection"),
        POST_ANNOUCEMENT_REDIRECTION("SI302","SignIn success with post announcement redirection"),
        PRE_ANNOUCEMENT_REDIRECTION("SI303","SignIn success with pre announcement redirection"),
        REAUTH_SUCCESS_OAUTHORIZE("SI304","ReAuth success with non zoho domain redirection "),
        /**
         * The sign-in blocks SI500 to SI505 likewise carry audit codes 500 to 505, whereas the
         * SI2xx and SI3xx outcomes above have none.
         */
        UNAUTHORIZED_ORG_NETWORK_ACCESS("SI500","Sign-in has been blocked by your network admin",500),
        SIGNIN_THIRDPARTY_BLOCKED("SI501","Federated Sign-in has been blocked by Org admin",501),
        SIGNIN_ZOHO_BLOCKED("SI502","Zoho Sign-in has been blocked",502),
        DAILY_SIGNIN_LIMIT_REACHED("SI503","User has reached maximum sign-in threshold for the day",503),
        UNAUTHORIZED_PORTAL_ACCESS("SI504","User is unauthorized for the portal",504),
        SIGNIN_FAILURE_LIMIT_REACHED("SI505","Sign-in failure limit reached",505),

        PASSWORD_UPDATE_SUCCESS("P200","Password updated successfully"),
        /**
         * The only P entry with an audit code (201); P200 and the P5xx entries report -1.
         */
        OLD_PASSWORD_MATCHED("P201","Matched with old password", 201),

        PASSWORD_EXPIRED("P500","User password has expired"),
        OTP_EXPIRED("P501","OTP has expired"),
        PASSWORD_UPDATION_FAILED("P502","Password updation failed"),
        /**
         * Shares its message text with P502 above, so the message alone cannot tell the two
         * outcomes apart; use the code string or the constant.
         */
        OLD_PASSWORD_INCORRECT("P503","Password updation failed"),

        MFA_REDIRECTION("MFA300","SignIn MFA configured"),
        MFA_VERIFY_REDIRECTION("MFA302","SignIn success with MFA verification redirection"),

        GROUPINVITATION_ACCEPT_SUCCESS("GI200","Group Invitation Accepted"),
        GROUPINVITATION_REJECT_SUCCESS("GI201","Group Invitation Rejected"),
        GROUPINVITATION_NO_SUCH_GROUP("GI100","No such group"),
        GROUPINVITATION_CANNOT_JOIN_INACTIVE_GROUP("GI101","Cannot join inactive group"),
        GROUPINVITATION_ACCOUNT_EXISTS_IN_ANOTHER_DC("GI102","Account already exists in another Dc"),
        GROUPINVITATION_SESSION_EXISTS("GI103","Session exists(Sign-out and continue)"),

        /**
         * From here on the audit codes leave the small ranges above and use values from 1000
         * upward, so they no longer match the digits of the string code, e.g. D100 carries 1000.
         */
        INVALID_DEVICE("D100","Device is not valid",1000),

        DEVICE_PUSH_VERIFIED("D101","Device authentication verified"),
        DEVICE_PUSH_PENDING("D102","Device authentication pending"),
        DEVICE_PUSH_REJECTED("D103","Device authentication rejected"),

        /**
         * Audit code 1025 is also given to RESTRICT_SIGNIN_ENABLED, so audit codes are not unique
         * either; getStatusCode returns this constant for the OA114 error code.
         */
        DEVICE_REFRESHTOKEN_INACTIVE("D105","Relogin needed in OneAuth App",1025),

        YUBIKEY_CHALLENGE_SENT("Y200","Yubikey Challenge Sent Successfully"),
        YUBIKEY_REGISTRATION_SUCCESS("Y201","Yubikey Registration Success"),
        YUBIKEY_NAME_EXISTS("Y400","Yubikey name exists"),
        /**
         * The only Y entry with an audit code (1002).
         */
        YUBIKEY_REQUEST_RESPONSE_VALIDATION_FAILED("Y401","Yubikey request response validation failed",1002),
        YUBIKEY_NOT_EXISTS("Y402","Yubikey not exists"),
        YUBIKEY_ALREADY_EXISTS("Y403","Yubikey Already Exists"),
        YUBIKEY_DELETE_SUCCESS("Y404","Yubikey Deleted"),

        /**
         * SAML entries with audit codes run from 1003 to 1024 in declaration order, skipping
         * SAML107, SAML108 and the SAML2xx entries, and SAML516 then uses 1026.
         */
        INVALID_SAML_RESPONSE("SAML101","Invalid Saml Response",1003),
        INVALID_SAML_STATUS_CODE("SAML102","Saml Status Code Not Found",1004),
        INVALID_SAML_DESTINATION_ATTRIBUTE("SAML103","Invalid Saml Destination Attribute",1005),
        INVALID_SAML_SUBJECT_CONFIRMATION("SAML104","Invalid Saml Subject Confirmation",1006),
        INVALID_SAML_EMAILID("SAML105","Invalid Email Address",1007),
        INVALID_SAML_USER("SAML106","User is not part of the Org",1008),
        INVALID_SAML_LOGOUT_REQUEST("SAML107","Invalid Saml Logout Request"),
        INVALID_SAML_LOGOUT_RESPONSE("SAML108", "Invalid Saml Logout Response"),

        SAML_CONFIGURATION_SUCESS("SAML200","Saml Configured Successfully"),
        SAML_ENABLED("SAML201","Saml enabled"),
        SAML_DISABLED("SAML202","Saml Disabled"),
        SAML_CONFIGUREATION_DELETED("SAML203","Saml configuration Deleted"),
        SAML_GENERAL_ERROR("SAML500","Saml Error While Processing",1009),
        SAML_RESPONDER_LOGIN_FAILED("SAML501","Responder Login Failed",1010),
        SAML_REQUESTER_LOGIN_FAILED("SAML502","Requester Login Failed",1011),
        SAML_NOT_CONFIGURED("SAML503","Saml Not Configured",1012),
        SAML_NOT_ENABLED("SAML504","Saml Not Enabled",1013),
        SAML_SIGNATURE_FAILED("SAML505","Saml Signature Validation Failed",1014),
        SAML_CONDITIONS_FAILED("SAML506","Saml Conditions Validation Failed",1015),
        SAML_AUTHDOMAIN_MISMATCH("SAML507","Saml Auth Domain Mismatch",1016),
        SAML_EXCLUDED_USER("SAML508","Excluded Saml User",1017),
        SAML_NO_SUCH_USER("SAML509","User doesn't exist", 1018),
        SAML_USER_PROVISIONING_FAILED("SAML510","Saml Auto Provisioning Error", 1019),
        SAML_USER_LIMIT_EXCEEDED("SAML511","User Limit Exceeded", 1020),
        SAML_ORG_DOMAIN_MISMATCH("SAML512","Org Domain Mismatch", 1021),
        SAML_ORG_DOMAIN_NOT_VERIFIED("SAML513","Org Domain not Verified", 1022),
        SAML_NO_SUCH_ORG("SAML514","No Such Org", 1023),
        SAML_PARTNER_ORG_MISMATCH("SAML515","Partner Saml Configuration Inherited", 1024),
        SAML_DECRYPTION_FAILED("SAML516","Failed To Decrypt Saml Response ", 1026),

        INVALID_MFA_MODE("MFA100","Invalid Mfa Mode"),
        MFA_ACTIVATED("MFA200","MFA Activated"),
        MFA_PRIMARY_CHANGED("MFA201","MFA Primary Changed"),
        MFA_UNABLE_TO_CHANGE_STATUS("MFA500","Unable To Change Mfa Status"),
        MFA_ALREADY_CONFIGURED("MFA501","Mfa Already Configured"),
        CURRENT_MFA_NOT_IN_ENFORCED_MODE("MFA502", "Current signin mode is not in enforced MFA modes"),

        BROWSER_DELETED_SUCCES("BROW200","Browser deleted"),

        MOBILE_OTP_SENT("MOB200","Otp Sent To Mobile Successfully"),
        MOBILE_REGISTRATION_SUCCESS("MOB201","Mfa Mobile Registration Success"),
        MOBILE_PRIMARY_CHANGE_SUCCESS("MOB202","Primary number changed successfully"),
        MOBILE_OTP_VERIFICATION_SUCCESS("MOB203","Mobile otp verification success"),
        MOBILE_RECOVERY_CHANGE_SUCCESS("MOB204","Recovery mobile registration success"),
        MOBILE_AS_SCREEN_NAME_UPDATED_SUCCESS("MOB205","ScreenName Updated"),
        MOBILE_DELETED_SUCCESS("MOB206","Mobile deleted success"),
        MOBILE_NUMBER_ALREADY_EXISTS("MOB500","Mobile Number Already Exists"),
        SMS_LIMIT_EXCEEDED("MOB501","Sms limit exceeded"),
        RECOVERY_MOBILE_CANT_DELETE("MOB502","Recovery Mobile cant delete"),
        PRIMARY_MOBILE_CANT_DELETE("MOB503","Primary mobile cant delete"),

        TOTP_KEY_EXPIRED("TOTP100","Mfa Secretkey Expired Kindly Refresh"),
        TOTP_KEY_SENT("TOTP200","Secretkey Sent"),
        TOTP_REGISTRATION_SUCCESS("TOTP201","Secretkey Registered"),
        TOTP_DELETE_SUCCESS("TOTP202","Authenticator deleted"),
        TOTP_NOT_EXISTS("TOTP500","SecretKey Not Exists"),

        /**
         * Reuses MFA200, and the next line reuses MFA500, from the MFA group above; a scan of
         * values() in declaration order that matches on getCode() would stop at MFA_ACTIVATED and
         * MFA_UNABLE_TO_CHANGE_STATUS before reaching these two.
         */
        EXO_REGISTRATION_SUCCESS("MFA200","Mfa ExoStar Registration Success"),
        EXO_MAX_ATTEMPT_EXCEEDED("MFA500","Max Attempt Exceeded"),

        ACCOUNT_CONFIRMED("AC200","Account Confirmed"),
        ACCOUNT_ALREADY_CONFIRMED("AC500","Account Already Confirmed"),

        PASSWORD_RESET_SUCCESS("PR200", "Password Reset Success"),

        EMAIL_ADDRESS_ALREADY_EXISTS("EMAIL101","Email Already Exists"),
        EMAIL_ADDRESS_NOT_EXISTS("EMAIL102","Email address not exists"),
        RECOVERY_EMAIL_NOT_CONFIRMED("EMAIL103","Recovery Email Not Confirmed"),
        EMAIL_SENT_SUCCESS("EMAIL200","Email sent success"),
        EMAIL_PRIMARY_CHANGE_SUCCESS("EMAIL201","Email Primary Change Success"),
        EMAIL_DELETED_SUCCESSFULL("EMAIL202","Email deleted success"),
        EMAIL_VERIFIED_SUCCESS("EMAIL203","Email Verification Success"),
        SCREEN_EMAIL_CANT_DELETE("EMAIL500","ScreenEmail cant delete"),
        RECOVERY_EMAIL_CANT_DELETE("EMAIL501","Recovery email cant delete"),
        ZOHO_EMAIL_CANT_DELETE("EMAIL503","Zoho email cant be deleted"),
        EMAIL_ID_HOSTED_IN_MAIL("EMAIL504","email id hosted via mail"),
        ZOHO_EMAIL_ID_CANT_ADD("EMAIL505","Signup blocked for @Zoho.com domain "),
        SIGNUP_BLOCKED_FOR_EMAIL_DOMAIN ("EMAIL506","Signup blocked for current email domain"),

        PHOTO_UPLODED_SUCCESSFULL("PIC200","Photo Uploaded Successfully"),

        USER_PROFILE_UPDATE_SUCCESS("UP200","Profile Changed Success"),
        USER_NOT_ALLOWED_TO_CHANGE_NAME("UP500","User Not Allowed To Change Name"),

        BACKUPCODES_GENERATION_SUCCESS("BC200","Backupcodes generated successfully"),
        BACKUPCODES_CODES_NOT_ALLOWED("BC500","Recovery codes not allowed in Org Policy"),

        SESSION_CLOSED_SUCCESS("SES200","Session closed success"),
        SESSION_NO_ACTIVE("SES500", "User doesn't have any active web session"),

        USER_TP_SECRETKEY_SYNCED("TP200","Third party secretkey synced"),
        USER_TP_SECRETKEY_DELETED("TP201","Third party secret key deleted"),
        USER_TP_SECRETKEY_ALREADY_SYNCED("TP202","Third party secret key already synced"),
        USER_TP_SECRETKEY_SYNC_ENABLED("TP203","Third party secretkey sync enabled"),
        USER_TP_SECRETKEY_SYNC_DISABLED("TP204","Third party secretkey sync disbaled"),
        USER_TP_SECRETKEY_NOTEXISTS("TP500","Third party secretkey not exists"),
        USER_TP_SECRETKEY_SYNC_NOT_ENABLED("TP501","Third party secretkey sync not enabled"),
        DUPLICATE_USER_TP_SECRETKEY("TP502","Duplicate Third party secretkey found"),

        PASSPHRASE_SECRETKEY_ADDED_SUCCESSFULL("PP200","SecretKey Added Successfull"),
        PASSPHRASE_ADDED_SUCCESSFULL("PPH201","PassPhrase added successfull"),
        PASSPHRASE_DELETED_SUCCESSFULL("PPH202","Passphrase deleted successfull"),
        INVALID_PASSPHRASE("PPH101","Invalid Passphrase"),

        TEMPTOKEN_GENERATED_SUCCESSFULL("TK200","TempToken generated success"),
        TEMPTOKEN_VERIFIED_SUCCESSFULL("TK201","Temptoken Verified Successfull"),
        TEMPORARY_AUTHENTICATION_FAILED("TK500","User Temporary Authentication Failed"),

        SIGNIN_PREFERENCE_UPDATED("USIPREF201","SigninPreference changed"),
        USER_SIGNIN_PREFERENCE_DEVICEMODE_NOT_SUPPORTED("USIPREF500", "Given Mode not supported for this operation"),

        DPA_ADDED("DPA200","DPA Added"),
        DPA_MERGED_SUCCESSFULL("DPA201","Merged successfuly(DPA)"),
        DPA_SERVICE_NOT_EXISTS_FOR_USER("DPA202","Services not exists for user"),

        /**
         * Carries audit code 1025, the same value as D105 above; R303 is the only R code.
         */
        RESTRICT_SIGNIN_ENABLED("R303","Restrict Sign-in is enabled for the user",1025),

        DEVICE_PUSH_STATUS_SENT("MYZD201","device push status sent"),
        DEVICE_CREATE_SUCCESS("MYZD202","Device created"),
        DEVICE_UPDATE_SUCCESS("MYZD203","Device details updated"),
        DEVICE_MODE_UPDATE_SUCCESS("MYZD204","Device Mode Update Success"),
        DEVICE_PRIMARY_CHANGE_SUCCESS("MYZD205","Device primary change success"),
        DEVICE_SECONDARY_SYNC_SUCCESS("MYZD206","Secondary Device Sync With Primary Success"),
        DEVICE_SESSION_DELETE("MYZD207","Device Session Deleted "),
        DEVICE_DELETE_SUCCESS("MYZD208","MFA Device Deleted"),
        OAUTH_ACCESS_GRANT_DELETE_SUCCESS("TPAPP200","Connected app deleted"),

        DEVICE_NOT_EXISTS("MYZD500","Device not exists for user"),
        DEVICE_NOT_ALLOWED_TO_DELETE("MYZD501","Not allowed to delete this device"),
        CURRENT_DEVICE_NOT_PRIMARY("MYZD502", "current device want to be primary to make this operation"),
        TEMPTOKEN_GENERATION_LIMIT_EXCEED("MYZD503", "More than allowed threshold Temptoken generated"),
        PASSWORD_LESS_SIGNIN_DISABLED("MYZD504", "Password less signin disabled"),
        MFA_MODE_MISSMATCH("MYZD505", "Mode not matched with primary device"),

        DPA_FAILED("DPA500","DPA Request failed"),
        ACTIVE_SESSION_DELETION_FAILED("SES500", "Active session deletion failed"),

        // security questions
        SECURITY_QUESTION_UPDATE_SUCCESS("SQ200", "Security Question Updated Successfully"),

        //ALLOWED IP
        ALLOWED_IP_ADDITION_SUCCESS("IP200", "Allowed IP address added Successfully"),
        ALLOWED_IP_UPDATION_SUCCESS("IP201", "Allowed IP address updated Successfully"),
        ALLOWED_IP_DELETION_SUCCESS("IP202", "Allowed IP address deleted Successfully"),
        ALLOWED_IP_ADDITION_FAILED("IP500", "Allowed IP address addition failed"),
        ALLOWED_IP_ALREADY_EXISTS("IP501", "IP address already exists in allowed IP list"),
        ALLOWED_IP_UPDATION_INVALID_IP("IP502", "From IP is not valid while updating IP address"),
        ALLOWED_IP_DELETION_FAILED("IP503", "Allowed IP address deletion failed"),

        // account apppassword
        APP_PASSWORD_CREATE_SUCCESS("AP200", "App Password generated successfully"),
        APP_PASSWORD_DELETION_SUCCESS("AP201", "App Password deleted successfully"),
        APP_PASSWORD_CREATION_FAILED("AP500", "App Password creation failed"),
        APP_PASSWORD_DELETION_FAILED("AP501", "App Password deletion failed"),
        APP_PASSWORD_DUPLICATE_CREATION("AP502", "App password already exists with this key label"),
        APP_PASSWORD_LIMIT_EXCEEDED("AP503", "App Password Limit Exceeded"),

        //Session
        DEVICE_LOGIN_DELETION_SUCCESS("DL200", "Device logins deleted successfully"),
        DEVICE_LOGIN_DELETION_FAILED("DL500", "Device logins deletion failed"),
        ACTIVE_SESSION_DELETION_SUCCESS("SES200", "Active session deleted successfully"),
        AUTHTOKEN_DELETION_SUCCESS("AT200", "Authtoken deleted successfully"),

        //connected account
        CONNECTED_APPS_DELETION_SUCCESS("CA200", "Connected Apps deleted successfully"),
        CONNECTED_APPS_DELETION_FAILED("CA500", "Connected Apps deletion failed"),

        // preference

        PREFERENCE_PHOTO_UPDATE_SUCCESS("PREF200", "Photo preference updated successfully"),

        PREFERENCE_DATE_INCORRRECT_FORMAT("PREF500", "Incorrect date format"),
        PREFERENCE_DATE_UPDATE_SUCCESS("PREF201", "Date preference updated successfully"),
        PREFERENCE_NEWSLETTER_UPDATE_SUCCESS("PREF202", "News letter preference updated successfully"),

        PREFERENCE_PWD_EXPIRY_NOTIFY_UPDATE_SUCCESS("PREF203", "Password expiry notification preference updated successfully"),
        /**
         * PREF500 is also the code of PREFERENCE_DATE_INCORRRECT_FORMAT a few lines above, so
         * these two preference failures differ only in constant and message.
         */
        PWD_EXPIRY_NOTIFY_PREFERENCE_BLOCKED("PREF500", "User not allowed to enabled password expiry notification preference"),

        // deactivate
        AUTHORIZED_WEBSITE_DELETION_SUCCESS("AW200", "Authorized website deleted successfully"),
        LINKED_ACCOUNT_DELETION_SUCCESS("LA200", "Linked account deleted successfully"),

        // close account
        CLOSE_ACCOUNT_SUCCESS("CA200", "Account closed successfully"),
        CLOSE_ACCOUNT_UNSUPPORTED_OPERATION("CA201", "Org user can not close his/her account"),
        CLOSE_ACCOUNT_FAILED("CA202", "Close account failed"),

        //Group
        GROUP_CREATION_SUCCESS("G200", "Group created successfully"),
        GROUP_DETAILS_UPDATE_SUCCESS("G201", "Group details updated successfully"),
        GROUP_DELETE_SUCCESS("G202", "Group deleted successfully"),
        GROUP_USER_NOT_ALLOWED("G500", "Current User can not create group"),
        GROUP_DELETION_FAILED("G501", "Group deletion failed"),

        // Group Invitations
        GROUP_INVITATIONS_SENT_SUCCESS("GI200", "Group invitation sent successfully"),
        GROUP_INVITE_ACCEPTED("GI201", "Group invitation accepted successfully"),
        GROUP_INVITE_REJECTED("GI202", "Group invitation rejected successfully"),
        GROUP_INVITE_ACCEPT_FAILED("GI500", "Group invitation accept failed"),
        GROUP_CURRENT_USER_CANNOT_INVITE("GI501", "Current User can not invite new members, Only group owner or moderator can invite"),

        // Group Photo
        GROUP_PHOTO_UPDATE_SUCCESS("GP200", "Group photo uploaded successfully"),
        GROUP_PHOTO_MIGRATION_MODE_SET("GP500", "Group photo invoked with migration mode header"),
        GROUP_PHOTO_UPLOAD_NOT_ALLOWED("GP501", "Only group admin or moderator can upload group photo"),
        GROUP_PHOTO_UPLOAD_FILE_SIZE_HUGE("GP502", "Group photo size must me less than 2MB"),
        GROUP_PHOTO_UPLOAD_INVALID_FILE_FORMAT("GP503", "Group photo file format not supported"),

        // Group Members
        GROUP_MEMBER_DELETE_SUCCESS("GM200", "Group member deleted successfully"),
        GROUP_MEMBER_ROLE_UPDATE_SUCCESS("GM201", "Group member role uploaded successfully"),
        GROUP_MEMBER_REINVITATED("GM202", "Group member reinvited successfully"),
        GROUP_MEMBER_INVITATION_DELETED("GM203", "Group member invition deleted successfully"),
        /**
         * Same message as GM200 but under the code GM204.
         */
        GROUP_MEMBER_DELETED("GM204", "Group member deleted successfully"),

        GROUP_MEMBER_CURRENT_USER_CANNOT_VIEW("GM500", "Only group members can view group information"),
        GROUP_MEMBER_NOT_PART("GM501", "The member whose role you are trying to change is not a part of this group"),
        GROUP_MEMBER_UNSUPPORTED_OPERATION("GM502", "Not supported operation"),
        GROUP_MEMBER_DOES_NOT_EXISTS("GM503", "No group member exists with the ZUID"),
        GROUP_MEMBER_NOT_EXISTS("GM504", "Group should have atleast one group member"),
        MAX_GROUP_MEMBER_LIMIT_REACHED("GM505", "Max Group member limit reached"),

        //Sms
        ONE_AUTH_SMS_SENT_SUCCESS("SMS200","One Auth link to mobile sent successfully"),
        ONE_AUTH_SMS_SEND_FAILED("SMS500","One Auth link to mobile send failed"),

        //General
        GENERAL_ERROR("G100","An Error Occured"),
        RESOURCE_EXCEPTION("G101","Resource Exception Occurred"),
        IAM_EXCEPTION("G102","IAM Exception Occurred"),
        DEVICES_LOGIN_DELETE_SUCCESS("DVL200","Device login deleted "),
        DATA_NOT_EXISTS("DATA500","Requested data not exists"),

        INVALID_CAPTCHA_USECASE("C400","Invalid Captcha usecase"),

        //KYC
        KYC_ADDED("KYC200", "KYC Added"),
        KYC_UPDATED("KYC201", "KYC Updated"),
        INVALID_KYC_ROLES("KYC202", "Invalid KYC Roles"),


        //domain
        DOMAIN_VERIFICATION_SUCCESS("DOMAIN100", "Domain verified"),
        DOMAIN_DELETE_SUCCESS("DOMAIN101", "Domain deleted"),

        INVALID_DOMAIN_VERIFICATION_CODE("DOMAIN500" , "Invalid domain verification code"),

        //Transaction Details
        USER_MAX_TRANSACTION_LIMIT_EXCEEDED("USERTN401", "User Maximum Transaction Limit Exceeded"),
        //Signup
        SIGNUP_NOT_ALLOWED("SIGNUP101", "Signup not allowed for this user"),
        MOBILE_LINKED_WITH_MANY_ACCOUNTS("SIGNUP102", "Mobile Number linked with too many accounts"),
        INVALID_COUNTRY_CODE("SIGNUP103", "Invalid Country Code"),
        PASSWORD_POLICY_NOT_MATCHED("SIGNUP104", "Password policy doesn't match"),
        ACCOUNT_MARKED_AS_SPAM("SIGNUP105", "Account marked as SPAM"),
        INVALID_SIGNUP_OTP("SIGNUP106", "Invalid Signup OTP entered"),
        USERNAME_ALREADY_EXISTS("SIGNUP107","User Name already exists"),
        USERNAME_MANDATORY("SIGNUP108", "User has not entered UserName which is mandatory"),
        SIGNUP_NOT_ALLOWED_FOR_PLUS_CHAR("SIGNUP109","Email cannot contain + character"),

        SIGNUP_SUCCESS("SIGNUP201", "Account created successfully"),
        SIGNUP_OTP_SENT_SUCCESS("SIGNUP202", "Account created successfully, OTP sent successfully"),

        // Mdm
        MDM_TOKEN_BLOCKED("MDM401", "MDM token blocked"),
        MDM_TOKEN_EXCLUDE_IP_RESTRICTION("MDM402", "Exclude IP check for MDM token users") ,

        MOBILE_SCREENNAME_NUMBER_ALREADY_EXISTS_FOR_ANOTER_USER("MLN500", "Mobile number mapped with different account try with different number"),
        MOBILE_SCREENNAME_CANNOT_HAVE_MFA_NUMBER("MLN501", "Cannot have mfa number as screen name"),
        MOBILE_SCREENNAME_EXISTS_IN_ANOTHER_DC("MLN502", "Mobile screen name already exists in another dc"),
        MOBILE_SCREENNAME_OTP_EXIRED("MLN503", "Otp exired please refresh and try agian"),
        MOBILE_SCREENNAME_ALREADY_EXISTS("MLN504", "Mobile screen name already exists"),
        MOBILE_SCREENNAME_OTP_SENT("MLN200", "Otp sent"),
        MOBILE_SCREENNAME_CONFIGURED("MLN201", "Mobile screen name configured successfully"),

        // JWT
        INVALID_JWT_TOKEN("JWT400", "Invalid JWT token"),
        INVALID_JWT_ALGORITHM("JWT401", "Invalid JWT algorithm"),
        INVALID_JWT_EMAILID("JWT402", "Invalid JWT emailid"),
        INVALID_JWT_ID("JWT403", "Invalid JWT Unique Identifier"),
        /**
         * The only JWT entry with an audit code, and it reuses both 1008 and the message of
         * INVALID_SAML_USER, so an audit code of 1008 alone does not show whether a SAML or a JWT
         * sign-in was rejected.
         */
        INVALID_JWT_USER("JWT404", "User is not part of the Org",1008),
        JWT_TIME_VALIDATION_FAILED("JWT405", "JWT time validation failed"),
        JWT_SIGNATURE_VERIFICATION_FAILED("JWT406", "JWT signature verification failed"),
        JWT_NO_SUCH_ORG("JWT407", "No such Organisation"),
        JWT_NO_SUCH_USER("JWT408", "No such User"),
        JWT_NOT_ENABLED("JWT409", "JWT not enabled"),

        JWT_GENERAL_ERROR("JWT500", "JWT Error While Processing"),
        /**
         * The semicolon ends the constant list; fields, constructors and getters follow, so any
         * new constant must be inserted before it.
         */
        UNAUTHORIZED_JWT_USER("JWT501", "User not allowed to sign-in via JWT");

        /**
         * Field initializers run before each constructor body, so these defaults are what a
         * constant keeps for any field its constructor does not assign; nothing in the enum writes
         * these fields after construction.
         */
        private String code = null;
        private String message = null;
        /**
         * -1 marks a constant declared without an audit code; e.g. INVALID_SECRET_KEY uses the
         * two-argument constructor, so its auditCode stays at this initial -1.
         */
        private int auditCode = -1;

        /**
         * Two-argument form: it never touches auditCode, which is how the -1 default survives for
         * constants declared with only a code and a message.
         */
        StatusCode(String code, String message) {
            this.code =code;
            this.message = message;
        }

        /**
         * Three-argument form: stores the given audit code as is, with no range or uniqueness
         * check, which is why values such as 1008 and 1025 can appear on two constants.
         */
        StatusCode(String code, String message,int auditCode) {
            this.code =code;
            this.message = message;
            this.auditCode = auditCode;
        }

        /**
         * Returns the string passed to the constructor, e.g. "IN102" for INVALID_PASSWORD; see the
         * enum comment for codes that are shared.
         */
        public String getCode() {
            return code;
        }

        /**
         * Returns -1 for constants built with the two-argument constructor and the given number
         * otherwise, e.g. 102 for INVALID_PASSWORD and 1000 for INVALID_DEVICE.
         */
        public int getAuditCode() {
            return auditCode;
        }

        /**
         * Returns the message exactly as declared, casing and any trailing space included, e.g.
         * "Invalid password" for INVALID_PASSWORD and "Device Session Deleted " for
         * DEVICE_SESSION_DELETE.
         */
        public String getMessage() {
            return message;
        }
    }

    // Maps the exception's error code to a status code; returns null for unmapped codes.
    public static StatusCode getStatusCode(IAMException ex) {
        // Starts as null and keeps that value on the default branch, which is how an unmapped
        // error code produces the null result.
        StatusCode code = null;
        // The unqualified case labels mean getErrorCodeObj() returns an enum, so a null return, or
        // a null ex, makes this switch throw NullPointerException before any case is tested.
        switch (ex.getErrorCodeObj()) {
        // Each case assigns one constant and breaks, e.g. an exception whose error code is O121
        // yields INVALID_PORTAL_ID, whose getCode() is "IN104" and getAuditCode() is 104.
        case O121:
            code = StatusCode.INVALID_PORTAL_ID;
            break;
        case OA114:
            code = StatusCode.DEVICE_REFRESHTOKEN_INACTIVE;
            break;
        // The targets come from several groups: U103 yields the signup entry USERNAME_MANDATORY
        // (code SIGNUP108), while U104 and U110 yield IN entries such as INVALID_PASSWORD with
        // code "IN102" and audit code 102.
        case U103:
            code = StatusCode.USERNAME_MANDATORY;
            break;
        case U104:
            code = StatusCode.INVALID_EMAIL;
            break;
        case U110:
            code = StatusCode.INVALID_PASSWORD;
            break;
        case SIGNUP101:
            code = StatusCode.SIGNUP_NOT_ALLOWED;
            break;
        // U130 has no statement of its own and falls through to the U142 assignment, so both error
        // codes yield SIGNUP_BLOCKED_FOR_EMAIL_DOMAIN.
        case U130:
        case U142:
            code = StatusCode.SIGNUP_BLOCKED_FOR_EMAIL_DOMAIN;
            break;
        case U131:
            code = StatusCode.SIGNUP_NOT_ALLOWED_FOR_PLUS_CHAR;
            break;
        case U112:
            code = StatusCode.ZOHO_EMAIL_ID_CANT_ADD;
            break;
        case U106:
            code = StatusCode.EMAIL_ADDRESS_ALREADY_EXISTS;
            break;
        // Z112 yields USER_EXISTS_IN_ANOTHER_DC, whose code U400 was declared without an audit
        // code, so getAuditCode() on the result returns -1.
        case Z112:
            code = StatusCode.USER_EXISTS_IN_ANOTHER_DC;
            break;
        case U116:
            code = StatusCode.INVALID_MOBILE;
            break;
        case ZCC100:
            code = StatusCode.INVALID_COUNTRY_CODE;
            break;
        // Any error code other than the fourteen listed above ends here with code still null.
        default:
            break;
        }
        // A null result means no mapping, not success; a caller must check for it before calling
        // getCode() or the other getters, or Java throws NullPointerException.
        return code;
    }
}
