package com.zoho.resource.internal;

import com.google.protobuf.Message;
import com.zoho.resource.Criteria;

import java.util.List;
import java.util.Map;

/**
 * A primary storage for resources kept in a cache (the CacheStorageTransferer's store): resources
 * are inserted, read, updated and deleted by identifier in a pool, with their metadata.
 */
public interface CacheStorageTransfererInterface {

	void insertData(String dbName,String poolName,Message m, boolean isParentResourceAllowed, String parentOrCustomIdentifier) throws Exception;

	/**
	 * metaKey names the metadata entry in the pool, and metaData holds its values.
	 */
	void insertMetaData(String dbName, String poolName,String metaKey, Map<String, Object> metaData) throws Exception;

	Message getData(String dbName,String poolName,String identifier,String identifierValue, Criteria criteria) throws Exception;

	/**
	 * start and count pick one page of the matching resources.
	 */
	List<Object> getMultiData(String dbName, String poolName,String identifier,String identifierValue, Criteria criteria, long syncAllStartTime,  int start,  int count) throws Exception;

	boolean updateData(String dbName,String poolName,String identifier,String identifierValue, Criteria criteria,Message updateMessage,boolean isPrimaryStorageDeleteEnabled) throws Exception;

	boolean deleteData(String dbName,String poolName,String identifier,String identifierValue,String parentIdenVal,Criteria criteria) throws Exception;

	/**
	 * A true answer means the metadata lock was taken. unLockMetaData has to follow, even when the
	 * work in between fails.
	 */
	boolean canLockMetaData() throws Exception;

	void unLockMetaData() throws Exception;

	boolean canDeleteData(String poolName, String identifierValue) throws Exception;
}
