/*
 * Stand-in for the encryption-at-rest agent's settings (com.zoho.ear.common.util.AgentConfiguration).
 * The keys are derived from the system property ear.master.key; in stand-alone mode (no key
 * server) that is the only mode there is.
 */
package com.zoho.ear.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.spec.SecretKeySpec;

public class AgentConfiguration
{
	private static volatile boolean standAloneMode = true;

	public static void setStandAloneMode(boolean mode)
	{
		standAloneMode = mode;
	}

	/**
	 * The AES key of the given label: SHA-256 of the master key and the label.
	 */
	public static SecretKeySpec getKey(String label) throws EARException
	{
		String master = System.getProperty("ear.master.key");
		if(master == null)
		{
			throw new EARException("ear.master.key is not set" + (standAloneMode ? "" : " and no key server is available"), null);
		}
		try
		{
			byte[] key = MessageDigest.getInstance("SHA-256").digest((master + ":" + label).getBytes(StandardCharsets.UTF_8)); // No I18N
			return new SecretKeySpec(key, "AES"); // No I18N
		}
		catch(Exception e)
		{
			throw new EARException("Cannot derive the key " + label, e);
		}
	}
}
