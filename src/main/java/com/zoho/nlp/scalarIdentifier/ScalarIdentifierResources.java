package com.zoho.nlp.scalarIdentifier;

import com.zoho.nlp.matchfinder.englishdict.EnglishDictUtil;
import com.zoho.nlp.scalarIdentifier.data.geo.GeoColumnFinderUtil;
import com.zoho.nlp.scalarIdentifier.meta.KeywordBasedColumnTypeFinder;
import com.zoho.nlp.treedatastructure.TreeUtil;
import com.zoho.nlp.util.NLPUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings and models of the scalar identifier: the properties file
 * (ScalarIdentifierEngineConstants.SCALAR_IDENTIFIER_PROPERTIES_FILE_NAME under the base path),
 * the column name keywords, the English words used to split names, and the geo model.
 */
public class ScalarIdentifierResources {

    public static Map<String, String> scalarIdentifierPropertiesMap = null;

    public static String basePath = null;

    public static Boolean useDefaultImplementations = Boolean.FALSE;

    /**
     * Loads against the base directory of the NLP resources, or else the directory above the
     * classpath root, as a web application's WEB-INF.
     */
    public static void loadScalarIdentifierEngineModels() throws Exception {
        // With no arguments this reuses the values stored by the last two-argument load.
        loadScalarIdentifierEngineModels(basePath != null ? basePath : NLPUtil.getCanonicalPathToWEBINFDir(), useDefaultImplementations);
    }

    public static synchronized void loadScalarIdentifierEngineModels(String basePath, Boolean useDefaultImplementations) throws Exception {
        // Stored before loading, because loadScalarIdentifierProperties reads the basePath field.
        ScalarIdentifierResources.basePath = basePath;
        ScalarIdentifierResources.useDefaultImplementations = useDefaultImplementations;
        // The properties are read before the loaders that take their file settings from
        // ScalarIdentifierEngineUtil.
        loadScalarIdentifierProperties();
        KeywordBasedColumnTypeFinder.loadKeywords(ScalarIdentifierEngineUtil.getPathToKeyWordFileProperties());
        EnglishDictUtil.loadEnglishDictTrie(ScalarIdentifierEngineUtil.getEnglishDictFileProperties());
        GeoColumnFinderUtil.loadGeoModel();
    }

    /**
     * key=value lines; empty lines, '#' comments and lines with more or less than one '=' are
     * skipped.
     */
    private static void loadScalarIdentifierProperties() throws Exception {
        String propertiesFilePath = ScalarIdentifierEngineUtil.getFullPath(ScalarIdentifierEngineUtil.getScalarEnginePropertiesFileName(), basePath);
        // A missing file stops the whole load before any keyword, dictionary or geo model is
        // loaded.
        if (!new File(propertiesFilePath).exists()) {
            throw new Exception("Unable to find the " + ScalarIdentifierEngineUtil.getScalarEnginePropertiesFileName() + " File");
        }
        Map<String, String> propertiesMap = new HashMap<>();
        for (String line : TreeUtil.readFileContents(propertiesFilePath)) {
            if (!line.startsWith("#")) {
                // A value cannot contain '=': such a line splits into three or more parts and is
                // dropped.
                String[] keyValue = line.split("=");
                if (keyValue.length == 2) {
                    // A repeated key keeps its last value.
                    propertiesMap.put(keyValue[0].trim(), keyValue[1].trim());
                }
            }
        }
        // Published only after the whole file is read, so a failed read leaves the earlier map in
        // place.
        scalarIdentifierPropertiesMap = propertiesMap;
    }
}
