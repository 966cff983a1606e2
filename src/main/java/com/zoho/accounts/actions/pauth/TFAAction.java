/*
 * Serves the two-factor step of sign-in: the verification page, the code check that completes
 * sign-in, and the values for a verification script page. validate() builds AuthenticationParams
 * and overlays a pending temporary token's details. verifyCode() uses that same token both to
 * identify the user and to authenticate as them, so when no token exists it returns a general
 * error.
 */
package com.zoho.accounts.actions.pauth;

import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsConstants.Screen;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.ajax.AjaxResponse;
import com.zoho.accounts.internal.AuthenticationParams;
import com.zoho.accounts.internal.AuthenticationUtil;
import com.zoho.accounts.internal.Authenticator;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.UserTempTokenDetails;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.templateengine.TemplateLoader;
import com.zoho.accounts.templateengine.util.TemplateUtil;
import com.zoho.resource.AuthHeader;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TFAAction extends ZohoActionSupport {

	private static final long serialVersionUID = 133699933456L;

	/**
	 * Parameter names handed, with the request, to TemplateUtil.updateParameters when tfaConfig is
	 * built.
	 */
	private static final String[] TFA_SCRIPT_PARAMS = {"servicename", "serviceurl", "portal", "client_portal", "load_iframe", "scopes", "appname"};
	
	/**
	 * Set by validate(); its client-user and AJAX flags shape the page and responses below.
	 */
	private AuthenticationParams params = null;

	public void validate(){
		params = new AuthenticationParams(request);
		UserTempTokenDetails tempDetails = AuthenticationUtil.getTempTokenDetails();
		if (tempDetails != null) {
			params = tempDetails.updateOAuthParam( params);
		}
	}

	/**
	 * Writes the TFAVERIFY screen as HTML, with every value placed under the single key "tfa" of
	 * the template map.
	 */
	public void showUnConfirmed() throws Exception{
		response.setContentType("text/html");
		String template = Screen.TFAVERIFY.getScreenName();

		HashMap<String, Object> tfaParams = new HashMap<String, Object>();
		tfaParams.put("iscss", false);

		String cPath = this.request.getContextPath();
		// Uses the static server's CSS base when USE_STATIC_SERVER is on, else the context path;
		// e.g. context "/accounts" gives "/accounts/css".
		String cssurl = (AccountsConfiguration.USE_STATIC_SERVER.toBooleanValue()? Util.getCSSStaticURL("iam") : cPath) + "/css";
		
		tfaParams.put("cssurl", cssurl);
		tfaParams.put("tfaVoiceCall", com.adventnet.iam.internal.Util.isTFAVoiceCallEnabled());

		// Read from a request attribute rather than a parameter, so it must be set earlier in the
		// same request; null is passed through as is.
		String phoneNo = (String)request.getAttribute("phoneNo");
		
		tfaParams.put("phoneNo", phoneNo);

		boolean isSmartPhone =  true ;
		// Number of days from configuration, passed to the page as "trusteddays".
		int trusteddays = AccountsConfiguration.TFA_TRUSTED_DAYS.toIntValue(); 

		tfaParams.put("trusteddays", trusteddays);

		tfaParams.put("isApp",false);
		tfaParams.put("isSmartPhone", isSmartPhone);

		String displayMobile = null;
		if(!isSmartPhone){
			displayMobile =phoneNo.substring(0,phoneNo.length()-2).replaceAll("[0-9]", "*") + phoneNo.substring(phoneNo.length()-2);
		}
		tfaParams.put("displayMobile", displayMobile);

		boolean isMobile = com.adventnet.iam.internal.Util.isMobileUserAgent(request);

		tfaParams.put("isMobile", isMobile);

		String tfaFaqhelpDoc = AccountsConfiguration.getConfiguration("tfa.faq.help.document","https://help.example/TFA.html#tfa_faq");

		tfaParams.put("tfaFaqhelpDoc", tfaFaqhelpDoc);

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("tfa", tfaParams);

		TemplateLoader.loadScreenContent(request, null, "AaaServer",template, map,response.getWriter(),params.isClientUser());

	}

	/**
	 * Without a "vcode" parameter nothing is written to the response.
	 */
	public void verifyCode()throws Exception{
		String verificationCode = request.getParameter("vcode");

		if(verificationCode != null){

			// the sign-in goes on as the user of the step's ticket, which stands for the password given before
			UserTempTokenDetails tempDetails = AuthenticationUtil.getTempTokenDetails();
			if (tempDetails == null) {
				new AjaxResponse(AjaxResponse.Type.JSON).setResponse(response).addError(I18NUtil.getMessage("IAM.ERROR.GENERAL")).print();
				return;
			}
			// The user record is loaded by the temporary token's zaid and zuid, not by any current
			// session user.
			AccountsProto.Account.User user = Accounts.getUserURI(tempDetails.getZaid(), tempDetails.getZuid()).GET();
			// Authenticates with the authtoken scheme, using the temporary token's zuid, zaid and
			// token.
			AuthHeader ticket = new AuthHeader().setScheme(AuthHeader.Scheme.authtoken).setZuid(tempDetails.getZuid());
			ticket.setZaid(tempDetails.getZaid());
			ticket.setAuthtoken(tempDetails.getToken());
			Authenticator authenticator = Authenticator.getInstance(response, user, params, ticket);
			try {
				// Verification must succeed before the cookie is generated and the response
				// committed; an OAuthException here skips both and answers an invalid-code error
				// as JSON, while other exceptions propagate.
				authenticator.verifyTFA(verificationCode);
				authenticator.validateandGenerateAccountsAgentCookie(request, response, params);
				authenticator.commitResponse(request, response, params.isAjax());
			} catch (OAuthException e) {
				new AjaxResponse(AjaxResponse.Type.JSON).setResponse(response).addError(I18NUtil.getMessage("IAM.PHONE.INVALID.VERIFY.CODE")).print();
			}

		}

	}

	/**
	 * Fills the values for the script page and always returns "success".
	 */
	public String tfaverifyScript() throws Exception {
		Map<String, String> i18nMap  = I18NUtil.getMessages("IAM.ERROR.GENERAL,IAM.PHONE.INVALID.VERIFY.CODE,IAM.PHONE.INVALID.VERIFY.CODE,IAM.ERROR.INVALID_IMAGE_TEXT,IAM.TFA.ENTER.VERIFICATION.CODE,IAM.VERIFYING,IAM.VERIFY,IAM.PLEASE.CONNECT.INTERNET,IAM.ERROR.INVALID_IMAGE_TEXT");
		JSONObject tfaConfig = new JSONObject();
		TemplateUtil.updateParameters(request, tfaConfig, TFA_SCRIPT_PARAMS);

		String jsFiles = Util.getJSFiles(Screen.SIGNIN.getScreenName());
		
		// CSS URLs are added unless loadcss is exactly "false"; "FALSE" or a missing value still
		// loads them.
		boolean loadCSS = !"false".equals(request.getParameter("loadcss"));

		setValue("tfaConfig", tfaConfig);
		setValue("i18nArray",new JSONObject(i18nMap).toString());
		if(loadCSS) {
			setValue("cssURLs",Util.getCSSFiles(Screen.TFAVERIFY.getScreenName()));
		}
		setValue("jsURLs",jsFiles);

		// Only the "config" entry of the ZA hash for the TFAVERIFY screen is exposed.
		setValue("zaConstants", TemplateLoader.getZAHash(request, Screen.TFAVERIFY.getScreenName(), true).get("config"));
		return "success";
	}

}
