package com.dorvivex.spammarshall.util;

import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

/**
 * Test helper: runs one pass of the outbound queue now, instead of a minute later in the queue's
 * own thread (which makes its first pass at start and then sleeps).
 */
public class QueuePass {

	/**
	 * Runs as the engine with its SMTP server at GreenMail's test port on loopback, empties the
	 * queue folder, starts the queue and waits until its thread's first pass is over.
	 */
	public static void start() throws Exception {
		SpamMarshallConfig.CURRENT_PROG = SpamMarshallConfig.PROG_SPAM_MARSHALL;
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", "" + ServerSetupTest.SMTP.getPort());
		SpamMarshallConfig.getInstance().setSmtpHost("127.0.0.1");
		File[] files = new File(SmtpQueue.queueDirName).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
		SmtpQueue.getInstance();
		for (int i = 0; !queueThreadSleeps(); i++) {
			if (i > 200) {
				throw new IllegalStateException("the queue thread never went to sleep");
			}
			Thread.sleep(50);
		}
	}

	/** One pass of the queue; call start() first. */
	public static void run() throws Exception {
		Method pass = SmtpQueue.class.getDeclaredMethod("processQueue");
		pass.setAccessible(true);
		pass.invoke(SmtpQueue.getInstance());
	}

	private static boolean queueThreadSleeps() {
		Iterator all = Thread.getAllStackTraces().entrySet().iterator();
		while (all.hasNext()) {
			Map.Entry e = (Map.Entry) all.next();
			StackTraceElement[] stack = (StackTraceElement[]) e.getValue();
			for (int i = 0; i < stack.length; i++) {
				if (stack[i].getClassName().equals(SmtpQueue.class.getName() + "$1")) {
					return ((Thread) e.getKey()).getState() == Thread.State.TIMED_WAITING;
				}
			}
		}
		return false;
	}
}
