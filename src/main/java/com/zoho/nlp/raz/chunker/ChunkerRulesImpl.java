/*
 * Applies rule-based corrections to chunker output: given named-entity spans and chunk spans whose
 * types are group labels such as group3, it attaches function, negation, topbottom and forecast
 * entities to the right measure groups or splits groups apart. The constructor sorts both arrays,
 * copies the chunk spans into a working set marked ACTUAL, then runs the rules; every span a rule
 * adds is marked RECOMMENDED, and new groups take numbers above the highest existing one. The
 * rules read group membership from two maps, one keyed by start offset and one by group type,
 * which are rebuilt from the working set before each entity type is processed. If any rule throws,
 * the working set falls back to the input chunk spans; getUpdatedChunkSpans returns the set
 * sorted.
 */
package com.zoho.nlp.raz.chunker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

public class ChunkerRulesImpl {

  /**
   * Maps a named-entity start offset to the chunk span that starts at that same offset; only
   * matched entities have an entry.
   */
  HashMap<Integer, Span> nerIndexVsChunkTag;
  /**
   * Maps a group type to the entity spans whose start matched a chunk of that type; every chunk
   * span stored in nerIndexVsChunkTag has its type as a key here.
   */
  HashMap<String, ArrayList<Span>> chunkNerMap;
  /**
   * Largest N among group types of the form groupN; getNextGroupIndex raises it, so each new group
   * gets a fresh number.
   */
  int highestGroupIndex;
  Span[] nerTagsArr;
  Span[] chunkTagsArr;
  /**
   * Working result: the input chunk spans plus spans the rules add, minus those updateNegation
   * removes.
   */
  HashSet<Span> updatedChunkTagsArr;

  /**
   * Rule types run in this order, whatever order the entities have in the sentence, because
   * getNERTypeVsIndexesMap seeds its keys from it.
   */
  String[] chunkerRulesOrderArr = {"function", "negation", "topbottom", "forecast"};

  private static final Logger LOGGER = Logger.getLogger(ChunkerRulesImpl.class.getName());

  public ChunkerRulesImpl(Span[] nerTagsArr, Span[] chunkTagsArr) {

    this.nerTagsArr = nerTagsArr;
    this.chunkTagsArr = chunkTagsArr;
    this.highestGroupIndex = 0;
    // Sorting is in place on the caller's arrays; the index-based walks below depend on the entity
    // array being in offset order.
    Arrays.sort(this.nerTagsArr);
    Arrays.sort(this.chunkTagsArr);
    this.updatedChunkTagsArr = new HashSet<Span>();
    addSpansToSet(chunkTagsArr, this.updatedChunkTagsArr);

    try {
      identifyAndUpdate();
    } catch (Exception e) {
      // Discards any partial edits so the result is exactly the input chunk spans.
      updatedChunkTagsArr = new HashSet<Span>();
      addSpansToSet(chunkTagsArr, this.updatedChunkTagsArr);
      LOGGER.log(Level.SEVERE, "Exception occured while applying chunker rules", e);
    }


  }

  public Span[] getUpdatedChunkSpans() {
    // The set has no order, so sorting restores offset order for the caller.
    Span[] updatedChunkTags = updatedChunkTagsArr.toArray(new Span[updatedChunkTagsArr.size()]);
    Arrays.sort(updatedChunkTags);
    return updatedChunkTags;
  }

