package com.zoho.nlp.translation.plugin.reports;

import java.util.regex.Pattern;

public class ReportsPluginConstants {

	public static final Pattern NORMAL_PATTERN_1 = Pattern.compile("normal");
	public static final Pattern NORMAL_PATTERN_2 = Pattern.compile("norm.");
	public static final Pattern NORMAL_PATTERN_3 = Pattern.compile("norm .");

	public static final Pattern RUNNING_TOTAL_PATTERN_1 = Pattern.compile("running total");
	public static final Pattern RUNNING_TOTAL_PATTERN_2 = Pattern.compile("running tot.");
	public static final Pattern RUNNING_TOTAL_PATTERN_3 = Pattern.compile("running tot .");
	public static final Pattern RUNNING_TOTAL_PATTERN_4 = Pattern.compile("running tot");
	public static final Pattern RUNNING_TOTAL_PATTERN_5 = Pattern.compile("running sum");  
	public static final Pattern RUNNING_TOTAL_PATTERN_6 = Pattern.compile("cumulative total");
	public static final Pattern RUNNING_TOTAL_PATTERN_7 = Pattern.compile("cumulative sum"); 
	public static final Pattern RUNNING_TOTAL_PATTERN_8 = Pattern.compile("cum. total");
	public static final Pattern RUNNING_TOTAL_PATTERN_9 = Pattern.compile("cum. sum");
	public static final Pattern RUNNING_TOTAL_PATTERN_10 = Pattern.compile("cum . total");
	public static final Pattern RUNNING_TOTAL_PATTERN_11 = Pattern.compile("cum . sum");
	public static final Pattern RUNNING_TOTAL_PATTERN_12 = Pattern.compile("cumulative");

	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_19 = Pattern.compile("prev %");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_20 = Pattern.compile("percentage of prev.");  
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_21 = Pattern.compile("percent of prev.");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_22 = Pattern.compile("pct. of prev.");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_23 = Pattern.compile("pct . of prev.");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_24 = Pattern.compile("pct of prev.");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_25 = Pattern.compile("% of prev.");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_26 = Pattern.compile("% prev.");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_27 = Pattern.compile("percentage of prev .");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_28 = Pattern.compile("percent of prev .");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_29 = Pattern.compile("pct. of prev .");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_30 = Pattern.compile("pct . of prev .");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_31 = Pattern.compile("pct of prev .");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_32 = Pattern.compile("% of prev .");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_33 = Pattern.compile("% prev .");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_34 = Pattern.compile("previous value percentage");  
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_35 = Pattern.compile("previous value %");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_36 = Pattern.compile("previous value pct");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_37 = Pattern.compile("previous value pct.");
	public static final Pattern PERCENTAGE_OF_PREVIOUS_PATTERN_38 = Pattern.compile("previous value pct .");

	public static final Pattern PERCENTAGE_100_GROUP_PREVIOUS_PATTERN_1 = Pattern.compile("100% group");
	public static final Pattern PERCENTAGE_100_GROUP_PREVIOUS_PATTERN_2 = Pattern.compile("100 % group");
	public static final Pattern PERCENTAGE_100_GROUP_PREVIOUS_PATTERN_3 = Pattern.compile("group 100%");
	public static final Pattern PERCENTAGE_100_GROUP_PREVIOUS_PATTERN_4 = Pattern.compile("group 100 %");
	public static final Pattern PERCENTAGE_100_GROUP_PREVIOUS_PATTERN_5 = Pattern.compile("100 percent group");
	public static final Pattern PERCENTAGE_100_GROUP_PREVIOUS_PATTERN_6 = Pattern.compile("100 percentage group");  
	public static final Pattern PERCENTAGE_100_GROUP_PREVIOUS_PATTERN_7 = Pattern.compile("group 100 percentage");
	public static final Pattern PERCENTAGE_100_GROUP_PREVIOUS_PATTERN_8 = Pattern.compile("group 100 percent");
	
	public static final Pattern MOVING_SUM_PATTERN_1 = Pattern.compile("moving sum");
	public static final Pattern MOVING_SUM_PATTERN_2 = Pattern.compile("moving total");
	public static final Pattern MOVING_SUM_PATTERN_3 = Pattern.compile("moving tot.");
	public static final Pattern MOVING_SUM_PATTERN_4 = Pattern.compile("moving tot .");
	
	public static final Pattern MOVING_AVG_PATTERN_1 = Pattern.compile("moving average");
	public static final Pattern MOVING_AVG_PATTERN_2 = Pattern.compile("moving avg");  
	public static final Pattern MOVING_AVG_PATTERN_3 = Pattern.compile("moving avg.");
	public static final Pattern MOVING_AVG_PATTERN_4 = Pattern.compile("moving avg .");
	
	public static final Pattern MOVING_MAX_PATTERN_1 = Pattern.compile("moving maximum");
	public static final Pattern MOVING_MAX_PATTERN_2 = Pattern.compile("moving max");
	public static final Pattern MOVING_MAX_PATTERN_3 = Pattern.compile("moving max.");
	public static final Pattern MOVING_MAX_PATTERN_4 = Pattern.compile("moving max .");
	
	public static final Pattern MOVING_MIN_PATTERN_1 = Pattern.compile("moving minimum");
	public static final Pattern MOVING_MIN_PATTERN_2 = Pattern.compile("moving min");
	public static final Pattern MOVING_MIN_PATTERN_3 = Pattern.compile("moving min.");
	public static final Pattern MOVING_MIN_PATTERN_4 = Pattern.compile("moving min .");

