package com.zoho.resource;

import com.zoho.resource.Transferer.Method;

import java.util.List;

/** What an access check is about: the account, the app account, the operation, the user and the ids touched. */
public class AccessControllerData {

	public final String zaid;
	public final String zaaid;
	public final Method operation;
	public final String zuid;
	/**
	 * The reference is final, but the list itself can still change.
	 */
	public final List<String> zidList;

	public AccessControllerData(String zaid, String zaaid, Method operation, String zuid, List<String> zidList) {
		this.zaid = zaid;
		this.zaaid = zaaid;
		this.operation = operation;
		this.zuid = zuid;
		this.zidList = zidList;
	}

	public AccessControllerData(AccessControllerData acd) {
		// Shares the same zidList as the original, so changes to that list show in both.
		this(acd.zaid, acd.zaaid, acd.operation, acd.zuid, acd.zidList);
	}
}
