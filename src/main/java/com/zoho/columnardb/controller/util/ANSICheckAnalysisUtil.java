/*
 * Diagnoses a failed query-table query from its Java error trace, rewrites the query and checks
 * whether the rewrite runs, building an HTML report as it goes. analyseQuery reads each "Caused
 * by:" message in the trace. For a misplaced ORDER BY it cuts the query at ORDER BY. For a select
 * column missing from GROUP BY, or an unknown c_N column, it calls extractSwizzStmnt, which parses
 * the SQL with SwisSQL and passes the tree to appendSelectColumnsIntoGroupByClause. That method
 * uses extractSelectColumns and extractGroupByColumns, which classify expressions with the three
 * regex helpers, to either widen GROUP BY or swap an alias for its expression. In the check and
 * analysis actions a rewrite is run, turned into view T_<qtId>, queried and dropped; if that
 * fails, the new stack trace is analysed recursively against the rewrite, and the report text is
 * threaded through the returnStr argument.
 */
package com.zoho.columnardb.controller.util;

import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.exception.ConvertException;
import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.GroupByStatement;
import com.adventnet.swissqlapi.sql.statement.select.HavingStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectStatement;
import com.adventnet.swissqlapi.sql.statement.select.SetOperatorClause;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.zoho.columnardb.controller.framework.ReUseRowStoreAdapter;
import com.zoho.columnardb.controller.vw.ChangeDataApplier;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static helpers and no fields, so each call depends on its arguments alone.
 */
public class ANSICheckAnalysisUtil {
		/**
		 * Searches case-sensitively anywhere in the text, so "FROM_UNIXTIME(x)" gives true and
		 * "from_unixtime(x)" gives false; the loop only confirms that at least one match exists.
		 */
		public static boolean isDateColumn(String colName) {
			Boolean dateCol = false;
			Pattern dateColPat = Pattern.compile("FROM_UNIXTIME");
			Matcher dateColM = dateColPat.matcher(colName);
			while (dateColM.find()) {
				dateCol = true;
			}
			return dateCol;
		}
		
		/**
		 * Returns the last T_<digits>?C_<digits> match found, so "FROM_UNIXTIME(T_12.C_3/1000)"
		 * gives "T_12.C_3"; with no match the result stays empty.
		 */
		public static String extractColNameFromDateCol(String dateCol) {
			String dateColumn = "";
			Pattern tNameColName = Pattern.compile("(T_[0-9]*.C_[0-9]*)");
			Matcher colName = tNameColName.matcher(dateCol);
			while (colName.find()) {
				dateColumn = colName.group(1);
			}
			return dateColumn;
		}
		
		public static boolean isAggregateColumn(String colName) {
			boolean aggreCol = false;
			// The (?i) inside the group turns on case-insensitive matching for every alternative
			// after it, and find() is a substring search with no word boundaries, so any text
			// containing one of these words, such as CASE WHEN ... END, counts as aggregate.
			Pattern aggregate = Pattern.compile("((?i)SUM|AVG|BIT_AND|BIT_OR|BIT_XOR|GROUP_CONCAT|STD|VARIANCE|MIN|MAX|COUNT|ROUND|WHEN)");
			Matcher mAggre = aggregate.matcher(colName);
			if (mAggre.find()) {
				aggreCol = true;
			}
			return aggreCol;
		}
		
