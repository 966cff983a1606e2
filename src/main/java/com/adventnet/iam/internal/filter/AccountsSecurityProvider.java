package com.adventnet.iam.internal.filter;

import com.adventnet.iam.security.SecurityProvider;
import com.zoho.security.cache.CacheConfiguration;

/**
 * The accounts server's security provider, named in its security file; it also gives the cache
 * node that keeps the captcha throttling counts (system properties captcha.redis.host and
 * captcha.redis.port, this machine's Redis by default).
 */
public class AccountsSecurityProvider extends SecurityProvider
{
	private static CacheConfiguration captchaRollingConfig;

	/**
	 * Synchronized so that concurrent first calls build one configuration. Changes to the two
	 * properties after that are never seen.
	 */
	public static synchronized CacheConfiguration getCaptchaRollingConfig()
	{
		if(captchaRollingConfig == null)
		{
			// Integer.getInteger falls back to 6379 when the port property is absent or not a
			// number.
			captchaRollingConfig = new CacheConfiguration("captcha", System.getProperty("captcha.redis.host", "127.0.0.1"), Integer.getInteger("captcha.redis.port", 6379)); // No I18N
		}
		return captchaRollingConfig;
	}
}
