/*
 * Future for one notification request whose result arrives later through setResponse. get blocks
 * on a condition until a response arrives, the request is cancelled, or a timeout passes, then
 * returns the response string. setResponse stores the code and string, marks the future done,
 * wakes waiters under the lock, and then calls the optional listener on its own thread after the
 * lock is released. After a timeout or an interruption, get returns the current response string,
 * which may be null, instead of throwing.
 */
package com.zoho.pns.api;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class PNSFuture implements Future
{
	private String ntfnId = null;
	private String token = null;
	private boolean isDone = false;
	private boolean isCancelled = false;
	private boolean response_received = false;
	private String responseCode = null;
	private String responseString = null;
	private PnsFutureListener listener = null;
	private final Condition resAvailable;
	private final ReentrantLock lock;


	public PNSFuture(String ntfnId, String token)
	{
		this(ntfnId, token, null);
	}	
	
	public PNSFuture(String ntfnId, String token, PnsFutureListener listener)
	{
		this.ntfnId = ntfnId;
		this.token = token;
		this.listener = listener;
		lock = new ReentrantLock();
		resAvailable = lock.newCondition();
	}

    public void setListener(PnsFutureListener listener) {
        this.listener = listener;
    }
	

	/**
	 * cancel(false) only records isCancelled as false and returns false. cancel(true) marks the
	 * future done and wakes waiting get calls, and later get calls throw CancellationException.
	 */
	public boolean cancel(boolean mayInterruptIfRunning) 
	{
		isCancelled = mayInterruptIfRunning;
		if(mayInterruptIfRunning) 
		{
			isDone = true;
			lock.lock();
			try 
			{
				resAvailable.signalAll();
			} 
			catch (Exception ex)
            {
			} 
			finally
			{
				lock.unlock();
			}
		}
		return mayInterruptIfRunning;
	}


	public boolean isCancelled()
	{		
		return isCancelled;
	}


	public boolean isDone() 
	{
		return isDone;
	}


	public Object get()	throws InterruptedException, ExecutionException 
	{
        try 
        {
            // -1 selects the unbounded wait below, so the TimeoutException catch exists only for
            // the signature.
            return get(-1, null);
        }catch(TimeoutException e) 
        {
            return null;
        }
	}


	public Object get(long timeout, TimeUnit unit) 
	throws InterruptedException, ExecutionException, TimeoutException 
	{
		if(isCancelled())
		{
			throw new CancellationException("PNSRequest canceled");
		}

		// The flag is rechecked under the lock before waiting, so a response set just before
		// the wait is not missed.
		if(!response_received)
		{
			lock.lock();
            try 
            {   
                // The loop re-awaits after spurious wakeups and exits on a response or a cancel.
                // The timed branch waits once, so a timeout, spurious wakeup or signal all return
                // the current response.
                if(timeout == -1)
                {
                    while(!response_received && !isCancelled)
                    {
                        resAvailable.await();
                    }
                }
                else if(!response_received)
                {
                    resAvailable.await(timeout, unit);
                }   
            } 
            catch (InterruptedException iex) 
            {
            }
            catch (Exception ex) 
            {
            } 
            finally 
            {
                lock.unlock();
            }
			
		}
		return responseString;	
	}

	public void setResponse(String responseCode, String responseString)	
	{		
		this.responseCode = responseCode;
		this.responseString = responseString;
		response_received = true;
		isDone = true;

		lock.lock();
		try 
		{
			resAvailable.signalAll();
		}catch (Exception ex)
		{	
		}	
		finally
		{	
			lock.unlock();
		}
					
		// The listener runs on the thread that called setResponse, after waiters have been
		// signalled.
		if(listener != null)
		{
			listener.operationComplete(this);
		}			
	}

	public PnsFutureListener getListener() {
		return listener;
	}
	
	
}
