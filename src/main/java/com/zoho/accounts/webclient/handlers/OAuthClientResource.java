/*
 * Lists, reads, creates, updates and deletes OAuth clients over REST, handing each operation to
 * OAuth2Util or the internal OAuth API. A client's app group comes from the current user on
 * create, and from a lookup by client ID on fetch and update. Most failures are logged and
 * returned as null or false rather than raised, so callers see an empty result instead of an
 * error. Create's client-portal check raises an ICRESTException directly.
 */
package com.zoho.accounts.webclient.handlers;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.oauth2.OAuthScope;
import com.zoho.accounts.internal.oauth2.OAuthScopeDetails;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.resource.ResourceException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuthClientResource extends ICRESTResourceHandler {

    private static final Logger LOGGER = Logger.getLogger(OAuthClientResource.class.getName());
    /**
     * @param restURI
     * @return all client information in List<ResourceObject>
     */
    public List<ResourceObject> fetchAll(ICRESTUri restURI) throws ICRESTException {
        // Lists the signed-in user's clients, each converted from its proto and filtered by the
        // URI's fields, includes and identifier.
        try{
            User user = IAMUtil.getCurrentUser();
            ArrayList<ResourceObject> arrayList = new ArrayList<ResourceObject>();
            List<OAuthResourceProto.OAuthAppGroup.OAuthClient> oauthClients = OAuth2Util.getAllUserOAuthClients(user);
            // A null list from the util yields null, not an empty list.
            if(oauthClients == null)
                return null;
            for(OAuthResourceProto.OAuthAppGroup.OAuthClient client : oauthClients) {
                arrayList.add(DefaultResourceObject.getInstatnceFromMessage(client)
                           .filterResource(restURI.getFields(),restURI.getIncludes(), restURI.getRMD().getIdentifier()));
            }
            return arrayList;
        }
        catch (Exception e) {
            // Any failure is logged and reported as a null result.
            LOGGER.log(Level.WARNING, "Error occured while fetching all the clients", e);
        }
        return null;
    }
    /**
     * @param restURI
     * @param identifer
     * @return the client information in ResourceObject 
     */
    public ResourceObject fetch(ICRESTUri restURI, String identifer) throws ICRESTException {
        // An identifier that fails Util.isValid returns null without a lookup.
        if(Util.isValid(identifer)) {
            try{
                // The client's app group is resolved from the client ID before the client itself
                // is read.
                OAuthResourceProto.OAuthAppGroup.OAuthClient client = Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(identifer), identifer, false);
                return DefaultResourceObject.getInstatnceFromMessage(client)
                           .filterResource(restURI.getFields(), restURI.getIncludes(), identifer);
            }
            catch (IAMException e) {
                // Only IAMException is caught here; it is logged and the method returns null.
                LOGGER.log(Level.WARNING, "Error occured while fetching  the client", e);
            }
        }
        return null;
    }
    
    
    /**
     * This REST can be used to add the client to a user. It returns the client ID and client secret key of the newly added client.
     * @param restURI
     * @param resourceObject
     * @return the client ID and client secret key of the newly added client in ICRESTResourceObject
     */
    public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
        String appGroupId = null ;
        // Creates a client for the signed-in user and returns its client_id and client_secret.
        User user = IAMUtil.getCurrentUser();
        try {
            // Client-portal users may create clients only on the client server; anywhere else they
            // get INVALID_USER, which none of the catch blocks below intercepts.
            if (user.isClientPortalUser() && !ClientPortalUtil.isClientServer())
            {
                throw new ICRESTException(ICRESTErrorCode.INVALID_USER);
            }
            else
            {
                // Portal users own their clients under their zaid; all other users use the
                // OAUTH_SPACE app group.
                appGroupId = (user.isClientPortalUser()) ? user.getZaid() :
                    OAuth2Util.OAuthAppGroup.OAUTH_SPACE.getOAuthAppGroupID();
            }
            String clientName = (String)resourceObject.get("client_name");
            String homePageUrl = (String)resourceObject.get("home_page_url");
            String clientType = (String)resourceObject.get("client_type");
            JSONArray clientRedirectURL = (JSONArray)resourceObject.get("client_redirect_uri");
            JSONArray clientScopes = (JSONArray)resourceObject.get("scopes");
            JSONArray clientJsDomains = (JSONArray)resourceObject.get("jsdomains");
            List<OAuthScopeDetails> scopes = null;
            // Scopes and JS domains stay null when their arrays are absent or fail Util.isValid,
            // and are passed on as null.
            if(Util.isValid(clientScopes)) {
                scopes = OAuthScope.getScopesDetail(Util.jsonArrayToStrArray(clientScopes),false);
            }
            String []  jsdomains = null;
            if(Util.isValid(clientJsDomains)) {
                jsdomains = Util.jsonArrayToStrArray(clientJsDomains);
            }
            // client_type picks the type by exact match: JS gives EXTERNAL_CLIENTOAUTH and Mobile
            // gives EXTERNA_MOBILE. Anything else, including null or lowercase js, keeps
            // EXTERNA_USER.
            int clientTypeInt = AccountsInternalConst.OAuthConstants.OAuthClientType.EXTERNA_USER.getType();
            if( clientType != null && "JS".equals(clientType))
            {
                clientTypeInt = AccountsInternalConst.OAuthConstants.OAuthClientType.EXTERNAL_CLIENTOAUTH.getType();
            }
            else if(clientType != null && "Mobile".equals(clientType))
            {
                clientTypeInt = AccountsInternalConst.OAuthConstants.OAuthClientType.EXTERNA_MOBILE.getType();
            }

            // A client is created only when at least one redirect URI is given; otherwise the
            // method returns null without creating anything.
            if(clientRedirectURL != null && clientRedirectURL.length() > 0) {
            String URLarr[] = Util.jsonArrayToStrArray(clientRedirectURL);
            // The request's remote address and User-Agent are passed along with the SERVER
            // redirect type and the normal_client restriction.
            JSONObject json=OAuth2Util.createOAuthClient(appGroupId, String.valueOf(user.getZUID()), clientName, null, 
                                                        homePageUrl, URLarr, AccountsInternalConst.OAuthConstants.OAuthRedirectType.SERVER, scopes,jsdomains,clientTypeInt,
                                                        AccountsInternalConst.OAuthRestrictedType.normal_client.getType(),IAMUtil.getCurrentRequest().getRemoteAddr(),IAMUtil.getCurrentRequest().getHeader("User-Agent"));
            // The new client_id serves as the written resource's identifier, and both the id and
            // the secret are added as custom properties.
            WriteResourceObject wro = new WriteResourceObject(restURI, json.get("client_id"));
            wro.addCustomProperty("client_id", json.get("client_id"));
            wro.addCustomProperty("client_secret", json.get("client_secret"));
            return wro;
            }
            }
            catch(JSONException e){
                LOGGER.log(Level.WARNING,"Json exception",e);
            }
            catch(ResourceException e){
                LOGGER.log(Level.WARNING,"Resource exception",e);
            }
            catch(OAuthException e){
                LOGGER.log(Level.WARNING, "Error occured while adding the client", e);
            }
            // Null covers JSON, resource and OAuth failures, as well as an absent or empty
            // redirect list.
            return null;
    }
    /**
     * This REST API updates the client details.
     * @param uri
     * @param identifier
     * @param resourceObject
     * @return the updated information in ResourceObject 
     */
    @Override
    public WriteResourceObject update(ICRESTUri uri, String identifier,ResourceObject resourceObject) throws ICRESTException {
        try{
            String clientId = identifier;
            // The app group is found from the client ID rather than from the current user.
            String appgroupid = OAuth2Util.getOAuthGroupForClientID(clientId);
            String clientName = (String)resourceObject.get("client_name");
            String homePageUrl = (String)resourceObject.get("home_page_url");
            JSONArray clientRedirectURL = (JSONArray)resourceObject.get("client_redirect_uri");
            JSONArray clientScopes = (JSONArray)resourceObject.get("scopes");
            JSONArray clientJsDomains = (JSONArray)resourceObject.get("jsdomains");
            // An empty redirect array raises INVALID_FIELD_VALUE for client_redirect_uri.
            if(clientRedirectURL.length() == 0) {
                throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE,"client_redirect_uri");
            }
            // Scopes and JS domains are passed as raw JSON arrays, along with the URI and the full
            // resource object; a false result returns null.
            boolean ifUpdated=OAuth2Util.updateOAuthClient(clientId, appgroupid, clientName, homePageUrl, clientRedirectURL, clientScopes, clientJsDomains, uri,resourceObject);
            if(!ifUpdated) {
                return null;
            }
            // The response echoes the request's resource object, not a re-read of the stored
            // client.
            return new WriteResourceObject(uri,clientId).setResourceObject(resourceObject);
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, "Oauth exception", e);
        }
        return null;
    }
    /**
     * This REST API deletes the client
     * @param uri
     * @param identifier
     * @return boolean 
     */
    public boolean delete(ICRESTUri uri, String identifier) throws ICRESTException {
        try {
        	// An invalid identifier returns false at once, without setting the not-deleted message
        	// below.
        	String clientId = identifier;
        	if(!(Util.isValid(clientId))) {
        		return false;
        	}
        	boolean isDeleted = OAuth2Util.deleteOAuthClient(clientId);
        	if(isDeleted) {
        		return true;
        	}
        }
        catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Error while deleting the client", ex);
        }
        // Reached when deletion reports false or throws; the message is set on the response
        // representation.
        uri.getRESTRepresentation().setMessage("Client is not deleted");
        return false;
    }
}
