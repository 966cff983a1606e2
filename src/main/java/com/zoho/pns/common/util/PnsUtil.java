package com.zoho.pns.common.util;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

public class PnsUtil
{
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * The current time as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getDate()
	{
		// A new SimpleDateFormat on each call because that class is not thread safe; the JVM's
		// default time zone applies.
		return new SimpleDateFormat(DATE_FORMAT).format(new Date());
	}

	/**
	 * The end of validity of the certificate in a P12 (PKCS#12) file, as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getExpiryDateOfP12(byte[] p12, String password) throws Exception
	{
		return new SimpleDateFormat(DATE_FORMAT).format(getCertificate(p12, password).getNotAfter());
	}

	public static boolean isP12FileExpired(byte[] p12, String password) throws Exception
	{
		// Compared with the current instant, so a certificate that is still valid at this moment
		// is not expired.
		return getCertificate(p12, password).getNotAfter().before(new Date());
	}

	/**
	 * The first X.509 certificate in the file; a wrong password or a file without one throws.
	 */
	private static X509Certificate getCertificate(byte[] p12, String password) throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// A null password loads the store with an empty one.
		ks.load(new ByteArrayInputStream(p12), password == null ? new char[0] : password.toCharArray());
		// Only the first X.509 certificate found is returned. With several certificates, the one
		// chosen follows the keystore's alias order.
		for(Enumeration<String> e = ks.aliases(); e.hasMoreElements();)
		{
			Certificate cert = ks.getCertificate(e.nextElement());
			if(cert instanceof X509Certificate)
			{
				return (X509Certificate)cert;
			}
		}
		throw new Exception("No certificate in P12 file");
	}
}
