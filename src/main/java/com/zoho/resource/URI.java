package com.zoho.resource;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.zoho.resource.RepresentationProto.PBRepresentation;
import com.zoho.resource.RepresentationProto.PBRepresentationOrBuilder;
import com.zoho.resource.Transferer.Method;
import com.zoho.resource.util.RESTUtil;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Names a resource of a REST context by its path, resource names and identifiers taken in turn
 * ("user/12/useremail/a@b.c"), with a query string, request headers and attributes. A resource in
 * the middle of the path with an empty identifier ("user//useremail") makes a join. GET, GETS,
 * POST, PUT, DELETE and COUNT transfer it through URI.getTransferer().
 */
public class URI {

	/** Plain URI of one resource path, or a join across resources without identifiers. */
	public enum Type {
		SIMPLE, JOIN;

		public boolean isJoin() {
			return this == JOIN;
		}
	}

	/**
	 * These hold values for the thread serving a request; setting null removes the entry so a
	 * pooled thread does not carry them into its next request.
	 */
	private static final ThreadLocal<URI> CURRENT_URI = new ThreadLocal<URI>();
	private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<HttpServletRequest>();
	private static final ThreadLocal<String> CURRENT_SERVER_URL = new ThreadLocal<String>();
	private static final ThreadLocal<String> CURRENT_APP_NAME = new ThreadLocal<String>();
	/**
	 * Shared by the whole process, unlike the per-thread values above.
	 */
	private static boolean developmentMode = false;
	/**
	 * Both are read and written only under the class lock, in getTransferer and setTransferer.
	 */
	private static Transferer transferer;
	private static Transferer clientTransferer;

	private final String restContext;
	private final String[] nodes;
	private final QueryString<? extends URI> queryString;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private AuthHeader authHeader;
	private String appName;
	private String remoteIp;
	private boolean remoteRequest;
	private String remoteData;
	private RESTRepresentation representation;
	private boolean idChange;
	private boolean rootIdChange;
	private boolean count;
	private boolean postOnPut;
	private boolean postNGet;
	/**
	 * Starts true so hasNext() holds before the first page is fetched.
	 */
	private boolean more = true;
	private AccessControllerData accessControllerData;
	private List<Message> addedMessages;
	private List<Message> oldMessages;
	private List<Message> updatedMessages;
	private List<Message> deletedMessages;

	public URI(String restContext, String path) {
		this.restContext = restContext;
		String server = getCurrentRESTServerURL();
		// An absolute URL on this thread's REST server becomes a local path. A URL on any other
		// server stays in the path.
		if (path != null && server != null && !server.isEmpty() && path.startsWith(server)) {
			path = path.substring(server.length());
		}
		// Slashes are trimmed before and after the query string is cut off. For example,
		// "/user/12/?a=b" gives the nodes ["user","12"] and the query "a=b".
		String p = trim_slash(path == null ? "" : path);
		int q = p.indexOf('?');
		String query = null;
		if (q >= 0) {
			query = p.substring(q + 1);
			p = trim_slash(p.substring(0, q));
		}
		// An empty path would split into [""], so it becomes no nodes at all. Empty identifiers in
		// the middle stay as "": "user//useremail" gives ["user","","useremail"].
		this.nodes = p.isEmpty() ? new String[0] : p.split("/", -1);
		// The query string kind comes from an overridable method and is given this URI.
		this.queryString = newQueryString();
		queryString.parse(query);
	}

	protected URI(URI uri) {
		// The nodes are rebuilt from the string form, so the copy does not share the other URI's
		// node array.
		this(uri.restContext, uri.toURIString(false, true));
		copyState(uri, this);
	}

	public static URI getInstance(String restContext, String path) {
		return new URI(restContext, path);
	}

	/** The URI of a path under a REST server URL (the server's prefix is dropped when it is this request's). */
	public static URI getInstance(String restContext, String serverURL, String path) {
		// The path is appended to the server URL as it is, so it needs its own leading '/'.
		return new URI(restContext, serverURL == null ? path : serverURL + path);
	}

	/** With decode, each path segment is percent-decoded first. */
	public static URI getInstance(String restContext, String path, boolean decode) {
		return new URI(restContext, decode && path != null ? decodeResourceValues(path) : path);
	}

