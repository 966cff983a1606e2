/*
 * Holds one recorded cache operation for a cluster node: its kind, key, value, bytes, validity and
 * address, all set through setters. Replaying looks up the node's cluster by name and removes the
 * key there, whatever op holds.
 */
package com.zoho.accounts.cache;

import java.util.logging.Level;
import java.util.logging.Logger;

public class IAMCacheClusterNodeAction
{
	private static final Logger LOGGER = Logger.getLogger(IAMCacheClusterNodeAction.class.getName());
	enum Operation
	{
		DEL,
		SET,
		BSET,
		SETEX
	}
	
	private IAMCacheClusterNode node;
	private String ipPort;
	private Operation op;
	private MemCacheKey key;
	private String value;
	private long validity;
	
	public void setOperation(Operation o)
	{
		op=o;
	}
	public void setNode(IAMCacheClusterNode n)
	{
		node = n;
	}
	/**
	 * Returns true after the removal and false after logging any failure; node must be set first,
	 * since the cluster name comes from it.
	 */
	public boolean replayOperation()
	{
		IAMCacheCluster jed=null;
		try
		{
			// The cast expects the factory to return an IAMCacheCluster; a ClassCastException
			// lands in the catch.
			jed = (IAMCacheCluster)IAMCacheFactory.getCache(node.getClusterName());
			jed.remove(key);
			return true;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING,"{Redis Cluster}error in replaying operation key {0} exception {1}",new Object[]{key,e});
		}
		return false;
	}
	public String getNodeName()
	{
		return this.node.getNodeName();
	}
	public Operation getOp() {
		return op;
	}
	public void setOp(Operation op) {
		this.op = op;
	}
	public MemCacheKey getKey() {
		return key;
	}
	public void setKey(MemCacheKey key) {
		this.key = key;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getIpPort() {
		return ipPort;
	}
	public void setIpPort(String ipport) {
		this.ipPort = ipport;
	}
	public long getValidity()
	{
		return validity;
	}
	public void setValidity(long validity)
	{
		this.validity = validity;
	}
	public byte[] getBval()
	{
		return bval;
	}
	public void setBval(byte[] bval)
	{
		this.bval = bval;
	}
	private byte[] bval;
}
