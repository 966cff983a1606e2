package com.adventnet.iam;

import com.adventnet.iam.internal.PartnerAccountUtil;
import com.adventnet.iam.security.IPUtil;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.Credential;
import com.zoho.accounts.TokenPairManager;
import com.zoho.resource.AuthHeader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Static helpers of the IAM client: the user, ticket, organization and account of the current
 * request (kept per thread), number parsing, validation of emails, names, domains and IPs,
 * encodings and digests, cookies, and the organization policies and allowed IPs that sign-in
 * checks.
 */
public class IAMUtil
{
	private static final Logger LOGGER = Logger.getLogger(IAMUtil.class.getName());

	/**
	 * The kind of credential that authenticated the current request.
	 */
	public static enum TokenType
	{
		TICKET(AuthHeader.Scheme.ticket), AUTHOKEN(AuthHeader.Scheme.authtoken), OAUTHTOKEN(AuthHeader.Scheme.oauthtoken),
		ISCTICKET(AuthHeader.Scheme.iscticket), PASSWORD(AuthHeader.Scheme.username), ZAPIKEY(AuthHeader.Scheme.zapikey);

		private final AuthHeader.Scheme scheme;

		TokenType(AuthHeader.Scheme scheme)
		{
			this.scheme = scheme;
		}

		/** The scheme of the Authorization header that carries a token of this type. */
		public AuthHeader.Scheme getScheme()
		{
			return scheme;
		}

		public static TokenType getTokenTypeFromScheme(AuthHeader.Scheme scheme)
		{
			if(scheme == null)
			{
				return null;
			}
			switch(scheme)
			{
				case ticket: return TICKET;
				case authtoken: return AUTHOKEN;
				case oauthtoken: return OAUTHTOKEN;
				case iscticket: return ISCTICKET;
				case zapikey:
				case enczapikey: return ZAPIKEY;
				case username: return PASSWORD;
				default: return null;
			}
		}
	}

	/**
	 * Whether an id names a user or a group; the operation type is the value stored for it.
	 */
	public static enum ZIDType
	{
		USER, GROUP;

		public int getOperationType()
		{
			return ordinal();
		}
	}

	/**
	 * The actions that the IAM server asks of a service through its IAM action URL.
	 */
	public static enum Action
	{
		GET_ORG_DATA, UPDATE_ZOID;
	}

	public static enum EncryptionAlgorithm
	{
		MD5("MD5"), SHA512("SHA-512"); // No I18N

		private final String algorithm;

		private EncryptionAlgorithm(String algorithm)
		{
			this.algorithm = algorithm;
		}
	}

	public static final Pattern onlyNumbers = Pattern.compile("[0-9]+"); // No I18N
	public static Pattern trustedPartnerDomainPattern = null;

