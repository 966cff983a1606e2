package com.zoho.resource.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto.Account;
import com.zoho.accounts.AccountsProto.Account.Group;
import com.zoho.accounts.onpremise.IAMServletsWebAppTest;
import com.zoho.resource.Criteria;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** RESTServlet, in the web application of the Accounts context, answers with the resources stored in MariaDB. */
class RESTServletTest {

	/** The accounts and users are written with the ids they are given, as install data is (no id is generated). */
	@org.junit.jupiter.api.BeforeEach
	void keepGivenIds() {
		com.zoho.accounts.handler.ZIDGenerationHandler.setSuspension(true);
	}

	@org.junit.jupiter.api.AfterEach
	void generateIdsAgain() {
		com.zoho.accounts.handler.ZIDGenerationHandler.setSuspension(false);
	}

	private static Tomcat tomcat;
	/**
	 * The values of catalina.base and catalina.home from before Tomcat started; null when they
	 * were unset, which restore turns into clearing the property.
	 */
	private static String catalinaBase, catalinaHome;

	@BeforeAll
	static void start() throws Exception {
		IAMServletsWebAppTest.start(); // the accounts configuration
		catalinaBase = System.getProperty("catalina.base");
		catalinaHome = System.getProperty("catalina.home");
		tomcat = new Tomcat();
		tomcat.setBaseDir(System.getProperty("java.io.tmpdir"));
		tomcat.setHostname("127.0.0.1");
		// Port 0 lets the system pick a free port; get reads the bound port back from the
		// connector.
		tomcat.setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context context = tomcat.addContext("/accounts", null);
		// Load on startup has the servlet initialized when Tomcat starts rather than on the first
		// request.
		Tomcat.addServlet(context, "rest", new RESTServlet()).setLoadOnStartup(1);
		context.addServletMappingDecoded("/*", "rest");
		tomcat.start();
		RESTService.init(Accounts.CONTEXT);
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		// the embedded Tomcat set these for the whole JVM; a later Tomcat of the same JVM reads its own
		restore("catalina.base", catalinaBase);
		restore("catalina.home", catalinaHome);
		java.lang.reflect.Field source = org.apache.tomcat.util.file.ConfigFileLoader.class.getDeclaredField("source");
		source.setAccessible(true);
		// The loader's static source field is reset by reflection, so it no longer refers to this
		// Tomcat's base.
		source.set(null, null);
	}

	private static void restore(String key, String value) {
		// A null value means the property was absent before the Tomcat started, so it is removed
		// rather than set.
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	private static JSONObject get(String path) throws Exception {
		// The path is appended to the internal REST v1 prefix of the context, on the port the
		// connector bound.
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/accounts/internal/rest/v1/" + path).openConnection();
		// Every call must answer HTTP 200, even for the unknown resource below, whose error is
		// carried in the body.
		assertEquals(200, con.getResponseCode());
		try (InputStream in = con.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void servesTheResourcesWrittenThroughTheirURIs() throws Exception {
		String zaid = "rs" + System.nanoTime();
		Accounts.getAccountURI(zaid).POST(Account.newBuilder().setZaid(zaid).build());
		try {
			Accounts.getGroupURI(zaid).POST(Group.newBuilder().setZgid("5").setGroupName("ops").build());
			JSONObject group = get("account/" + zaid + "/group/5");
			assertEquals(200, group.getInt("httpResponseCode"));
			assertEquals("ops", group.getJSONArray("representation").getJSONObject(0).getString("groupName"));

			Accounts.getGroupURI(zaid).POST(Group.newBuilder().setZgid("6").setGroupName("dev").build());
			Accounts.GroupURI dev = Accounts.getGroupURI(zaid);
			dev.getQueryString().setCriteria(new Criteria("group", "group_name", Criteria.Comparator.EQUALS, "dev"));
			// The URI's query string, criteria included, is sent as the HTTP query, so the servlet
			// filters as a local GETS would.
			JSONArray found = get("account/" + zaid + "/group?" + dev.getQueryString()).getJSONArray("representation");
			assertEquals(1, found.length());
			assertEquals("6", found.getJSONObject(0).getString("zgid"));

			JSONObject unknown = get("nosuchresource/1");
			assertEquals("R101", unknown.getString("errorCode"));
		} finally {
			Accounts.getAccountURI(zaid).DELETE();
		}
	}
}
