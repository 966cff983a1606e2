package com.zoho.acs;

import com.adventnet.wms.common.sandbox.SandboxServer;
import com.zoho.acs.api.ACSActivityException;
import com.zoho.acs.api.AbstractActivity;
import com.zoho.acs.api.FDK;
import com.zoho.acs.common.FailedEvent;
import com.zoho.acs.common.exception.ACSException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * README example: posts an activity on a task and reads the feed of a follower from the stand-in
 * message server (conf/acsapi.properties points at it).
 */
public class AcsExample {

	/** The product's activity of a task. */
	public static class TaskActivity extends AbstractActivity {
		public Object handleAction(String by, String action, Hashtable data, ArrayList filesList, String accFrom) throws ACSException, ACSActivityException {
			return null;
		}

		public void handleRestore(FDK fdk, FailedEvent fe) throws ACSException {
		}
	}

	public static void main(String[] args) throws Exception {
		// The server must be running on port 6061 before the activity is posted; it is stopped
		// before exit.
		SandboxServer server = new SandboxServer(6061).start();
		FDK task = new FDK("project1", "task42");
		TaskActivity activity = new TaskActivity();
		activity.setType("task");
		activity.setActionOwner("user1");
		// The first argument, if given, becomes the title.
		activity.setTitle(args.length > 0 ? args[0] : "created the task");
		activity.setFollowers("user2");
		activity.propagateByActivityRule();
		task.performActivity(activity);
		List feed = (List) task.getFeed("user2");
		// The feed may fill later: it is polled up to 100 times at 100 ms, about 10 seconds, and
		// whatever it holds is printed, possibly empty.
		for (int i = 0; i < 100 && feed.isEmpty(); i++) {
			Thread.sleep(100);
			feed = (List) task.getFeed("user2");
		}
		System.out.println("feed of user2: " + feed);
		server.stop();
		// exit ends the JVM even if non-daemon threads are still running.
		System.exit(0);
	}
}
