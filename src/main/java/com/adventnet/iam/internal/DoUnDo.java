package com.adventnet.iam.internal;

import com.adventnet.iam.CryptoUtil;

/**
 * Reversible digests for confirmation links: DO encrypts the link's data with the server's secret
 * key (CryptoUtil), URL safe; UNDO reads it back.
 */
public class DoUnDo
{
	/**
	 * Exceptions from CryptoUtil reach the caller; nothing is caught here.
	 */
	public static String DO(String data) throws Exception
	{
		return CryptoUtil.encrypt(data, true);
	}

	/**
	 * Reads only digests made with the same URL-safe flag, true, that DO uses.
	 */
	public static String UNDO(String digest) throws Exception
	{
		return CryptoUtil.decrypt(digest, true);
	}
}
