/*
 * Writes a handlers.yml for a context into a temporary conf directory and runs
 * HandlerSanityChecker on it. The accepted case names a known resource and a single method; the
 * refused cases cover an unknown resource, a missing method, an overloaded method and a missing
 * class. Each case uses its own context directory, so the files do not overwrite each other.
 */
package com.zoho.resource.internal;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto.ResourceMetaData;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start-up check of handlers.yml against the resources and the handler classes. */
class HandlerSanityCheckerTest {

	/**
	 * The temporary directory used as conf.dir.
	 */
	@TempDir
	Path conf;

	/**
	 * Writes the yml under conf/<ctx>, points conf.dir at the temporary root only for the check,
	 * then restores the old value or clears it.
	 */
	private void check(String ctx, String yml) throws Exception {
		Files.createDirectories(conf.resolve(ctx));
		Files.writeString(conf.resolve(ctx).resolve("handlers.yml"), yml);
		String old = System.getProperty("conf.dir");
		System.setProperty("conf.dir", conf.toString());
		try {
			HandlerSanityChecker.checkHandlerFile(ctx);
		} finally {
			if (old == null) {
				System.clearProperty("conf.dir");
			} else {
				System.setProperty("conf.dir", old);
			}
		}
	}

	@Test
	void handlersMustNameKnownResourcesAndSingleMethods() {
		// Registers the resource Gadget so that "gadget" in the files is known.
		ResourceMetaDataUtil.addResource("sanitytest", ResourceMetaData.newBuilder().setResourceName("Gadget").build(), ResourceMetaData.getDefaultInstance());
		assertDoesNotThrow(() -> check("sanity1", "classes: [com.zoho.resource.cluster.LuaUtil]\nhandlers:\n  PRE_ACTION:\n    gadget:\n      POST: [LuaUtil.getLuaScript]\n"));

		RuntimeException unknownResource = assertThrows(RuntimeException.class,
				() -> check("sanity2", "classes: [com.zoho.resource.cluster.LuaUtil]\nhandlers:\n  PRE_ACTION:\n    nosuchresource:\n      POST: [LuaUtil.getLuaScript]\n"));
		assertTrue(unknownResource.getMessage().contains("nosuchresource"));

		RuntimeException missingMethod = assertThrows(RuntimeException.class,
				() -> check("sanity3", "classes: [com.zoho.resource.cluster.LuaUtil]\nhandlers:\n  POST_ACTION:\n    gadget.name:\n      PUT: [LuaUtil.noSuchMethod]\n"));
		assertTrue(missingMethod.getMessage().contains("noSuchMethod"));

		RuntimeException overloaded = assertThrows(RuntimeException.class,
				() -> check("sanity4", "classes: [com.zoho.resource.util.RESTUtil]\nhandlers:\n  PRE_ACTION:\n    gadget:\n      POST: [RESTUtil.isValid]\n"));
		assertTrue(overloaded.getMessage().contains("overloaded"));

		RuntimeException missingClass = assertThrows(RuntimeException.class,
				() -> check("sanity5", "classes: [com.zoho.resource.cluster.NoSuchHandler]\nhandlers:\n  PRE_ACTION:\n    gadget:\n      POST: [NoSuchHandler.run]\n"));
		// A listed class that cannot be loaded fails with ClassNotFoundException as the cause.
		assertTrue(missingClass.getCause() instanceof ClassNotFoundException);
	}
}
