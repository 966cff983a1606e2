package com.zoho.nlp.translation.plugin.reports;

import java.util.regex.Pattern;

public class ReportsPluginConstants {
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
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_30  = Pattern.compile("%");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_31  = Pattern.compile("% of total");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_32  = Pattern.compile("percentage");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_33  = Pattern.compile("percent");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_34 = Pattern.compile("pct.");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_35 = Pattern.compile("pct .");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_36 = Pattern.compile("contribution");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_37 = Pattern.compile("contribution of total");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_38 = Pattern.compile("total contribution");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_39 = Pattern.compile("distribution");
  public static final Pattern PERCENTAGE_OF_TOTAL_PATTERN_40 = Pattern.compile("total distribution");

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

  public static final Pattern[] DIFFERENCE_PATTERNS = {
    ReportsPluginConstants.DIFFERENCE_PATTERN_1,
    ReportsPluginConstants.DIFFERENCE_PATTERN_2,
    ReportsPluginConstants.DIFFERENCE_PATTERN_3,
    ReportsPluginConstants.DIFFERENCE_PATTERN_4,
    ReportsPluginConstants.DIFFERENCE_PATTERN_5
  };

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

  public static final Pattern[] MOVING_SUM_PATTERNS = {
    ReportsPluginConstants.MOVING_SUM_PATTERN_1,
    ReportsPluginConstants.MOVING_SUM_PATTERN_2,
    ReportsPluginConstants.MOVING_SUM_PATTERN_3,
    ReportsPluginConstants.MOVING_SUM_PATTERN_4
  };
  
  public static final Pattern[] MOVING_AVG_PATTERNS = {
    ReportsPluginConstants.MOVING_AVG_PATTERN_1,
    ReportsPluginConstants.MOVING_AVG_PATTERN_2,
    ReportsPluginConstants.MOVING_AVG_PATTERN_3,
    ReportsPluginConstants.MOVING_AVG_PATTERN_4
  };
  
  public static final Pattern[] MOVING_MAX_PATTERNS = {
    ReportsPluginConstants.MOVING_MAX_PATTERN_1,
    ReportsPluginConstants.MOVING_MAX_PATTERN_2,
    ReportsPluginConstants.MOVING_MAX_PATTERN_3,
    ReportsPluginConstants.MOVING_MAX_PATTERN_4
  };
  
  public static final Pattern[] MOVING_MIN_PATTERNS = {
    ReportsPluginConstants.MOVING_MIN_PATTERN_1,
    ReportsPluginConstants.MOVING_MIN_PATTERN_2,
    ReportsPluginConstants.MOVING_MIN_PATTERN_3,
    ReportsPluginConstants.MOVING_MIN_PATTERN_4
  };
  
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
  
  public static final String DATEFUNCTION_ACTUAL_YEAR		= "year";
  public static final String DATEFUNCTION_ACTUAL_QUARTER  = "absquarter";
  public static final String DATEFUNCTION_ACTUAL_MONTH  	= "absmonth";
  public static final String DATEFUNCTION_ACTUAL_WEEK		= "absweek";
  public static final String DATEFUNCTION_ACTUAL_FULLDATE	= "fulldate";
}
