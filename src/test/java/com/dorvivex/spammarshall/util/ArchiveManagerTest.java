/*
 * Checks one pass of the archive thread with archiveAfter set to 3. Files dated three days back,
 * in both the deleted and good folders, must move into that day's zip in the folder's archives
 * subfolder, while a file dated two days back stays. The test starts the thread through
 * ArchiveManager.beginWork, interrupts its initial wait and polls the file system for the outcome.
 */
package com.dorvivex.spammarshall.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.Test;

import com.dorvivex.spammarshall.rulesengine.RulesProfile;
import com.synametrics.commons.util.TGlob;

/**
 * Archiving old mail: the .eml/.rsn files of a day at least archiveAfter days back go into
 * <folder>/archives/<date>.zip and leave the mail folder; newer mail stays.
 */
public class ArchiveManagerTest {

	/**
	 * Formats the date a given number of days before today, in the form the mail file names use.
	 */
	private static String daysBack(int days) {
		Calendar day = new GregorianCalendar();
		day.add(Calendar.DATE, -days);
		return TGlob.calculateDateString(day.getTime());
	}

	private static File mailFile(String folder, String name) {
		File f = new File(folder, name);
		// The content is a minimal message, since the archive is checked only by entry names and
		// count.
		TGlob.saveToFile(f, "Subject: test\r\n\r\ntest\r\n");
		return f;
	}

	/** The archive thread sleeps two minutes before its first pass; an interrupt cuts that short. */
	private static void wakeArchiveThread() throws Exception {
		// Polls up to 100 times, 50 ms apart, for a thread running the anonymous class
		// ArchiveManager$1, since beginWork may not have started it yet.
		for (int t = 0; t < 100; t++) {
			Iterator all = Thread.getAllStackTraces().entrySet().iterator();
			while (all.hasNext()) {
				Map.Entry e = (Map.Entry) all.next();
				StackTraceElement[] stack = (StackTraceElement[]) e.getValue();
				for (int i = 0; i < stack.length; i++) {
					if (stack[i].getClassName().equals(ArchiveManager.class.getName() + "$1")) {
						((Thread) e.getKey()).interrupt();
						return;
					}
				}
			}
			Thread.sleep(50);
		}
		throw new IllegalStateException("no archive thread");
	}

	@Test
	public void oldMailGoesIntoItsDaysZipAndLeavesTheFolder() throws Exception {
		SpamMarshallConfig.getInstance().setArchiveAfter(3);
		String oldDay = daysBack(3);
		File oldMail = mailFile(RulesProfile.DELETED_FOLDER, "00001_500_" + oldDay + "_1.eml");
		File oldReason = mailFile(RulesProfile.DELETED_FOLDER, "00001_500_" + oldDay + "_1.rsn");
		File newMail = mailFile(RulesProfile.DELETED_FOLDER, "00001_500_" + daysBack(2) + "_2.eml");
		File oldGood = mailFile(RulesProfile.GOOD_FOLDER, "00001_0_" + oldDay + "_3.eml");

		ArchiveManager.beginWork();
		wakeArchiveThread();
		// Waits up to 200 times 50 ms for the good folder's old file to leave, which signals that
		// the pass has run.
		for (int i = 0; i < 200 && oldGood.exists(); i++) {
			Thread.sleep(50);
		}
		assertFalse(oldMail.exists());
		assertFalse(oldReason.exists());
		assertTrue(newMail.exists());
		ZipFile zip = new ZipFile(new File(RulesProfile.DELETED_FOLDER, "archives/" + oldDay + ".zip"));
		assertNotNull(zip.getEntry(oldMail.getName()));
		assertNotNull(zip.getEntry(oldReason.getName()));
		// Exactly the .eml and .rsn of the old day, so the two-day-old mail is not in the zip.
		assertEquals(2, zip.size());
		zip.close();
		assertFalse(oldGood.exists());
		assertTrue(new File(RulesProfile.GOOD_FOLDER, "archives/" + oldDay + ".zip").exists());
		newMail.delete();
	}
}
