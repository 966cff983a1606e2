package com.zoho.nlp.raz.util;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.translation.TranslationEngine;
import com.zoho.nlp.translation.datastructure.StandardCriteria;
import com.zoho.nlp.translation.datastructure.date.DateCriteria;
import com.zoho.nlp.translation.datastructure.date.DateIndvCriteria;
import com.zoho.nlp.translation.datastructure.date.DateRangeCriteria;
import com.zoho.nlp.translation.datastructure.numeric.NumericCriteria;
import com.zoho.nlp.translation.datastructure.numeric.NumericIndvCriteria;
import com.zoho.nlp.translation.datastructure.numeric.NumericRangeCriteria;
import com.zoho.nlp.translation.datastructure.string.StringCriteria;
import com.zoho.nlp.translation.datastructure.string.StringIndvCriteria;
import com.zoho.nlp.translation.plugin.reports.ReportsStringPlugin;
import com.zoho.nlp.treedatastructure.trie.TreeConstants;
import com.zoho.nlp.util.NLPUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import opennlp.tools.util.Span;

public class RAZUtil {

  public static StandardCriteria convertNumericToStringFilter(NumericCriteria numericCriterion, String stdCriteria, String orgCriteria, MetaDataInfo columnDetails, Long dbID, Long clusterId) throws IllegalAccessException, Exception {
    StringCriteria stringCriteria = new StringCriteria();
    List<StringIndvCriteria> stringIndvCriteria = new ArrayList<>();
    if(numericCriterion != null) {
      if(numericCriterion.getNumericIndvCriteria() != null) {
        // The set drops repeated values and keeps their first order. String.valueOf on a Double
        // always gives a decimal form, so 5 becomes "5.0" in the string criteria.
        Set<String> targetStringValues = new LinkedHashSet<>();
        NumericIndvCriteria[] numericIndvCriteria = numericCriterion.getNumericIndvCriteria();
        for(NumericIndvCriteria numericIndvCriterion : numericIndvCriteria) {
          Double targetValue = numericIndvCriterion.getNumValue();
          if(targetValue != null) {
            targetStringValues.add(String.valueOf(targetValue));
          }
        }
        for(String targetStringValue : targetStringValues) {
          StringIndvCriteria stringIndvCriterion = new StringIndvCriteria();
          stringIndvCriterion.setStringValue(targetStringValue);
          stringIndvCriteria.add(stringIndvCriterion);
        }
        // The raw standard criteria text is added after the converted values, so the original
        // wording is also matched. This happens only when individual criteria are present; a
        // criteria object with only ranges gets no raw entry.
        StringIndvCriteria stringRawCriteria = new StringIndvCriteria();
        stringRawCriteria.setStringValue(stdCriteria);
        stringIndvCriteria.add(stringRawCriteria);
      }
      if(numericCriterion.getNumericRangeCriteria() != null) {
        for(NumericRangeCriteria numericRangeCriterion : numericCriterion.getNumericRangeCriteria()) {
          NumericRangeCriteria.RangeType rangeType = numericRangeCriterion.getRangeType();
          if(rangeType != null) {
            switch(rangeType) {
              case BETWEEN : {
                // Unlike ABOVE and BELOW, BETWEEN passes both bounds through without a null check.
                // Both start and end objects must therefore be present.
                Double startValue = numericRangeCriterion.getStartValue().getNumValue();
                Double endValue = numericRangeCriterion.getEndValue().getNumValue();
                StringIndvCriteria[] stringIndvCriterionArr = convertNumericStartAndEndToStringCriteria(startValue, endValue, stdCriteria, columnDetails, dbID, clusterId);
                stringIndvCriteria.addAll(Arrays.asList(stringIndvCriterionArr));
                break;
              }
              case ABOVE : {
                Double startValue = numericRangeCriterion.getStartValue().getNumValue();
                if(startValue != null) {
                  // A null end means open above the start value. BELOW passes a null start in the
                  // same way.
                  StringIndvCriteria[] stringIndvCriterionArr = convertNumericStartAndEndToStringCriteria(startValue, null, stdCriteria, columnDetails, dbID, clusterId);
                  stringIndvCriteria.addAll(Arrays.asList(stringIndvCriterionArr));
                }
                break;
              }
              case BELOW : {
                Double endValue = numericRangeCriterion.getEndValue().getNumValue();
                if(endValue != null) {
                  StringIndvCriteria[] stringIndvCriterionArr = convertNumericStartAndEndToStringCriteria(null, endValue, stdCriteria, columnDetails, dbID, clusterId);
                  stringIndvCriteria.addAll(Arrays.asList(stringIndvCriterionArr));
                }
                break;
              }
            }
          }
        }
      }
    }
    // The plugin is consulted only when nothing was produced above, including when
    // numericCriterion is null. columnDetails must be non-null here, because its column type picks
    // the branch.
    if(stringIndvCriteria.isEmpty()) {
      if(columnDetails.getColumnType() == ColumnType.BOOLEAN) {
        // For a boolean column the original text is turned into at most one value. A null result
        // leaves the list empty, and an empty StringCriteria is returned.
        String booleanData = ReportsStringPlugin.getBooleanColumnData(orgCriteria, columnDetails, dbID, clusterId);
        if(booleanData != null)  {
          StringIndvCriteria stringIndcCriterion = new StringIndvCriteria();
          stringIndcCriterion.setStringValue(booleanData);
          stringIndvCriteria.add(stringIndcCriterion);
        }
      }
      else {
        stringIndvCriteria.addAll(ReportsStringPlugin.getStringCriteria(orgCriteria, columnDetails, dbID, clusterId));
      }
    }
    stringCriteria.setStringCriteria(stringIndvCriteria.toArray(new StringIndvCriteria[stringIndvCriteria.size()]));
    return stringCriteria;
  }
  