  private void identifyAndUpdate() {

    // The first map comes from the input chunks so updateHighestChunkIndex sees the existing group
    // numbers before any new group is made.
    populateNERIndexVsChunkTagMap(nerTagsArr, chunkTagsArr);
    updateHighestChunkIndex();

    LinkedHashMap<String, ArrayList<Integer>> nerTypeVsIndexesMap = getNERTypeVsIndexesMap();

    // Index of the last entity already consumed by processFunctionOnMultipleMeasures; functions at
    // or below it are skipped so a group's functions are spread only once.
    int multipleMeasuresProcessedIndex = -1;
    
    for (Map.Entry entry : nerTypeVsIndexesMap.entrySet()) {
      ArrayList<Integer> indexesArr = (ArrayList) entry.getValue();
      if(indexesArr.size() >0){
        // Rebuilding from the working set lets each rule type see groups made by earlier types;
        // within one type the maps stay fixed, so a span added earlier in the same pass is not
        // seen by getChunkTag. Sorting the already sorted entity array leaves it unchanged, so the
        // collected indexes stay valid.
        populateNERIndexVsChunkTagMap(nerTagsArr, updatedChunkTagsArr.toArray(new Span[updatedChunkTagsArr.size()]));
      }
      for (int i : indexesArr) {
        Span nerTag = nerTagsArr[i];
        String nerType = nerTag.getType();
        if (nerType.equals("negation")) {
          updateNegation(nerTag);
        } else if (nerType.equals("topbottom")) {
          Span currGroupSpan = getChunkTag(nerTag);
          // A topbottom entity already grouped with a measure needs no change.
          if (currGroupSpan != null && hasTypeInTheGroup(currGroupSpan, "measure")) {
            continue;
          } else {
            updateTopBottom(nerTag);
          }
        } else if (nerType.equals("function")) {
          Span currGroupSpan = getChunkTag(nerTag);
          if (getChunkTag(nerTag) != null && hasTypeInTheGroup(currGroupSpan, "measure")) {
            if(i > multipleMeasuresProcessedIndex){
              multipleMeasuresProcessedIndex = processFunctionOnMultipleMeasures(i, nerTagsArr);
            }
          } else {
            updateUntaggedFunction(nerTag);
          }
        } else if (nerType.equals("forecast")) {
          processForecast(i);
        }
      }
    }
  }
  
  /**
   * The four rule types come first, in chunkerRulesOrderArr order and even when empty; any other
   * type follows in order of first appearance, with indexes ascending.
   */
  private LinkedHashMap<String, ArrayList<Integer>>  getNERTypeVsIndexesMap(){
    
    LinkedHashMap<String, ArrayList<Integer>> nerTypeVsIndexesMap = new LinkedHashMap<String, ArrayList<Integer>>();
    for (String orderType : chunkerRulesOrderArr) {
      ArrayList<Integer> indexesAr = new ArrayList<Integer>();
      nerTypeVsIndexesMap.put(orderType, indexesAr);
    }
    
    for (int i=0;i<nerTagsArr.length;i++) {
      Span nerTag = nerTagsArr[i];
      String nerType = nerTag.getType();
      if(nerTypeVsIndexesMap.containsKey(nerType)) {
        ArrayList<Integer> indexesArr = nerTypeVsIndexesMap.get(nerType);
        indexesArr.add(i);
      } else {
        ArrayList<Integer> indexesAr = new ArrayList<Integer>();
        indexesAr.add(i);
        nerTypeVsIndexesMap.put(nerType, indexesAr);
      }
    }
    
    return nerTypeVsIndexesMap;
  }

  /**
   * Entity types that end the search for an untagged function's measure, so a function is not
   * linked across a dimension or criteria key.
   */
  private static final HashSet<String> FILTER_SET_FOR_UNTAGGED_FUNCTIONS = new HashSet<String>() {
    {
      add("dimension");
      add("criteriaKey");
    }
  };

  /**
   * Links a function not grouped with a measure to the first measure after it, unless a dimension
   * or criteria key comes first. For entities function at 0, dimension at 2 and measure at 3, the
   * search stops at 2 and nothing changes.
   */
  private void updateUntaggedFunction(Span nerSpan)
  {
    //Match the immediate next measure if no dimension or criteria key is in between
    Span nextMeasure = getNextMeasure(nerSpan, FILTER_SET_FOR_UNTAGGED_FUNCTIONS, false);

    if (nextMeasure != null) {
      // Checking if there is annotation for this measure. If yes then put the semantic tags inside the group
      // else create a new group
      Span measureGroupSpan = getChunkTag(nextMeasure);
      if (measureGroupSpan != null) {
        // Adds the function under the measure's group type; any earlier chunk entry for the
        // function is not removed.
        Span topBottomGroupSpan = getChunkSpan(nerSpan.getStart(), nerSpan.getEnd(), measureGroupSpan.getType());
        updatedChunkTagsArr.add(topBottomGroupSpan);
      } else {

        ArrayList<Span> newChunkTagsArr = new ArrayList<>();

        newChunkTagsArr.add(nerSpan);
        newChunkTagsArr.add(nextMeasure);
        // Neither entity was grouped, so both get a new group numbered one above the highest so
        // far.
        updatedChunkTagsArr.addAll(getNERToChunkTags(newChunkTagsArr, getNextGroupIndex()));
      }

    }
  }

