package com.zoho.accounts.handler;

import com.adventnet.iam.IAMException;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.resource.URI;
import com.zoho.resource.internal.HandlerInfo;

public class ExceptionHandler {
    
    /**
    * This method is for rolling back the whole changes incase of exception while POST to Account table (AccountsTable)
    * @param handlerInfo HandlerInfo
    * @throws Exception Exception
    */   
    public static void handleExceptionForAccountPOST(HandlerInfo handlerInfo) throws Exception {
        // Undoes the account id entry created in the agent resource during this POST; only an
        // instance URI is deleted.
        URI uri = handlerInfo.getURIAttribute(AgentResource.RESOURCE.ZAID.table());
        if(uri != null && uri.isInstance()) {
            uri.DELETE();
        }
    }
    
    /**
    * This method is for rolling back the Domain (DomainName) resource changes incase of Exception while POST 
    * @param handlerInfo HandlerInfo
    * @throws Exception Exception
    */   
    public static void handleExceptionForDomainPOST(HandlerInfo handlerInfo) throws Exception {
        // The agent account-name entry goes first, then the lock on the domain name is released.
        URI uri = handlerInfo.getURIAttribute(AgentResource.RESOURCE.ACCOUNTNAME.table());
        if(uri != null && uri.isInstance()) {
            uri.DELETE();
        }
        Row domainRow = handlerInfo.getRow();
		GeoDCHandler.rollbackLockStack(handlerInfo, GeoDCHandler.DLRESOURCE.DOMAIN,(String) domainRow.get(Accounts.RESOURCE.DOMAIN.DOMAIN.column()));
    }

    /**
    * This method is for rolling back the User resource changes incase of Exception while POST 
    * @param handlerInfo HandlerInfo
    * @throws Exception Exception
    */   
    public static void handleExceptionForUserPOST(HandlerInfo handlerInfo) throws Exception {
        URI uri = handlerInfo.getURIAttribute(AgentResource.RESOURCE.ZUID.table());
        if(uri != null && uri.isInstance()) {
            uri.DELETE();
        }
    }

    /**
    * This method is for rolling back the UserEmail resource changes incase of Exception while POST 
    * @param handlerInfo HandlerInfo
    * @throws Exception Exception
    */   
    public static void handleExceptionForUserEmailPOST(HandlerInfo handlerInfo) throws Exception {
        URI uri = handlerInfo.getURIAttribute(AgentResource.RESOURCE.EMAIL.table());
        if(uri != null && uri.isInstance()) {
            uri.DELETE();
        }
        // A previous primary email stored on the request is restored as primary, since the failed
        // POST may have unset it.
        AccountsProto.Account.User.UserEmail  pemail = (AccountsProto.Account.User.UserEmail) handlerInfo.getURI().getAttribute("X-Email");
        if(pemail != null){
            Accounts.getUserEmailURI(pemail.getParent().getZaid(), pemail.getParent().getZuid(), pemail.getEmailId()).PUT(AccountsProto.Account.User.UserEmail.newBuilder().setIsPrimary(true).build());
        }
		Exception e = handlerInfo.getException();
		// For error U130 every lock taken in this request is released, not just the email's.
		if((e instanceof IAMException) && IAMException.IAMErrorCode.U130.getErrorCode().equals(((IAMException)e).getErrorCode())){
			GeoDCHandler.rollbackFullLockStack(handlerInfo);
		}
		else{
			Row emailRow = handlerInfo.getRow();
			// The email is stripped the same way here so the lock key matches the one that was
			// taken.
			String emailID =  getStrippedEmail((String) emailRow.get(AgentResource.RESOURCE.EMAIL.EMAIL_ID.column()));
			GeoDCHandler.rollbackLockStack(handlerInfo, GeoDCHandler.DLRESOURCE.EMAIL,emailID);
		}
    }

    /**
    * This method is for rolling back the ScreenName (User Name) resource changes incase of Exception while POST 
    * @param handlerInfo HandlerInfo
    * @throws Exception Exception
    */   
    public static void handleExceptionForScreenNamePOST(HandlerInfo handlerInfo) throws Exception {
        URI uri = handlerInfo.getURIAttribute(AgentResource.RESOURCE.USERNAME.table());
        if(uri != null && uri.isInstance()) {
            uri.DELETE();
        }
        Row screenNameRow = handlerInfo.getRow();
		GeoDCHandler.rollbackLockStack(handlerInfo, GeoDCHandler.DLRESOURCE.SCREEN_NAME,(String) screenNameRow.get(Accounts.RESOURCE.SCREENNAME.SCREEN_NAME.column()));
    }
    
	/**
    * This method is for rolling back the MobileScreenName lock resource changes incase of Exception while POST 
    * @param handlerInfo HandlerInfo
    * @throws Exception Exception
    */   
    public static void handleExceptionForMobileScreenNamePOST(HandlerInfo handlerInfo) throws Exception {
		Row screenNameRow = handlerInfo.getRow();
		// Mobile screen names share the SCREEN_NAME lock type with ordinary screen names.
		GeoDCHandler.rollbackLockStack(handlerInfo, GeoDCHandler.DLRESOURCE.SCREEN_NAME,(String) screenNameRow.get(Accounts.RESOURCE.MOBILESCREENNAME.MOBILE_SCREEN_NAME.column()));
	}

	 /**
    * This method is for rolling back the OpenId (User openId) resource changes incase of Exception while POST 
    * @param handlerInfo HandlerInfo
    * @throws Exception Exception
    */   
    public static void handleExceptionForOpenIdPOST(HandlerInfo handlerInfo) throws Exception {
		Row openIDRow = handlerInfo.getRow();
		GeoDCHandler.rollbackLockStack(handlerInfo, GeoDCHandler.DLRESOURCE.OPENID,(String) openIDRow.get(Accounts.RESOURCE.OPENID.OPEN_ID.column()));
    }

	/**
    * This method is for rollingback the lock resources created for password creation : in case where password addition threw an error
 	* @param handlerInfo HandlerInfo
    * @throws Exception Exception
    */   
    public static void handleExceptionForPasswordPOST(HandlerInfo handlerInfo) throws Exception {
		GeoDCHandler.rollbackFullLockStack(handlerInfo);
	}

	private static String getStrippedEmail(String email){
		String processedEmail = email;
		if( (boolean)AccountsConfiguration.getConfigurationTyped("iam.multidc.strip.email", false) && DCLUtil.isBlockedEmailDomain(email)){
			processedEmail = email.substring(0,email.lastIndexOf('@')) ;
		}
		return processedEmail;
	}
}
