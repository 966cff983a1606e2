package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;

/**
 * This class contains the information that is related to a particular email id/login name
 * <p>
 * The statuses of email id is
 * <ul>
 *     <li>
 *         {@value UserEmail#ZOHO_ID}
 *         This email is logiName by default.
 *     </li>
 *     <li>
 *         {@value UserEmail#CONFIRMED_PRIMARY}
 *         This email is a confirmed primary
 *     </li>
 *     <li>
 *         {@value UserEmail#CONFIRMED_SECONDARY}
 *         This email is a confirmed secondary
 *     </li>
 *     <li>
 *         {@value UserEmail#UNCONFIRMED_PRIMARY}
 *         This email is a unconfirmed primary
 *     </li>
 *     <li>
 *          {@value UserEmail#UNCONFIRMED_SECONDARY}
 *          This email is an unconfirmed secondary
 *     </li>
 * </ul>
 * <p>
 * These properties defined in an Email are listed below,
 * <ul>
 *     <li>
 *     <h5>emailId (String)</h5>
 *         Emailid of the ZUID.
 *     </li>
 *     <li>
 *     <h5>ZUID (long)</h5>
 *         It is a unique identification key to identify the org's user.
 *     </li>
 *     <li>
 *     <h5>createdTime (long)</h5>
 *          It represents the time at which the record was created.
 *     </li>
 *     <li>
 *         <h5>status (int )</h5>
 *         Indicates the status of email id
 *     </li>
 * </ul>
 * </p>
 */
public class UserEmail extends VO
{
	
	private long ZUID = -1;
	private String emailId = null;
	private long createdTime = -1;
	/**
	 * This status specifies the zoho id of an user
	 */
	public static final int ZOHO_ID= 0;

	/**
	 * This status specifies the user's confirmed primary email id
	 */
	public static final int CONFIRMED_PRIMARY= 1;

	/**
	 * This status  specifies the user's confirmed secondary email id
	 */
	public static final int CONFIRMED_SECONDARY = 2;

	/**
	 * This status  specifies the user's unconfirmed primary email id
	 */
	public static final int UNCONFIRMED_PRIMARY= 3;

	/**
	 * This status  specifies the user's unconfirmed secondary email id
	 */
	public static final int UNCONFIRMED_SECONDARY = 4;

	/**
	 * SCREEN_NAME, PHONE_NUMBER and GROUP_EMAIL are statuses outside the confirmed/primary grid,
	 * so isEmailId is false for them and setConfirmed/setPrimary do not map them cleanly.
	 */
	public static final int SCREEN_NAME = 5;
	public static final int GROUP_EMAIL = 7;

	public static final int PHONE_NUMBER = 6;

	private int status = 0;
	private boolean isZohoEmail = false;
	private boolean isMobileLoginNameConfirmed = false;
	
	public UserEmail()
	{
	}
	
	public UserEmail(String email_id, long zuid, long createdtime, int status )
	{
		// The map is fed through initialize so this constructor and the map constructor share one
		// parsing path; IS_ZOHO_EMAIL is put explicitly as false, so a ZOHO_ID status built here
		// is not treated as a Zoho email.
		Map<String, Object> map = new HashMap<String, Object>(4);
		map.put("EMAIL_ID", email_id);
		map.put("ZUID", zuid);
		map.put("CREATED_TIME", createdtime);
		map.put("EMAIL_STATUS", status);
		map.put("IS_ZOHO_EMAIL", false);
		this.initialize(map);
	}
	
	public UserEmail(Map<String,Object> map)
	{
		super(map);
		this.initialize(map);
	}

	@Override
	public void initialize(Map<String,Object> map)
	{
		emailId = (String)map.get("EMAIL_ID");
		ZUID = getLong(map.get("ZUID"));
		createdTime = getLong(map.get("CREATED_TIME"));
		status = getInteger(map.get("EMAIL_STATUS"));
		// Must run after status is read, because the fallback for a missing IS_ZOHO_EMAIL key
		// depends on it.
		isZohoEmail = getIsZohoEmail(map, status);
		isMobileLoginNameConfirmed = getBooleanValue(map, "MOBILE_LOGIN_STATUS", false);
		// The superclass is initialized last here, unlike UserInfo and UserLite which call it
		// first.
		super.initialize(map);
	}

