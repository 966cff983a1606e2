/*
 * Routes a REST request for a URI to the right storage backend and returns its representation,
 * which may be a custom resource handler, a Redis cluster, memcache or local storage. transfer
 * first rejects collection GETs that the properties disallow, applies handler and write checks,
 * and serves repeated instance GETs from a per-thread cache. It then canonicalizes the URI, runs
 * access control once per outermost write, dispatches, and verifies that the result's resource
 * type matches the URI. Failures are turned into error representations by handleException, which
 * uses getException, getCause, setErrorCode and getColumns to find a status, error code and the
 * offending columns. Every write clears the per-thread cache, so a later GET on the same thread
 * does not reuse a stale entry.
 */
package com.zoho.resource.internal;

import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccessException;
import com.zoho.logs.logclient.Tracker;
import com.google.protobuf.Message;
import com.zoho.resource.AccessController;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.RepresentationProto.PBRepresentation;
import com.zoho.resource.RepresentationProto.PBRepresentationOrBuilder;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceException.ResourceErrorCode;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto.ResourceMetaData;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;
import com.zoho.resource.redis.RedisStats;
import com.zoho.resource.tarantool.TarantoolRedisDataChecker;
import com.zoho.resource.util.RESTConstants;
import com.zoho.resource.util.ThreadLocalObjects;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Local Storage Transferer get the data from Storage and return to the caller.
 */
public class StorageTransferer implements Transferer
{
	private static final Logger   LOGGER               = Logger.getLogger( StorageTransferer.class.getName() );
	/**
	 * Key under which each thread keeps its map from canonical instance URI string to cached GET
	 * representation.
	 */
	private static final String   REST_THREAD_LOCAL_STORE    = "REST_THREAD_LOCAL_STORE";
    /**
     * Process-wide switch that turns the per-thread representation cache on or off for all threads
     * at once; it starts off.
     */
    private static boolean enableRESTThreadLocalStorage = false;
    /**
     * Thread-local key; when its value is "true", transfer skips the access controller for writes,
     * so nested writes made inside an outer write are checked only once.
     */
    public static final String IGNORE_RAC    = "ignore_rac";
    
