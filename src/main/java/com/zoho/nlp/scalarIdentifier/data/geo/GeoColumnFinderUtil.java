/*
 * Picks and caches the geo column finder backend named by a configured type byte: 0 loads an
 * in-memory match model, and 1 loads a Lucene searcher and then calls the in-memory model drop.
 * The no-argument loadGeoModel reads the type, turns it into a property key, resolves the path and
 * the loading flag, and reloads only when the type or path differs from the stored ones.
 * getGeoColumnFinderImpl() runs that load first and then builds a finder from the stored static
 * type. The three static fields are shared across all calls, and any exception on that path is
 * logged and turned into a null result.
 */
package com.zoho.nlp.scalarIdentifier.data.geo;

import com.zoho.nlp.matchfinder.data.DataMatchFinderModel;
import com.zoho.nlp.resource.models.FileLoaderProperties;
import com.zoho.nlp.resource.models.LoaderPropertiesUtil;
import com.zoho.nlp.scalarIdentifier.ScalarIdentifierEngineUtil;
import com.zoho.nlp.scalarIdentifier.geo.advDataStructure.AdvDataStructureGeoColumnFinder;
import com.zoho.nlp.scalarIdentifier.geo.advDataStructure.model.GeoDataModelUtil;
import com.zoho.nlp.scalarIdentifier.geo.lucene.GeoDataLuceneUtil;
import com.zoho.nlp.scalarIdentifier.geo.lucene.LuceneGeoColumnFinder;

import java.io.IOException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for GeoColumnFinder
 */
public class GeoColumnFinderUtil {
    private static final Logger LOGGER = Logger.getLogger(GeoColumnFinderUtil.class.getName());

    /**
     * The last requested path and type; the type is a Byte so that null means no load has happened
     * yet.
     */
    private static String filePath = null;
    private static Byte geoColumnFinderType = null;

    /**
     * Assigned only in the type 0 branch, so after a switch to type 1 it keeps whatever it last
     * held.
     */
    private static DataMatchFinderModel dataMatchFinderModel = null;

    /**
     * Path and type are stored before the switch, so they are recorded even for an unknown type
     * that loads nothing.
     */
    public static void loadGeoModel(String filePath, byte geoColumnFinderType) {
        GeoColumnFinderUtil.filePath = filePath;
        GeoColumnFinderUtil.geoColumnFinderType = geoColumnFinderType;
        switch (geoColumnFinderType) {
            // in-memory data structure model
            case 0:
                dataMatchFinderModel = GeoDataModelUtil.loadGeoModel(filePath);
                break;

            // lucene index
            case 1:
                GeoDataLuceneUtil.loadSearcher(filePath);
                GeoDataModelUtil.dropAdvDataStructureGeoModel();
                break;

            default:
                break;
        }
    }

    /**
     * Returns the name of the property holding the model path, not the path itself; an unknown
     * type gives an empty key.
     */
    private static String getGeoModelFilePath(byte geoColumnFinderType) {
        switch (geoColumnFinderType) {
            case 0:
                return "GEO_COLUMN_FINDER_IN_MEMORY_FILE_PATH";

            case 1:
                return "GEO_COLUMN_FINDER_INDEXER_FILE_PATH";

            default:
                return "";
        }
    }

    /**
     * Type 0 wraps the cached in-memory model, so a type 0 load must come first; any type other
     * than 0 or 1 yields null.
     */
    private static GeoColumnFinderInterface getGeoColumnFinderImpl(byte geoColumnFinderType) {
        switch (geoColumnFinderType) {
            case 0:
                return new AdvDataStructureGeoColumnFinder(dataMatchFinderModel);

            case 1:
                return new LuceneGeoColumnFinder();

            default:
                return null;
        }
    }

    /**
     * Loads the Geo Single Column Model for GeoColumn Finder
     *
     * @throws IOException
     */
    public static void loadGeoModel() throws IOException {
        // Type comes first because it selects which path property is read and which loading flag
        // is checked.
        byte geoColumnFinderType = ScalarIdentifierEngineUtil.getGeoModelType();
        String pathKey   = getGeoModelFilePath(geoColumnFinderType);
        String filePath  = ScalarIdentifierEngineUtil.getPathForProperty(pathKey);
        Boolean isLoadEnabled = LoaderPropertiesUtil
                .                 isModelLoadingEnabled(LoaderPropertiesUtil.getLoadingPropertyKey(pathKey));

        FileLoaderProperties properties = new FileLoaderProperties(
                filePath, isLoadEnabled);

        // A reload happens when either the type or the path differs from the last load. The
        // path is compared by value.
        if (properties.isLoadingEnabled()) {
            // The null checks make the first enabled call always load; when loading is disabled
            // nothing is stored, so the next enabled call still compares against the previous
            // values.
            if ((GeoColumnFinderUtil.geoColumnFinderType == null
                    || GeoColumnFinderUtil.geoColumnFinderType != geoColumnFinderType)
                    || (GeoColumnFinderUtil.filePath == null
                    || !Objects.equals(GeoColumnFinderUtil.filePath, filePath))) {
                loadGeoModel(filePath, geoColumnFinderType);
            }
        }
    }

    public static GeoColumnFinderInterface getGeoColumnFinderImpl() {
        try {
            loadGeoModel();
            // Uses the stored type rather than the one just read, so with loading disabled before
            // any load the stored type is null, unboxing it throws, and the catch returns null.
            return getGeoColumnFinderImpl(geoColumnFinderType);
        }
        catch (Exception e) {
            LOGGER.log(
                    Level.SEVERE,
                    "Exception occurred while loading geocolumnfinder",
                    e
            );
        }

        return null;
    }
}
