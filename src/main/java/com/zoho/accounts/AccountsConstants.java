/*
 * Holds the shared constants of the accounts code: string keys, integer codes, and enums that tie
 * each constant to a stored number, a header or screen string, or a display name. The fields read
 * from system properties are evaluated once, when the interface is initialized. The literal String
 * and int fields are compile-time constants that the compiler copies into each caller. Many enums
 * offer static lookups, mostly linear scans of values() in declaration order that stop at the
 * first match. On no match, some return null, some a default constant, one returns its input and
 * one can throw, so check each before relying on it. Several enums refer to one another:
 * IdentityProvider to SignInPrimaryModes, MFAPreference to AuthModes, ServiceOrgType to OrgType,
 * TFAPrefOption to MFAPreference and AuditOperationConstants to AuditOperation.
 */
package com.zoho.accounts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every field here is implicitly public static final and every nested type implicitly public and
 * static, so callers either write AccountsConstants.NAME or implement the interface to use the
 * names unqualified.
 */
public interface AccountsConstants {

	/**
	 * Literal String and int fields like this one are compile-time constants, so their values are
	 * copied into calling classes at compile time; changing one means rebuilding those callers as
	 * well.
	 */
	String ACCOUNTS_SERVICE_NAME = "AaaServer";
	String ACCOUNTS_MODULE_NAME = "Accounts";
	String SYSTEM_SPACE = "system";
	/**
	 * Not a compile-time constant, so it is read from the system property when the interface is
	 * first initialized and that value is kept; setting the property later changes nothing, and an
	 * unset property gives "personalgroup".
	 */
	String PERSONAL_GROUP_SPACE = System.getProperty("personal.group.space", "personalgroup");
	/**
	 * Same once-only property read, falling back to "default" when the property is absent.
	 */
	String DEFAULT_AUTH_DOMAIN_NAME = System.getProperty("default.auth.domain", "default");
	
    String ZOHO_AUTH_TYPE = "ZOHO";
    String PORTAL_AUTH_TYPE = "PORTAL";
    
	String IAMADMIN = "IAMAdmininistrator";
	
	String REFERENCE_ACCOUNT = "referenceaccount";
	String REFERENCE_ZAAID = "referencezaaid";
	/**
	 * Same once-only property read as the two fields above, with "closedaccount" as the fallback.
	 */
	String CLOSED_ACCOUNT = System.getProperty("closed.account.space", "closedaccount");

	String REST_CONTEXT="accounts";
	String ACCOUNTS_SLASH_RESOURCE_CONTEXT="accounts/resource";
	String MD5 = "md5";
	
	String CLIENT_SPACE = "client";
	String REBRAND_APP_ACCOUNT = "rebrand";
   
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits an int, but the L makes the field a long, so
	 * a product such as 30 * ONE_DAY_IN_MILLIS = 2,592,000,000 is computed in long arithmetic and
	 * stays exact instead of overflowing int's 2,147,483,647.
	 */
	long ONE_DAY_IN_MILLIS = 24*60*60*1000L;
	
	/**
	 * getValue returns the charset name passed to each constant, e.g. ISO_2022_JP gives
	 * "ISO-2022-JP"; the "UTF-8" field initializer is always overwritten by the constructor.
	 */
	enum CharacterEncoding {
		UTF_8("UTF-8"),
		ISO_2022_JP("ISO-2022-JP");
		
		private String encoding = "UTF-8";
		
		private CharacterEncoding(String encoding){
			this.encoding = encoding;
		}
		
		public String getValue(){
			return this.encoding;
		}
		
	}
	
	String STATELESS_AUTH_COOKIE_NAME = "stateless_auth";
	
	String SHA_1 = "sha-1";
	String SHA_256 = "sha-256";
	
	
	/**
	 * Four distinct int codes, 1 to 4, one per failure source in the constant's name; they are
	 * plain ints, so nothing restricts a caller to these values.
	 */
	int FAILURE_VIA_WEB_LOGIN = 1;
	int FAILURE_VIA_VERIFY_PASSWORD = 2;
	int FAILURE_VIA_VERIFY_APPPASSWORD = 3;
	int FAILUTE_VIA_NEW_SIGN_IN = 4;
	
	String NO_SUCH_USER = "NO_SUCH_USER";
	String IPINFO_REQUESTTYPE = "json";
	String IPINFO_REQUESTPARAM = "4095";
	String Z_USERAGENT = "Z-UserAgent";
	int ORG_TYPE = 34;
	
	String SIGN_OUT_ATTRIBUTE = "signout_type";
	
	String IAM_SECRET_KEYLABEL = "iamsecret"; 
	
	String TRANSMAIL_DOMAIN_SELECTOR_VALUE = "domain_selector";
	
	String EXCLUDE_ACCOUNT_AUDIT_ATTRIBUTE = "exclude.account.audit";
	
	String SEND_DATA_TO_ARM_ONLY_ATTRIBUTE = "arm.only.exclude.sql";

    String MDMTOKENHEADER = "X-MDM-Token";
	String SAML_AUTHDOMAIN = "saml";
	String JWT_AUTHDOMAIN = "jwt";
	String CLIENTCREATEZAID = "client-create-zaid";
	
	/**
	 * getValue returns the HTTP header name for each constant, e.g. MIGRATION_MODE gives
	 * "X-Migration-Mode"; the null field initializer is replaced by the constructor for every
	 * constant.
	 */
	enum Header {	
		TOKEN_TYPE("X-Token-Type"),
		USER_MIGRATION_MODE("X-User-Migration-Mode"),
		GROUP_SERVICEORG_MIGRATION_MODE("X-Group-Service-Migration-Mode"),
		CLOSE_ACCOUNT_MIGRATION_MODE("X-Close-Account-Migration-Mode"),
		SERVICE_MIGRATION_MODE("X-Service-Migration-Mode"),
		MIGRATION_MODE("X-Migration-Mode");	
		
		private String stringValue=null;
		
		private Header(String s){
			stringValue = s;
		}
		
		public String getValue(){
			return this.stringValue;
		}
	}
	
	/**
	 * Each constant carries a screen identifier starting with "za_" that getScreenName returns;
	 * the enum converts only from constant to string, not back.
	 */
	enum Screen {
		SIGNUP("za_signup"), SIGNUPNEW("za_signup_new"), SIGNUPSTATIC("za_signup_new_static"), SIGNUP_MOBILE(
				"za_signup_mobile"), SIGNUP_MOBILE_NEW("za_signup_mobile_new"), INVITATION_SIGNUP(
						"za_invitation_signup"), SIGNIN_STATIC("za_signin_static"), SIGNIN(
								"za_signin"), SIGNIN_MOBILE("za_signin_mobile"), ACCEPT_ACCOUNT_INVITATION(
										"za_accept_account_invitation"), SORG_SIGNUP_INVITATION(
												"za_sorg_invitation_signup"), ADD_PASSWORD(
														"za_add_password"), RESET_PASSWORD(
																"za_reset_password"), ACCEPT_ACCOUNT_INVITATION_EXISTING(
																		"za_accept_account_invitation_existing"), ACCEPT_ACCOUNT_MERGE_INVITATION(
																				"za_accept_account_merge_invitation"), ACCOUNT_CONFIRMATION(
																						"za_confirm"), CLIENT_ACCOUNT_CONFIRMATION(
																								"za_client_confirm"), TFAVERIFY(
																										"za_tfa_verify"), FORGOT_PASSWORD(
																												"za_forgotpwd");

		private final String screenName;

		private Screen(String screenName) {
			this.screenName = screenName;
		}

		public String getScreenName() {
			return this.screenName;
		}
	}

	/**
	 * Every value string equals its constant's name, so getIndustoryName() and name() return the
	 * same text, e.g. FOOD gives "FOOD".
	 */
	enum Industry {
		MANUFACTURING("MANUFACTURING"), PRODUCTION("PRODUCTION"), SOFTWARE("SOFTWARE"), FINANCIAL("FINANCIAL"),
		TRANSPORT("TRANSPORT"), HEALTHCARE("HEALTHCARE"), FOOD("FOOD"), EDUCATION("EDUCATION");

		private final String industoryName;

		private Industry(String industoryName) {
			this.industoryName = industoryName;
		}

		public String getIndustoryName() {
			return this.industoryName;
		}
	}

	/**
	 * Each constant holds the regular-expression match operator of the SQL dialect it names: "~"
	 * for POSTGRES and "RLIKE" for MYSQL. The strings carry no surrounding spaces.
	 */
	enum DbOperator {
		POSTGRES("~"), MYSQL("RLIKE");

		private String regexOperator;

		private DbOperator(String regexOperator) {
			this.regexOperator = regexOperator;
		}

		public String getRegexOperator() {
			return this.regexOperator;
		}
	}

	 /**
	  * Policy keys whose string values equal their field names, so the Java name and the key text
	  * can be used interchangeably.
	  */
	 class AuthDomainPolicy {
          public static final String ENABLE_MAIL_CLIENT_IP_RESTRICTION ="ENABLE_MAIL_CLIENT_IP_RESTRICTION";
          public static final String SUSPICIOUS_ALERT_TO_ORG_ADMIN ="SUSPICIOUS_ALERT_TO_ORG_ADMIN";
          public static final String RESTRICTED_DEVICE_ACCESS = "RESTRICTED_DEVICE_ACCESS";
          public static final String MAX_SESSION_ALLOWED = "MAX_SESSION_ALLOWED";
          public static final String TICKET_IDLE_TIME_IN_MIN ="TICKET_IDLE_TIME_IN_MIN";
	      public static final String SESSION_VALIDITY_IN_DAYS ="SESSION_VALIDITY_IN_DAYS";
	      public static final String REMEMBER_ME="REMEMBER_ME";
	      public static final String APPEND_EMAILID_IN_SAML_AUTH_REQUEST="APPEND_EMAILID_IN_SAML_AUTH_REQUEST";
	      public static final String RESTRICT_PWDLESS_SIGNIN="RESTRICT_PWDLESS_SIGNIN";
	 }
	 
	 /**
	  * All values are lower-case words except ZSOID, whose value is "SOID".
	  */
	 class ZIDType{
		  public static final String ACCOUNT = "account";
		  public static final String USER =  "user";
		  public static final String GROUP =  "group";
		  public static final String ZSOID =  "SOID" ;
		  public static final String APPACCOUNT =  "appaccount";
		  public static final String SERVICEORG = "sorg";
		  public static final String DOMAIN  = "domain";
	 }
	 
