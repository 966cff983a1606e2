/*
 * Turns a flat joined result table, where each row holds columns from a root resource's table and
 * its related parent and child tables, into protobuf message builders nested by resource
 * hierarchy. The constructor resolves each table's metadata, identifier column, parent table and
 * child resources, then passes every row through constructMessage. constructMessage keys each
 * builder by a REST-style path built by constructBaseUrl, and keyHierarchies records which paths
 * sit under which parent path. getMessages or getMessagesMap then attach children depth-first
 * through appendChildren and return the root messages, which is only meaningful once the
 * constructor has processed all rows.
 */
package com.zoho.data;

import com.zoho.logs.logclient.Tracker;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.Message.Builder;
import com.zoho.resource.CaseInsensitiveKeyMap;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceException.ResourceErrorCode;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto.ResourceMetaData;
import com.zoho.resource.ResourceProto.ResourceMetaData.ChildResource;
import com.zoho.resource.ResourceType;
import com.zoho.resource.URI;
import com.zoho.resource.internal.ResultTableHandler;
import com.zoho.resource.util.RESTUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.LimitExceededException;

public class ResultTableProcessor {

	/**
	 * Records are logged under the handler class's logger name, not this class's.
	 */
	static final Logger LOGGER = Logger.getLogger(ResultTableHandler.class.getName());
	ResultTableHandler rth = null;
	URI uri = null;
	ResourceMetaData rmd = null;
	int	numOfTables	= -1;
	int numOfRows = -1;
	boolean identifiersOnly = false;
	boolean isDoubleSlashURI = false;

	/**
	 * parentTables maps a child table to its parent's table; tableResources maps table to
	 * metadata; resourceTableNames maps resource name case-insensitively to table; tableChildren
	 * lists child resource names per table; tableIdentifiers maps table to the row index of its
	 * own or its parent's identifier column; identifierResources maps identifier name to
	 * lowercased resource name.
	 */
	Map<String, String> parentTables = null;
	Map<String, ResourceMetaData> tableResources = null;
	Map<String, String> resourceTableNames = null;
	Map<String, List<String>> tableChildren = null;
	Map<String, Integer> tableIdentifiers = null;
	Map<String, String> identifierResources = null;

