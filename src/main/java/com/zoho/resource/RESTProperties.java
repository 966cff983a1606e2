/*
 * Keeps one settings object per REST context, built on first request from that context's
 * rest.properties. Instances are cached by lower-cased name, and the first context ever created
 * becomes the default. Most getters read the loaded Properties on every call, and setters write
 * back into the same Properties, so changes made at runtime take effect at once. The handler and
 * transferers are created lazily from class names in the properties, under the instance's lock.
 * Boolean flags for redis, tarantool and cluster sync are copied into fields when the instance is
 * built and change only through their setters after that.
 */
package com.zoho.resource;

import com.zoho.resource.Transferer.Method;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Settings of one REST context (for example "Accounts"), read from
 * {@code <conf.dir>/<context>/rest.properties} when it exists, plus runtime settings. Contexts are
 * found by name case-insensitively. The transferers of the context are the classes named by
 * transferer.local (default internal.LocalTransferer), transferer.cluster, transferer.sync,
 * transferer.memcache and transferer.agent; rest.handler names the RESTHandler.
 */
public class RESTProperties {

	private static final Logger LOGGER = Logger.getLogger(RESTProperties.class.getName());
	/**
	 * Keyed by lower-cased context name, so "Accounts" and "accounts" share one instance.
	 */
	private static final Map<String, RESTProperties> INSTANCES = new ConcurrentHashMap<String, RESTProperties>();
	/**
	 * Maps a lower-cased webapp property to its context name. It is filled only when a context is
	 * constructed, so it knows only contexts already loaded.
	 */
	private static final Map<String, String> WEBAPP_CONTEXTS = new ConcurrentHashMap<String, String>();
	private static String defaultRestContext;

	private final String restContext;
	private final Properties props = new Properties();
	private final Map<String, Object> runtimeConfig = new ConcurrentHashMap<String, Object>();
	private String serverURL;
	private RESTHandler restHandler;
	private Transferer localTransferer;
	private Transferer.CacheTransferer clusterTransferer;
	private Transferer.CacheTransferer syncTransferer;
	private Transferer memcacheTransferer;
	private Transferer agentTransferer;
	private final Map<String, Transferer> customResourceHandlers = new ConcurrentHashMap<String, Transferer>();
	private final Map<String, Transferer> customCacheHandlers = new ConcurrentHashMap<String, Transferer>();
	private final Map<String, TemplateTableInterface> templateTableClassMap = new ConcurrentHashMap<String, TemplateTableInterface>();
	private boolean redisCacheEnabled;
	private boolean tarantoolCacheEnabled;
	private boolean clusterSyncEnabled;
	private boolean throwPostActionException;
	/**
	 * -1 keeps isURILoggable false until setURILogTimeThreshold sets a threshold of zero or more.
	 */
	private long uriLogTimeThreshold = -1;
	/**
	 * Maps a configured resource space to the space used in this deployment; see getResourceSpace.
	 */
	private final Map<String, String> switchSpaces = new ConcurrentHashMap<String, String>();

	private RESTProperties(String restContext) {
		this.restContext = restContext;
		File f = new File(getConfPath(), "rest.properties");
		// A missing file leaves the properties empty, and a file that cannot be read is only
		// logged, so every getter falls back to its default.
		if (f.exists()) {
			try (InputStream in = new FileInputStream(f)) {
				props.load(in);
			} catch (Exception ex) {
				LOGGER.log(Level.WARNING, "Cannot read " + f, ex);
			}
		}
		redisCacheEnabled = Boolean.parseBoolean(props.getProperty("redis.cache.enabled", "false"));
		tarantoolCacheEnabled = Boolean.parseBoolean(props.getProperty("tarantool.cache.enabled", "false"));
		clusterSyncEnabled = Boolean.parseBoolean(props.getProperty("cluster.sync.enabled", "false"));
		String webapp = props.getProperty("webapp");
		if (webapp != null) {
			WEBAPP_CONTEXTS.put(webapp.toLowerCase(), restContext);
		}
		for (String name : props.stringPropertyNames()) {
			if (name.startsWith("custom.handler.")) {
				// Both prefixes are 15 characters long, so the rest of the key is the resource or
				// table name. For example, custom.handler.User=x.Y registers an instance of x.Y
				// under "user". A class that cannot be created throws IllegalStateException out of
				// the constructor, and so out of getInstance.
				customResourceHandlers.put(name.substring(15).toLowerCase(), (Transferer) newInstance(props.getProperty(name)));
			} else if (name.startsWith("template.table.")) {
				templateTableClassMap.put(name.substring(15).toLowerCase(), (TemplateTableInterface) newInstance(props.getProperty(name)));
			}
		}
	}