    /**
     * @see com.zoho.resource.Transferer#transfer(URI, Method, Message)
     */
    @Override
    public RESTRepresentation transfer(URI uri, Method httpMethod, Message representation) throws ResourceException
    {
        // The whole flow is wrapped so that any exception becomes an error representation stored
        // on the URI; only ResourceExceptions other than A102 reach the caller.
        try
        {
            String uriStr = null;
            if(Tracker.enableTracing)
            {
                // uriStr is built only when tracing is on; otherwise it stays null and the closing
                // trace call receives null.
                uriStr = uri.toURIString( true, false )+"?"+uri.getQueryString().asReadable();
                Tracker.traceTime( "URI : ",uriStr);
            }

            long startTime = System.currentTimeMillis();
            URI uncanonicalizedURI = uri;
            LOGGER.log(Level.FINER, "To Local Transferer. URI : {0}", uri);
            ResourceMetaData rmd = ResourceMetaDataUtil.getInstance( uri.getResourceType() );
            RESTProperties rp = uri.getRESTProperties().initRESTHandler();
            RESTRepresentation output = null;
            // A GET on a collection (no instance) of a top-level resource that has an identifier,
            // with no criteria and no join, is answered with 405 unless the properties allow such
            // GETs. This path skips timing, type verification and caching, and goes straight to
            // logging.
            if(httpMethod == Method.GET && !uri.isInstance() && !rmd.hasParentResourceName() && rmd.hasIdentifier() && !uri.getQueryString().hasCriteria() && !uri.getType().isJoin() && !(rp.isAllowedForGETs(uri.getResourceType())))
            {
                PBRepresentation.Builder pbrB = PBRepresentation.newBuilder().setResourceType(uri.getResourceType());
                LOGGER.log(Level.INFO,"GETS_NOT_ALLOWED for the URI {0}" , uri);
                pbrB.setHttpResponseCode(405);
                output = new RESTRepresentation(pbrB);
            }
            else
            {
                // The handler veto (R106) is checked before the write permission check (R105), and
                // both run before the thread-local cache lookup, so a cached result is never
                // returned to a caller who would be refused.
                if(rp.hasRestHandler() && !rp.getRestHandler().isAllowed(uri, httpMethod))
                {
                    throw new ResourceException(ResourceErrorCode.R106);
                }
                if(!rp.isResourceWriteAllowed(httpMethod, uri.getResourceType()))
                {
                    throw new ResourceException(ResourceErrorCode.R105);
                }
                // A cache hit returns at once, so the URI access log and the timing update are not
                // applied to it.
                output = getRepresentationFromThreadLocal(uri, httpMethod);
                if (output != null) {
                    return output;
                }
                
            // For a join GET with Redis enabled, where every resource has an identifier, the
            // cluster transferer's doGET is tried first; if it returns null, the normal path below
            // runs.
            if(httpMethod == Method.GET && rp.isRedisCacheEnabled(uri) && !rp.isExcludedFromRedis(uri) && uri.getType().isJoin() && uri.getResourcesWithoutIdentifier() == null)
            {
                output = rp.getClusterTransferer().doGET(uri,representation);
            }
            
            if(output == null)
            {
                if(rp.hasRestHandler())
                {
                    // The rest handler picks the resource space and root resource, and then
                    // canonicalize replaces uri; uncanonicalizedURI still holds the request as it
                    // was received.
                    String rootResource = rp.getRestHandler().setResourceSpaceAndGetRootResource(uri, httpMethod);
                    uri = rp.getRestHandler().canonicalize(rootResource, uri, httpMethod);
                }

                Tracker.traceTime("Canonicalize end");

                boolean isFirstLevelFlow = false;
                // Access control runs only for writes and only when IGNORE_RAC is not already
                // "true" on this thread. Setting the flag afterwards marks this call as the first
                // level, and the finally block resets the flag.
                if(AccessController.hasAccessController() && httpMethod.isWritable() && !"true".equalsIgnoreCase(String.valueOf(ThreadLocalObjects.getThreadLocal(IGNORE_RAC, "false"))))
                {
                    AccessController.getAccessController().doProcess(uri, httpMethod);
                    ThreadLocalObjects.addToThreadLocal(IGNORE_RAC,"true");
                    isFirstLevelFlow = true;
                }

                Tracker.traceTime("Access control end");
                
                    try
                    {
                        // The backends are tried in this order: custom resource handler, Redis
                        // cluster, memcache (unless the request header asks to ignore it), then
                        // local storage.
                        if(rmd != null && rmd.getIsCustom())
                        {
                            output = rp.getCustomResourceHandler(uri.getResourceType()).transfer(uri, httpMethod, representation);
                        }
                        else if(rp.isRedisCacheEnabled(uri) && !rp.isExcludedFromRedis(uri))
                        {
                            // The start time is sent as a header after the millisecond value is
                            // cast to int.
                            uri.addHeader(RESTConstants.HTTPHeader.START_TIME,""+(int)startTime);
                            // The original URI is attached only when canonicalization produced a
                            // different object whose string form also differs, so the cluster side
                            // can see what was requested.
                            if(uri != uncanonicalizedURI && !uri.toURIString(true,true).equals(uncanonicalizedURI.toURIString(true,true)))
                            {
                                uri.addAttribute("X-Uncanonicalized-URI", uncanonicalizedURI);
                            }
                            output = rp.getClusterTransferer().transfer(uri,httpMethod,representation);
                            // With cluster sync on, a GET is also sent to the sync transferer, a
                            // HEAD is not forwarded, and any other method triggers handleClearance
                            // on the sync side.
                            if(rp.isClusterSyncEnabled())
                            {
                                if(httpMethod == Method.HEAD || httpMethod == Method.GET)
                                {
                                    if(httpMethod == Method.GET)
                                    {
                                        // When both the Tarantool cache property and the
                                        // data-check config are set, the cluster and sync results
                                        // are compared. The argument order depends on
                                        // enable.Tarantool: when it is false the cluster output
                                        // goes first, otherwise the sync output goes first.
                                        if(rp.getTarantoolCacheEnabledProperty() && (Boolean)rp.getRuntimeConfig("iam3.tarantool.data.check", false))
                                        {
                                            if(!(Boolean)rp.getRuntimeConfig("enable.Tarantool", false))
                                            {
                                                TarantoolRedisDataChecker.compareData(uri, output, rp.getSyncTransferer().transfer(uri, httpMethod, representation));
                                            }
                                            else
                                            {
                                                TarantoolRedisDataChecker.compareData(uri, rp.getSyncTransferer().transfer(uri, httpMethod, representation), output);
                                            }
                                        }
                                        else
                                        {
                                            rp.getSyncTransferer().transfer(uri, httpMethod, representation);
                                        }
                                    }
                                }
                                else
                                {
                                    rp.getSyncTransferer().handleClearance(uri);
                                }
                            }
                        }
                        else if(rp.isMemcacheEnabled(uri) && !"true".equals(uri.getHeader(RESTConstants.HTTPHeader.IGNORE_MEMCACHE)))
                        {
                            output = rp.getMemcacheTransferer().transfer(uri, httpMethod, representation);
                        }
                        else
                        {
                            output = rp.getLocalTransferer().transfer(uri,httpMethod,representation);
                        }
                    }
                    finally {
                         // For writes, the per-thread GET cache is cleared even if the backend
                         // threw, so later reads in this thread cannot return data from before the
                         // write. IGNORE_RAC is reset only by the call that set it.
                         if(httpMethod.isWritable()) {
                            clearRepresentationsFromThreadLocal();
                            if(isFirstLevelFlow) {
                            	ThreadLocalObjects.addToThreadLocal(IGNORE_RAC,null); 
                            }
                        }
                     }
            }
            Tracker.traceTime("Transferer Completed. ", uriStr);
            // Elapsed milliseconds since the start are written onto the representation when it has
            // a builder.
            if(output.getPbrBuilder() != null)
            {
                output.getPbrBuilder().setTimeTaken((int)(System.currentTimeMillis()-startTime));
            }
            // The representation is stored on the URI before the type check and in the
            // thread-local cache only after it, so a conflicting result is never cached.
            uri.setRepresentation(output);
            verifyResourceType(uri,output);
            storeRepresentationIntoThreadLocal(uri, httpMethod, output);
            }
            // This duration covers the whole call, including the 405 path, and decides whether the
            // access log line is written.
            long timeDuration = (System.currentTimeMillis() - startTime);

            if(rp.isURILoggable(timeDuration))
            {
                String logMessage = getURILogMessage(uri, httpMethod, timeDuration, output);
                LOGGER.info(logMessage);
            }
            return output;
        }
        catch(Exception ex)
        {
            // The error representation starts with the requested resource type, is filled by
            // handleException, and replaces the URI's representation. That representation is what
            // the method returns when the exception is swallowed.
            PBRepresentation.Builder pbrB = PBRepresentation.newBuilder().setResourceType(uri.getResourceType());
            handleException(uri,representation,pbrB,ex);
            uri.setRepresentation(new RESTRepresentation(pbrB));
            if(ex instanceof ResourceException && !((ResourceException)ex).getErrorCodeObj().equals(ResourceException.ResourceErrorCode.A102))
            {
                throw (ResourceException)ex;
            }
        }
        return uri.getRepresentation();
    }
    