	String rootTableName = null;
	/**
	 * keyHierarchies maps a parent path to its child paths in first-seen order, and the key lists
	 * hold paths of root-resource builders and of builders whose table has no children.
	 */
	Map<String, List<String>> keyHierarchies = null;
	List<String> rootResourceKeys = null;
	List<String> leafResourceKeys = null;
	Map<String, Builder> messageBuilders = null;
	/**
	 * Column index to field; this map and the three below stay null when identifiersOnly is set.
	 */
	Map<Integer, FieldDescriptor> fieldDescriptors = null;
	Map<String, FieldDescriptor> parentFieldDescriptors = null;
	Map<String, Map<String, FieldDescriptor>> parentChildFieldDescriptors = null; // child resource vs parent resource vs field descriptor
	/**
	 * Per resource, the fields of its "<resource>.parent" sub-message type and one builder for it
	 * that is reused across rows.
	 */
	Map<String, Map<String, FieldDescriptor>> parentSubMessageFieldDescriptors = null;
	Map<String, Builder> parentSubMessageBuilder = null;
	
	
	public ResultTableProcessor(ResultTableHandler rth, URI uri, ResourceMetaData rmd, boolean identifiersOnly) throws Exception
	{
		Tracker.traceTime(new Object[] {"Received ResultTable"});
		this.numOfRows = rth.rows.size();
		// The product of rows and columns is checked before any work, so with the default limit
		// 20000 rows by 600 columns (12,000,000 cells) is rejected.
		if(this.numOfRows * rth.columnCount > ResultTableProcessor.getMaxAllowedCells()) {
			throw new LimitExceededException("ResultTable exceeds allowed limit : "+ResultTableProcessor.getMaxAllowedCells()+" incoming rows : "+numOfRows+" columns : "+rth.columnCount);
		}
		
		this.identifiersOnly = identifiersOnly;
		this.rth = rth;
		this.uri = uri;
		// Resources named without an identifier take their identifier from each row instead of the
		// URI, through placeholders in the base URL.
		this.isDoubleSlashURI = uri.getResourcesWithoutIdentifier() != null;

		this.rmd = rmd;
		this.numOfTables = rth.tableColumnMap.size();

		this.parentTables = new HashMap<>(this.numOfTables);
		this.tableResources = new HashMap<>(this.numOfTables);
		this.resourceTableNames = new  CaseInsensitiveKeyMap(this.numOfTables);
		this.tableChildren = new HashMap<>(this.numOfTables);
		this.tableIdentifiers = new HashMap<>();
		this.identifierResources = new HashMap<>();
		this.keyHierarchies = new HashMap<>();
		this.messageBuilders = new HashMap<>();
		this.rootResourceKeys = new ArrayList<>();
		this.leafResourceKeys = new ArrayList<>();
		this.parentChildFieldDescriptors = new HashMap<>();
		
		if(!identifiersOnly)
		{
			this.fieldDescriptors = new HashMap<>();
			this.parentFieldDescriptors = new HashMap<>();
			this.parentSubMessageFieldDescriptors = new HashMap<>();
			this.parentSubMessageBuilder = new HashMap<>();
		}
		
		// Registers every ancestor's identifier name so a joined table with the same identifier
		// name is treated as that ancestor rather than as a clash.
		if(!uri.getType().isJoin())
		{
			ResourceMetaData tmpRMD = rmd;
			while(tmpRMD.hasParentResourceName())
			{
				tmpRMD = ResourceMetaDataUtil.getInstance(tmpRMD.getParentResourceName());
				identifierResources.put(tmpRMD.getIdentifier(), tmpRMD.getResourceName().toLowerCase());
			}
		}
		
		for(String tableName : rth.tableColumnMap.keySet())
		{
			ResourceMetaData tableRmd = ResourceMetaDataUtil.getInstanceByTableName(tableName);
			String resourceName = tableRmd.getResourceName();
			this.resourceTableNames.put(resourceName, tableRmd.getTableName());
			this.tableResources.put(tableRmd.getTableName(), tableRmd);
		}
		
		// This pass runs after the first one because parent lookups below need every table already
		// present in resourceTableNames.
		for(Entry<String, ResourceMetaData> e : tableResources.entrySet())
		{
			String tableName = e.getKey();
			ResourceMetaData tableRmd = e.getValue();
			String resourceName = tableRmd.getResourceName();
			if(tableRmd.hasIdentifier())
			{
				tableIdentifiers.put(tableName, rth.getColumnIndex(tableRmd.getTableName(), tableRmd.getIdentifier()));
				String id = tableRmd.getIdentifier();
				// An identifier name already owned by another resource is allowed only when one
				// resource is a child of the other; two unrelated tables both using "id" end in
				// Z101.
				if(identifierResources.containsKey(id))
				{
					String identifierResourceName = identifierResources.get(id);
					if(!resourceName.equalsIgnoreCase(identifierResourceName))
					{
						if(ResourceMetaDataUtil.getChildResource(ResourceMetaDataUtil.getInstance(identifierResourceName), resourceName) == null && ResourceMetaDataUtil.getChildResource(tableRmd, identifierResourceName) == null)
						{
							throw new ResourceException(ResourceErrorCode.Z101, "Duplicate identifier '"+id+"' for the URI "+uri);
						}
					}
				}
				else
				{
					identifierResources.put(id, resourceName.toLowerCase());
				}
			}
			else if(tableRmd.hasParentResourceName())
			{
				// A table without its own identifier borrows its parent's identifier column, so
				// its rows group under the parent; if the parent table is absent, no entry is made
				// and constructMessage later throws for this table.
				String parentResource = tableRmd.getParentResourceName();
				ResourceMetaData parentRmd = this.tableResources.get(resourceTableNames.get(parentResource));
				if(parentRmd != null && parentRmd.hasIdentifier())
					this.tableIdentifiers.put(tableName, rth.getColumnIndex(parentRmd.getTableName(), parentRmd.getIdentifier()));
			}
			else		{
				throw new ResourceException(ResourceErrorCode.Z101, " Table Name : "+tableName+" does not have an identifier");
			}
			// For a child resource, stores the field in each present parent and left parent
			// message that holds it, keyed by lowercased parent name; appendChildren reads it.
			if(tableRmd.hasParentResourceName()) {
				String parentChildFieldName = RESTUtil.toVariableName(resourceName);
				String parent = tableRmd.getParentResourceName();
				Map<String, FieldDescriptor> map = new HashMap<>();
				if(this.resourceTableNames.containsKey(parent)) {
					Map<String, FieldDescriptor> pfds = DBUtil.getFieldDescriptors(parent);
					map.put(parent.toLowerCase(), pfds.get(parentChildFieldName));
				}
				if(tableRmd.hasLeftParentResourceName()) {
					parent = tableRmd.getLeftParentResourceName();
					if(this.resourceTableNames.containsKey(parent)) {
						Map<String, FieldDescriptor> pfds = DBUtil.getFieldDescriptors(parent);
						map.put(parent.toLowerCase(), pfds.get(parentChildFieldName));
					}
				}
				parentChildFieldDescriptors.put(resourceName.toLowerCase(), map);
			}
			if(!identifiersOnly)
			{
				// Column names are lowercased to match field names; columns without a matching
				// field map to null and are skipped when filling messages.
				Map<String, FieldDescriptor> fds = DBUtil.getFieldDescriptors(resourceName);
				for(int idx : rth.tableColumnMap.get(tableName))
				{
					String cName = rth.metadata.getColumnName(idx).toLowerCase();
					fieldDescriptors.put(idx, fds.get(cName));
				}
				parentFieldDescriptors.put(resourceName, fds.get("parent"));
				
				String parentFieldResource = resourceName + "." + "parent";
				Map<String, FieldDescriptor> pfd = DBUtil.getFieldDescriptors(parentFieldResource);
				this.parentSubMessageFieldDescriptors.put(resourceName, pfd);
				this.parentSubMessageBuilder.put(resourceName, ResourceType.getInstance(parentFieldResource).getNewBuilder());
				
			}
		}
		// The parent table prefers the parent resource and falls back to the left parent only when
		// the parent is not in the result.
		for(ResourceMetaData tableRmd : this.tableResources.values())
		{
			if(!tableRmd.hasParentResourceName())
			{
				this.rootTableName = tableRmd.getTableName();
			}
			else
			{
				String parent = tableRmd.getParentResourceName();
				if(this.resourceTableNames.containsKey(parent))
				{
					this.parentTables.put(tableRmd.getTableName(), resourceTableNames.get(parent));
				}
				else {
					if(tableRmd.hasLeftParentResourceName()) {
						parent = tableRmd.getLeftParentResourceName();
						if(this.resourceTableNames.containsKey(parent)) {
							this.parentTables.put(tableRmd.getTableName(), resourceTableNames.get(parent));
						}
					}
				}
			}
			// A child is listed only when its table is in the result and its parent or left parent
			// name equals this resource's name exactly.
			for(ChildResource child : tableRmd.getChildResourceList())
			{
				String childResourceTable = this.resourceTableNames.get(child.getResourceName());
				if(childResourceTable != null)
				{
					if(!this.tableChildren.containsKey(tableRmd.getTableName()))
					{
						this.tableChildren.put(tableRmd.getTableName(), new ArrayList<String>());
					}
					ResourceMetaData childRmd = this.tableResources.get(childResourceTable);
					if(tableRmd.getResourceName().equals(childRmd.getParentResourceName()) || tableRmd.getResourceName().equals(childRmd.getLeftParentResourceName()))
						this.tableChildren.get(tableRmd.getTableName()).add(child.getResourceName());
				}
			}
		}
		
		String baseUrl = constructBaseUrl(uri, rth.getRow());
		// The root table is taken from the requested resource, replacing whatever the loop above
		// assigned.
		this.rootTableName = this.resourceTableNames.get(rmd.getResourceName());
		Tracker.traceTime(new Object[] {"Message Construction Started"});
		for(Object[] row : rth.rows)
		{
			constructMessage(this.rootTableName, baseUrl, row, true);
		}
		Tracker.traceTime(new Object[] {"Message Construction Finished"});
	}
	
