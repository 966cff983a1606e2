/*
 * Logs a user out and then shows a result page or returns a script snippet. doGet resolves the
 * service and return URL. closeTicket finds the session ticket in the IAM cookie, the ticket
 * parameter or the first token-pair auth header, and resolves the user. It then runs a
 * SAML-session lookup and the deletion of the "_iampt" token on the SignOut thread pool. Finally
 * it records the user, the return URL and any SAML id as request attributes. removeIAMCookies then
 * expires known cookies, and sendLogoutResponse either prints a JavaScript call or forwards to
 * logout.jsp with those attributes.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AuthHeaderManager;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.actions.saml.SamlSpDetails;
import com.zoho.accounts.internal.saml.SamlProviderUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Criteria;
import com.zoho.resource.task.TaskExecutor;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *<p>
 * Handles Logout requests
 */
public class SignOut extends HttpServlet  {
	private static final long serialVersionUID = -7766146792608291230L;
	static final Logger logger = Logger.getLogger(SignOut.class.getName());

	@Override
	public void init(ServletConfig config) throws ServletException {        
		super.init(config);
	}

/**
 * Handles POST requests for logout URIs
 */
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException,
			IOException{
		doGet(req, res);
	}
  /**
   * Handles GET request for logout URIs
   */
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException,
	IOException {
		String servicename = req.getParameter("servicename");
		String serviceurl = req.getParameter("serviceurl");
		// backtourl is used only when serviceurl is absent.
		serviceurl = serviceurl == null ? req.getParameter("backtourl")
				: serviceurl;
		boolean ajax = Boolean.parseBoolean(req.getParameter("IS_AJAX"));

		// The service name falls back from servicename to SERVICE_NAME, and then to the IAM
		// service itself.
		if (!Util.isValid(servicename)) {
			servicename = req.getParameter("SERVICE_NAME");
		}
		if (!Util.isValid(servicename)) {
			servicename = Util.getIAMServiceName();
		}
		Service service = Util.SERVICEAPI.getService(servicename);
		if (service == null) {
			// The name comes from the request, so it is HTML-encoded before it is echoed.
			res.getWriter().println(IAMEncoder.encodeHTML(servicename) + " not known to IAM.");
			return;
		}
		if (!Util.isValid(serviceurl)) {
			serviceurl = service.getWebUrl();
		}
		// A relative URL is prefixed with the service's web URL, so "/home" becomes that URL plus
		// "/home". Anything starting with "http", including "https", is kept as is.
		if (!serviceurl.startsWith("http")) {
			serviceurl = service.getWebUrl() + serviceurl;
		}
		// cause stays null unless closeTicket fails. A non-null cause makes the response report
		// failure.
		String cause = closeTicket(req,res);
		removeIAMCookies(req,res);
		sendLogoutResponse(req, res, serviceurl, ajax,cause);
	}
	
