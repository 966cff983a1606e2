/*
 * Builds autosuggestion templates from tokenized queries. getASTemplate walks the NER spans in
 * order, copies the plain tokens between them, and replaces each span with a label chosen by its
 * type, using chunk (group) spans, AS span metadata or data-model lookups where the type alone is
 * not enough. getStandardizedASTemplate normalizes template text with phrase-synonym dictionary
 * spans and then double-quote preprocessing. The date-criteria helpers run a date-criteria NER
 * pass and collapse its parts into one label. getOriginalKey and getOriginalNERSpans map template
 * labels back to NER types, and all methods are static.
 */
package com.zoho.nlp.raz.autosuggestion;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.dictionary.DictionaryHandler;
import com.zoho.nlp.engine.PreProcessedInfo;
import com.zoho.nlp.engine.PreprocessDoubleQuotes;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.raz.autosuggestion.phrasepredictor.PhrasePredictorUtil;
import com.zoho.nlp.raz.autosuggestion.phrasepredictor.TemplateConstants;
import com.zoho.nlp.raz.datamodelapi.RAZDataModelAPI;
import com.zoho.nlp.raz.function.EntityFunction;
import com.zoho.nlp.translation.AbstractEngine;
import com.zoho.nlp.translation.TranslationEngine;
import com.zoho.nlp.translation.translator.util.TranslatorsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import opennlp.tools.namefind.RegexNameFinder;
import opennlp.tools.util.Span;

import org.xml.sax.SAXException;

public class ASTemplateGenerator {

  private static final Logger LOGGER = Logger.getLogger(ASTemplateGenerator.class.getName());

  /**
   * Standardization runs in two stages: dictionary substitution, then quote preprocessing of the
   * whitespace-split result. Any caught exception is logged, and the last value assigned is
   * returned, which may be the input or only the dictionary-refined text.
   */
  public static String getStandardizedASTemplate(String template, Boolean usePartialMatches, Long dbID, Long clusterID) {
    String standardizedTemplate = template;
    try {
      RegexNameFinder templateRegexNameFinder = DictionaryHandler
          .getRegexNameFinder(DictionaryHandler.Type.PHRASE_SYNONYM);
      // With no phrase-synonym finder the dictionary stage is skipped and the raw template goes
      // straight to quote preprocessing.
      if (templateRegexNameFinder != null) {
        Span[] templateDictionarySpans = templateRegexNameFinder.find(template);
        // Overlapping dictionary matches are merged and then refined against the template before
        // substitution, so each region is replaced once.
        Span[] refinedSpans = TranslatorsUtil.mergeSpans(templateDictionarySpans);
        refinedSpans = TranslatorsUtil.getRefinedSpans(refinedSpans, template);
        standardizedTemplate = TranslatorsUtil.getRefinedValueUsingDictionarySpans(refinedSpans, template);
      }
      PreprocessDoubleQuotes doubleQuotePreprocessor = new PreprocessDoubleQuotes();
      // Splitting on runs of whitespace gives the token array the preprocessor expects; its
      // preprocessed tokens are joined back into a single string.
      PreProcessedInfo preProcessedInfo = doubleQuotePreprocessor.getPreProcessedInfo(standardizedTemplate.split("\\s+"),
          usePartialMatches, dbID, clusterID);
      standardizedTemplate = DataModelUtil.arrayToString(preProcessedInfo.getPreProcessedTokens());
    } catch (NLPException | IOException | ParserConfigurationException | SAXException e) {
      LOGGER.log(Level.SEVERE, "Exception occured while standardizing the template " + template, e);
    }
    return standardizedTemplate;
  }

  /**
   * @fn getASTemplate
   * @brief Method to get Query Template
   * @param tokens - Tokens
   * @param nerSpans - NER Spans of the query
   * @param chunkSpans - array of spans for group by
   * @param asSpanArr - array of AS spans
   */

