package com.zoho.resource;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.zoho.resource.ResourceProto.ResourceMetaData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registry of the resources' metadata, by resource name and by table name (both
 * case-insensitive), and of the REST contexts whose resources have been loaded.
 */
public class ResourceMetaDataUtil {

	/**
	 * Keys are lower-cased names. LinkedHashMap keeps registration order, which
	 * getResourceMetaData and getAllTableNames return.
	 */
	private static final Map<String, ResourceMetaData> BY_NAME = Collections.synchronizedMap(new LinkedHashMap<String, ResourceMetaData>());
	private static final Map<String, ResourceMetaData> BY_TABLE = Collections.synchronizedMap(new LinkedHashMap<String, ResourceMetaData>());
	private static final Set<String> LOADED_CONTEXTS = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Registers a resource of a REST context: its metadata and the message that represents it. A
	 * resource whose table is not given is stored in the table of its name in upper case; the path
	 * from the root resource is taken from the parent's when not given.
	 */
	public static void addResource(String restContext, ResourceMetaData rmd, Message defaultInstance) {
		if (!rmd.hasTableName()) {
			// A resource named "Account" with no table name gets the table "ACCOUNT".
			rmd = rmd.toBuilder().setTableName(rmd.getResourceName().toUpperCase()).build();
		}
		// the resources from the root down to this one, "Account/User"
		ResourceMetaData parent = rmd.hasParentResourceName() ? getInstance(rmd.getParentResourceName()) : null;
		// The parent must be registered first; otherwise the path stays unset. A parent without a
		// path of its own contributes just its name.
		if (!rmd.hasShortestPathToRoot() && parent != null) {
			rmd = rmd.toBuilder().setShortestPathToRoot((parent.hasShortestPathToRoot() ? parent.getShortestPathToRoot() : parent.getResourceName()) + "/" + rmd.getResourceName()).build();
		}
		// a resource that its context's rest.properties gives a custom.handler is served by that handler
		if (restContext != null && RESTProperties.getInstance(restContext).getCustomResourceHandler(rmd.getResourceName()) != null) {
			rmd = rmd.toBuilder().setIsCustom(true).build();
		}
		if (!rmd.hasIndex()) {
			// A resource registered again keeps its index. A new one gets the count before it is
			// added, so indexes run 0, 1, 2 in order of first registration.
			ResourceMetaData registered = BY_NAME.get(rmd.getResourceName().toLowerCase());
			rmd = rmd.toBuilder().setIndex(registered != null ? registered.getIndex() : BY_NAME.size()).build();
		}
		BY_NAME.put(rmd.getResourceName().toLowerCase(), rmd);
		BY_TABLE.put(rmd.getTableName().toLowerCase(), rmd);
		ResourceType.register(rmd.getResourceName(), defaultInstance);
		// An existing table definition is kept; only a missing one is built from the message.
		if (!MetaDataUtil.hasTableDefinition(rmd.getTableName())) {
			MetaDataUtil.addTableDefinition(getTableDefinition(rmd, defaultInstance));
		}
		if (restContext != null) {
			LOADED_CONTEXTS.add(restContext.toLowerCase());
		}
	}

