/*
 * Names the cache pools that groups of cached data belong to and builds the string keys under
 * which single values are stored. The outer enum maps each data category to a pool name, plus a
 * flag that syncWithAgent reports. The nested suffix enum holds one key suffix per kind of entry:
 * a built-in default that init can replace from a map, and per-entry flags that init can switch
 * off. Each static key builder joins its identifiers, mostly with underscores, appends the suffix
 * current at call time and wraps the result in a MemCacheKey. Keys built before init therefore use
 * the defaults and keys built after it use any loaded overrides, so init has to run before keys
 * are built and compared.
 */
package com.zoho.accounts.cache;

import com.adventnet.iam.IAMProxy;
import com.zoho.accounts.AccountsConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each constant carries only the name of the pool its data goes to, and many constants share one
 * pool. USER, USER_SERVICE, USER_ADDRESS, IAM_OPENID, USERLITE and AGENT_USER all resolve to
 * "user", so a pool name alone cannot be mapped back to one constant.
 */
public enum MemCacheConstants {
	
	NULL_KEY("NULL"),
	
	/**User**/
	USER("user"), 
	USER_SERVICE("user"),
	USER_ADDRESS("user"),
	
	/**Organization**/
	ORG("org"),
	ORG_POLICY("org"),
	ORG_GROUP("org"),
	ALLOWED_IP("org"),
	
	/**Agent Cache**/
	AGENT_USER("user",true),
	AGENT_ORG("org",true),
	AGENT_GROUP("group",true),
	AGENT_TICKET("ticket",true),
	
	/**Ticket**/
	OPENID("ticket"), 
	ORG_LOCATION("org"), 
	ORG_DOMAIN("org"), 
	PASSWORD_POLICY("org"),
	ENTERPRISE("org"),
	GROUP("group"), 
	TICKET("ticket"),
	OAUTH("oauth"),
	SERVICEORG("serviceorg"),
	PHOTO("photo"),
	
	IAM_OPENID("user"),
	
	GENERAL("group"),
	
	SERVICE("service"),
	/**
	 * ANNOUNCEMENT, OPTIONAL_POOL and CLIENT all name the same pool string, while OPTIONAL_POOL_RO
	 * names a distinct one; getPoolName is the only way the shown code exposes this mapping.
	 */
	ANNOUNCEMENT("optionalpool"),
	USERLITE("user"),
	AUTHDOMAIN("org"),
	APPACCOUNT("serviceorg"),
	
	CRYPTO("photo"),
	PARTNER("org"),
	
	INVITE_EMAILID_DETAILS("org"),

	OPTIONAL_POOL("optionalpool"),
	OPTIONAL_POOL_RO("optionalpool_ro"),
	
	ZC_CACHE_POOL("zc_cache_pool"),
	ZC_PHOTO("zc_photo"),
	
	CONTACTS("contacts"),
	CONTACTS_SORTEDSET("zc_s"),
	
	AUDIT("auditpool"),
	
	CLIENT("optionalpool"),
	
	RESERVED_KEY("reserved_key"),
	;
	
	/**
	 * Shared by the nested suffix enum, whose init writes its load summary and its null-map notice
	 * through this logger.
	 */
	public static final Logger LOGGER = Logger.getLogger(MemCacheConstants.class.getName());
	/**
	 * Assigned once by the constructor and never reassigned in the shown code, so each constant's
	 * pool name is fixed for the life of the JVM.
	 */
	private String pool = null;
	/**
	 * Stays false unless the two-argument constructor was used at declaration.
	 */
	private boolean agentCache = false;
	
	/**
	 * Used by every constant declared with only a pool string, leaving the agent flag at its false
	 * default.
	 */
	MemCacheConstants (String poolType){
		pool = poolType;
	}
	
	/**
	 * Chains to the single-argument constructor so the pool is set first, then overwrites the
	 * agent flag with the value given at declaration.
	 */
	MemCacheConstants (String poolType, boolean agentCache){
		this(poolType);
		this.agentCache=agentCache;
	}
	
	/**
	 * Returns the pool string exactly as declared. For example, AGENT_TICKET.getPoolName() and
	 * TICKET.getPoolName() both give "ticket".
	 */
	public String getPoolName(){
		return this.pool;
	}
	
	/**
	 * Reports the agent flag fixed at declaration; no method in the shown code changes it
	 * afterwards.
	 */
	public boolean syncWithAgent(){
		return this.agentCache;
	}
	
	/**
	 * Each constant keeps a declared default suffix, an optional loaded override and two caching
	 * flags. Enum constants are single JVM-wide instances, so every one of these fields is shared
	 * state. A call to setSuffix, setIsCacheable or setIsNullCacheable changes the result for
	 * every key builder and every caller that reads that constant afterwards.
	 */
	public static enum MemCacheSuffixConstants{
		/**General**/
		ORG_ZOID_SUFFIX(""),
		USER_ZUID_SUFFIX(""),
		TICKET_SUFFIX(""),
		CLIENT_TICKET_SUFFIX("_ct"),
		GROUP_ZUID_SUFFIX(""),
		USER_EMAIL_SUFFIX("_e.1"),
		ISC_SUFFIX("isc.4"),

		/**Organization**/
		ORG_SCREENNAME_SUFFIX("_sn"),
		ORG_POLICY_SUFFIX("_p.3"),
		ORG_ZUID_LIST_SUFFIX("_ul"),
		ORG_USERS_COUNT_SUFFIX("_oucnt"),
		ORG_GROUPS_COUNT_SUFFIX("_ogcnt"),
		ORG_ZGID_LIST_SUFFIX("_gl"),
		ORG_LOCATION_SUFFIX("_l"),
		ORG_LOCATION_LIST_SUFFIX("_ll.1"),
		ORG_DOMAIN_SUFFIX("_d"),
		ORG_DOMAIN_LIST_SUFFIX("_dl"),
		SAML_ZOID_SUFFIX("_s_ad"),
		SAML_USERDOMAIN_COUNT_SUFFIX("_s_ud"),
		
		/**Group**/
		GROUP_MEMBER_SUFFIX("_gmem"),
		DIRECT_GROUP_MEMBER_SUFFIX("_direct_gmem"),
		PARENT_GROUP_SUFFIX("_parentgrp"),
		DIRECT_PARENT_GROUP_SUFFIX("_direct_parentgrp"),
		SUB_GROUP_SUFFIX("_subgrp"),
		ALL_SUB_GROUP_SUFFIX("_all_subgrp"),
		HAS_SUB_GROUP_SUFFIX("_has_subgrp"),
		GROUP_PROPERTY_SUFFIX("_grp_prop"),
		GROUP_INVITE_MEMBER_SUFFIX("_imem"),
		GROUP_INVITE_MEMBER_EMAIL_SUFFIX("_imem_email"),
		
		/**User**/
		USER_SOID_LIST_SUFFIX("_sg"),
		GENERAL_CAPTCHA_SUFFIX("_c"),
		PASSWORD_POLICY_SUFFIX("_pp"),
		ORG_ALLOWED_IP_SUFFIX("_oaip"),
		ALLOWED_IP_SUFFIX("_uaip"),
		USER_PREFERENCE_SUFFIX("_up.1"),
		USER_SERVICE_SUFFIX("_us"),
		USER_INVITED_ZGID_LIST_SUFFIX("_ig.2"),
		PHOTO_LAST_MODIFIED_TIME_SUFFIX("_plm"),
		IAM_OPENID_SUFFIX("_openid"),
		IAM_BDT_DOMAIN_SUFFIX("_bdtdomain"),
		

		/*Enterprise*/
		ENTERPRISE_ALL_DOMAINS_KEY("etr_alldomains"),
		/**
		 * This entry and the next have no leading underscore, so their builders insert "_" between
		 * the identifier and the suffix.
		 */
		ENTERPRISE_DOMAIN_SUFFFIX("etrdomain"),
		ENTERPRISE_APIKEY_SUFFFIX("etrapikey"),
		
		/*Session Variables*/
		ZSOID_ORGTYPE_SUFFIX("_zsoid_ot"),
		SESSION_VARIABLE_SUFFIX("_session"),
		ZAID_ZUID_SUFFIX("_zaid_zuid"),
		USED_ACCOUNTS_LIST_SUFFIX("_u_apps_l.2"),
		USED_ACCOUNT_SUFFIX("_u_apps.2"),
		
		
		/*ServiceOrg*/
		SERVICEORG_BY_ZAID_SUFFIX("_sorgbyzaid"),
		SERVICEORG_SUFFIX("_sorg"),
		SERVICEORG_ALL_LIST_SUFFIX("_all_sorl"),
		SERVICEORG_MEMBER_SUFFIX("_sorgmem"),
		SERVICEORG_MEMBER_LIST_SUFFIX("_sorgmeml"),
		SERVICEORG_MEMBER_COUNT_SUFFIX("_sorgmemcnt"),
		SERVICEORG_DOMAIN_SUFFIX("_sorgd"),
		SERVICEORG_DOMAIN_LIST_SUFFIX("_sorgdl"),
		SERVICEORG_PROPS_SUFFIX("_sorgprops"),
		SERVICEORG_ZAID_LIST_SUFFIX("_sorgzaidl"),
		SERVICEORG_ACCOUNTNAME_LIST_SUFFIX("_sorg_syspropl"),
		SERVICEORG_LIST_BY_SYSTEM_PROPS_SUFFIX("_sorgl_sysprop"),
		
		/**Service**/	
		SERVICE_NAME_SUFFIX("_servicename"),
		SERVICE_ID_SUFFIX("_serviceid"),
		SERVICE_ALL_ORDER_SUFFIX("_allserviceorder"),
		SYSTEM_CONFIG_SUFFIX("_sysconf"),
		TRUSTED_IP_SUFFIX("_tip"),
		MEMCACHE_IP_SUFFIX("_mip"),
		REDIS_IP_SUFFIX("_rip"),
		
		/**Ticket**/
		TICKET_KEYSLIST_SUFFIX("_kl.1"),
		ISCTICKET_USER_SID_SUFFIX("_isc_usr_sid"),
		ISCTICKET_KEYSLIST_SUFFIX("_isckl.2"),
		ISCTICKET_CLEARABLE_KEYSLIST_SUFFIX("_isc_clr_kl"),
		ISCTICKET_SUFFIX("_isc"),
		ISCTICKET_INTERNAL_SUFFIX(	"_isc_int"),		

		SERVICEORG_DEFAULT_SUFFIX("_sorgdef"),
		ZSOID_ZAID_SUFFIX("_zsoid_zaid"),
		USER_SERVICEORGS("_u_sorgs.1"),
		
		USER_ADDRESS_SUFFIX("_uaddr"),
		USER_WORK_ADDRESS_SUFFIX("_uwaddr"),
		USERLITE_KEY_SUFFIX("_ulite"),
		USER_GROUPS_COUNT_SUFFIX("_ugcnt"),
		USER_ORG_GROUPS_ZGIDS_LIST_KEY_SUFFIX("_uog_zl"),
		USER_PERSONAL_GROUPS_ZGIDS_LIST_KEY_SUFFIX("_upg_zl"),
		
		GROUP_MEMBERS_COUNT_SUFFIX("_gmcnt"),
		SUB_GROUP_COUNT_SUFFIX("_subgrpcnt"),
		AUTHDOMAIN_USERS_SUFFIX("_authd_ul"),
		AUTHDOMAIN_IP_LIST_SUFFIX("_authd_ipl.1"),
		AUTHDOMAIN_MFA_POLICY_SUFFIX("_authd_mfa_p"), 
		AUTHDOMAIN_POLICY_SUFFIX("_authd_p"), 
		TRUSTED_DOMAINS_SUFFIX("_td"),
		ISCTICKET_USAGE_TIME_SUFFIX("_iscusage_time"),
		ZUID_PASSWORD_SETTIME_SUFFIX("_zuid_pass_time"),
		ISCTICKET_USAGE_TIME_LIST_SUFFIX("_iscusage_list"),
		ISCTICKET_USAGE_INFO_SUFFIX("_iscusage_info"),
		PARTNER_DOMAIN_SUFFIX("_ptner_dmn"),
		PARTNER_ZUID_SUFFIX("_ptner_zuid"),
		PARTNER_ACCOUNT_SUFFIX("_ptner_acc"),
		USER_PHOTO_SUFFIX("_u_ph"),		
		USER_PROPS_SUFFIX("_u_props.1"),
		USER_SYSTEM_PROPS_SUFFIX("_u_sysprops"),	
		USER_PRIMARY_MOBILE_SUFFIX("_u_pm"),
		USER_ALL_MOBILE_SUFFIX("_u_am"),
		
