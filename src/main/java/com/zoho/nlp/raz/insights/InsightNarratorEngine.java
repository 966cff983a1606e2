/*
 * Turns precomputed trend and distribution insights into narration. It has two independent paths.
 * The instance path starts in the four-argument constructor, walks each measure and its
 * per-dimension InsightData, and appends text-and-HTML pairs to one shared InsightNarrator. The
 * static path, getNarratedTrendInsights, summarises TrendInsightData1 through TrendInsightSummary
 * and returns one HTML string built from helper strings. Both paths narrate in a fixed order: a
 * "For <measure>:" header, then summary statistics, then trend sentences, then final-period and
 * longest-trend notes. Exceptions are caught and logged per section, so one section that fails
 * drops out or ends its block early.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.genericnumber.Numeric;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.raz.narration.QueryInterpreterUtil;
import com.zoho.utils.WordProcessor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All instance methods append to one InsightNarrator, so one engine built from one Insight2
 * gathers the whole narration. The static methods share no state except the logger, and they
 * return strings instead.
 */
public class InsightNarratorEngine {
	private static final String INSIGHT_NARRATION_MINIMUM = "minimum";
	private static final String INSIGHT_NARRATION_MAXIMUM = "maximum";
	/**
	 * Gathers every sentence written by the instance methods. It is filled only while the
	 * four-argument constructor runs, so callers should read it through getInsightNarrator after
	 * construction.
	 */
	private InsightNarrator insightNarrator = new InsightNarrator();
	private static final Logger LOGGER = Logger
			.getLogger(InsightNarratorEngine.class.getName());

	/**
	 * Produces an engine whose narrator stays empty, because appending is driven only from the
	 * four-argument constructor.
	 */
	public InsightNarratorEngine() {
	}

