/*
 * Models a tree of conditions: each node holds a resource, an attribute, a comparator and a value,
 * plus lazily built lists of AND and OR children. Copies, JSON parsing and toJSON all recurse over
 * both lists, so a nested tree survives copying and serialisation. Table and column names come
 * from ResourceMetaDataUtil, falling back to the resource name when no metadata exists.
 * getValueToQuery turns the stored value into what a query takes: an array for IN and NOT_IN, and
 * otherwise text converted to the attribute's protobuf type.
 */
package com.zoho.resource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A condition on one attribute of a resource, with the conditions joined to it by AND and by OR.
 * As a query it reads (this AND ands...) OR ors...; its JSON form (toJSON, Criteria(JSONObject))
 * is how it travels in a query string.
 */
public class Criteria {

	/**
	 * Each constant carries the QueryConstants operator code that the query layer uses.
	 */
	public enum Comparator {
		EQUALS(QueryConstants.EQUAL),
		NOT_EQUALS(QueryConstants.NOT_EQUAL),
		LIKE(QueryConstants.LIKE),
		NOT_LIKE(QueryConstants.NOT_LIKE),
		GREATER_THAN(QueryConstants.GREATER_THAN),
		GREATER_EQUALS(QueryConstants.GREATER_EQUAL),
		LESS_THAN(QueryConstants.LESS_THAN),
		LESS_EQUALS(QueryConstants.LESS_EQUAL),
		IN(QueryConstants.IN),
		NOT_IN(QueryConstants.NOT_IN),
		STARTS_WITH(QueryConstants.STARTS_WITH),
		ENDS_WITH(QueryConstants.ENDS_WITH),
		CONTAINS(QueryConstants.CONTAINS);

		private final int operatorType;

		Comparator(int operatorType) {
			this.operatorType = operatorType;
		}

		public int getOperatorType() {
			return operatorType;
		}
	}

	/** A period of a time column (epoch millis) compared through a MySQL date function. */
	public enum TimePeriod {
		/**
		 * DATETIME has no function name, so getMysqlFunc returns null for it.
		 */
		DATE("DATE"), MONTH("MONTH"), YEAR("YEAR"), DATETIME(null);

		private final String mysqlFunc;

		TimePeriod(String mysqlFunc) {
			this.mysqlFunc = mysqlFunc;
		}

		public String getMysqlFunc() {
			return mysqlFunc;
		}
	}

	private String resource;
	private String attr;
	private Comparator comparator;
	private Object value;
	/**
	 * Defaults to true, and a JSON form without "caseSensitive" also reads back as true.
	 */
	private boolean caseSensitive = true;
	private TimePeriod timePeriod;
	/**
	 * Both lists stay null until the first and/or call; hasAND and hasOR treat null and empty
	 * alike.
	 */
	private List<Criteria> ands;
	private List<Criteria> ors;

	public Criteria(String resource, String attr, Comparator comparator, Object value, boolean caseSensitive) {
		this.resource = resource;
		this.attr = attr;
		this.comparator = comparator;
		this.value = value;
		this.caseSensitive = caseSensitive;
	}

	public Criteria(String resource, String attr, Comparator comparator, Object value) {
		this(resource, attr, comparator, value, true);
	}

	public Criteria(ResourceColumn column, Comparator comparator, Object value) {
		this(column.resourceName(), column.column(), comparator, value, true);
	}

	public Criteria(ResourceColumn column, Comparator comparator, Object value, boolean caseSensitive) {
		this(column.resourceName(), column.column(), comparator, value, caseSensitive);
	}

	public Criteria(ResourceColumn column, Object value) {
		this(column, Comparator.EQUALS, value);
	}

	/**
	 * Deep copy of the tree: every child is copied recursively, but the value object itself is
	 * shared with the source.
	 */
	public Criteria(Criteria c) {
		this(c.resource, c.attr, c.comparator, c.value, c.caseSensitive);
		this.timePeriod = c.timePeriod;
		if (c.ands != null) {
			for (Criteria a : c.ands) {
				and(new Criteria(a));
			}
		}
		if (c.ors != null) {
			for (Criteria o : c.ors) {
				or(new Criteria(o));
			}
		}
	}