    /**
     * Caches only non-null GET results for instance URIs while the switch is on, creating the
     * thread's map on first use. The key is the canonical URI string, so a later identical request
     * hits.
     */
    private static void storeRepresentationIntoThreadLocal(URI uri, Method method, RESTRepresentation output) {
        if (isRESTThreadLocalStorageEnabled() && method == Method.GET && uri.isInstance() && output != null) {
            HashMap<String, RESTRepresentation> resultsMap = (HashMap<String, RESTRepresentation>)ThreadLocalObjects.getThreadLocal(REST_THREAD_LOCAL_STORE);
            if (resultsMap == null) {
                resultsMap = new HashMap<>();
                ThreadLocalObjects.addToThreadLocal(REST_THREAD_LOCAL_STORE, (Object)resultsMap);
            }
            String uriStr = uri.toURIString(true, true);
            resultsMap.put(uriStr, output);
        }
    }
    
    /**
     * The lookup mirrors storeRepresentationIntoThreadLocal: same conditions, same key form. Each
     * hit increments a counter named after the app and resource type, for example "app-User".
     */
    private static RESTRepresentation getRepresentationFromThreadLocal(URI uri, Method method) {
        if (isRESTThreadLocalStorageEnabled() && method == Method.GET && uri.isInstance()) {
            HashMap<String, RESTRepresentation> resultsMap = (HashMap<String, RESTRepresentation>)ThreadLocalObjects.getThreadLocal(REST_THREAD_LOCAL_STORE);
			if(resultsMap != null) {
				String uriStr = uri.toURIString(true, true);
				if (resultsMap.containsKey(uriStr))
				{
					RESTRepresentation result = resultsMap.get(uriStr);
					RedisStats.getInstance(REST_THREAD_LOCAL_STORE).increment(URI.getCurrentAppName() + "-" + uri.getResourceType());
					return result;
				}
			}
        }
        return null;
    }
    
