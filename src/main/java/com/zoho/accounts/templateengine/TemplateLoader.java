/*
 * Renders Accounts screens, mail bodies and ad-hoc strings with FreeMarker. Client-portal screens
 * come from the record store through ScreenTemplateLoader, and other screens come from .tpl files
 * under the server's screen directory. Each screen is rendered against a root map built from
 * getTemplateMap (rebrand attributes plus i18n, rebrand and image directives), getZAHash (context
 * paths and a JSON config of URLs and cookie settings), the caller's tagMap, partner flags and
 * password length limits. getRebrandAttrs merges attributes from up to three sources, and the
 * earliest source wins for each key. Screen and string rendering goes through doProcessAndWrite,
 * which turns a FreeMarker TemplateException into an IOException.
 */
package com.zoho.accounts.templateengine;

import com.adventnet.iam.IAMCookie;
import com.adventnet.iam.PartnerAccount;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.mail.SendMail;
import com.zoho.accounts.webclient.util.WebClientUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import freemarker.cache.StringTemplateLoader;
import freemarker.core.Environment;
import freemarker.template.Configuration;
import freemarker.template.SimpleHash;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class TemplateLoader provides for rendering the screens of Accounts
 */
public class TemplateLoader {

    private static final Logger LOGGER = Logger.getLogger(TemplateLoader.class.getName());
    public static final String CLIENT_SUFIX = "_client";
    public static final String SCREEN_TEMPLATE = ".tpl";


    /**
     * Logs the error and returns without rethrowing, so FreeMarker continues rendering past the
     * failure instead of aborting; it is installed only on the per-call configurations this class
     * builds.
     */
    public static class TemplateExceptionHandler implements freemarker.template.TemplateExceptionHandler {

        public void handleTemplateException(TemplateException ex, Environment env, Writer out) throws TemplateException {
            LOGGER.log(Level.WARNING, "@@@@TEMPLATELOADER: Template paring exception :: ", ex);
        }
    }

    public static void loadScreenContent(HttpServletRequest request, String appName, String screenName, Map<String, Object> tagMap, Writer writer) throws Exception {
        // Regular, non-portal rendering with no zaid, which later also makes the password limits
        // use -1.
        loadScreenContent(request, null, appName, screenName, tagMap, writer, false);
    }

    public static void loadScreenContent(HttpServletRequest request, String zaid, String appName, String screenName, Map<String, Object> tagMap, Writer writer, boolean isClientPortal) throws Exception {
        
        // service_language overrides the site default locale only when the parameter is present.
        String language = request.getParameter("service_language"); 
        Locale locale = I18NUtil.getLocale(); // default locale for the web sites
        if(null != language)
        {
            locale = I18NUtil.getLocale(request.getParameter("service_language"));
        }
        // zaaid always comes from the request, while zaid comes from the caller.
        String zaaid =  request.getParameter("zaaid");

        Map<String, Object> rootMap = new HashMap<String, Object>();
        Template template = null;
        AccountsProto.Account.AppAccount.Template screenTemplate = null;
        // A new Configuration is built per call so the loader is bound to this zaid, appName and
        // zaaid. Localized lookup is off so FreeMarker asks the loader for the exact screenName
        // rather than locale-suffixed variants.
        if (isClientPortal) {
            try {
                ScreenTemplateLoader stl = new ScreenTemplateLoader(zaid, appName, zaaid);
                Configuration config = new Configuration();
                config.setTemplateExceptionHandler(new TemplateExceptionHandler());
                config.setLocalizedLookup(false);
                config.setTemplateLoader(stl);
                config.setLocale(locale);

                //template is returned from partner space for client portal rendering
                template = config.getTemplate(screenName);
                // Read after getTemplate, because the loader stores the record only while
                // FreeMarker is fetching the source; null when nothing was found.
                screenTemplate = stl.getScreenTemplate(screenName);

            } catch (Exception e) {
                // Any failure here, including a template not found, leaves template null so the
                // file-based fallback below runs.
                LOGGER.log(Level.WARNING, "@@@@TEMPLATELOADER: exception during loading template " , e);
            }
        }
        // File path is serverHome/conf/Accounts/data/system/screen/ followed by screenName and
        // ".tpl", loaded with the chosen locale; e.g. screenName "signin" gives
        // .../screen/signin.tpl.
        if (template == null) {
            //template is returned from Webclient server space for regular screen rendering
            template = FileTemplateLoader.getTPLConfiguration()
                               .getTemplate( Util.getAsSystemFilePath(false, Util.getServerHome(), "conf", "Accounts", "data", "system", "screen", screenName) + ".tpl", locale);
        }
        //put rebrand and partner info and screen template for both client portal and regular screen rendering
        rootMap = getTemplateMap(zaid, appName, zaaid, screenTemplate, null);
        rootMap.put("za", getZAHash(request, screenName, false));
        if (tagMap != null) {
            // Caller tags can override "za", "rebrand", "i18n", "rl10n" and "image", but not
            // "partner" or "userPassword", which are put afterwards.
            rootMap.putAll(tagMap);
        }
        rootMap.put("partner", getPartnerMap());
        long ZOID = -1;
        try {
            // Long.parseLong throws for null as well as for non-numeric text, so, for example,
            // "12345" gives 12345 and null or "abc" gives -1.
            ZOID = Long.parseLong(zaid);
        } catch (Exception ex) {
            ZOID = -1;
        }
        HashMap<String, Integer> passLenMap = new HashMap<>();
        passLenMap.put("minlen", com.adventnet.iam.internal.Util.getUserPasswordDefaultMinLength(ZOID));
        passLenMap.put("maxlen", com.adventnet.iam.internal.Util.getUserPasswordDefaultMaxLength(ZOID));
        rootMap.put("userPassword", passLenMap);

        //process the tpl and write the screen content for frontend rendering
        doProcessAndWrite(template, rootMap, writer);
    }
    
