/*
 * Handles REST requests that set up an organization's SAML single sign-on. create validates and
 * stores the identity provider's login, logout and password URLs, signing certificate, algorithm
 * and name mapping. update switches SAML on or off while keeping the stored settings, and
 * deleteAll removes the configuration. fetchAll parses an uploaded metadata XML into suggested
 * field values and stores nothing. Each write method reads the current request and user from
 * IAMUtil, persists through Util.ORGAPI, puts a status code and localized message on the URI's
 * REST representation, maps failures to ICRESTException and clears the current user cache in a
 * finally block.
 */
package com.zoho.accounts.webclient.handlers.org;

import static com.zoho.accounts.internal.IAMStatusCode.StatusCode.ACCESS_DENIED;
import static com.zoho.accounts.internal.IAMStatusCode.StatusCode.GENERAL_ERROR;
import static com.zoho.accounts.internal.IAMStatusCode.StatusCode.INVALID_INPUT;
import static com.zoho.accounts.internal.IAMStatusCode.StatusCode.INVALID_SAML_CERTIFICATE;
import static com.zoho.accounts.internal.IAMStatusCode.StatusCode.INVALID_SAML_METADATA;
import static com.zoho.accounts.internal.IAMStatusCode.StatusCode.SAML_CONFIGUREATION_DELETED;
import static com.zoho.accounts.internal.IAMStatusCode.StatusCode.SAML_CONFIGURATION_SUCESS;
import static com.zoho.accounts.internal.IAMStatusCode.StatusCode.SAML_DISABLED;
import static com.zoho.accounts.internal.IAMStatusCode.StatusCode.SAML_ENABLED;
import static com.zoho.accounts.internal.IAMStatusCode.StatusCode.SAML_NO_SUCH_ORG;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.saml.SAMLEngine;
import com.adventnet.iam.security.UploadedFileItem;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OrgSAMLResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(OrgSAMLResource.class.getName());

	/**
	 * Saves the full SAML setup for the caller's org. The admin check sits before the try, so its
	 * exception skips both the generic error mapping and the cache clearing in the finally block.
	 * update and deleteAll have no such check of their own; there, an ACL01 IAMException from the
	 * API becomes ACCESS_DENIED.
	 */
	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest req = IAMUtil.getCurrentRequest();
		User user = IAMUtil.getCurrentUser();
		if (!user.isOrgAdmin()) {
			throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION).setCustomErrorCode(ACCESS_DENIED.getCode())
			.setCustomErrorMessage(ACCESS_DENIED.getMessage())
			.addCustomData("localized_message", Util.getI18NMsg(req, "IAM.SAML.ERROR.UNAUTHORIZED.ACCESS"));
		}
		try {
			String samlLoginURL = (String) resourceObject.get("login_url");
			String samlLogoutURL = (String) resourceObject.get("logout_url");
			// A missing enable_saml_logout flag defaults to false, so a logout URL is only
			// required when the caller explicitly turns SAML logout on.
			boolean isSamlLogoutEnabled = Boolean.valueOf(
					com.zoho.accounts.internal.util.Util.getBoolean(resourceObject.get("enable_saml_logout"), false));
			String changePasswordURL = (String) resourceObject.get("password_url");
			String servicename = (String) resourceObject.get("service");
			String algorithm = (String) resourceObject.get("algorithm");
			// Any algorithm that Util.isValid rejects, including an absent one, is replaced by
			// "RSA" before saving.
			if (!Util.isValid(algorithm)) {
				algorithm = "RSA";
			}
			String publicKey = (String) resourceObject.get("publickey");
			if (Util.isValid(publicKey)) {
				// Assumes the pasted text, once trimmed, begins with the BEGIN marker and ends with
				// the END marker. The fixed-length cuts throw on a shorter string and drop real
				// content when the text has extra text around the markers. Every whitespace
				// run inside the body becomes a newline, so a pasted single-line or
				// space-separated key is reflowed before the markers are put back on.
				publicKey = publicKey.trim();
				// The BEGIN marker is 27 characters and the END marker is 25, so a trimmed
				// 100-character paste keeps substring(27, 75), the 48 characters between them.
				String publicKeySub = publicKey.substring("-----BEGIN CERTIFICATE-----".length(),
						publicKey.length() - "-----END CERTIFICATE-----".length());
				// The pattern matches single characters, so a Windows line break "\r\n" turns into
				// two newlines, and "MIIB AbC" becomes "MIIB\nAbC".
				publicKeySub = publicKeySub.replaceAll("\\s", "\n");
				// The body is reattached with no separator of its own, so the newlines next to the
				// markers come only from whitespace that was already at the body's edges.
				publicKey = new StringBuffer("-----BEGIN CERTIFICATE-----").append(publicKeySub)
						.append("-----END CERTIFICATE-----").toString();
			} else {
				// A pasted key takes precedence; the uploaded file under publickey_upload is read
				// only when publickey is absent or invalid.
				FileInputStream fis = null;
				try {
					UploadedFileItem file = (UploadedFileItem) resourceObject.get("publickey_upload");
					fis = new FileInputStream(file.getUploadedFile());
					publicKey = "";
					int content;
					// Reads one byte at a time and casts each to a char, so the file is treated as
					// single-byte text and every byte adds one character.
					while ((content = fis.read()) != -1) {
						publicKey += (char) content;
					}
				} catch (IOException e) {
					// A read failure is reported as an invalid certificate rather than a general
					// error, so the client sees a certificate-specific message.
					LOGGER.log(Level.WARNING, "@@@@Invalid saml certificate", e);
					throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
					.setCustomErrorCode(INVALID_SAML_CERTIFICATE.getCode())
					.setCustomErrorMessage(INVALID_SAML_CERTIFICATE.getMessage())
					.addCustomData("localized_message", Util.getI18NMsg(req, "IAM.SAML.ERROR.INVALID.CERTIFICATE"));

				} finally {
					// If close itself throws an IOException, it escapes this inner try and reaches
					// the outer catch, which reports GENERAL_ERROR.
					if (fis != null) {
						fis.close();
					}
				}
			}
			// The existing configuration is looked up by getZaid, while the writes below use
			// getZOID.
			AccountsProto.Account.AuthDomain.Saml saml = Util.ORGAPI.getSaml(user.getZaid(), "saml");

			// With no stored configuration, a new setup starts enabled and domainless with no
			// issuer. Otherwise the stored values are carried over, so resubmitting the form does
			// not change them.
			boolean isSamlEnabled = (saml != null ? saml.getIsSamlEnabled() : true);
			boolean isDomainless = (saml != null ? saml.getIsDomainless() : true);
			String issuer = (saml != null ? saml.getIssuer() : null);
			boolean enablesamljit = com.zoho.accounts.internal.util.Util
					.getBoolean(resourceObject.get("enable_saml_jit"), false);
			// This check runs after certificate handling, so a bad certificate is reported before
			// a missing login URL.
			if (!Util.isValid(samlLoginURL)) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE)
				.setCustomErrorCode(INVALID_INPUT.getCode())
				.setCustomErrorMessage(INVALID_INPUT.getMessage())
				.setErrorColumn("login_url")
				.addCustomData("localized_message", Util.getI18NMsg(req, "IAM.SAML.ERROR.INCORRECT.LOGIN.URL"));
			}

			if (isSamlLogoutEnabled && !Util.isValid(samlLogoutURL)) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE)
				.setCustomErrorCode(INVALID_INPUT.getCode())
				.setCustomErrorMessage(INVALID_INPUT.getMessage())
				.setErrorColumn("logout_url")
				.addCustomData("localized_message", Util.getI18NMsg(req, "IAM.SAML.ERROR.INCORRECT.LOGOUT.URL"));
			}

			String firstname = (String) resourceObject.get("first_name");
			String lastname = (String) resourceObject.get("last_name");
			String displayname = (String) resourceObject.get("display_name");

			// org.json stores nothing for a null value, so name fields the request leaves out are
			// simply absent from this mapping.
			JSONObject json = new JSONObject();
			json.put("first_name", firstname);
			json.put("last_name", lastname);
			json.put("display_name", displayname);
			// The && short-circuits: if the SAML update returns false, the JIT policy is not
			// written. If the SAML update succeeds but the policy write returns false, the error
			// below is raised even though the SAML settings are already stored. The policy value
			// is the string "true" or "false".
			if (Util.ORGAPI.updateOrgSAMLAuth(user.getZOID(), "saml", samlLoginURL, samlLogoutURL,
					changePasswordURL, publicKey, algorithm, isSamlLogoutEnabled, isSamlEnabled, isDomainless,
					servicename, issuer, json)
					&& Util.ORGAPI.updateOrgPolicy(user.getZOID(),
							OrgPolicy.Policy.AUTO_PROVISION_SAML_USERS.getName(), String.valueOf(enablesamljit))) {

				restURI.getRESTRepresentation()
				.addCustomProperty("code", SAML_CONFIGURATION_SUCESS.getCode())
				.setMessage(SAML_CONFIGURATION_SUCESS.getMessage())
				.addCustomProperty("localized_message", Util.getI18NMsg(req, "IAM.SAML.SUCCESS.CONFIGURATION"));
			} else {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
				.setCustomErrorCode(GENERAL_ERROR.getCode())
				.setCustomErrorMessage(GENERAL_ERROR.getMessage())
				.addCustomData("localized_message", Util.getI18NMsg(req, "IAM.SAML.ERROR.PROCESS.FAILED"));
			}

			return new WriteResourceObject(restURI);
		} catch (ICRESTException e1) {
			// Rethrown unchanged so the specific validation errors built above are not turned into
			// GENERAL_ERROR by the catch below.
			throw e1;
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "@@@@Error while Saml Configuration", ex);
			// O101 maps to SAML_NO_SUCH_ORG, Z105 to INVALID_SAML_CERTIFICATE and ACL01 to
			// ACCESS_DENIED. Any other IAM code is passed through with its own code and
			// description.
			if (ex instanceof IAMException) {
				if (((IAMException) ex).getErrorCodeObj() == IAMErrorCode.O101) {
					throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
					.setCustomErrorCode(SAML_NO_SUCH_ORG.getCode())
					.setCustomErrorMessage(SAML_NO_SUCH_ORG.getMessage())
					.addCustomData("localized_message", Util.getI18NMsg(req, "IAM.ORG.ERROR.NOT.EXIST.DESC"));
				} else if (((IAMException) ex).getErrorCodeObj() == IAMErrorCode.Z105) {
					// This message is localized through I18NUtil without the request, unlike the
					// other branches.
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE)
					.setCustomErrorCode(INVALID_SAML_CERTIFICATE.getCode())
					.setCustomErrorMessage(INVALID_SAML_CERTIFICATE.getMessage())
					.addCustomData("localized_message", I18NUtil.getMessage("IAM.SAML.ERROR.INVALID.CERTIFICATE"));
				} else if (((IAMException) ex).getErrorCodeObj() == IAMErrorCode.ACL01) {
					throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(ACCESS_DENIED.getCode())
					.setCustomErrorMessage(ACCESS_DENIED.getMessage())
					.addCustomData("localized_message", Util.getI18NMsg(req, "IAM.SAML.ERROR.UNAUTHORIZED.ACCESS"));
				}
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
				.setCustomErrorCode(((IAMException) ex).getErrorCode())
				.setCustomErrorMessage(((IAMException) ex).getErrorDescription())
				.addCustomData("localized_message", Util.getI18NMsg(req, "IAM.SAML.ERROR.PROCESS.FAILED"));
			}
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
			.setCustomErrorCode(GENERAL_ERROR.getCode())
			.setCustomErrorMessage(GENERAL_ERROR.getMessage())
			.addCustomData("localized_message", Util.getI18NMsg(req, "IAM.SAML.ERROR.PROCESS.FAILED"));
		} finally {
			// Runs on success and on every failure raised inside the try, so later reads in the
			// same request see the updated org.
			TicketManager.clearCurrentUserCache();
		}
	}

	/**
	 * A missing saml_status defaults to true, so a request without the flag enables SAML.
	 */
	@Override
	public WriteResourceObject update(ICRESTUri uri, String identifier, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest req = IAMUtil.getCurrentRequest();

		try {
			boolean isSamlEnabled = com.zoho.accounts.internal.util.Util.getBoolean(resourceObject.get("saml_status"),
					true);
			User user = IAMUtil.getCurrentUser();
			// The org is read fresh, and its current URLs, key, algorithm and logout flag are
			// written back unchanged through the shorter updateOrgSAMLAuth overload. Only the
			// enabled flag takes the new value.
			Org org = Util.ORGAPI.getOrg(user.getZOID());
			if (!Util.ORGAPI.updateOrgSAMLAuth(user.getZOID(), org.getSamlLoginURL(), org.getSamlLogoutURL(),
					org.getChangePasswordURL(), org.getPublicKey(), org.getAlgorithm(), org.getIsSamlLogoutEnabled(),
					isSamlEnabled)) {

				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
				.setCustomErrorCode(GENERAL_ERROR.getCode())
				.setCustomErrorMessage(GENERAL_ERROR.getMessage())
				.addCustomData("localized_message", Util.getI18NMsg(req, "IAM.ERROR.GENERAL"));
			}
			// The response code tells the client which way the switch went: SAML_ENABLED or
			// SAML_DISABLED.
			if (isSamlEnabled) {
				uri.getRESTRepresentation()
				.addCustomProperty("code", SAML_ENABLED.getCode())
				.setMessage(SAML_ENABLED.getMessage())
				.addCustomProperty("localized_message", Util.getI18NMsg(req, "IAM.SAML.SUCCESS.ENABLED"));
			} else {
				uri.getRESTRepresentation()
				.addCustomProperty("code", SAML_DISABLED.getCode())
				.setMessage(SAML_DISABLED.getMessage())
				.addCustomProperty("localized_message", Util.getI18NMsg(req, "IAM.SAML.SUCCESS.DISABLED"));
			}
			return new WriteResourceObject(uri);
		} catch (ICRESTException e1) {
			throw e1;
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "@@@@Error while changing saml status ", ex);
			if (ex instanceof IAMException) {
				// Only ACL01 gets a dedicated mapping here. Other IAM codes pass through with the
				// generic localized message.
				if (((IAMException) ex).getErrorCodeObj() == IAMErrorCode.ACL01) {
					throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
					.setCustomErrorCode(ACCESS_DENIED.getCode())
					.setCustomErrorMessage(ACCESS_DENIED.getMessage())
					.addCustomData("localized_message", Util.getI18NMsg(req, "IAM.SAML.ERROR.UNAUTHORIZED.ACCESS"));
				}
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
				.setCustomErrorCode(((IAMException) ex).getErrorCode())
				.setCustomErrorMessage(((IAMException) ex).getErrorDescription())
				.addCustomData("localized_message", Util.getI18NMsg(req, "IAM.ERROR.GENERAL"));
			}

			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
			.setCustomErrorCode(GENERAL_ERROR.getCode())
			.setCustomErrorMessage(GENERAL_ERROR.getMessage())
			.addCustomData("localized_message", Util.getI18NMsg(req, "IAM.ERROR.GENERAL"));
		} finally {
			TicketManager.clearCurrentUserCache();
		}
	}

	/**
	 * Either returns true or throws, so a caller never receives false from this method.
	 */
	public boolean deleteAll(ICRESTUri uri) throws ICRESTException {
		HttpServletRequest req = IAMUtil.getCurrentRequest();
		try {
			// The org is taken from the current user, so no identifier in the URI decides which
			// configuration is deleted.
			if (Util.ORGAPI.deleteOrgSAMLAuth(IAMUtil.getCurrentUser().getZOID())) {
				uri.getRESTRepresentation()
				.addCustomProperty("code", SAML_CONFIGUREATION_DELETED.getCode())
				.setMessage(SAML_CONFIGUREATION_DELETED.getMessage())
				.addCustomProperty("localized_message", Util.getI18NMsg(req, "IAM.SAML.SUCCESS.DELETE"));
				return true;
			}
			// Reached when the delete call returns false. This ICRESTException is then rethrown
			// unchanged by the first catch.
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
			.setCustomErrorCode(GENERAL_ERROR.getCode())
			.setCustomErrorMessage(GENERAL_ERROR.getMessage())
			.addCustomData("localized_message", Util.getI18NMsg(req, "IAM.ERROR.GENERAL"));
		} catch (ICRESTException e1) {
			throw e1;
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "@@@@Error while deleting saml", ex);
			if (ex instanceof IAMException) {
				if (((IAMException) ex).getErrorCodeObj() == IAMErrorCode.ACL01) {
					throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
					.setCustomErrorCode(ACCESS_DENIED.getCode())
					.setCustomErrorMessage(ACCESS_DENIED.getMessage())
					.addCustomData("localized_message", Util.getI18NMsg(req, "IAM.SAML.ERROR.UNAUTHORIZED.ACCESS"));
				}

				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
				.setCustomErrorCode(((IAMException) ex).getErrorCode())
				.setCustomErrorMessage(((IAMException) ex).getErrorDescription())
				.addCustomData("localized_message", Util.getI18NMsg(req, "IAM.ERROR.GENERAL"));
			}

			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
			.setCustomErrorCode(GENERAL_ERROR.getCode())
			.setCustomErrorMessage(GENERAL_ERROR.getMessage())
			.addCustomData("localized_message", Util.getI18NMsg(req, "IAM.ERROR.GENERAL"));
		} finally {
			TicketManager.clearCurrentUserCache();
		}
	}


	/**
	 * Parses uploaded IdP metadata into a single resource holding public_key, logout_url and
	 * login_url where found. Nothing is persisted, and no user cache is cleared.
	 */
	public List<ResourceObject> fetchAll(ICRESTUri uri) throws ICRESTException {
		HttpServletRequest req = IAMUtil.getCurrentRequest();
		
		// A request with no uploaded file, or one that SAMLEngine cannot turn into a Document,
		// falls through to INVALID_SAML_METADATA at the end.
		InputStream inputStream = Util.getUploadedFile(req);
		if(inputStream != null) {
			Document samlMetaDoc = SAMLEngine.getAsDocument(inputStream);
			if(samlMetaDoc != null) {
				JSONObject samlDetails = new JSONObject();
				// Get the certificate from the metadata
				NodeList certNodeList = samlMetaDoc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate");
				if(certNodeList != null && certNodeList.getLength() > 0) {
					// The markers are separated from the body by spaces. This matches the
					// pasted-key path in create, which turns each space into a newline when this
					// value is submitted back.
					StringBuilder builder = new StringBuilder("-----BEGIN CERTIFICATE-----")
							.append(" ")
							.append(certNodeList.item(0).getTextContent())
							.append(" ")
							.append("-----END CERTIFICATE-----");
					samlDetails.put("public_key", builder.toString());
				}
				
				// Get the single logout service url
				NodeList logoutNodeList = samlMetaDoc.getElementsByTagNameNS("*", "SingleLogoutService");
				if(logoutNodeList != null && logoutNodeList.getLength() > 0) {
					// Each matching element overwrites logout_url, so the last HTTP-Redirect
					// endpoint in the document wins. If none matches, the key is absent.
					for(int i = 0; i < logoutNodeList.getLength(); i++) {
						NamedNodeMap logoutNodeMap = logoutNodeList.item(i).getAttributes();
						Node bindingNode = logoutNodeMap.getNamedItem("Binding");
						Node locationNode = logoutNodeMap.getNamedItem("Location");
						// An element that lacks a Binding or Location attribute is skipped instead
						// of failing.
						if(bindingNode != null && locationNode != null && bindingNode.getNodeValue().equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")){
							samlDetails.put("logout_url", locationNode.getNodeValue());
						}
					}
				}
				
				// Get the single sign-on service url
				NodeList loginNodeList = samlMetaDoc.getElementsByTagNameNS("*", "SingleSignOnService");
				// Only HTTP-POST sign-on endpoints count, and the last one found wins. Metadata
				// with only a redirect binding yields no login_url.
				if(loginNodeList != null && loginNodeList.getLength() > 0) {
					for(int i = 0; i < loginNodeList.getLength(); i++) {
						NamedNodeMap logoutNodeMap = loginNodeList.item(i).getAttributes();
						Node bindingNode = logoutNodeMap.getNamedItem("Binding");
						Node locationNode = logoutNodeMap.getNamedItem("Location");
						if(bindingNode != null && locationNode != null && bindingNode.getNodeValue().equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")){
							samlDetails.put("login_url", locationNode.getNodeValue());
						}
					}
				}

				// The list always has exactly one element, even when none of the three keys was
				// found.
				List<ResourceObject> objList = new ArrayList<>();
				objList.add(new DefaultResourceObject(samlDetails));
				return objList;
			}
		}
		// Reached when no file was uploaded or the metadata could not be parsed. A parsed document
		// with no recognizable elements still returns the empty object above.
		throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE)
		.setCustomErrorCode(INVALID_SAML_METADATA.getCode())
		.setCustomErrorMessage(INVALID_SAML_METADATA.getMessage())
		.addCustomData("localized_message", I18NUtil.getMessage("IAM.SAML.ERROR.INVALID.METADATA"));
	}

}
