/*
 * Carries an error code and a readable description as a checked exception, and keeps one
 * class-wide table that maps known code constants to default descriptions. The static initializer
 * fills that table once at class load. The single-argument constructor and the static lookup read
 * the table, while the other constructors take the description from the caller or from a wrapped
 * cause. getMessage joins code and description, for example Error:U101:User not found.
 */
package com.zoho.iam.atom;

import java.util.Hashtable;

public class APIException extends Exception{

	
	private static final long serialVersionUID = -7253048730862681511L;
	private String errorCode ;
	private String errorDesc;
	/**
	 * Leaves both code and description null, so getMessage returns Error:null:null.
	 */
	public APIException() {
		super();
	}
	
	/**
	 * Fills the description from the static table, so new APIException(U108) reports
	 * Error:U108:Invalid ticket.
	 */
	public APIException(String errorCode){
		this.errorCode=errorCode;
		this.errorDesc=getErrorDescription(errorCode);
	}
	
	public APIException(String errorCode,String errorDescription){
		this.errorCode=errorCode;
		this.errorDesc=errorDescription;
	}
	/**
	 * The cause must not be null, since its message is read for the description after super has
	 * run.
	 */
	public APIException(String errorCode,Throwable t){
		super(t);
		this.errorCode=errorCode;
		this.errorDesc=t.getMessage();
	}
	public String getErrorCode(){
		return errorCode;
	}
	/**
	 * Replaces Throwable's default message, which for the cause constructor would otherwise be the
	 * cause's toString.
	 */
	public String getMessage(){
		return "Error:"+errorCode+":"+errorDesc;
	}
	public String getErrorDescription(){
		return errorDesc;
	}
	
	/**
	 * Declared before the static block so it already exists when the block runs, because Java
	 * initializes static members in textual order. Hashtable rejects null keys, so looking up a
	 * null code throws NullPointerException.
	 */
	private static Hashtable<String,String> errorDescriptionHash= new Hashtable<String,String>();
	
	public static String getErrorDescription(String errorCode){
		// A code without an entry, such as U116 or any unknown string, falls through to the
		// fallback text, which appends the code with no separator.
		if(errorDescriptionHash.get(errorCode)!=null){
			return errorDescriptionHash.get(errorCode);
		}

		return "No description Available for the specific errorCode"+errorCode;
	}
	
	/**
	 * Each constant's value is its own name, so a code read back from getErrorCode can be compared
	 * with these constants using equals.
	 */
	public static final String U101="U101";
	public static final String U102="U102";
	public static final String U103="U103";
	public static final String U104="U104";
	
	public static final String U105="U105";
	public static final String U106="U106";
	public static final String U107="U107";
	public static final String U108="U108";
	
	public static final String U109="U109";
	public static final String U110="U110";
	public static final String U111="U111";
	public static final String U112="U112";
	
	public static final String U113="U113";
	public static final String U114="U114";
	public static final String U115="U115";
	
	public static final String O101="O101";
	public static final String O102="O102";
	public static final String O103="O103";
	
	public static final String G101="G101";
	public static final String G102="G102";
	public static final String G103="G103";
	
	public static final String GM101="GM101";
	public static final String GM102="GM102";
	public static final String GM103="GM103";
	public static final String GM104="GM104";
	
	public static final String API100="API100";
	public static final String API101="API101";
	public static final String API102="API102";
	public static final String API103="API103";
	public static final String API104="API104";
	public static final String API105="API105";
	public static final String API106="API106";
	public static final String API107="API107";
	public static final String API108="API108";
	public static final String API109="API109";
	public static final String U116="U116";
	
	
	static{
		// Runs once when the class loads, before any constructor or lookup can read the table.
		errorDescriptionHash.put(U101, "User not found");
		errorDescriptionHash.put(U102, "Email address not found");
		errorDescriptionHash.put(U103, "Invalid user name");
		errorDescriptionHash.put(U104, "Invalid Email ID");
		
		errorDescriptionHash.put(U105, "User name already taken");
		errorDescriptionHash.put(U106, "Email address already registered");
		errorDescriptionHash.put(U107, "Invalid user object specifed");
		errorDescriptionHash.put(U108, "Invalid ticket");
		
		errorDescriptionHash.put(U109, "Invalid User IDs list");
		errorDescriptionHash.put(U110, "Invalid Email ID or Password");
		errorDescriptionHash.put(U111, "Remote Account Creation failed");
		errorDescriptionHash.put(U112, "@corp.example mail id cannot be added");
		
		errorDescriptionHash.put(U113, "Either username or email address is mandatory for registration");
		errorDescriptionHash.put(U114, "Terms and conditions were not accepted");
		errorDescriptionHash.put(U115, "User Invited to Org");
		
		errorDescriptionHash.put(O101, "Domain name cannot be null");
		errorDescriptionHash.put(O102, "No such domain");
		errorDescriptionHash.put(O103, "Org Domain is not yet verified");
		
		errorDescriptionHash.put(G101, "Invalid group name");
		errorDescriptionHash.put(G102, "Invalid Group members");
		errorDescriptionHash.put(G103, "Group name already exists");
		
		errorDescriptionHash.put(GM101, "Invalid Group Member");
		errorDescriptionHash.put(GM102, "Member is not part of this Organization");
		errorDescriptionHash.put(GM103, "Policy doesn't support to add non org users");
		errorDescriptionHash.put(GM104, "Member's org policy doesn't allow to add in the group");
		
		errorDescriptionHash.put(API100, "Operation not allowed. Authorization failed");
		errorDescriptionHash.put(API101, "API not enabled");
		errorDescriptionHash.put(API102, "Error occured");
		errorDescriptionHash.put(API103, "Invalid content type specified");
		errorDescriptionHash.put(API104, "Invalid authorization header");
		errorDescriptionHash.put(API105, "IP not allowed for API Invocation");
		errorDescriptionHash.put(API106, "APIKEY is invalid. APIKEY should be renewed.");
		errorDescriptionHash.put(API107, "Unsupported API.");
		errorDescriptionHash.put(API108, "Validation failed");
		errorDescriptionHash.put(API109, "Unsupported characters found");
		// This second put for API109 replaces the entry above it, so API109 resolves to the
		// hashing text.
		errorDescriptionHash.put(API109, "Unsupported password hashing algorithm, Only MD5 and SHA-1 are supported");
	}
	
}
