/*
 * Represents sign-in through an auth domain's JWT configuration and reports the JWT primary mode.
 * Its JSON gives the login URL's domain and a redirect URL built for a login request. It defines
 * no verification of its own.
 */
package com.zoho.accounts.internal.signin.factors;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.signin.jwt.JWTUtil;
import com.zoho.iam.rest.representation.ResourceObject;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class JWTAuthFactor extends AuthFactor 
{
    private static final Logger LOGGER = Logger.getLogger(JWTAuthFactor.class.getName());
    /**
     * Holds the JWT configuration that supplies the login URL and drives the redirect.
     */
    private AccountsProto.Account.AuthDomain.JWTConfiguration jwt;

    /**
     * Leaves the resource object null, since toJson needs only the configuration and the request.
     */
    public JWTAuthFactor(AccountsProto.Account.AuthDomain.JWTConfiguration jwt,User user , HttpServletRequest request)
    {
        this(null, jwt, user, request);
    }

    public JWTAuthFactor(ResourceObject resourceObject,AccountsProto.Account.AuthDomain.JWTConfiguration jwt,User user , HttpServletRequest request)
    {
        super(resourceObject, user, request);
        this.jwt = jwt;
    }

    @Override
    public JSONObject toJson() 
    {
    	// Any failure while deriving the domain or the redirect URL is logged and becomes a null
    	// result rather than an exception.
    	try
    	{
	    	JSONObject json = new JSONObject();
	    	json.put("domain", IAMUtil.getDomain( jwt.getLoginUrl() ) );
	    	json.put("redirect_uri", JWTUtil.generateJWTRdirectURL( jwt, JWTUtil.JWTRequestType.LOGIN_REQUEST, this.getRequest()));
	        return json;
    	}
    	catch( Exception e )
    	{
    		LOGGER.log(Level.WARNING,"Exception while getting json object for JWT ",e);
    	}
		return null;
    }

	@Override
	public AccountsConstants.SignInPrimaryModes getPrimarySigninMode()
	{
		return AccountsConstants.SignInPrimaryModes.JWT;
	}
}
