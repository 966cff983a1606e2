/*
 * Handles user-facing account requests by matching the request URI against fixed paths under the
 * context path and running one branch per path. The branches serve a script snippet with the
 * signed-in user's names, clear cached ticket data, change the timezone, run the federated sign-in
 * steps (password or code check, confirmation mail resend, account creation), and add, verify or
 * resend codes for mobile numbers during signup, for unconfirmed accounts and from the profile.
 * GET is routed to POST, which reads the current user once before choosing a branch; a URI
 * matching none of the paths gets no body. Federated branches take provider data from a
 * thread-local temporary auth token JSON, and mobile branches choose an SMS use case from whether
 * a current user, that token or a "user" ticket parameter is present. The static handleUserAccount
 * is a separate entry point that creates a service account and answers in plain text.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.internal.PhoneUtil;
import com.adventnet.iam.internal.UserAuditTaskRunnableUpdater;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.actions.unauth.DCLHandshakeAction;
import com.zoho.accounts.agent.AuthUtil;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.IAMResponse;
import com.zoho.accounts.internal.OpenIDUtil;
import com.zoho.accounts.internal.fs.FSConsumerInterface;
import com.zoho.accounts.internal.fs.FSConsumerUtil;
import com.zoho.accounts.internal.signin.SignInParams;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.phone.SMS;
import com.zoho.accounts.phone.SMSQueue;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.ProtoToZliteUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class UserAction extends HttpServlet 
{
	public static final int EMAIL_CONFIRMATION = 0;
	public static final int EMAIL_UPDATE =1;
	public static final int EMAIL_ADD = 2;
	
	private static final long serialVersionUID = -821028495100675756L;
    /**
     * Shared by the request handler and the static handleUserAccount, so it is static rather than
     * per instance.
     */
    static final Logger LOGGER = Logger.getLogger(UserAction.class.getName());
		
    /**
     * Assigned once in init from the servlet config and kept for the life of the servlet instance.
     */
    ServletContext context = null;
	
	@Override
	public void init(ServletConfig config) throws ServletException
	{
		// Any failure while initializing, including one from the superclass, is wrapped in a
		// ServletException so the container sees the servlet as unusable.
		try {
			// The superclass init must run first so that the servlet config is stored and
			// getServletConfig and getServletContext work afterwards.
			super.init(config);
			context = config.getServletContext();
		}
		catch(Exception e)
		{
			throw new ServletException("Exception while initializing UserServlet", e);
		}
	}
	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)	throws ServletException, IOException 
	{
		// GET requests take exactly the same path as POST, so every route below accepts either
		// method and reads its inputs from request parameters.
		doPost(request, response);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)	throws ServletException, IOException 
	{
		// Routing compares the full request URI with the context path plus a fixed suffix using
		// exact string equality; the query string is not part of getRequestURI, so parameters
		// never affect which branch runs.
		String uri = request.getRequestURI();
		String cPath = request.getContextPath();
		// The encoding has to be set before any parameter is read, otherwise form values would be
		// decoded with the container default instead of UTF-8.
		request.setCharacterEncoding("UTF-8");
		// Default content type for every branch; the info branch replaces it with a script type
		// before it writes.
		response.setContentType("text/html;charset=UTF-8");
        User user = IAMUtil.getCurrentUser();
        // A value of -1 stands for "no signed-in user" and is only used by the referer check of
        // the info branch.
        long zuid = user == null ? -1L : user.getZUID();
		// Returns the current user's names as a script, but only to pages whose Referer passes one
		// of two checks; otherwise the request gets a 401.
		if(uri.equals(cPath+"/u/info"))
		{
			// Starts as rejected, so a missing or invalid Referer header always ends in the 401
			// below.
			boolean isTrustedReferer = false;
			String referer = request.getHeader("Referer");
			if(Util.isValid(referer))
			{
			    // First check: the referer URL is tested against the URLs accepted for this user's
			    // ZUID (or -1 when nobody is signed in).
			    isTrustedReferer = Util.isTrustedURl(zuid, referer);
			    if(!isTrustedReferer)
			    {
			        // Fallback check: the referer's domain is matched against a configured regular
			        // expression; when the setting is absent the fallback rejects.
			        String referrerDomain = IAMUtil.getDomain(referer);
                    if(Util.isValid(referrerDomain))
			        {
			            String pattern = AccountsConfiguration.getConfiguration("iam.trusted.referer.pattern",null);
			            Pattern iamTrustedReferrerPattern = pattern != null ? Pattern.compile(pattern) : null;
			            // matches() must cover the whole domain, so with the pattern
			            // (.*\.)?example\.com the domain app.example.com passes while
			            // example.com.other.net does not.
			            isTrustedReferer = iamTrustedReferrerPattern != null && iamTrustedReferrerPattern.matcher(referrerDomain).matches();
			        }
			    }
			}

			if(!isTrustedReferer)
			{
			    // The request is logged and refused before any output is written, so nothing about
			    // the user reaches the embedding page.
			    LOGGER.log(Level.INFO, "@@@@@Hacking attempt detected by embedding {0} URI from unknown referer {1}",new Object[]{uri,referer});
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Permission Denied");
				return;
			}
			// Replaces the HTML content type set above; this must happen before getWriter is
			// called for the new type to apply.
			response.setContentType("text/javascript");
			String callback = request.getParameter("callback");
			// Stays empty for an anonymous caller, so the output is then just an empty object.
			JSONObject jsonObj = new JSONObject();
			if(user!=null)
			{
				Map<String, String> map = new HashMap<String, String>(2);
				// Both names are JavaScript-encoded before being put into the JSON; a null name
				// becomes an empty string, and only the display name is trimmed.
				map.put("DISPLAY_NAME",(user.getDisplayName() == null)?"" : IAMEncoder.encodeJavaScript(user.getDisplayName().trim()));
				map.put("FULL_NAME", (user.getFullName() == null) ? "" : IAMEncoder.encodeJavaScript(user.getFullName()));
				// The data-center location key is added only when a location is available, so
				// callers must treat DC_INFO as optional.
				if(DCLUtil.getLocation() != null)
				{
					map.put("DC_INFO", com.zoho.accounts.dcl.DCLUtil.getLocation());
				}
				jsonObj = new JSONObject(map);
			}
			// With a callback the reply is a JSONP call: callback "show" and a display name "Ann"
			// give show({"DISPLAY_NAME":"Ann",...}); with the callback name itself script-encoded.
			if(callback != null)
			{
				response.getWriter().print(IAMEncoder.encodeJavaScript(callback)+"("+jsonObj.toString()+");");
			}
			else
			{
				// Without a callback the script declares a global variable holding the same JSON,
				// for pages that include it with a plain script tag.
				response.getWriter().print("var zohouser = "+jsonObj.toString()+";");
			}
			return;
		}
		else if(uri.equals(cPath+"/u/clearusercache"))
		{
			// Drops cached ticket data for this request under the IAM service name; no body is
			// written, so the reply is empty.
			IAMUtil.clearTicketCache(request, Util.getIAMServiceName());
		}
		else if(uri.equals(cPath+"/u/timezone"))
		{
		    // In read-only mode the change is refused with a localized message and no write is
		    // attempted.
		    if(Util.isReadOnlyMode())
		    {
		        response.getWriter().println(Util.getI18NMsg(request, "IAM.WRITEOPERATION.NOT.ALLOWED"));
		    }
		    else
		    {
		        boolean result = false;
		        try
		        {
		            // Only the timezone argument is passed; the two null arguments are the other
		            // locale fields of changeLocale.
		            result = Util.USERAPI.changeLocale(user.getZUID(), null, null, request.getParameter("timezone"));
		            if(result)
		            {
		                response.getWriter().println("success");
		                // The cached current user is cleared after a successful change so later
		                // reads see the new timezone; returning here skips the generic error
		                // below.
		                TicketManager.clearCurrentUserCache();
		                return;
		            }
		        }
		        catch (IAMException ex)
		        {
		            LOGGER.log(Level.WARNING, "Error while updating the timezone ",ex);
		        }
		        
                // Reached when changeLocale returned false or threw, so both outcomes produce the
                // same general error message.
                response.getWriter().println(Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
		    }
		}
        else if (uri.equals(cPath+"/u/verifyPassword") || uri.equals(cPath+"/u/verifyCode")) // Federated Signin
        {
            AgentResourceProto.ZAID.ZUID.Email email = null;
            try
            {
                String provider = null;
                request.getParameter("hd-domain");
                // All provider details come from the thread-local temporary auth token JSON;
                // missing data raises an exception that the outer catch turns into the generic
                // error JSON.
                JSONObject jsonFSDetails = Util.getTempAuthTokenDataFromThreadLocal();
                provider = (String)jsonFSDetails.get("provider");
                JSONObject userFSResponse = Util.convertToJson(jsonFSDetails.optString("fsresponse"));
                String serviceName = jsonFSDetails.optString("servicename");
                String serviceUrl = jsonFSDetails.optString("serviceurl");
                
                // For providers other than the platform's own, the service URL is revalidated
                // through FSConsumerUtil using the provider's IdentityProvider entry, the service
                // name and the tenant value "tid" from the provider response (empty when there is
                // no response).
                if(!provider.equalsIgnoreCase(AccountsConstants.IdentityProvider.ZOHO.name())) {
                	serviceUrl = FSConsumerUtil.validateAndGetAzureServiceUrl(AccountsConstants.IdentityProvider.valueOfString(provider+".zoho.com"), serviceUrl, serviceName, (userFSResponse!=null?userFSResponse.optString("tid"):""));
                }
                
                // The lower-cased provider name must equal an OAuthProvider constant name,
                // otherwise valueOf throws IllegalArgumentException and the generic error is sent.
                AccountsInternalConst.OAuthProvider oauthProvider = AccountsInternalConst.OAuthProvider.valueOf(provider.toLowerCase());
                FSConsumerInterface oAuthConsumerImpl = FSConsumerUtil.getFSConsumerImpl(oauthProvider);
                // The provider-specific consumer maps the raw provider response into a flat map
                // from which the "email" and "uid" entries are read.
                HashMap<String, String> details = (HashMap<String, String>)oAuthConsumerImpl.getDataMap(userFSResponse.toString());
                
                String emailId = details.get("email");
        		String openID = details.get("uid");
        		// The provider email identifies the existing account whose ZAID and ZUID are used
        		// for the checks and updates below.
        		email = OpenIDUtil.getEmail(emailId);
        		
        		boolean status = false;
        		if(uri.equals(cPath+"/u/verifyPassword")) 
        		{
        			// Password path: the submitted password is checked against the existing
        			// account found by email.
        			status = AuthUtil.verifyPassword(email.getParent().getZaid(), email.getZuid(), request.getParameter("password"));
        		}
        		else 
        		{
        			// Code path: the submitted code must equal the verification_code stored in the
        			// token data exactly, including case.
        			String verificationCode = (String)jsonFSDetails.get("verification_code");
        			status = verificationCode.equals(request.getParameter("code"));
        		}
        		
        		if(status)
        		{
        			/**
            		 * Add OpenID to db
                	 */
        			
        			AccountsConstants.IdentityProvider idpConstants = oauthProvider.getIDP();
        			
        			// The user variable is replaced with the account found by email, so everything
        			// after this acts on that account rather than on the session user.
        			user = IAMProxy.getInstance().getUserAPI().getUser(email.getEmailId());
        			// Links the provider's user id to the account, tagged with the provider's
        			// stored value, so later sign-ins through this provider resolve directly to
        			// it.
        			OpenIDUtil.addOpenId(user.getZaid(), String.valueOf(user.getZUID()), emailId, openID, idpConstants.dbValue());
        			
        			// Confirms the provider email on the account, since the password or code check
        			// has just proven ownership.
        			OpenIDUtil.checkAndConfirmEmail(email.getParent().getZaid(), email.getZuid(), emailId);
        			OpenIDUtil.getUserWithSubResource(email.getParent().getZaid(), email.getZuid());
        			
        			/**
                	 * Retrieve the digest and check whether some user has initiated invitation for this emailId and migrate to org
                	 */
        			
                    String digest = null;
                    // Invitation handling is best effort: any failure is only logged, so the
                    // sign-in still goes ahead.
                    try
                    {
                        digest = (String) jsonFSDetails.get("digest");
                        if (Util.isValid(digest))
                        {
                            // The digest is looked up only as an account-invitation digest; the
                            // user then joins that organization and the invitation is marked with
                            // status 1.
                            AccountsProto.Account.Digest digestObj = com.zoho.accounts.internal.util.Util.getDigest(digest,new Criteria(
                                Accounts.RESOURCE.DIGEST.DIGEST_TYPE,AccountsConstants.DigestType.ACCOUNT_INVITATION.dbValue()));
                            
                            OpenIDUtil.migrateUserToOrg(digestObj.getZid(), email.getZuid(), 0);
                            Accounts.getInvitationURI(digestObj.getZid(), emailId)
                                .PUT(AccountsProto.Account.Invitation.newBuilder().setInviteStatus(1).build());
                        }
                    }
                    catch (Exception e)
                    {
                        LOGGER.log(Level.WARNING, "ERROR while migrating user to org. Digest data : {0}", new Object[]{digest});
                        LOGGER.log(Level.WARNING, "Federated Signin Exception", e);
                    }
                    // Stored federated data is cleared only after the account updates, so a
                    // failure above still leaves it available for a retry.
                    FSConsumerUtil.clearDataFromDigest(request, response);

                    // Sign-in parameters come from the token data rather than the request,
                    // carrying the service name, the service URL (possibly revalidated above) and
                    // IAM_CID through the provider flow.
                    SignInParams params = new SignInParams();
    				params.setServiceName(serviceName);
    				params.setServiceUrl(serviceUrl);
    				params.setIAM_CID(jsonFSDetails.optString("IAM_CID"));
                    // The user is loaded again by ZUID so the sign-in uses the state written by
                    // the updates above.
                    User signinUser = Util.USERAPI.getUserFromZUID(user.getZuid());
                    // signinFromIDP writes the response itself, so the branch returns without
                    // adding a body.
                    SigninUtil.signinFromIDP(signinUser, params, request, response, idpConstants, AccountsConstants.UserOperation.SIGNIN);
                    return;
        		}
        		else
        		{
        			// A failed check answers with a JSON error whose message depends on which path
        			// was used: invalid password or invalid verification code.
        			response.getWriter().println(new JSONObject()
        					.put("status", "error")
        					.put("error_msg", uri.equals(cPath+"/u/verifyPassword") ? Util.getI18NMsg(request, "IAM.ERROR.INVALID_PASSWORD") : Util.getI18NMsg(request, "IAM.PHONE.INVALID.VERIFY.CODE"))
        					.toString());
                    return;
        		}
            }
            catch(Exception e)
            {
                // The nested try is needed because building the error JSON can itself throw
                // JSONException; in that case only a log line is written and the body stays empty.
                try
                {
                    LOGGER.log(Level.WARNING,"Federated Signin Exception : ERROR while confirming User", e);
                    response.getWriter().println(new JSONObject()
                    		.put("status", "error")
                    		.put("error_msg", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"))
                    		.toString());
                    return;
                }
                catch (JSONException e1)
                {
                    LOGGER.log(Level.WARNING,"Federated Signin Exception : ERROR while confirming User");
                    return;
                }
            }
        }
		else if(uri.equals(cPath+"/u/resendConfirmationMail")) // federated Sign in
		{
			// Sends the federated sign-in confirmation mail to the name and email given as
			// parameters, using the stored provider data.
			try
            {
			    JSONObject fsDetails = Util.getTempAuthTokenDataFromThreadLocal();
				FSConsumerUtil.sendConfirmationMail(request, response, request.getParameter("name"), request.getParameter("email"), fsDetails);
                // The success JSON is written only when sending did not throw; a JSONException is
                // only logged, leaving the response empty.
                response.getWriter().print(new JSONObject()
                		.put("status", "success")
                		.put("message", Util.getI18NMsg(request, "IAM.FEDERATED.SIGNIN.MAIL.SENT"))
                		.toString());
            }
            catch(JSONException e)
            {
                LOGGER.log(Level.WARNING,"Federated Signin Exception : ERROR while resending confirmation mail");
            }
            
		}
		else if (uri.equals(cPath+"/u/createFSAccount")) // Federated Signin
        {
		    // Creates an account from a stored federated sign-in response and forwards to the page
		    // chosen by FSConsumerUtil; any error forwards to /signin instead.
		    try 
			{
		    	JSONObject fsDetails = Util.getTempAuthTokenDataFromThreadLocal();
		    	// When no thread-local token data exists the details come from the "fsjson" state
		    	// value, which is removed right after reading so it is used once.
		    	if(fsDetails == null)
		    	{
		    		fsDetails = new JSONObject(DCLHandshakeAction.getFromState("fsjson"));
		    		DCLHandshakeAction.removeFromState("fsjson");
		    	}

		        // getString throws when the key is missing, so data without fsresponse or provider
		        // goes straight to the /signin forward.
		        String digestResponse = fsDetails.getString("fsresponse");
		    	String providerName  = fsDetails.getString("provider");
		    	String servicename = fsDetails.optString("servicename");
		    	String serviceurl = fsDetails.optString("serviceurl");
		    	Service service = null;
		    	String referrer = null;
		    	
		    	// Fills in missing service values: a name without a URL takes the service's web
		    	// URL (or the IAM URL if the service is unknown), a URL without a name takes the
		    	// IAM service name, and when both are missing both IAM defaults are used.
		    	if(IAMUtil.isValid(servicename) && !IAMUtil.isValid(serviceurl))
        		{
        			service = Util.SERVICEAPI.getService(servicename);
        			if(service != null)
        			{
        				serviceurl = service.getWebUrl();
        			}
        			else
        			{
        				serviceurl = Util.getIAMURL();
        			}
        		}
        		else if(!IAMUtil.isValid(servicename) && IAMUtil.isValid(serviceurl))
        		{
        			servicename = Util.getIAMServiceName();
        		}
        		else if(!IAMUtil.isValid(servicename) && !IAMUtil.isValid(serviceurl))
        		{
        			servicename = Util.getIAMServiceName();
        			serviceurl = Util.getIAMURL();
        		}
        		
        		// The service is looked up again with the final name so the referrer fallback
        		// below sees the service that will actually be used.
        		service = Util.SERVICEAPI.getService(servicename);
        		// The referrer is the domain of the service URL (or the IAM URL); if no domain can
        		// be taken from it, the service's web URL domain is tried and then the IAM URL
        		// domain.
        		String tmpRef = IAMUtil.getDomain(IAMUtil.isValid(serviceurl)?serviceurl:Util.getIAMURL());
        		if(IAMUtil.isValid(tmpRef))
        		{
        			referrer = tmpRef;
        		}
        		else if(service != null)//No Service URL, No Referrer in request. Try getting the URL from Service table
        		{
        			referrer = IAMUtil.getDomain(service.getWebUrl());
        		}
        		else
        		{
        			referrer = IAMUtil.getDomain(Util.getIAMURL());
        		}
		    	
            	if(digestResponse == null)
            	{
                    return;
            	}
            	// Same enum mapping as in the federated verify branch; an unknown provider name
            	// throws and ends in the /signin forward.
            	AccountsInternalConst.OAuthProvider oauthProvider = AccountsInternalConst.OAuthProvider.valueOf(providerName.toLowerCase());
            	FSConsumerInterface impl = FSConsumerUtil.getFSConsumerImpl(oauthProvider);
            	
            	String zaid=null;
            	String digest = null;
            	// An invitation digest supplies the organization ZAID the new account should join;
            	// without one the ZAID stays null.
            	digest = fsDetails.optString("digest");
            	if(Util.isValid(digest))
                {
                    AccountsProto.Account.Digest digestObj = com.zoho.accounts.internal.util.Util.getDigest(digest,new Criteria(
                            Accounts.RESOURCE.DIGEST.DIGEST_TYPE,AccountsConstants.DigestType.ACCOUNT_INVITATION.dbValue()));
                    zaid=digestObj.getZid();
                }
            	
            	boolean isNewUserParamNeeded = false;
            	// Any non-empty value of isNewUserParamNeeded turns the flag on; the text itself
            	// is not examined.
            	if(Util.isValid(fsDetails.optString("isNewUserParamNeeded")))
            	{
            		isNewUserParamNeeded = true;
            	}
            	
            	String load_ifr = fsDetails.optString("load_ifr");
			    if(Util.isValid(load_ifr))
			    {
			    	// Exposed as a request attribute so the page that is forwarded to can read it.
			    	request.setAttribute("load_ifr", load_ifr);
			    }
			    
            	// Creates the account and returns where to forward; on null nothing is forwarded
            	// here and the response is left as that call set it.
            	String returnUrl = FSConsumerUtil.createFederatedSigninAccountAndGetReturnUrl(zaid, request, response, digestResponse, servicename, serviceurl, referrer, impl, isNewUserParamNeeded);
            	if(returnUrl != null)
            	{
                    // Stored federated data is cleared only when a forward target exists, i.e.
                    // after the account was created.
                    FSConsumerUtil.clearDataFromDigest(request, response);
            		request.getRequestDispatcher(returnUrl).forward(request, response);
            	}
        	} catch (Exception e) {
        		// Z103 resource errors and parse or IO errors get an extra specific log line;
        		// every exception is then logged generally and forwarded to /signin.
        		if ((e instanceof ResourceException) && (((ResourceException) e).getErrorCodeObj()).equals(ResourceException.ResourceErrorCode.Z103)) {
        			LOGGER.log(Level.WARNING,"@@@@FEDERATED SIGNIN: Exception in Authenticating user. User Object is NULL",e);
        		}
        		if (e instanceof ParserConfigurationException || e instanceof SAXException || e instanceof IOException) {
        			LOGGER.log(Level.WARNING,"@@@@FEDERATED SIGNIN: Exception while parsing User's Data",e);
        		}
        		LOGGER.log(Level.WARNING,"@@@@FEDERATED SIGNIN: Exception in Authenticating user", e);
        		request.getRequestDispatcher("/signin").forward(request, response);
        		return;
        	}
        }
		else if(uri.equals(cPath+"/u/updateMobile")) // Mobile albie signup
		{
			String mobileNo = request.getParameter("mobile");
			String oldMobile = request.getParameter("oldmobile"); 
			String countryCode = request.getParameter("code");
			String updateSelected = request.getParameter("selectedupdate");
						
			try {
				// Limits how many unverified numbers a user can hold: with the default setting of
				// 3, a user who already has 3 unverified numbers is refused, unless this is a
				// screen-name update or an old number is being replaced.
				AccountsProto.Account.User.UserMobile [] unverifiedNo = PhoneUtil.getUserUnVerifiedNumber(user);
				if (!"screenname".equals(updateSelected) && !Util.isValid(oldMobile) && unverifiedNo!=null && unverifiedNo.length>=IAMUtil.getInt(AccountsConfiguration.getConfiguration("phone.block.unverified.addphone.count", "3"))){
					Util.setErrorResponse(response, Util.getI18NMsg(request, "IAM.MOBILE.LIMIT.EXCEEDED"));
					return;
				}
			} catch (ResourceException e1) {
				// A lookup failure is only logged, so the update continues without the limit
				// check.
				LOGGER.log(Level.WARNING,"ERROR while fetching unverified numbers of the user ",e1);
			}
			
			try {
				user = IAMUtil.getCurrentUser();
				AccountsInternalConst.MobileSMSUseCase usecase = null;
				String ticket = request.getParameter("user");
				AccountsProto.Account.User.AuthToken at = Util.getTempAuthTokenFromThreadLocal();
				// Use case choice: a signed-in user with a temporary auth token is in signup, one
				// without is adding a profile mobile, and with no user the ticket's user is an
				// unconfirmed account; with neither, the use case stays null.
				if(user != null)
				{
					if (at!=null) {
						usecase = AccountsInternalConst.MobileSMSUseCase.signup_update;
					} else {
						usecase = AccountsInternalConst.MobileSMSUseCase.profile_add_mobile;
					}
				}
				else if(ticket!=null)
				{
					usecase = AccountsInternalConst.MobileSMSUseCase.blockunconfirmed_update;
					user = Util.USERAPI.getTicketUser(ticket);
				}
				// The current mobile screen name, or an empty string when there is none, is
				// compared with the requested number below.
				UserEmail ue = user.getMobileScreenName();
                String mobileScreen = ue !=null ? ue.getEmailId():"";
                // When the requested number, formatted with the country's ISD code, equals the
                // current screen name outside the profile flow, the request is treated as a resend
                // and the update use case becomes its resend counterpart.
                if(mobileScreen.equals(UserPhone.formatToIAMMobile(SMSUtil.getISDCode(countryCode)+"",mobileNo)) && usecase!=AccountsInternalConst.MobileSMSUseCase.profile_add_mobile){//user give the same number  for resend
                	if (usecase == AccountsInternalConst.MobileSMSUseCase.blockunconfirmed_update) {
						usecase = AccountsInternalConst.MobileSMSUseCase.blockunconfirmed_resend;
					} else if (usecase == AccountsInternalConst.MobileSMSUseCase.signup_update) {
						usecase = AccountsInternalConst.MobileSMSUseCase.signup_resend;
					}
                	CSPersistenceAPIImpl.resendUserMobileVerification(user, new UserPhone(mobileScreen).getPhoneNumber(), usecase);
                	Util.setSuccessResponse(response, null, null);
                	return;
                }
                // The country code is normalized before validating the number against it, so
                // validation and formatting below use the same code.
                countryCode =  com.zoho.accounts.internal.util.Util.getValidCountryCode(request,countryCode);
				if("screenname".equals(updateSelected) || com.zoho.accounts.internal.util.Util.isValidPhoneNumber(mobileNo, countryCode))
				{                
					// An existing mobile record of this user is kept only when verified; its
					// stored country code then wins over the requested one, and an unverified
					// record is treated as absent.
					UserPhone up = ProtoToZliteUtil.toUserPhoneNumber((AccountsProto.Account.User.UserMobile) RestProtoUtil.GET(Accounts.getUserMobileURI(user.getZaid(), user.getZUID(), mobileNo)));
                    if(up != null && up.isVerified())
                    {
                    	countryCode = up.getCountryCode();
                    }
                    else
                    {
                    	up = null;
                    }
					// Making a number the screen name requires the user's password and an already
					// verified record; anything else is refused or thrown as an IAMException.
					if("screenname".equals(updateSelected))
					{
						String password = request.getParameter("passwd");
						boolean status = CSPersistenceAPIImpl.verifyPassword(user, password);
						if(!status){
							Util.setErrorResponse(response, Util.getI18NMsg(request, "IAM.ERROR.INVALID_PASSWORD"));
							return;
						}
                        if(up == null || !up.isVerified())
                        {
                            throw new IAMException("Invalid mobile '"+mobileNo+"'");
                        }
						TicketManager.clearCurrentUserCache();
						// The screen name is written with status 1, keyed by the current screen
						// name when there is one, otherwise by the new number itself.
						RestProtoUtil.POSTonPUT(Accounts.getMobileScreenNameURI(user.getZaid(), user.getZUID(), Util.isValid(mobileScreen) ? mobileScreen : up.getIAMFormatMobile()), 
								AccountsProto.Account.User.MobileScreenName.newBuilder().setMobileScreenName(up.getIAMFormatMobile()).setUserMobileStatus(1).build());
                        Util.clearCurrentUserCache(user);
					}
					
                    // The target screen-name text is the verified record's formatted number when
                    // one exists, otherwise the requested number formatted with the ISD code.
                    String string = up != null ? up.getIAMFormatMobile() : UserPhone.formatToIAMMobile(SMSUtil.getISDCode(countryCode)+"",mobileNo);
                    // Only when no update type was given and the number changes is the screen name
                    // rewritten as unverified (status 0), with skip_usermobile set on the request.
                    if(!Util.isValid(updateSelected) && !mobileScreen.equals(string))
                    {
                    	RestProtoUtil.PUT(Accounts.getMobileScreenNameURI(user.getZaid(), user.getZUID(), mobileScreen).addAttribute("skip_usermobile", "true"),
                                AccountsProto.Account.User.MobileScreenName.newBuilder().setMobileScreenName(string).setUserMobileStatus(0).build());
                        
                        Util.clearCurrentUserCache(user);
                    }
                    
					// A null or "usermobile" update type also stores the number as a user mobile
					// and starts verification by SMS.
					if(updateSelected == null || (Util.isValid(updateSelected) && updateSelected.equals("usermobile")))
                    {
                        if(up != null && up.isVerified())
                        {
                            // A verified number already on the account is refused, with one
                            // message when it is not in recovery mode and another when it is.
                            if(up.getMode() != AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER.getValue())
                            {
                                Util.setErrorResponse(response, Util.getI18NMsg(request, "IAM.MOBILE.ALREADY.EXIST.RECOVERY"));
                                return;
                            }    
                            else 
                            {
                                Util.setErrorResponse(response, Util.getI18NMsg(request, "IAM.PHONE.MOBILE.ALREADY.EXIST"));
                                return;
                            }
                        }
                        else
                        {
                            try
                            {
                            	// The number with its dialing code is checked for spam under the
                            	// tfa_setup use case and the caller's address; a block is answered
                            	// as a failure JSON with the SMS error message.
                            	String mobile = Util.getPhoneNumberWithDailingCode(mobileNo, countryCode);
                                SMSQueue.checkSpamStatus(mobile, String.valueOf(user.getZUID()), user.getZaid(), AccountsInternalConst.MobileSMSUseCase.tfa_setup, countryCode,request.getRemoteAddr());
                            }
                            catch(IAMException e){
                                response.getWriter().print(new JSONObject()
                                		.put("status", "failure")
                                		.put("message", SMSUtil.getErrorMessage(request, e.getErrorCodeObj().getErrorCode()))
                                		.toString());
                                return;
                            }
                            // Signup and unconfirmed-account updates store the number in recovery
                            // mode; other use cases use the default mode of updateUserMobile.
                            if(usecase == AccountsInternalConst.MobileSMSUseCase.blockunconfirmed_update || usecase == AccountsInternalConst.MobileSMSUseCase.signup_update)
                            {
                                CSPersistenceAPIImpl.updateUserMobile(user, countryCode, mobileNo, SMS.SMSType.verification_sms.getIntegerValue(), AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER.getValue(), usecase);
                            }
                            else
                            {
                                CSPersistenceAPIImpl.updateUserMobile(user, countryCode, mobileNo, SMS.SMSType.verification_sms.getIntegerValue(), usecase);
                            }
                        }
                    }
					
					// The previous number is removed only when the new number is not the current
					// screen name and differs from the old one, so a resend of the same number
					// never deletes it.
					oldMobile = new UserPhone(oldMobile).getPhoneNumber();
					if (!UserPhone.formatToIAMMobile(SMSUtil.getISDCode(countryCode) + "", mobileNo).equals(mobileScreen) && Util.isValid(oldMobile) && !oldMobile.equals(mobileNo)) {
						RestProtoUtil.DELETE(Accounts.getUserMobileURI(user.getZaid(), user.getZUID(), oldMobile));
                    }
					Util.setSuccessResponse(response, null, null);
				}
				else{
                    Util.setErrorResponse(response, Util.getI18NMsg(request, "IAM.MOBILE.ENTER.INVALID.MOBILE"));
				}
        
			} catch (Exception e) {
				// IAMException codes map to specific messages: U118, Z112 and the Z102 error code
				// mean the number already exists, U129 means the mapping limit was reached, and
				// AS101 means spam restriction; everything else gets the generic Z101 message.
				if (e instanceof IAMException) {
					if(IAMException.IAMErrorCode.U118.equals (((IAMException) e).getErrorCodeObj()) || (ResourceException.ResourceErrorCode.Z102.getErrorCode()).equals(((IAMException) e).getErrorCodeObj().getErrorCode()) || IAMException.IAMErrorCode.Z112.equals (((IAMException) e).getErrorCodeObj())) {
						LOGGER.log(Level.WARNING,"@@@@Mobile No already exists. MobileNo:"+mobileNo,e);
						Util.setErrorResponse(response, Util.getI18NMsg(request, "IAM.ERROR.PHONENUMBER.MOBILE.ALREADY.EXISTS"));
						return;
					}
					if(IAMException.IAMErrorCode.U129.equals (((IAMException) e).getErrorCodeObj()))
					{
						Util.setErrorResponse(response, Util.getI18NMsg(request, "IAM.MOBILE.MAX.LINK.EXCEEDED",(String)AccountsConfiguration.MOBILE_MAP_COUNT_LIMIT.getValue()));
						return;
					}
					if(IAMException.IAMErrorCode.AS101.equals (((IAMException) e).getErrorCodeObj()))
                    {
                        Util.setErrorResponse(response, Util.getI18NMsg(request, "IAM.ERROR.SPAM.MOBILE.RESTRICTED"));
                        return;
                    }
				}
                Util.setErrorResponse(response, Util.getI18NMsg(request, "IAM.ERROR.CODE.Z101"));
				LOGGER.log(Level.WARNING,"@@@@Exception while updating mobile for the user. MobileNo:"+mobileNo,e);
				return;
			}
		}

		else if(uri.equals(cPath+"/u/resendCode")) //Mobile albie signp
		{
	        // Resends the verification SMS to the number behind the user's mobile screen name,
	        // choosing the resend use case the same way as the update branch.
	        try {
				user = IAMUtil.getCurrentUser();
				AccountsInternalConst.MobileSMSUseCase mobileUseCase = null;
				AccountsProto.Account.User.AuthToken at = Util.getTempAuthTokenFromThreadLocal();
				String ticket = request.getParameter("user");
				// A signed-in user with a temporary auth token resends for signup, one without
				// resends for a profile mobile, and with no user a ticket selects an unconfirmed
				// account.
				if(user != null)
				{
					if (at!=null) {
						mobileUseCase = AccountsInternalConst.MobileSMSUseCase.signup_resend;
					} else {
						mobileUseCase = AccountsInternalConst.MobileSMSUseCase.profile_add_mobile_resend;
					}
				}
				else if(ticket!=null)
				{
					mobileUseCase = AccountsInternalConst.MobileSMSUseCase.blockunconfirmed_resend;
					user = Util.USERAPI.getTicketUser(ticket);
				}
				
				// With neither a signed-in user nor a ticket there is no account to send to, so a
				// generic error is returned.
				if(user == null) {
                	LOGGER.log(Level.WARNING,"user is null.");
                    Util.setErrorResponse(response, Util.getI18NMsg(request, "IAM.ERROR.CODE.Z101"));
	        		return;
	        	}
                // The number comes from the screen name, so a user without a mobile screen name
                // throws here and gets the generic error from the catch.
                CSPersistenceAPIImpl.resendUserMobileVerification(user, new UserPhone(user.getMobileScreenName().getEmailId()).getPhoneNumber(), mobileUseCase);
                Util.setSuccessResponse(response, null, Util.getI18NMsg(request, "IAM.RECOVERY.CODE.SENT"));
	        } catch (Exception e) {
	        	LOGGER.log(Level.WARNING,"@@@@FEDERATED SIGNIN: Exception in resending verification code to the user: "+user,e);
                Util.setErrorResponse(response, Util.getI18NMsg(request, "IAM.ERROR.CODE.Z101"));
	        	return;
	        }
		}
		else if(uri.equals(cPath+"/u/verifyotp")) // Mobile Albie signup
		{
			// Checks the SMS code for a mobile number; for signup or unconfirmed accounts it then
			// marks the screen name verified and signs in or redirects, while the profile flow
			// just answers success.
			try
			{
				String ticket = request.getParameter("user");
				// A ticket parameter takes precedence over the signed-in user.
				if(ticket!=null) {
					user = Util.USERAPI.getTicketUser(ticket);
				}
				else{
					user = IAMUtil.getCurrentUser();
				}
				// True for signup (temporary auth token present) or an unconfirmed account (ticket
				// present); false means the profile flow.
				boolean mobileSignupOrBlockUnconfirmed = Util.getTempAuthTokenFromThreadLocal() != null || ticket != null;

				String verificationCode = request.getParameter("otpcode");
				String mobileNo = request.getParameter("mobile");
				boolean isVerified = false;
	        	UserEmail ue = user.getMobileScreenName();
	        	String  mobileScreen = ue!=null ? ue.getEmailId() : "" ; 
	            if(user != null && Util.isValid(verificationCode))
	            {
	                // The code is checked against the mobile parameter when given, otherwise
	                // against the number behind the current screen name.
	                isVerified = CSPersistenceAPIImpl.verifyUserMobile(user,verificationCode,Util.isValid(mobileNo) ? mobileNo : new UserPhone(mobileScreen).getPhoneNumber(),false);
	            }
	            if(!isVerified)
	            {
                    Util.setErrorResponse(response, Util.getI18NMsg(request, "IAM.PHONE.INVALID.VERIFY.CODE"));
	        		return;
	        	}
	            String serviceUrl = request.getParameter("serviceurl");
        		String serviceName = request.getParameter("servicename");
                try
	        	{
	        		// Called on every successful verification, before the signup-only updates.
	        		Util.changeCountrySignupCount(request,false );
	        		// Marks the mobile screen name verified (status 1), clears the cached user and
	        		// queues a signup-success audit entry with the service id, or -1 for an
	        		// unknown service.
	        		if(mobileSignupOrBlockUnconfirmed){
	        			RestProtoUtil.PUT(Accounts.getMobileScreenNameURI(user.getZaid(), user.getZUID(), mobileScreen), AccountsProto.Account.User.MobileScreenName.newBuilder().setUserMobileStatus(1).build());
		        		Util.clearCurrentUserCache(user);
		        		Service service = Util.SERVICEAPI.getService(serviceName);
		        		UserAuditTaskRunnableUpdater.enQ(1, user.getZUID(), mobileScreen, System.currentTimeMillis(), AccountsConstants.AuditOperation.MOB_SIGNUP_SUC.dbValue(), request.getRemoteAddr(), serviceUrl, (service!= null)?service.getServiceId():-1,Util.getUserAgentForSignin(request),"-1");
	        		}
	        	}
	        	catch(Exception ex)
	        	{
	        		// Failures here are only logged, with the account age in whole minutes (for
	        		// example 150000 ms since registration logs as 2 minutes), so verification
	        		// still counts as done.
	        		LOGGER.log(Level.WARNING,"@@@@Exception while updating screenname. User registered "+TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis()-user.getRegisteredTime())+"minutes ago.",ex);
	        	}
	        	
	        	try
                {
                    // The account's ID-based address at the mail domain is marked verified when
                    // its record exists and is still unverified; failures are only logged.
                    String zohoId = user.getZohoID();
                    if (zohoId != null)
                    {
                        String zohoEmail = user.getZohoID() + "@" + IAMProxy.getMailDomain();
                        AccountsProto.Account.User.UserEmail email = (AccountsProto.Account.User.UserEmail) RestProtoUtil.GET(Accounts.getUserEmailURI(user.getZaid(), user.getZUID(), zohoEmail));
                        if (email != null && !email.getIsVerified())
                        {
                            RestProtoUtil.PUT(Accounts.getUserEmailURI(user.getZaid(), user.getZUID(), zohoEmail),
                                AccountsProto.Account.User.UserEmail.newBuilder().setIsVerified(true).build());
                        }
                    }
                }
                catch (Exception ex)
                {
                    LOGGER.log(Level.WARNING,"@@@@Exception while updating screenname. User registered "+TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis()-user.getRegisteredTime())+"minutes ago.",ex);
                }
	        	// The profile flow ends here with a plain success reply.
	        	if(!mobileSignupOrBlockUnconfirmed){
	        		Util.setSuccessResponse(response, null, null);
	        		return;
	        	}
	        	JSONObject jobj = Util.getTempAuthTokenDataFromThreadLocal();
				if(Util.isValid(jobj))
				{
					// With temporary token data present, the sign-in mode is recorded as a
					// password signup and the "ms" temporary token is cleared so it cannot be
					// reused.
					SigninUtil.setModeofSigninAttribute(SigninUtil.toModeofSigninString(null,AccountsConstants.UserOperation.SIGNUP.getValue(),AccountsConstants.SignInPrimaryModes.PASSWORD.getPrimaryMode()), new int[0]);
					Util.clearTempToken(request, response, AccountsConstants.TokenType.ms);
				}
	        	if(ticket!=null){
	        		// An unconfirmed account is sent to the confirmation page; with both values
	        		// the URL ends like confirmedUserSuccessPage.jsp?&servicename=X&serviceurl=Y,
	        		// each value URL-encoded.
	        		String redirectUrl = Util.getIAMURL()+"/ui/unauth/confirmedUserSuccessPage.jsp?";
	        		redirectUrl = Util.isValid(serviceName)? (redirectUrl+"&servicename="+Util.encode(serviceName)) :redirectUrl  ;
	        		redirectUrl = Util.isValid(serviceUrl)? (redirectUrl+"&serviceurl="+Util.encode(serviceUrl)):redirectUrl  ;
	        		Util.setSuccessResponse(response, redirectUrl, null);
	        	}
	        	else
	        	{
	        		// Signup creates a session; a success with a redirect URI is written only when
	        		// the result holds redirect_uri.
	        		JSONObject json = SigninUtil.handleSessionGeneration(user,new SignInParams(request), request,new IAMResponse(response));
                    if(json != null && json.has("redirect_uri")){
                    	Util.setSuccessResponse(response, json.getString("redirect_uri"), null);
                    }
	        	}
	        	return;
				
			}catch(Exception e){
				LOGGER.log(Level.WARNING, "@@@@Exception while manipulating json during mobile signup", e);
                Util.setErrorResponse(response, Util.getI18NMsg(request, "IAM.ERROR.CODE.Z101"));
				return;
			}
        	
		}
		else if(uri.equals(cPath+"/u/profileconfigureMobile"))
		{
			// Profile flow for adding a mobile number after checking the password: new numbers get
			// a record and an SMS code, and a recently created verified number becomes the screen
			// name directly.
			String mobileNo = request.getParameter("mobile");
			String password = request.getParameter("passwd");
			String countryCode  = request.getParameter("countrycode");
			boolean prev = false;
			// The number's format and the password are checked before any lookup, and each failure
			// returns its own message.
			if(!Util.isValidPhone(mobileNo)){
                Util.setErrorResponse(response, Util.getI18NMsg(request, "IAM.MOBILE.ENTER.INVALID.MOBILE"));
				return;
			}
			boolean status = CSPersistenceAPIImpl.verifyPassword(user, password);
			if(!status){
                Util.setErrorResponse(response, Util.getI18NMsg(request, "IAM.ERROR.INVALID_PASSWORD"));
				return;
			}
			try
			{
			    AccountsProto.Account.User.UserMobile um = null;
                try
                {
					um = (AccountsProto.Account.User.UserMobile) RestProtoUtil.GET(Accounts.getUserMobileURI(user.getZaid(), user.getZUID(), mobileNo));
                    // The owner lookup uses the stored country code when the record is verified,
                    // otherwise the requested one; a number owned by a different ZUID is refused.
                    User muser = Util.USERAPI.getUser(UserPhone.formatToIAMMobile(SMSUtil.getISDCode(um != null && um.getIsVerified() ? um.getCountryCode() : countryCode)+"", mobileNo));
                    if(muser != null && user.getZUID() != muser.getZUID())
                    {
                        Util.setErrorResponse(response, Util.getI18NMsg(request, "IAM.PHONE.MOBILE.ALREADY.EXIST"));//zuid is of someone
                        return;
                    }
					// prev marks a number this user has already verified; such numbers skip the
					// format and mapping-limit checks.
					if(um != null && um.getIsVerified())
					{
						prev = true;
					}
					else
					{
						// An unverified or new number must be valid for the upper-cased country
						// code; a new record or a changed country code is also checked against the
						// configured limit of accounts per number.
						if (!PhoneUtil.isValidNumber(mobileNo, countryCode.toUpperCase())) {
							Util.setErrorResponse(response, Util.getI18NMsg(request, "IAM.MOBILE.ENTER.INVALID.MOBILE"));
							return;
						} else if (um == null || !um.getCountryCode().equals(countryCode)) 
						{
							SystemResourceProto.MobileCount mc = SystemResource.getMobileCountURI(UserPhone.formatToIAMMobile(SMSUtil.getISDCode(countryCode)+"",mobileNo)).GET();
							// The check is "count >= limit", so with a limit of 5 a number already
							// linked 5 times is refused.
							if(mc!=null && mc.getCount()>=IAMUtil.getInt((String)AccountsConfiguration.MOBILE_MAP_COUNT_LIMIT.getValue())){
                                Util.setErrorResponse(response, Util.getI18NMsg(request, "IAM.MOBILE.MAX.LINK.EXCEEDED",(String)AccountsConfiguration.MOBILE_MAP_COUNT_LIMIT.getValue()));
                                return;
                            }
						}
					}
					// Only a brand-new number counts against the unverified-numbers limit, which
					// defaults to 3.
					if(!prev && um == null)
					{
						AccountsProto.Account.User.UserMobile [] unVerifiedNo = PhoneUtil.getUserUnVerifiedNumber(user);
						if (unVerifiedNo!=null && unVerifiedNo.length>=IAMUtil.getInt(AccountsConfiguration.getConfiguration("phone.block.unverified.addphone.count", "3"))){
			                Util.setErrorResponse(response, Util.getI18NMsg(request, "IAM.MOBILE.LIMIT.EXCEEDED"));
							return;
						}
					}
			    } catch (Exception e1) {
					// Any failure in these checks is reported as an invalid mobile number.
					LOGGER.log(Level.WARNING,"ERROR WHILE parsing mobile number ::: "+mobileNo+" in profile configure Mobile page::::"+e1,e1);
                    Util.setErrorResponse(response, Util.getI18NMsg(request, "IAM.MOBILE.ENTER.INVALID.MOBILE"));
					return;
				}
				if(!prev)
				{
				    if(um == null)
				    {
                    	// A new number is validated, stored unverified in recovery mode with code
                    	// "0", then read back so the stored record is what the code is sent for.
                    	MobileNoValidator mnv = new MobileNoValidator(countryCode,mobileNo ,AccountsInternalConst.MobileSMSUseCase.add_mobile_screen_name,request,user);
                        mnv.validateMobile();
                        AccountsProto.Account.User.UserMobile.Builder mob= AccountsProto.Account.User.UserMobile.newBuilder()
                        .setCountryCode(countryCode).setMobile(mobileNo).setVerifyType(SMS.SMSType.verification_sms.getIntegerValue())
                        .setMode(AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER.getValue())
                        .setIsPrimary(false).setIsVerified(false).setVerificationCode("0");
                        Accounts.getUserMobileURI(user.getZaid(), user.getZUID(), mobileNo).POST(mob.build());
                        um = (AccountsProto.Account.User.UserMobile) RestProtoUtil.GET(Accounts.getUserMobileURI(user.getZaid(), user.getZUID(), mobileNo));
				    }
                    else if(!um.getCountryCode().equals(countryCode))
                    {
                        AccountsProto.Account.User.UserMobile.Builder mob= AccountsProto.Account.User.UserMobile.newBuilder()
                        .setCountryCode(countryCode).setIsVerified(false);
                        Accounts.getUserMobileURI(user.getZaid(), user.getZUID(), mobileNo).PUT(mob.build());
                    }
				}
				else{//previously verified number, we do care only if exceeds some days.
					// A verified number created within the configured days (default 30, i.e. 30 x
					// 86400000 = 2592000000 ms) becomes the screen name without a new SMS; older
					// ones fall through to sending a code.
					if(System.currentTimeMillis() <= IAMUtil.getInt(AccountsConfiguration.getConfiguration("exclude.mobile.verify.days", "30"))*(24*3600*1000L)+um.getCreatedTime())
					{
						// The screen-name record is keyed by the oumobile parameter when given,
						// otherwise by the number's own formatted form, and is set as verified
						// (status 1).
						RestProtoUtil.POSTonPUT(Accounts.getMobileScreenNameURI(user.getZaid(), user.getZUID(), (request.getParameter("oumobile")!=null) ? request.getParameter("oumobile") : ProtoToZliteUtil.toUserPhoneNumber(um).getIAMFormatMobile()), 
								AccountsProto.Account.User.MobileScreenName.newBuilder().setMobileScreenName(ProtoToZliteUtil.toUserPhoneNumber(um).getIAMFormatMobile()).setUserMobileStatus(1).build());
                        // "finish" tells the caller no code was sent, while "vercode" below means
                        // a code is on its way.
                        Util.setSuccessResponse(response, null, "finish");
						return;
					}
				}
				CSPersistenceAPIImpl.sendVerificationCode(request,user, um);
                Util.setSuccessResponse(response, null, "vercode");
				return;
			
			} catch (Exception e) {
				LOGGER.log(Level.WARNING,"ERROR WHILE setting mobile number ::: "+mobileNo+" as login name::::"+e,e);
				// A spam restriction (AS101) gets its own message; every other error gets the
				// generic one.
				if(e instanceof IAMException && ((IAMException)e).getErrorCodeObj() == IAMException.IAMErrorCode.AS101) {
					Util.setErrorResponse(response, Util.getI18NMsg(request, "IAM.ERROR.SPAM.MOBILE.RESTRICTED"));
					return;
				}
                Util.setErrorResponse(response, Util.getI18NMsg(request, "IAM.ERROR.CODE.Z101"));
				return;
			}
		}
		
		
		else if(uri.equals(cPath+"/u/profileverifyMobile"))
		{
			
			// Checks the profile SMS code for a number and, on success, removes the replaced old
			// screen name and its mobile record.
			String verificationCode = request.getParameter("otpcode");
			String mobileNo = request.getParameter("mobileno");
			boolean isVerified = false;
			
			if(Util.isValid(verificationCode) && Util.isValidPhone(mobileNo))
			{
				try
				{
					// The ms parameter defaults to true when missing or unparsable, so the
					// attribute is set unless the caller explicitly passes a false value.
					if(com.zoho.accounts.internal.util.Util.getBoolean(request.getParameter("ms"), true)){
						request.setAttribute("ms", "true");
					}
					isVerified = CSPersistenceAPIImpl.verifyUserVerification(user, mobileNo, verificationCode,request);
	                if(isVerified)
	                {
	                	UserPhone up = CSPersistenceAPIImpl.getUserPhone(user.getZUID(), mobileNo);
						// When oumobile names a different number than the one just verified, both
						// its screen-name record and its mobile record are deleted.
						if(Util.isValid(request.getParameter("oumobile"))){
							if(!request.getParameter("oumobile").equals(up.getIAMFormatMobile())){
								Accounts.getMobileScreenNameURI(user.getZaid(), user.getZUID(), request.getParameter("oumobile")).DELETE();
								Accounts.getUserMobileURI(user.getZaid(), user.getZUID(), new UserPhone(request.getParameter("oumobile")).getPhoneNumber()).DELETE();
							}
						}
                        Util.setSuccessResponse(response, null, null);
	                    // The success reply is written before the cached user is cleared.
	                    Util.clearCurrentUserCache(user);
						return;
	                }
				}
	            catch(Exception e)
	            {
	                // Same "number already exists" codes as in the update branch; all other
	                // exceptions get the generic message.
	                if(e instanceof IAMException && ((IAMException.IAMErrorCode.U118.equals (((IAMException) e).getErrorCodeObj())) || (ResourceException.ResourceErrorCode.Z102.getErrorCode()).equals(((IAMException) e).getErrorCodeObj().getErrorCode()) || IAMException.IAMErrorCode.Z112.equals (((IAMException) e).getErrorCodeObj())))
	                {
	                    LOGGER.log(Level.WARNING,"@@@@Mobile No already exists.",e);
	                    Util.setErrorResponse(response, Util.getI18NMsg(request, "IAM.ERROR.PHONENUMBER.MOBILE.ALREADY.EXISTS"));
	                    return;
	                }
	                LOGGER.log(Level.WARNING,"Exception while verifying mobile number in configure mobile page :::",e);
                    Util.setErrorResponse(response, Util.getI18NMsg(request, "IAM.ERROR.CODE.Z101"));
	                return;
	            }
			}
			
			// Reached when the input was missing or invalid or the code did not match, and answers
			// with an invalid-code message.
			if(!isVerified) {
                Util.setErrorResponse(response, Util.getI18NMsg(request, "IAM.PHONE.INVALID.VERIFY.CODE"));
				return;
			}
			
		}
		else if(uri.equals(cPath+"/u/profileresendMobile"))
		{
			
			// Sends the profile verification code again for a number stored on the user's account.
			String mobileNo = request.getParameter("mobileno");
			if(Util.isValid(mobileNo))
			{
				try {
                    AccountsProto.Account.User.UserMobile um = Accounts.getUserMobileURI(user.getZaid(), user.getZUID()+"", mobileNo).GET();
					// Success is reported only when sendVerificationCode returns true; a false
					// result or an exception falls through to the generic error.
					if(CSPersistenceAPIImpl.sendVerificationCode(request,user, um))
	                {
                        Util.setSuccessResponse(response, null, Util.getI18NMsg(request, "IAM.RECOVERY.CODE.SENT"));
	                    return;
	                }
				} catch (Exception e) {
					LOGGER.log(Level.WARNING,"Exception while resend mobile number in configure mobile page :::",e);
				}
			}
			
            Util.setErrorResponse(response, Util.getI18NMsg(request, "IAM.ERROR.CODE.Z101"));
			return;
			
		}
	}
	
	/**
	 * Creates an account for an existing user on a named service and writes a plain-text
	 * RESULT/CAUSE reply; the username is taken from the first present of username, LOGIN_ID,
	 * EMAIL_ID and email, and the service from servicename or SERVICE_NAME. The checks run in
	 * order and the first failure decides the cause, for example an unknown service gives
	 * RESULT=FALSE and CAUSE=NO_SUCH_SERVICE on two lines. An IAMException puts its message into
	 * the cause, while any other exception propagates to the caller without a reply.
	 */
	public static void handleUserAccount(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
        java.lang.String username = request.getParameter("username");
        username = (username == null) ? request.getParameter("LOGIN_ID") : username;
        username = (username == null) ? request.getParameter("EMAIL_ID") : username;
        username = (username == null) ? request.getParameter("email") : username;
        java.lang.String servicename = request.getParameter("servicename");
        servicename = (servicename == null) ? request.getParameter("SERVICE_NAME") : servicename;
        java.lang.String cause = null;
		try
		{
			Service service = null;
			User user = null;
            // Read-only mode is checked before the inputs, so it wins even when parameters are
            // missing.
            if(Util.isReadOnlyMode())
            {
                cause = "RESULT=FALSE\nCAUSE=WRITE_OPERATION_NOT_ALLOWED";
            }
            else if(servicename == null || username == null)
			{
				cause = "RESULT=FALSE\nCAUSE=INSUFFICIENT_INPUT";
			}
			else if( (service = Util.SERVICEAPI.getService(servicename)) == null )
			{
				cause = "RESULT=FALSE\nCAUSE=NO_SUCH_SERVICE";
			}
			else if((user = Util.USERAPI.getUser(username)) == null)
			{
				cause = "RESULT=FALSE\nCAUSE=NO_SUCH_EMAIL";
			}
			else if(!Util.USERAPI.createAccount(user.getZUID(),service.getServiceId()))
			{
				cause = "RESULT=FALSE\nCAUSE=ACCOUNT_CREATION_FAILED";
			}
			else
			{
				cause = "RESULT=TRUE";
			}
		}
		catch(IAMException ex)
		{
			// The exception message becomes the cause text, so callers get the service's own error
			// wording.
			cause = "RESULT=FALSE\nCAUSE="+ex.getMessage();
		}
		LOGGER.log(Level.INFO, "The user account creation result is {0}",cause);
		// Plain text is used because callers parse the RESULT and CAUSE lines.
		response.setContentType("text/plain");
		response.getWriter().println(cause);
	}
}
