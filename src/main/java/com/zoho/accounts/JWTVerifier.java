package com.zoho.accounts;

import com.adventnet.iam.IAMException;

/**
 * Provides the method to verify the JWT Tokens
 */
public interface JWTVerifier {
	
	/**
	 * To verify the JWT Token
	 * @param jwtobj DecodedJWT instance
	 * @param alg Algorithm used to decode the JWT
	 * @return true if Token is valid
	 * 		   false if Token is Invalid
	 * @throws IAMException if the token cannot be verified
	 */
	public boolean verify(DecodedJWT jwtobj, Algorithm alg) throws IAMException;
	
	/**
	 * To Validate the JOSE(JWS,JWE) Header claims
	 * @param header
	 * @throws IAMException if the header claims are invalid
	 */
	public void validateHeaderClaims(JOSEHeader header) throws IAMException;

	/**
	 * To Validate the JWT Payload Claims
	 * @param payload
	 * @throws IAMException if the payload claims are invalid
	 */
	public void validatePayloadClaims(PayLoad payload) throws IAMException;
}
