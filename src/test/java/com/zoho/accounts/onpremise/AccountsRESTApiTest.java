/*
 * Drives the accounts web application over HTTP on the port Starter reports, as a browser or
 * device client would. It covers sign-up, password, authenticator and SMS sign-in steps, extra
 * addresses and phones, org domains, groups, self-client OAuth tokens with device-signed calls,
 * and a sample Tomcat launched on its own. The helpers call, json, cookies and signIn build
 * requests and parse JSON answers. received polls the mail host's inbox API or the SMS gateway's
 * request log for a code or link. rows polls the database for rows written after the response
 * returns. Every test makes its addresses, numbers and domains unique with System.nanoTime(),
 * since all tests share one started server and database.
 */
package com.zoho.accounts.onpremise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.DataSourceBean;
import com.adventnet.iam.internal.Util;
import com.adventnet.mfw.Starter;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.resource.CodecUtil;
import com.zoho.servicelauncher.SampleServer;

/** The REST API through the accounts web application, on the database that the JVM's one start installs. */
class AccountsRESTApiTest {

	/**
	 * Runs once before any test in the class. It writes a temporary YAML settings file and applies
	 * it through the same updateDB path that loads the standard configuration.
	 */
	@BeforeAll
	static void start() throws Exception {
		IAMServletsWebAppTest.start(); // the JVM's one start of the services and the container
		// this server's sign-up asks no captcha (an on-premise setting)
		File settings = File.createTempFile("onpremise", ".yml");
		// Both keys sit under aaaserver and system.configurations, and their values are the quoted
		// string false.
		Files.write(settings.toPath(), "aaaserver:\n  system.configurations:\n    za.signup.captcha.required: \"false\"\n    signup.captcha.throttle.enable: \"false\"\n".getBytes(StandardCharsets.UTF_8));
		AccountsService.updateDB(settings.getPath());
	}

	/**
	 * Shorthand for a request that carries no temp token.
	 */
	private static HttpURLConnection call(String method, String path, String cookies, String body) throws Exception {
		return call(method, path, cookies, body, null);
	}

	/** A request with the session cookies, or a sign-in's temp token (Z-Authorization), when given. */
	private static HttpURLConnection call(String method, String path, String cookies, String body, String tempToken) throws Exception {
		// The connection is not yet open here. Nothing is sent until a body is written or a
		// response is read, so callers can still set headers or the method, but only when no body
		// was passed.
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + Starter.getWebPort() + path).openConnection();
		con.setRequestMethod(method);
		if (cookies != null) {
			con.setRequestProperty("Cookie", cookies);
		}
		if (tempToken != null) {
			con.setRequestProperty("Z-Authorization", tempToken);
		}
		if (body != null) {
			// Writing the body opens the connection, after which headers and method can no longer
			// change. This is why the device calls pass a null body and write their own.
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		return con;
	}

