/*
 * Holds the settings of one SAML identity provider: login URL, issuer, public key, logout URL and
 * fingerprint. Both filling constructors end in initialize, which hands the map to the VO base
 * first and then copies the five string entries into fields that the getters return.
 */
package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;

public class SamlIssuerDetails extends VO {
	
	private String samlIdpLoginURL=null;
	
	private String issuer=null;
	
	private String publicKey=null;
	
	private String logoutUrl=null;
	
	private String fingerPrint=null;
	
	public SamlIssuerDetails() {
	}
	
	/**
	 * Packs the arguments under the keys initialize reads, so they also reach the base initialize;
	 * a null argument leaves its field null.
	 */
	public SamlIssuerDetails(String samlIdpLoginURL, String issuer, String publicKey, String logoutUrl, String fingerPrint) {
		Map<String, Object> map = new HashMap<>();
		map.put("SAML_IDP_LOGIN_URL", samlIdpLoginURL);
		map.put("ISSUER", issuer);
		map.put("PUBLIC_KEY", publicKey);
		map.put("LOGOUT_URL", logoutUrl);
		map.put("FINGER_PRINT", fingerPrint);
	
		initialize(map);
	}

	public SamlIssuerDetails(Map<String, Object> map) {
		super(map);
		initialize(map);
	}

	@Override
	public void initialize(Map<String, Object> map) {
		super.initialize(map);
		this.samlIdpLoginURL=(String) map.get("SAML_IDP_LOGIN_URL");
		this.issuer=(String) map.get("ISSUER");
		this.publicKey=(String) map.get("PUBLIC_KEY");
		this.logoutUrl=(String) map.get("LOGOUT_URL");
		this.fingerPrint=(String) map.get("FINGER_PRINT");
	}

	public String getSamlIdpLoginURL() {
		return samlIdpLoginURL;
	}

	public String getIssuer() {
		return issuer;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public String getLogoutUrl() {
		return logoutUrl;
	}

	public String getFingerPrint() {
		return fingerPrint;
	}
}
