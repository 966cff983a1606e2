/*
 * Renders one account-settings screen to HTML for the current request and user. fetch maps the
 * screen name onto a ScreenFileTemplate constant and fills a model map with values that depend on
 * that screen, such as geo lists, MFA options, security questions, privacy links and service
 * lists. TemplateLoader then writes the screen into a StringWriter, whose text becomes the
 * "content" field of the returned object. The email and mobile validity values are added before
 * the switch, so every screen gets them. Any exception is logged and leaves an empty JSON object
 * in the response.
 */
package com.zoho.accounts.webclient.handlers;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.servlet.PrivacyCertificates;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.IAMGeoDetails;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.internal.GroupUtil;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.accounts.templateengine.TemplateLoader;
import com.zoho.accounts.webclient.handlers.account.DPAUtil;
import com.zoho.accounts.webclient.util.WebClientUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;

import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class TemplateResource extends ICRESTResourceHandler{
	private static final Logger LOGGER = Logger.getLogger(TemplateResource.class.getName());
	
	public List<ResourceObject> fetchAll(ICRESTUri restURI) throws ICRESTException{
		return null;
	}
	
	/**
	 * Returns a resource wrapping a JSON object that holds "content" only when every step up to
	 * and including rendering succeeds; otherwise the object is empty.
	 */
	public ResourceObject fetch(ICRESTUri restURI,String screenName) throws ICRESTException{
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		User user = IAMUtil.getCurrentUser();
		JSONObject temp = new JSONObject();
		try {
			Map<String, Object> rootMap = new HashMap<String, Object>();
			
			rootMap.put("ValidPrimaryEmail",IAMUtil.isValidEmailId(user.getDisplayId()));
			AccountsProto.Account.User.MobileScreenName msn = Accounts.getMobileScreenNameURI(user.getZaid(), Long.valueOf(user.getZUID())).GET();
			// The mobile screen name may be absent, in which case msn itself is passed to the
			// validity check instead of its text.
			rootMap.put("ValidPrimaryMobile",Util.isValid(msn!=null?msn.getMobileScreenName():msn));
			// The name is upper-cased before lookup, so "profile" selects PROFILE; an unknown name
			// throws IllegalArgumentException, which the outer catch logs, returning no content.
			AccountsInternalConst.ScreenFileTemplate sft = AccountsInternalConst.ScreenFileTemplate.valueOf(screenName.toUpperCase());
			switch (sft) {
				case PROFILE:
					{
						// The request locale's language picks the localized country and time zone
						// lists used in this case.
						String lang = Util.getLocale(request, true).getLanguage();
						rootMap.put("Countries", IAMGeoDetails.getInstance(lang).getCountryDetails());
						HashMap<String, List<String>> StateMap = Util.getCountryVsStateList();
						JSONObject States_Json = new JSONObject();
						// With no state data, "States" is still put as an empty JSON object, so
						// the template always finds the key.
						if (StateMap != null && !StateMap.isEmpty())
						{
							Iterator<String> StateMapIt = StateMap.keySet().iterator();
							while (StateMapIt.hasNext()) {

								String countryName = StateMapIt.next();
								StringBuffer stateElement = new StringBuffer();
								// Each country maps to ready-made option markup; states "A" and
								// "B" give <option value="A">A</option><option
								// value="B">B</option>.
								for (String stateName : StateMap.get(countryName)) {
									stateElement.append("<option value=\"").append(stateName).append("\">")
											.append(stateName).append("</option>");
								}
								States_Json.put(countryName, stateElement.toString());
							}
						}

				
						rootMap.put("States", States_Json);

						rootMap.put("TimeZones", IAMGeoDetails.getInstance(lang).getTimeZoneDetails());
						rootMap.put("CurrentTimeZonesList",
								WebClientUtil.tzCn(request));
						rootMap.put("Languages", IAMGeoDetails.getLanguageDetails());

						ArrayList<JSONObject> CounCodeJson = new ArrayList<JSONObject>();
						//Adding ISDCode to template
						List<SystemResourceProto.ISDCode> countryList = SMSUtil.getAllowedISDCodes();
		
						if (countryList != null && countryList.size() > 0) {
							String countryName = null;
							String countryCode = null;
							String display = null;
							int dialingCode = -1;
							for (SystemResourceProto.ISDCode isdCode : countryList) {
								countryName = isdCode.getCountryName();
								countryCode = isdCode.getCountryCode();
								dialingCode = isdCode.getDialingCode();
								// A country named X with dialing code 44 gives display "X (+44)"
								// and dialcode "+44"; the same list is built again in the MFA
								// case.
								display = countryName + " (+" + dialingCode + ")";
								CounCodeJson.add(new JSONObject().putOpt("display", display).putOpt("code", countryCode).putOpt("dialcode","+" + dialingCode));
							}
						}
					
						UserEmail primMob = user.getMobileScreenName();
						// True only when a mobile screen name exists and its value passes the
						// phone check.
						rootMap.put("mobile_screenname_exists",
								(primMob != null && Util.isValidPhone(primMob.getEmailId())));
						String primaryemail = user.getDisplayId();
						UserEmail primEmail = user.getEmail(primaryemail);
						// Requires the email record matching the display id to exist and be
						// confirmed.
						rootMap.put("primary_email_exists",
								(primEmail != null && primEmail.isConfirmed()));
						rootMap.put("is_org_admin", user.isOrgAdmin());
						rootMap.put("country_code", CounCodeJson);
					break;
					}
				case SETTINGS:
						// Without an org policy the reminder flag is false.
						rootMap.put("is_password_expiry_notification",IAMUtil.getCurrentOrgPolicy()!=null?IAMUtil.getCurrentOrgPolicy().isPasswordExpiryReminderNotificationEnabled():false);
						// Linked accounts are hidden when the config flag is "true" or the user
						// lacks the third-party sign-in policy; only when they are shown does
						// checkFSEnabled add its entries to the map.
						if ("true".equals(AccountsConfiguration.getConfiguration("hide.linked.accounts", "false")) || !IAMUtil.checkOrgPolicy(IAMUtil.getCurrentUser(), OrgPolicy.Policy.ENABLE_THIRDPARTY_SIGNIN.getName())) {
							rootMap.put("hideLinkedAccounts", true);
						} else {
							rootMap.put("hideLinkedAccounts", false);
							WebClientUtil.checkFSEnabled(rootMap, request);
						}
						Locale[] locales = Locale.getAvailableLocales();
						
						// The first entry is the default date format, then one entry per available
						// locale's SHORT pattern, so patterns shared by several locales appear
						// repeatedly; each example renders the same current date.
						ArrayList<JSONObject> uniqueDateFormats = new ArrayList<JSONObject>();
						Date cD = new Date();
						SimpleDateFormat format=new SimpleDateFormat(Util.getDefaultDateFormat());
						uniqueDateFormats.add(new JSONObject().putOpt("format", Util.getDefaultDateFormat()).putOpt("example", format.format(cD)));
						for (int i = 0; i < locales.length; i++)
						{
							DateFormat df1 = DateFormat.getDateInstance(DateFormat.SHORT, locales[i]);
							format=new SimpleDateFormat(((SimpleDateFormat) df1).toPattern());
							uniqueDateFormats.add(new JSONObject().putOpt("format", ((SimpleDateFormat) df1).toPattern()).putOpt("example", format.format(cD)));
						}
						rootMap.put("dateFormats", uniqueDateFormats);
						rootMap.put("is_org_user", user.isOrgUser());
					break;
				case MFA:
					{
					// This value is replaced at the end of the case by the policy-derived result.
					rootMap.put("canSetupyubikey",true);
					user.getUserPreference();
					boolean canSetupGAuth = false,canSetupSMS = false,canSetup_mfa_device = false,canSetupExo = false,canSetupyubikey = false;

					Org userOrg = null;
					if (user != null)
					{
						userOrg = Util.ORGAPI.getOrg(user.getZOID());
					}
					// Exo setup is read from the org policy only when the user belongs to an org;
					// otherwise it stays false.
					if (userOrg != null)
					{
						OrgPolicy orgpolicy = Util.ORGAPI.getOrgPolicy(user.getZOID());

						canSetupExo = orgpolicy.isTFAExoPref();

					}
	
					String userAllowedMFAModes = Util.getUserAuthDomainMFAPolicyModes(user);
					// The policy is a comma-separated list of mode values; a non-null string
					// always splits into at least one element, so the else branch below runs when
					// no policy string is returned.
					List<String> userAllowedMFAModeList = userAllowedMFAModes != null ? Arrays.asList(userAllowedMFAModes.split(",")) : null;

					// With a policy, each method is allowed only if its stored value is listed,
					// and device setup is allowed if any listed mode is a MyZoho or OneAuth app
					// mode; without one, all four are allowed.
					if(userAllowedMFAModeList != null && !userAllowedMFAModeList.isEmpty()) {
						for(String allowedMode : userAllowedMFAModeList) {

							if(AccountsConstants.MFAPreference.isMyzohoAppMode(IAMUtil.getInt(allowedMode)) || AccountsConstants.MFAPreference.isOneAuthAppMode(IAMUtil.getInt(allowedMode))) {
								canSetup_mfa_device = true;
								break;
							}
						}
						canSetupGAuth = userAllowedMFAModeList.contains(String.valueOf(AccountsConstants.MFAPreference.TOTP.dbValue())) ? true : false;
						canSetupSMS = userAllowedMFAModeList.contains(String.valueOf(AccountsConstants.MFAPreference.SMS.dbValue())) ? true : false;
						canSetupyubikey = userAllowedMFAModeList.contains(String.valueOf(AccountsConstants.MFAPreference.HARDWARE_KEY.dbValue())) ? true : false;
					}
					else {
						canSetupGAuth = true;
						canSetupSMS = true;
						canSetup_mfa_device = true;
						canSetupyubikey = true;
					}
	
					// Device setup additionally needs the hide.oneAuth.device setting to be
					// exactly "false"; any other value turns it off.
					canSetup_mfa_device = (canSetup_mfa_device && "false".equals(AccountsConfiguration.getConfiguration("hide.oneAuth.device", "false")));
	
					rootMap.put("canSetupyubikey", canSetupyubikey);
					rootMap.put("canSetupGAuth", canSetupGAuth);
					rootMap.put("canSetupSMS", canSetupSMS);
					rootMap.put("canSetupExo", canSetupExo);
					rootMap.put("canSetup_mfa_device", canSetup_mfa_device);
					rootMap.put("googleAuthenticator_link", AccountsConfiguration.getConfiguration("Gauth.help.link", "https://support.google.com/accounts/answer/1066447?hl=en"));
					ArrayList<JSONObject> CounCodeJson = new ArrayList<JSONObject>();
					//Adding ISDCode to template
					List<SystemResourceProto.ISDCode> countryList = SMSUtil.getAllowedISDCodes();
	
					if (countryList != null && countryList.size() > 0) {
						String countryName = null;
						String countryCode = null;
						String display = null;
						int dialingCode = -1;
						for (SystemResourceProto.ISDCode isdCode : countryList) {
							countryName = isdCode.getCountryName();
							countryCode = isdCode.getCountryCode();
							dialingCode = isdCode.getDialingCode();
							display = countryName + " (+" + dialingCode + ")";
							CounCodeJson.add(new JSONObject().putOpt("display", display).putOpt("code", countryCode).putOpt("dialcode","+" + dialingCode));
						}
					}

					rootMap.put("country_code", CounCodeJson);
					// Trusted days are passed as the configured string, "30" by default.
					rootMap.put("trusted_days", AccountsConfiguration.getConfiguration("tfa.trust.days", "30"));
					break;
					}
				case SECURITY:
					rootMap.put("euserPassMaxLen",Util.getUserPasswordDefaultMaxLength(user.getZOID()));
					StringBuilder IdpName = new StringBuilder("");
					// For users whose identity provider is not the native one, every linked OpenID
					// provider name is joined with "/"; two links give "A/B".
					if(user.getIDP()!= AccountsConstants.IdentityProvider.ZOHO.dbValue()){
						AccountsProto.Account.User.OpenId[] sysopenIDS =  CSPersistenceAPIImpl.getOpenIdByZuid(user.getZUID());
						if(sysopenIDS!=null && sysopenIDS.length>0){
						int count=0;
						for (AccountsProto.Account.User.OpenId sys : sysopenIDS) {
							if(count<1){
							IdpName.append(AccountsConstants.IdentityProvider.valueOfInt(sys.getIdp()).name());
							}else{
								IdpName.append("/").append(AccountsConstants.IdentityProvider.valueOfInt(sys.getIdp()).name());
							}
							count++;
						}
					}
					}
					// The builder itself is stored, and it is empty for native users or users with
					// no OpenID records.
					rootMap.put("IDP_Name", IdpName);
					//Security Questions
					String[] Questions = new String[10];
					// Ten localized example questions are read from keys ending in 0 through 9.
					for (int i = 0; i < 10; i++)
					{
						Questions[i] = Util.getI18NMsg(request, "IAM.SECURITY.QUESTION.EXMAPLE." + i);
					}
					rootMap.put("Sec_Quesions",Questions);
					// Boolean.valueOf treats anything but a case-insensitive "true" as false.
					rootMap.put("Show_app_passwords",Boolean.valueOf(AccountsConfiguration.getConfiguration("show.app.password","true")));
					rootMap.put("TFA_configurable",AccountsUtil.isTFAConfigurationEnabled());
					rootMap.put("Track_logins",SigninUtil.isSuspiciousActivityTrackEnabled(user.getZaid(), String.valueOf(user.getZUID())));
					break;
				case GROUPS:
					rootMap.put("no_orgusers",IAMUtil.isCurrentUserAllowed(OrgPolicy.Policy.CREATE_PUBLIC_GROUPS_WITH_NONORGUSERS.getName()));
					rootMap.put("can_create_groups",IAMUtil.isCurrentUserAllowed(OrgPolicy.Policy.CREATE_PERSONAL_GROUP.getName()));
					rootMap.put("group_limit",GroupUtil.getMaxAllowedGroupsMembersCount());
					break;
				case PRIVACY:
					boolean showGDPRDPAPage = false;
					// The DPA page is shown only when the config flag is "true" and the user has
					// at least one allowed org; the template receives 1 or 0.
					if ("true".equals(AccountsConfiguration.getConfiguration("show.privacy.gdpr.dpa", "true")) && !DPAUtil.getAllowedOrgsList(user).isEmpty())
					{
						showGDPRDPAPage = true;
					}
					rootMap.put("showGDPRDPAPage",showGDPRDPAPage?1:0);
					String lang = Util.getLocale(request, true).getLanguage();
					rootMap.put("Countries", IAMGeoDetails.getInstance(lang).getCountryDetails());
					rootMap.put("GDPR_contact",AccountsConfiguration.GDPR_CONTACT_EMAILID.getValue());
					rootMap.put("legal_steps_present", false);
					// The full name is the first name plus the last name when that is valid,
					// HTML-encoded before it reaches the template.
					StringBuilder fullName = new StringBuilder(user.getFirstName());
					if (Util.isValid(user.getLastName()))
					{
						fullName.append(" ").append(user.getLastName());
					}
					rootMap.put("full_name",IAMEncoder.encodeHTML(fullName.toString()));
					rootMap.put("email",user.getContactEmail());
					rootMap.put("gdpr_privacy_link",IAMEncoder.encodeHTML(AccountsConfiguration.getConfiguration("gdpr.privacy.doc","https://www.vendor.example/privacy.html")));
					rootMap.put("gdpr_policy_link",IAMEncoder.encodeHTML(AccountsConfiguration.getConfiguration("gdpr.policy.doc","https://www.vendor.example/privacy/dpa/DPA.pdf")));
					// Reads its own CCPA key, so the CCPA default applies when that key is unset.
					rootMap.put("ccpa_privacy_link",IAMEncoder.encodeHTML(AccountsConfiguration.getConfiguration("ccpa.privacy.doc","https://www.vendor.example/us-ca/privacy.html")));
					rootMap.put("ccpa_policy_link",IAMEncoder.encodeHTML(AccountsConfiguration.getConfiguration("ccpa.policy.doc","https://www.vendor.example/privacy/dpa/ccpa-dpa.pdf")));
					break;
				case COMPLIANCE:
					// The template receives 1 or 0 rather than a boolean.
					rootMap.put("isUserAllowedToDownloadCertificate",PrivacyCertificates.isUserAllowedToDownloadCertificate(user)?1:0);
					rootMap.put("certificates_policy_link",IAMEncoder.encodeHTML(AccountsConfiguration.getConfiguration("privacy.certificates.doc","https://www.vendor.example/images/nda-for-compliance-documentation.pdf")));
					break;
				case ORGANIZATION:
					rootMap.put("is_org_user", user.isOrgUser());
					rootMap.put("is_org_admin", user.isOrgAdmin());
					Collection<Service> allServices = Util.SERVICEAPI.getAllServices();
					// With no services at all the "services" key is left out; with services but
					// none public, an empty list is put.
					if(allServices.size() >0){
						ArrayList<JSONObject> SAML_services_JSON = new ArrayList<JSONObject>();
						for (Service service : allServices) {
							if(service.isPublic()){
								SAML_services_JSON.add(new JSONObject().putOpt("servicename", service.getServiceName()).putOpt("displayname", service.getDisplayName()));
							}
						}
						rootMap.put("services", SAML_services_JSON);
					}
					break;
				default:
					break;
				}
			// Rendering output is collected in memory; the finally block closes the writer even if
			// loading fails, logging any close failure at FINE.
			StringWriter tplwriter = new StringWriter();
			try
			{
				TemplateLoader.loadScreenContent(request, sft, rootMap, tplwriter);
				// Content is set only after the template has fully rendered.
				temp.put("content",tplwriter.toString());
			}
			finally
			{
				try
				{
					tplwriter.close();
				}
				catch (Exception e)
				{
					LOGGER.log(Level.FINE, null, e);
				}
			}
		} catch (Exception e) {
			// Any failure above, including an unknown screen name, ends here, so the caller gets
			// an empty object instead of an error.
			LOGGER.log(Level.WARNING, "Error occured while locale details", e);
		}
		return new DefaultResourceObject(temp);
	}
}
