/*
 * Wraps one mobile app entry together with one of its devices and that device's details. The
 * constructor copies logo, name, display name, description, the parent service name and the mapped
 * app type. The redirect URL is not copied: getRedirectUrl fetches it on first use from the OAuth
 * resource, keyed by the device's OAuth client id, and keeps it in the field.
 * OAuthClientGrantDetails reads the app name, logo and device app type from these objects.
 */
package com.zoho.accounts.internal.oauth2;

import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.internal.util.AccountsInternalConst;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OAuthMobileDetails {
	private static final Logger LOGGER = Logger.getLogger(OAuthMobileDetails.class.getName());

	private String appService;
	private String appName;
	private String displayName;
	private OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName.OAuthMobileDevices device;
	private OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName.OAuthMobileDevices.OAuthMobileDevicesDetails deviceDetails;
	private String appLogo;
	private String description;
	private AccountsInternalConst.MobileAppType appType;
	private String redirectUrl;

	/**
	 * app.getParent() supplies the service name, and the app type is mapped through
	 * MobileAppType.getMobileAppType. The device and its details are stored as given.
	 */
	public OAuthMobileDetails(OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName app, OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName.OAuthMobileDevices device, OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName.OAuthMobileDevices.OAuthMobileDevicesDetails deviceDetails) {
		this.appLogo = app.getAppLogo();
		this.appName = app.getMobileAppName();
		this.displayName = app.getDisplayName();
		this.appService = app.getParent().getServiceName();
		this.device = device;
		this.deviceDetails = deviceDetails;
		this.setDescription(app.getDescription());
		appType = AccountsInternalConst.MobileAppType.getMobileAppType(app.getAppType());
	}

	public String getAppService() {
		return appService;
	}

	public void setAppService(String appService) {
		this.appService = appService;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName.OAuthMobileDevices getDevice() {
		return device;
	}

	public void setDevice(OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName.OAuthMobileDevices device) {
		this.device = device;
	}

	public OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName.OAuthMobileDevices.OAuthMobileDevicesDetails getDeviceDetails() {
		return deviceDetails;
	}

	public void setDeviceDetails(OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName.OAuthMobileDevices.OAuthMobileDevicesDetails deviceDetails) {
		this.deviceDetails = deviceDetails;
	}

	public String getAppLogo() {
		return appLogo;
	}

	public void setAppLogo(String appLogo) {
		this.appLogo = appLogo;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public AccountsInternalConst.MobileAppType getAppType()
	{
		return this.appType;
	}
	public void setAppType(AccountsInternalConst.MobileAppType appType)
	{
		this.appType = appType;
	}
	/**
	 * Fetches once and reuses the stored value afterwards. Because a failed fetch leaves the field
	 * null, the next call tries again.
	 */
	public String getRedirectUrl() {
		if(this.redirectUrl == null) {
			String clientId = this.device.getOauthClientId();
			try {
				// The app group id is derived from the client id itself. A null response also ends
				// in the catch, since reading the URL from it throws inside the try.
				OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL redirectUrl = OAuthResource.getOAuthRedirectURLURI(OAuth2Util.getAppGroupIDFromClientZID(clientId), clientId).GET();
				this.redirectUrl =redirectUrl.getRedirectUrl();
			} catch (Exception e) {
				LOGGER.log(Level.WARNING,"Exception while fetching redirect url of client ",e);
			}
		}
		return this.redirectUrl;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

}
