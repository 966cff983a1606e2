/*
 * Tests device registration and pushing through PnsKey against a local SandboxServer on port 6061.
 * Before the server starts, the client settings files are copied into conf beside the classpath
 * root. Each test registers Android devices, pushes, and then polls the server for what each
 * registration token received. A final test checks the checks an Android device applies to its
 * installation ID and app version.
 */
package com.zoho.pns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.sandbox.SandboxServer;
import com.zoho.pns.api.Android;
import com.zoho.pns.api.PnsKey;
import com.zoho.pns.api.UnsPush;
import com.zoho.pns.common.util.PnsSecurityUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PnsKeyTest {

	/**
	 * One server, started once for the class, is shared by every test, so each test uses its own
	 * device tokens.
	 */
	private static SandboxServer server;

	/** The clients read conf/ beside the classpath root (target/conf). */
	@BeforeAll
	static void startServer() throws Exception {
		// The parent of the classpath root, plus "conf".
		Path target = Paths.get(PnsKeyTest.class.getClassLoader().getResource("").toURI()).getParent().resolve("conf");
		Files.createDirectories(target);
		// All five files are replaced on every run, so edits under conf/ are always picked up.
		for (String f : new String[]{"wmsapi.properties", "pnsapi.properties", "acsapi.properties", "acsactivity.properties", "acsdb.conf"}) {
			Files.copy(Paths.get("conf", f), target.resolve(f), StandardCopyOption.REPLACE_EXISTING);
		}
		server = new SandboxServer(6061).start();
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	@Test
	void pushReachesTheRegisteredDevice() throws Exception {
		PnsKey key = new PnsKey("test-app");
		key.registerDevice("u1", android("token-1"));
		key.push("u1", new UnsPush("hello device"));
		// Polls up to 100 times at 100 ms, about 10 seconds, for the first delivery.
		for (int i = 0; i < 100 && server.getDelivered("token-1").isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals("hello device", server.getDelivered("token-1").get(0).get("msg"));
	}

	@Test
	void userWithoutDeviceDoesNotMakeThePushGoAgain() throws Exception {
		PnsKey key = new PnsKey("test-app");
		key.registerDevice("u2", android("token-2"));
		key.registerDevice("u3", android("token-3"));
		// The middle user has no registered device, yet both of the others must still be reached.
		key.push("u2,nodevice,u3", new UnsPush("once"));
		for (int i = 0; i < 100 && server.getDelivered("token-3").isEmpty(); i++) {
			Thread.sleep(100);
		}
		// a second dispatch, if any, comes straight after the first answer
		Thread.sleep(1000);
		// Exactly one delivery each means the push was not sent again.
		assertEquals(1, server.getDelivered("token-2").size());
		assertEquals(1, server.getDelivered("token-3").size());
	}

	@Test
	void installationIdMustBeAnEncryptedUuidAndAppVersionNumeric() throws Exception {
		Android phone = new Android(null);
		// A value that cannot be decrypted is refused, and the message quotes it.
		assertEquals("unable to decrypt insid=plain", assertThrows(WMSException.class, () -> phone.setInstallationID("plain")).getMessage());
		// Text that decrypts but is not a UUID is refused as well.
		assertEquals("Invalid Key", assertThrows(WMSException.class, () -> phone.setInstallationID(PnsSecurityUtil.encrypt("not-a-uuid"))).getMessage());
		// Doubled, leading or trailing dots, letters and a minus sign are each refused.
		for (String bad : new String[]{"1..2", ".1", "1.", "1.a", "-1"}) {
			assertThrows(WMSException.class, () -> phone.setAppVersion(bad), bad);
		}
		// Surrounding spaces are trimmed, so "appver" is "1.2.10".
		phone.setAppVersion(" 1.2.10 ");
		phone.setPackageName("p");
		phone.setRegistrationKey("k");
		phone.setChannel("c");
		phone.setInstallationID(PnsSecurityUtil.encrypt(UUID.randomUUID().toString()));
		assertEquals("1.2.10", phone.getInfo().get("appver"));
	}

	/**
	 * Builds a device with a fixed package and channel, the given registration token and an
	 * encrypted random UUID as its installation ID.
	 */
	private static Android android(String token) throws Exception {
		Android phone = new Android(null);
		phone.setPackageName("com.example.app");
		phone.setRegistrationKey(token);
		phone.setChannel("default");
		phone.setInstallationID(PnsSecurityUtil.encrypt(UUID.randomUUID().toString()));
		return phone;
	}
}
