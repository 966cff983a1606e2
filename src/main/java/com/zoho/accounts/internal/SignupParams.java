/*
 * Collects signup input from either a servlet request or a REST ResourceObject and applies
 * defaults: service name "AaaServer" and mode SIGNUP_WITH_EMAIL_CONFIRMATION. The request
 * constructor reads only service name, service URL, portal and mode. The resource constructor also
 * reads credentials, email or mobile, recovery mobile and names. A valid portal marks a client
 * account, which selects ClientPortalDataHandler and takes the account type from the lazily loaded
 * portal account.
 */
package com.zoho.accounts.internal;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.internal.PhoneUtil;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants.AccountType;
import com.zoho.accounts.AccountsProto.Account;
import com.zoho.accounts.internal.signin.ClientPortalDataHandler;
import com.zoho.accounts.internal.signin.DataHandler;
import com.zoho.accounts.internal.signin.ZohoDataHandler;
import com.zoho.accounts.internal.util.AccountsInternalConst.SignupMode;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.internal.util.Util;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.resource.ResourceException;

import javax.servlet.http.HttpServletRequest;

public class SignupParams {
	
	private String servicename;
	private String serviceurl;
	private String portal = null;
	private String portalName = null;
	private Account account = null;
	private String email = null;
	private String mobileNumber = null;
	private AppConfiguration ac = null;
	private String username = null;
	private String countryCode = null;
	private String password = null;
	/**
	 * This default holds unless a "mode" value is supplied. setMode(null) makes hasMode false and
	 * breaks getUniqueAduitResource.
	 */
	private SignupMode mode = SignupMode.SIGNUP_WITH_EMAIL_CONFIRMATION;
	private String rmobile = null;
	private String firstname = null;
	private String lastname = null;
	private String mobileNoWithCountryCode = null;
	private ResourceObject resourceObject = null;
	
	public SignupParams(HttpServletRequest request) {
		this.servicename = request.getParameter("servicename");
		if (servicename == null) {
			servicename = "AaaServer";
		}
		this.serviceurl = request.getParameter("serviceurl");
		// portal stays null when the parameter is absent, which makes the object a non-client
		// signup.
		if (request.getParameter("portal") != null){
			portal = request.getParameter("portal");
		}
		if (request.getParameter("mode")!=null) {
			mode = SignupMode.getEnum(request.getParameter("mode"));
		}
	}
	
	public SignupParams(ResourceObject resObj) {
		this.resourceObject = resObj;
		this.servicename = (String)this.resourceObject.get("servicename");
		if (this.servicename == null) {
			this.servicename = "AaaServer";
		}
		this.serviceurl = (String)this.resourceObject.get("serviceurl");
		// portalName is read only when a portal key is present, and the request constructor never
		// sets it.
		if(this.resourceObject.has("portal")) {
			this.portal = (String)this.resourceObject.get("portal");
			this.portalName = (String)this.resourceObject.get("portalname");
		}
		this.password = (String)this.resourceObject.get("password");
		this.username = (String)this.resourceObject.get("username");
		// The identifier is taken from "emailormobile" first, then "mobile", then "email".
		String emailormobile = this.resourceObject.has("emailormobile") ? (String) this.resourceObject.get("emailormobile") : this.resourceObject.has("mobile") ? (String)this.resourceObject.get("mobile") : (String)this.resourceObject.get("email");
		// A valid email fills email only. Otherwise a valid phone fills mobileNumber, countryCode
		// and the combined number. Input that is neither leaves all of them null.
		if(Util.isValidEmailId(emailormobile)) {
			this.email = emailormobile;
		} else if(Util.isValidPhoneNumber(emailormobile)){
			this.countryCode = (String)this.resourceObject.get("country_code");
			this.mobileNumber = emailormobile;
			// The combined number comes from PhoneUtil using the country code read just above.
			this.mobileNoWithCountryCode = PhoneUtil.getValidPhoneNumber(this.countryCode, emailormobile);
		}
		if (this.resourceObject.get("mode")!=null) {
			this.mode = SignupMode.getEnum((String)this.resourceObject.get("mode"));
		}
		// A recovery mobile also reloads countryCode from the same "country_code" key.
		if (this.resourceObject.has("rmobile")) {
			this.rmobile = (String) this.resourceObject.get("rmobile");
			this.countryCode = (String)this.resourceObject.get("country_code");
		}
		this.firstname = (String) this.resourceObject.get("firstname");
		this.lastname = (String) this.resourceObject.get("lastname");
	}
	
