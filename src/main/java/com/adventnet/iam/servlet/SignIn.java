/*
 * Runs the sign-in servlet: GET on the sign-in paths either renders a login page or reuses an
 * already signed-in user, and POST checks CSRF, resolves the user, routes SAML and
 * other-data-centre users elsewhere, applies HIP and brute-force checks, then authenticates.
 * authenticateUser is the shared gate: it returns a failure cause string, or null after
 * sendSuccessResponse has already written the response and set cookies. Failures go to
 * sendFailedResponse, which audits them, picks a localized message and may demand a captcha. Most
 * responses are JavaScript calls such as showsuccess, switchto or showmsg printed for a script on
 * the page. Steps share state through request attributes (iam.user, signinfwd, remember.cookie,
 * captcha.verify, mode.of.signin), the session and DCLHandshakeAction state.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.Service;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.ServiceOrgMember;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAccount;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.internal.BruteForceController;
import com.adventnet.iam.internal.DosControllerUtil;
import com.adventnet.iam.internal.UserAuditTaskRunnableUpdater;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.internal.audit.AuditSubscriber;
import com.adventnet.iam.security.SecurityFilter;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UserAgent;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.CrossDomainUtil;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.actions.unauth.DCLHandshakeAction;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.handler.GeoDCHandler;
import com.zoho.accounts.internal.AuthenticationParams;
import com.zoho.accounts.internal.Authenticator;
import com.zoho.accounts.internal.announcement.Announcement;
import com.zoho.accounts.internal.fs.FSConsumerInterface;
import com.zoho.accounts.internal.fs.FSConsumerUtil;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.ProtoUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.ResourceException;
import com.zoho.resource.util.ThreadLocalObjects;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/*
 *	Action Mapping -
 *	/signin - UI - Sign In page
 *	/signin/auth - POST - Actual sign in
 *	/signin/login - GET - Login page
 */
public class SignIn extends HttpServlet
{
	private static final long serialVersionUID = 5387177899388334158L;
    static final Logger LOGGER = Logger.getLogger(SignIn.class.getName());
	/**
	 * Set once in init; used to forward to the JSP views and passed into authenticateUser for the
	 * success path.
	 */
	ServletContext context = null;
	/**
	 * Cookie holding a per-browser tracking value; setSignInTrackCookie creates it and failure and
	 * blocked-sign-in audits read it back, so a failed attempt is audited only after it exists.
	 */
	public static final String SIGNIN_TRACK_COOKIE = "stk";
	/**
	 * Request parameter carrying the cross-data-centre CSRF token; when present, doPost validates
	 * it instead of the normal CSRF cookie, and it is stripped from the parameters copied into the
	 * cross-DC authorize URL.
	 */
	public static final String DCLCSRF_PARAM_NAME= "iamdccsrf";
	public static final String DCSRC_PARAM_NAME = "dsrc";
	/**
	 * Key shared by BruteForceController.getAction in doPost and BruteForceController.increment in
	 * sendFailedResponse; both must use the same key so failures counted by one are seen by the
	 * other.
	 */
	public static final String BFC_USE_CASE  = "signin";

	@Override
	public void init(ServletConfig config) throws ServletException 
	{
		super.init(config);
		context = config.getServletContext();
	}
	