  public static StandardCriteria convertDateToNumericFilter(DateCriteria dateCriterion, Span[] nerSpans, String[] criteriaTokens) {
    if(dateCriterion != null) {
      List<NumericIndvCriteria> numericIndvCriteria = new ArrayList<>();
      List<NumericRangeCriteria> numericRangeCriteria = new ArrayList<>();
      HashMap[] pluginFormatMap = dateCriterion.getPluginFormat();
      if(dateCriterion.getIndvDateCriteria() != null) {
        Set<Integer> targetNumericValues = new LinkedHashSet<>();
        DateIndvCriteria[] dateIndvCriteria = dateCriterion.getIndvDateCriteria();
        for(int i=0;i<dateIndvCriteria.length;i++) {
          DateIndvCriteria dateIndvCriterion = dateIndvCriteria[i];
          // pluginFormatMap is read at the same index as the individual criteria, so it must be at
          // least as long as that array.
          Integer targetValue = getIndvNumericValue(dateIndvCriterion, pluginFormatMap[i], nerSpans, criteriaTokens);
          if(targetValue != null) {
            targetNumericValues.add(targetValue);
          }
        }
        for(Integer targetNumericValue : targetNumericValues) {
          NumericIndvCriteria numericIndvCriterion = new NumericIndvCriteria();
          numericIndvCriterion.addNumValue(targetNumericValue.doubleValue());
          numericIndvCriteria.add(numericIndvCriterion);
        }
      }
      if(dateCriterion.getDateRangeCriteria() != null) {
        DateRangeCriteria[] dateRangeCriteria =  dateCriterion.getDateRangeCriteria();
        for(int i=0;i<dateRangeCriteria.length;i++) {
          DateRangeCriteria dateRangeCriterion = dateRangeCriteria[i];
          DateRangeCriteria.RangeType rangeType = dateRangeCriterion.getRangeType();
          if(rangeType != null) {
            switch(rangeType) {
              case BETWEEN : {
                // The range loop also reads pluginFormatMap by its own index, so position i there
                // must belong to range i.
                Integer startValue = getIndvNumericValue(dateRangeCriterion.getStartDate(), pluginFormatMap[i], nerSpans, criteriaTokens);
                Integer endValue = getIndvNumericValue(dateRangeCriterion.getEndDate(), pluginFormatMap[i], nerSpans, criteriaTokens);
                if(startValue != null && endValue != null) {
                  NumericRangeCriteria numericRangeCriterion = new NumericRangeCriteria();
                  // When both bounds resolve to the same number, for example both to year 2020,
                  // the value is also recorded as an individual value instead of a BETWEEN.
                  if(!Objects.equals(startValue, endValue)) {
                    NumericIndvCriteria startNumIndvCriterion = new NumericIndvCriteria();
                    startNumIndvCriterion.addNumValue(startValue.doubleValue());
                    NumericIndvCriteria endNumIndvCriterion = new NumericIndvCriteria();
                    endNumIndvCriterion.addNumValue(endValue.doubleValue());
                    numericRangeCriterion.addStartValue(startNumIndvCriterion);
                    numericRangeCriterion.addEndValue(endNumIndvCriterion);
                    numericRangeCriterion.addRangeType(NumericRangeCriteria.RangeType.BETWEEN);
                  }
                  else {
                    NumericIndvCriteria numericIndvCriterion = new NumericIndvCriteria();
                    numericIndvCriterion.addNumValue(startValue.doubleValue());
                    numericIndvCriteria.add(numericIndvCriterion);
                  }
                  numericRangeCriteria.add(numericRangeCriterion);
                }
                break;
              }
              // A date FROM becomes a numeric ABOVE, and a date TO becomes a numeric BELOW. Only
              // the bound that the range type uses is resolved.
              case FROM : {
                Integer startValue = getIndvNumericValue(dateRangeCriterion.getStartDate(), pluginFormatMap[i], nerSpans, criteriaTokens);
                if(startValue != null) {
                  NumericRangeCriteria numericRangeCriterion = new  NumericRangeCriteria();
                  NumericIndvCriteria startNumIndvCriterion = new NumericIndvCriteria();
                  startNumIndvCriterion.addNumValue(startValue.doubleValue());
                  numericRangeCriterion.addStartValue(startNumIndvCriterion);
                  numericRangeCriterion.addRangeType(NumericRangeCriteria.RangeType.ABOVE);
                  numericRangeCriteria.add(numericRangeCriterion);
                }
                break;
              }
              case TO : {
                Integer endValue = getIndvNumericValue(dateRangeCriterion.getEndDate(), pluginFormatMap[i], nerSpans, criteriaTokens);
                if(endValue != null) {
                  NumericRangeCriteria numericRangeCriterion = new NumericRangeCriteria();
                  NumericIndvCriteria endNumIndvCriterion = new NumericIndvCriteria();
                  endNumIndvCriterion.addNumValue(endValue.doubleValue());
                  numericRangeCriterion.addEndValue(endNumIndvCriterion);
                  numericRangeCriterion.addRangeType(NumericRangeCriteria.RangeType.BELOW);
                  numericRangeCriteria.add(numericRangeCriterion);
                }
                break;
              }
            }
          }
        }
      }
      // The criteria type follows from which lists are non-empty: both gives INDIVIDUAL_AND_RANGE,
      // then INDIVIDUAL, then RANGE. If both are empty, the method falls through to return null.
      if(numericIndvCriteria.size() > 0 && numericRangeCriteria.size() > 0) {
        NumericCriteria numeriCriteria = new NumericCriteria();
        numeriCriteria.setNumericIndvCriteria(numericIndvCriteria.toArray(new NumericIndvCriteria[numericIndvCriteria.size()]));
        numeriCriteria.setNumericRangeCriteria(numericRangeCriteria.toArray(new NumericRangeCriteria[numericRangeCriteria.size()]));
        numeriCriteria.setNumericCriteriaType(NumericCriteria.NumericCriteriaType.INDIVIDUAL_AND_RANGE);
        return numeriCriteria;
      }
      if(numericIndvCriteria.size() > 0) {
        NumericCriteria numeriCriteria = new NumericCriteria();
        numeriCriteria.setNumericIndvCriteria(numericIndvCriteria.toArray(new NumericIndvCriteria[numericIndvCriteria.size()]));
        numeriCriteria.setNumericCriteriaType(NumericCriteria.NumericCriteriaType.INDIVIDUAL);
        return numeriCriteria;
      }
      if(numericRangeCriteria.size() > 0) {
        NumericCriteria numeriCriteria = new NumericCriteria();
        numeriCriteria.setNumericRangeCriteria(numericRangeCriteria.toArray(new NumericRangeCriteria[numericRangeCriteria.size()]));
        numeriCriteria.setNumericCriteriaType(NumericCriteria.NumericCriteriaType.RANGE);
        return numeriCriteria;
      }
    }
    return null;
  }
  
