/*
 * Runs automations when an account's resources change. Each automation names a resource to listen
 * to, an operation and a PRE or POST phase, and can have JSON criteria and email, notify and
 * resource actions. enqueue hands the work to an executor task that later calls handleAutomation
 * for POST, unless read-only mode is on. handleAutomation collects automations from a cached
 * system-space map and, for POST, from the account's space. It checks each changed row or deleted
 * message against the criteria, builds a protobuf message with parent identifiers and any chosen
 * child resources, and calls doAutomation, which runs the email, notify and resource actions in
 * turn.
 */
package com.zoho.accounts.internal;

import com.adventnet.iam.IAMProxy;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.adventnet.iam.Arg;
import com.zoho.accounts.AutomationException;
import com.zoho.accounts.Response;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.mail.SendMail;
import com.zoho.data.DBUtil;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Criteria;
import com.zoho.resource.Representation;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto;
import com.zoho.resource.ResourceType;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.task.TaskRunnable;
import com.zoho.resource.util.RESTUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The executor runs this task later, so the fields hold the arguments exactly as passed to
 * enqueue. The constructor stores references only, so the task sees any later changes the caller
 * makes to the same DataObject, map or JSON.
 */
public class AutomationNotifyActionTask extends TaskRunnable {
    private static final Logger LOGGER = Logger.getLogger(AutomationNotifyActionTask.class.getName());
    /**
     * Prefix that marks a resource-action criteria value as a placeholder.
     * getResourceMappingCriteriaValues keys each mapped value as this prefix plus a destination
     * column name, for example "$value.zuid". updateCriteriaFromResourceMap replaces any criterion
     * whose value starts with the prefix.
     */
    public static final String RESOURCEMAPPING_CRITERIA_REPLACE_TEMPLATE = "$value.";
    private DataObject data;
    private URI uri;
    private List<Message> messages;
    private Transferer.Method method;
    /**
     * The map is keyed by resource name. For non-DELETE methods each value is a List of Row, and
     * for DELETE it is a List of Message, as the casts in handleAutomation expect.
     */
    private HashMap modifiedRowsMap;
    private JSONObject serviceParams;

    /**
     * PRE automations come only from system space, and their action failures propagate to the
     * caller. POST automations also include account-space ones, and their AutomationExceptions are
     * only logged.
     */
    public enum Type {
        PRE,
        POST
    }

    public void runTask() {
        invoke();
    }

    public AutomationNotifyActionTask(DataObject data, URI uri, List<Message> messages, Transferer.Method method, HashMap modifiedRowsMap, JSONObject serviceParams) {
        this.data = data;
        this.uri = uri;
        this.messages = messages;
        this.method = method;
        this.modifiedRowsMap = modifiedRowsMap;
        this.serviceParams = serviceParams;
    }

    /**
     * Always runs the POST phase. Every exception is logged as a warning, so a failing automation
     * never surfaces in the executor.
     */
    private void invoke() {
        try {
            handleAutomation(data, uri, method, modifiedRowsMap, serviceParams, Type.POST);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while executing notify task", e);
        }
    }

