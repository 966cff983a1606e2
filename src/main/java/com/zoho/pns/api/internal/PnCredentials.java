/*
 * Holds push-service credentials for one app and platform and exports them as a Hashtable. The
 * API-key constructor sets apnsmode to "PRD"; the certificate constructor leaves it null, so
 * setMode must run before validate. service always comes from ConfManager.getPrd().
 */
package com.zoho.pns.api.internal;

import com.adventnet.wms.common.exception.WMSException;
import com.zoho.pns.api.ConfManager;

import java.util.Hashtable;

public abstract class PnCredentials{

	protected String service=null;
	protected String scope=null;
	protected String appid=null;
	protected String oscode=null;
	protected String appUniqueID=null;
	protected String apnsmode=null;
	protected boolean status=true;
	protected String password=null;
	protected String comments=null;
	protected String apiKey=null;
	protected String certificate=null;
	protected String md5Hash=null;
	
	public PnCredentials(String oscode, String apiKey, String comments){
		this.oscode=oscode;
		this.apiKey=apiKey;
		this.comments=comments;
		service=ConfManager.getPrd();
		apnsmode="PRD";
	}
	
	public PnCredentials(String oscode,String certificate, String password, String comments){
		this.oscode=oscode;
		this.certificate=certificate;
		this.password=password;
		this.comments=comments;
		service=ConfManager.getPrd();
	}
	
	/**
	 * The argument is ignored; service is reset to ConfManager.getPrd() on every call.
	 */
	@Deprecated
	public void setService(String service){
		this.service=ConfManager.getPrd();
	}
	public void setScope(String scope){
		this.scope=scope;
	}
	public void setAppid(String appid){
		this.appid=appid;
	}
	protected void setMode(String apnsmode){
		this.apnsmode=apnsmode;
	}
	public void setAppUniqueID(String appUniqueID){
		this.appUniqueID=appUniqueID;
	}
	
	public void setStatus(boolean status){
		this.status=status;
	}
	protected void setMd5Hash(String md5Hash){
		this.md5Hash=md5Hash;
	}
	
	/**
	 * Hashtable.put rejects null, so scope, appid, apnsmode and appUniqueID must be set. IOS also
	 * needs certificate, password and md5Hash, and AND needs apiKey; any other OS code carries no
	 * secret.
	 */
	public Hashtable getHash(){
		Hashtable info=new Hashtable();
		info.put("service",service);
		info.put("scope",scope);
		info.put("oscode",oscode);
		info.put("appid",appid);
		info.put("apnsmode",apnsmode);
		info.put("appUniqueID",appUniqueID);
		info.put("status",""+status);
		if(oscode.equals("IOS")){
			info.put("certificate",certificate);
			info.put("password",password);
			info.put("md5Hash",md5Hash);
		}else if(oscode.equals("AND")){
			info.put("apiKey",apiKey);
		}
		if(comments!=null){
			info.put("comments",comments);
		}
		return info;
	}

	/**
	 * Checks in a fixed order and reports only the first missing field. md5Hash is not among the
	 * checks, yet getHash still needs it for IOS.
	 */
	public void validate()throws WMSException{
		if(service==null){
			throw new WMSException("service not provided");
		}
		if(scope==null){
			throw new WMSException("scope not provided");
		}
		if(appUniqueID==null){
			throw new WMSException("appUniqueID not provided");
		}
		if(appid==null){
			throw new WMSException("appid not provided");
		}
		if(apnsmode==null){
			throw new WMSException("apnsmode not provided");
		}
		if(oscode==null){
			throw new WMSException("oscode not provided");
		}
		if(oscode.equals("IOS") && certificate==null){
			throw new WMSException("certificate not provided");
		}
		if(oscode.equals("IOS") && password==null){
			throw new WMSException("password not provided");
		}
		if(oscode.equals("AND") && apiKey==null){
			throw new WMSException("apiKey not provided");
		}
	}

}
