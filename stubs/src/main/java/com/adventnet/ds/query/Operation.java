// Stand-in for the persistence framework's arithmetic on columns (com.adventnet.ds.query.Operation):
// left operand, operator, right operand, each a column or a value.
package com.adventnet.ds.query;

import java.util.Objects;

/**
 * Column whose name is its operator's enum name; equality and hashing use operator and both
 * operands, not table or name.
 */
public class Operation extends Column {

	public enum operationType {
		ADD("+"), SUBTRACT("-"), MULTIPLY("*"), DIVIDE("/"), MODULO("%");

		private final String operator;

		operationType(String operator) {
			this.operator = operator;
		}

		public String getOperator() {
			return operator;
		}
	}

	private final operationType type;
	private final Object lhs;
	private final Object rhs;

	public Operation(operationType type, Object lhs, Object rhs) {
		this.type = type;
		this.lhs = lhs;
		this.rhs = rhs;
		setColumnName(type.name());
	}

	public operationType getOperation() {
		return type;
	}

	public Object getLHSArgument() {
		return lhs;
	}

	public Object getRHSArgument() {
		return rhs;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Operation && type == ((Operation) o).type && Objects.equals(lhs, ((Operation) o).lhs) && Objects.equals(rhs, ((Operation) o).rhs);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, lhs, rhs);
	}

	@Override
	public String toString() {
		return "(" + lhs + " " + type.getOperator() + " " + rhs + ")";
	}
}
