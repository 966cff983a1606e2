/*
 * Pushes changes to OAuth clients and their child records (redirect URLs, JavaScript domains,
 * scopes, properties) from this data centre to the remote DCs the client is registered in. Each
 * sync method takes a HandlerInfo for a create, update or delete. It resolves the client id and
 * app group id, looks up the client's OAuthDcDetails, and, only when some exist, hands the old and
 * new values to the matching OAuthDCHandling method. Non-delete paths read the current row and its
 * parent rows from the handler's DataObject, while delete paths read the removed protobuf message
 * and its parent. The only state the methods share is the logger.
 */
package com.zoho.accounts.handler;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientProperties;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientScopes;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDcDetails;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthJavaScriptDomains;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.actions.oauth2.OAuthDCHandling;
import com.zoho.accounts.actions.oauth2.OAuthDCHandling.DetailType;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.oauth2.OAuthScope;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.data.AccountsDataObject;
import com.zoho.data.AccountsDataObject.IAMOAuthAppGroup;
import com.zoho.data.AccountsDataObject.IAMOAuthClient;
import com.zoho.data.AccountsDataObject.IAMOAuthJavaScriptDomains;
import com.zoho.resource.Transferer;
import com.zoho.resource.internal.HandlerInfo;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This handler class holds all sync related methods of oauth
 */
public class OAuthSyncHandler {
    /**
     * Every sync method here catches Exception and logs through this logger instead of rethrowing,
     * so a failed remote sync does not fail the local write that triggered it.
     */
    private static final Logger LOGGER = Logger.getLogger(OAuthHandler.class.getName());

    /**
     * Sync the redirect url to remote DC
     */
    public static void syncOAuthRedirectURLToRemoteDC(HandlerInfo handlerInfo) throws Exception {
    	// On create or update, the DataObject must hold the client row and app group row linked to
    	// this redirect URL row, because getRow looks each parent up from its child row.
    	try {
	        if (handlerInfo.getOperationType() != Transferer.Method.DELETE) {
	            Row row = handlerInfo.getRow();
	            AccountsDataObject.IAMOAuthClientRedirectURL oauthURL = new AccountsDataObject.IAMOAuthClientRedirectURL(row);
	            DataObject dO = handlerInfo.getDataObject();
	            Row oauthclientRow = dO.getRow(OAuthResource.RESOURCE.OAUTHCLIENT.sqlname(), row);
	            AccountsDataObject.IAMOAuthClient oauthClient = new AccountsDataObject.IAMOAuthClient(oauthclientRow);
	            AccountsDataObject.IAMOAuthAppGroup oauthGroup = new AccountsDataObject.IAMOAuthAppGroup(dO.getRow(OAuthResource.RESOURCE.OAUTHAPPGROUP.sqlname(), oauthclientRow));
	            // A null result means the client has no remote DC details, and then nothing is
	            // sent.
	            OAuthDcDetails[] dcd =  OAuthResource.getOAuthDcDetailsURI(oauthGroup.getOauthAppGroupId(), oauthClient.getClientId()).GETS();
	            if (dcd != null) {
	                String redirectURL = oauthURL.getRedirectUrl();
	                // -1 stands for "no type to send" and is used when the row's type is null.
	                Integer redirectURLType = oauthURL.getRedirectUrlType() != null ? oauthURL.getRedirectUrlType().intValue() : -1;
	                String oldRedirectURL = null;
	                if (handlerInfo.getOperationType() == Transferer.Method.PUT) {
	                    OAuthRedirectURL oldUrl = (OAuthRedirectURL) handlerInfo.getOldMessage();
	                    oldRedirectURL = oldUrl.getRedirectUrl();
	                    // If the type did not change it is not resent: old type 1 and new type 1
	                    // gives -1, while old type 0 and new type 1 passes 1 on.
	                    if (redirectURLType.intValue() == oldUrl.getRedirectUrlType()) {    // same redirection type
	                        redirectURLType = -1;
	                    }
	                }
	                OAuthDCHandling.handleOAuthredirectUrl(dcd, oauthClient.getClientId(), oauthGroup.getOauthAppGroupId(), oldRedirectURL, redirectURL, handlerInfo.getOperationType(), redirectURLType);
	            }
	        } else {
	            // On delete the row is not read; the removed message carries the URL and, through
	            // getParent, the client and app group ids.
	            OAuthRedirectURL redirectUrl = (OAuthRedirectURL) handlerInfo.getMessage();
	            OAuthDcDetails[] dcd = OAuthResource.getOAuthDcDetailsURI((redirectUrl).getParent().getOauthAppGroupId(), redirectUrl.getParent().getClientId()).GETS();
	            if (dcd != null) {
	                // The removed URL goes in the "old" position with a null new URL and type -1,
	                // so OAuthDCHandling sees a pure removal.
	                String removedUrl = redirectUrl.getRedirectUrlApl();
	                OAuthDCHandling.handleOAuthredirectUrl(dcd, redirectUrl.getParent().getClientId(), redirectUrl.getParent().getOauthAppGroupId(), removedUrl, null, handlerInfo.getOperationType(), -1);
	            }
	        }
    	}catch (Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception while syncing client to Dc ", e);
    	}
    }

