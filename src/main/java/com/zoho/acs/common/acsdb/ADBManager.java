/*
 * Keeps a process-wide set of named Tokyo Cabinet B+ tree stores, each paired with an
 * ADBRecordBinding that turns keys and objects into bytes. initialize reads a list mapping names
 * to binding classes, opens one file per name and starts the AutoSync thread. put, get and delete
 * then go through the binding, wrap each call in a TCBCall and record timings in adbcounter.
 * Writes mark a store dirty in syncstatus so AutoSync flushes it about once a second, and
 * iterstatus lets only one background iteration run per store.
 */
package com.zoho.acs.common.acsdb;

import com.zoho.acs.common.AcsUtil;
import com.zoho.acs.common.exception.ACSException;
import com.zoho.instrument.common.CommonCall;
import com.zoho.instrument.common.TCBCall;

import java.io.File;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import tokyocabinet.BDB;

public class ADBManager 
{
	private static Logger logger = Logger.getLogger(ADBManager.class.getName());
	
	private static ConcurrentHashMap<String , BDB> dbmap = new ConcurrentHashMap<String, BDB>();
	private static ConcurrentHashMap<String , ADBRecordBinding> binding = new ConcurrentHashMap<String, ADBRecordBinding>();
	/**
	 * Per-store flags: iterstatus is true while a DBIterator runs, and syncstatus is false after a
	 * put or delete that has not yet been synced.
	 */
	private static ConcurrentHashMap<String , Boolean> iterstatus = new ConcurrentHashMap<String, Boolean>();
	private static ConcurrentHashMap<String , Boolean> syncstatus = new ConcurrentHashMap<String, Boolean>();

	private static String acsDBConfFile = AcsUtil.APPHOME + File.separator + "conf" + File.separator + "acsdb.conf";
	
	/**
	 * Maps "store.operation" keys such as "orders.get" to counters named hits, maxduration,
	 * maxdurationtime and totalduration; see hit.
	 */
	private static ConcurrentHashMap<String , HashMap<String , AtomicLong>> adbcounter = new ConcurrentHashMap<String, HashMap<String , AtomicLong>>(50,0.75F,50);

