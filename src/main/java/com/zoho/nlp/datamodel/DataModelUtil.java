/*
 * Groups column types into text, number, percent and date sets, and answers type checks against
 * them. It decides whether a column may be used from its cluster and the data model permission. It
 * also reads numeric and string settings from the NLP properties, trimming them and falling back
 * to DataModelConstants defaults when they are absent. Other helpers give rough memory sizes and
 * format byte counts for the LRU caches.
 */
package com.zoho.nlp.datamodel;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.nlp.datamodel.permissions.NLPDataModelPermission;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.util.NLPUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Column type groups, permission checks and the data model settings (LRU cache sizes, fuzzy
 * match distance, ...) read from the NLP properties with the defaults of DataModelConstants.
 */
public class DataModelUtil {

    private static final Logger LOGGER = Logger.getLogger(DataModelUtil.class.getName());

    /**
     * GEO is listed here, so a GEO column passes both isEntityTypeText and isEntityTypeGEO.
     */
    public static final ColumnType[] TEXT_COLUMNTYPES = {ColumnType.PLAIN, ColumnType.MULTI_LINE, ColumnType.EMAIL, ColumnType.URL,
        ColumnType.BOOLEAN, ColumnType.PERSON, ColumnType.ORG, ColumnType.ENUM, ColumnType.GEO};
    /**
     * CURRENCY and AUTO count as numbers; PERCENT has its own group.
     */
    public static final ColumnType[] NUMBER_COLUMNTYPES = {ColumnType.NUMBER, ColumnType.POSITIVE_NUMBER, ColumnType.DECIMAL_NUMBER,
        ColumnType.CURRENCY, ColumnType.AUTO};
    public static final ColumnType[] PERCENTAGE_COLUMNTYPES = {ColumnType.PERCENT};
    public static final ColumnType[] DATE_COLUMNTYPES = {ColumnType.DATE};

    /**
     * These sets are built once at class load from the arrays above and serve the membership
     * checks below; a null type is simply not contained.
     */
    private static final Set<ColumnType> TEXT_TYPES = new HashSet<>(Arrays.asList(TEXT_COLUMNTYPES));
    private static final Set<ColumnType> NUMBER_TYPES = new HashSet<>(Arrays.asList(NUMBER_COLUMNTYPES));

    public static Boolean isEntityTypeText(ColumnType columnType) {
        return TEXT_TYPES.contains(columnType);
    }

    public static Boolean isEntityTypeNumeric(ColumnType columnType) {
        return NUMBER_TYPES.contains(columnType);
    }

    public static Boolean isEntityTypePercent(ColumnType columnType) {
        return columnType == ColumnType.PERCENT;
    }

    public static Boolean isEntityTypeDate(ColumnType columnType) {
        return columnType == ColumnType.DATE;
    }

    public static Boolean isEntityTypeGEO(ColumnType columnType) {
        return columnType == ColumnType.GEO;
    }

    public static Boolean isEntityTypeCurrency(ColumnType columnType) {
        return columnType == ColumnType.CURRENCY;
    }

    /**
     * Returns a new set on each call, so callers may modify it without touching the shared sets.
     */
    public static Set<ColumnType> getDateDimensionColumnTypes() {
        return new HashSet<>(Arrays.asList(DATE_COLUMNTYPES));
    }

    public static Set<ColumnType> getTextDimensionColumnTypes() {
        return new HashSet<>(TEXT_TYPES);
    }

    /**
     * Whether the column may be used: when checkCluster is set it must belong to the cluster
     * asked for (a null cluster allows any), and when checkPermission is set the data model
     * permission must allow it.
     */
    public static Boolean isPermissionAvailable(IDHolder idHolder, Boolean checkCluster, Boolean checkPermission, Long dbID, Long clusterID) {
        if (idHolder == null) {
            return Boolean.FALSE;
        }
        // A null checkCluster is treated as false, and a null clusterID skips the cluster test
        // entirely.
        if (Boolean.TRUE.equals(checkCluster) && clusterID != null && !clusterID.equals(idHolder.getClusterID())) {
            return Boolean.FALSE;
        }
        if (Boolean.TRUE.equals(checkPermission)) {
            // With no permission object, or with every view of the database open, the column is
            // allowed; otherwise isPermitted decides, and a null answer counts as denied.
            NLPDataModelPermission permission = NLPUtil.getNLPDataModelPermission();
            if (permission != null && !permission.isAllViewAccessible(dbID)) {
                return Boolean.TRUE.equals(permission.isPermitted(dbID, idHolder));
            }
        }
        return Boolean.TRUE;
    }

