package com.zoho.accounts.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.adventnet.mfw.Starter;
import com.zoho.accounts.onpremise.AccountsService;
import com.zoho.accounts.onpremise.OnPremiseAccountsSetup;

/**
 * SendMail's command, run on its own as the README runs it, sends through the mail host of the on-premise settings (the
 * stand-in that .ci/setup/40-mail.sh starts).
 */
class SendMailTest {

	@Test
	void commandDeliversToTheConfiguredMailHost() throws Exception {
		System.setProperty("accounts.setup.class", OnPremiseAccountsSetup.class.getName());
		System.setProperty("server.home", new File(".").getCanonicalPath());
		Starter.main(new String[] { AccountsService.class.getName() });
		// Writes the on-premise settings into the database, which is where the child command finds
		// its mail host.
		AccountsService.updateDB("conf/onpremise_configurations.yml");
		String to = "sm" + System.nanoTime() + "@example.com";

		// The child JVM gets this JVM's class path and database URL, so it reads the settings just
		// stored; the MariaDB default applies only when persistence.db.url is unset.
		Process command = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Daccounts.setup.class=" + OnPremiseAccountsSetup.class.getName(), "-Dserver.home=.", "-Dconf.dir=conf",
				"-Dpersistence.db.url=" + System.getProperty("persistence.db.url", "jdbc:mariadb://127.0.0.1:3306/security"),
				SendMail.class.getName(), "admin@example.com", to, "Hello", "Hi there").inheritIO().start();
		// Exit status 0 is the command's only sign of success; the mailbox is read only after it
		// has ended.
		assertEquals(0, command.waitFor());

		// The recipient address is unique to this run, so this inbox holds only this run's mail.
		String inbox = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:3080/api/user/" + to + "/messages/INBOX")).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		assertTrue(inbox.contains("\"subject\":\"Hello\""), inbox);
	}
}
