/*
 * Checks sample column values against data types for ScalarIdentifierEngine in two ways:
 * validateColumnInfo keeps the keyword-based predictions whose sample values fit and marks them
 * validated, and the package-level is* checks serve as the type tests of the engine's
 * content-based classification. Most tests trim each value and match it against a precompiled
 * pattern. Dates go to DateFormatMatcher and DateFormatMatcherUtil, and geographic names go to the
 * finder from GeoColumnFinderUtil. The separators, currencyInfoTemp and date format arguments are
 * caller-owned outputs that the checks fill in place.
 */
package com.zoho.nlp.scalarIdentifier;

import com.zoho.nlp.scalarIdentifier.data.date.DateFormatMatcher;
import com.zoho.nlp.scalarIdentifier.data.date.DateFormatMatcherUtil;
import com.zoho.nlp.scalarIdentifier.data.geo.GeoColumnFinderInterface;
import com.zoho.nlp.scalarIdentifier.data.geo.GeoColumnFinderUtil;
import com.zoho.nlp.scalarIdentifier.datamodel.Datatype;
import com.zoho.nlp.scalarIdentifier.datamodel.PredictedScalarInfo;
import com.zoho.nlp.scalarIdentifier.geo.datamodel.GeoType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains checks that validate the scalar nature of columns.
 */
public class ColumnInfoValidator {

    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(ColumnInfoValidator.class.getName());

    /**
     * Empty sample data skips validation and returns the predictions unchanged and unmarked.
     * Otherwise only the predictions that pass isValid are kept, marked and returned in their
     * original order. sampleData must not be null, because its length is read first.
     */
    static List<PredictedScalarInfo> validateColumnInfo(List<PredictedScalarInfo> scalarInfos, String[] sampleData) {

        if (sampleData.length > 0) {
            List<PredictedScalarInfo> validColumnInfo = new ArrayList<>();
            for (PredictedScalarInfo scalarInfo : scalarInfos) {
                if (isValid(scalarInfo, sampleData)) {
                    scalarInfo.markAsValidated();
                    validColumnInfo.add(scalarInfo);
                }
            }
            return validColumnInfo;
        } else {
            return scalarInfos;
        }
    }

    /**
     * There is no empty-sample shortcut here. With no values, a DATE prediction fails because
     * isDate finds no format, so null is returned.
     */
    static PredictedScalarInfo validateColumnInfo(PredictedScalarInfo scalarInfo, String[] sampleData) {

        if (isValid(scalarInfo, sampleData)) {
            scalarInfo.markAsValidated();
            return scalarInfo;
        } else {
            return null;
        }
    }

    private static boolean isValid(PredictedScalarInfo scalarInfo, String[] sampleData) {

        Datatype dataType = scalarInfo.getDatatype();
        switch (dataType) {
            case DATE:
                Set<String> dateFormat = new HashSet<>();
                return isDate(sampleData, dateFormat);
            case GEO:
            case CONTINENT:
            case COUNTRY:
            case STATE_PROVINCE:
            case COUNTY:
            case CITY_TOWN:
                 return isGeo(sampleData,0);
            default:
                return true;
        }
    }

    /**
     * A non-null GeoType from the finder means the values were recognised. With no finder loaded,
     * the result is false after an INFO log.
     */
    static boolean isGeo(String[] sampleData,Integer GeoColRoleDet) {
        GeoColumnFinderInterface geoColumnFinder = GeoColumnFinderUtil.getGeoColumnFinderImpl();
        if (geoColumnFinder != null) {
            GeoType geoType = geoColumnFinder.getGeoType(sampleData);
            if (geoType != null) {
                GeoColRoleDet = geoType.getDictType();
                return true;
            }

        } else {
            LOGGER.log(Level.INFO, "GeocolumnFinder implementation not loaded");
        }
        return false;
    }

