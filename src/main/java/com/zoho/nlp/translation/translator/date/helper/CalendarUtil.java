package com.zoho.nlp.translation.translator.date.helper;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Month lengths for the date translators; months are numbered 1 to 12.
 */
public class CalendarUtil {

    public static int getFirstDayOfMonth() {
        return 1;
    }

    public static int getLastDayOfMonth(int month, int year) {
        // The month goes in as month − 1 because Calendar counts months from 0. February gives 29
        // in 2024 and 28 in 2023.
        return new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
