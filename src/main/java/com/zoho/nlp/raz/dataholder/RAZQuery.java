/*
 * Collects the dimensions, measures and criteria of one interpretation in insertion-ordered sets,
 * so adding the same element twice keeps its first position, and hands them back as new arrays.
 * Equality and hash code use only these three sets, so the visualization type, narration and the
 * fields of NLPQuery don't count, and two queries given the same elements in different order are
 * equal because set equality ignores order.
 */
package com.zoho.nlp.raz.dataholder;

import com.zoho.nlp.NLPDetails;
import com.zoho.nlp.query.NLPQuery;
import com.zoho.nlp.raz.interpretation.VisualizationType;
import com.zoho.nlp.raz.narration.dataHolder.NarratedQueryHolder;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;

/**
 * One interpretation of a RAZ question: its dimensions, measures and criteria (each kept once, in
 * the order added), the chart it is best shown as, and its narration. Two queries with the same
 * columns and criteria are equal.
 */
public class RAZQuery extends NLPQuery {

    /**
     * Duplicates are judged by the elements' equals and hashCode, so changing an element after
     * adding it can leave a duplicate in the set.
     */
    protected LinkedHashSet<Dimension> dimensionSet = new LinkedHashSet<>();
    protected LinkedHashSet<Measure> measureSet = new LinkedHashSet<>();
    protected LinkedHashSet<Criteria> criteriaSet = new LinkedHashSet<>();
    protected VisualizationType visualizationType;
    protected NarratedQueryHolder narratedQueryHolder;

    public RAZQuery(NLPDetails nlpDetails) {
        super(nlpDetails);
    }

    public void addDimension(Dimension dimension) {
        dimensionSet.add(dimension);
    }

    public void addMeasure(Measure measure) {
        measureSet.add(measure);
    }

    public void addCriteria(Criteria criterion) {
        criteriaSet.add(criterion);
    }

    /**
     * A null array throws NullPointerException from Arrays.asList; null elements are added like
     * any other value.
     */
    public void addMultipleDimensions(Dimension[] dimensionArr) {
        dimensionSet.addAll(Arrays.asList(dimensionArr));
    }

    public void addMultipleMeasures(Measure[] measureArr) {
        measureSet.addAll(Arrays.asList(measureArr));
    }

    public void addMultipleCriteria(Criteria[] criteriaArr) {
        criteriaSet.addAll(Arrays.asList(criteriaArr));
    }

    /**
     * Builds a new array on each call, so changing it does not change the query.
     */
    public Dimension[] getDimensions() {
        return dimensionSet.toArray(new Dimension[dimensionSet.size()]);
    }

    public Measure[] getMeasures() {
        return measureSet.toArray(new Measure[measureSet.size()]);
    }

    public Criteria[] getCriteria() {
        return criteriaSet.toArray(new Criteria[criteriaSet.size()]);
    }

    public VisualizationType getVisualizationType() {
        return visualizationType;
    }

    public void setVisualizationType(VisualizationType visualizationType) {
        this.visualizationType = visualizationType;
    }

    public NarratedQueryHolder getNarratedQuery() {
        return narratedQueryHolder;
    }

    public void setNarratedQuery(NarratedQueryHolder narratedQuery) {
        this.narratedQueryHolder = narratedQuery;
    }

    /**
     * The question in words as the narration reads it back, or null when it was not narrated.
     */
    public String getInterpretedQuery() {
        // Reads the narration lazily on each call, so it reflects whatever holder was set last.
        return narratedQueryHolder != null ? narratedQueryHolder.getNarratedQueryString() : null;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RAZQuery)) {
            return false;
        }
        RAZQuery other = (RAZQuery) obj;
        // Set equality ignores order, so {a, b} matches {b, a}; instanceof also rejects null.
        return dimensionSet.equals(other.dimensionSet) && measureSet.equals(other.measureSet) && criteriaSet.equals(other.criteriaSet);
    }

    @Override
    public int hashCode() {
        // Hashes the same three sets that equals compares, so equal queries hash alike; adding an
        // element to a query already used as a hash key changes its hash.
        return Objects.hash(dimensionSet, measureSet, criteriaSet);
    }

    @Override
    public String toString() {
        // Uses the platform line separator, so the text differs between systems.
        String newLine = System.getProperty("line.separator");
        StringBuilder stringBuilder = new StringBuilder();
        appendColumns(stringBuilder, "Dimensions", dimensionSet, newLine);
        appendColumns(stringBuilder, "Measures", measureSet, newLine);
        appendColumns(stringBuilder, "Criteria", criteriaSet, newLine);
        stringBuilder.append("Visualization Type: ").append(visualizationType).append(newLine);
        // dbQuery comes from NLPQuery and is left out of the text when null.
        if (dbQuery != null) {
            stringBuilder.append("DB Query: ").append(dbQuery).append(newLine);
        }
        return stringBuilder.toString();
    }

    private static void appendColumns(StringBuilder stringBuilder, String title, LinkedHashSet<?> columns, String newLine) {
        // Writes a header such as "Dimensions (2):" then each element's toString on its own line;
        // an empty set gives just "Dimensions (0):".
        stringBuilder.append(title).append(" (").append(columns.size()).append("):").append(newLine);
        for (Object column : columns) {
            stringBuilder.append(column).append(newLine);
        }
    }
}
