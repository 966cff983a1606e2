/*
 * Decides whether an org user must be shown a prompt to set up two-factor authentication, and
 * builds the data that prompt renders. isAnnouncementRequired says yes when Util.isTFAEnabled
 * holds but the user has not turned TFA on, or has turned it on and SignInModes.loadEnforcedData
 * rejects the user against the policy's allowed MFA modes. getDataMap walks the same allowed-mode
 * list from getUserAuthDomainMFAPolicyModesList and sets one flag per mode family, plus the extra
 * data some need: dial codes for SMS, and a link and optional redirect for the app-based modes.
 * Both methods log failures and return false or null instead of throwing.
 */
package com.zoho.accounts.internal.announcement;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.actions.oauth2.OAuthMobileAction;
import com.zoho.accounts.internal.signin.AuthModesManager;
import com.zoho.accounts.internal.signin.SignInModes;
import com.zoho.accounts.internal.signin.SignInParams;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.phone.SMSUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class UserTFASetupAnnouncement extends AnnouncementInterface{

	private static final Logger LOGGER = Logger.getLogger(UserTFASetupAnnouncement.class.getName());

	/**
	 * Any exception, including one from the user or policy lookups, is logged and gives false, so
	 * a failed check hides the prompt.
	 */
	@Override
	public boolean isAnnouncementRequired(HttpServletRequest req, User user,AppResourceProto.App.AppAnnouncement appAnnouncement) {
		try {
			// Users who are not org users, or for whom Util.isTFAEnabled is false, never get the
			// prompt.
			if(!user.isOrgUser() || !Util.isTFAEnabled(user)) {
				return false;
			}
			else {
				// A missing preference record counts the same as TFA being off.
				if(user.getUserPreference() == null || !user.getUserPreference().isTFAEnabled()) {
					return true;
				}
				else {
					List<String> userAllowedMFAModeList = com.zoho.accounts.internal.util.Util.getUserAuthDomainMFAPolicyModesList(user);

					// TFA is on and the policy names no modes, so there is nothing further to
					// check.
					if(userAllowedMFAModeList == null || userAllowedMFAModeList.isEmpty()) {
						return false;
					}
					else {
						SignInModes modes = new SignInModes(user,req);
						AuthModesManager modesManager = new AuthModesManager(user,AccountsInternalConst.AuthType.mfa,modes.getPreference(AccountsInternalConst.AuthType.mfa), req);
						// A true result from loadEnforcedData suppresses the prompt; false shows
						// it.
						if(modes.loadEnforcedData(modesManager, userAllowedMFAModeList)) {
							return false;
						}
						else {
							return true;
						}
					}
				}
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while checking for TFA enforcement announcement",e);
			return false;
		}
	}

	/**
	 * Returns null for non-org users and on any exception. Each list entry must be a numeric
	 * string for MFAPreference.valueOfInt; a non-numeric entry or a null list throws, and the
	 * whole map is discarded as null. "allowed_mode_count" counts raw entries, including
	 * duplicates and entries that reach the default branch.
	 */
	@Override
	public HashMap<String,Object> getDataMap(HttpServletRequest req,User user) {

		HashMap<String,Object> rootMap = null;
		List<String> userAllowedMFAModeList = null;
		try{
			if(user.isOrgUser()) {
				userAllowedMFAModeList = com.zoho.accounts.internal.util.Util.getUserAuthDomainMFAPolicyModesList(user);
				rootMap = new HashMap<>();
				rootMap.put("org_name", Util.ORGAPI.getOrg(user.getZOID()).getOrgName());
				rootMap.put("allowed_mode_count", userAllowedMFAModeList.size());
				for(int i=0;i<userAllowedMFAModeList.size();i++) {
					AccountsConstants.MFAPreference mode = AccountsConstants.MFAPreference.valueOfInt(Integer.parseInt(userAllowedMFAModeList.get(i)));
					switch(mode) {
						case TOTP:
							rootMap.put("allow_totp_mode", true);
							break;
						case SMS:
							// A new list is built for each SMS entry, so a repeated SMS entry
							// overwrites "country_code" with an equal list.
							ArrayList<JSONObject> CounCodeJson = new ArrayList<JSONObject>();

							List<SystemResourceProto.ISDCode> countryList = SMSUtil.getAllowedISDCodes();
							if(countryList != null && countryList.size() > 0) {
								String countryName = null;
								String countryCode = null;
								String display = null;
								int dialingCode = -1;
								for(SystemResourceProto.ISDCode isdCode : countryList) {
									countryName = isdCode.getCountryName();
									countryCode = isdCode.getCountryCode();
									dialingCode = isdCode.getDialingCode();
									// For example, a country named India with dialing code 91
									// gives display "India (+91)" and dialcode "+91".
									display = countryName + " (+" + dialingCode + ")";
									CounCodeJson.add((new JSONObject()).putOpt("display", display).putOpt("code", countryCode).putOpt("dialcode", "+"+dialingCode));
								}
							}
							rootMap.put("country_code", CounCodeJson);
							rootMap.put("allow_sms_mode",true);
							break;
						case MYZOHO_APP:
						case ONEAUTH_TOUCH_ID:
						case ONEAUTH_SCAN_QR:
						case ONEAUTH_FACE_ID:
						case MYZOHO_BIOMETRIC:
						case ONEAUTH_PUSH_NOTIF:
						case ONEAUTH_TOTP:
							// Seven modes share this block. The containsKey check lets only the
							// first of them in the list run it, and any value of
							// hide.oneAuth.device other than "false" skips all of them.
							if("false".equals(AccountsConfiguration.getConfiguration("hide.oneAuth.device", "false"))	&&	!rootMap.containsKey("allow_oneauth_mode")){
								String oneAuthUrl = AccountsConfiguration.getConfiguration("tfa.banner.one.auth.url","https://www.vendor.example/accounts/oneauth.html?utm_source=tfa-banner-accounts&utm_medium=web&utm_campaign=oenauth-ms");
								rootMap.put("oneAuthUrl", oneAuthUrl);

								rootMap.put("allow_oneauth_mode",  true);
								
								// A redirect is tried only when the thread-local token data has
								// "params". Any failure here, including absent token data, is
								// logged without losing the flags already set.
								JSONObject json = Util.getTempAuthTokenDataFromThreadLocal();
								try
								{
									SignInParams params = null;
									if(json.has("params"))
									{
										params = new SignInParams(new JSONObject(json.optString("params")));
									}
									if(params != null)
									{
										String ret = OAuthMobileAction.handleForcedOneAuthCase(IAMUtil.getCurrentRequest(), user,params);
										if(ret != null)
										{
											// Stored already escaped by
											// IAMEncoder.encodeJavaScript, not as the raw URL.
											rootMap.put("redirect_to_oneauth", IAMEncoder.encodeJavaScript(ret));
										}
									}
								}
								catch(Exception e)
								{
									LOGGER.log(Level.SEVERE,"Exception while getting enforcedOneAuth return url", e);
								}
							}						
							break;
						case HARDWARE_KEY:
							rootMap.put("allow_yubikey_mode",true);
							break;
						default:
							break;
					}
				}
			}
			return rootMap;
		}
		catch(Exception e) {
			// Failures return null rather than a partial map.
			LOGGER.log(Level.WARNING, "Exception while getting allowed mfa modes of user ",e);
			return null;
		}
	}
}
