/*
 * Collects the constants that the accounts module shares: cookie and request key names, numeric
 * codes that enums map to and from stored integers, identity provider defaults, role-to-URL
 * permissions, org type details and template paths. Many enums pair each constant with an int or
 * string code and offer a static lookup that scans values() and returns null, or a fixed fallback
 * constant, when nothing matches. Several values come from AccountsConfiguration or
 * AppConfiguration. Some are read once while an enum initialises, such as topic names, logo paths
 * and template file paths, and others on every call, such as provider URLs, scopes and service
 * settings. OAuth2ProviderConstants reaches client credentials by turning its own name into an
 * OAuthProvider constant and asking FSConsumerUtil for that provider's FSConsumerInterface.
 * SystemRolesVsURL.validateRole checks a request against URL sets that each role builds in its
 * constructor.
 */
package com.zoho.accounts.internal.util;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OAuthTokenManager;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.internal.fs.FSConsumerInterface;
import com.zoho.accounts.internal.fs.FSConsumerUtil;
import com.zoho.accounts.internal.fs.HandleADPData;
import com.zoho.accounts.internal.fs.HandleAppleData;
import com.zoho.accounts.internal.fs.HandleAzureData;
import com.zoho.accounts.internal.fs.HandleBaiduData;
import com.zoho.accounts.internal.fs.HandleDoubanData;
import com.zoho.accounts.internal.fs.HandleFacebookData;
import com.zoho.accounts.internal.fs.HandleGAPPSData;
import com.zoho.accounts.internal.fs.HandleGoogleData;
import com.zoho.accounts.internal.fs.HandleIndustryCloudData;
import com.zoho.accounts.internal.fs.HandleIntuitData;
import com.zoho.accounts.internal.fs.HandleLinkedinData;
import com.zoho.accounts.internal.fs.HandleQQData;
import com.zoho.accounts.internal.fs.HandleSlackData;
import com.zoho.accounts.internal.fs.HandleTQData;
import com.zoho.accounts.internal.fs.HandleTwitterData;
import com.zoho.accounts.internal.fs.HandleWeChatData;
import com.zoho.accounts.internal.fs.HandleWeiboData;
import com.zoho.accounts.internal.fs.HandleYahooData;
import com.zoho.accounts.webclient.util.WebClientUtil;
import com.zoho.resource.util.RESTUtil;

import freemarker.template.ObjectWrapper;
import freemarker.template.SimpleHash;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**
 * Works only as a namespace and declares no methods to implement. Every field is implicitly public
 * static final, and every member type is implicitly public and static, so nested classes such as
 * Cookies or MailQueueStatus are reached as AccountsInternalConst.X without any instance.
 */
public interface AccountsInternalConst
{
	  /**
	   * The String and int fields here are compile-time constants, so javac copies their values
	   * into each class that reads them; after changing one, every class that uses it must be
	   * recompiled or it keeps the old value.
	   */
	  public static final String TICKET_POOL_NAME = "ticket";
	  public static final String ACCOUNTS_SERVER_CONTEXT = "accounts";
	  public static final String STATIC_SERVER_CONTEXT = "iam";
	  public static final String ANTISPAM_STATUS = "antispamStatus";
	  public static final String TMP_SCOPE_COOKIE_NAME = "_scp_tmp";
	  public static final String RECOVERY_SECRET_KEYLABEL = "recovery_secret";
	  public static final String GOOGLE_OPENID_PREFIX = "Google-";
	  public static final String LOGIN_STATUS_SUCCESS = "success";
	  public static final String LOGIN_STATUS_FAILURE = "failure";
	  /**
	   * getStartsWithCookies returns this name in a list of its own, kept apart from the exact
	   * names that getCookies returns.
	   */
	  public static final String TMP_TOKEN_COOKIE_NAME = "_iamtt";
	  public static final String MOBILE_OAUTH_CLIENT = "_mobile_app_clientid";
	  public static final String MOBILE_OAUTH_TMPTOKEN = "_mobile_app_acc_token";
	  public static final String ZUID_TMP_USER = "system_zuid";
	  public static final int LOGIN_VIA_WEB = 1;
	  public static final int AUTHENTICATE_VIA_VERIFY_PASSWORD = 2;
	  public static final int AUTHENTICATE_VIA_VERIFY_APPPASSWORD = 3;
	  public static final String IAM_EXO_PROPERTY = "IAM_EXO_PROPERTY";
	  public static final String OTP_SIGNIN_PROPERTY = "IAM_OTP_SIGNIN_PREF";
	  public static final String PASSWORD_CONFIRMATION_COOKIE = "_iampt";
	  public static final String LOGIN_IDENTITY_COOKIE = "_z_identity";
	  public static final int MAX_USERS_LIMIT = 500;
	  public static final String IAM_REMEMBER_COOKIE = "_imtrem";
	  public static final String MOBILEAPP_CLIENT_ID_PARAM_NAME = "IAM_CID";
	  public static final String APP_REQUEST_COOKIE_NAME = "_app_Request";
	  public static final String GT_SEC_COOKIE_NAME = "gt_sec";
	  public static final String GA_ID_COOKIE_NAME = "ga_id";
	  public static final String GT_HASH_COOKIE_NAME = "gt_hash";
	  public static final String ROOK_COOK = "rook_cook";
	  public static final String YU_REG_DATA = "yu_reg_data";
	  public static final String IAM_EXO_CREATED_TIME = "IAM_EXO_CREATED_TIME";
	  public static final int DEVICE_AUTH_TIMEOUT = 120000;
	  public static final String ACCOUNTS_EAR_SECRET_LABEL = "accounts.ear.secret.label";
	  public static final String LOCALIZED_MESSAGE = "localized_message";
	  public static final String CODE = "code";
	  public static final String MYZOHO_VERSION_2_0 = "2.0";
	  /**
	   * CertificateType.getFolderPath uses this value as the first segment of every certificate
	   * path, giving for example "CERTIFICATE/iso27001/".
	   */
	  public static final String CERTIIFCATE = "CERTIFICATE";
	  public static final String REFERRER_POLICY_HEADER_NAME = "Referrer-Policy";
	  public static final String REFERRER_POLICY_ORIGIN = "origin";
	  /**
	   * validateRole passes this exact string to HttpServletRequest.isUserInRole when it checks
	   * the IAMServiceAdmin entry, so the container's role name must match it character for
	   * character.
	   */
	  public static final String IAM_ADMIN = "IAMAdmininistrator";
	  public static final String IAM_SUPPORT_ADMIN = "IAMSupportAdmin";
	  public static final String USECASE_SCREEN_NAME = "screen_name";
	  public static final String IAMAUTHTOKEN = "IAMAUTHTOKEN";

	  public static final String TMP_AUTHTOKEN = "temp_authtoken";

	  public static final String ZUID_KEY = "zuid";
	  public static final String PREF_OPTION_KEY = "prefoption";
	  public static final String MOBILE_NO_KEY = "mobileno";
	  public static final String VCID_KEY = "vcid";
	  public static final String REMEMBER_KEY = "remember";
	  public static final String VC_COUNTER_KEY = "vcCounter";
	  public static final String RC_COUNTER_KEY = "rcCounter";
	  public static final String REMAINING_PASS_EXP_KEY = "remainingDaysForPasswordExpiry";
	  public static final String IS_TFA_SUCCESS_CURR_SESSION_KEY = "isTFASuccessForCurrentSession";
	  public static final String SERVICE_NAME_KEY = "servicename";
	  public static final String SERVICE_URL_KEY = "serviceurl";
	  public static final String IS_SIGN_IN_KEY = "issignup";
	  public static final String REFERER_KEY = "referer";
	  public static final String SIGNIN_STATUS_KEY = "signin_status";
	  public static final String WMS_ID_KEY = "wms_id";
	  public static final String MFA_SECRET_KEY = "mfa_secret";
	  public static final String CHALLENGE = "challenge";
	  public static final String KEYHANDLE = "keyhandle";
	  public static final String APPID = "appId";
	  public static final String CLIENTDATA = "clientData";
	  public static final String PUBLICKEY = "public_key";
	  public static final String IS_AJAX_KEY = "isajax";
	  public static final String ENFORCEMENT_MISMATCH = "enforcement.mismatch";
	  public static final String IS_OPENID_REDIRECT_KEY = "openid";
	  public static final long VALID_PERIOD = 94670778000L;

	  
	  /**
	   * Holds the cookie-name lists; both methods are static and keep no state between calls.
	   */
	  public static class Cookies 
	  {
	  	  /**
	  	   * Builds a fresh ArrayList on each call, so a caller may add or remove names without
	  	   * affecting the next caller. It returns 18 names in a fixed order. The three taken from
	  	   * AccountsConfiguration are read through toStringValue on every call rather than cached
	  	   * here.
	  	   */
	  	  public static List<String> getCookies()
	  	  {
	  		  List<String> cookies = new ArrayList<>();
	  		  
	  		  cookies.add(AccountsConfiguration.REAUTH_COOKIE_NAME.toStringValue());		  		 
	  		  cookies.add(TMP_SCOPE_COOKIE_NAME);
	  		  // Literal names like this one have no matching constant in the interface, so
	  		  // renaming such a cookie means editing this list directly.
	  		  cookies.add("fs_tmpcook");
	  		  cookies.add(MOBILE_OAUTH_TMPTOKEN);
			  cookies.add("tfa_ac");
	  		  cookies.add(MOBILE_OAUTH_CLIENT);
	  		  cookies.add("stateless_auth");
	  		  cookies.add("_iamadt");
	  		  cookies.add(LOGIN_IDENTITY_COOKIE);
	  		  cookies.add(GT_SEC_COOKIE_NAME);
	  		  cookies.add(GA_ID_COOKIE_NAME);
	  		  cookies.add(GT_HASH_COOKIE_NAME);
	  		  cookies.add("_mobile_app_sign_in");
	  		  cookies.add(AccountsConfiguration.IAM_ADT_COOKIE_NAME.toStringValue());
	  		  cookies.add(AccountsConfiguration.IAM_BDT_COOKIE_NAME.toStringValue());
	  		  cookies.add(ROOK_COOK);
	  		  cookies.add("clientnativeauthtoken");
	  		  cookies.add("IAMauth_mobile");	  		  
	  		  return cookies;
	  	  }
	  	/**
	  	 * Returns a new one-element list on each call, so callers may change it freely.
	  	 */
	  	public static List<String> getStartsWithCookies()
	  	{
	  		List<String> startsWithCookies = new ArrayList<>();
	  		startsWithCookies.add(TMP_TOKEN_COOKIE_NAME);
	  		return startsWithCookies;
	  		  		  
	  	} 
	  }
	 
	  /**
	   * Each role carries a type number used by valuesOf and a priority. SelfUser through
	   * IAMAdmininistrator use equal numbers 0 to 4. SystemRole and NoUser are built by the
	   * no-argument constructor and keep -1 for both.
	   */
	  public static enum ResourceAccessRoles
	  {
	    SystemRole, NoUser,SelfUser(0,0), OrgAdmin(1,1), SuperAdmin(2,2), IAMPartnerAdmin(3,3),IAMAdmininistrator(4,4);

	    /**
	     * These -1 starting values survive only for constants built with the no-argument
	     * constructor; the two-argument constructor overwrites both.
	     */
	    private int roleType = -1;
	    private int rolePriority = -1;
	    

	    public int getRoleType()
	    {
	      return this.roleType;
	    }
	    public int getRolePriority()
	    {
	    	return this.rolePriority;
	    }
	    

	    /**
	     * Scans values() in declaration order and returns the first match, so valuesOf(-1) gives
	     * SystemRole and can never give NoUser. A number with no match, such as 7, gives null,
	     * which callers must check.
	     */
	    public static ResourceAccessRoles valuesOf(int roleType)
	    {
	      ResourceAccessRoles[] values = values();
	      for (ResourceAccessRoles type : values) {
	        if (type.getRoleType() == roleType) {
	          return type;
	        }
	      }
	      return null;
	    }

	    /**
	     * Matches the exact, case-sensitive constant name: contains("OrgAdmin") is true,
	     * contains("orgadmin") is false, and a null role is false because equals(null) is false.
	     */
	    public static boolean contains(String role)
	    {
	      ResourceAccessRoles[] arrayRoles = values();
	      for (ResourceAccessRoles type : arrayRoles) {
	        if (type.name().equals(role)) {
	          return true;
	        }
	      }
	      return false;
	    }

		/**
		 * Used by SystemRole and NoUser; it assigns nothing, so both keep the field start values
		 * of -1.
		 */
		private ResourceAccessRoles() {
			
		}
		
		private ResourceAccessRoles(int op,int pr) {
			this.roleType=op;
			this.rolePriority=pr;
		}
	  }

	  /**
	   * Pairs each policy with an integer held in policyValue and read through getValue.
	   */
	  public static enum AllowedPolicies  {
		 
		  MAX_USERS(50000),
		  ALWAYS_SECURE_ACCESS(2);
		  
		  int policyValue;
		
		  private AllowedPolicies(int value) {
			policyValue = value;
		}
		  
		  public int getValue() {
			return this.policyValue;
		  }
	  }

	  /**
	   * Declaration order differs from the stored numbers (OAUTH is listed first but stores 2), so
	   * conversions must go through getScopeAsInt and getScopeType, never ordinal().
	   */
	  public static enum ScopeType
	  {
	    OAUTH(2), AUTHTOKEN(0), ISCTICKET(1),APIKEY(3),GROUPSCOPE(4),OEMBED(5);

	    private int dbType = 0;

	    private ScopeType(int dbtype) {
	      this.dbType = dbtype;
	    }

	    public int getScopeAsInt() {
	      return this.dbType;
	    }

	    /**
	     * Maps a stored number back to its constant, so 4 gives GROUPSCOPE; numbers outside 0 to 5
	     * give null.
	     */
	    public static ScopeType getScopeType(int dbType) {
	      for (ScopeType s : values()) {
	        if (s.getScopeAsInt() == dbType) {
	          return s;
	        }
	      }
	      return null;
	    }
	  }

	  /**
	   * A plain holder of int codes; as a member of an interface it is implicitly static and needs
	   * no outer instance.
	   */
	  public class MailQueueStatus
	  {
	    public static final int PENDING = 0;
	    public static final int SENT = 1;
	    public static final int FAILED = 2;
	  }

	  /**
	   * The audit codes 0 to 7 equal the declaration order, but each is stored explicitly, so
	   * reordering the constants does not change getOpTypeAsInt.
	   */
	  public static enum SORGAndAppAccountAuditOperation
	  {
	    SORG_CREATION(0), SORG_DELETION(1), APPACC_CREATION(2), APPACC_DELETION(3), SORG_MEMBER_CREATION(4), SORG_MEMBER_DELETION(5), APPACC_MEMBER_CREATION(6), APPACC_MEMBER_DELETION(7);

	    private int opType = 0;

	    private SORGAndAppAccountAuditOperation(int optype) {
	      this.opType = optype;
	    }

	    public int getOpTypeAsInt() {
	      return this.opType;
	    }
	  }

	  /**
	   * MAIL is 0 and SMS is 1 through getIntValue; no reverse lookup from number to constant is
	   * offered here.
	   */
	  public static enum Notify
	  {
	    MAIL(0), SMS(1);

	    private int value = 0;

	    private Notify(int val) {
	      this.value = val;
	    }

	    public int getIntValue() {
	      return this.value;
	    }
	  }

	  
	  /**
	   * The constant names are lowercase, so name() yields strings such as "remote_token"
	   * directly, and the built-in valueOf accepts only those exact lowercase spellings.
	   */
	  public static enum OAuthProfile
	  {
	    code, zacode, token, client,remote_token,update_scopes;
	  }

	  /**
	   * Codes are 0, 1 and 4, so 2 and 3 belong to no constant.
	   */
	  public static enum UserMobileMode
	  {
	    RECOVERY_NUMBER(0), TFA_NUMBER(1), UNVERIFIED_SIGNUP_NO(4);

	    private int mobileScreenNameType = 0;

	    private UserMobileMode(int type) {
	      this.mobileScreenNameType = type;
	    }

	    public int getValue() {
	      return this.mobileScreenNameType;
	    }

	    /**
	     * This int overload sits beside the enum's built-in valueOf(String); valueOf(2) or
	     * valueOf(3) returns null because no constant holds those codes.
	     */
	    public static UserMobileMode valueOf(int typeVal) {
	      UserMobileMode[] values = values();
	      for (UserMobileMode type : values) {
	        if (type.getValue() == typeVal) {
	          return type;
	        }
	      }
	      return null;
	    }
	  }

	  /**
	   * Each SMS use case carries a numeric code, a short prefix shared by its resend and call
	   * variants, and an i18n message key. Codes run 0 to 16 and then 19 to 26, so 17 and 18 match
	   * no constant.
	   */
	  public static enum MobileSMSUseCase
	  {
	    signup(0, "su", "IAM.ZOHO.SIGNUP.VERIFICATION.MSG"), signup_resend(1, "su", "IAM.ZOHO.SIGNUP.VERIFICATION.MSG"), blockunconfirmed(2, "bu"), blockunconfirmed_resend(3, "bu"), blockunconfirmed_update(4, "bu"), tfa_verify(5, "tfav"), tfa_verify_resend_sms(6, "tfav"), tfa_verify_resend_call(7, "tfav"), tfa_setup(8, "tfas"), tfa_setup_resend(9, "tfas"), tfa_setup_call(10, "tfas"), tfa_setup_resend_call(11, "tfas"), recovery(12, "rc"), recovery_resend(13, "rc"), profile_add_mobile(14, "pam"), profile_add_mobile_resend(15, "pam"), 
	    userapi_send_code(16, "uam"), signup_update(19, "su"), 
	    add_mobile_screen_name(20, "msn"), signin(21, "si", "IAM.ZOHO.SIGNIN.VERIFICATION.MSG"), custom_message(22, "cm"), fp(23, "fp"), fp_resend(24, "fp"), signin_resend(25,"si","IAM.ZOHO.SIGNIN.VERIFICATION.MSG"),add_mobile_screen_name_resend(26,"msn");

	    private int value = 0;

	    /**
	     * Constants built with only a code and a prefix keep this general key; signup,
	     * signup_resend, signin and signin_resend replace it through the three-argument
	     * constructor.
	     */
	    private String i18Message = "IAM.ZOHO.NEW.GENERAL.VERIFICATION.MSG";
	    private String prefix;
	    /**
	     * Leaves prefix null and keeps the general message key.
	     */
	    private MobileSMSUseCase(int val) {
	      this.value = val;
	    }

	    private MobileSMSUseCase(int val, String prefix) {
	      this.value = val;
	      this.prefix = prefix;
	    }

	    /**
	     * Delegates to the two-argument constructor first and only then overwrites the default
	     * key, so code and prefix are set the same way in both paths.
	     */
	    private MobileSMSUseCase(int val, String prefix, String i18Message) {
	      this(val, prefix);
	      this.i18Message = i18Message;
	    }

	    public int getIntValue() {
	      return this.value;
	    }

	    public String getPrefix() {
	      return this.prefix;
	    }
	    
	    /**
	     * Returns true for every use case except the three tfa_verify variants (codes 5, 6 and 7),
	     * so recovery gives true and tfa_verify_resend_sms gives false. It compares codes rather
	     * than identity, so any two constants sharing a code would be treated alike.
	     */
	    public boolean isPhoneAddOperation()
	    {
	    	    return this.value != MobileSMSUseCase.tfa_verify.getIntValue() && this.value != MobileSMSUseCase.tfa_verify_resend_call.getIntValue() && this.value != MobileSMSUseCase.tfa_verify_resend_sms.getIntValue();
	    }

	    /**
	     * True for the three call variants: tfa_setup_call, tfa_setup_resend_call and
	     * tfa_verify_resend_call.
	     */
	    @Deprecated
	    public boolean isCallOperation()
	    {
	      return this.value == MobileSMSUseCase.tfa_setup_call.getIntValue() || this.value == MobileSMSUseCase.tfa_setup_resend_call.getIntValue() || this.value == MobileSMSUseCase.tfa_verify_resend_call.getIntValue();
	    }

