package com.zoho.iam2.rest;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.api.AppAccountInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.Accounts.SAMLSpAppLogoURI;
import com.zoho.accounts.Accounts.SAMLSpUserURI;
import com.zoho.accounts.AccountsProto.Account.AppAccount.SAMLSpApp;
import com.zoho.accounts.AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppAttribute;
import com.zoho.accounts.AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpUser;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.internal.saml.SamlProviderUtil;
import com.zoho.photo.servlet.SavePhoto;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements the app account API over REST, including the SAML service provider operations:
 * creating, updating, deleting and querying SAML apps, their users, logos and attributes.
 */
public class AppAccountAPIRestProtoImpl extends Cacheable implements AppAccountInternalAPI
{
	public static final Logger LOGGER = Logger.getLogger(AppAccountAPIRestProtoImpl.class.getName());

	/**
	 * The member is added to the app account of the current request, not to one given by the
	 * caller.
	 */
	public boolean addAccountMemberCU(int type, String zuid, String serviceName, String zarid) throws IAMException
	{
		return Util.appAccountAPI.addAccountMember(type, IAMUtil.getCurrentAppAccount().getZAAID(), IAMUtil.getLong(zuid), serviceName, zarid);
	}
	
	public String addSamlApp(String zaaid, String appName, String acsUrl, String issuer, String nameId, String signinUrl,boolean isIdp_supported,String description,String defaultRelayState,boolean enableLogout,String logoutUrl,String algorithm) throws IAMException
	{
		// Delegates with a null IdP issuer.
		return addSamlApp(zaaid, appName, acsUrl, issuer, nameId, signinUrl, isIdp_supported, description, defaultRelayState, enableLogout, logoutUrl, algorithm, null);
	}
	
	/**
	 * Add a trusted SAML application
	 * @param appName String application Name.
	 * @param acsUrl string trusted Assertion Consumer URL.
	 * @param issuer string trusted Issuer.
	 * @param nameId trusted Name ID.
	 * @param signinUrl local application sign in URL.
	 * @return String ID of Saml App.
	 * @throws IAMException
	 */
	public String addSamlApp(String zaaid, String appName, String acsUrl, String issuer, String nameId, String signinUrl,	boolean isIdp_supported, String description, String defaultRelayState, boolean enableLogout, String logoutUrl,	String algorithm, String idpIssuer) throws IAMException
	{
		// With no current user org there is no ZOID to scope the app by, so null is returned
		// instead of an error.
		Org org = IAMUtil.getCurrentUserOrg();
		if(org == null)
		{
			return null;
		}
		String zoid = String.valueOf(org.getZOID());
		List<String> certKey = null;
		String cert = null;
		String key = null;
		// The returned list is read as certificate at index 0 and private key at index 1; when it
		// is empty both stay null and the app is stored without signing material.
		certKey = Util.generateCertificate(algorithm);
		if(!certKey.isEmpty())
		{
			cert = certKey.get(0);
			key = certKey.get(1);
		}
		return  SamlProviderUtil.addSpApp(zoid,zaaid,appName,acsUrl,issuer,nameId,signinUrl,isIdp_supported,description,key,cert,defaultRelayState,enableLogout,logoutUrl,idpIssuer);
		
	}

	public boolean updateSamlApp(String appid,String appName,String acsUrl,String issuer,String nameId,String signinUrl,boolean isIdp_supported,String description,String defaultRelayState,boolean enableLogout,String logoutUrl) throws IAMException
	{
		try
		{
			Org org = IAMUtil.getCurrentUserOrg();
			if(org == null)
			{
				return false;
			}
			String zoid = String.valueOf(org.getZOID());
			return SamlProviderUtil.updateSpApp(zoid,appid,appName,acsUrl,issuer,nameId,signinUrl,description,defaultRelayState,enableLogout,isIdp_supported,logoutUrl);
		}
		catch (ResourceException e)
		{
			LOGGER.log(Level.WARNING,"Exception while updating saml app {0},exception {1}",new Object[]{appid,e});
			// throwIAMException is expected to rethrow the error; the trailing return false is
			// reached only if it does not.
			com.zoho.accounts.internal.util.Util.throwIAMException(e);
		}
		return false;
	}

