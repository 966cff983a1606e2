/*
 * Tests activities against a message server started once on port 6061. Posting an activity adds it
 * to a follower's feed, and an activity without an owner, or outside the key's product or scope,
 * is refused with ACSException. startServer copies the conf files and sets server.home before the
 * server and clients start.
 */
package com.zoho.acs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.wms.common.sandbox.SandboxServer;
import com.zoho.acs.api.FDK;
import com.zoho.acs.api.LRK;
import com.zoho.acs.common.exception.ACSException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FDKTest {

	private static SandboxServer server;

	/** The clients read conf/ beside the classpath root (target/conf). */
	@BeforeAll
	static void startServer() throws Exception {
		// getResource("") is the classpath root, such as target/test-classes, so its parent is the
		// directory whose conf/ the clients read.
		Path target = Paths.get(FDKTest.class.getClassLoader().getResource("").toURI()).getParent();
		Files.createDirectories(target.resolve("conf"));
		for (String f : new String[]{"wmsapi.properties", "pnsapi.properties", "acsapi.properties", "acsactivity.properties", "acsdb.conf"}) {
			// REPLACE_EXISTING lets reruns overwrite copies left by earlier builds.
			Files.copy(Paths.get("conf", f), target.resolve("conf").resolve(f), StandardCopyOption.REPLACE_EXISTING);
		}
		System.setProperty("server.home", target.toString());
		server = new SandboxServer(6061).start();
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	@Test
	void postedActivityIsInTheFollowersFeed() throws Exception {
		FDK task = new FDK("p7", "task1");
		AcsExample.TaskActivity activity = activity("u1");
		activity.setTitle("moved the task");
		activity.setFollowers("u2");
		task.performActivity(activity);
		List feed = (List) task.getFeed("u2");
		// The feed may still be empty right after performActivity, so it is polled up to 100
		// times, 100 ms apart (about ten seconds), before the first entry is read.
		for (int i = 0; i < 100 && feed.isEmpty(); i++) {
			Thread.sleep(100);
			feed = (List) task.getFeed("u2");
		}
		assertEquals("moved the task", ((Hashtable) feed.get(0)).get("title"));
		// The stored key joins product, scope and item with underscores, the same form that
		// FDK.parse reads.
		assertEquals("demo_p7_task1", ((Hashtable) feed.get(0)).get("fdk"));
	}

	@Test
	void activityMustNameOwnerStayInItsProductAndScope() throws Exception {
		AcsExample.TaskActivity noOwner = new AcsExample.TaskActivity();
		noOwner.setType("task");
		noOwner.propagateByActivityRule();
		assertEquals("aowner not defined", assertThrows(ACSException.class, () -> new FDK("p7", "t").performActivity(noOwner)).getMessage());

		AcsExample.TaskActivity otherScope = activity("u1");
		// The LRK names scope p8 while the FDK is in p7.
		otherScope.setLRK(new LRK("p8", "members"));
		assertThrows(ACSException.class, () -> new FDK("p7", "t").performActivity(otherScope));

		AcsExample.TaskActivity otherProduct = activity("u1");
		assertThrows(ACSException.class, () -> FDK.parse("crm_p7_t").performActivity(otherProduct));
	}

	@Test
	void keysNeedProductScopeAndItem() throws Exception {
		// Only the first two underscores split the key, so the item id keeps its own underscore.
		assertEquals("task_9", FDK.parse("demo_p7_task_9").getItemId());
		for (String bad : new String[]{"demo_p7", "demo__t", "_p7_t", "demo_p7_", null}) {
			// String.valueOf turns the null case into the message "null", so a failure names the
			// key that passed.
			assertThrows(ACSException.class, () -> FDK.parse(bad), String.valueOf(bad));
		}
	}

	private static AcsExample.TaskActivity activity(String owner) {
		AcsExample.TaskActivity a = new AcsExample.TaskActivity();
		a.setType("task");
		a.setActionOwner(owner);
		a.propagateByActivityRule();
		return a;
	}
}
