/*
 * Splits the given columns into aggregated measures and plain dimensions, runs SQLite-backed
 * queries through InsightSQLiteAPIImpl, and turns the results into narrated insights (plain text
 * plus HTML) collected in named InsightGroup entries. Callers construct the finder, call
 * findSInsights, then read getInsightGroupMap; groups are created or extended on demand and the
 * map is never cleared, so a second findSInsights call adds to the same groups. findSInsights
 * first narrates totals of SUM measures, then hands off to trend handling only when some dimension
 * has DATE type. Narrations are grouped by measure column name, plus one shared group for the
 * combined two-total narration, and the time zone and locale kept at construction format dates
 * inside narrations.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.genericnumber.GenericArithmeticHelper;
import com.zoho.nlp.genericnumber.Numeric;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.raz.insights.sql.QueryColumn;
import com.zoho.nlp.raz.insights.sql.sqlite.QueryRowData;
import com.zoho.nlp.raz.insights.sql.sqlite.SQLFunction;
import com.zoho.nlp.sql.Column;
import com.zoho.nlp.sqlite.Sort;
import com.zoho.nlp.util.NLPUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class InsightFinder {

	/**
	 * Measures are the columns whose function NLPUtil.isAggFunction accepts and every other column
	 * is a dimension; both arrays keep the input order, and the indices built by getDimIndeces
	 * point into dimensionColumns.
	 */
	private InsightColumn measureColumns[];
	private InsightColumn dimensionColumns[];
	
	/**
	 * Keyed by group name (a measure column name or the common group key), filled only through
	 * updateInsightGroup and handed out as-is by getInsightGroupMap; being a HashMap, group
	 * iteration order is unspecified.
	 */
	private Map<String, InsightGroup> insightGroupMap;
	private InsightGroupType insightGroupType;
	
	/**
	 * Passed to date formatting and to the narrator helpers so dates in narrations follow the
	 * caller's zone and language.
	 */
	private TimeZone timeZone;
	private Locale locale;
	
	/**
	 * A null array leaves both arrays empty, which makes the group type UNKNOWN; a null element
	 * inside the array would fail on getFunction.
	 */
	public InsightFinder(InsightColumn insightColumns[], TimeZone timeZone, Locale locale) {
		List<InsightColumn> measInsColList = new ArrayList<>();
		List<InsightColumn> dimInsColList = new ArrayList<>();
		
		if(insightColumns != null) {
			for(int i = 0; i < insightColumns.length; i++) {
				Function func = insightColumns[i].getFunction();
				if(NLPUtil.isAggFunction(func)) {
					measInsColList.add(insightColumns[i]);
				} else {
					dimInsColList.add(insightColumns[i]);
				}
			}
		}
		
		measureColumns = measInsColList.toArray((new InsightColumn[measInsColList.size()]));
		dimensionColumns = dimInsColList.toArray((new InsightColumn[dimInsColList.size()]));
		
		insightGroupMap = new HashMap<>();
		
		this.timeZone = timeZone;
		this.locale = locale;
		
		// Must run after both arrays are assigned, because it classifies purely by their lengths.
		updateInsightGroupType();
	}
	
	/**
	 * Aggregate insights run before trend insights, so when a measure's group receives both, the
	 * total narration is added first; the whole trend step is skipped when no dimension has DATE
	 * type.
	 */
	public void findSInsights() {
		Pair<Integer[], Integer[]> dimIndeces = getDimIndeces();
		Integer dateColIndeces[] = dimIndeces.getFirst();
		Integer otherGBColIndeces[] = dimIndeces.getSecond();
		
		handleAggInsight(measureColumns);
		
		
		if(dateColIndeces.length > 0) {
			handleTrendInsight(measureColumns, dateColIndeces, otherGBColIndeces);
		}
	}
	
	public Map<String, InsightGroup> getInsightGroupMap() {
		return insightGroupMap;
	}
	
	private void handleTrendInsight(InsightColumn[] measureCols, Integer[] dateColIndeces, Integer[] otherDimIndeces) {
		// Branch choice by example: dimensions [DATE order_date] give one date index and no
		// others, so the first branch runs; [DATE order_date, TEXT region] reach the else branch;
		// two DATE dimensions with nothing else also reach the else branch, where the inner check
		// needs exactly one date column, so nothing runs.
		if(otherDimIndeces.length == 0 && dateColIndeces.length == 1) {
			handleOnlyOneDateGroupColInsights(measureCols, dateColIndeces[0]);
			handleStartEndTimeInsight(measureCols, dateColIndeces[0], null);
		} else {
			InsightSQLiteAPIImpl insightSQLiteAPIImpl = new InsightSQLiteAPIImpl();
			if(dateColIndeces.length == 1) {
				for(int i = 0; i < measureCols.length; i++) {
					InsightColumn measureCol = measureCols[i];
					Function measureFun = measureCol.getFunction();
					
					// Only SUM measures get the grouped trend query; other aggregate functions are
					// skipped here.
					if(measureFun == Function.SUM) {
						Integer dateColIndex = dateColIndeces[0];
						InsightColumn dateCol = dimensionColumns[dateColIndex];
						QueryColumn groupByCol = new QueryColumn(dateCol, SQLFunction.ACTUAL);
						QueryColumn[] groupByCols = {groupByCol};
						
						List<QueryColumn> queryColumnList = new ArrayList<>();
						QueryColumn queryColSum = new QueryColumn(measureCol, SQLFunction.SUM);
						queryColumnList.add(queryColSum);
						QueryColumn queryColActual = new QueryColumn(measureCol, SQLFunction.ACTUAL);
						queryColumnList.add(queryColActual);
						QueryColumn queryCols[] = queryColumnList.toArray(new QueryColumn[queryColumnList.size()]);
						
						SQLUtil.getDispColVSQueryCol(queryCols);
						
						// Groups by the raw date value and sorts ascending on that group column,
						// so the first returned row holds the earliest date and the last row the
						// latest.
						QueryData dateColMeaVal = insightSQLiteAPIImpl.getQueryData(queryCols, groupByCols, groupByCol, Sort.ASCENDING, null, null);
						InsightColumn childDimCol = null;
						InsightColumn parentDimCol = null;
						// Parent and child are the dimensions right before and after the date
						// column in input order, which can include columns with a null type that
						// getDimIndeces leaves out; e.g. [region, date, product] with date at
						// index 1 gives parent region and child product, while a date at the last
						// index gives no child and nothing more happens for that measure.
						if(dimensionColumns != null) {
							if(dateColIndex > 0 && dateColIndex < dimensionColumns.length) {
								parentDimCol = dimensionColumns[dateColIndex -1];
							}
							
							if(dateColIndex < dimensionColumns.length - 1) {
								childDimCol = dimensionColumns[dateColIndex + 1];
							}
						}
						
						if(childDimCol != null) {
							handleTrendInsightWithChildGrouping(measureCol, dateCol, childDimCol, dateColMeaVal);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Only AVERAGE measures are narrated here; for each it gathers the lowest value with its
	 * dates, the highest value with its dates and the overall average.
	 */
	private void handleOnlyOneDateGroupColInsights(InsightColumn[] measureCols, Integer dateColIndex) {
		InsightSQLiteAPIImpl insightSQLiteAPIImpl = new InsightSQLiteAPIImpl();
		final InsightColumn dateCol = dimensionColumns[dateColIndex];
		for(int i = 0; i < measureCols.length; i++) {
			InsightColumn measureCol = measureCols[i];
			Function measureFunction = measureCol.getFunction();

			if(measureFunction == Function.AVERAGE) {
				List<QueryColumn> minSelectColList = new ArrayList<>();
				final QueryColumn minMeaCol = new QueryColumn(measureCol, SQLFunction.ACTUAL);
				final QueryColumn minDateCol = new QueryColumn(dateCol, SQLFunction.ACTUAL);
				minSelectColList.add(minMeaCol);
				minSelectColList.add(minDateCol);
				// The min lookup selects raw measure values with their dates; if several rows come
				// back (for instance tied minimums), each row adds a date while minValue ends up
				// as the value of the last row read.
				QueryData minQueryData = insightSQLiteAPIImpl.getMinValue(minSelectColList.toArray(new QueryColumn[minSelectColList.size()]), minMeaCol);

				String minValue = null;
				List<String> minValTime = new ArrayList<>();
				if(minQueryData != null) {
					QueryRowData sqlRowDataArr[] = minQueryData.getSQLRowData();
					for(QueryRowData sqlRowData : sqlRowDataArr) {
						minValue = sqlRowData.getData(minMeaCol.getDispColName()).getValue();
						minValTime.add(sqlRowData.getData(minDateCol.getDispColName()).getValue());
					}
				}
				
				
				List<QueryColumn> maxSelectColList = new ArrayList<>();
				final QueryColumn maxMeaCol = new QueryColumn(measureCol, SQLFunction.ACTUAL);
				final QueryColumn maxDateCol = new QueryColumn(dateCol, SQLFunction.ACTUAL);
				maxSelectColList.add(maxMeaCol);
				maxSelectColList.add(maxDateCol);
				String maxValue = null;
				List<String> maxValTime = new ArrayList<>();
				QueryData maxQueryData = insightSQLiteAPIImpl.getMaxValue(maxSelectColList.toArray(new QueryColumn[maxSelectColList.size()]), maxMeaCol);
				if(maxQueryData != null) {
					QueryRowData sqlRowDataArr[] = maxQueryData.getSQLRowData();
					for(QueryRowData sqlRowData : sqlRowDataArr) {
						maxValue = sqlRowData.getData(maxMeaCol.getDispColName()).getValue();
						maxValTime.add(sqlRowData.getData(maxDateCol.getDispColName()).getValue());
					}
				}
				
				List<QueryColumn> avgSelectColList = new ArrayList<>();
				final QueryColumn avgMeaCol = new QueryColumn(measureCol, SQLFunction.AVG);
				avgSelectColList.add(avgMeaCol);
				// No grouping, so one row is expected; any other row count leaves avgValue null
				// and null is what the narrator receives.
				QueryData avgQueryData = insightSQLiteAPIImpl.getQueryData(avgSelectColList.toArray(new QueryColumn[avgSelectColList.size()]), null, null, null, null, null);
				String avgValue = null;
				if (avgQueryData != null) {
					QueryRowData[] sqlRowDataArr = avgQueryData.getSQLRowData();
					if (sqlRowDataArr != null && sqlRowDataArr.length == 1) {
						avgValue = sqlRowDataArr[0].getData(avgMeaCol.getDispColName()).getValue();
					}
				}

				// The narration is stored under the measure column name, sharing a group with any
				// other narration produced for the same column.
				InsightNarrator insightNarrator = InsightNarratorUtil.getAvgValGroupByDateColAlone(measureCol, dateCol, avgValue, minValue, maxValue, minValTime.toArray(new String[minValTime.size()]), maxValTime.toArray(new String[maxValTime.size()]), timeZone, locale);
				InsightNarratorBuilder insightNarratorBuilder = insightNarrator.getInsightNarratorBuilder();
				String insightNarration = insightNarratorBuilder.getInsightNarration();
				String insightNarrationHtml = insightNarratorBuilder.getInsightNarrationHtml();
				
				updateInsightGroup(measureCol.getColName(), insightNarration, insightNarrationHtml);
			}
		}
		
	}

	private void handleTrendInsightWithChildGrouping(InsightColumn measureCol, InsightColumn dateCol, InsightColumn childDimCol, QueryData dateColMeaVal) {
		InsightSQLiteAPIImpl insightSQLiteAPIImpl = new InsightSQLiteAPIImpl();
		QueryRowData rowDataArr[] = dateColMeaVal.getSQLRowData();
		// Runs only with more than three date groups, e.g. four distinct dates; with three or
		// fewer nothing is queried. Because dateColMeaVal is sorted ascending by date, index 0 is
		// the earliest date group and the last index the latest.
		if(rowDataArr != null && rowDataArr.length > 3) {
			QueryRowData minDateMeaVal = rowDataArr[0];
			QueryRowData maxDateMeaVal = rowDataArr[rowDataArr.length - 1];
			
			List<QueryColumn> queryColList = new ArrayList<>();
			final QueryColumn queryColSum = new QueryColumn(measureCol, SQLFunction.SUM);
			queryColList.add(queryColSum);
			
			List<QueryColumn> groupByColList = new ArrayList<>();
			QueryColumn groupByCol = new QueryColumn(dateCol, SQLFunction.ACTUAL);
			groupByColList.add(groupByCol);

			QueryColumn sortByCol = new QueryColumn(measureCol, SQLFunction.ACTUAL);
			insightSQLiteAPIImpl.getQueryData(queryColList.toArray(new QueryColumn[queryColList.size()]), groupByColList.toArray(new QueryColumn[groupByColList.size()]), sortByCol, Sort.ASCENDING, null, null);
		}
	}
	
	private void updateColFunPair(List<Pair<Column, SQLFunction[]>> columnVSFunctions, Column measureCol, SQLFunction... sqlFunctions) {
		Pair<Column, SQLFunction[]> columnFunctionPair = new Pair<>(measureCol, sqlFunctions);
		columnVSFunctions.add(columnFunctionPair);
	}
	
	
	
	@SuppressWarnings("unused")
	private void handleTrendInsightWithParentChildGrouping(Column measureCols[], Column dateColumn, Column parentDimCol, Column childDimCol) {
		
	}
	
	/**
	 * Totals each SUM measure with an ungrouped query, narrates each total in the measure's own
	 * group, and, when exactly two totals exist, adds one narration relating them in the common
	 * group.
	 */
	private void handleAggInsight(InsightColumn[] measureCols) {
		// Insertion order matters: the LinkedHashMap keeps measures in measureCols order so the
		// first and second columns used below follow the input order.
		Map<InsightColumn, Numeric> sumMeasureColVSVal = new LinkedHashMap<>();
		
		for(InsightColumn measureCol : measureCols) {
			InsightSQLiteAPIImpl insightSQLiteAPI = new InsightSQLiteAPIImpl();
			Function function = measureCol.getFunction();
			if(function != null && function == Function.SUM) {
				List<QueryColumn> queryColList = new ArrayList<>();
				QueryColumn queryColAvg = new QueryColumn(measureCol, SQLFunction.SUM);
				queryColList.add(queryColAvg);
				QueryColumn selectColumns[] = queryColList.toArray(new QueryColumn[queryColList.size()]);
				
				Map<String, QueryColumn> dispColVSQueryColumn = SQLUtil.getDispColVSQueryCol(selectColumns);
				// Ungrouped SUM, so exactly one row is expected; any other row count produces no
				// narration and no recorded total for that measure.
				QueryData queryData = insightSQLiteAPI.getQueryData(selectColumns, null, null, null, null, null);
				QueryRowData rowDataArr[] = queryData.getSQLRowData();
				if(rowDataArr != null && rowDataArr.length == 1) {
					QueryRowData rowData = rowDataArr[0];
					
					// Reads each cell through the display-name mapping SQLUtil built for the
					// select columns, since rows are addressed by display column name.
					for(Map.Entry<String, QueryColumn> entry : dispColVSQueryColumn.entrySet()) {
						String dispCol = entry.getKey();
						QueryColumn queryCol = entry.getValue();
						
						CellInfo cellInfo = rowData.getData(dispCol);
						String aggValStr = cellInfo.getValue();
						Numeric aggVal = SQLUtil.getNumericVal(queryColAvg, SQLFunction.SUM, aggValStr);
						sumMeasureColVSVal.put(measureCol, aggVal);
						
						InsightNarrator insightNarrator = InsightNarratorUtil.getTotalInsightNarration(queryCol.getTblName(), queryCol.getColName(), null, null, aggVal, Function.SUM);
						
						InsightNarratorBuilder insightNarratorBuilder = insightNarrator.getInsightNarratorBuilder();
						String insightNarration = insightNarratorBuilder.getInsightNarration();
						String insightNarrationHtml = insightNarratorBuilder.getInsightNarrationHtml();
						
						updateInsightGroup(queryCol.getInsightCol().getColName(), insightNarration, insightNarrationHtml);
					}
				}
			}
		}
		
		
		// Example: measures [SUM(a), AVERAGE(b), SUM(c)] record totals for a and c only, so size
		// is 2 and the narration compares a (first) with c (second); with one or three SUM totals
		// no combined narration is made.
		if(sumMeasureColVSVal.size() == 2) {
			Set<InsightColumn> sumInsightColsSet = sumMeasureColVSVal.keySet();
			InsightColumn sumInsightColsArr[] = sumInsightColsSet.toArray(new InsightColumn[sumInsightColsSet.size()]);
			
			InsightColumn firstMeasureCol = sumInsightColsArr[0];
			InsightColumn secondMeasureCol = sumInsightColsArr[1];
			
			Numeric firstMeasureVal = sumMeasureColVSVal.get(firstMeasureCol);
			Numeric secondMeasureVal = sumMeasureColVSVal.get(secondMeasureCol);
			
			InsightNarrator insightNarrator = InsightNarratorUtil.getTotalAccountedInsightNarration(firstMeasureCol, firstMeasureVal, secondMeasureCol, secondMeasureVal);
			InsightNarratorBuilder insightNarratorBuilder = insightNarrator.getInsightNarratorBuilder();
			String insightNarration = insightNarratorBuilder.getInsightNarration();
			String insightNarrationHtml = insightNarratorBuilder.getInsightNarrationHtml();
			
			updateInsightGroup("INSIGHTS_NARRATION_COMMON_GROUP", insightNarration, insightNarrationHtml);
		}
	}
	
	/**
	 * For each SUM measure, takes the summed value at the earliest and at the latest date of the
	 * date column and narrates the percent change between them.
	 */
	private void handleStartEndTimeInsight(InsightColumn[] measureCols, Integer dateColumnIndex, InsightColumn nonDateGroupByCol) {
		
		InsightSQLiteAPIImpl insightSQLiteAPI = new InsightSQLiteAPIImpl();
		InsightColumn dateColumn = dimensionColumns[dateColumnIndex];
		
		GenericArithmeticHelper genericArithmeticHelper = new GenericArithmeticHelper<>();
		
		for(InsightColumn measureCol : measureCols) {
			Function function = measureCol.getFunction();
			if(function != null && function == Function.SUM) {
				
				List<QueryColumn> startDateVal = new ArrayList<>();
				final QueryColumn startDateValQueryCol = new QueryColumn(measureCol, SQLFunction.SUM);
				final QueryColumn startDateQueryCol = new QueryColumn(dateColumn, SQLFunction.ACTUAL);
				startDateVal.add(startDateQueryCol);
				startDateVal.add(startDateValQueryCol);
				// Min and max are keyed on the date column rather than the measure, so these rows
				// are the earliest and latest dates, each with its SUM of the measure.
				QueryData minQueryData = insightSQLiteAPI.getMinValue(startDateVal.toArray(new QueryColumn[startDateVal.size()]), startDateQueryCol);
				
				List<QueryColumn> endDateVal = new ArrayList<>();
				final QueryColumn endDateValQueryCol = new QueryColumn(measureCol, SQLFunction.SUM);
				final QueryColumn endDateQueryCol = new QueryColumn(dateColumn, SQLFunction.ACTUAL);
				endDateVal.add(endDateQueryCol);
				endDateVal.add(endDateValQueryCol);
				QueryData maxQueryData = insightSQLiteAPI.getMaxValue(endDateVal.toArray(new QueryColumn[endDateVal.size()]), endDateQueryCol);
				
				String startValueStr = null;
				String endValueStr = null;
				String startDate = null;
				String endDate = null;
				if(minQueryData != null && maxQueryData != null) {
					QueryRowData minQueryRowData[] = minQueryData.getSQLRowData();
					if(minQueryRowData != null && minQueryRowData.length == 1) {
						startDate = minQueryRowData[0].getData(startDateQueryCol.getDispColName()).getValue();
						startValueStr = minQueryRowData[0].getData(startDateValQueryCol.getDispColName()).getValue();
					}
					
					QueryRowData maxQueryRowData[] = maxQueryData.getSQLRowData();
					if(maxQueryRowData != null && maxQueryRowData.length == 1) {
						endDate = maxQueryRowData[0].getData(endDateQueryCol.getDispColName()).getValue();
						endValueStr = maxQueryRowData[0].getData(endDateValQueryCol.getDispColName()).getValue();
					}
				}
				
				// startDate or endDate is still null when either query returned null or did not
				// return exactly one row; no narration is added for the measure in that case.
				if(startDate == null || endDate == null) {
					continue;
				}
				// Date cells are parsed as long timestamps before formatting with the date
				// column's function; a non-numeric string makes Long.valueOf throw
				// NumberFormatException.
				String startDateWithFormat = DateNarrationUtil.convertTimeStamp(Long.valueOf(startDate), dateColumn.getFunction(), timeZone, locale);
				String endDateWithFormat = DateNarrationUtil.convertTimeStamp(Long.valueOf(endDate), dateColumn.getFunction(), timeZone, locale);
				
				Numeric startValue = SQLUtil.getNumericVal(startDateValQueryCol, startDateValQueryCol.getSQLFunction(), startValueStr);
				Numeric endValue = SQLUtil.getNumericVal(endDateValQueryCol, endDateValQueryCol.getSQLFunction(), endValueStr);
				
				Double chgPct = genericArithmeticHelper.changeInPercent(startValue, endValue);
				
				// A null percent change or a date that failed to format means no narration is
				// added for this measure.
				if(chgPct != null && startDateWithFormat != null && endDateWithFormat != null) {
					InsightNarrator insightNarrator = InsightNarratorUtil.getStartEndCompInsightNarration(startDateValQueryCol, dateColumn, startDateWithFormat, endDateWithFormat, chgPct, timeZone, locale);
					
					InsightNarratorBuilder insightNarratorBuilder = insightNarrator.getInsightNarratorBuilder();
					String insightNarration = insightNarratorBuilder.getInsightNarration();
					String insightNarrationHtml = insightNarratorBuilder.getInsightNarrationHtml();
					
					updateInsightGroup(measureCol.getColName(), insightNarration, insightNarrationHtml);
				}
			}
		}
	}
	
	/**
	 * Get-or-create by group name: a new InsightGroup is made only for an unseen name, otherwise
	 * the narration is added to the existing group, so repeated names gather several narrations in
	 * one group.
	 */
	private void updateInsightGroup(String groupName, String insightNarration, String insightNarrationHtml) {
		if(insightGroupMap.containsKey(groupName)) {
			InsightGroup insightGroup = insightGroupMap.get(groupName);
			insightGroup.updateInsightNarration(insightNarration, insightNarrationHtml);
		} else {
			InsightGroup insightGroup = new InsightGroup();
			insightGroup.updateInsightNarration(insightNarration, insightNarrationHtml);
			insightGroupMap.put(groupName, insightGroup);
		}
	}
	
	private void updateInsightGroupType() {
		// Classification by counts, e.g. 1 measure and 1 dimension gives
		// SINGLE_MEASURE_SINGLE_DIMENSION, 2 measures and 1 dimension gives
		// MULTI_MEASURES_MULTI_DIMENSIONS, 3 measures and none gives ONLY_MEASURES, and empty
		// arrays give UNKNOWN.
		if(measureColumns.length == 1 && dimensionColumns.length == 1) {
			insightGroupType = InsightGroupType.SINGLE_MEASURE_SINGLE_DIMENSION;
		} else if (measureColumns.length > 0 && dimensionColumns.length > 0) {
			insightGroupType = InsightGroupType.MULTI_MEASURES_MULTI_DIMENSIONS;
		} else if (measureColumns.length > 0) {
			insightGroupType = InsightGroupType.ONLY_MEASURES;
		} else if (dimensionColumns.length > 0) {
			insightGroupType = InsightGroupType.ONLY_DIMENSIONS;
		} else {
			insightGroupType = InsightGroupType.UNKNOWN;
		}
	}
	
	// Splits dimension column indices into date columns (first) and other typed columns (second)
	private Pair<Integer[], Integer[]> getDimIndeces() {
		List<Integer> dateColIndeces = new ArrayList<>();
		List<Integer> nonDateColIndeces = new ArrayList<>();
		
		if(dimensionColumns != null) {
			for(int i = 0; i < dimensionColumns.length; i++) {
				ColumnType columnType = dimensionColumns[i].getColumnType();
				
				// Columns with a null type land in neither list, yet the indices of the others
				// still refer to positions in dimensionColumns, so e.g. [DATE, null-type, TEXT]
				// yields dates {0} and others {2}.
				if(columnType != null) {
					if(columnType == ColumnType.DATE) {
						dateColIndeces.add(i);
					} else {
						nonDateColIndeces.add(i);
					}
				}
			}
		}
		
		return new Pair<Integer[], Integer[]>(dateColIndeces.toArray(new Integer[dateColIndeces.size()]), 
				nonDateColIndeces.toArray(new Integer[nonDateColIndeces.size()]) );
	}
}
