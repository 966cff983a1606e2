/*
 * End-to-end tests of the accounts web application. The server is started once inside this JVM,
 * and each test drives it over HTTP through Browser, a small client that keeps cookies, the last
 * status and Location, and an optional Authorization header. The helpers build on it: signedIn
 * registers, confirms and signs in a new user, while mailedDigest and sms poll local mail and SMS
 * services on fixed ports for the links and codes the server sends out. totp, certificate and
 * validates compute in the test what an authenticator app, an identity provider or a service
 * provider would. Every test makes its own users under random addresses, so the tests share one
 * server without clashing.
 */
package com.zoho.accounts.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base32;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.mfw.Starter;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto.App.AppAnnouncement;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto.OAuthMobileUserDevice;
import com.zoho.accounts.OAuthResourceProto.OAuthMobileUserDevice.OAuthMobileUserDeviceClients;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.actions.client.ClientOpenIDConsumer;
import com.zoho.accounts.actions.client.ClientOpenIDConsumer.ClientFederatedDetails;
import com.zoho.accounts.actions.unauth.JCaptcha;
import com.zoho.accounts.actions.unauth.ThunderbirdResponder;
import com.zoho.accounts.internal.announcement.Announcement;
import com.zoho.accounts.internal.announcement.TOSUpdateAnnouncement;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.oauth2.OAuthDBUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.onpremise.AccountsService;
import com.zoho.accounts.onpremise.OnPremiseAccountsSetup;
import com.zoho.resource.Criteria;

/** The Struts actions of the accounts web application, reached over HTTP through the whole filter chain. */
class StrutsActionsTest {

	@BeforeAll
	static void start() throws Exception {
		// These system properties are set before Starter.main, so the service it starts can see
		// the setup class, the server home and the conf directory.
		System.setProperty("accounts.setup.class", OnPremiseAccountsSetup.class.getName());
		// The server home is the canonical path of the working directory, so the conf directory
		// named next is resolved under the directory the tests run in.
		System.setProperty("server.home", new File(".").getCanonicalPath());
		System.setProperty("onpremise.conf.dir", "conf");
		// Starter.main starts the service in this JVM; later calls such as Starter.getWebPort and
		// the direct API calls in the tests rely on it having run.
		Starter.main(new String[] { AccountsService.class.getName() });
	}

	/** A browser: its cookies (kept by hand, as the secure ones go over plain HTTP here) and its last answer. */
	static class Browser {
		/**
		 * Insertion order is kept, so the Cookie header lists cookies in the order they were first
		 * set; a later Set-Cookie of the same name replaces the value in place.
		 */
		final Map<String, String> cookies = new LinkedHashMap<String, String>();
		/**
		 * Status and location are overwritten by every call, so a test must read them right after
		 * the call they belong to.
		 */
		int status;
		String location, authorization;
		/**
		 * These are not filled in by call; signedIn sets them from the sign-up answer.
		 */
		String zaid, zuid, email;

		String call(String method, String path, String contentType, byte[] body) throws Exception {
			// A path that starts with http is used as it is, as for the local mail and SMS
			// services or an absolute Location; any other path goes to the started server on its
			// web port.
			HttpURLConnection con = (HttpURLConnection) new URL(path.startsWith("http") ? path : "http://127.0.0.1:" + Starter.getWebPort() + path).openConnection();
			con.setRequestMethod(method);
			// Redirects are not followed, so tests can check the 302 status and read Location
			// themselves.
			con.setInstanceFollowRedirects(false);
			// Every call names the server itself as Referer and Origin, the same way a browser on
			// the server's own pages would.
			con.setRequestProperty("Referer", "http://127.0.0.1:" + Starter.getWebPort() + "/");
			con.setRequestProperty("Origin", "http://127.0.0.1:" + Starter.getWebPort());
			StringBuilder cookie = new StringBuilder();
			// The cookies are joined as name=value pairs separated by "; ", the Cookie header
			// format; with no cookies the header is sent empty.
			cookies.forEach((k, v) -> cookie.append(cookie.length() > 0 ? "; " : "").append(k).append('=').append(v));
			con.setRequestProperty("Cookie", cookie.toString());
			if (authorization != null) {
				con.setRequestProperty("Authorization", authorization);
			}
			// Only a call with a body sets Content-Type and writes output; get passes null for
			// both.
			if (body != null) {
				con.setRequestProperty("Content-Type", contentType);
				con.setDoOutput(true);
				con.getOutputStream().write(body);
			}
			// getResponseCode sends the request and waits for the answer, so status, Location and
			// cookies can only be read after it.
			status = con.getResponseCode();
			location = con.getHeaderField("Location");
			List<String> set = con.getHeaderFields().get("Set-Cookie");
			for (int i = 0; set != null && i < set.size(); i++) {
				// Only the part before the first ';' is kept, so path, expiry and flag attributes
				// are dropped. The value is everything after the first '=', so a value that itself
				// holds '=' stays whole. An expired cookie is stored like any other.
				String c = set.get(i).split(";")[0];
				cookies.put(c.substring(0, c.indexOf('=')), c.substring(c.indexOf('=') + 1));
			}
			// Answers of status 400 and above carry their body on the error stream; when there is
			// no stream at all, the result is an empty string.
			try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
				return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}

		String get(String path) throws Exception {
			return call("GET", path, null, null);
		}

		String post(String path, String form) throws Exception {
			return call("POST", path, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
		}

		String json(String method, String path, String json) throws Exception {
			return call(method, path, "application/json", json.getBytes(StandardCharsets.UTF_8));
		}
	}

	static String enc(String s) throws Exception {
		// Form values and query values are encoded as UTF-8 application/x-www-form-urlencoded, so
		// a space becomes '+' and '@' becomes %40.
		return URLEncoder.encode(s, "UTF-8");
	}

	static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// Without a match the test fails with the regex and the whole text in the message; with
		// one, the first group of the first match is returned, so every regex passed here needs a
		// group.
		assertTrue(m.find(), () -> regex + " not in " + text);
		return m.group(1);
	}

	/** The digest of the last mail to the address whose link names the path, from the mail host stand-in. */
	static String mailedDigest(String email, String path) throws Exception {
		// The inbox is polled up to 20 times, 250 ms apart, about 5 s in all, because the mail may
		// arrive after the request that sent it has returned.
		for (int i = 0; i < 20; i++) {
			String box = new Browser().get("http://127.0.0.1:3080/api/user/" + enc(email) + "/messages/INBOX");
			// In the HTML of a mail the link may show '&' as '&amp;', so both forms match; the
			// digest is taken as letters, digits, '_' and '-'.
			Matcher m = Pattern.compile(Pattern.quote(path) + "\\?servicename=AaaServer&(?:amp;)?digest=([A-Za-z0-9_-]+)").matcher(box);
			String digest = null;
			// The loop keeps the last match in the inbox text, not the first; the test of a
			// repeated invitation relies on this to notice a new digest.
			while (m.find()) {
				digest = m.group(1);
			}
			if (digest != null) {
				return digest;
			}
			Thread.sleep(250);
		}
		// After about 5 s without a matching link the test fails, naming the address and the path.
		throw new AssertionError("no mail to " + email + " with " + path);
	}

	/** A new user signed up over /accounts/register/execute, confirmed from the welcome mail's digest and signed in. */
	static Browser signedIn(String email, String password) throws Exception {
		return signedIn(email, password, "");
	}

	/**
	 * fields is appended to the sign-up form as it is, so it must start with '&' and be
	 * URL-encoded already; tests pass the org account fields accountType and portalname here.
	 */
	static Browser signedIn(String email, String password, String fields) throws Exception {
		Browser b = new Browser();
		// Every user signed up here gets the first name Dana, which the OAuth test later expects
		// in the user info answer.
		String signup = b.post("/accounts/register/execute", "email=" + enc(email) + "&password=" + enc(password) + "&firstname=Dana&lastname=Reyes&country=US&is_ajax=true" + fields);
		b.email = email;
		// With is_ajax=true the sign-up answers JSON, and the zaid and zuid are taken from it as
		// strings of digits.
		b.zaid = find("\"zaid\":\"(\\d+)\"", signup);
		b.zuid = find("\"zuid\":\"(\\d+)\"", signup);
		// Confirmation is a JSON PUT of the digest from the mailed link under /accounts/w/c/a,
		// with the password sent again.
		b.json("PUT", "/webclient/v1/confirmation/" + mailedDigest(email, "/accounts/w/c/a"), "{\"confirmation\":{\"password\":\"" + password + "\"}}");
		// The configuration cache is cleared between confirmation and sign-in, through the same
		// internal action that a test below calls on its own.
		b.get("/accounts/internal/clearConfigurations");
		b.post("/accounts/handlePostRequest", "username=" + enc(email) + "&password=" + enc(password) + "&is_ajax=true");
		// The tests take the _iambdt cookie as proof of a signed-in session; every sign-in check
		// in this class looks for it.
		assertTrue(b.cookies.containsKey("_iambdt"), () -> "signed in: " + b.cookies);
		return b;
	}

