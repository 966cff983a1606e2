package com.zoho.nlp.util;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.jalvevia.exception.NLPException;
import com.zoho.nlp.NLPConstants;
import com.zoho.nlp.NLPCoreAPI;
import com.zoho.nlp.NLPCoreFactory;
import com.zoho.nlp.aql.graph.GraphModelInterface;
import com.zoho.nlp.cache.NLPCache;
import com.zoho.nlp.conversation.NLPConversation;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.DataModelConstants;
import com.zoho.nlp.datamodel.data.ColumnDataAPI;
import com.zoho.nlp.datamodel.data.NLPDMData;
import com.zoho.nlp.datamodel.dict.NERDictMatcher;
import com.zoho.nlp.datamodel.dict.constant.NLPDictConstant;
import com.zoho.nlp.datamodel.meta.NLPDMConnectorMeta;
import com.zoho.nlp.datamodel.meta.NLPDMMeta;
import com.zoho.nlp.datamodel.permissions.NLPDataModelPermission;
import com.zoho.nlp.engine.NLPEngine;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.function.NLPFunction;
import com.zoho.nlp.interpreter.NLPInterpreter;
import com.zoho.nlp.mapper.NLPMapper;
import com.zoho.nlp.mapper.implementation.DefaultMapperImpl;
import com.zoho.nlp.matchfinder.dbdata.DBDataDictSpan;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaDictSpan;
import com.zoho.nlp.ner.MergeSpansInterface;
import com.zoho.nlp.ner.merge.DefaultMergeSpansImpl;
import com.zoho.nlp.ner.merge.NERMergeSpansImpl;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.ranking.DefaultNLPRanker;
import com.zoho.nlp.ranking.NLPRanker;
import com.zoho.nlp.resource.NLPResource;
import com.zoho.nlp.resource.NLPResourceExceptions;
import com.zoho.nlp.resource.NLPResourceManager;
import com.zoho.nlp.resource.models.FileLoaderProperties;
import com.zoho.nlp.resource.models.LoaderPropertiesUtil;
import com.zoho.nlp.threadlocal.NLPThreadLocal;
import com.zoho.nlp.threadlocal.NLPThreadLocalUtil;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.translation.translator.datedetector.DateDetector;
import com.zoho.nlp.translation.translator.stringcriteriadetector.StringCriteriaDetector;
import com.zoho.nlp.trashhandler.TrashHandler;
import com.zoho.sas.container.AppResources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import opennlp.tools.util.Span;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Static helpers for the NLP layer. Most settings are read through getPropertyValue on each call,
 * so a changed property takes effect on the next call. The exception is the training resource
 * path, which is cached once it is set.
 */
public class NLPUtil
{

    public static final String NEW_LINE = System.getProperty("line.separator");
    public static final String HTML_NEW_LINE = "<br/>";
    public static final String TAB = "\t";
    public static final String HTML_TAB_SPACE = "&emsp;";
    private static final Logger LOGGER = Logger.getLogger(NLPUtil.class.getName());
    private static Pattern whiteSpacePattern = Pattern.compile("[\\t\\s]+");
    public static Set<String> nlpTracerUsers = new HashSet<>();
    public static final Function[] AGG_FUNCTIONS = new Function[]
    {
        Function.SUM,
        Function.MAXIMUM,
        Function.MINIMUM,
        Function.AVERAGE,
        Function.STANDARD_DEVIATION,
        Function.VARIANCE,
        Function.COUNT,
        Function.DISTINCT_COUNT,
        Function.MEDIAN,
        Function.MODE
    };

    public static Set<Function> aggFunctionsSet = new HashSet<>(Arrays.asList(AGG_FUNCTIONS));