    /**
     * handler to do certain operations whenever JS domain url is inserted, updated or deleted.
     */
    public static void syncOAuthJSDomURLToRemoteDC(HandlerInfo handlerInfo) {
    	// Follows the same create/update versus delete shape as the redirect URL sync, but without
    	// a type value.
    	try {
	        if (handlerInfo.getOperationType() != Transferer.Method.DELETE) {
	            Row row = handlerInfo.getRow();
	            IAMOAuthJavaScriptDomains jsDom = new IAMOAuthJavaScriptDomains(row);
	            DataObject dO = handlerInfo.getDataObject();
	            Row oauthclientRow = dO.getRow(OAuthResource.RESOURCE.OAUTHCLIENT.sqlname(), row);
	            IAMOAuthClient oauthClient = new IAMOAuthClient(oauthclientRow);
	            IAMOAuthAppGroup oauthGroup = new IAMOAuthAppGroup(dO.getRow(OAuthResource.RESOURCE.OAUTHAPPGROUP.sqlname(), oauthclientRow));
	            OAuthDcDetails[] dcd =  OAuthResource.getOAuthDcDetailsURI(oauthGroup.getOauthAppGroupId(), oauthClient.getClientId()).GETS();
	            if (dcd != null) {
	                String javaScriptDomain = jsDom.getDomain();
	                String oldJSDomain = null;
	                if (handlerInfo.getOperationType() == Transferer.Method.PUT) {
	                    // The old domain is filled only on PUT; on create it stays null, so the
	                    // remote side receives only the new domain.
	                    OAuthJavaScriptDomains oldJSDom =  (OAuthJavaScriptDomains) (Object) handlerInfo.getOldMessage();
	                    oldJSDomain = oldJSDom.getDomain();
	                }
	                OAuthDCHandling.handleOAuthJSDomainUrl(dcd, oauthClient.getClientId(), oauthGroup.getOauthAppGroupId(), oldJSDomain, javaScriptDomain, handlerInfo.getOperationType());
	            }
	        } else {
	            OAuthJavaScriptDomains remJSDom = (OAuthJavaScriptDomains) (Object) handlerInfo.getMessage();
	            OAuthDcDetails[] dcd = OAuthResource.getOAuthDcDetailsURI((remJSDom).getParent().getOauthAppGroupId(), remJSDom.getParent().getClientId()).GETS();
	            if (dcd != null) {
	                // On delete the getDomainApl value is sent as the old domain and the new
	                // domain is null.
	                String removedJSDomAPL = remJSDom.getDomainApl();
	                OAuthDCHandling.handleOAuthJSDomainUrl(dcd, remJSDom.getParent().getClientId(), remJSDom.getParent().getOauthAppGroupId(), removedJSDomAPL, null, handlerInfo.getOperationType());
	            }
	        }
    	}catch (Exception e) {
    		
    	}
    }

