/*
 * Serves requests that create and delete API auth tokens, choosing the action by exact match of
 * the request URI under the context path. doPost sends the create URI straight to generate and
 * passes every other URI to doGet. doGet gates browser create requests, handles email-and-password
 * creation for non-browser clients, and deletes tokens. Both generate paths pick a single-scope or
 * multi-scope ticket call and turn any failure into a cause string. They reply with either a JSON
 * object or a Properties body holding RESULT with AUTHTOKEN or CAUSE.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AuthHeaderManager;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.handler.GeoDCHandler;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.util.RESTConstants;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class APIAuthToken extends HttpServlet
{
    private static final long serialVersionUID = -6157532300839361306L;
	static final Logger LOGGER = Logger.getLogger(APIAuthToken.class.getName());

	/**
	 * Http Servlet init method
	 */
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
	}

	/**
	 * Servlet doPost method
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
    	// Create requests over POST skip the private-IP and ticket check that doGet applies, so
    	// generate works out for itself whether to reply with plain codes or localized text.
    	if(req.getRequestURI().equals(req.getContextPath()+"/apiauthtoken/create"))
    	{    		
    		generate(req, res);
    		return;
    	}
    	// Every other POST URI, including nb/create and delete, takes the same branches as GET; a
    	// URI that matches none of them gets an empty response.
    	doGet(req,res);
	}

	/**
	 * Servlet doGet method
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
    	String uri = req.getRequestURI();
    	String path = req.getContextPath();
    	LOGGER.log(Level.FINE, "APIAuthToken URI {0}", uri);

    	if(uri.equals(path+"/apiauthtoken/create"))
    	{
    		// A create request counts as an API call only when it comes from a private IP and its
    		// ticket parameter equals the current ticket; any other request is shown the token
    		// creation page instead.
    		boolean isAPIRequest = (IAMUtil.isPrivateIP(req) && IAMUtil.getCurrentTicket().equals(req.getParameter("ticket")));
    		if(isAPIRequest)
    		{
    			generate(req,res);
    		}
    		else
    		{
    			req.getServletContext().getRequestDispatcher("/ui/unauth/createauthtoken.jsp").forward(req,res);
    		}
    		return;
    	}
    	if(uri.equals(path+"/apiauthtoken/nb/create"))
    	{
    		generateForNonBrowserAuthentication(req,res);
    		return;
    	}
    	if(uri.equals(path+"/apiauthtoken/delete"))
    	{
    		// A Properties body is written only when AUTHTOKEN is valid; a missing or invalid
    		// value ends the request with an empty body.
    		String authToken = req.getParameter("AUTHTOKEN");
    		if(Util.isValid(authToken))
    		{
    			java.util.Properties prop = new java.util.Properties();           
    			try
    			{
    				Util.AUTHAPI.deleteISCTicket(authToken);
    				prop.setProperty("RESULT","TRUE");
    			}
    			catch(IAMException ie)
    			{
    				// A failed deletion is logged and reported as RESULT=FALSE rather than
    				// propagated to the container.
    				LOGGER.log(Level.WARNING, "", ie);
    				prop.setProperty("RESULT","FALSE");
    			}
    			prop.store(res.getOutputStream(),"");
    		}
    		return;
    	}
	}

	/**
	 * Generates an auth token in the given scopes for the current user, or for the user
	 * of a token pair API ticket. Private-IP requests carrying the current ticket get
	 * plain error codes; others get localized messages.
	 * @param req the HttpServletRequest object
	 * @param res the HttpServletResponse object
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void generate(HttpServletRequest req, HttpServletResponse res)throws ServletException,IOException
	{
	    // With no session user, a token pair API ticket from the auth header can stand in; if
	    // neither yields a user, login handling takes the request at the end.
	    User user = IAMUtil.getCurrentUser();
	    // Same private-IP-and-ticket test as doGet; here it only chooses between plain error codes
	    // and localized messages, and between a Properties reply and a JSON reply.
	    boolean isAPIRequest = (IAMUtil.isPrivateIP(req) && IAMUtil.getCurrentTicket().equals(req.getParameter("ticket")));
    	if(user == null){
    		AuthHeader header = AuthHeaderManager.initAPITicketAuthHeader(req);
    		// Only a token pair header whose auth token is a token pair API token is loaded; any
    		// other header leaves user null.
    		if (header instanceof TokenPairManager.TokenPairAuthHeader && AccountsUtil.isTokenPairAPI(header.getAuthtoken())){
    			user = TicketManager.loadTicket(header.getAuthtoken(), Util.getIAMServiceName(), req, null, IAMProxy.getAPITicketDomain());
    		}
    	}
		if(user != null)
		{
			String[] scopes = req.getParameterValues("SCOPE");
			String displayName = req.getParameter("DISPLAY_NAME");
		    String cause = null;
		    String apiTicket = null;
		    try
		    {
		        LOGGER.log(Level.FINE,"The user is {0}", user);
				// A missing SCOPE parameter or an empty array gives the invalid-scope cause
				// without calling the ticket generator.
				if (scopes != null && scopes.length >= 1)
				{
					// For example, SCOPE=a takes the single-scope call, which gets no display name
					// or headers, while SCOPE=a/b or two SCOPE values take the list call with
					// DISPLAY_NAME, User-Agent and referer.
					if (scopes.length == 1 && !scopes[0].contains("/")) // For single scope
						apiTicket = CSPersistenceAPIImpl.generateISCTicket(user.getZUID(), scopes[0], false, req.getRemoteAddr());
					else
						apiTicket = CSPersistenceAPIImpl.generateISCTicket(user.getZUID(), scopes, displayName, false, req.getRemoteAddr(),
																		   req.getHeader("User-Agent"), req.getHeader("referer"));
				}
				else
				{
				    cause = isAPIRequest ? "INVALID_API_AUTHTOKEN_SCOPE" : Util.getI18NMsg(req, "IAM.AUTHTOKEN.INVALID.API.TOKEN");
				}

		        LOGGER.log(Level.FINE,"The apiTicket is {0}", apiTicket);
		    }
		    catch(IAMException ie)
		    {
                // Error codes U121 and U120 are checked first and the error description next, so a
                // description match applies only when neither code matches.
                if (IAMException.IAMErrorCode.U121 == ie.getErrorCodeObj())
                {
                	cause = isAPIRequest ? "ACCOUNT_REGISTRATION_NOT_CONFIRMED" : Util.getI18NMsg(req, "IAM.AUTHTOKEN.UNCONFIRMED.USER");
                }
                else if (IAMException.IAMErrorCode.U120 == ie.getErrorCodeObj())
           		{
                	cause = isAPIRequest ? "USER_NOT_ACTIVE" : Util.getI18NMsg(req, "IAM.ERROR.ACCOUNT_NOT_ACTIVE");
           		}
                else if(ie.getErrorDescription().equals("INVALID_SCOPE"))
				{
                	cause = isAPIRequest ? "INVALID_API_AUTHTOKEN_SCOPE" : Util.getI18NMsg(req, "IAM.AUTHTOKEN.INVALID.API.TOKEN");
				}
				else if(ie.getErrorDescription().equals("EXCEEDS_ISCTICKETS_THRESHOLD"))
				{
					cause = isAPIRequest ? "EXCEEDED_MAXIMUM_ALLOWED_AUTHTOKENS" : Util.getI18NMsg(req, "IAM.AUTHTOKEN.EXCEEDED");
				}
				else if (ie.getErrorCodeObj() == IAMException.IAMErrorCode.OA107)
				{
					// The deprecation message is localized even for API requests, with a
					// configurable link filled into it.
					cause = Util.getI18NMsg(req, "IAM.AUTHTOKEN.DEPRECATED",
							AccountsConfiguration.getConfiguration("AUTHTOKEN.DEPRECATED.URL",
									"https://help.zoho.com/portal/community/topic/v1-0-auth-token-deprecation"));
				}
				else
				{
					cause = isAPIRequest ? "REMOTE_SERVER_ERROR" : Util.getI18NMsg(req, "IAM.ERROR.SERVER.ERROR.OCCURED");
				}

		        List<String> scopeList 	= (scopes != null) ? Arrays.asList(scopes) : null;
				// A threshold overrun is logged with ZUID and scopes but without the stack trace;
				// every other failure logs the exception itself.
				if(ie.getErrorDescription().equals("EXCEEDS_ISCTICKETS_THRESHOLD")) {
					LOGGER.log(Level.WARNING, "DEBUGGG_EXCEEDS_AUTHTOKEN_THRESHOLD_BROWSER_MODE - Threshold limit exceeded. ZUID : {0} , scope : {1}",
							new Object[] {user.getZUID(), scopeList});
				} else {
					LOGGER.log(Level.WARNING, "Exception in generating NB API Access Token User : "+user+" scope : "+scopeList+" CAUSE : "+cause, ie);
				}
		    }

		    // JSON goes to every browser request, and to API requests only when the accept-type
		    // override header equals json in any letter case; all other API requests get the
		    // Properties body.
		    if(!isAPIRequest || (req.getHeader(RESTConstants.HTTPHeader.ACCEPT_TYPE_OVERRIDE.getName()) != null && req.getHeader(RESTConstants.HTTPHeader.ACCEPT_TYPE_OVERRIDE.getName()).equalsIgnoreCase("json")))
		    {
		    	JSONObject response = new JSONObject();
		    	try 
		    	{
					// apiTicket stays null on every caught failure, so the reply then carries the
					// cause instead of a token.
					if(IAMUtil.isValid(apiTicket))
					{
						response.put("status", true);
						response.put("token", apiTicket);
					}
					else
					{
						response.put("status", false);
						response.put("error", cause);
					}
					
					res.getOutputStream().write(response.toString().getBytes("UTF-8"));
				} 
		    	catch (Exception e)
		    	{
					// Errors while building or writing the JSON are only logged and not rethrown.
					LOGGER.log(Level.WARNING, "Exception  during generating json response for auth token zuid :"+ user.getZUID(), e);
				}
		    }
		    else
		    {
		    	java.util.Properties prop = new java.util.Properties();           
		        //properties for reply
		        if(IAMUtil.isValid(apiTicket))
		        {
		            prop.setProperty("RESULT","TRUE");
		            prop.setProperty("AUTHTOKEN",apiTicket);
		        }
		        else
		        {
		            prop.setProperty("RESULT","FALSE");
		            // A null cause becomes the text null through the string concatenation.
		            prop.setProperty("CAUSE",""+cause);
		        }
		        
				prop.store(res.getOutputStream(),"");
		    }
		}
		else
		{
            // Reached when there is neither a session user nor a usable token pair ticket.
            IAMUtil.handleLogin(req, res);	
		}
	}

    /**
     * Generates an auth token in the given scopes for non-browser clients,
     * authenticating the user by email id and password.
     * @param req
     * @param res
     * @throws ServletException
     * @throws IOException
     */
    public static void generateForNonBrowserAuthentication(HttpServletRequest req, HttpServletResponse res)throws ServletException,IOException
    {
    	String emailId = req.getParameter("EMAIL_ID");
    	String password = req.getParameter("PASSWORD");
    	if(password != null)
    	{
    	    // Only the password's surrounding whitespace is trimmed; the email is lowercased
    	    // further down.
    	    password = password.trim();
    	}
    	String[] scopes = req.getParameterValues("SCOPE");
    	String displayName = req.getParameter("DISPLAY_NAME");
    	User user = null;
    	String ipaddress = req.getRemoteAddr();
    	String ipHeader = req.getHeader("REMOTE_USER_IP");
    	// REMOTE_USER_IP replaces the remote address only when the direct peer is a private IP,
    	// and the resulting address is used for the IP restriction check and for ticket
    	// generation.
    	if(ipHeader != null && IAMUtil.isPrivateIP(ipaddress))
    	{
    	    ipaddress = ipHeader;
    	}
    	// Stays -1 when no user is found, and that is the value the failure logs then show.
    	long zuid = -1;
    	String cause = null;
    	String apiTicket = null;
    	// Set only for an unknown email when geo handling finds a location; it adds location
    	// fields to a JSON failure reply.
    	SystemResourceProto.DCLocation location = null;
    	try
    	{
			// With disable.authtoken.getmethod set to true, any method other than POST is refused
			// before credentials are read; when email or password is not valid, neither branch
			// runs and cause stays null.
			if ("true".equals(AccountsConfiguration.getConfiguration("disable.authtoken.getmethod", "false")) && !"post".equalsIgnoreCase(req.getMethod()))
			{
				cause = "GET_METHOD_NOT_ALLOWED";
			}
			else if(Util.isValid(emailId) && Util.isValid(password))
			{
				emailId = emailId.toLowerCase();            
				UserEmail ue = null;
				// The email resolves to a ZUID and then to a user; a miss at either step falls to
				// the unknown-user branch.
				if((ue = Util.USERAPI.getEmail(emailId))!=null && (user = Util.USERAPI.getUser(ue.getZUID())) != null)
				{
					zuid = user.getZUID();
					boolean isTFAEnabled = Util.isTFAEnabled(user);
					boolean isPasswordValid = false;
					// With two-factor auth on, only an app password is accepted, and no password
					// at all while returning tickets for API is blocked; with it off, the account
					// password is checked.
					if (isTFAEnabled) {
						if (!Util.isReturnTicketForAPIBlocked()) {
							isPasswordValid = CSPersistenceAPIImpl.verifyAppPassword(user, password);
						}
					} else {
						isPasswordValid = CSPersistenceAPIImpl.verifyPassword(user, password);
					}
					if(!isPasswordValid)
					{
						// If two-factor auth is on and the account password itself was given, the
						// client is told to sign in on the web rather than told the password is
						// wrong.
						if(isTFAEnabled && CSPersistenceAPIImpl.verifyPassword(user, password))
						{
							cause = "WEB_LOGIN_REQUIRED";
						}
						else
						{
							// With the enumeration setting off, a wrong password and an unknown
							// user both report INVALID_CREDENTIALS.
							cause = canShowUsernameEnumerationError() ? "INVALID_PASSWORD" : "INVALID_CREDENTIALS";
						}
					}
					else if(!IAMUtil.isIPAllowed(user, ipaddress)) 
					{
						cause = "IP_NOT_ALLOWED";    
					}
					else if(!user.isActive())
					{
						cause = "USER_NOT_ACTIVE";
					}
					else if (scopes != null && scopes.length >= 1)
					{
						LOGGER.log(Level.FINE,"The user is {0}", user);
						if (cause == null)
						{
							// Same single-scope rule as generate, but passing the possibly
							// header-supplied ipaddress.
							if (scopes.length == 1 && !scopes[0].contains("/")) // For single scope
								apiTicket = CSPersistenceAPIImpl.generateISCTicket(user.getZUID(), scopes[0], false, ipaddress);
							else
								apiTicket = CSPersistenceAPIImpl.generateISCTicket(user.getZUID(), scopes, displayName, false, ipaddress, 
																				   req.getHeader("User-Agent"), req.getHeader("referer"));
						}
						LOGGER.log(Level.FINE,"The apiTicket is {0}", apiTicket);
					}
					else
					{
						cause = "INVALID_API_AUTHTOKEN_SCOPE";
					}
				}
				else
				{
					// For an unknown email, geo handling may look up the user's data center
					// location; when it differs from this server's, DCL cookies for it are set on
					// the response.
					if(GeoDCHandler.isGeoDCHandlerEnabled()) {
						location = GeoDCHandler.getUserLocation(emailId);
						if(location != null && !(DCLUtil.getLocation().equals(location.getLocation()))) {
							DCLUtil.setDCLCookies(res,location);
						}
					}
					cause = canShowUsernameEnumerationError() ? "NO_SUCH_USER" : "INVALID_CREDENTIALS";
				}
			}
    	}
		catch(IAMException ie)
		{
			// Only unclassified errors get a stack trace logged; known codes log a one-line
			// denial.
			boolean isTraceRequired = false;
		    if (IAMException.IAMErrorCode.U121 == ie.getErrorCodeObj())
		    {
		    	cause = "ACCOUNT_REGISTRATION_NOT_CONFIRMED";
		    }
		    else if (IAMException.IAMErrorCode.U120 == ie.getErrorCodeObj())
		    {
		    	cause = "USER_NOT_ACTIVE"; 
		    }
			else if(ie.getErrorDescription().equals("INVALID_SCOPE"))
			{
				cause = "INVALID_API_AUTHTOKEN_SCOPE"; 
			}
			else if(ie.getErrorDescription().equals("EXCEEDS_ISCTICKETS_THRESHOLD"))
			{
				cause = "EXCEEDED_MAXIMUM_ALLOWED_AUTHTOKENS";
			}
			else if (IAMException.IAMErrorCode.OA107 == ie.getErrorCodeObj())
			{
				// Unlike generate, the deprecation case returns a fixed code rather than a
				// localized message.
				cause = "DEPRECATED_AUTHTOKEN_SCOPE";
			}
			else
			{
				cause = "REMOTE_SERVER_ERROR";
				isTraceRequired = true;
			}

		    List<String> scopeList 	= (scopes != null) ? Arrays.asList(scopes) : null;
		    if("EXCEEDS_ISCTICKETS_THRESHOLD".equalsIgnoreCase(ie.getErrorDescription())) {
				LOGGER.log(Level.WARNING, "DEBUGGG_EXCEEDS_AUTHTOKEN_THRESHOLD_API_MODE - Threshold limit exceeded. ZUID : {0} , emailId : {1} , scope : {2}",
						new Object[] {zuid, emailId, scopeList});
			} else {
				LOGGER.log(Level.WARNING, "NB API Access Token generation denied. zuid : "+zuid+" emailId :"+emailId+" scope : "+scopeList+" CAUSE : "+cause);
			}

		    if(isTraceRequired)
		    {
		        LOGGER.log(Level.WARNING, "Exception  Trace :", ie);		    	
		    }
		}
		// Unlike generate, JSON is sent only when the accept-type override header equals json; the
		// default reply is the Properties body.
		if(req.getHeader(RESTConstants.HTTPHeader.ACCEPT_TYPE_OVERRIDE.getName()) != null && req.getHeader(RESTConstants.HTTPHeader.ACCEPT_TYPE_OVERRIDE.getName()).equalsIgnoreCase("json"))
		{
			JSONObject response = new JSONObject();
			try 
			{
				if(IAMUtil.isValid(apiTicket))
				{
					response.put("status", true);
					response.put("token", apiTicket);
					// On success the JSON reports this server's location, base domain and prefix
					// flag.
					response.put("location", DCLUtil.getLocation());
					response.put("basedomain", DCLUtil.getPresentLocation().getBasedomain());
					response.put("is_prefix", DCLUtil.getPresentLocation().getIsPrefixed());
				}
				else if(location != null)
				{
					response.put("status", false);
					response.put("error", cause);
					response.put("location", location.getLocation());
					response.put("basedomain", location.getBasedomain());
					response.put("is_prefix", location.getIsPrefixed());
				}
				else
				{
					response.put("status", false);
					response.put("error", cause);
				}
				res.getOutputStream().write(response.toString().getBytes("UTF-8"));
			} 
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "Exception  during generating json response for auth token zuid :"+ zuid, e);
			}
		}
		else
		{
			java.util.Properties prop = new java.util.Properties();           
			//properties for reply
			if(IAMUtil.isValid(apiTicket))
			{
				prop.setProperty("RESULT","TRUE");
				prop.setProperty("AUTHTOKEN",apiTicket);
			}
			else
			{
				prop.setProperty("RESULT","FALSE");
				prop.setProperty("CAUSE",""+cause);
			}
	        
	        prop.store(res.getOutputStream(),"");
	    }
    }

	/**
	 * Defaults to true when the setting is absent, so the distinct NO_SUCH_USER and
	 * INVALID_PASSWORD codes show unless the setting turns them off.
	 */
	private static boolean canShowUsernameEnumerationError() {
		return "true".equals(AccountsConfiguration.getConfiguration("show.authtoken.uname.enumeration.errorcode", "true"));
	}
}
