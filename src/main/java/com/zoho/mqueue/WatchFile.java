package com.zoho.mqueue;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread that looks at one file every second and tells its listener when the file is created or
 * deleted. A file already there when the thread starts counts as created.
 */
public class WatchFile extends Thread {

	private static final Logger LOGGER = Logger.getLogger(WatchFile.class.getName());
	private static final long POLL_MS = 1000L;
	private final File file;
	private final WatchFileListener listener;

	public WatchFile(File file, WatchFileListener listener) {
		super("WatchFile-" + file.getName());
		this.file = file;
		this.listener = listener;
	}

	@Override
	public void run() {
		// Starts as absent, so a file already present fires onCreate on the first pass.
		boolean existed = false;
		while (!isInterrupted()) {
			boolean exists = file.exists();
			try {
				if (exists && !existed) {
					listener.onCreate();
				} else if (!exists && existed) {
					listener.onDelete();
				}
			} catch (Exception e) {
				// A listener failure is logged and polling carries on.
				LOGGER.log(Level.SEVERE, "Exception in file listener of " + file, e);
			}
			// Updated even when the listener threw, so the same event is not fired again.
			existed = exists;
			try {
				Thread.sleep(POLL_MS);
			} catch (InterruptedException e) {
				// An interrupt during the sleep ends the thread.
				return;
			}
		}
	}
}