    /**
     * Sync the scopes to remote DC
     */
    public static void syncOAuthScopesToRemoteDC(HandlerInfo handlerInfo) throws Exception {
    	// The scope ID is resolved to an OAuthScope in each path, so OAuthDCHandling receives
    	// scope objects, not raw IDs.
    	try {
	        if (handlerInfo.getOperationType() != Transferer.Method.DELETE) {		
	            Row row = handlerInfo.getRow();
	            AccountsDataObject.IAMOAuthClientScopes oauthscopes = new AccountsDataObject.IAMOAuthClientScopes(row);
	            DataObject dO = handlerInfo.getDataObject();
	            Row oauthclientRow = dO.getRow(OAuthResource.RESOURCE.OAUTHCLIENT.sqlname(), row);
	            AccountsDataObject.IAMOAuthClient oauthClient = new AccountsDataObject.IAMOAuthClient(oauthclientRow);
	            AccountsDataObject.IAMOAuthAppGroup oauthGroup = new AccountsDataObject.IAMOAuthAppGroup(dO.getRow(OAuthResource.RESOURCE.OAUTHAPPGROUP.sqlname(), oauthclientRow));
	            OAuthDcDetails[] dcd =  OAuthResource.getOAuthDcDetailsURI(oauthGroup.getOauthAppGroupId(), oauthClient.getClientId()).GETS();
	            if (dcd != null) {
	                String scopeID = oauthscopes.getScopeId();
	                // The resolved scope's type decides the isAPIKey flag that goes with the sync.
	                OAuthScope scope = OAuthScope.getOAuthScope(scopeID);
	                // The row's allowed operations are forwarded as the requested operation type;
	                // the delete path sends -1 instead.
	                int requestOperationType = oauthscopes.getAllowedOperations();
	                // scope type 4 is an API key scope
	                boolean isAPIKey = scope.getScopeType() == 4;
	                OAuthScope oldScope = null;
	                if (handlerInfo.getOperationType() == Transferer.Method.PUT) {
	                    // For an update the previous scope is resolved from the old message, so
	                    // the remote DC can swap old for new.
	                    OAuthClientScopes old = (OAuthClientScopes) (Object) handlerInfo.getOldMessage();
	                    String oldScopeID = old.getScopeId();
	                    oldScope = OAuthScope.getOAuthScope(oldScopeID);
	                }
		            OAuthDCHandling.handleOAuthScope(dcd, oauthClient.getClientId(), oauthGroup.getOauthAppGroupId(), oldScope, scope, requestOperationType, isAPIKey, handlerInfo.getOperationType());

	            }
	        } else {
		            OAuthClientScopes clientScopes = (OAuthClientScopes) (Object) handlerInfo.getMessage();
		            OAuthDcDetails[] dcd = OAuthResource.getOAuthDcDetailsURI(clientScopes.getParent().getOauthAppGroupId(), clientScopes.getParent().getClientId()).GETS();
		            if (dcd != null) {	
		                String scopeID = clientScopes.getScopeId();
		                // On delete the removed scope travels as the old scope, with a null new
		                // scope and -1 operations.
		                OAuthScope oldScope = OAuthScope.getOAuthScope(scopeID);
		                boolean isAPIKey = oldScope.getScopeType() == 4;
		                OAuthDCHandling.handleOAuthScope(dcd, clientScopes.getParent().getClientId(), clientScopes.getParent().getOauthAppGroupId(), oldScope, null, -1, isAPIKey, handlerInfo.getOperationType());
		            }
	        }
    	}catch (Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception while syncing client to Dc ", e);
    	}
    }
    
