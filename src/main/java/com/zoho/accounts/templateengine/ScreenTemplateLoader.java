/*
 * Serves FreeMarker template sources from the Accounts resource store instead of from files. On
 * each lookup, findTemplateSource picks where to fetch from using the template name and whichever
 * of zaid and zaaid are set, and falls back to the reference account when nothing is found. It
 * registers any HTML it finds with the inherited string loader under the requested name, and keeps
 * the full Template record in screenMap. The base class then answers the lookup. A name whose
 * fetch finds nothing resolves only if it was stored earlier. getScreenTemplate exposes the stored
 * record once FreeMarker has loaded that name through this loader.
 */
package com.zoho.accounts.templateengine;

import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.util.Util;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import freemarker.cache.StringTemplateLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScreenTemplateLoader extends StringTemplateLoader {

    private static final Logger LOGGER = Logger.getLogger(ScreenTemplateLoader.class.getName());

    private String zaid;
    private String zaaid;

    /**
     * Created on the first successful fetch and null until then, so getScreenTemplate returns null
     * before any template has been found.
     */
    private Map<String, AccountsProto.Account.AppAccount.Template> screenMap = null;
    private String appName;

    /**
     * zaid and zaaid may be null and only steer which lookup runs; appName is required because
     * every app-account query below filters on it.
     */
    public ScreenTemplateLoader(String zaid, String appName, String zaaid) {
        super();
        if(appName == null || appName.isEmpty()) {
            throw new java.lang.IllegalArgumentException("App Name cannot be NULL/EMPTY");
        }
        this.zaid = zaid;
        this.appName = appName;
        this.zaaid = zaaid;
    }

    @Override
    public Object findTemplateSource(String name) {
        if (AccountsConfiguration.IS_DEVELOPMENT_MODE.toBooleanValue()) {
            // Check if templates are updated every time.... costly operation
            Util.updateTemplates(name);
        }
        try {
            String referenceAccount = "referenceaccount";
            String referenceZaaid = "referencezaaid";
            AccountsProto.Account.AppAccount.Template template = null;
            AccountsProto.Account.AppAccount appAccount = null;
            // Names that start with za_ and end in _static or _frame are always read from the
            // reference account, whatever zaid and zaaid hold.
            if (name.startsWith("za_") && (name.endsWith("_static") || name.endsWith("_frame"))) { //static template
                template = Accounts.getTemplateURI(referenceAccount, referenceZaaid, name).GET();
            }
            else {
                Criteria c = new Criteria(Accounts.RESOURCE.TEMPLATE.TEMPLATE_NAME, name);
                // With both ids set, the template is fetched directly. With only zaid set, the app
                // account matching appName is fetched with its template sub-resource filtered to
                // this name. With no zaid, neither lookup runs.
                if (zaid != null && zaaid != null) {
                    template = Accounts.getTemplateURI(zaid, zaaid, name).GET();
                }
                else if (zaid != null) {
                    appAccount = (AccountsProto.Account.AppAccount) Accounts.getAppAccountURI(zaid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.APPACCOUNT.APP_NAME, appName).and(c)).build().addSubResource(Accounts.RESOURCE.TEMPLATE.table(), c).GET();
                }
                // Default fallback to the reference account's app account, skipped when the caller
                // already is the reference account or the app is AaaServer.
                if (template == null && appAccount == null && !referenceAccount.equalsIgnoreCase(zaid) && !"AaaServer".equalsIgnoreCase(appName)) { //Default
                    appAccount = (AccountsProto.Account.AppAccount) Accounts.getAppAccountURI(referenceAccount).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.APPACCOUNT.APP_NAME, appName).and(c)).build().addSubResource(Accounts.RESOURCE.TEMPLATE.table(), c).GET();
                }
                // The template sub-resource was filtered by name, so index 0 is the requested
                // template.
                if(appAccount != null) {
                    template = appAccount.getTemplate(0);
                }
            }
            if (template != null && template.hasTemplateHtml()) {
                addScreenTemplate(name, template);
                // Passing the record's modified time as the last-modified value lets FreeMarker's
                // cache treat a newer record as a changed template.
                putTemplate(name, template.getTemplateHtml(), template.getModifiedTime()); // adds to the map also
            }
        }
        catch (ResourceException ex) {
            // A failed fetch is only logged; the lookup still falls through to the base loader.
            LOGGER.log(Level.WARNING, null, ex);
        }
        // The base string loader returns null, meaning not found, when nothing was ever stored
        // under this name.
        return super.findTemplateSource(name);
    }

    private ScreenTemplateLoader addScreenTemplate(String name, AccountsProto.Account.AppAccount.Template template) {
        if (screenMap == null) {
            screenMap = new HashMap<String, AccountsProto.Account.AppAccount.Template>();
        }
        screenMap.put(name, template);
        return this;
    }

    /**
     * Filled only by findTemplateSource, so this returns a record only after FreeMarker has loaded
     * the name through this loader.
     */
    public AccountsProto.Account.AppAccount.Template getScreenTemplate(String name) {
        return (screenMap != null) ? screenMap.get(name) : null;
    }

    public String getAppName()
    {
        return appName;
    }
}
