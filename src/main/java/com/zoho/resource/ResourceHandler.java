package com.zoho.resource;

/**
 * A handler that serves a resource type in its own code instead of the storage: it is named by
 * {@code custom.handler.<resourcetype>=<class>} in the REST properties and called by the storage transferer.
 */
public interface ResourceHandler extends Transferer {
}
