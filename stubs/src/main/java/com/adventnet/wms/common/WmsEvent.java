/* Stand-in for the message server's client library (com.adventnet.wms.common): an event of header and data tables. */
package com.adventnet.wms.common;

import java.io.Serializable;
import java.util.Hashtable;

public class WmsEvent implements Serializable {

	private Hashtable header = new Hashtable();
	private Hashtable data = new Hashtable();

	public WmsEvent() {
	}

	public WmsEvent(Hashtable event) {
		header = (Hashtable) event.get("header");
		data = (Hashtable) event.get("data");
	}

	public Hashtable wrap() {
		Hashtable event = new Hashtable();
		event.put("header", header);
		event.put("data", data);
		return event;
	}

	public void putHeader(String key, String value) { header.put(key, value); }
	public String getHeader(String key) { return (String) header.get(key); }
	public void putData(String key, Object value) { data.put(key, value); }
	public Object getData(String key) { return data.get(key); }
	public void setOpr(String opr) { header.put("opr", opr); }
	public String getOpr() { return getHeader("opr"); }
	public void setRKey(String rkey) { header.put("rkey", rkey); }
	public String getRKey() { return getHeader("rkey"); }
	public void setRCV(String rcv) { header.put("rcv", rcv); }
	public String getRCV() { return getHeader("rcv"); }

	public WmsEvent duplicate() {
		return new WmsEvent((Hashtable) HttpDataWraper.getObject(HttpDataWraper.getString(this)));
	}

	@Override
	public String toString() {
		return HttpDataWraper.getString(this);
	}
}