	// year without date
	public static final Pattern ABSYEAR_PATTERN_1 = Pattern.compile("year"); 
	public static final Pattern ABSYEAR_PATTERN_3 = Pattern.compile("yearly");
	public static final Pattern ABSYEAR_PATTERN_2 = Pattern.compile("annualy");
	public static final Pattern ABSYEAR_PATTERN_4 = Pattern.compile("year over year");
	public static final Pattern ABSYEAR_PATTERN_5 = Pattern.compile("yoy"); 

    // quarterly without date 
	public static final Pattern ABSQUARTERLY_PATTERN_1 = Pattern.compile("quarter");
	public static final Pattern ABSQUARTERLY_PATTERN_2 = Pattern.compile("quat");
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
    public static final Pattern ABSMONTH_PATTERN_2 = Pattern.compile("monthly");
    public static final Pattern ABSMONTH_PATTERN_3 = Pattern.compile("mnth");  
    public static final Pattern ABSMONTH_PATTERN_4 = Pattern.compile("absmonth"); 
    public static final Pattern ABSMONTH_PATTERN_5 = Pattern.compile("abs month"); 
    public static final Pattern ABSMONTH_PATTERN_6 = Pattern.compile("month and year");
    public static final Pattern ABSMONTH_PATTERN_7 = Pattern.compile("month year");
    public static final Pattern ABSMONTH_PATTERN_8 = Pattern.compile("month & year");
    public static final Pattern ABSMONTH_PATTERN_9 = Pattern.compile("month over month");
    public static final Pattern ABSMONTH_PATTERN_10 = Pattern.compile("mom"); 

	// week
	public static final Pattern ABSWEEK_PATTERN_1 = Pattern.compile("week");
	public static final Pattern ABSWEEK_PATTERN_2 = Pattern.compile("weekly");
	public static final Pattern ABSWEEK_PATTERN_3 = Pattern.compile("abs week");
	public static final Pattern ABSWEEK_PATTERN_4 = Pattern.compile("absweek");
	public static final Pattern ABSWEEK_PATTERN_5 = Pattern.compile("week and year");
	public static final Pattern ABSWEEK_PATTERN_6 = Pattern.compile("week year");
	public static final Pattern ABSWEEK_PATTERN_7 = Pattern.compile("week & year"); 
	public static final Pattern ABSWEEK_PATTERN_8 = Pattern.compile("week over week");
	public static final Pattern ABSWEEK_PATTERN_9 = Pattern.compile("wow");

	// day
	public static final Pattern ABSDAY_PATTERN_1 = Pattern.compile("day"); 
	public static final Pattern ABSDAY_PATTERN_2 = Pattern.compile("daily");
	public static final Pattern ABSDAY_PATTERN_3 = Pattern.compile("abs day");
	public static final Pattern ABSDAY_PATTERN_4 = Pattern.compile("absday");
	public static final Pattern ABSDAY_PATTERN_5 = Pattern.compile("date");
	public static final Pattern ABSDAY_PATTERN_6 = Pattern.compile("day over day"); 
	public static final Pattern ABSDAY_PATTERN_7 = Pattern.compile("dod"); 

	public static final Pattern DATETIME_PATTERN_1 = Pattern.compile("date and time"); 
	public static final Pattern DATETIME_PATTERN_2 = Pattern.compile("date & time");
	public static final Pattern DATETIME_PATTERN_3 = Pattern.compile("datetime");
	public static final Pattern DATETIME_PATTERN_4 = Pattern.compile("date time");
	public static final Pattern DATETIME_PATTERN_5 = Pattern.compile("exact time");

	//seasonal quarter
	public static final Pattern SEASONALQUARTER_PATTERN_1 = Pattern.compile("seasonal quarter");	
	public static final Pattern SEASONALQUARTER_PATTERN_2 = Pattern.compile("seasonal quat");  
    
	public static final Pattern SEASONAL_MONTH_PATTERN_1 = Pattern.compile("seasonal month");	
	//week

	public static final Pattern SEASONALWEEK_PATTERN_1 = Pattern.compile("seasonal week"); 

	//weekday
	public static final Pattern SEASONALWEEKDAY_PATTERN_1 = Pattern.compile("week day");
	public static final Pattern SEASONALWEEKDAY_PATTERN_2 = Pattern.compile("weekday"); 

	//semi-seasonal-date
	public static final Pattern SEASONAL_DAY_PATTERN_1 = Pattern.compile("seasonal day");
	public static final Pattern SEASONAL_DAY_PATTERN_2 = Pattern.compile("day of month");

	// semi-seasonal-time
	public static final Pattern ABSHOURLY_PATTERN_1 = Pattern.compile("hour"); 
	public static final Pattern ABSHOURLY_PATTERN_2 = Pattern.compile("hourly");
	public static final Pattern ABSHOURLY_PATTERN_3 = Pattern.compile("hour of day");
	public static final Pattern ABSMINUTE_PATTERN_1 = Pattern.compile("minute"); 
	public static final Pattern ABSMINUTE_PATTERN_2 = Pattern.compile("minutes");
	public static final Pattern ABSMINUTE_PATTERN_3 = Pattern.compile("min"); 
	public static final Pattern ABSMINUTE_PATTERN_4 = Pattern.compile("min ."); 
	public static final Pattern ABSMINUTE_PATTERN_5 = Pattern.compile("min."); 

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
	
}
