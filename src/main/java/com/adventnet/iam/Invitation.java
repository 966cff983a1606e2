/*
 * Holds one invitation as a map-backed record. Each argument constructor puts its values into the
 * inherited data map under upper-case keys and then calls initialize. initialize copies every
 * known key into a typed field before handing the map to VO's initialize, while the Map
 * constructor passes the map to VO first. Getters read only the fields. Setters write only the
 * fields, except setUserType, which also updates the data map.
 */
package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;

/**
 * VO class for Invitation
 */
public class Invitation extends VO
{
	/**
	 * Values for status, stored under INVITE_STATUS. They are separate from invitationStatus,
	 * which alone decides isActive.
	 */
	public static final int PENDING = 0;
	public static final int ACCEPTED = 1;
	public static final int REJECTED = 2;
	public static final int MERGE_PENDING = 3;
	/**
	 * These -1 and null defaults remain only on an object built with the no-argument constructor;
	 * every other constructor overwrites them in initialize.
	 */
	private long ZOID = -1;
	private String emailId = null;
	private String firstName = null;
	private String lastName = null;
	private int status = PENDING;
	private long createdTime = -1;

	private long zaaid = -1;

	private String roleName = null;

	private String acceptUrl = null;
	private String rejectUrl = null;

	private String invitedBy = null;

	private String argsData = null;

	private String invitationID = null;

	/**
	 * These four defaults match the fallbacks initialize passes to getInteger for ORG_ROLE, IDP,
	 * INVITATION_STATUS and USER_TYPE.
	 */
	private int orgRole = 0;
	private int idp = 0;
	private int invitationStatus = 1;
	private int userType = 1;

	public Invitation()
	{

	}

	/**
	 * Only four keys are set, so names, URLs, role and account id come from initialize reading
	 * keys that are absent from the map.
	 */
	public Invitation(long ZOID, String emailId, int status, long createdTime)
	{
		this.data = new HashMap();
		this.data.put("ZOID", Long.valueOf(ZOID));
		this.data.put("EMAIL_ID", emailId);
		this.data.put("CREATED_TIME", Long.valueOf(createdTime));
		this.data.put("INVITE_STATUS", Integer.valueOf(status));
		initialize(this.data);
	}

	public Invitation(long ZOID, String emailId, int status, long createdTime, String firstName, String lastName)
	{
		this.data = new HashMap();
		this.data.put("ZOID", Long.valueOf(ZOID));
		this.data.put("EMAIL_ID", emailId);
		this.data.put("CREATED_TIME", Long.valueOf(createdTime));
		this.data.put("INVITE_STATUS", Integer.valueOf(status));
		this.data.put("FIRST_NAME", firstName);
		this.data.put("LAST_NAME", lastName);
		initialize(this.data);
	}


	/**
	 * accountId is stored under ZAAID, and unlike the first two constructors no CREATED_TIME key
	 * is set.
	 */
	public Invitation(long ZOID, String emailId, int status, long accountId, String firstName, String lastName, String roleName, int orgRole, String acceptUrl, String rejectUrl)
	{
		this.data = new HashMap();
		this.data.put("ZOID", Long.valueOf(ZOID));
		this.data.put("EMAIL_ID", emailId);
		this.data.put("INVITE_STATUS", Integer.valueOf(status));
		this.data.put("ZAAID", Long.valueOf(accountId));
		this.data.put("ACCEPT_URL", acceptUrl);
		this.data.put("REJECT_URL", rejectUrl);
		this.data.put("ROLE_NAME", roleName);
		this.data.put("ORG_ROLE", Integer.valueOf(orgRole));

		this.data.put("FIRST_NAME", firstName);
		this.data.put("LAST_NAME", lastName);
		initialize(this.data);
	}
	/**
	 * Adds IDP and ARGS_DATA but no FIRST_NAME or LAST_NAME, so both names come from keys absent
	 * from the map.
	 */
	public Invitation(long ZOID, String emailId, int status, long accountId, String roleName, int orgRole, String acceptUrl, String rejectUrl, int idp, String argsData)
	{
		this.data = new HashMap();
		this.data.put("ZOID", Long.valueOf(ZOID));
		this.data.put("EMAIL_ID", emailId);
		this.data.put("INVITE_STATUS", Integer.valueOf(status));
		this.data.put("ZAAID", Long.valueOf(accountId));
		this.data.put("ACCEPT_URL", acceptUrl);
		this.data.put("REJECT_URL", rejectUrl);
		this.data.put("ROLE_NAME", roleName);
		this.data.put("ORG_ROLE", Integer.valueOf(orgRole));
		this.data.put("IDP",Integer.valueOf(idp));
		this.data.put("ARGS_DATA",argsData);
		initialize(this.data);
	}

