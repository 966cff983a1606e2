/*
 * Caches configuration and allowed-method records for each app, with one shared instance per
 * lowercased app name. Configuration is fetched from AppResource on the first lookup and kept
 * until clearConfiguration or clearAllConfiguration resets it. Allowed methods are fetched through
 * IAMProxy on the first getAllowedMethod call. Lookups prefer the read-only value in read-only
 * mode when that value is set. They fall back to caller or enum defaults when a name is absent.
 */
package com.zoho.accounts.internal.util;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.resource.ResourceException;
import com.zoho.resource.util.RESTUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppConfiguration
{
	private static final Logger LOGGER = Logger.getLogger(AppConfiguration.class.getName());
	/**
	 * This is a ConcurrentHashMap, so threads calling getInstance at once share one instance per
	 * app.
	 */
	private static final Map<String, AppConfiguration> INSTANCES = new ConcurrentHashMap<String, AppConfiguration>();
	private String appName;
	private Map<String, AppResourceProto.App.Configuration> configurationMap;
	private Map<String, AppResourceProto.App.AppAllowedMethods> allowedMethods;
	private boolean configLoaded;
	
	/**
	 * Known configuration names, each paired with the default that getValue(Config) returns when
	 * the app has no entry. A null default means a missing entry comes back as null.
	 */
	public enum Config {
		SIGNUP_PASSWORD_REQUIRED("za.signup.password.required", "true"),
		SIGNUP_CAPTCHA_REQUIRED("za.signup.captcha.required", "true"),
		SIGNUP_NEWSLETTER_REQUIRED("za.signup.newsletter.required", "true"),
		SIGNUP_TERMSOF_SERVICE_REQUIRED("za.signup.tos.required", "true"),
		SIGNUP_EMAIL_REQUIRED("za.signup.email.required", "true"),
		CLIENT_SIGNUP_EMAIL_REQUIRED("za.client.signup.email.required", "true"),
		CLIENT_SIGNUP_PASSWORD_REQUIRED("za.client.signup.password.required", "false"),
		CLIENT_SIGNUP_CAPTCHA_REQUIRED("za.client.signup.captcha.required", "false"),
		SEND_OTP("za.send.otp", "false"),
		GOOGLE_OAUTH_CLIENT_SECRET("google.oauth.clientsecret", null), 
		GOOGLE_OAUTH_CLIENT_ID("google.oauth.clientid", null), 
		APP_DOWNLOAD_CONTENT("app.download.content", null);
		
		private final String configName;
		private final String defaultValue;
		
		private Config(String configName, String defaultValue)
		{
			this.configName = configName;
			this.defaultValue = defaultValue;
		}
		
		public String getConfigName()
		{
			return configName;
		}
		
		public String getDefaultValue()
		{
			return defaultValue;
		}
	}
	
	private AppConfiguration(String appName)
	{
		this.appName = appName;
	}
	
	public static AppConfiguration getInstance(String appName)
	{
		// A blank or invalid name maps to the AaaServer instance. Names are lowercased, so "MyApp"
		// and "myapp" share one instance.
		if(!IAMUtil.isValid(appName))
		{
			appName = "AaaServer";
		}
		appName = appName.toLowerCase();
		AppConfiguration ac = INSTANCES.get(appName);
		if(ac == null)
		{
			ac = new AppConfiguration(appName);
			// If another thread stored an instance between the get and this call, putIfAbsent
			// returns that one and the freshly built instance is dropped.
			AppConfiguration existing = ((ConcurrentHashMap<String, AppConfiguration>) INSTANCES).putIfAbsent(appName, ac);
			if(existing != null)
			{
				ac = existing;
			}
		}
		return ac;
	}
	
	public String getAppName()
	{
		return appName;
	}
	
	public boolean isConfigLoaded()
	{
		return configLoaded;
	}
	
	public AppConfiguration setConfigLoaded(boolean configLoaded)
	{
		this.configLoaded = configLoaded;
		return this;
	}
	
	public AppConfiguration loadConfiguration()
	{
		try
		{
			AppResourceProto.App.Configuration[] configurations = AppResource.getConfigurationURI(appName).GETS();
			Map<String, AppResourceProto.App.Configuration> map = null;
			// A null result still marks the configuration as loaded, with a null map, so later
			// lookups return defaults without fetching again.
			if(configurations != null)
			{
				map = new HashMap<String, AppResourceProto.App.Configuration>(configurations.length);
				for (AppResourceProto.App.Configuration c : configurations)
				{
					// With duplicate names, the later record replaces the earlier one.
					map.put(c.getConfigName(), c);
				}
			}
			this.configurationMap = map;
			setConfigLoaded(true);
		}
		catch (ResourceException e)
		{
			// On failure configLoaded stays false, so the next lookup tries to load again.
			LOGGER.log(Level.WARNING,null,e);
		}
		return this;
	}
	
	/**
	 * Looks in three places in turn: the app's own entry, then the global AccountsConfiguration
	 * entry of that name, then the supplied default.
	 */
	public String getAccountsValueIfNull(String configName, String defaultValue)
	{
		AppResourceProto.App.Configuration conf = getConfiguration(configName);
		if(conf == null)
		{
			conf = AccountsConfiguration.getConfiguration(configName);
		}
		return conf != null ? checkConfigValue(conf) : defaultValue;
	}
	
	public String getValue(String configName, String defaultValue)
	{
		AppResourceProto.App.Configuration configuration = getConfiguration(configName);
		return configuration != null ? checkConfigValue(configuration) : defaultValue;
	}
	
	public static String checkConfigValue(AppResourceProto.App.Configuration conf)
	{
		// The read-only value is used only in read-only mode and only when it is valid. Otherwise
		// the normal value is returned.
		return RESTUtil.isReadOnlyMode() && com.adventnet.iam.internal.Util.isValid(conf.getConfigRoValue()) ? conf.getConfigRoValue() : conf.getConfigValue();
	}

	public String getValue(String configName)
	{
		return getValue(configName, null);
	}
	
	public String getValue(Config config)
	{
		return getValue(config.getConfigName(), config.getDefaultValue());
	}
	
	public AppResourceProto.App.Configuration getConfiguration(String configName)
	{
		if(!isConfigLoaded())
		{
			loadConfiguration();
		}
		return configurationMap != null && configurationMap.containsKey(configName) ? configurationMap.get(configName): null; 
	}
	
	public Map<String, AppResourceProto.App.Configuration> getAllConfigurations()
	{
		if(!isConfigLoaded())
		{
			loadConfiguration();
		}
		// An empty map is reported as null, the same as a null load result.
		return (configurationMap == null || configurationMap.isEmpty()) ? null : configurationMap;
	}
	
	/**
	 * Drops both caches, so the next lookup of either kind fetches fresh data.
	 */
	public AppConfiguration clearConfiguration()
	{
		this.configurationMap = null;
		this.allowedMethods = null;
		setConfigLoaded(false);
		return this;
	}
	
	public static void clearAllConfiguration()
	{
		for (Map.Entry<String, AppConfiguration> e : INSTANCES.entrySet())
		{
			e.getValue().clearConfiguration();
		}
	}
	
	public static String getConfiguration(String appName, String configName, String defaultValue)
	{
		AppConfiguration conf = getInstance(appName);
		return conf != null ? conf.getValue(configName, defaultValue) : defaultValue; 
	}
	
	public void loadAllowedMethods()
	{		
		try
		{
			List<AppResourceProto.App.AppAllowedMethods> allowedMethods = IAMProxy.getInstance().getServiceAPI()._getAppAllowedMethods(appName);
			// An empty map is stored even when the proxy returns null. A null allowedMethods
			// therefore means the data was never loaded or the load failed, and a failed load is
			// tried again on the next call.
			Map<String, AppResourceProto.App.AppAllowedMethods> allowedMethodMap = new HashMap<>();
			if(allowedMethods != null)
			{
				for (AppResourceProto.App.AppAllowedMethods allowedMethod : allowedMethods)
				{
					allowedMethodMap.put(allowedMethod.getMethodName(), allowedMethod);
				}
			}
			this.allowedMethods = allowedMethodMap;
		}
		catch (ResourceException e)
		{
			LOGGER.log(Level.SEVERE, "Error while initialize service allowed methods", e);
		}
	}
	
	public AppResourceProto.App.AppAllowedMethods getAllowedMethod(String uniqueMethodId)
	{
		if(allowedMethods == null)
		{
			// The second check inside the lock stops a thread that waited on the lock from loading
			// again after another thread has already finished.
			synchronized (this)
			{
				if(allowedMethods == null)
				{
					loadAllowedMethods();
				}
			}
		}
		return allowedMethods != null && allowedMethods.containsKey(uniqueMethodId) ? allowedMethods.get(uniqueMethodId) : null;
	}
}
