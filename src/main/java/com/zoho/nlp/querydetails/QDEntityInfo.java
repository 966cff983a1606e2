package com.zoho.nlp.querydetails;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.conversation.Action;
import com.zoho.nlp.datamodel.meta.ColumnDetails;

import java.util.Arrays;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import opennlp.tools.util.Span;

/**
 * QDEntityInfo class has the entity that is available in the searched query.
 * It has the data type of the entity.
 *
 * @accesspublic
 * @serial QueryDetails - The entity information will help to frame query. It
 * can be used for suggestions.
 * @see QueryDetails
 */
@JsonFilter("qdEntityInfoFilter")
public class QDEntityInfo implements Cloneable {

    /**
     * estring id.
     *
     * @serial QueryDetails - The id helps in finding the value from map of
     * entities.
     * @optional
     *
     */
    @JsonProperty("id")
    public Integer id;

    /**
     * estring[] tokens.
     *
     * @serial QueryDetails - Tokens refer to words that are retrieved
     * especially after tokenization.
     * @optional
     *
     */
    @JsonProperty("tk")
    public String[] tokens;

    /**
     * etype entityType.
     *
     * @serial QueryDetails - Entity type refers to table, column, single,
     * multiple, date.
     * @optional
     *
     */
    @JsonProperty("ty")
    public QDEntityType entityType;

    /**
     * emmetadata.MetaDataInfo[] metaDataInformationArr - Column name or table
     * information are refered to as meta data.
     *
     * @serial QueryDetails - The meta data information is returned in case of
     * column or table.
     * @optional
     *
     */
    @JsonProperty("mt")
    public MetaDataInfo[] metaDataInformationArr;

    /**
     * eopennlp.tools.util.Span span.
     *
     * @serial QueryDetails - The span refers to the particular entity in the
     * actual query.
     * @optional
     *
     */
    @JsonProperty("sp")
    public Span span;

    /**
     * eboolean enableThrashcheck - To check while performing query, this
     * feature will be used.
     *
     * @serial QueryDetails - The entity's respective value have to be checked
     * with the thrash data.
     * @optional
     *
     */
    @JsonProperty("tc")
    public Boolean enableThrashcheck;

    /**
     * eboolean isSelected - This feature helps while we have to search for a
     * particular column; in general we ask for fetching all the values.
     *
     * @serial QueryDetails -
     * @optional
     *
     */
    @JsonProperty("sd")
    public Boolean isSelected;

    /**
     * eAction convAction.
     *
     * @serial QueryDetails - It has the action name that is performed on the
     * entity.
     * @optional
     *
     */
    @JsonProperty("ca")
    public Action convAction;

    /**
     * eboolean implicitEntity - This helps to take decision on Implicit entity.
     *
     * @serial QueryDetails - This parameter has the value of the implicit
     * entity.
     * @optional
     *
     */
    public Boolean implicitEntity;

    /**
     * estring childType.
     *
     * @serial QueryDetails - The class name of the concrete entity.
     * @optional
     *
     */
    public final String childType;

    /**
     * QDEntityInfo constructor - Initialize the values for all parameters.
     *
     * @param tokens
     */
    public QDEntityInfo(String[] tokens) {
        // The array is kept by reference. Because tokens is non-null from here on, a later
        // setTokens call only logs and does not replace it.
        this.tokens = tokens;
        this.metaDataInformationArr = null;
        this.span = null;
        // Trash checking defaults to on and selection to off. Subclasses that need other defaults
        // must set them after this constructor runs.
        this.enableThrashcheck = Boolean.TRUE;
        this.isSelected = Boolean.FALSE;
        // Records the runtime subclass name, not QDEntityInfo, so a serialized entity keeps its
        // concrete type. The field is final and is set only here and in the no-arg constructor.
        this.childType = getClass().getName();
        this.implicitEntity = Boolean.FALSE;
    }
    
    /**
     * This no-arg form leaves tokens null, so the first setTokens call can still set them. It
     * gives the same defaults as the token constructor.
     */
    public QDEntityInfo() {
        this.tokens = null;
        this.metaDataInformationArr = null;
        this.span = null;
        this.enableThrashcheck = Boolean.TRUE;
        this.isSelected = Boolean.FALSE;
        this.childType = getClass().getName();
        this.implicitEntity = Boolean.FALSE;
    }

    /**
     * No return - Sets the implicit entity.
     *
     * @param implicitEntity
     */
    public void setImplicitEntity(Boolean implicitEntity) {
        this.implicitEntity = implicitEntity;
    }

    /**
     * No return - Sets the data type of the entity - which type of entity here
     * we mention.
     *
     * @internal
     */
    public void setEntityType(QDEntityType entityType) {
        this.entityType = entityType;
    }

