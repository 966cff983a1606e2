/*
 * Sends one-time codes and resync session requests to an external OTP service over TLS with a
 * client certificate. validateEXO builds the target URL from the user's ZUID and a request type,
 * builds the XML body, and POSTs it using the key manager factory that initKeyManagerFactory loads
 * once into shared static state. getDataFromResponse then reduces the reply to a result string.
 * "softtok" and "hardtok" carry an OTP, while "sesreq" asks for a session whose redirect location
 * is returned.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.zoho.Main;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.iam2.rest.ProtoUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
* Util methods to be used by TFA API.
*/
public class ExoStarUtil {	
	
	private static final Logger LOGGER = Logger.getLogger(ProtoUtil.class.getName());
	/**
	 * Shared by every request; it stays null until initKeyManagerFactory succeeds.
	 */
	private static volatile KeyManagerFactory keyManagerFactory = null;
	
	// Escapes characters that would break out of an XML attribute value
	private static String escapeXmlAttribute(String value)
	{
		if(value == null){
			return null;
		}
		// "&" is replaced first so the ampersands added by the later replacements are not escaped
		// twice: a"<b becomes a&quot;&lt;b.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	private static String buildXML(String code, String type)
	{
		String xml = null;
		// "hardtok" selects the gaOathSecret element and "softtok" selects auOathSecret. Any type
		// other than these and "sesreq" yields null.
		if("softtok".equals(type) || "hardtok".equals(type)){
			xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" +
				"<mynamesp:authnImmedRequest xmlns:mynamesp=\"urn:v1.core.sotp.exostar.com\">\n" +
				"<mynamesp:";
			xml += type.equals("hardtok") ? "gaOathSecret" : "auOathSecret";
			xml += " otp=\"" + escapeXmlAttribute(code) + "\"/>\n" +
				"</mynamesp:authnImmedRequest>";
		}
		else if("sesreq".equals(type))
		{
			// The session request carries no code, only a return URL on this server's resync path.
			xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n"
					+ "<mynamesp:launchSessionRequest xmlns:mynamesp=\"urn:v1.core.sotp.exostar.com\">\r\n"
					+ "<mynamesp:returnUrl>" 
					+ com.adventnet.iam.internal.Util.getIAMURL()
					+ "/tfa/exo/resync?oper=end</mynamesp:returnUrl>\r\n"
					+ "</mynamesp:launchSessionRequest>";
		}
		return xml;
	}
	
	private static String buildURL(String zuid, String type)
	{
		String url = null;
		if("softtok".equals(type) || "hardtok".equals(type)){
			// The configured value is used as a String.format pattern with the ZUID as its
			// argument. An unknown type leaves url null, and new URL(null) then throws inside
			// validateEXO's catch.
			url = String.format((String)AccountsConfiguration.EXOSTAR_API_URL.getValue(), zuid);
		}
		else if("sesreq".equals(type))
		{
			url = String.format((String)AccountsConfiguration.EXOSTAR_SESSION_API_URL.getValue() , zuid);
		}
		return url;
	}
	
	/**
	 * Synchronized so concurrent first calls load the keystore once; the field is assigned only after
	 * loading succeeds, so a failure midway leaves it null and a later call retries.
	 */
	public static synchronized void initKeyManagerFactory() throws IAMException {
		if (keyManagerFactory == null) {
			String certKey = (String) AccountsConfiguration.EXOSTAR_CERT_KEY.getValue();
			// A missing password fails before the keystore file is opened.
			if (certKey == null) {
				throw new IAMException("@@@EXO@@@Exo star certficatekey password is needed");
			}
			InputStream inputStream = null;
			try {
				String path = Main.getConfPath() + "/Accounts/exostar/exostar_2way_ssl.keystore";
				inputStream = new FileInputStream(path);
				KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
				// The keystore is PKCS12, and the same password unlocks both the store and its
				// keys.
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				keyStore.load(inputStream, certKey.toCharArray());
				factory.init(keyStore, certKey.toCharArray());
				keyManagerFactory = factory;
			} catch (Exception ex) {
	        	throw new IAMException("@@@EXO@@@Exception while reading the certificate.");
	        } finally {
	        	if (inputStream != null) {
	        		try{
	        			inputStream.close();
	        		}
	        		catch (IOException e) {
	        			LOGGER.log(Level.WARNING, "@@ExoStarUtil : Exception in closing file",e);
	        		}
	        	}
	        }
		}
	}
	
	public static String getDataFromResponse(HttpsURLConnection httpscon, int resCode, String type) throws IOException, SAXException, IAMException {
		// OTP replies are always parsed; session replies are parsed only when the status is not a
		// 303 redirect.
		if ("softtok".equals(type) || "hardtok".equals(type) || ("sesreq".equals(type) && resCode != 303)) {
			// A 200 body is read from the input stream and a 406 body from the error stream; any
			// other status throws.
			InputStream is = resCode == 200 ? httpscon.getInputStream() : resCode == 406 ? httpscon.getErrorStream() : null;
			if (is == null) {
				throw new IAMException("@@@EXO@@@Exo Client reference unknown");
			}
			DocumentBuilder dBuilder = SecurityUtil.getDocumentBuilder();
			Document doc = dBuilder.parse(is);
			doc.getDocumentElement().normalize();
			String root = doc.getDocumentElement().getNodeName();
			if (root.equals("xosotpcore:oobAuthnXn")) {
				NodeList nlist = doc.getElementsByTagName("xosotpcore:oobAuthnXn");
				Element ele = (Element) nlist.item(0);
				Element stat = (Element) ele.getElementsByTagName("xosotpcore:status").item(0);
				String status = stat.getTextContent();
				Element res = (Element) ele.getElementsByTagName("xosotpcore:result").item(0);
				String result = res.getTextContent();
				// A complete and successful exchange returns "success", and a failed one returns
				// the failReason text. Any other status or result falls through to null.
				if (status.equals("complete")) {
					if (result.equals("success")) {
						return "success";
					} else if (result.equals("fail")) {
						Element failre = (Element) ele.getElementsByTagName("xosotpcore:failReason").item(0);
						return failre.getTextContent();
					}
				}
			} else if (root.equals("xosotpcore:errorResponse")) {
				// For an error reply, the code attribute of the first error element is returned
				// and its text is only logged.
				NodeList nlist = doc.getElementsByTagName("xosotpcore:error");
				Element ele = (Element) nlist.item(0);
				String Error = ele.getAttribute("code");
				String text = ele.getTextContent();
				LOGGER.log(Level.WARNING, Error + ":" + text);
				return Error;
			}
		}
		else if ("sesreq".equals(type) && resCode == 303) {
			// A 303 reply yields its Location header, which is visible only because redirects are
			// disabled in validateEXO.
			return httpscon.getHeaderField("Location");
		}
		return null;
	}
	
	/**
	 * Returns "Error Occurred" for a null user or any exception; otherwise it returns
	 * getDataFromResponse's result, which may be null.
	 */
	public static String validateEXO(User user, String code, String type) {
		if (user != null) {
			long zuid = user.getZUID();
			String reqURL = buildURL(zuid+"", type);
			String reqXML = buildXML(code, type);
			try {
				URL url = new URL(reqURL);
				HttpsURLConnection httpscon = (HttpsURLConnection) url.openConnection();
				httpscon.setDoInput(true);
				httpscon.setDoOutput(true);
				// Redirects must stay off so a 303 for "sesreq" reaches getDataFromResponse
				// instead of being followed.
				httpscon.setInstanceFollowRedirects(false);
				httpscon.setRequestMethod("POST");
				httpscon.setRequestProperty("Content-Type", "application/xml");
				if (IAMUtil.isValid(reqXML)) {
					httpscon.setRequestProperty("Content-Length", Integer.toString(reqXML.length()));
				}
				// This unsynchronized check skips the lock once the factory exists;
				// initKeyManagerFactory repeats the check under the lock.
				if (keyManagerFactory == null) {
					initKeyManagerFactory();
				}
				SSLContext context = SSLContext.getInstance("TLS");
				// A null trust manager array makes SSLContext use the default trust managers. A
				// fresh context is built for every request.
				context.init(keyManagerFactory.getKeyManagers(), null, new SecureRandom());
				SSLSocketFactory sockFact = context.getSocketFactory();
				httpscon.setSSLSocketFactory(sockFact);
				OutputStreamWriter output = new OutputStreamWriter((httpscon.getOutputStream()));
				output.write(reqXML);
				// Closing the writer flushes the body, which must happen before getResponseCode
				// sends the request.
				output.close();
				int resCode = httpscon.getResponseCode();
				return getDataFromResponse(httpscon, resCode, type);
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "@@@EXO@@@Exception while checking OTP for TFA ::" + ex.getMessage() + "->",ex);
				return "Error Occurred";
			}
		}
		return "Error Occurred";
	}
}