	public Criteria(JSONObject json) {
		// getString throws JSONException when resource, attr or comparator is missing, and valueOf
		// throws IllegalArgumentException for an unknown comparator name.
		this(json.getString("resource"), json.getString("attr"), Comparator.valueOf(json.getString("comparator")), fromJSONValue(json.opt("value")), json.optBoolean("caseSensitive", true));
		if (json.has("timePeriod")) {
			timePeriod = TimePeriod.valueOf(json.getString("timePeriod"));
		}
		JSONArray a = json.optJSONArray("and");
		for (int i = 0; a != null && i < a.length(); i++) {
			and(new Criteria(a.getJSONObject(i)));
		}
		JSONArray o = json.optJSONArray("or");
		for (int i = 0; o != null && i < o.length(); i++) {
			or(new Criteria(o.getJSONObject(i)));
		}
	}

	/**
	 * A JSONArray becomes an Object[] of its elements, and JSONObject.NULL becomes null; a missing
	 * value arrives as null and stays null.
	 */
	private static Object fromJSONValue(Object v) {
		if (v instanceof JSONArray) {
			JSONArray arr = (JSONArray) v;
			Object[] values = new Object[arr.length()];
			for (int i = 0; i < values.length; i++) {
				values[i] = arr.get(i);
			}
			return values;
		}
		return v == JSONObject.NULL ? null : v;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject().put("resource", resource).put("attr", attr).put("comparator", comparator.name()).put("caseSensitive", caseSensitive);
		if (value != null) {
			// Arrays and collections are written as JSON arrays, so an int[] {1, 2} reads back as
			// an Object[] of Integers; a null value is omitted and reads back as null.
			json.put("value", value.getClass().isArray() || value instanceof Collection ? new JSONArray(getValueAsArray()) : value);
		}
		if (timePeriod != null) {
			json.put("timePeriod", timePeriod.name());
		}
		if (ands != null) {
			JSONArray a = new JSONArray();
			for (Criteria c : ands) {
				a.put(c.toJSON());
			}
			json.put("and", a);
		}
		if (ors != null) {
			JSONArray o = new JSONArray();
			for (Criteria c : ors) {
				o.put(c.toJSON());
			}
			json.put("or", o);
		}
		return json;
	}

	public Criteria and(Criteria c) {
		if (ands == null) {
			ands = new ArrayList<Criteria>();
		}
		// Duplicates are kept, and a child may have its own AND and OR children.
		ands.add(c);
		return this;
	}

	public Criteria and(ResourceColumn column, Comparator comparator, Object value) {
		return and(new Criteria(column, comparator, value));
	}

	public Criteria and(ResourceColumn column, Comparator comparator, Object value, boolean caseSensitive) {
		return and(new Criteria(column, comparator, value, caseSensitive));
	}

	public Criteria and(ResourceColumn column, Object value) {
		return and(new Criteria(column, value));
	}

	public Criteria or(ResourceColumn column, Comparator comparator, Object value) {
		return or(new Criteria(column, comparator, value));
	}

	public Criteria or(ResourceColumn column, Object value) {
		return or(new Criteria(column, value));
	}

	public Criteria or(Criteria c) {
		if (ors == null) {
			ors = new ArrayList<Criteria>();
		}
		ors.add(c);
		return this;
	}

	public boolean hasAND() {
		return ands != null && !ands.isEmpty();
	}

	public boolean hasOR() {
		return ors != null && !ors.isEmpty();
	}

	public List<Criteria> getANDs() {
		return ands;
	}

	public List<Criteria> getORs() {
		return ors;
	}

	public String getResource() {
		return resource;
	}

	/** The resources this criteria and the ones joined to it are on. */
	public java.util.Set<String> getAllResourceNames() {
		// A TreeSet, so the names come back sorted with duplicates removed, gathered from the
		// whole tree.
		java.util.Set<String> names = new java.util.TreeSet<String>();
		names.add(resource);
		for (List<Criteria> l : java.util.Arrays.asList(ands, ors)) {
			if (l != null) {
				for (Criteria c : l) {
					names.addAll(c.getAllResourceNames());
				}
			}
		}
		return names;
	}

