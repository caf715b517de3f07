package com.dorvivex.spammarshall.util;

import com.synametrics.commons.util.logging.LoggingFW;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Drains one output stream of a child process on its own thread, printing every line with a
 * prefix to System.out, which EngineStarter sends to logs/starterOut.log.
 */
public class StreamGobbler extends Thread {

	private InputStream is;
	private String prefix;

	public StreamGobbler(InputStream is, String prefix) {
		this.is = is;
		this.prefix = prefix;
	}

	public void run() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = reader.readLine()) != null) {
				System.out.println(prefix + line);
				// The starter's output is buffered and the starter ends with System.exit, so each
				// line is flushed to the file as it comes.
				System.out.flush();
			}
		} catch (IOException ex) {
			LoggingFW.log(30000, this, ex.getMessage());
		}
	}
}
