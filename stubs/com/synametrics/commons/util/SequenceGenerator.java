/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project. Persistent named counters, kept as Java properties
 * (name=last number given) in config/sequence.dat under the working directory. The file is read
 * on first use; nextNumber writes it as well as save(), so counters whose callers never call
 * save() also go on after a restart instead of repeating numbers.
 */
package com.synametrics.commons.util;

import com.synametrics.commons.util.logging.LoggingFW;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class SequenceGenerator {
	private static final String FILE_NAME = "config/sequence.dat";
	private static SequenceGenerator instance = null;
	private Properties counters = new Properties();

	private SequenceGenerator() {
		try {
			FileInputStream in = new FileInputStream(FILE_NAME);
			try {
				counters.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			LoggingFW.log(10000, this, "No counters read from " + FILE_NAME + ": " + e);
		}
	}

	public static synchronized SequenceGenerator getInstance() {
		if (instance == null)
			instance = new SequenceGenerator();
		return instance;
	}

	/** The next number of the named counter, starting at 1. */
	public synchronized int nextNumber(String key) {
		int next = Integer.parseInt(counters.getProperty(key, "0")) + 1;
		counters.setProperty(key, "" + next);
		save();
		return next;
	}

	/** Writes all counters to the file. */
	public synchronized void save() {
		try {
			FileOutputStream out = new FileOutputStream(FILE_NAME);
			try {
				counters.store(out, "Named counters");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Cannot write " + FILE_NAME + ": " + e.getMessage());
		}
	}
}
