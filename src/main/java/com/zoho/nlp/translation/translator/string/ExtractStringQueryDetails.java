/*
 * Turns a user query into a StringCriteria whose individual criteria each carry a match type
 * (starts with, ends with, contains or equals), a value and an inclusion flag. The regex route
 * runs the patterns loaded by StringCriteriaPatternHandler against the lower-cased query and stops
 * at the first full match. It cuts the value out of the original query so its case is kept. If
 * nothing matches or an error occurs, the whole query becomes one included EQUALS criterion. The
 * model route passes named-entity and group spans through superclass helpers and builds one
 * criterion per exactstrval span. extractStringCriteria uses only the regex route.
 */
package com.zoho.nlp.translation.translator.string;

import com.zoho.nlp.translation.datastructure.string.StringCriteria;
import com.zoho.nlp.translation.datastructure.string.StringIndvCriteria;
import com.zoho.nlp.translation.translator.AbstractTranslator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import opennlp.tools.util.Span;

/**
 * Provides methods to handle String Criteria.
 *
 */

public class ExtractStringQueryDetails extends AbstractTranslator {
  private static final Logger LOGGER = Logger.getLogger(ExtractStringQueryDetails.class.getName());

  /**
   * Extract String Criteria information from the given query using the loaded regex patterns.
   */
  public StringCriteria extractStringCriteria(Span[] namedEntitySpans, Span[] groupSpans, String[] tokens, String orgQuery) {
    // The span and token arguments are ignored; only the original query is used.
    return extractStringCriteriaUsingRegex(orgQuery);
  }

