/*
 * Predicts what kind of data a column holds in two ways. Name-based calls match the column-name
 * tokens against keywords through KeywordBasedColumnTypeFinder, filter the matches with
 * ColumnInfoValidator against any sample values, and accept a result only when exactly one match
 * remains. Value-based calls ignore names and run identifyDataType, an ordered cascade of
 * ColumnInfoValidator checks in which the first passing check decides the type. The batch
 * overloads apply the single-column forms index by index.
 */
package com.zoho.nlp.scalarIdentifier;

import com.zoho.nlp.scalarIdentifier.Util.ColumnInfoFinderUtil;
import com.zoho.nlp.scalarIdentifier.datamodel.ColumnBaseType;
import com.zoho.nlp.scalarIdentifier.datamodel.Datatype;
import com.zoho.nlp.scalarIdentifier.datamodel.PredictedScalarInfo;
import com.zoho.nlp.scalarIdentifier.meta.KeywordBasedColumnTypeFinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScalarIdentifierEngine implements ScalarIdentifierInterface {

    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(ScalarIdentifierEngine.class.getName());

    /**
     * Passes an empty sample array, so validateColumnInfo returns every keyword match untested and
     * unmarked.
     */
    @Override
    public PredictedScalarInfo findScalarInfo(String[] columnName, ColumnBaseType columnBaseType, boolean useSplitter) {
        return findScalarInfo(columnName, new String[0], columnBaseType, useSplitter);
    }

    /**
     * Matches the column name against keywords, validates the matches with the
     * sample data and returns the single remaining match, or UNIDENTIFIED.
     */
    @Override
    public PredictedScalarInfo findScalarInfo(String[] columnName, String[] sampleData, ColumnBaseType columnBaseType, boolean useSplitter) {
        List<PredictedScalarInfo> finalMatches = KeywordBasedColumnTypeFinder.findMatchedScalarInfoForColumnNames(columnName, columnBaseType, useSplitter);
        finalMatches = com.zoho.nlp.scalarIdentifier.ColumnInfoValidator.validateColumnInfo(finalMatches, sampleData);
        // Zero matches and ambiguous ones (two or more) both give UNIDENTIFIED. A single match is
        // passed with the base type to ColumnInfoFinderUtil, which gives the final result.
        if (finalMatches != null && finalMatches.size() <= 1) {
            if (finalMatches.isEmpty()) {
                return new PredictedScalarInfo(Datatype.UNIDENTIFIED, null, null, false);
            } else {
                PredictedScalarInfo predictedScalarInfo = finalMatches.get(0);
                return ColumnInfoFinderUtil.validateFunctionFromPredictedScalarInfo(predictedScalarInfo, columnBaseType);
            }
        } else {
            return new PredictedScalarInfo(Datatype.UNIDENTIFIED, null, null, false);
        }

    }

    @Override
    public PredictedScalarInfo[] findScalarInfo(ArrayList<String[]> fields, ColumnBaseType[] columnBaseType, boolean useSplitter) {
        PredictedScalarInfo[] predictedScalarInfos = new PredictedScalarInfo[fields.size()];

        for (int i = 0; i < fields.size(); i++) {
            predictedScalarInfos[i] = findScalarInfo(fields.get(i), columnBaseType[i], useSplitter);
        }
        return predictedScalarInfos;
    }

    /**
     * sampleData and columnBaseType are read at the same index as fields, so each needs at least
     * fields.size() entries.
     */
    @Override
    public PredictedScalarInfo[] findScalarInfo(ArrayList<String[]> fields, ArrayList<String[]> sampleData, ColumnBaseType[] columnBaseType, boolean useSplitter) {
        PredictedScalarInfo[] predictedScalarInfos = new PredictedScalarInfo[fields.size()];

        for (int i = 0; i < fields.size(); i++) {
            predictedScalarInfos[i] = findScalarInfo(fields.get(i), sampleData.get(i), columnBaseType[i], useSplitter);
        }
        return predictedScalarInfos;
    }

    /**
     * The string is treated as a single data value, not as a name.
     */
    @Override
    public PredictedScalarInfo findScalarInfo(String data) {
        return findScalarInfo(new String[]{data});
    }

    /**
     * Only the datatype is filled in; the other three constructor arguments are null.
     */
    @Override
    public PredictedScalarInfo findScalarInfo(String[] colData) {
        Map<String, Object> param = new HashMap<>();
        Datatype dataType = this.identifyDataType(colData, param);
        return new PredictedScalarInfo(dataType, null, null, null);

    }

    @Override
    public PredictedScalarInfo[] findScalarInfo(String[][] values) {
        PredictedScalarInfo[] predictedScalarInfo = new PredictedScalarInfo[values.length];
        for (int i = 0; i < values.length; i++) {
            predictedScalarInfo[i] = this.findScalarInfo(values[i]);
        }
        return predictedScalarInfo;

    }

    /**
     * Order decides which type wins, since many values pass several checks. For example, "12" and
     * "7" pass POSITIVE_NUMBER, NUMBER and DECIMAL_NUMBER, and the first of these wins; "-3" and
     * "4" give NUMBER; "$5" fails every numeric pattern and reaches the currency check. The param
     * map receives the date formats, the geo role, and the currency symbol with its position under
     * fixed keys.
     */
    private Datatype identifyDataType(String[] values, Map<String, Object> param) {
        Datatype dataType = Datatype.UNIDENTIFIED;
        char[] separators = new char[1];
        String currencyInfoTemp[] = new String[3];
        Set<String> dateFormat = new HashSet<>();
        Integer GeoColRoleDet = 0;
        // Runs first, so an all-boolean-word column is reported PLAIN, and so is an empty one,
        // since isType passes when there are no values.
        if (com.zoho.nlp.scalarIdentifier.ColumnInfoValidator.isType(Datatype.BOOLEAN, values, separators)) {
            dataType = Datatype.PLAIN;
        } else if (com.zoho.nlp.scalarIdentifier.ColumnInfoValidator.isDate(values, dateFormat)) {
            dataType = Datatype.DATE;
            param.put("DATEFORMAT", dateFormat);
        } else if (com.zoho.nlp.scalarIdentifier.ColumnInfoValidator.isType(Datatype.POSITIVE_NUMBER, values, separators)) {
            dataType = Datatype.POSITIVE_NUMBER;
        } else if (com.zoho.nlp.scalarIdentifier.ColumnInfoValidator.isType(Datatype.NUMBER, values, separators)) {
            dataType = Datatype.NUMBER;
        } else if (com.zoho.nlp.scalarIdentifier.ColumnInfoValidator.isType(Datatype.DECIMAL_NUMBER, values, separators)) {
            // A decimal column of 50 or more values, each with three or more decimal places,
            // becomes GEO, with the latitude range tried before the longitude range. For example,
            // 50 values like "12.9716" give GEO, while 49 such values give DECIMAL_NUMBER.
            if (values.length >= 50 && com.zoho.nlp.scalarIdentifier.ColumnInfoValidator.isGeoLatNum(values, GeoColRoleDet)) {
                dataType = Datatype.GEO;
                param.put("GEOCOLROLEDET", GeoColRoleDet);
            } else if (values.length >= 50 && com.zoho.nlp.scalarIdentifier.ColumnInfoValidator.isGeoLngNum(values, GeoColRoleDet)) {
                dataType = Datatype.GEO;
                param.put("GEOCOLROLEDET", GeoColRoleDet);
            } else {
                dataType = Datatype.DECIMAL_NUMBER;
            }
        } else if (com.zoho.nlp.scalarIdentifier.ColumnInfoValidator.isCurrency(values, currencyInfoTemp, separators)) {
            param.put("CURRENCYINFO", currencyInfoTemp);
            dataType = Datatype.CURRENCY;
        } else if (com.zoho.nlp.scalarIdentifier.ColumnInfoValidator.isType(Datatype.PERCENT, values, separators)) {
            dataType = Datatype.PERCENT;
        } else if (com.zoho.nlp.scalarIdentifier.ColumnInfoValidator.isType(Datatype.EMAIL, values, null)) {
            dataType = Datatype.EMAIL;
        } else if (com.zoho.nlp.scalarIdentifier.ColumnInfoValidator.isType(Datatype.URL, values, null)) {
            dataType = Datatype.URL;
        } else if (com.zoho.nlp.scalarIdentifier.ColumnInfoValidator.isType(Datatype.MULTI_LINE, values, null)) {
            dataType = Datatype.MULTI_LINE;
        } else if (com.zoho.nlp.scalarIdentifier.ColumnInfoValidator.isGeo(values, GeoColRoleDet)) {
            dataType = Datatype.GEO;
            param.put("GEOCOLROLEDET", GeoColRoleDet);
        } else {
            dataType = Datatype.PLAIN;
        }
        return dataType;
    }
}