    /**
     * The template source is chosen by ClientPortalTemplateLoader.isEnabled() at call time, not
     * fixed at startup.
     */
    public static void loadScreenContent(HttpServletRequest request,AccountsInternalConst.ScreenFileTemplate templateScreen, Map<String, Object> tagMap, Writer writer) throws IOException
    {
        if (ClientPortalTemplateLoader.isEnabled()) {
            loadScreenContentForClientPortal(request, templateScreen, tagMap, writer);
        } else {
            loadScreenContentFromFile(request, templateScreen, tagMap, writer);
        }
    }
    
    /**
     * The template is looked up by the enum constant's name rather than its file path, and the
     * root map omits Encoder and location.
     */
    private static void loadScreenContentForClientPortal(HttpServletRequest request, AccountsInternalConst.ScreenFileTemplate templateScreen, Map<String, Object> tagMap, Writer writer) throws IOException {
        Locale locale = I18NUtil.getLocale();
        Map<String, Object> rootMap = new HashMap<String, Object>();
        rootMap.put("za", templateScreen.getZAHash(request));
        rootMap.put("i18n", new I18NDirectiveModel(false));
        if (tagMap != null) {
            rootMap.putAll(tagMap);
        }
        Template template = ClientPortalTemplateLoader.getTPLConfiguration()
                                   .getTemplate( templateScreen.name(), locale);
        doProcessAndWrite(template, rootMap, writer);
    }

    private static void loadScreenContentFromFile(HttpServletRequest request,AccountsInternalConst.ScreenFileTemplate templateScreen, Map<String, Object> tagMap, Writer writer) throws IOException {
        Locale locale = I18NUtil.getLocale();
        Map<String, Object> rootMap = new HashMap<String, Object>();
        rootMap.put("za", templateScreen.getZAHash(request));
        rootMap.put("i18n", new I18NDirectiveModel(false));
        rootMap.put("Encoder", IAMEncoder.encoder());
        // Resolves to serverHome/../v2/ui/templates, giving templates a base directory for their
        // own includes or references.
        rootMap.put("location", Util.getAsSystemFilePath(false, Util.getServerHome(),"..","v2", "ui", "templates"));
        if (tagMap != null) {
            rootMap.putAll(tagMap);
        }
        Template template = FileTemplateLoader.getTPLConfiguration()
                                   .getTemplate( templateScreen.getPath(), locale);
        doProcessAndWrite(template, rootMap, writer);
    }

