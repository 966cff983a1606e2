/*
 * Stand-in for the encryption-at-rest agent (com.zoho.ear.encryptagent.EncryptAgent): AES-GCM
 * with keys derived from the key label (AgentConfiguration); text comes out as Base64 of the IV
 * and the cipher text.
 */
package com.zoho.ear.encryptagent;

import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.EARException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

public class EncryptAgent
{
	private static final EncryptAgent INSTANCE = new EncryptAgent();
	private static final SecureRandom RANDOM = new SecureRandom();

	public static EncryptAgent getInstance()
	{
		return INSTANCE;
	}

	public String encryptWithCommonKey(String keyToken, String ownerService, String plainText, boolean isBase64) throws EARException
	{
		try
		{
			byte[] iv = new byte[12];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding"); // No I18N
			cipher.init(Cipher.ENCRYPT_MODE, AgentConfiguration.getKey(ownerService + "/" + keyToken), new GCMParameterSpec(128, iv));
			byte[] ct = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + ct.length).put(iv).put(ct).array());
		}
		catch(EARException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new EARException("Encryption failed", e);
		}
	}

	public String decryptWithCommonKey(String keyToken, String ownerService, String cipherText, boolean isBase64) throws EARException
	{
		try
		{
			byte[] all = Base64.getDecoder().decode(cipherText);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding"); // No I18N
			cipher.init(Cipher.DECRYPT_MODE, AgentConfiguration.getKey(ownerService + "/" + keyToken), new GCMParameterSpec(128, all, 0, 12));
			return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
		}
		catch(EARException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new EARException("Decryption failed", e);
		}
	}

	public String decrypt(String keyLabel, String cipherText, String ownerService, boolean isBase64) throws EARException
	{
		return decryptWithCommonKey(keyLabel, ownerService, cipherText, isBase64);
	}
}
