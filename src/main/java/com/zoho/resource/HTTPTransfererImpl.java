package com.zoho.resource;

import com.adventnet.iam.security.SecurityUtil;
import com.google.protobuf.Message;
import com.zoho.resource.RepresentationProto.PBRepresentation;
import com.zoho.resource.util.RESTConstants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Transfers a URI to the REST server of its context (RESTProperties.init(context, server), or the
 * system property com.zoho.resource.<context>.server): the path and query string are appended to
 * the server URL, the message goes as protobuf, and the PBRepresentation comes back as protobuf.
 * The request is signed for the server with the service's system signature.
 */
public class HTTPTransfererImpl implements Transferer {

	/** The system signature ("SystemAuth" scheme) by which this service is known to the others. */
	public static String getISCSignature() {
		return SecurityUtil.sign();
	}

	/**
	 * Prefers the server given by RESTProperties.init, then the system property. A context with
	 * neither is refused with Z101 before any connection is opened.
	 */
	protected String getServerURL(URI uri) throws ResourceException {
		String server = uri.getRESTProperties().getServerURL();
		if (server == null) {
			server = System.getProperty("com.zoho.resource." + uri.getRESTContext().toLowerCase() + ".server");
		}
		if (server == null) {
			throw new ResourceException(ResourceException.ResourceErrorCode.Z101, "No REST server for the context " + uri.getRESTContext());
		}
		return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
	}

	@Override
	public RESTRepresentation transfer(URI uri, Method httpMethod, Message representation) throws ResourceException {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(getServerURL(uri) + "/" + uri.toURIString(false, true)).openConnection();
			con.setRequestMethod(httpMethod.name());
			// The URI's headers go first, so Content-Type and Authorization set below replace any
			// header of the same name.
			for (Map.Entry<String, String> h : uri.getHeaders().entrySet()) {
				con.setRequestProperty(h.getKey(), h.getValue());
			}
			con.setRequestProperty("Content-Type", Representation.ContentType.PROTOBUF.toString());
			con.setRequestProperty("Authorization", "SystemAuth " + getISCSignature());
			if (uri.isRemoteRequest() && uri.getRemoteData() != null) {
				con.setRequestProperty(RESTConstants.HTTPHeader.REMOTE_DATA.getName(), uri.getRemoteData());
			}
			// A body is sent only for POST and PUT, and only with a non-null message. Fixed-length
			// streaming sends it without buffering the whole request again.
			if (representation != null && (httpMethod == Method.POST || httpMethod == Method.PUT)) {
				byte[] body = representation.toByteArray();
				con.setDoOutput(true);
				con.setFixedLengthStreamingMode(body.length);
				try (OutputStream out = con.getOutputStream()) {
					out.write(body);
				}
			}
			int status = con.getResponseCode();
			// The error stream can be null when the server sent no body, so the read below is
			// skipped and the body stays empty.
			InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (in != null) {
				try (InputStream i = in) {
					i.transferTo(bytes);
				}
			}
			// An error body is not parsed as protobuf. It is kept as text in errorCause, with the
			// HTTP status and the resource type.
			if (status >= 400) {
				PBRepresentation.Builder pbr = PBRepresentation.newBuilder().setResourceType(String.valueOf(uri.getResourceType())).setHttpResponseCode(status)
						.setErrorCause(bytes.toString("UTF-8"));
				return new RESTRepresentation(pbr);
			}
			return new RESTRepresentation(PBRepresentation.parseFrom(bytes.toByteArray()).toBuilder());
		} catch (ResourceException rex) {
			throw rex;
		} catch (Exception ex) {
			throw new ResourceException(ResourceException.ResourceErrorCode.Z101, ex);
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
