/*
 * Stand-in for the message server's client library (com.adventnet.wms.common): a thread that
 * checks the touched objects every interval and hands the expired ones, removed, to handleExpired.
 */
package com.adventnet.wms.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

public abstract class TimeOutListener extends Thread {

	private final LinkedHashSet<Object> tracked = new LinkedHashSet<>();
	private final long interval;

	protected TimeOutListener(String name, long interval) {
		super(name);
		this.interval = interval;
		setDaemon(true);
		start();
	}

	public abstract boolean isExpired(Object obj);

	public abstract void handleExpired(ArrayList expired);

	/** Tracks the object; one equal to a tracked one replaces it. */
	public synchronized void touch(Object obj) {
		tracked.remove(obj);
		tracked.add(obj);
	}

	public synchronized void remove(Object obj) {
		tracked.remove(obj);
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				return;
			}
			ArrayList expired = new ArrayList();
			synchronized (this) {
				for (Iterator it = tracked.iterator(); it.hasNext();) {
					Object obj = it.next();
					if (isExpired(obj)) {
						expired.add(obj);
						it.remove();
					}
				}
			}
			if (!expired.isEmpty()) {
				handleExpired(expired);
			}
		}
	}
}
