/*
 * Adds to ClientPortalAPI a single method that takes a client code, client id, secret, portal name
 * and a generateTicket flag, and returns a User.
 */
package com.adventnet.iam.api;

import com.adventnet.iam.ClientPortalAPI;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;

public interface ClientPortalInternalApi extends ClientPortalAPI
{

	public User validateClientAuthToken(String clientCode,String clientId,String secret,String portalName,boolean generateTicket) throws IAMException;
	
}