	/**
	 * Builds or reuses the builder for one table in one row, then recurses into that table's
	 * children with this builder's path as their base. Example: base "/project/7" and child task
	 * with identifier 3 give path "/project/7/task/3". When the path already has a builder, only
	 * the children are visited, so a parent repeated across joined rows contributes its fields
	 * once while each row can still add new children.
	 */
	public final void constructMessage(String tableName, String baseUrl, Object[] row, boolean isRootResource) throws Exception
	{		
		int id_index = -1;
		if(this.tableIdentifiers.containsKey(tableName))
			id_index = this.tableIdentifiers.get(tableName);
		else
			throw new ResourceException(ResourceErrorCode.Z101, tableName+" not found in the result table, while processing the uri "+uri);
		
		Object identifier = row[id_index];
		
		// A null identifier means this row has no member of this resource, typically from an outer
		// join.
		if(identifier == null)
		{
			return; // if identifier is null, then the current list of resource doesn't have a member.
		}
	
		ResourceMetaData tableRmd = this.tableResources.get(tableName);
		String resourceName = tableRmd.getResourceName();
		
		// Replaces each "#$resource#" placeholder with that resource's identifier from the current
		// row.
		if(this.isDoubleSlashURI)
		{
			for (String resource: this.uri.getResourcesWithoutIdentifier())
			{
				String value = row[this.tableIdentifiers.get(this.resourceTableNames.get(resource))].toString();
				baseUrl = baseUrl.replaceAll("#\\$"+resource+"#", value);
			}
		}
		String uniquePathToRoot = baseUrl;
		if(identifier!=null)
		{
			boolean isChildResource = !rmd.getResourceName().equals(resourceName);
			StringBuilder sb = isChildResource ? new StringBuilder(baseUrl).append('/').append(resourceName.toLowerCase()) : new StringBuilder(baseUrl);
			// An instance root already ends with its identifier from constructBaseUrl, and tables
			// that borrow a parent identifier get no identifier segment, so they yield one builder
			// per parent path.
			if((isChildResource || !uri.isInstance()) && tableRmd.hasIdentifier()) {
				sb.append('/').append(identifier).toString();
			}
			uniquePathToRoot = sb.toString();
		}
			
			
	
		if(this.messageBuilders.containsKey(uniquePathToRoot))
		{
			Builder mb = this.messageBuilders.get(uniquePathToRoot);
			if(this.tableChildren.containsKey(tableName))
				for(String childResource : this.tableChildren.get(tableName))
					constructMessage(this.resourceTableNames.get(childResource), uniquePathToRoot, row, false);
			return;
		}

		Builder mb = identifiersOnly ? null : ResourceType.getInstance(resourceName).getNewBuilder();

		// A builder is made only if at least one of this table's columns is non-null; in
		// identifiersOnly mode the first non-null value is enough and no fields are set.
		boolean	emptyRow = true;
		for(int i : this.rth.tableColumnMap.get(tableName))
		{
			// Column indexes in tableColumnMap are 1-based, as with JDBC metadata, while the row
			// array is 0-based.
			Object value = row[i-1];
			if(value == null)
				continue;
			emptyRow = false;
			if(this.identifiersOnly)
				break;
			FieldDescriptor fd = this.fieldDescriptors.get(i);
			if(fd == null)
				continue;
			if(fd.getJavaType().equals(FieldDescriptor.JavaType.BYTE_STRING)) {
				// Byte fields may arrive as a stream or a raw array.
				byte[] bytes = value instanceof ByteArrayInputStream? DBUtil.getBytes((ByteArrayInputStream) value) : (byte[])value;
				if(bytes != null)
					mb.setField(fd, ByteString.copyFrom(bytes));
			}
			else if(fd.getJavaType().equals(FieldDescriptor.JavaType.BOOLEAN) ) {
				// A Boolean false or an Integer 0 maps to false; any other non-null value maps to
				// true.
				mb.setField(fd, (value instanceof Boolean && !(boolean)value) || value.equals(0) ? Boolean.FALSE : Boolean.TRUE);
			}
			else {
				// The class is matched by simple name, and such values are stored as their string
				// form.
				if(value.getClass().getSimpleName().equals("PGobject"))
					mb.setField(fd, String.valueOf(value));
				else
					mb.setField(fd, value);
			}
		}
		if(emptyRow)
		{
			return;
		}
		if(!this.identifiersOnly && tableRmd.hasParentResourceName()) {
			addParentSubMessage(mb, resourceName, baseUrl);
		}
		// Stored under its path so later rows with the same path reuse this builder instead of
		// making a new one.
		this.messageBuilders.put(uniquePathToRoot, mb);

		if(this.tableChildren.containsKey(tableName))
			for(String childTable : this.tableChildren.get(tableName))
				constructMessage(this.resourceTableNames.get(childTable), uniquePathToRoot, row, false);
		
		if(!this.tableChildren.containsKey(tableName))
			this.leafResourceKeys.add(uniquePathToRoot);
		
		// Non-root builders are filed under the parent's path, which is what appendChildren walks.
		if(!isRootResource)
		{
			if(!this.keyHierarchies.containsKey(baseUrl))
				this.keyHierarchies.put(baseUrl, new ArrayList<>());
			this.keyHierarchies.get(baseUrl).add(uniquePathToRoot);
		}

		// Because an existing path returns early above, each root path is added at most once, in
		// row order.
		if(this.rmd.getResourceName().equals(resourceName))
			this.rootResourceKeys.add(uniquePathToRoot);
	
	}
	
