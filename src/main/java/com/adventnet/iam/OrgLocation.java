/*
 * Holds a named organization location with an address and a primary flag. It can be filled from a
 * column map, or parsed from a pipe-separated string in the order name, ZOID, address, which
 * matches the argument order toString hands to concat.
 */
package com.adventnet.iam;

import java.util.Map;

public class OrgLocation extends VO
{
	private long ZOID=-1;
	private String locationName;
	private Address address;
	private boolean isPrimary = false;
	public OrgLocation() {}

	public OrgLocation(long ZOID,String locationName,String locationinfo)
	{
		this.ZOID=ZOID;
		this.locationName=locationName;
		this.address=new Address(locationinfo);
	}
	public OrgLocation(long ZOID,String locationName,Address addressinfo)
	{
		this.ZOID=ZOID;
		this.locationName=locationName;
		this.address=addressinfo;
	}

	public OrgLocation(Map<String,Object> locationmap)
	{
		super(locationmap);
		initialize(locationmap);
	}

	@Override
	public void initialize(Map<String,Object> locationmap)
	{
		this.ZOID=getLong(locationmap.get("ZOID"));
		this.locationName=(String)locationmap.get("LOCATION_NAME");
		// An Address is created even when LOCATION_INFO is missing.
		this.address=new Address((String)locationmap.get("LOCATION_INFO"));
		this.isPrimary = getBooleanValue(locationmap,"IS_PRIMARY", this.isPrimary);
		super.initialize(locationmap);
	}

	public OrgLocation (long locationzoid,String locStr) {
		// A null or empty string leaves every field at its default, and isPrimary is never set on
		// this path.
		if ( locStr != null && !locStr.equals("")) {
			String[] locArr = locStr.split("\\|");
			if ( locArr.length > 0 ){
				locationName = locArr[0];
			}
			if ( locArr.length > 1 ){
				ZOID = locationzoid;
			}
			// The middle field is not parsed; ZOID comes from the parameter. For HQ|7|Main
			// St|Floor 2 the search starts at index 4, just after HQ|7, so the address becomes
			// Main St|Floor 2 and keeps later pipes.
			if ( locArr.length > 2 ) {
				// everything after the second separator is the address
				String addressStr = locStr.substring(locStr.indexOf('|', (locArr[0].concat("|").concat(locArr[1])).length())+1);
				address = new Address(addressStr);
			}
		}
	}

	@Override
	public String toString() {
		return concat("|",locationName, ZOID, address);
	}

	public long getZOID(){
		return ZOID;
	}
	public void setZOID(long mzoid) {
		this.ZOID=mzoid;
	}
	public String getLocationName(){
		return locationName;
	}
	public void setLocationName(String loc){
		this.locationName=loc;
	}
	public  Address getAddress(){
		return address;
	}
	public void setAddress(Address add){
		this.address=add;
	}
	public boolean getPrimary() {
		return isPrimary;
	}
	public void setPrimary(boolean isprimary) {
		this.isPrimary = isprimary;
	}
}
