/*
 * Static helpers that connect a vertical solution to IAM app accounts and to the platform's HTTP
 * endpoints. They create app accounts, add, remove and re-role members, read and write app-account
 * configuration properties, resolve the ZAID behind a request host, and mint OAuth tokens. Most
 * IAM calls first resolve the service name with getCurrentServiceName and map it to a service org
 * type. Per-thread state lives in two ThreadLocal caches that callers set and
 * clearThreadLocalCache resets. ROLE_MAP caches role ids, and solutionProperty supplies the
 * platformUrl and subdomain values that the URL-building methods read. Failures are mostly logged
 * and turned into null, false, "" or -1 rather than thrown.
 */
package com.zoho.zplatform;

import com.adventnet.iam.AppAccountAPI;
import com.adventnet.iam.ClientPortalAPI;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OAuthAPI;
import com.adventnet.iam.OAuthToken;
import com.adventnet.iam.User;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import org.apache.commons.lang3.StringUtils;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.resource.ResourceException;
import com.zoho.sas.container.AppResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.json.JSONException;
import org.json.JSONObject;

public class SolutionUtil
{

	private static final Logger LOGGER = Logger.getLogger(SolutionUtil.class.getName());
	/**
	 * Per-thread holders for the current solution account and member. A pooled thread keeps its
	 * value into the next request unless clearThreadLocalCache runs, so a later request on that
	 * thread would see the earlier account.
	 */
	private static final ThreadLocal<SolutionAccount> CURRENT_SOLUTION_ACCOUNT_CACHE = new ThreadLocal<SolutionAccount>();
	private static final ThreadLocal<SolutionAccountMember> CURRENT_SOLUTION_ACCOUNT_MEMBER_CACHE = new ThreadLocal<SolutionAccountMember>();
	/**
	 * Role name to role id (zarid) cache shared by all threads. getroleId fills it only when it
	 * has to create a role; existing roles it finds are not stored here.
	 */
	public static final Map<String, String> ROLE_MAP = new HashMap<String, String>();
	/**
	 * Starts null and is assigned outside this class. getPaymentURL, getAppInfoByZAAID,
	 * getUsersPageLink and fetchAppInfoFromPlatform read its subdomain and platformUrl keys, so it
	 * has to be assigned before they run.
	 */
	public static Properties solutionProperty = null;
	/**
	 * Selectors for fetchAppInfoFromPlatform; each picks a different platform endpoint.
	 */
	public static final int FETCH_ZAID = 1;
	public static final int FETCH_APP_INFO = 2;
	public static final int FETCH_PARTNER_INFO_FOR_SOLUTION = 3;
	/**
	 * Maps the int method codes below to HttpClient method class names; getResponse loads the
	 * class by this name, so a code missing here makes Class.forName fail and the request returns
	 * "".
	 */
	public static final HashMap<Integer, String> HTTP_METHOD_MAP = new HashMap<Integer, String>();
	/**
	 * Maps upper-case action keys to the names of handler methods.
	 */
	public static final HashMap<String, String> METHOD_ACTION_MAP = new HashMap<String, String>();
	public static PostMethod post = null;
	public static GetMethod get = null;
	public static PutMethod put = null;
	public static DeleteMethod delete = null;
	/**
	 * Method codes accepted by getResponse; POST and PUT take the entity-enclosing path, GET and
	 * DELETE the plain one.
	 */
	public static final int POST = 1;
	public static final int PUT = 2;
	public static final int DELETE = 3;
	public static final int GET = 4;

	/**
	 * Filled once at class load, before any method can read the maps.
	 */
	static
	{
		HTTP_METHOD_MAP.put(POST, PostMethod.class.getName());
		HTTP_METHOD_MAP.put(PUT, PutMethod.class.getName());
		HTTP_METHOD_MAP.put(DELETE, DeleteMethod.class.getName());
		HTTP_METHOD_MAP.put(GET, GetMethod.class.getName());

		METHOD_ACTION_MAP.put("ACCOUNT", "createAccount");
		METHOD_ACTION_MAP.put("MEMBER", "manageUser");
		METHOD_ACTION_MAP.put("SUBSCRIPTION", "handleSubscriptionChange");
		METHOD_ACTION_MAP.put("MEMSTATUS", "updateMemberStatus");
		METHOD_ACTION_MAP.put("PUBLISH", "publish");
		METHOD_ACTION_MAP.put("COPYPARTNERTOSOLUTION", "copyFromPartnerToSolution");
	}

	public enum UserType
	{
		CLIENT_USER, NORMAL_USER, INVALID_USER
	}

	public enum Operation
	{
		CREATE, READ, UPDATE, DELETE
	}

	public static void clearThreadLocalCache()
	{
		// Setting null rather than removing still makes both getters report nothing for the next
		// request on this thread.
		CURRENT_SOLUTION_ACCOUNT_CACHE.set(null);
		CURRENT_SOLUTION_ACCOUNT_MEMBER_CACHE.set(null);
	}

	public static Boolean isClientUser()
	{
		// Checks the user signed in on the current IAM request.
		return isClientUser(IAMUtil.getCurrentUser().getZUID());
	}

	public static Boolean isClientUser(long zuid)
	{
		try
		{
			// Any failure, including an unknown zuid, ends in the catch and is reported as not a
			// client user.
			return IAMProxy.getInstance().getUserAPI().getUser(zuid).isClientPortalUser();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error occurred while checking for client user", e);
			return false;
		}
	}

	/**
	 * Method adds the user to the app account with the role of the given name
	 */
	public static Boolean addAppAccountMember(Long zsoid, Long zuid, String role)
	{
		try
		{
			// May create the role in IAM if it does not exist yet; see getroleId.
			String zarid = getroleId(role);
			LOGGER.log(Level.INFO, "Role ID:" + zarid);
			AccountsProto.Account.AppAccount.AppAccountService.AccountMember accountmember = AccountsProto.Account.AppAccount.AppAccountService.AccountMember.newBuilder().setZid(zuid + "").setZarid(zarid).build();
			String servicename = getCurrentServiceName();
			// The service org type is derived from the service name on every call, so both come
			// from the same getCurrentServiceName value.
			return getAppAccountAPI().addAccountMember(AccountsConstants.ServiceOrgType.getServiceOrgType(servicename).getType(), zsoid, servicename, accountmember);

		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error while adding member:", e);
			return false;
		}

	}

