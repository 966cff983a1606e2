/*
 * Serves the signed-in user's account profile as a REST resource: reading assembles a JSON
 * document of profile, security, session and privacy sections, and updating writes changed profile
 * fields back. The fetch path reads the current user, date format and locale from the request
 * context once, then loops over the requested include names and fills one section per name inside
 * its own try/catch. A failing section is replaced by an error marker instead of failing the whole
 * response. The update path compares each submitted field with the stored user, collects
 * differences into one builder, and issues a single write only when something changed.
 */
package com.zoho.accounts.webclient.handlers.account;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ISCScope;
import com.adventnet.iam.ISCTicket;
import com.adventnet.iam.LoginRecord;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.OrgPolicy.Policy;
import com.adventnet.iam.Service;
import com.adventnet.iam.ServiceAPI;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants.IdentityProvider;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.Saml;
import com.zoho.accounts.AccountsProto.Account.User.OpenId;
import com.zoho.accounts.AccountsProto.Account.User.Password;
import com.zoho.accounts.AccountsProto.Account.User.SecurityQA;
import com.zoho.accounts.AccountsProto.Account.User.TrustedDomain;
import com.zoho.accounts.AccountsProto.Account.User.UserAllDomainsToken;
import com.zoho.accounts.AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken;
import com.zoho.accounts.AccountsProto.Account.User.UserAuthorizedIp;
import com.zoho.accounts.AccountsProto.Account.User.UserInfo;
import com.zoho.accounts.AccountsProto.Account.User.UserMobile;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.oauth2.OAuthClientGrantDetails;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.signin.UserSigninDevice;
import com.zoho.accounts.internal.util.AccountsInternalConst.CertificateType;
import com.zoho.accounts.internal.util.AccountsInternalConst.TokenPairAuthoTokenType;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.IPInfo;
import com.zoho.accounts.webclient.util.WebClientUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.ProtoConverterUtil;
import com.zoho.iam2.rest.ProtoToZliteUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserResource extends ICRESTResourceHandler
{
	private static final Logger LOGGER = Logger.getLogger(UserResource.class.getName());
	
	/**
	 * Include names from the request are upper-cased and matched against these constants, so an
	 * include such as "appPasswords" selects APPPASSWORDS; the order here does not affect output
	 * order, which follows the request.
	 */
	public static enum Resources
	{
		USER, POLICIES, EMAIL, PHONE, PASSWORD, SECURITYQUESTION, ALLOWEDIP, APPPASSWORDS, DEVICELOGINS, 
		PREFERENCES, AUTHORIZEDWEBSITES, LINKEDACCOUNTS, CLOSEACCOUNTS, ACTIVESESSIONS, ACTIVEAUTHTOKENS, 
		LOGINHISTORY, CONNECTEDAPPS, APPLOGINS, PRIVACY, KYC,CERTIFICATES
	};
    
	/**
	 * Always describes the user from the request context; the zuid argument is not read here. Each
	 * requested section becomes one key of the user JSON, and the whole result is wrapped as
	 * {"User": {...}}. Any exception outside a section's own handler, such as an unknown include
	 * name, is logged and turned into a general REST error.
	 */
	public ResourceObject fetch(ICRESTUri restURI, String zuid) throws ICRESTException
	{
		try
		{
			User user = IAMUtil.getCurrentUser();
			JSONObject userJson = new JSONObject();
			UserPreference upref = user.getUserPreference();
			// Time zone and language fall back to the platform defaults when the user has none, so
			// later sections can treat them as set unless the defaults are themselves null.
			String utz = user.getTimezone() != null ? user.getTimezone() : Util.getDefaultTimeZone();
			String ulang = user.getLanguage() != null ? user.getLanguage() : Util.getDefaultLanguage();
			HttpServletRequest request = IAMUtil.getCurrentRequest();
			DateFormat dateFormat = Util.getDateFormat(request, user);
			// The locale follows the user's language when known and only otherwise the browser's
			// request locale; it is used just to supply a fallback country.
			Locale locale = ulang != null ? new Locale(ulang) : request.getLocale();
			JSONObject includePolicy = new JSONObject();
			List<String> query = new ArrayList<>();
			// With no includes in the URI only the basic USER section is built, giving a minimal
			// profile by default.
			if (restURI.getIncludes() == null)
			{
				query.add("User");
			}
			else
			{
				query = restURI.getIncludes();
			}
			// When the caller did not ask for the full Policies section, a small policy object is
			// collected on the side and attached after the loop under the same "Policies" key. If
			// USER is also absent, that attached object stays empty.
			boolean includeSepPolicy = !restURI.isIncluded("Policies");
			for (String include : query)
			{
				// valueOf throws IllegalArgumentException for a name that matches no constant;
				// that reaches the outer catch, so one bad include fails the whole fetch rather
				// than one section.
				Resources act = Resources.valueOf(include.toUpperCase());
				switch (act)
				{
					case USER:
						try
						{
							// Names are HTML-encoded here, and the display and login names are
							// also given in JavaScript-encoded "_ejs" variants, so each value can
							// be placed in either context without re-encoding.
							userJson.put("first_name", IAMEncoder.encodeHTML(user.getFirstName()));
							userJson.put("last_name", IAMEncoder.encodeHTML(user.getLastName()));
							userJson.put("primary_email", user.getContactEmail() != null ? user.getContactEmail() : user.getDisplayId());
							if (user.getMobileScreenName() != null)
							{
								userJson.put("login_mobile", user.getMobileScreenName().getEmailId());
							}
							userJson.put("display_name", IAMEncoder.encodeHTML(user.getDisplayName()));
							userJson.put("login_name", IAMEncoder.encodeHTML(user.getDisplayId()));
							userJson.put("display_name_ejs", IAMEncoder.encodeJavaScript(user.getDisplayName()));
							userJson.put("login_name_ejs", IAMEncoder.encodeJavaScript(user.getDisplayId()));
							userJson.put("gender", user.getGender());
							userJson.put("language", ulang);
							userJson.put("timezone", utz != null ? utz : "");
							userJson.put("country", user.getCountry() != null ? user.getCountry() : (locale.getCountry() != null ? locale.getCountry() : ""));
							// The state is not held on the user object and needs a separate
							// user-info read; a missing record or blank state yields an empty
							// string instead of omitting the key.
							UserInfo extUser = Accounts.getUserInfoURI(user.getZaid(), user.getZuid()).GET();
							userJson.put("state", Util.isValid(extUser) && Util.isValid(extUser.getState()) ? extUser.getState() : "");
							// The photo host is chosen by whether this request came over https, so
							// the image URL matches the page's scheme.
							userJson.put("photo_url", IAMProxy.getContactsServerURL(request.getScheme().equalsIgnoreCase("https")) + "/file?fs=thumb&ID=" + user.getZuid() + "&nps=404");
							if (includeSepPolicy)
							{
								// Only the full-name policy goes into the side object, because
								// this section alone shows an editable name.
								includePolicy.put(Policy.CHANGE_FULL_NAME.getName(), IAMUtil.isCurrentUserAllowed(Policy.CHANGE_FULL_NAME.getName()));
							}
						}
						catch (Exception e)
						{
							LOGGER.log(Level.WARNING, "Error occured while fetching the user profile details", e);
						}
						break;

					case POLICIES:
						try
						{
							JSONObject policyJson = new JSONObject();
							// Each policy flag is evaluated for the current user; the keys are the
							// policy names themselves, so the client reads them as OrgPolicy
							// names.
							policyJson.put(Policy.CHANGE_FULL_NAME.getName(), IAMUtil.isCurrentUserAllowed(Policy.CHANGE_FULL_NAME.getName()));
							policyJson.put(Policy.CHANGE_PRIMARY_EMAIL.getName(), IAMUtil.isCurrentUserAllowed(Policy.CHANGE_PRIMARY_EMAIL.getName()));
							policyJson.put(Policy.ADD_SECONDARY_EMAIL.getName(), IAMUtil.isCurrentUserAllowed(Policy.ADD_SECONDARY_EMAIL.getName()));
							userJson.put("Policies", policyJson);
						}
						catch (Exception e)
						{
							LOGGER.log(Level.WARNING, "Error occured while fetching the policy details", e);
							// Each section follows this pattern: on failure it logs and stores
							// {"exception_occured": true} under its usual key, letting the client
							// tell a failed section from an empty one.
							JSONObject errorJson = new JSONObject();
							errorJson.put("exception_occured", true);
							userJson.put("Policies", errorJson);
						}
						break;

					case EMAIL:
						try
						{
							JSONArray jarry = new JSONArray();
							List<UserEmail> ue = user.getEmails();
							// If the user has no email list, the "Email" key is left out entirely
							// rather than set to an empty array; entries for which isEmailId is
							// false are skipped.
							if (ue != null)
							{
								for (UserEmail iter : ue)
								{
									if (iter.isEmailId())
									{
										JSONObject eJson = WebClientUtil.toUiEmailJson(iter);
										eJson.put("email_id", IAMEncoder.encodeHTML(iter.getEmailId()));
										eJson.put("email_id_ejs", IAMEncoder.encodeJavaScript(iter.getEmailId()));
										WebClientUtil.includeFormatedTimeInJson(dateFormat, eJson, "created_time");
										jarry.put(eJson);
									}
								}
								userJson.put("Email", jarry);
							}
						}
						catch (Exception e)
						{
							LOGGER.log(Level.WARNING, "Error occured while fetching the email details", e);
							JSONObject errorJson = new JSONObject();
							errorJson.put("exception_occured", true);
							userJson.put("Email", errorJson);
						}
						break;

					case PHONE:
						try
						{
							// Phone numbers come from the mobile records and are converted to the
							// phone type so the shared UI formatter can be used on them.
							UserMobile[] ums = Accounts.getUserMobileURI(user.getZaid(), user.getZuid()).getQueryString().build().GETS();
							if (ums != null)
							{
								JSONObject phoneJson = new JSONObject();
								JSONArray verifiedRecoveryArray = new JSONArray();
								JSONArray unverifiedRecoveryArray = new JSONArray();
								JSONArray tfaBackupArray = new JSONArray();
								for (UserMobile um : ums)
								{
									UserPhone up = ProtoToZliteUtil.toUserPhoneNumber(um);
									JSONObject jobj = WebClientUtil.toUiUserMobileJson(up);
									WebClientUtil.includeFormatedTimeInJson(dateFormat, jobj, "created_time");
									// Records fall into three buckets. Example: a verified mode-1
									// non-primary number goes to "tfa", and a verified mode-1
									// primary number is dropped from all buckets. Any unverified
									// number, whatever its mode, goes to "unverfied", and a
									// verified number with another mode goes to "recovery".
									if (um.getMode() == 1 && up.isVerified())
									{
										if (!up.isPrimary())
										{
											tfaBackupArray.put(jobj);
										}
									}
									else if (!up.isVerified())
									{
										unverifiedRecoveryArray.put(jobj);
									}
									else
									{
										verifiedRecoveryArray.put(jobj);
									}
								}
								// Empty buckets are not written, so a client must treat a missing
								// "recovery", "unverfied" or "tfa" key as no numbers.
								if (verifiedRecoveryArray.length() > 0)
								{
									phoneJson.put("recovery", verifiedRecoveryArray);
								}
								if (unverifiedRecoveryArray.length() > 0)
								{
									phoneJson.put("unverfied", unverifiedRecoveryArray);
								}
								if (tfaBackupArray.length() > 0)
								{
									phoneJson.put("tfa", tfaBackupArray);
								}
								userJson.put("Phone", phoneJson);
							}
						}
						catch (Exception e)
						{
							LOGGER.log(Level.WARNING, "Error occured while fetching the user phone details", e);
							JSONObject errorJson = new JSONObject();
							errorJson.put("exception_occured", true);
							userJson.put("Phone", errorJson);
						}
						break;

					case PASSWORD:
						try
						{
							JSONObject passwordJson = new JSONObject();
							Saml saml = null;
							// A non-zero IDP marks an account signed in through an identity
							// provider, reported as having no password. Next, a non-super-admin
							// whose SAML domain is enabled and has getOtherSigninAllowed equal to
							// 0 is flagged as a SAML user. Only the remaining users get password
							// policy and change-time details.
							if (user.getIDP() != 0)
							{
								passwordJson.put("password_exists", false);
								
							}
							else if (!user.isOrgSuperAdmin() && (saml = Util.getSamlAuthDomainForUser(user)) != null && saml.getIsSamlEnabled() && saml.getOtherSigninAllowed() == 0)
							{
								passwordJson.put("saml_user", true);	
							}
							else
							{
                                JSONObject passwordInfoJson = new JSONObject();
                    			Password password = Accounts.getPasswordURI(user.getZaid(),user.getZuid()).GET();
                    			JSONObject passwordPolicyJson = WebClientUtil.getPasswordPolicy(user, password);
                    			// Days remaining, and the org name when the user belongs to an
                    			// org, are reported only when the policy sets a non-zero expiry;
                    			// with expiry_days absent or 0, optInt returns 0 and they are
                    			// skipped.
                    			if(passwordPolicyJson.optInt("expiry_days") != 0) {
                    				passwordInfoJson.put("days_remaining",passwordPolicyJson.get("days_remaining"));
                    					if(IAMUtil.getCurrentUserOrg() !=null) {
                    						passwordInfoJson.put("org_name", IAMUtil.getCurrentUserOrg().getDisplayName());
                    					}
                    			}
                    			passwordJson.put("PasswordPolicy",passwordPolicyJson);
                    			long last_modifiedtime = password.getModifiedTime();
                    			passwordInfoJson.put("last_changed_time_millis", last_modifiedtime);
                    			// A modified time of -1 means no recorded change, so only the raw
                    			// millis are sent and no formatted date is computed.
                    			if (last_modifiedtime != -1L)
                                {
                                    passwordInfoJson.put("last_changed_time", WebClientUtil.returnDateString(dateFormat, last_modifiedtime, IAMUtil.getCurrentRequest()));
                                }
                    			passwordJson.put("PasswordInfo",passwordInfoJson);
                    			
	                        }						
							// The login name is added on every branch, including the
							// identity-provider and SAML branches, so the password screen can
							// always show who is signed in.
							passwordJson.put("login_name", IAMEncoder.encodeHTML(user.getDisplayId()));
							userJson.put("Password", passwordJson);
						}
						catch (Exception e)
						{
							LOGGER.log(Level.WARNING, "Error occured while fetching the user password details", e);						
							JSONObject errorJson = new JSONObject();
							errorJson.put("exception_occured", true);
							userJson.put("Password", errorJson);
						}
						break;

					case SECURITYQUESTION:
						try
						{
							JSONObject securityQAJson = new JSONObject();
							// Unconfirmed users get only a flag. For confirmed users the SAML
							// check uses getOtherSigninAllowed != 1, unlike the Password section's
							// == 0, so any value other than 1 here hides the question details.
							if (!user.isConfirmed())
							{
								securityQAJson.put("confirmed_user", false);
							}
							else
							{
								Saml saml = null;
								if (user.getIDP() != 0)
								{
									securityQAJson.put("password_exists", false);
								}
								else if (!user.isOrgSuperAdmin() && (saml = Util.getSamlAuthDomainForUser(user)) != null && saml.getIsSamlEnabled() && saml.getOtherSigninAllowed() != 1)
								{
									securityQAJson.put("password_exists", false);
								}
								else
								{
									SecurityQA sqa = Accounts.getSecurityQAURI(user.getZaid(), user.getZuid()).GET();
									// A missing record or a non-positive modified time leaves the
									// section with no "modified_time" key, which the client sees
									// as no question set yet.
									if (sqa != null && sqa.getModifiedTime() > 0)
									{
										securityQAJson.put("modified_time", WebClientUtil.returnDateString(dateFormat, sqa.getModifiedTime(), IAMUtil.getCurrentRequest()));
									}
								}
							}
							userJson.put("SecurityQA", securityQAJson);
						}
						catch (Exception e)
						{
							LOGGER.log(Level.WARNING, "Error occured while fetching the Security Question details", e);
							JSONObject errorJson = new JSONObject();
							errorJson.put("exception_occured", true);
							userJson.put("SecurityQA", errorJson);
						}
						break;

					case ALLOWEDIP:
						try
						{
							Accounts.UserAuthorizedIpURI uaiu = Accounts.getUserAuthorizedIpURI(user.getZaid(), user.getZuid());
							UserAuthorizedIp[] ipRanges = uaiu.GETS();
							JSONObject allowedIPsJson = new JSONObject();
							// The caller's own address is reported next to the stored ranges
							// whether or not any ranges exist.
							allowedIPsJson.put("remote_ip", request.getRemoteAddr());
							if (ipRanges != null)
							{
								JSONObject tmpIPJson = new JSONObject();
								for (UserAuthorizedIp ipRange : ipRanges)
								{
									JSONObject tmpJson = new JSONObject();
									tmpJson = WebClientUtil.returnDateStringUserAgentDetails(user.getZuid(), tmpJson, ipRange.getCreatedTime(), null, request, ipRange.getFromIp());
									String displayName = IAMEncoder.encodeHTML(ipRange.getIpName());
									// The encoded range name is checked after encoding, and an
									// unnamed range gets a localized placeholder label.
									if (!IAMUtil.isValid(displayName))
									{
										displayName = Util.getI18NMsg(request, "IAM.ALLOWEDIP.UNAMED");
									}
									tmpJson.put("display_name", displayName);
									// A failure reading the audit info or bounds of one range only
									// leaves those fields out; the range is still listed.
									try
									{
										String ipAuditInfo = ipRange.getIpAuditInfo();
										tmpJson.put("ip_audit_info", ipAuditInfo);
										tmpJson.put("from_ip", ipRange.getFromIp());
										tmpJson.put("to_ip", ipRange.getToIp());
									}
									catch (Exception e)
									{
										LOGGER.log(Level.WARNING, "Error while collecting location from the IP" + ipRange.getFromIp(), e);
									}
									// Ranges are keyed by their start address, so two ranges with
									// the same start address leave only the later one in the
									// output.
									tmpIPJson.put(ipRange.getFromIp(), tmpJson);
								}
								allowedIPsJson.put("IPs", tmpIPJson);
							}
							userJson.put("AllowedIPs", allowedIPsJson);
						}
						catch (Exception e)
						{
							LOGGER.log(Level.WARNING, "Error occured while fetching the IP restirction details", e);
							JSONObject errorJson = new JSONObject();
							errorJson.put("exception_occured", true);
							userJson.put("AllowedIPs", errorJson);
						}
						break;

					case APPPASSWORDS:
						try
						{
							JSONObject appPasswordJson = new JSONObject();
							// App passwords are read as raw maps; each must hold "generated_time"
							// as a Long, and a missing value makes the unboxing throw and fails
							// the whole section.
							List<Map> labels = CSPersistenceAPIImpl.getAppPasswords(user.getZUID());
							if (labels != null && labels.size() > 0)
							{
								for (Map app : labels)
								{
									JSONObject tmpPassJson = new JSONObject();
									long createdTime = (Long) app.get("generated_time");
									tmpPassJson.put("app_name", (String) app.get("label"));
									tmpPassJson.put("created_time_elapsed", WebClientUtil.returnDateString(dateFormat, createdTime, request));
									tmpPassJson.put("created_time", createdTime);
									tmpPassJson.put("created_date", dateFormat.format(new Date(createdTime)));
									tmpPassJson.put("created_ip", (String) app.get("generated_ip"));
									try
									{
										// A location lookup failure for one entry is logged and
										// leaves only "location" out of that entry.
										IPInfo ipInfo = IPInfo.getIPInfo((String) app.get("generated_ip"));
										if (ipInfo != null)
										{
											tmpPassJson.put("location", WebClientUtil.getLocationDetails(ipInfo));
										}
									}
									catch (Exception e)
									{
										LOGGER.log(Level.WARNING, "Error while collecting location from the IP" + (String) app.get("generated_ip"), e);
									}
									String passID = (String) app.get("passwordid");
									tmpPassJson.put("app_pass_id", passID);
									// Entries are keyed by their password id, which the client can
									// use to refer to a specific app password.
									appPasswordJson.put(passID, tmpPassJson);
								}
							}
							userJson.put("AppPasswords", appPasswordJson);
						}
						catch (Exception e)
						{
							LOGGER.log(Level.WARNING, "Error occured while fetching the App password details", e);
							JSONObject errorJson = new JSONObject();
							errorJson.put("exception_occured", true);
							userJson.put("AppPasswords", errorJson);
						}
						break;

					case DEVICELOGINS:
						try
						{
							// Devices arrive grouped by platform name in insertion order; each
							// group becomes a JSON array under that platform's name.
							LinkedHashMap<String, List<UserSigninDevice>> devices = SigninUtil.getUserSigninDevices(user);
							JSONObject DeviceLogins = new JSONObject();
							if (devices != null)
							{
								JSONObject login_devices = new JSONObject();
								for (String platform : devices.keySet())
								{
									JSONArray platform_data = new JSONArray();
									int count = 0;
									for (UserSigninDevice ud : devices.get(platform))
									{
										JSONObject details_JSON = new JSONObject();
										details_JSON.put("device_id", ud.getDeviceId());
										long accessedTime = ud.getLastAccessedTime();
										String date_elasp = WebClientUtil.returnDateString(dateFormat, accessedTime, request);
										details_JSON.put("last_accessed_elapsed", date_elasp);
										details_JSON.put("last_accessed_millis", accessedTime);
										details_JSON.put("last_accessed_date", dateFormat.format(new Date(accessedTime)));
										JSONObject deviceDetails = new JSONObject();
										JSONObject browserDetails = new JSONObject();
										deviceDetails.put("device_name", platform);
										// A missing browser name is replaced by a localized
										// "unknown" string before matching, so the lower-casing
										// below never sees null.
										String browser = ud.getBrowser() != null ? ud.getBrowser() : Util.getI18NMsg(request, "IAM.BROWSER.NAME.UNKNOWN");
										browserDetails.put("browser_name", browser);
										// The first match wins, so order matters: a name such as
										// "Chrome Safari" contains both words and maps to
										// googlechrome because chrome is tested before safari.
										// Names containing "edge" or "explorer" share one image.
										if (browser.toLowerCase().contains("chrome"))
										{
											browserDetails.put("browser_image", "googlechrome");
										}
										else if (browser.toLowerCase().contains("firefox"))
										{
											browserDetails.put("browser_image", "firefox");
										}
										else if (browser.toLowerCase().contains("opera"))
										{
											browserDetails.put("browser_image", "opera");
										}
										else if (browser.toLowerCase().contains("edge") || browser.toLowerCase().contains("explorer"))
										{
											browserDetails.put("browser_image", "internetexplorer");
										}
										else if (browser.toLowerCase().contains("safari"))
										{
											browserDetails.put("browser_image", "safari");
										}
										else
										{
											browserDetails.put("browser_image", "browserunknown");
										}
										details_JSON.put("browser_info", browserDetails);
										details_JSON.put("device_info", deviceDetails);
										details_JSON.put("location", ud.getLocation());
										// The running index fills the array in iteration order; it
										// yields the same result as appending.
										platform_data.put(count, details_JSON);
										count++;
									}
									login_devices.put(platform, platform_data);
								}
								DeviceLogins.put("Platform_Logins", login_devices);
							}
							// Mail-fetch clients are listed separately under "client_apps", keyed
							// by device id as a string; a later device with the same id replaces
							// an earlier one.
							List<UserSigninDevice> mailFetchLoc = SigninUtil.getUserMailFetchDevices(user);
							JSONObject login_apps = new JSONObject();
							if (mailFetchLoc != null)
							{
								for (UserSigninDevice dev : mailFetchLoc)
								{
									JSONObject details_JSON = new JSONObject();
									details_JSON.put("device_id", dev.getDeviceId());
									details_JSON.put("location", dev.getLocation());
									long accessedTime = dev.getLastAccessedTime();
									String date_elasp = WebClientUtil.returnDateString(dateFormat, accessedTime, request);
									details_JSON.put("last_accessed_elapsed", date_elasp);
									details_JSON.put("last_accessed_millis", accessedTime);
									details_JSON.put("last_accessed_date", dateFormat.format(new Date(accessedTime)));
									login_apps.put(dev.getDeviceId() + "", details_JSON);
								}
								DeviceLogins.put("client_apps", login_apps);
							}
							userJson.put("DeviceLogins", DeviceLogins);
						}
						catch (Exception e)
						{
							LOGGER.log(Level.WARNING, "Error occured while fetching the App password details", e);
							JSONObject errorJson = new JSONObject();
							errorJson.put("exception_occured", true);
							userJson.put("DeviceLogins", errorJson);
						}
						break;

					case PREFERENCES:
						try
						{
							JSONObject userPrefJson = new JSONObject();
							// A stored date format not found in the known set is marked as custom
							// so the UI can show it as a free-form value.
							TreeSet<String> uniqueDateFormats = WebClientUtil.getDateFormats();
							if (upref != null)
							{
								if (upref.getDateFormat() != null)
								{
									userPrefJson.put("date_format", upref.getDateFormat());
									userPrefJson.put("is_custom_date_format", !uniqueDateFormats.contains(upref.getDateFormat()));
								}
								else
								{
									userPrefJson.put("date_format", Util.getDefaultDateFormat());
								}
								userPrefJson.put("photo_permission", upref.getPhotoViewPermission());
								userPrefJson.put("newsletter_subscription", upref.getNewsLetterSubscription());
							}
							else
							{
								// Without a preference record the fixed defaults are sent: the
								// platform date format, photo permission 3 and newsletter
								// subscription 0.
								userPrefJson.put("date_format", Util.getDefaultDateFormat());
								userPrefJson.put("photo_permission",3);
								userPrefJson.put("newsletter_subscription", 0);
							}
							// The password-reminder flag is sent only when the org policy exists
							// and enables expiry reminders; otherwise the key is absent.
							if(IAMUtil.getCurrentOrgPolicy()!=null) {
								if(IAMUtil.getCurrentOrgPolicy().isPasswordExpiryReminderNotificationEnabled()) {
									userPrefJson.put("password_notification",Util.isPasswordExpiryReminderNotificationEnabled());	
								}
							}
							userJson.put("UserPreferences", userPrefJson);
						}
						catch (Exception e)
						{
							LOGGER.log(Level.WARNING, "Error occured while fetching the Preference details", e);
							JSONObject errorJson = new JSONObject();
							errorJson.put("exception_occured", true);
							userJson.put("UserPreferences", errorJson);
						}
						break;

					case AUTHORIZEDWEBSITES:
						try
						{
							JSONObject authWebsitesJson = new JSONObject();
							// Trusted domains are keyed by domain name, so a repeated domain keeps
							// only its last entry; an empty list still yields an empty object.
							List<TrustedDomain> domains = Util.USERAPI.getAllTrustedDomains(user.getZUID());
							if (domains != null && !domains.isEmpty())
							{
								for (TrustedDomain domain : domains)
								{
									JSONObject tmpauthWebsitesJson = new JSONObject();
									String userAgentString = null;
									tmpauthWebsitesJson = WebClientUtil.returnDateStringUserAgentDetails(user.getZuid(), tmpauthWebsitesJson, domain.getCreatedTime(), userAgentString, request, domain.getIpAddress());
									tmpauthWebsitesJson.put("domian_name", domain.getTrustedDomain());
									authWebsitesJson.put(domain.getTrustedDomain(), tmpauthWebsitesJson);
								}
							}
							userJson.put("AuthorizedWebsites", authWebsitesJson);
						}
						catch (Exception e)
						{
							LOGGER.log(Level.WARNING, "Error occured while fetching the Authorized website details", e);
							JSONObject errorJson = new JSONObject();
							errorJson.put("exception_occured", true);
							userJson.put("AuthorizedWebsites", errorJson);
						}
						break;

					case LINKEDACCOUNTS:
						try
						{
							JSONObject linkedAccountsJson = new JSONObject();
							// The third-party sign-in flag is reported even when the
							// linked-account list is hidden or empty.
							linkedAccountsJson.put("enable_thirdparty_signin", IAMUtil.checkOrgPolicy(user, OrgPolicy.Policy.ENABLE_THIRDPARTY_SIGNIN.getName()));
							OpenId[] sysopenIDS = null;
							// The configuration switch "hide.linked.accounts" set to "true" skips
							// the lookup, so no "Account_details" key is produced.
							if (! "true".equals(AccountsConfiguration.getConfiguration("hide.linked.accounts", "false"))) 
                            {
								sysopenIDS = Accounts.getOpenIdURI(user.getZaid(), user.getZuid()).GETS();
                            }
							if (sysopenIDS != null && sysopenIDS.length > 0)
							{
								JSONObject AccountsDetalilsJson = new JSONObject();
								for (OpenId sys : sysopenIDS)
								{
									JSONObject tmplinkedAccountsJson = new JSONObject();
									// Entries whose IdP equals the IdentityProvider.ZOHO value are
									// skipped; only other providers are listed.
									if(sys.getIdp() != IdentityProvider.ZOHO.dbValue()){
										String userAgentString = sys.getUserAgent();
										if (userAgentString != null)
										{
											// Created time is passed as -1 here because only the
											// user-agent details are wanted from this helper;
											// creation dates are added separately below.
											tmplinkedAccountsJson = WebClientUtil.returnDateStringUserAgentDetails(user.getZuid(), tmplinkedAccountsJson, -1, userAgentString, request, null);
										}
										tmplinkedAccountsJson.put("idp_name", IdentityProvider.valueOfInt(sys.getIdp()).name());
										tmplinkedAccountsJson.put("idp_info", sys.getIdp());
										tmplinkedAccountsJson.put("idp_email", sys.getEmailId());
										if(Util.isValid(sys.getIpAuditInfo()))
										{
											// The stored audit info is parsed as JSON into an
											// IPInfo, and only its "region" is exposed; malformed
											// JSON throws and fails the section.
											JSONObject location = SigninUtil.parseLocation(new IPInfo(new JSONObject(sys.getIpAuditInfo())));
											if(location != null) {
												tmplinkedAccountsJson.put("ip_info", location.optString("region"));
											}
										}
										tmplinkedAccountsJson.put("created_time_elapsed", WebClientUtil.returnDateString(dateFormat, sys.getCreatedTime(), request));
										tmplinkedAccountsJson.put("created_date", dateFormat.format(new Date(sys.getCreatedTime())));
										// The OpenID key is encrypted before use as the JSON key,
										// so the raw identifier is not sent to the client.
										String open_id =CryptoUtil.EAREncrypt("accounts.ear.secret.label",sys.getOpenIdApl(),false);
										AccountsDetalilsJson.put(open_id,tmplinkedAccountsJson);
									}
								}
								linkedAccountsJson.put("Account_details",AccountsDetalilsJson);
							}
							userJson.put("LinkedAccounts", linkedAccountsJson);
						}
						catch (Exception e)
						{
							LOGGER.log(Level.WARNING, "Error occured while fetching the Linked Accounts details", e);
							JSONObject errorJson = new JSONObject();
							errorJson.put("exception_occured", true);
							userJson.put("LinkedAccounts", errorJson);
						}
						break;

					case CLOSEACCOUNTS:
						try
						{
							JSONObject closdAccountJson = new JSONObject();
							// cid keeps -1 unless the org contact is read in the condition below;
							// it is assigned inside that condition and then compared with the
							// user's id.
							long cid = -1;
							Org org1 = IAMUtil.getCurrentUserOrg();
							List<String> paymentsResp = null;
							if (org1 != null)
							{
								closdAccountJson.put("org_name", org1.getDisplayName());
							}
							// A partner account for the user's account id adds the partner name
							// next to the org name.
							if (IAMUtil.getPartnerAccount(user.getZaid()) != null)
							{
								closdAccountJson.put("partner_name", IAMUtil.getPartnerAccount(user.getZaid()).getPartnerName());
							}
							// An org user whose org has a contact gets one of two results: the
							// contact themself receives a business URL, and anyone else receives
							// the owner's email. Users who are not in that case fall through to
							// the paid-services check.
							if (user.isOrgUser() && (cid = org1.getOrgContact()) != -1)
							{
								closdAccountJson.put("has_orgcontact", true);
								if (user.getZUID() == cid)
								{
									String businessUrl = AccountsConfiguration.getConfiguration("business.url", null);
									if (businessUrl != null && (businessUrl.startsWith("http://") || businessUrl.startsWith("https://")))
									{
										// Keep the configured URL but use the scheme of the current request
										int beginIdx = businessUrl.startsWith("http://") ? 4 : 5;
										businessUrl = request.getScheme() + businessUrl.substring(beginIdx);
									}
									else
									{
										businessUrl = "/";
									}
									closdAccountJson.put("business_url", businessUrl);
								}
								else
								{
									// The contact's record is looked up by id to show whom the
									// user must ask before closing the account.
									User owner = Util.USERAPI.getUser(cid);
									closdAccountJson.put("owner_email", owner.getContactEmail());
								}
							}
							else if ((paymentsResp = Util.getUserPaidServices(user.getZUID())) != null)
							{
								closdAccountJson.put("has_paid_services", true);
								// A single-entry list holding the marker "UNABLE_TO_RETRIVE_DATA"
								// still sets has_paid_services, but no service list is built.
								if (paymentsResp.size() != 1 || !"UNABLE_TO_RETRIVE_DATA".equals(paymentsResp.get(0)))
								{
									ServiceAPI sapi = Util.SERVICEAPI;
									JSONObject tmpServicesJson = new JSONObject();
									for (String serviceName : paymentsResp)
									{
										JSONObject serviceJSON = new JSONObject();
										// Each paid service is keyed by display name, so two
										// services sharing a display name collapse to one entry.
										Service tmpService = sapi.getService(serviceName);
										serviceJSON.put("downgrade_service_url", tmpService.getWebUrl());
										serviceJSON.put("service_pic", tmpService.getServiceName());
										serviceJSON.put("service_display_name", tmpService.getDisplayName());
										serviceJSON.put("service_title", tmpService.getDisplayName());
										tmpServicesJson.put(tmpService.getDisplayName(), serviceJSON);
									}
									closdAccountJson.put("paid_services", tmpServicesJson);
								}
							}
							else
							{
								Password passwordUri = Accounts.getPasswordURI(user.getZaid(), user.getZuid()).GET();
								// Accounts with IDP 0 always report a password; identity-provider
								// accounts report one only when a password record exists.
								closdAccountJson.put("password_exists", user.getIDP() == 0 || passwordUri != null);
							}
							userJson.put("CloseAccounts", closdAccountJson);
						}
						catch (Exception e)
						{
							LOGGER.log(Level.WARNING, "Error occured while fetching the Close Accounts details", e);
							JSONObject errorJson = new JSONObject();
							errorJson.put("exception_occured", true);
							userJson.put("CloseAccounts", errorJson);
						}
						break;

					case ACTIVESESSIONS:
						try
						{
							// Every session token of the user is read, then the current request's
							// API ticket is mapped back to the session that issued it.
							UserAllDomainsToken[] uADTs = Accounts.getUserAllDomainsTokenURI(user.getZaid(), user.getZuid()).GETS();
							String currentTicket = IAMUtil.getCurrentTicket();
							// Find the session token that the current API ticket belongs to
							Criteria c = new Criteria(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.CREATED_DOMAIN, IAMProxy.getAPITicketDomain()).and(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.TYPE, TokenPairAuthoTokenType.API.getIntValue());
							// The lookup is restricted by criteria to tokens created in the API
							// ticket domain with the API type, so only an API-type token pair
							// matches the current ticket.
							TokenPairAuthToken tpat = Accounts.getTokenPairAuthTokenURI(user.getZaid(), user.getZuid(), "_@DOUBLE_SLASH@", currentTicket).getQueryString().setCriteria(c).build().GET();
							// The matching pair's parent token is the session the caller is using;
							// without a match ticket stays null and no session is marked current.
							String ticket = tpat != null ? tpat.getParent().getToken() : null;
							JSONObject userSessionsJson = new JSONObject();
							if (uADTs != null && uADTs.length > 0)
							{
								for (UserAllDomainsToken uADT : uADTs)
								{
									JSONObject tmpSessionsJson = new JSONObject();
									String userAgentString = uADT.getUserAgent();
									tmpSessionsJson = WebClientUtil.returnDateStringUserAgentDetails(user.getZuid(), tmpSessionsJson, uADT.getCreatedTime(), userAgentString, request, uADT.getIpAddress());
									boolean isCurrent = uADT.getToken().equals(ticket);
									tmpSessionsJson.put("is_current_session", isCurrent);
									// Session tokens are encrypted before being exposed, and that
									// encrypted value is both the JSON key and the
									// "session_ticket" value.
									String sessionTicket = CryptoUtil.EAREncrypt("accounts.ear.secret.label", uADT.getToken(), false);
									tmpSessionsJson.put("session_ticket", sessionTicket);
									userSessionsJson.put(sessionTicket, tmpSessionsJson);
								}
							}
							userJson.put("activesessions", userSessionsJson);
						}
						catch (Exception e)
						{
							LOGGER.log(Level.WARNING, "Error occured while fetching the Active Session Details details", e);
							JSONObject errorJson = new JSONObject();
							errorJson.put("exception_occured", true);
							userJson.put("activesessions", errorJson);
						}
						break;

					case ACTIVEAUTHTOKENS:
						try
						{
							JSONObject apiTokensJson = new JSONObject();
							// The "authtokens" key is written only when tickets exist; with none,
							// the response has no such key at all.
							List<ISCTicket> iscTickets = Util.USERAPI.getAllISCTickets(user.getZUID(), false);
							if (iscTickets != null && !iscTickets.isEmpty())
							{
								boolean canViewInternalIPToken = AccountsConfiguration.ENABLE_VIEW_INTERNAL_IP_AUTHTOKEN.toBooleanValue();
								ServiceAPI sapi = Util.SERVICEAPI;
								for (ISCTicket iscTicket : iscTickets)
								{
									JSONObject tmpAuthtokensJson = new JSONObject();
									List<ISCScope> scopes = iscTicket.getScopes();
									// Tickets without scopes are hidden, and tickets created from
									// a private IP are hidden unless the configuration allows
									// viewing them.
									if (scopes != null && !scopes.isEmpty() && (canViewInternalIPToken || !IAMUtil.isPrivateIP(iscTicket.getIPAddress())))
									{
										String authTokenDescription = iscTicket.getDisplayName();
										IPInfo ipInfo = IPInfo.getIPInfo(iscTicket.getIPAddress());
										if (ipInfo != null)
										{
											tmpAuthtokensJson.put("location", WebClientUtil.getLocationDetails(ipInfo));
										}
										// A ticket without a valid display name is shown by its
										// masked form.
										String name = Util.isValid(authTokenDescription) ? authTokenDescription : iscTicket.getMaskedTicket();
										tmpAuthtokensJson.put("authtoken_name", name);
										Map<String, Object> usage = CSPersistenceAPIImpl.getISCTicketUsageDetails(iscTicket.getTicket());
										// Without usage data the last-access time falls back to
										// the generation time, so the field is always set; with
										// usage data "LAST_ACCESSED_TIME" must be a Long.
										String lastaccesedTime = usage != null ? dateFormat.format(new Date((Long) usage.get("LAST_ACCESSED_TIME"))) : dateFormat.format(new Date(iscTicket.getGeneratedTime()));
										tmpAuthtokensJson.put("last_accesed_time", lastaccesedTime);
										if (usage != null)
										{
											tmpAuthtokensJson.put("last_accessed_ip", usage.get("LAST_ACCESSED_IP"));
											tmpAuthtokensJson.put("last_accessed_device", usage.get("LAST_ACCESSED_USERAGENT"));
										}
										String scopeDetailStr = "";
										for (ISCScope scope : scopes)
										{
											if (scope != null)
											{
												Service service = sapi.getService(scope.serviceID);
												if (service == null)
												{
													continue;
												}
												// Unknown services are skipped; known ones use a
												// localized display name when a message exists, else
												// the service's own display name.
												String serviceDispName = I18NUtil.getMessageOrDefault("ZOHO." + service.getServiceName() + ".DISP", service.getDisplayName());
												scopeDetailStr += scope.scope + " (" + serviceDispName + "), ";
											}
										}

										// The trailing ", " is removed before a period is added.
										// Example: "read (Mail), write (Mail), " becomes "read
										// (Mail), write (Mail)." When no scope resolved, the
										// string is just ".".
										scopeDetailStr = scopeDetailStr.length() >= 2 ? scopeDetailStr.substring(0, scopeDetailStr.length() - 2) : scopeDetailStr;
										scopeDetailStr += '.';
										tmpAuthtokensJson.put("authtoken_scope", scopeDetailStr);
										tmpAuthtokensJson.put("created_time", iscTicket.getGeneratedTime());
										WebClientUtil.includeFormatedTimeInJson(dateFormat, tmpAuthtokensJson, "created_time");
										tmpAuthtokensJson.put("authtoken_ticket", iscTicket.getMaskedTicket());
										// Each entry is keyed by the encrypted ticket, while
										// "authtoken_ticket" carries only the masked form.
										apiTokensJson.put(CryptoUtil.EAREncrypt("accounts.ear.secret.label", iscTicket.getTicket(), false), tmpAuthtokensJson);
									}
								}
								userJson.put("authtokens", apiTokensJson);
							}
						}
						catch (Exception e)
						{
							LOGGER.log(Level.WARNING, "Error occured while fetching the Authtokens details", e);
							JSONObject errorJson = new JSONObject();
							errorJson.put("exception_occured", true);
							userJson.put("authtokens", errorJson);
						}
						break;

					case LOGINHISTORY:
						try
						{
							JSONArray loginHistoryJson = new JSONArray();
							List<LoginRecord> loginRecord = new ArrayList<LoginRecord>();
							// The audit history call is made with arguments 0, 0 and 10; an empty
							// or null result yields an empty array.
							loginRecord = Util.auditAPI.getUserLoginHistory(user.getZUID(), 0, 0, 10);
							if (loginRecord != null && !loginRecord.isEmpty())
							{
								for (LoginRecord record : loginRecord)
								{
									JSONObject browser = new JSONObject();
									JSONObject deviceDetails = new JSONObject();
									JSONObject tmpLoginHistoryJson = new JSONObject();
									String userAgentString = record.getUserAgent();
									// The user agent is converted into separate browser and device
									// objects; either may be absent, and then its key is left out.
									JSONObject details = WebClientUtil.useragentToDeviceDetails(userAgentString, request);
									browser = (JSONObject) details.opt("browser");
									deviceDetails = (JSONObject) details.opt("devicedetails");
									tmpLoginHistoryJson.put("browser_info", browser);
									tmpLoginHistoryJson.put("device_info", deviceDetails);
									IPInfo ipInfo = IPInfo.getIPInfo(record.getIPAddress());
									if (ipInfo != null)
									{
										tmpLoginHistoryJson.put("location", WebClientUtil.getLocationDetails(ipInfo));
									}
									tmpLoginHistoryJson.put("referrer", record.getReferrer());
									Service service = Util.SERVICEAPI.getService(record.getServiceName());
									if (service != null)
									{
										String serviceName = I18NUtil.getMessageOrDefault("ZOHO." + service.getServiceName() + ".DISP", service.getDisplayName());
										tmpLoginHistoryJson.put("service_name", serviceName);
									}
									long startTime = record.getStartTime();
									long duration = record.getDuration();
									// A duration of -1 marks a login with no recorded logout.
									// Example: start 1000 and duration 500 give logout_millis
									// 1500.
									if (duration != -1)
									{
										tmpLoginHistoryJson.put("logout_millis", startTime + duration);
										tmpLoginHistoryJson.put("logout_date", dateFormat.format(new Date(startTime + duration)));
									}
									tmpLoginHistoryJson.put("created_time", startTime);
									WebClientUtil.includeFormatedTimeInJson(dateFormat, tmpLoginHistoryJson, "created_time");
									loginHistoryJson.put(tmpLoginHistoryJson);
								}
							}
							userJson.put("LoginHistory", loginHistoryJson);
						}
						catch (Exception e)
						{
							LOGGER.log(Level.WARNING, "Error occured while fetching the Login History details", e);
							JSONObject errorJson = new JSONObject();
							errorJson.put("exception_occured", true);
							userJson.put("LoginHistory", errorJson);
						}
						break;

					case CONNECTEDAPPS:
						try
						{
							JSONObject connectedAppsJson = new JSONObject();
							List<OAuthClientGrantDetails> retLis = new ArrayList<>();
							// Connected apps and app logins use the same source; the boolean
							// passed here (false, and true in APPLOGINS) selects which
							// approved-client set is returned and how it is rendered.
							retLis = OAuth2Util.getAllUserApprovedClients(user, false);
							if (retLis != null)
							{
								connectedAppsJson = OAuthClientGrantDetails.getAsJsonObject(retLis, false, dateFormat);
							}
							userJson.put("connectedapps", connectedAppsJson);
						}
						catch (Exception e)
						{
							LOGGER.log(Level.WARNING, "Error occured while fetching the Connected Apps details", e);
							JSONObject errorJson = new JSONObject();
							errorJson.put("exception_occured", true);
							userJson.put("connectedapps", errorJson);
						}
						break;

					case APPLOGINS:
						try
						{
							JSONObject deviceLoginsJson = new JSONObject();
							List<OAuthClientGrantDetails> details = new ArrayList<>();
							details = OAuth2Util.getAllUserApprovedClients(user, true);
							if (details != null)
							{
								deviceLoginsJson = OAuthClientGrantDetails.getAsJsonObject(details, true, dateFormat);
							}
							userJson.put("applogins", deviceLoginsJson);
						}
						catch (Exception e)
						{
							LOGGER.log(Level.WARNING, "Error occured while fetching the App Logins details", e);
							JSONObject errorJson = new JSONObject();
							errorJson.put("exception_occured", true);
							userJson.put("applogins", errorJson);
						}
						break;

					case PRIVACY:
						try
						{
							User currentUser = IAMUtil.getCurrentUser();
							JSONObject dpa_status = new JSONObject(); 
							// Privacy status is reported for the GDPR and CCPA agreement types for
							// the current user's org.
							dpa_status.put("gdpr_data", DPAUtil.getOrgStatus(currentUser, DPAUtil.DPAType.GDPR));
							dpa_status.put("ccpa_data", DPAUtil.getOrgStatus(currentUser, DPAUtil.DPAType.CCPA));
							userJson.put("Privacy",dpa_status);
						}
						catch (Exception e)
						{
							LOGGER.log(Level.WARNING, "Error occured while fetching the Privacy details", e);
							JSONObject errorJson = new JSONObject();
							errorJson.put("exception_occured", true);
							userJson.put("Privacy", errorJson);
						}
						break;
					
					case KYC:
						try
						{
							User currentUser = IAMUtil.getCurrentUser();
							Map<String,JSONObject> kyc_org = DPAUtil.getAllowedOrgsList(currentUser); 
							for(String orgId:kyc_org.keySet()) {
								// Orgs carrying "org_type" are counted through the service-org KYC
								// URI, others through the account KYC URI; "has_contacts" is added
								// only when the count is positive, so its absence means none.
								long count =kyc_org.get(orgId).has("org_type") ? AccountsInternal.getServiceOrgKYCContactURI(kyc_org.get(orgId).getInt("org_type"), orgId, "_@DOUBLE_SLASH@").COUNT() : Accounts.getAccountKYCContactURI(orgId, "_@DOUBLE_SLASH@").COUNT();
								if(count>0) {
									kyc_org.get(orgId).put("has_contacts", true);
								}
							}
							userJson.put("KYC",new JSONObject(kyc_org));
						}
						catch (Exception e)
						{
							LOGGER.log(Level.WARNING, "Error occured while fetching the kyc details", e);
							JSONObject errorJson = new JSONObject();
							errorJson.put("exception_occured", true);
							userJson.put("KYC", errorJson);
						}
						break;
						
					case CERTIFICATES:
						try
						{	
							JSONObject Certificate_names=new JSONObject();
							JSONObject Certificate_types=new JSONObject();
							JSONObject Certificate_info=new JSONObject();
							// The certificate list and both lookup maps, from enum name to display
							// name and from enum name to certificate type, are built from the same
							// enum values, so they always cover the same certificate types.
							Certificate_info.put("Certificate_list", CertificateType.values());
							for (CertificateType cert : CertificateType.values()){
								
								Certificate_names.put(cert.name(), cert.getName());
								Certificate_types.put(cert.name(),cert.getcertType());  }
							Certificate_info.put("Certificate_types", Certificate_types);    
							Certificate_info.put("Certificate_names", Certificate_names);
							// The PCI service list comes from configuration keyed on the
							// lower-cased PCI name, with a fixed comma-separated default; entries
							// are split on commas without trimming.
							String[] PCI_certificate_services=AccountsConfiguration.getConfiguration(CertificateType.PCI.name().toLowerCase()+".certificate.services", "Books,Inventory,Invoice,Subscriptions,Expense,Checkout,Commerce").split(",");
							Certificate_info.put("Certificates_PCI_services", PCI_certificate_services);
							userJson.put("Certificates", Certificate_info);
						} 
						catch (Exception e)
						{
							LOGGER.log(Level.WARNING, "Error occured while fetching Ceretificate details", e);
							JSONObject errorJson = new JSONObject();
							errorJson.put("exception_occured", true);
							userJson.put("Certificates", errorJson);
						}				
				
					default:
						break;
				}
			}
			// The side policy object is attached only when the full POLICIES section was not
			// requested, so the two never write "Policies" in the same call.
			if (includeSepPolicy)
			{
				userJson.put("Policies", includePolicy);
			}
			JSONObject profileJson = new JSONObject();
			profileJson.put("User", userJson);
			return new DefaultResourceObject(profileJson);
		}
		catch (Exception e)
		{
			// Reached for failures outside the per-section handlers, such as an unknown include
			// name or a missing request context; details are logged and the client sees only a
			// general error.
			LOGGER.log(Level.WARNING, "Error occured while fetching the user details", e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR);
		}
	}
	
	/**
	 * Applies submitted profile fields to the signed-in user, ignoring the zuid argument for the
	 * target. A field that is absent or equal to the stored value is left alone. Name changes are
	 * checked against the full-name policy, and the state is written through a separate user-info
	 * call. On success a localized success message is set on the URI's representation.
	 */
	@Override
	public WriteResourceObject update(ICRESTUri uri, String zuid, ResourceObject resourceObject) throws ICRESTException
	{
		WriteResourceObject wro = new WriteResourceObject(uri);
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		User user = IAMUtil.getCurrentUser();
		try
		{
			boolean hasChanges = false;
			// A missing user is reported as user-not-exists; it is thrown as an ICRESTException
			// and so passes through the rethrow below unchanged.
			if (user == null)
			{
				throw new ICRESTException(ICRESTErrorCode.INVALID_USER).setCustomErrorCode(IAMStatusCode.StatusCode.USER_NOT_EXISTS.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.USER_NOT_EXISTS.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
			String firstName = (String) resourceObject.get("first_name");
			String lastName = (String) resourceObject.get("last_name");
			String displayName = (String) resourceObject.get("display_name");
			// An absent gender falls back to the stored value, so the comparison below finds no
			// change; a non-integer gender makes the cast fail as a general error.
			int gender = resourceObject.get("gender") != null ? (int) resourceObject.get("gender") : user.getGender();
			String country = (String) resourceObject.get("country");
			String language = (String) resourceObject.get("language");
			String timezone = (String) resourceObject.get("timezone");
			String user_State = (String) resourceObject.get("state");

			AccountsProto.Account.User.Builder userBuilder = AccountsProto.Account.User.newBuilder();
			// A first name must be non-empty to count as a change, while any non-null last name
			// differing from the stored one does, so a last name can be cleared with an empty
			// string.
			boolean updateFirstName = IAMUtil.isValid(firstName) && !firstName.equals(user.getFirstName());
			boolean updateLastName = lastName != null && !lastName.equals(user.getLastName());
			if (updateFirstName || updateLastName)
			{
				hasChanges = true;
				// The permission check runs only when a name actually changes, so a request
				// resending the same names succeeds for users without that policy.
				if (!IAMUtil.isCurrentUserAllowed(Policy.CHANGE_FULL_NAME.getName()))
				{
					LOGGER.log(Level.WARNING, "Error while updating the name for the user {0}", zuid);
					throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION).setCustomErrorCode(IAMStatusCode.StatusCode.ACCESS_DENIED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.ACCESS_DENIED.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.USER.ERROR.NOT.ALLOWED"));
				}
				else
				{
					if (updateFirstName)
					{
						userBuilder.setFirstName(firstName);
					}
					if (updateLastName)
					{
						userBuilder.setLastName(lastName);
					}
				}
			}
			// Display name, gender, country, language and time zone need no policy check; country,
			// language and time zone are compared ignoring case, so "US" versus "us" is not a
			// change.
			if (displayName != null && !displayName.equals(user.getDisplayName()))
			{
				userBuilder.setDisplayName(displayName);
				hasChanges = true;
			}
			if (user.getGender() != gender)
			{
				userBuilder.setGender(ProtoConverterUtil.getUserGender(gender));
				hasChanges = true;
			}
			if (country != null && !country.equalsIgnoreCase(user.getCountry()))
			{
				userBuilder.setCountryCode(country);
				hasChanges = true;
			}

			// The state goes to a separate user-info record and does not set hasChanges. It is
			// written whenever the value is valid, or when it differs from a stored state, even if
			// no other field changed.
			if (user_State != null && ((user.getState() != null && !user.getState().equalsIgnoreCase(user_State)) || Util.isValid(user_State)))
		    {
				RestProtoUtil.POSTonPUT(Accounts.getUserInfoURI(user.getZaid(), user.getZuid()), UserInfo.newBuilder().setState(user_State).build());
		    }
			if (language != null && !language.equalsIgnoreCase(user.getLanguage()))
			{
				userBuilder.setLanguageCode(language);
				hasChanges = true;
			}
			if (timezone != null && !timezone.equalsIgnoreCase(user.getTimezone()))
			{
				userBuilder.setTimezone(timezone);
				hasChanges = true;
			}
			// All changed user fields go out in one PUT; when nothing changed no write is made,
			// yet the success message is still returned.
			if (hasChanges)
			{
				Accounts.getUserURI(user.getZaid(), user.getZuid()).PUT(userBuilder.build());
			}
			uri.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.USER_PROFILE_UPDATE_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.USER_PROFILE_UPDATE_SUCCESS.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(request, "IAM.USER.SUCCESS.DETAILS.UPDATE"));
			return wro;
		}
		catch (ICRESTException ex)
		{
			// REST errors raised above, such as the permission denial, are rethrown as they are so
			// their specific codes and messages reach the client.
			throw ex;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Error while updating the profile of the user " + zuid, e);
			// An IAMException keeps its own error code and description in the response; any other
			// failure maps to the generic error code, both with a general localized message.
			if (e instanceof IAMException)
			{
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((IAMException) e).getErrorCode()).setCustomErrorMessage(((IAMException) e).getErrorDescription()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
			else
			{
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
		}
		finally
		{
			// The current user's cache is cleared on every exit, success or failure, so later
			// reads in this request see the stored values instead of stale ones.
			Util.clearCurrentUserCache(user);
		}
	}
}
