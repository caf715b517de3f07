/*
 * Scores hand-built raw messages with validateContent against profile 41, which the class setup
 * writes as XML. The profile has one subject, one body and one sender filter, full content weight
 * and zero domain and IP weight. Each test fetches the profile through REProfileManager, so the
 * scores reflect what the XML reader produced. The expected 150 is the sum of the three filter
 * weights, 60 + 50 + 40, so every filter must match the spam message, while the plain message must
 * match none.
 */
package com.dorvivex.spammarshall.rulesengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dorvivex.spammarshall.util.SpamMarshallConfig;

/**
 * The filter stages that isSpam runs after its licence check, on a profile read from XML.
 */
public class RulesProfileScoringTest {

	static final int PROFILE_ID = 41;

	@BeforeClass
	public static void writeProfile() throws Exception {
		SpamMarshallConfig.CURRENT_PROG = SpamMarshallConfig.PROG_POP_MARSHALL;
		// Removes a temporary backup file that a save can leave beside the profile, so only the
		// XML written here is on disk for profile 41.
		new File("config/Profile_" + PROFILE_ID + ".xml_TempBackup").delete();
		FileWriter w = new FileWriter("config/Profile_" + PROFILE_ID + ".xml");
		w.write("<SpamMarshallProfile><profileId>" + PROFILE_ID + "</profileId><contentWeight>100</contentWeight>"
				+ "<domainWeight>0</domainWeight><ipWeight>0</ipWeight><possibleThreshold>50</possibleThreshold>"
				+ "<scoreThreshold>100</scoreThreshold><bypassAuthenticatedUsers>false</bypassAuthenticatedUsers>"
				+ "<autoLearnSender>false</autoLearnSender><bayesianStatus>2</bayesianStatus>"
				+ "<subjectFilters><subjectFilter><operator>1</operator><searchFor>viagra</searchFor><weight>60</weight><matchCase>false</matchCase></subjectFilter></subjectFilters>"
				+ "<bodyFilters><bodyFilter><preProcessor>false</preProcessor><operator>8</operator><searchFor>casino</searchFor><weight>50</weight><matchCase>false</matchCase></bodyFilter></bodyFilters>"
				+ "<senderFilters><senderFilter><domainPart>100</domainPart><operator>3</operator><searchFor>spammerland.com</searchFor><weight>40</weight><matchCase>false</matchCase></senderFilter></senderFilters>"
				+ "</SpamMarshallProfile>");
		w.close();
	}

	private int contentScore(RulesProfile profile, String from, String subject, String body, StringBuffer reason) {
		// Builds a minimal raw message with CRLF line ends and a blank line between headers and
		// body, which FormattedEmail takes with an empty second argument.
		String raw = "From: " + from + "\r\nTo: me@localhost\r\nSubject: " + subject
				+ "\r\nMessage-ID: <1@x>\r\n\r\n" + body + "\r\n";
		return profile.validateContent(new FormattedEmail(raw, ""), reason, new EmailCheckResult(), false);
	}

	@Test
	public void spamScoresOverThresholdAndPlainMailUnder() {
		RulesProfile profile = REProfileManager.getInstance().getProfile(PROFILE_ID);
		assertEquals(100, profile.getScoreThreshold());

		StringBuffer reason = new StringBuffer();
		int spam = contentScore(profile, "Bulk <bulk@spammerland.com>", "Cheap VIAGRA now", "Visit our casino today", reason);
		// 60 for viagra, matched despite the upper case because matchCase is false, plus 50 for
		// casino and 40 for the spammerland.com sender.
		assertEquals(150, spam);
		assertTrue(reason.toString(), reason.indexOf("viagra") >= 0 && reason.indexOf("casino") >= 0);

		// The body holds only casinos, a longer word, and neither sender nor subject matches a
		// filter, so the expected score is zero.
		int plain = contentScore(profile, "Ann <ann@example.org>", "Lunch", "See you at the casinos board? no.", new StringBuffer());
		assertTrue("plain mail scored " + plain, plain < profile.getScoreThreshold());
		assertEquals("'Contains word' must not match inside a longer word", 0, plain);
	}

	@Test
	public void mailAlsoPostedToANewsgroupIsScored() {
		RulesProfile profile = REProfileManager.getInstance().getProfile(PROFILE_ID);
		String raw = "From: Bulk <bulk@spammerland.com>\r\nTo: me@localhost\r\nNewsgroups: comp.lang.java\r\n"
				+ "Subject: Cheap VIAGRA now\r\n\r\nVisit our casino today\r\n";
		// The added Newsgroups header must not stop any of the three filters from matching, so the
		// score stays 150.
		assertEquals(150, profile.validateContent(new FormattedEmail(raw, ""), new StringBuffer(), new EmailCheckResult(), false));
	}
}