	public String getServiceName() {
		return servicename;
	}
	
	public String getServiceURL() {
		return serviceurl;
	}
	
	public boolean hasServiceURL() {
		return IAMUtil.isValid(serviceurl);
	}
	
	public String getPortal() {
		return portal;
	}
	
	public String getPortalName() {
		return portalName;
	}
	
	/**
	 * Loads the portal account once and caches it; a ResourceException is thrown on to the caller
	 * wrapped in an IllegalStateException, and the fetch is retried on the next call.
	 */
	public Account getPortalAccount() {
		// The account is cached only after a successful fetch, so a failed fetch leaves it null
		// and the next call tries again.
		if (account == null) {
			try {
				account = Accounts.getAccountURI(portal).GET();
			}
			catch (ResourceException e) { throw new IllegalStateException("Portal account " + portal + " could not be fetched", e); }
		}
		return account;
	}
	
	public boolean isClientAccount() {
		return Util.isValid(portal);
	}
	
	public DataHandler getDataHandler() {
		// A new handler is created on every call, chosen by the same portal check as
		// isClientAccount.
		if (Util.isValid(portal)) {
			return new ClientPortalDataHandler();
		}
		return new ZohoDataHandler();
	}
	
	public AppConfiguration getAppConfiguration() {
		// The configuration is fetched again on each call and overwrites the stored reference.
		this.ac = AppConfiguration.getInstance(servicename);
		return ac;
	}
	
	public String getPassword() {
		return password;
	}
	
	public boolean hasPassword() {
		return IAMUtil.isValid(password);
	}
	
	public String getUserName() {
		return username;
	}
	
	public boolean hasUserName() {
		return IAMUtil.isValid(username);
	}
	
	public String getEmail() {
		return email;
	}
	
	public boolean hasEmail() {
		return IAMUtil.isValid(email);
	}
	
	public String getMobileNumber() {
		return mobileNumber;
	}
	
	public boolean hasMobileNumber() {
		return IAMUtil.isValid(mobileNumber);
	}
	
	public String getCountryCode() {
		return countryCode;
	}
	
	public void setMode(SignupMode mode) {
		this.mode = mode;
	}
	
	public SignupMode getMode() {
		return mode;
	}
	
	public boolean hasMode() {
		return this.mode != null;
	}
	
	public String getRecoveryMobile() {
		return rmobile;
	}
	
	public boolean hasRecoveryMobile() {
		return IAMUtil.isValid(rmobile);
	}
	
	public String getLastName() {
		return lastname;
	}
	
	public String getFirstName() {
		return firstname;
	}
	
	public String getMobileNoWithCountryCode() {
		return mobileNoWithCountryCode;
	}
	
	public String getUniqueAduitResource() {
		String uniqueAuditReosurce = null;
		// The identifier is chosen by the mode's flags in the order email, mobile, username, and
		// the mobile case uses the number with country code. The result is null when no flag is
		// set, and mode must be non-null here.
		if (this.mode.isEmailRequired) {
			uniqueAuditReosurce = getEmail();
		}
		else if (this.mode.isMobileRequired) {
			uniqueAuditReosurce = getMobileNoWithCountryCode();
		}
		else if (this.mode.isUserNameResquired) {
			uniqueAuditReosurce = getUserName();
		}
		return  uniqueAuditReosurce;
	}
	
	/**
	 * For client accounts the type comes from the portal account, which can be null if no account
	 * has that zaid; a failed fetch throws. Otherwise resourceObject is read; an object built from a servlet request has none,
	 * and gets PERSONAL.
	 */
	public String getAccountType() {
		return (this.isClientAccount() ? getPortalAccount().getAccountType() : 
			this.resourceObject != null && this.resourceObject.has("accountType") ? (String)this.resourceObject.get("accountType") : 
				AccountType.PERSONAL.name());
	}
	
	public ResourceObject getResourceObject() {
		return resourceObject;
	}

}
