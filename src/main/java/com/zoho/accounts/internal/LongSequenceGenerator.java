/*
 * Hands out long sequence numbers from blocks reserved in the SeqGenState table, one row per
 * sequence name. init reads the batch size and reserves the first block through setNextBatch,
 * which creates the in-memory counter. nextValue then serves values from that counter and reserves
 * the next block once the counter passes the block end. setValue moves the counter forward to a
 * requested value, raising the stored block end when needed. Each table write runs in its own
 * transaction: any caller transaction is suspended first and resumed afterwards.
 */
package com.zoho.accounts.internal;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.ds.DataSourceBean;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceException;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.util.Util;
import com.zoho.resource.internal.ResultTableHandler;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

public class LongSequenceGenerator implements SequenceGenerator 
{
	protected String name;
	/**
	 * Default block size, replaced in init by the configured AUTOID_BATCHSIZE.
	 */
	protected long batchSize=5;
        /**
         * Last value of the currently reserved block; after a successful reservation it equals the
         * CURRENTBATCHEND stored for this name.
         */
        protected long batchEnd = 0;
	/**
	 * Next value to hand out; it stays null until setNextBatch succeeds, so init must run before
	 * nextValue or setValue.
	 */
	private AtomicLong longSequenceNumber;
         /**
          * Static, so the alarm throttle in setNextBatch is shared by every generator instance.
          */
         private static long lastAlarmSentTime = -1;
	 private static final int TEN_MINUTES = 600000;
	private static final Logger LOGGER = Logger.getLogger(LongSequenceGenerator.class.getName());

	@Override
	public Object getCurrentValue() {

		return null;
	}

	@Override
	public int getBatchSize() {
		return -1;

	}

	@Override
	public Object getStartValue() {
		return null;

	}

	@Override
	public Object getMaxValue() {
		return null;

	}

	/**
	 * Last value returned by nextValue, -1 before the first call; setValue does not change it.
	 */
	private long currentValue = -1;

	@Override
	public String getName() {
	return null;
	}

    @Override
    public void init(String name) throws PersistenceException {
		this.name = name;
		AccountsConfiguration config = AccountsConfiguration.AUTOID_BATCHSIZE;
		// Uses the configured value once configuration is initialised, otherwise the setting's
		// default.
		this.batchSize = AccountsConfiguration.isInited() ? config.toLongValue():(Long)config.getDefaultValue();
		setNextBatch();
 	}

	/**
	 * Upper bound on the compare-and-set attempts made by setNextBatch.
	 */
	static final int MAX_TRIES = 10;
    @Override
    public synchronized Object nextValue() {
		// Example with batch size 5 and block end 10: the counter starts at 6, and after 10 is
		// returned it holds 11, so 10 == 11-1 triggers a new reservation before the next value is
		// served.
		if(batchEnd == longSequenceNumber.get()-1){
			setNextBatch();
		}
		long retValue = longSequenceNumber.getAndIncrement();
		currentValue = retValue;
		LOGGER.log(Level.FINE, "{0} :  RETURNING {1}", new Object[]{this, retValue});
		return retValue;
    }

