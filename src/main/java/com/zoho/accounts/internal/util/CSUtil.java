/*
 * Static helpers for account-management code, in four groups. The first is an HTTP client: every
 * connectAndGet, connectAndPost, connectAndPut and connectAndDelete overload ends in
 * connectAndObtain. That method opens the connection, applies headers, timeouts, optional URL
 * validation and client-certificate TLS, writes any body, and leaves connectAndGetResponse to read
 * the whole reply as bytes. The second is a lazily loaded map of SQL statements that executeSearch
 * reshapes parameters for. The third syncs org users and their roles into the app accounts listed
 * in a comma-separated "zaaid--service" value. The fourth merges one org into another. Four static
 * maps hold statements and cached type or app-id lookups.
 */
package com.zoho.accounts.internal.util;

import com.adventnet.iam.AppAccount;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.Service;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService;
import com.zoho.accounts.AccountsProto.Account.Domain;
import com.zoho.accounts.AccountsProto.Account.Group;
import com.zoho.accounts.AccountsProto.Account.User;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.data.AccountsDataObject;
import com.zoho.data.DBUtil;
import com.zoho.iam2.rest.ProtoToZliteUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.iam2.rest.ServiceOrgUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.Representation;
import com.zoho.resource.ResourceException;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;
import com.zoho.resource.internal.ResultTableHandler;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.util.RESTConstants;
import com.zoho.security.api.wrapper.URLWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and shared static caches; nothing here is per instance.
 */
public class CSUtil {
	
	private static final Logger LOGGER = Logger.getLogger(CSUtil.class.getName());

	/**
	 * Maps a statement id to its statement; stays null until loadStatementCache gets a non-null
	 * result, and clearStatement sets it back to null so the next lookup reloads it.
	 */
	private static Map<String, AppResourceProto.App.Statement> statementCache = null;
	/**
	 * Maps an app name to its service-org type; a -1 result is stored too, so a failed lookup is
	 * not repeated until clearSoidTypeCache replaces the map.
	 */
	private static Map<String,Integer> soidTypeCache=new HashMap<>();

	/**
	 * Read timeout in milliseconds used by connectAndObtain whenever a caller passes -1.
	 */
	private static int readTimeout = 10000;
	/**
	 * Name of the TaskExecutor pool that mergeOrgs submits its zoid update task to.
	 */
	private static final String EXECUTOR_POOL_NAME = "OrgMergeUpdateZoidExecutor";
	
	public static String getAuthDomain(HttpServletRequest request)
	{
		// Returns the same constant for every request; the request argument is not read.
		return "Employee";
	}
	public static String getPortal(HttpServletRequest request)
	{
		// Splitting a URI that starts with '/' gives an empty first element, so index 2 is the
		// second path segment. For example, "/ctx/a/acme/home" gives ["", "ctx", "a", "acme",
		// "home"] and returns "acme", while "/ctx/a" has only three parts and returns null.
		String[] splittedUri = request.getRequestURI().split("/");
		if(splittedUri.length>3 && splittedUri[2].equals("a"))
		{
			return splittedUri[3];
		}
		return null;
	}
	public static String getZAIDFromZuid(String zuid) throws ResourceException {
		// Delegates the zuid to zaid lookup; a failed lookup surfaces as the ResourceException.
		return RestProtoUtil.getZAIDFromZUID(zuid);
	}
	
	public static String connectAndGet(String url)
	{
		// No headers and -1 timeouts, so the defaults from connectAndObtain apply; failures come
		// back as null rather than an exception.
		return connectAndGet(url, null);
	}
	
	public static String connectAndGetWithException(String url) throws IOException {
		 // Passing -1 lets connectAndObtain use readTimeout for reading and the
		 // "connection.timeout" configuration for connecting.
		 return connectAndGetWithException(url,-1,null);
	}
	public static String connectAndGetWithException(String url,int timeout,Map<String,String> headers) throws IOException
	{
		// The timeout given here becomes the read timeout only; the connect timeout always falls
		// back to its default on this path.
		return connectAndObtainWithException(url,timeout, headers, Transferer.Method.GET);
	}

	public static String connectAndGet(String url,int timeout)
	{
		return connectAndGet(url,timeout,null);
	}

	public static String connectAndGet(String url, Map<String,String> headers)
	{
		return connectAndGet(url,-1,headers);
	}
	/** With checkForSSRF, a URL that fails validateURL is not fetched (null). */
	public static String connectAndGet(String url, int timeout, Map<String,String> headers, boolean checkForSSRF)
	{
		try
		{
			// Goes through the plain-connection path (no URLWrapper, no client certificate) with
			// no body, IP header or content type.
			return connectAndObtainWithCertificate(url, null, headers, timeout, checkForSSRF, null, null, null, Transferer.Method.GET);
		}
		catch(IOException e)
		{
			LOGGER.log(Level.WARNING,"Exception while geting from bytes",e);
		}
		// Null here covers an IOException, a failed URL check and a reply with no readable stream,
		// so callers cannot tell these apart.
		return null;
	}

	public static String connectAndGet(String url, int timeout, Map<String,String> headers)
	{
		try
		{
			// Any IOException from the request is logged at WARNING and turned into null.
			return connectAndGetWithException(url,timeout,headers);
		}
		catch(IOException e)
		{
			LOGGER.log(Level.WARNING,"Exception while geting from bytes",e);
		}
		return null;
	}

	public static byte[] connectAndGetAsBytes(String urlString, boolean checkForSSRF) throws IOException
	{
		// Both timeouts are -1, so defaults apply, and useSecConnection is true, so the request is
		// built through URLWrapper instead of URL.openConnection.
		return connectAndGetAsBytes(urlString,-1,-1,checkForSSRF,true);
	}
	public static byte[] connectAndGetAsBytesWithCertificate(String urlString, Map<String,String> headers, boolean checkForSSRF,boolean useSecConnection,KeyManagerFactory keyManagerFactory ) throws IOException{
		// Timeouts stay at their defaults; the key manager factory, when non-null, supplies the
		// client certificate for the TLS handshake.
		return connectAndObtain(urlString, headers, checkForSSRF,useSecConnection, keyManagerFactory, Transferer.Method.GET);

	}

