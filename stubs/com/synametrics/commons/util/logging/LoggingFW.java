/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project. One line per call on standard output:
 * "time LEVEL [category] text". Levels: 10000 DEBUG, 20000 INFO, 30000 WARN, 40000 ERROR,
 * 50000 FATAL; all are written. The category is the source when it is a String, else the
 * source's class name. perf(1/0, source, label) starts/stops a timer per thread and label; when
 * performance logging is on, the stop writes a PERF line, also sent as one UDP datagram to
 * host:port when remote performance logging is set.
 */
package com.synametrics.commons.util.logging;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class LoggingFW {
	private static final String[] LEVELS = { "DEBUG", "INFO", "WARN", "ERROR", "FATAL" };
	private static boolean perfEnabled = false;
	private static String perfHost = null;
	private static int perfPort = 0;
	private static final Hashtable timers = new Hashtable();

	private LoggingFW() {
	}

	public static void log(int level, Object source, String msg) {
		log(level, source, msg, null);
	}

	public static void log(int level, Object source, String msg, Throwable t) {
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date()) + " "
				+ LEVELS[level / 10000 - 1] + " [" + category(source) + "] " + msg;
		synchronized (System.out) {
			System.out.println(line);
			if (t != null)
				t.printStackTrace(System.out);
		}
	}

	/** startStop 1 = start the timer of label, 0 = stop it and report the elapsed time. */
	public static void perf(int startStop, Object source, String label) {
		if (!perfEnabled)
			return;
		String key = Thread.currentThread().getName() + "|" + label;
		if (startStop == 1) {
			timers.put(key, Long.valueOf(System.currentTimeMillis()));
			return;
		}
		Long start = (Long) timers.remove(key);
		if (start == null)
			return;
		String line = "PERF " + label + ": " + (System.currentTimeMillis() - start.longValue()) + " ms";
		log(20000, source, line);
		if (perfHost != null)
			sendRemote(source, line);
	}

	/** Debug lines are always written. */
	public static boolean isDebugEnabled(Object source) {
		return true;
	}

	public static void enablePerformanceLogging(boolean on) {
		perfEnabled = on;
	}

	public static void enableRemoteLoggingForPerformance(String host, int port) {
		perfHost = host;
		perfPort = port;
	}

	private static void sendRemote(Object source, String line) {
		try {
			DatagramSocket socket = new DatagramSocket();
			try {
				byte[] data = (category(source) + " " + line).getBytes("UTF-8");
				socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(perfHost), perfPort));
			} finally {
				socket.close();
			}
		} catch (Exception e) {
			System.out.println("Cannot send performance line to " + perfHost + ":" + perfPort + ": " + e);
		}
	}

	private static String category(Object source) {
		return source instanceof String ? (String) source : source.getClass().getName();
	}
}
