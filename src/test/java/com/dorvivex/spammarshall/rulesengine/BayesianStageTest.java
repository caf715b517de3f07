/*
 * Tests the Bayesian stage through RulesProfile.validateBayesian and the WordList counts. The
 * first test clears profile 42's spam and ham word files and writes a profile with content weight
 * 100, Bayesian status 1 and learning curve 4. It then trains three spam texts and two ham texts.
 * A spam-like message must score above zero with a spam reason, and a ham-like one below zero with
 * a good reason. The second test checks that a word seen twice in one update counts 2.
 */
package com.dorvivex.spammarshall.rulesengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

import com.dorvivex.spammarshall.rulesengine.bayesian.WordList;
import com.dorvivex.spammarshall.util.SpamMarshallConfig;

/**
 * The Bayesian stage of isSpam (behind its licence check) over the lists of the profile's BayesianManager.
 */
public class BayesianStageTest {

	/**
	 * Builds a minimal raw message in RFC 822 form: CRLF line ends and a blank line between
	 * headers and body.
	 */
	private static String mail(String subject, String body) {
		return "From: a@example.org\r\nTo: b@example.org\r\nSubject: " + subject + "\r\n\r\n" + body + "\r\n";
	}

	@Test
	public void learnedSpamScoresHigherThanHam() throws Exception {
		SpamMarshallConfig.CURRENT_PROG = SpamMarshallConfig.PROG_POP_MARSHALL;
		new File("config/SpamWords_042.dat").delete();
		new File("config/HamWords_042.dat").delete();
		FileWriter w = new FileWriter("config/Profile_42.xml");
		// Learning until the lists hold more than 4 texts, then enabled
		w.write("<SpamMarshallProfile><profileId>42</profileId><contentWeight>100</contentWeight><domainWeight>0</domainWeight>"
				+ "<ipWeight>0</ipWeight><possibleThreshold>50</possibleThreshold><scoreThreshold>100</scoreThreshold>"
				+ "<bypassAuthenticatedUsers>false</bypassAuthenticatedUsers><autoLearnSender>false</autoLearnSender>"
				+ "<bayesianStatus>1</bayesianStatus><bayesianLearningCurve>4</bayesianLearningCurve></SpamMarshallProfile>");
		w.close();
		RulesProfile profile = REProfileManager.getInstance().getProfile(42);

		WordList spam = profile.getBayesianManager().getSpamList();
		WordList ham = profile.getBayesianManager().getHamList();
		// Three spam and two ham texts make five, more than the learning curve of 4 in the
		// profile, so the scored stage runs rather than learning.
		spam.update("cheap pills online pharmacy discount");
		spam.update("winner lottery claim prize money");
		spam.update("cheap discount money pills");
		ham.update("meeting agenda for the project review");
		ham.update("lunch with the team tomorrow");

		StringBuffer spamReason = new StringBuffer();
		int spamScore = profile.validateBayesian(new FormattedEmail(mail("offer", "cheap pills discount money"), ""),
				spamReason, new EmailCheckResult(), true);
		StringBuffer hamReason = new StringBuffer();
		int hamScore = profile.validateBayesian(new FormattedEmail(mail("agenda", "project meeting with the team"), ""),
				hamReason, new EmailCheckResult(), true);

		// Only the signs are asserted, spam above zero and ham below; the message shows both
		// scores on failure.
		assertTrue("spam " + spamScore + " ham " + hamScore, spamScore > 0 && hamScore < 0);
		assertTrue(spamReason.toString(), spamReason.indexOf("chance that this email is spam") >= 0);
		assertTrue(hamReason.toString(), hamReason.indexOf("chance that this email is good") >= 0);
	}

	@Test
	public void aListMadeWithItsCountsLearnsWords() {
		WordList list = new WordList(1, 3);
		list.update("cheap pills cheap");
		// "cheap" appears twice in the one update, so its count is 2; delta 0 demands an exact
		// match.
		assertEquals(2.0, list.getWord("cheap"), 0);
	}
}
