/*
 * Answers GET requests that validate a token and return who it belongs to: the token, the user
 * with its primary email and screen names, and the account with the calling app's accounts merged
 * in. Token checking is delegated to TokenDetailsHandler.validateAuthToken, and validateAuthToken
 * here only loads the records for the ids it resolves. ValidatedData carries those records back to
 * transfer, which serializes them into a Validate message.
 */
package com.zoho.accounts.handler;

import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsTemp;
import com.zoho.accounts.AccountsTempProto;
import com.google.protobuf.Message;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Criteria;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.RepresentationProto;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceHandler;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;

import java.util.ArrayList;
import java.util.List;

public class ValidateHandler implements ResourceHandler
{

    @Override
    public RESTRepresentation transfer( URI uri, Transferer.Method httpMethod, Message representation ) throws ResourceException
    {
        RepresentationProto.PBRepresentation.Builder pbrB = RepresentationProto.PBRepresentation.newBuilder().setResourceType(uri.getResourceType());
        RESTRepresentation output = new RESTRepresentation(pbrB);
        // Only GET on an instance URI is served. Other requests get 405.
        if(httpMethod == Transferer.Method.GET && uri.isInstance()){
        	String token = uri.getResourceInstance();
        	
            String appName  =   uri.getRemoteAppName();
            
            boolean isInternal = false;
            String serviceDomain = null;
            String scope = null;
            // Criteria are read the same way as for token details: the top criterion plus its
            // ANDed criteria, with attribute names matched case-insensitively and the last repeat
            // winning.
            Criteria crt = uri.getQueryString().getCriteria();
            if (crt != null)
            {
                List<Criteria> presentCrts = new ArrayList<>(); 
                presentCrts.add(crt);
                @SuppressWarnings("unchecked")
                List<Criteria> crts = crt.getANDs();
                if (crts != null)
                {
                    presentCrts.addAll(crts);
                }
                for (Criteria cr : presentCrts)
                {
                    if (AccountsTemp.RESOURCE.VALIDATE.IS_INTERNAL_SCOPE.toString().equalsIgnoreCase(cr.getAttr()))
                    {
                        Object crtValue = cr.getValue();
                        if (crtValue instanceof Boolean)
                        {
                            isInternal = ((Boolean) crtValue);
                        }
                        else if (crtValue instanceof String)
                        {
                            isInternal = Boolean.parseBoolean((String) crtValue);
                        }
                    }
                    if (AccountsTemp.RESOURCE.VALIDATE.TOKEN_DOMAIN.toString().equalsIgnoreCase(cr.getAttr()))
                    {
                        serviceDomain = (String) cr.getValue();
                       
                    }
                    if (AccountsTemp.RESOURCE.VALIDATE.SCOPE.toString().equalsIgnoreCase(cr.getAttr()))
                    {
                        scope = (String) cr.getValue();
                    }
                }
               
            }

            boolean checkApiTicket = false;
            
            // A Boolean or string value is accepted. When true, token pairs are checked as API
            // tickets and the scope rules are relaxed.
            if(uri.getAttribute("IS_API_DOMAIN") !=null ) {
                Object isApiAttr    = uri.getAttribute("IS_API_DOMAIN");
               if (isApiAttr  instanceof Boolean)
               {
                   checkApiTicket = ((Boolean) isApiAttr);
               }
               else if (isApiAttr instanceof String)
               {
                   checkApiTicket = Boolean.parseBoolean((String) isApiAttr);
               }
            }
            
        	// Token rejections leave as exceptions, and a null result here means the user record
        	// was not found, which ends in 404.
        	ValidatedData credential = validateAuthToken(token, appName,serviceDomain,scope,isInternal,checkApiTicket);
        	if(credential !=null){
        		AccountsTempProto.Validate.Builder vB = AccountsTempProto.Validate.newBuilder();
        		vB.setToken(token);
        		if(credential.user != null){
        			// The user is embedded as serialized bytes and is omitted when absent.
        			vB.setUser(credential.user.toByteString());
        		}
        		if(credential.account != null){
                    // Copies the account into a builder so the caller's app accounts can be
                    // appended before the whole account is serialized.
                    AccountsProto.Account.Builder accBuilder = AccountsProto.Account.newBuilder();
                    accBuilder.mergeFrom(credential.account);
                    AccountsProto.Account.AppAccount[] apps = credential.appAccounts;
                    if(apps!=null && apps.length >0){
                        for(AccountsProto.Account.AppAccount aa : apps ) {
                            accBuilder.addAppAccount(aa);
                        }
                    }
                        vB.setAccount(accBuilder.build().toByteString());
                    
        		}
        		output.addMessage(vB.build());
                pbrB.setHttpResponseCode(200);
        	}
        	
        	if(!pbrB.hasHttpResponseCode()){
        		pbrB.setHttpResponseCode(404);
        	}
        	return output;
        }
        
        pbrB.setHttpResponseCode(405);
        return output;
    }
    
