package com.zoho.resource;

import java.util.HashMap;
import java.util.Map;

/**
 * The credentials a request carries, in the Authorization header form {@code Zoho-<scheme> <value>}
 * or as a sign-in ticket (cookie value): the scheme, the token and the account ids found for it.
 */
public class AuthHeader {

	/** The kinds of credentials. */
	public enum Scheme {
		none, ticket, iscticket, authtoken, oauthtoken, basic, username, acpsecret, zapikey, enczapikey, zuid, openid, saml, captcha
	}

	private static final String PREFIX = "Zoho-";
	/**
	 * Holds the header of the request this thread is serving. It stays set until removed, so a
	 * pooled thread needs clearThreadLocals before the next request.
	 */
	private static final ThreadLocal<AuthHeader> CURRENT = new ThreadLocal<AuthHeader>();
	private static final ThreadLocal<Object> REMOTE_REQUEST = new ThreadLocal<Object>();
	/**
	 * Shared by all instances and written by initCookieDomain without synchronization.
	 */
	private static String cookieName;
	private static String cookieDomain;

	private Scheme scheme = Scheme.none;
	private String authtoken;
	private String domain;
	private boolean internalRequest;
	private String zuid;
	private String zaid;
	private String username;
	private String password;
	private String openid;
	private String acpSecret;
	/**
	 * Free-form extras such as the captcha digest.
	 */
	private final Map<String, String> properties = new HashMap<String, String>();

	public AuthHeader() {
	}

	/** The credentials of a signed-in user: the account and user ids, the token and its scheme. */
	public AuthHeader(String zaid, String zuid, String authtoken, Scheme scheme) {
		this.zaid = zaid;
		this.zuid = zuid;
		this.authtoken = authtoken;
		this.scheme = scheme;
	}

	/** Parses an Authorization header value of the form {@code Zoho-<scheme> <value>}. */
	public AuthHeader(String headerValue) {
		// A null header value throws here.
		String v = headerValue.trim();
		int sp = v.indexOf(' ');
		// The scheme is the text before the first space, with the prefix dropped regardless of
		// case. "Zoho-oauthtoken abc" gives scheme oauthtoken and token abc.
		String schemeName = (sp < 0 ? v : v.substring(0, sp)).substring(isStartsWithAuthHeaderPrefix(v) ? PREFIX.length() : 0);
		// An unknown scheme name makes valueOf throw IllegalArgumentException.
		this.scheme = Scheme.valueOf(schemeName.toLowerCase());
		// With no space there is no token; otherwise the token is the rest, trimmed.
		this.authtoken = sp < 0 ? null : v.substring(sp + 1).trim();
		if ((scheme == Scheme.basic || scheme == Scheme.username) && authtoken != null) {
			// Basic and username tokens are base64 of name:password, for example "dTpw" decodes to
			// "u:p". Text that is not valid base64 throws IllegalArgumentException.
			String pair = new String(java.util.Base64.getDecoder().decode(authtoken), java.nio.charset.StandardCharsets.UTF_8);
			int colon = pair.indexOf(':');
			// Split at the first colon, so a password may contain colons. With no colon the whole
			// text is the name and the password is null.
			this.username = colon < 0 ? pair : pair.substring(0, colon);
			this.password = colon < 0 ? null : pair.substring(colon + 1);
		}
	}

	private AuthHeader(Scheme scheme, String authtoken, String domain, boolean internalRequest) {
		this.scheme = scheme;
		this.authtoken = authtoken;
		this.domain = domain;
		this.internalRequest = internalRequest;
		// a user's ticket reads "<zaid>.<zuid>.<ticket>" (TokenHandler.generateUserToken): its account and user are read back from it
		String[] parts = scheme == Scheme.ticket && authtoken != null ? authtoken.split("\\.") : new String[0];
		// Only exactly three parts count. Trailing empty parts are dropped by split, so "1.2."
		// yields two parts.
		if (parts.length == 3) {
			this.zaid = parts[0];
			this.zuid = parts[1];
		}
	}

	/** A header value with the prefix is parsed; any other value is taken as a sign-in ticket or a user's token. */
	public static AuthHeader getInstance(String value, String domain) {
		return getInstance(value, domain, false);
	}

	public static AuthHeader getInstance(String value, String domain, boolean internalRequest) {
		// A prefixed value is parsed as a header; anything else, null included, becomes a ticket.
		if (value != null && isStartsWithAuthHeaderPrefix(value)) {
			AuthHeader h = new AuthHeader(value);
			h.domain = domain;
			h.internalRequest = internalRequest;
			return h;
		}
		AuthHeader h = new AuthHeader(Scheme.ticket, value, domain, internalRequest);
		// Limit 3 keeps further dots in the third part, so "1.2.x.y" still gives zaid 1 and zuid
		// 2, which the constructor's unlimited split does not set.
		String[] ids = value == null ? new String[0] : value.split("\\.", 3);
		if (ids.length == 3) {
			// a user's token is "<zaid>.<zuid>.<hash>": its account and user are read back from it
			h.zaid = ids[0];
			h.zuid = ids[1];
		}
		return h;
	}

