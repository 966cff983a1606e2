// Stand-in for the persistence framework's query criteria (com.adventnet.ds.query.Criteria): a
// comparison of a column with a value, a list of values or another column (QueryConstants
// operators), or two criteria joined by AND / OR. It is turned into SQL by the RelationalAPI
// stand-in and checked against rows held in memory by the data object.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Criteria implements Cloneable {

	private Column column;
	private Object value;
	private int comparator;
	private boolean caseSensitive;

	private Criteria left;
	private Criteria right;
	private String operator;

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
	}

	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, true);
	}

	private Criteria(Criteria left, String operator, Criteria right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	private static final Pattern TERM = Pattern.compile("\\s*\\(?\\s*(\\w+)\\.(\\w+)\\s*(!=|<>|<=|>=|=|<|>|(?i:not like)|(?i:like))\\s*('((?:[^']|'')*)'|[^\\s)]+)\\s*\\)?\\s*((?i:and|or)\\b)?");

	/**
	 * A criteria written as text: comparisons "Table.COLUMN op value" (op one of = != &lt; &lt;= &gt; &gt;=
	 * like, not like; a value in single quotes is text, else a number, true or false) joined left to
	 * right by AND / OR.
	 */
	public Criteria(String criteria, boolean caseSensitive) {
		Criteria c = null;
		String join = null;
		Matcher m = TERM.matcher(criteria);
		int end = 0;
		while (end < criteria.length() && m.find(end) && m.start() == end) {
			Object v = m.group(5) != null ? m.group(5).replace("''", "'") : plain(m.group(4));
			Criteria term = new Criteria(Column.getColumn(m.group(1), m.group(2)), v, operatorOf(m.group(3)), caseSensitive);
			c = c == null ? term : "OR".equalsIgnoreCase(join) ? c.or(term) : c.and(term);
			join = m.group(6);
			end = m.end();
		}
		if (c == null || end != criteria.length()) {
			throw new IllegalArgumentException("Invalid criteria: " + criteria);
		}
		copy(c);
	}

	/** An unquoted value: a number, true / false, else the text. */
	private static Object plain(String v) {
		if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false")) {
			return Boolean.valueOf(v);
		}
		try {
			return v.contains(".") ? (Object) new java.math.BigDecimal(v) : (Object) Long.valueOf(v);
		} catch (NumberFormatException ex) {
			return v;
		}
	}

	private void copy(Criteria c) {
		column = c.column;
		value = c.value;
		comparator = c.comparator;
		caseSensitive = c.caseSensitive;
		left = c.left;
		right = c.right;
		operator = c.operator;
	}

	private static int operatorOf(String op) {
		switch (op.toLowerCase()) {
		case "=": return QueryConstants.EQUAL;
		case "!=": case "<>": return QueryConstants.NOT_EQUAL;
		case "<": return QueryConstants.LESS_THAN;
		case "<=": return QueryConstants.LESS_EQUAL;
		case ">": return QueryConstants.GREATER_THAN;
		case ">=": return QueryConstants.GREATER_EQUAL;
		case "like": return QueryConstants.LIKE;
		default: return QueryConstants.NOT_LIKE;
		}
	}

	public Criteria and(Criteria c) {
		return c == null ? this : new Criteria(this, "AND", c);
	}

	public Criteria or(Criteria c) {
		return c == null ? this : new Criteria(this, "OR", c);
	}

	public Criteria and(Column column, Object value, int comparator) {
		return and(new Criteria(column, value, comparator));
	}

	public Criteria and(Column column, Object value, int comparator, boolean caseSensitive) {
		return and(new Criteria(column, value, comparator, caseSensitive));
	}

	/** The compared column; null for an AND / OR of two criteria. */
	public Column getColumn() {
		return column;
	}

	public Object getValue() {
		return value;
	}

	public int getComparator() {
		return comparator;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public Criteria getLeftCriteria() {
		return left;
	}

	public Criteria getRightCriteria() {
		return right;
	}

	/** "AND" or "OR" for a joined criteria, else null. */
	public String getOperator() {
		return operator;
	}

	/** The values of a list value (array or collection), else the value alone. */
	static List<Object> values(Object value) {
		List<Object> l = new ArrayList<Object>();
		if (value instanceof Collection) {
			l.addAll((Collection<?>) value);
		} else if (value != null && value.getClass().isArray() && !(value instanceof byte[])) {
			for (int i = 0; i < Array.getLength(value); i++) {
				l.add(Array.get(value, i));
			}
		} else {
			l.add(value);
		}
		return l;
	}

	/** Whether a row held in memory meets this criteria; columns of other tables than the row's are not checked. */
	public boolean matches(Row row) {
		if (operator != null) {
			return "AND".equals(operator) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
		}
		if (column.getTableAlias() != null && !column.getTableAlias().equalsIgnoreCase(row.getTableName())) {
			return true;
		}
		Object actual = row.get(column.getColumnName());
		Object expected = value instanceof Column ? row.get(((Column) value).getColumnName()) : value;
		switch (comparator) {
		case QueryConstants.EQUAL: return compare(actual, expected) == 0;
		case QueryConstants.NOT_EQUAL: return compare(actual, expected) != 0;
		case QueryConstants.GREATER_THAN: return actual != null && compare(actual, expected) > 0;
		case QueryConstants.GREATER_EQUAL: return actual != null && compare(actual, expected) >= 0;
		case QueryConstants.LESS_THAN: return actual != null && compare(actual, expected) < 0;
		case QueryConstants.LESS_EQUAL: return actual != null && compare(actual, expected) <= 0;
		case QueryConstants.IN: case QueryConstants.NOT_IN:
			boolean in = false;
			for (Object v : values(expected)) {
				in |= compare(actual, v) == 0;
			}
			return in == (comparator == QueryConstants.IN);
		default:
			if (actual == null) {
				return false;
			}
			String a = String.valueOf(actual), e = String.valueOf(expected);
			if (!caseSensitive) {
				a = a.toLowerCase();
				e = e.toLowerCase();
			}
			switch (comparator) {
			case QueryConstants.STARTS_WITH: return a.startsWith(e);
			case QueryConstants.ENDS_WITH: return a.endsWith(e);
			case QueryConstants.CONTAINS: return a.contains(e);
			case QueryConstants.NOT_CONTAINS: return !a.contains(e);
			case QueryConstants.LIKE: case QueryConstants.NOT_LIKE:
				boolean like = a.matches(Pattern.quote(e).replace("*", "\\E.*\\Q").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
				return like == (comparator == QueryConstants.LIKE);
			default: throw new UnsupportedOperationException("Comparator " + comparator);
			}
		}
	}

	private int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == b ? 0 : a == null ? -1 : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
		}
		if (a instanceof Number || b instanceof Number) {
			try {
				return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
			} catch (NumberFormatException ex) {
				// not both numbers: compared as text
			}
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return String.valueOf(a).equalsIgnoreCase(String.valueOf(b)) ? 0 : 1;
		}
		return caseSensitive ? a.toString().compareTo(b.toString()) : a.toString().compareToIgnoreCase(b.toString());
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		if (operator != null) {
			return "(" + left + " " + operator + " " + right + ")";
		}
		return "(" + column + " op" + comparator + " " + (value instanceof Column ? value : values(value)) + ")";
	}
}