	private static JSONObject json(HttpURLConnection con) throws Exception {
		// Status 400 and above is read from the error stream, so refusals still parse into JSON
		// with their errors array. A body that is not JSON throws.
		try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void aNewUserSignsUpSignsInAndReadsHerself() throws Exception {
		// The empty firstname in this sign-up is what the final first_name check depends on.
		String email = "clara.m" + System.nanoTime() + "@example.org";
		JSONObject signup = json(call("POST", "/webclient/v1/register", null,
				"{\"register\":{\"email\":\"" + email + "\",\"password\":\"Birch#Lake93\",\"firstname\":\"\",\"lastname\":\"Moss\"}}"));
		assertEquals("SIGNUP201", signup.getString("code"), signup::toString);

		// The lookup answer gives the user's identifier and a digest, which the password step must
		// carry in its query.
		JSONObject lookup = json(call("POST", "/signin/v2/lookup/" + email + "?mode=primary", null, "{}")).getJSONObject("lookup");
		String zuid = lookup.getString("identifier");
		assertEquals(signup.getJSONObject("register").getString("zuid"), zuid);
		assertEquals(1, rows("SELECT COUNT(*) FROM IAMAccountAuditTemplate WHERE ZUID = ? AND OPERATION_ID = 1", 1, zuid)); // her sign-up's audit
		String auth = "/signin/v2/primaryauth/" + zuid + "/passwordauth?digest=" + lookup.getString("digest");

		// A password one character off is refused with IN102 and sets no session.
		JSONObject wrong = json(call("POST", auth, null, "{\"passwordauth\":{\"password\":\"Birch#Lake94\"}}"));
		assertEquals("IN102", wrong.getJSONArray("errors").getJSONObject(0).getString("code"));
		String nobody = "nobody" + System.nanoTime() + "@example.org";
		// Looking up an address that has no account answers U401.
		assertEquals("U401", json(call("POST", "/signin/v2/lookup/" + nobody + "?mode=primary", null, "{}")).getJSONArray("errors").getJSONObject(0).getString("code"));
		// both failures are audited: her wrong password (no login id) and the address that names nobody (no zuid)
		assertEquals(2, rows("SELECT COUNT(*) FROM IAMWebSignInFailedAudit WHERE ZUID = ? OR LOGIN_ID = ?", 2, zuid, nobody));

		// The right password answers 200 with Set-Cookie headers, which cookies() turns into the
		// session.
		HttpURLConnection signin = call("POST", auth, null, "{\"passwordauth\":{\"password\":\"Birch#Lake93\"}}");
		assertEquals(200, signin.getResponseCode());

		JSONObject user = json(call("GET", "/webclient/v1/account/self/user/self", cookies(signin), null));
		// she gave no first name: her address's local part names her
		assertEquals(email.substring(0, email.indexOf('@')), user.getJSONObject("user").getJSONObject("User").getString("first_name"));
		assertEquals(email, user.getJSONObject("user").getJSONObject("User").getString("primary_email"));
	}

	/** An address signed up in mixed case is kept in lower case (UserEmail.EMAIL_ID's handler): she confirms and signs in typed either way. */
	@Test
	void aMixedCaseAddressSignsInTypedEitherWay() throws Exception {
		String email = "Ann.Lee" + System.nanoTime() + "@example.test";
		assertEquals("SIGNUP201", json(call("POST", "/webclient/v1/register", null,
				"{\"register\":{\"email\":\"" + email + "\",\"password\":\"Maple#Brook61\",\"firstname\":\"Ann\",\"lastname\":\"Lee\"}}")).getString("code"));
		// The confirmation mail's link carries the digest as a URL-safe token, and the first match
		// in the inbox is used.
		String digest = received("http://127.0.0.1:3080/api/user/" + email + "/messages/INBOX", "digest=([A-Za-z0-9_-]+)");
		// Confirming takes the password again. A 200 here means the account is confirmed before
		// either sign-in is tried.
		assertEquals(200, call("PUT", "/webclient/v1/confirmation/" + digest, null, "{\"confirmation\":{\"password\":\"Maple#Brook61\"}}").getResponseCode());
		// Signs in once with the address as typed and once lower-cased, and each must answer 200.
		for (String typed : new String[] { email, email.toLowerCase(Locale.ROOT) }) {
			assertEquals(200, signIn(typed, "Maple#Brook61").getResponseCode(), typed);
		}
	}

	/** The session cookies a sign-in step set. */
	private static String cookies(HttpURLConnection con) {
		// Each Set-Cookie value is cut at its first ';', which drops attributes such as Path and
		// leaves name=value.
		List<String> cookies = new ArrayList<String>();
		for (String c : con.getHeaderFields().get("Set-Cookie")) {
			cookies.add(c.substring(0, c.indexOf(';')));
		}
		// Joins the pairs in the Cookie header's form, for example a=1; b=2.
		return String.join("; ", cookies);
	}

	/** The password step of a sign-in after the lookup of the address (its URL names the user). */
	private static HttpURLConnection signIn(String email, String password) throws Exception {
		// Every sign-in needs a fresh lookup, because its identifier and digest go into the
		// password step's URL.
		JSONObject lookup = json(call("POST", "/signin/v2/lookup/" + email + "?mode=primary", null, "{}")).getJSONObject("lookup");
		return call("POST", "/signin/v2/primaryauth/" + lookup.getString("identifier") + "/passwordauth?digest=" + lookup.getString("digest"), null,
				"{\"passwordauth\":{\"password\":\"" + password + "\"}}");
	}

	/** The code of an authenticator app for the base32 secret, the given number of 30-second steps from now (RFC 6238). */
	private static String totp(String secret, int step) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(CodecUtil.BASE32_DECODE(secret), "HmacSHA1"));
		// The counter is the number of whole 30-second periods since the epoch plus step, packed
		// as an 8-byte big-endian long. For example, at 90,000 ms with step 1 it is 3 + 1 = 4.
		byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000 + step).array());
		// The low 4 bits of the HMAC's last byte pick an offset. The 4 bytes there are read
		// big-endian with the top bit cleared, and the value modulo 1,000,000 is zero-padded to
		// six digits, so 1234 becomes 001234.
		return String.format("%06d", (ByteBuffer.wrap(h, h[h.length - 1] & 15, 4).getInt() & 0x7fffffff) % 1000000);
	}

	/** A user who sets up an authenticator app is asked for its code at her next sign-in, and gets her session after it. */
	@Test
	void anAuthenticatorAppCodeIsTheSecondStepOfTheNextSignIn() throws Exception {
		String email = "nora.t" + System.nanoTime() + "@example.org";
		// getResponseCode() is called only to send the request and wait for its answer; the value
		// is not checked.
		call("POST", "/webclient/v1/register", null, "{\"register\":{\"email\":\"" + email + "\",\"password\":\"Alder#Pond28\",\"firstname\":\"Nora\",\"lastname\":\"Tell\"}}").getResponseCode();
		String session = cookies(signIn(email, "Alder#Pond28"));
		// A secret must be asked for before it can be downloaded with the same session.
		call("POST", "/webclient/v1/mfa/setup/totp/secret", session, "{\"secret\":{}}").getResponseCode();
		// sk in the download is the base32 secret that totp() turns into codes.
		String secret = json(call("GET", "/webclient/v1/mfa/setup/totp/download", session, null)).getJSONArray("download").getJSONObject(0).getString("sk");
		String setupCode = totp(secret, 0);
		// The setup is confirmed with the current period's code, which is kept for the replay
		// check below.
		assertEquals("success", json(call("POST", "/webclient/v1/mfa/setup/totp/verify", session, "{\"verify\":{\"code\":\"" + setupCode + "\"}}")).getString("status"));

		HttpURLConnection password = signIn(email, "Alder#Pond28");
		JSONObject mfa = json(password);
		// With an authenticator set up, the password step answers MFA302 instead of a session,
		// along with a temp token for the second step.
		assertEquals("MFA302", mfa.getString("code"), mfa::toString);
		String token = mfa.getJSONObject("passwordauth").getString("token");
		// The password URL's path splits into an empty string, signin, v2, primaryauth, the
		// identifier and passwordauth, so index 4 is the identifier the second-step routes name.
		String second = "/signin/v2/secondaryauth/" + password.getURL().getPath().split("/")[4];
		// The temp token travels in Z-Authorization, and a made-up code answers IN105.
		JSONObject wrong = json(call("POST", second + "/totpsecauth", null, "{\"totpsecauth\":{\"code\":\"000000\"}}", token));
		assertEquals("IN105", wrong.getJSONArray("errors").getJSONObject(0).getString("code"));
		// a code is taken once: the setup's code is refused, the next step's code, which the server still accepts, is taken
		JSONObject again = json(call("POST", second + "/totpsecauth", null, "{\"totpsecauth\":{\"code\":\"" + setupCode + "\"}}", token));
		assertEquals("IN105", again.getJSONArray("errors").getJSONObject(0).getString("code"), again::toString);
		// Step 1 gives the next period's code, which differs from the setup code already used.
		JSONObject code = json(call("POST", second + "/totpsecauth", null, "{\"totpsecauth\":{\"code\":\"" + totp(secret, 1) + "\"}}", token));
		assertEquals("success", code.getJSONObject("totpsecauth").getString("status"), code::toString);
		// trustmfa with trust false finishes the sign-in, and its 200 answer carries the session
		// cookies.
		HttpURLConnection signedIn = call("POST", second + "/trustmfa", null, "{\"trustmfa\":{\"trust\":false}}", token);
		assertEquals(200, signedIn.getResponseCode());

		JSONObject user = json(call("GET", "/webclient/v1/account/self/user/self", cookies(signedIn), null));
		assertEquals(email, user.getJSONObject("user").getJSONObject("User").getString("primary_email"));
	}

	/** The first group of the pattern in what the stand-in at the URL has received (a mailbox, the SMS gateway's requests). */
	private static String received(String url, String pattern) throws Exception {
		// Polls up to 40 times with 250 ms between tries, about 10 s in all; the sleep sits in the
		// loop's update so it follows each miss. An IOException, such as a mailbox that does not
		// exist yet, counts as a miss.
		for (int i = 0; i < 40; i++, Thread.sleep(250)) {
			try (InputStream in = new URL(url).openStream()) {
				Matcher m = Pattern.compile(pattern).matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				if (m.find()) {
					return m.group(1);
				}
			} catch (java.io.IOException noMailboxYet) {
			}
		}
		// After the last miss the test fails, naming both the pattern and the URL.
		throw new AssertionError("nothing like " + pattern + " at " + url);
	}

	/** The count of the query's rows once it reaches the count expected, or after 10 s (the audit executor writes them). */
	static int rows(String sql, int expected, String... values) throws Exception {
		int count = 0;
		// The loop stops as soon as the count reaches expected, so a row added later is not
		// counted. If the count never gets there, the last count read is returned for the caller's
		// assertion to show.
		for (int i = 0; i < 40 && count < expected; i++, Thread.sleep(250)) {
			try (Connection con = new DataSourceBean().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
				for (int v = 0; v < values.length; v++) {
					// Values bind in order and all as strings, starting at JDBC index 1.
					ps.setString(v + 1, values[v]);
				}
				try (ResultSet rs = ps.executeQuery()) {
					// An empty result counts as 0.
					count = rs.next() ? rs.getInt(1) : 0;
				}
			}
		}
		return count;
	}

	/** A second address is confirmed by the code mailed to it, and the answer reads the address just stored; deleted, it no longer signs in. */
	@Test
	void aSecondEmailIsConfirmedByTheMailedCode() throws Exception {
		String email = "ida.f" + System.nanoTime() + "@example.org", second = "ida.home" + System.nanoTime() + "@example.net";
		call("POST", "/webclient/v1/register", null, "{\"register\":{\"email\":\"" + email + "\",\"password\":\"Rowan#Field17\",\"firstname\":\"Ida\",\"lastname\":\"Falk\"}}").getResponseCode();
		// u is the user's email collection, and a single address under it is u, a slash, then the
		// address.
		String session = cookies(signIn(email, "Rowan#Field17")), u = "/webclient/v1/account/self/user/self/email";
		assertEquals("EMAIL200", json(call("POST", u, session, "{\"email\":{\"email_id\":\"" + second + "\"}}")).getString("code"));
		// The verification mail carries the code after the address and a colon. The address is
		// quoted so its dots match only themselves.
		String code = received("http://127.0.0.1:3080/api/user/" + second + "/messages/INBOX", Pattern.quote(second) + ": ([0-9]+)");
		// A PUT with the mailed otp_code confirms the address. EMAIL203 with is_verified true
		// shows the stored address was read back.
		JSONObject confirmed = json(call("PUT", u + "/" + second, session, "{\"email\":{\"otp_code\":\"" + code + "\"}}"));
		assertEquals("EMAIL203", confirmed.getString("code"), confirmed::toString);
		assertTrue(confirmed.getJSONObject("email").getBoolean("is_verified"));
		// once deleted, the address no longer names her, and a mail to it says so
		assertEquals("EMAIL202", json(call("DELETE", u + "/" + second, session, null)).getString("code"));
		assertEquals("U401", json(call("POST", "/signin/v2/lookup/" + second + "?mode=primary", null, "{}")).getJSONArray("errors").getJSONObject(0).getString("code"));
		// The group only has to match; received fails the test if the removal notice never
		// arrives.
		received("http://127.0.0.1:3080/api/user/" + second + "/messages/INBOX", "(was removed from your account)");
	}

	/** A confirmed org admin makes a verified second address her one primary address, and deletes her org's unverified domain. */
	@Test
	void aVerifiedAddressBecomesPrimaryAndAnOrgDomainIsDeleted() throws Exception {
		// A fresh domain per run keeps the org's domain unique. The admin's address lives in it,
		// while the second address is in another domain.
		String domain = "m" + System.nanoTime() + ".example", email = "eva@" + domain, second = "eva.home" + System.nanoTime() + "@example.net";
		// With accountType ORG and a domain query, sign-up creates an org. zaid is the new org's
		// id.
		String zaid = json(call("POST", "/webclient/v1/register?domain=" + domain, null, "{\"register\":{\"email\":\"" + email + "\",\"password\":\"Aspen#Moor35\",\"firstname\":\"Eva\",\"lastname\":\"Lund\",\"accountType\":\"ORG\"}}")).getJSONObject("register").getString("zaid");
		String digest = received("http://127.0.0.1:3080/api/user/" + email + "/messages/INBOX", "digest=([A-Za-z0-9_-]+)");
		// The org admin is confirmed before she adds or promotes an address.
		assertEquals(200, call("PUT", "/webclient/v1/confirmation/" + digest, null, "{\"confirmation\":{\"password\":\"Aspen#Moor35\"}}").getResponseCode());
		String session = cookies(signIn(email, "Aspen#Moor35")), u = "/webclient/v1/account/self/user/self";
		call("POST", u + "/email", session, "{\"email\":{\"email_id\":\"" + second + "\"}}").getResponseCode();
		String code = received("http://127.0.0.1:3080/api/user/" + second + "/messages/INBOX", Pattern.quote(second) + ": ([0-9]+)");
		call("PUT", u + "/email/" + second, session, "{\"email\":{\"otp_code\":\"" + code + "\"}}").getResponseCode();
		// makeprimary on the now-verified second address answers EMAIL201.
		JSONObject primary = json(call("PUT", u + "/email/" + second + "/makeprimary", session, "{\"makeprimary\":{}}"));
		assertEquals("EMAIL201", primary.getString("code"), primary::toString);
		// Across all her addresses, is_primary must be true for the second address and false for
		// every other one, so exactly one is primary.
		for (Object e : json(call("GET", u + "?include=email", session, null)).getJSONObject("user").getJSONObject("User").getJSONArray("Email")) {
			assertEquals(second.equals(((JSONObject) e).getString("email_id")), ((JSONObject) e).getBoolean("is_primary"), e::toString);
		}
		// The org's domain is deleted while it is still unverified, and DOMAIN101 answers the
		// delete.
		JSONObject deleted = json(call("DELETE", "/webclient/v1/org/" + zaid + "/domain/" + domain, session, null));
		assertEquals("DOMAIN101", deleted.getString("code"), deleted::toString);
	}

	/** An org's new domain gets a verification code; past the org's ALLOWED_NO_DOMAINS (2 here) one is refused and leaves no account name. */
	@Test
	void anOrgDomainPastItsLimitIsRefused() throws Exception {
		// r is the account resource route, which is called here with neither a session nor a
		// token.
		String domain = "n" + System.nanoTime() + ".example", r = "/accounts/resource/accounts/account/";
		String zaid = json(call("POST", "/webclient/v1/register?domain=" + domain, null, "{\"register\":{\"email\":\"noa@" + domain + "\",\"password\":\"Aspen#Moor35\",\"firstname\":\"Noa\",\"lastname\":\"Berg\",\"accountType\":\"ORG\"}}")).getJSONObject("register").getString("zaid");
		// Sets the org's ALLOWED_NO_DOMAINS policy to 2 through the account's policy resource.
		assertEquals(200, call("POST", r + zaid + "/policy", null, "{\"policy_key\":\"ALLOWED_NO_DOMAINS\",\"policy_value\":\"2\"}").getResponseCode());
		// The sign-up's domain is the first, so b.<domain> is the second and still fits the limit
		// of 2.
		assertEquals(200, call("POST", r + zaid + "/domain", null, "{\"domain\":\"b." + domain + "\"}").getResponseCode());
		// A third domain, c.<domain>, is refused with errorCode OP101.
		assertEquals("OP101", json(call("POST", r + zaid + "/domain", null, "{\"domain\":\"c." + domain + "\"}")).getString("errorCode"));
		// Two domains carry a verification code and two account names exist, so the refused domain
		// added neither.
		assertEquals(2, rows("SELECT COUNT(*) FROM IAMAccountDomain WHERE ZAID = ? AND VERIFICATION_CODE IS NOT NULL", 2, zaid));
		assertEquals(2, rows("SELECT COUNT(*) FROM IAMAccountName WHERE ZAID = ?", 2, zaid));
	}

	/** An org's pending domain stays when another org asks to delete it, and goes when its own org does. */
	@Test
	void anOrgsPendingDomainIsNotDeletedForAnotherOrg() throws Exception {
		// The second org's domain is q prefixed to the first org's domain, so the two orgs never
		// share a domain.
		String domain = "p" + System.nanoTime() + ".example", r = "/webclient/v1/register?domain=";
		String zaid = json(call("POST", r + domain, null, "{\"register\":{\"email\":\"ida@" + domain + "\",\"password\":\"Aspen#Moor35\",\"firstname\":\"Ida\",\"lastname\":\"Holm\",\"accountType\":\"ORG\"}}")).getJSONObject("register").getString("zaid");
		String other = json(call("POST", r + "q" + domain, null, "{\"register\":{\"email\":\"ove@q" + domain + "\",\"password\":\"Aspen#Moor35\",\"firstname\":\"Ove\",\"lastname\":\"Holm\",\"accountType\":\"ORG\"}}")).getJSONObject("register").getString("zaid");
		// deleteOrgDomain is called in this JVM through ORGAPI, with the other org's zaid but the
		// first org's domain.
		Util.ORGAPI.deleteOrgDomain(Long.parseLong(other), domain);
		assertEquals(1, rows("SELECT COUNT(*) FROM IAMAccountDomain WHERE ZAID = ? AND DOMAIN = ?", 1, zaid, domain));
		// Called with the owning org's zaid, the same delete removes the domain's row.
		Util.ORGAPI.deleteOrgDomain(Long.parseLong(zaid), domain);
		assertEquals(0, rows("SELECT COUNT(*) FROM IAMAccountDomain WHERE ZAID = ? AND DOMAIN = ?", 0, zaid, domain));
	}

	/** A recovery mobile is added by the code the SMS gateway received, listed with the time it was added, and deleted. */
	@Test
	void aPhoneIsVerifiedByTheSmsCodeAndDeleted() throws Exception {
		// A suffix in 10000..99999 gives a ten-digit number starting 20155. For example, a
		// nanoTime remainder of 12345 gives 10000 + 12345 = 22345 and the number 2015522345.
		String email = "leo.v" + System.nanoTime() + "@example.org", mobile = "20155" + (10000 + System.nanoTime() % 90000);
		call("POST", "/webclient/v1/register", null, "{\"register\":{\"email\":\"" + email + "\",\"password\":\"Larch#Glen56\",\"firstname\":\"Leo\",\"lastname\":\"Voss\"}}").getResponseCode();
		String session = cookies(signIn(email, "Larch#Glen56")), u = "/webclient/v1/account/self/user/self";
		// start is taken before the phone is added, so the listed created_time can be compared
		// with it.
		long start = System.currentTimeMillis();
		assertEquals("MOB200", json(call("POST", u + "/phone", session, "{\"phone\":{\"mobile_no\":\"" + mobile + "\",\"countrycode\":\"US\"}}")).getString("code"));
		// The SMS gateway's request log on port 3090 shows each call's query, with country code 1
		// before the number. [^"]* keeps the match inside one logged string.
		String code = received("http://127.0.0.1:3090/__admin/requests", "phone_number=1" + mobile + "&[^\"]*verify_code=([0-9]+)");
		// PUT with the SMS code confirms the number, answering MOB203.
		assertEquals("MOB203", json(call("PUT", u + "/phone/" + mobile, session, "{\"phone\":{\"otp_code\":\"" + code + "\"}}")).getString("code"));
		// The confirmed number is the first entry under Phone.recovery.
		JSONObject phone = json(call("GET", u + "?include=phone", session, null)).getJSONObject("user").getJSONObject("User").getJSONObject("Phone").getJSONArray("recovery").getJSONObject(0);
		assertEquals(mobile, phone.getString("mobile"));
		assertTrue(phone.getLong("created_time") >= start, phone::toString);
		// The first delete answers MOB206. A second delete of the same number finds nothing and
		// answers IN106.
		assertEquals("MOB206", json(call("DELETE", u + "/phone/" + mobile, session, null)).getString("code"));
		assertEquals("IN106", json(call("DELETE", u + "/phone/" + mobile, session, null)).getJSONArray("errors").getJSONObject(0).getString("code"));
		// added again, the number gets a second SMS, which the SMS audit keeps beside the first
		assertEquals("MOB200", json(call("POST", u + "/phone", session, "{\"phone\":{\"mobile_no\":\"" + mobile + "\",\"countrycode\":\"US\"}}")).getString("code"));
		// The SMS audit stores numbers with the country code, hence '1' plus mobile.
		assertEquals(2, rows("SELECT COUNT(*) FROM IAMZAIDSMSAuditTemplate WHERE MOBILE_NO = ?", 2, "1" + mobile));
	}

	/** A two-factor mobile whose pending code has expired gets a new SMS when set up again. */
	@Test
	void anExpiredPendingTwoFactorMobileIsSentANewCode() throws Exception {
		// Same scheme as the other phone tests with the prefix 20355, so its numbers differ from
		// theirs.
		String email = "eli.s" + System.nanoTime() + "@example.org", mobile = "20355" + (10000 + System.nanoTime() % 90000);
		call("POST", "/webclient/v1/register", null, "{\"register\":{\"email\":\"" + email + "\",\"password\":\"Cedar#Hill47\",\"firstname\":\"Eli\",\"lastname\":\"Sand\"}}").getResponseCode();
		String session = cookies(signIn(email, "Cedar#Hill47")), body = "{\"mobile\":{\"ph\":\"" + mobile + "\",\"cc\":\"US\"}}";
		// The first two-factor setup of the number sends one SMS, which the audit count confirms.
		call("POST", "/webclient/v1/mfa/setup/mobile", session, body).getResponseCode();
		assertEquals(1, rows("SELECT COUNT(*) FROM IAMZAIDSMSAuditTemplate WHERE MOBILE_NO = ?", 1, "1" + mobile));
		// Sets created_time to 0 inside the stored JSON details that mention this number, which
		// ages the pending code. Exactly one row must change.
		try (Connection con = new DataSourceBean().getConnection(); PreparedStatement ps = con.prepareStatement("UPDATE IAMUserTokenPairDetails SET DETAILS = REGEXP_REPLACE(DETAILS, '\"created_time\":[0-9]+', '\"created_time\":0') WHERE DETAILS LIKE ?")) {
			ps.setString(1, "%" + mobile + "%");
			assertEquals(1, ps.executeUpdate());
		}
		// The same setup call again must send a second SMS rather than reuse the pending code.
		call("POST", "/webclient/v1/mfa/setup/mobile", session, body).getResponseCode();
		assertEquals(2, rows("SELECT COUNT(*) FROM IAMZAIDSMSAuditTemplate WHERE MOBILE_NO = ?", 2, "1" + mobile));
	}

	/** A verified mobile becomes the login number through its nested route, which names the number before the child's name; the number then signs in by the code sent to it, once. */
	@Test
	void aVerifiedPhoneBecomesTheLoginNumberThatSignsInByCode() throws Exception {
		String email = "uma.r" + System.nanoTime() + "@example.org", mobile = "20255" + (10000 + System.nanoTime() % 90000);
		call("POST", "/webclient/v1/register", null, "{\"register\":{\"email\":\"" + email + "\",\"password\":\"Hazel#Ford63\",\"firstname\":\"Uma\",\"lastname\":\"Roth\"}}").getResponseCode();
		String session = cookies(signIn(email, "Hazel#Ford63")), u = "/webclient/v1/account/self/user/self";
		call("POST", u + "/phone", session, "{\"phone\":{\"mobile_no\":\"" + mobile + "\",\"countrycode\":\"US\"}}").getResponseCode();
		String code = received("http://127.0.0.1:3090/__admin/requests", "phone_number=1" + mobile + "&[^\"]*verify_code=([0-9]+)");
		call("PUT", u + "/phone/" + mobile, session, "{\"phone\":{\"otp_code\":\"" + code + "\"}}").getResponseCode();
		// makeloginnumber is a child route under the number, as phone, then the number, then
		// makeloginnumber.
		JSONObject made = json(call("PUT", u + "/phone/" + mobile + "/makeloginnumber", session, "{\"makeloginnumber\":{}}"));
		assertEquals("MOB205", made.getString("code"), made::toString);
		// login_mobile is the country code, a hyphen, then the number, for example 1-2025512345.
		assertEquals("1-" + mobile, json(call("GET", u, session, null)).getJSONObject("user").getJSONObject("User").getString("login_mobile"));
		// its lookup names her, and the code sent to it is her sign-in's step (a wrong one: IN105); its SMS is the sign-in
		// message, with the code's place for the gateway
		String message = AccountsInternalConst.MobileSMSUseCase.signin.getMessage(Locale.ENGLISH);
		assertTrue(message.contains("$$CODE$$"), message);
		// The number is looked up in its login_mobile form, 1-<number>.
		JSONObject lookup = json(call("POST", "/signin/v2/lookup/1-" + mobile + "?mode=primary", null, "{}")).getJSONObject("lookup");
		// The mobile step's URL names the identifier, the e_mobile of the otp mode's first data
		// entry, and the lookup's digest.
		String auth = "/signin/v2/primaryauth/" + lookup.getString("identifier") + "/mobileauth/"
				+ lookup.getJSONObject("modes").getJSONObject("otp").getJSONArray("data").getJSONObject(0).getString("e_mobile") + "?digest=" + lookup.getString("digest");
		// Asking for a code returns the mdigest that every code try must carry. otp starts equal
		// to the verification code so that the loop below runs.
		String mdigest = json(call("POST", auth, null, "{\"mobileauth\":{}}")).getJSONObject("mobileauth").getString("mdigest"), otp = code;
		// The pattern also requires the sign-in template. The loop keeps polling while the match
		// still equals the earlier verification code, at most 40 times at 250 ms.
		for (int i = 0; i < 40 && otp.equals(code); i++, Thread.sleep(250)) {
			otp = received("http://127.0.0.1:3090/__admin/requests", "phone_number=1" + mobile + "&[^\"]*verify_code=([0-9]+)&template=" + Pattern.quote(URLEncoder.encode(message, "UTF-8")));
		}
		// A one-digit code is refused with IN105, and the right code still works afterwards.
		assertEquals("IN105", json(call("PUT", auth, null, "{\"mobileauth\":{\"code\":\"1\",\"mdigest\":\"" + mdigest + "\"}}")).getJSONArray("errors").getJSONObject(0).getString("code"));
		// SI200 marks a completed sign-in by the SMS code.
		JSONObject signedIn = json(call("PUT", auth, null, "{\"mobileauth\":{\"code\":\"" + otp + "\",\"mdigest\":\"" + mdigest + "\"}}"));
		assertEquals("SI200", signedIn.getString("code"), signedIn::toString);
		// the code is used up: the same code and digest again are refused
		assertEquals("IN105", json(call("PUT", auth, null, "{\"mobileauth\":{\"code\":\"" + otp + "\",\"mdigest\":\"" + mdigest + "\"}}")).getJSONArray("errors").getJSONObject(0).getString("code"));
	}

	/** A group member's new name reaches the group's listing; closing her account takes her out of the group and is audited. */
	@Test
	void aMembersNewNameIsListedAndHerClosedAccountLeavesTheGroup() throws Exception {
		// Both users register with the same names, and only the member renames herself later.
		String owner = "ola.g" + System.nanoTime() + "@example.org", member = "max.r" + System.nanoTime() + "@example.org", u = "/webclient/v1/account/self/user/self";
		// Each user is registered and then confirmed through the mailed digest link before anyone
		// signs in.
		for (String email : new String[] { owner, member }) {
			call("POST", "/webclient/v1/register", null, "{\"register\":{\"email\":\"" + email + "\",\"password\":\"Maple#Ridge51\",\"firstname\":\"Max\",\"lastname\":\"Reed\"}}").getResponseCode();
			String digest = received("http://127.0.0.1:3080/api/user/" + email + "/messages/INBOX", "digest=([A-Za-z0-9_-]+)");
			call("PUT", "/webclient/v1/confirmation/" + digest, null, "{\"confirmation\":{\"password\":\"Maple#Ridge51\"}}").getResponseCode();
		}
		String owners = cookies(signIn(owner, "Maple#Ridge51")), hers = cookies(signIn(member, "Maple#Ridge51"));
		// The owner creates the group with the member's address in grpmembers, and group_id is the
		// zgid used below.
		String zgid = json(call("POST", u + "/groups", owners, "{\"groups\":{\"grpname\":\"Choir\",\"grpdesc\":\"Choir\",\"grpmembers\":[\"" + member + "\"]}}")).getJSONObject("groups").getString("group_id");
		// The invitation link's id starts with GI-.
		String invitation = received("http://127.0.0.1:3080/api/user/" + member + "/messages/INBOX", "invitation/group/(GI-[A-Za-z0-9_-]+)");
		// The member accepts the invitation with her own session.
		call("PUT", "/webclient/v1/ginvitation/" + invitation, hers, "{\"ginvitation\":{}}").getResponseCode();
		// UP200 answers the member's name change.
		assertEquals("UP200", json(call("PUT", u, hers, "{\"user\":{\"first_name\":\"Maxine\",\"last_name\":\"Reed\"}}")).getString("code"));
		// The members listing ends in the segment x, and its group_members object is keyed by
		// email.
		JSONObject members = json(call("GET", u + "/groups/" + zgid + "/members/x", owners, null)).getJSONObject("members").getJSONObject("group_members");
		assertEquals("Maxine Reed", members.getJSONObject(member).getString("member_name"), members::toString);
		// The member closes her own account with a reason, answering CA200.
		assertEquals("CA200", json(call("PUT", u + "/closeaccounts", hers, "{\"closeaccounts\":{\"reason\":\"moving\"}}")).getString("code"));
		assertEquals(1, rows("SELECT COUNT(*) FROM IAMGroupMember WHERE ZGID = ?", 1, zgid)); // the owner alone
		// The close audit keys its row by the member's email in USERNAME.
		assertEquals(1, rows("SELECT COUNT(*) FROM IAMAccountCloseAudit WHERE USERNAME = ?", 1, member));
	}

	/** An invited member who declines a group invitation leaves it declined. */
	@Test
	void aDeclinedGroupInvitationIsMarkedDeclined() throws Exception {
		String owner = "ida.p" + System.nanoTime() + "@example.org", member = "leo.w" + System.nanoTime() + "@example.org";
		for (String email : new String[] { owner, member }) {
			call("POST", "/webclient/v1/register", null, "{\"register\":{\"email\":\"" + email + "\",\"password\":\"Maple#Ridge51\",\"firstname\":\"Leo\",\"lastname\":\"West\"}}").getResponseCode();
			String digest = received("http://127.0.0.1:3080/api/user/" + email + "/messages/INBOX", "digest=([A-Za-z0-9_-]+)");
			call("PUT", "/webclient/v1/confirmation/" + digest, null, "{\"confirmation\":{\"password\":\"Maple#Ridge51\"}}").getResponseCode();
		}
		// The owner signs in and creates the group in one expression, listing the member.
		String zgid = json(call("POST", "/webclient/v1/account/self/user/self/groups", cookies(signIn(owner, "Maple#Ridge51")), "{\"groups\":{\"grpname\":\"Band\",\"grpdesc\":\"Band\",\"grpmembers\":[\"" + member + "\"]}}")).getJSONObject("groups").getString("group_id");
		String invitation = received("http://127.0.0.1:3080/api/user/" + member + "/messages/INBOX", "invitation/group/(GI-[A-Za-z0-9_-]+)");
		// DELETE on the invitation with the member's own session declines it.
		call("DELETE", "/webclient/v1/ginvitation/" + invitation, cookies(signIn(member, "Maple#Ridge51")), null).getResponseCode();
		assertEquals(1, rows("SELECT COUNT(*) FROM IAMGroupInvitation WHERE ZGID = ? AND INVITE_STATUS = 2", 1, zgid));
		assertEquals(1, rows("SELECT COUNT(*) FROM IAMGroupInvitation WHERE ZGID = ?", 1, zgid)); // the one invitation, no other
	}

	@Test
	void aUserResourceIsRefusedWithoutASession() throws Exception {
		// Neither cookies nor a token are sent, so the user resource answers 403.
		HttpURLConnection read = call("GET", "/webclient/v1/account/self/user/self", null, null);
		assertEquals(403, read.getResponseCode());
		try (InputStream in = read.getErrorStream()) {
			// The error body names AUTHENTICATION_FAILED.
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("AUTHENTICATION_FAILED"));
		}
	}

	/** A self client's grant token gives an access token, with which a device registers and reads the user's profile, signing each call; a read-only token's write is refused. */
	@Test
	void aSelfClientsTokenAndARegisteredDeviceReadTheProfile() throws Exception {
		String email = "ivo.s" + System.nanoTime() + "@example.org";
		call("POST", "/webclient/v1/register", null, "{\"register\":{\"email\":\"" + email + "\",\"password\":\"Rowan#Brook61\",\"firstname\":\"Ivo\",\"lastname\":\"Sand\"}}").getResponseCode();
		String session = cookies(signIn(email, "Rowan#Brook61"));
		// A self client is created with the session, and its client_id and client_secret come from
		// this answer.
		JSONObject client = json(call("POST", "/webclient/v1/selfclient", session, "{\"selfclient\":{}}")).getJSONObject("selfclient");
		String id = client.getString("client_id");
		// The listing of self clients must show the new client first.
		assertEquals(id, json(call("GET", "/webclient/v1/selfclient", session, null)).getJSONArray("selfclient").getJSONObject(0).getString("client_id"));
		// A grant token for the AaaServer.profile.ALL scope.
		String grant = json(call("POST", "/webclient/v1/selfclient/" + id + "/granttoken", session, "{\"granttoken\":{\"scope\":[\"AaaServer.profile.ALL\"]}}")).getString("Grant_token");
		// Exchanges the grant at /oauth/v2/token with the authorization_code grant type. The
		// access token gets its scheme word prefixed for the Authorization header.
		String token = "Zoho-oauthtoken " + json(call("POST", "/oauth/v2/token?grant_type=authorization_code&client_id=" + id + "&client_secret=" + client.getString("client_secret") + "&code=" + grant, null, null)).getString("access_token");

		// A fresh RSA key pair per run. Its public key, X.509-encoded and then Base64, is
		// registered with the device.
		KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// Called with no body, so the token and content type can still be set before the body is
		// written.
		HttpURLConnection add = call("POST", "/api/v1/account/self/user/self/device", null, null);
		add.setRequestProperty("Authorization", token);
		add.setRequestProperty("Content-Type", "application/json");
		add.setDoOutput(true);
		// tok-1 is the device token that later calls sign. Reading the response below is what
		// sends the request.
		add.getOutputStream().write(("{\"device\":{\"app_id\":\"com.example.auth\",\"apns_mode\":\"production\",\"device_type\":1,\"device_token\":\"tok-1\",\"device_name\":\"KBUXQZLM\",\"app_version\":\"1.0\",\"os_version\":\"14\",\"device_info\":\"Pixel\",\"public_key\":\""
				+ Base64.getEncoder().encodeToString(key.getPublic().getEncoded()) + "\"}}").getBytes(StandardCharsets.UTF_8));
		// MYZD202 answers the device registration.
		assertEquals("MYZD202", json(add).getString("code"));
		// LaunchSync is signed over tok-1 and passes tok-1's base32 form as device_token. The
		// answer gives the device_token that later calls pass.
		JSONObject sync = json(signed("/device/LaunchSync", "tok-1", CodecUtil.BASE32_ENCODE("tok-1".getBytes(StandardCharsets.UTF_8)), key, token));
		String deviceToken = sync.getJSONArray("LaunchSync").getJSONObject(0).getJSONObject("device_details").getString("device_token");
		// The signed profile read returns the registered first name.
		JSONObject profile = json(signed("/profile", "tok-1", deviceToken, key, token));
		assertEquals("Ivo", profile.getJSONArray("profile").getJSONObject(0).getString("firstName"), profile::toString);
		// a new name that differs only in letter case is written
		HttpURLConnection rename = signed("/profile", "tok-1", deviceToken, key, token);
		// The connection can still switch to PUT because signed() writes no body.
		rename.setRequestMethod("PUT");
		rename.setRequestProperty("Content-Type", "application/json");
		rename.setDoOutput(true);
		rename.getOutputStream().write("{\"profile\":{\"fN\":\"IVO\"}}".getBytes(StandardCharsets.UTF_8));
		assertEquals(200, rename.getResponseCode());
		// The session view now shows IVO, so the case-only change was stored.
		assertEquals("IVO", json(call("GET", "/webclient/v1/account/self/user/self", session, null)).getJSONObject("user").getJSONObject("User").getString("first_name"));
		// the device restricts the user's sign-in: her one OneAuth preference is written with no instance of its own
		HttpURLConnection restrict = signed("/device/modeupdate", "tok-1", deviceToken, key, token);
		restrict.setRequestMethod("PUT");
		restrict.setRequestProperty("Content-Type", "application/json");
		restrict.setDoOutput(true);
		restrict.getOutputStream().write("{\"modeupdate\":{\"restrict_signin\":true}}".getBytes(StandardCharsets.UTF_8));
		// USIPREF201 answers the sign-in restriction.
		assertEquals("USIPREF201", json(restrict).getString("code"));
		// Signing tok-2 while passing the device token obtained for tok-1 is refused with OA104.
		JSONObject forged = json(signed("/profile", "tok-2", deviceToken, key, token));
		assertEquals("OA104", forged.getJSONArray("errors").getJSONObject(0).getString("code"));
		// a write takes a token of the write's operation: the full token reaches the handler (which asks the device's signature), a read-only one is refused
		String readOnly = json(call("POST", "/webclient/v1/selfclient/" + id + "/granttoken", session, "{\"granttoken\":{\"scope\":[\"AaaServer.profile.READ\"]}}")).getString("Grant_token");
		// Loops over the full token and the read-only token, trying to delete web session s1 with
		// each.
		for (String write : new String[]{token, "Zoho-oauthtoken " + json(call("POST", "/oauth/v2/token?grant_type=authorization_code&client_id=" + id + "&client_secret=" + client.getString("client_secret") + "&code=" + readOnly, null, null)).getString("access_token")}) {
			HttpURLConnection close = call("DELETE", "/api/v1/account/self/user/self/websessions/s1", null, null);
			close.setRequestProperty("Authorization", write);
			// The identity comparison write == token tells the two tokens apart. The full token
			// reaches the handler, which answers 500 with Z222; the read-only token stops at 403
			// with INVALID_OAUTHSCOPE.
			assertEquals(write == token ? 500 : 403, close.getResponseCode());
			try (InputStream in = close.getErrorStream()) {
				assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(write == token ? "Z222" : "INVALID_OAUTHSCOPE"));
			}
		}
	}

	/** A call (a read unless its method is set) of the user's API resource with the access token and the device's signature of "<device token>:<nonce>" (SHA-1, RSA). */
	private static HttpURLConnection signed(String resource, String signedToken, String deviceToken, KeyPair key, String token) throws Exception {
		// The nonce is the current time in milliseconds, and the signed text is the device token,
		// a colon, then the nonce.
		String nonce = String.valueOf(System.currentTimeMillis());
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, key.getPrivate());
		// The raw 20-byte SHA-1 digest is encrypted with the private key under PKCS#1 v1.5
		// padding, without the DigestInfo wrapper that a Signature object would add.
		byte[] signature = rsa.doFinal(MessageDigest.getInstance("SHA-1").digest((signedToken + ":" + nonce).getBytes(StandardCharsets.UTF_8)));
		// device_token is URL-encoded in the query because base32 padding and other tokens may
		// carry '=' or '+'.
		HttpURLConnection con = call("GET", "/api/v1/account/self/user/self" + resource + "?nonce=" + nonce + "&device_token=" + URLEncoder.encode(deviceToken, "UTF-8"), null, null);
		con.setRequestProperty("Authorization", token);
		// Z-Authorization carries the Base64 signature after its scheme word, and Authorization
		// carries the access token.
		con.setRequestProperty("Z-Authorization", "Zoho-device " + Base64.getEncoder().encodeToString(signature));
		return con;
	}

	/** The privacy screen of an org's super admin offers the data processing agreement of her org. */
	@Test
	void thePrivacyScreenOffersAnOrgAdminTheDataProcessingAgreement() throws Exception {
		String domain = "p" + System.nanoTime() + ".example";
		call("POST", "/webclient/v1/register?domain=" + domain, null, "{\"register\":{\"email\":\"ida@" + domain + "\",\"password\":\"Cedar#Hill58\",\"firstname\":\"Ida\",\"lastname\":\"Berg\",\"accountType\":\"ORG\"}}").getResponseCode();
		// The privacy template is fetched with the org admin's session straight after sign-up,
		// without confirming.
		JSONObject privacy = json(call("GET", "/webclient/v1/template/privacy", cookies(signIn("ida@" + domain, "Cedar#Hill58")), null));
		assertTrue(privacy.getJSONObject("template").getString("content").contains("data processing agreement page: 1"), privacy::toString);
	}

	/** The sample server's dashboards proxy, run as the README runs it (Tomcat in a JVM of its own), checks the session with this server. */
	@Test
	void theDashboardsProxyGivesTheSignedInUserHerDetails() throws Exception {
		String email = "vera.d" + System.nanoTime() + "@example.org";
		String zuid = json(call("POST", "/webclient/v1/register", null, "{\"register\":{\"email\":\"" + email + "\",\"password\":\"Maple#Run71\",\"firstname\":\"Vera\",\"lastname\":\"Dahl\"}}")).getJSONObject("register").getString("zuid");
		String session = cookies(signIn(email, "Maple#Run71"));
		// SampleServer works in a new temporary directory, and its read and write change files
		// under it before Tomcat starts.
		SampleServer server = new SampleServer(Files.createTempDirectory("sample"));
		int port;
		// Binding a socket to port 0 lets the system pick a free port. The socket is closed at
		// once so Tomcat's connector can take the port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Shutdown port 8005 becomes -1, which turns off Tomcat's shutdown listener, and the 8080
		// connector moves to the free port.
		server.write("conf/server.xml", server.read("conf/server.xml").replace("\"8005\"", "\"-1\"").replace("\"8080\"", "\"" + port + "\""));
		String security = "webapps/ROOT/WEB-INF/security-properties.xml";
		// The sample's security settings are pointed at this server's web port instead of 8080.
		server.write(security, server.read(security).replace("127.0.0.1:8080", "127.0.0.1:" + Starter.getWebPort()));
		// Tomcat runs in a JVM of its own on this classpath, with catalina.base at the sample home
		// and its output in logs/tomcat.txt.
		Process tomcat = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				"-Dcatalina.base=" + server.home, "-Dreportingserver.port=0", "-Dreportingserver.dir=" + server.file("data"), "org.apache.catalina.startup.Tomcat", "--await")
				.redirectErrorStream(true).redirectOutput(server.file("logs/tomcat.txt")).start();
		try {
			URL details = new URL("http://127.0.0.1:" + port + "/getuserdetails");
			HttpURLConnection mine = null;
			// Retries every 500 ms while the connection is refused, failing after 240 tries, about
			// two minutes. getResponseCode forces each connection.
			for (int i = 0; mine == null; i++) {
				try {
					mine = (HttpURLConnection) details.openConnection();
					mine.setRequestProperty("Cookie", session);
					mine.getResponseCode();
				} catch (ConnectException notYet) {
					mine = null;
					assertTrue(i < 240, "Tomcat did not start");
					Thread.sleep(500);
				}
			}
			// With the session cookies, the proxy answers the registered user's zuid and names.
			JSONObject user = json(mine).getJSONObject("user");
			assertEquals(zuid, user.getString("zuid"));
			assertEquals("Vera", user.getString("firstname"));
			assertEquals("Dahl", user.getString("lastname"));
			HttpURLConnection none = (HttpURLConnection) details.openConnection();
			// Redirects are not followed, so the 302 and its Location header can be checked.
			none.setInstanceFollowRedirects(false);
			assertEquals(302, none.getResponseCode());
			assertTrue(none.getHeaderField("Location").contains("/signin?servicename=AaaServer"), none.getHeaderField("Location"));
		} finally {
			// Ends the Tomcat JVM and waits for it, even when an assertion failed.
			tomcat.destroyForcibly().waitFor();
		}
	}
}
