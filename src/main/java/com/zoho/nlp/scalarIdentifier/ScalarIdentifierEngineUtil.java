/*
 * Resolves scalar identifier settings and file paths. A plain value is looked up first in the NLP
 * resource's dynamic map, then in the application properties through AppResources, then in the
 * scalar identifier properties map, which ScalarIdentifierResources loads on first need. A path
 * comes from an application property resolved against the directory above the classpath root, or
 * else from the properties map resolved against ScalarIdentifierResources.basePath. The
 * file-property getters pair such a path with its load-enabled flag from LoaderPropertiesUtil.
 */
package com.zoho.nlp.scalarIdentifier;

import com.zoho.nlp.resource.NLPResource;
import com.zoho.nlp.resource.NLPResourceManager;
import com.zoho.nlp.resource.models.FileLoaderProperties;
import com.zoho.nlp.resource.models.LoaderPropertiesUtil;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScalarIdentifierEngineUtil {

    private static final Logger LOGGER = Logger.getLogger(ScalarIdentifierEngineUtil.class.getName());

    /**
     * Every exception is swallowed, so a failed lookup and a missing key both give null.
     */
    public static String getProperty(String property) {
        try {
            String value = AppResources.getProperty(property);
            if (value == null) {
                LOGGER.log(Level.FINE, "Unable to get value from app.properties for key: {0}", property);
            }
            return value;
        } catch (Exception Ex) {
        }
        return null;
    }

    public static String getPropertyValue(String propName) throws IOException {
        NLPResource nlpResource = NLPResourceManager.getNLPResource();
        // The resource gives no map until the NLP models are loaded (as when the scalar models
        // are loaded on their own); then there is no dynamic value.
        Map<String, String> dynamicPropValueMap = nlpResource.getDynamicPropValueMap();
        String dynamicPropValue = dynamicPropValueMap == null ? null : dynamicPropValueMap.get(propName);

        if (dynamicPropValue == null) {
            String appPropertyValue = getProperty(propName);
            if (appPropertyValue != null) {
                return appPropertyValue;
            } else {
                // The map is loaded only when still null, and a load failure is only logged.
                if (ScalarIdentifierResources.scalarIdentifierPropertiesMap == null) {
                    try {
                        ScalarIdentifierResources.loadScalarIdentifierEngineModels();
                    } catch (Exception ex) {
                        Logger.getLogger(ScalarIdentifierEngineUtil.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                if (ScalarIdentifierResources.scalarIdentifierPropertiesMap.containsKey(propName)) {
                    return ScalarIdentifierResources.scalarIdentifierPropertiesMap.get(propName);
                } else {
                    return null;
                }
            }
        }
        return dynamicPropValue;
    }

    /**
     * This method does not consult the dynamic map. An application property is taken as relative
     * to the WEB-INF directory, so "conf/kw.txt" with that directory at "/srv/app/WEB-INF" gives
     * "/srv/app/WEB-INF/conf/kw.txt".
     */
    public static String getPathForProperty(String propName) throws IOException {
        String appPropertyValue = getProperty(propName);
        if (appPropertyValue != null) {
            String pathToWebInf = getCanonicalPathToWEBINFDir();
            LOGGER.log(Level.INFO, "Path to App Property : " + pathToWebInf + "; " + propName);
            File file = new File(pathToWebInf, appPropertyValue);
            return file.getCanonicalPath();
        } else {
            if (ScalarIdentifierResources.scalarIdentifierPropertiesMap == null) {
                try {
                    ScalarIdentifierResources.loadScalarIdentifierEngineModels();
                } catch (Exception ex) {
                    Logger.getLogger(ScalarIdentifierEngineUtil.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if (ScalarIdentifierResources.scalarIdentifierPropertiesMap.containsKey(propName)) {
                String reportsTypeFile = ScalarIdentifierResources.scalarIdentifierPropertiesMap.get(propName);
                return getFullPath(reportsTypeFile, ScalarIdentifierResources.basePath);
            } else {
                return null;
            }
        }
    }

    /**
     * In a standard servlet container layout, the classpath root from the context class loader is
     * WEB-INF/classes, so its parent is WEB-INF. A URISyntaxException is rethrown wrapped in an
     * IOException.
     */
    static String getCanonicalPathToWEBINFDir() throws IOException {
        String path;
        try {
            path = new File(Thread.currentThread().getContextClassLoader().getResource("").toURI()).getPath();
        } catch (URISyntaxException ex) {
            throw new IOException(ex);
        }
        File serverHome = new File(path).getParentFile();

        return serverHome.getCanonicalPath();
    }

    public static String getScalarEnginePropertiesFileName() {
        return ScalarIdentifierEngineConstants.SCALAR_IDENTIFIER_PROPERTIES_FILE_NAME;
    }

    /**
     * The key for the load flag comes from LoaderPropertiesUtil.getLoadingPropertyKey applied to
     * the property key itself.
     */
    public static FileLoaderProperties getPathToKeyWordFileProperties() throws IOException {
        String path = getPathForProperty(ScalarIdentifierEngineConstants.SCALAR_IDENTIFIER_KEYWORD_FILE_PATH_KEY);
        Boolean isLoadEnabled = LoaderPropertiesUtil.isModelLoadingEnabled(LoaderPropertiesUtil.getLoadingPropertyKey(ScalarIdentifierEngineConstants.SCALAR_IDENTIFIER_KEYWORD_FILE_PATH_KEY));
        return new FileLoaderProperties(path, isLoadEnabled);
    }

    /**
     * An absent value gives 0. A value that is not a whole number from -128 to 127 makes
     * Byte.parseByte throw NumberFormatException.
     */
    public static byte getGeoModelType() throws IOException {
        String value = getPropertyValue(ScalarIdentifierEngineConstants.SCALAR_IDENTIFIER_GEO_MODEL_TYPE_KEY);
        if (value != null) {
            return Byte.parseByte(value);
        } else {
            return 0;
        }

    }
    /**
     * A null base returns the relative path as given. With both set, the result is canonical: base
     * "/opt/nlp" and "../data/k.txt" give "/opt/data/k.txt". A null relative path is logged and
     * gives null.
     */
    public static String getFullPath(String relativePath, String basePath) throws IOException {

        if (basePath == null && relativePath != null) {
            return relativePath;
        } else if (basePath != null && relativePath != null) {
            try {
                File file = new File(basePath, relativePath);
                return file.getCanonicalPath();
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, "Exception occured while trying to find complete path for base path= " + basePath + " and relative path=" + relativePath, ex);
                throw ex;
            }
        }
        LOGGER.log(Level.SEVERE, "Exception occured while trying to find complete path for base path= " + basePath + " and relative path=" + relativePath);
        return null;
    }
   /**
    * Any failure is logged and gives null instead of an exception.
    */
   public static FileLoaderProperties getEnglishDictFileProperties() {
    FileLoaderProperties hindiDictFileProperty = null;
        try {
            String englishDictWordsFilePath = getPathForProperty(ScalarIdentifierEngineConstants.RAZ_ENGLISH_DICTIONARY_WORDS_FILE_PATH);
            Boolean isLoadEnabled = LoaderPropertiesUtil.isModelLoadingEnabled(LoaderPropertiesUtil.getLoadingPropertyKey(ScalarIdentifierEngineConstants.RAZ_ENGLISH_DICTIONARY_WORDS_FILE_PATH));
            return new FileLoaderProperties(englishDictWordsFilePath, isLoadEnabled);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while getting english dictionary for creating trie" , ex);
        }
        
        return hindiDictFileProperty;
    }
}
