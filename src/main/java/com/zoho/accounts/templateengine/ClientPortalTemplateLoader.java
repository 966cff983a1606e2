/*
 * Resolves FreeMarker template sources for the client portal. For a known screen template, text
 * stored as a per-account customisation is tried first; otherwise the template's file is read from
 * disk and cached in the string-loader store. Names outside the screen-template enum are resolved
 * against the main template currently being rendered. The single private instance is wired into a
 * static Configuration that getTPLConfiguration hands out. Any exception is logged and turned into
 * a null source.
 */
package com.zoho.accounts.templateengine;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.accounts.internal.util.I18NUtil;

import freemarker.cache.StringTemplateLoader;
import freemarker.core.Environment;
import freemarker.template.Configuration;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientPortalTemplateLoader extends StringTemplateLoader {

	private static final Logger LOGGER = Logger.getLogger(FileTemplateLoader.class
			.getName());

	private static ClientPortalTemplateLoader singleInstance = new ClientPortalTemplateLoader();

	private ClientPortalTemplateLoader() {

	}

	@Override
	public Object findTemplateSource(String name) {
		try {
			AccountsInternalConst.ScreenFileTemplate st = AccountsInternalConst.ScreenFileTemplate.getTemplate(name);
			// A known template that the portal does not support throws here, and the catch below
			// then returns null.
			if(st != null && st.isClientPortalSupported() == false) {
				throw new RuntimeException("Template Not supported" + name);
			}
			String zaaid = ClientPortalUtil.getCurrentZAAID();
			String zaid = ClientPortalUtil.getCurrentZAID(IAMUtil.getCurrentRequest());

			if(st != null) {
				// Customised text stored for this zaid and zaaid takes priority over the file.
				String templateStr = Util.clientPortalInternalAPI.getTemplate(zaid, zaaid, st);
				if(templateStr != null) {
					return templateStr;
				}
			}
			AccountsInternalConst.ScreenFileTemplate parent = st;
			if(st == null) {
				// For a name that is not a screen template, the main template being rendered
				// supplies the parent screen.
				if(Environment.getCurrentEnvironment() != null) {
					String tmpname = Environment.getCurrentEnvironment().getMainTemplate().getName();
					parent = AccountsInternalConst.ScreenFileTemplate.getTemplate(tmpname);
				}
			}
			else {
				name = st.getTemplateName();
			}

			String tpName = name;
			if(!name.contains("/")) {
				// A name without '/' is replaced by the parent's client path; if parent is null
				// here, the call throws and the catch returns null.
				tpName = parent.getClientPath();
			}
			Object findTemplateSource = super.findTemplateSource(tpName);
			// In development mode the file is reread on every lookup so edits show at once;
			// otherwise it is read only on the first miss.
			if(findTemplateSource == null || AccountsConfiguration.IS_DEVELOPMENT_MODE.toBooleanValue()) {
				String s = com.zoho.accounts.internal.util.Util.loadAsString(com.zoho.accounts.internal.util.Util.getAsSystemFilePath(true, tpName));
				putTemplate(tpName, s);
				findTemplateSource = super.findTemplateSource(tpName);
			}
			return findTemplateSource;
		}
		catch (Exception e1) {
			LOGGER.log(Level.WARNING, null, e1);
			return null;
		}
	}

	private static ClientPortalTemplateLoader getInstance() {
		return singleInstance;
	}

	public static boolean isEnabled() {
		return ClientPortalUtil.isClientServer();
	}

	private static Configuration fileSpecificFTLConf = new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
	static {
		fileSpecificFTLConf.setLocalizedLookup(false);
		fileSpecificFTLConf.setLocale(I18NUtil.getDefaultLocale());
		fileSpecificFTLConf.setTemplateExceptionHandler(new TemplateLoader.TemplateExceptionHandler());
		fileSpecificFTLConf.setTemplateLoader(getInstance());
		// Outside development mode, loaded templates are checked for changes only after this fixed
		// delay.
		if(!AccountsConfiguration.IS_DEVELOPMENT_MODE.toBooleanValue())
			fileSpecificFTLConf.setTemplateUpdateDelayMilliseconds(432000000);
	}

	public static Configuration getTPLConfiguration() {
		return fileSpecificFTLConf;
	}
}
