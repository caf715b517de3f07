/*
 * Runs VersionManager against a VendorWebStandIn server that serves files from vendor-site. A
 * manifest whose builds match reports no update, while a newer build reports one and brings in an
 * update profile and the word list. The download then fetches the jar and reports the missing one,
 * and mergeProfile folds the update profile into the loaded profile 100. Files in config/ and
 * patches/ that the test changes are saved first and are written back or deleted at the end.
 */
package com.dorvivex.spammarshall.util;

import static org.junit.Assert.*;

import com.dorvivex.spammarshall.contract.DownloadViewer;
import com.dorvivex.spammarshall.rulesengine.ContentFilter;
import com.dorvivex.spammarshall.rulesengine.REProfileManager;
import com.dorvivex.spammarshall.rulesengine.RulesProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import standin.VendorWebStandIn;

/** The desktop program's update check against the vendor web stand-in, through the program's proxy settings. */
public class VersionManagerTest {
	private File site = new File("vendor-site");

	private void put(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
	}

	/**
	 * Two lib/ resources with the given build number. The server has only PopMarshall.jar, so
	 * SynametricsCommon.jar gets a 404.
	 */
	private String manifest(int popBuild) {
		return "<SpamMarshallVersionManager>\n<resource entityType=\"1\" buildNumber=\"" + popBuild + "\" version=\"3.33\" resourceName=\"PopMarshall.jar\" destination=\"lib/\"/>\n"
			+ "<resource entityType=\"1\" buildNumber=\"" + popBuild + "\" version=\"3.33\" resourceName=\"SynametricsCommon.jar\" destination=\"lib/\"/>\n"
			+ "<LatestFeatureList>Faster checks</LatestFeatureList>\n</SpamMarshallVersionManager>\n";
	}

	private String profile(int id, String filters) {
		return "<SpamMarshallProfile><profileId>" + id + "</profileId><contentWeight>100</contentWeight><domainWeight>100</domainWeight>"
			+ "<ipWeight>100</ipWeight><possibleThreshold>50</possibleThreshold><scoreThreshold>75</scoreThreshold>"
			+ "<bypassAuthenticatedUsers>false</bypassAuthenticatedUsers><autoLearnSender>false</autoLearnSender>" + filters + "</SpamMarshallProfile>";
	}

	/**
	 * One rule inside its list element; for example, kind body gives bodyFilters/bodyFilter, with
	 * operator 1 and match case off.
	 */
	private String filter(String kind, String text, int weight) {
		return "<" + kind + "Filters><" + kind + "Filter><preProcessor>false</preProcessor><operator>1</operator><searchFor>" + text
			+ "</searchFor><weight>" + weight + "</weight><matchCase>false</matchCase></" + kind + "Filter></" + kind + "Filters>";
	}

	/**
	 * Returns the first filter with that search text, or null.
	 */
	private ContentFilter find(Vector filters, String text) {
		for (int i = 0; i < filters.size(); i++) {
			if (((ContentFilter) filters.get(i)).getValue().equals(text)) return (ContentFilter) filters.get(i);
		}
		return null;
	}

	@Test
	public void findsDownloadsAndMergesAnUpdate() throws Exception {
		SpamMarshallConfig.CURRENT_PROG = 2;
		// the merge rewrites every loaded profile, the template too: the run folder is put back afterwards
		File[] touched = { new File("config/Profile_0.xml"), new File("config/Profile_1.xml"), new File("config/Profile_100.xml"), new File("config/words.dic"),
			new File("patches/PopMarshall.jar") };
		byte[][] before = new byte[touched.length][];
		// Null marks a file that did not exist, so the finally block deletes it instead of writing
		// it back.
		for (int i = 0; i < touched.length; i++) before[i] = touched[i].exists() ? Files.readAllBytes(touched[i].toPath()) : null;
		// words.dic and the patched jar are removed, so any content they have afterwards can only
		// come from the update.
		for (int i = 3; i < touched.length; i++) touched[i].delete();
		// Local profile 100 scores cheap pills at 10; update profile 99 has it at 60 and adds a
		// subject rule at 40.
		put(new File("config/Profile_100.xml"), profile(100, filter("body", "cheap pills", 10)));
		put(new File(site, "updates/Profile_99.xml"), profile(99, filter("body", "cheap pills", 60) + filter("subject", "you are a winner", 40)));
		put(new File(site, "updates/PopMarshall.jar"), "the newer jar");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(site, "updates/words.zip")));
		zip.putNextEntry(new ZipEntry("words.dic"));
		zip.write("spam\nham\n".getBytes());
		zip.close();
		// getPort gives the port the server listens on.
		VendorWebStandIn web = new VendorWebStandIn(site, 0);
		try {
			VersionManager vm = new VersionManager("127.0.0.1", web.getPort(), "", "");
			put(new File(site, "SpamMarshallWeb/CheckVersion.jsp"), manifest(492));
			assertFalse("same builds: up to date", vm.isUpdateRequired(null));
			put(new File(site, "SpamMarshallWeb/CheckVersion.jsp"), manifest(493));
			// As part of the check, Profile_99.xml lands in patches/ and words.zip is unpacked
			// into config/words.dic.
			assertTrue(vm.isUpdateRequired(null));
			assertTrue(new File("patches/Profile_99.xml").exists());
			assertEquals("spam\nham\n", new String(Files.readAllBytes(new File("config/words.dic").toPath())));

			final StringBuffer seen = new StringBuffer();
			vm.downloadRequiredResourcesST(new DownloadViewer() {
				public void downloadStarted(String filename, int length) { seen.append("started " + filename + " " + length + ";"); }
				public void downloadStatusMessage(String msg, int stageNumber) { }
				public void downloadStatus(int read, int done, int length) { seen.append("at " + done + ";"); }
				public void downloadEnded() { seen.append("ended;"); }
				public void downloadError(String error) { seen.append(error + ";"); }
				public void downloadCount(int packages) { seen.append(packages + " files;"); }
			});
			assertEquals("the newer jar", new String(Files.readAllBytes(new File("patches/PopMarshall.jar").toPath())));
			assertFalse("not on the server", new File("patches/SynametricsCommon.jar").exists());
			// Both resources are counted; PopMarshall.jar is 13 bytes, the length of "the newer
			// jar".
			assertTrue(seen.toString(), seen.toString().startsWith("2 files;started PopMarshall.jar 13;at 50;"));
			// The missing resource ends in downloadError with the server's 404, before the single
			// downloadEnded.
			assertTrue(seen.toString(), seen.toString().endsWith("Server responded with an error code 404;ended;"));

			// Profile 100 is loaded so that the merge has it to rewrite.
			REProfileManager.getInstance().getProfile(100);
			VersionManager.mergeProfile(true);
			// The merge consumes the update file in patches/.
			assertFalse(new File("patches/Profile_99.xml").exists());
			RulesProfile merged = REProfileManager.getInstance().getProfile(100);
			// The update's weight replaces the local 10, and the update's subject rule is added.
			assertEquals(60, find(merged.getBodyFilters(), "cheap pills").getWeight());
			assertEquals(40, find(merged.getSubjectFilters(), "you are a winner").getWeight());
		} finally {
			web.stop();
			for (int i = 0; i < touched.length; i++) {
				if (before[i] != null) Files.write(touched[i].toPath(), before[i]); else touched[i].delete();
			}
		}
	}
}
