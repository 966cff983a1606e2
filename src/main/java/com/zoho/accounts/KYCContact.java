/*
 * Carries one KYC contact's email, first and last name, and five boolean flags. initialize fills
 * them from a column map keyed EMAIL_ID, FIRST_NAME, LAST_NAME, DPO, PR, ADR, BN and SPN, and
 * getData turns them back into a map with the same keys.
 */
package com.zoho.accounts;

import com.adventnet.iam.VO;

import java.util.HashMap;
import java.util.Map;

public class KYCContact extends VO {
	
	private String emailId = null;
	private String firstName = null;
	private String lastName = null;
	private String roles = null;
	private boolean dataProtectionOfficer = false;
	private boolean privacyRepresentative = false;
	private boolean accountDisputeResolution = false;
	private boolean breachNotification = false;
	private boolean subProcessorNotification = false;
	
	public KYCContact(Map<String, Object> map) {
		super(map);
		initialize(map);
	}
	
	@Override
	public void initialize(Map<String, Object> map) {
		// The five flags are unboxed from Boolean, so DPO, PR, ADR, BN and SPN must each be
		// present with a Boolean value. Otherwise initialize throws a NullPointerException or
		// ClassCastException.
		this.emailId = (String) map.get("EMAIL_ID");
		this.firstName = (String) map.get("FIRST_NAME");
		this.lastName = (String) map.get("LAST_NAME");
		this.dataProtectionOfficer = (boolean) map.get("DPO");
		this.privacyRepresentative = (boolean) map.get("PR");
		this.accountDisputeResolution = (boolean) map.get("ADR");
		this.breachNotification = (boolean) map.get("BN");
		this.subProcessorNotification = (boolean) map.get("SPN");
		super.initialize(map);
	}
	
	public String getEmailId() {
		return this.emailId;
	}
	
	public String getFirstName() {
		return this.firstName;
	}
	
	public String getLastName() {
		return this.lastName;
	}
	
	public String setRoles() {
		return this.roles;
	}
	
	public boolean getDataProtectionOfficer() {
		return this.dataProtectionOfficer;
	}
	
	public boolean getPrivacyRepresentative() {
		return this.privacyRepresentative;
	}
	
	public boolean getAccountDisputeResolution() {
		return this.accountDisputeResolution;
	}

	public boolean getBreachNotification() {
		return this.breachNotification;
	}

	public boolean getSubProcessorNotification() {
		return this.subProcessorNotification;
	}

	@Override
	public Map<String, Object> getData() {
		// Uses the same keys that initialize reads. The roles field is not included in the
		// returned map.
		Map<String, Object> map = new HashMap<String, Object>();  
		  
		map.put("EMAIL_ID", this.emailId);  
		map.put("FIRST_NAME", this.firstName);  
		map.put("LAST_NAME", this.lastName);  
		map.put("DPO", this.dataProtectionOfficer);
		map.put("PR", this.privacyRepresentative);
		map.put("ADR", this.accountDisputeResolution);
		map.put("BN", this.breachNotification);
		map.put("SPN", this.subProcessorNotification);
		
		return map;
	}

}
