/*
 * Base for FreeMarker directives that print a localized message for a key attribute. execute takes
 * the key, plus any attributes whose names start with "arg", sorted by name, as format arguments.
 * It looks the key up first in the subclass's per-account map from getAttributesMap, then in
 * I18NUtil's bundles. For IAM.CUSTOMIZED. keys it then tries the key with its last segment
 * removed, and a key that is still unresolved prints as ???key???. The zaid and zaaid come from
 * the template's parent account; with no template, or through the boolean constructor, the account
 * map is skipped.
 */
package com.zoho.accounts.templateengine;

import com.adventnet.iam.PartnerAccount;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.util.I18NUtil;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class DirectiveModel implements TemplateDirectiveModel {

	public static final String ATTR_KEY = "key";
	public static final String ATTR_ARGS_PREFIX = "arg";
	/**
	 * These defaults are kept when no template is given; subclasses still put them into cache
	 * keys.
	 */
	private String zaid = "referenceaccount";
	public static final String CUSTOMIZED_MSG_PREFIX = "IAM.CUSTOMIZED.";
	private String zaaid = "referencezaaid";
	private boolean ignoreDb = false;
	private PartnerAccount partnerAccount = null;

	public DirectiveModel(AccountsProto.Account.AppAccount.Template template, PartnerAccount partnerAccount) {
		if(template != null)
		{
			this.zaid = template.getParent().getZaid();
			this.zaaid = template.getParent().getZaaid();
			// The partner account is kept only when a template is given; otherwise it stays null
			// for the bundle lookup.
			this.partnerAccount = partnerAccount; 
		}else
		{
			ignoreDb = true;
		}
	}
	/**
	 * Leaves zaid and zaaid at their defaults and partnerAccount null.
	 */
	public DirectiveModel(boolean ignoreDb) {
		this.ignoreDb = ignoreDb;
	}

	public String getZaid() {
		return zaid;
	}


	public String getZaaid() {
		return zaaid;
	}


	public boolean isIgnoreDB(){
		return ignoreDb;
	}

	private Object[] getAttributesParams(Map<String, TemplateModel> params) {
		// With only the key attribute, null is returned and there are no arguments. Attributes not
		// starting with "arg" are skipped, and sorting is by string, so arg1, arg2 and arg10 are
		// ordered arg1, arg10, arg2.
		if(params.size() > 1){
			List<Object> argList = new ArrayList<Object>(params.size() - 1);
			ArrayList<String> paramsSortedList = new ArrayList<String>(params.keySet());
			Collections.sort(paramsSortedList);
			for(String s : paramsSortedList) {
				if(s.startsWith(ATTR_ARGS_PREFIX)) {
					argList.add(params.get(s));
				}
			}
			return argList.toArray(new Object[argList.size()]);
		}
		return null;
	}

	public abstract Map<String, String> getAttributesMap(Locale locale);

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {

		if (!params.containsKey(ATTR_KEY)) {
			throw new TemplateModelException("Missing '" + ATTR_KEY + "' attribute.");
		}
		if (loopVars.length != 0) {
			throw new TemplateModelException("This directive doesn't allow loop variables.");
		}
		Writer out = env.getOut();
		Locale locale = env.getLocale();

		String key = String.valueOf(params.get(ATTR_KEY));
		Object[] i18nArg = getAttributesParams(params);
		// When ignoreDb is set, the subclass map is never asked for.
		Map<String, String> i18nMap = ignoreDb ? null : getAttributesMap(locale);
		String value = i18nMap != null ? i18nMap.get(key) : null;
		if(value == null){
			value = I18NUtil.getMessage(partnerAccount, locale, key, i18nArg);
			// A value equal to ???key??? is treated as a miss and sent to the customised-key
			// fallback.
			if(("???" + key + "???").equals(value)){
				value = getCommonErrorMessage(i18nMap, key, locale, i18nArg);
			}
		}else{
			value = MessageFormat.format(value, i18nArg);
			// Single quotes in account-supplied text are written as &#39;; bundle text is printed
			// as I18NUtil returns it.
			value = value.replaceAll("'", "&#39;");
		}

		out.append(value);
	}

	private String getCommonErrorMessage(Map<String, String> i18nMap,String key, Locale locale, Object[] i18nArg) {
		if(key.startsWith(CUSTOMIZED_MSG_PREFIX)){
			// Example: IAM.CUSTOMIZED.SIGNIN.TITLE falls back to IAM.CUSTOMIZED.SIGNIN; this
			// bundle lookup passes no partner account.
			String newKey = key.substring(0, key.lastIndexOf('.'));
			String value = i18nMap != null ? i18nMap.get(newKey) : null;
			if(value == null){
				value = I18NUtil.getMessage(locale, newKey, i18nArg);
			}else{
				value = MessageFormat.format(value, i18nArg);
				value = value.replaceAll("'", "&#39;");
			}
			if(("???" + newKey + "???").equals(value)){
				// A miss on the shorter key still reports the original key.
				value = "???" + key + "???";
			}
			return value;
		}else{
			return "???" + key + "???";
		}
	}
}
