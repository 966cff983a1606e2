/*
 * Supplies the fixed vocabulary for turning free-text report requests into structured choices:
 * compiled regular expressions for each phrasing of a window function, date grouping, aggregate,
 * geographic level, report or chart type and sort order, plus canonical string keys. Single
 * patterns are gathered into arrays so one phrase can be tested against a whole group; a group
 * hits when any member hits. String arrays list which aggregate keys are allowed, and which one is
 * the default, for each pairing of column tag and data type. Every member is static and built
 * once, in textual order, when the class is first initialized.
 */
package com.zoho.nlp.translation.plugin.reports;

import java.util.regex.Pattern;

/**
 * Nothing here lower-cases or trims input. Every pattern is compiled without flags, so matching is
 * case-sensitive, and every pattern is written in lower case. A phrase such as "Running Total"
 * therefore matches nothing until it has been lowered. Patterns with ^ and $ accept only the exact
 * phrase whichever Matcher method is used. Unanchored ones, the majority in the upper half, also
 * hit inside longer text when searched with Matcher.find. Many checks below are worked out under
 * that find reading.
 */
public class ReportsPluginConstants {

	/**
	 * Pattern.compile runs once, while the class initializes, and the compiled objects are reused
	 * for every match. A malformed expression added anywhere in this class throws
	 * PatternSyntaxException at that point, which surfaces as an ExceptionInInitializerError on
	 * first use of any member. None of the window-function patterns carry anchors, so under find
	 * "normal" is also found inside "abnormal values".
	 */
	public static final Pattern NORMAL_PATTERN_1 = Pattern.compile("normal");
	/**
	 * The dot is the regex wildcard, not a literal full stop. "norm." accepts "norm." but also
	 * "norms" or "norma", so it already hits inside "normal". The same holds for every
	 * abbreviation pattern below that ends in "." or " .", unless the dot is escaped.
	 */
	public static final Pattern NORMAL_PATTERN_2 = Pattern.compile("norm.");
	/**
	 * "norm ." expects a space and then any single character. "norm ." and "norm x" both match it,
	 * but "norm." with no space does not, so patterns 2 and 3 each cover input the other misses.
	 */
	public static final Pattern NORMAL_PATTERN_3 = Pattern.compile("norm .");

	/**
	 * Group members overlap. "running tot" (PATTERN_4) is contained in every phrase PATTERN_1 to
	 * PATTERN_3 accept, and "cumulative" (PATTERN_12) in those of PATTERN_6 and PATTERN_7. Any
	 * text hitting one of those longer forms also hits the shorter one, so the order inside
	 * RUNNING_TOTAL_PATTERNS does not change whether the group as a whole matches.
	 */
	public static final Pattern RUNNING_TOTAL_PATTERN_1 = Pattern.compile("running total");
	public static final Pattern RUNNING_TOTAL_PATTERN_2 = Pattern.compile("running tot.");
	public static final Pattern RUNNING_TOTAL_PATTERN_3 = Pattern.compile("running tot .");
	public static final Pattern RUNNING_TOTAL_PATTERN_4 = Pattern.compile("running tot");
	public static final Pattern RUNNING_TOTAL_PATTERN_5 = Pattern.compile("running sum");  
	public static final Pattern RUNNING_TOTAL_PATTERN_6 = Pattern.compile("cumulative total");
	public static final Pattern RUNNING_TOTAL_PATTERN_7 = Pattern.compile("cumulative sum"); 
	/**
	 * Each dot in "cum. total" stands for any one character. Besides "cum. total" it accepts "cumu
	 * total", and "cum  total" with two spaces. It does not accept "cum total" with a single
	 * space, which matches no pattern in this group.
	 */
	public static final Pattern RUNNING_TOTAL_PATTERN_8 = Pattern.compile("cum. total");
	public static final Pattern RUNNING_TOTAL_PATTERN_9 = Pattern.compile("cum. sum");
	public static final Pattern RUNNING_TOTAL_PATTERN_10 = Pattern.compile("cum . total");
	public static final Pattern RUNNING_TOTAL_PATTERN_11 = Pattern.compile("cum . sum");
	public static final Pattern RUNNING_TOTAL_PATTERN_12 = Pattern.compile("cumulative");

	/**
	 * Numbering starts at 19 because PATTERN_1 to PATTERN_18 of this group are declared much
	 * further down. PERCENTAGE_OF_PREVIOUS_VALUE_PATTERNS lists all 38 in numeric order and is
	 * placed after both blocks, so every entry is already compiled when that array is built.
	 */
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_19 = Pattern.compile("prev %");
	/**
	 * "percentage of prev." also matches inside "percentage of previous": the wildcard dot takes
	 * the "i", and the rest of the word is left over under find. This group therefore overlaps
	 * PERCENTAGE_OF_PREVIOUS_PATTERN_1 declared below.
	 */
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_20 = Pattern.compile("percentage of prev.");  
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_21 = Pattern.compile("percent of prev.");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_22 = Pattern.compile("pct. of prev.");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_23 = Pattern.compile("pct . of prev.");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_24 = Pattern.compile("pct of prev.");
	/**
	 * The percent sign has no special meaning in a Java regex, so "%" is matched literally. The
	 * final dot is still the wildcard.
	 */
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_25 = Pattern.compile("% of prev.");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_26 = Pattern.compile("% prev.");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_27 = Pattern.compile("percentage of prev .");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_28 = Pattern.compile("percent of prev .");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_29 = Pattern.compile("pct. of prev .");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_30 = Pattern.compile("pct . of prev .");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_31 = Pattern.compile("pct of prev .");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_32 = Pattern.compile("% of prev .");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_33 = Pattern.compile("% prev .");
	/**
	 * "previous value percentage" is the exact text of
	 * WINDOWFUNCTION_PERCENTAGE_OF_PREVIOUS_VALUE, so that key string is accepted by its own group
	 * when it is fed back in as input.
	 */
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_34 = Pattern.compile("previous value percentage");  
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_35 = Pattern.compile("previous value %");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_36 = Pattern.compile("previous value pct");
	/**
	 * PATTERN_36 "previous value pct" is a prefix of every phrase this pattern and PATTERN_38
	 * accept. Any phrase matching 37 or 38 therefore also matches 36 under find.
	 */
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_37 = Pattern.compile("previous value pct.");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_38 = Pattern.compile("previous value pct .");

	/**
	 * "100% group" is also the text of WINDOWFUNCTION_100_PERCENT_GROUP. Every phrase in this
	 * group contains "%", "percent" or "percentage", which PERCENTAGE_OF_TOTAL_PATTERNS accept on
	 * their own. A phrase such as "100 percent group" therefore hits both arrays, and telling the
	 * two apart rests on which array is tested first.
	 */
	public static final Pattern PERCENTAGE_100_GROUP_PREVIOUS_PATTERN_1 = Pattern.compile("100% group");
	public static final Pattern PERCENTAGE_100_GROUP_PREVIOUS_PATTERN_2 = Pattern.compile("100 % group");
	public static final Pattern PERCENTAGE_100_GROUP_PREVIOUS_PATTERN_3 = Pattern.compile("group 100%");
	public static final Pattern PERCENTAGE_100_GROUP_PREVIOUS_PATTERN_4 = Pattern.compile("group 100 %");
	public static final Pattern PERCENTAGE_100_GROUP_PREVIOUS_PATTERN_5 = Pattern.compile("100 percent group");
	public static final Pattern PERCENTAGE_100_GROUP_PREVIOUS_PATTERN_6 = Pattern.compile("100 percentage group");  
	public static final Pattern PERCENTAGE_100_GROUP_PREVIOUS_PATTERN_7 = Pattern.compile("group 100 percentage");
	public static final Pattern PERCENTAGE_100_GROUP_PREVIOUS_PATTERN_8 = Pattern.compile("group 100 percent");
	
	/**
	 * WINDOWFUNCTION_MOVING_SUM is "moving total" (PATTERN_2), not "moving sum", though this group
	 * accepts both spellings.
	 */
	public static final Pattern MOVING_SUM_PATTERN_1 = Pattern.compile("moving sum");
	public static final Pattern MOVING_SUM_PATTERN_2 = Pattern.compile("moving total");
	/**
	 * "moving tot." also hits inside "moving total", because the dot takes the "a". The "avg.",
	 * "max." and "min." forms in the next three groups overlap their spelled-out neighbours in the
	 * same way.
	 */
	public static final Pattern MOVING_SUM_PATTERN_3 = Pattern.compile("moving tot.");
	public static final Pattern MOVING_SUM_PATTERN_4 = Pattern.compile("moving tot .");
	
	/**
	 * "moving average" is the exact text of WINDOWFUNCTION_MOVING_AVG. "moving avg" (PATTERN_2) is
	 * contained in every phrase PATTERN_3 and PATTERN_4 accept, so it alone would catch all three.
	 */
	public static final Pattern MOVING_AVG_PATTERN_1 = Pattern.compile("moving average");
	public static final Pattern MOVING_AVG_PATTERN_2 = Pattern.compile("moving avg");  
	public static final Pattern MOVING_AVG_PATTERN_3 = Pattern.compile("moving avg.");
	public static final Pattern MOVING_AVG_PATTERN_4 = Pattern.compile("moving avg .");
	
	public static final Pattern MOVING_MAX_PATTERN_1 = Pattern.compile("moving maximum");
	/**
	 * "moving max" is a prefix of "moving maximum", so PATTERN_2 already matches the phrase
	 * PATTERN_1 names. MAX_PATTERN_1 further down also hits inside all four, since "max" occurs in
	 * each.
	 */
	public static final Pattern MOVING_MAX_PATTERN_2 = Pattern.compile("moving max");
	public static final Pattern MOVING_MAX_PATTERN_3 = Pattern.compile("moving max.");
	public static final Pattern MOVING_MAX_PATTERN_4 = Pattern.compile("moving max .");
	
	public static final Pattern MOVING_MIN_PATTERN_1 = Pattern.compile("moving minimum");
	/**
	 * "moving min" likewise sits inside "moving minimum". The bare "min" of ABSMINUTE_PATTERN_3
	 * and MIN_PATTERN_1 also occurs in every phrase of this group, so a moving-minimum phrase hits
	 * the minute and minimum arrays too.
	 */
	public static final Pattern MOVING_MIN_PATTERN_2 = Pattern.compile("moving min");
	public static final Pattern MOVING_MIN_PATTERN_3 = Pattern.compile("moving min.");
	public static final Pattern MOVING_MIN_PATTERN_4 = Pattern.compile("moving min .");

	// year without date
	public static final Pattern ABSYEAR_PATTERN_1 = Pattern.compile("year"); 
	/**
	 * PATTERN_3 is declared ahead of PATTERN_2, but ABSYEAR_PATTERNS lists them by number, so
	 * declaration order has no effect on the array. "year" (PATTERN_1) occurs in "yearly" and
	 * "year over year", so under find PATTERN_1 alone already catches those.
	 */
	public static final Pattern ABSYEAR_PATTERN_3 = Pattern.compile("yearly");
	public static final Pattern ABSYEAR_PATTERN_2 = Pattern.compile("annualy");
	public static final Pattern ABSYEAR_PATTERN_4 = Pattern.compile("year over year");
	/**
	 * "yoy" is three letters with no anchors, so under find it also hits any longer word that
	 * contains that sequence. The same applies to "qoq", "mom", "wow" and "dod" below; for
	 * example, "mom" is found in "moment".
	 */
	public static final Pattern ABSYEAR_PATTERN_5 = Pattern.compile("yoy"); 

    // quarterly without date 
	public static final Pattern ABSQUARTERLY_PATTERN_1 = Pattern.compile("quarter");
	/**
	 * "quat" is not a substring of "quarter", so it is the only pattern here catching that short
	 * form. The later DIMENSIONFUNCTION_QUARTER_2 accepts it only as the whole phrase.
	 */
	public static final Pattern ABSQUARTERLY_PATTERN_2 = Pattern.compile("quat");
	/**
	 * "absquarter" equals DATEFUNCTION_ACTUAL_QUARTER. PATTERN_1 "quarter" is contained in it, in
	 * most phrases of this group, and in "seasonal quarter". ABSQUARTER_PATTERNS by itself
	 * therefore cannot tell a seasonal phrase from an absolute one; SEASONALQUARTER_PATTERNS is
	 * what separates them.
	 */
	public static final Pattern ABSQUARTERLY_PATTERN_3 = Pattern.compile("absquarter");
    public static final Pattern ABSQUARTERLY_PATTERN_4 = Pattern.compile("abs quarter");
    public static final Pattern ABSQUARTERLY_PATTERN_5 = Pattern.compile("quarter and year"); 
    public static final Pattern ABSQUARTERLY_PATTERN_6 = Pattern.compile("quarter year"); 
    public static final Pattern ABSQUARTERLY_PATTERN_7 = Pattern.compile("quarter & year");
    public static final Pattern ABSQUARTERLY_PATTERN_8 = Pattern.compile("quarterly");
    public static final Pattern ABSQUARTERLY_PATTERN_9 = Pattern.compile("quarter over quarter"); 
    public static final Pattern ABSQUARTERLY_PATTERN_10 = Pattern.compile("qoq");	

    // month
    public static final Pattern ABSMONTH_PATTERN_1 = Pattern.compile("month");
    /**
     * "month" (PATTERN_1) is contained in "monthly", "absmonth", "month and year", "day of month"
     * and "seasonal month" alike. Only SEASONALMONTH_PATTERNS separates the seasonal phrasing from
     * the absolute one.
     */
    public static final Pattern ABSMONTH_PATTERN_2 = Pattern.compile("monthly");
    public static final Pattern ABSMONTH_PATTERN_3 = Pattern.compile("mnth");  
    /**
     * "absmonth" equals DATEFUNCTION_ACTUAL_MONTH, so that key is also accepted as input.
     */
    public static final Pattern ABSMONTH_PATTERN_4 = Pattern.compile("absmonth"); 
    public static final Pattern ABSMONTH_PATTERN_5 = Pattern.compile("abs month"); 
    public static final Pattern ABSMONTH_PATTERN_6 = Pattern.compile("month and year");
    public static final Pattern ABSMONTH_PATTERN_7 = Pattern.compile("month year");
    public static final Pattern ABSMONTH_PATTERN_8 = Pattern.compile("month & year");
    public static final Pattern ABSMONTH_PATTERN_9 = Pattern.compile("month over month");
    public static final Pattern ABSMONTH_PATTERN_10 = Pattern.compile("mom"); 

	// week
	public static final Pattern ABSWEEK_PATTERN_1 = Pattern.compile("week");
	/**
	 * "week" is contained in "weekly", "absweek" and "week year", and also in "seasonal week",
	 * "week day" and "weekday". A phrase naming a weekday grouping therefore also hits
	 * ABSWEEK_PATTERNS.
	 */
	public static final Pattern ABSWEEK_PATTERN_2 = Pattern.compile("weekly");
	public static final Pattern ABSWEEK_PATTERN_3 = Pattern.compile("abs week");
	/**
	 * "absweek" equals DATEFUNCTION_ACTUAL_WEEK.
	 */
	public static final Pattern ABSWEEK_PATTERN_4 = Pattern.compile("absweek");
	public static final Pattern ABSWEEK_PATTERN_5 = Pattern.compile("week and year");
	public static final Pattern ABSWEEK_PATTERN_6 = Pattern.compile("week year");
	public static final Pattern ABSWEEK_PATTERN_7 = Pattern.compile("week & year"); 
	public static final Pattern ABSWEEK_PATTERN_8 = Pattern.compile("week over week");
	public static final Pattern ABSWEEK_PATTERN_9 = Pattern.compile("wow");

	// day
	public static final Pattern ABSDAY_PATTERN_1 = Pattern.compile("day"); 
	/**
	 * "day" is not a substring of "daily", which is why PATTERN_2 is needed. It is inside
	 * "weekday", "week day", "seasonal day", "day of month" and "hour of day", so
	 * FULLDATE_PATTERNS overlaps the weekday, seasonal-day and hour arrays.
	 */
	public static final Pattern ABSDAY_PATTERN_2 = Pattern.compile("daily");
	public static final Pattern ABSDAY_PATTERN_3 = Pattern.compile("abs day");
	public static final Pattern ABSDAY_PATTERN_4 = Pattern.compile("absday");
	/**
	 * "date" occurs inside "date and time", "date & time", "datetime" and "date time".
	 * FULLDATE_PATTERNS and DATETIME_PATTERNS therefore both accept those four; only "exact time"
	 * is unique to the date-time group.
	 */
	public static final Pattern ABSDAY_PATTERN_5 = Pattern.compile("date");
	public static final Pattern ABSDAY_PATTERN_6 = Pattern.compile("day over day"); 
	public static final Pattern ABSDAY_PATTERN_7 = Pattern.compile("dod"); 

	/**
	 * Unlike DATEFUNCTION_DATEANDTIME_1 further down, which needs the whole phrase, this
	 * unanchored form also hits inside longer text such as "by date and time of order".
	 */
	public static final Pattern DATETIME_PATTERN_1 = Pattern.compile("date and time"); 
	public static final Pattern DATETIME_PATTERN_2 = Pattern.compile("date & time");
	/**
	 * "datetime" is the text of DATEFUNCTION_ACTUAL_DATEANDTIME.
	 */
	public static final Pattern DATETIME_PATTERN_3 = Pattern.compile("datetime");
	public static final Pattern DATETIME_PATTERN_4 = Pattern.compile("date time");
	public static final Pattern DATETIME_PATTERN_5 = Pattern.compile("exact time");

	//seasonal quarter
	public static final Pattern SEASONALQUARTER_PATTERN_1 = Pattern.compile("seasonal quarter");	
	/**
	 * Neither "seasonal quat" nor "seasonal quarter" contains the other, so both are needed. Each
	 * also contains "quat" or "quarter", which the absolute quarter group accepts.
	 */
	public static final Pattern SEASONALQUARTER_PATTERN_2 = Pattern.compile("seasonal quat");  
    
	/**
	 * A seasonal month and a seasonal week each have a single phrasing, so the arrays built from
	 * them have one entry each.
	 */
	public static final Pattern SEASONAL_MONTH_PATTERN_1 = Pattern.compile("seasonal month");	
	//week

	public static final Pattern SEASONALWEEK_PATTERN_1 = Pattern.compile("seasonal week"); 

	//weekday
	public static final Pattern SEASONALWEEKDAY_PATTERN_1 = Pattern.compile("week day");
	/**
	 * Neither "weekday" nor "week day" contains the other, so both are needed. Both also contain
	 * "week" and "day", so they hit ABSWEEK_PATTERNS and FULLDATE_PATTERNS as well.
	 */
	public static final Pattern SEASONALWEEKDAY_PATTERN_2 = Pattern.compile("weekday"); 

	//semi-seasonal-date
	public static final Pattern SEASONAL_DAY_PATTERN_1 = Pattern.compile("seasonal day");
	/**
	 * "day of month" also contains "day" and "month", so it overlaps FULLDATE_PATTERNS and
	 * ABSMONTH_PATTERNS.
	 */
	public static final Pattern SEASONAL_DAY_PATTERN_2 = Pattern.compile("day of month");

