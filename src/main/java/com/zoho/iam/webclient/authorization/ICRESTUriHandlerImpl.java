/*
 * Authorizes REST calls by resource name. When the resource metadata defines access control for
 * the called method, the resource name is upper-cased and matched to an IAMResourceAuth constant.
 * The constant supplies a class name, and that class is loaded and instantiated through
 * reflection. The new instance then authorizes the request. Several constants share one
 * implementation class, and each call creates a fresh instance.
 */
package com.zoho.iam.webclient.authorization;

import com.zoho.accounts.webclient.authorization.IAMSSOKitTokenAuthorization;
import com.zoho.iam.rest.ICRESTConstants;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.ICRESTUriHandler;
import com.zoho.iam.rest.authorization.AccessControlData;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ICRESTRepresentation;

public class ICRESTUriHandlerImpl extends ICRESTUriHandler
{
	/**
	 * The provider name is the constant's own name. Each constant supplies the authorizer class
	 * name and an auth-required flag.
	 */
	public static enum IAMResourceAuth
	{
		OAUTHCLIENT(IAMOAuthResourceAuthorization.class.getName(), true), 
		MULTIDC(IAMOAuthResourceAuthorization.class.getName(), true),
		SELFCLIENT(IAMSelfClientAuthorization.class.getName(), true),
		GRANTTOKEN(IAMSelfClientAuthorization.class.getName(), true),
		CLIENTS(IAMClientsResourceAuthorization.class.getName(), true),
		CHILDORG(IAMPartnersAPIAuthorization.class.getName(), true),
		CHILDORGUSER(IAMPartnerChildAuthorization.class.getName(), true),
		TOKEN(IAMSSOKitTokenAuthorization.class.getName(), true),
		EMAIL(IAMSSOKitResourceAuthorization.class.getName(), false);
		
		private String className = null;
		private boolean isAuthRequired = true;
		
		private IAMResourceAuth(String cls, boolean isAuthRequired)
		{
			this.className = cls;
			this.isAuthRequired = isAuthRequired;
		}
		
		public String getProvider()
		{
			return name();
		}
		
		public String getImplementationClass()
		{
			return className;
		}
		
		public boolean getIsAuthRequired()
		{
			return isAuthRequired;
		}
	}
	
	@Override
	public void authorize(ICRESTUri restUri, ICRESTConstants.Method method, ICRESTRepresentation rr) throws ICRESTException
	{
		AccessControlData acd = restUri.getRMD().getAccessControlData(method);
		// If the method has no access control data or the resource has no name, the request passes
		// with no check.
		if(acd != null)
		{
			String resourceName = restUri.getRMD().getResourceName();
			if(resourceName != null)
			{
				// A name such as "oauthclient" maps to OAUTHCLIENT. An unmatched name makes
				// valueOf throw IllegalArgumentException outside the try, so it is not wrapped.
				IAMResourceAuth aut = IAMResourceAuth.valueOf(resourceName.toUpperCase());
				try
				{
					// The class needs a public no-argument constructor and must implement
					// IAMResourceAuthorization. Reflection or cast failures become GENERAL_ERROR.
					IAMResourceAuthorization impl = (IAMResourceAuthorization) Class.forName(aut.getImplementationClass()).newInstance();	
					impl.authorize(restUri, method, rr);
				}
				catch (ICRESTException e)
				{
					// Authorizer errors are rethrown unchanged so their own error code is kept.
					throw e;
				}
				catch (Exception e)
				{
					throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR, e);
				}
			}
		}
	}
}
