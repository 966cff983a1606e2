/*
 * Acts as a SAML identity provider for apps configured on the current user's account, and returns
 * the view names "success" or "error". handleForResponse answers a request started by the service
 * provider: it decodes SAMLRequest, checks the app and the user, checks the ACS URL, and publishes
 * a signed, Base64-encoded response with relay state and target URL through setValue.
 * handleIDPInitiate does the same for a login started here, picked by "appid", or it redirects to
 * the app's own sign-in URL. getMetaData streams the IdP metadata XML for an app as a download.
 */
package com.zoho.accounts.actions.saml;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.saml.SAMLEngine;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.CrossDomainUtil;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.internal.saml.RootElement;
import com.zoho.accounts.internal.saml.SamlMetaDataProvider;
import com.zoho.accounts.internal.saml.SamlProviderUtil;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.resource.CodecUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

public class SamlProviderAction extends ZohoActionSupport {
	
	private static final Logger LOGGER = Logger.getLogger(SamlProviderAction.class.getName());
	
	private static final long serialVersionUID = 2662230764529097369L;
	
	/**
	 * Only handleForResponse reads this, so it must be set through setAppId before that call. It
	 * selects the app and also forms part of the issuer URL.
	 */
	private String appId = null;
	
	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	public String handleForResponse() throws Exception {
		
		
		String samlRequest = request.getParameter("SAMLRequest");
		
		String relayState = request.getParameter("RelayState");
		
		// A POST without a signed-in user does no SAML work. The request and the relay state are
		// URL-encoded into a query on the same request URL, stored as "red_url", and the method
		// returns "success".
		if(IAMUtil.getCurrentUser() == null && "POST".equals(request.getMethod())) {
			
			StringBuilder query = new StringBuilder(request.getRequestURL());
			query.append("?SAMLRequest=").append(Util.encode(samlRequest));
			if(relayState != null) {
				query.append("&RelayState=").append(Util.encode(relayState));
			}
			setValue("red_url", query.toString());
			return "success";
		}
		
		// The SAMLRequest is Base64-decoded and then inflated before parsing, so it must be
		// deflated XML encoded in Base64.
		samlRequest = SAMLEngine.inflate((CodecUtil.BASE64_DECODE(samlRequest)));
		
		Document samlReqDocument = SAMLEngine.getAsDocument(samlRequest);
		String issuer = SamlProviderUtil.getIssuer(samlReqDocument);
		
		String acsURL = SamlProviderUtil.getACSURL(samlReqDocument);
		String requestID = SamlProviderUtil.getRequestId(samlReqDocument);
		User iam2User = IAMUtil.getCurrentUser();
		AccountsProto.Account.AppAccount.SAMLSpApp saml = SamlProviderUtil.getSamlSpApp(iam2User.getZaid(), appId);
		if (saml == null) {
			LOGGER.log(Level.WARNING, "saml app is not configured. APPID= " + appId);
			setValue("SAMLException", I18NUtil.getMessage("IAM.SAMLAPP.CONFIGURE"));
			return "error";
		}

		if (!saml.getIsEnabled()) {
			LOGGER.log(Level.WARNING, "saml app is disabled. APPID= " + appId);
			setValue("SAMLException", I18NUtil.getMessage("IAM.SAMLAPP.DISABLED"));
			return "error";
		}
		// When the app has a parent, membership is looked up under the parent app's id; otherwise
		// it is looked up under the user's account id.
		boolean samlUser = (saml.hasParent()) ? SamlProviderUtil.getSamlSpAppUser(saml.getParent().getZaaid(), appId, iam2User.getZuid()) : SamlProviderUtil.getSamlAppUser(iam2User.getZaid(), appId, iam2User.getZuid());
		if (!samlUser) {
			LOGGER.log(Level.WARNING, "saml app is disabled for this user");
			setValue("SAMLException", I18NUtil.getMessage("IAM.SAMLAPP.DISABLED.FOR.USER"));
			return "error";
		}
		String acs = saml.getAcsUrl();
		// An ACS URL in the request must equal the configured one, ignoring case. A request
		// without one passes this check, and the response is still posted to the configured URL.
		if(acsURL != null && !acs.equalsIgnoreCase(acsURL))	{
			LOGGER.log(Level.SEVERE, "Inavlid ACS URL Passed:-" + acsURL);
			return "error";
		}
		Long.valueOf(Long.parseLong(AccountsConfiguration.getConfiguration("saml.forefull.auth.validation.seconds","180")));
		
		// Only a null relay state falls back to the app default. An empty one is kept as it is,
		// unlike in handleIDPInitiate.
		relayState = (relayState == null) ? saml.getDefaultRelayState() : relayState;
		String issuerDetail = Util.getServerUrl(request) + "/saml2/idp/" + appId;
		
		String samlResp = SamlProviderUtil.getSignedSamlAssertionResponse(iam2User, saml, acsURL, requestID, issuerDetail, issuer, null);
		if (!Util.isValid(samlResp)) {
			LOGGER.log(Level.WARNING, "Exception while constructing SAMLresponse");
			setValue("SAMLException", I18NUtil.getMessage("IAM.SAMLAPP.GENERAL.ERROR"));
			return "error";
		}
		
		String base64EncodedSamlResponse = CodecUtil.BASE64_ENCODE(samlResp.getBytes());
		
		setValue("SAMLResponse", base64EncodedSamlResponse);
		setValue("RelayState", relayState);
		setValue("url", acs);
		return "success";
	}
	
