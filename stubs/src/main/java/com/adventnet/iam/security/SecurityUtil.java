/*
 * Stand-in for the security library's helpers (com.adventnet.iam.security.SecurityUtil): safe XML
 * parsers, the CSRF cookie, the request of the current thread, and system signatures between
 * services ("service-time-signature": MD5withRSA of the time, in hex, checked with the service's
 * public key). The signing key is this JVM's own RSA key pair, or the one that the system
 * properties security.private.key / security.public.key (hex PKCS#8 / X.509) give.
 */
package com.adventnet.iam.security;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class SecurityUtil
{
	private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<HttpServletRequest>();
	private static final long SIGNATURE_VALIDITY = 5 * 60 * 1000L;
	private static KeyPair keyPair;

	public static boolean isValid(Object value)
	{
		if(value instanceof String)
		{
			return !((String) value).trim().isEmpty() && !"null".equals(value); // No I18N
		}
		if(value instanceof Collection)
		{
			return !((Collection<?>) value).isEmpty();
		}
		if(value instanceof Map)
		{
			return !((Map<?, ?>) value).isEmpty();
		}
		return value != null;
	}

	public static DocumentBuilder getDocumentBuilder()
	{
		return getDocumentBuilder(false, false, null);
	}

	/**
	 * A parser that reads no DTDs or external entities; the given features (name to true or false,
	 * as Boolean or text) are set on its factory as well. A feature the parser does not know is an
	 * IllegalArgumentException.
	 */
	public static DocumentBuilder getDocumentBuilder(boolean namespaceAware, boolean validating, Properties features)
	{
		try
		{
			return newDocumentBuilder(namespaceAware, validating, features);
		}
		catch(ParserConfigurationException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	private static DocumentBuilder newDocumentBuilder(boolean namespaceAware, boolean validating, Properties features) throws ParserConfigurationException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		factory.setValidating(validating);
		factory.setExpandEntityReferences(false);
		factory.setXIncludeAware(false);
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false); // No I18N
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); // No I18N
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); // No I18N
		if(features != null)
		{
			for(Object name : features.keySet())
			{
				factory.setFeature(name.toString(), Boolean.parseBoolean(String.valueOf(features.get(name))));
			}
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setEntityResolver(new DummyEntityResolver());
		return builder;
	}

	public static KeyFactory getKeyFactory() throws NoSuchAlgorithmException
	{
		return KeyFactory.getInstance("RSA"); // No I18N
	}

	public static byte[] BASE16_DECODE(String hex) throws DecoderException
	{
		return Hex.decodeHex(hex);
	}

	public static String getFileAsString(File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static void setCurrentRequest(HttpServletRequest request)
	{
		if(request == null)
		{
			CURRENT_REQUEST.remove();
		}
		else
		{
			CURRENT_REQUEST.set(request);
		}
	}

	/**
	 * The request that the security filter is serving on this thread.
	 */
	public static HttpServletRequest getCurrentRequest()
	{
		return CURRENT_REQUEST.get();
	}

	/**
	 * The request URI without the context path.
	 */
	public static String getRequestURI(HttpServletRequest request)
	{
		return request.getRequestURI().substring(request.getContextPath().length());
	}

	public static String getCSRFCookieName(HttpServletRequest request)
	{
		return SecurityFilter.getCSRFCookieName(request);
	}

	public static String getCSRFParamName(HttpServletRequest request)
	{
		return SecurityFilter.getCSRFParamName(request);
	}

	public static String getCSRFCookie(HttpServletRequest request)
	{
		String name = getCSRFCookieName(request);
		if(request.getCookies() != null)
		{
			for(Cookie c : request.getCookies())
			{
				if(c.getName().equals(name))
				{
					return c.getValue();
				}
			}
		}
		return null;
	}

	static String getServiceName()
	{
		return System.getProperty("security.service.name", "AaaServer"); // No I18N
	}

	private static synchronized KeyPair getKeyPair() throws Exception
	{
		if(keyPair == null)
		{
			String priv = System.getProperty("security.private.key");
			String pub = System.getProperty("security.public.key");
			if(priv != null && pub != null)
			{
				keyPair = new KeyPair(getKeyFactory().generatePublic(new X509EncodedKeySpec(Hex.decodeHex(pub))), getKeyFactory().generatePrivate(new PKCS8EncodedKeySpec(Hex.decodeHex(priv))));
			}
			else
			{
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA"); // No I18N
				generator.initialize(2048);
				keyPair = generator.generateKeyPair();
			}
		}
		return keyPair;
	}

	/**
	 * This JVM's public key, hex X.509.
	 */
	static String getPublicKey()
	{
		try
		{
			return Hex.encodeHexString(getKeyPair().getPublic().getEncoded());
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static String sign()
	{
		return sign(getServiceName());
	}

	/**
	 * A signature of the current time in the name of the given service.
	 */
	public static String sign(String serviceName)
	{
		try
		{
			String time = String.valueOf(System.currentTimeMillis());
			PrivateKey key = getKeyPair().getPrivate();
			Signature sig = Signature.getInstance("MD5withRSA"); // No I18N
			sig.initSign(key);
			sig.update(time.getBytes(StandardCharsets.UTF_8));
			return serviceName + "-" + time + "-" + Hex.encodeHexString(sig.sign());
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * True for a signature made by sign within the last five minutes by a service whose public key
	 * the authenticator knows.
	 */
	static boolean verify(String signature, Authenticator authenticator)
	{
		String[] parts = signature.split("-");
		if(parts.length != 3)
		{
			return false;
		}
		try
		{
			if(Math.abs(System.currentTimeMillis() - Long.parseLong(parts[1])) > SIGNATURE_VALIDITY)
			{
				return false;
			}
			String publicKey = authenticator.getServicePublicKey(parts[0]);
			if(publicKey == null)
			{
				return false;
			}
			PublicKey key = getKeyFactory().generatePublic(new X509EncodedKeySpec(Hex.decodeHex(publicKey)));
			Signature sig = Signature.getInstance("MD5withRSA"); // No I18N
			sig.initVerify(key);
			sig.update(parts[1].getBytes(StandardCharsets.UTF_8));
			return sig.verify(Hex.decodeHex(parts[2]));
		}
		catch(Exception e)
		{
			return false;
		}
	}
}
