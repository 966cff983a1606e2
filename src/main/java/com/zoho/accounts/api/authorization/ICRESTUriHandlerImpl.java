/*
 * Dispatches REST authorization by resource name and resolves dynamic path identifiers for the
 * current user. authorize reads the access control data for the method and maps the upper-cased
 * resource name to an IAMResourceAuth constant. It then runs a fresh instance of that constant's
 * authorization class. getNodeIdentifier calls the static DynamicResourceIdentifier method named
 * "getCurrentUser" plus the identifier. It falls back to the parent when there is no user or the
 * call fails.
 */
package com.zoho.accounts.api.authorization;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.accounts.webclient.authorization.DynamicResourceIdentifier;
import com.zoho.accounts.webclient.authorization.IAMResourceAuthorization;
import com.zoho.iam.rest.ICRESTConstants;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.ICRESTUriHandler;
import com.zoho.iam.rest.authorization.AccessControlData;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ICRESTRepresentation;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ICRESTUriHandlerImpl extends ICRESTUriHandler 
{
	
	private static final Logger LOGGER = Logger.getLogger(ICRESTUriHandlerImpl.class.getName());
	
	/**
	 * Maps each resource to the class that authorizes it. A constant's name must equal the
	 * resource name upper-cased, e.g. "LaunchSync" becomes LAUNCHSYNC.
	 */
	public static enum IAMResourceAuth
	{
		DEVICE( IAMDeviceAuthorization.class.getName() ),
		MODEUPDATE( IAMDeviceAuthorization.class.getName() ),
		PRIMARY( IAMDeviceAuthorization.class.getName() ),
		PASSPHRASE( IAMDeviceAuthorization.class.getName() ),
		REAUTH( IAMDeviceAuthorization.class.getName() ),
		TPSECRET( IAMDeviceAuthorization.class.getName() ),
		MFAVERIFY( IAMDeviceAuthorization.class.getName() ),
		RESETPASSWORD( IAMDeviceAuthorization.class.getName() ),
		BACKUPCODES( IAMDeviceAuthorization.class.getName() ),
		USER( IAMDeviceAuthorization.class.getName() ),
		WEBSESSIONS( IAMDeviceAuthorization.class.getName() ),
		TPAPPSESSIONS( IAMDeviceAuthorization.class.getName() ),
		ZOHOAPPSESSIONS( IAMDeviceAuthorization.class.getName() ),
		LOGOUT( IAMDeviceAuthorization.class.getName() ),
		PROFILE( IAMDeviceAuthorization.class.getName() ),
		PUSHSTATUS( IAMDeviceAuthorization.class.getName() ),
		LAUNCHSYNC( IAMDeviceAuthorization.class.getName() ),
		MFAMOBILE( IAMDeviceAuthorization.class.getName() ),
		SENDPUSHNOTIFY( ExtensionAuthorization.class.getName() ),
		VERIFYPUSHNOTIFY( ExtensionAuthorization.class.getName() ),
		TOKEN( IAMSSOKitTokenAuthorization.class.getName() ),
		;

		private String className = null;
		private IAMResourceAuth(String className) {
			this.className = className;
		}
		
		public String getProvider() {
			return name();
		}

		public String getImplementationClass()
		{
			return className;
		}
	}
	
	public void authorize(ICRESTUri restUri, ICRESTConstants.Method method, ICRESTRepresentation rr) throws ICRESTException 
	{
		AccessControlData acd = restUri.getRMD().getAccessControlData( method );
		// A resource with no access control data for this method, or with no name, passes without
		// any check.
		if(acd != null )
		{
			String resourceName = restUri.getRMD().getResourceName();
			if(resourceName != null)
			{
				// A name with no matching constant makes valueOf throw IllegalArgumentException.
				IAMResourceAuth aut = IAMResourceAuth.valueOf( resourceName.toUpperCase() );

				try
				{
					// Each call creates a new instance by reflection through the no-argument
					// constructor.
					IAMResourceAuthorization impl = (IAMResourceAuthorization)Class.forName( aut.getImplementationClass() ).newInstance();
					impl.authorize( restUri, method, rr );
				}
				catch (ICRESTException e) {
					// Passed through unchanged so that the implementation's error codes survive;
					// reflection and other failures become GENERAL_ERROR.
					throw e;
				}
				catch (Exception e) {
					throw new ICRESTException( ICRESTErrorCode.GENERAL_ERROR, e );
				}

			}
		}
	}
	
	@Override
	public String getNodeIdentifier(String identifier) 
	{
		try 
		{
			User user = IAMUtil.getCurrentUser();
			if (user != null) {
				String result = null;
				// For example, identifier "Zuid" looks up getCurrentUserZuid(User). Invoking with
				// a null target requires that method to be static.
				Method method = DynamicResourceIdentifier.class.getDeclaredMethod("getCurrentUser" + identifier,User.class );
				if(method != null) 
				{
					result = (String) method.invoke(null, user);
				}
				// With a user present, the invoked result is returned even when it is null; only
				// an exception or a missing user reaches the parent.
				return result;
			}	
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error while obtaining virtual identifier", e);
		}
		return super.getNodeIdentifier(identifier);
	}
}