	// semi-seasonal-time
	public static final Pattern ABSHOURLY_PATTERN_1 = Pattern.compile("hour"); 
	/**
	 * "hour" occurs in "hourly" and "hour of day", so under find PATTERN_1 alone covers the other
	 * two. "hour of day" also carries "day".
	 */
	public static final Pattern ABSHOURLY_PATTERN_2 = Pattern.compile("hourly");
	public static final Pattern ABSHOURLY_PATTERN_3 = Pattern.compile("hour of day");
	/**
	 * "minute" is contained in "minutes". PATTERN_2 adds nothing under find, but it does count
	 * separately under whole-phrase matching.
	 */
	public static final Pattern ABSMINUTE_PATTERN_1 = Pattern.compile("minute"); 
	public static final Pattern ABSMINUTE_PATTERN_2 = Pattern.compile("minutes");
	/**
	 * "min" is the same expression as MIN_PATTERN_1, the minimum aggregate, and it sits inside
	 * "minimum", "minute" and "moving min". A phrase hitting it reads as a time unit or as an
	 * aggregate depending on which array is consulted.
	 */
	public static final Pattern ABSMINUTE_PATTERN_3 = Pattern.compile("min"); 
	/**
	 * Both forms use the wildcard dot. "min." also hits "mins" and the "minu" of "minute", and
	 * "min ." needs a space before its last character.
	 */
	public static final Pattern ABSMINUTE_PATTERN_4 = Pattern.compile("min ."); 
	public static final Pattern ABSMINUTE_PATTERN_5 = Pattern.compile("min."); 

	/**
	 * Both arrays are built from the ABSMINUTE and ABSHOURLY patterns above, using the same
	 * Pattern objects rather than copies. No seasonal-only phrasing exists for minutes or hours.
	 */
	public static final Pattern SEASONALMINUTE_PATTERNS[] = {ABSMINUTE_PATTERN_1, ABSMINUTE_PATTERN_2, ABSMINUTE_PATTERN_3, ABSMINUTE_PATTERN_4, ABSMINUTE_PATTERN_5};
	public static final Pattern SEASONALHOUR_PATTERNS[] = {ABSHOURLY_PATTERN_1, ABSHOURLY_PATTERN_2, ABSHOURLY_PATTERN_3};

    //full date
    public static final Pattern FULLDATE_PATTERNS[] = { ABSDAY_PATTERN_1, ABSDAY_PATTERN_2, ABSDAY_PATTERN_3, ABSDAY_PATTERN_4, ABSDAY_PATTERN_5 };

    // date & time 
    public static final Pattern DATETIME_PATTERNS[] = { DATETIME_PATTERN_1, DATETIME_PATTERN_2, DATETIME_PATTERN_3, DATETIME_PATTERN_4, DATETIME_PATTERN_5 };
    
    // seasonal day
    public static final Pattern SEASONAL_DAY_PATTERNS[] = {SEASONAL_DAY_PATTERN_1, SEASONAL_DAY_PATTERN_2};
    // week
    public static final Pattern ABSWEEK_PATTERNS[] = {ABSWEEK_PATTERN_1,ABSWEEK_PATTERN_2,ABSWEEK_PATTERN_3,ABSWEEK_PATTERN_4,ABSWEEK_PATTERN_5, ABSWEEK_PATTERN_6, ABSWEEK_PATTERN_7, ABSWEEK_PATTERN_8,ABSWEEK_PATTERN_9};
	// seasonal week
	public static final  Pattern SEASONALWEEK_PATTERNS[] = {SEASONALWEEK_PATTERN_1};
	// weekday
	public static final Pattern WEEKDAY_PATTERNS[] = {SEASONALWEEKDAY_PATTERN_1,SEASONALWEEKDAY_PATTERN_2};
	// month
	public static final Pattern ABSMONTH_PATTERNS[] = {ABSMONTH_PATTERN_1,ABSMONTH_PATTERN_2,ABSMONTH_PATTERN_3,ABSMONTH_PATTERN_4, ABSMONTH_PATTERN_5, ABSMONTH_PATTERN_6, ABSMONTH_PATTERN_7,ABSMONTH_PATTERN_8,ABSMONTH_PATTERN_9, ABSMONTH_PATTERN_10};
	// seasonal month
	public static final Pattern SEASONALMONTH_PATTERNS[] = {SEASONAL_MONTH_PATTERN_1};
	// quarter
	public static final Pattern ABSQUARTER_PATTERNS[] = {ABSQUARTERLY_PATTERN_1,ABSQUARTERLY_PATTERN_2,ABSQUARTERLY_PATTERN_3,ABSQUARTERLY_PATTERN_4,ABSQUARTERLY_PATTERN_5, ABSQUARTERLY_PATTERN_6, ABSQUARTERLY_PATTERN_7, ABSQUARTERLY_PATTERN_8,ABSQUARTERLY_PATTERN_9,ABSQUARTERLY_PATTERN_10};
	// seasonal quarter
	public static final Pattern SEASONALQUARTER_PATTERNS[] = {SEASONALQUARTER_PATTERN_1, SEASONALQUARTER_PATTERN_2};
	// year
	public static final Pattern ABSYEAR_PATTERNS[] = {ABSYEAR_PATTERN_1,ABSYEAR_PATTERN_2,ABSYEAR_PATTERN_3,ABSYEAR_PATTERN_4,ABSYEAR_PATTERN_5};

	// normal
	public static final Pattern NORMAL_PATTERNS[] = {NORMAL_PATTERN_1, NORMAL_PATTERN_2, NORMAL_PATTERN_3};
	// running total
	public static final Pattern RUNNING_TOTAL_PATTERNS[] = {RUNNING_TOTAL_PATTERN_1,RUNNING_TOTAL_PATTERN_2, RUNNING_TOTAL_PATTERN_3, RUNNING_TOTAL_PATTERN_4, RUNNING_TOTAL_PATTERN_5, RUNNING_TOTAL_PATTERN_6, RUNNING_TOTAL_PATTERN_7, RUNNING_TOTAL_PATTERN_8, RUNNING_TOTAL_PATTERN_9, RUNNING_TOTAL_PATTERN_10, RUNNING_TOTAL_PATTERN_11, RUNNING_TOTAL_PATTERN_12};
  /**
   * Each form has a sibling with the words reversed, such as "% total" and "total %". These are
   * literal substrings, so word order matters to a match.
   */
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_1  = Pattern.compile("% of total");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_2  = Pattern.compile("% total");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_3  = Pattern.compile("total %");

  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_4  = Pattern.compile("% of sum");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_5  = Pattern.compile("% sum");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_6  = Pattern.compile("sum %");

  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_7  = Pattern.compile("percentage of total");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_8  = Pattern.compile("percentage total");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_9  = Pattern.compile("total percentage");

  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_10  = Pattern.compile("percentage of sum");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_11  = Pattern.compile("sum percentage");
  /**
   * "pct." is "pct" plus any one character. "pct. of total" therefore also hits "pcts of total",
   * or "pct  of total" with two spaces. The plain "pct of total" with a single space is
   * PATTERN_24.
   */
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_12  = Pattern.compile("pct. of total");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_13  = Pattern.compile("pct. total");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_14  = Pattern.compile("total pct.");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_15  = Pattern.compile("pct. of sum");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_16  = Pattern.compile("pct. sum");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_17  = Pattern.compile("sum pct.");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_18  = Pattern.compile("pct . of total");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_19  = Pattern.compile("pct . total");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_20  = Pattern.compile("total pct .");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_21  = Pattern.compile("pct . of sum");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_22  = Pattern.compile("pct . sum");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_23  = Pattern.compile("sum pct .");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_24  = Pattern.compile("pct of total");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_25  = Pattern.compile("pct total");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_26  = Pattern.compile("total pct");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_27  = Pattern.compile("pct of sum");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_28  = Pattern.compile("pct sum");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_29  = Pattern.compile("sum pct");
  /**
   * A bare "%" on its own, with PATTERN_32 "percentage" and PATTERN_33 "percent", makes this group
   * accept almost any phrase mentioning a percentage. That includes "% of difference", "previous
   * %" and "100% group". A phrase meant for the difference, previous-value or 100% group arrays
   * therefore hits this array as well.
   */
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_30  = Pattern.compile("%");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_31  = Pattern.compile("% of total");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_32  = Pattern.compile("percentage");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_33  = Pattern.compile("percent");
  /**
   * "pct." and "pct ." on their own also hit inside every "pct." and "pct ." phrase of the
   * difference and previous-value groups.
   */
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_34 = Pattern.compile("pct.");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_35 = Pattern.compile("pct .");
  /**
   * "contribution" is contained in "contribution of total", "total contribution" and "%
   * contribution", so under find PATTERN_36 alone covers 37, 38 and 41. "distribution"
   * (PATTERN_39) likewise covers 40 and 42, and is also FREQUENCY_PATTERN_5.
   */
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_36 = Pattern.compile("contribution");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_37 = Pattern.compile("contribution of total");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_38 = Pattern.compile("total contribution");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_39 = Pattern.compile("distribution");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_40 = Pattern.compile("total distribution");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_41 = Pattern.compile("% contribution");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_42 = Pattern.compile("% distribution");

  /**
   * "diff" (PATTERN_4) occurs in every phrase here and in every PERCENTAGE_OF_DIFFERENCE phrase. A
   * phrase such as "% difference" therefore hits DIFFERENCE_PATTERNS too. The two can only be told
   * apart by giving the percentage group precedence.
   */
  public static final Pattern DIFFERENCE_PATTERN_1 = Pattern.compile("difference");
  public static final Pattern DIFFERENCE_PATTERN_2 = Pattern.compile("diff.");
  public static final Pattern DIFFERENCE_PATTERN_3 = Pattern.compile("diff .");
  public static final Pattern DIFFERENCE_PATTERN_4 = Pattern.compile("diff");
  /**
   * "difference from previous" contains "previous" but no percent word, so no previous-value
   * percentage pattern accepts it. PATTERN_1 "difference" already matches it under find.
   */
  public static final Pattern DIFFERENCE_PATTERN_5 = Pattern.compile("difference from previous");

  /**
   * Forty-two forms, seven for each of six percent words: "%", "percentage", "percent", "pct.",
   * "pct ." and "pct". The seven are "P of difference", "P difference", "difference P", "P of
   * diff.", "P of diff .", "P of diff" and "diff P", giving 6 × 7 = 42.
   */
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_1 = Pattern.compile("% of difference");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_2 = Pattern.compile("% difference");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_3 = Pattern.compile("difference %");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_4 = Pattern.compile("% of diff.");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_5 = Pattern.compile("% of diff .");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_6 = Pattern.compile("% of diff");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_7 = Pattern.compile("diff %");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_8 = Pattern.compile("percentage of difference");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_9 = Pattern.compile("percentage difference");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_10 = Pattern.compile("difference percentage");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_11 = Pattern.compile("percentage of diff.");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_12 = Pattern.compile("percentage of diff .");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_13 = Pattern.compile("percentage of diff");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_14 = Pattern.compile("diff percentage");
  /**
   * Every "percentage" phrase also contains "percent", so PERCENTAGE_OF_TOTAL_PATTERN_33 hits
   * every form from PATTERN_8 through PATTERN_21 under find.
   */
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_15 = Pattern.compile("percent of difference");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_16 = Pattern.compile("percent difference");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_17 = Pattern.compile("difference percent");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_18 = Pattern.compile("percent of diff.");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_19 = Pattern.compile("percent of diff .");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_20 = Pattern.compile("percent of diff");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_21 = Pattern.compile("diff percent");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_22 = Pattern.compile("pct. of difference");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_23 = Pattern.compile("pct. difference");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_24 = Pattern.compile("difference pct.");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_25 = Pattern.compile("pct. of diff.");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_26 = Pattern.compile("pct. of diff .");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_27 = Pattern.compile("pct. of diff");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_28 = Pattern.compile("diff pct.");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_29 = Pattern.compile("pct . of difference");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_30 = Pattern.compile("pct . difference");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_31 = Pattern.compile("difference pct .");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_32 = Pattern.compile("pct . of diff.");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_33 = Pattern.compile("pct . of diff .");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_34 = Pattern.compile("pct . of diff");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_35 = Pattern.compile("diff pct .");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_36 = Pattern.compile("pct of difference");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_37 = Pattern.compile("pct difference");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_38 = Pattern.compile("difference pct");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_39 = Pattern.compile("pct of diff.");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_40 = Pattern.compile("pct of diff .");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_41 = Pattern.compile("pct of diff");
  public static final Pattern PERCENTAGE_OF_DIFFERENCE_PATTERN_42 = Pattern.compile("diff pct");

  /**
   * PATTERN_14 to PATTERN_18 are "prev" short forms without a dot. Each is a substring of the
   * matching "previous" phrase, for example "% of prev" inside "% of previous", so under find they
   * also accept the full word.
   */
  public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_1 = Pattern.compile("percentage of previous");
  public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_2 = Pattern.compile("percent of previous");
  public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_3 = Pattern.compile("pct. of previous");
  public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_4 = Pattern.compile("pct . of previous");
  public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_5 = Pattern.compile("pct of previous");
  public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_6 = Pattern.compile("% of previous");
  /**
   * "% previous" and "previous %" both contain a bare "%", which PERCENTAGE_OF_TOTAL_PATTERN_30
   * also accepts.
   */
  public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_7 = Pattern.compile("% previous");
  public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_8 = Pattern.compile("previous %");
  public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_9 = Pattern.compile("previous percentage");
  public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_10 = Pattern.compile("previous percent");
  public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_11 = Pattern.compile("previous pct.");
  public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_12 = Pattern.compile("previous pct .");
  public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_13 = Pattern.compile("previous pct");
  public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_14 = Pattern.compile("percentage of prev");
  public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_15 = Pattern.compile("percent of prev");
  public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_16 = Pattern.compile("pct of prev");
  public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_17 = Pattern.compile("% of prev");
  public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_18 = Pattern.compile("% prev");

  /**
   * Array initializers run in textual order with the other static fields, so each entry must
   * already be assigned above. A field named plainly before its declaration is rejected by the
   * compiler. Qualified with the class name, as in the last two entries here, it compiles but is
   * read as null.
   */
  public static final Pattern[] PERCENTAGE_OF_TOTAL_PATTERNS = {
    PERCENTAGE_OF_TOTAL_PATTERN_1,
    PERCENTAGE_OF_TOTAL_PATTERN_2,
    PERCENTAGE_OF_TOTAL_PATTERN_3,

    PERCENTAGE_OF_TOTAL_PATTERN_4,
    PERCENTAGE_OF_TOTAL_PATTERN_5,
    PERCENTAGE_OF_TOTAL_PATTERN_6,

    PERCENTAGE_OF_TOTAL_PATTERN_7,
    PERCENTAGE_OF_TOTAL_PATTERN_8,
    PERCENTAGE_OF_TOTAL_PATTERN_9,

    PERCENTAGE_OF_TOTAL_PATTERN_10,
    PERCENTAGE_OF_TOTAL_PATTERN_11,
    PERCENTAGE_OF_TOTAL_PATTERN_12,
    PERCENTAGE_OF_TOTAL_PATTERN_13,
    PERCENTAGE_OF_TOTAL_PATTERN_14,
    PERCENTAGE_OF_TOTAL_PATTERN_15,
    PERCENTAGE_OF_TOTAL_PATTERN_16,
    PERCENTAGE_OF_TOTAL_PATTERN_17,
    PERCENTAGE_OF_TOTAL_PATTERN_18,
    PERCENTAGE_OF_TOTAL_PATTERN_19,
    PERCENTAGE_OF_TOTAL_PATTERN_20,
    PERCENTAGE_OF_TOTAL_PATTERN_21,
    PERCENTAGE_OF_TOTAL_PATTERN_22,
    PERCENTAGE_OF_TOTAL_PATTERN_23,
    PERCENTAGE_OF_TOTAL_PATTERN_24,
    PERCENTAGE_OF_TOTAL_PATTERN_25,
    PERCENTAGE_OF_TOTAL_PATTERN_26,
    PERCENTAGE_OF_TOTAL_PATTERN_27,
    PERCENTAGE_OF_TOTAL_PATTERN_28,
    PERCENTAGE_OF_TOTAL_PATTERN_29,
    PERCENTAGE_OF_TOTAL_PATTERN_30,
    PERCENTAGE_OF_TOTAL_PATTERN_31,
    PERCENTAGE_OF_TOTAL_PATTERN_32,
    PERCENTAGE_OF_TOTAL_PATTERN_33,
    PERCENTAGE_OF_TOTAL_PATTERN_34,
    PERCENTAGE_OF_TOTAL_PATTERN_35,
    PERCENTAGE_OF_TOTAL_PATTERN_36,
    PERCENTAGE_OF_TOTAL_PATTERN_37,
    PERCENTAGE_OF_TOTAL_PATTERN_38,
    PERCENTAGE_OF_TOTAL_PATTERN_39,
    PERCENTAGE_OF_TOTAL_PATTERN_40,
    ReportsPluginConstants.PERCENTAGE_OF_TOTAL_PATTERN_41,
    ReportsPluginConstants.PERCENTAGE_OF_TOTAL_PATTERN_42
  };

  /**
   * "diff" (DIFFERENCE_PATTERN_4) matches inside each of the other four entries. Under find, this
   * array therefore hits exactly the phrases that contain "diff".
   */
  public static final Pattern[] DIFFERENCE_PATTERNS = {
    ReportsPluginConstants.DIFFERENCE_PATTERN_1,
    ReportsPluginConstants.DIFFERENCE_PATTERN_2,
    ReportsPluginConstants.DIFFERENCE_PATTERN_3,
    ReportsPluginConstants.DIFFERENCE_PATTERN_4,
    ReportsPluginConstants.DIFFERENCE_PATTERN_5
  };

  /**
   * Forty-two entries in declaration order. Every name is class-qualified, so moving this array
   * above its fields would still compile but leave null elements.
   */
  public static final Pattern[] PERCENTAGE_OF_DIFFERENCE_PATTERNS = {
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_1,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_2,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_3,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_4,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_5,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_6,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_7,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_8,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_9,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_10,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_11,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_12,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_13,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_14,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_15,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_16,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_17,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_18,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_19,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_20,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_21,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_22,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_23,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_24,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_25,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_26,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_27,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_28,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_29,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_30,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_31,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_32,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_33,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_34,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_35,

    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_36,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_37,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_38,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_39,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_40,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_41,
    ReportsPluginConstants.PERCENTAGE_OF_DIFFERENCE_PATTERN_42
  };

  /**
   * All 38 previous-value forms: the 19–38 block declared at the top of the class and the 1–18
   * block just above. Both blocks precede this array, so no entry is null.
   */
  public static final Pattern[] PERCENTAGE_OF_PREVIOUS_VALUE_PATTERNS = {
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_1,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_2,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_3,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_4,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_5,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_6,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_7,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_8,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_9,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_10,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_11,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_12,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_13,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_14,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_15,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_16,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_17,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_18,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_19,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_20,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_21,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_22,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_23,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_24,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_25,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_26,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_27,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_28,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_29,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_30,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_31,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_32,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_33,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_34,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_35,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_36,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_37,
    ReportsPluginConstants.PERCENTAGE_OF_PREVIOUS_PATTERN_38,
  };

  /**
   * Eight forms pairing "100" and "group" in either order, with "%", " %", "percent" or
   * "percentage" between or after. Each form needs "group", so a bare "100%" hits none of them.
   */
  public static final Pattern[] PERCENT_100_GROUP_PATTERNS = {
    ReportsPluginConstants.PERCENTAGE_100_GROUP_PREVIOUS_PATTERN_1,
    ReportsPluginConstants.PERCENTAGE_100_GROUP_PREVIOUS_PATTERN_2,
    ReportsPluginConstants.PERCENTAGE_100_GROUP_PREVIOUS_PATTERN_3,
    ReportsPluginConstants.PERCENTAGE_100_GROUP_PREVIOUS_PATTERN_4,
    ReportsPluginConstants.PERCENTAGE_100_GROUP_PREVIOUS_PATTERN_5,
    ReportsPluginConstants.PERCENTAGE_100_GROUP_PREVIOUS_PATTERN_6,
    ReportsPluginConstants.PERCENTAGE_100_GROUP_PREVIOUS_PATTERN_7,
    ReportsPluginConstants.PERCENTAGE_100_GROUP_PREVIOUS_PATTERN_8
  };

