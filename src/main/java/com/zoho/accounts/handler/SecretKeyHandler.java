/*
 * Generates and maintains account secret keys and per-domain auth secrets. Secret key rows get
 * fresh key bytes from a JCE KeyGenerator for the row's algorithm, and keep a previous key when
 * one is supplied. Auth secrets are SHA-512 hex strings registered against the domain through the
 * agent resource before being set on the row. Deleting an auth secret removes that registration,
 * and secret key changes are broadcast to other services by key label.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.IAMProxy;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.messaging.RedisMessageInterface;
import com.zoho.data.AccountsDataObject;
import com.google.protobuf.ByteString;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.RedisMessageProto;
import com.zoho.resource.URI;
import com.zoho.resource.internal.HandlerInfo;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class SecretKeyHandler {
	
	private static final Logger LOGGER = Logger.getLogger(SecretKeyHandler.class.getName());

	/**
	 * Shared generator for the random part of auth secrets.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	
	public static Row generateSecretKey(HandlerInfo handlerInfo) throws Exception
	{
		Row row = handlerInfo.getRow();
		
		// Migration mode on either the thread's current URI or the handler's URI keeps the row's
		// existing key.
		if((URI.getCurrentURI() != null && URI.getCurrentURI().isMigrationMode()) ||
				(handlerInfo.getURI() != null && handlerInfo.getURI().isMigrationMode()) ){
			return row;
		}
		
		AccountsDataObject.IAMAccountSecretKey sk = new AccountsDataObject.IAMAccountSecretKey(row);
		String algorithm = sk.getKeyAlgorithm();
		// With no algorithm on the row no key is generated; an unknown algorithm name makes
		// KeyGenerator.getInstance throw NoSuchAlgorithmException.
		if(algorithm != null){
			KeyGenerator keyGen = KeyGenerator.getInstance(algorithm);  
			SecretKey key = keyGen.generateKey();  			
			byte[] keyBytes = key.getEncoded();
			sk.setSecretKey(keyBytes);
		}
		return sk.getRow();
	}
	
	public static Row addPreviousSecretKey(HandlerInfo handlerInfo) throws Exception{
		
		Row row = handlerInfo.getRow();
		Object value  = row.get(Accounts.RESOURCE.SECRETKEY.PREVIOUS_SECRET_KEY.column());
		// Only a ByteString value is converted; any other value leaves the row as it is and no new
		// key is made.
		if(value != null && value instanceof ByteString){
			AccountsDataObject.IAMAccountSecretKey sk = new AccountsDataObject.IAMAccountSecretKey(row);
			byte[] psk = ((ByteString)value).toByteArray();
			sk.setPreviousSecretKey(psk);
			// The row must be set back on handlerInfo first, because generateSecretKey reads its
			// row from there before generating the new key.
			handlerInfo.setRow(sk.getRow());
			row = generateSecretKey(handlerInfo);
		}
		return row;
	}
	
	public static Row generateAuthSecretKey(HandlerInfo handlerInfo) throws Exception{
		
		Row row = handlerInfo.getRow();
		
		AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
		String zaid = ado.getIAMAccount().getZaid() ;
		String domainName = ado.getIAMAuthDomain().getDomainName();
		String time = System.currentTimeMillis() + "";
		// Random part keeps the secret from being derivable from the domain name and time alone
		byte[] nonce = new byte[32];
		RANDOM.nextBytes(nonce);
		// sha512Hex receives two strings: the domain, time and Base64 nonce joined by colons, and
		// the time alone.
		String authSecret = CodecUtil.sha512Hex(new String[]{domainName + ":" + time + ":" + Base64.getEncoder().encodeToString(nonce), time});
		try {
			AgentResource.getDomainVsAuthSecretURI(zaid, domainName).POST(AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret.newBuilder().setAccountName(domainName).setZaid(zaid).setAuthSecret(authSecret).build());
		} catch (Exception ex) {
			LOGGER.log(Level.FINE, null, ex);
		}
		row.set(Accounts.RESOURCE.AUTHSECRET.AUTH_SECRET.column(), authSecret);
		
		return row;
	}
	
	public static void handleDeleteAuthSecretKey(HandlerInfo handlerInfo) throws Exception{
		
		AccountsProto.Account.AuthDomain.AuthSecret authSecret = (AccountsProto.Account.AuthDomain.AuthSecret) handlerInfo.getMessage();
		if(authSecret.getAuthSecret() != null){
			AgentResource.getDomainVsAuthSecretURI(authSecret.getParent().getZaid(), authSecret.getParent().getDomainName(), authSecret.getAuthSecret()).DELETE();
		}
	} 
	

	public static void notifySecretKeyChangeToServices(HandlerInfo handlerInfo){
		try{
			Row row = handlerInfo.getRow();
			String keyLabel = (String)row.get(Accounts.RESOURCE.SECRETKEY.KEY_LABEL.column());
			// Without a key label nothing is sent.
			if(keyLabel == null){
				LOGGER.log(Level.FINE,"IAM INFOOOOOOO - Unable to get the secret keylabel. Skipped to call the secretkey change notification API");
				return;
			}
			RedisMessageProto.IAMNotification.Builder builder = RedisMessageProto.IAMNotification.newBuilder();
			builder.setCreatedtime(System.currentTimeMillis());
			builder.setHandler("com.zoho.accounts.messaging.RedisMessageHandler");
			builder.setMethod("handleSecretKeyChange");
			builder.setSource(IAMProxy.getServiceName());
			builder.setDestination("GLOBAL");
			builder.setMessage(keyLabel);		
			// Sent to the GLOBAL destination naming the handler and method to run, with the key
			// label as the message; errors are logged as warnings and not rethrown.
			RedisMessageInterface.sendMessageHelper(builder.getDestination(), builder.build());
			LOGGER.log(Level.FINE,"IAM INFOOOOOOO - RedisMessageHandler.handleSecretKeyChange API triggered for the secret keyLabel {0}",keyLabel);
		}catch(Exception e){
			LOGGER.log(Level.WARNING,"Exception while triggering the RedisMessageHandler.handleSecretKeyChange API",e);
		}
	}
}