	public String handleIDPInitiate() throws Exception {
		
		// The Referer must be present and be a trusted domain for the user before any app lookup.
		// On failure the message goes into a request attribute, not through setValue.
		String referer = request.getHeader("Referer");
        if (!IAMUtil.isValid(referer) || !(IAMUtil.isTrustedDomain(IAMUtil.getCurrentUser().getZUID(), referer))) {
            LOGGER.log(Level.WARNING, "referrer not found");
            request.setAttribute("ERROR_MESSAGE", I18NUtil.getMessage("IAM.UNAUTHORIZED.REQUEST"));
            return "error";
        }
		String appid = request.getParameter("appid");
		User iam2User = IAMUtil.getCurrentUser();
		AccountsProto.Account.AppAccount.SAMLSpApp saml = SamlProviderUtil.getSamlSpApp(iam2User.getZaid(), appid);
		if (saml == null) {
			LOGGER.log(Level.WARNING, "saml app is not configured. APPID= " + appid);
			setValue("SAMLException", I18NUtil.getMessage("IAM.SAMLAPP.CONFIGURE"));
			return "error";
		}

		if (!saml.getIsEnabled()) {
			LOGGER.log(Level.WARNING, "saml app is disabled. APPID= " + appid);
			setValue("SAMLException", I18NUtil.getMessage("IAM.SAMLAPP.DISABLED"));
			return "error";
		}
		boolean user = (saml.hasParent()) ? SamlProviderUtil.getSamlSpAppUser(saml.getParent().getZaaid(), appid, iam2User.getZuid()) : SamlProviderUtil.getSamlAppUser(iam2User.getZaid(), appid, iam2User.getZuid());
		if (!user) {
			LOGGER.log(Level.WARNING, "saml app is disabled for this user");
			setValue("SAMLException", I18NUtil.getMessage("IAM.SAMLAPP.DISABLED.FOR.USER"));
			return "error";
		}
		
		// Three outcomes follow. IdP mode off with no sign-in URL is an error. IdP mode off with a
		// sign-in URL redirects there through "red_url". IdP mode on builds an unsolicited
		// response.
		if (!saml.getIdpModeSupported() && !Util.isValid(saml.getSignInUrl())) {
			LOGGER.log(Level.WARNING, "either idp mode supported or signinurl is present");
			setValue("SAMLException", I18NUtil.getMessage("IAM.SAMLAPP.IDP.MODE.NOT.SUPPORTED"));
			return "error";
		}
		
		if (!saml.getIdpModeSupported() && Util.isValid(saml.getSignInUrl())) {
			setValue("red_url", saml.getSignInUrl());
			return "success";
		}

		String relayState = request.getParameter("RelayState");
		// Here both null and empty relay states fall back to the app default.
		relayState = Util.isValid(relayState) ? relayState : saml.getDefaultRelayState();
		
		String issuerDetail = Util.getServerUrl(request) + "/saml2/idp/" + appid;

		// With no request to answer, the request ID is null. The app's configured identifier takes
		// the place that the parsed request issuer has in handleForResponse.
		String samlResp = SamlProviderUtil.getSignedSamlAssertionResponse(iam2User, saml, saml.getAcsUrl(), null, issuerDetail, saml.getIdentifier(), null);
		if (!Util.isValid(samlResp)) {
			LOGGER.log(Level.WARNING, "Exception while constructing SAMLresponse");
			setValue("SAMLException", I18NUtil.getMessage("IAM.SAMLAPP.GENERAL.ERROR"));
			return "error";
		}

		String base64EncodedSamlResponse = CodecUtil.BASE64_ENCODE(samlResp.getBytes());

		setValue("SAMLResponse", base64EncodedSamlResponse);
		setValue("RelayState", relayState);
		setValue("url", saml.getAcsUrl());
		return "success";
	}
	
