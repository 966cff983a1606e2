/*
 * Pairs an index-to-model-file-path map with a flag that tells the loaders whether to read any of
 * those files at all.
 */
package com.zoho.nlp.resource.models;

import java.util.Map;

public class ModelLoaderProperties {
    private Map<Integer, String> indexVSFilePath;
    private Boolean isLoadEnabled;

    public ModelLoaderProperties(Map<Integer, String> indexVSFilePath, Boolean isLoadEnabled) {
        this.indexVSFilePath = indexVSFilePath;
        this.isLoadEnabled = isLoadEnabled;
    }

    public Map<Integer, String> getIndexVSFilePath() {
        return indexVSFilePath;
    }

    public Boolean isLoadingEnabled() {
        return isLoadEnabled;
    }
}
