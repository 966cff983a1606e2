package com.zoho.resource;

import com.google.protobuf.Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A resource type: the protobuf message that represents a resource of that name. Types are
 * registered by ResourceMetaDataUtil.addResource and found by name, case-insensitively.
 */
public class ResourceType {

	private static final Map<String, ResourceType> TYPES = new ConcurrentHashMap<String, ResourceType>();

	private final String name;
	private final Message defaultInstance;

	private ResourceType(String name, Message defaultInstance) {
		this.name = name;
		this.defaultInstance = defaultInstance;
	}

	/**
	 * The type of a resource; the message of its "parent" field (its ancestors' identifiers) is the
	 * type "&lt;name&gt;.parent", an empty message for a resource that has no ancestors.
	 */
	static void register(String name, Message defaultInstance) {
		// Registering a name again replaces both its entry and its parent type's entry.
		TYPES.put(name.toLowerCase(), new ResourceType(name, defaultInstance));
		com.google.protobuf.Descriptors.FieldDescriptor parent = defaultInstance.getDescriptorForType().findFieldByName(com.zoho.resource.util.RESTUtil.PARENT_FIELD);
		String parentsName = name + "." + com.zoho.resource.util.RESTUtil.PARENT_FIELD;
		if (parent != null && parent.getJavaType() == com.google.protobuf.Descriptors.FieldDescriptor.JavaType.MESSAGE) {
			// The default instance of the parent field's message type, taken from a builder for
			// that field.
			TYPES.put(parentsName.toLowerCase(), new ResourceType(parentsName, defaultInstance.newBuilderForType().newBuilderForField(parent).getDefaultInstanceForType()));
		} else {
			// Every registered name thus has a parent type, so looking that type up never fails.
			TYPES.put(parentsName.toLowerCase(), new ResourceType(parentsName, com.google.protobuf.Empty.getDefaultInstance()));
		}
	}

	public static ResourceType getInstance(String name) throws ResourceException {
		ResourceType type = name == null ? null : TYPES.get(name.toLowerCase());
		if (type == null) {
			// A null or unregistered name throws with A102, the 404 code.
			throw new ResourceException(ResourceException.ResourceErrorCode.A102, "No such resource type " + name);
		}
		return type;
	}

	public String getName() {
		return name;
	}

	public Message getDefaultInstance() {
		return defaultInstance;
	}

	/**
	 * Each call returns a new builder, so builders are never shared between messages.
	 */
	public Message.Builder getNewBuilder() {
		return defaultInstance.newBuilderForType();
	}
}
