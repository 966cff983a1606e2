/*
 * Static shortcuts that pass a key label, the text and a searchable flag to the AccountsSetup
 * instance's encrypt or decrypt. They return its result and let its exceptions propagate.
 */
package com.zoho.accounts.internal.util;

import com.zoho.accounts.internal.AccountsSetup;

public class CryptoUtil
{

	public static String EAREncrypt(String keyLabel, String plainText, boolean isSearchable) throws Exception
	{
		return AccountsSetup.getInstance().encrypt(keyLabel, plainText, isSearchable);
	}

	public static String EARDecrypt(String keyLabel, String encryptedText, boolean isSearchable) throws Exception
	{
		return AccountsSetup.getInstance().decrypt(keyLabel, encryptedText, isSearchable);
	}

}
