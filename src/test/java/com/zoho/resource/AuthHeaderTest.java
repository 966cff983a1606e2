/*
 * Checks how AuthHeader parses header values and how AuthHeaderManager builds a header from a
 * cookie and picks a service org from its cache. A header is either a scheme word followed by
 * base64 "user:password", or a bare token. The cookie test fakes HttpServletRequest with a dynamic
 * proxy, and the service-org test writes straight into the private SERVICEORGS map by reflection.
 */
package com.zoho.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ServiceOrg;
import com.zoho.accounts.AuthHeaderManager;

/** Authorization headers as the sign-in filter and the OAuth token requests read them. */
class AuthHeaderTest {

	private static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void credentialsOfEachScheme() {
		// The decoded text is split at its first colon only, so the password keeps its own colon
		// and comes back as "p:w".
		AuthHeader password = AuthHeader.getInstance("Zoho-username " + b64("ann@example.com:p:w"), "example.com");
		assertTrue(password.isPasswordScheme());
		assertEquals("ann@example.com", password.getUsername());
		assertEquals("p:w", password.getPassword());

		// Basic also yields a username and password, yet isPasswordScheme is false, so that flag
		// is true for only the first scheme shown here.
		AuthHeader client = new AuthHeader("Basic " + b64("1000.CLIENT:secret"));
		assertEquals(AuthHeader.Scheme.basic, client.getScheme());
		assertFalse(client.isPasswordScheme());
		assertEquals("1000.CLIENT", client.getUsername());
		assertEquals("secret", client.getPassword());

		// A value with no scheme word is taken as a ticket: it has no username, and the whole
		// value is the authtoken.
		AuthHeader ticket = AuthHeader.getInstance("abc123", "example.com");
		assertEquals(AuthHeader.Scheme.ticket, ticket.getScheme());
		assertFalse(ticket.isPasswordScheme());
		assertNull(ticket.getUsername());
		assertEquals("abc123", ticket.getAuthtoken());
	}

	@Test
	void clientUsersTokenIsFoundPastATokenOfNoAccount() {
		// The proxy answers getCookies with one cookie and getServerName with a host name; every
		// other request method returns null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(proxy, method, args) -> "getCookies".equals(method.getName()) ? new Cookie[] {new Cookie("_iamadt_client", "abc123-5001.6001.h1")}
						: "getServerName".equals(method.getName()) ? "example.com" : null);
		// The cookie value holds 5001 and 6001 after the token. Asking for 5001 yields zuid 6001,
		// while 5002, which the value does not hold, yields null.
		AuthHeader client = AuthHeaderManager.initFromCookie(request, "_iamadt_client", true, "5001");
		assertEquals("6001", client.getZuid());
		assertNull(AuthHeaderManager.initFromCookie(request, "_iamadt_client", true, "5002"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void theServiceOrgAskedForIsFoundInTheCachedList() throws Exception {
		Field cache = AuthHeaderManager.class.getDeclaredField("SERVICEORGS");
		cache.setAccessible(true);
		// the list getServiceOrgs cached for a user of two service orgs
		((Map<String, ServiceOrg[]>) cache.get(null)).put("so123" + IAMUtil.TokenType.TICKET.name(), new ServiceOrg[] {new ServiceOrg(71, "first", 3, true), new ServiceOrg(72, "second", 3, true)});
		// With both orgs cached, each requested zsoid returns its own entry and not simply the
		// first one in the array.
		assertEquals(72, AuthHeaderManager.getServiceOrg("so123", IAMUtil.TokenType.TICKET, 6001, 3, 72).getZSOID());
		assertEquals(71, AuthHeaderManager.getServiceOrg("so123", IAMUtil.TokenType.TICKET, 6001, 3, 71).getZSOID());
	}
}