	  /**
	   * Called to close the user ticket 
	   */
	public static String closeTicket(HttpServletRequest req,HttpServletResponse res) {
		User user = null;
		String servicename = req.getParameter("servicename");
		String serviceurl = req.getParameter("serviceurl");
		serviceurl = serviceurl == null ? req.getParameter("backtourl")
				: serviceurl;
		req.getRemoteAddr();

		if (!Util.isValid(servicename)) {
			servicename = req.getParameter("SERVICE_NAME");
		}
		if (!Util.isValid(servicename)) {
			servicename = Util.getIAMServiceName();
		}
		Service service = Util.SERVICEAPI.getService(servicename);
		if (service == null) {
			// An unknown service skips all ticket handling and returns its message as the cause.
			return (servicename + " not known to IAM.");
		}
		if (!Util.isValid(serviceurl)) {
			serviceurl = service.getWebUrl();
		}
		if (!serviceurl.startsWith("http")) {
			serviceurl = service.getWebUrl() + serviceurl;
		}

		String ticket = IAMUtil.GET_IAM_COOKIE(req);
		// The ticket cookie takes priority over the ticket request parameter.
		ticket = ticket == null ? req.getParameter("ticket") : ticket; 
		AuthHeaderManager manager = TokenPairManager.initFromCookie(req, null, false);
		manager.setCookieDomain(IAMProxy.getIAMCookieDomain());
		// Only the first auth header is used. Its token is always exposed as "logout.tokenpair",
		// but it becomes the ticket only when neither the cookie nor the parameter supplied one.
		if(manager.getAuthHeaders() != null && !manager.getAuthHeaders().isEmpty()){
			AuthHeader h = manager.getAuthHeaders().get(0);
			if(h.getAuthtoken() != null) {
				req.setAttribute("logout.tokenpair", h.getAuthtoken());
				if(!Util.isValid(ticket)) {
					ticket = h.getAuthtoken();
				}
			}
		}	
		logger.log(Level.FINE, "The ticket in the logout request is " + (ticket != null ? "present" : "absent"));
		
		user = IAMUtil.getCurrentUser();		
		String cause = null;
		
		try {
			if(user == null) {
				// Without a current user, the ticket (possibly null) is used to look one up.
				user = Util.USERAPI.getTicketUser(ticket);
			}
			final String zuid = user != null ? String.valueOf(user.getZUID()) : null;
			final String zaid = user != null ? user.getZaid() : null;
			
			ThreadPoolExecutor executor = TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.SignOutExecutor).getThreadPoolInstance();
			
			final String tkt = ticket;
			final String pcToken =  IAMUtil.getCookie(req, "_iampt");
			// Failures in the SAML lookup are logged and swallowed, so the "_iampt" deletion still
			// runs. The SAML token is fetched only when the user has at least one SAML app.
			CompletableFuture<String> future = CompletableFuture.supplyAsync(new Supplier<String>() {
				@Override
				public String get() {
					String samlId = null;
					try {
						List<SamlSpDetails> sa = zuid != null ? SamlProviderUtil.getSamlAppsofUser(zuid) : null;
						if(sa!= null && sa.size()>0) {
							AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken token = Accounts.getTokenPairAuthTokenURI(zaid, zuid, tkt).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.TYPE,AccountsInternalConst.TokenPairAuthoTokenType.SAML_IDP.getIntValue())).build().GET();
							if(token != null) {
								samlId = token.getAuthToken();
							}
						}
					}
					catch(Exception e) {
						logger.log(Level.WARNING,"Error while retreiving SAML session id" + e);
					}
					try {
						if(Util.isValid(pcToken)) {
							CSPersistenceAPIImpl.deleteTempToken(pcToken);
						}
					}
					catch(IAMException e) {
						logger.log(Level.WARNING," exception when deleting password confirmation token");
					}
					return samlId;
				}
			}, executor);
			String samlId;
			try {
				// The wait is capped at one second. On a timeout, the catch at 351 only logs the
				// exception, so cause stays null and no samlId attribute is set. The finally block
				// removes the auth headers whether the wait succeeds or not.
				samlId = future.get(1, TimeUnit.SECONDS);
			}
			finally {
				AuthHeaderManager.removeAuthHeaderForAuthHeaderManager(req, res, manager, null);
			}
			if(samlId != null) {
				req.setAttribute("samlId", samlId);
			}
			
			if (user != null) {
				String referrer = req.getHeader("Referer");
				referrer = referrer == null ? Service.getHostWithPort(serviceurl)
						: IAMUtil.getDomain(referrer);

			}
		}
		catch (IAMException sqe) {
			logger.log(Level.WARNING, null, sqe);
			// The encoded message becomes the cause that sendLogoutResponse reports.
			cause = Util.encode(sqe.getMessage());
		}catch(Exception e) {
			logger.log(Level.WARNING,"@@@@@Exception while getting completable future deletion of ticket from db during signout",e);
		}
		if (user != null) {
			req.setAttribute("logout.user", user);
		}
		
		// A partner cookie, named after the IAM cookie plus "_partner", overrides the service URL.
		// Otherwise the URL is switched to HTTPS when IAMUtil.isSecure says so for the user's
		// organization, or for -1 when there is no user.
		String partnerURL = IAMUtil.getCookie(req, (IAMProxy.getIAMCookieName()) + "_partner");
		if(partnerURL!=null) {
			req.setAttribute("logout.serviceurl", partnerURL);
		}else {
			serviceurl = IAMUtil.isSecure(user != null ? user.getZOID() : -1, serviceurl) ? IAMUtil
					.toHTTPS(serviceurl) : serviceurl;
			if (serviceurl != null) {
				req.setAttribute("logout.serviceurl", serviceurl);
			}
		}	
		logger.log(Level.FINE, "The user in the logout request is " + user);
		return cause;
	}

	  /**
	   * Called to send appropriate response for logout URI
	   */
	public static void sendLogoutResponse(HttpServletRequest req,HttpServletResponse res,String serviceurl,boolean ajax,String cause) throws IOException, ServletException {
		
		// AJAX callers get a script statement rather than a page. The cause is JavaScript-encoded
		// because it sits inside a quoted string.
		if (ajax) {
			if (cause == null) {
				res.getWriter().print("showLogoutSuccess();");
			} else {				
				res.getWriter().print("showLogoutFailure('"
						+ IAMEncoder.encodeJavaScript(cause) + "');");
			}
			return;
		}
		// For the page path, the cause travels to the return URL as the CAUSE parameter.
		serviceurl = IAMUtil.appendParam(serviceurl, "CAUSE", cause);
		req.setAttribute("serviceurl", serviceurl);
		// The zidp cookie is removed, but its value is still handed to the page as an attribute.
		String zidp=IAMUtil.getCookie(req, "zidp");
		if(zidp != null)
		{
			IAMUtil.removeCookie(req,res,"zidp");
			req.setAttribute("zidp", zidp);
		}
		if(IAMUtil.getCookie(req,"_imtrem")!=null)
			IAMUtil.removeCookie(req,res,"_imtrem");
		req.getRequestDispatcher("/ui/unauth/logout.jsp").forward(req,res);
	}
	

	public static void removeIAMCookies(HttpServletRequest request,HttpServletResponse response){
		Cookie cs[] = request.getCookies();
		// A request without cookies returns before the P3P header is set.
		if(cs==null) 
			return;
		response.setHeader("P3P", "CP=\"CAO PSA OUR\"");
		
		List<String> cookies = AccountsInternalConst.Cookies.getCookies();
		List<String> startsWithCookies = AccountsInternalConst.Cookies.getStartsWithCookies();
		// A cookie is removed for the server's host name if its name is on the exact list or
		// starts with any listed prefix. If it matches several prefixes, removeCookie is called
		// once for each match.
		for(Cookie c : cs){
			if(cookies.contains(c.getName())) {
				String domain = request.getServerName();
				IAMUtil.removeCookie(c.getName(),domain,response);
			}
			else {
				for(String swcookie : startsWithCookies) {
					if(c.getName().startsWith(swcookie)) {
						String domain = request.getServerName();
						IAMUtil.removeCookie(c.getName(),domain,response);
					}
				}
			}
		}
	}
}
