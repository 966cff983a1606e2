/*
 * Implements the server side of FIDO U2F security-key registration and sign-in checks using
 * BouncyCastle. registerYubikey parses a registration response and verifies its signature with the
 * attestation certificate's key. It then matches the returned challenge against the one in the
 * user's temporary token details before replacing the stored registration data. validateResponse
 * rebuilds the stored P-256 key and checks challenge, key handle and counter, then verifies the
 * sign-in signature and stores the new counter on success. Both rely on the web-safe Base64 and
 * ECDSA helpers here.
 */
package com.zoho.accounts.internal;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.RestProtoUtil;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECPoint;
import org.json.JSONObject;

public class YubikeyUtil {
	static
	{
		// Registers BouncyCastle globally, so the "ECDSA" KeyFactory used in validateResponse can
		// be found by name.
		Security.addProvider(new BouncyCastleProvider());
	}
	private static final Provider BC_PROVIDER = new BouncyCastleProvider();
	/**
	 * URL-safe alphabet with no '=' padding on output.
	 */
	private static final BaseEncoding BASE64_ENCODER = BaseEncoding.base64Url().omitPadding();
    private static final BaseEncoding BASE64_DECODER = BaseEncoding.base64Url();
    public static String encode(byte[] decoded) 
    {
	    return BASE64_ENCODER.encode(decoded);
    }
    public static byte[] decode(String encoded) 
    {
	    return BASE64_DECODER.decode(encoded);
    }
    /**
     * Only allocates a zero-filled buffer of the given size; callers fill it with readFully.
     */
    public static byte[] read(int numberOfBytes) throws IOException
    {
	    return new byte[numberOfBytes];
    }
	public static X509Certificate parseDer(InputStream is) throws CertificateException
	{
		return (X509Certificate) CertificateFactory.getInstance("X.509", BC_PROVIDER).generateCertificate(is);
	}

