/*
 * Extends OAuthToken with a refresh token that comes either from a constructor argument or from
 * the "REFRESH_TOKEN" entry of the token data map. clone delegates to the superclass clone and
 * returns null if cloning is refused.
 */
package com.zoho.iam2.rest;

import com.adventnet.iam.OAuthToken;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OAuthSuperToken extends OAuthToken implements Cloneable {
    private static final Logger LOGGER = Logger.getLogger(OAuthSuperToken.class.getName());
	private String refreshToken = null;
    public OAuthSuperToken() {
		
    }

    /**
     * Builds the token from the given token's data. The "REFRESH_TOKEN" entry must be a String or
     * absent, otherwise the cast fails.
     */
    public OAuthSuperToken(OAuthToken token) {
    	super(token.data);
    	refreshToken = (String) token.data.get("REFRESH_TOKEN"); 
    }
    public OAuthSuperToken(OAuthToken.ZIDType zidtype,String zid,String clientzid,String clientname,String oauthtoken,long expiryTime,int clientType,String refresh, long clientCreatedTime) {
		super(zidtype,zid,clientzid,clientname,oauthtoken,expiryTime,clientType,refresh,clientCreatedTime);
		this.refreshToken = refresh;
	}
    
    public OAuthSuperToken(Map<String,Object> map) {
		super(map);
		this.refreshToken = (String)map.get("REFRESH_TOKEN");
	}
    
    public String getRefreshToken() {
    	return refreshToken;
    }

    @Override
    public OAuthSuperToken clone() {
        try {
        return (OAuthSuperToken) super.clone();
        }
        catch(CloneNotSupportedException e){
            // Logged as severe because the class implements Cloneable; callers receive null.
            LOGGER.log(Level.SEVERE,"Exception while cloning oauthtoken, Should not come ",e);
            return null;
        }
    }
    
}
