/*
 * Drives the accounts web application over real HTTP on the server's web port, after the server is
 * started once and loaded with settings from a temporary YAML file. request sends each call
 * without following redirects and returns status, Location, content type, the cookies set and the
 * body. form and the JSON overload build on request. signUp registers a user and follows the
 * session link to get browser cookies, which later calls send back. Sign-in tests make a fresh RSA
 * key and self-signed certificate, store the certificate in an org's auth domain, and post SAML
 * responses or JWTs signed with that key or with a different one. Every test makes its own users
 * through unique, so all of them can share the one server and database.
 */
package com.zoho.accounts.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.adventnet.mfw.Starter;
import com.zoho.accounts.onpremise.AccountsService;
import com.zoho.accounts.onpremise.OnPremiseAccountsSetup;

/** The accounts servlets of webapps/iam reached over HTTP through the whole filter chain, one job each. */
class AccountsServletsTest {

	/**
	 * Canonical working directory, set in start; the migration test writes its zip under it.
	 */
	static File home;

	@BeforeAll
	static void start() throws Exception {
		home = new File(".").getCanonicalFile();
		System.setProperty("accounts.setup.class", OnPremiseAccountsSetup.class.getName());
		System.setProperty("server.home", home.getPath());
		Starter.main(new String[] { AccountsService.class.getName() });
		// the on-premise settings with the domain whose pages may show this server's photos and the SMS gateway stand-in;
		// no captcha after the many sign-ups that the JVM's tests make from one address
		File settings = File.createTempFile("onpremise", ".yml");
		// The keys are nested under aaaserver and system.configurations by indentation (two
		// spaces, then four), so the spacing inside these strings is significant.
		Files.writeString(settings.toPath(), "aaaserver:\n  system.configurations:\n    file.download.allowed.domains: partner.example\n"
				+ "    za.signup.captcha.required: false\n    signup.captcha.throttle.enable: false\n    enable.telesign: true\n    telesignapi.resturl: http://127.0.0.1:3090\n"
				+ "    telesignapi.restapi.key: c3RhbmQtaW4=\n    phoneid.validation.isrequired: false\n    scheduler.user.timezone.delay: false\n");
		// The file is loaded into the database first and the configuration is reloaded afterwards,
		// so the running server uses the new values; geodetailsAndConfigurations and the photo
		// test depend on this.
		AccountsService.updateDB(settings.getPath());
		com.zoho.accounts.AccountsConfiguration.reinitConfiguration();
	}

	/** The answer to one request: status, a header, the cookies it sets and the body. */
	record Answer(int status, String location, String type, String cookies, String body) {
	}