  /**
   * Under find this array hits when the phrase contains "moving sum", or "moving tot" followed by
   * at least one character. The latter already includes "moving total" and "moving tot .".
   */
  public static final Pattern[] MOVING_SUM_PATTERNS = {
    ReportsPluginConstants.MOVING_SUM_PATTERN_1,
    ReportsPluginConstants.MOVING_SUM_PATTERN_2,
    ReportsPluginConstants.MOVING_SUM_PATTERN_3,
    ReportsPluginConstants.MOVING_SUM_PATTERN_4
  };
  
  /**
   * "moving avg" subsumes PATTERN_3 and PATTERN_4. Under find the array therefore reduces to two
   * checks: "moving average" or "moving avg".
   */
  public static final Pattern[] MOVING_AVG_PATTERNS = {
    ReportsPluginConstants.MOVING_AVG_PATTERN_1,
    ReportsPluginConstants.MOVING_AVG_PATTERN_2,
    ReportsPluginConstants.MOVING_AVG_PATTERN_3,
    ReportsPluginConstants.MOVING_AVG_PATTERN_4
  };
  
  /**
   * All four phrases contain "moving max", so under find PATTERN_2 alone decides whether this
   * array hits. Under whole-phrase matching each form counts separately.
   */
  public static final Pattern[] MOVING_MAX_PATTERNS = {
    ReportsPluginConstants.MOVING_MAX_PATTERN_1,
    ReportsPluginConstants.MOVING_MAX_PATTERN_2,
    ReportsPluginConstants.MOVING_MAX_PATTERN_3,
    ReportsPluginConstants.MOVING_MAX_PATTERN_4
  };
  
  /**
   * Like the max array, every phrase contains "moving min", so PATTERN_2 decides the result under
   * find.
   */
  public static final Pattern[] MOVING_MIN_PATTERNS = {
    ReportsPluginConstants.MOVING_MIN_PATTERN_1,
    ReportsPluginConstants.MOVING_MIN_PATTERN_2,
    ReportsPluginConstants.MOVING_MIN_PATTERN_3,
    ReportsPluginConstants.MOVING_MIN_PATTERN_4
  };
  
  /**
   * Canonical window-function keys. Several equal a phrase their own group accepts. "normal",
   * "running total" and "difference" are the first pattern of their groups, "total percentage" is
   * PERCENTAGE_OF_TOTAL_PATTERN_9, and "difference percentage" is
   * PERCENTAGE_OF_DIFFERENCE_PATTERN_10.
   */
  public static final String WINDOWFUNCTION_NORMAL			= "normal";
  public static final String WINDOWFUNCTION_RUNNING_TOTAL  	= "running total";
  public static final String WINDOWFUNCTION_PERCENTAGE_OF_TOTAL	= "total percentage";
  public static final String WINDOWFUNCTION_DIFFERENCE			= "difference";
  public static final String WINDOWFUNCTION_PERCENTAGE_OF_DIFFERENCE			= "difference percentage";
  public static final String WINDOWFUNCTION_PERCENTAGE_OF_PREVIOUS_VALUE			= "previous value percentage";
  public static final String WINDOWFUNCTION_100_PERCENT_GROUP			= "100% group";
  public static final String WINDOWFUNCTION_MOVING_SUM			= "moving total";
  public static final String WINDOWFUNCTION_MOVING_AVG			= "moving average";
  public static final String WINDOWFUNCTION_MOVING_MAX			= "moving maximum";
  public static final String WINDOWFUNCTION_MOVING_MIN			= "moving minimum";
  
  /**
   * Lists every window-function key except WINDOWFUNCTION_NORMAL, so a membership test on this
   * array is false for "normal".
   */
  public static final String[] WINDOWFUNCTIONS	= {
    WINDOWFUNCTION_RUNNING_TOTAL,
    WINDOWFUNCTION_PERCENTAGE_OF_TOTAL,
    WINDOWFUNCTION_DIFFERENCE,
    WINDOWFUNCTION_PERCENTAGE_OF_DIFFERENCE,
    WINDOWFUNCTION_PERCENTAGE_OF_DIFFERENCE,
    WINDOWFUNCTION_PERCENTAGE_OF_PREVIOUS_VALUE,
    WINDOWFUNCTION_100_PERCENT_GROUP,
    WINDOWFUNCTION_MOVING_SUM,
    WINDOWFUNCTION_MOVING_AVG,
    WINDOWFUNCTION_MOVING_MAX,
    WINDOWFUNCTION_MOVING_MIN
  };
  
  /**
   * Keys for groupings over the absolute timeline. "year" has no "abs" prefix, unlike the quarter,
   * month and week keys. It equals DEFAULT_DATEFUNCTION and IMPLICIT_DIMENSION_DATEFUNCTION.
   */
  public static final String DATEFUNCTION_ACTUAL_YEAR		= "year";
  public static final String DATEFUNCTION_ACTUAL_QUARTER  = "absquarter";
  public static final String DATEFUNCTION_ACTUAL_MONTH  	= "absmonth";
  public static final String DATEFUNCTION_ACTUAL_WEEK		= "absweek";
  /**
   * "fulldate" is also the whole phrase DIMENSIONFUNCTION_DATE_2 accepts.
   */
  public static final String DATEFUNCTION_ACTUAL_FULLDATE	= "fulldate";

	/** date subfunction constants **/
	public static final String DATEFUNCTION_ACTUAL_DATEANDTIME = "datetime";
	/**
	 * Seasonal keys are bare unit names, so they coincide with phrases the absolute groups accept.
	 * "quarter", "month", "week", "day" and "hour" are ABSQUARTERLY_PATTERN_1, ABSMONTH_PATTERN_1,
	 * ABSWEEK_PATTERN_1, ABSDAY_PATTERN_1 and ABSHOURLY_PATTERN_1. A key and a matched phrase are
	 * separate values here.
	 */
	public static final String DATEFUNCTION_SEASONAL_QUARTER = "quarter";
	public static final String DATEFUNCTION_SEASONAL_MONTH = "month";
	public static final String DATEFUNCTION_SEASONAL_WEEK = "week";
	/**
	 * "weekday" equals SEASONALWEEKDAY_PATTERN_2 and the whole phrase DIMENSIONFUNCTION_WEEKDAY_1
	 * accepts.
	 */
	public static final String DATEFUNCTION_SEASONAL_WEEKDAY = "weekday";
	public static final String DATEFUNCTION_SEASONAL_DAY = "day";
	public static final String DATEFUNCTION_SEASONAL_HOUR = "hour";
	public static final String DATEFUNCTION_SEASONAL_MINUTE = "minute";
	/** columnfunction constants **/
	public static final Pattern MAX_PATTERN_1 = Pattern.compile("max");
	/**
	 * "max" sits inside "maximum", and "high" (PATTERN_4) inside "highest", so under find
	 * PATTERN_2 and PATTERN_3 add nothing. "top" and "best" widen the group to ranking words, and
	 * "top" is also found inside words such as "stop".
	 */
	public static final Pattern MAX_PATTERN_2 = Pattern.compile("maximum");
	public static final Pattern MAX_PATTERN_3 = Pattern.compile("highest");
	public static final Pattern MAX_PATTERN_4 = Pattern.compile("high");
	public static final Pattern MAX_PATTERN_5 = Pattern.compile("top");
	public static final Pattern MAX_PATTERN_6 = Pattern.compile("best");
	/**
	 * The minimum group mirrors the maximum group position by position, 1 to 6: min/max,
	 * minimum/maximum, lowest/highest, least/high, bottom/top, worst/best. "min" covers "minimum"
	 * under find.
	 */
	public static final Pattern MIN_PATTERN_1 = Pattern.compile("min");
	public static final Pattern MIN_PATTERN_2 = Pattern.compile("minimum");
	public static final Pattern MIN_PATTERN_3 = Pattern.compile("lowest");
	public static final Pattern MIN_PATTERN_4 = Pattern.compile("least");
	public static final Pattern MIN_PATTERN_5 = Pattern.compile("bottom");
	public static final Pattern MIN_PATTERN_6 = Pattern.compile("worst");
	/**
	 * "tot" (SUM_PATTERN_2) is a prefix of "total" (SUM_PATTERN_3). "total" is also
	 * COUNT_PATTERN_4, so the word hits both SUM_PATTERNS and COUNT_PATTERNS.
	 */
	public static final Pattern SUM_PATTERN_1 = Pattern.compile("sum");
	public static final Pattern SUM_PATTERN_2 = Pattern.compile("tot");
	public static final Pattern SUM_PATTERN_3 = Pattern.compile("total");
	/**
	 * "avg." (PATTERN_3) is "avg" plus any character, so every phrase it hits is already hit by
	 * PATTERN_1.
	 */
	public static final Pattern AVG_PATTERN_1 = Pattern.compile("avg");
	public static final Pattern AVG_PATTERN_2 = Pattern.compile("average");
	public static final Pattern AVG_PATTERN_3 = Pattern.compile("avg.");
	public static final Pattern AVG_PATTERN_4 = Pattern.compile("mean");
	/**
	 * "med" is a prefix of "median", so under find PATTERN_2 subsumes PATTERN_1 and PATTERN_3. It
	 * also hits words such as "medium".
	 */
	public static final Pattern MEDIAN_PATTERN_1 = Pattern.compile("median");
	public static final Pattern MEDIAN_PATTERN_2 = Pattern.compile("med");
	public static final Pattern MEDIAN_PATTERN_3 = Pattern.compile("med.");
	/**
	 * "mode" is contained in "stats_mode" and "stats mode", so under find PATTERN_1 alone decides
	 * the MODE_PATTERNS result. The other two only count separately under whole-phrase matching.
	 */
	public static final Pattern MODE_PATTERN_1 = Pattern.compile("mode");
	public static final Pattern MODE_PATTERN_2 = Pattern.compile("stats_mode");
	public static final Pattern MODE_PATTERN_3 = Pattern.compile("stats mode");
	/**
	 * "freq" is contained in "frequency". "distribution" (PATTERN_5) is also
	 * PERCENTAGE_OF_TOTAL_PATTERN_39, so that word hits both the frequency and percentage-of-total
	 * arrays.
	 */
	public static final Pattern FREQUENCY_PATTERN_1 = Pattern.compile("frequency");
	public static final Pattern FREQUENCY_PATTERN_2 = Pattern.compile("freq");
	public static final Pattern FREQUENCY_PATTERN_3 = Pattern.compile("freq.");
	public static final Pattern FREQUENCY_PATTERN_4 = Pattern.compile("repetition");
	public static final Pattern FREQUENCY_PATTERN_5 = Pattern.compile("distribution");
	/**
	 * "abs" is contained in "absolute" and also in "absquarter", "abs month", "absweek" and
	 * "absday", so ABS_PATTERNS hits those date phrases too.
	 */
	public static final Pattern ABS_PATTERN_1 = Pattern.compile("absolute");
	public static final Pattern ABS_PATTERN_2 = Pattern.compile("abs");
	public static final Pattern ABS_PATTERN_3 = Pattern.compile("abs.");
	/**
	 * "acos" also occurs inside "acosh", so the phrase "acosh" hits ACOS_PATTERNS and
	 * ACOSH_PATTERNS alike. The same holds for "asin" in "asinh" and "atan" in "atanh". Only
	 * whole-phrase matching, or testing the hyperbolic arrays first, separates them.
	 */
	public static final Pattern ACOS_PATTERN_1 = Pattern.compile("acos");
	public static final Pattern ACOS_PATTERN_2 = Pattern.compile("arccosine");
	public static final Pattern ACOSH_PATTERN_1 = Pattern.compile("acosh");
	/**
	 * None of the spelled-out "inverse hyperbolic …" or "inverse trigonometric …" names contains
	 * its short code, so each needs its own pattern to be recognised.
	 */
	public static final Pattern ACOSH_PATTERN_2 = Pattern.compile("inverse hyperbolic cosine");
	public static final Pattern ACOT_PATTERN_1 = Pattern.compile("acot");
	public static final Pattern ACOT_PATTERN_2 = Pattern.compile("inverse trigonometric cotangent");
	public static final Pattern ASIN_PATTERN_1 = Pattern.compile("asin");
	public static final Pattern ASIN_PATTERN_2 = Pattern.compile("inverse trigonometric sine");
	public static final Pattern ASINH_PATTERN_1 = Pattern.compile("asinh");
	public static final Pattern ASINH_PATTERN_2 = Pattern.compile("inverse hyperbolic sine");
	public static final Pattern ATAN_PATTERN_1 = Pattern.compile("atan");
	public static final Pattern ATAN_PATTERN_2 = Pattern.compile("inverse trigonometric tangent");
	public static final Pattern ATANH_PATTERN_1 = Pattern.compile("atanh");
	public static final Pattern ATANH_PATTERN_2 = Pattern.compile("inverse hyperbolic tangent");
	/**
	 * "percent." is "percent" plus any character, so it also hits "percentage" and "percents".
	 * PATTERN_5 "percent" is inside every other word form, so under find this group reduces to
	 * "percent" or "%".
	 */
	public static final Pattern PERCENTAGE_PATTERN_1 = Pattern.compile("percentage");
	public static final Pattern PERCENTAGE_PATTERN_2 = Pattern.compile("percent.");
	public static final Pattern PERCENTAGE_PATTERN_3 = Pattern.compile("%");
	public static final Pattern PERCENTAGE_PATTERN_4 = Pattern.compile("percentages");
	public static final Pattern PERCENTAGE_PATTERN_5 = Pattern.compile("percent");
	/**
	 * "count" is contained in "total count", "distinct count", "distinctcount" and "count
	 * distinct", so COUNT_PATTERNS also hits the distinct-count phrases. DC_PATTERNS is the array
	 * that tells them apart.
	 */
	public static final Pattern COUNT_PATTERN_1 = Pattern.compile("count");
	public static final Pattern COUNT_PATTERN_2 = Pattern.compile("number");
	/**
	 * Here the dot is escaped, so "no(\\.)?" means "no" with an optional literal full stop.
	 * Without anchors it also hits any text containing "no", such as "not", "none" or "normal".
	 */
	public static final Pattern COUNT_PATTERN_3 = Pattern.compile("no(\\.)?");
	public static final Pattern COUNT_PATTERN_4 = Pattern.compile("total");
	public static final Pattern COUNT_PATTERN_5 = Pattern.compile("total count");
	/**
	 * "dc" is two letters and unanchored, so under find it also hits any longer word that contains
	 * that pair.
	 */
	public static final Pattern DC_PATTERN_1 = Pattern.compile("distinct count");
	public static final Pattern DC_PATTERN_2 = Pattern.compile("dc");
	public static final Pattern DC_PATTERN_3 = Pattern.compile("distinctcount");
	public static final Pattern DC_PATTERN_4 = Pattern.compile("count distinct");
	public static final Pattern DC_PATTERN_5 = Pattern.compile("countdistinct");
	public static final Pattern DIMENSION_PATTERN_1 = Pattern.compile("dimension");
	/**
	 * "actual" and "unique" are in both DIMENSION_PATTERNS and ACTUAL_PATTERNS, so those words hit
	 * both arrays.
	 */
	public static final Pattern DIMENSION_PATTERN_2 = Pattern.compile("actual");
	public static final Pattern DIMENSION_PATTERN_3 = Pattern.compile("unique");
	/**
	 * Measure and range each have a single phrasing, matched anywhere in the text.
	 */
	public static final Pattern MEASURE_PATTERN_1 = Pattern.compile("measure");
	public static final Pattern RANGE_PATTERN_1 = Pattern.compile("range");
	public static final Pattern ACTUAL_PATTERN_1 = Pattern.compile("actual");
	public static final Pattern ACTUAL_PATTERN_2 = Pattern.compile("distinct");
	public static final Pattern ACTUAL_PATTERN_3 = Pattern.compile("unique");
	/**
	 * "std dev" (PATTERN_3) is a prefix of "std deviation", so PATTERN_3 covers PATTERN_2 under
	 * find. "stddev" with no space is needed separately. The dots in PATTERN_4 and PATTERN_5 are
	 * wildcards.
	 */
	public static final Pattern STDDEV_PATTERN_1 = Pattern.compile("standard deviation");
	public static final Pattern STDDEV_PATTERN_2 = Pattern.compile("std deviation");
	public static final Pattern STDDEV_PATTERN_3 = Pattern.compile("std dev");
	public static final Pattern STDDEV_PATTERN_4 = Pattern.compile("std. dev.");
	public static final Pattern STDDEV_PATTERN_5 = Pattern.compile("std . dev .");
	public static final Pattern STDDEV_PATTERN_6 = Pattern.compile("stddev");
	/**
	 * "var" sits inside "variance", and under find also inside words such as "various" or
	 * "variable".
	 */
	public static final Pattern VARIANCE_PATTERN_1 = Pattern.compile("variance");
	public static final Pattern VARIANCE_PATTERN_2 = Pattern.compile("var");
	/**
	 * Each geographic level has one literal. Neither "county" nor "country" contains the other, so
	 * the two never cross-match. "state" is also found inside "statement" and "estate", and "geo"
	 * inside "geography".
	 */
	public static final Pattern GEO_CONTINENT_PATTERN_1 = Pattern.compile("continent");
	public static final Pattern GEO_COUNTRY_PATTERN_1 = Pattern.compile("country");
	public static final Pattern GEO_STATE_PATTERN_1 = Pattern.compile("state");
	public static final Pattern GEO_PROVINCE_PATTERN_1 = Pattern.compile("province");
	public static final Pattern GEO_COUNTY_PATTERN_1 = Pattern.compile("county");
	public static final Pattern GEO_CITY_PATTERN_1 = Pattern.compile("city");
	public static final Pattern GEO_ZIPCODE_PATTERN_1 = Pattern.compile("zipcode");
	public static final Pattern GEO_PATTERN_1 = Pattern.compile("geo");

