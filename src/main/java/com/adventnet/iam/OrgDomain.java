/*
 * Models one domain attached to an organization, together with the state used to verify ownership
 * of it. Instances are built by the constructors or from a column map through initialize, which
 * turns 0/1 integer columns into booleans and keeps -1 or null for missing values. The
 * verification helpers at the end build the expected TXT record, CNAME label and HTML file URL
 * from the stored verification code. That code must be set before they are called, or the text
 * null ends up in their output.
 */
package com.adventnet.iam;

import com.zoho.accounts.AccountsConfiguration;

import java.util.Map;

public class OrgDomain extends VO
{

	private long ZOID=-1;
	//Domain management
	private String domainName = null;
	private boolean isPrimary = false;
	private long createdTime=-1;
	private String parentDomainName = null;

	//Domain registration verifications tracker...
	private String verCode = null;
	private int verMode = -1;
	private boolean verStatus = false;
	private long verDate = -1;
	private long verBy = -1;
	/**
	 * A no-arg instance starts true, but initialize reads this flag with a fallback of 0, so a map
	 * lacking the entry yields false.
	 */
	private boolean isRegisteredByZoho = true;
	public OrgDomain(){}
	public OrgDomain(long ZOID,String domainName,boolean isPrimary,long createdTime)
	{
		this.ZOID = ZOID;
		this.domainName = domainName;
		this.isPrimary  = isPrimary;
		this.createdTime = createdTime;
	}
	public OrgDomain(long ZOID,String domainName,boolean isPrimary,long createdTime,String parentDomain)
	{
		this.ZOID = ZOID;
		this.domainName = domainName;
		this.isPrimary  = isPrimary;
		this.createdTime = createdTime;
		this.parentDomainName =parentDomain;
	}
	public OrgDomain(Map<String,Object> data)
	{
		super(data);
		initialize(data);
	}

	@Override
	public void initialize(Map<String,Object> data)
	{
		domainName= (String)data.get("ORG_DOMAIN");
		ZOID= getLong(data,"ZOID",-1L);
		// Only an exact 1 counts as true; 0, a missing entry or any other number gives false, and
		// the same rule applies to the other two flags read below.
		isPrimary = (getInteger(data,"IS_PRIMARY",0)==1)?true:false;
		isRegisteredByZoho = (getInteger(data,"IS_REGISTERED_BY_ZOHO",0)==1)?true:false;
		createdTime = getLong(data,"DOMAIN_CREATED_TIME",-1L);
		verCode = (String)data.get("VERIFICATION_CODE");
		verMode = getInteger(data,"VERIFICATION_MODE", -1);
		verStatus = (getInteger(data,"IS_VERIFIED",0)==1)?true:false;
		verDate = getLong(data,"VERIFICATION_DATE",-1L);
		verBy = getLong(data,"VERIFIED_BY",-1L);
		parentDomainName = (String)data.get("PARENT_DOMAIN");
		super.initialize(data);
	}

	public String getWebUrl()
	{
		return (this.domainName);
	}
	public void setDomainName(String domain)
	{
		this.domainName=domain;
	}
	//Domain verification
	public String getVerCode(){return this.verCode;}
	public void setVerCode(String code){this.verCode = code;}
	public int getVerMode(){return this.verMode;}
	public void setVerMode(int mode){this.verMode = mode;}
	public long getVerBy(){return this.verBy;}
	public void setVerBy(long zuid){this.verBy = zuid;}	
	public boolean isRegisteredByZoho(){return this.isRegisteredByZoho;}
	public void setRegisteredByZoho(boolean status){this.isRegisteredByZoho = status;}
	public boolean isPrimary(){return this.isPrimary;}
	public void setPrimary(boolean primary){this.isPrimary = primary;}	
	public boolean isVerified(){return this.verStatus;}
	public void setVerified(boolean status){this.verStatus = status;}	
	public long getCreatedTime(){return this.createdTime;}
	public void setCreatedTime(long createdTime) {this.createdTime = createdTime;}	
	public long getVerDate(){return this.verDate;}
	public void setVerDate(long date){this.verDate=date;}
	public String getDomainName(){return this.domainName;}
	public long getZOID() {return ZOID;}
	public void setZOID(long ZOID) {this.ZOID = ZOID;}

	public String getParentDomainName() {
		return parentDomainName;
	}
	public void setParentDomainName(String parentDomain) {
		this.parentDomainName = parentDomain;
	}

	/**
	 * These are the mode codes; verMode starts at -1, which matches none of them.
	 */
	public static final int HTML_VERIFICATION_MODE = 0;
	public static final int CNAME_VERIFICATION_MODE= 1;
	public static final int TXT_VERIFICATION_MODE = 2;

	public String getDomainTXTRecord()
	{
		// Builds prefix=zb<code>.suffix, with prefix and suffix read from configuration with
		// built-in fallbacks; for prefix P, suffix S and code abc the result is P=zbabc.S.
		StringBuilder recordToMatch= new StringBuilder(AccountsConfiguration.getConfiguration("txt.domain.verification.prefix","zoho-verification"));
		recordToMatch.append("=");
		recordToMatch.append("zb").append(getVerCode()).append(".").append(AccountsConfiguration.getConfiguration("txt.domain.verification.suffix","domain.zoho.com")).toString();
		return recordToMatch.toString();
	}

	public String getDomainCNAME()
	{
	  // Same zb-prefixed label as inside the TXT record, without the configured prefix or suffix.
	  return new StringBuilder("zb").append(getVerCode()).toString();
	}

	public String getDomainHTMLVerificationURL()
	{
		// Always plain http on the bare domain name, so a null domain appears as the text null in
		// the host part.
		return "http://"+getDomainName()+"/zoho-domain-verification.html";
	}
}
