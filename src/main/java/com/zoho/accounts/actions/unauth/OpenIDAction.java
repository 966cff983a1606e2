/*
 * Implements both sides of a cross-DC sign-in by digest. handleCrossDCValidation runs on the DC
 * the user lands on: it posts the digest with a signature to the originating DC, and on success
 * sets the DC cookies and signs the user in through the named identity provider.
 * validateCrossDCDigest is the endpoint that answers that post. It checks the signature, looks up
 * the digest, marks it validated, and returns the stored email. validate copies the service name
 * and URL into fields that the sign-in step uses.
 */
package com.zoho.accounts.actions.unauth;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.handler.GeoDCHandler;
import com.zoho.accounts.internal.OpenIDUtil;
import com.zoho.accounts.internal.signin.SignInParams;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.resource.Criteria;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.json.JSONObject;

public class OpenIDAction extends ZohoActionSupport{
    private static final long serialVersionUID = -245933869845495576L;
    public static final Logger LOGGER = Logger.getLogger(OpenIDAction.class.getName());
    String zaid=null,servicename = null,serviceurl = null;
	
	public void validate(){
		zaid = request.getParameter("account");
        servicename = request.getParameter("servicename");
        serviceurl = request.getParameter("serviceurl");
	}
	
	/**
	 * Any missing parameter, unknown location or sign-in failure ends as a ServletException
	 * wrapping the cause.
	 */
	public void handleCrossDCValidation() throws ServletException {
		String location = request.getParameter("location");
		String digest = request.getParameter("digest");
        String domain = request.getParameter("domain");
        String mobileScopes = request.getParameter("mobscopes");
        try {
            if (location != null && digest != null) {
                SystemResourceProto.DCLocation dcLoc = DCLUtil.getDCLocation(location);
                if (dcLoc != null) {
                    // The signature is computed over the digest by this DC and checked on the
                    // other side by validateDCSignature against this DC's location.
                    String status = CSUtil.connectAndPost(dcLoc.getServerUrl().concat("/accounts/validatedigest.dc"), GeoDCHandler.getDLServerTimeout(), "location="+DCLUtil.getLocation() + "&digest="+digest + "&signature="+ Util.getDCSignature(digest), null, false);
                    // A null reply or a reply without status true sends the user back to this DC's
                    // own signin page instead of failing.
                    if (status == null) {
                        response.sendRedirect(DCLUtil.getPresentLocation().getServerUrl() + "/signin");
                        return;
                    }

                    JSONObject dcToken = new JSONObject(status);
                    if (!dcToken.optBoolean("status")) {
                        response.sendRedirect(DCLUtil.getPresentLocation().getServerUrl() + "/signin");
                        return;
                    }

                    // Mobile scopes are kept in handshake state so they survive the sign-in
                    // redirects.
                    if(IAMUtil.isValid(mobileScopes)) {
                        DCLHandshakeAction.setInState("scope-cookie", mobileScopes);
                    }

                    DCLUtil.setDCLCookies(response, DCLUtil.getPresentLocation());
                    // The domain parameter names the identity provider, and the email returned by
                    // the remote DC is resolved to a ZUID and then to the user being signed in.
                    AccountsConstants.IdentityProvider idp = AccountsConstants.IdentityProvider.valueOfString(domain);
                    AgentResourceProto.ZAID.ZUID.Email userEmail = OpenIDUtil.getEmail(dcToken.getString("email"));
                    User user = com.adventnet.iam.internal.Util.USERAPI.getUserFromZUID(userEmail.getZuid());
                    SignInParams params = new SignInParams();
                    params.setServiceName(servicename);
                    params.setServiceUrl(serviceurl);
                    SigninUtil.signinFromIDP(user, params, request, response, idp, AccountsConstants.UserOperation.SIGNIN);
                    return;
                }
            }
            throw new Exception("Invalid validation request");
			
        } catch (Exception e) {
            throw new ServletException(e);
        }
	}
	
	/**
	 * A digest validates at most once: it must exist for this location, must not be validated yet,
	 * and its validUpto must exceed the current DC time. It is then flagged as validated, so a
	 * repeated call for the same digest returns status false with "invalid digest".
	 */
	public void validateCrossDCDigest() throws ServletException, IOException {
		String location = request.getParameter("location");
		String digest = request.getParameter("digest");
		String signature = request.getParameter("signature");
		try {
			JSONObject resp = new JSONObject();
            // Without location or digest, an empty JSON object is printed; a caller reading status
            // with optBoolean sees false.
            if (location != null && digest != null) {
                SystemResourceProto.DCLocation dcLoc = DCLUtil.getDCLocation(location);
                if (dcLoc != null && Util.validateDCSignature(digest, dcLoc, signature)) {
                    SystemResource.DCDigestURI digestURI = SystemResource.getDCDigestURI(location, digest);
                    // The lookup is limited to digests recorded for the caller's location.
                    digestURI.getQueryString().setCriteria(new Criteria(SystemResource.RESOURCE.DCDIGEST.LOCATION, Criteria.Comparator.EQUALS, dcLoc.getLocation()));
                    SystemResourceProto.DCLocation.DCDigest digestObj = digestURI.GET();
                    if (digestObj != null && !digestObj.getIsValidated() && digestObj.getValidUpto() > Util.getDCStandardTimeStamp()) {
                        digestURI.PUT(SystemResourceProto.DCLocation.DCDigest.newBuilder().setIsValidated(true).build());
                        resp.put("email", digestObj.getEmailId());
                        resp.put("status", true);
                    }else {
                        resp.put("status", false);
                        resp.put("error", "invalid digest");						
                    }
                }else {
                    resp.put("status", false);
                    resp.put("error", "invalid location");					
                }
            }
			response.getWriter().print(resp.toString());
		} catch (Exception e) {
			throw new ServletException(e);
		}
		
	}
}