    /**
     * Drops the whole per-thread map rather than single entries; it does nothing while the switch
     * is off.
     */
    public static void clearRepresentationsFromThreadLocal() {
        if (isRESTThreadLocalStorageEnabled()) {
            LOGGER.log(Level.FINE, "StorageTransferer clearRepresentationsFromThreadLocal has been called");
            ThreadLocalObjects.addToThreadLocal(REST_THREAD_LOCAL_STORE, null);
        }
    }
    
    public static void enableRESTThreadLocalStorage(boolean enable) {
        StorageTransferer.enableRESTThreadLocalStorage = enable;
    }
    
    public static boolean isRESTThreadLocalStorageEnabled() {
        return StorageTransferer.enableRESTThreadLocalStorage;
    }

    /**
     * Throws Z101 and logs both types when the representation's resource type differs from the
     * URI's.
     */
    public static void verifyResourceType(URI uri, RESTRepresentation output) throws ResourceException
    {
        if( isIncompatibleMessage(uri,output))
        {
                LOGGER.log(Level.WARNING,"RESOURCE_CONFLICT Resource Type in URI : {0}, in PBR : {1}, for the URI : {2}", new Object[]{uri.getResourceType(),output.getResourceType(),uri});
                LOGGER.log(Level.FINE,"Resouce Conflict PBR :: {0}",output);
                throw new ResourceException( ResourceErrorCode.Z101, "Resource Type conflict" );
        }
    }

    /**
     * Builds a four-line log entry: method and URI, readable query string, total duration, then
     * result count, the representation's own time taken and where it was served from.
     */
    private static String getURILogMessage(URI uri, Method httpMethod, long timeDuration, RESTRepresentation representation)
    {
        PBRepresentationOrBuilder pbr = representation.getPBROrBuilder();
        StringBuilder sb = new StringBuilder("URI access log\n");
        sb.append("URI - ").append('[').append(httpMethod).append(']').append(' ').append(uri.toURIString( false )).append( ',' ).append('\n');
        sb.append( "QueryString - ").append(uri.getQueryString().asReadable()).append('\n');
        sb.append("Time Duration - ").append(timeDuration).append(" ms").append(',').append('\n');
        sb.append("No of Result : ").append(representation.getRepresentationCount()).append(", ").append("Rep TIME : ").append(pbr.getTimeTaken()).append("ms,").append(' ').append("HIT FROM : ").append(pbr.getHitFrom());
        return sb.toString();
    }
    
    /**
     * The comparison ignores case, so "user" and "USER" count as the same type.
     */
    public static boolean isIncompatibleMessage(URI uri, RESTRepresentation output )
    {
        return !uri.getResourceType().equalsIgnoreCase( output.getResourceType() );
    }

    public static void handleException( URI uri, Message representation, PBRepresentation.Builder pbr, Exception e )
    {
        // Delegates with INFO-level logging for ResourceException messages.
        handleException(true,uri,pbr,e);
    }

