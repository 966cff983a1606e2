/*
 * Stand-in for the encryption-at-rest file agent (com.zoho.ear.fileencryptagent.FileEncryptAgent):
 * AES-GCM streams with the key of the given id and token (AgentConfiguration); the IV comes first
 * in the stream.
 */
package com.zoho.ear.fileencryptagent;

import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.EARException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;

public class FileEncryptAgent
{
	private static final FileEncryptAgent INSTANCE = new FileEncryptAgent();
	private static final SecureRandom RANDOM = new SecureRandom();

	public static FileEncryptAgent getInstance()
	{
		return INSTANCE;
	}

	public OutputStream getEncryptOutputStream(long id, OutputStream out, boolean isNewFile, String token) throws EARException, IOException
	{
		byte[] iv = new byte[12];
		RANDOM.nextBytes(iv);
		out.write(iv);
		return new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, id, token, iv));
	}

	public InputStream getDecryptInputStream(long id, InputStream in, boolean isNewFile, String token) throws EARException, IOException
	{
		byte[] iv = in.readNBytes(12);
		return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, id, token, iv));
	}

	private static Cipher cipher(int mode, long id, String token, byte[] iv) throws EARException
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding"); // No I18N
			cipher.init(mode, AgentConfiguration.getKey(token + "/" + id), new GCMParameterSpec(128, iv));
			return cipher;
		}
		catch(EARException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new EARException("Cannot set up the cipher", e);
		}
	}
}