  public static StandardCriteria convertStringToNumericFilter(StringCriteria stringCriterion) throws Exception {
    if(stringCriterion != null) {
      List<NumericIndvCriteria> numericIndvCriteria = new ArrayList<>();
      List<NumericRangeCriteria> numericRangeCriteria = new ArrayList<>();
      if(stringCriterion.getStringCriteria() != null) {
        StringIndvCriteria[] stringIndvCriteria = stringCriterion.getStringCriteria();
        for(StringIndvCriteria stringIndvCriterion : stringIndvCriteria) {
          // Each string value is translated on its own, and the individual and range parts of all
          // results are pooled. A value that does not translate adds nothing.
          NumericCriteria tempNumericCriteria = getIndvNumericValue(stringIndvCriterion);
          if(tempNumericCriteria != null) {
            if(tempNumericCriteria.getNumericIndvCriteria() != null && tempNumericCriteria.getNumericIndvCriteria().length > 0) {
              numericIndvCriteria.addAll(Arrays.asList(tempNumericCriteria.getNumericIndvCriteria()));
            }
            if(tempNumericCriteria.getNumericRangeCriteria() != null && tempNumericCriteria.getNumericRangeCriteria().length > 0) {
              numericRangeCriteria.addAll(Arrays.asList(tempNumericCriteria.getNumericRangeCriteria()));
            }
          }
        }
      }
      // This uses the same type selection as the date conversion. null is returned when no string
      // produced any numeric part.
      if(numericIndvCriteria.size() > 0 && numericRangeCriteria.size() > 0) {
        NumericCriteria numeriCriteria = new NumericCriteria();
        numeriCriteria.setNumericIndvCriteria(numericIndvCriteria.toArray(new NumericIndvCriteria[numericIndvCriteria.size()]));
        numeriCriteria.setNumericRangeCriteria(numericRangeCriteria.toArray(new NumericRangeCriteria[numericRangeCriteria.size()]));
        numeriCriteria.setNumericCriteriaType(NumericCriteria.NumericCriteriaType.INDIVIDUAL_AND_RANGE);
        return numeriCriteria;
      }
      if(numericIndvCriteria.size() > 0) {
        NumericCriteria numeriCriteria = new NumericCriteria();
        numeriCriteria.setNumericIndvCriteria(numericIndvCriteria.toArray(new NumericIndvCriteria[numericIndvCriteria.size()]));
        numeriCriteria.setNumericCriteriaType(NumericCriteria.NumericCriteriaType.INDIVIDUAL);
        return numeriCriteria;
      }
      if(numericRangeCriteria.size() > 0) {
        NumericCriteria numeriCriteria = new NumericCriteria();
        numeriCriteria.setNumericRangeCriteria(numericRangeCriteria.toArray(new NumericRangeCriteria[numericRangeCriteria.size()]));
        numeriCriteria.setNumericCriteriaType(NumericCriteria.NumericCriteriaType.RANGE);
        return numeriCriteria;
      }
    }
    return null;
  }
  
