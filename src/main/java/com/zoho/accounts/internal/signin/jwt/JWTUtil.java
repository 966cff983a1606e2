/*
 * Builds the redirect URL that sends a user to an external JWT login or logout page, and finds the
 * enabled configuration of the org's "jwt" auth domain for a user. The two enums set which URL and
 * parameter set apply, and which parameter values are replaced from the request.
 */
package com.zoho.accounts.internal.signin.jwt;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsProto;

import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class JWTUtil {
	
	
	private static final Logger LOGGER = Logger.getLogger(JWTUtil.class.getName());
	
	
	public enum JWTRequestType{
		
		LOGIN_REQUEST(0), LOGOUT_REQUEST(1);
		
		int value = 0;
		
		JWTRequestType(int value){
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
	}
	
	public enum JWTDynamicParam{
		ZEMAIL,
		ZSERVICE_URL;
		
		/**
		 * Matches case-insensitively, so a stored value "zemail" resolves to ZEMAIL; any other
		 * value returns null and is sent literally.
		 */
		public static JWTDynamicParam getJWTDynamicParam(String paramValue) {
			for (JWTDynamicParam param : JWTDynamicParam.values()) {
				if (param.name().equalsIgnoreCase(paramValue)) {
					return param;
				}
			}
			return null;
		}
	}


	/**
	 * Builds the login or logout redirect URL of the JWT configuration with its configured params appended.
	 */
	public static String generateJWTRdirectURL(AccountsProto.Account.AuthDomain.JWTConfiguration jwt,  JWTRequestType requestType, HttpServletRequest request) throws IAMException {
		StringBuilder redirectUrl = new StringBuilder(requestType == JWTRequestType.LOGIN_REQUEST ? jwt.getLoginUrl() : jwt.getLogoutUrl());

		List<AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams> params = Util.authDomainInternalAPI.getJWTParams(jwt.getParent().getZaid(), jwt.getParent().getDomainName(), requestType);

		// One separator is added even if no parameter ends up matching; the deleteCharAt below
		// then removes it, leaving the bare URL.
		if (params != null) {
			redirectUrl.append(redirectUrl.indexOf("?") == -1 ? "?" : "&");

			for (AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams param : params) {
				 // Only parameters whose stored request type equals this type's ordinal are
				 // appended; for both constants the ordinal equals getValue.
				 if(param.getRequestType() == requestType.ordinal()) {
					 redirectUrl.append(param.getParamName()).append("=");
					 String paramValue = param.getParamValue();
					 JWTDynamicParam dynamicParam = JWTDynamicParam.getJWTDynamicParam(paramValue);
					 if(dynamicParam != null) {
						 switch (dynamicParam) {
						 case ZEMAIL:
							 paramValue = (String) request.getAttribute("loginid");
							 break;
						 case ZSERVICE_URL:
							 paramValue = (String) request.getAttribute("serviceurl");
							 if(paramValue == null) 	
							 {
								 paramValue = request.getParameter("serviceurl");
							 }
						default:
							break;
						}
					 }
					 redirectUrl.append(Util.encode(paramValue)).append("&");
				 }
			}
			redirectUrl.deleteCharAt(redirectUrl.length() - 1);
		}
		return redirectUrl.toString();
	}


 /**
  * Returns null unless the user is an org user whose org has an auth domain named exactly "jwt"
  * whose configuration exists and is enabled.
  */
 public static AccountsProto.Account.AuthDomain.JWTConfiguration getHighPriorityJWTAuthDomain(User user) throws IAMException{
	 if(user == null || !user.isOrgUser()){
		 return null;
	 }
	 List<AccountsProto.Account.AuthDomain> authDomains = Util.authDomainAPI.getAllAuthDomains(user.getZOID());
	 if( authDomains == null){
		 return null;
	 }
	 boolean hasJWT = false;
	 for (AccountsProto.Account.AuthDomain authDomain : authDomains) {
		if(authDomain.getDomainName().equals("jwt")){
			hasJWT = true;
			break;
		}
	}
	 if(hasJWT){
		 // The configuration is looked up by the user's zaid, whereas the domain list was fetched
		 // by the org's zoid.
		 AccountsProto.Account.AuthDomain.JWTConfiguration jwt =Util.authDomainInternalAPI.getJWTConfiguration(user.getZaid(), "jwt");
		 if(jwt == null || !jwt.getIsEnabled()){
			 return null;
		 }
		 return jwt;
	 }
	 return null;
 }
}
