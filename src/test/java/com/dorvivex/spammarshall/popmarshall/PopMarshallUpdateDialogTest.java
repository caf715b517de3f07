/*
 * Exercises the PopMarshall update dialog and the frame's update check against a local HTTP server
 * that serves a vendor site folder and acts as the web proxy. The first test writes a config file
 * and loads it through PopMarshallAdapter.readProfile. It then ticks auto-update and reloads the
 * file to confirm the saved proxy fields survived. The other two tests build a site with
 * updateSite, point the frame's proxy at the server and then check patches/PopMarshall.jar and the
 * jar requests. All tests share the PopMarshallFrame singleton and the config and patches folders,
 * so each restores or deletes the files it touched in finally.
 */
package com.dorvivex.spammarshall.popmarshall;

import static org.junit.Assert.*;

import com.dorvivex.spammarshall.util.PopMarshallAdapter;
import com.dorvivex.spammarshall.util.SpamMarshallConfig;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.AbstractButton;

import org.junit.Test;

import standin.VendorWebStandIn;

/** Tools > Check for Updates and the check at start (run under xvfb-run). */
public class PopMarshallUpdateDialogTest {
	@Test
	public void tickingAutoUpdateKeepsTheSavedProxy() throws Exception {
		File cfg = new File("config/PopMarshallConfig.xml");
		// Keeps the existing config bytes, or null when there is none, so finally can put the file
		// back or delete it.
		byte[] before = cfg.exists() ? Files.readAllBytes(cfg.toPath()) : null;
		try {
			// A profile with a full proxy, web proxy on and auto-update off, so the dialog's
			// starting state can be checked before ticking.
			Files.write(cfg.toPath(), ("<PopMarshallProfile><rulesProfileId>100</rulesProfileId><proxyHost>127.0.0.1</proxyHost>"
				+ "<proxyPort>3128</proxyPort><proxyUser>puser</proxyUser><proxyPwd>ppwd</proxyPwd><autoUpdate>false</autoUpdate>"
				+ "<webProxyEnabled>true</webProxyEnabled><popProfiles/></PopMarshallProfile>").getBytes());
			PopMarshallFrame frame = PopMarshallFrame.getInstance();
			assertTrue(new PopMarshallAdapter().readProfile(frame));
			PopMarshallUpdateDialog dlg = new PopMarshallUpdateDialog(frame, "Update Wizard", false);
			assertTrue(dlg.pnlUpdate.isProxyEnabled());
			assertFalse(dlg.pnlUpdate.isAutoUpdateEnabled());

			dlg.autoUpdateStateChanged(true); // what ticking "Automatically check" does
			// Blanks the proxy fields in memory so the reread below proves the values came back
			// from the saved file rather than staying in the frame.
			frame.setProxyHost("");
			frame.setProxyPort(0);
			frame.setProxyUser("");
			assertTrue(new PopMarshallAdapter().readProfile(frame));
			assertTrue(frame.isAutoUpdate());
			assertTrue(frame.isWebProxyEnabled());
			// Host, port, user and password joined as host:port user password; matching them shows
			// the auto-update save kept every proxy field.
			assertEquals("127.0.0.1:3128 puser ppwd", frame.getProxyHost() + ":" + frame.getProxyPort() + " " + frame.getProxyUser() + " " + frame.getProxyPwd());
			dlg.dispose();
		} finally {
			if (before != null) Files.write(cfg.toPath(), before); else cfg.delete();
		}
	}

