/*
 * Exchanges an authorization code from a native mobile sign-in for the token response of WeChat or
 * Apple. Provider maps a lowercase request name to an IdentityProvider value.
 * getResponseFromProvider loads the OAuth client for the given client ID, reads that provider's
 * credentials from the client's properties, builds the request parameters and passes them to the
 * matching provider handler. Any other provider, including GOOGLE, gets null.
 */
package com.zoho.accounts.actions.oauth2;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants.IdentityProvider;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.internal.fs.FSConsumerUtil;
import com.zoho.accounts.internal.fs.HandleAppleData;
import com.zoho.accounts.internal.fs.HandleWeChatData;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.resource.ResourceException;

import java.util.logging.Logger;

import org.json.JSONException;

public class MobileNativeAction {

    public static final Logger LOGGER = Logger.getLogger(MobileNativeAction.class.getName());

    public static enum Provider {
        GOOGLE(IdentityProvider.GOOGLE),
        WECHAT(IdentityProvider.WECHAT),
        APPLE(IdentityProvider.APPLE);

        private IdentityProvider idp;
        Provider(IdentityProvider idP){
            this.idp = idP;
        }
        
        public IdentityProvider getIDP(){
            return this.idp;
        }

        /**
         * The name is upper-cased before valueOf, so "apple" maps to APPLE; an unknown name throws
         * IllegalArgumentException and a null name throws NullPointerException.
         */
        public static IdentityProvider getProvider(String name){
            return valueOf(name.toUpperCase()).getIDP();
        }
    }
    
    public static String getResponseFromProvider(IdentityProvider idProvid, String code, String cid, String custom_info) throws JSONException, IAMException, ResourceException {
    	OAuthResourceProto.OAuthAppGroup.OAuthClient client = Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getAppGroupIDFromClientZID(cid), cid, false);
		String requestParams = "",accessTokenUrl = null;
        // The lowercased enum name prefixes every client property key, so APPLE reads keys such as
        // "apple.client.id".
        String provid = idProvid.name().toLowerCase();
		switch(idProvid) {
    	case WECHAT:
			accessTokenUrl = "https://api.wechat.com/sns/oauth2/access_token";
			if (Util.isValid(code)) {
				requestParams = "";
				requestParams += "code=" + Util.encode(code);
				requestParams += "&appid=" + Util.encode(OAuth2Util.getClientPropertyValue(client, provid + ".client.id"));
				requestParams += "&secret=" + Util.encode(OAuth2Util.getClientPropertyValue(client, provid + ".client.secret"));
				requestParams += "&grant_type=authorization_code";
				return HandleWeChatData.getResponseFromProvider(accessTokenUrl, requestParams);
			}
			// an invalid WeChat code yields no provider response
			break;
    	case APPLE:
    		HandleAppleData apd = new HandleAppleData();
    		String clientID = OAuth2Util.getClientPropertyValue(client, provid + ".client.id");
			String clientSecret = OAuth2Util.getClientPropertyValue(client, provid + ".client.secret");
    		String kid = OAuth2Util.getClientPropertyValue(client, provid + ".oauth2.kid");
    		// When the client has no Apple secret of its own, both the secret and the key ID come
    		// from global configuration, so a kid set on the client is overwritten.
    		if(clientSecret == null) {
    			clientSecret = AccountsConfiguration.getConfigurationValue("apple.oauth2.clientsecret");
    			kid = AccountsConfiguration.getConfigurationValue("apple.oauth2.kid");
    		}
    		
    		String iss = OAuth2Util.getClientPropertyValue(client, provid + ".oauth2.iss");
    		// The issuer falls back to configuration on its own, whether or not the secret did.
    		if(iss == null) {
    			iss = AccountsConfiguration.getConfigurationValue("apple.oauth2.iss");
    		}
    		// The secret sent to Apple is whatever HandleAppleData.getClientSecret derives from
    		// the client ID, stored secret, kid and issuer, not the stored secret itself.
    		requestParams = FSConsumerUtil.getOAuth2ResponseParam(code, null, clientID, HandleAppleData.getClientSecret(clientID, clientSecret,kid,iss));
			AccountsInternalConst.OAuth2ProviderConstants idpProvider = AccountsInternalConst.OAuth2ProviderConstants.APPLE;
			accessTokenUrl = idpProvider.getAccessTokenUrl();
    		return apd.getResponseFromProvider(accessTokenUrl, requestParams, custom_info);
    	}
		// Reached by WeChat with an invalid code and by any provider that has no case above.
		return null;
    }
}
