/*
 * Records audit entries for resource changes and serves them back to listeners and change-history
 * readers. auditPost, auditPut and auditDelete first ask isAuditable, then turn rows or a message
 * into JSON text and pass it to addAudit. addAudit builds a ResourceAuditTemplate from the request
 * args, POSTs it, may enqueue a copy, and stamps the listener last-updated time through
 * changeResourceUpdatedTime. getEvents reads audits for a listener between its last notified time
 * and now, then moves that time forward. The two exclusion patterns are static state shared by all
 * callers and are compiled on the first isAuditable call.
 */
package com.zoho.accounts.internal;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AuditResource;
import com.zoho.accounts.AuditResourceProto;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.internal.audit.WriteAuditToKafka;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.data.DBUtil;
import com.google.protobuf.Message;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.Representation;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto;
import com.zoho.resource.TemplateTableInterface;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;
import com.zoho.resource.internal.ResultTableHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuditUtil {

    private static final Logger LOGGER = Logger.getLogger(AuditUtil.class.getName());

    /**
     * Compiled by isAuditable from the accounts REST properties and matched case-insensitively
     * against "<resourceType>_<METHOD>"; setDisableResourcePattern can replace it.
     */
    private static Pattern disableResourcePattern = null;
    /**
     * Compiled by isAuditable from RESOURCESPACE_DISABLE_AUDIT and matched against
     * "<zaid>_<resourceType>_<METHOD>"; once compiled, it is kept for the life of the class.
     */
    private static Pattern disableResourceSpacePattern = null;

    /**
     * Returns false when audit is disabled in configuration, for every GET, or when either pattern
     * matches. For zaid "123", type "user" and PUT, the strings tested are "user_PUT" and
     * "123_user_PUT".
     */
    public static boolean isAuditable(String zaid, String resourceType, Transferer.Method method) {
        boolean disabled = com.zoho.accounts.AccountsConfiguration.DISABLE_AUDIT.toBooleanValue();
        // When audit is disabled the patterns are never compiled, and the short-circuit below
        // never reaches them, so they can stay null.
        if (!disabled && disableResourcePattern == null) {
            RESTProperties rp = RESTProperties.getInstance("accounts");
            String disabledResources = rp.getResourceExcludeAudit();
            LOGGER.log(Level.INFO, "disabledResources : {0}", disabledResources);
            disableResourcePattern = Pattern.compile(disabledResources, Pattern.CASE_INSENSITIVE);
        }
        if (!disabled && disableResourceSpacePattern == null) {
            disableResourceSpacePattern = Pattern.compile((String) com.zoho.accounts.AccountsConfiguration.RESOURCESPACE_DISABLE_AUDIT.getValue(), Pattern.CASE_INSENSITIVE);
        }
        // matches() needs the whole string to match, not a substring; a null zaid is tested as
        // "null_<type>_<METHOD>".
        return !disabled && method != com.zoho.resource.Transferer.Method.GET && !disableResourcePattern.matcher(resourceType+"_"+method.name()).matches() && !disableResourceSpacePattern.matcher(zaid+"_"+resourceType+"_"+method.name()).matches();
    }

    /**
     * The type that is checked and stored comes from the message descriptor name, not from
     * resourceType, which appears only in the failure log. Every exception is logged and
     * swallowed.
     */
    public static void auditDelete(com.zoho.resource.internal.AuditQueue.Args args, String zaid, String resourceType, String appName, String restURL, boolean excludeNotification, Message message) {
        try {
            if(!isAuditable(zaid,message.getDescriptorForType().getName().toLowerCase(), com.zoho.resource.Transferer.Method.DELETE)) {
                return;
            }
            message=DBUtil.removeChildren(message);
            String json = Representation.toJSONString(message);
            // A null or empty zaid is stored as "system"; the isAuditable check above still saw
            // the original value.
            if(zaid == null || zaid.isEmpty()) {
                zaid = "system";
            }
            // The deleted state goes into oldData with newData null, wrapped in a one-element
            // array to match the array shape of POST and PUT entries.
            String jsonData = (json != null) ? new JSONArray().put(new JSONObject(json)).toString() : null;
            addAudit(args, zaid, message.getDescriptorForType().getName(), com.zoho.resource.Transferer.Method.DELETE, appName, restURL, excludeNotification, jsonData, null);
        }
        catch(Exception e) {
            LOGGER.log(Level.WARNING, "Exception while auditing. Resource Type : {0}, Operation : {1}", new Object[]{resourceType, com.zoho.resource.Transferer.Method.DELETE});
            LOGGER.log(Level.WARNING, null, e);
        }
    }

    /**
     * Writes one audit per table among the inserted rows, each with new data only; failures are
     * logged and swallowed.
     */
    public static void auditPost(com.zoho.resource.internal.AuditQueue.Args args, String zaid, String resourceType, String appName, String restURL, boolean excludeNotification, List<Row> rows, JSONObject parents) {
        try {
            if(!isAuditable(zaid,resourceType,com.zoho.resource.Transferer.Method.POST)) {
                return;
            }
            // All rows go into one DataObject so updateParentIdentifiers can find each row's
            // ancestors among the rows inserted together.
            DataObject dO = DataAccess.constructDataObject();
            for(Row row : rows) {
                dO.addRow(row);
            }
            // LinkedHashMap keeps tables in order of first appearance during the reverse walk
            // below.
            Map<String, JSONArray> map = new LinkedHashMap(rows.size());
            // Walks from last to first. Rows [A1, B1, A2] give A:[A2, A1] then B:[B1], so table A
            // is audited first and its entries are reversed.
            for(int i=rows.size()-1;i>=0;i--) {
                // Each row gets its own copy of parents because updateParentIdentifiers adds keys
                // to it; a shared object would carry one row's ancestor ids into the next.
                JSONObject newParents = parents == null ? new JSONObject() : new JSONObject(parents.toString());
                Row r = rows.get(i);
                String tableName = r.getTableName();
                if(!map.containsKey(tableName)) {
                    map.put(tableName, new JSONArray());
                }
                updateParentIdentifiers(newParents, r, dO);
                map.get(tableName).put(toJSON(r, newParents));
            }
            if(zaid == null || zaid.isEmpty()) {
                zaid = "system";
            }
            Set<Map.Entry<String, JSONArray>> entrys = map.entrySet();
            for(Map.Entry<String, JSONArray> e : entrys) {
                // The resource name comes from the table's metadata, so rows of a child table are
                // audited under their own resource name rather than resourceType.
                ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstanceByTableName(e.getKey());
                addAudit(args, zaid, rmd.getResourceName(), com.zoho.resource.Transferer.Method.POST, appName, restURL, excludeNotification, null, e.getValue().toString());
            }
        }
        catch(Exception e) {
            LOGGER.log(Level.WARNING, "Exception while auditing. Resource Type : {0}, Operation : {1}", new Object[]{resourceType, com.zoho.resource.Transferer.Method.POST});
            LOGGER.log(Level.WARNING, null, e);
        }
    }

    /**
     * Writes one audit holding paired old and new arrays from getJSON. Unlike POST and DELETE, a
     * null or empty zaid is not replaced with "system".
     */
    public static void auditPut(com.zoho.resource.internal.AuditQueue.Args args, String zaid, String resourceType, String appName, String restURL, boolean excludeNotification, List<Row> oldRows, List<Row> newRows, JSONObject parents) {
        try {
            if(!isAuditable(zaid,resourceType,com.zoho.resource.Transferer.Method.PUT)) {
                return;
            }
            String[] data = getJSON(oldRows, newRows, parents);
            addAudit(args, zaid, resourceType, com.zoho.resource.Transferer.Method.PUT, appName, restURL, excludeNotification, data[0], data[1]);
        }
        catch(Exception ex) {
            LOGGER.log(Level.WARNING, null, ex);
        }
    }

    /**
     * Optional template fields are set only when the matching args value is non-null. Failures of
     * the POST and the enqueue are logged here and do not reach the caller.
     */
    public static void addAudit(com.zoho.resource.internal.AuditQueue.Args args, String zaid, String resourceType, com.zoho.resource.Transferer.Method method, String appName, String restURL, boolean excludeNotification, String oldData, String newData) throws ResourceException, JSONException {
        // Stays null unless the change-history lookup below finds an identifier; it is passed to
        // the enqueue call either way.
        String changehistoryidentifier=null;
        AuditResourceProto.ResourceAuditTemplate.Builder auditBuilder = AuditResourceProto.ResourceAuditTemplate.newBuilder().setZaid(zaid);
        if(args.getZuid() != null) {
            auditBuilder.setZuid(args.getZuid());
        }
        if(appName != null) {
            int appId = Util.getServiceId(appName);
            auditBuilder.setAppId(appId);
        }
        if(args.getRequestId() != null) {
            auditBuilder.setRequestId(args.getRequestId());
        }
        if(args.getRemoteAddr() != null) {
            auditBuilder.setRemoteIp(args.getRemoteAddr());
        }
        if(args.getUserAgent() != null) {
            auditBuilder.setUserAgent(args.getUserAgent());
        }
        // The template stores only the SHA-512 hex digest of the token; if hashing fails the audit
        // goes on without a digest.
        if(args.getAuthToken() != null) {
            try {
                auditBuilder.setTokenDigest(CodecUtil.sha512Hex(args.getAuthToken()));
            }
            catch(Exception ex) {
                LOGGER.log(Level.WARNING, null, ex);
            }
        }
		
        // The owner lookup runs only for a valid restURL whose lower-cased resource type matches
        // CHANGEHISTORY_FILTER_RESOURCETYPE. Any failure is logged and the owner zuid is left
        // unset.
        if(com.zoho.accounts.internal.util.Util.isValid(restURL) && changehistoryFilteredResourceType( resourceType.toLowerCase())){
            try{
            String resturi=Util.getRestUri(restURL);
            if(Util.isValid(resturi)){
                URI uri=Accounts.getInstance(resturi);
                // The first configured name that the URI carries as an identifier becomes the
                // owner zuid.
                changehistoryidentifier= changehistoryFilteredResourceName(uri);
                if(changehistoryidentifier!=null) auditBuilder.setOwnerZuid(changehistoryidentifier);
            }
            }catch(Exception e){
                LOGGER.log(Level.WARNING,"Exception while Getting owner zuid",e);
            }
        }
        
        if(oldData != null) {
            auditBuilder.setOldData(oldData);
        }
        if(newData != null) {
            auditBuilder.setNewData(newData);
        }
        String threadId = args.getThreadName();
        // The thread name is cut to 250 characters, and the cut value goes to both the template
        // and the enqueue call. A null thread name throws here and escapes addAudit.
        if(threadId.length() > 250) {
            threadId = threadId.substring(0, 250);
        }
        String rtype = resourceType.toLowerCase();
        // Entries with notification excluded have the type stored and enqueued with a "x___"
        // prefix, for example "user" becomes "x___user".
        if(excludeNotification) {
            rtype = "x___"+rtype;
        }
        auditBuilder.setResourceType(rtype)
                .setOperation(method.name())
                .setRestUrl(restURL)
                .setThreadId(threadId)
                .setAppIp(com.zoho.accounts.internal.util.Util.getIpAddress())
                .setAuditedTime(args.getTime());
        AuditResourceProto.ResourceAuditTemplate ra = auditBuilder.build();
        LOGGER.log(Level.FINE, "ResourceAudit : {0}", ra);
        // The POST and the enqueue share one try, so the enqueue is skipped when the POST throws.
        try {
            AuditResource.getResourceAuditTemplateURI().POST(ra);
            if(com.zoho.accounts.AccountsConfiguration.ENABLE_DFS_AUDIT.toBooleanValue()){
                // This call gets args.getZaid(), not the zaid parameter, so the "system"
                // replacement made by callers does not reach this copy.
                WriteAuditToKafka.enqResourceAudit(args.getZaid(), args.getZuid(), appName, args.getRequestId(), rtype, method.name(), oldData, newData, restURL, args.getAuthToken(), com.zoho.accounts.internal.util.Util.getIpAddress(), args.getRemoteAddr(), args.getUserAgent(), args.getTime(), changehistoryidentifier, args.getUserIp(), threadId);
            }
        }
        catch(Exception ex) {
            LOGGER.log(Level.WARNING, "Exception:ResourceAudit : {0}", ra);
            LOGGER.log(Level.WARNING, null, ex);
        }
        // Runs even when the POST failed, with the original resourceType, neither lower-cased nor
        // prefixed.
        changeResourceUpdatedTime(resourceType, method.name());
    }

    /**
     * Returns two parallel arrays with one entry per new row, where index i of each describes the
     * same row. A new row with no old counterpart pairs with {}, and old rows without a new row
     * are left out.
     */
    public static String[] getJSON(List<Row> oldRows, List<Row> newRows, JSONObject parents) throws DataAccessException, JSONException, MetaDataException {
        DataObject oldDO = DataAccess.constructDataObject();
        DataObject newDO = DataAccess.constructDataObject();
        for(Row r : oldRows) {
            oldDO.addRow(r);
        }
        for(Row r : newRows) {
            newDO.addRow(r);
        }
        JSONArray oldJSON = new JSONArray();
        JSONArray newJSON = new JSONArray();
        for(Row r : newRows) {
            Row oldRow = getOldRow(oldDO, r);
            // Passing the other row makes toJSON keep only changed columns plus the identifier, on
            // both sides.
            newJSON.put(toJSON(r, parents, oldRow));
            oldJSON.put(oldRow == null ? new JSONObject() : toJSON(oldRow, parents, r));
        }
        return new String[]{oldJSON.toString(), newJSON.toString()};
    }

    public static JSONObject toJSON(Row r, JSONObject parents) throws JSONException {
        return toJSON(r, parents, null);
    }

    /**
     * Emits non-null columns under lower-cased names. With compareRow it keeps only values that
     * differ, plus the identifier. NAME="a", AGE=5, ID=7 against NAME="a", AGE=6, ID=7 with
     * identifier "id" gives {"age":5,"id":7}. A column whose new value is null does not appear.
     */
    public static JSONObject toJSON(Row row, JSONObject parents, Row compareRow) throws JSONException {
        String identifierName = ResourceMetaDataUtil.getInstanceByTableName(row.getTableName()).getIdentifier();
        List<String> columns = row.getColumns();
        JSONObject json = new JSONObject();
        for(String c : columns) {
            Object o = row.get(c);
            if(o != null) {
                if(compareRow == null || (!o.equals(compareRow.get(c)) || c.equalsIgnoreCase(identifierName))) {
                    json.put(c.toLowerCase(), o);
                }
            }
        }
        // Parents are attached under "parent" only when non-empty. In getJSON the same parents
        // object goes on every entry.
        if(parents != null && parents.length() > 0) {
            json.put("parent", parents);
        }
        return json;
    }

    /**
     * Runs a configured update that stamps matching listener rows with the current time, using the
     * key "<resourceType>_<operation>". Errors are logged only.
     */
    public static void changeResourceUpdatedTime(String resourceType, String operation) {
        try {
            String sql = CSUtil.getStatement("update.listener.lastupdatedtime");
            // The literal RLIKE in the statement is swapped for the regex operator of the
            // configured database. An unknown database name makes valueOf throw, which the catch
            // below logs.
            sql = sql.replace("RLIKE",AccountsConstants.DbOperator.valueOf(PersistenceInitializer.getConfigurationValue("DBName").toUpperCase()).getRegexOperator());
            long time = System.currentTimeMillis();
            String resourceSpace = RESTProperties.getInstance("accounts").getResourceSpace(SystemResource.RESOURCE.LISTENER.table());
            int updatedRows = DBUtil.getDataSourceBean(resourceSpace).executeUpdate(sql, time, resourceType+"_"+operation);
            LOGGER.log(Level.FINE, "Updated Rows : {0}, Time : {1}, Resource Type : {2}, Operation : {3}", new Object[]{updatedRows, time, resourceType, operation});
        }
        catch(Exception ex) {
            LOGGER.log(Level.WARNING, null, ex);
        }
    }

    /**
     * Returns null if the listener does not exist. Otherwise it returns the audits found, or null
     * when there are none, and always moves the listener's last notified time forward.
     */
    public static List<AuditResourceProto.ResourceAuditTemplate> getEvents(String listenerName) throws Exception {
        // The window ends 20000 ms before now, and that same value is saved as the new last
        // notified time, so the next call starts where this one ended.
        long time = System.currentTimeMillis()-20000;
        SystemResourceProto.Listener lis = SystemResource.getListenerURI(listenerName).GET();
        if(lis != null) {
            List<AuditResourceProto.ResourceAuditTemplate> resourceAudits = null;
            // Queries only when changeResourceUpdatedTime has stamped the listener after it was
            // last notified.
            if(lis.getLastUpdatedTime() > lis.getLastNotifiedTime()) {
                String sql = CSUtil.getStatement("select.resourceaudit");
                RESTProperties rp = RESTProperties.getInstance("accounts");
                String resourceSpace = rp.getResourceSpace(AuditResource.RESOURCE.RESOURCEAUDITTEMPLATE.table());
                TemplateTableInterface tti = (TemplateTableInterface) rp.getTemplateTableClassMap().get(AuditResource.RESOURCE.RESOURCEAUDITTEMPLATE.table());
                // The template instance id is put into the table suffix and the index name, so the
                // query reads the current instance table.
                sql = String.format(sql, "_" + tti.getInstanceID());
                sql = sql.replace("IAMResourceAudit_ATndx", AuditResource.RESOURCE.RESOURCEAUDITTEMPLATE.sqlname() + "_ATndx_" + tti.getInstanceID());
                int limit = Integer.parseInt(AccountsConfiguration.getConfiguration("fetching.data.time","3600000"));
                // The window start reaches back at most limit ms, 3600000 by default. With
                // time=10,000,000 and last notified 5,000,000 the gap exceeds the limit, so the
                // start is 6,400,000 and older audits are skipped.
                long timeLL = (time - lis.getLastNotifiedTime()) > limit ? time - limit : lis.getLastNotifiedTime();
                ResultTableHandler rt = DBUtil.getDataSourceBean(resourceSpace).executeQuery(com.zoho.resource.internal.ResultTableHandler.class, sql, lis.getResourceTypePattern(), timeLL, time);
                if(rt != null && !rt.isEmpty()) {
                    resourceAudits = new ArrayList(rt.rows.size());
                    AuditResource.ResourceAuditTemplateURI resourceAuditURI = AuditResource.getResourceAuditTemplateURI();
                    String resourceAuditURIString = resourceAuditURI.toString();
                    for(Object[] values : rt.rows) {
                        Map<String, Object> map = rt.convertToMap(values);
                        // Each result row is rebuilt as a Row of the instance table so
                        // DBUtil.getMessage can turn it into a template message.
                        Row row = new Row(AuditResource.RESOURCE.RESOURCEAUDITTEMPLATE.sqlname()+"_"+tti.getInstanceID());
                        for(Map.Entry<String, Object> e : map.entrySet()) {
                            row.set(e.getKey(), e.getValue());
                        }
                        resourceAudits.add((AuditResourceProto.ResourceAuditTemplate) DBUtil.getMessage(AuditResource.RESOURCE.RESOURCEAUDITTEMPLATE.table(), row, resourceAuditURI, resourceAuditURIString));
                    }
                }
            }
            // This runs whether or not the query ran or found anything.
            SystemResource.getListenerURI(listenerName).PUT(SystemResourceProto.Listener.newBuilder().setLastNotifiedTime(time).build());
            return resourceAudits;
        }
        return null;
    }

    /**
     * Climbs the parent chain through metadata and adds each ancestor's identifier, lower-cased,
     * for ancestors found in dO. It stops at the first ancestor not present.
     */
    private static void updateParentIdentifiers(JSONObject json, Row r, DataObject dO) throws DataAccessException, JSONException {
        String tableName = r.getTableName();
        ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstanceByTableName(tableName);
        if(!rmd.hasParentResourceName()) {
            return;
        }
        Row tmpRow = r;
        ResourceProto.ResourceMetaData parentRMD = ResourceMetaDataUtil.getInstance(rmd.getParentResourceName());
        while(parentRMD != null) {
            Row parentRow = dO.getRow(parentRMD.getTableName(), tmpRow);
            if(parentRow == null) {
                break;
            }
            else if(!json.has(parentRMD.getIdentifier())) {
                Object value = parentRow.get(parentRMD.getIdentifier().toUpperCase());
                json.put(parentRMD.getIdentifier().toLowerCase(), value);
            }
            parentRMD = ResourceMetaDataUtil.getInstance(parentRMD.getParentResourceName());
            tmpRow = parentRow;
        }
    }

    /**
     * First looks up the matching row in dO by the row itself. Failing that, it ANDs an equality
     * criteria over every foreign-key column using this row's values. A table with no foreign keys
     * leaves criteria null.
     */
    private static Row getOldRow(DataObject dO, Row row) throws DataAccessException, MetaDataException {
        Row r = dO.getRow(row.getTableName(), row);
        if(r == null) {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(row.getTableName());
            Criteria criteria = null;
            List<ForeignKeyDefinition> list = td.getForeignKeyList();
            if(list != null) {
                for(ForeignKeyDefinition fkd : list) {
                    List<String> fkColumns = fkd.getFkColumns();
                    for(String col : fkColumns) {
                        Criteria c = new Criteria(Column.getColumn(row.getTableName(), col), row.get(col), 0, false);
                        if(criteria == null) {
                            criteria = c;
                        }
                        else {
                            criteria = criteria.and(c);
                        }
                    }
                }
            }
            r = dO.getRow(row.getTableName(), criteria);
        }
        return r;
    }

    public static Pattern getDisableResourcePattern() {
        return disableResourcePattern;
    }

    /**
     * Replaces the lazily compiled pattern; setting null makes the next isAuditable call compile
     * it again from properties.
     */
    public static void setDisableResourcePattern(Pattern aDisableResourcePattern) {
        disableResourcePattern = aDisableResourcePattern;
    }

    public static Pattern getDisableResourceSpacePattern() {
        return disableResourceSpacePattern;
    }
	
	/**
	 * True only when the whole lower-cased type matches the configured
	 * CHANGEHISTORY_FILTER_RESOURCETYPE pattern.
	 */
	public static boolean changehistoryFilteredResourceType(String resourceType){
		if(((Pattern)com.zoho.accounts.AccountsConfiguration.CHANGEHISTORY_FILTER_RESOURCETYPE.getValue()).matcher(resourceType).matches()){
			return true;
		}
		return false;
	}
        
    public static com.zoho.resource.internal.ResultTableHandler getResourceAudit(long lastModifiedTime,String zuid ,int start) throws Exception{
        // With no enable time configured, the default "null" makes Long.valueOf throw
        // NumberFormatException, which reaches the caller.
        if(lastModifiedTime >= Long.valueOf( AccountsConfiguration.getConfiguration("resourceaudit.changehistory.enabletime","null"))){
            String sql = CSUtil.getStatement("select.resourceaudit.changehistory");
            if(com.zoho.accounts.internal.util.Util.isValid(sql)){
                Calendar cal = Calendar.getInstance();
                // Page size is fixed at 10; the query gets zuid, "x_%", start and end as
                // arguments.
                int end=10;
                Date lastModifieddate= new Date(lastModifiedTime);
                cal.setTime(lastModifieddate);
                int lastModifiedMonth =  cal.get(Calendar.MONTH)+1;
                int lastModifiedYear= cal.get(Calendar.YEAR);
                com.zoho.resource.internal.ResultTableHandler rt= null;
                String suffix="";
                // The table suffix is month and year in the JVM default time zone, month
                // zero-padded: month 11 gives "_11_<year>", month 3 gives "_03_<year>".
                String month1 = (lastModifiedMonth/10>0) ? String.valueOf(lastModifiedMonth) :  String.format("%02d",lastModifiedMonth);
                suffix = "_"+month1+"_"+lastModifiedYear;
                sql = String.format(sql, suffix);
                try{
                    String audiResourceSpace =  RESTProperties.getInstance("accounts").getResourceSpace(AuditResource.RESOURCE.RESOURCEAUDITTEMPLATE.table());
                    rt= DBUtil.getDataSourceBean(audiResourceSpace).executeQuery(com.zoho.resource.internal.ResultTableHandler.class, sql, zuid,"x_%",start, end);
                    return (rt != null && !rt.isEmpty())? rt : null;
                }catch(SQLException e){
                    // SQLState 42S02 means the table does not exist. Then the old cluster resource
                    // space is tried if it is configured. If that is not configured or fails, the
                    // code falls through and returns null.
                    if("42S02".equals(e.getSQLState())){
                        try{
                            String oldAudiResourceSpace = AccountsConfiguration.getConfiguration("oldCluster.resourceSpaceName", null);
                            rt = com.zoho.accounts.internal.util.Util.isValid(oldAudiResourceSpace)? DBUtil.getDataSourceBean(oldAudiResourceSpace).executeQuery(com.zoho.resource.internal.ResultTableHandler.class, sql, zuid,"x_%",start, end) : null;
                            return (rt != null && !rt.isEmpty())? rt : null;
                        }catch(Exception ex){
                            LOGGER.log(Level.WARNING,"Exception occured while fetching data from old resourcespace",ex);
                        }
                    }
                    // Also reached after a failed old-space attempt, so both failures are logged.
                    LOGGER.log(Level.WARNING,"SQLException occured while fetching data from current resourcespace",e);
                }catch(Exception ex){
                    LOGGER.log(Level.WARNING,"Exception occured while fetching data from current resourcespace",ex);
                    return null;
                }
            }
        }
        return null;
    }
   
    /**
     * The configured value is a comma list, and the first name the URI has as an identifier wins.
     * Returns null when the config is unset or nothing matches. Names are not trimmed, so a space
     * after a comma stays part of the name.
     */
    public static String changehistoryFilteredResourceName(URI uri){
        String changehistoryrest_url= (String) com.zoho.accounts.AccountsConfiguration.CHANGEHISTORY_FILTER_RESTURL_RESOURCENAME.getValue();
        if(changehistoryrest_url!= null){
            for(String resource:changehistoryrest_url.split(",")){
                if(uri.hasIdentifier(resource)){
                    return uri.getIdentifier(resource);
                }
            }
        }
        return null;
    }
    
	/**
	 * Bumps four counters, the overall and per-service totals and their per-day versions. Only
	 * when the cache is enabled; otherwise nothing is counted.
	 */
	public static void incrementConfirmationCountInRedis(String day,String serviceName){
        if(BeanProxy.isCacheEnabled()) {
           MemCacheInternalUtil.increment(MemCacheConstants.OPTIONAL_POOL,MemCacheConstants.getConfirmationRemainderAccessCountKey("all"));// incrementing the value
           MemCacheInternalUtil.increment(MemCacheConstants.OPTIONAL_POOL,MemCacheConstants.getConfirmationRemainderAccessCountKey(serviceName));// incrementing the value
           MemCacheInternalUtil.increment(MemCacheConstants.OPTIONAL_POOL,MemCacheConstants.getConfirmationRemainderMailDatecountKey(day,"all"));// incrementing the value
           MemCacheInternalUtil.increment(MemCacheConstants.OPTIONAL_POOL,MemCacheConstants.getConfirmationRemainderMailDatecountKey(day,serviceName));// incrementing the value
        }
    }    
    
	/**
	 * Same four-counter scheme for sent mails, again skipped when the cache is disabled.
	 */
	public static void incrementConfirmationMailSentInRedis(String day,String serviceName){
        if(BeanProxy.isCacheEnabled()) {
           MemCacheInternalUtil.increment(MemCacheConstants.OPTIONAL_POOL,MemCacheConstants.getConfirmationRemainderMailSentKey("all"));// incrementing the value
           MemCacheInternalUtil.increment(MemCacheConstants.OPTIONAL_POOL,MemCacheConstants.getConfirmationRemainderMailSentKey(serviceName));// incrementing the value
           MemCacheInternalUtil.increment(MemCacheConstants.OPTIONAL_POOL,MemCacheConstants.getConfirmationRemainderMailDateSentKey(day,"all"));// incrementing the value
           MemCacheInternalUtil.increment(MemCacheConstants.OPTIONAL_POOL,MemCacheConstants.getConfirmationRemainderMailDateSentKey(day,serviceName));// incrementing the value
        }
    } 
}