	/**
	 * Answer.cookies holds only the name=value part of each Set-Cookie, joined by "; ", so it can
	 * be sent back unchanged as a Cookie header.
	 */
	static Answer request(String method, String path, Map<String, String> headers, String contentType, byte[] body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + Starter.getWebPort() + path).openConnection();
		// Redirects are not followed, so a 302's Location and the cookies it sets stay visible to
		// the caller.
		con.setInstanceFollowRedirects(false);
		con.setRequestMethod(method);
		headers.forEach(con::setRequestProperty);
		if (body != null) {
			con.setDoOutput(true);
			// The content type is set before getOutputStream, because headers can't change once
			// the body starts being written.
			con.setRequestProperty("Content-Type", contentType);
			con.getOutputStream().write(body);
		}
		int status = con.getResponseCode();
		// Bodies of 4xx and 5xx answers come from the error stream, which can be null; in that
		// case the body is the empty string.
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		// ISO-8859-1 maps each byte to one char, so binary bodies (PNG, GIF, ZIP) can be turned
		// back into their exact bytes with getBytes(ISO_8859_1), as the photo test does.
		String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		List<String> cookies = new ArrayList<String>();
		for (String c : con.getHeaderFields().getOrDefault("Set-Cookie", Collections.emptyList())) {
			// Everything from the first ';' on (path, expiry, flags) is dropped, leaving
			// name=value.
			cookies.add(c.substring(0, c.indexOf(';')));
		}
		return new Answer(status, con.getHeaderField("Location"), con.getContentType(), String.join("; ", cookies), text);
	}

	/**
	 * Posts JSON with an optional Referer header; a null body sends no body.
	 */
	static Answer request(String method, String path, String referer, String body) throws Exception {
		return request(method, path, referer == null ? Map.of() : Map.of("Referer", referer), "application/json",
				body == null ? null : body.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * pairs alternate name, value. Only the values are URL-encoded, e.g. ("otp", "12 3", "mobile",
	 * "2015512345") gives "otp=12+3&mobile=2015512345". An odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static Answer form(String path, String cookies, String... pairs) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		}
		return request("POST", path, cookies == null ? Map.of() : Map.of("Cookie", cookies), "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A new user signed up over the REST API; a browser without the sign-up test cookie gets the session through /register/session. */
	static String[] signUp(String email, String accountType) throws Exception {
		JSONObject register = new JSONObject(request("POST", "/webclient/v1/register", null, new JSONObject().put("register", new JSONObject()
				.put("firstname", "Test").put("lastname", "User").put("email", email).put("password", "Birch#Lake93").put("accountType", accountType)).toString()).body()).getJSONObject("register");
		// The redirect URL is cut from "/register/session" onwards, so the follow-up request goes
		// to this server through a relative path.
		String session = register.getString("redirecturl").substring(register.getString("redirecturl").indexOf("/register/session"));
		Answer signedIn = request("GET", session, null, null);
		// Returns { zaid, zuid, cookies }, and the cookies are the ones set by the session
		// redirect.
		assertTrue(signedIn.location().endsWith("/signin?servicename=AaaServer"), signedIn::toString);
		return new String[] { register.getString("zaid"), register.getString("zuid"), signedIn.cookies() };
	}

	/**
	 * Adds the first 8 characters of a random UUID, e.g. "pat" becomes "pat3f2a9c1e", so repeated
	 * runs sign up new addresses.
	 */
	static String unique(String name) {
		return name + UUID.randomUUID().toString().substring(0, 8);
	}

	@Test
	void signUpPageScriptAndSession() throws Exception {
		assertTrue(request("GET", "/webclient/signin", null, null).body().contains("href=\"/register?newsignup=true&\""), "the sign-in page links to the sign-up page");
		assertEquals("/accounts/register?servicename=AaaServer", request("GET", "/register?servicename=AaaServer", null, null).location());
		Answer page = request("GET", "/register?newsignup=true&servicename=AaaServer", null, null);
		assertTrue(page.body().contains("action=\"/webclient/v1/register\"") && page.body().contains("/register/script?servicename=AaaServer"), page.body());
		Answer script = request("GET", "/register/script?servicename=AaaServer&mode=21", null, null);
		assertTrue(script.type().startsWith("text/javascript"));
		// The script assigns a JSON object. The text from the first '{' up to the first ";\n" is
		// that object; a change to the script's layout breaks this cut.
		JSONObject config = new JSONObject(script.body().substring(script.body().indexOf('{'), script.body().indexOf(";\n")));
		assertEquals("AaaServer", config.getString("service_name"));
		assertTrue(config.getBoolean("otp_required") && config.getBoolean("email_required"));
		// a ticket that is no sign-up session's still ends on the sign-in page, with no session
		Answer unknown = request("GET", "/register/session?ticket=unknown", null, null);
		assertTrue(unknown.location().endsWith("/signin") && !unknown.cookies().contains("_iamadt="));
		String[] user = signUp(unique("pat") + "@example.test", "PERSONAL");
		// Both session cookies must be set for the index page below to know the user.
		assertTrue(user[2].contains("_iamadt=") && user[2].contains("_iambdt="), user[2]);
		assertTrue(request("GET", "/accountsindex", Map.of("Cookie", user[2]), null, null).body().contains("<p id=\"zuid\">" + user[1] + "</p>"));
	}

	@Test
	void aLoginMobileIsVerifiedByTheSmsCodeAndTheUserSignsOut() throws Exception {
		// the CSRF cookie came with the session's, as to a browser: the posts carry its value
		String cookies = signUp(unique("mo") + "@example.test", "PERSONAL")[2];
		// The CSRF value is read from the cookie string that signUp returns; the posts below send
		// it back as zcsrf_token.
		Matcher csrf = Pattern.compile("_zcsr_tmp=([0-9a-f]+)").matcher(cookies);
		assertTrue(csrf.find(), cookies);
		String csrfToken = csrf.group(1);
		// 20155 followed by a number in 10000..99998 (nextInt(89999) gives 0..89998) makes a
		// 10-digit US number that differs between runs.
		String mobile = "20155" + (10000 + new java.util.Random().nextInt(89999));
		assertEquals("success", new JSONObject(form("/setup/screenmobile/otp/send", cookies, "mobile", mobile, "country_code", "US", "zcsrf_token", csrfToken).body()).getString("status"));
		String code = null;
		for (int i = 0; i < 50 && code == null; i++) {
			Thread.sleep(200);
			// Polls the gateway's recorded requests for up to 10 s, since the SMS can be sent
			// after the form's answer comes back.
			JSONArray sent = new JSONObject(new String(new URL("http://127.0.0.1:3090/__admin/requests").openStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("requests");
			for (int j = 0; j < sent.length() && code == null; j++) {
				// The gateway gets the number with country code 1 in front; the code is the digits
				// after verify_code in the same form body.
				Matcher m = Pattern.compile("phone_number=1" + mobile + "&.*verify_code=([0-9]+)").matcher(sent.getJSONObject(j).getJSONObject("request").optString("body"));
				code = m.find() ? m.group(1) : null;
			}
		}
		assertTrue(code != null, "no SMS reached the gateway stand-in");
		// Appending a digit makes the code wrong. The wrong code is tried first, so the right one
		// is still unused when it is sent next.
		assertEquals("error", new JSONObject(form("/setup/screenmobile/otp/verify", cookies, "mobile", mobile, "otp", code + "9", "zcsrf_token", csrfToken).body()).getString("status"));
		assertEquals("success", new JSONObject(form("/setup/screenmobile/otp/verify", cookies, "mobile", mobile, "otp", code, "zcsrf_token", csrfToken).body()).getString("status"));
		// without the CSRF token the setup is refused
		assertEquals(403, form("/setup/screenmobile/otp/send", cookies, "mobile", mobile, "country_code", "US").status());

		// The logout page answers with a page carrying the service URL and sets _iamadt again.
		Answer logout = request("GET", "/logout", Map.of("Cookie", cookies), null, null);
		assertTrue(logout.cookies().contains("_iamadt=") && logout.body().contains("id=\"serviceurl\""), logout::toString);
		// The old cookies are no longer a session: the index page redirects to sign-in.
		assertTrue(request("GET", "/accountsindex", Map.of("Cookie", cookies), null, null).location().contains("/signin"));
	}

	/** A key pair and its self-signed certificate (PEM). */
	static Object[] keyAndCertificate() throws Exception {
		// Returns { KeyPair, PEM certificate }. The RSA 2048 certificate has serial 1, the same
		// subject and issuer, and is valid from one minute ago until 86,400,000 ms (one day) from
		// now. The MIME encoder wraps the base64 into lines, as PEM expects.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=idp.example.test");
		java.security.cert.X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000), name, pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		return new Object[] { pair, "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----" };
	}

	/** An org with an admin and the auth domain of the name, stored through the resource API from the loopback address. */
	static String[] orgWithAuthDomain(String email, String domain, String settingsResource, JSONObject settings) throws Exception {
		// Both resource posts are sent without cookies, and each answer's JSON must report
		// httpResponseCode 200.
		String[] admin = signUp(email, "ORG");
		assertEquals(200, new JSONObject(request("POST", "/accounts/resource/accounts/account/" + admin[0] + "/authdomain", null, new JSONObject().put("domain_name", domain).toString()).body()).getInt("httpResponseCode"));
		assertEquals(200, new JSONObject(request("POST", "/accounts/resource/accounts/account/" + admin[0] + "/authdomain/" + domain + "/" + settingsResource, null, settings.toString()).body()).getInt("httpResponseCode"));
		return admin;
	}

	static String samlResponse(String acs, String email, KeyPair key) throws Exception {
		return samlResponse(acs, email, key, "");
	}

	static String samlResponse(String acs, String email, KeyPair key, String attributes) throws Exception {
		// IssueInstant and NotBefore are 5 s in the past, so the assertion is already valid when
		// it arrives; NotOnOrAfter leaves 300 s.
		String now = java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).minusSeconds(5).toString();
		String later = java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).plusSeconds(300).toString();
		// Destination and the bearer confirmation's Recipient are both the ACS URL that the
		// response is posted to.
		String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"r1\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"" + acs + "\">"
				+ "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
				+ "<saml:Assertion ID=\"a1\" Version=\"2.0\" IssueInstant=\"" + now + "\"><saml:Issuer>https://idp.example.test</saml:Issuer>"
				+ "<saml:Subject><saml:NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress\">" + email + "</saml:NameID>"
				+ "<saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\"><saml:SubjectConfirmationData Recipient=\"" + acs + "\"/></saml:SubjectConfirmation></saml:Subject>"
				+ "<saml:Conditions NotBefore=\"" + now + "\" NotOnOrAfter=\"" + later + "\"/>" + attributes + "</saml:Assertion></samlp:Response>";
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for getElementsByTagNameNS to find the saml: elements.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		Element assertion = (Element) doc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0);
		// Marking ID as an ID attribute lets the "#a1" reference resolve to the Assertion element.
		assertion.setIdAttribute("ID", true);
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		// Passing Subject as the next sibling puts the Signature just before it, right after
		// Issuer, which is where the SAML schema places it.
		DOMSignContext context = new DOMSignContext(key.getPrivate(), assertion, assertion.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Subject").item(0));
		// Only the Assertion is signed, with an enveloped signature: SHA-256 digest, RSA-SHA256,
		// and exclusive canonicalization both as the transform and for SignedInfo.
		fac.newXMLSignature(fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
				Collections.singletonList(fac.newReference("#a1", fac.newDigestMethod(DigestMethod.SHA256, null),
						List.of(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null), fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null))), null).sign(context);
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		// Standard base64 of the serialized XML is the SAMLResponse form value.
		return Base64.getEncoder().encodeToString(out.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void samlSignInOfAnOrgUserAndSamlLogout() throws Exception {
		Object[] idp = keyAndCertificate();
		String email = unique("admin") + "@acme.test";
		String[] admin = orgWithAuthDomain(email, "saml", "saml", new JSONObject().put("saml_login_url", "https://idp.example.test/sso").put("saml_logout_url", "https://idp.example.test/slo")
				.put("public_key", idp[1]).put("algorithm", "RSA").put("is_saml_enabled", true).put("is_saml_logout_enabled", true));
		String acs = "http://127.0.0.1:" + Starter.getWebPort() + "/signin/samlsp/" + admin[0] + "/saml";
		// A response signed with the key that matches the stored certificate is accepted: a 302
		// with a session cookie.
		Answer signedIn = form("/signin/samlsp/" + admin[0] + "/saml", null, "SAMLResponse", samlResponse(acs, email, (KeyPair) idp[0]));
		assertEquals(302, signedIn.status(), signedIn::toString);
		assertTrue(signedIn.cookies().contains("_iamadt="));
		// A response signed with a new key that doesn't match the stored certificate is refused
		// with SAML505, and no session is set.
		Answer refused = form("/signin/samlsp/" + admin[0] + "/saml", null, "SAMLResponse", samlResponse(acs, email, (KeyPair) keyAndCertificate()[0]));
		assertTrue(refused.body().contains("SAML505") && !refused.cookies().contains("_iamadt="), refused::toString);
		// signing out of a SAML session asks the identity provider to end its session too
		Answer logout = request("GET", "/logout", Map.of("Cookie", signedIn.cookies()), null, null);
		// The answer is a form that posts a SAMLRequest to the configured logout URL.
		assertTrue(logout.body().contains("action=\"https://idp.example.test/slo\"") && logout.body().contains("name=\"SAMLRequest\""), logout::toString);
	}

	/** With auto-provisioning on, a new user's SAML sign-in makes her account, named from the assertion's attributes as the IdP indents them. */
	@Test
	void samlSignInProvisionsANewUserNamedFromTheAssertion() throws Exception {
		Object[] idp = keyAndCertificate();
		String[] admin = orgWithAuthDomain(unique("admin") + "@acme.test", "saml", "saml", new JSONObject().put("saml_login_url", "https://idp.example.test/sso")
				.put("public_key", idp[1]).put("algorithm", "RSA").put("is_saml_enabled", true).put("is_saml_logout_enabled", false)
				.put("jit_attributes", new JSONObject().put("first_name", "givenName").put("last_name", "sn").toString()));
		assertEquals(200, new JSONObject(request("POST", "/accounts/resource/accounts/account/" + admin[0] + "/policy", null,
				new JSONObject().put("policy_key", "AUTO_PROVISION_SAML_USERS").put("policy_value", "true").toString()).body()).getInt("httpResponseCode"));
		String email = unique("nora") + "@acme.test";
		String acs = "http://127.0.0.1:" + Starter.getWebPort() + "/signin/samlsp/" + admin[0] + "/saml";
		String attributes = "<saml:AttributeStatement>\n  <saml:Attribute Name=\"givenName\">\n    <saml:AttributeValue>Nora</saml:AttributeValue>\n  </saml:Attribute>\n"
				+ "  <saml:Attribute Name=\"sn\">\n    <saml:AttributeValue>Lind</saml:AttributeValue>\n  </saml:Attribute>\n</saml:AttributeStatement>";
		// The attributes sit inside the Assertion, so they are covered by its signature.
		Answer signedIn = form("/signin/samlsp/" + admin[0] + "/saml", null, "SAMLResponse", samlResponse(acs, email, (KeyPair) idp[0], attributes));
		assertEquals(302, signedIn.status(), signedIn::toString);
		assertTrue(signedIn.cookies().contains("_iamadt="), signedIn::toString);
		// The full name joins the two mapped attribute values with a space.
		assertEquals("Nora Lind", com.adventnet.iam.internal.Util.USERAPI.getUser(email).getFullName());
	}

	/**
	 * The header and payload are base64url without padding, but the signature uses standard
	 * base64. The test below checks that both signature forms are accepted. Each token gets a
	 * random jti and expires 300 s after iat.
	 */
	static String jwt(String email, KeyPair key) throws Exception {
		Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
		long now = System.currentTimeMillis() / 1000;
		String input = url.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ url.encodeToString(new JSONObject().put("email", email).put("jti", UUID.randomUUID().toString()).put("iat", now).put("exp", now + 300).toString().getBytes(StandardCharsets.UTF_8));
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(key.getPrivate());
		signature.update(input.getBytes(StandardCharsets.UTF_8));
		return input + "." + Base64.getEncoder().encodeToString(signature.sign());
	}

	@Test
	void jwtSignInOfAnOrgUser() throws Exception {
		Object[] idp = keyAndCertificate();
		String email = unique("admin") + "@acme.test";
		String[] admin = orgWithAuthDomain(email, "jwt", "jwtconfiguration", new JSONObject().put("login_url", "https://idp.example.test/jwt").put("is_enabled", true).put("algorithm", 1).put("key", idp[1]));
		String token = jwt(email, (KeyPair) idp[0]);
		Answer signedIn = form("/signin/jwt/" + admin[0], null, "jwt", token);
		assertEquals(302, signedIn.status(), signedIn::toString);
		assertTrue(signedIn.cookies().contains("_iamadt="));
		// Sending the same token again fails with JWT403, because its jti was already used.
		assertTrue(form("/signin/jwt/" + admin[0], null, "jwt", token).body().contains("JWT403"), "a token is used once");
		// The header and payload are already URL-safe and unpadded, so these replaces change only
		// the signature into base64url; the new jti keeps this token from being a replay.
		String libraryForm = jwt(email, (KeyPair) idp[0]).replace('+', '-').replace('/', '_').replace("=", "");
		assertEquals(302, form("/signin/jwt/" + admin[0], null, "jwt", libraryForm).status(), "a base64url signature, as JWT libraries write it");
		// A token signed with an unrelated key is refused with JWT406.
		assertTrue(form("/signin/jwt/" + admin[0], null, "jwt", jwt(email, (KeyPair) keyAndCertificate()[0])).body().contains("JWT406"));
	}

	@Test
	void aTempTicketAndASessionAreValidated() throws Exception {
		String[] user = signUp(unique("tt") + "@example.test", "PERSONAL");
		// atd false; the redirect_uri returned for the trusted domain carries the temp ticket
		// after "ticket=".
		String redirect = new JSONObject(request("POST", "/webclient/v1/account/self/user/self/trusteddomain", Map.of("Cookie", user[2]), "application/json",
				"{\"trusteddomain\":{\"serviceurl\":\"http://app.example.test/home\",\"atd\":false}}".getBytes(StandardCharsets.UTF_8)).body()).getJSONObject("trusteddomain").getString("redirect_uri");
		// The ticket is the rest of the URL after "ticket=", so it assumes the ticket is the last
		// parameter.
		String ticket = redirect.substring(redirect.indexOf("ticket=") + "ticket=".length());
		// A domain other than the one the ticket was made for is refused. The next call shows this
		// doesn't use up the ticket.
		assertEquals("INVALID_TICKET", new JSONObject(request("GET", "/validatetempticket?servicedomain=other.example.test", Map.of("Z-Authorization", ticket), null, null).body()).getString("message"));
		JSONObject pair = new JSONObject(request("GET", "/validatetempticket?servicedomain=app.example.test", Map.of("Z-Authorization", ticket), null, null).body());
		assertEquals("success", pair.getString("status"), pair::toString);
		// The same ticket a second time is an error: once validated, it can't be used again.
		assertEquals("error", new JSONObject(request("GET", "/validatetempticket?servicedomain=app.example.test", Map.of("Z-Authorization", ticket), null, null).body()).getString("status"));
		// The cookie values are pulled out of the cookie string and sent as "adt#bdt" in
		// Z-Authorization.
		String adt = user[2].replaceAll(".*_iamadt=([^;]*).*", "$1"), bdt = user[2].replaceAll(".*_iambdt=([^;]*).*", "$1");
		JSONObject valid = new JSONObject(request("GET", "/validaterequest?servicename=AaaServer&servicedomain=127.0.0.1", Map.of("Z-Authorization", adt + "#" + bdt), null, null).body());
		assertEquals(Long.parseLong(user[1]), valid.getJSONObject("message").getLong("zuid"), valid::toString);
		assertEquals("Invalid domain name specified", new JSONObject(request("GET", "/validatetempticket", null, null).body()).getString("message"));
		assertEquals("Invalid Authorization header", new JSONObject(request("GET", "/validaterequest?servicename=AaaServer", null, null).body()).getString("message"));
	}

	/** The daily reminder, run as the task engine runs it, mails an address unconfirmed for 3 days (a notify day) a link that opens. */
	@Test
	void theDailyReminderMailsAnUnconfirmedSignUp() throws Exception {
		String email = unique("rem") + "@example.test";
		signUp(email, "PERSONAL");
		try (java.sql.Connection con = new com.adventnet.ds.DataSourceBean().getConnection();
				java.sql.PreparedStatement ps = con.prepareStatement("UPDATE IAMAccountDigest SET CREATED_TIME = CREATED_TIME - ? WHERE EMAIL_ID = ?")) {
			// (3 × 24 + 1) × 3,600,000 = 262,800,000 ms, i.e. 73 hours: one hour past three days,
			// so the sign-up is in its third day.
			ps.setLong(1, (3 * 24 + 1) * 3600000L);
			ps.setString(2, email);
			// Exactly one digest row must match, or the task would have nothing (or too much) to
			// mail.
			assertEquals(1, ps.executeUpdate());
		}
		com.adventnet.persistence.WritableDataObject taskInput = new com.adventnet.persistence.WritableDataObject();
		com.adventnet.persistence.Row task = new com.adventnet.persistence.Row("TaskEngine_Task");
		task.set("CLASS_NAME", com.zoho.accounts.scheduler.UnconfirmedEmailNotification.class.getName());
		taskInput.addRow(task);
		// a new schedule id: the job runs once a day for each
		new com.zoho.accounts.internal.SchedulerSetUp().executeTask(new com.adventnet.taskengine.TaskContext(System.nanoTime(), taskInput));
		// Searches for the mail subject followed, across any text, by the confirm link with sch=3,
		// and captures the link's path. The matcher starts on empty text, and each poll resets it
		// with the mailbox contents.
		Matcher link = Pattern.compile("Reminder: confirm your email address.*?(/confirm\\?DIGEST=AC-\\w+&sch=3)").matcher("");
		for (int i = 0; i < 50 && !link.find(); i++) {
			Thread.sleep(200);
			link.reset(new String(new URL("http://127.0.0.1:3080/api/user/" + email + "/messages/INBOX").openStream().readAllBytes(), StandardCharsets.UTF_8));
		}
		// group(1) throws IllegalStateException if no mail matched within the 10 s of polling. The
		// confirm page asks for a password.
		assertTrue(request("GET", link.group(1), null, null).body().contains("name=\"password\""));
	}

	@Test
	void geodetailsAndConfigurations() throws Exception {
		JSONObject geo = new JSONObject(request("GET", "/api/public/v1/geodetails?get=countries", null, null).body());
		assertTrue(geo.getJSONArray("COUNTRY").toString().contains("\"ISO2_CODE\":\"us\""), geo.toString());
		assertTrue(request("GET", "/api/public/v1/geodetails?get=timezones&isjs=true", null, null).body().startsWith("var zAccountsGeoinfo = {\"TIMEZONE\":["));
		JSONObject configurations = new JSONObject(request("GET", "/configurations/AaaServer", null, null).body());
		// The value is the one written into the settings file in start.
		assertEquals("partner.example", configurations.getJSONObject("data").getString("file.download.allowed.domains"));
		assertEquals("error", new JSONObject(request("GET", "/configurations/NoSuchApp", null, null).body()).getString("status"));
	}

	@Test
	void aPhotoIsUploadedAndReadBackToAllowedPages() throws Exception {
		String[] user = signUp(unique("ph") + "@example.test", "PERSONAL");
		// A 40×40 image (all black) encoded as PNG; its width is checked after the round trip.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		ByteArrayOutputStream multipart = new ByteArrayOutputStream();
		// The multipart body is built by hand with boundary b1, which must match the boundary in
		// the content type below.
		multipart.write(("--b1\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"me.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		multipart.write(png.toByteArray());
		multipart.write("\r\n--b1--\r\n".getBytes(StandardCharsets.UTF_8));
		Answer upload = request("POST", "/api/upload?API=true", Map.of("Cookie", user[2]), "multipart/form-data; boundary=b1", multipart.toByteArray());
		assertTrue(upload.body().startsWith("SUCCESS:"), upload::toString);
		// The Referer's host is the domain allowed in the settings, so the photo is served.
		Answer photo = request("GET", "/photo/r?id=" + user[1] + "&t=user&s=thumbnail", "http://partner.example/page", null);
		// The body is turned back into its exact bytes (see request) and decoded as an image.
		assertEquals(40, ImageIO.read(new ByteArrayInputStream(photo.body().getBytes(StandardCharsets.ISO_8859_1))).getWidth());
		// The signed-in user's own thumbnail has the same bytes as the public one.
		assertEquals(photo.body(), request("GET", "/static/file?ID=" + user[1] + "&fs=thumb", Map.of("Cookie", user[2]), null, null).body());
		// A page from a domain that isn't allowed gets 404.
		assertEquals(404, request("GET", "/photo/r?id=" + user[1] + "&t=user&s=thumbnail", "http://elsewhere.example/page", null).status());
		// one who has none gets the blank default photo
		assertTrue(request("GET", "/photo/r?id=1&t=user&s=thumbnail", null, null).body().startsWith("GIF89a"));
	}

	@Test
	void migrationDataIsDownloadedAndAMigratedUsersEmailIsRenamedBack() throws Exception {
		// The file for zid 4242 is placed where the download is read from, under the server home.
		File zip = new File(home, "dfs/userdcmigration/userdata/AaaServer/4242.zip");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
			out.putNextEntry(new ZipEntry("users.json"));
			out.write("[]".getBytes(StandardCharsets.UTF_8));
		}
		Answer data = request("GET", "/downloaddcmigrationdata?download_type=userdata&zid=4242", null, null);
		assertEquals("application/zip", data.type());
		// A zip stores entry names as plain text, so the name shows in the body.
		assertTrue(data.body().contains("users.json"));
		// A zid with no file gets an error JSON instead of a zip.
		assertEquals("{\"error\":\"error occured\"}", request("GET", "/downloaddcmigrationdata?download_type=userdata&zid=4343", null, null).body());
		// the destination data centre (location us) keeps a migrated user's address under us.<domain> until the move completes
		String name = unique("mig");
		String[] user = signUp(name + "@us.example.test", "PERSONAL");
		// Completing the move renames the us.-prefixed address back to the plain domain.
		assertEquals("success", new JSONObject(request("POST", "/updatedestdcmigrationemail?action=complete", null, new JSONObject().put("domainChangedMails", new JSONArray().put(name + "@example.test")).toString()).body()).getString("result"));
		assertTrue(request("GET", "/accountsindex", Map.of("Cookie", user[2]), null, null).body().contains("<p id=\"email\">" + name + "@example.test</p>"));
		// the source data centre cleans up an org that has moved, as its admin (the org's contact, whom deleteOrg admits): its users (OrgAPI's iterator) are closed
		String admin = unique("adm") + "@example.test";
		String[] org = signUp(admin, "ORG");
		assertEquals("success", new JSONObject(request("POST", "/updatesourcedcmigrationemail?action=cleanup&location=eu", Map.of("Cookie", org[2]), "application/json", new JSONObject().put("zid", Long.parseLong(org[0])).put("zidtype", "org").toString().getBytes(StandardCharsets.UTF_8)).body()).getString("result"));
		// The lookup gives U401 for the cleaned-up admin.
		assertTrue(request("POST", "/signin/v2/lookup/" + admin + "?mode=primary", null, "{}").body().contains("U401"));
	}
}
