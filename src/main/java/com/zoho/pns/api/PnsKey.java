package com.zoho.pns.api;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.common.exception.WMSException;
import com.zoho.pns.api.internal.Device;

import java.util.Hashtable;

/**
 * The push key of an application: devices are registered under it, and pushes sent with it reach
 * the registered devices of the given users. Users are routing keys, so a user's devices and
 * pushes go to the same push server.
 */
public class PnsKey
{
	private final String pnsKey;

	public PnsKey(String pnsKey)
	{
		this.pnsKey = pnsKey;
	}

	public String getPnsKey()
	{
		return pnsKey;
	}

	/**
	 * Registers the user's device and returns the server's answer; the device's fields must be
	 * set (see Device.getInfo).
	 */
	public Object registerDevice(String user, Device device) throws WMSException
	{
		// Stamped before getInfo, so the register time is part of the info sent.
		device.setRegisterTime();
		Hashtable info = device.getInfo();
		// Adds this key to the device's info, so the device is registered under it.
		info.put("pnsKey", pnsKey);
		return PnsEventDispatcher.postRequest(user, "register", "device", info);
	}

	/**
	 * Sends the push to the registered devices of the users (comma separated). It is dispatched in
	 * the background; a user without a device is reported to the configured PnsCallbackListener.
	 */
	public void push(String users, UnsPush push)
	{
		WmsEvent evt = new WmsEvent();
		evt.setOpr("push");
		// The comma-separated users form the routing key that picks the push server.
		evt.setRKey(users);
		evt.putData("pnsKey", pnsKey);
		evt.putData("push", push.getHash());
		// Returns before the push is delivered, so delivery failures do not surface as exceptions
		// here.
		PnsEventDispatcher.dispatch(evt);
	}

	@Override
	public String toString()
	{
		return pnsKey;
	}
}
