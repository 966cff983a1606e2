package com.adventnet.iam.internal;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.IPRange;
import com.adventnet.iam.ISCScope;
import com.adventnet.iam.IdentityProvider;
import com.adventnet.iam.PartnerAccount;
import com.adventnet.iam.Service;
import com.adventnet.iam.UserAccount;
import com.adventnet.iam.VO;
import com.adventnet.iam.api.ServiceInternalAPI;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.IPUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.zoho.Main;
import com.csvreader.CsvReader;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.util.RESTUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class has utility methods for operations on String, files and configuration.
 */
public class Util
{
	private static String defaultPartnerName = null;
	private static String defaultPartnerDomain = null;
	public static final Logger logger = Logger.getLogger(Util.class.getName());
	public static ServiceInternalAPI SERVICEAPI = null;
	public static UserInternalAPI USERAPI = null;

	@Deprecated
	public static String getI18NMsg(String language, String key, Object... params)
	{
		return I18NUtil.getMessage(I18NUtil.getLocale(language), key, params);
	}

	public static String getDefaultPartnerName()
	{
		// The configured value is cached on first call; later configuration changes are not picked
		// up.
		if(defaultPartnerName == null)
		{
			String name = AccountsConfiguration.getConfiguration("partneraccount.defaultname", "Acme");
			defaultPartnerName = name;
		}
		return defaultPartnerName;
	}

	public static String getDefaultPartnerDomain()
	{
		if(defaultPartnerDomain == null)
		{
			String domain = AccountsConfiguration.getConfiguration("partneraccount.defaultdomain", "corp.example");
			defaultPartnerDomain = domain;
		}
		return defaultPartnerDomain;
	}

