/*
 * Issues and serves image captchas over REST. create picks how to make a digest from the "usecase"
 * field. For "signup" it either reads a digest from a per-IP throttle record or generates a simple
 * captcha. Any other usecase is turned into a level for Util.AUTHAPI. fetch takes an identifier,
 * gets its captcha text from Util.AUTHAPI, draws it as a PNG and returns it as a base64 data URI.
 * Both methods return null for CORS preflight requests.
 */
package com.zoho.accounts.webclient.handlers;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.captcha.ToughEngine;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.internal.filter.AccountsSecurityProvider;
import com.adventnet.iam.security.AccessInfo;
import com.adventnet.iam.security.AccessInfoLock;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.SimpleCaptchaUtil;
import com.adventnet.iam.security.ThrottleRule;
import com.octo.captcha.image.gimpy.GimpyFactory;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.CrossDomainUtil;
import com.zoho.accounts.internal.IAMResponse;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.internal.util.SignupUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;

import java.io.ByteArrayOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DatatypeConverter;

import org.json.JSONObject;

public class CaptchaResource extends ICRESTResourceHandler{

	private static final Logger LOGGER = Logger.getLogger(CaptchaResource.class.getName());
	public static final String USECASE_SEP="_C_";
	
	@Override
	public ResourceObject fetch(ICRESTUri restURI, String identifier) throws ICRESTException{
		HttpServletRequest request = SecurityUtil.getCurrentRequest();
		IAMResponse resObj = new IAMResponse(restURI);
		
		// Set before Util.setAccessControlHeaders runs, so that call sees the
		// "access_control_header_check" flag as "false" for this request.
		request.setAttribute("access_control_header_check", "false");
		Util.setAccessControlHeaders(request,resObj);
		// Headers are already set at this point, so a preflight gets its CORS headers and no
		// resource body.
		if(CrossDomainUtil.isPreflightedRequest(request)){
			return null;
		}
		
		String captchaText=null;
		String captchaB64 = null;
		JSONObject respJSON = new JSONObject();
		try
		{
			// A captcha text that is not valid skips the rendering block and ends in the
			// INVALID_DIGEST error below.
			captchaText = Util.AUTHAPI.getCaptcha(identifier);
			if(Util.isValid(captchaText)) 
			{
				// The engine is built from the current request, and its GimpyFactory turns the
				// text into the distorted image.
				GimpyFactory gimpyFactory = (GimpyFactory) new ToughEngine(request).getImageCaptchaFactory();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ImageIO.write(gimpyFactory.getWordToImage().getImage(captchaText), "png", baos);
				baos.flush();
				baos.close();
				// The bytes are written in full and the stream closed before encoding, so the
				// base64 string covers the whole PNG.
				captchaB64 = DatatypeConverter.printBase64Binary(baos.toByteArray());
				
				// Client receives a ready-to-use value of the form
				// "data:image/png;base64,<bytes>".
				respJSON.put("image_bytes","data:image/png;base64,"+captchaB64);
				respJSON.put("status", "success");
				
				return new DefaultResourceObject(respJSON);
			}
		}catch(Exception e)
		{
			// The exception is only logged; control then reaches the throw below. A rendering
			// failure and an unknown identifier therefore give the client the same INVALID_DIGEST
			// error.
			LOGGER.log(Level.SEVERE,"Exception while fetching the Captcha Text",e);
		}
		throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_DIGEST.getCode())
		.setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_DIGEST.getMessage());
		
	}
	
	@Override
	public WriteResourceObject create(ICRESTUri restURI,	ResourceObject resourceObj) throws ICRESTException{
		HttpServletRequest request = SecurityUtil.getCurrentRequest();
		// Unlike fetch, no access-control headers are set here before the preflight check.
		if(CrossDomainUtil.isPreflightedRequest(request)){
			return null;
		}
		// A missing usecase is null and fails the "signup" test, so it goes to the level-based
		// branch.
		String usecase = (String) resourceObj.get("usecase");
		
		String digest =  null;
		try {
			if("signup".equalsIgnoreCase(usecase)) {
				String srvName = (String)resourceObj.get("servicename");
				// The throttle path needs three things: the config flag enabled (default "true"),
				// a valid service name, and that service not requiring a signup captcha. Otherwise
				// a simple captcha is generated.
				if("true".equals(AccountsConfiguration.getConfiguration("signup.captcha.throttle.enable", "true")) && Util.isValid(srvName) && (!"true".equalsIgnoreCase(AppConfiguration.getConfiguration(srvName, AppConfiguration.Config.SIGNUP_CAPTCHA_REQUIRED.getConfigName(), AppConfiguration.Config.SIGNUP_CAPTCHA_REQUIRED.getDefaultValue())))) {
					
					// The throttle record is scoped to the "/register+" prefix plus the client IP,
					// so every signup attempt from one address shares a single record.
					AccessInfo access = AccessInfo.getServiceScopeInstance("/register+" + IAMUtil.getRemoteUserIPAddress(request), SignupUtil.getSignupThrottleRule(), AccountsSecurityProvider.getCaptchaRollingConfig());
					
					AccessInfoLock usrLock = access.getLock();
					// Only a HIP-type lock supplies a digest. With no lock or another lock type,
					// digest stays null and is returned that way.
					if(usrLock !=null && usrLock.getLockType() == ThrottleRule.LockType.HIP && usrLock != null) {
						digest = access.getHipDigest();
					}						
				}else {
					digest = SimpleCaptchaUtil.generateCAPTCHA(request);
				}
			}else {
				int level = AccountsInternalConst.CaptchaUsecases.getUseCaseLevel(usecase);
				digest = Util.AUTHAPI.generateCAPTCHA(level);
			}
			// The digest goes back as a custom property of the REST representation, not in a
			// resource body.
			restURI.getRESTRepresentation().addCustomProperty("digest", digest);
			return new WriteResourceObject(restURI);
		}catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while getting the Captcha Text", e);
			// Every failure in either branch, including config or throttle lookups, surfaces as
			// GENERAL_ERROR.
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
			.setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage());
		}
	}
}
