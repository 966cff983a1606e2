/*
 * Builds AQLQuery objects by hand and compares the exact SQL text that AQLEngine produces. ORDERS
 * answers every metadata lookup with a single table, which the SQL aliases as TC_1. The three
 * tests cover grouping with a WHERE value filter and a HAVING range, then quoting with an
 * open-ended date range, and finally an input the engine must refuse.
 */
package com.zoho.nlp.aql.query.queryBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.nlp.aql.AQLDBInterface;
import com.zoho.nlp.aql.dataholder.AQLColumnCategory;
import com.zoho.nlp.aql.dataholder.AQLDispColumn;
import com.zoho.nlp.aql.dataholder.AQLFilterColumn;
import com.zoho.nlp.aql.dataholder.AQLJoinType;
import com.zoho.nlp.aql.dataholder.AQLOrder;
import com.zoho.nlp.aql.dataholder.AQLOrderType;
import com.zoho.nlp.aql.dataholder.AQLQuery;
import com.zoho.nlp.datamodel.data.ColumnData;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.engine.RAZQueryToExpressionUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The SQL that AQLEngine builds for the AQL query of a RAZ question over one table: grouping by
 * date parts, aggregates, range and value filters (WHERE for columns, HAVING for aggregates),
 * order, limit and offset.
 */
class AQLEngineTest {

	/**
	 * Three columns of one table, told apart only by the last IDHolder value; getDBColName matches
	 * them with equals.
	 */
	private static final IDHolder ORDER_DATE = new IDHolder(0L, 1L, 4L);
	private static final IDHolder SHIP_MODE = new IDHolder(0L, 1L, 11L);
	private static final IDHolder SALES = new IDHolder(0L, 1L, 9L);

	/** The Orders table of the demo, its date kept as a datetime. */
	private static final AQLDBInterface ORDERS = new AQLDBInterface() {
		// Every table name resolves to table 1, with no column part.
		public IDHolder getTblIDFromDBTblName(String table, Long dbID, Long cluster) {
			return new IDHolder(0L, 1L, null);
		}
		public String getDBTblName(IDHolder id, Long dbID, Long cluster) {
			return "Orders";
		}
		public String getDBColName(IDHolder id, Long dbID, Long cluster) {
			// Any id other than the date or ship mode maps to Sales.
			return id.equals(ORDER_DATE) ? "Order_Date" : id.equals(SHIP_MODE) ? "ship_mode" : "Sales";
		}
		// With these answers the expected SQL carries a backquoted table name and datetime
		// literals such as '2012-01-01 00:00:00'.
		public Boolean isRemoteDB(Long dbId) {
			return Boolean.TRUE;
		}
		public Boolean isDateColLong(IDHolder id, Long dbID, Long cluster) {
			return Boolean.FALSE;
		}
		public String getDateFormat(IDHolder id, Long dbID) {
			return "yyyy-MM-dd";
		}
		public ColumnData getColumnData(IDHolder id, Long dbID, Long cluster) {
			return null;
		}
		// Tables compare by table ID, and getStrVal gives the same ID as text.
		public int compareTblIDs(IDHolder t1, IDHolder t2) {
			return t1.getTableID().compareTo(t2.getTableID());
		}
		public String getStrVal(IDHolder id) {
			return id.getTableID().toString();
		}
	};

	private static String sql(AQLQuery query) throws Exception {
		// Only the query, the metadata interface and database ID 0 are passed; the other arguments
		// are null.
		return new AQLEngine(query, null, ORDERS, 0L, null).getSqlQuery();
	}