    /**
     * The status starts at 500. A ResourceException anywhere in the cause chain fills the builder
     * itself. Otherwise the first DataAccessException gives 404 for the listed missing-row
     * messages or 400 for anything else, and an SQLException keeps 500 with Z113.
     */
    public static void handleException( boolean isLogInfoLevel, URI uri, PBRepresentation.Builder pbr, Exception e )
    {
        boolean isNoRowsError = false;
        pbr.setHttpResponseCode( 500 );
        ResourceException rex = getException( e, ResourceException.class );
        if( rex != null )
        {
            rex.updatePBR(pbr);
        }
        else
        {
            DataAccessException daex;
            SQLException sqlex;
            if( ( daex = getException( e, DataAccessException.class ) ) != null )
            {
                String msg = daex.getMessage();
                // These three messages are treated as missing data; further down, their error code
                // and cause are cleared and logged only at FINE.
                if( msg.contains( "No rows found for the table CustomerDatabase in this DataObject" ) || msg.contains("ZID can not be null") || msg.contains( "No rows found for the table UserDomains in this DataObject" ) )
                {
                    isNoRowsError = true;
                    pbr.setHttpResponseCode( 404 );
                }
                else
                {
                    pbr.setHttpResponseCode( 400 );
                }
                // The stack trace is included in the cause only for development URIs.
                pbr.setErrorCause( getCause( e,uri.isDevelopment()) );
                setErrorCode( pbr, daex );
            }
            else if( ( sqlex = getException( e, SQLException.class ) ) != null )
            {
                pbr.setErrorCause( getCause( e, uri.isDevelopment() ) );
                pbr.setErrorCode( ResourceErrorCode.Z113.name() );
                pbr.setLocalizedMessage( sqlex.getMessage() );
            }
            else
            {
                // Any other exception gets the generic Z101 code and keeps status 500.
                pbr.setErrorCode( ResourceErrorCode.Z101.name() ).setErrorCause( getCause( e,uri.isDevelopment()) );
            }
        }
        // Defaults are filled in only if updatePBR or earlier steps left these classes unset.
        if( ! pbr.hasErrorClass() )
        {
            pbr.setErrorClass( ResourceErrorCode.class.getName() );
        }
        if( ! pbr.hasExceptionClass() )
        {
            pbr.setExceptionClass( ResourceException.class.getName() );
        }
        if( !uri.isLogDisabled() )
        {
            if( isNoRowsError )
            {
                pbr.clearErrorCode().clearErrorCause();
                if(LOGGER.isLoggable(Level.FINE) )
                {
                    LOGGER.log(Level.FINE, "URI : " + uri, e );
                }
            }
            else if( rex != null )
            {
                LOGGER.log(isLogInfoLevel ? Level.INFO : Level.FINE, rex.getMessage() );
            }
        }
    }

    /**
     * Returns the throwable's string form, followed by its stack trace when withTrace is set. On
     * null it prints the current stack and returns a fixed text.
     */
    public static String getCause( Throwable t, boolean withTrace )
    {
        if( t == null )
        {
            Thread.dumpStack();
            return "Unknown, refer server logs ";
        }
        StringWriter sw = new StringWriter();
        if(withTrace) {
            t.printStackTrace( new PrintWriter( sw ) );
        }
        return sw.getBuffer().insert( 0, t ).toString();
    }

    /**
     * Returns the exception itself or the nearest cause that is an instance of clazz, walking
     * outward through getCause; it returns null when none matches.
     */
    public static <T extends Exception> T getException( Exception ex, Class<T> clazz )
    {
        if( clazz.isInstance( ex ) )
        {
            return (T)ex;
        }
        Throwable cause = ex.getCause();
        while( cause != null )
        {
            if( clazz.isInstance( cause ) )
            {
                return (T)cause;
            }
            cause = cause.getCause();
        }
        return null;
    }

