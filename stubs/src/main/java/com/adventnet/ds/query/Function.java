// Stand-in for the persistence framework's query function (com.adventnet.ds.query.Function): a SQL
// function applied to columns or values, usable wherever a column is.
package com.adventnet.ds.query;

import java.util.Arrays;

public class Function extends Column {

	private final String functionName;
	private final Object[] args;

	public Function(String functionName, Object[] args) {
		this.functionName = functionName;
		this.args = args;
		setColumnName(functionName);
	}

	public String getFunctionName() {
		return functionName;
	}

	public Object[] getFunctionArguments() {
		return args;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Function && functionName.equalsIgnoreCase(((Function) o).functionName) && Arrays.equals(args, ((Function) o).args);
	}

	@Override
	public int hashCode() {
		return functionName.toLowerCase().hashCode() * 31 + Arrays.hashCode(args);
	}

	@Override
	public String toString() {
		return functionName + Arrays.toString(args);
	}
}
