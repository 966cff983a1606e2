package com.zoho.resource;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.zoho.resource.RepresentationProto.PBRepresentation;
import com.zoho.resource.RepresentationProto.PBRepresentationOrBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a transfer: a PBRepresentation being built, whose representation list holds the
 * resource messages as bytes of the resource type's message.
 */
public class RESTRepresentation {

	private final PBRepresentation.Builder pbr;
	private PBRepresentation received;

	public RESTRepresentation(PBRepresentation.Builder pbr) {
		this.pbr = pbr;
	}

	/**
	 * A representation received whole (from a cache): the builder takes its status, headers and
	 * error fields, and its resources are added with addMessage; getPbr gives it as received.
	 */
	public RESTRepresentation(PBRepresentation pbr) {
		// The received resources are cleared here so that adding them again with addMessage does
		// not list each one twice.
		this(pbr.toBuilder().clearRepresentation());
		this.received = pbr;
	}

	/** The representation as received, or as built so far. */
	public PBRepresentation getPbr() {
		// Once received is set, getPbr keeps returning it, and builder changes made afterwards
		// show only in build().
		return received != null ? received : pbr.build();
	}

	public PBRepresentation.Builder getPbrBuilder() {
		return pbr;
	}

	public PBRepresentationOrBuilder getPBROrBuilder() {
		return pbr;
	}

	public PBRepresentation build() {
		return pbr.build();
	}

	public String getResourceType() {
		return pbr.getResourceType();
	}

	public int getHttpResponseCode() {
		return pbr.getHttpResponseCode();
	}

	public int getRepresentationCount() {
		return pbr.getRepresentationCount();
	}

	public RESTRepresentation addMessage(Message message) {
		pbr.addRepresentation(message.toByteString());
		return this;
	}

	public RESTRepresentation addAllMessages(List<? extends Message> messages) {
		for (Message m : messages) {
			addMessage(m);
		}
		return this;
	}

	/**
	 * The messages parsed with the builder of the representation's resource type. A resource type
	 * that is not registered, or bytes that are not its message, throw IllegalStateException.
	 */
	public List<Message> getMessages() {
		List<Message> messages = new ArrayList<Message>(pbr.getRepresentationCount());
		// Returns before the type lookup, so a representation with no resources never throws, even
		// for an unregistered type.
		if (pbr.getRepresentationCount() == 0) {
			return messages;
		}
		try {
			ResourceType type = ResourceType.getInstance(pbr.getResourceType());
			for (ByteString bs : pbr.getRepresentationList()) {
				// Each entry gets a new builder, because reusing one would merge every message
				// into the ones before it.
				messages.add(type.getNewBuilder().mergeFrom(bs).build());
			}
		} catch (Exception ex) {
			throw new IllegalStateException("Cannot read the " + pbr.getResourceType() + " resources", ex);
		}
		return messages;
	}

	@Override
	public String toString() {
		return pbr.toString();
	}
}
