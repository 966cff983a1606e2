/*
 * Represents sign-in through an external identity provider recorded on the user's OpenId entry;
 * its only behaviour is building the JSON a client needs to start that provider's flow.
 */
package com.zoho.accounts.internal.signin.factors;

import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class FederatedAuthFactor extends AuthFactor 
{
	private AccountsProto.Account.User.OpenId openid;
	private HttpServletRequest request;
	
	public FederatedAuthFactor( AccountsProto.Account.User.OpenId op, User user, HttpServletRequest request )
	{
		super( null, user, request );
		this.openid = op;
		this.request = request;
	}

	@Override
	public JSONObject toJson() 
	{
		// An unknown provider int maps to null, so no JSON is produced. Otherwise the redirect is
		// the server URL plus /fsrequest?provider=NAME, with the request's service parameters
		// appended.
		AccountsConstants.IdentityProvider idp = AccountsConstants.IdentityProvider.valueOfInt( openid.getIdp() );
		if( idp != null ) {
			JSONObject idpJson = new JSONObject();
			idpJson.put( "idp", idp.name() );
			StringBuilder sb = new StringBuilder( Util.getServerUrl( this.request ) );
			sb.append( "/fsrequest" ).append( "?provider="+idp.name() );
			String redirecturl = com.zoho.accounts.internal.util.Util.appendServiceParams( sb.toString(), this.request );
			idpJson.put( "redirect_uri", redirecturl );
			return idpJson;
		}
		return null;
	}
}
