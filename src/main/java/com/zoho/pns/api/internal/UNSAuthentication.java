/*
 * Carries a user's authentication details and flattens them into the _auth map that Device.getInfo
 * embeds. zuid starts out equal to userUniqueID. authkey, ip, useragent and userUniqueID must be
 * non-null before getInfo runs, because Hashtable rejects null values. Subclass entries are merged
 * after zuid and can replace it.
 */
package com.zoho.pns.api.internal;

import java.util.Hashtable;

public abstract class UNSAuthentication {
	protected String ip=null;
	protected String useragent=null;
	protected int authtype;
	protected String authkey=null;
	protected String userUniqueID=null;
	public String originZuid=null;
	public String zuid=null;
	protected UNSAuthentication(String userUniqueID, String authkey, int authtype){
		this.authkey=authkey;
		this.userUniqueID=userUniqueID;
		this.zuid=userUniqueID;
		this.authtype=authtype;
	}
	public void setIP(String ip){
		this.ip=ip;
	}
	public void setUserAgent(String useragent){
		this.useragent=useragent;
	}
	public void setOriginZuid(String originZuid){
		this.originZuid=originZuid;
	}
	public Hashtable getInfo(){
		Hashtable info=new Hashtable();
		info.put("ip",ip);
		info.put("authkey",authkey);
		info.put("useragent",useragent);
		info.put("authtype",""+authtype);
		info.put("userUniqueID", userUniqueID);
		if(zuid!=null){
			info.put("zuid", zuid);
		}
		if(getSpecificInfo()!=null){
			info.putAll(getSpecificInfo());
		}
		if(originZuid!=null && originZuid!=""){
			info.put("originzuid",originZuid);
		}
		return info;
	}

	protected abstract Hashtable getSpecificInfo();

}