	/**
	 * An explicit IS_ZOHO_EMAIL key wins, with the current field as its default; without the key,
	 * only status ZOHO_ID (0) counts as a Zoho email.
	 */
	private boolean getIsZohoEmail(Map<String, Object> map, int status)
	{
		if(map.containsKey("IS_ZOHO_EMAIL"))
		{
			return getBooleanValue(map, "IS_ZOHO_EMAIL", this.isZohoEmail());
		}
		else
		{
			if(status == 0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	
	/**
	 * Gets the emailid of this email address object.
	 * 
	 * @return String emailid of this email address object.
	 */
	public String getEmailId()
	{
		return emailId;
	}

	/**
	 * To set the emailid for the email address object.
	 * 
	 * @param emailid primaryEmail Id of the email address
	 */
	public void setEmailId(String emailid)
	{
		emailId = emailid;
	}

	/**
	 * Gets the created time of this email address object.
	 * 
	 * @return long created time of this email address object.
	 */
	public long getCreatedTime()
	{
		return createdTime;
	}

	/**
	 * To set the created time for this email address object
	 * 
	 * @param createdTime created time for the email
	 */
	public void setCreatedTime(long createdTime)
	{
		this.createdTime = createdTime;
	}

	public int getStatus()
	{
		return status;
	}

	/**
	 * To set the status for this email address
	 * @param status int
	 */
	public void setConfirmed(int status)
	{
		this.status = status;
	}
	/**
	 * Gets the ZUID of this email address object.
	 * 
	 * @return long ZUID of this email address object.
	 */
	public long getZUID()
	{
		return ZUID;
	}

	public boolean isLoginName() {
		return status == ZOHO_ID;
	}

	public boolean isPrimary()
	{
		// A group email counts as primary even though it is neither confirmed nor unconfirmed.
		return (status == CONFIRMED_PRIMARY || status == UNCONFIRMED_PRIMARY || isGroupEmail());
	}

	public boolean isConfirmed() {
		// A Zoho email counts as confirmed whatever its status code.
		return status == CONFIRMED_PRIMARY || status == CONFIRMED_SECONDARY || isZohoEmail();
	}

	public void setConfirmed(boolean confirm)
	{
		// Confirming changes only the two unconfirmed statuses; every other status, such as
		// ZOHO_ID or GROUP_EMAIL, is left as is.
		if (confirm)
		{
			if (status == UNCONFIRMED_PRIMARY) {
				status = CONFIRMED_PRIMARY;
			} else if (status == UNCONFIRMED_SECONDARY) {
				status = CONFIRMED_SECONDARY;
			}
		}
		else
		{
			// Unconfirming a primary status yields UNCONFIRMED_PRIMARY; any other status yields
			// UNCONFIRMED_SECONDARY, so ZOHO_ID (0) becomes 4.
			status = (status == CONFIRMED_PRIMARY || status == UNCONFIRMED_PRIMARY) ? UNCONFIRMED_PRIMARY: UNCONFIRMED_SECONDARY;
		}
	}

	public void setPrimary(boolean primary)
	{
		if (primary)
		{
			if (status == CONFIRMED_SECONDARY) {
				status = CONFIRMED_PRIMARY;
			} else if (status == UNCONFIRMED_SECONDARY) {
				status = UNCONFIRMED_PRIMARY;
			}
		}
		else
		{
			// Demoting a confirmed status yields CONFIRMED_SECONDARY; any other status yields
			// UNCONFIRMED_SECONDARY.
			status = (status == CONFIRMED_PRIMARY || status == CONFIRMED_SECONDARY) ? CONFIRMED_SECONDARY: UNCONFIRMED_SECONDARY;
		}
	}

	/**
	 * Exactly one branch matches any input pair, so -1 is never returned; for example, (true,
	 * false) gives 2.
	 */
	public static int computeStatus(boolean isConfirmed, boolean isPrimary) {
		int status = -1;
		if (isConfirmed && isPrimary) {
			status = CONFIRMED_PRIMARY;
		}
		if (isConfirmed && !isPrimary) {
			status = CONFIRMED_SECONDARY;
		}
		if (!isConfirmed && isPrimary) {
			status = UNCONFIRMED_PRIMARY;
		}
		if (!isConfirmed && !isPrimary) {
			status = UNCONFIRMED_SECONDARY;
		}
		return status;
	}

	public boolean isGroupEmail()
	{
		return (this.status == GROUP_EMAIL);
	}

	public boolean isEmailId()
	{
		return status == CONFIRMED_PRIMARY || status == CONFIRMED_SECONDARY || status == UNCONFIRMED_PRIMARY || status == UNCONFIRMED_SECONDARY;
	}

	public boolean isZohoEmail()
	{
		return isZohoEmail;
	}

	public void setZohoEmail(boolean isZohoEmail)
	{
		this.isZohoEmail = isZohoEmail;
	}

	public boolean isPhoneNumber() {
		return (this.status == PHONE_NUMBER);
	}

	public boolean isMobileLoginNameConfirmed()
	{
		return isMobileLoginNameConfirmed;
	}

	public void setMobileLoginNameConfirmed()
	{
		this.isMobileLoginNameConfirmed = true;
	}

}
