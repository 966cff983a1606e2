package com.zoho.resource;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;
import com.zoho.resource.RepresentationProto.PBRepresentation;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads and writes resource messages in the content types of a REST request. */
public class Representation {

	public enum ContentType {
		/**
		 * UNDEFINED shares JSON's MIME type, so it is written as application/json, but getInstance
		 * never returns it as a match.
		 */
		JSON("application/json"), PROTOBUF("application/x-protobuf"), HTML("text/html"), UNDEFINED("application/json");

		private final String mimeType;

		ContentType(String mimeType) {
			this.mimeType = mimeType;
		}

		/** By MIME type or name, case-insensitively; UNDEFINED for anything else. */
		public static ContentType getInstance(String value) {
			if (value != null) {
				// Parameters after ';' are dropped, so "application/json; charset=UTF-8" gives
				// JSON.
				String v = value.split(";")[0].trim();
				for (ContentType ct : values()) {
					if (ct != UNDEFINED && (ct.mimeType.equalsIgnoreCase(v) || ct.name().equalsIgnoreCase(v))) {
						return ct;
					}
				}
			}
			return UNDEFINED;
		}

		@Override
		public String toString() {
			return mimeType;
		}
	}

	public enum CharacterEncoding {
		UTF8("UTF-8"), UTF16("UTF-16"), ISO88591("ISO-8859-1"), ASCII("US-ASCII");

		private final String charset;

		CharacterEncoding(String charset) {
			this.charset = charset;
		}

		/** From a charset name or a "charset=..." part of a Content-Type; UTF8 when not known. */
		public static CharacterEncoding getInstance(String value) {
			if (value != null) {
				String v = value.trim();
				int eq = v.indexOf('=');
				// Everything after the first '=' is the name, so "text/html; charset=ISO-8859-1"
				// gives ISO88591.
				if (eq >= 0) {
					v = v.substring(eq + 1).trim();
				}
				for (CharacterEncoding ce : values()) {
					if (ce.charset.equalsIgnoreCase(v) || ce.name().equalsIgnoreCase(v)) {
						return ce;
					}
				}
			}
			return UTF8;
		}

		@Override
		public String toString() {
			return charset;
		}
	}

	/**
	 * The message in JSON. A PBRepresentation is written with its resource messages in JSON (under
	 * "representation") rather than as bytes; null for no message.
	 */
	public static String toJSONString(Message message) throws Exception {
		if (message == null) {
			return null;
		}
		if (message instanceof PBRepresentation) {
			PBRepresentation pbr = (PBRepresentation) message;
			// The resource bytes would print as base64 strings, so they are cleared here and
			// replaced below by each message's JSON object.
			JSONObject json = new JSONObject(JsonFormat.printer().print(pbr.toBuilder().clearRepresentation()));
			if (pbr.getRepresentationCount() > 0) {
				// Throws ResourceException when the resource type is not registered.
				ResourceType type = ResourceType.getInstance(pbr.getResourceType());
				JSONArray arr = new JSONArray();
				for (ByteString bs : pbr.getRepresentationList()) {
					arr.put(new JSONObject(JsonFormat.printer().print(type.getNewBuilder().mergeFrom(bs))));
				}
				json.put("representation", arr);
			}
			return json.toString();
		}
		return JsonFormat.printer().print(message);
	}

	/** Parses a request body of the content type into the builder's message. */
	public static Message toMessage(ContentType contentType, CharacterEncoding characterEncoding, InputStream in, Message.Builder builder) throws Exception {
		// Any other content type is parsed as JSON, including UNDEFINED and HTML. mergeFrom reads
		// the stream to its end.
		if (contentType == ContentType.PROTOBUF) {
			return builder.mergeFrom(in).build();
		}
		JsonFormat.parser().ignoringUnknownFields().merge(new InputStreamReader(in, Charset.forName(characterEncoding.toString())), builder);
		return builder.build();
	}

	/** Merges the JSON form of a message into the builder. */
	public static Message.Builder loadFromJSON(Message.Builder builder, String json) throws Exception {
		JsonFormat.parser().ignoringUnknownFields().merge(json, builder);
		return builder;
	}
}