	public boolean updateSamlAppStatus(String appid, boolean isEnabled) throws IAMException
	{
		try
		{
			Org org = IAMUtil.getCurrentUserOrg();
			if(org == null)
			{
				return false;
			}
			String zoid = String.valueOf(org.getZOID());
			return SamlProviderUtil.updateSpAppStatus(zoid, appid, isEnabled);
		}
		catch (ResourceException e)
		{
			LOGGER.log(Level.WARNING,"Exception while updating saml app status {0}, exception {1}",new Object[]{appid,e});
			com.zoho.accounts.internal.util.Util.throwIAMException(e);
		}
		return false;

	}

	public boolean updateSamlAppStatus(String zaaid, String appid, boolean isEnabled) throws IAMException
	{
		// Status is scoped by the zaid resolved from the app account instead of the current user's
		// org.
		long zaid = Util.appAccountAPI.getZaid(IAMUtil.getLong(zaaid));
		return SamlProviderUtil.updateSpAppStatus(String.valueOf(zaid), appid, isEnabled);
	}

	public boolean deleteSamlApp(String appid) throws IAMException
	{
		Org org = IAMUtil.getCurrentUserOrg();
		if(org == null)
		{
			return false;
		}
		String zoid = String.valueOf(org.getZOID());
		return SamlProviderUtil.deleteSpApp(zoid,appid);
	}

	@Override
	public SAMLSpApp getSamlApp(String zaaid, String appid) throws IAMException
	{
		// Unlike the ZOID-based overloads, this one is scoped by the app account given, not by the
		// current user's org.
		long zaid = getZaid(IAMUtil.getLong(zaaid));
		// A zaid of -1 means the app account did not resolve, and null is returned without a
		// request.
		if(zaid!=-1)
			return RestProtoUtil.GET(Accounts.getSAMLSpAppURI(zaid, zaaid, appid));
		return null;
	}

	@Override
	public SAMLSpApp getSamlApp(String appid) throws IAMException
	{
		try
		{
			Org org = IAMUtil.getCurrentUserOrg();
			if (org == null)
			{
				return null;
			}
			String zoid = String.valueOf(org.getZOID());
			// The "_@DOUBLE_SLASH@" value fills the zaaid slot of the URI when the lookup is
			// scoped by org rather than by app account.
			return Accounts.getSAMLSpAppURI(zoid, "_@DOUBLE_SLASH@", appid).GET();
		}
		catch (IAMException e)
		{
			LOGGER.log(Level.WARNING, "Exception while fetching samlapp {0} ", appid);
			throw e;
		}
		catch (ResourceException e)
		{
			LOGGER.log(Level.WARNING, "Exception while fetching saml app {0}, exception {1}", new Object[] { appid, e });
			com.zoho.accounts.internal.util.Util.throwIAMException(e);
		}
		return null;
	}
	
	public List<SAMLSpApp> getAllSamlApp(String zaaid) throws IAMException
	{
		long zaid = getZaid(IAMUtil.getLong(zaaid));
		if(zaid != -1)
		{
			
			// A null response yields null rather than an empty list, so callers must check for
			// both.
			SAMLSpApp[] apps = RestProtoUtil.GETS(Accounts.getSAMLSpAppURI(zaid, zaaid));
			if (apps != null)
			{
				return Arrays.asList(apps);
			}
		}
		return null;
	}

