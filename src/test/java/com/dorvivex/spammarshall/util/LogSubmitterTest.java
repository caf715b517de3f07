package com.dorvivex.spammarshall.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.synametrics.commons.util.TGlob;

/**
 * Log submission: logs/*.log are zipped and mailed with the system details to the vendor's mail
 * host, which the code names; the JVM's hosts file maps that name to this machine (GreenMail).
 */
public class LogSubmitterTest {

	static {
		// The static block runs when the class loads, before any test looks up the host, because
		// the JDK reads jdk.net.hosts.file when it sets up name resolution.
		try {
			FileOutputStream hosts = new FileOutputStream("config/test-hosts");
			hosts.write("127.0.0.1 localhost mail.vendor.example\n".getBytes());
			hosts.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		System.setProperty("jdk.net.hosts.file", new File("config/test-hosts").getAbsolutePath());
	}

	@Test
	public void logsAreZippedAndMailedToSupport() throws Exception {
		// Confirms that the mapping took effect before the test relies on it.
		assertTrue(InetAddress.getByName("mail.vendor.example").isLoopbackAddress());
		// Sends JavaMail's SMTP connection to GreenMail's test port instead of the default port.
		System.setProperty("mail.smtp.port", "" + ServerSetupTest.SMTP.getPort());
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP);
		mail.start();
		try {
			TGlob.saveToFile(new File("logs/engine.log"), "a logged line");
			StringBuffer body = new StringBuffer("Please look at these logs").append(TGlob.LINE_SEP);
			assertTrue(new LogSubmitter().submitLog(body));
			assertTrue(mail.waitForIncomingEmail(5000, 1));
			MimeMessage sent = mail.getReceivedMessages()[0];
			assertEquals("support@vendor.example", sent.getRecipients(Message.RecipientType.TO)[0].toString());
			Multipart parts = (Multipart) sent.getContent();
			assertTrue(((String) parts.getBodyPart(0).getContent()).indexOf("java.version = ") >= 0);
			BodyPart attached = parts.getBodyPart(1);
			ZipInputStream zip = new ZipInputStream(attached.getInputStream());
			boolean found = false;
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				found |= e.getName().endsWith("engine.log");
			}
			assertTrue(found);
			// The temporary zip in config must be removed once the mail has been sent.
			assertFalse(new File("config/allLogs.zip_").exists());
		} finally {
			mail.stop();
		}
	}
}