	/**
	 * Nodes alternate resource and identifier, hence the step of two; only the part before the
	 * first dot of a node is used. For a task collection under project 7 with context "/ctx" the
	 * result is "/ctx/project/7/task". An identifier comes from the row when the resource's table
	 * is in the result, otherwise from the URI, and is skipped when null.
	 */
	public final String constructBaseUrl(URI uri, Object[] row) throws Exception
	{		
		String[] nodes = uri.getNodes();
		
		StringBuilder sb = new StringBuilder(uri.getRESTContext()); // appending the rest context path
		
		for(int i=0;i<nodes.length;i+=2)
		{
			String resource = nodes[i].indexOf('.') > 0 ? nodes[i].split("\\.")[0] : nodes[i];
			ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(resource);
			String tableName = rmd.getTableName();
			sb.append('/').append(resource);
			if(uri.getResourceType().equals(resource) && !uri.isInstance()) //  for collections last resource, no need for appending identifier as it always be null
				break;
			else
			{
				if(this.isDoubleSlashURI && uri.getResourcesWithoutIdentifier().contains(resource)) {
					sb.append("/#$").append(resource).append('#');
				} else {
					Object value;
					value = this.tableIdentifiers.containsKey(tableName) ? (value = row[this.tableIdentifiers.get(tableName)]) : uri.getIdentifier(resource);
					if(value != null) //extra condition for the cases like 'z.subject  = z.ownerProject.identifier'
						sb.append('/').append(value);
				}
			}
			
		}
		
		return sb.toString();
	}
	/**
	 * Depth-first: each child first receives its own children, then is built and set or added on
	 * the parent through the field recorded for that parent. Every call adds children again, so it
	 * should run once per builder.
	 */
	public Builder appendChildren(String key, Builder parent)
	{
		if(this.keyHierarchies != null && !this.keyHierarchies.isEmpty() && this.keyHierarchies.containsKey(key))
		{
			for(String childKey : this.keyHierarchies.get(key))
			{
				Builder cmb = this.messageBuilders.get(childKey);
				if(cmb == null) //If the resource is missed in select clause, then it won't add in messageBuilders map.
				{
					LOGGER.log(Level.INFO, "No message builder found for the childkey {0} of the parent key {1} while processing the URI : {2}", new Object[] {childKey, key, uri});
					continue;
				}
				if(this.keyHierarchies.containsKey(childKey))
				{
					appendChildren(childKey, cmb);
				}
				// Both resource names are recovered from the paths themselves.
				String childResourceName = findResourceName(childKey);
				FieldDescriptor pfd = this.parentChildFieldDescriptors.get(childResourceName).get(findResourceName(key));
				Message c = cmb.build();
				if(pfd.isRepeated())
					parent.addRepeatedField(pfd, c);
				else
					parent.setField(pfd, c);
			}
		}
		return parent;
	}
	
