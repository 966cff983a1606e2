/*
 * Runs configurable handler methods around a REST resource layer's row writes, cached-message
 * builds, write exceptions, automation and storage accounting. loadExtendedDBFunctions reads a
 * context's handlers.yml, merges its PRE_ACTION, POST_ACTION and CACHE_ACTION bindings into three
 * shared static maps, and caches the declared methods of the listed classes by
 * "SimpleClass.method" name. Every apply method looks handlers up in that shared state, so until a
 * context is loaded they do nothing. Bindings are keyed by ".COLUMN" (that column in any
 * resource), "Resource.COLUMN" (one resource's column) or the resource name (the whole row), then
 * by operation name, giving an ordered list of method names. Each method is called with a null
 * target and a HandlerInfo that carries the stage, level, operation, URI, row, data object and
 * message.
 */
package com.zoho.resource.internal;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.zoho.data.DBUtil;
import com.zoho.data.HierarchyRow;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.RepresentationProto;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;
import com.zoho.resource.util.RESTUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

public class ExtendedDBFunctionsHandler {
    private static final Logger LOGGER =  Logger.getLogger(ExtendedDBFunctionsHandler.class.getName());

    /**
     * Keyed by the declaring class's simple name, a dot and the method name, so overloads of one
     * name share a key and only the last one put is kept; handler lists in the YAML must use this
     * form.
     */
    private static HashMap<String, Method> extendedDBFunctionsCache = new HashMap<>();
    /** The "handlers" section of each context's handlers.yml that has been loaded. */
    private static final Map<String, Map> contextHandlers = new LinkedHashMap<>();
    /**
     * Each stage map goes from binding key to operation name (such as "PUT") to the ordered method
     * names to run; null means no loaded context binds that stage, which every apply method treats
     * as nothing to do.
     */
    private static Map<String, Map<String, List<String>>> dbHandlerMap = null;
    private static Map<String, Map<String, List<String>>> postHandlerMap = null;
    private static Map<String, Map<String, List<String>>> cacheActionHandlerMap = null;

    /**
     * Loads one context's handler bindings and classes; calling it for more contexts widens the
     * shared maps and method cache, and calling it again for the same context replaces that
     * context's bindings.
     */
    public static void loadExtendedDBFunctions(String restContext) throws Exception {
        FileInputStream fis = null;
        try {
            RESTProperties rp = RESTProperties.getInstance(restContext);
            // The file sits in the context's configuration directory; a missing file is only
            // logged at FINE level below, leaving all shared state as it was.
            fis = new FileInputStream(rp.getConfPath() + "/handlers.yml");
            Map<String, Map> yamlMap = (Map)(new Yaml()).load(fis);

            // Fails with NullPointerException if the file has no "handlers" section; a stage that
            // no loaded context's file names (PRE_ACTION, POST_ACTION or CACHE_ACTION) stays null,
            // which turns that stage off. Each context's file adds its bindings to the others'.
            contextHandlers.put(restContext, Objects.requireNonNull(yamlMap.get("handlers")));
            // The three stage maps are rebuilt from every loaded context each time, not only from
            // the new one.
            dbHandlerMap = joinHandlers("PRE_ACTION");
            postHandlerMap = joinHandlers("POST_ACTION");
            cacheActionHandlerMap = joinHandlers("CACHE_ACTION");

            // The classes list is read after the maps have been rebuilt, so a file without it
            // still adds its bindings before the loop throws NullPointerException, which the
            // general catch logs and rethrows.
            List<String> classNames = (List<String>)yamlMap.get("classes");

            for (String name : classNames) {
                // Classes are resolved through the calling thread's context class loader, so they
                // must be visible to it at load time.
                Class cl = Thread.currentThread().getContextClassLoader().loadClass(name);
                Method[] methods = cl.getDeclaredMethods();
                for (Method m : methods) {
                    String mName = cl.getSimpleName()+"."+m.getName();
                    extendedDBFunctionsCache.put(mName, m);
                }
            }
        }
        catch(FileNotFoundException ex) {
            LOGGER.log(Level.FINE, "Handlers not configured for '"+restContext+"'", ex);
        }
        catch(Exception ex) {
            LOGGER.log(Level.WARNING, null, ex);
            throw ex;
        }
        finally {
            RESTUtil.safeClose(fis);
        }
    }