	public static URI setPath(String restContext, String path) {
		return new URI(restContext, path);
	}

	/** The URI of the resources and identifiers given in turn ("r1", id1, "r2", ...). */
	public static URI setPath(String restContext, Object[] nodes) {
		// Values are appended unencoded, and null appears as "null". A '/' or '?' inside an
		// identifier changes how the path splits. For example, {"user", 12} gives "user/12".
		StringBuilder sb = new StringBuilder();
		for (Object n : nodes) {
			sb.append(sb.length() > 0 ? "/" : "").append(n);
		}
		return new URI(restContext, sb.toString());
	}

	// ---- static helpers ----

	public static URI getCurrentURI() {
		return CURRENT_URI.get();
	}

	public static void setCurrentURI(URI uri) {
		if (uri == null) {
			CURRENT_URI.remove();
		} else {
			CURRENT_URI.set(uri);
		}
	}

	public static HttpServletRequest getCurrentRequest() {
		return CURRENT_REQUEST.get();
	}

	public static void setCurrentRequest(HttpServletRequest request) {
		if (request == null) {
			CURRENT_REQUEST.remove();
		} else {
			CURRENT_REQUEST.set(request);
		}
	}

	public static void setCurrentRESTServerURL(String url) {
		CURRENT_SERVER_URL.set(url);
	}

	public static String getCurrentRESTServerURL() {
		return CURRENT_SERVER_URL.get();
	}

	public static void clearCurrentRESTServerURL() {
		CURRENT_SERVER_URL.remove();
	}

	public static void setCurrentAppName(String appName) {
		CURRENT_APP_NAME.set(appName);
	}

	public static String getCurrentAppName() {
		return CURRENT_APP_NAME.get();
	}

	public static void setDevelopmentMode(boolean mode) {
		developmentMode = mode;
	}

	public static boolean isDevelopmentMode() {
		return developmentMode;
	}

	/**
	 * The transferer URIs go through: the class named by the system property
	 * com.zoho.resource.transferer, by default the local StorageTransferer; once a client transferer is
	 * set, it takes the URIs of the REST contexts whose resources this JVM does not hold.
	 */
	public static synchronized Transferer getTransferer() {
		// The transferer is created once, on first use. If creation fails, the field stays null
		// and the next call tries again.
		if (transferer == null) {
			String cls = System.getProperty("com.zoho.resource.transferer", "com.zoho.resource.internal.StorageTransferer");
			try {
				transferer = (Transferer) Class.forName(cls).getDeclaredConstructor().newInstance();
			} catch (Exception ex) {
				throw new IllegalStateException("Transferer " + cls + " cannot be created", ex);
			}
		}
		// The transferers are read here, so a setTransferer after this call does not change a
		// transferer already returned.
		Transferer local = transferer, client = clientTransferer;
		// The choice between local and client is made for each transfer, by whether the URI's REST
		// context is loaded in this JVM.
		return client == null ? local : (uri, method, message) -> (ResourceMetaDataUtil.isLoaded(uri.getRESTContext()) ? local : client).transfer(uri, method, message);
	}

	/**
	 * The client's transferer (the IAM agent's, to the accounts server) for the REST contexts that RESTService.init
	 * did not load here; the server that serves a context keeps transferring it locally.
	 */
	public static synchronized void setTransferer(Transferer t) {
		clientTransferer = t;
	}

	/**
	 * Every leading and trailing '/' is removed, so "///" gives "". A null argument throws.
	 */
	public static String trim_slash(String s) {
		int start = 0;
		int end = s.length();
		while (start < end && s.charAt(start) == '/') {
			start++;
		}
		while (end > start && s.charAt(end - 1) == '/') {
			end--;
		}
		return s.substring(start, end);
	}