	/**
	 * Each array gathers the single patterns above in numeric order. As with the other groups, an
	 * array hits when any member does.
	 */
	public static final Pattern[] MAX_PATTERNS = { MAX_PATTERN_1, MAX_PATTERN_2, MAX_PATTERN_3, MAX_PATTERN_4,
			MAX_PATTERN_5, MAX_PATTERN_6 };
	public static final Pattern[] MIN_PATTERNS = { MIN_PATTERN_1, MIN_PATTERN_2, MIN_PATTERN_3, MIN_PATTERN_4,
			MIN_PATTERN_5, MIN_PATTERN_6 };
	/**
	 * TOTAL_PATTERNS is SUM_PATTERNS without "sum", so a phrase hitting it also hits SUM_PATTERNS.
	 * Only the literal "sum" distinguishes a sum from a total.
	 */
	public static final Pattern[] TOTAL_PATTERNS = { SUM_PATTERN_2, SUM_PATTERN_3 };
	public static final Pattern[] SUM_PATTERNS = { SUM_PATTERN_1, SUM_PATTERN_2, SUM_PATTERN_3 };
	public static final Pattern[] AVG_PATTERNS = { AVG_PATTERN_1, AVG_PATTERN_2, AVG_PATTERN_3, AVG_PATTERN_4 };
	public static final Pattern[] MEDIAN_PATTERNS = { MEDIAN_PATTERN_1, MEDIAN_PATTERN_2, MEDIAN_PATTERN_3 };
	public static final Pattern[] MODE_PATTERNS = { MODE_PATTERN_1, MODE_PATTERN_2, MODE_PATTERN_3 };
	public static final Pattern[] FREQUENCY_PATTERNS = { FREQUENCY_PATTERN_1, FREQUENCY_PATTERN_2,
			FREQUENCY_PATTERN_3, FREQUENCY_PATTERN_4, FREQUENCY_PATTERN_5 };
	public static final Pattern[] ABS_PATTERNS = { ABS_PATTERN_1, ABS_PATTERN_2, ABS_PATTERN_3 };
	public static final Pattern[] ACOS_PATTERNS = { ACOS_PATTERN_1, ACOS_PATTERN_2 };
	public static final Pattern[] ACOSH_PATTERNS = { ACOSH_PATTERN_1, ACOSH_PATTERN_2 };
	public static final Pattern[] ACOT_PATTERNS = { ACOT_PATTERN_1, ACOT_PATTERN_2 };
	public static final Pattern[] ASIN_PATTERNS = { ASIN_PATTERN_1, ASIN_PATTERN_2 };
	public static final Pattern[] ASINH_PATTERNS = { ASINH_PATTERN_1, ASINH_PATTERN_2 };
	public static final Pattern[] ATAN_PATTERNS = { ATAN_PATTERN_1, ATAN_PATTERN_2 };
	public static final Pattern[] ATANH_PATTERNS = { ATANH_PATTERN_1, ATANH_PATTERN_2 };
	public static final Pattern[] PERCENTAGE_PATTERNS = { PERCENTAGE_PATTERN_1, PERCENTAGE_PATTERN_2,
			PERCENTAGE_PATTERN_3, PERCENTAGE_PATTERN_4, PERCENTAGE_PATTERN_5 };
	public static final Pattern[] STD_DEV_PATTERNS = { STDDEV_PATTERN_1, STDDEV_PATTERN_2, STDDEV_PATTERN_3,
			STDDEV_PATTERN_4, STDDEV_PATTERN_5, STDDEV_PATTERN_6 };
	public static final Pattern[] VARIANCE_PATTERNS = { VARIANCE_PATTERN_1, VARIANCE_PATTERN_2 };
	public static final Pattern[] COUNT_PATTERNS = { COUNT_PATTERN_1, COUNT_PATTERN_2, COUNT_PATTERN_3,
			COUNT_PATTERN_4, COUNT_PATTERN_5 };
	public static final Pattern[] DC_PATTERNS = { DC_PATTERN_1, DC_PATTERN_2, DC_PATTERN_3, DC_PATTERN_4,
			DC_PATTERN_5 };
	public static final Pattern[] DIMENSION_PATTERNS = { DIMENSION_PATTERN_1, DIMENSION_PATTERN_2,
			DIMENSION_PATTERN_3 };
	public static final Pattern[] MEASURE_PATTERNS = { MEASURE_PATTERN_1 };
	public static final Pattern[] RANGE_PATTERNS = { RANGE_PATTERN_1 };
	public static final Pattern[] ACTUAL_PATTERNS = { ACTUAL_PATTERN_1, ACTUAL_PATTERN_2, ACTUAL_PATTERN_3 };
	public static final Pattern[] GEO_CONTINENT_PATTERNS = { GEO_CONTINENT_PATTERN_1 };
	public static final Pattern[] GEO_COUNTRY_PATTERNS = { GEO_COUNTRY_PATTERN_1 };
	/**
	 * State and province fold into one array, matching the single key
	 * COLUMNFUNCTION_GEO_STATE_PROVINCE defined below.
	 */
	public static final Pattern[] GEO_STATE_PROVINCE_PATTERNS = { GEO_STATE_PATTERN_1, GEO_PROVINCE_PATTERN_1 };
	public static final Pattern[] GEO_COUNTY_PATTERNS = { GEO_COUNTY_PATTERN_1 };
	public static final Pattern[] GEO_CITY_PATTERNS = { GEO_CITY_PATTERN_1 };
	public static final Pattern[] GEO_ZIPCODE_PATTERNS = { GEO_ZIPCODE_PATTERN_1 };
	public static final Pattern[] GEO_PATTERNS = { GEO_PATTERN_1 };

	/**
	 * These two labels carry no pattern. MEASUREFUNCTION_TYPE1_PATTERNS, further down, holds the
	 * total, maximum, minimum and average patterns.
	 */
	public static final String MEASUREFUNCTION_TYPE1 = "measureFunctionType1";
	public static final String MEASUREFUNCTION_TYPE2 = "measureFunctionType2";

	/**
	 * COLUMNFUCTION_* and the COLUMNFUNCTION_* constants below carry equal values for dimension,
	 * measure, range and actual. Either spelling compares equal with String.equals, and the
	 * ALLOWED arrays mix both.
	 */
	public static final String COLUMNFUCTION_DIMENSION = "dimension";
	public static final String COLUMNFUCTION_MEASURE = "measure";
	public static final String COLUMNFUCTION_RANGE = "range";
	public static final String COLUMNFUCTION_ACTUAL = "actual";

	/**
	 * These short keys are what the ALLOWED_* and DEFAULT_* tables hold. COLUMNFUNCTION_AVG and
	 * COLUMNFUNCTION_AVERAGE are both "average", so the two constants cannot be told apart by
	 * value.
	 */
	public static final String COLUMNFUNCTION_MAX = "max";
	public static final String COLUMNFUNCTION_MIN = "min";
	public static final String COLUMNFUNCTION_SUM = "sum";
	public static final String COLUMNFUNCTION_AVG = "average";
	public static final String COLUMNFUNCTION_COUNT = "count";
	public static final String COLUMNFUNCTION_DC = "dc";
	public static final String COLUMNFUNCTION_ACTUAL = "actual";
	/**
	 * The ALLOWED arrays use "stddev". A membership test with COLUMNFUNCTION_STANDARDDEVIATION's
	 * "standard deviation" is false against each of them.
	 */
	public static final String COLUMNFUNCTION_STDDEV = "stddev";
	public static final String COLUMNFUNCTION_VARIANCE = "variance";
	public static final String COLUMNFUNCTION_MEASURE = "measure";
	public static final String COLUMNFUNCTION_DIMENSION = "dimension";
	public static final String COLUMNFUNCTION_RANGE = "range";
	public static final String COLUMNFUNCTION_MEDIAN = "median";
	public static final String COLUMNFUNCTION_MODE = "mode";
	public static final String COLUMNFUNCTION_FREQUENCY = "frequency";
	public static final String COLUMNFUNCTION_ABSOLUTE = "absolute";
	public static final String COLUMNFUNCTION_ACOS = "acos";
	public static final String COLUMNFUNCTION_ACOSH = "acosh";
	public static final String COLUMNFUNCTION_ACOT = "acot";
	public static final String COLUMNFUNCTION_ASIN = "asin";
	public static final String COLUMNFUNCTION_ASINH = "asinh";
	public static final String COLUMNFUNCTION_ATAN = "atan";
	public static final String COLUMNFUNCTION_ATANH = "atanh";

	/**
	 * Long-form names. Of these, only "average" and "distinct count" appear in any ALLOWED array
	 * below; "total", "maximum", "minimum" and "standard deviation" appear in none.
	 */
	public static final String COLUMNFUNCTION_TOTAL = "total";
	public static final String COLUMNFUNCTION_MAXIMUM = "maximum";
	public static final String COLUMNFUNCTION_MINIMUM = "minimum";
	public static final String COLUMNFUNCTION_AVERAGE = "average";
	public static final String COLUMNFUNCTION_STANDARDDEVIATION = "standard deviation";
	public static final String COLUMNFUNCTION_DISTINCTCOUNT = "distinct count";

	/**
	 * "state_province" is not accepted as a whole phrase by any geographic pattern, though "state"
	 * is found inside it under find.
	 */
	public static final String COLUMNFUNCTION_GEO_CONTINENT = "continent";
	public static final String COLUMNFUNCTION_GEO_COUNTRY = "country";
	public static final String COLUMNFUNCTION_GEO_STATE_PROVINCE = "state_province";
	public static final String COLUMNFUNCTION_GEO_COUNTY = "county";
	public static final String COLUMNFUNCTION_GEO_CITY = "city";
	public static final String COLUMNFUNCTION_GEO_ZIPCODE = "zipcode";
	public static final String COLUMNFUNCTION_GEO = "geo";

	/**
	 * "Next day" keeps a capital N, so String.equals against a lower-cased "next day" returns
	 * false.
	 */
	public static final String IMPLICIT_DATE_TOMORROW = "tomorrow";
	public static final String IMPLICIT_DATE_NEXTDAY = "Next day";

	/**
	 * The dimension-tagged numeric, dimension-tagged percent, measure-tagged numeric and
	 * measure-tagged percent lists hold the same 22 keys in the same order. They are separate
	 * arrays, so editing one leaves the others unchanged. Numeric columns here take the dimension,
	 * measure and range lookups, every aggregate, absolute and the seven inverse trigonometric
	 * keys.
	 */
	public static final String[] ALLOWED_DIMENSIONTAGGED_NUMERICCOLUMNFUNCTIONS = { COLUMNFUNCTION_SUM,
			COLUMNFUNCTION_MAX, COLUMNFUNCTION_MIN, COLUMNFUNCTION_AVG, COLUMNFUNCTION_STDDEV,
			COLUMNFUNCTION_VARIANCE, COLUMNFUNCTION_COUNT, COLUMNFUNCTION_DC, COLUMNFUCTION_DIMENSION,
			COLUMNFUCTION_MEASURE, COLUMNFUCTION_RANGE, COLUMNFUNCTION_MEDIAN, COLUMNFUNCTION_MODE,
			COLUMNFUNCTION_FREQUENCY, COLUMNFUNCTION_ABSOLUTE, COLUMNFUNCTION_ACOS, COLUMNFUNCTION_ACOSH,
			COLUMNFUNCTION_ACOT, COLUMNFUNCTION_ASIN, COLUMNFUNCTION_ASINH, COLUMNFUNCTION_ATAN,
			COLUMNFUNCTION_ATANH };
	/**
	 * Percent-typed columns under a dimension tag accept exactly the same 22 keys as the numeric
	 * list above.
	 */
	public static final String[] ALLOWED_DIMENSIONTAGGED_PERCENTOLUMNFUNCTIONS = { COLUMNFUNCTION_SUM,
			COLUMNFUNCTION_MAX, COLUMNFUNCTION_MIN, COLUMNFUNCTION_AVG, COLUMNFUNCTION_STDDEV,
			COLUMNFUNCTION_VARIANCE, COLUMNFUNCTION_COUNT, COLUMNFUNCTION_DC, COLUMNFUCTION_DIMENSION,
			COLUMNFUCTION_MEASURE, COLUMNFUCTION_RANGE, COLUMNFUNCTION_MEDIAN, COLUMNFUNCTION_MODE,
			COLUMNFUNCTION_FREQUENCY, COLUMNFUNCTION_ABSOLUTE, COLUMNFUNCTION_ACOS, COLUMNFUNCTION_ACOSH,
			COLUMNFUNCTION_ACOT, COLUMNFUNCTION_ASIN, COLUMNFUNCTION_ASINH, COLUMNFUNCTION_ATAN,
			COLUMNFUNCTION_ATANH };
	/**
	 * An empty array, so a membership test against it is false for every key.
	 */
	public static final String[] ALLOWED_FORMULACOLUMNFUNCTIONS = {};
	/**
	 * Eleven keys for text columns under a dimension tag: count, dc, actual, frequency and seven
	 * geographic keys. No numeric aggregate such as sum appears.
	 */
	public static final String[] ALLOWED_DIMENSIONTAGGED_TEXTCOLUMNFUNCTIONS = { COLUMNFUNCTION_COUNT,
			COLUMNFUNCTION_DC, COLUMNFUNCTION_ACTUAL, COLUMNFUNCTION_GEO, COLUMNFUNCTION_GEO_CONTINENT,
			COLUMNFUNCTION_GEO_COUNTRY, COLUMNFUNCTION_GEO_STATE_PROVINCE, COLUMNFUNCTION_GEO_COUNTY,
			COLUMNFUNCTION_GEO_CITY, COLUMNFUNCTION_GEO_ZIPCODE, COLUMNFUNCTION_FREQUENCY };
	public static final String[] ALLOWED_MEASURETAGGED_NUMERICCOLUMNFUNCTIONS = { COLUMNFUNCTION_SUM, COLUMNFUNCTION_MAX,
			COLUMNFUNCTION_MIN, COLUMNFUNCTION_AVG, COLUMNFUNCTION_STDDEV, COLUMNFUNCTION_VARIANCE,
			COLUMNFUNCTION_COUNT, COLUMNFUNCTION_DC, COLUMNFUCTION_DIMENSION, COLUMNFUCTION_MEASURE,
			COLUMNFUCTION_RANGE, COLUMNFUNCTION_MEDIAN, COLUMNFUNCTION_MODE, COLUMNFUNCTION_FREQUENCY,
			COLUMNFUNCTION_ABSOLUTE, COLUMNFUNCTION_ACOS, COLUMNFUNCTION_ACOSH, COLUMNFUNCTION_ACOT,
			COLUMNFUNCTION_ASIN, COLUMNFUNCTION_ASINH, COLUMNFUNCTION_ATAN, COLUMNFUNCTION_ATANH };
	public static final String[] ALLOWED_MEASURETAGGED_PERCENTCOLUMNFUNCTIONS = { COLUMNFUNCTION_SUM,
			COLUMNFUNCTION_MAX, COLUMNFUNCTION_MIN, COLUMNFUNCTION_AVG, COLUMNFUNCTION_STDDEV,
			COLUMNFUNCTION_VARIANCE, COLUMNFUNCTION_COUNT, COLUMNFUNCTION_DC, COLUMNFUCTION_DIMENSION,
			COLUMNFUCTION_MEASURE, COLUMNFUCTION_RANGE, COLUMNFUNCTION_MEDIAN, COLUMNFUNCTION_MODE,
			COLUMNFUNCTION_FREQUENCY, COLUMNFUNCTION_ABSOLUTE, COLUMNFUNCTION_ACOS, COLUMNFUNCTION_ACOSH,
			COLUMNFUNCTION_ACOT, COLUMNFUNCTION_ASIN, COLUMNFUNCTION_ASINH, COLUMNFUNCTION_ATAN,
			COLUMNFUNCTION_ATANH };
	/**
	 * Text columns under a measure tag drop the geographic keys, leaving count, dc, actual and
	 * frequency.
	 */
	public static final String[] ALLOWED_MEASURETAGGED_TEXTCOLUMNFUNCTIONS = { COLUMNFUNCTION_COUNT,
			COLUMNFUNCTION_DC, COLUMNFUNCTION_ACTUAL, COLUMNFUNCTION_FREQUENCY };
	/**
	 * Twenty keys: the 22 of the dimension-tagged numeric list minus dimension, measure and range,
	 * plus "actual" (22 − 3 + 1 = 20).
	 */
	public static final String[] ALLOWED_CRITERIATAGGED_NUMERICCOLUMNFUNCTIONS = { COLUMNFUNCTION_SUM, COLUMNFUNCTION_MAX,
			COLUMNFUNCTION_MIN, COLUMNFUNCTION_AVG, COLUMNFUNCTION_STDDEV, COLUMNFUNCTION_VARIANCE,
			COLUMNFUNCTION_COUNT, COLUMNFUNCTION_DC, COLUMNFUNCTION_ACTUAL, COLUMNFUNCTION_MEDIAN,
			COLUMNFUNCTION_MODE, COLUMNFUNCTION_FREQUENCY, COLUMNFUNCTION_ABSOLUTE, COLUMNFUNCTION_ACOS,
			COLUMNFUNCTION_ACOSH, COLUMNFUNCTION_ACOT, COLUMNFUNCTION_ASIN, COLUMNFUNCTION_ASINH,
			COLUMNFUNCTION_ATAN, COLUMNFUNCTION_ATANH };
	/**
	 * Built with COLUMNFUNCTION_DISTINCTCOUNT, so the entry is "distinct count", not "dc", and a
	 * lookup of "dc" in this array is false.
	 */
	public static final String[] ALLOWED_NUMERICCRITERIATAGGED_TEXTCOLUMNFUNCTIONS = { COLUMNFUNCTION_COUNT,
			COLUMNFUNCTION_DISTINCTCOUNT, COLUMNFUNCTION_ACTUAL, COLUMNFUNCTION_FREQUENCY };
	/**
	 * Same 20 keys as ALLOWED_CRITERIATAGGED_NUMERICCOLUMNFUNCTIONS, in the same order.
	 */
	public static final String[] ALLOWED_NUMERICCRITERIATAGGED_NUMERICCOLUMNFUNCTIONS = { COLUMNFUNCTION_SUM,
			COLUMNFUNCTION_MAX, COLUMNFUNCTION_MIN, COLUMNFUNCTION_AVG, COLUMNFUNCTION_STDDEV, COLUMNFUNCTION_VARIANCE,
			COLUMNFUNCTION_COUNT, COLUMNFUNCTION_DC, COLUMNFUNCTION_ACTUAL, COLUMNFUNCTION_MEDIAN,
			COLUMNFUNCTION_MODE, COLUMNFUNCTION_FREQUENCY, COLUMNFUNCTION_ABSOLUTE, COLUMNFUNCTION_ACOS,
			COLUMNFUNCTION_ACOSH, COLUMNFUNCTION_ACOT, COLUMNFUNCTION_ASIN, COLUMNFUNCTION_ASINH, COLUMNFUNCTION_ATAN,
			COLUMNFUNCTION_ATANH };
	
	/**PERCENTAGE SUPPORTING COLUMN FUNCTIONS*/
	public static final String[] ALLOWED_TOPBOTCRITERIATAGGED_PERCENTCOLUMNFUNCTIONS ={"sum","max","min","average","stddev","variance","count","dc","actual","median","mode","frequency"};
	/**
	 * From the top/bottom percent list just above onward, the lists are written as literals rather
	 * than by constant, so changing a COLUMNFUNCTION_* value would leave them as they are. The
	 * percent list keeps 12 keys without absolute and the trigonometric ones. This numeric list
	 * has the full 20.
	 */
	public static final String[] ALLOWED_TOPBOTCRITERIATAGGED_NUMERICCOLUMNFUNCTIONS = {"sum","max","min","average","stddev","variance","count","dc","actual","median","mode","frequency","absolute","acos","acosh","acot","asin","asinh","atan","atanh"};
	/**
	 * Top/bottom criteria on text columns allow only count, dc and frequency. There is no "actual"
	 * here, unlike ALLOWED_CRITERIATAGGED_TEXTCOLUMNFUNCTIONS two lines down.
	 */
	public static final String[] ALLOWED_TOPBOTCRITERIATAGGED_TEXTCOLUMNFUNCTIONS = {"count","dc","frequency"};
	/**
	 * Holds the same 20 keys as the numeric-criteria numeric list, so percent columns under a
	 * numeric criteria tag get no narrower set.
	 */
	public static final String[] ALLOWED_NUMERICCRITERIATAGGED_PERCENTCOLUMNFUNCTIONS = {"sum","max","min","average","stddev","variance","count","dc","actual","median","mode","frequency","absolute","acos","acosh","acot","asin","asinh","atan","atanh"};
	public static final String[] ALLOWED_CRITERIATAGGED_TEXTCOLUMNFUNCTIONS ={"actual","count","dc","frequency"};
	
