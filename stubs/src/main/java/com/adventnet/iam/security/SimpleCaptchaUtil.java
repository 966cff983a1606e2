/*
 * Stand-in for the security library's captcha store (com.adventnet.iam.security.SimpleCaptchaUtil):
 * each captcha is kept by the IAM server's captcha store (IAMProxy's AuthAPI, which the captcha resource
 * /webclient/v1/captcha/<digest> reads to draw it) under its digest until it is answered once.
 */
package com.adventnet.iam.security;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;

import javax.servlet.http.HttpServletRequest;

public class SimpleCaptchaUtil
{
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
		try
		{
			return IAMProxy.getInstance().getAuthAPI().generateCAPTCHA();
		}
		catch(IAMException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static boolean verify(String digest, String answer)
	{
		try
		{
			return answer != null && IAMProxy.getInstance().getAuthAPI().verifyCAPTCHA(digest, answer.trim());
		}
		catch(IAMException e)
		{
			return false;
		}
	}
}