	/**
	 * Fills the resource's parent sub-message with ancestor identifiers parsed from the base URL.
	 * "/project/7/task/3" splits into "", "project", "7", "task", "3", giving project to 7 and
	 * task to 3. Each sub-message field whose name is a known identifier gets the value of the
	 * segment owned by that identifier's resource, converted to the field's type.
	 */
	public final Builder addParentSubMessage(Builder mb, String resourceName, String baseUrl) throws Exception {
		String[] parents = baseUrl.split("/");
		FieldDescriptor pfd = this.parentFieldDescriptors.get(resourceName); // parent or left parent
		// A base URL with no more than one segment after the leading slash has no parent path, so
		// no parent sub-message is added; nor is one to a message with no parent field.
		if(parents.length <= 2 || pfd == null) {
			return mb;
		}
		Map<String, FieldDescriptor> fieldDescriptors = this.parentSubMessageFieldDescriptors.get(resourceName);
		Builder pb = this.parentSubMessageBuilder.get(resourceName); // parent or left parent submessage builder
		Map<String, String> identifiers = new HashMap<>(parents.length);
		for(int i = 1; i < parents.length; i+=2) {
			if(i+1 < parents.length) {
				identifiers.put(parents[i], parents[i+1]);
			}
		}
		for(Entry<String, FieldDescriptor> e : fieldDescriptors.entrySet()) {
			String parentResourceName = e.getKey();
			if(this.identifierResources.containsKey(parentResourceName)) {
				String parentIdentifier = identifiers.get(this.identifierResources.get(parentResourceName));
				pb.setField(e.getValue(), RESTUtil.convert(e.getValue().getJavaType(), parentIdentifier));
			}
		}
		mb.setField(pfd, pb.build());
		return mb;
	}
	/**
	 * Returns null rather than an empty list when no root builder was made; root keys without a
	 * builder are logged and skipped.
	 */
	public List<Message> getMessages()
	{
		if(this.rootResourceKeys == null || this.rootResourceKeys.isEmpty())
			return null;
		List<Message> messages = new ArrayList<>(this.rootResourceKeys.size());
		for(String key : this.rootResourceKeys)
		{
			Builder mb = this.messageBuilders.get(key);
			if(mb == null) { //null check for queries having child fields in filter with parent resources in the select clause. Ex :  zc$roles and z.roles(name = 'admin')	
				LOGGER.log(Level.INFO, "No message builder found for the root resource key {0} while processing the uri {1}", new Object[] {key, uri});
				continue;
			}
			appendChildren(key, mb);
			messages.add(mb.build());
		}
		return messages;
	}
	