    /**
     * The values joined with single spaces; null for null.
     */
    public static String concatStrValues(String[] values) {
        if (values == null) {
            return null;
        }
        // For example, {"total", "sales"} becomes "total sales"; String.join writes a null element
        // as "null".
        return String.join(" ", values);
    }

    /**
     * The tokens as a sentence, joined with single spaces (callers resplit it on whitespace).
     */
    public static String arrayToString(String[] values) {
        // Requires a non-null array, because String.join throws NullPointerException on null.
        return String.join(" ", values);
    }

    public static String[] splitByWhiteSpace(String value) {
        return NLPUtil.splitByWhiteSpace(value);
    }

    public static String getLowerCasedValue(String value) {
        return value == null ? null : value.toLowerCase();
    }

    /**
     * The stem of every word of the value, joined with single spaces.
     */
    public static String getStemmedValue(String value) {
        if (value == null) {
            return null;
        }
        // Splits the value on whitespace, stems each token, then joins the tokens back with single
        // spaces.
        return concatStrValues(NLPUtil.stemTokens(NLPUtil.splitByWhiteSpace(value)));
    }

    /**
     * Scales value from the range min..max to 0..1.
     */
    public static Double normalizer(double min, double max, double value) {
        // Equal bounds return 0 so that the division below never divides by zero.
        if (max == min) {
            return 0d;
        }
        // For example, min 10, max 20 and value 15 give 0.5; a value outside the bounds falls
        // outside 0..1, so 25 gives 1.5.
        return (value - min) / (max - min);
    }

    public static Function getRAZFunction(com.zoho.nlp.scalarIdentifier.datamodel.Function function) {
        if (function == null) {
            return null;
        }
        try {
            // Maps the scalar function to the engine function by enum constant name.
            return Function.valueOf(function.name());
        } catch (IllegalArgumentException e) {
            // A name with no engine counterpart is logged at FINE and yields null.
            LOGGER.log(Level.FINE, "No engine function for {0}", function);
            return null;
        }
    }

    public static Long getUserZUID() {
        User user = IAMUtil.getCurrentUser();
        // With no current user, -1 is returned.
        return user != null ? user.getZUID() : -1L;
    }

    public static String getPathToDemoDataModel() {
        return NLPUtil.getPropertyValue(DataModelConstants.RAZPROPERTY_DEMO_DM_XML_PATH);
    }

    public static Integer getEditDistanceForFuzzyMatch() {
        return getIntProperty(DataModelConstants.FUZZY_MATCH_EDIT_DISTANCE, DataModelConstants.DEFAULT_FUZZY_MATCH_EDIT_DISTANCE);
    }

    public static Double getThresholdProbablilityForDictionaryMatches() {
        String value = NLPUtil.getPropertyValue(DataModelConstants.RAZPROPERTY_DICTIONARY_THRESHOLD_PROBABILITY);
        // Unlike the int and long settings, a value that is not a number is not caught here and
        // throws NumberFormatException.
        return value != null ? Double.valueOf(value.trim()) : DataModelConstants.THRESHOLD_DICTIONARY_PARTIAL_MATCH_PROBABILITY;
    }

    public static Boolean isPrimaryLRUStorageEnabled() {
        // The first argument is the default used when the property is absent.
        return NLPUtil.getBooleanPropertyValue(Boolean.TRUE, DataModelConstants.APPPROPERTY_IS_DEFAULT_LRU_STORAGE_ENABLED);
    }

    public static Boolean isSecondaryStorageEnabled() {
        return NLPUtil.getBooleanPropertyValue(Boolean.FALSE, DataModelConstants.APPPROPERTY_IS_DEFAULT_SECONDARY_STORAGE_ENABLED);
    }

