package com.zoho.nlp.querydetails;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.dataholder.core.QDWhType;
import com.zoho.nlp.trace.TraceDataInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Stream;

import opennlp.tools.util.Span;

import org.json.JSONArray;

/**
 * This class is used to store all the details of the query what user has typed.
 * 
 * @accesspublic
 * @serial QueryDetailsConstructor - The query details are formed from the query that has been typed by the user in the search engine.
 * @see QueryDetailsConstructor
 */
@JsonFilter("querydetailsfilter")
public abstract class QueryDetails implements TraceDataInterface, Cloneable {

    private static final Logger LOGGER = Logger.getLogger(QueryDetails.class.getName());

    /**
     * Member variable to store which wh word was predicted from the query
     *
     */
    @JsonProperty("wt")
    protected QDWhType qdWhType;
    /**
     * A data structure to hold all the things related to the user query provided at the preprocessing stage
     *
     * @see Sentence
     * @see Sentence#Sentence(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String[], java.lang.String[], java.lang.String[])
     * @see Sentence#Sentence() 
     *
     */
    @JsonProperty("qs")
    protected Sentence sentence;
    /**
     * All NER tags will be stored in this data structure
     *
     */
    @JsonProperty("nsp")
    protected Span[] nerSpans;
    /**
     * All Chunk tags will be stored in this data structure
     *
     */
    @JsonProperty("csp")
    protected Span[] chunkSpan;
    /**
     * An array of all Prefered Span
     *
     */
    @JsonProperty("asp")
    protected Span[] autoSuggestSpans;
    /**
     * User Entered Query is stored as JSON array in this member variable
     *
     */
    @JsonProperty("qj")
    protected JSONArray enteredQueryJSONArr;
    /**
     * List of all related variable, their types, actions will be stored in this member
     *
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
    @JsonProperty("el")
    protected List<QDEntityInfo> qdEntityInfoList;
    /**
     * Preferred Span and their metadata information will be stored here
     *
     */
    @JsonProperty("pmd")
    protected Map<Span, MetaDataInfo[]> selectSpanVSMetaDataInfo;
    
    public QueryDetails(){
        
    }

    /**
     * Only this constructor creates the entity list. An instance made with the no-arg constructor
     * has a null list until setQdEntityInfoList is called, and addEntityInfo, removeEntityInfo,
     * getQDEntityInfo and stream would throw before that.
     */
    public QueryDetails(Sentence sentence, Span[] nerSpan, Span[] chunkSpan, Span[] autoSuggestSpans, Map<Span, MetaDataInfo[]> selectSpanVSMetaDataInfo) {
        this.sentence = sentence;
        this.nerSpans = nerSpan;
        this.chunkSpan = chunkSpan;
        this.autoSuggestSpans = autoSuggestSpans;
        this.selectSpanVSMetaDataInfo = selectSpanVSMetaDataInfo;
        this.qdEntityInfoList = new ArrayList<>();
    }
    /**
     * This is used to set the custom sentence.
     *
     * @param sentence
     * 
     * @see Sentence
     * @see Sentence#Sentence(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String[], java.lang.String[], java.lang.String[]) 
     * @see Sentence#Sentence()
     *
     * @internal
     * 
     */
    public void setSentence(Sentence sentence) {
        this.sentence = sentence;
    }
    
    /**
     * This is used to set Chunk Tag for the sentence
     *
     * @param chunkSpans
     *
     * @internal
     * 
     */
    public void setChunkSpan(Span[] chunkSpans) {
        this.chunkSpan = chunkSpans;
    }
    
    /**
     * This is used to set list of all entities in the user query
     *
     * @param qDEntityInfoList List of all related variable, their types, actions
     * 
     * @see QDEntityInfo
     * @see QDEntityInfo#QDEntityInfo(java.lang.String[])
     * @see QDEntityInfo#QDEntityInfo() 
     *
     * @internal
     * 
     */
    public void setQdEntityInfoList(List<QDEntityInfo> qDEntityInfoList) {
        // The caller's list is stored by reference, so later edits through this object change the
        // caller's list as well.
        this.qdEntityInfoList = qDEntityInfoList;
    }

    public List<QDEntityInfo> getQdEntityInfoList() {
        return qdEntityInfoList;
    }

    /**
     * This is used to set a preferred span in the query
     *
     * @param selectSpanVSMetaDataInfo
     *
     * @internal
     * 
     */
    public void setPreferredMetaData(Map<Span, MetaDataInfo[]> selectSpanVSMetaDataInfo) {
        this.selectSpanVSMetaDataInfo = selectSpanVSMetaDataInfo;
    }
    
    /**
     * Adds an entity of the user query
     *
     * @param entityInfo List of all related variable, their types, actions
     * 
     * @internal
     *
     */
    public void addEntityInfo(QDEntityInfo entityInfo) {
        // There is no check for duplicates, so the same entity or the same id can be added more
        // than once.
        this.qdEntityInfoList.add(entityInfo);
    }
    
