/*
 * Static helpers that read the JVM's default-zone Calendar clock. They build year-month-day
 * strings, report the current hour, and test the current hour, day or day of week against values
 * the caller passes in. No state is kept between calls, and each method takes its own fresh
 * Calendar.getInstance() reading.
 */
package com.zoho.columnardb.controller.util;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class DateUtil
{
    public static String getCurrentDate()
    {
        String currentDate = "";

        Calendar c = Calendar.getInstance();

        int year = c.get(Calendar.YEAR);

        int month = c.get(Calendar.MONTH);

        int day   = c.get(Calendar.DATE);

        // Calendar.MONTH counts from 0 and no part is zero-padded, so the fifth of March comes out
        // as the year followed by -2-5.
        currentDate = currentDate +year + "-" + month + "-" + day;

        return currentDate;
    }

    public static Object[] getCurrentTime()
    {
        Object [] currentTimeObject = null;
        
        Calendar c = Calendar.getInstance();

        int year = c.get(Calendar.YEAR);

        int month = c.get(Calendar.MONTH);

        int day   = c.get(Calendar.DATE);

        int hour = c.get(Calendar.HOUR_OF_DAY);
        
        String currentDate = "";
        
        currentDate = currentDate +year + "-" + month + "-" + day;
        
        // Element 0 is the same date string getCurrentDate builds, and element 1 is an Integer
        // hour from 0 to 23. Both come from one Calendar reading, so they cannot fall on opposite
        // sides of midnight.
        currentTimeObject = new Object[] {currentDate ,hour};
        return currentTimeObject;
    }
    
    public static boolean isCurrentTimeWithinUserActiveTime(String userActiveHourString)
    {
        boolean isWithinUserActiveTime = false;
        
        // An empty string returns false without reading the clock.
        if(!userActiveHourString.equals("") && userActiveHourString.length() > 0)
        {
            
            Calendar c = Calendar.getInstance();

            // The hour becomes text with no padding, so nine o'clock is compared as "9", not "09".
            String currentHour = c.get(Calendar.HOUR_OF_DAY)+"";

            String userActiveHoursArray[] = userActiveHourString.split(",");

            if(userActiveHoursArray != null)
            {
                List<String> userActiveHoursList = Arrays.asList(userActiveHoursArray);

                // Each comma-separated entry must equal the hour string exactly. With "9,10,11",
                // any time from 10:00 to 10:59 returns true, but entries with spaces such as " 10"
                // or padding such as "09" never match.
                if(userActiveHoursList != null && userActiveHoursList.contains(currentHour)){
                    isWithinUserActiveTime = true;
                }
            }
        }
        
        return isWithinUserActiveTime;
        
    }
    
    public static boolean isNextDay(Long lastSyncTimeInMillis)
    {
        boolean isNextDay = false;
        
        // A zero timestamp means no recorded sync and yields false.
        if(lastSyncTimeInMillis != 0L){
            
            Calendar currentTimeCalendar = Calendar.getInstance();
            
            Calendar lastSyncTimeCalendar = Calendar.getInstance();
            
            lastSyncTimeCalendar.setTimeInMillis(lastSyncTimeInMillis);
            
            // Calendar.add rolls over months and years, so a last sync on the final day of a year
            // becomes day 1, which matches a current day of year of 1.
            lastSyncTimeCalendar.add(Calendar.DATE, 1);
            int nextDayOfYear = lastSyncTimeCalendar.get(Calendar.DAY_OF_YEAR);
            
            int currentDayOfYear = currentTimeCalendar.get(Calendar.DAY_OF_YEAR);
            
            // Only DAY_OF_YEAR values are compared and the time of day is ignored, so any moment
            // on the following calendar day counts.
            if(nextDayOfYear == currentDayOfYear){
                
                isNextDay = true;
            }
        }
        
        return isNextDay;
    }
    
    public static String getDate(Long lastSyncTimeInMillis)
    {
        String date = "";

        // Zero returns the empty string; otherwise the format matches getCurrentDate, with the
        // month counted from 0.
        if(lastSyncTimeInMillis != 0L){
            Calendar c = Calendar.getInstance();
            
            c.setTimeInMillis(lastSyncTimeInMillis);

            int year = c.get(Calendar.YEAR);

            int month = c.get(Calendar.MONTH);

            int day   = c.get(Calendar.DATE);

            date = date +year + "-" + month + "-" + day;
        }
        
        return date;
    }

    public static boolean isThisConfiguredDayForUserActiveHourAutomation(int configuredDayOfWeek) {

        boolean isThisConfiguredDay = false;

        Calendar currentTimeCalendar = Calendar.getInstance(); 

        // DAY_OF_WEEK runs from Calendar.SUNDAY (1) to Calendar.SATURDAY (7), so callers must pass
        // a value on that scale.
        int currentDayOfWeek = currentTimeCalendar.get(Calendar.DAY_OF_WEEK); 

        if(currentDayOfWeek == configuredDayOfWeek) {
            isThisConfiguredDay = true;
        }

        return isThisConfiguredDay;
    }
}
