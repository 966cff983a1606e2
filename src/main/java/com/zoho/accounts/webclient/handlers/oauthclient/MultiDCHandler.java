/*
 * Handles REST requests for the per-data-centre settings of an OAuth client, where the client ID
 * is the parent identifier of the request URI. Listing merges the client's stored data-centre
 * details with the configured location list into a map from location to enabled flag. Fetch
 * returns remote client details as JSON, and create and delete add or remove one location's detail
 * under the client. Each method first resolves the client's group from the client ID, and logs any
 * exception as a warning, returning null or false instead of rethrowing.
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

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MultiDCHandler extends ICRESTResourceHandler {

    private static final Logger LOGGER = Logger.getLogger(MultiDCHandler.class.getName());
    
    /**
     * Returns two elements: a JSON map of location to enabled flag, then the client message
     * itself. It returns null for an invalid client ID, an absent client, or any exception.
     */
    public List<ResourceObject> fetchAll(ICRESTUri restURI) throws ICRESTException {
    	try {
    		String clientId = (String) restURI.getParentIdentifier();
    		JSONObject enabledLocations = new JSONObject();
    		List<ResourceObject> locations = new ArrayList<>();
    		if(!Util.isValid(clientId)) {
    			return null;
    		}
    		// Adding the data-centre details sub-resource to the client URI makes the GET return
    		// the client with its details list populated.
    		OAuthClient client = (OAuthClient) OAuthResource.getOAuthClientURI(OAuth2Util.getOAuthGroupForClientID(clientId), clientId).addSubResource(OAuthResource.RESOURCE.OAUTHDCDETAILS.table()).GET();
    		if(client == null) {
    			return null;
    		}
    		List<OAuthClient.OAuthDcDetails> dcd = client.getOAuthDcDetailsList();
			if (dcd != null && !dcd.isEmpty()) {
				for (OAuthClient.OAuthDcDetails dc : dcd) {
					if (dc == null) {
						continue;
					}
					// Keys are lowercased before storing. If two entries share a location, the
					// later entry's flag wins, and a null location throws, which ends in the
					// catch.
					enabledLocations.put(dc.getDcLocation().toLowerCase(), dc.getIsEnabled());
				}
			}
			// Every configured location with no stored entry is added as false. The check is
			// case-sensitive and split does not trim, so for a configured "us,eu" and a stored
			// "EU"=true the result is {"eu":true,"us":false}.
			String location = Util.multiDcLocations();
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
     * The identifier parameter is not read; the location is taken from the URI's resource
     * identifier. Text that JSONObject cannot parse makes it throw, and the catch turns that into
     * null.
     */
    public ResourceObject fetch(ICRESTUri restURI, String identifer) throws ICRESTException {
    	try {
    		String clientID = (String) restURI.getParentIdentifier();
			String resp = OAuthDCHandling.getRemoteClientDetails(clientID, (String) restURI.getResourceIdentifer(), OAuth2Util.getOAuthGroupForClientID(clientID));
			JSONObject json = new JSONObject(resp);
			return new DefaultResourceObject(json);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error occurs while getting MultiDC", e);
		}
		return null;
    }

    /**
     * Only the location from the URI goes into the posted detail. The incoming resource object is
     * attached unchanged to the returned write result.
     */
    public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
    	String location = null;
    	try {
    		location = (String) restURI.getResourceIdentifer();
    		String clientID = (String) restURI.getParentIdentifier();
			String clientType = OAuth2Util.getOAuthGroupForClientID(clientID);
			OAuthResource.getOAuthDcDetailsURI(clientType, clientID).POST(OAuthClient.OAuthDcDetails.newBuilder().setDcLocation(location).build());
    		return new WriteResourceObject(restURI, location).setResourceObject(resourceObject);
    	} catch (Exception e) {
    		LOGGER.log(Level.WARNING, "Error occurs while enabling MultiDC for " + location, e);
    	}
    	return null;
    }

    /**
     * Returns true whenever DELETE completes without throwing. Any exception is logged and
     * reported as false.
     */
    public boolean delete(ICRESTUri uri, String identifier) throws ICRESTException {
    	try {
    		String clientID = (String) uri.getParentIdentifier();
			String clientType = OAuth2Util.getOAuthGroupForClientID(clientID);
			OAuthResource.getOAuthDcDetailsURI(clientType, clientID, identifier).DELETE();
    		return true;
    	} catch (Exception e) {
    		LOGGER.log(Level.WARNING, "Error occurs while diabline MultiDC ", e);
    	}
    	return false;
    }
}
