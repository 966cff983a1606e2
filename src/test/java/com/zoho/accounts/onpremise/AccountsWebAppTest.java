/*
 * Starts the accounts service and sends real HTTP requests to its web port: a URL with a rule must
 * answer 200 with its JSON, one without a rule 403 with URL_RULE_NOT_CONFIGURED.
 */
package com.zoho.accounts.onpremise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.mfw.Starter;

/** The accounts start serves the web application of webapps/iam: a request goes through the whole filter chain. */
class AccountsWebAppTest {

	/**
	 * Each call opens a new connection to the loopback address on the port Starter reports; the
	 * request goes out when the response is first read.
	 */
	private static HttpURLConnection request(String method, String path) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + Starter.getWebPort() + path).openConnection();
		con.setRequestMethod(method);
		return con;
	}

	private static String body(InputStream in) throws Exception {
		try (InputStream i = in) {
			return new String(i.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void aRuledURLReachesItsHandlerAndOneWithoutARuleIsRefused() throws Exception {
		File home = new File(".").getCanonicalFile();
		System.setProperty("accounts.setup.class", OnPremiseAccountsSetup.class.getName());
		System.setProperty("server.home", home.getPath());
		Starter.main(new String[] { AccountsService.class.getName() });

		HttpURLConnection dcpolicy = request("POST", "/webclient/v1/dcpolicy");
		assertEquals(200, dcpolicy.getResponseCode());
		JSONObject answer = new JSONObject(body(dcpolicy.getInputStream()));
		assertEquals("dcpolicy", answer.getString("resource_name"));
		assertEquals("success", answer.getString("message"));

		HttpURLConnection unruled = request("GET", "/webclient/v1/norule");
		// For a 403 the body comes from getErrorStream, since HttpURLConnection's getInputStream
		// throws for error codes.
		assertEquals(403, unruled.getResponseCode());
		assertTrue(body(unruled.getErrorStream()).contains("URL_RULE_NOT_CONFIGURED"));
	}
}
