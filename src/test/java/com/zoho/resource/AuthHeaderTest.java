package com.zoho.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/** Authorization headers as the sign-in filter and the OAuth token requests read them. */
class AuthHeaderTest {

	private static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void credentialsOfEachScheme() {
		AuthHeader password = AuthHeader.getInstance("Zoho-username " + b64("ann@example.com:p:w"), "example.com");
		assertTrue(password.isPasswordScheme());
		assertEquals("ann@example.com", password.getUsername());
		assertEquals("p:w", password.getPassword());

		AuthHeader client = new AuthHeader("Basic " + b64("1000.CLIENT:secret"));
		assertEquals(AuthHeader.Scheme.basic, client.getScheme());
		assertFalse(client.isPasswordScheme());
		assertEquals("1000.CLIENT", client.getUsername());
		assertEquals("secret", client.getPassword());

		AuthHeader ticket = AuthHeader.getInstance("abc123", "example.com");
		assertEquals(AuthHeader.Scheme.ticket, ticket.getScheme());
		assertFalse(ticket.isPasswordScheme());
		assertNull(ticket.getUsername());
		assertEquals("abc123", ticket.getAuthtoken());
	}
}