	public static boolean initialize()
	{
		try
		{
			// Each property name is a store name, and its value is the fully qualified
			// ADBRecordBinding subclass, which needs an accessible no-argument constructor.
			Properties dbconf = AcsUtil.getProperties(acsDBConfFile);
			String bdbDir = AcsUtil.DATAHOME + "adbfiles" + File.separator;
		
			File dir = new File(bdbDir);
			if(!dir.isDirectory())
			{
				dir.mkdirs();
			}
			// mkdirs can fail quietly, so existence is checked again before giving up.
			if(!dir.exists())
			{
				logger.severe("Unable to setup acsdata home " + AcsUtil.DATAHOME );
				return false;
			}
			logger.info("Initializing Database");
			
			for(Enumeration e=dbconf.propertyNames(); e.hasMoreElements(); )
			{
				String dbname = (String)e.nextElement();
				String bindClass = (String) dbconf.get(dbname);
				ADBRecordBinding bindObject = (ADBRecordBinding) Class.forName(bindClass).newInstance();
				binding.put(dbname, bindObject);
				
				BDB bdb = new BDB();
				// The store is opened for writing and created if absent, at
				// <DATAHOME>adbfiles/<name>.bdb. One failure aborts the loop, and stores already
				// opened stay in the maps.
				if(!bdb.open(bdbDir + dbname + ".bdb", BDB.OWRITER | BDB.OCREAT ))
				{
					showError("create", bdb);
					throw new ACSException("Unable create bd " + dbname);
				}
				dbmap.put(dbname, bdb);
				
				// A newly opened store starts clean and not iterating, so iterateDB and AutoSync
				// find an entry for every name.
				syncstatus.put(dbname, true);
				iterstatus.put(dbname, false);
				logger.info("DB " + dbname + " done");
			}
			AutoSync sync =new AutoSync();
			sync.start();
			
			logger.info("DB Initialization completed");
			return true;
		}
		catch(Error err)
		{
			// Errors such as a failed native library load land here rather than in the Exception
			// branch.
			err.printStackTrace();
			logger.severe("Error loading native library" );
			return false;
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			logger.severe("Unable to setup db" );
			return false;
		}
	}
	/**
	 * Returns null if the call cannot be created; the key is recorded as "store:key".
	 */
	public static TCBCall startInsrumentation(String db,String key)
	{
		TCBCall call=null;
		try
		{
			call = getInstrumentation() ;
			call.start();
			call.setKey(db+ ":"+key);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return call;
	}
	public static void stopInstrumentation(TCBCall call,Exception e)
	{
		// A null call is ignored, so callers can pass whatever startInsrumentation returned.
		if(call!=null)
		{
			if(e!=null)
			{
				call.complete(e);
			}
			else
			{
				call.complete();
			}
		}
	}

	public static void put(String db,String skey,Object value) throws ACSException
	{
		TCBCall call=null;
		try
		{
			call = startInsrumentation(db, skey);
			call.setOperation(CommonCall.OperationType.WRITE.ordinal());
			ADBRecordBinding rbind = binding.get(db);
			long time = System.currentTimeMillis();
			// The binding converts the key to bytes and serializes the value; a false return from
			// the store becomes an ACSException.
			if(!dbmap.get(db).put(rbind.getKey(skey) , rbind.serialize(value)) )
			{
				throw new ACSException("unable to put record for "+ db);
			}
			stopInstrumentation(call, null);
			// The timing and the dirty flag are set only after a successful write. On failure the
			// catch reports the exception to the call and rethrows it as ACSException.
			hit(db,"put",(System.currentTimeMillis() - time));
			syncstatus.put(db, false);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Unable to put record in [" + db + "] [" + skey + "], error=" + e.getMessage(), e);
			stopInstrumentation(call, e);
			throw new ACSException("Unable to put record [" + db + "] [" + skey + "]");
		}
	}
	public static Object get(String db,String skey) throws ACSException
	{
		TCBCall call=null;
		try
		{
			// A null key returns null before any instrumentation or timing is recorded.
			if(skey==null)
			{
				return null;
			}
			call = startInsrumentation(db, skey);
			call.setOperation(CommonCall.OperationType.READ.ordinal());
			long time = System.currentTimeMillis();
			ADBRecordBinding rbind = binding.get(db);
			// When the store has no record it yields null, and deserialize maps null bytes to
			// null, so a missing key reads as null.
			Object obj = rbind.deserialize(dbmap.get(db).get(rbind.getKey(skey)));
			stopInstrumentation(call, null);
			hit(db,"get",(System.currentTimeMillis() - time));
			return obj;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			stopInstrumentation(call, e);
			logger.warning("Unable to get record [" + db + "] [" + skey + "]" );
			throw new ACSException("Unable to get record [" + db + "] [" + skey + "]");
		}
	}
	public static void delete(String db,String skey) throws ACSException
	{
		TCBCall call=null;
		try
		{
			call = startInsrumentation(db, skey);
			call.setOperation(CommonCall.OperationType.DELETE.ordinal());
			BDB bdb = dbmap.get(db);
			long time = System.currentTimeMillis();
			// The result of out is not acted on, so deleting an absent key still records a hit and
			// marks the store dirty.
			if(!bdb.out(binding.get(db).getKey(skey)))
			{
			}
			stopInstrumentation(call, null);
			hit(db,"delete",(System.currentTimeMillis() - time));
			syncstatus.put(db, false);
		}
		catch(Exception e)
		{
			stopInstrumentation(call, e);
			e.printStackTrace();
			logger.warning("Unable to delete record [" + db + "] [" + skey + "]");
			throw new ACSException("Unable to delete record [" + db + "] [" + skey + "]");
		}
	}
	public static long getAllRecordsCount(String db) throws ACSException
	{
		try
		{
			BDB bdb = dbmap.get(db);
			// An unknown store name fails here and is rethrown as ACSException.
			return bdb.rnum();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.warning("Unable to get count [" + db + "] ");
			throw new ACSException("Unable to get count [" + db + "] ");
		}
	}
	static ADBRecordBinding getBindingObject(String dbname)
	{
		return binding.get(dbname);
	}
	static BDB getDB(String dbname)
	{
		return dbmap.get(dbname);
	}
	public static long getTransNCacheMiss() //unsupported for tcb
	{
		return -1;
	}
	public static long getCachePercent() //unsupported for tcb
	{
		return -1;
	}
	public static long getCacheSize() //unsupported for tcb
	{
		return -1;
	}
	public static void close()
	{
		// A close that fails is printed and the loop moves on to the next store.
		for(Enumeration e=dbmap.elements(); e.hasMoreElements(); )
		{
			try
			{
				((BDB)e.nextElement()).close();
			}
			catch(Exception e1)
			{
				e1.printStackTrace();
			}
		}
	}
	public static void iterateDB(ADBIterator handler)
	{
		// Only one iteration per store may run at a time; the flag is set here and cleared in
		// DBIterator's finally block. This returns at once, and the callbacks run on a new thread
		// named ADBIterator.
		if(iterstatus.get(handler.getDBName()))
		{
			throw new ConcurrentModificationException("Iteration already in progress. db=" + handler.getDBName());
		}
		iterstatus.put(handler.getDBName(), true);
		
		Thread t=new Thread(new DBIterator(handler), "ADBIterator");
		t.start();
	}
	static class DBIterator implements Runnable
	{
		private ADBIterator handler;
		
		public DBIterator(ADBIterator handler)
		{
			this.handler = handler;
		}
		public void run()
		{
			long count = 0;
			BDB db = handler.getDB();
			ADBRecordBinding rbind = handler.getDBBinding();
			long time = System.currentTimeMillis();

			try
			{
				handler.handleInitialized();
				if(db.iterinit())
				{
					String key;
					// iternext2 returns keys as strings, so each value is fetched again by key and
					// decoded through the binding.
					while((key = db.iternext2()) != null)
					{
						count++;
						try
						{
						// A record that fails to read or decode, or whose handler throws, is
						// skipped silently but still counted.
						handler.handleRecord(key, rbind.deserialize(db.get(rbind.getKey(key))));
						}
						catch(Exception e)
						{
							
						}
					}
					handler.handleClose(count);
					
				}
				else
				{
					logger.warning("DB IterInit failed for " + handler.getDBName() + " error " + db.errmsg());
					// handleFailure receives the store's total record count and the number of
					// records reached before the failure.
					handler.handleFailure(db.rnum(),count);
				}
			}
			catch(Exception exp)
			{
				exp.printStackTrace();
				handler.handleFailure(db.rnum(),count);
			}
			finally
			{
				// The flag is always cleared, so a failed iteration does not block later ones, and
				// the iterate timing is recorded either way.
				iterstatus.put(handler.getDBName(), false);
				hit(handler.getDBName(),"iterate",(System.currentTimeMillis() - time));
			}
		}
	}
	private static TCBCall getInstrumentation()
	{
		String[] asd={AcsUtil.getServerIP()};
		return TCBCall.newInstance(asd);
	}
	/**
	 * The first call for a key creates its counters. Each later call adds one hit and the duration
	 * to the total, and moves the maximum when the new time equals or beats it. Example: 5 ms then
	 * 3 ms on "orders.get" gives hits 2, maxduration 5 and totalduration 8, a mean of 4 ms.
	 */
	private static void hit(String dbname,String opr, long time)
	{
	
		String key = dbname+ "." + opr;
		
		if(!adbcounter.containsKey(key))
		{
			HashMap<String , AtomicLong> m = new HashMap<String , AtomicLong>();
			m.put("hits", new AtomicLong(1));
			m.put("maxduration", new AtomicLong(time));
			m.put("maxdurationtime", new AtomicLong(System.currentTimeMillis()));
			m.put("totalduration", new AtomicLong(time));
			
			adbcounter.put(key, m);
		}
		else
		{
			adbcounter.get(key).get("hits").incrementAndGet();
			if(time >= adbcounter.get(key).get("maxduration").longValue())
			{
				adbcounter.get(key).get("maxduration").set(time);
				adbcounter.get(key).get("maxdurationtime").set(System.currentTimeMillis());
			}
			adbcounter.get(key).get("totalduration").addAndGet(time);
		}
	}
	
	/**
	 * Returns the live map, so callers see later updates until resetStats swaps in a new one.
	 */
	public static ConcurrentHashMap getStats()
	{
		return adbcounter;
	}
	public static HashMap getInfo()
	{
		// Collects each store's file size, record count and last error message; a store that
		// throws is left out and the others are still reported.
		HashMap info = new HashMap();
		for(Enumeration e=dbmap.keys(); e.hasMoreElements(); )
		{
			try
			{
				String dbname = (String)e.nextElement();
				BDB db = dbmap.get(dbname);
				HashMap details = new HashMap();
				details.put("size", db.fsiz());
				details.put("records", db.rnum());
				details.put("error", db.errmsg());
				info.put(dbname, details);
			}
			catch(Exception e1)
			{
				e1.printStackTrace();
			}
		}
		return info;
	}
	public static void resetStats()
	{
		// Replaces the map instead of clearing it, so a map already returned by getStats keeps its
		// old counts.
		adbcounter=new ConcurrentHashMap<String,HashMap<String,AtomicLong>>(50,0.75F,50);
	}
	private static void showError(String e,BDB db)
	{
		int ecode = db.ecode();
		logger.info("DB error " + e + " [" + ecode + "] msg=" + BDB.errmsg(ecode));
	}
	private static void syncBDB(String db)
	{
		long lt = System.currentTimeMillis() ;
		BDB bdb = dbmap.get(db);
		// A failed sync is only logged, and its duration is recorded as a sync hit either way.
		if(!bdb.sync())
		{
			showError("sync",bdb);
		}
     	long stime = (System.currentTimeMillis()-lt);
        String key = db + ".sync";
        hit(db,"sync", stime);
	}
	static class AutoSync extends Thread
	{
		public void run()
		{
			// Loops forever, waking about once a second, and ignores interrupts during the sleep.
			while(true)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch(Exception e)
				{
					
				}
				for(Enumeration e = syncstatus.keys(); e.hasMoreElements();)
				{
					String dbname = (String)e.nextElement();
					try
					{
						// Only stores marked dirty by put or delete are synced, and each is marked
						// clean afterwards.
						if(!syncstatus.get(dbname).booleanValue())
						{
							syncBDB(dbname);
							syncstatus.put(dbname, true);
						}
					}
					catch(Exception e1)
					{
						e1.printStackTrace();
					}
				}
			}
		}
	}
	
}
