package com.zoho.resource.tarantool;

import com.google.protobuf.ByteString;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.URI;
import com.zoho.resource.RepresentationProto.PBRepresentationOrBuilder;

import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Compares what the Redis cache and the Tarantool cache answered for the same GET, while both run
 * side by side; a difference in status, count or resources is logged.
 */
public class TarantoolRedisDataChecker {

	private static final Logger LOGGER = Logger.getLogger(TarantoolRedisDataChecker.class.getName());

	/** True when the two answers carry the same status, total count and resources (in any order). */
	public static boolean compareData(URI uri, RESTRepresentation redisOutput, RESTRepresentation tarantoolOutput) {
		if (redisOutput == null || tarantoolOutput == null) {
			// Two null answers count as the same; only one null is a mismatch.
			boolean same = redisOutput == tarantoolOutput;
			if (!same) {
				LOGGER.log(Level.WARNING, "DATA_MISMATCH {0}: one of the caches gave no answer", uri);
			}
			return same;
		}
		PBRepresentationOrBuilder r = redisOutput.getPBROrBuilder();
		PBRepresentationOrBuilder t = tarantoolOutput.getPBROrBuilder();
		boolean same = r.getHttpResponseCode() == t.getHttpResponseCode() && r.getTotalCount() == t.getTotalCount()
				&& new HashSet<ByteString>(r.getRepresentationList()).equals(new HashSet<ByteString>(t.getRepresentationList()));
		if (!same) {
			LOGGER.log(Level.WARNING, "DATA_MISMATCH {0}: redis {1} resources (status {2}), tarantool {3} resources (status {4})",
					new Object[] { uri, r.getRepresentationCount(), r.getHttpResponseCode(), t.getRepresentationCount(), t.getHttpResponseCode() });
		}
		return same;
	}
}