  public static String getASTemplate(String[] tokens, Span[] nerSpans, Span[] chunkSpans, ASSpan[] asSpanArr,
      Boolean useWhiteSpace, Long zdbid, Long clusterId) throws IOException, Exception {
    // The builder is seeded with a space and trimmed at the end, so a leading separator never
    // reaches the result.
    StringBuilder templateBuilder = new StringBuilder(" ");
    // Token indices map to tokens; getSpanContent removes the entries it reads, so each span's
    // tokens are consumed from this map as they are rendered.
    HashMap<Integer, String> tokensMap = new HashMap<>();
    for (int i = 0; i < tokens.length; i++) {
      tokensMap.put(i, tokens[i]);
    }

    /*
     * Grouping chunk spans by span type to get intermediate group by
     */
    Map<String, ArrayList<Span>> groupWiseSpans = getGroupWiseSpans(chunkSpans);

    /*
     * Grouping ner spans by start-end wise for getting span type
     */
    Map<String, Span> startEndWiseSpan = getStartEndWiseSpan(nerSpans);

    // start is the first token index not yet emitted; each gap is copied from the previous span's
    // end to the next span's start, so nerSpans are expected in start order without overlap.
    Integer start = 0;
    Integer end = null;

    // Example with whitespace: tokens sales, by, region and NER spans measure [0,1) and dimension
    // [2,3) give the gap token "by" between two labels, so the result is "measure by dimension".
    for (Span nerSpan : nerSpans) {
      end = nerSpan.getStart();
      String spanType = nerSpan.getType();
      for (int intermediate = start; intermediate < end; intermediate++) {
        templateBuilder.append(tokensMap.get(intermediate));
        // Without whitespace the tokens and labels are concatenated directly.
        if (useWhiteSpace) {
          templateBuilder.append(" ");
        }
      }

      switch (spanType) {
        // The span's tokens are joined with spaces and re-analysed as a date criteria to produce a
        // label such as relativedate or rangedate.
        case "datecriteria":
          String dateCriteria = getSpanContent(tokensMap, nerSpan.getStart(), nerSpan.getEnd());
          String dateCriteriaType = getDateCriteriaTemplate(dateCriteria.trim());
          templateBuilder.append(dateCriteriaType);
          break;
        case "numericcriteria":
        case "range":
        case "lesser":
        case "greater":
          // All numeric criteria variants keep their own span type as the label.
          String numericCriteriaType = getNumericCriteriaTemplate(nerSpan);
          templateBuilder.append(numericCriteriaType);
          break;
        case "criteria":
          // A string criteria becomes criteria_withparent when its chunk group also holds a
          // criteria key, or measurefunction when no chunk span matches its bounds.
          String stringCriteriaType = getStringCriteriaTemplate(nerSpan, chunkSpans, groupWiseSpans, startEndWiseSpan);
          templateBuilder.append(stringCriteriaType);
          break;
        case "datecriteriakey":
        case "numericcriteriakey":
        case "stringcriteriakey":
          templateBuilder.append(spanType);
          break;
        case "criteriaKey":
          // The key's text drives a column-type lookup that yields datecriteriakey,
          // numericcriteriakey or stringcriteriakey.
          String criteriaKeyValue = getSpanContent(tokensMap, nerSpan.getStart(), nerSpan.getEnd());
          String criteriaKeyType = getCriteriaKeyType(criteriaKeyValue, nerSpan, asSpanArr, zdbid, clusterId);
          templateBuilder.append(criteriaKeyType);
          break;
        case "topbottom":
          String topBotCriteria = getTopBotCriteriaTemplate(nerSpan);
          templateBuilder.append(topBotCriteria);
          break;
        case "datefunction":
          // The date function text is mapped to its function type by EntityFunction.
          String dateFunctionValue = getSpanContent(tokensMap, nerSpan.getStart(), nerSpan.getEnd());
          templateBuilder.append(getDateFunctionType(dateFunctionValue));
          break;
        case "datefunctiontype2":
          templateBuilder.append("datefunctiontype2");
          break;
        case "dimensionfunction":
          templateBuilder.append("dimensionfunction");
          break;
        case "function":
        case "measurefunction":
          templateBuilder.append(getNumericFunction(nerSpan, chunkSpans, groupWiseSpans, startEndWiseSpan));
          break;
        case "negation":
          templateBuilder.append("negation");
          break;
        case "numericfilterfunction":
          templateBuilder.append("numericfilterfunction");
          break;
        case "measure":
        case "dimension":
          templateBuilder.append(spanType);
          break;
        case "reporttype":
          templateBuilder.append(spanType);
          break;
        case "windowfunction":
          templateBuilder.append(spanType);
          break;
        case "sort":
          templateBuilder.append(getSortType(nerSpan, chunkSpans, groupWiseSpans, startEndWiseSpan));
          break;
        default:
          // Span types not listed above are rendered as their own tokens rather than as a label.
          String spanContent = getSpanContent(tokensMap, nerSpan.getStart(), nerSpan.getEnd());
          templateBuilder.append(spanContent);
          break;

      }
      // The next gap starts right after this span.
      start = nerSpan.getEnd();
      if (useWhiteSpace) {
        templateBuilder.append(" ");
      }
    }

    // Copies the tokens after the last span, or every token when nerSpans is empty.
    for (int intermediate = start; intermediate < tokens.length; intermediate++) {
      templateBuilder.append(tokensMap.get(intermediate));
      if (useWhiteSpace) {
        templateBuilder.append(" ");
      }
    }
    return templateBuilder.toString().trim();
  }