  /**
   * Works like updateUntaggedFunction, but the search passes over every other entity type, so the
   * first measure anywhere after the topbottom entity is used.
   */
  private void updateTopBottom(Span nerSpan)
  {
    // Match the immediate next Measure even if there are other semantic tags in between
    Span nextMeasure = getNextMeasure(nerSpan, new HashSet<String>(), true);

    if (nextMeasure != null) {
      // Checking if there is annotation for this measure. If yes then put the semantic tags inside the group
      // else create a new group
      Span measureGroupSpan = getChunkTag(nextMeasure);
      if (measureGroupSpan != null) {
        Span topBottomGroupSpan = getChunkSpan(nerSpan.getStart(), nerSpan.getEnd(), measureGroupSpan.getType());
        updatedChunkTagsArr.add(topBottomGroupSpan);
      } else {

        ArrayList<Span> newChunkTagsArr = new ArrayList<>();

        newChunkTagsArr.add(nerSpan);
        newChunkTagsArr.add(nextMeasure);
        updatedChunkTagsArr.addAll(getNERToChunkTags(newChunkTagsArr, getNextGroupIndex()));
      }
    }
  }

  /**
   * Spreads the functions of the current function's group over measures that directly follow the
   * group. It finds the group's last function or measure, then walks on while the next entities
   * are measures: grouped ones without a function get the functions added, ungrouped ones each get
   * a new group with all the functions. For sum@0, average@2, sales@4, profit@5 with the first
   * three in group1, the last member is index 2, profit at index 3 gets a new group with sum and
   * average, and 3 is returned so average is skipped.
   */
  private int processFunctionOnMultipleMeasures(int currentIndex, Span[] nerTagsArr) {
    int processedTill = currentIndex;
    
    Span currNerTag = nerTagsArr[currentIndex];
    Span currChunkTag = getChunkTag(currNerTag);

    // The caller has checked that this entity has a chunk, so currChunkTag is not null here.
    ArrayList<Span> nerGroupedSpanArr = chunkNerMap.get(currChunkTag.getType());

    if (nerGroupedSpanArr != null) {
      int highestStartVal = currNerTag.getStart();

      ArrayList<Span> functionsSpanArr = new ArrayList<>();
      Span baseMeasureSpan = null;
      for (Span eachNERGroupedSpan : nerGroupedSpanArr) {
        if (eachNERGroupedSpan.getType().equals("function")) {
          functionsSpanArr.add(eachNERGroupedSpan);
          if (highestStartVal < eachNERGroupedSpan.getStart()) {
            highestStartVal = eachNERGroupedSpan.getStart();
          }
        } else if (eachNERGroupedSpan.getType().equals("measure")) {
          baseMeasureSpan = eachNERGroupedSpan;
          if (highestStartVal < eachNERGroupedSpan.getStart()) {
            highestStartVal = eachNERGroupedSpan.getStart();
          }
        }
      }
      
      //Get the index of the highest start value sem tag
      int startIndex = getIndexUsingStartVal(currentIndex, nerTagsArr, highestStartVal);

      ArrayList<Span> newMeasuresSpanArr = new ArrayList<>();
      
      // If no measures follow, the last group member's index is returned, so the group's later
      // functions are still skipped.
      processedTill = startIndex;
      
      for (int i = startIndex + 1; i < nerTagsArr.length; i++) {
        Span nextNERTag = nerTagsArr[i];
        String nextNERType = nextNERTag.getType();
        if (nextNERType.equals("measure")) {
          Span nextChunkTag = getChunkTag(nextNERTag);
          if (nextChunkTag == null) {
            newMeasuresSpanArr.add(nextNERTag);
          } else if (!hasTypeInTheGroup(nextChunkTag, "function")) {
            //Adding the function spans to the group of "nextchunktag"
            updatedChunkTagsArr.addAll(getNERToChunkTags(functionsSpanArr, getGroupIndex(nextChunkTag.getType())));
          }
        } else {
          // Only a contiguous run of measures is taken; the first other entity ends it.
          break;
        }
        processedTill = i;
      }

      if (newMeasuresSpanArr.size() > 0) {
        for (Span eachNewMeasureSpan : newMeasuresSpanArr) {
          ArrayList<Span> newChunkTagsArr = new ArrayList<>();
          newChunkTagsArr.addAll(functionsSpanArr);
          newChunkTagsArr.add(eachNewMeasureSpan);
          updatedChunkTagsArr.addAll(getNERToChunkTags(newChunkTagsArr, getNextGroupIndex()));
        }
      }
    }
    
    return processedTill;
  }