	 /**
	  * Shares the codes 0, 1 and 2 with GroupInvitationStatus and adds MERGE_PENDING = 3, for
	  * which GroupInvitationStatus has no constant.
	  */
	 class  InvitationStatus {
		   public static final int PENDING = 0;
		   public static final int ACCEPT = 1;
		   public static final int REJECT = 2;
		   public static final int MERGE_PENDING = 3; 
	   }

	 class  AppAccountInvitationStatus{
		     public static final  int ACTIVE=1;
		     public static final  int INACTIVE=0;
		 }
		 
	 class GroupInvitationStatus {
	     public static final int PENDING = 0;
	     public static final int ACCEPT = 1;
	     public static final int REJECT = 2;
	   }

	   class GroupMemberType {
	     public static final int MEMBER = 1;
	     public static final int SUB_GROUP = 2;
	   }

	   /**
	    * getDigestPrefix appends a hyphen to the short code, so ACCOUNT_CONFIRMATION gives "AC-"
	    * and CROSS_USER_OAUTH_INVITATION gives "CUO-". dbValue returns the constant name, not the
	    * prefix.
	    */
	   enum DigestType {
		ACCOUNT_CONFIRMATION("AC"), ACCOUNT_INVITATION("AI"), ORG_INVITATION("OI"), RESET_PASSWORD(
				"RP"), GROUP_INVITATION("GI"), SERVICE_INVITATION("SI"), OPENID("OP"), PASSWORDRESET_OPTION(
						"RP"), ADD_TRUSTED_DEVICES("AD"), ROLE_EXPIRY("RE"), CROSS_ORG_OAUTH_INVITATION("CO"),CROSS_USER_OAUTH_INVITATION("CUO");

		private final String digestPrefix;

		private DigestType(String digestPrefix) {
			this.digestPrefix = digestPrefix;
		}

		public String getDigestPrefix() {
			return this.digestPrefix + "-";
		}

		public String dbValue() {
			return name();
		}
	}

	   /**
	    * dbValue returns name(), so the stored form of each parameter key is its constant's exact
	    * spelling, and renaming a constant changes the key written and matched.
	    */
	   enum DigestParams {
		
		EMAIL_ID, 
		COUNTRY_CODE, 
		ZAAID, 
		ZAID, 
		ZUID, 
		ZOID, 
		ZGID, 
		ZSOID, 
		ROLE, 
		INVITATION_IDP, 
		TEMPLATE_PARAM, 
		APP_NAME, 
		FULL_NAME, 
		ZA_USER_ROLE, 
		ACCEPT_CALLBACK_URL, 
		REJECT_CALLBACK_URL, 
		FIRST_NAME, 
		LAST_NAME, 
		APPACCONT_INV_ID, 
		IS_ACCOUNT_MEMBER, 
		IS_ORG_MERGE, 
		OAUTH_CLIENT_ZID,
		LOCATION,
		USER_AGENT,
		TOKEN,
		ADDRESS,
		GROUPS,
		USER_EXTENDED_INFO,
		USER_INFO,
		DEPARTMENT,
		USER_LOCATION,
		CUSTOM_FIELDS,
		INACTIVE_TOKEN_VALIDATION;	
		
		public String dbValue() {
			return name();
		}
	}
	   
	   /**
	    * getOperation returns name(), so the result matches the constant's spelling exactly, e.g.
	    * "LOGS_REPORT".
	    */
	   public static enum Operation {
			RESEND_CONFIRMATION, 
			SEND_RESET_PASSWORD_MAIL, 
			INVITATION_CUM_REST_PASSWORD_LINK,
			INVITATION_CUM_REGISTER,
			INVITE_USER_ZOHO,
			CONFIRM_REQUESTED_USER,
			AGENT_API_ALERT,
			LOGS_REPORT;
			
			public String getOperation() {
				return name();
			}
	   }
	   
	   /**
	    * The group codes are not contiguous (0, 1, 2, 12341), so callers must use getType rather
	    * than ordinal().
	    */
	   enum GroupType {
			IAM(0), DEPARTMENT(1), EXTERNAL(2), PULSE_ORG(12341);
			private final int type;

			private GroupType(int type) {
				this.type = type;
			}

			public int getType() {
				return this.type;
			}

			/**
			 * Overloads the built-in valueOf(String) with a numeric lookup. It scans in
			 * declaration order and falls back to IAM for any unknown code, e.g. valueOf(12341)
			 * gives PULSE_ORG but valueOf(5) gives IAM, so an unknown code cannot be told apart
			 * from a real 0.
			 */
			public static GroupType valueOf(int type) {
				for (GroupType groupType : values()) {
					if (groupType.getType() == type) {
						return groupType;
					}
				}
				return IAM;
			}
	   }
	   
	   /**
	    * The property names differ from the constant names, e.g. DEPT_ID gives
	    * "HEIRARCHY_GROUPID", so use getPropName rather than name() when the property name is
	    * needed.
	    */
	   enum GroupPropertiesName {
			NO_OF_DEPT_LEVELS("GROUP_LEVELS"), 
			DEPT_ID("HEIRARCHY_GROUPID");
			private final String propName;

			private GroupPropertiesName(String propName) {
				this.propName = propName;
			}

			public String getPropName() {
				return this.propName;
			}
	   }
	   enum AccountType {
		PERSONAL, ORG, CENTRALORG, ED, CLIENT,PARTNER,RESELLER;
		
		/**
		 * True for ORG, CENTRALORG, PARTNER and RESELLER; PERSONAL, ED and CLIENT are not org
		 * types.
		 */
		public boolean isOrg(){
			return this==ORG || this==CENTRALORG || this==PARTNER||this==RESELLER;
		}
		
		/**
		 * Case-insensitive lookup by name, e.g. "centralOrg" gives CENTRALORG. An unknown name
		 * logs a warning and returns null. Only IllegalArgumentException is caught, so a null
		 * argument throws NullPointerException from toUpperCase.
		 */
		public static AccountType getAccountType(String type){
			try {
				return AccountType.valueOf(type.toUpperCase());
			}
			catch(IllegalArgumentException iae) {
				Logger.getLogger(AccountsConstants.class.getName()).log(Level.WARNING,"Unknown Account Type "+ type, iae);
				return null;
			}
		}
		
		/**
		 * Collapses the type into one of three lower-case words: any isOrg type gives "org",
		 * CLIENT gives "client", and PERSONAL or ED gives "personal", e.g. "reseller" gives "org".
		 * Every Exception is caught here, so an unknown name, or null, is logged and returned
		 * unchanged rather than mapped.
		 */
		public static String getAccountTypeForMail(String type) {
			try {
				AccountType accType = AccountType.valueOf(type.toUpperCase());
				if(accType.isOrg()) {
					return ORG.name().toLowerCase();
				}
				else if(accType == CLIENT) {
					return CLIENT.name().toLowerCase();
				}
				return PERSONAL.name().toLowerCase();
			} catch(Exception e) {
				Logger.getLogger(AccountsConstants.class.getName()).log(Level.WARNING,"Unknown Account Type "+ type, e);
				return type;
			}
		}
	}
	   
	enum ZidGeneratorType{
		ZID,CLIENTZID;
	}
	
	enum UserType {	
		USER, GROUP, CLIENT;
	}	
	
	/**
	 * dbValue returns name(), so the stored form is the exact mixed-case constant spelling, e.g.
	 * mobileLogin; renaming a constant changes what is written and matched.
	 */
	enum TokenType {
		
		none, authtoken, tfaticket, fs, mobilesso, fp, mfaauth, tmpticket, ms, mobileLogin, pa, scopeenhancement, remotelogin, reauth, reauthtemp, invite, fs_native, mobile_uncomfirmed, customauth, td, signup, passexp, actrefToken, cors_ott, oauth, mreauth, primary,extension, ticket, iscticket, smartsignin, tfatemp;

		public String dbValue() {
			return name();
		}

		/**
		 * Matches each name without regard to case. Unknown text and null both give none, because
		 * equalsIgnoreCase(null) is false. For example, "AuthToken" gives authtoken and "xyz"
		 * gives none.
		 */
		public static TokenType getTokenType(String tokenType) {
			for (TokenType tType : values()) {
				if (tType.dbValue().equalsIgnoreCase(tokenType)) {
					return tType;
				}
			}
			return TokenType.none;
		}
	}
	   
   class UserStatus{
      public static final  int INACTIVE=0;
      public static final  int ACTIVE=1;
      public static final  int CLOSED=2;
      public static final  int GROUP=3;
      public static final  int GROUP_CLOSED = 4;
      public static final  int SPAM=5;
      public static final int IMPORTED_ACTIVE = 6;
      public static final int IMPORTED_INACTIVE = 7;
      
      
      /**
       * Counts ACTIVE (1) and GROUP (3) as active; every other code, including IMPORTED_ACTIVE
       * (6), returns false.
       */
      public static boolean isActive(int status){
        return (ACTIVE == status || GROUP == status);
      }
   }
   
   class UserRole{
      public static final int MEMBER=0;
      public static final int ADMIN=1;
      public static final int SUPER_ADMIN=2;
   }
   
   
   class ResourceAuthType{
      public static final int NONE=0;
      public static final int SELF_PUBLIC=1;
      public static final int ALL_PUBLIC=2;
      public static final int VERIFY=3;
   }

