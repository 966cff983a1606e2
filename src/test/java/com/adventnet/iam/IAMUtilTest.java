/*
 * Checks IAMUtil's URL, e-mail and name helpers against sample inputs.
 */
package com.adventnet.iam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IAMUtilTest
{
	@Test
	void hostAndCookieDomainAreParsedFromURLs()
	{
		// getDomain is expected to drop user info, port, path, query and fragment and lowercase
		// the host; a scheme-relative URL works too.
		assertEquals("a.b.com", IAMUtil.getDomain("https://user@A.b.com:8443/x?y=1#z"));
		assertEquals("accounts.example.com", IAMUtil.getDomain("//accounts.example.com/signin"));
		// Both accounts.example.com and bare example.com give .example.com, while localhost and an
		// IP address give null.
		assertEquals(".example.com", IAMUtil.getCookieDomain("https://accounts.example.com/"));
		assertEquals(".example.com", IAMUtil.getCookieDomain("example.com"));
		assertNull(IAMUtil.getCookieDomain("http://localhost:8080/"));
		assertNull(IAMUtil.getCookieDomain("http://127.0.0.1/"));
		assertEquals("example.com", IAMUtil.getDomainFromEmail("Someone@Example.com"));
	}

	@Test
	void namesAndDomainsAreValidated()
	{
		assertTrue(IAMUtil.isValidUserName("john.doe_1"));
		// Double dots and all digits fail; abc fails by default but passes when the second
		// argument is false.
		assertFalse(IAMUtil.isValidUserName("john..doe"));
		assertFalse(IAMUtil.isValidUserName("1234567"));
		assertFalse(IAMUtil.isValidUserName("abc"));
		assertTrue(IAMUtil.isValidUserName("abc", false));
		assertTrue(IAMUtil.isValidDomainName("mail.example.com"));
		// A valid domain needs a dot, may not end in one and may not hold an underscore.
		assertFalse(IAMUtil.isValidDomainName("example"));
		assertFalse(IAMUtil.isValidDomainName("example.com."));
		assertFalse(IAMUtil.isValidDomainName("bad_label.example.com"));
		assertTrue(IAMUtil.isValidEmailId("someone@example.com"));
		assertFalse(IAMUtil.isValidEmailId("someone@"));
		assertTrue(IAMUtil.isValidIAMMobileFormat("91-9876543210"));
		assertTrue(IAMUtil.isValidPhoneNumber("+1 (555) 123-4567"));
		assertFalse(IAMUtil.isValidPhoneNumber("12ab"));
	}
}