	    /**
	     * True for ten constants: the four tfa setup and verify resends (by SMS and by call),
	     * signup_resend, recovery_resend, fp_resend, profile_add_mobile_resend, signin_resend and
	     * add_mobile_screen_name_resend. blockunconfirmed_resend is not among them and reports
	     * false.
	     */
	    public boolean isResendOperation() {
	      return (this.value == MobileSMSUseCase.tfa_setup_resend.getIntValue()) || (this.value == MobileSMSUseCase.tfa_setup_resend_call.getIntValue()) || (this.value == MobileSMSUseCase.tfa_verify_resend_call.getIntValue()) || (this.value == MobileSMSUseCase.signup_resend.getIntValue()) || (this.value == MobileSMSUseCase.tfa_verify_resend_sms.getIntValue()) || (this.value == MobileSMSUseCase.recovery_resend.getIntValue()) || (this.value == MobileSMSUseCase.fp_resend.getIntValue()) || 
	        (this.value == MobileSMSUseCase.profile_add_mobile_resend.getIntValue())  || (this.value == signin_resend.getIntValue()) || (this.value == add_mobile_screen_name_resend.getIntValue());
	    }

	    /**
	     * True for nine constants: the four tfa_setup variants, signup and signup_resend,
	     * profile_add_mobile and its resend, and add_mobile_screen_name.
	     * add_mobile_screen_name_resend and signup_update report false.
	     */
	    public boolean isSetupOperation()
	    {
	      return (this.value == MobileSMSUseCase.tfa_setup.getIntValue()) || (this.value == MobileSMSUseCase.tfa_setup_call.getIntValue()) || (this.value == MobileSMSUseCase.signup.getIntValue()) || (this.value == MobileSMSUseCase.signup_resend.getIntValue()) || (this.value == MobileSMSUseCase.tfa_setup_resend.getIntValue()) || 
	        (this.value == MobileSMSUseCase.tfa_setup_resend_call.getIntValue()) || (this.value == MobileSMSUseCase.profile_add_mobile.getIntValue()) || (this.value == MobileSMSUseCase.add_mobile_screen_name.getIntValue()) || (this.value == MobileSMSUseCase.profile_add_mobile_resend.getIntValue());
	    }

	    /**
	     * Formats this use case's key for the given locale and passes two more arguments: the
	     * setup value for the locale's language and the temporary-token validity as an int. A null
	     * locale fails at getLanguage with NullPointerException.
	     */
	    public String getMessage(Locale local)
	    {
	      return I18NUtil.getMessage(local, this.i18Message, com.adventnet.iam.internal.Util.getSetup(local.getLanguage()), AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue());
	    }
	  }

	  public static enum DeviceAuthMode
	  {
	    recovery(0), mfa(1),passwordless(2);

	    private int value = 0;

	    private DeviceAuthMode(int val) {
	      this.value = val;
	    }

	    public int getIntValue() {
	      return this.value;
	    }

	    /**
	     * Returns null for any number outside 0 to 2, so callers must handle a missing mode.
	     */
	    public static DeviceAuthMode getDeviceAuthMode(int modeNum) {
	      DeviceAuthMode[] modes = values();
	      for (DeviceAuthMode mode : modes) {
	        if (modeNum == mode.getIntValue()) {
	          return mode;
	        }
	      }
	      return null;
	    }
	  }

	  public static enum BioType
	  {
	    NoBIO(0), TouchID(1), FaceID(2);

	    private int value = 0;

	    private BioType(int val) {
	      this.value = val;
	    }

	    public int getIntValue() {
	      return this.value;
	    }

	    /**
	     * Treats only 0 as "nobio"; every other number, including unknown ones like 7 or -1,
	     * becomes "bio". isBio below accepts only 1 and 2, so getBioType(7) is "bio" while
	     * isBio(7) is false.
	     */
	    public static String getBioType(int biotype)
	    {
	      if (biotype == 0) {
	        return "nobio";
	      }
	      return "bio";
	    }

	    /**
	     * Uses the literal codes of TouchID and FaceID rather than getIntValue, so changing either
	     * code means changing this check as well.
	     */
	    public static boolean isBio(int bioType)
	    {
	      if ((bioType == 1) || (bioType == 2)) {
	        return true;
	      }
	      return false;
	    }
	  }

	  public static enum DevicePrefOption
	  {
	    push(0), scanqr(1), totp(2);

	    private int value = 0;

	    private DevicePrefOption(int val) {
	      this.value = val;
	    }

	    public int getValue() {
	      return this.value;
	    }

	    /**
	     * Unlike the null-returning lookups above, an unknown code falls back to push, so
	     * valueOf(9) returns push. The built-in valueOf(String) still throws
	     * IllegalArgumentException for an unknown name.
	     */
	    public static DevicePrefOption valueOf(int val) {
	      DevicePrefOption[] modes = values();
	      for (DevicePrefOption mode : modes) {
	        if (val == mode.getValue()) {
	          return mode;
	        }
	      }
	      return push;
	    }
	  }

	  /**
	   * Links each stored preference number to the AccountsConstants.AuthModes value it stands
	   * for, read through getAuthMode.
	   */
	  public static enum SigninPreference
	  {
	    password(0, AccountsConstants.AuthModes.password ),
	    device(1,AccountsConstants.AuthModes.mzadevice );
	    
	    private int value = 0;
	    private AccountsConstants.AuthModes authMode;
	    
	    private SigninPreference(int val, AccountsConstants.AuthModes authMode) {
	    	this.value = val;
	    	this.authMode = authMode;
	    }
	    public int getIntValue() {
	    	return this.value;
	    }
	    public AccountsConstants.AuthModes getAuthMode() {
			return authMode;
		}
	    /**
	     * Returns null for numbers other than 0 and 1; the built-in valueOf(String) stays
	     * available beside this overload.
	     */
	    public static SigninPreference valueOf(int value) {
	    	final SigninPreference[] prefs = SigninPreference.values();
	    	for(final SigninPreference pref : prefs) {
	    		if(pref.getIntValue() == value) {
	    			return pref;
	    		}
	    	}
	    	return null;
	    }
	    
	    
	  }

	  /**
	   * Plain int codes, with COMPLETED at 0 and the steps INVOKED to REDIRECTED_TO_IDP numbered 1
	   * to 4.
	   */
	  public class RegistrationAuditStatus
	  {
	    public static final int COMPLETED = 0;
	    public static final int INVOKED = 1;
	    public static final int USERNAME_AVAIL_CHECKED = 2;
	    public static final int FORM_SUBMITTED = 3;
	    public static final int REDIRECTED_TO_IDP = 4;
	  }

	  public static enum OrgPolicy
	  {
	    PASSWORD_SYNC_REDIRECT_URL;

	    private OrgPolicy() {
	    }

	    /**
	     * Returns the constant name itself, so renaming PASSWORD_SYNC_REDIRECT_URL changes the
	     * value that dbValue returns.
	     */
	    public String dbValue() {
	      return name();
	    }
	  }

	  /**
	   * Codes do not follow declaration order (PREANNOUNCEMENT is 5, OPTIONAL is 0), so
	   * conversions go through getType and valueOf(int).
	   */
	  public static enum AppAnnouncementType
	  {
	    PREANNOUNCEMENT(5), ONETIMEANNOUNCEMENT(2), MANDATORY(1), OPTIONAL(0), WMS(3), EVERY_TIME_MANDATORY(4);

	    private int type;

	    private AppAnnouncementType(int value) {
	      this.type = value;
	    }

	    public int getType() {
	      return this.type;
	    }

	    /**
	     * Returns null for numbers outside 0 to 5.
	     */
	    public static AppAnnouncementType valueOf(int typeVal) {
	      AppAnnouncementType[] values = values();
	      for (AppAnnouncementType type : values) {
	        if (type.getType() == typeVal) {
	          return type;
	        }
	      }
	      return null;
	    }

	    /**
	     * Returns a new four-element array on each call, so callers may reorder or overwrite it.
	     * The order is EVERY_TIME_MANDATORY, ONETIMEANNOUNCEMENT, MANDATORY, OPTIONAL, and
	     * PREANNOUNCEMENT and WMS are left out.
	     */
	    public static AppAnnouncementType[] postAnnouncementsInOrder() {
	      AppAnnouncementType[] types = new AppAnnouncementType[4];
	      types[0] = EVERY_TIME_MANDATORY;
	      types[1] = ONETIMEANNOUNCEMENT;
	      types[2] = MANDATORY;
	      types[3] = OPTIONAL;
	      return types;
	    }
	  }

	  public static enum TotpType
	  {
	    totp(0), oneauth(1);

	    private int value = 0;

	    private TotpType(int val) {
	      this.value = val;
	    }

	    public int getIntValue() {
	      return this.value;
	    }

	    /**
	     * Returns null for codes other than 0 and 1.
	     */
	    public static TotpType getTotpType(int modeNum) {
	      TotpType[] modes = values();
	      for (TotpType mode : modes) {
	        if (modeNum == mode.getIntValue()) {
	          return mode;
	        }
	      }
	      return null;
	    }
	  }

	  public static enum AppAnnouncementStatus
	  {
	    VISITED(0), SKIPPED(1), USED(2), REMINDMELATER(3), UNVISITED(4), NOTIFIED(5);

	    private int type;

	    private AppAnnouncementStatus(int value) {
	      this.type = value;
	    }

	    public int getType() {
	      return this.type;
	    }

	    /**
	     * Codes 0 to 5 follow declaration order; an unknown status gives null.
	     */
	    public static AppAnnouncementStatus getAppAnnouncementStatus(int status) {
	      AppAnnouncementStatus[] values = values();
	      for (AppAnnouncementStatus appAnnouncementStatus : values) {
	        if (appAnnouncementStatus.getType() == status) {
	          return appAnnouncementStatus;
	        }
	      }
	      return null;
	    }
	  }

	  public static enum TFARecoveryPreference
	  {
	    SAVE_TEXT, PRINT_CODES, EMAIL;

	    /**
	     * Returns name(), such as "PRINT_CODES", so the constant names themselves are the values
	     * callers receive.
	     */
	    public String getValue() {
	      return name();
	    }
	    private TFARecoveryPreference(){};
	  }

	  /**
	   * Each mode exposes its lowercase text through getValue; no lookup from text back to
	   * constant is offered.
	   */
	  public static enum FilterValidate
	  {
	    REQUIRED("required"), OPTIONAL("optional"), NONE("none");

	    private String operation = null;

	    private FilterValidate(String oper) {
	      this.operation = oper;
	    }

	    public String getValue() {
	      return this.operation;
	    }
	  }

	  public static enum ZIDEntities
	  {
	    USER(0), ACCOUNT(1), APPACCOUNT(2);

	    private int value = 0;

	    private ZIDEntities(int value) {
	      this.value = value;
	    }

	    public int getValue() {
	      return this.value;
	    }
	  }

	  /**
	   * OAuthProvider tags each provider with one of these: twitter with OAUTH1, icloud with
	   * CUSTOM, and the rest with OAUTH2.
	   */
	  public static enum Protocol
	  {
	    OAUTH1, OAUTH2, CUSTOM;
	  }

	  /**
	   * Each constant holds four built-in defaults: authorize URL, token URL, user-data URL and
	   * scope list. Every getter builds a configuration key from the lowercased constant name plus
	   * a fixed suffix and passes the built-in value as the default, so GOOGLE's authorize URL is
	   * looked up under "google.oauth2.url". A few constants override a parameter name or the
	   * response type in their own bodies.
	   */
	  public static enum OAuth2ProviderConstants
	  {
	    FACEBOOK("https://www.facebook.com/dialog/oauth", "https://graph.facebook.com/oauth/access_token", "https://graph.facebook.com", "email"), 
	    GOOGLE("https://accounts.google.com/o/oauth2/auth", "https://accounts.google.com/o/oauth2/token", "https://www.googleapis.com/oauth2/v3/userinfo", "email profile"), 
	    GAPPS("https://accounts.google.com/o/oauth2/auth", "https://accounts.google.com/o/oauth2/token", "https://www.googleapis.com/oauth2/v3/userinfo", "email profile"), 
	    LINKEDIN("https://www.linkedin.com/oauth/v2/authorization", "https://www.linkedin.com/oauth/v2/accessToken", "https://api.linkedin.com/v2/me", "r_liteprofile r_emailaddress"), 
		WEIBO("https://api.weibo.com/oauth2/authorize", "https://api.weibo.com/oauth2/access_token", "https://api.weibo.com/2/users/show.json", "email"),
	    
		BAIDU("https://openapi.baidu.com/oauth/2.0/authorize", "https://openapi.baidu.com/oauth/2.0/token", "https://openapi.baidu.com/rest/2.0/passport/users/getInfo", "basic"),
		QQ("https://graph.qq.com/oauth2.0/authorize", "https://graph.qq.com/oauth2.0/token", "https://graph.qq.com/user/get_user_info", "get_user_info"),
		AZURE("https://login.windows.net/common/oauth2/authorize", "https://login.windows.net/common/oauth2/token", "https://management.core.windows.net/api/account/userinfo", "email"),
	    DOUBAN("https://www.douban.com/service/auth2/auth", "https://www.douban.com/service/auth2/token", "https://api.douban.com/v2/user/~me", "douban_basic_common"),
		YAHOO("https://api.login.yahoo.com/oauth2/request_auth", "https://api.login.yahoo.com/oauth2/get_token", "https://api.login.yahoo.com/openid/v1/userinfo", "sdpp-w"),
		/**
		 * Overrides only the client ID parameter name; every other method keeps the enum-wide
		 * behaviour.
		 */
		WECHAT("https://open.weixin.qq.com/connect/qrconnect", "https://api.weixin.qq.com/sns/oauth2/access_token", "https://api.weixin.qq.com/sns/userinfo", "snsapi_login") {

			@Override
			public String getClientIDParamName() {
				return "appid";
			}
			
		},
		
		/**
		 * Sends scopes under "user_scope" instead of "scope"; its default scope list is
		 * comma-separated, whereas the other constants separate scopes with spaces.
		 */
		SLACK("https://slack.com/oauth/v2/authorize", "https://slack.com/api/oauth.v2.access", "https://slack.com/api/users.identity", "identity.basic,identity.avatar,identity.email") {
		 	@Override
			public String getScopeParamName() {
				return "user_scope";
			}
		},
		/**
		 * Asks for "code id_token" as the response type, whereas the other constants get "code"
		 * from getResponseType.
		 */
		APPLE("https://appleid.apple.com/auth/authorize", "https://appleid.apple.com/auth/token", "https://slack.com/api/users.identity", "email name") {
		@Override
		public String getResponseType() {
			return "code id_token";
		}
		},

		INTUIT("https://appcenter.intuit.com/connect/oauth2" ,
				"https://oauth.platform.intuit.com/oauth2/v1/tokens/bearer",
				"https://sandbox-accounts.platform.intuit.com/v1/openid_connect/userinfo",
				"com.intuit.quickbooks.accounting openid profile email phone"),
		
	    ADP("https://accounts.adp.com/auth/oauth/v2/authorize",
	    		"https://accounts.adp.com/auth/oauth/v2/token",
	    		"https://api.adp.com/core/v1/userinfo",
	    		"openid profile");
			
		
	    ;
	    private String provider_url_default;
	    private String accesstoken_url_default;
	    private String data_fetch_url_default;
	    private String scope_default;
	    

	    /**
	     * The four fields are private and read only inside the getters below, where each serves as
	     * the default passed to the configuration lookup.
	     */
	    private OAuth2ProviderConstants(String url, String accessTokenUrl, String dataFetchUrl,String scope_default) { 
	      this.provider_url_default = url;
	      this.accesstoken_url_default = accessTokenUrl;
	      this.data_fetch_url_default = dataFetchUrl;
	      this.scope_default = scope_default;
	    }

	    public String getProviderUrl()
	    {
	      String urlConfigName = name().toLowerCase() + ".oauth2.url";
	      return AccountsConfiguration.getConfiguration(urlConfigName, this.provider_url_default);
	    }

	    /**
	     * The key is "<name>.oauth2.accesstoken.url", for example
	     * "linkedin.oauth2.accesstoken.url" for LINKEDIN.
	     */
	    public String getAccessTokenUrl()
	    {
	      String urlConfigName = name().toLowerCase() + ".oauth2.accesstoken.url";
	      return AccountsConfiguration.getConfiguration(urlConfigName, this.accesstoken_url_default);
	    }

	    /**
	     * Passes null for both the service and the service name to the two-argument form.
	     */
	    public String getClientID()
	    {
	      return getClientID(null, null);
	    }

	    /**
	     * Finds the handler by turning this constant's name into an OAuthProvider through
	     * valueOf(name().toLowerCase()). Every constant here has a lowercase twin there (GAPPS to
	     * gapps, WECHAT to wechat), and a new constant without one would make this throw
	     * IllegalArgumentException. The client ID then comes from the FSConsumerInterface that
	     * FSConsumerUtil returns for that provider, not from this enum.
	     */
	    public String getClientID(String zService, String serviceName) {
			OAuthProvider oauthProvider = OAuthProvider.valueOf(name().toLowerCase());
			FSConsumerInterface oAuthConsumerImpl = FSConsumerUtil.getFSConsumerImpl(oauthProvider);
	      return oAuthConsumerImpl.getClientID(zService, serviceName);
	    }

	    /**
	     * Follows the same name-to-OAuthProvider path as getClientID, so the same twin rule
	     * applies.
	     */
	    public String getClientSecret(String zService, String serviceName)
	    {
	      OAuthProvider oauthProvider = OAuthProvider.valueOf(name().toLowerCase());
	      FSConsumerInterface oAuthConsumerImpl = FSConsumerUtil.getFSConsumerImpl(oauthProvider);
	      return oAuthConsumerImpl.getClientSecret(zService, serviceName);
	    }

	    /**
	     * Reads "<name>.oauth2.scopes" from the global configuration with the built-in list as
	     * default and passes the result through Util.encodeSafe before returning it.
	     */
	    public String getScopes()
	    {
	      String configName = name().toLowerCase() + ".oauth2.scopes";
	      String scopes = AccountsConfiguration.getConfiguration(configName, this.scope_default);
	      return Util.encodeSafe(scopes);
	    }
	    
	    /**
	     * Lets a service override the scope list. When serviceName passes Util.isValid and that
	     * service's AppConfiguration holds a non-null value for the key, that value is taken. If
	     * none is found, or it fails Util.isValid, the global configuration is read with the
	     * built-in default. Either result goes through Util.encodeSafe, as in the no-argument
	     * form.
	     */
	    public String getScopes(String serviceName) {
	    	String configName = name().toLowerCase()+ ".oauth2.scopes";
	    	String scopes = null;
	    	AppConfiguration ac = Util.isValid(serviceName) ? AppConfiguration.getInstance(serviceName) : null;
			if (ac != null && ac.getValue(configName) != null) {
				scopes= ac.getValue(configName);
			}
			scopes= !Util.isValid(scopes) ? AccountsConfiguration.getConfiguration(configName, this.scope_default) : scopes;
	    	return Util.encodeSafe(scopes);
	    }

	    public String getDataFetchUrl()
	    {
	      // The key is "<name>.oauth2.data.url", with the built-in user-data URL as default.
	      String configName = name().toLowerCase() + ".oauth2.data.url";
	      return AccountsConfiguration.getConfiguration(configName, this.data_fetch_url_default);
	    }

	    /**
	     * Defaults shared by most constants; WECHAT, SLACK and APPLE each override one of these
	     * three methods.
	     */
	    public String getClientIDParamName() {
	      return "client_id";
	    }

	    public String getScopeParamName() {
	      return "scope";
	    }

	    public String getResponseType()
	    {
	      return "code";
	    }
	    
	    /**
	     * Has no built-in value: null is passed as the default for "<name>.oauth2.cert", so a
	     * provider with nothing configured gets whatever getConfiguration returns for a null
	     * default.
	     */
	    public String getCertificate()
	    {
	    	String configName = name().toLowerCase() + ".oauth2.cert";
	    	
	    	return AccountsConfiguration.getConfiguration(configName, null);
	    	
	    }
	    
