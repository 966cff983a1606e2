package com.zoho.accounts.webclient.authorization;

import com.adventnet.iam.User;

public class DynamicResourceIdentifier {

	/**
	 * returns the currently logged-in user zuid as string
	 * 
	 * @param user IAM tool-kit User
	 * @return user zuid as string
	 */
	static public String getCurrentUserzuid(User user)
	{
		return user.getZUID()+"";
	}

	/**
	 * Concatenating with "" gives the zaid as a string, as for the zuid above.
	 */
	static public String getCurrentUserzaid(User user)
	{
		return user.getZaid()+"";
	}
}
