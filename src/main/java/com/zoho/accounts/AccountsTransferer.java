/*
 * Sends Accounts REST calls through the base HTTP transferer, with two steps first. While the
 * "Accounts" metadata is not loaded, it builds the server URL from system properties and registers
 * it. When a servlet request is current, it adds the caller's IP as headers.
 */
package com.zoho.accounts;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.google.protobuf.Message;
import com.zoho.resource.HTTPTransfererImpl;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AccountsTransferer extends HTTPTransfererImpl {

	private static final Logger LOGGER = Logger.getLogger(AccountsTransferer.class.getName());

	@Override
	public RESTRepresentation transfer(URI uri, Transferer.Method httpMethod, Message representation) throws ResourceException {
		try {
			// This check runs on every call until the metadata loads. If the internal server
			// property is missing, nothing is set up and the call still goes ahead.
			if (!ResourceMetaDataUtil.isLoaded("Accounts")) {
				String internalServer = System.getProperty("com.adventnet.iam.internal.server");
				if (internalServer != null) {
					String restContext = IAMProxy.getProperty("accounts.resource.context", "accounts/resource");
					// A slash is added only when needed, so a server of "srv" or "srv/" both give
					// "srv/accounts/resource".
					String restServer = internalServer + (internalServer.endsWith("/") ? "" : "/") + restContext;
					System.setProperty("com.zoho.resource.accounts.server", restServer);
					RESTProperties.init("accounts", restServer);
					LOGGER.log(Level.INFO, "@@@Accounts Resource context initialized properly :: {0}", restServer);
				}
			}

			HttpServletRequest request = IAMUtil.getCurrentRequest();
			// Outside a request thread there is no current request, and the IP headers are left
			// off.
			if (request != null) {
				String remoteIP = IAMProxy.getInstance().getRemoteIPAddr(request);
				uri.addHeader("X-Forwarded-For", remoteIP);
				uri.addHeader("REMOTE_USER_IP", remoteIP);
			}

			return super.transfer(uri, httpMethod, representation);
		} catch (Exception ex) {
			LOGGER.log(Level.FINE, null, ex);
			// A ResourceException is rethrown as it is, so its own error code survives. Any other
			// exception is wrapped with code Z101.
			if (ex instanceof ResourceException) {
				throw (ResourceException) ex;
			}
			throw new ResourceException(ResourceException.ResourceErrorCode.Z101, ex);
		}
	}
}
