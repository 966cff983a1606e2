/*
 * Represents a member of a service org as an AppServiceMember whose ZID holds the org id and whose
 * role is kept as a string, with int accessors that translate to and from the UserRole codes.
 * Building from a map fills ZID from ZSOID when it is absent and forces IS_APP to false before the
 * superclass reads the map. getData and the isAdmin, isModerator and isNormalUser checks all go
 * through getUserRole, which may call the service API to resolve a role id.
 */
package com.adventnet.iam;

import java.util.Map;

public class ServiceOrgMember extends AppServiceMember {

	public static class UserRole {
		public static final int NORMAL = 0;
		public static final int MODERATOR = 1;
		public static final int ADMIN = 2;
		public static final int EXTERNAL_USER = 5;
	}

	public ServiceOrgMember() {
	}

	public ServiceOrgMember(long ZSOID, int userRole) {
		super(getString(ZSOID), userRole);
	}

	public ServiceOrgMember(Map<String, Object> data) {
		super(data);
		initialize(data);
	}

	@Override
	public void initialize(Map<String, Object> data) {
		// ZID is filled from ZSOID only when the caller did not supply it, so an explicit ZID
		// wins.
		if(!data.containsKey("ZID")) {
			data.put("ZID", getString(data.get("ZSOID")));
		}
		data.put("IS_APP", false);
		super.initialize(data);
	}

	public long getZSOID() {
		return super.getZID();
	}

	public ServiceOrgMember setZSOID(long ZSOID) {
		super.setZID(ZSOID);
		return this;
	}

	public int getUserRole() {
		String role = super.getRole();
		// The codes -1, 0, 1, 2 and 5 come back as they are; any other string is read as a role id
		// and resolved by name, so a role named "Admin" gives 1 (MODERATOR) and "superadmin" gives
		// 2 (ADMIN).
		switch(role) {
			case "-1":
				return -1;
			case "0":
				return 0;
			case "1":
				return 1;
			case "2":
				return 2;
			case "5":
				return 5;
			default:
				Role r = IAMProxy.getInstance().getServiceAPI().getRole(IAMUtil.getInt(role));
				if(r == null) {
					return -1;
				}
				String roleName = r.getRoleName();
				switch(roleName.toLowerCase()) {
					case "user":
						return 0;
					case "admin":
						return 1;
					case "superadmin":
						return 2;
					case "external_user":
						return 5;
					default:
						break;
				}
		}
		// A role name that matches none of the cases falls through to NORMAL.
		return 0;
	}

	public ServiceOrgMember setUserRole(int userRole) {
		super.setRole(getString(userRole));
		return this;
	}

	@Override
	public Map<String, Object> getData() {
		Map<String, Object> map = super.getData();
		map.put("ZSOID", super.getZID());
		// USER_ROLE is derived on each call, so building the map may trigger a remote role lookup.
		map.put("USER_ROLE", getUserRole());
		return map;
	}
	
	public boolean isAdmin() {
		return getUserRole() == UserRole.ADMIN;
	}

	public boolean isModerator() {
		return getUserRole() == UserRole.MODERATOR;
	}

	public boolean isNormalUser() {
		return getUserRole() == UserRole.NORMAL;
	}
}
