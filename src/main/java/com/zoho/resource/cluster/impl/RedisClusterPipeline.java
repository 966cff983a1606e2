/*
 * Queues Redis commands on a pipeline built from a connection borrowed from a RedisNodeImpl. The
 * constructor takes the connection from the node and opens the pipeline. commitPipeline sends the
 * queued commands and hands the connection back, marked broken if the send failed. It must
 * therefore be called once per instance.
 */
package com.zoho.resource.cluster.impl;

import com.zoho.resource.cluster.ClusterPipeline;
import com.zoho.resource.cluster.Node;

import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class RedisClusterPipeline implements ClusterPipeline 
{
	
    private RedisNodeImpl rnode;
    
    private Pipeline pipeline;
    
    private Jedis resource;
    
    private static final Logger LOGGER = Logger.getLogger(RedisClusterPipeline.class.getName());

    public RedisClusterPipeline(Node node) throws Exception
    {
    	rnode = (RedisNodeImpl) node;
    	resource = rnode.getResource();
        pipeline = resource.pipelined();
    }

	@Override
	public void commitPipeline() throws Exception 
	{
		boolean isBroken = false;
    	try
    	{
    		pipeline.sync();
    	}
    	catch (Exception e) 
		{
			isBroken = true;
			throw e;
		}
    	finally
    	{
    		rnode.returnResource(resource, isBroken);
    	}
	}

	public Pipeline getPipeline() 
	{
		return pipeline;
	}
	
	@Override
	public void sadd(String setName,String member)
	{
		try 
		{
			pipeline.sadd(setName, member);
		} 
		catch (Exception e) 
		{
			// The failure is only logged, so the caller is not told that this member was never
			// queued.
			LOGGER.log(Level.WARNING, "exception in pipelined sadd", e);
		}
	}
}