    @Override
    public synchronized Object setValue(Object val) throws DataAccessException 
    {
    	LOGGER.log(Level.FINE, " Current Val {0} Set Val {1}", new Object[]{longSequenceNumber.get(), val});
    	Long longVal = (Long) val;
    	long longSetVal = longVal;
    	
    	// A requested value below the counter never moves it backwards; the caller gets the
    	// current counter instead.
    	if(longSequenceNumber.get() > longSetVal)
		{
		LOGGER.log(Level.FINE, " Returning back as Current Val {0} is greater than Set Val {1}", new Object[]{longSequenceNumber.get(), val});
    		return longSequenceNumber.get();
		}

    	// Inside the reserved block no table write is needed; the counter jumps past the value. A
    	// value equal to batchEnd falls through to the table update.
    	if(longSetVal < batchEnd && longSetVal >= longSequenceNumber.get())
    	{
    		LOGGER.log(Level.FINE, " Assigning Current Val to {0} as CurrentVal {1} is less than the Set Val", new Object[]{val, longSequenceNumber.get()});
    	    longSequenceNumber.set(longSetVal+1);
    		
    		return longSequenceNumber.get();
    	}
    	
		Transaction oldTransaction = null;
		int rows = 0;
		long newBatchEnd = 0;
    	try
    	{
    	    // The caller's transaction is set aside so this reservation commits on its own,
    	    // whatever the caller later does.
    	    oldTransaction = LongSequenceGenerator.suspendTransaction();
    		DataAccess.getTransactionManager().begin();

    		// Rounds the value up to the next multiple of batchSize above it, and stores that only
    		// when the stored batch end is lower. With batchSize 5 and value 23, 25 is stored.
    		long multiplier = (longSetVal / batchSize);
    		multiplier += 1;
    		newBatchEnd = batchSize*multiplier;
    		// The "CURRENTBATCHEND < ?" condition never lowers the stored end, so rows is 0 when
    		// another holder has already reserved past newBatchEnd.
    		rows = executeUpdate("update SeqGenState set CURRENTBATCHEND = ? where SEQNAME = ? and CURRENTBATCHEND < ?",
                    newBatchEnd, this.name, newBatchEnd);
    		DataAccess.getTransactionManager().commit();
    	}
    	catch(Exception pe)
    	{
            try
            {
                if(DataAccess.getTransactionManager().getTransaction() != null)
                {    
                    DataAccess.getTransactionManager().rollback();
                }
            }
            catch(Exception exc)
            {
                LOGGER.log(Level.INFO, "Error while rollback : ", exc);
            }
            throw new DataAccessException(pe.getMessage(),pe);
    	}
		finally
		{
			try
			{
			    LongSequenceGenerator.resumeTransaction(oldTransaction);
			}
			catch (PersistenceException ex)
			{
				LOGGER.log(Level.SEVERE,"Error while resuming the old transaction after updaing the sequence generator",ex);
			}
		}
    	// Applied only after the row update has committed; any failure above throws before this
    	// line. When the stored batch end was not lower, a fresh block above it is reserved.
    	if(rows > 0)
    	{
    		batchEnd = newBatchEnd;
    		longSequenceNumber.set(longSetVal+1);
    	}
    	else
    	{
    		// The stored end was at least newBatchEnd, which is above the requested value, so the
    		// freshly reserved block starts above it as well.
    		setNextBatch();
    	}
    	LOGGER.log(Level.FINEST, " Assigned Current Val is {0}", val);
    	// Unlike the earlier branches, this path returns the requested value rather than the
    	// counter.
    	return val;

    }

    @Override
    public void cleanup() throws PersistenceException{
		LOGGER.log(Level.FINEST, "{0} : Clean  called.", this);
    }

    @Override
    public void remove() throws PersistenceException 
    {
		Transaction oldTransaction = null;
    	try
    	{
    	    oldTransaction = LongSequenceGenerator.suspendTransaction();
       		DataAccess.getTransactionManager().begin();
    		
			LOGGER.log(Level.FINEST, "{0} : remove called.", this);
    		// Only the table row is deleted; the in-memory counter and block end stay as they are.
    		executeUpdate("delete from SeqGenState where SEQNAME = ?",this.name);
    		
    		DataAccess.getTransactionManager().commit();
    	}
    	catch(Exception ex)
    	{
            try
            {
                if(DataAccess.getTransactionManager().getTransaction() != null)
                {    
                    DataAccess.getTransactionManager().rollback();
                }
            }
            catch(Exception exc)
            {
                LOGGER.log(Level.INFO, "Error while rollback : ", exc);
            }
            throw new PersistenceException("Excepion on removing the sequence genrator",ex);
    	}
		finally
		{
			try
			{
			    LongSequenceGenerator.resumeTransaction(oldTransaction);
			}
			catch (PersistenceException ex)
			{
				LOGGER.log(Level.SEVERE,"Error while resuming the old transaction after updaing the sequence generator",ex);
			}
		}
    }

    @Override
    public void renameTo(String newName) throws PersistenceException 
    {
    }