	/**
	 * Keeps root key order and returns the builders unbuilt, with children already attached.
	 */
	public Map<String, Builder> getMessagesMap()
	{
		if(this.rootResourceKeys == null || this.rootResourceKeys.isEmpty())
			return null;
		LinkedHashMap<String, Builder> messagesMap = new LinkedHashMap<>(this.rootResourceKeys.size());
		for(String key : this.rootResourceKeys)
		{
			Builder mb = this.messageBuilders.get(key);
			appendChildren(key, mb);
			messagesMap.put(key, mb);
		}
		return messagesMap;
	}
	
	/**
	 * These getters return the live internal collections.
	 */
	public List<String> getRootResourceKeys()
	{
		return rootResourceKeys;
	}
	public Map<String, List<String>> getKeyHierarchy()
	{
		return keyHierarchies;
	}
	public Map<String, Builder> getMessageBuilders()
	{
		return messageBuilders;
	}
	/**
	 * Static, so a change through the setter applies to every instance constructed afterwards.
	 */
	private static long		maxAllowedCells	= 10000000l;
	public static long getMaxAllowedCells() {
		return maxAllowedCells;
	}
	public static void setMaxAllowedCells(long maxAllowedCells) {
		ResultTableProcessor.maxAllowedCells = maxAllowedCells;
	}
	/**
	 * An odd token count (the leading slash adds an empty first token) means the path ends in an
	 * identifier, so the name is the second to last token: "/project/7/task/3" and
	 * "/project/7/task" both give "task".
	 */
	public static String findResourceName(String key)
	{
		String[] tokens = key.split("/");
		boolean isInstance = tokens.length % 2 == 1;
		return tokens[tokens.length-(isInstance ? 2 : 1)] ;
	}
}
