/*
 * Checks that startRulesEngine applies pending patches before starting. A jar in patches replaces
 * the same-named jar in lib, whose old copy is kept as a .bak file, and patches/webfront.zip is
 * unpacked and removed. Zips with a single version.txt entry tell the old and new jars apart.
 */
package com.dorvivex.spammarshall.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;

/** The starter's patching before it starts the engine. */
public class EngineStarterTest {

	@After
	public void removeTestFiles() {
		new File("lib/patchtest.jar").delete();
		new File("lib/patchtest.bak").delete();
		new File("patches/patchtest.jar").delete();
		new File("webfront/patchtest.htm").delete();
		// Removing webfront last works only once its file is gone, as a directory must be empty to
		// delete.
		new File("webfront").delete();
	}

	@Test
	public void patchJarReplacesTheOneInLibKeepingABackupAndWebfrontIsUnpacked() throws Exception {
		new File("lib").mkdirs();
		new File("patches").mkdirs();
		zip("lib/patchtest.jar", "version.txt", "old");
		zip("patches/patchtest.jar", "version.txt", "new");
		zip("patches/webfront.zip", "webfront/patchtest.htm", "<html></html>");
		// The configured service command replaces the engine's command line, so no engine starts here
		SpamMarshallConfig.getInstance().setNtServiceCommand(System.getProperty("java.home") + "/bin/java -version");

		// startRulesEngine reports success, after which the patch jar has left patches and lib
		// holds the new content.
		assertTrue(new EngineStarter().startRulesEngine());
		assertFalse(new File("patches/patchtest.jar").exists());
		assertEquals("new", entry("lib/patchtest.jar"));
		assertEquals("old", entry("lib/patchtest.bak"));
		assertFalse(new File("patches/webfront.zip").exists());
		assertTrue(new File("webfront/patchtest.htm").exists());
	}

	private void zip(String path, String name, String text) throws Exception {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(path));
		out.putNextEntry(new ZipEntry(name));
		out.write(text.getBytes());
		out.close();
	}

	private String entry(String path) throws Exception {
		ZipFile zip = new ZipFile(path);
		// Reads the version.txt entry, which holds old or new depending on the zip it came from.
		String text = new String(zip.getInputStream(zip.getEntry("version.txt")).readAllBytes());
		zip.close();
		return text;
	}
}
