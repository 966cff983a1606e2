package com.zoho.pns.api;

import com.zoho.pns.api.internal.PnCredentials;

public class AndroidApiKey extends PnCredentials {
	
	public AndroidApiKey(String apiKey,String comments){
		super("AND",apiKey,comments);
	}

	/**
	 * Mode of GCM to be set here.
	 * @param apnsmode
	 */
	public void setGcmMode(String apnsmode) {
		setMode(apnsmode);
	}
	
}
