/*
 * Turns a parsed analytics request into an English description: its measures, dimensions, filter
 * criteria, visualization types and ignored entities. The description is kept in three aligned
 * forms: plain text in query, HTML spans in queryInHTML and a token array in queryWithMeta. The
 * last constructor does all the work. It sorts dimensions and criteria into date, ranking and
 * other groups, drops columns already named by a criterion, pairs seasonal date filters with
 * matching date dimensions, and then appends phrases in a fixed order. Each interpret method
 * appends one joined list to all three builders. The get*Phrase helpers return the text, HTML and
 * token triples those methods append.
 */
package com.zoho.nlp.raz.narration;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.dataholder.Column;
import com.zoho.nlp.raz.dataholder.Criteria;
import com.zoho.nlp.raz.dataholder.Dimension;
import com.zoho.nlp.raz.dataholder.Measure;
import com.zoho.nlp.raz.dataholder.SortType;
import com.zoho.nlp.raz.interpretation.CriteriaType;
import com.zoho.nlp.raz.interpretation.InterpretationUtil;
import com.zoho.nlp.raz.interpretation.VisualizationType;
import com.zoho.nlp.raz.narration.dataHolder.DimensionChartInfoHolder;
import com.zoho.nlp.raz.narration.dataHolder.MeasureChartInfoHolder;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.trashhandler.TrashedEntityDetails;
import com.zoho.nlp.treedatastructure.TreeUtil;
import com.zoho.utils.WordProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @deprecated 
 * It imlements the logic to interpret the raw-query in English
 */
@Deprecated
public class NewNarrationEngine extends NarrationEngine
{
  /**
   * Used only by the two catch blocks further down. Each logs at SEVERE and swallows the failure,
   * so construction carries on with whatever text was already appended.
   */
  private static final Logger LOGGER=Logger.getLogger(NewNarrationEngine.class.getName());           

  @Override
  public String getInterpretedQuery()
  {
   // Plain-text sentence. It is complete once the constructor returns, because every append to the
   // builders happens during construction.
   return query.toString();
  }
  
  @Override
  public String getInterpretedHTMLQuery()
  {
   // HTML form of the same sentence. Unlike the plain text, it carries an "Ignored Entities:"
   // label after a line break when trashed entities were given.
   return queryInHTML.toString();
  }

  @Override
  public JSONObject getAutoSuggestJSON() throws JSONException
  {
   JSONObject jsonObject=new JSONObject();
   // Builds a fresh object on each call. The token array goes under "eqt", and the same plain-text
   // builder goes under both "eq" and "sugaf".
   jsonObject.put("eqt",queryWithMeta);
   jsonObject.put("eq",query);
   jsonObject.put("sugaf",query);
   return jsonObject;
  }

  public NewNarrationEngine(Measure[] measures,Dimension[] dimensions,Criteria[] criteria,VisualizationType visualizationType,Long dbID) throws JSONException
  {
   // Shortest form: no trashed entities and areAllColumnsUnique false. The chain ends in the main
   // constructor with the applied visualization type UNKNOWN.
   this(measures,dimensions,criteria,new TrashedEntityDetails[0],visualizationType,false,dbID);
  }

  public NewNarrationEngine(Measure[] measures,Dimension[] dimensions,Criteria[] criteria,VisualizationType visualizationType,Boolean areAllColumnsUnique,Long dbID) throws JSONException
  {
   this(measures,dimensions,criteria,new TrashedEntityDetails[0],visualizationType,areAllColumnsUnique,dbID);
  }

  public NewNarrationEngine(Measure[] measures,Dimension[] dimensions,Criteria[] criteria,TrashedEntityDetails[] thrashedEntitiesDetails,VisualizationType visualizationType,Long dbID) throws JSONException
  {
   this(measures,dimensions,criteria,thrashedEntitiesDetails,visualizationType,false,dbID);
  }

  public NewNarrationEngine(Measure[] measures,Dimension[] dimensions,Criteria[] criteria,TrashedEntityDetails[] thrashedEntitiesDetails,VisualizationType visualizationType,Boolean areAllColumnsUnique,Long dbID) throws JSONException
  {
   // Boolean.TRUE.equals turns a null flag into false. Passing VisualizationType.UNKNOWN as the
   // applied type means that requests built through the shorter constructors never get the
   // pivot/summary wording or the closing " as <visualization>" phrase.
   this(measures,dimensions,criteria,thrashedEntitiesDetails,visualizationType,Boolean.TRUE.equals(areAllColumnsUnique),dbID,VisualizationType.UNKNOWN);
  }

