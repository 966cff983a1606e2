package examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.mfw.Starter;
import com.zoho.accounts.onpremise.AccountsService;
import com.zoho.accounts.onpremise.OnPremiseAccountsSetup;
import com.zoho.payments.PaymentsServer;

/** The examples of the service-side libraries, called through the accounts web application as their callers call them. */
class ServiceLibraryExamplesTest {

	private static PaymentsServer payments;

	@BeforeAll
	static void start() throws Exception {
		payments = new PaymentsServer(0);
		System.setProperty("weburl.ZohoPayments", "http://127.0.0.1:" + payments.getPort());
		System.setProperty("accounts.setup.class", OnPremiseAccountsSetup.class.getName());
		// server.home is the canonical path of the current working folder.
		System.setProperty("server.home", new File(".").getCanonicalPath());
		Starter.main(new String[] { AccountsService.class.getName() });
		// persistence.db.url overrides the default local MariaDB database "security", which is
		// opened with user and password "security".
		try (Connection con = DriverManager.getConnection(System.getProperty("persistence.db.url", "jdbc:mariadb://127.0.0.1:3306/security"), "security", "security"); Statement st = con.createStatement()) {
			// Removes every "--" to the end of its line, then splits the script at each ';'. The
			// script therefore must not hold either sequence inside a literal.
			for (String sql : new String(Files.readAllBytes(Paths.get("examples/zohoone/zohandler_secret.sql")), StandardCharsets.UTF_8).replaceAll("--.*", "").split(";")) {
				// Pieces that are only whitespace, such as the text after the last ';', are
				// skipped.
				if (!sql.isBlank()) {
					st.executeUpdate(sql);
				}
			}
		}
	}

	@AfterAll
	static void stop() {
		payments.stop();
	}

	private static String post(String path, String contentType, String body) throws Exception {
		// Starter.getWebPort() gives the port the started application listens on.
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + Starter.getWebPort() + path).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", contentType);
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// Any status other than 200 fails the test before the body is read.
		assertEquals(200, con.getResponseCode());
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Takes names and values alternately, and URL-encodes only the values. For example,
	 * form("mode", "add", "zId", "5001") gives "mode=add&zId=5001"; an odd count throws at pairs[i
	 * + 1].
	 */
	private static String form(String... pairs) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		return form.toString();
	}

	private static JSONObject store(String... pairs) throws Exception {
		String answer = post("/store/subscription", "application/x-www-form-urlencoded", form(pairs));
		// An empty answer, as for an unknown mode, becomes null.
		return answer.isEmpty() ? null : new JSONObject(answer);
	}

	/** A call of ZohoOne to the service, allowed without a user by its encrypted request properties. */
	private static JSONObject zohoOne(String action, String operation, long zid, JSONObject data, boolean unauthCall) throws Exception {
		JSONObject call = new JSONObject().put("action", action).put("operation", operation).put("zid", String.valueOf(zid)).put("data", data);
		if (unauthCall) {
			// req_props holds {"unauth_call":true} encrypted under the key name
			// "zohandler_secret", which lets the call through without a user.
			call.put("req_props", CryptoUtil.encrypt("zohandler_secret", "{\"unauth_call\":true}"));
		}
		// The whole call goes as the single form field "data".
		return new JSONObject(post("/_zohoone_/zohandler", "application/x-www-form-urlencoded", form("data", call.toString())));
	}

	@Test
	void storeKeepsTheSubscriptionsItIsGivenAndAsksThePaymentsServerForPrivileges() throws Exception {
		assertEquals("success", store("mode", "addSubscription", "zId", "5001", "json", "{\"serviceid\":3001,\"plan\":\"standard\"}").getString("result"));
		assertEquals("standard", store("mode", "getServiceSubscriptionInfo", "zId", "5001", "serviceid", "3001").getJSONObject("subscription").getString("plan"));
		assertFalse(store("mode", "userPrivilege", "zuid", "7001", "serviceid", "3001").getBoolean("paid"));
		payments.setPaid("7001", "3001");
		assertTrue(store("mode", "userPrivilege", "zuid", "7001", "serviceid", "3001").getBoolean("paid"));
		assertEquals("success", store("mode", "cancelSubscription", "zId", "5001", "json", "{\"serviceid\":3001}").getString("result"));
		// After cancelling, the subscription lookup answers "failure".
		assertEquals("failure", store("mode", "getServiceSubscriptionInfo", "zId", "5001", "serviceid", "3001").getString("result"));
		assertEquals(null, store("mode", "noSuchMode"));
	}

	@Test
	void zohoOneCreatesAnAccountWithMembersAndChangesAMembersStatus() throws Exception {
		JSONObject account = new JSONObject().put("accounts", new JSONObject("{\"display_name\":\"Acme\",\"admins\":[{\"zuid\":7101}],\"members\":[{\"zuid\":7102}]}"));
		// Without req_props the call is refused with UNAUTHORIZED; the same call with req_props
		// creates the account.
		assertEquals("UNAUTHORIZED", zohoOne("appaccount", "create", -1, account, false).getString("error_code"));
		JSONObject created = zohoOne("appaccount", "create", -1, account, true);
		assertTrue(created.getBoolean("result"));
		long zid = created.getLong("zid");
		assertTrue(zohoOne("member_status", "delete", zid, new JSONObject().put("members", new JSONArray().put(7102)), true).getBoolean("result"));
		// Members come back in the order asked, so index 0 is admin 7101, still active, and index
		// 1 is 7102, whose status was just deleted.
		JSONArray members = zohoOne("members_info", "read", zid, new JSONObject().put("members_info", new JSONArray().put(7101).put(7102)), true).getJSONArray("data");
		assertTrue(members.getJSONObject(0).getBoolean("active"));
		assertFalse(members.getJSONObject(1).getBoolean("active"));
	}

	@Test
	void platformCallsTheSolutionHandlerThroughTheSolutionFilter() throws Exception {
		// Both platform actions share this org fragment. The account action answers with the zaid
		// it was given, and the member action echoes the members it was given.
		String org = "\"org\":{\"zaid\":6001}";
		assertEquals(6001, new JSONObject(post("/_platform_/vshandler", "application/x-www-form-urlencoded", form("actionParams", "{\"action\":\"account\"," + org + ",\"data\":{\"display_name\":\"Acme\"}}"))).getLong("zaid"));
		JSONObject members = new JSONObject(post("/_platform_/vshandler", "application/x-www-form-urlencoded", form("actionParams", "{\"action\":\"member\"," + org + ",\"data\":{\"members\":[{\"zuid\":7201}]}}")));
		assertEquals(7201, members.getJSONArray("members").getJSONObject(0).getLong("zuid"));
	}

	@Test
	void eDiscoveryLooksUpWhatTheServiceKeepsOfItsUsers() throws Exception {
		long zid = zohoOne("appaccount", "create", -1, new JSONObject().put("accounts", new JSONObject("{\"display_name\":\"Legal\",\"members\":[{\"zuid\":7301}]}")), true).getLong("zid");
		// The zids travel as JSON text holding an array. The answer maps each zuid to the accounts
		// it belongs to: 7301 to the one just created, and 7302 to an empty array.
		JSONObject answer = new JSONObject(post("/ediscovery/legal/7301/lookup", "application/json", "{\"zids\":\"[7301,7302]\"}"));
		assertEquals("success", answer.getString("status"));
		assertEquals(zid, answer.getJSONObject("message").getJSONArray("7301").getJSONObject(0).getLong("zid"));
		assertEquals(0, answer.getJSONObject("message").getJSONArray("7302").length());
	}
}
