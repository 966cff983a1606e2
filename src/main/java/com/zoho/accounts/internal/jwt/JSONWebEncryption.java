/*
 * Models a five-part encrypted token (header, encrypted key, IV, ciphertext, auth tag), with every
 * part after the header held as raw bytes. parse splits a dot-separated string and
 * base64url-decodes each part, and serialize reverses this by encoding each part and joining them
 * with dots. Encryption and decryption live on the content algorithm enum: encrypt builds a header
 * naming both algorithms and puts the whole encrypted payload in the ciphertext, leaving key, IV
 * and tag empty. decrypt reads that ciphertext back and sets the parsed payload, which parse
 * itself leaves unset.
 */
package com.zoho.accounts.internal.jwt;

import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.resource.CodecUtil;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class JSONWebEncryption extends JSONWebToken{

	private static final Logger LOGGER = Logger.getLogger(JSONWebEncryption.class.getName());
	private byte[] encryptedKey;
	private byte[] iv;
	private byte[] chiperText;
	private byte[] authTag;

	/**
	 * Shared zero-length array for the parts the content algorithm leaves unfilled; each encodes
	 * to an empty string, so serialize yields a shape like "H...C." with a trailing dot.
	 */
	public static final byte[] EMPTY_BYTES = new byte[]{};

	public JSONWebEncryption(JSONObject header, byte[] encryptedKey, byte[] iv, byte[] chiperText, byte[] authTag) {
		super(header);
		this.encryptedKey = encryptedKey;
		this.iv = iv;
		this.chiperText = chiperText;
		this.authTag = authTag;
	}

	public static JSONWebEncryption parse(String jwe) {
		// split takes a regex, so the dot is quoted to match it literally.
		String[] pieces = jwe.split(Pattern.quote("."));
		// split drops trailing empty strings but keeps interior ones, so "H...C." splits to
		// ["H","","","C"]. That is four pieces ending in ".", which the branch below pads back to
		// five.
		if(pieces.length != 5) {
			//split drops a trailing empty auth tag, so restore it as an empty piece
			if(!(pieces.length == 4) || !jwe.endsWith(".")) { // No I18N
				throw new RuntimeException("Invalid JSON Web Token"); //No I18N
			}
			String[] temp = new String[pieces.length+1];
			System.arraycopy(pieces, 0, temp, 0, pieces.length);
			temp[pieces.length] = "";
			pieces = temp;
		}		
		// The header goes through getJsonObject into JSON, while the other four parts stay as
		// decoded bytes; an empty piece decodes to an empty part.
		return new JSONWebEncryption(getJsonObject(pieces[0]), CodecUtil.BASE64_URL_DECODE(pieces[1]), CodecUtil.BASE64_URL_DECODE(pieces[2]), CodecUtil.BASE64_URL_DECODE(pieces[3]), CodecUtil.BASE64_URL_DECODE(pieces[4]));
	}

	public byte[] getEncryptedKey() {
		return encryptedKey;
	}
	public byte[] getIv() {
		return iv;
	}
	public byte[] getChiperText() {
		return chiperText;
	}
	public byte[] getAuthTag() {
		return authTag;
	}

	public static enum JWEKeyEncryptAlg {
		DIR("dir");

		private String value;
		private JWEKeyEncryptAlg(String value) {
			this.value = value;
		}
		public String getValue(){
			return value;
		}
	}

	public static enum JWEContentEncryptAlg {
		ZOHO_A256CBC("A256CBC") {
			@Override
			public JSONWebEncryption encrypt(JSONObject payLoad, JWEKeyEncryptAlg alg) throws Exception{
				// The payload's JSON text is encrypted under a fixed label, and the resulting
				// string's bytes become the ciphertext; decrypt turns those bytes back into a
				// string with the same default charset.
				String encrypt = CryptoUtil.EAREncrypt("accounts.ear.secret.label", payLoad.toString(), false); //No I18N
				JSONObject object = new JSONObject();
				object.put(JWTHeader.ALGORITHM.getValue(), alg.getValue());
				object.put(JWTHeader.ENCRYPTION.getValue(), getValue());
				JSONWebEncryption jwe = new JSONWebEncryption(object, EMPTY_BYTES, EMPTY_BYTES, encrypt.getBytes(), EMPTY_BYTES);
				// The plaintext payload is also set so the caller can read the claims from the
				// returned token without decrypting it.
				jwe.setJWTPayLoad(payLoad);
				return jwe;
			}
			@Override
			public JSONWebEncryption decrypt(JSONWebEncryption jwe) throws Exception{
				// Only the ciphertext is read; the key, IV and auth tag play no part in
				// decryption. The token passed in is updated in place and returned.
				String decrypt = CryptoUtil.EARDecrypt("accounts.ear.secret.label", new String(jwe.getChiperText()), false); //No I18N
				jwe.setJWTPayLoad(new JSONObject(decrypt));
				return jwe;
			}

		};


		private String value;
		JWEContentEncryptAlg(String value) {
			this.value = value;
		}
		public String getValue(){
			return value;
		}
		public abstract JSONWebEncryption encrypt(JSONObject payLoad, JWEKeyEncryptAlg alg) throws Exception;
		public abstract JSONWebEncryption decrypt(JSONWebEncryption jwe) throws Exception;

		/**
		 * Matches the header's "enc" text against each constant's value. For an unknown or null
		 * value it logs at INFO and returns null, so callers must check for null.
		 */
		public static JWEContentEncryptAlg getEncAlgorithm(String value) {
			for(JWEContentEncryptAlg encAlg : JWEContentEncryptAlg.values()) {
				if(encAlg.getValue().equals(value)) {
					return encAlg;
				}
			}
			LOGGER.log(Level.INFO, "{0} algorithm not supported yet", value); //No I18N
			return null;
		}
	}

	public String serialize() {
		StringBuilder builder = new StringBuilder(CodecUtil.BASE64_URL_ENCODE(getJWTHeader().toString().getBytes()));
		builder.append(".").append(CodecUtil.BASE64_URL_ENCODE(encryptedKey)); //No I18N
		builder.append(".").append(CodecUtil.BASE64_URL_ENCODE(iv)); //No I18N
		builder.append(".").append(CodecUtil.BASE64_URL_ENCODE(chiperText)); //No I18N
		builder.append(".").append(CodecUtil.BASE64_URL_ENCODE(authTag)); //No I18N
		return builder.toString();
	}
}
