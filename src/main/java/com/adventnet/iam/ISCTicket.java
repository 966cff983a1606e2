package com.adventnet.iam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *<p> ISCTicket indicates an ISC ticket
 */

public class ISCTicket extends VO {
	
	private String ticket = null;
	private long zuid = -1;
	private String displayName = null;
	private long generatedTime = -1;
	private String ipAddress = null;
    private boolean internal = false;
    private List<ISCScope> scopes = null;
    
    public ISCTicket() {}
    
	public ISCTicket(long zuid, String ticket, String ipAddress, long generatedTime, String internal, List<ISCScope> scopes, String displayName) {
		Map<String, Object> map = new HashMap<>();
		map.put("ZUID", zuid);
		map.put("TICKET", ticket);
		map.put("IP_ADDRESS", ipAddress);
		map.put("GENERATED_TIME", generatedTime);
		map.put("INTERNAL", internal);
		map.put("SCOPES", scopes);
		map.put("DISPLAY_NAME", displayName);
		initialize(map);

	}

	public ISCTicket(Map<String, Object> map) {
		super(map);
		initialize(map);
	}
	
	public void initialize(Map<String, Object> map) {
		   this.zuid = getLong(map.get("ZUID"));
		   this.ticket = (String) map.get("TICKET");
		   this.generatedTime = getLong(map.get("GENERATED_TIME"));
		   this.ipAddress = (String) map.get("IP_ADDRESS");
		   this.internal = getBoolean(map.get("INTERNAL"));
		   // Scopes keyed by the ISCScope class name take precedence. The SCOPES key, used by the
		   // field constructor, is only the fallback.
		   this.scopes = (List<ISCScope>) (map.get("com.adventnet.iam.ISCScope"));
		   if(this.scopes == null) {
			   this.scopes = (List<ISCScope>) (map.get("SCOPES"));
		   }
		   this.displayName = (String) map.get("DISPLAY_NAME");
		   super.initialize(map);
	}
	/**
	 * <p>
	 * This method is used to get the ticket value
	 * 
	 * @return The ticket value
	 */
	public String getTicket() {
		return this.ticket;
	}

	/**
	 * <p>
	 * This method is used to get the ticket created time
	 * 
	 * @return The ticket created time
	 */
	public long getGeneratedTime() {
		return this.generatedTime;
	}

	/**
	 * <p>
	 * This method is used to get the ticket ZUID value
	 * 
	 * @return The ticket ZUID value
	 */
	public long getZUID() {
		return this.zuid;
	}

	/**
	 * <p>
	 * This method is used to get the ticket IP Address value
	 * 
	 * @return The ticket IP Address value
	 */
	public String getIPAddress() {
		return this.ipAddress;
	}

	/**
	 * <p>
	 * This method is used to check this ticket is internal or not
	 * 
	 * @return true if the ticket is for internal else false
	 */
	public boolean internal() {
		return this.internal;
	}
	
	public List<ISCScope> getScopes() {
		return this.scopes;
	}

	/**
	 * <p>
	 * This method is used to get the ticket display name
	 * 
	 * @return The ticket display name
	 */
	public String getDisplayName() {
		return this.displayName;
	}
	
	/**
	 * Keeps the first and last four characters and stars the rest. For example, a 12-character
	 * ticket shows 4 characters, then 4 stars, then 4 characters. Assumes at least 8 characters.
	 */
	public String getMaskedTicket() {
		if(this.ticket != null) {
			return this.ticket.substring(0,4) + new String(new char[(this.ticket.length()-8)]).replace("\0", "*") + this.ticket.substring(this.ticket.length()-4);
		}
		else {
			return this.ticket;
		}
	}
}
