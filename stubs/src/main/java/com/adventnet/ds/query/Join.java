// Stand-in for the persistence framework's query join (com.adventnet.ds.query.Join): a referenced table
// joined to a base table on pairs of columns, or on a criteria set in their place; INNER_JOIN or
// LEFT_JOIN (QueryConstants).
package com.adventnet.ds.query;

/**
 * Pairs a base and a referenced table with a join type and a condition: either matching
 * column-name arrays, or a criteria, for which the constructors leave both arrays empty. Clone is
 * shallow, so a copy shares the tables, the arrays and the criteria.
 */
public class Join implements Cloneable {

	private final Table baseTable;
	private final Table referencedTable;
	private final String[] baseTableColumns;
	private final String[] referencedTableColumns;
	private Criteria criteria;
	private final int joinType;

	public Join(Table baseTable, Table referencedTable, String[] baseTableColumns, String[] referencedTableColumns, int joinType) {
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseTableColumns = baseTableColumns;
		this.referencedTableColumns = referencedTableColumns;
		this.joinType = joinType;
	}

	public Join(String baseTable, String referencedTable, String[] baseTableColumns, String[] referencedTableColumns, int joinType) {
		this(Table.getTable(baseTable), Table.getTable(referencedTable), baseTableColumns, referencedTableColumns, joinType);
	}

	public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType) {
		this(baseTable, referencedTable, new String[0], new String[0], joinType);
		this.criteria = criteria;
	}

	public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
		this(Table.getTable(baseTable), Table.getTable(referencedTable), criteria, joinType);
	}

	public Table getBaseTable() {
		return baseTable;
	}

	public String getBaseTableName() {
		return baseTable.getTableName();
	}

	public String getBaseTableAlias() {
		return baseTable.getTableAlias();
	}

	public Table getReferencedTable() {
		return referencedTable;
	}

	public String getReferencedTableName() {
		return referencedTable.getTableName();
	}

	public String getReferencedTableAlias() {
		return referencedTable.getTableAlias();
	}

	public String[] getBaseTableColumns() {
		return baseTableColumns;
	}

	public String[] getReferencedTableColumns() {
		return referencedTableColumns;
	}

	/** The join condition when it is given as a criteria (it then replaces the column pairs), else null. */
	public Criteria getCriteria() {
		return criteria;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public int getJoinType() {
		return joinType;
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
		return (joinType == QueryConstants.LEFT_JOIN ? "LEFT JOIN " : "INNER JOIN ") + referencedTable + " ON " + (criteria != null ? criteria : java.util.Arrays.toString(baseTableColumns) + "=" + java.util.Arrays.toString(referencedTableColumns));
	}
}
