/*
 * Builds a redirect URL that signs the current user into a service. The service URL's domain is
 * validated first, and is optionally recorded as a trusted domain along with the request's user
 * agent and IP. The URL is then turned into an OAuth authorize URL. If
 * Authenticator.isBDTExitsInDB reports no record for the user, the new URL's domain, the parent
 * token and the service, a temporary token-pair ticket is generated and appended as the ticket
 * parameter. The result is returned as redirect_uri, and any failure after validation becomes a
 * general error.
 */
package com.zoho.accounts.webclient.handlers.account.user;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.Authenticator;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.RestProtoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class UserTrustedDomainResource extends ICRESTResourceHandler
{
	private static final Logger LOGGER = Logger.getLogger(UserTrustedDomainResource.class.getName());
	
	public UserTrustedDomainResource()
	{
		
	}
	
	public WriteResourceObject create(ICRESTUri uri, ResourceObject resourceObject) throws ICRESTException
	{
		HttpServletRequest request = IAMUtil.getCurrentRequest();
        String serviceUrl = (String) resourceObject.get("serviceurl");
        // Unboxing a missing atd value throws NullPointerException here, before the try, so it is
        // not mapped to a REST error.
        boolean addTrustedDomain = (Boolean) resourceObject.get("atd");
        String serviceUrlDomain = IAMUtil.getDomain(serviceUrl);
        // Validated outside the try so an invalid domain gets its own INVALID_INPUT code instead
        // of the general error.
        if(!IAMUtil.isValidDomainName(serviceUrlDomain)) {
            throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
            .setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_INPUT.getCode())
            .setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_INPUT.getMessage())
            .addCustomData("localized_message", I18NUtil.getMessage("IAM.AUTHORIZE.ERROR.INVALID.DOMAIN"));
        }
        try {
            User user = IAMUtil.getCurrentUser();
            if(addTrustedDomain) {
            	AccountsProto.Account.User.TrustedDomain.Builder builder = AccountsProto.Account.User.TrustedDomain.newBuilder()
    			.setTrustedDomain(serviceUrlDomain)
    			.setUserAgent(request.getHeader("User-Agent"))
    			.setIpAddress(request.getRemoteAddr());	
            	// The trusted-domain record stores the domain with the User-Agent header and
            	// remote address of the current request.
            	Accounts.getTrustedDomainURI(user.getZaid(), user.getZuid()).POST(builder.build());
            }
            String serviceName = (String) resourceObject.get("servicename");
            // From here on serviceUrl holds the authorize URL, and the domain checked below comes
            // from it rather than from serviceUrlDomain.
            serviceUrl = Util.getOAuthorizeUrl(serviceName, serviceUrl, null);    
    		// The token pair tied to the current ticket supplies the parent token used by both the
    		// lookup and the ticket generation below.
    		AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken tpat = (AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken) (Object) RestProtoUtil.GET(Accounts.getTokenPairAuthTokenURI(user.getZaid(), user.getZuid(), "_@DOUBLE_SLASH@", IAMUtil.getCurrentTicket()));
    		if(!Authenticator.isBDTExitsInDB(user.getZaid(), user.getZuid(), IAMUtil.getDomain(serviceUrl), tpat.getParent().getToken(),serviceName)){
    			String tokenPairTmpTicket = Authenticator.checkAndGenerateTokenPairAuthToken(user.getZaid(), user.getZuid(), tpat.getParent().getToken(), AccountsInternalConst.TokenPairAuthoTokenType.TEMPORARY, serviceUrl);
    			// The temporary ticket travels to the service as a query parameter on the redirect
    			// URL.
    			serviceUrl = IAMUtil.appendParam(serviceUrl, "ticket", tokenPairTmpTicket);
    		}	
		} catch(Exception e) {
		    LOGGER.log(Level.SEVERE, "Exception while adding trusted domain", e);
		    throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
	        .setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
	        .setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage())
	        .addCustomData("localized_message", I18NUtil.getMessage("IAM.ERROR.GENERAL"));
		}
    	// Built after the try, so serviceUrl holds whichever URL was last assigned: the authorize
    	// URL, with a ticket if one was generated.
    	JSONObject json = new JSONObject();
    	json.put("redirect_uri", serviceUrl);
    	return new WriteResourceObject(uri).setResourceObject(new DefaultResourceObject(json));
	}
}
