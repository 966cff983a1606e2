/*
 * Loads .tpl files from disk into FreeMarker's string-template store on demand and exposes a
 * static Configuration that uses this single loader. A lookup first asks the store; on a miss, or
 * on every call in development mode, it reads the file and stores it. Failures are logged and give
 * a null source.
 */
package com.zoho.accounts.templateengine;

import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.Util;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FileTemplateLoader extends StringTemplateLoader {

private static final Logger LOGGER = Logger.getLogger(FileTemplateLoader.class.getName());
	
	private static FileTemplateLoader singleInstance = new FileTemplateLoader();
	
	private FileTemplateLoader() {
		
	}
	
	@Override
	public Object findTemplateSource(String name) {
		try {
		Object findTemplateSource = super.findTemplateSource(name);
		if(findTemplateSource == null || AccountsConfiguration.IS_DEVELOPMENT_MODE.toBooleanValue()) {
			// The .tpl suffix is appended when absent; for example, "login" is read and stored as
			// "login.tpl".
			name = name.endsWith(".tpl") ? name : name + ".tpl";
			String s = Util.loadAsString(Util.getAsSystemFilePath(true, name));
			putTemplate(name,s);
			findTemplateSource = super.findTemplateSource(name);
		}
		return findTemplateSource;
		}catch (Exception e1) {
			LOGGER.log(Level.WARNING,null,e1);
			return null;
		}
	}
	
	public static FileTemplateLoader getInstance() {
		return singleInstance;
	}
	
	private static Configuration fileSpecificFTLConf = new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
	static {
		fileSpecificFTLConf.setLocalizedLookup(false);
		fileSpecificFTLConf.setLocale(I18NUtil.getDefaultLocale());
		fileSpecificFTLConf.setTemplateExceptionHandler(new TemplateLoader.TemplateExceptionHandler());
		fileSpecificFTLConf.setTemplateLoader(getInstance());
		// Outside development mode, loaded templates are checked for changes only after this fixed
		// delay, so the cached text is used in the meantime.
		if(!AccountsConfiguration.IS_DEVELOPMENT_MODE.toBooleanValue())
			fileSpecificFTLConf.setTemplateUpdateDelayMilliseconds(432000000);
	}

	public static Configuration getTPLConfiguration() {
		return fileSpecificFTLConf;
	}
	
	
}