	/** A token of a known scheme (not a header value). */
	public static AuthHeader getInstance(String token, Scheme scheme, String domain) {
		return new AuthHeader(scheme, token, domain, false);
	}

	public static boolean isStartsWithAuthHeaderPrefix(String value) {
		// Case-insensitive, so "zoho-oauthtoken" counts as prefixed; null is false.
		return value != null && value.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
	}

	public static String getAuthHeaderPrefix() {
		return PREFIX;
	}

	public static AuthHeader getCurrentAuthHeader() {
		return CURRENT.get();
	}

	public static void setCurrentAuthHeader(AuthHeader header) {
		// Null removes the entry instead of storing null.
		if (header == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(header);
		}
	}

	/** The remote request (the data of its REMOTE_DATA header) this thread serves. */
	public static void setRemoteRequest(Object remoteRequest) {
		// Unlike setCurrentAuthHeader, null is stored here rather than removed.
		REMOTE_REQUEST.set(remoteRequest);
	}

	public static Object getRemoteRequest() {
		return REMOTE_REQUEST.get();
	}

	public static void clearThreadLocals() {
		CURRENT.remove();
		REMOTE_REQUEST.remove();
	}

	/** The sign-in cookie's name and domain, for tickets. */
	public static void initCookieDomain(String name, String domain) {
		cookieName = name;
		cookieDomain = domain;
	}

	public static String getCookieName() {
		return cookieName;
	}

	public String getDomain() {
		// Falls back to the domain given to initCookieDomain when none was set on this header.
		return domain != null ? domain : cookieDomain;
	}

	public boolean isInternalRequest() {
		return internalRequest;
	}

	/** A user's name and password (Zoho-username with base64 of name:password). */
	public boolean isPasswordScheme() {
		return scheme == Scheme.username;
	}

	/** The email address a SAML sign-in asserted (Zoho-saml with the address). */
	public String getSAMLEmail() {
		return scheme == Scheme.saml ? authtoken : null;
	}

	public void setSAMLEmail(String email) {
		// Replaces both the scheme and the token, so any earlier token is lost.
		this.scheme = Scheme.saml;
		this.authtoken = email;
	}

	public Scheme getScheme() {
		return scheme;
	}

	public AuthHeader setScheme(Scheme scheme) {
		this.scheme = scheme;
		return this;
	}

	public String getAuthtoken() {
		return authtoken;
	}

	public void setAuthtoken(String authtoken) {
		this.authtoken = authtoken;
	}

	public AuthHeader setAuthtoken(String authtoken, String domain) {
		this.authtoken = authtoken;
		this.domain = domain;
		return this;
	}

	public String getValue() {
		return authtoken;
	}

	public String getZuid() {
		return zuid;
	}

	public AuthHeader setZuid(String zuid) {
		this.zuid = zuid;
		return this;
	}

	public String getZaid() {
		return zaid;
	}

	public void setZaid(String zaid) {
		this.zaid = zaid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	/** A password is the credential of the username scheme unless another scheme was set. */
	public AuthHeader setPassword(String password) {
		this.password = password;
		// Only the none scheme switches to username; a header already parsed as basic stays basic.
		if (scheme == Scheme.none) {
			scheme = Scheme.username;
		}
		return this;
	}

	/** The text a user read from a captcha image: the credential of the captcha scheme. */
	public AuthHeader setCaptcha(String captcha) {
		// Replaces both the scheme and the token, so any earlier token is lost.
		this.scheme = Scheme.captcha;
		this.authtoken = captcha;
		return this;
	}

	public String getCaptcha() {
		return scheme == Scheme.captcha ? authtoken : null;
	}

	public String getCaptchaDigest() {
		return getProperty("captcha_digest");
	}

	/** The digest naming the captcha image that was shown. */
	public AuthHeader setCaptchaDigest(String digest) {
		// Stored in properties under "captcha_digest", so getProperty reads it too.
		setProperty("captcha_digest", digest);
		return this;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public String getAcpSecret() {
		return acpSecret;
	}

	public void setAcpSecret(String acpSecret) {
		this.acpSecret = acpSecret;
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	/** The header value: {@code Zoho-<scheme> <token>}. */
	@Override
	public String toString() {
		// Only the scheme and token are written; ids, username, password and properties are not. A
		// default instance gives "Zoho-none".
		return PREFIX + scheme.name() + (authtoken != null ? " " + authtoken : "");
	}
}
