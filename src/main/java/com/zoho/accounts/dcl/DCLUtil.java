/*
 * Keeps a static, in-memory registry of data-centre locations and uses it to route users and URLs
 * between them. setDeployment loads the locations from the system resource store and fills the
 * lookup maps, the sorted base-domain list, the RSA keys and the header metadata. Most lookups,
 * transformUrl, the cookie setters and getRemoteDeployment read that state, so it must run first;
 * until then they give empty or null answers. transformUrl rewrites a service URL onto a target
 * location's domain and prefix. generateDigestAndRedirect stores a short-lived digest at the
 * user's location and redirects there through such a rewritten URL.
 */
package com.zoho.accounts.dcl;

import com.adventnet.iam.IAMCookie;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.actions.unauth.DCLHandshakeAction;
import com.zoho.accounts.handler.GeoDCHandler;
import com.zoho.accounts.internal.IAMResponse;
import com.zoho.accounts.internal.util.IPInfo;
import com.zoho.resource.Representation;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DCLUtil {
    /**
     * Keyed by lower-cased location name; backs getDCLocation, getLocationList and
     * setDCLCookies(String).
     */
    private static HashMap<String, SystemResourceProto.DCLocation> dcMap = new HashMap<String, SystemResourceProto.DCLocation>();
    /**
     * Keyed by a location's raw comma-separated time-zone string, not by single zones;
     * getRemoteDeployment splits it on each lookup.
     */
    private static HashMap<String, SystemResourceProto.DCLocation> timeZoneMap = new HashMap<String, SystemResourceProto.DCLocation>();
    /**
     * Keyed by lower-cased server URL, so getDCLocationFromURL needs the exact full URL, with any
     * case.
     */
    private static HashMap<String, SystemResourceProto.DCLocation> urlMap = new HashMap<String, SystemResourceProto.DCLocation>();
    /**
     * Lower-cased location name to the Base64 encoding of its original-case name; the next map
     * holds the reverse.
     */
    private static HashMap<String, String> obfuscatedDCMap = new HashMap<String, String>();
    private static HashMap<String, String> inverseObfuscatedDCMap = new HashMap<String, String>();
    /**
     * Key is "originalBasedomain_parentLocation", for example "example.com_loc1", and the value is
     * the transformed base domain for that location.
     */
    private static HashMap<String, String> customDomain = new HashMap<String, String>();
    /**
     * RSA public keys decoded from each location's symmetric_key field, keyed by lower-cased
     * location name.
     */
    private static ConcurrentHashMap<String, PublicKey> publicKeyMap = new ConcurrentHashMap<String, PublicKey>();
    /**
     * Decoded from the present location's salt field; stays null when the present location is
     * unknown or decoding fails.
     */
    private static PrivateKey privateKey = null;
    private static Pattern emailDomainPattern = null;
    /**
     * Sorted by ascending base-domain length after each load; transformUrl stops at the first
     * entry that matches.
     */
    private static DCLBaseDomain[] baseDomainList = new DCLBaseDomain[0];
    private static String location = null;
    private static String parentDeployment = "us";
    /**
     * Base64 JSON array of all locations without their key fields; empty until setDeployment loads
     * at least one location.
     */
    private static String locationMetaData = "";

    /**
     * setDCLCookies and removeDCLCookies write these names as literals, so changing a constant
     * does not rename the cookies.
     */
    public static final String DCLPREFIX_COOKIE = "dcl_pfx";
    public static final String DCLBASEDOMAIN_COOKIE =  "dcl_bd";
    public static final String DCLISPREFIXED_COOKIE = "is_pfx";
    
    private static final Logger LOGGER = Logger.getLogger(DCLUtil.class.getName());

    
    /**
     * Loads configuration and every location, then rebuilds the derived state. Any exception is
     * logged and leaves the state as far as it got, so a failure partway can leave some maps
     * filled and the keys or email pattern unset.
     */
    public static void setDeployment() {
        try {
            String dName = AccountsConfiguration.getConfiguration("iam.server.location", "us");
            parentDeployment = AccountsConfiguration.getConfiguration("dcl.parent.deployment", "us");
            if (dName != null) {
                location = dName;
                JSONObject json = new JSONObject();
                json.put("location", dName);
                // GeoDCHandler gets {"location":name} as its post body and the same object with
                // "is_persist":true as its persist body.
                GeoDCHandler.setPostBody(json.toString());
                json.put("is_persist",true);
                GeoDCHandler.setPersistBody(json.toString());
            }
            JSONArray arr = new JSONArray();
            SystemResourceProto.DCLocation locations[] = (SystemResourceProto.DCLocation[]) SystemResource.getDCLocationURI().addSubResource(SystemResource.RESOURCE.DCCUSTOMDOMAINS.table()).GETS();
            if (locations != null && locations.length > 0) {
                // Only customDomain is cleared before a reload; the other maps are overwritten by
                // key, so entries for a location no longer returned stay in them.
                customDomain.clear();
                baseDomainList = new DCLBaseDomain[locations.length];
                for (int i=0; i < locations.length;i++ ) {
                    SystemResourceProto.DCLocation location = locations[i];
                    dcMap.put(location.getLocation().toLowerCase(), location);
                    urlMap.put(location.getServerUrl().toLowerCase(), location);
                    if(IAMUtil.isValid(location.getTimeZones())) {
                        timeZoneMap.put(location.getTimeZones(), location);
                    }
                    // getBytes() uses the platform default charset.
                    String encodedLocation=IAMUtil.BASE64_ENCODE(location.getLocation().getBytes());
                    obfuscatedDCMap.put(location.getLocation().toLowerCase(), encodedLocation);
                    inverseObfuscatedDCMap.put(encodedLocation, location.getLocation().toLowerCase());
                    baseDomainList[i] = new DCLBaseDomain(location);
        
                    SystemResourceProto.DCLocation.DCCustomDomains customDomains[] = SystemResource.getDCCustomDomainsURI(location.getLocation()).GETS();
                    if (customDomains != null && customDomains.length > 0) {
                        for (SystemResourceProto.DCLocation.DCCustomDomains cDomain : customDomains) {
                            customDomain.put(cDomain.getOriginalBasedomain() + "_" + cDomain.getParent().getLocation(), cDomain.getTransformedBasedomain());//NO I18N
                        } 
                    }
                    JSONObject tmp =  new JSONObject(Representation.toJSONString(location));
                    // The salt field holds the private key material read by initSymmetricKeys, so
                    // it and the public key are left out of the metadata sent in the response
                    // header.
                    tmp.remove("salt");
                    tmp.remove("symmetric_key");
                    arr.put(tmp);
                }
                locationMetaData = IAMUtil.BASE64_ENCODE(arr.toString().getBytes(),true);
                // Shortest base domain first: "example.com" (11 chars) sorts before
                // "sub.example.com" (15). A host such as "a.sub.example.com" ends with both and is
                // matched by the shorter entry. Lengths are small and non-negative, so the
                // subtraction cannot overflow.
                Arrays.sort(baseDomainList, new Comparator<DCLBaseDomain>() {
                    @Override
                    public int compare(DCLBaseDomain dbd1, DCLBaseDomain dbd2) {
                        return dbd1.getBaseDomain().length()-dbd2.getBaseDomain().length();
                    }
                });
                
                // Keys are loaded only when at least one location was returned.
                initSymmetricKeys(locations);
            }
            // Compiled on every load from iam.multidc.strip.domains or its built-in default;
            // isBlockedEmailDomain needs this to have run.
            emailDomainPattern = Pattern.compile(AccountsConfiguration.getConfiguration("iam.multidc.strip.domains", ".*@zoho\\.com|.*@eu\\.zoho\\.com"));//No I18N
        }catch(Exception e) {
            LOGGER.log(Level.SEVERE,"exception during initing GEO DC HANDLER",e);//No I18N
        }
        LOGGER.log(Level.INFO,"Geo DC Handler inited succesfully");//No I18N
    }

    public static String getLocation() {
        return location;
    }

    public static SystemResourceProto.DCLocation getParentLocation() {
        return getDCLocation(parentDeployment);
    }

    public static SystemResourceProto.DCLocation getPresentLocation() {
        return getDCLocation(location);
    }

    /**
     * Decodes the present location's salt as a PKCS#8 RSA private key, then each location's
     * symmetric_key as an X.509 RSA public key. The first failure stops the loop and keeps the
     * keys loaded so far. Nothing is loaded when the present location is not in dcMap. The log
     * line reports the number of locations passed in, not the number of keys loaded.
     */
    private static void initSymmetricKeys(SystemResourceProto.DCLocation[] locations) {
        try {
            if(getPresentLocation() != null){
                String privateKeyString = getPresentLocation().getSalt();
                PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(IAMUtil.BASE64_DECODE(privateKeyString));
                KeyFactory fact = KeyFactory.getInstance("RSA");//No I18N
                privateKey = fact.generatePrivate(keySpec);
                for(SystemResourceProto.DCLocation loc : locations) {
                    String publicKey=loc.getSymmetricKey();
                    byte[] keyBytes = IAMUtil.BASE64_DECODE(publicKey);
    
                    X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");//No I18N
                    publicKeyMap.put(loc.getLocation().toLowerCase(), keyFactory.generatePublic(spec));
                }
            }
            LOGGER.log(Level.INFO,"@@@@ Accounts DC Location Keys inited for "+ locations.length +"deployments");//No I18N
        } catch (Exception e) {
            LOGGER.log(Level.WARNING,"Exception in initing symmetric keys",e);//No I18N
        }
    }
    
    public static PrivateKey getPrivateKey() {
        return privateKey;
    }
    
    /**
     * A null location gives null; the key map is looked up with the lower-cased name.
     */
    public static PublicKey getPublicKey(SystemResourceProto.DCLocation location) {
        if(location != null) {
            return getPublicKey(location.getLocation());
        }
        return null;
    }
    
    private static PublicKey getPublicKey(String location) {
        return publicKeyMap.get(location.toLowerCase());
    }
    
    public static Collection<SystemResourceProto.DCLocation> getLocationList(){
        // Returns the live values view of dcMap, so later loads show through it.
        return dcMap != null ? dcMap.values() : Collections.EMPTY_LIST;
    }
    
    public static String transformUrl(String serviceURL, String serviceName, SystemResourceProto.DCLocation dcLocation, boolean isURLEncoded) {
        String transformedURL = serviceURL;
        String oldPrefix = "";//No I18N
        boolean isDomainKnown = false;
        boolean isWWWDomain =  false;
        if((boolean) AccountsConfiguration.getConfigurationTyped("iam.dcl.transform.url", true)) {//NO I18N
            try {
                if (dcLocation != null) {
                    String scheme = "https://";//NO I18N
                    if(serviceURL == null || !transformedURL.startsWith("http")) {//NO I18N
                        Service service = Util.SERVICEAPI.getService(serviceName);
                        if(service == null) {
                            service = Util.SERVICEAPI.getService("AaaServer"); //NO I18N
                        }
                        transformedURL = service.getWebUrl();
                        if (IAMUtil.isValid(serviceURL)) {
                            if(transformedURL.endsWith("/") && serviceURL.charAt(0) == '/'){//NO I18N
                                transformedURL=transformedURL.concat(serviceURL.substring(1));
                            }else if(!transformedURL.endsWith("/") && serviceURL.charAt(0) != '/'){//NO I18N
                                transformedURL=transformedURL.concat("/").concat(serviceURL);
                            }else{
                                transformedURL = transformedURL.concat(serviceURL);
                            }
                        }
                    }else {
                        // Only an absolute http: input keeps http; every other case, including one
                        // filled in from a web URL, is rebuilt with https.
                        if(transformedURL.startsWith("http:"))//NO I18N
                            scheme = "http://";//NO I18N
                    }
                    if(transformedURL.matches("^http[s]?.*")) {//NO I18N
                        transformedURL = transformedURL.replaceFirst("http[s]?://", "");//NO I18N
                    }
                    if (transformedURL.startsWith("www.")){//NO I18N
                        isWWWDomain = true;
                        transformedURL = transformedURL.replaceFirst("www.", "");//NO I18N
                    }
                    // The text before the first "-" is dropped only when it names a known
                    // location: "loc1-app.example.com" loses "loc1-", while "my-app.example.com"
                    // stays whole.
                    if(transformedURL.contains("-") && getDCLocation(transformedURL.substring(0, transformedURL.indexOf('-'))) != null) {//NO I18N
                        oldPrefix = transformedURL.substring(0, transformedURL.indexOf('-')) + "-";//No I18N
                        transformedURL = transformedURL.substring(transformedURL.indexOf('-')+1,transformedURL.length());
                    }
                    String domain = transformedURL;
                    String path = null;//NO I18N
                    String qs = null;//NO I18N
                    // The path keeps its leading slash and any query string; qs is set only for a
                    // form like "host?x=1" with no slash, giving domain "host" and qs "?x=1".
                    if(transformedURL.contains("/")){//NO I18N
                        domain = transformedURL.substring(0,transformedURL.indexOf('/'));
                        path = transformedURL.substring(transformedURL.indexOf('/'), transformedURL.length());
                    }
                    if(domain.contains("?")){//NO I18N
                        domain = transformedURL.substring(0,transformedURL.indexOf('?'));
                        qs = transformedURL.substring(transformedURL.indexOf('?'), transformedURL.length());
                    }
                    // Each entry is tried first by suffix and then by its regex, and the loop
                    // stops at the first entry that hits either way.
                    for(DCLBaseDomain bd : baseDomainList){
                        if(domain.endsWith(bd.getBaseDomain())){
                            // When the host is exactly the base domain, it becomes the target
                            // base, with "loc2." put in front for a prefixed target. Example:
                            // "example.com" becomes "loc2.example.net". Any other host counts as
                            // known and gets the "loc2-" prefix when rebuilt.
                            domain = domain.replace(bd.getBaseDomain(), dcLocation.getBasedomain());
                            if (!domain.equals(dcLocation.getBasedomain())){
                                isDomainKnown=true;
                            } else {
                                domain = dcLocation.getIsPrefixed() ? dcLocation.getLocation()+"."+domain : domain ;
                            }
                            break;
                        }else if(domain.matches(bd.getDomainRegex())){ // custom domains of a known base domain
                            // For "app.example.org" with "example.org" among the equivalents,
                            // replaceFirst removes "example.org" and leaves subdomain "app."; tld
                            // is then "example.org", which resolveCustomDomain looks up as
                            // "example.org_loc2".
                            String subdomain = domain.replaceFirst(bd.getEquivalentBasedomains(), "");//NO I18N
                            String tld = domain.replace(subdomain, "");//NO I18N
                            String resolvedDomain = resolveCustomDomain(tld, dcLocation);
                            if(resolvedDomain == null){
                                domain = subdomain+tld;
                            }else{
                                domain = subdomain+resolvedDomain;
                                isDomainKnown=true;
                            }
                            break;
                        }
                    }
                    // Prefix rule: a prefixed target with a known domain gets "location-", an
                    // unknown domain keeps the old prefix, and otherwise nothing is added. The
                    // path wins over qs when both are set.
                    transformedURL = new StringBuffer().append(scheme).append(isWWWDomain ? "www." : "").
                                        append( dcLocation.getIsPrefixed() && isDomainKnown ? dcLocation.getLocation()+"-" : !isDomainKnown ? oldPrefix : "").
                                        append(domain).
                                        append(path == null ? (qs==null ? "" : qs) : path).toString();
                }
                if (isURLEncoded) {
                    // Encoding also runs when dcLocation is null, so the caller always gets the
                    // encoded form when it asks for it.
                    transformedURL = URLEncoder.encode(transformedURL, "ISO-8859-1");
                }
            } catch (Exception e) {
                // Any failure returns the original serviceURL, without encoding even when encoding
                // was requested.
                transformedURL = serviceURL;
                LOGGER.log(Level.WARNING, "Exception in transforming URI across DC ", e);
            }
        }
        return transformedURL;
    }
    
    /**
     * Normalises the host by turning "/" into a space, trimming and lower-casing, so
     * "Example.org/" looks up "example.org_loc2". The location name is used in its stored case.
     * Returns the input unchanged when no mapping exists.
     */
    private static String resolveCustomDomain(String domain, SystemResourceProto.DCLocation location){
        String resolvedDomain = customDomain.get(domain.replace('/', ' ').trim().toLowerCase() + "_" + location.getLocation());//No I18N
        return resolvedDomain == null ? domain : resolvedDomain;
    }

    public static boolean isBlockedEmailDomain(String email) {
        // True only for a valid email, with iam.multidc.blockdomains on (it defaults to true),
        // when the whole lower-cased address matches the pattern, since matches() needs a full
        // match.
        return com.zoho.accounts.internal.util.Util.isValid(email) && 
               (boolean) AccountsConfiguration.getConfigurationTyped("iam.multidc.blockdomains",true) && //NO I18N
                emailDomainPattern.matcher(email.toLowerCase()).matches();
    }

    public static void reinitConfigurations() {
        try {
            // setDeployment already catches its own exceptions, so this catch sees only what
            // escapes it.
            setDeployment();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"exception during clear cache",e);//No I18N
        }
        
    }

    public static  SystemResourceProto.DCLocation getDCLocationFromURL(String baseURL){
        // baseURL must be non-null; a different trailing slash or path misses the lookup.
        return urlMap.containsKey(baseURL.toLowerCase())  ? urlMap.get(baseURL.toLowerCase()) : null;
    }

    public static void setDCLCookies(HttpServletResponse response, String location) {
        // The name is looked up as given, without lower-casing, so only lower-case names match.
        if (dcMap.containsKey(location)) {
            setDCLCookies(response, dcMap.get(location));
        }
    }
    
    
    public static void setDCLCookies(HttpServletResponse response, SystemResourceProto.DCLocation location) {
        setDCLCookies(new IAMResponse(response), location);
    }

    public static void setDCLCookies(IAMResponse response, SystemResourceProto.DCLocation location) {
        if (GeoDCHandler.isGeoDCHandlerEnabled()) {
            // Three session cookies (maxAge -1), set only when the handler is enabled. dcl_pfx
            // holds the location name, gets a domain only when one is configured and is not
            // HttpOnly. dcl_bd and is_pfx always get the cookie domain and are HttpOnly. is_pfx
            // holds "true" or "false".
            IAMCookie dcLocation = new IAMCookie("dcl_pfx", location.getLocation());
            String domain = IAMProxy.getIAMCookieDomain();
            if(IAMUtil.isValid(domain)){
                dcLocation.setDomain(domain);
            }
            dcLocation.setMaxAge(-1);
            response.setCookie(dcLocation);

            dcLocation = new IAMCookie("dcl_bd", location.getBasedomain());//NO I18N
            dcLocation.setDomain(IAMProxy.getIAMCookieDomain());
            dcLocation.setMaxAge(-1);
            dcLocation.setHttpOnly(true);
            response.setCookie(dcLocation);

            dcLocation = new IAMCookie("is_pfx", location.getIsPrefixed()+"");//NO I18N
            dcLocation.setDomain(IAMProxy.getIAMCookieDomain());
            dcLocation.setMaxAge(-1);
            dcLocation.setHttpOnly(true);
            response.setCookie(dcLocation);
        }
    }
    
    
    /**
     * Clears the location cookies that setDCLCookies writes, before the sign-in is handed to the
     * user's own location.
     */
    public static void removeDCLCookies(HttpServletResponse response, SystemResourceProto.DCLocation location) {
        if (GeoDCHandler.isGeoDCHandlerEnabled()) {
            for (String name : new String[] {"dcl_pfx", "dcl_bd", "is_pfx"}) {//NO I18N
                IAMUtil.removeCookie(name, IAMProxy.getIAMCookieDomain(), response);
            }
        }
    }

    public static String getObfuscatedDL() {
        return getObfuscatedDL(location);
    }

    /**
     * Returns the Base64 form of the lower-cased name's entry, or null for null or unknown names.
     */
    public static String getObfuscatedDL(String location) {
        if(location==null) {
            return null;
        }
        return obfuscatedDCMap.get(location.toLowerCase());
    }

    public static String deObfuscateDL(String obfuscatedLocation) {
        if(obfuscatedLocation==null){
            return null;
        }
        // Exact, case-sensitive match on the encoded string.
        return inverseObfuscatedDCMap.get(obfuscatedLocation);
    }

    /**
     * Picks a remote location for the request in this order. First, a remote address matching the
     * dev-IP regex for this location returns the configured dev remote. Next comes the first
     * location whose zone list has an entry contained in the IP's time-zone ID, ignoring case. For
     * example, "Europe/" matches "Europe/Berlin". HashMap order decides between overlapping zone
     * lists. Otherwise the dev remote is used when dev mode is on, or null is returned.
     */
    public static SystemResourceProto.DCLocation getRemoteDeployment(HttpServletRequest request) {
        try {
            if(request != null) {
                IPInfo ipInfo = IPInfo.getIPInfo(request);
                if(ipInfo != null && timeZoneMap.size() > 0) {
                    if (request.getRemoteAddr() != null &&
                        request.getRemoteAddr().toLowerCase().matches(
                        AccountsConfiguration.getConfiguration("iam.multidc.dev." + DCLUtil.getLocation() + ".ips", "$d"))) { // NOI18N
                        return getDCLocation(AccountsConfiguration.getConfiguration("iam.multidc.dev.remote", null));
                    }
                    for(String timeZones : timeZoneMap.keySet()){
                        String[] zones = timeZones.split(",");
                        for (String zone : zones) {
                            if (ipInfo.getTimeZoneID().toLowerCase().contains(zone.toLowerCase())) {
                                return timeZoneMap.get(timeZones);
                            }
                        }
                    }
                }
            }
        }catch(Exception e){
            // Exceptions are logged and the method falls through to the dev-mode check.
            LOGGER.log(Level.WARNING,"exception in determining if a remote deployment exists",e);//NO I18N
        }
    
        if((boolean) AccountsConfiguration.getConfigurationTyped("iam.multidc.devmode",false)) {
            return getDCLocation(AccountsConfiguration.getConfiguration("iam.multidc.dev.remote", null));
        }
        
        return null;
    }

    public static SystemResourceProto.DCLocation getDCLocation(String location) {
        // Null-safe, and the lookup ignores case.
        return location != null ? dcMap.get(location.toLowerCase()) : null;
    }
    
     /**
      * Stores a digest for the user's DC and redirects to that DC's oauthcallback URL,
      * or to the sign-in page when no DC is found for the user.
      */
    public static void generateDigestAndRedirect(String email, AccountsConstants.IdentityProvider domain, String serviceName,String serviceUrl, HttpServletResponse response) {
        SystemResourceProto.DCLocation location = GeoDCHandler.getUserLocation(email);
        try {
            if (location != null) {
                // SHA-512 hex of email, location, a random UUID and the current millis, so
                // repeated calls for one email give different digests.
                String digest = IAMUtil.sha512Hex(new String[]{email, location.getLocation(), UUID.randomUUID().toString(), System.currentTimeMillis()+""});//NO I18N
                SystemResource.DCDigestURI dcDigestURI = SystemResource.getDCDigestURI(location.getLocation());
                SystemResourceProto.DCLocation.DCDigest.Builder digObject =  SystemResourceProto.DCLocation.DCDigest.newBuilder();
                digObject.setDigest(digest);
                digObject.setEmailId(email);
                digObject.setLocation(location.getLocation());
                digObject.setIsValidated(false);
                // Expiry is the DC standard timestamp plus the configured validity in
                // milliseconds, 600000 (ten minutes) by default.
                digObject.setValidUpto(com.zoho.accounts.internal.util.Util.getDCStandardTimeStamp()
                    +((int)AccountsConfiguration.getConfigurationTyped("iam.dlserver.digest.validity",600000)));//NO I18N
                dcDigestURI.POST(digObject.build());
    
                // The digest is stored even when the response is already committed and no redirect
                // can follow.
                if (!response.isCommitted()) {
                    String redirectUrl = serviceUrl != null ? serviceUrl: Util.SERVICEAPI.getService(serviceName != null ? serviceName : "AaaServer").getWebUrl(); //NO I18N
                    // Moved onto the user's location and URL-encoded so it can sit in the
                    // serviceurl query parameter.
                    redirectUrl = transformUrl(redirectUrl, serviceName, location, true);
                    DCLUtil.setDCLCookies(response, location);
                    String url =location.getServerUrl()
                                        .concat("/accounts/oauthcallback.dc?digest=").concat(digest)//NO I18N
                                        .concat("&domain=").concat(domain.getDomain()).concat("&location=")  //NO I18N
                                        .concat(DCLUtil.getLocation()).concat("&servicename="+serviceName).concat("&serviceurl=") //NO I18N
                                        .concat(redirectUrl);
                    if(DCLHandshakeAction.getFromState("scope-cookie")!=null){
                        url = url.concat("&mobscopes=").concat(URLEncoder.encode(DCLHandshakeAction.getFromState("scope-cookie"), "ISO-8859-1"));  //NO I18N
                    }
                    response.sendRedirect(url);
                }
            }else{
                if(!response.isCommitted()){
                    response.sendRedirect("/signin"); //NO I18N
                }
                
            }
        } catch (Exception e) {
            // Failures, including from sendRedirect, are only logged; the caller cannot tell
            // whether a redirect happened.
            LOGGER.log(Level.SEVERE,"exception during digest for openid email",e);//No I18N
        }
    }

    public static void setDCLMetaHeader(HttpServletResponse response) {
        // Sends an empty value until setDeployment has loaded locations.
        response.addHeader("X-Location-Meta",locationMetaData);
    }

    public static boolean isUserExistsInOtherDC(String emailOrMobileOrUserName) {
        // && short-circuits, so the user lookup runs only when iam.multidc.validate (off by
        // default) and the handler are both on.
        return (boolean) AccountsConfiguration.getConfigurationTyped("iam.multidc.validate",false) && //NO I18N
            GeoDCHandler.isGeoDCHandlerEnabled() && GeoDCHandler.getUserLocation(emailOrMobileOrUserName)!=null;
    }
}
