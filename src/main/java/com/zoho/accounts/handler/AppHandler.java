/*
 * Handler callbacks for app resources: make sure an app has an "Admin" role, supply an app code,
 * and derive an allowed method's id from its name.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.internal.Util;
import com.adventnet.persistence.Row;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.data.AccountsDataObject;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.internal.HandlerInfo;

public class AppHandler {

	/**
	 * Looks up the Admin role first and POSTs it only when it is missing, so a repeated call finds
	 * the role and does nothing.
	 */
	public static void addAdminRole(HandlerInfo handlerInfo) throws Exception {
		AccountsDataObject aDO = (AccountsDataObject) handlerInfo.getDataObject();
		AccountsDataObject.IAMApp iamApp = aDO.getIAMApp();
		com.zoho.accounts.AppResourceProto.App.Role role = AppResource.getRoleURI(iamApp.getAppName(), "Admin").GET();
		if (role == null) {
			AppResource.getRoleURI(iamApp.getAppName()).POST(
					com.zoho.accounts.AppResourceProto.App.Role.newBuilder().setRoleName("Admin").build());
		}
	}

	/**
	 * A valid supplied code is kept; otherwise a new code is generated.
	 */
	public static Object setAppCode(HandlerInfo handlerInfo) throws Exception {
		if (Util.isValid(handlerInfo.getColumnValue())) {
			return (String) handlerInfo.getColumnValue();
		} else {
			return MailUtil.Generator.AppCode.generate();
		}
	}
	
    /**
     * METHOD_ID is a permalink computed from the Base64 SHA-512 hash of METHOD_NAME, so equal
     * names give equal ids; a null name leaves the row unchanged.
     */
    public static Row hashMethodName(HandlerInfo handlerInfo) throws Exception {
      Row row = handlerInfo.getRow();
      String value = ((String) row.get(AppResource.RESOURCE.APPALLOWEDMETHODS.METHOD_NAME.column()));
      if (value != null) {
          String hashValue = CodecUtil.sha512UsingBase64(value);
          row.set(AppResource.RESOURCE.APPALLOWEDMETHODS.METHOD_ID.column(), AccountsUtil.computeAutoPermaLink(hashValue));
      }
      return row;
    }
}