  /**
   * Attaches a forecast to every measure after it, or, if there is none, to every earlier measure.
   * Ungrouped measures get a new group with the forecast and grouped ones get it added to their
   * group, except that going backward a group holding a function is left alone.
   */
  private void processForecast(int startIndex)
  {
    Span forecastSpan = nerTagsArr[startIndex];
    Boolean hasMeasure = false;
    //Processing forward first
    for (int i = startIndex + 1; i < nerTagsArr.length; i++) {
      Span nextNERTag = nerTagsArr[i];
      String nextNERType = nextNERTag.getType();
      if (nextNERType.equals("measure")) {
        hasMeasure = true;

        Span nextChunkTag = getChunkTag(nextNERTag);
        if (nextChunkTag == null) {
          ArrayList<Span> newChunkTagsArr = new ArrayList<>();
          newChunkTagsArr.add(forecastSpan);
          newChunkTagsArr.add(nextNERTag);
          updatedChunkTagsArr.addAll(getNERToChunkTags(newChunkTagsArr, getNextGroupIndex()));
        } else {
          ArrayList<Span> newChunkTagsArr = new ArrayList<>();
          newChunkTagsArr.add(forecastSpan);
          updatedChunkTagsArr.addAll(getNERToChunkTags(newChunkTagsArr, nextChunkTag.getType()));
        }
      }
    }

    //If there is no measure on the forward part then process backward
    if (!hasMeasure) {
      for (int i = 0; i < startIndex; i++) {
        Span nextNERTag = nerTagsArr[i];
        String nextNERType = nextNERTag.getType();
        if (nextNERType.equals("measure")) {
          hasMeasure = true;
          Span nextChunkTag = getChunkTag(nextNERTag);
          if (nextChunkTag == null) {
            ArrayList<Span> newChunkTagsArr = new ArrayList<>();
            newChunkTagsArr.add(forecastSpan);
            newChunkTagsArr.add(nextNERTag);
            updatedChunkTagsArr.addAll(getNERToChunkTags(newChunkTagsArr, getNextGroupIndex()));
          } else if (!hasTypeInTheGroup(nextChunkTag, "function")) {
            ArrayList<Span> newChunkTagsArr = new ArrayList<>();
            newChunkTagsArr.add(forecastSpan);
            updatedChunkTagsArr.addAll(getNERToChunkTags(newChunkTagsArr, nextChunkTag.getType()));
          }
        }
      }
    }
  }