    /**
     * Dispatches on the path relative to the context path: the three public entry paths either
     * sign in an existing user or forward internally to /signin/login, and that second path
     * renders one of three JSPs.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
    	response.setCharacterEncoding("UTF-8");
		response.setContentType("text/html;charset=UTF-8");
		// Clears any service URL left in the session by an earlier sign-in that was sent to
		// authorize.jsp, so it is not reused for this request.
		request.getSession().removeAttribute("thirdparty.serviceurl");
		// Strips the context path, e.g. context "/accounts" with URI "/accounts/signin" gives
		// "/signin".
		String requestUri = request.getRequestURI().substring(request.getContextPath().length());

		if("/signin".equals(requestUri) || "/login".equals(requestUri) || "/onelogin".equals(requestUri))
		{
			if(request.getParameter("client_auth") != null)
			{
				String queryParam = request.getQueryString();
				// Redirects client-auth requests to /clogin keeping the whole query, e.g.
				// "client_auth=1&a=b" becomes "/clogin?client_auth=1&a=b"; with no query the
				// target is plain "/clogin".
				String clientRedirectURL = Util.isValid(queryParam) ? "/clogin?"+queryParam : "/clogin";
				response.sendRedirect(clientRedirectURL);
				return;
			}
			
			User user = null;
			// signinfwd is set by code that forwards here after it has resolved the user into the
			// iam.user attribute; doPost also hands such requests to this method. Otherwise the
			// current session's user is used.
			boolean signInFwd = "true".equals(request.getAttribute("signinfwd"));
			if(signInFwd && request.getAttribute("iam.user") != null)
			{
				user =  (User) request.getAttribute("iam.user");
			}
			else
			{
				user = IAMUtil.getCurrentUser();
			}

			//Showing the login moved banner, if "remove.iam.old.login" config is set to true
			if(user != null && "/login".equals(requestUri) && "true".equals(AccountsConfiguration.getConfiguration("remove.iam.old.login", "false")))
			{
				String serviceName = Util.isValid(request.getParameter("servicename")) ? request.getParameter("servicename") : Util.getIAMServiceName();
				AppConfiguration app = AppConfiguration.getInstance(serviceName);
				AppResourceProto.App.Configuration iamLoginRedirectFlag = app.getConfiguration("use.iam.login");
				// The service counts as new only when the use.iam.login configuration exists and
				// its value is exactly "true"; a missing entry leaves the ordinary flow.
				boolean isNewService = iamLoginRedirectFlag == null ? false : "true".equals(iamLoginRedirectFlag.getConfigValue()) ?  true : false;
				if(isNewService)
				{
					context.getRequestDispatcher("/ui/unauth/login_moved_banner.jsp").forward(request, response);
					return;
				}
			}

			if(user == null)
			{
				// Anonymous visitors get the login page; REQUEST_URI tells the /signin/login
				// branch which JSP to render.
				request.setAttribute("REQUEST_URI", requestUri);
				request.getRequestDispatcher("/signin/login").forward(request, response);
				return;
			}
			
			String servicename = request.getParameter("servicename");
			String serviceurl = request.getParameter("serviceurl");
			serviceurl = Util.getBackToURL(servicename, serviceurl);
			// The back-to URL is resolved from the service and then rewritten for the current
			// data-centre location before it is used for redirects.
			serviceurl = DCLUtil.transformUrl(serviceurl, servicename, DCLUtil.getPresentLocation(), false);
			
			// ajax is false and password null, so authenticateUser skips the password check and,
			// unless signinfwd is set, reuses the remembered session length from the _imtrem
			// cookie. A null cause means the success response is already written.
			String cause = authenticateUser(request, response, user, null, false, servicename, serviceurl, context);
			if(cause != null)
			{
				if ("UNAUTHORIZED_ORG_NETWORK_ACCESS".equals(cause))
				{
					String url = "/policyerror";
					boolean serviceSecureMode = IAMUtil.isSecure(user != null ? user.getZOID():-1L,serviceurl);
					// The back-to link is upgraded to HTTPS when that URL is in secure mode for
					// the user's org.
					String redirectURL = serviceSecureMode?IAMUtil.toHTTPS(serviceurl):serviceurl;
					request.setAttribute("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.ERROR.MSG.SIGNIN.NETWORK.BLOCK"));
					request.setAttribute("backto_url",redirectURL);
					request.getRequestDispatcher(url).forward(request,response);
					return;
				}
				// Any other cause re-renders the login page with the cause available to the view.
				request.setAttribute("cause", cause);
				request.setAttribute("REQUEST_URI", requestUri);
				request.getRequestDispatcher("/signin/login").forward(request,response);
			}
		}
		else if("/signin/login".equals(requestUri))
		{
			// The tracking cookie is set before the form is shown so that later failed POSTs can
			// be audited against it.
			setSignInTrackCookie(request, response);
			// getCookie returns null both when the cookie is absent and when it appears more than
			// once, so only a single _z_identity cookie is cleared here.
			String loginId = getCookie(request, response, "_z_identity");
			if(loginId != null)
			{
				IAMUtil.removeCookie(request, response, "_z_identity");
			}
			// LOGIN_ID is trimmed and lower-cased the same way as in doPost so both lookups see
			// the same key.
			String username = request.getParameter("LOGIN_ID");
			if(username != null)
			{
				username = username.trim();
				username = username.toLowerCase();
			}
			User samluser = null;
			try
			{
				samluser = Util.USERAPI.getUser(username);
				// SAML redirection applies only to users that belong to an org (ZOID not -1) and
				// whose role is not 2.
				if(samluser != null && samluser.getZOID() != -1 && samluser.getUserRole() != 2)
				{
					AccountsProto.Account.AuthDomain.Saml saml = Util.getSAMLAuthDomainForUser(samluser);
					if(saml != null && saml.getIsSamlEnabled())
					{
						String servicename = request.getParameter("servicename");
						String serviceurl = request.getParameter("serviceurl");
						String params = Util.isValid(servicename) ? "servicename="+servicename : "";
						// Builds the query from whichever values are present, e.g. both give
						// "servicename=A&serviceurl=B", only the URL gives "serviceurl=B", neither
						// gives "" and no "?" is added.
						params = Util.isValid(serviceurl) ? (Util.isValid(params) ? params+"&serviceurl="+serviceurl : "serviceurl="+serviceurl) : params;
						String url = Util.getServerUrl(request)+"/samlauthrequest/"+saml.getParent().getZaid()+"/"+saml.getParent().getDomainName();
						url = IAMUtil.isValid(params) ? url+"?"+params : url;
						response.sendRedirect(url);
						return;
					}
				}
			}
			catch(IAMException e)
			{
				LOGGER.log(Level.WARNING, "Exception when getting user from LOGINID param  "+username);
			}
			String hipUserName = username+"_HIP_"+request.getRemoteAddr();
			request.setAttribute("hip_username", hipUserName);
			// A captcha is shown only when a login id was given and either the DoS controller
			// requires it or hiperror=true, which handleHIPRequiredError adds when it reloads this
			// page.
			boolean isUnderHip = Util.isValid(username) && (DosControllerUtil.isUnderHIPControl(request) || "true".equals(request.getParameter("hiperror")));
			request.setAttribute("under.hip", isUnderHip);
			request.setAttribute("servicename", Util.isValid(request.getParameter("servicename")) ? request.getParameter("servicename") : Util.getIAMServiceName());
			// REQUEST_URI is only set when forwarded from the branch above; a direct request to
			// /signin/login has none and gets login.jsp.
			if("/signin".equals(request.getAttribute("REQUEST_URI")))
			{
				context.getRequestDispatcher("/ui/unauth/signin.jsp").forward(request, response);
			}
			else if("/onelogin".equals(request.getAttribute("REQUEST_URI")))
			{
				context.getRequestDispatcher("/ui/unauth/onelogin.jsp").forward(request, response);
			}
			else
			{
				context.getRequestDispatcher("/ui/unauth/login.jsp").forward(request, response);
			}
		}
    }
    
    /**
     * Handles the credential POST. Each early return has already written its own JavaScript
     * response; all failures that reach the end go through sendFailedResponse.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
		// Forwarded requests carry an already resolved user, so they take the GET path instead of
		// credential checks.
		if("true".equals(request.getAttribute("signinfwd")))
        {
            doGet(request,response);
            return;
        }
		
    	response.setCharacterEncoding("UTF-8");
		response.setContentType("text/html;charset=UTF-8");
		request.getSession().removeAttribute("thirdparty.serviceurl");
		setSignInTrackCookie(request, response);
		String username = request.getParameter("LOGIN_ID");
		if (username != null)
		{
			username = username.trim();
			username = username.toLowerCase();
		}
		// Two CSRF schemes: a retry posted after changeFormActionAndRetry carries the data-centre
		// token bound to the username; every other POST must echo the CSRF cookie in a parameter.
		if(request.getParameter(DCLCSRF_PARAM_NAME) != null)
		{
			if(!com.zoho.accounts.internal.util.Util.validateDCCsrfCookie(username,request.getParameter(DCLCSRF_PARAM_NAME),request.getParameter(DCSRC_PARAM_NAME)))
			{
				AuditSubscriber.pushSignInFailureAudit(IAMException.IAMErrorCode.CSR101.getDescription(), request, username );
			    if("true".equals(AccountsConfiguration.getConfiguration("log.invalid.login.csrf", "true")))
			    {
			    	LOGGER.log(Level.WARNING, "@@ Invalid CSRF Token : csrf param : "+request.getParameter(DCLCSRF_PARAM_NAME)+" csrfcookie : "+request.getParameter(DCLCSRF_PARAM_NAME));
			    }
			    // When login.csrf.throwerror is not "true", a failed check is only audited and
			    // logged and the sign-in continues.
			    if("true".equals(AccountsConfiguration.getConfiguration("login.csrf.throwerror", "true")))
			    {
				    response.getWriter().print("showErrorAndReload('" + IAMEncoder.encodeJavaScript(Util.getI18NMsg(request,"IAM.ERROR.CODE.CSR101"))+"');");
				    return;
				}
			}
			// Access-control headers are added only on the cross-data-centre path, where the form
			// arrives after being redirected from another data centre's page.
			CrossDomainUtil.setAccessControlHeaders(request, response);
		}
		else	
		{
			String csrfParam = request.getParameter(SecurityFilter.getCSRFParamName(request));
			String csrfCookie = SecurityUtil.getCSRFCookie(request);
			// A missing parameter, a missing cookie or any mismatch all count as failure.
			if(csrfParam == null || csrfCookie == null || !csrfParam.equals(csrfCookie)) 
			{
				AuditSubscriber.pushSignInFailureAudit(IAMException.IAMErrorCode.CSR101.getDescription(), request, username );

			    if("true".equals(AccountsConfiguration.getConfiguration("log.invalid.login.csrf", "true")))
			    {
			    	LOGGER.log(Level.WARNING, "@@ Invalid CSRF Token : csrf param : "+csrfParam+" csrfcookie : "+csrfCookie);
			    }
			    if("true".equals(AccountsConfiguration.getConfiguration("login.csrf.throwerror", "true")))
			    {
			    	// The CSRF cookie is dropped before the client is told to reload, so the
			    	// reload starts without it.
			    	IAMUtil.removeCookie(response, SecurityFilter.getCSRFCookieName(request));
				    response.getWriter().print("showErrorAndReload('" + IAMEncoder.encodeJavaScript(Util.getI18NMsg(request,"IAM.ERROR.CODE.CSR101")) + "');");
				    return;
				}
			}
		}
		
		String ipaddress = request.getRemoteAddr();
		String cause = null;
		User user = null;
		
		String servicename = request.getParameter("servicename");
		String serviceurl = request.getParameter("serviceurl");
		serviceurl = Util.getBackToURL(servicename, serviceurl);
		serviceurl = DCLUtil.transformUrl(serviceurl, servicename, DCLUtil.getPresentLocation(), false);

		try
		{			
			// An empty login id, or "admin" from an address that is not an admin IP, is refused
			// before any lookup; later steps test cause == null to skip work.
			if(!Util.isValid(username) || ("admin".equals(username) && !Util.isAdminIP(ipaddress)))
			{
				cause = "NO_SUCH_USER";
			}
			
			// The user is looked up only when no cause is set yet, so user stays null on either
			// failure.
			if(cause == null && (user = Util.USERAPI.getUser(username)) == null)
			{
				cause = "NO_SUCH_ACCOUNT";
			}

 			// Surrounding spaces in the password are ignored.
 			String password = request.getParameter("PASSWORD");
			if (password != null)
				password = password.trim();
			
			if ( Util.isValid(username))
			{
				String [] splitDomain = username.split("@");
				if(splitDomain!=null && splitDomain.length == 2){
					String emaildomain = splitDomain[1];
					AccountsProto.Account.AuthDomain.Saml saml = null;
					
					if( emaildomain!=null && Util.isSamlSigninUsingDomain(emaildomain))
					{
						// An org super admin of a SAML-by-domain org must sign in with a password;
						// a blank one makes the client ask for it with error_orgadmin. Other users
						// are sent to the domain's SAML request unless excluded.
						if(user != null && user.isOrgSuperAdmin())
						{	
							if(!Util.isValid(password))
							{
								String message = "error_orgadmin";
								response.getWriter().print("showpswd('"+IAMEncoder.encodeJavaScript(message)+"');");
								return;
							}
						}
						else
						{	
							OrgDomain domain = Util.ORGAPI.getOrgDomain(emaildomain);
							saml = (domain != null) ? Util.ORGAPI.getSaml(String.valueOf(domain.getZOID()), "saml") : null;
							if(saml != null && saml.getIsSamlEnabled() && !Util.isSAMLExcludedUser(user))
							{
								handleSaml(request, response, username, saml, servicename, serviceurl);
								return;
							}
						}
					}
				}
			}
			
			// Second SAML check, based on the user's own account auth domain, for existing users
			// that belong to an org and whose role is not 2.
			if (cause == null && user != null && user.getZOID() != -1 && user.getUserRole()!=2)
			{
				AccountsProto.Account.AuthDomain.Saml saml = Util.getSAMLAuthDomainForUser(user);
				if (saml != null && saml.getIsSamlEnabled())
				{
					handleSaml(request, response, username, saml, servicename, serviceurl);
					return;
				}
			}
			
			// An unknown login id may live in another data centre; the client is told to resubmit
			// there with a new DC CSRF token. The third argument becomes "<location>&vdigest="
			// because fsdigest is empty.
			if(user==null && GeoDCHandler.isGeoDCHandlerEnabled()&& Util.isValid(username))
			{
				SystemResourceProto.DCLocation location = GeoDCHandler.getUserLocation(username);
				if(location != null && !(DCLUtil.getLocation().equals(location.getLocation())))//User is not from this DC.
				{
		   	     	DCLUtil.removeDCLCookies(response,location);
		   	     	String dcCSRFParam = com.zoho.accounts.internal.util.Util.generateDCCsrfCookie(username);
		   	     	String fsdigest = "";
		   	     	response.getWriter().print("changeFormActionAndRetry('" + IAMEncoder.encodeJavaScript(location.getServerUrl()) + "','" + IAMEncoder.encodeJavaScript(dcCSRFParam) + "','" + IAMEncoder.encodeJavaScript(DCLUtil.getLocation()) + "&vdigest=" + IAMEncoder.encodeJavaScript(fsdigest) + "')");
		   	     	return;
				}
			}

			String hipUserName = username+"_HIP_"+request.getRemoteAddr();
			request.setAttribute("hip_username", hipUserName);
			// The brute-force controller is asked only when neither HIP check already applies; a
			// captcha action from it forces HIP as well.
			boolean isUnderHip = DosControllerUtil.isUnderSecurityHIP(request,false) || DosControllerUtil.isUnderHIPControl(request);
			if(!isUnderHip)
			{
				String[] bruteForceParams = {username, ipaddress};
				JSONObject actionJson = BruteForceController.getAction(BFC_USE_CASE,bruteForceParams);
                if(actionJson != null)
                {
                    BruteForceController.Action action = (BruteForceController.Action)actionJson.opt("action");
                    if(action == BruteForceController.Action.captcha)
                    {
                        isUnderHip = true;
                    }
                }
			}
			
	        String captcha = request.getParameter("captcha");
	        String cdigest = request.getParameter("cdigest");
	        
	        // With HIP required and no captcha answer, the password is not checked at all.
	        if(isUnderHip && (!Util.isValid(captcha) || !Util.isValid(cdigest)))
	        {
	            handleHIPRequiredError(request, response);
	            return;
	        }
	        
	        // A supplied captcha is verified even when HIP is not required; success sets
	        // captcha.verify, which sendFailedResponse uses to choose between asking for a captcha
	        // and showing the message in the captcha form.
	        if (Util.isValid(captcha) && Util.isValid(cdigest))
	        {
	            if (!com.zoho.accounts.actions.unauth.JCaptcha.verifyCaptcha(cdigest, captcha))
	            {
	            	AuditSubscriber.pushSignInFailureAudit(IAMException.IAMErrorCode.A110.getDescription(), request, username);
	                response.getWriter().println("showhiperror('HIP_INVALID')");
	                return;
	            }
				request.setAttribute("captcha.verify", "true");
	        }

			if (user != null)
			{
				// ajax=true makes authenticateUser verify the password. The fsjson state is
				// dropped after the attempt whatever its result.
				cause	=	authenticateUser(request, response, user, password, true, servicename, serviceurl, context);
				DCLHandshakeAction.removeFromState("fsjson");
				if(cause == null) {
					// On success the response is already written, so only the failed sign-in count
					// is cleared before returning.
					DosControllerUtil.clearUserSignInCount(request);
					
					return;
				}
			}
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.WARNING, "Exception while sign in ", ex);
			// Any exception from the steps above becomes a generic cause; the failure response is
			// still sent.
			cause = "SERVER.ERROR.OCCURED";
		}
		sendFailedResponse(request, response, username, user, servicename, serviceurl,cause);
    }
    
    /**
     * Writes a saml('<url>', '<message>') call so the client moves to the SAML request endpoint
     * for the auth domain, e.g.
     * saml('/ctx/samlauthrequest/<zaid>/<domain>?uname=...&serviceurl=...&servicename=...',
     * '...'). The username and service URL are URL-encoded then JavaScript-encoded; the service
     * name is only JavaScript-encoded.
     */
    private void handleSaml(HttpServletRequest request, HttpServletResponse response, String username, AccountsProto.Account.AuthDomain.Saml saml, String servicename, String serviceurl) throws IOException, ServletException 
    {
		Util.setCookieForMobileSigninAuthToken(request, response);
		StringBuilder sb = new StringBuilder("saml('")
				.append(request.getContextPath()).append("/samlauthrequest/").append(saml.getParent().getZaid())
    			.append("/").append(saml.getParent().getDomainName()).append("?");
		if(username != null)
		{
			sb.append("uname=").append(IAMEncoder.encodeJavaScript(Util.encode(username)));
		}
		sb.append("&serviceurl=").append(IAMEncoder.encodeJavaScript(Util.encode(serviceurl)));
		if (servicename != null)
		{
			sb.append("&servicename=").append(IAMEncoder.encodeJavaScript(servicename));
		}
		String message = Util.getI18NMsg(request, "IAM.ERROR.SAML_AUTH");
		sb.append("', '").append(IAMEncoder.encodeJavaScript(message)).append("');");
		response.getWriter().print(sb.toString());
	}
	
