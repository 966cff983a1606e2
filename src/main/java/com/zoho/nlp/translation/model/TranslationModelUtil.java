/*
 * Resolves file-system paths for the translation NER models, chunker models and dictionaries, and
 * pairs them with a loading flag from LoaderPropertiesUtil. getPathForProperty gives an
 * application property priority and resolves it against the parent of the class loader's root
 * directory. Otherwise it falls back to the shared TranslationEngine.translationPropertiesMap and
 * resolves the value against TranslationEngine.basePath through getFullPath. NER and chunker paths
 * are instead resolved from application properties into two lazily built static maps keyed by
 * domain name. updateTranslationPropertiesForReports can seed the shared map, and while that map
 * is non-null getPathForProperty never calls TranslationEngine.loadTranslationModels.
 */
package com.zoho.nlp.translation.model;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.resource.NLPResourceExceptions;
import com.zoho.nlp.resource.models.FileLoaderProperties;
import com.zoho.nlp.resource.models.LoaderPropertiesUtil;
import com.zoho.nlp.translation.TranslationEngine;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

/**
 * This class to get the path for Translation models and properties.
 */
public class TranslationModelUtil {

    /**
     * Map to hold path of date NER Model and Other NER Model
     */
    private static HashMap<String, String> dateTypeVSPathToNERModel = null;
    /**
     * Map to hold path for created CHUNK model
     *
     */
    private static HashMap<String, String> groupTypeVSPathToCHUNKModel = null;

    private static final Logger LOGGER = Logger.getLogger(TranslationModelUtil.class.getName());