	public static byte[] connectAndGetAsBytes(String urlString,int readTimeout,int connectTimeout, boolean checkForSSRF,boolean useSecConnection ) throws IOException
	{
		// No body, IP header, content type or certificate; only the timeouts and the two flags
		// differ from the defaults.
		return connectAndObtain(urlString, null,null, readTimeout, connectTimeout,checkForSSRF,useSecConnection,null,null,null, Transferer.Method.GET);
	}
	private static byte[] connectAndObtain(String urlString,Map<String,String> headers, boolean checkForSSRF,boolean useSecConnection,KeyManagerFactory keyManagerFactory,Transferer.Method method)  throws IOException{
		// Convenience form with default timeouts and no body, IP header or content type.
		return connectAndObtain(urlString,null, headers, -1, -1,checkForSSRF,useSecConnection,null,null, keyManagerFactory,method);
	}
	/**
	 * Core request method. It resolves -1 timeouts to defaults, opens a plain connection unless
	 * useSecConnection is set, then either prepares a GET (optionally through URLWrapper) or sets
	 * the method, IP header, content type and body for the other methods. Finally it hands the
	 * connection to connectAndGetResponse, which connects and reads the body. Any exception is
	 * logged and rethrown; a URL rejected by validateURL gives null instead.
	 */
	private static byte[] connectAndObtain(String urlString,String postData, Map<String,String> headers, int readTimeout,int connectTimeout, boolean checkForSSRF,boolean useSecConnection,String ipAddress,String contentType,KeyManagerFactory keyManagerFactory,Transferer.Method httpMethod) throws IOException
	{
		HttpURLConnection connection = null;
		OutputStream os = null;
        InputStream is = null;
        BufferedReader br = null;
        
        URL conUrl=null;
        Set<Map.Entry<String, String>> headerEntrySet = null;
       
        // headerEntrySet stays null for a null or empty map, so later code needs only a null
        // check.
        if(headers != null && !headers.isEmpty()){
           headerEntrySet = headers.entrySet(); 
        }

        // -1 is the "use default" sentinel: for example, readTimeout -1 becomes 10000 ms, and
        // connectTimeout -1 becomes the configured "connection.timeout" or 3000 ms. A non-numeric
        // configured value makes parseInt throw before any connection is opened.
        if(readTimeout == -1) {
        	readTimeout = CSUtil.readTimeout;
        }
        if(connectTimeout == -1) {
        	connectTimeout = Integer.parseInt(AccountsConfiguration.getConfiguration("connection.timeout", "3000"));
        }

    	// On the plain path the connection is opened before the method-specific branches, so
    	// headers and timeouts are already set when they run; openConnection does not contact the
    	// server yet.
    	if(!useSecConnection)
    	{
	        conUrl = new URL(urlString);
	        // The SSRF check runs for every method on the plain connection path when checkForSSRF
	        // is true. On a failed check the method
	        // returns null instead of throwing, so callers see the same result as an empty
	        // response.
	        if(checkForSSRF && !validateURL(conUrl))
	        {
	        	LOGGER.log(Level.SEVERE,"SSRF attack...{0}",urlString);
	        	return null;
	        }
	        connection = (HttpURLConnection) conUrl.openConnection();
			
	        // addRequestProperty appends, so a header given here is sent in addition to any added
	        // later with the same name.
	        setHeadersToConnection(connection, headerEntrySet);
	        connection.setConnectTimeout(connectTimeout);
	        connection.setReadTimeout(readTimeout);
        
    	}
		try {
			
        	// For GET, connection is either the one opened above or, with useSecConnection, the
        	// one URLWrapper returns below.
        	if(Transferer.Method.GET==httpMethod)
        	{
        			if(useSecConnection)
        	        {
        	        	// URLWrapper builds the connection itself, with its own copies of the
        	        	// timeouts and redirects turned off; headers are added to the wrapper
        	        	// before openURLConnection so they are part of the returned connection.
        	        	URLWrapper urlc=new URLWrapper(urlString, true);
    					urlc.setConnectTimeout(connectTimeout);
    					urlc.setReadTimeout(readTimeout);
    					urlc.setInstanceFollowRedirects(false);
    					try {
    				        if(headerEntrySet != null && !headerEntrySet.isEmpty())
    				        {	
    							for (Map.Entry<String, String> entry : headerEntrySet) {
    								urlc.addRequestProperty(entry.getKey(),entry.getValue());
    							}	
    				        }
    						connection=(HttpURLConnection) urlc.openURLConnection();
    				    }
    				    catch(Exception e)
    				    {
    				    	//IO failures are rethrown as they are, anything else is wrapped in an IOException
    				    	if(e instanceof IOException)
    				    	{
    				    		// The URL is masked with getMaskedUrl before logging, so query
    				    		// values do not reach the log as given.
    				    		LOGGER.log(Level.SEVERE, "Unable to get response from :: {0}, cause :: {1}, ReadTimeout :: {2}, ConnectTimeout :: {3}",	new Object[]{com.zoho.security.api.Util.getMaskedUrl(urlString), e.getMessage(),readTimeout,connectTimeout});
        					    throw (IOException)e; 	
        				    }
    				    	LOGGER.log(Level.SEVERE, "NON IO exception",e);
    				    	throw new IOException(e.getMessage());
        				}
        	        }
					else if(checkForSSRF)
					{
						// With validation on, redirects are not followed, so the request cannot
						// move on to a host that validateURL never checked.
						connection.setInstanceFollowRedirects(false);
					}
        	        // No effect unless a key manager factory was given; it must run before
        	        // connect, which connectAndGetResponse performs later.
        	        setSSLSocketToConnection(connection, keyManagerFactory);
        	}
        	else
        	{			
            // Non-GET path; the connection here is always the plain one opened above.
            connection.setDoInput(true);
            if(checkForSSRF)
            {
            	connection.setInstanceFollowRedirects(false);
            }
			if(Transferer.Method.DELETE!=httpMethod)
			{
				// DELETE is sent without an output stream, so doOutput is only enabled for the
				// methods that may carry a body.
				connection.setDoOutput(true);
			}
            // The enum constant name is the HTTP method sent, for example Method.PUT gives "PUT".
            connection.setRequestMethod(httpMethod.name());
            if(ipAddress!=null)
            {
            	// The caller's IP is forwarded as a request header. A non-null empty string, as
            	// passed by connectAndPost(url, postData), still adds the header with an empty
            	// value.
            	connection.addRequestProperty("REMOTE_USER_IP" , ipAddress);
            }
            if(!Util.isValid(contentType))
            {
            	// An invalid or missing content type falls back to form encoding with UTF-8.
            	contentType="application/x-www-form-urlencoded;charset=UTF-8";
            }
            connection.setRequestProperty("Content-Type", contentType);	        
	        
	        // This has to come before getOutputStream below, because getting the output stream
	        // connects, and the socket factory cannot take effect after that.
	        setSSLSocketToConnection(connection, keyManagerFactory);
	        
            // A body is written only when postData is valid; otherwise a POST or PUT goes out with
            // no body.
            if(Util.isValid(postData))
            {
            	os = connection.getOutputStream();
    	        os.write(postData.getBytes());
    			os.flush();
    	        os.close();
            }
			}
			// The stream is closed above, before the response is read; closing the request body
			// does not end the exchange.
			return connectAndGetResponse(connection);
		}
		catch(Exception ex){
			LOGGER.log(Level.SEVERE, "Exception while Obtaining Response from HttpURLConnection :: ",ex); 
			throw ex;
		}
     	finally {
     		// Each stream is closed in its own try so a failure closing one does not skip the
     		// others; os may already be closed, and closing again is harmless.
     		try
     		{
     			if (os!=null) os.close();
     		}
     		catch(IOException ioe)
     		{
     			LOGGER.log(Level.FINE,null,ioe);
     		}
     		try
     		{
     			if (is!=null) is.close();
     		}
     		catch(IOException ioe)
     		{
     			LOGGER.log(Level.FINE,null,ioe);
     		}
     		try
     		{
     			if (br!=null) br.close();
     		}
     		catch(IOException ioe)
     		{
     			LOGGER.log(Level.FINE,null,ioe);
     		}
     	}
	}
	/**
	 * Builds a fresh TLS context on each call from the caller's key managers, with the default
	 * trust managers (null) and a new SecureRandom. Any failure, including the ClassCastException
	 * for a plain http connection, is logged, and the request continues without a client
	 * certificate.
	 */
	private static void setSSLSocketToConnection(HttpURLConnection urlConnection, KeyManagerFactory keyManagerFactory) {
		if(urlConnection == null || keyManagerFactory == null) {
			return ;
		}
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagerFactory.getKeyManagers(), null, new SecureRandom());
			((HttpsURLConnection)urlConnection).setSSLSocketFactory(context.getSocketFactory());
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting Certificate based Connection :: ", e);
		}
		
	}
	/**
	 * Null or empty header sets add nothing; every entry is appended with addRequestProperty.
	 */
	public static void setHeadersToConnection(HttpURLConnection connection, Set<Map.Entry<String, String>> header) {
    	if(header != null && !header.isEmpty())
        {	
			for (Map.Entry<String, String> entry : header) {
				connection.addRequestProperty(entry.getKey(),entry.getValue());
			}	
        }
	}
	
	/**
	 * Connects, then reads the whole body one byte at a time into memory. A 2xx status reads the
	 * normal stream; any other status reads the error stream. So an error page comes back like a
	 * success body, and the status code itself is not returned.
	 */
	private static byte[] connectAndGetResponse(HttpURLConnection urlConnection) throws IOException
    {
		InputStream is=null;
		ByteArrayOutputStream baos=null;
		try {
			urlConnection.connect();
			
			// getResponseCode blocks until the status line arrives and is bounded by the read
			// timeout set earlier.
			if(urlConnection.getResponseCode() >= 200 && urlConnection.getResponseCode() < 300)
	        {
			   is = urlConnection.getInputStream();
			}
	        else
	        {
			   is = urlConnection.getErrorStream();
			}
			baos = new ByteArrayOutputStream();
            int r;
            // getErrorStream returns null when the server sent no error body, so that case gives
            // null rather than an empty array.
            if(is==null){
            return null;
            }
            while ((r = is.read()) != -1 ) {
                baos.write(r);
            }
            return baos.toByteArray();
		}
		finally
		{
			// The finally block always disconnects, so the connection is not reused after this
			// read.
			try
			{
				if(urlConnection != null)
					urlConnection.disconnect();
			}
			catch(Exception ioe)
			{
				 LOGGER.log(Level.FINE,null,ioe);
			}
			try
			{
				if(is!=null)
					is.close();
			}
			catch(IOException ioe)
			{
				 LOGGER.log(Level.FINE,null,ioe);
			}
			try
			{
				// is is closed a second time here; closing an already closed stream has no effect.
				if(baos!=null)
					baos.close();
				if(is!=null)
                    is.close();
			}
			catch(IOException ioe)
			{
				LOGGER.log(Level.WARNING, "Error at connection finally block ", ioe);
			}
		}
    }
   
    public static String connectAndDelete(String urlString) 
	{		
		// -1 means the default timeouts apply.
		return connectAndDelete(urlString,-1);
	}
	public static String connectAndDelete(String urlString,int timeout) 
	{
		try
		{
			// Any failure, checked or unchecked, is logged at SEVERE and turned into null.
			return connectAndObtainWithException(urlString,timeout,Transferer.Method.DELETE);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,null,e);
			return null;
		}
	}
	public static String connectAndPost(String urlString,int timeout,String postData)
	{
		// No IP header and no extra headers.
		return connectAndPost(urlString,timeout,postData,null);
	}
	public static String connectAndPost(String urlString,int timeout,String postData,String ipaAddress)
	{
		return connectAndPost(urlString,timeout,postData,ipaAddress, null);
	}
	public static String connectAndPost(String urlString) {
		// A null body means the POST is sent with no body; doOutput is still enabled.
		return connectAndPost(urlString,null);
	}
	public static String connectAndPost(String urlString, String postData) {
		// The empty string, not null, is passed as the IP address, so this path adds an empty
		// REMOTE_USER_IP header.
		return connectAndPost(urlString,postData,"");		
	}
	public static String connectAndPost(String urlString, String postData, String ipaAddress) {
		// -1 timeout means the default read and connect timeouts.
		return connectAndPost(urlString,-1,postData,ipaAddress);		
	}
	public static String connectAndPost(String urlString, String postData, Map<String,String> headers) {
		// No IP header; only the given headers and body.
		return connectAndPost(urlString,postData, null, headers);		
	}
	public static String connectAndPost(String urlString, String postData, String ipaAddress , Map<String,String> headers) {
		return connectAndPost(urlString,-1,postData,ipaAddress, headers);		
	}
	public static String connectAndPost(String urlString,int timeout,String postData,String ipaAddress, Map<String,String> headers)
	{
		// The content type is null here and becomes the form-encoded default in connectAndObtain.
		return connectAndPost(urlString,timeout,postData,ipaAddress, headers, null);
	}
	public static String connectAndPost(String urlString, String postData, Map<String,String> headers, String contentType) {
		// Default timeouts and no IP header; the given content type replaces the form-encoded
		// default when it is valid.
		return connectAndPost(urlString,-1,postData,null, headers, contentType);		
	}
	public static String connectAndPost(String urlString,int timeout,String postData,String ipaAddress, Map<String,String> headers, String contentType)
	{
		try
		{
			// All exceptions become a logged null; use connectAndPostwithException to see the
			// failure.
			return connectAndPostwithException(urlString,postData,headers, timeout, ipaAddress, contentType);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,null,e);
			return null;
		}
	}
	
	/**
	 * With throwException true the caller receives the original exception; otherwise the behaviour
	 * matches the non-throwing overloads and gives null.
	 */
	public static String connectAndPost(String urlString,int timeout,String postData,String ipaAddress, boolean throwException) throws Exception
	{
		try
		{
			return connectAndPostwithException(urlString,postData,null, timeout, ipaAddress, null);
		}
		catch(Exception e)
		{	
			if(throwException)
			{
				throw e;
			}
			LOGGER.log(Level.SEVERE,null,e);
			return null;
		}
	}
	
	public static String connectAndPostwithException(String urlString, String postData) throws IOException
	{
		// No IP header and no content type, so the form-encoded default applies.
		return connectAndPostwithException(urlString,postData, null, null);
	}	
	public static String connectAndPostwithException(String urlString, String postData, String ipaAddress, String contentType) throws IOException
	{
		return connectAndPostwithException(urlString,postData,null, -1, ipaAddress,contentType);		
	}		
	public static String connectAndPostwithException(String urlString, String postData , Map<String,String> headers,int timeout, String ipAddress, String contentType) throws IOException
	{
		// The URL check is off on this path, because connectAndObtainWithException passes false
		// for it.
		return connectAndObtainWithException(urlString,postData,headers,timeout, ipAddress, contentType ,Transferer.Method.POST);
	}
	public static String connectAndPostwithException(String urlString, int timeout, String postData, String ipAddress, Map<String,String> headers, String contentType, boolean checkForSSRF) throws IOException
	{
		// The only POST overload with a timeout that can turn URL validation on; it never uses a
		// client certificate.
		return connectAndObtainWithCertificate(urlString, postData, headers, timeout, checkForSSRF, ipAddress, contentType, null, Transferer.Method.POST);
	}
	/**
	 * The only POST path that takes a KeyManagerFactory. The ssrf flag is passed through to the
	 * check in connectAndObtain.
	 */
	public static String connectAndPostwithCertificate(String urlString, String postData , Map<String,String> headers,boolean ssrf,KeyManagerFactory keyMgrFac) throws IOException
	{
		// -1 timeout means the defaults are used.
		return connectAndObtainWithCertificate(urlString,postData, headers, -1, ssrf, null, null, keyMgrFac, Transferer.Method.POST);
	}	
	public static String connectAndPut(String urlString, String postData,String contentType)
	{
		try
		{
			// No extra headers; failures are logged and returned as null.
			return connectAndPutwithException( urlString,  postData, null, contentType);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,null,e);
			return null;
		}
	}
	public static String connectAndPutwithException(String urlString, String postData ,Map<String,String> headers, String contentType) throws IOException
	{
		// Timeout -1 and no IP header, so only the body, headers and content type are set.
		return connectAndObtainWithException(urlString,postData,headers, contentType, Transferer.Method.PUT);
	}
	
	private static String connectAndObtainWithException(String urlString, int timeout, Transferer.Method httpMethod) throws IOException 
	{
		// No headers, body, IP header or content type.
		return connectAndObtainWithException(urlString,timeout,null,httpMethod);
	}
	private static String connectAndObtainWithException(String urlString, int timeout, Map<String,String> headers, Transferer.Method httpMethod) throws IOException 
	{
		// Used by GET and DELETE paths, which send no body.
		return connectAndObtainWithException(urlString,null,headers,timeout, null,null , httpMethod);
	}
	private static String connectAndObtainWithException(String urlString, String postData , Map<String, String> headers, String contentType, Transferer.Method httpMethod) throws IOException
	{
		// Default timeouts and no IP header.
		return connectAndObtainWithException(urlString,postData,headers,-1, null, contentType ,httpMethod);
	}	

	private static String connectAndObtainWithException(String urlString, String postData , Map<String, String> headers, int timeout, String ipAddress, String contentType,  Transferer.Method httpMethod) throws IOException
	{
		// Passes false for URL validation and no certificate, so every caller routed here skips
		// validateURL.
		return connectAndObtainWithCertificate(urlString ,postData,headers,timeout, false, ipAddress, contentType, null, httpMethod);

	}
	private static String connectAndObtainWithCertificate(String urlString, String postData , Map<String, String> headers, int timeout, boolean ssrf, String ipAddress, String contentType,KeyManagerFactory keyManagerFactory,  Transferer.Method httpMethod) throws IOException
	{    
		// The single timeout given is the read timeout; the connect timeout is always -1 and so is
		// taken from configuration. useSecConnection is false, so URLWrapper is not used on these
		// String-returning paths.
		byte[] bytes = connectAndObtain(urlString, postData, headers,timeout,-1, ssrf,false,ipAddress,contentType,keyManagerFactory,httpMethod);
		// Response bytes are decoded as UTF-8 whatever charset the server declared; a null byte
		// array stays null.
		return bytes!=null?new String(bytes,"UTF-8"):null;
 	}
	public static String getAccountConfiguration(String zaid,String confname,String ifabsent)
	{
		try {
			// An account-level value wins only when it is non-null and valid; otherwise the global
			// configuration with the caller's fallback is returned.
			AccountsProto.Account.AccountConfiguration ac = Accounts.getAccountConfigurationURI(zaid,confname).GET();
			if(ac != null && Util.isValid(ac.getConfigValue())) {
				return ac.getConfigValue();
			}
		} catch (ResourceException ex) {
			// A failed account lookup is logged at FINE only and treated as "no account value".
			LOGGER.log(Level.FINE, ex.getMessage(), ex);
		}
		return AccountsConfiguration.getConfiguration(confname,ifabsent);
		
	}
	
	public static boolean isProxyEnabled() {
		// A JVM system property of the same name overrides the configured value; any value other
		// than "true" (ignoring case) counts as false.
		String propValue = System.getProperty(AccountsConfiguration.ENABLE_PROXY.getConfigName());
		if(propValue == null) {
			return AccountsConfiguration.ENABLE_PROXY.toBooleanValue();
		}
		return "true".equalsIgnoreCase(propValue);
	}
	
	/**
	 * Synchronized, so concurrent first callers load the statements once. The map is filled in a
	 * local copy and assigned only when complete, so a reader never sees a partly filled cache. If
	 * GETS returns null, the cache stays null and the next call tries again.
	 */
	public synchronized static void loadStatementCache() throws ResourceException {
		if(statementCache == null)
		{
			// Only the statements registered under the "AaaServer" app are loaded.
			AppResourceProto.App.Statement[] stmts = AppResource.getStatementURI("AaaServer").GETS();
			if(stmts != null) {
				HashMap<String,AppResourceProto.App.Statement> tempCache = new HashMap<>();
				for(AppResourceProto.App.Statement stmt : stmts) {
					tempCache.put(stmt.getStatementId(), stmt);
				}
				statementCache = tempCache;
			}
		}
	}
	
	/**
	 * Loads the cache on first use and returns null for an unknown id or when loading found
	 * nothing.
	 */
	public static String getStatement(String stmtId) throws ResourceException {
		if(statementCache == null)
		{
			loadStatementCache();
		}
		AppResourceProto.App.Statement stmt = statementCache != null ? statementCache.get(stmtId) : null;
		return stmt != null ? stmt.getStatement() : null;
	}
	private static String getStatementParamMetaData(String stmtId) throws ResourceException {
		if(statementCache == null) {
			loadStatementCache();
		}
		// The statement's parameter metadata, used by executeSearch to choose the typed query
		// path.
		return statementCache.get(stmtId).getParamMetadata();
	}
	public static void clearStatement() {
		// Only drops the reference; the next getStatement or executeSearch call reloads from the
		// app resource.
		statementCache = null;
	}
	
	/**
	 * Looks up the SQL by id, reshapes the caller's parameters with refinedParams, runs the query
	 * against the zaid found in the first parameter, and turns each result row into a JSON object.
	 * It returns null when no rows come back, and throws SQLException("NO_SUCH_STATEMENT") for an
	 * unknown id.
	 */
	public static JSONArray executeSearch(String queryId,Object[] oldParams) throws SQLException, Exception
	{		
		String sql = CSUtil.getStatement(queryId);
        if (sql == null) {
            throw new SQLException("NO_SUCH_STATEMENT");
        }
        Object[] params = refinedParams(queryId, oldParams);
		// The first parameter picks the account the query runs against; when it is null or not
		// valid, "system" is used instead.
		String zaid = params[0] != null && Util.isValid(String.valueOf(params[0]))?String.valueOf(params[0]):"system";
		ResultTableHandler rt=null;
		// Statements with parameter metadata go through getResultTableForSearchAPI, which gets the
		// metadata along with the values; others use the plain result table call.
		if(CSUtil.getStatementParamMetaData(queryId) != null && !CSUtil.getStatementParamMetaData(queryId).isEmpty()) {
			rt = DBUtil.getResultTableForSearchAPI(zaid, sql, CSUtil.getStatementParamMetaData(queryId), params);
		}else {
			rt = DBUtil.getResultTable(zaid, sql, true,params);
		}
		if(rt == null || rt.isEmpty()) {
			return null;				
		}else {
			JSONArray searchArray = new JSONArray();
			// Each row becomes a JSON object keyed as convertToMap names the columns.
			for(Object[] row : rt.rows) {
				searchArray.put(new JSONObject(rt.convertToMap(row)));
			}
			return searchArray;
		}
	}
	/**
	 * Rearranges the caller's parameters to match the placeholder layout of particular search
	 * statements, where one value often fills several placeholders and page numbers are parsed to
	 * Integer. Matching ignores case, and each layout applies only when the array is long enough;
	 * otherwise the array passes through unchanged.
	 */
	private static  Object[] refinedParams(String query,Object[] params) {
		
		if(params == null || params.length <= 0) {
			return params;
		}
		// For four inputs [zaid, term, from, count] the result has five slots. For example,
		// ["123","abc","0","50"] becomes ["123","abc","abc",0,50]. A longer input array leaves
		// trailing null slots, because the output is always one longer than the input.
		if("search.user.all".equalsIgnoreCase(query) && params.length > 3) {
			Object[] newParams = new Object[params.length + 1];
			newParams[0] = String.valueOf(params[0]);
			newParams[1] = params[1];
			newParams[2] = params[1];
			newParams[3] = Integer.parseInt(String.valueOf(params[2]));
			newParams[4] = Integer.parseInt(String.valueOf(params[3]));
			return newParams;
		}
		if(("search.user.role".equalsIgnoreCase(query)) && params.length > 7) {
			// The output always has 33 slots. Slots 0-5 take inputs 0,1,2,2,3,4; slots 6 and 7
			// both take input 7; slots 8-32 (25 slots) all take input 5.
			Object[] newParams = new Object[33];
			newParams[0] = String.valueOf(params[0]);
			newParams[1] = params[1];
			newParams[2] = params[2];
			newParams[3] = params[2];
			newParams[4] = params[3];
			newParams[5] = params[4];
			// fillup covers 8..32 and the next lines write 6 and 7, so the ranges do not overlap
			// and their order does not matter.
			fillup(newParams, 8, 32, params[5]);
			newParams[6] = params[7];
			newParams[7] = params[7];
			return newParams;
		}
		if(("zsearch.org.user.allfield".equalsIgnoreCase(query))   && params.length > 9 )
		{
			// The output has 35 slots. Slots 1-2 take input 6, slot 3 takes input 1, slot 4 takes
			// input 2, slots 5-6 take input 5, slots 7-31 (25 slots) take input 3, slot 32 takes
			// input 7, and slots 33-34 hold inputs 8 and 9 parsed to Integer.
			Object[] newParams = new Object[35];
			newParams[0] = String.valueOf(params[0]);
			newParams[3] = params[1];
			newParams[4] = params[2];
			fillup(newParams, 7, 31, params[3]);
			newParams[5] = params[5];
			newParams[6] = params[5];
			newParams[1] = params[6];
			newParams[2] = params[6];
			newParams[32] = params[7];
			newParams[33] = Integer.parseInt(String.valueOf(params[8]));
			newParams[34] = Integer.parseInt(String.valueOf(params[9]));
			return newParams;
		}
		if(("zsearch.org.user.count".equalsIgnoreCase(query))  && params.length > 6 )
		{
			// Uses the same layout as the all-field search for slots 0-31, but drops the three
			// trailing slots for the filter and paging values, giving 32 slots.
			Object[] newParams = new Object[32];
			newParams[0] = String.valueOf(params[0]);
			newParams[3] = params[1];
			newParams[4] = params[2];
			fillup(newParams, 7, 31, params[3]);
			newParams[5] = params[5];
			newParams[6] = params[5];
			newParams[1] = params[6];
			newParams[2] = params[6];
			return newParams;
		}
		if(("search.mail.orggroups".equalsIgnoreCase(query)) && params.length > 3 ) {
			// The output has four slots: zaid as a string, input 1 unchanged, and inputs 2 and 3
			// parsed to Integer. Any inputs beyond index 3 are dropped.
			Object[] newParams = new Object[4];
			newParams[0] = String.valueOf(params[0]);
			newParams[1] = params[1];
			newParams[2] = Integer.parseInt(String.valueOf(params[2]));
			newParams[3] = Integer.parseInt(String.valueOf(params[3]));
			return newParams;
		}
		
		if(("search.mail.orggroups.byemailorgroupname".equalsIgnoreCase(query)) && params.length > 4 ) {
			// The output has six slots: input 2 fills slots 2 and 3, and inputs 3 and 4 become
			// Integer paging values in slots 4 and 5.
			Object[] newParams = new Object[6];
			newParams[0] = String.valueOf(params[0]);
			newParams[1] = params[1];
			newParams[2] = params[2];
			newParams[3] = params[2];
			newParams[4] = Integer.parseInt(String.valueOf(params[3]));
			newParams[5] = Integer.parseInt(String.valueOf(params[4]));
			return newParams;
		}
		// No length check here: every parameter the IAMUtil.isValid test rejects becomes null, and
		// the others are copied in place, so the array keeps its length.
		if(("zsearch.org.user.allfield.accountmember.norole".equalsIgnoreCase(query) || "zsearch.org.user.allfield.accountmember".equalsIgnoreCase(query))) {
			Object[] newParams = new Object[params.length];
			for(int i=0;i < params.length;i++) {
				if(!IAMUtil.isValid(params[i])) {
					newParams[i] = null;
				}else {
					newParams[i]=params[i];
				}
			}
			return newParams;
		}
		return params;
	}
	/**
	 * endIdx is inclusive, so fillup(a, 8, 32, v) writes 25 slots.
	 */
	private static void fillup(Object[] params, int startIdx, int endIdx, Object val) {
		for(int idx= startIdx; idx <= endIdx; idx++) {
			params[idx] = val;
		}
	}
	
	/**
	 * The user limit comes from the app account's own NO_OF_USERS license, or from the app's
	 * default license value if there is none. The result is true only while the active member
	 * count stays below that limit. When neither license exists the count check is skipped. With
	 * isOrgCheckNeeded, the org's policy limit is also tested.
	 */
	public static boolean isUserAvailableInAppAccountLicense(String appName,String zaid,String zaaid,boolean isOrgCheckNeeded) throws Exception 
	{
		boolean result = true;
		if(zaaid != null)
		{
			// -1 marks "no limit found" and skips the member count below.
			int noOfUsers = -1;
			AccountsProto.Account.AppAccount.License lic = Accounts.getLicenseURI(zaid, zaaid, AccountsConstants.LicenseAttributes.NO_OF_USERS.dbValue()).GET();
			if(lic == null)
			{
				AppResourceProto.App.AppLicense applic =  AppResource.getAppLicenseURI(appName,AccountsConstants.LicenseAttributes.NO_OF_USERS.dbValue()).GET();
				if(applic != null) {
					noOfUsers = Integer.parseInt(applic.getDefaultValue());
				}
			}
			else {
				// A non-numeric license value makes parseInt throw NumberFormatException out of
				// this method.
				noOfUsers = Integer.parseInt(lic.getLicenseAttributeValue());
			}
			if(noOfUsers != -1)
			{
				Criteria criteria = new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.IS_ACTIVE,1);//ACCOUNTMEMBER_IS_ACTIVE
				// Counts only members whose IS_ACTIVE is 1, in the member type tied to the app, or
				// INTERNAL when the app has none.
				int appAccUserCount = (int)Accounts.getAccountMemberURI(zaid, zaaid, AccountsConstants.OrgType.getAppAccountOrgType(appName)!=null?AccountsConstants.OrgType.getAppAccountOrgType(appName).getType(): AccountsConstants.OrgType.INTERNAL.getType()).getQueryString().setCriteria(criteria).build().COUNT();
				// The limit must be strictly greater than the count: with a limit of 5 and 5
				// active members the result is false.
				if(noOfUsers > appAccUserCount)
				{
					result = true;
				}
				else
				{
					result = false;
				}
			}
		}
		// Checked only while the license test passed, so a license failure already returns false
		// without the org lookups.
		if(result && isOrgCheckNeeded)
		{
			long zoid = IAMUtil.getLong(zaid);
			Org org = com.adventnet.iam.internal.Util.ORGAPI.getOrg(zoid);
			if(org != null) {
				long count = com.adventnet.iam.internal.Util.ORGAPI.getOrgUsersCount(zoid, 1);
				// Fails once the count reaches the policy maximum: with a maximum of 10 and 10
				// counted users the result is false.
				if(com.adventnet.iam.internal.Util.ORGAPI.getOrgPolicy(zoid).getMaxAllowedUsers() <= count) {
					LOGGER.log(Level.SEVERE, "Exceeds Max User count");
					result=false;
				}
			}
		}
	return result;
	}
	
	/**
	 * Returns whether value parses as the named type. Any name other than long, int or integer,
	 * including "string", returns true. A parse failure, or a null dataType (its equalsIgnoreCase
	 * throws inside the try), returns false.
	 */
	public static boolean isValueInDataType(String dataType,String value)
	{
		try
		{
			if(dataType.equalsIgnoreCase("string"))
			{
				return true;
			}
			else if(dataType.equalsIgnoreCase("long"))
			{
				long l = Long.parseLong(value);
				return true;
			}
			else if(dataType.equalsIgnoreCase("int") || dataType.equalsIgnoreCase("integer"))
			{
				int i = Integer.parseInt(value);
				return true;
			}
		}
		catch(Exception e)
		{
			return false;
		}
		return true;
	}
	public static boolean isAdmin(AccountsProto.Account.User user) {
		if(user != null) {
			// Roles 1 and 2 both count here; mergeOrgs treats the same two values as the roles
			// that retainRole keeps.
			if(user.getUserRole() == 1 || user.getUserRole() == 2) {
				return true;
			}
		}
		return false;
	}
	/**
	 * For each user, builds an account member whose role is mapped from the user's org role for
	 * appName. It then asks which of these zuids are already members and posts only the rest in a
	 * single call. Users with the same zuid collapse into one map entry, and the last one wins.
	 */
	public static void addUserToAccountMember(String zaid,String zaaid,String appName,AccountsProto.Account.User[] users) throws ResourceException, IAMException {
		if(users == null){
			return ;
		}
		Map<String,AppAccountService.AccountMember> amMap = new HashMap<>();
		List<String> existingZuids = new ArrayList<String>();

		List<String> allUsers = new ArrayList<>();
		for(AccountsProto.Account.User u : users) {
			String zarid = Util.getAppAccountRoleForOrgRole(u.getUserRole(), appName);
			allUsers.add(u.getZuid());
			AppAccountService.AccountMember amm = AppAccountService.AccountMember.newBuilder()
					.setZid(u.getZuid())
					.addAccountMemberRole(AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(zarid))
					.build();
			amMap.put(u.getZuid(), amm);
		}

		// A single IN query over all zuids gives the existing members instead of one lookup per
		// user.
		AppAccountService.AccountMember[] oldMem = Accounts.getAccountMemberURI(zaid, zaaid, AccountsConstants.OrgType.getAppAccountOrgType(appName)!=null?AccountsConstants.OrgType.getAppAccountOrgType(appName).getType():AccountsConstants.OrgType.INTERNAL.getType()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID,Criteria.Comparator.IN,allUsers.toArray())).build().GETS();
		if(oldMem != null) {
			for(AppAccountService.AccountMember a : oldMem) {
				existingZuids.add(a.getZid());
			}
		}
		addAccountMember(zaid,zaaid, appName, amMap, existingZuids);
	}

	/**
	 * Same flow as addUserToAccountMember, but the source is members of another app account. Each
	 * member's role is mapped from the app given by its parent's sub-service type to appName.
	 */
	public static void addAccountMemberToAccountMember(String zaid,String zaaid,String appName, AppAccountService.AccountMember[] users) throws ResourceException, IAMException {
		if(users == null){
			return ;
		}

		Map<String,AppAccountService.AccountMember> amMap = new HashMap<>();
		List<String> existingZuids = new ArrayList<>();
		List<String> allUsers = new ArrayList<>();
		for(AppAccountService.AccountMember u : users) {
			String zarid = Util.getAppAccountRoleForAnotherAppRole(u.getZarid(), ServiceOrgUtil.getServiceNameFromOrgType(u.getParent().getSubServiceType(), true), appName);
			allUsers.add(u.getZid());
			AppAccountService.AccountMember amm = AppAccountService.AccountMember.newBuilder()
					.setZid(u.getZid())
					.addAccountMemberRole(AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(zarid))
					.build();
			amMap.put(u.getZid(), amm);
		}
		
		// The member type is taken from the service name, or INTERNAL when getTypeFromServiceName
		// gives -1.
		AppAccountService.AccountMember[] oldMem = Accounts.getAccountMemberURI(zaid, zaaid, ServiceOrgUtil.getTypeFromServiceName(appName, true)!=-1?ServiceOrgUtil.getTypeFromServiceName(appName, true):AccountsConstants.OrgType.INTERNAL.getType()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID,Criteria.Comparator.IN,allUsers.toArray())).build().GETS();
		if(oldMem != null) {
			for(AppAccountService.AccountMember a : oldMem) {
				existingZuids.add(a.getZid());
			}
		}
		addAccountMember(zaid, zaaid, appName, amMap, existingZuids);
	}
	
	/**
	 * Posts, in one call, every prepared member whose zid is not in existingZuids; nothing is sent
	 * when all are present or the map is empty. HashMap iteration means the posted order does not
	 * follow the input order.
	 */
	private static void addAccountMember(String zaid,String zaaid,String appName,Map<String,AppAccountService.AccountMember> amMap,List<String> existingZuids) throws ResourceException
	{
		if(amMap == null || amMap.isEmpty())
		{
			return ;
		}
		List<AppAccountService.AccountMember> amList = new ArrayList<AppAccountService.AccountMember>();
		for(Map.Entry<String, AppAccountService.AccountMember> ent : amMap.entrySet()) {
			String zid = ent.getKey();
			if(existingZuids != null && existingZuids.contains(zid)) {
				continue;
			}
			amList.add(ent.getValue());
		}
			
		if(amList != null && !amList.isEmpty()) {
			Accounts.getAccountMemberURI(zaid, zaaid, ServiceOrgUtil.getTypeFromServiceName(appName, true)!=-1?ServiceOrgUtil.getTypeFromServiceName(appName, true):AccountsConstants.OrgType.INTERNAL.getType()).POST(amList.toArray(new AppAccountService.AccountMember[amList.size()]));
		}
	}

	/**
	 * Removes the "zaaid--service" entry from a comma-separated value, comparing entries without
	 * regard to case. For example, "11--crm,22--desk" with zaaid "22" and service "Desk" gives
	 * "11--crm", and removing the only entry gives "". Every matching duplicate is dropped. When
	 * the entry is absent, the method throws AA114 or returns null, depending on throwError.
	 */
	public static String getRemovedSyncConfiguration(String dbValue,String zaaid,String serviceName,boolean throwError) throws IAMException
	{
		String polVal = getSyncConfigName(String.valueOf(zaaid),serviceName);
		String[] apps = dbValue.split(",");
		StringBuffer newPolbfr = new StringBuffer();
		boolean isGivenValueExist = false;
		for(String app : apps) {
			if(!app.equalsIgnoreCase(polVal)) {
				newPolbfr.append(app+",");
			}
			else
			{
				isGivenValueExist = true;
			}
		}
		if(!isGivenValueExist)
		{
			if(throwError)
			{
				throw new IAMException(IAMException.IAMErrorCode.AA114);
			}
			return null;
		}

		// Every kept entry was written with a trailing comma, so the last character is cut off.
		return newPolbfr.length()!=0 ? newPolbfr.substring(0, newPolbfr.length()-1):"";
	}
	
	/**
	 * Appends the "zaaid--service" entry to the comma-separated value. For example, "11--crm" plus
	 * zaaid "22" and "Desk" gives "11--crm,22--desk", and a null old value gives just "22--desk".
	 * If the entry text already occurs in the old value, the method throws AA113 or returns null.
	 */
	public static String getAddedSyncConfiguration(String oldDbValue, String zaaid, String serviceName,boolean throwError) throws IAMException 
	{
		String polVal = getSyncConfigName(String.valueOf(zaaid), serviceName);
		if(oldDbValue != null) {
			boolean containsPolicy = oldDbValue.contains(polVal);
			if(containsPolicy) {
				if(throwError)
				{
					throw new IAMException(IAMException.IAMErrorCode.AA113);
				}
				return null;
			}
			polVal = oldDbValue+","+polVal;
		}
		return polVal;
	}
	
	public static String getSyncConfigName(String zaaid,String serviceName)
	{
		// The service name is lowercased, so "Desk" and "desk" build the same entry.
		return zaaid+"--"+serviceName.toLowerCase();
	}

	public static void updateUserRoleToAppAccount(String configVale, int orgRole, String zaid,String zuid,AccountsDataObject.IAMUser user) {
		// The org role is boxed into the Object parameter and converted to an app role for each
		// app.
		updateRoleToAppAccount(configVale, orgRole, zaid, zuid, true, null, user);
	}

	public static void updateAppAccountRoleToAnotherAppAccount(String configVale, String zarid, String appName,String zaid,String zuid) {
		// The role here is a zarid String of another app, converted to each target app's role.
		updateRoleToAppAccount(configVale, zarid, zaid, zuid, false, appName, null);
	}
	
	/**
	 * For each "zaaid--app" entry whose app needs role updates, computes the member's new role. If
	 * a member exists, the method makes sure that role is present and then deletes every other
	 * role, so the member ends with exactly one role. Otherwise it creates the member with that
	 * role. Users whose status is 3 or 4 are skipped entirely.
	 */
	private static void updateRoleToAppAccount(String configVale, Object role, String zaid,String zuid,boolean isOrg,String appAccAppName,AccountsDataObject.IAMUser user) {
		
		if(configVale == null) {
			return ;
		}
		if(user != null && (user.getUserStatus().intValue() == 3 || user.getUserStatus().intValue() == 4)) {
			return;
		}
		String[] apps = configVale.split(",");
		for(String app : apps) {
			// Each entry must contain "--": without it, index 1 throws here, outside the try, and
			// the remaining entries are not processed.
			String[] appDetails = app.split("--");
			String zaaid = appDetails[0];
			String appName = appDetails[1];
			if(Util.isAppAccountRoleUpdateNeeded(appName)) {
				try {
					AppAccountService.AccountMember oldam = Accounts.getAccountMemberURI(zaid, zaaid, AccountsConstants.OrgType.getAppAccountOrgType(appName)!=null?AccountsConstants.OrgType.getAppAccountOrgType(appName).getType():AccountsConstants.OrgType.INTERNAL.getType(), zuid).GET();
					// role is an int when isOrg is true and a String otherwise; the casts depend
					// on the public wrappers passing the matching type. For an existing member,
					// its current zarid is also passed to the org-role mapping.
					String zarid = !isOrg ? Util.getAppAccountRoleForAnotherAppRole((String) role, appAccAppName, appName)
							: (oldam != null ? Util.getAppAccountRoleForOrgRole((int) role, appName, oldam.getZarid()) : Util.getAppAccountRoleForOrgRole((int) role, appName));
					AppAccountService.AccountMember am = AppAccountService.AccountMember.newBuilder()
										.setZarid(zarid)
										.setZid(zuid)
										.build();
					if(oldam != null) {
						AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole memberRole = Accounts.getAccountMemberRoleURI(zaid, zaaid, AccountsConstants.OrgType.getAppAccountOrgType(appName)!=null?AccountsConstants.OrgType.getAppAccountOrgType(appName).getType():AccountsConstants.OrgType.INTERNAL.getType(), zuid, zarid).GET();
						URI uri = Accounts.getAccountMemberRoleURI(zaid, zaaid, ServiceOrgUtil.getTypeFromServiceName(appName, true)!=-1?ServiceOrgUtil.getTypeFromServiceName(appName, true):AccountsConstants.OrgType.INTERNAL.getType(), zuid);
						// The role record is posted only if the member does not already hold it.
						if(memberRole == null)
						{
							RestProtoUtil.POST(uri, AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(zarid).build());
						}
						// The delete runs after the post and removes every role except zarid, so
						// the member is not left without a role between the two calls.
						uri.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBERROLE.ZARID,Criteria.Comparator.NOT_IN,zarid));
						RestProtoUtil.DELETE(uri);
					}
					else {
						Accounts.getAccountMemberURI(zaid, zaaid, AccountsConstants.OrgType.getAppAccountOrgType(appName)!=null?AccountsConstants.OrgType.getAppAccountOrgType(appName).getType():AccountsConstants.OrgType.INTERNAL.getType(), zuid).POST(am);
					}
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "Exception while syncing user role",e);
				}
			}
		}
	}

	/**
	 * Sets the member's active flag in every listed app account: 1 when status is 1, otherwise 0.
	 * A PUT is sent only when the member exists and its current IsActive differs from status;
	 * missing members are not created. Unlike the role sync, every app is processed, not only
	 * those needing role updates.
	 */
	public static void updateStatusToAppAccount(String configVale,int status,String zaid,String zuid,int zidType) {
		if(configVale == null) {
			return ;
		}
		String[] apps = configVale.split(",");
		for(String app : apps) {
			String[] appDetails = app.split("--");
			String zaaid = appDetails[0];
			String appName = appDetails[1];
			try {
				AppAccountService.AccountMember oldam = Accounts.getAccountMemberURI(zaid, zaaid, AccountsConstants.OrgType.getAppAccountOrgType(appName)!=null?AccountsConstants.OrgType.getAppAccountOrgType(appName).getType():AccountsConstants.OrgType.INTERNAL.getType(), zuid).GET();
				int appStatus;
				if(AccountsConstants.OrgType.isAppAccountType(zidType)){
                	appStatus = ((status == 1) ? 1 : 0);
                }
				else{
					appStatus = ((status == 1) ? 1 : 0);
				}
				AppAccountService.AccountMember am = AppAccountService.AccountMember.newBuilder()
												.setIsActive(appStatus)
												.setZid(zuid)
												.build();
				if(oldam != null && oldam.getIsActive() != status ) {
					Accounts.getAccountMemberURI(zaid, zaaid, AccountsConstants.OrgType.getAppAccountOrgType(appName)!=null?AccountsConstants.OrgType.getAppAccountOrgType(appName).getType():AccountsConstants.OrgType.INTERNAL.getType(), zuid).PUT(am);
				}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while syncing user role",e);
			}
		}
		
	}
	public static void addUserToAppAccount(String configVale, int orgRole, String zaid,String zuid,AccountsDataObject.IAMUser user) {
		// A single org role is wrapped in an array so both wrappers share addToAppAccount.
		addToAppAccount(configVale, new Object[] {orgRole}, zaid, zuid, true, null, user);
	}

	public static void addAccountMemberToAppAccount(String configVale, String[] zarid, String appName,String zaid,String zuid) {
		// Several roles of another app can be given; each is mapped to the target app's role.
		addToAppAccount(configVale, zarid, zaid, zuid, false, appName, null);
	}
	
	/**
	 * Adds the user to each listed app account with the mapped roles. An existing member gets only
	 * the roles it lacks, and then every role outside the mapped set is deleted, so afterwards its
	 * roles equal the mapped set. A missing member is created with all mapped roles. Users with
	 * status 3 or 4 are skipped.
	 */
	private static void addToAppAccount(String configVale, Object[] roles, String zaid,String zuid,boolean isOrg,String appAccAppName,AccountsDataObject.IAMUser user) {
		if(configVale == null) {
			return ;
		}
		if(user != null && (user.getUserStatus().intValue() == 3 || user.getUserStatus().intValue() == 4)) {
			return;
		}
		String[] apps = configVale.split(",");
		for(String app : apps) {
			String[] appDetails = app.split("--");
			String zaaid = appDetails[0];
			String appName = appDetails[1];
			if(Util.isAppAccountRoleUpdateNeeded(appName)) {
				try {
					// The member is fetched with its role sub-resources so the roles it already
					// holds can be compared.
					AppAccountService.AccountMember oldam = (AppAccountService.AccountMember) Accounts.getAccountMemberURI(zaid, zaaid, ServiceOrgUtil.getTypeFromServiceName(appName, true)!=-1?ServiceOrgUtil.getTypeFromServiceName(appName, true):AccountsConstants.OrgType.INTERNAL.getType(), zuid).addSubResource(Accounts.RESOURCE.ACCOUNTMEMBERROLE.table()).GET();
					List<String> userRoles = null;
					if(oldam != null && oldam.getAccountMemberRoleCount() > 0)
					{
						userRoles = oldam.getAccountMemberRoleList().stream().map(AppAccountService.AccountMember.AccountMemberRole::getZarid).collect(Collectors.toList());
					}
					List<AppAccountService.AccountMember.AccountMemberRole> memberRolesList = new ArrayList<>();
					String[] zarids = null;
					if(roles != null) {
						zarids = new String[roles.length];
						int i=0;
						for(Object role : roles) {
							String zarid = !isOrg ? Util.getAppAccountRoleForAnotherAppRole((String) role, appAccAppName, appName) : Util.getAppAccountRoleForOrgRole((int) role, appName);
							zarids[i++] = zarid;
							// A role the member already holds is not posted again; duplicates in
							// roles give duplicate zarids but are posted only while absent from
							// the existing list.
							if(userRoles == null || !userRoles.contains(zarid))
							{
								memberRolesList.add(AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(zarid).build());
							}
						}
						

					}					
					if(oldam != null) {
						
						URI uri = Accounts.getAccountMemberRoleURI(zaid, zaaid, ServiceOrgUtil.getTypeFromServiceName(appName, true)!=-1?ServiceOrgUtil.getTypeFromServiceName(appName, true):AccountsConstants.OrgType.INTERNAL.getType(), zuid);
						// Posting comes before the delete, so the new roles exist before the
						// others are removed.
						if(!memberRolesList.isEmpty()) {
							RestProtoUtil.POST(uri, memberRolesList.toArray(new AppAccountService.AccountMember.AccountMemberRole[memberRolesList.size()]));

						}
						uri.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBERROLE.ZARID,Criteria.Comparator.NOT_IN,(Object[]) zarids));
						RestProtoUtil.DELETE(uri);
					}
					else {
						AppAccountService.AccountMember am = AppAccountService.AccountMember.newBuilder()
								 							.setZid(zuid)
								 							.addAllAccountMemberRole(memberRolesList)
								 							.build();
						Accounts.getAccountMemberURI(zaid, zaaid, ServiceOrgUtil.getTypeFromServiceName(appName, true)!=-1?ServiceOrgUtil.getTypeFromServiceName(appName, true):AccountsConstants.OrgType.INTERNAL.getType(), zuid).POST(am);
					}
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "Exception while syncing user role",e);
				}
			}
		}
	}
	
	/**
	 * Returns the org as JSON with its domains and groups as comma-joined strings. Its app
	 * accounts are sorted into five arrays by the isMigrationAllowed code computed against
	 * toOrgID. Any exception, or a missing account, gives null.
	 */
	public static JSONObject getOrgDetailsAsJson(long orgId,String toOrgID) {
        try{
            AccountsProto.Account acc = (AccountsProto.Account) Accounts.getAccountURI(String.valueOf(orgId)).addSubResource(Accounts.RESOURCE.DOMAIN.table()).addSubResource(Accounts.RESOURCE.GROUP.table()).GET();
            if(acc == null){
            	return null;
            }
            JSONObject job = new JSONObject(Representation.toJSONString(acc));
            AccountsProto.Account.AppAccount[] appAccs = Accounts.getAppAccountURI(String.valueOf(orgId)).GETS();
            if(appAccs != null){
                JSONArray jar = new JSONArray();
                JSONArray dataLoss = new JSONArray();
                JSONArray optional = new JSONArray();
                JSONArray manditory = new JSONArray();
                JSONArray migratedToOrg = new JSONArray();
                for(AccountsProto.Account.AppAccount app : appAccs){
                    JSONObject appjob = new JSONObject(Representation.toJSONString(app));
                    int appAcctStatus = isMigrationAllowed(app,toOrgID);
                    // Codes 1 to 5 map to appaccounts, dataloss_appaccounts, optional_appaccounts,
                    // manditory_appaccounts and migrated_to_org; any other code also goes to
                    // optional.
                    switch(appAcctStatus)
                    {
                    	case 1:
                        {
                    		jar.put(appjob);
                    		break;
                        }
                    	case 2:
                        {
                    		dataLoss.put(appjob);
                    		break;
                        }
                    	case 3:
                        {
                    		optional.put(appjob);
                    		break;
                        }
                    	case 4:
                        {
                    		manditory.put(appjob);
                    		break;
                        }
                    	case 5:
                        {
                    		migratedToOrg.put(appjob);
                    		break;
                        }
                    	default:
                        {
                    		optional.put(appjob);
                    		break;
                        }
                    }
                }
                // The five keys are added only when the app-account lookup returned an array.
                job.put("appaccounts", jar);
                job.put("dataloss_appaccounts", dataLoss);
                job.put("optional_appaccounts", optional);
                job.put("manditory_appaccounts", manditory);
                job.put("migrated_to_org", migratedToOrg);
            }

            if(acc.getDomainList()!=null){
                // Domains are joined with commas and no spaces; an empty list gives an empty
                // string.
                StringBuilder domains = new StringBuilder();
                for(Domain dom : acc.getDomainList()){
                    if(domains.length() > 0){
                            domains.append(",");
                    }
                    domains.append(dom.getDomain());
                }
                job.put("domains", domains.toString());
            }
            if(acc.getGroupList()!=null){
                StringBuilder groups = new StringBuilder();
                for(Group grp : acc.getGroupList()){
                    if(groups.length() > 0){
                            groups.append(",");
                    }
                    groups.append(grp.getGroupName());
                }
                job.put("groups", groups.toString());
            }
            return job;
        }catch (ResourceException e) {
            LOGGER.log(Level.WARNING,"Exception while Getting Org Infor",e);
        }catch (JSONException e) {
            LOGGER.log(Level.WARNING,"Exception while Getting Org Infor",e);
        }catch (Exception e) {
            LOGGER.log(Level.WARNING,"Exception while Getting Org Infor",e);
        }
        return null;
    }
	/**
	 * Moves an org's users, groups, chosen app accounts and domains into newZaid. Each item is
	 * deleted from the old org and posted to the new one with the migration header. The method
	 * then queues an async zoid update, deletes the old org, and caches the migrated zuids for the
	 * target. All data is read before any change, and the returned JSON holds per-kind counts.
	 */
	public static JSONObject mergeOrgs(String oldzaid,String newZaid,List<String> zaaidsTobeMigrated,List<String> deleteRemoteAndMigrate,boolean multiUserAllowed , boolean retainRole, boolean fromAdminPanel) throws IAMException
	{
		// An org with a verified domain hosted with mail cannot be merged and fails with DHE101
		// before anything is read or changed.
		if(isMailHostedWithZoho(oldzaid)) {
			throw new IAMException(IAMException.IAMErrorCode.DHE101);
		}
		JSONObject obj = new JSONObject();
		// IGNORE_DEFAULT_CRITERIA asks for all users and domains, not just those the default
		// filter returns.
		AccountsProto.Account.User[] users =  ProtoToZliteUtil.toUsersWithAllSubResources(Accounts.getUserURI(oldzaid).addHeader(RESTConstants.HTTPHeader.IGNORE_DEFAULT_CRITERIA, "true"));
		AccountsProto.Account.Group[] groups =  (AccountsProto.Account.Group[]) RestProtoUtil.GETS(toGroupURIWithAllSubResources(Accounts.getGroupURI(oldzaid)));
		AccountsProto.Account.AppAccount[] appaAccs =  (AccountsProto.Account.AppAccount[]) RestProtoUtil.GETS(toAppAccURIWithAllSubResources(Accounts.getAppAccountURI(oldzaid)));
		Domain[] domains =  (Domain[]) RestProtoUtil.GETS(Accounts.getDomainURI(oldzaid).addHeader(RESTConstants.HTTPHeader.IGNORE_DEFAULT_CRITERIA, "true"));
		
		// When the request comes from the admin panel, any chosen app account that would conflict
		// in the target (code 2) aborts with AA109 before any write. zaaidsTobeMigrated must be
		// non-null on this path.
		if(appaAccs != null && fromAdminPanel)
		{
			for(AccountsProto.Account.AppAccount ap : appaAccs)
			{
				if(zaaidsTobeMigrated.contains(ap.getZaaid())){
					if(isMigrationAllowed(ap,newZaid)==2)
					{
						throw new IAMException(IAMException.IAMErrorCode.AA109);
					}
				}
			}
		}
		if(deleteRemoteAndMigrate != null && deleteRemoteAndMigrate.size() > 0) {
			// The target's listed app accounts are deleted first; this happens before the
			// user-count check below.
			CSUtil.deleteZaaids(newZaid, deleteRemoteAndMigrate);
		}
		// Fallback suffix for renamed screen names when no user has role 2; it is the current time
		// in milliseconds as text.
		String sAdminZuid = System.currentTimeMillis()+"";//Default
		StringBuilder migratedZuids = new StringBuilder();
		int usersMigrated=0,groupsMigrated=0,appaccMigrated=0,appskippedMigrated=0,domainMigrated=0;
		if(users != null)
		{
			// More than one user without multiUserAllowed fails with Z101 before any user is
			// moved.
			if(users.length > 1 && !multiUserAllowed)
			{
				throw new IAMException(IAMException.IAMErrorCode.Z101);
			}
			for(User user : users)
			{
				User.Builder builder = User.newBuilder().mergeFrom(user);
				// Users with role 1 or 2 become role 1 with retainRole, or role 0 without it;
				// other roles are copied unchanged.
				if(user.getUserRole()==2 || user.getUserRole()==1) {
					if(retainRole) {
						builder.setUserRole(1);
					}
					else {
						builder.setUserRole(0);
					}
				}
				// The original role is read, so the last role-2 user's zuid becomes the suffix
				// used for clashing screen names.
				if(user.getUserRole() == 2) {
					sAdminZuid = user.getZuid();
				}
				// Each user is deleted from the old org before being posted to the new one, both
				// with USER_MIGRATION_MODE set; a failure between the two calls leaves that user
				// in neither org.
				RestProtoUtil.DELETE(Accounts.getUserURI(oldzaid,user.getZuid()).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(),"true"));
				RestProtoUtil.POST(Accounts.getUserURI(newZaid).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(),"true"), builder.build());
				if(migratedZuids.length() > 0) {
					migratedZuids.append(',');
				}
				migratedZuids.append(user.getZuid());
				usersMigrated++;
			}
		}
		if(groups != null)
		{
			for(Group group : groups)
			{
				groupsMigrated++;
				Group.Builder builder = Group.newBuilder().mergeFrom(group);
				RestProtoUtil.DELETE(Accounts.getGroupURI(oldzaid,group.getZgid()).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(),"true"));
				RestProtoUtil.POST(Accounts.getGroupURI(newZaid).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(),"true"), builder.build()).getResourceInstance();
			}
		}
		// Collects the app name of every app account read, moved or skipped, for the zoid update
		// task.
		Set<String> serviceSet = new HashSet<>();
		if(appaAccs != null && zaaidsTobeMigrated != null)
		{
			for(AccountsProto.Account.AppAccount aps : appaAccs)
			{
				serviceSet.add(aps.getAppName());
				// "aaaserver" accounts and accounts not in zaaidsTobeMigrated are counted as
				// skipped and stay in the old org until it is deleted.
				if(!aps.getAppName().equalsIgnoreCase("aaaserver") && zaaidsTobeMigrated.contains(aps.getZaaid())) {
					AccountsProto.Account.AppAccount isapsext = (AccountsProto.Account.AppAccount) RestProtoUtil.GET(Accounts.getAppAccountURI(newZaid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.APPACCOUNT.APP_NAME,aps.getAppName()).and(new Criteria(Accounts.RESOURCE.APPACCOUNT.SCREEN_NAME,aps.getScreenName()))).build());
					String screenName = aps.getScreenName();
					// If the target already has an app account with the same app and screen name,
					// the suffix is appended: "sales" becomes "sales" followed by sAdminZuid.
					if(isapsext!=null) {
						screenName += sAdminZuid;
					}
					AccountsProto.Account.AppAccount.Builder builder = AccountsProto.Account.AppAccount.newBuilder().mergeFrom(aps).setScreenName(screenName);
					RestProtoUtil.DELETE(Accounts.getAppAccountURI(oldzaid,aps.getZaaid()).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(),"true"));
					RestProtoUtil.POST(Accounts.getAppAccountURI(newZaid).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(),"true"), builder.build());
					appaccMigrated++;
				}
				else {
					appskippedMigrated++;
				}
			}
		}
		if(domains != null)
		{
			for(Domain domai : domains)
			{
				// Moved domains are never primary in the target org.
				Domain.Builder builder = Domain.newBuilder().mergeFrom(domai).setIsPrimary(0);
				RestProtoUtil.DELETE(Accounts.getDomainURI(oldzaid,domai.getDomain()).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(),"true"));
				RestProtoUtil.POST(Accounts.getDomainURI(newZaid).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(),"true"), builder.build());
				if(domai.getIsVerified())
				{
					// A verified domain is created first and then marked verified with a separate
					// PUT in migration mode.
					RestProtoUtil.PUT(Accounts.getDomainURI(newZaid,domai.getDomain()).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(),"true"), Domain.newBuilder().setIsVerified(true).build());
				}
				domainMigrated++;
			}
		}
		try {
			OrgMergeUpdateZOIDTask updateZoidsTask = new OrgMergeUpdateZOIDTask(serviceSet, oldzaid, newZaid);
			// The zoid update runs on the executor pool and may finish after this method returns;
			// a submission failure is only logged.
			TaskExecutor.getInstance(EXECUTOR_POOL_NAME).submitTask(updateZoidsTask);
		}catch(Exception e) {
			LOGGER.log(Level.WARNING,"Exception While updating zoids in Org merge ",e);
		}

		
		// The old org is deleted only after every move above; an earlier exception leaves it in
		// place.
		com.adventnet.iam.internal.Util.ORGAPI.deleteOrg(Long.parseLong(oldzaid));
			try {
				// The migrated zuid list is cached only when caching is on, at least one user
				// moved, and the invitation from newZaid to oldzaid exists. Its customdata, if
				// present in the invitation args, goes into the same JSON.
				if(BeanProxy.isCacheEnabled() && migratedZuids.length() != 0) 
				{
					JSONObject userData= new JSONObject();
					userData.put("migratedzuids", migratedZuids.toString());
					URI invitationUri = Accounts.getInvitationURI(newZaid, oldzaid);
					AccountsProto.Account.Invitation inv = (AccountsProto.Account.Invitation) invitationUri.GET();
					if (inv != null) {
						String argsData = inv.getArgsData();
						if (argsData != null) {
							JSONObject argsJson = new JSONObject(argsData);
							if (argsJson.has("customdata")) {
								userData.put("customdata", argsJson.get("customdata"));
							}
						}		
					LOGGER.log(Level.FINE,
							"Users migrated in the org merge process. Offline Credentials ::"
									+ migratedZuids.toString() + " inviting zoid:" + newZaid + " invite zoid:"
									+ oldzaid);
					// The JSON is added to a set keyed by the target org's merge key, with 7200
					// passed as its expiry.
					MemCacheInternalUtil.putStringsIntoSet(MemCacheConstants.ORG, MemCacheConstants.getOrgMergeMigratedUsersKey(Long.valueOf(Long.parseLong(newZaid))),7200, new String[] { userData.toString() });
					}
			}
			// The counts are written inside the try, so a JSON or invitation error above leaves
			// them out of the returned object.
			obj.put("Users_migrated",usersMigrated);
			obj.put("Groups_migrated",groupsMigrated);
			obj.put("Appaccount_migrated",appaccMigrated);
			obj.put("Appaccount_skipped",appskippedMigrated);
			obj.put("Domains_migrated",domainMigrated);
		  } catch (JSONException e) {
	            LOGGER.log(Level.WARNING,"Exception while Convertinhg value to JSON ",e);
	      } catch (ResourceException re) {
			LOGGER.log(Level.WARNING,"Exception while getting invitaiton data ",re);
		   }
		return obj;
	}
	private static boolean isMailHostedWithZoho(String oldzaid) {
		try {
			// Only verified domains are checked; a failed lookup is logged and counts as not
			// hosted.
			Domain[] doms = Accounts.getDomainURI(oldzaid).GETS();
			if(doms != null) {
				for(Domain d : doms) {
					if(d.getIsVerified() && com.adventnet.iam.internal.Util.isDomainHostedWithMail(d.getDomain())) {
						return true;
					}								
				}
			}
		} catch (ResourceException e) {
			LOGGER.log(Level.WARNING,"Exception while checking mail hosting",e);
		}
		return false;
	}

	
	public static void deleteZaaids(String zaid,List<String> zaaidsTobeDeleted)
	{
		// A failed delete stops the loop, so the app accounts after it are not deleted; the error
		// is only logged.
		try{
			if(zaaidsTobeDeleted != null){
				for(String zaaid : zaaidsTobeDeleted){
					RestProtoUtil.DELETE(Accounts.getAppAccountURI(zaid,zaaid));
				}
			}
		}catch(Exception e){
			LOGGER.log(Level.WARNING,"Exception while deleting zaaids",e);
		}
	}
	public static URI toGroupURIWithAllSubResources(URI userURI){
        List<String> list = new ArrayList<String>(12);
        Collections.addAll(list, new String[]{Accounts.RESOURCE.GROUPMEMBER.table(),Accounts.RESOURCE.GROUPINVITATION.table()});
        // Replaces the URI's sub-resources with group members and group invitations so the GET
        // returns them together.
        return userURI.setSubResources(list);
    }
    public static URI toAppAccURIWithAllSubResources(URI userURI){
        List<String> list = new ArrayList<String>(16);
        Collections.addAll(list, new String[]{Accounts.RESOURCE.APPACCOUNTSERVICE.table(), Accounts.RESOURCE.ACCOUNTMEMBER.table(),Accounts.RESOURCE.ACCOUNTMEMBERROLE.table(),Accounts.RESOURCE.APPACCOUNTADDRESS.table(),Accounts.RESOURCE.APPACCOUNTPOLICY.table(), Accounts.RESOURCE.APPACCOUNTLOGO.table(),Accounts.RESOURCE.APPACCOUNTCONFIGURATION.table(),Accounts.RESOURCE.APPACCOUNTLICENSE.table(), Accounts.RESOURCE.ACCOUNTATTRIBUTE.table(), Accounts.RESOURCE.TEMPLATE.table(), Accounts.RESOURCE.TEMPLATEIMAGE.table(), Accounts.RESOURCE.REBRAND.table(),Accounts.RESOURCE.ACP.table()});
        // Replaces the URI's sub-resources with this list so one GET returns the app account with
        // all listed child records for copying.
        return userURI.setSubResources(list);
    }
    /**
     * return 1 for appaccount which can be migrated
     * return 2 for appaccount whose app already has an appaccount in the target org and multiple appaccounts are not supported
     * return 3 for appaccount which is optional to migrate
     * return 4 for appaccount whose sub services are not migrated to org
     * return 5 for appaccount which has a sub service migrated to org
     * @param app
     * @param toOrgID
     * @return 3 if no match found
     */
    private static int isMigrationAllowed(AccountsProto.Account.AppAccount app,String toOrgID) throws IAMException
    {
    	// Accounts of apps with appaccount.enabled are checked against the target org (1 or 2).
    	// For apps whose soid.service is "single" or "multiple" and whose service type is not -1,
    	// the result is 5 when any sub-service has migrated to org, otherwise 4, even with no
    	// sub-services. A missing service org or a failed lookup gives 3.
    	String appName = app.getAppName();
    	if("true".equals(AppConfiguration.getConfiguration(appName, "appaccount.enabled", "false")))
    	{
    		return checkAppAccountmigAllowed(appName,toOrgID);
    	}
    	else if("single".equals(AppConfiguration.getConfiguration(appName, "soid.service", "false")) || "multiple".equals(AppConfiguration.getConfiguration(appName, "soid.service", "false")))
    	{
    		int sot = app.getServiceType();
    		if(sot != -1)
    		{
    			try {
					AccountsInternalProto.ServiceOrgType.ServiceOrg sorg = (AccountsInternalProto.ServiceOrgType.ServiceOrg) AccountsInternal.getServiceOrgURI(sot, app.getZaaid()).addSubResource(AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.table()).GET();
					
					if(sorg == null) {
						return 3;
					}
					List<AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService> subs = sorg.getServiceOrgSubServiceList();
					for(AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService sub : subs) {
						if(sub.getMigratedToOrg())
						{
							return 5;
						}
					}
					return 4;
				} catch (ResourceException re) {
					LOGGER.log(Level.WARNING,"Exception when fetching serviceorg",re);
					return 3;
				}
				
    		}
    	}
    	return 3;
    }
    
    
    private static int checkAppAccountmigAllowed(String appName,String toOrgID)
    {
    	// Apps supporting several app accounts can always move; otherwise the move conflicts (2)
    	// when the target already has an app account for the same app. A failed lookup is logged
    	// and treated as allowed (1).
    	if("true".equals(AppConfiguration.getConfiguration(appName, "multi.appaccount.supported", "false")))
		{
			return 1;
		}
		else
		{
			try {
				AccountsProto.Account.AppAccount app = Accounts.getAppAccountURI(toOrgID).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.APPACCOUNT.APP_NAME,appName)).build().GET();
				if(app!=null)
				{
					return 2;
				}
				return 1;
			} catch (ResourceException e) {
				LOGGER.log(Level.WARNING,"Exception while getting appaccount ",e);
			}
			return 1;
		}
    }
    
    /**
     * Returns the cached type when present. Otherwise it reads the app's soid.groupname
     * configuration, drops a "_ORG" ending and looks up that OrgType constant by name; for
     * example, "SALES_ORG" looks up "SALES". An unknown name is logged and gives -1. Without that
     * configuration, OrgType.getServiceOrgType(appName) is used. The result, including -1, is
     * cached.
     */
    public static int getServiceOrgType(String appName) {
    	if(soidTypeCache.containsKey(appName)) {
    		return soidTypeCache.get(appName);
    	}
    	int sorgTypeInt = -1;
    	AccountsConstants.OrgType sType = null;
    	AppResourceProto.App.Configuration groupNameConf = AppConfiguration.getInstance(appName).getConfiguration("soid.groupname");
		if(groupNameConf != null) {
			String configValue = groupNameConf.getConfigValue();
			if(configValue != null) {
				try {
					if(configValue.endsWith("_ORG")) {
						// The text is cut at the first "_ORG", not only at the ending.
						configValue = configValue.substring(0, configValue.indexOf("_ORG"));
					}
					AccountsConstants.OrgType sot = AccountsConstants.OrgType.valueOf(configValue);
					if(sot != null) {
						sorgTypeInt = sot.getType();
					}
				} catch (Exception e) {
					LOGGER.log(Level.WARNING,"Exception while setting soid group type :: ",e);
				} 
			}
		} else {
			sType = AccountsConstants.OrgType.getServiceOrgType(appName);
		}
		if(sType != null) {
			sorgTypeInt = sType.getType();
		}
		soidTypeCache.put(appName, sorgTypeInt);
    	return sorgTypeInt;
   }
   
   public static void clearSoidTypeCache() {
	   // Both maps are replaced, not cleared; orgTypevsAppID is not reset here.
	   soidTypeCache = new HashMap<String,Integer>();
	   appIDvsOrgType = new HashMap<String,Integer>();
   }
	/**
	 * Only these two schemes pass validateURL; the comparison is exact, and URL.getProtocol
	 * returns the scheme in lowercase.
	 */
	private static final String[] URL_PROTOCOLS = new String[]{"http", "https"};
	private static final Pattern DOMAIN_NAME_PATTERN = Pattern.compile("^(?:\\p{Alnum}([\\p{Alnum}-]{0,61}\\p{Alnum})?\\.)+(\\p{Alpha}([\\p{Alnum}-]{0,22}\\p{Alpha}))$");
	
	/**
	 * Checks, in order, the scheme, that the host is a fully qualified name, and that
	 * IAMUtil.isPrivateIP rejects it; the first failed check is logged at SEVERE and returns
	 * false. The local-server setting skips all checks.
	 */
	public static boolean validateURL(URL url)
	{ 
		//Local servers skip the URL checks
		if(AccountsConfiguration.IS_LOCAL_SERVER.toBooleanValue())
		{
			return true;
		}
		String urlProtocol = url.getProtocol();
		boolean allowedProtocol = false;
		
		for (String protocol : URL_PROTOCOLS) 
		{
			if (protocol.equals(urlProtocol)) 
			{
				allowedProtocol = true;
				break;
			}
		}
		String urlString = url.toString();
		if (!allowedProtocol) 
		{
			LOGGER.log(Level.SEVERE, "URL protocol : \"{0}\" is not supported. URL : \"{1}\"", new Object[]{urlProtocol, urlString});
			return false;
		}
		
		String domainName = url.getHost();
		if(!isFQDN(domainName))
		{
			LOGGER.log(Level.SEVERE, "Domain name \"{0}\" is not FQDN. URL : \"{1}\"", new Object[]{domainName, urlString});
			return false;
		}
		
		if(IAMUtil.isPrivateIP(domainName)) 
		{
			LOGGER.log(Level.SEVERE, "Attempting to access LAN IP via URL. ACCESS DENIED for URL {0}", urlString);
			return false;
		}
		return true;
	}

	private static boolean isFQDN(String domainName)
	{
		// Null or invalid names and names longer than 255 characters are rejected before the
		// pattern is tried.
		if (!SecurityUtil.isValid(domainName) || domainName.length() > 255) 
		{ 
			return false; 
		}
		// A dot must appear after the first character, so names with no dot or a leading dot fail
		// here.
		if (domainName.indexOf('.') > 0) 
			{
				if (DOMAIN_NAME_PATTERN.matcher(domainName).matches()) 
				{
					return true;
				}
			}
		return false;
	}
	/**
	 * Maps an org type to a service id string; a null result is cached too, and the containsKey
	 * check returns it without repeating the lookup.
	 */
	private static Map<Integer, String> orgTypevsAppID = new HashMap<Integer, String>();
	
	/**
	 * Maps a service name to its app-account org type, with -1 cached as well; clearSoidTypeCache
	 * resets it.
	 */
	private static Map<String,Integer> appIDvsOrgType = new HashMap<String,Integer>();
	
	/**
	 * Uses the app's appaccount.groupname configuration as an exact OrgType constant name, with no
	 * "_ORG" stripping. An unknown name is logged and leaves -1, which then falls back to
	 * OrgType.getAppAccountOrgType. The result, including -1, is cached.
	 */
	public static int getAppAccountTypeByServiceName(String serviceName){
		if(appIDvsOrgType.containsKey(serviceName))
		{
			return appIDvsOrgType.get(serviceName);
		}
		int orgType = -1;

		AppResourceProto.App.Configuration appAccNameConf = AppConfiguration.getInstance(serviceName).getConfiguration("appaccount.groupname");
		if(appAccNameConf != null){
			String apptypeConfigValue = appAccNameConf.getConfigValue();
			if(apptypeConfigValue != null){
				try{
					AccountsConstants.OrgType apt = AccountsConstants.OrgType.valueOf(apptypeConfigValue);
					if(apt != null){
						orgType = apt.getType();
					}
				} catch (Exception e) {
					LOGGER.log(Level.WARNING,"Exception while setting soid group type :: ",e);
				} 
			}
		}
		if(orgType == -1){
			AccountsConstants.OrgType sot = AccountsConstants.OrgType.getAppAccountOrgType(serviceName);
			if(sot != null){
				orgType = sot.getType();
			}
		}
		appIDvsOrgType.put(serviceName, orgType);
		return orgType;
	}
	
	/**
	 * Gets the service for the OrgType's service name. If that fails, it searches the
	 * configurations for an appaccount.groupname or soid.groupname value equal to the type's name
	 * and uses the owning app's service. The service id, or null when none is found, is cached. An
	 * org type with no OrgType constant returns null without caching.
	 */
	public static String getServiceAppID(int orgType) throws IAMException
	{
		if(orgTypevsAppID.containsKey(orgType))
		{
			return orgTypevsAppID.get(orgType);
		}
		AccountsConstants.OrgType stype = AccountsConstants.OrgType.valueOf(orgType, true, true, true);
		if(stype == null)
		{
			return null;
		}
		String appName = stype.getServiceName();
		Service service = com.adventnet.iam.internal.Util.SERVICEAPI.getService(appName);
		if(service == null)
    	{
			AppResourceProto.App.Configuration conf = null;
			if(stype.isAppAccountType())
			{
				conf =(AppResourceProto.App.Configuration) RestProtoUtil.GET(AppResource.getConfigurationURI("_@DOUBLE_SLASH@","appaccount.groupname").getQueryString().setCriteria(new Criteria(AppResource.RESOURCE.CONFIGURATION.CONFIG_VALUE, stype.name())).build());
			}
			else
			{
				conf = (AppResourceProto.App.Configuration) RestProtoUtil.GET(AppResource.getConfigurationURI("_@DOUBLE_SLASH@","soid.groupname").getQueryString().setCriteria(new Criteria(AppResource.RESOURCE.CONFIGURATION.CONFIG_VALUE, stype.name())).build());
			}
			if(conf != null)
    		{
				service = com.adventnet.iam.internal.Util.SERVICEAPI.getService(conf.getParent().getAppName());
    		}
    	}
		
		if(service != null)
		{
			orgTypevsAppID.put(orgType, String.valueOf(service.getServiceId()));
			return String.valueOf(service.getServiceId());
		}
		
		orgTypevsAppID.put(orgType, null);
		
		return null;
		
	}

	public static boolean isValidAppAccountType(int orgType){
		// A type known to OrgType under these flags is valid; otherwise the result comes from
		// isMigrateToOrgSupported.
		AccountsConstants.OrgType ot = AccountsConstants.OrgType.valueOf(orgType, true, true);
		if(ot != null){
			return true;
		}
		return com.adventnet.iam.internal.Util.isMigrateToOrgSupported(orgType);
	}
	public static boolean isValidAppAccountTypeForClientPortal(int type){
		// Valid when either valueOf lookup, which differ only in the last flag, knows the type.
		AccountsConstants.OrgType type1 = AccountsConstants.OrgType.valueOf(type, true, true);
		if(type1 != null){
			return true;
		}
		AccountsConstants.OrgType type2 = AccountsConstants.OrgType.valueOf(type, true, false);
		if(type2 != null){
			return true;
		}
		return false;
	}
	public static int getAppAccountTypeForClientPortalByServiceName(String appName){
		// The service must exist for appName; its id is used only when the app-account type lookup
		// gives -1.
		String appId = String.valueOf(IAMProxy.getInstance().getServiceAPI().getService(appName).getServiceId());
		int type = getAppAccountTypeByServiceName(appName);
		type = type == -1 ? ServiceOrgUtil.getServiceOrgType(appId) : type;
		return type;
	}
	public static void deleteAppAccountService(String zaid, String zaaid, int subOrgType) throws ResourceException {
		// Deletes the whole app account; subOrgType does not change the call.
		Accounts.getAppAccountURI(zaid, zaaid).DELETE();
	}

	/**
	 * Same flow as the app-name variant, but the member type is given directly, and the role
	 * mapping uses the service name that getServiceNameFromOrgType derives from it.
	 */
	public static void addUserToAccountMember(String zaid,String zaaid, int orgType, AccountsProto.Account.User[] users) throws ResourceException, IAMException {
		if(users == null){
			return ;
		}
		Map<String,AppAccountService.AccountMember> amMap = new HashMap<>();
		List<String> existingZuids = new ArrayList<String>();

		List<String> allUsers = new ArrayList<>();
		for(AccountsProto.Account.User u : users) {
			String zarid = Util.getAppAccountRoleForOrgRole(u.getUserRole(), ServiceOrgUtil.getServiceNameFromOrgType(orgType, true));
			allUsers.add(u.getZuid());
			AppAccountService.AccountMember amm = AppAccountService.AccountMember.newBuilder()
					.setZid(u.getZuid())
					.addAccountMemberRole(AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(zarid))
					.build();
			amMap.put(u.getZuid(), amm);
		}
		AppAccountService.AccountMember[] oldMem = Accounts.getAccountMemberURI(zaid, zaaid, orgType).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID,Criteria.Comparator.IN,allUsers.toArray())).build().GETS();
		if(oldMem != null) {
			for(AppAccountService.AccountMember a : oldMem) {
				existingZuids.add(a.getZid());
			}
		}
		addAccountMember(zaid, zaaid, orgType, amMap, existingZuids);
	}

	/**
	 * Maps each member's role from the app of its parent's sub-service type to the app of orgType,
	 * then adds only the zids not already members.
	 */
	public static void addAccountMemberToAccountMember(String zaid,String zaaid,int orgType, AppAccountService.AccountMember[] users) throws ResourceException, IAMException {
		if(users == null){
			return ;
		}

		Map<String,AppAccountService.AccountMember> amMap = new HashMap<>();
		List<String> existingZuids = new ArrayList<>();
		List<String> allUsers = new ArrayList<>();
		for(AppAccountService.AccountMember u : users) {
			String zarid = Util.getAppAccountRoleForAnotherAppRole(u.getZarid(), ServiceOrgUtil.getServiceNameFromOrgType(u.getParent().getSubServiceType(), true), ServiceOrgUtil.getServiceNameFromOrgType(orgType, true));
			allUsers.add(u.getZid());
			AppAccountService.AccountMember amm = AppAccountService.AccountMember.newBuilder()
					.setZid(u.getZid())
					.addAccountMemberRole(AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(zarid))
					.build();
			amMap.put(u.getZid(), amm);
		}

		AppAccountService.AccountMember[] oldMem = Accounts.getAccountMemberURI(zaid, zaaid, orgType).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID,Criteria.Comparator.IN,allUsers.toArray())).build().GETS();
		if(oldMem != null) {
			for(AppAccountService.AccountMember a : oldMem) {
				existingZuids.add(a.getZid());
			}
		}
		addAccountMember(zaid, zaaid, orgType, amMap, existingZuids);
	}

	/**
	 * Same filtering as the app-name variant, but the given orgType is used directly for the POST.
	 */
	private static void addAccountMember(String zaid,String zaaid,int orgType,Map<String,AppAccountService.AccountMember> amMap,List<String> existingZuids) throws ResourceException
	{
		if(amMap == null || amMap.isEmpty())
		{
			return ;
		}
		List<AppAccountService.AccountMember> amList = new ArrayList<AppAccountService.AccountMember>();
		for(Map.Entry<String, AppAccountService.AccountMember> ent : amMap.entrySet()) {
			String zid = ent.getKey();
			if(existingZuids != null && existingZuids.contains(zid)) {
				continue;
			}
			amList.add(ent.getValue());
		}

		if(amList != null && !amList.isEmpty()) {
			Accounts.getAccountMemberURI(zaid, zaaid, orgType).POST(amList.toArray(new AppAccountService.AccountMember[amList.size()]));
		}
	}

	
	
	/**
	 * Finds the account that owns the app account, fetches the app account with its service
	 * sub-resource and converts it; a lookup failure is logged and gives null.
	 */
	public static AppAccount getAppAccountSkippedType(long zid) {
		try {
			String zaid = RestProtoUtil.getZAIDFromZAAID(zid);
			AccountsProto.Account.AppAccount appc = (AccountsProto.Account.AppAccount) Accounts.getAppAccountURI(zaid, zid).addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table()).GET();
			return ProtoToZliteUtil.toAppAccount(appc);
		}
		catch(ResourceException e) {
			LOGGER.log(Level.WARNING,null,e);
		}
		return null;
	}
	
	
		
}
