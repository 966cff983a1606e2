/*
 * Encrypts and decrypts strings in one of two ways. When EAR is switched on it uses the
 * EncryptAgent common-key call and tags the output with a trailing "__". Otherwise it uses DES
 * with a fixed key, Base64 MIME encoding and URL encoding. Settings live in static fields set
 * through useEAR, punchApiStats, setPrdCode and setRemoteIP, shared by every caller in the
 * process. Each attempt records a success or failure row with its elapsed milliseconds through
 * addStats.
 */
package com.zoho.acs.common;

import com.adventnet.wms.common.stats.influx.StatsDB;
import com.zoho.acs.common.exception.ACSException;
import com.zoho.ear.encryptagent.EncryptAgent;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.spec.KeySpec;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class AcsSecurityUtil 
{
	/**
	 * Built by init() on the first encrypt or decrypt; initialized stays true once set, so later
	 * calls skip init.
	 */
	private static	KeySpec			desKeySpec			= null;
	private static	SecretKeyFactory	desKeyFactory		= null;
	private	static	boolean			initialized			= false;
	private static	String			desKey				= "DES_KEY_PLACEHOLDER";	
	private static String 			keyToken			= "WMS-ACS_EAR_TOKEN";
	private static String 			keyTokenOwnerService= "wmsacs";
	private static final String		ENCRYPT_OPR 		= "ENCRYPT";
	private static final String		DECRYPT_OPR 		= "DECRYPT";
	private static final String		SUCCESS 			= "SUCCESS";
	private static final String		FAILURE 			= "FAILURE";
	private static boolean 			isApiStatsManagerInitialized = false;
	private static	boolean			isEAREnabled		= false;
	private static  String 			prdCode 			= "wms";
	private static final String		EAR_ALGO 			= "EAR";
	private static final String		DES_ALGO 			= "DES";
	private static	boolean			isEARExceptionLoggingEnabled	= false;
	private static  String 			remoteip			= "UNKNOWN";
	private static final String		EAR_SUFFIX			= "__";

	private	static	Logger			logger			= Logger.getLogger(AcsSecurityUtil.class.getName());

	public static String encrypt(String text) throws ACSException 
	{
        if(!initialized)
			init();
				
		try
		{
			// If EAR throws, the exception is dropped and the value is encrypted with DES instead,
			// without the "__" tag, so decrypt later takes the DES branch for it.
			if(isEAREnabled)
			{
				return encryptUsingEar(text); 
			}
		}
		catch(Exception e)
		{
			
		}
				
		long startTime 	= 0;
		try
		{			
			startTime 				= System.currentTimeMillis();
			SecretKey 	key 		= desKeyFactory.generateSecret(desKeySpec);
			Cipher 		desCipher 	= Cipher.getInstance("DES");
            desCipher.init(Cipher.ENCRYPT_MODE, key);			
			byte[] 		cleartext 	= text.getBytes("UTF-8");			
            byte[] 		ciphertext 	= desCipher.doFinal(cleartext);			
			// The MIME encoder breaks output into 76-character lines joined by CRLF. URL encoding
			// then turns those breaks into %0D%0A and Base64 '+', '/' and '=' into %2B, %2F and
			// %3D, so the result never contains '_' and cannot end in the EAR tag.
			Base64.Encoder 	base64encoder 	= Base64.getMimeEncoder();
			String 		cp 			= base64encoder.encodeToString(ciphertext);			
            String 		value 		= URLEncoder.encode(cp , "UTF-8").replace("+", "%20");			
			
			addStats("api_ear_stats", prdCode, ENCRYPT_OPR, DES_ALGO, SUCCESS, remoteip, 1, System.currentTimeMillis()-startTime);
			
			return value;
		}
		catch(Exception e)
		{
			addStats("api_ear_stats", prdCode, ENCRYPT_OPR, DES_ALGO, FAILURE, remoteip, 1, System.currentTimeMillis()-startTime);
			logger.log(Level.INFO, "VNR --> unable to encrpt key : " + text, e);
			throw new ACSException("Unable to encrypt key :"+text);
		}
	}

	public static String decrypt(String text) throws ACSException
	{
		if(!initialized)
			init();
				
		// values encrypted with EAR carry the EAR_SUFFIX marker
		String originalText = text.split(EAR_SUFFIX)[0];
		try
		{
			// A tagged value with EAR switched off, or one whose EAR decryption throws, still
			// falls through to the DES branch with the tag stripped.
			if(isEAREnabled && text.endsWith(EAR_SUFFIX))
			{
				return decryptUsingEar(originalText);
			}
		}
		catch(Exception e)
		{
			
		}

		long startTime 	= 0;
		try
		{
			startTime 					= System.currentTimeMillis();
			SecretKey 		key 		= desKeyFactory.generateSecret(desKeySpec);
			Cipher 			desCipher 	= Cipher.getInstance("DES");
			desCipher.init(Cipher.DECRYPT_MODE, key);
			Base64.Decoder	base64decoder 	= Base64.getMimeDecoder();
			// URL decoding undoes the encoding in encrypt, and the MIME decoder skips the restored
			// line breaks, so the bytes match what doFinal produced there.
			String			ciphertext 	= URLDecoder.decode(originalText, "UTF-8");
			byte[] 			cleartext 		= base64decoder.decode(ciphertext);
			byte[]			ctext 			= desCipher.doFinal(cleartext);
			String 			value  		= new String(ctext,"UTF-8");

			addStats("api_ear_stats", prdCode, DECRYPT_OPR, DES_ALGO, SUCCESS, remoteip, 1, System.currentTimeMillis()-startTime);
			return value;
		}
		catch(Exception e)
		{
			addStats("api_ear_stats", prdCode, DECRYPT_OPR, DES_ALGO, FAILURE, remoteip, 1, System.currentTimeMillis()-startTime);
			logger.log(Level.INFO, "VNR --> unable to decrypt key : " + text, e);
			throw new ACSException("Unable to decrypt key :"+text);
		}
	}

	public static boolean init() throws ACSException
	{
		try
		{
			// DESKeySpec uses the first 8 bytes of the array and throws if it holds fewer, which
			// init reports as an ACSException.
			desKeySpec = new DESKeySpec(desKey.getBytes("UTF-8"));
			desKeyFactory = SecretKeyFactory.getInstance("DES");
			initialized = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new ACSException("Unable to init AcsSecurityUtil");
		}
		
		return initialized;
	}

	public static String encryptUsingEar(String str) throws ACSException	
	{
		long startTime 	= 0;
		try
		{
			startTime 			= System.currentTimeMillis();
			String encStr 	= EncryptAgent.getInstance().encryptWithCommonKey(keyToken,keyTokenOwnerService,str,true);
			
			addStats("api_ear_stats", prdCode, ENCRYPT_OPR, EAR_ALGO, SUCCESS, remoteip, 1, System.currentTimeMillis()-startTime);

			// The "__" tag is what decrypt checks before choosing the EAR branch.
			return encStr + EAR_SUFFIX;
		}
		catch(Exception e)
		{
			addStats("api_ear_stats", prdCode, ENCRYPT_OPR, EAR_ALGO, FAILURE, remoteip, 1, System.currentTimeMillis()-startTime);
			
			if(isEARExceptionLoggingEnabled())
			{
				logger.log(Level.INFO, "VNR --> EAR, " + " error encrypting using EAR, str=" + str, e);
			}
			else
			{
				logger.log(Level.INFO, "VNR --> EAR, " + " error encrypting using EAR, str=" + str, e);
			}
            throw	new ACSException("unable to encrypt key using EAR, str="+str);
		}
	}
	
	public static String decryptUsingEar(String str) throws ACSException
	{
		long startTime 	= 0;
		try
		{
			startTime 			= System.currentTimeMillis();
			String decStr 	= EncryptAgent.getInstance().decryptWithCommonKey(keyToken,keyTokenOwnerService,str,true);
			
			addStats("api_ear_stats", prdCode, DECRYPT_OPR, EAR_ALGO, SUCCESS, remoteip, 1, System.currentTimeMillis()-startTime);
			return decStr;
		}
		catch(Exception e)
		{
			addStats("api_ear_stats", prdCode, DECRYPT_OPR, EAR_ALGO, FAILURE, remoteip, 1, System.currentTimeMillis()-startTime);
			
			// The flag only raises the log level from FINE to INFO.
			if(isEARExceptionLoggingEnabled())
			{
				logger.log(Level.INFO, "VNR --> EAR, " + " error decrypting using EAR, str=" + str, e);
			}
			else
			{
				logger.log(Level.FINE, "VNR --> EAR, " + " error decrypting using EAR, str=" + str, e);
			}
			throw	new ACSException("unable to decrypt key using EAR, str="+str);
		}
	}
	
	/**
	 * Arguments as passed in this class are: measurement name, product code, operation, algorithm,
	 * result, remote IP, a count of 1 and elapsed milliseconds. Nothing is written until
	 * punchApiStats(true), and StatsDB errors are logged and swallowed, so stats never fail an
	 * encryption.
	 */
	public static void addStats(Object... values)
	{
		try
		{
			if(isApiStatsManagerInitialized)
			{
				StatsDB.addData(values);
			}
		}
		catch(Exception e)	
		{
			logger.log(Level.INFO, "VNR --> Error punching ear stats, error=" + e.getMessage(), e);
		}
	}

	/**
	 * Null or empty input leaves the previous code in place ("wms" by default); the value applies
	 * to every later stats row from any thread.
	 */
	public static void setPrdCode(String prd)
	{
		if((prd != null) && !prd.isEmpty())
		{
			prdCode = prd;
		}
	}
	
	public static void punchApiStats(boolean flag)
	{
		isApiStatsManagerInitialized	= flag;
	}

	public 	static	void	useEAR(boolean flag)
	{
		isEAREnabled	= flag;
		logger.info("VNR --> isEAREnabled="+isEAREnabled);
	}

	public static void enableEARExceptionLogging(boolean flag)
	{
		isEARExceptionLoggingEnabled	= flag;
	}

	public static boolean isEARExceptionLoggingEnabled()
	{
		return isEARExceptionLoggingEnabled;
	}

	/**
	 * Same rule as setPrdCode, with "UNKNOWN" as the default; one value is shared by all callers,
	 * so each row records the IP most recently set.
	 */
	public static void setRemoteIP(String ip)
	{
		if((ip != null) && !ip.isEmpty())
		{
			remoteip = ip;
		}
	}
}
