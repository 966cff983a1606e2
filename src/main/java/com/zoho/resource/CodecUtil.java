/*
 * Gathers static helpers over the JDK codecs, Commons Codec, Bouncy Castle MD4 and jBCrypt. The
 * text digests feed every value's UTF-8 bytes into one digest in order. Failures of algorithms
 * that are looked up by name surface as IllegalStateException, except in MD5, SHA1 and SHA256,
 * which hand back a fresh MessageDigest and declare the checked exception. bCrypt hashing reads
 * the shared static cost, so setBCryptLogRounds affects every hash made after it.
 */
package com.zoho.resource;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.crypto.digests.MD4Digest;
import org.mindrot.jbcrypt.BCrypt;

/** Encodings, digests, HMACs and password hashes. Strings are read as UTF-8. */
public class CodecUtil {

	/**
	 * bcrypt log rounds: the work grows as 2 to this power, so 10 means 1024 rounds; it is static,
	 * so the setting is process-wide.
	 */
	private static int bCryptLogRounds = 10;

	/** HMAC algorithms. */
	public enum HMAC {
		SHA1("HmacSHA1"), SHA256("HmacSHA256"), SHA512("HmacSHA512");

		private final String algorithm;

		HMAC(String algorithm) {
			this.algorithm = algorithm;
		}

		public byte[] hash(byte[] key, byte[] data) {
			try {
				// A new Mac is made on each call, so calls share no state.
				Mac mac = Mac.getInstance(algorithm);
				mac.init(new SecretKeySpec(key, algorithm));
				return mac.doFinal(data);
			} catch (Exception ex) {
				// Unknown algorithms and rejected keys become unchecked, so callers need no try
				// block.
				throw new IllegalStateException(ex);
			}
		}
	}

	public static String BASE64_ENCODE(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	/** URL safe (with "-" and "_", no padding) when asked. */
	public static String BASE64_ENCODE(byte[] bytes, boolean urlSafe) {
		return urlSafe ? Base64.getUrlEncoder().withoutPadding().encodeToString(bytes) : BASE64_ENCODE(bytes);
	}

	public static byte[] BASE64_DECODE(String s) {
		// The MIME decoder accepts line breaks in the input and skips characters outside the
		// Base64 alphabet.
		return Base64.getMimeDecoder().decode(s);
	}

	/** URL-safe Base64 without padding. */
	public static String BASE64_URL_ENCODE(byte[] bytes) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	public static byte[] BASE64_URL_DECODE(String s) {
		// Takes input with or without padding.
		return Base64.getUrlDecoder().decode(s);
	}

	public static String BASE32_ENCODE(byte[] bytes) {
		return new Base32().encodeAsString(bytes);
	}

	public static byte[] BASE32_DECODE(String s) {
		return new Base32().decode(s);
	}

	/**
	 * Private variant for the helpers below: wraps the checked exception, unlike MD5, SHA1 and
	 * SHA256.
	 */
	private static MessageDigest digest(String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public static MessageDigest MD5() throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("MD5");
	}

	public static MessageDigest SHA1() throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("SHA-1");
	}

	public static MessageDigest SHA256() throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("SHA-256");
	}

	/**
	 * Values are fed with no separator, so md5("ab", "c") equals md5("abc"); a null value throws
	 * NullPointerException.
	 */
	private static byte[] digest(String algorithm, String... values) {
		MessageDigest md = digest(algorithm);
		for (String v : values) {
			md.update(v.getBytes(StandardCharsets.UTF_8));
		}
		return md.digest();
	}

	/** Hex MD5 of the values joined. */
	public static String md5(String... values) {
		return Hex.encodeHexString(digest("MD5", values));
	}

	public static String sha1Hex(String... values) {
		return Hex.encodeHexString(digest("SHA-1", values));
	}

	public static String sha512Hex(String... values) {
		return Hex.encodeHexString(digest("SHA-512", values));
	}

	public static String sha512UsingBase64(String... values) {
		return BASE64_ENCODE(digest("SHA-512", values));
	}

	/** NT hash: hex MD4 of the UTF-16LE password. */
	public static String nthash(String password) {
		// The NT hash is computed over the UTF-16LE bytes, so "a" is hashed as the two bytes 0x61
		// 0x00.
		byte[] in = password.getBytes(StandardCharsets.UTF_16LE);
		MD4Digest md4 = new MD4Digest();
		md4.update(in, 0, in.length);
		byte[] out = new byte[md4.getDigestSize()];
		md4.doFinal(out, 0);
		// Upper-case hex, whereas md5, sha1Hex and sha512Hex return lower-case hex.
		return Hex.encodeHexString(out).toUpperCase();
	}

	public static void setBCryptLogRounds(int rounds) {
		bCryptLogRounds = rounds;
	}

	/** A bcrypt hash of the password, with a new salt. */
	public static String bCrypt(String password) {
		// gensalt embeds the cost in the hash, so hashes made under an older cost still verify
		// after setBCryptLogRounds changes it.
		return BCrypt.hashpw(password, BCrypt.gensalt(bCryptLogRounds));
	}

	/** Whether the password matches the bcrypt hash; a value that is not a bcrypt hash never matches. */
	public static boolean bCrypt(String password, String hash) {
		try {
			// A null hash is false without calling checkpw; checkpw throws
			// IllegalArgumentException on a malformed salt, which is caught below.
			return hash != null && BCrypt.checkpw(password, hash);
		} catch (IllegalArgumentException ex) {
			return false;
		}
	}
}