	    /**
	     * Same lookup pattern as getCertificate, with the key suffix ".oauth2.privatekey" and a
	     * null default.
	     */
	    public String getPrivateKey()
	    {
	    	String configName = name().toLowerCase() + ".oauth2.privatekey";
	    	return AccountsConfiguration.getConfiguration(configName, null);
	    }
	    
	  }

	  /**
	   * Holds the single OAuth 1.0 provider; as in the OAuth2 enum, each URL getter reads a
	   * "<lowercase name>.oauth..." configuration key with the built-in URL as its default.
	   */
	  public static enum OAuth1ProviderConstants
	  {
	    TWITTER("https://api.twitter.com/oauth/authorize", "https://api.twitter.com/oauth/request_token", "https://api.twitter.com/oauth/access_token", "https://api.twitter.com/1.1/account/verify_credentials.json", "HMAC-SHA1");

	    private String oAuthorizeUrl;
	    private String reqTokenUrl;
	    private String accessTokenUrl;
	    private String dataUrl;
	    private String signMethod;

	    private OAuth1ProviderConstants(String oAuthUrl, String reqTokenUrl, String accessTokenUrl, String dataUrl, String signMethod) {
	      this.oAuthorizeUrl = oAuthUrl;
	      this.reqTokenUrl = reqTokenUrl;
	      this.accessTokenUrl = accessTokenUrl;
	      this.dataUrl = dataUrl;
	      this.signMethod = signMethod;
	    }

	    public String getOAuthorizeUrl()
	    {
	      // For TWITTER the key is "twitter.oauth.authorize.url"; the request-token key below ends
	      // in ".oauth.requrl" instead of a ".url" suffix.
	      String urlConfigName = name().toLowerCase() + ".oauth.authorize.url";
	      return AccountsConfiguration.getConfiguration(urlConfigName, this.oAuthorizeUrl);
	    }

	    public String getRequestTokenUrl()
	    {
	      String urlConfigName = name().toLowerCase() + ".oauth.requrl";
	      return AccountsConfiguration.getConfiguration(urlConfigName, this.reqTokenUrl);
	    }

	    public String getAccessTokenUrl()
	    {
	      String urlConfigName = name().toLowerCase() + ".oauth.accesstoken.url";
	      return AccountsConfiguration.getConfiguration(urlConfigName, this.accessTokenUrl);
	    }

	    public String getDataUrl()
	    {
	      String urlConfigName = name().toLowerCase() + ".oauth.data.url";
	      return AccountsConfiguration.getConfiguration(urlConfigName, this.dataUrl);
	    }

	    public String getConsumerKey()
	    {
	      return getConsumerKey(null);
	    }

	    /**
	     * Prefers the service's own AppConfiguration value for "twitter.oauth.consumerkey" when
	     * serviceName passes Util.isValid and that value is non-null. Otherwise it reads the
	     * global value through getConfigurationValue, which is called without any default
	     * argument.
	     */
	    public String getConsumerKey(String serviceName) {
	      String configName = name().toLowerCase() + ".oauth.consumerkey";
	      AppConfiguration ac = Util.isValid(serviceName) ? AppConfiguration.getInstance(serviceName) : null;
	      if ((ac != null) && (ac.getValue(configName) != null)) {
	        return ac.getValue(configName);
	      }
	      return AccountsConfiguration.getConfigurationValue(configName);
	    }

	    public String getConsumerSecret()
	    {
	      return getConsumerSecret(null);
	    }

	    /**
	     * Same precedence as getConsumerKey, using the ".oauth.consumersecret" key.
	     */
	    public String getConsumerSecret(String serviceName) {
	      String configName = name().toLowerCase() + ".oauth.consumersecret";
	      AppConfiguration ac = Util.isValid(serviceName) ? AppConfiguration.getInstance(serviceName) : null;
	      if ((ac != null) && (ac.getValue(configName) != null)) {
	        return ac.getValue(configName);
	      }
	      return AccountsConfiguration.getConfigurationValue(configName);
	    }

	    /**
	     * Normalises the stored method, so "HMAC-SHA1" comes back unchanged while a lowercase or
	     * padded value would come back upper-cased and trimmed.
	     */
	    public String getSignMethod()
	    {
	      return this.signMethod.toUpperCase().trim();
	    }

	    /**
	     * Maps the three operation names "req_token", "access_token" and "fetch_data" to their URL
	     * getters. Any other name, null included, returns null, since the literal-first equals
	     * calls never dereference operation.
	     */
	    public String getRequestUrl(String operation)
	    {
	      if ("req_token".equals(operation)) {
	        return getRequestTokenUrl();
	      }
	      if ("access_token".equals(operation)) {
	        return getAccessTokenUrl();
	      }
	      if ("fetch_data".equals(operation)) {
	        return getDataUrl();
	      }
	      return null;
	    }

	    /**
	     * Only "fetch_data" is a GET; every other operation, even an unknown one or null, is
	     * reported as POST.
	     */
	    public String getMethod(String operation)
	    {
	      if ("fetch_data".equals(operation)) {
	        return "GET";
	      }
	      return "POST";
	    }
	  }

	  /**
	   * Links each lowercase provider name to the fully qualified name of its data-handling class,
	   * its protocol and its identity provider. google and gapps share IdentityProvider.GOOGLE, so
	   * the identity provider alone cannot tell those two apart.
	   */
	  public static enum OAuthProvider
	  {
	    linkedin(HandleLinkedinData.class.getName(), AccountsInternalConst.Protocol.OAUTH2, AccountsConstants.IdentityProvider.LINKEDIN), 
	    twitter(HandleTwitterData.class.getName(), AccountsInternalConst.Protocol.OAUTH1, AccountsConstants.IdentityProvider.TWITTER), 
	    yahoo(HandleYahooData.class.getName(), AccountsInternalConst.Protocol.OAUTH2, AccountsConstants.IdentityProvider.YAHOO), 
	    facebook(HandleFacebookData.class.getName(), AccountsInternalConst.Protocol.OAUTH2, AccountsConstants.IdentityProvider.FACEBOOK), 
	    google(HandleGoogleData.class.getName(), AccountsInternalConst.Protocol.OAUTH2, AccountsConstants.IdentityProvider.GOOGLE),
	    gapps(HandleGAPPSData.class.getName(), AccountsInternalConst.Protocol.OAUTH2, AccountsConstants.IdentityProvider.GOOGLE),
	    baidu(HandleBaiduData.class.getName(),AccountsInternalConst.Protocol.OAUTH2,AccountsConstants.IdentityProvider.BAIDU),
	    qq(HandleQQData.class.getName(),AccountsInternalConst.Protocol.OAUTH2,AccountsConstants.IdentityProvider.QQ),
		weibo(HandleWeiboData.class.getName(), AccountsInternalConst.Protocol.OAUTH2, AccountsConstants.IdentityProvider.WEIBO),
	    douban(HandleDoubanData.class.getName(), AccountsInternalConst.Protocol.OAUTH2, AccountsConstants.IdentityProvider.DOUBAN),
	    azure(HandleAzureData.class.getName(), AccountsInternalConst.Protocol.OAUTH2, AccountsConstants.IdentityProvider.AZURE),
	    icloud(HandleIndustryCloudData.class.getName(),AccountsInternalConst.Protocol.CUSTOM,AccountsConstants.IdentityProvider.ICLOUD),
	    intuit(HandleIntuitData.class.getName(), AccountsInternalConst.Protocol.OAUTH2, AccountsConstants.IdentityProvider.INTUIT),
	    tq(HandleTQData.class.getName(), AccountsInternalConst.Protocol.OAUTH2, AccountsConstants.IdentityProvider.TQ),
		wechat(HandleWeChatData.class.getName(), AccountsInternalConst.Protocol.OAUTH2, AccountsConstants.IdentityProvider.WECHAT),
		slack(HandleSlackData.class.getName(), AccountsInternalConst.Protocol.OAUTH2, AccountsConstants.IdentityProvider.SLACK),
	    apple(HandleAppleData.class.getName(), AccountsInternalConst.Protocol.OAUTH2, AccountsConstants.IdentityProvider.APPLE),
	    adp(HandleADPData.class.getName(), AccountsInternalConst.Protocol.OAUTH2, AccountsConstants.IdentityProvider.ADP);
	    ;

	    private String className = null;
	    /**
	     * This OAUTH2 start value is always replaced, since the only constructor assigns protocol.
	     */
	    private AccountsInternalConst.Protocol protocol = AccountsInternalConst.Protocol.OAUTH2;
	    private AccountsConstants.IdentityProvider idp = null;

	    
	    private OAuthProvider(String className, AccountsInternalConst.Protocol protocol, AccountsConstants.IdentityProvider idp) {
	      this.className = className;
	      this.protocol = protocol;
	      this.idp = idp;
	    }

	    /**
	     * Returns the lowercase constant name, such as "linkedin", which is also the key
	     * OAuth2ProviderConstants uses to reach these constants.
	     */
	    public String getProvider()
	    {
	      return name(); }

	    public String getImplementationClass() {
	      return this.className;
	    }

	    public AccountsInternalConst.Protocol getProtocol() {
	      return this.protocol;
	    }

	    public AccountsConstants.IdentityProvider getIDP() {
	      return this.idp;
	    }

	    /**
	     * Compares against Class.getName() output, so the argument must be the fully qualified
	     * class name; a simple name or null finds nothing and returns null.
	     */
	    public static OAuthProvider getByClassName(String className) {
	      OAuthProvider[] values = values();
	      for (OAuthProvider provider : values) {
	        if (provider.getImplementationClass().equals(className)) {
	          return provider;
	        }
	      }
	      return null;
	    }
	  }

	  /**
	   * Groups OAuth-related enums. As an interface member it is implicitly static, and its public
	   * constructor allows instances even though every member is static.
	   */
	  public class OAuthConstants {

	    public OAuthConstants() {
	    }

	    /**
	     * Codes 1 to 3; no lookup from code back to constant is offered.
	     */
	    public static enum OAuthRedirectType
	    {
	      SERVER(1), JS(2), PREFLIGHT(3);

	      private int value;

	      private OAuthRedirectType(int val) {
	        this.value = val;
	      }

	      public int getValue() {
	        return this.value;
	      }
	    }

	    /**
	     * Each client type has a stored code from 1 to 19, a client category and two flags. This
	     * enum shares its simple name with the int-holder class OAuthClientType declared directly
	     * in the interface, so code that uses both must qualify which one it means.
	     */
	    public static enum OAuthClientType 
	    {
	      /**
	       * SSO_MOBILEAPP and MOBILE_APP are the two encrypted clients; SSO_MOBILEAPP,
	       * INTERNAL_ORG_APP, APPACCOUNT_INTERNAL, USER_INTERNAL, INTERNAL_API_TOKEN and
	       * INTERNAL_DEVICE are the six marked internal.
	       */
	      EXTERNA_USER(1,AccountsConstants.OAuthClientCategory.EXTERNAL), SSO_MOBILEAPP(2, true, true,AccountsConstants.OAuthClientCategory.MOBILE_APP), MOBILE_APP(3, true, false, AccountsConstants.OAuthClientCategory.MOBILE_APP), INTERNAL_ORG_APP(4, false, true,AccountsConstants.OAuthClientCategory.INTERNAL), APPACCOUNT_INTERNAL(5, false, true,AccountsConstants.OAuthClientCategory.INTERNAL), 
	      DEVICE(6,AccountsConstants.OAuthClientCategory.EXTERNAL), USER_INTERNAL(7, false, true,AccountsConstants.OAuthClientCategory.INTERNAL), INTERNAL_API_TOKEN(8,false,true,AccountsConstants.OAuthClientCategory.EXTERNAL), CLIENTPORTAL_APP_JWT_LOGIN(9,AccountsConstants.OAuthClientCategory.EXTERNAL), EXTERNA_MOBILE(10,AccountsConstants.OAuthClientCategory.EXTERNAL), 
	      EXTERNAL_CLIENTOAUTH(11,AccountsConstants.OAuthClientCategory.EXTERNAL_JS), EXTERNAL_CLIENTPORTAL_REMOTE_CLIENTOAUTH(12,AccountsConstants.OAuthClientCategory.EXTERNAL_JS), SELF_CLIENT(13,AccountsConstants.OAuthClientCategory.EXTERNAL), INTERNAL_DEVICE(14,false,true,AccountsConstants.OAuthClientCategory.EXTERNAL), EXTERNAL_INTERNAL_PURPOSE_CLIENT(15,AccountsConstants.OAuthClientCategory.INTERNAL),
	      INTERNAL_EXTERNAL_PURPOSE_CLIENT(16,AccountsConstants.OAuthClientCategory.EXTERNAL), INTERNAL_CLIENT_OAUTH(17,AccountsConstants.OAuthClientCategory.EXTERNAL_JS), EXTERNAL_ORG(18,AccountsConstants.OAuthClientCategory.EXTERNAL), INTERNAL_OEMBED_CLIENT(19,AccountsConstants.OAuthClientCategory.INTERNAL);

	      private int value;

	      /**
	       * Leaves both flags at their false start values, so only the four-argument constructor
	       * can mark a type encrypted or internal.
	       */
	      private OAuthClientType(int val,AccountsConstants.OAuthClientCategory clientCategory) {
	        this.clientcategory=clientCategory;
	    	this.value = val;
	      }

	      private OAuthClientType(int val, boolean isencryptedclient, boolean internal,AccountsConstants.OAuthClientCategory clientCategory) {
	        this.value = val;
	        this.isEncryptedClient = isencryptedclient;
	        this.isInternal = internal;
	        this.clientcategory=clientCategory;
	      }

	      /**
	       * Although declared after the constructors, these initialisers run before any
	       * constructor body, so they do not overwrite what the four-argument constructor assigns.
	       */
	      private boolean isEncryptedClient = false;
	      private boolean isInternal = false;
	      
	      private AccountsConstants.OAuthClientCategory clientcategory=null;
	      
	      public int getType() {
	        return this.value;
	      }

	      public boolean isEncryptedClient() {
	        return this.isEncryptedClient;
	      }

	      public boolean getIsInternal() {
	        return this.isInternal;
	      }

	      /**
	       * Eight types support client portal: EXTERNA_USER, EXTERNA_MOBILE,
	       * CLIENTPORTAL_APP_JWT_LOGIN, APPACCOUNT_INTERNAL, USER_INTERNAL, INTERNAL_API_TOKEN,
	       * EXTERNAL_CLIENTPORTAL_REMOTE_CLIENTOAUTH and EXTERNAL_CLIENTOAUTH.
	       */
	      public boolean isClientPortalSupported() {
	        return (this == EXTERNA_USER) || (this == EXTERNA_MOBILE) || (this == CLIENTPORTAL_APP_JWT_LOGIN) || (this == APPACCOUNT_INTERNAL) || (this == USER_INTERNAL) || (this == INTERNAL_API_TOKEN) || (this == EXTERNAL_CLIENTPORTAL_REMOTE_CLIENTOAUTH) || (this == EXTERNAL_CLIENTOAUTH);
	      }

	      /**
	       * An unknown code does not give null: getClienType(0) or getClienType(99) yields
	       * EXTERNA_USER, and the static checks below inherit that fallback.
	       */
	      public static OAuthClientType getClienType(int type) {
	        OAuthClientType[] clientTypes = values();
	        for (OAuthClientType oa : clientTypes) {
	          if (type == oa.getType()) {
	            return oa;
	          }
	        }
	        return EXTERNA_USER;
	      }

	      /**
	       * True only for MOBILE_APP, not for SSO_MOBILEAPP or EXTERNA_MOBILE.
	       */
	      public boolean getIsExceptionNeeded() {
	        return this == MOBILE_APP;
	      }

	      /**
	       * Covers three types; isInternalMobileClient below is the same set without
	       * EXTERNA_MOBILE.
	       */
	      public boolean getIsMobileApp() {
	        return (this == EXTERNA_MOBILE) || (this == MOBILE_APP) || (this == SSO_MOBILEAPP);
	      }

	      /**
	       * The three client-OAuth types are the JS-based ones; all three also carry an
	       * EXTERNAL_JS client category.
	       */
	      public boolean isJSBased() {
	        return (this == EXTERNAL_CLIENTOAUTH) || (this == EXTERNAL_CLIENTPORTAL_REMOTE_CLIENTOAUTH) || (this == INTERNAL_CLIENT_OAUTH);
	      }

	      public boolean isSelfClientSupported() {
	        return this == EXTERNA_USER;
	      }

	      public boolean isInternalMobileClient() {
	        return (this == SSO_MOBILEAPP) || (this == MOBILE_APP);
	      }

	      /**
	       * Resolves the code first, so an unknown code such as 99 becomes EXTERNA_USER and
	       * returns true. The external set here is EXTERNA_USER, EXTERNA_MOBILE,
	       * EXTERNAL_CLIENTOAUTH, EXTERNAL_INTERNAL_PURPOSE_CLIENT, DEVICE and SELF_CLIENT.
	       */
	      public static boolean isExternalClinetType(int clientType) {
	        OAuthClientType cli = getClienType(clientType);
	        return (cli == EXTERNA_USER) || (cli == EXTERNA_MOBILE) || (cli == EXTERNAL_CLIENTOAUTH) || (cli == EXTERNAL_INTERNAL_PURPOSE_CLIENT) || (cli == DEVICE) || (cli == SELF_CLIENT);
	      }

	      /**
	       * A narrower set than isExternalClinetType: only EXTERNA_USER, EXTERNA_MOBILE and
	       * EXTERNAL_INTERNAL_PURPOSE_CLIENT, with unknown codes again counted as EXTERNA_USER.
	       */
	      public static boolean isExternalType(int clientType) {
	        OAuthClientType cli = getClienType(clientType);
	        return (cli == EXTERNA_USER) || (cli == EXTERNA_MOBILE) || (cli == EXTERNAL_INTERNAL_PURPOSE_CLIENT);
	      }

	      public boolean isDeviceBased() {
	        return (this == DEVICE) || (this == INTERNAL_DEVICE);
	      }

	      /**
	       * Only codes 4 (INTERNAL_ORG_APP) and 5 (APPACCOUNT_INTERNAL) return false; every other
	       * code, unknown ones included through the EXTERNA_USER fallback, returns true.
	       */
	      public static boolean isUserGrantAccessRequired(int type) {
	        OAuthClientType cType = getClienType(type);
	        return (cType != INTERNAL_ORG_APP) && (cType != APPACCOUNT_INTERNAL);
	      }

	      public boolean isApiKeyBased() {
	        return this == INTERNAL_API_TOKEN;
	      }
	      
	      /**
	       * Four types count as integration clients: APPACCOUNT_INTERNAL, USER_INTERNAL and the
	       * two mixed-purpose clients.
	       */
	      public boolean isIntegrationBasedClient() {
	    	  return (this == APPACCOUNT_INTERNAL) || (this == USER_INTERNAL) || (this == EXTERNAL_INTERNAL_PURPOSE_CLIENT) || (this == INTERNAL_EXTERNAL_PURPOSE_CLIENT);
	      }

		public AccountsConstants.OAuthClientCategory getOAuthClientCategory() {
			return clientcategory;
		}

	    }

	    
	    public static enum OAuthAccessGrantType
	    {
	      /**
	       * isOAuthType is false only for password and none; every other grant type reports true.
	       */
	      authorization_code(true), password(false), refresh_token(true), enhancement_scope_token(true), enhancement_scope(true), client_credentials(true), client_mobile_sso(true), device_request(true), device_token(true), client_request(true),token(true),remote_token(true),update_scopes(true),update_scopes_token(true),authtooauth(true),client_authtooauth(true),native_mobile_token(true),none(false);
	      boolean isOAuthType = false;

	      private OAuthAccessGrantType(boolean isOauthType) {
	        this.isOAuthType = isOauthType;
	      }

	      public boolean isOAuthType() {
	        return this.isOAuthType;
	      }