	public Invitation(Map<String,Object> map)
	{
		super(map);
		initialize(map);
	}

	@Override
	public void initialize(Map<String,Object> map)
	{
		this.emailId = ((String)map.get("EMAIL_ID"));
		this.ZOID = getLongValue(map.get("ZOID"));
		this.createdTime = getLongValue(map.get("CREATED_TIME"));
		this.status = getInteger(map.get("INVITE_STATUS"));
		this.zaaid = getLongValue(map.get("ZAAID"));
		this.acceptUrl = ((String)map.get("ACCEPT_URL"));
		this.rejectUrl = ((String)map.get("REJECT_URL"));
		this.invitedBy = ((String)map.get("INVITED_BY"));
		this.roleName = ((String)map.get("ROLE_NAME"));
		// Unlike the INVITE_STATUS read above, this read passes a fallback of 1, the value
		// isActive treats as active.
		this.invitationStatus = getInteger(map, "INVITATION_STATUS", 1);
		this.orgRole = getInteger(map, "ORG_ROLE", 0);

		this.idp = getInteger(map, "IDP",0);
		this.argsData = ((String)map.get("ARGS_DATA"));
		this.firstName = ((String)map.get("FIRST_NAME"));
		this.lastName = ((String)map.get("LAST_NAME"));
		this.invitationID = ((String)map.get("INVITATION_ID"));

		this.userType = getInteger(map, "USER_TYPE", 1);
		super.initialize(map);
	}

	public long getCreatedTime()
	{
		return this.createdTime;
	}


	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public int getStatus()
	{
		return this.status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public void setEmailId(String emailId)
	{
		this.emailId = emailId;
	}

	public String getEmailId()
	{
		return this.emailId;
	}

	public long getZOID()
	{
		return this.ZOID;
	}

	public void setZOID(long ZOID)
	{
		this.ZOID = ZOID;
	}

	public int getIDP()
	{
		return this.idp;
	}

	public void setIDP(int idp)
	{
		this.idp = idp;
	}

	public void setZAAID(long zaaid) {
		this.zaaid = zaaid;
	}
	public void setAcceptUrl(String acceptUrl) {
		this.acceptUrl = acceptUrl;
	}

	public void setRejectUrl(String rejectUrl) {
		this.rejectUrl = rejectUrl;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public void setOrgRole(int orgRole) {
		this.orgRole = orgRole;
	}
	public void setArgsData(String argsData)
	{
		this.argsData = argsData;
	}

	public long getZAAID() {
		return this.zaaid;
	}

	/**
	 * Returns the same zaaid as getZAAID, the value stored under ZAAID, which is also where the
	 * accountId constructor argument goes.
	 */
	public long getZID() {
		return this.zaaid;
	}

	public String getInvitedBy()
	{
		return this.invitedBy;
	}

	public String getAcceptUrl()
	{
		return this.acceptUrl;
	}

	public String getRejectUrl()
	{
		return this.rejectUrl;
	}

	public String getRoleName()
	{
		return this.roleName;
	}

	public int getOrgRole()
	{
		return this.orgRole;
	}

	/**
	 * Reads invitationStatus, not status, so an invitation whose status is REJECTED still reports
	 * active while INVITATION_STATUS is 1.
	 */
	public boolean isActive()
	{
		return this.invitationStatus == 1;
	}

	public String getArgsData()
	{
		return this.argsData;
	}

	public String getFirstName()
	{
		return this.firstName;
	}

	public String getLastName()
	{
		return this.lastName;
	}
	public void setFirstName(String firstName) {
		this.firstName=firstName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	/**
	 * Returns the value read from the INVITATION_ID key; no setter changes it.
	 */
	public String getAppaccountInvitationId()
	{
		return this.invitationID;
	}

	public int getUserType()
	{
		return this.userType;
	}

	/**
	 * The only setter that also writes to the data map, so a later initialize(data) keeps the new
	 * user type instead of restoring the old one.
	 */
	public void setUserType(int type)
	{
		this.userType = type;
		this.data.put("USER_TYPE", Integer.valueOf(this.userType));
	}
}
