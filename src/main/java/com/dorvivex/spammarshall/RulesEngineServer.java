/*
 * Runs the spam engine as a process: startEngine prepares the configuration, queue, archive and
 * profile 1, registers a shutdown hook, then starts this thread as the SMTP listener and, when
 * enabled, a thread that polls the configured POP mailboxes. Each accepted connection gets its own
 * SmtpSession thread, capped by a static session counter, and the text it receives after DATA goes
 * to processMessage. Both paths meet in checkMessage, which picks a rules profile and scores the
 * message. Mail that passes is rebuilt by messageToSend with any modified body and subject. SMTP
 * mail is then relayed straight to the target server, and POP mail is pushed on the SmtpQueue.
 */
package com.dorvivex.spammarshall;

import com.dorvivex.spammarshall.connector.ProfileSelector;
import com.dorvivex.spammarshall.rulesengine.EmailCheckResult;
import com.dorvivex.spammarshall.rulesengine.EmailMsgHolder;
import com.dorvivex.spammarshall.rulesengine.REProfileManager;
import com.dorvivex.spammarshall.rulesengine.RulesProfile;
import com.dorvivex.spammarshall.rulesengine.reports.ReportCollectorManager;
import com.dorvivex.spammarshall.util.ArchiveManager;
import com.dorvivex.spammarshall.util.EngineStarter;
import com.dorvivex.spammarshall.util.PopFetcherHolder;
import com.dorvivex.spammarshall.util.ScheduledTaskManager;
import com.dorvivex.spammarshall.util.SmtpQueue;
import com.dorvivex.spammarshall.util.SpamMarshallConfig;
import com.dorvivex.spammarshall.util.SynametricsMail;
import com.synametrics.commons.util.logging.LoggingFW;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * The Rules Engine server, started by EngineStarter. It listens for SMTP on proxyPort, checks each
 * message with its rules profile and relays what passes to targetSmtpHost:targetSmtpPort. POP
 * fetchers bring in the mail of POP3 mailboxes the same way.
 */
public class RulesEngineServer extends Thread {

	private static final String CLASS_NAME = "com.dorvivex.spammarshall.RulesEngineServer";

	/**
	 * Open SMTP sessions across all listener threads; changed only inside the synchronized
	 * openSession and closeSession.
	 */
	private static int sessionCount = 0;
	private ServerSocket serverSocket;

	public RulesEngineServer() throws IOException {
		SpamMarshallConfig config = SpamMarshallConfig.getInstance();
		String bindIP = config.getSmtpBindIP();
		InetAddress bindAddress = null;
		if (bindIP != null && bindIP.trim().length() > 0) {
			bindAddress = InetAddress.getByName(bindIP.trim());
		}
		// The backlog holds up to 50 pending connections. When no bind IP is configured, or it is
		// blank, bindAddress stays null and the socket listens on every local address. A port
		// already in use throws here, which startEngine turns into an exit.
		serverSocket = new ServerSocket(config.getProxySmtpPort(), 50, bindAddress);
		LoggingFW.log(20000, this, "SMTP listener started on port " + config.getProxySmtpPort());
	}

	public static void main(String[] args) {
		// The starter reads this process's output only for a few seconds, so the engine writes its
		// own into logs/.
		try {
			// Both streams append to existing files and flush on every println; if either file
			// cannot be opened, the message below goes to whichever stream is current at that
			// point.
			System.setOut(new PrintStream(new FileOutputStream("logs/engineOut.log", true), true));
			System.setErr(new PrintStream(new FileOutputStream("logs/engineErr.log", true), true));
		} catch (IOException ex) {
			System.out.println("Could not set the output file");
		}
		startEngine();
	}

