package com.zoho.acs.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Daemon thread that, every interval, takes the touched objects that isExpired reports out of
 * tracking and hands them to handleExpired. Touching an object equal to a tracked one replaces it.
 */
public abstract class TimeOutListener extends Thread
{
	private final LinkedHashSet<Object> tracked = new LinkedHashSet<Object>();
	private final long interval;

	protected TimeOutListener(String name, long interval)
	{
		super(name);
		this.interval = interval;
		setDaemon(true);
		start();
	}

	public abstract boolean isExpired(Object obj);

	public abstract void handleExpired(ArrayList expired);

	public synchronized void touch(Object obj)
	{
		tracked.remove(obj);
		tracked.add(obj);
	}

	public synchronized void remove(Object obj)
	{
		tracked.remove(obj);
	}

	public void run()
	{
		while(true)
		{
			try
			{
				Thread.sleep(interval);
			}
			catch(InterruptedException ie)
			{
				return;
			}
			ArrayList expired = new ArrayList();
			synchronized(this)
			{
				for(Iterator it = tracked.iterator(); it.hasNext();)
				{
					Object obj = it.next();
					if(isExpired(obj))
					{
						expired.add(obj);
						it.remove();
					}
				}
			}
			if(!expired.isEmpty())
			{
				handleExpired(expired);
			}
		}
	}
}