	/**
	 * Returns true or throws. A failed check throws an Exception whose message holds the key and
	 * the Base64 of data and signature, and provider errors are wrapped the same way, so callers
	 * never get false from here.
	 */
	public static boolean checkSignature(PublicKey publicKey, byte[] signedBytes, byte[] signature) throws Exception
	{
		try 
		{
			Security.addProvider(new BouncyCastleProvider());
			Signature ecdsaSignature = Signature.getInstance("SHA256withECDSA");
			ecdsaSignature.initVerify(publicKey);
			ecdsaSignature.update(signedBytes);
			boolean temp = ecdsaSignature.verify(signature);
			if(!temp)
			{
				throw new Exception(String.format(
						"Signature is invalid. Public key: %s, signed data: %s , signature: %s",
						publicKey, BASE64_ENCODER.encode(signedBytes), BASE64_ENCODER.encode(signature)));
			}
			return temp;
		}
		catch (GeneralSecurityException e) {
			throw new Exception(String.format(
						"Failed to verify signature. Public key: %s, signed data: %s , signature: %s",
						publicKey, BASE64_ENCODER.encode(signedBytes), BASE64_ENCODER.encode(signature)),
					e);
		}
	}
	/**
	 * 32 random bytes, encoded without padding as 43 base64url characters.
	 */
	public static String generateRandomChallenge()
	{
		SecureRandom random = new SecureRandom();
		byte[] randomBytes = new byte[32];
		random.nextBytes(randomBytes);
		return encode(randomBytes);
	}
	public static boolean registerYubikey(String appId, String clientData, String registrationData, String yubName, User usr, boolean isEnforcementt) throws Exception
	{
		try(DataInputStream bytes = new DataInputStream(new ByteArrayInputStream(decode(registrationData))))
		{
		
			// Reads the registration layout in order: one leading byte skipped, a 65-byte public
			// key, a one-byte key-handle length and that many handle bytes, a DER attestation
			// certificate, and the rest as the signature.
			bytes.readByte();
			byte[] readBytes = read(65);
			bytes.readFully(readBytes);
			byte[] userPublicKey = readBytes;
			readBytes = read(bytes.readUnsignedByte());
			bytes.readFully(readBytes);
			byte[] keyHandle = readBytes;
			// Depends on parseDer leaving the stream at the end of the certificate, so that
			// available() then counts only the signature bytes.
			final X509Certificate attestationCertificate = parseDer(bytes);			
			readBytes = read(bytes.available());
			bytes.readFully(readBytes);
			byte[] signature = readBytes;
			// The challenge and the SHA-256 of the client data both come from this one decoded
			// text, so they describe the same bytes the key signed.
			String temp = new String(decode(clientData));
			JSONObject tempTokenDetail;
			JSONObject challData = new JSONObject(temp); 
			String challengeRes = challData.optString("challenge");
			ByteArrayDataOutput data = ByteStreams.newDataOutput();
			byte[] appIdHash = java.security.MessageDigest.getInstance("SHA-256").digest(appId.getBytes());
		    byte[] clientDataHash = java.security.MessageDigest.getInstance("SHA-256").digest(temp.getBytes());
		    // Signed message order: a zero byte, SHA-256 of appId, SHA-256 of client data, key
		    // handle, then public key; it must match the order the key used.
		    data.write(0);
		    data.write(appIdHash);
		    data.write(clientDataHash);
		    data.write(keyHandle);
		    data.write(userPublicKey);
		    
		    if(checkSignature(attestationCertificate.getPublicKey(),data.toByteArray(),signature))
		    {
		    	 // A valid signature is not enough, because the challenge must also equal the one
		    	 // saved under yubikey_setup; otherwise the method returns false.
		    	 tempTokenDetail = CSPersistenceAPIImpl.getTempTokenDetail(isEnforcementt,usr);
		    	 if(tempTokenDetail.has("yubikey_setup"))
		    	 {
		    		 JSONObject yubikeySetup = tempTokenDetail.getJSONObject("yubikey_setup");
		    		 String challenge = yubikeySetup.optString("challenge");
		    		 if(challenge.equals(challengeRes))
		    		 {
		    			 // Stored data is deleted before the new record is posted. The new record
		    			 // is marked primary with counter -1, so a first sign-in counter of 0 or
		    			 // more passes the check in validateResponse.
		    			 Accounts.getYubikeyRegistrationDataURI(usr.getZaid(), usr.getZuid()).DELETE(); 
		    			 AccountsProto.Account.User.YubikeyRegistrationData yurd = AccountsProto.Account.User.YubikeyRegistrationData.newBuilder().setClientData(clientData).setPublicKey(encode(userPublicKey)).setKeyhandle(encode(keyHandle)).setYubikeyId(yubName).setCounter(-1).setIsPrimary(true).build();
		    			 RestProtoUtil.POST(Accounts.getYubikeyRegistrationDataURI(usr.getZaid(), usr.getZuid()), yurd);
		    				    			
		    			 return true;
		    		 }
		    	 }
		    }
		  }
		 return false;
	}
	public static boolean validateResponse(String appId, String keyHandle, String encodedClientData, String signatureData,AccountsProto.Account.User.YubikeyRegistrationData yud, User usr,AccountsProto.Account.User.AuthToken at)throws Exception
	{
		try(DataInputStream bytes = new DataInputStream(new ByteArrayInputStream(decode(signatureData)))){
			
			// The expected challenge is kept in the auth token's detail JSON under yubikey_signin.
			// A missing token, missing details or missing key returns false before any signature
			// work.
			String details= null;
			if(at!=null)
			{
				details= at.hasAuthTokenDetails()? at.getAuthTokenDetails().getDetails():null;
			}
			
			if(!IAMUtil.isValid(details))
				return false;
			
			JSONObject jDetails = new JSONObject(details);
			if(!jDetails.has("yubikey_signin"))
			{
				return false;
			}
			String clientData = new String(decode(encodedClientData));
			JSONObject challData = new JSONObject(clientData);
			String challengeRes = challData.optString("challenge");
			JSONObject yubikeySignin=jDetails.optJSONObject("yubikey_signin");
			String challenge = yubikeySignin.optString("challenge");
			// Sign-in response layout: one user-presence byte, a 4-byte big-endian counter, then
			// the signature up to the end of the data.
			byte userPre = bytes.readByte();
	        long counter =  bytes.readInt();
			// Rejects a challenge mismatch, a different key handle, or a counter below the stored
			// one; an equal counter passes.
			if(!IAMUtil.isValid(challenge) || !challenge.equals(challengeRes) || !yud.getKeyhandle().equals(keyHandle) || yud.getCounter()>counter) {
				return false;
			}
			  byte[] readBytes = new byte[bytes.available()];
			  bytes.readFully(readBytes);
			  byte[] sig = readBytes;
			  // The stored key is the raw point saved at registration, decoded on secp256r1 and
			  // wrapped as an ECDSA public key.
			  X9ECParameters curve = SECNamedCurves.getByName("secp256r1");

		        ECPoint point = curve.getCurve().decodePoint(decode(yud.getPublicKey()));
		        PublicKey pubKey = KeyFactory.getInstance("ECDSA").generatePublic(
		                new ECPublicKeySpec(point,
		                        new ECParameterSpec(curve.getCurve(), curve.getG(), curve.getN(), curve.getH())));
		        byte[] appIdHash = java.security.MessageDigest.getInstance("SHA-256").digest(appId.getBytes());
			    byte[] clientDataHash = java.security.MessageDigest.getInstance("SHA-256").digest(clientData.getBytes());
			    ByteArrayDataOutput data = ByteStreams.newDataOutput();
		        // Signed message order: SHA-256 of appId, presence byte, counter, SHA-256 of
		        // client data.
		        data.write(appIdHash);
		        data.write(userPre);
		        data.writeInt((int)counter);
		        data.write(clientDataHash);
		        boolean verified = checkSignature(pubKey, data.toByteArray(), sig);
		        if(verified)
		        {
		        	// Only the counter is sent, so the next sign-in must present a counter of at
		        	// least this value.
		        	Accounts.getYubikeyRegistrationDataURI(usr.getZaid(), usr.getZuid(),yud.getYubikeyId()).PUT(AccountsProto.Account.User.YubikeyRegistrationData.newBuilder().setCounter((int) counter).build());
		        }
		        return verified;
		}
		
	}
}