	/**LOOKUP COLUMN FUNCTIONS*/
	public static final String[] ALLOWED_DIMENSIONTAGGED_NUMERIC_LOOKUPCOLUMNFUNCTIONS = {"measure","dimension","range"};
	/**
	 * Text columns under a dimension tag look up only "actual". The numeric lookup list above
	 * offers "measure", "dimension" or "range", and DEFAULT_DIMENSIONTAGGED_LOOKUPCOLUMNFUNCTION
	 * "dimension" is in that list, not in this one.
	 */
	public static final String[] ALLOWED_DIMENSIONTAGGED_TEXT_LOOKUPCOLUMNFUNCTIONS = {"actual"};
	public static final String[] ALLOWED_MEASURETAGGED_NUMERIC_LOOKUPCOLUMNFUNCTIONS = {"max","min","count","dc","frequency"};
	/**
	 * Uses "distinct count" rather than the "dc" of the numeric lookup list above, so the two
	 * lists differ in how distinct counts are spelled.
	 */
	public static final String[] ALLOWED_MEASURETAGGED_TEXT_LOOKUPCOLUMNFUNCTION = {"count", "distinct count"};
	public static final String[] ALLOWED_CRITERIAKEYTAGGED_LOOKUPCOLUMNFUNCTIONS = {"count","max","min","dc","actual","frequency"};
	/**
	 * The three table lists are identical, eleven keys each: the core aggregates plus count, dc
	 * and actual, without frequency, absolute or trigonometric keys.
	 */
	public static final String[] ALLOWED_MEASURETAGGED_TABLE = {"sum","max","min","average","stddev","variance","median","mode","count","dc","actual"};
	public static final String[] ALLOWED_DIMENSIONTAGGED_TABLE = {"sum","max","min","average","stddev","variance","median","mode","count","dc","actual"};
	public static final String[] ALLOWED_CRITERIAKEYTAGGED_TABLE = {"sum","max","min","average","stddev","variance","median","mode","count","dc","actual"};
	
	/**DEFAULT COLUMN FUNCTIONS*/
	public static final String DEFAULT_DIMENSIONTAGGED_NUMERICCOLUMNFUNCTION = "dimension";
	/**
	 * Defaults are drawn from the same key set. For example,
	 * DEFAULT_MEASURETAGGED_NUMERICCOLUMNFUNCTION "sum" is the first entry of
	 * ALLOWED_MEASURETAGGED_NUMERICCOLUMNFUNCTIONS, and "actual" here is in
	 * ALLOWED_DIMENSIONTAGGED_TEXTCOLUMNFUNCTIONS.
	 */
	public static final String DEFAULT_DIMENSIONTAGGED_TEXTCOLUMNFUNCTION = "actual";
	public static final String DEFAULT_DIMENSIONTAGGED_PERCENTCOLUMNFUNCTION = "dimension";
	public static final String DEFAULT_MEASURETAGGED_NUMERICCOLUMNFUNCTION = "sum";
	public static final String DEFAULT_MEASURETAGGED_TEXTCOLUMNFUNCTION = "count";
	/**
	 * A measure-tagged percent column defaults to "dimension", unlike the numeric column's "sum".
	 * "dimension" is in ALLOWED_MEASURETAGGED_PERCENTCOLUMNFUNCTIONS.
	 */
	public static final String DEFAULT_MEASURETAGGED_PERCENTCOLUMNFUNCTION = "dimension";
	public static final String DEFAULT_CRITERIATAGGED_NUMERICCOLUMNFUNCTION = "actual";
	public static final String DEFAULT_CRITERIATAGGED_TEXTCOLUMNFUNCTION = "actual";
	public static final String DEFAULT_DIMENSIONFUNCTION = "actual";
	/**
	 * "year" equals DATEFUNCTION_ACTUAL_YEAR, so the default date grouping is the absolute year
	 * rather than a seasonal unit.
	 */
	public static final String DEFAULT_DATEFUNCTION = "year";
	public static final String DEFAULT_DIMENSIONTAGGED_LOOKUPCOLUMNFUNCTION = "dimension";
	public static final String DEFAULT_MEASURETAGGED_LOOKUPCOLUMNFUNCTION = "count";
	public static final String DEFAULT_CRITERIAKEYTAGGED_LOOKUPCOLUMNFUNCTION = "actual";
	public static final String DEFAULT_NUMERICCRITERIATAGGED_TEXTCOLUMNFUNCTION="actual";
	public static final String DEFAULT_NUMERICCRITERIATAGGED_PERCENTCOLUMNFUNCTION="actual";
	public static final String DEFAULT_NUMERICCRITERIATAGGED_NUMERICCOLUMNFUNCTION="actual";
	/**
	 * Top/bottom criteria default to "sum" for numeric, "actual" for percent and "count" for text
	 * columns. Each value is present in the matching ALLOWED_TOPBOT list.
	 */
	public static final String DEFAULT_TOPBOTCRITERIATAGGED_NUMERICCOLUMNFUNCTION="sum";
	public static final String DEFAULT_TOPBOTCRITERIATAGGED_PERCENTCOLUMNFUNCTION="actual";
	public static final String DEFAULT_TOPBOTCRITERIATAGGED_TEXTCOLUMNFUNCTION="count";
	public static final String DEFAULT_FORMULACOLUMNFUNCTION="actual";
	/**
	 * Table defaults differ by tag: "count" for measure, and "actual" for dimension and criteria
	 * key. All three values are in the identical table lists.
	 */
	public static final String DEFAULT_MEASURETAGGED_TABLE="count";
	public static final String DEFAULT_DIMENSIONTAGGED_TABLE="actual";
	public static final String DEFAULT_CRITERIAKEYTAGGED_TABLE="actual";
	
	/**
	 * Same value as DEFAULT_DATEFUNCTION and DATEFUNCTION_ACTUAL_YEAR.
	 */
	public static final String IMPLICIT_DIMENSION_DATEFUNCTION="year";

	/**Report Type Pattern*/
	public static final Pattern SUMMARYREPORT_PATTERN_1 = Pattern.compile("^summary");
	/**
	 * SUMMARYREPORT_PATTERN_1 is anchored only at the start. Under find it already matches any
	 * phrase beginning with "summary", including those of PATTERN_2 and PATTERN_4 and text like
	 * "summary of sales". PATTERN_3 is the only member that can add a hit.
	 */
	public static final Pattern SUMMARYREPORT_PATTERN_2 = Pattern.compile("^summary view");
	public static final Pattern SUMMARYREPORT_PATTERN_3 = Pattern.compile("^view summary");
	public static final Pattern SUMMARYREPORT_PATTERN_4 = Pattern.compile("^summary chart");

	/**
	 * Pivot, widget and chart phrases are anchored at both ends, so only the exact phrase matches
	 * whether find or matches is used. "pivot view" matches PATTERN_2, but "pivot views" matches
	 * none.
	 */
	public static final Pattern PIVOTREPORT_PATTERN_1 = Pattern.compile("^pivot$");
	public static final Pattern PIVOTREPORT_PATTERN_2 = Pattern.compile("^pivot view$");
	public static final Pattern PIVOTREPORT_PATTERN_3 = Pattern.compile("^view pivot$");

	/**
	 * "widget" is accepted bare, or with "view" or "chart" on either side, but only as the whole
	 * phrase.
	 */
	public static final Pattern WIDGETREPORT_PATTERN_1 = Pattern.compile("^widget$");
	public static final Pattern WIDGETREPORT_PATTERN_2 = Pattern.compile("^widget view$");
	public static final Pattern WIDGETREPORT_PATTERN_3 = Pattern.compile("^view widget$");
	public static final Pattern WIDGETREPORT_PATTERN_4 = Pattern.compile("^chart widget$");
	public static final Pattern WIDGETREPORT_PATTERN_5 = Pattern.compile("^widget chart$");

	/**CHARTREPORT - TABLE_PATTERN*/
	public static final Pattern CHARTREPORT_TABLE_PATTERN_1 = Pattern.compile("^table$");
	/**
	 * Table phrasings: bare, or with "view" after it, or with "chart" on either side.
	 */
	public static final Pattern CHARTREPORT_TABLE_PATTERN_2 = Pattern.compile("^table view$");
	public static final Pattern CHARTREPORT_TABLE_PATTERN_3 = Pattern.compile("^table chart$");
	public static final Pattern CHARTREPORT_TABLE_PATTERN_4 = Pattern.compile("^chart table$");

	/**CHARTREPORT - PIE_PATTERN*/
	public static final Pattern CHARTREPORT_PIE_PATTERN_1 = Pattern.compile("^pie$");
	/**
	 * "piechart" (PATTERN_4) covers the run-together spelling. Since all four are anchored, any
	 * other separator between "pie" and "chart", such as a hyphen, matches none.
	 */
	public static final Pattern CHARTREPORT_PIE_PATTERN_2 = Pattern.compile("^pie chart$");
	public static final Pattern CHARTREPORT_PIE_PATTERN_3 = Pattern.compile("^chart pie$");
	public static final Pattern CHARTREPORT_PIE_PATTERN_4 = Pattern.compile("^piechart$");

	/**CHARTREPORT - RING_PATTERN*/
	public static final Pattern CHARTREPORT_RING_PATTERN_1 = Pattern.compile("^ring$");
	public static final Pattern CHARTREPORT_RING_PATTERN_2 = Pattern.compile("^ring chart$");
	public static final Pattern CHARTREPORT_RING_PATTERN_3 = Pattern.compile("^chart ring$");
	public static final Pattern CHARTREPORT_RING_PATTERN_4 = Pattern.compile("^ringchart$");

	/**CHARTREPORT - BAR_PATTERN*/
	public static final Pattern CHARTREPORT_BAR_PATTERN_1 = Pattern.compile("^bar$");
	public static final Pattern CHARTREPORT_BAR_PATTERN_2 = Pattern.compile("^bar chart$");
	public static final Pattern CHARTREPORT_BAR_PATTERN_3 = Pattern.compile("^chart bar$");

	/**CHARTREPORT - STACKEDBAR_PATTERN*/
	public static final Pattern CHARTREPORT_STACKEDBAR_PATTERN_1 = Pattern.compile("^stacked$");
	/**
	 * "^stacked$" reads the bare word "stacked" as a stacked bar. "stacked area" is a separate
	 * anchored group below, so it does not hit here.
	 */
	public static final Pattern CHARTREPORT_STACKEDBAR_PATTERN_2 = Pattern.compile("^stacked bar$");
	public static final Pattern CHARTREPORT_STACKEDBAR_PATTERN_3 = Pattern.compile("^stacked chart$");
	public static final Pattern CHARTREPORT_STACKEDBAR_PATTERN_4 = Pattern.compile("^stacked bar chart$");
	public static final Pattern CHARTREPORT_STACKEDBAR_PATTERN_5= Pattern.compile("^chart stacked$");
	public static final Pattern CHARTREPORT_STACKEDBAR_PATTERN_6= Pattern.compile("^chart stacked bar$");
	public static final Pattern CHARTREPORT_STACKEDBAR_PATTERN_7= Pattern.compile("^chart bar stacked$");

	/**CHARTREPORT - STACKEDAREA_PATTERN*/
	public static final Pattern CHARTREPORT_STACKEDAREA_PATTERN_1 = Pattern.compile("^stacked area$");
	/**
	 * Both orders, "stacked area" and "area stacked", are accepted, each alone or with "chart"
	 * before or after. That gives six forms.
	 */
	public static final Pattern CHARTREPORT_STACKEDAREA_PATTERN_2 = Pattern.compile("^stacked area chart$");
	public static final Pattern CHARTREPORT_STACKEDAREA_PATTERN_3 = Pattern.compile("^chart stacked area$");
	public static final Pattern CHARTREPORT_STACKEDAREA_PATTERN_4 = Pattern.compile("^area stacked$");
	public static final Pattern CHARTREPORT_STACKEDAREA_PATTERN_5 = Pattern.compile("^area stacked chart$");
	public static final Pattern CHARTREPORT_STACKEDAREA_PATTERN_6 = Pattern.compile("^chart area stacked$");

	/**CHARTREPORT - STACKED_AREA_WITH_POINTS_PATTERN*/
	public static final Pattern CHARTREPORT_STACKED_AREA_WITH_POINTS_PATTERN_1= Pattern.compile("^stacked area with points$");
	/**
	 * "points" without "with" is accepted only together with "chart", so "stacked area points"
	 * alone matches none of these.
	 */
	public static final Pattern CHARTREPORT_STACKED_AREA_WITH_POINTS_PATTERN_2=  Pattern.compile("^stacked area with points chart$");
	public static final Pattern CHARTREPORT_STACKED_AREA_WITH_POINTS_PATTERN_3=  Pattern.compile("^stacked area points chart$");
	public static final Pattern CHARTREPORT_STACKED_AREA_WITH_POINTS_PATTERN_4=  Pattern.compile("^chart stacked area with points$");
	public static final Pattern CHARTREPORT_STACKED_AREA_WITH_POINTS_PATTERN_5=  Pattern.compile("^chart stacked area points$");
	public static final Pattern CHARTREPORT_STACKED_AREA_WITH_POINTS_PATTERN_6=  Pattern.compile("^stacked area with points$");

	/**CHARTREPORT - STACKED_SMOOTH_AREA_PATTERN*/
	public static final Pattern CHARTREPORT_STACKED_SMOOTH_AREA_PATTERN_1 = Pattern.compile("^stacked smooth area$");
	/**
	 * Only three forms, all with the word order "stacked smooth area". "smooth stacked area"
	 * matches none.
	 */
	public static final Pattern CHARTREPORT_STACKED_SMOOTH_AREA_PATTERN_2 = Pattern.compile("^stacked smooth area chart$");
	public static final Pattern CHARTREPORT_STACKED_SMOOTH_AREA_PATTERN_3 = Pattern.compile("^chart stacked smooth area$");

	/**CHARTREPORT - STACKED_SMOOTH_AREA_WITH_POINTS_PATTERN*/
	public static final Pattern CHARTREPORT_STACKED_SMOOTH_AREA_WITH_POINTS_PATTERN_1 =  Pattern.compile("^stacked smooth area with points$");
	/**
	 * Five forms, all keeping the order "stacked smooth area". The two without "with" need "chart"
	 * before or after.
	 */
	public static final Pattern CHARTREPORT_STACKED_SMOOTH_AREA_WITH_POINTS_PATTERN_2 =  Pattern.compile("^stacked smooth area with points chart$");
	public static final Pattern CHARTREPORT_STACKED_SMOOTH_AREA_WITH_POINTS_PATTERN_3 =  Pattern.compile("^chart stacked smooth area with points$");
	public static final Pattern CHARTREPORT_STACKED_SMOOTH_AREA_WITH_POINTS_PATTERN_4 =  Pattern.compile("^stacked smooth area points chart$");
	public static final Pattern CHARTREPORT_STACKED_SMOOTH_AREA_WITH_POINTS_PATTERN_5 =  Pattern.compile("^chart stacked smooth area points$");

	/**CHARTREPORT - LINE_PATTERN*/
	public static final Pattern CHARTREPORT_LINE_PATTERN_1 = Pattern.compile("^line$");
	/**
	 * "trend" and its two chart forms are read as line charts. All six patterns are in
	 * CHART_LINE_PATTERNS.
	 */
	public static final Pattern CHARTREPORT_LINE_PATTERN_2 = Pattern.compile("^trend$");
	public static final Pattern CHARTREPORT_LINE_PATTERN_3 = Pattern.compile("^line chart$");
	public static final Pattern CHARTREPORT_LINE_PATTERN_4 = Pattern.compile("^chart line$");
	public static final Pattern CHARTREPORT_LINE_PATTERN_5 = Pattern.compile("^trend chart$");
	public static final Pattern CHARTREPORT_LINE_PATTERN_6 = Pattern.compile("^chart trend$");

	/**CHARTREPORT - LINE_WITH_POINTS_PATTERN*/
	public static final Pattern CHARTREPORT_LINE_WITH_POINTS_PATTERN_1= Pattern.compile("^line with points$");
	/**
	 * "line chart with points" puts "chart" in the middle, unlike the other point variants, which
	 * place it first or last.
	 */
	public static final Pattern CHARTREPORT_LINE_WITH_POINTS_PATTERN_2=  Pattern.compile("^line chart with points$");
	public static final Pattern CHARTREPORT_LINE_WITH_POINTS_PATTERN_3 =  Pattern.compile("^line points chart$");
	public static final Pattern CHARTREPORT_LINE_WITH_POINTS_PATTERN_4 =  Pattern.compile("^line point chart$");
	public static final Pattern CHARTREPORT_LINE_WITH_POINTS_PATTERN_5 =  Pattern.compile("^chart line point$");
	public static final Pattern CHARTREPORT_LINE_WITH_POINTS_PATTERN_6 =  Pattern.compile("^chart point line$");

	/**CHARTREPORT - SMOOTH_LINE_PATTERN*/
	public static final Pattern CHARTREPORT_SMOOTH_LINE_PATTERN_1 =  Pattern.compile("^smooth line$");
	/**
	 * Both "smooth line" and "line smooth" orders are accepted, each alone or followed by "chart".
	 * A leading "chart" is not accepted.
	 */
	public static final Pattern CHARTREPORT_SMOOTH_LINE_PATTERN_2 =  Pattern.compile("^line smooth$");
	public static final Pattern CHARTREPORT_SMOOTH_LINE_PATTERN_3 =  Pattern.compile("^smooth line chart$");
	public static final Pattern CHARTREPORT_SMOOTH_LINE_PATTERN_4 =  Pattern.compile("^line smooth chart$");

	/**CHARTREPORT - SMOOTH_LINE_WITH_POINTS_PATTERN*/
	public static final Pattern CHARTREPORT_SMOOTH_LINE_WITH_POINTS_PATTERN_1 =  Pattern.compile("^smooth line with points$");
	/**
	 * "points" and "point" are both accepted, with or without "with" for the plural, before an
	 * optional trailing "chart".
	 */
	public static final Pattern CHARTREPORT_SMOOTH_LINE_WITH_POINTS_PATTERN_2 =  Pattern.compile("^smooth line points$");
	public static final Pattern CHARTREPORT_SMOOTH_LINE_WITH_POINTS_PATTERN_3 =  Pattern.compile("^smooth line point$");
	public static final Pattern CHARTREPORT_SMOOTH_LINE_WITH_POINTS_PATTERN_4 =  Pattern.compile("^smooth line with points chart$");
	public static final Pattern CHARTREPORT_SMOOTH_LINE_WITH_POINTS_PATTERN_5 =  Pattern.compile("^smooth line points chart$");
	public static final Pattern CHARTREPORT_SMOOTH_LINE_WITH_POINTS_PATTERN_6 =  Pattern.compile("^smooth line point chart$");

	/**CHARTREPORT - STEP_PATTERN*/
	public static final Pattern CHARTREPORT_STEP_PATTERN_1 =  Pattern.compile("^step$");
	/**
	 * Step charts: bare "step", or "chart" on either side.
	 */
	public static final Pattern CHARTREPORT_STEP_PATTERN_2 =  Pattern.compile("^chart step$");
	public static final Pattern CHARTREPORT_STEP_PATTERN_3 =  Pattern.compile("^step chart$");

	/**CHARTREPORT - SCATTER_PATTERN*/
	public static final Pattern CHARTREPORT_SCATTER_PATTERN_1 =  Pattern.compile("^scatter$");
	/**
	 * Bare "scatter" is a scatter chart. "map scatter" is a separate anchored group, so it does
	 * not hit here.
	 */
	public static final Pattern CHARTREPORT_SCATTER_PATTERN_2 =  Pattern.compile("^chart scatter$");
	public static final Pattern CHARTREPORT_SCATTER_PATTERN_3 =  Pattern.compile("^scatter chart$");

	/**CHARTREPORT - PIVOT_PATTERN*/
	public static final Pattern CHARTREPORT_PIVOT_PATTERN_1 =  Pattern.compile("^pivot chart$");
	/**
	 * "pivot", "pivot view" and "view pivot" are the same texts PIVOTREPORT_PATTERN_1 to _3
	 * accept, so those phrases match both families.
	 */
	public static final Pattern CHARTREPORT_PIVOT_PATTERN_2 =  Pattern.compile("^pivot view$");
	public static final Pattern CHARTREPORT_PIVOT_PATTERN_3 =  Pattern.compile("^pivot$");
	public static final Pattern CHARTREPORT_PIVOT_PATTERN_4 =  Pattern.compile("^chart pivot$");
	public static final Pattern CHARTREPORT_PIVOT_PATTERN_5 =  Pattern.compile("^view pivot$");

