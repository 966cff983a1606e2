/*
 * Holds one stored event with its status and creation time in milliseconds; AcsEventRecordBinding
 * converts it to and from its stored form.
 */
package com.zoho.acs.api.adb;

import com.zoho.acs.common.AcsEvent;
import com.zoho.acs.common.JSONDataWraper;

public class AcsEventRecord {
	private AcsEvent event;
	/**
	 * Defaults to "" and 0 until set; both put implementations set "init" and the current time.
	 */
	private String status = "";
	private long creationTime = 0;

	public void setEvent(AcsEvent event) {
		this.event = event;
	}

	public void setStatus(String s) {
		status = s;
	}

	public void setCreationTime(long time) {
		creationTime = time;
	}

	public AcsEvent getEvent() {
		return event;
	}

	public String getStatus() {
		return status;
	}

	public long getCreationTime() {
		return creationTime;
	}

	@Override
	public String toString() {
		return "AcsEvent : status=" + status + " event=" + JSONDataWraper.getString(event);
	}
}