	/**
	 * Creates the engine's parts and starts the SMTP listener and the POP fetchers.
	 */
	static void startEngine() {
		// Assigned first, before the configuration instance and the other singletons below are
		// created.
		SpamMarshallConfig.CURRENT_PROG = SpamMarshallConfig.PROG_SPAM_MARSHALL;
		SpamMarshallConfig config = SpamMarshallConfig.getInstance();
		// Only creates the queue singleton, so it exists before the first POP message is pushed;
		// the returned instance is not kept.
		SmtpQueue.getInstance();
		ArchiveManager.beginWork();
		// Builds profile 1, the profile used when multiDomain is off, before the listener accepts
		// any connection; the returned profile is not kept here.
		REProfileManager.getInstance().getProfile(1);

		// Registered before the listener starts, so the hook also runs when System.exit is called
		// below after a failed bind. It flags the shutdown, runs every scheduled task at once,
		// then saves the report collectors. Only when a restart was requested does it start a new
		// engine starter.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				EngineStarter.shutdownInProgress = true;
				LoggingFW.log(20000, CLASS_NAME, "Rules engine is shutting down");
				ScheduledTaskManager.getInstance().runAllNow(true);
				ReportCollectorManager.getInstance().saveAllCollectors();
				if (EngineStarter.restarting) {
					EngineStarter.spawnEngineStarter();
				}
			}
		});

		try {
			new RulesEngineServer().start();
		} catch (IOException ex) {
			LoggingFW.log(50000, CLASS_NAME, "Could not listen on port " + config.getProxySmtpPort()
					+ ". Server will now exit. " + ex.getMessage());
			System.exit(0);
		}

		// Checked once at start, so turning POP fetching on later has no effect until the engine
		// restarts; the polling thread then loops for the life of the process.
		if (config.isPopFetchEnabled()) {
			Runnable task = new Runnable() {
				public void run() {
					while (true) {
						// The list and its size are read from the configuration anew for every
						// index, and fetchPopMail catches its own errors, so one failing mailbox
						// does not stop the others.
						for (int i = 0; i < SpamMarshallConfig.getInstance().getPopFetchList().size(); i++) {
							fetchPopMail((PopFetcherHolder)SpamMarshallConfig.getInstance().getPopFetchList().get(i));
						}
						try {
							// The interval is in minutes: 5 gives 5 * 60 = 300, times 1000L,
							// 300000 ms. An interrupt only cuts the wait short.
							Thread.sleep(SpamMarshallConfig.getInstance().getPopFetchInterval() * 60 * 1000L);
						} catch (InterruptedException ex) {
						}
					}
				}
			};
			new Thread(task).start();
		}
	}

	/**
	 * Picks the profile of the message and runs its rules. Returns true when the profile
	 * quarantined the message.
	 */
	static boolean checkMessage(EmailMsgHolder holder, EmailCheckResult result) {
		// Profile 1 unless multiDomain is on, in which case ProfileSelector chooses an id from the
		// holder's contents.
		int profileId = 1;
		if (SpamMarshallConfig.getInstance().isMultiDomain()) {
			profileId = ProfileSelector.getInstance().getProfile(holder);
		}
		// The two timestamps around the lookup go into the result's timing array, which
		// getPerfString reports in the log line below.
		result.getPerfTime()[EmailCheckResult.PI_PRE_PROFILE_CREATION] = System.currentTimeMillis();
		RulesProfile profile = REProfileManager.getInstance().getProfile(profileId);
		result.getPerfTime()[EmailCheckResult.PI_POST_PROFILE_CREATION] = System.currentTimeMillis();

		// After isSpam, result is read for the final score here and, by messageToSend, for the
		// modified body and subject.
		boolean quarantined = profile.isSpam(holder, result);
		LoggingFW.log(20000, CLASS_NAME, "Profile " + profileId + ", score " + result.getFinalScore()
				+ (quarantined ? ", quarantined. " : ", passed. ") + result.getPerfString());
		return quarantined;
	}

	/**
	 * Fetches the new mail of one POP fetcher, checks it and queues what passes to the
	 * fetcher's recipient. Every fetched message is deleted from the mailbox.
	 */
	static void fetchPopMail(PopFetcherHolder fetcher) {
		// One mail client per call, connected and closed within this method, given the POP login,
		// the configured SMTP host and the fetcher's recipient.
		SynametricsMail smail = new SynametricsMail("pop3", fetcher.getPopFetchPopServer(), fetcher.getPopFetchUser(),
				fetcher.getPopFetchPwd(), SpamMarshallConfig.getInstance().getSmtpHost(), "", fetcher.getPopFetchRecipient(),
				"", "PopFetch_" + fetcher.getPopFetchUser() + "_" + fetcher.getPopFetchPopServer(), false);
		try {
			smail.connect();
			// The fetcher's count is passed in, and the returned total bounds the index loop
			// below.
			int totalEmails = smail.fetchNewEmails(fetcher.getPopFetchCount());
			for (int i = 0; i < totalEmails; i++) {
				long start = System.currentTimeMillis();
				String rawEmail = smail.getRawEmail(i);
				String from = smail.getMessageFrom(i);
				// Whatever the message's own headers say, the fetcher's single recipient is the
				// envelope recipient used both for profile choice and for delivery.
				ArrayList recipients = new ArrayList(1);
				recipients.add(fetcher.getPopFetchRecipient());

				EmailMsgHolder holder = new EmailMsgHolder();
				holder.setRawEmail(rawEmail);
				// A message with no readable sender gets an empty string rather than null.
				holder.setSenderEmail(from == null ? "" : from);
				holder.setRecipients(recipients);
				holder.setSaveMetrics(true);
				EmailCheckResult result = new EmailCheckResult();
				// PI_FETCH here holds the milliseconds spent reading the message and its sender
				// from the mailbox.
				result.getPerfTime()[EmailCheckResult.PI_FETCH] = System.currentTimeMillis() - start;
				// Only mail that passes is queued, as RFC 822 text with the rule changes applied;
				// quarantined mail goes no further.
				if (!checkMessage(holder, result)) {
					SmtpQueue.getInstance().pushInQueue(SynametricsMail.getRfc822String(messageToSend(rawEmail, result)),
							fetcher.getPopFetchRecipient());
				}
				// The delete comes after queueing and happens for passed and quarantined mail
				// alike, so a second fetch does not see the message again. An exception anywhere
				// in this loop ends this fetcher's pass and is logged below.
				smail.deleteMsg(i);
			}
			smail.close();
		} catch (Exception ex) {
			LoggingFW.log(40000, CLASS_NAME, "POP fetch from " + fetcher.getPopFetchPopServer() + " failed. " + ex.getMessage());
		}
	}

	/**
	 * The message as it leaves the engine, with the body and the subject that the rules modified.
	 */
	static MimeMessage messageToSend(String rawEmail, EmailCheckResult result) throws Exception {
		// A non-empty modified body is parsed as the whole message text, so it has to carry the
		// headers as well.
		if (result.getModifiedBody().length() > 0) {
			rawEmail = result.getModifiedBody().toString();
		}
		// The SMTP session decodes client bytes as ISO-8859-1, one char per byte, so encoding back
		// with ISO-8859-1 restores the exact 8-bit bytes. For example, a UTF-8 letter sent as two
		// bytes arrives as two chars and leaves as the same two bytes.
		MimeMessage msg = new MimeMessage((Session)null, new ByteArrayInputStream(rawEmail.getBytes("ISO-8859-1")));
		// Set after parsing, so it overrides the Subject header of whichever text was parsed.
		if (result.getModifiedSubject().length() > 0) {
			msg.setSubject(result.getModifiedSubject().toString());
		}
		return msg;
	}

	/**
	 * Checks a message received by SMTP and relays it unless it was quarantined.
	 * @return the SMTP answer to the DATA command
	 */
	static String processMessage(String rawEmail, String sender, ArrayList recipients, String senderIP, long fetchTime) {
		SpamMarshallConfig config = SpamMarshallConfig.getInstance();
		try {
			EmailMsgHolder holder = new EmailMsgHolder();
			holder.setRawEmail(rawEmail);
			holder.setSenderIP(senderIP);
			holder.setSenderEmail(sender);
			holder.setRecipients(recipients);
			holder.setSaveMetrics(true);
			EmailCheckResult result = new EmailCheckResult();
			result.getPerfTime()[EmailCheckResult.PI_FETCH] = fetchTime;
			if (checkMessage(holder, result)) {
				// With the option off, a quarantined message is answered 250 and the client treats
				// it as delivered; with it on, 550 is a permanent refusal.
				return config.isSendSMTPErrorWhenQuarantined() ? "550 Message rejected as spam" : "250 OK";
			}

			Properties props = new Properties();
			props.put("mail.smtp.host", config.getTargetSmtpHost());
			props.put("mail.smtp.port", "" + config.getTargetSmtpPort());
			// An empty sender comes from MAIL FROM:<>. In that case no mail.smtp.from is set and
			// JavaMail uses its own default envelope sender.
			if (sender.length() > 0) {
				props.put("mail.smtp.from", sender);
			}
			// The envelope recipients from RCPT are used rather than the message headers, so
			// recipients absent from To still get a copy. A malformed address throws and ends in a
			// 451.
			Address[] sendTo = new Address[recipients.size()];
			for (int i = 0; i < sendTo.length; i++) {
				sendTo[i] = new InternetAddress((String)recipients.get(i));
			}
			// A fresh session and connection serve each message. The finally closes the connection
			// even when sending fails, and the exception then reaches the catch below.
			Transport transport = Session.getInstance(props).getTransport("smtp");
			transport.connect();
			try {
				transport.sendMessage(messageToSend(rawEmail, result), sendTo);
			} finally {
				transport.close();
			}
			return "250 OK";
		} catch (Exception ex) {
			LoggingFW.log(40000, CLASS_NAME, "Could not relay the message to " + config.getTargetSmtpHost() + ":"
					+ config.getTargetSmtpPort() + ". " + ex.getMessage());
			// Any exception, whether from checking, parsing, connecting or sending, gives a 4xx
			// temporary error, so the client keeps the message and retries.
			return "451 Could not relay the message. Try again later";
		}
	}

	public void run() {
		while (true) {
			try {
				// Each accepted socket is handed to its own thread at once, so the loop goes
				// straight back to accept. The session limit is enforced in that thread, not here,
				// and an accept error is logged before the loop goes on.
				new SmtpSession(serverSocket.accept()).start();
			} catch (IOException ex) {
				LoggingFW.log(40000, this, ex.getMessage());
			}
		}
	}

	/**
	 * Reserves a slot: with maxConnections 20 and 20 sessions open it returns false and the count
	 * stays at 20. It is synchronized with closeSession, so the check and the increment happen as
	 * one step.
	 */
	private static synchronized boolean openSession() {
		if (sessionCount >= SpamMarshallConfig.getInstance().getMaxConnections()) {
			return false;
		}
		sessionCount++;
		return true;
	}

	private static synchronized void closeSession() {
		sessionCount--;
	}

	/**
	 * One SMTP conversation: HELO/EHLO, MAIL, RCPT, DATA, RSET, NOOP and QUIT.
	 */
	static class SmtpSession extends Thread {
		private Socket client;
		private BufferedReader in;
		private Writer out;

		SmtpSession(Socket client) {
			this.client = client;
		}

		public void run() {
			try {
				// A client silent for five minutes makes readLine throw SocketTimeoutException, an
				// IOException, which is logged before the socket is closed.
				client.setSoTimeout(5 * 60 * 1000);
				in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
				// ISO-8859-1 maps each byte to one char and back, so 8-bit message bytes pass
				// through DATA unchanged.
				out = new OutputStreamWriter(client.getOutputStream(), "ISO-8859-1");
				// The limit is checked after the streams exist so the refusal can be sent. A
				// refused session took no slot, so closeSession must not run for it, which is why
				// closeSession sits in the inner try.
				if (!openSession()) {
					reply("421 Too many connections. Try again later");
					return;
				}
				try {
					converse();
				} finally {
					// Frees the slot whether converse returns at QUIT, ends at end of stream, or
					// throws.
					closeSession();
				}
			} catch (IOException ex) {
				LoggingFW.log(30000, this, ex.getMessage());
			} finally {
				try {
					// Closed on every exit path, including the 421 refusal.
					client.close();
				} catch (IOException ex) {
				}
			}
		}

		private void converse() throws IOException {
			String signature = SpamMarshallConfig.getInstance().getSmtpSignature();
			// A blank or missing signature falls back to a plain ESMTP banner.
			reply("220 " + (signature == null || signature.trim().length() == 0 ? "ESMTP ready" : signature));

			// A null sender means no MAIL FROM yet in this transaction, while an empty string is
			// the null sender of MAIL FROM:<>.
			String sender = null;
			ArrayList recipients = new ArrayList();
			String line;
			while ((line = in.readLine()) != null) {
				// Only the first four characters, upper-cased, pick the command: "mail FROM:<a@b>"
				// gives MAIL, and "quit" is not longer than four characters, so it is taken whole.
				String command = (line.length() > 4 ? line.substring(0, 4) : line).toUpperCase();
				if (command.equals("HELO") || command.equals("EHLO")) {
					sender = null;
					recipients = new ArrayList();
					// A line of exactly "HELO" gives substring(4) = "", so the reply is "250 Hello
					// ". Greeting again starts a new transaction.
					reply("250 Hello " + line.substring(4).trim());
				} else if (command.equals("MAIL")) {
					sender = extractAddress(line);
					// A new MAIL drops the recipients of any unfinished transaction.
					recipients = new ArrayList();
					reply("250 OK");
				} else if (command.equals("RCPT")) {
					String recipient = extractAddress(line);
					// Checked before the address, so RCPT without MAIL gets 503 even when the
					// address is empty.
					if (sender == null) {
						reply("503 MAIL first");
					} else if (recipient.length() == 0) {
						reply("501 Recipient address missing");
					} else {
						recipients.add(recipient);
						reply("250 OK");
					}
				} else if (command.equals("DATA")) {
					// Also catches DATA before MAIL, since recipients are only ever added after
					// MAIL.
					if (recipients.size() == 0) {
						reply("503 RCPT first");
						continue;
					}
					reply("354 End data with <CR><LF>.<CR><LF>");
					// Timing starts after the 354, so fetchTime covers only the receipt of the
					// data lines.
					long start = System.currentTimeMillis();
					StringBuffer data = new StringBuffer(4096);
					// Only a line that is exactly "." ends the data, and readLine strips line
					// ends, so each stored line gets CRLF appended. A null line means the peer
					// closed mid-message, and the exception drops the partial data.
					while (!".".equals(line = in.readLine())) {
						if (line == null) {
							throw new IOException("Connection closed during DATA");
						}
						// A leading dot of a data line is doubled by the client
						data.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
					}
					// The reply is sent only after checking and relaying finish, so the client
					// waits for the final 250, 550 or 451.
					reply(processMessage(data.toString(), sender, recipients, client.getInetAddress().getHostAddress(),
							System.currentTimeMillis() - start));
					// Cleared after every DATA, whether the message passed or not, so the next
					// transaction on this connection must start with MAIL.
					sender = null;
					recipients = new ArrayList();
				} else if (command.equals("RSET")) {
					sender = null;
					recipients = new ArrayList();
					reply("250 OK");
				} else if (command.equals("NOOP")) {
					reply("250 OK");
				} else if (command.equals("QUIT")) {
					reply("221 Bye");
					return;
				} else {
					// Anything else, including an empty line, gets 500 and the session continues.
					reply("500 Command not recognized");
				}
			}
		}

		/**
		 * The address of "MAIL FROM:&lt;a@b&gt; SIZE=10" or "RCPT TO:a@b"; "" for "&lt;&gt;".
		 */
		private String extractAddress(String line) {
			// A line with no colon, such as "RCPT" alone, yields an empty address, which RCPT
			// rejects with 501.
			if (line.indexOf(':') < 0) {
				return "";
			}
			String address = line.substring(line.indexOf(':') + 1).trim();
			int start = address.indexOf('<');
			int end = address.indexOf('>');
			// For "<a@b> SIZE=10", start 0 and end 4 give "a@b"; for "<>", start 0 and end 1 give
			// "".
			if (start >= 0 && end > start) {
				return address.substring(start + 1, end).trim();
			}
			// Without brackets, anything after the first space is a parameter: "a@b SIZE=10" gives
			// "a@b".
			return address.indexOf(' ') > 0 ? address.substring(0, address.indexOf(' ')) : address;
		}

		private void reply(String answer) throws IOException {
			out.write(answer + "\r\n");
			// Flushed each time because the client waits for every answer before it sends its next
			// command.
			out.flush();
		}
	}
}
