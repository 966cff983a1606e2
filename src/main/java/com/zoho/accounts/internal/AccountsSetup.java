/*
 * Declares the operations that a deployment-specific subclass must supply, such as file storage,
 * messaging, mail, caching, encryption and audit IDs. getInstance picks the subclass by the system
 * property "accounts.setup.class", falling back to OnCloudAccountsSetup, and creates it by
 * reflection. In the shown code, AccountsService.onMessage calls createTemplateTables and
 * AuditTemplateTableInterface calls auditTemplateTableInstanceID through that instance.
 */
package com.zoho.accounts.internal;

import com.adventnet.ds.query.SelectQuery;
import com.zoho.accounts.mail.SendMail;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public abstract class AccountsSetup {

	private static final Logger LOGGER = Logger.getLogger(AccountsSetup.class.getName());
	
	private static  AccountsSetup instance=null;
	
	/**
	 * If loading or instantiating the class fails, the error is logged at SEVERE and null is
	 * returned. Because instance stays null, the next call tries again.
	 */
	public static AccountsSetup getInstance(){		
		if(instance == null){
			synchronized (AccountsSetup.class){
				try{
					// The named class must extend AccountsSetup and have an accessible no-argument
					// constructor. Otherwise the cast or the newInstance call throws, and the
					// exception is caught below.
					String className = System.getProperty("accounts.setup.class","com.zoho.accounts.oncloud.OnCloudAccountsSetup"); 
					instance = (AccountsSetup)Class.forName(className).newInstance();					
				}
				catch(Exception e){
					LOGGER.log(Level.SEVERE,null,e);
				}
			}
		}
		return instance;
	}
	
	public abstract InputStream getDFile(String fileName) throws Exception;
	public abstract void addDFile(String fileName, InputStream fileStream);
	public abstract void addDFile(String fileName, byte[] bytearr);
	public abstract void deleteDFile(ArrayList<String> urls);
	
	public abstract void addPublicContent(String bucketId, String fileName, String contentType, byte[] bytearr);
	public abstract void logoutWMS(String zuid, String issuer);
	public abstract void sendTicketMessage(String zuid, String ticket, String message);
	public abstract void setUserImage(String issuer, String zuid);
	public abstract void incrementAuditStats(String auditType);
	public abstract void notifyLanguageChange(String zuid, String language);
	public abstract boolean addTempDFile(String fileName, InputStream fileStream);
	public abstract boolean isDFileExist(String fileName);
	public abstract boolean deleteDFile(String fileName);
	public abstract void deleteTempDFile(String fileName);
	public abstract String getServerHome();
	public abstract String appResourcesSetProperty(String propFile);
        public abstract Hashtable createAnnonUser(String dn);
	public abstract void sendCustomMessage(String emailQueue, String jsonStr);
	public abstract void setRedisPrimaryCacheStorage();
	public abstract void setindexHint(SelectQuery q);
	public abstract void createTemplateTables();
	public abstract void initializeEAR();
	public abstract String encrypt(String data, String key, boolean isURLEncoding) throws Exception;
	public abstract String decrypt(String data, String key, boolean isURLEncoding) throws Exception;
	public abstract String auditTemplateTableInstanceID() throws Exception;
	public abstract void sendMessage(String numberWithOutPlus, String phoneNumber, String msg);
	public abstract void setIntrumentationRequest();
	public abstract void sendMail(SendMail mail);
	public abstract void clearCache();
	public abstract boolean isAccountsReadyToServe();
	public abstract void storeAPIInvoker(HttpServletRequest servletRequest,IAMResponse response,String incompatibleMsg);
	public abstract void pushToLogsApi(String table, JSONObject payload)throws Exception;
	
}