	static String unique(String name) {
		// Eight hex characters of a random UUID keep addresses apart between tests and runs, under
		// a domain reserved for testing.
		return name + "." + UUID.randomUUID().toString().substring(0, 8) + "@example.test";
	}

	@Test
	void thunderbirdGetsTheMailServersOfTheUsersDomain() throws Exception {
		// The digest is the URL-encoded user:password, the '##Z##' separator and the current time
		// in milliseconds, and the whole is encoded again as a query value.
		String digest = URLEncoder.encode("carol@example.net:s3cret", "UTF-8") + "##Z##" + System.currentTimeMillis();
		Browser b = new Browser();
		String xml = b.get("/accounts/mozth?digest=" + enc(digest));
		assertEquals(200, b.status);
		assertTrue(xml.contains("<hostname>imap.example.net</hostname>") && xml.contains("<username>carol@example.net</username>"), xml);
		// The same digest with its trailing milliseconds replaced by 1000 is answered with 400
		// instead of the mail settings.
		b.get("/accounts/mozth?digest=" + enc(digest.replaceAll("\\d+$", "1000")));
		assertEquals(400, b.status);
		// the link that getServiceURL makes, its digest encrypted with the server's key
		System.setProperty("com.adventnet.iam.secretkey", "thunderbird-test-key");
		// getServiceURL gives a path that call sends to the started server, and the answer must
		// again name the user.
		xml = b.get(ThunderbirdResponder.getServiceURL(null, "carol@example.net", "s3cret"));
		assertEquals(200, b.status);
		assertTrue(xml.contains("<username>carol@example.net</username>"), xml);
	}

	@Test
	void internalActionRunsFromTheLoopbackAddress() throws Exception {
		// The body is trimmed before it is compared, so a trailing newline in the answer does not
		// matter.
		assertEquals("Configuration Cache cleared !!!", new Browser().get("/accounts/internal/clearConfigurations").trim());
	}

	@Test
	void signUpAndSignInPagesAndTheirPosts() throws Exception {
		Browser b = new Browser();
		String page = b.get("/accounts/signin");
		// The sign-in page must post to handlePostRequest with a password field and link to
		// registration; the register page checked next must post to register/execute, the path
		// that signedIn uses.
		assertTrue(page.contains("action=\"/accounts/handlePostRequest?") && page.contains("name=\"password\"") && page.contains("/accounts/register\">"), page);
		assertTrue(b.get("/accounts/register").contains("action=\"/accounts/register/execute?"));
		String email = unique("dana");
		Browser user = signedIn(email, "Dana-pass-11");
		// A wrong password posted on the signed-in session is answered with text containing Wrong;
		// only that text is checked, not the status.
		String wrong = user.post("/accounts/handlePostRequest", "username=" + enc(email) + "&password=wrong-1&is_ajax=true");
		assertTrue(wrong.contains("Wrong"), wrong);
	}

	@Test
	void forgotAndResetPassword() throws Exception {
		String email = unique("Erin");
		signedIn(email, "Erin-pass-11");
		Browser b = new Browser();
		// action=newcaptcha answers a captcha digest as its body; JCaptcha.getCaptcha reads the
		// expected text for that digest inside this JVM, in place of a person reading the image.
		String digest = b.get("/accounts/captcha?action=newcaptcha").trim();
		// Fetching the image of the digest must answer 200 before the digest is used in a form.
		b.get("/accounts/captcha?cdigest=" + enc(digest));
		assertEquals(200, b.status);
		// An address with no user behind it is answered with IAM.ERROR.USER.NOTEXIST, even with a
		// solved captcha.
		String unknown = b.post("/accounts/password/execute", "recovery=" + enc(unique("nobody")) + "&cdigest=" + enc(digest) + "&captcha=" + JCaptcha.getCaptcha(digest));
		assertTrue(unknown.contains("IAM.ERROR.USER.NOTEXIST"), unknown);
		// stored in lower case, typed in another case
		digest = b.get("/accounts/captcha?action=newcaptcha").trim();
		String sent = b.post("/accounts/password/execute", "recovery=" + enc(email.toUpperCase()) + "&cdigest=" + enc(digest) + "&captcha=" + JCaptcha.getCaptcha(digest));
		assertTrue(sent.contains("email_success"), sent);
		// From here on the lower-case address is used, both for the mailbox lookup and for signing
		// in.
		email = email.toLowerCase();
		String reset = mailedDigest(email, "/accounts/password/reset");
		assertTrue(b.get("/accounts/password/reset?digest=" + reset).contains("executeResetPassword"));
		assertTrue(b.post("/accounts/executeResetPassword?digest=" + reset, "password=Erin-new-22").contains("success"));
		// A second reset with the same digest is answered with an error, so a reset link changes
		// the password only once.
		assertTrue(b.post("/accounts/executeResetPassword?digest=" + reset, "password=Erin-new-33").contains("error"));
		// Signing in with the new password on the same browser must set the session cookie.
		b.post("/accounts/handlePostRequest", "username=" + enc(email) + "&password=Erin-new-22&is_ajax=true");
		assertTrue(b.cookies.containsKey("_iambdt"));
		// the mail of the reset option asks the captcha too
		Browser other = new Browser();
		// Without cdigest and captcha, showResetOption answers IAM.ERROR.INVALID_IMAGE_TEXT; the
		// same form with a solved captcha then succeeds.
		String option = other.post("/accounts/showResetOption", "radio-box=2&recovery=" + enc(email));
		assertTrue(option.contains("IAM.ERROR.INVALID_IMAGE_TEXT"), option);
		digest = other.get("/accounts/captcha?action=newcaptcha").trim();
		option = other.post("/accounts/showResetOption", "radio-box=2&recovery=" + enc(email) + "&cdigest=" + enc(digest) + "&captcha=" + JCaptcha.getCaptcha(digest));
		assertTrue(option.contains("email_success"), option);
	}

