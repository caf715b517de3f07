/*
 * Shows the fallback to XML when database persistence is configured but no database answers at
 * port 1 on loopback. Profile 63 is written as config/Profile_63.xml, read through
 * REProfileManager, given a subject rule, saved and read again.
 */
package com.dorvivex.spammarshall.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dorvivex.spammarshall.rulesengine.BodyFilter;
import com.dorvivex.spammarshall.rulesengine.REProfileManager;
import com.dorvivex.spammarshall.rulesengine.RulesProfile;
import com.dorvivex.spammarshall.rulesengine.SubjectFilter;

/**
 * With database persistence on but a dbURL where no database answers, rules are read from and saved to the XML files.
 */
public class RulesProfileDbFallbackTest {

	static byte[] shippedConfig;

	@BeforeClass
	public static void writeConfig() throws Exception {
		// Same configuration as the database test, but with a URL on port 1, where no database
		// answers.
		shippedConfig = RulesProfileAdapterForDbTest.useDatabase("jdbc:mariadb://127.0.0.1:1/rulestest");
	}

	@AfterClass
	public static void restoreConfig() throws Exception {
		Files.write(RulesProfileAdapterForDbTest.CONFIG.toPath(), shippedConfig);
	}

	@Test
	public void unreachableDatabaseFallsBackToXml() throws Exception {
		// Any backup file left for profile 63 is removed first, so the run starts from the XML
		// file written next.
		new File("config/Profile_63.xml_TempBackup").delete();
		FileWriter w = new FileWriter("config/Profile_63.xml");
		w.write("<SpamMarshallProfile><profileId>63</profileId><contentWeight>100</contentWeight><domainWeight>0</domainWeight>"
				+ "<ipWeight>0</ipWeight><possibleThreshold>50</possibleThreshold><scoreThreshold>95</scoreThreshold>"
				+ "<bypassAuthenticatedUsers>false</bypassAuthenticatedUsers><autoLearnSender>false</autoLearnSender>"
				+ "<bodyFilters><bodyFilter><preProcessor>false</preProcessor><operator>8</operator><searchFor>casino</searchFor>"
				+ "<weight>50</weight><matchCase>false</matchCase></bodyFilter></bodyFilters></SpamMarshallProfile>");
		w.close();

		RulesProfile profile = REProfileManager.getInstance().getProfile(63);
		// The failed connection turns database persistence off for the program, even though the
		// configuration file has it on.
		assertFalse(SpamMarshallConfig.getInstance().isDbUsedForPersistence());
		assertEquals(95, profile.getScoreThreshold());
		assertEquals("casino", ((BodyFilter) profile.getBodyFilters().get(0)).getValue());

		profile.addSubjectFilter(new SubjectFilter("viagra", 70));
		// The save goes to the XML file; after the reset, the new subject filter is read back from
		// it.
		assertTrue(profile.saveProfile());
		REProfileManager.getInstance().resetProfile(63);
		assertEquals("viagra", ((SubjectFilter) REProfileManager.getInstance().getProfile(63).getSubjectFilters().get(0)).getValue());
	}
}