    /**
     * Returns the cookie lifetime in seconds, or -1 for a browser-session cookie. Precedence: the
     * remember.cookie attribute, then a positive org SESSION_VALIDITY_IN_DAYS policy, then the
     * remember attribute or parameter.
     */
    public static int getRememberMeValue(HttpServletRequest req, User user)
	{
		if(req.getAttribute("remember.cookie") != null)
		{
			return IAMUtil.getInt(String.valueOf(req.getAttribute("remember.cookie")));
		}

		// The policy only applies to org users; everyone else gets 0 and falls through to the
		// remember value.
		int polVal = ((user!=null) && user.isOrgUser()) ? IAMUtil.getInt(Util.getHighPriorityAuthPolicy(String.valueOf(user.getZUID()), "SESSION_VALIDITY_IN_DAYS")) : 0;
		int remember;
		
		// Capped by the ticket expiry, e.g. policy 10 days with expiry 30 gives 10 * 86400 =
		// 864000 seconds.
		if(polVal > 0)
			remember = Math.min(AccountsConfiguration.TICKET_EXPIRY_DAYS.toIntValue(), polVal) * 24 *  60 * 60;
		else
		{
			remember = (req.getAttribute("remember.param") != null) ? IAMUtil.getInt(String.valueOf(req.getAttribute("remember.param")))
											: IAMUtil.getInt(req.getParameter("remember"));
			// Any remember value other than -1 becomes the full ticket expiry, so the client value
			// acts only as an on/off flag.
			if(remember != -1)
			{
				remember = AccountsConfiguration.TICKET_EXPIRY_DAYS.daysToSeconds();
			}
		}
		return remember;
	}
    