  /**
   * Splits a group around a negation when other tags sit on both sides of it, moving the negation
   * and the tags after it into a new group with the base entity. For a group with function@0,
   * negation@2, measure@3 and forecast@5, the function stays, and a new group holds forecast,
   * measure and negation.
   */
  private void updateNegation(Span negationNERSpan)
  {
    Span negationChunkSpan = getChunkTag(negationNERSpan);

    if (negationChunkSpan != null) {

      ArrayList<Span> nerGroupedSpanArr = chunkNerMap.get(negationChunkSpan.getType());
      // Sorting mutates the list held in chunkNerMap; the order decides the base entity, since the
      // last criteriaKey, dimension or measure met is kept.
      Collections.sort(nerGroupedSpanArr);
      Span baseNERSpan = null;
      ArrayList<Span> secondPartNERSpanArr = new ArrayList<>();
      ArrayList<Span> firstPartNERSpanArr = new ArrayList<>();
      for (Span groupedNERSpan : nerGroupedSpanArr) {
        if (groupedNERSpan.getType().equals("criteriaKey") || groupedNERSpan.getType().equals("dimension") || groupedNERSpan.getType().equals("measure")) {
          baseNERSpan = groupedNERSpan;
        } else if (groupedNERSpan.getStart() > negationChunkSpan.getStart()) {
          secondPartNERSpanArr.add(groupedNERSpan);
        } else if (groupedNERSpan.getStart() < negationChunkSpan.getStart()) {
          firstPartNERSpanArr.add(groupedNERSpan);
        }
      }

      if (secondPartNERSpanArr.size() > 0 && firstPartNERSpanArr.size() > 0) {
        // The map was rebuilt from the working set, so these are the same span objects held there
        // and remove finds them.
        updatedChunkTagsArr.remove(getChunkTag(negationNERSpan));
        
        for (Span secondPartSpan : secondPartNERSpanArr) {
          updatedChunkTagsArr.remove(getChunkTag(secondPartSpan));
        }
        
        // The base entity's own chunk entry is not removed, so it ends up in both the old and the
        // new group.
        if (baseNERSpan != null) {
          secondPartNERSpanArr.add(baseNERSpan);
        }
        secondPartNERSpanArr.add(negationNERSpan);

        updatedChunkTagsArr.addAll(getNERToChunkTags(secondPartNERSpanArr, getNextGroupIndex()));
      }
    }
  }

  /**
   * Scans the sorted entities for the first measure starting after baseSpan. Unless ignoreAllTags
   * is set, a type in breakFilterTypes ends the search, and an empty filter set makes any
   * non-measure end it. Returns null when no measure qualifies.
   */
  private Span getNextMeasure(Span baseSpan, HashSet<String> breakFilterTypes, Boolean ignoreAllTags)
  {
    for (Span eachSpan : nerTagsArr) {
      if (eachSpan.getStart() > baseSpan.getStart()) {
        if (eachSpan.getType().equals("measure")) {
          return eachSpan;
        } else if (!ignoreAllTags && (breakFilterTypes.contains(eachSpan.getType()) || breakFilterTypes.size() == 0)) {
          break;
        }
      }
    }
    return null;
  }