	/**
	 * Gets the file contents as String from the request object.
	 * @param request Request object from which the file is to get retrieved.
	 */
	public static String getStringFromUploadedFile(HttpServletRequest request)
	{
		String fileStr = null;
		try
		{
			ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>)request.getAttribute("MULTIPART_FORM_REQUEST");
			// Only the first uploaded item is read; an absent or empty list yields null.
			if(filesList == null || filesList.size() <= 0)
			{
				return fileStr;
			}
			fileStr = SecurityUtil.getFileAsString(filesList.get(0).getUploadedFile());
		}
		catch(Exception fue)
		{
			logger.log(Level.WARNING, null, fue);
		}
		return fileStr;
	}

	/**
	 * Gets the input stream of the uploaded file.
	 * @param request Request object from which the file is to get retrieved.
	 */
	public static InputStream getUploadedFile(HttpServletRequest request)
	{
		InputStream is = null;
		try
		{
			if(request.getAttribute("MULTIPART_FORM_REQUEST") != null)
			{
				ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>)request.getAttribute("MULTIPART_FORM_REQUEST");

				if(filesList != null)
				{
					// Returns a stream for the first item whose file exists on disk; the caller
					// owns the stream and must close it.
					for(UploadedFileItem uploadedFileItem : filesList)
					{
						File f = uploadedFileItem.getUploadedFile();
						if(f != null && f.exists())
						{
							is = new FileInputStream(f);
							break;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, null, e);
		}
			return is;
	}

	public static InputStream getUploadedFile(HttpServletRequest request, String fileName)
	{
		InputStream is = null;
		try
		{
			if(request.getAttribute("MULTIPART_FORM_REQUEST") != null)
			{
				ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>)request.getAttribute("MULTIPART_FORM_REQUEST");

				if(filesList != null)
				{
					for(UploadedFileItem uploadedFileItem : filesList)
					{
						// Matches on the form field name, not the file name; the first matching
						// field with an existing file wins.
						if(uploadedFileItem.getFieldName().equals(fileName))
						{
							File f = uploadedFileItem.getUploadedFile();
							if(f != null && f.exists())
							{
								is = new FileInputStream(f);
								break;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, null, e);
		}
		return is;
	}

	/**
	 * Gets the PEM encoded public key  as String from the uploaded files
	 * @param request Request object from which the file is to get retrieved.
	 */
	public static String getSAMLPublicKeyFromUploadedFile(HttpServletRequest request)
	{
		String publickey = null;
		InputStream is = null;
		BufferedReader reader = null;
		try
		{
			if(request.getAttribute("MULTIPART_FORM_REQUEST") != null)
			{
				ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>)request.getAttribute("MULTIPART_FORM_REQUEST");
				if(filesList != null)
				{
					for(UploadedFileItem uploadedFileItem : filesList)
					{
						File f = uploadedFileItem.getUploadedFile();
						if(f != null && f.exists())
						{
							//Extract public key from the file
							String fileName = f.getName();
							if(fileName != null && fileName.endsWith(".xml"))
							{
								Properties dbfFeatures = new Properties();
								// External entities are switched off so parsing an uploaded XML
								// file never pulls in outside resources; namespaces stay on
								// because the certificate lookup below matches by namespace URI.
								dbfFeatures.put("http://xml.org/sax/features/external-general-entities", false);
								dbfFeatures.put("http://xml.org/sax/features/external-parameter-entities", false);
								dbfFeatures.put("http://xml.org/sax/features/namespaces", true);
											
								DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder(false, false, dbfFeatures);
								is = new FileInputStream(f);
								Document document = docBuilder.parse(is);
								NodeList nl = document != null ? document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate") : null;
								// The NodeList is never compared with a string here, so this test
								// passes whenever nl is non-null; an empty list is caught by
								// nl.item(0) returning null below.
								if(nl != null && !"".equals(nl))
								{
									Node node = nl.item(0);
									if(node != null && node.getTextContent() != null && !node.getTextContent().isEmpty() )
									{
										// Only the first X509Certificate element is used, wrapped
										// in PEM markers; its text is taken as given, without
										// re-wrapping or trimming.
										publickey = "-----BEGIN CERTIFICATE-----\n" +node.getTextContent()+"\n-----END CERTIFICATE-----";
									}
								}
							}
							else
							{
								// A file not ending in ".xml" is taken as already PEM text and
								// returned whole, with no check of its content.
								StringBuffer fileData = new StringBuffer(1000);
								char[] buf = new char[1024];
								int numRead = 0;
								reader = new BufferedReader(new FileReader(f));
								while ((numRead = reader.read(buf)) != -1)
								{
									String readData = String.valueOf(buf, 0, numRead);
									fileData.append(readData);
									// A fresh buffer each pass is not needed for correctness,
									// since String.valueOf copies only numRead chars.
									buf = new char[1024];
								}
								publickey = fileData.toString();
							}
							// Returns after the first existing file whether or not a key was
							// found, so later uploaded files are never examined.
							return publickey;
						}
					}
				}
				return null;
			}
			else
			{
				return null;
			}
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Exception while parsing the SAML public key file", e);
			return null;
		}
		finally
		{
			// Each stream is closed in its own try so a failure closing one still lets the other
			// close.
			try
			{
				if(is != null)
				{
					is.close();
				}
			}
			catch(Exception e)
			{
				logger.log(Level.WARNING, "@@@Util:Exception occured while closing file",e);
			}
			try
			{
				if(reader != null)
				{
					reader.close();
				}
			}
			catch(Exception e)
			{
				logger.log(Level.WARNING, "@@@Util:Exception occured while closing file",e);
			}
		}
	}

	/**
	 * Gets the headers of the csv file.
	 * @param fileStr The file contents as String.
	 */
	public static String getCSVHeaders(String fileStr)
	{
		String result = "";
                try
                {
			StringReader fistm = new StringReader(fileStr);
        	        CsvReader csvreader = new CsvReader(new BufferedReader(fistm));
                	if(!csvreader.readHeaders())
        	        {
	                        result = "Invalid file (Header Not Found)";
                	}
        	        else
	                {
				String[] headers = csvreader.getHeaders();
				for(String header : headers)
				{
					String encodedHeader = encodeHtml(header);
					// Headers are HTML-encoded before going into both the value attribute and the
					// option text, so a header cannot break out of the markup.
					result += "<option value=\""+encodedHeader+"\">"+encodedHeader+"</option>";
				}
        	        }
		}
		catch(Exception ex)
		{
			logger.log(Level.WARNING, null, ex);
		}
		return result;
	}

	/**
	 * Gets the headers of the csv file.
	 * @param request Request object from which the file is to get retrieved.
	 */
	public static String getCSVHeaders(HttpServletRequest request)
	{
		String result = "";
		try
		{
			String fileStr = getStringFromUploadedFile(request);
			StringReader fistm = new StringReader(fileStr);
			CsvReader csvreader = new CsvReader(new BufferedReader(fistm));
			if(!csvreader.readHeaders())
			{
				result = "Invalid file (Header Not Found)";
			}
			else
			{
				String[] headers = csvreader.getHeaders();
				for(String header : headers)
				{
					String encodedHeader = encodeHtml(header);
					result += "<option value=\""+encodedHeader+"\">"+encodedHeader+"</option>";
				}
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.WARNING, null, ex);
		}
		return result;
	}

	/**
	 * Encodes the five characters that matter inside HTML text and double- or single-quoted
	 * attributes; null stays null.
	 */
	private static String encodeHtml(String value)
	{
		if(value == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch(c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Gets the headers of the csv file.
	 * @param fileStr The file contents as String.
	 */
	public static String getCSVHeadersWithNoTags(String fileStr)
	{
        String result = "";
        try
        {
            StringReader fistm = new StringReader(fileStr);
            CsvReader csvreader = new CsvReader(new BufferedReader(fistm));
            if(!csvreader.readHeaders())
            {
                result = "Invalid file (Header Not Found)";
            }
            else
            {
                String[] headers = csvreader.getHeaders();
                for(String header : headers)
                {
                    result += header+",";
                }
                // Drops the trailing comma added by the loop; with headers "a","b" the result is
                // "a,b\n".
                result = result.substring(0,result.length()-1) + "\n";
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING, null, ex);
        }
        return result;
	}
	
	private static Pattern partnerDomainPattern = null;
	/**
	 * checks whether the domain matches the configured partner domain pattern.
	 * @param domain The domain to be checked.
	 */
	public static boolean isPartnerDomain(String domain)
	{
		try
		{
			// The pattern is compiled once and cached for the JVM's life, so configuration changes
			// after first use are not seen; with the empty default it matches only the empty
			// string.
			if(partnerDomainPattern == null)
			{
				String str = AccountsConfiguration.getConfiguration("partner.domain.pattern", "");
				partnerDomainPattern = Pattern.compile(str);
			}

			// matches() needs the whole domain to fit the pattern, not just part of it.
			if(partnerDomainPattern.matcher(domain).matches()){
				return true;
			}
			return false;
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, null, e);
			return false;
		}
	}
	public static boolean isZohoDomain(String domain)
	{
		try
		{
			// Unlike the partner pattern, this is recompiled on every call, so it always reflects
			// the current configuration.
			Pattern zohoDomainPattern = Pattern.compile(AccountsConfiguration.getConfiguration("zoho.domain.pattern", ".*\\.corp.example"));
			return zohoDomainPattern.matcher(domain).matches();
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, null, e);
			return false;
		}
	}
	public static Pattern GOOGLE_MAIL_PATTERN = Pattern.compile("(?:(@google[.])|(@gmail[.])|(@googlemail[.]))");
	public static Pattern YAHOO_MAIL_PATTERN  = Pattern.compile("(?:(@yahoo[.])|(@ymail[.])|(@rocketmail[.]))");
	public static Pattern AOL_MAIL_PATTERN = Pattern.compile("(?:(@aol[.])|(@luckymail[.])|(@games[.])|(@moviefan[.])|(@switched[.])|(@wild4music[.]))");
	public static Pattern LIVE_MAIL_PATTERN = Pattern.compile("(?:(@hotmail[.])|(@live[.])|(@msn[.]))");
	public static Pattern FB_MAIL_PATTERN = Pattern.compile("(?:(@facebookappmail[.])|(@proxymail[.]facebook[.])|(@facebookmail[.]))");
		
	public static String getPartnerName()
	{
		return AccountsConfiguration.getConfiguration("partner.name", "zoho");
	}
		
	public static boolean isZoho()
	{
		return ((getPartnerName()).equals("zoho"));
	}
		
	public static boolean isBaihui()
	{
		return ((getPartnerName()).equals("baihui"));
	}
		
	public static boolean isFujixerox()
        {
                return ((getPartnerName()).equals("fujixerox"));
        }
	public static boolean isFB(){

		return ((getPartnerName()).equals("fb"));
	}

	/**
	 * checks whether an IP is within any one of the range specified
	 *	 
	 * @param ipRanges IP address ranges, null allows any IP
	 * @param ipAddress IP to be verified
	 */
	public static boolean isIPInRange(List<IPRange> ipRanges, String ipAddress) throws IAMException{
		// A null range list means no restriction and allows any address, while an empty list
		// allows none.
		if(ipRanges == null){
			return true;
		}
		long ipInLong = IPUtil.IP_LONG(ipAddress);
		for(IPRange ipRange : ipRanges){
			if(ipRange.isWithinRange(ipInLong)){
				return true;
			}
		}
		return false;
	}

	/**
	 * checks whether requested ISCScope and ISCTicket scopes are valid
	 *
	 * @param iscTicket ISCTicket
	 * @param serviceID ID of the service
	 * @param requestedISCScopeName Name of the scope that is requested
	 * @return Returns the scopeID of the requested scope or its parent scope allowed by the ticket,
	 * -1 if the requested scope or the ticket scopes are not found; throws if the ticket does not allow the scope
	 */
	public static int getAllowedScopeIDForISCTicket(String iscTicket, int serviceID, String requestedISCScopeName, boolean internal) throws IAMException{

		int scopeID = -1;
		ISCScope requestedISCScope = CSPersistenceAPIImpl.getISCScope(serviceID, requestedISCScopeName, internal);
		List<ISCScope> iscTicketScopes = requestedISCScope!= null?CSPersistenceAPIImpl.getISCTicketScopes(iscTicket):null;
		if((iscTicketScopes != null) && (!iscTicketScopes.isEmpty())){
			int requestedScopeID = requestedISCScope.scopeID;
			int requestedScopeParentID = requestedISCScope.parentScopeID;

			// The first ticket scope matching either the requested scope or its parent wins, so
			// list order decides which ID comes back when both are present.
			for(ISCScope ticketScope :iscTicketScopes){
				int ticketScopeID = ticketScope.scopeID;
				if(ticketScopeID == requestedScopeID){
					scopeID = requestedScopeID;
					break;
				}else if(ticketScopeID == requestedScopeParentID){
					scopeID = requestedScopeParentID;
					break;
				}
			}	
			// Ticket scopes were found but none matches the requested scope or its direct parent,
			// so this throws instead of returning -1; -1 is returned only when the scope or the
			// ticket scopes are missing or empty.
			if(scopeID == -1){
				throw new IAMSecurityException("ISCSCOPE_MISMATCH");
			}
		}
		return scopeID;

	}

	/**
	* returns the configured threshold of ISCTickets.
	*/
        public static long getISCTicketsThreshold()
        {
                return IAMUtil.getLong(AccountsConfiguration.getConfiguration("isctickets.threshold", "10"));
        }

	/**
	* returns the maximum number of IAM tickets in web login.
	*/
        public static long getIAMTicketsThresholdForWebLogin()
        {
				return AccountsConfiguration.WEBLOGIN_MAX_THRESHOLD.toLongValue();
        }

	/**
	* returns the maximum number of IAM tickets in monitor account web login.
	*/
   public static long getIAMTicketsThresholdForMonitorAccountWebLogin() {
	   return AccountsConfiguration.WEBLOGIN_MAX_MONITORACCOUNT_THRESHOLD.toLongValue();
   }

	public static boolean isValidPartnerEmailId(String emailId, String provider)
	{
		return IdentityProvider.isValidIDPEmailID(emailId, provider);
	}

	/**
	 * Method to get the identity provider from the temp auth token data of the thread or from the request.
	 */
	public static AccountsConstants.IdentityProvider getIDP(HttpServletRequest request)
	{
		String idpname = null;
		// The IDP in the thread's temp auth token data takes priority; the request attribute is
		// consulted only when that is missing or not valid.
		JSONObject fsJson = getTempAuthTokenDataFromThreadLocal();
		if(fsJson != null)
		{
			idpname = fsJson.optString("zoho.idp");
		}
		if(!isValid(idpname))
		{
			idpname = (String)request.getAttribute("zoho.idp");
		}
		if(isValid(idpname))
		{
			return AccountsConstants.IdentityProvider.valueOfString(idpname);
		}
		return null;
	}

	/**
	 * Returns the error query string with the language code of the current user.
	 *
 	* @return a String of the form v=1&ln=<lang>
	*/
	public static String getErrorQS()
	{
		String lang = (IAMUtil.getCurrentUser() != null) ? IAMUtil.getCurrentUser().getLanguage() : null ;
		String param = "v=1&ln="+getSupportedLanguageCode(lang);
		return param ;
	}

	/**
	 * @param ZID- user id
	 *
	 * returns unique token string for the given zid
	 */
	public static String generateUniqueToken(long ZID)
	{
		try
		{
			// The token depends on the current time, so two calls for the same ZID give different
			// values.
			long time = System.currentTimeMillis();
			String secretValue = IAMUtil.encrypt(ZID+"", time+"");
			return secretValue;
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, null, ex);
		}
		return null;
	}
	
	private static String staticVersion = null;
	
	/**
	 * Re-reads only the configured value and keeps the current version if that is unset, so a
	 * running version is never cleared by reload.
	 */
	public static void reinitVersion() {
		String staticVersiontmp = Util.loadVersion(true);
		if(staticVersiontmp != null) {
			Util.staticVersion = staticVersiontmp;
		}
	}
	
	public static String getVersion()
	{
		// Once loaded the version is cached; only reinitVersion replaces it.
		if(Util.staticVersion != null) {
			return Util.staticVersion;
		}
		Util.staticVersion = Util.loadVersion(false);
		return Util.staticVersion;
	}

	private static String loadVersion(boolean checkOnlyConf) {
		String staticVersiontemp = null;
		// The "v1" default is never reached here, because the key is read only when already set.
		if(AccountsConfiguration.getConfiguration("iam.static.version") != null) {
			staticVersiontemp = AccountsConfiguration.getConfiguration("iam.static.version","v1");
		}
		if(checkOnlyConf) {
			return staticVersiontemp;
		}
		FileInputStream fis = null;
		try
		{
			// The file on disk is read only when no configured version exists; a missing file or
			// key leaves the version null and it is retried on the next call.
			if(staticVersiontemp == null)
			{
				Properties properties =  new Properties();
				fis = new FileInputStream(Main.getConfPath() +"/../blog/zohoaccounts.txt");
				properties.load(fis);
				staticVersiontemp = (String) properties.get("StaticVersion");
			}
		}
		catch(Exception ex) {
			logger.log(Level.WARNING, null, ex);
		}
		finally
		{
			RESTUtil.safeClose(fis);
		}
		return staticVersiontemp;		
	}

	private static String getWMSStaticVersion()
	{
		return AccountsConfiguration.getConfiguration("wms.static.version","v1");
	}

	public static String getCSSURL(HttpServletRequest request)
	{
		String domain = null;
		PartnerAccount partnerAccount = PartnerAccountUtil.getPartnerAccount(request);
		VO partnerAccountConfig = partnerAccount != null ? partnerAccount.getConfigurations() : null;
		// A partner account with static hosting enabled supplies its own domain; if that property
		// is unset the URL gets "null" as its host.
		if(isEnabledPartnerAccountStatic(partnerAccountConfig))
		{
			domain = partnerAccountConfig.getProperty("iam.static.css.domain");
		}
		else
		{
			domain = AccountsConfiguration.getConfiguration("iam.static.css.domain", "css.static-host.example");
		}
		String cssurl = request.getScheme() + "://"+domain+"/iam/"+getVersion()+"/css";
		return cssurl;
	}
	
	public static String getJSURL(HttpServletRequest request)
	{
		String domain = null;
		PartnerAccount partnerAccount = PartnerAccountUtil.getPartnerAccount(request);
		VO partnerAccountConfig = partnerAccount != null ? partnerAccount.getConfigurations() : null;
		if(isEnabledPartnerAccountStatic(partnerAccountConfig))
		{
			domain = partnerAccountConfig.getProperty("iam.static.js.domain");
		}
		else
		{
			domain = AccountsConfiguration.getConfiguration("iam.static.js.domain", "js.static-host.example");
		}
		String jsurl = request.getScheme() + "://"+domain+"/iam/"+getVersion()+"/js";
		return jsurl;
	}
	
	public static String getTPJSURL(HttpServletRequest request)
	{
		String domain = null;
		PartnerAccount partnerAccount = PartnerAccountUtil.getPartnerAccount(request);
		VO partnerAccountConfig = partnerAccount != null ? partnerAccount.getConfigurations() : null;
		if(isEnabledPartnerAccountStatic(partnerAccountConfig))
		{
			domain = partnerAccountConfig.getProperty("iam.static.js.domain");
		}
		else
		{
			domain = AccountsConfiguration.getConfiguration("iam.static.js.domain", "js.static-host.example");
		}
		String jsurl = request.getScheme() + "://"+domain+"/iam/"+getVersion()+"/tp_pkg";
		return jsurl;
	}

	public static String getIMGURL(HttpServletRequest request)
	{
		String domain = null;
		PartnerAccount partnerAccount = PartnerAccountUtil.getPartnerAccount(request);
		VO partnerAccountConfig = partnerAccount != null ? partnerAccount.getConfigurations() : null;
		if(isEnabledPartnerAccountStatic(partnerAccountConfig))
		{
			domain = partnerAccountConfig.getProperty("iam.static.img.domain");
		}
		else
		{
			domain = AccountsConfiguration.getConfiguration("iam.static.img.domain", "img.static-host.example");
		}
		String jsurl = request.getScheme() + "://"+domain+"/iam/"+getVersion()+"/images";
		return jsurl;
	}
	
	public static String getWMSJSURL(HttpServletRequest request)
	{
		String domain = null;
		PartnerAccount partnerAccount = PartnerAccountUtil.getPartnerAccount(request);
		VO partnerAccountConfig = partnerAccount != null ? partnerAccount.getConfigurations() : null;
		if(isEnabledPartnerAccountStatic(partnerAccountConfig))
		{
			domain = partnerAccountConfig.getProperty("iam.static.js.domain");
		}
		else
		{
			domain = AccountsConfiguration.getConfiguration("iam.static.js.domain", "js.static-host.example");
		}
		// Uses the separate WMS version and the "/ichat/" path, not the IAM static version.
		String wmsjsurl = request.getScheme() + "://"+domain+"/ichat/"+getWMSStaticVersion()+"/js";
		return wmsjsurl;
	}
	
	
	public static boolean isEnabledPartnerAccountStatic(VO partnerAccountConfiguration)
	{
		return (partnerAccountConfiguration != null && "true".equalsIgnoreCase(partnerAccountConfiguration.getProperty("enable.partnerdomain.iamstatic")));
	}
	
	public static boolean isAccountEnabled(long ZUID, String serviceName) throws IAMException
	{
		// Returns false only when the service and the user's account both exist and the account is
		// disabled; a null service name, unknown service or missing account all count as enabled.
		if(serviceName != null)
		{
		Service service = SERVICEAPI.getService(serviceName);
		if(service != null)
		{
			UserAccount ua = USERAPI.getAccount(ZUID, service.getServiceId());
			if(ua != null && (!ua.isEnabled()))
			{
				return false;
			}
		}
		}
		return true;
	}
	
	public static final char[] hexChars = {'0','1','2','3','4','5','6','7',
    '8','9','A','B','C','D','E','F'};
	
	public static String toHexString(byte[] bytes)
	{
		StringBuilder buf = new StringBuilder();
		int len = bytes.length;
		int high=0;
		int low=0;
		for(int i=0;i<len; i++)
		{
			// Masking before the shift keeps sign extension of negative bytes out of the index;
			// byte 0xAB gives high 10 and low 11, so "AB".
			high = (bytes[i] & 0xf0) >> 4;
			low = bytes[i] & 0x0f;
			buf.append(hexChars[high]);
			buf.append(hexChars[low]);
		}
		return buf.toString();
	}
    private static Pattern blockedUsersPattern = null;
	public static boolean isUserNameBlocked(String usernameORemail)
	{
		// Compiled once and cached; the empty default matches only an empty name, so nothing is
		// blocked unless configured.
		if(blockedUsersPattern == null)
        {
            String blockedUserName = AccountsConfiguration.getConfiguration("blocked.user.pattern","");
            blockedUsersPattern = Pattern.compile(blockedUserName);
        }
        // Input is lower-cased before matching, so the configured pattern must be written in lower
        // case; a null name throws NullPointerException here.
        return blockedUsersPattern.matcher(usernameORemail.toLowerCase()).matches();
    }

    public static String getDefaultDateFormat()
	{
		return AccountsConfiguration.getConfiguration("default.dateformat","MMM d, yyyy HH:mm:ss a");
	}

	public static String getDefaultLanguage()
	{

		return AccountsConfiguration.getConfiguration("default.language", null);
	}

	public static String getDefaultCountry()
	{
		return AccountsConfiguration.getConfiguration("default.country", null);
	}

	public static String getDefaultTimeZone()
	{
		return AccountsConfiguration.getConfiguration("default.timezone", null);
	}

	public static String getRedirectURL(HttpServletRequest request)
	{
		String redirectURL = AccountsConfiguration.getConfiguration("redirect.url","/");
		return "/".equals(redirectURL) ? redirectURL : request.getScheme()+"://"+redirectURL;
	}

	public static String getBlockedEmailDomain()
	{
		return (String) AccountsConfiguration.BLOCKED_EMAIL_DOMAIN.getValue();
	}

}