    /**
     * Removes every entity from the query whose ID equals shouldBeRemoved
     *
     * @param shouldBeRemoved  - ID of the QDEntityInfo that is to be removed
     * 
     * @internal
     * 
     */
    public void removeEntityInfo(Integer shouldBeRemoved) {
        // The index moves on only when nothing is removed. This way the element that shifts into
        // slot i is also checked, so adjacent matches such as ids [3,3,5] with argument 3 leave
        // only [5].
        for (int i = 0; i < qdEntityInfoList.size();) {
            QDEntityInfo qdEntity = qdEntityInfoList.get(i);
            Integer qdEntityID = qdEntity.getId();
            // A null argument removes nothing, and entities with a null id are never removed.
            if (qdEntityID != null && shouldBeRemoved != null && qdEntityID.equals(shouldBeRemoved)) {
                qdEntityInfoList.remove(i);
            } else {
                i++;
            }
        }
    }

    /**
     * This method will set the formatted entered query JSON array
     *
     * @param formattedEnteredQuery - User Entered Query is stored as JSON array
     * 
     * @internal
     * 
     */
    public void setEnteredQueryJSONArr(JSONArray formattedEnteredQuery) {
        this.enteredQueryJSONArr = formattedEnteredQuery;

    }

    /**
     * This will set the NER tag spans into this class
     *
     * @param nerTags
     *
     * @internal
     * 
     */
    public void setNERTags(Span[] nerTags) {
        this.nerSpans = nerTags;
    }

    /**
     * Returns the Sentence data structure
     *
     *
     * @internal
     * 
     */
    public Sentence getSentence() {
        return sentence;
    }

    /**
     * Returns the NER Tags from the Sentence
     *
     *
     * @internal
     * 
     */
    public Span[] getNERTags() {
        return nerSpans;
    }

    /**
     * Returns the Chunk Tags from the Sentence
     *
     *
     * @internal
     * 
     */
    public Span[] getChunkTags() {
        return chunkSpan;
    }

    /**
     * This method is used to get the formatted entered query
     *
     * @return User Entered Query is stored as JSON array
     * 
     * @internal
     * 
     */
    public JSONArray getEnteredQueryJSONArr() {
        return enteredQueryJSONArr;
    }
    /**
     * Returns the WH word type of the sentence
     *
     * @return QDWhType
     * 
     * @internal
     * 
     */
    public QDWhType getQdWhType() {
        return qdWhType;
    }
    /**
     * This method is used to return the select Span and their meta data information
     *
     *
     * @return 
     * 
     * @internal
     * 
     */
    public Map<Span, MetaDataInfo[]> getPreferredSpanMetaData() {
        return selectSpanVSMetaDataInfo;
    }
    /**
     * This returns QDEntityInfo array from List of QDEntityInfo
     *
     * @return QDEntityInfo array
     *
     * @internal
     * 
     */
    public QDEntityInfo[] getQDEntityInfo() {
        // Returns a fresh array, so changes to it do not affect the list. The entity objects
        // inside are still shared.
        return qdEntityInfoList.toArray(new QDEntityInfo[qdEntityInfoList.size()]);
    }

    /**
     *
     * @return
     *
     * @internal
     * 
     */
    public Span[] getPreferredSpans() {
        return autoSuggestSpans;
    }

    /**
     *
     * @param autoSuggestSpans
     *
     * @internal
     * 
     */
    public void setPreferredSpans(Span[] autoSuggestSpans) {
        this.autoSuggestSpans = autoSuggestSpans;
    }

    /**
     * @param qdWhType
     *
     * @internal
     * 
     */
    public void setQdWhType(QDWhType qdWhType) {
        this.qdWhType = qdWhType;
    }
    /**
     * {@inheritDoc} applicable for all extended class
     * 
     */
    @Override
    public String toString() {
        return "";
    }
    /**
     * This method returns stream of QDEntityInfo followed by the WH type
     * 
     * @return stream of QDEntityInfo list
     * 
     * @internal
     *
     * @nooverride
     * 
     */
    public Stream<QDEntityInfo> stream(){
        Stream<QDEntityInfo> entityStream = this.qdEntityInfoList.stream();
        // The wh type is added as the last element, after all entities, so QDWhType must be a
        // QDEntityInfo type. If it is unset, the stream ends with a single null element.
        entityStream = Stream.concat(entityStream, Stream.of(this.getQdWhType()));
        return entityStream;
    }

    /**
     * {@inheritDoc} applicable for all extended class
     * 
     */
    public String toStringWithAdditionalDetails(){
        return "";
    }
    @Override
    public String toHTMLString() {
        return this.toString();
    }

    /**
     * This overloads equals instead of overriding Object.equals, so hash-based collections and
     * Object comparisons do not call it.
     */
    public abstract Boolean equals(QueryDetails that);
    @Override
    public QueryDetails clone() throws CloneNotSupportedException {
        // This is a shallow copy. The sentence, span arrays, entity list and metadata map are all
        // shared with the original.
        return (QueryDetails) super.clone();
    }
}