	/** Percent-decodes each path segment; '/' stays a separator. */
	public static String decodeResourceValues(String path) {
		String[] parts = path.split("/", -1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append('/');
			}
			// '+' is escaped first so URLDecoder keeps it as a plus instead of turning it into a
			// space. A malformed '%' sequence throws IllegalArgumentException.
			sb.append(URLDecoder.decode(parts[i].replace("+", "%2B"), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	public static List<String> split(String s, String separator) {
		List<String> list = new ArrayList<String>();
		if (s == null || s.isEmpty()) {
			return list;
		}
		// The separator is quoted so regex characters in it match literally. Blank pieces are
		// dropped: split("a, ,b", ",") gives [a, b].
		for (String p : s.split(java.util.regex.Pattern.quote(separator))) {
			if (!p.trim().isEmpty()) {
				list.add(p.trim());
			}
		}
		return list;
	}

	public static String concat(List<?> values, String separator) {
		StringBuilder sb = new StringBuilder();
		for (Object v : values) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(v);
		}
		return sb.toString();
	}

	public static String htmlEscape(String s) {
		// Null passes through unchanged.
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** The client's address: the first X-Forwarded-For entry when present, else the peer. */
	public static String getRemoteIP(HttpServletRequest request) {
		String forwarded = request.getHeader("X-Forwarded-For");
		if (forwarded != null && !forwarded.trim().isEmpty()) {
			return forwarded.split(",")[0].trim();
		}
		return request.getRemoteAddr();
	}

	/** The resource type of a message: its message type's name. */
	public static String getResourceType(Message message) {
		return message.getDescriptorForType().getName();
	}

	/** The messages of a representation, parsed with its resource type's builder. */
	public static List<Message> getMessagesAsList(PBRepresentationOrBuilder pbr) throws ResourceException {
		List<Message> messages = new ArrayList<Message>();
		// This returns before the resource type is looked up, so a representation with no messages
		// never resolves its type.
		if (pbr.getRepresentationCount() == 0) {
			return messages;
		}
		ResourceType type = ResourceType.getInstance(pbr.getResourceType());
		try {
			for (ByteString bs : pbr.getRepresentationList()) {
				// If one message fails to parse, the whole list fails with Z101.
				messages.add(type.getNewBuilder().mergeFrom(bs).build());
			}
		} catch (Exception ex) {
			throw new ResourceException(ResourceException.ResourceErrorCode.Z101, ex);
		}
		return messages;
	}

	// ---- path ----

	public String getRESTContext() {
		return restContext;
	}

	public RESTProperties getRESTProperties() {
		return RESTProperties.getInstance(restContext);
	}

	public String[] getNodes() {
		return nodes;
	}

	/** A resource of the path by its name in lower case, as paths name it ("account"); a joined node ("account.user") is its first resource. */
	private static String canonical(String resource) {
		ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(resource.split("\\.")[0]);
		// A name with no metadata is kept as given, and is not lower-cased.
		return rmd != null ? rmd.getResourceName().toLowerCase() : resource;
	}

	/** The resource names of the path, in order, with the resources a joined node finds its first one through. */
	public List<String> getResources() {
		List<String> resources = new ArrayList<String>();
		// Even-indexed nodes are resources and odd-indexed nodes are identifiers.
		for (int i = 0; i < nodes.length; i += 2) {
			for (String resource : nodes[i].split("\\.")) {
				resources.add(canonical(resource));
			}
		}
		return resources;
	}

	/** The path's resources plus the sub-resources asked for in the query string. */
	public List<String> getAllResources() {
		List<String> all = getResources();
		if (queryString.getSubResources() != null) {
			for (String r : queryString.getSubResources()) {
				all.add(canonical(r));
			}
		}
		return all;
	}

	/** Resource name to identifier, for each resource of the path that has one (of a joined node, its last resource's). */
	public Map<String, String> getIdentifiers() {
		Map<String, String> ids = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < nodes.length; i += 2) {
			if (!nodes[i + 1].isEmpty()) {
				// For a joined node the key is the part after the last '.': "account.domain/x"
				// maps domain to x. If a resource appears twice, its later identifier wins.
				ids.put(canonical(nodes[i].substring(nodes[i].lastIndexOf('.') + 1)), nodes[i + 1]);
			}
		}
		return ids;
	}

	public String getIdentifier(String resourceName) {
		// The key is matched case-insensitively. The map is rebuilt on every call.
		for (Map.Entry<String, String> e : getIdentifiers().entrySet()) {
			if (e.getKey().equalsIgnoreCase(resourceName)) {
				return e.getValue();
			}
		}
		return null;
	}

	/** The path nodes that join a resource to another to find it ("account.domain/<domain>"), empty for a plain path. */
	public List<String> getJoinedNodes() {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < nodes.length; i += 2) {
			if (nodes[i].contains(".")) {
				list.add(nodes[i]);
			}
		}
		return list;
	}

	/** Resources before the last one that have no identifier (a join), or null. */
	public List<String> getResourcesWithoutIdentifier() {
		List<String> list = new ArrayList<String>();
		// The last resource is excluded: a missing identifier there means a collection, not a
		// join. "user//useremail" has 3 nodes, so only nodes[1] is checked, giving [user].
		for (int i = 0; i + 2 < nodes.length; i += 2) {
			if (nodes[i + 1].isEmpty()) {
				list.add(canonical(nodes[i]));
			}
		}
		return list.isEmpty() ? null : list;
	}

	public Type getType() {
		return getResourcesWithoutIdentifier() != null || !getJoinedNodes().isEmpty() ? Type.JOIN : Type.SIMPLE;
	}

	public String getResourceType() {
		// This is the index of the last resource node: 3 or 4 nodes give 2, and 1 or 2 nodes give
		// 0.
		return nodes.length == 0 ? null : canonical(nodes[(nodes.length - 1) / 2 * 2]);
	}

	public String getRootResource() {
		return nodes.length == 0 ? null : canonical(nodes[0]);
	}

	/** The resource space is the identifier of the root resource, else the space its context names for it (resource.space.&lt;root&gt;). */
	public String getResourceSpace() {
		// For a one-node path such as "user", the space always comes from the REST properties.
		return nodes.length > 1 && !nodes[1].isEmpty() ? nodes[1] : nodes.length == 0 ? null : getRESTProperties().getResourceSpace(getRootResource());
	}

	/** Sets the identifier of the root resource of a path that goes below it. */
	public URI setResourceSpace(String space) {
		if (nodes.length > 1) {
			// This writes into the node array, the same array getNodes() returns. A path with a
			// single node is left unchanged.
			nodes[1] = space;
		}
		return this;
	}

	/** The REST server URL the paths follow when the request came switched from another server, else null. */
	public String getSwitchedRemoteContext() {
		return getCurrentRESTServerURL();
	}

	/** The identifier of the last resource of the path, when it has one. */
	public String getResourceInstance() {
		// An even node count means the path ends with an identifier: "user/12" gives "12", while
		// "user" and "user/12/email" give null.
		return nodes.length % 2 == 0 && nodes.length > 0 && !nodes[nodes.length - 1].isEmpty() ? nodes[nodes.length - 1] : null;
	}

	public boolean isInstance() {
		return getResourceInstance() != null;
	}

	public boolean hasIdentifier() {
		return !getIdentifiers().isEmpty();
	}

	public boolean hasIdentifier(String resourceName) {
		return getIdentifier(resourceName) != null;
	}

	/** An identifier of the form "[a,b]" addresses several instances at once. */
	public boolean containsArray() {
		String instance = getResourceInstance();
		return instance != null && instance.startsWith("[") && instance.endsWith("]");
	}

	public ResourceProto.ResourceMetaData getResourceMetaData() {
		return ResourceMetaDataUtil.getInstance(getResourceType());
	}

	public ResourceType getResource() throws ResourceException {
		return ResourceType.getInstance(getResourceType());
	}

	/** The path of the URI's parent collection: the path without its last identifier. */
	/** The REST server URL that the resource paths follow: the one of the current request, "" in this server. */
	public String getBaseURI() {
		String server = getCurrentRESTServerURL();
		return server == null ? "" : server;
	}

	// ---- query string ----

	public QueryString<? extends URI> getQueryString() {
		return queryString;
	}

	public boolean hasQueryString() {
		return !queryString.isEmpty();
	}

	public URI setQueryString(String query) {
		queryString.parse(query);
		return this;
	}

	/** Takes the criteria, sub-resources, order and range of the other query string. */
	public URI setQueryString(QueryString<?> query) {
		return setQueryString(query.toString());
	}

	public List<String> getSubResources() {
		return queryString.getSubResources();
	}

	public URI setSubResources(List<String> subResources) {
		// The sub-resource list is cleared in place. Null leaves the URI with no sub-resources.
		if (queryString.hasSubResources()) {
			queryString.getSubResources().clear();
		}
		if (subResources != null) {
			for (String r : subResources) {
				queryString.addSubResource(r);
			}
		}
		return this;
	}

	public URI addSubResource(String resource) {
		queryString.addSubResource(resource);
		return this;
	}

	public URI addSubResource(String resource, Criteria criteria) {
		queryString.addSubResource(resource, criteria);
		return this;
	}

	/** The path, without context or query string. */
	public String toURIString() {
		return toURIString(false, false);
	}

	public String toURIString(boolean withContext) {
		return toURIString(withContext, false);
	}

	public String toURIString(boolean withContext, boolean withQueryString) {
		StringBuilder sb = new StringBuilder();
		if (withContext && restContext != null) {
			sb.append(restContext).append('/');
		}
		// Nodes are joined without encoding, so parsing this string again gives the same nodes.
		sb.append(String.join("/", nodes));
		if (withQueryString && hasQueryString()) {
			sb.append('?').append(queryString.toString());
		}
		return sb.toString();
	}

	public String toLocalString() {
		return toURIString(false, true);
	}

	@Override
	public String toString() {
		return toURIString(true, true);
	}

	// ---- request data ----

	public URI addHeader(String name, String value) {
		// Header names are lower-cased, so lookups ignore case. A later value replaces an earlier
		// one.
		headers.put(name.toLowerCase(), value);
		return this;
	}

	public URI addHeader(com.zoho.resource.util.RESTConstants.HTTPHeader header, String value) {
		return addHeader(header.getName(), value);
	}

	public String getHeader(String name) {
		return headers.get(name.toLowerCase());
	}

	public String getHeader(com.zoho.resource.util.RESTConstants.HTTPHeader header) {
		return getHeader(header.getName());
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public URI addAttribute(String name, Object value) {
		attributes.put(name, value);
		return this;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public boolean hasAttribute(String name) {
		return attributes.containsKey(name);
	}

	public URI setAuthHeader(AuthHeader authHeader) {
		this.authHeader = authHeader;
		return this;
	}

	public AuthHeader getAuthHeader() {
		return authHeader;
	}

	public URI setAppName(String appName) {
		this.appName = appName;
		return this;
	}

	public String getAppName() {
		return appName;
	}

	/** The app that sent a remote request, from its X-Remote-App header. */
	public String getRemoteAppName() {
		String remote = getHeader("X-Remote-App");
		// Without the header, this falls back to this URI's own app name.
		return remote != null ? remote : appName;
	}

	public URI setRemoteIp(String remoteIp) {
		this.remoteIp = remoteIp;
		return this;
	}

	public String getRemoteIp() {
		return remoteIp;
	}

	public URI setRemoteRequest(boolean remoteRequest) {
		this.remoteRequest = remoteRequest;
		return this;
	}

	/** Data a remote caller sent along in the REMOTE_DATA header. */
	public URI setRemoteRequest(String remoteData) {
		this.remoteRequest = true;
		this.remoteData = remoteData;
		return this;
	}

	public boolean isRemoteRequest() {
		return remoteRequest;
	}

	public String getRemoteData() {
		return remoteData;
	}

	/** The caller this request is made for: the one of the REMOTE_DATA header, else the one this thread serves. */
	public RemoteRequest getRemoteRequest() {
		if (remoteData != null) {
			return new RemoteRequest(remoteData);
		}
		Object current = AuthHeader.getRemoteRequest();
		return current instanceof RemoteRequest ? (RemoteRequest) current : null;
	}

	public boolean hasRemoteRequest() {
		return getRemoteRequest() != null;
	}

	public boolean isDevelopment() {
		// Only the exact value "true" counts here. The migration-mode header below ignores case.
		return developmentMode || "true".equals(getHeader("X-Development"));
	}

	public boolean isLogDisabled() {
		return "true".equals(getHeader("X-Log-Disabled"));
	}

	/** Keeps the values of this request out of the logs (passwords). */
	public URI disableLog(boolean disabled) {
		return addHeader("X-Log-Disabled", String.valueOf(disabled));
	}

	/** No mails are sent for this request (X-Mail-Disabled: true). */
	public boolean isMailDisabled() {
		return "true".equals(getHeader("X-Mail-Disabled"));
	}

	/** A request of a data migration (X-Migration-Mode: true). */
	public boolean isMigrationMode() {
		return "true".equalsIgnoreCase(getHeader("X-Migration-Mode"));
	}

	// ---- flags of the transfer ----

	public boolean isCount() {
		return count;
	}

	public URI setCount(boolean count) {
		this.count = count;
		return this;
	}

	/** A PUT that finds nothing to update creates the resource. */
	public boolean isPOSTonPUT() {
		return postOnPut;
	}

	/** A POST that answers with the created resource as a GET would. */
	public boolean isPOSTnGET() {
		return postNGet;
	}

	public void setRepresentation(RESTRepresentation representation) {
		this.representation = representation;
	}

	public RESTRepresentation getRepresentation() {
		return representation;
	}

	public void setIdChange(boolean idChange) {
		this.idChange = idChange;
	}

	public boolean isIdentifierChanged() {
		return idChange;
	}

	public void setRootIdChange(boolean rootIdChange) {
		this.rootIdChange = rootIdChange;
	}

	public boolean isrootIdentifierChanged() {
		return rootIdChange;
	}

	public void setAddedMessages(List<Message> messages) {
		this.addedMessages = messages;
	}

	public List<Message> getAddedMessages() {
		return addedMessages;
	}

	public void setUpdatedMessages(List<Message> oldMessages, List<Message> newMessages) {
		this.oldMessages = oldMessages;
		this.updatedMessages = newMessages;
	}

	public List<Message> getUpdatedMessages() {
		return updatedMessages;
	}

	/** The updated resources as they are now (true) or as they were before (false). */
	public List<Message> getUpdatedMessages(boolean newMessages) {
		return newMessages ? updatedMessages : oldMessages;
	}

	public List<Message> getOldMessages() {
		return oldMessages;
	}

	public void setDeletedMessages(List<Message> messages) {
		this.deletedMessages = messages;
	}

	public List<Message> getDeletedMessages() {
		return deletedMessages;
	}

	/** Added, updated (old and new) and deleted messages of the transfer, or null for none. */
	public List<Message> getAllModifiedMessages() {
		List<Message> all = new ArrayList<Message>();
		// An updated resource appears twice, once as old and once as new.
		for (List<Message> l : Arrays.asList(addedMessages, oldMessages, updatedMessages, deletedMessages)) {
			if (l != null) {
				all.addAll(l);
			}
		}
		return all.isEmpty() ? null : all;
	}

	/** A new URI for the same path and query string with the same headers, attributes and flags. */
	public URI copy() {
		// The query string is re-parsed from its string form. Representation, change flags,
		// modified messages, access control data and paging state are not carried over.
		URI c = new URI(restContext, toURIString(false, true));
		copyState(this, c);
		return c;
	}

	/** Gives the other URI this one's headers, attributes, credentials and caller; returns it. */
	public URI copy(URI to) {
		copyState(this, to);
		return to;
	}

	private static void copyState(URI from, URI to) {
		// Headers and attributes are merged into those already on the target. Attribute values are
		// the same objects, not copies.
		to.headers.putAll(from.headers);
		to.attributes.putAll(from.attributes);
		to.authHeader = from.authHeader;
		to.appName = from.appName;
		to.remoteIp = from.remoteIp;
		to.remoteRequest = from.remoteRequest;
		to.remoteData = from.remoteData;
		to.count = from.count;
	}

	// ---- transfers ----

	/** Transfers through URI.getTransferer() and throws the error the representation carries. */
	protected RESTRepresentation doTransfer(Method method, Message message) throws ResourceException {
		RESTRepresentation output = getTransferer().transfer(this, method, message);
		PBRepresentation.Builder pbr = output.getPbrBuilder();
		// Either an error code or an HTTP status of 400 or more counts as a failure.
		if (pbr.hasErrorCode() || pbr.getHttpResponseCode() >= 400) {
			throw new ResourceException(pbr);
		}
		return output;
	}

	/** The GET answer as it comes, errors included. */
	public RESTRepresentation _getResponse() throws ResourceException {
		// Nothing is checked here, so errors come back inside the representation.
		return getTransferer().transfer(this, Method.GET, null);
	}

	/** The access control data the access controller checked this request with. */
	public void setAccessControllerData(AccessControllerData accessControllerData) {
		this.accessControllerData = accessControllerData;
	}

	/** The resource, or null when there is none. */
	@SuppressWarnings("unchecked")
	public <T extends Message> T GET() throws ResourceException {
		// With a limit, this advances the query string as GETS does after a full page.
		Message[] all = GETS();
		return all.length == 0 ? null : (T) all[0];
	}

	/**
	 * The resources of the collection: the page the query string's limit gives (all of them without
	 * a limit). A full page leaves the query string at the next page, for next().
	 */
	public Message[] GETS() throws ResourceException {
		try {
			List<Message> messages = doTransfer(Method.GET, null).getMessages();
			int limit = queryString.getNoOfResults();
			// A limit of 0 means no paging. With start 0 and limit 10, a page of 10 moves the
			// start to 10. A page of 7 ends the paging.
			more = limit > 0 && messages.size() == limit;
			if (more) {
				queryString.setLimit(queryString.getStartIndex() + messages.size(), limit);
			}
			return messages.toArray(new Message[0]);
		} catch (ResourceException rex) {
			more = false;
			// A102 gives an empty page instead of an error, the same way DELETE treats it as
			// nothing to delete.
			if (rex.getErrorCodeObj() == ResourceException.ResourceErrorCode.A102) {
				return new Message[0];
			}
			throw rex;
		}
	}

	/** Whether next() may give more resources: before the first page, and after a full page. */
	public boolean hasNext() {
		return more;
	}

	/** The next page of the collection, or null when there is none. */
	public Message[] next() throws ResourceException {
		return more ? GETS() : null;
	}

	public long COUNT() throws ResourceException {
		// The flag is reset in finally even when the transfer fails. It ends false even if
		// setCount(true) was called before.
		count = true;
		try {
			return doTransfer(Method.GET, null).getPbrBuilder().getTotalCount();
		} finally {
			count = false;
		}
	}

	/** Creates the resource and returns its URI: this one with the identifier the stored resource got (read back when it has one). */
	public URI POST(Message message) throws ResourceException {
		ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(getResourceType());
		// When the type is unknown or has an identifier, the transfer is asked to return the
		// stored resource so its identifier can be read. This is reset in finally.
		postNGet = rmd == null || rmd.hasIdentifier();
		try {
			List<Message> messages = doTransfer(Method.POST, message).getMessages();
			// When the answer carries no resource, the sent message is used to read the
			// identifier.
			Message stored = messages.isEmpty() ? message : messages.get(0);
			Object id = isInstance() || stored == null || rmd == null || !rmd.hasIdentifier() ? null : RESTUtil.getField(stored, rmd.getIdentifier());
			// The query string is not carried over: "user" with identifier 12 gives "user/12" with
			// this URI's headers and caller.
			return copy(newInstance(id == null ? toURIString(false) : toURIString(false) + "/" + id));
		} finally {
			postNGet = false;
		}
	}

	/** Creates the resources one after the other; returns this URI. */
	public URI POST(Message[] messages) throws ResourceException {
		// The first failure stops the loop, and resources created before it stay created. The URIs
		// returned for each message are discarded.
		for (Message message : messages) {
			POST(message);
		}
		return this;
	}

	/** The query string object of this URI's kind. */
	protected QueryString<? extends URI> newQueryString() {
		return new QueryString<URI>(this);
	}

	/** A URI of this URI's kind and context for another path. */
	protected URI newInstance(String path) {
		// Subclasses override this so POST returns a URI of their own kind.
		return new URI(restContext, path);
	}

	public URI PUT(Message message) throws ResourceException {
		doTransfer(Method.PUT, message);
		return this;
	}

	/** Updates the resource, or creates it when it does not exist. */
	public URI POSTONPUT(Message message) throws ResourceException {
		postOnPut = true;
		try {
			doTransfer(Method.PUT, message);
			return this;
		} finally {
			postOnPut = false;
		}
	}

	/** True once deleted, false when there was nothing to delete (as a single-use token deleted before); a failed delete throws. */
	public boolean DELETE() throws ResourceException {
		try {
			doTransfer(Method.DELETE, null);
			return true;
		} catch (ResourceException rex) {
			if (rex.getErrorCodeObj() == ResourceException.ResourceErrorCode.A102) {
				return false;
			}
			throw rex;
		}
	}
}
