package com.zoho.resource.cluster;

/** Names of the cache settings of the resource framework. */
public class RedisConstants {

	/** Settings that switch the cache layers of the resources on or off. */
	public enum RedisConstant {
		/**
		 * Each constant's name is the setting key read for one cache layer.
		 */
		IAM3_REDIS_STATUS("iam3.redis.status"), IAM3_TARANTOOL_STATUS("iam3.tarantool.status"), IAM3_CLUSTER_STATUS("iam3.cluster.status");

		private final String name;

		RedisConstant(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
