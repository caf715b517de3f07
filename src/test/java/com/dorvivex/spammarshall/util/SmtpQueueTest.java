package com.dorvivex.spammarshall.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The outbound queue: messages are stored in OutboundMailQueue/, sent through the configured SMTP
 * server (GreenMail), kept and retried when the send fails, and dropped after the retry count.
 */
public class SmtpQueueTest {

	static GreenMail mail = new GreenMail(ServerSetupTest.SMTP);

	@BeforeClass
	public static void setUp() throws Exception {
		QueuePass.start();
	}

	@After
	public void stopServer() {
		mail.stop();
	}

	/** 8-bit ISO-8859-1 body, one char per byte as the program holds raw mail */
	private static final String BODY = "Gr\u00fc\u00dfe aus K\u00f6ln\r\n";

	private static String raw(String to, String subject) {
		return "From: sender@localhost\r\nTo: " + to + "\r\nSubject: " + subject
				+ "\r\nContent-Type: text/plain; charset=ISO-8859-1\r\nContent-Transfer-Encoding: 8bit\r\n\r\n" + BODY;
	}

	@Test
	public void queuedMessageReachesEachRecipientOrTheOneGivenWithIts8BitBodyUnchanged() throws Exception {
		mail.start();
		SmtpQueue queue = SmtpQueue.getInstance();
		queue.pushInQueue(raw("ann@localhost, bob@localhost", "Split"), null);
		queue.pushInQueue(raw("ann@localhost", "Redirected"), "carol@localhost");
		assertEquals("one file per recipient", 3, queue.getQueueLength());

		QueuePass.run();
		assertTrue(mail.waitForIncomingEmail(5000, 3));
		assertEquals(0, queue.getQueueLength());
		MimeMessage[] got = mail.getReceivedMessages();
		assertEquals(3, got.length);
		for (int i = 0; i < got.length; i++) {
			String to = got[i].getRecipients(Message.RecipientType.TO)[0].toString();
			assertEquals(got[i].getSubject().equals("Redirected"), to.equals("carol@localhost"));
			// GreenMail keeps no line end after the last line
			assertArrayEquals(BODY.trim().getBytes(StandardCharsets.ISO_8859_1), got[i].getRawInputStream().readAllBytes());
		}
	}

	@Test
	public void failedSendStaysQueuedAndIsRetriedAfterTheInterval() throws Exception {
		SpamMarshallConfig config = SpamMarshallConfig.getInstance();
		config.setSmtpRetryCount(60);
		config.setSmtpRetryInterval(30);
		SmtpQueue queue = SmtpQueue.getInstance();
		queue.pushInQueue(raw("dan@localhost", "Retried"), null);

		QueuePass.run();	// no SMTP server: the send fails
		assertEquals(1, queue.getQueueLength());
		mail.start();
		QueuePass.run();	// the retry interval has not passed yet
		assertEquals(1, queue.getQueueLength());
		assertEquals(0, mail.getReceivedMessages().length);

		config.setSmtpRetryInterval(0);
		QueuePass.run();
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		assertEquals("Retried", mail.getReceivedMessages()[0].getSubject());
		assertEquals(0, queue.getQueueLength());
	}

	@Test
	public void messageIsDroppedAfterTheRetryCount() throws Exception {
		SpamMarshallConfig config = SpamMarshallConfig.getInstance();
		config.setSmtpRetryCount(1);
		config.setSmtpRetryInterval(0);
		SmtpQueue queue = SmtpQueue.getInstance();
		queue.pushInQueue(raw("eve@localhost", "Dropped"), null);

		QueuePass.run();	// first attempt fails
		QueuePass.run();	// the one retry fails
		assertEquals(1, queue.getQueueLength());
		QueuePass.run();
		assertEquals(0, queue.getQueueLength());
	}
}
