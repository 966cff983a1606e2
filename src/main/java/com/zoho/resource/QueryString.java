/*
 * Holds one URI's criteria, sub-resources, ordering, paging and free parameters, and converts them
 * to and from a single query string. The builder setters all return this QueryString, and build()
 * returns the owning URI. Criteria and sub-resource names are stored lower-cased, so lookups
 * ignore case. parse fills the state from a string, and format writes it back in a fixed order:
 * criteria, subresources, orderby, asc, start, limit, then parameters. Defaults (no criteria, asc
 * true, start 1, limit -1) are left out, so isEmpty is true exactly when format would produce an
 * empty string.
 */
package com.zoho.resource;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The query part of a URI: criteria by resource name, the sub-resources to fetch with the
 * resource, order, range and other parameters. Its string form (toString, URI.setQueryString) is
 * {@code criteria=<json array>&subresources=a,b&orderby=<resource>.<attr>&asc=true&start=1&limit=n&name=value}.
 *
 * @param <T> the URI it belongs to, returned by build()
 */
public class QueryString<T extends URI> {

	private final T uri;
	/**
	 * Keyed by lower-cased resource name. The URI's own resource and its sub-resources share this
	 * one map. Insertion order is kept, so the JSON criteria array comes out in the order the
	 * entries were set.
	 */
	private final Map<String, Criteria> criteriaMap = new LinkedHashMap<String, Criteria>();
	private final List<String> subResources = new ArrayList<String>();
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();
	private String orderByResource;
	private String orderBy;
	private boolean asc = true;
	/**
	 * 1 and -1 are the "unset" values; format leaves out start and limit while they hold these
	 * values.
	 */
	private int startIndex = 1;
	private int noOfResults = -1;

	protected QueryString(T uri) {
		this.uri = uri;
	}

	public T build() {
		return uri;
	}

	/**
	 * Lower-casing makes every criteria lookup case-insensitive. A null resource stays null, which
	 * LinkedHashMap accepts as a key.
	 */
	private static String key(String resource) {
		return resource == null ? null : resource.toLowerCase();
	}

	/** Sets the criteria of the URI's resource, which may name its related resources' attributes too (sub criteria: addSubResource). */
	public QueryString<T> setCriteria(Criteria criteria) {
		criteriaMap.put(key(uri.getResourceType()), criteria);
		return this;
	}

	/** Criteria in their JSON form: one object, or an array of them (a sub criteria as {"subresource":..,"criteria":..}); replace drops those set before. */
	public QueryString<T> setCriteria(String criteriaString, boolean replace) {
		// Clears the criteria of every resource, including the URI's own, before the new ones are
		// added.
		if (replace) {
			criteriaMap.clear();
		}
		String s = criteriaString.trim();
		// A lone object is wrapped in an array, so both accepted forms go through the same loop.
		JSONArray arr = s.startsWith("[") ? new JSONArray(s) : new JSONArray().put(new JSONObject(s));
		for (int i = 0; i < arr.length(); i++) {
			JSONObject json = arr.getJSONObject(i);
			// An element without a "criteria" key is itself the criteria of the URI's own
			// resource. For example, {"subresource":"email","criteria":{...}} is stored under
			// "email", while a bare {...} is stored under the URI's resource type.
			Criteria c = new Criteria(json.has("criteria") ? json.getJSONObject("criteria") : json);
			criteriaMap.put(key(json.optString("subresource", uri.getResourceType())), c);
		}
		return this;
	}

	public boolean hasCriteria() {
		return getCriteria() != null;
	}

	public boolean hasCriteria(String resource) {
		return getCriteria(resource) != null;
	}

	/** The criteria on the URI's own resource. */
	public Criteria getCriteria() {
		return getCriteria(uri.getResourceType());
	}

	public Criteria getCriteria(String resource) {
		return criteriaMap.get(key(resource));
	}

	public Map<String, Criteria> getCriteriaMap() {
		// Returns null rather than an empty map, so callers test for null or use hasCriteriaMap.
		return criteriaMap.isEmpty() ? null : criteriaMap;
	}

	public boolean hasCriteriaMap() {
		return !criteriaMap.isEmpty();
	}

	public Criteria getSubCriteria(String resource) {
		// Returns null for the URI's own resource, so only criteria on other resources count as
		// sub criteria.
		return resource != null && !resource.equalsIgnoreCase(uri.getResourceType()) ? getCriteria(resource) : null;
	}

	public boolean hasSubCriteria() {
		for (String r : criteriaMap.keySet()) {
			if (!r.equalsIgnoreCase(uri.getResourceType())) {
				return true;
			}
		}
		return false;
	}

	public QueryString<T> addSubResource(String resource) {
		// Names are compared after lower-casing, so adding "Email" and then "email" keeps a single
		// entry "email".
		if (!subResources.contains(resource.toLowerCase())) {
			subResources.add(resource.toLowerCase());
		}
		return this;
	}

	public QueryString<T> addSubResource(String resource, Criteria criteria) {
		addSubResource(resource);
		// If resource is the URI's own type, this replaces the URI's own criteria.
		criteriaMap.put(key(resource), criteria);
		return this;
	}