		ORG_LOGO_EXIST_SUFFIX("_o_lo"),
		ORG_INVITATIONS_SUFFIX("_o_invs"),
		ORG_EMAIL_INVITATION_SUFFIX("_o_e_inv"),
		ORG_MERGE_INVITATIONS_SUFFIX("_o_m_invs"),
		ORG_MERGE_USERS_MIGRATED_SUFFIX("_o_m_u_mig"),
		
		GROUP_LOGO_EXIST_SUFFIX("_g_lo"),
		
		SERVICE_ORG_LOGO_SUFFIX("_so_lo"),
		SERVICEORG_LOGO_INFO_SUFFIX("_so_li"),
		SERVICEORG_ADDRESS_SUFFIX("_sorg_addr"),
		CRYPTO_SECRET_SUFFIX("_crypto"),
		
		TEMP_TOKEN_SUFFIX("_temp_token"),
		USEREXTENEDEDINFO_SUFFIX("_u_ext_info"),
		USEREXPRYTIME_SUFFIX("_u_exp"),
		APPACCOUNT_SUFFIX("_aa.1"),
		APPACCOUNT_SUFFIX_CREDENTAILS("_aacre"),
		APPACCOUNT_WITH_SERVICE_SUFFIX("_aa_ser"),
		ALL_APPACCOUNT_WITH_SERVICE_LIST_SUFFIX("_aa_ser_lis"),
		
		APPACCOUNT_MEMBER_SUFFIX("_aam.1"),
		ACCOUNT_MEMBER_SUFFIX("_am"),
		APPACCOUNT_ALL_SERVICE_SUFFIX("_aaas"),
		APPACCOUNT_ALL_SERVICE_USER_SUFFIX("_aaasu"),
		APPACCOUNT_SERVICE_SUFFIX("_aas"),
		APPACCOUNT_SERVICE_USER_SUFFIX("_aaus"),
		ACCOUNT_MEMBER_LIST_SUFFIX("_aamlis"),
		ACCOUNT_MEMBER_ROLE_LIST_SUFFIX("_aamrlis"),
		ACCOUNT_MEMBER_COUNT_SUFFIX("_aamcount"),
		
		USER_ALL_APPACCOUNTS_SUFFIX("_u_aas"),
		USER_ALL_APPACCOUNT_SUFFIX("_u_aas_m"),
		USER_APPACCOUNT_SUFFIX("_u_aas_memb"),
		USER_ALL_APPACCOUNTS_APP_SUFFIX("_u_a_aas"),
		USER_ALL_APPACCOUNTS_SERVICE_SUFFIX("_u_a_aas_s"),
		USER_DEFAULT_APPACCOUNTS_APP_SUFFIX("_df_aas"),
		
		APPACCOUNT_SCREENNAME_SUFFIX("_aa_sc"),
		APPACCOUNT_LOGO_SUFFIX("_aa_lo"),
		APPACCCOUNT_POLICY_SUFFIX("_aa_pol"),
		IS_SERVICE_ADMIN_SUFFIX("_u_sadm"),
		ZAAID_ZAID_SUFIX("_zaaid_zaid"),
		
		TICKET_VO_SUFFIX("_tkt"),
		TICKET_AUDIT_SUFFIX("_tkt_a"),
		APPACCOUNT_INVIATATION_SUFFIX("_aai_e"),
		APPACCOUNT_INVIATATION_LIST_SUFFIX("_aai_le"),
		APPACCOUNT_FINANCIAL_SETTINGS_SUFFIX("_aafins"),
		APPACCOUNT_PREFERENCE_SUFFIX("_aapref"),
		APPACCOUNT_CONFIGURATION_SUFFIX("_aaconf"),
		APPACCOUNT_INVIATION_DETAILS_SUFFIX("_aainvdet"),
		APPACCOUNT_INVIATION_LIST_SUFFIX("_aainvlis"),
		APPACCOUNT_EXTERNAL_ZAAIDS_LIST_SUFFIX("_exaa_zaaidslis"),
		
		OAUTHTOKEN_SUFFIX("_obj"),
		OAUTHTOKEN_SERVICE_SCOPES_SUFFIX("_ser_scopes_obj"),
		OAUTHTOKEN_ACS_TOKEN_SUFFIX("_oauth_acs_token"),
		OAUTHTOKEN_SERVICE_LIST_SUFFIX("_oauth_ser_le"),
		OAUTHTOKEN_SERVICE_LIST_API_SUFFIX("_oauth_ser_api_le"),
		OAUTH_USAGE_TIME_SUFFIX("_oauth_token_last_acc"),
		OAUTH_CLIENTID_CLIENTZID_API_SUFFIX("_oauth_clientid_clientzid"),
		OAUTH_PLAIN_TOKEN_SUFFIX("_oauth_plain_token"),
		OAUTH_API_KEY_SUFFIX("_oauth_api_token"),
		OAUTH_HASHED_TOKEN_SUFFIX("_oauth_hashed_token"),
		OAUTH_REFRESH_TOKEN_COUNT("_refcnt"),		
		OAUTH_IMPLICIT_GRANT_SUFFIX("_impl_grnt"),
		OAUTH_REFRESH_TOKEN_SUFFIX("__oauth_ref_token"),
		OAUTH_CLIENT_ID_REF_TOKEN_SUFFIX("__oauth_client_ref_token"),
		OAUTH_TOKEN_ORG_ID_SERVICE_SUFFIX("__oauth_token_org_id_for_service"),
		OAUTHTOKEN_IP_LIST_SUFFIX("_allowed_ip"),
		OAUTHTOKEN_AUTHORIZED_DEVICE("_auth_dev"),
		
		APITOKEN_SUFFIX("_apiobj"),
		APITOKEN_SERVICE_SCOPES_SUFFIX("_ser_scopes_apiobj"),
		APITOKEN_AUDIT_SERVICE_SUFFIX("_aud_api"),
		
		INVITED_USER_DETAILS_SUFFIX("_iud"),
		INVITED_USER_ORG_DETAILS_SUFFIX("_iuod_ls"),
		ALL_INVITED_USER_DETAILS_SUFFIX("_iud_all_l"),
		
		PHONE_ID_SUFFIX("_phoneid"),
		MOBILE_THRESHOLD_SUFFIX("_mt"),
		ZUID_TFA_THRESHOLD_SUFFIX("_zt"),
		MFA_AUDIT_SUFFIX("_mfa_aid"),
		USER_MOBILE_SUFFIX("_um"),
		AZURE_RESPONSE_SUFFIX("_azure"),
		FEDERATED_SIGNIN_TOKEN_SUFFIX("_fstoken"),
		
		TOKENPAIR_COOKIE_SUFFIX("_tpc"),
		TOKENPAIR_API_SUFFIX("_tpapi"),
		SAML_APP_SUFFIX("_samlapp"),
		SAML_SP_APP_SUFFIX("_samlspapp"),
		SAML_APP_LIST_SUFFIX("_samlapp_ls"),
		SAML_SP_APP_LIST_SUFFIX("_samlspapp_ls"),
		SAMLORG_LOGO_SUFFIX("_saml_lo"),
		SAMLAPP_LOGO_EXIST_SUFFIX("_samlapp_lo"),
		SAMLAPP_LOGO_SUFFIX("_samlapp_logo"),
		SAML_ATTRIBUTE_SUFFIX("_saml_att"),
		SAML_SP_APP_ATTRIBUTE_SUFFIX("_saml_att"),
		SAML_USER_LIST_SUFFIX("_samluser_ls"),
		SAML_USER_APPS_SUFFIX("_saml_sa"),
		DUMMY_SUFFIX("_dummy"),
		USER_SESSION_ZUID_SUFFIX("_usl"),
		USER_PASSWORD_PARAMS_HASH_SUFFIX("_upp_hash"),
		USER_USED_IP_LIST_SUFFIX("_u_ip_list"),
		USER_PASSWORD_HASH_SUFFIX("_up_hash"),
		USER_APP_PASSWORD_HASH_SUFFIX("_uap_hash"),
		USER_PASSWORD_VERIFY_INPUTS_SUFFIX("_upass_input"),
		USER_PASSWORD_TICKET_SUFFIX("_up_tkt"),
		COUNTRYCODE_SIGNUP_THRESHOLD_SUFFIX("_cc_s_t"),
		USER_ZAID_EMAIL_SUFFIX("_zaid_email"),
		
		AUTHDOMAINS_USER_SUFFIX("_authd_u"),
		AUTHDOMAINS_ORG_SUFFIX("_authd_o"),
		AUTHDOMAINS_ORG_AUTH_DOMAINS_ORDER_SUFFIX("_authd_order"),
		AUTHDOMAINS_AUTHORIZED_DEVICES("_auth_devices"),
		
		IS_TFA_ENABLED_KEY("_istfa"),
		
		SERVICEORG_FAVICON_KEY("_sorg_favico"),
		APPACCOUNT_FAVICON_KEY("_appacc_favico"),
		/**
		 * These two entries also lack a leading underscore; the confirmation-reminder builders
		 * place "_" before them after the service name and date.
		 */
		CONFIRMATION_REM_COUNT("un_sch_conf"),
		CONFIRMATION_REM_SENT("un_sch_conf_sent"),
		USER_SUCCESSFUL_SIGNIN_KEY("_sscount"),
		USER_SIGNIN_FAILURE_KEY("_rw_ufc"),
		PORTAL_ADMIN_USER_ROLE("_cp_aur"),
		PORTAL_ADMIN_USER_LIST("_cp_au"),
		PORTAL_ZAAID_TO_ZAID("_cp_zaaid_zaid"),
		CLIENT_PORTAL_USER_APP_KEY("_cli_user_app"),
		
		/**
		 * This entry also has no leading underscore; getBruteForceControllerKey adds "_" before
		 * it.
		 */
		BRUTEFORCE_CONTROLLER_KEY("iam_bfck"),
		ORG_MIGRATION_REQUEST_DATA("_org_mig_rd"),
		REAUTHTOKEN_SUFFIX("_ra_t"),
		OPENID_TO_ZUID_SUFFIX("_opentozuid"),
		APPACCOUNT_COUNT_KEY("_appacc_count"),
		USER_LASTLOGIN_TIME_KEY("_llt"),
		CLIENTUSER_AUTHTOKEN_KEY("_client_autoken"),
		ACCOUNT_ATTRIBUTE("_apacc_attr"),
		APPACCOUNT_SERVICE_LIST("_aps_list"),
		USER_CUSTOM_FIELDS("_u_cf"),
		AUTHDOMAIN_DEVICE_STATUS_SUFFIX("_dev_status"),
		TOTP_LIST_KEY_SUFFIX("_u_totp"),
		USER_INFO_SUFFIX("_uinfo"),
		APPACCOUNT_USER_LICENSE_SUFFIX("_aa_user_lic"),
		PORTAL_ZAID_SUFFIX("_p_zaid"),
		ACCOUNT_LOGO_SUFFIX("_account_logo"),
		USER_LOGO_SUFFIX("_user_logo"),
		GROUP_LOGO_SUFFIX("_g_logo"),
		APPACCOUNT_WITH_LOGO__SUFFIX("_aa_logo"),
		USER_HAS_VERIFIED_MOBILE_SUFFIX("_u_has_ver_mobile"),
		/**
		 * This entry ends in an underscore rather than starting with one because
		 * getUnconfirmedEmailNotification uses it as a prefix, placing it before the id instead of
		 * after it.
		 */
		UNCONFIRMED_EMAIL_NOTIFICATION("un_sch_exe_time_"),
		LAST_ACCESED_TIME_SUFFIX("_lat"),
		CRM_SIGNUP_DATA("_crm_sdata"),
		PORTAL_FEDERATED_TOKEN("_portal_fstoken"),
		PARTNER_CHILD_MOBILE_SIGNUP("_child_sms_signup"),
		JWT_JTI_SUFFIX("_u_jti"),
		JWT_ZOID_SUFFIX("_jwt_ad"),
		JWT_PARAM_ZOID_SUFFIX("_jwt_param_ad"),
		DCM_SOURCE_EMAIL_DATA("_dcm_src_data"),
		DCM_DESTINATION_EMAIL_DATA("_dcm_dest_data"),
		SMS_VERIFY("_sv");