    /**
     * Any failure of the lookup, not only a missing key, comes back as null, so callers cannot
     * tell an absent property from an error.
     */
    public static String getProperty(String key) {
        try {
            return AppResources.getProperty(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get the model path for the given property. Application properties will
     * be given first priority and then the default properties.
     *
     * @param propName
     * @return
     * @throws NLPException
     */
    public static String getPathForProperty(String propName) throws NLPException {
        // A non-null application value wins outright and is resolved relative to the directory
        // from getCanonicalPathToWEBINFDir, so the shared translation map is not consulted for it.
        String appPropertyValue = getProperty(propName);
        if (appPropertyValue != null) {
            String pathToWebInf = getCanonicalPathToWEBINFDir();
            File file = new File(pathToWebInf, getProperty(propName));
            try {
                return file.getCanonicalPath();
            } catch (IOException ex) {
                throw new NLPException(NLPResourceExceptions.NLPRESOURCE_EXCEPTION, ex);
            }
        } else if (TranslationEngine.translationPropertiesMap == null) {
            try {
                TranslationEngine.loadTranslationModels();
            } catch (Exception ex) {
                Logger.getLogger(TranslationModelUtil.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // containsKey is true even for a key stored with a null value, which
        // updateTranslationPropertiesForReports can store; getFullPath then logs and returns null.
        // An absent key only logs a warning and also yields null.
        if (TranslationEngine.translationPropertiesMap.containsKey(propName)) {
            String reportsTypeFile = TranslationEngine.translationPropertiesMap.get(propName);
            return TranslationModelUtil.getFullPath(reportsTypeFile, TranslationEngine.basePath);
        } else {
            LOGGER.log(Level.WARNING, "Unable to get property value for key: {0}", propName);
        }
        return null;
    }


    /**
     * The loading flag is looked up under a key derived from the same property name, and the path
     * can be null when the property could not be resolved.
     */
    public static FileLoaderProperties getFileLoaderProperties(String key) throws NLPException {
        String filePath = getPathForProperty(key);
        Boolean isLoadEnabled = LoaderPropertiesUtil.isModelLoadingEnabled(LoaderPropertiesUtil.getLoadingPropertyKey(key));
        return new FileLoaderProperties(filePath, isLoadEnabled);
    }

    public static String getCanonicalPathToWEBINFDir() throws NLPException {
        try {
            // Plus signs are escaped to %2B before decoding because URLDecoder turns '+' into a
            // space, so a root such as /srv/a+b/WEB-INF/classes/ keeps the directory name a+b,
            // while escapes such as %20 are still decoded to their characters.
            String path = URLDecoder.decode(Thread.currentThread().getContextClassLoader().getResource("").getPath().replace("+", "%2B"), "UTF-8");
            // Taking the parent of the class loader root turns /srv/app/WEB-INF/classes/ into
            // /srv/app/WEB-INF.
            File serverHome = new File(path).getParentFile();
            return serverHome.getCanonicalPath();
        } catch (IOException ex) {
            String additionalParam = "Path: WEB-INF";
            throw new NLPException(NLPResourceExceptions.CANONICALPATH_NOT_FOUND, ex, additionalParam);

        }
    }

    /**
     * Returned unchanged; the leading "./" makes it relative to the process working directory when
     * used as a File path, not to the directory from getCanonicalPathToWEBINFDir.
     */
    public static String getTranslationPropertiesFileName() {
        return "./conf/nlp_translation_properties.txt";
    }

    /**
     * get the model key for the given property
     *
     * @param propertyKey
     * @return
     */
    public static String getNERModelKey(String propertyKey) {
        if (TranslationModelConstants.TRANSLATION_NER_MODEL_MAP.containsKey(propertyKey)) {
            return TranslationModelConstants.TRANSLATION_NER_MODEL_MAP.get(propertyKey);
        }
        return null;
    }

    /**
     * get the chunk model key for the given property
     *
     * @param propertyKey
     * @return
     */
    public static String getChunkerModelKey(String propertyKey) {
        if (TranslationModelConstants.TRANSLATION_CHUNKER_MODEL_MAP.containsKey(propertyKey)) {
            return TranslationModelConstants.TRANSLATION_CHUNKER_MODEL_MAP.get(propertyKey);
        }
        return null;
    }

    /**
     * Get the Complete Path for the NER Model.
     *
     * @param domainName
     * @return
     */
    public static FileLoaderProperties getPathToNERModel(String domainName) {
        // Built only on the first call and reused afterwards; nothing in this class clears it, so
        // a domain whose path failed to resolve stays missing and keeps returning null.
        if (dateTypeVSPathToNERModel == null) {
            String[] appPropertyLabelModelPath = TranslationModelConstants.APPPROPERTY_NER_MODEL;
            String[] allDomainNames = TranslationModelConstants.DOMAIN_NER_ALL;
            dateTypeVSPathToNERModel = new HashMap<>();
            // A length mismatch is only logged; the loop still runs over the property array and
            // pairs entries by index with the domain array.
            if (appPropertyLabelModelPath.length != allDomainNames.length) {
                LOGGER.log(Level.SEVERE, "NLPUtil class. getPathToReportsNERModel method. Domain names array and path to all models array are not of the same size. ");
            }
            for (int i = 0; i < appPropertyLabelModelPath.length; i++) {
                String propName = appPropertyLabelModelPath[i];
                try {
                    // Uses only the application property, with no fallback to the shared
                    // translation map; an exception for one property is logged and that domain is
                    // skipped so the rest still load.
                    String canonicalPathForModel = getCanonicalPathForAppProp(propName);
                    dateTypeVSPathToNERModel.put(allDomainNames[i], canonicalPathForModel);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "NER Path couldn't loaded for the " + propName);
                }
            }
        }
        if (dateTypeVSPathToNERModel.containsKey(domainName)) {
            String filePath = dateTypeVSPathToNERModel.get(domainName);
            // The loading flag key is derived from the domain name, not from the property name
            // used to find the path.
            Boolean isLoadEnabled = LoaderPropertiesUtil.isModelLoadingEnabled(LoaderPropertiesUtil.getLoadingPropertyKey(domainName));
            return new FileLoaderProperties(filePath, isLoadEnabled);
        } else {
            LOGGER.log(Level.WARNING, "NER path not found for the " + domainName);
        }
        return null;
    }

    /**
     * Get the Complete Path for the Chunker Model
     *
     * @param domainName
     * @return
     */
    public static FileLoaderProperties getPathToChunkerModel(String domainName) {
        // Same build-once scheme as the NER cache, fed from the chunker property array and the
        // group domain array, but with no length check.
        if (groupTypeVSPathToCHUNKModel == null) {
            String[] appPropertyLabelModelPath = TranslationModelConstants.APPPROPERTY_CHUNK_MODEL;
            String[] allDomainNames = TranslationModelConstants.DOMAIN_GROUP_ALL;
            groupTypeVSPathToCHUNKModel = new HashMap<>();
            for (int i = 0; i < appPropertyLabelModelPath.length; i++) {
                String propName = appPropertyLabelModelPath[i];
                try {
                    String canonicalPathForModel = getCanonicalPathForAppProp(propName);
                    groupTypeVSPathToCHUNKModel.put(allDomainNames[i], canonicalPathForModel);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Chunker Path not found for the " + propName);
                }

            }
        }
        if (groupTypeVSPathToCHUNKModel.containsKey(domainName)) {
            String filePath = groupTypeVSPathToCHUNKModel.get(domainName);
            Boolean isLoadEnabled = LoaderPropertiesUtil.isModelLoadingEnabled(LoaderPropertiesUtil.getLoadingPropertyKey(domainName));
            return new FileLoaderProperties(filePath, isLoadEnabled);
        } else {
            LOGGER.log(Level.WARNING, "Chunker path not found for the " + domainName);
        }
        return null;
    }

    /**
     * Get the complete path for the given property key. To be used for NER and Chunker models
     *
     * @param propertyName
     * @return
     * @throws NLPException
     */
    public static String getCanonicalPathForAppProp(String propertyName) throws NLPException {
        try {
            String pathToWebInf = getCanonicalPathToWEBINFDir();
            // Only an IOException is converted to NLPException; it is logged at SEVERE and then
            // rethrown.
            File file = new File(pathToWebInf, AppResources.getProperty(propertyName));
            return file.getCanonicalPath();
        } catch (IOException ex) {
            String param = "Propname: " + propertyName;
            NLPException nlpEx = new NLPException(NLPResourceExceptions.NLPRESOURCE_EXCEPTION, ex, param);
            LOGGER.log(Level.SEVERE, "Exception occured while trying to determine the propertyName value path", nlpEx);
            throw nlpEx;
        }
    }

    /**
     * Three cases: a null base with a relative path returns the relative path unchanged; both
     * present gives the canonical join, so base /models and relative ../conf/date.bin give
     * /conf/date.bin; a null relative path is logged at SEVERE and returns null.
     */
    public static String getFullPath(String relativePath, String basePath) throws NLPException {
        if (basePath == null && relativePath != null) {
            return relativePath;
        }
        if (basePath != null && relativePath != null) {
            try {
                File file = new File(basePath, relativePath);
                return file.getCanonicalPath();
            } catch (IOException e) {
                String basePathParam = "Exception occured while trying to find complete path for base path= " + basePath;
                String relativePathParam = "Relative path=" + relativePath;
                NLPException nlpEx = new NLPException(NLPResourceExceptions.NLPRESOURCE_EXCEPTION, e, basePathParam, relativePathParam);
                LOGGER.log(Level.SEVERE, null, nlpEx);
                throw nlpEx;
            }
        }
        LOGGER.log(Level.SEVERE, "Exception occured while trying to find complete path for base path= " + basePath + " and relative path=" + relativePath);
        return null;
    }

    /**
     * form the logger string using opennlp span
     *
     * @param spanArr the opennlp span array
     * @param tokens whole tokens that need to be delimited
     * @return the formatted logger string
     */
    public static String getLoggerString(Span[] spanArr, String[] tokens) {
        // Walks the tokens once with a counter shared across spans. For each span it emits the
        // tokens up to the span start, then "<start:label> ", the span tokens and "<end> ", and
        // after the last span it emits the remaining tokens. For tokens [sales, last, month] and
        // one span 1..3 of type date the result is "sales <start:date> last month <end> ", with a
        // trailing space.
        StringBuilder loggerStr = new StringBuilder();
        //iterate the span and format accordingly
        int tokenCounter = 0;
        for (Span span : spanArr) {
            // Spans are expected in ascending order with end no greater than tokens.length; if a
            // span starts before the counter, the prefix loop emits nothing and the tags wrap only
            // tokens not yet written.
            int start = span.getStart(), end = span.getEnd();
            //get the span matching label
            String label = span.getType();
            //append the tokens before the extraction
            for (; tokenCounter < start; tokenCounter++) {
                loggerStr.append(tokens[tokenCounter]).append(" ");
            }
            //add the start tag
            loggerStr.append("<start:").append(label).append("> ");
            //add tokens belonging to NE
            for (; tokenCounter < end; tokenCounter++) {
                loggerStr.append(tokens[tokenCounter]).append(" ");
            }
            //add end tag
            loggerStr.append("<end> ");
        }
        //add remaining tokens
        for (; tokenCounter < tokens.length; tokenCounter++) {
            // Appends the tokens after the last span's end, or every token when spanArr is empty.
            loggerStr.append(tokens[tokenCounter]).append(" ");
        }
        return loggerStr.toString();
    }
	
	/**
	 * Acts only when the shared map is null. It creates the map and stores eleven entries: four
	 * NER models, four chunker models and three dictionary files. Each entry is keyed by its
	 * constant and valued with the application property of the same name, and a missing property
	 * is stored as null, not skipped.
	 */
	public static void updateTranslationPropertiesForReports() {
		 if (TranslationEngine.translationPropertiesMap == null) {
            TranslationEngine.translationPropertiesMap = new HashMap<>();
          //DATE
         TranslationEngine.translationPropertiesMap.put(TranslationModelConstants.TRANSLATION_NER_MODEL_DATE, TranslationModelUtil.getProperty(TranslationModelConstants.TRANSLATION_NER_MODEL_DATE));
         //NUMERIC
         TranslationEngine.translationPropertiesMap.put(TranslationModelConstants.TRANSLATION_NER_MODEL_NUMERICCRITERIA, TranslationModelUtil.getProperty(TranslationModelConstants.TRANSLATION_NER_MODEL_NUMERICCRITERIA));
         //STRING
         TranslationEngine.translationPropertiesMap.put(TranslationModelConstants.TRANSLATION_NER_MODEL_STRINGCRITERIA, TranslationModelUtil.getProperty(TranslationModelConstants.TRANSLATION_NER_MODEL_STRINGCRITERIA));
         //TOP BOTTOM
         TranslationEngine.translationPropertiesMap.put(TranslationModelConstants.TRANSLATION_NER_MODEL_TOPBOTTOMCRITERIA, TranslationModelUtil.getProperty(TranslationModelConstants.TRANSLATION_NER_MODEL_TOPBOTTOMCRITERIA));
         
          //DATE
         TranslationEngine.translationPropertiesMap.put(TranslationModelConstants.TRANSLATION_CHUNKER_MODEL_DATE, TranslationModelUtil.getProperty(TranslationModelConstants.TRANSLATION_CHUNKER_MODEL_DATE));
         //NUMERIC
         TranslationEngine.translationPropertiesMap.put(TranslationModelConstants.TRANSLATION_CHUNKER_MODEL_NUMERICCRITERIA, TranslationModelUtil.getProperty(TranslationModelConstants.TRANSLATION_CHUNKER_MODEL_NUMERICCRITERIA));
         //STRING
         TranslationEngine.translationPropertiesMap.put(TranslationModelConstants.TRANSLATION_CHUNKER_MODEL_STRINGCRITERIA, TranslationModelUtil.getProperty(TranslationModelConstants.TRANSLATION_CHUNKER_MODEL_STRINGCRITERIA));
         //TOP BOTTOM
         TranslationEngine.translationPropertiesMap.put(TranslationModelConstants.TRANSLATION_CHUNKER_MODEL_TOPBOTTOMCRITERIA, TranslationModelUtil.getProperty(TranslationModelConstants.TRANSLATION_CHUNKER_MODEL_TOPBOTTOMCRITERIA));
         
         
          //DATE
         TranslationEngine.translationPropertiesMap.put(TranslationModelConstants.TRANSLATION_DATEDICTIONARY_FILE, TranslationModelUtil.getProperty(TranslationModelConstants.TRANSLATION_DATEDICTIONARY_FILE));
         //NUMERIC
         TranslationEngine.translationPropertiesMap.put(TranslationModelConstants.TRANSLATION_NUMERICDICTIONARY_FILE, TranslationModelUtil.getProperty(TranslationModelConstants.TRANSLATION_NUMERICDICTIONARY_FILE));
         //TOP BOTTOM
         TranslationEngine.translationPropertiesMap.put(TranslationModelConstants.TRANSLATION_TOPBOTTOMDICTIONARY_FILE, TranslationModelUtil.getProperty(TranslationModelConstants.TRANSLATION_TOPBOTTOMDICTIONARY_FILE));
        }
	}
    /**
     * Get the key for the given translation type and entity type
     *
     * @param translationType
     * @param entityType
     * @return
     */
    public static String getValue(TranslationEngine.TranslationType translationType, String entityType) {
        // Joins the type's toString and the entity type with an underscore, so a type printing as
        // X and the entity "date" give "X_date".
        return translationType.toString() + "_" + entityType;
    }
}