	      /**
	       * Lowercases the input because every constant name is lowercase, so "Refresh_Token"
	       * resolves to refresh_token. An unknown name logs a warning with the exception and
	       * returns null. A null type throws NullPointerException from toLowerCase, which the
	       * catch does not handle.
	       */
	      public static OAuthAccessGrantType getGrantType(String type)
	      {
	        try {
	          return valueOf(type.toLowerCase());
	        }
	        catch (IllegalArgumentException e) {
	        	Logger.getLogger(AccountsConstants.class.getName()).log(Level.WARNING, "Unknown Grant Type " + type, e);
	        }
	        return null;
	      }

	    }

	/**
	 * Bearer is the one mixed-case name here, and the case-insensitive loop in getTokenType is
	 * what lets "bearer" or "BEARER" reach it.
	 */
	public static enum OAuthTokenType {
			authorization_code,
			Bearer,
			password,
			refresh_token,
			client_credentials,
			api_key,
			update_scope,
			none;
			
			private OAuthTokenType() {};
			
           public String getValue() {
        	   return this.name();
           }
    
           /**
            * The input is matched against the constant names ignoring case.
            */
           public static OAuthTokenType getTokenType(String type) {
        	   // When the loop finds no match, valueOf is tried on the lowercased text, and an
        	   // IllegalArgumentException from it is logged and turned into null. A null type
        	   // passes the loop, since equalsIgnoreCase(null) is false, and then throws
        	   // NullPointerException at toLowerCase, which is not caught.
        	   try
        	   {
	        	  for (OAuthTokenType t : values()) {
	        		  if (t.name().equalsIgnoreCase(type)) {
	        			  return t;
	        		  }
	        	  }
	        	  return  OAuthTokenType.valueOf(type.toLowerCase());
        	   }
        	   catch(IllegalArgumentException e) {
        		   Logger.getLogger(AccountsConstants.class.getName()).log(Level.WARNING, "Unknown Grant Type " + type, e);
        	   }
        	   return null;
           }
           
		}
	    public static enum OAuthResponseType
	    {
	      JSON;

	      private OAuthResponseType() {
	      }

	      /**
	       * Upper-cases the input, so "json" and "Json" both give JSON; anything else logs a
	       * warning and returns null, and a null type throws NullPointerException outside the
	       * catch.
	       */
	      public static OAuthResponseType getResponseType(String type)
	      {
	        try {
	          return valueOf(type.toUpperCase());
	        }
	        catch (IllegalArgumentException e) {
	        	Logger.getLogger(AccountsConstants.class.getName()).log(Level.WARNING, "Unknown OAuthAccess Type " + type, e);
	      }
	      return null;
	      }
	    }

	    /**
	     * Only MOBILEACCESS is a master scope, and only EMAIL carries a short description; the
	     * one-argument constructor leaves descr null for the rest.
	     */
	    public static enum OAuthInternalScope {
	      EMAIL(false, "View Email Address"), MOBILEACCESS(true), SCOPEUPDATE(false),INTERNALTOKEN(false);
		  

	        private boolean isMasteKey;
	        private String descr;

	        private OAuthInternalScope(boolean ismasteKey) {
	          this.isMasteKey = ismasteKey;
	        }

	        private OAuthInternalScope(boolean ismasteKey, String desc) {
	          this.isMasteKey = ismasteKey;
	          this.descr = desc;
	        }

	        public String getShortDescription() {
	          return this.descr;
	        }

	        /**
	         * Compares names without regard to case, so "email" or "Email" returns EMAIL. Unlike
	         * the two checks below it does not screen its input, so a null scope throws
	         * NullPointerException.
	         */
	        public static OAuthInternalScope getInternalscope(String scope)
	        {
	          for (OAuthInternalScope is : values()) {
	            if (is.name().toLowerCase().equalsIgnoreCase(scope.toLowerCase())) {
	              return is;
	            }
	          }
	          return null;
	        }

	        /**
	         * Rejects input that fails Util.isValid before comparing, then matches it
	         * case-insensitively against every constant name.
	         */
	        public static boolean isInternalscope(String scope)
	        {
	          if (!Util.isValid(scope)) {
	            return false;
	          }
	          for (OAuthInternalScope is : values()) {
	            if (is.name().toLowerCase().equalsIgnoreCase(scope.toLowerCase())) {
	              return true;
	            }
	          }
	          return false;
	        }

	        /**
	         * Returns the flag of the matching constant, so "mobileaccess" gives true and "email"
	         * gives false; a name that is not an internal scope also gives false.
	         */
	        public static boolean isMasterScope(String scope)
	        {
	          if (!Util.isValid(scope)) {
	            return false;
	          }
	          for (OAuthInternalScope is : values()) {
	            if (is.name().toLowerCase().equalsIgnoreCase(scope.toLowerCase())) {
	              return is.isMasteKey;
	            }
	          }
	          return false;
	        }

	        /**
	         * For a known internal scope, builds a ScopeDescriptions proto with operation type ALL
	         * and that constant's short description; an unknown scope returns null without
	         * building anything.
	         */
	        public static AppResourceProto.App.Scope.ScopeDescriptions getDescription(String scope)
	        {
	          OAuthInternalScope scp = getInternalscope(scope);
	          if (scp != null) {
	            return AppResourceProto.App.Scope.ScopeDescriptions.newBuilder().setOperationType(OAuthTokenManager.OAuthScopeOperation.ALL.name()).setDescription(scp.getShortDescription()).build();
	          }
	          return null;
	        }
	    }
	    
	    public static enum OAuthAccessType
	    {
	      ONLINE(1), OFFLINE(2);

	      private int value;

	      private OAuthAccessType(int val) {
	        this.value = val;
	      }

	      public int getValue() {
	        return this.value;
	      }

	      /**
	       * Trims and upper-cases, so " offline " gives OFFLINE; any unrecognised text falls back
	       * to ONLINE instead of null. The catch covers only IllegalArgumentException, so a null
	       * type still throws NullPointerException from trim.
	       */
	      public static OAuthAccessType getAccessType(String type) {
	        try {
	          return valueOf(type.trim().toUpperCase());
	        }
	        catch (IllegalArgumentException e)
	        {
	        }
	        return ONLINE;
	      }
	    }

	    /**
	     * Audit operation codes 1 to 35 follow declaration order. VALIADTE_ACCESS is the only
	     * operation built with updateUsage set, so updateUsage() is false for every other
	     * operation.
	     */
	    public static enum OAuthAuditOpeation
	    {
	      GENERATE_GRANT_TOKEN(1), VALIDATE_GRANT(2), GENERATE_ACCESSTOK_GRANT(3), 
	      GENERATE_REFRESH_TOKEN(4), GENERATE_ACCESSTOK_REFRESH(5), DELETE_REFRESH(6), VALIADTE_ACCESS(7, true), 
	      DELETE_ACCESS(8), UPDATE_VERIFY(9), GENERATE_INT_REFRESH_TOKEN(10), UPDATE_SCOPE_MOBILEAPP(11), 
	      GENERATE_CLIENT_OAUTH(12), GENERATE_ACCESSTOK_NEW_SSO_APP_REFRESH(13), UPDATE_REFRESH_TOKEN_SCOPES(14), 
	      SELF_GRANT_TOKEN(15), AUTH_TO_EXTERNAL_OAUTH(16), AUTH_TO_SELF_OAUTH(17),INACTIVE_REFRESH_TOKEN(18), 
	      SILENT_ACTIVATING_TOKEN(19), CROSS_DC_DEVICE_TOKEN_ACCEPT(20), CREATE_OAUTH_CLIENT(21), 
	      PROMPT_ACTIVATE_INTERNAL_TOKEN(22),
	      SILENT_SCOPE_ENHANCEMENT(23),EXTERNAL_CLIENT_USER_SCOPE_ENHACEMENT(24),CROSS_DC_USER_MIGRATION_REFRESH_TOKEN(25),
	      UPDATE_SCOPE_EXTERNAL(26),UPDATE_SCOPE_INTERNAL(27), INACTIVATE_MOBILE_REFRESH_TOKEN(28), ACTIVATE_MOBILE_REFRESH_TOKEN(29),
	      VALIDATE_API_TOKEN(30), GENERATE_API_TOKEN(31), DELETE_API_TOKEN(32),GENERATE_OEMBED_ACCESS_TOKEN(33), GENERATE_ACCESS_TOKEN(34), MOBILE_SIGN_UP_GRANT_TOKEN(35);
	      
	      
	      int oType = 0;
	      boolean updateUsage = false;

	      private OAuthAuditOpeation(int type) {
	        this.oType = type;
	      }

	      private OAuthAuditOpeation(int type, boolean updateUsg) {
	        this.oType = type;
	        this.updateUsage = updateUsg;
	      }

	      public int getAsInt() {
	        return this.oType;
	      }

	      public boolean updateUsage() {
	        return this.updateUsage;
	      }
	    }
	  }

	  public static enum OAuthSessionGrantType
	  {
	    JS(1);

	    private int type;

	    private OAuthSessionGrantType(int type) {
	      this.type = type;
	    }

	    public int getType() {
	      return this.type;
	    }
	  }

	
	  /**
	   * Maps each rule attribute to its XML attribute name and a value type: 1 keeps the raw
	   * string, 2 parses a boolean, 3 parses an int. getAttributeValue is the only code here that
	   * reads the value type.
	   */
	  public static enum ActionRuleAttribute
	  {
	    OPERATION("iam-operation", 1), TEMP_TOKEN_URI("pauth", 2), INCREMENTAL_TEMPTOKEN_URI("update-validationcount", 2), CAPTCHA_THRESHOLD("captcha-threshold", 3), BLOCK_THRESHOLD("block-threshold", 3), HTTPS("https", 2), TIME("time", 1), MOBILE("mobile", 2), REAUTH("reauth", 2), USER_NEEDED("user-needed", 2), NONE("none", 1), BLOCK_REFERRER("block-referrer",2);

	    private String operation = null;
	    private int valueType = 1;

	    private ActionRuleAttribute(String oper, int valuetype) {
	      this.operation = oper;
	      this.valueType = valuetype;
	    }

	    public String getValue() {
	      return this.operation;
	    }

	    public int getType() {
	      return this.valueType;
	    }

	    /**
	     * Reads the attribute from the DOM element, which returns an empty string when the
	     * attribute is absent, then converts it by value type. For example captcha-threshold="5"
	     * gives Integer 5, https="TRUE" gives Boolean true, and a missing block-threshold gives -1
	     * when Util.isValid rejects the empty text.
	     */
	    public static Object getAttributeValue(ActionRuleAttribute attbuteName, Element ele)
	    {
	      String secAttr = ele.getAttribute(attbuteName.getValue());
	      if (attbuteName.getType() == 1)
	      {
	        return secAttr;
	      }
	      if (attbuteName.getType() == 2) {
	        // parseBoolean accepts only "true" in any case, so "yes" or "1" become false; the
	        // false branch is boxed as well, so callers always get a Boolean for type 2.
	        return Util.isValid(secAttr) ? Boolean.valueOf(Boolean.parseBoolean(secAttr)) : false;
	      }if (attbuteName.getType() == 3) {
	        // Non-numeric text such as "five" throws NumberFormatException here, and it is not
	        // caught, so a malformed rule attribute reaches the caller.
	        return Util.isValid(secAttr) ? Integer.valueOf(Integer.parseInt(secAttr)) : Integer.valueOf(-1);
	      }
	      // Reached only for a value type other than 1, 2 or 3, which no constant uses.
	      return secAttr;
	    }
	  }

	  public class AppAccountPolicy
	  {
	    public static final String AUTO_PROVISION_ID_TYPE = "auto_provision_id_type";
	    public static final String AUTO_PROVISION_ID_SERVICE_NAME = "auto_provision_id_service_name";
	    public static final String AUTO_PROVISION_APPACCOUNT_ID = "auto_provision_id";
	  }

	  /**
	   * Codes 0 to 4 follow declaration order; no lookup from code back to constant is offered.
	   */
	  public static enum TokenPairAuthoTokenType
	  {
	    TEMPORARY(0), API(1), CLIENT(2), SAML_IDP(3),WIDGET_TICKET(4);

	    private int value = 0;

	    private TokenPairAuthoTokenType(int val) {
	      this.value = val;
	    }

	    public int getIntValue() {
	      return this.value;
	    }
	  }

	  /**
	   * Each type supplies the prefix for IDs made by getID: "_rl_" for RELOGIN and "_" for LOGIN.
	   */
	  public static enum SamlAuthType {

	    RELOGIN("_rl_"),
	    LOGIN("_");

	    private SamlAuthType(String value) {
	      this.prefixConst = value;
	    }
	    
	    private String prefixConst;

	    public String getPrefixConst() {
	      return this.prefixConst;
	    }

	    /**
	     * Builds a 40-character ID. A UUID with its four hyphens removed gives 32 hex characters,
	     * the prefix goes in front, and the current time in milliseconds is appended before the
	     * cut to 40. With a 13-digit millisecond value, RELOGIN makes 4+32+13=49 characters and
	     * keeps the first 4 time digits; LOGIN makes 1+32+13=46 and keeps 7.
	     */
	    public String getID() {
	      String authToken = UUID.randomUUID().toString();
	      authToken = authToken.replaceAll("-", "");
	      authToken = this.prefixConst.concat(authToken);
	      return (authToken + System.currentTimeMillis()).substring(0, 40);
	    }
	  }

	  /**
	   * The public constructor allows instances, but getNameID and the NameIDs enum are static and
	   * need none.
	   */
	  public class SAMLNameId
	  {
	    public SAMLNameId() {
	    }

	    public static enum NameIDs
	    {
	      /**
	       * All five name IDs are built as supported, so the isNameIDSupported check in getNameID
	       * filters none of them out.
	       */
	      EMAIL_ID(1, true), FIRST_NAME(2, true), LAST_NAME(3, true), FULL_NAME(4, true),USER_NAME(5, true);

	      private int nameIdAsInt = -1;
	      private boolean isNameID = false;

	      private NameIDs(int id, boolean isnameID) {
	        this.nameIdAsInt = id;
	        this.isNameID = isnameID;
	      }

	      public int getID() {
	        return this.nameIdAsInt;
	      }

	      public boolean isNameIDSupported() {
	        return this.isNameID;
	      }
	    }

	    /**
	     * Matches names ignoring case, so "email_id" gives 1 and "User_Name" gives 5; null or an
	     * unknown name gives -1 rather than throwing.
	     */
	    public static int getNameID(String nameId)
	    {
	      if (nameId != null) {
	        for (NameIDs nd : NameIDs.values()) {
	          if ((nd.isNameIDSupported()) && (nd.name().equalsIgnoreCase(nameId))) {
	            return nd.getID();
	          }
	        }
	      }
	      return -1;
	    }
	  }

	  /**
	   * ACTIVE is 1 and INACTIVE is 0, so these numbers do not follow the order in which they are
	   * declared.
	   */
	  public class OAuthClientStatus
	  {
	    public static final int ACTIVE = 1;
	    public static final int INACTIVE = 0;
	    public static final int USER_INACTIVE = 2;
	  }

	  /**
	   * A plain int holder that shares its simple name with the enum
	   * OAuthConstants.OAuthClientType; code that uses both must qualify one of them.
	   */
	  public class OAuthClientType
	  {
	    public static final int USER = 1;
	    public static final int APPACCOUNT = 2;
	  }

	  /**
	   * Status codes 0 to 4; the method below compares against the literal numbers rather than
	   * these names, so changing a number here needs that method changed too.
	   */
	  public class OAuthRefreshTokenStatus
	  {
	    public static final int ACTIVE = 1;
	    public static final int ORG_NOTACTIVATED = 0;
	    public static final int MFA_INACTIVE = 2;
	    public static final int CROSSORG_INACTIVE = 3;
	    public static final int MOBILE_INTERNAL_INACTIVE = 4;

	    /**
	     * Status 1 (ACTIVE) maps to GENERATE_INT_REFRESH_TOKEN when isInternal is true and to
	     * GENERATE_REFRESH_TOKEN otherwise. Status 3 (CROSSORG_INACTIVE) and 4
	     * (MOBILE_INTERNAL_INACTIVE) map to INACTIVE_REFRESH_TOKEN. Anything else, 0 and 2
	     * included, falls through to GENERATE_REFRESH_TOKEN with isInternal ignored.
	     */
	    public static AccountsInternalConst.OAuthConstants.OAuthAuditOpeation getAuditStatusForGeneratingRefreshToken(int status, boolean isInternal) {
	      if (status == 1) {
	        return isInternal ? AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.GENERATE_INT_REFRESH_TOKEN : AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.GENERATE_REFRESH_TOKEN;
	      }

	      if ((status == 3) || (status == 4)) {
	        return AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.INACTIVE_REFRESH_TOKEN;
	      }

	      return AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.GENERATE_REFRESH_TOKEN;
	    }
	  }

	  public class OAuthApiTokenStatus
	  {
	    public static final int ACTIVE = 1;
	    public static final int INTERNAL_INACTIVE = 2;
	  }

	  /**
	   * getReason returns the constant name, such as "user_revoked", so these lowercase names are
	   * the values callers receive.
	   */
	  public static enum OAuthTokenRevokeReason
	  {
	    user_revoked, unknown_revoke, user_accesstoken_revoked, removal_by_throttler, restricted_scope_removal, oauth_admin_revoke, device_token_blocked, password_reset_sso_token_removal, widget_ticket_revoke, widget_ticket_delete, password_reset,mobile_device_auto_revoke,mobile_client_migration;
      private OAuthTokenRevokeReason() {}
      public String getReason() {
        return name();
      }

	  }
	  
	  /**
	   * Declared without modifiers, yet as an interface member it is implicitly public and static
	   * like the other nested types.
	   */
	  enum OAuthRestrictedType {
		  
		  normal_client(0),
		  org_client(1),
		  restricted_org_client(2);
		  
		  private int type = 0;
		  
		  
		  private OAuthRestrictedType(int type) {
			  this.type = type;
		  }
		  
		  public int getType() {
			  return this.type;
		  }
		  
		  /**
		   * An unknown type falls back to normal_client, so getByType(5) returns normal_client
		   * rather than null.
		   */
		  public static OAuthRestrictedType getByType(int type) {
			  for(OAuthRestrictedType oa : values()) {
				  if(type == oa.getType()) {
					  return oa;
				  }
			  }
			  return normal_client;
		  }
		  
	  }

	  
	  /**
	   * Each audit type has a number and a topic name. The topic names are read from
	   * AccountsConfiguration once, while the enum initialises, and kept in the constants, so
	   * later configuration changes are not seen by them. Three keys are used: "kafka.topic.name",
	   * "kafka.validation.topic.name" and "kafka.verification.topic.name", each with its own
	   * default.
	   */
	  public static enum KafkaTopicType {
		  
		  /**
		   * ApiAudit and several other types read the same key, so they resolve to the same topic
		   * name and differ only in audit type number and key suffix.
		   */
		  ApiAudit(1, AccountsConfiguration.getConfiguration("kafka.validation.topic.name", "AccountsValidationAudit")),
		  UserAudit(2, AccountsConfiguration.getConfiguration("kafka.topic.name", "AccountsAudit")),
		  RegistrationAudit(3, AccountsConfiguration.getConfiguration("kafka.topic.name", "AccountsAudit")),
		  AppAccountMemberAudit (4, AccountsConfiguration.getConfiguration("kafka.topic.name", "AccountsAudit")),
		  UserAuditSignUp(5, AccountsConfiguration.getConfiguration("kafka.topic.name", "AccountsAudit")),
		  ClientUserAudit(6, AccountsConfiguration.getConfiguration("kafka.topic.name", "AccountsAudit")),
		  ClientAppAccountMemberAudit(7, AccountsConfiguration.getConfiguration("kafka.topic.name", "AccountsAudit")),
		  TransMailAudit(8, AccountsConfiguration.getConfiguration("kafka.topic.name", "AccountsAudit")),
		  OrgAudit(9, AccountsConfiguration.getConfiguration("kafka.topic.name", "AccountsAudit")),
		  MailClientAudit(10, AccountsConfiguration.getConfiguration("kafka.verification.topic.name", "AccountsVerificationAudit")),