   /**
    * The ids are not in declaration order (VALIDATE is 0 but is declared after CSIGN_UP, 63) and
    * have gaps: no 2, 6, 7, 14, 19, 20, 53, 54, 72, 77, 78 or 90 to 99. Callers must use
    * operationId(), never ordinal().
    */
   enum AuditOperation {
	SIGN_UP(1),
	GSIGN_UP(3),
	YSIGN_UP(4),
	FB_SIGN_UP(5),
	TWT_SIGN_UP(8),
	LNK_SIGN_UP(9),
	AZR_SIGN_UP(10),
	MOB_SIGNUP_SUB(11),
	MOB_SIGNUP_SUC(12),
	SIGN_IN(13),
	GSIGN_IN(15),
	YSIGN_IN(16),
	FB_SIGN_IN(17),
	SAML_SIGN_IN(18),
	TWT_SIGN_IN(21),
	LNK_SIGN_IN(22),
	AZR_SIGN_IN(23),
	QQ_SIGN_IN(24),
	BAIDU_SIGN_IN(25),
	WEIBO_SIGN_IN(26),
	DBN_SIGN_IN(27),
	ICLD_SIGN_IN(28),
	TI(29),
	CTI(30),
	G_TI(31),
	GAPP_TI(32),
	Y_TI(33),
	FB_TI(34),
	SAML_TI(35),
	AOL_TI(36),
	LIVE_TI(37),
	TWT_TI(38),
	LNK_TI(39),
	AZR_TI(40),
	QQ_TI(41),
	BAIDU_TI(42),
	WEIBO_TI(43),
	DBN_TI(44),
	ICLD_TI(45),
	TI_MOB(46),
	CTI_MOB(47),
	G_TI_MOB(48),
	GAPP_TI_MOB(49),
	Y_TI_MOB(50),
	FB_TI_MOB(51),
	SAML_TI_MOB(52),
	TWT_TI_MOB(55),
	LNK_TI_MOB(56),
	AZR_TI_MOB(57),
	QQ_TI_MOB(58),
	BAIDU_TI_MOB(59),
	WEIBO_TI_MOB(60),
	DBN_TI_MOB(61),
	ICLD_TI_MOB(62),
	CSIGN_UP(63),
	VALIDATE(0),
	SIGN_OUT(64),
	TO(65), 
	RTO(66), 
	CLOSE(67),
	ISC_VALIDATE(68),
	PA(69),
	ISC_DELETE(70),
	SIGN_IN_MOB(71),
	GSIGN_IN_MOB(73),
	YSIGN_IN_MOB(74),
	FB_SIGN_IN_MOB(75),
	SAML_SIGN_IN_MOB(76),
	TWT_SIGN_IN_MOB(79),
	LNK_SIGN_IN_MOB(80),
	AZR_SIGN_IN_MOB(81),
	QQ_SIGN_IN_MOB(82),
	BAIDU_SIGN_IN_MOB(83),
	WEIBO_SIGN_IN_MOB(84),
	DBN_SIGN_IN_MOB(85),
	ICLD_SIGN_IN_MOB(86),
	CSIGN_IN(87),
	CSIGN_IN_MOB(88),
	ISC_CREATE(89),
	CAMPAIGNS_CRM_SYSNC_ISSUE_AUDIT(100),
	QQ_SIGN_UP(101),
	BAIDU_SIGN_UP(102),
	WEIBO_SIGN_UP(103),
	DBN_SIGN_UP(104),
	ICLD_SIGN_UP(105),
	TQ_SIGN_UP(106),
	INTUIT_SIGN_UP(107),
	WECHAT_SIGN_UP(108),
	SLACK_SIGN_UP(109),
	APPLE_SIGN_UP(110),
	TQ_SIGN_IN(111),
	INTUIT_SIGN_IN(112),
	WECHAT_SIGN_IN(113),
	SLACK_SIGN_IN(114),
	APPLE_SIGN_IN(115),
	TQ_SIGN_IN_MOB(116),
	INTUIT_SIGN_IN_MOB(117),
	WECHAT_SIGN_IN_MOB(118),
	SLACK_SIGN_IN_MOB(119),
	APPLE_SIGN_IN_MOB(120),
	SIGN_OUT_MOB(121),
	SIGN_OUT_SCHEDULER(122),
	CLIENTPORTAL_VALIDATE(123);
	
	/**
	 * The 0 initializer is overwritten by the constructor for every constant.
	 */
	private int operationId = 0;
	
    private AuditOperation (int id)
    {
        this.operationId = id;
    }
    
    public String dbValue() {
        return name();
    }
    
    public int operationId()
    {
        return this.operationId;
    }
	
	/**
	 * Exact, case-sensitive match on the constant name. Any unknown name, null included, gives
	 * VALIDATE's id 0, e.g. "SIGN_IN" gives 13 but "sign_in" gives 0, the same as a real VALIDATE.
	 */
	public static int getOperationId(String operation) {
		for(AuditOperation ao: values()) {
			if(ao.dbValue().equals(operation)) {
				return ao.operationId();
			}
		}
		return VALIDATE.operationId();
	}
	
	/**
	 * Plain accessor form; a null argument throws NullPointerException.
	 */
	public static int getOperationId(AuditOperation operation) {
		return operation.operationId();
	}
	
	/**
	 * Reverse of getOperationId: scans for the id and returns the constant name, e.g. 87 gives
	 * "CSIGN_IN". Any id with no constant, such as 2, gives "VALIDATE".
	 */
	public static String getOperationName(int operationId) {
		for(AuditOperation ao: values()) {
			if(ao.operationId == operationId) {
				return ao.dbValue();
			}
		}
		return VALIDATE.dbValue(); //No I18N
	}
}


	/**
	 * Bundles AuditOperation constants under one name per group; getAuditOperationIDs turns a
	 * group into its numeric ids, in the order listed in the constructor call.
	 */
	enum AuditOperationConstants {
		AUDIT_SIGN_IN(AuditOperation.SIGN_IN, AuditOperation.GSIGN_IN, AuditOperation.YSIGN_IN, AuditOperation.FB_SIGN_IN, AuditOperation.SAML_SIGN_IN,
			AuditOperation.TWT_SIGN_IN, AuditOperation.LNK_SIGN_IN, AuditOperation.AZR_SIGN_IN, AuditOperation.QQ_SIGN_IN, AuditOperation.BAIDU_SIGN_IN,
			AuditOperation.WEIBO_SIGN_IN, AuditOperation.DBN_SIGN_IN, AuditOperation.ICLD_SIGN_IN, AuditOperation.TQ_SIGN_IN, AuditOperation.INTUIT_SIGN_IN,
			AuditOperation.WECHAT_SIGN_IN, AuditOperation.SLACK_SIGN_IN, AuditOperation.APPLE_SIGN_IN),
		AUDIT_SIGN_UP(AuditOperation.SIGN_UP, AuditOperation.GSIGN_UP, AuditOperation.YSIGN_UP, AuditOperation.FB_SIGN_UP, AuditOperation.TWT_SIGN_UP,
			AuditOperation.LNK_SIGN_UP, AuditOperation.AZR_SIGN_UP, AuditOperation.QQ_SIGN_UP, AuditOperation.BAIDU_SIGN_UP, AuditOperation.WEIBO_SIGN_UP,
			AuditOperation.DBN_SIGN_UP, AuditOperation.ICLD_SIGN_UP, AuditOperation.TQ_SIGN_UP, AuditOperation.INTUIT_SIGN_UP, AuditOperation.WECHAT_SIGN_UP,
			AuditOperation.SLACK_SIGN_UP, AuditOperation.APPLE_SIGN_UP),
		AUDIT_CLIENT_SIGN_IN(AuditOperation.CSIGN_IN),
		AUDIT_CLIENT_SIGN_UP(AuditOperation.CSIGN_UP),
		AUDIT_MOBILE_SIGN_IN(AuditOperation.SIGN_IN_MOB, AuditOperation.GSIGN_IN_MOB, AuditOperation.YSIGN_IN_MOB, AuditOperation.FB_SIGN_IN_MOB,
			AuditOperation.SAML_SIGN_IN_MOB, AuditOperation.TWT_SIGN_IN_MOB, AuditOperation.LNK_SIGN_IN_MOB, AuditOperation.AZR_SIGN_IN_MOB,
			AuditOperation.QQ_SIGN_IN_MOB, AuditOperation.BAIDU_SIGN_IN_MOB, AuditOperation.WEIBO_SIGN_IN_MOB, AuditOperation.DBN_SIGN_IN_MOB,
			AuditOperation.ICLD_SIGN_IN_MOB, AuditOperation.TQ_SIGN_IN_MOB, AuditOperation.INTUIT_SIGN_IN_MOB, AuditOperation.WECHAT_SIGN_IN_MOB,
			AuditOperation.SLACK_SIGN_IN_MOB, AuditOperation.APPLE_SIGN_IN_MOB),
		AUDIT_MOBILE_SIGN_UP(AuditOperation.MOB_SIGNUP_SUB, AuditOperation.MOB_SIGNUP_SUC),AUDIT_SIGN_OUT(AuditOperation.SIGN_OUT,AuditOperation.RTO,AuditOperation.SIGN_OUT_MOB,AuditOperation.SIGN_OUT_SCHEDULER);

		/**
		 * Holds the varargs array as passed to the constructor; getAuditOperationIDs copies it out
		 * rather than handing it to callers.
		 */
		private AuditOperation[] auditOperation;

		private AuditOperationConstants(AuditOperation...auditOperation)
		  {
			 this.auditOperation=auditOperation;
		  }

		 private AuditOperation[] getAuditOperations()
		 {
			 return auditOperation;
		 }

		 /**
		  * Builds a new ArrayList of the group's ids in listed order, e.g. AUDIT_MOBILE_SIGN_UP
		  * gives [11, 12] and AUDIT_SIGN_OUT gives [64, 66, 121, 122]. Callers can change the
		  * returned list without touching the enum's array. A null constant throws
		  * NullPointerException.
		  */
		 public static List<Integer> getAuditOperationIDs(AuditOperationConstants constant)
		 {
			 List<Integer> operationIDList=new ArrayList<Integer>();
			 AuditOperation[] auditOperationList =constant.getAuditOperations();
			 for(AuditOperation ao:auditOperationList)
			 {
				 // Reads AuditOperation's private operationId field directly, which compiles
				 // because both enums are nested in the same interface.
				 operationIDList.add(ao.operationId);
			 }
			 return operationIDList;
			 }
		 }

   /**
    * Each constant carries a userRole number: MEMBER 0, MODERATOR 1, ADMIN 2 and DEFAULT -1.
    */
   enum AuthDomain
   {
     MEMBER(0), MODERATOR(1), ADMIN(2), DEFAULT(-1);
     /**
      * Cache for names(); it stays null until the first call builds the list.
      */
     private static List<String> names = null;

     private AuthDomain(int userRole)
     {
       this.userRole = userRole;
     }

     /**
      * Declared after the constructor, but field initializers run before the constructor body, so
      * each constant starts at -1 and is then overwritten.
      */
     private int userRole = -1;

     /**
      * Maps 0, 1 and 2 to MEMBER, MODERATOR and ADMIN; every other int, including -1, returns
      * DEFAULT.
      */
     public static AuthDomain get(int ad)
     {
       switch (ad)
       {
       case (0): return AuthDomain.MEMBER;
       case (1): return AuthDomain.MODERATOR;
       case (2): return AuthDomain.ADMIN;
       default : return AuthDomain.DEFAULT;
       }
     }

