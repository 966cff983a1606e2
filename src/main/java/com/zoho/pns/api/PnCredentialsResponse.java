/*
 * Unpacks a credentials table into fields, decoding an iOS certificate from Base64 so its expiry
 * can be read through PnsUtil with the stored password; other OS codes get a fixed message or a
 * not-expired result.
 */
package com.zoho.pns.api;

import com.zoho.pns.common.util.PnsUtil;

import java.util.Hashtable;

import javax.xml.bind.DatatypeConverter;

public class PnCredentialsResponse {

	private String service = null;
	private String appid = null;
	private String scope = null;
	private String pnsKey = null;
	private String appUniqueID = null;
	private String oscode = null;
	private int status = 0;
	private String md5Hash = null;

	private String apnsmode = null;
	private String password = null;
	private byte[] certificate = null;

	public PnCredentialsResponse(Hashtable table) {

		this.service = (String) table.get("service");
		this.appid = (String) table.get("appid");
		this.scope = (String) table.get("scope");
		this.pnsKey = (String) table.get("pnsKey");
		this.appUniqueID = (String) table.get("appUniqueID");
		this.oscode = (String) table.get("oscode");
		// The status entry must be an Integer, since a missing entry makes this unboxing throw
		// NullPointerException.
		this.status = (Integer) table.get("status");
		this.md5Hash = (String) table.get("md5Hash");

		// oscode must be present, because equals is called on it here and in both expiry methods.
		if (this.oscode.equals("IOS")) {

			this.apnsmode = (String) table.get("apnsmode");
			this.certificate = DatatypeConverter.parseBase64Binary((String) table.get("certificate"));
			this.password = (String) table.get("password");

		}



	}

	public int getStatus() {

		return this.status;

	}

	public String getMd5Hash() {

		return this.md5Hash;

	}

	public String getExpiryDate() throws Exception {
		if (this.oscode.equals("IOS")) {

			return PnsUtil.getExpiryDateOfP12(this.certificate, this.password);

		} else {

			// Non-iOS credentials carry no certificate, so a message is returned in place of a
			// date.
			return "Not a IOS Credentials";

		}
	}
	
	public boolean isP12FileExpired() throws Exception {
		if (this.oscode.equals("IOS")) {

			return PnsUtil.isP12FileExpired(this.certificate, this.password);

		} else {

			return false;

		}
	}

}