	/** The tables of the resources this criteria and the ones joined to it are on. */
	public List<String> getTableNames() {
		List<String> tables = new ArrayList<String>();
		for (String r : getAllResourceNames()) {
			ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(r);
			// A resource without metadata uses its own name as its table; the contains check stops
			// two resources on one table from being listed twice.
			String t = rmd != null ? rmd.getTableName() : r;
			if (!tables.contains(t)) {
				tables.add(t);
			}
		}
		return tables;
	}

	/** Whether this criteria, or one joined to it, is on each of the columns. */
	public boolean contains(List<Column> columns) {
		// An empty list yields true, and each column may be matched by a different node of the
		// tree.
		for (Column c : columns) {
			if (!containsColumn(c)) {
				return false;
			}
		}
		return true;
	}

	private boolean containsColumn(Column c) {
		// getColumn does a metadata lookup for each node that is visited.
		if (getColumn().equals(c)) {
			return true;
		}
		for (List<Criteria> l : java.util.Arrays.asList(ands, ors)) {
			if (l != null) {
				for (Criteria x : l) {
					if (x.containsColumn(c)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public String getAttr() {
		return attr;
	}

	/** The column in the resource's table; the attribute name in upper case is its column name. */
	public Column getColumn() {
		ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(resource);
		// For example, attribute "name" on a resource whose table is T gives column NAME of T.
		return Column.getColumn(rmd != null ? rmd.getTableName() : resource, attr.toUpperCase());
	}

	public Comparator getComparator() {
		return comparator;
	}

	public Object getValue() {
		return value;
	}

	public Object[] getValueAsArray() {
		// null gives an empty array, a collection gives its elements, a primitive array is boxed
		// element by element through reflection (int[] {3} gives Object[] {3}), and a single value
		// gives a one-element array.
		if (value == null) {
			return new Object[0];
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).toArray();
		}
		if (value.getClass().isArray()) {
			int n = java.lang.reflect.Array.getLength(value);
			Object[] values = new Object[n];
			for (int i = 0; i < n; i++) {
				values[i] = java.lang.reflect.Array.get(value, i);
			}
			return values;
		}
		return new Object[] { value };
	}

	/** IN and NOT_IN compare with every value; other comparators with the single value. */
	/** The value as the query takes it: a list for IN, else the value in the attribute's type (a text "true" of a boolean attribute is true). */
	public Object getValueToQuery() {
		// Non-String values other than IN and NOT_IN lists are passed through unchanged.
		return comparator == Comparator.IN || comparator == Comparator.NOT_IN ? getValueAsArray() : value instanceof String ? typed((String) value) : value;
	}

	private Object typed(String text) {
		try {
			// Finds the protobuf field named by attr in the resource's message; text is kept as is
			// for string, enum and bytes fields and for unknown fields.
			com.google.protobuf.Descriptors.FieldDescriptor fd = ResourceType.getInstance(resource).getNewBuilder().getDescriptorForType().findFieldByName(attr);
			return fd == null || fd.getJavaType() == com.google.protobuf.Descriptors.FieldDescriptor.JavaType.STRING || fd.getJavaType() == com.google.protobuf.Descriptors.FieldDescriptor.JavaType.ENUM
					|| fd.getJavaType() == com.google.protobuf.Descriptors.FieldDescriptor.JavaType.BYTE_STRING ? text : ResourceMetaDataUtil.getType(fd, text);
		} catch (ResourceException | RuntimeException e) {
			// Any failing lookup or conversion falls back to the raw text.
			return text;
		}
	}

	public boolean isCaseSenitive() {
		return caseSensitive;
	}

	public Criteria setTimePeriod(TimePeriod timePeriod) {
		this.timePeriod = timePeriod;
		return this;
	}

	public boolean isTimePeriod() {
		return timePeriod != null;
	}

	public TimePeriod getTimePeriod() {
		return timePeriod;
	}

	/**
	 * Returns the same value as getValueToQuery; the time period is not applied to the value here.
	 */
	public Object getTimePeriodValueToQuery() {
		return getValueToQuery();
	}

	@Override
	public String toString() {
		// The same JSON form that the JSONObject constructor reads.
		return toJSON().toString();
	}
}
