package com.zoho.accounts.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.mfw.Starter;
import com.zoho.accounts.onpremise.AccountsService;
import com.zoho.accounts.onpremise.OnPremiseAccountsSetup;

/** The Struts actions of the accounts web application, reached over HTTP through the whole filter chain. */
class StrutsActionsTest {

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("accounts.setup.class", OnPremiseAccountsSetup.class.getName());
		System.setProperty("server.home", new File(".").getCanonicalPath());
		System.setProperty("onpremise.conf.dir", "conf");
		Starter.main(new String[] { AccountsService.class.getName() });
	}

	static HttpURLConnection request(String method, String path, String form) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + Starter.getWebPort() + path).openConnection();
		con.setRequestMethod(method);
		con.setInstanceFollowRedirects(false);
		con.setRequestProperty("Referer", "http://127.0.0.1:" + Starter.getWebPort() + "/");
		if (form != null) {
			con.setDoOutput(true);
			con.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		return con;
	}

	static String body(HttpURLConnection con) throws Exception {
		try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void thunderbirdGetsTheMailServersOfTheUsersDomain() throws Exception {
		String digest = URLEncoder.encode("carol@example.net:s3cret", "UTF-8") + "##Z##" + System.currentTimeMillis();
		HttpURLConnection con = request("GET", "/accounts/mozth?digest=" + URLEncoder.encode(digest, "UTF-8"), null);
		String xml = body(con);
		assertEquals(200, con.getResponseCode());
		assertTrue(xml.contains("<hostname>imap.example.net</hostname>") && xml.contains("<username>carol@example.net</username>"), xml);
		assertEquals(400, request("GET", "/accounts/mozth?digest=" + URLEncoder.encode(digest.replaceAll("\\d+$", "1000"), "UTF-8"), null).getResponseCode());
	}

	@Test
	void internalActionRunsFromTheLoopbackAddress() throws Exception {
		HttpURLConnection con = request("GET", "/accounts/internal/clearConfigurations", null);
		assertEquals("Configuration Cache cleared !!!", body(con).trim());
	}

	@Test
	void signInPageHoldsTheFormItsPostReads() throws Exception {
		String page = body(request("GET", "/accounts/signin", null));
		assertTrue(page.contains("action=\"/accounts/handlePostRequest?") && page.contains("name=\"password\""), page);
		String error = body(request("POST", "/accounts/handlePostRequest", "username=nobody%40example.net&password=x1&is_ajax=true"));
		assertTrue(error.contains("Wrong email address or password."), error);
	}
}
