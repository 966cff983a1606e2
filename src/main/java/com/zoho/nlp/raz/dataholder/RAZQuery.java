package com.zoho.nlp.raz.dataholder;

import com.zoho.nlp.NLPDetails;
import com.zoho.nlp.query.NLPQuery;
import com.zoho.nlp.raz.interpretation.VisualizationType;
import com.zoho.nlp.raz.narration.dataHolder.NarratedQueryHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One interpretation of a RAZ question: its dimensions, measures and criteria, the chart it is
 * best shown as, and its narration.
 */
public class RAZQuery extends NLPQuery {

    private final List<Dimension> dimensions = new ArrayList<>();
    private final List<Measure> measures = new ArrayList<>();
    private final List<Criteria> criteria = new ArrayList<>();
    private VisualizationType visualizationType;
    private NarratedQueryHolder narratedQuery;

    public RAZQuery(NLPDetails nlpDetails) {
        super(nlpDetails);
    }

    public void addDimension(Dimension dimension) {
        dimensions.add(dimension);
    }

    public void addMeasure(Measure measure) {
        measures.add(measure);
    }

    public void addCriteria(Criteria criterion) {
        criteria.add(criterion);
    }

    public void addMultipleDimensions(Dimension[] dimensionArr) {
        dimensions.addAll(Arrays.asList(dimensionArr));
    }

    public void addMultipleMeasures(Measure[] measureArr) {
        measures.addAll(Arrays.asList(measureArr));
    }

    public void addMultipleCriteria(Criteria[] criteriaArr) {
        criteria.addAll(Arrays.asList(criteriaArr));
    }

    public Dimension[] getDimensions() {
        return dimensions.toArray(new Dimension[dimensions.size()]);
    }

    public Measure[] getMeasures() {
        return measures.toArray(new Measure[measures.size()]);
    }

    public Criteria[] getCriteria() {
        return criteria.toArray(new Criteria[criteria.size()]);
    }

    public VisualizationType getVisualizationType() {
        return visualizationType;
    }

    public void setVisualizationType(VisualizationType visualizationType) {
        this.visualizationType = visualizationType;
    }

    public NarratedQueryHolder getNarratedQuery() {
        return narratedQuery;
    }

    public void setNarratedQuery(NarratedQueryHolder narratedQuery) {
        this.narratedQuery = narratedQuery;
    }
}
