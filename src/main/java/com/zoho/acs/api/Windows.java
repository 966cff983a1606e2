package com.zoho.acs.api;

import com.zoho.acs.api.internal.Device;
import com.zoho.acs.api.internal.UNSAuthentication;

import java.util.Hashtable;

/** 
 * This class represents a Windows Device.<br><br>
 * 
 */
public class Windows extends Device {

	/** 
	 * Constructor of Windows Device<br><br>
	 * 
	 * @param unsauth is the authentication object used to indicate which fdk the device should be associated with<br>
	 * 
	 */
	public Windows(UNSAuthentication unsauth) {
		// "WIN" is the device type passed to Device.
		super("WIN", unsauth);	// No I18N
	}

	/**
	 * Assigns the packageName to the tokenInfo
	 *
	 * @param pkgName
	 * 			package name of the zsapm ( doman name / package name )<br>
	 *
	 */

	public void setPackageName(String pkgName)
	{
		// The package name is stored as the app id.
		setAppID(pkgName);
	}
	/**
	 * assign the channelURI to the tokenInfo
	 *
	 * @param uri
	 * 			channelURI(generated Client sided). usually generated in mobile device using <br>
	 * 			"Windows.Networking.PushNotifications;" class
	 *
	 */
	public void setChannelURI(String uri)
	{
		// The channel URI is stored as the nfid value.
		setNfID(uri);
	}

	@Override
	protected Hashtable getSpecificInfo() {
		// No Windows-specific info is added.
		return null;
	}
}
