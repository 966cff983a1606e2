/*
 * Three end-to-end checks of mail sending. The first starts the services in this JVM, loads the
 * on-premise settings into the database, runs SendMail's main class in a child JVM, and then reads
 * the recipient's INBOX over HTTP. The second renders a template with two images, one from a file
 * path and one from a stored file, and expects both inline as Base64. The third points the SMTP
 * host at an address with no listener and expects sending to throw. Each recipient address
 * includes System.nanoTime(), so a rerun against the same mail host never matches an earlier
 * message.
 */
package com.zoho.accounts.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.mfw.Starter;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto.Account.AppAccount.Template;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.onpremise.IAMServletsWebAppTest;
import com.zoho.accounts.onpremise.AccountsService;
import com.zoho.accounts.onpremise.OnPremiseAccountsSetup;

/**
 * SendMail's command, run on its own as the README runs it, sends through the mail host of the on-premise settings (the
 * stand-in that .ci/setup/40-mail.sh starts).
 */
class SendMailTest {

	@Test
	void commandDeliversToTheConfiguredMailHost() throws Exception {
		// The properties are set before Starter.main so that the start sees them. The child JVM
		// shares none of this JVM's properties, so it gets the same values again as -D options.
		System.setProperty("accounts.setup.class", OnPremiseAccountsSetup.class.getName());
		System.setProperty("server.home", new File(".").getCanonicalPath());
		Starter.main(new String[] { AccountsService.class.getName() });
		// Loads conf/onpremise_configurations.yml into the database, so the child process finds
		// the same settings through its database connection.
		AccountsService.updateDB("conf/onpremise_configurations.yml");
		String to = "sm" + System.nanoTime() + "@example.com";

		// The child runs on this JVM's java binary and classpath. Its persistence.db.url falls
		// back to the local security database when this JVM has none, and inheritIO sends its
		// output to the test's console.
		Process command = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Daccounts.setup.class=" + OnPremiseAccountsSetup.class.getName(), "-Dserver.home=.", "-Dconf.dir=conf",
				"-Dpersistence.db.url=" + System.getProperty("persistence.db.url", "jdbc:mariadb://127.0.0.1:3306/security"),
				SendMail.class.getName(), "admin@example.com", to, "Hello", "Hi there").inheritIO().start();
		// waitFor blocks until the child ends, and exit code 0 is the only success signal read
		// from it.
		assertEquals(0, command.waitFor());

		// The recipient's INBOX comes from the mail host's HTTP API on port 3080. The raw body is
		// matched as text and is shown as the failure message.
		String inbox = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:3080/api/user/" + to + "/messages/INBOX")).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		assertTrue(inbox.contains("\"subject\":\"Hello\""), inbox);
	}

	@Test
	void aTemplatesImagesByPathAndByStoredIdGoInline() throws Exception {
		IAMServletsWebAppTest.start();
		File png = File.createTempFile("logo", ".png");
		// A 2x2 RGB image written as PNG gives real image bytes. The same bytes are also stored as
		// a file, so both inline images must encode to one Base64 string.
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		byte[] bytes = Files.readAllBytes(png.toPath());
		// The stored path repeats the parent's zaaid 7001, the template name imagemail and the
		// img_id banner, which the second <@image> tag names.
		AccountsSetup.getInstance().addDFile("template/7001/imagemail/banner", bytes);
		Template template = Template.newBuilder().setParent(Template.Parent.newBuilder().setZaid("7000").setZaaid("7001")).setTemplateName("imagemail").setSubject("Images")
				.setTemplateHtml("<img src=\"<@image cid=\"logo\" img_path=\"" + png.getPath() + "\"/>\"><img src=\"<@image cid=\"banner\" img_id=\"banner\"/>\">").build();
		SendMail mail = SendMail.getNewInstance(SendMail.MailType.IAM_ALERT, template, "img" + System.nanoTime() + "@example.com", new JSONObject());
		mail.sendInstantMail();
		JSONArray images = mail.getMailContent().getInlineImages();
		// A null image array counts as zero, so a missing list fails on the count rather than in
		// the loop.
		assertEquals(2, images == null ? 0 : images.length());
		for (Object image : images) {
			assertEquals(Base64.getEncoder().encodeToString(bytes), ((InlineImage) image).getContent());
		}
	}

	@Test
	void aMailTheHostDoesNotTakeIsReportedToTheCaller() throws Exception {
		IAMServletsWebAppTest.start();
		// a mail host that is down: nothing listens on this address
		String host = AccountsConfiguration.MAIL_SMTP_HOST.getConfigName();
		System.setProperty(host, "127.0.0.2");
		// Re-reads the SMTP settings so the changed host is used. The finally block clears the
		// property and re-reads again, so later tests get the configured host back.
		SendSMTPMail.reInitSMTPProperties();
		try {
			SendMail mail = new SendMail(SendMail.MailType.IAM_ALERT, new MailContent("admin@example.com", "down" + System.nanoTime() + "@example.com", "Down", "<p>Hi</p>", "Hi", null, "UTF-8"));
			// The unreachable host must reach the caller as IllegalStateException from send.
			assertThrows(IllegalStateException.class, () -> SendSMTPMail.send(mail));
		} finally {
			System.clearProperty(host);
			SendSMTPMail.reInitSMTPProperties();
		}
	}
}