	/**CHARTREPORT - AREA_PATTERN*/
	public static final Pattern CHARTREPORT_AREA_PATTERN_1 =  Pattern.compile("^area$");
	/**
	 * Only the plain area phrases. Each is anchored, so "area with points" or "smooth area" do not
	 * hit here.
	 */
	public static final Pattern CHARTREPORT_AREA_PATTERN_2 =  Pattern.compile("^area chart$");
	public static final Pattern CHARTREPORT_AREA_PATTERN_3 =  Pattern.compile("^chart area$");

	/**CHARTREPORT - AREA_WITH_POINTS_PATTERN*/
	public static final Pattern CHARTREPORT_AREA_WITH_POINTS_PATTERN_1 =  Pattern.compile("^area with points$");
	/**
	 * "area points" without "with" is accepted only with "chart" before or after. Bare "area
	 * points" matches none.
	 */
	public static final Pattern CHARTREPORT_AREA_WITH_POINTS_PATTERN_2 =  Pattern.compile("^area with points chart$");
	public static final Pattern CHARTREPORT_AREA_WITH_POINTS_PATTERN_3 =  Pattern.compile("^chart area with points$");
	public static final Pattern CHARTREPORT_AREA_WITH_POINTS_PATTERN_4 =  Pattern.compile("^area points chart$");
	public static final Pattern CHARTREPORT_AREA_WITH_POINTS_PATTERN_5 =  Pattern.compile("^chart area points$");

	/**CHARTREPORT - SMOOTH_AREA_PATTERN*/
	public static final Pattern CHARTREPORT_SMOOTH_AREA_PATTERN_1 =  Pattern.compile("^smooth area$");
	/**
	 * "area smooth" appears only next to "chart" (PATTERN_4, PATTERN_5). Bare "area smooth"
	 * matches none.
	 */
	public static final Pattern CHARTREPORT_SMOOTH_AREA_PATTERN_2 =  Pattern.compile("^smooth area chart$");
	public static final Pattern CHARTREPORT_SMOOTH_AREA_PATTERN_3 =  Pattern.compile("^chart smooth area$");
	public static final Pattern CHARTREPORT_SMOOTH_AREA_PATTERN_4 =  Pattern.compile("^area smooth chart$");
	public static final Pattern CHARTREPORT_SMOOTH_AREA_PATTERN_5 =  Pattern.compile("^chart area smooth$");

	/**CHARTREPORT - SMOOTH_AREA_WITH_POINTS_PATTERN*/
	public static final Pattern CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_1 =  Pattern.compile("^smooth area with points$");
	/**
	 * "smooth area points" (PATTERN_4) is the only form with neither "with" nor "chart". The order
	 * "smooth area" is fixed in all seven.
	 */
	public static final Pattern CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_2 =  Pattern.compile("^smooth area with points chart$");
	public static final Pattern CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_3 =  Pattern.compile("^chart smooth area with points$");
	public static final Pattern CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_4 =  Pattern.compile("^smooth area points$");
	public static final Pattern CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_5 =  Pattern.compile("^smooth area points chart$");
	public static final Pattern CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_6 =  Pattern.compile("^smooth area points chart$");
	public static final Pattern CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_7 =  Pattern.compile("^chart smooth area points$");

	/**CHARTREPORT - FUNNEL_PATTERN*/
	public static final Pattern CHARTREPORT_FUNNEL_PATTERN_1 =  Pattern.compile("^funnel$");
	/**
	 * Funnel charts: bare, or with "chart" on either side.
	 */
	public static final Pattern CHARTREPORT_FUNNEL_PATTERN_2 =  Pattern.compile("^funnel chart$");
	public static final Pattern CHARTREPORT_FUNNEL_PATTERN_3 =  Pattern.compile("^chart funnel$");

	/**CHARTREPORT - WEB_PATTERN*/
	public static final Pattern CHARTREPORT_WEB_PATTERN_1 =  Pattern.compile("^web$");
	/**
	 * Bare "web" is the web chart. "web without fill" is its own anchored group, so it does not
	 * hit here.
	 */
	public static final Pattern CHARTREPORT_WEB_PATTERN_2 =  Pattern.compile("^web chart$");
	public static final Pattern CHARTREPORT_WEB_PATTERN_3 =  Pattern.compile("^chart web$");

	/**CHARTREPORT - WEB_WITHOUT_FILL_PATTERN*/
	public static final Pattern CHARTREPORT_WEB_WITHOUT_FILL_PATTERN_1=  Pattern.compile("^web without fill$");
	/**
	 * Three forms of the unfilled web chart, with "chart" absent, trailing or leading.
	 */
	public static final Pattern CHARTREPORT_WEB_WITHOUT_FILL_PATTERN_2=  Pattern.compile("^web without fill chart$");
	public static final Pattern CHARTREPORT_WEB_WITHOUT_FILL_PATTERN_3=  Pattern.compile("^chart web without fill$");

	/**CHARTREPORT - COMBO_PATTERN*/
	public static final Pattern CHARTREPORT_COMBO_PATTERN_1= Pattern.compile("^combo$");
	/**
	 * Bare "combo" is the plain combo chart. Every combo variant below has its own anchored group,
	 * so none of them hits here.
	 */
	public static final Pattern CHARTREPORT_COMBO_PATTERN_2=  Pattern.compile("^combo chart$");
	public static final Pattern CHARTREPORT_COMBO_PATTERN_3= Pattern.compile("^chart combo$");

	/**CHARTREPORT - COMBO_STACKED_BAR_PATTERN*/
	public static final Pattern CHARTREPORT_COMBO_STACKED_BAR_PATTERN_1 = Pattern.compile("^combo stacked bar$");
	/**
	 * "combo stacked chart" and "chart combo stacked" leave out "bar" but still count as the
	 * stacked bar combo.
	 */
	public static final Pattern CHARTREPORT_COMBO_STACKED_BAR_PATTERN_2 = Pattern.compile("^combo stacked bar chart$");
	public static final Pattern CHARTREPORT_COMBO_STACKED_BAR_PATTERN_3 = Pattern.compile("^chart combo stacked bar$");
	public static final Pattern CHARTREPORT_COMBO_STACKED_BAR_PATTERN_4 = Pattern.compile("^combo stacked chart$");
	public static final Pattern CHARTREPORT_COMBO_STACKED_BAR_PATTERN_5 = Pattern.compile("^chart combo stacked$");

	/**CHARTREPORT - COMBO_STACKED_BAR_WITH_SMOOTH_LINE_PATTERN*/
	public static final Pattern CHARTREPORT_COMBO_STACKED_BAR_WITH_SMOOTH_LINE_PATTERN_1 = Pattern.compile("^combo stacked bar with smooth line$");
    /**
     * Six forms: with and without "with", each alone, with trailing "chart", or with leading
     * "chart".
     */
    public static final Pattern CHARTREPORT_COMBO_STACKED_BAR_WITH_SMOOTH_LINE_PATTERN_2 = Pattern.compile("^combo stacked bar smooth line$");
    public static final Pattern CHARTREPORT_COMBO_STACKED_BAR_WITH_SMOOTH_LINE_PATTERN_3 = Pattern.compile("^combo stacked bar with smooth line chart$");
    public static final Pattern CHARTREPORT_COMBO_STACKED_BAR_WITH_SMOOTH_LINE_PATTERN_4 = Pattern.compile("^combo stacked bar smooth line chart$");
    public static final Pattern CHARTREPORT_COMBO_STACKED_BAR_WITH_SMOOTH_LINE_PATTERN_5 = Pattern.compile("^chart combo stacked bar with smooth line$");
    public static final Pattern CHARTREPORT_COMBO_STACKED_BAR_WITH_SMOOTH_LINE_PATTERN_6 = Pattern.compile("^chart combo stacked bar smooth line$");
    /**
     * Five forms. "combo bar smooth line", without "with" and without "chart", matches none.
     */
    public static final Pattern CHARTREPORT_COMBO_BAR_WITH_SMOOTH_LINE_PATTERN_1 = Pattern.compile("^combo bar with smooth line$");
    public static final Pattern CHARTREPORT_COMBO_BAR_WITH_SMOOTH_LINE_PATTERN_2 = Pattern.compile("^combo bar with smooth line chart$");
    public static final Pattern CHARTREPORT_COMBO_BAR_WITH_SMOOTH_LINE_PATTERN_3 = Pattern.compile("^chart combo bar with smooth line$");
    public static final Pattern CHARTREPORT_COMBO_BAR_WITH_SMOOTH_LINE_PATTERN_4 = Pattern.compile("^combo bar smooth line chart$");
    public static final Pattern CHARTREPORT_COMBO_BAR_WITH_SMOOTH_LINE_PATTERN_5 = Pattern.compile("^chart combo bar smooth line$");
    /**
     * Bare "map" and "map chart" are read as map scatter. The bubble and filled map groups need
     * their extra word.
     */
    public static final Pattern CHARTREPORT_MAPSCATTER_PATTERN_1 = Pattern.compile("^map$");
    public static final Pattern CHARTREPORT_MAPSCATTER_PATTERN_2 = Pattern.compile("^map scatter$");
    public static final Pattern CHARTREPORT_MAPSCATTER_PATTERN_3 = Pattern.compile("^map chart$");
    public static final Pattern CHARTREPORT_MAPSCATTER_PATTERN_4 = Pattern.compile("^map scatter chart$");
    public static final Pattern CHARTREPORT_MAPSCATTER_PATTERN_5 = Pattern.compile("^chart map scatter$");
    public static final Pattern CHARTREPORT_MAPSCATTER_PATTERN_6 = Pattern.compile("^chart scatter map$");
    /**
     * "bubble map" is accepted only with "chart" before or after it. "map bubble" also works
     * alone.
     */
    public static final Pattern CHARTREPORT_MAPBUBBLE_PATTERN_1 = Pattern.compile("^map bubble$");
    public static final Pattern CHARTREPORT_MAPBUBBLE_PATTERN_2 = Pattern.compile("^map bubble chart$");
    public static final Pattern CHARTREPORT_MAPBUBBLE_PATTERN_3 = Pattern.compile("^chart map bubble$");
    public static final Pattern CHARTREPORT_MAPBUBBLE_PATTERN_4 = Pattern.compile("^chart bubble map$");
    public static final Pattern CHARTREPORT_MAPBUBBLE_PATTERN_5 = Pattern.compile("^bubble map chart$");
    /**
     * As with bubble, "filled map" needs "chart" before or after it, while "map filled" also works
     * alone.
     */
    public static final Pattern CHARTREPORT_MAP_FILLED_PATTERN_1 = Pattern.compile("^map filled$");
    public static final Pattern CHARTREPORT_MAP_FILLED_PATTERN_2 = Pattern.compile("^map filled chart$");
    public static final Pattern CHARTREPORT_MAP_FILLED_PATTERN_3 = Pattern.compile("^chart map filled$");
    public static final Pattern CHARTREPORT_MAP_FILLED_PATTERN_4 = Pattern.compile("^chart filled map$");
    public static final Pattern CHARTREPORT_MAP_FILLED_PATTERN_5 = Pattern.compile("^filled map chart$");
    /**
     * Plain "bubble" is kept apart from "map bubble" and "packed bubble", which are anchored
     * groups of their own.
     */
    public static final Pattern CHARTREPORT_BUBBLE_PATTERN_1 = Pattern.compile("^bubble$");
    public static final Pattern CHARTREPORT_BUBBLE_PATTERN_2 = Pattern.compile("^chart bubble$");
    public static final Pattern CHARTREPORT_BUBBLE_PATTERN_3 = Pattern.compile("^bubble chart$");
    /**
     * "packed bubble" and "bubble packed" are both accepted, each alone or with "chart" before or
     * after. That gives six forms.
     */
    public static final Pattern CHARTREPORT_PACKED_BUBBLE_PATTERN_1 = Pattern.compile("^packed bubble$");
    public static final Pattern CHARTREPORT_PACKED_BUBBLE_PATTERN_2 = Pattern.compile("^bubble packed$");
    public static final Pattern CHARTREPORT_PACKED_BUBBLE_PATTERN_3 = Pattern.compile("^packed bubble chart$");
    public static final Pattern CHARTREPORT_PACKED_BUBBLE_PATTERN_4 = Pattern.compile("^bubble packed chart$");
    public static final Pattern CHARTREPORT_PACKED_BUBBLE_PATTERN_5 = Pattern.compile("^chart packed bubble$");
    public static final Pattern CHARTREPORT_PACKED_BUBBLE_PATTERN_6 = Pattern.compile("^chart bubble packed$");
    /**
     * The "tornado" phrases are also read as butterfly charts. "butterfly view" is the only form
     * with "view".
     */
    public static final Pattern CHARTREPORT_BUTTERFLY_PATTERN_1 = Pattern.compile("^butterfly$");
    public static final Pattern CHARTREPORT_BUTTERFLY_PATTERN_2 = Pattern.compile("^butterfly chart$");
    public static final Pattern CHARTREPORT_BUTTERFLY_PATTERN_3 = Pattern.compile("^chart butterfly$");
    public static final Pattern CHARTREPORT_BUTTERFLY_PATTERN_4 = Pattern.compile("^butterfly view$");
    public static final Pattern CHARTREPORT_BUTTERFLY_PATTERN_5 = Pattern.compile("^tornado$");
    public static final Pattern CHARTREPORT_BUTTERFLY_PATTERN_6 = Pattern.compile("^tornado chart$");
    public static final Pattern CHARTREPORT_BUTTERFLY_PATTERN_7 = Pattern.compile("^chart tornado$");
    /**
     * SUMMARY_PATTERNARR is the only report-type array whose members lack a trailing $, so it
     * alone accepts text after the keyword.
     */
    public static final Pattern[] SUMMARY_PATTERNARR = {
            ReportsPluginConstants.SUMMARYREPORT_PATTERN_1,
            ReportsPluginConstants.SUMMARYREPORT_PATTERN_2,
            ReportsPluginConstants.SUMMARYREPORT_PATTERN_3,
            ReportsPluginConstants.SUMMARYREPORT_PATTERN_4
    };
    /**
     * PIVOT_PATTERNARR and CHART_PIVOT_PATTERNARR list the same five Pattern objects in the same
     * order, so a hit in one is always a hit in the other. Which report type results rests on
     * which array is tested first.
     */
    public static final Pattern[] PIVOT_PATTERNARR = {
            ReportsPluginConstants.CHARTREPORT_PIVOT_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_PIVOT_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_PIVOT_PATTERN_3,
            ReportsPluginConstants.CHARTREPORT_PIVOT_PATTERN_4,
            ReportsPluginConstants.CHARTREPORT_PIVOT_PATTERN_5
    };
    /**
     * Widget phrases are exact matches. "widget" followed by anything else hits none.
     */
    public static final Pattern[] WIDGET_PATTERNARR = {
            ReportsPluginConstants.WIDGETREPORT_PATTERN_1,
            ReportsPluginConstants.WIDGETREPORT_PATTERN_2,
            ReportsPluginConstants.WIDGETREPORT_PATTERN_3,
            ReportsPluginConstants.WIDGETREPORT_PATTERN_4,
            ReportsPluginConstants.WIDGETREPORT_PATTERN_5
    };
    public static final Pattern[] CHART_TABLE_PATTERNARR = {
            ReportsPluginConstants.CHARTREPORT_TABLE_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_TABLE_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_TABLE_PATTERN_3,
            ReportsPluginConstants.CHARTREPORT_TABLE_PATTERN_4
    };
    public static final Pattern[] CHART_PIE_PATTERNARR = {
            ReportsPluginConstants.CHARTREPORT_PIE_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_PIE_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_PIE_PATTERN_3,
            ReportsPluginConstants.CHARTREPORT_PIE_PATTERN_4
    };
    public static final Pattern[] CHART_RING_PATTERNARR = {
            ReportsPluginConstants.CHARTREPORT_RING_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_RING_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_RING_PATTERN_3,
            ReportsPluginConstants.CHARTREPORT_RING_PATTERN_4
    };
    /**
     * Stacked forms are not included. Every chart pattern is anchored, so "stacked bar" is matched
     * only by CHART_STACKEDBAR_PATTERNS.
     */
    public static final Pattern[] CHART_BAR_PATTERNARR = {
            ReportsPluginConstants.CHARTREPORT_BAR_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_BAR_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_BAR_PATTERN_3
    };
    /**
     * Seven entries, including the bare "stacked" and "chart stacked" that name no bar.
     */
    public static final Pattern[] CHART_STACKEDBAR_PATTERNS = {
            ReportsPluginConstants.CHARTREPORT_STACKEDBAR_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_STACKEDBAR_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_STACKEDBAR_PATTERN_3,
            ReportsPluginConstants.CHARTREPORT_STACKEDBAR_PATTERN_4,
            ReportsPluginConstants.CHARTREPORT_STACKEDBAR_PATTERN_5,
            ReportsPluginConstants.CHARTREPORT_STACKEDBAR_PATTERN_6,
            ReportsPluginConstants.CHARTREPORT_STACKEDBAR_PATTERN_7
    };
    public static final Pattern[] CHART_STACKED_AREA_PATTERNS = {
            ReportsPluginConstants.CHARTREPORT_STACKEDAREA_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_STACKEDAREA_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_STACKEDAREA_PATTERN_3,
            ReportsPluginConstants.CHARTREPORT_STACKEDAREA_PATTERN_4,
            ReportsPluginConstants.CHARTREPORT_STACKEDAREA_PATTERN_5,
            ReportsPluginConstants.CHARTREPORT_STACKEDAREA_PATTERN_6
    };
    public static final Pattern[] CHART_STACKED_AREA_WITH_POINTS_PATTERNS = {
            ReportsPluginConstants.CHARTREPORT_STACKED_AREA_WITH_POINTS_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_STACKED_AREA_WITH_POINTS_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_STACKED_AREA_WITH_POINTS_PATTERN_3,
            ReportsPluginConstants.CHARTREPORT_STACKED_AREA_WITH_POINTS_PATTERN_4,
            ReportsPluginConstants.CHARTREPORT_STACKED_AREA_WITH_POINTS_PATTERN_5,
            ReportsPluginConstants.CHARTREPORT_STACKED_AREA_WITH_POINTS_PATTERN_6
    };
    public static final Pattern[] CHART_STACKED_SMOOTH_AREA_PATTERNS = {
            ReportsPluginConstants.CHARTREPORT_STACKED_SMOOTH_AREA_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_STACKED_SMOOTH_AREA_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_STACKED_SMOOTH_AREA_PATTERN_3
    };
    public static final Pattern[] CHART_STACKED_SMOOTH_AREA_WITH_POINTS_PATTERNS = {
            ReportsPluginConstants.CHARTREPORT_STACKED_SMOOTH_AREA_WITH_POINTS_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_STACKED_SMOOTH_AREA_WITH_POINTS_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_STACKED_SMOOTH_AREA_WITH_POINTS_PATTERN_3,
            ReportsPluginConstants.CHARTREPORT_STACKED_SMOOTH_AREA_WITH_POINTS_PATTERN_4,
            ReportsPluginConstants.CHARTREPORT_STACKED_SMOOTH_AREA_WITH_POINTS_PATTERN_5
    };
    /**
     * Includes the two "trend" forms, so "trend chart" is accepted by this array.
     */
    public static final Pattern[] CHART_LINE_PATTERNS = {
            ReportsPluginConstants.CHARTREPORT_LINE_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_LINE_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_LINE_PATTERN_3,
            ReportsPluginConstants.CHARTREPORT_LINE_PATTERN_4,
            ReportsPluginConstants.CHARTREPORT_LINE_PATTERN_5,
            ReportsPluginConstants.CHARTREPORT_LINE_PATTERN_6
    };
    public static final Pattern[] CHART_LINE_WITH_POINTS_PATTERNS = {
            ReportsPluginConstants.CHARTREPORT_LINE_WITH_POINTS_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_LINE_WITH_POINTS_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_LINE_WITH_POINTS_PATTERN_3,
            ReportsPluginConstants.CHARTREPORT_LINE_WITH_POINTS_PATTERN_4,
            ReportsPluginConstants.CHARTREPORT_LINE_WITH_POINTS_PATTERN_5
    };
    public static final Pattern[] CHART_SMOOTH_LINE_PATTERNS = {
            ReportsPluginConstants.CHARTREPORT_SMOOTH_LINE_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_SMOOTH_LINE_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_SMOOTH_LINE_PATTERN_3,
            ReportsPluginConstants.CHARTREPORT_SMOOTH_LINE_PATTERN_4
    };
    public static final Pattern[] CHART_SMOOTH_LINE_WITH_POINTS_PATTERNS = {
            ReportsPluginConstants.CHARTREPORT_SMOOTH_LINE_WITH_POINTS_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_SMOOTH_LINE_WITH_POINTS_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_SMOOTH_LINE_WITH_POINTS_PATTERN_3,
            ReportsPluginConstants.CHARTREPORT_SMOOTH_LINE_WITH_POINTS_PATTERN_4,
            ReportsPluginConstants.CHARTREPORT_SMOOTH_LINE_WITH_POINTS_PATTERN_5,
            ReportsPluginConstants.CHARTREPORT_SMOOTH_LINE_WITH_POINTS_PATTERN_6
    };
    public static final Pattern[] CHART_STEP_PATTERNS = {
            ReportsPluginConstants.CHARTREPORT_STEP_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_STEP_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_STEP_PATTERN_3
    };
    public static final Pattern[] CHART_SCATTER_PATTERNS = {
            ReportsPluginConstants.CHARTREPORT_SCATTER_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_SCATTER_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_SCATTER_PATTERN_3
    };
    public static final Pattern[] CHART_PIVOT_PATTERNARR = {
            ReportsPluginConstants.CHARTREPORT_PIVOT_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_PIVOT_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_PIVOT_PATTERN_3,
            ReportsPluginConstants.CHARTREPORT_PIVOT_PATTERN_4,
            ReportsPluginConstants.CHARTREPORT_PIVOT_PATTERN_5
    };
    public static final Pattern[] CHART_AREA_PATTERNS = {
            ReportsPluginConstants.CHARTREPORT_AREA_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_AREA_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_AREA_PATTERN_3
    };
    public static final Pattern[] CHART_AREA_WITH_POINTS_PATTERNS = {
            ReportsPluginConstants.CHARTREPORT_AREA_WITH_POINTS_PATTERN_1,
            ReportsPluginConstants.CHARTREPORT_AREA_WITH_POINTS_PATTERN_2,
            ReportsPluginConstants.CHARTREPORT_AREA_WITH_POINTS_PATTERN_3,
            ReportsPluginConstants.CHARTREPORT_AREA_WITH_POINTS_PATTERN_4,
            ReportsPluginConstants.CHARTREPORT_AREA_WITH_POINTS_PATTERN_5
    };

