package com.zoho.acs.api;

import com.zoho.acs.common.exception.ACSException;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.logging.Logger;

/**
*This class generates the unique IDs for the events that require unique identification within the grid
* within a timeframe(granularity).
*The logic is generating the unique ID by ORinging the Grid HostMachine(LAN) and timeframe seed and sequence.
*LAN*timeframeseed*sequence.
*
* 
*/
public class AcsRequestIDGenerator
{
	private static Logger logger = Logger.getLogger(AcsRequestIDGenerator.class.getName());
	/*Holds the LAN IP details. Place holder*/
	private static long ipframe = -1;
	/*holds the known timeframe seed till which generated ids are unique*/
	private static long timeseed=-1;
	/*holds the generate ID*/
	private static long gridUID =-1;
	/*holds the sequence number*/
	private static long seqCounter = 0;
	/*holds the length of a time slice in milliseconds*/
	private static long timeslice=1000;
	private static long timefactor=1;

	public static synchronized boolean initialize() throws ACSException
	{
		try
			{
			InetAddress addr = InetAddress.getLocalHost();
			if(addr.isLoopbackAddress())
				addr = findLanAddress(addr);
			String ip = addr.getHostAddress();
			// Assumes a dotted IPv4 string; an IPv6 address gives too few parts and initialize
			// fails.
			String sub[]=ip.split("\\.");//subnet mask honoured.
			// Last two octets go in bits 44 and up, e.g. x.x.3.7 gives (3<<8|7)<<44 = 775<<44.
			ipframe=((Long.parseLong(sub[2])<<8)|Long.parseLong(sub[3]))<<44;
			setupSeed();
			return true;
			}
		catch(Exception exp)
			{
			throw new ACSException("Unable to initialize WmsUIDGenerator "+exp.getMessage());
			}
	}

	/*Returns the first non-loopback IPv4 address of this host, or the given address if there is none.*/
	private static InetAddress findLanAddress(InetAddress fallback) throws SocketException
	{
		Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
		if(nis == null)
			return fallback;
		for(NetworkInterface ni : Collections.list(nis))
			for(InetAddress a : Collections.list(ni.getInetAddresses()))
				if(a instanceof Inet4Address && !a.isLoopbackAddress())
					return a;
		return fallback;
	}

	public static synchronized boolean initialize(long ts,long tf) throws ACSException
	{
		timeslice=ts;
		timefactor=tf;
		return initialize();
	}

	private static synchronized void setupSeed() throws ACSException
	{
		long ti = System.currentTimeMillis();
		ti = ti/timeslice;
		// Reusing the current slice would repeat ids already handed out, so wait for the next
		// slice.
		if(timeseed == ti)
		{
			try{
			Thread.sleep(timefactor*timeslice);
			}catch(Exception e){}
			ti = System.currentTimeMillis();
			ti = ti/timeslice;
			// Still the same slice after sleeping means the clock did not advance; failing is
			// preferred to duplicate ids.
			if(timeseed == ti)
			{
			logger.severe("timeseed is same");
			throw new ACSException("Unable to generate unique id");
			}
		}
		timeseed=ti;
		// The low 32 bits of the slice number sit in bits 12-43, leaving the low 12 bits (0-4095)
		// for the sequence.
		gridUID=ipframe|((timeseed&0xFFFFFFFFL)<<12);
		seqCounter=0;
		logger.info("GS--> New gridUID "+gridUID+" "+Long.toHexString(gridUID));
	}

	protected static synchronized Long getUniqueId() throws ACSException
	{
		
		// The counter stays at most 3001, below 4096, so it never spills into the seed bits. A
		// reseed returns the base id with sequence 0.
		if(seqCounter > 3000)
			setupSeed();
		else
			seqCounter++;
		return new Long(gridUID+seqCounter);
		
	}

	public static void main(String args[]) throws Exception
	{
	}
}
