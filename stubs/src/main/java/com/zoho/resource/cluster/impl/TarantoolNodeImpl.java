/*
 * Stand-in for a Tarantool cache node and its server (the node class that Node names for the
 * "tarantool" cache type): no Tarantool server can be had here (not in Debian), so the node keeps
 * the server's spaces in memory, one set per server address, and carries out the stored procedures
 * the cluster transferer calls. Spaces: iam3_data (sha, runkey, root id, root resource, data, time;
 * keyed by sha and root resource), iam_counters (name, value), the others keyed by their first two
 * fields. Strings written by the server's procedures come back as bytes, as the patched client reads them.
 */
package com.zoho.resource.cluster.impl;

import com.zoho.resource.cluster.Node;
import com.zoho.resource.cluster.TarantoolNode;
import com.zoho.sas.pool.TResultSet;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.tarantool.CommunicationException;
import org.tarantool.TarantoolException;

public class TarantoolNodeImpl extends Node implements TarantoolNode {

	private static final Map<String, Map<String, Map<List<Object>, List<Object>>>> SERVERS = new ConcurrentHashMap<>();
	private static final byte[] NIL = "nil".getBytes(StandardCharsets.UTF_8);

	private Map<String, Map<List<Object>, List<Object>>> spaces;
	private final Map<String, Function<Object[], List<Object>>> procedures = new ConcurrentHashMap<>();

	public TarantoolNodeImpl(String nodeName, String ip, int port, Properties props) {
		super(nodeName, ip, port);
		setProperties(props);
	}

	@Override
	public void initTarantoolPool() {
		spaces = SERVERS.computeIfAbsent(getIp() + ":" + getPort(), k -> new ConcurrentHashMap<>());
	}

	@Override
	public boolean scriptLoad() {
		procedures.put("box.iam3_data_getData", args -> getData((String) args[0], (String) args[1]));
		procedures.put("box.iam_clear_normal", args -> clearNormal((List<?>) args[0]));
		return true;
	}

	@Override
	public void destroy() {
		spaces = null;
	}

	@Override
	public TResultSet call(String function, Object... args) {
		Function<Object[], List<Object>> procedure = procedures.get(function);
		if (procedure == null) {
			throw new TarantoolException(33, "Procedure '" + function + "' is not defined");
		}
		synchronized (space("iam3_data")) {
			return result(procedure.apply(args));
		}
	}

	@Override
	public TResultSet select(String space, String index, Object... key) {
		List<List> rows = new ArrayList<>();
		Map<List<Object>, List<Object>> tuples = space(space);
		synchronized (tuples) {
			for (Map.Entry<List<Object>, List<Object>> e : tuples.entrySet()) {
				// The index argument is ignored here: the key is matched as a prefix of the stored
				// primary key, unlike a Tarantool server, which looks the key up in the named
				// index.
				if (e.getKey().subList(0, key.length).equals(Arrays.asList(key))) {
					rows.add(e.getValue());
				}
			}
		}
		return new TResultSet(rows);
	}

	@Override
	public TResultSet insert(String space, List<?> tuple) {
		Map<List<Object>, List<Object>> tuples = space(space);
		List<Object> key = keyOf(space, tuple);
		synchronized (tuples) {
			if (tuples.containsKey(key)) {
				throw new TarantoolException(3, "Duplicate key exists in unique index 'primary' in space '" + space + "'");
			}
			tuples.put(key, new ArrayList<Object>(tuple));
		}
		return result(tuple);
	}

	@Override
	public TResultSet update(String space, List<?> key, Object... fieldsAndValues) {
		Map<List<Object>, List<Object>> tuples = space(space);
		synchronized (tuples) {
			List<Object> tuple = tuples.get(new ArrayList<Object>(key));
			if (tuple == null) {
				return new TResultSet(Collections.<List>emptyList());
			}
			for (int i = 0; i + 1 < fieldsAndValues.length; i += 2) {
				// A pair that sets a primary key field changes the stored tuple but not its map
				// key, where a Tarantool server refuses the update.
				tuple.set((Integer) fieldsAndValues[i], fieldsAndValues[i + 1]);
			}
			return result(tuple);
		}
	}

	@Override
	public void upsertDirect(String space, List<?> key, List<?> tuple) {
		Map<List<Object>, List<Object>> tuples = space(space);
		synchronized (tuples) {
			tuples.put(new ArrayList<Object>(key), new ArrayList<Object>(tuple));
		}
	}

	@Override
	public long increment(String space, String key) {
		Map<List<Object>, List<Object>> tuples = space(space);
		synchronized (tuples) {
			List<Object> counter = tuples.get(Collections.<Object>singletonList(key));
			long value = counter == null ? 1 : ((Number) counter.get(1)).longValue() + 1;
			tuples.put(Collections.<Object>singletonList(key), new ArrayList<Object>(Arrays.asList(key, value)));
			return value;
		}
	}

	/**
	 * The cached data of a URI with its runkey; "nil" with the runkey when the row was cleared, or
	 * written before its root was invalidated; no data and a new runkey when there is no row.
	 */
	private List<Object> getData(String sha, String rootResource) {
		List<Object> row = space("iam3_data").get(Arrays.<Object>asList(sha, rootResource));
		if (row == null) {
			return Arrays.asList(null, increment("iam_counters", "SHA_KEY"));
		}
		List<Object> invalidated = space("data_invalidation_space").get(Arrays.asList(row.get(2), rootResource));
		boolean stale = invalidated != null && ((Number) row.get(5)).longValue() <= ((Number) invalidated.get(2)).longValue();
		return Arrays.asList(stale ? NIL : row.get(4), row.get(1));
	}

	/** Marks the data of every row of the given runkeys cleared, keeping the rows and runkeys. */
	private List<Object> clearNormal(List<?> runkeys) {
		Set<String> keys = new HashSet<>();
		for (Object runkey : runkeys) {
			keys.add(String.valueOf(runkey));
		}
		int cleared = 0;
		for (List<Object> row : space("iam3_data").values()) {
			if (keys.contains(String.valueOf(row.get(1)))) {
				row.set(4, NIL);
				cleared++;
			}
		}
		return Collections.<Object>singletonList((long) cleared);
	}

	private Map<List<Object>, List<Object>> space(String name) {
		if (spaces == null) {
			throw new CommunicationException("Not connected to " + getIp() + ":" + getPort());
		}
		return spaces.computeIfAbsent(name, k -> Collections.synchronizedMap(new LinkedHashMap<List<Object>, List<Object>>()));
	}

	private static List<Object> keyOf(String space, List<?> tuple) {
		int[] parts = "iam3_data".equals(space) ? new int[] { 0, 3 } : "iam_counters".equals(space) ? new int[] { 0 } : new int[] { 0, 1 };
		List<Object> key = new ArrayList<>();
		for (int part : parts) {
			key.add(tuple.get(part));
		}
		return key;
	}

	private static TResultSet result(List<?> tuple) {
		return new TResultSet(Collections.<List>singletonList(tuple));
	}
}