     /**
      * Case-insensitive name lookup returning the role number, e.g. "admin" gives 2. An unknown
      * name returns -1, the same as "default", so the two cases look alike to callers. Null is not
      * caught and throws NullPointerException.
      */
     public static int getUserRole(String domainName)
     {
        try
         {
           return AuthDomain.valueOf(domainName.toUpperCase()).userRole;
         }
         catch (IllegalArgumentException iae)
         {
           return AuthDomain.DEFAULT.userRole;
         }
     }

     /**
      * On the first call, builds the constant names in declaration order (MEMBER, MODERATOR,
      * ADMIN, DEFAULT), wraps them as unmodifiable and stores them in the cache. Later calls
      * return that same list, and callers cannot add to it.
      */
     public static List<String> names(){
    	 if(names == null){
    		 List<String> list = new ArrayList<String>(AuthDomain.values().length);
    		 for (AuthDomain ad : values()) {
    			 list.add(ad.name());
    		 }
    		 names = Collections.unmodifiableList(list);
    	 }
    	 return names;
     }
     
     /**
      * True when the name, ignoring case, is one of the four constants, "default" included, and
      * false otherwise. A null name throws NullPointerException because only
      * IllegalArgumentException is caught.
      */
     public static boolean isOrgAuthDomain(String domainName)
     {
         boolean flag = false;
         try{
            AuthDomain.valueOf(domainName.toUpperCase());
            flag = true;
         }
         catch(IllegalArgumentException iae){
            flag = false;                                                                                                                                                   
         }
         return flag;
     }
   }

	/**
	 * Each provider bundles a stored int (dbValue), a domain string, a short cookie value, the
	 * SignInPrimaryModes it maps to, and a flag for blocking unconfirmed sign-up. Lookups exist by
	 * int, by domain and by cookie value, and each returns null when nothing matches.
	 */
	enum IdentityProvider {

		ZOHO(0, "zoho.com", "Z", AccountsConstants.SignInPrimaryModes.PASSWORD),
		GOOGLE(7, "google.zoho.com", "G", AccountsConstants.SignInPrimaryModes.GOOGLE),
		YAHOO(3, "yahoo.zoho.com", "Y", AccountsConstants.SignInPrimaryModes.YAHOO),
		FACEBOOK(8, "fb.zoho.com", "F", AccountsConstants.SignInPrimaryModes.FACEBOOK),
		LINKEDIN(9, "linkedin.zoho.com", "LN", AccountsConstants.SignInPrimaryModes.LINKEDIN),
		/**
		 * The five-argument form sets blockUnconfirmedSignup to false here and for WEIBO, BAIDU,
		 * QQ, DOUBAN and WECHAT; every other provider uses the four-argument form, which keeps it
		 * true.
		 */
		TWITTER(10, "twitter.zoho.com", "TW", false, AccountsConstants.SignInPrimaryModes.TWITTER),
		WEIBO(11, "weibo.zoho.com", "WB", false, AccountsConstants.SignInPrimaryModes.WEIBO),
		BAIDU(12, "baidu.zoho.com", "BD", false, AccountsConstants.SignInPrimaryModes.TWITTER),
		QQ(13, "qq.zoho.com", "QQ", false, AccountsConstants.SignInPrimaryModes.QQ),
		DOUBAN(14, "douban.zoho.com", "DB", false, AccountsConstants.SignInPrimaryModes.DOUBAN),
		AZURE(15, "azure.zoho.com", "AZ", AccountsConstants.SignInPrimaryModes.AZURE),
		ICLOUD(16, "icloud.zoho.com", "IC", AccountsConstants.SignInPrimaryModes.ICLOUD),
		TQ(17, "tq.zoho.com", "TQ", AccountsConstants.SignInPrimaryModes.TQ),
		INTUIT(20, "intuit.zoho.com", "IN", AccountsConstants.SignInPrimaryModes.INTUIT),
		WECHAT(22, "wechat.zoho.com", "WC", false, AccountsConstants.SignInPrimaryModes.WECHAT),
		SAML(23, "saml.zoho.com", "S", AccountsConstants.SignInPrimaryModes.SAML),
		SLACK(24, "slack.zoho.com", "SL", AccountsConstants.SignInPrimaryModes.SAML),
		APPLE(26, "apple.zoho.com", "AP", AccountsConstants.SignInPrimaryModes.APPLE),
		ADP(27, "adp.zoho.com", "ADP", AccountsConstants.SignInPrimaryModes.ADP),
		JWT(28, "jwt.zoho.com", "JWT", AccountsConstants.SignInPrimaryModes.JWT);
		

		private int idpValue = 0;
		private String domain = null;
		private String cookieValue = null;
		private boolean blockUnconfirmedSignup = true;
		private AccountsConstants.SignInPrimaryModes primaryMode;

		/**
		 * Both shorter constructors chain to the six-argument one, passing null as its fourth
		 * argument; this one also fixes blockUnconfirmedSignup to true.
		 */
		private IdentityProvider(int idpValue, String domain, String cookieValue,
				AccountsConstants.SignInPrimaryModes primaryMode) {
			this(idpValue, domain, cookieValue, null, true, primaryMode);
		}

		private IdentityProvider(int idpValue, String domain, String cookieValue, boolean blockUnconfirmedSignup,
				AccountsConstants.SignInPrimaryModes primaryMode) {
			this(idpValue, domain, cookieValue, null, blockUnconfirmedSignup, primaryMode);
		}

		private IdentityProvider(int idpValue, String domain, String cookieValue, String discoveryUrl,
				boolean blockUnconfirmedSignup, AccountsConstants.SignInPrimaryModes primaryMode) {
			this.idpValue = idpValue;
			this.domain = domain;
			this.cookieValue = cookieValue;
			this.blockUnconfirmedSignup = blockUnconfirmedSignup;
			this.primaryMode = primaryMode;
		}

		public int dbValue() {
			return this.idpValue;
		}

		public String getDomain() {
			return this.domain;
		}

		public AccountsConstants.SignInPrimaryModes getSignInPrimaryMode() {
			return this.primaryMode;
		}

		public String getCookieValue() {
			return this.cookieValue;
		}

		public boolean isBlockedUnconfirmedSignup() {
			return this.blockUnconfirmedSignup;
		}

		/**
		 * Linear scan on the stored int. The values are sparse (0, 3, 7 to 17, 20, 22 to 24, 26 to
		 * 28), so valueOfInt(1), for example, returns null.
		 */
		public static IdentityProvider valueOfInt(int val) {
			for (IdentityProvider idp : values()) {
				if (idp.dbValue() == val) {
					return idp;
				}
			}
			return null;
		}

		/**
		 * Matches getDomain() without regard to case, not the constant name, so passing "SAML"
		 * returns null; a null argument returns null without scanning.
		 */
		public static IdentityProvider valueOfString(String strValue) {
			if (strValue != null) {
				for (IdentityProvider idp : values()) {
					if (strValue.equalsIgnoreCase(idp.getDomain())) {
						return idp;
					}
				}
			}
			return null;
		}

		/** The provider whose login cookie value ("G", "AZ", ...) is given, or null. */
		public static IdentityProvider getIdpFromCookieValue(String cookieValue) {
			for (IdentityProvider idp : values()) {
				if (idp.getCookieValue().equals(cookieValue)) {
					return idp;
				}
			}
			return null;
		}

		/**
		 * Compares the stored int with ZOHO's 0 rather than comparing constants; no other provider
		 * uses 0, so only ZOHO returns true.
		 */
		public boolean isZohoIdp() {
			return (this.idpValue == IdentityProvider.ZOHO.idpValue);
		}

		public static enum SignInType {
			ZOHO(0), FEDERATED_SIGNIN(1), SAML(2);

			int value;

			private SignInType(int val) {
				this.value = val;
			}

			public int getValue() {
				return value;
			}
		}

		/**
		 * Three-way classification: null or ZOHO gives ZOHO, SAML gives SAML, and every other
		 * provider, JWT and ADP included, gives FEDERATED_SIGNIN.
		 */
		public static SignInType getSignInType(IdentityProvider idp) {
			if (idp != null && !idp.isZohoIdp()) {
				if (idp == AccountsConstants.IdentityProvider.SAML) {
					return SignInType.SAML;
				} else {
					return SignInType.FEDERATED_SIGNIN;
				}
			}
			return SignInType.ZOHO;
		}
	}

	enum UserOperation{

		SIGNUP(0),
		SIGNIN(1);
	
		int value = -1;
	
	UserOperation(int val){
		this.value = val;
	}
	
	public int getValue(){
		return this.value;
	 }
	}

	/**
	 * Each second-factor option carries a stored int (dbValue), a display name, its AuthModes and
	 * two flags. The ints do not follow declaration order: MYZOHO_BIOMETRIC (11) and MYZOHO_APP
	 * (12) are declared before the entries holding 9, 10 and 13.
	 */
	enum MFAPreference {
		
		SMS(0, "SMS Text Message", AccountsConstants.AuthModes.otp, false), 
		TOTP(1, "Google Authenticator", AccountsConstants.AuthModes.totp, false),
		/**
		 * The five-argument form sets isOneAuthMFAMode to true only here and for ONEAUTH_FACE_ID;
		 * every other entry goes through the four-argument constructor, which passes false.
		 */
		ONEAUTH_TOUCH_ID(2, "Touch ID", AccountsConstants.AuthModes.oadevice, true, false),
		ONEAUTH_SCAN_QR(3, "Scan QR", AccountsConstants.AuthModes.oadevice, false),
		ONEAUTH_PUSH_NOTIF(4, "Push Notification", AccountsConstants.AuthModes.oadevice, false),
		ONEAUTH_TOTP(5, "Time-based OTP", AccountsConstants.AuthModes.oadevice, false),
		EXO_STAR(6, "Exo Star", AccountsConstants.AuthModes.exo, false),
		ONEAUTH_FACE_ID(7, "Face ID", AccountsConstants.AuthModes.oadevice, true, false),
		HARDWARE_KEY(8, "Yubikey", AccountsConstants.AuthModes.yubikey, false),
		MYZOHO_BIOMETRIC(11, "My Zoho Biometric", AccountsConstants.AuthModes.mzadevice, false),
		MYZOHO_APP(12, "My Zoho App", AccountsConstants.AuthModes.mzadevice, false),
		/**
		 * The three fallback entries (9, 10, 13) carry a null AuthModes, so callers of getAuthMode
		 * must handle null for them; getAllMFAModes leaves them out.
		 */
		ONEAUTH_OFFLINE_CODE(9, "OneAuth Offline Code", null, true),
		RECOVERY_CODE(10, "Recovery Code", null, true), PASS_PHRASE(13,"Pass Phrase",null,true);
		