  private static Integer getIndvNumericValue(DateIndvCriteria dateIndvCriterion, HashMap pluginFormat, Span[] nerSpans, String[] tokens) {
    // The date part to extract comes from the column name found through the NER spans. Only a
    // single name is acted on; zero or several names give null.
    String[] colNameUsingSpans = getDateCriteriaColumnName(nerSpans, tokens);
    if(colNameUsingSpans.length == 1) {
      String predictedType = colNameUsingSpans[0];
      if(predictedType.equals("year")) {
        return dateIndvCriterion.getYear();
      }
      else if(predictedType.equals("quarter")) {
        // Quarter and week are not fields of the date criterion. They are read only from the
        // plugin format map, and a missing key gives null.
        if(pluginFormat != null && pluginFormat.containsKey("quarter")) {
          return (Integer) pluginFormat.get("quarter");
        }
      }
      else if(predictedType.equals("month")) {
        return dateIndvCriterion.getMonth();
      }
      else if(predictedType.equals("week")) {
        if(pluginFormat != null && pluginFormat.containsKey("week")) {
          return (Integer) pluginFormat.get("week");
        }
      }
      else if(predictedType.equals("day")) {
        return dateIndvCriterion.getDay();
      }
      else if(predictedType.equals("hour")) {
        return dateIndvCriterion.getHour();
      }
      else if(predictedType.equals("minute") || predictedType.equals("minutes")) {
        return dateIndvCriterion.getMinute();
      }
      else if(predictedType.equals("second") || predictedType.equals("seconds")) {
        return dateIndvCriterion.getSecond();
      }
    }
    return null;
  }
  
