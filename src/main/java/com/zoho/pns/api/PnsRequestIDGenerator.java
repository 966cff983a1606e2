/*
 * Builds 64-bit ids from three fields: the last two octets of the local IPv4 address from bit 44
 * up, the time divided by timeslice in bits 12 to 43, and a sequence counter below that.
 * initialize must run first; getUniqueId then counts upward and reseeds after 3000 increments.
 */
package com.zoho.pns.api;

import com.adventnet.wms.common.exception.WMSException;

import java.net.InetAddress;
import java.util.logging.Logger;

/**
 * Generates unique ID
 */
public class PnsRequestIDGenerator
{

	private static Logger logger = Logger.getLogger(PnsRequestIDGenerator.class.getName());


	private static long ipframe = -1;
	private static long timeseed = -1;
	private static long gridUID = -1;
	private static long seqCounter = 0;


	private static long timeslice = 1000;
	private static long timefactor = 1;

	/**
	 * initializes the <code>PnsRequestIDGenerator</code>
	 */
	public static synchronized boolean initialize() throws WMSException
	{
		try
		{
			String ip = InetAddress.getLocalHost().getHostAddress();

			String [] sub = ip.split("\\."); // No I18N

			ipframe = ((Long.parseLong(sub[2])<<8) | Long.parseLong(sub[3])) << 44;

			setupSeed();
			return true;	
		}
		catch(Exception exp)
		{
			throw new WMSException("Unable to initialize WmsUIDGenerator "+exp.getMessage());
		}
	}


	public static synchronized boolean initialize(long ts,long tf) throws WMSException
	{
		timeslice=ts;
		timefactor=tf;
		return initialize();
	}

	/**
	 * Set the seed value for the generator
	 */
	private static synchronized void setupSeed() throws WMSException
	{
		long ti = System.currentTimeMillis();
		ti = ti /timeslice;
		// Reseeding within the same time slice would repeat earlier ids, so it waits
		// timefactor*timeslice ms once and fails if the slice is still unchanged.
		if(timeseed == ti)
		{
			try
			{
				Thread.sleep(timefactor*timeslice);
			}
			catch(Exception e)
			{
			}
			ti = System.currentTimeMillis();
			ti = ti/timeslice;
			if(timeseed == ti)
			{
				logger.severe("[PNSAPI] VNR --> timeseed is same" );
				throw new WMSException("Unable to generate unique id");
			}
		}
		timeseed =ti;
		gridUID = ipframe | ((timeseed & 0xffffffffL) << 12);
		seqCounter = 0;
		logger.info("[PNSAPI] VNR --> New gridUID " + gridUID + " " + Long.toHexString(gridUID));

	}


	/**
	 * returns a unique ID
	 *
	 * @return uniueID
	 */

	protected static synchronized Long getUniqueId() throws WMSException
	{
		// After a reseed the counter is 0 and each call adds one before returning, so ids run from
		// gridUID+1 to gridUID+3001. The next call reseeds and returns gridUID+0, so the counter
		// stays within 12 bits.
		if(seqCounter > 3000)
		{
			setupSeed();
		}
		else
		{
			seqCounter++;
		}
		return new Long(gridUID + seqCounter);
	}


	public static void main(String args[])throws Exception
	{

	}
}