		/**
		 * Fixed by the constructor; getSuffix falls back to it whenever no override is loaded, and
		 * getDefaultSuffix always returns it.
		 */
		private String defaultSuffix = null;
		/**
		 * The loaded override, and null means none is loaded. init writes it for every constant on
		 * each run, so its value after init depends only on the latest map.
		 */
		private String suffix = null;
		/**
		 * Both flags start true, and in the shown code only init ever sets them. init only sets
		 * them to false and never back to true, so a later init cannot re-enable caching that an
		 * earlier run turned off.
		 */
		private boolean isCacheable = true, isNullCacheable = true; 
		/**
		 * A single flag for the whole enum rather than per constant. Boolean.FALSE is unboxed to
		 * false at class initialisation. init sets it to true after a non-null map; setInited can
		 * also change it directly.
		 */
		private static boolean isInited = Boolean.FALSE;

		/**
		 * Stores only the default; the override is left null, so getSuffix returns this default
		 * until setSuffix supplies a non-null value.
		 */
		MemCacheSuffixConstants (String suffix){
			this.defaultSuffix=suffix;
		}

		/**
		 * Passing null removes the override. init relies on this: a name absent from a newly
		 * loaded map falls back to its default instead of keeping a value from an earlier load.
		 */
		public void setSuffix(String suffix){
			this.suffix=suffix;
		}

		/**
		 * The override wins whenever it is non-null. For example, USER_EMAIL_SUFFIX returns "_e.1"
		 * until a map entry named USER_EMAIL_SUFFIX is loaded, and returns that entry's string
		 * afterwards. Every key builder calls this method at the time the key is built.
		 */
		public String getSuffix(){
			if(hasSuffix()){
				return this.suffix;
			}
			return this.defaultSuffix;
		}

		/**
		 * Ignores any loaded override, so it can differ from getSuffix after init.
		 */
		public String getDefaultSuffix(){
			return this.defaultSuffix;
		}

		/**
		 * Tells apart a loaded override from the declared default; getSuffix uses it to choose
		 * between the two.
		 */
		public boolean hasSuffix(){
			return this.suffix!=null;
		}

		/**
		 * Only init calls this in the shown code, and only with false, when the effective suffix
		 * matches the configured disable pattern.
		 */
		public void setIsCacheable(boolean isCacheable){
			this.isCacheable = isCacheable;
		}

		/**
		 * Only init calls this in the shown code, and only with false, when the effective suffix
		 * matches the null-cache disable pattern.
		 */
		public void setIsNullCacheable(boolean isNullCacheable){
			this.isNullCacheable = isNullCacheable;
		}

		/**
		 * Defaults to true; this enum itself never reads the flag, so its effect depends on code
		 * that consults it.
		 */
		public boolean isCacheable(){
			return this.isCacheable;
		}
		
		/**
		 * Defaults to true; like isCacheable, its meaning is up to callers that read it.
		 */
		public boolean isNullCacheable(){
			return this.isNullCacheable;
		}

		/**
		 * Becomes true once init has processed a non-null map. A null map leaves it unchanged.
		 */
		public static boolean isInited() {
			return isInited;
		}

		public static void setInited(boolean isInited) {
			MemCacheSuffixConstants.isInited = isInited;
		}

		/**
		 * Loads suffix overrides keyed by constant name and applies the configured caching
		 * switches to every constant. Because the method is static synchronized, two init calls
		 * cannot interleave. Key builders do not take this lock, so they can read a mix of old and
		 * new suffixes while a load is in progress.
		 */
		public synchronized static void init(Map<String,Object> constants){
			// With a null map nothing changes: suffixes, flags and the isInited flag keep their
			// current values, and only an info line is logged.
			if(constants!=null){
				// Every constant is visited, not only those present in the map, so constants
				// missing from the map are reset to their defaults.
				MemCacheSuffixConstants[] values = MemCacheSuffixConstants.values();
				// Collects the names that got no override, each followed by a comma. For example,
				// if only two names are missing, the logged text reads "A,B," with a trailing
				// comma.
				StringBuilder unloadedKeys=new StringBuilder();
				// The disable pattern is read from configuration with a fallback string passed
				// here, then lower-cased so it is compared against lower-cased suffixes.
				String regex = AccountsConfiguration.getConfiguration("disable.cache.constants","DUMMY").toLowerCase();
			    // Read the same way as the caching pattern; it decides the null-caching flag
			    // separately, so a suffix can be matched by either pattern, both, or neither.
			    String nullregex = AccountsConfiguration.getConfiguration("disable.nullcache.constants","DUMMY").toLowerCase();
				for(MemCacheSuffixConstants sufConst:values){
					// The map value is cast to String. A non-String value throws
					// ClassCastException partway through the loop: constants handled earlier keep
					// their new suffixes, later ones keep their old state, and isInited is not
					// set.
					String suffix = (String)constants.get(sufConst.name());
					// A null from the map, whether the name is absent or mapped to null, clears
					// the override so getSuffix returns the default.
					sufConst.setSuffix(suffix);
					
					// Counts as unloaded whenever the map gave no string, even though the constant
					// still has a usable default.
					if(suffix==null)
						unloadedKeys.append(sufConst.name()).append(",");
					
				    // The service name is looked up anew for every constant. A null name, or the
				    // one name excluded by the check below (compared ignoring case), skips both
				    // pattern checks, so the flags keep their current values.
				    String serviceName = IAMProxy.getServiceName();
				    if(serviceName!=null && !"AaaServer".equalsIgnoreCase(serviceName)) {
						// The effective suffix, whether loaded or default, is lower-cased and must
						// match the whole pattern, because String.matches anchors at both ends.
						// For example, the pattern "_oauth.*" matches "_oauth_acs_token" but not
						// "__oauth_ref_token", because the second one starts with two underscores.
						String con = sufConst.getSuffix().toLowerCase(); 
						// A match only ever turns caching off; no branch turns it back on.
						if(con.matches(regex))
							sufConst.setIsCacheable(false);
						
						// Recomputes the same lower-cased suffix so it can be tested against the
						// null-cache pattern on its own.
						String nullcon = sufConst.getSuffix().toLowerCase();
						if(nullcon.matches(nullregex))
							sufConst.setIsNullCacheable(false);
				    }
				}
				// Set only after every constant has been processed, so a true value means the
				// whole loop finished for some non-null map.
				MemCacheSuffixConstants.setInited(true);
				// The first number is how many entries the map holds, the second how many suffix
				// constants exist. Extra map keys that name no constant are never read, which is
				// why the two numbers can differ.
				LOGGER.log(Level.INFO, "@@@@IAMMEMCACHELOADER: "
						+ "Memcache suffix constants loaded. Total Agent constants size - {0}, "
						+ "memcache length - {1}, Unloaded keys are {2}",
						new Object[]{constants.size(),values.length, unloadedKeys.toString()});
			}
			else{
				LOGGER.info("@@@@IAMMEMCACHELOADER: Memcache suffix constants is null.");
			}
		}
	}

