package com.zoho.accounts.internal.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** A domain counts as verified through a verified domain only when it is that domain or one of its subdomains. */
class UtilTest {

	@Test
	void onlyASubdomainOfAVerifiedDomainIsVerifiedThroughIt() {
		List<String> verified = List.of("example.com");
		assertTrue(Util.isParentDomainVerified("mail.example.com", verified));
		// This name ends with "example.com" but not at a dot, so a plain suffix match would accept
		// it.
		assertFalse(Util.isParentDomainVerified("myexample.com", verified));
	}
}
