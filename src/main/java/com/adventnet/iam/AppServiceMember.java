package com.adventnet.iam;

import com.zoho.accounts.AccountsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AppServiceMember class represents a member inside a service organization (ServiceOrg).
 * 
 *
 */
public class AppServiceMember extends VO {

	/**
	 * Fields start at sentinel values: -1 for unset numbers and times, 1 (active) for the status,
	 * and null for strings and the role list.
	 */
	private String zaid = null;
	private String zid = null;
	private int orgType = -1;
	private String zuid = null;
	private int isActive = 1;
	private int userType=-1;
	private String userRole = null;
	/**
	 * Comma-joined form of zarids, kept so that getData can write USER_ROLES back out.
	 */
	private String userRoles=null;
	private List<String> zarids=null;
	private long modifiedTime=-1;
	private long createdTime=-1;

	/**
	 * Creates an empty AppServiceMember object.
	 */
	public AppServiceMember() {

	}

	/**
	 * Creates an AppServiceMember object for the specified user with the given service role ID.
	 * 
	 * @param zuid the unique identifier of the user
	 * @param zarid the service role ID
	 */
	public AppServiceMember(String zuid, String zarid) {
		// All three convenience constructors build a map and reuse initialize, so the parsing
		// rules live in one place.
		Map<String, Object> map = new HashMap<String, Object>(3);
		map.put("ZUID", zuid);
		map.put("USER_ROLES", zarid);
		initialize(map);
	}

	/**
	 * Creates an AppServiceMember object for the specified user with the given role ID.
	 * 
	 * @param zuid the unique identifier of the user
	 * @param roleId the role ID
	 */
	public AppServiceMember(String zuid, int roleId) {
		Map<String, Object> map = new HashMap<String, Object>(3);
		map.put("ZUID", zuid);
		// The numeric role is stored as a string in USER_ROLE, not in the zarids list.
		map.put("USER_ROLE", getString(roleId));
		initialize(map);
	}

	
	/**
	 * Creates an AppServiceMember object for the specified user with the given list of service role IDs.
	 * 
	 * @param zuid the unique identifier of the user
	 * @param permissions the list of service role IDs
	 */
	public AppServiceMember(String zuid, List<String> permissions) {
		Map<String, Object> map = new HashMap<String, Object>(3);
		map.put("ZUID", zuid);
		// The list is joined with commas and split again in initialize. An id that contains a
		// comma would come back as two ids.
		map.put("USER_ROLES", String.join(",",permissions));
		initialize(map);
	}
	
	/**
	 * Creates an AppServiceMember object with the specified data.
	 * 
	 * @param map the map containing the data to initialize the object
	 */
	public AppServiceMember(Map<String, Object> map) {
		// The map goes to the superclass first, and then initialize reads the fields. Note that
		// initialize also calls super.initialize with the same map.
		super(map);
		initialize(map);
	}
	
	
	/**
	 * Initializes the AppServiceMember object with the data from the map.
	 * 
	 * @param map the map containing the data to initialize the AppServiceMember object
	 */
	@Override
	public void initialize(Map<String, Object> map) {
		setZaid((String)map.get("ZAID"));
		setZid((String)map.get("ZID"));
		setOrgType(getInteger(map, "ORG_TYPE", -1));
		setZuid(getString(map.get("ZUID")));
		setActive(getInteger(map, "IS_ACTIVE", 1));
		setRole(getString(map.get("USER_ROLE")));
		// USER_ROLES is cast directly, so a non-String value there throws ClassCastException.
		this.userRoles=(String)map.get("USER_ROLES");
		if(this.userRoles != null) {
			// Arrays.asList gives a fixed-size list, so adding to getZarids() later throws
			// UnsupportedOperationException. "a,b" gives [a, b]. An empty string gives [""].
			setZarids(Arrays.asList(this.userRoles.split(",")));
		}
		setUserType(getInteger(map, "USER_TYPE", -1));
		setModifiedTime(getLongValue(map, "MODIFIED_TIME", -1));
		setCreatedTime(getLongValue(map, "CREATED_TIME", -1));
		// The superclass initializes last, after every field here has been set.
		super.initialize(map);
	}

	public AppServiceMember setZID(long zid) {
		return setZid(getString(zid));
	}
	
	public AppServiceMember setZid(String zid) {
		this.zid = zid;
		return this;
	}

