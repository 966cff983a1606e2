/*
 * Guesses the kind of place a column holds from sample values, using the geo model. Each non-empty
 * value is matched against the model. Only exact matches count, tallied by dictionary type. The
 * type with the highest tally wins if it covers more than half of the counted values.
 */
package com.zoho.nlp.scalarIdentifier.geo.advDataStructure;

import com.zoho.nlp.matchfinder.DataMatch;
import com.zoho.nlp.matchfinder.data.DataMatchFinder;
import com.zoho.nlp.matchfinder.data.DataMatchFinderModel;
import com.zoho.nlp.matchfinder.dbdata.DataDummyImpl;
import com.zoho.nlp.scalarIdentifier.data.geo.GeoColumnFinderInterface;
import com.zoho.nlp.scalarIdentifier.geo.datamodel.GeoType;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the kind of place a column holds from the in-memory geo model: the kind that more than
 * half of the non-empty values fully name.
 */
public class AdvDataStructureGeoColumnFinder implements GeoColumnFinderInterface {

    private final DataMatchFinderModel geoModel;

    public AdvDataStructureGeoColumnFinder(DataMatchFinderModel geoModel) {
        this.geoModel = geoModel;
    }

    @Override
    public GeoType getGeoType(String[] sampleData) {
        // Without a loaded model no type can be found.
        if (geoModel == null) {
            return null;
        }
        DataMatchFinder dataMatchFinder = new DataMatchFinder(geoModel, new DataDummyImpl<Long>());
        Map<Long, Integer> dictTypeVSCount = new HashMap<>();
        int values = 0;
        for (String value : sampleData) {
            // Blank values are neither matched nor counted in the total.
            if (value == null || value.trim().isEmpty()) {
                continue;
            }
            values++;
            for (DataMatch match : dataMatchFinder.getMatches(value, true)) {
                // Only matches with probability exactly 1 count. Each such match adds one, so a
                // value that fully matches two names of one type adds two.
                if (Double.compare(match.getProbability(), 1d) == 0) {
                    dictTypeVSCount.merge((Long) match.getDataID(), 1, Integer::sum);
                }
            }
        }
        Long bestDictType = null;
        int bestCount = 0;
        for (Map.Entry<Long, Integer> entry : dictTypeVSCount.entrySet()) {
            // The strict comparison keeps the first type reached on a tie, in HashMap iteration
            // order.
            if (entry.getValue() > bestCount) {
                bestCount = entry.getValue();
                bestDictType = entry.getKey();
            }
        }
        // Majority check: with 10 counted values a tally of 6 passes (12 > 10), but 5 does not (10
        // > 10 is false). With no counted values bestDictType stays null.
        if (bestDictType != null && bestCount * 2 > values) {
            return GeoType.getGeoType(bestDictType);
        }
        return null;
    }
}