    /**
     * Sync the properties to remote DC
     */
    public static void syncOAuthPropertiesToRemoteDC(HandlerInfo handlerInfo) throws Exception {
    	// Adds one extra step to the usual flow: a unified client secret property also triggers a
    	// separate client secret sync before the property itself is synced.
    	try {
	        if (handlerInfo.getOperationType() != Transferer.Method.DELETE) {
	            Row row = handlerInfo.getRow();
	            AccountsDataObject.IAMOAuthClientProperties prop = new AccountsDataObject.IAMOAuthClientProperties(row);
	            DataObject dO = handlerInfo.getDataObject();
	            Row oauthclientRow = dO.getRow(OAuthResource.RESOURCE.OAUTHCLIENT.sqlname(), row);
	            AccountsDataObject.IAMOAuthClient oauthClient = new AccountsDataObject.IAMOAuthClient(oauthclientRow);
	            AccountsDataObject.IAMOAuthAppGroup oauthGroup = new AccountsDataObject.IAMOAuthAppGroup(dO.getRow(OAuthResource.RESOURCE.OAUTHAPPGROUP.sqlname(), oauthclientRow));
	            OAuthDcDetails[] dcd =  OAuthResource.getOAuthDcDetailsURI(oauthGroup.getOauthAppGroupId(), oauthClient.getClientId()).GETS();
	            if (dcd != null) {
	            	String oldPropName = null;
	            	String propName = prop.getPropName();
	            	String propValue = prop.getPropValue();
	            	// The property name is matched case-insensitively. For example, if the unified
	            	// secret property is set to "true", the client's current secret is pushed; any
	            	// other value pushes an empty secret.
	            	if (propName.equalsIgnoreCase(AccountsInternalConst.OAuthClientPropertiesConstants.UNIFIED_CLIENT_SECRET.getOAuthClientProperty())) {
	            		handelUnifiedSecret(dcd, oauthGroup.getOauthAppGroupId(), oauthClient.getClientId(), oauthClient.getClientSecret(), propValue);
					}
                    // Only an update supplies the old property name; on create it stays null.
                    if (handlerInfo.getOperationType() == Transferer.Method.PUT) {
	                    OAuthClientProperties oldProp = (OAuthClientProperties) handlerInfo.getOldMessage();
	                    oldPropName = oldProp.getPropName();
	                }
	                OAuthDCHandling.handleOAuthProperties(dcd, oauthClient.getClientId(), oauthGroup.getOauthAppGroupId(), oldPropName, propName, propValue, handlerInfo.getOperationType());
	            }
	        } else {
        		OAuthClientProperties clientProperties = (OAuthClientProperties) handlerInfo.getMessage();
        		OAuthDcDetails[] dcd = OAuthResource.getOAuthDcDetailsURI(clientProperties.getParent().getOauthAppGroupId(), clientProperties.getParent().getClientId()).GETS();
        		if (dcd != null) {
        			String oldPropName = clientProperties.getPropName();
        			// Deleting the unified secret property calls handelUnifiedSecret with a null
        			// value, which is not "true", so an empty secret is sent to the remote DCs.
        			if (oldPropName.equalsIgnoreCase(AccountsInternalConst.OAuthClientPropertiesConstants.UNIFIED_CLIENT_SECRET.getOAuthClientProperty())) {
        				handelUnifiedSecret(dcd, clientProperties.getParent().getOauthAppGroupId(), clientProperties.getParent().getClientId(), "", null);
					}
	                // The deleted property is sent as the old name, with null new name and value.
	                OAuthDCHandling.handleOAuthProperties(dcd, clientProperties.getParent().getClientId(), clientProperties.getParent().getOauthAppGroupId(), oldPropName, null, null, handlerInfo.getOperationType());
	            }
	        }
    	}catch (Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception while syncing client to Dc ", e);
    	}
    }



    /**
     * Sync the client to other DC, this has to handle creates, updates and deletes
     * @param handlerInfo {@link HandlerInfo}
     * @throws Exception
     */
    public static void syncOAuthClient(HandlerInfo handlerInfo) throws Exception{
        // Covers create, update and delete of the client record itself. Both paths fill the same
        // locals, so one call at the end can forward the change.
        try {
            String clienID = null, cliengroupID = null;
            // Stays null unless DC details are found, and the final call is skipped when it is
            // null.
            OAuthClient.OAuthDcDetails[] dcd = null;
            AccountsDataObject.IAMOAuthClient oauthClient = null;

            // Remains null on create; on update it is the previous message, and on delete it is
            // the removed client.
            OAuthClient oldClient = null;

            if (handlerInfo.getOperationType() != Transferer.Method.DELETE) { // Handling create and Update
                Row oauthclientRow = handlerInfo.getRow();
                oauthClient = new AccountsDataObject.IAMOAuthClient(oauthclientRow);
                DataObject dO = handlerInfo.getDataObject();
                IAMOAuthAppGroup oauthGroup = new IAMOAuthAppGroup(dO.getRow(OAuthResource.RESOURCE.OAUTHAPPGROUP.sqlname(), oauthclientRow));
                // Create and update look the DC details up from storage using the group and client
                // ids.
                dcd =  OAuthResource.getOAuthDcDetailsURI(oauthGroup.getOauthAppGroupId(), oauthClient.getClientId()).GETS();

                cliengroupID =  oauthGroup.getOauthAppGroupId();
                clienID = oauthClient.getClientId();


                if (handlerInfo.getOperationType() == Transferer.Method.PUT) {
                   // On update the previous client message lets OAuthDCHandling compare old and
                   // new values.
                   oldClient = (OAuthClient) handlerInfo.getOldMessage();
                }
            }
            else {
                // On delete there is no row to read, so the ids come from the removed message and
                // its parent group.
                oldClient = (OAuthClient) handlerInfo.getMessage();
                clienID = oldClient.getClientId();
                cliengroupID = oldClient.getParent().getOauthAppGroupId();

                // The DC details come from the deleted client's own list rather than a lookup. An
                // empty or null list leaves dcd null, so no remote call is made.
                List<OAuthDcDetails> dcdetList = oldClient.getOAuthDcDetailsList();
                if(dcdetList != null && dcdetList.size()>0){
                    dcd = new OAuthDcDetails[dcdetList.size()];
                    dcd = dcdetList.toArray(dcd);
                }

            }


            if(dcd != null) {
                // oauthClient is null on delete and oldClient is null on create, so
                // OAuthDCHandling must tell the cases apart from the operation type.
                OAuthDCHandling.handleOAuthClient(dcd, clienID, cliengroupID, oauthClient, oldClient, handlerInfo.getOperationType());
            }

        } catch (Exception e) {

            LOGGER.log(Level.SEVERE, "Exception while syncing client to Dc ", e);

        }
    }

