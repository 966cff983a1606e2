/*
 * Stand-in for the security library's IP helpers (com.adventnet.iam.security.IPUtil): IPv4
 * addresses as numbers and back, range checks, and the full form of IPv6 addresses.
 */
package com.adventnet.iam.security;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPUtil
{
	/**
	 * The IPv4 address as a number (a.b.c.d is a*2^24 + b*2^16 + c*2^8 + d), or -1 if it is not one.
	 */
	public static long IP_LONG(String ip)
	{
		if(ip == null)
		{
			return -1;
		}
		String[] parts = ip.trim().split("\\.");
		if(parts.length != 4)
		{
			return -1;
		}
		long value = 0;
		try
		{
			for(String p : parts)
			{
				int octet = Integer.parseInt(p);
				if(octet < 0 || octet > 255)
				{
					return -1;
				}
				value = (value << 8) | octet;
			}
		}
		catch(NumberFormatException e)
		{
			return -1;
		}
		return value;
	}

	public static String IP_STRING(long ip)
	{
		return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
	}

	public static String IP_STRING(Long ip)
	{
		return ip == null ? null : IP_STRING(ip.longValue());
	}

	public static boolean IS_IP_IN_RANGE(String ip, String fromIp, String toIp)
	{
		long value = IP_LONG(ip);
		return value != -1 && value >= IP_LONG(fromIp) && value <= IP_LONG(toIp);
	}

	/**
	 * The IPv6 address in its full form (eight groups of four hex digits); null if it is not one.
	 */
	public static String toIpv6FormattedAddress(String ip)
	{
		if(ip == null || ip.indexOf(':') == -1)
		{
			return null;
		}
		try
		{
			byte[] b = InetAddress.getByName(ip).getAddress();
			if(b.length != 16)
			{
				return null;
			}
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < 16; i += 2)
			{
				if(i > 0)
				{
					sb.append(':');
				}
				sb.append(String.format("%02x%02x", b[i], b[i + 1]));
			}
			return sb.toString();
		}
		catch(UnknownHostException e)
		{
			return null;
		}
	}
}