    public static String getLRUMechanismForMeta() {
        String value = NLPUtil.getPropertyValue(DataModelConstants.APPPROPERTY_LRU_MECHANISM_FOR_META);
        // The value is trimmed; when the property is missing, the default mechanism is used.
        return value != null ? value.trim() : DataModelConstants.DEFAULT_LRU_MECHANISM;
    }

    public static String getLRUMechanismForSRL() {
        String value = NLPUtil.getPropertyValue(DataModelConstants.APPPROPERTY_LRU_MECHANISM_FOR_SRL_DATA);
        return value != null ? value.trim() : DataModelConstants.DEFAULT_LRU_MECHANISM;
    }

    public static long getThresholdMemForMetaLRUCache() {
        return getLongProperty(DataModelConstants.APPPROPERTY_THRESHOLD_MEM_FOR_LRU_META, DataModelConstants.DEFAULT_THRESHOLD_MEM_FOR_META);
    }

    public static long getThresholdMemForDataLRUCache() {
        return getLongProperty(DataModelConstants.APPPROPERTY_THRESHOLD_MEM_FOR_LRU_DATA, DataModelConstants.DEFAULT_THRESHOLD_MEM_FOR_DATA);
    }

    public static long getMaxMemForLRUMeta() {
        return getLongProperty(DataModelConstants.APPPROPERTY_MAX_MEM_FOR_META, DataModelConstants.DEFAULT_MEM_ALLOCATED_FOR_META);
    }

    public static long getMaxMemForLRUSRLData() {
        return getLongProperty(DataModelConstants.APPPROPERTY_MAX_MEM_FOR_LRU_DATA, DataModelConstants.DEFAULT_MEM_ALLOCATED_FOR_SRL_DATA);
    }

    public static Integer getMetaDataLRULimit() {
        return getIntProperty(DataModelConstants.APPPROPERTY_METADATA_LRU_LIMIT, DataModelConstants.LRU_LIMIT);
    }

    public static Integer getENUMDataLRULimit() {
        return getIntProperty(DataModelConstants.APPPROPERTY_ENUMDATA_LRU_LIMIT, DataModelConstants.DEFAULT_ENUMDATAMAP_SIZE_LIMIT);
    }

    /**
     * Approximate bytes held by an IDHolder: the object and its three Long ids.
     */
    public static long getIDHolderMem() {
        // Counts 16 bytes for the object header plus three Longs, each a 4-byte reference to a
        // 16-byte object: 16 + 3 × 20 = 76.
        return 16L + 3 * (4L + 16L);
    }

    public static long getStringApproxMemInBytes(String value) {
        // Counts 40 bytes of overhead plus 2 per char, so "abc" counts as 46 and null as 0.
        return value == null ? 0L : 40L + 2L * value.length();
    }

    public static String getMemInString(long bytes) {
        // For example, 1536 bytes print as "1.50 KB", 1023 bytes as "1023 B", and 1048576 bytes as
        // "1.00 MB".
        if (bytes >= 1024L * 1024L) {
            return String.format("%.2f MB", bytes / (1024d * 1024d));
        } else if (bytes >= 1024L) {
            return String.format("%.2f KB", bytes / 1024d);
        }
        return bytes + " B";
    }

    public static String getMemInString(Long bytes) {
        // A null count stays null instead of being unboxed.
        return bytes == null ? null : getMemInString(bytes.longValue());
    }

    private static Integer getIntProperty(String key, Integer defaultValue) {
        String value = NLPUtil.getPropertyValue(key);
        try {
            // The value is trimmed before parsing; when the property is missing, the default is
            // used.
            return value != null ? Integer.valueOf(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            // A value that is not a number is logged at WARNING, and the default is used instead
            // of failing.
            LOGGER.log(Level.WARNING, "Invalid value for {0}: {1}", new Object[]{key, value});
            return defaultValue;
        }
    }

    private static long getLongProperty(String key, long defaultValue) {
        String value = NLPUtil.getPropertyValue(key);
        try {
            // Uses the same trimming and fallback as getIntProperty, but parses as a long for byte
            // sizes.
            return value != null ? Long.parseLong(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            LOGGER.log(Level.WARNING, "Invalid value for {0}: {1}", new Object[]{key, value});
            return defaultValue;
        }
    }
}