	public static RESTProperties getInstance(String restContext) {
		String key = restContext == null ? getDefaultRestContext() : restContext;
		// computeIfAbsent builds at most one instance per key. The context created first becomes
		// the default, keeping the case it was given in.
		return INSTANCES.computeIfAbsent(key.toLowerCase(), k -> {
			if (defaultRestContext == null) {
				defaultRestContext = key;
			}
			return new RESTProperties(key);
		});
	}

	/** A client context whose resources are served by the REST server at restServer. */
	public static RESTProperties init(String restContext, String restServer) {
		RESTProperties rp = getInstance(restContext);
		// Overwrites any server URL set earlier for this context.
		rp.serverURL = restServer;
		return rp;
	}

	public static String getDefaultRestContext() {
		// The system property, or "Accounts", is used only until the first instance exists. After
		// that the first context created is the default.
		return defaultRestContext != null ? defaultRestContext : System.getProperty("com.zoho.resource.default.context", "Accounts");
	}

	public static RESTProperties getDefaultInstance() {
		return getInstance(getDefaultRestContext());
	}

	/** The context served under a web application's context path (the "webapp" property), else the default. */
	public static RESTProperties getInstanceByWebApp(String contextPath) {
		// A context path that matches no loaded context's webapp property falls back to the
		// default context.
		String ctx = contextPath == null ? null : WEBAPP_CONTEXTS.get(contextPath.toLowerCase());
		return getInstance(ctx != null ? ctx : getDefaultRestContext());
	}

	private static Object newInstance(String className) {
		try {
			// Uses the thread's context class loader and needs a public no-argument constructor.
			// Any failure is rethrown as IllegalStateException.
			return Thread.currentThread().getContextClassLoader().loadClass(className).getDeclaredConstructor().newInstance();
		} catch (Exception ex) {
			throw new IllegalStateException("Cannot create " + className, ex);
		}
	}

	private <T> T create(String key, String defaultClass) {
		String cls = props.getProperty(key, defaultClass);
		// With no property and a null default class, this returns null instead of failing.
		return cls == null ? null : (T) newInstance(cls);
	}

	public String getRESTContext() {
		return restContext;
	}

	public String getLocalContext() {
		return restContext;
	}

	public String getServerURL() {
		return serverURL;
	}

	public String getConfPath() {
		// conf.dir is read on every call, and the path is <conf.dir>/<context>, with "conf" when
		// the property is not set.
		return System.getProperty("conf.dir", "conf") + File.separator + restContext;
	}

	public String getProperty(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}

