package com.zoho.nlp.scalarIdentifier;

import com.zoho.nlp.scalarIdentifier.data.date.DateFormatMatcher;
import com.zoho.nlp.scalarIdentifier.data.date.DateFormatMatcherUtil;
import com.zoho.nlp.scalarIdentifier.data.geo.GeoColumnFinderInterface;
import com.zoho.nlp.scalarIdentifier.data.geo.GeoColumnFinderUtil;
import com.zoho.nlp.scalarIdentifier.datamodel.Datatype;
import com.zoho.nlp.scalarIdentifier.datamodel.PredictedScalarInfo;
import com.zoho.nlp.scalarIdentifier.geo.datamodel.GeoType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * Contains checks that validate the scalar nature of columns.
 */
public class ColumnInfoValidator {

    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(ColumnInfoValidator.class.getName());

    /**
     * With no sample data nothing can be checked, so every keyword match is returned unfiltered
     * and left unmarked.
     */
    static List<PredictedScalarInfo> validateColumnInfo(List<PredictedScalarInfo> scalarInfos, String[] sampleData) {

        if (sampleData.length > 0) {
            List<PredictedScalarInfo> validColumnInfo = new ArrayList<>();
            // Matches that pass are marked validated in place, so the caller's objects are changed
            // as well as filtered.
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
     * Returns null, not an UNIDENTIFIED info, when the single match fails validation.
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
        // Only date and geo types are checked against the data; every other datatype passes
        // unconditionally.
        switch (dataType) {
            case DATE:
                // A fresh empty set lets isDate learn the formats from the samples; the learned
                // formats are then discarded.
                Set<String> dateFormat = new HashSet<>();
                boolean temp = isDate(sampleData, dateFormat);
                return temp;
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
     * Assigning GeoColRoleDet only rebinds the local parameter, so the caller's Integer never
     * receives the dictionary type.
     */
    static boolean isGeo(String[] sampleData,Integer GeoColRoleDet) {
        GeoColumnFinderInterface geoColumnFinder = GeoColumnFinderUtil.getGeoColumnFinderImpl();
        // Without a finder implementation every column is reported as not geo.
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
     * The first sample with a recognised format seeds the set; each later sample must then parse
     * with one of those formats. Samples before that, with no recognised format, are skipped
     * rather than rejected.
     */
    static boolean isDate(String[] sampleData, Set<String> dateFormat) {
        try {
            for (int i = 0; i < sampleData.length; i++) {
                // When the caller passes a non-empty set, every sample is checked against those
                // formats and nothing is added.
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
            // An empty array, or samples where no format was recognised, yields false.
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
     * One failing datum rejects the whole column, and an empty array passes for every datatype.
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
            } else if (datatype == Datatype.MULTI_LINE) {
                return (datum.indexOf('\n') >= 0 || datum.indexOf('\r') >= 0);
            }
        }
        return true;
    }

    private static boolean isNumber(String datum, char[] separators) {
        return false;
    }

    private static boolean isPositive(String datum, char[] separators) {
        return false;
    }

    private static boolean isDecimal(String datum, char[] separators) {
        return false;
    }

    private static boolean isEmail(String datum) {
        return false;
    }

    private static boolean isBoolean(String datum) {
        return false;
    }

    private static boolean isPercent(String datum, char[] separators) {
        return false;
    }

    static boolean isCurrency(String[] data, String[] currencyInfoTemp, char[] separators) {
        return false;

    }
    static boolean isGeoLatNum(String[] data,Integer GeoColRoleDet)
    {
        return false;
    }
     static boolean isGeoLngNum(String[] data,Integer GeoColRoleDet)
    {
        return false;
    }

    private static boolean isUrl(String datum) {
        return false;
    }

    private static boolean isPhone(String datum, char[] separators) {
        return false;
    }
}
