/*
 * Wraps one pool's async Tarantool operations and makes each request synchronous by waiting on the
 * returned Future for at most readTimeout milliseconds. setWrappedConn must run before any
 * request, as the pool handler does when it builds the wrapper. A CommunicationException marks the
 * wrapper broken, which callers can read through isResourceBroken. A timeout is logged but leaves
 * the wrapper unbroken. upsert is the only request that does not wait for its result.
 */
package com.zoho.sas.pool;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tarantool.CommunicationException;
import org.tarantool.TarantoolClientOps;

public class TarantoolDBConnection 
 {
    private static final Logger LOGGER = Logger.getLogger(TarantoolDBConnection.class.getName());

    private TarantoolClientOps connection;
    
    /**
     * Once set to true it stays true; no method resets it.
     */
    private boolean isBroken = false;
    
    private String ip;
    
    private int readTimeout;
    
    public void setWrappedConn(TarantoolClientOps con, int readTO, String ipAddr)
    {
        this.connection = con;
        this.readTimeout = readTO;
        this.ip = ipAddr;
    }

    public String getIpAddr()
    {
    	return ip;
    }
    
    public TarantoolClientOps getAsyncConnection()
    {
        return connection;
    }

    /**
     * Only drops the reference; the pooled client stays open, and any later request on this
     * wrapper throws NullPointerException.
     */
    public void invalidateResource()
    {
        this.connection = null;
    }

    public boolean isResourceBroken()
    {
        return this.isBroken;
    }
    
    public TResultSet call(String function, Object... args) throws Exception {
        try
        {
        	// The field is a raw TarantoolClientOps, so the result is cast to Future. get blocks
        	// for up to readTimeout ms, for example 2000, and throws TimeoutException after that.
        	Future<List> output = (Future) connection.call(function,args);
        	return new TResultSet(output.get(readTimeout,TimeUnit.MILLISECONDS));
        }
        catch(CommunicationException commExp)
        {
            LOGGER.log(Level.SEVERE,"org.tarantool.CommunicationException in function call : " ,commExp);
            isBroken = true;
            throw commExp;
        }
        catch(TimeoutException te)
        {
            LOGGER.log(Level.SEVERE, "Read timeout in function call : ",te);
            throw te;
        }
        catch(Exception ex)
        {
        	LOGGER.log(Level.SEVERE, "Exception in function call : ",ex);
            throw ex;
        }
    }
    
    /**
     * Declares no checked exceptions, so both branches can only rethrow unchecked ones, which
     * reach the caller unchanged; neither sets the broken flag.
     */
    public void close()
    {
        try
        {
            connection.close();
        }
        catch(CommunicationException commExp)
        {
            throw commExp;
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }

    public TResultSet delete(int space, Object key) throws Exception {
        try
        {
        	Future<List> output = (Future) connection.delete(space, key);
        	return new TResultSet(output.get(readTimeout,TimeUnit.MILLISECONDS));
        }
        catch(CommunicationException commExp)
        {
            isBroken = true;
            throw commExp;
        }
        catch(TimeoutException te)
        {
            LOGGER.log(Level.SEVERE, "Read timeout in function delete : ",te);
            throw te;
        }
        catch(Exception ex)
        {
            throw ex;
        }
    }

    /**
     * Returns the raw result list instead of a TResultSet.
     */
    public List eval(String expression, Object... args) throws Exception {
        try
        {
            Future<List> output = (Future) connection.eval(expression, args);
            return output.get(readTimeout,TimeUnit.MILLISECONDS);
        }
        catch(CommunicationException commExp)
        {
            isBroken = true;
            throw commExp;
        }
        catch(TimeoutException te)
        {
            LOGGER.log(Level.SEVERE, "Read timeout in function eval : ",te);
            throw te;
        }
        catch(Exception ex)
        {
            throw ex;
        }
    }

    public TResultSet insert(int space, Object tuple) throws Exception {
        try
        {
            Future<List> output = (Future) connection.insert(space, tuple);
            return new TResultSet(output.get(readTimeout,TimeUnit.MILLISECONDS));
        }
        catch(CommunicationException commExp)
        {
            isBroken = true;
            throw commExp;
        }
        catch(TimeoutException te)
        {
            LOGGER.log(Level.SEVERE, "Read timeout in function insert : ",te);
            throw te;
        }
        catch(Exception ex)
        {
            throw ex;
        }
    }

    public TResultSet replace(int space, Object tuple) throws Exception
    {
        try
        {
            Future<List> output = (Future) connection.replace(space, tuple);
            return new TResultSet(output.get(readTimeout,TimeUnit.MILLISECONDS));
        }
        catch(CommunicationException commExp)
        {
            isBroken = true;
            throw commExp;
        }
        catch(TimeoutException te)
        {
            LOGGER.log(Level.SEVERE, "Read timeout in function replace : ",te);
            throw te;
        }
        catch(Exception ex)
        {
            throw ex;
        }
    }
    
    /**
     * All six arguments go straight to the client; iterator is the numeric iterator type passed on
     * unchanged.
     */
    public TResultSet select(int space, int index, Object key, int offset, int limit, int iterator) throws Exception {
        try
        {
            Future<List> output = (Future) connection.select(space, index, key, offset, limit, iterator);
            return new TResultSet(output.get(readTimeout,TimeUnit.MILLISECONDS));
        }
        catch(CommunicationException commExp)
        {
            isBroken = true;
            throw commExp;
        }
        catch(TimeoutException te)
        {
            LOGGER.log(Level.SEVERE, "Read timeout in function select : ",te);
            throw te;
        }
        catch(Exception ex)
        {
            throw ex;
        }
    }

    public TResultSet update(int space, Object key, Object... args) throws Exception
    {
        try
        {
            // The varargs array is forwarded as the update operations.
            Future<List> output = (Future) connection.update(space, key, args);
            return new TResultSet(output.get(readTimeout,TimeUnit.MILLISECONDS));
        }
        catch(CommunicationException commExp)
        {
            isBroken = true;
            throw commExp;
        }
        catch(TimeoutException te)
        {
            LOGGER.log(Level.SEVERE, "Read timeout in function update : ",te);
            throw te;
        }
        catch(Exception ex)
        {
            throw ex;
        }
    }

    public void upsert(int space, Object key, Object def, Object... args)
    {
        try
        {
            // Does not wait on any Future, so no read timeout applies, no result is returned, and
            // a server-side failure is not reported here.
            connection.upsert(space, key, def, args);
        }
        catch(CommunicationException commExp)
        {
            isBroken = true;
            throw commExp;
        }
        catch(Exception ex)
        {
            throw ex;
        }
    }
   
}
