/*
 * Converts data-model objects to and from URL-safe Base64 strings of Java serialization, and
 * builds key and member pairs that say where each object is cached. Data-model, cluster and
 * suggested-query entries of one database share one key built from a fixed prefix and the database
 * ID; the member then picks the entry. Enum data uses a separate key. Conversion failures are
 * logged and turned into null, so callers must treat null as a cache miss.
 */
package com.zoho.nlp.cache;

import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.meta.NLPCluster;
import com.zoho.nlp.datamodel.meta.NLPDataBase;
import com.zoho.nlp.querysuggestion.SuggestedQueryWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

public class NLPDMCacheUtil {

    private static final Logger LOGGER = Logger.getLogger(NLPDMCacheUtil.class.getName());

    /**
     * Fragments joined into keys and members; DATAMODEL_KEY serves both inside the key and as the
     * member for the whole database.
     */
    private static final String NLP_REDIS_KEY = "RAZ";
    private static final String DATAMODEL_KEY = "DM";
    private static final String GENERATED_QUERIES = "GQ";
    private static final String OWNERORADMIN_KEY = "OWNER_OR_ADMIN";
    private static final String ENUMDATA_KEY = "ENUM";

    /**
     * Returns null when decoding fails or the stored object is another type, so reading the wrong
     * member gives a miss rather than a ClassCastException.
     */
    public NLPDataBase getCachedNLPDataBase(String cachedInfo) {
        Object obj = base64StringToObject(cachedInfo);
        if (obj != null && obj instanceof NLPDataBase) {
            return (NLPDataBase) obj;
        }
        return null;
    }

    public NLPCluster getCachedNLPCluster(String cachedInfo) {
        Object obj = base64StringToObject(cachedInfo);
        if (obj != null && obj instanceof NLPCluster) {
            return (NLPCluster) obj;
        }
        return null;
    }

    public String nlpDataBaseToString(NLPDataBase nlpDataBase) {
        return objectToBase64String(nlpDataBase);
    }

    public String nlpClusterToString(NLPCluster nlpCluster) {
        return objectToBase64String(nlpCluster);
    }

    public SuggestedQueryWrapper getCachedSuggestedQueryWrapper(String cachedInfo) {
        Object obj = base64StringToObject(cachedInfo);
        if (obj != null && obj instanceof SuggestedQueryWrapper) {
            return (SuggestedQueryWrapper) obj;
        }
        return null;
    }

    public String suggesedQueryWrapperToString(SuggestedQueryWrapper suggestedQueryWrapper) {
        return objectToBase64String(suggestedQueryWrapper);
    }

    /**
     * Serializes into memory and closes the stream in finally before toByteArray, so all buffered
     * bytes are present; any failure, such as a non-serializable field, is logged and null
     * returned. The URL-safe encoding drops padding and uses - and _ instead of + and /.
     */
    public static String objectToBase64String(Object obj) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);

            try {
                oos.writeObject(obj);
            } finally {
                oos.close();
            }

            return Base64.encodeBase64URLSafeString(baos.toByteArray());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Could not convert object to Byte Array ", e);
            return null;
        }

    }

    public static Object base64StringToObject(String str) {
        // decodeBase64 accepts the URL-safe alphabet, so strings from objectToBase64String decode
        // here; any stream or class-loading error yields null.
        byte[] data = Base64.decodeBase64(str);
        Object obj = null;
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
            try {
                obj = ois.readObject();
            } finally {
                ois.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Could not convert the object from byte array ", e);
            return null;
        }
        return obj;
    }

    public static Pair<String, String> getRAZNLPDataBaseCacheKey(Long dbID) {
        // Example: dbID 42 gives key RAZ_DM42 and member DM.
        String key = NLP_REDIS_KEY + "_" + DATAMODEL_KEY + dbID;
        String member = DATAMODEL_KEY;
        return new Pair<String, String>(key, member);
    }

    public static Pair getRAZNLPCusterCacheKey(Long dbID, Long clusterID) {
        String key = NLP_REDIS_KEY + "_" + DATAMODEL_KEY + dbID;
        // Cluster 7 of database 42 gives member 7 under key RAZ_DM42; clusterID must be non-null
        // because toString is called on it.
        String member = clusterID.toString();
        return new Pair<String, String>(key, member);
    }

    public static Pair<String, String> getRAZSuggestedQueriesCacheKey(Long dbID, Boolean isAllViewAccessible) {
        String key = NLP_REDIS_KEY + "_" + DATAMODEL_KEY + dbID;
        String member = GENERATED_QUERIES;
        // A null flag counts as false. Owners or admins share member GQ_OWNER_OR_ADMIN, while
        // others get GQ_ followed by the value from DataModelUtil.getUserZUID(), so each
        // restricted user has a separate cached list.
        if (isAllViewAccessible != null && isAllViewAccessible) {
            member = member + "_" + OWNERORADMIN_KEY;
        } else {
            member = member + "_" + DataModelUtil.getUserZUID();
        }
        return new Pair<String, String>(key, member);
    }

    public static Pair<String, String> getRAZSuggestedQueriesCacheKey(Long dbID, Long clusterID, Boolean isAllViewAccessible) {
        String key = NLP_REDIS_KEY + "_" + DATAMODEL_KEY + dbID;
        // Cluster 7 gives member GQ7_OWNER_OR_ADMIN or GQ7_ plus the user ZUID, with no separator
        // between GQ and the cluster ID.
        String member = GENERATED_QUERIES + clusterID.toString();
        if (isAllViewAccessible != null && isAllViewAccessible) {
            member = member + "_" + OWNERORADMIN_KEY;
        } else {
            member = member + "_" + DataModelUtil.getUserZUID();
        }
        return new Pair<String, String>(key, member);
    }

    public static Pair<String, String> getRAZEnumDataCacheKey(Long dbID){
        // Database 42 gives key RAZ_ENUM42, apart from the data-model key, with member DM for the
        // whole database.
        String key = NLP_REDIS_KEY + "_" + ENUMDATA_KEY + dbID;
        String member = DATAMODEL_KEY;
        return new Pair<String, String>(key,member);
    }

    public static Pair<String, String> getRAZEnumDataCacheKey(Long dbID, Long clusterID){
        String key = NLP_REDIS_KEY + "_" + ENUMDATA_KEY + dbID;
        // Member is the cluster ID string, so clusterID must be non-null.
        String member = clusterID.toString();
        return new Pair<String, String>(key,member);
    }
}
