/*
 * Checks the Set-Cookie header value that IAMCookie builds for a given user agent: attribute order
 * and expiry of a token cookie, SameSite left out for the agents named as incompatible, and expiry
 * of removed and session cookies.
 */
package com.adventnet.iam;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IAMCookieTest
{
	private static final String CHROME_120 = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
	private static final String IOS_12 = "Mozilla/5.0 (iPhone; CPU iPhone OS 12_4 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/12.1.2 Mobile/15E148 Safari/604.1";
	private static final String CHROME_60 = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.113 Safari/537.36";

	@Test
	void tokenCookieHeader()
	{
		IAMCookie adt = new IAMCookie("_iamadt", "abc");
		adt.setDomain(".example.com");
		adt.setMaxAge(60);
		adt.setHttpOnly(true);
		adt.setSecure(true);
		adt.setSameSiteCookie(IAMCookie.SameSiteCookie.NONE);
		adt.setCookiePriority(IAMCookie.CookiePriority.HIGH);
		// 946684800000 ms is 2000-01-01 00:00:00 GMT, and Max-Age 60 puts the expected Expires 60
		// s later at 00:01:00, so Expires counts from this time.
		adt.setCurrentBrowserTime(946684800000L);
		String header = adt.toHeaderValue(CHROME_120);
		assertTrue(header.startsWith("_iamadt=abc; Domain=.example.com; Path=/; Max-Age=60; Expires="), header);
		assertTrue(header.contains("Expires=Sat, 01 Jan 2000 00:01:00 GMT"), header);
		assertTrue(header.endsWith("; Secure; HttpOnly; SameSite=None; Priority=High"), header);
	}

	@Test
	void sameSiteLeftOutForBrowsersThatMisreadIt()
	{
		// iOS 12 and Chrome 60 are expected to count as incompatible, Chrome 120 not, and a null
		// agent as compatible.
		assertTrue(IAMCookie.SameSiteCookie.isSameSiteIncompatibleClient(IOS_12));
		assertTrue(IAMCookie.SameSiteCookie.isSameSiteIncompatibleClient(CHROME_60));
		assertFalse(IAMCookie.SameSiteCookie.isSameSiteIncompatibleClient(CHROME_120));
		assertFalse(IAMCookie.SameSiteCookie.isSameSiteIncompatibleClient(null));

		IAMCookie c = new IAMCookie("_iamtt", "t");
		c.setSameSiteCookie(IAMCookie.SameSiteCookie.LAX);
		assertFalse(c.toHeaderValue(IOS_12).contains("SameSite"));
	}

	@Test
	void removedCookieExpiresAtOnce()
	{
		IAMCookie c = new IAMCookie("_iamtt", "");
		c.setMaxAge(0);
		// Max-Age 0 is expected to give the epoch as Expires; a cookie with no max age gets no
		// Expires.
		assertTrue(c.toHeaderValue(null).contains("Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT"));
		IAMCookie session = new IAMCookie("s", "v");
		assertFalse(session.toHeaderValue(null).contains("Expires"));
	}
}
