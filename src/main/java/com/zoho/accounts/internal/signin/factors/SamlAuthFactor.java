/*
 * Builds the redirect that starts a SAML sign-in for a user whose auth domain signs in through an
 * identity provider. A fresh SAML authentication request is encoded and appended to the provider's
 * login URL. A RelayState carrying the service URL and service name is appended as well, and the
 * user's email is added when the domain policy asks for it. The result is a JSON object that holds
 * the redirect URL and its domain, and toJson exposes the same object.
 */
package com.zoho.accounts.internal.signin.factors;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.saml.SAMLEngine;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.iam.rest.representation.ResourceObject;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SamlAuthFactor extends AuthFactor {
    private static final Logger LOGGER = Logger.getLogger(SamlAuthFactor.class.getName());

	private AccountsProto.Account.AuthDomain.Saml saml = null;

    public SamlAuthFactor(AccountsProto.Account.AuthDomain.Saml saml, User user, HttpServletRequest request) {
        this(null, saml, user, request);
    }

    public SamlAuthFactor(ResourceObject resourceObject, AccountsProto.Account.AuthDomain.Saml saml, User user, HttpServletRequest request) {
        super(resourceObject, user, request);
        this.saml = saml;
    }

    @Override
    public JSONObject generateForPrimaryAuthentication() throws IAMException {
        try {
			boolean reLogin = false;
            String samlRequest = SAMLEngine.getSAMLAuthRequest(saml, reLogin);
            // The SAML engine encodes the request first, and the result is then URL-encoded so it
            // can travel as a query parameter.
            samlRequest = Util.encode(SAMLEngine.encodeSAMLRequest(samlRequest, true));
            StringBuilder redirectUrl = new StringBuilder(saml.getSamlLoginUrl());
            // A login URL with no '?' gets "?SAMLRequest=", and one that already has a query gets
            // "&SAMLRequest=", so its existing parameters survive.
            redirectUrl.append(redirectUrl.indexOf("?") == -1 ? "?" : "&").append("SAMLRequest=").append(samlRequest);

            String serviceName = getRequest().getParameter("servicename");
            String serviceUrl = Util.getBackToURL(serviceName,getRequest().getParameter("serviceurl"));
            // RelayState joins the service URL and the service name with "__IAM__", then is
            // Base64-encoded and later URL-encoded; getBytes uses the platform default charset.
            String relayStateUrl = IAMUtil.BASE64_ENCODE((serviceUrl + "__IAM__" + serviceName).getBytes());
            redirectUrl.append("&RelayState=").append(Util.encode(relayStateUrl));

            // The email is worked out here but is appended only when the policy check below
            // passes.
            String email = getUser().getContactEmail() != null ? getUser().getContactEmail() : getUser().getPrimaryEmail();
            Map<String, String> policies = IAMProxy.getInstance().getAuthDomainAPI().getAuthDomainPolicyValue(IAMUtil.getLong(saml.getParent().getZaid()), saml.getParent().getDomainName());
            // The policy value must be exactly the string "true"; a null map, a missing key or any
            // other value leaves out UserName.
            if (policies != null && "true".equals(policies.get("APPEND_EMAILID_IN_SAML_AUTH_REQUEST"))) {
                redirectUrl.append("&UserName=").append(Util.encode(email));
            }
            LOGGER.log(Level.INFO, "SAMLRequest : {0} @@@ RelayState : {1}", new Object[] { samlRequest, relayStateUrl });
            JSONObject json = new JSONObject();
            json.put("domain", IAMUtil.getDomain(redirectUrl.toString()));
            json.put("redirect_uri", redirectUrl.toString());
            return json;
        } catch (Exception e) {
            // Any failure while building the redirect becomes a Z101 IAMException.
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
    }

    @Override
    public JSONObject toJson() {
        try {
            return generateForPrimaryAuthentication();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while json conversion for saml ", e);
        }
        // toJson returns null when generation fails, after logging the cause.
        return null;
    }

	@Override
	public AccountsConstants.SignInPrimaryModes getPrimarySigninMode() {
		return AccountsConstants.SignInPrimaryModes.SAML;
	}
}
