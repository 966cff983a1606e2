/*
 * Checks how URI splits a resource path into resources and identifiers, including collection and
 * join forms. It also checks that a query string built on a URI survives being written with
 * toURIString and parsed again, and that an unknown resource type raises error A102 with HTTP 404.
 */
package com.zoho.resource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class URITest {

	@Test
	void pathGivesResourcesAndIdentifiers() {
		// Leading and trailing slashes are ignored.
		URI uri = URI.getInstance("Accounts", "/user/12/useremail/a@b.c/");
		assertEquals("useremail", uri.getResourceType());
		assertEquals("user", uri.getRootResource());
		assertEquals("12", uri.getResourceSpace());
		assertEquals("a@b.c", uri.getResourceInstance());
		// Identifiers can be looked up by the resource name in upper case.
		assertEquals("12", uri.getIdentifier("USER"));
		assertFalse(uri.getType().isJoin());

		// Without a trailing identifier the URI names a collection, not an instance.
		URI collection = URI.getInstance("Accounts", "user/12/useremail");
		assertFalse(collection.isInstance());
		assertNull(collection.getResourceInstance());

		// An empty identifier slot makes the URI a join, and "user" is listed among the resources
		// without an identifier.
		URI join = URI.getInstance("Accounts", "user//useremail");
		assertTrue(join.getType().isJoin());
		assertEquals(Arrays.asList("user"), join.getResourcesWithoutIdentifier());
	}

	@Test
	void queryStringTravelsInItsStringForm() {
		URI uri = URI.getInstance("Accounts", "user/12/useremail");
		uri.getQueryString()
				.setCriteria(new Criteria("useremail", "is_primary", Criteria.Comparator.EQUALS, true).and(new Criteria("useremail", "email_id", Criteria.Comparator.IN, new Object[] { "a@b.c", "d@e.f" })))
				.setOrderBy("email_id", false).setLimit(11, 10).addParameter("api-ver", "2");

		// The parsed copy must give back every part set above.
		URI back = URI.getInstance("Accounts", uri.toURIString(false, true));
		QueryString<? extends URI> qs = back.getQueryString();
		Criteria c = qs.getCriteria();
		assertEquals("is_primary", c.getAttr());
		// The value keeps its Boolean type after the round trip, not the text "true".
		assertEquals(Boolean.TRUE, c.getValue());
		Criteria in = c.getANDs().get(0);
		assertEquals(Criteria.Comparator.IN, in.getComparator());
		assertArrayEquals(new Object[] { "a@b.c", "d@e.f" }, (Object[]) in.getValueToQuery());
		assertEquals("email_id", qs.getOrderBy());
		assertFalse(qs.isAsc());
		// setLimit(11, 10) means start index 11 and 10 results.
		assertEquals(11, qs.getStartIndex());
		assertEquals(10, qs.getNoOfResults());
		assertEquals("2", qs.getParameter("api-ver"));
	}

	@Test
	void unknownResourceTypeIsNotFound() {
		ResourceException rex = assertThrows(ResourceException.class, () -> ResourceType.getInstance("nosuchresource"));
		assertEquals(ResourceException.ResourceErrorCode.A102, rex.getErrorCodeObj());
		assertEquals(404, rex.getErrorCodeObj().getHttpResponseCode());
	}
}