		  /*topics for oauth, resourceauth and user security events*/

		  OAuthAudit(11, AccountsConfiguration.getConfiguration("kafka.verification.topic.name", "AccountsVerificationAudit")),
		  ResourceAudit(12, AccountsConfiguration.getConfiguration("kafka.validation.topic.name", "AccountsValidationAudit")),

		  UserAppAudit(13,AccountsConfiguration.getConfiguration("kafka.verification.topic.name", "AccountsVerificationAudit")),
		  AccountCloseAudit(14,AccountsConfiguration.getConfiguration("kafka.verification.topic.name", "AccountsVerificationAudit")),

		  /*For 2FA protocol events*/
		  TFAAudit(15, AccountsConfiguration.getConfiguration("kafka.verification.topic.name", "AccountsVerificationAudit")), 
		  MFAAudit( 16, AccountsConfiguration.getConfiguration("kafka.verification.topic.name", "AccountsVerificationAudit")),

		  /*login(signin) failed events*/
		  SignInFailedAudit(17,AccountsConfiguration.getConfiguration("kafka.verification.topic.name", "AccountsVerificationAudit")),

		  /*campaigns Push Events*/
		  CampaignCRMSynFailedAudit(18, AccountsConfiguration.getConfiguration("kafka.validation.topic.name", "AccountsValidationAudit")),

		  /*signout events*/
		  SignOutAudit(19, AccountsConfiguration.getConfiguration("kafka.validation.topic.name", "AccountsValidationAudit")),

		  /*zid events*/
		  ZidAudit(20, AccountsConfiguration.getConfiguration("kafka.validation.topic.name", "AccountsValidationAudit")),

		  /*AccountUpdateAudit events*/
		  AccountUpdateAudit(21, AccountsConfiguration.getConfiguration("kafka.validation.topic.name", "AccountsValidationAudit")),

		  /* ZAID SMS Events*/
		  ZAIDSMSAudit (22, AccountsConfiguration.getConfiguration("kafka.validation.topic.name", "AccountsValidationAudit")),
		  
		  ClientOAuthAudit(23, AccountsConfiguration.getConfiguration("kafka.verification.topic.name", "AccountsVerificationAudit")),
		  
		  MailContentSPAMAudit(24, AccountsConfiguration.getConfiguration("kafka.topic.name", "AccountsAudit")),

		  UserSignInAudit(25, AccountsConfiguration.getConfiguration("kafka.validation.topic.name", "AccountsValidationAudit"));
		  ;

		  private int auditType;
		  private String topicName;

		  private KafkaTopicType(int auditType, String topicName) {
			  this.auditType = auditType;
			  this.topicName = topicName;
		  }
		  
		  /**
		   * Prefixes the constant name with an underscore, giving "_OAuthAudit" for OAuthAudit, so
		   * renaming a constant changes its suffix.
		   */
		  public String getKeySuffix() {
			  
			  return "_"+this.name();
		  }

		  public String getTopicName() {
			  return topicName;
		  }

		  public int getAuditType() {
			  return auditType;
		  }
		 
		  /**
		   * Returns null for numbers outside 1 to 25.
		   */
		  public static KafkaTopicType getKafkaTopicType(int type) {

			  for (KafkaTopicType topicType : values()) {

				  if(type == topicType.getAuditType()) {
					  return topicType;
				  }
			  }
			  return null;
		  }
	  }
	  

	  public static enum UserActivityType {
		  
		  WebLogin, PasswordVerify, OAuthApi;

	  }

	  /**
	   * Each constant is a role name handed to HttpServletRequest.isUserInRole and owns a set of
	   * allowed paths built in its constructor. The set holds "/ui/admin/home.jsp", the role's
	   * servlet paths as given, and its JSP names prefixed with "/ui/admin/". Roles passed to the
	   * varargs constructor also have their sets copied in.
	   */
	  public static enum SystemRolesVsURL {

          IAMUser("userinfo.jsp,loginhistory.jsp,usermailinfo.jsp,tfadetails.jsp"),
          IAMOperator("userinfo.jsp,loginhistory.jsp,usermailinfo.jsp,systemconfig.jsp,deactivateaccount.jsp", "/admin/deactivateaccount"),
          /**
           * Passing IAMUser copies that role's pages into this set as well.
           */
          SupportAdmin("confirmemail.jsp,deactivateaccount.jsp,reset_ips.jsp,reset_password.jsp",
                       "/admin/deactivateaccount," + "/admin/confirmemail" + "," + "/admin/deleteIPs" + "," + "/admin/resetpassword" + "," + "/admin/deleteOrgIPs", IAMUser),
          
          IAMServiceAdmin("userinfo.jsp,loginhistory.jsp,addaccount.jsp,roleinfo.jsp,oauthScope.jsp,"
                        +"addrole.jsp,oauthconfiguration.jsp,ticketmanagement.jsp,clientidcreation.jsp,"
                        +"confirmemail.jsp,reset_password.jsp,screen.jsp,mobileregistration.jsp",
                          	  "/admin/addaccount,"+ "/admin/deleterole,"+ "/admin/oauthconfiguration," +
                          	  "/admin/oauthscope/add,"+"/admin/addrole,"+"/admin/deleteuserticket," +
                          	  "/admin/clientidcreation,"+"/admin/clientiddeletion,"+"/admin/oauthscope/delete," +
                          	  "/admin/confirmemail,"+"/admin/resetpassword,"+"/admin/screen/textupdate," +
                          	  "/admin/screen/update,"+"/admin/screen/fileinfo,"+"/admin/screen/delete," +
                          	  "/admin/oauthscope/subscope/add,"+"/admin/mobileapp/create,"+"/admin/mobileapp/edit,"+"/admin/mobileappCatagory/create,"+"/admin/mobileappCatagory/edit"),
          
          SDAdmin("secPrivateKey.jsp,clearcacheinvoker.jsp",
                  "/admin/isckeyreg"),
          
          OAuthAdmin("oauthScope.jsp,mobileregistration.jsp,iscscope.jsp,ticketmanagement.jsp,clientidcreation.jsp,restrictedScope.jsp,oauthconfiguration.jsp,auth2oauthconfiguration.jsp",
                  "/admin/oauthscope/add,"+"/admin/oauthscope/delete,"+"/admin/oauthscope/subscope/add,"+"/admin/mobileapp/create,"+
                  "/admin/mobileapp/edit,"+"/admin/mobileappCatagory/create,"+"/admin/mobileappCatagory/edit,"+"/admin/clientidcreation,"+
                  "/admin/clientiddeletion,"+"/admin/restrictedScope/add,"+"/admin/restrictedScope/delete,"+
                  "/admin/oauthconfiguration,"+"/admin/auth2oauthconfiguration"),     
          
          IAMDomainAdmin("domainVerification.jsp",
                          "/admin/domain/verify"),
          
          /**
           * Copies the sets of SupportAdmin, which already holds IAMUser's entries, and of
           * IAMDomainAdmin, so this role reaches all three sets of paths.
           */
          IAMSupportAdmin("closeaccount.jsp,dissociate_org.jsp,changehistory.jsp,enableanddisabletfa.jsp,restore_account.jsp,ticketmanagement.jsp,signin-history.jsp,passwordsupport.jsp,appaccountrole.jsp,defaultzsoid.jsp,orgcontact.jsp,appaccountdelete.jsp,domain.jsp,externalusers.jsp,deletegroup.jsp,pendinguser.jsp,digestinfo.jsp,emailops.jsp,securityqa.jsp,orgpolicy.jsp,screenname.jsp,userdevice.jsp",
                  "/admin/closeaccount,"+"/admin/memcache/clear,"+"/admin/restoreaccount,"+"/admin/assign-user-org,"+
                  "/admin/org/fetchdetails,"+"/admin/org/mergeOrgs,"+"/admin/enabletfa,"+"/admin/generaterec,"+
                  "/admin/resettfa,"+"/admin/smsstatus,"+"/admin/deleteuserticket,"+"/admin/dissociateuser,"+"/admin/deleteorg,"+
                  "/support/email/fetch,"+"/support/email/update,"+"/support/domain/delete,"+"/support/securityqa," +
                  "/support/orgpolicy/fetch,"+"/support/orgpolicy/update,"+"/support/digest," +
                  "/support/screenname/fetch,"+"/support/screenname/update,"+"/support/serviceorg/fetch,"+"/support/serviceorg/set," +
                  "/support/externalusers/fetch,"+"/support/externalusers/update,"+"/support/appaccount/fetch,"+"/support/appaccount/update," +
                  "/support/orgdetails/fetch,"+"/support/orgdetails/update,"+"/support/group/delete,"+"/support/pendinguser/delete," +
                  "/support/appaccountdeleter/delete,"+"/support/userdevice/edit",SupportAdmin,IAMDomainAdmin),
          
          MarketingAdmin("newsletter.jsp,partners.jsp", "/partner"),
          
          /**
           * An empty servlet list still leaves "/ui/admin/home.jsp" in the set, beside the two
           * prefixed JSP pages.
           */
          LegalAdmin("tfadetails.jsp,signin-history.jsp", ""),
          
          ClearCacheOperator("clearcacheinvoker.jsp", ""),
          
          IAMSystemAdmin("service_org_details.jsp,secret_keys.jsp,service.jsp,systemconfig.jsp,scheduler.jsp,dclocation/dclocations.jsp",
                  "/admin/dclocation/add,"+"/admin/dclocation/delete,"+"/admin/dclink/add,"+"/admin/scheduler,"+
                  "/admin/sysconfig/add,"+"/admin/sysconfig/update,"+"/admin/sysconfig/delete"),
          
          IAMCacheAdmin("viewmc.jsp,clearmc.jsp,agentcachereport.jsp,tableForAgentCacheReport.jsp,mcs.jsp,redismessage.jsp,cluster/clusteradmin.jsp,cluster/clusterview.jsp,cluster/clusteredit.jsp,streamsetting.jsp",
                  "/admin/redismsg,"+"/admin/memcache/clear,"+"/admin/cluster/node/op,"+"/admin/cluster/op,"+
                  "/admin/redisstreams/updateStream,"+"/admin/redisstreams/changeStatus,"+"/admin/redisstreams/updateEnabledServices"),
          
          IAMTemplateAdmin("screen.jsp,i18n.jsp",
                  "/admin/screen/textupdate,"+"/admin/screen/update,"+"/admin/screen/fileinfo,"+"/admin/screen/delete,"+"/admin/i18n/update"),

          /**
           * With no JSP list the JSP step is skipped, so the set holds only "/ui/admin/home.jsp"
           * and "/admin/api/system/roles".
           */
          ComplianceAdmin(null, "/admin/api/system/roles");
          
	      /**
	       * Start value for every constant. The constructors append servlet paths to it and fill
	       * urlSet, then, when a JSP list is given, replace it with that raw list; after
	       * construction the field therefore no longer holds the home page path for those roles.
	       */
	      private String urls = "/ui/admin/home.jsp";
	      /**
	       * Stays null until a populate method runs; isAllowedURL treats a null or empty set as
	       * allowing nothing.
	       */
	      private HashSet<String> urlSet=null;
	      
	      /**
	       * Order matters: servlet paths are appended to urls and added raw to urlSet before urls
	       * is swapped for the JSP list, which populateJSURLSet then adds with the "/ui/admin/"
	       * prefix. For IAMDomainAdmin the set ends as "/ui/admin/home.jsp",
	       * "/admin/domain/verify" and "/ui/admin/domainVerification.jsp".
	       */
	      private SystemRolesVsURL(String jspURLs,String servletUrls){
	    	  if(isValid(servletUrls)){
	    		  urls=urls+","+servletUrls;
	    	  }
	    	  populateURLSet();
	    	  if(isValid(jspURLs)){
	    		    urls=jspURLs;
	    		    populateJSURLSet();
	    	  }
	      }
	      
	      private SystemRolesVsURL(String jspURLs) {
	    	  if(isValid(jspURLs)){
	    		  populateURLSet();
	    		    urls=jspURLs;
	    		    populateJSURLSet();
	    	  }
	   }
	      /**
	       * Runs the same steps as the two-argument constructor, then copies each other role's
	       * set. The other roles must be declared earlier in the enum, because a later constant is
	       * still null while this one is being built. The copy happens once, so later changes to
	       * the other sets are not reflected.
	       */
	      private SystemRolesVsURL(String jspURLs,String servletUrls,SystemRolesVsURL...others) {
	    	  if(isValid(servletUrls)){
	    		  urls=urls+","+servletUrls;
	    	  }
	    	   populateURLSet();
	    	  if(isValid(jspURLs)){
	    		    urls=jspURLs;
	    		    populateJSURLSet();
	    	  }
	    	   
	    	   for(SystemRolesVsURL other:others){
	    		   if(other.urlSet!=null && !other.urlSet.isEmpty())
	    			   urlSet.addAll(other.urlSet);  
	    	   }
	       }
	      
	      /**
	       * Splits urls on commas and adds each non-empty piece as is, so "a,,b" adds "a" and "b";
	       * the set is created on first use.
	       */
	      private void populateURLSet(){
	    	   if(isValid(urls)){
		    	   String[] uris=urls.split(",");
		    	    if(urlSet==null){
		    	    	urlSet=new HashSet<>();
		    	    }
		    	   
		    		for(String uri:uris){
		    			if(!uri.isEmpty()){
		    			    urlSet.add(uri);
		    			}
		    			
		    		}
	    	   }
	    	  
	       }
	      /**
	       * Same split as populateURLSet, but each piece gets the "/ui/admin/" prefix, so
	       * "screen.jsp" is stored as "/ui/admin/screen.jsp".
	       */
	      private void populateJSURLSet(){
	    	   if(isValid(urls)){
		    	   String[] uris=urls.split(",");
		    	    if(urlSet==null){
		    	    	urlSet=new HashSet<>();
		    	    }
		    	   
		    		for(String uri:uris){
		    			if(!uri.isEmpty()){
		    				 uri="/ui/admin/"+uri;
		    			    urlSet.add(uri);
		    			}
		    			
		    		}
	    	   }
	    	  
	       }
	      
	      /**
	       * Exact string match against the set: a query string, a trailing slash or a change of
	       * case makes the path count as not allowed.
	       */
	      public boolean isAllowedURL(String url){
	    	  if(urlSet!=null && !urlSet.isEmpty()){
	    		  if(urlSet.contains(url))
	    			  return true;
	    	  }
	    	  return false;
	      }
	      
	      private boolean isValid(String str){
	        	return str!=null && !str.isEmpty(); 
	        }
	      
	      /**
	       * Returns true as soon as any role the request holds allows the URL, checking roles in
	       * declaration order. IAMServiceAdmin is the one entry not matched by its own name: its
	       * set is granted to users in the IAM_ADMIN role ("IAMAdmininistrator"), and a role named
	       * IAMServiceAdmin is not consulted for it.
	       */
	      public static boolean validateRole(HttpServletRequest request,String url) {
		      for(AccountsInternalConst.SystemRolesVsURL role:AccountsInternalConst.SystemRolesVsURL.values()){
					
					if(!role.name().equals("IAMServiceAdmin")){

						if(request.isUserInRole(role.name())&&role.isAllowedURL(url)){
							return true;
						}
					}else{
						
						  if(request.isUserInRole(AccountsInternalConst.IAM_ADMIN)&&role.isAllowedURL(url)){
							  return true;
							}
					}
				}
	    	  return false;
	    	  
	      }
	      
	  }
	  
	  public static enum NewsLetterSubscriptionMode {
		  /**
		   * Codes 0 to 3 follow declaration order; no lookup from code back to constant is
		   * offered.
		   */
		  HIDE_FIELD_WITH_CHECKED(0), SHOW_FIELD_WITH_CHECKED(1), SHOW_FIELD_WITHOUT_CHECKED(2), DOUBLE_OPT_IN(3);
		  private final int type;
		   private NewsLetterSubscriptionMode(int type){
			   this.type = type;
		   }
		   public int getType() {
			   return type;
		   }
	  }
	  
	  /**
	   * Each entry names a configuration key and a Type that tells getValue where to read it;
	   * entries with their own body replace getValue with their own logic.
	   */
	  public static enum ServiceSpecificConfigurations {
		  /**
		   * Ignores both the key and serviceName and reports RESTUtil.isReadOnlyMode() instead.
		   */
		  READ_ONLY_MODE("accounts.readonly.mode", Type.ACCOUNTS) {
			  @Override
			  public Object getValue(String serviceName) {
				  return RESTUtil.isReadOnlyMode();
			  }
		  },
		  INTERNAL_API_SERVER_URL("api.server.url", Type.SERVICE_WITH_ACCOUNTS),
		  /**
		   * Returns the service-then-global value only when the "AaaServer" configuration holds
		   * "true", in any case, for the dynamic internal server URL setting; a missing or
		   * different value gives null. super.getValue runs the enum-wide switch, here its
		   * SERVICE_WITH_ACCOUNTS branch.
		   */
		  INTERNAL_SERVER_URL("iam.internal.server", Type.SERVICE_WITH_ACCOUNTS) {
			  @Override
			  public Object getValue(String serviceName) {
				  AppResourceProto.App.Configuration conf = AppConfiguration.getInstance("AaaServer").getConfiguration(AccountsConfiguration.DYNAMIC_INTERNAL_SERVER_URL.getConfigName());
				  boolean isDynamicUrlEnabled = conf != null ? "true".equalsIgnoreCase(conf.getConfigValue()) : false;
				  if(isDynamicUrlEnabled) {
					  return super.getValue(serviceName);
				  }
				  return null;
			  }
		  },
		  CONTACTS_INTERNAL_SERVER_URL("internal.contacts.server.url", Type.SERVICE_WITH_ACCOUNTS),
		  PHOTO_INNTERNAL_SERVER_URL("internal.photo.server.url", Type.SERVICE_WITH_ACCOUNTS),
		  PHOTO_SERVER_URL("photo.server.url", Type.ACCOUNTS),
		  CONTACTS_SERVER_URL("contacts.server.url", Type.ACCOUNTS),
		  ACCOUNTS_SERVER_URL("iam.server.url", Type.ACCOUNTS),
		  ACCOUNTS_CLIENT_SERVER_URL("iam.client.server.url", Type.ACCOUNTS),
		  CLIENT_SERVER_URL("client.server.url", Type.SERVICE_WITH_ACCOUNTS),
		  CLIENTAPI_SERVER_URL("clientapi.server.url", Type.SERVICE_WITH_ACCOUNTS),
		  CHAT_SERVER_URL("internal.chat.server.url", Type.ACCOUNTS),
		  /**
		   * Three conditions must all hold: "use.memcache" is "true" in any case, the global
		   * "agentcache.enabled" is exactly "true" (case-sensitive equals), and the service's own
		   * "agentcache.enabled" is "true" in any case. When the service sets nothing, the global
		   * "agentcache.defaultstatus" decides that last condition.
		   */
		  IS_AGENT_CACHE_ENABLED("agentcache.enabled", Type.COMPUTE) {
			  @Override
			  public Object getValue(String serviceName) {
				  boolean isEnabled = "true".equalsIgnoreCase(AppConfiguration.getConfiguration("AaaServer", "use.memcache", "false"));
				  boolean isAccountsAgentCacheEnabled = "true".equals(AppConfiguration.getConfiguration("AaaServer", "agentcache.enabled", "false"));
				  String defaultStatus = AppConfiguration.getConfiguration("AaaServer", "agentcache.defaultstatus", "false");
				  boolean isAgentCacheEnabled = isEnabled && isAccountsAgentCacheEnabled && "true".equalsIgnoreCase(AppConfiguration.getConfiguration(serviceName, getConfigName(), defaultStatus));
				  return isAgentCacheEnabled;
			  }
		  },
		  /**
		   * Reads the service's "enable.agent.method.restriction" value with the global default
		   * status as fallback, then Boolean.valueOf turns anything but "true", in any case, into
		   * false.
		   */
		  ENABLE_AGENT_METHOD_RESTRICTION("enable.agent.method.restriction", Type.COMPUTE) {
			  @Override
			  public Object getValue(String serviceName) {
				  AppConfiguration configuration = AppConfiguration.getInstance(serviceName);
				  String defaultStatus = AppConfiguration.getConfiguration("AaaServer", "method.restriction.default.status", "false");
				  return Boolean.valueOf(configuration.getValue("enable.agent.method.restriction", defaultStatus));
			  }
		  },
		  REDIS_STREAMS_WAITTIME("redis.streams.waittime", Type.SERVICE_WITH_ACCOUNTS),
		  REDIS_STREAM_CONSUME_COUNT("redis.streams.consume.count", Type.SERVICE_WITH_ACCOUNTS),
		  OPTIONAL_AUTH_ENABLED("optional.auth.enabled", Type.SERVICE),
		  SOID_CONF("soid.service", Type.SERVICE),
		  SOID_TYPE("soid.groupname", Type.SERVICE),
		  APPACCOUNT_CONF("appaccount.enabled", Type.SERVICE),
		  APPACCOUNT_TYPE("appaccount.groupname", Type.SERVICE),
		  ENABLE_PROXY_ITTERATION("enable.proxy.iteration", Type.SERVICE_WITH_ACCOUNTS),
		  CLIENT_L7REDIRECT("client.domain.redirection.enabled", Type.SERVICE),
		  EXCLUDE_TPTEMPTICKET_DOMAIN_VALIDATION("exclude.tptmpticket.domain.validation", Type.SERVICE),
		  EXCLUDED_TPTEMPTICKET_DOMAIN("exclude.tptmpticket.domain.validation.domain", Type.SERVICE),
		  ACCOUNTS_COOKIE("iam.cookie.name", Type.ACCOUNTS),
		  ACCOUNTS_COOKIE_DOMAIN("iam.cookie.domain", Type.ACCOUNTS),
		  API_TICKET_DOMAIN("api.ticket.domain", Type.ACCOUNTS),
		  ACCOUNTS_MAIL_DOMAIN("iam.mail.domain", Type.ACCOUNTS),
		  ACCOUNTS_CNAME_VERIFICATION_DOMAIN("iam.cname.verification.domain", Type.ACCOUNTS),
		  ACCOUNTS_AUTHTOKEN_COOKIENAME("iam.authtoken.cookiename", Type.ACCOUNTS),
		  ACCOOUNTS_SERVICE_NAME("iam.service.name", Type.ACCOUNTS),
		  DEFAULT_MIN_PASSWORD_LENGTH("iam.user.defaultpassword.minlength", Type.ACCOUNTS),
		  DEFAULT_MAX_PASSWORD_LENGTH("iam.user.defaultpassword.maxlength", Type.ACCOUNTS),
		  ACCOUNTS_SLASH_RESOURCE_CONTEXT("accounts.resource.context", Type.ACCOUNTS),
		  LB_SSL_REMOTE_IP("lb.ssl.remote.ips", Type.ACCOUNTS),
		  LB_SSL_REMOTE_IP_HEADER("lb.ssl.remote.ip.header", Type.ACCOUNTS),
		  MIN_USERNAME_LENGTH("min.username.length", Type.ACCOUNTS),
		  MAIL_CLIENT_PASSWORD_VERIFY("enable.agent.mailclient.password.verify", Type.SERVICE_WITH_ACCOUNTS),
		  XML_COMPARISION_KEYS_IGNORE("comparision.keys.ignore", Type.ACCOUNTS),
		  AES_ALGORITM_MODE("AES.algorithm.mode", Type.ACCOUNTS);

