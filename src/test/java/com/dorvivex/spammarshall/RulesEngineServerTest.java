package com.dorvivex.spammarshall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvivex.spammarshall.util.PopFetcherHolder;
import com.dorvivex.spammarshall.util.SmtpQueue;
import com.dorvivex.spammarshall.util.SpamMarshallConfig;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The engine as started by main: its SMTP listener, relay and POP fetcher against GreenMail. No licence: mail passes unscored. */
public class RulesEngineServerTest {

	/**
	 * Non-ASCII letters make the body bytes differ between ISO-8859-1 and UTF-8, so a body altered
	 * in transit would show in the byte comparison.
	 */
	private static final String GREETING = "Gr\u00fc\u00dfe aus K\u00f6ln\r\n";

	private GreenMail greenMail;

	@BeforeClass
	public static void startEngine() {
		// Set before startEngine, so they are in place when the engine's configuration and mail
		// clients are first created; 3025 and 3110 are GreenMail's test ports for SMTP and POP3.
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", "3025");
		System.setProperty("mail.pop3.port", "3110");
		RulesEngineServer.startEngine();
	}

	@Before
	public void startGreenMail() {
		greenMail = new GreenMail(ServerSetup.createCopy(ServerSetupTest.SMTP_POP3, s -> s.createCopy("127.0.0.1")));
		greenMail.start();
	}

	@After
	public void stopGreenMail() {
		greenMail.stop();
	}

	@Test
	public void smtpMessageIsRelayedToTheTargetForItsEnvelopeRecipients() throws Exception {
		Properties props = new Properties();
		props.put("mail.smtp.host", "127.0.0.1");
		props.put("mail.smtp.port", "" + SpamMarshallConfig.getInstance().getProxySmtpPort());
		MimeMessage msg = new MimeMessage(Session.getInstance(props));
		msg.setFrom(new InternetAddress("sender@example.org"));
		msg.setRecipient(Message.RecipientType.TO, new InternetAddress("to@localhost"));
		msg.setSubject("Through the engine");
		msg.setText("Hello");
		// The header names only to@localhost, so hidden@localhost is reached through the envelope
		// alone, which the engine has to relay.
		Transport.send(msg, new Address[] {new InternetAddress("to@localhost"), new InternetAddress("hidden@localhost")});

		// Waits up to 10 s for two deliveries, one for each envelope recipient.
		assertTrue(greenMail.waitForIncomingEmail(10000, 2));
		assertEquals(1, inboxCount("to@localhost"));
		assertEquals(1, inboxCount("hidden@localhost"));
		assertEquals("Through the engine", greenMail.getReceivedMessages()[0].getSubject());
	}

	@Test
	public void popFetcherMovesNewMailToItsRecipientOnceWithIts8BitBodyUnchanged() throws Exception {
		// Creates the POP box with login fetch and password secret, which the fetcher below uses.
		GreenMailUser box = greenMail.setUser("fetch@localhost", "fetch", "secret");
		String[] charsets = {"ISO-8859-1", "UTF-8"};
		for (int i = 0; i < charsets.length; i++) {
			String headers = "From: sender@example.org\r\nTo: fetch@localhost\r\nSubject: " + charsets[i]
					+ "\r\nMIME-Version: 1.0\r\nContent-Type: text/plain; charset=" + charsets[i]
					+ "\r\nContent-Transfer-Encoding: 8bit\r\n\r\n";
			// The same text is encoded in each charset and delivered as raw bytes, with the
			// charset name as its subject.
			byte[] raw = (headers + GREETING).getBytes(charsets[i]);
			box.deliver(new MimeMessage((Session)null, new ByteArrayInputStream(raw)));
		}
		PopFetcherHolder fetcher = new PopFetcherHolder();
		fetcher.setPopFetchPopServer("127.0.0.1");
		fetcher.setPopFetchUser("fetch");
		fetcher.setPopFetchPwd("secret");
		fetcher.setPopFetchRecipient("alice@localhost");

		// The first fetch queues both messages for alice@localhost and empties the box; the second
		// finds nothing, so the queue length stays as it was.
		RulesEngineServer.fetchPopMail(fetcher);
		assertEquals(0, inboxCount("fetch@localhost"));
		int queued = SmtpQueue.getInstance().getQueueLength();
		RulesEngineServer.fetchPopMail(fetcher);
		assertEquals(queued, SmtpQueue.getInstance().getQueueLength());

		// The queue sends once a minute
		for (int i = 0; i < 90 && inboxCount("alice@localhost") < 2; i++) {
			Thread.sleep(1000);
		}
		assertEquals(2, inboxCount("alice@localhost"));
		MimeMessage[] got = greenMail.getReceivedMessages();
		for (int i = 0; i < got.length; i++) {	// GreenMail keeps no line end after the last line
			// Each message's subject is its charset, which is used to encode the expected body, so
			// both the ISO-8859-1 and the UTF-8 bytes must match exactly what was fetched.
			assertArrayEquals(got[i].getSubject(), GREETING.trim().getBytes(got[i].getSubject()),
					got[i].getRawInputStream().readAllBytes());
		}
	}

	@Test
	public void listenerRefusesOutOfOrderCommandsExtraSessionsAndMailItCannotRelay() throws Exception {
		// With the relay target stopped, a message that passes the rules gets 451.
		greenMail.stop();
		Socket client = new Socket("127.0.0.1", SpamMarshallConfig.getInstance().getProxySmtpPort());
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
		Writer out = new OutputStreamWriter(client.getOutputStream());
		assertEquals("220", in.readLine().substring(0, 3));

		// The first client holds the only slot, so the second connection reads 421 as its first
		// line. The limit goes back to 20 so later connections are accepted.
		SpamMarshallConfig.getInstance().setMaxConnections(1);
		Socket second = new Socket("127.0.0.1", SpamMarshallConfig.getInstance().getProxySmtpPort());
		assertEquals("421", new BufferedReader(new InputStreamReader(second.getInputStream())).readLine().substring(0, 3));
		second.close();
		SpamMarshallConfig.getInstance().setMaxConnections(20);

		// RCPT before MAIL, and then DATA before any RCPT, are both refused with 503.
		assertEquals("503", command(in, out, "RCPT TO:<to@localhost>"));
		assertEquals("250", command(in, out, "MAIL FROM:<sender@example.org>"));
		assertEquals("503", command(in, out, "DATA"));
		assertEquals("250", command(in, out, "RCPT TO:<to@localhost>"));
		assertEquals("354", command(in, out, "DATA"));
		// The target is down: a temporary error, so the client keeps the mail
		assertEquals("451", command(in, out, "Subject: Lost?\r\n\r\n..dotted line\r\n."));
		assertEquals("221", command(in, out, "QUIT"));
		client.close();
	}

	/**
	 * Sends one line with CRLF and returns the three-digit code of the next reply line.
	 */
	private String command(BufferedReader in, Writer out, String line) throws Exception {
		out.write(line + "\r\n");
		out.flush();
		return in.readLine().substring(0, 3);
	}

	private int inboxCount(String email) throws Exception {
		GreenMailUser user = greenMail.getUserManager().getUserByEmail(email);
		// An address GreenMail never saw has no user and counts as an empty inbox.
		return user == null ? 0 : greenMail.getManagers().getImapHostManager().getInbox(user).getMessageCount();
	}
}