	@Test
	void oauthAuthorizationCodeTokensUserInfoRefreshAndRevoke() throws Exception {
		Browser user = signedIn(unique("fay"), "Fay-pass-11");
		// The client is registered as JSON through the signed-in user's session; the answer gives
		// its client_id and client_secret.
		JSONObject client = new JSONObject(user.json("POST", "/webclient/v1/oauthclient",
				"{\"oauthclient\":{\"client_name\":\"PhotoPrinter\",\"home_page_url\":\"http://127.0.0.1:9999/\",\"client_redirect_uri\":[\"http://127.0.0.1:9999/cb\"]}}"));
		String id = client.getString("client_id"), secret = client.getString("client_secret");
		// another user may not add to the client's nested resources
		Browser other = signedIn(unique("fay"), "Fay-pass-11");
		// The other user's session tries to add a multidc entry to the first user's client and
		// gets 403.
		other.json("POST", "/webclient/v1/oauthclient/" + id + "/multidc/us", "{\"multidc\":{}}");
		assertEquals(403, other.status);
		// The two scopes are comma-separated in the query, and access_type=offline asks for the
		// refresh token used further down; state is passed along unchanged.
		String query = "client_id=" + id + "&response_type=code&redirect_uri=" + enc("http://127.0.0.1:9999/cb") + "&scope=AaaServer.profile.READ,email&access_type=offline&state=s1";
		// The consent page must name the client by its registered name.
		assertTrue(user.get("/oauth/v2/auth?" + query).contains("PhotoPrinter asks for access"));
		// Approval lists each scope as its own approvedScope field and answers 302, with the
		// authorization code in the query of Location.
		user.post("/oauth/handelAppove?" + query, "approvedScope=AaaServer.profile.READ&approvedScope=email");
		assertEquals(302, user.status);
		String code = find("[?&]code=([^&]+)", user.location);

		Browser app = new Browser();
		String form = "client_id=" + id + "&redirect_uri=" + enc("http://127.0.0.1:9999/cb") + "&grant_type=";
		// The token endpoint refuses a wrong client secret with invalid_client_secret.
		assertTrue(app.post("/oauth/v2/token", form + "authorization_code&client_secret=wrong&code=" + code).contains("invalid_client_secret"));
		// A second approval gives a fresh code for the real exchange. The answer body and Location
		// are searched as one string, so the code is found in Location even when the body is
		// empty.
		code = find("[?&]code=([^&]+)", (user.post("/oauth/handelAppove?" + query, "approvedScope=AaaServer.profile.READ&approvedScope=email") + user.location));
		JSONObject tokens = new JSONObject(app.post("/oauth/v2/token", form + "authorization_code&client_secret=" + secret + "&code=" + code));
		// A raw connection instead of Browser sends no cookies, so only the access token in the
		// Authorization header identifies the user.
		HttpURLConnection info = (HttpURLConnection) new URL("http://127.0.0.1:" + Starter.getWebPort() + "/oauth/user/info").openConnection();
		info.setRequestProperty("Authorization", "Zoho-oauthtoken " + tokens.getString("access_token"));
		assertTrue(new String(info.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"First_Name\":\"Dana\""));

		// the ID token (email scope) verifies with the key that /oauth/v2/getcertificates gives under its key_id
		String[] jwt = tokens.getString("id_token").split("\\.");
		// The JWT header is decoded to read key_id, which picks the signing key among those that
		// getcertificates lists.
		String keyId = new JSONObject(new String(Base64.getDecoder().decode(jwt[0]), StandardCharsets.UTF_8)).getString("key_id");
		// The key is the Base64 of an X.509 SubjectPublicKeyInfo, which X509EncodedKeySpec takes
		// as it is.
		String key = find("\"key_id\":\"" + keyId + "\",\"key\":\"([^\"]+)\"", app.get("/oauth/v2/getcertificates"));
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key))));
		// The signed input is header.payload exactly as received, and the third part is the
		// SHA256withRSA signature over it.
		verifier.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.UTF_8));
		assertTrue(verifier.verify(Base64.getDecoder().decode(jwt[2])));

		String refresh = tokens.getString("refresh_token");
		// The access token got from the refresh token is kept so that it can be checked after the
		// refresh token is revoked.
		String refreshed = new JSONObject(app.post("/oauth/v2/token", form + "refresh_token&client_secret=" + secret + "&refresh_token=" + refresh)).getString("access_token");
		// The token to revoke goes in the query string and the form body is empty.
		assertTrue(app.post("/oauth/v2/token/revoke?token=" + refresh, "").contains("success"));
		// After revocation the same refresh token no longer yields an access_token.
		assertFalse(new JSONObject(app.post("/oauth/v2/token", form + "refresh_token&client_secret=" + secret + "&refresh_token=" + refresh)).has("access_token"));
		// the access tokens made from it go with it
		app.authorization = "Zoho-oauthtoken " + refreshed;
		// The app browser has no cookies, so only the Authorization header counts; the 403 shows
		// that the token refreshed earlier was revoked together with its refresh token.
		app.get("/oauth/user/info");
		assertEquals(403, app.status);
	}

	@Test
	void oauthDeviceFlow() throws Exception {
		Browser user = signedIn(unique("gus"), "Gus-pass-11");
		// The device client is created directly in this JVM through OAuth2Util, not over HTTP, and
		// is owned by the signed-in user.
		JSONObject client = OAuth2Util.createOAuthClient(OAuth2Util.OAuthAppGroup.OAUTH_DEVICE.getOAuthAppGroupID(), user.zuid, "LivingRoomTV", null, null, null, null, null, null,
				AccountsInternalConst.OAuthConstants.OAuthClientType.DEVICE.getType(), AccountsInternalConst.OAuthRestrictedType.normal_client.getType(), "127.0.0.1", "test");
		Browser tv = new Browser();
		// The device code request gives a device_code for polling, a user_code for the user and a
		// verification_url.
		JSONObject device = new JSONObject(tv.post("/oauth/v3/device/code", "grant_type=device_request&client_id=" + client.getString("client_id") + "&scope=AaaServer.profile.READ"));
		assertTrue(device.getString("verification_url").endsWith("/oauth/v3/device"), device::toString);
		String poll = "grant_type=device_token&client_id=" + client.getString("client_id") + "&client_secret=" + client.getString("client_secret") + "&code=" + device.getString("device_code");
		// Before the user approves, polling is answered with authorization_pending.
		assertTrue(tv.post("/oauth/handelPollResponse", poll).contains("authorization_pending"));
		// The signed-in user opens the verification page with the user code, and the page names
		// the client.
		assertTrue(user.get("/oauth/v3/device?Vcode=" + device.getString("user_code")).contains("LivingRoomTV on your device"));
		user.post("/oauth/handelDeviceAppove", "Vcode=" + device.getString("user_code") + "&approvedScope=AaaServer.profile.READ");
		// The test sleeps 31 s between the approval and the next poll, which alone takes more than
		// half a minute.
		Thread.sleep(31000);
		assertTrue(new JSONObject(tv.post("/oauth/handelPollResponse", poll)).has("access_token"));
	}

	@Test
	void mobileAppExchangesAnAuthTokenForOAuthTokens() throws Exception {
		// an auth token scope and a mobile app, as the on-premise settings give them (its device's signature keys its tokens)
		File settings = File.createTempFile("mobile", ".yml");
		// The YAML defines an auth token scope named apiscope and a mobile app whose client id,
		// 1002.NOTESAPP, is used for the rest of the test.
		Files.write(settings.toPath(), ("aaaserver:\n  oauthscopes:\n    apiscope: {operations: READ, type: 0}\n  oauthmobileapp:\n    Notes: {serviceName: AaaServer, "
				+ "mobileAppName: Notes, package_name: test.example.notes, app_type: 1, url_scheme: 'notes://cb', client_id: 1002.NOTESAPP}\n").getBytes(StandardCharsets.UTF_8));
		// updateDB loads these settings into the running server before the user is signed up.
		AccountsService.updateDB(settings.getPath());
		Browser user = signedIn(unique("nia"), "Nia-pass-11");
		// The auth token is created for the scope defined in the YAML; its value follows
		// AUTHTOKEN= in the answer.
		String authtoken = find("AUTHTOKEN=(\\w+)", user.post("/apiauthtoken/nb/create", "EMAIL_ID=" + enc(user.email) + "&PASSWORD=Nia-pass-11&SCOPE=AaaServer/apiscope&DISPLAY_NAME=phone"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The cipher is AES in ECB mode with PKCS5 padding, and the key is the UTF-8 bytes of the
		// literal.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("4510236911298436".getBytes(StandardCharsets.UTF_8), "AES"));
		// The plaintext is a '__i__'-joined record that holds the current time in milliseconds in
		// its third field and ends with the client id, the service name and the auth token.
		String token = Base64.getEncoder().encodeToString(cipher.doFinal(("iPhone__i__ios__i__" + System.currentTimeMillis() + "__i__NiaPhone__i__1002.NOTESAPP__i__AaaServer__i__" + authtoken).getBytes(StandardCharsets.UTF_8)));
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		// This RSA pair acts as the app's device key: its public half goes as ss_id, and the
		// server encrypts the client secret to it in gt_sec.
		KeyPair app = generator.generateKeyPair();
		Browser phone = new Browser();
		// ss_id is the Base64 of the X.509 encoding of the public key, and both values are
		// URL-encoded for the form.
		String form = "client_id=1002.NOTESAPP&enc_token=" + enc(token) + "&ss_id=" + enc(Base64.getEncoder().encodeToString(app.getPublic().getEncoded()));
		JSONObject tokens = new JSONObject(phone.post("/oauth/generateOAuthForAuthToken", form));
		HttpURLConnection info = (HttpURLConnection) new URL("http://127.0.0.1:" + Starter.getWebPort() + "/oauth/user/info").openConnection();
		info.setRequestProperty("Authorization", "Zoho-oauthtoken " + tokens.getString("access_token"));
		assertTrue(new String(info.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains(user.email));
		// the app reads the client secret with its key and refreshes; the auth token was used up
		cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, app.getPrivate());
		// gt_sec is decrypted with the private key under RSA/ECB/PKCS1Padding to get the client
		// secret in plain text.
		String secret = new String(cipher.doFinal(Base64.getDecoder().decode(tokens.getString("gt_sec"))), StandardCharsets.UTF_8);
		// The decrypted secret, together with rt_token, must get a new access token from the
		// ordinary token endpoint.
		assertTrue(new JSONObject(phone.post("/oauth/v2/token", "grant_type=refresh_token&client_id=1002.NOTESAPP&client_secret=" + enc(secret) + "&refresh_token=" + tokens.getString("rt_token"))).has("access_token"));
		// Posting the same form a second time is answered with invalid_authtoken.
		assertTrue(phone.post("/oauth/generateOAuthForAuthToken", form).contains("invalid_authtoken"));
		// it asks for more scopes: a scope token, then the user's page, whose password adds them to its refresh token
		HttpURLConnection more = (HttpURLConnection) new URL("http://127.0.0.1:" + Starter.getWebPort() + "/oauth/handelGetExtraScopeInternalClientRequest").openConnection();
		more.setRequestProperty("Authorization", "Zoho-oauthtoken " + tokens.getString("access_token"));
		more.setDoOutput(true);
		// enhancement_scope asks for the scopes the app does not have yet, and the answer carries
		// a scope_token.
		more.getOutputStream().write(("grant_type=enhancement_scope&client_id=1002.NOTESAPP&scope=AaaServer.profile.READ,email&client_secret=" + enc(secret)).getBytes(StandardCharsets.UTF_8));
		String query = "response_type=code&client_id=1002.NOTESAPP&scope=AaaServer.profile.READ,email&redirect_uri=" + enc("notes://cb");
		// The scope token goes to the scopeenhancement page, which redirects; phone.location then
		// holds the consent page address.
		phone.get("/oauth/v2/mobile/scopeenhancement?" + query + "&scope_token=" + new JSONObject(new String(more.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("scope_token"));
		// The redirect is followed by hand; call accepts Location whether it is absolute or a
		// path.
		String consent = phone.get(phone.location);
		assertTrue(consent.contains("name=\"cPass\"") && consent.contains("1002.NOTESAPP asks") && consent.contains("AaaServer.profile.READ,email"), consent);
		// The consent is approved by typing the user's password as cPass, and the answer must
		// report scope_enhanced=true.
		assertTrue(phone.post("/oauth/approveAddExtraScopeInternalClientRequest?" + query, "cPass=Nia-pass-11").contains("scope_enhanced=true"));
	}

	@Test
	void aMobileDeviceIsRenamedByItsOwnUserOnly() throws Exception {
		Browser owner = signedIn(unique("ola"), "Ola-pass-11"), other = signedIn(unique("pat"), "Pat-pass-11");
		String id = UUID.randomUUID().toString();
		// The device record is written directly through its URI, with a random UUID as its id.
		OAuthResource.getOAuthMobileUserDeviceURI(id).POSTONPUT(OAuthMobileUserDevice.newBuilder().setDeviceName("Phone").setDeviceModel("Model").build());
		// The owner's zuid is linked to the device through a client record; the other user has no
		// such link.
		OAuthResource.getOAuthMobileUserDeviceClientsURI(id).POST(OAuthMobileUserDeviceClients.newBuilder().setUserZuid(owner.zuid).setClientZid("1").setRefreshToken("rt").build());
		String form = "deviceDetails=" + enc("{\"deviceId\":\"" + id + "\",\"deviceName\":\"Renamed\",\"deviceModel\":\"Model\"}");
		// The other user's rename is refused, and the stored name is checked to be unchanged
		// before the owner tries.
		assertTrue(other.post("/oauth/modifyDeviceDetails", form).contains("failure"));
		assertEquals("Phone", OAuthDBUtil.getUserDevice(id).getDeviceName());
		assertTrue(owner.post("/oauth/modifyDeviceDetails", form).contains("success"));
		assertEquals("Renamed", OAuthDBUtil.getUserDevice(id).getDeviceName());
	}

	/** The RFC 6238 code (HMAC-SHA1, 30 s steps, 6 digits) of a Base32 secret, the given number of steps from now. */
	static String totp(String secret, int step) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(new Base32().decode(secret), "HmacSHA1"));
		// The counter is the number of 30 s periods since the epoch plus step, as 8 bytes;
		// ByteBuffer writes it big-endian by default.
		byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000 + step).array());
		// The low 4 bits of the last HMAC byte pick an offset, the 4 bytes there are read
		// big-endian with the top bit cleared, and the remainder mod 1,000,000 is zero-padded to
		// six digits. An offset of 10, for example, reads bytes 10 to 13 of the 20-byte HMAC-SHA1
		// output.
		return String.format("%06d", (ByteBuffer.wrap(h, h[h.length - 1] & 15, 4).getInt() & 0x7fffffff) % 1000000);
	}

	@Test
	void tfaWithTotpAtUnaTfaauth() throws Exception {
		String email = unique("hal");
		Browser user = signedIn(email, "Hal-pass-11");
		// The secret is requested twice, and only the second answer's sk is kept and verified.
		user.json("POST", "/webclient/v1/mfa/setup/totp/secret", "{\"secret\":{}}");
		String sk = new JSONObject(user.json("POST", "/webclient/v1/mfa/setup/totp/secret", "{\"secret\":{}}")).getString("sk");
		// Setup is confirmed with the code of the current 30 s step.
		assertTrue(user.json("POST", "/webclient/v1/mfa/setup/totp/verify", "{\"verify\":{\"code\":\"" + totp(sk, 0) + "\"}}").contains("Verified"));

		Browser b = new Browser();
		// With TFA on, the password sign-in answers with a route to /una/tfaauth instead of a
		// session, as the missing cookie then shows.
		assertTrue(b.post("/accounts/handlePostRequest", "username=" + enc(email) + "&password=Hal-pass-11&is_ajax=true").contains("/una/tfaauth"));
		assertFalse(b.cookies.containsKey("_iambdt"));
		b.get("/una/tfaauth");
		assertEquals(200, b.status);
		// A code of all zeros is refused with Invalid verification code.
		assertTrue(b.post("/una/verifyCode", "vcode=000000&is_ajax=true").contains("Invalid verification code"));
		// the setup took the current code; the next step's code, which the server still accepts, signs in
		b.post("/una/verifyCode", "vcode=" + totp(sk, 1) + "&is_ajax=true");
		assertTrue(b.cookies.containsKey("_iambdt"), () -> "signed in: " + b.cookies);
	}

	/** A self-signed certificate (PEM) of the key pair. */
	static String certificate(KeyPair keys) throws Exception {
		// The same name is used as subject and issuer, which makes the certificate self-signed.
		X500Name name = new X500Name("CN=idp.example.test");
		// Serial 1, valid from one day back to 365 days ahead, so it is already valid when used
		// right after it is built.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L * 365), name, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		// The DER bytes are MIME Base64 in 64-character lines joined by \n, and a newline follows
		// the END line.
		return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n";
	}

	@Test
	void samlIdentityProviderSignsTheResponse() throws Exception {
		Browser user = signedIn(unique("ivy"), "Ivy-pass-11");
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair keys = gen.generateKeyPair();
		String pem = certificate(keys);

		// A random boundary that cannot occur in the key bytes or in the PEM text.
		String boundary = "----i19" + UUID.randomUUID();
		StringBuilder form = new StringBuilder();
		// Map.of has no fixed order, which does not matter because each part carries its own name.
		Map<String, String> fields = Map.of("app_name", "Wiki", "acs_url", "http://127.0.0.1:9998/acs", "issuer", "wiki.example.test", "name_id", "email",
				"idp_supported", "true", "default_relay_state", "http://127.0.0.1:9998/");
		fields.forEach((k, v) -> form.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + k + "\"\r\n\r\n" + v + "\r\n"));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(form.toString().getBytes(StandardCharsets.UTF_8));
		// The private key part is the raw bytes of getEncoded, PKCS#8 DER for a JCA RSA key, while
		// the public key part is the PEM certificate text.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"private_key\"; filename=\"key.der\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes());
		body.write(keys.getPrivate().getEncoded());
		body.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"public_key\"; filename=\"cert.pem\"\r\nContent-Type: application/x-pem-file\r\n\r\n" + pem + "\r\n--" + boundary + "--\r\n").getBytes());
		// The body is trimmed and compared with the exact text the server answers.
		assertEquals("Sucess", user.call("POST", "/saml2/addApp", "multipart/form-data; boundary=" + boundary, body.toByteArray()).trim());
		// The org's first SAML app is taken to be the one just added, and the user is then given
		// access to it through the API.
		String appId = com.adventnet.iam.internal.Util.ORGAPI.getAllSamlApp(user.zaid).get(0).getAppId();
		com.adventnet.iam.internal.Util.ORGAPI.addUserstoSamlApp(Long.valueOf(user.zaid), appId, new String[] { user.zuid });

		String xml = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_r1\" Version=\"2.0\""
				+ " IssueInstant=\"2026-01-01T00:00:00Z\" AssertionConsumerServiceURL=\"http://127.0.0.1:9998/acs\"><saml:Issuer>wiki.example.test</saml:Issuer></samlp:AuthnRequest>";
		// Raw DEFLATE without the zlib header (nowrap true) at level 9, then Base64: the encoding
		// of a SAML request on the HTTP-Redirect binding.
		Deflater deflater = new Deflater(9, true);
		deflater.setInput(xml.getBytes(StandardCharsets.UTF_8));
		deflater.finish();
		byte[] buf = new byte[4096];
		// One deflate call into 4096 bytes holds this short request, and copyOf keeps only the
		// bytes that were written.
		String request = Base64.getEncoder().encodeToString(Arrays.copyOf(buf, deflater.deflate(buf)));
		String page = user.get("/saml2/idp/" + appId + "?SAMLRequest=" + enc(request));
		assertTrue(page.contains("action=\"http://127.0.0.1:9998/acs\""), page);
		// The response sits Base64-encoded in a hidden form field, and the MIME decoder also
		// accepts line breaks inside it.
		String response = new String(Base64.getMimeDecoder().decode(find("name=\"SAMLResponse\" value=\"([^\"]+)\"", page)), StandardCharsets.UTF_8);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for getElementsByTagNameNS to find the Assertion and
		// Signature elements.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8)));
		Element assertion = (Element) doc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0);
		// Marking ID as an ID attribute lets the signature's '#'-reference resolve to this element
		// during validation.
		assertion.setIdAttribute("ID", true);
		assertTrue(assertion.getTextContent().contains(user.email), response);
		NodeList signature = assertion.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		assertTrue(validates(signature.item(0), keys.getPublic()));
		// The same signature must not validate with an unrelated key, so the check above is not
		// always true.
		assertFalse(validates(signature.item(0), gen.generateKeyPair().getPublic()));

		// An app id with no app behind it gets a page asking to set the app up first.
		assertTrue(user.get("/saml2/idp/99999?SAMLRequest=" + enc(request)).contains("Set up the SAML application first."));
		Browser anonymous = new Browser();
		anonymous.get("/saml2/idp/" + appId + "?SAMLRequest=" + enc(request));
		// Without a session the IdP redirects to sign-in instead of answering.
		assertEquals(302, anonymous.status);
		assertTrue(anonymous.location.contains("/signin"), anonymous.location);
	}

	@Test
	void samlServiceProviderMetadataCarriesItsLogoutCertificate() throws Exception {
		// The extra fields make the new user the admin of a new org with a random portal name.
		Browser admin = signedIn(unique("uma"), "Uma-pass-11", "&accountType=org&portalname=sp" + UUID.randomUUID().toString().substring(0, 6));
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		JSONObject saml = new JSONObject().put("login_url", "https://idp.example.test/sso").put("logout_url", "https://idp.example.test/slo").put("enable_saml_logout", true);
		// the certificate as pasted from its PEM file, with the newline after its END line
		assertTrue(admin.json("POST", "/webclient/v1/org/" + admin.zaid + "/saml", new JSONObject().put("saml", saml.put("publickey", certificate(gen.generateKeyPair()))).toString()).contains("SAML200"));
		String certificate = admin.get("/accounts/getSamlSPCertificate");
		assertTrue(certificate.startsWith("-----BEGIN CERTIFICATE-----"), certificate);
		String metadata = admin.get("/accounts/getSamlSPmetadata");
		// The metadata must carry the same certificate with its PEM header and footer and all
		// whitespace removed, that is, its bare Base64.
		assertTrue(metadata.contains("<ds:X509Certificate>" + certificate.replaceAll("-----[A-Z ]+-----|\\s", "") + "</ds:X509Certificate>"), metadata);
	}

	@Test
	void aSamlOrgsUserGetsNoPasswordResetLink() throws Exception {
		Browser admin = signedIn(unique("ria"), "Ria-pass-11", "&accountType=org&portalname=rs" + UUID.randomUUID().toString().substring(0, 6));
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		// Here the PEM is trimmed, so it is saved without the final newline.
		JSONObject saml = new JSONObject().put("login_url", "https://idp.example.test/sso").put("publickey", certificate(gen.generateKeyPair()).trim());
		assertTrue(admin.json("POST", "/webclient/v1/org/" + admin.zaid + "/saml", new JSONObject().put("saml", saml).toString()).contains("SAML200"));
		// Asking for a reset link of a user in a SAML org throws IAMException with code U104.
		assertEquals("U104", assertThrows(IAMException.class, () -> com.adventnet.iam.internal.Util.getResetPassordLink(admin.email, 1, null)).getErrorCode());
	}

	@Test
	void clientPortalSamlLogoutGoesBackToATrustedRelayStateOnly() throws Exception {
		Browser admin = signedIn(unique("cleo"), "Cleo-pass-11", "&accountType=org&portalname=cp" + UUID.randomUUID().toString().substring(0, 6));
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		JSONObject saml = new JSONObject().put("login_url", "https://idp.example.test/sso").put("logout_url", "https://idp.example.test/slo");
		assertTrue(admin.json("POST", "/webclient/v1/org/" + admin.zaid + "/saml", new JSONObject().put("saml", saml.put("publickey", certificate(gen.generateKeyPair()).trim())).toString()).contains("SAML200"));
		// The org's account type is switched to CLIENT directly through its URI, which the client
		// portal logout path below uses.
		Accounts.getAccountURI(admin.zaid).PUT(AccountsProto.Account.newBuilder().setAccountType("CLIENT").build());
		String home = "http://127.0.0.1:" + Starter.getWebPort() + "/home";
		Browser b = new Browser();
		// RelayState is the Base64 of a URL; one on the server itself is followed as the redirect.
		b.get("/accounts/csamlsp/logout/sp/" + admin.zaid + "?RelayState=" + enc(Base64.getEncoder().encodeToString(home.getBytes())));
		assertEquals(home, b.location);
		// An outside URL is not followed, and the redirect goes to the IAM URL instead.
		b.get("/accounts/csamlsp/logout/sp/" + admin.zaid + "?RelayState=" + enc(Base64.getEncoder().encodeToString("https://www.example.org/".getBytes())));
		assertEquals(com.adventnet.iam.internal.Util.getIAMURL(), b.location);
	}

	/** A client portal's own Zoho scopes go into its sign-in request, not into another portal's. */
	@Test
	void customZohoScopesStayWithTheirPortal() throws Exception {
		// A dynamic proxy takes the place of a servlet request: getServerPort answers 80,
		// getParameter null, and any other method the loopback address string.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> "getServerPort".equals(method.getName()) ? 80 : "getParameter".equals(method.getName()) ? null : "127.0.0.1");
		String[] requests = new String[2];
		for (int i = 0; i < 2; i++) {
			String zaid = signedIn(unique("zed"), "Zed-pass-11", "&accountType=org&portalname=zs" + UUID.randomUUID().toString().substring(0, 6)).zaid;
			Accounts.getAccountURI(zaid).PUT(AccountsProto.Account.newBuilder().setAccountType("CLIENT").build());
			if (i == 0) {
				// Only the first portal gets its own client.zoho.scopes configuration.
				Accounts.getAccountConfigurationURI(zaid, "client.zoho.scopes").POST(AccountsProto.Account.AccountConfiguration.newBuilder().setConfigName("client.zoho.scopes").setConfigValue("email,ZohoMail.messages.READ").build());
			}
			ClientOpenIDConsumer consumer = ClientFederatedDetails.ZOHO.getImplClass(request, null, ClientFederatedDetails.ZOHO.getIDP());
			// handleNativeResponse builds the sign-in request for the given zaid, and
			// getClientRequest then returns it as a string.
			consumer.handleNativeResponse(zaid, null, null);
			requests[i] = consumer.getClientRequest();
		}
		// The first portal's request carries its configured scopes with offline access, while the
		// second gets the default scopes, so configuration does not leak between portals.
		assertTrue(requests[0].contains("&access_type=offline&scope=" + enc("email,ZohoMail.messages.READ") + "&"), requests[0]);
		assertTrue(requests[1].contains("&scope=" + enc("email,AAAServer.profile.READ") + "&"), requests[1]);
	}

	static boolean validates(org.w3c.dom.Node signature, java.security.PublicKey key) throws Exception {
		// The context carries the key to verify with and the Signature element to start from.
		DOMValidateContext context = new DOMValidateContext(key, signature);
		// validate checks both the signature value and every reference digest, and gives false
		// when the key does not match.
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
	}

	@Test
	void announcementPageAndItsAnswer() throws Exception {
		// An optional announcement with id 91 and its class is added for the service, at priority
		// 1.
		AppResource.getAppAnnouncementURI("AaaServer").POST(AppAnnouncement.newBuilder().setAnnouncementId("91").setName("tos-update").setIsEnabled(true)
				.setAnnouncementType(AccountsInternalConst.AppAnnouncementType.OPTIONAL.getType()).setClassName(TOSUpdateAnnouncement.class.getName()).setPriority("1").build());
		// The cache is cleared so the new announcement is seen by the next sign-in.
		Announcement.clearCache();
		try {
			Browser user = signedIn(unique("jo"), "Jo-pass-11");
			String page = user.get("/accounts/announcement/tos-update?serviceurl=" + enc("http://127.0.0.1:" + Starter.getWebPort() + "/home"));
			assertTrue(page.contains("We have updated our terms of service") && page.contains("https://www.zoho.com/terms.html"), page);
			// The accept link is HTML-escaped in the page, so '&#x2f;' and '&amp;' are turned back
			// before it is followed.
			user.get(find("id=\"accept\" href=\"([^\"]+)\"", page).replace("&#x2f;", "/").replace("&amp;", "&"));
			assertEquals(302, user.status);
			assertTrue(user.location.endsWith("/home"), user.location);
			// The status is polled up to 20 times, 250 ms apart, until a record for the user
			// exists.
			for (int i = 0; i < 20 && SystemResource.getUserAnnouncementStatusURI().getQueryString()
					.setCriteria(new Criteria(SystemResource.RESOURCE.USERANNOUNCEMENTSTATUS.ZUID, user.zuid)).build().GET() == null; i++) {
				Thread.sleep(250);
			}
			// Following the link with id accept is expected to record the status SKIPPED.
			assertEquals(AccountsInternalConst.AppAnnouncementStatus.SKIPPED.getType(), SystemResource.getUserAnnouncementStatusURI().getQueryString()
					.setCriteria(new Criteria(SystemResource.RESOURCE.USERANNOUNCEMENTSTATUS.ZUID, user.zuid)).build().GET().getStatus());
		} finally {
			// The announcement is deleted and the cache cleared even when an assert fails, so the
			// other tests' sign-ins do not meet it.
			AppResource.getAppAnnouncementURI("AaaServer", "91").DELETE();
			Announcement.clearCache();
		}
	}

	@Test
	void organizationInvitationAcceptedAndRejected() throws Exception {
		Browser admin = signedIn(unique("kim"), "Kim-pass-11", "&accountType=org&portalname=acme" + UUID.randomUUID().toString().substring(0, 6));
		String joe = unique("joe"), lea = unique("lea"), max = unique("max");
		signedIn(joe, "Joe-pass-11");
		signedIn(lea, "Lea-pass-11");
		// The API calls run as the admin; finally clears the current user even when an invite
		// throws.
		IAMUtil.setCurrentUser(com.adventnet.iam.internal.Util.USERAPI.getUser(Long.parseLong(admin.zuid)));
		try {
			com.adventnet.iam.internal.Util.ORGAPI.inviteUser(Long.parseLong(admin.zaid), joe, true, "AaaServer", "127.0.0.1");
			// max is invited without having signed up, unlike joe and lea.
			com.adventnet.iam.internal.Util.ORGAPI.inviteUser(Long.parseLong(admin.zaid), max, true, "AaaServer", "127.0.0.1");
			com.adventnet.iam.internal.Util.ORGAPI.inviteUser(Long.parseLong(admin.zaid), lea, true, "AaaServer", "127.0.0.1");
		} finally {
			IAMUtil.setCurrentUser(null);
		}
		String joeDigest = mailedDigest(joe, "/accounts/i/a");
		Browser joeB = new Browser();
		String joePage = joeB.get("/accounts/i/a?servicename=AaaServer&digest=" + joeDigest);
		assertTrue(joePage.contains("executeAcceptAccountInvitation") && joePage.contains("name=\"password\""), joePage);
		String accept = "/accounts/executeAcceptAccountInvitation?servicename=AaaServer&digest=" + joeDigest;
		// With the wrong password the invitation is not accepted and IAM.ERROR.PASSWORD.INVALID is
		// answered.
		assertTrue(joeB.post(accept, "password=wrong-1&is_ajax=true").contains("IAM.ERROR.PASSWORD.INVALID"));
		String moved = joeB.post(accept, "password=Joe-pass-11&is_ajax=true");
		// joe's existing user now belongs to the admin's org, and the answer names that zaid.
		assertEquals(Long.parseLong(admin.zaid), com.adventnet.iam.internal.Util.USERAPI.getUser(joe).getZOID(), moved);
		assertEquals(admin.zaid, find("\"zaid\":\"(\\d+)\"", moved));
		assertTrue(joeB.cookies.containsKey("_iambdt"), moved);

		String maxDigest = mailedDigest(max, "/accounts/i/a");
		Browser maxB = new Browser();
		// max has no user yet, so the invitation page asks for a first name in order to create
		// one.
		assertTrue(maxB.get("/accounts/i/a?servicename=AaaServer&digest=" + maxDigest).contains("name=\"firstname\""));
		String joined = maxB.post("/accounts/executeAcceptAccountInvitation?servicename=AaaServer&digest=" + maxDigest, "password=Max-pass-11&firstname=Max&accountType=org&is_ajax=true");
		assertEquals(admin.zaid, find("\"zaid\":\"(\\d+)\"", joined));
		assertTrue(maxB.cookies.containsKey("_iambdt"), joined);

		String leaDigest = mailedDigest(lea, "/accounts/i/a");
		Browser leaB = new Browser();
		// Adding r=true opens the reject form instead of the accept form.
		assertTrue(leaB.get("/accounts/i/a?servicename=AaaServer&digest=" + leaDigest + "&r=true").contains("executeRejectAccountInvitation"));
		assertTrue(leaB.post("/accounts/executeRejectAccountInvitation?servicename=AaaServer&digest=" + leaDigest, "is_ajax=true").contains("\"reject\":true"));
		// After rejecting, the same digest only shows that the invitation is not valid.
		assertTrue(leaB.get("/accounts/i/a?servicename=AaaServer&digest=" + leaDigest).contains("This invitation is not valid"));
		// A ZOID of -1 means lea's user belongs to no org.
		assertEquals(-1L, com.adventnet.iam.internal.Util.USERAPI.getUser(lea).getZOID());
	}

	@Test
	void aUserInvitedTwiceGetsASecondMailWhoseLinkCompletes() throws Exception {
		Browser admin = signedIn(unique("ivy"), "Ivy-pass-11", "&accountType=org&portalname=ivy" + UUID.randomUUID().toString().substring(0, 6));
		String guy = unique("guy"), first, second;
		IAMUtil.setCurrentUser(com.adventnet.iam.internal.Util.USERAPI.getUser(Long.parseLong(admin.zuid)));
		try {
			com.adventnet.iam.internal.Util.ORGAPI.inviteUser(Long.parseLong(admin.zaid), guy, true, "AaaServer", "127.0.0.1");
			// Both variables start at the first mail's digest, so the loop below waits for one
			// that differs.
			first = second = mailedDigest(guy, "/accounts/i/a");
			com.adventnet.iam.internal.Util.ORGAPI.inviteUser(Long.parseLong(admin.zaid), guy, true, "AaaServer", "127.0.0.1");
		} finally {
			IAMUtil.setCurrentUser(null);
		}
		// The for header sleeps 250 ms after each try, and mailedDigest returns the last matching
		// link, so a second mail shows up as a new digest.
		for (int i = 0; i < 20 && second.equals(first); i++, Thread.sleep(250)) {
			second = mailedDigest(guy, "/accounts/i/a");
		}
		// The second digest must be a new one, and it is that digest, not the first, that
		// completes the sign-up below.
		assertFalse(second.equals(first), "no second mail");
		Browser guyB = new Browser();
		assertTrue(guyB.get("/accounts/i/a?servicename=AaaServer&digest=" + second).contains("name=\"firstname\""));
		String joined = guyB.post("/accounts/executeAcceptAccountInvitation?servicename=AaaServer&digest=" + second, "password=Guy-pass-11&firstname=Guy&accountType=org&is_ajax=true");
		assertEquals(admin.zaid, find("\"zaid\":\"(\\d+)\"", joined));
	}

	@Test
	void organizationMergeInvitationMovesTheInvitedOrgsContact() throws Exception {
		Browser ann = signedIn(unique("ann"), "Ann-pass-11"), ben = signedIn(unique("ben"), "Ben-pass-11");
		long annOrg = com.adventnet.iam.internal.Util.ORGAPI.addOrg("gamma", "Gamma", Long.parseLong(ann.zuid));
		long benOrg = com.adventnet.iam.internal.Util.ORGAPI.addOrg("delta", "Delta", Long.parseLong(ben.zuid));
		// ann's org invites ben's org, and the mail goes to ben as the owner of the invited org.
		com.adventnet.iam.internal.Util.ORGAPI.inviteOrg(annOrg, benOrg, null, true, null, "127.0.0.1", null);
		String digest = mailedDigest(ben.email, "/accounts/i/a/m");
		Browser guest = new Browser();
		// Without a session, accepting redirects to sign-in; String.valueOf keeps a missing
		// Location from throwing before the assert.
		guest.post("/accounts/executeAcceptAccountMergeInvitation?servicename=AaaServer&digest=" + digest, "is_ajax=true");
		assertTrue(String.valueOf(guest.location).startsWith("/signin?serviceurl="), guest.location);
		assertTrue(ben.get("/accounts/i/a/m?servicename=AaaServer&digest=" + digest).contains("executeAcceptAccountMergeInvitation"));
		ben.post("/accounts/executeAcceptAccountMergeInvitation?servicename=AaaServer&digest=" + digest, "is_ajax=true");
		// After ben accepts, his user is in ann's org, his own org is disabled, and the invitation
		// status is 1.
		assertEquals(annOrg, com.adventnet.iam.internal.Util.USERAPI.getUser(ben.email).getZOID());
		assertFalse(Accounts.getAccountURI(String.valueOf(benOrg)).GET().getIsEnabled());
		assertEquals(1, Accounts.getInvitationURI(String.valueOf(annOrg), String.valueOf(benOrg)).GET().getInviteStatus());
	}

	@Test
	void expiredPasswordIsChangedAtUnaPasswdexp() throws Exception {
		String email = unique("ned");
		Browser admin = signedIn(email, "Ned-pass-11", "&accountType=org&portalname=nedco" + UUID.randomUUID().toString().substring(0, 6));
		// The org's default domain gets a policy with a minimum length of 8 and an expiry of 1.
		Accounts.getAuthDomainURI(admin.zaid).POST(AccountsProto.Account.AuthDomain.newBuilder().setDomainName("default").setIsEnabled(true)
				.setPasswordPolicy(AccountsProto.Account.AuthDomain.PasswordPolicy.newBuilder().setMinLen(8).setPassExpiry(1)).build());
		// The password is dated three days back, 3 × 86,400,000 = 259,200,000 ms, beyond the
		// expiry of 1.
		Accounts.getPasswordURI(admin.zaid, admin.zuid).PUT(AccountsProto.Account.User.Password.newBuilder().setModifiedTime(System.currentTimeMillis() - 3 * 86400000L).build());
		// The configuration cache is cleared so that sign-in sees the new policy.
		new Browser().get("/accounts/internal/clearConfigurations");
		Browser b = new Browser();
		assertTrue(b.post("/accounts/handlePostRequest", "username=" + enc(email) + "&password=Ned-pass-11&is_ajax=true").contains("\"url\":\"/una/passwdexp\""));
		assertFalse(b.cookies.containsKey("_iambdt"));
		// A wrong old password is answered with 400 and gives no session.
		b.post("/una/updatePassExpiry", "oldPass=wrong-1&password=Ned-new-22&cpassword=Ned-new-22&is_ajax=true");
		assertEquals(400, b.status);
		assertFalse(b.cookies.containsKey("_iambdt"));
		// With the right old password the new one is saved and the session cookie is set on the
		// same browser.
		b.post("/una/updatePassExpiry", "oldPass=Ned-pass-11&password=Ned-new-22&cpassword=Ned-new-22&is_ajax=true");
		assertTrue(b.cookies.containsKey("_iambdt"), () -> "signed in: " + b.cookies);
		Browser again = new Browser();
		again.post("/accounts/handlePostRequest", "username=" + enc(email) + "&password=Ned-new-22&is_ajax=true");
		assertTrue(again.cookies.containsKey("_iambdt"));
		// a policy with no expiry (-1) still signs in a password set a month ago
		Accounts.getPasswordPolicyURI(admin.zaid, "default").PUT(AccountsProto.Account.AuthDomain.PasswordPolicy.newBuilder().setPassExpiry(-1).build());
		// The password is dated 30 × 86,400,000 ms back before signing in under the new policy.
		Accounts.getPasswordURI(admin.zaid, admin.zuid).PUT(AccountsProto.Account.User.Password.newBuilder().setModifiedTime(System.currentTimeMillis() - 30 * 86400000L).build());
		new Browser().get("/accounts/internal/clearConfigurations");
		Browser later = new Browser();
		later.post("/accounts/handlePostRequest", "username=" + enc(email) + "&password=Ned-new-22&is_ajax=true");
		assertTrue(later.cookies.containsKey("_iambdt"), () -> "signed in: " + later.cookies);
	}

	@Test
	void shortUrlMovesOnUntilItExpires() throws Exception {
		String target = "http://127.0.0.1:" + Starter.getWebPort() + "/accounts/signin?from=" + UUID.randomUUID();
		// The short URL is posted and read back through the same URI, which gives its id.
		String id = SystemResource.getShortenURLURI().POST(SystemResourceProto.ShortenURL.newBuilder().setUrl(target).build()).GET().getShortenId();
		Browser b = new Browser();
		b.get("/i/" + id);
		assertEquals(302, b.status);
		assertEquals(target, b.location);
		// With an expiry time of 1000, the link answers the expired page with status 200 instead
		// of redirecting, and it does so on every visit.
		String old = SystemResource.getShortenURLURI().POST(SystemResourceProto.ShortenURL.newBuilder().setUrl(target + "&old").setExpiryTime(1000).build()).GET().getShortenId();
		assertTrue(b.get("/i/" + old).contains("The link is invalid or has expired."));
		assertEquals(200, b.status);
		assertTrue(b.get("/i/" + old).contains("The link is invalid or has expired."));
	}

	/** A call of the IAM API through /invoker, as a service makes it with its user's credential. */
	static String invoke(Browser service, String method, String... typesAndValues) throws Exception {
		StringBuilder vo = new StringBuilder("<com.adventnet.iam.VO Method=\"com.adventnet.iam." + method + "\">");
		for (int i = 0; i < typesAndValues.length; i += 2) {
			// typesAndValues alternates java.lang type names and values; an argument's order is
			// its pair index, i / 2.
			vo.append("<com.adventnet.iam.Arg order=\"" + i / 2 + "\" type=\"java.lang." + typesAndValues[i] + "\" value=\"" + typesAndValues[i + 1] + "\"/>");
		}
		// The method text names the API before '-' and the method between '-' and '(';
		// OrgAPI-getUserInvitations(long) posts to /invoker/AaaServer/OrgAPI/getUserInvitations.
		String api = method.substring(0, method.indexOf('-')), name = method.substring(method.indexOf('-') + 1, method.indexOf('('));
		return service.post("/invoker/AaaServer/" + api + "/" + name, "invoker_method=" + enc(vo + "</com.adventnet.iam.VO>"));
	}

	/** The org admin's app account of AaaServer, made through /invoker with the admin's OAuth access token, which service then carries. */
	static String appAccount(Browser admin, Browser service, String org) throws Exception {
		JSONObject client = new JSONObject(admin.json("POST", "/webclient/v1/oauthclient",
				"{\"oauthclient\":{\"client_name\":\"Invites\",\"home_page_url\":\"http://127.0.0.1:9999/\",\"client_redirect_uri\":[\"http://127.0.0.1:9999/cb\"]}}"));
		String form = "client_id=" + client.getString("client_id") + "&redirect_uri=" + enc("http://127.0.0.1:9999/cb");
		// The admin's approval redirects with a code in Location, which service then exchanges for
		// an access token.
		admin.post("/oauth/handelAppove?" + form + "&response_type=code&scope=AaaServer.profile.READ", "approvedScope=AaaServer.profile.READ");
		service.authorization = "Zoho-oauthtoken " + new JSONObject(service.post("/oauth/v2/token", form + "&grant_type=authorization_code&client_secret="
				+ client.getString("client_secret") + "&code=" + find("[?&]code=([^&]+)", admin.location))).getString("access_token");
		// The first numeric value attribute in the answer is taken as the new app account's id.
		return find("value=\"(\\d+)\"", invoke(service, "AppAccountAPI-createAppAccount(int,String,long,String,String,String,boolean,String)",
				"Integer", "1001", "String", admin.zaid, "Long", admin.zuid, "String", "AaaServer", "String", org, "String", org, "Boolean", "false", "String", "null"));
	}

	/** An app-account invitee, once accepted, is a member of the app account with the role it was invited with (the install data's User). */
	@Test
	void anAcceptedAppAccountInviteeIsAMemberWithTheRole() throws Exception {
		String org = "ivy" + UUID.randomUUID().toString().substring(0, 6), email = unique("ivy");
		Browser admin = signedIn(unique("ivy"), "Ivy-pass-11", "&accountType=org&portalname=" + org), service = new Browser();
		String zaaid = appAccount(admin, service, org);
		invoke(service, "AppAccountAPI-inviteUserToAppAccount(int,long,String,String,String,String,String,String,String,String,int)", "Integer", "1001", "Long", zaaid,
				"String", email, "String", "Ivy", "String", "Lee", "String", "AaaServer", "String", "User", "String", "127.0.0.1", "String", "http://127.0.0.1:9999/", "String", "null", "Integer", "-1");
		// The invitee accepts without a session, signing up through the form with a first name and
		// a password; the zuid is read from the answer.
		String zuid = find("\"zuid\":\"(\\d+)\"", new Browser().post("/accounts/executeAcceptAccountInvitation?digest=" + mailedDigest(email, "/accounts/i/a"),
				"firstname=Ivy&password=Ivy-pass-11&accountType=org&is_ajax=true"));
		var roles = Accounts.getAccountMemberRoleURI(admin.zaid, zaaid, 1001, zuid).GETS();
		// Unless there is exactly one role, the array's text is compared instead, so a failure
		// shows every role found.
		assertEquals(AppResource.getRoleURI("AaaServer", "User").GET().getZarid(), roles.length == 1 ? roles[0].getZarid() : Arrays.toString(roles));
	}

	/** A new app-account invitee, not yet answered, is among the org's invitations (OrgAPI.getUserInvitations lists status 0). */
	@Test
	void aPendingAppAccountInviteeIsAmongTheOrgsInvitations() throws Exception {
		String org = "pia" + UUID.randomUUID().toString().substring(0, 6), email = unique("pia");
		Browser admin = signedIn(unique("pia"), "Pia-pass-11", "&accountType=org&portalname=" + org), service = new Browser();
		invoke(service, "AppAccountAPI-inviteUserToAppAccount(int,long,String,String,String,String,String,String,String,String,int)", "Integer", "1001", "Long",
				appAccount(admin, service, org), "String", email, "String", "Pia", "String", "Lee", "String", "AaaServer", "String", "User", "String", "127.0.0.1",
				"String", "http://127.0.0.1:9999/", "String", "null", "Integer", "-1");
		String listed = invoke(service, "OrgAPI-getUserInvitations(long)", "Long", admin.zaid);
		assertTrue(listed.contains(email), listed);
	}

	@Test
	void smsInvitationsShortLinkOpensTheInvitationPage() throws Exception {
		// The number is 1-20155 followed by five digits from 10000 to 99999, so tests in different
		// runs seldom reuse one.
		String org = "lin" + UUID.randomUUID().toString().substring(0, 6), mobile = "1-20155" + (10000 + new java.util.Random().nextInt(90000));
		Browser admin = signedIn(unique("lin"), "Lin-pass-11", "&accountType=org&portalname=" + org + "&domain=" + org + ".example.test");
		JSONObject client = new JSONObject(admin.json("POST", "/webclient/v1/oauthclient",
				"{\"oauthclient\":{\"client_name\":\"Invites\",\"home_page_url\":\"http://127.0.0.1:9999/\",\"client_redirect_uri\":[\"http://127.0.0.1:9999/cb\"]}}"));
		String form = "client_id=" + client.getString("client_id") + "&redirect_uri=" + enc("http://127.0.0.1:9999/cb");
		admin.post("/oauth/handelAppove?" + form + "&response_type=code&scope=AaaServer.profile.READ", "approvedScope=AaaServer.profile.READ");
		Browser service = new Browser();
		service.authorization = "Zoho-oauthtoken " + new JSONObject(service.post("/oauth/v2/token", form + "&grant_type=authorization_code&client_secret="
				+ client.getString("client_secret") + "&code=" + find("[?&]code=([^&]+)", admin.location))).getString("access_token");
		String zaaid = find("value=\"(\\d+)\"", invoke(service, "AppAccountAPI-createAppAccount(int,String,long,String,String,String,boolean,String)",
				"Integer", "1001", "String", admin.zaid, "Long", admin.zuid, "String", "AaaServer", "String", org, "String", org, "Boolean", "false", "String", "null"));
		invoke(service, "AppAccountAPI-inviteUserToAppAccount(int,long,String,String,String,String,String,String,String,String,int)", "Integer", "1001", "Long", zaaid,
				"String", mobile, "String", "Lu", "String", "Park", "String", "AaaServer", "String", "user", "String", "127.0.0.1", "String", "http://127.0.0.1:9999/", "String", "null", "Integer", "-1");
		// The SMS service receives the number without the '-', and the template text is read
		// URL-encoded.
		String sms = sms("recipients=" + mobile.replace("-", "") + "&template=([^\"]+)");
		assertTrue(sms != null && sms.startsWith(enc("You are invited to join " + org + ".example.test.")), sms);
		Browser invitee = new Browser();
		// The short link's id follows an encoded /i/ at the end of the template.
		invitee.get("/i/" + find("%2Fi%2F([A-Za-z0-9]+)$", sms));
		assertEquals(302, invitee.status);
		// The scheme and host are cut off so that call sends the path to the started server.
		String link = invitee.location, page = invitee.get(link.replaceFirst("^https?://[^/]+", ""));
		assertTrue(page.contains(mobile) && page.contains("/accounts/verifyInivitaionOtp"), page);
		// its "send the code" sends the number a code
		String digest = find("digest=([^&]+)", link);
		// The send-code action answers send, and the code then arrives at the SMS service for the
		// same number.
		assertTrue(invitee.post("/accounts/sendInvitaionOtpSms", "digest=" + digest).contains("\"send\""));
		String code = sms("phone_number=" + mobile.replace("-", "") + "&[^\"]*verify_code=([0-9]+)");
		// the code verifies the number (a wrong one is refused), then the accept page signs the number up into the org
		assertTrue(invitee.post("/accounts/verifyInivitaionOtp", "digest=" + digest + "&code=0" + code).contains("INVALID_CODE"));
		assertTrue(invitee.post("/accounts/verifyInivitaionOtp", "digest=" + digest + "&code=" + code).contains("\"success\""));
		// After verification the accept page carries mode 20 in a hidden field, and the accept
		// form posts the same mode.
		assertTrue(invitee.get("/accounts/i/a?digest=" + digest).contains("<input name=\"mode\" type=\"hidden\" value=\"20\">"));
		String joined = invitee.post("/accounts/executeAcceptAccountInvitation?digest=" + digest, "firstname=Lu&password=Lu-pass-11&accountType=org&mode=20&is_ajax=true");
		assertTrue(joined.contains("\"zaid\":\"" + admin.zaid + "\""), joined);
	}

	/** The first group of the pattern in the requests that the SMS gateway stand-in received, or null after 5 s. */
	static String sms(String pattern) throws Exception {
		// The for header sleeps 250 ms after each of the 20 tries; without a match, null is
		// returned instead of failing.
		for (int i = 0; i < 20; i++, Thread.sleep(250)) {
			Matcher m = Pattern.compile(pattern).matcher(new Browser().get("http://127.0.0.1:3090/__admin/requests"));
			if (m.find()) {
				return m.group(1);
			}
		}
		return null;
	}

	/** A mobile number signs up with the code that /accounts/sendOTP sent it (a wrong code is refused). */
	@Test
	void aMobileNumberSignsUpWithTheCodeSentToIt() throws Exception {
		// The five random digits keep numbers apart between runs; the same form fields go with
		// every step below.
		String mobile = "20155" + (10000 + new java.util.Random().nextInt(90000)), form = "mobile=" + mobile + "&country_code=US&mode=20";
		Browser b = new Browser();
		assertTrue(b.post("/accounts/sendOTP", form).contains("\"send\""));
		// The SMS service sees the number with the country code 1 in front of it.
		String code = sms("phone_number=1" + mobile + "&[^\"]*verify_code=([0-9]+)");
		// A wrong code is answered with an otp error and no user is created.
		assertTrue(b.post("/accounts/verifySignupOtp", form + "&otp=1").contains("\"otp\""));
		String signup = b.post("/accounts/verifySignupOtp", form + "&otp=" + code + "&firstname=Mo&password=Mo-pass-11&is_ajax=true");
		assertTrue(signup.contains("\"zuid\""), signup);
	}

	/** An email address signs up with the code that /accounts/sendOTP mailed it (mode 21). */
	@Test
	void anEmailAddressSignsUpWithTheCodeMailedToIt() throws Exception {
		String email = unique("gus"), form = "email=" + enc(email) + "&mode=21", code = null;
		Browser b = new Browser();
		assertTrue(b.post("/accounts/sendOTP", form).contains("\"send\""));
		// The code is taken from the mail text that follows "sign up: ", polled like the other
		// mails.
		for (int i = 0; i < 20 && code == null; i++, Thread.sleep(250)) {
			Matcher m = Pattern.compile("sign up: ([0-9]+)").matcher(new Browser().get("http://127.0.0.1:3080/api/user/" + enc(email) + "/messages/INBOX"));
			code = m.find() ? m.group(1) : null;
		}
		String signup = b.post("/accounts/verifySignupOtp", form + "&otp=" + code + "&firstname=Gus&password=Gus-pass-11&is_ajax=true");
		assertTrue(signup.contains("\"zuid\""), signup);
		String box = "";
		// The welcome mail is polled separately, because it may arrive after the sign-up answer.
		for (int i = 0; i < 20 && !box.contains("is ready"); i++, Thread.sleep(250)) {
			box = new Browser().get("http://127.0.0.1:3080/api/user/" + enc(email) + "/messages/INBOX");
		}
		assertTrue(box.contains("Welcome Gus! Your account " + email + " is ready"), box); // the creator's welcome (w_account): the code verified the address
	}

	/** A user added to an org without a timezone changes the profile without a skype id and adds an IP without a name. */
	@Test
	void anOrgUserAddedWithoutATimezoneChangesProfileAndAllowedIPWithoutOptionalValues() throws Exception {
		Browser admin = signedIn(unique("uma"), "Uma-pass-11", "&accountType=org&portalname=uma" + UUID.randomUUID().toString().substring(0, 6));
		String email = unique("vic");
		IAMUtil.setCurrentUser(com.adventnet.iam.internal.Util.USERAPI.getUser(Long.parseLong(admin.zuid)));
		try {
			// The answer of addUserToOrg is a string that must start with SUCCESS:.
			String added = com.adventnet.iam.internal.Util.USERAPI.addUserToOrg(email, null, Long.parseLong(admin.zaid), "Vic-pass-11", "Vic Lee", null, "US", "en", null, "127.0.0.1", null);
			assertTrue(added.startsWith("SUCCESS:"), added);
			long zuid = com.adventnet.iam.internal.Util.USERAPI.getUser(email).getZUID();
			// The profile changes even with a null among its values, and the display name is
			// checked afterwards.
			assertTrue(com.adventnet.iam.internal.Util.USERAPI.changeProfile(zuid, "Vic Lee", "Vic", null, 1));
			assertEquals("Vic", com.adventnet.iam.internal.Util.USERAPI.getUser(zuid).getDisplayName());
			assertTrue(com.adventnet.iam.internal.Util.USERAPI.addAllowedIPForUser(zuid, "192.0.2.7"));
			// One allowed IP added without a name gives exactly one range.
			assertEquals(1, com.adventnet.iam.internal.Util.USERAPI.getAllowedIPRanges(zuid).size());
		} finally {
			IAMUtil.setCurrentUser(null);
		}
	}

	@Test
	void timeZoneListsLeaveOutAliases() throws Exception {
		String all = new Browser().get("/api/public/v1/geodetails?get=timezones"), compressed = new Browser().get("/api/public/v1/geodetails?get=timezones&compress=true");
		// The full list holds Asia/Calcutta but not the PST alias; the compressed list keeps
		// Asia/Kolkata and drops both Asia/Calcutta and PST.
		assertTrue(all.contains("\"ID\":\"Asia/Calcutta\"") && !all.contains("\"ID\":\"PST\""), all);
		assertTrue(compressed.contains("\"ID\":\"Asia/Kolkata\"") && !compressed.contains("\"ID\":\"Asia/Calcutta\"") && !compressed.contains("\"ID\":\"PST\""), compressed);
	}
}
