/*
 * Runs TarantoolClusterTransferer against two local Tarantool nodes, the data pool on port 3301
 * and the meta pool on 3302. They sit in front of a stub local transferer that counts each read
 * reaching the store. Setup registers Gizmo with the children Part and Bolt and writes the meta
 * node's mapping for Part's spaces only. A GET counts as a cache hit when its hitFrom equals
 * HIT_FROM, and STORE_READS shows whether the store was asked. ROOT keeps each run's cached
 * entries apart.
 */
package com.zoho.resource.tarantool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.zoho.resource.RESTProperties;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.RepresentationProto.PBRepresentation;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto.ResourceMetaData;
import com.zoho.resource.Transferer.Method;
import com.zoho.resource.URI;
import com.zoho.resource.cluster.AbstractClusterTransferer;
import com.zoho.resource.redis.JedisPoolUtil;
import com.zoho.resource.redis.JedisPoolUtil.Pools;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Tarantool cache cluster in front of the store: a GET's representation is cached per root,
 * found again for the same URI, and cleared by a write under the same root; a resource whose meta
 * space the mapping does not name is never cached.
 */
class TarantoolClusterTransfererTest {

	private static final String CTX = "tarantooltest";
	private static final String ROOT = String.valueOf(System.nanoTime());
	/**
	 * Incremented by the stub on each read that passes through the cache, so a hit leaves it
	 * unchanged.
	 */
	private static final AtomicInteger STORE_READS = new AtomicInteger();

	@BeforeAll
	static void setUp() throws Exception {
		// Turns the Tarantool cache on in the shared default properties before any transferer is
		// made.
		RESTProperties.getDefaultInstance().setTaratoolCacheEnabled(true);
		for (Pools pool : new Pools[] { Pools.DATA_POOL_TT, Pools.META_POOL_TT }) {
			String json = "{\"is_sync_enabled\":false,\"is_sync_enabled_for_get\":false,\"clusterNode\":[{\"node_name\":\"" + pool.getPoolName() + "1\",\"cache_type\":\"tarantool\",\"server_ip_port\":\"127.0.0.1:"
					+ (pool == Pools.DATA_POOL_TT ? 3301 : 3302) + "\",\"nodeRange\":[{\"start\":0,\"end\":" + Long.MAX_VALUE + "}]}]}";
			JedisPoolUtil.initCluster(pool.getPoolName(), json);
		}
		AbstractClusterTransferer.setExcludedResourceSpacesPattern("$a");
		ResourceMetaDataUtil.addResource(CTX, ResourceMetaData.newBuilder().setResourceName("Gizmo").setIdentifier("resourceName").build(), ResourceMetaData.getDefaultInstance());
		for (String child : new String[] { "Part", "Bolt" }) {
			// Each child gets the upper-cased table name PART or BOLT and Gizmo as its parent, so
			// its URIs nest under gizmo/<id>.
			ResourceMetaDataUtil.addResource(CTX, ResourceMetaData.newBuilder().setResourceName(child).setTableName(child.toUpperCase()).setIdentifier("resourceName").setParentResourceName("Gizmo").build(),
					ResourceMetaData.getDefaultInstance());
		}
		// the meta node's space mapping, as set up with the cluster: Part's spaces only
		String root = URI.getInstance(CTX, "gizmo/" + ROOT + "/part").getRootResource();
		for (String header : new String[] { "ZRCDT", "ZRCID", "ZRCCT" }) {
			// For each of the three headers, a mapping row names meta_<header> and the Part space
			// of this root on the data node; for ZRCID that is meta_zrcid and ZRCID_<root>_PART@
			// followed by the data pool name and 1.
			TarantoolClusterTransferer.getNode(Pools.META_POOL_TT, header).insert("mapping", Arrays.asList("meta_" + header.toLowerCase(), header + "_" + root + "_PART@" + Pools.DATA_POOL_TT.getPoolName() + "1"));
		}
		// the store behind the cache answers with the resource named by the URI's type
		RESTProperties.getInstance(CTX).setLocalTransferer((uri, method, representation) -> {
			// The stub answers 200 with one message, p1, whose tableName is the URI's resource
			// type.
			STORE_READS.incrementAndGet();
			ResourceMetaData part = ResourceMetaData.newBuilder().setResourceName("p1").setTableName(uri.getResourceType()).build();
			return new RESTRepresentation(PBRepresentation.newBuilder().setResourceType(uri.getResourceType()).setHttpResponseCode(200)).addMessage(part);
		});
	}

	private static RESTRepresentation get(String path) throws Exception {
		return new TarantoolClusterTransferer().transfer(URI.getInstance(CTX, path), Method.GET, null);
	}

	@Test
	void representationIsCachedFoundAndClearedByAWrite() throws Exception {
		String path = "gizmo/" + ROOT + "/part";
		RESTRepresentation miss = get(path);
		// The first GET misses and reads the store.
		assertNotEquals(TarantoolClusterTransferer.HIT_FROM, miss.getPbrBuilder().getHitFrom());
		int reads = STORE_READS.get();

		RESTRepresentation hit = get(path);
		assertEquals(TarantoolClusterTransferer.HIT_FROM, hit.getPbrBuilder().getHitFrom());
		assertEquals(miss.getMessages(), hit.getMessages());
		// The hit answers the same messages without another store read.
		assertEquals(reads, STORE_READS.get());

		// The path adds the instance p1 below part, a write target under the same root as the
		// cached GET.
		new TarantoolClusterTransferer().handleClearance(URI.getInstance(CTX, path + "/p1"));
		assertNotEquals(TarantoolClusterTransferer.HIT_FROM, get(path).getPbrBuilder().getHitFrom());
		// After the clearance the next GET reaches the store once more.
		assertEquals(reads + 1, STORE_READS.get());
		// the cleared entry is filled again under its runkey
		assertEquals(TarantoolClusterTransferer.HIT_FROM, get(path).getPbrBuilder().getHitFrom());
	}

	@Test
	void resourceWithoutAMappedMetaSpaceIsNeverCached() throws Exception {
		String path = "gizmo/" + ROOT + "/bolt";
		get(path);
		// The GET above has run, so a cached Bolt would now be a hit; instead the second GET
		// reaches the store again.
		int reads = STORE_READS.get();
		assertNotEquals(TarantoolClusterTransferer.HIT_FROM, get(path).getPbrBuilder().getHitFrom());
		assertEquals(reads + 1, STORE_READS.get());
	}
}