    /**
     * Merges one stage's bindings across contexts in load order; when two contexts bind the same
     * key, the later one's whole operation map for that key replaces the earlier one's rather than
     * being combined.
     */
    private static Map<String, Map<String, List<String>>> joinHandlers(String stage) {
        Map<String, Map<String, List<String>>> joined = null;
        for (Map handlers : contextHandlers.values()) {
            if (handlers.get(stage) != null) {
                // The result is created lazily so that a stage no context names stays null instead
                // of becoming an empty map.
                joined = joined == null ? new HashMap<>() : joined;
                joined.putAll((Map<String, Map<String, List<String>>>) handlers.get(stage));
            }
        }
        return joined;
    }

    /**
     * Looks up a cached method by its "SimpleClass.method" name; returns null when no loaded class
     * declares it.
     */
    public static Method getHandler(String methodName) {
        return  extendedDBFunctionsCache.get(methodName);
    }

    /**
     * Runs the pre-action handlers once per message with the same row and data object; rows the
     * handlers return are not passed back to the caller.
     */
    public static void applyExtendedDBFunctions(Transferer.Method operation, URI uri, Row row, DataObject dO, List<Message> messages) throws Exception {
        for (Message message : messages) {
            applyExtendedDBFunctions(operation, uri, row, dO, message);
        }
    }

