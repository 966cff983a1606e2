/*
 * Support code for moving user and organisation data between data centres. On export it reads
 * users, verified domains, auth domains, groups, app accounts and service orgs through proto
 * resource URIs, and turns each record into JSON with Representation.toJSONString.
 * getUserTicketData builds a map from ZUID to services and issues OAuth refresh tokens scoped to
 * those services. Helpers add or strip a location marker in emails and domains, and rewrite email
 * and domain rows by adding a copy before deleting the original. Remote zip payloads are fetched
 * with connectAndGetInputStream and unpacked by connectAndGetZipData. The class holds no mutable
 * state, only a logger and constants.
 */
package com.zoho.accounts.dcl;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.handler.GeoDCHandler;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.Representation;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DCMigrationUtil {

	static final Logger LOGGER = Logger.getLogger(DCMigrationUtil.class.getName());
	
	public static final String EDISCOVERY_SERVICE_NAME = "ZohoEDiscovery";
	public static final String EDISCOVERY_LEGAL_ADMIN = "EDiscoveryAdmin";
	/**
	 * Attribute set to true on the migration writes and deletes in this class: updateUserEmail,
	 * updateDomain and getAndDeleteMobileScreenNameData.
	 */
	public static final String USER_MIGRATION_DC_HEADER = "user-migration-across-dc";
	
	/**
	 * Each constant's name becomes the second path segment of the file names built below, so
	 * renaming a constant changes the storage path.
	 */
	public static enum DownloadType {
		userdata, zidmapping, td
	}
	
	public static enum DCMigrationAction {
		complete, revert, cleanup
	}
	
	/**
	 * Looks the user up by the old address, then POSTs a copy of the email row carrying the new id
	 * before deleting the old row, so a failed POST leaves the old address in place. A missing row
	 * or a null newEmail makes the call a no-op, and it still returns true; only exceptions signal
	 * failure.
	 */
	public static boolean updateUserEmail(String oldEmail, String newEmail) throws Exception {
		User user = Util.USERAPI.getUser(oldEmail);
		Long zuid = user.getZUID();
		String zaid = user.getZaid();
		AccountsProto.Account.User.UserEmail uem = Accounts.getUserEmailURI(zaid, zuid, oldEmail).GET();
		if(uem != null && newEmail != null) {
			AccountsProto.Account.User.UserEmail.Builder ueb = uem.toBuilder();
			ueb.setEmailId(newEmail);
			Accounts.getUserEmailURI(zaid, zuid).addAttribute("X--Ignore-ACL", "true").addAttribute(DCMigrationUtil.USER_MIGRATION_DC_HEADER, true).POST(ueb.build());
			RestProtoUtil.DELETE(Accounts.getUserEmailURI(zaid, zuid, oldEmail).addAttribute("X--Ignore-ACL", "true").addAttribute(USER_MIGRATION_DC_HEADER, true));
		}
		return true;
	}
	
	/**
	 * A null zaid is resolved by treating oldDomain as an account name. As with emails, the
	 * renamed copy is POSTed before the old domain row is deleted.
	 */
	public static void updateDomain(String zaid, String oldDomain, String newDomain) throws Exception {
		if(zaid == null) {
			zaid = RestProtoUtil.getZAIDFromAccountName(oldDomain);
		}
		if(zaid != null && oldDomain != null) {
			AccountsProto.Account.Domain domain = Accounts.getDomainURI(zaid, oldDomain).GET();
			AccountsProto.Account.Domain.Builder db = domain.toBuilder();
			db.setDomain(newDomain);
			Accounts.getDomainURI(zaid).addAttribute("X--Ignore-ACL", "true").addAttribute(DCMigrationUtil.USER_MIGRATION_DC_HEADER, true).POST(db.build());
			RestProtoUtil.DELETE(Accounts.getDomainURI(zaid, oldDomain).addAttribute(USER_MIGRATION_DC_HEADER, true));
		}
	}
	
	/**
	 * For orgId "123" this gives "userdcmigration/userdata/AaaServer/123.zip"; the two builders
	 * below differ only in the type segment and in a ".json" suffix.
	 */
	public static String getUserDataFileName(String orgId) {
		return new StringBuilder().append("userdcmigration/").append(DownloadType.userdata).append("/")
				.append("AaaServer").append("/").append(orgId).append(".zip").toString();
	}

	public static String getZidMappingFileName(String orgId) {
		return new StringBuilder().append("userdcmigration/").append(DownloadType.zidmapping).append("/")
				.append("AaaServer").append("/").append(orgId).append(".json").toString();
	}

	public static String getUserTicketFileName(String orgId) {
		return new StringBuilder().append("userdcmigration/").append(DownloadType.td).append("/")
				.append("AaaServer").append("/").append(orgId).append(".json").toString();
	}

	public static String getDLServerDomain()
	{
		String iamDLServerURL = AccountsConfiguration.getConfiguration("iam.dlserver.domain", "http://dlserver.example:8080");
		// The trailing slash is added here so callers can append path segments directly.
		return iamDLServerURL.endsWith("/") ? iamDLServerURL : iamDLServerURL + "/";
	}
	
	/**
	 * For orgId "42" and location "loc1" the result is the DL server domain followed by
	 * "fanoutmigrateusers/user/42/loc1".
	 */
	public static String getDLUserMigrateFanoutUrl(String location, String orgId)
	{
	        StringBuilder sb = new StringBuilder();
                sb.append(getDLServerDomain()).append("fanoutmigrateusers/").append("user/").append(orgId).append("/");//No I18n
                sb.append(location);
                return sb.toString();
	}

	/**
	 * getUserData returns null for closed users or users with nothing readable, and those are
	 * skipped, so the result can be shorter than the input. A non-numeric entry throws from
	 * getLong. The catch only rethrows.
	 */
	public static JSONArray getUsersData(JSONArray zuids) throws Exception
	{
		JSONArray userArray = new JSONArray();
		try
		{
			for(int i=0; i<zuids.length(); i++)
			{
				Long zuid = zuids.getLong(i);
				JSONObject userData = getUserData(zuid);
				if(userData!=null)
					userArray.put(userData);
				
			}
			return userArray;
		}
		catch(Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * Only open accounts are exported. The criteria limits the email sub-resource to verified
	 * addresses, and toUserWithSubResources fills in the rest of the sub-resources in two
	 * requests.
	 */
	public static JSONObject getUserData(Long zuid) throws Exception
	{
			User u = Util.USERAPI.getUser(zuid);
			String zaid = u.getZaid();
			if(!u.isClosed()) {
				Accounts.UserURI userUri = Accounts.getUserURI(zaid, zuid);
				AccountsProto.Account.User user = toUserWithSubResources(userUri.getQueryString()
						.setCriteria(new Criteria(Accounts.RESOURCE.USEREMAIL.IS_VERIFIED, true)).build());
				if (user != null) {
					AccountsProto.Account.User.Builder ub = user.toBuilder();
					//Remove mail ids belonging to blocked domains
					List<AccountsProto.Account.User.UserEmail> emails = ub.getUserEmailList();
					ub.clearUserEmail();
					for (AccountsProto.Account.User.UserEmail email : emails) {
						if(!DCLUtil.isBlockedEmailDomain(email.getEmailId())) {
							ub.addUserEmail(email);
						}
					}
					
					String s = Representation.toJSONString(ub.build());
					return new JSONObject(s);
				}
			}
		return null;
	}
	
	/**
	 * Fetches every auth domain of the account with the eight policy and settings sub-resources
	 * listed here. Returns null when GETS yields null, but an empty array when GETS yields no
	 * rows.
	 */
	public static JSONArray getAuthDomainData(String zid, String zidtype) throws Exception {
		List<String> list = new ArrayList<String>(8);
		Collections.addAll(list, Accounts.RESOURCE.AUTHDOMAINSIGNUP.table(), Accounts.RESOURCE.AUTHSECRET.table(), Accounts.RESOURCE.SAML.table(), Accounts.RESOURCE.AUTHORIZEDIP.table(), 
							Accounts.RESOURCE.PASSWORDPOLICY.table(), Accounts.RESOURCE.USERDOMAIN.table(), Accounts.RESOURCE.AUTHDOMAINPOLICY.table(), Accounts.RESOURCE.MFAPOLICY.table());				//No I18N
		// For a "personal" export the zid is a ZUID, so it is converted to that user's ZAID before
		// the URI is built.
		zid = "personal".equals(zidtype) ? RestProtoUtil.getZAIDFromZUID(zid) : zid;
		URI uri = Accounts.getAuthDomainURI(zid).setSubResources(list);
		AccountsProto.Account.AuthDomain ads[] = (AccountsProto.Account.AuthDomain[]) uri.GETS();
		if(ads != null) {
			JSONArray adsJ = new JSONArray();
			for(AccountsProto.Account.AuthDomain ad : ads) {
				JSONObject json = new JSONObject(Representation.toJSONString(ad));
				adsJ.put(json);
			}
			return adsJ;
		}
		return null;
	}
	
	/**
	 * Only verified domains are exported. A null GETS result gives null rather than an empty
	 * array.
	 */
	public static JSONArray getOrgDomainData(String zid) throws Exception {
		AccountsProto.Account.Domain domains[] = Accounts.getDomainURI(zid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.DOMAIN.IS_VERIFIED, true)).build().GETS();
		if(domains != null) {
			JSONArray domainsJ = new JSONArray();
			for(AccountsProto.Account.Domain domain : domains) {
				JSONObject json = new JSONObject(Representation.toJSONString(domain));
				domainsJ.put(json);
			}
			return domainsJ;
		}
		return null;
	}
	
	/**
	 * Groups are exported together with their members, properties and parent-group rows.
	 */
	public static JSONArray getGroupsData(String zid) throws Exception {
		List<String> list = new ArrayList<String>(3);
		Collections.addAll(list, Accounts.RESOURCE.GROUPMEMBER.table(), Accounts.RESOURCE.GROUPPROPERTIES.table(), Accounts.RESOURCE.PARENTGROUP.table());
		URI uri = Accounts.getGroupURI(zid).setSubResources(list);
		AccountsProto.Account.Group groups[] = (AccountsProto.Account.Group[]) uri.GETS();
		if(groups != null) {
			JSONArray groupsData = new JSONArray();
			for(AccountsProto.Account.Group group : groups) {
				JSONObject json = new JSONObject(Representation.toJSONString(group));
				groupsData.put(json);
			}
			return groupsData;
		}
		return null;
	}
	
	/**
	 * Request shape is {service: {zuid: [zaaid, ...]}}; every zaaid is fetched with all
	 * sub-resources through CSUtil. Member role ids are replaced by role names, because ids are
	 * specific to one DC. The import side can map the names back with getAppRoleMap(..., true).
	 * Returns null, not an empty array, when no account was found.
	 */
	public static JSONArray getAppAccountsData(JSONObject appAccountReqData) throws Exception {
		List<String> allZaaids = getAllZidsFromJson(appAccountReqData);
		JSONArray appAccountsA = new JSONArray();
		for(String zaaid : allZaaids) {
			AccountsProto.Account.AppAccount appAccount = (AccountsProto.Account.AppAccount) RestProtoUtil.GET(CSUtil.toAppAccURIWithAllSubResources(
					Accounts.getAppAccountURI(RestProtoUtil.getZAIDFromZAAID(zaaid), zaaid)));
			if(appAccount != null) {
				
				//Replace role ids of members with the service specific role names
				AccountsProto.Account.AppAccount.Builder aab = appAccount.toBuilder();
				List<AccountsProto.Account.AppAccount.AppAccountService> aases = aab.getAppAccountServiceList();
				aab.clearAppAccountService();
				for(AccountsProto.Account.AppAccount.AppAccountService aas : aases) {
					// One role lookup is made per service entry of each app account, and a role id
					// missing from the map yields a null lookup.
					Map<String, String> roleMap = getAppRoleMap(aas.getAppName(), false);
					AccountsProto.Account.AppAccount.AppAccountService.Builder aasb = aas.toBuilder();
					List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> mems = aas.getAccountMemberList();
					aasb.clearAccountMember();
					if(mems != null) {
						for(AccountsProto.Account.AppAccount.AppAccountService.AccountMember mem : mems) {
							AccountsProto.Account.AppAccount.AppAccountService.AccountMember.Builder memb = mem.toBuilder();
							memb.setZarid(roleMap.get(mem.getZarid()));
							aasb.addAccountMember(memb.build());
						}
					}
					aab.addAppAccountService(aasb.build());
				}
				
				JSONObject json = new JSONObject(Representation.toJSONString(aab.build()));
				appAccountsA.put(json);
			}
		}
		if(appAccountsA.length() > 0) {
			return appAccountsA;
		}
		return null;
	}
	
	/**
	 * Builds the lookup in either direction. For a role with zarid "R1" and name "Admin", export
	 * (isImport false) maps R1 to Admin and import maps Admin to R1. When two roles share a name,
	 * the later one overwrites the earlier on import.
	 */
	public static Map<String, String> getAppRoleMap(String servicename, boolean isImport) throws ResourceException {
		Map<String, String> roleMap = new HashMap<String, String>();
		AppResourceProto.App.Role roles[] = AppResource.getRoleURI(servicename).GETS();
		if(roles != null) {
			for(AppResourceProto.App.Role role : roles) {
				if(isImport) {
					roleMap.put(role.getRoleName(), role.getZarid());
				}
				else {
					roleMap.put(role.getZarid(), role.getRoleName());
				}
			}
		}
		return roleMap;
	}
	
	/**
	 * Request shape is {service: {zuid: [zsoid, ...]}}. Each zsoid yields one object with
	 * "servicename" and "serviceorgdata", plus "serviceorgdomains" when the domain query returns
	 * rows. The org type comes from the service name through AccountsConstants.ServiceOrgType.
	 */
	public static JSONArray getServiceOrgData(JSONObject serviceOrgReqData) throws Exception {
		JSONArray serviceorgA = new JSONArray();
		Iterator<String> itr = serviceOrgReqData.keys();
		while(itr.hasNext()) {
			String serviceName = itr.next();
			JSONObject zidvszsoids = serviceOrgReqData.getJSONObject(serviceName);
			Iterator<String> zuiditr = zidvszsoids.keys();
			while(zuiditr.hasNext()) {
				String zuid = zuiditr.next();
				JSONArray zsoids = zidvszsoids.getJSONArray(zuid);
				for(int i = 0; i < zsoids.length(); i++) {
					int sorgType = AccountsConstants.ServiceOrgType.getServiceOrgType(serviceName).getType();
					Long zsoid = zsoids.getLong(i);
					AccountsInternalProto.ServiceOrgType.ServiceOrg sorg = (AccountsInternalProto.ServiceOrgType.ServiceOrg) RestProtoUtil.GET(AccountsInternal.getServiceOrgURI(sorgType, zsoid)
							.addSubResource(AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.table())
							.addSubResource(AccountsInternal.RESOURCE.SERVICEORGMEMBER.table())
							.addSubResource(AccountsInternal.RESOURCE.SERVICEORGPROPERTIES.table())
							.addSubResource(AccountsInternal.RESOURCE.SERVICEORGADDRESS.table())
							.addSubResource(AccountsInternal.RESOURCE.SERVICEORGACCOUNTMAPPING.table()));
					JSONObject sorgjson = new JSONObject(Representation.toJSONString(sorg));
					JSONObject serviceorg = new JSONObject();
					serviceorg.put("servicename", serviceName);
					serviceorg.put("serviceorgdata", sorgjson);
					
					// Domains are not a sub-resource of the service org here. They are queried
					// separately on the type-level domain URI, filtered by ZSOID.
					AccountsInternalProto.ServiceOrgType.ServiceOrgDomain domains[] = (AccountsInternalProto.ServiceOrgType.ServiceOrgDomain[]) RestProtoUtil.GETS(AccountsInternal.getServiceOrgDomainURI(sorgType).getQueryString().setCriteria(new Criteria(AccountsInternal.RESOURCE.SERVICEORGDOMAIN.ZSOID, zsoid)).build());
					if(domains != null) {
						JSONArray domainsA = new JSONArray();
						for(AccountsInternalProto.ServiceOrgType.ServiceOrgDomain domain : domains) {
							JSONObject sorgdomain = new JSONObject(Representation.toJSONString(domain));
							domainsA.put(sorgdomain);
						}
						serviceorg.put("serviceorgdomains", domainsA);
					}
					serviceorgA.put(serviceorg);
				}
			}
		}
		if(serviceorgA.length() > 0) {
			return serviceorgA;
		}
		return null;
	}
	
	/**
	 * Output holds one refresh token per ZUID key, plus an optional "externaltickets" object of
	 * {lowercased service: {zuid: token}}. On import (isExport false), request ZUIDs are
	 * translated through zuidMapping to local users. The token is created for the local user but
	 * stored under the original ZUID, so the caller can match it to its request.
	 */
	public static JSONObject getUserTicketData(JSONObject reqJson, JSONObject zuidMapping, boolean isExport) throws Exception {
		JSONObject userTickets = new JSONObject();
		Map<String, List<String>> zuidVsServices = new HashMap<String, List<String>>();
		updateZuidVsServices(zuidVsServices, reqJson.optJSONObject("appaccount"));
		updateZuidVsServices(zuidVsServices, reqJson.optJSONObject("serviceorg"));
		
		// For a personal export the zid itself is the user; otherwise org-model services are
		// credited to the "admin" ZUID from the request.
		String adminZuid = "personal".equals(reqJson.getString("zidtype")) ? reqJson.getString("zid") : reqJson.getString("admin");
		JSONArray orgModelServices = reqJson.optJSONArray("orgmodelservices");
		if(orgModelServices != null) {
			if(!zuidVsServices.containsKey(adminZuid)) {
				zuidVsServices.put(adminZuid, new ArrayList<String>());
			}
			for(int i = 0; i < orgModelServices.length(); i++) {
				// These services are appended without the duplicate check that
				// updateZuidVsServices applies.
				zuidVsServices.get(adminZuid).add(orgModelServices.getString(i));
			}
		}
		
		Map<String, String> cServiceMap = null;
		// Expected format is comma-separated "service:scopeprefix" pairs. Every entry must contain
		// a colon, or parts[1] throws. Listed services get their scope under the mapped prefix
		// instead of their own name.
		String customConfig = AccountsConfiguration.getConfiguration("dcm.custom.services", "ZohoSitesSiteSpace:ZohoSites");
		if(IAMUtil.isValid(customConfig)) {
			cServiceMap = new HashMap<String, String>();
			String[] cservices = customConfig.split(","); //No I18N
			for (String cservice : cservices) {
				String[] parts = cservice.split(":"); //No I18N
				cServiceMap.put(parts[0], parts[1]);
			}
		}
		
		// Services that also need a token from their own client. The value is null when the
		// setting is absent, and then no external tokens are made.
		String externalTicketServices = AppConfiguration.getConfiguration(EDISCOVERY_SERVICE_NAME, "dcm.external.token.services", null);//No I18N
		List<String> es = null;
		if(Util.isValid(externalTicketServices)) {
			String[] etS = externalTicketServices.split(",");
			es = new ArrayList<String>();
			for(String s : etS) {
				es.add(s);
			}
		}
		
		Set<String> uniqueZuids = zuidVsServices.keySet();
		for(String zuid : uniqueZuids) {
			String oldzuid = zuid;
			if(!isExport) {
				// A ZUID absent from the mapping becomes an empty string; if IAMUtil.isValid
				// rejects it, the user is only logged below.
				zuid = zuidMapping.optString(zuid);
			}
			if (IAMUtil.isValid(zuid)) {
				User user = Util.USERAPI.getUser(Long.parseLong(zuid));
				if (canGenerateTicket(reqJson.getLong("zid"), user, isExport)) {
					StringBuilder scopeB = new StringBuilder();
					StringBuilder externalB = new StringBuilder();
					List<String> services = zuidVsServices.get(oldzuid);
					for(String service : services) {
						if(scopeB.length() > 0) {
							scopeB.append(","); //No I18N
						}
						// Example: service "S" with no mapping gives scope "S.DCMigration.ALL"; if
						// cServiceMap maps S to "T" it gives "T.DCMigration.ALL". Scopes are
						// joined with commas and split again below.
						if(cServiceMap != null && cServiceMap.get(service) != null) {
							scopeB.append(cServiceMap.get(service)+".DCMigration.ALL"); //No I18N
						}
						else {
							scopeB.append(service+".DCMigration.ALL"); //No I18N
						}
						if(es != null && es.contains(service)) {
							if(externalB.length() > 0) {
								externalB.append(","); //No I18N
							}
							externalB.append(service);
						}
					}
					if (scopeB.length() > 0) {
						String[] scopes = scopeB.toString().split(","); //No I18N
						String client_id = AppConfiguration.getConfiguration(EDISCOVERY_SERVICE_NAME,	"dc.migration.clientid", null); 
						// A single refresh token covers all scopes of the user. It is issued under
						// the client id configured for the EDiscovery app, with the user's ZAID.
						String oauthtoken = OAuth2Util.generateUserInternalRefreshToken(user, client_id, zuid, scopes, user.getZaid(), null, null);
						if(oauthtoken != null) {
							if(isExport) {
								userTickets.put(zuid, oauthtoken);
							}
							else {
								userTickets.put(oldzuid, oauthtoken);
							}
						}
						else {
							LOGGER.log(Level.WARNING, "Unable to generate oauth token for the user "+zuid); //No I18N
						}
					}
					if(externalB.length() > 0 && isExport) { // External tokens are generated only on export
						JSONObject externalTickets = userTickets.optJSONObject("externaltickets");
						if(externalTickets == null) {
							externalTickets = new JSONObject();
						}
						String [] externalS = externalB.toString().split(",");//No I18N
						for(String s : externalS) {
							// The client id key is built from the lowercased service name. For
							// service "Foo" the key is "foo.dc.migration.external.clientid", and
							// the token is requested for the user's contact email.
							String client_id = AppConfiguration.getConfiguration(EDISCOVERY_SERVICE_NAME, s.toLowerCase()+"."+"dc.migration.external.clientid", null);
							String externalOauthtoken = OAuth2Util.generateRefreshTokenForMigration(client_id, user.getContactEmail(), null, null);
							if(externalOauthtoken != null){
								JSONObject externalTicket = externalTickets.optJSONObject(s.toLowerCase());
								if(externalTicket == null) {
									externalTicket = new JSONObject();
								}
								externalTicket.put(zuid, externalOauthtoken);
								externalTickets.put(s.toLowerCase(), externalTicket);
							}
							else {
								LOGGER.log(Level.WARNING, "Unable to generate external oauth token for the user "+zuid); //No I18N
							}
						}
						// Stored back on every pass so a newly created object is kept. Note that
						// this key shares the top-level namespace with the ZUID keys.
						userTickets.put("externaltickets", externalTickets);
					}
				}
			}	
			else {
				LOGGER.log(Level.INFO, "User isn't imported properly. " + oldzuid); //No I18N
			}
		}
		return userTickets;
	}
	
	/**
	 * Null users never qualify. On import any existing user does. On export the user must have a
	 * ZOID of -1, belong to the exported org, or hold a confirmed email on one of that org's
	 * verified domains.
	 */
	private static boolean canGenerateTicket(Long zid, User user, boolean isExport) throws IAMException {
		if (user != null) { // On import any existing user qualifies
			if(!isExport) {
				return true;
			}
			if (user.getZOID() == -1L || zid == user.getZOID() || isVerifiedDomain(user, zid)) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isVerifiedDomain(User user, Long zid) throws IAMException {
		if(user != null && zid != null) {
			List<OrgDomain> ods = Util.ORGAPI.getAllOrgDomain(zid);
			if (ods != null) {
				List<UserEmail> emails = user.getConfirmedEmailIds();
				for (UserEmail email : emails) {
					String emailid = email.getEmailId();
					for (OrgDomain od : ods) {
						if (od.isVerified() && emailid.endsWith("@" + od.getDomainName())) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Merges a {service: {zuid: ...}} section into the map, creating a list per new ZUID. Each
	 * service is added at most once per ZUID. A null section is ignored, so optional request keys
	 * can be passed straight in.
	 */
	public static void updateZuidVsServices(Map<String, List<String>> zuidVsServices, JSONObject serviceVsZids) throws JSONException {
		if(serviceVsZids != null) {
			Iterator<String> itr = serviceVsZids.keys();
			while(itr.hasNext()) {
				String servicename = itr.next();
				JSONObject zuidvszids = serviceVsZids.getJSONObject(servicename);
				Iterator<String>zuiditr = zuidvszids.keys();
				while(zuiditr.hasNext()) {
					String zuid = zuiditr.next();
					if(!zuidVsServices.containsKey(zuid)) {
						zuidVsServices.put(zuid, new ArrayList<String>());
					}
					if(!zuidVsServices.get(zuid).contains(servicename)) {
						zuidVsServices.get(zuid).add(servicename);
					}
				}
			}
		}
	}
	
	/**
	 * Flattens every zaaid array under every service and ZUID into one list. Duplicates are kept,
	 * so a zaaid listed twice is fetched twice.
	 */
	public static List<String> getAllZidsFromJson(JSONObject appAccountReqdata) throws Exception {
		List<String> allZaaids = new ArrayList<String>();
		Iterator<String> itr = appAccountReqdata.keys();
		while(itr.hasNext()) {
			JSONObject zidvszaaids = appAccountReqdata.getJSONObject(itr.next());
			Iterator<String> zuiditr = zidvszaaids.keys();
			while(zuiditr.hasNext()) {
				String zuid = zuiditr.next();
				JSONArray zaaids = zidvszaaids.getJSONArray(zuid);
				for(int i = 0; i < zaaids.length(); i++) {
					allZaaids.add(zaaids.getString(i));
				}
			}
		}
		return allZaaids;
	}
   
	/**
	 * Reads the user in two GETs with different sub-resource lists, then merges the second result
	 * into the first with protobuf mergeFrom, so its repeated fields are appended and its set
	 * fields overwrite. The passed URI is mutated and ends up carrying the second list. If the
	 * first GET returns null, no second request is made.
	 */
	public static AccountsProto.Account.User toUserWithSubResources(URI userURI) throws IAMException {
		List<String> list = new ArrayList<String>();
		Collections.addAll(list, Accounts.RESOURCE.PASSWORD.table(), Accounts.RESOURCE.USERMOBILE.table(),Accounts.RESOURCE.PREFERENCE.table(), Accounts.RESOURCE.ADDRESS.table(),
												Accounts.RESOURCE.SECURITYQA.table(), Accounts.RESOURCE.USEREMAIL.table(), Accounts.RESOURCE.PROPERTIES.table(), Accounts.RESOURCE.RECOVERYCODE.table(),
												Accounts.RESOURCE.USERPHOTO.table(), Accounts.RESOURCE.APPPASSWORD.table());
		userURI.setSubResources(list);
		AccountsProto.Account.User user = (AccountsProto.Account.User) RestProtoUtil.GET(userURI);
		if (user != null) {
			// Empties the list in place so the same list can be refilled for the second request.
			list.removeAll(list);
			Collections.addAll(list, Accounts.RESOURCE.USERSERVICEDETAILS.table(), Accounts.RESOURCE.USERSERVICEPREFERENCE.table(), Accounts.RESOURCE.USERSYSTEMPROPERTIES.table(),
														Accounts.RESOURCE.USERACCOUNTSPROPERTIES.table(), Accounts.RESOURCE.USERAUTHORIZEDIP.table(), Accounts.RESOURCE.USERSECRETKEY.table(), Accounts.RESOURCE.USERCUSTOMFIELD.table());			
			userURI.setSubResources(list);
			user = user.toBuilder().mergeFrom(RestProtoUtil.<AccountsProto.Account.User>GET(userURI)).build();
		}
		return user;
	}
	
	/**
	 * Reads the user's mobile screen names matching status 1 and stores each as a JSON string, not
	 * an object, under "mscreenname". It then deletes them through the same criteria URI, even
	 * when none were found. Any exception from the read or the delete is logged and null is
	 * returned.
	 */
	public static JSONObject getAndDeleteMobileScreenNameData(Long zuid) {
		try {
			JSONObject mscreenNameData = new JSONObject();
			JSONArray mscreennamesJ = null;
			String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
			Accounts.MobileScreenNameURI msnuri = (Accounts.MobileScreenNameURI) Accounts.getMobileScreenNameURI(zaid, zuid)
					.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.MOBILESCREENNAME.USER_MOBILE_STATUS, 1)).build().addAttribute(USER_MIGRATION_DC_HEADER, true);
			AccountsProto.Account.User.MobileScreenName mscreennames[] = (AccountsProto.Account.User.MobileScreenName[]) RestProtoUtil.GETS(msnuri);
			if (mscreennames != null) {
				mscreennamesJ = new JSONArray();
				for (AccountsProto.Account.User.MobileScreenName msn : mscreennames) {
					mscreennamesJ.put(Representation.toJSONString(msn));
				}
				mscreenNameData.put("mscreenname", mscreennamesJ);
			}
			RestProtoUtil.DELETE(msnuri);
			return mscreenNameData;
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while getting screenname data for "+zuid, e);
		}
		return null;
	}
	
	/**
	 * The domain is the text after the first '@'. Without an '@', indexOf gives -1 and the whole
	 * string is compared as the domain.
	 */
	public static boolean isAlterDomain(String emailId, List<String> domainNames) {
		String domain = emailId.substring(emailId.indexOf("@") + 1);    // No I18N
		if(domainNames != null && domainNames.contains(domain)) {
			return true;
		}
		return false;
	}
	
	public static String alterEmail(String emailId, List<String> domainNames, String location, boolean addLoc, final JSONArray idChangedMails, final JSONArray domainChangedMails) {
		String newEmail = null;
		String domain = emailId.substring(emailId.indexOf("@") + 1);    // No I18N
		if(domainNames != null && domainNames.contains(domain)) {
			newEmail = changeEmailDomain(emailId, location, addLoc);
			if(domainChangedMails != null) {
				domainChangedMails.put(emailId);
			}
		}
		else {
			newEmail = changeEmailId(emailId, location, addLoc);
			if(idChangedMails != null) {
				idChangedMails.put(emailId);
			}
		}
		return newEmail;
	}
	
	public static String changeEmailId(String emailId, String location, boolean addLoc) {
		String changed = null;
		if(emailId != null && emailId.contains("@")) { //No I18N
			int index = emailId.indexOf("@"); //No I18N
			if(addLoc) {
				changed = emailId.substring(0, index)+"+"+location+emailId.substring(index);  //No I18N 
			}
			else if(emailId.contains("+"+location+"@")) {  //No I18N
				changed = emailId.substring(0, index - location.length() - 1)+emailId.substring(index);  //No I18N 
			}
		}
		return changed;
	}
	
	public static String changeEmailDomain(String emailId, String location, boolean addLoc) {
		String changed = null;
		if(emailId != null && emailId.contains("@")) { //No I18N
			int index = emailId.indexOf("@"); //No I18N
			if(addLoc) {
				changed = emailId.substring(0, index+1)+location+"."+emailId.substring(index+1);  //No I18N 
			}
			else if(emailId.contains("@"+location+".")) {  //No I18N
				changed = emailId.substring(0, index+1)+emailId.substring(index+location.length()+2);  //No I18N 
			}
		}
		return changed;
	}
	
	/**
	 * Same rule for a bare domain: "x.com" becomes "l1.x.com", and stripping removes the "l1."
	 * prefix. A missing prefix, or a null domain, gives null.
	 */
	public static String changeDomain(String domain, String location, boolean addLoc) {
		String changed = null;
		if(domain != null) {
			if(addLoc) {
				changed = location+"."+domain;
			}
			else if(domain.startsWith(location+".")) {
				changed = domain.substring(location.length()+1);
			}
		}
		return changed;
	}
	
	/**
	 * Collects the "domain" field of each element, as produced by getOrgDomainData. A null array
	 * gives null, and an element without the field throws JSONException.
	 */
	public static List<String> getOrgDomainNames(JSONArray domainsArray) throws JSONException {
		List<String> domainNames = null;
		if(domainsArray != null) {
			domainNames = new ArrayList<String>();
			for(int i=0;i<domainsArray.length();i++) {
				JSONObject domainj = domainsArray.getJSONObject(i);
				domainNames.add(domainj.getString("domain"));
			}
		}
		return domainNames;
	}
	
	/**
	 * An empty body yields null rather than an empty object. Line breaks are dropped while
	 * reading, which JSON tolerates between tokens.
	 */
	public static JSONObject getJSONPostBody(HttpServletRequest request) throws Exception {
		try {
			String json = getStringFromInputStream(request.getReader());
			JSONObject resp = null;
			if(json != null && !json.isEmpty()) {
				resp = new JSONObject(json);
			}
			return resp;
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	/**
	 * The reader is closed in finally even after a read failure; a failure while closing is only
	 * printed.
	 */
	private static String getStringFromInputStream(BufferedReader br) throws Exception {
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} 
		catch (IOException e) {
			throw e;
		} 
		finally {
			if (br != null) {
				try {
					br.close();
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Fetches with 3000 ms connect and read timeouts, no headers, no proxy and no URL validation.
	 * Only the first zip entry is read, and it is decoded with the platform default charset.
	 * Returns null when there is no entry or on IOException.
	 */
	public static String connectAndGetZipData(String url) {
		InputStream is = null;
		try {
			is = DCMigrationUtil.connectAndGetInputStream(url, 3000, null, null, false);
			// The default limit is 100*1024*1000 = 102,400,000 bytes.
			long maxSize = AccountsConfiguration.getConfigurationTyped("dcm.max.zip.size", 100*1024*1000L);
			long total = 0;
			int BUFFER_SIZE = 1024;
			ZipInputStream zis = new ZipInputStream(is);
			ZipEntry entry = zis.getNextEntry();
			if (entry != null) {
				byte[] buffer;
				int len;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				buffer = new byte[BUFFER_SIZE];
				while ((len = zis.read(buffer)) > 0) {
					// The check adds a full buffer size rather than len, so it trips once total +
					// 1024 exceeds the limit, even when the last chunk is shorter.
					// SecurityException is unchecked and escapes the IOException catch; the stream
					// is still closed in finally.
					if (total + BUFFER_SIZE > maxSize) {
						throw new SecurityException("FILE_BEING_UNZIPED_IS_TOO_BIG"); //No I18N
					}
					baos.write(buffer, 0, len);
					total += len;
				}
				return new String(baos.toByteArray());
			}
			return null;
		} 
		catch (IOException e) {
			LOGGER.log(Level.WARNING,"Exception while geting from inputstream ",e);
		}
		finally {
			try {
				if (is != null) {
					is.close();
				}
			}
			catch (IOException ioe) {
				LOGGER.log(Level.FINE, null, ioe);
			}
		}
		return null;
	}

	/**
	 * The caller owns the returned stream and must close it. When checkForSSRF is set, the URL
	 * must pass CSUtil.validateURL, or null is returned before any connection is made.
	 */
	public static InputStream connectAndGetInputStream(String url, int timeout, Map<String, String> headers, Proxy proxy, boolean checkForSSRF) throws IOException { // No I18n
		InputStream is = null;
		URL conURL = new URL(url);
		HttpURLConnection urlConnection = null;

		if (checkForSSRF && !CSUtil.validateURL(conURL)) {
			LOGGER.log(Level.SEVERE, "SSRF attack..." + url); // No I18N
			return null;
		}
		if (proxy == null) {
			urlConnection = (HttpURLConnection) conURL.openConnection();
		}
		else {
			urlConnection = (HttpURLConnection) conURL.openConnection(proxy);
		}
		urlConnection.setConnectTimeout(timeout);
		urlConnection.setReadTimeout(timeout);
		if (headers != null && !headers.isEmpty()) {
			Set<Map.Entry<String, String>> entrySet = headers.entrySet();
			for (Map.Entry<String, String> entry : entrySet) {
				urlConnection.addRequestProperty(entry.getKey(), entry.getValue());
			}
		}
		if (checkForSSRF) {
			// Redirects are turned off only in checked mode, so a redirect cannot lead to a target
			// that was never validated.
			urlConnection.setInstanceFollowRedirects(false);
		}
		urlConnection.connect();
		// Only 2xx codes (200 to 299) give the normal body. Other codes return the error stream,
		// so a caller cannot tell success from the returned stream alone.
		if (urlConnection.getResponseCode() >= 200 && urlConnection.getResponseCode() < 300) {
			is = urlConnection.getInputStream();
		}
		else {
			is = urlConnection.getErrorStream();
		}
		return is;
	}
	
	/**
	 * If GeoDCHandler is disabled this always returns true. Otherwise the email is rewritten with
	 * alterEmail, using locSuffix and addLoc and recording nothing, and the handler's location for
	 * that address is compared case-insensitively with migLoc. An unknown location gives false.
	 */
	public static boolean isMigrated(String emailId, List<String> domainNames, String locSuffix, String migLoc, boolean addLoc) {
		if(!GeoDCHandler.isGeoDCHandlerEnabled()) { //If the handler is disabled then it's always migrated.
			return true;
		}
		SystemResourceProto.DCLocation userMigLoc = GeoDCHandler.getUserLocation(alterEmail(emailId, domainNames, locSuffix, addLoc, null, null));
		if(userMigLoc != null && userMigLoc.getLocation().equalsIgnoreCase(migLoc)) {
			return true;
		}
		return false;
	}
}