	//Reads the service name from the system properties, falling back to the app resources.
	public static String getCurrentServiceName()
	{
		// A JVM system property takes precedence; the app resources value is used only when the
		// property is absent.
		String servicename = System.getProperty("service.name");
		if (servicename == null)
		{
			servicename = AppResources.getProperty("service.name");
		}
		return servicename;

	}

	/**
	 * Creates an app account under the ZAID of the current request and makes the thread's current
	 * member its SuperAdmin. Both the request ZAID and the cached member must be present,
	 * otherwise null is returned and nothing is created. After the POST it adds the member and
	 * sets the "source" property to "Platform"; failures in those two steps are only logged, so a
	 * returned zaaid does not prove the member was added.
	 */
	public static Long createAppAccount(String displayName, String screenName) throws ResourceException
	{
		String zaid = getZAIDFromRequest();
		SolutionAccountMember sAccMem = getCurrentSolutionAccountMember();
		String serviceName = getCurrentServiceName();
		LOGGER.log(Level.INFO, "servicename is :" + serviceName);
		if (sAccMem != null && zaid != null)
		{
			LOGGER.log(Level.INFO, "Gonna create appacc");
			long zuid = sAccMem.getZuid();
			LOGGER.log(Level.INFO, "Zuid value:" + zuid);
			AccountsProto.Account.AppAccount.Builder b = AccountsProto.Account.AppAccount.newBuilder().setAppName(serviceName).setDisplayName(displayName).setDescription("Vertical Solution for " + serviceName);
			if (screenName != null)
			{
				b.setScreenName(screenName);
			}
			// POST creates the account and GET reads the created resource back to learn its zaaid;
			// a ResourceException here propagates to the caller.
			String zaaid = Accounts.getAppAccountURI(zaid).POST(b.build()).GET().getZaaid();

			// This fetch only feeds the log; its exception is swallowed so account creation still
			// continues.
			try
			{
				AccountsProto.Account.AppAccount appAcc = getAppAccountAPI().getAppAccount(AccountsConstants.ServiceOrgType.getServiceOrgType(serviceName).getType(), Long.valueOf(zaaid));
				LOGGER.log(Level.INFO, "AppAcc : " + appAcc);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.INFO, "Exception while fetching appAcc");
			}
			boolean isAdded = addAppAccountMember(Long.valueOf(zaaid), zuid, "SuperAdmin");
			LOGGER.log(Level.INFO, "Is admin added :" + isAdded);
			updateAppAccountProperty(Long.valueOf(zaaid), "source", "Platform");
			return Long.valueOf(zaaid);
		}
		else
		{
			return null;
		}
	}

	public static String getPaymentURL(Long zaaid)
	{
		try
		{
			if (zaaid == null)
			{
				return null;
			}
			if (!SolutionUtil.isAppAccount(zaaid.toString()))
			{
				LOGGER.log(Level.SEVERE, "Incorrect zaaid. Please check");
				return null;
			}
			Long zaid = SolutionUtil.getZAIDForZAAID(zaaid);

			HashMap<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("appDomain", zaid.toString());

			String resp = SolutionUtil.fetchAppInfoFromPlatform(SolutionUtil.FETCH_ZAID, paramsMap);
			// fetchAppInfoFromPlatform returns "" on failure, so an empty response is treated as a
			// lookup failure.
			if (!StringUtil.isNotEmpty(resp))
			{
				LOGGER.log(Level.SEVERE, "Resp empty from platform");
				return null;
			}
			JSONObject json = new JSONObject(resp);
			JSONObject respJson = json.getJSONObject("response");
			String domain = respJson.getString("appdomain");
			String subdomain = SolutionUtil.solutionProperty.getProperty("subdomain");
			String paymentUrl = "https://" + domain + "." + subdomain + "/crm/subscription/pricingPage.do";
			return paymentUrl;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while fetching payment url", e);
			return null;
		}
	}

	/**
	 * Makes two platform calls. The first resolves the app domain from the ZAID, exactly as
	 * getPaymentURL does. The second sends the same map, still holding appDomain, plus appUrl and
	 * type=url, and its raw response string is returned.
	 */
	public static String getAppInfoByZAAID(Long zaaid)
	{
		try
		{
			if (zaaid == null)
			{
				return null;
			}
			if (!SolutionUtil.isAppAccount(zaaid.toString()))
			{
				LOGGER.log(Level.SEVERE, "Incorrect zaaid. Please check");
				return null;
			}
			Long zaid = SolutionUtil.getZAIDForZAAID(zaaid);

			HashMap<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("appDomain", zaid.toString());

			String resp = SolutionUtil.fetchAppInfoFromPlatform(SolutionUtil.FETCH_ZAID, paramsMap);
			if (!StringUtil.isNotEmpty(resp))
			{
				LOGGER.log(Level.SEVERE, "Resp empty from platform");
				return null;
			}
			JSONObject json = new JSONObject(resp);
			JSONObject respJson = json.getJSONObject("response");
			String domain = respJson.getString("appdomain");
			String subdomain = SolutionUtil.solutionProperty.getProperty("subdomain");
			String appUrl = domain + "." + subdomain;
			// The appUrl has no scheme, e.g. "acme.example.com".
			paramsMap.put("appUrl", appUrl);
			paramsMap.put("type", "url");

			return SolutionUtil.fetchAppInfoFromPlatform(SolutionUtil.FETCH_APP_INFO, paramsMap);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while fetching app info with zuid", e);
			return null;
		}
	}

	/**
	 * Method will return list of appaccounts related to the user.
	 * 
	 * @param zuid is the input for fetching appaccounts list
	 * @return it returns appaccounts of specific user
	 */
	public static List<AccountsProto.Account.AppAccount> getAllAppAccounts(long zuid)
	{
		try
		{
			String service = getCurrentServiceName();
			LOGGER.log(Level.INFO, "Service name is : " + service);

			// Returns the IAM list as is; null means the lookup failed.
			List<AccountsProto.Account.AppAccount> appAccount = getAppAccountAPI().getAllAppAccountsForService(AccountsConstants.ServiceOrgType.getServiceOrgType(service).getType(), service, zuid);
			LOGGER.log(Level.INFO, "appAccount list : " + appAccount);
			return appAccount;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while fetching appAccounts for a service");
			return null;
		}
	}

	public static String getZAAIDForZuid(Long zuid)
	{
		List<AccountsProto.Account.AppAccount> appAccountsList = SolutionUtil.getAllAppAccounts(zuid);
		if (appAccountsList != null)
		{
			// Only the first app account in the returned list is used.
			return appAccountsList.get(0).getZaaid();
		}
		return null;
	}

	/**
	 * Method gets the non-admin members of the organization that the solution handler does not already know,
	 * each holding zuid, fname and Email Address.
	 * 
	 * @param soid takes the zaaid of corresponding organization.
	 * @return list of the org members.
	 */
	public static ArrayList<HashMap<String, String>> getMembersToListInAddUser(Long soid)
	{
		ArrayList<HashMap<String, String>> emailIds = new ArrayList<HashMap<String, String>>();
		try
		{
			// SuperAdmin members are left out of the result by comparing role ids against this
			// one.
			String adminRoleId = getroleId("SuperAdmin");
			if (soid != null)
			{
				List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> accountMembers = getAppAccountMembers(soid);
				// Sized to all members, but admin slots are skipped, so those positions stay null.
				Long zuidList[] = new Long[accountMembers.size()];
				for (int i = 0; i < accountMembers.size(); i++)
				{
					AccountsProto.Account.AppAccount.AppAccountService.AccountMember accMem = accountMembers.get(i);
					String roleId = accMem.getZarid();
					if (!adminRoleId.equals(roleId))
					{
						zuidList[i] = Long.parseLong(accMem.getZid());
					}
				}
				// Every remaining user is fetched in one batch call.
				List<User> userList = IAMProxy.getInstance().getUserAPI().getUsers(zuidList);
				for (int j = 0; j < userList.size(); j++)
				{
					HashMap<String, String> info = new HashMap<String, String>();
					User user = userList.get(j);
					String email = user.getPrimaryEmail();
					try
					{
						// The handler class name comes from app resources and is instantiated by
						// reflection for every user in the loop.
						String className = AppResources.getProperty("vertical.solution.handler").trim();

						SolutionHandler solHandler = (SolutionHandler) Class.forName(className).newInstance();
						boolean isExist = solHandler.checkUserExists(email, soid.toString());
						if (isExist)
						{
							// Users the handler already knows in this organization are not offered
							// again.
							continue;
						}
					}
					catch (Exception e)
					{
						// Any failure in loading or calling the handler also skips the user, so a
						// broken handler configuration yields an empty list instead of an error.
						continue;
					}
					info.put("email", user.getPrimaryEmail());
					info.put("zuid", String.valueOf(user.getZUID()));
					// The first name is HTML-encoded before it goes into the map; the email is
					// stored as returned.
					info.put("fname", IAMEncoder.safeEncodeHTML(user.getFirstName()));
					emailIds.add(info);
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while fetching users to list");
		}
		return emailIds;
	}

	/**
	 * Method updates the inactive property of the app account and closes its service.
	 */

	public static boolean disableAppAccountService(long zaaid, int status)
	{
		try
		{
			// Status 1 stores inactive "-1" and any other status stores "1". The service is closed
			// afterwards in both cases, and the method returns the result of that close call.
			if (status == 1)
			{
				updateAppAccountProperty(zaaid, "inactive", "-1");
			}
			else
			{
				updateAppAccountProperty(zaaid, "inactive", "1");
			}

			String servicename = getCurrentServiceName();
			return getAppAccountAPI().closeAppAccountService(AccountsConstants.ServiceOrgType.getServiceOrgType(servicename).getType(), zaaid, servicename);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static String getZUIDbyEmail(String email)
	{
		// The zaaid comes from the thread's current solution account; without one, null is
		// returned.
		SolutionAccount sAccount = SolutionUtil.getCurrentSolutionAccount();
		if (sAccount != null)
		{
			String soid = String.valueOf(sAccount.getZSOID());
			return getZUIDbyEmail(email, soid);
		}
		return null;
	}

	public static String getUsersPageLink()
	{
		String url = null;
		HttpServletRequest req = IAMUtil.getCurrentRequest();
		if (req != null)
		{
			String reqUrl = req.getServerName();
			// Takes the first label of the request host, e.g. "acme.host.com" gives "acme", and
			// combines it with the configured subdomain. There is no current request outside a
			// request thread, and then null is returned.
			String domain = reqUrl.split("\\.")[0];
			String subdomain = SolutionUtil.solutionProperty.getProperty("subdomain");
			url = "https://" + domain + "." + subdomain + "/crm/settings/users";
		}
		return url;
	}

	/**
	 * Method will get the zuid of the client portal user with the given email
	 */
	public static String getZUIDbyEmail(String email, String zaaid)
	{
		try
		{
			// A non-numeric zaaid or a failed ZAID lookup ends in the catch and returns null.
			Long zaid = SolutionUtil.getZAIDForZAAID(Long.parseLong(zaaid));
			// The user is looked up inside the client portal identified by the ZAID, so only
			// portal users are found.
			User user = IAMProxy.getInstance().getClientPortalAPI(zaid.toString()).getUser(zaid.toString(), email);
			if (user == null)
			{
				return null;
			}
			return String.valueOf(user.getZUID());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error occurred while fetching user by email", e);
			return null;
		}
	}

	/**
	 * Method will get the particular org member by giving zaaid and zuid of corresponding user
	 * 
	 * @param zaaid
	 * @param zuid
	 * @return accountMember which holds the info of the members
	 */
	public static AccountsProto.Account.AppAccount.AppAccountService.AccountMember getAppAccountMember(Long zaaid, Long zuid)
	{
		try
		{
			String servicename = getCurrentServiceName();
			return getAppAccountAPI().getAccountMember(AccountsConstants.ServiceOrgType.getServiceOrgType(servicename).getType(), zaaid, zuid, servicename);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error in getAppAccountMember", e);
			return null;
		}
	}

	/**
	 * Method will get both active and inactive members in a login organiztion
	 * 
	 * @param zaaid
	 * @return list of active and inactive accountmember
	 */
	public static List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> getAppAccountMembers(Long zaaid)
	{
		List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> members = new ArrayList<AccountsProto.Account.AppAccount.AppAccountService.AccountMember>();
		// -1 marks a failed count; in that case the empty list is returned without fetching
		// members.
		int count = getMemberCount(zaaid);
		String serviceName = getCurrentServiceName();
		if (count != -1)
		{
			try
			{
				// The two fetches differ only in the status argument, 1 then 0, the same values
				// getMemberCount counts with. The last argument is the combined count, recomputed
				// for each call. For example, 3 active and 2 inactive members give 5 for both
				// fetches.
				List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> activeMembers = getAppAccountAPI().getAccountMembers(AccountsConstants.ServiceOrgType.getServiceOrgType(serviceName).getType(), zaaid, serviceName, 1, 1, getMemberCount(zaaid));
				List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> inactiveMembers = getAppAccountAPI().getAccountMembers(AccountsConstants.ServiceOrgType.getServiceOrgType(serviceName).getType(), zaaid, serviceName, 0, 1, getMemberCount(zaaid));
				if (activeMembers != null)
				{
					members.addAll(activeMembers);
				}
				if (inactiveMembers != null)
				{
					members.addAll(inactiveMembers);
				}
				return members;
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Error occurred while fetching  app account members. Exception : ", e);
			}
		}

		return members;
	}

	public static boolean updateMemberStatus(Long zaaid, Long zuid, boolean status)
	{
		boolean memberstatus = false;
		String servicename = getCurrentServiceName();
		try
		{
			// The boolean is sent to IAM as 1 for true and 0 for false.
			int memStatus = status ? 1 : 0;
			memberstatus = getAppAccountAPI().changeAccountMemberStatus(AccountsConstants.ServiceOrgType.getServiceOrgType(servicename).getType(), zaaid, zuid, servicename, memStatus);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error occurred while fetching  app account member count. Exception : ", e);
		}
		return memberstatus;

	}

	public static int getMemberCount(Long zaaid)
	{
		try
		{
			String serviceName = getCurrentServiceName();
			// Adds the counts for status 1 and status 0; for example, 4 and 1 give 5. The long sum
			// is narrowed to int, and -1 is returned on any failure.
			long activecount = getAppAccountAPI().getAccountMemeberCount(AccountsConstants.ServiceOrgType.getServiceOrgType(serviceName).getType(), zaaid, serviceName, 1);
			long inactivecount = getAppAccountAPI().getAccountMemeberCount(AccountsConstants.ServiceOrgType.getServiceOrgType(serviceName).getType(), zaaid, serviceName, 0);
			return (int) (activecount + inactivecount);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error occurred while fetching  app account member count. Exception : ", e);
		}
		return -1;
	}

	/**
	 * Resolves the ZAID for a request and caches it on the request attribute "ZAID", so later
	 * calls in the same request skip the HTTP lookup. Only host names containing the checked
	 * marker are resolved, by sending their first label as appDomain to the platform. A missing
	 * request, another host, an empty response or unparsable JSON all give null.
	 */
	public static String getZAIDFromRequest(HttpServletRequest req)
	{
		String zaid = null;
		if (req != null)
		{
			zaid = (String) req.getAttribute("ZAID");
			if (zaid == null)
			{

				HashMap paramsMap = new HashMap();
				String servername = req.getServerName();
				if (servername.contains("zohoplatform."))
				{
					StringTokenizer st = new StringTokenizer(servername, ".");
					LOGGER.log(Level.INFO, "Servername : " + servername);
					// For "shop.<marker>..." the first token "shop" is the app domain; the second
					// token is read and discarded.
					String appDomain = st.nextToken();
					st.nextToken();
					paramsMap.put("appDomain", appDomain);
					LOGGER.log(Level.INFO, "appDomain : " + appDomain);
					String resp = SolutionUtil.fetchAppInfoFromPlatform(SolutionUtil.FETCH_ZAID, paramsMap);
					if (!StringUtils.isEmpty(resp))
					{

						try
						{
							JSONObject json = new JSONObject(resp);
							json = json.getJSONObject("response");
							LOGGER.log(Level.INFO, "json : " + json);
							// optString gives "" when the key is missing, and that "" is cached on
							// the request as well.
							zaid = json.optString("zaid");
							req.setAttribute("ZAID", zaid);
							return zaid;
						}
						catch (JSONException e)
						{
							LOGGER.log(Level.SEVERE, "JSON Exceptio occurred while fetching zaid");

						}
					}
				}
			}
		}
		return zaid;
	}

	public static String getZAIDFromRequest()
	{
		// Uses the request bound to the current IAM thread; without one, null is returned.
		HttpServletRequest req = IAMUtil.getCurrentRequest();
		return getZAIDFromRequest(req);
	}

	public static AccountsProto.Account.AppAccount getAppAccountByScreenName(String screenName)
	{
		try
		{
			// Screen names are looked up only within the ZAID of the current request.
			String zaid = getZAIDFromRequest();
			if (zaid == null)
			{
				return null;
			}

			String serviceName = getCurrentServiceName();
			return getAppAccountAPI().getAppAccountByScreenName(AccountsConstants.ServiceOrgType.getServiceOrgType(serviceName).getType(), Long.valueOf(zaid), serviceName, screenName);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error occurred while fetching appAccount by screenname");
			return null;
		}
	}

	/**
	 * Method will remove/delete the corresponding user under current organization by giving zuid of that user
	 * 
	 * @param sAccount the organization the user belongs to
	 * @param zuid the user to remove
	 * @return whether the user was removed
	 */

	public static Boolean removeAccountMember(SolutionAccount sAccount, long zuid)
	{
		try
		{
			LOGGER.log(Level.INFO, "--------------- removeUser under app account ------------- : ");
			String serviceName = getCurrentServiceName();
			// A null account fails here, is caught, and is reported as false.
			return getAppAccountAPI().removeAccountMember(AccountsConstants.ServiceOrgType.getServiceOrgType(serviceName).getType(), sAccount.getZSOID(), zuid, serviceName);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error occurred while removing user under app account. Exception : ", e);
			return false;
		}
	}

	public static AppAccountAPI getAppAccountAPI()
	{
		// Many of the methods above reach IAM through this accessor; a few call IAMProxy directly
		// instead.
		return IAMProxy.getInstance().getAppAccountAPI();
	}

	public static void setCurrentSolutionAccount(SolutionAccount sAccount)
	{
		CURRENT_SOLUTION_ACCOUNT_CACHE.set(sAccount);
	}

	public static void setCurrentSolutionAccountMember(SolutionAccountMember sAccountMem)
	{
		// getCurrentSolutionAccountMember has no fallback, so createAppAccount and isUserAllowed
		// depend on this having been set for the request.
		CURRENT_SOLUTION_ACCOUNT_MEMBER_CACHE.set(sAccountMem);
	}

	public static SolutionAccountMember getCurrentSolutionAccountMember()
	{
		return CURRENT_SOLUTION_ACCOUNT_MEMBER_CACHE.get();
	}

	/**
	 * Returns the cached account if one is set. Otherwise it builds one from the current app
	 * account known to AccountsUtil, using its zaaid as zsoid, its app name and the ZAID from IAM.
	 * The built account is not stored back in the cache, so each call without a cached value
	 * rebuilds it. Null means there is no current app account or the build failed.
	 */
	public static SolutionAccount getCurrentSolutionAccount()
	{
		SolutionAccount sAccount = null;
		if (CURRENT_SOLUTION_ACCOUNT_CACHE.get() != null)
		{
			return CURRENT_SOLUTION_ACCOUNT_CACHE.get();
		}
		long zsoid = -1;
		AccountsProto.Account.AppAccount appAcc = AccountsUtil.getCurrentDepAppAccount();
		if (appAcc != null)
		{
			zsoid = Long.parseLong(appAcc.getZaaid());
			String serviceName = appAcc.getAppName();
			AppAccountAPI appAccAPI = getAppAccountAPI();
			try
			{
				JSONObject json = new JSONObject();
				json.put("zsoid", zsoid);
				json.put("serviceName", serviceName);
				json.put("zaid", appAccAPI.getZaid(AccountsConstants.ServiceOrgType.getServiceOrgType(serviceName).getType(), zsoid));
				sAccount = new SolutionAccount(json);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Error occurred while inputting values into json", e);
			}
		}
		return sAccount;
	}

	public static Long getZAIDForZAAID(Long zaaid) throws SolutionException
	{
		Long zaid = null;
		try
		{
			AppAccountAPI appAcc = SolutionUtil.getAppAccountAPI();
			String serviceName = getCurrentServiceName();
			zaid = appAcc.getZaid(AccountsConstants.ServiceOrgType.getServiceOrgType(serviceName).getType(), zaaid);
			return zaid;
		}
		catch (Exception e)
		{
			// Any failure becomes an UNKNOWN_ERROR SolutionException; the original exception is
			// not attached.
			throw new SolutionException(SolutionException.ErrorCode.UNKNOWN_ERROR, "Exception occurred while getting ZAID for ZAAID");
		}

	}

	public static boolean isSolutionRequest(String uri)
	{
		// Exact string match only, so a trailing slash or a query string does not count as a
		// solution request.
		if (uri.equals("/_platform_/vshandler"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Resolves a role name to its zarid in three steps: the ROLE_MAP cache first, then a GET on
	 * the role. If the role is absent, it is created with a POST and the new id is cached. An
	 * existing role found by GET is returned without caching, so it is fetched again on the next
	 * call. Null means creation returned nothing; service errors propagate as exceptions.
	 */
	public static String getroleId(String roleName) throws Exception
	{
		String serviceName = getCurrentServiceName();
		LOGGER.log(Level.INFO, "Current service name to get role:" + serviceName);
		if (ROLE_MAP.containsKey(roleName))
		{
			LOGGER.log(Level.INFO, "Role map not empty");
			return ROLE_MAP.get(roleName);
		}

		AppResourceProto.App.Role role = AppResource.getRoleURI(serviceName, roleName).GET();
		if (role == null)
		{
			LOGGER.log(Level.INFO, "Role null");
			role = AppResource.getRoleURI(serviceName).POST(AppResourceProto.App.Role.newBuilder().setRoleName(roleName).build()).GET();
			if (role != null)
			{
				ROLE_MAP.put(roleName, role.getZarid());
				return role.getZarid();
			}
			else
			{
				LOGGER.log(Level.SEVERE, "Role null after generating new role");
			}
		}
		else
		{
			LOGGER.log(Level.INFO, "Role not null");
			return role.getZarid();
		}
		return null;
	}

	public static String generateOAuthToken(String scope, String service, String zaid, long id, String type) throws Exception
	{
		// With no oauthinfo map, a fresh refresh token is generated on every call.
		return generateOAuthToken(scope, service, zaid, null, id, type);
	}

	/**
	 * Mints an access token for a client portal ZAID. The refresh token is reused from oauthinfo
	 * when given, otherwise generated. If no client id can be obtained, the method returns ""
	 * without generating anything. When oauthinfo is passed, it is filled with clientId,
	 * refreshToken and accessToken so the caller can reuse them. Exceptions are logged and
	 * rethrown.
	 */
	public static String generateOAuthToken(String scope, String service, String zaid, HashMap<String, String> oauthinfo, long id, String type)
			throws Exception
	{
		try
		{
			String clientId = "";
			String refreshToken = "";
			String accessToken = "";

			OAuthAPI oapi = IAMProxy.getInstance().getOAuthAPI(zaid);
			LOGGER.log(Level.INFO, "ZAID  val:" + zaid);
			AccountsProto.Account clientAccount = Accounts.getAccountURI(zaid).GET();
			String createdBy = clientAccount.getCreatedBy();
			// The portal account's creator is the owner passed to getApplicationClientId when a
			// client has to be registered.
			Long ownerid = Long.parseLong(createdBy);
			// For example, service "crm" and scope "modules" give "crm.modules.ALL".
			String servicescope = service + "." + scope + ".ALL";
			clientId = getApplicationClientId(zaid, String.valueOf(ownerid), type);
			if (StringUtils.isNotEmpty(clientId))
			{
				// True for a null or empty map; a map with entries must carry a refreshToken.
				if (oauthinfo == null || (oauthinfo != null && oauthinfo.isEmpty()))
				{
					if ("user".equalsIgnoreCase(type))
					{
						LOGGER.log(Level.INFO, "Incoming zuid: {0}", id);
						// For user tokens the incoming id is replaced by the signed-in user's
						// zuid, and that zuid is also used for the access token below.
						id = IAMUtil.getCurrentUser().getZUID();
						LOGGER.log(Level.INFO, "Current zuid: {0}", IAMUtil.getCurrentUser().getZUID());
						refreshToken = oapi.generateUserOAuthRefreshTokenbyTicket(clientId, id, new String[] { servicescope }, service, "ip", "Browser");
					}
					else
					{
						// For any type other than "user", the id is treated as an app-account id
						// and an org-level refresh token is issued.
						LOGGER.log(Level.INFO, "Incoming zaaid:{0}", id);
						refreshToken = oapi.generateOrgOAuthRefreshToken(clientId, id, OAuthToken.ZIDType.APPACCOUNT, AccountsConstants.ServiceOrgType.getServiceOrgType(service).getType(), new String[] { servicescope }, service, "ip", "Browser");
					}
				}
				else
				{
					refreshToken = oauthinfo.get("refreshToken");
					if (refreshToken == null)
					{
						throw new Exception("refreshtoken sent is null");
					}

				}
				accessToken = oapi.generateInternalOAuthAccessToken(clientId, id, refreshToken, service, "ip", "Browser");
				if (oauthinfo != null)
				{
					oauthinfo.put("clientId", clientId);
					oauthinfo.put("refreshToken", refreshToken);
					oauthinfo.put("accessToken", accessToken);
				}
			}
			return accessToken;

		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while getting oauth token", e);
			throw e;
		}
	}

	/**
	 * Finds the OAuth client id stored in the portal configuration, registering a new client the
	 * first time. Type "org" selects a different oauth type and configuration name; any other type
	 * uses the defaults. After registration the id is saved under that configuration name so later
	 * calls reuse it. Failures are logged and whatever value was reached is returned, possibly
	 * null.
	 */
	public static String getApplicationClientId(String zaid, String zuid, String type)
	{

		String clientId = null;
		try
		{
			int oauthType = 7;
			String configName = "INTEGRATION_CLIENTID";
			if ("org".equalsIgnoreCase(type))
			{
				oauthType = 5;
				configName = "INTEGRATION_ORG_CLIENTID";
			}
			ClientPortalAPI cpapi = IAMProxy.getInstance().getClientPortalAPI(zaid);
			clientId = getClientPortalConfiguration(zaid, configName);
			if (StringUtils.isEmpty(clientId))
			{
				String[] newScope = { "email" };
				// The new client is registered with only the "email" scope and with the portal
				// owner as its creator.
				VOMap<String> vomap = cpapi.addNewOAuthClient(zaid, zuid, "For invoking apis", "zohoplatform", null, newScope, oauthType);
				Map<String, Object> dataMap = vomap.getData();
				if ((dataMap != null) && dataMap.containsKey("DATA_MAP"))
				{
					// The client id sits inside a JSON string under the DATA_MAP key of the
					// returned data.
					String clientstr = (String) dataMap.get("DATA_MAP");
					JSONObject clientjson = new JSONObject(clientstr);
					clientId = clientjson.getString("client_id");
				}
				boolean isAdded = addClientPortalConfiguration(zaid, configName, clientId);
				LOGGER.log(Level.INFO, "client id Added: " + isAdded);
			}
			LOGGER.log(Level.INFO, "client id : " + clientId);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error occurred while generating client id", e);
		}
		return clientId;
	}

	/**
	 * Picks the platform endpoint by infoType and sends paramsMap as GET query parameters over
	 * plain http. The partner lookup requires a "service" parameter and returns "" without a
	 * request if it is missing. An unknown infoType leaves the URL empty. Any failure returns "",
	 * which callers check for with an emptiness test.
	 */
	public static String fetchAppInfoFromPlatform(int infoType, HashMap<String, String> paramsMap)
	{
		String crmValidationURL = "";
		if (infoType == FETCH_ZAID)
		{
			crmValidationURL = "http://" + SolutionUtil.solutionProperty.getProperty("platformUrl") + "/crm/getClientPortalInfo.do";
		}
		else if (infoType == FETCH_APP_INFO)
		{
			crmValidationURL = "http://" + SolutionUtil.solutionProperty.getProperty("platformUrl") + "/vcrmapi/fetchVCRMAppData";
		}
		else if (infoType == FETCH_PARTNER_INFO_FOR_SOLUTION)
		{
			crmValidationURL = "http://" + SolutionUtil.solutionProperty.getProperty("platformUrl") + "/vcrmapi/getPartnerInfoForVertical";
			if (!(paramsMap.containsKey("service")))
			{
				return "";
			}
		}
		try
		{
			String resp = getResponse(crmValidationURL, GET, paramsMap, null, false, null);
			LOGGER.log(Level.INFO, "Respons : " + resp);
			return resp;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while fetching app info", e);
			return "";
		}
	}

	/**
	 * Performs one HTTP call with a new client and connection manager per call, using a 10 second
	 * connect timeout and a 300 second read timeout. paramsMap is read before its null check, so
	 * callers pass an empty map rather than null; a null map ends in the catch and returns "".
	 * Parameters always go into the query string, even for POST and PUT. The response body is
	 * returned for any status, and "" on any exception.
	 */
	public static String getResponse(String url, int methodType, HashMap<String, String> paramsMap, HashMap<String, String> headersMap, boolean setParamsAsBody, String payload)
	{
		HttpClient httpclient = new HttpClient();
		MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
		HttpConnectionManagerParams params = connectionManager.getParams();
		params.setConnectionTimeout(10000);
		params.setSoTimeout(300000);
		httpclient.setHttpConnectionManager(connectionManager);
		HttpMethod method = null;
		EntityEnclosingMethod entityMethod = null;

		try
		{

			NameValuePair[] nameValuePairs = new NameValuePair[paramsMap.size()];
			Class methodClass = Class.forName(HTTP_METHOD_MAP.get(Integer.valueOf(methodType)));
			// POST and PUT leave method null, and the later steps branch on that null to use
			// entityMethod instead.
			if (methodType == POST || methodType == PUT)
			{
				entityMethod = (EntityEnclosingMethod) methodClass.newInstance();
				if (methodType == POST)
				{
					entityMethod = new PostMethod(url);
				}
				else
				{
					entityMethod = new PutMethod(url);
				}
				// The body is the payload string itself, not the parameters, and it is sent only
				// when the flag is set and the payload is non-empty.
				if (setParamsAsBody && !StringUtils.isEmpty(payload))
				{
					entityMethod.setRequestEntity(new StringRequestEntity(payload));
				}
			}
			else
			{
				method = (HttpMethod) methodClass.newInstance();
				if (methodType == GET)
				{
					method = new GetMethod(url);
				}
				else
				{
					method = new DeleteMethod(url);
				}
			}
			if (paramsMap == null || paramsMap.isEmpty())
			{
			}
			else
			{

				Iterator iter = paramsMap.entrySet().iterator();
				LOGGER.log(Level.INFO, "ParamsMap info:" + paramsMap);
				// Fills the array in map iteration order; the array was sized to the map, so every
				// slot is used.
				int i = 0;
				while (iter.hasNext())
				{
					Map.Entry<String, String> entry = (Map.Entry) iter.next();
					nameValuePairs[i++] = new NameValuePair(entry.getKey(), entry.getValue());
				}
			}
			if (method == null)
			{
				entityMethod.setQueryString(nameValuePairs);
				LOGGER.log(Level.INFO, "Params Set :");
			}
			else
			{

				method.setQueryString(nameValuePairs);
				LOGGER.log(Level.INFO, "Params Set :");
			}
			if (headersMap == null || headersMap.isEmpty())
			{
			}
			else
			{
				Iterator iter = headersMap.entrySet().iterator();
				while (iter.hasNext())
				{
					Map.Entry<String, String> entry = (Map.Entry) iter.next();
					if (methodType == POST || methodType == PUT)
					{
						entityMethod.setRequestHeader(entry.getKey(), entry.getValue());
					}
					else
					{

						method.setRequestHeader(entry.getKey(), entry.getValue());
					}
				}
			}
			// The status code is only logged; an error page body is returned the same way as a
			// successful one.
			int status = 0;
			if (method == null)
			{
				status = httpclient.executeMethod(entityMethod);
				LOGGER.log(Level.INFO, "Status info :" + status);
				LOGGER.log(Level.INFO, "Response info :" + entityMethod.getResponseBodyAsString());
				return entityMethod.getResponseBodyAsString();
			}
			else
			{
				status = httpclient.executeMethod(method);
				LOGGER.log(Level.INFO, "Status info :" + status);
				LOGGER.log(Level.INFO, "Response info :" + method.getResponseBodyAsString());
				return method.getResponseBodyAsString();
			}

		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while executing method", e);
			return "";
		}
	}

	public static boolean isUserAllowed(SolutionHandler solHandler, SolutionAccount sAccount) throws IAMException, SolutionException, ResourceException
	{
		SolutionAccountMember solUser = getCurrentSolutionAccountMember();
		// The decision rests only on the admin flag of the thread's current member.
		return solUser.isAdmin();
	}

	public static enum Action
	{
	}

	/**
	 * Describes the user's first app account for the current service as {"org": {zaid, zsoid,
	 * serviceName, domainName}}. domainName appears only when a screen name exists. An empty JSON
	 * object means there are no accounts or the lookup failed.
	 */
	public static JSONObject getDefaultAccount(Long zuid)
	{
		JSONObject json = new JSONObject();
		try
		{
			String serviceName = getCurrentServiceName();
			AppAccountAPI appAccAPI = getAppAccountAPI();
			List<AccountsProto.Account.AppAccount> appAccList = appAccAPI.getAllAppAccountsForService(AccountsConstants.ServiceOrgType.getServiceOrgType(serviceName).getType(), serviceName, zuid);
			AccountsProto.Account.AppAccount appAcc = null;
			if (appAccList != null)
			{
				appAcc = appAccList.get(0);
				String soid = appAcc.getZaaid();
				long zaid = appAccAPI.getZaid(AccountsConstants.ServiceOrgType.getServiceOrgType(serviceName).getType(), Long.parseLong(soid));
				JSONObject accountJson = new JSONObject();
				accountJson.put("zaid", zaid);
				accountJson.put("zsoid", soid);
				accountJson.put("serviceName", serviceName);
				String domain = appAcc.getScreenName();
				if (domain != null)
				{
					accountJson.put("domainName", domain);
				}
				json.put("org", accountJson);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error occurred while fetching appAccount info");
		}
		return json;
	}

	public static String getDefaultScreenName(Long zuid)
	{
		try
		{
			// Unlike getCurrentServiceName, only app resources are read here, and the value is
			// trimmed.
			String serviceName = AppResources.getProperty("service.name").trim();
			List<AccountsProto.Account.AppAccount> appAccList = getAppAccountAPI().getAllAppAccountsForService(AccountsConstants.ServiceOrgType.getServiceOrgType(serviceName).getType(), serviceName, zuid);
			// Null means no list or no first account, while "" comes back only from the catch, so
			// callers can tell the two apart.
			if (appAccList == null)
			{
				return null;
			}
			AccountsProto.Account.AppAccount appAcc = appAccList.get(0);
			if (appAcc == null)
			{
				return null;
			}
			return appAcc.getScreenName();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while fetching screenname from appaccount");
			return "";
		}
	}

	public static String getOrgAdminZuid(String zaaid)
	{
		String zuid = "";
		try
		{
			String adminRoleId = getroleId("SuperAdmin");
			String servicename = getCurrentServiceName();
			// Only active members are scanned, so an inactive SuperAdmin is not found.
			List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> accMem = getAppAccountAPI().getAccountMembers(AccountsConstants.ServiceOrgType.getServiceOrgType(servicename).getType(), Long.valueOf(zaaid), servicename, 1, 1, getMemberCount(Long.valueOf(zaaid)));
			for (int i = 0; i < accMem.size(); i++)
			{
				AccountsProto.Account.AppAccount.AppAccountService.AccountMember am = accMem.get(i);
				// If no active member has the admin role, an empty string is returned.
				if (adminRoleId.equals(am.getZarid()))
				{
					// The first matching member wins when several hold the role.
					return am.getZid();
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while fetching org admin zuid", e);
		}
		return zuid;
	}

	/**
	 * Writes one app-account configuration property, adding it when getAppAccountProperty returns
	 * null and updating it otherwise. For example, the first "source" write adds the property and
	 * a later one updates it. The service name comes from the thread's solution account or,
	 * failing that, from the fetched app account. The outcome is only logged and never returned.
	 */
	public static void updateAppAccountProperty(long zaaid, String prop, String value)
	{

		try
		{
			String val = getAppAccountProperty(prop, zaaid);
			boolean update = false;
			String serviceName = "";
			SolutionAccount sAccount = SolutionUtil.getCurrentSolutionAccount();
			if (sAccount != null)
			{
				serviceName = sAccount.getServiceName();
			}
			else
			{
				AccountsProto.Account.AppAccount appAccount = SolutionUtil.getAppAccountAPI().getAppAccount(AccountsConstants.ServiceOrgType.getServiceOrgType(serviceName).getType(), zaaid);
				serviceName = appAccount.getAppName();
			}
			if (val == null)
			{
				update = getAppAccountAPI().addAppAccountConfiguration(AccountsConstants.ServiceOrgType.getServiceOrgType(serviceName).getType(), zaaid, serviceName, prop, value);
			}
			else
			{
				update = getAppAccountAPI().updateAppAccountConfiguration(AccountsConstants.ServiceOrgType.getServiceOrgType(serviceName).getType(), zaaid, serviceName, prop, value);
			}
			if (update)
			{
				LOGGER.log(Level.SEVERE, "is property Updated/Added:" + update);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error in update:" + e);
		}
	}

	public static Long getCreatedTime(String zaaid, Long zuid)
	{
		AccountsProto.Account.AppAccount appAccount = getAppAccountDetails(zaaid, zuid);
		// Reads the created time from the details fetched for this member.
		return appAccount.getCreatedTime();
	}

	public static AccountsProto.Account.AppAccount getAppAccountDetails(String zaaid, Long zuid)
	{
		try
		{
			String serviceName = getCurrentServiceName();
			return IAMProxy.getInstance().getAppAccountAPI().getAppAccountDetails(AccountsConstants.ServiceOrgType.getServiceOrgType(serviceName).getType(), zaaid, zuid, serviceName);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, ":::: Error in getAppAccountDetails in SolutionUtil::::", e);
			return null;
		}

	}

	public static boolean getAppAccountStatus(Long zaaid, Long zuid)
	{
		try
		{
			AccountsProto.Account.AppAccount appAccount = getAppAccountDetails(String.valueOf(zaaid), zuid);
			// Only status 1 counts as active; null details throw inside the try and are reported
			// as false.
			return appAccount.getAccountStatus() == 1;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, ":::::::::ERROR IN getAccountStatus in SolutionUtil ::::::::::", e);
			return false;
		}
	}

	public static boolean isAppAccountAdmin(String zaaid, String givenZuid)
	{
		// Compares against the first active SuperAdmin; a failed lookup gives "", which does not
		// match a non-empty zuid.
		String zuid = getOrgAdminZuid(zaaid);
		if (zuid.equals(givenZuid))
		{
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Returns false when IAM finds no account but throws SolutionException when the lookup itself
	 * fails, so callers can tell "not an account" from "could not check".
	 */
	public static boolean isAppAccount(String zaaid) throws SolutionException
	{
		try{
			String serviceName = getCurrentServiceName();
			AccountsProto.Account.AppAccount appAccount = SolutionUtil.getAppAccountAPI().getAppAccount(AccountsConstants.ServiceOrgType.getServiceOrgType(serviceName).getType(),Long.valueOf(zaaid));
			if (appAccount == null) {
				return false;
			} else {
				return true;
			}
		}catch(Exception e){
			throw new SolutionException(SolutionException.ErrorCode.UNKNOWN_ERROR,"Unable to fetch info from IAM");
		}
	}

	public static void updateAppAccountOwner(Long zaaid, Long zuid)
	{
		try
		{
			String serviceName = getCurrentServiceName();
			// The result is only logged; callers get no indication of success.
			boolean isChanged = IAMProxy.getInstance()
					.getAppAccountAPI()
					.changeAppAccountOwner(AccountsConstants.ServiceOrgType.getServiceOrgType(serviceName).getType(), zaaid, zuid);
			if (isChanged)
			{
				LOGGER.log(Level.SEVERE, ":::::: Success in changeAppAccountOwner call :::::: ");
			}
			else
			{
				LOGGER.log(Level.SEVERE, ":::::: Error in changeAppAccountOwner call :::::: ");
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, ":::::: Error in ClientPortalUtil updateAppAccountOwner() :::::: ", e);
		}
	}

	public static void updateAppAccountEmail(String email, String password, String zgid)
	{
		try
		{
			String serviceName = getCurrentServiceName();
			// A non-numeric zgid fails in the Long constructor and is caught and logged.
			boolean isUpdated = IAMProxy.getInstance().getAppAccountAPI().addAppAccountEmail(AccountsConstants.ServiceOrgType.getServiceOrgType(serviceName).getType(), new Long(zgid), email, password);
			if (isUpdated)
			{
				LOGGER.log(Level.SEVERE, ":::::: Success in addAppAccountEmail call :::::: ");
			}
			else
			{
				LOGGER.log(Level.SEVERE, ":::::: Error in addAppAccountEmail call :::::: ");
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, ":::::: Error in ClientPortalUtil updateAppAccountEmail() :::::: ", e);
		}
	}

	public static void changeAccountMemberRole(Long zaaid, Long zuid, String role)
	{
		try
		{
			// The role id is resolved, and the role possibly created, before the member is
			// changed.
			String roleId = getroleId(role);
			String serviceName = getCurrentServiceName();
			boolean roleUpdate = IAMProxy.getInstance().getAppAccountAPI().changeAccountMemberRole(AccountsConstants.ServiceOrgType.getServiceOrgType(serviceName).getType(), zaaid, zuid, serviceName, roleId);
			if (roleUpdate)
			{
				LOGGER.log(Level.INFO, "Success in updating member role in clientportalutil");
			}
			else
			{
				LOGGER.log(Level.INFO, "Error in updating member role in clientportalutil");
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "::::Error in updateMemberRole in ClientPortalUtil::::", e);
		}
	}

	public static String getAppAccountProperty(String prop, long zaaid)
	{
		try
		{
			String serviceName = getCurrentServiceName();
			AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration appConfig = getAppAccountAPI().getAppAccountConfiguration(AccountsConstants.ServiceOrgType.getServiceOrgType(serviceName).getType(), zaaid, serviceName, prop);
			if (appConfig == null)
			{
				return null;
			}
			// Null is returned both for a missing property and for a failed lookup;
			// updateAppAccountProperty treats either as "add".
			return appConfig.getConfigValue();
		}
		catch (Exception exp)
		{
			LOGGER.log(Level.SEVERE, "getAppAccountProperty failed " + exp);
			return null;
		}
	}

	public static Boolean addClientPortalConfiguration(String zaid, String configName, String configValue)
	{
		try
		{
			// Any failure becomes false; the stored value is later read back by
			// getClientPortalConfiguration.
			return IAMProxy.getInstance().getClientPortalAPI(zaid).addClientPortalConfiguration(zaid, configName, configValue);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error occured while adding user under app account Exception : ", e);
			return false;
		}
	}

	public static String getClientPortalConfiguration(String zaid, String configName)
	{

		try
		{

			// Null on failure looks the same as "not configured" to getApplicationClientId, which
			// then registers a new client.
			return IAMProxy.getInstance().getClientPortalAPI(zaid).getClientPortalConfiguration(zaid, configName);

		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error occured while adding user under app account Exception : ", e);
			return null;
		}
	}

}
