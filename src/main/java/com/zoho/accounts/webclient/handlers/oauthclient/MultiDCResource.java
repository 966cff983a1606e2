/*
 * Serves the data-centre settings of an OAuth client over REST, keyed by the client ID in the
 * parent position of the request URI. Listing loads the client through the internal API and
 * produces a location-to-enabled map covering both stored details and every configured location,
 * followed by the client message. Fetch returns remote client details parsed from JSON. Create and
 * delete address a single location's detail by its identifier. Failures are logged as warnings and
 * reported as null or false, except that delete lets non-ResourceException errors propagate.
 */
package com.zoho.accounts.webclient.handlers.oauthclient;

import com.adventnet.iam.internal.Util;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient;
import com.zoho.accounts.actions.oauth2.OAuthDCHandling;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.resource.ResourceException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MultiDCResource extends ICRESTResourceHandler {

    private static final Logger LOGGER = Logger.getLogger(MultiDCResource.class.getName());
    
    /**
     * The result list holds the enabled-location map first and the client second. An invalid
     * client ID, an absent client or any exception yields null.
     */
    public List<ResourceObject> fetchAll(ICRESTUri restURI) throws ICRESTException {
    	try {
    		String clientId = (String) restURI.getParentIdentifier();
    		JSONObject enabledLocations = new JSONObject();
    		List<ResourceObject> locations = new ArrayList<>();
    		if(!Util.isValid(clientId)) {
    			return null;
    		}
    		// The client message returned here supplies the data-centre details list read below.
    		OAuthClient client = Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(clientId), clientId, false);
    		if(client == null) {
    			return null;
    		}
    		List<OAuthClient.OAuthDcDetails> dcd = client.getOAuthDcDetailsList();
			if (dcd != null && !dcd.isEmpty()) {
				for (OAuthClient.OAuthDcDetails dc : dcd) {
					if (dc == null) {
						continue;
					}
					// Locations are lowercased as keys. A repeated location keeps the last entry's
					// flag.
					enabledLocations.put(dc.getDcLocation().toLowerCase(), dc.getIsEnabled());
				}
			}
			String location = Util.multiDcLocations();
			// Configured locations missing from the map get false, matched case-sensitively with
			// no trimming. For example, configuration "in,au" with a stored "au"=true gives
			// {"au":true,"in":false}.
			for(String loc : location.split(",")) {
				if(!enabledLocations.has(loc)) {
					enabledLocations.put(loc, false);
				}
			}
    		locations.add(new DefaultResourceObject(enabledLocations));
    		locations.add(DefaultResourceObject.getInstatnceFromMessage(client));
    		return locations;
    	} catch (Exception e) {
    		LOGGER.log(Level.WARNING, "Error occurs while getting MultiDC locations", e);
		}
    	return null;
    }

    /**
     * The location comes from the URI's resource identifier, not from the identifer parameter.
     */
    public ResourceObject fetch(ICRESTUri restURI, String identifer) throws ICRESTException {
    	try {
    		String clientID = (String) restURI.getParentIdentifier();
			String resp = OAuthDCHandling.getRemoteClientDetails(clientID, (String) restURI.getResourceIdentifer(), OAuth2Util.getOAuthGroupForClientID(clientID));
			// An invalid response returns null directly instead of reaching the JSON parser.
			if(!Util.isValid(resp)) {
				return null;
			}
			JSONObject json = new JSONObject(resp);
			return new DefaultResourceObject(json);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error occurs while getting MultiDC", e);
		}
		return null;
    }

    public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
    	String location = null;
    	try {
    		location = (String) restURI.getResourceIdentifer();
    		String clientID = (String) restURI.getParentIdentifier();
			// The POST target includes the location as the detail identifier, and the body carries
			// the same location.
			OAuthResource.getOAuthDcDetailsURI(OAuth2Util.getOAuthGroupForClientID(clientID), clientID,location).POST(OAuthClient.OAuthDcDetails.newBuilder().setDcLocation(location).build());
    		return new WriteResourceObject(restURI, location).setResourceObject(resourceObject);
    	} catch (Exception e) {
    		LOGGER.log(Level.WARNING, "Error occurs while enabling MultiDC for " + location, e);
    	}
    	return null;
    }

    /**
     * Returns DELETE's own boolean result. Only ResourceException is caught here, so any other
     * runtime exception reaches the caller.
     */
    public boolean delete(ICRESTUri uri, String identifier) throws ICRESTException {
    	try {
    		String clientID = (String) uri.getParentIdentifier();
			return OAuthResource.getOAuthDcDetailsURI(OAuth2Util.getOAuthGroupForClientID(clientID), clientID ,identifier).DELETE();
    	} catch (ResourceException e) {
    		LOGGER.log(Level.WARNING, "Error occurs while diabline MultiDC ", e);
    	}
    	return false;
    }
}