    public static Row syncOAuthDeviceTokenChanges(HandlerInfo handlerInfo){
        // Returns the row it was given unchanged in every case, including when the sync fails, so
        // the caller's write goes ahead.
        Row row = handlerInfo.getRow();
        try {
            AccountsDataObject.IAMOAuthDeviceToken deviceToken = new AccountsDataObject.IAMOAuthDeviceToken(row);
            String code = deviceToken.getVerificationCode();
            // The verification code determines which DC location issued it.
            SystemResourceProto.DCLocation codeLocation = OAuth2Util.getDeviceCodeDCLocation(code);
            // The locations are compared by reference. When the code belongs to a different DC,
            // the device token is marked with the cross-DC verification status there.
            if(codeLocation!=DCLUtil.getPresentLocation()){
                DataObject dO = handlerInfo.getDataObject();
                Row oauthclientRow = dO.getRow(OAuthResource.RESOURCE.OAUTHCLIENT.sqlname(), row);
                AccountsDataObject.IAMOAuthClient oauthClient = new AccountsDataObject.IAMOAuthClient(oauthclientRow);
                // The update goes to the client's primary DC, together with the device token and
                // the user's ZID.
                OAuthDCHandling.handleDeviceTokenChanges(deviceToken.getDeviceToken(),AccountsInternalConst.DeviceVerificationStatus.CROSSDC.getDeviceVerificationStatus(),deviceToken.getUserZid(),oauthClient.getPrimaryDc());
            }
        }catch (Exception e){
            // Failures are logged at WARNING rather than SEVERE and do not stop the row from being
            // returned.
            LOGGER.log(Level.WARNING,"Exception while syncing the verification code to other dc ",e);
        }
        return row;
    }
    
    public static void handelUnifiedSecret(OAuthDcDetails[] dcDetails, String appgroup, String clientId, String clientSecret, String propValue) {
		// Builds a one-key JSON body and sends it as a PUT of the CLIENT detail to each remote DC
		// in dcDetails.
		try {
			JSONObject json = new JSONObject();;
			// The match is case-insensitive. For example, "TRUE" sends clientSecret, while
			// "false", null or any other value sends an empty string, which clears the unified
			// secret remotely.
			if ("true".equalsIgnoreCase(propValue)) {
				// The key is the lowercased name of the CLIENT_SECRET field, so the remote side
				// receives the secret under that key.
				json.put(OAuthResource.RESOURCE.OAUTHCLIENT.CLIENT_SECRET.name().toLowerCase(), clientSecret);
			}
			else {
				json.put(OAuthResource.RESOURCE.OAUTHCLIENT.CLIENT_SECRET.name().toLowerCase(), "");
			}
			OAuthDCHandling.handleRemteDc(dcDetails, clientId, appgroup, json, Transferer.Method.PUT, DetailType.CLIENT);
		} catch (JSONException | IOException e) {
			LOGGER.log(Level.SEVERE, "Exception while cross dc client secret sync ", e);
		}
	}
}
