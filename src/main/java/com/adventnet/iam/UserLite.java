/*
 * Holds a lightweight view of a user's identity, organisation, role, status, names and locale,
 * filled from a map in initialize and written back out by getData. The primary email alone can be
 * fetched on demand: getPrimaryEmail asks the user API once when no email was supplied, and
 * remembers that it tried.
 */
package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserLite extends VO {
    private static final Logger LOGGER = Logger.getLogger(UserLite.class.getName());
	
	private long zuid = -1;
	private long zoid = -1;
	private String zaid = null;
	private int userRole = -1;
	private int userStatus = 0;
	private String fullName = null;
	private String firstName = null;
	private String lastName = null;
	private String primaryEmail = null;
	private String displayName =null;
	private String timeZone = null;
	private String language = null;
	private boolean pemailinited = false; //mainly used to lazily set primary email alone

	public UserLite() {
		
	}
	
	public UserLite(Map<String,Object> map) {
		super(map);
		initialize(map);
	}

	@Override
	public void initialize(Map<String,Object> map)
	{
		super.initialize(map);
		zuid = getLong(map.get("ZUID"));
		zaid = (String) map.get("ZAID");
		zoid = getLong(map.get("ZOID"));
		userRole = getInteger(map.get("USER_ROLE"));
		userStatus = getInteger(map.get("USER_STATUS"));
		firstName = (String) map.get("FIRST_NAME");
		lastName = (String) map.get("LAST_NAME");
		// When FIRST_NAME is null or empty, the FULL_NAME value is used as the first name, so
		// FIRST_NAME "" with FULL_NAME "Ann Lee" makes getFirstName return "Ann Lee".
		firstName = (firstName != null && !firstName.isEmpty()) ? firstName : (String) map.get("FULL_NAME");
		// fullName keeps the raw FULL_NAME value and is read back only through getData, since
		// getFullName builds its result from the first and last names.
		fullName = (String) map.get("FULL_NAME");
		primaryEmail = (String) map.get("PRIMARY_EMAIL");
		displayName = (String) map.get("DISPLAY_NAME");
		timeZone = (String) map.get("TIMEZONE");
		language = (String) map.get("LANGUAGE");
	}

	public long getZuid() {
		return zuid;
	}
	
	public String getFullName() {
		return getUserFullName(getFirstName(),getLastName());
	}

	public String getFirstName() {
		return firstName;
	}
	
	public String getLastName() {
		return lastName;
	}
	
	public String getPrimaryEmail() {
		// The lookup runs only when no email came from the map or a setter and no earlier attempt
		// was made; it uses zaid and zuid, so those should be set before the first call.
		if (this.primaryEmail == null && !pemailinited) {
			try {
				this.primaryEmail = IAMProxy.getInstance().getUserAPI()._updateAndGetPrimaryEmail(this.zaid, this.zuid);
			}
			catch (IAMException e) {
				LOGGER.log(Level.WARNING, "@@@@USERLITE: exception while getting primary email : ", e);
			}
			// The flag is set after both a normal return and an IAMException, so a failed or null
			// lookup is not retried and later calls keep returning null.
			pemailinited = true;
		}
		return this.primaryEmail;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public String getLanguage() {
		return language;
	}

	public long getZoid() {
		return zoid;
	}

	public void setZoid(long zoid) {
		this.zoid = zoid;
	}

	public String getZaid() {
		return zaid;
	}

	public void setZaid(String zaid) {
		this.zaid = zaid;
	}

	public int getUserRole() {
		return userRole;
	}

	public void setUserRole(int userRole) {
		this.userRole = userRole;
	}

	public int getUserStatus() {
		return userStatus;
	}

	public void setUserStatus(int userStatus) {
		this.userStatus = userStatus;
	}
	
	/**
	 * zoid stays -1 unless the map or setZoid supplied a value, and that -1 is what marks a user
	 * with no organisation.
	 */
	public boolean isOrgUser() {
		return this.zoid != -1;
	}
	
	public boolean isOrgAdmin() {
		return this.userRole == 1 || this.userRole == 2;
	}
	
	public boolean isActive() {
		return this.userStatus == 1;
	}
	
	public boolean isClosed() {
		return this.userStatus == 2;
	}

	private String getUserFullName(String first_name, String last_name)
	{
		// A null first_name is treated as empty; when lastName is empty, only
		// the first name is returned.
		StringBuilder retStr = new StringBuilder(first_name != null ? first_name : "");
		if ( last_name != null && !last_name.isEmpty() )
			retStr.append(retStr.length() > 0 ? " " : "").append(last_name);
		return retStr.toString();
	}
	
	@Override
	public Map<String,Object> getData() {
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("ZUID", this.zuid);
		map.put("ZAID", this.zaid);
		map.put("ZOID", this.zoid);
		map.put("USER_ROLE", this.userRole);
		map.put("USER_STATUS", this.userStatus);
		map.put("FIRST_NAME", this.firstName);
		map.put("LAST_NAME", this.lastName);
		map.put("FULL_NAME", this.fullName);
		map.put("PRIMARY_EMAIL", this.primaryEmail);
		map.put("DISPLAY_NAME", this.displayName);
		map.put("TIMEZONE", this.timeZone);
		map.put("LANGUAGE", this.language);
		return map;
	}

    public void setFirstName(String firtname) {
        this.firstName = firtname;
    }
    
    public void setLastName(String lastname) {
        this.lastName = lastname;
    }
    
    public void setPrimaryEmail(String email) {
        this.primaryEmail = email;
    }
}
