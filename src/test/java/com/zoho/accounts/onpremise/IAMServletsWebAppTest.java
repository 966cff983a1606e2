/*
 * Runs the IAM web application's servlets end to end over HTTP on the loopback address. A server
 * is started once, or reused if one already runs in the JVM, and each test drives sign-up,
 * sign-in, password, group invitation, multi-factor, phone, address, token and admin flows as a
 * browser or device would. The helpers build requests that carry a CSRF cookie and a matching form
 * token. They also collect the cookies a response sets, which become the next request's session,
 * and poll a local mail server's HTTP inbox for the links and codes the server mails. Captcha
 * answers come straight from the server-side captcha store, and some results are checked in the
 * database or through in-process APIs instead of over HTTP.
 */
package com.zoho.accounts.onpremise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.DataSourceBean;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.mfw.Starter;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.actions.unauth.JCaptcha;
import com.zoho.iam2.rest.ProtoUtil;
import com.zoho.resource.CodecUtil;

/** The IAM servlets of webapps/iam reached over HTTP through the filter chain. */
public class IAMServletsWebAppTest {

	/**
	 * Every user made by register gets this password; tests sign in with it and send it wherever a
	 * step asks for the current password.
	 */
	private static final String PASSWORD = "Secret123!x";

	/**
	 * Runs once before the tests. Starter.getWebPort throws NullPointerException while no server
	 * runs in this JVM, and that exception is the signal to set the setup class and server home
	 * and start one. A server already started elsewhere in the JVM is reused. The settings files
	 * are loaded on every run, so the scope apiscope of AaaServer exists for the token test.
	 */
	@BeforeAll
	public static void start() throws Exception {
		try {
			Starter.getWebPort();
		} catch (NullPointerException notStarted) {
			System.setProperty("accounts.setup.class", OnPremiseAccountsSetup.class.getName());
			System.setProperty("server.home", new File(".").getCanonicalPath());
			Starter.main(new String[] { AccountsService.class.getName() });
		}
		// the on-premise settings: the mail host stand-in, the server's url, its trusted hosts; and a scope of the server
		AccountsService.updateDB(new File("conf/onpremise_configurations.yml").getPath());
		// updateDB takes a file path, so the scope definition is written to a temporary YAML file
		// first; the threshold test loads its setting the same way.
		File scopes = File.createTempFile("scopes", ".yml");
		Files.write(scopes.toPath(), "aaaserver:\n  oauthscopes:\n    apiscope: {operations: READ, type: 0}\n".getBytes(StandardCharsets.UTF_8));
		AccountsService.updateDB(scopes.getPath());
	}

	/** A request; headers are name, value pairs. */
	private static HttpURLConnection request(String method, String path, String cookie, String form, String... headers) throws Exception {
		// Without a form the connection opens only when a caller reads the response code or body,
		// so callers that need the request sent call getResponseCode.
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + Starter.getWebPort() + path).openConnection();
		con.setRequestMethod(method);
		// Redirects are not followed, so tests can assert the 302 and its Location header, as the
		// support admin and IAM filter tests do.
		con.setInstanceFollowRedirects(false);
		if (cookie != null) {
			con.setRequestProperty("Cookie", cookie);
		}
		// headers must hold name, value pairs; an odd length throws ArrayIndexOutOfBoundsException
		// when the last name has no value.
		for (int i = 0; i < headers.length; i += 2) {
			con.setRequestProperty(headers[i], headers[i + 1]);
		}
		// Writing the form sends it as the request body; HttpURLConnection then defaults to a form
		// content type unless a header pair overrides it, as the JSON calls do with Content-Type.
		if (form != null) {
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		return con;
	}

