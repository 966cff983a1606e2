package com.zoho.resource.util;

import com.adventnet.ds.query.Column;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto.ResourceMetaData;

import java.io.Closeable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers of the REST resource framework. A resource message holds its parent resource in its
 * "parent" field and its child resources in repeated message fields.
 */
public class RESTUtil {

	private static final Logger LOGGER = Logger.getLogger(RESTUtil.class.getName());
	public static final String PARENT_FIELD = "parent";
	private static boolean templateInitialized = false;

	/**
	 * Blank strings and empty collections, maps or arrays are not valid. Any other non-null object
	 * is valid, 0 and false included.
	 */
	public static boolean isValid(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof String) {
			return !((String) o).trim().isEmpty();
		}
		if (o instanceof Collection) {
			return !((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return !((Map<?, ?>) o).isEmpty();
		}
		if (o.getClass().isArray()) {
			return java.lang.reflect.Array.getLength(o) > 0;
		}
		return true;
	}

	public static void safeClose(AutoCloseable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception ex) {
				// A failure on close is only logged at FINE; the caller never sees it.
				LOGGER.log(Level.FINE, null, ex);
			}
		}
	}

	public static void safeClose(Closeable c) {
		// The cast selects the AutoCloseable overload. Without it, this method would call itself.
		safeClose((AutoCloseable) c);
	}

	/** Read-only mode is set by the system property accounts.readonly.mode. */
	public static boolean isReadOnlyMode() {
		// True only when the property is "true", ignoring case; unset means false.
		return Boolean.getBoolean("accounts.readonly.mode");
	}

	public static void setIsTemplateInitialized(boolean initialized) {
		templateInitialized = initialized;
	}

	public static boolean isTemplateInitialized() {
		return templateInitialized;
	}

	public static Class getClass(String className) throws ClassNotFoundException {
		// Loads the class through the thread's context class loader without initializing it.
		return Thread.currentThread().getContextClassLoader().loadClass(className);
	}

	public static Long getLong(Object value) {
		if (value == null) {
			return null;
		}
		// Numbers are truncated: 3.9 gives 3. Strings are trimmed and parsed, so " 42 " gives 42
		// and "4.2" throws NumberFormatException.
		return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value).trim());
	}

	/** The value of a field found by name (case-insensitively), or null when it is absent or unset. */
	public static Object getField(com.google.protobuf.MessageOrBuilder message, String fieldName) {
		if (message == null || fieldName == null) {
			return null;
		}
		FieldDescriptor fd = findField(message.getDescriptorForType(), fieldName);
		// Repeated fields have no presence, so they come back as their list, which is empty when
		// unset.
		if (fd == null || (!fd.isRepeated() && !message.hasField(fd))) {
			return null;
		}
		return message.getField(fd);
	}

	private static FieldDescriptor findField(com.google.protobuf.Descriptors.Descriptor d, String fieldName) {
		// The exact name is tried first. Otherwise the first field whose name matches ignoring
		// case is used.
		FieldDescriptor fd = d.findFieldByName(fieldName);
		if (fd == null) {
			for (FieldDescriptor f : d.getFields()) {
				if (f.getName().equalsIgnoreCase(fieldName)) {
					return f;
				}
			}
		}
		return fd;
	}

	/** Sets a field found by name, converting the value to the field's type; unknown fields are skipped. */
	public static void setField(Message.Builder builder, String fieldName, Object value) {
		FieldDescriptor fd = findField(builder.getDescriptorForType(), fieldName);
		// A null value leaves the field as it is rather than clearing it.
		if (fd != null && value != null) {
			builder.setField(fd, ResourceMetaDataUtil.getType(fd, value));
		}
	}

	public static Object convert(FieldDescriptor.JavaType type, Object value) {
		if (value == null) {
			return null;
		}
		// Values are parsed from their string form, so "12.0" for an INT throws. BOOLEAN is true
		// only for "true", ignoring case. Enums and messages come back as the string.
		String s = String.valueOf(value);
		switch (type) {
		case INT:
			return Integer.valueOf(s);
		case LONG:
			return Long.valueOf(s);
		case FLOAT:
			return Float.valueOf(s);
		case DOUBLE:
			return Double.valueOf(s);
		case BOOLEAN:
			return Boolean.valueOf(s);
		case BYTE_STRING:
			return ByteString.copyFromUtf8(s);
		default:
			return s;
		}
	}

	/** A field that holds the parent resource. */
	public static boolean isParents(String fieldName) {
		return PARENT_FIELD.equalsIgnoreCase(fieldName);
	}

	/** Columns the framework fills itself (generated ids), not taken from a request. */
	public static boolean isSystemField(String columnName) {
		// Decided by name only: any column ending in AUTO_ID, in any case, such as USER_AUTO_ID.
		return columnName != null && columnName.toUpperCase().endsWith("AUTO_ID");
	}

	public static Message getParentsMessage(Message message) {
		// Null when the parent field is absent or unset.
		return (Message) getField(message, PARENT_FIELD);
	}

	/** Names (lower case) of the child resources set on the message: its repeated message fields with values. */
	public static List<String> getSubResources(Message message) {
		if (message == null) {
			return null;
		}
		List<String> subs = new ArrayList<String>();
		for (Map.Entry<FieldDescriptor, Object> e : message.getAllFields().entrySet()) {
			FieldDescriptor fd = e.getKey();
			// getAllFields lists only fields that are set, so empty repeated fields are left out.
			if (fd.isRepeated() && fd.getJavaType() == FieldDescriptor.JavaType.MESSAGE) {
				subs.add(fd.getMessageType().getName().toLowerCase()); // the resource is named as its message
			}
		}
		// Null, not an empty list, when there are none.
		return subs.isEmpty() ? null : subs;
	}

	/**
	 * The sub-resources of resourceType among a list of dotted sub-resource paths ("user.useremail"):
	 * the part after "<resourceType>.", or null when there is none.
	 */
	public static List<String> getChilds(String resourceType, List<String> subResources) {
		if (subResources == null) {
			return null;
		}
		String prefix = resourceType.toLowerCase() + ".";
		List<String> childs = new ArrayList<String>();
		for (String s : subResources) {
			// For resourceType "User": "user.useremail" gives "useremail", "user.useremail.x"
			// gives "useremail.x", and "group.member" is left out.
			if (s.toLowerCase().startsWith(prefix)) {
				childs.add(s.substring(prefix.length()));
			}
		}
		return childs.isEmpty() ? null : childs;
	}

	/** The resource path of a message: its parents' paths, then "<resource>/<identifier>". */
	public static String getURIPathToRoot(Message message) {
		String resourceName = message.getDescriptorForType().getName();
		ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(resourceName);
		StringBuilder sb = new StringBuilder();
		// the ancestors from the root down, each with its identifier from the message's parent field
		if (rmd != null && rmd.hasShortestPathToRoot()) {
			Message parent = getParentsMessage(message);
			String[] path = rmd.getShortestPathToRoot().split("/");
			// The last path element is the resource itself, so it is skipped here and appended
			// below. For path "User/UserEmail", parent identifier 5 and own identifier 9, the
			// result is "user/5/useremail/9".
			for (int i = 0; i < path.length - 1; i++) {
				ResourceMetaData ancestor = ResourceMetaDataUtil.getInstance(path[i]);
				Object id = parent == null || ancestor == null || !ancestor.hasIdentifier() ? null : getField(parent, ancestor.getIdentifier());
				// A missing ancestor identifier leaves an empty segment, as in "user//useremail".
				sb.append(path[i].toLowerCase()).append('/').append(id == null ? "" : id).append('/');
			}
		}
		sb.append(resourceName.toLowerCase());
		if (rmd != null && rmd.hasIdentifier()) {
			Object id = getField(message, rmd.getIdentifier());
			if (id != null) {
				sb.append('/').append(id);
			}
		}
		return sb.toString();
	}

	/** The identifier of the topmost parent of the message (its parent field names it), or its own at the root. */
	public static String getRootIdentifier(Message message) {
		ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(message.getDescriptorForType().getName());
		Message parent = getParentsMessage(message);
		if (rmd != null && rmd.hasShortestPathToRoot() && parent != null) {
			// The first path element is the root, and its identifier is read from the message's
			// parent field.
			ResourceMetaData root = ResourceMetaDataUtil.getInstance(rmd.getShortestPathToRoot().split("/")[0]);
			Object id = root != null && root.hasIdentifier() ? getField(parent, root.getIdentifier()) : null;
			// Null when the parent lacks the root's identifier. There is no fallback to the
			// message's own identifier.
			return id == null ? null : String.valueOf(id);
		}
		Object id = rmd != null && rmd.hasIdentifier() ? getField(message, rmd.getIdentifier()) : null;
		return id == null ? null : String.valueOf(id);
	}

	/** The columns compared for equality in a criteria and its ANDs, with their values. */
	public static Map<Column, Object> getColumnsWithValue(Criteria criteria) {
		// An OR at the top gives null. An AND part that holds an OR is skipped, and the other
		// parts still count.
		if (criteria == null || criteria.hasOR()) {
			return null;
		}
		Map<Column, Object> map = new LinkedHashMap<Column, Object>();
		if (criteria.getComparator() == Criteria.Comparator.EQUALS) {
			map.put(criteria.getColumn(), criteria.getValue());
		}
		if (criteria.hasAND()) {
			for (Criteria c : criteria.getANDs()) {
				Map<Column, Object> sub = getColumnsWithValue(c);
				if (sub != null) {
					// A later equality on the same column overwrites an earlier one.
					map.putAll(sub);
				}
			}
		}
		return map.isEmpty() ? null : map;
	}

	/** "user_email" style resource names to "UserEmail"-free variable form: lower camel case. */
	/** The field that holds a child resource in its parent's message: "GroupMember" is group_member, "ACE" a_c_e. */
	public static String toVariableName(String resourceName) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < resourceName.length(); i++) {
			char c = resourceName.charAt(i);
			if (Character.isUpperCase(c) && i > 0) {
				sb.append('_');
			}
			sb.append(Character.toLowerCase(c));
		}
		return sb.toString();
	}

	public static String addParams(String url, String params) {
		if (params == null || params.isEmpty()) {
			return url;
		}
		// A url that already has a query gets "&": addParams("a?x=1", "y=2") is "a?x=1&y=2".
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + params;
	}

	public static String toHTTPS(String url) {
		return url != null && url.startsWith("http://") ? "https://" + url.substring(7) : url;
	}

	public static InetAddress getInetAddressByIPAddress(String ip) throws UnknownHostException {
		// A host name is resolved too, not only a literal IP address.
		return InetAddress.getByName(ip);
	}

	/** Names the worker thread after the request, for the logs. */
	public static void setCurrentThreadName(HttpServletRequest request) {
		// Appends to the current name rather than replacing it, so each call on the same thread
		// adds another method and path.
		Thread.currentThread().setName(Thread.currentThread().getName() + " " + request.getMethod() + " " + request.getRequestURI());
	}
}
