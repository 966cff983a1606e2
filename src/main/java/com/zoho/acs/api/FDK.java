package com.zoho.acs.api;

import com.zoho.acs.common.AcsEvent;
import com.zoho.acs.common.exception.ACSException;

import java.util.Hashtable;

/**
 * Feed key: names one item of a product whose activities make up a feed, written
 * "prd_scopeid_itemid". The scope groups the items whose activities are shared; it is the routing
 * key, so all activities of a scope and the reads of its feed go to the same server. Activities,
 * comments and notifications of an item are posted through its FDK, and its feed is read from it.
 */
public class FDK
{
	private final String prd;
	private final String scopeId;
	private final String itemId;

	/* key of an item of this product (wms.prdid of wmsapi.properties) */
	public FDK(String scopeId,String itemId) { this(ConfManager.getPrd(),scopeId,itemId); }

	FDK(String prd,String scopeId,String itemId) {
		this.prd = prd;
		this.scopeId = scopeId;
		this.itemId = itemId;
	}

	/**
	 * Reads "prd_scopeid_itemid"; the item id may itself hold "_". Anything with an empty or
	 * missing part throws.
	 */
	public static FDK parse(String fdk)throws ACSException {
		// The limit of 3 keeps later underscores in the item id: "crm_12_a_b" gives prd "crm",
		// scope "12", item "a_b". A null key gives no parts, so it throws like any other bad key.
		String[] parts = fdk == null ? new String[0] : fdk.split("_",3);
		if(parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty())
			throw new ACSException("Invalid key - {0}",fdk); //NO I18N
		return new FDK(parts[0],parts[1],parts[2]);
	}

	public String getPrd() { return prd; }
	public String getScopeId() { return scopeId; }
	public String getItemId() { return itemId; }

	/**
	 * Posts the activity on this item: it is bound to this FDK and validated, then sent in the
	 * background and kept until the server acknowledges it.
	 */
	public void performActivity(AbstractActivity activity)throws ACSException {
		// The activity is bound before validate, so validation sees this item's key.
		activity.setFDK(this);
		activity.validate();
		AcsEvent evt = newEvent("activity"); //NO I18N
		evt.putHeader("actType",activity.getType()); //NO I18N
		evt.putData("activity",activity.getData()); //NO I18N
		AcsEventDispatcher.dispatch(evt);
	}

	/* Posts the comment, validated, on this item's activities. */
	public void performComment(AbstractComment comment)throws ACSException {
		comment.validate();
		AcsEvent evt = newEvent("comment"); //NO I18N
		evt.putData("comment",comment.getData()); //NO I18N
		AcsEventDispatcher.dispatch(evt);
	}

	/* Posts the notification to the followers of this item. */
	public void postNotification(UnsNotification ntfn)throws ACSException {
		AcsEvent evt = newEvent("notification"); //NO I18N
		evt.putData("notification",ntfn.getHash()); //NO I18N
		AcsEventDispatcher.dispatch(evt);
	}

	/**
	 * The feed of the user in this item's scope, newest first: the activities (their data tables)
	 * that the user may see.
	 */
	public Object getFeed(String user)throws ACSException {
		Hashtable view = new Hashtable();
		view.put("fdk",toString()); //NO I18N
		view.put("user",user); //NO I18N
		// The read is routed by scope, like the events from newEvent, so it reaches the server
		// that holds the scope's activities.
		return AcsEventDispatcher.postRequest(scopeId,"feed","view",view); //NO I18N
	}

	private AcsEvent newEvent(String opr) {
		AcsEvent evt = new AcsEvent();
		evt.setOpr(opr);
		// Routing by scope sends every activity, comment and notification of a scope to one
		// server.
		evt.setRKey(scopeId);
		evt.putHeader("fdk",toString()); //NO I18N
		return evt;
	}

	/**
	 * Equality goes by the joined text, so an LRK equals an FDK with the same three parts.
	 */
	public boolean equals(Object obj) { return obj instanceof FDK && obj.toString().equals(toString()); }
	public int hashCode() { return toString().hashCode(); }
	/**
	 * Parts are joined without escaping. parse(toString()) gives back the same key only when prd
	 * and scope hold no "_".
	 */
	public String toString() { return prd + "_" + scopeId + "_" + itemId; }
}
