package com.zoho.accounts.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.mfw.Starter;
import com.zoho.accounts.onpremise.AccountsService;
import com.zoho.accounts.onpremise.OnPremiseAccountsSetup;

/** The accounts servlets of webapps/iam reached over HTTP through the whole filter chain, one job each. */
class AccountsServletsTest {

	static File home;

	@BeforeAll
	static void start() throws Exception {
		home = new File(".").getCanonicalFile();
		System.setProperty("accounts.setup.class", OnPremiseAccountsSetup.class.getName());
		System.setProperty("server.home", home.getPath());
		Starter.main(new String[] { AccountsService.class.getName() });
		// the on-premise settings with the domain whose pages may show this server's photos
		File settings = File.createTempFile("onpremise", ".yml");
		Files.writeString(settings.toPath(), "aaaserver:\n  system.configurations:\n    file.download.allowed.domains: partner.example\n");
		AccountsService.updateDB(settings.getPath());
		com.zoho.accounts.AccountsConfiguration.reinitConfiguration();
	}

	/** The answer to one request: status, a header and the body. */
	record Answer(int status, String location, String type, String body) {
	}

	static Answer request(String method, String path, String referer, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + Starter.getWebPort() + path).openConnection();
		con.setInstanceFollowRedirects(false);
		con.setRequestMethod(method);
		if (referer != null) {
			con.setRequestProperty("Referer", referer);
		}
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			con.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		int status = con.getResponseCode();
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		return new Answer(status, con.getHeaderField("Location"), con.getContentType(), text);
	}

	@Test
	void signUpPageScriptAndSession() throws Exception {
		assertEquals("/accounts/register?servicename=AaaServer", request("GET", "/register?servicename=AaaServer", null, null).location());
		Answer page = request("GET", "/register?newsignup=true&servicename=AaaServer", null, null);
		assertTrue(page.body().contains("action=\"/webclient/v1/register\"") && page.body().contains("/register/script?servicename=AaaServer"), page.body());
		Answer script = request("GET", "/register/script?servicename=AaaServer&mode=21", null, null);
		assertTrue(script.type().startsWith("text/javascript"));
		JSONObject config = new JSONObject(script.body().substring(script.body().indexOf('{'), script.body().indexOf(";\n")));
		assertEquals("AaaServer", config.getString("service_name"));
		assertTrue(config.getBoolean("otp_required") && config.getBoolean("email_required"));
		// a ticket that is no sign-up session's still ends on the sign-in page
		assertTrue(request("GET", "/register/session?ticket=unknown", null, null).location().endsWith("/signin"));
	}

	@Test
	void geodetailsConfigurationsAndTicketChecks() throws Exception {
		JSONObject geo = new JSONObject(request("GET", "/api/public/v1/geodetails?get=countries", null, null).body());
		assertTrue(geo.getJSONArray("COUNTRY").toString().contains("\"ISO2_CODE\":\"us\""), geo.toString());
		assertTrue(request("GET", "/api/public/v1/geodetails?get=timezones&isjs=true", null, null).body().startsWith("var zAccountsGeoinfo = {\"TIMEZONE\":["));
		JSONObject configurations = new JSONObject(request("GET", "/configurations/AaaServer", null, null).body());
		assertEquals("partner.example", configurations.getJSONObject("data").getString("file.download.allowed.domains"));
		assertEquals("error", new JSONObject(request("GET", "/configurations/NoSuchApp", null, null).body()).getString("status"));
		assertEquals("Invalid domain name specified", new JSONObject(request("GET", "/validatetempticket", null, null).body()).getString("message"));
		assertEquals("Invalid Authorization header", new JSONObject(request("GET", "/validaterequest?servicename=AaaServer", null, null).body()).getString("message"));
	}

	@Test
	void photoRefererAndDefaultPhotos() throws Exception {
		assertEquals(404, request("GET", "/photo/r?id=1&t=user&s=thumbnail", "http://elsewhere.example/page", null).status());
		Answer allowed = request("GET", "/photo/r?id=1&t=user&s=thumbnail", "http://partner.example/page", null);
		assertEquals(200, allowed.status());
		assertEquals("image/png", allowed.type());
		assertTrue(allowed.body().startsWith("GIF89a"));
		assertTrue(request("GET", "/static/file?ID=1&fs=thumb", null, null).body().contains("PNG"));
	}

	@Test
	void migrationDataOfAnOrgIsDownloaded() throws Exception {
		File zip = new File(home, "dfs/userdcmigration/userdata/AaaServer/4242.zip");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
			out.putNextEntry(new ZipEntry("users.json"));
			out.write("[]".getBytes(StandardCharsets.UTF_8));
		}
		Answer data = request("GET", "/downloaddcmigrationdata?download_type=userdata&zid=4242", null, null);
		assertEquals("application/zip", data.type());
		assertTrue(data.body().contains("users.json"));
		assertEquals("{\"error\":\"error occured\"}", request("GET", "/downloaddcmigrationdata?download_type=userdata&zid=4343", null, null).body());
	}
}