		private int idpValue = 0;
		private String displayName = null;
		private AccountsConstants.AuthModes authMode;
		private boolean isOneAuthMFAMode = false;
		private boolean isFallBackOption = false;
		
		/**
		 * Delegates with isOneAuthMFAMode set to false; the last argument is the fallback flag.
		 */
		private MFAPreference(int idpValue, String dispalyName, AccountsConstants.AuthModes authMode,boolean isFallBackOption){
			this(idpValue, dispalyName, authMode,false,isFallBackOption);
		}
		
		private MFAPreference(int idpValue, String dispalyName, AccountsConstants.AuthModes authMode, boolean isOneAuthMFAMode,boolean isFallBackOption) {
			this.idpValue = idpValue;
			this.displayName = dispalyName;
			this.authMode = authMode;
			this.isOneAuthMFAMode = isOneAuthMFAMode;
			this.isFallBackOption = isFallBackOption;
		}
		
		public int dbValue(){
			return this.idpValue;
		}
		
		public String getDisplayName(){
			return this.displayName;
		}
		
		public AccountsConstants.AuthModes getAuthMode(){
			return this.authMode;
		}
		
		public boolean isOneAuthMFAMode(){
			return this.isOneAuthMFAMode;
		}
		
		public boolean isFallBackOption(){
			return this.isFallBackOption;
		}
		
		/**
		 * Linear scan on the stored int; an id with no entry, such as 14, returns null.
		 */
		public static MFAPreference valueOfInt(int tfaPrefOption) {
			for (MFAPreference tfa : values()) {
				if (tfa.dbValue() == tfaPrefOption) {
					return tfa;
				}
			}
			return null;
		}
		
		/**
		 * Tests the int against ids 2, 3, 4, 5 and 7. This set is wider than the isOneAuthMFAMode
		 * flag, which is true only for 2 and 7, so the two tests disagree for 3, 4 and 5.
		 */
		public static boolean isOneAuthAppMode(int tfaPrefOption){
			return ( (MFAPreference.ONEAUTH_TOUCH_ID.dbValue() == tfaPrefOption ) || (MFAPreference.ONEAUTH_SCAN_QR.dbValue() == tfaPrefOption) 
					|| (MFAPreference.ONEAUTH_PUSH_NOTIF.dbValue() == tfaPrefOption) || (MFAPreference.ONEAUTH_TOTP.dbValue() == tfaPrefOption) || (MFAPreference.ONEAUTH_FACE_ID.dbValue() == tfaPrefOption) );
		}
		
		/**
		 * True only for 11 and 12.
		 */
		public static boolean isMyzohoAppMode(int tfaPrefOption){
			return (MFAPreference.MYZOHO_APP.dbValue() == tfaPrefOption || MFAPreference.MYZOHO_BIOMETRIC.dbValue() == tfaPrefOption );
		}
		
		/**
		 * Returns a new list of the non-fallback ids in declaration order: [0, 1, 2, 3, 4, 5, 6,
		 * 7, 8, 11, 12].
		 */
		public static List<Integer> getAllMFAModes() {
			List<Integer> modes = new ArrayList<Integer>();
			for (MFAPreference tfa : values()) {
				if (tfa.isFallBackOption()){
					continue;
				}	
				modes.add(tfa.dbValue());
				
			}
			return modes;
		}
	}
	
    public static class UserTFAStatus {
       
        public static final int DISABLE_TFA = 0;
        public static final int ENABLE_TFA = 1;
        public static final int DISABLE_TFA_BY_ADMIN = 2;
        public static final int ENABLE_TFA_BY_ADMIN = 3;
       
    }

    /**
     * Each int field copies an MFAPreference dbValue when this class is initialized. These fields
     * are therefore not compile-time constants, are never inlined into callers, and always match
     * the enum.
     */
    @Deprecated
    public static class TFAPrefOption {
		
		/**
		 * Returns the display name for a known id, e.g. 0 gives "SMS Text Message", and the
		 * literal "none" for an id with no entry, such as 14.
		 */
		public static String getPrefOption(int value) {
			MFAPreference pref = MFAPreference.valueOfInt(value);
			if(pref != null) {
				return pref.getDisplayName();
			}
			return "none";
		}

        public static final int ENABLE_TFA_SMS = MFAPreference.SMS.dbValue();
        public static final int ENABLE_TFA_SMART_PHONE = MFAPreference.TOTP.dbValue();
        public static final int ENABLE_TFA_TOUCH_ID = MFAPreference.ONEAUTH_TOUCH_ID.dbValue();
        public static final int ENABLE_TFA_QR = MFAPreference.ONEAUTH_SCAN_QR.dbValue();
        public static final int ENABLE_TFA_PUSH = MFAPreference.ONEAUTH_PUSH_NOTIF.dbValue();
        public static final int ENABLE_TFA_TOTP = MFAPreference.ONEAUTH_TOTP.dbValue();
        public static final int ENABLE_TFA_EXO = MFAPreference.EXO_STAR.dbValue();
        public static final int ENABLE_TFA_FACEID = MFAPreference.ONEAUTH_FACE_ID.dbValue();
        public static final int ENABLE_TFA_YUBIKEY = MFAPreference.HARDWARE_KEY.dbValue();
        public static final int MYZOHO_BIOMETRIC = MFAPreference.MYZOHO_BIOMETRIC.dbValue();
        public static final int MYZOHO_APP = MFAPreference.MYZOHO_APP.dbValue();
		/**
		 * Forwards to MFAPreference.isOneAuthAppMode, so both give the same answer for every id.
		 */
		public static boolean isOneAuthAppMode(int tfaPrefOption) {
			return MFAPreference.isOneAuthAppMode(tfaPrefOption);
		}
    }
    
    public static class UserDeviceType {
        public static final  int IOS = 0;
        public static final  int ANDROID = 1;
    }

    enum  LicenseAttributes {
        NO_OF_USERS;
        
        /**
         * Returns name(), so the stored attribute name is the constant's spelling, "NO_OF_USERS".
         */
        public String dbValue() {
            return name();
        }
    }

	/**
	 * Pairs a configuration key with its default value, e.g. ALLOW_SIGNUP gives the key
	 * "allow.signup" and the default "true"; the default is held as a String, not a boolean.
	 */
	enum AccountConfiguration {
		ALLOW_SIGNUP("allow.signup", "true");

		private final String configName;
		private final String defaultValue;

		private AccountConfiguration(String configName, String defaultValue) {
			this.configName = configName;
			this.defaultValue = defaultValue;
		}

		public String getConfigName() {
			return this.configName;
		}

		public String getDefaultValue() {
			return this.defaultValue;
		}
	}

	/**
	 * Most values equal their field names, but not all: BLOCK_API_REQUEST holds
	 * "API_ACCESS_ALLOWED" and ENABLE_THIRDPARTY_SIGNIN holds "ENABLED_THIRDPARTY_SIGNIN", so
	 * always use the field rather than retyping its name.
	 */
	public static class OrgPolicy
     {
       public static final String ALLOWED_NO_DOMAINS = "ALLOWED_NO_DOMAINS";
       public static final String ALWAYS_SECURE_ACCESS = "ALWAYS_SECURE_ACCESS";
       public static final String MAX_USERS = "MAX_USERS";
       public static final String MAX_CHILD_ACCOUNT = "MAX_CHILD_ACCOUNT";
       public static final String APP_ACCOUNT_COUNT_SUFIX = "_APP_ACCOUNT_COUNT_SUFIX";
       public static final String BLOCK_API_REQUEST = "API_ACCESS_ALLOWED";
       public static final String MAX_EMAIL_ALIAS = "MAX_EMAIL_ALIAS";
       public static final String RESTRICTED_API_ACCESS = "RESTRICTED_API_ACCESS";
       public static final String RESTRICTED_INTERNAL_APP_ACCESS = "RESTRICTED_INTERNAL_APP_ACCESS";
       public static final String ENABLE_THIRDPARTY_SIGNIN = "ENABLED_THIRDPARTY_SIGNIN";
       public static final String ENABLE_TFA_PREF_FOR_ORG = "ENABLE_TFA_PREF_FOR_ORG";
       public static final String ENABLE_TFA_EXO_PREF_FOR_ORG = "ENABLE_TFA_EXO_PREF_FOR_ORG";

       /**
        * The levels -1, 0, 1 and 2 are the same numbers that AuthDomain assigns to DEFAULT,
        * MEMBER, MODERATOR and ADMIN.
        */
       public static final int NOT_ALLOWED = -1;
       public static final int SUPER_ADMIN = 2;
       public static final int MODERATOR = 1;
       public static final int ALL_MEMBERS = 0;
     }
     
	/**
	 * OrgType entries are classed as APPACCOUNT or SERVICEORG; isAppAccountType and isServiceOrg
	 * compare against these.
	 */
	enum ServiceType {
		APPACCOUNT, SERVICEORG, NONE
	}

	/**
	 * Each entry has a numeric type, a service name and a ServiceType. App-account types start at
	 * 1000 and service-org types run from 1 to 126, so the numbers never overlap. Some service
	 * names occur in both kinds, such as DIRECTORY and DIRECTORYSORG or CHAT and CHATSORG, and the
	 * name lookups filter by kind to tell them apart.
	 */
	enum OrgType {