    /**
     * this method gets the application property value for the given key
     *
     * @param key -name of the property
     * @return -value of the property, null if it can't be read
     */
    public static String getAppPropValue(String key)
    {
        try
        {
            // Any failure in reading the property is treated the same as a missing property.
            return AppResources.getProperty(key);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     *
     * this method returns a boolean value to check whether a tracer should be
     * enabled or not
     *
     * @return a boolean
     */
    public static Boolean isTracingEnabled()
    {
        // Tracing needs both the TRACING property to parse as true and the current user's email to
        // be in nlpTracerUsers.
        String tracingKey = null;
        try
        {
            tracingKey = getAppPropValue("TRACING");
            if (tracingKey != null)
            {
                Boolean canUseNLPTracer = canUseNLPTracer();
                // Boolean.valueOf accepts "true" in any case. Every other value counts as false.
                return Boolean.valueOf(tracingKey) && canUseNLPTracer;
            }
            return Boolean.FALSE;
        }
        catch (Exception e)
        {
            return Boolean.FALSE;
        }
    }

    /**
     * this method used to check whether the giver object value is in the given
     * class object
     *
     * @param <T>
     * @param value
     * @param array
     * @return True if the given object is present in the array else False
     */
    public static <T> Boolean isValueInArray(T value, T[] array)
    {

        // The value must not be null. The elements of the array may be null.
        for (T valueInArr : array)
        {
            if (value.equals(valueInArr))
            {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * this method gets the array of objects and converts it into a JSONArray
     *
     * @param <T>
     * @param valueArr Array of objects
     * @return The JSONArray of the given object array
     */
    public static <T> JSONArray getJSONArrForArray(T[] valueArr)
    {
        // A null or empty array gives null, not an empty JSONArray.
        if (valueArr != null && valueArr.length > 0)
        {
            JSONArray jsonArr = new JSONArray();
            for (T value : valueArr)
            {
                jsonArr.put(value);
            }
            return jsonArr;
        }
        return null;
    }

    /**
     * this method gets the 2D array of objects and converts it into a
     * JSONArray(2D)
     *
     * @param <T>
     * @param value2DArr 2D Array of Objects
     * @return The JSONArray(2D) of the given object 2D array
     */
    public static <T> JSONArray getJSONArrForArray(T[][] value2DArr)
    {
        if (value2DArr != null && value2DArr.length > 0)
        {
            JSONArray jsonArr = new JSONArray();
            for (T[] valueArr : value2DArr)
            {
                // An empty inner array is stored as a null entry, because the one-dimensional
                // overload returns null for it.
                jsonArr.put(getJSONArrForArray(valueArr));
            }
            return jsonArr;
        }
        return null;
    }

    /**
     * this method gets the JsonArray and converts it into an Array of Objects
     *
     * @param jsonArr
     * @param dataType
     * @return The Array of Objects out of the given jsonArr
     * @throws JSONException
     */
    public static <T> T[] getArrayForJsonArr(JSONArray jsonArr, T dataType) throws JSONException
    {
        if (jsonArr != null && jsonArr.length() > 0)
        {
            // Only the runtime class of dataType matters, not its value; for example, pass "" to
            // request String elements. Any other class throws UnsupportedOperationException, but
            // only when the array is not empty.
            switch (dataType.getClass().toString())
            {
                case "class java.lang.String":
                    ArrayList<String> list = new ArrayList<>();
                    for (int i = 0; i < jsonArr.length(); i++)
                    {
                        list.add(jsonArr.getString(i));
                    }
                    return (T[]) list.toArray(new String[list.size()]);
                default:
                    throw new UnsupportedOperationException("Cannot get data from json array. Data type: \"" + dataType.getClass().toString() + "\"");
            }
        }
        return null;
    }

    /**
     * this method gets the JsonArray and converts it into an Array of Objects
     * (2D)
     *
     * @param jsonArr
     * @param dataType
     * @return The 2D Array of Objects out of the given jsonArr
     * @throws JSONException
     */
    public static <T> T[][] get2DArrayForJsonArr(JSONArray jsonArr, T dataType) throws JSONException
    {
        if (jsonArr != null && jsonArr.length() > 0)
        {
            switch (dataType.getClass().toString())
            {
                case "class java.lang.String":
                    ArrayList<String[]> list = new ArrayList<>();
                    for (int i = 0; i < jsonArr.length(); i++)
                    {
                        // An empty inner JSON array becomes a null row in the result.
                        list.add((String[]) getArrayForJsonArr(jsonArr.getJSONArray(i), dataType));
                    }
                    return (T[][]) list.toArray(new String[list.size()][]);
                default:
                    throw new UnsupportedOperationException("Cannot get data from json array. Data type: \"" + dataType.getClass().toString() + "\"");
            }
        }
        return null;
    }

    /**
     * this method gets the TimeZone for the current user
     *
     * @return TimeZone of the user
     */
    public static TimeZone getTimeZone()
    {
        User user = IAMUtil.getCurrentUser();
        if (user != null)
        {
            String timeZone = user.getTimezone();

            // An empty or missing user timezone falls back to the JVM default.
            // TimeZone.getTimeZone returns GMT for an id it does not recognise.
            if (timeZone == null || timeZone.isEmpty())
            {
                return TimeZone.getDefault();
            }
            return TimeZone.getTimeZone(user.getTimezone());
        }
        return TimeZone.getDefault();
    }

    /**
     * this method gets the Locale for the current user
     *
     * @return Locale out of the user
     */
    public static Locale getLocale()
    {
        User user = IAMUtil.getCurrentUser();
        if (user != null)
        {
            String language = user.getLanguage();
            String country = user.getCountry();

            // A missing language gives "en", even if a country is set. A language without a
            // country gives a language-only locale. A request with no current user also gives
            // "en".
            if ((language == null || language.isEmpty()) || (country == null || country.isEmpty()))
            {
                if (language == null || language.isEmpty())
                {
                    return new Locale("en");
                }
                return new Locale(language);
            }
            return new Locale(language, country);
        }
        return new Locale("en");
    }

    /**
     * this method gets the property value from the nlpResource class
     *
     * @param propName name of the property to be extracted
     * @return String
     */
    public static String getPropertyValue(String propName)
    {
        NLPResource nlpResource = NLPResourceManager.getNLPResource();
        return nlpResource.getPropertyValue(propName);
    }

    /**
     * converts the string to lower case
     *
     * @param query original string
     * @return String converted to lower case
     */
    public static String toLowerCase(String query)
    {
        if (query != null)
        {
            return query.toLowerCase();
        }
        return query;
    }

    /**
     * this method removes the space at the beginning and end of the given
     * string
     *
     * @param query original string ()
     * @return String without spaces at the start and end
     */
    public static String trim(String query)
    {
        if (query != null)
        {
            return query.trim();
        }
        return query;
    }

    /**
     * method to split the given query string by white space character. If query
     * is null empty string array is returned.
     *
     * @param value
     * @return
     */
    public static String[] splitByWhiteSpace(String value)
    {
        // Null or empty input gives an empty array, never null.
        if (value != null && value.length() > 0)
        {
            String trimmedValue = trim(value);
            // Splits on single spaces only. "a  b" gives ["a","","b"], and tabs stay inside
            // tokens.
            return trimmedValue.split(" ");
        }
        return new String[0];
    }

    /**
     * this method gets the tokens of a query string
     *
     * @param query String query
     * @return the tokens of the query string
     */
    public static String[] tokenize(String query)
    {
        return tokenize(query, new opennlp.tools.util.Span[0]);
    }

    /**
     * this method gets the tokens of a query string(to make sure that
     * Dictionary spans are not missed including all spans in tokenize)
     *
     * @param query String query
     * @return the tokens of the query string
     */
    public static String[] tokenize(String query, opennlp.tools.util.Span[] dictSpans)
    {
        NLPCoreAPI nlpCoreImpl = NLPCoreFactory.getNLPCoreImpl();
        return nlpCoreImpl.tokenize(query, dictSpans);
    }

    /**
     * this method reduces the words(tokens) into its root form
     *
     * @param tokenArr Original String Array of tokens
     * @return String Array of Tokens reduced to its root forms
     */
    public static String[] stemTokens(String[] tokenArr)
    {
        return stemTokens(tokenArr, Boolean.FALSE);
    }

    /**
     * this method reduces the words(tokens) into its root form
     *
     * @param tokenArr Original String Array of tokens
     * @return String Array of Tokens reduced to its root forms
     */
    public static String[] stemTokens(String[] tokenArr, Boolean logCheck)
    {
        /*Initializing classes*/
        NLPCoreAPI nlpCoreImpl = NLPCoreFactory.getNLPCoreImpl();

        // The elapsed time of the whole loop is logged under "Stemmer.stemTokens". The logCheck
        // argument does not affect this.
        Long startTime = System.nanoTime();
        List<String> stemmedTokenList = new ArrayList<>();
        /*Stemming each token*/
        for (String token : tokenArr)
        {
            String stemmedToken = nlpCoreImpl.stem(token);
            stemmedTokenList.add(stemmedToken);
        }

        String[] stemmedTokens = stemmedTokenList.toArray(new String[stemmedTokenList.size()]);
        Long endTime = System.nanoTime();

        NLPTracer.updatedModuleTimeLog("Stemmer.stemTokens", endTime - startTime);
        return stemmedTokens;
    }

    /**
     * this method removes all the spaces(tabs) from the string
     *
     * @param sourceString given string
     * @return string without spaces(tabs)
     */
    public static String removeSpaces(String sourceString)
    {
        // The pattern matches tabs and all \s whitespace, including newlines, and removes it
        // everywhere in the string, not just at the ends. For example, "a b\tc" becomes "abc". A
        // null source string throws.
        Matcher matcher = whiteSpacePattern.matcher(sourceString);
        if (matcher.find())
        {
            sourceString = matcher.replaceAll("");
        }
        return sourceString;
    }

    /**
     * this method determines if a nlpTracer has to be used or not
     *
     * @return a boolean to specify if an user can use NLPTracer or not
     */
    public static Boolean canUseNLPTracer()
    {
        // Without a current user, tracing is never allowed.
        User user = IAMUtil.getCurrentUser();
        if (user != null)
        {
            return canUseNLPTracer(user.getPrimaryEmail());
        }
        return Boolean.FALSE;
    }

    /**
     * this method determines if a nlpTracer has to be used or not
     *
     * @param emailID a given emailID(as a string) to check
     * @return a boolean to specify if an user can use NLPTracer or not
     */
    public static Boolean canUseNLPTracer(String emailID)
    {
        // The email must match exactly. Set membership is case-sensitive.
        if (emailID != null && nlpTracerUsers != null && nlpTracerUsers.contains(emailID))
        {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * this method gets the canonical path to the WEB-INF directory
     *
     * @return the canonical path to WEB-INF
     */
    public static String getCanonicalPathToWEBINFDir() throws NLPException
    {
        NLPResource nlpResource = NLPResourceManager.getNLPResource();

        // A configured base path always takes priority over the classpath lookup.
        if (nlpResource.getBasePath() != null)
        {
            return nlpResource.getBasePath();
        }

        try
        {
            // The parent of the classpath root is taken as the WEB-INF directory. For example,
            // /app/WEB-INF/classes/ gives /app/WEB-INF.
            String path = URLDecoder.decode(Thread.currentThread().getContextClassLoader().getResource("").getPath().replace("+", "%2B"), "UTF-8");
            File serverHome = new File(path).getParentFile();
            return serverHome.getCanonicalPath();
        }
        catch (IOException ex)
        {
            String additionalParam = "Path: WEB-INF";
            throw new NLPException(NLPResourceExceptions.CANONICALPATH_NOT_FOUND, ex, additionalParam);
        }
    }

    /**
     * this method gets the correct absolute path from the relative path
     *
     * @param relativePath relative path to the server home folder but the root
     *  is at webinf
     * @return expanded file path from the relative path
     */
    public static String getFullPath(String relativePath) throws NLPException
    {
        String webInfDirectoryPath = null;
        try
        {

            // The relative path is resolved against WEB-INF. Canonical form resolves any ".."
            // segments.
            webInfDirectoryPath = getCanonicalPathToWEBINFDir();
            File file = new File(webInfDirectoryPath, relativePath);
            return file.getCanonicalPath();
        }
        catch (IOException e)
        {
            String webInfDirParam = String.format("webInfDirectoryPath: %s", webInfDirectoryPath);
            String relativePathParam = String.format("Relative path: %s", relativePath);
            NLPException nlpException = new NLPException(NLPResourceExceptions.BASEPATH_NOT_FOUND, e, webInfDirParam, relativePathParam);
            LOGGER.log(Level.SEVERE, "", e);
            throw nlpException;
        }
    }

    /**
     * gets the file absolute path from the basepath and the relative path
     *
     * @param basePath String basepath
     * @param relativePath String relativepath
     * @return String absolute path
     * @throws NLPException Exception occured while trying to find complete path
     * for base path
     */
    public static String getFullPath(String relativePath, String basePath) throws NLPException
    {
        // With no base path, resolution falls back to the WEB-INF directory.
        if (basePath == null && relativePath != null)
        {
            return getFullPath(relativePath);
        }
        if (basePath != null && relativePath != null)
        {
            try
            {
                File file = new File(basePath, relativePath);
                return file.getCanonicalPath();
            }
            catch (IOException e)
            {
                String basePathParam = String.format("Basepath: %s", basePath);
                String relativePathParam = String.format("Relative path: %s", relativePath);
                NLPException nlpException = new NLPException(NLPResourceExceptions.BASEPATH_NOT_FOUND, e, basePathParam, relativePathParam);
                LOGGER.log(Level.SEVERE, "", nlpException);
                throw nlpException;
            }
        }
        // A null relative path is not an error. It is logged and null is returned, so callers must
        // handle null.
        LOGGER.log(Level.SEVERE, "Exception occured while trying to find complete path for base path= {0}", basePath);
        return null;
    }

    /**
     * this method converts the existing file to a String(without /n space)
     *
     * @param file Name of the file to read from
     * @return the contents of the file(String without '\n' space)
     * @throws FileNotFoundException Absolute Path of the File is wrong
     * @throws IOException Problem while reading the File
     */
    public static String readFile(String file) throws FileNotFoundException, IOException
    {
        File inputFile = new File(file);
        BufferedReader br = new BufferedReader(new FileReader(inputFile));

        StringBuilder contentBuilder = new StringBuilder("");
        String line;
        // Blank lines are dropped and the remaining lines are joined with no separator, so
        // "a\n\nb" reads as "ab".
        while ((line = br.readLine()) != null)
        {
            if (!line.isEmpty())
            {
                contentBuilder.append(line);
            }
        }
        br.close();
        return contentBuilder.toString();
    }

    /**
     * this method deletes the given file or directory along with its contents
     * (symbolic links inside it are not followed)
     *
     * @param file
     */
    public static void deleteDir(File file)
    {
        File[] contents = file.listFiles();
        if (contents != null)
        {
            for (File f : contents)
            {
                // Symbolic links inside the directory are not entered, and they are not deleted by
                // this call either.
                if (!Files.isSymbolicLink(f.toPath()))
                {
                    deleteDir(f);
                }
            }
        }
        // File.delete reports failure through its return value, which is ignored here. It also
        // fails on a directory that still has entries.
        file.delete();
    }

    /**
     * this method reads the contents of a file
     *
     * @param file name of the file to be read from
     * @return an array of string(existing data of the file)
     * @throws NLPException Problem while reading the File
     */
    public static String[] readFileContents(String file) throws NLPException
    {

        List<String> fileContents = new ArrayList<>();

        File inputFile = new File(file);
        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new FileReader(inputFile));

            String line;
            while ((line = br.readLine()) != null)
            {
                // Only non-empty lines are returned, one array element per line, in file order.
                if (!line.isEmpty())
                {
                    fileContents.add(line);
                }
            }
        }
        catch (Exception e)
        {
            throw new NLPException(NLPResourceExceptions.FILE_CONTENTS_NOT_READ, e);
        }
        finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException ex)
                {
                    // A failure to close the reader is also reported as FILE_CONTENTS_NOT_READ.
                    throw new NLPException(NLPResourceExceptions.FILE_CONTENTS_NOT_READ, ex);
                }
            }
        }
        return fileContents.toArray(new String[fileContents.size()]);
    }

    /**
     * this method gives the path of a specific App property value
     *
     * @param propertyName name of the property value to be found
     * @return the canonical path of the property value
     */
    public static String getCanonicalPathForAppProp(String propertyName) throws NLPException
    {
        try
        {
            String pathToWebInf = getCanonicalPathToWEBINFDir();
            LOGGER.log(Level.INFO, "Path to App Property : {0}; {1}", new Object[]
            {
                pathToWebInf, propertyName
            });
            // The property value is resolved against WEB-INF.
            File file = new File(pathToWebInf, getPropertyValue(propertyName));
            return file.getCanonicalPath();
        }
        catch (IOException ex)
        {
            String additionalParam = "App Property Value Path: " + propertyName;
            NLPException nlpEx = new NLPException(NLPResourceExceptions.CANONICALPATH_NOT_FOUND, ex, additionalParam);
            LOGGER.log(Level.SEVERE, "", nlpEx);
            throw nlpEx;
        }
    }

    public static String getPathForProp(String propName) throws NLPException
    {
        String value = getPropertyValue(propName);
        // A missing property gives null here rather than an exception.
        if (value != null)
        {
            try
            {
                String pathToWebInf = getCanonicalPathToWEBINFDir();
                LOGGER.log(Level.INFO, "Path to App Property : {0}; {1}", new Object[]
                {
                    pathToWebInf, propName
                });
                File file = new File(pathToWebInf, getPropertyValue(propName));
                return file.getCanonicalPath();
            }
            catch (IOException ex)
            {
                String additionalParam = "Property Value: " + getPropertyValue(propName);
                NLPException nlpEx = new NLPException(NLPResourceExceptions.CANONICALPATH_NOT_FOUND, ex, additionalParam);
                LOGGER.log(Level.SEVERE, "", nlpEx);
                throw nlpEx;
            }
        }
        return null;
    }

    /**
     * this method gets the path to the file containing the RAZ Constants
     *
     * @return path to Constant Entities dict File
     */
    public static String getPathToReportsConstantEntitiesDictFile() throws NLPException
    {
        String relativePath = getPropertyValue("RAZ_CONSTANT_SYNONYMS_FILE_PATH");
        NLPResource nlpResource = NLPResourceManager.getNLPResource();
        return getFullPath(relativePath, nlpResource.getBasePath());
    }

    /**
     * this method gets the path to File containing the positive and negative
     * words File
     *
     * @return path to the polarity data file
     */
    public static String getPathToPolarityData() throws NLPException
    {
        String relativePath = getPropertyValue("POLARITY_DATA");
        NLPResource nlpResource = NLPResourceManager.getNLPResource();
        return getFullPath(relativePath, nlpResource.getBasePath());
    }

    /**
     * this method gets the index of a from the String Array
     *
     * @param list String Array to be searched
     * @param value String value to be searched
     * @return index of the string in String Array
     */
    public static int getIndexOf(String[] list, String value)
    {
        // The value must not be null. Returns -1 when it is not found.
        for (int i = 0; i < list.length; i++)
        {
            if (value.equals(list[i]))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * this method gets the Long value of the default dbID from the
     * nlpResource's properties
     *
     * @return dbID Long value of the default dbID, if it is present in the
     * properties, null if it isn't
     */
    public static Long getDefaultDBId()
    {
        String propertyVal = getPropertyValue("DEFAULT_DB_ID");
        if (propertyVal != null)
        {
            // A non-numeric value throws NumberFormatException to the caller.
            return Long.parseLong(propertyVal, 10);
        }
        return null;
    }

    /**
     * gets the boolean value of a property from the NLPResource, returns the
     * default val in case the property value is null and doesn't exist
     *
     * @param defaultValue
     * @param property
     * @return
     */
    public static Boolean getBooleanPropertyValue(Boolean defaultValue, String property)
    {
        Boolean boolPropVal = defaultValue;
        String propertyVal = getPropertyValue(property);
        if (propertyVal != null)
        {
            // Any value other than "true" (in any case) gives false. The default applies only when
            // the property is absent.
            if (propertyVal.equalsIgnoreCase("true"))
            {
                boolPropVal = Boolean.TRUE;
            }
            else
            {
                boolPropVal = Boolean.FALSE;
            }
        }
        return boolPropVal;
    }

    /**
     * this method determines whether to use ConnectorMeta NLP Synonyms or not
     *
     * @return a boolean to indicate whether to use NLP Synonyms or not
     */
    public static Boolean useConnectorSynonyms()
    {
        String propertyVal = getPropertyValue("USE_CONNECTOR_SYNONYMS");
        if (propertyVal != null)
        {
            // Only the exact lowercase "false" disables this setting. A missing property, or a
            // value like "False", leaves it enabled.
            if (propertyVal.equals("false"))
            {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
        return Boolean.TRUE;
    }

    /**
     * this method determines whether chunker rule should be used or not
     *
     * @return a boolean to indicate whether to use chunker rules or not
     */
    public static Boolean useChunkerRules()
    {
        String propertyVal = getPropertyValue("USE_CHUNKER_RULES");
        if (propertyVal != null)
        {
            // Defaults to enabled. Only the exact "false" turns chunker rules off.
            if (propertyVal.equals("false"))
            {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
        return Boolean.TRUE;
    }

    /**
     * this method determines weather to use the Normal Flow or Advanced method
     * to calculate TrieFuzzyMatch
     *
     * @return a Boolean to indicate whether to use Normal Flow or not
     */
    public static Boolean isNormalFlowForTrieFuzzyMatch()
    {
        String propertyVal = getPropertyValue("USE_NORMAL_FLOW_FOR_TRIE_FUZZY_MATCH");
        if (propertyVal != null)
        {
            // Defaults to the normal flow. Only the exact "false" selects the other method.
            if (propertyVal.equals("false"))
            {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
        return Boolean.TRUE;
    }

    /**
     * creates a TreeMap and sorts the spans into it using their startindex as
     * the key(so that output is uniform)
     *
     * @param baseNERSpans Set of Spans to be sorted
     * @return Sorted spans
     */
    public static Span[] getSortedSpans(Set<Span> baseNERSpans)
    {
        // The TreeMap orders spans by start index. If two spans share a start index, the one
        // iterated later replaces the earlier one, so at most one span per start index is
        // returned.
        Map<Integer, Span> startIndexVSSpan = new TreeMap<>();

        for (Span span : baseNERSpans)
        {
            // Null spans are dropped rather than failing.
            if (span != null)
            {
                Integer startIndex = span.getStart();
                startIndexVSSpan.put(startIndex, span);
            }
        }
        return startIndexVSSpan.values().toArray(new Span[startIndexVSSpan.values().size()]);
    }

    /**
     * converts the Spans of a query into a readable string(sample: SELECT Vendor
     * &lt;START:VendorName> Vendor Alpha &lt;END> Rows where &lt;START:ColumnName>
     * Status &lt;END>=blocked)
     *
     * @param spans original Spans array
     * @param tokens original String array of tokens
     * @return converted readable string required to train the model
     */
    public static String convertSpansToString(opennlp.tools.util.Span[] spans, String[] tokens)
    {
        // Produces opennlp NER training markup. The spans must be in ascending order and must not
        // overlap, because tokenCounter only moves forward. For example, tokens
        // ["show","sales","of","Alpha"] with Span(3,4,"VendorName") give "show sales of
        // <START:VendorName> Alpha <END>".
        StringBuilder spansStringBuilder = new StringBuilder("");
        int tokenCounter = 0;
        if (spans != null)
        {
            try
            {
                // Null entries in the span array are skipped.
                for (opennlp.tools.util.Span span : spans)
                {
                    if (span != null)
                    {
                        int start = span.getStart();
                        int end = span.getEnd();
                        String label = span.getType();
                        span.getProb();
                        // Copies the plain tokens that come before this span.
                        while (tokenCounter < start)
                        {
                            spansStringBuilder.append(tokens[tokenCounter]).append(" ");
                            tokenCounter++;
                        }
                        spansStringBuilder.append("<START:").append(label).append("> ");
                        // Copies the tokens inside the span. The end index is exclusive, as in
                        // opennlp.
                        while (tokenCounter < end)
                        {
                            spansStringBuilder.append(tokens[tokenCounter]).append(" ");
                            tokenCounter++;
                        }
                        spansStringBuilder.append("<END> ");
                    }
                }
            }
            catch (Exception e)
            {
                // If a span points past the token array, the error is only logged. The text built
                // so far is kept, and the remaining tokens are still appended below.
                LOGGER.log(Level.SEVERE, "Spans: " + Arrays.toString(spans), e);
            }
            // Appends any tokens after the last span. When spans is null this step is skipped too,
            // and the result is an empty string.
            while (tokenCounter < tokens.length)
            {
                spansStringBuilder.append(tokens[tokenCounter]).append(" ");
                tokenCounter++;
            }
        }
        return spansStringBuilder.toString().trim();
    }

    /**
     * returns path to training_data which has NER dictionary feature data
     *
     * @return
     */
    public static String getPathToTokenClassFeatureTrainFileForNER() throws IOException
    {
        return getPathToResources() + "/training_tokenclass_dictionary.txt";
    }

    /**
     * this method gets the boolean to indicate whether to use date spans in NER
     * or not
     *
     * @return boolean value to indicate whether to use date spans in NER or not
     */
    public static Boolean useDateDetectorNER()
    {
        try
        {
            String propertyVal = getPropertyValue("USE_DATE_DETECTOR_NER");
            if (propertyVal != null)
            {
                // Enabled by default. Only the exact "false" disables it, and errors in reading
                // the setting also leave it enabled.
                if (propertyVal.equals("false"))
                {
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
            }
            return Boolean.TRUE;
        }
        catch (Exception e)
        {
            return Boolean.TRUE;
        }
    }

    /**
     * this method gets the date spans from the dates detected from the given
     * query
     *
     * @param preprocessedTokensArr
     * @return array of spans of detected dates
     */
    public static opennlp.tools.util.Span[] getDateDictSpans(String[] preprocessedTokensArr)
    {
        Long dateDetectorStartTime = System.nanoTime();
        opennlp.tools.util.Span[] dateNERSpanArr = new opennlp.tools.util.Span[0];
        // The key is built from the token contents alone. Any two calls on the same thread with
        // equal tokens therefore share one result.
        String dateSpanKey = getDateSpanKey(preprocessedTokensArr);
        if (dateSpanKey != null)
        {
            /*Checking the Threadlocal if the dateSpans for the given tokens are present or not*/
            Object dateSpanObj = NLPThreadLocal.getAttribute(dateSpanKey);
            // A cache hit returns at once, and no detector time is logged for it.
            if (dateSpanObj != null && dateSpanObj instanceof opennlp.tools.util.Span[])
            {
                return (opennlp.tools.util.Span[]) dateSpanObj;
            }
        }
        // When the detector is switched off, an empty array is returned and also cached under the
        // key.
        if (useDateDetectorNER())
        {
            //DateDetector NER
            dateNERSpanArr = DateDetector.detectDatesWithDictionaryProbability(preprocessedTokensArr);

        }
        Long dateDetectorEndTime = System.nanoTime();
        if (dateSpanKey != null)
        {
            // Stores the result in the thread-local so that later stages of the same request can
            // reuse it.
            NLPThreadLocal.setAttribute(dateSpanKey, dateNERSpanArr);
        }
        NLPTracer.updatedModuleTimeLog("DateDetector", (dateDetectorEndTime - dateDetectorStartTime));

        return dateNERSpanArr;
    }

    /**
     * this method returns a identification key for the dateSpans present in the
     * specific(given) tokens
     *
     * @param tokens
     * @return dateSpanKey to identify the dates that are there in the tokens
     */
    private static String getDateSpanKey(String[] tokens)
    {
        try
        {
            // Arrays.toString makes the key depend on the order and text of the tokens. For
            // example, ["last","week"] gives "dateSpans tokens=[last, week]".
            return "dateSpans tokens=" + Arrays.toString(tokens);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured while finding the dateSpansKey ", e);
            return null;
        }
    }

    /**
     * this method gets the dict spans by using the dictionary matches feature
     *
     * @param preprocessedTokensArr
     * @param dateNERSpanArr
     * @return the spans that matches the dictionary entries with words in the
     * given query
     */
    public static opennlp.tools.util.Span[] getDictSpans(String[] preprocessedTokensArr, opennlp.tools.util.Span[] dateNERSpanArr, Long zdbID, Long clusterID, Boolean usePartialDictMatches)
    {
        // The short form always merges with NERMergeSpansImpl.
        MergeSpansInterface mergeSpansImpl = new NERMergeSpansImpl();
        return getDictSpans(preprocessedTokensArr, dateNERSpanArr, zdbID, clusterID, usePartialDictMatches, mergeSpansImpl);
    }

    /**
     * this method gets the dict spans by using the dictionary matches feature
     *
     * @param preprocessedTokensArr
     * @param dateNERSpanArr
     * @return the spans that matches the dictionary entries with words in the
     * given query
     */
    public static Span[] getDictSpans(String[] preprocessedTokensArr, Span[] dateNERSpanArr, Long zdbID, Long clusterID, Boolean usePartialDictMatches, MergeSpansInterface nerMergeSpansImpl)
    {
        Span[] dictSpanArr = new Span[0];
        try
        {
            // The key includes the db id, the cluster id and the partial-match flag, so lookups
            // with different scopes are cached apart.
            String dictSpanKey = getDictSpanKey(preprocessedTokensArr, zdbID, clusterID, usePartialDictMatches);
            if (dictSpanKey != null)
            {
                /*Checking the Threadlocal if the SetDictSpans for the given tokens are present or not*/
                Object cachedDictSpans = NLPThreadLocal.getAttribute(dictSpanKey);
                if (cachedDictSpans != null && cachedDictSpans instanceof Span[])
                {
                    return (Span[]) cachedDictSpans;
                }
            }

            Long startDictTime = System.nanoTime();
            // The date spans are passed in so the dictionary matcher can take them into account
            // when it merges spans.
            dictSpanArr = NERDictMatcher.getDictionaryMatches(preprocessedTokensArr, dateNERSpanArr, Boolean.TRUE, nerMergeSpansImpl, zdbID, clusterID, usePartialDictMatches);
            Long endDictTime = System.nanoTime();

            /*setting dictSpanArr as threadlocal for quicker usage*/
            NLPThreadLocal.setAttribute(dictSpanKey, dictSpanArr);
            NLPTracer.updatedModuleTimeLog("getDictionaryMatches", (endDictTime - startDictTime));

        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Unable To Find the Dictionary Matches");
            // On any failure the date spans are returned unchanged in place of the dictionary
            // spans, so callers still get an array.
            dictSpanArr = dateNERSpanArr;
        }
        return dictSpanArr;
    }

    /**
     * this method returns a identification key for the dictSpans present in the
     * specific(given) tokens
     *
     * @param tokens
     * @return dictSpanKey to identify the dictionary matches that are there in
     * the tokens
     */
    private static String getDictSpanKey(String[] tokens, Long zdbID, Long clusterID, Boolean usePartialDictMatches)
    {
        try
        {
            // For example: "dictSpans tokens=[a, b] zdbID=1 clusterID=2
            // usePartialDictMatches=true". A null id appears as "null" in the key.
            return "dictSpans tokens=" + Arrays.toString(tokens) + " zdbID=" + zdbID + " clusterID=" + clusterID + " usePartialDictMatches=" + usePartialDictMatches;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured while finding the dictSpanKey ", e);
            return null;
        }
    }

    /**
     * this method gets the detected string criteria from the given query
     *
     * @param preprocessedTokensArr
     * @return array of spans of detected string criteria
     */
    public static opennlp.tools.util.Span[] getStringCriteriaDictSpans(String[] preprocessedTokensArr)
    {
        Long dateDetectorStartTime = System.nanoTime();
        opennlp.tools.util.Span[] stringCriteriaNERSpanArr = new opennlp.tools.util.Span[0];
        // The detector runs only when enabled. Otherwise an empty array is returned, and the
        // timing is still logged.
        if (useStringDetectorNER())
        {
            //StringCriteriaDetector NER
            stringCriteriaNERSpanArr = StringCriteriaDetector.detectStringCriteriaWithDictionaryProbability(preprocessedTokensArr);
        }
        Long dateDetectorEndTime = System.nanoTime();
        NLPTracer.updatedModuleTimeLog("StringCriteria Detector", (dateDetectorEndTime - dateDetectorStartTime));

        return stringCriteriaNERSpanArr;
    }

    /**
     * this method splits the query String by ","
     *
     * @param value
     * @return returns the values after splitting into a String Array
     */
    public static String[] splitByComma(String value)
    {
        if (value != null)
        {
            // No trimming is done, so "a, b" gives ["a"," b"].
            return value.split(",");
        }
        // Null input gives an empty array.
        return new String[0];
    }

    /**
     * this method gets the path to the training resources
     *
     * @return the path to the training_resources
     */
    public static String getPathToResources()
    {
        // The path is loaded lazily and kept in a static field on NLPConstants. Once set, later
        // changes to the property are not seen until setPathToResources is called.
        if (NLPConstants.trainingDictionaryResourcePath == null)
        {
            setPathToResources(getPropertyValue("TRAINING_RESOURCE_PATH"));
        }
        return NLPConstants.trainingDictionaryResourcePath;
    }

    /**
     * this method gets the boolean to indicate whether to use string criteria
     * spans in NER or not.(default : false)
     *
     * @return boolean value to indicate whether to use string criteria spans in
     * NER or not
     */
    public static Boolean useStringDetectorNER()
    {
        try
        {
            String propertyVal = getPropertyValue("USE_STRING_CRITERIA_DETECTOR_NER");
            if (propertyVal != null)
            {
                // Disabled by default. Only the exact lowercase "true" turns it on.
                if (propertyVal.equals("true"))
                {
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            }
            return Boolean.FALSE;
        }
        catch (Exception e)
        {
            return Boolean.FALSE;
        }
    }

    /**
     * this method sets the given path into the training_resources
     *
     * @param pathToResources path to the training_resources
     */
    public static void setPathToResources(String pathToResources)
    {
        NLPConstants.trainingDictionaryResourcePath = pathToResources;
    }

    public static String getNLPServicePropertiesFileName()
    {
        return "./conf/nlp_service_properties.txt";
    }

    public static String getNLPPropertiesFileName()
    {
        return "./conf/nlp_properties.txt";
    }

    public static FileLoaderProperties getEnglishDictFileProperties()
    {
        try
        {
            return LoaderPropertiesUtil.getFileLoaderProperties("NLP_ENGLISH_DICTIONARY_WORDS_FILE_PATH");
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured while getting english dictionary for creating trie", e);
            return null;
        }
    }

    /**
     * this method gets the path to the phrase synonyms dictionary
     *
     * @return the path to the phrase synonyms dictionary
     */
    public static String getPhraseSynonymsDictionaryPath() throws NLPException
    {
        String relativePath = getPropertyValue("NLP_PHRASE_SYNONYMS_FILE_PATH");
        NLPResource nlpResource = NLPResourceManager.getNLPResource();
        return getFullPath(relativePath, nlpResource.getBasePath());
    }

    public static Double getReportsConstantsEntitiesDictProb()
    {
        try
        {
            String value = getPropertyValue("NER_DICTIONARY_CONSTANTENTITIES_PROB");
            if (value != null)
            {
                // A value that does not parse falls back to the constant default, the same as a
                // missing property.
                return Double.valueOf(value);
            }
            return DataModelConstants.NLPCONTSTANT_ENTITIES_DICT_PORB;
        }
        catch (Exception e)
        {
            return DataModelConstants.NLPCONTSTANT_ENTITIES_DICT_PORB;
        }
    }

    public static Integer getRAZEntityProcessingIterationsCount()
    {
        Integer razEntitiesProcessingIterationsCount = NLPConstants.DEFAULT_RAZ_ENTITIES_PROCESSING_ITERATIONS_COUNT;
        try
        {
            String propertyVal = getPropertyValue("RAZ_ENTITIES_PROCESSING_ITERATIONS_COUNT");
            if (propertyVal != null)
            {
                // A value that does not parse is logged, and the default count is kept.
                razEntitiesProcessingIterationsCount = Integer.parseInt(propertyVal);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured while finding the iterations count for RAZ processing", e);
        }
        return razEntitiesProcessingIterationsCount;
    }

    public static Integer getMaxRAZDetailsForNextPass()
    {
        Integer maxInputForNextPass = NLPConstants.DEFAULT_MAX_INPUT_FOR_NEXT_PASS;
        try
        {
            String propertyVal = getPropertyValue("MAX_INPUT_FOR_NEXT_PASS");
            if (propertyVal != null)
            {
                // A value that does not parse is logged, and the default limit is kept.
                maxInputForNextPass = Integer.parseInt(propertyVal);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured while finding the max input for next pass", e);
        }
        return maxInputForNextPass;
    }

    /**
     * get the token String for a given start and end index using a tokens
     * array.(existing span's value)
     *
     * @param startIndex Integer
     * @param endIndex Integer
     * @param tokens
     * @return String form of the tokens
     */
    public static String getTokenUsingStartAndEndIndex(Integer startIndex, Integer endIndex, String[] tokens)
    {
        StringBuilder stringBuilder = new StringBuilder("");
        // The end index is inclusive, unlike an opennlp Span end. For tokens
        // ["top","five","vendors"], start 0 and end 1 give "top five".
        for (int i = startIndex; i <= endIndex; i++)
        {
            stringBuilder.append(tokens[i]).append(" ");
        }
        return stringBuilder.toString().trim();
    }

    /**
     * this method gets the new span for a given span value by adding the
     * baseValue to the existing span
     *
     * @param span existing span to be modified
     * @param spanType existing span's type
     * @param baseValue
     * @return new span for the existing span
     */
    public static Span getRefinedSpan(Span span, String spanType, Integer baseValue)
    {
        // Both ends shift by the same offset. Span(1,3) with baseValue 5 becomes Span(6,8) of the
        // given type. The original span's probability is not carried over.
        return new opennlp.tools.util.Span(span.getStart() + baseValue, span.getEnd() + baseValue, spanType);
    }

    /**
     * this method gets the DBMetaDictSpan for a given tokens, from the
     * threadLocal if present there, else from the dictionary
     *
     * @param tokens
     * @param doFuzzyMatching
     * @return DBMetaDictSpan for the tokens
     */
    public DBMetaDictSpan getDBMetaDictSpan(String[] tokens, Boolean doFuzzyMatching, Boolean stemming, Long dbID, Long clusterID)
    {
        // The cache key combines the fuzzy flag, the stemming flag, the cluster id and the token
        // text. The dbID argument is used only for the lookup itself.
        String tokensStr = Arrays.toString(tokens);
        tokensStr = "fuzzymatch" + doFuzzyMatching + "stemming" + stemming + "clusterid" + clusterID + tokensStr;
        String threadLocalDBMetaDictSpanKey = NLPThreadLocalUtil.getDBMetaDictThreadLocalKey(tokensStr);
        // The key passes through NLPThreadLocalUtil. Only a value of the expected type counts as a
        // cache hit.
        Object dbMetaDictSpan = NLPThreadLocal.getAttribute(threadLocalDBMetaDictSpanKey);
        if (dbMetaDictSpan != null && dbMetaDictSpan instanceof DBMetaDictSpan)
        {
            return (DBMetaDictSpan) dbMetaDictSpan;
        }
        DBMetaDictSpan tempDBMetaDictSpan = DataModelAPI.getDictionarySpans(tokens, doFuzzyMatching, stemming, dbID, clusterID);
        NLPThreadLocal.setAttribute(threadLocalDBMetaDictSpanKey, tempDBMetaDictSpan);
        return tempDBMetaDictSpan;
    }

    /**
     * this method gets the DBDataDictSpan for a given tokens, from the
     * threadLocal if present there, else from the dictionary
     *
     * @param tokens
     * @param doFuzzyMatching
     * @return DBDataDictSpan for the tokens
     */
    public DBDataDictSpan getDBDataDictSpan(String[] tokens, Boolean doFuzzyMatching, Boolean stemming, Long dbID, Long clusterID)
    {
        String tokensStr = Arrays.toString(tokens);
        // Built the same way as the meta dictionary key, but it goes through a separate
        // data-dictionary key helper.
        tokensStr = "fuzzymatch" + doFuzzyMatching + "stemming" + stemming + "clusterid" + clusterID + tokensStr;
        String dbDataDictSpanKey = NLPThreadLocalUtil.getDBDataDictThreadLocalKey(tokensStr);
        Object dbDataDictSpan = NLPThreadLocal.getAttribute(dbDataDictSpanKey);
        if (dbDataDictSpan != null && dbDataDictSpan instanceof DBDataDictSpan)
        {
            return (DBDataDictSpan) dbDataDictSpan;
        }
        DBDataDictSpan tempDBDataDictSpan = ColumnDataAPI.getDictSpans(tokens, doFuzzyMatching, stemming, dbID, clusterID);
        NLPThreadLocal.setAttribute(dbDataDictSpanKey, tempDBDataDictSpan);
        return tempDBDataDictSpan;
    }

    /**
     * gets the user selected spans from the NLPThreadLocal
     *
     * @return Span[]
     */
    public Span[] getUserSelSpans()
    {
        // Returns an empty array, never null, when no user selection is stored or the stored value
        // has another type.
        Object selSpans = NLPThreadLocal.getAttribute("NLP_THREADLOCAL_USER_SELECTED_SPANS");
        if (selSpans != null && selSpans instanceof Span[])
        {
            return (Span[]) selSpans;
        }
        return new Span[0];
    }

    /**
     * gives an unique id
     *
     * @return uniqueID
     */
    public static Integer getUniqueID()
    {
        return NLPThreadLocalUtil.getUniqueID();
    }

    /**
     * returns a map id value as the key and QDEntityInfo as the value
     *
     * @param queryDetails
     * @return Map QDEntityInfo id value vs QDEntityInfo
     */
    public static Map<Integer, QDEntityInfo> getIdQDEntityMap(QueryDetails queryDetails)
    {
        Map<Integer, QDEntityInfo> idQDEntityMap = new HashMap<>();
        QDEntityInfo[] qdEntityInfoArr = queryDetails.getQDEntityInfo();

        // If two entities share an id, the later one replaces the earlier in the map.
        for (QDEntityInfo qdEntityInfo : qdEntityInfoArr)
        {
            Integer id = qdEntityInfo.getId();
            idQDEntityMap.put(id, qdEntityInfo);
        }
        return idQDEntityMap;
    }

    /**
     * this method removes all the spaces(tabs) both at the end and start of the
     * string and replaces with a single space
     *
     * @param orgValue given string
     * @return string without spaces(tabs)
     */
    public static String getSpaceTrimmedValue(String orgValue)
    {
        String spaceTrimmedValue = orgValue.replaceAll("(^\\h*)|(\\h*$)", " ");
        return spaceTrimmedValue.trim();
    }

    public static Double getDoubleVal(Object value)
    {
        // Only Short, Integer, Long, Double and Float are converted. Any other type, including
        // BigDecimal or String, gives null, just as a null input does.
        if (value != null)
        {
            if (value instanceof Short)
            {
                return (double) (Short) value;
            }
            else if (value instanceof Integer)
            {
                return Double.valueOf((Integer) value);
            }
            else if (value instanceof Long)
            {
                return Double.valueOf((Long) value);
            }
            else if (value instanceof Double)
            {
                return (Double) value;
            }
            else if (value instanceof Float)
            {
                return Double.valueOf((Float) value);
            }
        }
        return null;
    }

    /**
     * Returns null for a null function and true only for members of aggFunctionsSet, which holds
     * AGG_FUNCTIONS.
     */
    public static Boolean isAggFunction(Function function)
    {
        if (function != null)
        {
            if (aggFunctionsSet.contains(function))
            {
                return Boolean.TRUE;
            }
        }
        else
        {
            return null;
        }
        return Boolean.FALSE;
    }

    public static Boolean canCreateDBGraphModel()
    {
        try
        {
            String propertyVal = getPropertyValue("NLP_GRAPHMODEL_STATUS");
            if (propertyVal != null)
            {
                // Only the exact lowercase "true" enables the graph model. Errors are logged and
                // give false.
                if (propertyVal.equals("true"))
                {
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            }
            return Boolean.FALSE;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured while finding the createDBGraphModel", e);
            return Boolean.FALSE;
        }
    }

    public static NLPDMMeta getNLPDMMetaImpl()
    {
        try
        {
            String propertyVal = getPropertyValue("NLP_DM_META_CLASS");
            if (propertyVal == null)
            {
                return null;
            }
            // Instantiates the class named in the property through its public no-arg constructor.
            // A missing property gives null, and so does any load or cast failure; the failure is
            // logged.
            return (NLPDMMeta) Class.forName(propertyVal).newInstance();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured while getting the instance for NLPDMMeta", e);
            return null;
        }
    }

    public static NLPDMConnectorMeta getNLPDMConnectorMetaImpl()
    {
        try
        {
            String propertyVal = getPropertyValue("NLP_DM_CONNECTOR_META_CLASS");
            if (propertyVal == null)
            {
                return null;
            }
            return (NLPDMConnectorMeta) Class.forName(propertyVal).newInstance();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured while getting the instance for NLPDMConnectorMeta", e);
            return null;
        }
    }

    public static NLPDMData getNLPDMDataImpl()
    {
        try
        {
            String propertyVal = getPropertyValue("NLP_DM_DATA_CLASS");
            if (propertyVal == null)
            {
                return null;
            }
            return (NLPDMData) Class.forName(propertyVal).newInstance();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured while getting the instance for NLPDMData", e);
            return null;
        }
    }

    public static NLPInterpreter getNLPInterpreterImpl()
    {
        try
        {
            String propertyVal = getPropertyValue("NLP_INTERPRETER_CLASS");
            if (propertyVal == null)
            {
                return null;
            }
            return (NLPInterpreter) Class.forName(propertyVal).newInstance();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured while getting the instance for NLPInterpreter", e);
            return null;
        }
    }

    public static NLPFunction getNLPFunctionImpl()
    {
        try
        {
            String propertyVal = getPropertyValue("NLP_FUNCTION_CLASS");
            if (propertyVal == null)
            {
                return null;
            }
            return (NLPFunction) Class.forName(propertyVal).newInstance();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured while getting the instance for NLPFunction", e);
            return null;
        }
    }

    public static NLPMapper getNLPMapperImpl()
    {
        try
        {
            String propertyVal = getPropertyValue("NLP_MAPPER_CLASS");
            if (propertyVal != null)
            {
                // Unlike most of the factories here, the mapper falls back to DefaultMapperImpl
                // both when the property is missing and when loading fails, so it never returns
                // null.
                return (NLPMapper) Class.forName(propertyVal).newInstance();
            }
            return new DefaultMapperImpl();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured while getting the instance for NLPMapper", e);
            return new DefaultMapperImpl();
        }
    }

    public static NLPRanker getNLPRankerImpl()
    {
        try
        {
            String propertyVal = getPropertyValue("NLP_RANKER_CLASS");
            if (propertyVal != null)
            {
                // Falls back to DefaultNLPRanker in the same way as the mapper, and never returns
                // null.
                return (NLPRanker) Class.forName(propertyVal).newInstance();
            }
            return new DefaultNLPRanker();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured while getting the instance for NLPRanker", e);
            return new DefaultNLPRanker();
        }
    }

    public static NLPConversation getNLPConvImpl(NLPEngine nlpEngine, String nlpStr)
    {
        try
        {
            // The conversation flag is checked before the class property, so a configured class is
            // ignored while conversations are disabled.
            if (!isConversationEnabled())
            {
                return null;
            }
            String propertyVal = getPropertyValue("NLP_CONVERSATION_CLASS");
            if (propertyVal == null)
            {
                return null;
            }
            Class<?> cls = Class.forName(propertyVal);
            // The configured class must have a public constructor that takes (NLPEngine, String).
            // The engine and the query string are passed through to it.
            return (NLPConversation) cls.getConstructor(NLPEngine.class, String.class).newInstance(nlpEngine, nlpStr);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured while getting the instance for NLPConversation", e);
            return null;
        }
    }

    public static Boolean isConversationEnabled()
    {
        try
        {
            String propertyVal = getPropertyValue("NLP_IS_CONVERSATION_ENABLED");
            if (propertyVal != null)
            {
                // Only the exact lowercase "true" enables conversations.
                if (propertyVal.equals("true"))
                {
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            }
            return Boolean.FALSE;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured while finding the isConversationEnabled", e);
            return Boolean.FALSE;
        }
    }

    public static NLPDictConstant getNLPDictConstImpl()
    {
        try
        {
            String propertyVal = getPropertyValue("NLP_DICT_CONST_CLASS");
            if (propertyVal == null)
            {
                return null;
            }
            return (NLPDictConstant) Class.forName(propertyVal).newInstance();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured while getting the instance for NLP Dict Const", e);
            return null;
        }
    }

    public static NLPCache getNLPCache()
    {
        try
        {
            String propertyVal = getPropertyValue("NLP_CACHE_CLASS");
            if (propertyVal == null)
            {
                return null;
            }
            return (NLPCache) Class.forName(propertyVal).newInstance();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured while getting the instance for NLP cache", e);
            return null;
        }
    }

    public static NLPDataModelPermission getNLPDataModelPermission()
    {
        try
        {
            String propertyVal = getPropertyValue("NLP_PERMISSION_CLASS");
            if (propertyVal == null)
            {
                return null;
            }
            return (NLPDataModelPermission) Class.forName(propertyVal).newInstance();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured while getting the instance for NLP Permission", e);
            return null;
        }
    }

    public static Boolean usePartialDictionaryMatches()
    {
        String propertyVal = getPropertyValue("NLP_USE_PARTIAL_DICT_MATCHES");

        // Matched case-insensitively. A missing property means false.
        if (propertyVal != null && propertyVal.equalsIgnoreCase("true"))
        {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public static TrashHandler getNLPTrashHandler()
    {
        try
        {
            String propertyVal = getPropertyValue("NLP_TRASH_HANDLER");
            if (propertyVal == null)
            {
                return null;
            }
            return (TrashHandler) Class.forName(propertyVal).newInstance();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured while getting the instance for TrashHandler", e);
            return null;
        }
    }

    public static MergeSpansInterface getDefaultMergeSpansImplForService()
    {
        try
        {
            String propertyVal = getPropertyValue("NLP_DEFAULT_MERGE_SPAN_IMPLEMENTATION_FOR_SERVICE");
            if (propertyVal != null)
            {
                // Returns DefaultMergeSpansImpl when the property is missing and also when loading
                // fails; the failure is logged.
                return (MergeSpansInterface) Class.forName(propertyVal).newInstance();
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured while getting the instance for MergeSpansInterface", e);
        }
        return new DefaultMergeSpansImpl();
    }

    public static GraphModelInterface getGraphModel()
    {
        try
        {
            String propertyVal = getPropertyValue("NLP_GRAPHMODEL_CLASS");
            if (propertyVal == null)
            {
                return null;
            }
            // A load failure returns null without logging.
            return (GraphModelInterface) Class.forName(propertyVal).newInstance();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static String getDefaultBooleanTrueValue()
    {
        String defautltBooleanTrueValue = getPropertyValue("DEFAULT_BOOLEAN_COLUMN_TRUE_VALUE");
        if (defautltBooleanTrueValue != null)
        {
            return defautltBooleanTrueValue;
        }
        return "Yes";
    }

    public static String getDefaultBooleanFalseValue()
    {
        String defautltBooleanFalseValue = getPropertyValue("DEFAULT_BOOLEAN_COLUMN_FALSE_VALUE");
        if (defautltBooleanFalseValue != null)
        {
            return defautltBooleanFalseValue;
        }
        return "No";
    }

    public static Boolean canUseDefaultValuesForBooleanColumn()
    {
        String canUseDefaultValuesForBooleanColumn = getPropertyValue("USE_DEFAULT_VALUES_FOR_BOOLEAN");
        if (canUseDefaultValuesForBooleanColumn != null)
        {
            // Only the exact lowercase "true" enables the defaults.
            return canUseDefaultValuesForBooleanColumn.equals("true");
        }
        return Boolean.FALSE;
    }

    /**
     * Returns the data modal training file partial path and filename
     *
     * @return the relative file path
     * @throws IOException
     */
    public static String getPathToTokenClassFeatureTrainFileForDateDetectorNER() throws IOException
    {
        return getPropertyValue("DATE_DETECTOR_TOKEN_CLASS_FILE");
    }

    /**
     * Returns the data modal training file partial path and filename
     *
     * @return the relative file path
     * @throws IOException
     */
    public static String getPathToTokenClassFeatureTrainFileForNumericDetectorNER() throws IOException
    {
        return getPropertyValue("NUMERIC_DETECTOR_TOKEN_CLASS_FILE");
    }

    /**
     * Returns the data modal training file partial path and filename
     *
     * @return the relative file path
     * @throws IOException
     */
    public static String getPathToStringCriteriaTrainingDictionaryFile() throws IOException
    {
        // If the property is missing, the result starts with "null".
        return getPropertyValue("STRING_CRITERIA_TRAINING_RESOURCE_PATH") + "/training_dictionary.xml";
    }

    /**
     * Returns the data modal training file partial path and filename
     *
     * @return the relative file path
     * @throws IOException
     */
    public static String getPathToTrainingDictionaryFile() throws IOException
    {
        // Relies on getPathToResources, so the TRAINING_RESOURCE_PATH property is loaded on first
        // use.
        return getPathToResources() + "/training_dictionary.xml";
    }

    /**
     * Returns the data modal training file partial path and filename
     *
     * @return the relative file path
     * @throws IOException
     */
    public static String getPathToTrainingConfictingTagsFile() throws IOException
    {
        return getPathToResources() + "/conflicting_tags.txt";
    }
}