  /**
   * Extracts String Criteria using the loaded string criteria patterns.
   *
   * @param orgQuery
   *          Original string query
   * @return StringCriteria String criteria extracted from the query string
   */
  public StringCriteria extractStringCriteriaUsingRegex(String orgQuery) {
    // This stays null until some pattern yields a value, and null at the end triggers the EQUALS
    // fallback below.
    StringCriteria stringCriteria = null;
    try {
      // Each call gets a new array from the handler, which is empty if no patterns were loaded.
      StringPattern[] stringPatterns = StringCriteriaPatternHandler.getStringCriteriaPatterns();
      // Matching runs on the lower-cased text, but the value is cut from orgQuery at the same
      // indexes, so both strings must have equal lengths. If orgQuery is null, it throws here, the
      // error is logged, and the fallback runs.
      String lowerCasedQuery = orgQuery.toLowerCase();
      if (stringPatterns != null && stringPatterns.length > 0) {
        for (StringPattern stringPattern : stringPatterns) {
          Pattern pattern = stringPattern.getPattern();
          Integer groupNo = stringPattern.getGroupNo();
          String type = stringPattern.getStringPatternType();
          Boolean negationStatus = stringPattern.isNegation();
          Matcher matcher = pattern.matcher(lowerCasedQuery);
          String targetStringCriteria = null;
          // matches() needs the pattern to cover the whole query, not just a part of it.
          if (matcher.matches()) {
            String lowerCasedTargetCriteria = matcher.group(groupNo);
            int targetStringStartIndex = 0;
            // The start index is the summed length of groups 1 to groupNo-1, which assumes those
            // groups sit one after another from index 0. Example: pattern (starts with )(.*) with
            // groupNo 2 on "Starts with Abc" gives start 12 and end 12 + 3 = 15, so the value is
            // "Abc" with its case kept.
            for (int i = 1; i < groupNo; i++) {
              String tempString = matcher.group(i);
              // A group that did not take part in the match returns null and adds no length.
              if (tempString != null) {
                targetStringStartIndex += tempString.length();
              }
            }
            int targetStringEndIndex = targetStringStartIndex + lowerCasedTargetCriteria.length();
            targetStringCriteria = orgQuery.substring(targetStringStartIndex, targetStringEndIndex);
          }
          if (targetStringCriteria != null) {
            StringIndvCriteria[] stringIndvCriteria = new StringIndvCriteria[1];
            stringIndvCriteria[0] = new StringIndvCriteria();
            StringIndvCriteria.StringIndvCriteriaType stringIndvCriteriaType = getStringIndvCriteriaType(type);
            stringIndvCriteria[0].setStringIndvCriteriaType(stringIndvCriteriaType);
            stringIndvCriteria[0].setStringValue(targetStringCriteria);
            // A pattern marked as negation produces an excluded criterion.
            stringIndvCriteria[0].setCriteriaIncluded(!negationStatus);
            stringCriteria = new StringCriteria();
            stringCriteria.setStringCriteria(stringIndvCriteria);
            // The first matching pattern wins, so the pattern order in the loaded file sets
            // priority.
            break;
          }
        }
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception occured while using regex patterns for finding string criteria", e);
    }
    // Reached when no pattern matched, the list was empty, or an exception was caught.
    if (stringCriteria == null) {
      StringIndvCriteria[] stringIndvCriteria = new StringIndvCriteria[1];
      stringIndvCriteria[0] = new StringIndvCriteria();
      StringIndvCriteria.StringIndvCriteriaType stringIndvCriteriaType = StringIndvCriteria.StringIndvCriteriaType.EQUALS;
      stringIndvCriteria[0].setStringIndvCriteriaType(stringIndvCriteriaType);
      stringIndvCriteria[0].setStringValue(orgQuery);
      stringIndvCriteria[0].setCriteriaIncluded(Boolean.TRUE);
      stringCriteria = new StringCriteria();
      stringCriteria.setStringCriteria(stringIndvCriteria);
    }
    return stringCriteria;
  }

  /**
   * Type names are compared ignoring case. exactstrval and any unrecognised name both map to
   * EQUALS, and a null type throws.
   */
  public StringIndvCriteria.StringIndvCriteriaType getStringIndvCriteriaType(String type) {
    if (type.equalsIgnoreCase("start")) {
      return StringIndvCriteria.StringIndvCriteriaType.STARTS_WITH;
    } else if (type.equalsIgnoreCase("end")) {
      return StringIndvCriteria.StringIndvCriteriaType.ENDS_WITH;
    } else if (type.equalsIgnoreCase("contains")) {
      return StringIndvCriteria.StringIndvCriteriaType.CONTAINS;
    } else if (type.equalsIgnoreCase("exactstrval")) {
      return StringIndvCriteria.StringIndvCriteriaType.EQUALS;
    }
    return StringIndvCriteria.StringIndvCriteriaType.EQUALS;
  }

  /**
   * Extracts string criteria using NLP model (train to recognize values in the query).
   *
   * @param namedEntitySpans
   *          Span of named entities extracted using NLP model
   * @param groupSpans
   *          Span of criteria type groups extracted using NLP model
   * @param tokens
   *          Tokenized user query
   * @param orgQuery
   *          Original user query
   */
  public StringCriteria extractStringCriteriaUsingModel(Span[] namedEntitySpans, Span[] groupSpans, String[] tokens, String orgQuery) {
    try {
      TreeMap<Integer, Span> stringEntitiesMap = createMap(namedEntitySpans);
      HashMap<String, Span[]> stringIndvGroupContents = getIndvGroupSpans(groupSpans);
      StringCriteria stringCriteria = new StringCriteria();
      // The criteria of every group are collected and set together.
      ArrayList<StringIndvCriteria> allStringIndvCriteria = new ArrayList<StringIndvCriteria>();
      // HashMap iteration order is not fixed, so criteria from different groups come out in no set
      // order.
      for (Map.Entry<String, Span[]> entry : stringIndvGroupContents.entrySet()) {
        String tempGroupName = entry.getKey();
        Span[] tempGroupSpans = entry.getValue();
        StringIndvCriteria[] stringIndvCriteria = extractIndvStringCriteria(stringEntitiesMap, tempGroupSpans, tokens);
        allStringIndvCriteria.addAll(Arrays.asList(stringIndvCriteria));
      }
      // With no groups, the StringCriteria is returned without its criteria array set.
      if (!stringIndvGroupContents.isEmpty()) {
        stringCriteria.setStringCriteria(allStringIndvCriteria.toArray(new StringIndvCriteria[allStringIndvCriteria.size()]));
      }
      return stringCriteria;
    } catch (Exception e) {
      // Any failure returns null rather than an empty result, and the exception itself is not
      // passed to the log.
      LOGGER.log(Level.WARNING, "Failed to translate String Criteira " + Arrays.toString(tokens));
      return null;
    }
  }

  /**
   * Picks one match type for the whole group by the first key present, in the order start, end,
   * contains, otherwise EQUALS. It then builds one criterion of that type per exactstrval span.
   * With no exactstrval spans it returns an empty array, and it never sets the inclusion flag.
   */
  private StringIndvCriteria[] extractIndvStringCriteria(TreeMap<Integer, Span> stringEntitiesMap, Span[] groupSpans, String[] tokens) {
    HashMap<String, Span[]> indvNERSpans = getNerSpans(groupSpans, stringEntitiesMap);
    ArrayList<String> stringValues = new ArrayList<String>();
    ArrayList<StringIndvCriteria> stringIndvCriteriaList = new ArrayList<StringIndvCriteria>();
    StringIndvCriteria.StringIndvCriteriaType valueType;
    if (indvNERSpans.containsKey("start")) {
      valueType = StringIndvCriteria.StringIndvCriteriaType.STARTS_WITH;
    } else if (indvNERSpans.containsKey("end")) {
      valueType = StringIndvCriteria.StringIndvCriteriaType.ENDS_WITH;
    } else if (indvNERSpans.containsKey("contains")) {
      valueType = StringIndvCriteria.StringIndvCriteriaType.CONTAINS;
    } else {
      valueType = StringIndvCriteria.StringIndvCriteriaType.EQUALS;
    }
    if (indvNERSpans.containsKey("exactstrval")) {
      Span[] stringValueSpans = indvNERSpans.get("exactstrval");
      for (int i = 0; i < stringValueSpans.length; i++) {
        stringValues.add(getTokensCorrespondingToSpan(stringValueSpans[i], tokens));
      }
    }

    for (int i = 0; i < stringValues.size(); i++) {
      StringIndvCriteria stringIndvCriteria = new StringIndvCriteria();
      stringIndvCriteria.setStringValue(stringValues.get(i));
      stringIndvCriteria.setStringIndvCriteriaType(valueType);
      stringIndvCriteriaList.add(stringIndvCriteria);
    }

    return stringIndvCriteriaList.toArray(new StringIndvCriteria[stringIndvCriteriaList.size()]);
  }

}
