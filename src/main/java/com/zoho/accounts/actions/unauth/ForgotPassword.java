/*
 * Runs the forgot-password flow: it renders the recovery page, then takes a recovery id and a
 * captcha and either sends a reset mail, triggers an SMS OTP or returns recovery options as JSON.
 * validate fills params and zvarsMap for each request, and every action method reads params, so
 * validate must run before them. getPortalUserDetails resolves the typed id to a user with the
 * email, mobile and login-name sub-records that the decisions in execute and showResetOption test.
 */
package com.zoho.accounts.actions.unauth;

import com.adventnet.iam.IAMCookie;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.agent.AuthUtil;
import com.zoho.accounts.ajax.AjaxResponse;
import com.zoho.accounts.internal.AuthenticationUtil;
import com.zoho.accounts.internal.OAuthParams;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.templateengine.TemplateLoader;
import com.zoho.iam2.rest.ClientPortalAPIRestProtoImpl;
import com.zoho.resource.Criteria;
import com.zoho.resource.URI;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ForgotPassword extends ZohoActionSupport
{
    private static final long serialVersionUID = 897304197112850048L;
    private static final Logger LOGGER = Logger.getLogger(ForgotPassword.class.getName());
    /**
     * Screen name that picks the template rendered by showForgotPasswordPage.
     */
    private static final String ZA_FORGOT  = AccountsConstants.Screen.FORGOT_PASSWORD.getScreenName(); 
	
	/**
	 * Null until validate runs; supplies the requested domain, the app name and the client-user
	 * flag.
	 */
	private OAuthParams params = null;
	/**
	 * Configuration values handed to the page template under the key "zvars".
	 */
	private Map<String,Object> zvarsMap = null;
    
    @Override
    public void validate() {
    	params = new OAuthParams(request);
    	
        zvarsMap =new HashMap<String,Object>();
        zvarsMap.put("supportemailid", AccountsConfiguration.SUPPORT_EMAILID.toStringValue());
        zvarsMap.put("showpwdrecmobileoption", AccountsConfiguration.MOBILE_PASSWORD_RECOVERY_OPTION.toBooleanValue());
        zvarsMap.put("copyrightYear", Util.getCopyRightYear());
     	
    }
    
    /**
     * When the portal parameter names an org with SAML enabled, the user is sent to that org's own
     * password URL and no page is rendered. A failed SAML lookup is only logged, and the normal
     * page is rendered instead.
     */
    public void showForgotPasswordPage() throws Exception {
        String zaid = request.getParameter("portal");
        try {
            if (com.zoho.accounts.internal.util.Util.isValid(zaid)) {
                AccountsProto.Account.AuthDomain.Saml saml = Util.ORGAPI.getSaml(zaid, "saml");
                if (saml != null && saml.getIsSamlEnabled()) {
                    if (com.zoho.accounts.internal.util.Util.isValid(saml.getSamlPasswordUrl())) {
                        response.sendRedirect(saml.getSamlPasswordUrl());
                    }
                    else
                        LOGGER.log(Level.SEVERE, "Invalid saml password url configured");
                    // Returns even when the URL is blank, so that case writes an empty response
                    // after logging.
                    return;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, null, e);
        }
    	response.setContentType("text/html");
    	Map<String,Object> tagMap =new HashMap<String,Object>();
    	String dcc =  request.getParameter("dcc");
    	// Unless dcc is exactly "true", the template gets the CSRF cookie name and dcc=false;
    	// otherwise it gets only dcc=true.
    	if(!"true".equals(dcc)){
    		String csrfCookieName = SecurityUtil.getCSRFCookieName(request);
    		tagMap.put("csrfCookieName", csrfCookieName);
    		tagMap.put("dcc", false);
    	}else{
    		tagMap.put("dcc", true);
    	}
        // False for user agents that IAMCookie classes as incompatible with SameSite cookies.
        tagMap.put("setSameSite", !IAMCookie.SameSiteCookie.isSameSiteIncompatibleClient(request.getHeader("User-Agent")));
        tagMap.put("zvars", zvarsMap);
        TemplateLoader.loadScreenContent(request, null, params.getAppName(), ZA_FORGOT, tagMap, response.getWriter(), params.isClientUser());
    }
    
	/**
	 * Checks run in order (captcha, non-empty id, user lookup), and each failure prints one JSON
	 * error and stops. The JSON is written directly and null is returned on every path. A user
	 * with an email and no mobile gets a reset mail; otherwise a login mobile screen name triggers
	 * an OTP SMS. Any other user gets "show_recovery", with a masked number when a mobile is
	 * present. Example: one email plus one mobile and no mobile screen name gives show_recovery.
	 */
	public String execute() throws Exception 
	{
	    this.response.setContentType("application/json");
	    AjaxResponse ar = new AjaxResponse(AjaxResponse.Type.JSON).setResponse(this.response);
	    try
	    {
	        String captcha = request.getParameter("captcha");
	        String cdigest = request.getParameter("cdigest");
    	    String username = request.getParameter("recovery");
    	    String portal = params.getRequestedDomain();  
    	    if (!JCaptcha.verifyCaptcha(cdigest, captcha)) 
	        {
	            ar.addError("captcha", "IAM.ERROR.INVALID_IMAGE_TEXT").print();
	            return null;
	        } 
    
	        if(!com.zoho.accounts.internal.util.Util.isValid(username))
	        {
	            ar.addError("recovery", "IAM.ERROR.RECOVERY.MANDATORY").print();
	            return null;
	        }
	        AccountsProto.Account.User userDetails = getPortalUserDetails(portal, params, username);
	        if(userDetails!=null){
	            if(userDetails.getUserEmailCount() > 0 && userDetails.getUserMobileCount() == 0) {
	                MailUtil.sendResetPasswordMail(request, userDetails, params);
	                ar.addToData("msg", "email_success").print();
	                return null;
	            } 
		    if(userDetails.getMobileScreenNameCount() >0){
		             ClientPortalAPIRestProtoImpl.setOTPAndsendSMS(userDetails.getMobileScreenName(0));
		             // The SMS path reports the same "email_success" message as the mail path.
		             ar.addToData("msg", "email_success").print();
		             return null;
		     	}
	            if(userDetails.getUserMobileCount() > 0) {
	    		    String hiddenMobileNo = getHiddenMobileNumber(userDetails.getUserMobile(0).getMobile());
	    		    ar.addToData("mobile_no", hiddenMobileNo);
	    		}
	            ar.addToData("msg", "show_recovery").print();
	    }
	    else{
	        ar.addError("recovery", "IAM.ERROR.USER.NOTEXIST").print();
	    }
	    return null;
	    }
	    catch(Exception ex){
	    LOGGER.log(Level.SEVERE, null, ex);
	        ar.addError("recovery", "IAM.ERROR.GENERAL").print();    
	        return null;
	    }
	}
    
    /**
     * With a portal, the account is resolved and the client user is fetched by zaid, flagged as an
     * email lookup when the id contains '@'. An unknown account yields null. Without a portal, the
     * id is mapped to a ZUID and the user is read through a URI carrying sub-resource filters.
     */
    private static AccountsProto.Account.User getPortalUserDetails(String portal,OAuthParams params, String username) throws Exception
	{
	    // Addresses and login names are stored in lower case: one typed in any case is looked up so.
	    username = username != null ? username.toLowerCase() : null;
	    boolean isPortal = (portal != null) ? true : false;
	    URI userURI = null;
	    if(isPortal)
	    {
	    	AccountsProto.Account account = OAuthParams.getAccount(portal, params.isClientUser());
	        if(account!=null){
	    	    String zaid = account.getZaid();
	     	    return AuthenticationUtil.getUserWithSubResourceForClient(zaid, username, (username.contains("@") ? true : false));
	    	}
	     }
	     else
	     {
			AgentResourceProto.ZAID.ZUID zuidFromEmail =  AuthUtil.getActualZUIDFromEmail(username);
			if(zuidFromEmail != null)
			{
				userURI = Accounts.getUserURI(zuidFromEmail.getZaid(),zuidFromEmail.getZuid());
			}
		 }
        if(userURI != null)
        {
        	if(username.indexOf('@') != -1)
            {
                userURI.addSubResource(Accounts.RESOURCE.USEREMAIL.table(), new Criteria(Accounts.RESOURCE.USEREMAIL.EMAIL_ID, username));
            }
            else
            {
                userURI.addSubResource(Accounts.RESOURCE.USEREMAIL.table(), new Criteria(Accounts.RESOURCE.USEREMAIL.IS_PRIMARY, true));
            }

            // Mobiles are requested only when mobile recovery is enabled, and then only verified
            // primary ones, so on this path getUserMobileCount is zero whenever the option is off.
            if(AccountsConfiguration.MOBILE_PASSWORD_RECOVERY_OPTION.toBooleanValue())
            {
                userURI.addSubResource(Accounts.RESOURCE.USERMOBILE.table(), new Criteria(Accounts.RESOURCE.USERMOBILE.IS_VERIFIED, true).and(Accounts.RESOURCE.USERMOBILE.IS_PRIMARY, true));
            }
            // Login screen names are always requested; execute tests the mobile ones among them to
            // choose the SMS path.
            return (AccountsProto.Account.User) userURI.addSubResource(Accounts.RESOURCE.SCREENNAME.table(), new Criteria(Accounts.RESOURCE.SCREENNAME.IS_LOGIN_NAME, true)).GET();
        }
        return null;
	}
    
    // Masks all but the last three digits of the mobile number
    private static String getHiddenMobileNumber(String mobileNo)
    {
        // Example: "9876543210" has length 10, so n=7 and the result is "*******210".
        if(mobileNo != null)
            {
                int n = mobileNo.length()-3;
                String phone1 = mobileNo.substring(n, mobileNo.length());
                String xx= "";
                for(int i=0;i<n;i++)
                {
                    xx+="*";
                }
                return xx+phone1;
        }
        return null;
    }
	/**
	 * Handles the option the user chose after "show_recovery", re-checking the captcha first. Only
	 * option "2" for a user with at least one email sends the reset mail. A null option, an
	 * unknown user, any other option or no email all end in the generic error.
	 */
	public String showResetOption() throws Exception 
	{
		AjaxResponse ar =new AjaxResponse(AjaxResponse.Type.JSON).setResponse(this.response);
	    String opt = request.getParameter("radio-box");
	    String recovery = request.getParameter("recovery");
	    String portal = params.getRequestedDomain();
	    if (!JCaptcha.verifyCaptcha(request.getParameter("cdigest"), request.getParameter("captcha")))
	    {
	        ar.addError("captcha", "IAM.ERROR.INVALID_IMAGE_TEXT").print();
	        return null;
	    }
        if(opt != null)
        {
	        AccountsProto.Account.User user = getPortalUserDetails(portal, params, recovery);
            if(user!=null){
                if(opt.equals("2") && user.getUserEmailCount() > 0)
                {
    	            try
    	            {
                       MailUtil.sendResetPasswordMail(request, user, params);
                       ar.addToData("msg", "email_success").print();
    	            }
    	            catch(Exception e)
    	            {
                       // A mail failure is reported to the client and logged at warning level,
                       // without the stack trace.
                       ar.addError("msg", "email_failed").print();
                       LOGGER.log(Level.WARNING, e.toString());
    	            }
                    return null;
                }
            }
		}
		ar.addError("error").print();
        return null;
	}
}