    /**
     * Formats come from the first value for which DateFormatMatcher identifies any, and every
     * later value must match one of them, so one non-matching value returns false at once. No
     * values, no format ever found, or any exception (which is logged) gives false.
     */
    static boolean isDate(String[] sampleData, Set<String> dateFormat) {
        try {
            for (int i = 0; i < sampleData.length; i++) {
                if (dateFormat == null || dateFormat.size() == 0) {
                    if(dateFormat == null)
                    {
                        dateFormat = new HashSet<>();
                    }
                    dateFormat.addAll(DateFormatMatcher.identifyFormat(sampleData[i]));
                } else if (!DateFormatMatcherUtil.isDate(sampleData[i], dateFormat)) {
                    return false;
                }
            }
            if(dateFormat == null || dateFormat.size()==0)
                return false;
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error while checking if sample value is a date"+e.getMessage());
        }
        return false;
    }
        
     static boolean isDate(String dateVal, String dateFormat) {
         Set<String> dateFormatSet = new HashSet<>();
         dateFormatSet.add(dateFormat);
        return DateFormatMatcherUtil.isDate(dateVal, dateFormatSet);
    }

    /**
     * One failing value makes the result false. MULTI_LINE works the other way round: one value
     * with a line feed or carriage return is enough, so {"a", "b\nc"} is true. Without such a
     * value the result is false, unless the array is empty, which passes every datatype.
     */
    static boolean isType(Datatype datatype, String[] data, char[] separators) {
        String datum;
        for (int i = 0; i < data.length; i++) {
            datum = data[i];
            if ((datatype == Datatype.NUMBER && !isNumber(datum, separators))
                    || (datatype == Datatype.POSITIVE_NUMBER && !isPositive(datum, separators))
                    || (datatype == Datatype.DECIMAL_NUMBER && !isDecimal(datum, separators))
                    || (datatype == Datatype.EMAIL && !isEmail(datum))
                    || (datatype == Datatype.URL && !isUrl(datum))
                    || (datatype == Datatype.BOOLEAN && !isBoolean(datum))
                    || (datatype == Datatype.PERCENT && !isPercent(datum, separators))
                    || (datatype == Datatype.PHONE && !isPhone(datum, separators))
                    ) {
                return false;
            } else if (datatype == Datatype.MULTI_LINE && (datum.indexOf('\n') >= 0 || datum.indexOf('\r') >= 0)) {
                return true;
            }
        }
        return datatype != Datatype.MULTI_LINE || data.length == 0;
    }

