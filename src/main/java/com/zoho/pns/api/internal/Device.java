/*
 * Holds the registration state of one push-notification device and turns it into Hashtables for
 * storage and sending. A subclass passes an OS code and an authentication object to the
 * constructor, and callers fill in the rest through setters. The two map builders then merge in
 * whatever the subclass returns from getSpecificInfo. setInstallationID and setPnid both decrypt
 * an installation ID and reject it unless the plaintext parses as a UUID. setAppVersion accepts
 * only dot-separated non-negative integers.
 */
package com.zoho.pns.api.internal;

import com.adventnet.wms.common.exception.WMSException;
import com.zoho.pns.api.PnsKey;
import com.zoho.pns.common.util.PnsSecurityUtil;
import com.zoho.pns.common.util.PnsUtil;

import java.util.Hashtable;
import java.util.UUID;

public abstract class Device {
	protected String oscode=null;
	protected String appid=null;
	protected String nfid=null;
	protected String nfchannel=null;
	/**
	 * Captured in milliseconds when the object is built, not when setRegisterTime runs; getInfo
	 * sends it as a string.
	 */
	protected long time=System.currentTimeMillis();
	protected String insid=null;
	protected String sinfo=null;
	protected String dinfo=null;
	protected String duid=null;
	protected UNSAuthentication auth=null;
	protected String appGroup=null;
	protected boolean isTestDevice=false;
	protected String pnid=null;
	protected String userinfo=null;
	private String registertime=null;
	private boolean disableBadge=false;
	private boolean newflow=false;
	protected String appVersion=null;
	protected Device(String oscode, UNSAuthentication auth){
		this.oscode=oscode;
		this.auth=auth;
	}
	public void setChannel(String channel){
		this.nfchannel=channel;
	}
	/**
	 * Stores the decrypted value, not the argument. A decrypt failure throws WMSException, and so
	 * does a plaintext that UUID.fromString rejects; in the second case insid already holds that
	 * plaintext.
	 */
	public void setInstallationID(String insid)throws WMSException{
		try{
			this.insid=PnsSecurityUtil.decrypt(insid);
		}catch(Exception e){
			throw new WMSException("unable to decrypt insid="+insid);
		}
		try{
			UUID.fromString(this.insid);
		}catch(Exception e){throw new WMSException("Invalid Key");}
	}

	public void setOSInfo(String osinfo){
		this.sinfo=osinfo;
	}
	public void setDeviceInfo(String dinfo){
		this.dinfo=dinfo;

	}
	public void setDeviceID(String duid){
		this.duid=duid;
	}
	public void setAppGroup(String appGroup){
		this.appGroup=appGroup;
	}

	/**
	 * Builds pnid as decryptedInsid/version/key and leaves insid unchanged; for example, a null or
	 * empty version with key k gives "<uuid>/0/k".
	 */
	public void setPnid(String insid, String version, PnsKey pnsKey)throws WMSException{
		String ins=null;
		try{
			ins=PnsSecurityUtil.decrypt(insid);
		}catch(Exception e){
			throw new WMSException("unable to decrypt insid="+insid);
		}
		try{
			UUID.fromString(ins);
		}catch(Exception e){
			throw new WMSException("Invalid insid");
		}
		String pk=pnsKey.getPnsKey();
		if(version==null || version.isEmpty()){
			version="0";
		}
		this.pnid=ins+"/"+version+"/"+pk;
	}
	public void setIsTestDevice(boolean isTestDevice){
		this.isTestDevice=isTestDevice;
	}
	public void setUserinfo(String userinfo){
		this.userinfo=userinfo;
	}

	public void setRegisterTime(){
		this.registertime=PnsUtil.getDate();
	}
	
	public void disableBadge(boolean disableBadge){
		this.disableBadge=disableBadge;
	}
	public void setNewFlow(boolean newflow){
		this.newflow=newflow;
	}

	/**
	 * Trims the input, then requires every dot-separated part to parse as a non-negative int.
	 * "1.2.10" is kept, while ".1", "1.", "1..2" (empty middle part) and "1.-3" all throw; null
	 * and empty input throw too.
	 */
	public void setAppVersion(String appVersion)throws WMSException{
		if(appVersion!=null && appVersion!="" ){
			if(appVersion.trim().startsWith(".") ||  appVersion.trim().endsWith(".")){
				throw new WMSException("invalid app version");
			}
			String avs[] = appVersion.trim().split("\\.");
			if(avs.length==0){
				throw new WMSException("invalid app version");
			}
			for(String str:avs){
				try{
					int i=Integer.parseInt(str);
					if(i<0){
						throw new WMSException("invalid app version");
					}
				}catch(Exception e){
					throw new WMSException("invalid app version");
				}
			}
			this.appVersion=appVersion.trim();
		}else{
			throw new WMSException("invalid app version");
		}
	}

	/**
	 * Hashtable rejects null values, so oscode, appid, nfid, nfchannel and insid must all be set
	 * first. Entries from getSpecificInfo are merged after the common keys and can replace them,
	 * while userinfo, registertime and _auth are written last.
	 */
	public Hashtable getInfo(){
		Hashtable info=new Hashtable();    
		info.put("oscode",oscode);
		info.put("appid",appid);
		info.put("nfid",nfid);
		info.put("nfchannel",nfchannel);
		info.put("time",""+time);
		info.put("insid",insid);
		info.put("isTestDevice",""+isTestDevice);
		info.put("disableBadge",""+disableBadge);
		if(pnid!=null){
			info.put("pnid",pnid);
		}
		if(sinfo!=null){
			info.put("sinfo",sinfo);
		}
		if(dinfo!=null){
			info.put("dinfo",dinfo);
		}
		if(duid!=null){
			info.put("duid",duid);
		}
		if(appGroup!=null){
			info.put("appGroup",appGroup);
		}    
		info.put("appid", appid);
		info.put("newflow",""+newflow);
		if(appVersion!=null){
			info.put("appver",appVersion);
		}
		if(getSpecificInfo()!=null){
			info.putAll(getSpecificInfo());
		}
		if(userinfo!=null && userinfo!=""){
			// keep at most the first 29 characters
			try{
				info.put("userinfo",userinfo.substring(0,29));
			}catch(IndexOutOfBoundsException iob){
				info.put("userinfo",userinfo);
			}
		}

		if(registertime!=null && registertime!=""){
			info.put("registertime",registertime);
		}    
		if(auth!=null){
			info.put("_auth",auth.getInfo());
		}
		return info;
	}

	protected void setAppID(String appid){
		this.appid=appid;
	}
	protected void setNfID(String nfid){
		this.nfid=nfid;
	}

	protected abstract Hashtable getSpecificInfo();
	/**
	 * Builds the smaller map used for sending. oscode must be non-null for the equals checks, and
	 * an IOS device also needs OS info and subclass info or WMSException is thrown.
	 */
	public Hashtable getDeviceHashForNtfn()throws WMSException{
		Hashtable info=new Hashtable();    
		info.put("oscode",oscode);
		info.put("appid",appid);
		info.put("nfid",nfid);
		if(oscode.equals("IOS") && sinfo==null){
			throw new WMSException("os version not specified");
		}
		if(sinfo!=null){
			info.put("sinfo",sinfo);
		}
		if(oscode.equals("IOS") && getSpecificInfo()==null){
			throw new WMSException("apns mode not specified");
		}
		if(getSpecificInfo()!=null){
			info.putAll(getSpecificInfo());
		}
		if(nfchannel!=null){
			info.put("nfchannel",nfchannel);
		}
		
		return info;
	}

}