    /**
     * No return - Sets the selected details.
     *
     * @internal
     */
    public void setSelected(Boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * No return - Sets the meta data information - Column name or table
     * information which will be read from the searched query is kept in this
     * parameter.
     *
     * @param metaDataInformationArr
     *
     * @internal
     */
    public void setMetaDataInformation(MetaDataInfo[] metaDataInformationArr) {
        this.metaDataInformationArr = metaDataInformationArr;
    }

    /**
     * Not supported; always throws UnsupportedOperationException.
     *
     * @internal
     */
    public void appendColumnDetails(ColumnDetails[] columnDetailsArr) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Null or MetaDataInfo[] - Returns the column/row meta data information.
     *
     * @return
     *
     *
     */
    public MetaDataInfo[] getMetaDataInformation() {
        return metaDataInformationArr;
    }

    /**
     * No return - Sets the span referring to entity information which is
     * passed.
     *
     * @param span
     */
    public void setSpan(Span span) {
        this.span = span;
    }

    /**
     * No return - Sets the value for thrashcheck which determines if we have
     * to use thrashed value.
     *
     * @param enableThrashCheck
     */
    public void setThrashedEntityCheckEnabled(Boolean enableThrashCheck) {
        this.enableThrashcheck = enableThrashCheck;
    }

    /**
     * Null or Span - Returns the span information of the entity.
     *
     * @return
     */
    public Span getSpan() {
        return span;
    }

    /**
     * No return - Sets the tokens if none are set yet; otherwise the call is
     * only logged.
     *
     * @param columnTokens
     *
     * @internal
     */
    public void setTokens(String[] columnTokens) {
        // Tokens can be set only once. Any later call is ignored apart from an INFO log, so an
        // entity keeps its first set of column tokens.
        if (this.tokens == null) {
            this.tokens = columnTokens;
        } else {
            Logger.getLogger(QDEntityInfo.class.getName()).log(Level.INFO, "Cannot add multiple columns to a criteria. ");
        }
    }

    /**
     * Integer - Gets the id of the entity.
     *
     * @return
     *
     * @internal
     */
    public Integer getId() {
        return id;
    }

    /**
     * Sets the id of the entity.
     *
     * @param id
     *
     * @internal
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Null or String[] - Returns the tokens referring to words that are
     * retrieved especially after tokenization.
     *
     * @return
     *
     * @internal
     */
    public String[] getTokens() {
        return tokens;
    }

    /**
     * String - Gives the child type QDEntity.
     *
     * @return
     *
     * @internal
     */
    public String getChildType() {
        return childType;
    }

    /**
     * Boolean - checks for thrashedentity.
     *
     * @return
     *
     * @internal
     */
    public Boolean isThrashedEntityCheckEnabled() {
        return enableThrashcheck;
    }

    /**
     * Boolean - checks if the entity is selected.
     *
     * @return
     *
     * @internal
     */
    public Boolean isSelected() {
        return isSelected;
    }

    /**
     * QDEntityInfo - Clones the entity.
     *
     * @return
     *
     * @throws CloneNotSupportedException
     *
     * @internal
     */
    public QDEntityInfo cloneQDEntityInfo() throws CloneNotSupportedException {
        return clone();
    }

    /**
     * Action - Gets the action name that is performed on the entity.
     *
     * @return
     */
    public Action getConvAction() {
        return convAction;
    }

    /**
     * QDEntityType - Gets the type of the entity.
     *
     * @return
     */
    public QDEntityType getEntityType() {
        return entityType;
    }

    public void setConvAction(Action convAction) {
        this.convAction = convAction;
    }

    /**
     * Checks if this is an implicit entity.
     *
     * @return Boolean
     * 
     * @internal
     */
    public Boolean isImplicitEntity() {
        return implicitEntity;
    }

    /**
     * Gives zero or one span so callers can flatMap spans across entities. A null span becomes an
     * empty stream, not a null element.
     */
    public Stream<Span> getSpans() {
        if (span !=null) {
            return Stream.of(span);
        }
        return Stream.of();
    }
    
    /**
     * Lets callers shift or replace the span in place. The mapper is never called when no span is
     * set, and its result may itself be null.
     */
    public void setSpans(Function<Span, Span> mapper) {
        if(span !=null) {
            span = mapper.apply(span);
        }
    }

    @Override
    public QDEntityInfo clone() throws CloneNotSupportedException {
        // super.clone copies every field by reference, including childType, which is final and so
        // cannot be set afterwards. The lines below then replace the shared mutable parts.
        QDEntityInfo clonedQDEntity = (QDEntityInfo) super.clone();
        clonedQDEntity.setId(id);
        // The clone already holds the original's tokens from super.clone. Because setTokens only
        // writes when tokens are null, this call leaves that reference in place.
        clonedQDEntity.setTokens(tokens!=null?tokens.clone():null);
        // When the span is null, the clone keeps the null from super.clone. Otherwise it gets its
        // own Span with the same start, end, type and probability, so setSpans on one copy does
        // not move the other.
        if(span!=null) {
            clonedQDEntity.setSpan(new Span(span.getStart(), span.getEnd(), span.getType(), span.getProb()));
        }
        clonedQDEntity.setConvAction(convAction);
        clonedQDEntity.setThrashedEntityCheckEnabled(enableThrashcheck);
        clonedQDEntity.setSelected(isSelected);
        // This copies only the array. The MetaDataInfo elements themselves are still shared with
        // the original.
        clonedQDEntity.setMetaDataInformation(this.metaDataInformationArr!=null?Arrays.copyOf(this.metaDataInformationArr, this.metaDataInformationArr.length):null);
        return clonedQDEntity;
    }
}
