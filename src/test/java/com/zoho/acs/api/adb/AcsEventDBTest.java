/*
 * Stores a pending activity event in the acsevent store and reads it back by its reqid header,
 * with status "init" and the same data. It then checks that remove leaves nothing to get.
 * ADBManager.initialize runs only after conf/acsdb.conf is copied and acsdata.home is set.
 */
package com.zoho.acs.api.adb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.acs.common.AcsEvent;
import com.zoho.acs.common.acsdb.ADBManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/**
 * The events that wait for the server's acknowledgement, kept in the "acsevent" store of
 * conf/acsdb.conf.
 */
class AcsEventDBTest {

	@Test
	void pendingEventIsKeptUntilRemoved() throws Exception {
		// the store reads conf/ beside the classpath root and keeps its files under server.home
		Path target = Paths.get(getClass().getClassLoader().getResource("").toURI()).getParent();
		Files.createDirectories(target.resolve("conf"));
		Files.copy(Paths.get("conf", "acsdb.conf"), target.resolve("conf/acsdb.conf"), StandardCopyOption.REPLACE_EXISTING);
		System.setProperty("acsdata.home", target.resolve("acsdata").toString());
		assertTrue(ADBManager.initialize());

		AcsEvent evt = new AcsEvent();
		evt.setOpr("activity");
		// The nanoTime suffix keeps the key new, since the store's files under acsdata may persist
		// between runs.
		evt.putHeader("reqid", "r" + System.nanoTime());
		Hashtable activity = new Hashtable();
		// The é checks that non-ASCII text survives storing and reading.
		activity.put("title", "created \u00e9 task");
		evt.putData("activity", activity);

		AcsDB db = new AcsEventDB();
		db.put(evt);
		AcsEventRecord rec = db.get(evt.getHeader("reqid"));
		assertEquals("init", rec.getStatus());
		assertEquals("activity", rec.getEvent().getOpr());
		assertEquals(activity, rec.getEvent().getData("activity"));

		db.remove(evt.getHeader("reqid"));
		assertNull(db.get(evt.getHeader("reqid")));
	}
}