	// Utility functions
	public static MemCacheKey getUserEmailKey(String emailAddress){
		MemCacheSuffixConstants suffix = MemCacheConstants.MemCacheSuffixConstants.USER_EMAIL_SUFFIX;		
		return emailAddress==null?null:new MemCacheKey(emailAddress + suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getClientUserKey(String zaid,String email){
		// No null check: a null argument becomes the text "null" through string concatenation.
		// With the default suffix, zaid "10" and email "x@y" give "10_x@y_zaid_email".
		MemCacheSuffixConstants suffix = MemCacheConstants.MemCacheSuffixConstants.USER_ZAID_EMAIL_SUFFIX;		
		return new MemCacheKey(zaid+"_"+email + suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getClientAppUserKey(int orgType,String zaaid,String zuid){
		// The int orgType is turned into decimal text first. With the default suffix, orgType 2,
		// zaaid "5" and zuid "9" give "2_5_9_cli_user_app".
		MemCacheSuffixConstants suffix = MemCacheConstants.MemCacheSuffixConstants.CLIENT_PORTAL_USER_APP_KEY;		
		return new MemCacheKey(orgType+"_"+zaaid+"_"+zuid + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getUserZUIDKey(String key) {		
		// Unlike the long overload's siblings, this method does no sentinel or null check, so any
		// string is accepted as given.
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_ZUID_SUFFIX;		
		return new MemCacheKey(key +suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getUserZUIDKey(long ZUID) {		
		// Converts the number to decimal text and delegates, so getUserZUIDKey(42L) and
		// getUserZUIDKey("42") build the same key string. A -1 is not filtered here and becomes
		// "-1" followed by the suffix.
		return getUserZUIDKey(ZUID+"");
	}

	public static MemCacheKey getUserSessionZUIDKey(long ZUID) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_SESSION_ZUID_SUFFIX;		
		// -1 is treated as "no user" and yields null instead of a key. With the default suffix, 42
		// becomes "42_usl".
		return ZUID==-1?null:new MemCacheKey(ZUID +suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getTicketKey(String ticket) {		
		// The key is the ticket followed by the current TICKET_SUFFIX text; a null ticket turns
		// into the text "null".
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.TICKET_SUFFIX;		
		return new MemCacheKey(ticket +suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getClientTicketKey(String ticket) {		
		// Same shape as getTicketKey but with the client-ticket suffix. The two keys for one
		// ticket differ as long as the two suffixes differ; by default "abc" gives "abc_ct" here.
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.CLIENT_TICKET_SUFFIX;		
		return new MemCacheKey(ticket +suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getTicketVOKey(String ticket) {		
		// Gives the same ticket a key distinct from the other ticket keys; by default "abc" gives
		// "abc_tkt".
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.TICKET_VO_SUFFIX;		
		return new MemCacheKey(ticket +suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getTicketAuditKey(String ticket) {		
		// By default "abc" gives "abc_tkt_a", which is distinct from the ticket value-object key
		// for the same ticket.
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.TICKET_AUDIT_SUFFIX;		
		return new MemCacheKey(ticket +suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getTicketKeysListKey(String ticket) {		
		// Built from the raw ticket with no separator beyond the suffix's own leading underscore;
		// by default "abc" gives "abc_kl.1".
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.TICKET_KEYSLIST_SUFFIX;		
		return new MemCacheKey(ticket +suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getISCTicketKeysListKey(String ticket) {		
		// Same shape as getTicketKeysListKey with the ISC list suffix; by default "abc" gives
		// "abc_isckl.2".
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ISCTICKET_KEYSLIST_SUFFIX;		
		return new MemCacheKey(ticket +suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getISCTicketUserKey(String iscTicket,long zuid,int serviceId,String iscScope, boolean internal) {		
		// Appending an empty string turns a null ticket into the text "null" before it reaches the
		// StringBuilder constructor, which would otherwise throw NullPointerException on a null
		// String.
		final StringBuilder sb = new StringBuilder(iscTicket+"");
		sb.append("_").append(zuid);
		sb.append("_").append(serviceId);
		sb.append("_").append(iscScope);
		sb.append("_").append(internal);
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ISCTICKET_USER_SID_SUFFIX;		
		// An underscore goes before the suffix even though the default suffix already starts with
		// one. With the defaults, ticket "t", zuid 5, serviceId 3, scope "s" and internal true
		// give "t_5_3_s_true__isc_usr_sid".
		sb.append("_").append(suffix.getSuffix());
		return new MemCacheKey(sb.toString(),suffix);
	}
	public static MemCacheKey getISCTicketKey(String iscTicket,boolean internal) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ISCTICKET_INTERNAL_SUFFIX;		
		// The boolean is written as "true" or "false". By default, ("t", true) gives
		// "t_true_isc_int", which differs from the one-argument form's "t_isc".
		return new MemCacheKey(iscTicket + "_" + internal +suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getISCTicketKey(String iscTicket) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ISCTICKET_SUFFIX;		
		// Uses a different suffix from the two-argument form, so the single-argument and flagged
		// keys for one ticket do not coincide by default.
		return new MemCacheKey(iscTicket +suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getSamlKey(String zoid,String authDomain) {		
		// With the default suffix, zoid "7" and auth domain "d" give "7_d_s_ad"; neither argument
		// is checked for null.
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SAML_ZOID_SUFFIX;
		return new MemCacheKey(zoid + "_" + authDomain + suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getJWTKey(String zoid,String authDomain) {		
		// Same layout as getSamlKey with its own suffix; by default ("7", "d") gives "7_d_jwt_ad".
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.JWT_ZOID_SUFFIX;
		return new MemCacheKey(zoid + "_" + authDomain + suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getJWTParamsKey(String zoid,String authDomain,int requestType) {		
		// Adds the request type as a third segment; by default ("7", "d", 2) gives
		// "7_d_2_jwt_param_ad".
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.JWT_PARAM_ZOID_SUFFIX;
		return new MemCacheKey(zoid + "_" + authDomain + "_" + requestType + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getOrgScreenNameKey(String screenName) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ORG_SCREENNAME_SUFFIX;		
		// A null screen name yields a null key; otherwise, by default, "acme" gives "acme_sn".
		return screenName==null?null:new MemCacheKey(screenName + suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getOrgZOIDKey(long ZOID) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ORG_ZOID_SUFFIX;		
		// -1 means "no org" and yields null. Because the default suffix for ZOID keys is empty,
		// without an override a ZOID's key is its decimal digits alone.
		return ZOID==-1?null:new MemCacheKey(ZOID + suffix.getSuffix(),suffix);
	}
	
	public static String getDate() {
		 // A new formatter is created on each call because SimpleDateFormat instances are not
		 // thread-safe; sharing one across threads would need synchronisation. The text uses the
		 // JVM's default time zone and day_month_year order with underscores. Every key that
		 // embeds it changes from one calendar day to the next.
		 SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_YYYY");
		 return dateFormat.format(new Date());
	}

	public static MemCacheKey getConfirmationRemainderAccessCountKey(String serviceName) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.CONFIRMATION_REM_COUNT;		
		// The date is placed between the service name and the suffix with underscores, giving
		// "svc_<date>_un_sch_conf" for service "svc" and the default suffix. A new key is used
		// each day, so each day is kept under its own key.
		return new MemCacheKey(serviceName+"_"+getDate()+"_"+suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getConfirmationRemainderMailSentKey(String serviceName) {		
		// Same layout as the access-count key but with the sent suffix, so the count and sent
		// values for one service and day stay apart.
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.CONFIRMATION_REM_SENT;		
		return new MemCacheKey(serviceName+"_"+getDate()+"_"+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getConfirmationRemainderMailDateSentKey(String day,String serviceName) {		
		// Adds the caller's day text before today's date, giving
		// "svc_<day>_<date>_un_sch_conf_sent" by default, so both the given day and the current
		// date take part in the key.
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.CONFIRMATION_REM_SENT;		
		return new MemCacheKey(serviceName+"_"+day+"_"+getDate()+"_"+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getConfirmationRemainderMailDatecountKey(String day,String serviceName) {		
		// Count counterpart of getConfirmationRemainderMailDateSentKey; the same day and service
		// keep distinct count and sent keys through their suffixes.
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.CONFIRMATION_REM_COUNT;		
		return new MemCacheKey(serviceName+"_"+day+"_"+getDate()+"_"+suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getOrgPolicyKey(long ZOID) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ORG_POLICY_SUFFIX;		
		// -1 yields null; by default ZOID 7 gives "7_p.3".
		return ZOID==-1?null:new MemCacheKey(ZOID + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getOrgUserListKey(long ZOID, int userStatus) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ORG_ZUID_LIST_SUFFIX;		
		// A status of -1 leaves out the status segment. By default, (7, -1) gives "7_ul" and (7,
		// 2) gives "7_2_ul".
		String s = userStatus!=-1?("_"+userStatus):"";
		return ZOID==-1?null:new MemCacheKey(ZOID + s + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getOrgGroupListKey(long ZOID) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ORG_ZGID_LIST_SUFFIX;		
		return ZOID==-1?null:new MemCacheKey(ZOID + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getOrgLocationKey(long ZOID, String locationName) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ORG_LOCATION_SUFFIX;		
		// Returns null if either the ZOID is -1 or the name is null; by default (7, "hq") gives
		// "7_hq_l".
		return ZOID==-1||locationName==null?null:new MemCacheKey(ZOID + "_"+locationName + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getOrgLocationListKey(long ZOID) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ORG_LOCATION_LIST_SUFFIX;		
		// -1 yields null; the list key differs from single-location keys because it has no name
		// segment and uses its own suffix.
		return ZOID==-1?null:new MemCacheKey(ZOID + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getOrgDomainKey(String domainName) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ORG_DOMAIN_SUFFIX;		
		// A null domain yields null; the domain text is used with its case unchanged.
		return domainName==null?null:new MemCacheKey(domainName + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getOrgDomainListKey(long ZOID) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ORG_DOMAIN_LIST_SUFFIX;		
		return ZOID==-1?null:new MemCacheKey(ZOID + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getGroupZGIDKey(long ZGID) {		
		// The long overload maps -1 to null before delegating; the string overload below has no
		// such check.
		return ZGID==-1?null:getGroupZGIDKey(ZGID+"");
	}

	public static MemCacheKey getGroupZGIDKey(String ZGID) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.GROUP_ZUID_SUFFIX;		
		// Uses the group suffix, which is empty by default, so without an override a group's key
		// is its id text alone.
		return new MemCacheKey(ZGID + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getGroupMemberZUIDsKey(long ZGID) {	
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.GROUP_MEMBER_SUFFIX;		
		// By default ZGID 3 gives "3_gmem". getGroupMemberKey uses the same suffix but adds a ZUID
		// segment, so the two do not collide for a given group.
		return ZGID==-1?null:new MemCacheKey(ZGID + suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getDirectGroupMemberZUIDsKey(long ZGID) {	
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.DIRECT_GROUP_MEMBER_SUFFIX;		
		// -1 yields null; otherwise the direct-member suffix keeps this list apart from the full
		// member list of the same group.
		return ZGID==-1?null:new MemCacheKey(ZGID + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getGroupMemberKey(long ZGID,long ZUID) {	
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.GROUP_MEMBER_SUFFIX;		
		// Returns null if either id is -1; by default (3, 9) gives "3_9_gmem".
		return ZGID==-1||ZUID==-1?null:new MemCacheKey(ZGID + "_" + ZUID + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getGroupInvitedMemberIDsKey(long ZGID) {	
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.GROUP_INVITE_MEMBER_SUFFIX;		
		// -1 yields null; by default 3 gives "3_imem", which the per-member form below extends
		// with "_" and the member identifier.
		return ZGID==-1?null:new MemCacheKey(ZGID + suffix.getSuffix(),suffix);	
		}

	public static MemCacheKey getGroupInvitedMemberKey(long ZGID,String zuidOrEmailId) {	
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.GROUP_INVITE_MEMBER_SUFFIX;		
		// The second argument may be either a zuid or an email address; either is inserted as
		// text, and null yields a null key.
		return ZGID==-1||zuidOrEmailId==null?null:new MemCacheKey(ZGID + "_" + zuidOrEmailId + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getGroupInvitedMemberEmailsKey(long ZGID) {	
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.GROUP_INVITE_MEMBER_EMAIL_SUFFIX;		
		// -1 yields null; the email suffix separates this list from the invited-id list of the
		// same group.
		return ZGID==-1?null:new MemCacheKey(ZGID + suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getSubGroupZGIDsKey(long ZGID) {	
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SUB_GROUP_SUFFIX;		
		// No -1 check here, so -1 builds "-1_subgrp" by default rather than returning null.
		return new MemCacheKey(ZGID + suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getAllSubGroupZGIDsKey(long ZGID) {	
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ALL_SUB_GROUP_SUFFIX;		
		// Also unchecked for -1; the all-subgroups suffix keeps this entry apart from the direct
		// subgroup list.
		return new MemCacheKey(ZGID + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getParentZGIDsKey(long ZGID) {	
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.PARENT_GROUP_SUFFIX;		
		// Unchecked for -1; by default 3 gives "3_parentgrp".
		return new MemCacheKey(ZGID + suffix.getSuffix(),suffix);
	}
	
	
	public static MemCacheKey getDirectParentZGIDsKey(long ZGID) {	
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.DIRECT_PARENT_GROUP_SUFFIX;		
		// Unchecked for -1; the direct-parent suffix keeps this apart from the full parent list.
		return new MemCacheKey(ZGID + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getUserSOIDGroupListKey(long ZUID) {	
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_SOID_LIST_SUFFIX;		
		// -1 yields null; by default 42 gives "42_sg".
		return ZUID==-1?null:new MemCacheKey(ZUID + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getCaptchaKey(String digest) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.GENERAL_CAPTCHA_SUFFIX;		
		// A null digest yields null; otherwise the digest text is followed by the captcha suffix.
		return digest==null?null:new MemCacheKey(digest + suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getUserSuccessSigninAuditKey(String ZUID,String date) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_SUCCESSFUL_SIGNIN_KEY;		
		// The date text comes from the caller, not from getDate, so callers decide which day a
		// count belongs to.
		return new MemCacheKey(ZUID + "_" + date + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getUserFailureSigninAuditKey(String usecase,String ZUID) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_SIGNIN_FAILURE_KEY;		
		// An extra underscore goes before the suffix; by default ("login", "42") gives
		// "login_42__rw_ufc".
		return new MemCacheKey(usecase + "_" + ZUID + "_" + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getPasswordPolicyKey(long ZOID) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.PASSWORD_POLICY_SUFFIX;		
		// -1 yields null; the string overload below performs no check.
		return ZOID==-1?null:new MemCacheKey(ZOID + suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getPasswordPolicyKey(String zaid) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.PASSWORD_POLICY_SUFFIX;		
		// Accepts any string, including null, which becomes the text "null".
		return new MemCacheKey(zaid + suffix.getSuffix(),suffix);
	}
	

	public static MemCacheKey getOrgAllowedIPKey(long ZOID) {		
		// -1 yields null; the org-level suffix keeps this apart from the per-user allowed-IP key.
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ORG_ALLOWED_IP_SUFFIX;		
		return ZOID==-1?null:new MemCacheKey(ZOID + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getAllowedIPKey(long zuid) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ALLOWED_IP_SUFFIX;		
		// -1 yields null; by default 42 gives "42_uaip".
		return zuid==-1?null:new MemCacheKey(zuid + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getUserPreferenceKey(long ZUID) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_PREFERENCE_SUFFIX;		
		// -1 yields null; by default 42 gives "42_up.1".
		return ZUID==-1?null:new MemCacheKey(ZUID + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getUserServiceKey(long ZUID, long serviceId) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_SERVICE_SUFFIX;		
		// Returns null if either id is -1; by default (42, 3) gives "42_3_us".
		return ZUID==-1||serviceId==-1?null:new MemCacheKey(ZUID + "_" + serviceId + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getUserInvitedGroupListKey(long ZUID) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_INVITED_ZGID_LIST_SUFFIX;		
		// -1 yields null; by default 42 gives "42_ig.2".
		return ZUID==-1?null:new MemCacheKey(ZUID + suffix.getSuffix(),suffix);
		}
	
	public static MemCacheKey getPhotoKey(String id, int size) {
		// No suffix constant is involved and only the string is passed to MemCacheKey. A null id
		// yields null; otherwise ("abc", 100) gives "abc_100".
		return id==null?null:new MemCacheKey(id + "_" + size);
	}
	public static MemCacheKey getPhotoKeyForLastModifiedTime(String id) {	
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.PHOTO_LAST_MODIFIED_TIME_SUFFIX;
		// An underscore goes before the suffix, so by default "abc" gives "abc__plm"; a null id
		// yields null.
		return id==null?null:new MemCacheKey(id+"_"+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getISCTicketZUIDKey(long zuid, boolean internal) {	
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ISC_SUFFIX;
		// The leading empty string makes the expression text from the start, and the flag is
		// written as 1 or 0. With the default suffix, which has no leading underscore, (42, true)
		// gives "42_1isc.4". -1 yields null.
		return zuid==-1?null:new MemCacheKey(""+zuid + "_" + (internal ? 1 : 0) +suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getAllEnterpriseDomainsKey(){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ENTERPRISE_ALL_DOMAINS_KEY;
		// The key text is exactly the current suffix, so every call returns the same key until an
		// override changes it.
		return new MemCacheKey(suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getEnterpriseDomainKey(String domainName){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ENTERPRISE_DOMAIN_SUFFFIX;
		// An underscore is added because this suffix has no leading one; by default "d.com" gives
		// "d.com_etrdomain".
		return new MemCacheKey(domainName+"_"+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getEnterpriseApiKey(String apiKey){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ENTERPRISE_APIKEY_SUFFFIX;
		// By default "k" gives "k_etrapikey"; a null key text becomes "null".
		return new MemCacheKey(apiKey+"_"+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getSessionKey(String key){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SESSION_VARIABLE_SUFFIX;
		// An underscore goes before a suffix that already starts with one, so by default "s" gives
		// "s__session".
		return new MemCacheKey(key+"_"+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getZAIDZUIDKey(String zUID){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ZAID_ZUID_SUFFIX;
		// Same doubled underscore as the session key; by default "42" gives "42__zaid_zuid".
		return new MemCacheKey(zUID+"_"+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getUsedUserAccountsListKey(long zuid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USED_ACCOUNTS_LIST_SUFFIX;
		// By default 42 gives "42_u_apps_l.2"; no -1 check.
		return new MemCacheKey(zuid+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getUsedUserAccountKey(long zuid,int serviceId){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USED_ACCOUNT_SUFFIX;
		// By default (42, 3) gives "42_3_u_apps.2".
		return new MemCacheKey(zuid+"_"+serviceId+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getZSOIDOrgTypeKey(long zsoid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ZSOID_ORGTYPE_SUFFIX;
		// By default 5 gives "5_zsoid_ot".
		return new MemCacheKey(zsoid+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getServiceOrgByZAIDKey(int orgType,long zaid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SERVICEORG_BY_ZAID_SUFFIX;
		// The org type leads each service-org key, so one id under different org types gets
		// separate keys; by default (1, 9) gives "1_9_sorgbyzaid".
		return new MemCacheKey(orgType+"_"+zaid+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getServiceOrgKey(int orgType,long zsoid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SERVICEORG_SUFFIX;
		// By default (1, 5) gives "1_5_sorg".
		return new MemCacheKey(orgType+"_"+zsoid+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getAllServiceOrgsListKey(int orgType,long zuid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SERVICEORG_ALL_LIST_SUFFIX;
		// Keyed by org type and zuid; by default (1, 42) gives "1_42_all_sorl".
		return new MemCacheKey(orgType+"_"+zuid+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getServiceOrgMemberKey(int orgType,long zsoid,long zuid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SERVICEORG_MEMBER_SUFFIX;
		// By default (1, 5, 42) gives "1_5_42_sorgmem".
		return new MemCacheKey(orgType+"_"+zsoid+"_"+zuid+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getServiceOrgDomainKey(int orgType,String domain){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SERVICEORG_DOMAIN_SUFFIX;
		// The domain text is inserted with its case unchanged; by default (1, "d.com") gives
		// "1_d.com_sorgd".
		return new MemCacheKey(orgType+"_"+domain+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getServiceOrgDomainListKey(int orgType,long zsoid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SERVICEORG_DOMAIN_LIST_SUFFIX;
		// By default (1, 5) gives "1_5_sorgdl".
		return new MemCacheKey(orgType+"_"+zsoid+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getServiceOrgProperties(int orgType,long zsoid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SERVICEORG_PROPS_SUFFIX;
		// An extra underscore goes before the suffix; by default (1, 5) gives "1_5__sorgprops".
		return new MemCacheKey(orgType+"_"+zsoid+"_"+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getServiceOrgZAIDListKey(int orgType,long zsoid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SERVICEORG_ZAID_LIST_SUFFIX;
		// Also uses a doubled underscore; by default (1, 5) gives "1_5__sorgzaidl".
		return new MemCacheKey(orgType+"_"+zsoid+"_"+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getServiceOrgMemberListKey(int orgType, long zsoid, int userRole){
		// Converts the int role to decimal text and delegates to the private string form, so role
		// 2 and role text "2" build the same key.
		return getServiceOrgMemberListKey(orgType,zsoid,String.valueOf(userRole));
	}
	
	private static MemCacheKey getServiceOrgMemberListKey(int orgType, long zsoid, String userRole){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SERVICEORG_MEMBER_LIST_SUFFIX;
		// By default (1, 5, "2") gives "1_5_2__sorgmeml". The four-argument public form adds a
		// type segment, so its keys have one more part.
		return new MemCacheKey(orgType+"_"+zsoid+"_"+userRole+"_"+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getServiceOrgMemberListKey(int orgType, long zsoid, String userRole, int type){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SERVICEORG_MEMBER_LIST_SUFFIX;
		// By default (1, 5, "2", 7) gives "1_5_2_7__sorgmeml".
		return new MemCacheKey(orgType+"_"+zsoid+"_"+userRole+"_"+type+"_"+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getServiceOrgMembersCountKey(int orgType,long zsoid){
		// By default (1, 5) gives "1_5__sorgmemcnt"; the status overload below inserts a status
		// segment.
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SERVICEORG_MEMBER_COUNT_SUFFIX;
		return new MemCacheKey(orgType+"_"+zsoid+"_"+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getServiceOrgMembersCountKey(int orgType,long zsoid, int status){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SERVICEORG_MEMBER_COUNT_SUFFIX;
		// By default (1, 5, 0) gives "1_5_0__sorgmemcnt", which is distinct from the status-free
		// count key.
		return new MemCacheKey(orgType+"_"+zsoid+"_"+status+"_"+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getServiceOrgAccountNamesKey(int orgType,long zsoid, int accountType){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SERVICEORG_ACCOUNTNAME_LIST_SUFFIX;
		// By default (1, 5, 3) gives "1_5_3_sorg_syspropl".
		return new MemCacheKey(orgType+"_"+zsoid+"_"+accountType+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getServiceOrgListByAccountName(int orgType,int accountType,String accountName){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SERVICEORG_LIST_BY_SYSTEM_PROPS_SUFFIX;
		// Keyed by account name rather than by org id; by default (1, 3, "acme") gives
		// "1_3_acme_sorgl_sysprop".
		return new MemCacheKey(orgType+"_"+accountType+"_"+accountName+suffix.getSuffix(),suffix);
	}
	
	/*Constants*/
	public static final String MEMCACHE_CONSTANTS_KEY = "memcache_constants";
	public static MemCacheKey getMemCacheConstantsKey(){
		// A fixed key built with the single-argument constructor, so no suffix constant goes with
		// it and init overrides cannot change it.
		return new MemCacheKey(MEMCACHE_CONSTANTS_KEY);
	}
	
	/*Service*/
	public static MemCacheKey getServiceByNameKey(String serviceName){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SERVICE_NAME_SUFFIX;
		// The service name is used as given; by default "crm" gives "crm_servicename".
		return new MemCacheKey(serviceName+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getServiceByIdKey(int serviceId){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SERVICE_ID_SUFFIX;
		// By default 3 gives "3_serviceid".
		return new MemCacheKey(serviceId+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getAllServicesByOrderKey(){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SERVICE_ALL_ORDER_SUFFIX;
		// Like the enterprise all-domains key, the current suffix alone is the key.
		return new MemCacheKey(suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getSystemConfigurationKey(){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SYSTEM_CONFIG_SUFFIX;
		// Returns the bare suffix as the key; the by-name form below prefixes a service name to
		// the same suffix.
		return new MemCacheKey(suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getSystemConfigurationByServiceName(String sName){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SYSTEM_CONFIG_SUFFIX;
		// By default "svc" gives "svc_sysconf".
		return new MemCacheKey(sName+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getMemCacheIPConfiguration(String service,String pool) {	
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.MEMCACHE_IP_SUFFIX;
		// The pool comes first and the service second; by default ("svc", "p") gives "p_svc_mip".
		return new MemCacheKey(pool+"_"+service+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getRedisIPConfiguration(String service,String pool) {	
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.REDIS_IP_SUFFIX;
		// Same ordering as the memcache IP key with its own suffix; by default ("svc", "p") gives
		// "p_svc_rip".
		return new MemCacheKey(pool+"_"+service+suffix.getSuffix(),suffix);
	}
	
	//Application Type,USER,Environment
	public static MemCacheKey getDefaultServiceOrgKey(int orgType,long zuid,int environment){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SERVICEORG_DEFAULT_SUFFIX;
		// By default (1, 42, 0) gives "1_42_0_sorgdef".
		return new MemCacheKey(orgType+"_"+zuid+"_"+environment+suffix.getSuffix(),suffix);
	}
	
	//USER,ROLE
	public static MemCacheKey getUserServiceOrgsRoleBased(long zuid,int role){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_SERVICEORGS;
		// By default (42, 2) gives "42_2_u_sorgs.1".
		return new MemCacheKey(zuid+"_"+role+suffix.getSuffix(),suffix);
	}

	//ORGTYPE,ZSOID
	public static MemCacheKey getZSOIDZAIDKey(int orgType,long zsoid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ZSOID_ZAID_SUFFIX;
		// By default (1, 5) gives "1_5_zsoid_zaid".
		return new MemCacheKey(orgType+"_"+zsoid+suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getUserAddressKey(long zuid) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_ADDRESS_SUFFIX;		
		// Home and work addresses use different suffixes, so one zuid has two distinct address
		// keys.
		return new MemCacheKey(zuid + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getUserWorkAddressKey(long zuid) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_WORK_ADDRESS_SUFFIX;		
		return new MemCacheKey(zuid + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getOrgUsersCountKey(long zoid, int userStatus) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ORG_USERS_COUNT_SUFFIX;
		// The status is always included here, so -1 appears literally as "_-1": by default (7, -1)
		// gives "7_-1_oucnt".
		return new MemCacheKey(zoid+"_"+userStatus+suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getOrgGroupsCountKey(long zoid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ORG_GROUPS_COUNT_SUFFIX;
		return new MemCacheKey(zoid+suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getUserLiteKey(String zuid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USERLITE_KEY_SUFFIX;
		// Takes the zuid as text, with no null or sentinel check.
		return new MemCacheKey(zuid+suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getUserGroupsCountKey(long zuid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_GROUPS_COUNT_SUFFIX;
		return new MemCacheKey(zuid+suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getUserOrgGroupZGIDsListKey(long zuid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_ORG_GROUPS_ZGIDS_LIST_KEY_SUFFIX;
		return new MemCacheKey(zuid+suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getUserPersonalGroupZGIDsListKey(long zuid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_PERSONAL_GROUPS_ZGIDS_LIST_KEY_SUFFIX;
		return new MemCacheKey(zuid+suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getGroupMembersCountKey(long zgid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.GROUP_MEMBERS_COUNT_SUFFIX;
		return new MemCacheKey(zgid+suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getSubGroupCountKey(long zgid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SUB_GROUP_COUNT_SUFFIX;
		return new MemCacheKey(zgid+suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getAuthDomainIPListKey(long zoid, String domainName) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.AUTHDOMAIN_IP_LIST_SUFFIX;
		// By default (7, "d") gives "7_d_authd_ipl.1"; the users and policy keys below use the
		// same prefix with other suffixes.
		return new MemCacheKey(zoid+"_"+domainName+suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getAuthDomainUsersKey(long zoid, String domainName) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.AUTHDOMAIN_USERS_SUFFIX;
		return new MemCacheKey(zoid+"_"+domainName+suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getAuthDomainPolicyKey(long zoid, String domainName) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.AUTHDOMAIN_POLICY_SUFFIX;
		return new MemCacheKey(zoid+"_"+domainName+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getAuthDomainMFAPolicyKey(String zaid, String domainName) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.AUTHDOMAIN_MFA_POLICY_SUFFIX;
		// Keyed by zaid text rather than by a numeric zoid, unlike the other auth-domain keys
		// here.
		return new MemCacheKey(zaid+"_"+domainName+suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getTrustedDomainsKey(long zuid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.TRUSTED_DOMAINS_SUFFIX;
		return new MemCacheKey(zuid+suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getISCTicketLastAccessedTimeKey(String iscTicket) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ISCTICKET_USAGE_TIME_SUFFIX;
		return new MemCacheKey(iscTicket + suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getUserPasswordSetTimeKey(long ZUID) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ZUID_PASSWORD_SETTIME_SUFFIX;		
		return new MemCacheKey(ZUID + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getCryptoSecretKey(String keyLabel) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.CRYPTO_SECRET_SUFFIX;		
		return new MemCacheKey(keyLabel + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getOrgLogoExistKey(long zoid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ORG_LOGO_EXIST_SUFFIX;		
		return new MemCacheKey(zoid + suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getOrgLogoKey(String zaid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ACCOUNT_LOGO_SUFFIX;		
		// Uses the account-logo suffix with an extra underscore; by default "9" gives
		// "9__account_logo".
		return new MemCacheKey(zaid + "_"+ suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getAppAccountFinancialSettingsKey(long zaaid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_FINANCIAL_SETTINGS_SUFFIX;
		return new MemCacheKey(zaaid + suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getAppAccountPreferenceKey(long zaaid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_PREFERENCE_SUFFIX;
		return new MemCacheKey(zaaid + suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getAppAccountConfigKey(long zaaid, String serviceName, String configName) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_CONFIGURATION_SUFFIX;
		// By default (5, "crm", "c") gives "5_crm_c_aaconf".
		return new MemCacheKey(zaaid + "_"+serviceName+"_" + configName + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getISCTicketUsageTimeListKey(String iscTicket) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ISCTICKET_USAGE_TIME_LIST_SUFFIX;
		return new MemCacheKey(iscTicket + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getPartnerDomainKey(String partnerDomain) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.PARTNER_DOMAIN_SUFFIX;
		return new MemCacheKey(partnerDomain + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getPartnerZUIDKey(Long zUID) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.PARTNER_ZUID_SUFFIX;
		// Takes a boxed Long, so null becomes the text "null" rather than throwing.
		return new MemCacheKey(zUID + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getUserPhotoKey(long zuid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_PHOTO_SUFFIX;
		return new MemCacheKey(zuid + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getUserOpenIDEmailsKey(long zuid, int idp) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.IAM_OPENID_SUFFIX;
		// By default (42, 2) gives "42_2_openid".
		return new MemCacheKey(zuid + "_" + idp + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getUserPropsKey(long zuid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_PROPS_SUFFIX;
		return new MemCacheKey(zuid + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getUserSystemPropsKey(long zuid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_SYSTEM_PROPS_SUFFIX;
		return new MemCacheKey(zuid + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getUserPrimaryMobileKey(long zuid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_PRIMARY_MOBILE_SUFFIX;
		return new MemCacheKey(zuid + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getAllUserMobilesKey(long zuid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_ALL_MOBILE_SUFFIX;
		return new MemCacheKey(zuid + suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getHasVerifiedMobileKey(String zuid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_HAS_VERIFIED_MOBILE_SUFFIX;
		return new MemCacheKey(zuid + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getUserInvitationsKey(long zoid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ORG_INVITATIONS_SUFFIX;
		// Shares its suffix with getOrgInvitationsKey; the status-specific form has an extra
		// segment, so by default 7 gives "7_o_invs" and (7, 1) gives "7_1_o_invs".
		return new MemCacheKey(zoid + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getOrgInvitationsKey(long zoid, int inviteStatus) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ORG_INVITATIONS_SUFFIX;
		return new MemCacheKey(zoid + "_" + inviteStatus + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getUserInvitationKey(long zoid, String emailId) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ORG_EMAIL_INVITATION_SUFFIX;
		// The email is inserted with its case unchanged; by default (7, "a@b") gives
		// "7_a@b_o_e_inv".
		return new MemCacheKey(zoid + "_" + emailId + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getGroupLogoExistKey(long zgid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.GROUP_LOGO_EXIST_SUFFIX;
		return new MemCacheKey(zgid + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getGroupLogoKey(String zgid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.GROUP_LOGO_SUFFIX;
		return new MemCacheKey(zgid + suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getSubGroupKey(long zgid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.HAS_SUB_GROUP_SUFFIX;
		return new MemCacheKey(zgid + suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getGroupPropertyKey(long zgid, String propName) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.GROUP_PROPERTY_SUFFIX;
		// By default (3, "p") gives "3_p_grp_prop".
		return new MemCacheKey(zgid + "_" + propName + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getServiceOrgLogoKey(long zsoid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SERVICE_ORG_LOGO_SUFFIX;
		return new MemCacheKey(zsoid + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getServiceOrgLogoInfoKey(int accountType,long zsoid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SERVICEORG_LOGO_INFO_SUFFIX;
		return new MemCacheKey(accountType+"_"+zsoid+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getServiceOrgAddressKey(int accountType,long zsoid,int addressType) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SERVICEORG_ADDRESS_SUFFIX;
		// By default (1, 5, 2) gives "1_5_2_sorg_addr".
		return new MemCacheKey(accountType+"_"+zsoid+"_"+addressType+suffix.getSuffix(),suffix);
	}

	//ZAID,ZAAID
	public static MemCacheKey getAppAccountKey(long zaid, long zaaid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_SUFFIX;
		// One suffix serves four shapes of app-account key, with one to three leading segments. By
		// default (10, 5) gives "10_5_aa.1" and the single-id form gives "5_aa.1".
		return new MemCacheKey(zaid+"_"+zaaid+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getAppAccountVOKey(int type, long zaaid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_SUFFIX;
		return new MemCacheKey(type+"_"+zaaid+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getAllAppAccountsListKey(int type, long zaid, long zuid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_SUFFIX;
		// Three segments: by default (1, 10, 42) gives "1_10_42_aa.1".
		return new MemCacheKey(type+"_"+zaid+"_"+zuid+suffix.getSuffix(),suffix);
	}
	
	//ZAAID
		public static MemCacheKey getAppAccountKeyCredentails(long zaaid){
			MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_SUFFIX_CREDENTAILS;
			return new MemCacheKey(zaaid+suffix.getSuffix(),suffix);
		}

		//ZAAID
	public static MemCacheKey getAppAccountKey(long zaaid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_SUFFIX;
		return new MemCacheKey(zaaid+suffix.getSuffix(),suffix);
	}
		
	//ZAID,ZAAID,ZUID
	public static MemCacheKey getAppAccountMemberKey(long zaid, long zaaid, long zuid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_MEMBER_SUFFIX;
		// By default (10, 5, 42) gives "10_5_42_aam.1".
		return new MemCacheKey(zaid+"_"+zaaid+"_"+zuid+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getAppAccountMemberKey(int type,long zaaid, long zuid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_MEMBER_SUFFIX;
		return new MemCacheKey(type+"_"+zaaid+"_"+zuid+suffix.getSuffix(),suffix);
	}
	
	//ZAID,ZUID
	public static MemCacheKey getAllAppAccountsKey(long zaid, long zuid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_ALL_APPACCOUNTS_SUFFIX;
		return new MemCacheKey(zaid+"_"+zuid+suffix.getSuffix(),suffix);
	}
	
	//ZUID
	public static MemCacheKey getAppAccountsUserKey(long zuid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_APPACCOUNT_SUFFIX;
		return new MemCacheKey(zuid+suffix.getSuffix(),suffix);
	}
	
	//ZAID,serviceName,ZUID
	public static MemCacheKey getAllAppAccountsForServiceKey(long zaid, String serviceName, long zuid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_ALL_APPACCOUNTS_APP_SUFFIX;
		// The service name sits between the two ids; by default (10, "crm", 42) gives
		// "10_crm_42_u_a_aas".
		return new MemCacheKey(zaid+"_"+serviceName+"_"+zuid+suffix.getSuffix(),suffix);
	}
	
	//serviceName,ZUID
	public static MemCacheKey getAllAppAccountsForAppKey(String serviceName, long zuid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_ALL_APPACCOUNTS_SERVICE_SUFFIX;
		return new MemCacheKey(serviceName+"_"+zuid+suffix.getSuffix(),suffix);
	}
	
	//ZUID
	public static MemCacheKey getIsServiceAdminKey(long zuid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.IS_SERVICE_ADMIN_SUFFIX;
		return new MemCacheKey(zuid+suffix.getSuffix(),suffix);
	}
	
	//ZAID,ZUID
	public static MemCacheKey getIsServiceAdminKey(long zaid, long zuid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.IS_SERVICE_ADMIN_SUFFIX;
		return new MemCacheKey(zaid+"_"+zuid+suffix.getSuffix(),suffix);
	}
	
	//ZAAID
	public static MemCacheKey getZAAIDZAIDKey(long zaaid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ZAAID_ZAID_SUFIX;
		return new MemCacheKey(zaaid+suffix.getSuffix(),suffix);
	}
	
	//serviceName,ZUID,environment
	public static MemCacheKey getDefaultAppAccountKey(long zuid, String serviceName,int environment){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_DEFAULT_APPACCOUNTS_APP_SUFFIX;
		// Orders the parts as service, zuid, environment; by default (42, "crm", 0) gives
		// "crm_42_0_df_aas".
		return new MemCacheKey(serviceName+"_"+zuid+"_"+environment+suffix.getSuffix(),suffix);
	}
	
	//ZAID,ZUID,serviceName
	public static MemCacheKey getDefaultAppAccountKey(long zaid, long zuid, String serviceName){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_DEFAULT_APPACCOUNTS_APP_SUFFIX;
		// This overload orders them as zaid, service, zuid, so a different argument list leads to
		// a different segment order under the same suffix.
		return new MemCacheKey(zaid+"_"+serviceName+"_"+zuid+suffix.getSuffix(),suffix);
	}
	
	//TYPE,ZUID
	public static MemCacheKey getDefaultAppAccountKey(int type, long zuid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_DEFAULT_APPACCOUNTS_APP_SUFFIX;
		return new MemCacheKey(type+"_"+zuid+suffix.getSuffix(),suffix);
	}
	
	/**
	 * Joins any number of values with underscores and lower-cases the result. Each value is turned
	 * into text by StringBuilder, so null becomes "null". For example (1, "AB", null) builds
	 * "1_AB_null_"; the final underscore is dropped and the result is "1_ab_null". With no
	 * arguments it returns an empty string.
	 */
	public static String getTicketEntry(Object... args){
		StringBuilder sb = new StringBuilder();
		for(Object arg:args){
			sb.append(arg).append("_");
		}
		String entry = sb.toString();
		// Only the single separator added after the last value is removed. If the last value
		// itself ends in an underscore, that one stays.
		if(entry.endsWith("_")){
			entry = entry.substring(0, entry.length()-1);
		}
		return entry.toLowerCase();
	}
	
	public static MemCacheKey getISCTicketClearableKeysListKey(String iscTicket) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ISCTICKET_CLEARABLE_KEYSLIST_SUFFIX;		
		return new MemCacheKey(iscTicket +suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getAccountMemberKey(long zaaid, long zuid, String appName) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ACCOUNT_MEMBER_SUFFIX;		
		// By default (5, 42, "crm") gives "5_42_crm_am".
		return new MemCacheKey(zaaid +"_"+zuid+"_"+appName+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getAllAppAccountsServiceKey(long zaaid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_ALL_SERVICE_SUFFIX;
		return new MemCacheKey(zaaid + "_"+zaaid+ suffix.getSuffix(),suffix);		
	}
	
	public static MemCacheKey getAllAccountsMemberForUser(long zaaid, long zuid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_ALL_SERVICE_USER_SUFFIX;
		return new MemCacheKey(zaaid + "_"+zuid+ suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getAppAccountsServiceKey(long zaaid, String sName) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_SERVICE_SUFFIX;
		return new MemCacheKey(zaaid + "_"+sName+ suffix.getSuffix(),suffix);		
	}
	
	public static MemCacheKey getAppAccountsServiceKeyForUser(long zaaid,long zuid, String sName) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_SERVICE_USER_SUFFIX;
		return new MemCacheKey(zaaid + "_"+zuid+"_"+sName+ suffix.getSuffix(),suffix);		
	}
	
	public static MemCacheKey getAccountMemberListKey(long zaaid, String appName,int appMemberStaus) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ACCOUNT_MEMBER_LIST_SUFFIX;		
		// By default (5, "crm", 1) gives "5_crm_1_aamlis"; the role overload below switches to the
		// role-list suffix and adds a zarid segment.
		return new MemCacheKey(zaaid +"_"+appName+"_"+appMemberStaus+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getAccountMemberListKey(long zaaid, String appName,int appMemberStatus, String zarid) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ACCOUNT_MEMBER_ROLE_LIST_SUFFIX;		
		return new MemCacheKey(zaaid +"_"+appName+"_"+appMemberStatus+"_"+zarid+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getUserLogoKey(String zuid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_LOGO_SUFFIX;
		// An extra underscore goes before the suffix; by default "42" gives "42__user_logo".
		return new MemCacheKey(zuid + "_"+ suffix.getSuffix(),suffix);
	}
	
	//ZAID,SERVICE_NAME,SCREEN_NAME
	public static MemCacheKey getAppAccountByScreenNameKey(long zaid, String serviceName,String screenName){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_SCREENNAME_SUFFIX;
		// By default (10, "crm", "acme") gives "10_crm_acme_aa_sc"; the other overload starts with
		// a service type number instead.
		return new MemCacheKey(zaid+"_"+serviceName+"_"+screenName+suffix.getSuffix(),suffix);
	}

	//SERVICE_TYPE,zaid,screenname
	public static MemCacheKey getAppAccountByScreenNameKey(int serviceType, long zaid, String screenName){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_SCREENNAME_SUFFIX;
		return new MemCacheKey(serviceType+"_"+zaid+"_"+screenName + suffix.getSuffix(),suffix);
	}
	
	
	public static MemCacheKey getPartnerAccountKey(String domain) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.PARTNER_ACCOUNT_SUFFIX;		
		return new MemCacheKey(domain +suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getAppAccountInvitationForServiceKey(long zaaid,String emailId,String serviceName) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_INVIATATION_SUFFIX;		
		// By default (5, "a@b", "crm") gives "5_a@b_crm_aai_e"; the overload below uses an
		// org-type number as the third segment.
		return new MemCacheKey(zaaid+"_"+emailId+"_"+serviceName+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getAppAccountInvitationForServiceKey(long zaaid,String emailId,int orgType) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_INVIATATION_SUFFIX;		
		return new MemCacheKey(zaaid+"_"+emailId+"_"+orgType+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getAppAccountInvitationForServiceListKey(long zaaid,String serviceName) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_INVIATATION_LIST_SUFFIX;		
		return new MemCacheKey(zaaid+"_"+serviceName+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getAppAccountInvitationForServiceListKey(long zaaid,int orgType) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_INVIATATION_LIST_SUFFIX;		
		return new MemCacheKey(zaaid+"_"+orgType+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getAppAccountLogoExistKey(long zaaid) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_LOGO_SUFFIX;		
		return new MemCacheKey(zaaid+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getAppAccountLogoKey(String zaaid) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_WITH_LOGO__SUFFIX;		
		return new MemCacheKey(zaaid+suffix.getSuffix(),suffix);
	}
	
	//ZAAID,SERVICENAME
	public static MemCacheKey getAppAccountWithServiceKey(long zaaid, String serviceName){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_WITH_SERVICE_SUFFIX;
		return new MemCacheKey(zaaid+"_"+serviceName+suffix.getSuffix(),suffix);
	}
	
	//ZAID,SERVICENAME
	public static MemCacheKey getAllAppAccountWithServiceForAccount(String zaid, String serviceName){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ALL_APPACCOUNT_WITH_SERVICE_LIST_SUFFIX;
		return new MemCacheKey(zaid+"_"+serviceName+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getISCTicketUsageInfokey(String iscTicket) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ISCTICKET_USAGE_INFO_SUFFIX;		
		return new MemCacheKey(iscTicket + suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getOAuthTokenKey(String oauthToken) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.OAUTHTOKEN_SUFFIX;		
		// The token text comes first; by default "t" gives "t_obj".
		return new MemCacheKey(oauthToken + suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getApiTokenKey(String apiToken) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APITOKEN_SUFFIX;		
		return new MemCacheKey(apiToken + suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getApiTokenAuditKey(String apiToken, String serviceName) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APITOKEN_AUDIT_SERVICE_SUFFIX;		
		return new MemCacheKey(apiToken + "_" + serviceName + suffix.getSuffix());
	}

	public static MemCacheKey getOAuthTokenScopesKey(String oauthToken,String serviceName) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.OAUTHTOKEN_SERVICE_SCOPES_SUFFIX;		
		// By default ("t", "crm") gives "t_crm_ser_scopes_obj".
		return new MemCacheKey(oauthToken + "_" + serviceName + suffix.getSuffix(), suffix);
	}
	
	public static MemCacheKey getApiTokenScopesKey(String oauthToken,String serviceName) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APITOKEN_SERVICE_SCOPES_SUFFIX;		
		return new MemCacheKey(oauthToken + "_" + serviceName + suffix.getSuffix(), suffix);
	}

	public static MemCacheKey getOAuthACSTokenKey(String oauthToken) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.OAUTHTOKEN_ACS_TOKEN_SUFFIX;		
		return new MemCacheKey(oauthToken + suffix.getSuffix(), suffix);
	}
	
	public static MemCacheKey getOAuthServiceListKey(String oauthToken) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.OAUTHTOKEN_SERVICE_LIST_SUFFIX;
		return new MemCacheKey(oauthToken + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getOAuthServiceListApiKey(String oauthToken) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.OAUTHTOKEN_SERVICE_LIST_API_SUFFIX;
		return new MemCacheKey(oauthToken + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getOauthTokenTicketLastAccessedTimeKey(String clientID,String userID) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.OAUTH_USAGE_TIME_SUFFIX;		
		// By default ("c", "u") gives "c_u_oauth_token_last_acc".
		return new MemCacheKey(clientID +"_" + userID +suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getOauthRefreshTokenCount(String refreshtoken) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.OAUTH_REFRESH_TOKEN_COUNT;		
		// An extra underscore goes before the suffix; by default "r" gives "r__refcnt".
		return new MemCacheKey(refreshtoken +"_" + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getOauthTokenOrgIdForService(String oauthToken, String serviceName) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.OAUTH_TOKEN_ORG_ID_SERVICE_SUFFIX;
		return new MemCacheKey(oauthToken + "_" + serviceName +suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getOAuthTokenIPListKey(String oauthToken) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.OAUTHTOKEN_IP_LIST_SUFFIX;
		return new MemCacheKey(oauthToken + suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getOAuthTokenAuthorizedDeviceKey(String oauthToken){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.OAUTHTOKEN_AUTHORIZED_DEVICE;
		return new MemCacheKey(oauthToken + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getInvitedUserDetailsKey(String emailId, int org_type) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.INVITED_USER_ORG_DETAILS_SUFFIX;
		// By default ("a@b", 1) gives "a@b_1_iuod_ls".
		return new MemCacheKey(emailId + "_" + org_type + suffix.getSuffix(), suffix);
	}
	
	public static MemCacheKey getAllInvitedUserDetailsKey(int orgType, long orgId, int status) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ALL_INVITED_USER_DETAILS_SUFFIX;
		return new MemCacheKey(orgType + "_" + orgId + "_" + status + suffix.getSuffix(), suffix);
	}
	public static MemCacheKey getInvitedUserDetailsKey(int orgType, long orgId, String emailId) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.INVITED_USER_DETAILS_SUFFIX;
		// By default (1, 7, "a@b") gives "1_7_a@b_iud".
		return new MemCacheKey(orgType + "_" + orgId + "_" + emailId + suffix.getSuffix(), suffix);
	}

	public static MemCacheKey getPhoneIdkey(String phoneNo) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.PHONE_ID_SUFFIX;
		return new MemCacheKey(phoneNo + suffix.getSuffix(), suffix);
	}
	public static MemCacheKey getMobileThresholdkey(String phoneNo) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.MOBILE_THRESHOLD_SUFFIX;
		return new MemCacheKey(phoneNo + suffix.getSuffix(), suffix);
	}
	public static MemCacheKey getZuidTFAThresholdkey(String phoneNo) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ZUID_TFA_THRESHOLD_SUFFIX;
		return new MemCacheKey(phoneNo + suffix.getSuffix(), suffix);
	}
	public static MemCacheKey getUserMobilekey(String mobileNo) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_MOBILE_SUFFIX;
		return new MemCacheKey(mobileNo + suffix.getSuffix(), suffix);
	}
	public static MemCacheKey getAppAccountPolicyKey(long zaaid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCCOUNT_POLICY_SUFFIX;
		return new MemCacheKey(zaaid + suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getMfaAuditId(String tmpTicket) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.MFA_AUDIT_SUFFIX;
		return new MemCacheKey(tmpTicket + suffix.getSuffix(), suffix);
	}
	
	public static MemCacheKey getAzureResponseKey(long zuid, String emailId) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.AZURE_RESPONSE_SUFFIX;
		return new MemCacheKey(zuid + "_" + emailId + suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getFederatedSigninTokenKey(String zuid, String emailId, int idp) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.FEDERATED_SIGNIN_TOKEN_SUFFIX;
		return new MemCacheKey(zuid + "_" + emailId + "_" + idp + suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getTokenPairCookieValueKey(String cookieValue) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.TOKENPAIR_COOKIE_SUFFIX;
		return new MemCacheKey(cookieValue + suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getOAuthClientZidKey(String apiKey) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.OAUTH_CLIENTID_CLIENTZID_API_SUFFIX;
		// The key is lower-cased, so keys differing only in case map to one entry. A null apiKey
		// throws NullPointerException here.
		return new MemCacheKey(apiKey.toLowerCase() + suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getPasswordHashKey(String ZUID,String ip) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_PASSWORD_PARAMS_HASH_SUFFIX;		
		return new MemCacheKey(ZUID + "_" + ip + suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getUserUsedipListKey(String ZUID) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_USED_IP_LIST_SUFFIX;
		return new MemCacheKey(ZUID + suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getUserPasswordHashKey(long ZUID) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_PASSWORD_HASH_SUFFIX;
		return new MemCacheKey(ZUID + suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getUserAppPasswordHashKey(long ZUID) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_APP_PASSWORD_HASH_SUFFIX;
		return new MemCacheKey(ZUID + suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getPwdVerifyInputsKey(long ZUID) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_PASSWORD_VERIFY_INPUTS_SUFFIX;
		return new MemCacheKey(ZUID + suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getUserPasswordTicketKey(long ZUID) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_PASSWORD_TICKET_SUFFIX;
		return new MemCacheKey(ZUID + suffix.getSuffix(),suffix);
	}

	//ZAAID,APPNAME,EMAILID
	public static MemCacheKey getInvitationDetailsKey(long zaaid, String appName, String emailID) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_INVIATION_DETAILS_SUFFIX;		
		// The email keeps its case in this overload; the org-type overload below lower-cases it.
		return new MemCacheKey(zaaid+"_"+appName+"_"+emailID+suffix.getSuffix(),suffix);
	}
	
	//ZAAID,APPNAME
	public static MemCacheKey getInvitationDetailsListKey(long zaaid, String appName){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_INVIATION_LIST_SUFFIX;
		return new MemCacheKey(zaaid+"_"+appName+suffix.getSuffix(),suffix);
	}
	//ZAAID,ORGTYPE,EMAILID
	public static MemCacheKey getInvitationDetailsKey(long zaaid, int orgType, String emailID) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_INVIATION_DETAILS_SUFFIX;		
		// The email is lower-cased, so a null email throws NullPointerException. By default (5, 1,
		// "A@B") gives "5_1_a@b_aainvdet".
		return new MemCacheKey(zaaid+"_"+orgType+"_"+emailID.toLowerCase()+suffix.getSuffix(),suffix);
	}
	
	//ZAAID,ORGTYPE
	public static MemCacheKey getInvitationDetailsListKey(long zaaid ,int orgType){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_INVIATION_LIST_SUFFIX;
		return new MemCacheKey(zaaid+"_"+orgType+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getOAuthServiceHashTokenListKey(String userZID) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.OAUTH_PLAIN_TOKEN_SUFFIX;
		return new MemCacheKey(userZID + suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getOAuthTokenHashedToOAuthTokenKey(String hashedKey) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.OAUTH_HASHED_TOKEN_SUFFIX;
		return new MemCacheKey(hashedKey + suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getOAuthServiceAPITokenListKey(String userZID) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.OAUTH_API_KEY_SUFFIX;
		return new MemCacheKey(userZID + suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getCountryCodeSignupThresholdkey(String country_code) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.COUNTRYCODE_SIGNUP_THRESHOLD_SUFFIX;
		return new MemCacheKey(country_code + suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getSamlApp(String zaid,String appid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SAML_APP_SUFFIX;
		// By default ("10", "s") gives "10_s_samlapp".
		return new MemCacheKey(zaid+"_"+appid+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getSamlSpApp(String zaaid,String appid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SAML_SP_APP_SUFFIX;
		return new MemCacheKey(zaaid+"_"+appid+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getSamlAppKey(String zaid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SAML_APP_LIST_SUFFIX;
		return new MemCacheKey(zaid+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getSamlSpAppKey(String zaaid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SAML_SP_APP_LIST_SUFFIX;
		return new MemCacheKey(zaaid+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getSamlAppLogoKey(String ZOID,long zsaid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SAMLORG_LOGO_SUFFIX;
		// By default ("7", 3) gives "7_3_saml_lo".
		return new MemCacheKey(ZOID+"_"+zsaid+suffix.getSuffix(),suffix);
	}
	
	//ZAAID,APPID
	public static MemCacheKey getSamlSpAppLogoExistKey(String zaaid, String appid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SAMLAPP_LOGO_EXIST_SUFFIX;
		return new MemCacheKey(zaaid+"_"+appid+suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getSamlSpAppLogoKey(String zaaid, String appid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SAMLAPP_LOGO_SUFFIX;
		return new MemCacheKey(zaaid+"_"+appid+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getSamlAttributekey(String zaid,String appid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SAML_ATTRIBUTE_SUFFIX;
		return new MemCacheKey(zaid+"_"+appid+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getSamlSpAppAttributekey(String ZOID,String appid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SAML_SP_APP_ATTRIBUTE_SUFFIX;
		return new MemCacheKey(ZOID+"_"+appid+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getSamlUserKey(String ZOID,String appid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SAML_USER_LIST_SUFFIX;
		return new MemCacheKey(ZOID+"_"+appid+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getSamlUserAppsKey(String zaaid, String zuid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SAML_USER_APPS_SUFFIX;
		// By default ("5", "42") gives "5_42_saml_sa".
		return new MemCacheKey(zaaid + "_" + zuid + suffix.getSuffix(), suffix);
	}
	public static MemCacheKey getTokenPairAPITokenKey(String clientToken) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.TOKENPAIR_API_SUFFIX;
		return new MemCacheKey(clientToken+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getUserAuthDomainsKey(long zuid, boolean exclusionFlag) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.AUTHDOMAINS_USER_SUFFIX;		
		// The flag is written as "true" or "false"; by default (42, true) gives "42_true_authd_u".
		return new MemCacheKey(zuid + "_" + exclusionFlag + suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getOrgAuthDomainsKey(long zaid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.AUTHDOMAINS_ORG_SUFFIX;		
		return new MemCacheKey(zaid + suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getOrgAuthDomainNamesInOrderKey(long zoid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.AUTHDOMAINS_ORG_AUTH_DOMAINS_ORDER_SUFFIX;
		return new MemCacheKey(zoid + suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getAuthorizedDevicesForAuthDomainKey(long zoid, String authdomain){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.AUTHDOMAINS_AUTHORIZED_DEVICES;
		// By default (7, "d") gives "7_d_auth_devices".
		return new MemCacheKey(zoid + "_" + authdomain + suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getIAMTicketBDTDomainsKey(String iamTicket) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.IAM_BDT_DOMAIN_SUFFIX;		
		return new MemCacheKey(iamTicket + suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getIsTFAEnabledKey(long zuid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.IS_TFA_ENABLED_KEY;
		return new MemCacheKey(zuid + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getServiceOrgFavIconKey(int accountType,long zsoid) {	
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SERVICEORG_FAVICON_KEY;		
		// By default (1, 5) gives "1_5_sorg_favico".
		return new MemCacheKey(accountType+"_"+zsoid+ suffix.getSuffix() , suffix);
	}
	public static MemCacheKey getAppAccountFavIconKey(long zaid) {	
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_FAVICON_KEY;		
		return new MemCacheKey(zaid + suffix.getSuffix() , suffix);
	}
	public static MemCacheKey getOrgMergeInvitaionsKey(long zoid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ORG_MERGE_INVITATIONS_SUFFIX;
		return new MemCacheKey(zoid + suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getFavKeyForLastModifiedTime(String id) {	
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.PHOTO_LAST_MODIFIED_TIME_SUFFIX;
		// Uses the photo timestamp suffix with a "_fav_" infix, so by default "abc" gives
		// "abc_fav__plm", apart from the photo key "abc__plm". A null id yields null.
		return id==null?null:new MemCacheKey(id + "_fav_"+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getOAuthImplicitGrantedKeys(String ticket) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.OAUTH_IMPLICIT_GRANT_SUFFIX;		
		return new MemCacheKey(ticket +suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getOrgMergeMigratedUsersKey(Long invitingZoid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ORG_MERGE_USERS_MIGRATED_SUFFIX;
		return new MemCacheKey(invitingZoid + suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getClientPortalAdminUserRoleKey(String zaid,String adminZuid) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.PORTAL_ADMIN_USER_ROLE;
		// By default ("10", "42") gives "10_42_cp_aur".
		return new MemCacheKey(zaid+"_"+adminZuid+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getPortalAllAdminUserKey(String zaid) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.PORTAL_ADMIN_USER_LIST;
		return new MemCacheKey(zaid+"_"+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getPortalZaaidtoZaidKey(String zaaid) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.PORTAL_ZAAID_TO_ZAID;
		return new MemCacheKey(zaaid+"_"+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getBruteForceControllerKey(String usecase,String auditParameter,String key) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.BRUTEFORCE_CONTROLLER_KEY;		
		// The suffix has no leading underscore, so "_" is added; by default ("login", "ip", "k")
		// gives "login_ip_k_iam_bfck".
		return new MemCacheKey(usecase +"_"+auditParameter+"_"+key+"_"+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getOrgMigrationReqDataKey(Long jobId) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ORG_MIGRATION_REQUEST_DATA;
		// The job id is boxed, so null becomes "null"; by default 9 gives "9__org_mig_rd".
		return new MemCacheKey(jobId + "_" + suffix.getSuffix(), suffix);
	}

	public static MemCacheKey getAuthTokenKey(String zuid, String authToken) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.REAUTHTOKEN_SUFFIX;
		// By default ("42", "a") gives "42_a_ra_t".
		return new MemCacheKey(zuid + "_" + authToken + suffix.getSuffix(), suffix);
	}
	
	public static MemCacheKey getOAuthRefreshTokenKey(String refreshToken) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.OAUTH_REFRESH_TOKEN_SUFFIX;
		// By default "r" gives "r__oauth_ref_token".
		return new MemCacheKey(refreshToken + suffix.getSuffix(), suffix);
	}
	
	public static MemCacheKey getOAuthClientIdToRefreshTokenKey(String clientId) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.OAUTH_CLIENT_ID_REF_TOKEN_SUFFIX;
		return new MemCacheKey(clientId + suffix.getSuffix(), suffix);
	}
	public static MemCacheKey getHasSamlUserDomain(String ZOID) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SAML_USERDOMAIN_COUNT_SUFFIX;
		return new MemCacheKey(ZOID + suffix.getSuffix(), suffix);
	}
	public static MemCacheKey getOpenIdToZuidKey(String openID, int idp) {		
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.OPENID_TO_ZUID_SUFFIX;		
		// By default ("o", 2) gives "o_2_opentozuid".
		return new MemCacheKey(openID + "_" + idp + suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getAppAccountCountKey(String zaid, String servicename) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_COUNT_KEY;
		return new MemCacheKey(zaid+"_"+servicename+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getClientAuthTokenKey(String zaid, String authtoken) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.CLIENTUSER_AUTHTOKEN_KEY;
		return new MemCacheKey(zaid+"_"+authtoken+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getUserLoginTimeKey(String zuid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_LASTLOGIN_TIME_KEY;
		return new MemCacheKey(zuid+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getRejectedUserAuditsKey(){
		// A fixed key with no suffix constant; it stays the same whatever suffixes init loads.
		return new MemCacheKey("USER_AUDIT_REJECTS");
	}

	public static MemCacheKey getTempTokenKey(String token,String tokenType){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.TEMP_TOKEN_SUFFIX;
		// By default ("t", "x") gives "t_x_temp_token".
		return new MemCacheKey(token+"_"+tokenType+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getAccountAttributeKey(long zaaid, String attributeKey){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.ACCOUNT_ATTRIBUTE;
		return new MemCacheKey(zaaid+"_"+attributeKey+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getAppAccountServiceListKey(int orgType,long zaid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_SERVICE_LIST;
		return new MemCacheKey(orgType+"_"+zaid+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getUserCustomFieldsKey(String zuid){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_CUSTOM_FIELDS;
		// An extra underscore goes before the suffix; by default "42" gives "42__u_cf".
		return new MemCacheKey(zuid+"_"+suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getExternalZaaidsListKey(int orgType,long zuid){
		MemCacheSuffixConstants suffix=MemCacheSuffixConstants.APPACCOUNT_EXTERNAL_ZAAIDS_LIST_SUFFIX;
		return new MemCacheKey(orgType+"_"+zuid,suffix);
	}
	
	public static MemCacheKey getAuthDomainDeviceStatusSuffix(String zaid, String deviceToken){
		MemCacheSuffixConstants suffix=MemCacheSuffixConstants.AUTHDOMAIN_DEVICE_STATUS_SUFFIX;
		return new MemCacheKey(zaid+"_"+deviceToken+suffix.getSuffix());
	}
	public static MemCacheKey getTOTPListKey(String zuid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.TOTP_LIST_KEY_SUFFIX;
		return new MemCacheKey(zuid + suffix.getSuffix());
	}
	public static MemCacheKey getUserInfoKey(String ZUID) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USER_INFO_SUFFIX;
		return new MemCacheKey(ZUID + suffix.getSuffix(),suffix);
	}
	
	public static MemCacheKey getAppAccountUserLicenseKey(int type, long zaaid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.APPACCOUNT_USER_LICENSE_SUFFIX;
		return new MemCacheKey(type + "_" + zaaid + suffix.getSuffix(), suffix);
	}
	public static MemCacheKey getClientPortalZaidkey(String zid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.PORTAL_ZAID_SUFFIX;
		return new MemCacheKey(zid+suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getUserExtendedInfoKey(String ZUID){
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USEREXTENEDEDINFO_SUFFIX;
		return new MemCacheKey(ZUID + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getUserExpiryTimeKey(String zuid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.USEREXPRYTIME_SUFFIX;
		return new MemCacheKey(zuid + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getUnconfirmedEmailNotification(String id) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.UNCONFIRMED_EMAIL_NOTIFICATION;
		// The suffix is used as a prefix here; by default "9" gives "un_sch_exe_time_9".
		return new MemCacheKey(suffix.getSuffix()+id,suffix);
	}

	public static MemCacheKey getLastAccesedTimeSuffix(String resourceInstance) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.LAST_ACCESED_TIME_SUFFIX;
		return new MemCacheKey(resourceInstance + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getUserSignupData(String zuid) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.CRM_SIGNUP_DATA;
		return new MemCacheKey(zuid + suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getPortalFederatedSigninTokenKey(String zaid, String zuid, int idp) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.PORTAL_FEDERATED_TOKEN;
		// By default ("10", "42", 2) gives "10_42_2_portal_fstoken".
		return new MemCacheKey(zaid+"_"+ zuid + "_" + idp + suffix.getSuffix(),suffix);
	}

	public static MemCacheKey getPartnerOrgSmsLimitKey(String zoid,String date) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.PARTNER_CHILD_MOBILE_SIGNUP;
		// The date text comes from the caller; by default ("7", "<date>") gives
		// "7_<date>_child_sms_signup".
		return new MemCacheKey(zoid+"_"+date + suffix.getSuffix(),suffix);		
	}
	
	public static MemCacheKey getDCMSourceEmailDataKey(Long jobId) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.DCM_SOURCE_EMAIL_DATA;
		return new MemCacheKey(jobId + "_" + suffix);
	}
	
	public static MemCacheKey getDCMDestEmailDataKey(Long jobId) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.DCM_DESTINATION_EMAIL_DATA;
		return new MemCacheKey(jobId + "_" + suffix);
	}
	
	public static MemCacheKey getJWTUniqueIdKey(String zuid, String uniqueId) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.JWT_JTI_SUFFIX;
		// An extra underscore goes before the suffix; by default ("42", "j") gives "42_j__u_jti".
		return new MemCacheKey(zuid + "_" + uniqueId +"_" + suffix.getSuffix(),suffix);
	}
	public static MemCacheKey getSMSVerifyKey(String zuid, String sessionId, String smsCasePrefix) {
		MemCacheSuffixConstants suffix = MemCacheSuffixConstants.SMS_VERIFY;
		// By default ("42", "s", "p") gives "42_s_p_sv".
		return new MemCacheKey(zuid + "_" + sessionId + "_" + smsCasePrefix + suffix.getSuffix(),suffix);
	}
}