    /**
     * Finishes a successful sign-in: routes the user to confirmation, TFA, password-expiry,
     * blocking or announcement steps when they apply, otherwise sets the ticket, token-pair and
     * marker cookies and sends the browser to the service URL. Expects iam.user set by the caller.
     */
    public static void sendSuccessResponse(HttpServletRequest req, HttpServletResponse res, String serviceName, String serviceurl, String ticket, boolean ajax, int remainingDaysForPasswordExpiry, ServletContext context) throws IAMException, Exception
    {
		User user = (User) req.getAttribute("iam.user");
		// secureonly, from the IAM request URL, sets the secure flag on every cookie written
		// below; the service URL separately gets HTTPS when it needs secure mode.
		boolean secureonly = IAMUtil.isSecure(user!=null ? user.getZOID():-1L, req.getRequestURL().toString());
		boolean serviceSecureMode = IAMUtil.isSecure(user!=null ? user.getZOID():-1L,serviceurl);
		serviceurl = serviceSecureMode ? IAMUtil.toHTTPS(serviceurl):serviceurl;
		int remember = getRememberMeValue(req, user);
		String idpCode = Util.getIDPLoginCode(req);
		try
		{
			if(!Util.isValid(idpCode))
			{
				// Without an identity provider code in the request, it is recovered from the
				// fsjson handshake state and mapped to its cookie value; any failure is logged and
				// leaves the code as it was.
				String fsjson = DCLHandshakeAction.getFromState("fsjson");
				if(fsjson != null)
				{
					idpCode = new JSONObject(fsjson).optString("zoho.idp");
					idpCode = AccountsConstants.IdentityProvider.valueOfString(idpCode).getCookieValue();
				}		

			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING,"JSON Exception while getting idpcode "+user.getZaid());
		}
		AccountsConstants.IdentityProvider idpProvider = AccountsConstants.IdentityProvider.getIdpFromCookieValue(idpCode);
		String adt=null;
		boolean setTicketForNativeApps = Boolean.parseBoolean(req.getParameter("getticket"));
        String[] scopes = req.getParameterValues("scopes");
		// New sign-ins (ajax POST or forwarded) issue cookies and run the checks below; the other
		// path, an already signed-in GET, only looks up the existing token-pair token.
		boolean isNewSignIn = ajax || ("true".equals(req.getAttribute("signinfwd")));
        if (isNewSignIn)
        {
			//Unconfirmed users are sent to the confirmation page
			if(!Util.isUserConfirmed(user) && Util.isValid(ticket) && (ajax || (idpProvider != null && idpProvider.isBlockedUnconfirmedSignup())))
			{
				try
				{
					ticket = CryptoUtil.encrypt("signin", ticket, true);
				}
				catch(Exception ex)
				{
					LOGGER.log(Level.WARNING, "Exception while encryting during sign in", ex);
				}
				String url = req.getContextPath()+"/unconfirmed?action=ui&user="+ticket+"&serviceurl="+Util.encode(serviceurl);
				UserEmail ue = user.getMobileScreenName();
				// An unconfirmed mobile login name that is a valid phone number triggers a new
				// verification SMS; a send failure is logged and the redirect continues.
				if(ue != null && !ue.isMobileLoginNameConfirmed() && Util.isValidPhone(ue.getEmailId()))
				{
					try
					{
						CSPersistenceAPIImpl.resendUserMobileVerification(user, ue.getEmailId(), AccountsInternalConst.MobileSMSUseCase.blockunconfirmed);
					}
					catch(IAMException e)
					{
						LOGGER.log(Level.WARNING, "Exception while sending sms during sign in", e);
					}
				}
				if(Util.isValid(serviceName))
				{
					url += "&servicename="+Util.encode(serviceName);
				}
				// Three output forms: rebranded services get a relative URL in switchtoinframe,
				// other ajax callers an absolute switchto, and non-ajax callers a script that
				// moves the parent window.
				if(ajax)
				{
					if(Util.isRebrandSupported(serviceName))
					{
						res.getWriter().print("switchtoinframe('"+IAMEncoder.encodeJavaScript(url)+"');");
					}
					else
					{
						url = Util.getCurrentIAMServerURL(req).concat(url);
						res.getWriter().print("switchto('"+IAMEncoder.encodeJavaScript(url)+"');");
					}
				}
				else
				{
					url = Util.getCurrentIAMServerURL(req).concat(url);
					res.getWriter().print("<script>window.parent.location.href='"+IAMEncoder.encodeJavaScript(url)+"'</script>");
				}
				return;
			}

			String appName = req.getParameter("appname");
			//preference to attribute if scope info is not set
			if((!Util.isValid(scopes)) || ((boolean) AccountsConfiguration.getConfigurationTyped("preference.to.attribute", false) && scopes[0].contains(",")))
			{
				String scopesArrray = (String)req.getAttribute("scopes");
				if (Util.isValid(scopesArrray)) 
				{
					scopes = scopesArrray.split(",");
					appName = (String)req.getAttribute("appname");
					setTicketForNativeApps = Boolean.parseBoolean(req.getAttribute("getticket").toString());
				}
			}

			// The mobile sign-in cookie is written only for scoped sign-ins while mobile sign-in
			// is enabled.
			if(!Boolean.parseBoolean(AccountsConfiguration.getConfiguration("disable.mob.signin", "false")))
            {
				if(Util.isValid(scopes))
				{
					Util.setCookieForMobileSigninAuthToken(req, res);
				}
            }
			
			boolean isTFAFwd = "true".equals(req.getAttribute("tfafwd"));
			// TFA is skipped when pafwd or tfafwd shows it already ran, or when the user has no
			// TFA; otherwise an untrusted session stops here and this method writes nothing
			// further.
			if("true".equals(req.getAttribute("pafwd")) || isTFAFwd || !Util.isTFAEnabled(user))//No need to check tfa ,if already checked.
			{
			}
			else
			{
				JSONObject json = new JSONObject();
				try
				{
					json.put("remember",IAMUtil.getInt(req.getParameter("remember")));
					json.put("remainingDaysForPasswordExpiry",remainingDaysForPasswordExpiry);
					json.put("isajax",ajax);
				}
				catch (JSONException e)
				{
					LOGGER.log(Level.WARNING, "Exception while json during sign in", e);
				}
				boolean isAlreadyTrustedSession = Util.validateTFA(req,res,user,ticket,serviceurl,json);
				if(!isAlreadyTrustedSession)
					return;
			}
			// The data-centre cookies are rewritten when either of the two is missing.
			if(GeoDCHandler.isGeoDCHandlerEnabled() && (IAMUtil.getCookie(req,"dcl_pfx") == null || IAMUtil.getCookie(req,"dcl_bd")==null )) {
            	DCLUtil.setDCLCookies(res,DCLUtil.getPresentLocation());
            }

			// A remaining expiry of 0 (one-time password or expired password, as computed in
			// authenticateUser) sends ajax callers to /passexp with the encrypted ticket, remember
			// value and back-to URL; redirect and portal parameters are carried over as received.
			if(ajax && (remainingDaysForPasswordExpiry == 0) && AccountsConfiguration.ENABLE_PASSWORD_EXPIRY.toBooleanValue())
            {
                try{
					ticket = CryptoUtil.encrypt("signin", ticket, true);
                }
                catch(Exception e)
                {
                    LOGGER.log(Level.WARNING,"Exception while encrypting for pass expiry during sign in", e);
                }
				String passexpUrl = req.getContextPath()+"/passexp?mode=view&remember="+IAMUtil.getInt(req.getParameter("remember"))+"&user="+ticket+"&backto_url="+Util.encode(serviceurl);
				if((req.getParameter("m_redirect") != null) || (req.getParameter("stop_mredirect") != null))
				{
					passexpUrl = passexpUrl + (req.getParameter("m_redirect") != null ? "&m_redirect=" + req.getParameter("m_redirect") : "") +
					(req.getParameter("stop_mredirect") != null ? "&stop_mredirect=" + req.getParameter("stop_mredirect") : "");
				}
				
				if((req.getParameter("portal_id") != null) || (req.getParameter("portal_domain") != null) || (req.getParameter("portal_name") != null))
				{
					passexpUrl = passexpUrl + (req.getParameter("portal_id") != null ? "&portal_id=" + req.getParameter("portal_id") : "") +
					(req.getParameter("portal_domain") != null ? "&portal_domain=" + req.getParameter("portal_domain") : "") +
					(req.getParameter("portal_name") != null ? "&portal_name=" + req.getParameter("portal_name") : "");
				}
				passexpUrl = Util.getCurrentIAMServerURL(req).concat(passexpUrl);
				res.getWriter().print("switchto('" + IAMEncoder.encodeJavaScript(passexpUrl) + "');");
				return;
			}
			
			// With account locking on, reaching the per-day successful sign-in threshold blocks
			// this sign-in: the direct sign-in type gets showmsg, SAML forwards to samlerror.jsp
			// and other types forward to openiderror.jsp. An audit entry is queued unless
			// disabled.
			if(Util.isEnabledAccountLocking(user.getZaid(),String.valueOf(user.getZUID())))
			{
				int userSigninCount = Util.getUserSuccessSigninCount(user);
				if(userSigninCount >= Util.successfulSigninThresholdPerDay())
				{
					AccountsConstants.IdentityProvider.SignInType signinType = AccountsConstants.IdentityProvider.getSignInType(idpProvider);
					String userName = null;

					if(signinType == AccountsConstants.IdentityProvider.SignInType.ZOHO){
						userName = req.getParameter("LOGIN_ID");
						res.getWriter().print("showmsg('USER_ACCOUNT_BLOCKED')");
					} else if (signinType == AccountsConstants.IdentityProvider.SignInType.SAML) {
                        userName = (String)req.getAttribute("inputEmail");
						req.setAttribute("ERROR_MESSAGE", Util.getI18NMsg(req, "IAM.ERROR.USER.BLOCKED"));
						req.getRequestDispatcher("/ui/unauth/samlerror.jsp").forward(req,res);
					} else {
						userName = (String)req.getAttribute("inputEmail");
						req.setAttribute("ACCOUNT_LOCKED",true);
						req.setAttribute("ERROR_MESSAGE", FSConsumerUtil.getErrorMessage(12,req,idpProvider.getDomain()));
						req.getRequestDispatcher("/ui/unauth/openiderror.jsp").forward(req,res);
					}
					if(Boolean.parseBoolean(AccountsConfiguration.getConfiguration("user.successful.signin.block.audit.enable","true")))
					{ 				
						UserAuditTaskRunnableUpdater.enQ(9,userName,user.getZUID(),req.getRemoteAddr(), serviceName,
													req.getHeader("Referer"),Util.getUserAgentForSignin(req),System.currentTimeMillis(), Util.SignInFailedErrorCode.SIGNIN_BLOCK.getValue(), signinType.getValue(),IAMUtil.getCookie(req, SIGNIN_TRACK_COOKIE),user.getZaid());
										
					}
					return;
				}
			}
		
			boolean  isExcludeAnnouncement = "true".equals(req.getAttribute("exclude.announce"));		
			if(!isExcludeAnnouncement && AccountsConfiguration.ENABLE_PREANNOUNCEMENT.toBooleanValue() && !"true".equals(req.getAttribute("pafwd"))) 
			{
				req.setAttribute("is_ajax", ajax);
				// A non-null return URL from the pre-announcement replaces the normal destination.
				// Appending (Object) null writes the literal text null, e.g.
				// showsuccess('<url>',"null",'null', 'null', 'null', '<dl>').
				String returnUrl = Announcement.showPreAnnouncement(req, res, user, serviceurl, serviceName, ticket, true);
				if(returnUrl != null)
				{
					if(ajax)
					{
						res.getWriter().print(new StringBuilder().append("showsuccess('")
							.append(IAMEncoder.encodeJavaScript(returnUrl)).append("',\"").append((Object) null).append("\",'").append((Object) null)
							.append("', '").append((Object) null).append("', '").append((Object) null).append("', '")
							.append(IAMEncoder.encodeJavaScript(DCLUtil.getObfuscatedDL())).append("');").toString());
					}
					else
					{
						res.sendRedirect(returnUrl);
					}
					return;
				}
				
			}
			
			// With no scopes in the request, scope data from an earlier step is recovered: from
			// the decrypted _scp_tmp cookie or, when that cookie is empty, from the scope-cookie
			// handshake state. Its JSON supplies getticket, scopes and appname.
			if(!Boolean.parseBoolean(AccountsConfiguration.getConfiguration("disable.mob.signin", "false")) && !Util.isValid(scopes)) 
			{
				String cookieData = IAMUtil.getCookie(req, "_scp_tmp");
				if(!Util.isValid(cookieData) && IAMUtil.getCurrentRequest() != null)
				{
					 cookieData = DCLHandshakeAction.getFromState("scope-cookie");
				}
				else
				{
					 try 
					 {
		                cookieData = CryptoUtil.decrypt("iamsecret", cookieData);
		             } 
					 catch (Exception e)
		             {
		             	LOGGER.log(Level.WARNING,"Exception while decrypting for mobile signin", e);
		             }						
				}
						
				if (Util.isValid(cookieData)) 
				{
					JSONObject jsonobj = Util.convertToJson(cookieData);
					setTicketForNativeApps = jsonobj.optBoolean("getticket");
					String scope = jsonobj.optString("scopes");
					scopes = Util.isValid(scope) ? scope.split(",") : null;
					appName = jsonobj.optString("appname");					
				}
			}
			if(Util.isValid(scopes))
			{
				try {
					UserAgent useragent = new UserAgent(req.getHeader("User-Agent"));
					try 
					{
						// App names of the form "<name>/<rest>" keep only the name, with the
						// device added when the name is under 20 characters, e.g. "Mail/1.0" on
						// device "Phone" becomes "Mail Phone app".
						if (Util.isValid(appName) && appName.contains("/") && !appName.startsWith("/"))
						{
							appName = appName.split("/")[0];
							if(useragent != null && !"other".equalsIgnoreCase(useragent.getDeviceName())) {
								if(appName.length() < 20) //appName should not be too long
									appName = appName+" "+useragent.getDeviceName()+" app";
							}
						}
						else if(!Util.isValid(appName))
						{
							// Without an app name it is built from the distinct prefixes of
							// two-part scopes, e.g. "mail/read", "mail/write", "crm/all" give
							// "mail/crm/", trimmed to "mail/crm" plus device and " app". The
							// contains test is on substrings, so a prefix inside an earlier one is
							// skipped.
							String displayName = "";
							for (String scope : scopes) 
							{
								if(scope.contains("/")) {
									String[] params = scope.split("/");
									if (params.length == 2 && !displayName.contains(params[0])) {
										displayName += params[0] + "/";
									}
								}
							}
							if(Util.isValid(displayName)) {
								displayName = displayName.substring(0, displayName.length()-1);
								displayName = displayName+(useragent != null && !"other".equalsIgnoreCase(useragent.getDeviceName()) ? " "+useragent.getDeviceName() : "");
								displayName += " app";
								appName = displayName;
							}
						}
						// A name over 50 characters is replaced by an empty string.
						if(Util.isValid(appName) && appName.length()>50) //appName should not be too long
						{
							appName = "";
						}
					}
					catch (Exception ex) 
					{
						LOGGER.log(Level.SEVERE, "Exception while finding appname :: ", ex);
					}
					
					LOGGER.log(Level.FINE, "CASE : IAMAUTHTOKEN cookie is added for {0} for Native apps Signin", (user != null ? user.getPrimaryEmail() : user));
					// Scoped sign-ins get an ISC ticket in the native cookie with -1 max age; with
					// getticket the normal ticket and token-pair cookies are also set and their
					// digest kept for the cross-DC step.
					String apiTicket = CSPersistenceAPIImpl.generateISCTicket(user.getZUID(), scopes, appName, false, req.getRemoteAddr(), useragent.toString(), req.getHeader("referer"));
					IAMUtil.addCookie(res, IAMProxy.getIAMNativeCookieName(), apiTicket, IAMProxy.getIAMCookieDomain(), -1, secureonly, true);					
					if(setTicketForNativeApps) {
						TokenPairManager.TokenPairAuthHeader ah = setCookieAndReturnTokenPair(req, res, user, ticket, remember, secureonly);
						adt = com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(ah);
					}
				}
				catch (IAMException e) 
				{
					if(e.getErrorDescription().equals("EXCEEDS_ISCTICKETS_THRESHOLD")) 
					{
						List<String> scopeList = scopes != null ? Arrays.asList(scopes) : null;
						LOGGER.log(Level.SEVERE,"DEBUGGG_EXCEEDS_AUTHTOKEN_THRESHOLD_SIGNIN_MODE - Threshold limit exceeded. ZUID : {0} , scope : {1}", new Object[]{user.getZUID(), scopeList});        
					}
					else
					{
						LOGGER.log(Level.SEVERE, e.getMessage(), e);
					}
					String error  = null;
					if(e.getErrorDescription().equals("INVALID_SCOPE")) {
						error =  "INVALID_API_AUTHTOKEN_SCOPE";
					}
					else if (e.getErrorDescription().equals("EXCEEDS_ISCTICKETS_THRESHOLD")) {
						error = "EXCEEDED_MAXIMUM_ALLOWED_AUTHTOKENS";
					}
					else if(e.getErrorDescription().equals("SERVICE_NOT_CONFIGURED")) {
						error = "SERVICE_NOT_CONFIGURED";
					}
					else if (IAMException.IAMErrorCode.U120 == e.getErrorCodeObj()) {
						error =  "USER_NOT_ACTIVE";
					}
					else if (IAMException.IAMErrorCode.U121 == e.getErrorCodeObj()) {
						error = "USER_NOT_CONFIRMED";
					}
					else if (IAMException.IAMErrorCode.OA107 == e.getErrorCodeObj()) {
						error = "DEPRECATED_AUTHTOKEN_SCOPE";
					}
					else {
						error = "SERVER_ERROR";
					}
			
					if(!serviceurl.contains("?")) 
					{
						serviceurl+="?";
					}
					serviceurl += "&error="+error;
					removeTFAScopeTmpCookies(req, res, user, scopes, setTicketForNativeApps, ticket);
					if(serviceurl!=null&&serviceurl.startsWith("http")) {
						serviceurl = DCLUtil.transformUrl(serviceurl, req.getParameter("servicename"), DCLUtil.getPresentLocation(), false);
					}
					if(ajax)
					{
						res.getWriter().print(new StringBuilder().append("showsuccess('")
							.append(IAMEncoder.encodeJavaScript(serviceurl)).append("',\"").append((Object) null).append("\",'").append((Object) null)
							.append("', '").append((Object) null).append("', '").append((Object) null).append("', '")
							.append(IAMEncoder.encodeJavaScript(DCLUtil.getObfuscatedDL())).append("');").toString());
					}
					else {
						res.getWriter().print("<script>window.parent.location.href='" + IAMEncoder.encodeJavaScript(serviceurl) + "'</script>");
					}					
					return;
				}			
			}
			else
			{
				try 
				{
					// Ordinary sign-ins set the ticket and token-pair cookies; if that fails the
					// error is logged and no response is written.
					TokenPairManager.TokenPairAuthHeader ah = setCookieAndReturnTokenPair(req, res, user, ticket, remember, secureonly);
					adt = com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(ah);
				}
				catch(IAMException ex) {
					LOGGER.log(Level.WARNING, "@@@@SIGNIN excpetion at sign in token pair set cookie : ",ex);
					return;
				}
			}
			

			// With the ticket model disabled, the IAM ticket just issued is deleted and nulled so
			// later steps do not pass it on.
			if (AccountsUtil.isIAMTicketModelDisabled()) 
			{
				try {
					if (IAMUtil.isValid(ticket)) {
						RestProtoUtil.DELETE(AgentResource.getUserTicketURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", ticket));
					}
					ticket = null;
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "@@@@TOKENPAIR: Error in deleting the IAM ticket for disabled : ", e);
				}
			}
			// _imtrem stores the remember value; authenticateUser reads it back for later GET
			// sign-ins of an already signed-in user.
			if(remember != -1) 
			{
				IAMUtil.addCookie(res, "_imtrem", ""+remember, remember, secureonly);
			}

			// _z_identity marks a completed sign-in; the /signin/login branch of doGet removes it
			// again.
			IAMUtil.addCookie(res, "_z_identity", "true", remember, secureonly);
			// When the request needs a cross-data-centre redirect, a temporary token-pair token
			// bound to the server name is appended as tptt to an /authorize URL that copies all
			// parameters except the credentials, the ajax flag and the DC CSRF token.
			if((scopes == null || (Util.isValid(scopes) && setTicketForNativeApps)) && Util.crossDCRedirectNeeded(req)) 
			{
				String rticket = Authenticator.checkAndGenerateTokenPairAuthToken(user.getZaid(), "" + user.getZUID(), adt, AccountsInternalConst.TokenPairAuthoTokenType.TEMPORARY, req.getServerName());
				String authorizeURL = Util.getServerUrl(req)+"/authorize?"+IAMUtil.getParameterString(req, new String[]{"LOGIN_ID","PASSWORD","IS_AJAX", DCLCSRF_PARAM_NAME})+
										"&tptt="+rticket;
				authorizeURL = DCLUtil.transformUrl(authorizeURL, req.getParameter("servicename"), DCLUtil.getPresentLocation(), false);					
				String getUserName = "";
				res.getWriter().print("showsuccess('"+IAMEncoder.encodeJavaScript(authorizeURL)+"',\""+IAMEncoder.encodeJavaScript("")+"\",'"+IAMEncoder.encodeJavaScript("")
            						+"', '"+IAMEncoder.encodeJavaScript(getUserName)+"', '"+remainingDaysForPasswordExpiry+"', '"+IAMEncoder.encodeJavaScript(DCLUtil.getObfuscatedDL())+"');");
				return;
			}

			// zidp records which identity provider was used, for the same lifetime as the session
			// cookies.
			if(idpProvider!=null) 
			{
				IAMUtil.addCookie(res, "zidp", idpProvider.getCookieValue(), remember, secureonly);
			}
			
			removeTFAScopeTmpCookies(req, res, user, scopes, setTicketForNativeApps, ticket);
		}
        else
        {
        	// Already signed-in path: the token digest is looked up from the current ticket's
        	// token-pair token so the OAuthorize step below can issue a temporary token.
        	String apiToken = IAMUtil.getCurrentTicket();
        	if(apiToken != null)
        	{        		
        		AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken tpat = Accounts.getTokenPairAuthTokenURI(user.getZaid(), user.getZUID(), "_@DOUBLE_SLASH@", apiToken).GET();
        		if (tpat != null) 
        		{
        			adt = tpat.getParent().getToken();
				}

        	}
        	
        }
		String iamdomain = req.getServerName();
		
		// A null shared cookie domain means the service is on a domain the IAM cookies cannot
		// reach, so the URL is turned into an OAuthorize URL and, when needed, gets a ticket
		// parameter.
		String cookiedomain  = Util.getMatchedDomainForURLs(iamdomain, serviceurl);			
		
		if((cookiedomain == null))
		{
			if(scopes == null || (Util.isValid(scopes) && setTicketForNativeApps))
			{
				serviceurl = com.zoho.accounts.internal.util.Util.getOAuthorizeUrl(serviceName, serviceurl, req.getParameter("context"));
				// A temporary ticket is added when ocb is set or no existing token for the
				// service's domain is recorded for this user.
				if("true".equals(req.getAttribute("ocb")) || !Authenticator.isBDTExitsInDB(user.getZaid(),user.getZUID()+"",IAMUtil.getDomain(serviceurl),null,serviceName)){
					ticket = Authenticator.checkAndGenerateTokenPairAuthToken(user.getZaid(), user.getZUID() + "", adt, AccountsInternalConst.TokenPairAuthoTokenType.TEMPORARY, serviceurl);
					serviceurl = IAMUtil.appendParam(serviceurl, "ticket", ticket);
				}
				
				// The remember value is appended unless turned off by a per-service configuration,
				// e.g. enable.append.signin.cookieparam_mail, or the generic one when no service
				// name is given.
				String cookieParamTmpConfigName = Util.isValid(serviceName) ? "enable.append.signin.cookieparam_"+serviceName.toLowerCase() : "enable.append.signin.cookieparam";
				if ("true".equals(AccountsConfiguration.getConfiguration(cookieParamTmpConfigName, "true")))
				{
					serviceurl = IAMUtil.appendParam(serviceurl, "remember", ""+remember);
				}
			}

			boolean nonTrustedMEDomain = false;

			if (Util.isMEURL(serviceurl) && !Util.isUserAcceptedMEDomain(user.getZUID(), serviceurl))
			{
				nonTrustedMEDomain = true;
			}

			// Untrusted or unaccepted domains go through authorize.jsp, which reads the target
			// from the session; scoped sign-ins without getticket also store the user id there.
			if(nonTrustedMEDomain || !IAMUtil.isTrustedDomain(user.getZUID(),serviceurl))
			{
				if(Util.isValid(scopes) && !setTicketForNativeApps)
				{
					req.getSession().setAttribute("thirdparty.mobileauth.zuid", user.getZUID());
				}
				req.getSession().setAttribute("thirdparty.serviceurl", serviceurl);
				String authorizeUrl = req.getContextPath()+"/ui/unauth/authorize.jsp";
				if (ajax)
				{
					authorizeUrl = Util.getCurrentIAMServerURL(req).concat(authorizeUrl);
					res.getWriter().print("switchto('"+IAMEncoder.encodeJavaScript(authorizeUrl)+"');");
				}
				else if ("/login".equals(req.getRequestURI()))
				{
					authorizeUrl = Util.getCurrentIAMServerURL(req).concat(authorizeUrl);
					res.getWriter().print("<script>window.parent.location.href='"+IAMEncoder.encodeJavaScript(authorizeUrl)+"'</script>");
				}
				else
				{
					res.sendRedirect(authorizeUrl);
				}
				return;
			}
		}
		
        if (isNewSignIn)
        {
			if("linkAccount".equals(req.getParameter("action"))){
				JSONObject fsDetails = Util.getTempAuthTokenDataFromThreadLocal();
				if(Util.isValid(fsDetails) && Util.isValid(fsDetails.optString("isNewUserParamNeeded")))
				serviceurl = IAMUtil.appendParam(serviceurl, "fsuser", "associate");
				if(idpProvider == AccountsConstants.IdentityProvider.AZURE && "true".equals(AccountsConfiguration.getConfiguration("azure.redirection.to.gadgets", "false"))){
					String rurl = Util.getBackToURL(serviceName, serviceurl);
					String redirectUrl = AccountsConfiguration.getConfiguration("azure.gadgets.url", rurl);
				    if(!redirectUrl.contains("?") && serviceurl.contains("?")){
						String params = serviceurl.split("\\?")[1];
						redirectUrl = redirectUrl + "?" + params;
					} 
					try {
						redirectUrl = IAMUtil.appendParam(redirectUrl,"from_iam_redirectUrl",  IAMEncoder.encodeURL(rurl));
					} catch (Exception e) {
						LOGGER.log(Level.WARNING,"Exception while encoding url. Redirect Url :: "+redirectUrl, e);
					}
					redirectUrl = IAMUtil.appendParam(redirectUrl,"from_iam_servicename",  fsDetails.optString("servicename"));
					serviceurl = redirectUrl;
				}
			}
        	req.setAttribute("serviceurl", serviceurl);
        	req.setAttribute("pass_expiry", remainingDaysForPasswordExpiry);
        	// Scoped sign-ins without getticket go straight to the service URL, skipping
        	// announcements.
        	if(Util.isValid(scopes) && !setTicketForNativeApps) {
				if(serviceurl!=null&&serviceurl.startsWith("http")) {
					serviceurl = DCLUtil.transformUrl(serviceurl, serviceName, DCLUtil.getPresentLocation(), false);
				}
        		if(ajax)
        		{
        			res.getWriter().print("showsuccess('"+IAMEncoder.encodeJavaScript(serviceurl)+"',\""+IAMEncoder.encodeJavaScript("")+"\",'"+IAMEncoder.encodeJavaScript("")
        								+"', '"+IAMEncoder.encodeJavaScript("")+"', '"+remainingDaysForPasswordExpiry+"', '"+IAMEncoder.encodeJavaScript(DCLUtil.getObfuscatedDL())+"');");
        		}
        		else
        		{
        			res.getWriter().print("<script>window.parent.location.href='" + IAMEncoder.encodeJavaScript(serviceurl) + "'</script>");
        		}

        		return;
        	}

			boolean  isExcludeAnnouncement = "true".equals(req.getAttribute("exclude.announce"));
            if(!isExcludeAnnouncement && !Util.isReadOnlyMode() && Announcement.isAnnouncementEnabled())
            {
                // An enabled announcement may replace the destination URL.
                serviceurl = Announcement.announce(req, res, user);
            }
			if(AccountsConfiguration.getConfigurationTyped("is.geodc.hack.on", true)) {
				LOGGER.log(Level.SEVERE, "going to change url {0}",new Object[]{serviceurl+""});
			}	
	
        }
		// Absolute URLs are rewritten for the current data-centre location before the final
		// redirect.
		if(serviceurl!=null&&serviceurl.startsWith("http")) 
		{
			serviceurl = DCLUtil.transformUrl(serviceurl, serviceName, DCLUtil.getPresentLocation(), false);
			if(AccountsConfiguration.getConfigurationTyped("is.geodc.hack.on", true)) {
				LOGGER.log(Level.SEVERE, "changed url is {0}",new Object[]{serviceurl});
			}	
		}
		if(ajax)
		{
			res.getWriter().print("showsuccess('"+IAMEncoder.encodeJavaScript(serviceurl)+"',\""+IAMEncoder.encodeJavaScript("")+"\",'"+IAMEncoder.encodeJavaScript("")
							+"', '"+IAMEncoder.encodeJavaScript("")+"', '"+remainingDaysForPasswordExpiry+"', '"+IAMEncoder.encodeJavaScript(DCLUtil.getObfuscatedDL())+"');");
		}
		else if ("/login".equals(req.getRequestURI()))
		{	if("true".equals(req.getParameter("load_ifr"))){
				res.getWriter().print("<script>window.location.href='"+IAMEncoder.encodeJavaScript(serviceurl)+"'</script>");
			} else {		
				res.getWriter().print("<script>window.parent.location.href='"+IAMEncoder.encodeJavaScript(serviceurl)+"'</script>");
			}		
		}
		else
		{
			res.sendRedirect(serviceurl);
		}
	}

