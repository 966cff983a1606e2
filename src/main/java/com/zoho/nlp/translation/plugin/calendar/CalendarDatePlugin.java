package com.zoho.nlp.translation.plugin.calendar;

import com.zoho.nlp.translation.plugin.reports.SearchPlugin;

/**
 * Calendar plugin: a date criteria becomes the time ranges of the calendar's events, as the
 * search range queries in the user's time zone.
 */
public class CalendarDatePlugin extends SearchPlugin {
}
