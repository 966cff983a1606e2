// Stand-in for the persistence framework's column constraint (com.adventnet.db.persistence.metadata):
// the values, or the pattern, a column's value must match.
package com.adventnet.db.persistence.metadata;

import java.util.List;
import java.util.regex.Pattern;

public class AllowedValues {

	private final List<String> valueList;
	private final String pattern;

	public AllowedValues(List<String> valueList, String pattern) {
		this.valueList = valueList;
		this.pattern = pattern;
	}

	public List<String> getValueList() {
		return valueList;
	}

	public String getPattern() {
		return pattern;
	}

	public boolean allows(Object value) {
		if (value == null) {
			return true;
		}
		String s = String.valueOf(value);
		if (valueList != null && !valueList.isEmpty() && !valueList.contains(s)) {
			return false;
		}
		return pattern == null || Pattern.matches(pattern, s);
	}
}
