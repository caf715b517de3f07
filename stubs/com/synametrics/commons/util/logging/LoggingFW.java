/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project. One line per call on standard output:
 * "time LEVEL [category] text". Levels: 10000 DEBUG, 20000 INFO, 30000 WARN, 40000 ERROR,
 * 50000 FATAL. Lines below the level in the system property LoggingLevel (default 10000) are
 * dropped. The category is the source when it is a String, else the source's class name.
 * perf(1/0, source, label) starts/stops a timer per thread and label; when performance logging
 * is on, the stop writes a PERF line, also sent as one UDP datagram to host:port when remote
 * performance logging is set.
 */
package com.synametrics.commons.util.logging;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class LoggingFW {
	private static int threshold = Integer.getInteger("LoggingLevel", 10000).intValue();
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
		if (level < threshold)
			return;
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date()) + " "
				+ levelName(level) + " [" + category(source) + "] " + msg;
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

	public static boolean isDebugEnabled(Object source) {
		return threshold <= 10000;
	}

	public static void enablePerformanceLogging(boolean on) {
		perfEnabled = on;
	}

	public static void enableRemoteLoggingForPerformance(String host, int port) {
		perfHost = host == null || host.trim().length() == 0 ? null : host.trim();
		perfPort = port;
	}

	private static void sendRemote(Object source, String line) {
		DatagramSocket socket = null;
		try {
			byte[] data = (category(source) + " " + line).getBytes("UTF-8");
			socket = new DatagramSocket();
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(perfHost), perfPort));
		} catch (Exception e) {
			System.out.println("Cannot send performance line to " + perfHost + ":" + perfPort + ": " + e);
		} finally {
			if (socket != null)
				socket.close();
		}
	}

	private static String category(Object source) {
		if (source == null)
			return "";
		return source instanceof String ? (String) source : source.getClass().getName();
	}

	private static String levelName(int level) {
		if (level >= 50000)
			return "FATAL";
		if (level >= 40000)
			return "ERROR";
		if (level >= 30000)
			return "WARN";
		if (level >= 20000)
			return "INFO";
		return "DEBUG";
	}
}
