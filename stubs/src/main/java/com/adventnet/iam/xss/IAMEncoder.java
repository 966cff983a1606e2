/*
 * Stand-in for the security library's output encoder (com.adventnet.iam.xss.IAMEncoder): encodes
 * text for HTML, HTML attributes, JavaScript strings, URLs and headers.
 */
package com.adventnet.iam.xss;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class IAMEncoder
{
	private static final IAMEncoder INSTANCE = new IAMEncoder();

	/**
	 * The encoder as an object, for templates that call its methods.
	 */
	public static IAMEncoder encoder()
	{
		return INSTANCE;
	}

	public static String encodeHTML(String s)
	{
		if(s == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch(c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#x27;"); break;
				case '/': sb.append("&#x2f;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Like encodeHTML, but an empty result for null.
	 */
	public static String safeEncodeHTML(String s)
	{
		return s == null ? "" : encodeHTML(s);
	}

	/**
	 * Like encodeHTMLAttribute, but an empty result for null.
	 */
	public static String safeEncodeHTMLAttribute(String s)
	{
		return s == null ? "" : encodeHTMLAttribute(s);
	}

	/**
	 * Everything but letters and digits becomes a numeric character reference.
	 */
	public static String encodeHTMLAttribute(String s)
	{
		if(s == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if(Character.isLetterOrDigit(c))
			{
				sb.append(c);
			}
			else
			{
				sb.append("&#x").append(Integer.toHexString(c)).append(';');
			}
		}
		return sb.toString();
	}

	/**
	 * Everything but letters, digits, space, comma and period becomes a \\xHH or \\uHHHH escape,
	 * so the result is safe inside a quoted script string.
	 */
	public static String encodeJavaScript(String s)
	{
		if(s == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if(Character.isLetterOrDigit(c) || c == ' ' || c == ',' || c == '.')
			{
				sb.append(c);
			}
			else if(c < 256)
			{
				sb.append(String.format("\\x%02X", (int) c));
			}
			else
			{
				sb.append(String.format("\\u%04X", (int) c));
			}
		}
		return sb.toString();
	}

	public static String encodeURL(String s)
	{
		return s == null ? null : URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/**
	 * Drops CR and LF, so the value cannot start a new header.
	 */
	public static String encodeHeader(String s)
	{
		return s == null ? null : s.replace("\r", "").replace("\n", "");
	}
}
