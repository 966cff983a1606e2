package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;

/**
 * One email or IM id of a contact. The status field says which kind it is, using the constants
 * below.
 */
public class ContactEmail extends VO {
	
	private long contactId = -1L;
	private long ZID = -1L;
	private long contactZUID = -1L;
	private int contactEmailStatus = 0;
	private String emailId = null;//No I18N
	private long createdTime = -1L;


	/**This constant is used to represent the Primary Email ID of the contact
	 *
	 */
	public static final int PRIMARY = 0;

	/**This constant is used to represent secondary email ID of the contact.
	 *
	 */
	public static final int SECONDARY = 1;

	/**This constant is used to represent AOL Instant Messenger ID of the contact
	 *
	 */
	public static final int AOL_IM = 2;

	/**This constant is used to represent ICQ Instant Messenger ID of the contact
	 *
	 */
	public static final int ICQ_IM = 3;

	/**This constant is used to represent MSN Instant Messenger ID of the contact
	 *
	 */
	public static final int MSN_IM = 4;

	/**This constant is used to represent YAHOO Instant Messenger ID of the contact
	 *
	 */
	public static final int YAHOO_IM =5;

	/**This constant is used to represent Jabber Instant Messenger ID of the contact
	 *
	 */
	public static final int JABBER_IM =6;

	/**This constant is used to represent Skype Instant Messenger ID of the contact
	 *
	 */
	public static final int SKYPE_IM =7;

	/**This constant is used to represent Google Instant Messenger ID of the contact
	 *
	 */
	public static final int GOOGLE_IM =8;
	/**This constant is used to represent other Instant Messenger ID of the contact
	 *
	 */
	public static final int OTHER_IM =9;

		
	public ContactEmail()
	{
	}
	
	public ContactEmail(Map<String,Object> map)
	{
	    super(map);
	    initialize(map);
	}
	
	/**
	 * contactZUID is not set here, so it becomes -1.
	 */
	public ContactEmail(long contactid, long ZID, String emailId)
	{
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("CONTACT_EMAIL_ID", emailId);
		map.put("ZID", ZID);
		map.put("CONTACT_ID", contactid);
		initialize(map);
	}
	
	public ContactEmail(long contactid, long ZID, String emailId, int status)
	{
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("CONTACT_EMAIL_ID", emailId);
		map.put("ZID", ZID);
		map.put("CONTACT_ID", contactid);
		map.put("CONTACT_EMAIL_STATUS", status);
		initialize(map);
		
	}

    
    /**
     * contactId is not set here, so it becomes -1.
     */
    public ContactEmail(long contactZUID, String emailId, int status)
    {
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("CONTACT_EMAIL_ID", emailId);
        map.put("CONTACT_ZUID", contactZUID);
        map.put("CONTACT_EMAIL_STATUS", status);
        initialize(map);
        // contact id does not required
        
    }
    
    @Override
	public void initialize(Map<String, Object> map) 
	{
		// Every field except the status is overwritten, falling back to -1 or null. A missing
		// status keeps its current value, which starts at PRIMARY.
		emailId = (String)map.get("CONTACT_EMAIL_ID");
		ZID = getLong(map,"ZID",-1);
		contactZUID = getLong(map,"CONTACT_ZUID",-1);
		contactEmailStatus = getInteger(map,"CONTACT_EMAIL_STATUS",contactEmailStatus);
		createdTime = getLong(map,"CREATED_TIME",-1);
		contactId = getLong(map,"CONTACT_ID",-1);
		// The superclass initialize runs after the fields are copied.
		super.initialize(map);
	}
	@Override
	public void initialize(String msg)
	{
		if(msg==null || msg.trim().equals(""))
		{
			return;
		}
		String[] args = msg.split("<cml>");
		if(args.length == 0)
		{
			return;
		}
		Map<String,Object> m = new HashMap<String,Object>();
		if(args.length > 0)
		{
			m.put("ZID", getLong(args[0]));
		}
		if(args.length >1)
		{
			m.put("CONTACT_EMAIL_ID", args[1]);
		}
		if(args.length >2)
		{
			m.put("CONTACT_EMAIL_STATUS", getInteger(args[2]));
		}
		if(args.length >3)
		{
			m.put("CONTACT_ID", getLong(args[3]));
		}
		if(args.length >4)
		{
			m.put("CONTACT_ZUID", getLong(args[4]));
		}
		if(args.length >5)
		{
			m.put("CREATED_TIME", getLong(args[5]));
		}
		
		initialize(m);
	}
	public Map<String, Object> getData() {
		Map<String,Object> m= new HashMap<String,Object>();
		m.put("ZID", ZID);
		m.put("CONTACT_ID", contactId);
		m.put("CONTACT_ZUID", contactZUID);
		m.put("CONTACT_EMAIL_ID", emailId);
		m.put("CONTACT_EMAIL_STATUS", contactEmailStatus);
		m.put("CREATED_TIME", createdTime);
		
		return m;
	}
	@Override
	public String toString()
	{
		// The field order must match initialize(String) so the value can be parsed back.
		return concat("<cml>",ZID,emailId,contactEmailStatus,contactId,contactZUID,createdTime); // No I18N
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public long getContactId() {
		return contactId;
	}

    public void setContactZUID(long contactZUID) {
        this.contactZUID = contactZUID;
    }

    public long getContactZUID() {
        return contactZUID;
    }
    public void setStatus(int status) {
		this.contactEmailStatus = status;
	}

	public int getStatus() {
		return contactEmailStatus;
	}

	public void setZID(long ZID) {
		this.ZID = ZID;
	}

	public long getZID() {
		return ZID;
	}

	public boolean isPrimary() {
		return contactEmailStatus == PRIMARY;
	}

	public boolean isSecondary() {
		return contactEmailStatus == SECONDARY;
	}

	public boolean isEmail() {
		return isPrimary() || isSecondary();
	}
	
	/**
	 * Only PRIMARY and SECONDARY count as email. Every other status is an IM id.
	 */
	public static boolean isEmail(int status) {
	    
	    return status == PRIMARY || status == SECONDARY;
	}

}