    /**
     * Applies pre-action handlers to one row (or, with a null row, to a message's resource) in
     * order: global-column handlers, then resource-column handlers, then child foreign keys, then
     * table handlers, returning the row the table handlers leave behind.
     */
    public static Row applyExtendedDBFunctions(Transferer.Method operation, URI uri, Row row, DataObject dO, Message message) throws Exception {
        // dO may be null for the first time but it could be populated through PreActionHandlers
        if(dbHandlerMap == null || dbHandlerMap.isEmpty()) {
            return row;
        }
        // String.valueOf turns an absent attribute into "null", so only an attribute whose text is
        // "true" in any case skips the handlers.
        if (uri != null && ("true".equalsIgnoreCase(String.valueOf((Object) uri.getAttribute("skip.handlers"))) || "true".equalsIgnoreCase(String.valueOf((Object) uri.getAttribute("skip.pre.handlers"))))) {
            return row;
        }

        // With no row the resource name comes from the message's protobuf type, so a null row
        // needs a non-null message.
        String resourceName = (row == null) ? message.getDescriptorForType().getName() : ResourceMetaDataUtil.getInstanceByTableName(row.getTableName()).getResourceName();
        if (row != null) {
            List<String> columnNames = row.getColumns();

            List<Integer> chColIndxs = row.getChangedColumnIndices();
            Map<String, Object> changedColumns = new HashMap<>();
            if (chColIndxs != null && chColIndxs.size() > 0) {
                for (Integer colIndx : chColIndxs) {
                    // Changed-column indices are 1-based, so index 3 reads the column at list
                    // position 2; the map holds only columns marked changed and their new values.
                    String colmName = (String) row.getColumns().get(colIndx - 1);
                    changedColumns.put(colmName, row.get(colmName));
                }
            }

            if (uri != null) {
                // Flags an identifier change when the resource identifier, lowercased, is among
                // the changed columns; these flags are only ever set here, never cleared.
                if (changedColumns != null && uri.getResourceMetaData() != null && uri.getResourceMetaData().getIdentifier() != null && changedColumns.keySet().contains(uri.getResourceMetaData().getIdentifier().toLowerCase())) {
                    uri.setIdChange(true);
                }
                // A changed root-resource identifier column (matched lowercase or uppercase) marks
                // a root id change for every operation except GET.
                if (changedColumns != null && !operation.equals(Transferer.Method.GET) && getColId(uri) != null && (changedColumns.keySet().contains(getColId(uri).toLowerCase()) || changedColumns.keySet().contains(getColId(uri).toUpperCase()))) {
                    uri.setRootIdChange(true);
                }
                // A row of the root resource's own table marks a root id change whatever columns
                // changed.
                if (row != null && row.getTableName() != null && row.getTableName().equalsIgnoreCase(ResourceMetaDataUtil.getInstance(uri.getRootResource()).getTableName())) {
                    uri.setRootIdChange(true);
                }
            }

            for (String columnName : columnNames) {
                String columnLevel = "." + columnName;
                String tableColumnLevel = resourceName + "." + columnName;

                Object changedColmVal = changedColumns.get(columnName);
                // Global-column handlers run for each column of the row on every operation; for
                // columns not marked changed the value passed in is null.
                if (dbHandlerMap.containsKey(columnLevel)) {
                    List<String> methods = dbHandlerMap.get(columnLevel).get(operation.name());
                    invokeHandlerMethods(columnName, methods, new HandlerInfo(HandlerInfo.ActionType.PRE, HandlerInfo.HandlerLevel.GLOBAL_COLUMN, operation, changedColmVal, uri, row, dO, message, null));
                }

                // Resource-column handlers run for every column except on PUT, where only changed
                // columns qualify, so a PUT leaves untouched columns alone.
                if (dbHandlerMap.containsKey(tableColumnLevel) && (Transferer.Method.PUT != operation || changedColumns.keySet().contains(columnName))) {
                    List<String> methods = dbHandlerMap.get(tableColumnLevel).get(operation.name());
                    invokeHandlerMethods(columnName, methods, new HandlerInfo(HandlerInfo.ActionType.PRE, HandlerInfo.HandlerLevel.COLUMN, operation, changedColmVal, uri, row, dO, message, null));
                }
            }

            // The keys that the column handlers have just given a new row (a generated ZUID) reach
            // its child rows before its table handlers look them up (dO.getRow(child table, row)).
            for (Object t : dO == null ? Arrays.asList() : dO.getTableNames()) {
                for (Iterator<?> it = dO.getRows((String) t); it.hasNext();) {
                    Row child = (Row) it.next();
                    if (child instanceof HierarchyRow && ((HierarchyRow) child).getParentRow() == row) {
                        DBUtil.fillFKs(dO, child);
                    }
                }
            }
        }

        // Table-level handlers all share one HandlerInfo, and each return value is handed to
        // setRow, so the next handler and the caller see the row the previous handler produced.
        if (dbHandlerMap.containsKey(resourceName)) {
            List<String> methods = dbHandlerMap.get(resourceName).get(operation.name());
            if (methods != null) {
                HandlerInfo hInfo = new HandlerInfo(HandlerInfo.ActionType.PRE, HandlerInfo.HandlerLevel.TABLE, operation, uri, row, dO, message, null);
                for (String ms : methods) {
                    Method m = extendedDBFunctionsCache.get(ms);
                    if (m == null) {
                        // An unknown handler name fails the whole call before any later handler
                        // runs.
                        throw new Exception("Handler method '" + ms + "' not found.");
                    }
                    try {
                        // The data object is locked for each handler call and unlocked in the
                        // finally block even when the handler throws.
                        hInfo.lockDataObject();
                        hInfo.setRow((Row) m.invoke(null, hInfo));
                    } catch (InvocationTargetException ite) {
                        // A ResourceException thrown by a handler reaches the caller unwrapped;
                        // any other failure is logged and wrapped with the method name and
                        // HandlerInfo.
                        if (ite.getCause() instanceof ResourceException) {
                            throw (ResourceException) ite.getCause();
                        }
                        String errorMessage = "method :: " + ms + " ; HandlerInfo :: " + hInfo;
                        LOGGER.log(Level.INFO, errorMessage, ite.getCause());
                        throw new Exception(errorMessage, ite);
                    }
                    finally{
                        hInfo.unLockDataObject();
                    }
                }
                row = hInfo.getRow();
            }
        }
        // Changed columns and the id-change flags are worked out again because the table handlers
        // may have replaced the row or changed its columns; this pass also matches the identifier
        // in uppercase.
        if (row != null) {
            List<String> columnNames = row.getColumns();

            List<Integer> chColIndxs = row.getChangedColumnIndices();
            Map<String, Object> changedColumns = new HashMap<>();
            if (chColIndxs != null && chColIndxs.size() > 0) {
                for (Integer colIndx : chColIndxs) {
                    String colmName = (String) row.getColumns().get(colIndx - 1);
                    changedColumns.put(colmName, row.get(colmName));
                }
            }

            if (uri != null) {
                if (changedColumns != null && uri.getResourceMetaData() != null && uri.getResourceMetaData().getIdentifier() != null && (changedColumns.keySet().contains(uri.getResourceMetaData().getIdentifier().toLowerCase()) || changedColumns.keySet().contains(uri.getResourceMetaData().getIdentifier().toUpperCase()))) {
                    uri.setIdChange(true);
                }
                if (changedColumns != null && !operation.equals(Transferer.Method.GET) && getColId(uri) != null && (changedColumns.keySet().contains(getColId(uri).toLowerCase()) || changedColumns.keySet().contains(getColId(uri).toUpperCase()))) {
                    uri.setRootIdChange(true);
                }
                if (row != null && row.getTableName() != null && row.getTableName().equalsIgnoreCase(ResourceMetaDataUtil.getInstance(uri.getRootResource()).getTableName())) {
                    uri.setRootIdChange(true);
                }
            }
        }
        return row;
    }