	@Test
	public void checkAtStartDownloadsAnUpdateWhenAutoUpdateIsOn() throws Exception {
		SpamMarshallConfig.CURRENT_PROG = 2;
		File site = updateSite("vendor-site-start");	// its own: no Profile_99.xml or words.zip to fetch
		File jar = new File("patches/PopMarshall.jar");
		File words = new File("config/words.dic");	// present, so no "required file" message box
		boolean hadWords = words.exists();
		if (!hadWords) Files.write(words.toPath(), "spam\n".getBytes());
		// Removes any earlier download so a leftover jar cannot satisfy the length check below.
		jar.delete();
		VendorWebStandIn web = new VendorWebStandIn(site, 0);
		try {
			PopMarshallFrame frame = PopMarshallFrame.getInstance();
			// The local server answers as the HTTP proxy, so the update requests reach the site
			// folder.
			frame.setProxyHost("127.0.0.1");
			frame.setProxyPort(web.getPort());
			frame.setProxyUser("");
			frame.setProxyPwd("");
			frame.setAutoUpdate(true);
			Method atStart = PopMarshallFrame.class.getDeclaredMethod("checkForUpdatesAtStartup");	// what init() runs after the licence check
			// The startup check is private, so reflection opens it to call it directly.
			atStart.setAccessible(true);
			atStart.invoke(frame);
			// Polls up to 100 times at 100 ms, about ten seconds, until the jar holds at least 13
			// bytes, the length of "the newer jar"; polling lets the download finish after invoke
			// returns.
			for (int i = 0; i < 100 && jar.length() < 13; i++) Thread.sleep(100);
			assertEquals("found and downloaded without asking", "the newer jar", new String(Files.readAllBytes(jar.toPath())));
		} finally {
			web.stop();
			jar.delete();
			if (!hadWords) words.delete();
		}
	}

	@Test
	public void twoQuickClicksOnCheckAskAndDownloadOnce() throws Exception {
		SpamMarshallConfig.CURRENT_PROG = 2;
		File site = updateSite("vendor-site-twice");
		File jar = new File("patches/PopMarshall.jar");
		File words = new File("config/words.dic");
		boolean hadWords = words.exists();
		if (!hadWords) Files.write(words.toPath(), "spam\n".getBytes());
		// The subclass records the URI of each jar request before delegating, so every jar request
		// is counted.
		final Vector jarGets = new Vector();
		VendorWebStandIn web = new VendorWebStandIn(site, 0) {
			public void handle(HttpExchange ex) throws IOException {
				if (ex.getRequestURI().getPath().endsWith("/PopMarshall.jar")) jarGets.add(ex.getRequestURI());
				super.handle(ex);
			}
		};
		PopMarshallFrame frame = PopMarshallFrame.getInstance();
		try {
			frame.setWebProxyEnabled(true);
			frame.setProxyHost("127.0.0.1");
			frame.setProxyPort(web.getPort());
			frame.setProxyUser("");
			frame.setProxyPwd("");
			PopMarshallUpdateDialog dlg = new PopMarshallUpdateDialog(frame, "Update Wizard", false);
			final AbstractButton check = PopMarshallFrameTest.button(dlg.pnlUpdate, "Check for updates");
			// Two clicks in a row from one task; the assertion below expects only one jar download
			// from both.
			PopMarshallFrameTest.onEdt(new Runnable() {
				public void run() {
					check.doClick();
					check.doClick();
				}
			});
			Vector shownBefore = new Vector();
			for (int i = 0; i < 60; i++) {	// Yes to every "update now?" question
				// Feeding each call's returned Vector into the next carries the seen boxes across
				// the 60 passes, about six seconds in all.
				shownBefore = PopMarshallFrameTest.answerBoxes(shownBefore);
				Thread.sleep(100);
			}
			// Exactly one GET of the jar: the double click must not start two downloads.
			assertEquals(1, jarGets.size());
			dlg.dispose();
		} finally {
			// The frame is a shared singleton, so web proxy is switched back off for later tests.
			frame.setWebProxyEnabled(false);
			web.stop();
			jar.delete();
			if (!hadWords) words.delete();
		}
	}

	/** A vendor site folder whose manifest offers a newer desktop jar. */
	static File updateSite(String name) throws IOException {
		File site = new File(name);
		new File(site, "SpamMarshallWeb").mkdirs();
		new File(site, "updates").mkdirs();
		// CheckVersion.jsp is served as a plain file holding a manifest with one resource,
		// PopMarshall.jar at build 493 and version 3.33, destined for lib/.
		Files.write(new File(site, "SpamMarshallWeb/CheckVersion.jsp").toPath(), ("<manifest><resource entityType=\"1\" buildNumber=\"493\" "
			+ "version=\"3.33\" resourceName=\"PopMarshall.jar\" destination=\"lib/\"/></manifest>").getBytes());
		// The jar body is the 13-byte text that the download test compares against.
		Files.write(new File(site, "updates/PopMarshall.jar").toPath(), "the newer jar".getBytes());
		return site;
	}
}
