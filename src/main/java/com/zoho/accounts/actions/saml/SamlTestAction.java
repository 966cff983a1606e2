/*
 * Lets the signed-in user manage SAML apps of their own organisation, which is always identified
 * by that user's zaid. addApp reads the app's form fields and two uploaded key files. It
 * Base64-encodes the private key bytes, reads the public key as text lines and passes everything
 * to SamlProviderUtil.addApp. deleteApp and updateApp go through Util.ORGAPI, and getApp returns
 * the stored app fields. addApp answers in plain text unless an IAMException occurs, while the
 * other three answer with a JSON AjaxResponse.
 */
package com.zoho.accounts.actions.saml;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.ajax.AjaxResponse;
import com.zoho.accounts.internal.saml.SamlProviderUtil;
import com.zoho.resource.CodecUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SamlTestAction extends ZohoActionSupport
{
	private static final Logger LOGGER = Logger.getLogger(SamlTestAction.class.getName());
	/**
	 * Writes "Sucess" only when the whole try block completes; an IAMException produces a JSON
	 * error carrying its message, and any other exception produces the plain text "Error".
	 */
	public void addApp() throws Exception
    {
		InputStream privateKey=null;
		InputStream publicKey=null;
		try 
		{
			User iam2user = IAMUtil.getCurrentUser();
			String appName = request.getParameter("app_name");
			String acsUrl = request.getParameter("acs_url");
			String issuer = request.getParameter("issuer");
			String nameId = request.getParameter("name_id");
			String signinUrl = request.getParameter("signin_url");
			// Each flag is true only when the parameter is exactly "true"; a missing value or
			// "TRUE" gives false.
			boolean isIdp_supported = "true".equals(request.getParameter("idp_supported"));
			String description = request.getParameter("description");
			String defaultRelayState = request.getParameter("default_relay_state");
			boolean enableLogout = "true".equals(request.getParameter("enable_logout"));
			String logoutUrl = request.getParameter("logout_url");
			privateKey = Util.getUploadedFile(request, "private_key");
			publicKey = Util.getUploadedFile(request, "public_key");
			
			// The buffer is sized by available() and filled by a single read call; those bytes,
			// Base64-encoded, are stored as the private key.
			byte bytes[] = new byte[privateKey.available()];
			privateKey.read(bytes);
			String privateKeyStr = CodecUtil.BASE64_ENCODE(bytes);
			
            // The public key is read as text with "\n" re-appended to each line, and reading stops
            // at end of stream or at the first empty line. For example, three lines followed by a
            // blank line give those three lines, each ending in a newline.
            BufferedReader reader =  new BufferedReader(new InputStreamReader(publicKey));
			String eachLine = reader.readLine();
			StringBuilder sb = new StringBuilder();
			while(eachLine != null && !"".equals(eachLine))
			{
				sb.append(eachLine+"\n");
				eachLine = reader.readLine();
			}
			
			String publicKeyStr = sb.toString();

			SamlProviderUtil.addApp(iam2user.getZaid(), appName, acsUrl, issuer, nameId, signinUrl, isIdp_supported, description, privateKeyStr, publicKeyStr, iam2user.getZaid(), defaultRelayState, enableLogout, logoutUrl);
		}
		catch (IAMException e) 
		{
			LOGGER.log(Level.WARNING, "Ecception while adding app", e);
			AjaxResponse resp = new AjaxResponse(AjaxResponse.Type.JSON);
			resp.setResponse(this.response);
			resp.addError(e.getMessage()).print();
			return;
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "Ecception while adding app", e);
			this.response.getWriter().append("Error");
			return;
		}
		finally {
			// Both streams are closed on every path, including the two early returns in the catch
			// blocks.
			if (privateKey != null) {
				privateKey.close();
			}
			if (publicKey != null) {
				publicKey.close();
			}
		}
		this.response.getWriter().append("Sucess");
		return;
    }
	
	/**
	 * Answers JSON result "sucess" when the delete reports true, otherwise the error "Error
	 * Occured". Only IAMException is caught here, so other exceptions leave the method.
	 */
	public void deleteApp() throws Exception
    {
        User iam2User = IAMUtil.getCurrentUser();
        try {
        	String appid = request.getParameter("appid");
			boolean isSucess =Util.ORGAPI.deleteSamlApp(iam2User.getZaid(),appid);
			AjaxResponse resp = new AjaxResponse(AjaxResponse.Type.JSON);
			resp.setResponse(this.response);
			if(isSucess)
			{
				(resp.addToData("result", "sucess")).print();
				return;
			}
			(resp.addError("Error Occured")).print();
		}
		catch (IAMException e) {
			LOGGER.log(Level.WARNING, "Ecception while adding app", e);
			AjaxResponse resp = new AjaxResponse(AjaxResponse.Type.JSON);
			resp.setResponse(this.response);
			resp.addError(e.getMessage()).print();
			return;
		} 
        
    }
	
	/**
	 * Unlike addApp, no key files are read here; null is passed in the argument slot between
	 * description and default relay state. The success response is built inside the try, so an
	 * IAMException replaces it with a JSON error.
	 */
	public void updateApp() throws Exception
    {
		User iam2User = IAMUtil.getCurrentUser();
		String appName = request.getParameter("app_name");
		String acsUrl = request.getParameter("acs_url");
		String issuer = request.getParameter("issuer");
		String appid = request.getParameter("appid");
		String nameId = request.getParameter("name_id");
		String signinUrl = request.getParameter("signin_url");
		String description = request.getParameter("description");
		boolean isIdp_supported = "true".equals(request.getParameter("idp_supported"));
		String defaultRelayState = request.getParameter("default_relay_state");
		boolean enableLogout = "true".equals(request.getParameter("enable_logout"));
		String logoutUrl = request.getParameter("logout_url");
		
		
		
		try 
		{
			Util.ORGAPI.updateSamlApp(iam2User.getZaid(), appid, appName, acsUrl, issuer, nameId, signinUrl, isIdp_supported, description, null,defaultRelayState,enableLogout, logoutUrl);
			AjaxResponse resp = new AjaxResponse(AjaxResponse.Type.JSON);
            resp.setResponse(this.response);
            resp.addToData("result", "sucess").print();
		}
		catch (IAMException e) {
			LOGGER.log(Level.WARNING, "Ecception while adding app", e);
			AjaxResponse resp = new AjaxResponse(AjaxResponse.Type.JSON);
			resp.setResponse(this.response);
			resp.addError(e.getMessage()).print();
			return;
		} 
    }
	
	public void getApp() throws Exception
	{
		String appid = request.getParameter("appid");
		
		User iam2User=IAMUtil.getCurrentUser();
		// The lookup is scoped to the current user's zaid, so an appid from another organisation
		// is expected to come back null and be answered as "Invald App".
		AccountsProto.Account.SAMLApp app = SamlProviderUtil.getSamlAppid(iam2User.getZaid(), appid);
		if(app == null)
		{
			AjaxResponse resp = new AjaxResponse(AjaxResponse.Type.JSON);
			resp.setResponse(this.response);
			resp.addError("Invald App").print();
			return;
		}
		AjaxResponse resp = new AjaxResponse(AjaxResponse.Type.JSON);
		resp.setResponse(this.response);
		resp.addToData("acs_url",app.getAcsUrl());
		resp.addToData("issuer",app.getIdentifier());
		resp.addToData("app_name",app.getAppName());
		resp.addToData("name_id",app.getNameIdField());
		resp.addToData("signin_url",app.getSignInUrl());
		// The key is "description " with a trailing space, and clients must read it exactly as
		// written.
		resp.addToData("description ",app.getDescription());
		resp.addToData("default_relay_state", app.getDefaultRelayState());
		resp.print();
		return;
	}

}
