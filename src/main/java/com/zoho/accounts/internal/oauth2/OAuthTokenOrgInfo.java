/*
 * Works out which organizations a user may pick for each service during an OAuth request and
 * renders them into the scope JSON. orgToOrgInfoDetail visits each service named by the requested
 * scopes once and reads the skiporg, soid and env parameters with the service configuration. It
 * then calls getOrgDetails, which turns service orgs and app accounts that pass isValidOrg into
 * OAuthTokenOrgInfo entries. An entry can also be a marker meaning no valid org or all orgs.
 * mergeScopeAndOrgInfo then writes the entries under each service's OrgInfo key, grouped by
 * environment.
 */
package com.zoho.accounts.internal.oauth2;

import com.adventnet.iam.AppAccount;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.OAuthToken;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.ServiceOrgMember;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.OAuthParams;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.internal.util.CSUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to store individual organization information of particular service
 *
 */
public class OAuthTokenOrgInfo {
	static final Logger LOGGER = Logger.getLogger(OAuthTokenOrgInfo.class.getName());
	private String serviceName = null;
	/**
	 * Holds either a service org id or an app account id, told apart by zidType; both keep their
	 * defaults in marker entries.
	 */
	private String zid = null;
	private int zidType = -1;
	private String displayName = null;
	private int environment = -1;
	/**
	 * Marker flags: an entry with either flag set carries no org data and is rendered as
	 * NOT_CONFIGURED or ALL_CONFIGURED.
	 */
	private boolean noOrgConfigured = false;
	private boolean allOrgConfigured = false;
	
	public OAuthTokenOrgInfo(){
		
	}
	
	public OAuthTokenOrgInfo(String servName, String zId, int zIdType, String displayName, int env) {
		this.serviceName = servName;
		this.zid = zId;
		this.zidType = zIdType;
		this.displayName = displayName;
		this.environment = env;
	}
	
