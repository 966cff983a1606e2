/*
 * Signs and verifies JWTs with RS256 (SHA256withRSA). Each constructor sets one key and leaves the
 * other null, so a public-key instance can only verify and a private-key instance can only sign.
 */
package com.zoho.accounts;

import com.adventnet.iam.IAMException;
import com.zoho.resource.CodecUtil;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RSAlgorithm extends Algorithm {
	
	public static final Logger LOGGER = Logger.getLogger(HSAlgorithm.class.getName());
	
	PublicKey publicKey = null;
	PrivateKey privateKey = null;
	
	public RSAlgorithm(PublicKey key) {
		this.publicKey = key;
	}
	
	public RSAlgorithm(PrivateKey key) {
		this.privateKey = key;
	}

	@Override
	public JWTConstants.JWTAlgs getAlgorithm() {
		return JWTConstants.JWTAlgs.RS256;
	}
	
	@Override
	public boolean verify(DecodedJWT decodedJWT) throws IAMException {
		try {
			// Without a public key, the token is reported as invalid rather than raising an error.
			if(this.publicKey == null) {
				return false;
			}
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initVerify(this.publicKey);
			String payloadWithHeader = decodedJWT.getPayloadWithHeader();
			sig.update(payloadWithHeader.getBytes());
			byte[] sigToVerify = CodecUtil.BASE64_DECODE(decodedJWT.getSignature());
			if(!sig.verify(sigToVerify)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while verifying JWT", e);
			throw new IAMException(IAMException.IAMErrorCode.JWT101);
		}
	}

	@Override
	public String sign(JOSEHeader header, PayLoad payload) throws IAMException {
		// These checks run outside the try, so JWT102 and JWT106 reach the caller unchanged
		// instead of becoming JWT101.
		if(header.getAlgorithm() != getAlgorithm()) {
			LOGGER.log(Level.SEVERE, "JOSE Header does not support the algorithm");
			throw new IAMException(IAMException.IAMErrorCode.JWT102);
		}
		if(this.privateKey == null) {
			LOGGER.log(Level.SEVERE, "Private key is required to sign the token");
			throw new IAMException(IAMException.IAMErrorCode.JWT106);
		}
		try {
			// Signs the header JSON text and payload JSON text joined by a dot. The result is the
			// Base64 of the raw signature bytes.
			String payloadWithHeader = header.toString() + "."+ payload.toString();
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initSign(this.privateKey);
			sig.update(payloadWithHeader.getBytes());
			byte[] signatureBytes = sig.sign();
			return CodecUtil.BASE64_ENCODE(signatureBytes);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while signing jwt", e);
			throw new IAMException(IAMException.IAMErrorCode.JWT101);
		}
	}

}
