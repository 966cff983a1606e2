package com.zoho.pns;

import com.adventnet.wms.common.sandbox.SandboxServer;
import com.zoho.pns.api.Android;
import com.zoho.pns.api.PnsKey;
import com.zoho.pns.api.UnsPush;
import com.zoho.pns.common.util.PnsSecurityUtil;

import java.util.UUID;

/**
 * README example: registers an Android device of a user and pushes to it; the stand-in message
 * server (conf/pnsapi.properties points at it) shows what reached the device.
 */
public class PnsExample {

	public static void main(String[] args) throws Exception {
		// This must be the port that conf/pnsapi.properties names, or the push never reaches this
		// server.
		SandboxServer server = new SandboxServer(6061).start();
		PnsKey key = new PnsKey("demo-app");
		Android phone = new Android(null);
		phone.setPackageName("com.example.app");
		phone.setRegistrationKey("device-token-1");
		phone.setChannel("default");
		// The setter accepts only an encrypted UUID; plain text is refused (see PnsKeyTest).
		phone.setInstallationID(PnsSecurityUtil.encrypt(UUID.randomUUID().toString()));
		System.out.println("registered: " + key.registerDevice("user1", phone));
		key.push("user1", new UnsPush(args.length > 0 ? args[0] : "hello"));
		// Delivery is asynchronous. This polls for at most 100 × 100 ms = 10 s, then prints
		// whatever arrived.
		for (int i = 0; i < 100 && server.getDelivered("device-token-1").isEmpty(); i++) {
			Thread.sleep(100);
		}
		System.out.println("delivered to device-token-1: " + server.getDelivered("device-token-1"));
		server.stop();
		// exit ends the JVM even if client threads are still running.
		System.exit(0);
	}
}