  /**
   * @fn getGroupWiseSpans
   * @brief Method to group the chunk spans by its type
   * @param chunkSpans - chunk spans
   * @return - Map containing teh span type as key and list of spans with that type as value
   */

  private static Map<String, ArrayList<Span>> getGroupWiseSpans(Span[] chunkSpans) {
    // Groups chunk spans by type, keeping input order inside each list; spans that repeat are all
    // kept.
    Map<String, ArrayList<Span>> groupWiseSpans = new HashMap<>();
    for (Span chunkSpan : chunkSpans) {
      String spanType = chunkSpan.getType();
      if (groupWiseSpans.containsKey(spanType)) {
        groupWiseSpans.get(spanType).add(chunkSpan);
      } else {
        ArrayList<Span> tempSpan = new ArrayList<>();
        tempSpan.add(chunkSpan);
        groupWiseSpans.put(spanType, tempSpan);
      }
    }
    return groupWiseSpans;
  }

  /**
   * Key built from span bounds, e.g. a span covering [3,5) gives "3_5".
   */
  private static String getStartEndSpan(Span span) {
    return span.getStart() + "_" + span.getEnd();
  }

  /**
   * @fn getStartEndWiseSpan
   * @brief Method to group the NER spans by start and end positions of the spans
   * @param nerSpans - NER Spans
   * @return - Map containing start-end postion as key and corresponding NER span as value
   */
  private static Map<String, Span> getStartEndWiseSpan(Span[] nerSpans) {
    // When two NER spans share the same bounds, the later one overwrites the earlier in this map.
    Map<String, Span> startEndWiseSpan = new HashMap<>();
    for (Span nerSpan : nerSpans) {
      startEndWiseSpan.put(getStartEndSpan(nerSpan), nerSpan);
    }
    return startEndWiseSpan;
  }

  /**
   * @fn getSortType
   * @brief Method to get the sort span from ner spans and identify its type
   * @param nerSpan - sort type NER span
   * @param groupSpans - array of all group span
   * @param groupWiseSpans - Group wise spans map:key value-span type,value -array of spans
   * @param startEndWiseNERSpan - NER spans start wise grouped map
   */