	@Test
	void groupsByDatePartAndFiltersColumnsAndAggregates() throws Exception {
		// Limit 100 and offset 0 come out as LIMIT 100 OFFSET 0.
		AQLQuery query = new AQLQuery(AQLJoinType.LEFT_JOIN, 100L, 0L, Boolean.TRUE);
		query.addDispCol(new AQLDispColumn(ORDER_DATE, "Order_Date", "YEAR", ColumnType.DATE, AQLColumnCategory.DIMENSION));
		query.addDispCol(new AQLDispColumn(SALES, "Sales", "SUM", ColumnType.CURRENCY, AQLColumnCategory.MEASURE));
		// The FALSE flag negates the filter: the values become NOT (... IN (...) OR ... IS NULL).
		// JSONObject.NULL among the values supplies the IS NULL branch.
		AQLFilterColumn shipMode = new AQLFilterColumn(SHIP_MODE, "ship_mode", "GROUPBY", ColumnType.PLAIN, AQLColumnCategory.FILTER, 1, Boolean.FALSE);
		shipMode.setFilterValues(new JSONArray().put("Regular Air").put(JSONObject.NULL));
		query.addFilterCol(shipMode);
		// A filter on the SUM aggregate lands in HAVING rather than WHERE. "1000 to 50000" becomes
		// >= 1000 AND <= 50000 on SUM(TC_1.Sales).
		AQLFilterColumn salesRange = new AQLFilterColumn(SALES, "Sales", "SUM", ColumnType.CURRENCY, AQLColumnCategory.FILTER, 2, Boolean.TRUE);
		salesRange.setFilterValues(RAZQueryToExpressionUtil.getRangeNumVals(new String[] { "1000 to 50000" }));
		query.addFilterCol(salesRange);
		// Orders by the second display column, SUM(Sales), written positionally as ORDER BY 2
		// DESC.
		query.addOrderCol(new AQLOrder(2, AQLOrderType.DESCENDING));
		assertEquals("(SELECT YEAR(TC_1.Order_Date), SUM(TC_1.Sales) FROM `Orders` AS TC_1"
				+ " WHERE NOT (TC_1.ship_mode IN ('Regular Air') OR TC_1.ship_mode IS NULL)"
				+ " GROUP BY YEAR(TC_1.Order_Date) HAVING (SUM(TC_1.Sales) >= 1000 AND SUM(TC_1.Sales) <= 50000)"
				+ " ORDER BY 2 DESC LIMIT 100 OFFSET 0)", sql(query));
	}

	@Test
	void quotesFilterValuesAndKeepsOpenRangeEnds() throws Exception {
		// A null limit and offset leave both clauses out of the SQL.
		AQLQuery query = new AQLQuery(AQLJoinType.LEFT_JOIN, null, null, Boolean.TRUE);
		query.addDispCol(new AQLDispColumn(SHIP_MODE, "ship_mode", "GROUPBY", ColumnType.PLAIN, AQLColumnCategory.DIMENSION));
		AQLFilterColumn shipMode = new AQLFilterColumn(SHIP_MODE, "ship_mode", "GROUPBY", ColumnType.PLAIN, AQLColumnCategory.FILTER, 1, Boolean.TRUE);
		// The apostrophe is doubled inside the SQL literal, giving 'Bob''s Air'.
		shipMode.setFilterValues(new JSONArray().put("Bob's Air"));
		query.addFilterCol(shipMode);
		AQLFilterColumn dates = new AQLFilterColumn(ORDER_DATE, "Order_Date", "DISCRETE", ColumnType.DATE, AQLColumnCategory.FILTER, 2, Boolean.TRUE);
		// "2012-01-01," has no upper bound, so only >= the day's start time appears. The two
		// filters are joined with AND, each in its own parentheses.
		dates.setFilterValues(RAZQueryToExpressionUtil.getDateRanges(new String[] { "2012-01-01," }));
		query.addFilterCol(dates);
		assertEquals("(SELECT TC_1.ship_mode FROM `Orders` AS TC_1 WHERE (TC_1.ship_mode IN ('Bob''s Air'))"
				+ " AND (TC_1.Order_Date >= '2012-01-01 00:00:00') GROUP BY TC_1.ship_mode)", sql(query));
	}

	@Test
	void rankFilterMustBeARangeFirst() {
		AQLQuery query = new AQLQuery(AQLJoinType.LEFT_JOIN, null, null, Boolean.TRUE);
		query.addDispCol(new AQLDispColumn(SALES, "Sales", "SUM", ColumnType.CURRENCY, AQLColumnCategory.MEASURE));
		AQLFilterColumn top = new AQLFilterColumn(SALES, "Sales", "SUM", ColumnType.CURRENCY, AQLColumnCategory.FILTER, 3, Boolean.TRUE);
		// A null first value followed by "5" makes the engine throw rather than build any SQL.
		top.setFilterValues(new JSONArray().put(JSONObject.NULL).put("5"));
		query.addFilterCol(top);
		assertThrows(Exception.class, () -> sql(query));
	}
}
