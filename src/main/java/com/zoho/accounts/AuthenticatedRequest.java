package com.zoho.accounts;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * This class is the wrapper class extending HttpServletRequestWrapper, 
 * which wraps the incoming request and exposes the current user 
 * and a Principal built from the user's zuid.
 *
 */
public class AuthenticatedRequest extends HttpServletRequestWrapper {
	
	private AccountsProto.Account.User user;
	private Principal principal;
	
	public AuthenticatedRequest(AccountsProto.Account.User currentUser, HttpServletRequest request){
		super(request);
		this.user = currentUser;
		// Requires a non-null user. The Principal name is the user's zuid.
		this.principal = new SimplePrincipal(this.user.getZuid());
	}
	
	/**
	 * The user passed to the constructor.
	 */
	public AccountsProto.Account.User getCurrentUser(){
		return user;
	}
	
	@Override
	public Principal getUserPrincipal(){
		return principal;
	}
	
	public static class SimplePrincipal implements Principal {
		String name;

		public SimplePrincipal(String principalName){
			this.name = principalName;
		}
		
		@Override
		public String getName() {
			return name;
		}
	
		
	}
	
}