	public AppServiceMember setZaid(String zoID) {
		this.zaid = zoID;
		return this;
	}

	public AppServiceMember setOrgType(int orgType) {
		this.orgType = orgType;
		return this;
	}

	public AppServiceMember setZUID(long zuid) {
		return setZuid(getString(zuid));
	}
	
	public AppServiceMember setZuid(String zuid) {
		this.zuid = zuid;
		return this;
	}

	public AppServiceMember setActive(int isActive) {
		this.isActive = isActive;
		return this;
	}

	public AppServiceMember setRole(String userRole) {
		this.userRole = userRole;
		return this;
	}

	public AppServiceMember setZarids(List<String> zarids) {
		this.zarids=zarids;
		return this;
	}
	
	public AppServiceMember setUserType(int userType)
	{
		this.userType=userType;
		return this;
	}
	public AppServiceMember setModifiedTime(long value) {
		this.modifiedTime=value;
		return this;
	}
	public AppServiceMember setCreatedTime(long value) {
		this.createdTime=value;
		return this;
	}
	
	/**
	 * Parses the string zid, so whatever IAMUtil.getLong does with a null or non-numeric id
	 * applies here.
	 */
	public long getZID() {
		return IAMUtil.getLong(getZid());
	}
	
	public String getZid() {
		return zid;
	}

	public int getOrgType() {
		return orgType;
	}

	public long getZUID() {
		return IAMUtil.getLong(zuid);
	}

	public String getZuid() {
		return zuid;
	}

	/**
	 * Only the value 1 counts as active. Any other status code is treated as inactive.
	 */
	public boolean isActive() {
		return isActive == 1;
	}

	public int getUserStatus() {
		return isActive;
	}

	@Deprecated
	public String getRole() {
		// When only zarids are set, the first id stands in for the single role. An empty zarids
		// list throws IndexOutOfBoundsException here.
		if(userRole == null && zarids != null) return zarids.get(0);
		return userRole;
	}

	public List<String> getZarids() {
		// With no zarids, the single userRole is wrapped in a new one-element list. Changes to
		// that list are not kept.
		if(zarids == null && userRole != null) {
			List<String> role = new ArrayList<>(1);
			role.add(userRole);
			return role;
		}
		return zarids;
	}
	
	public int getUserType() {
		return userType;
	}
	
	public long getModifiedTime() {
		return modifiedTime;
	}
	
	public long getCreatedTime() {
		return createdTime;
	}

	public String getZaid(){
		return zaid;
		
	}

	/**
	 * Role ids that AccountsUtil cannot resolve are skipped, so the result may be shorter than
	 * getZarids(). It returns null only when there are no role ids at all.
	 */
	public List<Role> getMemberRoles() {
		if(getZarids() != null) {
			List<Role> roles = new ArrayList<>();
			for(String zarid : getZarids()) {
				Role role = AccountsUtil.getAppRole(zarid);
				if(role != null) {
					roles.add(role);
				}
			}
			return roles;
		}
		return null;
	}

	/**
	 * Returns a map data representation of the AppServiceMember object.
	 * 
	 * @return a map containing the data for the object
	 */
	@Override
	public Map<String, Object> getData() {
		Map<String, Object> map = new HashMap<String, Object>(6);
		map.put("ZAID", zaid);
		map.put("ZID", zid);
		map.put("ORG_TYPE", orgType);
		map.put("ZUID", zuid);
		map.put("IS_ACTIVE", isActive);
		map.put("USER_ROLE", userRole);
		// This refreshes the cached userRoles from zarids. It means getData also changes this
		// object's state.
		if(this.zarids != null) {
			this.userRoles = String.join(",", this.zarids);
		}
		map.put("USER_ROLES", this.userRoles);
		map.put("USER_TYPE", this.userType);
		map.put("MODIFIED_TIME", this.modifiedTime);
		map.put("CREATED_TIME", this.createdTime);
		return map;
	}
	
	/**
	 * A user type of 2 is taken to mean a free user.
	 */
	public boolean isFreeUser()
	{	
		return getUserType()==2;
	}
	
	/**
	 * Both conversions copy through getData, so they carry exactly the keys written there.
	 */
	public AccountMember toAccountMember(){
    	return new AccountMember(getData());
    }
	
	public ServiceOrgMember toServiceOrgMember() {
		return new ServiceOrgMember(getData());
	}
}
