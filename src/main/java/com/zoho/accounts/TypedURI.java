/*
 * Narrows the resource library's generic URI to one resource type. The subclass passes itself as U
 * and its message as M, so reads come back as M and builder calls return U without casts at the
 * call site. messageClass, fixed at construction, checks each read result and gives GETS a
 * properly typed M array. newInstance reflectively calls the subclass's String constructor, so
 * every subclass needs one.
 */
package com.zoho.accounts;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.List;

import com.google.protobuf.Message;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Criteria;
import com.zoho.resource.QueryString;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;
import com.zoho.resource.util.RESTConstants;

/**
 * The URI of one resource type of the data model (the XxxURI classes of Accounts, AppResource, ...):
 * GET and GETS answer that resource's message, and the builder methods keep the URI's own type.
 */
public abstract class TypedURI<U extends TypedURI<U, M>, M extends Message> extends URI {

	/**
	 * Needed at run time because generics are erased: it performs the cast in GET and the array
	 * creation in GETS.
	 */
	private final Class<M> messageClass;

	protected TypedURI(String restContext, String path, Class<M> messageClass) {
		super(restContext, path);
		this.messageClass = messageClass;
	}

	@SuppressWarnings("unchecked")
	private U self() {
		// Sound only while every subclass passes itself as U, as the SystemResource URI classes
		// do.
		return (U) this;
	}

	@Override
	@SuppressWarnings("unchecked")
	public QueryString<U> getQueryString() {
		return (QueryString<U>) super.getQueryString();
	}

	@Override
	public M GET() throws ResourceException {
		// Class.cast throws ClassCastException for a message of another type and lets null
		// through.
		return messageClass.cast(super.GET());
	}

	@Override
	@SuppressWarnings("unchecked")
	public M[] GETS() throws ResourceException {
		Message[] all = super.GETS();
		// Generic code cannot write new M[], so the array is built from messageClass; arraycopy
		// throws ArrayStoreException for any element that is not an M.
		M[] typed = (M[]) Array.newInstance(messageClass, all.length);
		System.arraycopy(all, 0, typed, 0, all.length);
		return typed;
	}

	@Override
	@SuppressWarnings("unchecked")
	public M[] next() throws ResourceException {
		// Null when hasNext is false; otherwise the result of another GETS.
		return hasNext() ? GETS() : null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public U POST(Message message) throws ResourceException {
		return (U) super.POST(message);
	}

	@Override
	@SuppressWarnings("unchecked")
	public U POST(Message[] messages) throws ResourceException {
		return (U) super.POST(messages);
	}

	/** The typed URIs have a constructor taking the path. */
	@Override
	protected URI newInstance(String path) {
		try {
			// Static nested URI classes take only the path, so a one-String constructor matches;
			// setAccessible reaches the package-private ones.
			Constructor<?> c = getClass().getDeclaredConstructor(String.class);
			c.setAccessible(true);
			return (URI) c.newInstance(path);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(getClass().getName() + " has no path constructor", e);
		}
	}

	@Override
	public U setSubResources(List<String> subResources) {
		// Each builder delegates to the superclass and then returns self, so a chain keeps the
		// subclass type through to GET.
		super.setSubResources(subResources);
		return self();
	}

	@Override
	public U addSubResource(String resource) {
		super.addSubResource(resource);
		return self();
	}

	@Override
	public U addSubResource(String resource, Criteria criteria) {
		super.addSubResource(resource, criteria);
		return self();
	}

	@Override
	public U addHeader(String name, String value) {
		super.addHeader(name, value);
		return self();
	}

	@Override
	public U addHeader(RESTConstants.HTTPHeader header, String value) {
		super.addHeader(header, value);
		return self();
	}

	@Override
	public U addAttribute(String name, Object value) {
		super.addAttribute(name, value);
		return self();
	}

	@Override
	public U setAuthHeader(AuthHeader authHeader) {
		super.setAuthHeader(authHeader);
		return self();
	}

	@Override
	public U setAppName(String appName) {
		super.setAppName(appName);
		return self();
	}
}
