package com.zoho.accounts.dispatcher;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.handler.GeoDCHandler;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.resource.task.TaskRunnable;

/**
 * A change of the data location server for one identifier of a resource type: POPULATE records
 * that it lives in this data center, CLEAR releases the lock taken for it.
 */
public class DCLUpdateTask extends TaskRunnable {

	public enum Mode {
		POPULATE, CLEAR
	}

	private final Mode mode;
	private final String resourceType;
	private final String identifier;

	public DCLUpdateTask(Mode mode, String resourceType, String identifier) {
		this.mode = mode;
		this.resourceType = resourceType;
		this.identifier = identifier;
	}

	public Mode getMode() {
		return mode;
	}

	public String getResourceType() {
		return resourceType;
	}

	public String getIdentifier() {
		return identifier;
	}

	@Override
	public void runTask() throws Exception {
		// resourceType and identifier go into the path as given, so they must be URL-safe; every
		// run takes a fresh signature.
		String url = GeoDCHandler.getDLServerURL() + resourceType + "/" + identifier + "?iscsignature=" + SecurityUtil.sign();
		// Anything but POPULATE, null included, sends a DELETE.
		if (mode == Mode.POPULATE) {
			CSUtil.connectAndPost(url, GeoDCHandler.getDLServerTimeout(), null, null, null, "application/json;charset=UTF-8");
		} else {
			CSUtil.connectAndDelete(url, GeoDCHandler.getDLServerTimeout());
		}
	}

	@Override
	public String toString() {
		return "DCLUpdateTask " + mode + " " + resourceType + "/" + identifier;
	}
}