  private static String getSortType(Span nerSpan, Span[] groupSpans, Map<String, ArrayList<Span>> groupWiseSpans,
      Map<String, Span> startEndWiseNERSpan) {
    // The sort span's group is the type of the chunk span with identical bounds; the spans in that
    // group are checked in order, and the first one that coincides with a dimension or measure NER
    // span decides the label.
    String targetGroup = getTargetGroup(nerSpan, groupSpans);

    if (targetGroup == null) {
      return "dimensionsort";
    }
    ArrayList<Span> targetSpans = groupWiseSpans.get(targetGroup);
    // targetSpans is present here because getTargetGroup and the group map are both built from the
    // same chunk spans when called from getASTemplate.
    for (int i = 0; i < targetSpans.size(); i++) {
      Span targetGroupSpan = targetSpans.get(i);
      String startEndNERSpan = getStartEndSpan(targetGroupSpan);
      String targetSpanType = null;
      if (startEndWiseNERSpan.containsKey(startEndNERSpan)) {
        targetSpanType = startEndWiseNERSpan.get(startEndNERSpan).getType();
        if (targetSpanType.equals("dimension")) {
          return "dimensionsort";
        } else if (targetSpanType.equals("measure")) {
          return "measuresort";
        }
      }
    }
    // Falls back to dimensionsort when no span in the group matches a dimension or measure NER
    // span.
    return "dimensionsort";
  }

  /**
   * @fn getTargetGroup
   * @brief Method to get the target group(column) for the given NER spans
   * @param nerSpan - measure/dimension NER span
   * @param groupSpans - array of all group span
   * @return - type - target group
   */

  private static String getTargetGroup(Span nerSpan, Span[] groupSpans) {
    int nerSpanStart = nerSpan.getStart();
    int nerSpanEnd = nerSpan.getEnd();

    String targetGroup = null;
    // The loop does not stop at a match, so the last chunk span with the same bounds decides the
    // group; null means no chunk span matches.
    for (Span groupSpan : groupSpans) {
      if (groupSpan.getStart() == nerSpanStart && groupSpan.getEnd() == nerSpanEnd) {
        targetGroup = groupSpan.getType();
      }
    }
    return targetGroup;
  }

  /**
   * @fn getNumericFunction
   * @brief Method to get the numeric function type for the given function NER span; always the measure function type
   * @param nerSpan - function NER span
   * @param groupSpans - array of all group span
   * @param groupWiseSpans - Group wise spans map:key value-span type,value -array of spans
   * @param startEndWiseNERSpan - NER spans start wise grouped map
   */

  private static String getNumericFunction(Span nerSpan, Span[] groupSpans, Map<String, ArrayList<Span>> groupWiseSpans,
      Map<String, Span> startEndWiseNERSpan) {
    return "measurefunction";
  }

  /**
   *
   * @fn getDateFunctionType
   * @brief Method to get the date function type
   * @param dateFunction
   *
   */
  private static String getDateFunctionType(String dateFunction) {
    return EntityFunction.getDateFunctionType(dateFunction);
  }

  /**
   * Builds a fresh index map for each call, so the removals in the map overload leave the caller's
   * array untouched.
   */
  private static String getSpanContent(String[] tokens, int start, int end) {
    HashMap<Integer, String> tokensMap = new HashMap<>();
    for (int i = 0; i < tokens.length; i++) {
      tokensMap.put(i, tokens[i]);
    }
    return getSpanContent(tokensMap, start, end);
  }

