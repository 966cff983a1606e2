/*
 * Carries an organisation's KYC record: ids, organisation facts, a contact's email, names, mobile
 * number and designation, an address and a list of KYCContact entries. initialize reads these from
 * a column map and getData writes most of them back. ZID, ORG_TYPE, ZUID and EMPLOYEE_COUNT are
 * read with -1 passed as the default.
 */
package com.zoho.accounts;

import com.adventnet.iam.Address;
import com.adventnet.iam.VO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KYCDetails extends VO{
	
	private long zid = -1L;
	private int orgType = -1;
	private long zuid = -1L;
	private String organisationName = null;
	private String industryType = null;
	private int employeeCount = -1;
	private String emailId = null;
	private String firstName = null;
	private String lastName = null;
	private String mobileNumber = null;
	private String designation = null;
	private Address address = null;
	private List<KYCContact> kycContacts = null;
	
	public KYCDetails(Map<String, Object> map) {
		super(map);
		initialize(map);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void initialize(Map<String, Object> map) {
		this.zid = getLongValue(map, "ZID", -1L);
		this.orgType = getInteger(map, "ORG_TYPE", -1);
		this.zuid = getLongValue(map, "ZUID", -1L);
		this.organisationName = (String) map.get("ORGANISATION_NAME");
		// String.valueOf turns a missing key into the four-letter string "null", unlike
		// organisationName, whose cast keeps a real null. The same holds for the email, name,
		// mobile number and designation fields.
		this.industryType = String.valueOf(map.get("INDUSTRY_TYPE"));
		this.employeeCount = getInteger(map, "EMPLOYEE_COUNT", -1);
		this.emailId = String.valueOf(map.get("EMAIL_ID"));
		this.firstName = String.valueOf(map.get("FIRST_NAME"));
		this.lastName = String.valueOf(map.get("LAST_NAME"));
		this.mobileNumber = String.valueOf(map.get("MOBILE_NUMBER"));
		this.designation = String.valueOf(map.get("DESIGNATION"));
		// The CONTACTS cast is unchecked, so a list holding other types fails only when its
		// elements are read. ADDRESS must be an Address or null.
		this.kycContacts = (List<KYCContact>) map.get("CONTACTS");
		this.address = (Address) map.get("ADDRESS");
		super.initialize(map);
	}
	
	public long getZID() {
		return this.zid;
	}
	
	public int getOrgType() {
		return this.orgType;
		
	}
	
	public long getZuid() {
		return this.zuid;
	}
	
	public String getOrganisationName() {
		return this.organisationName;
		
	}
	
	public String getIndustryType() {
		return this.industryType;
		
	}
	
	public int getEmployeeCount() {
		return this.employeeCount;
		
	}
	
	public String getContactEmail() {
		return this.emailId;
	}
	
	public String getFirstName() {
		return this.firstName;
	}
	
	public String getLastName() {
		return this.lastName;
		
	}
	
	public String getMobileNumber() {
		return this.mobileNumber;
		
	}
	
	public String getDesignation() {
		return this.designation;
		
	}
	
	
	public List<KYCContact> getKYCContacts(){
		return this.kycContacts;
	}
	
	public Address getAddress() {
		return this.address;
		
	}

	@Override
	public Map<String, Object> getData() {
		// CONTACTS and ADDRESS are not written. A map from getData, passed back through
		// initialize, therefore leaves contacts and address null.
		Map<String, Object> map = new HashMap<String, Object>();  
		 
		map.put("ZID", this.zid);  
		map.put("ORG_TYPE", this.orgType);  
		map.put("ZUID", this.zuid);  
		map.put("ORGANISATION_NAME", this.organisationName);  
		map.put("INDUSTRY_TYPE", this.industryType);  
		map.put("EMPLOYEE_COUNT", this.employeeCount);  
		map.put("EMAIL_ID", this.emailId);  
		map.put("FIRST_NAME", this.firstName);  
		map.put("LAST_NAME", this.lastName);  
		map.put("MOBILE_NUMBER", this.mobileNumber);  
		map.put("DESIGNATION", this.designation);  
		
		return map;
	}

}