		/**
		 * AppAccounts
		 */
		@Deprecated
		BCOrgType(1000, "BCtype", ServiceType.APPACCOUNT),
		@Deprecated
		DEFAULT(16, "default"), 
		ACCOUNTS(1001, "AaaServer",	ServiceType.APPACCOUNT),
		DIRECTORY(1002, "ZohoDirectory",ServiceType.APPACCOUNT), 
		ONE(1003, "ZohoOne", ServiceType.APPACCOUNT), 
		@Deprecated
		INTERNAL(1004, "ZohoCommonservice", ServiceType.APPACCOUNT), 
		MAIL(1005, "VirtualOffice", ServiceType.APPACCOUNT),
		DOCS(1006, "ZohoPC", ServiceType.APPACCOUNT), 
		SDP(1007, "SDPOnDemand", ServiceType.APPACCOUNT),
		CHAT(1008, "ZohoChat", ServiceType.APPACCOUNT),
		PULSE(1009, "ZohoPulse", ServiceType.APPACCOUNT),
		LOGS(1010, "ZohoLogs", ServiceType.APPACCOUNT),
		EAR(1011, "EAR", ServiceType.APPACCOUNT),
		LOGS360(1012, "Logs360Cloud", ServiceType.APPACCOUNT),
		MDM(1013, "MDMOnDemand", ServiceType.APPACCOUNT),
		SITE24X7(1014, "Site24x7", ServiceType.APPACCOUNT),
		TRANSMAIL(1015, "TransMail", ServiceType.APPACCOUNT),
		VAULT(1016, "ZohoVault",ServiceType.APPACCOUNT),
		FORMS(1017, "ZohoForms",ServiceType.APPACCOUNT),
		PATCHMANAGER(1018, "PatchManagerPlusCloud", ServiceType.APPACCOUNT),
		ALARMSONE(1019, "AlarmsOne", ServiceType.APPACCOUNT),
		MAILAPPS(1021, "MailApps", ServiceType.APPACCOUNT),
		IDMPOD(1022, "idmpod", ServiceType.APPACCOUNT),
		ZBSM(1023, "ZBSM", ServiceType.APPACCOUNT),
		UEM(1024, "UEM", ServiceType.APPACCOUNT),
		DCCLOUD(1025, "DesktopCentralCloud", ServiceType.APPACCOUNT),
		APPSENSE(1026, "AppSense", ServiceType.APPACCOUNT),
		CLOUDSPEND(1027, "CloudSpend", ServiceType.APPACCOUNT),
		TOOLSCLOUD(1028, "RemoteAccessPlusCloud", ServiceType.APPACCOUNT),
		STATUSPAGES(1029, "StatusPages", ServiceType.APPACCOUNT),
		MAILWATCH(1030, "ZohoMailWatch", ServiceType.APPACCOUNT),
		HACKSAW(1031, "HackSaw", ServiceType.APPACCOUNT),
		COMPLY(1032, "Comply", ServiceType.APPACCOUNT),
		ZPEOPLEAPPACCOUNT(1033, "zohopeople", ServiceType.APPACCOUNT),
		CHARM(1034, "CharmHealth", ServiceType.APPACCOUNT),
		ZMVAULT(1035, "ZMVault", ServiceType.APPACCOUNT),
		O365MANAGEROD(1036, "O365ManagerOD", ServiceType.APPACCOUNT),
		O365SECURITYOD(1037, "O365SecurityOD", ServiceType.APPACCOUNT),
		REMOTELY(1038, "Remotely", ServiceType.APPACCOUNT),
		DESK360(1039, "Desk360", ServiceType.APPACCOUNT),
		CLOUDSECURITYPLUS(1040, "CloudSecurityPlus", ServiceType.APPACCOUNT),

		/**
		 * Service Organizations
		 */
		RECRUIT(1, "ZohoRecruit"),
		DISCUSSIONS(2, "ZohoDiscussions"),
		SITES(3, "ZohoSitesSiteSpace"),
		MEETING(4, "ZohoMeeting"),
		CRM(5, "ZohoCRM"),
		INVOICE(7, "ZohoInvoice"),
		SUPPORT(8, "ZohoSupport"),
		CAMPAIGN(9, "ZohoCampaigns"),
		LIVESUPPORT(11, "LiveDesk"),
		BOOKS(13, "ZohoBooks"),
		WIKI(14, "ZohoWiki"),
		MAIL_SOID_GROUP(17, "MailAddOn"),
		CONTACTMANAGER(18, "ZohoContactManager"),
		ZSM(19, "ZSM"),
		CONNECT(21, "ZohoPulse"),
		PROJECTS(22, "ZohoProjects"),
		SURVEY(23, "ZohoSurvey"),
		MOTIVATOR(24, "ZohoMotivator"),
		REPORTS(25, "ZohoReports"),
		SALESBOX(26, "SalesInbox"),
		SPOTLIGHT(27, "ZohoSpotLight"),
		SOCIAL(28, "ZohoSocial"), 
		CRMPLUS(29, "CRMPlus"),
		DIRECTORYSORG(30, "ZohoDirectory"), 
		SHOWTIME(31, "ZohoShowtime"),
		BACKSTAGE(32, "zohobackstage"), 
		ZPEOPLE(33, "zohopeople"), 
		TEAMDRIVE(35, "TeamDrive"),
		SPRINTS(36, "ZohoSprints"), 
		FLOW(37, "ZohoFlow"), 
		CODE(38, "ZohoCode"), 
		SIGN(39, "ZohoSign"),
		CREATOR(40, "ZohoCreator"),
		SITES_ONE(41,"ZohoSites"), 
		TAX(42, "ZohoTax"),
		PAGESENSE(43, "PageSense"),
		ASP(44, "ZohoASP"),
		NAMESERVER(45, "Nameserver"),
		INK(46,"ZohoInk"),
		STARTWITH(47, "Startwith"),
		WORKFLOW(48,"WorkFlow"),
		ASSIST(49, "ZohoAssist"),
		PAY(50, "ZohoPay"),
		PARSER(51, "ZohoParser"),
		ORCHESTLY(52, "Orchestly"),
		NOTEBOOK(53, "NoteBook"),
		WEBINAR(54, "ZohoWebinar"), 
		CLOUDWATCH(55, "CloudWatch"), 
		WORKERLY(56, "ZohoWorkerly"), 
		PHONEBRIDGE(57, "PhoneBridge"), 
		OFFICEAPI(58, "OfficeAPI"), 
		FIRSTPAGE(59, "FirstPage"), 
		ZIA(60, "ZIAPlatform"),
		DATAPREP(61, "zohodataprep"),
		EMAIL_VALIDATOR(62, "EmailValidator"),
		TRENDS(63, "Trends"),
		DOMAINS(64,"ZohoDomains"),
		CIRRUS(65, "Cirrus"),
		TEAMINBOX(66,"TeamInbox"),
		MARKETPLACE(67, "ZohoMarketplace"),
		STRATUS(68,"Stratus"),
		SHOW(69, "ZohoShow"),
		CATALYST(70, "ZohoCatalyst"),
		SEARCH(71,"ZohoSearch"),
		OFFICE(72, "ZohoOffice"),
		ZANALYTICS(73,"Jproxy"),
		BOOKINGS(74,"ZohoBookings"),
		CLOUD(75,"ZohoCloud"),
		WRITERAUTOMATION(76,"WriterAutomation"),
		VIDEOPLATFORM(77,"Zohovideoplatform"),
		JEEVES(78,"ZohoJeeves"),
		MTACENTRAL(79,"MTACentral"),
		GSP(80,"ZohoGSP"),
		CONTRACTS(81,"Contracts"),
		MARKETINGHUB(82,"ZohoMarketingHub"),
		ZAPPS(83,"ZApps"),
		THRIVE(84,"Thrive"),
		IOT(85,"ZohoIOT"),
		PILOT(86,"ZohoPilot"),
		CIRCUIT(87,"ZohoCircuit"),
		CREATORPLUS(88,"ZohoCreatorPlus"),
		PUBLISH(89,"ZohoPublish"),
		TABLES(90,"ZohoTables"),
		SHORTENURL(91,"shortenurl"),
		LENS(92,"ZohoLens"),
		ZVOICE(93,"ZohoVoice"),
		MURPHY(94,"Murphy"),
		BIGIN(95,"ZohoBigin"),
		MAPS(96,"maps"),
		ZOHOIM(97,"ZohoIM"),
		SOLUTION(98,"ZohoSolution"),
		REMOTEBOARD(99,"RemoteBoard"),
		REPOSITORY(100,"ZohoRepository"),
        SHIFT(101,"ZohoShifts"),
		ZMSPAMGATEWAY(103,"ZMSPAMGATEWAY"),
		SCREENPLAY(104,"SCREENPLAY"),
    	LABEL(105,"LABEL"),
	    ROUTEIQ(106,"ROUTEIQ"),
	    ZOHOGC(107,"ZOHOGC"),
		ZIAPIPELINES(108,"ZiaPipelines"),
	    ZOHOPOS(109,"ZohoPOS"),
	    DOCUFILLER(110,"DocuFiller"),
	    AISTRATUS(111,"AIStratus"),
	    CHATSORG(112,"ZohoChat"),
		SOLOPRENEUR(113, "Solopreneur"),
		AIDEV(114, "AIDev"),
		INSIGHTS(115, "Insights"),
		CODEMINE(116,"CodeMine"),
		SUPPLIERMANAGEMENT(117, "SupplierManagement"),
		COMMANDCENTER(118, "ZohoCommandCenter"),
		SIGNALS(119, "ZohoSignals"),
		APIGATEWAY(120, "APIGateway"),
		BLUEPENCIL(121, "BluePencil"),
		TRAINERCENTRAL(122, "TrainerCentral"),
		MEETINGBRIDGE(123, "MeetingBridge"),
		AEGIS(124, "ZohoAEGIS"),
		ZBAAS(125, "ZBAAS"),
		QUARTZ(126, "Quartz");


		private final int type;
		private final String serviceName;
		private final ServiceType serviceType;
		
		/**
		 * The two-argument form always makes the entry a SERVICEORG.
		 */
		private OrgType(int type, String serviceName){
			this.type = type;
			this.serviceName=serviceName;
			this.serviceType = ServiceType.SERVICEORG;
		}
		
		private OrgType(int type, String serviceName,ServiceType stype){
			this.type = type;
			this.serviceName=serviceName;
			this.serviceType = stype;
		}

		public int getType() {
			return this.type;
		}
		public String getServiceName() {
			return this.serviceName;
		}
		
		/**
		 * Instance check on the entry's own ServiceType; for DEFAULT this returns true.
		 */
		public boolean isServiceOrg(){
			return this.serviceType==ServiceType.SERVICEORG;
		}
		
		public boolean isAppAccountType(){
			return this.serviceType==ServiceType.APPACCOUNT;
		}
		
		/**
		 * Case-insensitive service-name match limited to app-account entries, so a name shared by
		 * both kinds returns the app-account one (CHAT rather than CHATSORG). Null and unmatched
		 * names return null.
		 */
		public static OrgType getAppAccountOrgType(String serviceName){
			if(serviceName != null){
				for(OrgType sot : values()){
					if(serviceName.equalsIgnoreCase(sot.getServiceName()) && sot.isAppAccountType()){
						return sot;
					}
				}
			}
			return null;
		}

		/**
		 * Same match as getAppAccountOrgType but limited to service-org entries, so a shared name
		 * returns CHATSORG rather than CHAT. Null and unmatched names return null.
		 */
		public static OrgType getServiceOrgType(String serviceName){
			if(serviceName != null){
				for(OrgType sot : values()){
					if(serviceName.equalsIgnoreCase(sot.getServiceName()) && sot.isServiceOrg()){
						return sot;
					}
				}
			}
			return null;
		}
		
