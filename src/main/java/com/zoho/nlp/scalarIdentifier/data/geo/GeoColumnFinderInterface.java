package com.zoho.nlp.scalarIdentifier.data.geo;

import com.zoho.nlp.scalarIdentifier.geo.datamodel.GeoType;

/**
 * Tells which kind of place the values of a column name, or null if they are not places.
 */
public interface GeoColumnFinderInterface {

    public GeoType getGeoType(String[] sampleData);
}
