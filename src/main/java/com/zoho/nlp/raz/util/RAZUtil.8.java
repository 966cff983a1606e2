package com.zoho.nlp.raz.util;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.dataholder.core.QDWhType;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.meta.ColumnPriority;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.engine.unstructured.RefineSentenceInterface;
import com.zoho.nlp.function.RankedFunction;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.confusion.ResolveConfusion;
import com.zoho.nlp.raz.dataholder.Dimension;
import com.zoho.nlp.raz.dataholder.SortType;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.dataholder.core.QDDimension;
import com.zoho.nlp.raz.dataholder.core.QDForecast;
import com.zoho.nlp.raz.dataholder.core.QDMeasure;
import com.zoho.nlp.raz.function.EntityFunction;
import com.zoho.nlp.raz.incomplete.DynamicRefine;
import com.zoho.nlp.raz.incomplete.RefineSentenceDefaultImpl;
import com.zoho.nlp.raz.incomplete.RefineSentenceImpl;
import com.zoho.nlp.raz.interpretation.InterpretationUtil;
import com.zoho.nlp.raz.mapper.RAZEntityInfo;
import com.zoho.nlp.raz.querydetails.RAZQueryDetails;
import com.zoho.nlp.resource.NLPResource;
import com.zoho.nlp.resource.NLPResourceManager;
import com.zoho.nlp.threadlocal.NLPThreadLocal;
import com.zoho.nlp.util.NLPUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RAZUtil {
  private static final Logger LOGGER = Logger.getLogger(RAZUtil.class.getName());

  /**
   * Maps entity id to entity across measures, dimensions, criteria, the wh type and forecasts, in
   * that order. When ids collide, the later kind overwrites the earlier one. The array getters
   * must not return null.
   */
  public static HashMap<Integer, QDEntityInfo> getIdQDEntityMap(RAZQueryDetails queryDetails) {
    HashMap<Integer, QDEntityInfo> idQDEntityMap = new HashMap<>();

    // measure
    QDMeasure[] qDMeasureArr = queryDetails.getMeasures();
    for (QDMeasure qDMeasure : qDMeasureArr) {
      idQDEntityMap.put(qDMeasure.getId(), qDMeasure);
    }

    // dimension
    QDDimension[] qDDimensionArr = queryDetails.getDimensions();
    for (QDDimension qDDimension : qDDimensionArr) {
      idQDEntityMap.put(qDDimension.getId(), qDDimension);
    }

    // criteria
    QDCriteria[] qDCriteriaArr = queryDetails.getCriterias();
    for (QDCriteria qDCriteria : qDCriteriaArr) {
      idQDEntityMap.put(qDCriteria.getId(), qDCriteria);
    }

    // whtype
    QDWhType qDWhType = queryDetails.getQdWhType();
    if (qDWhType != null) {
      idQDEntityMap.put(qDWhType.getId(), qDWhType);
    }

    // forecast
    QDForecast[] qdForecastArr = queryDetails.getForecasts();
    for (QDForecast qdForecast : qdForecastArr) {
      idQDEntityMap.put(qdForecast.getId(), qdForecast);
    }
    return idQDEntityMap;
  }

  /**
   * Uses "RAZ_DATA_MATCHER_APPROACH_2" unless the property overrides it.
   */
  public static String getDataMatcherApproach() {
    String dataMatchApproach = "RAZ_DATA_MATCHER_APPROACH_2";
    String propertyVal = NLPUtil.getPropertyValue("RAZ_DATA_MATCHER_APPROACH");
    if (propertyVal != null) {
      dataMatchApproach = propertyVal;
    }
    return dataMatchApproach;
  }

  public static void writeDatabaseDetailsToFile(Long dbID, Long clusterId) throws Exception {
    MetaDataInfo[] metaDataInformations = DataModelAPI.getAllColumns(dbID, clusterId);
    writeColumnDetailsToFile(metaDataInformations, dbID);
  }

  /**
   * Each row is passed to writeToFile with the same path, heading first, so rows land in the file
   * in array order.
   */
  public static void writeColumnDetailsToFile(MetaDataInfo[] metaDataInformations, Long dbID) throws NLPException {
    String heading = "Table Name, Table ID, Column Name, Column ID, Column Priority, Default Function, Synonyms";
    writeToFile(heading, getPathToWriteDatabaseDetails() + "/" + dbID.toString() + "_Columns.csv");
    for (MetaDataInfo metaDataInformation : metaDataInformations) {
      writeToFile(getColumnDetails(metaDataInformation), getPathToWriteDatabaseDetails() + "/" + dbID.toString() + "_Columns.csv");
    }
  }

  public static String getColumnDetails(MetaDataInfo metaDataInformation) {
    String details = "";
    details = details + metaDataInformation.getTableName();
    details = details + "," + metaDataInformation.getTableID().toString();
    details = details + "," + metaDataInformation.getColumnName();
    details = details + "," + metaDataInformation.getColumnID().toString();
    String columnPriority = "";
    // The DEFAULT priority is written as an empty field. getColumnPriority() must not be null.
    if (!metaDataInformation.getColumnPriority().equals(ColumnPriority.DEFAULT)) {
      columnPriority = metaDataInformation.getColumnPriority().toString();
    }
    details = details + "," + columnPriority;
    String defaultFunction = "";
    // A dimension default function takes precedence over a measure default function when both are
    // set.
    if (metaDataInformation.getDefaultUserDimensionFunction() != null) {
      defaultFunction = metaDataInformation.getDefaultUserDimensionFunction().toString();
    } else if (metaDataInformation.getDefaultUserMeasureFunction() != null) {
      defaultFunction = metaDataInformation.getDefaultUserMeasureFunction().toString();
    }
    details = details + "," + defaultFunction;
    // Synonyms are wrapped in double quotes so their inner commas stay in one CSV field. For
    // ["rev","income"] the field is "rev,income".
    details = details + ",\"" + arrayToCommaSeparatedString(metaDataInformation.getSynonyms()) + "\"";
    return details;
  }

  /**
   * Null or empty input gives "". Elements are joined without escaping.
   */
  public static String arrayToCommaSeparatedString(String[] strings) {
    if (strings != null && strings.length > 0) {
      String output = strings[0];
      for (int i = 1; i < strings.length; i++) {
        output = output + "," + strings[i];
      }
      return output;
    }
    return "";
  }

  public static String getTableDetails(MetaDataInfo metaDataInformations) {
    String details = "";
    return details;
  }

  public static String getPathToWriteDatabaseDetails() throws NLPException {
    NLPResource nlpResource = NLPResourceManager.getNLPResource();
    return NLPUtil.getFullPath("./conf/nlp/models/zreports", nlpResource.getBasePath());
  }

  /**
   * Unlike the other flags, this one matches "true" case-insensitively. Any other non-null value
   * gives false, and an absent property gives the constant default.
   */
  public static Boolean isTableViewAllowed() {
    Boolean tableViewAllowed = RAZConstants.DEFAULT_RAZ_TABLE_VIEW_ALLOWED;
    String propertyVal = NLPUtil.getPropertyValue("RAZ_TABLE_VIEW_ALLOWED");
    if (propertyVal != null) {
      if (propertyVal.equalsIgnoreCase("true")) {
        tableViewAllowed = TRUE;
      } else {
        tableViewAllowed = FALSE;
      }
    }
    return tableViewAllowed;
  }

  private static String getStringCriteriaSpanKey(String[] tokens) {
    String dateSpansKey = null;
    try {
      dateSpansKey = "StringCriteriaspans tokens=" + Arrays.toString(tokens);
      return dateSpansKey;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception occured while finding the dateSpansKey ", e);
      return null;
    }
  }

  /**
   * The first primary column comes first, then every other column of the table, each IDHolder
   * appearing only once. Unlike the dimension variant, there is no cap. Errors are logged and the
   * partial list is returned, so a failure never surfaces to the caller.
   */
  public static MetaDataInfo[] getBestMetaDataInfoForTable(MetaDataInfo table, Long dbID) throws Exception {
    List<MetaDataInfo> metaDataInfoList = new ArrayList<>();
    int count = 0;
    try {
      if (table != null) {
        Long clusterID = table.getClusterID();
        Long tableID = table.getTableID();
        MetaDataInfo[] primaryColumns = DataModelAPI.getPrimaryColumns(dbID, clusterID, tableID);
        Set<IDHolder> visitedIDHolder = new HashSet<>();
        if (primaryColumns != null && primaryColumns.length > 0) {
          visitedIDHolder.add(primaryColumns[0].getIDHolder());
          metaDataInfoList.add(primaryColumns[0]);
          count++;
        }
        MetaDataInfo[] bestColumns = DataModelAPI.getAllColumnsFromTable(dbID, clusterID, tableID, FALSE);
        if (bestColumns != null && bestColumns.length > 0) {
          for (MetaDataInfo bestColumn : bestColumns) {
            if (!visitedIDHolder.contains(bestColumn.getIDHolder())) {
              metaDataInfoList.add(bestColumn);
              visitedIDHolder.add(bestColumn.getIDHolder());
              count++;
            }
          }
        }
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception occured while getting the metaDataInfo for table", e);
    }
    return metaDataInfoList.toArray(new MetaDataInfo[metaDataInfoList.size()]);
  }

  /**
   * Builds at most 10 dimensions for a table, with its first primary column first. Columns whose
   * dimension cannot be built are skipped and do not count toward the 10. Any exception is logged,
   * and the dimensions built so far are returned.
   */
  public static Dimension[] getBestDimensionsForTable(MetaDataInfo table, Long dbID) {
    List<Dimension> dimensionList = new ArrayList<>();
    int count = 0;
    try {
      if (table != null) {
        Long clusterID = table.getClusterID();
        Long tableID = table.getTableID();
        MetaDataInfo[] primaryColumns = DataModelAPI.getPrimaryColumns(dbID, clusterID, tableID);
        Set<IDHolder> visitedIDHolder = new HashSet<>();
        if (primaryColumns != null && primaryColumns.length > 0) {
          Dimension dimension = getDimension(primaryColumns[0], dbID);
          // The id is marked visited only when a dimension was added. So if the primary column
          // fails here, it can still be tried again from the full column list.
          if (dimension != null && count < 10) {
            visitedIDHolder.add(primaryColumns[0].getIDHolder());
            dimensionList.add(dimension);
            count++;
          }
        }
        MetaDataInfo[] bestColumns = DataModelAPI.getAllColumnsFromTable(dbID, clusterID, tableID, FALSE);
        if (bestColumns != null && bestColumns.length > 0) {
          for (MetaDataInfo bestColumn : bestColumns) {
            if (!visitedIDHolder.contains(bestColumn.getIDHolder())) {
              Dimension dimension = getDimension(bestColumn, dbID);
              if (dimension != null && count < 10) {
                dimensionList.add(dimension);
                visitedIDHolder.add(bestColumn.getIDHolder());
                count++;
              }
            }
          }
        }
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception occured while getting the dimensions for table", e);
    }
    return dimensionList.toArray(new Dimension[dimensionList.size()]);
  }

  /**
   * Returns null only when exactly one ranked function comes back and its function is null. With
   * zero or several results, the dimension is returned without a function set.
   */
  private static Dimension getDimension(MetaDataInfo metaDataInformation, Long dbID) {
    Dimension dimension = new Dimension();
    dimension.setColumnName(metaDataInformation.getColumnName());
    dimension.setColumnType(metaDataInformation.getColumnType());
    ColumnProperty columnProperty = metaDataInformation.getColumnProperty();
    if (columnProperty != null && columnProperty == ColumnProperty.FORMULA_COLUMN) {
      dimension.setFormulaColumnStatus(TRUE);
    } else {
      dimension.setFormulaColumnStatus(FALSE);
    }
    String[] rawFunctionTokens = null;
    // Text, percent and numeric columns ask for the "actual" function, and date columns ask for
    // "fulldate". Other types pass null tokens.
    if (DataModelUtil.isEntityTypeText(metaDataInformation.getColumnType()) || DataModelUtil.isEntityTypePercent(metaDataInformation.getColumnType())
       || DataModelUtil.isEntityTypeNumeric(metaDataInformation.getColumnType())) {
      rawFunctionTokens = new String[]{"actual"};
    } else if (DataModelUtil.isEntityTypeDate(metaDataInformation.getColumnType())) {
      rawFunctionTokens = new String[]{"fulldate"};
    }
    RankedFunction[] rankedFunctions = EntityFunction.getDimensionFunctions(metaDataInformation, rawFunctionTokens, null, dbID);
    if (rankedFunctions != null && rankedFunctions.length == 1) {
      String function = rankedFunctions[0].getFunction();
      if (function == null) {
        return null;
      }
      dimension.setFunction(InterpretationUtil.getFunctionType(function));
    }
    dimension.setMetaDataInformation(metaDataInformation);
    dimension.setSortType(SortType.NO_SORT);
    dimension.setTableName(metaDataInformation.getTableName());
    return dimension;
  }

  public static Boolean doAutoSuggestCallAfterCreateReport() {
    return NLPUtil.getBooleanPropertyValue(TRUE, "RAZ_ASENGINE_AFTER_CREATEREPORT");
  }

  /**
   * Only checks that the property is set, not that the file exists.
   */
  public static Boolean isServiceConfPresent() {
    String propertyVal = NLPUtil.getPropertyValue("RAZ_SERVICE_CONF_FILE_PATH");
    if (propertyVal != null) {
      return TRUE;
    }
    return FALSE;
  }

  public static String[] getServiceStatsLabels() {
    String[] labels = {};
    try {
      String propertyVal = NLPUtil.getPropertyValue("RAZ_SERVICE_STATS_LABELS");
      if (propertyVal != null) {
        labels = NLPUtil.splitByComma(propertyVal);
      }
      return labels;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception occured while reading service stats labels", e);
      return labels;
    }
  }

  public static String getPathToCorporaConnectorWordsFile() {
    try {
      String propertyVal = NLPUtil.getPropertyValue("CORPORA_CONNECTOR_WORDS_FILE");
      if (propertyVal == null) {
        return null;
      }
      NLPResource nlpResource = NLPResourceManager.getNLPResource();
      String pathToCorporaConnectorWordsFile = NLPUtil.getFullPath(propertyVal, nlpResource.getBasePath());
      return pathToCorporaConnectorWordsFile;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception occured while getting the corpora connector words File", e);
      return null;
    }
  }

  /**
   * Case-sensitive: only "true" enables it, so "TRUE" counts as false.
   */
  public static Boolean isSentenceLoggingEnabled() {
    try {
      String propertyVal = NLPUtil.getPropertyValue("RAZ_STATS_LOG_SENTENCE");
      if (propertyVal != null) {
        if (propertyVal.equals("true")) {
          return TRUE;
        }
        return FALSE;
      }
      return FALSE;
    } catch (Exception e) {
      return FALSE;
    }
  }

  /**
   * True only when the property is exactly "true" and the thread-local flag is present; the result
   * is then that flag's value. Every other case, including exceptions, gives false.
   */
  public static Boolean isForecastEnabled() {
    try {
      String propertyVal = NLPUtil.getPropertyValue("RAZ_IS_FORECAST_ENABLED");
      if (propertyVal != null) {
        if (propertyVal.equals("true")) {
          if (NLPThreadLocal.hasAttribute("NLP_THREADLOCAL_ISFORECAST")) {
            Boolean isForecastEnabledForUser = (Boolean) NLPThreadLocal.getAttribute("NLP_THREADLOCAL_ISFORECAST");
            return isForecastEnabledForUser;
          }
          return FALSE;
        }
        return FALSE;
      }
      return FALSE;
    } catch (Exception e) {
      return FALSE;
    }
  }

  /**
   * Returns false whether or not the property is set.
   */
  public static Boolean useConnectorSynonyms() {
    String propertyVal = NLPUtil.getPropertyValue("USE_CONNECTOR_SYNONYMS");
    if (propertyVal != null && propertyVal.equals("false")) {
      return FALSE;
    }
    return FALSE;
  }

  /**
   * Defaults to true; only the exact value "false" turns it off.
   */
  public static Boolean doUploadRAZStats() {
    try {
      String propertyVal = NLPUtil.getPropertyValue("UPLOAD_RAZ_STATS");
      if (propertyVal != null) {
        if (propertyVal.equals("false")) {
          return FALSE;
        }
        return TRUE;
      }
      return TRUE;
    } catch (Exception e) {
      return TRUE;
    }
  }

  public static Boolean findInsights() {
    try {
      return NLPUtil.getBooleanPropertyValue(FALSE, "RAZ_FIND_INSIGHTS");
    } catch (Exception e) {
      return FALSE;
    }
  }

  public static Boolean areBlackListedTablesAllowedForRelationship() {
    return NLPUtil.getBooleanPropertyValue(FALSE,"RAZ_ALLOW_BLACKLISTED_TABLES_FOR_RELATIONSHIP");
  }

  /**
   * Splits on bare commas without trimming, so "a, b" yields "a" and " b".
   */
  public static String[] getTestCaseTags() {
    try {
      String propertyVal = NLPUtil.getPropertyValue("RAZ_TESTCASE_TAGS");
      if (propertyVal != null) {
        return propertyVal.split(",");
      }
      return RAZConstants.DEFAULT_TESTCASE_TAGS;
    } catch (Exception e) {
      return RAZConstants.DEFAULT_TESTCASE_TAGS;
    }
  }

  /**
   * A value that fails to parse as an integer falls back to the default limit rather than
   * throwing.
   */
  public static Integer getNumberOfLimitedTables() {
    try {
      String propertyVal = NLPUtil.getPropertyValue("NUMBER_OF_TABLES_LIMIT");
      if (propertyVal != null) {
        return Integer.parseInt(propertyVal);
      }
      return RAZConstants.DEFAULT_NUMBER_OF_TABLES_LIMIT;
    } catch (Exception e) {
      return RAZConstants.DEFAULT_NUMBER_OF_TABLES_LIMIT;
    }
  }

  /**
   * Applies the single-set limit to each side separately, so each side can keep up to the limit on
   * its own. Either side may come back null if it was null.
   */
  public static Pair<Set<IDHolder>, Set<IDHolder>> limitNumberOfTables(Pair<Set<IDHolder>, Set<IDHolder>> tableIdsPair) {
    Set<IDHolder> firstTableIds = limitNumberOfTables(tableIdsPair.getFirst());
    Set<IDHolder> secondTableIds = limitNumberOfTables(tableIdsPair.getSecond());
    Pair<Set<IDHolder>, Set<IDHolder>> limitedTableIdsPair = new Pair<Set<IDHolder>, Set<IDHolder>>(firstTableIds, secondTableIds);
    return limitedTableIdsPair;
  }

  /**
   * Keeps at most the configured number of tables; a null set is returned as null. A set no larger
   * than the limit is returned as the same instance. Otherwise the kept members follow the set's
   * iteration order, so which ones survive is not stable. With a limit of 3 and 5 ids, the first 3
   * iterated are kept. A limit of 0 or below still keeps one, because the count is checked only
   * after the add.
   */
  public static Set<IDHolder> limitNumberOfTables(Set<IDHolder> tableIdsArr) {
    Integer numberOfLimitedTableIds = getNumberOfLimitedTables();
    if (tableIdsArr != null) {
      if (tableIdsArr.size() <= numberOfLimitedTableIds) {
        return tableIdsArr;
      }
      Set<IDHolder> limitedTableIds = new HashSet<>();
      int count = 0;
      for (IDHolder tableId : tableIdsArr) {
        count++;
        limitedTableIds.add(tableId);
        if (count >= numberOfLimitedTableIds) {
          break;
        }
      }
      return limitedTableIds;
    }

    return tableIdsArr;
  }

  /**
   * "1" and "2" pick the advanced implementations. Any other value, or none, uses the default one.
   */
  public static RefineSentenceInterface getRedefineSentenceImpl() {
    String propertyVal = NLPUtil.getPropertyValue("RAZ_ALLOW_ADVANCED_UNSTRUCTURED_TO_STRUCTURED_IMPL");
    if (propertyVal != null) {
      if (propertyVal.equals("1")) {
        return new RefineSentenceImpl();
      } else if (propertyVal.equals("2")) {
        return new DynamicRefine();
      }
    }
    return new RefineSentenceDefaultImpl();
  }

  /**
   * Presence alone enables it, whatever the value, so setting it to "false" still returns true.
   */
  public static Boolean isIncompleteHandled() {
    String propertyVal = NLPUtil.getPropertyValue("RAZ_ALLOW_INCOMPLETE_SENTENCE_HANDLING");
    if (propertyVal != null) {
      return TRUE;
    }
    return FALSE;
  }

  public static Boolean isAggregateChunkingAllowed() {
    return FALSE;
  }

  /**
   * Both indexes are inclusive and must lie within tokens. For tokens [a,b,c], indexes 0 to 1 give
   * "a b". When start is past end, the result is empty.
   */
  public static String getTokenUsingStartAndEndIndex(Integer startIndex, Integer endIndex, String[] tokens) {
    StringBuilder stringBuilder = new StringBuilder("");
    for (int i = startIndex; i <= endIndex; i++) {
      stringBuilder.append(tokens[i]).append(" ");
    }
    return stringBuilder.toString().trim();
  }

  public static RAZEntityInfo[] toArray(List<RAZEntityInfo> entityInfoList) {
    if (entityInfoList != null) {
      return entityInfoList.toArray(new RAZEntityInfo[entityInfoList.size()]);
    }
    return new RAZEntityInfo[0];
  }

  /**
   * Returns null when default implementations are in use, when no class is configured, or when
   * instantiation fails. The configured class needs a public no-arg constructor and must implement
   * ResolveConfusion.
   */
  public static ResolveConfusion getResolveConfusionImpl() {
    try {
      NLPResource nlpResource = NLPResourceManager.getNLPResource();
      if (Objects.equals(nlpResource.getUseDefaultImplementations(), TRUE)) {
        LOGGER.log(Level.SEVERE, "Using NLP Chunker. There is no Chunker Implementaiton key in properties");
        return null;
      }
      String resvConfProp = NLPUtil.getPropertyValue("RESOLVECONFUSION_CLASS");
      if (resvConfProp == null) {
        return null;
      }
      return (ResolveConfusion) Class.forName(resvConfProp).newInstance();
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception occured while getting chunker so using the default NLPChunker", e);
      return null;
    }
  }

  public static String getCombinationValidatorImplClass() {
    return NLPUtil.getPropertyValue("COMBINATION_VALIDATOR_IMPL");
  }

  /**
   * Presence alone enables it, whatever the value.
   */
  public static Boolean isPartialMatchEnabled() {
    String partialMatchValue = NLPUtil.getPropertyValue("RAZ_ALLOW_PARTIAL_MATCHES");
    if (partialMatchValue != null) {
      return TRUE;
    }
    return FALSE;
  }
}