	/**
	 * A null insight leaves the narrator empty. Otherwise each key of the outer map indexes
	 * meaCols, and each key of every inner map indexes dimCols. A key outside either array throws
	 * ArrayIndexOutOfBoundsException, and no catch here stops it. Measures are narrated one after
	 * another in the map's iteration order.
	 */
	public InsightNarratorEngine(Insight2 insight, TimeZone timeZone,
			Locale locale) {

		if (insight != null) {
			InsightColumn2[] dimCols = insight.getDimensionCols();
			InsightColumn2[] meaCols = insight.getMeasureCols();
			Map<Integer, Map<Integer, InsightData>> meaIndVSDimIndVSInsight = insight
					.getMeasureIndexVSLevelVSInsight();

			// Each entry pairs one measure index with its own map from dimension index to
			// InsightData. Every measure writes into the same narrator, so the output of each
			// measure follows the output of the one before it.
			Iterator iterator = meaIndVSDimIndVSInsight.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Integer, Map<Integer, InsightData>> entry = (Map.Entry) iterator
						.next();
				Integer measureIndex = entry.getKey();
				Map<Integer, InsightData> dimensionIndexVSInsight = entry
						.getValue();

				// A null entry in meaCols reaches updateInsightsNarration, which then writes
				// nothing for that measure, not even its header.
				updateInsightsNarration(meaCols[measureIndex], dimCols,
						dimensionIndexVSInsight, timeZone, locale);
			}
		}
	}

	public InsightNarrator getInsightNarrator() {
		return insightNarrator;
	}

	/**
	 * Writes a "For <measure>:" header between two line breaks, then one narration block for each
	 * dimension index in the inner map. A null measure column or a null column name skips the
	 * header and every dimension of that measure. The iterator is created before those checks but
	 * is only used inside them.
	 */
	private void updateInsightsNarration(InsightColumn2 measureCol,
			InsightColumn2[] dimensionCols,
			Map<Integer, InsightData> dimensionIndexVSInsight, TimeZone timeZone, Locale locale) {
		Iterator iterator = dimensionIndexVSInsight.entrySet().iterator();

		if (measureCol != null) {
			String measureColName = measureCol.getColumnName();
			if (measureColName != null) {
				// The header uses the same line-break, label, black bold name and colon sequence
				// that updateTrendSummaryNarration writes for grouped date narration.
				insightNarrator.appendLine();
				insightNarrator.append("For", false);
				insightNarrator.append(measureColName, "#000000", true);
				insightNarrator.append(":", false);
				insightNarrator.appendLine();

				while (iterator.hasNext()) {
					Map.Entry<Integer, InsightData> entry = (Map.Entry) iterator
							.next();
					Integer dimensionIndex = entry.getKey();
					InsightData insightData = entry.getValue();
					// The dimension index reads dimensionCols directly. The following column, if
					// one exists, is passed along as the secondary column so that the date path
					// can detect a nested date grouping. Example: with three dimension columns,
					// index 2 has no next column, so its secondary column is null.
					InsightColumn2 insightDimCol = dimensionCols[dimensionIndex];
					InsightColumn2 secondaryDimCol = null;

					if ((dimensionIndex + 1) < dimensionCols.length) {
						secondaryDimCol = dimensionCols[dimensionIndex + 1];
					}

					// A null dimension column silently drops that entry's insight, and no header
					// or placeholder is written for it.
					if (insightDimCol != null) {
						ColumnType columnType = insightDimCol.getColumnType();

						// Date-typed dimensions go to trend narration. Every other dimension,
						// including one whose column type is null, goes to the total, highest and
						// lowest narration.
						if (columnType != null
								&& DataModelUtil.isEntityTypeDate(columnType)) {
							narrateDateDimInsights(measureCol, insightDimCol,
									secondaryDimCol, insightData, timeZone, locale);
						} else {
							narrateNonDateDimInsights(measureCol,
									insightDimCol, insightData);
						}
					}

				}
			}

		}
	}

	/**
	 * Returns true only for a non-null column whose column type is non-null and counts as a date
	 * for DataModelUtil. A null column counts as non-date, so callers can pass a missing secondary
	 * column without a check. The boxed result is never null.
	 */
	private Boolean isDateColType(InsightColumn2 insightCol) {
		Boolean isDateColType = false;

		if (insightCol != null) {
			ColumnType secodaryColumnType = insightCol.getColumnType();
			if (secodaryColumnType != null
					&& DataModelUtil.isEntityTypeDate(secodaryColumnType)) {
				isDateColType = true;
			}
		}

		return isDateColType;
	}

	/**
	 * Chooses between grouped and single-series date narration. A date-typed secondary column
	 * takes precedence, so a date nested under another date is narrated per value of the primary
	 * grouping. When neither column is a date, nothing is appended. Exceptions from either branch
	 * are logged and swallowed here, so the remaining dimensions of the measure are still
	 * narrated.
	 */
	private void narrateDateDimInsights(InsightColumn2 primaryMeaCol,
			InsightColumn2 primaryDimCol, InsightColumn2 secondaryDimCol,
			InsightData insightData, TimeZone timeZone, Locale locale) {
		try {
			Boolean isPrimaryDimColDate = isDateColType(primaryDimCol);
			Boolean isSecondDimColDate = isDateColType(secondaryDimCol);

			if (secondaryDimCol != null) {
				ColumnType secodaryColumnType = secondaryDimCol.getColumnType();

				if (secodaryColumnType != null
						&& DataModelUtil.isEntityTypeDate(secodaryColumnType)) {
					isSecondDimColDate = true;
				}
			}

			// This branch order matters: when both columns are dates, the grouped summary is used
			// and the primary single-series narration is never reached.
			if (isSecondDimColDate) {
				narrateSecondaryDateDimInsights(primaryMeaCol, primaryDimCol,
						secondaryDimCol, insightData, timeZone, locale);
			} else if (isPrimaryDimColDate) {
				narratePrimaryDateDimInsights(primaryMeaCol, primaryDimCol,
						secondaryDimCol, insightData, timeZone, locale);
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"Some exception occured while narrating insight", e);
		}
	}

	/**
	 * Narrates one DateInsight as five sections in a fixed order: overall trend, peak and dip,
	 * biggest up and down runs, final-period change, and long trend. A primary insight that is
	 * null or is not a DateInsight produces nothing.
	 */
	private void narratePrimaryDateDimInsights(InsightColumn2 primaryMeaCol,
			InsightColumn2 primaryDimCol, InsightColumn2 secondaryDimCol,
			InsightData insightData, TimeZone timeZone, Locale locale) {
		try {
			Insight insight = insightData.getPrimaryInsight();

			if (insight != null && insight instanceof DateInsight) {
				DateInsight dateInsight = (DateInsight) insight;

				/*
				 * Overall trend type.
				 */
				TrendType trendType = dateInsight.getOverallTrend();
				Long startTime = dateInsight.getStartTime();
				Long endTime = dateInsight.getEndTime();
				// The function of the primary dimension is its date grouping. It decides how every
				// timestamp below is rendered, and all five sections share it.
				Function dateFunction = primaryDimCol
						.getFunction();

				// Start and end times bound the overall-trend sentence. Both are taken as stored
				// in the insight and are passed on unchecked.
				updateOverallTrendType(trendType, startTime, endTime,
						dateFunction, timeZone, locale);

				/*
				 * Peak and Dip trend insight.
				 */
				Numeric peakValue = dateInsight.getPeakVal();
				Numeric dipValue = dateInsight.getDipVal();
				Long peakTimeStamp = dateInsight.getPeakTimeStamp();
				Long dipTimeStamp = dateInsight.getDipTimeStamp();

				// The measure's own function is passed so that updatePeakDipTrendInsight can limit
				// peak and dip sentences to SUM measures.
				updatePeakDipTrendInsight(peakValue, dipValue, peakTimeStamp,
						dipTimeStamp, primaryMeaCol.getColumnName(), primaryMeaCol.getFunction(), dateFunction, timeZone, locale);

				/*
				 * Biggest Trend Insight.
				 */
				List<Long> biggestUpTrend = dateInsight.getBiggestUpTrend();
				List<Long> biggestDownTrend = dateInsight
						.getBiggestDownTrend();
				Numeric biggestUpTrendVal = dateInsight.getBiggestUpTrendVal();
				Numeric biggestDownTrendVal = dateInsight
						.getBiggestDownTrendVal();
				Map<Long, Numeric> timeVSVal = dateInsight.getTimeVSVal();

				// The start and end timestamps of each run, the change of each run, and the whole
				// time-to-value map go to the utility in one call, and at most one narration comes
				// back.
				updateBiggestTrendInsight(biggestUpTrend, biggestDownTrend,
						biggestUpTrendVal, biggestDownTrendVal, dateFunction,
						primaryMeaCol, timeVSVal, timeZone, locale);

				/*
				 * Final Year Trend
				 */
				Double lastTimeTrend = dateInsight.getLastYearTrend();
				// The value comes from getLastYearTrend and may be null. Whether anything is said
				// is left to InsightNarratorUtil.getFinalYearTrend, and a null narrator is
				// skipped.
				updateFinalYearTrend(lastTimeTrend, dateFunction, primaryMeaCol);


				/*
				 * Long Trend
				 */
				LongTrend longTrend = dateInsight.getLongTrend();

				// The long trend is passed with the measure column and the date function. The
				// grouped path renders long trends through getLongestUpDownTrendNarration instead.
				updateLongTrend(longTrend, primaryMeaCol, dateFunction, timeZone, locale);
			}

		} catch (Exception e) {
			// An exception abandons the sections that have not run yet. Sentences already appended
			// stay in the narrator, so the output for this dimension can be partial.
			LOGGER.log(Level.SEVERE, "Exception occured", e);
		}
		
	}

	/*
	 * narrations for when secondary date dim values are passed
	 */
	private void narrateSecondaryDateDimInsights(InsightColumn2 primaryMeaCol,
			InsightColumn2 primaryDimCol, InsightColumn2 secondaryDimCol,
			InsightData insightData, TimeZone timeZone, Locale locale) {

		// Folds every per-group DateInsight into one TrendSummary, keyed by the primary dimension
		// value, and then narrates the summary once. startTime and endTime grow to the earliest
		// start and latest end seen so far. Each group is analysed with the range known at that
		// moment, so earlier groups see a range no wider than later ones. Example: starts of 200,
		// 100 and 150 give running minimums of 200, 100 and 100.
		try {
			Long startTime = null;
			Long endTime = null;
			// Each key is a value of the primary dimension, and each value is that group's
			// insight. A null map throws on the next line before anything is appended, and the
			// catch below logs it.
			Map<String, Insight> primaryDimValVSInsightSubGrp = insightData.getSecondaryInsights();

			Iterator iterator = primaryDimValVSInsightSubGrp.entrySet()
					.iterator();
			// One summary gathers all groups, so its up, down and flat lists and its statistics
			// reflect every DateInsight seen in the loop.
			TrendSummary trendSummary = new TrendSummary();

			while (iterator.hasNext()) {
				Map.Entry<String, Insight> entry = (Map.Entry) iterator.next();
				Insight secondaryInsight = entry.getValue();

				// Sub-group insights that are not DateInsight are skipped entirely. They neither
				// widen the time range nor enter the summary.
				if (secondaryInsight instanceof DateInsight) {
					DateInsight dateInsight = (DateInsight) secondaryInsight;
					Long tempStartTime = dateInsight.getStartTime();
					Long tempEndTime = dateInsight.getEndTime();

					// The first non-null bound is adopted unconditionally. After that only a
					// strictly smaller start or a strictly larger end replaces it, so equal bounds
					// keep the earlier value.
					if (startTime == null || tempStartTime < startTime) {
						startTime = tempStartTime;
					}

					if (endTime == null || tempEndTime > endTime) {
						endTime = tempEndTime;
					}

					trendSummary.analyzeTrendSummary(dateInsight, primaryMeaCol,
							primaryDimCol, secondaryDimCol, entry.getKey(),
							startTime, endTime);
				}
			}

			// Narration runs only after the loop finishes, so the trend lists are complete when
			// the sentence form is chosen.
			updateTrendSummaryNarration(trendSummary, primaryMeaCol, timeZone,
					locale);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured", e);
		}
	}

	/**
	 * Appends the grouped date narration: a header, the overall statistics, one trend sentence
	 * whose form depends on how the groups split into up, down and flat, then the last-period and
	 * longest-trend sentences. Any utility that returns null is skipped. A null measure column or
	 * null trend lists throw to the catch in narrateSecondaryDateDimInsights.
	 */
	private void updateTrendSummaryNarration(TrendSummary trendSummary,
			InsightColumn2 measureCol, TimeZone timeZone, Locale locale) {
		List<String> upTrendValues = trendSummary.getUpTrendValues();
		List<String> downTrendValues = trendSummary.getDownTrendValues();
		List<String> neutralTrendValues = trendSummary.getFlatTrendValues();

		insightNarrator.appendLine();
		insightNarrator.append("For", false);
		insightNarrator.append(measureCol.getColumnName(), "#000000", true);
		insightNarrator.append(":", false);
		insightNarrator.appendLine();

		// Statistics come before the trend sentence, so totals and averages always come first in
		// the output.
		updateOverallTrendStats(trendSummary, timeZone, locale);

		// The up-only form needs at least one rising group and no falling or flat group. The
		// down-only form mirrors it. Every other mix, including all three lists empty, uses the
		// mixed form. Example: up 2, down 0, flat 1 is mixed.
		if (upTrendValues.size() > 0 && downTrendValues.isEmpty()
				&& neutralTrendValues.isEmpty()) {

			InsightNarrator upTrendInsightNarrator = InsightNarratorUtil
					.getUpTrendInsightNarration(trendSummary, timeZone, locale);

			if (upTrendInsightNarrator != null) {
				// The plain text and the HTML from the helper narrator are copied together, so the
				// two forms of the shared narrator stay in step. Every append of a helper narrator
				// in this class follows the same pattern.
				insightNarrator.append(upTrendInsightNarrator
						.getInsightNarratorBuilder().getInsightNarration(),
						upTrendInsightNarrator.getInsightNarratorBuilder()
								.getInsightNarrationHtml());
			}
		} else if (downTrendValues.size() > 0 && upTrendValues.isEmpty()
				&& neutralTrendValues.isEmpty()) {

			InsightNarrator downTrendInsightNarrator = InsightNarratorUtil
					.getDownTrendInsightNarration(trendSummary, timeZone, locale);

			if (downTrendInsightNarrator != null) {
				insightNarrator.append(downTrendInsightNarrator
						.getInsightNarratorBuilder().getInsightNarration(),
						downTrendInsightNarrator.getInsightNarratorBuilder()
								.getInsightNarrationHtml());
			}
		} else {
			InsightNarrator upDownTrendInsightNarrator = InsightNarratorUtil
					.getUpDownTrendInsightNarration(trendSummary, timeZone, locale);

			if (upDownTrendInsightNarrator != null) {
				insightNarrator
						.append(upDownTrendInsightNarrator
								.getInsightNarratorBuilder()
								.getInsightNarration(),
								upDownTrendInsightNarrator
										.getInsightNarratorBuilder()
										.getInsightNarrationHtml());
			}
		}

		// The last-period sentence is added whatever trend form was chosen above.
		InsightNarrator lastTimeStampSummaryNarrator = InsightNarratorUtil
				.getLastTimeStampNarration(trendSummary);

		if (lastTimeStampSummaryNarrator != null) {
			insightNarrator.append(lastTimeStampSummaryNarrator
					.getInsightNarratorBuilder().getInsightNarration(),
					lastTimeStampSummaryNarrator.getInsightNarratorBuilder()
					.getInsightNarrationHtml());
		}

		InsightNarrator longestUpDownTrendNarrator = InsightNarratorUtil
				.getLongestUpDownTrendNarration(trendSummary, timeZone, locale);

		if (longestUpDownTrendNarrator != null) {
			insightNarrator.append(longestUpDownTrendNarrator
					.getInsightNarratorBuilder().getInsightNarration(),
					longestUpDownTrendNarrator.getInsightNarratorBuilder()
							.getInsightNarrationHtml());
		}

	}

	/**
	 * Appends the statistics for a grouped summary in this order: total (SUM only), average,
	 * highest and lowest group totals, peak and dip (SUM only), and the largest single increase or
	 * decrease. The table and column names come from the summary's data and date columns.
	 */
	private void updateOverallTrendStats(TrendSummary trendSummary,
			TimeZone timeZone, Locale locale) {
		String measureTbl = trendSummary.getDataColumn().getTableName();
		String measureCol = trendSummary.getDataColumn().getColumnName();
		String dimCol = trendSummary.getDateColumn()
				.getColumnName();
		String dimTbl = trendSummary.getDateColumn().getTableName();
		Function dateFunction = trendSummary.getDateColumn()
				.getFunction();
		// The period word is the display name of the date function, made plural by WordProcessor
		// and wrapped in a black HTML span. The total and average sentences both use it.
		String pluralDateFunction = QueryInterpreterUtil.getHtmlSpan(
				WordProcessor.pluralize(QueryInterpreterUtil
						.getFunctionDisplayName(dateFunction)), "#000000");
		Function measureFunction = trendSummary.getDataColumn().getFunction();

		TrendType trendType = trendSummary.getOverallTrendType();
		Numeric changeInValueStartEnd = trendSummary
				.getOverallChangeInValueBetweenStartAndEnd();
		Double changeinValuePctStartEnd = trendSummary
				.getOverallChangeInPctVBetweenStartAndEnd();
		Numeric totalValue = trendSummary.getCumulativeValue();
		// Only a SUM measure with a known cumulative value gets a total sentence. The average
		// sentence below is attempted for every function.
		if (totalValue != null && measureFunction != null
				&& measureFunction == Function.SUM) {
			InsightNarrator totalInsightNarration = InsightNarratorUtil
					.getTotalInsightNarration(measureTbl, measureCol,
							pluralDateFunction, dimTbl, totalValue,
							measureFunction);

			if (totalInsightNarration != null) {
				insightNarrator.append(totalInsightNarration
						.getInsightNarratorBuilder().getInsightNarration(),
						totalInsightNarration.getInsightNarratorBuilder()
								.getInsightNarrationHtml());
			}
		}

		Numeric avgValue = trendSummary.getAvgValue();
		InsightNarrator avgInsightNarration = InsightNarratorUtil
				.getAvgInsightNarration(measureTbl, measureCol,
						pluralDateFunction, avgValue, measureFunction);

		if (avgInsightNarration != null) {
			insightNarrator.append(avgInsightNarration
					.getInsightNarratorBuilder().getInsightNarration(),
					avgInsightNarration.getInsightNarratorBuilder()
							.getInsightNarrationHtml());
		}

		Numeric highestTotVal = trendSummary.getHighestTotalValue();
		String highestTotValDimVal = trendSummary
				.getGroupByValueOfHighestTotalValue();
		// The single group value is wrapped in an array because the highest and lowest helpers
		// accept several values at once, as the non-date path shows. A null group value becomes a
		// one-element array holding null.
		String higestTotalValDimVals[] = { highestTotValDimVal };

		InsightNarrator highestTotInsightNarration = InsightNarratorUtil
				.getHighestTotInsightNarration(measureTbl, measureCol,
						higestTotalValDimVals, highestTotVal, measureFunction);

		if (highestTotInsightNarration != null) {
			insightNarrator.append(highestTotInsightNarration
					.getInsightNarratorBuilder().getInsightNarration(),
					highestTotInsightNarration.getInsightNarratorBuilder()
							.getInsightNarrationHtml());
		}

		Numeric lowestTotVal = trendSummary.getLowestTotalValue();
		String lowestTotValDimVal = trendSummary
				.getGroupByValueOfLowestTotalValue();
		String lowestTotValDimVals[] = { lowestTotValDimVal };

		InsightNarrator lowestTotInsightNarration = InsightNarratorUtil
				.getLowestTotInsightNarration(measureTbl, measureCol,
						lowestTotValDimVals, lowestTotVal, measureFunction);

		if (lowestTotInsightNarration != null) {
			insightNarrator.append(lowestTotInsightNarration
					.getInsightNarratorBuilder().getInsightNarration(),
					lowestTotInsightNarration.getInsightNarratorBuilder()
							.getInsightNarrationHtml());
		}

		// Reuses the single-series peak and dip narration with the summary's values, so the
		// SUM-only rule applies here as well.
		updatePeakDipTrendInsight(trendSummary.getPeakValue(),
				trendSummary.getDipValue(), trendSummary.getPeakTimeStamp(),
				trendSummary.getDipTimeStamp(), measureCol, measureFunction,
				dateFunction, timeZone, locale);

		// The overall trend type alone decides whether an increase or a decrease is narrated.
		updateSingleIncDecTrendInsightNarration(changeInValueStartEnd,
				changeinValuePctStartEnd, trendSummary, dateFunction, trendType, timeZone, locale);
	}

	/**
	 * Leaves the wording entirely to InsightNarratorUtil.getOverallTrend. Its text and HTML are
	 * appended only when it returns a narrator.
	 */
	private void updateOverallTrendType(TrendType trendType, Long startTime,
			Long endTime, Function dateFunction, TimeZone timeZone, Locale locale) {

		InsightNarrator overallTrendTypeNarrator = InsightNarratorUtil
				.getOverallTrend(trendType, startTime, endTime, dateFunction, timeZone, locale);

		if (overallTrendTypeNarrator != null) {
			insightNarrator.append(overallTrendTypeNarrator
					.getInsightNarratorBuilder().getInsightNarration(),
					overallTrendTypeNarrator.getInsightNarratorBuilder()
							.getInsightNarrationHtml());
		}

	}

	/**
	 * Appends a peak sentence and then a dip sentence, but only when the measure is aggregated
	 * with SUM. Any other function, or null, appends nothing. The two sentences are independent,
	 * so a null result for one does not stop the other. Timestamps are formatted with the date
	 * function, time zone and locale.
	 */
	private void updatePeakDipTrendInsight(Numeric peakVal, Numeric dipVal,
			Long peakTime, Long dipTime, String measureCol,
			Function measureFunction, Function dateFunction, TimeZone timeZone, Locale locale) {
		if (measureFunction != null && measureFunction == Function.SUM) {
			InsightNarrator peakInsightNarration = InsightNarratorUtil
					.getPeakInsightNarration(measureCol, peakVal, peakTime,
							measureFunction, dateFunction, timeZone, locale);

			if (peakInsightNarration != null) {
				insightNarrator.append(peakInsightNarration
						.getInsightNarratorBuilder().getInsightNarration(),
						peakInsightNarration.getInsightNarratorBuilder()
								.getInsightNarrationHtml());
			}

			InsightNarrator dipInsightNarration = InsightNarratorUtil
					.getDipInsightNarration(measureCol, dipVal, dipTime,
							measureFunction, dateFunction, timeZone, locale);

			if (dipInsightNarration != null) {
				insightNarrator.append(dipInsightNarration
						.getInsightNarratorBuilder().getInsightNarration(),
						dipInsightNarration.getInsightNarratorBuilder()
								.getInsightNarrationHtml());
			}
		}
	}

	/**
	 * The utility decides whether both runs, one run or neither is described, and a null result
	 * appends nothing.
	 */
	private void updateBiggestTrendInsight(List<Long> biggestUpTrend,
			List<Long> biggestDownTrend, Numeric biggestUpTrendVal,
			Numeric biggestDownTrendVal, Function dateFunction,
			InsightColumn2 measureColumn, Map<Long, Numeric> timeVSVal, TimeZone timeZone, Locale locale) {
		InsightNarrator insightNarration = InsightNarratorUtil
				.getBiggestTrendInsightNarration(biggestUpTrend,
						biggestDownTrend, biggestUpTrendVal,
						biggestDownTrendVal, dateFunction, measureColumn,
						timeVSVal, timeZone, locale);

		if (insightNarration != null) {
			insightNarrator.append(insightNarration
					.getInsightNarratorBuilder().getInsightNarration(),
					insightNarration.getInsightNarratorBuilder()
							.getInsightNarrationHtml());
		}
	}
	
	/**
	 * Takes the last-period change percentage and the measure column but no time zone or locale.
	 * Handling of a null percentage is left to the utility, and a null result appends nothing.
	 */
	private void updateFinalYearTrend(Double lastTimeTrend, Function dateFunction, InsightColumn2 measureCol){
	
		InsightNarrator insightNarration = InsightNarratorUtil.getFinalYearTrend(lastTimeTrend, dateFunction, measureCol);
		
		if(insightNarration != null){
			insightNarrator.append(insightNarration
					.getInsightNarratorBuilder().getInsightNarration(),
					insightNarration.getInsightNarratorBuilder()
					.getInsightNarrationHtml());
		}
	}
	
	/**
	 * Single-series counterpart of the longest-trend note. Its wording and its null handling are
	 * up to InsightNarratorUtil.getPrimaryLongTrend.
	 */
	private void updateLongTrend(LongTrend longTrend,
			InsightColumn2 measure, Function dateFunction, TimeZone timeZone, Locale locale) {
		InsightNarrator insightNarration = InsightNarratorUtil.getPrimaryLongTrend(longTrend, measure, dateFunction, timeZone, locale);

		if (insightNarration != null) {
			insightNarrator.append(insightNarration
					.getInsightNarratorBuilder().getInsightNarration(),
					insightNarration.getInsightNarratorBuilder()
							.getInsightNarrationHtml());
		}
	}

	/*
	 * single Increase or Decrease narration. 
	 */
	private void updateSingleIncDecTrendInsightNarration(Numeric changeInValueStartEnd, Double changeinValuePctStartEnd, TrendSummary trendSummary, Function dateFunction, TrendType trendType, TimeZone timeZone, Locale locale){
		// Narrates the largest single step of the overall trend. UPTREND reads the highest
		// increase and DOWNTREND the highest decrease, each with the start and end times of its
		// absolute and percentage forms. Any other trend type, or null, appends nothing. An
		// exception is logged here, so the statistics that updateOverallTrendStats has already
		// appended remain.
		try{
			if(trendType != null){
				if(trendType == TrendType.UPTREND){
					Numeric overallHighestIIncDecValue = trendSummary.getOverallHighestIncreaseValue();
					Long[] startEndTimeofOverallHighestIncDecValue = trendSummary.getStartEndTimeOfOverallHighestIncreaseValue();
					Double overallHighestIncDecValuePct = trendSummary.getOverallHighestIncreasePercent();
					Long[] startEndTimeofOverallHighestIncDecValuePct = trendSummary.getStartEndTimeOfOverallHighestIncreasePercent();
					
					// The word "increase" and green are passed, so the utility formats the step as
					// a rise. The decrease branch passes "decrease" and red instead.
					InsightNarrator singleIncInsightNarrator = InsightNarratorUtil.getSingleIncDecTrendInsightNarration(overallHighestIIncDecValue, startEndTimeofOverallHighestIncDecValue, overallHighestIncDecValuePct, startEndTimeofOverallHighestIncDecValuePct, dateFunction,"increase", "#009933", timeZone, locale);
					
					if(singleIncInsightNarrator != null){
						insightNarrator.append(singleIncInsightNarrator
								.getInsightNarratorBuilder().getInsightNarration(),
								singleIncInsightNarrator.getInsightNarratorBuilder()
										.getInsightNarrationHtml());
					}
					
				} else if(trendType == TrendType.DOWNTREND){
					Numeric overallHighestIIncDecValue = trendSummary.getOverallHighestDecreaseValue();
					Long[] startEndTimeofOverallHighestIncDecValue = trendSummary.getStartEndTimeOfOverallHighesgDecreaseValue();
					Double overallHighestIncDecValuePct = trendSummary.getOverallHighestDecreasePercent();
					Long[] startEndTimeofOverallHighestIncDecValuePct = trendSummary.getStartEndTimeOfOverallHighestDecreasePercent();
					
					InsightNarrator singleDecInsightNarrator = InsightNarratorUtil.getSingleIncDecTrendInsightNarration(overallHighestIIncDecValue, startEndTimeofOverallHighestIncDecValue, overallHighestIncDecValuePct, startEndTimeofOverallHighestIncDecValuePct, dateFunction,"decrease", "#ff3300", timeZone, locale);
					
					if(singleDecInsightNarrator != null){
						insightNarrator.append(singleDecInsightNarrator
								.getInsightNarratorBuilder().getInsightNarration(),
								singleDecInsightNarrator.getInsightNarratorBuilder()
										.getInsightNarrationHtml());
					}
				}
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception occured while finding \"Single Highest Increase or Decrease\" insight", e);
		}
		
	}
	
	/**
	 * Builds the clause that follows a group list such as "Both A and B". With two or more rising
	 * groups it names the groups that rose the most and the least by percentage. With one group it
	 * shows only that group's percentage. Example: start Jan, end Mar and one group at 12.5 give "
	 * increased from Jan to Mar (12.5%) over the time frame." with 12.5% in a green span. A whole
	 * percentage such as 10 prints as 10.0%.
	 */
	private static String narrateUpTrendOverallSummary(
			String highestIncreaseGroupByValueBasedOnDataPercent,
			Double highestIncreaseValuePercent,
			String lowestIncreaseGroupByValueBasedOnDataPercent,
			Double lowestIncreaseValuePercent, String startValueString,
			String endValueString, List<String> upWardValues) {
		StringBuilder stringBuilder = new StringBuilder("");

		if (upWardValues != null && upWardValues.size() > 0) {
			stringBuilder.append(" increased from ").append(startValueString)
					.append(" to ").append(endValueString);

			if (upWardValues.size() >= 2) {
				stringBuilder
						.append(", with ")
						.append(QueryInterpreterUtil.getHtmlSpan(
								highestIncreaseGroupByValueBasedOnDataPercent,
								"#000000"))
						.append(" rising the most (")
						.append(QueryInterpreterUtil.getHtmlSpan(
								highestIncreaseValuePercent + "%", "#009933"))
						.append(")")
						.append(" and ")
						.append(QueryInterpreterUtil.getHtmlSpan(
								lowestIncreaseGroupByValueBasedOnDataPercent,
								"#000000"))
						.append(" rising the least (")
						.append(QueryInterpreterUtil.getHtmlSpan(
								lowestIncreaseValuePercent + "%", "#009933"))
						.append(')');
			} else if (upWardValues.size() == 1) {
				stringBuilder.append(" (")
						.append(QueryInterpreterUtil.getHtmlSpan(
								highestIncreaseValuePercent + "%", "#009933"))
						.append(")");
			}
		}
		// This suffix is added even when the list is null or empty, and it ends with a period.
		// narrateDownTrendOverallSummary adds its suffix only for a non-empty list, and without a
		// period.
		stringBuilder.append(" over the time frame.");
		return stringBuilder.toString();
	}

	/*
	 * narrations for non-date dimensions below
	 */

	private void narrateNonDateDimInsights(InsightColumn2 measure,
			InsightColumn2 dimension, InsightData insight) {

		// Narrates a categorical dimension as a total sentence followed by sentences on the groups
		// with the highest and lowest values. Nothing is said unless the measure has a table name,
		// a column name and a function. Exceptions are logged and swallowed, so sentences appended
		// before the failure remain.
		try {
			Insight primaryInsight = insight.getPrimaryInsight();
			// instanceof is false for null, so a missing primary insight or a date insight
			// produces nothing here.
			if (primaryInsight instanceof NonDateInsight) {
				NonDateInsight nonDateInsight = (NonDateInsight) primaryInsight;
				if (nonDateInsight != null) {
					nonDateInsight.getDimKeys();
					String measureColName = measure.getColumnName();
					String measureTblName = measure.getTableName();
					Function measureFunction = measure.getFunction();

					// Dimension names may be null. Only the measure fields are checked before
					// narrating.
					String dimColName = dimension.getColumnName();
					String dimTblName = dimension.getTableName();

					if (measureTblName != null && measureColName != null
							&& measureFunction != null) {
						Numeric totalVal = nonDateInsight.getTotVal();

						// A null total skips only the total sentence. The highest and lowest
						// sentences are still tried.
						if (totalVal != null) {
							InsightNarrator totalInsightNarration = InsightNarratorUtil
									.getTotalInsightNarration(measureTblName,
											measureColName, dimTblName,
											dimColName, totalVal,
											measureFunction);

							if (totalInsightNarration != null) {
								insightNarrator
										.append(totalInsightNarration
												.getInsightNarratorBuilder()
												.getInsightNarration(),
												totalInsightNarration
														.getInsightNarratorBuilder()
														.getInsightNarrationHtml());
							}
						}

						/*
						 * Peak and Dip Value Insight.
						 */
						String[] peakValDimVals = nonDateInsight
								.getPeakValKeys();
						Numeric peakVal = nonDateInsight.getPeakVal();
						String[] dipValDimVals = nonDateInsight.getDipValKeys();

						// When InsightNarratorUtil.areStringsEqual reports the peak and dip key
						// arrays as equal, both the highest and the lowest sentence are skipped
						// together.
						if (!InsightNarratorUtil.areStringsEqual(peakValDimVals,
								dipValDimVals)) {
							// The secondary insights of the same InsightData go to both helpers,
							// so each helper can draw on the sub-group detail.
							Map<String, Insight> secondaryInsights = insight
									.getSecondaryInsights();

							// Each side needs a non-empty key array and a non-null value. The two
							// sides are checked separately, so one can be narrated without the
							// other.
							if (peakValDimVals != null
									&& peakValDimVals.length > 0
									&& peakVal != null) {

								/*
								 * Peak Insight Narration
								 */
								InsightNarrator peakInsightNarration = InsightNarratorUtil
										.getHighestTotInsightNarration(
												measureTblName, measureColName,
												peakValDimVals, peakVal,
												measureFunction,
												secondaryInsights);

								if (peakInsightNarration != null) {
									insightNarrator
											.append(peakInsightNarration
													.getInsightNarratorBuilder()
													.getInsightNarration(),
													peakInsightNarration
															.getInsightNarratorBuilder()
															.getInsightNarrationHtml());
								}
							}

							/*
							 * Dip Insight Narration
							 */

							Numeric dipVal = nonDateInsight.getDipVal();

							if (dipValDimVals != null
									&& dipValDimVals.length > 0
									&& dipVal != null) {

								InsightNarrator dipInsightNarration = InsightNarratorUtil
										.getLowestTotInsightNarration(
												measureTblName, measureColName,
												dipValDimVals, dipVal,
												measureFunction,
												secondaryInsights);

								if (dipInsightNarration != null) {
									insightNarrator
											.append(dipInsightNarration
													.getInsightNarratorBuilder()
													.getInsightNarration(),
													dipInsightNarration
															.getInsightNarratorBuilder()
															.getInsightNarrationHtml());
								}
							}
						}
					}
				}
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"Some exception occured while narrating insight", e);
		}
	}

	/**
	 * Static HTML path that does not use the shared narrator. It summarises the trend data per
	 * data column, then joins each column's block, each followed by </br>. Map keys index
	 * dataColumns directly.
	 */
	public static String getNarratedTrendInsights(
			TrendInsightData1 trendAnalysisData, InsightColumn2[] dataColumns, TimeZone timeZone, Locale locale) {
		StringBuilder stringBuilder = new StringBuilder("");
		try {
			TrendInsightSummary trendInsightSummary = new TrendInsightSummary();
			trendInsightSummary.summarizeTrendInsights(trendAnalysisData,
					dataColumns);

			// The keys of this map are data-column indexes, and each value is the overall summary
			// that summarizeTrendInsights built for that column.
			Map<Integer, TrendOverallSummary> trendOverallSummaries = trendInsightSummary
					.getTrendOverallSummaries();

			Iterator iterator = trendOverallSummaries.entrySet().iterator();

			while (iterator.hasNext()) {
				Map.Entry<Integer, TrendOverallSummary> entry = (Map.Entry<Integer, TrendOverallSummary>) iterator
						.next();
				Integer dataColumnIndex = entry.getKey();
				// An index outside dataColumns throws here, and the catch below then discards the
				// blocks already built.
				InsightColumn2 dataColumn = dataColumns[dataColumnIndex];
				TrendOverallSummary trendOverallSummary = entry.getValue();

				String narratedTrendSummary = getNarratedTrendOverallSummary(
						trendOverallSummary, dataColumn, timeZone, locale);
				stringBuilder.append(narratedTrendSummary);
				stringBuilder.append("</br>");
			}

		} catch (Exception e) {
			// Any exception returns an empty string rather than partial text, so callers get all
			// column blocks or none.
			LOGGER.log(Level.SEVERE, "Exception occured", e);
			return "";
		}
		return stringBuilder.toString();
	}

	/**
	 * Builds one column's block in this order: header, statistics, incomplete-data note, the trend
	 * sentence chosen by the same up, down and mixed rule as updateTrendSummaryNarration, the
	 * final-period sentence, and the longest-trend sentence. Most helpers catch their own
	 * exceptions. The list getters and the header line are not guarded, so their exceptions reach
	 * getNarratedTrendInsights.
	 */
	private static String getNarratedTrendOverallSummary(
			TrendOverallSummary trendSummaryAnalyzer,
			InsightColumn2 dataColumn, TimeZone timeZone, Locale locale) {
		List<String> upTrendValues = trendSummaryAnalyzer.getUpTrendValues();
		List<String> downTrendValues = trendSummaryAnalyzer.getDownTrendValues();
		List<String> neutralTrendValues = trendSummaryAnalyzer.getFlatTrendValues();

		StringBuilder stringBuilder = new StringBuilder("");
		
		// Each block opens with a line break, so consecutive blocks are separated by the caller's
		// </br> plus this one.
		stringBuilder.append("</br>");
		stringBuilder.append("For ")
				.append(QueryInterpreterUtil.getHtmlSpan(
						dataColumn.getColumnName(), "#000000")).append(":");
		stringBuilder.append("</br>");
		
		stringBuilder.append(narrateOverallStats(trendSummaryAnalyzer, timeZone, locale));

		// The incomplete-data note sits between the statistics and the trend sentence. It is an
		// empty string when every group has data at both ends.
		stringBuilder.append(narrateIncompleteData(trendSummaryAnalyzer));

		// Example: up 0, down 3, flat 0 picks the down-only sentence. Up 1, down 1, flat 0 falls
		// to the mixed sentence.
		if (upTrendValues.size() > 0 && downTrendValues.isEmpty()
				&& neutralTrendValues.isEmpty()) {

			String temp = narrateUpTrendOverallSummary(trendSummaryAnalyzer, timeZone, locale);

			if (temp.length() > 0) {
				stringBuilder.append(temp);
			}
		} else if (downTrendValues.size() > 0 && upTrendValues.isEmpty()
				&& neutralTrendValues.isEmpty()) {
			String temp = narrateDownTrendOverallSummary(trendSummaryAnalyzer, timeZone, locale);

			if (temp.length() > 0) {
				stringBuilder.append(temp);
			}
		} else {
			String temp = narrateUpDownTrendOverallSummary(trendSummaryAnalyzer, timeZone, locale);

			if (temp.length() > 0) {
				stringBuilder.append(temp);
			}
		}

		stringBuilder.append(narrateLastTimeStampSummary(trendSummaryAnalyzer));

		stringBuilder.append(narrateLongestUpDownTrend(trendSummaryAnalyzer, timeZone, locale));
		
		return stringBuilder.toString();
	}

	/**
	 * String counterpart of updateOverallTrendStats for TrendOverallSummary. It appends, in order,
	 * total (SUM only), average, highest and lowest group totals, peak and dip (SUM only), and the
	 * largest single increase or decrease. Unlike its instance counterpart it has no catch, so an
	 * exception propagates to the caller.
	 */
	private static String narrateOverallStats(
			TrendOverallSummary trendOverallSummary, TimeZone timeZone, Locale locale) {
		
		StringBuilder stringBuilder = new StringBuilder("");

		String measureCol = trendOverallSummary.getDataColumn()
				.getColumnName();
		String measureTbl = trendOverallSummary.getDataColumn()
				.getTableName();
		String measureColHtml = QueryInterpreterUtil.getHtmlSpan(measureCol,
				"#000000");

		String dimCol = trendOverallSummary.getDateColumn()
				.getColumnName();
		String dimTbl = trendOverallSummary.getDateColumn().getTableName();
		Function dateFunction = trendOverallSummary.getDateColumn()
				.getFunction();

		// The period word is the pluralised display name of the date function in a black span. The
		// total and average sentences use it to name the time unit.
		String pluralDateFunction = QueryInterpreterUtil.getHtmlSpan(
				WordProcessor.pluralize(QueryInterpreterUtil
						.getFunctionDisplayName(dateFunction)), "#000000");
		Function measureFunction = trendOverallSummary.getDataColumn().getFunction();

		TrendType trendType = trendOverallSummary.getOverallTrendType();
		Numeric changeInValueStartEnd = trendOverallSummary.getOverallChangeInValueBetweenStartAndEnd();
		Double changeinValuePctStartEnd = trendOverallSummary.getOverallChangeInPctVBetweenStartAndEnd();
		Numeric totalValue = trendOverallSummary.getCumulativeValue();
		// Totals are narrated only for SUM measures with a known cumulative value. The average,
		// highest and lowest sentences below are attempted for every function.
		if( totalValue != null && measureFunction != null && measureFunction == Function.SUM){
			stringBuilder.append(InsightNarratorUtil.getTotalInsightNarration(measureTbl,
					measureCol, pluralDateFunction, dimTbl, totalValue,
					measureFunction));
		}
		Numeric avgValue = trendOverallSummary.getAvgValue();
		stringBuilder.append(InsightNarratorUtil.getAvgInsightNarration(measureTbl,
				measureCol, pluralDateFunction, avgValue,
				measureFunction));
		
		Numeric highestTotVal = trendOverallSummary.getHighestTotalValue();
		String highestTotValDimVal = trendOverallSummary.getGroupByValueOfHighestTotalValue();
		String higestTotalValDimVals[] = { highestTotValDimVal };
		
		stringBuilder.append(InsightNarratorUtil.getHighestTotInsightNarration(measureTbl,
						measureCol, higestTotalValDimVals, highestTotVal, measureFunction));
		
		Numeric lowestTotVal = trendOverallSummary.getLowestTotalValue();
		String lowestTotValDimVal = trendOverallSummary.getGroupByValueOfLowestTotalValue();
		String lowestTotValDimVals[] = { lowestTotValDimVal };
		
		stringBuilder.append(InsightNarratorUtil.getLowestTotInsightNarration(measureTbl,
				measureCol, lowestTotValDimVals, lowestTotVal, measureFunction));
		
		// Peak and dip sentences share the SUM-only rule of the instance path, and both use the
		// same date function and time zone.
		if(measureFunction != null && measureFunction == Function.SUM){
			Numeric peakValue = trendOverallSummary.getPeakValue();
			Long peakTimeStamp = trendOverallSummary.getPeakTimeStamp();
			stringBuilder.append(InsightNarratorUtil.getPeakInsightNarration(measureCol, peakValue, peakTimeStamp, measureFunction, dateFunction, timeZone, locale));
			
			Numeric dipValue = trendOverallSummary.getDipValue();
			Long dipTimeStamp = trendOverallSummary.getDipTimeStamp();
			stringBuilder.append(InsightNarratorUtil.getDipInsightNarration(measureCol, dipValue, dipTimeStamp, measureFunction, dateFunction, timeZone, locale));
		}
		
		// The overload chooses increase or decrease from trendType. An empty result adds nothing
		// to the block.
		String overallIncDec = narrateSingleIncDec(changeInValueStartEnd, changeinValuePctStartEnd, trendOverallSummary, dateFunction, trendType, timeZone, locale);
		
		if(overallIncDec.length() > 0){
			stringBuilder.append(overallIncDec);
		}

		return stringBuilder.toString();
	}

	/**
	 * Picks the increase or decrease figures from the summary according to the trend type. It
	 * formats them with the second overload, using green for an increase and red for a decrease.
	 * Exceptions, including those thrown by the second overload, are logged and turn into an empty
	 * string.
	 */
	private static String narrateSingleIncDec(Numeric changeInValueStartEnd, Double changeinValuePctStartEnd, TrendOverallSummary trendOverallSummary, Function dateFunction, TrendType trendType, TimeZone timeZone, Locale locale){
		
		StringBuilder stringBuilder = new StringBuilder("");
		try{
			if(trendType != null){
				if(trendType == TrendType.UPTREND){
					Numeric overallHighestIIncDecValue = trendOverallSummary
							.getOverallHighestIncreaseValue();
					Long[] startEndTimeofOverallHighestIncDecValue = trendOverallSummary
							.getStartEndTimeOfOverallHighestIncreaseValue();
					Double overallHighestIncDecValuePct = trendOverallSummary
							.getOverallHighestIncreasePercent();
					Long[] startEndTimeofOverallHighestIncDecValuePct = trendOverallSummary
							.getStartEndTimeOfOverallHighestIncreasePercent();
					
					// Returns directly, so the local builder stays unused on this path.
					return narrateSingleIncDec(overallHighestIIncDecValue,
							startEndTimeofOverallHighestIncDecValue,
							overallHighestIncDecValuePct,
							startEndTimeofOverallHighestIncDecValuePct,
							dateFunction, "increase", "#009933", timeZone, locale);
					
				} else if(trendType == TrendType.DOWNTREND){
					Numeric overallHighestDecreaseValue = trendOverallSummary.getOverallHighestDecreaseValue();
					Long[] startEndTimeofOverallDeghestIncreaseValue = trendOverallSummary.getStartEndTimeOfOverallHighesgDecreaseValue();
					Double overallDeghestIncreaseValuePct = trendOverallSummary.getOverallHighestDecreasePercent();
					Long[] startEndTimeofOverallDeghestIncreaseValuePct = trendOverallSummary.getStartEndTimeOfOverallHighestDecreasePercent();
					
					return narrateSingleIncDec(
							overallHighestDecreaseValue, startEndTimeofOverallDeghestIncreaseValue, overallDeghestIncreaseValuePct,
							startEndTimeofOverallDeghestIncreaseValuePct,
							dateFunction, "decrease", "#ff3300", timeZone, locale);
				}
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception occured while finding \"Single Highest Increase or Decrease\" insight", e);
			return "";
		}
		
		// Reached only for a null trend type or one that is neither UPTREND nor DOWNTREND. Nothing
		// has been appended at this point, so the result is empty.
		return stringBuilder.toString();
	}
	
	/**
	 * Writes one arrow-prefixed line about the largest single step. Both the absolute value and
	 * the percentage must exist, and each needs a two-element start and end pair. The arrow is
	 * appended as soon as both figures exist, ahead of the pair checks. Equal periods give one
	 * combined sentence. Different periods give a percentage sentence followed by an absolute one.
	 */
	private static String narrateSingleIncDec(Numeric overallHighestIIncDecValue,
			Long[] startEndTimeofOverallHighestIncDecValue,
			Double overallHighestIncDecValuePct,
			Long[] startEndTimeofOverallHighestIncDecValuePct,
			Function dateFunction, String incOrDec, String color, TimeZone timeZone, Locale locale) {
		StringBuilder stringBuilder = new StringBuilder("");

		if (overallHighestIIncDecValue != null
				&& overallHighestIncDecValuePct != null) {

			stringBuilder.append("→").append(" ");

			// The elements of the pairs are compared with equals, so equal boxed timestamps match
			// regardless of identity. A null first element throws, and the calling overload turns
			// that into an empty string.
			if (startEndTimeofOverallHighestIncDecValue != null
					&& startEndTimeofOverallHighestIncDecValue.length == 2
					&& startEndTimeofOverallHighestIncDecValuePct != null
					&& startEndTimeofOverallHighestIncDecValuePct.length == 2) {
				/*
				 * Check if absolute and percentage Increase occured during same
				 * time stamp.
				 */
				
				if(startEndTimeofOverallHighestIncDecValue[0].equals(startEndTimeofOverallHighestIncDecValuePct[0]) && startEndTimeofOverallHighestIncDecValue[1].equals(startEndTimeofOverallHighestIncDecValuePct[1])){
					
					// Same period for both figures: the span is formatted once, and both the
					// percentage and the absolute value follow in one sentence.
					String startDate = DateNarrationUtil
							.convertTimeStamp(
									startEndTimeofOverallHighestIncDecValue[0],
									dateFunction, timeZone, locale);
					String endDate = DateNarrationUtil.convertTimeStamp(
							startEndTimeofOverallHighestIncDecValue[1],
							dateFunction, timeZone, locale);
					stringBuilder.append("The largest single ").append(incOrDec)
					.append(" is from ").append(startDate).append(" to ")
					.append(endDate);
					
					stringBuilder.append(" both on percentage ");
					stringBuilder
							.append("(")
							.append(QueryInterpreterUtil
									.getHtmlSpan(overallHighestIncDecValuePct
											+ "%", color)).append(")");
					
					// The absolute value is printed with toString of the Numeric, wrapped in the
					// same color span as the percentage.
					stringBuilder.append(" and absolute basis");
					stringBuilder
							.append("(")
							.append(QueryInterpreterUtil.getHtmlSpan(
									overallHighestIIncDecValue.toString(), color))
							.append(")");
					stringBuilder.append("</br>");
					
				} else{
				
					// Different periods: all four timestamps are formatted, so both spans can be
					// stated separately.
					String startDateVal = DateNarrationUtil
							.convertTimeStamp(
									startEndTimeofOverallHighestIncDecValue[0],
									dateFunction, timeZone, locale);
					String endDateVal = DateNarrationUtil
							.convertTimeStamp(
									startEndTimeofOverallHighestIncDecValue[1],
							dateFunction, timeZone, locale);
				
					String startDateValPct = DateNarrationUtil
							.convertTimeStamp(
									startEndTimeofOverallHighestIncDecValuePct[0],
									dateFunction, timeZone, locale);
					String endDateValPct = DateNarrationUtil
							.convertTimeStamp(
									startEndTimeofOverallHighestIncDecValuePct[1],
									dateFunction, timeZone, locale);

				// The percentage sentence comes first and ends with ". ". The absolute-basis
				// sentence then follows, introduced by "However".
				stringBuilder.append("The largetst single ").append(incOrDec)
						.append(" on a percentage basis occured from ")
						.append(startDateValPct).append(" to ").append(endDateValPct);
				stringBuilder
						.append("(")
						.append(QueryInterpreterUtil.getHtmlSpan(
								overallHighestIncDecValuePct + "%", color))
						.append(")").append(". ");
				stringBuilder.append("However,  the largest single ")
						.append(incOrDec).append(" on absolute basis occured from ")
						.append(startDateVal).append(" to ").append(endDateVal);
				stringBuilder
						.append("(")
						.append(QueryInterpreterUtil.getHtmlSpan(
								overallHighestIIncDecValue.toString(), color))
						.append(")");
				stringBuilder.append("</br>");
				}
			}
		}
		
		return stringBuilder.toString();
	}
	/**
	 * Adds a NOTE line naming the groups that lack data at the start or end period, with the verb
	 * matched to the count. One value takes "doesn't", and two or more take "don't". Example: A, B
	 * and C give "A, B and C don't have data". A null array throws, and the catch returns an empty
	 * string.
	 */
	private static String narrateIncompleteData(
			TrendOverallSummary trendOverallSummary) {
		StringBuilder stringBuilder = new StringBuilder("");
		
		try{

		String[] incomepleteData = trendOverallSummary
				.getIncompleteGroupByValues();
		Function dateFunction = trendOverallSummary.getDateColumn()
				.getFunction();
		String dateFunctionString = QueryInterpreterUtil.getHtmlSpan(
				WordProcessor.pluralize(QueryInterpreterUtil
						.getFunctionDisplayName(dateFunction)), "#000000");

		// An empty array adds no line at all, so the block shows no note when every group is
		// complete.
		if (incomepleteData.length > 0) {
			stringBuilder.append("→").append(" ");
			stringBuilder.append("NOTE: ").append(getValueInString(incomepleteData));

			if (incomepleteData.length == 1) {
				stringBuilder.append(" doesn't have ");
			} else {
				stringBuilder.append(" don't have ");
			}

			stringBuilder.append("data for either start or end").append(dateFunctionString)
					.append(" or for both");
			stringBuilder.append("</br>");
		}
		
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception occured while finding \"Incomplete Data\" insight", e);
			return "";
		}
		return stringBuilder.toString();
	}

	/**
	 * Reports the longest run of consecutive increases: its group value, its length as the number
	 * of timestamps in the run, and its first and last timestamps. Example: a run of four
	 * timestamps reads "increased over 4 consecutive" followed by the singular period name. A null
	 * long trend throws, and the method returns an empty string.
	 */
	private static String narrateLongestUpDownTrend(
			TrendOverallSummary trendOverallSummary, TimeZone timeZone, Locale locale) {
		StringBuilder stringBuilder = new StringBuilder("");

		try {
			LongTrend longTrend = trendOverallSummary.getLongTrend();

			ArrayList<Long> longestUpTrendTimeStamp = longTrend
					.getLongestUpTrendTimeStamp();
			Double suddenFallAfterLongUpTrendValuePercent = longTrend
					.getSuddenFallAfterLongUpTrend();
			Long suddenFallAfterLongUpTrendTimeStamp = longTrend
					.getSuddenFallAfterLongUpTrendTimeStamp();
			String longUpTrendGroupByValue = longTrend
					.getLongestUpTrendGroupByValue();

			Function dateFunction = trendOverallSummary.getDateColumn().getFunction();

			// The singular display name is used here, unlike the plural span in the other
			// sentences, and it sits inside the blue span with the count.
			String dateFunctionString = QueryInterpreterUtil
					.getFunctionDisplayName(dateFunction);

			// A null or empty run writes nothing, even if a sudden-fall figure exists.
			if (longestUpTrendTimeStamp != null
					&& longestUpTrendTimeStamp.size() > 0) {
				stringBuilder.append("→").append(" ");
				stringBuilder
						.append("Of note, ")
						.append(QueryInterpreterUtil.getHtmlSpan(
								longUpTrendGroupByValue, "#000000"))
						.append(QueryInterpreterUtil.getHtmlSpan(
								" increased over "
										+ longestUpTrendTimeStamp.size()
										+ " consecutive " + dateFunctionString,
								"#3333ff"))
						.append(" from ")
						.append(DateNarrationUtil.convertTimeStamp(
								longestUpTrendTimeStamp.get(0), dateFunction, timeZone, locale))
						.append(" to ")
						.append(DateNarrationUtil.convertTimeStamp(
								longestUpTrendTimeStamp
										.get(longestUpTrendTimeStamp.size() - 1),
										dateFunction, timeZone, locale)).append(".");

				// The sudden-fall clause is added only when both its percentage and its timestamp
				// are present. The percentage is printed raw with a percent sign in red.
				if (suddenFallAfterLongUpTrendValuePercent != null
						&& suddenFallAfterLongUpTrendTimeStamp != null) {
					String timeStampInString = DateNarrationUtil
							.convertTimeStamp(
									suddenFallAfterLongUpTrendTimeStamp,
									dateFunction, timeZone, locale);

					stringBuilder
							.append("However, by ")
							.append(timeStampInString)
							.append(", it had fallen by ")
							.append(QueryInterpreterUtil
									.getHtmlSpan(
											String.valueOf(suddenFallAfterLongUpTrendValuePercent)
													+ "%", "#ff3300"));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while finding \"Longest Up Trend\" insight", e);
			return "";
		}
		return stringBuilder.toString().trim();
	}

	/**
	 * Describes the final period. At least one of the highest-increase and highest-decrease
	 * percentages must exist. The whole measure's final-period change is worded by its sign, then
	 * the groups that rose and fell the most are named. Exceptions are logged, and whatever was
	 * built before the failure is returned. The other helpers return an empty string on failure
	 * instead.
	 */
	private static String narrateLastTimeStampSummary(
			TrendOverallSummary trendOverallSummary) {
		StringBuilder stringBuilder = new StringBuilder("");

		try {
			String lastTimeStampHighestIncreaseGroupByValue = trendOverallSummary
					.getLastTimeStampHighestIncreaseGroupByValue();
			String lastTimeStampHighestDecreaseGroupByValue = trendOverallSummary
					.getLastTimeStampHighestDecreaseGroupByValue();
			Double lastTimeStampHighestIncreasePercent = trendOverallSummary
					.getLastTimeStampHighestIncreaseValuePercent();
			Double lastTimeStampHighestDecreasePercent = trendOverallSummary
					.getLastTimeStampHighestDecreaseValuePercent();

			Function dateFunction = trendOverallSummary.getDateColumn()
					.getFunction();

			Function dataFunction = trendOverallSummary.getDataColumn().getFunction();

			Double finalYearChangeInPercent = trendOverallSummary
					.getFinalYearChangeInPercent();

			// The data column name is wrapped in a black span once and reused in both the increase
			// and the drop wording.
			String dataColumn = QueryInterpreterUtil.getHtmlSpan(
					trendOverallSummary.getDataColumn().getColumnName(),
					"#000000");

			// Either percentage is enough to open the line. The clauses for each group are then
			// checked one by one.
			if (lastTimeStampHighestIncreasePercent != null
					|| lastTimeStampHighestDecreasePercent != null) {
				stringBuilder.append("→").append(" ");
				stringBuilder.append("In the final ")
						.append(QueryInterpreterUtil
								.getFunctionDisplayName(dateFunction))
						.append(", ");

				// The change sentence also needs a non-null display name for the data function.
				// Otherwise the line goes straight to the group clauses.
				if (finalYearChangeInPercent != null) {
					String dataFunctionInString = QueryInterpreterUtil.getFunctionDisplayName(dataFunction);
					if(dataFunctionInString != null){
						// The raw value is printed. Example: 5.2 reads "had increased by 5.2%" in
						// green, and -3.0 reads "had dropped by -3.0%" in red, keeping the minus
						// sign.
						if(finalYearChangeInPercent > 0){
							stringBuilder.append(dataFunctionInString).append(" ") 
							.append(dataColumn).append(" had increased by ")
							.append(QueryInterpreterUtil.getHtmlSpan(
									finalYearChangeInPercent+ "%", "#009933"))
									.append(".");
						} else if(finalYearChangeInPercent < 0){
							stringBuilder.append(dataFunctionInString).append(" ") 
									.append(dataColumn).append(" had dropped by ")
									.append(QueryInterpreterUtil.getHtmlSpan(finalYearChangeInPercent + "%", "#ff3300"))
									.append(".");
						} else {
							// A change of exactly zero writes "No change in the" and the function
							// name, followed by the top-increase group in a red span.
							stringBuilder.append("No change in the ").append(dataFunctionInString).append(QueryInterpreterUtil.getHtmlSpan(lastTimeStampHighestIncreaseGroupByValue, "#ff3300"));
						}
					}
				
				}

				// The increase clause needs both its percentage and its group value. Missing
				// either one leaves only the opening words on the line.
				if (lastTimeStampHighestIncreasePercent != null
						&& lastTimeStampHighestIncreaseGroupByValue != null) {
					stringBuilder.append(
							QueryInterpreterUtil.getHtmlSpan(
									lastTimeStampHighestIncreaseGroupByValue,
									"#000000")).append(
							" trended upward the most ");
				}

				// The joining word is added only when both the increase clause and the decrease
				// clause will be written, because each needs its own percentage and group value.
				if (lastTimeStampHighestIncreasePercent != null
						&& lastTimeStampHighestDecreasePercent != null
						&& lastTimeStampHighestIncreaseGroupByValue != null
						&& lastTimeStampHighestDecreaseGroupByValue != null) {
					stringBuilder.append(" whereaas ");
				}

				if (lastTimeStampHighestDecreasePercent != null
						&& lastTimeStampHighestDecreaseGroupByValue != null) {
					stringBuilder.append(
							QueryInterpreterUtil.getHtmlSpan(
									lastTimeStampHighestDecreaseGroupByValue,
									"#000000")).append(
							" trended downward the most");
				}
				
				// The line break closes the final-period line whichever clauses were written.
				stringBuilder.append("</br>");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while finding \"End Time Series Summary\" insight", e);
		}

		return stringBuilder.toString();
	}

	/**
	 * Mixed case: writes an up line for rising groups and a down line for falling groups. Each
	 * line starts with an arrow and a phrase from getValueSetInString sized against all groups,
	 * flat ones included. Flat groups get no line of their own. A null group-by column throws, is
	 * logged, and gives an empty string.
	 */
	private static String narrateUpDownTrendOverallSummary(
			TrendOverallSummary trendOverallSummary, TimeZone timeZone, Locale locale) {
		StringBuilder stringBuilder = new StringBuilder("");

		try {
			InsightColumn2 groupByColumn = trendOverallSummary
					.getGroupByColumn();
			String groupByColumnName = groupByColumn.getColumnName();
			InsightColumn2 dataColumn = trendOverallSummary.getDataColumn();
			InsightColumn2 dateColumn = trendOverallSummary.getDateColumn();

			Function dateFunction = dateColumn.getFunction();

			Long startValue = trendOverallSummary.getStartTimeStamp();
			Long endValue = trendOverallSummary.getEndTimeStamp();

			List<String> upTrendValues = trendOverallSummary.getUpTrendValues();
			List<String> downTrendValues = trendOverallSummary.getDownTrendValues();

			List<String> neutralTrendValues = trendOverallSummary.getFlatTrendValues();

			// Example: 3 up, 1 down and 2 flat give 6. The up line then reads "3" followed by the
			// plural column name, not "Each of the 3", and the down line reads "Only" followed by
			// its group.
			int totalValues = upTrendValues.size() + downTrendValues.size()
					+ neutralTrendValues.size();

			// Missing start or end timestamps, or any null column name, return an empty string
			// without logging.
			if (startValue != null && endValue != null) {
				String startValueString = DateNarrationUtil.convertTimeStamp(
						startValue, dateFunction, timeZone, locale);
				String endValueString = DateNarrationUtil.convertTimeStamp(
						endValue, dateFunction, timeZone, locale);

				if (dateColumn.getColumnName() != null
						&& dataColumn.getColumnName() != null
						&& groupByColumnName != null) {

					// The up line and the down line are independent, so a summary with no rising
					// group writes only the down line.
					if (trendOverallSummary.getUpTrendValues().size() > 0) {
						String tempValue = getValueSetInString(upTrendValues,
								totalValues, groupByColumnName);

						if (tempValue.length() > 0) {
							stringBuilder.append("→").append(" ");

							stringBuilder
									.append(tempValue);

							// The same range strings go to both the up clause and the down clause,
							// so both lines describe one shared time frame.
							String upTrendNarration = narrateUpTrendOverallSummary(
									trendOverallSummary
											.getHighestIncreaseGroupByValueBasedOnDataPercent(),
									trendOverallSummary
											.getHighestIncreaseValuePercent(),
									trendOverallSummary
											.getLowestIncreaseGroupByValueBasedOnDataPercent(),
									trendOverallSummary
											.getLowestIncreaseValuePercent(),
									startValueString, endValueString,
									upTrendValues);

							stringBuilder.append(upTrendNarration);
							stringBuilder.append("</br>");
						}
					}

					if (trendOverallSummary.getDownTrendValues().size() > 0) {
						String tempValue = getValueSetInString(downTrendValues,
								totalValues, groupByColumnName);

						if (tempValue.length() > 0) {
							stringBuilder.append("→").append(" ");

							stringBuilder.append(tempValue);
							
							String downTrendNarration = narrateDownTrendOverallSummary(
									trendOverallSummary
											.getHighestDecreaseGroupByValueBasedOnDataPercent(),
									trendOverallSummary
											.getHighestDecreaseValuePercent(),
									trendOverallSummary
											.getLowestDecreaseGroupByValueBasedOnDataPercent(),
									trendOverallSummary
											.getLowestDecreaseValuePercent(),
									startValueString, endValueString,
									downTrendValues);

							stringBuilder.append(downTrendNarration);
							stringBuilder.append("</br>");

						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while finding \"Upward Downward Trend Summary\" insight", e);
		}

		return stringBuilder.toString();
	}

	/**
	 * Up-only case: one arrow line that names the rising groups and the range they rose over. A
	 * null group-by column, missing timestamps or a null column name give an empty string.
	 * Exceptions are logged and also give an empty string.
	 */
	private static String narrateUpTrendOverallSummary(
			TrendOverallSummary trendOverallSummary, TimeZone timeZone, Locale locale) {
		StringBuilder stringBuilder = new StringBuilder("");
		try {
			// Flat and falling groups are counted too, so getValueSetInString says "Each of the"
			// only when every group rose.
			int totalValues = trendOverallSummary.getUpTrendValues().size()
					+ trendOverallSummary.getDownTrendValues().size()
					+ trendOverallSummary.getFlatTrendValues().size();

			InsightColumn2 groupByColumn = trendOverallSummary
					.getGroupByColumn();
			if (groupByColumn != null) {
				String groupByColumnName = groupByColumn.getColumnName();
				InsightColumn2 dataColumn = trendOverallSummary.getDataColumn();
				InsightColumn2 dateColumn = trendOverallSummary.getDateColumn();

				Function dateFunction = dateColumn.getFunction();

				Long startValue = trendOverallSummary.getStartTimeStamp();
				Long endValue = trendOverallSummary.getEndTimeStamp();

				List<String> upTrendValues = trendOverallSummary.getUpTrendValues();

				if (startValue != null && endValue != null) {
					String startValueString = DateNarrationUtil
							.convertTimeStamp(startValue, dateFunction, timeZone, locale);
					String endValueString = DateNarrationUtil.convertTimeStamp(
							endValue, dateFunction, timeZone, locale);

					if (dateColumn.getColumnName() != null
							&& dataColumn.getColumnName() != null
							&& groupByColumnName != null) {

						// Unlike the mixed case, the phrase is appended without checking its
						// length, because the up-only rule in getNarratedTrendOverallSummary
						// guarantees at least one rising group.
						stringBuilder.append("→").append(" ");

						stringBuilder.append(getValueSetInString(upTrendValues,
								totalValues, groupByColumnName));

						String upTrendNarration = narrateUpTrendOverallSummary(
								trendOverallSummary
										.getHighestIncreaseGroupByValueBasedOnDataPercent(),
								trendOverallSummary
										.getHighestIncreaseValuePercent(),
								trendOverallSummary
										.getLowestIncreaseGroupByValueBasedOnDataPercent(),
								trendOverallSummary
										.getLowestIncreaseValuePercent(),
								startValueString, endValueString, upTrendValues);

						stringBuilder.append(upTrendNarration);
						stringBuilder.append("</br>");
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while finding \"Up Trend Overall Summary\" insight", e);
			return "";
		}

		return stringBuilder.toString();
	}

	/**
	 * Down-only mirror of the up-only summary, using the decrease figures and red spans. The null
	 * and exception rules are the same, and each gives an empty string.
	 */
	private static String narrateDownTrendOverallSummary(
			TrendOverallSummary trendOverallSummary, TimeZone timeZone, Locale locale) {
		StringBuilder stringBuilder = new StringBuilder("");
		try {
			// The total again includes every group, so a list covering all groups is phrased with
			// "Each of the".
			int totalValues = trendOverallSummary.getUpTrendValues().size()
					+ trendOverallSummary.getDownTrendValues().size()
					+ trendOverallSummary.getFlatTrendValues().size();
			InsightColumn2 groupByColumn = trendOverallSummary
					.getGroupByColumn();

			if (groupByColumn != null) {
				String groupByColumnName = groupByColumn.getColumnName();
				InsightColumn2 dataColumn = trendOverallSummary.getDataColumn();
				InsightColumn2 dateColumn = trendOverallSummary.getDateColumn();

				Function dateFunction = dateColumn.getFunction();

				Long startValue = trendOverallSummary.getStartTimeStamp();
				Long endValue = trendOverallSummary.getEndTimeStamp();

				List<String> downWardValues = trendOverallSummary.getDownTrendValues();

				if (startValue != null && endValue != null) {
					String startValueString = DateNarrationUtil
							.convertTimeStamp(startValue, dateFunction, timeZone, locale);
					String endValueString = DateNarrationUtil.convertTimeStamp(
							endValue, dateFunction, timeZone, locale);

					if (dateColumn.getColumnName() != null
							&& dataColumn.getColumnName() != null
							&& groupByColumnName != null) {

						stringBuilder.append("→").append(" ");

						stringBuilder.append(getValueSetInString(
								downWardValues, totalValues, groupByColumnName));

						String downTrendNarration = narrateDownTrendOverallSummary(
								trendOverallSummary
										.getHighestDecreaseGroupByValueBasedOnDataPercent(),
								trendOverallSummary
										.getHighestDecreaseValuePercent(),
								trendOverallSummary
										.getLowestDecreaseGroupByValueBasedOnDataPercent(),
								trendOverallSummary
										.getLowestDecreaseValuePercent(),
								startValueString, endValueString,
								downWardValues);

						stringBuilder.append(downTrendNarration);
						stringBuilder.append("</br>");
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while finding \"Down Trend Overall Summary\" insight", e);
			return "";
		}
		return stringBuilder.toString();
	}

	/**
	 * Mirror of the up-trend clause: with two or more falling groups it names the groups that fell
	 * the most and the least by percentage, and with one group it shows only that group's
	 * percentage. A null or empty list returns an empty string. The suffix " over the time frame"
	 * has no period.
	 */
	private static String narrateDownTrendOverallSummary(
			String highestDecreaseGroupByValueBasedOnDataPercent,
			Double highestDecreaseValuePercent,
			String lowestDecreaseGroupByValueBasedOnDataPercent,
			Double lowestDecreaseValuePercent, String startValueString,
			String endValueString, List<String> downWardValues) {
		StringBuilder stringBuilder = new StringBuilder("");

		if (downWardValues != null && downWardValues.size() > 0) {
			stringBuilder.append(" decreased from ").append(startValueString)
					.append(" to ").append(endValueString);

			if (downWardValues.size() >= 2) {
				stringBuilder
						.append(", with ")
						.append(QueryInterpreterUtil.getHtmlSpan(
								highestDecreaseGroupByValueBasedOnDataPercent,
								"#000000"))
						.append(" descent the most (")
						.append(QueryInterpreterUtil.getHtmlSpan(
								highestDecreaseValuePercent + "%", "#ff3300"))
						.append(")")
						.append(" and ")
						.append(QueryInterpreterUtil.getHtmlSpan(
								lowestDecreaseGroupByValueBasedOnDataPercent,
								"#000000"))
						.append(" descent the least (")
						.append(QueryInterpreterUtil.getHtmlSpan(
								lowestDecreaseValuePercent + "%", "#ff3300"))
						.append(')');

			} else if (downWardValues.size() == 1) {
				// For a single group the parenthesis follows the end value directly, without the
				// leading space that the up-trend clause uses.
				stringBuilder
						.append("(")
						.append(QueryInterpreterUtil.getHtmlSpan(
								highestDecreaseValuePercent + "%", "#ff3300"))
						.append(")");
			}

			stringBuilder.append(" over the time frame");
		}

		return stringBuilder.toString();
	}

	/**
	 * Phrases a set of group values for the start of a trend line. One value gives "Only A", and
	 * two give "Both A and B". Three or more give a count plus the pluralised column name in a
	 * black span, prefixed with "Each of the" when the set covers every group. Example: 4 of 4
	 * groups gives "Each of the 4", and 4 of 6 gives "4". An empty list takes the default branch
	 * with a count of 0.
	 */
	private static String getValueSetInString(List<String> values,
			int totalValues, String column) {
		StringBuilder valueBuilder = new StringBuilder("");

		switch (values.size()) {
		case 1:
			valueBuilder.append("Only ").append(values.get(0));
			break;
		case 2:
			valueBuilder.append("Both ").append(values.get(0)).append(" and ")
					.append(values.get(1));
			break;
		default:
			// totalValues is the number of groups across up, down and flat, so equality means this
			// set holds every group.
			if (totalValues == values.size()) {
				valueBuilder.append("Each of the ").append(values.size())
						.append(QueryInterpreterUtil
								.getHtmlSpan(
										WordProcessor.pluralize(column),
										"#000000"));
			} else {
				valueBuilder.append(values.size()).append(
						QueryInterpreterUtil.getHtmlSpan(
								WordProcessor.pluralize(column), "#000000"));
			}

		}

		return valueBuilder.toString();
	}

	/**
	 * Joins values as an English list: the first as is, middle values after ", ", and the last
	 * after " and ". Example: A, B, C gives "A, B and C", a single A gives "A", and null or empty
	 * gives an empty string. The result is trimmed, so leading or trailing spaces on the end
	 * values are dropped.
	 */
	private static String getValueInString(String[] values) {

		StringBuilder stringBuilder = new StringBuilder("");

		if (values != null && values.length > 0) {
			for (int i = 0; i < values.length; i++) {
				if (i == 0) {
					stringBuilder.append(values[i]);
				} else if (i == (values.length - 1)) {
					stringBuilder.append(" and ").append(values[i]);
				} else {
					stringBuilder.append(", ").append(values[i]);
				}
			}
		}
		return stringBuilder.toString().trim();
	}
}
