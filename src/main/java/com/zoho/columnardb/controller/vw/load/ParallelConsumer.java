/*
 * Runs a single-producer, single-consumer pipeline. The caller's thread hands batches to
 * addNewProduce, which starts one loader thread on first use; that thread takes batches from a
 * bounded queue and passes each to the subclass's consume. An error on the loader thread is stored
 * in exInLoad and rethrown to the producer on its next call. A wait longer than queueWaitTime on
 * either side ends the run. After the last batch the producer must call finished(), which enqueues
 * a private marker so the loader calls dataFinished and exits.
 */
package com.zoho.columnardb.controller.vw.load;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ParallelConsumer
{
	/**
	 * Compared by identity, so a private object can never be mistaken for real data.
	 */
	private final Object finishedFlag = new Object();
	private final int queueSize;
	private final int queueWaitTime;
    private final BlockingQueue oq;
    private Thread loaderThread;
    /**
     * Volatile because the loader thread writes it and the producer thread reads it.
     */
    volatile Throwable exInLoad;
    private long putWaitedTime=0;
    private long takeWaitedTime=0;
    protected int readBatchCount=0;
    protected int writeBatchCount=0;
    private String name;
    private static final Logger LOGGER = Logger.getLogger(ParallelConsumer.class.getName());
	
    public ParallelConsumer(String nameArg)
	{
		name = nameArg;
		// Both values come from system properties, defaulting to 2 queue slots and a 2 minute
		// wait.
		queueSize = Integer.getInteger("zdb.columnardb.loader.queue.size", 2);
		queueWaitTime = Integer.getInteger("zdb.columnardb.loader.queue.wait.time", 2);
		oq = new ArrayBlockingQueue (queueSize);
	}
	public void addNewProduce(Object data) throws Exception
	{
		initLoaderThread();
		
		log("Read : " + readBatchCount);

		long curTime = System.currentTimeMillis();
		 boolean insertedIntoQueue = false;
		 int secondsElapsedForOffer = 0;
		 // Offers in 5 second steps until the total reaches queueWaitTime minutes. With the
		 // default of 2 that is 24 tries, or 120 seconds. The loop stops early once the loader has
		 // recorded an error.
		 while (!insertedIntoQueue && secondsElapsedForOffer < (queueWaitTime * 60) && ( exInLoad == null))
		 {
			 insertedIntoQueue = oq.offer(data, 5, TimeUnit.SECONDS);
			 secondsElapsedForOffer = secondsElapsedForOffer + 5;
		 }
		 
		 if(insertedIntoQueue == false)
		 {
			 if(loaderThread.isAlive())
			 {
				 try
				 {
					 loaderThread.interrupt();
				 }
				 catch(Exception ex)
				 {
					 log(ex);
				 }
			 }
			 // The loader's own error is preferred over the generic time-out message, because it
			 // is the real cause.
			 if(exInLoad != null)
			 {
				 throw new RuntimeException(exInLoad);
			 }
			 throw new RuntimeException("The offer timed out for readBatchCount " + readBatchCount); 
		 }
		
		// Counts only items that were accepted into the queue, finish markers included.
		readBatchCount++;
		putWaitedTime += (System.currentTimeMillis() - curTime);
	}
	
	public void addLastProduce(Object data) throws Exception
	{
		// If nothing has been queued yet, the single batch runs on the caller's thread and no
		// loader thread is started. The later finished() call then sees a count of 0 and enqueues
		// no markers.
		if(readBatchCount==0)
		{
			_consume(data);
			dataFinished();
		}
		else
		{
			addNewProduce(data);
		}
	}
	
	/**
	 * Handles one batch of data taken from the queue.
	 */
	public abstract void consume(Object data) throws Exception;
	
	public abstract void dataFinished() throws Exception; 
	
	public abstract String getThreadId();
	
	public abstract void exec(String cmd, boolean ignoreException) throws Exception;
	
	private void initLoaderThread() throws Exception
	{
		if(exInLoad != null)
		{
			throw new RuntimeException(exInLoad);
		}
		if(loaderThread == null)
		{
			loaderThread = new Thread(new Runnable()
			{
				public void run()
				{
					consumeDataFromQueue();
				}
			});
			loaderThread.start();
		}
	}
	
	private void consumeDataFromQueue()
	{
		log("Request ID on "+name+" Thread is "+getThreadId()+" --- Current time is " + System.currentTimeMillis());
		// The loop ends only on a finish marker or on an exception. A poll time-out also counts as
		// an exception and is stored in exInLoad.
		while (true)
		{
			Object newOutData=null;
			try
			{
				newOutData=poll();
				if(newOutData != finishedFlag)
				{
					_consume(newOutData);
				}
				else
				{
					dataFinished(); //data load completed

					// Takes a second marker before exiting, so that finished() can place all of
					// its markers.
					poll();  //takes one more finish marker
					return;
				}
			}
			catch(Throwable ex)
			{
				exInLoad = ex;
				log("Exception on Request ID on "+name+" Thread is "+getThreadId()+" --- Current time is " + System.currentTimeMillis());
				throw new RuntimeException(ex);
			}
		}
	}
	
	/**
	 * Throws if nothing arrives within queueWaitTime minutes, so a producer that stopped without
	 * calling finished() cannot keep the loader alive forever.
	 */
	private Object poll() throws Exception
	{
		long curTime = System.currentTimeMillis();
		Object newOutData=oq.poll(queueWaitTime, TimeUnit.MINUTES);
		if(newOutData==null)
		{
			throw new RuntimeException("The Poll timed out");
		}
		takeWaitedTime += (System.currentTimeMillis() - curTime);
		return newOutData;
	}
	
	private void _consume(Object data) throws Exception
	{
		// The count is raised before consume runs, so subclasses see a 1-based index of the
		// current batch.
		writeBatchCount++;
		consume(data);
	}
	
	public void finished() throws Exception
	{
		if (readBatchCount > 0)
		{
			// Enqueues queueSize + 2 markers, for example 4 with the default size. The loader
			// takes 2 markers and the remaining 2 fill the queue exactly, so every offer succeeds.
			// The last offer can only succeed after the loader has taken two markers. Because the
			// queue is FIFO, all data has been consumed and dataFinished has run before finished()
			// returns.
			for(int i =0;i<(queueSize + 2);i++)
			{
				addNewProduce(finishedFlag);
			}
		}
		log("Batch Count " + readBatchCount + " queue size " + queueSize);
	
		log("Put Waited Time: "+putWaitedTime+" . Take Waited Time: "+takeWaitedTime);
	}
	
	private static void log(Object msg)
	{
		LOGGER.log(Level.FINE, msg.toString());
	}
	
	/**
	 * Public SEVERE overload. Passing an Exception, as addNewProduce does, selects this method
	 * rather than the private FINE one.
	 */
	public static void log(Exception e)
	{
		LOGGER.log(Level.SEVERE, "Exception Caught on ParallelConsumer", e);
	}
}