	public List<String> getSubResources() {
		return subResources.isEmpty() ? null : subResources;
	}

	public boolean hasSubResources() {
		return !subResources.isEmpty();
	}

	public QueryString<T> setOrderBy(String resource, String attr, boolean asc) {
		this.orderByResource = resource;
		this.orderBy = attr;
		this.asc = asc;
		return this;
	}

	public QueryString<T> setOrderBy(String attr, boolean asc) {
		return setOrderBy(uri.getResourceType(), attr, asc);
	}

	public boolean hasOrderBy() {
		return orderBy != null;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public String getOrderByResourceName() {
		return orderByResource;
	}

	public boolean isAsc() {
		return asc;
	}

	/** start is 1 based. */
	public QueryString<T> setLimit(int start, int noOfResults) {
		this.startIndex = start;
		this.noOfResults = noOfResults;
		return this;
	}

	public QueryString<T> setLimit(int noOfResults) {
		// Also resets the start to 1, dropping any earlier start index.
		return setLimit(1, noOfResults);
	}

	public int getStartIndex() {
		return startIndex;
	}

	/** -1 when no limit is set. */
	public int getNoOfResults() {
		return noOfResults;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public QueryString<T> addParameter(String name, String value) {
		parameters.put(name, value);
		return this;
	}

	/** Reads the string form back; parameters it does not know are kept as parameters. */
	void parse(String queryString) {
		if (queryString == null || queryString.isEmpty()) {
			return;
		}
		for (String pair : queryString.split("&")) {
			int eq = pair.indexOf('=');
			// A pair without '=' becomes a name with an empty value. URLDecoder also turns '+'
			// into a space.
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			switch (name) {
			case "criteria":
				setCriteria(value, false);
				break;
			case "subresources":
				for (String r : value.split(",")) {
					if (!r.isEmpty()) {
						addSubResource(r);
					}
				}
				break;
			case "orderby":
				// Without a dot the whole value is the attribute on the URI's resource, because
				// substring(0) keeps all of it. For example, "user.name" gives resource "user" and
				// attribute "name", while "name" gives the URI's type and "name".
				int dot = value.indexOf('.');
				// Keeps the current asc. A later "asc" pair overrides it, and format always writes
				// orderby before asc, so a round trip restores both.
				setOrderBy(dot < 0 ? uri.getResourceType() : value.substring(0, dot), value.substring(dot + 1), asc);
				break;
			case "asc":
				asc = Boolean.parseBoolean(value);
				break;
			case "start":
				// A value that is not a number throws NumberFormatException out of parse.
				startIndex = Integer.parseInt(value);
				break;
			case "limit":
				noOfResults = Integer.parseInt(value);
				break;
			default:
				parameters.put(name, value);
			}
		}
	}

	/** The string form, readable (not URL-encoded) or encoded for a URL. */
	private String format(boolean encode) {
		List<String[]> pairs = new ArrayList<String[]>();
		if (!criteriaMap.isEmpty()) {
			JSONArray arr = new JSONArray();
			for (Map.Entry<String, Criteria> e : criteriaMap.entrySet()) {
				// Keys are lower-case, so the match with the URI's type ignores case. The own
				// criteria are written bare, and every other entry is wrapped with its subresource
				// name, which is the shape setCriteria(String, boolean) reads back.
				boolean own = e.getKey().equalsIgnoreCase(uri.getResourceType());
				arr.put(own ? e.getValue().toJSON() : new JSONObject().put("subresource", e.getKey()).put("criteria", e.getValue().toJSON()));
			}
			pairs.add(new String[] { "criteria", arr.toString() });
		}
		if (!subResources.isEmpty()) {
			pairs.add(new String[] { "subresources", String.join(",", subResources) });
		}
		if (orderBy != null) {
			pairs.add(new String[] { "orderby", orderByResource + "." + orderBy });
			pairs.add(new String[] { "asc", String.valueOf(asc) });
		}
		if (startIndex != 1) {
			pairs.add(new String[] { "start", String.valueOf(startIndex) });
		}
		if (noOfResults != -1) {
			pairs.add(new String[] { "limit", String.valueOf(noOfResults) });
		}
		for (Map.Entry<String, String> e : parameters.entrySet()) {
			pairs.add(new String[] { e.getKey(), e.getValue() });
		}
		StringBuilder sb = new StringBuilder();
		for (String[] p : pairs) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// Both name and value are encoded when encode is set, so characters such as '&' or '='
			// inside the criteria JSON cannot split a pair.
			sb.append(encode ? URLEncoder.encode(p[0], StandardCharsets.UTF_8) : p[0]).append('=').append(encode ? URLEncoder.encode(p[1], StandardCharsets.UTF_8) : p[1]);
		}
		return sb.toString();
	}

	public String asReadable() {
		return format(false);
	}

	public boolean isEmpty() {
		return criteriaMap.isEmpty() && subResources.isEmpty() && orderBy == null && startIndex == 1 && noOfResults == -1 && parameters.isEmpty();
	}

	@Override
	public String toString() {
		return format(true);
	}
}
