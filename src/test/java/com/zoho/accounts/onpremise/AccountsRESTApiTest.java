package com.zoho.accounts.onpremise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.mfw.Starter;

/** The REST API through the accounts web application, on the database that the JVM's one start installs. */
class AccountsRESTApiTest {

	@BeforeAll
	static void start() throws Exception {
		try {
			Starter.getWebPort();
		} catch (NullPointerException notStarted) {
			System.setProperty("accounts.setup.class", OnPremiseAccountsSetup.class.getName());
			System.setProperty("server.home", new File(".").getCanonicalPath());
			Starter.main(new String[] { AccountsService.class.getName() });
		}
		// this server's sign-up asks no captcha (an on-premise setting)
		File settings = File.createTempFile("onpremise", ".yml");
		Files.write(settings.toPath(), "aaaserver:\n  system.configurations:\n    za.signup.captcha.required: \"false\"\n".getBytes(StandardCharsets.UTF_8));
		AccountsService.updateDB(settings.getPath());
	}

	private static HttpURLConnection call(String method, String path, String cookies, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + Starter.getWebPort() + path).openConnection();
		con.setRequestMethod(method);
		if (cookies != null) {
			con.setRequestProperty("Cookie", cookies);
		}
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		return con;
	}

	private static JSONObject json(HttpURLConnection con) throws Exception {
		try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void aNewUserSignsUpSignsInAndReadsHerself() throws Exception {
		String email = "clara.m" + System.nanoTime() + "@example.org";
		JSONObject signup = json(call("POST", "/webclient/v1/register", null,
				"{\"register\":{\"email\":\"" + email + "\",\"password\":\"Birch#Lake93\",\"firstname\":\"Clara\",\"lastname\":\"Moss\"}}"));
		assertEquals("SIGNUP201", signup.getString("code"), signup::toString);

		JSONObject lookup = json(call("POST", "/signin/v2/lookup/" + email + "?mode=primary", null, "{}")).getJSONObject("lookup");
		String zuid = lookup.getString("identifier");
		assertEquals(signup.getJSONObject("register").getString("zuid"), zuid);
		String auth = "/signin/v2/primaryauth/" + zuid + "/passwordauth?digest=" + lookup.getString("digest");

		JSONObject wrong = json(call("POST", auth, null, "{\"passwordauth\":{\"password\":\"Birch#Lake94\"}}"));
		assertEquals("IN102", wrong.getJSONArray("errors").getJSONObject(0).getString("code"));

		HttpURLConnection signin = call("POST", auth, null, "{\"passwordauth\":{\"password\":\"Birch#Lake93\"}}");
		assertEquals(200, signin.getResponseCode());
		List<String> cookies = new ArrayList<String>();
		for (String c : signin.getHeaderFields().get("Set-Cookie")) {
			cookies.add(c.substring(0, c.indexOf(';')));
		}

		JSONObject user = json(call("GET", "/webclient/v1/account/self/user/self", String.join("; ", cookies), null));
		assertEquals("Clara", user.getJSONObject("user").getJSONObject("User").getString("first_name"));
		assertEquals(email, user.getJSONObject("user").getJSONObject("User").getString("primary_email"));
	}

	@Test
	void aUserResourceIsRefusedWithoutASession() throws Exception {
		HttpURLConnection read = call("GET", "/webclient/v1/account/self/user/self", null, null);
		assertEquals(403, read.getResponseCode());
		try (InputStream in = read.getErrorStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("AUTHENTICATION_FAILED"));
		}
	}
}
