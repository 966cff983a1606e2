/*
 * Writes JavaScript call text into the response body, reporting the outcome of a registration
 * request back to the calling page. FAILURE audits the error when the request carries an "rtk"
 * attribute and emits showError with a localized message. SUCCESS resolves the service and its
 * destination URL from request parameters and attributes, then sets the token-pair and DCL
 * cookies. It then either sends the client to the authorization page or emits showsuccess. SUCCESS
 * falls back to FAILURE when the service name can't be resolved to a configured service.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.AuthenticationParams;
import com.zoho.accounts.internal.Authenticator;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.resource.ResourceException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Response {

    static final Logger logger = Logger.getLogger(Response.class.getName());
    
    public static void FAILURE(String code, HttpServletRequest request, HttpServletResponse response, ServletContext ctx) throws IOException, ServletException {
        String regCookie = (String) request.getAttribute("rtk");
        logger.log(Level.INFO, "Registration Error in {0}: {1}", new Object[]{request.getRequestURI(), code});
        if (regCookie != null) {
            // Only INVALID_IMAGE_TEXT is mapped, to the HIP01 error code, before auditing; every
            // other code is recorded as given.
            String auditCode = "INVALID_IMAGE_TEXT".equals(code) ? IAMException.IAMErrorCode.HIP01.getErrorCode() : code;
            // Queues an audit entry keyed by the registration cookie value, with the client
            // address, the audit code and the submitted EMAIL_ID parameter.
            UserAuditTaskRunnableUpdater.enQ(2, 2, regCookie, request.getRemoteAddr(), auditCode,
            		request.getParameter("EMAIL_ID"));
        } ;
        String message = null;
        if (code != null) {
            // Codes become I18N keys, so "FOO" is looked up as "IAM.ERROR.FOO".
            code = "IAM.ERROR." + code;
            message = Util.getI18NMsg(request, code);
            // A lookup that returns its own key is treated as a missing translation, and the
            // generic key IAM.ERROR.CODE.Z101 is used instead.
            if (code.equals(message)) {
                logger.log(Level.FINE, "I18N key is not present for the key {0}", code);
                code = "IAM.ERROR.CODE.Z101";
                message = Util.getI18NMsg(request, code);
            }
            // The code sent to the page becomes the English text for the key, while message stays
            // in the request's locale.
            code = Util.getI18NMsg("en", code);
        }
        // String.valueOf writes a null code or message as the text "null"; both values are encoded
        // for a single-quoted JavaScript string.
        response.getWriter().println("showError('" + IAMEncoder.encodeJavaScript(String.valueOf(code)) + "', '" + IAMEncoder.encodeJavaScript(String.valueOf(message)) + "');");
    }

    public static void SUCCESS(HttpServletRequest request, HttpServletResponse response, ServletContext ctx) throws IOException, ServletException {
        // The URL comes from serviceurl, then backtourl, then the FROM_URL attribute; only null
        // triggers the next source, so an empty parameter is kept.
        String serviceurl = request.getParameter("serviceurl");
        serviceurl = serviceurl == null ? request.getParameter("backtourl") : serviceurl;
        serviceurl = serviceurl == null ? (String) request.getAttribute("FROM_URL") : serviceurl;

        // Each service name source is used only if Util.isValid accepts it, ending with the IAM
        // service's own name.
        String servicename = request.getParameter("servicename");
        servicename = Util.isValid(servicename) ? servicename : request.getParameter("SERVICE_NAME");
        servicename = Util.isValid(servicename) ? servicename : (String) request.getAttribute("servicename");
        servicename = Util.isValid(servicename) ? servicename : Util.getIAMServiceName();
        Service service = Util.SERVICEAPI.getService(servicename);
        // An unknown service produces only the SERVICE_NOT_CONFIGURED error output and stops here.
        if (service == null) {
            FAILURE("SERVICE_NOT_CONFIGURED", request, response, ctx);
            return;
        }
        // Without a usable URL, /iam/register requests go to the service's sign-up URL when it has
        // one, and all others to its web URL.
        if (!Util.isValid(serviceurl)) {
            if ("/iam/register".equals(request.getRequestURI()) && service.getSignUpUrl() != null) {
                serviceurl = service.getSignUpUrl();
                logger.log(Level.FINE, "Switching to new version  {0}", serviceurl);
            } else {
                serviceurl = service.getWebUrl();
            }
        }
        // A relative URL such as "/home" is prefixed with the same base chosen above; anything
        // starting with "http", including "https", is left as is.
        if (!serviceurl.startsWith("http")) {
            if ("/iam/register".equals(request.getRequestURI()) && service.getSignUpUrl() != null) {
                serviceurl = service.getSignUpUrl() + serviceurl;
                logger.log(Level.FINE, "Switching to new version  {0}", serviceurl);
            } else {
                serviceurl = service.getWebUrl() + serviceurl;
            }
        }
        User user = (User) request.getAttribute("iam.user");
        // With no user in the request, -1 is passed as the organization id when deciding whether
        // the URL must be HTTPS.
        boolean secureonly = IAMUtil.isSecure(user != null ? user.getZOID() : -1, serviceurl);
        serviceurl = secureonly ? IAMUtil.toHTTPS(serviceurl) : serviceurl;

        IAMProxy.getIAMCookieName();
        DCLUtil.setDCLCookies(response, DCLUtil.getPresentLocation());

        String tmpTicket = null;
        String cookiedomain = Util.getMatchedDomainForURLs(request.getServerName(), serviceurl);
		try {
			AuthenticationParams params = new AuthenticationParams(request);
			// Generates a token-pair header for the user, merges it into the manager built from
			// the request's existing cookie, and writes the cookie under the IAM cookie domain.
			TokenPairManager.TokenPairAuthHeader tokenPairAuth = Authenticator.generateAccountsTokenPair(request, user.getZaid(), user.getZUID()+"", params, -1);
			TokenPairManager tokenPairManager = TokenPairManager.initFromCookie(request, user.getZaid(), params.isClientUser());
			tokenPairManager.setCookieDomain(IAMProxy.getIAMCookieDomain());
			tokenPairManager.addAuthHeader(tokenPairAuth);
			tokenPairManager.setCookie(request, response, -1, true);
			// A temporary ticket tied to the service URL is created only when no cookie domain
			// matches both the server name and the service URL.
			if (cookiedomain == null) {
				String digestAdt = com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(tokenPairAuth);
				tmpTicket = Authenticator.checkAndGenerateTokenPairAuthToken(user.getZaid(), user.getZUID()+"", digestAdt, AccountsInternalConst.TokenPairAuthoTokenType.TEMPORARY, serviceurl);
			}
		} catch (IAMException e) {
			logger.log(Level.WARNING, "Exception in generating / setting ticket, ZUID : "+(user != null ? user.getZUID() : -1), e);
		} catch(ResourceException e) {
			logger.log(Level.WARNING, "@@@@TOKENPAIR: Exception in generating domain ticket, ZUID : "+(user != null ? user.getZUID() : -1), e);
		}
        // With no shared cookie domain, a ticket turns the URL into the service's OAuth authorize
        // URL with a "ticket" parameter.
        if (cookiedomain == null) {
            if (Util.isValid(tmpTicket)) {
                serviceurl = com.zoho.accounts.internal.util.Util.getOAuthorizeUrl(servicename, serviceurl, null);
                serviceurl = IAMUtil.appendParam(serviceurl, "ticket", tmpTicket);
            }
            // Untrusted destinations are saved in the session and the client is switched to
            // authorize.jsp instead of the success callback.
            if (!IAMUtil.isTrustedDomain(user.getZUID(), serviceurl)) {
                request.getSession().setAttribute("thirdparty.serviceurl", serviceurl);
                logger.log(Level.FINE, "IAM2 SignUp : Request authorization for the url {0}", serviceurl);
                response.getWriter().print("switchto('" + IAMEncoder.encodeJavaScript(request.getContextPath()) + "/ui/unauth/authorize.jsp');");
                return;
            }
        }
        // Unconfirmed users get their primary email passed as the warning argument; confirmed
        // users get null.
        String warning = user.isConfirmed() ? null : user.getPrimaryEmail();
        logger.log(Level.FINE, "IAM2 SignUp : All the validaton done. Going to redirect to service url {0}", serviceurl);
        response.getWriter().println("showsuccess('" + IAMEncoder.encodeJavaScript(serviceurl) + "'," + "\"" + IAMEncoder.encodeJavaScript(warning) + "\");");
    }
    
}
