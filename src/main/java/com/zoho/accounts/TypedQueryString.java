package com.zoho.accounts;

import com.zoho.resource.Criteria;
import com.zoho.resource.QueryString;
import com.zoho.resource.URI;

/**
 * The query string of a typed URI (the XxxURIQueryString classes of Accounts, ...): the builder methods keep
 * the query string's own type, and build() answers the typed URI.
 */
public abstract class TypedQueryString<U extends URI, Q extends TypedQueryString<U, Q>> extends QueryString<U> {

	protected TypedQueryString(U uri) {
		super(uri);
	}

	@SuppressWarnings("unchecked")
	private Q self() {
		// Unchecked; holds only while each subclass passes its own class as Q, which lets the
		// overrides below chain without casts.
		return (Q) this;
	}

	@Override
	public Q setCriteria(Criteria criteria) {
		super.setCriteria(criteria);
		return self();
	}

	@Override
	public Q addSubResource(String resource) {
		super.addSubResource(resource);
		return self();
	}

	@Override
	public Q addSubResource(String resource, Criteria criteria) {
		super.addSubResource(resource, criteria);
		return self();
	}
}
