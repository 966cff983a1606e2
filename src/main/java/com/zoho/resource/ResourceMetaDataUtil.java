package com.zoho.resource;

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

	private static final Map<String, ResourceMetaData> BY_NAME = Collections.synchronizedMap(new LinkedHashMap<String, ResourceMetaData>());
	private static final Map<String, ResourceMetaData> BY_TABLE = Collections.synchronizedMap(new LinkedHashMap<String, ResourceMetaData>());
	private static final Set<String> LOADED_CONTEXTS = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Registers a resource of a REST context: its metadata and the message that represents it. A
	 * resource whose table is not given is stored in the table of its name in upper case.
	 */
	public static void addResource(String restContext, ResourceMetaData rmd, Message defaultInstance) {
		if (!rmd.hasTableName()) {
			rmd = rmd.toBuilder().setTableName(rmd.getResourceName().toUpperCase()).build();
		}
		BY_NAME.put(rmd.getResourceName().toLowerCase(), rmd);
		BY_TABLE.put(rmd.getTableName().toLowerCase(), rmd);
		ResourceType.register(rmd.getResourceName(), defaultInstance);
		if (restContext != null) {
			LOADED_CONTEXTS.add(restContext.toLowerCase());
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
			return value instanceof Number ? fd.getEnumType().findValueByNumber(((Number) value).intValue()) : fd.getEnumType().findValueByName(s);
		default:
			return value instanceof String ? value : s;
		}
	}
}