		/**
		 * Maps each non-aggregate select expression's text to its alias, which is null when the
		 * column has none. Aggregate expressions and a lone constant 1 are left out, a null
		 * statement gives an empty map, and a repeated expression keeps the alias of its last
		 * occurrence.
		 */
		public static HashMap<String, String> extractSelectColumns(SelectStatement selectStmnt, String aliasColumn) {
			HashMap<String, String> select = new HashMap<String, String>();
			if (selectStmnt != null) {
				Vector selectItemList = new Vector();
				selectItemList = selectStmnt.getSelectItemList();
				for (int i = 0; i < selectItemList.size(); i++) {
					if (selectItemList.elementAt(i) instanceof SelectColumn) {
						SelectColumn sc = (SelectColumn) selectItemList.elementAt(i);
						String aliasName = null;
						aliasName = sc.getAliasName();
						Vector v_ce = sc.getColumnExpression();
						// The whole expression vector is tested at once, so one aggregate word
						// anywhere in it skips the entire column.
						boolean isAggreCol = isAggregateColumn(v_ce.toString());
						StringBuilder sel_c = new StringBuilder();
						Boolean add = false;
						for (int ii = 0; ii < v_ce.size(); ii++) {
							if (isAggreCol == false) {
								// Multi-part expressions are joined with no separators and stored
								// after the loop; a single-part expression becomes a key at once.
								if(v_ce.size() > 1){
									sel_c.append(v_ce.elementAt(ii).toString());
									add = true;
								} else {
									if(!v_ce.elementAt(ii).toString().equals("1")) {
										select.put(v_ce.elementAt(ii).toString(), aliasName); //Complete Expression
									}									
								}
							}
						}
						if(add) {
							// A joined expression wrapping FROM_UNIXTIME is keyed by its bare
							// T_n.C_m column, e.g. FROM_UNIXTIME(T_4.C_7*1000) becomes T_4.C_7,
							// the same form extractGroupByColumns produces for date items.
							Boolean dateCol = isDateColumn(sel_c.toString());
							if (dateCol) {
								String selStr = sel_c.toString();
								String col = extractColNameFromDateCol(selStr);
								select.put(col, aliasName);	
							} else {
								select.put(sel_c.toString(), aliasName);
							}
							add = false;
						}
					}
				}
			}
			return select;
		}
		
		/**
		 * Returns the text of each GROUP BY item that is a SelectColumn, in order, with date items
		 * reduced to their T_n.C_m column and commas removed. The statement must not be null; the
		 * only caller checks this first.
		 */
		@SuppressWarnings("rawtypes")
		public static ArrayList<String> extractGroupByColumns (GroupByStatement grpbyStmnt) {
			ArrayList<String> grpBy = new ArrayList<String>();
			Vector grpbyItemList = grpbyStmnt.getGroupByItemList();
			for (int i = 0; i < grpbyItemList.size(); i++) {
				if (grpbyItemList.elementAt(i) instanceof SelectColumn) {
					Boolean dateCol = isDateColumn(grpbyItemList.elementAt(i).toString());
					if (dateCol) {
						String col = extractColNameFromDateCol(grpbyItemList.elementAt(i).toString());
						grpBy.add(col.replace(",", "")); //Completed Column Expression
					} else {
						grpBy.add(grpbyItemList.elementAt(i).toString()); //Completed Column Expression
					}
				}
			}
			return grpBy;
		}
		