	/**
	 * Built with unqualified names, unlike the arrays just above. Both forms reach the same static
	 * fields, but if an array is moved above its fields, only the unqualified form is rejected by
	 * the compiler.
	 */
	public static final Pattern[] CHART_SMOOTH_AREA_PATTERNS={
		CHARTREPORT_SMOOTH_AREA_PATTERN_1,
		CHARTREPORT_SMOOTH_AREA_PATTERN_2,
		CHARTREPORT_SMOOTH_AREA_PATTERN_3,
		CHARTREPORT_SMOOTH_AREA_PATTERN_4,
		CHARTREPORT_SMOOTH_AREA_PATTERN_5
	};

	public static final Pattern[] CHART_SMOOTH_AREA_WITH_POINTS_PATTERNS={
		CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_1,
		CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_2,
		CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_3,
		CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_4,
		CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_5,
		CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_6,
		CHARTREPORT_SMOOTH_AREA_WITH_POINTS_PATTERN_7
	};

	public static final Pattern[] CHART_FUNNEL_PATTERNARR={
		CHARTREPORT_FUNNEL_PATTERN_1,
		CHARTREPORT_FUNNEL_PATTERN_2,
		CHARTREPORT_FUNNEL_PATTERN_3
	};

	public static final Pattern[] CHART_WEB_PATTERNARR={
		CHARTREPORT_WEB_PATTERN_1,
		CHARTREPORT_WEB_PATTERN_2,
		CHARTREPORT_WEB_PATTERN_3
	};

	public static final Pattern[] CHART_WEB_WITHOUT_FILL_PATTERNS={
		CHARTREPORT_WEB_WITHOUT_FILL_PATTERN_1,
		CHARTREPORT_WEB_WITHOUT_FILL_PATTERN_2,
		CHARTREPORT_WEB_WITHOUT_FILL_PATTERN_3
	};

	public static final Pattern[] CHART_COMBO_PATTERNARR={
		CHARTREPORT_COMBO_PATTERN_1,
		CHARTREPORT_COMBO_PATTERN_2,
		CHARTREPORT_COMBO_PATTERN_3
	};

	public static final Pattern[] CHART_COMBO_STACKED_BAR_PATTERNS={
		CHARTREPORT_COMBO_STACKED_BAR_PATTERN_1,
		CHARTREPORT_COMBO_STACKED_BAR_PATTERN_2,
		CHARTREPORT_COMBO_STACKED_BAR_PATTERN_3,
		CHARTREPORT_COMBO_STACKED_BAR_PATTERN_4,
		CHARTREPORT_COMBO_STACKED_BAR_PATTERN_5
	};

	public static final Pattern[] CHART_COMBO_BAR_WITH_SMOOTH_LINE_PATTERNS={
		CHARTREPORT_COMBO_BAR_WITH_SMOOTH_LINE_PATTERN_1,
		CHARTREPORT_COMBO_BAR_WITH_SMOOTH_LINE_PATTERN_2,
		CHARTREPORT_COMBO_BAR_WITH_SMOOTH_LINE_PATTERN_3,
		CHARTREPORT_COMBO_BAR_WITH_SMOOTH_LINE_PATTERN_4,
		CHARTREPORT_COMBO_BAR_WITH_SMOOTH_LINE_PATTERN_5
	};

	public static final Pattern[] CHART_COMBO_STACKED_BAR_WITH_SMOOTH_LINE_PATTERNS={
		CHARTREPORT_COMBO_STACKED_BAR_WITH_SMOOTH_LINE_PATTERN_1,
		CHARTREPORT_COMBO_STACKED_BAR_WITH_SMOOTH_LINE_PATTERN_2,
		CHARTREPORT_COMBO_STACKED_BAR_WITH_SMOOTH_LINE_PATTERN_3,
		CHARTREPORT_COMBO_STACKED_BAR_WITH_SMOOTH_LINE_PATTERN_4,
		CHARTREPORT_COMBO_STACKED_BAR_WITH_SMOOTH_LINE_PATTERN_5,
		CHARTREPORT_COMBO_STACKED_BAR_WITH_SMOOTH_LINE_PATTERN_6
	};

	/**
	 * Six map scatter forms, including bare "map" and "map chart".
	 */
	public static final Pattern[] CHART_MAPSCATTER_PATTERNS={
		CHARTREPORT_MAPSCATTER_PATTERN_1,
		CHARTREPORT_MAPSCATTER_PATTERN_2,
		CHARTREPORT_MAPSCATTER_PATTERN_3,
		CHARTREPORT_MAPSCATTER_PATTERN_4,
		CHARTREPORT_MAPSCATTER_PATTERN_5,
		CHARTREPORT_MAPSCATTER_PATTERN_6
	};
		
	public static final Pattern[] CHART_MAPBUBBLE_PATTERNS={
		CHARTREPORT_MAPBUBBLE_PATTERN_1,
		CHARTREPORT_MAPBUBBLE_PATTERN_2,
		CHARTREPORT_MAPBUBBLE_PATTERN_3,
		CHARTREPORT_MAPBUBBLE_PATTERN_4,
		CHARTREPORT_MAPBUBBLE_PATTERN_5
	};
		
	public static final Pattern[] CHART_MAPFILLED_PATTERNS={
		CHARTREPORT_MAP_FILLED_PATTERN_1,
		CHARTREPORT_MAP_FILLED_PATTERN_2,
		CHARTREPORT_MAP_FILLED_PATTERN_3,
		CHARTREPORT_MAP_FILLED_PATTERN_4,
		CHARTREPORT_MAP_FILLED_PATTERN_5
	};	

	/**
	 * Three plain bubble forms; none overlaps the map or packed bubble arrays, since all are
	 * exact-phrase patterns.
	 */
	public static final Pattern[] CHART_BUBBLE_PATTERNS={
		CHARTREPORT_BUBBLE_PATTERN_1,
		CHARTREPORT_BUBBLE_PATTERN_2,
		CHARTREPORT_BUBBLE_PATTERN_3
	};	

	public static final Pattern[] CHART_PACKED_BUBBLE_PATTERNS={
		CHARTREPORT_PACKED_BUBBLE_PATTERN_1,
		CHARTREPORT_PACKED_BUBBLE_PATTERN_2,
		CHARTREPORT_PACKED_BUBBLE_PATTERN_3,
		CHARTREPORT_PACKED_BUBBLE_PATTERN_4,
		CHARTREPORT_PACKED_BUBBLE_PATTERN_5,
		CHARTREPORT_PACKED_BUBBLE_PATTERN_6
	};	

	/**
	 * Seven forms, three of them built on "tornado".
	 */
	public static final Pattern[] CHART_BUTTERFLY_PATTERNS={
		CHARTREPORT_BUTTERFLY_PATTERN_1,
		CHARTREPORT_BUTTERFLY_PATTERN_2,
		CHARTREPORT_BUTTERFLY_PATTERN_3,
		CHARTREPORT_BUTTERFLY_PATTERN_4,
		CHARTREPORT_BUTTERFLY_PATTERN_5,
		CHARTREPORT_BUTTERFLY_PATTERN_6,
		CHARTREPORT_BUTTERFLY_PATTERN_7
	};	

	/**
	 * The summary, pivot and widget keys end in an underscore. Chart keys are "chart_" followed by
	 * the chart name, for example "chart_line with points". The table key's name part is "table
	 * chart" rather than "table".
	 */
	public static final String REPORTTYPE_SUMMARY = "summary_";
	public static final String REPORTTYPE_PIVOT = "pivot_";
	public static final String REPORTTYPE_WIDGET = "widget_";
	public static final String REPORTTYPE_CHART_TABLE = "chart_table chart";
	public static final String REPORTTYPE_CHART_PIE = "chart_pie";
	public static final String REPORTTYPE_CHART_RING = "chart_ring";
	public static final String REPORTTYPE_CHART_BAR = "chart_bar";
	public static final String REPORTTYPE_CHART_STACKEDBAR = "chart_stacked bar";
	public static final String REPORTTYPE_CHART_STACKED_AREA = "chart_stacked area";
	public static final String REPORTTYPE_CHART_STACKED_AREA_WITH_POINTS = "chart_stacked area with points";
	public static final String REPORTTYPE_CHART_STACKED_SMOOTH_AREA = "chart_stacked smooth area";
	public static final String REPORTTYPE_CHART_STACKED_SMOOTH_AREA_WITH_POINTS = "chart_stacked smooth area with points";
	public static final String REPORTTYPE_CHART_LINE = "chart_line";
	public static final String REPORTTYPE_CHART_LINE_WITH_POINTS = "chart_line with points";
	public static final String REPORTTYPE_CHART_SMOOTH_LINE = "chart_smooth line";
	public static final String REPORTTYPE_CHART_SMOOTH_LINE_WITH_POINTS = "chart_smooth line with points";
	public static final String REPORTTYPE_CHART_STEP = "chart_step";
	public static final String REPORTTYPE_CHART_SCATTER = "chart_scatter";
	public static final String REPORTTYPE_CHART_AREA = "chart_area";
	public static final String REPORTTYPE_CHART_AREA_WITH_POINTS = "chart_area with points";
	public static final String REPORTTYPE_CHART_SMOOTH_AREA = "chart_smooth area";
	public static final String REPORTTYPE_CHART_SMOOTH_AREA_WITH_POINTS = "chart_smooth area with points";
	public static final String REPORTTYPE_CHART_FUNNEL = "chart_funnel";
	public static final String REPORTTYPE_CHART_WEB = "chart_web";
	public static final String REPORTTYPE_CHART_WEB_WITHOUT_FILL = "chart_web without fill";
	public static final String REPORTTYPE_CHART_COMBO = "chart_combo";
	public static final String REPORTTYPE_CHART_COMBO_STACKED_BAR = "chart_combo stacked bar";
	public static final String REPORTTYPE_CHART_COMBO_BAR_WITH_SMOOTH_LINE = "chart_combo bar with smooth line";
	public static final String REPORTTYPE_CHART_COMBO_STACKED_BAR_WITH_SMOOTH_LINE = "chart_combo stacked bar with smooth line";
	public static final String REPORTTYPE_CHART_MAP_SCATTER = "chart_map scatter";
	public static final String REPORTTYPE_CHART_MAP_BUBBLE = "chart_map bubble";
	public static final String REPORTTYPE_CHART_MAP_FILLED = "chart_map filled";
	public static final String REPORTTYPE_CHART_BUBBLE = "chart_bubble";
	public static final String REPORTTYPE_CHART_PACKED_BUBBLE = "chart_packed bubble";
	public static final String REPORTTYPE_CHART_BUTTERFLY = "chart_butterfly";
	/**
	 * The total, sum, maximum, minimum, average and standard variance patterns have no anchors and
	 * hit inside longer text. "tot" and "min" thus also hit "total" and "minute". From
	 * MEASUREFUNCTION_COUNT_1 on, each pattern needs the whole phrase.
	 */
	public static final Pattern MEASUREFUNCTION_TOTAL_1 = Pattern.compile("total");
	public static final Pattern MEASUREFUNCTION_TOTAL_2 = Pattern.compile("tot");
	public static final Pattern MEASUREFUNCTION_SUM_1 = Pattern.compile("sum");
	public static final Pattern MEASUREFUNCTION_MAXIMUM_1 = Pattern.compile("maximum");
	public static final Pattern MEASUREFUNCTION_MAXIMUM_2 = Pattern.compile("max");
	public static final Pattern MEASUREFUNCTION_MINIMUM_1 = Pattern.compile("minimum");
	public static final Pattern MEASUREFUNCTION_MINIMUM_2 = Pattern.compile("min");
	public static final Pattern MEASUREFUNCTION_AVERAGE_1 = Pattern.compile("average");
	public static final Pattern MEASUREFUNCTION_AVERAGE_2 = Pattern.compile("avg");
	public static final Pattern MEASUREFUNCTION_STANDARDVARIANCE_1 = Pattern.compile("standard variance");
	public static final Pattern MEASUREFUNCTION_STANDARDVARIANCE_2 = Pattern.compile("std variance");
	/**
	 * Anchored with ^ and $, so "count" matches only on its own. "count distinct" and "total
	 * count" do not hit here.
	 */
	public static final Pattern MEASUREFUNCTION_COUNT_1 = Pattern.compile("^count$");
	public static final Pattern MEASUREFUNCTION_NUMBER_1 = Pattern.compile("^number$");
	public static final Pattern MEASUREFUNCTION_NUMBER_2 = Pattern.compile("^no$");
	/**
	 * "^no.$" has an unescaped dot, so it matches any three-character phrase starting with "no",
	 * such as "no.", "not" or "now". COUNT_PATTERN_3, by contrast, escapes its dot.
	 */
	public static final Pattern MEASUREFUNCTION_NUMBER_3 = Pattern.compile("^no.$");
	/**
	 * "ct" and "dt count" are short forms accepted only as the whole phrase.
	 */
	public static final Pattern MEASUREFUNCTION_COUNT_2 = Pattern.compile("^ct$");
	public static final Pattern MEASUREFUNCTION_DISTINCTCOUNT_1 = Pattern.compile("^distinct count$");
	public static final Pattern MEASUREFUNCTION_DISTINCTCOUNT_2 = Pattern.compile("^dt count$");
	public static final Pattern MEASUREFUNCTION_MEDIAN_1 = Pattern.compile("^median$");
	public static final Pattern MEASUREFUNCTION_MODE_1 = Pattern.compile("^mode$");
	public static final Pattern MEASUREFUNCTION_MODE_2 = Pattern.compile("^stats_mode$");
	public static final Pattern MEASUREFUNCTION_MODE_3 = Pattern.compile("^stats mode$");
	/**
	 * Anchored at both ends, so "actual" matches but "actual value" does not.
	 */
	public static final Pattern DIMENSIONFUNCTION_ACUTAL_1 = Pattern.compile("^actual$");
	public static final Pattern DIMENSIONFUNCTION_RANGE_1 = Pattern.compile("^range$");
	public static final Pattern DIMENSIONFUNCTION_DIMENSION_1 = Pattern.compile("^dimension$");
	public static final Pattern DIMENSIONFUNCTION_MEASURE_1 = Pattern.compile("^measure$");
	public static final Pattern DIMENSIONFUNCTION_YEAR_1 = Pattern.compile("^year$");
	public static final Pattern DIMENSIONFUNCTION_YEAR_2 = Pattern.compile("^yr$");
	/**
	 * "quat" spellings are accepted alongside "quarter" in the quarter-and-year forms. "quat"
	 * alone is DIMENSIONFUNCTION_QUARTER_2.
	 */
	public static final Pattern DIMENSIONFUNCTION_QUARTERYEAR_1 = Pattern.compile("^quarter year$");
	public static final Pattern DIMENSIONFUNCTION_QUARTERYEAR_2 = Pattern.compile("^quarter and year$");
	public static final Pattern DIMENSIONFUNCTION_QUARTERYEAR_3 = Pattern.compile("^quarter & year$");
	public static final Pattern DIMENSIONFUNCTION_QUARTERYEAR_4 = Pattern.compile("^quat year$");
	public static final Pattern DIMENSIONFUNCTION_QUARTERYEAR_5 = Pattern.compile("^quat and year$");
	public static final Pattern DIMENSIONFUNCTION_QUARTERYEAR_6 = Pattern.compile("^quat & year$");
	public static final Pattern DIMENSIONFUNCTION_MONTHYEAR_1 = Pattern.compile("^month & year$");
	public static final Pattern DIMENSIONFUNCTION_MONTHYEAR_2 = Pattern.compile("^month year$");
	public static final Pattern DIMENSIONFUNCTION_WEEKYEAR_1 = Pattern.compile("^week & year$");
	public static final Pattern DIMENSIONFUNCTION_WEEKYEAR_2 = Pattern.compile("^week year$");
	public static final Pattern DIMENSIONFUNCTION_DATE_1 = Pattern.compile("^date$");
	public static final Pattern DIMENSIONFUNCTION_DATE_2 = Pattern.compile("^fulldate$");
	public static final Pattern DIMENSIONFUNCTION_DATE_3 = Pattern.compile("^full date$");
	public static final Pattern DIMENSIONFUNCTION_DATETIME_1 = Pattern.compile("^date and time$");

	public static final Pattern DIMENSIONFUNCTION_QUARTER_1 = Pattern.compile("^quarter$");
	public static final Pattern DIMENSIONFUNCTION_QUARTER_2 = Pattern.compile("^quat$");

	public static final Pattern DIMENSIONFUNCTION_MONTH_1 = Pattern.compile("^month$");

