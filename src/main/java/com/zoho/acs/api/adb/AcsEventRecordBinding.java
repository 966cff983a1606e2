/*
 * Serializes an AcsEventRecord for the ADB store as the event's JSON text, then the status, then
 * the creation time, and rebuilds it in that same order.
 */
package com.zoho.acs.api.adb;

import com.zoho.acs.common.JSONDataWraper;
import com.zoho.acs.common.acsdb.ADBDataInputStream;
import com.zoho.acs.common.acsdb.ADBDataOutputStream;
import com.zoho.acs.common.acsdb.ADBRecordBinding;

import java.io.IOException;

public class AcsEventRecordBinding extends ADBRecordBinding {

	public AcsEventRecordBinding() {

	}

	public void objectToDBEntry(Object obj, ADBDataOutputStream o) throws IOException {
		AcsEventRecord ae = (AcsEventRecord) obj;

		String jsonEvent = JSONDataWraper.getString(ae.getEvent());
		o.writeLargeUTF(jsonEvent);
		o.writeUTF(ae.getStatus());
		o.writeLong(ae.getCreationTime());
	}

	/**
	 * Reads must mirror objectToDBEntry field for field; reordering or adding a field on one side
	 * only corrupts every later read.
	 */
	public Object dbEntryToObject(ADBDataInputStream i) throws IOException {
		AcsEventRecord ob = new AcsEventRecord();
		ob.setEvent(JSONDataWraper.getEvent(i.readLargeUTF()));
		ob.setStatus(i.readUTF());
		ob.setCreationTime(i.readLong());
		return ob;
	}

}
