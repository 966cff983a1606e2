/*
 * Implements the cache-facing transferer for clustered caching. transfer sends writes, HEADs and
 * some counts straight to the local transferer and hands other GETs to the subclass's
 * handleFetchOrPopulate. Static helpers build cache keys (SHA5), the identifier and data resource
 * sets that describe a request, and root identifiers taken from the URI or from messages. A
 * JVM-wide set of interned SHA strings coordinates population: checkAndLockURI claims a key,
 * performOptimisticLocking lets other callers wait on the same interned string, and unLockURI
 * releases the key and wakes them. Exclusion settings, the enabled flag and audit counters are
 * static and shared by every instance.
 */
package com.zoho.resource.cluster;

import com.google.protobuf.Message;
import com.zoho.resource.Criteria;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.RepresentationProto;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;
import com.zoho.resource.internal.StorageTransferer;
import com.zoho.resource.redis.RedisStats;
import com.zoho.resource.util.RESTConstants;
import com.zoho.resource.util.RESTUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Subclasses supply handleFetchOrPopulate. The lock set, exclusion settings and enabled flag are
 * static, so every subclass instance in the JVM shares them.
 */
@SuppressWarnings("unchecked")
public abstract class AbstractClusterTransferer implements Transferer.CacheTransferer {

    /**
     * Header and key names shared with subclasses; no code in this class reads them.
     */
    protected static final String ID_HEADER = "ZRCID";
    protected static final String DATA_HEADER = "ZRCDT";
    protected static final String COUNT_HEADER = "ZRCCT";
    protected static final String SHA_RUN_KEY = "SHA_KEY";

    /**
     * Resource names whose requests are treated as excluded by isExcludedResource.
     * setExcludedResources replaces this reference rather than copying the list.
     */
    private static ArrayList<String> excludedResources = new ArrayList<>();
    /**
     * Regular expression that root identifiers must match in full to count as excluded. It stays
     * null until setExcludedResourceSpacesPattern is called.
     */
    private static String excludedResourceSpacesPattern;

    /**
     * SHA keys currently claimed for population across the JVM. The entries are interned strings,
     * so the same objects also serve as wait/notify monitors.
     */
    private static ConcurrentSkipListSet<String> shaLockList = new ConcurrentSkipListSet<>();

    private static final Logger LOGGER = Logger.getLogger(AbstractClusterTransferer.class.getName());

    /**
     * Written only through setStatus and read only through isEnabled; no other code in this class
     * consults it.
     */
    private static boolean isEnabled = false;

    /**
     * transfer calls this for GET requests that are not routed to the local transferer; the
     * subclass decides how the cache answers them.
     */
    public abstract RESTRepresentation handleFetchOrPopulate(URI uri, Message representation) throws ResourceException;

