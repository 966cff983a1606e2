/*
 * Authorizes a request signed by a registered device of the current user. The Z-Authorization
 * header must read "Zoho-device <signature>". The device_token parameter is decoded and used to
 * look up the user's device record. The signature over "deviceToken:nonce" is then checked against
 * that device's public key. On success the device record goes into thread-local storage under
 * "CURRENT_USER_DEVICE". Any exception, including the ICRESTExceptions thrown here, is logged and
 * converted by Util.getICRESTException.
 */
package com.zoho.accounts.api.authorization;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.PushUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.webclient.authorization.IAMResourceAuthorization;
import com.zoho.iam.rest.ICRESTConstants;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ICRESTRepresentation;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.util.ThreadLocalObjects;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class IAMDeviceAuthorization extends IAMResourceAuthorization
{
	private static final Logger LOGGER = Logger.getLogger(IAMDeviceAuthorization.class.getName());

	public IAMDeviceAuthorization() {
	}

	@Override
	public void authorize(ICRESTUri restUri, ICRESTConstants.Method method, ICRESTRepresentation rr) throws ICRESTException {

		User user = IAMUtil.getCurrentUser();
		
		try
		{
			HttpServletRequest request = IAMUtil.getCurrentRequest();
			
			String authheader		= request.getHeader( "Z-Authorization" );
			// Splits on runs of whitespace, so exactly two parts are needed: "Zoho-device abc"
			// yields signature "abc", while a header with one part or three parts yields null.
			String[] signaturescheme 	= authheader != null ? authheader.split("\\s+") : null;
			String signature 		= signaturescheme != null && signaturescheme.length == 2 && signaturescheme[0].equals( "Zoho-device" )  ? signaturescheme[1] : null;
			
			if(!IAMUtil.isValid(signature)) 
			{
				throw new ICRESTException( ICRESTErrorCode.GENERAL_ERROR )
							.addCustomData( "localized_message", I18NUtil.getMessage( "IAM.ONEAUTH.ERROR.SIGNATURE.HEADER" ) )
							.setCustomErrorMessage( IAMException.IAMErrorCode.Z222.getDescription() )
							.setCustomErrorCode( IAMException.IAMErrorCode.Z222.name());
			}
			
			String deviceToken = request.getParameter( "device_token" );
			String nonce = request.getParameter( "nonce" );

			String resourceName = restUri.getRMD().getResourceName();
			// LaunchSync sends the device token Base32-encoded; every other resource sends it
			// encrypted.
			if(resourceName !=null && resourceName.equals("LaunchSync")){
				deviceToken=new String(CodecUtil.BASE32_DECODE(deviceToken),"UTF-8");
			}else{
			   deviceToken = CryptoUtil.EARDecrypt( "accounts.ear.secret.label", deviceToken, false );
			}
			
			// Get public key based on device token
			AccountsProto.Account.User.UserDevice userDevice = Accounts.getUserDeviceURI( user.getZaid(), user.getZuid(), AccountsUtil.computeAutoPermaLink( deviceToken ) ).GET();
			
			if( userDevice == null ) {
				throw new ICRESTException( ICRESTErrorCode.INVALID_FIELD_VALUE )
							.setCustomErrorMessage( IAMException.IAMErrorCode.Z221.getDescription() )
							.setCustomErrorCode( IAMException.IAMErrorCode.Z221.name())
							.addCustomData( "localized_message", I18NUtil.getMessage( "IAM.ONEAUTH.ERROR.INVALID.DEVICE" ) );
			}
			
			String publickey = userDevice.getPublicKey();
			// A missing or non-numeric nonce makes Long.valueOf throw, and the catch converts that
			// exception.
			long devicetime = Long.valueOf( nonce );
			long servertime = System.currentTimeMillis();
			
			// Calls other than GET must arrive within 120000 ms of the device time, in either
			// direction. For example, a nonce 150000 ms old is rejected, while a GET skips this
			// check.
			if( !method.equals( ICRESTConstants.Method.GET ) && Math.abs( servertime - devicetime ) > 120000L){
				throw new ICRESTException( ICRESTErrorCode.GENERAL_ERROR )
							.setCustomErrorMessage( IAMException.IAMErrorCode.Z223.getDescription() )
							.setCustomErrorCode( IAMException.IAMErrorCode.Z223.name())
							.addCustomData( "localized_message", I18NUtil.getMessage( "IAM.ONEAUTH.ERROR.NONCE.TIME" ) );
			}
			
			// Built from the decoded token, not from the raw parameter.
			String signedData = deviceToken + ":" + nonce;
			
			if(!PushUtil.verifySignedData(publickey, signedData, signature)) {
				throw new ICRESTException( ICRESTErrorCode.GENERAL_ERROR )
							.setCustomErrorMessage( IAMException.IAMErrorCode.OA104.getDescription() )
							.setCustomErrorCode( IAMException.IAMErrorCode.OA104.name() )
							.addCustomData( "localized_message", I18NUtil.getMessage( "IAM.ONEAUTH.ERROR.SIGNATURE.VERIFY" ) );
			}									
			
			ThreadLocalObjects.addToThreadLocal( "CURRENT_USER_DEVICE", userDevice );
		}
		catch( Exception e )
		{
			// user is read before the try so that the log line can name its zuid.
			LOGGER.log( Level.SEVERE, e.getMessage() + " for user " + user.getZuid(), e );
			throw Util.getICRESTException( e );
		}
	}	
}