		// Rebuilds the query so that non-aggregate select columns are added to the GROUP BY clause,
		// or replaces the alias column with its expression when isAliasCol is set
		public static String appendSelectColumnsIntoGroupByClause(SwisSQLStatement sa, String givenSQL, Boolean isUserQuery, Boolean isAliasCol, String aliasColumn, String finalQuery)
				throws ConvertException, NullPointerException {
			HashMap<String, String> select = new HashMap<String, String>();
			ArrayList<String> grpBy = new ArrayList<String>();
			String value = "";
			boolean isFirst = true;
			try {
				// Anything other than a SELECT query statement falls through and returns
				// finalQuery unchanged.
				if (sa instanceof SelectQueryStatement) {
					SelectQueryStatement s = (SelectQueryStatement) sa;
					SelectStatement selectStmnt = s.getSelectStatement();
					FromClause from_clause = s.getFromClause();
					GroupByStatement grpbyStmnt = s.getGroupByStatement();
					SetOperatorClause setOpClause = s.getSetOperatorClause();
					HavingStatement havingStat = s.getHavingStatement();
					WhereExpression whrExp = s.getWhereExpression();
					// The condition holds whenever there is a GROUP BY or a set operator; clearing
					// isFirst skips the plain rebuild at the end.
					if ((grpbyStmnt != null) || (grpbyStmnt == null && setOpClause != null)) {
						isFirst = false;
						if (grpbyStmnt != null) {
							select = extractSelectColumns(selectStmnt,aliasColumn);
							grpBy = extractGroupByColumns(grpbyStmnt);
						}
						
						// Finds a select entry whose alias, with backticks removed, equals
						// aliasColumn, and returns givenSQL with every occurrence of the alias
						// replaced by that expression. HashMap order decides which entry wins when
						// several share the alias, set-operator branches are not visited, and an
						// entry with a null alias throws inside the try, so the incoming
						// finalQuery is returned.
						if (isAliasCol) {
							for (Map.Entry<String, String> entry : select.entrySet()) {
								String key = entry.getKey();
								value = entry.getValue();
								value = value.replaceAll("`", "");
								if (value.equals(aliasColumn)) {
									finalQuery = givenSQL.replace(aliasColumn, key);
									break;
								}
							}				
						} else {
							if (grpbyStmnt != null) {
								// Group-by columns are dropped from the select map only when the
								// two counts differ; with equal counts every non-aggregate select
								// key is kept and prefixed. For converted queries double quotes
								// are stripped from the group-by text before the lookup.
								if (select.size() != grpBy.size()) {
									for(int i = 0; i < grpBy.size(); i++) {
										String grpByCol = "";
										if(isUserQuery == false) {
											grpByCol = grpBy.get(i).replaceAll("\"","");
										} else {
											grpByCol = grpBy.get(i);
										}
										if (select.containsKey(grpByCol)) {
											select.remove(grpByCol);
										}
									}
								}
								// Keys are joined in HashMap order, each followed by a comma, and
								// the original group-by items follow them. Example: SELECT
								// T_1.C_1, T_1.C_2, SUM(T_1.C_3) ... GROUP BY T_1.C_1 gives keys
								// T_1.C_1 and T_1.C_2; T_1.C_1 is removed because 2 differs from
								// 1, so the result is GROUP BY T_1.C_2, then the original T_1.C_1.
								StringBuilder groupByColumn = new StringBuilder();
								Set keyset = select.keySet();
								
								@SuppressWarnings("rawtypes")
								Iterator iterator = keyset.iterator(); 
								while (iterator.hasNext()) {
									groupByColumn.append(iterator.next()+",");
								}

								// The statement is rebuilt from its select, from, where, group by
								// and having parts only; the four branches differ only in whether
								// WHERE and HAVING are present. Text is appended to finalQuery so
								// that set-operator branches build one string.
								if (havingStat != null && whrExp != null) {
									finalQuery += "" + selectStmnt.toString() + " " + from_clause.toString() + " WHERE " + whrExp.toString() + "  GROUP BY "
											+ groupByColumn.toString()+ (grpbyStmnt.toString().replace("GROUP BY", ""))  + " " + havingStat.toString();
								} else if (havingStat != null && whrExp == null) {
									finalQuery += "" + selectStmnt.toString() + " " + from_clause.toString() + "  GROUP BY "
											+ groupByColumn.toString()+ (grpbyStmnt.toString().replace("GROUP BY", ""))  + " " + havingStat.toString();
								} else if (havingStat == null && whrExp != null) {
									finalQuery += "" + selectStmnt.toString() + " " + from_clause.toString() + " WHERE " + whrExp.toString() + "  GROUP BY "
											+ groupByColumn.toString()+ (grpbyStmnt.toString().replace("GROUP BY", "")) ;
								} else {
									finalQuery += "" + selectStmnt.toString() + " " + from_clause.toString() + "  GROUP BY "
											+ groupByColumn.toString()+ (grpbyStmnt.toString().replace("GROUP BY", "")) ;
								}
							} else if (grpbyStmnt == null && setOpClause != null) {
								// With no GROUP BY, the left side of a set operator is copied as
								// select, from and an optional where.
								if (whrExp != null) {
									finalQuery += "" + selectStmnt.toString() + " " + from_clause.toString() + " WHERE " + whrExp.toString() + " ";
								} else {
									finalQuery += "" + selectStmnt.toString() + " " + from_clause.toString() + " ";
								}
							}
							// Appends the set operator keyword and recurses on the right-hand
							// query, which adds its own rebuilt text to the same finalQuery; each
							// chained operator takes one more level of recursion.
							if (setOpClause != null) {
								String setClause = setOpClause.getSetClause();
								SelectQueryStatement selectqStatementOpClause = setOpClause.getSelectQueryStatement();
								finalQuery += " " + setClause.toString() + " ";
								finalQuery = appendSelectColumnsIntoGroupByClause(selectqStatementOpClause, givenSQL, isUserQuery,isAliasCol,aliasColumn, finalQuery);
							}
						}
					}
					// A plain statement with neither GROUP BY nor a set operator is copied as
					// select, from and an optional where.
					if (isFirst && grpbyStmnt == null) {
						if (whrExp != null) {
							finalQuery += "" + selectStmnt.toString() + " " + from_clause.toString() + " WHERE " + whrExp.toString() + " ";
						} else {
							finalQuery += "" + selectStmnt.toString() + " " + from_clause.toString() + " ";
						}
					}
				}
			} 
			catch (Exception e) {
				// Any failure, including ConvertException, is only printed; the method then
				// returns whatever finalQuery held, which may be partial text.
				e.printStackTrace();
			}
			return finalQuery;
		}
		
