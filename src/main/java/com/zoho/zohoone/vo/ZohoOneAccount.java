package com.zoho.zohoone.vo;

import com.zoho.accounts.AccountsUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object that holds Accounts org details.
 * 
 */
public class ZohoOneAccount {
	/**
	 * Value object for an org's details, built from a response JSON or from plain fields. The JSON
	 * it was built from is kept so unknown keys still survive in toJSON.
	 */
	private static final Logger LOGGER = Logger.getLogger(ZohoOneAccount.class.getName());
	
	private long zid=-1;
	private String domainName=null;
	private String displayName=null;
	private String description=null;
	private List<ZohoOneAccountMember> admins=null;
	private List<ZohoOneAccountMember> members=null;
	
	private JSONObject json;
	
	/**
	 * Constructor will be used for adding org.
	 * 
	 * @param domainName = Org Domain.
	 * @param displayName = Org Name.
	 * @param description = Info about the org.
	 */
	public ZohoOneAccount(String domainName, String displayName, String description) {
		setDomainName(domainName);
		this.displayName=displayName;
		this.description=description;
	}
	
	/**
	 * Constructor will be used in response JSON.
	 * 
	 * @param json
	 */
	public ZohoOneAccount(JSONObject json) {
		init(json);
	}
	
	private void init(JSONObject json) {
		// Each field is set only when its key is present, so a missing key leaves the default: zid
		// stays -1 and the other fields stay null.
		if(json.has("zid")) {
			zid=AccountsUtil.getLong(json.opt("zid"));
		}
		if(json.has("domain")) {
			// Routed through setDomainName so that a domain from a response is lowercased as well,
			// the same as one given to the constructor.
			setDomainName(json.optString("domain"));
		}
		if(json.has("display_name")) {
			displayName=json.optString("display_name");
		}
		if(json.has("description")) {
			description=json.optString("description");
		}
		if(json.has("admins")) {
			// A present key whose value is not an array gives null here, and array.length() then
			// throws.
			JSONArray array=json.optJSONArray("admins");
			List<ZohoOneAccountMember> list=new ArrayList<>(array.length());
			for (int i = 0; i < array.length(); i++) {
				list.add(new ZohoOneAccountMember(array.optJSONObject(i)));
			}
			setAdmins(list);
		}
		if(json.has("members")) {
			JSONArray array=json.optJSONArray("members");
			List<ZohoOneAccountMember> list=new ArrayList<>(array.length());
			for (int i = 0; i < array.length(); i++) {
				list.add(new ZohoOneAccountMember(array.optJSONObject(i)));
			}
			setMembers(list);
		}
		// Kept as-is and used both by getProperty and setProperty and as the base of toJSON.
		this.json =json;
	}
	
	
	public long getZid() {
		return zid;
	}

	public ZohoOneAccount setZid(long zid) {
		this.zid = zid;
		return this;
	}

	public String getDomainName() {
		return domainName;
	}
	/**
	 * Set Domain of the org.
	 * @param domainName
	 * @return self
	 */
	public ZohoOneAccount setDomainName(String domainName) {
		// Domains are always stored lowercased, so "Example.COM" is held as "example.com".
		this.domainName = domainName!=null?domainName.toLowerCase():null;
		return this;
	}

	public String getDisplayName() {
		return displayName;
	}

	public ZohoOneAccount setDisplayName(String displayName) {
		this.displayName = displayName;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public ZohoOneAccount setDescription(String description) {
		this.description = description;
		return this;
	}

	public List<ZohoOneAccountMember> getAdmins() {
		return admins;
	}

	/**
	 * Use this method only to create new org.
	 * @param admins
	 * @return self
	 */
	public ZohoOneAccount setAdmins(List<ZohoOneAccountMember> admins) {
		this.admins = admins;
		return this;
	}

	public List<ZohoOneAccountMember> getMembers() {
		return members;
	}
	
	/**
	 * Use this method only to create new org.
	 * @param members
	 * @return self
	 */
	public ZohoOneAccount setMembers(List<ZohoOneAccountMember> members) {
		this.members = members;
		return this;
	}
	
	public long getLongProperty(String key) {
		// Gives -1 when the object was made with the three-argument constructor, since it then has
		// no JSON.
		return json!=null?AccountsUtil.getLong(json.opt(key)):-1;
	}
	
	/**
	 * Get the value from the json.
	 * @param key = Key name.
	 * @param defValue = returned when the key is not available in json.
	 * @return returns the value which is available in json.
	 */
	public Object getProperty(String key,Object defValue) {
		Object value=getProperty(key);
		
		return value!=null ? value : defValue;
	}
	
	/**
	 * Get the value from the json.
	 * @param key = Key name.
	 * @return returns the value which is available in json.
	 */
	public Object getProperty(String key) {
		return json!=null?json.opt(key):null;
	}
	
	public ZohoOneAccount setProperty(String key,Object value) {
		try {
			// The object made with the three-argument constructor has no JSON, so one is created
			// here on first use.
			if(json==null) {
				json=new JSONObject();
			}
			json.putOpt(key, value);
		}
		catch (JSONException e) {
			LOGGER.log(Level.WARNING, null, e);
		}
		return this;
	}
	
	public JSONObject toJSON() {
		try {
			JSONObject jsonObj=new JSONObject();
			// Copying the stored keys first means the typed fields below override any stale values
			// of the same keys.
			if(json !=null) {
				Iterator<String> keysIt=json.keys();
				while(keysIt.hasNext()) {
					String key=keysIt.next();
					jsonObj.put(key, json.get(key));
				}
			}
			// putOpt skips null values, so a null field leaves any copied key in place.
			jsonObj.putOpt("domain", domainName);
			jsonObj.putOpt("display_name", displayName);
			jsonObj.putOpt("description", description);
			// Lists that were never set are left out, which keeps any admins or members already
			// copied from the stored JSON.
			if(admins !=null || members !=null) {
				if(admins !=null) {
					JSONArray adminsArr=new JSONArray();
					for (ZohoOneAccountMember admin : admins) {
						adminsArr.put(admin.toJSON());
					}
					jsonObj.putOpt("admins", adminsArr);
				}
				if(members !=null) {
					JSONArray membersArr=new JSONArray();
					for (ZohoOneAccountMember member : members) {
						membersArr.put(member.toJSON());
					}
					jsonObj.putOpt("members", membersArr);
				}
			}
			return jsonObj;
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, null, e);
		}
		// Reached only when building the JSON failed; toString then prints "null".
		return null;
	}
	@Override
	public String toString() {
		return String.valueOf(toJSON());
	}
}