  /**
   * Returns the first index from curIndex on whose span starts at startVal, or -1 if none does.
   */
  private int getIndexUsingStartVal(int curIndex, Span[] nerTagsArr, int startVal)
  {
    for (int i = curIndex; i < nerTagsArr.length; i++) {
      if (nerTagsArr[i].getStart() == startVal) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Callers pass only spans returned by getChunkTag, whose type is always a key in chunkNerMap, so
   * the lookup finds a list.
   */
  private Boolean hasTypeInTheGroup(Span groupTag, String nerType){
    ArrayList<Span> groupedNERSpanArr = chunkNerMap.get(groupTag.getType());
    
    for (Span groupedNERSpan : groupedNERSpanArr) {
      if(groupedNERSpan.getType().equals(nerType)){
        return true;
      }
    }
    return false;
  }
  
  private ArrayList<Span> getNERToChunkTags(ArrayList<Span> nerTagsArr, int chunkIndex)
  {
    // For chunkIndex 7 the type is group7, the form getGroupIndex parses back.
    String chunkType = "group" + chunkIndex;
    return getNERToChunkTags(nerTagsArr, chunkType);
  }

  private ArrayList<Span> getNERToChunkTags(ArrayList<Span> nerTagsArr, String chunkType)
  {
    ArrayList<Span> chunkTagsFromNERArr = new ArrayList<>();

    for (Span nerTag : nerTagsArr) {
      Span chunkSpan = getChunkSpan(nerTag.getStart(), nerTag.getEnd(), chunkType);
      chunkTagsFromNERArr.add(chunkSpan);
    }

    return chunkTagsFromNERArr;
  }

  private Span getChunkSpan(int start, int end, String groupType)
  {
    // Every span a rule adds is built here, so all of them carry RECOMMENDED.
    Span chunkSpan = new ChunkSpan(start, end, groupType, PredictionType.RECOMMENDED);
    return chunkSpan;
  }

  private void addSpansToSet(Span[] spanArr, HashSet<Span> chunkTagsArr){
    for(Span span : spanArr){
      addSpansToSet(span, chunkTagsArr);
    }
  }
  
  private void addSpansToSet(Span span, HashSet<Span> chunkTagsArr){
    // Input spans are copied as ACTUAL so they can be told apart from RECOMMENDED spans the rules
    // add.
    Span chunkSpan = new ChunkSpan(span.getStart(), span.getEnd(), span.getType(), PredictionType.ACTUAL);
    chunkTagsArr.add(chunkSpan);    
  }
  
  /**
   * Links each NER span to the chunk span that starts at the same token, keyed by start offset.
   * Both arrays are walked once in sorted order, so chunk spans starting before the current NER
   * span are skipped.
   */
  private void populateNERIndexVsChunkTagMap(Span[] nerTagsArr, Span[] chunkTagsArr) {
    Arrays.sort(nerTagsArr);
    Arrays.sort(chunkTagsArr);

    // Both maps are replaced, not merged, so each call reflects only the arrays passed in.
    nerIndexVsChunkTag = new HashMap<Integer, Span>();
    chunkNerMap = new HashMap<String, ArrayList<Span>>();
    int chunkIndex = 0;
    for (int i = 0; i < nerTagsArr.length; i++) {

      if (chunkIndex >= chunkTagsArr.length) {
        break;
      }

      Span nerSpan = nerTagsArr[i];
      int nerStart = nerSpan.getStart();
      // Chunk spans starting before this entity can match no later entity either, since both
      // arrays are sorted.
      while (chunkIndex < chunkTagsArr.length && chunkTagsArr[chunkIndex].getStart() < nerStart) {
        chunkIndex++;
      }
      if (chunkIndex >= chunkTagsArr.length) {
        break;
      }
      int chunkStart = chunkTagsArr[chunkIndex].getStart();
      if (nerStart == chunkStart) {
        Span chunkSpan = chunkTagsArr[chunkIndex];
        // When several chunk spans share this start, only the first in sorted order is stored.
        nerIndexVsChunkTag.put(nerStart, chunkSpan);
        if (chunkNerMap.containsKey(chunkSpan.getType())) {
          ArrayList<Span> groupNerArray = chunkNerMap.get(chunkSpan.getType());
          groupNerArray.add(nerSpan);
          chunkNerMap.put(chunkSpan.getType(), groupNerArray);
        } else {
          ArrayList<Span> groupNerArray = new ArrayList<Span>();
          groupNerArray.add(nerSpan);
          chunkNerMap.put(chunkSpan.getType(), groupNerArray);
        }

        // Moves past every chunk span with this start, so a second entity with the same start
        // finds no match.
        for (int j = chunkIndex; j < chunkTagsArr.length; j++) {
          if (nerStart == chunkTagsArr[j].getStart()) {
            chunkIndex++;
          } else {
            break;
          }
        }
      }
    }
  }

  /**
   * Returns null when the entity's start matched no chunk span in the last rebuild.
   */
  private Span getChunkTag(Span nerTag) {
    return nerIndexVsChunkTag.get(nerTag.getStart());
  }

  /**
   * Takes the largest N over the group types in chunkNerMap and the input chunks; with group1 and
   * group3 it is 3, so the next new group is group4.
   */
  private void updateHighestChunkIndex() {
    Set<String> chunkTagTypesArr = new HashSet<String>(chunkNerMap.keySet());
    for (Span chunkSpan : chunkTagsArr) {
      chunkTagTypesArr.add(chunkSpan.getType());
    }
    for (String chunkType : chunkTagTypesArr) {
      int chunkIndexVal = getGroupIndex(chunkType);
      if (chunkIndexVal > highestGroupIndex) {
        highestGroupIndex = chunkIndexVal;
      }

    }
  }

  /**
   * Strips the word group and parses the rest, so group12 gives 12; a type not of this form throws
   * NumberFormatException, which the constructor catches by restoring the input spans.
   */
  private int getGroupIndex(String groupType) {
      return Integer.parseInt(groupType.replace("group", "").trim());
  }

  /**
   * Pre-increments, so the returned number is above every group number counted so far.
   */
  private int getNextGroupIndex() {
    return ++highestGroupIndex;
  }
}