		  /**
		   * Both fields are assigned once by the constructor, so these start values are replaced
		   * for every constant.
		   */
		  private String name = null;
		  private Type type = Type.ACCOUNTS;

		  // Where the configuration value is read from
		  enum Type {
			  /**
			   * ACCOUNTS reads only the "AaaServer" configuration, SERVICE only the named service,
			   * SERVICE_WITH_ACCOUNTS the service first and then "AaaServer", and COMPUTE has no
			   * reading of its own in the switch and relies on the constant's own getValue.
			   */
			  ACCOUNTS,
			  SERVICE,
			  SERVICE_WITH_ACCOUNTS,
			  COMPUTE
		  }

		  private ServiceSpecificConfigurations(String name, Type type) {
			  this.name = name;
			  this.type = type;
		  }

		  public String getConfigName() {
			  return this.name;
		  }

		  /**
		   * For SERVICE_WITH_ACCOUNTS only a null service value triggers the fallback, so
		   * REDIS_STREAMS_WAITTIME left unset for a service returns the "AaaServer" value. COMPUTE
		   * reaches the default branch and returns null unless the constant overrides getValue, as
		   * both COMPUTE entries do.
		   */
		  public Object getValue(String serviceName) {
			  switch(this.type) {
			  case ACCOUNTS:
				  return AppConfiguration.getConfiguration("AaaServer", getConfigName(), null);
			  case SERVICE:
				  return AppConfiguration.getConfiguration(serviceName, getConfigName(), null);
			  case SERVICE_WITH_ACCOUNTS:
			  {
				  String value = AppConfiguration.getConfiguration(serviceName, getConfigName(), null);
				  if(value == null) {
					  value = AppConfiguration.getConfiguration("AaaServer", getConfigName(), null);
				  }
				  return value;
			  }
			  default:
				  return null;
			  }
		  }
	  }

	  /**
	   * Each use case says whether a campaign sync runs, whether it subscribes, whether a CRM sync
	   * runs, and which CRM status text to send; that text matches the CRMEmailStatus strings.
	   */
	  public static enum UserDetailsSyncUseCases {
		  ONLY_CRM_SYNC_AS_CONFIRMED_USER_ACCOUNT(false, false, true, "Confirmed"),
		  ONLY_CRM_SYNC_AS_SPAM_USER_ACCOUNT(false, false, true, "Spam"),
		  ONLY_CRM_SYNC_AS_INACTIVE_USER_ACCOUNT(false, false, true, "Inactive"),
		  ONLY_CRM_SYNC_AS_UNCONFIRMED_USER_ACCOUNT(false, false, true, "Unconfirmed"),
		  ONLY_CRM_CLOSE_USER_ACCOUNT(false, false, true, "Closed"),
		  NEWS_LETTER_SUBSCRIBE(true, true, false, null),
		  NEWS_LETTER_UNSUBSCRIBE(true, false, false, null),
		  NEWS_LETTER_AND_CRM_SYNC(true, true, true, "Confirmed"),
		  CLOSE_USER_ACCOUNT(true, false, true, "Closed"),
		  DELETE_EMAIL_UPDATE_NEWS_LETTER_AND_CRM_SYNC(true, true, true, "Confirmed"),
		  DELETE_EMAIL_UPDATE_CRM_SYNC(false, false, true, "Confirmed"),
		  PUSH_SIGN_UP_DATA_TO_CRM;

		  private boolean isCampaignSyncNeed;
		  private boolean isCampaignSubscribe;
		  private boolean isCrmSynNeeded;
		  private String crmStatus;

		  /**
		   * Used by PUSH_SIGN_UP_DATA_TO_CRM, which therefore reports false for every flag and
		   * null for its status; isSignUpPush is how that use case is recognised.
		   */
		  private UserDetailsSyncUseCases() {
		  }

		  private UserDetailsSyncUseCases(boolean isCampaignSyncNeed, boolean isCampaignSubscribe, boolean isCrmSynNeeded, String crmStatus) {
			  this.isCampaignSyncNeed = isCampaignSyncNeed;
			  this.isCampaignSubscribe = isCampaignSubscribe;
			  this.isCrmSynNeeded = isCrmSynNeeded;
			  this.crmStatus = crmStatus;
		  }

		  public boolean getIsCampaignSyncNeed() {
			  return this.isCampaignSyncNeed;
		  }

		  public boolean getIsCampaignSubscribe() {
			  return this.isCampaignSubscribe;
		  }

		  public boolean getIsCrmSyncNeeded() {
			  return this.isCrmSynNeeded;
		  }

		  public String getCRMStatus() {
			  return this.crmStatus;
		  }

		  /**
		   * Two use cases count as closing an account: CLOSE_USER_ACCOUNT, which also syncs
		   * campaigns, and ONLY_CRM_CLOSE_USER_ACCOUNT.
		   */
		  public boolean isCloseAccont() {
			  return this == CLOSE_USER_ACCOUNT || this == ONLY_CRM_CLOSE_USER_ACCOUNT;
		  }

		  public boolean isSignUpPush() {
			  return this == PUSH_SIGN_UP_DATA_TO_CRM;
		  }
	  }

	  public static class ContentTypeString {

		  public static final String PLAIN = "text/plain";
		  public static final String JSON = "application/json";
		  public static final String XML = "application/xml";
		  public static final String PROTOBUF = "application/protobuf";
		  public static final String HTML = "text/html";
		  /**
		   * UNDEFINED carries the same "application/json" text as JSON, so a content type string
		   * cannot tell the two apart.
		   */
		  public static final String UNDEFINED = "application/json";
	  }
	  
	  /**
	   * Priority rises from EXTERNAL at 0 to RESTRICTED at 2; OAuthRequestType compares these
	   * numbers to decide which scopes a request may use.
	   */
	  public static enum ScopeExposedType
	  {
		  EXTERNAL(0),INTERNAL(1),RESTRICTED(2); 
		  private int priority;
		  
		  private ScopeExposedType(int priority) {
				  this.priority=priority;
		  }
		 public int getPriority() {
			 return this.priority;
		 }
		 /**
		  * Maps a stored exposure number back to its constant; numbers other than 0 to 2 give
		  * null.
		  */
		 public static ScopeExposedType getScopeExposedType(int exposedStatus) {
			 ScopeExposedType[] types=values();
			 for(ScopeExposedType type:types) {
				 if(type.getPriority()==exposedStatus) {
					 return type;
				 }
			 }
			 return null;
		 }
	  }
	  
	  /**
	   * Two request types, each tied to an exposure level; none is tied to RESTRICTED, so
	   * getOAuthRequestType(RESTRICTED) returns null.
	   */
	  public static enum OAuthRequestType 
	  {
		  EXTERNAL (ScopeExposedType.EXTERNAL),INTERNAL(ScopeExposedType.INTERNAL);
		  
		  private ScopeExposedType scopeExposedTypeForRequest;
		  
		  private  OAuthRequestType(ScopeExposedType scopeExposedType) {
			  this.scopeExposedTypeForRequest=scopeExposedType;
		  }
		public ScopeExposedType getScopeExposedType()
		{
			return this.scopeExposedTypeForRequest;
		}
		public static OAuthRequestType getOAuthRequestType(ScopeExposedType scopeExposedType)
		{
			OAuthRequestType[] requests=values();
			for(OAuthRequestType type:requests)
			{
				if(type.getScopeExposedType()==scopeExposedType)
				{
					return type;
				}
			}
			return null;
		}
		/**
		 * A scope fits when its priority is not above the request's: an EXTERNAL request (0)
		 * accepts only EXTERNAL scopes, an INTERNAL request (1) accepts EXTERNAL and INTERNAL, and
		 * neither accepts RESTRICTED (2). A null argument throws NullPointerException.
		 */
		public boolean isScopeCompatableForRequest(ScopeExposedType  scopeExposedType)
		{
			if(this.getScopeExposedType().getPriority()>=scopeExposedType.getPriority())
			{
				return true;
			}
			return false;
		}
	  }

	
	  /**
	   * Records for each org type the key returned by getZaid, an optional parent type, related
	   * types, and flags for service-org space and external users. Five constructors cover the
	   * cases: with a space flag, with space and external-user flags, with a key only (space
	   * needed by default), with a parent type (a child entry with no key of its own), and with a
	   * key and related types.
	   */
	  public static enum OrgTypeDetail
	  {
	    BCOrgType(AccountsConstants.OrgType.BCOrgType,"BCtypeZaid",false),
	    DEFAULT(AccountsConstants.OrgType.DEFAULT,"defaultorgzaid",false), 
	    ACCOUNTS(AccountsConstants.OrgType.ACCOUNTS,"accountsorgzaid",false), 
	    DIRECTORY(AccountsConstants.OrgType.DIRECTORY,"directoryorgzaid",true,true), 
	    
	    ONE(AccountsConstants.OrgType.ONE,"oneorgzaid",true,true), 
	    
	    INTERNAL(AccountsConstants.OrgType.INTERNAL,"internalorgzaid",false), 
	    
	    MAIL(AccountsConstants.OrgType.MAIL,"mailorgzaid",false), 
	    
	    DOCS(AccountsConstants.OrgType.DOCS,"docsaporgzaid",false), 
	    
	    SDP(AccountsConstants.OrgType.SDP,"sdporgzaid",true,true), 
	    
	    CHAT(AccountsConstants.OrgType.CHAT,"chatorgzaid",false), 
	    
	    PULSE(AccountsConstants.OrgType.PULSE,"pulseorgzaid",true,true), 
	    
	    LOGS(AccountsConstants.OrgType.LOGS,"logsorgzaid",false), 
	    
	    EAR(AccountsConstants.OrgType.EAR,"earorgzaid",false), 
	    
	    LOGS360(AccountsConstants.OrgType.LOGS360,"logs360orgzaid",false), 
	    
	    MDM(AccountsConstants.OrgType.MDM,"mdmorgzaid",false), 
	    
	    SITE24X7(AccountsConstants.OrgType.SITE24X7,"site24x7orgzaid",false), 
	    
	    TRANSMAIL(AccountsConstants.OrgType.TRANSMAIL,"transmailorgzaid",false), 
	    
	    VAULT(AccountsConstants.OrgType.VAULT,"vaultorgzaid",false), 
	    
	    FORMS(AccountsConstants.OrgType.FORMS,"formsorgzaid",false), 
	    
	    PATCHMANAGER(AccountsConstants.OrgType.PATCHMANAGER,"patchmanagerorgzaid",false), 
	    
	    ALARMSONE(AccountsConstants.OrgType.ALARMSONE,"alarmsoneorgzaid",false), 
	    
	    MAILAPPS(AccountsConstants.OrgType.MAILAPPS,"mailappsorgzaid",false), 
	    
	    IDMPOD(AccountsConstants.OrgType.IDMPOD,"idmpodorgzaid",false),
	    
	    ZBSM(AccountsConstants.OrgType.ZBSM,"ZBSMorgzaid",true,true), 
	    
	    UEM(AccountsConstants.OrgType.UEM,"uemorgzaid",false), 
	    
	    DCCLOUD(AccountsConstants.OrgType.DCCLOUD,"dccloudorgzaid",false), 
	    
	    APPSENSE(AccountsConstants.OrgType.APPSENSE,"appsenseorgzaid",false), 
	    
	    /**
	     * Child entries like this one have no key of their own and reach their parent's key when
	     * getZaid is called.
	     */
	    CLOUDSPEND(AccountsConstants.OrgType.CLOUDSPEND,AccountsConstants.OrgType.SITE24X7), 
	    
	    TOOLSCLOUD(AccountsConstants.OrgType.TOOLSCLOUD,"toolscloudorgzaid",false), 
	    
	    STATUSPAGES(AccountsConstants.OrgType.STATUSPAGES,AccountsConstants.OrgType.SITE24X7), 
	    
	    ZPEOPLEAPPACCOUNT(AccountsConstants.OrgType.ZPEOPLEAPPACCOUNT,"zpeopleapporgzaid",false),  
	    
	    MAILWATCH(AccountsConstants.OrgType.MAILWATCH,AccountsConstants.OrgType.INTERNAL), 
	    
	    HACKSAW(AccountsConstants.OrgType.HACKSAW,AccountsConstants.OrgType.INTERNAL), 
	    
	    COMPLY(AccountsConstants.OrgType.COMPLY,AccountsConstants.OrgType.INTERNAL), 
	    
	    CHARM(AccountsConstants.OrgType.CHARM,"charmorgzaid",true,true), 
	    
	    ZMVAULT(AccountsConstants.OrgType.ZMVAULT,"zmvaultsorgzaid",false), 
	    
	    O365MANAGEROD(AccountsConstants.OrgType.O365MANAGEROD,"o365odsorgzaid",false), 
	    
	    O365SECURITYOD(AccountsConstants.OrgType.O365SECURITYOD,"o365securityodsorgzaid",false), 
	    
	    REMOTELY(AccountsConstants.OrgType.REMOTELY,"remotelyorgzaid",true,true), 
	    
	    DESK360(AccountsConstants.OrgType.DESK360,AccountsConstants.OrgType.ONE), 
	    
	    CLOUDSECURITYPLUS(AccountsConstants.OrgType.CLOUDSECURITYPLUS,"cloudsecurityplusorgzaid",false), 
	    
	    RECRUIT(AccountsConstants.OrgType.RECRUIT,"peoplesorgzaid"), 
	    
	    DISCUSSIONS(AccountsConstants.OrgType.DISCUSSIONS,"discusssorgzaid"), 
	    
	    SITES(AccountsConstants.OrgType.SITES,"sitessorgzaid"), 
	    
	    MEETING(AccountsConstants.OrgType.MEETING,"meetingsorgzaid"), 
	    
	    /**
	     * The related types are kept as given and returned by getRelatedOrgTypes; they do not
	     * affect getZaid, the parent type or the space flag.
	     */
	    CRM(AccountsConstants.OrgType.CRM,"crmsorgzaid", new AccountsConstants.OrgType [] { AccountsConstants.OrgType.SUPPORT,AccountsConstants.OrgType.MAIL_SOID_GROUP,AccountsConstants.OrgType.CAMPAIGN }), 
	    
	    
	    INVOICE(AccountsConstants.OrgType.INVOICE,"invoicesorgzaid"), 
	    
	    SUPPORT(AccountsConstants.OrgType.SUPPORT,"supportsorgzaid", new AccountsConstants.OrgType [] { AccountsConstants.OrgType.CRM }), 
	    
	    CAMPAIGN(AccountsConstants.OrgType.CAMPAIGN,"campaignsorgzaid"), 
	    
	    LIVESUPPORT(AccountsConstants.OrgType.LIVESUPPORT,"livesupportsorgzaid"), 
	    
	    BOOKS(AccountsConstants.OrgType.BOOKS,"bookssorgzaid"), 
	    
	    WIKI(AccountsConstants.OrgType.WIKI,"wikisorgzaid"), 
	    
	    MAIL_SOID_GROUP(AccountsConstants.OrgType.MAIL_SOID_GROUP,"mailaddonsorgzaid"), 
	    
	    CONTACTMANAGER(AccountsConstants.OrgType.CONTACTMANAGER,"contactmanagersorgzaid"), 
	    
	    ZSM(AccountsConstants.OrgType.ZSM,"zsmsorgzaid"), 
	    
	    CONNECT(AccountsConstants.OrgType.CONNECT,"connectsorgzaid"),
	    
	    PROJECTS(AccountsConstants.OrgType.PROJECTS,"projectssorgzaid"), 
	    
	    SURVEY(AccountsConstants.OrgType.SURVEY,"surveysorgzaid"), 
	    
	    MOTIVATOR(AccountsConstants.OrgType.MOTIVATOR,"motivatororgzaid"), 
	    
	    REPORTS(AccountsConstants.OrgType.REPORTS,"reportssorgzaid"), 
	    
	    SALESBOX(AccountsConstants.OrgType.SALESBOX,"salesboxsorgzaid"), 
	    
	    SPOTLIGHT(AccountsConstants.OrgType.SPOTLIGHT,"spotlightsorgzaid"), 
	    
	    SOCIAL(AccountsConstants.OrgType.SOCIAL,"socialsorgzaid"), 
	    
	    CRMPLUS(AccountsConstants.OrgType.CRMPLUS,"crmplussorgzaid"), 
	    
	    DIRECTORYSORG(AccountsConstants.OrgType.DIRECTORYSORG,"directorysorgzaid"), 
	    
	    SHOWTIME(AccountsConstants.OrgType.SHOWTIME,"showtimesorgzaid"), 
	    