    /**
     * In read-only mode nothing is submitted. Submission failures are logged rather than thrown,
     * so the caller's own operation is unaffected by automation problems.
     */
    public static void enqueue(DataObject data, URI uri, List<Message> messages, Transferer.Method method, HashMap modifiedRowsMap, JSONObject serviceParams) {
        try {
            if(!Util.isReadOnlyMode()) {
            	TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.AuditExecutor).submitTask(new AutomationNotifyActionTask(data, uri, messages, method, modifiedRowsMap, serviceParams));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "@@@@LASTLOGINTIMEUPDATER: Exception while submitting the task :: ", e);
        }
    }

    /**
     * Returns quietly when data has no account row or when modifiedRowsMap is null or empty. The
     * map's keys become the resource names to look up, and method.name() becomes the operation
     * they must match.
     */
    public static void handleAutomation(DataObject data, URI uri, Transferer.Method method, HashMap modifiedRowsMap, JSONObject serviceParams, Type type) throws Exception {
        Row accountRow = data.getRow(Accounts.RESOURCE.ACCOUNT.sqlname());
        if (accountRow != null) {
            String zaid = (String) accountRow.get(Accounts.RESOURCE.ACCOUNT.ZAID.column());
            if (modifiedRowsMap != null) {
                String[] resourceNames = new String[modifiedRowsMap.size()];
                resourceNames = (String[]) modifiedRowsMap.keySet().toArray(new String[modifiedRowsMap.size()]);
                if (resourceNames != null && resourceNames.length > 0) {
                    AccountsProto.Account.Automation[] automations = getAutomations(zaid, resourceNames, method.name(), type);
                    if (automations != null) {
                        for (AccountsProto.Account.Automation automation : automations) {
                            JSONObject criteriaJson = null;
                            if (automation.hasCriteria()) {
                                // The criteria JSON is keyed by lowercase resource name, and each
                                // value is a criteria object; matches reads it that way for the
                                // row and for its parents.
                                criteriaJson = new JSONObject(automation.getCriteria());
                            }
                            String resourceName = automation.getResourceToListen();
                            if (method != Transferer.Method.DELETE) {
                                List<Row> modifiedRows = (List<Row>) modifiedRowsMap.get(resourceName);
                                if (modifiedRows != null) {
                                    for (Row row : modifiedRows) {
                                        // Created fresh for each row because fillParents and
                                        // convertToMessage both add to these maps, and entries
                                        // from another row would leak into the parent message.
                                        LinkedHashMap<String, Row> parents = new LinkedHashMap<>();
                                        LinkedHashMap<String, Object> identifiers = new LinkedHashMap<>();
                                        fillParents(data, row, parents, identifiers);
                                        boolean matches = false;
                                        if (automation.hasCriteria()) {
                                            // matches tests the row's own criteria and then the
                                            // criteria of every collected parent. It passes only
                                            // if all of the present ones match.
                                            matches = matches(parents, criteriaJson, row);
                                        } else {
                                            matches = true;
                                        }
                                        if (matches) {
                                            Message message = convertToMessage(data, row, automation, parents, identifiers);
                                            doAutomation(data, automation, message, uri, method, serviceParams, type);
                                        }
                                    }
                                }
                            } else {
                                // After a DELETE the rows no longer exist, so the list holds the
                                // deleted messages. The criteria are instead checked by querying
                                // the deleted message's parent URI with the criteria added.
                                List<Message> modifiedMessages = (List<Message>) modifiedRowsMap.get(resourceName);
                                if (modifiedMessages == null) {
                                    continue;
                                }
                                for (Message deletedMessage : modifiedMessages) {
                                    URI parentUri = DBUtil.getUriToFetchParents(uri.getRESTContext(), deletedMessage);
                                    if (automation.hasCriteria()) {
                                        List<String> subResources = parentUri.getSubResources();
                                        if (subResources != null) {
                                            for (String subResource : subResources) {
                                                // Only subresources that appear in the criteria JSON
                                                // are narrowed. The automation's criteria are ANDed
                                                // with any subcriteria already on the URI, or used
                                                // alone when there were none.
                                                if (criteriaJson.has(subResource)) {
                                                    Criteria subCriteria = parentUri.getQueryString().getSubCriteria(subResource);
                                                    if (subCriteria != null) {
                                                        subCriteria = subCriteria.and(new Criteria(criteriaJson.getJSONObject(subResource)));
                                                    } else {
                                                        subCriteria = new Criteria(criteriaJson.getJSONObject(subResource));
                                                    }
                                                    parentUri = parentUri.getQueryString().addSubResource(subResource, subCriteria).build();
                                                }
                                            }
                                        }
                                        // The root resource's criteria go in through setCriteria
                                        // on the URI's query string rather than being ANDed like
                                        // the subresource criteria above.
                                        String rootResource = parentUri.getRootResource();
                                        if (criteriaJson.has(rootResource)) {
                                            parentUri = parentUri.getQueryString().setCriteria(new Criteria(criteriaJson.getJSONObject(rootResource))).build();
                                        }
                                    }
                                    // A null result means the parent no longer matches the
                                    // criteria, so the automation is skipped. On a match,
                                    // doAutomation receives the deleted message, not the fetched
                                    // one.
                                    Message message = parentUri.GET();
                                    if (message != null) {
                                        doAutomation(data, automation, deletedMessage, uri, method, serviceParams, type);
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For PRE, returns the system-space automations only. For POST, the account space is also
     * queried unless zaid is "system", whose automations the system lookup already covers. Returns
     * null when neither space has a match; otherwise the merged array is sorted by resource index.
     */
    private static AccountsProto.Account.Automation[] getAutomations(String zaid, String[] resourceNames, String method, Type type) throws ResourceException {
        AccountsProto.Account.Automation[] automationsSystemSpace = getAutomationsFromSystemSpace(resourceNames, method, type);
        if (type == Type.PRE) {
            return automationsSystemSpace;
        }
        Accounts.AutomationURI automationUriAccountSpace = null;
        if (!"system".equals(zaid)) {
            automationUriAccountSpace = getAutomationUri(zaid);
        }

        // This filter is applied to the account-space query: the resource to listen must be one of
        // resourceNames, and the operation and type must equal the method and phase. The final
        // false argument is the case-sensitivity flag.
        Criteria criteria = new Criteria(Accounts.RESOURCE.AUTOMATION.RESOURCE_TO_LISTEN, Criteria.Comparator.IN, resourceNames, false)
                .and(Accounts.RESOURCE.AUTOMATION.OPERATION, Criteria.Comparator.EQUALS, method, false)
                .and(Accounts.RESOURCE.AUTOMATION.TYPE, Criteria.Comparator.EQUALS, type, false);

        AccountsProto.Account.Automation[] automationsAccountSpace = automationUriAccountSpace != null ? automationUriAccountSpace.getQueryString().setCriteria(criteria).build().GETS() : null;

        AccountsProto.Account.Automation[] automations = null;
        if (automationsAccountSpace == null) {
            automations = automationsSystemSpace;
        } else if (automationsSystemSpace == null) {
            automations = automationsAccountSpace;
        } else {
            // System-space entries are copied first and account-space entries after them.
            // Arrays.sort on objects is stable, so among automations with equal resource index the
            // system ones still run first.
            automations = new AccountsProto.Account.Automation[automationsSystemSpace.length + automationsAccountSpace.length];
            int i = 0;
            for (AccountsProto.Account.Automation automation : automationsSystemSpace) {
                automations[i] = automation;
                i++;
            }
            for (AccountsProto.Account.Automation automation : automationsAccountSpace) {
                automations[i] = automation;
                i++;
            }
        }

        if (automations != null) {
            Arrays.sort(automations, resourceOrderByProtoIndex);
        }
        return automations;

    }

    /**
     * Null entries sort last. Otherwise automations are ordered by the index in the metadata of
     * the resource they listen to. For example, automations on resources with indexes 3 and 1 run
     * in the order 1 then 3.
     */
    public static Comparator<AccountsProto.Account.Automation> resourceOrderByProtoIndex = new Comparator<AccountsProto.Account.Automation>() {
        @Override
        public int compare(AccountsProto.Account.Automation a1, AccountsProto.Account.Automation a2) {
            if (a1 == null) {
                return 1;
            } else if (a2 == null) {
                return -1;
            }
            Integer a1Index = ResourceMetaDataUtil.getInstance(a1.getResourceToListen()).getIndex();
            Integer a2Index = ResourceMetaDataUtil.getInstance(a2.getResourceToListen()).getIndex();
            return a1Index.compareTo(a2Index);
        }
    };

    /**
     * Cache of every system-space automation, keyed by the lowercase resource-to-listen name. Null
     * means not yet loaded; clearSystemAutomationMap sets it back to null, so the next lookup
     * reloads it.
     */
    static HashMap<String, List<AccountsProto.Account.Automation>> automationMap = null;

    /**
     * Lookup is by lowercase resource name, and operation and type are then compared
     * case-insensitively. Returns null rather than an empty array when nothing matches, which
     * getAutomations relies on when choosing how to merge.
     */
    private static AccountsProto.Account.Automation[] getAutomationsFromSystemSpace(String[] resourceNames, String method, Type type) throws ResourceException {
        List<AccountsProto.Account.Automation> finalList = null;
        // get all the automation from system space
        // filter the resourceToListen, operation, Type locally and return
        // fetch only if automationMap is null, for all automation from system space
        if (automationMap == null) {
            initSystemAutomationMap();
        }

        if (automationMap != null) {
            List<AccountsProto.Account.Automation> automationList = new ArrayList<>();
            for (String resourceName : resourceNames) {
                // Lowercased because initSystemAutomationMap stores its keys in lowercase, so a
                // key such as "User" still finds "user".
                List<AccountsProto.Account.Automation> list = automationMap.get(resourceName.toLowerCase());
                if (list != null) {
                    automationList.addAll(list);
                }
            }

            for (AccountsProto.Account.Automation automation : automationList) {
                if (automation.getOperation().equalsIgnoreCase(method) && automation.getType().equalsIgnoreCase(type.name())) {
                    if (finalList == null) {
                        finalList = new ArrayList<>();
                    }
                    finalList.add(automation);
                }
            }
        }

        return finalList == null ? null: finalList.toArray(new AccountsProto.Account.Automation[finalList.size()]);
    }

    public static synchronized void clearSystemAutomationMap() {
        automationMap = null;
    }

    /**
     * The null check is repeated inside the synchronized method, so a caller that waited for the
     * lock does not fetch again. When GETS returns null the map stays empty but non-null, and it
     * is not reloaded until it is cleared.
     */
    private static synchronized void initSystemAutomationMap() throws ResourceException {
        if (automationMap == null) {
            Accounts.AutomationURI automationUriSystemSpace = getAutomationUri("system");
            AccountsProto.Account.Automation[] automations = automationUriSystemSpace.GETS();
            automationMap = new HashMap<>();
            if (automations != null) {
                for (AccountsProto.Account.Automation automation : automations) {
                    List<AccountsProto.Account.Automation> list = automationMap.get(automation.getResourceToListen().toLowerCase());
                    if (list == null) {
                        list = new ArrayList<>();
                        automationMap.put(automation.getResourceToListen().toLowerCase(), list);
                    }
                    list.add(automation);
                }
            }
        }
    }

    /**
     * Adding the automation, action and mapping subresources makes GETS return each automation
     * with its email, resource and notify actions and its mappings, which the action methods read
     * from the proto.
     */
    private static Accounts.AutomationURI getAutomationUri(String zaid) {
        return (Accounts.AutomationURI) Accounts.getAutomationURI(zaid)
                .addSubResource(Accounts.RESOURCE.AUTOMATION.table())
                .addSubResource(Accounts.RESOURCE.EMAILACTION.table())
                .addSubResource(Accounts.RESOURCE.RESOURCEACTION.table())
                .addSubResource(Accounts.RESOURCE.NOTIFYACTION.table())
                .addSubResource(Accounts.RESOURCE.RESOURCEMAPPING.table());
    }

    /**
     * childResourcesToInclude is a comma-separated list of resource names; for example "a,b"
     * attaches the rows of both child tables. Each child row under the current row is converted
     * and put into the field named after the child resource. A repeated field gets every row
     * added; a single field keeps the last one set. Returns null when the row's resource has no
     * field descriptors.
     */
    private static Message convertToMessage(DataObject data, Row row, AccountsProto.Account.Automation automation, HashMap<String, Row> parents, HashMap<String, Object> identifiers) throws Exception {
        ResourceProto.ResourceMetaData metaData = ResourceMetaDataUtil.getInstanceByTableName(row.getTableName());
        String childResources = automation.getChildResourcesToInclude();
        String[] childResourceArray = null;
        boolean includeChild = false;
        if (childResources != null && !childResources.isEmpty()) {
            includeChild = true;
            childResourceArray = childResources.split(",");
        }
        Message.Builder builder = convertRowToMessage(row, parents, identifiers);
        HashMap<String, Descriptors.FieldDescriptor> fds = DBUtil.getFieldDescriptors(metaData.getResourceName());
        if(builder != null && includeChild) {
            for(String childResource : childResourceArray) {
                String tableName = ResourceMetaDataUtil.getInstance(childResource).getTableName();
                // Adds the current row and its identifier so that each child's nested parent
                // message carries the identifier of the row being converted. The identifier column
                // is read by its upper-case name.
                parents.put(metaData.getResourceName(), row);
                identifiers.put(metaData.getIdentifier(), row.get(metaData.getIdentifier().toUpperCase()));
                Iterator<Row> rows = data.getRows(tableName, row);
                if(rows != null) {
                    while (rows.hasNext()) {
                        Row childRow = rows.next();
                        Message.Builder childMessage = convertRowToMessage(childRow, parents, identifiers);
                        Descriptors.FieldDescriptor childFd = getChildResourceFd(fds, childResource.toLowerCase());
                        if(childFd != null) {
                            if(childFd.isRepeated()) {
                                builder.addRepeatedField(childFd, childMessage.build());
                            } else {
                                builder.setField(childFd, childMessage.build());
                            }
                        }
                    }
                }
            }
        }
        return builder == null ? null : builder.build();
    }

    /**
     * Copies each non-null column whose lowercased name matches a field, skipping the rest. Byte
     * fields accept either a ByteArrayInputStream or a byte array. Boolean fields map 0 to false
     * and any other value to true, so 1 becomes TRUE. The nested "parent" message is then built
     * from the descriptors of the resource name plus ".parent".
     */
    private static Message.Builder convertRowToMessage(Row row, HashMap<String, Row> parents, HashMap<String, Object> identifiers) throws Exception {
        ResourceProto.ResourceMetaData metaData = ResourceMetaDataUtil.getInstanceByTableName(row.getTableName());
        HashMap<String, Descriptors.FieldDescriptor> fds = DBUtil.getFieldDescriptors(metaData.getResourceName());
        Message.Builder builder = null;
        if (fds != null) {
            List<String> columns = row.getColumns();
            builder = ResourceType.getInstance(metaData.getResourceName()).getNewBuilder();

            for (String column : columns) {
                Object value = row.get(column);
                if (value != null) {
                    Descriptors.FieldDescriptor fd = fds.get(column.toLowerCase());
                    if (fd == null) {
                        continue;
                    }
                    if (fd.getJavaType().equals(Descriptors.FieldDescriptor.JavaType.BYTE_STRING)) {
                        byte[] bytes = value instanceof ByteArrayInputStream ? DBUtil.getBytes((ByteArrayInputStream) value) : (byte[]) value;
                        if (bytes != null) {
                            builder.setField(fd, ByteString.copyFrom(bytes));
                        }
                    } else if (fd.getJavaType().equals(Descriptors.FieldDescriptor.JavaType.BOOLEAN)) {
                        builder.setField(fd, value.equals(Integer.valueOf(0)) ? Boolean.FALSE : Boolean.TRUE);
                    } else {
                        builder.setField(fd, value);
                    }
                }
            }

            String parentFieldResource = metaData.getResourceName() + ".parent";
            Map<String, Descriptors.FieldDescriptor> pfd = DBUtil.getFieldDescriptors(parentFieldResource);
            Message.Builder parent = ResourceType.getInstance(parentFieldResource).getNewBuilder();
            for (Map.Entry<String, Descriptors.FieldDescriptor> entry : pfd.entrySet()) {
                // Each parent field is filled from identifiers under the same key. This is why
                // fillParents and convertToMessage record identifiers by identifier column name.
                parent.setField(entry.getValue(), identifiers.get(entry.getKey()));
            }
            builder.setField(fds.get("parent"), parent.build());
        }
        return builder;
    }

    /**
     * Linear search comparing keys case-insensitively. Returns null when fds is null or no key
     * matches, and convertToMessage then skips that child row.
     */
    private static Descriptors.FieldDescriptor getChildResourceFd(HashMap<String, Descriptors.FieldDescriptor> fds, String lowerCase) {
        if(fds != null ) {
            for(Map.Entry<String, Descriptors.FieldDescriptor> entry : fds.entrySet()) {
                if(entry.getKey().equalsIgnoreCase(lowerCase)) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * A null criteria JSON matches everything. Otherwise the row must satisfy the criteria under
     * its lowercase resource name, if any are present. Then every parent with its own entry must
     * also match, and the loop stops at the first parent that fails.
     */
    private static boolean matches(HashMap<String, Row> parentsMap, JSONObject criteriaJson, Row row) throws JSONException {
        boolean matches = false;
        if (criteriaJson != null) {
            String resourceName = ResourceMetaDataUtil.getInstanceByTableName(row.getTableName()).getResourceName().toLowerCase();
            JSONObject criteriaObj = criteriaJson.optJSONObject(resourceName);
            if (criteriaObj != null) {
                Criteria cri = new Criteria(criteriaObj);
                matches = match(row, cri);
            } else {
                matches = true;
            }
            if (matches) {
                for (Map.Entry<String, Row> parents : parentsMap.entrySet()) {
                    String resourceName1 = ResourceMetaDataUtil.getInstanceByTableName(parents.getValue().getTableName()).getResourceName().toLowerCase();
                    JSONObject parentsCri = criteriaJson.optJSONObject(resourceName1);
                    if (parentsCri != null) {
                        matches = matches && match(parents.getValue(), new Criteria(parentsCri));
                        if (!matches) {
                            break;
                        }
                    }
                }

            }
        } else {
            matches = true;
        }
        return matches;

    }

    /**
     * The row value is read by the criterion's column index. The ANDs and then the ORs are folded
     * left to right with no grouping, so the result is ((base && a1 && a2) || o1 || o2). For
     * example, base true, one AND false and one OR true gives true.
     */
    private static boolean match(Row row, Criteria cri) {
        boolean match = false;
        if (cri == null) {
            match = true;
        } else {
            match = match(row.get(cri.getColumn().getColumnIndex()), cri.getValue(), cri.getComparator());
            if (cri.hasAND()) {
                for (Criteria cri1 : cri.getANDs()) {
                    match = match && match(row, cri1);
                }
            }
            if (cri.hasOR()) {
                for (Criteria cri1 : cri.getORs()) {
                    match = match || match(row, cri1);
                }
            }
        }
        return match;
    }

    /**
     * Only EQUALS and NOT_EQUALS are evaluated; any other comparator returns false. For EQUALS two
     * nulls match and a single null does not, and NOT_EQUALS gives the reverse of each case.
     */
    private static boolean match(Object val1, Object val2, Criteria.Comparator comparator) {
        boolean match = false;
        val2 = convertToSrc(val1, val2);

        switch (comparator) {
            case EQUALS:
                if (val1 == null && val2 == null) {
                    match = true;
                } else if (val1 == null) {
                    match = false;
                } else if (val2 == null) {
                    match = false;
                } else {
                    match = match(val1, val2);
                }
                break;
            case NOT_EQUALS:
                if (val1 == null && val2 == null) {
                    match = false;
                } else if (val1 == null) {
                    match = true;
                } else if (val2 == null) {
                    match = true;
                } else {
                    match = !match(val1, val2);
                }
                break;
        }
        return match;
    }

    /**
     * Criteria values from JSON are held as strings. When the row value is an Integer or Long, the
     * string is parsed into that type so that equals compares like with like. For example, a row
     * Long 5 and criteria "5" become Long 5 and Long 5. Values of other types pass through
     * unchanged.
     */
    private static Object convertToSrc(Object val1, Object val2) {
        if (val1 instanceof Integer) {
            return Integer.valueOf((String) val2);
        } else if (val1 instanceof Long) {
            return Long.valueOf((String) val2);
        }
        return val2;
    }

    private static boolean match(Object src, Object dest) {
        return src.equals(dest);
    }

    /**
     * Climbs the parent chain by recursion. When data lacks the parent resource's table, the left
     * parent resource is tried instead. If that name is empty, the absent table is kept and the
     * containsTable check skips it. The recursive call runs before the put, so the caller's
     * LinkedHashMap is filled from the root down to the nearest parent.
     */
    private static void fillParents(DataObject data, Row row, HashMap<String, Row> parents, LinkedHashMap<String, Object> identifiers) throws DataAccessException {
        String parentResourceName = ResourceMetaDataUtil.getInstanceByTableName(row.getTableName()).getParentResourceName();
        String parentTableName;
        if (parentResourceName != null && !parentResourceName.isEmpty()) {
            parentTableName = ResourceMetaDataUtil.getInstance(parentResourceName).getTableName();
            if (!data.containsTable(parentTableName)) {
                parentResourceName = ResourceMetaDataUtil.getInstanceByTableName(row.getTableName()).getLeftParentResourceName();
                if (parentResourceName != null && !parentResourceName.isEmpty()) {
                    parentTableName = ResourceMetaDataUtil.getInstance(parentResourceName).getTableName();
                }
            }
            if (parentTableName != null && !parentTableName.isEmpty()) {
                LOGGER.log(Level.FINE, "Parent table present");
                if (data.containsTable(parentTableName)) {
                    Row parent = data.getRow(parentTableName, row);
                    if (parent != null) {
                        fillParents(data, parent, parents, identifiers);
                        parents.put(parentResourceName, parent);
                        ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstanceByTableName(parentTableName);
                        String identifier = rmd.getIdentifier();
                        if (identifier != null) {
                            // Keyed by the identifier name as the metadata gives it, but the value
                            // is read from the row by the upper-case column name.
                            identifiers.put(identifier, parent.get(identifier.toUpperCase()));
                        }
                    }
                }
            }
        }
    }

    /**
     * The Arg carries the current auth header, message, method, URI and service params, and every
     * action receives it. Each action group is caught separately. In POST an AutomationException
     * is logged and the next group still runs. In PRE it is rethrown, which skips the remaining
     * groups and afterAutomation. Other exceptions propagate in both phases.
     */
    private static void doAutomation(DataObject data, AccountsProto.Account.Automation automation, Message message, URI uri, Transferer.Method method, JSONObject serviceParams, Type type) throws Exception {
        Arg arg = new Arg();
        arg.setAuthHeader(AccountsUtil.getCurrentAuthHeader());
        arg.setMessage(message);
        arg.setMethod(method);
        arg.setUri(uri);
        arg.setServiceParams(serviceParams);
        beforeAutomation(automation, arg);

        if (automation.getEmailActionCount() > 0) {
            try {
                doAutoEmailAction(automation, arg);
            } catch (AutomationException e) {
                if (type == Type.POST) {
                    LOGGER.log(Level.WARNING, "Exception while PostAutomation Automation Name : " + automation.getAutomationName() + " message : " + e.getMessage());
                } else {
                    throw e;
                }
            }

        }
        if (automation.getNotifyActionCount() > 0) {
            try {
                doAutoNotifyAction(automation, arg, type);
            } catch (AutomationException e) {
                if (type == Type.POST) {
                    LOGGER.log(Level.WARNING, "Exception while PostAutomation Automation Name : " + automation.getAutomationName() + " message : " + e.getMessage());
                } else {
                    throw e;
                }
            }
        }
        if (automation.getResourceActionCount() > 0) {
            try {
                doAutoResourceMappingAction(automation, arg);
            } catch (AutomationException e) {
                if (type == Type.POST) {
                    LOGGER.log(Level.WARNING, "Exception while PostAutomation Automation Name : " + automation.getAutomationName() + " message : " + e.getMessage());
                } else {
                    throw e;
                }
            }
        }
        afterAutomation(automation, arg);
    }

    
    /**
     * Keeps only parameters whose names start with "s_", taking the first value of each through
     * getParameter. For example, s_x=1&y=2 yields {"s_x":"1"}.
     */
    public static JSONObject getServiceParamsAsJson(HttpServletRequest request) throws JSONException {
        Enumeration<String> paramNames = request.getParameterNames();
        JSONObject serviceParams = new JSONObject();
        if (paramNames != null) {
            while (paramNames.hasMoreElements()) {
                String paramName = paramNames.nextElement();
                if (paramName.startsWith("s_")) {
                    serviceParams.put(paramName, request.getParameter(paramName));
                }
            }
        }
        return serviceParams;
    }

    /**
     * Called once after all actions of an automation have run. Currently does nothing.
     * @param automation
     * @param arg
     */
    private static void afterAutomation(AccountsProto.Account.Automation automation, Arg arg) {

    }

    /**
     * This method will be called once before the automation actions (EmailAction, NotifyAction, ResourceAction) are performed
     * Changes only the auth header based on the automation name. For "createAppAccount" a one time token is created for the user and set as the auth header
     * @param automation
     * @param arg
     */
    public static void beforeAutomation(AccountsProto.Account.Automation automation, Arg arg) {
        if (automation.getAutomationName().equals("createAppAccount") && arg.getMessage() instanceof AccountsProto.Account.AppAccount) {
            try {
                AccountsProto.Account.AppAccount appAccount = (AccountsProto.Account.AppAccount) arg.getMessage();
                String zuid = appAccount.getZuid();
                // if zuid is different from authheader then we login with user and change auth header.
                if (arg.getAuthHeader() == null || !Objects.equals(zuid, arg.getAuthHeader().getZuid())) {
                    Accounts.AuthTokenURI uri = Accounts.getAuthTokenURI(arg.getUri().getResourceSpace(), zuid)
                            .POST(AccountsProto.Account.User.AuthToken.newBuilder().setIsOneTimeToken(true).setServiceDomain(com.adventnet.iam.IAMProxy.getAPITicketDomain()).build());
                    String ticket = uri.getResourceInstance();
                    if (ticket != null) {
                        AuthHeader ah = new AuthHeader();
                        ah.setAuthtoken(ticket, com.adventnet.iam.IAMProxy.getAPITicketDomain());
                        arg.setAuthHeader(ah);
                    }
                }
            } catch (ResourceException e) {
                LOGGER.log(Level.WARNING, null, e);
            }

        }
    }

    /**
     *  This method does the notify action for every notify action present in the automation.
     * @param automation
     * @param arg
     * @param type
     * @throws Exception
     */
    private static void doAutoNotifyAction(AccountsProto.Account.Automation automation, Arg arg, Type type) throws Exception {
        // Notify actions run in list order. The first AutomationException stops the rest of this
        // automation's notify actions.
        if (automation.getNotifyActionCount() > 0) {
            for (AccountsProto.Account.Automation.NotifyAction notifyAction : automation.getNotifyActionList()) {
                String urlToNofify = notifyAction.getUriToNotify();
                doAutoNotifyAction(urlToNofify, arg);
            }
        }
    }

    public static void doAutoNotifyAction(String urlToNofify, Arg arg) throws Exception {
        if (urlToNofify != null) {
            postAndGetResponse(urlToNofify, arg);

        }
    }

    /**
     * POSTs the Arg as JSON, with an Authorization header when one is set. The response is read
     * line by line and concatenated without newlines, stopping at end of stream or at the first
     * empty line. It is then parsed as a Response, and a FAILURE status throws. Every exception,
     * including a failed connection or an error status from getInputStream, is wrapped in an
     * AutomationException.
     */
    private static void postAndGetResponse(String uriStr, Arg arg) {
        HttpURLConnection urlConnection = null;
        InputStream is = null;
        BufferedReader br = null;
        try {
            urlConnection = (HttpURLConnection) new URL(uriStr).openConnection();
            String content = arg.toJSONString();
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Remote url {0} with params : {1}", new Object[]{uriStr, content});
            }
            urlConnection.setRequestMethod("POST");
            if (arg.getAuthHeader() != null) {
                urlConnection.setRequestProperty("Authorization", arg.getAuthHeader().toString());
            }
            urlConnection.setRequestProperty("Content-Type", Representation.ContentType.JSON.toString());
            urlConnection.setRequestProperty("CharacterEncoding", "utf-8");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            OutputStream os = null;
            try {
                os = urlConnection.getOutputStream();
                os.write(content.getBytes());
            } finally {
                if (os != null) {
                    os.flush();
                    os.close();
                }
            }
            urlConnection.connect();
            StringBuilder sb = new StringBuilder();
            br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())));
            String eachLine = br.readLine();
            while (eachLine != null && !"".equals(eachLine)) {
                sb.append(eachLine);
                eachLine = br.readLine();
            }
            String responseStr = sb.toString();
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Output for the URI {0} {1} : {2}", new Object[]{uriStr, content, responseStr});
            }

            Response response = Response.initFromJson(responseStr);
            throwError(response);
        } catch (Exception e) {
            throw new AutomationException(e);
        } finally {

            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                    LOGGER.log(Level.WARNING, null, ex);
                }
            }

            if (br != null) {
                try {
                    br.close();
                } catch (Exception ex) {
                    LOGGER.log(Level.WARNING, null, ex);
                }
            }
        }
    }

    /**
     * Converts a FAILURE status into an AutomationException carrying the response's error code and
     * message. Any other status returns normally.
     */
    private static void throwError(Response response) {
        if (response.getStatus() == Response.Status.FAILURE) {
            throw new AutomationException(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * This method will do the resource action for every resource action present in the automation
     * @param automation
     * @param arg
     * @throws Exception
     */
    private static void doAutoResourceMappingAction(AccountsProto.Account.Automation automation, Arg arg) throws Exception {
        // The target URI is built in the "Accounts" service from resourceUriToUpdate, and the
        // builder is filled from the mappings. POST always creates the resource. PUT and DELETE
        // run only when criteria are present, after their placeholders are filled in. Any other
        // operation, and PUT or DELETE without criteria, does nothing.
        if (automation.getResourceActionCount() > 0)
        {
            for (AccountsProto.Account.Automation.ResourceAction resourceAction : automation.getResourceActionList()) {
                URI uri = new URI("Accounts", resourceAction.getResourceUriToUpdate()); //No I18N
                ResourceType resource = uri.getResource();
                Message.Builder builder = resource.getNewBuilder();
                setResouceMappingValues(resourceAction, builder, arg);
                String method = resourceAction.getResourceOperation().toUpperCase();
                if (method.equals("POST")) //No I18N
                {
                    uri.POST(builder.build());
                } else if (resourceAction.hasResourceCriteria()) {
                    JSONObject criteriAJson = new JSONObject(resourceAction.getResourceCriteria());
                    Criteria crt = AutomationNotifyActionTask.getResourceMappingCriteriaValues(resourceAction, criteriAJson, arg);
                    if (method.equals("PUT")) //No I18N
                    {
                        uri.getQueryString().setCriteria(crt).build().PUT(builder.build());
                    } else if (method.equals("DELETE")) //No I18N
                    {
                        uri.getQueryString().setCriteria(crt).build().DELETE();
                    }
                }
            }
        }
    }

    /**
     * This method will map the resource action values and set them in the resource builder
     * @param resourceAction
     * @param builder
     * @param arg
     * @throws ResourceException
     */

    public static void setResouceMappingValues(AccountsProto.Account.Automation.ResourceAction resourceAction, Message.Builder builder, Arg arg) throws ResourceException {
        Message msg = arg.getMessage();
        // Mappings are fetched for this action using the zaid and automation name of its parent
        // automation, so the proto's parent fields must be set.
        AccountsProto.Account.Automation.ResourceAction.ResourceMapping[] resourceMappinglist = Accounts.getResourceMappingURI(resourceAction.getParent().getZaid(), resourceAction.getParent().getAutomationName(), resourceAction.getResourceActionId()).GETS();
        if (resourceMappinglist == null) {
            return;
        }
        for (AccountsProto.Account.Automation.ResourceAction.ResourceMapping resouceMapping : resourceMappinglist) {
            // Source and destination column names are lowercased before RESTUtil reads or writes
            // the field. A missing source value falls back to the mapping's default value.
            Object value = RESTUtil.getField(msg, resouceMapping.getSrcColumnName().toLowerCase());
            if (value == null) {
                value = resouceMapping.getDefaultValue();
            }
            RESTUtil.setField(builder, resouceMapping.getDestinationColumnName().toLowerCase(), value);
        }

    }

    /**
     * This method will map the resource action criteria values and return the Criteria to do the resource action
     * @param resourceAction
     * @param criteriAJson
     * @param arg
     * @return
     * @throws ResourceException
     * @throws JSONException
     */
    public static Criteria getResourceMappingCriteriaValues(AccountsProto.Account.Automation.ResourceAction resourceAction, JSONObject criteriAJson, Arg arg) throws ResourceException, JSONException {
        // Only mappings whose source field is set in the message go into the placeholder map, and
        // default values are not used here. The top-level criterion and each AND and OR are then
        // substituted. Any placeholder with no value makes the whole result null.
        Message msg = arg.getMessage();
        Map<String, Object> resourceValueMap = new HashMap<>();
        AccountsProto.Account.Automation.ResourceAction.ResourceMapping[] resourceMappinglist = Accounts.getResourceMappingURI(resourceAction.getParent().getZaid(), resourceAction.getParent().getAutomationName(), resourceAction.getResourceActionId()).GETS();
        if (resourceMappinglist == null) {
            resourceMappinglist = new AccountsProto.Account.Automation.ResourceAction.ResourceMapping[0];
        }
        for (AccountsProto.Account.Automation.ResourceAction.ResourceMapping resouceMapping : resourceMappinglist) {
            Object value = RESTUtil.getField(msg, resouceMapping.getSrcColumnName().toLowerCase());
            if (value != null) {
                resourceValueMap.put(RESOURCEMAPPING_CRITERIA_REPLACE_TEMPLATE + resouceMapping.getDestinationColumnName(), value);
            }

        }
        Criteria crt = new Criteria(criteriAJson);
        Criteria newCrt = updateCriteriaFromResourceMap(crt, resourceValueMap);
        if (newCrt != null) {
            // When the top criterion had no placeholder, the same instance comes back. It is
            // copied, including its time period, so the and and or calls below act on a separate
            // object from crt, whose lists are being iterated.
            if (newCrt == crt) {
                newCrt = new Criteria(crt.getResource(), crt.getAttr(), crt.getComparator(), crt.getValue(), crt.isCaseSenitive()).setTimePeriod(crt.getTimePeriod());
            }
            if (crt.hasAND()) {
                List<Criteria> andList = crt.getANDs();
                for (Criteria andcrt : andList) {
                    Criteria andnewCrt = updateCriteriaFromResourceMap(andcrt, resourceValueMap);
                    if (andnewCrt != null) {
                        newCrt.and(andnewCrt);
                    } else {
                        return null;
                    }
                }
            }
            if (crt.hasOR()) {
                List<Criteria> orList = crt.getORs();
                for (Criteria orcrt : orList) {
                    Criteria ornewCrt = updateCriteriaFromResourceMap(orcrt, resourceValueMap);
                    if (ornewCrt != null) {
                        newCrt.or(ornewCrt);
                    } else {
                        return null;
                    }
                }
            }
            return newCrt;
        }
        return null;
    }

    /**
     * This method will check with criteria and update it with the resourceValue Map
     * @param crt
     * @param resourceValueMap
     * @return
     * @throws JSONException
     */
    public static Criteria updateCriteriaFromResourceMap(Criteria crt, Map<String, Object> resourceValueMap) throws JSONException {
        // The criterion's value must be a String. For example, with "$value.zuid" mapped to 123
        // this returns a new Criteria with value 123, carrying only resource, attribute,
        // comparator, value and case flag. With no mapping it returns null, and a non-placeholder
        // value returns crt itself.
        String resource = crt.getResource();
        String attr = crt.getAttr();
        Criteria.Comparator comparator = crt.getComparator();
        boolean caseSenitive = crt.isCaseSenitive();
        String valueTemplate = (String) crt.getValue();
        if (valueTemplate.startsWith(RESOURCEMAPPING_CRITERIA_REPLACE_TEMPLATE)) {
            Object value = resourceValueMap.get(valueTemplate);
            if (value != null) {
                return new Criteria(resource, attr, comparator, value, caseSenitive);
            }
            return null;
        }
        return crt;

    }

    /**
     * This method will send email based on the email template uri of the automation
     * @param automation
     * @param arg
     * @throws JSONException
     * @throws ResourceException
     */
    private static void doAutoEmailAction(AccountsProto.Account.Automation automation, Arg arg) throws JSONException, ResourceException {
        if (automation.getEmailActionCount() > 0)
        {
            for (AccountsProto.Account.Automation.EmailAction emailAction : automation.getEmailActionList()) {
                String emailAddressTonotify = emailAction.getEmailIds();
                String emailTemplateUri = emailAction.getEmailTemplateUri();
                // The template data does not depend on the email action, so each action in the
                // loop builds the same JSON. An action whose template GET returns null sends no
                // mail.
                JSONObject dataJson = AutomationNotifyActionTask.getMailTemplateJsonValues(automation, arg);
                URI mailTemplateURI = new URI("Accounts", emailTemplateUri); //No I18N
                AccountsProto.Account.AppAccount.Template template = (AccountsProto.Account.AppAccount.Template) mailTemplateURI.GET();
                if (template != null) {
                    SendMail sendMail = SendMail.getNewInstance(SendMail.MailType.AUTOMATION_MAIL, template, emailAddressTonotify, dataJson);
                    sendMail.send();
                }
            }
        }
    }

    /**
     * Get the mail template JSON from the automation
     * @param automation
     * @param arg
     * @return
     * @throws JSONException
     */
    public static JSONObject getMailTemplateJsonValues(AccountsProto.Account.Automation automation, Arg arg) throws JSONException {
        // resourceToListen may be a path, and only its last segment names the resource; for
        // example "a/b" uses "b". The result has the upper-cased resource name as key and the
        // resource's attribute JSON as value.
        String resourceToListen = automation.getResourceToListen();
        if (resourceToListen.contains("/")) {
            String[] splited = resourceToListen.split("/");
            if (splited.length >= 1) {
                resourceToListen = splited[splited.length - 1];
            }
        }
        ResourceProto.ResourceMetaData resourseTolistenMetadata = ResourceMetaDataUtil.getInstance(resourceToListen);
        String resourceName = resourseTolistenMetadata.getResourceName().toUpperCase();
        Message msg = arg.getMessage();
        JSONObject dataJson = new JSONObject();
        JSONObject resourceJSON = addResourceAttributestoJson(msg, resourceToListen);
        dataJson.put(resourceName, resourceJSON);
        return dataJson;
    }

    /**
     * Add the resoure attribute to the Json
     * @param msg
     * @param resource
     * @return
     * @throws JSONException
     */
    private static JSONObject addResourceAttributestoJson(Message msg, String resource) throws JSONException {
        // Reads every attribute listed in the resource metadata from the message and adds the
        // non-null ones under their upper-cased names, so unset fields are left out.
        ResourceProto.ResourceMetaData resourseTolistenMetadata = ResourceMetaDataUtil.getInstance(resource);
        List<ResourceProto.ResourceMetaData.Attribute> attributes = resourseTolistenMetadata.getAttributeList();
        JSONObject resourceJSON = new JSONObject();
        for (ResourceProto.ResourceMetaData.Attribute attr : attributes) {
            String fieldName = attr.getAttributeName();
            Object value = RESTUtil.getField(msg, fieldName);
            if (value != null) {
                resourceJSON.put(fieldName.toUpperCase(), value);
            }

        }
        return resourceJSON;
    }

}
