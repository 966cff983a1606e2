package com.zoho.nlp.translation.translator.date.util;

import java.util.Calendar;

/**
 * Quarter helpers for calendar dates.
 */
public class QuarterUtil {

    /**
     * Quarter of the year the date falls in, 1 to 4 (January to March is 1).
     */
    public static int getSeasonalQuarterNo(Calendar calendar) {
        // Months are 0-based: August (7) gives 7 / 3 + 1 = 3.
        return calendar.get(Calendar.MONTH) / 3 + 1;
    }
}
