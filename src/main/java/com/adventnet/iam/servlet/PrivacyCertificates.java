package com.adventnet.iam.servlet;

import com.adventnet.iam.User;

/**
 * The privacy and compliance certificates of the service, which the administrators of an
 * organization may download.
 */
public class PrivacyCertificates
{
	/**
	 * Only a super administrator or an administrator of an organization may download them.
	 */
	public static boolean isUserAllowedToDownloadCertificate(User user)
	{
		// A null user, or a ZOID of -1, is refused before the roles are looked at.
		return user != null && user.getZOID() != -1 && (user.isOrgSuperAdmin() || user.isOrgAdmin());
	}
}
