/*
 * Tests the challenge-and-response path with a GreenMail SMTP server and the QueuePass queue.
 * setUp starts QueuePass, turns challenge response on with a threshold of 300 and starts
 * GreenMail. quarantine builds a spam EmailCheckResult naming a stored file and passes it to
 * MailAction.takeAction. The first test saves the message in the deleted folder and expects a
 * challenge to the sender with the restore subject. It then feeds a reply to
 * handleChallengeResponse and expects the original delivered to its recipient; QueuePass.run is
 * called after each step, before waiting for mail.
 */
package com.dorvivex.spammarshall.rulesengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dorvivex.spammarshall.util.QueuePass;
import com.dorvivex.spammarshall.util.SmtpQueue;
import com.dorvivex.spammarshall.util.SpamMarshallConfig;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.synametrics.commons.util.TGlob;

/**
 * Challenge and response: quarantined mail makes MailAction queue a challenge from
 * config/CResponse.txt to the sender, and the sender's reply, naming the stored file, makes the
 * engine's challenge stage (the one isSpam runs after its licence check) send the message on.
 */
public class MailActionTest {

	/**
	 * Profile id used in the stored file name and in the profile file the first test writes.
	 */
	static final int PROFILE_ID = 81;
	/**
	 * GreenMail's test SMTP setup, which listens on its test port rather than 25.
	 */
	static GreenMail mail = new GreenMail(ServerSetupTest.SMTP);

	@BeforeClass
	public static void setUp() throws Exception {
		QueuePass.start();
		SpamMarshallConfig config = SpamMarshallConfig.getInstance();
		config.setChallengeResponseEnabled(true);
		config.setChallengeResponseEmail("challenge@localhost");
		config.setChallengeResponseThreshold(300);
		mail.start();
	}

	@AfterClass
	public static void tearDown() {
		mail.stop();
	}

	/**
	 * One message shared by both tests; its From is where the challenge goes and its To is where
	 * the restored message is delivered.
	 */
	private static final String RAW = "From: Ann <ann@localhost>\r\nTo: bob@localhost\r\nSubject: Lunch\r\n"
			+ "Message-ID: <lunch@localhost>\r\n\r\nSee you at noon\r\n";

	private static boolean quarantine(String fileName, int score) {
		EmailCheckResult result = new EmailCheckResult();
		result.setMsgType(RulesProfile.SPAM);
		result.setFinalScore(score);
		// The stored file name goes into the result's local-file-name buffer; the challenge
		// subject is expected to carry it.
		result.getLocalFileName().append(fileName);
		return new MailAction().takeAction(new FormattedEmail(RAW, ""), result, RAW, 500);
	}

	@Test
	public void challengeGoesOutAndTheReplyRestoresTheMessage() throws Exception {
		// Name built from the profile id padded to five digits, score 120 and the date string,
		// ending in _1.eml; the challenge subject must end with this same name.
		String fileName = TGlob.intToStr(PROFILE_ID, 5) + "_120_" + TGlob.calculateDateString() + "_1.eml";
		File quarantined = new File(RulesProfile.DELETED_FOLDER, fileName);
		TGlob.saveToFile(quarantined, RAW);
		// 120 is under the threshold of 300, so a challenge is expected to be queued.
		assertTrue(quarantine(fileName, 120));
		QueuePass.run();
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		MimeMessage challenge = mail.getReceivedMessages()[0];
		assertEquals("ann@localhost", challenge.getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals(RulesProfile.MSG_RESTORE_SUBJECT + fileName, challenge.getSubject());
		String text = (String) challenge.getContent();
		assertTrue(text, text.indexOf("Subject: Lunch") >= 0 && text.indexOf("bob@localhost") >= 0);

		// A reply that quotes the challenge subject after "Re:", as a mail client would.
		String reply = "From: ann@localhost\r\nTo: challenge@localhost\r\nSubject: Re: " + challenge.getSubject()
				+ "\r\n\r\nPlease deliver it\r\n";
		TGlob.saveToFile(new File("config/Profile_" + PROFILE_ID + ".xml"), "<SpamMarshallProfile><profileId>" + PROFILE_ID
				+ "</profileId><contentWeight>100</contentWeight><domainWeight>0</domainWeight><ipWeight>0</ipWeight>"
				+ "<possibleThreshold>50</possibleThreshold><scoreThreshold>100</scoreThreshold>"
				+ "<bypassAuthenticatedUsers>false</bypassAuthenticatedUsers><autoLearnSender>false</autoLearnSender>"
				+ "</SpamMarshallProfile>");
		RulesProfile profile = REProfileManager.getInstance().getProfile(PROFILE_ID);
		Method challengeStage = RulesProfile.class.getDeclaredMethod("handleChallengeResponse", EmailCheckResult.class,
				FormattedEmail.class);
		challengeStage.setAccessible(true);
		// For a reply naming a stored file, the stage is expected to return TRUE.
		assertEquals(Boolean.TRUE, challengeStage.invoke(profile, new EmailCheckResult(), new FormattedEmail(reply, "")));
		QueuePass.run();
		assertTrue(mail.waitForIncomingEmail(5000, 2));
		// Index 1 is the restored original; the challenge came first at index 0.
		MimeMessage restored = mail.getReceivedMessages()[1];
		assertEquals("bob@localhost", restored.getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("Lunch", restored.getSubject());
		quarantined.delete();
	}

	@Test
	public void noChallengeAtTheThreshold() throws Exception {
		// At exactly the threshold of 300 no challenge is queued, so the SMTP queue stays empty.
		assertTrue(quarantine("00081_300_20240101_2.eml", 300));
		assertEquals(0, SmtpQueue.getInstance().getQueueLength());
	}
}