	DataSourceBean dsb = null;
	/**
	 * Looks up the "system" DataSourceBean on first use and reuses it afterwards.
	 */
	private DataSourceBean getDataSourceBean() throws Exception
	{
		if(dsb == null)
		{
			dsb = (DataSourceBean) BeanUtil.lookup("DataSourceBean", "system");
		}
		return dsb;
	}
    /**
     * Reserves the next block by reading the stored end and writing end + batchSize, with the old
     * end in the WHERE clause as a compare-and-set. Example: stored 20, batch size 5 → 25 is
     * written and values 21 to 25 become available.
     */
    private void setNextBatch(){
		Transaction oldTransaction = null;
		int tries = 0;
        try
        {
    	    oldTransaction = LongSequenceGenerator.suspendTransaction();
    		DataAccess.getTransactionManager().begin();

    		boolean updated = false;
    		for(; tries < MAX_TRIES; tries++)
    		{
    			// Logs from the third attempt onwards.
    			if(tries > 1)
    			{
	    			LOGGER.log(Level.INFO, "Trying to update the SeqGenState for {0} {1} time", new Object[]{this.name, tries});
    			}
    		
		    	ResultTableHandler queryResult = getDataSourceBean().executeQuery(ResultTableHandler.class, 
		    			"select * from SeqGenState where SEQNAME = ?",this.name);
		    	Map map = queryResult.getMap();

		    	if ((map != null) && (!(map.isEmpty())))
		    	{
					LOGGER.log(Level.FINER, "Entry already present for sequence {0}",this.name);
					Long curBatchEnd =  (Long) map.get("CURRENTBATCHEND");
					batchEnd = (curBatchEnd) + batchSize;
					LOGGER.log(Level.FINER, "Current batch end for  sequence {0} is {1}", new Object[]{this.name, curBatchEnd});
					// Zero rows means another writer changed the row after the select, so the loop
					// reads it again.
					int rows = executeUpdate("update SeqGenState set CURRENTBATCHEND = ? where SEQNAME= ? and CURRENTBATCHEND = ?"
							, batchEnd, this.name, curBatchEnd);
					if(rows > 0)
					{
						updated = true;
						break;
					}
		    	}
		    	else
		    	{
					LOGGER.log(Level.FINER, "No Entry present for sequence {0}",this.name);
					// With no row yet, the block end grows from the in-memory batchEnd, so a first
					// call stores batchSize.
					batchEnd += batchSize;
					int rows = executeUpdate("insert into SeqGenState (SEQNAME,CURRENTBATCHEND) values (?, ?)",this.name, batchEnd);
					if(rows > 0)
					{
						updated = true;
						break;
					}
		    	}
    		}
    		// The commit also runs when every attempt failed; the retry exception thrown next is
    		// caught below and wrapped again.
    		DataAccess.getTransactionManager().commit();
            if(updated)
		    {
		    	// The counter starts at the first value of the block just reserved.
		    	longSequenceNumber = new AtomicLong(batchEnd +1 - batchSize);
		    	return;
		    }
		    else
		    {
				throw new RuntimeException("Max number of retry attempts exceeded in sequence generation of "+ this.name );
		    }
        }
        catch(Exception ex)
        {
            try
            {
                if(DataAccess.getTransactionManager().getTransaction() != null)
                {    
                    DataAccess.getTransactionManager().rollback();
                }
            }
            catch(Exception exc)
            {
                LOGGER.log(Level.INFO, "Error while rollback : ", exc);
            }
        	LOGGER.log(Level.SEVERE, null, ex);
                // Alarms go out on the first failure, then at most once per ten minutes.
                if((lastAlarmSentTime == -1) || ((lastAlarmSentTime + TEN_MINUTES) < (System.currentTimeMillis())))
                {
                    lastAlarmSentTime = System.currentTimeMillis();
                    String msg = "Exception while generating Sequence.";
                    Util.sendAlarm(msg, ex.getMessage());
                }
        	throw new RuntimeException(ex);
        }
		finally
		{
			try
			{
			    LongSequenceGenerator.resumeTransaction(oldTransaction);
			}
			catch (PersistenceException ex)
			{
				LOGGER.log(Level.SEVERE,"Error while resuming the old transaction after updaing the sequence generator",ex);
			}
		}
    }
    /**
     * PersistenceException is logged and passed through; any other exception is wrapped in one.
     */
    private int executeUpdate(String query,Object... args) throws SQLException,PersistenceException
    {
    	try
    	{
    		return getDataSourceBean().executeUpdate(query, args);
    	}
        catch(PersistenceException e)
        {
			LOGGER.log(Level.WARNING, "Exception in updaing the sequence", e);
			throw e;
        }
    	catch (Exception e)
    	{
			throw new PersistenceException("Exception when removing sequence",e);
		}
    }
    /**
     * Suspends the current transaction, if there is one, and returns it.
     * @return the suspended transaction, or null if none was active
     * @throws PersistenceException
     */
    private static Transaction suspendTransaction() throws PersistenceException
    {
        try
        {
            // With no active transaction there is nothing to suspend; the null result makes
            // resumeTransaction skip the resume.
            Transaction tx = DataAccess.getTransactionManager().getTransaction();
            if(tx == null)
            {
                return null;
            }
            else
            {
                return DataAccess.getTransactionManager().suspend();
            }
        }
        catch(Exception exc)
        {
            LOGGER.log(Level.WARNING, exc.getMessage(), exc);
            throw new PersistenceException(exc.getMessage());
        }
    }
        
    private static void resumeTransaction(Transaction oldTransaction) throws PersistenceException
    {
        try
        {
            if(oldTransaction != null)
            {
                DataAccess.getTransactionManager().resume(oldTransaction);
            }
        }
        catch(Exception exc)
        {
            LOGGER.log(Level.WARNING, exc.getMessage(), exc);
            throw new PersistenceException(exc.getMessage());
        }
    }
    @Override
    public Object currentValue() {
    	// Reports the last value handed out by nextValue, boxed as a Long.
    	return currentValue;
    }
}