  private static NumericCriteria getIndvNumericValue(StringIndvCriteria stringIndvCriteria) throws Exception {
    // A new engine is created for each string value translated.
    TranslationEngine translationEngine = new TranslationEngine();
    return (NumericCriteria)translationEngine.translate(stringIndvCriteria.getStringValue(), TranslationEngine.TranslationType.NUMERIC_CRITERIA).getCriteria();
  }
  
  public static MetaDataInfo[] getDeDuplicatedMetaDataInformation(List<MetaDataInfo> columnDetailsList) {
    Set<Long> colIDS = new LinkedHashSet<>();
    List<MetaDataInfo> deDuplicatedMetaDataInformationList = new ArrayList<>();
    if(columnDetailsList != null) {
      for(MetaDataInfo columnDetails : columnDetailsList) {
        Long columnID = columnDetails.getColumnID();
        // Only the first entry for each column ID is kept, and later entries with the same ID are
        // skipped. All entries with a null ID count as one.
        if(!colIDS.contains(columnID)) {
          deDuplicatedMetaDataInformationList.add(columnDetails);
        }
        colIDS.add(columnID);
      }
    }
    return deDuplicatedMetaDataInformationList.toArray(new MetaDataInfo[deDuplicatedMetaDataInformationList.size()]);
  }
  
  /**
   * Every column of the database is fetched and then filtered, so the cost grows with the whole
   * database, not with the size of tableIDSet.
   */
  public static MetaDataInfo[] getAllColumnsForTables(Set<IDHolder> tableIDSet, Long dbID, Long clusterId) throws ClassNotFoundException, InstantiationException, IllegalAccessException, Exception {
    MetaDataInfo[] allMetaDataInformation = DataModelAPI.getAllColumns(dbID, clusterId);
    List<MetaDataInfo> tableMetaDataInformation = new ArrayList<>();
    for(MetaDataInfo columnDetail : allMetaDataInformation) {
      Long clusterID = columnDetail.getClusterID();
      Long tableID = columnDetail.getTableID(); 
      // The lookup key has a null column part. tableIDSet must therefore hold table-level holders,
      // built from cluster and table only, for a match.
      IDHolder tempIDHolder = new IDHolder(clusterID, tableID, null);
      if(tableIDSet.contains(tempIDHolder)) {
        MetaDataInfo refinedMetaDataInformation = DataModelAPI.getMetaCandidate(dbID, columnDetail.getClusterID(), tableID, columnDetail.getColumnID());
        // Columns for which no refined metadata is returned are left out of the result.
        if (refinedMetaDataInformation != null) {
          tableMetaDataInformation.add(refinedMetaDataInformation);
        }
      }
    }
    return tableMetaDataInformation.toArray(new MetaDataInfo[tableMetaDataInformation.size()]);
  }
  
