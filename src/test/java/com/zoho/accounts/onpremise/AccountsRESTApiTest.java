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
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import com.adventnet.mfw.Starter;

/**
 * The REST API through the accounts web application, on a database of its own that the start installs (so this class
 * runs first: the services and the container stay up for the JVM; the later tests get their database back).
 */
@Order(1)
class AccountsRESTApiTest {

	private static String database;

	@BeforeAll
	static void startOnANewDatabase() throws Exception {
		database = System.getProperty("persistence.db.url");
		try (Connection con = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "security", "security"); Statement st = con.createStatement()) {
			st.executeUpdate("DROP DATABASE IF EXISTS security_restapi");
			st.executeUpdate("CREATE DATABASE security_restapi");
		}
		System.setProperty("persistence.db.url", "jdbc:mariadb://127.0.0.1:3306/security_restapi");
		File home = new File(".").getCanonicalFile();
		System.setProperty("accounts.setup.class", OnPremiseAccountsSetup.class.getName());
		System.setProperty("server.home", home.getPath());
		Starter.main(new String[] { AccountsService.class.getName() });
		// this server's sign-up asks no captcha (an on-premise setting)
		File settings = File.createTempFile("onpremise", ".yml");
		Files.write(settings.toPath(), "aaaserver:\n  system.configurations:\n    za.signup.captcha.required: \"false\"\n".getBytes(StandardCharsets.UTF_8));
		AccountsService.updateDB(settings.getPath());
	}

	/** The later tests of the JVM go back to the database they name. */
	@AfterAll
	static void backToTheirDatabase() {
		if (database == null) {
			System.clearProperty("persistence.db.url");
		} else {
			System.setProperty("persistence.db.url", database);
		}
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
		JSONObject signup = json(call("POST", "/webclient/v1/register", null,
				"{\"register\":{\"email\":\"clara.m@example.org\",\"password\":\"Birch#Lake93\",\"firstname\":\"Clara\",\"lastname\":\"Moss\"}}"));
		assertEquals("SIGNUP201", signup.getString("code"), signup::toString);

		JSONObject lookup = json(call("POST", "/signin/v2/lookup/clara.m@example.org?mode=primary", null, "{}")).getJSONObject("lookup");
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
		assertEquals("clara.m@example.org", user.getJSONObject("user").getJSONObject("User").getString("primary_email"));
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