	/**
	 * "^week$" accepts only the bare word, while ABSWEEK_PATTERN_1 hits "week" inside longer text.
	 */
	public static final Pattern DIMENSIONFUNCTION_WEEK_1 = Pattern.compile("^week$");

	public static final Pattern DIMENSIONFUNCTION_WEEKDAY_1 = Pattern.compile("^weekday$");
	/**
	 * "weekday" and "weekname" are whole-phrase forms. "week day" with a space matches neither,
	 * though SEASONALWEEKDAY_PATTERN_1 accepts it.
	 */
	public static final Pattern DIMENSIONFUNCTION_WEEKDAY_2 = Pattern.compile("^weekname$");

	public static final Pattern DIMENSIONFUNCTION_DAY_1 = Pattern.compile("^day$");

	public static final Pattern DIMENSIONFUNCTION_HOUR_1 = Pattern.compile("^hour$");

	/**
	 * The "-ly" forms each need the whole phrase and make up DATE_FUNCTION_PATTERNS.
	 */
	public static final Pattern DATEFUNCTION_HOURLY = Pattern.compile("^hourly$");

	public static final Pattern DATEFUNCTION_DAILY = Pattern.compile("^daily$");

	public static final Pattern DATEFUNCTION_WEEKLY = Pattern.compile("^weekly$");

	public static final Pattern DATEFUNCTION_MONTHLY = Pattern.compile("^monthly$");

	public static final Pattern DATEFUNCTION_QUARTERLY = Pattern.compile("^quarterly$");

	public static final Pattern DATEFUNCTION_YEARLY = Pattern.compile("^yearly$");

	public static final Pattern DATEFUNCTION_HOUR_1 = Pattern.compile("^hour$");
	/**
	 * "^hourly$" is the same text as DATEFUNCTION_HOURLY, so "hourly" hits both
	 * DATE_FUNCTION_PATTERNS and DATE_FUNCTION_TYPE2_PATTERNS.
	 */
	public static final Pattern DATEFUNCTION_HOUR_2 = Pattern.compile("^hourly$");
	public static final Pattern DATEFUNCTION_HOUR_3 = Pattern.compile("^hour of day$");
	public static final Pattern DATEFUNCTION_HOUR_4 = Pattern.compile("^hour of the day$");
	
	/**
	 * "^date" has no $, so it also accepts "date and time", "date time", "datetime" and "date &
	 * time". In DATE_FUNCTION_TYPE2_PATTERNS it comes before the three date-and-time patterns. A
	 * scan that stops at the first hit reports it for those phrases.
	 */
	public static final Pattern DATEFUNCTION_DATE_1 = Pattern.compile("^date");

	public static final Pattern DATEFUNCTION_DATEANDTIME_1 = Pattern.compile("^date and time$");
	public static final Pattern DATEFUNCTION_DATEANDTIME_2 = Pattern.compile("^date & time$");
	public static final Pattern DATEFUNCTION_DATEANDTIME_3 = Pattern.compile("^date time$");

	public static final Pattern DATEFUNCTION_DAY_1 = Pattern.compile("^day$");
	
	public static final Pattern DATEFUNCTION_DAY_2 = Pattern.compile("^day$");

	public static final Pattern DATEFUNCTION_WEEK = Pattern.compile("^week$");

	public static final Pattern DATEFUNCTION_WEEKANDYEAR_1 = Pattern.compile("^week and year$");
	public static final Pattern DATEFUNCTION_WEEKANDYEAR_2 = Pattern.compile("^week & year$");
	public static final Pattern DATEFUNCTION_WEEKANDYEAR_3 = Pattern.compile("^week year$");

	public static final Pattern DATEFUNCTION_MONTH = Pattern.compile("^month$");

	public static final Pattern DATEFUNCTION_MONTHANDYEAR_1 = Pattern.compile("^month and year$");
	public static final Pattern DATEFUNCTION_MONTHANDYEAR_2 = Pattern.compile("^month & year$");
	public static final Pattern DATEFUNCTION_MONTHANDYEAR_3 = Pattern.compile("^month year$");

	/**
	 * "^quarter" has no $, so it also accepts "quarterly", "quarter year" and "quarter and year".
	 * It precedes the QUARTERANDYEAR patterns in DATE_FUNCTION_TYPE2_PATTERNS.
	 */
	public static final Pattern DATEFUNCTION_QUARTER = Pattern.compile("^quarter");

	public static final Pattern DATEFUNCTION_QUARTERANDYEAR_1 = Pattern.compile("^quarter and year$");
	public static final Pattern DATEFUNCTION_QUARTERANDYEAR_2 = Pattern.compile("^quarter & year$");
	public static final Pattern DATEFUNCTION_QUARTERANDYEAR_3 = Pattern.compile("^quarter year$");

	public static final Pattern DATEFUNCTION_YEAR = Pattern.compile("^year$");
	/********** Pattern Constants for Structure Entities End **********/

	/********** Collections of Pattern for checking condition with contents **********/
	public static final Pattern[] MEASURE_FUNCTION_PATTERNS = {MEASUREFUNCTION_TOTAL_1, MEASUREFUNCTION_TOTAL_2, MEASUREFUNCTION_SUM_1, MEASUREFUNCTION_MAXIMUM_1, MEASUREFUNCTION_MAXIMUM_2, MEASUREFUNCTION_MINIMUM_1, MEASUREFUNCTION_MINIMUM_2, MEASUREFUNCTION_AVERAGE_1, MEASUREFUNCTION_AVERAGE_2, MEASUREFUNCTION_STANDARDVARIANCE_1, MEASUREFUNCTION_STANDARDVARIANCE_2, MEASUREFUNCTION_COUNT_1, MEASUREFUNCTION_COUNT_2, MEASUREFUNCTION_NUMBER_1, MEASUREFUNCTION_NUMBER_2, MEASUREFUNCTION_NUMBER_3, MEASUREFUNCTION_DISTINCTCOUNT_1, MEASUREFUNCTION_DISTINCTCOUNT_2, MEASUREFUNCTION_MEDIAN_1, MEASUREFUNCTION_MODE_1, MEASUREFUNCTION_MODE_2, MEASUREFUNCTION_MODE_3};
	/**
	 * Only the four generic dimension functions. Each needs the whole phrase, so a hit here is
	 * unambiguous within the array.
	 */
	public static final Pattern[] DIMENSION_FUNCTION_PATTERNS = {DIMENSIONFUNCTION_ACUTAL_1, DIMENSIONFUNCTION_RANGE_1, DIMENSIONFUNCTION_DIMENSION_1, DIMENSIONFUNCTION_MEASURE_1};
	/**
	 * Six whole-phrase "-ly" patterns, one per unit from hour to year.
	 */
	public static final Pattern[] DATE_FUNCTION_PATTERNS = {DATEFUNCTION_HOURLY, DATEFUNCTION_DAILY, DATEFUNCTION_WEEKLY, DATEFUNCTION_MONTHLY, DATEFUNCTION_QUARTERLY, DATEFUNCTION_YEARLY};
	/**
	 * Twenty-three entries mixing whole-phrase and prefix-only patterns. DATEFUNCTION_DATE_1 and
	 * DATEFUNCTION_QUARTER carry no $, so position in this array matters wherever the first hit
	 * decides.
	 */
	public static final Pattern[] DATE_FUNCTION_TYPE2_PATTERNS = {DATEFUNCTION_HOUR_1, DATEFUNCTION_HOUR_2, DATEFUNCTION_HOUR_3, DATEFUNCTION_HOUR_4, DATEFUNCTION_DATE_1, DATEFUNCTION_DATEANDTIME_1, DATEFUNCTION_DATEANDTIME_2, DATEFUNCTION_DATEANDTIME_3, DATEFUNCTION_DAY_1, DATEFUNCTION_DAY_2, DATEFUNCTION_WEEK, DATEFUNCTION_WEEKANDYEAR_1, DATEFUNCTION_WEEKANDYEAR_2, DATEFUNCTION_WEEKANDYEAR_3, DATEFUNCTION_MONTH, DATEFUNCTION_MONTHANDYEAR_1, DATEFUNCTION_MONTHANDYEAR_2, DATEFUNCTION_MONTHANDYEAR_3, DATEFUNCTION_QUARTER, DATEFUNCTION_QUARTERANDYEAR_1, DATEFUNCTION_QUARTERANDYEAR_2, DATEFUNCTION_QUARTERANDYEAR_3, DATEFUNCTION_YEAR};

	/**
	 * Text columns take only counting forms: count, number, "no", "no." and "ct", plus the two
	 * distinct counts.
	 */
	public static final Pattern[] TEXT_COLUMN_MEASURE_FUNCTIONS = {MEASUREFUNCTION_COUNT_1, MEASUREFUNCTION_NUMBER_1,  MEASUREFUNCTION_NUMBER_2, MEASUREFUNCTION_NUMBER_3, MEASUREFUNCTION_COUNT_2, MEASUREFUNCTION_DISTINCTCOUNT_1, MEASUREFUNCTION_DISTINCTCOUNT_2};

	/**
	 * Together with TEXT_COLUMN_MEASURE_FUNCTIONS this covers MEASURE_FUNCTION_PATTERNS exactly:
	 * 15 + 7 = 22 entries, in a different order.
	 */
	public static final Pattern[] NUMERIC_COLUMN_MEASURE_FUNCTIONS = {MEASUREFUNCTION_TOTAL_1, MEASUREFUNCTION_TOTAL_2, MEASUREFUNCTION_SUM_1, MEASUREFUNCTION_MAXIMUM_1, MEASUREFUNCTION_MAXIMUM_2, MEASUREFUNCTION_MINIMUM_1, MEASUREFUNCTION_MINIMUM_2, MEASUREFUNCTION_AVERAGE_1, MEASUREFUNCTION_AVERAGE_2, MEASUREFUNCTION_STANDARDVARIANCE_1, MEASUREFUNCTION_STANDARDVARIANCE_2, MEASUREFUNCTION_MEDIAN_1, MEASUREFUNCTION_MODE_1, MEASUREFUNCTION_MODE_2, MEASUREFUNCTION_MODE_3};

	/**
	 * "tot" is contained in "total", so under find TOTAL_1 adds nothing to TOTAL_2.
	 */
	public static final Pattern[] TOTAL_FUNCTION_PATTERNS = {MEASUREFUNCTION_TOTAL_1, MEASUREFUNCTION_TOTAL_2};

	/**
	 * Eight patterns: total, maximum, minimum and average forms, without sum, count or median. All
	 * eight are unanchored.
	 */
	public static final Pattern[] MEASUREFUNCTION_TYPE1_PATTERNS = {MEASUREFUNCTION_TOTAL_1, MEASUREFUNCTION_TOTAL_2, MEASUREFUNCTION_MAXIMUM_1, MEASUREFUNCTION_MAXIMUM_2, MEASUREFUNCTION_MINIMUM_1, MEASUREFUNCTION_MINIMUM_2, MEASUREFUNCTION_AVERAGE_1, MEASUREFUNCTION_AVERAGE_2};
	/********** Collections of Pattern for checking condition with contents **********/

	/********** Pattern Constants for Sort Entities Begin **********/

	public static final String SORTTYPE_ASCENDING = "ascending";
	/**
	 * Direction keys. The sub-sort labels below are independent of direction.
	 */
	public static final String SORTTYPE_DESCENDING = "descending";
	
	/**
	 * Sub-sort labels group phrasings by family. Type 1 covers ascending/descending words, type 2
	 * increasing/decreasing, and type 3 the alphabetical (a-z) and (z-a) forms.
	 */
	public static final String SUB_SORTTYPE1 = "subSortType1";
	public static final String SUB_SORTTYPE2 = "subSortType2";
	public static final String SUB_SORTTYPE3 = "subSortType3";

	/**
	 * "^asc.*" (PATTERN_2) already accepts every phrase PATTERN_1 does, since "ascending" starts
	 * with "asc". The trailing ".*" lets Matcher.matches accept further words, as in "ascending
	 * order". Under find, the leading ^ alone pins the start.
	 */
	public static final Pattern ASCENDINGSORT_PATTERN_1 = Pattern.compile("^ascending.*");
	public static final Pattern ASCENDINGSORT_PATTERN_2 = Pattern.compile("^asc.*");
	public static final Pattern ASCENDINGSORT_PATTERN_3 = Pattern.compile("^increasing.*");
	/**
	 * "^inc.*" covers "increasing" and any phrase starting with "inc", such as "include" or
	 * "income".
	 */
	public static final Pattern ASCENDINGSORT_PATTERN_4 = Pattern.compile("^inc.*");
	/**
	 * Parentheses are escaped, so "(a-z)" is literal text. PATTERN_5 needs a space before "(",
	 * PATTERN_7 has none, and both need the whole phrase.
	 */
	public static final Pattern ASCENDINGSORT_PATTERN_5 = Pattern.compile("^alphabetical order \\(a-z\\)$");
	public static final Pattern ASCENDINGSORT_PATTERN_6 = Pattern.compile("^\\(a-z\\)$");
	public static final Pattern ASCENDINGSORT_PATTERN_7 = Pattern.compile("^alphabetical order\\(a-z\\)$");
	/**
	 * "new last" and "old first" count as ascending phrases. They belong to no sub-sort family
	 * below.
	 */
	public static final Pattern ASCENDINGSORT_PATTERN_8 = Pattern.compile("^new last$");
	public static final Pattern ASCENDINGSORT_PATTERN_9 = Pattern.compile("^old first$");

	public static final Pattern DESCENDINGSORT_PATTERN_1 = Pattern.compile("^descending.*");
	/**
	 * "^dsc.*" does not match "descending", which only PATTERN_1 covers.
	 */
	public static final Pattern DESCENDINGSORT_PATTERN_2 = Pattern.compile("^dsc.*");
	/**
	 * "^decreasing.*" is the descending twin of "^increasing.*", with the same trailing wildcard.
	 */
	public static final Pattern DESCENDINGSORT_PATTERN_3 = Pattern.compile("^decreasing.*");
	public static final Pattern DESCENDINGSORT_PATTERN_4 = Pattern.compile("^alphabetical order \\(z-a\\)$");
	/**
	 * "reverse alphabetical order" has no "(z-a)" and is matched only as the whole phrase.
	 */
	public static final Pattern DESCENDINGSORT_PATTERN_5 = Pattern.compile("^reverse alphabetical order$");
	public static final Pattern DESCENDINGSORT_PATTERN_6 = Pattern.compile("^\\(z-a\\)$");
	public static final Pattern DESCENDINGSORT_PATTERN_7 = Pattern.compile("^alphabetical order\\(z-a\\)$");
	/**
	 * "new first" and "old last" are the descending mirror of ascending patterns 8 and 9.
	 */
	public static final Pattern DESCENDINGSORT_PATTERN_8 = Pattern.compile("^new first$");
	public static final Pattern DESCENDINGSORT_PATTERN_9 = Pattern.compile("^old last$");
	
	/**
	 * Sub-sort patterns are aliases: the same Pattern objects as the direction patterns. One hit
	 * gives both a direction and a sub-sort family. For example, "alphabetical order (z-a)" hits
	 * DESCENDINGSORT_PATTERN_4 and, through the same object, SUB_SORTTYPE3_PATTERN_4.
	 */
	public static final Pattern SUB_SORTTYPE1_PATTERN_1 = ASCENDINGSORT_PATTERN_1;
	public static final Pattern SUB_SORTTYPE1_PATTERN_2 = ASCENDINGSORT_PATTERN_2;
	public static final Pattern SUB_SORTTYPE1_PATTERN_3 = DESCENDINGSORT_PATTERN_1;
	public static final Pattern SUB_SORTTYPE1_PATTERN_4 = DESCENDINGSORT_PATTERN_2;
	
	/**
	 * Family 2 has "increasing", "inc" and "decreasing". "^inc.*" already accepts every
	 * "increasing" phrase.
	 */
	public static final Pattern SUB_SORTTYPE2_PATTERN_1 = ASCENDINGSORT_PATTERN_3;
	public static final Pattern SUB_SORTTYPE2_PATTERN_2 = ASCENDINGSORT_PATTERN_4;
	public static final Pattern SUB_SORTTYPE2_PATTERN_3 = DESCENDINGSORT_PATTERN_3;

	/**
	 * Family 3 holds the three (a-z) and four (z-a) alphabetical forms, seven in all.
	 */
	public static final Pattern SUB_SORTTYPE3_PATTERN_1 = ASCENDINGSORT_PATTERN_5;
	public static final Pattern SUB_SORTTYPE3_PATTERN_2 = ASCENDINGSORT_PATTERN_6;
	public static final Pattern SUB_SORTTYPE3_PATTERN_3 = ASCENDINGSORT_PATTERN_7;
	public static final Pattern SUB_SORTTYPE3_PATTERN_4 = DESCENDINGSORT_PATTERN_4;
	public static final Pattern SUB_SORTTYPE3_PATTERN_5 = DESCENDINGSORT_PATTERN_5;
	public static final Pattern SUB_SORTTYPE3_PATTERN_6 = DESCENDINGSORT_PATTERN_6;
	public static final Pattern SUB_SORTTYPE3_PATTERN_7 = DESCENDINGSORT_PATTERN_7;
	/********** Pattern Constants for Sort Entities End **********/

	/********** Collections of Pattern for checking condition with catagories **********/
	public static final Pattern[] ASCENDINGSORT_PATTERNS = {ASCENDINGSORT_PATTERN_1, ASCENDINGSORT_PATTERN_2, ASCENDINGSORT_PATTERN_3, ASCENDINGSORT_PATTERN_4, ASCENDINGSORT_PATTERN_5, ASCENDINGSORT_PATTERN_6, ASCENDINGSORT_PATTERN_7, ASCENDINGSORT_PATTERN_8, ASCENDINGSORT_PATTERN_9};
	/**
	 * Nine descending patterns against nine ascending. No phrase can hit both arrays, because each
	 * ascending pattern starts with a word or bracket text that no descending pattern accepts.
	 */
	public static final Pattern[] DESCENDINGSORT_PATTERNS = {DESCENDINGSORT_PATTERN_1, DESCENDINGSORT_PATTERN_2, DESCENDINGSORT_PATTERN_3, DESCENDINGSORT_PATTERN_4, DESCENDINGSORT_PATTERN_5, DESCENDINGSORT_PATTERN_6, DESCENDINGSORT_PATTERN_7, DESCENDINGSORT_PATTERN_8, DESCENDINGSORT_PATTERN_9};
	/********** Collections of Pattern for checking condition with catagories **********/

	/********** Collections of Pattern with respect to subsort begin **********/
	public static final Pattern[] SUB_SORTTYPE1_PATTERNS = {SUB_SORTTYPE1_PATTERN_1, SUB_SORTTYPE1_PATTERN_2, SUB_SORTTYPE1_PATTERN_3, SUB_SORTTYPE1_PATTERN_4};
	public static final Pattern[] SUB_SORTTYPE2_PATTERNS = {SUB_SORTTYPE2_PATTERN_1, SUB_SORTTYPE2_PATTERN_2, SUB_SORTTYPE2_PATTERN_3};
	/**
	 * The families hold 4, 3 and 7 patterns. Ascending and descending patterns 8 and 9 appear in
	 * none of them, so "new first" gives a direction with no sub-sort family.
	 */
	public static final Pattern[] SUB_SORTTYPE3_PATTERNS = {SUB_SORTTYPE3_PATTERN_1, SUB_SORTTYPE3_PATTERN_2, SUB_SORTTYPE3_PATTERN_3, SUB_SORTTYPE3_PATTERN_4, SUB_SORTTYPE3_PATTERN_5, SUB_SORTTYPE3_PATTERN_6, SUB_SORTTYPE3_PATTERN_7};
}
