/*
 * Base for device registrations: setters collect OS, app, channel and device details, and getInfo
 * flattens them, plus subclass entries and nested authentication info, into one Hashtable.
 * Subclasses pass the OS code and authentication to the constructor.
 */
package com.zoho.acs.api.internal;

import com.zoho.acs.common.exception.ACSException;
import com.zoho.pns.common.util.PnsSecurityUtil;

import java.util.Hashtable;
import java.util.UUID;

public abstract class Device {
	protected String oscode;
	protected String appid;
	protected String nfid;
	protected String nfchannel;
	protected long time = System.currentTimeMillis();
	protected String insid;
	protected String sinfo;
	protected String dinfo;
	protected String duid;
	protected UNSAuthentication auth;
	protected String appGroup;
	protected String appVersion;
	private boolean newflow = false;

	protected Device(String oscode, UNSAuthentication auth) {
		this.oscode = oscode;
		this.auth = auth;
	}

	public void setChannel(String channel) {
		this.nfchannel = channel;
	}

	/**
	 * The key is decrypted and must parse as a UUID; either failure becomes ACSException quoting
	 * the original input, and insid may already hold the decrypted text when only the UUID check
	 * fails.
	 */
	public void setInstallationID(String insid) throws ACSException {
		try {
			this.insid = PnsSecurityUtil.decrypt(insid);
			UUID.fromString(this.insid); // validate the value
		} catch (Exception ex) {
			throw new ACSException("Invalid Key : " + insid);
		}
	}

	public void setOSInfo(String osinfo) {
		this.sinfo = osinfo;
	}

	public void setDeviceInfo(String dinfo) {
		this.dinfo = dinfo;
	}

	public void setDeviceID(String duid) {
		this.duid = duid;
	}

	public void setAppGroup(String appGroup) {
		this.appGroup = appGroup;
	}

	public void setNewFlow(boolean flag) {
		this.newflow = flag;
	}

	protected void setAppID(String appid) {
		this.appid = appid;
	}

	protected void setNfID(String nfid) {
		this.nfid = nfid;
	}
	public void setAppVersion(String appver) throws ACSException {
		if(appver==null||appver==""){
			throw new ACSException("invalid app version");
		}
		if(appver.trim().startsWith(".")||appver.trim().endsWith(".")){
			throw new ACSException("invalid app version");
		}
		// Example: " 1.2.10 " is stored as "1.2.10"; "1..2" splits to "1", "", "2" and the empty
		// part fails parseInt; "1.-2" fails the negative check, which the catch below rethrows
		// with the same message.
		String [] avs = appver.trim().split("\\.");
		if(avs.length==0){
			throw new ACSException("invalid app version");
		}
		for(String str:avs){
			try{
				int i =Integer.parseInt(str);
				
				if(i<0){
					throw new ACSException("invalid app version");
				}
			}
			catch(Exception exp){
				throw new ACSException("invalid app version");
			}
		}
		this.appVersion=appver.trim();

	}

	protected abstract Hashtable getSpecificInfo();

	/**
	 * oscode, appid, nfid, nfchannel and insid are put unconditionally and Hashtable rejects null
	 * values, so they must be set first; getSpecificInfo entries are added last and overwrite
	 * common keys.
	 */
	public Hashtable getInfo() {
		Hashtable info = new Hashtable();
		info.put("oscode", oscode);
		info.put("appid", appid);
		info.put("nfid", nfid);
		info.put("nfchannel", nfchannel);
		info.put("time", "" + time);
		info.put("insid", insid);
		if (sinfo != null) {
			info.put("sinfo", sinfo);
		}
		if (dinfo != null) {
			info.put("dinfo", dinfo);
		}
		if (duid != null) {
			info.put("duid", duid);
		}
		if (appGroup != null) {

			info.put("appGroup", appGroup);
		}
		info.put("appid", appid);
		info.put("newflow", "" + newflow);
		if (appVersion!= null) {

			info.put("appver", appVersion);
		}
		if (getSpecificInfo() != null) {
			info.putAll(getSpecificInfo());
		}
		if (auth != null) {
			info.put("_auth", auth.getInfo());
		}
		return info;
	}
}