    /**
     * Matches "1,234,567" and "1234" but not "1234,567" or "1,23", because commas must separate
     * groups of exactly three digits.
     */
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d{1,3}(,\\d{3})+|\\d+)");
    /**
     * Every part is optional, so "" and "+" match too; isDecimal rejects them by requiring a
     * digit.
     */
    private static final Pattern DECIMAL = Pattern.compile("[+-]?(\\d{1,3}(,\\d{3})+|\\d+)?(\\.\\d+)?");
    private static final Pattern PERCENT = Pattern.compile("[+-]?\\d+(\\.\\d+)?\\s*%");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern URL = Pattern.compile("((https?|ftp)://|www\\.)[^\\s/$.?#][^\\s]*", Pattern.CASE_INSENSITIVE);
    private static final Pattern PHONE = Pattern.compile("\\+?[\\d\\s().-]+");
    /**
     * The groups are an optional symbol, the amount and another optional symbol. A symbol is one
     * to three characters that are not digits, spaces, dots, commas, plus, percent or minus, so
     * "12%" fails here and is left to the percent check.
     */
    private static final Pattern CURRENCY = Pattern.compile("([^\\d\\s.,+%-]{1,3})?\\s*([+-]?[\\d,]*\\.?\\d+)\\s*([^\\d\\s.,+%-]{1,3})?");
    private static final Set<String> BOOLEAN_VALUES = new HashSet<>(Arrays.asList("true", "false", "yes", "no"));

    /**
     * A whole number, with or without thousands commas; a comma seen is recorded in separators.
     */
    private static boolean isNumber(String datum, char[] separators) {
        String value = datum.trim();
        if (!NUMBER.matcher(value).matches()) {
            return false;
        }
        recordSeparator(value, separators);
        return true;
    }

    private static boolean isPositive(String datum, char[] separators) {
        return isNumber(datum, separators) && !datum.trim().startsWith("-");
    }

    private static boolean isDecimal(String datum, char[] separators) {
        String value = datum.trim();
        if (!DECIMAL.matcher(value).matches() || !value.matches(".*\\d.*")) {
            return false;
        }
        recordSeparator(value, separators);
        return true;
    }

    /**
     * Only ever writes a comma and never clears it, so a comma seen by one check stays recorded
     * for later checks that share the same array. A null or empty array turns recording off.
     */
    private static void recordSeparator(String value, char[] separators) {
        if (separators != null && separators.length > 0 && value.indexOf(',') >= 0) {
            separators[0] = ',';
        }
    }

    private static boolean isEmail(String datum) {
        return EMAIL.matcher(datum.trim()).matches();
    }

    private static boolean isBoolean(String datum) {
        return BOOLEAN_VALUES.contains(datum.trim().toLowerCase());
    }

    private static boolean isPercent(String datum, char[] separators) {
        return PERCENT.matcher(datum.trim()).matches();
    }

    /**
     * Every value is an amount with the same currency symbol before or after it; the symbol and
     * its place ("PREFIX" or "SUFFIX") go into currencyInfoTemp.
     */
    static boolean isCurrency(String[] data, String[] currencyInfoTemp, char[] separators) {
        String symbol = null;
        String position = null;
        for (String datum : data) {
            Matcher matcher = CURRENCY.matcher(datum.trim());
            // Exactly one of the prefix and suffix symbols must be present, so a bare "5" and
            // "$5€" both fail.
            if (!matcher.matches() || (matcher.group(1) == null) == (matcher.group(3) == null)) {
                return false;
            }
            String valueSymbol = matcher.group(1) != null ? matcher.group(1) : matcher.group(3);
            String valuePosition = matcher.group(1) != null ? "PREFIX" : "SUFFIX";
            // The first value fixes the symbol and its position. "$5" followed by "$1,200.50"
            // passes and records a comma, while "$5" followed by "5$" fails.
            if (symbol != null && (!symbol.equals(valueSymbol) || !position.equals(valuePosition))) {
                return false;
            }
            symbol = valueSymbol;
            position = valuePosition;
            recordSeparator(matcher.group(2), separators);
        }
        // No values leaves symbol null, so an empty array is never currency.
        if (symbol == null) {
            return false;
        }
        currencyInfoTemp[0] = symbol;
        currencyInfoTemp[1] = position;
        return true;
    }

    static boolean isGeoLatNum(String[] data,Integer GeoColRoleDet)
    {
        return isCoordinate(data, 90d);
    }

     static boolean isGeoLngNum(String[] data,Integer GeoColRoleDet)
    {
        return isCoordinate(data, 180d);
    }

    /**
     * Every value lies within -limit..limit and has at least three decimal places, as coordinates
     * are written; plain decimal figures such as prices do not.
     */
    private static boolean isCoordinate(String[] data, double limit) {
        for (String datum : data) {
            String value = datum.trim();
            int point = value.indexOf('.');
            // A value needs at least three decimal places, so "12.9716" passes and "120.5" fails.
            // An empty array passes, which is why ScalarIdentifierEngine calls this only with 50
            // or more values.
            if (point < 0 || value.length() - point - 1 < 3) {
                return false;
            }
            try {
                // For example, "123.4567" exceeds the latitude limit of 90 but fits within the
                // longitude limit of 180.
                if (Math.abs(Double.parseDouble(value)) > limit) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    private static boolean isUrl(String datum) {
        return URL.matcher(datum.trim()).matches();
    }

    /**
     * Digits with spaces, dots, dashes or brackets, at least seven digits and at most fifteen.
     */
    private static boolean isPhone(String datum, char[] separators) {
        String value = datum.trim();
        long digits = value.chars().filter(Character::isDigit).count();
        // For example, "+1 (555) 123-4567" has 11 digits and passes, while "12-34" matches the
        // pattern but has only 4 digits.
        return PHONE.matcher(value).matches() && digits >= 7 && digits <= 15;
    }
}
