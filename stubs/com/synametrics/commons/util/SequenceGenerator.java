/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project. Persistent named counters, kept as Java properties
 * (name=last number given) in config/sequence.dat under the working directory. The file is read
 * on first use; nextNumber writes it as well as save(), so counters whose callers never call
 * save() also go on after a restart instead of repeating numbers.
 */
package com.synametrics.commons.util;

import com.synametrics.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class SequenceGenerator {
	private static final String FILE_NAME = "config/sequence.dat";
	private static SequenceGenerator instance = null;
	private Properties counters = new Properties();

	private SequenceGenerator() {
		File file = new File(FILE_NAME);
		if (file.exists()) {
			try {
				FileInputStream in = new FileInputStream(file);
				try {
					counters.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				LoggingFW.log(30000, this, "Cannot read " + FILE_NAME + ": " + e.getMessage());
			}
		}
	}

	public static synchronized SequenceGenerator getInstance() {
		if (instance == null)
			instance = new SequenceGenerator();
		return instance;
	}

	/** The next number of the named counter, starting at 1. */
	public synchronized int nextNumber(String key) {
		int next = 1;
		try {
			next = Integer.parseInt(counters.getProperty(key, "0").trim()) + 1;
		} catch (NumberFormatException e) {
			LoggingFW.log(30000, this, "Counter " + key + " in " + FILE_NAME + " is not a number; restarting it");
		}
		counters.setProperty(key, "" + next);
		save();
		return next;
	}

	/** Writes all counters to the file. */
	public synchronized void save() {
		try {
			File file = new File(FILE_NAME);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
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
