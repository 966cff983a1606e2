package com.zoho.resource.cluster;

/** Commands queued on one node and sent together by commitPipeline. */
public interface ClusterPipeline {

	/**
	 * This only queues the add; nothing reaches the node until commitPipeline.
	 */
	void sadd(String setName, String member);

	void commitPipeline() throws Exception;
}
