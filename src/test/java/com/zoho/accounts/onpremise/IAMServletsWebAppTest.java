package com.zoho.accounts.onpremise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.mfw.Starter;
import com.zoho.accounts.actions.unauth.JCaptcha;

/** The IAM servlets of webapps/iam reached over HTTP through the filter chain. */
class IAMServletsWebAppTest {

	@BeforeAll
	static void start() throws Exception {
		try {
			Starter.getWebPort();
		} catch (NullPointerException notStarted) {
			System.setProperty("accounts.setup.class", OnPremiseAccountsSetup.class.getName());
			System.setProperty("server.home", new File(".").getCanonicalPath());
			Starter.main(new String[] { AccountsService.class.getName() });
		}
	}

	private static HttpURLConnection request(String method, String path, String cookie, String form) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + Starter.getWebPort() + path).openConnection();
		con.setRequestMethod(method);
		con.setInstanceFollowRedirects(false);
		if (cookie != null) {
			con.setRequestProperty("Cookie", cookie);
		}
		if (form != null) {
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		return con;
	}

	private static String body(HttpURLConnection con) throws Exception {
		try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void signInPageOpensAndAnUnknownUserOrAMissingCSRFTokenIsRefused() throws Exception {
		assertTrue(body(request("GET", "/signin", null, null)).contains("action=\"/signin/auth\""));
		String unknown = body(request("POST", "/signin/auth", "_zcsr_tmp=t1", "LOGIN_ID=nobody@example.test&PASSWORD=x&zcsrf_token=t1"));
		assertTrue(unknown.startsWith("showmsg('No account has this email address."), unknown);
		assertTrue(body(request("POST", "/signin/auth", null, "LOGIN_ID=nobody@example.test&PASSWORD=x")).startsWith("showErrorAndReload("));
	}

	@Test
	void forgotPasswordChecksTheCaptchaThenTheEmail() throws Exception {
		String digest = JCaptcha.getCaptchaDigest();
		String text = JCaptcha.getCaptcha(digest);
		assertNotNull(text);
		String form = "email=nobody%40example.test&cdigest=" + URLEncoder.encode(digest, "UTF-8") + "&captcha=";
		assertEquals("invalid_hip", body(request("POST", "/password", null, form + "WRONG")).trim());
		digest = JCaptcha.getCaptchaDigest();
		form = "email=nobody%40example.test&cdigest=" + URLEncoder.encode(digest, "UTF-8") + "&captcha=";
		assertEquals("no_such_email", body(request("POST", "/password", null, form + JCaptcha.getCaptcha(digest))).trim());
	}

	@Test
	void invitationLinksWithAnUnknownDigestShowTheirPage() throws Exception {
		assertTrue(body(request("GET", "/g/nia?DIGEST=none", null, null)).contains("INVALID_INVITATION"));
		assertTrue(body(request("GET", "/oia?DIGEST=none", null, null)).contains("INVALID_INVITATION"));
	}

	@Test
	void supportAdminSendsAnAnonymousCallerToSignIn() throws Exception {
		HttpURLConnection con = request("GET", "/supportadmin", null, null);
		assertEquals(302, con.getResponseCode());
		assertTrue(con.getHeaderField("Location").contains("/signin?serviceurl="));
	}
}
