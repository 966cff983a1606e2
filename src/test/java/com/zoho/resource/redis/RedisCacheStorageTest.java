/*
 * Drives RedisCacheStorageTransfererImpl against a local Redis through the OPT pool cluster, with
 * ResourceMetaData registered as a resource identified by resourceName. Before all tests the
 * cluster is a single node covering the whole hash range. The second test splits that range over
 * two nodes and restores the single node in finally, because the cluster setup is static state
 * shared by the tests. Ids carry System.nanoTime so that each run's keys stay apart from earlier
 * ones.
 */
package com.zoho.resource.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto.ResourceMetaData;
import com.zoho.resource.cluster.impl.ClusterHashImpl;
import com.zoho.resource.redis.JedisPoolUtil.Pools;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Resources kept in Redis as primary storage, through the cache storage implementation: the
 * resource here is the framework's own ResourceMetaData message, identified by resourceName.
 */
class RedisCacheStorageTest {

	private static final String POOL = "ResourceMetaData";
	private static final String ID = "res" + System.nanoTime();

	private static String node(String name, int database, long start, long end) {
		return "{\"node_name\":\"" + name + "\",\"cache_type\":\"redis\",\"server_ip_port\":\"127.0.0.1:6379\","
				+ "\"cache_properties\":\"timeout=2000,maxactive=4,database=" + database + ",maxwaitmillis=2000,readtimeout=2000,minidle=0\",\"nodeRange\":[{\"start\":" + start + ",\"end\":" + end + "}]}";
	}

	private static void initCluster(String... nodes) {
		// Each call sets the OPT pool's cluster from the given nodes, with sync off both for
		// writes and for gets.
		JedisPoolUtil.initCluster(Pools.OPT_POOL.getPoolName(), "{\"is_sync_enabled\":false,\"is_sync_enabled_for_get\":false,\"clusterNode\":[" + String.join(",", nodes) + "]}");
	}

	@BeforeAll
	static void setUp() {
		initCluster(node("opt1", 1, 0, Long.MAX_VALUE));
		ResourceMetaDataUtil.addResource("resourcetest", ResourceMetaData.newBuilder().setResourceName(POOL).setIdentifier("resourceName").build(), ResourceMetaData.getDefaultInstance());
	}

	@Test
	void resourceIsStoredReadUpdatedAndDeleted() throws Exception {
		RedisCacheStorageTransfererImpl store = new RedisCacheStorageTransfererImpl();
		ResourceMetaData resource = ResourceMetaData.newBuilder().setResourceName(ID).setTableName("T1").build();
		// The last argument, space1, is the parent under which the id is listed; getMultiData
		// below lists by it.
		store.insertData(null, POOL, resource, true, "space1");

		assertEquals(resource, store.getData(null, POOL, "resourceName", ID, null));
		assertEquals(1, store.getMultiData(null, POOL, "resourceName", "space1", null, 0, 0, 10).size());

		Criteria other = new Criteria(POOL, "tableName", Criteria.Comparator.EQUALS, "T2");
		// The stored tableName is T1, which the criterion does not meet, so getData throws A102
		// instead of answering null.
		ResourceException rex = assertThrows(ResourceException.class, () -> store.getData(null, POOL, "resourceName", ID, other));
		assertEquals(ResourceException.ResourceErrorCode.A102, rex.getErrorCodeObj());

		// The update stores T2, so the same criterion is now met and the read succeeds.
		assertTrue(store.updateData(null, POOL, "resourceName", ID, null, resource.toBuilder().setTableName("T2").build(), false));
		assertEquals("T2", ((ResourceMetaData) store.getData(null, POOL, "resourceName", ID, other)).getTableName());

		assertTrue(store.deleteData(null, POOL, "resourceName", ID, "space1", null));
		assertNull(store.getData(null, POOL, "resourceName", ID, null));
		// A second delete, of an id no longer stored, answers false.
		assertFalse(store.deleteData(null, POOL, "resourceName", ID, null, null));
	}

	@Test
	void childrenAreListedByTheirParentWhenTheParentsListIsOnAnotherNode() throws Exception {
		String id = "res" + System.nanoTime();
		String parent = "space" + System.nanoTime();
		long dataHash = new ClusterHashImpl().getHash(id + "_resourcemetadata_id");
		long listHash = new ClusterHashImpl().getHash(parent + "_resourcemetadata_keys");
		// Splitting at the smaller hash puts that key on opt1 and the larger on opt2. For example,
		// with a data hash of 100 and a list hash of 40, the split is 40: the list falls on opt1
		// (0 to 40) and the data on opt2 (41 up).
		long split = Math.min(dataHash, listHash);
		initCluster(node("opt1", 1, 0, split), node("opt2", 2, split + 1, Long.MAX_VALUE));
		try {
			RedisCacheStorageTransfererImpl store = new RedisCacheStorageTransfererImpl();
			ResourceMetaData resource = ResourceMetaData.newBuilder().setResourceName(id).setTableName("T1").build();
			store.insertData(null, POOL, resource, true, parent);
			assertEquals(1, store.getMultiData(null, POOL, "resourceName", parent, null, 0, 0, 10).size());
			assertTrue(store.deleteData(null, POOL, "resourceName", id, parent, null));
		} finally {
			// Puts back the single full-range node for the other tests.
			initCluster(node("opt1", 1, 0, Long.MAX_VALUE));
		}
	}
}