  public static String getSpaceTrimmedValue(String orgValue) {
    String spaceTrimmedValue = orgValue.replaceAll("(^\\h*)|(\\h*$)"," ");
    return spaceTrimmedValue.trim();
  }
  
  public static LinkedHashSet<IDHolder> getColIDSFromColDetails(MetaDataInfo[] columnDetails) {
    LinkedHashSet<IDHolder> colIDS = new LinkedHashSet<>();
    // Repeated cluster, table and column triples collapse into one entry, and the first order is
    // kept.
    for(MetaDataInfo columnDetail : columnDetails) {
      colIDS.add(new IDHolder(columnDetail.getClusterID(), columnDetail.getTableID(), columnDetail.getColumnID()));
    }
    return colIDS;
  }
  
  public static LinkedHashMap<IDHolder, MetaDataInfo> getExistingMetaDataInfo(MetaDataInfo[] metaDataInfoArr) {
    LinkedHashMap<IDHolder, MetaDataInfo> metaDataInfoMap = new LinkedHashMap<>();
    for(MetaDataInfo metaDataInfo : metaDataInfoArr) {
      // A later entry with the same IDHolder replaces the earlier value but keeps the earlier
      // position in the map.
      metaDataInfoMap.put(metaDataInfo.getIDHolder(), metaDataInfo);
    }
    return metaDataInfoMap;
  }
  
  public static String getSpecialCharacterForPreProcessing(String query) {
    if(query != null) {
      // The first special character that does not already occur in the query is returned, so it
      // can be inserted as a marker without clashing with the text. null is returned if the query
      // is null or contains every candidate.
      for(String NER_PREPROCESSING_SPECIAL_CHAR : TreeConstants.NER_PREPROCESSING_SPECIAL_CHAR) {
        if(!query.contains(NER_PREPROCESSING_SPECIAL_CHAR)) {
          return NER_PREPROCESSING_SPECIAL_CHAR;
        }
      }
    }
    return null;
  }
  
  public static Boolean canUseDistinctQuriesForEnumData()
  {
    String canUseDicstinctQueries = NLPUtil.getPropertyValue("RAZ_USE_DISTINCT_QUERY_FOR_ENUM");
    if(canUseDicstinctQueries != null)
    {
      // The comparison is case-sensitive, so only the exact text "true" enables this. An absent
      // property gives false.
      return canUseDicstinctQueries.equals("true");
    }
    return Boolean.FALSE;
  }
  
  public static Boolean canUseDefaultValuesForBooleanColumn()
  {
    String canUseDefaultValuesForBooleanColumn = NLPUtil.getPropertyValue("USE_DEFAULT_VALUES_FOR_BOOLEAN");
    if(canUseDefaultValuesForBooleanColumn != null)
    {
      // Only the exact text "true" enables default boolean values.
      return canUseDefaultValuesForBooleanColumn.equals("true");
    }
    return Boolean.FALSE;
  }
  
  public static String getDefaultBooleanTrueValue()
  {
    String defautltBooleanTrueValue = NLPUtil.getPropertyValue("DEFAULT_BOOLEAN_COLUMN_TRUE_VALUE");
    if(defautltBooleanTrueValue != null)
    {
      return defautltBooleanTrueValue;
    }
    // This default is used only when the property is absent.
    return "Yes";
  }
  
  public static String getDefaultBooleanFalseValue()
  {
    String defautltBooleanFalseValue = NLPUtil.getPropertyValue("DEFAULT_BOOLEAN_COLUMN_FALSE_VALUE");
    if(defautltBooleanFalseValue != null)
    {
      return defautltBooleanFalseValue;
    }
    // This default is used only when the property is absent.
    return "False";
  }
}