    /**
     * A resource type with a custom cache handler is delegated entirely to that handler. Otherwise
     * HEAD, PUT, POST and DELETE always go to the local transferer, and GET goes to
     * handleFetchOrPopulate unless it is a count with no usable root identifiers. Any exception
     * becomes a 500 representation marked as hit from DB, and StorageTransferer.handleException
     * then works on its builder. A method outside these five leaves the result null.
     */
    @Override
    public RESTRepresentation transfer(URI uri, Transferer.Method httpMethod, Message representation) throws ResourceException {
        RESTRepresentation output = null;
        try {
            RESTProperties rp = uri.getRESTProperties();
            if (rp.hasCustomCacheHandler(uri.getResourceType())) {
                output = rp.getCustomCacheHandler(uri.getResourceType()).transfer(uri, httpMethod, representation);
            } else {
                switch (httpMethod) {
                    case HEAD:
                        output = rp.getLocalTransferer().transfer(uri, httpMethod, representation);
                        break;
                    case GET:
                        List<String> rootIdentifiers = rp.getIdentifiersUsingUri(uri);
                        // A count with no root identifier derivable from the URI is answered by
                        // the local transferer. isCountBlackListed returns false, so only the
                        // identifier check decides.
                        if (uri.isCount() && (rootIdentifiers == null || rootIdentifiers.isEmpty() || isCountBlackListed())) { // count goes to DB
                            output = uri.getRESTProperties().getLocalTransferer().transfer(uri, httpMethod, representation);
                            break;
                        }
                        output = handleFetchOrPopulate(uri, representation);
                        break;
                    case PUT:
                    case POST:
                    case DELETE:
                        output = uri.getRESTProperties().getLocalTransferer().transfer(uri, httpMethod, representation);
                        break;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
            output = new RESTRepresentation(
                    RepresentationProto.PBRepresentation.newBuilder().setResourceType(uri.getResourceType()).setHitFrom("DB").setHttpResponseCode(500));
            StorageTransferer.handleException(uri, representation, output.getPbrBuilder(), e);
        }
        return output;
    }

    /**
     * Returns true when the caller may populate this key. That is always the case when locking is
     * off; otherwise it happens only when no one holds the key, and the key is then added.
     * Interning makes equal SHA strings one object, so the synchronized block serializes the
     * check-and-add per key and uses the same monitor that waiters use.
     */
    public boolean checkAndLockURI(URI uri, String uriSha) {
        String internedUri = uriSha.intern();
        if (!uri.getRESTProperties().isRedisLockOn()) {
            return true;
        }
        synchronized (internedUri) {
            if (shaLockList.contains(internedUri)) {
                return false;
            }
            shaLockList.add(internedUri);
            return true;
        }
    }

    /**
     * Removes the claim and wakes every thread waiting on the same interned string in
     * performOptimisticLocking, so those threads re-read before their timeout ends. A SHA that is
     * not in the set is left alone, and no thread is notified.
     */
    public void unLockURI(String sha) {
        if (shaLockList.contains(sha)) {
            synchronized (sha.intern()) {
                shaLockList.remove(sha);
                sha.intern().notifyAll();
            }
        }
    }

    /**
     * Follows parent links in the resource metadata up to the topmost ancestor and returns that
     * ancestor's identifier. For a chain A to B to C it returns C's identifier; a resource with no
     * parent returns its own.
     */
    protected static String getParentResourceName(URI uri) {
        ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(uri.getResourceType());
        String parent = rmd.getIdentifier();
        while (rmd.hasParentResourceName()) {
            rmd = ResourceMetaDataUtil.getInstance(rmd.getParentResourceName());
            parent = rmd.getIdentifier();
        }
        return parent;
    }

    /**
     * Hashes the URL-decoded URI string with SHA-256, so percent-encoded and plain spellings of
     * the same value give one key, then adds a version suffix. Returns null if decoding or hashing
     * throws.
     */
    @SuppressWarnings("deprecation")
    public static String SHA5(URI uri, String agentVersion) {
        String sha;
        try {
            sha = DigestUtils.sha256Hex(URLDecoder.decode(uri.toURIString(true, true), "UTF-8")).intern();
            sha = getVersionedSha(sha, uri.getRESTProperties(), agentVersion);
            return sha;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "SHA CALCULATION ISSUE", e);
        }
        return null;
    }

    /**
     * Whenever properties exist, their key version decides and agentVersion is ignored; an empty
     * key version leaves the SHA unchanged. agentVersion is used only when the properties are
     * null. Example: sha abc with key version 3 becomes abc_3, and with null properties and
     * agentVersion 7 it becomes abc_7.
     */
    private static String getVersionedSha(String sha, RESTProperties rp, String agentVersion) {
        if (rp != null) {
            String version = rp.getRedisKeyVersion();
            if (version != null && version.length() > 0) {
                sha = sha + "_" + version;
            }
        } else if (agentVersion != null && !agentVersion.isEmpty()) {
            sha = sha + "_" + agentVersion;
        }
        return sha;
    }

    /**
     * Collects one root identifier per message. A given list is mutated and returned; a null list
     * is created once at least one message exists, and null comes back when both the list and
     * messages are null. A message with no root identifier falls back to the field named by the
     * topmost parent's identifier, and if that also fails, null is added. Duplicates are skipped
     * through a linear contains check.
     */
    public static List<String> getRootIdentifiersUsingMessages(List<String> rootIdentifiers, List<Message> messages, URI uri) {

        if (messages != null) {
            for (Message message : messages) {
                String parentIdentifier = RESTUtil.getRootIdentifier(message);
                if (parentIdentifier == null && uri != null) {
                    String id = getParentResourceName(uri);
                    if (id != null) {
                        Object pIDValue = RESTUtil.getField(message, id);
                        if (pIDValue != null) {
                            // Concatenation turns a field value of any type into its string form.
                            parentIdentifier = "" + pIDValue;
                        }
                    }
                }
                if (rootIdentifiers == null) {
                    rootIdentifiers = new ArrayList<>();
                }
                if (!rootIdentifiers.contains(parentIdentifier)) {
                    rootIdentifiers.add(parentIdentifier);
                }
            }
        }

        return rootIdentifiers;
    }

    /**
     * Identifier keys of the URI minus the requested resource type and the root resource. Example:
     * identifiers {org, user, email} with root org and type email give {user}.
     */
    public static TreeSet<String> getIDResourcesSet(URI uri) {
        TreeSet<String> idSet = new TreeSet<>();
        idSet.addAll(uri.getIdentifiers().keySet());
        idSet.remove(uri.getResourceType());
        idSet.remove(uri.getRootResource());
        return idSet;
    }

    /**
     * Builds the sorted set of resources whose data the request reads, and mutates idSet as a side
     * effect. Example: resources [user, email], sub-resources [phone] and idSet {user} give
     * {email, phone}. With criteria, the criteria's resource names and user also join the data set
     * and idSet becomes empty; order-by does the same with its own resource.
     */
    public static TreeSet<String> getDataResourcesSet(URI uri, TreeSet<String> idSet) {
        TreeSet<String> dataSet = new TreeSet<String>();
        if (uri.getResources() != null) {
            dataSet.addAll(uri.getResources());
        }
        if (uri.getSubResources() != null) {
            dataSet.addAll(uri.getSubResources());
        }
        dataSet.removeAll(idSet);
        if (uri.getQueryString().hasCriteria()) { // for finds, identifiers move into the data set
            dataSet.addAll(uri.getQueryString().getCriteria().getAllResourceNames());
            dataSet.addAll(idSet);
            idSet.clear();
        }
        if (uri.getQueryString().hasOrderBy()) {

            String orderBy = uri.getQueryString().getOrderByResourceName();
            if (orderBy != null) {
                dataSet.add(orderBy);
            }
            // If criteria were present, idSet is already empty here and this add does nothing;
            // without criteria it moves the ids into the data set.
            dataSet.addAll(idSet);
            idSet.clear();
        }
        dataSet.remove(uri.getRootResource()); // root resource is never part of the data set
        return dataSet;
    }

    /**
     * Starts from the identifiers derived from the URI and adds the root identifier of each
     * modified message, skipping ones already present.
     */
    public static List<String> getAllRootIdentifiers(URI uri) {
        List<String> rootIdentifiersUsingUri = uri.getRESTProperties().getIdentifiersUsingUri(uri);
        rootIdentifiersUsingUri = getRootIdentifiersUsingMessages(rootIdentifiersUsingUri, uri.getAllModifiedMessages(), uri);
        return rootIdentifiersUsingUri;
    }

    /**
     * The output's messages are consulted only when the URI yields no identifiers, so a list
     * derived from the URI is returned untouched.
     */
    public static List<String> getAllRootIdentifiersFromRepresentation(URI uri, RESTRepresentation output) {
        List<String> rootIdentifiersUsingUri = uri.getRESTProperties().getIdentifiersUsingUri(uri);
        if (rootIdentifiersUsingUri == null || rootIdentifiersUsingUri.isEmpty()) {
            List<Message> messages = output.getMessages();
            rootIdentifiersUsingUri = getRootIdentifiersUsingMessages(rootIdentifiersUsingUri, messages, uri);
        }
        return rootIdentifiersUsingUri;
    }

    public static ArrayList<String> getExcludedResources() {
        return excludedResources;
    }

    /**
     * Null is replaced by an empty list so isExcludedResource can always call contains. A non-null
     * list is stored as is, so later changes by the caller show through.
     */
    public static void setExcludedResources(ArrayList<String> excludedResources) {
        if (excludedResources != null) {
            AbstractClusterTransferer.excludedResources = excludedResources;
        } else {
            AbstractClusterTransferer.excludedResources = new ArrayList<>();
        }
    }

    /**
     * True if a root identifier from the output's messages or the URI's root identifier fully
     * matches the space pattern, if any resource of the URI is on the excluded list, or if the
     * URI's properties exclude it. Any exception, for example from matching against a pattern that
     * was never set, is logged and counts as excluded.
     */
    public static boolean isExcludedResource(URI uri, RESTRepresentation output) {
        try {

            if (output != null) {
                List<String> rootIdentifiers = new ArrayList<>();
                rootIdentifiers = getRootIdentifiersUsingMessages(rootIdentifiers, output.getMessages(), uri);
                for (String identifiers : rootIdentifiers) {
                    if (identifiers.matches(excludedResourceSpacesPattern)) {
                        return true;
                    }
                }
            }

            String rootId = uri.getRootResource() != null ? uri.getIdentifier(uri.getRootResource()) : null;

            if (rootId != null && rootId.matches(getExcludedResourceSpacesPattern())) {
                return true;
            }

            for (String resource : uri.getAllResources()) {
                if (getExcludedResources().contains(resource)) {
                    return true;
                }
            }
            if (uri.getRESTProperties() != null) {
                return uri.getRESTProperties().isExcludedFromRedis(uri);
            }

            return false;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception during agent exclusion check", e);
            return true; // treat as excluded on error
        }
    }

    public static String getExcludedResourceSpacesPattern() {
        return excludedResourceSpacesPattern;
    }

    public static void setExcludedResourceSpacesPattern(String excludedResourceSpaces) {
        AbstractClusterTransferer.excludedResourceSpacesPattern = excludedResourceSpaces;
    }

    /**
     * For GET only, re-runs the request through the global transferer with the ignore-cache header
     * set to true. It returns that fresh result unless the system property redis.output.db is set
     * to something other than true. Non-GET methods and any exception return cacheResult.
     */
    public RESTRepresentation verifyMemCacheResult(URI uri, Transferer.Method method, Message representation, RESTRepresentation cacheResult,
            String memcacheKey) {
        String exValue = uri.getHeader(RESTConstants.HTTPHeader.IGNORE_REDISCACHE);
        try {
            if (method != Transferer.Method.GET) {
                return cacheResult;
            }
            // addHeader changes the caller's URI, which is why the finally block puts the earlier
            // value back.
            RESTRepresentation output = URI.getTransferer().transfer(uri.addHeader(RESTConstants.HTTPHeader.IGNORE_REDISCACHE, "true"), method, representation);

            if (!"true".equals(System.getProperty("redis.output.db", "true"))) {
                return cacheResult;
            }

            return output;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Redis vs Memcache comparision : error", ex);
        } finally {
            // Runs on early return and on failure alike, so the URI keeps its earlier header value
            // afterwards; that value may be null.
            uri.addHeader(RESTConstants.HTTPHeader.IGNORE_REDISCACHE, exValue);
        }
        return cacheResult;
    }

    /**
     * Reads the cache first. On a miss with locking on, it tries to claim the SHA. A caller that
     * loses the claim waits on the interned SHA for up to getSleepTime milliseconds or until
     * unLockURI notifies, then reads once more and records a lock hit or miss. Returns null both
     * when this caller won the claim and when locking is off. A sleep time of zero makes wait
     * block until notified, and exceptions are logged with the result so far returned.
     */
    protected RESTRepresentation performOptimisticLocking(URI uri, String sha, Message representation) {
        boolean canPopulateCache = true;
        RESTRepresentation output = null;
        try {
            output = doGET(uri, representation);
            if (output == null && uri.getRESTProperties().isRedisLockOn()) {
                canPopulateCache = checkAndLockURI(uri, sha);
                if (!canPopulateCache) {
                    try {
                        String internedUriSha = sha.intern();
                        synchronized (internedUriSha) {
                            internedUriSha.wait(getSleepTime(uri));
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "Error in timed waiting ", e);
                    }
                    output = doGET(uri, representation);
                    if (output != null) {
                        RedisStats.accountsStats("Accounts_IAM3calls", null, "REDIS_LOCK_HIT");
                    } else {
                        RedisStats.accountsStats("Accounts_IAM3calls", null, "REDIS_LOCK_MISS");
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Problem in locking and populating cache", e);
        }
        return output;
    }

    /**
     * Counts a hit globally, then in a counter set named by day of month, so day 7 of every month
     * shares one set. There it bumps HIT_ plus the resource type and one of HIT_COUNT, HIT_CRIT or
     * HIT_NORMAL. It also records one hit per criterion comparator, or CRITERIA@NO when there is
     * no criteria map. A runtime flag per resource type logs the URI with an attached
     * ResourceException, so the log carries a stack trace.
     */
    protected void auditHit(URI uri) {
        RedisStats.accountsStats("Accounts_IAM3calls", null, "HIT");
        if (uri != null) {
            try {
                // Count takes precedence over criteria, so a count request with criteria still
                // bumps HIT_COUNT.
                RedisStats.getInstance("IAM3CACHE_" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).increment("HIT_" + uri.getResourceType()).increment(uri.isCount() ? "HIT_COUNT" : uri.hasQueryString() && uri.getQueryString().hasCriteriaMap() ? "HIT_CRIT" : "HIT_NORMAL");
                if (uri.hasQueryString() && uri.getQueryString().getCriteriaMap() != null) {
                    for (Criteria crit : uri.getQueryString().getCriteriaMap().values()) {
                        RedisStats.accountsStats("Accounts_IAM3calls", "CRITERIA@" + crit.getComparator().name(), "HIT");
                    }
                } else {
                    RedisStats.accountsStats("Accounts_IAM3calls", "CRITERIA@NO", "HIT");
                }

                if ((boolean) uri.getRESTProperties().getRuntimeConfig("show.hit.trace." + uri.getResourceType(), false)) {
                    LOGGER.log(Level.WARNING, "cache hit for " + uri.toURIString(true, true), new ResourceException(ResourceException.ResourceErrorCode.Z105));
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "error in audit", e);
            }
        }
    }

    /**
     * Counterpart of auditHit, using MISS counters and the show.miss.trace flag. Audit failures
     * are logged and never reach the caller.
     */
    protected void auditMiss(URI uri) {
        RedisStats.accountsStats("Accounts_IAM3calls", null, "MISS");
        if (uri != null) {
            try {
                RedisStats.getInstance("IAM3CACHE_" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).increment("MISS_" + uri.getResourceType()).increment(uri.isCount() ? "MISS_COUNT" : uri.hasQueryString() && uri.getQueryString().hasCriteriaMap() ? "MISS_CRIT" : "MISS_NORMAL");
                if (uri.hasQueryString() && uri.getQueryString().getCriteriaMap() != null) {
                    for (Criteria crit : uri.getQueryString().getCriteriaMap().values()) {
                        RedisStats.accountsStats("Accounts_IAM3calls", "CRITERIA@" + crit.getComparator().name(), "MISS");
                    }
                } else {
                    RedisStats.accountsStats("Accounts_IAM3calls", "CRITERIA@NO", "MISS");
                }

                if ((boolean) uri.getRESTProperties().getRuntimeConfig("show.miss.trace." + uri.getResourceType(), false)) {
                    LOGGER.log(Level.WARNING, "cache miss for " + uri.toURIString(true, true), new ResourceException(ResourceException.ResourceErrorCode.Z105));
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "error in audit", e);
            }
        }
    }

    /**
     * Only 200, 404 and 400 qualify. Other codes, such as the 500 from transfer's error path,
     * return false.
     */
    public boolean isCacheable(int responseCode) {
        return (responseCode == 200 || responseCode == 404 || responseCode == 400);
    }

    /**
     * True when the URI is flagged as root-id changed or when the requested resource is itself the
     * root resource, compared ignoring case.
     */
    public static boolean isRootIdChanged(URI uri) {
        if (uri.isrootIdentifierChanged() || uri.getRootResource().equalsIgnoreCase(uri.getResourceType())) {
            return true;
        }
        return false;
    }

    /**
     * Always false, so count routing in transfer depends only on the root identifiers.
     */
    public static boolean isCountBlackListed() {
        return false;
    }

    /**
     * Builds a 200 representation that carries only the total count. START_TIME is read as epoch
     * milliseconds and the elapsed time is cast to int, so a header of 1000 with a clock of 1250
     * gives 250. A non-numeric header throws NumberFormatException to the caller.
     */
    public static RESTRepresentation buildCountRepresentation(URI uri, long count, String hitFrom) {
        RESTRepresentation output = null;
        RepresentationProto.PBRepresentation.Builder builder = RepresentationProto.PBRepresentation.newBuilder();
        builder.setHitFrom(hitFrom);
        builder.setTotalCount(count);
        builder.setHttpResponseCode(200);
        builder.setResourceType(uri.getResourceType());
        String header = uri.getHeader(RESTConstants.HTTPHeader.START_TIME);
        if (header != null) {
            int timeTaken = (int) (System.currentTimeMillis() - (Long.parseLong(header)));
            builder.setTimeTaken(timeTaken);
        }
        output = new RESTRepresentation(builder.build());
        return output;
    }

    /**
     * Parses the cached protobuf bytes, overrides hitFrom and time taken, and attaches the parsed
     * messages to the output. Unlike buildCountRepresentation, it catches any failure, including a
     * bad START_TIME, logs it and returns null.
     */
    public static RESTRepresentation buildDataRepresentation(URI uri, byte[] cachedPbr, String hitFrom) {
        RESTRepresentation output = null;
        try {
            RepresentationProto.PBRepresentation.Builder tpbr = RepresentationProto.PBRepresentation.parseFrom(cachedPbr).toBuilder();
            tpbr.setHitFrom(hitFrom);
            // time taken
            String header = uri.getHeader(RESTConstants.HTTPHeader.START_TIME);
            if (header != null) {
                int timeTaken = (int) (System.currentTimeMillis() - (Long.parseLong(header)));
                tpbr.setTimeTaken(timeTaken);
            }
            output = new RESTRepresentation(tpbr.build());
            List<Message> messagesAsList = URI.getMessagesAsList(output.getPbr());
            if (messagesAsList != null) {
                output.addAllMessages(messagesAsList);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "exception in parsing cached pbr for :: " + uri.toURIString(true, true), e);
        }
        return output;
    }

    /**
     * Milliseconds handed to Object.wait in performOptimisticLocking.
     */
    public static long getSleepTime(URI uri) {
        return uri.getRESTProperties().getSleepTime();
    }

    public static void setStatus(boolean status) {
        isEnabled = status;
    }

    public static boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Adds parents from each resource's multi-parent list. Parents of data resources go to the
     * data set when the query has order-by or criteria, and to the id set otherwise; parents of id
     * resources always go to the id set.
     */
    private static void computeMultiRootResources(URI uri, TreeSet<String> idSet, TreeSet<String> dataSet) {
        RESTProperties rp = uri.getRESTProperties();
        int idCnt = idSet.size();
        int dataCnt = dataSet.size();
        // Iterates over snapshots, because adding to a TreeSet while iterating it would throw
        // ConcurrentModificationException; parents added here are not expanded again.
        TreeSet<String> dSet = new TreeSet<>(dataSet);
        TreeSet<String> iSet = new TreeSet<>(idSet);
        for (String rName : dSet) {
            TreeSet<String> parentList = rp.getMultiParentResourceList(rName);

            if (parentList != null) {
                for (String parentName : parentList) {
                    if (uri.hasQueryString() && (uri.getQueryString().hasOrderBy() || uri.getQueryString().hasCriteria())) {
                        dataSet.add(parentName);
                    } else {
                        idSet.add(parentName);
                    }
                }
            }
        }
        for (String rName : iSet) {
            TreeSet<String> parentList = rp.getMultiParentResourceList(rName);
            if (parentList != null) {
                for (String parentName : parentList) {
                    idSet.add(parentName);
                }
            }
        }

        // Logs only when a set grew and the resource type fully matches the runtime pattern. The
        // default $a needs a character after the end of input, so it matches nothing.
        if ((idCnt != idSet.size()) || (dataCnt != dataSet.size())) {
            if (uri.getResourceType().matches((String) rp.getRuntimeConfig("multiparent.debug", "$a"))) {

                LOGGER.log(Level.WARNING, "Multi ROOT - Changes have been made !!!!!!" + uri.toURIString(true, true) + " :: new DataSet " + dataSet + " new IDSet " + idSet);
            }
        }
    }

    /**
     * Examines only the first Location response header. It builds a URI from that header and sets
     * the root-id-change flag when the new root identifier equals the current one, ignoring case.
     */
    private static void inspectRootIdChange(URI uri, RESTRepresentation output) {
        for (RepresentationProto.PBRepresentation.ResponseHeader respHeader : output.getPBROrBuilder().getResponseHeaderList()) {
            if (respHeader.getHeaderName().equals("Location")) {
                URI newuri = URI.getInstance(uri.getRESTContext(), respHeader.getHeaderValue());
                if (newuri.getIdentifier(newuri.getRootResource()).equalsIgnoreCase(uri.getIdentifier(uri.getRootResource()))) {
                    uri.setRootIdChange(true);
                }
                break;
            }
        }
    }
}
