package com.dorvivex.spammarshall.util;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

/**
 * Test helper: runs one pass of the outbound queue now, instead of a minute later in the queue's
 * own thread (which makes its first pass at start and then sleeps).
 */
public class QueuePass {

	/** Empties the queue folder, starts the queue and waits until its thread's first pass is over. */
	public static void start() throws Exception {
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
