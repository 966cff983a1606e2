/*
 * Supplies DirectiveModel with per-account rebrand strings from Accounts.getRebrandL10nURI, cached
 * in a static map whose keys carry a rebrand_ prefix. When none exist for the requested language,
 * lookups fall back to the default language, and null results are cached. Access to the map locks
 * on the class, the same lock clearCache takes.
 */
package com.zoho.accounts.templateengine;

import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.resource.ResourceException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RebrandDirectiveModel extends DirectiveModel {

	public RebrandDirectiveModel(AccountsProto.Account.AppAccount.Template template) {
		// No partner account is passed, so bundle lookups in DirectiveModel use none.
		super(template, null);
	}
	
	protected static HashMap<String, Map<String, String>> idVsI18ns = new HashMap<String, Map<String,String>>();
	private static final Logger LOGGER = Logger.getLogger(RebrandDirectiveModel.class.getName());

	@Override
	public Map<String, String> getAttributesMap(Locale locale) {
		String cacheKey = constructCacheKey(locale);
		synchronized(RebrandDirectiveModel.class) {
			if(idVsI18ns.containsKey(cacheKey))
			{
				return idVsI18ns.get(cacheKey);
			}
		}
		Map<String, String> rebrandMap = null;
		try {
			if(!isIgnoreDB())
			{
				AccountsProto.Account.AppAccount.Lang.RebrandL10n[] rl10s = Accounts.getRebrandL10nURI(getZaid(),getZaaid(),locale.getLanguage()).GETS();
				if((rl10s == null) && !locale.getLanguage().equals(I18NUtil.getDefaultLocale().getLanguage())){
					// Recurses once with the default locale, and the result is also stored under
					// the requested language's key.
					rebrandMap = getAttributesMap(I18NUtil.getDefaultLocale());
				}
				if(rl10s != null)
				{
					rebrandMap = new HashMap<String, String>(rl10s.length);
					for (AccountsProto.Account.AppAccount.Lang.RebrandL10n rl10 : rl10s) {
						rebrandMap.put(rl10.getRebrandAttributeName(),rl10.getRebrandAttributeValue());
					}
				}
			}
		}catch (ResourceException e) {
			LOGGER.log(Level.WARNING,null,e);
		}finally{
			synchronized(RebrandDirectiveModel.class) {
				// This runs even after a ResourceException, caching null so the fetch is not
				// retried until clearCache.
				idVsI18ns.put(cacheKey, rebrandMap);
			}
		}
		return rebrandMap;
	}
	
	public String constructCacheKey(Locale locale) {
		return "rebrand_" + getZaid() + "_" + getZaaid() + "_" + locale.getLanguage();
	}
	public static synchronized void clearCache() {
		idVsI18ns = new HashMap<String, Map<String,String>>();
	}
}
