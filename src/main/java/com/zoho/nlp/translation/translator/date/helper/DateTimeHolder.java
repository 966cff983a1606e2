package com.zoho.nlp.translation.translator.date.helper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The parts of a translated date (second, minute, hour, day, month, year): the start of the date
 * or range, and its end when it is a range. Each part keeps every value given for it, e.g. the
 * years of "march 2019 and 2020".
 */
public class DateTimeHolder {

    private final HashMap<String, ArrayList<Integer>> startHashMap = new HashMap<String, ArrayList<Integer>>();
    private final HashMap<String, ArrayList<Integer>> endHashMap = new HashMap<String, ArrayList<Integer>>();

    /**
     * These are the live maps, so changes made through them reach this holder.
     */
    public HashMap<String, ArrayList<Integer>> getFullStartHashMap() {
        return startHashMap;
    }

    public HashMap<String, ArrayList<Integer>> getFullEndHashMap() {
        return endHashMap;
    }

    public void setStartDate(String type, Integer value) {
        add(startHashMap, type, value);
    }

    public void setEndDate(String type, Integer value) {
        add(endHashMap, type, value);
    }

    /**
     * A copied holder shares its lists with the holder it was copied from, so a value is added to
     * a new list rather than to the shared one.
     */
    private static void add(HashMap<String, ArrayList<Integer>> map, String type, Integer value) {
        ArrayList<Integer> values = map.get(type) == null ? new ArrayList<Integer>() : new ArrayList<Integer>(map.get(type));
        // A repeated value is kept once, and values keep the order they were given.
        if (!values.contains(value)) {
            values.add(value);
        }
        // The map is always pointed at the new list, even when no value was added.
        map.put(type, values);
    }

    @Override
    public String toString() {
        return "start=" + startHashMap + " end=" + endHashMap;
    }
}
