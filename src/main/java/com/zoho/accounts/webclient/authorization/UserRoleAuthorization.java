/*
 * Grants access when the current user holds any role in the comma-separated list from the method's
 * access control data, and throws NO_PERMISSION otherwise.
 */
package com.zoho.accounts.webclient.authorization;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.iam.rest.ICRESTConstants;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ICRESTRepresentation;

public class UserRoleAuthorization extends IAMResourceAuthorization {
	@Override
	public void authorize(ICRESTUri restUri, ICRESTConstants.Method method, ICRESTRepresentation rr)	throws ICRESTException {
		// Assumes access control data exists, which the URI handler checks before dispatch. Roles
		// are matched exactly, so in "super_admin, user" the entry " user" with its leading space
		// matches no case. Unknown roles are skipped, and "user" grants access to everyone.
		String[] arr = restUri.getRMD().getAccessControlData(method).getRoles().split(",");
		if(arr != null) {
			User user = IAMUtil.getCurrentUser();
			for(String str:arr) {
				switch (str) {
					case "super_admin":
						if (user.isOrgSuperAdmin()) {
							return;
						}
						break;
					case "admin":
						if (user.isOrgAdmin()) {
							return;
						}
						break;
					case "user":
						return;
					case "partner_admin":
						if(user.isPartnerAdmin()){
							return;
						}
						break;
				}
			}

		}
		throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION);
	}
}