	private static String body(HttpURLConnection con) throws Exception {
		// A response of status 400 or above has its body only on the error stream, so the status
		// picks the stream and tests can read refusals too.
		try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Encodes form values, so @ becomes %40, ! becomes %21 and a space becomes +.
	 */
	private static String enc(String value) throws Exception {
		return URLEncoder.encode(value, "UTF-8");
	}

	/** The cookies a response sets (name=value; ...), those it clears left out. */
	private static String cookies(HttpURLConnection con) throws Exception {
		// Reading the status makes sure the request has been sent before the headers are read.
		con.getResponseCode();
		List<String> set = new ArrayList<String>();
		// getOrDefault gives an empty list when no Set-Cookie header came, and the result is then
		// the empty string.
		for (String c : con.getHeaderFields().getOrDefault("Set-Cookie", new ArrayList<String>())) {
			// Keeps only the name=value part before the first semicolon and drops pairs ending in
			// =, which clear a cookie: 'x=; Max-Age=0' is dropped, while '_iamadt=abc; Path=/'
			// gives '_iamadt=abc'.
			String pair = c.split(";")[0];
			if (!pair.endsWith("=")) {
				set.add(pair);
			}
		}
		return String.join("; ", set);
	}

	/** The digest of the last link (?DIGEST=... or /...) with the prefix in the address's mails at the mail host stand-in. */
	private static String mailDigest(String address, String prefix) throws Exception {
		// For prefix AC the pattern is [=/](AC-[A-Za-z0-9_-]+), so both ?DIGEST=AC-x1 and
		// /confirmation/AC-x1 yield AC-x1; the required = or / before it keeps a prefix inside
		// another word from matching.
		return mailed(address, "[=/](" + prefix + "-[A-Za-z0-9_-]+)");
	}

	/** The first group of the last match of the pattern in the address's mails at the mail host stand-in, waiting up to 10 s. */
	private static String mailed(String address, String pattern) throws Exception {
		// The sleep sits in the loop's update, so it also follows the continue of a failed fetch:
		// 20 tries 500 ms apart, about ten seconds in all.
		for (int i = 0; i < 20; i++, Thread.sleep(500)) {
			String mails;
			// Fetches the INBOX of the address from the mail server's HTTP API on port 3080; an
			// IOException, such as for a mailbox not there yet, counts as no mail and the loop
			// tries again.
			try (InputStream in = new URL("http://127.0.0.1:3080/api/user/" + address + "/messages/INBOX").openStream()) {
				mails = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (java.io.IOException noMailboxYet) {
				continue;
			}
			Matcher m = Pattern.compile(pattern).matcher(mails);
			String digest = null;
			// Keeps the last match, so after a resend or a second link the newest one wins.
			while (m.find()) {
				digest = m.group(1);
			}
			if (digest != null) {
				return digest;
			}
		}
		// Gives null after the tries run out with no match, and the caller then fails on its next
		// assertion or request.
		return null;
	}

	private static String signIn(String email, String password) throws Exception {
		// The _zcsr_tmp cookie and the zcsrf_token field both carry t1; the first test shows that
		// a post with neither is refused. The returned cookies are the session for later requests,
		// or the empty string when sign-in sets none.
		return cookies(request("POST", "/signin/auth", "_zcsr_tmp=t1", "LOGIN_ID=" + enc(email) + "&PASSWORD=" + enc(password) + "&zcsrf_token=t1"));
	}

	/** A user made through /iam/register, not confirmed yet. */
	private static String register(String name) throws Exception {
		// The current time in milliseconds keeps the address unique across runs and across tests
		// that reuse a name, such as fay.
		String email = name + System.currentTimeMillis() + "@example.test";
		// The captcha digest and its answer are read from the JCaptcha store in this JVM, so no
		// image is solved.
		String captcha = JCaptcha.getCaptchaDigest();
		String form = "EMAIL_ID=" + enc(email) + "&PASSWORD=" + enc(PASSWORD) + "&FULL_NAME=" + name + "&zcsrf_token=t1&cdigest=" + enc(captcha) + "&captcha=" + JCaptcha.getCaptcha(captcha);
		// showsuccess( opens the script the register step answers with when the account is made.
		assertTrue(body(request("POST", "/iam/register", "_zcsr_tmp=t1", form)).startsWith("showsuccess("));
		return email;
	}

	/** A user made through /iam/register and confirmed by its confirmation mail's link: the page of /confirm, then its step. */
	private static String newUser(String name) throws Exception {
		String email = register(name);
		// AC is the prefix of the confirmation link's digest in the mail.
		String digest = mailDigest(email, "AC");
		// The confirm page embeds the web client URL it calls to finish the confirmation.
		assertTrue(body(request("GET", "/confirm?DIGEST=" + digest, null, null)).contains("\"/webclient/v1/confirmation/" + digest + "\""));
		// That step is a JSON PUT carrying the password, and status 200 means the account is
		// confirmed.
		HttpURLConnection confirm = request("PUT", "/webclient/v1/confirmation/" + digest, null, "{\"confirmation\":{\"password\":\"" + PASSWORD + "\"}}");
		assertEquals(200, confirm.getResponseCode());
		// The same link now shows the error page, so a confirmation digest works only once.
		assertTrue(body(request("GET", "/confirm?DIGEST=" + digest, null, null)).contains("id=\"error\""));
		return email;
	}

	/** The sign-in page of a request without the CSRF cookie gets one, and its form posts the cookie's value, as a browser's. */
	@Test
	void signInPageIssuesTheCSRFCookieItsFormPostsAndAnUnknownUserOrAMissingTokenIsRefused() throws Exception {
		// No cookie is sent, so the page itself has to issue _zcsr_tmp, whose value is lowercase
		// hex.
		HttpURLConnection page = request("GET", "/signin", null, null);
		Matcher csrf = Pattern.compile("_zcsr_tmp=([0-9a-f]+)").matcher(cookies(page));
		assertTrue(csrf.find());
		String form = body(page);
		// The form's hidden zcsrf_token must equal the cookie value, so a form posted with that
		// cookie passes the CSRF check.
		assertTrue(form.contains("action=\"/signin/auth\"") && form.contains("name=\"zcsrf_token\" value=\"" + csrf.group(1) + "\""), form);
		assertTrue(form.contains("name=\"servicename\" value=\"AaaServer\""), "opened without a service, the page posts the server's own: " + form);
		// csrf.group() is the whole match _zcsr_tmp=..., so it serves as the Cookie header as is.
		String unknown = body(request("POST", "/signin/auth", csrf.group(), "LOGIN_ID=nobody@example.test&PASSWORD=x&zcsrf_token=" + csrf.group(1)));
		assertTrue(unknown.startsWith("showmsg('No account has this email address."), unknown);
		// Without the cookie and the token the answer is the reload script instead of the
		// unknown-account message.
		assertTrue(body(request("POST", "/signin/auth", null, "LOGIN_ID=nobody@example.test&PASSWORD=x")).startsWith("showErrorAndReload("));
	}

	@Test
	void aNewUserSignsInIsSeenByUserInfoAndSignsOut() throws Exception {
		String email = newUser("ann");
		// A wrong password is refused with exactly this script.
		String wrong = body(request("POST", "/signin/auth", "_zcsr_tmp=t1", "LOGIN_ID=" + enc(email) + "&PASSWORD=wrong&zcsrf_token=t1"));
		assertEquals("showmsg('Invalid password.');", wrong);
		String session = signIn(email, PASSWORD);
		// Each /u/info request carries a Referer of the server's own origin, as a page of this
		// server would send.
		String referer = "http://127.0.0.1:" + Starter.getWebPort() + "/";
		assertTrue(body(request("GET", "/u/info", session, null, "Referer", referer)).contains("\"FULL_NAME\":\"ann\""));
		// Only the call to getResponseCode is needed, to make the sign-out request go out; its
		// body is not read.
		request("GET", "/signout", session, null).getResponseCode();
		// After sign-out the same cookies give the empty user object.
		assertEquals("var zohouser = {};", body(request("GET", "/u/info", session, null, "Referer", referer)));
	}

	@Test
	void forgotPasswordChecksTheCaptchaThenTheEmail() throws Exception {
		String digest = JCaptcha.getCaptchaDigest();
		String text = JCaptcha.getCaptcha(digest);
		assertNotNull(text);
		String form = "email=nobody%40example.test&cdigest=" + URLEncoder.encode(digest, "UTF-8") + "&captcha=";
		assertEquals("invalid_hip", body(request("POST", "/password", null, form + "WRONG")).trim());
		// the captcha image of the page's first load (no digest yet) is the placeholder
		assertEquals(200, request("GET", "/accounts/captcha?cdigest=", null, null).getResponseCode());
		digest = JCaptcha.getCaptchaDigest();
		form = "email=nobody%40example.test&cdigest=" + URLEncoder.encode(digest, "UTF-8") + "&captcha=" + JCaptcha.getCaptcha(digest);
		// A fresh digest with its right answer gets past the captcha, and the unknown address is
		// then reported.
		assertEquals("no_such_email", body(request("POST", "/password", null, form)).trim());
		// a captcha is used once
		assertEquals("invalid_hip", body(request("POST", "/password", null, form)).trim());
	}

	/** The digest of the reset link that the forgot-password step mails to the address. */
	private static String resetLink(String email) throws Exception {
		String captcha = JCaptcha.getCaptchaDigest();
		// success- is the answer for a known address; RP is the prefix of the reset link's digest
		// in the mail.
		assertEquals("success-", body(request("POST", "/password", null, "email=" + enc(email) + "&cdigest=" + enc(captcha) + "&captcha=" + JCaptcha.getCaptcha(captcha))).trim());
		return mailDigest(email, "RP");
	}

	@Test
	void theResetMailsLinkSetsANewPasswordThatSignsIn() throws Exception {
		String email = newUser("bea");
		String digest = resetLink(email);
		// The reset page carries the digest as a form value.
		assertTrue(body(request("GET", "/password?DIGEST=" + digest, null, null)).contains("value=\"" + digest + "\""));
		// uid is the reset digest. The first reset succeeds and a second with the same digest does
		// not, so the link works once.
		assertEquals("success", body(request("POST", "/password/reset", null, "uid=" + digest + "&pwd=" + enc("Newpass456!x"))).trim());
		assertNotEquals("success", body(request("POST", "/password/reset", null, "uid=" + digest + "&pwd=" + enc("Newpass789!x"))).trim());
		// The old password now fails, and the new one signs in, shown by the _iamadt session
		// cookie.
		assertEquals("showmsg('Invalid password.');", body(request("POST", "/signin/auth", "_zcsr_tmp=t1", "LOGIN_ID=" + enc(email) + "&PASSWORD=" + enc(PASSWORD) + "&zcsrf_token=t1")));
		assertTrue(signIn(email, "Newpass456!x").contains("_iamadt="));
	}

	/** A password changed while signed in ends the reset link mailed before it; a removed address's digests go with it. */
	@Test
	void aPasswordChangeOrTheAddressRemovedEndsItsResetLinks() throws Exception {
		// u is the REST path of the signed-in user's own record.
		String email = newUser("cid"), second = "cid.home" + System.currentTimeMillis() + "@example.net", session = signIn(email, PASSWORD), u = "/webclient/v1/account/self/user/self";
		String digest = resetLink(email);
		// PR200 in the answer marks the change as done; the reset link from resetLink was mailed
		// before it.
		assertTrue(body(request("PUT", u + "/password", session, "{\"password\":{\"currentPass\":\"" + PASSWORD + "\",\"newPassword\":\"Newpass456!x\"}}", "Content-Type", "application/json")).contains("PR200"));
		// the digests go through the digest queue's own thread
		assertEquals(1, AccountsRESTApiTest.rows("SELECT COUNT(*) = 0 FROM IAMAccountDigest WHERE EMAIL_ID = ? AND DIGEST_TYPE = ?", 1, email, "RESET_PASSWORD"));
		// The link mailed before the change no longer resets the password.
		assertNotEquals("success", body(request("POST", "/password/reset", null, "uid=" + digest + "&pwd=" + enc("Newpass789!x"))).trim());
		// A second address is added and then verified with the numeric code mailed to it, which
		// the pattern matches after the quoted address and a colon.
		request("POST", u + "/email", session, "{\"email\":{\"email_id\":\"" + second + "\"}}", "Content-Type", "application/json").getResponseCode();
		request("PUT", u + "/email/" + second, session, "{\"email\":{\"otp_code\":\"" + mailed(second, Pattern.quote(second) + ": ([0-9]+)") + "\"}}", "Content-Type", "application/json").getResponseCode();
		// The second address gets a reset digest of its own before it is removed.
		resetLink(second);
		request("DELETE", u + "/email/" + second, session, null).getResponseCode();
		// After the DELETE no digest of any type remains for the removed address.
		assertEquals(1, AccountsRESTApiTest.rows("SELECT COUNT(*) = 0 FROM IAMAccountDigest WHERE EMAIL_ID = ?", 1, second));
	}

	/** With a strength threshold set, a password of the user's history (each change writes one) is refused. */
	@Test
	void aReusedPasswordIsRefusedOnceAStrengthThresholdIsSet() throws Exception {
		String email = newUser("ola"), session = signIn(email, PASSWORD), change = "/rest/announcement/password/change";
		File settings = File.createTempFile("threshold", ".yml");
		// A threshold of 90 is loaded from a temporary YAML file; the finally block loads 0 again,
		// so later tests are not held to it.
		Files.write(settings.toPath(), "aaaserver:\n  system.configurations:\n    password.strength.threshold: \"90\"\n".getBytes(StandardCharsets.UTF_8));
		AccountsService.updateDB(settings.getPath());
		try {
			// PP103 is the refusal when the current password is sent again as the new one.
			assertEquals("{\"message\":\"PP103\",\"status\":\"error\"}", body(request("POST", change, session, "current_password=" + enc(PASSWORD) + "&new_password=" + enc(PASSWORD))));
			// A password not in the history is accepted.
			assertTrue(body(request("POST", change, session, "current_password=" + enc(PASSWORD) + "&new_password=" + enc("Newpass456!x"))).contains("\"success\""));
		} finally {
			Files.write(settings.toPath(), "aaaserver:\n  system.configurations:\n    password.strength.threshold: \"0\"\n".getBytes(StandardCharsets.UTF_8));
			AccountsService.updateDB(settings.getPath());
		}
	}

	/** The invitation link of a group member's mail (/g/nia or /g/nir) opens the page whose form posts the password to /g/eia or /g/eir. */
	private static String answerInvitation(String email, boolean accept) throws Exception {
		// GI is the prefix of the group invitation digest; the last such mail to the address is
		// used.
		String digest = mailDigest(email, "GI");
		String page = body(request("GET", (accept ? "/g/nia" : "/g/nir") + "?DIGEST=" + digest, null, null));
		String step = accept ? "/g/eia" : "/g/eir";
		// The page writes the form action with / escaped as &#x2f;, so the expected text is
		// escaped the same way.
		assertTrue(page.contains("action=\"" + step.replace("/", "&#x2f;") + "\""), page);
		// A wrong password is refused first, and the right one then answers the invitation.
		assertEquals("INVALID_PASSWORD", body(request("POST", step, null, "DIGEST=" + digest + "&PASSWORD=wrong")).trim());
		assertEquals(accept ? "SUCCESS_GROUP_CONFIRMATION" : "SUCCESS_REJECT_CONFIRMATION", body(request("POST", step, null, "DIGEST=" + digest + "&PASSWORD=" + enc(PASSWORD))).trim());
		// The accept page is opened again after the answer, so callers can check the state it now
		// shows, accepted or rejected.
		return body(request("GET", "/g/nia?DIGEST=" + digest, null, null));
	}

	@Test
	void groupMembersInvitedByMailAcceptOrRejectThroughTheirLinks() throws Exception {
		String owner = newUser("gil");
		String member = newUser("hal");
		String other = newUser("ida");
		// unknown has no account, so its invitation leads to the web client's page.
		String unknown = "jo" + System.currentTimeMillis() + "@example.test";
		// membereids repeats once for each invited address.
		String form = "action=CREATE&grpnm=team&grpdsc=Our+team&membereids=" + enc(member) + "&membereids=" + enc(other) + "&membereids=" + enc(unknown);
		String session = signIn(owner, PASSWORD);
		assertEquals("SUCCESS", body(request("POST", "/groupservlet", session, form)).trim());
		// the list of her groups (pages of the API's iterator threshold) names it
		assertTrue(body(request("GET", "/webclient/v1/account/self/user/self/groups", session, null)).contains("\"group_name\":\"team\""));
		assertTrue(answerInvitation(member, true).contains("GROUP_INVITATION_ACCEPTED"));
		// the members carry their names
		Matcher group = Pattern.compile("\"group_id\":\"?(\\d+)").matcher(body(request("GET", "/webclient/v1/account/self/user/self/groups", session, null)));
		assertTrue(group.find());
		String members = body(request("GET", "/webclient/v1/account/self/user/self/groups/" + group.group(1) + "/members/x", session, null));
		assertTrue(members.contains("\"member_name\":\"hal"), members);
		assertTrue(answerInvitation(other, false).contains("GROUP_INVITATION_REJECTED"));
		// an address with no account gets the web client's invitation page
		assertTrue(body(request("GET", "/invitation/group/" + mailDigest(unknown, "GI"), null, null)).contains(unknown));
		// a group may be made with no members yet
		assertEquals("SUCCESS", body(request("POST", "/groupservlet", session, "action=CREATE&grpnm=solo&grpdsc=Alone")).trim());
	}

	/** Two addresses invited to a group sign up at /iam/register: the one with its invitation's digest joins the group, the other only gets an account. */
	@Test
	void anAddressSigningUpWithItsGroupInvitationsDigestJoinsTheGroup() throws Exception {
		String session = signIn(newUser("kim"), PASSWORD);
		// Both addresses are invited; only with later sends its invitation's digest when signing
		// up.
		String with = "lu" + System.currentTimeMillis() + "@example.test", without = "mo" + System.currentTimeMillis() + "@example.test";
		assertEquals("SUCCESS", body(request("POST", "/groupservlet", session, "action=CREATE&grpnm=club&grpdsc=Club&membereids=" + enc(with) + "&membereids=" + enc(without))).trim());
		Matcher group = Pattern.compile("\"group_id\":\"?(\\d+)").matcher(body(request("GET", "/webclient/v1/account/self/user/self/groups", session, null)));
		assertTrue(group.find());
		for (String email : new String[] { with, without }) {
			// without sends an empty G_DIGEST. The array holds the very string objects of with and
			// without, so the reference comparison picks out with.
			String captcha = JCaptcha.getCaptchaDigest(), digest = email == with ? mailDigest(with, "GI") : "";
			String form = "EMAIL_ID=" + enc(email) + "&PASSWORD=" + enc(PASSWORD) + "&FULL_NAME=x&zcsrf_token=t1&cdigest=" + enc(captcha) + "&captcha=" + JCaptcha.getCaptcha(captcha)
					+ "&INVITE_ZGID=" + group.group(1) + "&G_EMAIL=" + enc(email) + "&G_DIGEST=" + digest;
			assertTrue(body(request("POST", "/iam/register", "_zcsr_tmp=t1", form)).startsWith("showsuccess("));
		}
		// Membership is checked through the in-process group and user APIs.
		assertTrue(Util.GROUPAPI.getGroup(Long.parseLong(group.group(1))).isGroupMember(Util.USERAPI.getUser(with).getZUID()));
		assertFalse(Util.GROUPAPI.getGroup(Long.parseLong(group.group(1))).isGroupMember(Util.USERAPI.getUser(without).getZUID()));
	}

	@Test
	void invitationLinksWithAnUnknownDigestShowTheirPage() throws Exception {
		// An unknown digest on either invitation path gives a page showing INVALID_INVITATION.
		assertTrue(body(request("GET", "/g/nia?DIGEST=none", null, null)).contains("INVALID_INVITATION"));
		assertTrue(body(request("GET", "/oia?DIGEST=none", null, null)).contains("INVALID_INVITATION"));
	}

	private static String sign(KeyPair device, String data) throws Exception {
		// Hashes the data with SHA-1 and encrypts the 20-byte hash with the device's private key
		// under PKCS#1 padding. The result is Base64-encoded for the Signature header, and its
		// public key went to the server at setup.
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, device.getPrivate());
		return Base64.getEncoder().encodeToString(rsa.doFinal(MessageDigest.getInstance("SHA1").digest(data.getBytes(StandardCharsets.UTF_8))));
	}

	/** The TOTP code of the secret for the time step that is steps after the current one. */
	private static String totp(String secret, int steps) throws Exception {
		// The counter is the number of 30-second steps since the epoch plus steps, written as
		// eight big-endian bytes; at 90,000 ms with steps 1 it is 3 + 1 = 4.
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(CodecUtil.BASE32_DECODE(secret), "HmacSHA1"));
		byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000 + steps).array());
		// The low four bits of the last MAC byte pick an offset from 0 to 15. The four bytes
		// there, with the sign bit cleared, are reduced mod 1,000,000 and zero-padded to six
		// digits, so 1234 gives 001234.
		int o = h[h.length - 1] & 15;
		return String.format("%06d", (java.nio.ByteBuffer.wrap(h, o, 4).getInt() & 0x7fffffff) % 1000000);
	}

	@Test
	void aOneAuthDeviceTurnsTOTPOnAndSignInAsksForTheCode() throws Exception {
		String email = newUser("cal");
		// The device calls name the user by this ZUID and sign it.
		String zuid = String.valueOf(Util.USERAPI.getUser(email).getZUID());
		KeyPair device = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		String session = signIn(email, PASSWORD);
		// The device's public key is sent as Base64 of its encoded form, beside its token dev1.
		String setup = "appid=oneauth&apnsmode=dev&devicetype=1&devicetoken=dev1&osversion=14&deviceinfo=Phone&devicename=UGhvbmU%3D&publickey=" + enc(Base64.getEncoder().encodeToString(device.getPublic().getEncoded()));
		assertTrue(body(request("POST", "/tfapref/mfa/setup", session, setup)).contains("\"status\":\"success\""));
		// The secret request is signed over the ZUID; the answer holds the Base32 secret and a
		// token that the verify step sends back.
		JSONObject key = new JSONObject(body(request("POST", "/device/totp/secret", session, "ZUID=" + zuid + "&devicetoken=dev1", "Signature", sign(device, zuid))));
		String secret = key.getString("secretkey");
		// The code of the current time step proves the app holds the secret.
		String verify = "ZUID=" + zuid + "&devicetoken=dev1&code=" + totp(secret, 0) + "&token=" + enc(key.getString("token"));
		assertEquals("{\"status\":\"success\"}", body(request("POST", "/device/totp/verify", session, verify, "Signature", sign(device, zuid))));
		String activate = "ZUID=" + zuid + "&mode=5&devicetoken=dev1&password=" + enc(PASSWORD);
		// Activation goes without a session and is signed over the ZUID followed by the mode, 5.
		assertEquals("{\"status\":\"success\"}", body(request("POST", "/tfapref/mfa/activate", null, activate, "Signature", sign(device, zuid + "5"))));
		// The mail announcing the change names the primary device.
		assertEquals("Phone", mailed(email, "is now on for your account. Primary device: (\\w+)"));

		HttpURLConnection signin = request("POST", "/signin/auth", "_zcsr_tmp=t1", "LOGIN_ID=" + enc(email) + "&PASSWORD=" + enc(PASSWORD) + "&zcsrf_token=t1");
		String temp = cookies(signin);
		// Sign-in now answers with a switch to /tfa/auth, its slashes escaped as \x2F; the cookies
		// it set are the ones the tfa pages are called with.
		assertTrue(body(signin).startsWith("switchto('\\x2Ftfa\\x2Fauth"));
		assertTrue(body(request("GET", "/tfa/auth", temp, null)).contains("action=\"/tfa/verify\""));
		// The next step's code is the right one, and the wrong code sent first is 000000, or
		// 000001 when the right code happens to be 000000.
		assertEquals("invalid_code", body(request("POST", "/tfa/verify", temp, "code=" + (totp(secret, 1).equals("000000") ? "000001" : "000000"))));
		HttpURLConnection verified = request("POST", "/tfa/verify", temp, "code=" + totp(secret, 1));
		String session2 = cookies(verified);
		// A passing code sets the full session cookie _iamadt.
		assertTrue(session2.contains("_iamadt="), body(verified));
		String backup = "backup." + email;
		// The save request sends the backup codes to the given address; twelve-character codes are
		// matched in the list, and the user's own mailbox gets a notice naming that address.
		assertEquals("success", body(request("POST", "/tfapref/savetext", session2, "savepref=3&email=" + enc(backup) + "&pass=" + enc(PASSWORD))));
		assertNotNull(mailed(backup, "<li>(\\w{12})</li>"));
		assertEquals(backup, mailed(email, "were sent to ([^<]+)\\.</p>"));
		// the setup is in the MFA audit; the device turns TFA off for her, who has no phone, and the next sign-in asks no code
		assertTrue(AccountsRESTApiTest.rows("SELECT COUNT(*) FROM IAMMFAAuditTemplate WHERE ZUID = ?", 1, zuid) > 0);
		// Deactivation goes without a session and is signed over the ZUID alone.
		assertEquals("{\"status\":\"success\"}", body(request("POST", "/device/tfapref/deactivate", null, "ZUID=" + zuid + "&devicetoken=dev1&password=" + enc(PASSWORD), "Signature", sign(device, zuid))));
		// With TFA off, sign-in answers showsuccess( at once instead of switching to /tfa/auth.
		assertTrue(body(request("POST", "/signin/auth", "_zcsr_tmp=t1", "LOGIN_ID=" + enc(email) + "&PASSWORD=" + enc(PASSWORD) + "&zcsrf_token=t1")).startsWith("showsuccess("));
	}

	@Test
	void aSignedInUserTurnsTheDevicesMFAOnWithHerPassword() throws Exception {
		String email = newUser("max"), session = signIn(email, PASSWORD);
		KeyPair device = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		String setup = "appid=oneauth&apnsmode=dev&devicetype=1&devicetoken=dev2&osversion=14&deviceinfo=Phone&devicename=UGhvbmU%3D&publickey=" + enc(Base64.getEncoder().encodeToString(device.getPublic().getEncoded()));
		assertTrue(body(request("POST", "/tfapref/mfa/setup", session, setup)).contains("\"status\":\"success\""));
		String wrong = new JSONObject().put("status", "error").put("cause", "invalid_password").put("message", "Wrong password").toString();
		// With a session the activation needs no Signature header, only the password; a wrong one
		// gives the invalid_password error.
		assertEquals(wrong, body(request("POST", "/tfapref/mfa/activate", session, "mode=5&devicetoken=dev2&password=wrong")));
		assertEquals("{\"status\":\"success\"}", body(request("POST", "/tfapref/mfa/activate", session, "mode=5&devicetoken=dev2&password=" + enc(PASSWORD))));
	}

	@Test
	void aPhoneIsAddedAndVerifiedWithTheCodeSentToIt() throws Exception {
		String email = newUser("dan");
		String session = signIn(email, PASSWORD);
		assertEquals("success", body(request("POST", "/p/setup", session, "mobile=2015550123&countrycode=US&verifytype=1")));
		User user = Util.USERAPI.getUser(email);
		// The code sent to the phone is read back from the user's mobile record through the
		// in-process API.
		String code = Accounts.getUserMobileURI(user.getZaid(), user.getZUID(), "2015550123").GET().getVerificationCode();
		// A wrong code is refused, and the right one then marks the number verified.
		assertEquals("invalid_code", body(request("POST", "/p/verify", session, "mobile=2015550123&code=1&password=" + enc(PASSWORD))));
		assertEquals("success", body(request("POST", "/p/verify", session, "mobile=2015550123&code=" + code + "&password=" + enc(PASSWORD))));
		assertTrue(Accounts.getUserMobileURI(user.getZaid(), user.getZUID(), "2015550123").GET().getIsVerified());
		// the signed-in user's change is audited under the user
		boolean audited = false;
		// The audit row may appear later, so the count is polled up to 50 times 100 ms apart, five
		// seconds in all.
		for (int i = 0; i < 50 && !audited; i++) {
			Thread.sleep(100);
			try (Connection con = new DataSourceBean().getConnection(); PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM IAMResourceAuditTemplate WHERE RESOURCE_TYPE = 'usermobile' AND ZUID = ?")) {
				ps.setString(1, String.valueOf(user.getZUID()));
				try (ResultSet rs = ps.executeQuery()) {
					audited = rs.next() && rs.getInt(1) > 0;
				}
			}
		}
		assertTrue(audited);
	}

	@Test
	void anAddressIsVerifiedWithItsCodeAfterASecondIsAdded() throws Exception {
		String email = newUser("fay");
		// The CSRF cookie is added to the session cookies because these calls post zcsrf_token=t1.
		String session = signIn(email, PASSWORD) + "; _zcsr_tmp=t1";
		String first = "first." + email, second = "second." + email;
		assertTrue(body(request("POST", "/setup/email/otp/send", session, "zcsrf_token=t1&email=" + enc(first))).contains("\"status\":\"success\""));
		// The code is taken from the mail's HTML element whose id holds code.
		String code = mailed(first, "id=\\W*code\\W*>(\\w+)<");
		assertTrue(body(request("POST", "/setup/email/otp/send", session, "zcsrf_token=t1&email=" + enc(second))).contains("\"status\":\"success\""));
		// the first address's pending code is kept beside the second's
		assertTrue(body(request("POST", "/setup/email/otp/verify", session, "zcsrf_token=t1&email=" + enc(first) + "&otp=" + code)).contains("\"status\":\"success\""));
	}

	private static boolean valid(String authtoken, long zuid) {
		// Validates the token for the AaaServer scope apiscope as seen from the loopback address;
		// an IAMException and a null result both count as invalid, so a deleted token gives false.
		try {
			return Util.AUTHAPI.validateISC(authtoken, zuid, "AaaServer", "apiscope", false, "127.0.0.1", null) != null;
		} catch (IAMException refused) {
			return false;
		}
	}

	@Test
	void anAPIAuthTokenIsMadeForAScopeValidatesAndIsDeleted() throws Exception {
		String email = newUser("eve");
		long zuid = Util.USERAPI.getUser(email).getZUID();
		// The token is made without a session, from the email, password, scope and a display name;
		// its value follows AUTHTOKEN= as hex.
		String made = body(request("POST", "/apiauthtoken/nb/create", null, "EMAIL_ID=" + enc(email) + "&PASSWORD=" + enc(PASSWORD) + "&SCOPE=AaaServer/apiscope&DISPLAY_NAME=tool"));
		Matcher token = Pattern.compile("AUTHTOKEN=([0-9a-f]+)").matcher(made);
		assertTrue(token.find(), made);
		assertTrue(valid(token.group(1), zuid));
		// RESULT=TRUE confirms the deletion, and validation fails afterwards.
		assertTrue(body(request("POST", "/apiauthtoken/delete", null, "AUTHTOKEN=" + token.group(1))).contains("RESULT=TRUE"));
		assertFalse(valid(token.group(1), zuid));
	}

	@Test
	void aNameIsReservedFromTheLoopbackAddressAndFreedAgain() throws Exception {
		String name = "reserved" + System.currentTimeMillis();
		// The first reservation gives RESULT=TRUE and a second one of the same name gives
		// RESULT=FALSE; unreserve then frees it.
		assertTrue(body(request("POST", "/reserve", null, "username=" + name)).contains("RESULT=TRUE"));
		assertTrue(body(request("POST", "/reserve", null, "username=" + name)).contains("RESULT=FALSE"));
		assertTrue(body(request("POST", "/unreserve", null, "username=" + name)).contains("RESULT=TRUE"));
	}

	/** The control URL's message thread reset answers from the loopback address like its other requests. */
	@Test
	void theControlURLResetsTheMessageThread() throws Exception {
		HttpURLConnection reset = request("GET", "/internal/iamcontrolurl?resetrmh=true", null, null);
		assertEquals(200, reset.getResponseCode());
		assertTrue(body(reset).startsWith("true"));
	}

	@Test
	void supportAdminIsForUsersWithItsRole() throws Exception {
		// Without a session the filter redirects to sign-in, with the page as serviceurl.
		HttpURLConnection anonymous = request("GET", "/supportadmin", null, null);
		assertEquals(302, anonymous.getResponseCode());
		assertTrue(anonymous.getHeaderField("Location").contains("/signin?serviceurl="));
		String email = newUser("fay");
		// A signed-in user without the role gets 403.
		assertEquals(403, request("GET", "/supportadmin", signIn(email, PASSWORD), null).getResponseCode());
		grant(email, "71", "IAMSupportAdmin");
		// A sign-in made after the grant reaches the page with 200.
		assertEquals(200, request("GET", "/supportadmin", signIn(email, PASSWORD), null).getResponseCode());
		// an email asked to be primary stays primary
		String admin = signIn(email, PASSWORD), form = "email=" + enc(email) + "&pwd=" + enc(PASSWORD);
		// prim=1 asks for the address to be primary, and the fetch then reports PRIMARY as 1.
		assertEquals("SUCCESS", body(request("POST", "/support/email/update", admin, form + "&type=update&prim=1")).trim());
		assertTrue(body(request("POST", "/support/email/fetch", admin, form)).contains("\"PRIMARY\":1"));
	}

	/** The server's system role (a numeric id, as the ticket's role names are looked up by) granted to the user. */
	private static void grant(String email, String roleId, String role) throws Exception {
		// The system role is created only when the lookup by id returns null, and the roles cache
		// is cleared so the new role is found; the user is added to the role's holders on every
		// call.
		if (AppResource.getAppSystemRoleURI("AaaServer", roleId).GET() == null) {
			AppResource.getAppSystemRoleURI("AaaServer").POST(AppResourceProto.App.AppSystemRole.newBuilder().setRoleId(roleId).setSystemRoleName(role).build());
			ProtoUtil.clearRolesCache();
		}
		String zuid = String.valueOf(Util.USERAPI.getUser(email).getZUID());
		AppResource.getUserSystemRolesURI("AaaServer", roleId).POST(AppResourceProto.App.AppSystemRole.UserSystemRoles.newBuilder().setZuid(zuid).build());
	}

	@Test
	void anAdministratorAddsAPartner() throws Exception {
		String email = newUser("pia");
		grant(email, "72", "IAMAdmininistrator");
		// The current time keeps the partner domain unique across runs.
		String form = "type=add&partner_domain=pia" + System.currentTimeMillis() + ".example&partner_name=Pia&partner_status=true&partner_emailid=" + enc(email);
		assertEquals("success", body(request("POST", "/partner", signIn(email, PASSWORD), form)).trim());
	}

	private static String addUserName(String email, String name) throws Exception {
		String captcha = JCaptcha.getCaptchaDigest();
		// uname is sent unencoded; the names used here are letters and digits, so they need no
		// encoding.
		return body(request("POST", "/addzohoid", signIn(email, PASSWORD), "uname=" + name + "&cdigest=" + enc(captcha) + "&captcha=" + JCaptcha.getCaptcha(captcha))).trim();
	}

	/** A user name is had once: added, it is taken for the next user and signs its user in. */
	@Test
	void aUserNameIsTakenOnceAndSignsIn() throws Exception {
		String name = "kim" + System.currentTimeMillis();
		assertEquals("success", addUserName(newUser("kim"), name));
		// checkusername answers true once the name is taken.
		assertEquals("true", body(request("POST", "/register/checkusername", "_zcsr_tmp=t1", "LOGIN_ID=" + name + "&zcsrf_token=t1")).trim());
		// A second user asking for the same name gets error_occured.
		assertEquals("error_occured", addUserName(newUser("lou"), name));
		// The name works as a login id, and signing in with it sets _iamadt.
		assertTrue(signIn(name, PASSWORD).contains("_iamadt="));
	}

	/** The IAM filter's own URLs go to this server (iam.server.url of the on-premise settings), not to an /iam context. */
	@Test
	void theIAMFilterURLsGoToThisServer() throws Exception {
		HttpURLConnection account = request("GET", "/IAMMyAccount", null, null);
		assertEquals(302, account.getResponseCode());
		// The Location is the server URL from the on-premise settings loaded at start.
		assertEquals("http://127.0.0.1:8080", account.getHeaderField("Location"));
	}

	/** An unconfirmed user's sign-in leads to the unconfirmed page, whose link resends the confirmation mail. */
	@Test
	void theUnconfirmedPageResendsTheConfirmationMail() throws Exception {
		String email = register("uli");
		// The user is registered but not confirmed, so sign-in answers with the unconfirmed page's
		// address instead of a session.
		String next = body(request("POST", "/signin/auth", "_zcsr_tmp=t1", "LOGIN_ID=" + enc(email) + "&PASSWORD=" + enc(PASSWORD) + "&zcsrf_token=t1&is_ajax=true"));
		// The user id follows user\x3D, the escaped form of user=, and is lowercase hex.
		Matcher user = Pattern.compile("unconfirmed.*user\\\\x3D([0-9a-f]+)").matcher(next);
		assertTrue(user.find(), next);
		// action=mail on /unconfirmed with that id resends the confirmation mail and answers
		// SUCCESS.
		assertEquals("SUCCESS", body(request("POST", "/unconfirmed", null, "action=mail&servicename=AaaServer&user=" + user.group(1))).trim());
	}
}