    /**
     * A preloaded template may be passed in; otherwise it is loaded from the path the mail type
     * gives for templateName. The result is the writer's whole contents, including anything it
     * already held. Any failure is logged and yields null rather than an exception.
     */
    public static String loadMailContent(Template freeMarkerTemplate, SendMail.MailType type, String templateName, Map<String, Object> rootMap, StringWriter writer) {
        try {
            if(freeMarkerTemplate == null) {
                freeMarkerTemplate = FileTemplateLoader.getTPLConfiguration()
                                         .getTemplate( type.getTemplatePath(templateName), I18NUtil.getLocale());
            }
            freeMarkerTemplate.process(rootMap, writer);
            return writer.toString();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "@@@@TEMPLATELOADER: exception during loading template " , e);
        }
        return null;
    }

    /**
     * Flags for partner-specific markup. isfujixerox is true only when the partner.name setting,
     * defaulting to "zoho", equals that name ignoring case.
     */
    private static HashMap<String, Object> getPartnerMap() {
        HashMap<String, Object> partnerMap = new HashMap<String, Object>(4);
        partnerMap.put("isfujixerox", "fujixerox".equalsIgnoreCase(AccountsConfiguration.getConfiguration("partner.name", "zoho")));
        partnerMap.put("isPartnerHideHeader", com.adventnet.iam.internal.Util.isHidePartnerHeader());
        partnerMap.put("isPartnerLogoExist", com.adventnet.iam.internal.Util.isPartnerLogoExists());
        partnerMap.put("partnerId", com.adventnet.iam.internal.Util.getCurrentPartnerId());
        partnerMap.put("is_zoho", com.adventnet.iam.internal.Util.isZoho());
        return partnerMap;
    }

    /**
     * Builds the "za" hash. contextpath is the request context plus "/accounts", e.g. "/ctx" gives
     * "/ctx/accounts", and iam_contextpath is the bare context. config holds server and cookie
     * settings, asset base URLs, and the js and css content registered for templateName.
     */
    public static SimpleHash getZAHash(HttpServletRequest request, String templateName, boolean absoluteURL) {
        boolean useStaticServer = AccountsConfiguration.USE_STATIC_SERVER.toBooleanValue();
        SimpleHash zaHash = new SimpleHash();
        String contextPath = request.getContextPath() + "/" + "Accounts".toLowerCase(); // No I18N
        zaHash.put("contextpath", contextPath);
        zaHash.put("iam_contextpath", request.getContextPath());
        Map<String, Object> configMap = new HashMap<String, Object>();
        configMap.put("contextpath", contextPath);
        configMap.put("accountsServer", Util.getServerURL(request, true));
        configMap.put("csrfParam", SecurityUtil.getCSRFParamName(request));
        configMap.put("csrfCookie", SecurityUtil.getCSRFCookieName(request));
        configMap.put("accountsCookieDomain", AccountsConfiguration.getConfiguration("iam.cookie.domain", "null"));
        // dcc is true when the request sends dcc=true, or when enable.dcc.check is anything but
        // "true"; with the default "true" and no parameter it is false.
        if("true".equals(request.getParameter("dcc")) || !"true".equals(AccountsConfiguration.getConfiguration("enable.dcc.check", "true"))) {
            configMap.put("dcc", true);
        }
        else {
            configMap.put("dcc", false);
        }
        // True unless the User-Agent is flagged as incompatible with SameSite cookies.
        configMap.put("setSameSite", !(IAMCookie.SameSiteCookie.isSameSiteIncompatibleClient(request.getHeader("User-Agent"))));
        String accountsStaticURL = contextPath;
        // absoluteURL turns the non-static-server asset base into a full server URL instead of a
        // context-relative path.
        if(absoluteURL) {
            accountsStaticURL = Util.getServerURL(request, false) + "/" + "Accounts".toLowerCase();  // No I18N
        }
        // With the static server, js, css and img each get their own static URL; otherwise all
        // three share accountsStaticURL.
        configMap.put("js_url", useStaticServer ? Util.getJSStaticURL("iam") : accountsStaticURL);    // No I18N
        configMap.put("css_url", useStaticServer ? Util.getCSSStaticURL("iam") : accountsStaticURL);   // No I18N
        configMap.put("img_url", useStaticServer ? Util.getIMGStaticURL("iam") : accountsStaticURL);   // No I18N
        configMap.put("js_content", Util.getJsContents(templateName));
        configMap.put("css_content", Util.getCssContents(templateName));
        String cPath = request.getContextPath();
        // Without the static server these map to fixed paths under the bare context: /styles,
        // /images, and /static for all three static entries.
        String cssurl = useStaticServer ? com.adventnet.iam.internal.Util.getCSSURL(request) : cPath + "/styles";
        configMap.put("iam_css_url", cssurl);   // No I18N
        String imgurl = useStaticServer ? com.adventnet.iam.internal.Util.getIMGURL(request) : cPath + "/images";
        configMap.put("iam_img_url", imgurl);   // No I18N
        String jsurl_st = useStaticServer ? com.adventnet.iam.internal.Util.getJSURL(request) : cPath + "/static";
        configMap.put("iam_js_url_static", jsurl_st);   // No I18N
        String cssurl_st = useStaticServer ? com.adventnet.iam.internal.Util.getCSSURL(request) : cPath + "/static";
        configMap.put("iam_css_url_static", cssurl_st); // No I18N
        String imgurl_st = useStaticServer ? com.adventnet.iam.internal.Util.getIMGURL(request) : cPath + "/static";
        configMap.put("iam_img_url_static", imgurl_st); // No I18N
        configMap.put("copyright_year", com.adventnet.iam.internal.Util.getCopyRightYear());    //No i18N
        
        // The v2 component URLs follow the same switch, falling back to paths under
        // /v2/components.
        configMap.put("v2_iam_tpkg_url", useStaticServer ? WebClientUtil.getTPJSURL(request) : cPath + "/v2/components/tp_pkg");
        configMap.put("v2_iam_css_url", useStaticServer ? WebClientUtil.getCSSURL(request) : cPath + "/v2/components/css");
        configMap.put("v2_iam_img_url", useStaticServer ? WebClientUtil.getIMGURL(request) : cPath + "/v2/components/images");

        // The whole config map is wrapped into one JSONObject under "config".
        zaHash.put("config", new JSONObject(configMap));      
        return zaHash;
    }

    /**
     * Renders the given text directly. A fresh string loader and Configuration are created per
     * call, so nothing is cached between calls. An invalid language falls back to the default
     * language, and template errors surface as IOException.
     */
    public static String loadString(String tplName, String content, String language, Map<String, Object> map) throws IOException {

        StringTemplateLoader stl = new StringTemplateLoader();
        stl.putTemplate(tplName,content);
        Configuration config = new Configuration();
        config.setTemplateExceptionHandler(new TemplateExceptionHandler());
        config.setLocalizedLookup(false);
        config.setTemplateLoader(stl);
        language = Util.isValid(language) ? language : Util.getDefaultLanguage();
        config.setLocale(I18NUtil.getLocale(language));

        //template is returned 
        Template stringTpl = config.getTemplate(tplName);
        StringWriter stringWriter = new StringWriter();
        doProcessAndWrite(stringTpl, map, stringWriter);      
        return stringWriter.toString();
    }

    /**
     * The "rebrand" key is present only when getRebrandAttrs finds at least one attribute; the
     * three directive models are always added.
     */
    public static Map<String, Object> getTemplateMap(String zaid, String appName, String zaaid, AccountsProto.Account.AppAccount.Template screenTemplate, PartnerAccount partnerAccount) throws JSONException {

        Map<String, Object> rootMap = new HashMap<String, Object>();

        Map<String, String> rebrandAttrs =getRebrandAttrs(zaid, appName, zaaid, screenTemplate);
        if(rebrandAttrs != null) {
            rootMap.put("rebrand", rebrandAttrs);
        }
        rootMap.put("i18n", new I18NDirectiveModel(screenTemplate, partnerAccount));
        RebrandDirectiveModel rdm = new RebrandDirectiveModel(screenTemplate);
        rootMap.put("rl10n", rdm);
        ImageDirectiveModel idm = new ImageDirectiveModel();
        rootMap.put("image", idm);

        return rootMap;
    }

    /**
     * Returns null when "image" is absent; a value of another type there fails the cast with
     * ClassCastException.
     */
    public static ImageDirectiveModel getImageObject(Map<String, Object> map) {
        ImageDirectiveModel obj = null;
        if(map.containsKey("image")) {
            obj = (ImageDirectiveModel) map.get("image");
        }
        return obj;
    }

    /**
     * Sources are read in priority order: the zaid/zaaid account's own rebrands, then the appName
     * app account whose screen name is "rebrand", then the rebrands of the account owning
     * template. Later sources only fill missing keys, and every value is HTML-encoded.
     */
    public static Map<String, String> getRebrandAttrs(String zaid, String appName, String zaaid, AccountsProto.Account.AppAccount.Template template) {

        HashMap<String, String> rebrandMap = new HashMap<String, String>();

        try {
            // fetching the rebranding attributes for the client. If any, they will have high prioriy
            if (Util.isValid(zaid) && Util.isValid(zaaid)) {

                // This first source writes without checking, so for a duplicate key the last one
                // in the array wins.
                AccountsProto.Account.AppAccount.Rebrand[] rebrands = Accounts.getRebrandURI(zaid, zaaid).GETS();
                if (rebrands != null && rebrands.length > 0) {
                    for (AccountsProto.Account.AppAccount.Rebrand rebrand : rebrands) {
                        rebrandMap.put(rebrand.getRebrandAttributeKey(), IAMEncoder.encodeHTML(rebrand.getRebrandAttributeValue()));
                    }
                }
            }

            boolean fetchAgain = true;
            if (Util.isValid(zaid) && Util.isValid(appName)) {
                Accounts.AppAccountURI appAccountURI = Accounts.getAppAccountURI(zaid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.APPACCOUNT.APP_NAME, Criteria.Comparator.EQUALS, appName, false).and(Accounts.RESOURCE.APPACCOUNT.SCREEN_NAME, Criteria.Comparator.EQUALS, "rebrand", false)).build();
                AccountsProto.Account.AppAccount appAccount = (AccountsProto.Account.AppAccount) appAccountURI.addSubResource(Accounts.RESOURCE.REBRAND.table()).GET();
                //collecting the rebrand attributes for the given screen, if they are not already present
                if (appAccount != null) {
                    // When template belongs to this app account, its owner's rebrands are already
                    // covered here, so the third source is skipped.
                    if (template != null && template.getParent().getZaaid().equals(appAccount.getZaaid())) {
                        fetchAgain = false;
                    }
                    // Skipped when the found account is zaaid itself, because the first step
                    // already loaded its rebrands.
                    if (!appAccount.getZaaid().equals(zaaid) && appAccount.getRebrandCount() > 0) {
                        List<AccountsProto.Account.AppAccount.Rebrand> rebrandList = appAccount.getRebrandList();
                        for (AccountsProto.Account.AppAccount.Rebrand rebrand : rebrandList) {
                            if (!rebrandMap.containsKey(rebrand.getRebrandAttributeKey())) {
                                rebrandMap.put(rebrand.getRebrandAttributeKey(), IAMEncoder.encodeHTML(rebrand.getRebrandAttributeValue()));
                            }
                        }
                    }
                }
            }

            // The template owner is queried only when it differs from zaaid and the second step
            // did not already cover it.
            if (template != null  && !template.getParent().getZaaid().equals(zaaid)) {
                if (fetchAgain) {
                    // collecting the common rebrand attributes
                    AccountsProto.Account.AppAccount.Rebrand[] rebrands = Accounts.getRebrandURI(template.getParent().getZaid(), template.getParent().getZaaid()).GETS();
                    if (rebrands != null && rebrands.length > 0) {
                        for (AccountsProto.Account.AppAccount.Rebrand rebrand : rebrands) {
                            if (!rebrandMap.containsKey(rebrand.getRebrandAttributeKey())) {
                                rebrandMap.put(rebrand.getRebrandAttributeKey(), IAMEncoder.encodeHTML(rebrand.getRebrandAttributeValue()));
                            }
                        }
                    }
                }
            }
        }
        catch (ResourceException e) {
            // On a fetch failure, whatever was collected before the failure is still returned.
            LOGGER.log(Level.WARNING, null, e);
        }
        // Returns null instead of an empty map, so getTemplateMap leaves "rebrand" out.
        return rebrandMap.size() > 0 ? rebrandMap : null;
    }

    /**
     * Keys are location descriptions, and each value holds the location code and server URL. A
     * repeated description overwrites the earlier entry, and on failure the entries added so far
     * are returned.
     */
    public static JSONObject getLocationOptions() {
        JSONObject locations = new JSONObject();
        try {
            for(SystemResourceProto.DCLocation loc : DCLUtil.getLocationList()) {
                JSONObject json = new JSONObject();
                json.put("code", loc.getLocation());
                json.put("url", loc.getServerUrl());
                locations.put(loc.getDescription(), json);  //FIXME: this is not i18n'ized
            }
        }
        catch(Exception e) {
            LOGGER.log(Level.WARNING, "@@@@TEMPLATELOADER: exception during location map generation ", e);
        }
        return locations;
    }

    /**
     * Logs the TemplateException and rethrows it wrapped, so callers need only handle IOException.
     */
    private static void doProcessAndWrite(Template template, Map<String, Object> rootMap, Writer writer) throws IOException {
        try {
            template.process(rootMap, writer);
        } catch (TemplateException te) {
            LOGGER.log(Level.WARNING, null, te);
            throw new IOException(te);
        }
    }

}
