package com.zoho.nlp.resource.models;

/**
 * A model or resource file and whether it is to be loaded.
 */
public class FileLoaderProperties {

    private final String filePath;
    private final Boolean loadingEnabled;

    public FileLoaderProperties(String filePath, Boolean loadingEnabled) {
        this.filePath = filePath;
        this.loadingEnabled = loadingEnabled;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Returns the flag as it was given to the constructor, which may be null.
     */
    public Boolean isLoadingEnabled() {
        return loadingEnabled;
    }
}
