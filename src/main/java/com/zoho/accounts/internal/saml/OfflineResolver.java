package com.zoho.accounts.internal.saml;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;

/**
 * Resolver added to a signature's references so that none of them is fetched over the network: it
 * takes every URI that is not a same-document reference ("" or "#id") and refuses it, and leaves
 * same-document references to the library's own resolver.
 */
public class OfflineResolver extends ResourceResolverSpi {

	@Override
	public boolean engineCanResolveURI(ResourceResolverContext context) {
		String uri = context.uriToResolve;
		// An empty URI or one starting with "#" returns false, so the library's same-document
		// resolver handles it. Every other URI is claimed here.
		return uri != null && !uri.isEmpty() && !uri.startsWith("#");
	}

	@Override
	public XMLSignatureInput engineResolveURI(ResourceResolverContext context) throws ResourceResolverException {
		// This always fails, so a claimed URI is never fetched. The exception carries both the URI
		// and the base URI for its message.
		throw new ResourceResolverException("utils.resolver.noClass", new Object[] { context.uriToResolve, context.baseUri }, context.uriToResolve, context.baseUri);
	}
}
