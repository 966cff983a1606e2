/*
 * Operations marked with the iamadmin1 access annotation that create a named secret key and change
 * its validity period, length or algorithm, or delete it. They add to the lookup, encrypt and
 * decrypt calls inherited from CryptoAPIAgentCache.
 */
package com.adventnet.iam;

/**
 * <B>Crypto API.</B>
 * <P>
 * Allows creating, changing and deleting secret keys.
 * @see IAMSecretKey
 */
@AccessControlMetaData.iamadmin1
public interface CryptoAPI extends CryptoAPIAgentCache
{
	
			public boolean createSecretKey(String keyName, int validityPeriod, String algorithm, int keyLength) throws IAMException;
			
			public boolean changeValidityPeriod(String keyname, int validity_period) throws IAMException;
			
			public boolean changeKeyLength(String keyname, int keylength) throws IAMException;
			
			public boolean changeKeyAlgorithm(String keyname, String aloritm) throws IAMException;
			
			public boolean deleteSecretKey(String keyname) throws IAMException;
}