		/**
		 * Accepts 1000 (BCOrgType) and 16 (DEFAULT) outright. Any other int counts only if the
		 * silent valueOf finds an app-account entry, e.g. 1013 gives true and 5 gives false. The
		 * explicit 16 check makes this answer differ from DEFAULT.isAppAccountType(), which is
		 * false.
		 */
		public static boolean isAppAccountType(int orgType){
			if(orgType == OrgType.BCOrgType.getType() || orgType == OrgType.DEFAULT.getType()){
				return true;
			}
			else if(valueOf(orgType, true, true) != null){
				return true;
			}
			return false;
		}
		
		/**
		 * Searches one kind only: appaccount true looks at app-account entries and false at
		 * service-org entries. An unmatched type throws IllegalArgumentException unless silent is
		 * true, in which case it returns null. For example, valueOf(1001, true, false) gives null
		 * because ACCOUNTS is not a service org.
		 */
		public static OrgType valueOf(int type, boolean silent, boolean appaccount) {
    		boolean isServiceOrg = !appaccount;
    		return valueOf(type, silent, appaccount, isServiceOrg);
   		}
    	
		/**
		 * Returns the first entry in declaration order whose type matches and whose kind is
		 * allowed by one of the flags. With both flags true either kind qualifies; with both false
		 * nothing can match.
		 */
		public static OrgType valueOf(int type, boolean silent, boolean appaccount, boolean isServiceOrg) {
			for (OrgType sot : values()) {
				if (sot.getType() == type) {
					if (appaccount && sot.isAppAccountType()) {
						return sot;
					}
					else if (isServiceOrg && sot.isServiceOrg()) {
						return sot;
					}
				}
			}
			if (silent) {
				return null;
			}
			else {
				throw new IllegalArgumentException("No enum const type " + type);
			}
		}
		
		
	}
	
	/**
	 * One entry per wrapped service-org OrgType; every getter forwards to that OrgType, so types
	 * and names always agree with it. DIRECTORY here wraps OrgType.DIRECTORYSORG, not
	 * OrgType.DIRECTORY.
	 */
	@Deprecated
	enum ServiceOrgType{
		RECRUIT(OrgType.RECRUIT),
		DISCUSSIONS(OrgType.DISCUSSIONS),
		SITES(OrgType.SITES),
		MEETING(OrgType.MEETING),
		CRM(OrgType.CRM),
		INVOICE(OrgType.INVOICE),
		SUPPORT(OrgType.SUPPORT),
		CAMPAIGN(OrgType.CAMPAIGN),
		LIVESUPPORT(OrgType.LIVESUPPORT),
		BOOKS(OrgType.BOOKS),
		WIKI(OrgType.WIKI),
		MAIL_SOID_GROUP(OrgType.MAIL_SOID_GROUP),
		CONTACTMANAGER(OrgType.CONTACTMANAGER),
		ZSM(OrgType.ZSM),
		CONNECT(OrgType.CONNECT),
		PROJECTS(OrgType.PROJECTS),
		SURVEY(OrgType.SURVEY),
		MOTIVATOR(OrgType.MOTIVATOR),
		REPORTS(OrgType.REPORTS),
		SALESBOX(OrgType.SALESBOX),
		SPOTLIGHT(OrgType.SPOTLIGHT),
		SOCIAL(OrgType.SOCIAL), 
		CRMPLUS(OrgType.CRMPLUS),
		DIRECTORY(OrgType.DIRECTORYSORG), 
		SHOWTIME(OrgType.SHOWTIME),
		BACKSTAGE(OrgType.BACKSTAGE), 
		ZPEOPLE(OrgType.ZPEOPLE), 
		TEAMDRIVE(OrgType.TEAMDRIVE),
		SPRINTS(OrgType.SPRINTS), 
		FLOW(OrgType.FLOW), 
		CODE(OrgType.CODE), 
		SIGN(OrgType.SIGN),
		CREATOR(OrgType.CREATOR),
		SITES_ONE(OrgType.SITES_ONE), 
		TAX(OrgType.TAX),
		PAGESENSE(OrgType.PAGESENSE),
		ASP(OrgType.ASP),
		NAMESERVER(OrgType.NAMESERVER),
		INK(OrgType.INK),
		STARTWITH(OrgType.STARTWITH),
		WORKFLOW(OrgType.WORKFLOW),
		ASSIST(OrgType.ASSIST),
		PAY(OrgType.PAY),
		PARSER(OrgType.PARSER),
		ORCHESTLY(OrgType.ORCHESTLY),
		NOTEBOOK(OrgType.NOTEBOOK),
		WEBINAR(OrgType.WEBINAR), 
		CLOUDWATCH(OrgType.CLOUDWATCH), 
		WORKERLY(OrgType.WORKERLY), 
		PHONEBRIDGE(OrgType.PHONEBRIDGE), 
		OFFICEAPI(OrgType.OFFICEAPI), 
		FIRSTPAGE(OrgType.FIRSTPAGE), 
		ZIA(OrgType.ZIA),
		DATAPREP(OrgType.DATAPREP),
		EMAIL_VALIDATOR(OrgType.EMAIL_VALIDATOR),
		TRENDS(OrgType.TRENDS),
		DOMAINS(OrgType.DOMAINS),
		CIRRUS(OrgType.CIRRUS),
		TEAMINBOX(OrgType.TEAMINBOX),
		MARKETPLACE(OrgType.MARKETPLACE),
		STRATUS(OrgType.STRATUS),
		SHOW(OrgType.SHOW),
		CATALYST(OrgType.CATALYST),
		SEARCH(OrgType.SEARCH),
		OFFICE(OrgType.OFFICE),
		ZANALYTICS(OrgType.ZANALYTICS),
		BOOKINGS(OrgType.BOOKINGS),
		CLOUD(OrgType.CLOUD),
		WRITERAUTOMATION(OrgType.WRITERAUTOMATION),
		VIDEOPLATFORM(OrgType.VIDEOPLATFORM),
		JEEVES(OrgType.JEEVES),
		MTACENTRAL(OrgType.MTACENTRAL),
		GSP(OrgType.GSP),
		CONTRACTS(OrgType.CONTRACTS),
		MARKETINGHUB(OrgType.MARKETINGHUB),
		ZAPPS(OrgType.ZAPPS),
		THRIVE(OrgType.THRIVE),
		IOT(OrgType.IOT),
		PILOT(OrgType.PILOT),
		CREATORPLUS(OrgType.CREATORPLUS),
		PUBLISH(OrgType.PUBLISH),
		TABLES(OrgType.TABLES),
		SHORTENURL(OrgType.SHORTENURL),
		LENS(OrgType.LENS),
		ZVOICE(OrgType.ZVOICE),
		MURPHY(OrgType.MURPHY),
		BIGIN(OrgType.BIGIN),
		MAPS(OrgType.MAPS),
		ZOHOIM(OrgType.ZOHOIM),
		SOLUTION(OrgType.SOLUTION),
		REPOSITORY(OrgType.REPOSITORY)
		;
		
		private final OrgType type1;
		
		private ServiceOrgType(OrgType orgtype){
			this.type1=orgtype;
		}

		public int getType() {
			return this.type1.getType();
		}
		public OrgType getOrgType(){
			return this.type1;
		}
		public String getServiceName(){
			return this.type1.getServiceName();
		}
		/** The service org type of a service's org type (OrgType.getServiceOrgType), or null. */
		public static ServiceOrgType getServiceOrgType(String serviceName){
			OrgType orgType = OrgType.getServiceOrgType(serviceName);
			for(ServiceOrgType sot : values()){
				if(orgType != null && sot.type1 == orgType){
					return sot;
				}
			}
			return null;
		}
	}

	class ServiceOrgSubServiceStatus {
		public static final int ACTIVE = 1;
		public static final int INACTIVE = 0;
		public static final int CLOSED = 2;
	}

	enum AuthType{
		PASSWORD(0),
		GOOGLE(1),
		YAHOO(3),
		FACEBOOK(4),
		OPENID(5),
		SAML(6),
		AUTHSECRET(7);
		
		int bit=-1;
		private AuthType(int bit){
			this.bit=bit;
		}
		
		/**
		 * Returns the int as given, e.g. SAML gives 6; no constant uses index 2.
		 */
		public int getBitIndex(){
			return this.bit;
		}
	}
	
	class NameFormat {
		public static final int FIRST_LAST_NAME = 1;
		public static final int LAST_FIRST_NAME = 2;
		public static final int FIRST_NAME = 3;
		public static final int LAST_NAME = 4;
	}
	
	/**
	 * Each value is a distinct power of two, so the types can be combined in a bit mask without
	 * overlap, e.g. WORK | KYC = 9.
	 */
	class AddressType{
		public static final int WORK =1;
		public static final int HOME =2;
		public static final int PERMANENT = 4;
		public static final int KYC = 8;
	}

	/**
	 * Three keys share the "iam.paccount." prefix, while PARENTACCOUNT_EXTERNAL_USERS uses "zo.",
	 * so the keys cannot be matched by one common prefix.
	 */
	class AppAccountAttribute{
		public static final String PARENTACCOUNT_RESTRICT_NEW_MEMBER="iam.paccount.newmem.restrict";
		public static final String PARENTACCOUNT_NOTIFY_AUTOADD="iam.paccount.notify.autoadd";
		public static final String PARENTACCOUNT_SKIP_CONFLICT_USERS="iam.paccount.newmem.skip.conflict";
		public static final String PARENTACCOUNT_EXTERNAL_USERS="zo.external.users";
	}
	
	  class AppAccountMember {
	    /**
	     * Inside AppAccountMember this inner class hides the interface-level UserType enum, so
	     * outside code must write AppAccountMember.UserType to reach these ints. Its static fields
	     * are permitted in an inner class because they are compile-time constants.
	     */
	    public class UserType {
	      public static final int ALL = 0;
	      public static final int ORG = 1;
	      public static final int EXTERNAL = 2;
	    }
	  }
	  
	  /**
	   * Not a bit set: PARTNER's 5 equals NORMAL | EXTERNAL_USER, so these codes are distinct only
	   * under equality.
	   */
	  class AccountMemberUserType{
		  public static final int NORMAL=1;
		  public static final int FREE_USER=2;
		  public static final int EXTERNAL_USER=4;
		  public static final int PARTNER=5;
	  }
	  
