/*
 * Holds a three-part signed token and checks or creates its signature with HMAC-SHA256 or
 * SHA256withRSA. parse decodes the header and payload into JSON, keeps the signature text as
 * received, and records the encoded "header.payload" as the signing input. verifySignature(String)
 * takes the algorithm from the header's "alg" and hands the signing input to that algorithm's
 * check. Each algorithm can also generate a signature, returned as base64url without padding, or
 * null after logging a failure.
 */
package com.zoho.accounts.internal.jwt;

import com.zoho.accounts.internal.saml.SamlSignatureUtil;
import com.zoho.resource.CodecUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class JSONWebSignature extends JSONWebToken{

	private static final Logger LOGGER = Logger.getLogger(JSONWebSignature.class.getName());
	private String signature;
	// the encoded header and payload as received, which the signature of a parsed token is over
	private String signingInput;

	public JSONWebSignature(JSONObject header, JSONObject payLoad, String signature) {
		super(header, payLoad);
		this.signature = signature;
	}

	/**
	 * Unlike the encrypted form, a trailing empty piece is not restored, so "A.B." splits to two
	 * pieces and is rejected.
	 */
	public static JSONWebSignature parse(String jwt) {
		String[] pieces = jwt.split(Pattern.quote("."));

		if(pieces.length != 3) {
			throw new RuntimeException("Invalid JSON Web Token"); //No I18N
		}

		JSONWebSignature jws = new JSONWebSignature(getJsonObject(pieces[0]), getJsonObject(pieces[1]), pieces[2]);
		// The signature is checked against these exact received bytes, not against re-serialized
		// JSON, whose key order or spacing could differ.
		jws.signingInput = pieces[0] + "." + pieces[1];
		return jws;
	}

	public boolean verifySignature(JWSAlgorithm algorithm, String key) {
		// A token built with the constructor has no signing input, so the check falls back to the
		// header and payload JSON text joined by a dot, not their base64url forms.
		return algorithm.verifySignature(key, signature, signingInput != null ? signingInput : getJWTHeader().toString()+"."+getJWTPayLoad().toString());
	}

	public boolean verifySignature(String key) {
		// valueOf matches the constant name exactly, so "alg" must be "HS256" or "RS256". A
		// missing "alg" gives "" from optString, valueOf throws, and the method returns false.
		JWSAlgorithm algorithm = JWSAlgorithm.getAlgorithm(getJWTHeader().optString(JWTHeader.ALGORITHM.getValue()));
		// An HS256 token is refused when the key string parses as a public key, so a public key is
		// never used as the HMAC secret.
		if (algorithm == JWSAlgorithm.HS256 && isPublicKey(key)) {
			return false;
		}
		if (algorithm != null) {
			return verifySignature(algorithm, key);
		}
		return false;
	}

	/**
	 * True only when parsing returns a key without throwing; any parse failure counts as not a
	 * public key.
	 */
	private static boolean isPublicKey(String key) {
		try {
			return SamlSignatureUtil.getPublicKey(key) != null;
		} catch (Exception e) {
			return false;
		}
	}

	public static enum JWSAlgorithm {
		HS256(0) {
			@Override
			public boolean verifySignature(String key, String sign, String jwtPayload) {
				try {
					// The key string's UTF-8 bytes are the HMAC secret; the digest is encoded like
					// generateSignature's output so the two strings can be compared.
					byte[] digest = CodecUtil.HMAC.SHA256.hash(key.getBytes(StandardCharsets.UTF_8), jwtPayload.getBytes(StandardCharsets.UTF_8));
					String signature = Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
					// MessageDigest.isEqual compares the bytes in time independent of where they
					// differ; a null signature gives false.
					return sign != null && MessageDigest.isEqual(signature.getBytes(StandardCharsets.UTF_8), sign.getBytes(StandardCharsets.UTF_8));
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while verify signature", e);
				}
				return false;
			}

			@Override
			public String generateSignature(String key, String jwtPayload) {
				byte[] digest = null;
				try {
					digest = CodecUtil.HMAC.SHA256.hash(key.getBytes(StandardCharsets.UTF_8), jwtPayload.getBytes(StandardCharsets.UTF_8));
					return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while generating signature", e);
				}
				return null;
			}
		},
		RS256(1) {
			@Override
			public boolean verifySignature(String key, String sign, String jwtPayload) {
				try {
					PublicKey publicKey = SamlSignatureUtil.getPublicKey(key);
					Signature signature = Signature.getInstance("SHA256withRSA");
					signature.initVerify(publicKey);
					signature.update(jwtPayload.getBytes());
					// The received signature uses the base64url alphabet; '-' and '_' are mapped
					// to '+' and '/' before standard base64 decoding.
					byte[] sigToVerify = CodecUtil.BASE64_DECODE(sign.replace('-', '+').replace('_', '/'));
					return signature.verify(sigToVerify);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while verify signature", e);
				}
				return false;
			}

			@Override
			public String generateSignature(String key, String jwtPayload) {
				try {
					PrivateKey privateKey = SamlSignatureUtil.getPrivateKey(key);	
					Signature signature = Signature.getInstance("SHA256withRSA");
					signature.initSign(privateKey);
					signature.update(jwtPayload.getBytes());
					byte[] signatureBytes = signature.sign();
					return Base64.getUrlEncoder().withoutPadding().encodeToString(signatureBytes);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while generating signature", e);
				}
				return null;
			}
		};

		/**
		 * This number plays no part in lookup, because getAlgorithm resolves by constant name.
		 */
		int value = 0;

		public abstract boolean verifySignature(String key, String sign, String jwtPayload);

		public abstract String generateSignature(String key, String jwtPayload);

		private JWSAlgorithm(int value) {
			this.value = value;
		}
		public int getValue(){
			return value;
		}
		public static JWSAlgorithm getAlgorithm(String alg) {
			try {
				return JWSAlgorithm.valueOf(alg);
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "{0} algorithm not supported yet", alg); //No I18N
				return null;
			}
		}
	}
}