    /**
     * Validates the token first, so every rejection rule of TokenDetailsHandler applies, and then
     * loads the account, the user and the caller's app accounts for the resolved ids. It returns
     * null only if the user record cannot be read.
     */
    public static ValidatedData validateAuthToken(String authtoken, String appName,String appDomain,String urlScope,boolean isInternal,  boolean checkApiTicket) throws ResourceException{
        
        AccountsTempProto.TokenDetails tokenDetails = TokenDetailsHandler.  validateAuthToken(authtoken, appName, appDomain, urlScope, checkApiTicket);
        if(tokenDetails == null){
            return null;
        }
        
        // A fresh header for the presented token is given the resolved user id and used for the
        // user fetch below.
        AuthHeader au = AuthHeader.getInstance(authtoken, appDomain);
        String zaid =   tokenDetails.getZaid();
        String zuid =   tokenDetails.getZuid();
        au.setZuid(zuid);
        
        AccountsProto.Account account = Accounts.getAccountURI(zaid).GET();
        // The user is loaded with its primary email rows and its screen-name rows.
        AccountsProto.Account.User user = Accounts.getUserURI(zaid, zuid).setAuthHeader(au).addSubResource(Accounts.RESOURCE.USEREMAIL.table(),new Criteria(Accounts.RESOURCE.USEREMAIL.IS_PRIMARY,true))
        		                                                                                                                                                 .addSubResource(Accounts.RESOURCE.SCREENNAME.table()).GET();
        
        if(user == null){
        	return null;
        }
        AccountsProto.Account.AppAccount[] appAcconts = null;
        // For AaaServer, matched ignoring case, no app accounts are loaded and the array stays
        // null.
        if(!"AaaServer".equalsIgnoreCase(appName))
        {
            Criteria aamCri   = new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID, zuid);
            Criteria aaserCri = new Criteria(Accounts.RESOURCE.APPACCOUNTSERVICE.APP_NAME, appName);
            Criteria crt = (new Criteria(Accounts.RESOURCE.APPACCOUNT.APP_NAME, appName)).and(aaserCri).and(aamCri);
            
            // The same service and member criteria are applied to the sub-resources, so each
            // returned app account holds only the caller's service and this user's membership.
            appAcconts = Accounts.getAppAccountURI(zaid).getQueryString().setCriteria(crt).build().addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table(),aaserCri)
                    .addSubResource(Accounts.RESOURCE.ACCOUNTMEMBER.table(),aamCri)
                    .GETS();
        }
        // ValidatedData is an inner class, so it needs an enclosing instance to be created from
        // this static method.
        return new ValidateHandler().new ValidatedData(user, account, au,appAcconts);
    }
    
    /**
     * Holds the records loaded for a validated token. The fields are private but still readable by
     * the enclosing handler's transfer method.
     */
    public class ValidatedData {
    	private AccountsProto.Account account = null;
    	private AccountsProto.Account.User user  = null;
    	private AccountsProto.Account.AppAccount[] appAccounts= null;
    	private AuthHeader authHeader = null;
    	
    	public ValidatedData(AccountsProto.Account.User u,AccountsProto.Account a,AuthHeader h,AccountsProto.Account.AppAccount[] app){
    		user = u;
    		account = a;
    		authHeader = h;
    		appAccounts = app;
    	}
    }

}