	private static final Pattern EMAIL_PATTERN = Pattern.compile("^[\\p{L}\\p{N}\\p{M}_+'&-]+(\\.[\\p{L}\\p{N}\\p{M}_+'&-]+)*@([\\p{L}\\p{N}\\p{M}]([\\p{L}\\p{N}\\p{M}-]*[\\p{L}\\p{N}\\p{M}])?\\.)+[\\p{L}\\p{M}]{2,22}$"); // No I18N
	private static final Pattern PHONE_PATTERN = Pattern.compile("^\\+?[0-9]{5,15}$"); // No I18N
	private static final Pattern IAM_MOBILE_PATTERN = Pattern.compile("^[0-9]{1,4}-[0-9]{5,15}$"); // No I18N
	private static final Pattern USERNAME_PATTERN = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._]*[A-Za-z0-9]$"); // No I18N
	private static final Pattern SCREEN_NAME_PATTERN = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9_.-]{0,98}[A-Za-z0-9]$"); // No I18N
	private static final Pattern PORTAL_NAME_PATTERN = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9-]{1,48}[A-Za-z0-9]$"); // No I18N
	private static final Pattern DOMAIN_LABEL = Pattern.compile("^[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?$"); // No I18N
	private static final Pattern TOP_LEVEL_DOMAIN = Pattern.compile("^[A-Za-z]{2,24}$"); // No I18N
	private static final Pattern BASE64_PATTERN = Pattern.compile("^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$"); // No I18N
	private static final Pattern IPV4_PATTERN = Pattern.compile("^((25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])$"); // No I18N
	private static final Pattern IPV6_PATTERN = Pattern.compile("^[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*$"); // No I18N

	private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<HttpServletRequest>();
	private static final ThreadLocal<User> CURRENT_USER = new ThreadLocal<User>();
	private static final ThreadLocal<String> CURRENT_TICKET = new ThreadLocal<String>();
	private static final ThreadLocal<String> CURRENT_TICKET_DOMAIN = new ThreadLocal<String>();
	private static final ThreadLocal<TokenType> CURRENT_TOKEN_TYPE = new ThreadLocal<TokenType>();
	private static final ThreadLocal<Org> CURRENT_ORG = new ThreadLocal<Org>();
	private static final ThreadLocal<OrgPolicy> CURRENT_ORG_POLICY = new ThreadLocal<OrgPolicy>();
	private static final ThreadLocal<ServiceOrg> CURRENT_SERVICE_ORG = new ThreadLocal<ServiceOrg>();
	private static final ThreadLocal<AppAccount> CURRENT_APP_ACCOUNT = new ThreadLocal<AppAccount>();
	private static final ThreadLocal<AccountMember> CURRENT_ACCOUNT_MEMBER = new ThreadLocal<AccountMember>();
	private static final ThreadLocal<Credential> CURRENT_CREDENTIAL = new ThreadLocal<Credential>();
	private static final ThreadLocal<String> CURRENT_CLIENT_PORTAL = new ThreadLocal<String>();
	private static final ThreadLocal<String> CURRENT_COOKIE_VALUE = new ThreadLocal<String>();
	private static final ThreadLocal<String> CURRENT_IAM_TICKET_VALUE = new ThreadLocal<String>();
	private static final ThreadLocal<String> CURRENT_ISC_TICKET_HASH = new ThreadLocal<String>();
	private static final ThreadLocal<Boolean> USER_IN_TICKET_CACHE = new ThreadLocal<Boolean>();

	// ---- the current request's context ----

	public static HttpServletRequest getCurrentRequest()
	{
		return CURRENT_REQUEST.get();
	}

	public static void setCurrentRequest(HttpServletRequest request)
	{
		set(CURRENT_REQUEST, request);
	}

	public static User getCurrentUser()
	{
		return CURRENT_USER.get();
	}

	/**
	 * Also takes a Ticket, which is the user it was issued to.
	 */
	public static void setCurrentUser(User user)
	{
		set(CURRENT_USER, user);
	}

	public static String getCurrentTicket()
	{
		return CURRENT_TICKET.get();
	}

	public static void setCurrentTicket(String ticket)
	{
		set(CURRENT_TICKET, ticket);
	}

	public static String getCurrentTicketDomain()
	{
		return CURRENT_TICKET_DOMAIN.get();
	}

	public static void setCurrentTicketDomain(String domain)
	{
		set(CURRENT_TICKET_DOMAIN, domain);
	}

	public static TokenType getCurrentTokenType()
	{
		return CURRENT_TOKEN_TYPE.get();
	}

	public static void setCurrentTokenType(TokenType tokenType)
	{
		set(CURRENT_TOKEN_TYPE, tokenType);
	}

	/**
	 * The organization of the current user: the one set for the request, else the user's own,
	 * loaded once per request.
	 */
	public static Org getCurrentUserOrg()
	{
		Org org = CURRENT_ORG.get();
		User user = getCurrentUser();
		if(org == null && user != null && user.getZOID() != -1)
		{
			try
			{
				org = IAMProxy.getInstance().getOrgAPI().getOrg(user.getZOID());
				setCurrentOrg(org);
			}
			catch(IAMException e)
			{
				LOGGER.log(Level.WARNING, "Cannot load the organization of the current user", e);
			}
		}
		return org;
	}

	public static void setCurrentOrg(Org org)
	{
		set(CURRENT_ORG, org);
	}

	/**
	 * The policy of the current user's organization, loaded once per request; null for a user
	 * outside any organization.
	 */
	public static OrgPolicy getCurrentOrgPolicy()
	{
		OrgPolicy policy = CURRENT_ORG_POLICY.get();
		User user = getCurrentUser();
		if(policy == null && user != null && user.getZOID() != -1)
		{
			try
			{
				policy = IAMProxy.getInstance().getOrgAPI().getOrgPolicy(user.getZOID());
				setCurrentOrgPolicy(policy);
			}
			catch(IAMException e)
			{
				LOGGER.log(Level.WARNING, "Cannot load the organization policy of the current user", e);
			}
		}
		return policy;
	}

	public static void setCurrentOrgPolicy(OrgPolicy policy)
	{
		set(CURRENT_ORG_POLICY, policy);
	}

	public static ServiceOrg getCurrentServiceOrg()
	{
		return CURRENT_SERVICE_ORG.get();
	}

	public static void setCurrentServiceOrg(ServiceOrg serviceOrg)
	{
		set(CURRENT_SERVICE_ORG, serviceOrg);
	}

	public static AppAccount getCurrentAppAccount()
	{
		return CURRENT_APP_ACCOUNT.get();
	}

	public static AccountMember getCurrentAccountMember()
	{
		return CURRENT_ACCOUNT_MEMBER.get();
	}

	public static void setCurrentAppAccount(AppAccount appAccount, AccountMember accountMember)
	{
		set(CURRENT_APP_ACCOUNT, appAccount);
		set(CURRENT_ACCOUNT_MEMBER, accountMember);
	}

	/**
	 * The app accounts of the current request: the one it works in.
	 */
	public static AppAccount[] getAllAppAccount()
	{
		AppAccount appAccount = getCurrentAppAccount();
		return appAccount == null ? new AppAccount[0] : new AppAccount[]{appAccount};
	}

	public static void setThreadCredentials(Credential credential, AppAccount appAccount, AccountMember accountMember)
	{
		set(CURRENT_CREDENTIAL, credential);
		setCurrentAppAccount(appAccount, accountMember);
	}

	public static String getCurrentClientPortal()
	{
		return CURRENT_CLIENT_PORTAL.get();
	}

	public static void setCurrentClientPortal(String portal)
	{
		set(CURRENT_CLIENT_PORTAL, portal);
	}

	public static boolean isValidClientPortal()
	{
		return isValid(getCurrentClientPortal());
	}

	public static String getCurrentCookieValue()
	{
		return CURRENT_COOKIE_VALUE.get();
	}

	public static void setCurrentCookieValue(String value)
	{
		set(CURRENT_COOKIE_VALUE, value);
	}

	public static void setCurrentIAMTicketValue(String value)
	{
		set(CURRENT_IAM_TICKET_VALUE, value);
	}

	public static String getCurrentISCTicketHash()
	{
		return CURRENT_ISC_TICKET_HASH.get();
	}

	public static void setCurrentISCTicketHash(String hash)
	{
		set(CURRENT_ISC_TICKET_HASH, hash);
	}

	/**
	 * Whether the user of this request may be kept in the ticket cache (true unless set otherwise).
	 */
	public static void setCurrentUserInTicketCache(boolean inCache)
	{
		USER_IN_TICKET_CACHE.set(inCache);
	}

	/**
	 * Clears everything this class keeps for the request of the current thread.
	 */
	public static void cleanupThreadCredentials()
	{
		for(ThreadLocal<?> t : new ThreadLocal<?>[]{CURRENT_REQUEST, CURRENT_USER, CURRENT_TICKET, CURRENT_TICKET_DOMAIN, CURRENT_TOKEN_TYPE, CURRENT_ORG, CURRENT_ORG_POLICY, CURRENT_SERVICE_ORG, CURRENT_APP_ACCOUNT, CURRENT_ACCOUNT_MEMBER, CURRENT_CREDENTIAL, CURRENT_CLIENT_PORTAL, CURRENT_COOKIE_VALUE, CURRENT_IAM_TICKET_VALUE, CURRENT_ISC_TICKET_HASH, USER_IN_TICKET_CACHE})
		{
			t.remove();
		}
		AuthHeader.clearThreadLocals();
		// the request's named values too (the IAM beans' results kept for the request among them): a worker thread's next request starts without them
		com.zoho.resource.util.ThreadLocalObjects.clear();
	}

	private static <T> void set(ThreadLocal<T> local, T value)
	{
		if(value == null)
		{
			local.remove();
		}
		else
		{
			local.set(value);
		}
	}

	// ---- parsing ----

	/**
	 * Null, the empty string and the text "null" are not valid; anything else is.
	 */
	public static boolean isValid(Object value)
	{
		return value != null && !value.equals("null") && !value.equals(""); // No I18N
	}

	/**
	 * The number in the text, or -1 when there is none.
	 */
	public static long getLong(String value)
	{
		if(value == null)
		{
			return -1L;
		}
		try
		{
			return Long.parseLong(value.trim());
		}
		catch(NumberFormatException e)
		{
			return -1L;
		}
	}

	/**
	 * The number the value holds, or -1 when it holds none.
	 */
	public static int getInt(Object value)
	{
		if(value instanceof Number)
		{
			return ((Number) value).intValue();
		}
		if(value == null)
		{
			return -1;
		}
		try
		{
			return Integer.parseInt(value.toString().trim());
		}
		catch(NumberFormatException e)
		{
			return -1;
		}
	}

	public static String[] convertToStringArray(Long[] values)
	{
		if(values == null)
		{
			return null;
		}
		String[] result = new String[values.length];
		for(int i = 0; i < values.length; i++)
		{
			result[i] = values[i] == null ? null : values[i].toString();
		}
		return result;
	}

	/**
	 * The text without NUL characters; null stays null.
	 */
	public static String removeNullChar(String value)
	{
		return value == null ? null : value.replace("\u0000", "");
	}

	/**
	 * The text without CR and LF, which would split an HTTP header.
	 */
	public static String removeHTTPSplittingChar(String value)
	{
		return value == null ? null : value.replace("\r", "").replace("\n", "").replace("%0d", "").replace("%0a", "").replace("%0D", "").replace("%0A", "");
	}

	/**
	 * The URL with the parameter added (URL encoded), after "?" or "&amp;" as the URL needs.
	 */
	public static String appendParam(String url, String name, String value)
	{
		if(url == null)
		{
			return null;
		}
		String param = name + "=" + (value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8));
		int hash = url.indexOf('#');
		String fragment = hash == -1 ? "" : url.substring(hash);
		String base = hash == -1 ? url : url.substring(0, hash);
		String sep = base.indexOf('?') == -1 ? "?" : (base.endsWith("?") || base.endsWith("&") ? "" : "&");
		return base + sep + param + fragment;
	}

	/**
	 * The query string without its "ticket" parameter.
	 */
	public static String removeTicket(String queryString)
	{
		if(queryString == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for(String pair : queryString.split("&"))
		{
			if(pair.isEmpty() || pair.equals("ticket") || pair.startsWith("ticket=")) // No I18N
			{
				continue;
			}
			if(sb.length() > 0)
			{
				sb.append('&');
			}
			sb.append(pair);
		}
		return sb.toString();
	}

	public static String getParameterString(HttpServletRequest request)
	{
		return getParameterString(request, null);
	}

	/**
	 * The request's parameters as a URL encoded query string, leaving out the given names.
	 */
	public static String getParameterString(HttpServletRequest request, String[] excluded)
	{
		List<String> skip = excluded == null ? new ArrayList<String>() : java.util.Arrays.asList(excluded);
		StringBuilder sb = new StringBuilder();
		for(Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();)
		{
			String name = names.nextElement();
			if(skip.contains(name))
			{
				continue;
			}
			for(String value : request.getParameterValues(name))
			{
				if(sb.length() > 0)
				{
					sb.append('&');
				}
				sb.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
			}
		}
		return sb.toString();
	}

	/**
	 * The host of a URL ("https://a.b.com:8443/x" gives "a.b.com"); a bare host is returned as it
	 * is.
	 */
	public static String getDomain(String url)
	{
		if(url == null)
		{
			return null;
		}
		String host = url.trim();
		int scheme = host.indexOf("://");
		if(scheme != -1)
		{
			host = host.substring(scheme + 3);
		}
		else if(host.startsWith("//"))
		{
			host = host.substring(2);
		}
		int end = host.length();
		for(char c : new char[]{'/', '?', '#'})
		{
			int i = host.indexOf(c);
			if(i != -1 && i < end)
			{
				end = i;
			}
		}
		host = host.substring(0, end);
		int at = host.lastIndexOf('@');
		if(at != -1)
		{
			host = host.substring(at + 1);
		}
		if(!host.startsWith("["))
		{
			int colon = host.indexOf(':');
			if(colon != -1)
			{
				host = host.substring(0, colon);
			}
		}
		return host.toLowerCase();
	}

	public static String getDomainFromEmail(String emailId)
	{
		if(emailId == null)
		{
			return null;
		}
		int at = emailId.lastIndexOf('@');
		return at == -1 ? null : emailId.substring(at + 1).toLowerCase();
	}

	/**
	 * The domain that a cookie for the URL's host is set on: the host without its first label
	 * ("accounts.example.com" gives ".example.com"); a host of two labels, an IP or localhost
	 * gets no domain (null).
	 */
	public static String getCookieDomain(String url)
	{
		String host = getDomain(url);
		if(host == null || isIP(host) || host.indexOf('.') == -1)
		{
			return null;
		}
		String[] labels = host.split("\\.");
		if(labels.length <= 2)
		{
			return "." + host;
		}
		return host.substring(host.indexOf('.'));
	}

	public static String toHTTPS(String url)
	{
		if(url != null && url.startsWith("http://")) // No I18N
		{
			return "https://" + url.substring("http://".length()); // No I18N
		}
		return url;
	}

	/**
	 * True when the input matches one of the comma separated patterns; a pattern ending in "*"
	 * matches every input that starts with what comes before it.
	 */
	public static boolean isMatches(String patterns, String input)
	{
		if(!isValid(patterns) || input == null)
		{
			return false;
		}
		for(String p : patterns.split(","))
		{
			p = p.trim();
			if(p.isEmpty())
			{
				continue;
			}
			if(p.endsWith("*") ? input.startsWith(p.substring(0, p.length() - 1)) : input.equals(p) || input.matches(p))
			{
				return true;
			}
		}
		return false;
	}

	// ---- validation ----

	public static boolean isValidEmailId(String emailId)
	{
		return emailId != null && emailId.length() <= 100 && EMAIL_PATTERN.matcher(emailId.trim()).matches();
	}

	/**
	 * Digits, optionally after "+", 5 to 15 of them once spaces, dashes, dots and brackets are
	 * taken out.
	 */
	public static boolean isValidPhoneNumber(String phone)
	{
		return phone != null && PHONE_PATTERN.matcher(phone.replaceAll("[\\s().-]", "")).matches();
	}

	/**
	 * The mobile number form of IAM login names: "&lt;country code&gt;-&lt;number&gt;", such as
	 * "91-9876543210".
	 */
	public static boolean isValidIAMMobileFormat(String mobile)
	{
		return mobile != null && IAM_MOBILE_PATTERN.matcher(mobile.trim()).matches();
	}

	public static boolean isValidUserName(String userName)
	{
		return isValidUserName(userName, true);
	}

	/**
	 * Letters, digits, "." and "_", starting and ending with a letter or digit, not only digits
	 * and without "..", and (when the length is checked) 6 to 30 characters.
	 */
	public static boolean isValidUserName(String userName, boolean checkLength)
	{
		if(userName == null || (checkLength && (userName.length() < 6 || userName.length() > 30)))
		{
			return false;
		}
		return USERNAME_PATTERN.matcher(userName).matches() && !onlyNumbers.matcher(userName).matches() && !userName.contains("..");
	}

	public static boolean isValidScreenName(String screenName)
	{
		return screenName != null && SCREEN_NAME_PATTERN.matcher(screenName).matches() && !screenName.contains("..");
	}

	public static boolean isValidPortalName(String portalName)
	{
		return portalName != null && PORTAL_NAME_PATTERN.matcher(portalName).matches() && !onlyNumbers.matcher(portalName).matches();
	}

	/**
	 * A domain name of at least two labels, each a valid host label, the last letters only.
	 */
	public static boolean isValidDomainName(String domain)
	{
		if(domain == null || domain.length() > 253 || domain.startsWith(".") || domain.endsWith("."))
		{
			return false;
		}
		String[] labels = domain.split("\\.");
		if(labels.length < 2 || !TOP_LEVEL_DOMAIN.matcher(labels[labels.length - 1]).matches())
		{
			return false;
		}
		for(String label : labels)
		{
			if(!DOMAIN_LABEL.matcher(label).matches())
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * One host label, such as the "acme" of "acme.example.com".
	 */
	public static boolean isValidSubDomainName(String subDomain)
	{
		return subDomain != null && DOMAIN_LABEL.matcher(subDomain).matches();
	}

	/**
	 * A valid domain name that is not one of the service's own (the IAM cookie domain).
	 */
	public static boolean isValidExternalDomainName(String domain)
	{
		if(!isValidDomainName(domain))
		{
			return false;
		}
		String own = IAMProxy.getIAMCookieDomain();
		if(own == null)
		{
			return true;
		}
		own = own.startsWith(".") ? own.substring(1) : own;
		return !(domain.equalsIgnoreCase(own) || domain.toLowerCase().endsWith("." + own.toLowerCase()));
	}

	public static boolean checkIfBase64Encoded(String value)
	{
		return value != null && !value.isEmpty() && BASE64_PATTERN.matcher(value.replaceAll("-----(BEGIN|END) [A-Z ]+-----|\\s", "")).matches();
	}

	public static boolean isIP(String value)
	{
		return value != null && (IPV4_PATTERN.matcher(value).matches() || (IPV6_PATTERN.matcher(value).matches() && IPUtil.toIpv6FormattedAddress(value) != null));
	}

	/**
	 * Loopback, link local and the private ranges (10/8, 172.16/12, 192.168/16, fc00::/7).
	 */
	public static boolean isPrivateIP(String ip)
	{
		if(!isIP(ip))
		{
			return false;
		}
		try
		{
			InetAddress address = InetAddress.getByName(ip);
			byte[] b = address.getAddress();
			return address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress() || (b.length == 16 && (b[0] & 0xFE) == 0xFC);
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public static boolean isPrivateIP(HttpServletRequest request)
	{
		return isPrivateIP(request.getRemoteAddr());
	}

	/**
	 * The IPs of this deployment's own servers: private addresses and those listed in the
	 * "trusted.ips" setting (comma separated, "from-to" for a range).
	 */
	public static boolean isTrustedIP(String ip)
	{
		if(isPrivateIP(ip))
		{
			return true;
		}
		String trusted = IAMProxy.getProperty("trusted.ips", ""); // No I18N
		long value = IPUtil.IP_LONG(ip);
		for(String entry : trusted.split(","))
		{
			entry = entry.trim();
			if(entry.isEmpty())
			{
				continue;
			}
			int dash = entry.indexOf('-');
			if(dash == -1 ? entry.equals(ip) : value != -1 && isIPWithinRange(IPUtil.IP_LONG(entry.substring(0, dash).trim()), IPUtil.IP_LONG(entry.substring(dash + 1).trim()), value))
			{
				return true;
			}
		}
		return false;
	}

	public static boolean isIPWithinRange(long fromIp, long toIp, long ip)
	{
		return ip >= fromIp && ip <= toIp;
	}

	// ---- encodings and digests ----

	public static String BASE16_ENCODE(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for(byte b : bytes)
		{
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	public static byte[] BASE16_DECODE(String hex)
	{
		if(hex.length() % 2 != 0)
		{
			throw new IllegalArgumentException("Odd length hex text");
		}
		byte[] bytes = new byte[hex.length() / 2];
		for(int i = 0; i < bytes.length; i++)
		{
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if(hi == -1 || lo == -1)
			{
				throw new IllegalArgumentException("Not a hex digit in " + hex);
			}
			bytes[i] = (byte) ((hi << 4) | lo);
		}
		return bytes;
	}

	public static String BASE64_ENCODE(byte[] bytes)
	{
		return BASE64_ENCODE(bytes, false);
	}

	/**
	 * Base64; URL safe (with "-" and "_", no padding) when asked.
	 */
	public static String BASE64_ENCODE(byte[] bytes, boolean urlSafe)
	{
		return urlSafe ? Base64.getUrlEncoder().withoutPadding().encodeToString(bytes) : Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Reads both the standard and the URL safe form.
	 */
	public static byte[] BASE64_DECODE(String value)
	{
		String v = value.trim();
		return v.indexOf('-') != -1 || v.indexOf('_') != -1 ? Base64.getUrlDecoder().decode(v) : Base64.getMimeDecoder().decode(v);
	}

	public static MessageDigest SHA512() throws NoSuchAlgorithmException
	{
		return MessageDigest.getInstance("SHA-512"); // No I18N
	}

	public static String MD5(String value)
	{
		return digest("MD5", value); // No I18N
	}

	public static String sha512Hex(String value)
	{
		return digest("SHA-512", value); // No I18N
	}

	/**
	 * The SHA-512 of the values joined by "-".
	 */
	public static String sha512Hex(String... values)
	{
		return sha512Hex(String.join("-", values));
	}

	/**
	 * The SHA-512 of the text with its salt, in hex.
	 */
	public static String encrypt(String text, String salt)
	{
		return encrypt(text, salt, EncryptionAlgorithm.SHA512);
	}

	public static String encrypt(String text, String salt, EncryptionAlgorithm algorithm)
	{
		return digest(algorithm.algorithm, text + (salt == null ? "" : salt));
	}

	private static String digest(String algorithm, String value)
	{
		try
		{
			return BASE16_ENCODE(MessageDigest.getInstance(algorithm).digest(value.getBytes(StandardCharsets.UTF_8)));
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	// ---- cookies ----

	/**
	 * The value of the named cookie of the request, or null.
	 */
	public static String getCookie(HttpServletRequest request, String name)
	{
		Cookie[] cookies = request.getCookies();
		if(cookies != null)
		{
			for(Cookie c : cookies)
			{
				if(c.getName().equals(name))
				{
					return c.getValue();
				}
			}
		}
		return null;
	}

	public static String GET_IAM_COOKIE(HttpServletRequest request)
	{
		return getCookie(request, (String) AccountsConfiguration.IAM_COOKIE_NAME.getValue());
	}

	/**
	 * The sign-in token of the request's token pair cookies, or null when they are missing.
	 */
	public static String GET_TOKENPAIR_COOKIE(HttpServletRequest request)
	{
		AuthHeader header = TokenPairManager.initTokenPairAuthHeaderFromCookie(request, null, false);
		return header != null ? header.getAuthtoken() : null;
	}

	/**
	 * Writes the cookie as a Set-Cookie header, with the attributes that the servlet Cookie cannot
	 * carry.
	 */
	public static void addCookie(HttpServletResponse response, IAMCookie cookie)
	{
		HttpServletRequest request = getCurrentRequest();
		response.addHeader("Set-Cookie", cookie.toHeaderValue(request != null ? request.getHeader("User-Agent") : null)); // No I18N
	}

	public static void addCookie(HttpServletResponse response, String name, String value, int remember, boolean secure)
	{
		addCookie(response, name, value, IAMProxy.getIAMCookieDomain(), remember, secure, true);
	}

	public static void addCookie(HttpServletResponse response, String name, String value, String domain, int remember, boolean secure, boolean httpOnly)
	{
		addCookie(response, name, value, domain, remember, secure, httpOnly, false);
	}

	public static void addCookie(HttpServletResponse response, String name, String value, String domain, int remember, boolean secure, boolean httpOnly, boolean highPriority)
	{
		addCookie(response, name, value, domain, remember, secure, httpOnly, highPriority, -1L);
	}

	/**
	 * remember is the cookie's life in seconds (-1 keeps it for the browser session); the expiry is
	 * reckoned from the browser's time when it is known.
	 */
	public static void addCookie(HttpServletResponse response, String name, String value, String domain, int remember, boolean secure, boolean httpOnly, boolean highPriority, long browserTime)
	{
		IAMCookie cookie = new IAMCookie(name, value);
		if(isValid(domain))
		{
			cookie.setDomain(domain);
		}
		cookie.setMaxAge(remember);
		cookie.setSecure(secure);
		cookie.setHttpOnly(httpOnly);
		if(highPriority)
		{
			cookie.setCookiePriority(IAMCookie.CookiePriority.HIGH);
		}
		cookie.setCurrentBrowserTime(browserTime);
		addCookie(response, cookie);
	}

	public static void removeCookie(HttpServletResponse response, String name)
	{
		removeCookie(name, null, response);
	}

	public static void removeCookie(HttpServletRequest request, HttpServletResponse response, String name)
	{
		removeCookie(name, getCookieDomain(request.getServerName()), response);
		removeCookie(name, null, response);
	}

	/**
	 * Expires the cookie on the domain (on the host alone when the domain is null).
	 */
	public static void removeCookie(String name, String domain, HttpServletResponse response)
	{
		IAMCookie cookie = new IAMCookie(name, "");
		if(isValid(domain))
		{
			cookie.setDomain(domain);
		}
		cookie.setMaxAge(0);
		addCookie(response, cookie);
	}

	// ---- the IAM server ----

	public static String getRemoteUserIPAddress(HttpServletRequest request)
	{
		return IAMProxy.getInstance().getRemoteIPAddr(request);
	}

	public static String getUserAgent(HttpServletRequest request)
	{
		return request.getHeader("User-Agent"); // No I18N
	}

	/**
	 * The request's IAM ticket: the "ticket" parameter, else the IAM cookie.
	 */
	public static String getTicket(HttpServletRequest request)
	{
		String ticket = request.getParameter("ticket"); // No I18N
		return isValid(ticket) ? ticket : GET_IAM_COOKIE(request);
	}

	public static void clearTicketCache(HttpServletRequest request, String serviceName)
	{
		String ticket = getTicket(request);
		if(isValid(ticket))
		{
			TicketManager.clearCache(ticket);
		}
	}

	public static String getLoginURL()
	{
		return IAMProxy.getIAMServerURL() + "/login"; // No I18N
	}

	public static String getLogoutURL()
	{
		return IAMProxy.getIAMServerURL() + "/logout"; // No I18N
	}

	/**
	 * Sends the browser to the sign-in page, with the page it asked for as the service URL.
	 */
	public static void handleLogin(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException
	{
		StringBuffer url = request.getRequestURL();
		if(request.getQueryString() != null)
		{
			url.append('?').append(removeTicket(request.getQueryString()));
		}
		response.sendRedirect(appendParam(appendParam(getLoginURL(), "servicename", IAMProxy.getServiceName()), "serviceurl", url.toString())); // No I18N
	}

	/**
	 * The photo of a user (or of one of its contacts) on the photo server.
	 */
	public static String getPhotoURL(long zid, long contactId, int photoType, int photoSize, boolean secure)
	{
		String url = IAMProxy.getPhotoServerURL(secure) + "/file?ID=" + zid + "&t=" + photoType + "&fs=" + photoSize; // No I18N
		return contactId != -1 ? url + "&cid=" + contactId : url; // No I18N
	}

	public static int getIteratorThreshold()
	{
		return getInt(IAMProxy.getProperty("iterator.threshold", "500")); // No I18N
	}

	/**
	 * The build label of the accounts server, or that given for a service.
	 */
	public static String getAccountsBuildLabel()
	{
		return getIAMAgentBuildDetails().getProperty("build.label"); // No I18N
	}

	public static String getAccountsBuildLabel(String serviceName)
	{
		return IAMProxy.getProperty(serviceName + ".build.label", getAccountsBuildLabel()); // No I18N
	}

	/**
	 * The agent's build details, read from iam-build.properties on the class path.
	 */
	public static Properties getIAMAgentBuildDetails()
	{
		Properties props = new Properties();
		try(InputStream in = IAMUtil.class.getResourceAsStream("/iam-build.properties"))
		{
			if(in != null)
			{
				props.load(in);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the build details", e);
		}
		return props;
	}

	public static boolean isURLExist(String url)
	{
		try
		{
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("HEAD"); // No I18N
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			return con.getResponseCode() < 400;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * The body of a GET of the URL, or null when it fails.
	 */
	public static String connectAndGet(String url)
	{
		try
		{
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(30000);
			try(InputStream in = con.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream())
			{
				in.transferTo(out);
				return new String(out.toByteArray(), StandardCharsets.UTF_8);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "GET " + url + " failed", e);
			return null;
		}
	}

	public static AppAccountAPI getAppAccountAPI()
	{
		return IAMProxy.getInstance().getAppAccountAPI();
	}

	public static PartnerAccount getPartnerAccount(String domainNameOrPartnerID)
	{
		return PartnerAccountUtil.getPartnerAccount(domainNameOrPartnerID);
	}

	public static void clearPartnerAccountCache()
	{
		PartnerAccountUtil.clearPartnerAccountCache();
		trustedPartnerDomainPattern = null;
	}

	/**
	 * A zaid is usable when it is a number other than -1.
	 */
	public static boolean isValidFromCache(String zaid)
	{
		return isValid(zaid) && onlyNumbers.matcher(zaid).matches() && getLong(zaid) != -1;
	}

	/**
	 * App passwords belong to personal and organization accounts, not to other account types.
	 */
	public static boolean isAppPasswordSupported(int orgType)
	{
		return orgType == -1 || orgType == 0 || orgType == 1;
	}

	// ---- trusted domains and blocked email domains ----

	/**
	 * A URL whose host is one of the service's domains (the IAM cookie domain) or matches the
	 * "trusted.domain.pattern" setting, as the authentication provider reads it.
	 */
	public static boolean isTrustedDomain(String url)
	{
		String host = getDomain(url);
		if(!isValid(host))
		{
			return false;
		}
		String own = IAMProxy.getIAMCookieDomain();
		if(isValid(own))
		{
			String d = own.startsWith(".") ? own.substring(1) : own;
			if(host.equals(d) || host.endsWith("." + d))
			{
				return true;
			}
		}
		String pattern = AccountsConfiguration.getConfiguration("trusted.domain.pattern", ""); // No I18N
		return isValid(pattern) && Pattern.compile(pattern).matcher(host).matches();
	}

	/**
	 * Trusted for the service, or for the organization of the user (one of its verified domains).
	 */
	public static boolean isTrustedDomain(long zuid, String url)
	{
		return isTrustedDomain(url) || isUserTrustedDomain(zuid, url);
	}

	/**
	 * The URL's host is one of the domains of the user's organization.
	 */
	public static boolean isUserTrustedDomain(long zuid, String url)
	{
		String host = getDomain(url);
		if(!isValid(host))
		{
			return false;
		}
		try
		{
			User user = IAMProxy.getInstance().getUserAPI().getUser(zuid);
			if(user == null || user.getZOID() == -1)
			{
				return false;
			}
			List<OrgDomain> domains = IAMProxy.getInstance().getOrgAPI().getAllOrgDomain(user.getZOID());
			if(domains != null)
			{
				for(OrgDomain d : domains)
				{
					String name = d.getDomainName();
					if(name != null && (host.equalsIgnoreCase(name) || host.endsWith("." + name.toLowerCase())))
					{
						return true;
					}
				}
			}
		}
		catch(IAMException e)
		{
			LOGGER.log(Level.WARNING, "Cannot check the domains of user " + zuid, e);
		}
		return false;
	}

	/**
	 * Whether the email's domain is a domain of the user's organization.
	 */
	public static boolean isUserInDomain(String zuid, String domainName)
	{
		try
		{
			User user = IAMProxy.getInstance().getUserAPI().getUser(getLong(zuid));
			if(user == null || domainName == null)
			{
				return false;
			}
			for(UserEmail email : user.getEmails())
			{
				if(domainName.equalsIgnoreCase(getDomainFromEmail(email.getEmailId())))
				{
					return true;
				}
			}
		}
		catch(IAMException e)
		{
			LOGGER.log(Level.WARNING, "Cannot read user " + zuid, e);
		}
		return false;
	}

	/**
	 * The email domains that may not be used for accounts, as a pattern ("a.com|b.com"), from the
	 * "blocked.email.domains" setting.
	 */
	public static String getBlockedEmailDomainsPattern()
	{
		return IAMProxy.getProperty("blocked.email.domains", ""); // No I18N
	}

	public static boolean isEmailHavingBlockedEmailDomain(String emailId)
	{
		String domain = getDomainFromEmail(emailId);
		String blocked = getBlockedEmailDomainsPattern();
		return isValid(domain) && isValid(blocked) && Pattern.compile(blocked, Pattern.CASE_INSENSITIVE).matcher(domain).matches();
	}

	/**
	 * The name part of an email on a blocked domain ("john@blocked.com" gives "john"); null for any
	 * other text (the callers then look no further).
	 */
	public static String getUserNameFromBlockedEmail(String emailId)
	{
		if(isEmailHavingBlockedEmailDomain(emailId))
		{
			return emailId.substring(0, emailId.lastIndexOf('@'));
		}
		return null;
	}

	// ---- organization policies ----

	/**
	 * Whether the user may do the operation under the policy of the user's organization.
	 */
	public static boolean checkOrgPolicy(User user, String operationName)
	{
		if(user == null || user.getZOID() == -1)
		{
			return true;
		}
		try
		{
			return checkPolicy(user, null, IAMProxy.getInstance().getOrgAPI().getOrgPolicy(user.getZOID()), operationName);
		}
		catch(IAMException e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the policy of organization " + user.getZOID(), e);
			return false;
		}
	}

	/**
	 * The policy gives for each operation the least role that may do it: 0 lets every member, 1
	 * administrators, 2 super administrators, -1 nobody. A user outside the organization, or with
	 * no policy, may.
	 */
	public static boolean checkPolicy(User user, Org org, OrgPolicy policy, String operationName)
	{
		if(user == null || policy == null || user.getZOID() == -1 || (org != null && org.getZOID() != user.getZOID()))
		{
			return true;
		}
		int allowedRole = policy.getAllowedUserRole(operationName);
		if(allowedRole == 0)
		{
			return true;
		}
		if(allowedRole < 0)
		{
			return false;
		}
		int role = user.isOrgSuperAdmin() ? User.SUPER_ADMIN : (user.isOrgAdmin() ? User.ORG_ADMIN : User.NONE);
		return role >= allowedRole;
	}

	public static boolean isCurrentUserAllowed(String operationName)
	{
		User user = getCurrentUser();
		return user != null && checkPolicy(user, getCurrentUserOrg(), getCurrentOrgPolicy(), operationName);
	}

	/**
	 * Whether a service URL of the user's organization must be served over HTTPS only: the
	 * organization's ALWAYS_SECURE_ACCESS policy, for any URL that is not already https.
	 */
	public static boolean isSecure(long zoid, String serviceUrl)
	{
		if(zoid == -1)
		{
			return false;
		}
		try
		{
			OrgPolicy policy = IAMProxy.getInstance().getOrgAPI().getOrgPolicy(zoid);
			return policy != null && policy.getAlwaysSecureAccess() == 1;
		}
		catch(IAMException e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the policy of organization " + zoid, e);
			return false;
		}
	}

	// ---- auth domains and allowed IPs ----

	/**
	 * The values of the map (by auth domain name) in the organization's auth domain order; the
	 * ones the order does not name come last.
	 */
	public static <T> ArrayList<T> getDataInAuthDomainNamesOrder(long zoid, Map<String, T> map) throws IAMException
	{
		Map<String, T> rest = new LinkedHashMap<String, T>(map);
		ArrayList<T> ordered = new ArrayList<T>(map.size());
		List<String> order = IAMProxy.getInstance().getAuthDomainAPI().getAuthDomainNamesInOrder(zoid);
		if(order != null)
		{
			for(String name : order)
			{
				T value = rest.remove(name);
				if(value != null)
				{
					ordered.add(value);
				}
			}
		}
		ordered.addAll(rest.values());
		return ordered;
	}

	public static ArrayList<AccountsProto.Account.AuthDomain> getUserAuthDomainsInOrder(User user) throws IAMException
	{
		List<AccountsProto.Account.AuthDomain> domains = IAMProxy.getInstance().getAuthDomainAPI().getUserAuthDomains(user.getZUID());
		if(domains == null)
		{
			return null;
		}
		Map<String, AccountsProto.Account.AuthDomain> map = new LinkedHashMap<String, AccountsProto.Account.AuthDomain>();
		for(AccountsProto.Account.AuthDomain d : domains)
		{
			map.put(d.getDomainName(), d);
		}
		return getDataInAuthDomainNamesOrder(user.getZOID(), map);
	}

	/**
	 * The IP ranges allowed for the user by the auth domains the user belongs to.
	 */
	public static List<AccountsProto.Account.AuthDomain.AuthorizedIp> getAuthorizedIPsOfUser(long zoid, String serviceName, long zuid) throws IAMException
	{
		User user = IAMProxy.getInstance().getUserAPI().getUser(zuid);
		if(user == null)
		{
			return null;
		}
		List<AccountsProto.Account.AuthDomain> domains = getUserAuthDomainsInOrder(user);
		if(domains == null || domains.isEmpty())
		{
			return null;
		}
		String[] names = new String[domains.size()];
		for(int i = 0; i < names.length; i++)
		{
			names[i] = domains.get(i).getDomainName();
		}
		return IAMProxy.getInstance().getAuthDomainAPI().getAuthorizedIPs(zoid, names, serviceName);
	}

	/**
	 * Allowed when the user's auth domains restrict no IPs, or the IP is in one of their ranges.
	 */
	public static boolean isIPAllowed(User user, String ipAddress)
	{
		if(user == null || user.getZOID() == -1)
		{
			return true;
		}
		try
		{
			List<AccountsProto.Account.AuthDomain.AuthorizedIp> ips = getAuthorizedIPsOfUser(user.getZOID(), IAMProxy.getServiceName(), user.getZUID());
			if(ips == null || ips.isEmpty())
			{
				return true;
			}
			long ip = IPUtil.IP_LONG(ipAddress);
			for(AccountsProto.Account.AuthDomain.AuthorizedIp aip : ips)
			{
				if(ip != -1 && isIPWithinRange(toIPLong(aip.getFromIp()), toIPLong(aip.getToIp()), ip))
				{
					return true;
				}
			}
			return false;
		}
		catch(IAMException e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the allowed IPs of user " + user.getZUID(), e);
			return false;
		}
	}

	private static long toIPLong(Object ip)
	{
		return ip instanceof Number ? ((Number) ip).longValue() : IPUtil.IP_LONG(String.valueOf(ip));
	}

	public static boolean isIPAllowed(Ticket ticket, String ipAddress)
	{
		return isIPAllowed((User) ticket, ipAddress);
	}

	/**
	 * Mail clients sign in from the IPs the user may sign in from.
	 */
	public static boolean isIPAllowedForMailClient(User user, String ipAddress)
	{
		return isIPAllowed(user, ipAddress);
	}

	/**
	 * "IP_NOT_ALLOWED" when the user may not sign in from the IP; null when the user may.
	 */
	public static String checkAndGetAllowedIPErrorCode(User user, String ipAddress)
	{
		return isIPAllowed(user, ipAddress) ? null : "IP_NOT_ALLOWED"; // No I18N
	}

	/**
	 * How the user's device is trusted: by its IP when that is allowed, else (for a ticket) by the
	 * MDM token that the ticket was validated with; null when neither holds.
	 */
	public static AccountsConstants.DeviceVerificationMode getUserVerificationMode(User user, String ipAddress, String mdmToken)
	{
		if(isIPAllowed(user, ipAddress))
		{
			return AccountsConstants.DeviceVerificationMode.IP_ADDRESS;
		}
		if(user instanceof Ticket && isValid(mdmToken) && mdmToken.equalsIgnoreCase(((Ticket) user).getValidMDMToken()))
		{
			return AccountsConstants.DeviceVerificationMode.AUTHORIZEDDEVICE;
		}
		return null;
	}

	public static AccountsConstants.DeviceVerificationMode getUserVerificationMode(Ticket ticket, String ipAddress, String mdmToken)
	{
		return getUserVerificationMode((User) ticket, ipAddress, mdmToken);
	}

	/**
	 * Stateless validation (the token pair cookies checked here, without a call to the IAM server)
	 * applies to browser sign-ins that carry both cookies.
	 */
	public static boolean isStatelessValidationApplied(HttpServletRequest request, HttpServletResponse response, String authType)
	{
		return !"oauth".equalsIgnoreCase(authType) && GET_TOKENPAIR_COOKIE(request) != null; // No I18N
	}
}
