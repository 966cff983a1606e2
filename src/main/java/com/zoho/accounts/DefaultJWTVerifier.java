package com.zoho.accounts;

import com.adventnet.iam.IAMException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultJWTVerifier implements JWTVerifier
{
	public static final Logger LOGGER = Logger.getLogger(DefaultJWTVerifier.class.getName());
	/**
	 * This method validates header claims
	 * @param header JOSEHeader
	 */
	@Override
	public void validateHeaderClaims(JOSEHeader header) throws IAMException
	{
		String type = header.getType();
		// A missing typ is accepted; only a present value other than JWT in any case is rejected.
		if(type != null &&  !type.equalsIgnoreCase("JWT")){
			LOGGER.log(Level.INFO, "");
			throw new IAMException(IAMException.IAMErrorCode.JWT102);//NO I18N
		}
		String contentType = header.getContentType();
		// The content type check is case sensitive, so "json" in lower case fails.
		if(contentType != null && !contentType.contains("JSON")){//No I18N
			throw new IAMException(IAMException.IAMErrorCode.JWT102);
		}
	}
	/**
	 * This method validates payload clamis
	 * @param payload
	 */
	@Override
	public void validatePayloadClaims(PayLoad payload) throws IAMException
	{
		long iat = payload.getIssuedAt();
		long exp = payload.getExpiresAt();
		long nbf = payload.getNotBefore();
		
		// A token must carry iat and at least one of exp or nbf; a zero value counts as absent.
		if(iat == 0 || (exp == 0 && nbf == 0) ) {
			throw new IAMException(IAMException.IAMErrorCode.JWT104);
		}
		
		long timeInSeconds = System.currentTimeMillis()/1000;
		
		// Times are compared in whole seconds since the epoch, so iat must not be later than the
		// current second.
		if( iat > timeInSeconds ) {
			throw new IAMException(IAMException.IAMErrorCode.JWT103);
		}
		// exp, when present, must not be earlier than the current second, and nbf, when present,
		// must not be later than it.
		long lessBorderTime = exp; 
		
		if( exp != 0 && lessBorderTime < timeInSeconds) {
			throw new IAMException(IAMException.IAMErrorCode.JWT105);
		}
		if( nbf != 0 && nbf > timeInSeconds) {
			throw new IAMException(IAMException.IAMErrorCode.JWT105);
		}
		
		
	}
	/**
	 * This method verifies given token with algorithm
	 * @param decodedJWT DecodedJWT
	 * @param algorithm Algorithm 
	 * @return boolean true or false
	 */
	@Override
	public boolean verify(DecodedJWT decodedJWT, Algorithm algorithm)throws IAMException
	{
		// The algorithm's support check runs first and short-circuits, so verify is never called
		// for an unsupported token.
		return algorithm.isAlgorithmSupported(decodedJWT) && algorithm.verify(decodedJWT);
	}

}
