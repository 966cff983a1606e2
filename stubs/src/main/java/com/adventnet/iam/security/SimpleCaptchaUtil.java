/*
 * Stand-in for the security library's captcha store (com.adventnet.iam.security.SimpleCaptchaUtil):
 * each captcha is a random text kept under a random digest until it is answered once.
 */
package com.adventnet.iam.security;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

public class SimpleCaptchaUtil
{
	private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"; // No I18N
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Map<String, String> CAPTCHAS = new ConcurrentHashMap<String, String>();

	public static String generateCAPTCHA(HttpServletRequest request)
	{
		return newCaptcha();
	}

	public static boolean verifyCAPTCHA(HttpServletRequest request, String digest, String answer)
	{
		return verify(digest, answer);
	}

	static String newCaptcha()
	{
		StringBuilder text = new StringBuilder();
		for(int i = 0; i < 6; i++)
		{
			text.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
		}
		String digest = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
		CAPTCHAS.put(digest, text.toString());
		return digest;
	}

	static boolean verify(String digest, String answer)
	{
		String text = digest == null ? null : CAPTCHAS.remove(digest);
		return text != null && answer != null && text.equalsIgnoreCase(answer.trim());
	}
}
