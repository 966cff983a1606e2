/*
 * Exposes the OAuth clients of one portal account as a REST resource, with the account id taken
 * from the URI's root resource identifier. Reads return filtered resource objects built from
 * OAuthClient messages. Create returns the new client's id and secret. Update requires at least
 * one redirect URI. Delete reports failure through the representation message. Single clients are
 * located by first resolving the client id to its app group. No state is shared between calls
 * apart from the logger.
 */
package com.zoho.accounts.webclient.handlers.portal;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthClientType;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class ClientsResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(ClientsResource.class.getName());

	@Override
	public List<ResourceObject> fetchAll(ICRESTUri restURI) throws ICRESTException {

		try {

			// The root identifier is cast to String, so the URI must carry the account id as a
			// string.
			String zaid = (String) restURI.getRootResourceIdentifier();
			ArrayList<ResourceObject> list = new ArrayList<ResourceObject>();

			List<OAuthClient> oauthClients = OAuth2Util.getAllPortalUserOAuthClients(zaid);

			// A null lookup result is passed on as null rather than as an empty list.
			if (oauthClients == null) {

				return null;
			}

			for (OAuthClient client : oauthClients) {
				// Each client message is reduced to the requested fields and includes and keyed by
				// the resource metadata identifier.
				list.add(DefaultResourceObject.getInstatnceFromMessage(client).filterResource(restURI.getFields(),
						restURI.getIncludes(), restURI.getRMD().getIdentifier()));
			}

			return list;

		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error occured while fetching all the clients", e);
		}
		return null;

	}

	@Override
	public ResourceObject fetch(ICRESTUri restURI, String identifer) throws ICRESTException {

		// An invalid identifier skips the lookup and yields null.
		if (Util.isValid(identifer)) {
			try {

				// The client id is resolved to its app group before the client itself can be
				// fetched.
				OAuthClient client = Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(identifer),
						identifer, false);
				return DefaultResourceObject.getInstatnceFromMessage(client).filterResource(restURI.getFields(),
						restURI.getIncludes(), identifer);

			} catch (IAMException e) {
				LOGGER.log(Level.WARNING, "Error occured while fetching  the client", e);
			}
		}
		return null;

	}

	@Override
	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {

		String zaid = null;
		User user = IAMUtil.getCurrentUser();
		// The ZUID is turned into a string by concatenation, because the portal API takes the
		// admin id as a String.
		String adminZuid = user.getZUID() + "";

		try {
			// Client portal users may add clients only when this is the client server. Otherwise
			// INVALID_USER is thrown and passed through unwrapped by the first catch.
			if (user.isClientPortalUser() && !ClientPortalUtil.isClientServer()) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_USER);
			}

			zaid = (String) restURI.getRootResourceIdentifier();

			String clientName = (String) resourceObject.get("client_name");
			String homePageUrl = (String) resourceObject.get("home_page_url");
			String clientType = (String) resourceObject.get("client_type");

			JSONArray clientRedirectURL = (JSONArray) resourceObject.get("client_redirect_uri");
			JSONArray clientScopes = (JSONArray) resourceObject.get("scopes");
			JSONArray clientJsDomains = (JSONArray) resourceObject.get("jsdomains");

			// The JSON arrays are converted to String arrays, which the add call expects.
			String[] redirectURL = Util.jsonArrayToStrArray(clientRedirectURL);
			String[] scopes = Util.jsonArrayToStrArray(clientScopes);
			String[] jsDomains = Util.jsonArrayToStrArray(clientJsDomains);

			// The type defaults to EXTERNA_USER. An exact, case-sensitive "JS" maps to
			// EXTERNAL_CLIENTOAUTH and "Mobile" maps to EXTERNA_MOBILE, so a value like "js" keeps
			// the default.
			int clientTypeInt = OAuthClientType.EXTERNA_USER.getType();

			if (clientType != null && "JS".equals(clientType)) {
				clientTypeInt = OAuthClientType.EXTERNAL_CLIENTOAUTH.getType();
			} else if (clientType != null && "Mobile".equals(clientType)) {
				clientTypeInt = OAuthClientType.EXTERNA_MOBILE.getType();
			}

			VOMap<String> map = Util.clientPortalAPI.addNewOAuthClient(zaid, adminZuid, clientName, null, homePageUrl,
					redirectURL, scopes, jsDomains, clientTypeInt);

			// The generated client id is both the written resource's identifier and a custom
			// property, and the secret is returned alongside it.
			WriteResourceObject wro = new WriteResourceObject(restURI, map.get("client_id"));
			wro.addCustomProperty("client_id", map.get("client_id"));
			wro.addCustomProperty("client_secret", map.get("client_secret"));

			return wro;

		} catch (ICRESTException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error occured while adding the client", e);
			// Unexpected failures are wrapped as GENERAL_ERROR so the caller sees a REST error
			// rather than null.
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR, e);
		}
	}

	@Override
	public WriteResourceObject update(ICRESTUri uri, String identifier, ResourceObject resourceObject)
			throws ICRESTException {

		try {

			String clientId = identifier;

			String appGroupId = OAuth2Util.getOAuthGroupForClientID(clientId);

			String clientName = (String) resourceObject.get("client_name");
			String homePageUrl = (String) resourceObject.get("home_page_url");

			JSONArray clientRedirectURL = (JSONArray) resourceObject.get("client_redirect_uri");
			JSONArray clientScopes = (JSONArray) resourceObject.get("scopes");
			JSONArray clientJsDomains = (JSONArray) resourceObject.get("jsdomains");

			// A missing or empty redirect URI list is rejected. Name, home page, scopes and
			// domains may be null and are passed on unchecked.
			if (clientRedirectURL == null || clientRedirectURL.length() == 0) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE, "client_redirect_uri");
			}

			// Unlike create, the JSON arrays are passed unconverted, together with the URI and the
			// whole resource object.
			boolean isUpdated = OAuth2Util.updateOAuthClient(clientId, appGroupId, clientName, homePageUrl,
					clientRedirectURL, clientScopes, clientJsDomains, uri, resourceObject);

			// A false result from the update becomes null, with no error raised.
			if (!isUpdated) {
				return null;
			}

			return new WriteResourceObject(uri, clientId).setResourceObject(resourceObject);

		} catch (ICRESTException e) {
			throw e;
		} catch (Exception e) {
			// Unlike create, unexpected failures here are logged and the method returns null
			// rather than throwing.
			LOGGER.log(Level.WARNING, "Oauth exception", e);
		}
		return null;
	}

	@Override
	public boolean delete(ICRESTUri uri, String identifier) throws ICRESTException {
		try {

			String clientId = identifier;

			// An invalid id returns false early, without setting the failure message below.
			if (!Util.isValid(clientId)) {
				return false;
			}
			boolean isDeleted = OAuth2Util.deleteOAuthClient(clientId);
			if (isDeleted) {
				return true;
			}
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Error while deleting the client", ex);
		}

		// Reached when the deletion reports false or throws, so the caller gets an explanatory
		// message.
		uri.getRESTRepresentation().setMessage("Client is not deleted");
		return false;
	}

}