  /**
   * Joins every token whose index lies in [start, end) and removes it from the map; an empty range
   * returns an empty string after trimming.
   */
  private static String getSpanContent(HashMap<Integer, String> tokensMap, int start, int end) {
    StringBuilder spanValueBuilder = new StringBuilder(" ");
    // An explicit iterator lets entries be removed during traversal without a
    // ConcurrentModificationException.
    Iterator iterator = tokensMap.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<Integer, String> entry = (Map.Entry<Integer, String>) iterator.next();
      Integer key = entry.getKey();
      String value = entry.getValue();

      // Consumed tokens are removed from the map
      if ((key >= start) && (key < end)) {
        spanValueBuilder.append(value).append(" ");
        iterator.remove();
      }
    }
    return spanValueBuilder.toString().trim();
  }

  /**
   *
   * @fn getFormatTypeForRelativeDate
   * @brief Method to get format type for relative date
   * @param relativeDate
   */

  public static String getFormatTypeForRelativeDate(String relativeDate) throws Exception {
    // Runs date-criteria NER and returns the first format span whose standardized form is year,
    // quarter, month, week, day or hour; it returns null when no span qualifies.
    TranslationEngine translationEngine = new TranslationEngine();
    AbstractEngine abstractTransEngine =
        translationEngine.getTranslationSubEngine(TranslationEngine.TranslationType.DATE_CRITERIA);
    String standardizedCriteria = translationEngine.getStandardizedCriteria(abstractTransEngine, relativeDate);
    String[] tokens = translationEngine.getTokens(standardizedCriteria);
    Span[] dateSpanArr = translationEngine.getNERSpans(relativeDate, TranslationEngine.TranslationType.DATE_CRITERIA);

    for (Span dateSpan : dateSpanArr) {
      // Null entries in the span array are skipped.
      if (dateSpan != null) {
        String spanType = dateSpan.getType();
        if (spanType.equals("format")) {
          String token = ASTemplateGenerator.getSpanContent(tokens, dateSpan.getStart(), dateSpan.getEnd());
          if (token != null) {
            String type = TranslatorsUtil.getStandardizedFormat(token);
            if (type != null) {
              // A standardized format outside the six units falls through and the loop moves on to
              // the next span.
              switch (type) {
                case "year":
                  return "year";
                case "quarter":
                  return "quarter";
                case "month":
                  return "month";
                case "week":
                  return "week";
                case "day":
                  return "day";
                case "hour":
                  return "hour";
              }
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Spans are ordered by TemplateConstants.AS_ORDERED_DATECRITERIA before labelling, so the
   * generated label parts follow that order and not the order of the text.
   */
  public static String getDateCriteriaTemplate(String dateCriteria) throws Exception {
    TranslationEngine translationEngine = new TranslationEngine();
    Span[] dateSpanArr =
        translationEngine.getNERSpans(dateCriteria, TranslationEngine.TranslationType.DATE_CRITERIA);
    dateSpanArr = getSortedDateCriteriaSpan(dateSpanArr);
    StringBuilder dateCriteriaTemplateBuilder = new StringBuilder("");
    HashSet<String> dateCriteriaTemplateSet = new HashSet<>();
    Set<String> uniqueSpanTypes = new HashSet<>();

    for (Span dateSpan : dateSpanArr) {
      uniqueSpanTypes.add(dateSpan.getType());
    }

    // A relative date with no format or weekname part keeps its own text, e.g. "a b" becomes
    // "a_b"; with a format or weekname it becomes relativedate.
    if (uniqueSpanTypes.contains("relative")) {
      if (!uniqueSpanTypes.contains("format")
          && !uniqueSpanTypes.contains("weekname")) {
        dateCriteriaTemplateBuilder.append(dateCriteria);
      } else {
        dateCriteriaTemplateBuilder.append("relativedate");
      }
    } else if (uniqueSpanTypes.contains("startinclude")
        || uniqueSpanTypes.contains("startdontinclude")
        || uniqueSpanTypes.contains("endinclude")
        || uniqueSpanTypes.contains("enddontinclude")) {
      // A start/end boundary together with any other type becomes rangedate; a boundary type alone
      // keeps the original text.
      if (uniqueSpanTypes.size() > 1) {
        dateCriteriaTemplateBuilder.append("rangedate");
      } else {
        dateCriteriaTemplateBuilder.append(dateCriteria);
      }
    } else {
      // Otherwise each span's type becomes a label part, date and informaldate collapse into one
      // "date", and repeats are dropped.
      for (Span dateSpan : dateSpanArr) {
        // The space is added before each span even when its label is skipped, so spans of types
        // date, informaldate and X give "date  X" and finally "date__X".
        dateCriteriaTemplateBuilder.append(" ");
        if (dateSpan.getType().equals("date")
            || dateSpan.getType().equals("informaldate")) {
          if (!dateCriteriaTemplateSet.contains("date")) {
            dateCriteriaTemplateBuilder.append("date");
            dateCriteriaTemplateSet.add("date");
          }
        } else if (!dateCriteriaTemplateSet.contains(dateSpan.getType())) {
          dateCriteriaTemplateBuilder.append(dateSpan.getType());
          dateCriteriaTemplateSet.add(dateSpan.getType());
        }
      }
    }
    String trimmedDateCriteria = dateCriteriaTemplateBuilder.toString().trim();
    // Underscores keep the date label a single token inside the template.
    return trimmedDateCriteria.replace(" ", "_");
  }

  /**
   * The span type itself is the label for numeric criteria.
   */
  public static String getNumericCriteriaTemplate(Span numericCriteriaSpan) throws Exception {
    return numericCriteriaSpan.getType();
  }

  public static String getStringCriteriaTemplate(Span nerSpan, Span[] groupSpans,
      Map<String, ArrayList<Span>> groupWiseSpans, Map<String, Span> startEndWiseNERSpan) {
    // With no chunk span on the same bounds the criteria is labelled measurefunction.
    String targetGroup = getTargetGroup(nerSpan, groupSpans);
    if (targetGroup == null) {
      return "measurefunction";
    }
    ArrayList<Span> targetGroupSpans = groupWiseSpans.get(targetGroup);
    // Any span in the same group that coincides with a criteriaKey or stringcriteriakey NER span
    // gives criteria_withparent; otherwise the span keeps its own type.
    if (targetGroupSpans != null) {
      for (int i = 0; i < targetGroupSpans.size(); i++) {
        Span targetGroupSpan = targetGroupSpans.get(i);
        String startEndNERSpan = getStartEndSpan(targetGroupSpan);
        String targetSpanType = null;
        if (startEndWiseNERSpan.containsKey(startEndNERSpan)) {
          targetSpanType = startEndWiseNERSpan.get(startEndNERSpan).getType();
          if (targetSpanType != null && (targetSpanType.equals("criteriaKey") || targetSpanType.equals("stringcriteriakey"))) {
            return "criteria_withparent";
          }
        }
      }
    }
    return nerSpan.getType();
  }

  public static String getTopBotCriteriaTemplate(Span topBotSpan) {
    return topBotSpan.getType();
  }

  /**
   * For each type in the configured order, only the first matching span is moved to the front; the
   * remaining spans follow in their original order, e.g. order [A, B] and spans B1, A1, B2 give
   * A1, B1, B2.
   */
  private static Span[] getSortedDateCriteriaSpan(Span[] dateCriteriaSpans) {
    ArrayList<Span> spanList = new ArrayList<Span>();
    ArrayList<Span> tempSpanList = new ArrayList<Span>(Arrays.asList(dateCriteriaSpans));
    for (String orderedCriteria : TemplateConstants.AS_ORDERED_DATECRITERIA) {
      for (int j = 0; j < tempSpanList.size(); j++) {
        if (orderedCriteria.equals(tempSpanList.get(j).getType())) {
          spanList.add(tempSpanList.get(j));
          tempSpanList.remove(j);
          break;
        }
      }
    }
    for (int i = 0; i < tempSpanList.size(); i++) {
      spanList.add(tempSpanList.get(i));
    }
    return spanList.toArray(new Span[spanList.size()]);
  }

  /**
   * Without AS spans the key keeps its NER type. Otherwise an AS span with identical bounds and
   * metadata supplies the first metadata column type, and the last such match wins. If no label
   * results, the key text is ranked against the data model: the top match's column type is used,
   * and an empty result gives stringcriteriakey.
   */
  private static String getCriteriaKeyType(String criteriaKeyValue, Span span, ASSpan[] asSpanArr, Long zdbid,
      Long clusterId) throws Exception {
    String criteriaKeyType = "";
    if (asSpanArr == null) {
      return span.getType();
    }
    for (ASSpan asSpan : asSpanArr) {
      if (((asSpan.getStart() == span.getStart()) && (asSpan.getEnd() == span.getEnd()))) {
        if (asSpan.getMetaInfo().length > 0) {
          // Only the first metadata entry's column type is considered.
          ColumnType locationColumnType = asSpan.getMetaInfo()[0].getColumnType();
          criteriaKeyType = getCriteriaKeyTypeBasedOnColType(locationColumnType);
        }
      }
    }
    // An empty label covers both the case with no matching AS span and a column type that maps to
    // no key type.
    if (criteriaKeyType.length() == 0) {
      MetaDataInfo[] columnDetails = RAZDataModelAPI.getMetaCandidatesByEntity(criteriaKeyValue, Boolean.TRUE, zdbid, clusterId)
          .getRankedMatches();
      if (columnDetails.length > 0) {
        criteriaKeyType = getCriteriaKeyTypeBasedOnColType(columnDetails[0].getColumnType());
      } else {
        criteriaKeyType = "stringcriteriakey";
      }
    }
    return criteriaKeyType;
  }

  /**
   * Percent columns count as numeric; a column type that is neither date, numeric, percent nor
   * text yields an empty string.
   */
  private static String getCriteriaKeyTypeBasedOnColType(ColumnType locationColumnType) {
    if (DataModelUtil.isEntityTypeDate(locationColumnType)) {
      return "datecriteriakey";
    } else if (DataModelUtil.isEntityTypeNumeric(locationColumnType) || DataModelUtil.isEntityTypePercent(locationColumnType)) {
      return "numericcriteriakey";
    } else if (DataModelUtil.isEntityTypeText(locationColumnType)) {
      return "stringcriteriakey";
    } else {
      return "";
    }
  }

  /**
   * Reverses template labels to NER types: numeric criteria variants become numericcriteria,
   * measure and dimension functions become function, both date function labels become
   * datefunction, criteria key labels become criteriaKey, and members of the phrase predictor's
   * date-criteria set become datecriteria. Any other key is returned unchanged.
   */
  public static String getOriginalKey(String key) {
      String orgNERType;
      orgNERType = key;
      if (key.equals("dimension") || key.equals("measure") || key.equals("group")
          || key.equals("criteria")) {
        orgNERType = key;
      } else if (key.equals("numericcriteria") || key.equals("greater")
          || key.equals("lesser") || key.equals("range")) {
        orgNERType = "numericcriteria";
      } else if (key.equals("measurefunction") || key.equals("dimensionfunction")) {
        orgNERType = "function";
      } else if (key.equals("datefunction") || key.equals("datefunctiontype2")) {
        orgNERType = "datefunction";
      } else if (key.equals("datecriteriakey") || key.equals("numericcriteriakey")
          || key.equals("stringcriteriakey")) {
        orgNERType = "criteriaKey";
      }else if (PhrasePredictorUtil.isEntityPresentInDateCriteriaSet(key)) {
        orgNERType = "datecriteria";
      }
      return orgNERType;
  }

  /**
   * Builds new spans with the same bounds and mapped types, so the input array is not modified.
   */
  public static Span[] getOriginalNERSpans(Span[] nerSpans) {
    Span[] orgNERSpans = new Span[nerSpans.length];
    for (int i = 0; i < nerSpans.length; i++) {
      orgNERSpans[i] = new Span(nerSpans[i].getStart(), nerSpans[i].getEnd(), getOriginalKey(nerSpans[i].getType()));
    }
    return orgNERSpans;
  }

}
