package com.zoho.accounts.internal.oauth2;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.OAuthToken;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.OAuthAccessTokenOrgInfo;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.OAuthAccessTokenScopes;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenKey;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenOrgInfo;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenScopes;
import com.zoho.accounts.OAuthResourceProto.OAuthKeys;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.OAuthException.OAuthErrorCode;
import com.zoho.accounts.internal.OAuthParams;
import com.zoho.accounts.internal.ScopeDetails;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthClientPropertiesConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthAccessGrantType;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthClientType;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthRequestType;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuth2Util
{
	static final Logger					LOGGER				= Logger.getLogger(OAuth2Util.class.getName());
	
	
	/**
	 * generates a new RSA key pair and saves it to the db.
	 * 
	 * @throws ResourceException
	 * @throws Exception
	 */
	public static void generateNewKeyPair() throws ResourceException,Exception
	{
		KeyPair pair = OAuth2Util.getCertificate();
		PrivateKey priv = pair.getPrivate();
		PublicKey pub = pair.getPublic();
		
		String publicKeyStr = CodecUtil.BASE64_ENCODE(pub.getEncoded());
		String privateKey = CodecUtil.BASE64_ENCODE(priv.getEncoded());
		
		OAuthResource.getOAuthKeysURI().POST(
				OAuthKeys.newBuilder().setPrivateKey(privateKey).setPublicKey(publicKeyStr).setKeyId(
						CodecUtil.md5(new String[]
						{ privateKey, publicKeyStr })).build());
	}
	
	public static OAuthAccessToken getOAuthAccessToken(String clientID, String accessToken) throws ResourceException
	{
		accessToken = getTokenHash(accessToken, true);
		return OAuthResource.getOAuthAccessTokenURI(getOAuthGroupForClientID(clientID), clientID, accessToken).GET();
	}
	
	public static OAuthClient getOAuthClientDetails(String oauthTokenHash, String serviceName) throws OAuthException
	{
		return getOAuthClientDetails(null, oauthTokenHash, serviceName);
	}
	
	public static OAuthClient getOAuthClientDetails(String clientZid, String oauthTokenHash, String serviceName)
			throws OAuthException
	{
		if (!Util.isValid(oauthTokenHash))
		{
			throw new OAuthException(OAuthErrorCode.invalid_code);
		}
		List<String> scpLIst = OAuthScope.getAllOAuthScope(serviceName);
		if (scpLIst == null)
		{
			throw new OAuthException(OAuthErrorCode.invalid_scope);
		}
		Criteria scpCrt = new Criteria(OAuthResource.RESOURCE.OAUTHACCESSTOKENSCOPES.SCOPE_ID, Criteria.Comparator.IN,
				scpLIst);
		Criteria crt = new Criteria(OAuthResource.RESOURCE.OAUTHACCESSTOKEN.ACCESS_TOKEN, oauthTokenHash);
		Criteria orgcrt = new Criteria(OAuthResource.RESOURCE.OAUTHACCESSTOKENORGINFO.SERVICE_NAME,serviceName);
		
		String spaceID = getOAuthGroupForAccessTokenHash(oauthTokenHash);
		OAuthClient client = null;
		try
		{
			OAuthAccessToken accToken = null;
			if (clientZid == null)
			{
				OAuthAccessToken toktmp = OAuthResource
						.getOAuthAccessTokenURI(spaceID, "_@DOUBLE_SLASH@").getQueryString().setCriteria(crt)
						.build().GET();
				if (toktmp != null)
				{
					client = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(spaceID, toktmp
							.getParent().getClientId(), false);
				}
				
			}
			else
			{
				client = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(spaceID, clientZid, true);
			}
			if (client == null)
			{
				throw new OAuthException(OAuthErrorCode.invalid_code);
			}
			
			boolean fetchFromRefreshToken = true;
			boolean isRTneeded = false;
			switch (OAuthClientType.getClienType(client.getClientType()))
			{
				case APPACCOUNT_INTERNAL:  isRTneeded = true;
				// falls through
				case USER_INTERNAL:
				{
					String value = getClientPropertyValue(client,
							OAuthClientPropertiesConstants.OAUTH_INTERNAL_SCOPES_FETCH_FROM_CLIENT
									.getOAuthClientProperty());
					if (Boolean.parseBoolean(value))
					{
						fetchFromRefreshToken = false;
					}
				}
				// falls through
				case MOBILE_APP:
				{
					accToken = OAuthResource
							.getOAuthAccessTokenURI(client.getParent().getOauthAppGroupId(), client.getClientId(),
									oauthTokenHash).addSubResource(OAuthResource.RESOURCE.OAUTHACCESSTOKENORGINFO.table(),orgcrt).GET();
					if (accToken != null)
					{
						if (isRTneeded||fetchFromRefreshToken)
						{
							OAuthRefreshToken refToken = com.adventnet.iam.internal.Util.oAuthInternalAPI
									.getRefreshToken(client.getParent().getOauthAppGroupId(), client.getClientId(),
											accToken.getRefreshToken(), true);
							client = client.toBuilder().addOAuthRefreshToken(refToken).build();
						}
						accToken=setScopesToAccessTokenObject(accToken, client, fetchFromRefreshToken, scpLIst,serviceName);
					}
					break;
				}
				default:
				{
					accToken = OAuthResource
							.getOAuthAccessTokenURI(client.getParent().getOauthAppGroupId(), client.getClientId(),
									oauthTokenHash).addSubResource(OAuthResource.RESOURCE.OAUTHACCESSTOKENSCOPES.table(),scpCrt).addSubResource(OAuthResource.RESOURCE.OAUTHACCESSTOKENORGINFO.table(),orgcrt).GET();
					if (accToken != null)
					{
						isRTneeded = OAuthToken.ZIDType.getzidType(accToken.getZidType()).isOrgZidType();
						if (isRTneeded && Util.isValid(accToken.getRefreshToken()))
						{
							OAuthRefreshToken refToken = com.adventnet.iam.internal.Util.oAuthInternalAPI
									.getRefreshToken(client.getParent().getOauthAppGroupId(), client.getClientId(),
											accToken.getRefreshToken(), true);
							client = client.toBuilder().addOAuthRefreshToken(refToken).build();
						}
					}
					break;
				}
			}
			
			if (accToken != null)
			{
				if (OAuthToken.ZIDType.USER.getZidTypeAsInt() == accToken.getZidType())
				{
					String zaid = CSUtil.getZAIDFromZuid(accToken.getUserZid());
					if (Accounts.getOAuthAccessGrantURI(zaid, accToken.getUserZid(), client.getClientZid()).GET() == null)
					{
						throw new OAuthException(OAuthErrorCode.unauthorized_client);
					}
				}
				if (accToken.getOAuthAccessTokenScopesCount() == 0)
				{
					throw new OAuthException(OAuthErrorCode.invalid_scope);
				}
				return client.toBuilder().addOAuthAccessToken(accToken).build();
			}
		}
		catch (ResourceException e)
		{
			LOGGER.log(Level.WARNING, "exception while getting access token", e);
			throw new OAuthException(OAuthErrorCode.invalid_code);
		}
		
		if (client.getOAuthAccessTokenCount() == 0 || client.getOAuthAccessToken(0) == null)
		{
			throw new OAuthException(OAuthErrorCode.invalid_code);
		}
		else if (client.getOAuthAccessToken(0).getOAuthAccessTokenScopesCount() == 0)
		{
			throw new OAuthException(OAuthErrorCode.invalid_scope);
		}
		else
		{
			return client;
		}
	}
	
	public static OAuthClient getOAuthClientDetails(String oauthToken) throws OAuthException
	{
		Criteria crt = new Criteria(OAuthResource.RESOURCE.OAUTHACCESSTOKEN.ACCESS_TOKEN, oauthToken);
		OAuthClient client = null;
		
		try
		{
			String spaceID = getOAuthGroupForAccessTokenHash(oauthToken);
			OAuthAccessToken toktmp = OAuthResource
					.getOAuthAccessTokenURI(spaceID, "_@DOUBLE_SLASH@").getQueryString().setCriteria(crt)
					.build().GET();			
			if (toktmp != null)
			{
				client = OAuthResource.getOAuthClientURI(spaceID, toktmp.getParent().getClientId()).getQueryString()
						.setCriteria(crt).addSubResource(OAuthResource.RESOURCE.OAUTHACCESSTOKEN.table(),
								new Criteria(OAuthResource.RESOURCE.OAUTHACCESSTOKEN.ACCESS_TOKEN, oauthToken)).build()
						.GET();
			}

			if (client != null)
			{
				OAuthAccessToken accToken = client.getOAuthAccessTokenList().get(0);
				if (OAuthToken.ZIDType.USER.getZidTypeAsInt() == accToken.getZidType())
				{
					String zaid = CSUtil.getZAIDFromZuid(accToken.getUserZid());
					if (Accounts.getOAuthAccessGrantURI(zaid, accToken.getUserZid(), client.getClientZid()).GET() == null)
					{
						throw new OAuthException(OAuthErrorCode.unauthorized_client);
					}
				}
			}
		}
		catch (ResourceException e)
		{
			LOGGER.log(Level.WARNING, "exception while getting access token", e);
			throw new OAuthException(OAuthErrorCode.invalid_code);
		}
		if (client == null)
		{
			throw new OAuthException(OAuthErrorCode.invalid_code);
		}
		else
		{
			return client;
		}
	}
	
	public static OAuthAccessToken setScopesToAccessTokenObject(OAuthAccessToken accToken, OAuthClient client, boolean fromRefreshToken,
			List<String> scopesList, String serviceName) throws IAMException, OAuthException
	{
		OAuthAccessToken.Builder accBuilder = OAuthAccessToken.newBuilder().mergeFrom(accToken);
		if (fromRefreshToken)
		{
			OAuthRefreshToken refToken = client.getOAuthRefreshToken(0);
			for (OAuthRefreshTokenScopes refScopes : refToken.getOAuthRefreshTokenScopesList())
			{
				if(scopesList.contains(refScopes.getScopeId()))
				{
				OAuthAccessTokenScopes.Builder authScope = OAuthAccessTokenScopes.newBuilder().setScopeId(
						refScopes.getScopeId()).setAllowedOperations(refScopes.getAllowedOperations());
				accBuilder.addOAuthAccessTokenScopes(authScope);
				}
			}
			
			if(refToken.getOAuthRefreshTokenOrgInfoList() != null && refToken.getOAuthRefreshTokenOrgInfoCount() > 0)
			{
				
				for(OAuthRefreshTokenOrgInfo info : refToken.getOAuthRefreshTokenOrgInfoList())
				{
					if(info.getServiceName().equals(serviceName))
					{
						OAuthAccessTokenOrgInfo.Builder acceptedOrg = OAuthAccessTokenOrgInfo.newBuilder().setZid(info.getZid()).setZidtype(info.getZidtype()).setServiceName(info.getServiceName());
						accBuilder.addOAuthAccessTokenOrgInfo(acceptedOrg);
					}
				}				
			}
			
		}
		else
		{
			List<ScopeDetails> scopeDetails = OAuthScope.getOAuthDefaultScope(accToken.getUserZid(), client
					.getOAuthClientScopesList(), OAuthRequestType.INTERNAL, false);
			for (ScopeDetails sc : scopeDetails)
			{
				if(scopesList.contains(sc.getScopeID()))
				{
					OAuthAccessTokenScopes.Builder authScope = OAuthAccessTokenScopes.newBuilder().setScopeId(sc.getScopeID())
							.setAllowedOperations(sc.getOperationsAsInt());
					accBuilder.addOAuthAccessTokenScopes(authScope);
				}
				
			}
		}
		return accBuilder.build();
	}
	
	public static String getClientSecretForMobileClient(OAuthParams params, OAuthAccessGrantType grantType)
			throws ResourceException, OAuthException, IAMException
	{
		String key = null;
		boolean ishashed = false;
		switch (grantType)
		{
			case enhancement_scope_token:  ishashed = true;
			// falls through
			case refresh_token:
			{
				String refreshTok = params.getCode();
				OAuthRefreshToken refToken = com.adventnet.iam.internal.Util.oAuthInternalAPI.getRefreshToken(refreshTok, ishashed);
				if (refToken == null)
				{
					throw new OAuthException(OAuthErrorCode.invalid_code);
				}
				else if (refToken.getOAuthRefreshTokenKeyCount() > 0)
				{
					for (OAuthRefreshTokenKey refKey : refToken.getOAuthRefreshTokenKeyList())
					{
						if (refKey.getKeyName().equals("M_PRIVATE_KEY"))
						{
							key = refKey.getKeyValue();
							break;
						}
					}
				}
				params.setOAuthRefreshToken(refToken);
				break;
			}
			case authorization_code:
			{
				String hash = params.getParameter("rt_hash");
				String tokenHash = getTokenHash(params.getCode(), false);
				OAuthGrantToken grnttoken = tokenHash!=null?OAuthResource.getOAuthGrantTokenURI(
						params.getOAuthClientObject().getParent().getOauthAppGroupId(), params.getClientId(),
						tokenHash).addSubResource(OAuthResource.RESOURCE.OAUTHGRANTTOKENSCOPES.table()).addSubResource(
						OAuthResource.RESOURCE.OAUTHGRANTTOKENORGINFO.table()).GET() : null;
				
				
				if (grnttoken != null)
				{
					
					try
					{
						JSONObject job = new JSONObject(grnttoken.getGrantTokenInfo());
						if (!hash.equalsIgnoreCase(job.getString("hash")))
						{
							LOGGER.log(Level.INFO, "hash mismatch");
							throw new OAuthException(OAuthErrorCode.invalid_code);
						}
						else
						{
							params.setSecretInfo(job);
							if (job.has("mobile_secret_key"))
							{
								key = job.getString("mobile_secret_key");
								
							}
						}
					}
					catch (JSONException e)
					{
						LOGGER.log(Level.WARNING, "Exception while geting hash info", e);
						throw new OAuthException(OAuthErrorCode.invalid_code);
					}
					
					params.setOauthGrantToken(grnttoken);
					try
					{
						OAuthDBUtil.deleteGrantToken(params.getOAuthClientObject().getParent().getOauthAppGroupId(),
								params.getClientId(), grnttoken.getGrantToken(), true);
					}
					catch (Exception e)
					{
						LOGGER.log(Level.SEVERE, "Exception while deleting temporary grant token", e);
					}
					
				}
				else
				{
					throw new OAuthException(OAuthErrorCode.invalid_code);
				}
				break;
			}
			default:
			{
				throw new OAuthException(OAuthErrorCode.unsupported_response_type);
			}
		}
		if (key != null)
		{
			return OAuth2Util.decrypt(params.getClientSecret(), key);
		}
		else
		{
			return null;
		}
		
	}
	
	private static String decrypt(String clientSecret, String privateKey)
	{
		String value = null;
		try
		{
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			byte[] priByte = CodecUtil.BASE64_DECODE(privateKey);
			PKCS8EncodedKeySpec KeySpec = new PKCS8EncodedKeySpec(priByte);
			PrivateKey priKey = keyFactory.generatePrivate(KeySpec);
			
			byte[] decodedEncryptedSecondString = CodecUtil.BASE64_DECODE(clientSecret);
			Cipher privateDecryptCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			privateDecryptCipher.init(Cipher.DECRYPT_MODE, priKey);
			byte[] decryptedSecondStringByte = privateDecryptCipher.doFinal(decodedEncryptedSecondString);
			value = new String(decryptedSecondStringByte);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, " error in encrypting client secret", e);
		}
		return value;
	}
	
	
		public static KeyPair getCertificate()
		{
			KeyPair pair = null;
			try
			{
				KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
				keyGen.initialize(1024);
				pair = keyGen.generateKeyPair();
			}
			catch (NoSuchAlgorithmException e)
			{
				LOGGER.log(Level.WARNING, " error in encrypting", e);
			}
			return pair;
	
		}
	public static String encrypt(String plainText,String pubkey)
	{
		String cipherText = null;
		try
		{
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			byte[] pubByte = CodecUtil.BASE64_DECODE(pubkey);
			X509EncodedKeySpec KeySpec = new X509EncodedKeySpec(pubByte);
			PublicKey pubKey = keyFactory.generatePublic(KeySpec);

			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);

			byte[] encryptedHash = cipher.doFinal(plainText.getBytes("UTF-8"));
			cipherText = CodecUtil.BASE64_ENCODE(encryptedHash);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, " error in encrypting", e);
		}
		return cipherText;
	}
}
