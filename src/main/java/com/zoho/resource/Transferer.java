package com.zoho.resource;

import com.google.protobuf.Message;

/**
 * Moves a resource representation to or from where the resource lives (the database, a cache, a
 * remote REST server) for a URI and an HTTP method.
 */
public interface Transferer {

	enum Method {
		GET, POST, PUT, DELETE, HEAD;

		/** POST, PUT and DELETE change the stored resources. */
		public boolean isWritable() {
			// GET and HEAD only read the stored resources.
			return this == POST || this == PUT || this == DELETE;
		}
	}

	/**
	 * A failure can come back inside the representation rather than thrown; URI.doTransfer checks
	 * for that.
	 */
	RESTRepresentation transfer(URI uri, Method httpMethod, Message representation) throws ResourceException;

	/** A transferer in front of a cache: GETs it can answer, and clearance after writes. */
	interface CacheTransferer extends Transferer {

		RESTRepresentation doGET(URI uri, Message representation) throws ResourceException;

		void handleClearance(URI uri) throws Exception;
	}
}
