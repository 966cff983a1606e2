/*
 * Supplies DirectiveModel with per-account i18n strings, fetched through Accounts.getI18nURI for
 * the zaid, zaaid and language. The results are cached in a static map keyed by those three
 * values. A language with no stored strings falls back to the default locale's map. Null results
 * are cached too, so a miss is not refetched until clearCache swaps in a new map.
 */
package com.zoho.accounts.templateengine;

import com.adventnet.iam.PartnerAccount;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.resource.ResourceException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class I18NDirectiveModel extends DirectiveModel {

	protected static volatile HashMap<String, Map<String, String>> idVsI18ns = new HashMap<String, Map<String,String>>();
	private static final Logger LOGGER = Logger.getLogger(I18NDirectiveModel.class.getName());


	public I18NDirectiveModel(AccountsProto.Account.AppAccount.Template template, PartnerAccount partnerAccount) {
		super(template, partnerAccount);
	}
	public I18NDirectiveModel(boolean ignoreDb) {
		super(ignoreDb);
	}

	@Override
	public Map<String,String> getAttributesMap(Locale locale) {
		String cacheKey = constructCacheKey(locale);
		// The map is read once into a local so that, if clearCache swaps the field mid-call, the
		// same map is still locked and filled.
		HashMap<String, Map<String, String>> cache = idVsI18ns;
		synchronized (cache) {
			if(cache.containsKey(cacheKey))
			{
				return cache.get(cacheKey);
			}
		}
		Map<String, String> i18nMap = null;
		try {
			if(!isIgnoreDB())
			{
				AccountsProto.Account.AppAccount.Lang.I18n[] i18ns = Accounts.getI18nURI(getZaid(),getZaaid(),locale.getLanguage()).GETS();
				// A non-default language with no rows recurses once with the default locale; the
				// default language's map is then also cached under the requested language's key.
				if((i18ns == null) && !locale.getLanguage().equals(I18NUtil.getDefaultLocale().getLanguage())){
					i18nMap = getAttributesMap(I18NUtil.getDefaultLocale());
				}
				if(i18ns != null)
				{
					i18nMap = new HashMap<String, String>(i18ns.length);
					for (AccountsProto.Account.AppAccount.Lang.I18n i18n : i18ns) {
						i18nMap.put(i18n.getI18NAttributeName(),i18n.getI18NAttributeValue());
					}
				}
			}
		}catch (ResourceException e) {
			LOGGER.log(Level.WARNING,null,e);
		}finally{
			synchronized (cache) {
				// This runs even after a ResourceException, caching null so the failing fetch is
				// not retried.
				cache.put(cacheKey, i18nMap);
			}
		}
		return i18nMap;
	}


	public String constructCacheKey(Locale locale) {
		return getZaid() + "_" + getZaaid() + "_" + locale.getLanguage();
	}
	public static void clearCache() {
		// The map is replaced rather than cleared, so calls already holding the old map finish
		// against it.
		idVsI18ns = new HashMap<String, Map<String,String>>();
	}
}
