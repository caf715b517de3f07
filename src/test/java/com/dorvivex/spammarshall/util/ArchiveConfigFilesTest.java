/*
 * Checks the configuration archive. createConfigArchive zips config into
 * config/archives/CONFIG_<date>.zip under today's date and keeps the source files. It deletes an
 * archive dated seven days back and keeps one dated six days back.
 */
package com.dorvivex.spammarshall.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.zip.ZipFile;

import org.junit.Test;

import com.synametrics.commons.util.TGlob;

/**
 * The midnight archive of the configuration: config/ is zipped into config/archives and
 * archives older than a week are removed.
 */
public class ArchiveConfigFilesTest {

	/**
	 * Builds the archive file name for a day offset from today, where negative offsets are past
	 * days.
	 */
	private static File archiveOf(int daysBack) {
		Calendar day = new GregorianCalendar();
		day.add(Calendar.DATE, daysBack);
		return new File("config/archives/CONFIG_" + TGlob.calculateDateString(day.getTime()) + ".zip");
	}

	@Test
	public void configArchiveIsMadeAndAWeekOldOneRemoved() throws Exception {
		new File("config/archives").mkdirs();
		File weekOld = archiveOf(-7);
		File sixDaysOld = archiveOf(-6);
		// Plain text files are enough, since only whether they still exist after the run is
		// checked.
		TGlob.saveToFile(weekOld, "old");
		TGlob.saveToFile(sixDaysOld, "old");

		new ArchiveConfigFiles().createConfigArchive("config", true);
		ZipFile zip = new ZipFile(archiveOf(0));
		assertNotNull(zip.getEntry("SpamMarshallConfig.xml"));
		zip.close();
		assertTrue("the config files stay", new File("config/SpamMarshallConfig.xml").exists());
		assertFalse(weekOld.exists());
		assertTrue(sixDaysOld.exists());
	}
}
