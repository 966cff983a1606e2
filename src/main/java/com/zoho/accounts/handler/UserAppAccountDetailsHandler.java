/*
 * Answers GET requests for one user's app accounts within the calling app. The user id comes from
 * the URI instance, and the account id comes from a ZAID criterion or is derived from the user id.
 * Each matching app account is returned as serialized bytes together with the user's membership
 * record in it, plus the user's default app account when one is set.
 */
package com.zoho.accounts.handler;

import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsTemp;
import com.zoho.accounts.AccountsTempProto;
import com.zoho.accounts.internal.util.CSUtil;
import com.google.protobuf.Message;
import com.zoho.resource.Criteria;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.RepresentationProto;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceHandler;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;

public class UserAppAccountDetailsHandler implements ResourceHandler {

	@Override
	public RESTRepresentation transfer(URI uri, Transferer.Method httpMethod,	Message representation) throws ResourceException {
		RepresentationProto.PBRepresentation.Builder pbrB = RepresentationProto.PBRepresentation.newBuilder().setResourceType(uri.getResourceType());
        RESTRepresentation output = new RESTRepresentation(pbrB);
        // Only GET on an instance URI is served. Anything else gets 405.
        if(httpMethod == Transferer.Method.GET && uri.isInstance()){
        	String zuid = uri.getResourceInstance();
        	
        	// Without a user id there is nothing to look up, so the request is answered with 405.
        	if(zuid == null){
        		pbrB.setHttpResponseCode(405);
        		return output;
        	}
        	String appName = uri.getRemoteAppName();
        	
        	String zaid = null;
        	Criteria crt = uri.getQueryString().getCriteria();
        	// Only the top-level criterion is examined, and ANDed criteria are ignored. Without a
        	// matching ZAID attribute, the account id is derived from the user id.
        	if(crt !=null && AccountsTemp.RESOURCE.USERAPPACCOUNTDETAILS.ZAID.toString().equalsIgnoreCase(crt.getAttr())){
        		  zaid = (String) crt.getValue();
        	}
        	else {
        		zaid = CSUtil.getZAIDFromZuid(zuid);
        	}
        	// An account id that cannot be found is answered with 405 rather than 404.
        	if(zaid == null){
        		pbrB.setHttpResponseCode(405);
        		return output;
        	}
        	// Restricts results to app accounts of the calling app, in which the same app has a
        	// service and the user is a member.
        	Criteria appcrt = (new Criteria(Accounts.RESOURCE.APPACCOUNT.APP_NAME, appName)).and(new Criteria(Accounts.RESOURCE.APPACCOUNTSERVICE.APP_NAME, appName)).and(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID, zuid));
        	
        	AccountsProto.Account.AppAccount[] appAcconts =  Accounts.getAppAccountURI(zaid).getQueryString().setCriteria(appcrt).build().GETS();
        	if(appAcconts != null){
	        	AccountsTempProto.UserAppAccountDetails.Builder uapp = AccountsTempProto.UserAppAccountDetails.newBuilder();
	        	for(AccountsProto.Account.AppAccount ap : appAcconts){
	        		AccountsTempProto.UserAppAccountDetails.AppAccountSteam.Builder appStream = AccountsTempProto.UserAppAccountDetails.AppAccountSteam.newBuilder();
	        		// App accounts and members are embedded as serialized protobuf bytes rather
	        		// than as nested messages.
	        		appStream.setAppAccount(ap.toByteString());
	        		// Membership is fetched once per app account. When none is found the member
	        		// field is left unset and the account is still returned.
	        		AccountsProto.Account.AppAccount.AppAccountService.AccountMember appMem =  Accounts.getAccountMemberURI(zaid,ap.getZaaid(), appName , zuid).GET();
	        		if(appMem != null){
	        			appStream.setAppAccountMember(appMem.toByteString());
	        		}
	        		uapp.addAppAccountSteam(appStream.build());
	        	}
	        	
	        	// The default app account is attached only when service details exist for the
	        	// user.
	        	AccountsProto.Account.User.UserServiceDetails usd = Accounts.getUserServiceDetailsURI(zaid, zuid).GET();
	        	if(usd != null && usd.getDefaultAppAccount() != null){
	        		uapp.setDefaultAppAccount(usd.getDefaultAppAccount());
	        	}
	        	
	        	output.addMessage(uapp.build());
	        	pbrB.setHttpResponseCode(200);
        	}
        	// When the app-account query returns null no status has been set, so the response
        	// becomes 404. An empty array still gives 200.
        	if(!pbrB.hasHttpResponseCode()){
        		pbrB.setHttpResponseCode(404);
        	}
        	return output;
        }
		
		pbrB.setHttpResponseCode(405);
    	return output;
	}

}
