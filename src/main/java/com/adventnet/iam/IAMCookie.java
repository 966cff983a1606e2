package com.adventnet.iam;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;

/**
 * A cookie with the attributes that the servlet Cookie lacks: SameSite, Priority, and an Expires
 * date reckoned from the browser's clock. IAMUtil.addCookie writes it as a Set-Cookie header.
 */
public class IAMCookie extends Cookie
{
	private static final long serialVersionUID = 1L;

	public static enum SameSiteCookie
	{
		NONE("None"), LAX("Lax"), STRICT("Strict"); // No I18N

		private static final Pattern IOS_12 = Pattern.compile("\\(iP.+; CPU .*OS 12[_\\d]*.*\\) AppleWebKit/"); // No I18N
		private static final Pattern MAC_10_14_SAFARI = Pattern.compile("\\(Macintosh;.*Mac OS X 10_14[_\\d]*.*\\) AppleWebKit/.*Version/.* Safari/"); // No I18N
		private static final Pattern CHROME_51_TO_66 = Pattern.compile("Chrom(e|ium)/(5[1-9]|6[0-6])\\."); // No I18N
		private static final Pattern UC_BROWSER = Pattern.compile("UCBrowser/"); // No I18N

		private final String value;

		private SameSiteCookie(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}

		/**
		 * Browsers that reject or misread SameSite=None: iOS 12, Safari on macOS 10.14, Chrome 51 to
		 * 66 and UC Browser. They get no SameSite attribute.
		 */
		public static boolean isSameSiteIncompatibleClient(String userAgent)
		{
			if(userAgent == null)
			{
				return false;
			}
			// A null user agent counts as compatible, so SameSite is still written.
			return IOS_12.matcher(userAgent).find() || MAC_10_14_SAFARI.matcher(userAgent).find() || CHROME_51_TO_66.matcher(userAgent).find() || UC_BROWSER.matcher(userAgent).find();
		}
	}

	public static enum CookiePriority
	{
		LOW("Low"), MEDIUM("Medium"), HIGH("High"); // No I18N

		private final String value;

		private CookiePriority(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}
	}

	private SameSiteCookie sameSiteCookie;
	private CookiePriority cookiePriority;
	/**
	 * -1 until set; any value not above 0 falls back to the server's clock.
	 */
	private long currentBrowserTime = -1;

	public IAMCookie(String name, String value)
	{
		super(name, value);
		// Every cookie starts at path "/", so it is sent for the whole host unless setPath changes
		// it.
		setPath("/");
	}

	/**
	 * No domain (as for a server reached by its IP address) leaves the cookie to the host that sets it.
	 */
	@Override
	public void setDomain(String domain)
	{
		// A null domain is ignored and leaves any earlier domain in place.
		if(domain != null)
		{
			super.setDomain(domain);
		}
	}

	public void setSameSiteCookie(SameSiteCookie sameSiteCookie)
	{
		this.sameSiteCookie = sameSiteCookie;
	}

	public void setCookiePriority(CookiePriority cookiePriority)
	{
		this.cookiePriority = cookiePriority;
	}

	/**
	 * The browser's current time in milliseconds (-1 when unknown); Expires is reckoned from it, so
	 * a browser with a wrong clock still keeps the cookie for its max age.
	 */
	public void setCurrentBrowserTime(long currentBrowserTime)
	{
		this.currentBrowserTime = currentBrowserTime;
	}

	/**
	 * The Set-Cookie header value: name=value, Domain, Path, Max-Age and Expires (for a positive max
	 * age; 0 expires the cookie at once), Secure, HttpOnly, SameSite and Priority.
	 */
	public String toHeaderValue(String userAgent)
	{
		// A null value is written as empty, e.g. "name=".
		StringBuilder sb = new StringBuilder(getName()).append('=').append(getValue() == null ? "" : getValue());
		if(getDomain() != null && !getDomain().isEmpty())
		{
			sb.append("; Domain=").append(getDomain()); // No I18N
		}
		if(getPath() != null)
		{
			sb.append("; Path=").append(getPath()); // No I18N
		}
		// A negative max age, a session cookie, writes neither Max-Age nor Expires.
		if(getMaxAge() >= 0)
		{
			long now = currentBrowserTime > 0 ? currentBrowserTime : System.currentTimeMillis();
			// A new format on each call, as SimpleDateFormat is not thread safe; Locale.US keeps
			// the English day and month names the header needs.
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US); // No I18N
			format.setTimeZone(TimeZone.getTimeZone("GMT")); // No I18N
			sb.append("; Max-Age=").append(getMaxAge()); // No I18N
			// Max age 0 gives Expires at the epoch, so the cookie is dropped at once. Otherwise
			// browser time 1,000,000 ms and max age 60 give 1,060,000 ms; 1000L keeps the product
			// in long, so a large max age cannot overflow int.
			sb.append("; Expires=").append(format.format(new Date(getMaxAge() == 0 ? 0 : now + getMaxAge() * 1000L))); // No I18N
		}
		if(getSecure())
		{
			sb.append("; Secure"); // No I18N
		}
		if(isHttpOnly())
		{
			sb.append("; HttpOnly"); // No I18N
		}
		// SameSite is left out for clients that isSameSiteIncompatibleClient matches, even when it
		// is set.
		if(sameSiteCookie != null && !SameSiteCookie.isSameSiteIncompatibleClient(userAgent))
		{
			sb.append("; SameSite=").append(sameSiteCookie.getValue()); // No I18N
		}
		if(cookiePriority != null)
		{
			sb.append("; Priority=").append(cookiePriority.getValue()); // No I18N
		}
		return sb.toString();
	}
}