	    BACKSTAGE(AccountsConstants.OrgType.BACKSTAGE,"eventzsorgzaid"), 
	    
	    ZPEOPLE(AccountsConstants.OrgType.ZPEOPLE,"zpeoplesorgzaid"), 
	    
	    TEAMDRIVE(AccountsConstants.OrgType.TEAMDRIVE,"teamdrivesorgzaid"), 
	    
	    SPRINTS(AccountsConstants.OrgType.SPRINTS,"agilesorgzaid"), 
	    
	    FLOW(AccountsConstants.OrgType.FLOW,"flowsorgzaid"), 
	    
	    CODE(AccountsConstants.OrgType.CODE,"cidesorgzaid"), 
	    
	    SIGN(AccountsConstants.OrgType.SIGN,"signsorgzaid"), 
	    
	    CREATOR(AccountsConstants.OrgType.CREATOR,"creatorsorgzaid"), 
	    
	    SITES_ONE(AccountsConstants.OrgType.SITES_ONE,"sitesonesorgzaid"), 
	    
	    TAX(AccountsConstants.OrgType.TAX,"gspsorgzaid"), 
	    
	    PAGESENSE(AccountsConstants.OrgType.PAGESENSE,"abtestsorgzaid"), 
	    
	    ASP(AccountsConstants.OrgType.ASP,"aspsorgzaid"), 
	    
	    NAMESERVER(AccountsConstants.OrgType.NAMESERVER,"nameserversorgzaid"), 
	    
	    INK(AccountsConstants.OrgType.INK,"inksorgzaid"), 
	    
	    STARTWITH(AccountsConstants.OrgType.STARTWITH,"startwithsorgzaid"), 
	    
	    WORKFLOW(AccountsConstants.OrgType.WORKFLOW,"workflowsorgzaid"), 
	    
	    ASSIST(AccountsConstants.OrgType.ASSIST,"assistsorgzaid"), 
	    
	    PAY(AccountsConstants.OrgType.PAY,"paysorgzaid"), 
	    
	    PARSER(AccountsConstants.OrgType.PARSER,"parsersorgzaid"), 
	    
	    ORCHESTLY(AccountsConstants.OrgType.ORCHESTLY,"blueprintplussorgzaid"), 
	    
	    NOTEBOOK(AccountsConstants.OrgType.NOTEBOOK,"notebookorgzaid"), 
	    
	    WEBINAR(AccountsConstants.OrgType.WEBINAR,"webinarsorgzaid"), 
	    
	    CLOUDWATCH(AccountsConstants.OrgType.CLOUDWATCH,"cloudwatchsorgzaid"), 
	    
	    WORKERLY(AccountsConstants.OrgType.WORKERLY,"backofficesorgzaid"), 
	    
	    PHONEBRIDGE(AccountsConstants.OrgType.PHONEBRIDGE,"phonebridgesorgzaid"), 
	    
	    OFFICEAPI(AccountsConstants.OrgType.OFFICEAPI,"officeapisorgzaid"), 
	    
	    LANDINGPAGE(AccountsConstants.OrgType.FIRSTPAGE,"landingpagesorgzaid"), 
	    
	    ZIA(AccountsConstants.OrgType.ZIA,"ziaplatformsorgzaid"), 
	    
	    DATAPREP(AccountsConstants.OrgType.DATAPREP,"streamlinesorgzaid"), 
	    
	    EMAIL_VALIDATOR(AccountsConstants.OrgType.EMAIL_VALIDATOR,"emailvalidatorsorgzaid"), 
	    
	    TRENDS(AccountsConstants.OrgType.TRENDS,"trendssorgzaid"), 
	    
	    DOMAINS(AccountsConstants.OrgType.DOMAINS,"domainssorgzaid"), 
	    
	    CIRRUS(AccountsConstants.OrgType.CIRRUS,"bdaassorgzaid"), 
	    
	    TEAMINBOX(AccountsConstants.OrgType.TEAMINBOX,"teaminboxsorgzaid"), 
	    
	    MARKETPLACE(AccountsConstants.OrgType.MARKETPLACE,"marketplacesorgzaid"), 
	    
	    STRATUS(AccountsConstants.OrgType.STRATUS,"zossorgzaid"), 
	    
	    SHOW(AccountsConstants.OrgType.SHOW,"showsorgzaid"), 
	    
	    CATALYST(AccountsConstants.OrgType.CATALYST,"catalystsorgzaid"), 
	    
	    SEARCH(AccountsConstants.OrgType.SEARCH,"searchsorgzaid"), 
	    
	    OFFICE(AccountsConstants.OrgType.OFFICE,"zohoofficesorgzaid"), 
	    
	    ZANALYTICS(AccountsConstants.OrgType.ZANALYTICS,"zanalyticssorgzaid"), 
	    
	    IOT(AccountsConstants.OrgType.IOT,"iotsorgzaid"), 
	    
	    BOOKINGS(AccountsConstants.OrgType.BOOKINGS,"bookingssorgzaid"), 
	    
	    CLOUD(AccountsConstants.OrgType.CLOUD,"cloudsorgzaid"), 
	    
	    WRITERAUTOMATION(AccountsConstants.OrgType.WRITERAUTOMATION,"writerautomationsorgzaid"), 
	    
	    VIDEOPLATFORM(AccountsConstants.OrgType.VIDEOPLATFORM,"videoplatformsorgzaid"), 
	    
	    JEEVES(AccountsConstants.OrgType.JEEVES,"jeevessorgzaid"), 
	    
	    MTACENTRAL(AccountsConstants.OrgType.MTACENTRAL,"mtacentralsorgzaid"), 
	    
	    GSP(AccountsConstants.OrgType.GSP,"gspnsorgzaid"), 
	    
	    CONTRACTS(AccountsConstants.OrgType.CONTRACTS,"contractssorgzaid"), 
	    
	    MARKETINGHUB(AccountsConstants.OrgType.MARKETINGHUB,AccountsConstants.OrgType.CAMPAIGN), 
	    
	    ZAPPS(AccountsConstants.OrgType.ZAPPS,"zappssorgzaid"), 
	    
	    THRIVE(AccountsConstants.OrgType.THRIVE,"growthiqsorgzaid"),

		PILOT(AccountsConstants.OrgType.PILOT,"pilotsorgzaid"),
		
		CIRCUIT(AccountsConstants.OrgType.CIRCUIT,"fsmworkersorgzaid"),

		CREATORPLUS(AccountsConstants.OrgType.CREATORPLUS,"creatorplussorgzaid"),

		PUBLISH(AccountsConstants.OrgType.PUBLISH,"publishsorgzaid"),
		
		TABLES(AccountsConstants.OrgType.TABLES,"tablessorgzaid"),
		
		SHORTENURL(AccountsConstants.OrgType.SHORTENURL,"shortenurlsorgzaid"),

		LENS(AccountsConstants.OrgType.LENS,AccountsConstants.OrgType.ASSIST), 
		
		ZVOICE(AccountsConstants.OrgType.ZVOICE,"zvoicesorgzaid"), 
		
		MURPHY(AccountsConstants.OrgType.MURPHY,"murphysorgzaid"), 
		
		BIGIN(AccountsConstants.OrgType.BIGIN,AccountsConstants.OrgType.CRM), 
		
		MAPS(AccountsConstants.OrgType.MAPS,"mapssorgzaid"), 
		
		ZOHOIM(AccountsConstants.OrgType.ZOHOIM,"zohoimsorgzaid"),

		SOLUTION(AccountsConstants.OrgType.SOLUTION,AccountsConstants.OrgType.CRM), 
		
		REMOTEBOARD(AccountsConstants.OrgType.REMOTEBOARD,"slatesorgzaid"),
		
		REPOSITORY(AccountsConstants.OrgType.REPOSITORY,"repositorysorgzaid"), 
		
		SHIFT(AccountsConstants.OrgType.SHIFT,"shiftsorgzaid"), 
		
		ZMSPAMGATEWAY(AccountsConstants.OrgType.ZMSPAMGATEWAY,"zmspamgatewaysorgzaid"), 
		
		SCREENPLAY(AccountsConstants.OrgType.SCREENPLAY,"screenplaysorgzaid"), 
		
		LABEL(AccountsConstants.OrgType.LABEL,"labelsorgzaid"), 
		
		ROUTEIQ(AccountsConstants.OrgType.ROUTEIQ,"routeiqsorgzaid"), 
		
		ZOHOGC(AccountsConstants.OrgType.ZOHOGC,"zohogcsorgzaid"), 
		
		ZIAPIPELINES(AccountsConstants.OrgType.ZIAPIPELINES,"ziapipelinessorgzaid"), 
		
		ZOHOPOS(AccountsConstants.OrgType.ZOHOPOS, "zohopossorgzaid"), 
		
		DOCUFILLER(AccountsConstants.OrgType.DOCUFILLER, "docufillersorgzaid"), 
		
		AISTRAUS(AccountsConstants.OrgType.AISTRATUS, "aistratussorgzaid"),
		
		CHATSORG(AccountsConstants.OrgType.CHATSORG, "chatsorgzaid"), 
		
		SOLOPRENEUR(AccountsConstants.OrgType.SOLOPRENEUR, "solopreneursorgzaid"), 
		
		AIDEV(AccountsConstants.OrgType.AIDEV, "aidevsorgzaid"), 
		
		INSIGHTS(AccountsConstants.OrgType.INSIGHTS, "insightssorgzaid"), 
		
		CODEMINE(AccountsConstants.OrgType.CODEMINE, "codeminesorgzaid"), 
		
		SUPPLIERMANAGEMENT(AccountsConstants.OrgType.SUPPLIERMANAGEMENT, "suppliermanagementsorgzaid"), 
		
		COMMANDCENTER(AccountsConstants.OrgType.COMMANDCENTER, "commandcentersorgzaid"), 
		
		SIGNALS(AccountsConstants.OrgType.SIGNALS, "signalssorgzaid"), 
		
		APIGATEWAY(AccountsConstants.OrgType.APIGATEWAY, "apigatewaysorgzaid"), 
		
		BLUEPENCIL(AccountsConstants.OrgType.BLUEPENCIL, "bluepencilsorgzaid"), 
		
		TRAINERCENTRAL(AccountsConstants.OrgType.TRAINERCENTRAL,AccountsConstants.OrgType.SHOWTIME), 
		
		MEETINGBRIDGE(AccountsConstants.OrgType.MEETINGBRIDGE, "meetingbridgesorgzaid"), 
		
		AEGIS(AccountsConstants.OrgType.AEGIS,"zohoaegissorgzaid"), 
		
		ZBAAS(AccountsConstants.OrgType.ZBAAS,"zbaassorgzaid"), 
		
		QUARTZ(AccountsConstants.OrgType.QUARTZ,"quartzsorgzaid"); 

	    /**
	     * Null for child entries, whose getZaid reads the parent's value instead.
	     */
	    private final String zaid;
	    private final AccountsConstants.OrgType orgtype;
	    private AccountsConstants.OrgType[] relatedOrgsTypes=null;
	    private final AccountsConstants.OrgType parentOrgType;
	    private boolean isChildorg = false;
	    /**
	     * Starts true, so entries built by the key-only and related-types constructors need
	     * service-org space; child entries still report false from isServiceOrgSpaceNeeded.
	     */
	    private boolean isSorgSpaceNeeded = true;
	    private boolean isExternalUsersAllowed = false;
	    
	    private OrgTypeDetail(AccountsConstants.OrgType orgType,String zAid,boolean isSorgspaceNeeded) {

	      this.orgtype = orgType;
	      this.zaid = zAid;
	      this.parentOrgType = orgType;
	      this.isSorgSpaceNeeded = isSorgspaceNeeded;
	    }
	    private OrgTypeDetail(AccountsConstants.OrgType orgType,String zAid,boolean isSorgspaceNeeded,boolean isExternalUserallowed) {

	      this.orgtype = orgType;
	      this.zaid = zAid;
	      this.parentOrgType = orgType;
	      this.isSorgSpaceNeeded = isSorgspaceNeeded;
	      this.isExternalUsersAllowed = isExternalUserallowed;
	    }
	    private OrgTypeDetail(AccountsConstants.OrgType orgType, String zAid) {

	      this.orgtype = orgType;
	      this.zaid = zAid;
	      this.parentOrgType = orgType;
	    }

	    /**
	     * Marks the entry as a child and leaves zaid null; its parent must itself be a non-child
	     * entry in this enum, or getZaid throws.
	     */
	    private OrgTypeDetail(AccountsConstants.OrgType orgType, AccountsConstants.OrgType parentOrgType) {
	      this.orgtype = orgType;
	      this.zaid = null;
	      this.parentOrgType = parentOrgType;
	      this.isChildorg = true;
	    }

	    private OrgTypeDetail(AccountsConstants.OrgType orgType, String zAid,
	    					AccountsConstants.OrgType[] relatedOrgType) {
	      this.orgtype = orgType;
	      this.zaid = zAid;
	      this.parentOrgType = orgType;
	      this.relatedOrgsTypes = relatedOrgType;
	    }

	    /**
	     * For a child, finds the parent's entry and returns its key, so MAILWATCH returns
	     * INTERNAL's "internalorgzaid". It throws RuntimeException when the parent has no entry or
	     * is itself a child, which keeps the chain one level deep.
	     */
	    public String getZaid()
	    {
	      if (this.isChildorg) {
	        OrgTypeDetail oty = getOrgTypeDetailsbyServiceOrgType(this.parentOrgType);
	        if ((oty == null) || (oty.isChildorg()))
	        {
	          throw new RuntimeException("Invalid Child Org");
	        }
	        return oty.getZaid();
	      }
	      return this.zaid;
	    }

	    public boolean isChildorg()
	    {
	      return this.isChildorg;
	    }

	    public AccountsConstants.OrgType getServiceOrgType() {
	      return this.orgtype;
	    }
	    
	    public AccountsConstants.OrgType[] getRelatedOrgTypes()
	    {
	      return this.relatedOrgsTypes;
	    }

	    /**
	     * Returns the parent's type number; for a non-child entry the parent is the entry's own
	     * type, so this equals getServiceOrgType().getType().
	     */
	    public int getParentOrgType() {
	      return this.parentOrgType.getType(); }

	    public String getParentOrgName() {
	      return this.parentOrgType.getServiceName(); }


	    public AccountsConstants.OrgType getParentOrg() {
	      return this.parentOrgType;
	    }

	    /**
	     * Child entries report false whatever the flag says.
	     */
	    public boolean isServiceOrgSpaceNeeded() {
	      return (this.isSorgSpaceNeeded) && (!isChildorg());
	    }

	    /**
	     * Matches the key ignoring case and skips child entries. getZaid is called before the
	     * child check, so every child is still resolved through its parent during the scan.
	     */
	    public static AccountsConstants.OrgType getServiceOrgTypeByZAID(String zaid)
	    {
	      if (zaid != null) {
	        for (OrgTypeDetail sot : values()) {
	          if ((zaid.equalsIgnoreCase(sot.getZaid())) && (!sot.isChildorg())) {
	            return sot.getServiceOrgType();
	          }
	        }
	      }
	      return null;
	    }

	    /**
	     * Compares type numbers, not enum identity, and returns the first entry in declaration
	     * order with that number; null input returns null.
	     */
	    public static OrgTypeDetail getOrgTypeDetailsbyServiceOrgType(AccountsConstants.OrgType soit) {
	      if (soit != null) {
	        for (OrgTypeDetail sot : values()) {
	          if (soit.getType() == sot.getServiceOrgType().getType()) {
	            return sot;
	          }
	        }
	      }
	      return null;
	    }

	    /**
	     * Narrows getOrgTypeDetailsbyServiceOrgType to entries that need service-org space, so a
	     * child, or an entry built with isSorgspaceNeeded false, gives null.
	     */
	    public static OrgTypeDetail getOrgTypeDetailsbyServiceOrgTypeForDbSpace(AccountsConstants.OrgType sot) {
	      OrgTypeDetail otd = getOrgTypeDetailsbyServiceOrgType(sot);
	      if ((otd != null) && (otd.isServiceOrgSpaceNeeded()) && (!otd.isChildorg())) {
	        return otd;
	      }
	      return null;
	    }
	    
	    public boolean isExternalUserSupportAdded() {
			return this.isExternalUsersAllowed;
		}

		/**
		 * A type whose isServiceOrg is true passes at once; otherwise the entry's external-users
		 * flag decides, and a type with no entry gives false. A null type throws
		 * NullPointerException.
		 */
		public static boolean isSoidAllowed(AccountsConstants.OrgType sot) {
			
			if(sot.isServiceOrg()) {
				return true;
			}
			
			OrgTypeDetail otd = getOrgTypeDetailsbyServiceOrgType(sot);
			
			return otd == null ? false : otd.isExternalUserSupportAdded();
			
		}
	    
		/**
		 * Collects every entry whose parent type number equals ot's, which includes ot's own
		 * entry, since a non-child entry is its own parent; for INTERNAL the list includes
		 * INTERNAL, MAILWATCH, HACKSAW and COMPLY. A null ot returns null, not an empty list.
		 */
		public static List<AccountsConstants.OrgType> getChildOrgTypes(AccountsConstants.OrgType ot) {
			
			if(ot != null) {
				List<AccountsConstants.OrgType> childTypes = new ArrayList<>();
				
				for(OrgTypeDetail otd : values()) {
					
					if((otd.getParentOrgType() == ot.getType())) {
						childTypes.add(otd.getServiceOrgType());
					}
				}
				return childTypes;
			}
			
			return null;
		}
	  }

	  public static enum DeviceVerificationStatus
	  {
	    UNVERIFIED(0), VERIFIED(1), REJECTED(2), CROSSDC(3);

	    private int verficationType;

	    private DeviceVerificationStatus(int verficationType) {
	      this.verficationType = verficationType;
	    }

	    public int getDeviceVerificationStatus() {
	      return this.verficationType;
	    }

	    /**
	     * Returns null for numbers outside 0 to 3.
	     */
	    public static DeviceVerificationStatus getDeviceVerificationType(int vType) {
	      DeviceVerificationStatus[] vStatusCodes = values();
	      for (DeviceVerificationStatus vC : vStatusCodes) {
	        if (vC.getDeviceVerificationStatus() == vType) {
	          return vC;
	        }
	      }
	      return null;
	    }
	  }

	  public static enum MobileDevicesType
	  {
	    IOS(0), ANDROID(1), WINDOWS(2), LINUX(3), MAC(4), NONE(5);

	    int deviceOrdinal;

	    private MobileDevicesType(int deviceOrdinal) {
	      this.deviceOrdinal = deviceOrdinal;
	    }

	    /**
	     * Unknown numbers fall back to NONE instead of null, so 9 gives NONE.
	     */
	    public static MobileDevicesType getDeviceType(int deviceType)
	    {
	      MobileDevicesType[] types = values();
	      for (MobileDevicesType type : types) {
	        if (deviceType == type.getDeviceOrdinal()) {
	          return type;
	        }
	      }
	      return NONE;
	    }

	    /**
	     * Case-insensitive, so "android" gives ANDROID; invalid or unknown names give NONE.
	     */
	    public static MobileDevicesType getDeviceType(String deviceName) {
	      if (Util.isValid(deviceName)) {
	        MobileDevicesType[] types = values();
	        for (MobileDevicesType type : types) {
	          if (type.name().equalsIgnoreCase(deviceName)) {
	            return type;
	          }
	        }
	      }
	      return NONE;
	    }

	    public int getDeviceOrdinal() {
	      return this.deviceOrdinal;
	    }
	  }

	  public static enum MobileClientTypes
	  {
	    DEVELOPMENT(0), MDM(1), PRODUCTION(2), NOT_SPECIFIED(3);

	    int typeOrdinal;

	    private MobileClientTypes(int typeOrdinal) {
	      this.typeOrdinal = typeOrdinal;
	    }

