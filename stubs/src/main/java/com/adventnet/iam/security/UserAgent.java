/*
 * Stand-in for the security library's user agent parser (com.adventnet.iam.security.UserAgent):
 * browser, operating system and device read from the User-Agent header.
 */
package com.adventnet.iam.security;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserAgent
{
	private static final String[][] BROWSERS = {{"Edge", "Edg(?:e|A|iOS)?/(\\d+)"}, {"Opera", "(?:OPR|Opera)/(\\d+)"}, {"Firefox", "(?:Firefox|FxiOS)/(\\d+)"}, {"Chrome", "(?:Chrome|CriOS)/(\\d+)"}, {"Safari", "Version/(\\d+).*Safari"}, {"Internet Explorer", "(?:MSIE |rv:)(\\d+)"}};
	private static final String[][] SYSTEMS = {{"Windows", "Windows NT (\\d+)\\.(\\d+)"}, {"iOS", "(?:iPhone|iPad|iPod).*? OS (\\d+)_(\\d+)"}, {"Mac OS X", "Mac OS X (\\d+)[_.](\\d+)"}, {"Android", "Android (\\d+)(?:\\.(\\d+))?"}, {"Linux", "Linux()()"}};

	private String browserName = "Unknown"; // No I18N
	private String browserMajorVersion = "";
	private String osName = "Unknown"; // No I18N
	private int osMajorVersion = -1;
	private int osMinorVersion = -1;
	private String deviceName = "Unknown"; // No I18N
	private String deviceType = "Computer"; // No I18N

	public UserAgent(String userAgent)
	{
		if(userAgent == null)
		{
			return;
		}
		for(String[] b : BROWSERS)
		{
			Matcher m = Pattern.compile(b[1]).matcher(userAgent);
			if(m.find())
			{
				browserName = b[0];
				browserMajorVersion = m.group(1);
				break;
			}
		}
		for(String[] s : SYSTEMS)
		{
			Matcher m = Pattern.compile(s[1]).matcher(userAgent);
			if(m.find())
			{
				osName = s[0];
				// -1 where the user agent gives no version
				osMajorVersion = m.group(1) == null || m.group(1).isEmpty() ? -1 : Integer.parseInt(m.group(1));
				osMinorVersion = m.group(2) == null || m.group(2).isEmpty() ? -1 : Integer.parseInt(m.group(2));
				break;
			}
		}
		if(userAgent.contains("iPad") || userAgent.contains("Tablet"))
		{
			deviceType = "Tablet"; // No I18N
		}
		else if(userAgent.contains("Mobile") || userAgent.contains("iPhone") || userAgent.contains("Android"))
		{
			deviceType = "Mobile"; // No I18N
		}
		Matcher m = Pattern.compile("(iPhone|iPad|iPod|Macintosh|Windows|Linux)").matcher(userAgent);
		if(m.find())
		{
			deviceName = m.group(1);
		}
		Matcher android = Pattern.compile("Android [^;)]*; ([^;)]+?)(?: Build/[^;)]*)?\\)").matcher(userAgent);
		if(android.find())
		{
			deviceName = android.group(1).trim();
		}
	}

	public UserAgent(SecurityRequestWrapper request, String userAgent)
	{
		this(userAgent);
	}

	public String getBrowserName()
	{
		return browserName;
	}

	public String getBrowserMajorVersion()
	{
		return browserMajorVersion;
	}

	public String getOsName()
	{
		return osName;
	}

	public int getOsMajorVersion()
	{
		return osMajorVersion;
	}

	public int getOsMinorVersion()
	{
		return osMinorVersion;
	}

	public String getDeviceName()
	{
		return deviceName;
	}

	public String getDeviceType()
	{
		return deviceType;
	}
}