		/**
		 * Parses the SQL and returns the rewritten query; "" means nothing was produced. A parse
		 * failure is thrown to the caller.
		 */
		public static String extractSwizzStmnt(String givenSQL, Boolean isUserQuery, Boolean isAliasCol, String aliasColumn) throws Exception {
			SwisSQLStatement origSwisStmt;
			String query = "";
			try {
				SwisSQLAPI zSQLAPI = new SwisSQLAPI();
				zSQLAPI.setSQLString(givenSQL);
				origSwisStmt = zSQLAPI.parse();
				// The spacing change comes after parsing, so the parsed tree is unaffected; it
				// only changes the text that alias mode edits and returns.
				givenSQL = givenSQL.replace(" * 1000","*1000");
				// Rewrite errors are swallowed inside appendSelectColumnsIntoGroupByClause, so
				// parse failures are what reach the catch and get rethrown.
				query = appendSelectColumnsIntoGroupByClause(origSwisStmt, givenSQL, isUserQuery, isAliasCol, aliasColumn, query);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			return query;
		}
		
		/**
		 * Callers read the first row as converted query, user query and table name at indexes 0, 1
		 * and 2, so an empty result throws IndexOutOfBoundsException at get(0).
		 */
		public static ArrayList<Object[]> getQueryFromQtId(long qtId, long dbId, ReUseRowStoreAdapter userTestAdapter) throws Exception {
			String sql = QueryUtil.getSQLString("ZDBGetConvQueryFromQueryTableId", new Object[][] { { "ID", qtId }, {"DBID", dbId} }, true);
			return SQLQueryAPI.getAsListOfArray(sql, userTestAdapter);
		}
		
		/**
		 * Starts a top-level analysis with no rewrite yet, isFirst true and an empty report.
		 */
		public static String analyseQuery(String errTrace, long qtId, long dbId, ReUseRowStoreAdapter userTestAdapter,
				ReUseRowStoreAdapter colDBTestAdapter, RptSlaveAdapter rptSlaveAdapter, String actionStr) throws Exception {
			return analyseQuery(errTrace, qtId,  dbId,  userTestAdapter,  colDBTestAdapter, rptSlaveAdapter, actionStr, "", true, "");
		}
		
		/**
		 * On the first call the query is loaded by qtId; on nested calls correctConQuery is the
		 * rewrite that just failed and errTrace is its stack trace. A successful check returns the
		 * report at once.
		 */
		public static String analyseQuery(String errTrace, long qtId, long dbId, ReUseRowStoreAdapter userTestAdapter,
				ReUseRowStoreAdapter colDBTestAdapter, RptSlaveAdapter rptSlaveAdapter, String actionStr, String correctConQuery, Boolean isFirst, String returnStr) throws Exception {
			// isAliasCol and aliasColumn persist across loop iterations, so after a c_N cause,
			// later causes in the same trace are rewritten in alias mode.
			Boolean isAliasCol = false,  isUserQuery = true, isErrorFound = false;
			String aliasColumn = "";
			String excepStrFromErrTrace = "";
			// Because (.*) stops at a line end, group 2 is the message of one Caused by line, and
			// every such line is visited in turn.
			Pattern expPat = Pattern.compile("(Caused\\sby:\\s(.*))");
			String exceptionSelect = "java.sql.SQLSyntaxErrorException: line 1, The columns in the SELECT clause must be contained in the GROUP BY clause.";
			Pattern colAliasPat = Pattern.compile("java.sql.SQLSyntaxErrorException: line 1, Column 'c_([0-9]*)' not found in any specified table.");
			String orderByExec = "java.sql.SQLSyntaxErrorException: line 1, Syntax error on 'ORDER'.  The correct syntax is:";
			String qtConvQuery = "", qtUserQuery = "", qtName = "";
			StringWriter sw = null;
			PrintWriter pw = null;
			String correctConvQuery = "", correctUserQuery = "";
			List<Object[]> convQueryOp = new ArrayList<Object[]>();
			List<Object[]> correctConvQueryOp = new ArrayList<Object[]>();
			
			Matcher excep = expPat.matcher(errTrace);
			while (excep.find()) {
				excepStrFromErrTrace = excep.group(2); //Complete Exception String
				// Compared with all spaces removed, so spacing differences still match; the GROUP
				// BY message below is compared exactly.
				if (excepStrFromErrTrace.replaceAll(" ","").equals(orderByExec.replaceAll(" ",""))) {
					isErrorFound = true;
					
					// The first call loads the stored query and nested calls use the failed
					// rewrite; either one is run only to count its rows for the report.
					if (isFirst) {
						ArrayList<Object[]> convQuery = getQueryFromQtId(qtId, dbId, userTestAdapter);
						Object[] QTableRow = convQuery.get(0);
						qtConvQuery = String.valueOf(QTableRow[0]);
						qtUserQuery = String.valueOf(QTableRow[1]);
						qtName = String.valueOf(QTableRow[2]);
						convQueryOp = SQLQueryAPI.getAsListOfArray(qtConvQuery, rptSlaveAdapter);   
					} else {
						convQueryOp = SQLQueryAPI.getAsListOfArray(correctConQuery, rptSlaveAdapter);
					}
					
					if(actionStr.equals("ANSIQUERYCHECK")) {
						if (isFirst) {
							// Keeps the text before the first case-sensitive ORDER BY, so "SELECT
							// ... FROM T_1 ORDER BY C_2" becomes "SELECT ... FROM T_1 "; a query
							// without it is kept whole.
							String[] parts = qtConvQuery.split("ORDER BY");
							correctConvQuery = parts[0];
						} else {
							String[] parts = correctConQuery.split("ORDER BY");
							correctConvQuery = parts[0];
						}
						try {
							correctConvQueryOp = SQLQueryAPI.getAsListOfArray(correctConvQuery, rptSlaveAdapter);
							if (isFirst) {
								// The header is added before the view is built, so if createView
								// or the probe fails it still reaches the nested call.
								returnStr += "<br><br>QueryTable ID=" + qtId + "<br>QueryTable Name:" + IAMEncoder.encodeHTML(qtName)
										+ "<br>Original Query:" + IAMEncoder.encodeHTML(qtConvQuery) + "<br><br>No. Of Rows:" + convQueryOp.size() + "<br><BR> Trace: " + IAMEncoder.encodeHTML(errTrace) + "<br><br>";
								// The rewrite becomes view T_<qtId>, is queried once to show it
								// runs, then dropped; the drop happens only after the probe
								// succeeds.
								ChangeDataApplier.createView(dbId, qtId, userTestAdapter, colDBTestAdapter,
										correctConvQuery);
								String delString = "drop view if exists T_" + qtId;
								returnStr += "<BR><BR>Correct Query:" + IAMEncoder.encodeHTML(correctConvQuery) + "<BR><BR>Correct Query Op:"
										+ correctConvQueryOp.size() + "<BR><BR>";
								SQLQueryAPI.getFirstResultAsArray("select * from T_"+ qtId, colDBTestAdapter);
								SQLQueryAPI.executeUpdate(delString, colDBTestAdapter);
							} else {
								returnStr += "<br><BR> correct query:" + IAMEncoder.encodeHTML(correctConvQuery) + "<BR><BR> output size"
								+ correctConvQueryOp.size() + "<br><br>";
								ChangeDataApplier.createView(dbId, qtId, userTestAdapter, colDBTestAdapter,
										correctConvQuery);
								String delString = "drop view if exists T_" + qtId;
								SQLQueryAPI.getFirstResultAsArray("select * from T_"+ qtId, colDBTestAdapter);
								SQLQueryAPI.executeUpdate(delString, colDBTestAdapter);
							}
							return returnStr;
						} catch (Exception e) {
							sw = new StringWriter();
							pw = new PrintWriter(sw);
							e.printStackTrace(pw);
							String trace = sw.toString();
							// This failure's stack trace becomes the next errTrace and the failed
							// rewrite becomes the base query, so corrections build on each other;
							// the nested result replaces returnStr and the outer scan continues.
							returnStr = analyseQuery(trace, qtId, dbId, userTestAdapter, colDBTestAdapter, rptSlaveAdapter,
									actionStr, correctConvQuery, false, returnStr);
						}		
					}
					// With actions other than ANSIQUERYCHECK this cause adds no report text.
					continue;
				} else if(excepStrFromErrTrace.equals(exceptionSelect)) {
					isErrorFound = true;
					
					if (isFirst) {
						ArrayList<Object[]> convQuery = getQueryFromQtId(qtId, dbId, userTestAdapter);
						Object[] QTableRow = convQuery.get(0);
						qtConvQuery = String.valueOf(QTableRow[0]);
						qtUserQuery = String.valueOf(QTableRow[1]);
						qtName = String.valueOf(QTableRow[2]);
						convQueryOp = SQLQueryAPI.getAsListOfArray(qtConvQuery, rptSlaveAdapter);   
					} else {
						convQueryOp = SQLQueryAPI.getAsListOfArray(correctConQuery, rptSlaveAdapter);
					}
					
					// Adds non-aggregate select columns to GROUP BY, with alias mode off unless an
					// earlier c_N cause turned it on.
					if (actionStr.equals("ANSIQUERYANALYSIS") || actionStr.equals("ANSIQUERYCHECK")) {
						if (isFirst) {
							// extractSwizzStmnt runs outside the try, so a parse failure leaves
							// analyseQuery instead of starting a nested analysis.
							correctConvQuery = extractSwizzStmnt(qtConvQuery, isUserQuery, isAliasCol, aliasColumn);  
						} else {
							correctConvQuery = extractSwizzStmnt(correctConQuery, isUserQuery, isAliasCol, aliasColumn);
						}
						try {
							correctConvQueryOp = SQLQueryAPI.getAsListOfArray(correctConvQuery, rptSlaveAdapter); 
							if (isFirst) {
								
								returnStr += "<br><br>QueryTable ID=" + qtId + "<br>QueryTable Name:" + IAMEncoder.encodeHTML(qtName)
										+ "<br>Original Query:" + IAMEncoder.encodeHTML(qtConvQuery) + "<br><br>No. Of Rows:" + convQueryOp.size() + "<br><BR> Trace: " + IAMEncoder.encodeHTML(errTrace) + "<br><br>";
								ChangeDataApplier.createView(dbId, qtId, userTestAdapter, colDBTestAdapter,
										correctConvQuery);
								String delString = "drop view if exists T_" + qtId;
								returnStr += "<BR><BR>Correct Query:" + IAMEncoder.encodeHTML(correctConvQuery) + "<BR><BR>Correct Query Op:"
										+ correctConvQueryOp.size() + "<BR><BR>";
								SQLQueryAPI.getFirstResultAsArray("select * from T_"+ qtId, colDBTestAdapter);
								SQLQueryAPI.executeUpdate(delString, colDBTestAdapter);
							} else {
								returnStr += "<br><BR> correct query:" + IAMEncoder.encodeHTML(correctConvQuery) + "<BR><BR> output size"
										+ correctConvQueryOp.size() + "<br><br>";
								ChangeDataApplier.createView(dbId, qtId, userTestAdapter, colDBTestAdapter, correctConvQuery);
								String delString = "drop view if exists T_" + qtId;
								SQLQueryAPI.getFirstResultAsArray("select * from T_"+ qtId, colDBTestAdapter);
								SQLQueryAPI.executeUpdate(delString, colDBTestAdapter);
							}
							return returnStr;
						} catch (Exception e) {
							sw = new StringWriter();
							pw = new PrintWriter(sw);
							e.printStackTrace(pw);
							String trace = sw.toString();
							returnStr = analyseQuery(trace, qtId, dbId, userTestAdapter, colDBTestAdapter, rptSlaveAdapter, actionStr, correctConvQuery, false, returnStr);
						}		
					} 
					// Only rewrites and reports the user-facing query, with no execution or view;
					// qtUserQuery is loaded only when isFirst is true.
					if (actionStr.equals("GETANSIUSERQUERY")) {
						correctUserQuery = extractSwizzStmnt(qtUserQuery, isUserQuery, isAliasCol, aliasColumn);
						returnStr += "<br><br>QueryTable Name:" + IAMEncoder.encodeHTML(qtName)
								+ "<br><br>Original Query:" + IAMEncoder.encodeHTML(qtUserQuery) + "<br><br>Corrected Query:" + IAMEncoder.encodeHTML(correctUserQuery) + "<br><br><br><br>";
					}
					continue;
				} else {
					// Other messages are matched against the column-not-found pattern; the
					// captured number becomes the upper-case alias, e.g. 'c_12' gives C_12.
					Matcher excepColAlias = colAliasPat.matcher(excepStrFromErrTrace);
					if (actionStr.equals("ANSIQUERYANALYSIS") || actionStr.equals("ANSIQUERYCHECK")) {
						while (excepColAlias.find()) {
							isErrorFound = true;
							isAliasCol = true;
							aliasColumn = "C_" + excepColAlias.group(1);
							if (isFirst) {
								ArrayList<Object[]> convQuery = getQueryFromQtId(qtId, dbId, userTestAdapter);
								Object[] QTableRow = convQuery.get(0);
								qtConvQuery = String.valueOf(QTableRow[0]);
								qtName = String.valueOf(QTableRow[2]);	
								// This branch runs both queries on userTestAdapter rather than
								// rptSlaveAdapter, and outside the try, so their failures
								// propagate.
								convQueryOp = SQLQueryAPI.getAsListOfArray(qtConvQuery, userTestAdapter);
								correctConvQuery = extractSwizzStmnt(qtConvQuery, isUserQuery, isAliasCol, aliasColumn);
								correctConvQueryOp = SQLQueryAPI.getAsListOfArray(correctConvQuery, userTestAdapter);
							} else {
								correctConvQuery = extractSwizzStmnt(correctConQuery, isUserQuery, isAliasCol, aliasColumn);
								correctConvQueryOp = SQLQueryAPI.getAsListOfArray(correctConvQuery, userTestAdapter);
							}
							try {
								if (isFirst) {
									returnStr += "<br><br>QueryTable ID=" + qtId + "<br>QueryTable Name:" + IAMEncoder.encodeHTML(qtName) + "<br>Original Query:" + IAMEncoder.encodeHTML(qtConvQuery) + "<br><br>No. Of Rows:" + convQueryOp.size() +  "<br><BR> Trace: " + IAMEncoder.encodeHTML(errTrace) + "<br><br>";
									ChangeDataApplier.createView(dbId, qtId, userTestAdapter, colDBTestAdapter,correctConvQuery);
									String delString = "drop view if exists T_" + qtId;
									returnStr += "<BR><BR>Correct Query:" + IAMEncoder.encodeHTML(correctConvQuery) + "<BR><BR>Correct Query Op:" + correctConvQueryOp.size() + "<BR><BR>";	
									SQLQueryAPI.getFirstResultAsArray("select * from T_"+ qtId, colDBTestAdapter);
	 								SQLQueryAPI.executeUpdate(delString, colDBTestAdapter);
								} else {
									returnStr += "<br><BR> correct query:" + IAMEncoder.encodeHTML(correctConvQuery) + "<BR><BR> output size"+ correctConvQueryOp.size() + "<br><br>";
									ChangeDataApplier.createView(dbId, qtId, userTestAdapter, colDBTestAdapter, correctConvQuery);
									String delString = "drop view if exists T_" + qtId;
									SQLQueryAPI.getFirstResultAsArray("select * from T_"+ qtId, colDBTestAdapter);
	 								SQLQueryAPI.executeUpdate(delString, colDBTestAdapter);
								}
								return returnStr;
							} catch (Exception e) {
								sw = new StringWriter();
								pw = new PrintWriter(sw);
								e.printStackTrace(pw);
								String trace = sw.toString();
								returnStr = analyseQuery(trace, qtId, dbId, userTestAdapter, colDBTestAdapter, rptSlaveAdapter, actionStr, correctConvQuery, false, returnStr);
								// Only aliasColumn is cleared after the nested call; isAliasCol
								// stays true.
								aliasColumn = "";
							}
						}
					}
				}
			}
			// When no handled cause added text, the report still names the table and carries the
			// raw trace.
			if (returnStr.isEmpty()) {
				ArrayList<Object[]> convQuery = getQueryFromQtId(qtId, dbId, userTestAdapter);
				Object[] QTableRow = convQuery.get(0);
				qtConvQuery = String.valueOf(QTableRow[0]);
				qtName = String.valueOf(QTableRow[2]);
				returnStr += "<br><br>QueryTable ID=" + qtId + "<br>QueryTable Name:" + IAMEncoder.encodeHTML(qtName)
						+ "<BR><BR> Trace: " + IAMEncoder.encodeHTML(errTrace) + "<br><br>";
			}
			// A nested level that finishes without returning early adds its own trace, so the
			// report shows why that level's rewrite failed.
			if (!isFirst && !returnStr.isEmpty()) {
				returnStr += "<br><BR>Trace Final:" + IAMEncoder.encodeHTML(errTrace) + "<BR><BR>";
			}
			return returnStr;
		}

}