    public static void setErrorCode( PBRepresentation.Builder output, DataAccessException ex )
    {
        try
        {
            String msg = ex.getMessage();
            // The code is looked up by the exception's error code name. When none results, known
            // message fragments choose Z104 to Z107 or Z102, and Z101 is the final fallback.
            ResourceErrorCode ec = ResourceErrorCode.valueOf( ex.getErrorCode() );
            if( ec == null && msg != null )
            {
                if( msg.contains("more than the maxLength") )
                {
                    ec = ResourceErrorCode.Z104;
                }
                else if( msg.contains("not present in the allowed values list") )
                {
                    ec = ResourceErrorCode.Z105;
                }
                else if( msg.contains("does not follow the specified pattern") )
                {
                    ec = ResourceErrorCode.Z106;
                }
                else if(msg.contains("does not lie between the given fromVal"))
                {
                    ec = ResourceErrorCode.Z107;
                }
                else if( msg.contains("Duplicate entry") )
                {
                    ec = ResourceErrorCode.Z102;
                }
            }
            output.setErrorCode((ec == null ? ResourceErrorCode.Z101 : ec).name());
            // The error resource is set only when the exception's table name is a known resource.
            ResourceMetaData rmd = ResourceMetaDataUtil.getInstance( ex.getTableName() );
            if(rmd != null)
            {
                output.setErrorResource(rmd.getTableName());
            }
            // Column names are upper-cased, and any ending in AUTO_ID is left out.
            List<String> errorColumns = getColumns( ec, ex );
            if( errorColumns != null )
            {
                for(String column : errorColumns)
                {
                    String upperColumn = column.toUpperCase();
                    if(!upperColumn.endsWith("AUTO_ID"))
                    {
                        output.addErrorColumn(upperColumn);
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Any failure while mapping is logged, and only Z101 is recorded, as the error cause.
            LOGGER.log( Level.WARNING, null, e );
            output.setErrorCause(ResourceErrorCode.Z101.name());
        }
    }

    /**
     * Parses the DataAccessException message for the columns behind the error code chosen. It
     * returns null for other codes, when no column matches, or when parsing throws.
     */
    public static List<String> getColumns( ResourceErrorCode ec, DataAccessException ex )
    {
        try
        {
            String msg = ex.getMessage();
            if( ec == ResourceErrorCode.Z102 )
            {
                // The offset 9 is the length of "for key '". For a message ending "for key
                // 'EMAIL_UK'", the substring is EMAIL_UK. The columns of that unique key are
                // returned, or the primary key columns if no unique key has that name.
                String uk = msg.substring( msg.lastIndexOf( "for key '" ) + 9, msg.lastIndexOf( '\'' ) );
                TableDefinition td = MetaDataUtil.getTableDefinitionByName( ex.getTableName() );
                UniqueKeyDefinition ukd = td.getUniqueKeyDefinitionByName( uk );
                return ukd != null ? ukd.getColumns() : td.getPrimaryKey().getColumnList();
            }
            else if( ec == ResourceErrorCode.Z103 )
            {
                // Returns the text between the first and last single quote as the only column.
                return Arrays.asList( msg.substring( msg.indexOf( '\'' ) + 1, msg.lastIndexOf( '\'' ) ) );
            }
            else if( ec == ResourceErrorCode.Z104 )
            {
                // The offset 15 is the length of "of the column [". For "... of the column [NAME]
                // ...", the text up to the next ']' gives NAME.
                int idx = msg.indexOf( "of the column [" ) + 15;
                return Arrays.asList( msg.substring( idx , msg.indexOf( ']', idx ) ) );
            }
            else if( ec == ResourceErrorCode.Z105 )
            {
                // The offset 24 is the length of "allowed values list :: [". For a message ending
                // "[A,B]", the values are ["A","B"], and the column whose allowed value list
                // equals that list, in order, is returned.
                int idx = msg.lastIndexOf( "allowed values list :: [" ) + 24;
                List<String> values = Arrays.asList( msg.substring( idx , msg.lastIndexOf( ']' ) ).split( "," ) );
                if( ex.getTableName() != null )
                {
                    TableDefinition td = MetaDataUtil.getTableDefinitionByName( ex.getTableName() );
                    List<ColumnDefinition> cds = td.getColumnList();
                    for( ColumnDefinition cd : cds )
                    {
                        AllowedValues av = cd.getAllowedValues();
                        if( av != null && values.equals( av.getValueList() ) )
                        {
                            return Arrays.asList( cd.getColumnName() );
                        }
                    }
                }
            }
            else if( ec == ResourceErrorCode.Z106 )
            {
                // The offset 22 is the length of "specified pattern :: [". The text up to the last
                // ']' is matched exactly against each column's allowed-values pattern, and the
                // first column that matches is returned.
                int idx = msg.lastIndexOf( "specified pattern :: [" ) + 22;
                String pattern = msg.substring( idx , msg.lastIndexOf( ']' ) );
                if( ex.getTableName() != null )
                {
                    TableDefinition td = MetaDataUtil.getTableDefinitionByName( ex.getTableName() );
                    List<ColumnDefinition> cds = td.getColumnList();
                    for( ColumnDefinition cd : cds )
                    {
                        AllowedValues av = cd.getAllowedValues();
                        if( av != null && pattern.equals( av.getPattern() ) )
                        {
                            return Arrays.asList( cd.getColumnName() );
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            LOGGER.log( Level.WARNING, null, e );
        }
        return null;
    }
}
