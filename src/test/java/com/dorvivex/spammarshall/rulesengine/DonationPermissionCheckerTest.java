/*
 * Checks that DonationPermissionChecker reads acceptDonations.txt from a local vendor site through
 * the JVM-wide http proxy properties. The file is written as false, then as TRUE in upper case
 * with spaces, and runScheduledTask runs after each change. Once the server is stopped, a false
 * answer on disk must not reach the checker, which keeps the last value it read.
 */
package com.dorvivex.spammarshall.rulesengine;

import static org.junit.Assert.*;

import com.dorvivex.spammarshall.util.SpamMarshallConfig;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import standin.VendorWebStandIn;

/** The engine reads the donation permission from the vendor web stand-in, through the JVM's proxy settings. */
public class DonationPermissionCheckerTest {
	@Test
	public void readsTheDonationPermission() throws Exception {
		SpamMarshallConfig.CURRENT_PROG = 1;
		File answer = new File("vendor-site/updates/acceptDonations.txt");
		answer.getParentFile().mkdirs();
		Files.write(answer.toPath(), "false\n".getBytes());
		VendorWebStandIn web = new VendorWebStandIn(new File("vendor-site"), 0);
		// System properties are global to the JVM, so these proxy settings stay set for any later
		// test in the same run.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + web.getPort());
		DonationPermissionChecker checker = DonationPermissionChecker.getInstance();
		try {
			checker.runScheduledTask(false);
			assertFalse(checker.isDonationAccepted());
			// Spaces, upper case and a newline around true must still read as accepted.
			Files.write(answer.toPath(), " TRUE \n".getBytes());
			checker.runScheduledTask(false);
			assertTrue(checker.isDonationAccepted());
		} finally {
			web.stop();
		}
		// Written after stop, so this false could only be seen if the checker still reached the
		// server.
		Files.write(answer.toPath(), "false\n".getBytes());
		checker.runScheduledTask(false); // server gone: the last answer stays
		assertTrue(checker.isDonationAccepted());
	}
}
