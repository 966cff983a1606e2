package com.zoho.nlp.raz.insights;

import com.zoho.nlp.function.Function;
import com.zoho.nlp.genericnumber.GenericArithmeticHelper;
import com.zoho.nlp.genericnumber.GenericArithmeticUtil;
import com.zoho.nlp.genericnumber.Numeric;
import com.zoho.nlp.raz.insights.sql.QueryColumn;
import com.zoho.nlp.raz.narration.QueryInterpreterUtil;
import com.zoho.utils.WordProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InsightNarratorUtil {
	
	/**
	 * Shared by every method here. Exceptions caught in the narration methods are logged at SEVERE
	 * with their stack trace instead of being rethrown, so such a failure shows only in this log
	 * and as an empty, partial or null narrator.
	 */
	private static final Logger LOGGER = Logger.getLogger(InsightNarratorUtil.class.getName());

	/**
	 * Function to get Insight Narration of Total Accounted insight between two measures
	 */
	public static InsightNarrator getTotalAccountedInsightNarration(InsightColumn firstMeasureCol, Numeric firstMeasureVal, InsightColumn secondMeasureCol, Numeric secondMeasureVal) {
		// Narrates what share the smaller of two measure values is of the larger one. The
		// comparison sets the sentence order so that the smaller measure is the subject: with
		// first=25 and second=100, compare is negative and the text reads '<fn> <first col>
		// accounted for <pct>% of <fn> <second col>'; swapping the values swaps the subject. Equal
		// values give a 'Both ... are same' sentence with no percentage. There is no try block, so
		// a null column throws to the caller.
		InsightNarrator insightNarratorSnippet = new InsightNarrator();
		GenericArithmeticHelper genericArithmeticHelper = new GenericArithmeticHelper();
		
		// Only the sign of this result is tested to pick the branch.
		int compare = genericArithmeticHelper.compareTo(firstMeasureVal, secondMeasureVal);
		Double diffValPct = null; 
		
		//if first meaVal < second meaVal 
		if(compare < 0) {
			// The larger value is passed first and the smaller second; the opposite branch swaps
			// the arguments, so both branches pass the larger value first.
			Double diffVal = genericArithmeticHelper.compositionPercent(secondMeasureVal, firstMeasureVal);
			String firstMeasureFunction = QueryInterpreterUtil.getFunctionDisplayName(firstMeasureCol.getFunction());
			String secondMeasureFunction = QueryInterpreterUtil.getFunctionDisplayName(secondMeasureCol.getFunction());
			insightNarratorSnippet.appendBulletin();
			insightNarratorSnippet.append(firstMeasureFunction, false); 
			insightNarratorSnippet.appendWhiteSpace();
			// Each column is appended with its name as the shown text and 'table.column' from
			// getAltTblCol as the second argument, so two columns with the same name in different
			// tables still differ in that second value.
			insightNarratorSnippet.append(firstMeasureCol.getColName(), getAltTblCol(firstMeasureCol.getTblName(), firstMeasureCol.getColName()), "#000000", true);
			insightNarratorSnippet.appendWhiteSpace();
			insightNarratorSnippet.append("accounted for ", false);
			// Concatenation with an empty string prints the Double through Double.toString with no
			// rounding applied; doubleToString is not used here.
			insightNarratorSnippet.append(diffVal+"", false);
			insightNarratorSnippet.append("% of ", false);
			insightNarratorSnippet.append(secondMeasureFunction, false);
			insightNarratorSnippet.appendWhiteSpace();
			insightNarratorSnippet.append(secondMeasureCol.getColName(), getAltTblCol(secondMeasureCol.getTblName(), secondMeasureCol.getColName()),"#000000", true);
		}
		//if second meaVal < first meaVal 
		else if(compare > 0) {
			// Same sentence as the first branch with the roles swapped: the second measure is now
			// the smaller subject and the first is the whole.
			Double diffVal = genericArithmeticHelper.compositionPercent(firstMeasureVal, secondMeasureVal);
			String firstMeasureFunction = QueryInterpreterUtil.getFunctionDisplayName(firstMeasureCol.getFunction());
			String secondMeasureFunction = QueryInterpreterUtil.getFunctionDisplayName(secondMeasureCol.getFunction());
			insightNarratorSnippet.appendBulletin();
			insightNarratorSnippet.append(secondMeasureFunction, false);
			insightNarratorSnippet.appendWhiteSpace();
			insightNarratorSnippet.append(secondMeasureCol.getColName(), getAltTblCol(secondMeasureCol.getTblName(), secondMeasureCol.getColName()),"#000000", true);
			insightNarratorSnippet.appendWhiteSpace();
			insightNarratorSnippet.append("accounted for ", false);
			insightNarratorSnippet.append(diffVal+"", false);
			insightNarratorSnippet.append("% of ", false);
			insightNarratorSnippet.appendWhiteSpace();
			insightNarratorSnippet.append(firstMeasureFunction, false); 
			insightNarratorSnippet.appendWhiteSpace();
			insightNarratorSnippet.append(firstMeasureCol.getColName(), getAltTblCol(firstMeasureCol.getTblName(), firstMeasureCol.getColName()), "#000000", true);
		}
		//if first meaVal = second meaVal
		else {
			// Equal values: the share is set to zero, and the sentence names both columns instead
			// of giving a percentage.
			diffValPct = 0.0;
			String firstMeasureFunction = QueryInterpreterUtil.getFunctionDisplayName(firstMeasureCol.getFunction());
			String secondMeasureFunction = QueryInterpreterUtil.getFunctionDisplayName(secondMeasureCol.getFunction());
			insightNarratorSnippet.appendBulletin();
			insightNarratorSnippet.append("Both ", false);
			insightNarratorSnippet.append(firstMeasureFunction, false); 
			insightNarratorSnippet.appendWhiteSpace();
			insightNarratorSnippet.append(firstMeasureCol.getColName(), getAltTblCol(firstMeasureCol.getTblName(), firstMeasureCol.getColName()), "#000000", true);
			insightNarratorSnippet.append("and ", false);
			insightNarratorSnippet.append(secondMeasureCol.getColName(), getAltTblCol(secondMeasureCol.getTblName(), secondMeasureCol.getColName()),"#000000", true);
			insightNarratorSnippet.appendWhiteSpace();
			insightNarratorSnippet.append(secondMeasureFunction, false);
			insightNarratorSnippet.appendWhiteSpace();
			insightNarratorSnippet.append("are same ", false);
		}
		return insightNarratorSnippet;
	}

	/**
	 * Writes 'Total <measure> [across all <dimension>] was <total>.' only for SUM; any other
	 * function, or none, gives an empty narrator.
	 */
	public static InsightNarrator getTotalInsightNarration(String measureTblName, String measureColName, String dimTblName, String dimColName, Numeric totalVal, Function measureFunction){
		InsightNarrator insightNarratorSnippet = new InsightNarrator();
		try {
			if(measureFunction != null && measureFunction == Function.SUM) {
				insightNarratorSnippet.appendBulletin();
				insightNarratorSnippet.append("Total ", false);
				insightNarratorSnippet.append(measureColName, getAltTblCol(measureTblName, measureColName),"#000000", true);
				insightNarratorSnippet.appendWhiteSpace();
				// The 'across all <dimension>' clause needs both dimension names. With either one
				// missing, the sentence is just 'Total <measure> was <total>.'
				if(dimTblName!=null && dimColName!=null) {
					insightNarratorSnippet.append("across all ", false);
					insightNarratorSnippet.append(dimColName, getAltTblCol(dimTblName, dimColName), false);
					insightNarratorSnippet.appendWhiteSpace();
				}
				insightNarratorSnippet.append("was ", false);
				// A null totalVal throws here, after the bullet and the measure name were already
				// appended. The catch logs it and the partly built narrator is still returned.
				insightNarratorSnippet.append(totalVal.toString(), false);
				insightNarratorSnippet.appendFullStop();
				insightNarratorSnippet.appendLine();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while finding Total insights", e);
		}
		return insightNarratorSnippet;
	}
	
	/**
	 * Builds up to two bullets for an average grouped by a date function. The first reads 'Average
	 * <measure> was <avg> for each <date unit>.' The second joins the maximum-average and
	 * minimum-average periods into one sentence. The period arrays hold timestamps as decimal
	 * text, which getDateValues parses. A non-numeric entry throws inside the try and is logged,
	 * leaving whatever was appended so far.
	 */
	public static InsightNarrator getAvgValGroupByDateColAlone(InsightColumn measureColumn, InsightColumn dateColumn,String avgValue,String minAvgValue, String maxAvgValue, String[] minAvgValYears, String[] maxAvgValYears,TimeZone timeZone, Locale locale) {
		InsightNarrator insightNarratorSnippet = new InsightNarrator();
		try {
			// Both columns are required; with either one null, nothing is appended and an empty
			// narrator is returned.
			if(measureColumn != null && dateColumn != null) {
				String measureTblName = measureColumn.getTblName();
				String measureColName = measureColumn.getColName();
				Function dateFunction = dateColumn.getFunction();
				insightNarratorSnippet.appendBulletin();
				insightNarratorSnippet.append("Average", false);
				insightNarratorSnippet.appendWhiteSpace();
				insightNarratorSnippet.append(measureColumn.getColName(), getAltTblCol(measureColumn.getTblName(), measureColumn.getColName()), "#000000", true);
				insightNarratorSnippet.appendWhiteSpace();
				insightNarratorSnippet.append("was", false);
				insightNarratorSnippet.appendWhiteSpace();
				// A null avgValue throws at this call; the catch then returns the narrator holding
				// only the bullet and the opening words.
				insightNarratorSnippet.append(avgValue.toString(),false);
				insightNarratorSnippet.appendWhiteSpace();
				insightNarratorSnippet.append("for each", false);
				insightNarratorSnippet.appendWhiteSpace();
				// The date function's display name names the grouping unit. getAvgAggDateInsight
				// pluralizes the same name when several periods share an extreme.
				insightNarratorSnippet.append(QueryInterpreterUtil.getFunctionDisplayName(dateFunction), false);
				insightNarratorSnippet.appendWhiteSpace();
				insightNarratorSnippet.appendFullStop();
				insightNarratorSnippet.appendLine();
				
				//get formated peak avg value years
				InsightNarrator peakAvgValNarrator = getAvgAggDateInsight(measureTblName, measureColName, dateFunction, maxAvgValue, maxAvgValYears, "Maximum",timeZone, locale);
				if(peakAvgValNarrator != null) {
					insightNarratorSnippet.appendBulletin();
					// The sub-narrator's plain text and HTML are copied separately through the
					// two-string append, so both renderings of this narrator stay in step.
					insightNarratorSnippet.append(peakAvgValNarrator.getInsightNarratorBuilder().getInsightNarration(), peakAvgValNarrator.getInsightNarratorBuilder().getInsightNarrationHtml());
				}
				
				//get formated dip avg value years
				InsightNarrator dipAvgValNarrator = getAvgAggDateInsight(measureTblName, measureColName, dateFunction, minAvgValue, minAvgValYears, "Minimum",timeZone, locale);
				if(dipAvgValNarrator != null) {
					// When the maximum part is present, the minimum part continues its sentence
					// after ' and'; otherwise it opens its own bullet.
					if(peakAvgValNarrator!=null) {
						insightNarratorSnippet.append(" and", false);
						insightNarratorSnippet.appendWhiteSpace();
					}else {
						insightNarratorSnippet.appendBulletin();
					}
					insightNarratorSnippet.append(dipAvgValNarrator.getInsightNarratorBuilder().getInsightNarration(), dipAvgValNarrator.getInsightNarratorBuilder().getInsightNarrationHtml());
					// The full stop and line break for the combined sentence come only here, after
					// the minimum part.
					insightNarratorSnippet.appendFullStop();
					insightNarratorSnippet.appendLine();			
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while finding Avg insights", e);
		}
		return insightNarratorSnippet;
	}

	/**
	 * Formats one extreme of the grouped averages. With functionType 'Maximum' and one matching
	 * period it gives 'Maximum Average <measure> was <value> which had happened in <period>'; with
	 * three matching periods it ends '... in multiple <plural unit>'. The text has no closing
	 * punctuation because the caller joins it to another part and adds the full stop. When
	 * targetYears is null or empty, no words are appended, but an empty narrator is still returned
	 * rather than null.
	 */
	private static InsightNarrator getAvgAggDateInsight(String measureTblName, String measureCol, Function dateFunction, String targetValue, String[] targetYears, String functionType, TimeZone timeZone, Locale locale) { 
		InsightNarrator insightNarrator = new InsightNarrator();
		String[] peakAvgYears = getDateValues(targetYears, dateFunction, timeZone, locale);
		// Computed even when only one period matches, although only the several-periods wording
		// uses it.
		String pluralDateFunction = WordProcessor.pluralize(QueryInterpreterUtil.getFunctionDisplayName(dateFunction));
		if(peakAvgYears.length>0) {
			insightNarrator.append(functionType + " Average", false);
			insightNarrator.appendWhiteSpace();
			insightNarrator.append(measureCol, getAltTblCol(measureTblName, measureCol), "#000000", true);
			insightNarrator.appendWhiteSpace();
			insightNarrator.append("was", false);
			insightNarrator.appendWhiteSpace();
			insightNarrator.append(targetValue.toString(), false);
			insightNarrator.appendWhiteSpace();
			insightNarrator.append("which had happened", false);
			insightNarrator.appendWhiteSpace();
			// Exactly one period is named directly. Two or more collapse into the 'multiple'
			// wording, so the individual dates are not listed.
			if (peakAvgYears.length == 1) {
				insightNarrator.append("in", false);
				insightNarrator.appendWhiteSpace();
				insightNarrator.append(peakAvgYears[0], false);
			} else {
				insightNarrator.append("in", false);
				insightNarrator.appendWhiteSpace();
				insightNarrator.append(("multiple " + pluralDateFunction), false);
			}
		}
		return insightNarrator;
	}
	
	/**
	 * Converts timestamp strings to formatted date values for narration
	 */
	private static String[] getDateValues(String[] dateVal, Function dateFunction, TimeZone timeZone, Locale locale) {
		// Each entry is parsed with Long.valueOf, so it must be a base-10 integer string; a null
		// or non-numeric element throws NumberFormatException out of this method. Output order
		// matches input order, duplicates are kept, and a null array yields a zero-length array.
		List<String> maxAvgValYears = new ArrayList<String>();
		if (dateVal != null) {
			for (int i = 0; i < dateVal.length; i++) {
				// Each timestamp is rendered by DateNarrationUtil with the given date function,
				// time zone and locale.
				String maxAvgValYear = DateNarrationUtil.convertTimeStamp(Long.valueOf(dateVal[i]), dateFunction, timeZone, locale);
				maxAvgValYears.add(maxAvgValYear);
			}
		}
		// Sizing the array exactly lets toArray fill it in place instead of allocating another
		// one.
		return maxAvgValYears.toArray(new String[maxAvgValYears.size()]);
	}

	/**
	 * Narrates the change of a measure between two period labels that are already formatted. The
	 * start label, end label and percentage must all be non-null, or an empty narrator is
	 * returned. There is no try block, so a null measureCol throws to the caller.
	 */
	public static InsightNarrator getStartEndCompInsightNarration(QueryColumn measureCol, InsightColumn dateColumn, String startDateWithFormat, String endDateWithFormat, Double chgPct, TimeZone timeZone, Locale locale) {
		InsightNarrator insightNarrator = new InsightNarrator(); 
		if (startDateWithFormat != null && endDateWithFormat != null && chgPct != null) {
			String measureTblName = measureCol.getTblName();
			String measureColName = measureCol.getColName();
			Function function = measureCol.getFunction();
			String functionStr = QueryInterpreterUtil.getFunctionDisplayName(function);
			
			if (chgPct != null) {
				insightNarrator.appendBulletin();
				// Double.equals compares bit patterns, so only positive zero takes the 'no change'
				// wording. A value of -0.0 fails this test, then fails the greater-than test
				// below, and so reads as 'decreased'.
				if(chgPct.equals(0.0)){
					insightNarrator.append("There is no change in ",false);
					insightNarrator.append(measureColName, getAltTblCol(measureTblName, measureColName), "#000000", true);
					insightNarrator.append("from " + startDateWithFormat + " to " + endDateWithFormat, false);
				}else {
					insightNarrator.append(functionStr + " ", false);
					insightNarrator.append(measureColName, getAltTblCol(measureTblName, measureColName), "#000000", true);
					// Only the sign picks the verb: 12.5 gives 'increased' and -12.5 gives
					// 'decreased'. The percentage itself is printed through
					// GenericArithmeticUtil.toString as it was passed in.
					if(chgPct > 0.0) {
						insightNarrator.append(" increased from ", false);	
					}else {
						insightNarrator.append(" decreased from ", false);
					}
					insightNarrator.append(startDateWithFormat + " to " + endDateWithFormat + " by " + GenericArithmeticUtil.toString(chgPct) + "% over the time frame.", false);
				}
			}
		}
		return insightNarrator;
	}

	/**
	 * Narrates the mean of a SUM measure across a dimension, with dimVal inserted as plain text
	 * after 'across all '. Any other function, or none, gives an empty narrator. A null avgVal
	 * throws inside the try, and the partial sentence is still returned.
	 */
	public static InsightNarrator getAvgInsightNarration(String measureTblName, String measureCol, String dimVal, Numeric avgVal, Function measureFunction) {
		InsightNarrator insightNarratorSnippet = new InsightNarrator();
		try {
			if(measureFunction != null && measureFunction == Function.SUM) {
				insightNarratorSnippet.appendBulletin();
				insightNarratorSnippet.append("Average ", false);
				insightNarratorSnippet.append(measureCol, getAltTblCol(measureTblName, measureCol),"#000000", true);
				insightNarratorSnippet.appendWhiteSpace();
				insightNarratorSnippet.append("across all ", false); 
				insightNarratorSnippet.append(dimVal, false);
				insightNarratorSnippet.appendWhiteSpace();
				insightNarratorSnippet.append("was ", false);
				insightNarratorSnippet.appendWhiteSpace();
				insightNarratorSnippet.append(avgVal.toString(), false);
				insightNarratorSnippet.appendFullStop();
				insightNarratorSnippet.appendLine();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while finding Avg insights", e);
		}
		return insightNarratorSnippet;
	}

	/**
	 * Checks whether the first array contains every value of the second array
	 */
	public static Boolean areStringsEqual(String[] firstStringArr, String[] secondStringArr) {
		// Worked cases: ['A','B','B'] against ['B'] gives true, ['A'] against ['A','B'] gives
		// false, and any array against an empty second array gives true, because set order and
		// duplicates play no part. A null on either side skips the test, and the method falls
		// through to false.
		try {
			Set<String> firstStr = new HashSet<>();
			Set<String> secondStr = new HashSet<>();
			if (firstStringArr != null && secondStringArr != null) {
				// Copying into HashSets removes duplicates and keeps the containment check close
				// to linear; HashSet also accepts null elements.
				firstStr = new HashSet<String>(Arrays.asList(firstStringArr));
				secondStr = new HashSet<String>(Arrays.asList(secondStringArr));
				// The result is a boxed Boolean; callers negate it directly, which unboxes it.
				Boolean equal = firstStr.containsAll(secondStr);
				return equal;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured", e);
		}
		return false;
	}

	/**
	 * Looks up the sub-dimension detail for the top group, then delegates to the full overload.
	 * Detail is looked up only when exactly one dimension value holds the highest total. With ties
	 * or a missing map entry, all three detail arguments stay null and the sentence is built
	 * without the 'Of which' clause. secondaryInsights must be non-null whenever there is a single
	 * top value, because containsKey is called on it outside any try block.
	 */
	public static InsightNarrator getHighestTotInsightNarration(String measureTblName, String measureColName, String[] highestTotValDimVal, Numeric highestTotVal, Function measureFunction, Map<String, Insight> secondaryInsights) {
		String[] subDimPeakVal = null;
		String[] subDimDipVal = null;
		Numeric subDimPeakValMeaVal = null;
		if(highestTotValDimVal!=null && highestTotValDimVal.length==1) {
			String highestTotValDimValTop = highestTotValDimVal[0];
			if(secondaryInsights.containsKey(highestTotValDimValTop)) {
				Insight secInsight = secondaryInsights.get(highestTotValDimValTop);
				// The peak measure value is read from any Insight, but the key arrays only from a
				// NonDateInsight. For other Insight types the keys stay null, which also
				// suppresses the detail clause later.
				subDimPeakValMeaVal = secInsight.getPeakVal();
				if(secInsight instanceof NonDateInsight) {
					NonDateInsight secNonDateInsight = (NonDateInsight)secInsight;
					subDimPeakVal = secNonDateInsight.getPeakValKeys();
					subDimDipVal = secNonDateInsight.getDimKeys();
				}
			}
		}
		return getHighestTotInsightNarration(measureTblName, measureColName, highestTotValDimVal, highestTotVal, measureFunction, subDimPeakVal, subDimDipVal, subDimPeakValMeaVal);
	}
	
	/**
	 * Overload without sub-dimension detail; passing nulls turns off the 'Of which' clause.
	 */
	public static InsightNarrator getHighestTotInsightNarration(String measureTblName, String measureColName, String[] highestTotValDimVal, Numeric highestTotVal, Function measureFunction){
		return getHighestTotInsightNarration(measureTblName, measureColName, highestTotValDimVal, highestTotVal, measureFunction, null, null, null);
	}
	
	/**
	 * Writes '<values> resulted in highest total <measure> of <total>.' and, when the detail is
	 * usable, 'Of which, <sub-values> contributed the most of <value>.' Both value lists are
	 * passed with SHOW_VALUE_THRESHOLD and the increase colour code. Only SUM measures with
	 * non-null values and total are narrated; anything else gives an empty narrator.
	 */
	public static InsightNarrator getHighestTotInsightNarration(String measureTblName, String measureColName, String[] highestTotValDimVal, Numeric highestTotVal, Function measureFunction, String[] subDimPeakVal, String[] subDimDipVal, Numeric subDimPeakValMeaVal){
		InsightNarrator insightNarratorSnippet = new InsightNarrator();
		try {
			if(measureFunction != null && highestTotValDimVal != null && highestTotVal != null && measureFunction == Function.SUM) {
				insightNarratorSnippet.appendBulletin();
				insightNarratorSnippet.append(highestTotValDimVal, InsightNarratorConstants.SHOW_VALUE_THRESHOLD, "#009933", true);
				insightNarratorSnippet.appendWhiteSpace();
				insightNarratorSnippet.append("resulted in highest total", false);
				insightNarratorSnippet.appendWhiteSpace();
				insightNarratorSnippet.append(measureColName, getAltTblCol(measureTblName, measureColName),"#000000", true); 
				insightNarratorSnippet.appendWhiteSpace();
				insightNarratorSnippet.append("of", false);
				insightNarratorSnippet.appendWhiteSpace();
				insightNarratorSnippet.append(highestTotVal.toString(), false);
				insightNarratorSnippet.appendFullStop();
				// The detail clause needs the peak keys, their value, the dimension keys, fewer
				// peak keys than SHOW_VALUE_THRESHOLD, and peak keys that do not cover every
				// dimension key. Example: dimension keys {A,B,C} with peak keys {A} pass, while
				// peak keys {A,B,C} cover them all and the clause is dropped.
				if(subDimPeakVal != null && subDimPeakValMeaVal != null && subDimPeakVal.length<InsightNarratorConstants.SHOW_VALUE_THRESHOLD && subDimDipVal != null && !areStringsEqual(subDimPeakVal,subDimDipVal)) {
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append("Of which,", false);
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append(subDimPeakVal, InsightNarratorConstants.SHOW_VALUE_THRESHOLD, "#009933", true);
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append("contributed the most of", false);
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append(subDimPeakValMeaVal.toString(), false);
					insightNarratorSnippet.appendFullStop();
				}
				// The line break closes the bullet whether or not the detail clause was written.
				insightNarratorSnippet.appendLine();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while finding Highest total insights", e);
		}
		
		return insightNarratorSnippet;
	}

	/**
	 * Mirror of the highest-total resolver. Detail is fetched only for a single lowest value that
	 * is present in dimValInsigtSubGrp, and here the dip value plus the dip and peak keys are
	 * taken. dimValInsigtSubGrp must be non-null whenever there is a single lowest value.
	 */
	public static InsightNarrator getLowestTotInsightNarration(String measureTblName, String measureColName, String[] lowestTotValDimVal, Numeric lowestTotVal, Function measureFunction, Map<String, Insight> dimValInsigtSubGrp) {
		String[] subDimDipVal = null;
		String[] subDimPeaVal = null;
		Numeric subDimDipValMeaVal = null;
		if(lowestTotValDimVal != null && lowestTotValDimVal.length == 1) {
			String lowestTotValDimValTop = lowestTotValDimVal[0];
			if(dimValInsigtSubGrp.containsKey(lowestTotValDimValTop)) {
				Insight insight = dimValInsigtSubGrp.get(lowestTotValDimValTop);
				subDimDipValMeaVal = insight.getDipVal();
				if(insight instanceof NonDateInsight) {
					NonDateInsight nonDateInsight = (NonDateInsight)insight;
					subDimDipVal = nonDateInsight.getDipValKeys();
					subDimPeaVal = nonDateInsight.getPeakValKeys();
				}
			}
		}
		return getLowestTotInsightNarration(measureTblName, measureColName, lowestTotValDimVal, lowestTotVal, measureFunction, subDimPeaVal, subDimDipVal, subDimDipValMeaVal);
	}
	
	/**
	 * Overload without sub-dimension detail; the nulls suppress the 'Of which' clause.
	 */
	public static InsightNarrator getLowestTotInsightNarration(String measureTblName, String measureColName, String[] lowestTotValDimVal, Numeric lowestTotVal, Function measureFunction){
		return getLowestTotInsightNarration(measureTblName, measureColName, lowestTotValDimVal, lowestTotVal, measureFunction, null, null, null);
	}
	
	/**
	 * Same layout as the highest-total sentence, with 'lowest' and 'least' wording and the
	 * decrease colour code on both value lists.
	 */
	public static InsightNarrator getLowestTotInsightNarration(String measureTblName, String measureColName, String[] lowestTotValDimVal, Numeric lowestTotVal, Function measureFunction, String[] subDimPeaVal, String[] subDimDipVal, Numeric subDimDipValMeaVal){
		InsightNarrator insightNarratorSnippet = new InsightNarrator();
		try {
			if(measureFunction != null && lowestTotValDimVal != null && lowestTotVal != null && measureFunction == Function.SUM) {
				insightNarratorSnippet.appendBulletin();
				insightNarratorSnippet.append(lowestTotValDimVal, InsightNarratorConstants.SHOW_VALUE_THRESHOLD, "#ff3300", true);
				insightNarratorSnippet.appendWhiteSpace();
				insightNarratorSnippet.append("resulted in lowest total", false);
				insightNarratorSnippet.appendWhiteSpace();
				insightNarratorSnippet.append(measureColName, getAltTblCol(measureTblName, measureColName),"#000000", true);
				insightNarratorSnippet.appendWhiteSpace();
				insightNarratorSnippet.append("of", false);
				insightNarratorSnippet.appendWhiteSpace();
				insightNarratorSnippet.append(lowestTotVal.toString(), false);
				insightNarratorSnippet.appendFullStop();
				// Here the check asks whether the peak keys contain every dip key. Peak keys {A}
				// with dip keys {B} show the clause, while dip keys that are all among the peak
				// keys drop it.
				if(subDimDipVal != null && subDimDipValMeaVal != null && subDimDipVal.length<InsightNarratorConstants.SHOW_VALUE_THRESHOLD && subDimPeaVal != null && !areStringsEqual(subDimPeaVal,subDimDipVal)) {
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append("Of which,", false);
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append(subDimDipVal, InsightNarratorConstants.SHOW_VALUE_THRESHOLD, "#ff3300", true);
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append("contributed the least of", false);
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append(subDimDipValMeaVal.toString(), false);
					insightNarratorSnippet.appendFullStop();
				}
				insightNarratorSnippet.appendLine();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while finding Highest total insights", e);
		}
		
		return insightNarratorSnippet;
	}
	
	/**
	 * Writes '<peak> was the maximum total <measure> which had happened in' for SUM measures with
	 * non-null values. With more than three matching periods it adds 'many <plural unit>', so four
	 * periods, for example, are not listed one by one.
	 */
	public static InsightNarrator getPeakInsightNarration(String measureCol, String[] peakDimValues, Numeric peakVal, Function measureFunction, Function dateFunction, TimeZone timeZone, Locale locale) {  
		InsightNarrator insightNarratorSnippet = new InsightNarrator();
		try {
			if(peakDimValues != null && peakVal != null && measureFunction != null && measureFunction == Function.SUM) {
				String peakValueInString = peakVal.toString();
				insightNarratorSnippet.appendBulletin();
				insightNarratorSnippet.appendBulletin();
				insightNarratorSnippet.append(peakValueInString, false);
				insightNarratorSnippet.appendWhiteSpace();
				insightNarratorSnippet.append("was the maximum total", false);
				insightNarratorSnippet.appendWhiteSpace();
				insightNarratorSnippet.append(measureCol, "#000000", true);
				insightNarratorSnippet.appendWhiteSpace();
				insightNarratorSnippet.append("which had happened in", false);
				insightNarratorSnippet.appendWhiteSpace();
				if (peakDimValues.length > 3) {
					insightNarratorSnippet.append("many", false);
					insightNarratorSnippet.appendWhiteSpace();
					String dateFunctionString = QueryInterpreterUtil.getFunctionDisplayName(dateFunction);
					String pluralDateFunctionString = WordProcessor.pluralize(dateFunctionString);
					// If the unit cannot be pluralized, null is returned from inside the try, and
					// the bullet and text already appended are discarded; callers must check for
					// null.
					if (pluralDateFunctionString == null) {
						return null;
					}
					insightNarratorSnippet.append(pluralDateFunctionString, false);
					insightNarratorSnippet.appendWhiteSpace();
				}
				insightNarratorSnippet.appendFullStop();
				insightNarratorSnippet.appendLine();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while finding Highest total insights", e);
		}
		return insightNarratorSnippet; 
	}
	
	/**
	 * Narrates one peak at a single timestamp: '<value> was the maximum total <measure> which had
	 * happened in <date>.' The timestamp is formatted before anything is appended, so an exception
	 * from the conversion is logged with the narrator still empty. Non-SUM or null inputs also
	 * give an empty narrator.
	 */
	public static InsightNarrator getPeakInsightNarration(String measureCol, Numeric peakValue, Long peakTimeStamp, Function measureFunction, Function dateFunction, TimeZone timeZone, Locale locale) {
		InsightNarrator insightNarratorSnippet = new InsightNarrator();
		try {
			if(peakValue != null && peakTimeStamp != null && measureFunction != null && measureFunction == Function.SUM) {
				String peakValueInString = peakValue.toString(); 
				String timeStampInString = DateNarrationUtil.convertTimeStamp(peakTimeStamp, dateFunction, timeZone, locale);
				insightNarratorSnippet.appendBulletin();
				insightNarratorSnippet.appendWhiteSpace();
				insightNarratorSnippet.append(peakValueInString, false);
				insightNarratorSnippet.appendWhiteSpace();
				insightNarratorSnippet.append("was the maximum total", false);
				insightNarratorSnippet.appendWhiteSpace();
				// The measure name is a plain string with a colour code here, without the
				// 'table.column' second value used by other methods in this class.
				insightNarratorSnippet.append(measureCol, "#000000", true);
				insightNarratorSnippet.appendWhiteSpace();
				insightNarratorSnippet.append("which had happened in", false);
				insightNarratorSnippet.appendWhiteSpace();
				insightNarratorSnippet.append(timeStampInString, false);
				insightNarratorSnippet.appendFullStop();
				insightNarratorSnippet.appendLine();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while finding Highest total insights", e);
		}
		return insightNarratorSnippet;
	}

	/**
	 * Dip counterpart of the single-timestamp peak narration, with 'minimum' wording. The same
	 * null and SUM conditions apply, and the date is again formatted before the first append.
	 */
	public static InsightNarrator getDipInsightNarration(String measureCol, Numeric dipValue, Long dipTimeStamp, Function measureFunction, Function dateFunction, TimeZone timeZone, Locale locale) {
		InsightNarrator insightNarratorSnippet = new InsightNarrator();
		try {
			if(dipValue != null && dipTimeStamp != null && measureFunction != null && measureFunction == Function.SUM) {
				String dipValueInString = dipValue.toString(); 
				String timeStampInString = DateNarrationUtil.convertTimeStamp(dipTimeStamp, dateFunction, timeZone, locale);
				insightNarratorSnippet.appendBulletin();
				insightNarratorSnippet.append(dipValueInString, false);
				insightNarratorSnippet.appendWhiteSpace();
				insightNarratorSnippet.append("was the minimum total", false);
				insightNarratorSnippet.appendWhiteSpace();
				insightNarratorSnippet.append(measureCol, "#000000", true);
				insightNarratorSnippet.appendWhiteSpace();
				insightNarratorSnippet.append("which had happened in", false);
				insightNarratorSnippet.appendWhiteSpace();
				insightNarratorSnippet.append(timeStampInString, false);
				insightNarratorSnippet.appendFullStop();
				insightNarratorSnippet.appendLine();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while finding Highest total insights", e);
		}
		return insightNarratorSnippet;
	}

	/**
	 * Java string concatenation turns a null table into the text 'null', so a missing table name
	 * yields 'null.<column>' rather than an exception.
	 */
	private static String getAltTblCol(String tableName, String colName) {
		return tableName + "." + colName;
	}

	/**
	 * Function to get Insight Narration of the largest single increase or decrease, on percentage and absolute basis
	 */
	public static InsightNarrator getSingleIncDecTrendInsightNarration(Numeric overallHighestIIncDecValue, Long[] startEndTimeofOverallHighestIncDecValue, Double overallHighestIncDecValuePct, Long[] startEndTimeofOverallHighestIncDecValuePct, Function dateFunction, String incOrDec, String color, TimeZone timeZone, Locale locale) {
		// Narrates the largest single step, measured both as a percentage and as an absolute
		// amount. incOrDec is inserted as the word for the movement, and color is applied to both
		// numbers. Both values are needed, and each array must hold exactly a start and an end
		// timestamp; when they do not, the narrator keeps only the bullet and a space. There is no
		// try block, so conversion errors reach the caller.
		InsightNarrator insightNarratorSnippet = new InsightNarrator();
		
		if(overallHighestIIncDecValue != null && overallHighestIncDecValuePct != null) {
			
			insightNarratorSnippet.appendBulletin();
			insightNarratorSnippet.appendWhiteSpace();
			
			if(startEndTimeofOverallHighestIncDecValue != null && startEndTimeofOverallHighestIncDecValue.length == 2 
					&& startEndTimeofOverallHighestIncDecValuePct != null && startEndTimeofOverallHighestIncDecValuePct.length == 2 ) {
				
				// Long.equals compares values; == on boxed Long would compare references and could
				// fail for timestamps outside the small cached range. When the percentage and
				// absolute extremes share the same start and end, one combined sentence is
				// written: 'The largest single <word> is from <start> to <end> both on percentage
				// (<p>%) and absolute basis (<v>)'.
				if(startEndTimeofOverallHighestIncDecValue[0].equals(startEndTimeofOverallHighestIncDecValuePct[0]) && startEndTimeofOverallHighestIncDecValue[1].equals(startEndTimeofOverallHighestIncDecValuePct[1])) {
					String startDate = DateNarrationUtil.convertTimeStamp(startEndTimeofOverallHighestIncDecValue[0], dateFunction, timeZone, locale);
					String endDate = DateNarrationUtil.convertTimeStamp(startEndTimeofOverallHighestIncDecValue[1], dateFunction, timeZone, locale);
					insightNarratorSnippet.append("The largest single", false);
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append(incOrDec, false);
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append("is from", false);
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append(startDate, false);
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append("to", false);
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append(endDate, false);
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append("both on percentage", false);
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append("(", false);
					// The percentage is appended through Double.toString with no rounding applied;
					// only the colour code is added.
					insightNarratorSnippet.append(overallHighestIncDecValuePct+"%", color, false);
					insightNarratorSnippet.append(")", false);
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append("and absolute basis", false);
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append("(", false);
					insightNarratorSnippet.append(overallHighestIIncDecValue+"", color, false);
					insightNarratorSnippet.append(")", false);
					insightNarratorSnippet.appendLine();
				}
				else {
					// Different periods: all four timestamps are formatted. The percentage
					// sentence comes first, followed by a 'However,' sentence for the absolute
					// change.
					String startDateVal = DateNarrationUtil.convertTimeStamp(startEndTimeofOverallHighestIncDecValue[0], dateFunction, timeZone, locale);
					String endDateVal = DateNarrationUtil.convertTimeStamp(startEndTimeofOverallHighestIncDecValue[1], dateFunction, timeZone, locale);
					String startDateValPct = DateNarrationUtil.convertTimeStamp(startEndTimeofOverallHighestIncDecValuePct[0], dateFunction, timeZone, locale);
					String endDateValPct = DateNarrationUtil.convertTimeStamp(startEndTimeofOverallHighestIncDecValuePct[1], dateFunction, timeZone, locale);
					insightNarratorSnippet.append("The largest single", false);
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append(incOrDec, false);
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append("on a percentage basis occured from", false);
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append(startDateValPct, false);
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append("to", false);
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append(endDateValPct, false);
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append("(", false);
					insightNarratorSnippet.append(overallHighestIncDecValuePct+"%", color, false);
					insightNarratorSnippet.append(")", false);
					insightNarratorSnippet.appendFullStop();
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append("However, " +" the largest single", false);
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append(incOrDec, false);
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append("on absolute basis occured from", false);
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append(startDateVal, false);
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append("to", false);
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append(endDateVal, false);
					insightNarratorSnippet.appendWhiteSpace();
					insightNarratorSnippet.append("(", false);
					insightNarratorSnippet.append(overallHighestIIncDecValue+"", color, false);
					insightNarratorSnippet.append(")", false);
					insightNarratorSnippet.appendLine();
				}
			}
			
		}
		
		return insightNarratorSnippet;
	}

	/**
	 * Narrates the group-by values whose series rose between the summary's start and end
	 * timestamps. Output appears only when there is a group-by column, both timestamps, all three
	 * column names and at least one rising value; a failure is logged and returns what was built
	 * so far.
	 */
	public static InsightNarrator getUpTrendInsightNarration(TrendSummary trendSummary, TimeZone timeZone, Locale locale) {
		InsightNarrator insightNarrator = new InsightNarrator();
		try {
			// Sum of the three trend lists, passed to the list append together with the rising
			// values; a null list throws here, before anything is appended.
			int totalValues = trendSummary.getUpTrendValues().size() + trendSummary.getDownTrendValues().size() + trendSummary.getFlatTrendValues().size();
			InsightColumn2 groupByColumn = trendSummary.getGroupByColumn();
			if(groupByColumn != null) {
				String groupByColumnName = groupByColumn.getColumnName();
				InsightColumn2 dataColumn = trendSummary.getDataColumn();
				InsightColumn2 dateColumn = trendSummary.getDateColumn();
				// dateColumn is dereferenced without a check; a null date column throws here, and
				// the catch returns an empty narrator.
				Function dateFunction = dateColumn.getFunction();
	
				Long startValue = trendSummary.getStartTimeStamp();
				Long endValue = trendSummary.getEndTimeStamp();
	
				List<String> upTrendValues = trendSummary.getUpTrendValues();
				
				if(startValue != null && endValue != null){
					// Both endpoints are formatted once and reused: the start label in the
					// sentence, and the end label both in the sentence and in the list append.
					String startValueString =  DateNarrationUtil.convertTimeStamp(startValue, dateFunction, timeZone, locale);
					String endValueString = DateNarrationUtil.convertTimeStamp(endValue, dateFunction, timeZone, locale);
					if(dateColumn.getColumnName()!=null && dataColumn.getColumnName() !=null && groupByColumnName!=null){
						if(upTrendValues != null && upTrendValues.size() > 0) {
							insightNarrator.appendBulletin();
							insightNarrator.appendWhiteSpace();
							insightNarrator.append(upTrendValues.toArray(new String[upTrendValues.size()]), groupByColumnName, totalValues, endValueString, true);
							insightNarrator.appendWhiteSpace();
							insightNarrator.append("increased from", false);
							insightNarrator.appendWhiteSpace();
							insightNarrator.append(startValueString, false);
							insightNarrator.appendWhiteSpace();
							insightNarrator.append("to", false);
							insightNarrator.appendWhiteSpace();
							insightNarrator.append(endValueString, false);
							// Two or more rising values name the fastest and slowest risers with
							// their percentages; three rising groups, for example, give '..., with
							// <X> rising the most ( <p>% ) and <Y> rising the least ( <q>% )'.
							if(upTrendValues.size() >= 2) {
								insightNarrator.append(", with", false);
								insightNarrator.appendWhiteSpace();
								insightNarrator.append(trendSummary.getHighestIncreaseGroupByValueBasedOnDataPercent(), "#000000", true);
								insightNarrator.appendWhiteSpace();
								insightNarrator.append("rising the most (", false);
								insightNarrator.appendWhiteSpace();
								insightNarrator.append(trendSummary.getHighestIncreaseValuePercent()+"%", "#009933",false);
								insightNarrator.appendWhiteSpace();
								insightNarrator.append(") and", false);
								insightNarrator.appendWhiteSpace();
								insightNarrator.append(trendSummary.getLowestIncreaseGroupByValueBasedOnDataPercent(), "#000000", true);
								insightNarrator.appendWhiteSpace();
								insightNarrator.append("rising the least (", false);
								insightNarrator.appendWhiteSpace();
								insightNarrator.append(trendSummary.getLowestIncreaseValuePercent()+"%", "#009933", false);
								insightNarrator.appendWhiteSpace();
							}else if(upTrendValues.size() == 1) {
								insightNarrator.appendWhiteSpace();
								insightNarrator.append(trendSummary.getHighestIncreaseValuePercent() + "%", "#009933", false);
								insightNarrator.appendWhiteSpace();
								insightNarrator.append(")", false);
								insightNarrator.appendWhiteSpace();
							}
								// Common ending for both branches: 'over the time frame.'
								insightNarrator.append("over the time frame", false);
								insightNarrator.appendFullStop();
						}
						// The line break is written whenever the column names are present, so with
						// no rising values the narrator holds only a line break.
						insightNarrator.appendLine();
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while finding \"Up Trend Overall Summary\" insight", e);
		}
		return insightNarrator;
	}

	/**
	 * Decrease counterpart of the up-trend narration. It reads the down-trend list and the
	 * decrease percentages and uses the decrease colour; the same guards apply, and the line break
	 * is again written even when no value fell.
	 */
	public static InsightNarrator getDownTrendInsightNarration(TrendSummary trendSummary, TimeZone timeZone, Locale locale) {
		InsightNarrator insightNarrator = new InsightNarrator();
		try {
			int totalValues = trendSummary.getUpTrendValues().size() + trendSummary.getDownTrendValues().size() + trendSummary.getFlatTrendValues().size();
			InsightColumn2 groupByColumn = trendSummary.getGroupByColumn();
			if(groupByColumn != null) {
				String groupByColumnName = groupByColumn.getColumnName();
				InsightColumn2 dataColumn = trendSummary.getDataColumn();
				InsightColumn2 dateColumn = trendSummary.getDateColumn();
				Function dateFunction = dateColumn.getFunction();
	
				Long startValue = trendSummary.getStartTimeStamp();
				Long endValue = trendSummary.getEndTimeStamp();
	
				List<String> downWardValues = trendSummary.getDownTrendValues();

				if(startValue != null && endValue != null){
					String startValueString =  DateNarrationUtil.convertTimeStamp(startValue, dateFunction, timeZone, locale);
					String endValueString = DateNarrationUtil.convertTimeStamp(endValue, dateFunction, timeZone, locale);
					if(dateColumn.getColumnName()!=null && dataColumn.getColumnName() !=null && groupByColumnName!=null){
						if(downWardValues != null && downWardValues.size() > 0) {
							insightNarrator.appendBulletin();
							insightNarrator.appendWhiteSpace();
							insightNarrator.append(downWardValues.toArray(new String[downWardValues.size()]), groupByColumnName, totalValues, endValueString, true);
							insightNarrator.appendWhiteSpace();
							insightNarrator.append("decreased from", false);
							insightNarrator.appendWhiteSpace();
							insightNarrator.append(startValueString, false);
							insightNarrator.appendWhiteSpace();
							insightNarrator.append("to", false);
							insightNarrator.appendWhiteSpace();
							insightNarrator.append(endValueString, false);
							insightNarrator.appendWhiteSpace();
							// Two or more falling values name the largest and smallest declines; a
							// single falling value gets only the highest-decrease percentage.
							if(downWardValues.size() >= 2) {
								insightNarrator.append(", with", false);
								insightNarrator.appendWhiteSpace();
								insightNarrator.append(trendSummary.getHighestDecreaseGroupByValueBasedOnDataPercent(), "#000000", true);
								insightNarrator.appendWhiteSpace();
								insightNarrator.append("descent the most (", false);
								insightNarrator.appendWhiteSpace();
								insightNarrator.append(trendSummary.getHighestDecreaseValuePercent()+"%", "#ff3300", false);
								insightNarrator.appendWhiteSpace();
								insightNarrator.append(") and", false);
								insightNarrator.appendWhiteSpace();
								insightNarrator.append(trendSummary.getLowestDecreaseGroupByValueBasedOnDataPercent(), "#000000", true);
								insightNarrator.appendWhiteSpace();
								insightNarrator.append("descent the least (", false);
								insightNarrator.appendWhiteSpace();
								insightNarrator.append(trendSummary.getLowestDecreaseValuePercent()+"%", "#ff3300",false);
								insightNarrator.appendWhiteSpace();
								
							}else if(downWardValues.size() == 1) {
								insightNarrator.appendWhiteSpace();
								insightNarrator.append(trendSummary.getHighestDecreaseValuePercent()+"%", "#ff3300",false);
								insightNarrator.appendWhiteSpace();
								insightNarrator.append(")", false);
								insightNarrator.appendWhiteSpace();
								}
								insightNarrator.append("over the time frame", false);
								insightNarrator.appendFullStop();
							}
						insightNarrator.appendLine();
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while finding \"Down Trend Overall Summary\" insight", e);
		}
		return insightNarrator;
	}
	
	/**
	 * Combines the up-trend and down-trend narrations under one bullet. Each is called only when
	 * its list is non-empty, and their text and HTML are copied in that order. Both callees read
	 * the same TrendSummary and check its fields again themselves. This method dereferences the
	 * group-by column directly, so a missing one is caught here and the narrator stays empty.
	 */
	public static InsightNarrator getUpDownTrendInsightNarration(TrendSummary trendSummary,  TimeZone timeZone, Locale locale) {
		InsightNarrator insightNarrator = new InsightNarrator();
		try {
			InsightColumn2 groupByColumn = trendSummary.getGroupByColumn();
			String groupByColumnName = groupByColumn.getColumnName();
			InsightColumn2 dataColumn = trendSummary.getDataColumn();
			InsightColumn2 dateColumn = trendSummary.getDateColumn();
			Long startValue = trendSummary.getStartTimeStamp();
			Long endValue = trendSummary.getEndTimeStamp();
			if(startValue != null && endValue != null){
				if(dateColumn.getColumnName()!=null && dataColumn.getColumnName() !=null && groupByColumnName!=null){
					
					InsightNarrator upTrendInsightNarrator = null;
					InsightNarrator udownTrendInsightNarrator = null;
					// An empty list skips the call, leaving that part null and out of the result;
					// a null list throws and is logged.
					if(trendSummary.getUpTrendValues().size() > 0) {
						upTrendInsightNarrator = getUpTrendInsightNarration(trendSummary, timeZone, locale);
					}
					if(trendSummary.getDownTrendValues().size() > 0) {
						udownTrendInsightNarrator = getDownTrendInsightNarration(trendSummary, timeZone, locale);
					}
					
					// The bullet is written once the column names are present, even when neither
					// trend produced any text.
					insightNarrator.appendBulletin();
					insightNarrator.appendWhiteSpace();
					if(upTrendInsightNarrator!=null && upTrendInsightNarrator!=null) {
						insightNarrator.append(upTrendInsightNarrator.getInsightNarratorBuilder().getInsightNarration(), upTrendInsightNarrator.getInsightNarratorBuilder().getInsightNarrationHtml());
					}
					if(udownTrendInsightNarrator!=null && udownTrendInsightNarrator!=null) {
						insightNarrator.append(udownTrendInsightNarrator.getInsightNarratorBuilder().getInsightNarration(), udownTrendInsightNarrator.getInsightNarratorBuilder().getInsightNarrationHtml());
					}
				}
			}
		} catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Exception occured while finding \"Upward Downward Trend Summary\" insight", e);
			}
		return insightNarrator;
	}

	/**
	 * Narrates the last period of the trend: the overall change of the data column, and the group
	 * values that moved most up and down. The date and data columns are dereferenced without
	 * checks, so a summary missing either one is caught and yields an empty narrator.
	 */
	public static InsightNarrator getLastTimeStampNarration(TrendSummary trendSummary) {
		InsightNarrator insightNarrator = new InsightNarrator();
		try {
			String lastTimeStampHighestIncreaseGroupByValue = trendSummary.getLastTimeStampHighestIncreaseGroupByValue();
			String lastTimeStampHighestDecreaseGroupByValue = trendSummary.getLastTimeStampHighestDecreaseGroupByValue();
			Double lastTimeStampHighestIncreasePercent = trendSummary.getLastTimeStampHighestIncreaseValuePercent();
			Double lastTimeStampHighestDecreasePercent = trendSummary.getLastTimeStampHighestDecreaseValuePercent();
			Function dateFunction = trendSummary.getDateColumn().getFunction();
			Function dataFunction = trendSummary.getDataColumn().getFunction();
			Double finalYearChangeInPercent = trendSummary.getFinalYearChangeInPercent();

			// With neither last-period percentage present, nothing is written, not even the
			// bullet.
			if(lastTimeStampHighestIncreasePercent != null || lastTimeStampHighestDecreasePercent != null) {
				insightNarrator.appendBulletin();
				insightNarrator.appendWhiteSpace();
				insightNarrator.append("In the final", false);
				insightNarrator.appendWhiteSpace();
				insightNarrator.append(QueryInterpreterUtil.getFunctionDisplayName(dateFunction), false);
				insightNarrator.append(",", true);
				insightNarrator.appendWhiteSpace();
				// The overall-change clause needs finalYearChangeInPercent and a display name for
				// the data function. Its sign picks the wording: 8.0 gives 'had increased by
				// 8.0%', and -3.5 gives 'had dropped by -3.5%' because the raw value is
				// concatenated.
				if(finalYearChangeInPercent != null) {
					String dataFunctionInString = QueryInterpreterUtil.getFunctionDisplayName(dataFunction); 
					if(dataFunctionInString != null) {
						if(finalYearChangeInPercent > 0) {
							insightNarrator.append(dataFunctionInString, false);
							insightNarrator.appendWhiteSpace();
							insightNarrator.append(trendSummary.getDataColumn().getColumnName(), "#000000", true);
							insightNarrator.appendWhiteSpace();
							insightNarrator.append("had increased by", false);
							insightNarrator.appendWhiteSpace();
							insightNarrator.append(finalYearChangeInPercent+"%", "#009933", false);
							insightNarrator.appendFullStop();
						}else if(finalYearChangeInPercent < 0) {
							insightNarrator.append(dataFunctionInString, false);
							insightNarrator.appendWhiteSpace();
							insightNarrator.append(trendSummary.getDataColumn().getColumnName(), "#000000", true);
							insightNarrator.appendWhiteSpace();
							insightNarrator.append("had dropped by", false);
							insightNarrator.appendWhiteSpace();
							insightNarrator.append(finalYearChangeInPercent+"%", "#ff3300", false);
							insightNarrator.appendFullStop();
						}else {
							insightNarrator.append("No change in the", false);
							insightNarrator.appendWhiteSpace();
							insightNarrator.append(dataFunctionInString, false);
							insightNarrator.appendWhiteSpace();
							insightNarrator.append(lastTimeStampHighestIncreaseGroupByValue, "#ff3300", false);
						}
					}
				}
				// Each extreme-group clause needs both its percentage and its group value; the
				// percentages only gate the clauses and are not printed.
				if(lastTimeStampHighestIncreasePercent != null && lastTimeStampHighestIncreaseGroupByValue != null) {
					insightNarrator.append(lastTimeStampHighestIncreaseGroupByValue, "#000000", false);
					insightNarrator.appendWhiteSpace();
					insightNarrator.append("trended upward the most", false);
					insightNarrator.appendWhiteSpace();
				}
				// A joining word is placed only when both clauses will be written; it tests the
				// same four conditions that the two clauses test.
				if(lastTimeStampHighestIncreasePercent != null && lastTimeStampHighestDecreasePercent !=null && lastTimeStampHighestIncreaseGroupByValue!=null && lastTimeStampHighestDecreaseGroupByValue!=null) {
					insightNarrator.append("whereaas", false);
					insightNarrator.appendWhiteSpace();
				}
				if(lastTimeStampHighestDecreasePercent != null && lastTimeStampHighestDecreaseGroupByValue != null) {
					insightNarrator.append(lastTimeStampHighestDecreaseGroupByValue, "#000000", false);
					insightNarrator.appendWhiteSpace();
					insightNarrator.append("trended downward the most", false);
					insightNarrator.appendWhiteSpace();
				}
				
				insightNarrator.appendLine();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while finding \"End Time Series Summary\" insight", e);
		}		return insightNarrator;
	}

	/**
	 * Narrates the longest run of consecutive increases held in the summary's LongTrend, then the
	 * fall that followed it, if one was recorded. The count printed is the number of timestamps in
	 * the list, and the range runs from its first entry to its last: four timestamps give
	 * 'increased over 4 consecutive <unit> from <first> to <last>.' The unit is the display name
	 * without pluralizing. A null LongTrend or date column is caught and returns an empty
	 * narrator.
	 */
	public static InsightNarrator getLongestUpDownTrendNarration(TrendSummary trendSummary, TimeZone timeZone, Locale locale) {
		InsightNarrator insightNarrator = new InsightNarrator();
		try {
			LongTrend longTrend = trendSummary.getLongTrend();
			ArrayList<Long> longestUpTrendTimeStamp = longTrend.getLongestUpTrendTimeStamp();
			Double suddenFallAfterLongUpTrendValuePercent = longTrend.getSuddenFallAfterLongUpTrend();
			Long suddenFallAfterLongUpTrendTimeStamp = longTrend.getSuddenFallAfterLongUpTrendTimeStamp();
			String longUpTrendGroupByValue = longTrend.getLongestUpTrendGroupByValue();
			Function dateFunction = trendSummary.getDateColumn().getFunction();
			String dateFunctionString = QueryInterpreterUtil.getFunctionDisplayName(dateFunction);
			
			if(longestUpTrendTimeStamp!=null && longestUpTrendTimeStamp.size()>0) {
				insightNarrator.appendBulletin();
				insightNarrator.appendWhiteSpace();
				insightNarrator.append("Of note,", false);
				insightNarrator.appendWhiteSpace();
				insightNarrator.append(longUpTrendGroupByValue, "#000000", true); 
				insightNarrator.appendWhiteSpace();
				insightNarrator.append("increased over", false);
				insightNarrator.appendWhiteSpace();
				insightNarrator.append(longestUpTrendTimeStamp.size() + " consecutive", false);
				insightNarrator.appendWhiteSpace();
				insightNarrator.append(dateFunctionString, "#3333ff", false);
				insightNarrator.appendWhiteSpace();
				insightNarrator.append("from", false);
				insightNarrator.appendWhiteSpace();
				insightNarrator.append(DateNarrationUtil.convertTimeStamp(longestUpTrendTimeStamp.get(0), dateFunction, timeZone, locale), false);
				insightNarrator.appendWhiteSpace();
				insightNarrator.append("to", false);
				insightNarrator.appendWhiteSpace();
				insightNarrator.append(DateNarrationUtil.convertTimeStamp(longestUpTrendTimeStamp.get(longestUpTrendTimeStamp.size()-1), dateFunction, timeZone, locale), false);
				insightNarrator.appendFullStop();
				// The fall clause needs both the percentage and its timestamp; the percentage is
				// printed raw through String.valueOf.
				if(suddenFallAfterLongUpTrendValuePercent!=null && suddenFallAfterLongUpTrendTimeStamp!=null) {
					String timeStampInString = DateNarrationUtil.convertTimeStamp(suddenFallAfterLongUpTrendTimeStamp, dateFunction, timeZone, locale);
					insightNarrator.append("However, by", false);
					insightNarrator.appendWhiteSpace();
					insightNarrator.append(timeStampInString, false);
					insightNarrator.append(", it had fallen by", false);
					insightNarrator.appendWhiteSpace();
					insightNarrator.append(String.valueOf(suddenFallAfterLongUpTrendValuePercent)+"%", "#ff3300", false);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while finding \"Longest Up Trend\" insight", e);
		}
		return insightNarrator;
	}
	
	/**
	 * Joins the biggest-rise and biggest-fall narrations, each followed by a line break. A part is
	 * skipped when its helper returns null, which happens for a null list or value, fewer than two
	 * timestamps, or any exception in the helper. With both parts skipped, the result is an empty
	 * narrator, not null.
	 */
	public static InsightNarrator getBiggestTrendInsightNarration(List<Long> biggestUpTrend, List<Long> biggestDownTrend, Numeric biggestUpTrendVal, Numeric biggestDownTrendVal, Function dateFunction, InsightColumn2 measureColumn, Map<Long, Numeric> timeVSVal, TimeZone timeZone, Locale locale) {

		InsightNarrator insightNarrator = new InsightNarrator();
		
		InsightNarrator biggestUpTrendNarrator = getBiggestUpTrendInsigthNarration(biggestUpTrend, biggestUpTrendVal, dateFunction, measureColumn, timeVSVal, timeZone, locale);
		InsightNarrator biggestDownTrendNarrator = getBiggestDownTrendInsigthNarration(biggestDownTrend, biggestDownTrendVal, dateFunction, measureColumn, timeVSVal, timeZone, locale);
		
		if(biggestUpTrendNarrator!=null){
			// Text and HTML of each part are copied through the two-string append, keeping both
			// renderings aligned.
			insightNarrator.append(biggestUpTrendNarrator.getInsightNarratorBuilder().getInsightNarration(), biggestUpTrendNarrator.getInsightNarratorBuilder().getInsightNarrationHtml());
			insightNarrator.appendLine();
		}
		if(biggestDownTrendNarrator!=null) {
			insightNarrator.append(biggestDownTrendNarrator.getInsightNarratorBuilder().getInsightNarration(), biggestDownTrendNarrator.getInsightNarratorBuilder().getInsightNarrationHtml());
			insightNarrator.appendLine();
		}
		
		return insightNarrator;
	}
	
	/**
	 * Describes the biggest rise as 'The massive increase in <measure> is from <start> to <end> of
	 * <value> ( <pct>% ).' Start and end are the first and last timestamps in biggestUpTrend.
	 * Their values come from timeVSVal, and the percentage is changeInPercent(start, end)
	 * formatted by doubleToString, so 12.3456 would show as 12.35 and 250.6 as 251. Returns null
	 * for fewer than two timestamps or on any exception.
	 */
	private static InsightNarrator getBiggestUpTrendInsigthNarration(List<Long> biggestUpTrend, Numeric biggestUpTrendVal, Function dateFunction, InsightColumn2 measureColumn, Map<Long, Numeric> timeVSVal, TimeZone timeZone, Locale locale) {
		try {
			InsightNarrator insightNarrator = new InsightNarrator();
			GenericArithmeticHelper genericArithmeticHelper = new GenericArithmeticHelper<>();
			if(biggestUpTrend==null || biggestUpTrendVal==null || biggestUpTrend.size()<2) {
				return null;
			}
			Long startTime = biggestUpTrend.get(0);
			Long endTime = biggestUpTrend.get(biggestUpTrend.size()-1);
			String startValueString =  DateNarrationUtil.convertTimeStamp(startTime, dateFunction, timeZone, locale);
			String endValueString = DateNarrationUtil.convertTimeStamp(endTime, dateFunction, timeZone, locale);
			// Timestamps missing from timeVSVal give null values here, which are passed to
			// changeInPercent as they are.
			Numeric startValue = timeVSVal.get(startTime);
			Numeric endValue = timeVSVal.get(endTime);
			Double pct = genericArithmeticHelper.changeInPercent(startValue, endValue);
			String pctStr = doubleToString(pct);
			String meaColumnName = measureColumn.getColumnName();
			String meaTableName = measureColumn.getTableName();

			insightNarrator.appendBulletin();
			insightNarrator.appendWhiteSpace();
			insightNarrator.append("The massive increase in", false);
			insightNarrator.appendWhiteSpace();
			// The second argument 'table.column' is built inline, in the same form that
			// getAltTblCol produces.
			insightNarrator.append(meaColumnName, meaTableName+"."+meaColumnName, "#000000",true);
			insightNarrator.appendWhiteSpace();
			insightNarrator.append("is from", false);
			insightNarrator.appendWhiteSpace();
			insightNarrator.append(startValueString, false);
			insightNarrator.appendWhiteSpace();
			insightNarrator.append("to", false);
			insightNarrator.appendWhiteSpace();
			insightNarrator.append(endValueString, false);
			insightNarrator.appendWhiteSpace();
			insightNarrator.append("of", false);
			insightNarrator.appendWhiteSpace();
			insightNarrator.append(biggestUpTrendVal.toString(), false);
			insightNarrator.appendWhiteSpace();
			insightNarrator.append("(", false);
			insightNarrator.appendWhiteSpace();
			insightNarrator.append(pctStr+"%", "#009933", false);
			insightNarrator.appendWhiteSpace();
			insightNarrator.append(")", false);
			insightNarrator.appendFullStop();
			
			return insightNarrator;
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while getting insight narration of getBiggestUpTrendInsigthNarration", e);
			return null;
		}
	}

	/**
	 * Mirror of the biggest-rise helper, with 'decrease' wording and the decrease colour. The
	 * percentage is still computed from the first to the last timestamp of the list, with the same
	 * null and exception handling.
	 */
	private static InsightNarrator getBiggestDownTrendInsigthNarration(List<Long> biggestDownTrend, Numeric biggestDownTrendVal, Function dateFunction, InsightColumn2 measureColumn, Map<Long, Numeric> timeVSVal, TimeZone timeZone, Locale locale) {
		try {
			InsightNarrator insightNarrator = new InsightNarrator();
			GenericArithmeticHelper genericArithmeticHelper = new GenericArithmeticHelper<>();
			if(biggestDownTrend == null || biggestDownTrendVal == null || biggestDownTrend.size()<2) {
				return null;
			}
			Long startTime = biggestDownTrend.get(0);
			Long endTime = biggestDownTrend.get(biggestDownTrend.size()-1);
			String startValueString =  DateNarrationUtil.convertTimeStamp(startTime, dateFunction, timeZone, locale);
			String endValueString = DateNarrationUtil.convertTimeStamp(endTime, dateFunction, timeZone, locale);
			Numeric startValue = timeVSVal.get(startTime);
			Numeric endValue = timeVSVal.get(endTime);
			Double pct = genericArithmeticHelper.changeInPercent(startValue, endValue);
			String pctStr = doubleToString(pct);
			String meaColumnName = measureColumn.getColumnName();
			String meaTableName = measureColumn.getTableName();

			insightNarrator.appendBulletin();
			insightNarrator.appendWhiteSpace();
			insightNarrator.append("The massive decrease in", false);
			insightNarrator.appendWhiteSpace();
			insightNarrator.append(meaColumnName, meaTableName+"."+meaColumnName, "#000000", true);
			insightNarrator.appendWhiteSpace();
			insightNarrator.append("is from", false);
			insightNarrator.appendWhiteSpace();
			insightNarrator.append(startValueString, false);
			insightNarrator.appendWhiteSpace();
			insightNarrator.append("to", false);
			insightNarrator.appendWhiteSpace();
			insightNarrator.append(endValueString, false);
			insightNarrator.appendWhiteSpace();
			insightNarrator.append("of", false);
			insightNarrator.appendWhiteSpace();
			insightNarrator.append(biggestDownTrendVal.toString(), false);
			insightNarrator.appendWhiteSpace();
			insightNarrator.append("(", false);
			insightNarrator.appendWhiteSpace();
			insightNarrator.append(pctStr+"%", "#ff3300", false);
			insightNarrator.appendWhiteSpace();
			insightNarrator.append(")", false);
			insightNarrator.appendFullStop();
			
			return insightNarrator;
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while getting insight narration of getBiggestDownTrendInsigthNarration", e);
			return null;
		}
	}
	
	/**
	 * Narrates the last period's change of a measure from a percentage passed in: positive reads
	 * 'had increased by', negative 'had dropped by', and zero 'there was no change in'. A null
	 * lastTimeTrend gives an empty narrator, while a null measure or any other exception gives
	 * null. The percentage is printed raw, so -2.5 gives 'had dropped by -2.5%'.
	 */
	public static InsightNarrator getFinalYearTrend(Double lastTimeTrend, Function dateFunction, InsightColumn2 measure) {
		try {
			InsightNarrator insightNarrator = new InsightNarrator();
			String measureCol = measure.getColumnName();
			String measureTblName = measure.getTableName();
			Function measureFunction = measure.getFunction();
			
			if(lastTimeTrend != null) {
				insightNarrator.appendBulletin();
				insightNarrator.appendWhiteSpace();
				insightNarrator.append("In the final", false);
				insightNarrator.appendWhiteSpace();
				insightNarrator.append(QueryInterpreterUtil.getFunctionDisplayName(dateFunction), false);
				insightNarrator.append(",", false);
				insightNarrator.appendWhiteSpace();
				String dataFunctionInString = QueryInterpreterUtil.getFunctionDisplayName(measureFunction); 
				// Without a display name for the measure function, the sentence stops after 'In
				// the final <unit>,' with no full stop.
				if(dataFunctionInString != null) {
					if(lastTimeTrend > 0) {
						insightNarrator.append(dataFunctionInString, false);
						insightNarrator.appendWhiteSpace();
						insightNarrator.append(measureCol, true);
						insightNarrator.appendWhiteSpace();
						insightNarrator.append("had increased by", false);
						insightNarrator.appendWhiteSpace();
						insightNarrator.append(lastTimeTrend+"%", "#009933", false);
					}else if(lastTimeTrend < 0) {
						insightNarrator.append(dataFunctionInString, false);
						insightNarrator.appendWhiteSpace();
						insightNarrator.append(measureCol, true);
						insightNarrator.appendWhiteSpace();
						insightNarrator.append("had dropped by", false);
						insightNarrator.appendWhiteSpace();
						insightNarrator.append(lastTimeTrend+"%", "#ff3300", false);
					}else {
						insightNarrator.append("there was no change in", false);
						insightNarrator.appendWhiteSpace();
						insightNarrator.append(dataFunctionInString, false);
						insightNarrator.appendWhiteSpace();
						insightNarrator.append(measureCol, true);
					}
					insightNarrator.appendFullStop();
				}
			}
			return insightNarrator;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while narrating getFinalYearTrend", e);
			return null;
		}
	}

	/**
	 * Narrates a measure's longest consecutive rise from a LongTrend, with the unit pluralized
	 * here: five timestamps give 'increased over 5 consecutive <plural unit> from <first> to
	 * <last>.' Returns null when there is no run, when longTrend or measure is null, or on any
	 * other exception. The trailing line break is written only with the sudden-fall sentence.
	 */
	public static InsightNarrator getPrimaryLongTrend(LongTrend longTrend, InsightColumn2 measure, Function dateFunction, TimeZone timeZone, Locale locale) {
		try {
			InsightNarrator insightNarrator = new InsightNarrator();
			ArrayList<Long> longestUpTrendTimeStamp = longTrend.getLongestUpTrendTimeStamp();
			Double suddenFallAfterLongUpTrendValuePercent = longTrend.getSuddenFallAfterLongUpTrend();
			Long suddenFallAfterLongUpTrendTimeStamp = longTrend.getSuddenFallAfterLongUpTrendTimeStamp();
			
			String dateFunctionString = WordProcessor.pluralize(QueryInterpreterUtil.getFunctionDisplayName(dateFunction));
			
			if(longestUpTrendTimeStamp==null || longestUpTrendTimeStamp.size()<=0) {
				return null;
			}
			insightNarrator.appendBulletin();
			insightNarrator.appendWhiteSpace();
			insightNarrator.append("Of note,", false);
			insightNarrator.appendWhiteSpace();
			insightNarrator.append(measure.getColumnName(), measure.getTableName()+"."+measure.getColumnName(), true); 
			insightNarrator.appendWhiteSpace();
			// The count, the words around it and the unit form one coloured span.
			insightNarrator.append("increased over " + longestUpTrendTimeStamp.size() + " consecutive " + dateFunctionString, "#3333ff", false);
			insightNarrator.appendWhiteSpace();
			insightNarrator.append("from", false);
			insightNarrator.appendWhiteSpace();
			insightNarrator.append(DateNarrationUtil.convertTimeStamp(longestUpTrendTimeStamp.get(0), dateFunction, timeZone, locale), false);
			insightNarrator.appendWhiteSpace();
			insightNarrator.append("to", false);
			insightNarrator.appendWhiteSpace();
			insightNarrator.append(DateNarrationUtil.convertTimeStamp(longestUpTrendTimeStamp.get(longestUpTrendTimeStamp.size()-1), dateFunction, timeZone, locale), false);
			insightNarrator.appendFullStop();
			if(suddenFallAfterLongUpTrendValuePercent!=null && suddenFallAfterLongUpTrendTimeStamp!=null) {
				String timeStampInString = DateNarrationUtil.convertTimeStamp(suddenFallAfterLongUpTrendTimeStamp, dateFunction, timeZone, locale);
				insightNarrator.append("However, by", false);
				insightNarrator.appendWhiteSpace();
				insightNarrator.append(timeStampInString, false);
				insightNarrator.append(", it had fallen by", false);
				insightNarrator.appendWhiteSpace();
				insightNarrator.append(suddenFallAfterLongUpTrendValuePercent+"%", "#ff3300", false);
				insightNarrator.appendFullStop();
				insightNarrator.appendLine();
			}
			return insightNarrator;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while narrating getFinalYearTrend", e);
			return null;
		}
	}

	/**
	 * Narrates whether the series rose or fell between two timestamps. Returns null for a missing
	 * or identical timestamp, since equal ends describe no interval; for a null trend type, FLAT
	 * or UNKNOWN; and on exceptions.
	 */
	public static InsightNarrator getOverallTrend(TrendType trendType, Long startTime, Long endTime, Function dateFunction, TimeZone timeZone, Locale locale) {
		try {
			InsightNarrator insightNarrator = new InsightNarrator();
			if(startTime==null || endTime==null || startTime.equals(endTime) || trendType==null || trendType == TrendType.FLAT || trendType == TrendType.UNKNOWN){
				return null;
			}
			
			String startValueString =  DateNarrationUtil.convertTimeStamp(startTime, dateFunction, timeZone, locale);
			String endValueString = DateNarrationUtil.convertTimeStamp(endTime, dateFunction, timeZone, locale);
			String dateFunctionString = WordProcessor.pluralize(QueryInterpreterUtil.getFunctionDisplayName(dateFunction));

			// If any formatted label or the plural unit is null, the sentence is skipped, yet the
			// full stop and line break below are still appended, so the narrator holds only that
			// punctuation.
			if(startValueString!=null && endValueString!=null && dateFunctionString!=null) {
				insightNarrator.appendBulletin();
				insightNarrator.appendWhiteSpace();
				insightNarrator.append("The overall trend between start("+startValueString+") and end("+endValueString+")", false);
				insightNarrator.appendWhiteSpace();
				insightNarrator.append(dateFunctionString + " was", false);
				insightNarrator.appendWhiteSpace();
				// UPTREND reads 'positive' and DOWNTREND reads 'negative'; any other trend type
				// that reaches here leaves the sentence ending at 'was'.
				if(trendType == TrendType.UPTREND) {
					insightNarrator.append("positive", false);
				}else if(trendType == TrendType.DOWNTREND) {
					insightNarrator.append("negative", false);
				}
			}
			insightNarrator.appendFullStop();
			insightNarrator.appendLine();
			return insightNarrator;
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while getOverallTrend", e);
			return null;
		}
	}

	/**
	 * Formats a value with two decimals below 100 in magnitude, without decimals otherwise
	 */
	public static String doubleToString(Double value) {
		// Worked cases: 3.14159 gives '3.14', -42.0 gives '-42.00', 99.999 gives '100.00' because
		// its magnitude is still under 100, 100.0 gives '100', and -250.6 gives '-251'. Null gives
		// an empty string. String.format uses the default locale, so the decimal separator follows
		// that locale.
		if(value != null) {
			Double modValue = Math.abs(value);
			if(modValue < 0.0d) {
				return String.format("%.4f", value);
			}else if( modValue < 100) {
				return String.format("%.2f", value);
			}else {
				return String.format("%.0f", value);
			}
		}
		return "";
	}
}
