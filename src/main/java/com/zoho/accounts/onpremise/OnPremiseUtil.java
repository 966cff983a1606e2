/*
 * Holds static helpers for a local install. One helper decrypts configuration values whose key
 * label and cipher text are tagged with a prefix. Two others load an app's template files and its
 * MessageResources i18n property files into the "referenceaccount" app account over REST. Both
 * loaders first look up the app account by app name and create it when it is missing.
 */
package com.zoho.accounts.onpremise;

import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.ear.encryptagent.EncryptAgent;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.URI;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OnPremiseUtil {
	private static final Logger LOGGER = Logger.getLogger(OnPremiseUtil.class.getName());
	private static final String PROPERTY_FILE_EXTENSION = ".properties";
	
	public static String decryptConfigurationValue(String configValue) {
		// Expected form is "<prefix><keyLabel>#<cipher>"; a value without '#' or without a known
		// prefix is returned unchanged.
		String[] valueinfo = configValue.split("#");
		String ciperText = "";
		String keyLabel = "";
		if (valueinfo.length > 1) 
		{

			String encryptinfo = valueinfo[0];
			if (encryptinfo.startsWith("op_")) 
			{
				// For "op_dbkey#XYZ", the split on "#" gives ["op_dbkey","XYZ"] and this split
				// gives ["","dbkey"], so the key label is "dbkey".
				keyLabel = encryptinfo.split("op_")[1];
				ciperText = valueinfo[1];
				try {
					configValue = Util.CRYPTOAPI.decrypt(keyLabel,ciperText);
					
				} catch (Exception e) 
				{
					// On failure the original tagged value is returned as is.
					LOGGER.log(Level.SEVERE, "", e);
				}

			}
			else if (encryptinfo.startsWith("opear_")) 
			{
				keyLabel = encryptinfo.split("opear_")[1];
				ciperText = valueinfo[1];
				try {
					configValue = EncryptAgent.getInstance().decrypt(keyLabel,ciperText, null, false);
					
				} catch (Exception e) 
				{
					LOGGER.log(Level.SEVERE,"Exception while decrypting cipher using EAR", e);
				}
			}
		}
		return configValue;
	}
	
	
	public static void populateServiceSpecificTemplates(String appName, String filepath) {
			LOGGER.log(Level.INFO, " ---  Template upload started --- " + "AppName is " + appName + " and filepath is " + filepath);
			try 
			{
				File screenDir = new File(filepath);
				File[] files = screenDir.listFiles();
				// listFiles gives null when the path is missing or not a folder; that case is
				// logged and nothing is uploaded.
				if (files == null) {

					LOGGER.log(Level.WARNING, "Invalid Template Directory  : {0}", screenDir);
					return;
				}
				AccountsProto.Account.AppAccount appaccount = (AccountsProto.Account.AppAccount) RestProtoUtil.GET(Accounts.getAppAccountURI("referenceaccount", "_@DOUBLE_SLASH@").getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.APPACCOUNT.APP_NAME,appName)).build());
				if (appaccount == null) 
				{
					// A missing app account is created as an internal service with its screen name
					// set to the app name. It is then read back, because the zaaid is needed
					// below.
					AccountsProto.Account.AppAccount.Builder appaccountbuilder = AccountsProto.Account.AppAccount.newBuilder().setAppName(appName).setScreenName(appName).setServiceType(AccountsConstants.OrgType.INTERNAL.getType());
					URI appaccounturi=RestProtoUtil.POST(Accounts.getAppAccountURI("referenceaccount"), appaccountbuilder.build());
					appaccount= (AccountsProto.Account.AppAccount) RestProtoUtil.GET(appaccounturi);
				}
				// Every entry in the folder is handed over, with no filtering by name.
				com.zoho.accounts.internal.util.Util.populateCustomTemplates(files, appaccount.getZaaid());
				LOGGER.log(Level.INFO, " ---  Template upload completed --- ");
			} catch (Exception e) 
			{
					// Errors are logged and not rethrown, so the caller cannot tell whether the
					// upload finished.
					LOGGER.log(Level.WARNING, " Exception while uploading templates ::: ", e);
					}
	}
	
	public static void populatei18nFiles(String appName, String filepath) 
	{
		LOGGER.log(Level.INFO, " --- i18n files upload started --- " + "AppName is " + appName + " and filepath is " + filepath);

		try 
		{
			File i18nfilesDir = new File(filepath);
			File[] files = i18nfilesDir.listFiles();
			if (files == null) {
				LOGGER.log(Level.WARNING, "Invalid files Directory  : {0}", i18nfilesDir);
				return;
			}
			AccountsProto.Account.AppAccount appaccount = (AccountsProto.Account.AppAccount) RestProtoUtil.GET(Accounts.getAppAccountURI("referenceaccount", "_@DOUBLE_SLASH@").getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.APPACCOUNT.APP_NAME,appName)).build());
			if (appaccount == null) 
			{
				AccountsProto.Account.AppAccount.Builder appaccountbuilder = AccountsProto.Account.AppAccount.newBuilder().setAppName(appName).setScreenName(appName).setServiceType(AccountsConstants.OrgType.INTERNAL.getType());
				URI appaccounturi = RestProtoUtil.POST(Accounts.getAppAccountURI("referenceaccount"),appaccountbuilder.build());
				appaccount = (AccountsProto.Account.AppAccount) RestProtoUtil.GET(appaccounturi);
			}
			for (File propFile : files) {

				
				// Only files whose names end in .properties and contain "MessageResources" are
				// uploaded; other files are ignored.
				if (propFile.getName().endsWith(PROPERTY_FILE_EXTENSION) && propFile.getName().contains("MessageResources")) 
				{
					Properties prop = new Properties();
					InputStream in = new FileInputStream(propFile);
					prop.load(in);
					in.close();
					// language code is the part of the file name after the first underscore
					String[] split = propFile.getName().split("\\.")[0].split("_");
					String langcode = "";
					// For "MessageResources_zh_CN.properties" the parts are
					// ["MessageResources","zh","CN"], giving "zh_CN"; a file with no underscore
					// gives an empty code.
					for (int i = 1; i < split.length; i++) {
						langcode = (i == 1) ? split[i] : langcode + "_" + split[i];
					}
					// The language entry is created or updated before its keys, because each key
					// is stored under this language's URI.
					RestProtoUtil.POSTonPUT(Accounts.getLangURI("referenceaccount", "_@DOUBLE_SLASH@",langcode).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.APPACCOUNT.APP_NAME,appName)).build(),AccountsProto.Account.AppAccount.Lang.newBuilder().setLanguageCode(langcode).build());
					Set<Object> set = prop.keySet();
					for (Object o : set) 
					{
						String key = (String) o;
						// Each key is created or updated one call at a time. An exception here
						// ends the whole upload, and later keys and files are skipped.
						RestProtoUtil.POSTonPUT(Accounts.getI18nURI("referenceaccount", "_@DOUBLE_SLASH@",langcode, key).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.APPACCOUNT.APP_NAME,appName)).build(),AccountsProto.Account.AppAccount.Lang.I18n.newBuilder().setI18NAttributeName(key).setI18NAttributeValue(prop.getProperty(key)).build());
						LOGGER.log(Level.FINE, "Added/Modified Pair key : {0} value : {1} ", new Object[] { key, prop.getProperty(key) });
					}
				}
			}
			LOGGER.log(Level.INFO, " ---  i18n file upload completed --- ");
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "Error in updating property file ::: ", e);
		}
	}
}