	public String getServiceName() {
		return serviceName;
	}
	public String getZid() {
		return zid;
	}
	public int getZidType() {
		return zidType;
	}
	public int getEnvironment() {
		return environment;
	}
	
	
	public boolean isNoOrgConfigured() {
		return noOrgConfigured;
	}
	public void setNoOrgConfigured(boolean noOrgConfigured) {
		this.noOrgConfigured = noOrgConfigured;
	}
	public boolean isAllOrgConfigured() {
		return allOrgConfigured;
	}
	public void setAllOrgConfigured(boolean allOrgConfigured) {
		this.allOrgConfigured = allOrgConfigured;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	/**
	 * Each value has the form service.id; returns the second dot-separated part of the first value
	 * whose service part matches ignoring case, so crm.1234 with service CRM gives 1234, or null
	 * when none matches.
	 */
	private static String getIDFromParameter(String[] splitableString, String serviceName) {
		if(Util.isValid(splitableString)) {
			for (String so : splitableString) {
				String[] split = so.split("\\.");
				String sName = split[0].toLowerCase();
				if (sName.equalsIgnoreCase(serviceName)) {
					return split[1];
				}
			}
		}
		return null;
	}
	/**
	 * This method is used to set organization details based on service
	 * 
	 * @return <serviceName,RequestOAuthOrgInfo>
	 * @throws IAMException
	 * @throws OAuthException
	 */
	public static Map<String, RequestOAuthOrgInfo> orgToOrgInfoDetail(List<OAuthScopeDetails> scopeDetails, long zuid, OAuthParams oauthparams) throws IAMException, OAuthException {
		boolean skiporgParam = Boolean.parseBoolean(oauthparams.getParameter("skiporg"));
		boolean skiporgProp = Boolean.parseBoolean(OAuth2Util.getClientPropertyValue(oauthparams.getOAuthClientObject(), AccountsInternalConst.OAuthClientPropertiesConstants.SKIP_ORG_PROMPT.getOAuthClientProperty()));
		ArrayList<String> servicesDone = new ArrayList<String>();
		Map<String, RequestOAuthOrgInfo> mapToOrgInfo = new HashMap<String, RequestOAuthOrgInfo>();

		// servicesDone ensures each service is handled once, even when several scopes belong to
		// it.
		for (OAuthScopeDetails details : scopeDetails) {
			String serviceName = details.getAppName();
			try {
				if (!servicesDone.contains(serviceName)) {
					String isOrgPromptEnabled = AppConfiguration.getConfiguration(serviceName, "enable.multiorg.prompt", "false");
					boolean skipApplicationCheck = Boolean.parseBoolean(oauthparams.getParameter("skipappl"));
					boolean isApplicationBasedService = !skipApplicationCheck && "true".equalsIgnoreCase(AppConfiguration.getConfiguration(serviceName, "enable.application.prompt", "false"));
					servicesDone.add(serviceName);
					// Services without org or application prompting get no entry unless the
					// request is an org OAuth request.
					if (!"true".equalsIgnoreCase(isOrgPromptEnabled) && !isApplicationBasedService && !oauthparams.isOrgOAuth()) {
						continue;
					}
					// The client property alone forces skipping; the skiporg parameter does so
					// only when the service's allow.skip.org setting, true by default, permits it.
					boolean skiporg = skiporgProp || (skiporgParam && "true".equalsIgnoreCase(AppConfiguration.getConfiguration(serviceName, "allow.skip.org", "true")));
					List<OAuthTokenOrgInfo> orgDetails = null;
					long soid = -1;
					int env = 0;
					// With skiporg, soid stays -1 and env stays 0, so all of the user's orgs are
					// considered.
					if (!skiporg) {
						String sodetails = getIDFromParameter(oauthparams.getParameterArray("soid"), serviceName);
						if (sodetails != null) {
							// A non-numeric id is not caught here, since only JSONException is
							// handled per service.
							soid = Long.parseLong(sodetails);
						}
						String envarr = getIDFromParameter(oauthparams.getParameterArray("env"), serviceName);
						// An explicit soid takes precedence, and env is ignored when both are
						// given for the service.
						if (envarr != null && soid == -1) {
							env = Integer.parseInt(envarr); //only orgs of the environment alone shown
						}
					}
					orgDetails = getOrgDetails(serviceName, zuid, soid, env, skiporg, oauthparams.isOrgOAuth());
					// An empty list means neither service orgs nor app accounts are enabled for
					// the service, so it gets no map entry.
					if (!orgDetails.isEmpty()) {
						RequestOAuthOrgInfo requestOrgInfo = new RequestOAuthOrgInfo(orgDetails,isApplicationBasedService);
						mapToOrgInfo.put(serviceName, requestOrgInfo);
					}
				}
			} catch (JSONException e) {
				LOGGER.log(Level.WARNING, "Exception while adding multiple org jsonArray", e);
			}
		}
		return mapToOrgInfo;
	}
	
	/**
	 * This method is used get Organization info of specific service
	 * @return List<OAuthTokenOrgInfo>
	 * @throws IAMException
	 * @throws OAuthException
	 */
	private static List<OAuthTokenOrgInfo> getOrgDetails(String serviceName, long zuid, long soid, int env, boolean skiporg, boolean isorgoauth) throws IAMException, OAuthException {
		List<OAuthTokenOrgInfo> orgInfo = new ArrayList<OAuthTokenOrgInfo>();
		//serviceorg allowed
		if ("single".equals(AppConfiguration.getConfiguration(serviceName, "soid.service", "false"))|| "multiple".equals(AppConfiguration.getConfiguration(serviceName, "soid.service", "false"))) {
			int serviceOrgType = CSUtil.getServiceOrgType(serviceName);
			// A specific soid yields at most that one org, and only when the user passes
			// isValidOrg.
			if(soid != -1) {
				ServiceOrg serviceorgDetail = Util.serviceOrgAPI.getServiceOrg(serviceOrgType, soid);
				if (serviceorgDetail != null && isValidOrg(serviceorgDetail, zuid, null, isorgoauth)) {
					OAuthTokenOrgInfo thisOrg = new OAuthTokenOrgInfo(serviceName, String.valueOf(serviceorgDetail.getZSOID()), OAuthToken.ZIDType.SERVICEORG.getZidTypeAsInt(), serviceorgDetail.getOrgName(), serviceorgDetail.getEnvironment());
					orgInfo.add(thisOrg);
				}
			} else {
				List<ServiceOrg> serviceorgDetails = Util.serviceOrgAPI.getServiceOrgs(serviceOrgType, zuid);
				if (serviceorgDetails != null) {
					for (ServiceOrg serviceOrg : serviceorgDetails) {
						// An env of 0 accepts every environment.
						if ((env == 0 || (serviceOrg.getEnvironment() == env)) && isValidOrg(serviceOrg, zuid, null, isorgoauth)) {
							// In skip mode one valid org is enough: a single all-orgs marker
							// replaces the list and the loop stops.
							if (skiporg) {
								OAuthTokenOrgInfo allOrg = new OAuthTokenOrgInfo();
								allOrg.setAllOrgConfigured(true);
								orgInfo.add(allOrg);
								break;
							}
							OAuthTokenOrgInfo thisOrg = new OAuthTokenOrgInfo(serviceName, String.valueOf(serviceOrg.getZSOID()), OAuthToken.ZIDType.SERVICEORG.getZidTypeAsInt(), serviceOrg.getOrgName(), serviceOrg.getEnvironment());
							orgInfo.add(thisOrg);
						}
					}
				}
			}
			// With no valid service org, a not-configured marker keeps the result non-empty, so
			// the caller still records the service.
			if (orgInfo.isEmpty()) { //no valid org found - serviceorg
				OAuthTokenOrgInfo noOrg = new OAuthTokenOrgInfo();
				noOrg.setNoOrgConfigured(true);
				orgInfo.add(noOrg);
			}
		}
		
		//appaccount allowed
		if ("true".equals(AppConfiguration.getConfiguration(serviceName, "appaccount.enabled", "false"))) {
			List<AppAccount> appAccount = Util.appAccountVOAPI.getAppAccounts(CSUtil.getAppAccountTypeByServiceName(serviceName), zuid);
			if (appAccount != null) {
				for (AppAccount appaccount : appAccount) {
					if ((env == 0 || (appaccount.getEnvironment() == env)) && isValidOrg(null, zuid, appaccount, isorgoauth)) {
						if (skiporg) {
							OAuthTokenOrgInfo allOrg = new OAuthTokenOrgInfo();
							allOrg.setAllOrgConfigured(true);
							orgInfo.add(allOrg);
							break;
						}
						OAuthTokenOrgInfo thisOrg = new OAuthTokenOrgInfo(serviceName, appaccount.getZaaid(), OAuthToken.ZIDType.APPACCOUNT.getZidTypeAsInt(), appaccount.getOrgName(), appaccount.getEnvironment());
						orgInfo.add(thisOrg);
					}
				}
			}
			// This check sees the whole list, so any entry from the service org branch prevents a
			// second not-configured marker.
			if (orgInfo.isEmpty()) { //no valid org found - appaccount
				OAuthTokenOrgInfo noOrg = new OAuthTokenOrgInfo();
				noOrg.setNoOrgConfigured(true);
				orgInfo.add(noOrg);
			}
		}
		return orgInfo;
	}
	
	/**
	 * Only orgs whose exposed type maps to an exposed OrgExposedTypes value qualify. The service
	 * org is read when it is non-null; otherwise the app account is read.
	 */
	public static boolean isValidOrg(ServiceOrg serviceorgDetail, long zuid, AppAccount appaccountDetail, boolean isorgoauth) throws IAMException {
		boolean isValid=false;
		//Only exposed orgs are considered
		int exposedtype = serviceorgDetail != null ? serviceorgDetail.isExposed() : appaccountDetail.isExposed();
		AccountsConstants.OrgExposedTypes is_exposed = AccountsConstants.OrgExposedTypes.getOrgExposedTypes(exposedtype);
		if(is_exposed!=null && is_exposed.getIsExposed()) {
			if (serviceorgDetail != null) {
				// A service org needs an active membership for the user, and for org OAuth the
				// member must also be an admin or moderator.
				ServiceOrgMember serviceorgmember = Util.serviceOrgAPI.getMember(serviceorgDetail.getOrgType(), serviceorgDetail.getZSOID(), zuid);
				if(serviceorgmember != null && serviceorgmember.isActive()) {
					if(isorgoauth) {
						 isValid = (serviceorgmember.isAdmin() || serviceorgmember.isModerator());
					} else
						isValid = true;
				}
			} else if (appaccountDetail != null) {
				// App accounts defer to the run-as validation for this user.
				isValid = Util.appAccountVOAPI.validateRunAsAppAccount(appaccountDetail.getOrgType(), Long.parseLong(appaccountDetail.getZaaid()), zuid);
			}			
		}
		return isValid;
	}
	
	/**
	 * This method is used to merge OrgInfo with scope details
	 * @return JSONObject
	 */
	public static JSONObject mergeScopeAndOrgInfo(Map<String, RequestOAuthOrgInfo> mapToOrgInfo, JSONObject scopejson) {
		// Updates scopejson in place and returns the same object; each map key is looked up in it
		// as a service object.
		if(!mapToOrgInfo.isEmpty()) {
			for (String serviceName : mapToOrgInfo.keySet()) {
				JSONObject servicejson = scopejson.getJSONObject(serviceName);
				RequestOAuthOrgInfo requestOAuthOrgInfo = mapToOrgInfo.get(serviceName);
				List<OAuthTokenOrgInfo> orgInfo = requestOAuthOrgInfo.getOrgInfo();
				if (requestOAuthOrgInfo.isApplicationBased()) {
					servicejson.put("applicationBased", true);
				}
				// The applicationBased flag is written even when there is no org list.
				if (orgInfo == null) {
					continue;
				}
				JSONObject orgsOfService = new JSONObject();
				for (OAuthTokenOrgInfo info : orgInfo) {
					if(info.isNoOrgConfigured()) { // no valid org exists
						orgsOfService.put("NOT_CONFIGURED", true);
					} else if(info.isAllOrgConfigured()) {
						orgsOfService.put("ALL_CONFIGURED", true);
					} else {
						// Real orgs are grouped under their environment number as a string key,
						// and accumulate appends to the existing array, so two env 1 orgs give
						// "1": [first, second].
						String envkey = Integer.toString(info.environment);
						if(orgsOfService.has(envkey)) {
							orgsOfService.accumulate(envkey, changeToJSONObject(info));
						} else {
							orgsOfService.put(envkey, new JSONArray().put(changeToJSONObject(info)));
						}
					}
				}
				servicejson.put("OrgInfo", orgsOfService);
			}			
		}
		return scopejson;
	}

	/**
	 * Writes the display name both raw and HTML-encoded; if building the object fails, it logs and
	 * returns null.
	 */
	private static JSONObject changeToJSONObject(OAuthTokenOrgInfo orgInfo) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("zid", orgInfo.getZid());
			jsonObj.put("zidType", orgInfo.getZidType());
			jsonObj.put("display_name", orgInfo.getDisplayName());
			jsonObj.put("enc_display_name", IAMEncoder.encodeHTML(orgInfo.getDisplayName()));
			return jsonObj;
		} catch (JSONException e) {
			LOGGER.log(Level.WARNING, "Exception while creating jsonObject ", e);
		}
		return null;
	}
}
