package com.zoho.accounts;

public class JWTConstants
{

	public enum JWTAlgs
	{
		/**
		 * Only RS256 is flagged asymmetric; the others keep the default false.
		 */
		HS256, RS256(true), NONE;
		boolean assymetricAlgo = false;
		private JWTAlgs(){}
		private JWTAlgs(boolean assymetricAlgo)
		{
			this.assymetricAlgo = assymetricAlgo;
		}
		/**
		 * Returns the algorithm whose name matches the given one ignoring case, or NONE
		 * @param alg algorithm name
		 * @return matching algorithm
		 */
		public static JWTAlgs getJWTAlgorithmUsed(String alg){
			// Matching ignores case, so "hs256" gives HS256, and a null name gives NONE.
			for(JWTAlgs a: values()){
				if(a.name().equalsIgnoreCase(alg)){
					return a;
				}
			}
			return NONE;
		}
	}

	public enum HeaderClaims
	{
		ALGORITHM("alg"), CONTENT_TYPE("cty"), TYPE("typ"), KEY_ID("kid"); //No I18N
		
		String key;
		private HeaderClaims(String key){
			this.key = key;
		}
		
		public String getKey(){
			return key;
		}
	}

	public enum PayloadClaims{
		/**
		 * Keys are the JSON claim names as they appear in the token payload.
		 */
		ISSUER("iss"), SUBJECT("sub"), AUDIENCE("aud"), EXPIRY("exp"), NOT_BEFORE("nbf"), ISSUED_AT("iat"), JWT_ID("jti"), AUTORIZED_PARTY("azp"), EMAIL("email"), EMAIL_VERIFIED("email_verified");   //No I18N
		
		String key;
		private PayloadClaims(String key){
			this.key = key;
		}
		
		public String getKey(){
			return key;
		}
	}
}