	/**
	 * Clears the temporary TFA token, scope cookie and state and the tfa_ac cookie; for scoped
	 * native sign-ins without getticket it also deletes the IAM ticket. If anything throws, the
	 * two cookies are still removed.
	 */
	private static void removeTFAScopeTmpCookies(HttpServletRequest req, HttpServletResponse res, User user, String[] scopes, boolean setTicketForNativeApps, String iamTicket) {
		//For TFA with Scope
        try
        {
        	Util.clearTempToken(req,res,AccountsConstants.TokenType.tfatemp);
			IAMUtil.removeCookie(res, "_scp_tmp");
			DCLHandshakeAction.removeFromState("scope-cookie");
			IAMUtil.removeCookie(res,"tfa_ac");
			if(!Boolean.parseBoolean(AccountsConfiguration.getConfiguration("disable.mob.signin", "false")) && Util.isValid(scopes) && !setTicketForNativeApps) {
				Util.deleteTicket(iamTicket);
			}
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING, "Exception while removing TFA Temp Ticket in Signin for {0}", (user != null ? user.getZUID() : user));
        	IAMUtil.removeCookie(res, "_scp_tmp");
			IAMUtil.removeCookie(res,"tfa_ac");
        }
	}

    /**
     * Writes the IAM ticket cookie unless the ticket model is disabled, generates a token pair,
     * merges it into the existing token-pair cookie and returns its header. A ResourceException is
     * turned into an IAMException; the trailing null is reached only if that call returns without
     * throwing.
     */
    public static TokenPairManager.TokenPairAuthHeader setCookieAndReturnTokenPair(HttpServletRequest req, HttpServletResponse res, User user, String ticket, int remember, boolean secureonly) throws IAMException
    {
		if(!AccountsUtil.isIAMTicketModelDisabled()) 
		{
			IAMUtil.addCookie(res, IAMProxy.getIAMCookieName(), ticket, remember, secureonly);
		}
		try {
			AuthenticationParams params = new AuthenticationParams(req);
			TokenPairManager.TokenPairAuthHeader tokenPairAuth = Authenticator.generateAccountsTokenPair(req, user.getZaid(), user.getZUID() + "", params, remember);
			TokenPairManager tokenPairManager = TokenPairManager.initFromCookie(req, user.getZaid(), params.isClientUser());
			tokenPairManager.setCookieDomain(IAMProxy.getIAMCookieDomain());
			tokenPairManager.addAuthHeader(tokenPairAuth);
			if (remember != -1) 
			{
				long allowedIdleDays = AccountsConfiguration.SMART_TICKET_DELETE_MAX_DAYS.toLongValue();
				// The cookie outlives the session by the allowed idle days, e.g. 2592000 seconds
				// (30 days) plus 7 idle days gives 2592000 + 604800 = 3196800; -1 stays a
				// browser-session cookie.
				remember += (allowedIdleDays * 24 * 60 * 60);
			}
			tokenPairManager.setCookie(req, res, remember, secureonly);
			
			// With suspicious-activity tracking on, an invalid trusted-stack flag removes the
			// trusted cookie, and an ALLOW decision issues a new one with the same lifetime so the
			// next sign-in is trusted.
			if(SigninUtil.isSuspiciousActivityTrackEnabled(user.getZaid(),String.valueOf(user.getZUID())))//To check the trusted stack in next sign in.
			{
				if(com.zoho.accounts.internal.util.Util.getBoolean(req.getAttribute("invalid_satck"), false)) {
					IAMUtil.removeCookie(req,res,SigninUtil.getSuspiciousActivityCookieName(user));	
				}
						if(SigninUtil.getSuspiciousActivityActionFromRequest(req)==SigninUtil.Action.ALLOW) //allowed, keep the remembered login.
							{
									long userAgentID = IAMUtil.getLong(String.valueOf(req.getAttribute("useragent_id")));
									String value = SigninUtil.generateTrustedCookie(req, user, req.getHeader("User-Agent"), userAgentID);
								if(Util.isValid(value)) {
								IAMUtil.addCookie(res, SigninUtil.getSuspiciousActivityCookieName(user), value, remember, secureonly);
								}
				}
			}

			return tokenPairAuth;
		}
		catch(ResourceException rex) {
			com.zoho.accounts.internal.util.Util.throwIAMException(rex);
		} 
		return null;
    }

    /**
     * Audits the cause, picks a message, queues a failed sign-in audit, then in order applies
     * brute-force HIP, credential-count HIP and the brute-force counter; each of these returns
     * after writing, so only one reply is sent, otherwise showmsg with the message.
     */
    public static void sendFailedResponse(HttpServletRequest request , HttpServletResponse response, String username,User user, String servicename, String serviceurl,String cause) throws IOException, ServletException
    {
        if(cause != null)
        {
            AuditSubscriber.pushSignInFailureAudit(cause, request, username);
        }
        String message = null;
		try
		{
            if("DISABLED_THIRDPARTY_SIGNIN".equals(cause))
            {
            	Org org =Util.ORGAPI.getOrg(user.getZOID());
                String orgDispName = org.getDisplayName();
                // The owner email is empty when the org has no contact (-1).
                String ownerEmail = org.getOrgContact()!= -1L ?Util.USERAPI.getPrimaryEmail(org.getOrgContact()).getEmailId():"";
				String action = request.getParameter("fs_action");
				if (Util.isValid(action)&&action.equals("linkAccount")) 
				{
					response.getWriter().print("showmsg('" + IAMEncoder.encodeJavaScript(Util.getI18NMsg(request,"IAM.ORGPOLICY.DISABLED.THIRDPARTY.SIGNIN",orgDispName,ownerEmail))+"')");
					return;
				}
				// Outside account linking, the message and back-to URL go into the session and the
				// client is switched to the policy error page.
				String url = request.getContextPath() +"/policyerror";
				boolean serviceSecureMode = IAMUtil.isSecure(user != null ? user.getZOID():-1L,serviceurl);
				String redirectURL = serviceSecureMode?IAMUtil.toHTTPS(serviceurl):serviceurl;
                request.getSession().setAttribute("ERROR_MESSAGE",Util.getI18NMsg(request,"IAM.ORGPOLICY.DISABLED.THIRDPARTY.SIGNIN",orgDispName,ownerEmail));
                request.getSession().setAttribute("backto_url",redirectURL);
				response.getWriter().print("switchto('"+url+"');");
                return;

            }
            else if("ORG_ALREADY_EXISTS_FOR_THE_DOMAIN".equals(cause))
			{
				String action = request.getParameter("fs_action");
				// Outside account linking this cause sets no message, so nothing is written at the
				// end.
				if (Util.isValid(action) && action.equals("linkAccount")) {
					response.getWriter().print("showmsg('" + IAMEncoder.encodeJavaScript(Util.getI18NMsg(request, "IAM.ORG.ALREADY.EXISTS.FOR.THE.DOMAIN", request.getAttribute("domain"), request.getAttribute("provider")))+"')");
					return;
				}
			}
			else if("NO_SUCH_ACCOUNT".equals(cause))
            {
				// A sign-up link is offered when registration is allowed and not hidden: a trusted
				// signupurl is used as given, otherwise a register URL carrying service, scopes,
				// redirect flags and, for a valid email login id, the email.
				boolean canShowSignUpLink = Util.isAllowedRegistration() && !"true".equals(request.getParameter("hide_reg_link"));
				if(canShowSignUpLink)
				{
					String signUpLink = null;
					if(Util.isValid(request.getParameter("signupurl")) && IAMUtil.isTrustedDomain(request.getParameter("signupurl")))
					{
					signUpLink = request.getParameter("signupurl");
					}
					else
					{
						signUpLink = IAMProxy.getIAMServerURL()+"/accounts/register?from_sign_in=true";
						signUpLink += "&servicename="+Util.encode(servicename);
                    	signUpLink += "&serviceurl="+Util.encode(serviceurl);
                    	String scopes = request.getParameter("scopes");
						if (Util.isValid(scopes))
						{
							signUpLink += "&scopes="+URLEncoder.encode(scopes, "UTF-8");
						}
                    	signUpLink += request.getParameter("m_redirect") != null ? "&m_redirect=" + request.getParameter("m_redirect") : "";
						signUpLink += request.getParameter("stop_mredirect") != null ? "&stop_mredirect=" + request.getParameter("stop_mredirect") : "";
						if(IAMUtil.isValidEmailId(username))
						{
							signUpLink += "&email="+URLEncoder.encode(username, "UTF-8");
						}
					}
					message = Util.getI18NMsg(request, "IAM.ERROR.NO_SUCH_EMAIL",signUpLink);
				}
				else
				{
					message = Util.getI18NMsg(request, "IAM.ERROR.USER.NOTEXIST");
				}
            }
			else if ("IP.NOT.ALLOWED.ORG.USER".equals(cause)) 
			{
				// Org users get a message naming the org contact's email, HTML-encoded; others get
				// the generic IP message.
				Org org = (user.isOrgUser()) ? Util.ORGAPI.getOrg(user.getZOID()) : null;
				if (org != null) 
				{
					UserEmail orgAdminEmailid = Util.USERAPI.getPrimaryEmail(org.getOrgContact());
					String orgAdminEmail = orgAdminEmailid.getEmailId();
					message = Util.getI18NMsg(request, "IAM.ERROR." + cause, orgAdminEmail);
					response.getWriter().println("showorguserTrustedIpmsg('" + IAMEncoder.encodeHTML(message) + "')");
					return;
				}
				else 
				{
					response.getWriter().println("showorguserTrustedIpmsg('" + Util.getI18NMsg(request, "IAM.ERROR.IP_NOT_ALLOWED") + "')");
					return;
				}
			}
			else if (cause != null)
			{
				// Any other cause maps to the key "IAM.ERROR." + cause, e.g.
				// "IAM.ERROR.INVALID_PASSWORD".
				message = (cause!= null)? Util.getI18NMsg(request, "IAM.ERROR."+cause):null;
			}

		}
        catch(Exception ex)
        {
            // A lookup failure is only logged; message may stay null and the steps below still
            // run.
            LOGGER.log(Level.WARNING, "Exception at sign in fail response ", ex);
        }
		String signinTrackCookie = IAMUtil.getCookie(request, SIGNIN_TRACK_COOKIE);
		Util.SignInFailedErrorCode errorcode = Util.SignInFailedErrorCode.getErrorCode(cause);

		// The failed-sign-in audit is queued only with a login id, a cause, the tracking cookie
		// and a known error code.
		if(Boolean.parseBoolean(AccountsConfiguration.getConfiguration("userFailedSignInAudit_enable", "true")) && username != null && cause!=null && signinTrackCookie!= null && errorcode != Util.SignInFailedErrorCode.UNKNOWN)
		{
			UserAuditTaskRunnableUpdater.enQ(9,username,(user!=null?user.getZUID():-1L),request.getRemoteAddr(),
			request.getParameter("servicename"),request.getHeader("Referer"),Util.getUserAgentForSignin(request),System.currentTimeMillis(),errorcode.getValue(), 1,signinTrackCookie,(user != null) ? user.getZaid() : "-1");
			Util.SignInFailedErrorCode.updateFailedAuditStats(errorcode);
		}
        
        if(cause != null && Util.isBruteForceControllerEnabled() && DosControllerUtil.isUnderSecurityHIP(request,true))
        {
            // captcha.verify means a captcha was already solved on this request, so the message is
            // shown in the captcha form instead of asking again.
            if(!"true".equals(request.getAttribute("captcha.verify")))
            {
                handleHIPRequiredError(request, response);
            }
            else
            {
                response.getWriter().println("showhiperror('"+IAMEncoder.encodeJavaScript(message)+"')");
            }
            return;
        }
            
        // Only these credential failures raise the per-user sign-in count that drives DoS HIP.
        if(cause != null && ("NO_SUCH_USER".equals(cause)
                            ||"INVALID_PASSWORD".equals(cause)
                            ||"NO_SUCH_ACCOUNT".equals(cause)))
        {
            DosControllerUtil.setUserSignInCount(request);
            if(DosControllerUtil.isUnderHIPControl(request))
            {
                if(!"true".equals(request.getAttribute("captcha.verify")))
                {
                    handleHIPRequiredError(request, response);
                }
                else
                {
                    response.getWriter().println("showhiperror('"+IAMEncoder.encodeJavaScript(message)+"')");
                }
                return;
            }
        }
        
		if (cause != null)
		{
			String[] bruteForceParams = {username, request.getRemoteAddr()};
			JSONObject actionJson = BruteForceController.increment(BFC_USE_CASE,bruteForceParams);
			if(actionJson != null)
			{
				BruteForceController.Action action = (BruteForceController.Action)actionJson.opt("action");
				// Any action ranked above allow requires a captcha on the next attempt.
				if(action.getPriority()>BruteForceController.Action.allow.getPriority())
				{
					if(!"true".equals(request.getAttribute("captcha.verify")))
            		{
                		handleHIPRequiredError(request, response);
            		}
            		else
            		{
                		response.getWriter().println("showhiperror('"+IAMEncoder.encodeJavaScript(message)+"')");
            		}
				    return;
				}
			}
		}

		if(message != null)
        {
            response.getWriter().print("showmsg('"+IAMEncoder.encodeJavaScript(message)+"');");
        }
    }
    
    /**
     * Returns the value of the cookie only when exactly one with that name is sent; none gives
     * null, and a second match removes the IAM ticket cookie and gives null, e.g. two _z_identity
     * cookies.
     */
    public static String getCookie(HttpServletRequest req, HttpServletResponse res, String cookieName)
	{
    	String ticket=null;
    	Cookie cs[] = req.getCookies();
    	boolean moreThanOneCookieErrorCondition = false;
    	if(cs == null)
		{
    		return null;
		}
    	for (Cookie c: cs)
    	{    		
    		if (c.getName().equals(cookieName)) 
    		{
    			if (moreThanOneCookieErrorCondition) 
    			{
					IAMUtil.removeCookie(req,res, IAMProxy.getIAMCookieName());
					return null;
    			}    			
    			ticket = c.getValue();
    			moreThanOneCookieErrorCondition = true;
    		}
    	}
        return ticket;
	}
    
    /**
     * Returns null after a success response has been written, or a cause string. Checks run in
     * order: password (ajax only), portal id, portal domain, allowed IP, active user, service
     * account, allowed-orgs header, third-party permission, domain association. Any exception
     * becomes REMOTE_SERVER_ERROR.
     */
    public static String authenticateUser(HttpServletRequest req, HttpServletResponse res, User user, String password, boolean ajax, String  servicename,String serviceurl,ServletContext context)
    {
		String cause = null;
		
		Service service = null;
		UserAccount ua = null;
		
		try {
			if(!Util.isValid(servicename))
			{
				servicename = Util.getIAMServiceName();
			}
			// An unknown service name falls back to the IAM service.
			service = Util.SERVICEAPI.getService(servicename);
			if(service == null) 
			{
				service = Util.SERVICEAPI.getService(Util.getIAMServiceName());
			}
			
			String portalid = req.getParameter("portal_id");
			String portalDomain = req.getParameter("portal_domain");
			
			OrgDomain od = null;
			if(Util.isValid(portalDomain))
				od = Util.ORGAPI.getOrgDomain(portalDomain);
			
			String ipaddress = req.getRemoteAddr();
			
			// The password is verified only on ajax calls; the GET path for an already signed-in
			// user passes ajax=false.
			if(ajax && !CSPersistenceAPIImpl.verifyPassword(user, password))
			{
				cause  = "INVALID_PASSWORD";
				return cause;
			}
			if(Util.isValid(portalid))
			{
				// A portal id must equal the user's account id, compared ignoring case.
				if(!portalid.equalsIgnoreCase(user.getZaid()))
				{
					cause = "NOT_AUTHORIZED_ACCESS";
					return cause;
				}
			}
			if(Util.isValid(portalDomain))
			{
				// A portal domain must resolve to an org domain of the user's own org.
				if(od == null || od.getZOID() != user.getZOID())
				{
					cause = "NOT_AUTHORIZED_ACCESS";
					return cause;
				}
			}
			if((cause = IAMUtil.checkAndGetAllowedIPErrorCode(user, ipaddress)) != null)
			{
				// Org super admins get the generic IP_NOT_ALLOWED cause instead of the specific
				// code.
				if(user.isOrgSuperAdmin())
				{
					cause = "IP_NOT_ALLOWED";
				}
				return cause;
			}
			if(!user.isActive())
			{
				cause = "USER_NOT_ACTIVE";
				return cause;
			}
			// Without an account for the service, one is created only when the service allows
			// auto-registration; a creation failure gives REMOTE_SERVER_ERROR.
			if((ua = Util.USERAPI.getAccount(user.getZUID(), service.getServiceId())) == null && !service.isAutoRegistration())
			{
				cause = "REGISTRATION_NOT_ALLOWED";
				return cause;
			}
			if(ua == null && !Util.USERAPI.createAccount(user.getZUID(), service.getServiceId()))
			{
				cause = "REMOTE_SERVER_ERROR";
				return cause;
			}
			else if(ua != null && !ua.isEnabled())
			{
				cause = "ACCOUNT_NOT_ACTIVE";
				return cause;
			}
			// When the allowed-orgs header is sent, the user's org id must be in its comma list,
			// e.g. "101,202" admits org 202 and rejects 303.
			String temp = req.getHeader("X-Zoho-Allowed_Orgs");
			if(temp != null)
			{
				List<String> list = Arrays.asList(temp.split(","));
				String zoid = String.valueOf(user.getZOID());
				if(!list.contains(zoid))
				{
					return "UNAUTHORIZED_ORG_NETWORK_ACCESS";
				}
			}
			
			String action = req.getParameter("action");		
			// On /signin/auth outside account linking, the temporary auth token data in the thread
			// is cleared so it cannot affect this sign-in.
			if(req.getRequestURI().equals(req.getContextPath()+"/signin/auth") && !"linkAccount".equals(action))
			{
				ThreadLocalObjects.addToThreadLocal("temp_authtoken", null);
			}
			// No identity provider means a direct sign-in; any provider other than SAML needs the
			// user's third-party sign-in permission.
			AccountsConstants.IdentityProvider idp = Util.getIDP(req);
			if(idp == null)
			{
				idp = AccountsConstants.IdentityProvider.ZOHO;
			}			
			else if(AccountsConstants.IdentityProvider.SAML != idp && !Util.AUTHAPI.isUserAllowed(user.getZUID(), "ENABLED_THIRDPARTY_SIGNIN"))
			{
				return "DISABLED_THIRDPARTY_SIGNIN";
			}
			try
			{
				JSONObject fsDetails = Util.getTempAuthTokenDataFromThreadLocal();
				String provider = null;
				if(Util.isValid(fsDetails) && Util.isValid(provider = fsDetails.optString("provider")) && Boolean.parseBoolean(AccountsConfiguration.getConfiguration(provider.toLowerCase()+".block.associate","false")))
				{
					AccountsConstants.ServiceOrgType sOrgType = AccountsConstants.ServiceOrgType.getServiceOrgType(fsDetails.optString("servicename"));
					List<ServiceOrg> serviceOrgs;
					if(sOrgType!=null && (serviceOrgs = Util.serviceOrgAPI.getServiceOrgs(sOrgType.getType(), user.getZUID()))!=null)
					{
						AccountsInternalConst.OAuthProvider oauthProvider = AccountsInternalConst.OAuthProvider.valueOf(provider.toLowerCase());
						FSConsumerInterface oAuthConsumerImpl = FSConsumerUtil.getFSConsumerImpl(oauthProvider);
						String userFSResponse = fsDetails.optString("fsresponse");
						HashMap<String, String> details = (HashMap<String, String>) oAuthConsumerImpl.getDataMap(userFSResponse);
						String email = details.get("email");
						if(Util.isValid(email))
						{
							int index = email.indexOf('@');
							String domain = email.substring(index+1);
							ServiceOrg sorg = Util.serviceOrgAPI.getServiceOrg(sOrgType.getType(), domain);
							if(sorg!=null)
							{
								ServiceOrgMember mem = Util.serviceOrgAPI.getMember(sOrgType.getType(), sorg.getZSOID(), user.getZUID());
								if(mem == null)
								{
									req.setAttribute("domain",domain);
									req.setAttribute("provider",provider);
									return "ORG_ALREADY_EXISTS_FOR_THE_DOMAIN";
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.INFO,"Exception while validating Serviceorg domain for blocking associate ZUID :: {0} + domain :: {1}",user.getZUID());
			}
			// The mode of sign-in is set only once per request, e.g. the sign-in value and the
			// provider's database value joined as "<op>-<idp>".
			if(getModeOfSigninAttribute() == null)
			{
				setModeofSigninAttribute(("true".equals(req.getAttribute("is.signup")) ? AccountsConstants.UserOperation.SIGNUP.getValue() : AccountsConstants.UserOperation.SIGNIN.getValue()), idp.dbValue());			
			}
			boolean isNewSignIn = ajax || ("true".equals(req.getAttribute("signinfwd")));
            if (isNewSignIn)
            {			
				boolean setTicketForNativeApps = Boolean.parseBoolean(req.getParameter("getticket"));
				String[] scopes = req.getParameterValues("scopes");
				if(!Util.isValid(scopes))
				{
					String scopesArrray = (String)req.getAttribute("scopes");
					if (Util.isValid(scopesArrray)) 
					{
						scopes = scopesArrray.split(",");
						setTicketForNativeApps = Boolean.parseBoolean(req.getAttribute("getticket").toString());
					}
				}
				
				//Scopes without getticket mean a native app sign in
				boolean isNativeAppLogin = !Boolean.parseBoolean(AccountsConfiguration.getConfiguration("disable.mob.signin", "false")) && !setTicketForNativeApps && Util.isValid(scopes) ;
				if(!isNativeAppLogin && ((Util.isValid(IAMUtil.getCookie(req,"_mobile_app_clientid")) || Util.isValid(req.getAttribute("_mobile_app_clientid")))))
				{
					isNativeAppLogin = true;
				}

            	// Stays -1 without a password; a one-time password or PP105 error gives 0, which
            	// sendSuccessResponse treats as expired; org users get the remaining days.
            	int remainingDaysForPasswordExpiry = -1;
				boolean isOneTimePassword =false;
				if(Util.isValid(password))
				{
					AccountsProto.Account.User.Password passwd = Accounts.getPasswordURI(user.getZaid(), user.getZUID()).GET();
					if(passwd != null) {
						isOneTimePassword = passwd.getIsOneTimePassword();
					}
					try
					{
						if(isOneTimePassword)
						{
							remainingDaysForPasswordExpiry = 0;
						}
						else if(user.getZOID() != -1)
						{
							remainingDaysForPasswordExpiry = Util.USERAPI.getRemainingDaysOfPasswordExpiry(user.getZUID());
						}
					}
					catch(IAMException e)
					{
						if(e.getErrorCodeObj() == IAMException.IAMErrorCode.PP105)
						{
							remainingDaysForPasswordExpiry = 0;
						}
					}
				}
            	// An empty or IAM service name is replaced by the servicename attribute when set.
            	if((!IAMUtil.isValid(servicename))|| (Util.getIAMServiceName().equalsIgnoreCase(servicename))) {
					if (IAMUtil.isValid(req.getAttribute("servicename")))
						servicename = (String) req.getAttribute("servicename");
					else
						servicename = Util.getIAMServiceName();
				}
				service = Util.SERVICEAPI.getService(servicename);
				if(service == null)
				{
					service = Util.SERVICEAPI.getService(Util.getIAMServiceName());
				}

            	// Referrer comes from partner_domain, then SignUp.REFERRER, then the Referer
            	// header's domain; a missing, invalid or skip-listed value falls back to the
            	// service host.
            	String referrer = Util.isValid(req.getParameter("partner_domain")) ? req.getParameter("partner_domain").trim() : SignUp.REFERRER(req);
            	if(!Util.isValid(referrer) && req.getHeader("Referer")!=null)
            	{
            		referrer =  IAMUtil.getDomain(req.getHeader("Referer"));
            	}
				if((referrer==null) || (!referrer.startsWith("http") && !IAMUtil.isValidExternalDomainName(referrer)) || ((!Util.getIAMServiceName().equalsIgnoreCase(service.getServiceName())) && Util.skipReferrerDomain(IAMUtil.getDomain(referrer))))
				{
					referrer = service.getHostNameWithPort();
				}			
				// A ticket already issued earlier in the request is reused, otherwise a new one is
				// generated for the caller's address.
				String ticket = req.getAttribute("ticket") != null ? (String)req.getAttribute("ticket") : ProtoUtil.generateUserTicket(user, ipaddress, -1);
	        	if(Util.isTFAEnabled(user))
				{
	        		// TFA users who are unconfirmed only get an audit entry; confirmed ones have
	        		// their trusted-device cookie validated.
	        		if(!Util.isUserConfirmed(user))
					{
						UserAuditTaskRunnableUpdater.enQ(1, user.getZUID(), user.getLoginName(), System.currentTimeMillis(), idp.getCookieValue() + "_UN", ipaddress, referrer, service.getServiceId(),Util.getUserAgentForSignin(req),ticket);
					}
					else
					{
						String cookieDetails = IAMUtil.getCookie(req,Util.getTFACookieName(user.getZUID()));
						CSPersistenceAPIImpl.validateTFATicket(user, cookieDetails);//Trust Device cookie to be validated
					}
				}
				if (ajax && "linkAccount".equals(action))
				{
					FSConsumerUtil.associateFederatedSigninAccountAndGetReturnUrl(res, user);
				}
				if(AccountsConstants.IdentityProvider.SAML != idp) 
				{
					IAMUtil.removeCookie(res,"_scp_tmp");
				}
				IAMUtil.removeCookie(res, "tfa_ac");
				IAMUtil.removeCookie(res, "iam_app");
            	
				req.setAttribute("referer", referrer);
				req.setAttribute("iam.user", user);
            	sendSuccessResponse(req, res, servicename, serviceurl, ticket, ajax, remainingDaysForPasswordExpiry, context);
            }
            else
            {
				// The already signed-in path reuses the lifetime stored in _imtrem through the
				// remember.cookie attribute, which getRememberMeValue reads first.
				int remember = IAMUtil.getInt(IAMUtil.getCookie(req, "_imtrem"));
				req.setAttribute("iam.user", user);
				req.setAttribute("remember.cookie", remember);
				sendSuccessResponse(req, res, servicename, serviceurl, null, ajax, -1, context);
            }
		}
		catch(Exception ie)
		{
			LOGGER.log(Level.WARNING, null, ie);
			cause =  "REMOTE_SERVER_ERROR";	
			return cause;
		}
		return null;
    }
    
    private static void setSignInTrackCookie(HttpServletRequest request, HttpServletResponse response)
    {
        String signIncookie = IAMUtil.getCookie(request, SIGNIN_TRACK_COOKIE);
        if(!Util.isValid(signIncookie)) // setting track cookie only if not already present
        {
            // Created only when absent, so the value stays stable across attempts; it is an MD5 of
            // address, user agent, time and a random code, written as a browser-session cookie.
            signIncookie = IAMUtil.MD5(request.getRemoteAddr()+request.getHeader("User-Agent")+String.valueOf(System.currentTimeMillis())+MailUtil.Generator.RandomCode);
	        IAMUtil.addCookie(response, SIGNIN_TRACK_COOKIE, signIncookie, -1, true);
        }
    }
    private static void handleHIPRequiredError(HttpServletRequest request,HttpServletResponse response) throws IOException
    {
        // On /login the client reloads the page with the login id and hiperror=true&newtheme=true,
        // after dropping existing copies of those two parameters, e.g.
        // "/ctx/login?LOGIN_ID=a%40b.com&x=1&hiperror=true&newtheme=true".
        if("/login".equals(request.getRequestURI().substring(request.getContextPath().length())))
        {
            StringBuilder url=new StringBuilder(request.getContextPath());
            String loginId=request.getParameter("LOGIN_ID");
            url.append("/login?LOGIN_ID=").append(Util.encode(loginId)).append("&");
            String queryString=request.getQueryString();
            if(Util.isValid(queryString))
            {
                List<String> params=Arrays.asList(new String[]{"hiperror","newtheme"});
                url.append(Util.removeParamsFromQueryString(queryString, params)).append("&");
            }
            url.append("hiperror=true&newtheme=true");
			response.getWriter().print("switchto('" + IAMEncoder.encodeJavaScript(url.toString()) + "');");
        }
        else
        {
            response.getWriter().println("showhiperror('HIP_REQUIRED')");
        }
    }
    
    /**
     * Joins the prefix and the numbers with "-", e.g. mode "a" with 1 and 2 gives "a-1-2", null
     * mode with 3 gives "3", and no numbers return mode unchanged.
     */
    public static String toModeofSigninString(String mode,int... modes) 
    {
    	if(modes != null && modes.length > 0)
    	{
    		mode = (Util.isValid(mode) ? mode + "-" : "" );
    		for(int i=0;i<modes.length;i++)
    		{
    			mode += modes[i];
    			if(i+1 < modes.length)
    				mode += "-";
    		}
    	}
    	return mode;
    }
    
	public static void setModeofSigninAttribute(int... modes)
	{				
		setModeofSigninAttribute(null,modes);
	}
	
	public static void setModeofSigninAttribute(String mode, int... modes)
	{
		// Without a current request nothing is stored, and an empty result is never written.
		HttpServletRequest req = IAMUtil.getCurrentRequest();
		if(req == null)
		{
			return;
		}
		mode = toModeofSigninString(mode, modes);
		if(Util.isValid(mode))
		{
			req.setAttribute("mode.of.signin", mode);
		}
	}
		
	/**
	 * Reads back what setModeofSigninAttribute stored; authenticateUser uses a null result to set
	 * it only once.
	 */
	public static String  getModeOfSigninAttribute() 
	{
		HttpServletRequest req = IAMUtil.getCurrentRequest();
		if(req!=null&&req.getAttribute("mode.of.signin")!=null) 
		{
			return String.valueOf(req.getAttribute("mode.of.signin"));				
		}	
		return null;
	}
	
	public static void setModeofSigninToJson(JSONObject jobj, String mode)
	{
		if(Util.isValid(jobj) && Util.isValid(mode))
		{
			jobj.put("mode.of.signin",mode);
		}
	}
	
	/**
	 * optString returns an empty string when the key is absent; null is returned only for an
	 * invalid object.
	 */
	public static String getModeofSigninFromJson(JSONObject jobj) 
	{
		if(Util.isValid(jobj))
		{
			return jobj.optString("mode.of.signin");
		}
		return null;
	}
}