	/**
	 * The table of a resource whose table is not defined otherwise, as a row and its message map onto
	 * each other: a column (the field name in upper case) for each field that is not a message, and the
	 * key columns of the parent's table, referring to the parent's row. The key is the parent's key and
	 * the identifier.
	 */
	static TableDefinition getTableDefinition(ResourceMetaData rmd, Message defaultInstance) {
		TableDefinition td = new TableDefinition(rmd.getTableName());
		List<String> key = new ArrayList<String>();
		TableDefinition parent = null;
		if (rmd.hasParentResourceName() && getInstance(rmd.getParentResourceName()) != null) {
			try {
				// A registered parent whose table definition cannot be read stops the registration
				// with IllegalStateException.
				parent = MetaDataUtil.getTableDefinitionByName(getInstance(rmd.getParentResourceName()).getTableName());
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		}
		List<ForeignKeyColumnDefinition> fkColumns = new ArrayList<ForeignKeyColumnDefinition>();
		// The parent's key columns come first, so the key is the parent's key followed by the
		// identifier. Each column copies the parent column's type and length.
		if (parent != null && parent.getPrimaryKey() != null) {
			for (String c : parent.getPrimaryKey().getColumnList()) {
				ColumnDefinition pcd = parent.getColumnDefinitionByName(c);
				ColumnDefinition cd = new ColumnDefinition(c, pcd.getSQLType(), pcd.getMaxLength(), false, null);
				td.addColumnDefinition(cd);
				fkColumns.add(new ForeignKeyColumnDefinition(cd, pcd));
				key.add(c);
			}
		}
		for (FieldDescriptor fd : defaultInstance.getDescriptorForType().getFields()) {
			String column = fd.getName().toUpperCase();
			// Message and repeated fields get no column, and a field named like a parent key
			// column is not added twice.
			if (fd.getJavaType() == FieldDescriptor.JavaType.MESSAGE || fd.isRepeated() || td.getColumnDefinitionByName(column) != null) {
				continue;
			}
			boolean isKey = fd.getName().equalsIgnoreCase(rmd.getIdentifier());
			// a key column of text or bytes is of a bounded length: 150 holds a captcha digest ("<level>_C_" and 128 hex
			// digits), and five such columns still fit in one index
			boolean bounded = isKey && (fd.getJavaType() == FieldDescriptor.JavaType.STRING || fd.getJavaType() == FieldDescriptor.JavaType.BYTE_STRING);
			int type = bounded && fd.getJavaType() == FieldDescriptor.JavaType.BYTE_STRING ? java.sql.Types.VARBINARY : sqlType(fd);
			// a field's default (proto2 [default = ...]) is the column's default
			Object defaultValue = fd.hasDefaultValue() && fd.getJavaType() != FieldDescriptor.JavaType.ENUM ? fd.getDefaultValue() : null;
			// The max length is 0 except for bounded key columns. The fourth argument is false
			// only for key columns, as for the parent's key columns above.
			td.addColumnDefinition(new ColumnDefinition(column, type, bounded ? 150 : 0, !isKey, defaultValue));
			if (isKey) {
				key.add(column);
			}
		}
		if (!key.isEmpty()) {
			td.setPrimaryKey(new PrimaryKeyDefinition(key));
		}
		// fkColumns is non-empty only when a parent table was found, so parent is not null here.
		// The key is named like "USER_FK".
		if (!fkColumns.isEmpty()) {
			td.addForeignKey(new ForeignKeyDefinition(rmd.getTableName() + "_FK", rmd.getTableName(), parent.getTableName(), fkColumns));
		}
		return td;
	}

	private static int sqlType(FieldDescriptor fd) {
		// MESSAGE fields never reach here. ENUM and STRING both fall to VARCHAR.
		switch (fd.getJavaType()) {
		case INT: return java.sql.Types.INTEGER;
		case LONG: return java.sql.Types.BIGINT;
		case BOOLEAN: return java.sql.Types.BOOLEAN;
		case DOUBLE: return java.sql.Types.DOUBLE;
		case FLOAT: return java.sql.Types.REAL;
		case BYTE_STRING: return java.sql.Types.BLOB;
		default: return java.sql.Types.VARCHAR;
		}
	}

	/** The resources stored in template tables (those with a base table name), by resource name. */
	public static Map<String, ResourceMetaData> getTemplateTablesRMD() {
		Map<String, ResourceMetaData> map = new LinkedHashMap<String, ResourceMetaData>();
		// Iterating a synchronized map must hold its lock; the returned copy lets callers iterate
		// without it.
		synchronized (BY_NAME) {
			for (ResourceMetaData rmd : BY_NAME.values()) {
				if (rmd.hasBaseTableName()) {
					map.put(rmd.getResourceName(), rmd);
				}
			}
		}
		return map;
	}

	/**
	 * Points each template resource at its current table, {@code <baseTableName>_<instance id>},
	 * with the instance ids of the context's template table classes.
	 */
	public static void updateRMDTableName(String restContext) {
		Map<String, TemplateTableInterface> instances = RESTProperties.getInstance(restContext).getTemplateTableClassMap();
		// The loop runs over a copy, so the puts into BY_NAME below do not disturb it. The name is
		// rebuilt from the base table name each time, so a second call turns "LOG_3" into "LOG_4",
		// not "LOG_3_4".
		for (ResourceMetaData rmd : getTemplateTablesRMD().values()) {
			TemplateTableInterface tti = instances.get(rmd.getBaseTableName().toLowerCase());
			if (tti == null) {
				tti = instances.get(rmd.getResourceName().toLowerCase());
			}
			if (tti != null) {
				ResourceMetaData updated = rmd.toBuilder().setTableName(rmd.getBaseTableName() + "_" + tti.getInstanceID()).build();
				// The old table name is removed, so getInstanceByTableName no longer finds the
				// resource under it.
				BY_TABLE.remove(rmd.getTableName().toLowerCase());
				BY_NAME.put(updated.getResourceName().toLowerCase(), updated);
				BY_TABLE.put(updated.getTableName().toLowerCase(), updated);
			}
		}
	}

	/**
	 * The most bytes a row of the table takes: the sum of its columns' maximum lengths (8 for a
	 * column without one); null for a table that is not defined.
	 */
	public static Long getRequiredStorageSize(String tableName) {
		try {
			if (!com.adventnet.db.persistence.metadata.util.MetaDataUtil.hasTableDefinition(tableName)) {
				return null;
			}
			long size = 0;
			for (com.adventnet.db.persistence.metadata.ColumnDefinition cd : com.adventnet.db.persistence.metadata.util.MetaDataUtil.getTableDefinitionByName(tableName).getColumnList()) {
				// For example, a VARCHAR(150) key and an INTEGER column without a length give 158.
				// An error reading the definition also returns null.
				size += cd.getMaxLength() > 0 ? cd.getMaxLength() : 8;
			}
			return size;
		} catch (Exception ex) {
			return null;
		}
	}

	public static boolean isLoaded(String restContext) {
		return restContext != null && LOADED_CONTEXTS.contains(restContext.toLowerCase());
	}

	public static ResourceMetaData getInstance(String resourceName) {
		return resourceName == null ? null : BY_NAME.get(resourceName.toLowerCase());
	}

	public static ResourceMetaData getInstanceByTableName(String tableName) {
		return tableName == null ? null : BY_TABLE.get(tableName.toLowerCase());
	}

	public static boolean containsResourceMetadata(String resourceName) {
		return getInstance(resourceName) != null;
	}

	/** All metadata keyed by resource name as registered. */
	public static Map<String, ResourceMetaData> getResourceMetaData() {
		Map<String, ResourceMetaData> all = new LinkedHashMap<String, ResourceMetaData>();
		synchronized (BY_NAME) {
			for (ResourceMetaData rmd : BY_NAME.values()) {
				all.put(rmd.getResourceName(), rmd);
			}
		}
		return all;
	}

	public static List<String> getAllTableNames() {
		List<String> names = new ArrayList<String>();
		synchronized (BY_NAME) {
			for (ResourceMetaData rmd : BY_NAME.values()) {
				names.add(rmd.getTableName());
			}
		}
		return names;
	}

	/** The child entry of rmd for childName, or null when rmd has no such child. */
	public static ResourceMetaData.ChildResource getChildResource(ResourceMetaData rmd, String childName) {
		if (rmd == null) {
			return null;
		}
		for (ResourceMetaData.ChildResource cr : rmd.getChildResourceList()) {
			if (cr.getResourceName().equalsIgnoreCase(childName)) {
				return cr;
			}
		}
		return null;
	}

	/** Converts a value (a string from a URI, or a value of another type) to the field's Java type. */
	public static Object getType(FieldDescriptor fd, Object value) {
		if (value == null) {
			return null;
		}
		String s = String.valueOf(value);
		switch (fd.getJavaType()) {
		// A Number is narrowed, so 3.7 gives 3 for INT. A string that is not a number throws
		// NumberFormatException.
		case INT:
			return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(s);
		case LONG:
			return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(s);
		case FLOAT:
			return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(s);
		case DOUBLE:
			return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(s);
		case BOOLEAN:
			return value instanceof Boolean ? value : Boolean.valueOf(s);
		case BYTE_STRING:
			return value instanceof ByteString ? value : ByteString.copyFromUtf8(s);
		case ENUM:
			// Both lookups give null for an unknown number or name.
			return value instanceof Number ? fd.getEnumType().findValueByNumber(((Number) value).intValue()) : fd.getEnumType().findValueByName(s);
		default:
			return value instanceof String ? value : s;
		}
	}
}
