/*
 * Holds one phone number of a user, with its country and dialing codes, primary and verified
 * flags, timestamps and mode, read from a map in initialize. It can also be built from a single
 * string that either joins dialing code and number with a hyphen or is a bare number, and
 * getIAMFormatMobile joins the two parts back the same way.
 */
package com.adventnet.iam;

import java.util.Map;

public class UserPhone extends VO {

	private long zuid = -1;
	private String phoneNumber = null;
	private String countryCode = null;
	private String dialingCode = null;
	private boolean isPrimary = false;
	private boolean isVerified = false;
	private long createdTime = -1;
	private long modifiedTime = -1;
	private int mode = -1;
	
	public UserPhone() {
		
	}
	
	public UserPhone(String iamFormatMobile) {
	    // A hyphenated string is split so its first part becomes the dialing code and its second
	    // the number, e.g. "1-5550100" gives "1" and "5550100"; a string that passes neither check
	    // leaves both fields null.
	    if(IAMUtil.isValidIAMMobileFormat(iamFormatMobile)) {
	        String[] temp = iamFormatMobile.split("-");
	        this.dialingCode = temp[0];
	        this.phoneNumber = temp[1];
	    }
	    else if(IAMUtil.isValidPhoneNumber(iamFormatMobile)) {
	        this.phoneNumber = iamFormatMobile;
	    }
	}
	
	public UserPhone(Map<String,Object> map) {
		super(map);
		initialize(map);
	}

	@Override
	public void initialize(Map<String,Object> map) {
		this.phoneNumber = (String) map.get("PHONE_NUMBER");
		this.countryCode = (String) map.get("COUNTRY_CODE");
		this.dialingCode = (String) map.get("DIAL_CODE");
		this.zuid = getLong(map.get("ZUID"));
		this.isPrimary = this.getBoolean(map.get("IS_PRIMARY"));
		this.isVerified = this.getBoolean(map.get("IS_VERIFIED"));
		this.createdTime = this.getLong(map.get("CREATED_TIME"));
		this.modifiedTime = this.getLong(map.get("MODIFIED_TIME"));
		this.mode = this.getIntValue(map.get("MODE"));
		super.initialize(map);
	}
	
	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getDialingCode() {
		return dialingCode;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public void setIsPrimary(boolean isPrimary) {
		this.isPrimary = isPrimary;
	}

	public boolean isPrimary() {
		return isPrimary;
	}

	public void setIsVerified(boolean isVerified) {
		this.isVerified = isVerified;
	}

	public boolean isVerified() {
		return isVerified;
	}

	public long getZUID() {
		return zuid;
	}

	public int getMode() {
		return mode;
	}
	
	public String getIAMFormatMobile() {
		return formatToIAMMobile(dialingCode, phoneNumber);
	}
	
	public static String formatToIAMMobile(String dialCode, String mobileNo) {
	    // Both parts must be non-null, so a UserPhone built from a bare number has no dialing code
	    // and yields null here.
	    return (dialCode != null && mobileNo != null) ? dialCode + "-" + mobileNo : null;
	}
}