    /**
     * Applies cache-action handlers to a message builder: for each field of the resource type it
     * runs global-column then resource-column handlers, then the resource's table handlers; no
     * skip attributes are checked here.
     */
    public static void applyExtendedDBFunctionsForMessage(String resourceType, URI uri, Transferer.Method operation, Message.Builder messageBuilder) throws Exception {
        if(cacheActionHandlerMap == null || cacheActionHandlerMap.isEmpty()) {
            return;
        }

        HashMap<String, Descriptors.FieldDescriptor> map = DBUtil.getFieldDescriptors(resourceType);
        Iterator it = map.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, Descriptors.FieldDescriptor> e = (Map.Entry)it.next();
            // Field names are uppercased to form binding keys, so a field "user_id" matches
            // ".USER_ID" or "Resource.USER_ID"; the writer lowercases the name again to find the
            // field.
            String columnName = e.getKey().toUpperCase();
            String columnLevel = "." + columnName;

            // The field value is read once per field and handed to the handlers as their starting
            // column value.
            Object value = messageBuilder.getField(e.getValue());

            if (cacheActionHandlerMap.containsKey(columnLevel)) {
                List<String> methods = cacheActionHandlerMap.get(columnLevel).get(operation.name());
                invokeHandlerMethodsForMessageBuilder(columnName, methods, new HandlerInfo(HandlerInfo.ActionType.PRE, HandlerInfo.HandlerLevel.GLOBAL_COLUMN, operation, value, uri, messageBuilder));
            }

            String tableColumnLevel = resourceType + "." + columnName;
            if (cacheActionHandlerMap.containsKey(tableColumnLevel)) {
                List<String> methods = cacheActionHandlerMap.get(tableColumnLevel).get(operation.name());
                invokeHandlerMethodsForMessageBuilder(columnName, methods, new HandlerInfo(HandlerInfo.ActionType.PRE, HandlerInfo.HandlerLevel.COLUMN, operation, value, uri, messageBuilder));
            }
        }

