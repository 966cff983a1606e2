package com.zoho.nlp.matchfinder.data;

import com.zoho.nlp.matchfinder.DataHolder;
import com.zoho.nlp.matchfinder.idholder.data.DataIDHolder;

/**
 * Builds plain data dictionary models.
 */
public class DataMatcherUtil {

    /**
     * A model holding each value under its id: the main text at index 0 and the alternate texts
     * at 1, 2, ... With addStemmed the stemmed words go in too.
     */
    public static DataMatchFinderModel getDataMatchFinderModel(DataHolder[] dataHolders, String modelKey, boolean addStemmed) {
        DataMatchFinderModel model = new DataMatchFinderModel(modelKey);
        for (DataHolder<?> dataHolder : dataHolders) {
            // Index 0 is the main text; each alternate takes the next index, and all share the
            // data id.
            short index = 0;
            // An empty dict type array means findDict spans from this model carry a null type.
            model.updateDataTree(dataHolder.getData(), new byte[0], addStemmed, Boolean.FALSE, new DataIDHolder<>(dataHolder.getDataID(), index));
            if (dataHolder.getAlternateData() != null) {
                for (String alternate : dataHolder.getAlternateData()) {
                    index++;
                    model.updateDataTree(alternate, new byte[0], addStemmed, Boolean.FALSE, new DataIDHolder<>(dataHolder.getDataID(), index));
                }
            }
        }
        return model;
    }
}