	    /**
	     * The int form returns null for unknown codes, while the String form below returns
	     * NOT_SPECIFIED, so callers of the two forms must handle a miss differently.
	     */
	    public static MobileClientTypes getMobileClientType(int typeOrdinal)
	    {
	      MobileClientTypes[] types = values();
	      for (MobileClientTypes type : types) {
	        if (typeOrdinal == type.getType()) {
	          return type;
	        }
	      }
	      return null;
	    }

	    public static MobileClientTypes getMobileClientType(String clientType) {
	      if (Util.isValid(clientType)) {
	        MobileClientTypes[] types = values();
	        for (MobileClientTypes type : types) {
	          if (type.name().equalsIgnoreCase(clientType)) {
	            return type;
	          }
	        }
	      }
	      return NOT_SPECIFIED;
	    }

	    public int getType() {
	      return this.typeOrdinal;
	    }
	  }

	  /**
	   * Each property has a numeric id and the key under which it is stored. The key can differ
	   * from the constant name, such as "allowed.refresh.token" for ALLOWED_REFRESH_TOKEN or
	   * "OEMBED_ENABLED" for OEMBED_CONFIGURED_CLIENT, so the key must come from
	   * getOAuthClientProperty.
	   */
	  public static enum OAuthClientPropertiesConstants
	  {
	    EXPIRES_IN_MILLI_SEC(0, "EXPIRES_IN_MILLI_SEC"), REQUEST_PER_MINUTE(1, "REQUEST_PER_MINUTE"), UNAUTHORIZED_FOR_ACCESS_DENIED(2, "UNAUTHORIZED_FOR_ACCESS_DENIED"), ALLOWED_REFRESH_TOKEN(3, "allowed.refresh.token"), 
	    ALLOWED_ACCESS_TOKEN(4, "allowed.access.token"), ALLOWED_CLIENT_ZID(5, "allowed.clients.zid"), REMOTE_AUTHENTICATION_KEY(6, "remote.authentication.secret"), UNIFIED_CLIENT_SECRET(7, "unified_secret"), CLIENT_SHARED_KEY(8, "CLIENT_SHARED_KEY"), 
	    SIGNIN_JWT(9, "signin_jwt"), ALLOWED_APITOKEN_LIMIT(10, "allowed.api.token.limit"), INTERNAL_OTHER_USER_ENHANCE_SCOPE(11, "INTERNAL_OTHER_USER_ENHANCE_SCOPE"), NO_REVOKE_ON_TERMINATE_ALL_SESSIONS(12, "NO_REVOKE_ON_TERMINATE_ALL_SESSIONS"), 
	    OAUTH_OPEN_ID_PARENT_CLIENT(13, "OAUTH_OPEN_ID_PARENT_CLIENT"), OAUTH_UNCONFIRMED_ANNOUNCEMENT(14, "OAUTH_UNCONFIRMED_ANNOUNCEMENT"), OEMBED_CONFIGURED_CLIENT(15, "OEMBED_ENABLED"), AUTH_TO_OAUTH_AUTHTOKENSCOPES(16, "AUTHTOKEN_SCOPES"), 
	    OAUTH_INTERNAL_SCOPES_FETCH_FROM_CLIENT(17, "OAUTH_INTERNAL_SCOPES_FETCH_FROM_CLIENT"), ALLOW_REFRESH_TOKEN_GENERATION_BY_DEFAULT(18, "ALLOW_REFRESH_TOKEN_GENERATION_BY_DEFAULT"), 
	    GOOGLE_NATIVE_CLIENT_ID(19, "GOOGLE_NATIVE_CLIENT_ID"),SKIP_ORG_PROMPT(20, "SKIP_ORG_PROMPT") ,JWT_USER_CONFIRMATION(21, "CONFIRM_JWT_USER") ,
	    NO_PROMPT_FOR_CLIENT(22, "NO_PROMPT_FOR_CLIENT"); //No I18N
	    
	    
	    String configvalue;
	    int configid;

	    private OAuthClientPropertiesConstants(int configid, String configuration) {
	      this.configid = configid;
	      this.configvalue = configuration;
	    }

	    public String getOAuthClientProperty() {
	      return this.configvalue;
	    }

	    /**
	     * Maps an id to its key, so 3 gives "allowed.refresh.token"; unknown ids give null.
	     */
	    public static String getOAuthClientPropertybyId(int id) {
	      for (OAuthClientPropertiesConstants property : values()) {
	        if (property.configid == id) {
	          return property.configvalue;
	        }
	      }
	      return null;
	    }
	  }

	  public static enum DPAStatus
	  {
	    NOT_YET_INITIATED, INITIATED, IN_PROGRESS, COMPLETED, ERROR;

	    private DPAStatus() {
	    }
	  }

	  public static enum MobileAppType
	  {
	    MARKETING(0), FINANCE(1), COLLABORATION(2), ITHELPDESK(3), HR(4), CUSTOM(5);

	    int appType;

	    private MobileAppType(int appType) {
	      this.appType = appType;
	    }

	    public int getType() {
	      return this.appType;
	    }

	    /**
	     * An unknown type falls back to MARKETING rather than null.
	     */
	    public static MobileAppType getMobileAppType(int type) {
	      for (MobileAppType t : values()) {
	        if (type == t.getType()) {
	          return t;
	        }
	      }
	      return MARKETING;
	    }
	  }
	  /**
	   * Logo paths are built once, while the enum initialises, from Util.getServerHome() and
	   * File.separator, pointing one directory above the server home into images.
	   */
	  public static enum Services {
		
		Zoho(0,Util.getServerHome()+File.separator+".."+File.separator+ "images" + File.separator+"tpl_logo.gif"),
		CalvoDex(1,Util.getServerHome()+File.separator+".."+File.separator+ "images" + File.separator+"calvodex-logo.png");
		
		int value;
		String logoPath;
		
		private Services(int value,String filePath) {
			this.value = value;
			this.logoPath  = filePath;
		}
		
		public int getValue() {
			return this.value;
		}
		
		public String getLogoPath() {
			return this.logoPath;
		}
		
		/**
		 * Unknown numbers fall back to the first constant rather than null.
		 */
		public static Services getService(int value) {
			for(Services service : values()) {
				if(service.getValue() == value) {
					return service;
				}
			}
			return Zoho;
		}
		
		/**
		 * Exact, case-sensitive name match; an unknown or null name also gives the first constant.
		 */
		public static Services getService(String serviceName) {
			for(Services service: values()) {
				if(service.name().equals(serviceName)) {
					return service;
				}
			}
			return Zoho;
		}
	}
	public static enum SignInModes {
		saml,password,otp,federated, device;
	}
	
	public static enum AuthType {
		primary,mfa,extension;
	}


	public static enum CaptchaUsecases{
		
		signin(1);
		
		int level = 0;
		
		private CaptchaUsecases(int level) {
			this.level = level;
		}
		
		public int getLevel() {
			return this.level;
		}
		
		/**
		 * Exact name match. Unlike the null-returning lookups, an unknown use case throws
		 * IllegalArgumentException, so callers must pass a known name or catch it.
		 */
		public static int getUseCaseLevel(String useCase) {
			for(CaptchaUsecases type : values()) {
				if(type.name().equals(useCase)) {
					return type.getLevel();
				}
			}
			throw new IllegalArgumentException("No enum const type "+useCase);
		}
		
	}
		 
	/**
	 * Each mode is identified by a two-character code and carries six public flags that callers
	 * read directly, in constructor order email, mobile, recovery, username, password, OTP, plus
	 * the form field name.
	 */
	public static enum SignupMode {
		SIGNUP_WITH_MOBILE_NUMBER("20",false,true,false,false,true,true,"mobile"),
		SIGNUP_WITH_EMAIL_CONFIRMATION("01",true,false,false,false,true,false,"email"),
		SIGNUP_WITH_EMAIL_OTP("21",true,false,false,false,true,true,"email"),
		SIGNUP_WITHOUT_PASSWORD_USING_EMAIL("11",true,false,false,false,false,false,"email"),
		SIGNUP_WITH_EMAIL_OR_MOBILE("23",true,true,false,false,true,true,"emailormobile"),
		SIGNUP_WITH_EMAIL_AND_RECOVERY_NUMBER("24",true,false,true,false,true,true,"email"),
		PASSWORD_LESS_SINGUP_WITH_EMAIL("31",true,false,false,false,false,true,"email"),
		PASSWORD_LESS_SINGUP_WITH_MOBILE_NUMBER("30",false,true,false,false,false,true,"mobile"),
		SIGNUP_WITH_USERNAME_RECOVERY_NUMBER("22",false,false,true,true,true,true,"username");
		
		private final String mode;
		private final String modeFieldName;
		public final boolean isEmailRequired;
		public final boolean isMobileRequired;
		public final boolean isRecoveryRequired;
		public final boolean isUserNameResquired;
		public final boolean isPasswordRequired;
		public final boolean isOTPRequired;
		
		private SignupMode(String value,boolean isemailRequired,boolean ismobileRequired,boolean isrecoveryRequired,boolean isusernameResquired,boolean ispasswordRequired,boolean isotpRequired,String modeFieldName) {
			mode = value;
			isEmailRequired = isemailRequired;
			isMobileRequired = ismobileRequired;
			isRecoveryRequired = isrecoveryRequired;
			isUserNameResquired = isusernameResquired;
			isPasswordRequired = ispasswordRequired;
			isOTPRequired = isotpRequired;
			this.modeFieldName = modeFieldName;
		}
		
		public String getMode() {
			return mode;
		}
		
		
		/**
		 * Exact match on the code, so "23" gives SIGNUP_WITH_EMAIL_OR_MOBILE with email, mobile,
		 * password and OTP required and field name "emailormobile"; an unknown code or one failing
		 * Util.isValid gives null.
		 */
		public static SignupMode getEnum(String mode) {
			
			if(Util.isValid(mode)) {
				for(SignupMode signupMode : values()) {
					if(signupMode.getMode().equals(mode)) {
						return signupMode;
					}
				}
			}
			return null;
		}
		
		public String getModeFieldName() {
			return modeFieldName;
		}
		
	} 
	
	  
	/**
	 * The field name holds an i18n key and is separate from name(), which the path and
	 * configuration methods use instead.
	 */
	public static enum CertificateType
	{
		  ISO27001(0,"IAM.PRIVACY.CERTIFICATIONS.ISO27001","IAM.PRIVACY.CERTIFICATES"),
		  ISO27017(1,"IAM.PRIVACY.CERTIFICATIONS.ISO27017","IAM.PRIVACY.CERTIFICATES"),
		  ISO27018(2,"IAM.PRIVACY.CERTIFICATIONS.ISO27018","IAM.PRIVACY.CERTIFICATES"),
		  SOC2(3,"IAM.PRIVACY.CERTIFICATIONS.SOC","IAM.PRIVACY.REPORTS"),
		  PCI(4,"IAM.PRIVACY.CERTIFICATIONS.PCI","IAM.PRIVACY.REPORTS"),
		  ISO9001(5,"IAM.PRIVACY.CERTIFICATIONS.ISO9001","IAM.PRIVACY.CERTIFICATES")
		  
		  ;
		  int certType;
		  String name;
		  String cTypeName;
		  
		  private CertificateType(int certType,String name,String cTypeName) {
			  
			  this.certType = certType;
			  this.name = name;
			  this.cTypeName = cTypeName;
		  }
		  
		  public int getcertType() {
			  return this.certType;
		  }
		  public String getCTypeName() {
			  return I18NUtil.getMessage(cTypeName);
		  }
		  /**
		   * Reads "<lowercase name>.certificate.services", such as "soc2.certificate.services" for
		   * SOC2, through getConfigurationValue without a default argument.
		   */
		  public String getServices() {
			  return AccountsConfiguration.getConfigurationValue(this.name().toLowerCase()+".certificate.services");
		  }
		  public String getName() {
			  return I18NUtil.getMessage(name);
		  }
		  /**
		   * Returns null for numbers outside 0 to 5.
		   */
		  public static CertificateType getCertificateType(int certitype) {
			  for(CertificateType t : values()) {
				  if(t.getcertType() ==  certitype)
				  	return t;
			  }
			  return null;
		  }
		  
		  /**
		   * Builds "CERTIFICATE/<lowercase name>/", such as "CERTIFICATE/pci/" for PCI.
		   */
		  public String getFolderPath() {
			  return new StringBuilder(CERTIIFCATE).append("/").append(this.name().toLowerCase()).append("/").toString();
		  }
		  
		  /**
		   * With a valid serviceSpecific such as "abc", ISO27001 gives
		   * "CERTIFICATE/iso27001/abc_iso27001.pdf"; otherwise the same folder and file suffix
		   * follow a fixed default prefix.
		   */
		  public String getFilePath(String serviceSpecific) {
			  return IAMUtil.isValid(serviceSpecific) ? (getFolderPath()+serviceSpecific+"_"+this.name().toLowerCase()+".pdf") : (getFolderPath()+"zoho_"+this.name().toLowerCase()+".pdf");
		  }
		  
	  }
	  
	  public static enum AdvanceBruteForceControllerUsecases {
			
			signin, newsignin, userTn, fAudit
		}
	  
	  
	  /**
	   * Each template names a folder and a .tpl file; getPath puts the v2 templates directory
	   * under the server home in front of a relative path fixed when the enum initialises.
	   * client_supporttype decides whether a client-portal variant exists.
	   */
	  public static enum ScreenFileTemplate {
		  
		  ACCOUNT_EMAIL_CONFIRMATION("Unauth","account_confirmation.tpl"),GROUP_INVITATION("Unauth","groupuserinvite.tpl"),
		  SIGNIN("Unauth","signin.tpl",2),LOGOUT("Unauth","logout.tpl"),FEDERATED_LOGOUT("Unauth","federated_logout.tpl"),
		  MFA_ENFORCEMENT("Unauth","MfaEnforcement.tpl"),VERIFY_DOMAIN("Unauth","VerifyDomain.tpl"),
		  PROFILE("Profile","profile.tpl"),SETTINGS("Settings","settings.tpl"),
		  LINKACCOUNT_CALLBACK("Settings","linkaccounts_callback.tpl"),SECURITY("Security","security.tpl"),
		  SESSIONS("Sessions","sessions.tpl"),MFA("MultiMFA","MFA.tpl"),GROUPS("Groups","groups.tpl"),PRIVACY("Privacy","privacy.tpl"),
		  COMPLIANCE("Compliance","compliance.tpl"),ORGANIZATION("Org","org.tpl"),
		  ACCOUNTS_INDEX("","index.tpl"), //No I18N"
		  ADD_SECONDARY_EMAIL("","add_secondary_email.tpl") {
			  public SimpleHash getZAHash(HttpServletRequest request) {
					
					// The cast picks the ObjectWrapper constructor overload for the null argument.
					SimpleHash zaHash = new SimpleHash((ObjectWrapper)null);
					String cPath = request.getContextPath();
					zaHash.put("contextpath",cPath);
					boolean isStatic = "true".equals(AccountsConfiguration.getConfiguration("iam.static","false"));
					zaHash.put("js_url",isStatic  ? com.adventnet.iam.internal.Util.getJSURL(request) : cPath+"/static");
		            zaHash.put("css_url",isStatic  ? com.adventnet.iam.internal.Util.getCSSURL(request) : cPath+"/styles");
		            zaHash.put("img_url",isStatic  ? com.adventnet.iam.internal.Util.getIMGURL(request) : cPath+"/images");
		            zaHash.put("csrf_paramName",SecurityUtil.getCSRFParamName(request));
		            zaHash.put("csrf_cookieName",SecurityUtil.getCSRFCookieName(request));

					return zaHash;
				}
		  };
		  
		  private String filepath = null;
		  private String screenFileName = null;
		  private String path = null;
		  /**
		   * 0 means no client variant, for which getClientPath throws; only SIGNIN is built with a
		   * type, and its 2 selects the "client_"-prefixed file.
		   */
		  private int client_supporttype = 0;
		  
		  private static final String CLIENT_PREFIX = "client_";
		  //1 full , 2 limited
		  private ScreenFileTemplate(String paTh,String screenname) {
			  // filepath is computed here, once per constant while the enum initialises, whereas
			  // getPrefixPath runs on each getPath call.
			  this.filepath = Util.getAsSystemFilePath(true,paTh,screenname);
			  this.path = paTh;
			  this.screenFileName = screenname;
		  }
		  private ScreenFileTemplate(String path,String screenname,int type) {
			  this.filepath = Util.getAsSystemFilePath(true, path, screenname);
			  this.path = path;
			  this.screenFileName = screenname;
			  this.client_supporttype = type;
		  }
		  
		  /**
		   * Builds the base templates directory from the server home through "..", "v2", "ui" and
		   * "templates".
		   */
		  private String getPrefixPath() {
			  return Util.getAsSystemFilePath(false, Util.getServerHome(),"..", "v2", "ui", "templates");//NO I18N
		  }
		  
		  public String getTemplateName() {
			  return screenFileName;
		  }
		  
		  public String getPath() {
			 
			  return this.getPrefixPath()+filepath;
		  }
		  
		  /**
		   * Upper-cases the name and then compares ignoring case, so "signin" gives SIGNIN; a null
		   * name throws NullPointerException and an unknown one returns null.
		   */
		  public static ScreenFileTemplate getTemplate(String name){
			  for(ScreenFileTemplate tem : values()) {
				  if(tem.name().equalsIgnoreCase(name.toUpperCase())) {
					  return tem;
				  }
			  }
			  return null;
		  }
		  /**
		   * Type 1 reuses the normal path, and type 2 swaps in the "client_" file of the same
		   * folder, so SIGNIN gives the Unauth folder's client_signin.tpl. Any other type throws
		   * RuntimeException, so check isClientPortalSupported first.
		   */
		  public String getClientPath() {				  
			  if(this.client_supporttype == 1) {
				  return this.getPath();
			  }
			  else if(this.client_supporttype == 2) {
				  return getPrefixPath()+Util.getAsSystemFilePath(true, this.path, CLIENT_PREFIX+this.screenFileName);
			  }
			 throw new RuntimeException("Templete not supported for client");
		  }
		  
		  public SimpleHash getZAHash(HttpServletRequest request) {
			  SimpleHash zaHash = new SimpleHash((ObjectWrapper)null);
				String cPath = request.getContextPath();
				zaHash.put("contextpath",cPath);//No I18N
				boolean isStatic = "true".equals(AccountsConfiguration.getConfiguration("iam.static.newui","false"));
				zaHash.put("js_url",isStatic  ? WebClientUtil.getJSURL(request) : cPath+"/v2/components/js");//No I18N
				zaHash.put("css_url",isStatic  ? WebClientUtil.getCSSURL(request) : cPath+"/v2/components/css");//No I18N
				zaHash.put("img_url",isStatic  ? WebClientUtil.getIMGURL(request) : cPath+"/v2/components/images");
				zaHash.put("tpkg_url",isStatic  ? WebClientUtil.getTPJSURL(request) : cPath+"/v2/components/tp_pkg");
				zaHash.put("wmsjsurl",isStatic  ? WebClientUtil.getWMSJSURL(request) : cPath+"/wms/javascript");
				zaHash.put("csrf_paramName",SecurityUtil.getCSRFParamName(request));
				zaHash.put("csrf_cookieName",SecurityUtil.getCSRFCookieName(request));
				
				zaHash.put("copyright_year",com.adventnet.iam.internal.Util.getCopyRightYear());

				return zaHash;
			}
		  
		  /**
		   * Mirrors getClientPath: true exactly for the types for which that method does not
		   * throw.
		   */
		  public boolean isClientPortalSupported() {
			  return (this.client_supporttype == 1 || this.client_supporttype == 2);
		  }
	  }
	  
	  /**
	   * These strings match the crmStatus values given to UserDetailsSyncUseCases, so a change to
	   * one set must be made in the other too.
	   */
	  public static class CRMEmailStatus{
		  public static final String CONFIRMED = "Confirmed"; //NO I18N
		  public static final String UNCONFIRMED = "Unconfirmed"; //NO I18N
		  public static final String SPAM = "Spam"; //NO I18N
		  public static final String INACTIVE = "Inactive"; //NO I18N
		  public static final String CLOSED = "Closed";//NO I18N 
	  }
	  
	 
}