	  enum OrgExposedTypes {
		NORMAL_ORG(1, true), 
		INTERNAL_INTEGRATION_ORG(2, false),
		BUNDLED_ORG(3, true), 
		EXTERNAL_INTEGRATION_ORG(4, false);

		private boolean isExposed;
		private int type;

		private OrgExposedTypes(int type, boolean isExposed) {
			this.type = type;
			this.isExposed = isExposed;
		}

		public boolean getIsExposed() {
			return this.isExposed;
		}

		public int getType() {
			return this.type;
		}

		/**
		 * Returns a new list, in declaration order, of the entries whose flag equals the argument,
		 * or null rather than an empty list when none match. With the current entries, true gives
		 * [NORMAL_ORG, BUNDLED_ORG] and false gives [INTERNAL_INTEGRATION_ORG,
		 * EXTERNAL_INTEGRATION_ORG].
		 */
		public static List<OrgExposedTypes> getExposedOrgType(boolean isExposed) {
			List<OrgExposedTypes> exposedOrgType = new ArrayList<OrgExposedTypes>();
			for (OrgExposedTypes org : values()) {
				if (org.getIsExposed() == isExposed) {
					exposedOrgType.add(org);
				}
			}
			return exposedOrgType.isEmpty() ? (null) : (exposedOrgType);
		}

		/**
		 * Linear scan on the type; an int outside 1 to 4 returns null.
		 */
		public static OrgExposedTypes getOrgExposedTypes(int type) {
			for (OrgExposedTypes oa : values()) {
				if (oa.getType() == type) {
					return oa;
				}
			}
			return null;
		}
	
	}
	/**
	 * Groups numeric client types into four categories whose arrays do not share any number; types
	 * 13 and 16, and anything below 1 or above 17, appear in none of them.
	 */
	enum OAuthClientCategory{	
		EXTERNAL(new int[]{1,6,8,9,10,14}),
		MOBILE_APP(new int[]{2,3}),
		INTERNAL(new int[]{4,5,7,15}),
		EXTERNAL_JS(new int[]{11,12,17});
		
		int[] var;
		private OAuthClientCategory(int[] val){
			this.var = val;
		}
		
		/**
		 * Scans every category's array in turn. A listed type returns its category, e.g. 7 gives
		 * INTERNAL and 12 gives EXTERNAL_JS; an unlisted type such as 13 or 99 falls back to
		 * EXTERNAL.
		 */
		public static OAuthClientCategory getOAuthClientCategory(int clientType) {
			for(OAuthClientCategory oa : values()) {
				for(int type : oa.var) {
					if(type == clientType) {
						return oa;	
					}
				}
			}
			return EXTERNAL;
		}
		
		public boolean isJSBased() {
			return this == EXTERNAL_JS;
		}

		/**
		 * False only for INTERNAL, so unlisted client types, which map to EXTERNAL, are reported
		 * as needing the check.
		 */
		public boolean isIPCheckRequired() {
			return this != INTERNAL;
		}
	}

	class UserDPAStatus {
	  public static final int REQUEST_NOT_INITIATED=0;
	  public static final int REQUEST_INITIATED_BY_USER=1;
	  public static final int USER_VIEWED=2;
	  public static final int USER_SIGNED=3;
	  public static final int USER_DECLINED=4;
	  public static final int LEGAL_UNOPENED=5;
	  public static final int LEGAL_VIEWED=6;
	  public static final int LEGAL_SIGNED=7;
	  public static final int LEGAL_DECLINED=8;
	}
	
	class Role{
		public static final String USER = "User";
		public static final String ADMIN = "Admin";
		public static final String SUPER_ADMIN = "SuperAdmin";
	}	
	
	class AppAccountStatus {
		public static final int ACTIVE = 1;
		public static final int INACTIVE = 0;
		public static final int CLOSED = 2;
	}
	
	class AppAccountMemberStatus {
		public static final int ACTIVE = 1;
		public static final int INACTIVE = 0;
		public static final int CLOSED = 2;
	}

	enum  Environment
    {
    PRODUCTION(1,"PRODUCTION"),
    SANDBOX(2,"SANDBOX"),
    DEVELOPERACCOUNT(3,"DEVELOPERACCOUNT");

     String envname;
     int envvalue;
     private Environment(int envvalue,String envname){
      this.envname=envname;
      this.envvalue=envvalue;
    }

    /**
     * Passes 2 (SANDBOX) and 3 (DEVELOPERACCOUNT) through unchanged and turns every other int into
     * 1, so 0, -1 and 99 all become PRODUCTION.
     */
    public static int getValidEnvironment(int environment){
     if(environment==SANDBOX.envvalue || environment==DEVELOPERACCOUNT.envvalue){
		 return environment;
     }
     return PRODUCTION.envvalue;
    }
    public int getasInt(){
    return this.envvalue;
    }

    /**
     * Exact int match, e.g. 2 gives "SANDBOX"; an int with no constant, such as 4, gives null.
     */
    public static String getValidEnvironmentName(int environment) {
		for (Environment env : values()) {
			if (env.envvalue == environment) {
				return env.envname;
			}
		}
		return null;
	}

	/**
	 * Case-insensitive name match. Unknown names and null give -1, which lies outside 1 to 3 and
	 * becomes 1 if passed through getValidEnvironment.
	 */
	public static int getValidEnvironmentId(String envname) {
		for (Environment env : values()) {
			if (env.envname.equalsIgnoreCase(envname)) {
				return env.envvalue;
			}
		}
		return -1;
	}
   }
        enum DeviceTokenStatus {
        
        ACTIVE(1), TEMPORARLY_BLOCKED(2), PERMANENT_BLOCKED(3);
        
        int status;
            
            private DeviceTokenStatus(int status){
               this.status=status;
              }
            public int getStatus(){
              return this.status;
            }
            /**
             * Linear scan on the status int; anything other than 1, 2 or 3 returns null.
             */
            public static DeviceTokenStatus getDeviceTokenStatus(int status){
                        for(DeviceTokenStatus s : values()){
                                  if(s.getStatus() == status){
                                   return s;
                              }
                           }
                        return null;
            }
        
        }
	
	class PortalMappingType{
		public static final String DOMAIN = "DOMAIN";
		public static final String ZAID = "ZAID";
	}

	enum AppRoleOperation {	
		DEFAULT_MANAGEMENT(0), APPACCOUNT_MANAGEMENT(1), GROUP_MANAGEMENT(2), USER_MANAGEMENT(3),DOMAIN_MANAGEMENT(4);
		private int dbValue;
		private AppRoleOperation (int dbValue){
			this.dbValue= dbValue;
		}
		public int getDbValue() {
			return this.dbValue;
		}
		/**
		 * Linear scan on the stored int, e.g. 4 gives DOMAIN_MANAGEMENT. An unknown value such as
		 * 9 falls back to DEFAULT_MANAGEMENT, the same result as a real 0.
		 */
		public static AppRoleOperation getAppRoleOperation(int dbValue) {
			for (AppRoleOperation roleOperations : values()){
				if (roleOperations.getDbValue() == dbValue){
					return roleOperations;
				}
			}
			return AppRoleOperation.DEFAULT_MANAGEMENT;
		}
	}

	/**
	 * Stored ints run from 0 to 22 with 3 skipped. isIDPZoho is true only for PASSWORD, OTP and
	 * DEVICE, the three built with the two-argument constructor. An IdentityProvider's name need
	 * not match its mode: ZOHO points at PASSWORD.
	 */
	enum SignInPrimaryModes {
		SAML(0), GOOGLE(1), YAHOO(2), FACEBOOK(4), LINKEDIN(5), TWITTER(6), WEIBO(7), BAIDU(8), QQ(9), DOUBAN(10),
		AZURE(11), ICLOUD(12), TQ(13), INTUIT(14), WECHAT(15), SLACK(16), PASSWORD(17, true), OTP(18,true), DEVICE(19, true), APPLE(20), ADP(21),
		JWT(22);

		private int primaryMode = 0;
		private boolean isIDPZoho = false;

		private SignInPrimaryModes(int primaryMode) {
			this(primaryMode, false);
		}

		private SignInPrimaryModes(int primaryMode, boolean isIDPZoho) {
			this.primaryMode = primaryMode;
			this.isIDPZoho = isIDPZoho;
		}

		public int getPrimaryMode() {
			return this.primaryMode;
		}

		public boolean isIDPZoho() {
			return this.isIDPZoho;
		}

		/**
		 * Linear scan on the stored int; 3, or anything outside 0 to 22, returns null.
		 */
		public static SignInPrimaryModes valueOfInt(int primaryMode) {
			for (SignInPrimaryModes mode : values()) {
				if (mode.getPrimaryMode() == primaryMode) {
					return mode;
				}
			}
			return null;
		}
	}
	
	/**
	 * orderPref does not follow declaration order. Sorting by getOrderPref gives mzadevice (0),
	 * password (1), otp (2), federated (3), saml (4), oadevice (5) and so on, whereas ordinal()
	 * puts saml first.
	 */
	enum AuthModes {
		saml(4), password(1), otp(2), federated(3), oadevice(5), mzadevice(0), totp(6), exo(7), yubikey(8), recoverycode(9), passphrase(10), jwt(11);
		
		private int orderPref = -1;
		private AuthModes(int orderPref) {
			this.orderPref = orderPref;
		}
		
		public int getOrderPref() {
			return this.orderPref;
		}
	}

	enum DeviceVerificationMode{
		IP_ADDRESS, AUTHORIZEDDEVICE;

	/**
	 * Case-insensitive match on the constant name; null and unknown text return null.
	 */
	public static DeviceVerificationMode getMode(String vMode){
		for(DeviceVerificationMode m :values()){
			if(m.name().equalsIgnoreCase(vMode)){
				return m;
			}
		}
		return null;
	}
}

	enum PushDeviceType{
        VOIP("acs.token.voip"),
        PUSH("acs.token");

        String pushDeviceKey;

        private PushDeviceType(String pushDeviceKey){
            this.pushDeviceKey = pushDeviceKey;
        }

        public String getKeyName(){
            return pushDeviceKey;
        }

        /**
         * Exact, case-sensitive match on the key name, e.g. "acs.token.voip" gives VOIP. Any other
         * text, null included, returns null, because equals(null) is false.
         */
        public static PushDeviceType getPushDeviceType(String pushDeviceKey){
            for(PushDeviceType pushType :values()){
                if(pushType.getKeyName().equals(pushDeviceKey)){
                    return pushType;
                }
            }
            return null;
        }
    }

}