  /**
   * Every criterion needs a column type, criteria type and metadata, since each is dereferenced
   * without checks. visualizationTypeApplied must be non-null, and visualizationType must be too
   * whenever the applied type is not UNKNOWN. Output order is fixed: the column section with any
   * ranking, ordinary filters, merged seasonal date filters, remaining date filters,
   * visualization, then ignored entities. Only the applied type is ever named in the text.
   */
  public NewNarrationEngine(Measure[] measures,Dimension[] dimensions,Criteria[] criteria,TrashedEntityDetails[] thrashedEntitiesDetails,VisualizationType visualizationType,Boolean areAllColumnsUnique,Long dbID,VisualizationType visualizationTypeApplied) throws JSONException
  {
   areAllColsUnique=areAllColumnsUnique;
   // The three builders are created fresh here, so each instance describes exactly one request and
   // the three forms stay in step token for token.
   query=new StringBuilder();
   queryInHTML=new StringBuilder();
   queryWithMeta=new JSONArray();
   // A fixed-size view of the input array. It is only read; the de-duplication steps replace it
   // with new ArrayLists rather than removing from it.
   List<Measure> measureList=Arrays.asList(measures);
   List<Dimension> dateDimensions=new ArrayList<>();
   List<Dimension> otherDimensions=new ArrayList<>();
   // Becomes true when any non-date, non-table dimension carrying chart info has a real applied
   // sort. It switches the connector before the dimensions from "grouped by" to "sorted by".
   boolean sortInDimensionApplied=false;
   // Each criterion lands in exactly one of the three lists that follow. The date list is later
   // shrunk in place by seasonal pairing.
   List<Criteria> dateCriteria=new ArrayList<>();
   List<Criteria> topbottomCriteria=new ArrayList<>();
   List<Criteria> otherCriteria=new ArrayList<>();
   for(Dimension dimension: dimensions)
   {
    // A dimension is a date dimension only when it is a real column (not a table-only entry) whose
    // type is DATE. Table-only entries always go to otherDimensions, and getColumnType is not read
    // for them.
    if(!dimension.isTableAlone() && dimension.getColumnType().equals(ColumnType.DATE))
    {
     dateDimensions.add(dimension);
    }
    else
    {
     if(!dimension.isTableAlone() && dimension instanceof DimensionChartInfoHolder)
     {
      SortType sortTypeApplied=((DimensionChartInfoHolder)dimension).getSortTypeApplied();
      // NO_SORT and DEFAULT both mean no visible sort, and a null applied sort is treated the same
      // way, so none of these sets the flag.
      if(sortTypeApplied!=null && !sortTypeApplied.equals(SortType.NO_SORT) && !sortTypeApplied.equals(SortType.DEFAULT))
      {
       sortInDimensionApplied=true;
      }
     }
     otherDimensions.add(dimension);
    }
   }
   for(Criteria criterion: criteria)
   {
    // The DATE test comes first, so a ranking criterion on a DATE column is handled as a date
    // filter, not as a top/bottom criterion. Only non-date RANKING and RANKING_PCT criteria reach
    // topbottomCriteria.
    if(criterion.getColumnType().equals(ColumnType.DATE))
    {
     dateCriteria.add(criterion);
    }
    else if(criterion.getCriteriaType().equals(CriteriaType.RANKING) || criterion.getCriteriaType().equals(CriteriaType.RANKING_PCT))
    {
     topbottomCriteria.add(criterion);
    }
    else
    {
     otherCriteria.add(criterion);
    }
   }
   if(otherDimensions.size()>0)
   {
    // With non-date dimensions present, a measure is dropped when any ordinary criterion filters
    // the same column (equal IDHolders), so the column is described once, in the filter clause.
    // Example: measure Sales, dimension Region and criterion on Sales leave measureList empty. The
    // text then goes through the dimensions-only branch further on.
    measureList=deDuplicateMeasures(measureList,otherCriteria);
   }
   if(topbottomCriteria.size()>0)
   {
    // A ranking criterion names its own column, so measures and non-date dimensions on that column
    // are removed whether or not other dimensions exist.
    measureList=deDuplicateMeasures(measureList,topbottomCriteria);
    otherDimensions=deDuplicateDimensions(otherDimensions,topbottomCriteria);
   }
   if(otherDimensions.size()>1)
   {
    // Ordinary criteria remove matching non-date dimensions only when more than one is left at
    // this point. With Region and Product and a filter on Region, only Product survives. A lone
    // Region is kept even though it is filtered.
    otherDimensions=deDuplicateDimensions(otherDimensions,otherCriteria);
   }
   groupRelatedDateCriteria(dateCriteria);
   // Must run before any later check on dateDimensions or dateCriteria. It removes every paired
   // dimension and criterion from those lists in place, so later code sees only unpaired items.
   // The pairs are written separately by interpretDateDimensionGroupedCriteria.
   Map<Dimension,Criteria> groupedDateCriteriaAndDimension=groupDateCriteriaWithDimension(dateDimensions,dateCriteria);
   StringBuilder interpretedQueryBuilder=new StringBuilder();
   interpretedQueryBuilder.append(QueryInterpreterUtil.getDefaultHtmlSpan("showing")).append(" ");
   // Single-ranking layout, for example "top 5 Regions in terms of Sales with <measures>": the
   // criterion's values first, then the grouped columns, then the ranked column. It needs exactly
   // one ranking criterion and at least one dimension left after de-duplication. Otherwise the
   // ranking phrases are written first as standalone items.
   if(topbottomCriteria.size()==1 && (otherDimensions.size()>0 || dateDimensions.size()>0))
   {
    Criteria criterion=topbottomCriteria.get(0);
    String criteriaFunction=InterpretationUtil.getFunctionTypeInString(criterion.getFunction());
    String criteriaType=InterpretationUtil.getCriteriaTypeInString(criterion.getCriteriaType());
    // The value phrase only joins the raw values, so ["top 5"] gives "top 5". A space token
    // follows so the next column starts as a separate word in all three forms.
    InterpretedQueryPhrase criteriaValuePhrase=getCriteriaValuePhrase(criteriaFunction,criteriaType,criterion.getCriteriaValue(),criterion.isCriteriaIncluded(),criterion.getMetaDataInformation(),dbID);
    query.append(criteriaValuePhrase.getQueryPhrase()).append(" ");
    queryInHTML.append(criteriaValuePhrase.getQueryHTMLPhrase()).append(" ");
    QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(queryWithMeta,criteriaValuePhrase.getQueryJSONPhrase());
    queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
    boolean isEnd=true;
    // With date dimensions still to come, the non-date list must not write its own "and" before
    // its last item. interpretDateDimensions supplies the closing connector instead.
    if(dateDimensions.size()>0)
    {
     isEnd=false;
    }
    interpretDimensions(otherDimensions.toArray(new Dimension[otherDimensions.size()]),dbID,isEnd,true);
    boolean isStart=true;
    // isStart=false tells interpretDateDimensions that it continues the non-date list. It then
    // writes a leading comma when there are several date items and an "and" before the last one.
    if(otherDimensions.size()>0)
    {
     isStart=false;
    }
    // Date dimensions in this layout use the "<column> in <plural function>" wording, which always
    // shows the column name.
    interpretDateDimensions(dateDimensions.toArray(new Dimension[dateDimensions.size()]),dbID,isStart,true,true);
    // isSelfRanked=false gives " in terms of <column phrase>", plus " percentage" for a percentage
    // ranking. It reads after the dimensions, e.g. "top 5 Regions in terms of Sales".
    InterpretedQueryPhrase criteriaColumnPhrase=getTopBottomCriteriaPhrase(criteriaFunction,criteriaType,criterion.getCriteriaValue(),criterion.isCriteriaIncluded(),criterion.getMetaDataInformation(),false,dbID);
    query.append(criteriaColumnPhrase.getQueryPhrase());
    queryInHTML.append(criteriaColumnPhrase.getQueryHTMLPhrase());
    QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(queryWithMeta,criteriaColumnPhrase.getQueryJSONPhrase());
    // Measures left after de-duplication follow a " with " connector and stay singular because
    // makePlural is false.
    if(measureList.size()>0)
    {
     query.append(" ").append("with").append(" ");
     queryInHTML.append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("with")).append(" ");
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("with"));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
     interpretMeasures(measureList.toArray(new Measure[measureList.size()]),dbID,false);
    }
   }
   else
   {
    // Reached with no ranking criteria, with two or more, or with one ranking criterion but no
    // dimensions. Ranking criteria are written in self-ranked form ("<values> <column>"). A " with
    // " follows only if some measure or dimension will be described after them.
    if(topbottomCriteria.size()>0)
    {
     interpretTopBottomCriteria(topbottomCriteria.toArray(new Criteria[topbottomCriteria.size()]),dbID);
     if(measureList.size()>0 || otherDimensions.size()>0 || dateDimensions.size()>0)
     {
      query.append(" ").append("with").append(" ");
      queryInHTML.append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("with")).append(" ");
      queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
      queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("with"));
      queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
     }
    }
    // Measures and dimensions together. The counts tested here are taken after de-duplication and
    // after seasonal pairing removed the matched date dimensions.
    if(measureList.size()>0 && (otherDimensions.size()>0 || dateDimensions.size()>0))
    {
     // Compact wording "<Dimensions> with <measures>", both pluralized, for a pivot or summary. It
     // needs at most two measures in the original array, exactly one non-date dimension, no
     // criteria at all and an applied type of PIVOT or SUMMARY. With no criteria nothing was
     // de-duplicated, so the original measures array equals measureList here.
     if(measures.length<=2 && otherDimensions.size()<2 && !otherDimensions.isEmpty() && criteria.length<=0 && (visualizationTypeApplied.equals(VisualizationType.PIVOT) || visualizationTypeApplied.equals(VisualizationType.SUMMARY)))
     {
      // isEnd has no effect for a single dimension. makePlural=true pluralizes the display name
      // through WordProcessor.
      interpretDimensions(otherDimensions.toArray(new Dimension[otherDimensions.size()]),dbID,true,true);
      query.append(" ").append("with").append(" ");
      queryInHTML.append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("with")).append(" ");
      queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
      queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("with"));
      queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
      interpretMeasures(measures,dbID,true);
     }
     else
     {
      // Default wording "<measures> grouped by <dimensions>", or "sorted by" when a dimension has
      // an applied sort. Dimension names stay singular here because makePlural is false.
      interpretMeasures(measureList.toArray(new Measure[measureList.size()]),dbID,false);
      String connector="grouped";
      if(sortInDimensionApplied)
      {
       connector="sorted";
      }
      // When only date dimensions accompany the measures, the "grouped by" connector is skipped
      // and the date phrases follow the measures directly.
      if(otherDimensions.size()>0)
      {
       query.append(" ").append(connector).append(" ").append("by").append(" ");
       queryInHTML.append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan(connector)).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("by")).append(" ");
       queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
       queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(connector));
       queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
       queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("by"));
       queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
       interpretDimensions(otherDimensions.toArray(new Dimension[otherDimensions.size()]),dbID,true,false);
      }
     }
     // Counts distinct date columns among the unpaired date dimensions. Year and Month of one date
     // column count once, so withMeta stays false and the phrases read "for each <function>". Year
     // of two different date columns counts twice, so each phrase adds " in <column>" to tell them
     // apart. An empty list gives 0, and the later call writes nothing.
     int deduplicatedDateDimensionsCount=deduplicateColumns(dateDimensions).size();
     boolean withMeta=false;
     if(deduplicatedDateDimensionsCount>1)
     {
      withMeta=true;
     }
     // More than two date dimensions are introduced by " with " and use the "<column> in <plural
     // function>" wording. One or two use the "for each <function>" wording, where withMeta
     // decides whether the column is named.
     if(dateDimensions.size()>2)
     {
      query.append(" ").append("with").append(" ");
      queryInHTML.append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("with")).append(" ");
      queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
      queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("with"));
      queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
      interpretDateDimensions(dateDimensions.toArray(new Dimension[dateDimensions.size()]),dbID,true,withMeta,true);
     }
     else
     {
      interpretDateDimensions(dateDimensions.toArray(new Dimension[dateDimensions.size()]),dbID,true,withMeta,false);
     }
    }
    else if(measureList.size()>0)
    {
     interpretMeasures(measureList.toArray(new Measure[measureList.size()]),dbID,false);
    }
    else if(measureList.size()==0 && dateDimensions.size()>0 && otherDimensions.isEmpty())
    {
     interpretDateDimensions(dateDimensions.toArray(new Dimension[dateDimensions.size()]),dbID,true,false,true);
    }
    else if(dimensions.length>0)
    {
     boolean isEnd=true;
     // With more than two date dimensions, the date list continues the non-date list. The non-date
     // part then skips its own closing "and", and the date part opens with a comma when non-date
     // items precede it. With two or fewer, each list is written on its own, the date ones in "for
     // each <function>" wording.
     if(dateDimensions.size()>2)
     {
      isEnd=false;
     }
     interpretDimensions(otherDimensions.toArray(new Dimension[otherDimensions.size()]),dbID,isEnd,true);
     boolean isStart=true;
     if(otherDimensions.size()>0 && dateDimensions.size()>2)
     {
      isStart=false;
     }
     interpretDateDimensions(dateDimensions.toArray(new Dimension[dateDimensions.size()]),dbID,isStart,false,false);
    }
   }
   // Ordinary filters (neither date nor ranking) come after the column section, introduced by "
   // with " and joined by interpretCriteria.
   if(otherCriteria.size()>0)
   {
    query.append(" ").append("with").append(" ");
    queryInHTML.append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("with")).append(" ");
    queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
    queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("with"));
    queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
    interpretCriteria(otherCriteria.toArray(new Criteria[otherCriteria.size()]),dbID);
   }
   // Seasonal filters paired with a date dimension are written next as one "for ..." clause. An
   // empty map writes nothing.
   interpretDateDimensionGroupedCriteria(groupedDateCriteriaAndDimension,dbID);
   if(dateCriteria.size()>0)
   {
    // The remaining date filters continue the sentence with " and " when ordinary filters were
    // written, and otherwise open their own " with " clause.
    if(otherCriteria.size()>0)
    {
     query.append(" ").append("and").append(" ");
     queryInHTML.append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("and")).append(" ");
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("and"));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
    }
    else
    {
     query.append(" ").append("with").append(" ");
     queryInHTML.append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("with")).append(" ");
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("with"));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
    }
    interpretDateCriteria(dateCriteria.toArray(new Criteria[dateCriteria.size()]),dbID);
   }
   // The closing " as <visualization>" phrase names the applied type. It is added only when the
   // applied type is known and the requested type is neither CHART__TABLE nor UNKNOWN.
   if(!visualizationTypeApplied.equals(VisualizationType.UNKNOWN) && !visualizationType.equals(VisualizationType.CHART__TABLE) && !visualizationType.equals(VisualizationType.UNKNOWN))
   {
    interpretVisualizationType(visualizationTypeApplied);
   }
   // Only the HTML form gets this label and line break. The plain text simply continues with the
   // entity names.
   if(thrashedEntitiesDetails.length>0)
   {
    queryInHTML.append(" <br/>  Ignored Entities: ");
   }
   // Ignored entities are joined like the other lists: commas between items and "and" before the
   // last. Example: a, b, c give " a ,  b and  c" in plain text. A null or empty entity is skipped
   // in every position except the last, which is always appended.
   for(int i=0;i<thrashedEntitiesDetails.length;i++)
   {
    TrashedEntityDetails indvThrashedEntitiesDetails=thrashedEntitiesDetails[i];
    String thrashedEntity=indvThrashedEntitiesDetails.getEntity();
    String htmlThrashedEntity=null;
    if(thrashedEntity!=null && thrashedEntity.length()>0)
    {
     // The span is used only to decide whether a non-final entity is written. The HTML output
     // itself carries the raw entity passed through escapeHtml.
     htmlThrashedEntity=QueryInterpreterUtil.getThrashedEntitiesSpan(thrashedEntity);
    }
    if(i==thrashedEntitiesDetails.length-2)
    {
     if(htmlThrashedEntity!=null && htmlThrashedEntity.length()>0)
     {
      query.append(" ").append(thrashedEntity).append(" ").append("and").append(" ");
      queryInHTML.append(" ").append(escapeHtml(thrashedEntity)).append(QueryInterpreterUtil.getDefaultHtmlSpan("and")).append(" ");
     }
    }
    else if(i!=thrashedEntitiesDetails.length-1)
    {
     if(htmlThrashedEntity!=null && htmlThrashedEntity.length()>0)
     {
      query.append(" ").append(thrashedEntity).append(" ").append(",").append(" ");
      queryInHTML.append(" ").append(escapeHtml(thrashedEntity)).append(QueryInterpreterUtil.getDefaultHtmlSpan(",")).append(" ");
     }
    }
    else
    {
     query.append(" ").append(thrashedEntity);
     queryInHTML.append(" ").append(escapeHtml(thrashedEntity));
    }
   }
   // Replaces queryInHTML with a new StringBuilder holding the same text. query and queryWithMeta
   // are left as built.
   StringBuilder tempBulder=new StringBuilder();
   tempBulder.append(queryInHTML);
   queryInHTML=tempBulder;
  }
  
  /**
   * Replaces the five HTML-special characters with entities and passes other characters through
   * unchanged. A null input gives null. Example: "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
   */
  private static String escapeHtml(String text)
  {
   if(text==null)
   {
    return null;
   }
   // Capacity starts at the input length. Each escaped character adds up to five more, so the
   // builder may grow.
   StringBuilder escaped=new StringBuilder(text.length());
   for(int i=0;i<text.length();i++)
   {
    char c=text.charAt(i);
    // Characters outside the five listed, including non-ASCII ones, are copied unchanged.
    // Already-escaped input is escaped again, so "&amp;" becomes "&amp;amp;".
    switch(c)
    {
     case '&': escaped.append("&amp;"); break;
     case '<': escaped.append("&lt;"); break;
     case '>': escaped.append("&gt;"); break;
     case '"': escaped.append("&quot;"); break;
     case '\'': escaped.append("&#39;"); break;
     default: escaped.append(c);
    }
   }
   return escaped.toString();
  }

  /**
   * Appends the elements of a phrase's token array to queryWithMeta one at a time and in order, so
   * the shared array gets the phrase's tokens rather than one nested array. An empty array adds
   * nothing.
   */
  private void updateEnteredQueryTokensJSONArr(JSONArray phraseJSONArr) throws JSONException
  {
   for(int i=0;i<phraseJSONArr.length();i++)
   {
    queryWithMeta.put(phraseJSONArr.get(i));
   }
  }
  
  /**
   * Keeps each measure whose column IDHolder equals no criterion's IDHolder, preserving input
   * order in a new list. With no criteria, every measure is kept. Each criterion and measure needs
   * non-null metadata and IDHolder, since equals is called on the criterion's holder.
   */
  private List<Measure> deDuplicateMeasures(List<Measure> measures,List<Criteria> criteria)
  {
   List<Measure> deDuplicateMeasures=new ArrayList<>();
   for(Measure measure:measures)
   {
    boolean flag=true;
    for(Criteria criterion:criteria)
    {
     IDHolder criterionParentMetaIDHolder=criterion.getMetaDataInformation().getIDHolder();
     IDHolder measureMetaIDHolder=measure.getMetaDataInformation().getIDHolder();
     if(criterionParentMetaIDHolder.equals(measureMetaIDHolder))
     {
      flag=false;
     }
    }
    if(flag)
    {
     deDuplicateMeasures.add(measure);
    }
   }
   return deDuplicateMeasures;
  }
  
  /**
   * Same filter as deDuplicateMeasures, applied to dimensions. A dimension survives only if no
   * criterion shares its IDHolder; order is kept and a new list is returned.
   */
  private List<Dimension> deDuplicateDimensions(List<Dimension> dimensions,List<Criteria> criteria)
  {
   List<Dimension> deDuplicatedDimensions=new ArrayList<>();
   for(Dimension dimension:dimensions)
   {
    boolean flag=true;
    for(Criteria criterion:criteria)
    {
     IDHolder criterionParentMetaIDHolder=criterion.getMetaDataInformation().getIDHolder();
     IDHolder dimensionMetaIDHolder=dimension.getMetaDataInformation().getIDHolder();
     if(criterionParentMetaIDHolder.equals(dimensionMetaIDHolder))
     {
      flag=false;
     }
    }
    if(flag)
    {
     deDuplicatedDimensions.add(dimension);
    }
   }
   return deDuplicatedDimensions;
  }
  
  /**
   * Pairs a date dimension with a seasonal date criterion on the same column (equal MetaDataInfo).
   * The pair forms when the dimension's function, preprocessed by TreeUtil and with spaces
   * removed, equals the mergeable function QueryInterpreterUtil gives for the criterion's
   * lowercased type. Both input lists are rewritten in place to keep only unpaired items, in their
   * original order.
   */
  private Map<Dimension,Criteria> groupDateCriteriaWithDimension(List<Dimension> dateDimensions,List<Criteria> dateCriteria)
  {
   Map<Dimension,Criteria> groupedDateDimensionCriteria=new HashMap<>();
   List<Dimension> tempDateDimensions=new ArrayList<>(dateDimensions);
   List<Criteria> tempDateCriteria=new ArrayList<>(dateCriteria);
   // dateDimensions is rebuilt from the copy. A dimension is added back only if no criterion
   // paired with it.
   dateDimensions.clear();
   for(Dimension dateDimension:tempDateDimensions)
   {
    // dateCriteria is rebuilt on each pass from the shrinking pool, so after the last dimension it
    // holds the criteria no dimension took. With no date dimensions, the loop never runs and
    // dateCriteria is left untouched.
    dateCriteria.clear();
    boolean isDateDimensionMerged=false;
    for(Criteria dateCriterion:tempDateCriteria)
    {
     boolean isDateCriterionMerged=false;
     if(dateDimension.getMetaDataInformation().equals(dateCriterion.getMetaDataInformation()))
     {
      String preprocessedString=TreeUtil.preProcessValue(dateDimension.getFunction().toString());
      preprocessedString=TreeUtil.mergeWithoutSpace(preprocessedString);
      String seasonal="seasonal";
      // The criterion's function matches when its toString, lowercased, is exactly "seasonal". Any
      // other function keeps the criterion unpaired even on the same column.
      if(dateCriterion.getFunction().toString().toLowerCase().equals(seasonal) && preprocessedString.equals(QueryInterpreterUtil.getMergableDateFunctionForDateCriteriaType(dateCriterion.getCriteriaType().toString().toLowerCase())))
      {
       // A paired criterion leaves the pool, so it pairs with at most one dimension. If one
       // dimension matches several criteria, each put overwrites the previous one: the map keeps
       // only the final match, while every matched criterion leaves dateCriteria.
       groupedDateDimensionCriteria.put(dateDimension,dateCriterion);
       isDateDimensionMerged=true;
       isDateCriterionMerged=true;
      }
     }
     if(!isDateCriterionMerged)
     {
      dateCriteria.add(dateCriterion);
     }
    }
    // The pool for the next dimension is the set of criteria still unpaired after this one.
    tempDateCriteria.clear();
    tempDateCriteria.addAll(dateCriteria);
    if(!isDateDimensionMerged)
    {
     dateDimensions.add(dateDimension);
    }
   }
   return groupedDateDimensionCriteria;
  }
  
  @Override
  public boolean areAllColumnsUnique()
  {
   // Returns the flag stored by the constructor. Nothing in this class changes it afterwards.
   return areAllColsUnique;
  }
  
  /**
   * Writes the unpaired date filters as "A , B and C". Each item is followed by a comma, except
   * the second-to-last, which is followed by "and", and the last, which is followed by nothing.
   * Each item's wording comes from getInterpretedDateFilterPhrase, which chooses relative,
   * seasonal or actual-date wording.
   */
  private void interpretDateCriteria(Criteria[] criteria,Long dbID) throws JSONException
  {
   for(int i=0;i<criteria.length;i++)
   {
    Criteria criterion=criteria[i];
    String criterionFunction=InterpretationUtil.getFunctionTypeInString(criterion.getFunction());
    String criterionType=InterpretationUtil.getCriteriaTypeInString(criterion.getCriteriaType());
    String[] criterionValues=criterion.getCriteriaValue();
    Boolean isCriteriaIncluded=criterion.isCriteriaIncluded();
    MetaDataInfo columnDetails=criterion.getMetaDataInformation();
    int totalCriteria=criteria.length;
    if(i==totalCriteria-2)
    {
     InterpretedQueryPhrase phraseQuery=getInterpretedDateFilterPhrase(columnDetails,criterionFunction,criterionType,criterionValues,isCriteriaIncluded,dbID);
     query.append(phraseQuery.getQueryPhrase()).append(" ").append("and").append(" ");
     queryInHTML.append(phraseQuery.getQueryHTMLPhrase()).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("and")).append(" ");
     updateEnteredQueryTokensJSONArr(phraseQuery.getQueryJSONPhrase());
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("and"));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
    }
    else if(i!=totalCriteria-1)
    {
     InterpretedQueryPhrase phraseQuery=getInterpretedDateFilterPhrase(columnDetails,criterionFunction,criterionType,criterionValues,isCriteriaIncluded,dbID);
     query.append(phraseQuery.getQueryPhrase()).append(" ").append(",").append(" ");
     queryInHTML.append(phraseQuery.getQueryHTMLPhrase()).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan(",")).append(" ");
     updateEnteredQueryTokensJSONArr(phraseQuery.getQueryJSONPhrase());
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(","));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
    }
    else
    {
     InterpretedQueryPhrase phraseQuery=getInterpretedDateFilterPhrase(columnDetails,criterionFunction,criterionType,criterionValues,isCriteriaIncluded,dbID);
     query.append(phraseQuery.getQueryPhrase());
     queryInHTML.append(phraseQuery.getQueryHTMLPhrase());
     updateEnteredQueryTokensJSONArr(phraseQuery.getQueryJSONPhrase());
    }
   }
  }
 
  /**
   * Same joining rule as interpretDateCriteria, for ordinary filters. Each item reads "<column>
   * [not] [equal to|as] <values>" from getStringNumericCriteriaPhrase.
   */
  private void interpretCriteria(Criteria[] criteria,Long dbID) throws JSONException
  {
   for(int i=0;i<criteria.length;i++)
   {
    Criteria criterion=criteria[i];
    String criterionFunction=InterpretationUtil.getFunctionTypeInString(criterion.getFunction());
    String criterionType=InterpretationUtil.getCriteriaTypeInString(criterion.getCriteriaType());
    String[] criterionValues=criterion.getCriteriaValue();
    Boolean isCriteriaIncluded=criterion.isCriteriaIncluded();
    MetaDataInfo columnDetails=criterion.getMetaDataInformation();
    int totalCriteria=criteria.length;
    if(i==totalCriteria-2)
    {
     InterpretedQueryPhrase phraseQuery=getInterpretedFilterPhrase(columnDetails,criterionFunction,criterionType,criterionValues,isCriteriaIncluded,dbID);
     query.append(phraseQuery.getQueryPhrase()).append(" ").append("and").append(" ");
     queryInHTML.append(phraseQuery.getQueryHTMLPhrase()).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("and")).append(" ");
     updateEnteredQueryTokensJSONArr(phraseQuery.getQueryJSONPhrase());
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("and"));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
    }
    else if(i!=totalCriteria-1)
    {
     InterpretedQueryPhrase phraseQuery=getInterpretedFilterPhrase(columnDetails,criterionFunction,criterionType,criterionValues,isCriteriaIncluded,dbID);
     query.append(phraseQuery.getQueryPhrase()).append(" ").append(",").append(" ");
     queryInHTML.append(phraseQuery.getQueryHTMLPhrase()).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan(",")).append(" ");
     updateEnteredQueryTokensJSONArr(phraseQuery.getQueryJSONPhrase());
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(","));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
    }
    else
    {
     InterpretedQueryPhrase phraseQuery=getInterpretedFilterPhrase(columnDetails,criterionFunction,criterionType,criterionValues,isCriteriaIncluded,dbID);
     query.append(phraseQuery.getQueryPhrase());
     queryInHTML.append(phraseQuery.getQueryHTMLPhrase());
     updateEnteredQueryTokensJSONArr(phraseQuery.getQueryJSONPhrase());
    }
   }
  }
 
  /**
   * Writes each ranking criterion in self-ranked form, "<values> <column>", with " percentage" for
   * percentage rankings. Items are joined with commas and a final "and".
   */
  private void interpretTopBottomCriteria(Criteria[] criteria,Long dbID) throws JSONException
  {
   for(int i=0;i<criteria.length;i++)
   {
    Criteria criterion=criteria[i];
    String criterionFunction=InterpretationUtil.getFunctionTypeInString(criterion.getFunction());
    String criterionType=InterpretationUtil.getCriteriaTypeInString(criterion.getCriteriaType());
    String[] criterionValues=criterion.getCriteriaValue();
    Boolean isCriteriaIncluded=criterion.isCriteriaIncluded();
    MetaDataInfo columnDetails=criterion.getMetaDataInformation();
    int totalCriteria=criteria.length;
    if(i==totalCriteria-2)
    {
     InterpretedQueryPhrase phraseQuery=getTopBottomCriteriaPhrase(criterionFunction,criterionType,criterionValues,isCriteriaIncluded,columnDetails,true,dbID);
     query.append(phraseQuery.getQueryPhrase()).append(" ").append("and").append(" ");
     queryInHTML.append(phraseQuery.getQueryHTMLPhrase()).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("and")).append(" ");
     updateEnteredQueryTokensJSONArr(phraseQuery.getQueryJSONPhrase());
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("and"));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
    }
    else if(i!=totalCriteria-1)
    {
     InterpretedQueryPhrase phraseQuery=getTopBottomCriteriaPhrase(criterionFunction,criterionType,criterionValues,isCriteriaIncluded,columnDetails,true,dbID);
     query.append(phraseQuery.getQueryPhrase()).append(" ").append(",").append(" ");
     queryInHTML.append(phraseQuery.getQueryHTMLPhrase()).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan(",")).append(" ");
     updateEnteredQueryTokensJSONArr(phraseQuery.getQueryJSONPhrase());
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(","));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
    }
    else
    {
     InterpretedQueryPhrase phraseQuery=getTopBottomCriteriaPhrase(criterionFunction,criterionType,criterionValues,isCriteriaIncluded,columnDetails,true,dbID);
     query.append(phraseQuery.getQueryPhrase());
     queryInHTML.append(phraseQuery.getQueryHTMLPhrase());
     updateEnteredQueryTokensJSONArr(phraseQuery.getQueryJSONPhrase());
    }
   }
  }
 
  /**
   * isStart=false means the list continues an earlier one: a leading comma is written when there
   * are at least two items, and the last item gets a leading "and". isDateAlone chooses "<column>
   * in <plural function>" over "for each <function>". withMetaInfo adds " in <column>" to the
   * latter only. An empty array writes nothing.
   */
  private void interpretDateDimensions(Dimension[] dimensions,Long dbID,boolean isStart,boolean withMetaInfo,boolean isDateAlone) throws JSONException
  {
   if(dimensions.length>0 && !isStart && dimensions.length>1)
   {
    queryInHTML.append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan(",")).append(" ");
    query.append(" ").append(",").append(" ");
    queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
    queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(","));
    queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
   }
   for(int i=0;i<dimensions.length;i++)
   {
    Dimension dimension=dimensions[i];
    String dimensionFunction=InterpretationUtil.getFunctionTypeInString(dimension.getFunction());
    MetaDataInfo columnDetails=dimension.getMetaDataInformation();
    int totalDimensions=dimensions.length;
    // andFlag is reset for every item, so whether the last item gets the "and" prefix depends only
    // on isStart.
    boolean andFlag=false;
    if(i==totalDimensions-2)
    {
     InterpretedQueryPhrase interpretedQueryPhrase=getInterpretedColumnPhrase("dimension",columnDetails,dimensionFunction,dbID,false,isDateAlone,withMetaInfo);
     String columnPhrase=interpretedQueryPhrase.getQueryPhrase();
     String columnHTMLPhrase=interpretedQueryPhrase.getQueryHTMLPhrase();
     JSONArray columnJSONPhrase=interpretedQueryPhrase.getQueryJSONPhrase();
     queryInHTML.append(columnHTMLPhrase).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("and")).append(" ");
     query.append(columnPhrase).append(" ").append("and").append(" ");
     updateEnteredQueryTokensJSONArr(columnJSONPhrase);
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("and"));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
     andFlag=true;
    }
    else if(i!=totalDimensions-1)
    {
     InterpretedQueryPhrase interpretedQueryPhrase=getInterpretedColumnPhrase("dimension",columnDetails,dimensionFunction,dbID,false,isDateAlone,withMetaInfo);
     String columnPhrase=interpretedQueryPhrase.getQueryPhrase();
     String columnHTMLPhrase=interpretedQueryPhrase.getQueryHTMLPhrase();
     JSONArray columnJSONPhrase=interpretedQueryPhrase.getQueryJSONPhrase();
     queryInHTML.append(columnHTMLPhrase).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan(",")).append(" ");
     query.append(columnPhrase).append(" ").append(",").append(" ");
     updateEnteredQueryTokensJSONArr(columnJSONPhrase);
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(","));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
    }
    else if(!isStart && !andFlag)
    {
     // Example: isStart false and one date dimension after "Regions" gives "Regions and <date
     // phrase>", since no comma is written for a single item.
     queryInHTML.append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("and")).append(" ");
     query.append(" ").append("and").append(" ");
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("and"));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
     InterpretedQueryPhrase interpretedQueryPhrase=getInterpretedColumnPhrase("dimension",columnDetails,dimensionFunction,dbID,false,isDateAlone,withMetaInfo);
     String columnPhrase=interpretedQueryPhrase.getQueryPhrase();
     String columnHTMLPhrase=interpretedQueryPhrase.getQueryHTMLPhrase();
     JSONArray columnJSONPhrase=interpretedQueryPhrase.getQueryJSONPhrase();
     queryInHTML.append(columnHTMLPhrase);
     query.append(columnPhrase);
     updateEnteredQueryTokensJSONArr(columnJSONPhrase);
    }
    else
    {
     InterpretedQueryPhrase interpretedQueryPhrase=getInterpretedColumnPhrase("dimension",columnDetails,dimensionFunction,dbID,false,isDateAlone,withMetaInfo);
     String columnPhrase=interpretedQueryPhrase.getQueryPhrase();
     String columnHTMLPhrase=interpretedQueryPhrase.getQueryHTMLPhrase();
     JSONArray columnJSONPhrase=interpretedQueryPhrase.getQueryJSONPhrase();
     queryInHTML.append(columnHTMLPhrase);
     query.append(columnPhrase);
     updateEnteredQueryTokensJSONArr(columnJSONPhrase);
    }
   }
  }
 
  /**
   * Lists non-date dimensions. isEnd=false suppresses the "and" before the last item so a
   * following date list can close the run; all items except the last are then followed by commas.
   * makePlural pluralizes each display name. A plain Dimension counts as DEFAULT for the applied
   * sort, so it never gets a sort suffix.
   */
  private void interpretDimensions(Dimension[] dimensions,Long dbID,boolean isEnd,boolean makePlural) throws JSONException
  {
   for(int i=0;i<dimensions.length;i++)
   {
    Dimension dimension=dimensions[i];
    String dimensionFunction=InterpretationUtil.getFunctionTypeInString(dimension.getFunction());
    MetaDataInfo columnDetails=dimension.getMetaDataInformation();
    int totalDimensions=dimensions.length;
    SortType sortTypeUserAsked=dimension.getSortType();
    SortType sortTypeApplied=SortType.DEFAULT;
    boolean isSortTypeRequired=false;
    // The user must have asked for a real sort here, and the chart info must also report one;
    // getInterpretedColumnPhrase adds " in <order>" only when both hold.
    if(sortTypeUserAsked!=null && !sortTypeUserAsked.equals(SortType.DEFAULT) && !sortTypeUserAsked.equals(SortType.NO_SORT))
    {
     isSortTypeRequired=true;
    }
    if(dimension instanceof DimensionChartInfoHolder)
    {
     sortTypeApplied=((DimensionChartInfoHolder)dimension).getSortTypeApplied();
    }
    if((i==totalDimensions-2) && isEnd)
    {
     InterpretedQueryPhrase interpretedQueryPhrase=getInterpretedColumnPhrase("dimension",columnDetails,dimensionFunction,dbID,sortTypeApplied,isSortTypeRequired,makePlural);
     String columnPhrase=interpretedQueryPhrase.getQueryPhrase();
     String columnHTMLPhrase=interpretedQueryPhrase.getQueryHTMLPhrase();
     JSONArray columnJSONPhrase=interpretedQueryPhrase.getQueryJSONPhrase();
     queryInHTML.append(columnHTMLPhrase).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("and")).append(" ");
     query.append(columnPhrase).append(" ").append("and").append(" ");
     updateEnteredQueryTokensJSONArr(columnJSONPhrase);
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("and"));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
    }
    else if(i!=totalDimensions-1)
    {
     InterpretedQueryPhrase interpretedQueryPhrase=getInterpretedColumnPhrase("dimension",columnDetails,dimensionFunction,dbID,sortTypeApplied,isSortTypeRequired,makePlural);
     String columnPhrase=interpretedQueryPhrase.getQueryPhrase();
     String columnHTMLPhrase=interpretedQueryPhrase.getQueryHTMLPhrase();
     JSONArray columnJSONPhrase=interpretedQueryPhrase.getQueryJSONPhrase();
     queryInHTML.append(columnHTMLPhrase).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan(",")).append(" ");
     query.append(columnPhrase).append(" ").append(",").append(" ");
     updateEnteredQueryTokensJSONArr(columnJSONPhrase);
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(","));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
    }
    else
    {
     InterpretedQueryPhrase interpretedQueryPhrase=getInterpretedColumnPhrase("dimension",columnDetails,dimensionFunction,dbID,sortTypeApplied,isSortTypeRequired,makePlural);
     String columnPhrase=interpretedQueryPhrase.getQueryPhrase();
     String columnHTMLPhrase=interpretedQueryPhrase.getQueryHTMLPhrase();
     JSONArray columnJSONPhrase=interpretedQueryPhrase.getQueryJSONPhrase();
     queryInHTML.append(columnHTMLPhrase);
     query.append(columnPhrase);
     updateEnteredQueryTokensJSONArr(columnJSONPhrase);
    }
   }
  }
 
  /**
   * Lists measures with the same comma and "and" joining; unlike interpretDimensions, the "and"
   * before the last item is always written. A window function, when present, is turned into its
   * display string and passed on so the column phrase can put it first.
   */
  private void interpretMeasures(Measure[] measures,Long dbID,boolean makePlural) throws JSONException
  {
   for(int i=0;i<measures.length;i++)
   {
    Measure measure=measures[i];
    String measureFunction=InterpretationUtil.getFunctionTypeInString(measure.getFunction());
    String windowFunction=null;
    if(measure.getWindowFunction()!=null)
    {
     windowFunction=InterpretationUtil.getWindowFunctionTypeInString(measure.getWindowFunction().getWindowFunctionType());
    }
    MetaDataInfo columnDetails=measure.getMetaDataInformation();
    int totalMeasures=measures.length;
    SortType sortTypeUserAsked=measure.getSortType();
    SortType sortTypeApplied=SortType.DEFAULT;
    boolean isSortTypeRequired=false;
    if(sortTypeUserAsked!=null && !sortTypeUserAsked.equals(SortType.DEFAULT) && !sortTypeUserAsked.equals(SortType.NO_SORT))
    {
     isSortTypeRequired=true;
    }
    if(measure instanceof MeasureChartInfoHolder)
    {
     sortTypeApplied=((MeasureChartInfoHolder)measure).getSortTypeApplied();
    }
    if(i==totalMeasures-2)
    {
     InterpretedQueryPhrase interpretedQueryPhrase=getInterpretedColumnPhrase("measure",columnDetails,measureFunction,windowFunction,dbID,sortTypeApplied,isSortTypeRequired,makePlural);
     String columnPhrase=interpretedQueryPhrase.getQueryPhrase();
     String columnHTMLPhrase=interpretedQueryPhrase.getQueryHTMLPhrase();
     JSONArray columnJSONPhrase=interpretedQueryPhrase.getQueryJSONPhrase();
     queryInHTML.append(columnHTMLPhrase).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("and")).append(" ");
     query.append(columnPhrase).append(" ").append("and").append(" ");
     updateEnteredQueryTokensJSONArr(columnJSONPhrase);
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("and"));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
    }
    else if(i!=totalMeasures-1)
    {
     InterpretedQueryPhrase interpretedQueryPhrase=getInterpretedColumnPhrase("measure",columnDetails,measureFunction,windowFunction,dbID,sortTypeApplied,isSortTypeRequired,makePlural);
     String columnPhrase=interpretedQueryPhrase.getQueryPhrase();
     String columnHTMLPhrase=interpretedQueryPhrase.getQueryHTMLPhrase();
     JSONArray columnJSONPhrase=interpretedQueryPhrase.getQueryJSONPhrase();
     queryInHTML.append(columnHTMLPhrase).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan(",")).append(" ");
     query.append(columnPhrase).append(" ").append(",").append(" ");
     updateEnteredQueryTokensJSONArr(columnJSONPhrase);
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(","));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
    }
    else
    {
     InterpretedQueryPhrase interpretedQueryPhrase=getInterpretedColumnPhrase("measure",columnDetails,measureFunction,windowFunction,dbID,sortTypeApplied,isSortTypeRequired,makePlural);
     String columnPhrase=interpretedQueryPhrase.getQueryPhrase();
     String columnHTMLPhrase=interpretedQueryPhrase.getQueryHTMLPhrase();
     JSONArray columnJSONPhrase=interpretedQueryPhrase.getQueryJSONPhrase();
     queryInHTML.append(columnHTMLPhrase);
     query.append(columnPhrase);
     updateEnteredQueryTokensJSONArr(columnJSONPhrase);
    }
   }
  }

 /**
  * Writes "for " followed by each paired seasonal filter, joined only by " and " with no commas.
  * When more than one pair exists, each phrase names its column so the reader can tell them apart.
  * Iteration follows HashMap order, which is unspecified, so pairs may appear in a different order
  * from the input. Any exception is logged and swallowed, and any partial text stays in the
  * builders.
  */
 private void interpretDateDimensionGroupedCriteria(Map<Dimension,Criteria> dateDimensionCriteriaMerged, Long dbID) {
    try {
      if(dateDimensionCriteriaMerged.size() > 0)
      {
        int i = 0;
        boolean withMetaInfo = Boolean.FALSE;
        if(dateDimensionCriteriaMerged.size() > 1) {
          withMetaInfo = Boolean.TRUE;
        }
        query.append("for").append(" ");
        queryInHTML.append(QueryInterpreterUtil.getDefaultHtmlSpan("for")).append(" ");
        queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("for"));
        queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
        for(Map.Entry<Dimension, Criteria> pair : dateDimensionCriteriaMerged.entrySet()) {
          Dimension dimension = pair.getKey();
          Criteria criterion = pair.getValue();
          String criterionFunction = InterpretationUtil.getFunctionTypeInString(criterion.getFunction());
          String criterionType = InterpretationUtil.getCriteriaTypeInString(criterion.getCriteriaType());
          String[] criterionValues = criterion.getCriteriaValue();
          Boolean isCriteriaIncluded = criterion.isCriteriaIncluded();
          MetaDataInfo columnDetails = criterion.getMetaDataInformation();
          int totalCriteria = dateDimensionCriteriaMerged.size();
          if(i != totalCriteria-1)
          {
            InterpretedQueryPhrase phraseQuery = getDateFunctionFilterMergedPhrase(columnDetails, criterionFunction, criterionType, criterionValues, isCriteriaIncluded, dbID, withMetaInfo);
            query.append(phraseQuery.getQueryPhrase()).append(" ").append("and").append(" ");
            queryInHTML.append(phraseQuery.getQueryHTMLPhrase()).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("and")).append(" ");
            updateEnteredQueryTokensJSONArr(phraseQuery.getQueryJSONPhrase());
            queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
            queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("and"));
            queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
          } else
          {
            InterpretedQueryPhrase phraseQuery = getDateFunctionFilterMergedPhrase(columnDetails, criterionFunction, criterionType, criterionValues, isCriteriaIncluded, dbID, withMetaInfo);
            query.append(phraseQuery.getQueryPhrase());
            queryInHTML.append(phraseQuery.getQueryHTMLPhrase());
            updateEnteredQueryTokensJSONArr(phraseQuery.getQueryJSONPhrase());
          }
          i++;
        }
      }
    }
    catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception occured while generation the interpreted query",e);
    }
  }
  
  /**
   * Shortcut for criterion keys: no sort and no window function. It routes through the
   * eight-argument overload, which fixes isDateAlone=false and withMetaInfo=true.
   */
  private InterpretedQueryPhrase getInterpretedColumnPhrase(String entityType,MetaDataInfo columnDetails,String function,Long dbID,boolean makePlural) throws JSONException
  {
   return getInterpretedColumnPhrase(entityType,columnDetails,function,dbID,SortType.NO_SORT,false,makePlural);
  } 
  
  private InterpretedQueryPhrase getInterpretedColumnPhrase(String entityType,MetaDataInfo columnDetails,String function,Long dbID,SortType sortTypeApplied,boolean isSortTypeRequired,boolean makePlural) throws JSONException
  {
   // Adds a null window function. Used by interpretDimensions, whose sort settings are passed
   // through unchanged.
   return getInterpretedColumnPhrase(entityType,columnDetails,function,null,dbID,sortTypeApplied,isSortTypeRequired,makePlural);
  }
  
  private InterpretedQueryPhrase getInterpretedColumnPhrase(String entityType,MetaDataInfo columnDetails,String function,Long dbID,boolean makePlural,boolean isDateAlone,boolean withMetaInfo) throws JSONException
  {
   // Used by interpretDateDimensions: no window function, NO_SORT, and the caller's own date
   // wording flags.
   return getInterpretedColumnPhrase(entityType,columnDetails,function,null,dbID,SortType.NO_SORT,false,makePlural,isDateAlone,withMetaInfo);
  }
  
  private InterpretedQueryPhrase getInterpretedColumnPhrase(String entityType,MetaDataInfo columnDetails,String function,String windowFunction,Long dbID,SortType sortTypeApplied,boolean isSortTypeRequired,boolean makePlural) throws JSONException
  {
   // Defaults isDateAlone to false and withMetaInfo to true, so a date function reached this way
   // renders as "for each <function> in <column>".
   return getInterpretedColumnPhrase(entityType,columnDetails,function,windowFunction,dbID,sortTypeApplied,isSortTypeRequired,makePlural,false,true);
  }
  
  /**
   * Builds one column phrase in the three forms: an optional window-function prefix, then the
   * function-specific wording chosen by the switch, then an optional sort suffix. A null function
   * produces text only for a table-only entry; a column with a null function gives an empty phrase
   * unless a sort suffix applies.
   */
  private InterpretedQueryPhrase getInterpretedColumnPhrase(String entityType,MetaDataInfo columnDetails,String function,String windowFunction,Long dbID,SortType sortTypeApplied,boolean isSortTypeRequired,boolean makePlural,boolean isDateAlone,boolean withMetaInfo) throws JSONException
  {
   boolean isTable=false;
   String table=columnDetails.getTableName();
   String column,displayName;
   // For a real column, the display name is the name the user's query matched, while column holds
   // the stored column name used inside HTML spans.
   if(!columnDetails.isTableAlone())
   {
    column=columnDetails.getUserQueryMatchedName();
    displayName=column;
    column=columnDetails.getColumnName();
    ColumnType colType=columnDetails.getColumnType();
   }
   else
   {
    // A table-only entry is shown by its table name, with an empty column name in its span.
    displayName=table;
    column="";
    isTable=true;
   }
   if(makePlural)
   {
    // Pluralization applies to the display name before any wording is chosen, so it also reaches
    // aggregate and date phrases.
    displayName=WordProcessor.pluralize(displayName);
   }
   InterpretedQueryPhrase interpretedQueryPhrase=null;
   StringBuilder columnPhraseHTMLBuilder=new StringBuilder("");
   StringBuilder columnPhraseBuilder=new StringBuilder("");
   JSONArray columnJSONArray=new JSONArray();
   // Stays 0 with no window function. Position 1 writes "<window function> in" only for
   // "difference" and "percentage of difference"; position 2 writes "<window function> of" for any
   // window function; other positions add nothing.
   Integer windowFunctionPos=0;
   String displayWindowFunction=null;
   if(windowFunction!=null)
   {
    displayWindowFunction=QueryInterpreterUtil.getDisplayWindowFunction(windowFunction);
    windowFunctionPos=QueryInterpreterUtil.getWindowFunctionPos(displayWindowFunction);
   }
   if(function!=null)
   {
    if(windowFunctionPos==1)
    {
     if(displayWindowFunction.equals("difference") || displayWindowFunction.equals("percentage of difference"))
     {
     columnPhraseHTMLBuilder.append(QueryInterpreterUtil.getWindowFunctionHtmlSpan(displayWindowFunction)).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("in"));
     columnPhraseBuilder.append(displayWindowFunction).append(" ").append("in");
     columnJSONArray.put(QueryInterpreterUtil.getWindowFunctionJSON(displayWindowFunction));
     columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
     columnJSONArray.put(QueryInterpreterUtil.getOtherJSON("in"));
     }
    }
    else if(windowFunctionPos==2)
    {
     columnPhraseHTMLBuilder.append(QueryInterpreterUtil.getWindowFunctionHtmlSpan(displayWindowFunction)).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("of"));
     columnPhraseBuilder.append(displayWindowFunction).append(" ").append("of");
     columnJSONArray.put(QueryInterpreterUtil.getWindowFunctionJSON(displayWindowFunction));
     columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
     columnJSONArray.put(QueryInterpreterUtil.getOtherJSON("of"));
    }
    switch(function)
    {
     // Aggregates read "<function display name> <column>", with the display name taken from
     // QueryInterpreterUtil.
     case "sum":
     case "max":
     case "min":
     case "average":
      columnPhraseHTMLBuilder.append(QueryInterpreterUtil.getFunctionHtmlSpan(QueryInterpreterUtil.getFunctionDisplayName(function))).append(QueryInterpreterUtil.getColumnHtmlSpan(column,displayName,table,entityType));
      columnPhraseBuilder.append(QueryInterpreterUtil.getFunctionDisplayName(function)).append(" ").append(displayName);
      columnJSONArray.put(QueryInterpreterUtil.getFunctionJSON(function));
      columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
      columnJSONArray.put(QueryInterpreterUtil.getColumnJSON(entityType,columnDetails,dbID,this));
      break;
     // These functions read "<function display name> of <column>", with "of" as its own token.
     case "stddev":
     case "variance":
     case "count":
     case "mode":
     case "median":
      columnPhraseHTMLBuilder.append(QueryInterpreterUtil.getFunctionHtmlSpan(QueryInterpreterUtil.getFunctionDisplayName(function))).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("of")).append( " ").append(QueryInterpreterUtil.getColumnHtmlSpan(column,displayName,table,entityType));
      columnPhraseBuilder.append(QueryInterpreterUtil.getFunctionDisplayName(function)).append(" ").append("of").append( " ").append(displayName);
      columnJSONArray.put(QueryInterpreterUtil.getFunctionJSON(function));
      columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
      columnJSONArray.put(QueryInterpreterUtil.getOtherJSON("of"));
      columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
      columnJSONArray.put(QueryInterpreterUtil.getColumnJSON(entityType,columnDetails,dbID,this));
      break;
     // "dc" reads "number of unique <plural column>", with "number" and "unique" emitted as
     // function tokens and the display name pluralized here.
     case "dc":
      columnPhraseHTMLBuilder.append(QueryInterpreterUtil.getFunctionHtmlSpan("number")).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("of")).append(" ").append(QueryInterpreterUtil.getFunctionHtmlSpan("unique")).append(" ").append(QueryInterpreterUtil.getColumnHtmlSpan(column,WordProcessor.pluralize(displayName),table,entityType));
      columnPhraseBuilder.append("number").append(" ").append("of").append( " ").append("unique").append(" ").append(WordProcessor.pluralize(displayName));
      columnJSONArray.put(QueryInterpreterUtil.getFunctionJSON("number"));
      columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
      columnJSONArray.put(QueryInterpreterUtil.getOtherJSON("of"));
      columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
      columnJSONArray.put(QueryInterpreterUtil.getFunctionJSON("unique"));
      columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
      columnJSONArray.put(QueryInterpreterUtil.getColumnJSON(entityType,columnDetails,dbID,this));
      break;
     case "measure":
     case "range":
     case "dimension":
      columnPhraseHTMLBuilder.append(QueryInterpreterUtil.getColumnHtmlSpan(column,displayName,table,entityType));
      columnPhraseBuilder.append(displayName);
      columnJSONArray.put(QueryInterpreterUtil.getColumnJSON(entityType,columnDetails,dbID,this));
      break;
     case "year":
     case "quarter":
     case "absquarter":
     case "month":
     case "absmonth":
     case "week":
     case "absweek":
     case "day":
     case "hour":
     case "datetime":
     case "fulldate":
     case "date":
      // Without isDateAlone, the wording is "for each <function>", plus " in <column>" when
      // withMetaInfo is set. With isDateAlone, it is "<column> in <plural function>", which always
      // names the column.
      if(!isDateAlone)
      {
       columnPhraseHTMLBuilder.append(QueryInterpreterUtil.getDefaultHtmlSpan("for")).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("each")).append(" ").append(QueryInterpreterUtil.getDateFunctionHtmlSpan(QueryInterpreterUtil.getFunctionDisplayName(function),column,table)).append(" ");
       columnPhraseBuilder.append("for").append(" ").append("each").append(" ").append(QueryInterpreterUtil.getFunctionDisplayName(function));
       columnJSONArray.put(QueryInterpreterUtil.getOtherJSON("for"));
       columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
       columnJSONArray.put(QueryInterpreterUtil.getOtherJSON("each"));
       columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
       columnJSONArray.put(QueryInterpreterUtil.getFunctionJSON(function));
       if(withMetaInfo)
       {
        columnPhraseHTMLBuilder.append(QueryInterpreterUtil.getDefaultHtmlSpan("in")).append(" ").append(QueryInterpreterUtil.getColumnHtmlSpan(column,displayName,table,entityType));
        columnPhraseBuilder.append(" ").append("in").append(" ").append(displayName);
        columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
        columnJSONArray.put(QueryInterpreterUtil.getOtherJSON("in"));
        columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
        columnJSONArray.put(QueryInterpreterUtil.getColumnJSON(entityType,columnDetails,dbID,this));
       }
      }
      else
      {
       columnPhraseHTMLBuilder.append(QueryInterpreterUtil.getColumnHtmlSpan(column,displayName,table,entityType)).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("in")).append(" ").append(QueryInterpreterUtil.getDateFunctionHtmlSpan(WordProcessor.pluralize(QueryInterpreterUtil.getFunctionDisplayName(function)),column,table));
       columnPhraseBuilder.append(" ").append(displayName).append(" ").append("in").append(" ").append(WordProcessor.pluralize(QueryInterpreterUtil.getFunctionDisplayName(function)));
       columnJSONArray.put(QueryInterpreterUtil.getColumnJSON(entityType,columnDetails,dbID,this));
       columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
       columnJSONArray.put(QueryInterpreterUtil.getOtherJSON("in"));
       columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
       columnJSONArray.put(QueryInterpreterUtil.getFunctionJSON(function));
      }
      break;
     // Function strings that match no case, such as "relative" or "seasonal" passed in for date
     // criteria keys, show just the column, like the plain cases.
     default: 
      columnPhraseHTMLBuilder.append(QueryInterpreterUtil.getColumnHtmlSpan(column,displayName,table,entityType));
      columnPhraseBuilder.append(displayName);
      columnJSONArray.put(QueryInterpreterUtil.getColumnJSON(entityType,columnDetails,dbID,this));
    }
   }
   else
   {
    if(isTable)
    {
     columnPhraseHTMLBuilder.append(QueryInterpreterUtil.getColumnHtmlSpan(column,displayName,table,entityType));
     columnPhraseBuilder.append(displayName);
     columnJSONArray.put(QueryInterpreterUtil.getColumnJSON(entityType,columnDetails,dbID,this));
    }
   }
   // The sort suffix " in <order>" needs both a user request and a real applied sort. A null
   // string from getSortingTypeString drops the suffix.
   if(isSortTypeRequired && sortTypeApplied!=null && !sortTypeApplied.equals(SortType.DEFAULT) && !sortTypeApplied.equals(SortType.NO_SORT))
   {
    String sortString=QueryInterpreterUtil.getSortingTypeString(sortTypeApplied,entityType,columnDetails.getColumnType());
    if(sortString!=null)
    {
     columnPhraseHTMLBuilder.append(QueryInterpreterUtil.getDefaultHtmlSpan("in")).append(" ").append(QueryInterpreterUtil.getSortTypeHTML(sortString));
     columnPhraseBuilder.append("in").append(" ").append(sortString);
     columnJSONArray.put(QueryInterpreterUtil.getOtherJSON("in"));
     columnJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
     columnJSONArray.put(QueryInterpreterUtil.getSortJSON(sortString));
    }
   }
   interpretedQueryPhrase=new InterpretedQueryPhrase(columnPhraseBuilder.toString(),columnPhraseHTMLBuilder.toString(),columnJSONArray);
   return interpretedQueryPhrase;
  }
 
  /**
   * Appends " as <display name>" for the applied visualization. A null or empty display string
   * adds nothing, and any exception is logged and swallowed.
   */
  private void interpretVisualizationType(VisualizationType visualizationType)
  {
   try
   {
    String visualizationTypeString=QueryInterpreterUtil.getVisualizationTypeDisplayString(visualizationType);
    if(visualizationTypeString!=null && !visualizationTypeString.isEmpty())
    {
     query.append(" ").append("as").append(" ");
     queryInHTML.append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("as")).append(" ");
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON("as"));
     queryWithMeta.put(QueryInterpreterUtil.getOtherJSON(" "));
     query.append(visualizationTypeString);
     queryInHTML.append(QueryInterpreterUtil.getReportTypeHtmlSpan(visualizationTypeString));
     queryWithMeta.put(QueryInterpreterUtil.getReportTypeJSON(visualizationTypeString));
    }
   }
   catch(Exception e)
   {
    LOGGER.log(Level.SEVERE,"Exception occured whiule interpretVisualizationType",e);
   }
  }
 
  /**
   * Drops every standalone "1" token, so "Last 1 Month" becomes "last month" while "Last 12
   * Months" becomes "last 12 months". The value is split on single spaces, rejoined with single
   * spaces and trimmed.
   */
  private String getRelativeDateValue(String value)
  {
   value=value.toLowerCase();
   String[] tokens=value.split(" ");
   StringBuilder valueBuilder=new StringBuilder("");
   for(int i=0;i<tokens.length;i++)
   {
    if(!tokens[i].equals(("1")))
    {
     valueBuilder.append(tokens[i]).append(" ");
    }   
   }
   return valueBuilder.toString().trim();
  }
 
  /**
   * Returns "" for an included criterion and "not" for an excluded one; a null argument fails when
   * it is unboxed. Callers add a negation only when the result is non-empty.
   */
  private String getIncludePhrase(Boolean isCriteriaIncluded)
  {
   if(isCriteriaIncluded)
   {
    return "";
   }
   return "not";
  }
 
  /**
   * Assembles "<column> [negation] [preposition] [values]" with a space after each present part,
   * so the result ends in a space. Null parts are skipped; without a negation it reads, e.g.,
   * "Order Date in last month ".
   */
  private InterpretedQueryPhrase getDateCriteriaPhraseHtmlSpan(InterpretedQueryPhrase interpretedColumnPhrase,InterpretedQueryPhrase interpretedPrePosPhrase,InterpretedQueryPhrase interpretedNegPhrase,InterpretedQueryPhrase interpretedCriteriaValuePhrase) throws JSONException
  {
   StringBuilder queryPhraseBuilder=new StringBuilder();
   StringBuilder queryPhraseHTMLBuilder=new StringBuilder();
   JSONArray queryJSONArr=new JSONArray();
   queryPhraseBuilder.append(interpretedColumnPhrase.getQueryPhrase());
   queryPhraseHTMLBuilder.append(interpretedColumnPhrase.getQueryHTMLPhrase());
   QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(queryJSONArr,interpretedColumnPhrase.getQueryJSONPhrase());
   queryPhraseBuilder.append(" ");
   queryPhraseHTMLBuilder.append(" ");
   queryJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
   if(interpretedNegPhrase!=null)
   {
    queryPhraseBuilder.append(interpretedNegPhrase.getQueryPhrase());
    queryPhraseHTMLBuilder.append(interpretedNegPhrase.getQueryHTMLPhrase());
    QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(queryJSONArr,interpretedNegPhrase.getQueryJSONPhrase());
    queryPhraseBuilder.append(" ");
    queryPhraseHTMLBuilder.append(" ");
    queryJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
   }   
   if(interpretedPrePosPhrase!=null)
   {
    queryPhraseBuilder.append(interpretedPrePosPhrase.getQueryPhrase());
    queryPhraseHTMLBuilder.append(interpretedPrePosPhrase.getQueryHTMLPhrase());
    QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(queryJSONArr,interpretedPrePosPhrase.getQueryJSONPhrase());
    queryPhraseBuilder.append(" ");
    queryPhraseHTMLBuilder.append(" ");
    queryJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
   }
   if(interpretedCriteriaValuePhrase!=null)
   {
    queryPhraseBuilder.append(interpretedCriteriaValuePhrase.getQueryPhrase());
    queryPhraseHTMLBuilder.append(interpretedCriteriaValuePhrase.getQueryHTMLPhrase());
    QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(queryJSONArr,interpretedCriteriaValuePhrase.getQueryJSONPhrase());
    queryPhraseBuilder.append(" ");
    queryPhraseHTMLBuilder.append(" ");
    queryJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
   }
   return new InterpretedQueryPhrase(queryPhraseBuilder.toString(),queryPhraseHTMLBuilder.toString(),queryJSONArr);
  }
 
  /**
   * Relative date filter. Values go through getRelativeDateValue and are joined with commas and a
   * final "or", e.g. "last month or this year". Because "relative" matches no switch case, the
   * column phrase shows just the column name.
   */
  private InterpretedQueryPhrase getRelativeDatePhrase(String criterionFunction,String criterionType,String[] criterionValues,Boolean isCriteriaIncluded,MetaDataInfo columnDetails,Long dbID) throws JSONException
  {
   InterpretedQueryPhrase interpretedNegationPhrase;
   StringBuilder columnValueBuilder=new StringBuilder("");
   StringBuilder columnValueHTMLBuilder=new StringBuilder("");
   JSONArray columnValueJSONArr=new JSONArray();
   for(int i=0;i<criterionValues.length;i++)
   {
    String refinedValue=getRelativeDateValue(criterionValues[i]);
    String htmlSpannedCriterionValue=QueryInterpreterUtil.getDateCriteriaHtmlSpan(refinedValue,columnDetails.getColumnName(),columnDetails.getTableName());
    if(i==criterionValues.length-2)
    {
     columnValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("or")).append(" ");
     columnValueBuilder.append(refinedValue).append(" ").append("or").append(" ");
     columnValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(refinedValue,columnDetails));
     columnValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
     columnValueJSONArr.put(QueryInterpreterUtil.getOtherJSON("or"));
     columnValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
    }
    else if(i!=criterionValues.length-1)
    {
     columnValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan(",")).append(" ");
     columnValueBuilder.append(refinedValue).append(" ").append(",").append(" ");
     columnValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(refinedValue,columnDetails));
     columnValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
     columnValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(","));
     columnValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
    }
    else
    {
     columnValueHTMLBuilder.append(htmlSpannedCriterionValue);
     columnValueBuilder.append(refinedValue);
     columnValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(refinedValue,columnDetails));
    }
   }
   InterpretedQueryPhrase interpredCriteriaValuePhrase=new InterpretedQueryPhrase(columnValueBuilder.toString(),columnValueHTMLBuilder.toString(),columnValueJSONArr);
   InterpretedQueryPhrase interpretedColumnPhrase=getInterpretedColumnPhrase("criteriaKey",columnDetails,criterionFunction,dbID,false);
   // The preposition depends on the criteria type string and is always written. For an excluded
   // criterion it follows "not".
   String preoposition=QueryInterpreterUtil.getPrePreposition(criterionType);
   String htmlSpannedPrePosition=QueryInterpreterUtil.getDefaultHtmlSpan(preoposition);
   JSONArray prepositionJSONArray=new JSONArray();
   JSONObject jsonObject=QueryInterpreterUtil.getOtherJSON(preoposition);
   prepositionJSONArray.put(jsonObject);
   InterpretedQueryPhrase interpretedPrepPhrase=new InterpretedQueryPhrase(preoposition,htmlSpannedPrePosition,prepositionJSONArray);
   String negationPhrase=getIncludePhrase(isCriteriaIncluded);
   InterpretedQueryPhrase interpretedNegationPhrase1=null;
   if(negationPhrase!=null && negationPhrase.length()>0)
   {
    String htmlSpannedNeg=QueryInterpreterUtil.getDefaultHtmlSpan(negationPhrase);
    JSONArray negJSONArray=new JSONArray();
    JSONObject negJSONObject=QueryInterpreterUtil.getOtherJSON(negationPhrase);
    negJSONArray.put(negJSONObject);
    interpretedNegationPhrase1=new InterpretedQueryPhrase(negationPhrase,htmlSpannedNeg,negJSONArray);
   }
   else
   {
    interpretedNegationPhrase1=null;
   }
   interpretedNegationPhrase=interpretedNegationPhrase1;
   return getDateCriteriaPhraseHtmlSpan(interpretedColumnPhrase,interpretedPrepPhrase,interpretedNegationPhrase,interpredCriteriaValuePhrase);
  }
 
  private String getRangeDataPhrase(String data,ColumnType columnType)
  {
   String startValue = null,endValue = null;
   if(columnType==ColumnType.DATE)
   {
    // DATE ranges split on the whole word "to" and keep empty pieces. "2020 to 2021" gives "in
    // between 2020 and 2021", "to 2021" gives "upto 2021", and "2020 to" gives "from 2020". A
    // value with "from" and no "to" has every "from" removed, so "from 2020" stays "from 2020".
    // Null means no pattern matched, and the caller keeps the raw value.
    if(data.matches("(?s).*\\bto\\b.*"))
    {
     String[] tempTokens = data.split("\\bto\\b", -1);
     if(tempTokens[0].length() > 0)
     {
       startValue = tempTokens[0].trim();
       endValue = tempTokens[1].trim().isEmpty() ? null : tempTokens[1].trim();
     }
     else
     {
       endValue = tempTokens[1].trim().isEmpty() ? null : tempTokens[1].trim();
     }
    }
    else if(data.contains("from"))
    {
      startValue = data.replaceAll("from", "").trim();
    }
    if(startValue != null && endValue != null)
    {
      return "in between " + startValue + " " + "and" + " " + endValue;
    }
    else if(startValue != null)
    {
      return "from " + startValue;
    }
    else if(endValue != null)
    {
      return "upto " + endValue;
    }
    return null;
   }
   else
   {
    // Other types split on the text "to", and each number goes through getNumValue. "10 to 20"
    // gives "in between … and …" and "to 20" gives "less than …". "100 and below" gives "less than
    // …" and "100 and above" gives "greater than …". The "below" test runs before "above".
    if(data.contains("to"))
    {
      String[] tempTokens = data.split("to");
      if(tempTokens[0].length() > 0)
      {
        startValue = QueryInterpreterUtil.getNumValue(tempTokens[0].trim());
        endValue = QueryInterpreterUtil.getNumValue(tempTokens[1].trim());
      }
      else
      {
        endValue = QueryInterpreterUtil.getNumValue(tempTokens[1].trim());
      }
    }
    else if(data.contains("below"))
    {
      String[] tempTokens = data.split("and below");
      if(tempTokens.length > 0 && tempTokens[0].length() > 0)
      {
        endValue = QueryInterpreterUtil.getNumValue(tempTokens[0]);
      }
    }
    else if(data.contains("above"))
    {
      String[] tempTokens = data.split("and above");
      if(tempTokens.length > 0 && tempTokens[0].length() > 0)
      {
        startValue = QueryInterpreterUtil.getNumValue(tempTokens[0]);
      }
    }
    if(startValue != null && endValue != null)
    {
       return "in between " + startValue + " " + "and" + " " + endValue;
    }
    else if(startValue != null)
    {
      return "greater than " + startValue;
    }
    else if(endValue != null)
    {
      return "less than " + endValue;
    }
    return null;
   }
  }
  
  /**
   * Expands "jan 2020" to the full month name from QueryInterpreterUtil followed by " 2020". It
   * returns null when the first token has no full form, or when anything fails, such as a value
   * with no second token. Callers then keep the original value.
   */
  private String getRefinedActualMonthValue(String monthYear)
  {
   try
   {
    String refinedValue=null;
    String[] monthYearTokens=monthYear.split(" ");
    String monthFullForm=QueryInterpreterUtil.getMonthFullForm(monthYearTokens[0]);
    if(monthFullForm==null)
    {
     return null;
    }
    refinedValue=monthFullForm+" "+monthYearTokens[1];
    return refinedValue;
   }
   catch(Exception e)
   {
    return null;
   }
  }
 
  /**
   * Actual-date filter. "absmonth" values get full month names, "range" values a range phrase, and
   * others stay as given; the final two values are joined with "or". The result reads "<column>
   * [not ]<preposition> <values>" with no trailing space. The negation uses the negation HTML
   * span, unlike the relative and seasonal wordings.
   */
  private InterpretedQueryPhrase getActualDatePhrase(String criterionFunction,String criterionType,String[] criterionValues,Boolean isCriteriaIncluded,MetaDataInfo columnDetails,Long dbID) throws JSONException
  {
   ColumnType columnType=columnDetails.getColumnType();
   StringBuilder criterionValueBuilder=new StringBuilder("");
   StringBuilder criterionValueHTMLBuilder=new StringBuilder("");
   JSONArray criterionValueJSONArr=new JSONArray();
   for(int i=0;i<criterionValues.length;i++)
   {
    String criteriaValue=criterionValues[i];
    String lowerCasedCriteriaValue=criteriaValue.toLowerCase();
    if(criterionType.equals("absmonth"))
    {
     String refinedCriteriaValue=getRefinedActualMonthValue(lowerCasedCriteriaValue);
     if(refinedCriteriaValue!=null)
     {
      criteriaValue=refinedCriteriaValue;
     }
    }
    else if(criterionType.equals("range"))
    {
     String refinedCriteriaValue=getRangeDataPhrase(lowerCasedCriteriaValue,columnType);
     if(refinedCriteriaValue!=null)
     {
      criteriaValue=refinedCriteriaValue;
     }
    }
    String htmlSpannedCriterionValue=QueryInterpreterUtil.getDateCriteriaHtmlSpan(criteriaValue,columnDetails.getColumnName(),columnDetails.getTableName());
    if(i==criterionValues.length-2)
    {
     criterionValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("or")).append(" ");
     criterionValueBuilder.append(criteriaValue).append(" ").append("or").append(" ");
     criterionValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue,columnDetails));
     criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
     criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON("or"));
     criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
    }
    else if(i!=criterionValues.length-1)
    {
     criterionValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan(",")).append(" ");
     criterionValueBuilder.append(criteriaValue).append(" ").append("or").append(" ");
     criterionValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue,columnDetails));
     criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
     criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(","));
     criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
    }
    else
    {
     criterionValueHTMLBuilder.append(htmlSpannedCriterionValue);
     criterionValueBuilder.append(criteriaValue);
     criterionValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue,columnDetails));
    }
   }
   InterpretedQueryPhrase interpretedColValuePhrase=new InterpretedQueryPhrase(criterionValueBuilder.toString(),criterionValueHTMLBuilder.toString(),criterionValueJSONArr);
   InterpretedQueryPhrase interpredColumnPhrase=getInterpretedColumnPhrase("criteriaKey",columnDetails,criterionFunction,dbID,false);
   String preoposition=QueryInterpreterUtil.getPrePreposition(criterionType);
   String htmlSpannedPrePosition=QueryInterpreterUtil.getDefaultHtmlSpan(preoposition);
   JSONArray prepositionJSONArray=new JSONArray();
   JSONObject jsonObject=QueryInterpreterUtil.getOtherJSON(preoposition);
   prepositionJSONArray.put(jsonObject);
   InterpretedQueryPhrase interpretedPrepPhrase=new InterpretedQueryPhrase(preoposition,htmlSpannedPrePosition,prepositionJSONArray);
   String negationPhrase=getIncludePhrase(isCriteriaIncluded);
   StringBuilder miscCriteriaHTMLPhraseBuilder=new StringBuilder("");
   StringBuilder miscCriteriaPhraseBuilder=new StringBuilder("");
   JSONArray miscCriteriaJSONArr=new JSONArray();
   if(negationPhrase!=null && negationPhrase.length()>0)
   {
    String htmlSpannedNegationPhrase=QueryInterpreterUtil.getNegationHtmlSpan(negationPhrase);
    miscCriteriaHTMLPhraseBuilder.append(htmlSpannedNegationPhrase).append(" ");
    miscCriteriaPhraseBuilder.append(negationPhrase).append(" ");
    miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(negationPhrase));
    miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
   }
   if(interpretedPrepPhrase!=null)
   {
    miscCriteriaHTMLPhraseBuilder.append(htmlSpannedPrePosition).append(" ");
    miscCriteriaPhraseBuilder.append(preoposition).append(" ");
    miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(preoposition));
    miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
   }
   miscCriteriaHTMLPhraseBuilder.append(criterionValueHTMLBuilder);
   miscCriteriaPhraseBuilder.append(criterionValueBuilder);
   QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(miscCriteriaJSONArr,criterionValueJSONArr);
   // The column phrase is joined to the rest with a single space, and the token form gets a
   // matching space token.
   String interpretedQuery=interpredColumnPhrase.getQueryPhrase()+" "+miscCriteriaPhraseBuilder.toString();
   String interpretedHTMLQuery=interpredColumnPhrase.getQueryHTMLPhrase()+" "+miscCriteriaHTMLPhraseBuilder.toString();
   JSONArray jsonArray=new JSONArray();
   QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(jsonArray,interpredColumnPhrase.getQueryJSONPhrase());
   jsonArray.put(QueryInterpreterUtil.getOtherJSON(" "));
   QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(jsonArray,miscCriteriaJSONArr);
   return new InterpretedQueryPhrase(interpretedQuery,interpretedHTMLQuery,jsonArray);
  }
  
  /**
   * Wording for a seasonal filter paired with a date dimension. Values are refined like the
   * seasonal filter's values and joined with a final "and". Included: "every <values> [in
   * <column>]". Excluded: "each <type name> [in <column>] except <values>". withMetaInfo adds the
   * column's matched name.
   */
  private InterpretedQueryPhrase getDateFunctionFilterMergedPhrase(MetaDataInfo columnDetails, String criterionFunction, String criterionType, String[] criterionValues, Boolean isCriteriaIncluded, Long dbID, boolean withMetaInfo) throws JSONException
  {
    StringBuilder criterionValueBuilder = new StringBuilder("");
    StringBuilder criterionValueHTMLBuilder = new StringBuilder("");
    JSONArray criterionValueJSONArr = new JSONArray();
    for(int i=0;i<criterionValues.length;i++)
    {
      String criteriaValue = criterionValues[i];
      String lowerCasedCriteriaValue = criteriaValue.toLowerCase();
      if(criterionType.equals("absmonth"))
      {
        String refinedCriteriaValue = getRefinedActualMonthValue(lowerCasedCriteriaValue);
        if(refinedCriteriaValue != null)
        {
          criteriaValue = refinedCriteriaValue;
        }
      } else if(criterionType.equals("day"))
      {
        // Day and hour numbers get a prefix, so "5" becomes "day 5". Quarter, month and weekday
        // values switch to full forms when QueryInterpreterUtil knows them, and otherwise stay as
        // given.
        criteriaValue = "day "+criteriaValue;
      } else if(criterionType.equals("hour"))
      {
        criteriaValue = "hour "+criteriaValue;
      } else if(criterionType.equals("quarter"))
      {
        String refinedQuarterValue = QueryInterpreterUtil.getQuarterFullForm(lowerCasedCriteriaValue);
        if(refinedQuarterValue != null)
        {
          criteriaValue = refinedQuarterValue;
        }
      } else if(criterionType.equals("month"))
      {
        String refinedQuarterValue = QueryInterpreterUtil.getMonthFullForm(lowerCasedCriteriaValue);
        if(refinedQuarterValue != null)
        {
          criteriaValue = refinedQuarterValue;
        }
      } else if(criterionType.equals("weekday"))
      {
        String refinedQuarterValue = QueryInterpreterUtil.getWeeknameFullForm(lowerCasedCriteriaValue);
        if(refinedQuarterValue != null)
        {
          criteriaValue = refinedQuarterValue;
        }
      }
        String htmlSpannedCriterionValue = QueryInterpreterUtil.getDateCriteriaHtmlSpan(criteriaValue, columnDetails.getColumnName(), columnDetails.getTableName());
        if(i == criterionValues.length-2)
        {
          criterionValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("and")).append(" ");
          criterionValueBuilder.append(criteriaValue).append(" ").append("and").append(" ");
          criterionValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue, columnDetails));
          criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
          criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON("and"));
          criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
        }
        else if(i != criterionValues.length-1)
        {
          criterionValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan(",")).append(" ");
          criterionValueBuilder.append(criteriaValue).append(" ").append("or").append(" ");
          criterionValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue, columnDetails));
          criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
          criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(","));
          criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
        } else
        {
            criterionValueHTMLBuilder.append(htmlSpannedCriterionValue);
            criterionValueBuilder.append(criteriaValue);
            criterionValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue, columnDetails));
        }
    }
    new InterpretedQueryPhrase(criterionValueBuilder.toString(), criterionValueHTMLBuilder.toString(), criterionValueJSONArr);
    String negationPhrase = getIncludePhrase(isCriteriaIncluded);
    String miscPhrase = "";
    if(negationPhrase != null && negationPhrase.length() > 0)
    {
      negationPhrase = "except ";
      miscPhrase = "each "+QueryInterpreterUtil.getDateCriteriaTypeDisplayName(criterionType)+" ";
    } else
    {
      negationPhrase = "";
      miscPhrase = "every ";
    }
    // Token form of " in <column>", built once and reused in whichever branch names the column.
    JSONArray columnDetailsJSONArray=new JSONArray();
    columnDetailsJSONArray.put(QueryInterpreterUtil.getOtherJSON("in"));
    columnDetailsJSONArray.put(QueryInterpreterUtil.getOtherJSON(" "));
    columnDetailsJSONArray.put(QueryInterpreterUtil.getColumnJSON("criteriaKey",columnDetails,dbID,this));
    StringBuilder interpretedQuery = new StringBuilder("");
    StringBuilder interpretedHTMLQuery = new StringBuilder("");
    JSONArray jsonArray = new JSONArray();
    interpretedQuery.append(miscPhrase);
    interpretedHTMLQuery.append(QueryInterpreterUtil.getMiscSentenceHtmlSpan(miscPhrase));
    jsonArray.put(QueryInterpreterUtil.getMiscSentenceJSON(miscPhrase));
    jsonArray.put(QueryInterpreterUtil.getOtherJSON(" "));
    // True exactly on the included path, where negationPhrase was set to the "" literal a few
    // steps earlier.
    if(negationPhrase == "")
    {
      interpretedQuery.append(criterionValueBuilder).append(" ");
      interpretedHTMLQuery.append(criterionValueHTMLBuilder).append(" ");
      QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(jsonArray,criterionValueJSONArr);
      if(withMetaInfo) {
        interpretedQuery.append("in").append(" ").append(columnDetails.getUserQueryMatchedName());
        interpretedHTMLQuery.append(QueryInterpreterUtil.getDefaultHtmlSpan("in")).append(" ").append(QueryInterpreterUtil.getColumnHtmlSpan(columnDetails.getColumnName(), columnDetails.getUserQueryMatchedName(), columnDetails.getTableName(), "criteriaKey")).append(" ");
        QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(jsonArray,columnDetailsJSONArray);
      }
    } else
    {
      if(withMetaInfo) {
        interpretedQuery.append("in").append(" ").append(columnDetails.getUserQueryMatchedName());
        interpretedHTMLQuery.append(QueryInterpreterUtil.getDefaultHtmlSpan("in")).append(" ").append(QueryInterpreterUtil.getColumnHtmlSpan(columnDetails.getColumnName(), columnDetails.getUserQueryMatchedName(), columnDetails.getTableName(), "criteriaKey")).append(" ");
        QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(jsonArray,columnDetailsJSONArray);
      }
      interpretedQuery.append(negationPhrase).append(" ");
      interpretedHTMLQuery.append(QueryInterpreterUtil.getNegationHtmlSpan(negationPhrase)).append(" ");
      jsonArray.put(QueryInterpreterUtil.getOtherJSON(negationPhrase));
      jsonArray.put(QueryInterpreterUtil.getOtherJSON(" "));
      interpretedQuery.append(criterionValueBuilder).append(" ");
      interpretedHTMLQuery.append(criterionValueHTMLBuilder).append(" ");
      QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(jsonArray,criterionValueJSONArr);
    }
    return new InterpretedQueryPhrase(interpretedQuery.toString(), interpretedHTMLQuery.toString(), jsonArray);
  }

  /**
   * Joins the raw values with a final "or", so ["top 5"] gives "top 5" and ["a","b"] gives "a or
   * b"; values are not rewritten. It supplies ranking values both on their own and inside
   * getTopBottomCriteriaPhrase.
   */
  private InterpretedQueryPhrase getCriteriaValuePhrase(String criterionFunction,String criterionType,String[] criterionValues,Boolean isCriteriaIncluded,MetaDataInfo columnDetails,Long dbID) throws JSONException
  {
   ColumnType columnType=columnDetails.getColumnType();
   StringBuilder criterionValueBuilder=new StringBuilder("");
   StringBuilder criterionValueHTMLBuilder=new StringBuilder("");
   JSONArray criterionValueJSONArr=new JSONArray();
   for(int i=0;i<criterionValues.length;i++)
   {
    String criteriaValue=criterionValues[i];
    String htmlSpannedCriterionValue=QueryInterpreterUtil.getDateCriteriaHtmlSpan(criteriaValue,columnDetails.getColumnName(),columnDetails.getTableName());
    if(i==criterionValues.length-2)
    {
     criterionValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("or")).append(" ");
     criterionValueBuilder.append(criteriaValue).append(" ").append("or").append(" ");
	 criterionValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue,columnDetails));
	 criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
	 criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON("or"));
	 criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
    }
    else if(i!=criterionValues.length-1)
    {
     criterionValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan(",")).append(" ");
     criterionValueBuilder.append(criteriaValue).append(" ").append("or").append(" ");
	 criterionValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue,columnDetails));
	 criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
   	 criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(","));
   	 criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
    }
    else
    {
     criterionValueHTMLBuilder.append(htmlSpannedCriterionValue);
     criterionValueBuilder.append(criteriaValue);
	 criterionValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue,columnDetails));
    }
   }
   return new InterpretedQueryPhrase(criterionValueBuilder.toString(),criterionValueHTMLBuilder.toString(),criterionValueJSONArr);
  }
 
  /**
   * Ranking wording. With isSelfRanked it is "<values> <column>", e.g. "top 10 Revenue" for a
   * plain column. Without it, it is " in terms of <column>", used in the single-ranking layout
   * where values and dimensions come earlier. A "rankingpct" type appends " percentage", and any
   * other type string gives an empty phrase.
   */
  private InterpretedQueryPhrase getTopBottomCriteriaPhrase(String criterionFunction,String criterionType,String[] criterionValues,Boolean isCriteriaIncluded,MetaDataInfo columnDetails,Boolean isSelfRanked,Long dbID) throws JSONException
  {
   InterpretedQueryPhrase interpretedColValuePhrase=getCriteriaValuePhrase(criterionFunction,criterionType,criterionValues,isCriteriaIncluded,columnDetails,dbID);
   InterpretedQueryPhrase interpredColumnPhrase=getInterpretedColumnPhrase("criteriaKey",columnDetails,criterionFunction,dbID,false);
   String negationPhrase=getIncludePhrase(isCriteriaIncluded);
   StringBuilder miscCriteriaHTMLPhraseBuilder=new StringBuilder("");
   StringBuilder miscCriteriaPhraseBuilder=new StringBuilder("");
   JSONArray miscCriteriaJSONArr=new JSONArray();
   if(criterionType.equals("ranking"))
   {
    if(isSelfRanked)
    {
     miscCriteriaHTMLPhraseBuilder.append(interpretedColValuePhrase.getQueryHTMLPhrase()).append(" ").append(interpredColumnPhrase.getQueryHTMLPhrase());
     miscCriteriaPhraseBuilder.append(interpretedColValuePhrase.getQueryPhrase()).append(" ").append(interpredColumnPhrase.getQueryPhrase());
	 QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(miscCriteriaJSONArr,interpretedColValuePhrase.getQueryJSONPhrase());
     miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
     QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(miscCriteriaJSONArr,interpredColumnPhrase.getQueryJSONPhrase());
    }
    else
    {
     miscCriteriaHTMLPhraseBuilder.append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("in terms of")).append(" ").append(interpredColumnPhrase.getQueryHTMLPhrase());
     miscCriteriaPhraseBuilder.append(" ").append("in terms of").append(" ").append(interpredColumnPhrase.getQueryPhrase());
     miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
     miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON("in terms of"));
     miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
     QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(miscCriteriaJSONArr,interpredColumnPhrase.getQueryJSONPhrase());
    }
   }
   else if(criterionType.equals("rankingpct"))
   {
    if(isSelfRanked)
    {
     miscCriteriaHTMLPhraseBuilder.append(interpretedColValuePhrase.getQueryHTMLPhrase()).append(" ").append(interpredColumnPhrase.getQueryHTMLPhrase()).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("percentage"));
     miscCriteriaPhraseBuilder.append(interpretedColValuePhrase.getQueryPhrase()).append(" ").append(interpredColumnPhrase.getQueryPhrase()).append(" ").append("percentage");
     QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(miscCriteriaJSONArr,interpretedColValuePhrase.getQueryJSONPhrase());
     miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
	 QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(miscCriteriaJSONArr,interpredColumnPhrase.getQueryJSONPhrase());
     miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
	 miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON("percentage"));
    }
    else
    {
     miscCriteriaHTMLPhraseBuilder.append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("in terms of")).append(" ").append(interpredColumnPhrase.getQueryHTMLPhrase()).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("percentage"));
     miscCriteriaPhraseBuilder.append(" ").append("in terms of").append(" ").append(interpredColumnPhrase.getQueryPhrase()).append(" ").append("percentage");
	 miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
 	 miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON("in terms of"));
 	 miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
     QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(miscCriteriaJSONArr,interpredColumnPhrase.getQueryJSONPhrase());
 	 miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
	 miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON("percentage"));
    }
   }
   String interpretedQuery=miscCriteriaPhraseBuilder.toString();
   String interpretedHTMLQuery=miscCriteriaHTMLPhraseBuilder.toString();
   JSONArray jsonArray=new JSONArray();
   QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(jsonArray,miscCriteriaJSONArr);
   return new InterpretedQueryPhrase(interpretedQuery,interpretedHTMLQuery,jsonArray);
  }
  
  /**
   * Ordinary filter wording: "<column> [not ][equal to |as ]<values>". "range" values are first
   * rewritten by getRangeDataPhrase. Example: an excluded Region filter on East and West gives
   * "Region not as East or West".
   */
  private InterpretedQueryPhrase getStringNumericCriteriaPhrase(String criterionFunction,String criterionType,String[] criterionValues,Boolean isCriteriaIncluded,MetaDataInfo columnDetails,Long dbID) throws JSONException
  {
   ColumnType columnType=columnDetails.getColumnType();
   StringBuilder criterionValueBuilder=new StringBuilder("");
   StringBuilder criterionValueHTMLBuilder=new StringBuilder("");
   JSONArray criterionValueJSONArr=new JSONArray();
   for(int i=0;i<criterionValues.length;i++)
   {
    String criteriaValue=criterionValues[i];
    String lowerCasedCriteriaValue=criteriaValue.toLowerCase();
    if(criterionType.equals("range"))
    {
     String refinedCriteriaValue=getRangeDataPhrase(lowerCasedCriteriaValue,columnType);
     if(refinedCriteriaValue!=null)
     {
      criteriaValue=refinedCriteriaValue;
     }
    }
    String htmlSpannedCriterionValue=QueryInterpreterUtil.getDateCriteriaHtmlSpan(criteriaValue,columnDetails.getColumnName(),columnDetails.getTableName());
    if(i==criterionValues.length-2)
    {
     criterionValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("or")).append(" ");
     criterionValueBuilder.append(criteriaValue).append(" ").append("or").append(" ");
     criterionValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue,columnDetails));
     criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
     criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON("or"));
     criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
    }
    else if(i!=criterionValues.length-1)
    {
     criterionValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan(",")).append(" ");
     criterionValueBuilder.append(criteriaValue).append(" ").append("or").append(" ");
     criterionValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue,columnDetails));
     criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
     criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(","));
     criterionValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
    }
    else
    {
     criterionValueHTMLBuilder.append(htmlSpannedCriterionValue);
     criterionValueBuilder.append(criteriaValue);
     criterionValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue,columnDetails));
    }
   }
   InterpretedQueryPhrase interpretedColValuePhrase=new InterpretedQueryPhrase(criterionValueBuilder.toString(),criterionValueHTMLBuilder.toString(),criterionValueJSONArr);
   InterpretedQueryPhrase interpredColumnPhrase=getInterpretedColumnPhrase("criteriaKey",columnDetails,criterionFunction,dbID,false);
   String negationPhrase=getIncludePhrase(isCriteriaIncluded);
   StringBuilder miscCriteriaHTMLPhraseBuilder=new StringBuilder("");
   StringBuilder miscCriteriaPhraseBuilder=new StringBuilder("");
   JSONArray miscCriteriaJSONArr=new JSONArray();
   if(negationPhrase!=null && negationPhrase.length()>0)
   {
    String htmlSpannedNegationPhrase=QueryInterpreterUtil.getNegationHtmlSpan(negationPhrase);
    miscCriteriaHTMLPhraseBuilder.append(htmlSpannedNegationPhrase).append(" ");
    miscCriteriaPhraseBuilder.append(negationPhrase).append(" ");
    miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(negationPhrase));
    miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
   }
   if(criterionType.equals("individualvalues"))
   {
    // For "individualvalues", measure-typed columns take "equal to" and dimension-typed ones take
    // "as". A column type that is neither adds no connector.
    if(RAZUtil.isEntityTypeMeasure(columnType))
    {
     miscCriteriaHTMLPhraseBuilder.append(QueryInterpreterUtil.getDefaultHtmlSpan("equal")).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("to")).append(" ");
     miscCriteriaPhraseBuilder.append("equal").append(" ").append("to").append(" ");
	 miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON("equal"));
     miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
     miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON("to"));
     miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
    }
    else if(RAZUtil.isEntityTypeDimension(columnType))
    {
     miscCriteriaHTMLPhraseBuilder.append(QueryInterpreterUtil.getDefaultHtmlSpan("as")).append(" ");
     miscCriteriaPhraseBuilder.append("as").append(" ");
	 miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON("as"));
     miscCriteriaJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
    }
   }
   miscCriteriaHTMLPhraseBuilder.append(criterionValueHTMLBuilder);
   miscCriteriaPhraseBuilder.append(criterionValueBuilder);
   QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(miscCriteriaJSONArr,criterionValueJSONArr);
   String interpretedQuery=interpredColumnPhrase.getQueryPhrase()+" "+miscCriteriaPhraseBuilder.toString();
   String interpretedHTMLQuery=interpredColumnPhrase.getQueryHTMLPhrase()+" "+miscCriteriaHTMLPhraseBuilder.toString();
   JSONArray jsonArray=new JSONArray();
   QueryInterpreterUtil.updateEnteredQueryTokensJSONArr(jsonArray,interpredColumnPhrase.getQueryJSONPhrase(),miscCriteriaJSONArr);
   return new InterpretedQueryPhrase(interpretedQuery,interpretedHTMLQuery,jsonArray);
  }
 
  /**
   * Seasonal date filter. Day and hour values get a prefix ("day 5"), and quarter, month and
   * weekday values use full forms when known. Values are joined with commas and a final "or", then
   * placed after the column, negation and preposition by getDateCriteriaPhraseHtmlSpan.
   */
  private InterpretedQueryPhrase getSeasonalDatePhrase(String criterionFunction,String criterionType,String[] criterionValues,Boolean isCriteriaIncluded,MetaDataInfo columnDetails,Long dbID) throws JSONException
  {
   StringBuilder columnValueHTMLBuilder=new StringBuilder("");
   StringBuilder columnValueBuilder=new StringBuilder("");
   JSONArray columnValueJSONArr=new JSONArray();
   for(int i=0;i<criterionValues.length;i++)
   {
    String criteriaValue=criterionValues[i];
    String lowerCasedCriteriaValue=criteriaValue.toLowerCase();
    if(criterionType.equals("day"))
    {
     criteriaValue="day "+criteriaValue;
    }
    else if(criterionType.equals("hour"))
    {
     criteriaValue="hour "+criteriaValue;
    }
    else if(criterionType.equals("quarter"))
    {
     String refinedQuarterValue=QueryInterpreterUtil.getQuarterFullForm(lowerCasedCriteriaValue);
     if(refinedQuarterValue!=null)
     {
      criteriaValue=refinedQuarterValue;
     }
    }
    else if(criterionType.equals("month"))
    {
     String refinedQuarterValue=QueryInterpreterUtil.getMonthFullForm(lowerCasedCriteriaValue);
     if(refinedQuarterValue!=null)
     {
      criteriaValue=refinedQuarterValue;
     }
    }
    else if(criterionType.equals("weekday"))
    {
     String refinedQuarterValue=QueryInterpreterUtil.getWeeknameFullForm(lowerCasedCriteriaValue);
     if(refinedQuarterValue!=null)
     {
      criteriaValue=refinedQuarterValue;
     }
    }
    String htmlSpannedCriterionValue=QueryInterpreterUtil.getDateCriteriaHtmlSpan(criteriaValue,columnDetails.getColumnName(),columnDetails.getTableName());
    if(i==criterionValues.length-2)
    {
     columnValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan("or")).append(" ");
     columnValueBuilder.append(criteriaValue).append(" ").append("or").append(" ");
     columnValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue,columnDetails));
     columnValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
     columnValueJSONArr.put(QueryInterpreterUtil.getOtherJSON("or"));
     columnValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
    }
    else if(i!=criterionValues.length-1)
    {
     columnValueHTMLBuilder.append(htmlSpannedCriterionValue).append(" ").append(QueryInterpreterUtil.getDefaultHtmlSpan(",")).append(" ");
     columnValueBuilder.append(criteriaValue).append(" ").append(",").append(" ");
	 columnValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue,columnDetails));
	 columnValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
	 columnValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(","));
	 columnValueJSONArr.put(QueryInterpreterUtil.getOtherJSON(" "));
    }
    else
    {
     columnValueHTMLBuilder.append(htmlSpannedCriterionValue);
     columnValueBuilder.append(criteriaValue);
     columnValueJSONArr.put(QueryInterpreterUtil.getCriteriaJSON(criteriaValue,columnDetails));
    }
   }
   InterpretedQueryPhrase interpretedColValuePhrase=new InterpretedQueryPhrase(columnValueBuilder.toString(),columnValueHTMLBuilder.toString(),columnValueJSONArr);
   InterpretedQueryPhrase interpretedColumnPhrase=getInterpretedColumnPhrase("criteriaKey",columnDetails,criterionFunction,dbID,false);
   String preoposition=QueryInterpreterUtil.getPrePreposition(criterionType);
   String htmlSpannedPrePosition=QueryInterpreterUtil.getDefaultHtmlSpan(preoposition);
   JSONArray prepositionJSONArray=new JSONArray();
   JSONObject jsonObject=QueryInterpreterUtil.getOtherJSON(preoposition);
   prepositionJSONArray.put(jsonObject);
   InterpretedQueryPhrase interpretedPrepPhrase=new InterpretedQueryPhrase(preoposition,htmlSpannedPrePosition,prepositionJSONArray);
   String negationPhrase=getIncludePhrase(isCriteriaIncluded);
   InterpretedQueryPhrase interpretedNegationPhrase1=null;
   if(negationPhrase!=null && negationPhrase.length()>0)
   {
    String htmlSpannedNeg=QueryInterpreterUtil.getDefaultHtmlSpan(negationPhrase);
    JSONArray negJSONArray=new JSONArray();
    JSONObject negJSONObject=QueryInterpreterUtil.getOtherJSON(negationPhrase);
    negJSONArray.put(negJSONObject);
    interpretedNegationPhrase1=new InterpretedQueryPhrase(negationPhrase,htmlSpannedNeg,negJSONArray);
   }
   else
   {
    interpretedNegationPhrase1=null;
   }
   InterpretedQueryPhrase interpretedNegationPhrase=interpretedNegationPhrase1;
   return getDateCriteriaPhraseHtmlSpan(interpretedColumnPhrase,interpretedPrepPhrase,interpretedNegationPhrase,interpretedColValuePhrase);
  }
 
  private InterpretedQueryPhrase getInterpretedDateFilterPhrase(MetaDataInfo columnDetails,String criterionFunction,String criterionType,String[] criterionValues,Boolean isCriteriaIncluded,Long dbID) throws JSONException
  {
   String columnDisplayName=columnDetails.getUserQueryMatchedName();
   String column=columnDetails.getTableName();
   ColumnType columnType=columnDetails.getColumnType();
   // Chooses the wording by function string: "relative", "seasonal", or anything else as an actual
   // date.
   if(criterionFunction.equals("relative"))
   {
    return getRelativeDatePhrase(criterionFunction,criterionType,criterionValues,isCriteriaIncluded,columnDetails,dbID);  
   }
   else if(criterionFunction.equals("seasonal"))
   {
    return getSeasonalDatePhrase(criterionFunction,criterionType,criterionValues,isCriteriaIncluded,columnDetails,dbID);
   }
   else
   {
    return getActualDatePhrase(criterionFunction,criterionType,criterionValues,isCriteriaIncluded,columnDetails,dbID);
   }
  }
 
  private InterpretedQueryPhrase getInterpretedFilterPhrase(MetaDataInfo columnDetails,String criterionFunction,String criterionType,String[] criterionValues,Boolean isCriteriaIncluded,Long dbID) throws JSONException
  {
   // Every non-date, non-ranking filter uses the same string/numeric wording.
   return getStringNumericCriteriaPhrase(criterionFunction,criterionType,criterionValues,isCriteriaIncluded,columnDetails,dbID);
  }
  
  /**
   * Groups date criteria by column metadata and then by function string, keeping input order
   * inside each list. Grouping relies on MetaDataInfo equals and hashCode; criteria with equal
   * metadata and the same function share one list.
   */
  private Map<com.zoho.nlp.MetaDataInfo,Map<String,List<com.zoho.nlp.raz.dataholder.Criteria>>> groupRelatedDateCriteria(List<com.zoho.nlp.raz.dataholder.Criteria> dateCriteria)
  {
   Map<MetaDataInfo,Map<String,List<Criteria>>> groupedDateCriteria=new HashMap<>();
   for(Criteria dateCriterion: dateCriteria)
   {
    Map<String,List<Criteria>> criteriTypeVsCriteriaList=new HashMap<>();
    List<Criteria> criteria=new ArrayList<>();
    if(groupedDateCriteria.containsKey(dateCriterion.getMetaDataInformation()))
    {
     criteriTypeVsCriteriaList=groupedDateCriteria.get(dateCriterion.getMetaDataInformation());
     if(criteriTypeVsCriteriaList.containsKey(dateCriterion.getFunction().toString()))
     {
      criteria=criteriTypeVsCriteriaList.get(dateCriterion.getFunction().toString());
     }
    }
    criteria.add(dateCriterion);
    criteriTypeVsCriteriaList.put(dateCriterion.getFunction().toString(),criteria);
    groupedDateCriteria.put(dateCriterion.getMetaDataInformation(),criteriTypeVsCriteriaList);
   }
   return groupedDateCriteria;
  }
  
  /**
   * This method de-duplicates the columns in the list.That is it avoids the same columns written multiple times
   * @param dimensions The dimensions which needs deduplication
   * @return The deduplicated columns
   */
  private Set<IDHolder> deduplicateColumns(List<Dimension> dimensions)
  {
   // Two dimensions count once when their IDHolders are equal, so Year and Month of one date
   // column give a set of size one. The constructor uses only the set's size.
   Set<IDHolder> deduplicatedColumns=new HashSet<>();
   for(Column column:dimensions)
   {
    deduplicatedColumns.add(column.getMetaDataInformation().getIDHolder());
   }
   return deduplicatedColumns;
  }
 }
