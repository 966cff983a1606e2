/*
 * setUp builds the DATA_POOL and META_POOL clusters on the local Redis, database 1, each with one
 * node that covers every key, before any cached call is made. It then registers Gizmo and its
 * child Part in a test context. ROOT comes from nanoTime, so every run uses a fresh gizmo root and
 * entries left from earlier runs cannot produce hits. The second test points a separate context at
 * a REST server that does not answer, to check how a miss whose fetch fails is reported.
 */
package com.zoho.resource.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zoho.resource.HTTPTransfererImpl;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.RepresentationProto.PBRepresentation;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto.ResourceMetaData;
import com.zoho.resource.URI;
import com.zoho.resource.redis.JedisPoolUtil.Pools;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Redis cache cluster in front of the store: a GET's representation is cached per root, found
 * again for the same URI, and cleared by a write under the same root. The resources here are of
 * the framework's own ResourceMetaData message.
 */
class ClusterTransfererTest {

	private static final String CTX = "clustertest";
	private static final String ROOT = String.valueOf(System.nanoTime());

	@BeforeAll
	static void setUp() {
		for (Pools pool : new Pools[] { Pools.DATA_POOL, Pools.META_POOL }) {
			String json = "{\"is_sync_enabled\":false,\"is_sync_enabled_for_get\":false,\"clusterNode\":[{\"node_name\":\"" + pool.getPoolName() + "1\",\"cache_type\":\"redis\",\"server_ip_port\":\"127.0.0.1:6379\","
					+ "\"cache_properties\":\"timeout=2000,maxactive=4,database=1,maxwaitmillis=2000,readtimeout=2000,minidle=0\",\"nodeRange\":[{\"start\":0,\"end\":" + Long.MAX_VALUE + "}]}]}";
			JedisPoolUtil.initCluster(pool.getPoolName(), json);
		}
		// set at start by the application: no resource space is kept out of the cache
		com.zoho.resource.cluster.AbstractClusterTransferer.setExcludedResourceSpacesPattern("$a");
		ResourceMetaDataUtil.addResource(CTX, ResourceMetaData.newBuilder().setResourceName("Gizmo").setIdentifier("resourceName").build(), ResourceMetaData.getDefaultInstance());
		ResourceMetaDataUtil.addResource(CTX, ResourceMetaData.newBuilder().setResourceName("Part").setIdentifier("resourceName").setParentResourceName("Gizmo").build(),
				ResourceMetaData.getDefaultInstance());
	}

	@Test
	void representationIsCachedFoundAndClearedByAWrite() throws Exception {
		ResourceMetaData part = ResourceMetaData.newBuilder().setResourceName("p1").setTableName("PART").build();
		// One Part message with 200, stored for the part collection under this run's root.
		RESTRepresentation output = new RESTRepresentation(PBRepresentation.newBuilder().setResourceType("Part").setHttpResponseCode(200)).addMessage(part);
		ClusterTransferer.populateURICache(URI.getInstance(CTX, "gizmo/" + ROOT + "/part"), output);

		RESTRepresentation hit = ClusterTransferer.handleGET(URI.getInstance(CTX, "gizmo/" + ROOT + "/part"), null, null);
		assertNotNull(hit);
		// A hit is marked with HIT_FROM and must return the stored message equal to the original,
		// so the message survives the trip through Redis.
		assertEquals(ClusterTransferer.HIT_FROM, hit.getPbrBuilder().getHitFrom());
		assertEquals(1, hit.getRepresentationCount());
		assertEquals(part, hit.getMessages().get(0));
		// A different URI under the same root misses, so entries are kept per URI and not per
		// root.
		assertNull(ClusterTransferer.handleGET(URI.getInstance(CTX, "gizmo/" + ROOT + "/part/p2"), null, null));

		// Writing to part/p1 must also drop the cached part collection, because both URIs share
		// the root gizmo/ROOT.
		new ClusterTransferer().handleClearance(URI.getInstance(CTX, "gizmo/" + ROOT + "/part/p1"));
		assertNull(ClusterTransferer.handleGET(URI.getInstance(CTX, "gizmo/" + ROOT + "/part"), null, null));
	}

	@Test
	void aMissWhoseStoreIsDownAnswersWithAnError() throws Exception {
		// the context's resources come from a REST server that does not answer
		RESTProperties.init("clusterdown", "http://127.0.0.1:1").setLocalTransferer(new HTTPTransfererImpl());
		// On a miss the fetch fails, and the failure comes back as a representation carrying 500
		// and Z101 rather than as an exception.
		RESTRepresentation output = new ClusterTransferer().handleFetchOrPopulate(URI.getInstance("clusterdown", "gizmo/" + ROOT + "/part"), null);
		assertEquals(500, output.getPbrBuilder().getHttpResponseCode());
		assertEquals("Z101", output.getPbrBuilder().getErrorCode());
	}
}
