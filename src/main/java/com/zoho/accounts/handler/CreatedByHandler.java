/*
 * Fills a column with the current user's ZUID as text, and otherwise returns the column value as
 * given.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.resource.URI;
import com.zoho.resource.internal.HandlerInfo;

public class CreatedByHandler {
	public static Object getCurrentUserZUID(HandlerInfo handlerInfo) throws Exception {
		Object value = handlerInfo.getColumnValue();
		// The null check applies only to migration mode, so user migration keeps the value even
		// when it is null.
		if (value != null && (URI.getCurrentURI() != null && URI.getCurrentURI().isMigrationMode()) || HandlerUtil.isUserMigration(handlerInfo.getURI())) {
			return value;
		}
		if(IAMUtil.getCurrentUser()!=null) {
			return String.valueOf(IAMUtil.getCurrentUser().getZUID());
		}
		return value;
	}
}