	public void getMetaData() throws Exception{
		
		// Cross-origin headers are set before the lookup, so they are sent even when no metadata
		// follows.
		CrossDomainUtil.setAccessControlHeaders(request, response);
		
		String id = request.getParameter("id");
		User iam2User = IAMUtil.getCurrentUser();
		AccountsProto.Account.AppAccount.SAMLSpApp saml = null;
		
		// With a missing id or no matching app, saml stays null and the method returns without
		// writing a body.
		if(Util.isValid(id) ) {
			saml = 	SamlProviderUtil.getSamlSpApp(iam2User.getZaid(), id);
		}
		
		if(saml != null){
			String samlMetaURL = Util.getIAMURL() + "/saml2/idp/" + id;
			String samlLoginURL = Util.getIAMURL()+  "/saml2/idp/" + id;
			String samlLogoutURL = Util.getIAMURL() + "/samlSPNotify/" + id;
			RootElement rootEle = SamlMetaDataProvider.createMetaData(saml.getPublicKey(), samlMetaURL,samlLoginURL,samlLogoutURL);
			String xmlStr = SamlProviderUtil.convertDocToString(rootEle.getDocument().getDocumentElement(), false,true);
			String userAgent = IAMUtil.getUserAgent(request);
			// The name is the trimmed app name, with spaces turned to underscores, lower-cased,
			// plus ".xml". For example, "My App " becomes "my_app.xml". With no valid name it is
			// "idp_metadata.xml".
			String fileName = IAMUtil.isValid(saml.getAppName()) ? saml.getAppName().trim() : "idp_metadata";
			fileName = fileName.replaceAll(" ", "_");
			fileName = fileName.toLowerCase() + ".xml";
			// User agents containing both "Gecko" and "Firefox" get the filename* form of
			// Content-Disposition; all others get the plain filename form.
			if (userAgent != null && userAgent.indexOf("Gecko")!= -1 && userAgent.indexOf("Firefox")!= -1){   
				response.setHeader("Content-Disposition", "attachment;filename*=\"" + Util.encode(fileName).replace("+", " ") + "\"");
				}       
			else{     
				response.setHeader("Content-Disposition", "attachment;filename=\"" +Util.encode(fileName).replace("+", " ") + "\"");
				}
			
			response.setHeader("X-Download-Options", "noopen");
			response.setContentType("application/xml");
			response.getOutputStream().write(xmlStr.getBytes());
			return;
		}
	}
}
