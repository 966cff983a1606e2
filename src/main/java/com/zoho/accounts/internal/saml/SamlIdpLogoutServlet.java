/*
 * Handles SAML single logout where this service acts as the identity provider and the caller is a
 * registered service-provider app, named by the last path segment. A SAMLRequest is decoded and
 * tied to the session user, that user's SAML app and the email in the request. It is then answered
 * with a LogoutResponse built for that app, and the request is either forwarded to /logout or
 * rendered through the logout template. Without a SAMLRequest, the user is redirected to the
 * RelayState if the data handler trusts it, otherwise to the IAM URL. GET and POST both run
 * processRequest, getLogoutRequestId supplies the InResponseTo value, and failures include
 * samlerror.jsp with a localised ERROR_MESSAGE.
 */
package com.zoho.accounts.internal.saml;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.saml.SAMLEngine;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.signin.DataHandler;
import com.zoho.accounts.internal.signin.ZohoDataHandler;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.templateengine.TemplateLoader;
import com.zoho.resource.CodecUtil;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SamlIdpLogoutServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(SamlIdpLogoutServlet.class.getName());

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    /**
     * Every failure path, including exceptions, includes samlerror.jsp rather than forwarding to
     * it, after the content type has been set at the top.
     */
    protected void processRequest(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
        try {
            response.setContentType("text/html;charset=UTF-8");
            String uri = req.getRequestURI();
            SecurityRequestWrapper request = SecurityRequestWrapper.getInstance(req);
            // The app id is the last path segment, so /saml/logout/987 gives 987. Because split
            // drops trailing empty strings, /saml/logout/987/ also gives 987.
            String[] split = uri.split("/");
            String appid = split[split.length - 1];
            String samlRequest = req.getParameter("SAMLRequest");
            String relayState = req.getParameter("RelayState");
            if (samlRequest != null) {
                // The request is Base64-decoded, then inflated. If inflate yields null, new
                // String(null) throws and the catch block shows the invalid-request error.
                samlRequest = new String(SAMLEngine.inflate(CodecUtil.BASE64_DECODE(samlRequest)));

                Document samlDocument = SAMLEngine.getAsDocument(samlRequest);
                if (samlDocument == null) {

                    request.setAttribute("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.INVALID_LOGOUT_REQUEST"));
                    request.getRequestDispatcher("/ui/unauth/samlerror.jsp").include(request, response);
                    return;
                }
                // Without a session there is no user to log out and no account to find the app in,
                // so the request is refused before the app lookup.
                User currentuser = IAMUtil.getCurrentUser();
                if(currentuser == null){
                    logger.log(Level.INFO, "User session not exists");
                    request.setAttribute("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.INVALID_LOGOUT_REQUEST"));
                    request.getRequestDispatcher("/ui/unauth/samlerror.jsp").include(request, response);
                    return;
                }
                // The app is looked up under the session user's account id, so an app id belonging
                // to another account finds nothing.
                AccountsProto.Account.AppAccount.SAMLSpApp spApp = SamlProviderUtil.getSamlSpApp(currentuser.getZaid(), appid);
                if (spApp == null) {
                    request.setAttribute("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.SAML.APP_DOESNOT_EXIST"));
                    request.getRequestDispatcher("/ui/unauth/samlerror.jsp").include(request, response);
                    return;
                }

                Element samlElement = samlDocument.getDocumentElement();
                String emailAddress = SAMLEngine.getUserName(samlElement);

                boolean isValidResuest = false;
                String status = SAMLConstants.SAML_REQUESTER_STATUS;
                // The NameID must be a valid email address, must resolve to a user whose ZOID is
                // not -1, and must be the session user; any failure leaves status at Requester.
                if (IAMUtil.isValidEmailId(emailAddress)) {
                    User user = Util.USERAPI.getUser(emailAddress);
                    if (user != null && user.getZOID() != -1L) {
                        if (user.getZuid().equals(currentuser.getZuid())) {
                            isValidResuest = true;
                            status = SAMLConstants.SAML_SUCESS_STATUS;
                        } else {
                            logger.log(Level.INFO , "Current User {0} and Requested User{1} Not Matched" , new Object[] { currentuser.getZuid() , user.getZuid() } );
                        }

                    } else {
                        logger.log(Level.INFO , "Invalid User {0}" , emailAddress);
                    }
                } else {
                    logger.log(Level.INFO, "Invalid Email Address {0}", emailAddress);
                }

                // May be null if the document has no namespaced LogoutRequest or no ID attribute;
                // it is passed on as InResponseTo either way.
                String id = getLogoutRequestId(samlDocument);
                String spLogoutUrl = spApp.getLogoutUrl();
                // A response is sent only when the app has a logout URL. Otherwise, valid requests
                // go straight to /logout and invalid ones to the IAM URL with no SAML reply.
                if (IAMUtil.isValid(spLogoutUrl)) {
                    String logoutResponse = SamlProviderUtil.setLogoutResponse(spApp, id, status);
                    Map<String ,Object> tagMap = SAMLEngine.converToTemplateMap(spLogoutUrl, "SAMLResponse", logoutResponse, relayState);
                    // An invalid request has its Requester response rendered through the logout
                    // template at once, skipping both the forward and the redirect.
                    if (!isValidResuest) {
                        response.setContentType("text/html; charset=utf-8");
                        TemplateLoader.loadScreenContent(request, AccountsInternalConst.ScreenFileTemplate.LOGOUT, tagMap, response.getWriter());
                        return;
                    }
                    request.setAttribute("saml.response.redirection", tagMap);
                }

                if (isValidResuest) {
                    // app_id and the response data are set before the forward so /logout receives
                    // them.
                    request.setAttribute("app_id", spApp.getAppId());
                    request.getRequestDispatcher("/logout").forward(request, response);
                } else {
                    response.sendRedirect(Util.getIAMURL());
                }
            } else {
                // With no SAMLRequest, a RelayState is Base64-decoded and used only if the data
                // handler trusts it for the session user, who may be null; otherwise the user goes
                // to the IAM URL.
                String redirectUrl = Util.getIAMURL();
                if (IAMUtil.isValid(relayState)) {
                    String relayStateUrl = new String(IAMUtil.BASE64_DECODE(relayState));
                    DataHandler dataHandler = new ZohoDataHandler();
                    if (dataHandler.isTrustedDomain(request, IAMUtil.getCurrentUser(), relayStateUrl)) {
                        redirectUrl = relayStateUrl;
                    }
                }
                response.sendRedirect(redirectUrl);
            }
        } catch (Exception ex) {
            // Exceptions are logged and turned into the same invalid-request page, rendered
            // through the unwrapped request.
            logger.log(Level.SEVERE, null, ex);
            req.setAttribute("ERROR_MESSAGE", Util.getI18NMsg(req, "IAM.INVALID_LOGOUT_REQUEST"));
            req.getRequestDispatcher("/ui/unauth/samlerror.jsp").include(req, response);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Reads the ID attribute of the first LogoutRequest element in the SAML protocol namespace,
     * returning null when the element, its attributes or the ID is missing. The namespace lookup
     * finds the element only when the document was parsed with namespace awareness.
     */
    private String getLogoutRequestId(Document logoutReqDocument) {
        NodeList requestElement = logoutReqDocument.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:protocol", "LogoutRequest");
        if (requestElement != null && requestElement.getLength() != 0) {
            NamedNodeMap attributes = requestElement.item(0).getAttributes();
            if (attributes != null && attributes.getLength() != 0) {
                Node namedItem = attributes.getNamedItem("ID");
                if (namedItem == null) {
                    return null;
                }
                return namedItem.getNodeValue();
            }
            return null;
        }
        return null;
    }
}
