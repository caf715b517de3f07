/*
 * Round-trips data through the XML files. The configuration is changed, saved, altered in memory
 * and refreshed from disk. A rules profile with four filters is saved, reset and fetched again. A
 * third test puts directories where the files must go and expects both saves to report failure.
 * The shipped configuration bytes are read first and written back, so other tests see the original
 * file.
 */
package com.dorvivex.spammarshall.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;

import org.junit.Test;

import com.dorvivex.spammarshall.rulesengine.BodyFilter;
import com.dorvivex.spammarshall.rulesengine.ContentFilter;
import com.dorvivex.spammarshall.rulesengine.HeaderFilter;
import com.dorvivex.spammarshall.rulesengine.REProfileManager;
import com.dorvivex.spammarshall.rulesengine.RulesProfile;
import com.dorvivex.spammarshall.rulesengine.SenderFilter;
import com.dorvivex.spammarshall.rulesengine.SubjectFilter;

/**
 * The configuration and a rules profile saved through their XML adapters read back the same.
 */
public class ConfigRoundTripTest {

	@Test
	public void savedConfigurationReadsBack() throws Exception {
		Path file = Paths.get("config/SpamMarshallConfig.xml");
		byte[] shipped = Files.readAllBytes(file);
		SpamMarshallConfig config = SpamMarshallConfig.getInstance();
		config.setHoneyPot(false);
		config.setSpamWall(false);
		config.setSmtpHost("mail.example.org");
		config.setProxySmtpPort(2626);
		config.setArchiveAfter(9);
		assertEquals(true, config.saveConfig());

		// These two changes are not saved, so refresh must overwrite them with the saved values.
		config.setSmtpHost("changed");
		config.setSpamWall(true);
		assertEquals("a saved configuration must load again", true, config.refresh());
		assertEquals("mail.example.org", config.getSmtpHost());
		assertFalse(config.isSpamWall());
		assertFalse(config.isHoneyPot());
		assertEquals(2626, config.getProxySmtpPort());
		assertEquals(9, config.getArchiveAfter());
		Files.write(file, shipped);
	}

	@Test
	public void savedProfileReadsBackWithItsFilters() {
		SpamMarshallConfig.CURRENT_PROG = SpamMarshallConfig.PROG_POP_MARSHALL;
		// Deleting the saved file means profile 43 does not already hold the filters added below
		// from an earlier run.
		new java.io.File("config/Profile_43.xml").delete();
		RulesProfile profile = REProfileManager.getInstance().getProfile(43);
		profile.addBodyFilter(new BodyFilter("casino", 50, ContentFilter.OPP_WORD));
		profile.addSubjectFilter(new SubjectFilter("viagra", 60, ContentFilter.OPP_CONTAINS));
		profile.addSenderFilter(new SenderFilter("spammerland.com", 40, ContentFilter.OPP_ENDS_WITH));
		HeaderFilter header = new HeaderFilter("X-Mailer: bulk", 30, ContentFilter.OPP_STARTS_WITH);
		profile.addHeaderFilter(header);
		assertEquals(true, profile.saveProfile());

		// After resetProfile, getProfile must return filters equal to the saved ones in value,
		// weight and operator, list by list and in order.
		REProfileManager.getInstance().resetProfile(43);
		RulesProfile read = REProfileManager.getInstance().getProfile(43);
		assertSame(profile.getBodyFilters(), read.getBodyFilters());
		assertSame(profile.getSubjectFilters(), read.getSubjectFilters());
		assertSame(profile.getSenderFilters(), read.getSenderFilters());
		assertSame(profile.getHeaderFilters(), read.getHeaderFilters());
	}

	@Test
	public void saveThatWritesNoFileFails() throws Exception {
		SpamMarshallConfig.CURRENT_PROG = SpamMarshallConfig.PROG_POP_MARSHALL;
		RulesProfile profile = REProfileManager.getInstance().getProfile(44);
		// Folders stand at the profile's file name and at its backup name, so no file can be written there
		File file = new File("config/Profile_44.xml");
		file.delete();
		// A directory now stands at the profile's file name, so writing the profile file fails.
		file.mkdir();
		File backupItem = new File("config/Profile_44.xml_TempBackup/item");
		// The item inside makes the backup directory non-empty, so a plain delete cannot clear it
		// out of the way.
		backupItem.mkdirs();
		// and one at the configuration's, set aside first
		File config = new File("config/SpamMarshallConfig.xml");
		File shipped = new File("config/SpamMarshallConfig.xml.keep");
		// The shipped configuration is renamed aside and a directory takes its name, and the
		// finally block puts it back.
		config.renameTo(shipped);
		config.mkdir();
		try {
			assertFalse(profile.saveProfile());
			assertFalse(SpamMarshallConfig.getInstance().saveConfig());
		} finally {
			// Deletes the item first, since a directory can be deleted only when empty.
			backupItem.delete();
			backupItem.getParentFile().delete();
			file.delete();
			config.delete();
			shipped.renameTo(config);
		}
	}

	/**
	 * Compares two filter lists by size, then element by element on value, weight and operator.
	 * Despite its name it tests equality, not identity.
	 */
	private void assertSame(Vector expected, Vector actual) {
		assertEquals(expected.size(), actual.size());
		for (int i = 0; i < expected.size(); i++) {
			ContentFilter e = (ContentFilter) expected.get(i);
			ContentFilter a = (ContentFilter) actual.get(i);
			assertEquals(e.getValue(), a.getValue());
			assertEquals(e.getWeight(), a.getWeight());
			assertEquals(e.getOperator(), a.getOperator());
		}
	}
}
