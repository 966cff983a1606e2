/*
 * Handlers that LocalTransfererTest's handlers.yml refers to. Each takes the row from HandlerInfo
 * and returns that same row.
 */
package com.zoho.resource.internal;

import com.adventnet.persistence.Row;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceException.ResourceErrorCode;

/** Handlers of groups that LocalTransfererTest names in its handlers.yml. */
public class GroupHandlers {

	public static Row upperCaseName(HandlerInfo info) {
		// Changes GROUP_NAME in place on the row.
		info.getRow().set("GROUP_NAME", ((String) info.getRow().get("GROUP_NAME")).toUpperCase());
		return info.getRow();
	}

	public static Row refuseInactive(HandlerInfo info) throws ResourceException {
		// Only an explicit Boolean.FALSE is refused; a null or other value passes.
		if (Boolean.FALSE.equals(info.getRow().get("IS_ACTIVE"))) {
			throw new ResourceException(ResourceErrorCode.R105);
		}
		return info.getRow();
	}
}