        if (cacheActionHandlerMap.containsKey(resourceType)) {
            List<String> methods = cacheActionHandlerMap.get(resourceType).get(operation.name());
            if (methods != null) {
                // Table handlers' return values are ignored here; they work through the builder
                // held in HandlerInfo, and any failure is wrapped without unwrapping
                // ResourceException.
                HandlerInfo hInfo = new HandlerInfo(HandlerInfo.ActionType.PRE, HandlerInfo.HandlerLevel.TABLE, operation, uri, messageBuilder);
                for (String ms : methods) {
                    Method m = extendedDBFunctionsCache.get(ms);
                    if (m == null) {
                        throw new Exception("Handler method '" + ms + "' not found.");
                    }
                    try {
                        m.invoke(null, hInfo);
                    }
                    catch (InvocationTargetException ite) {
                        throw new Exception("method :: " + ms + " ; HandlerInfo :: "+hInfo, ite);
                    }
                }
            }
        }
    }

    /**
     * Chains column handlers on a message builder: each handler's return value, null included,
     * becomes the column value, and the final value is written to the builder field once all
     * handlers succeed.
     */
    private static void invokeHandlerMethodsForMessageBuilder(String columnName, List<String> methods, HandlerInfo hInfo) throws Exception {
        if (methods == null || methods.isEmpty()) {
            return;
        }

        for (String mStr : methods) {
            Method m = extendedDBFunctionsCache.get(mStr);
            if (m == null) {
                throw new Exception("Handler method '" + mStr + "' not found.");
            }

            try {
                Object result = m.invoke(null, hInfo);
                hInfo.setColumnValue(result);
            }
            catch (InvocationTargetException ite) {
                throw new Exception("method :: " + mStr + " ; HandlerInfo :: "+hInfo, ite);
            }
        }
        hInfo.getMessageBuilder().setField(hInfo.getMessageBuilder().getDescriptorForType().findFieldByName(columnName.toLowerCase()), hInfo.getColumnValue());
    }

    /**
     * Returns the identifier column name of the URI's root resource, or null when that resource
     * has no metadata.
     */
    private static String getColId(URI uri){
        String colId=null;
        ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(uri.getRootResource());
        if (rmd != null) {
            colId = rmd.getIdentifier();
        }
        return colId;
    }

    /**
     * Runs pre-action handlers over every row of a data object, table by table in the order
     * PersistenceUtil.sortTables gives; with no URI, skip attributes and id-change flags do not
     * apply and returned rows are discarded.
     */
    public static void applyExtendedDBFunctions(Transferer.Method operation, DataObject dO) throws Exception {
        List<String> tableNames = dO.getTableNames();
        tableNames = PersistenceUtil.sortTables(tableNames);
        for(String tableName : tableNames) {
            Iterator it = dO.getRows(tableName);
            while(it.hasNext()) {
                Row row = (Row)it.next();
                applyExtendedDBFunctions(operation, null, row, dO, (Message)null);
            }
        }
    }

    /**
     * Runs post-action handlers over every row of a data object in sorted table order, with no
     * URI, so the rethrow-or-log choice always rethrows.
     */
    public static void applyExtendedDBPostActionFunctions(Transferer.Method operation, DataObject dO, RepresentationProto.PBRepresentation.Builder pbr) throws Exception {
        List<String> tableNames = dO.getTableNames();
        tableNames = PersistenceUtil.sortTables(tableNames);
        for(String tableName : tableNames) {
            Iterator it = dO.getRows(tableName);
            while(it.hasNext()) {
                Row row = (Row) it.next();
                applyExtendedDBPostActionFunctions(operation, (URI)null, row, dO, pbr);
            }
        }
    }

    /**
     * Runs post-action handlers once per message with no row, so each resource name comes from the
     * message's protobuf type.
     */
    public static void applyExtendedDBPostActionFunctions(Transferer.Method operation, URI uri, List<Message> message, DataObject dO, RepresentationProto.PBRepresentation.Builder pbr) throws Exception {
        for(Message message1 : message) {
            applyExtendedDBPostActionFunctions(operation,message1, uri, (Row)null, dO, pbr, null);
        }
    }

    /**
     * Pairs each row with the old message at the same position, so oldMessages must hold at least
     * as many entries as rows; an empty or null row list does nothing.
     */
    public static void applyExtendedDBPostActionFunctions(Transferer.Method operation, Message message, URI uri, List<Row> rows, DataObject dO, RepresentationProto.PBRepresentation.Builder pbr, List<Message> oldMessages) throws Exception {
        if (rows != null && rows.size() > 0) {
            int i = 0;
            for (Row row : rows) {
                Message oldMessage = oldMessages.get(i);
                applyExtendedDBPostActionFunctions(operation, message, uri,row, dO, pbr, oldMessage);
                i++;
            }
        }
    }

    public static void applyExtendedDBPostActionFunctions(Transferer.Method operation, URI uri, Row row, DataObject dO, RepresentationProto.PBRepresentation.Builder pbr) throws Exception {
        applyExtendedDBPostActionFunctions(operation,null, uri,  row, dO, pbr, null);
    }

    /**
     * Applies post-action handlers: resource-column handlers for each column (skipped on DELETE or
     * without a row), then table handlers; there is no global-column level at this stage.
     */
    public static void applyExtendedDBPostActionFunctions(Transferer.Method operation, Message message, URI uri, Row row, DataObject dO, RepresentationProto.PBRepresentation.Builder pbr, Message oldMessage) throws Exception {
        if(postHandlerMap == null || postHandlerMap.isEmpty()) {
            return;
        }
        // Post handlers are skipped by "skip.handlers" or "skip.post.handlers" set to "true", the
        // post-stage counterpart of the pre-stage check.
        if (uri != null && ("true".equalsIgnoreCase(String.valueOf((Object) uri.getAttribute("skip.handlers"))) || "true".equalsIgnoreCase(String.valueOf((Object) uri.getAttribute("skip.post.handlers"))))) {
            return;
        }
        try{
            String resourceName = (row == null) ? message.getDescriptorForType().getName() : ResourceMetaDataUtil.getInstanceByTableName(row.getTableName()).getResourceName();

            if(Transferer.Method.DELETE != operation && row != null) {
                List<String> columnNames = row.getColumns();
                Map<String, Object> reprColmns = DBUtil.getAsMap(message);

                for (String columnName : columnNames) {
                    String tableColumnLevel = resourceName + "." + columnName;

                    if (postHandlerMap.containsKey(tableColumnLevel)) {
                        // On PUT only columns present in the representation, whose keys are
                        // lowercase, get handlers, and the value passed is the representation's;
                        // other operations pass the saved row's value.
                        if (Transferer.Method.PUT != operation || reprColmns.keySet().contains(columnName.toLowerCase())) {
                            Object changedColmVal = (Transferer.Method.PUT == operation) ? ((reprColmns != null) ? reprColmns.get(columnName.toLowerCase()) : null) : row.get(columnName);
                            List<String> methods = postHandlerMap.get(tableColumnLevel).get(operation.name());
                            HandlerInfo hInfo = new HandlerInfo(HandlerInfo.ActionType.POST, HandlerInfo.HandlerLevel.COLUMN, operation, changedColmVal, uri, row, dO, null,oldMessage);
                            hInfo.setPbr(pbr);
                            invokeHandlerMethods(columnName, methods, hInfo);
                        }
                    }
                }
            }

            if (postHandlerMap.containsKey(resourceName)) {
                List<String> methods = postHandlerMap.get(resourceName).get(operation.name());

                if (methods != null) {
                    HandlerInfo handlerInfo = new HandlerInfo(HandlerInfo.ActionType.POST, HandlerInfo.HandlerLevel.TABLE, operation, uri, row, dO, message, oldMessage);
                    handlerInfo.setPbr(pbr);
                    for (String ms : methods) {
                        Method m = extendedDBFunctionsCache.get(ms);
                        if (m == null) {
                            throw new Exception("Handler method '" + ms + "' not found.");
                        }
                        try {
                            m.invoke(null, handlerInfo);
                        } catch(Exception ite) {
                            // Whether a failing table handler aborts depends on the context's
                            // throwPostActionException; with no URI or properties it always
                            // rethrows, otherwise it logs and carries on with the next handler.
                            if(uri == null || uri.getRESTProperties() == null || uri.getRESTProperties().throwPostActionException()) {
                                throw new Exception("method :: " + ms + " ; HandlerInfo :: " + handlerInfo, ite);
                            }
                            LOGGER.log(Level.WARNING,"@@@@DBPOSTACTION Row: Exception : ", ite);
                            LOGGER.log(Level.INFO,"@@@@DBPOSTACTION Row: Exception while doing post action method: {0}, uri : {1}, Row : {2}", new Object[] { operation, uri, row });
                        }
                    }
                }
            }
        }catch(Exception ex){
            // The same rule covers failures anywhere in this method, including column handlers and
            // resource lookup, so with throwPostActionException off a post-action failure never
            // reaches the caller.
            if(uri == null || uri.getRESTProperties() == null || uri.getRESTProperties().throwPostActionException()) {
                throw ex;
            }
            LOGGER.log(Level.INFO,"@@@@DBPOSTACTION: Exception while doing post action method: {0}, uri : {1}, Row : {2}", new Object[] { operation, uri, row });
            LOGGER.log(Level.WARNING,"@@@@DBPOSTACTION: Exception : ", ex);
        }
    }

    /**
     * Looks up an exception handler by naming convention: resource "User" with operation POST
     * resolves to "ExceptionHandler.handleExceptionForUserPOST", and nothing happens when no
     * loaded class declares it.
     */
    public static void applyExtendedDBExceptionActionFunctions(Transferer.Method operation, URI uri, Row row, DataObject dO, Exception ex) throws Exception {
        String resourceName = ResourceMetaDataUtil.getInstanceByTableName(row.getTableName()).getResourceName();
        String methodName = "ExceptionHandler.handleExceptionFor"+resourceName+operation.name();
        Method m = getHandler(methodName);
        if(m != null) {
            HandlerInfo handlerInfo = new HandlerInfo(HandlerInfo.ActionType.EXCEPTION, HandlerInfo.HandlerLevel.TABLE, operation, uri, row, dO, null, ex);
            try {
                m.invoke(null, handlerInfo);
            }
            catch(InvocationTargetException ite) {
                // Only failures thrown inside the handler are wrapped; the original exception ex
                // is passed in through HandlerInfo, not rethrown here.
                throw new Exception("method :: " + m.getName() + " ; HandlerInfo :: " + handlerInfo, ite);
            }
        }
    }

    private static Method storageSizeHandler = null;

    /**
     * Keeps the last declared method named handleStorageSize from the class; if none exists the
     * handler is left unchanged.
     */
    public static void initStorageSizeHandler(String className) throws Exception {
        Class cl = Thread.currentThread().getContextClassLoader().loadClass(className);
        Method[] methods = cl.getDeclaredMethods();
        for (Method m : methods) {
            if (m.getName().equals("handleStorageSize")) {
                storageSizeHandler = m;
            }
        }
    }

    /**
     * Rows of these usage tables never adjust storage.
     */
    private static List<String> storageSizeTables = Arrays.asList(new String[] { "IAMAccountUsage", "IAMAppAccountUsage", "IAMAppAccountUserUsage" } );
    /**
     * Reports a row's storage size to the storage handler, positive on increment and negative
     * otherwise; it does nothing until initStorageSizeHandler has found a handler.
     */
    public static void handleDataStorage(URI uri, Row row, boolean increment) throws Exception {
        if(storageSizeHandler == null || storageSizeTables.contains(row.getTableName())) {
            return;
        }
        Long storage = ResourceMetaDataUtil.getRequiredStorageSize(row.getTableName());
        // The sign is applied by prefixing the text, so a required size of 512 gives -512 when
        // increment is false and 512 when true.
        long storageVal = Long.valueOf(((increment) ? "" : "-")+storage);
        try {
            // The handler is called statically with the URI and the signed size; its failure is
            // logged and rethrown wrapped around the cause.
            storageSizeHandler.invoke(null, uri, storageVal);
        }
        catch(InvocationTargetException ite) {
            LOGGER.log(Level.WARNING, null, ite.getCause());
            throw new Exception (ite.getCause());
        }
    }

    /**
     * Chains column handlers for one row column: each result becomes the HandlerInfo column value
     * and the final value is written back to the row only after the loop.
     */
    private static void invokeHandlerMethods(String columnName, List<String> methods, HandlerInfo hInfo) throws Exception {
        if (methods == null || methods.isEmpty()) {
            return;
        }

        for (String mStr : methods) {
            Method m = extendedDBFunctionsCache.get(mStr);
            if (m == null) {
                throw new Exception("Handler method '" + mStr + "' not found.");
            }

            try {
               hInfo.lockDataObject();
               Object result = m.invoke(null, hInfo);
       	       if(result == null){
                  result = hInfo.getRow().get(columnName);
               }// a handler returning null keeps the row's current value
               hInfo.setColumnValue(result);
            }
            catch (InvocationTargetException ite) {
                LOGGER.log(Level.INFO, "@@@@COLUMNACTION: Exception while invoking column level handler method: {0}, uri : {1}, columnName : {2}", new Object[] { mStr, hInfo.getURI(), columnName });
                LOGGER.log(Level.WARNING, "@@@@COLUMNACTION: Exception : ", ite);
                // Pre-stage failures always abort; post-stage failures abort unless the context's
                // throwPostActionException is off, in which case the loop continues and the value
                // built so far is still written to the row.
                if ((hInfo.getActionType().equals(HandlerInfo.ActionType.PRE) || hInfo.getURI() == null || hInfo.getURI().getRESTProperties() == null || hInfo.getURI().getRESTProperties().throwPostActionException())) {
                    throw new Exception("method :: " + mStr + " ; HandlerInfo :: "+hInfo, ite);
                }
            }
            finally{
                hInfo.unLockDataObject();
            }
        }
        hInfo.getRow().set(columnName, hInfo.getColumnValue());
    }
    /**
     * Automation handlers run for every resource type except "automation" itself (in any case),
     * using "PRE" or "POST" to pick the handler.
     */
    public static void handlePreAutomation(DataObject dO, URI uri, List<Message> messages, Transferer.Method operation, HashMap modifiedRows) throws Exception {
        if (!uri.getResourceType().equalsIgnoreCase("automation")) {
            handleAutomation(dO, uri, messages, operation, modifiedRows, "PRE");
        }
    }
    public static void handlePostAutomation(DataObject dO, URI uri, List<Message> messages, Transferer.Method operation, HashMap modifiedRows) throws Exception {
        if (!uri.getResourceType().equalsIgnoreCase("automation")) {
            handleAutomation(dO, uri, messages, operation, modifiedRows, "POST");
        }
    }

    /**
     * Resolves "AutomationHandler.handleAutomationForPREAction" or "...POSTAction" and calls it
     * statically; a null modifiedRows or a missing handler means nothing runs.
     */
    public static void handleAutomation(DataObject dO, URI uri, List<Message> messages, Transferer.Method operation, HashMap modifiedRows, String type) throws Exception {
        if (modifiedRows != null) {
            String methodName = "AutomationHandler.handleAutomationFor" + type +"Action";
            Method m = getHandler(methodName);
            if (m != null) {
                try {
                    m.invoke(null, dO, uri, messages, operation, modifiedRows);
                } catch (InvocationTargetException ite) {
                    String errorMessage = "AutomationHandler method :: " + m;
                    LOGGER.log(Level.INFO, errorMessage, ite.getCause());
                    // A ResourceException from the handler is rethrown as-is after logging; other
                    // failures are wrapped with the handler method.
                    if (ite.getCause() instanceof ResourceException) {
                        throw (ResourceException) ite.getCause();
                    }
                    throw new Exception(errorMessage, ite);
                }
            }
        }
    }
}