	public List<SAMLSpUser> getSamlUsers(String appid) throws IAMException
	{
		Org org = IAMUtil.getCurrentUserOrg();
		if(org == null)
		{
			return null;
		}
		String zoid = String.valueOf(org.getZOID());
		SAMLSpUserURI uri=Accounts.getSAMLSpUserURI(zoid, "_@DOUBLE_SLASH@", appid);
		// The criteria narrow the result to users of this app ID in addition to the app in the URI
		// path.
		uri=uri.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.SAMLSPAPP.APP_ID, appid)).build();
		SAMLSpUser users[] = RestProtoUtil.getAllMessages(uri);
		if(users == null)
		{
			return null;
		}
		List<SAMLSpUser> userList = new ArrayList<SAMLSpUser>(users.length);
		for(SAMLSpUser user:users)
		{
			userList.add(user);
		}
		return userList;
	}

	public boolean deleteSamlAppLogo(String zaid, long zid) throws IAMException
	{
		try
		{
			// The logo is addressed by zid as the photo ID under the SAML org photo type, with
			// zaid as the owning scope.
			return SavePhoto.deleteFile(new PhotoUtil.PhotoRequestInfo(String.valueOf(zid), PhotoUtil.Type.SAMLORG, null, zaid));
		}
		catch (ResourceException ex)
		{
			LOGGER.log(Level.WARNING,"Exception while deliting saml app logo {0}, exception {1}", new Object[]{zid,ex});
			com.zoho.accounts.internal.util.Util.throwIAMException(ex);
		}
		return false;
	}

	/**
	 * @param appid appid of SAML Application
	 * @return boolean true if logo exist otherwise false
	 * @throws IAMException IAMException
	 */
	@Override
	public boolean isSamlAppLogoExist(String zaaid, String appid) throws IAMException
	{
		long zaid = getZaid(IAMUtil.getLong(zaaid));
		if (zaid != -1)
		{
			SAMLSpAppLogoURI logoURI = Accounts.getSAMLSpAppLogoURI(zaid, "_@DOUBLE_SLASH@", appid);
			// The logo counts as present whenever the GET returns any message.
			return RestProtoUtil.GET(logoURI) != null;
		}
		return false;
	}

	@Override
	public boolean isSamlAppLogoExist(long zsaid) throws IAMException
	{
		Org org = IAMUtil.getCurrentUserOrg();
		if (org == null)
		{
			return false;
		}
		String zoid = String.valueOf(org.getZOID());
		SAMLSpAppLogoURI sauri = Accounts.getSAMLSpAppLogoURI(zoid, "_@DOUBLE_SLASH@", zsaid);
		return (RestProtoUtil.GET(sauri) != null);
	}
	
	public boolean addUserstoSamlApp(String zaaid, String appid, String[] zids) throws IAMException
	{
		long zaid = getZaid(IAMUtil.getLong(zaaid));
		return addUsertoSamlApp(zaid, zaaid, appid, zids);
	}
	
	private boolean addUsertoSamlApp(long zaid, String zaaid, String appid, String[] zids) throws IAMException
	{
		try
		{
			// The app is looked up first so a missing app returns false, and its stored app ID is
			// used in the user URI.
			SAMLSpApp app = Accounts.getSAMLSpAppURI(zaid, "_@DOUBLE_SLASH@", appid).GET();
			if (app == null)
			{
				return false;
			}
			List<SAMLSpUser> samluserlist = new ArrayList<SAMLSpUser>(zids.length);
			for (String zid : zids)
			{
				SAMLSpUser.Builder samlUser = SAMLSpUser.newBuilder().setZid(zid).setIsEnabled(true);
				// A ZID naming an existing group is tagged with the group ZID type; any other ZID
				// must resolve to a user, or the whole call fails with U101 before anything is
				// posted.
				if (Util.GROUPAPI.isGroupExist(Util.getLong(zid)))
				{
					samlUser.setZidType(IAMUtil.ZIDType.GROUP.getOperationType());
				}
				else if (Util.USERAPI.getUserFromZUID(zid) == null)
				{
					throw new IAMException(IAMException.IAMErrorCode.U101);
				}
				samluserlist.add(samlUser.build());
			}
			SAMLSpUserURI uri = Accounts.getSAMLSpUserURI(zaid, "_@DOUBLE_SLASH@", app.getAppId());
			// A single user is posted as one message and several as an array; an empty zids array
			// reaches the array branch with zero elements.
			if (samluserlist.size() == 1)
			{
				RestProtoUtil.POST(uri, samluserlist.get(0));
			}
			else
			{
				RestProtoUtil.POST(uri, samluserlist.toArray(new SAMLSpUser[samluserlist.size()]));
			}
			return true;
		}
		catch (ResourceException ex)
		{
			LOGGER.log(Level.WARNING, "Exception while adding users to  saml app {0}, exception {1}", new Object[]{appid, ex});
			com.zoho.accounts.internal.util.Util.throwIAMException(ex);
		}
		return false;
	}

	/**
	 * @param appid appid
	 * @param zids List of ZID
	 * @return boolean true,if users added to saml app otherwise false
	 * @throws IAMException IAMException
	 */
	public boolean addUserstoSamlApp(String appid, String[] zids) throws IAMException
	{
		Org org = IAMUtil.getCurrentUserOrg();
		if (org == null)
		{
			return false;
		}
		// The org ZOID is passed in the zaid position together with the "_@DOUBLE_SLASH@"
		// placeholder in place of a zaaid, so the same helper serves both org-scoped and
		// app-account-scoped calls.
		return addUsertoSamlApp(org.getZOID(), "_@DOUBLE_SLASH@", appid, zids);
	}

	public boolean updateUsertoSamlApp(String appid, String zid, boolean isEnabled) throws IAMException
	{
		Org org = IAMUtil.getCurrentUserOrg();
		if(org == null)
		{
			return false;
		}
		return updateUsertoSamlApp(org.getZOID(), "_@DOUBLE_SLASH@", appid, zid, isEnabled);
	}

	private boolean updateUsertoSamlApp(long zoid, String zaaid, String appid, String zuid,boolean isEnabled) throws IAMException
	{
		SAMLSpApp app = RestProtoUtil.GET(Accounts.getSAMLSpAppURI(zoid, zaaid, appid));
		if(app == null)
		{
			LOGGER.log(Level.SEVERE,"saml app is not present.");
			throw new IAMException(IAMErrorCode.SAML102);
		}
		SAMLSpUser samluser = RestProtoUtil.GET(Accounts.getSAMLSpUserURI(zoid, zaaid, appid, zuid));
		if(samluser == null)
		{
			throw new IAMException(IAMErrorCode.SAML103);
		}
		boolean isModified = false;
		// The builder carries only the changed field, so the PUT sends just the enabled flag
		// rather than a full copy of the user.
		SAMLSpUser.Builder samlUserbuildr = SAMLSpUser.newBuilder();
		// True only when the requested state differs from the stored one, so an unchanged state
		// sends no PUT and returns false.
		if(!isEnabled == samluser.getIsEnabled())
		{
			samlUserbuildr.setIsEnabled(isEnabled);
			isModified = true;
		}
		if(isModified)
		{
			RestProtoUtil.PUT(Accounts.getSAMLSpUserURI(zoid, zaaid, appid, zuid), samlUserbuildr.build());
			return true;
		}
		return false;
	}

	public boolean updateUsertoSamlApp(String zaaid, String appid, String zid, boolean isEnabled) throws IAMException
	{
		long zaid = Util.appAccountAPI.getZaid(IAMUtil.getLong(zaaid));
		return updateUsertoSamlApp(zaid, zaaid, appid, zid, isEnabled);
	}

	public boolean updateSAMLAppAttribute(String appid,String attributename,String oldattributename,String attributevalue) throws IAMException
	{
		Org org = IAMUtil.getCurrentUserOrg();
		if(org == null)
		{
			return false;
		}
		String zoid = String.valueOf(org.getZOID());
		return SamlProviderUtil.updateSpAttribute(zoid,appid,attributename,oldattributename,attributevalue);
	}

	public boolean deleteSAMLAppAttribute(String appid, String attributename) throws IAMException
	{
		Org org = IAMUtil.getCurrentUserOrg();
		if(org == null)
		{
			return false;
		}
		String zoid = String.valueOf(org.getZOID());
		return SamlProviderUtil.deleteSpAttribute(zoid,appid,attributename);
	}

	public String addSAMLAppUsingMetaData(String zaaid, String metadata, String appName, String algorithm) throws IAMException
	{
		Org org = IAMUtil.getCurrentUserOrg();
		if(org == null)
		{
			return null;
		}
		if(!Util.isValid(appName))
		{
			throw new IAMException(IAMErrorCode.SAML107);
		}
		SAMLSpApp appbuilder = SamlProviderUtil.parseMetaDataValuesForSAMLSpApp(metadata);
		String nameID = null;
		if(appbuilder == null)
		{
			throw new IAMException(IAMErrorCode.SAML109);
		}
		// A name ID field of -1 means the metadata gave no usable name ID format; any other value
		// maps to "EMAIL_ID".
		if(appbuilder.getNameIdField() != -1)
		{
			nameID = "EMAIL_ID";
			// Metadata-created apps are always marked IdP-initiated supported, and logout is
			// enabled only when the metadata holds a valid logout URL.
			return addSamlApp(zaaid, appName, appbuilder.getAcsUrl(), appbuilder.getIdentifier(), nameID, null, true, null, null, IAMUtil.isValid(appbuilder.getLogoutUrl()), appbuilder.getLogoutUrl(), algorithm);
		}
		else
		{
			throw new IAMException(IAMErrorCode.SAML106);
		}
	}
	
	public boolean updateSAMLAppUsingMetaData(String appid,String metadata) throws IAMException
	{
		Org org = IAMUtil.getCurrentUserOrg();
		if(org == null)
		{
			return false;
		}
		// The existing app supplies the fields metadata does not carry, such as name, sign-in URL,
		// description and relay state, so they are kept unchanged.
		SAMLSpApp samlapp = getSamlApp(appid);
		if(!Util.isValid(samlapp))
		{
			throw new IAMException(IAMErrorCode.SAML108);
		}
		SAMLSpApp appbuilder = SamlProviderUtil.parseMetaDataValuesForSAMLSpApp(metadata);
		String nameID = null;
		if(appbuilder == null)
		{
			throw new IAMException(IAMErrorCode.SAML109);
		}
		if(appbuilder.getNameIdField() != -1)
		{
			nameID = "EMAIL_ID";
			// IdP-mode support and the other stored fields are copied from the current app; only
			// ACS URL, issuer, name ID and logout settings come from the metadata.
			return updateSamlApp(appid, samlapp.getAppName(), appbuilder.getAcsUrl(), appbuilder.getIdentifier(), nameID, samlapp.getSignInUrl(), samlapp.getIdpModeSupported(), samlapp.getDescription(), samlapp.getDefaultRelayState(), IAMUtil.isValid(appbuilder.getLogoutUrl()), appbuilder.getLogoutUrl());
		}
		else
		{
			throw new IAMException(IAMErrorCode.SAML106);
		}
	}
	
	public List<SAMLSpAppAttribute> getSAMLAttributes(String appid) throws IAMException
	{
		Org org = IAMUtil.getCurrentUserOrg();
		if(org == null)
		{
			return null;
		}
		String zoid = String.valueOf(org.getZOID());
		SAMLSpAppAttribute sa[] = RestProtoUtil.GETS(Accounts.getSAMLSpAppAttributeURI(zoid, "_@DOUBLE_SLASH@", appid));
		// Null is returned when no attributes are found, not an empty list.
		if(sa == null)
		{
			return null;
		}
		List<SAMLSpAppAttribute> attList = new ArrayList<>();
		for(SAMLSpAppAttribute att : sa)
		{
			attList.add(att);
		}
		return attList;
	}

	
}