	private boolean listed(String key, String value) {
		// Entries are comma separated, trimmed and compared ignoring case. A missing list or a
		// null value counts as not listed.
		String list = props.getProperty(key);
		if (list == null || value == null) {
			return false;
		}
		for (String v : list.split(",")) {
			if (v.trim().equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	// ---- handler and transferers ----

	/** Creates and initialises the context's RESTHandler on first use. */
	public synchronized RESTProperties initRESTHandler() {
		if (restHandler == null && props.getProperty("rest.handler") != null) {
			RESTHandler handler = create("rest.handler", null);
			// The handler is kept only if init() returns true. Otherwise restHandler stays null
			// and the next call creates and tries a new one.
			if (handler.init()) {
				restHandler = handler;
			}
		}
		return this;
	}

	public boolean hasRestHandler() {
		return restHandler != null;
	}

	public RESTHandler getRestHandler() {
		return restHandler;
	}

	public void setRestHandler(RESTHandler restHandler) {
		// The given handler replaces the current one without init() being called.
		this.restHandler = restHandler;
	}

	public synchronized Transferer getLocalTransferer() {
		// Synchronized lazy creation gives one transferer per context. A getter whose default
		// class is null and that has no property configured returns null, and tries again on the
		// next call.
		if (localTransferer == null) {
			localTransferer = create("transferer.local", "com.zoho.resource.internal.LocalTransferer");
		}
		return localTransferer;
	}

	public void setLocalTransferer(Transferer localTransferer) {
		this.localTransferer = localTransferer;
	}

	public synchronized Transferer.CacheTransferer getClusterTransferer() {
		if (clusterTransferer == null) {
			clusterTransferer = create("transferer.cluster", "com.zoho.resource.redis.ClusterTransferer");
		}
		return clusterTransferer;
	}

	public synchronized Transferer.CacheTransferer getSyncTransferer() {
		if (syncTransferer == null) {
			syncTransferer = create("transferer.sync", "com.zoho.resource.tarantool.TarantoolClusterTransferer");
		}
		return syncTransferer;
	}

	public synchronized Transferer getMemcacheTransferer() {
		if (memcacheTransferer == null) {
			memcacheTransferer = create("transferer.memcache", null);
		}
		return memcacheTransferer;
	}

	public boolean hasAgentTransferer() {
		// Calling this creates the agent transferer if it is configured.
		return getAgentTransferer() != null;
	}

	public synchronized Transferer getAgentTransferer() {
		if (agentTransferer == null) {
			agentTransferer = create("transferer.agent", null);
		}
		return agentTransferer;
	}

	public boolean isAgentTransfererEnabled(String resourceType) {
		// Both conditions must hold: the agent must be enabled and the resource type must not be
		// in agent.disabled.resources.
		return Boolean.parseBoolean(props.getProperty("agent.transferer.enabled", "false")) && !listed("agent.disabled.resources", resourceType);
	}

	public Transferer getCustomResourceHandler(String resourceType) {
		return customResourceHandlers.get(resourceType.toLowerCase());
	}

	public boolean hasCustomCacheHandler(String resourceType) {
		return customCacheHandlers.containsKey(resourceType.toLowerCase());
	}

	public Transferer getCustomCacheHandler(String resourceType) {
		return customCacheHandlers.get(resourceType.toLowerCase());
	}

	/** The class that wraps the data objects read for the context (do.wrapper), by default com.zoho.data.DataObjectWrapper. */
	public Class getDOWrapper() {
		String cls = props.getProperty("do.wrapper", "com.zoho.data.DataObjectWrapper");
		try {
			return Class.forName(cls);
		} catch (ClassNotFoundException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** The instance of each template table (template.table.<table>=<class>), by lower-case table name. */
	public Map<String, TemplateTableInterface> getTemplateTableClassMap() {
		return templateTableClassMap;
	}

	/** The resource space (database) a root resource's tables live in, from resource.space.<resource>. */
	public String getResourceSpace(String resourceName, String defaultSpace) {
		String space = props.getProperty("resource.space." + resourceName.toLowerCase(), defaultSpace);
		// For example, resource.space.user=accounts together with
		// setSwitchSpace("accounts","accounts2") gives "accounts2". A space with no switch entry
		// is returned unchanged.
		return space == null ? null : switchSpaces.getOrDefault(space, space);
	}

	/** Resources of the space named defaultSpace live in the space named space in this deployment. */
	public void setSwitchSpace(String defaultSpace, String space) {
		switchSpaces.put(defaultSpace, space);
	}

	public String getResourceSpace(String resourceName) {
		return getResourceSpace(resourceName, null);
	}

	// ---- caches ----

	public boolean isRedisCacheEnabled(URI uri) {
		// Only the exact header value "true" bypasses the cache for a single request.
		return redisCacheEnabled && !"true".equals(uri.getHeader(com.zoho.resource.util.RESTConstants.HTTPHeader.IGNORE_REDISCACHE.getName()));
	}

	public void setRedisCacheEnabled(boolean enabled) {
		this.redisCacheEnabled = enabled;
	}

	public boolean getRedisCacheEnabledProperty() {
		return redisCacheEnabled;
	}

	public boolean getTarantoolCacheEnabledProperty() {
		return tarantoolCacheEnabled;
	}

	public void setTaratoolCacheEnabled(boolean enabled) {
		this.tarantoolCacheEnabled = enabled;
	}

	public boolean isClusterSyncEnabled() {
		return clusterSyncEnabled;
	}

	public void setClusterSyncStatus(boolean enabled) {
		this.clusterSyncEnabled = enabled;
	}

	public boolean isExcludedFromRedis(URI uri) {
		// A URI is excluded when either its root resource or its own resource type is listed.
		return isExcludedFromRedis(uri.getRootResource()) || listed("redis.excluded.resources", uri.getResourceType());
	}

	public boolean isExcludedFromRedis(String resource) {
		return listed("redis.excluded.resources", resource);
	}

	public boolean isMemcacheEnabled(URI uri) {
		return Boolean.parseBoolean(props.getProperty("memcache.enabled", "false")) && !listed("memcache.disabled.resources", uri.getResourceType());
	}

	public boolean isRedisLockOn() {
		return Boolean.parseBoolean(props.getProperty("redis.lock", "false"));
	}

	public String getRedisKeyVersion() {
		return props.getProperty("redis.key.version", "1");
	}

	public long getSleepTime() {
		return Long.parseLong(props.getProperty("redis.lock.sleep.time", "50"));
	}

	public boolean isCompareRedisWithDBEnabled() {
		return Boolean.parseBoolean(props.getProperty("redis.compare.db", "false"));
	}

	public boolean isWhiteListedResource(String resourceType) {
		// All resources are allowed when the whitelist is turned off or no list is set. Otherwise
		// only the listed ones are allowed.
		return !Boolean.parseBoolean(props.getProperty("redis.whitelist.enabled", "true")) || props.getProperty("redis.whitelist.resources") == null
				|| listed("redis.whitelist.resources", resourceType);
	}

	/** The root identifiers a URI addresses: the resource space, when it has one. */
	public List<String> getIdentifiersUsingUri(URI uri) {
		List<String> ids = new ArrayList<String>();
		// The handler's resource space is preferred over the URI's own, and a null space yields an
		// empty list.
		String space = hasRestHandler() ? restHandler.getResourceSpace(uri) : uri.getResourceSpace();
		if (space != null) {
			ids.add(space);
		}
		return ids;
	}

	/** The parents of a resource that has several, from multiparent.<resource>. */
	public java.util.TreeSet<String> getMultiParentResourceList(String resourceName) {
		String list = props.getProperty("multiparent." + resourceName.toLowerCase());
		// Entries are not trimmed and come back in sorted order. The result is null when the
		// resource has no multiparent property.
		return list == null ? null : new java.util.TreeSet<String>(Arrays.asList(list.split(",")));
	}

	// ---- primary storage (cache storage transferer) ----

	public boolean isPrimaryStorageAllowedForResource(String resourceName) {
		return listed("primary.storage.resources", resourceName);
	}

	public String getPrimaryStorageCustomIdentifier(String resourceName) {
		return props.getProperty("primary.storage.identifier." + resourceName.toLowerCase());
	}

	public boolean getPrimaryStorageDeleteEnabled() {
		return Boolean.parseBoolean(props.getProperty("primary.storage.delete", "false"));
	}

	// ---- request rules ----

	public String getSegmentResource() {
		return props.getProperty("segment.resource");
	}

	/** A GET of a whole top-level collection is allowed only for the listed resources. */
	public boolean isAllowedForGETs(String resourceType) {
		return listed("gets.allowed.resources", resourceType);
	}

	/** Writes are refused for resources matching read.only.pattern (in any case), and for all in read-only mode. */
	public boolean isResourceWriteAllowed(Method method, String resourceType) {
		if (!method.isWritable()) {
			return true;
		}
		if (Boolean.getBoolean("accounts.readonly.mode")) {
			return false;
		}
		String pattern = props.getProperty("read.only.pattern");
		// matches() must cover the whole resource type, so the pattern "user" refuses "User" but
		// not "UserEmail". The pattern is compiled again on each call.
		return pattern == null || !Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(resourceType).matches();
	}

	public boolean isGetHandlerEnabled() {
		return Boolean.parseBoolean(props.getProperty("get.handler.enabled", "true"));
	}

	public String getInputValidationType() {
		return props.getProperty("input.validation.type", "none");
	}

	public boolean isInputValidationErrorIgnored() {
		return Boolean.parseBoolean(props.getProperty("input.validation.error.ignored", "false"));
	}

	public boolean throwPostActionException() {
		return throwPostActionException;
	}

	public void setThrowPostActionException(boolean value) {
		this.throwPostActionException = value;
	}

	public int getMaxRowsAllowed() {
		// A value that is not an integer throws NumberFormatException.
		return Integer.parseInt(props.getProperty("max.rows", "1000"));
	}

	/** 0 no check of searchable columns, 1 logged, 2 refused. */
	public int getSearchableColumnLevel() {
		return Integer.parseInt(props.getProperty("searchable.column.level", "0"));
	}

	/** Whether a column may be searched on: null when the column is not listed. */
	public Boolean getSearchableColumn(String resourceName, String columnName) {
		String v = props.getProperty("searchable." + resourceName.toLowerCase() + "." + columnName.toLowerCase());
		return v == null ? null : Boolean.valueOf(v);
	}

	/** The criteria always applied to a resource, from default.criteria.<resource> ("Table.COLUMN = value and ..."). */
	public String getDefaultCriteria(String resourceType) {
		return props.getProperty("default.criteria." + resourceType.toLowerCase());
	}

	public void setURILogTimeThreshold(long millis) {
		this.uriLogTimeThreshold = millis;
	}

	public boolean isURILoggable(long timeDuration) {
		// For example, with a threshold of 500, a 700 ms request is loggable and a 300 ms request
		// is not, unless uri.log.enabled is false.
		return Boolean.parseBoolean(props.getProperty("uri.log.enabled", "true")) && uriLogTimeThreshold >= 0 && timeDuration >= uriLogTimeThreshold;
	}

	// ---- runtime settings ----

	public Object getRuntimeConfig(String key, Object defaultValue) {
		Object v = runtimeConfig.get(key);
		return v != null ? v : defaultValue;
	}

	/** Runtime settings given as text; "true" and "false" are kept as Boolean. */
	public void checkAndSetRuntimeConfig(Map<String, ?> config) {
		for (Map.Entry<String, ?> e : config.entrySet()) {
			Object v = e.getValue();
			// Only the exact strings "true" and "false" are converted, so "TRUE" is stored as
			// text.
			checkAndSetRuntimeConfig(e.getKey(), "true".equals(v) || "false".equals(v) ? Boolean.valueOf((String) v) : v);
		}
	}

	public void checkAndSetRuntimeConfig(String key, Object value) {
		// A null value removes the key, since ConcurrentHashMap refuses null values.
		if (value == null) {
			runtimeConfig.remove(key);
		} else {
			runtimeConfig.put(key, value);
		}
	}

	/** Sets a property of the context; a null value removes it. */
	public void setResourceProperty(String key, String value) {
		// Properties rejects null values, so null is treated as removal.
		if (value == null) {
			props.remove(key);
		} else {
			props.setProperty(key, value);
		}
	}

	public Map<String, String> getResourceProperties() {
		// The map returned is a copy, so changing it does not change the context.
		Map<String, String> m = new HashMap<String, String>();
		for (String n : props.stringPropertyNames()) {
			m.put(n, props.getProperty(n));
		}
		return m;
	}

	// ---- settings made by the server at start (kept with the settings of rest.properties) ----

	private void set(String key, Object value) {
		if (value == null) {
			props.remove(key);
		} else {
			// Numbers and booleans are stored as text, which the getters parse back. A null
			// removes the key, so the getter falls back to its default.
			props.setProperty(key, String.valueOf(value));
		}
	}

	private List<String> list(String key) {
		List<String> l = new ArrayList<String>();
		String v = props.getProperty(key);
		if (v != null) {
			for (String item : v.split(",")) {
				// Entries are trimmed and blank entries between commas are dropped.
				if (!item.trim().isEmpty()) {
					l.add(item.trim());
				}
			}
		}
		return l;
	}

	public void setEnableGetHandler(boolean enabled) {
		set("get.handler.enabled", enabled);
	}

	public void setEnableURILog(boolean enabled) {
		set("uri.log.enabled", enabled);
	}

	public void setMaxRowsAllowed(int rows) {
		set("max.rows", rows);
	}

	public String getReadOnlyResourcePattern() {
		return props.getProperty("read.only.pattern");
	}

	public void setReadOnlyResourcePattern(String pattern) {
		set("read.only.pattern", pattern);
	}

	public boolean isAgentEnabled() {
		return Boolean.parseBoolean(props.getProperty("agent.transferer.enabled", "false"));
	}

	public void enableAgentTransferer(boolean enabled) {
		set("agent.transferer.enabled", enabled);
	}

	/** The resources the agent transferer does not serve, comma separated. */
	public String getAgentDisabledResources() {
		return props.getProperty("agent.disabled.resources", "");
	}

	public void setAgentDisabledResources(String resources) {
		set("agent.disabled.resources", resources);
	}

	public boolean isMemcacheEnabled() {
		return Boolean.parseBoolean(props.getProperty("memcache.enabled", "false"));
	}

	public void setMemcacheAudit(boolean enabled) {
		set("memcache.audit", enabled);
	}

	public void setCompareWithDB(boolean enabled) {
		set("memcache.compare.db", enabled);
	}

	public void setMemcacheDisabledResources(String resources) {
		set("memcache.disabled.resources", resources);
	}

	public void setRedisKeyVersion(String version) {
		set("redis.key.version", version);
	}

	public void setIsRedisLocking(boolean locking) {
		set("redis.lock", locking);
	}

	public void setSleepTime(Integer millis) {
		set("redis.lock.sleep.time", millis);
	}

	public ArrayList<String> getExcludeResourcesArray() {
		return new ArrayList<String>(list("redis.excluded.resources"));
	}

	public void setExcludeResourcesArray(String resources) {
		set("redis.excluded.resources", resources);
	}

	public void setPopulateUncanonicalizedURI(boolean populate) {
		set("redis.populate.uncanonicalized", populate);
	}

	public String getExcludeListPattern() {
		return props.getProperty("redis.exclude.pattern");
	}

	public void setExcludePattern(String pattern) {
		set("redis.exclude.pattern", pattern);
	}

	public void setCompareRedisWithDB(boolean compare) {
		set("redis.compare.db", compare);
	}

	public boolean isRedisVsMemcacheComparisionEnabled() {
		return Boolean.parseBoolean(props.getProperty("redis.memcache.compare", "false"));
	}

	public void setRedisVsMemcacheComparisionEnabled(boolean enabled) {
		set("redis.memcache.compare", enabled);
	}

	public String getCompareDisabledFields() {
		return props.getProperty("redis.compare.disabled.fields", "");
	}

	public void setCompareDisabledFields(String fields) {
		set("redis.compare.disabled.fields", fields);
	}

	public int getDelKeyLogLimit() {
		return Integer.parseInt(props.getProperty("redis.delkeylog.limit", "100"));
	}

	public void setDelKeyLogLimit(Integer limit) {
		set("redis.delkeylog.limit", limit);
	}

	public boolean isCacheClusterEnabled() {
		return Boolean.parseBoolean(props.getProperty("cache.cluster.enabled", "false"));
	}

	public void setClusterStatus(boolean enabled) {
		set("cache.cluster.enabled", enabled);
	}

	public void setWhiteListStatus(Boolean enabled) {
		set("redis.whitelist.enabled", enabled);
	}

	public void setWhiteListResources(String resources) {
		set("redis.whitelist.resources", resources == null || resources.isEmpty() ? null : resources);
	}

	public String getPrimaryStorageAllowedResources() {
		return props.getProperty("primary.storage.resources", "");
	}

	public void setPrimaryStorageAllowedResources(String resources) {
		set("primary.storage.resources", resources);
	}

	/** Identifier columns as resource.column, comma separated (authtoken.token_id). */
	public void setPrimaryStorageCustomIdentifiers(String identifiers) {
		for (String id : identifiers.split(",")) {
			int dot = id.indexOf('.');
			// An entry with no dot, or one that starts with a dot, is skipped. For example, "
			// AuthToken.token_id" is stored as primary.storage.identifier.authtoken=token_id.
			if (dot > 0) {
				set("primary.storage.identifier." + id.substring(0, dot).trim().toLowerCase(), id.substring(dot + 1).trim());
			}
		}
	}

	public void setPrimaryStorageDeleteEnabled(Boolean enabled) {
		set("primary.storage.delete", enabled);
	}

	public void setDeployment(String deployment) {
		set("deployment", deployment);
	}

	/** The resources whose changes are not audited, comma separated. */
	public String getResourceExcludeAudit() {
		return props.getProperty("audit.excluded.resources", "");
	}
}
