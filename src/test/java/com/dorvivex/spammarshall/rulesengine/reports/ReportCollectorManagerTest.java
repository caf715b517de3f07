/*
 * Exercises ReportCollectorManager against a GreenMail SMTP server on the test port, with the
 * outbound queue started through QueuePass. Collectors hold per-profile counts. Saving serializes
 * each one to Reports/<profile>_<date>.smr, and the manager reads those files back for daily,
 * monthly and IP reports. The mail tests queue messages, push one queue pass by hand and read the
 * result from the shared GreenMail instance. That instance keeps messages across tests, so they
 * search or count relative to earlier mail. Profile ids PROFILE_ID to PROFILE_ID + 5 are spread
 * over the tests so their files do not mix.
 */
package com.dorvivex.spammarshall.rulesengine.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dorvivex.spammarshall.util.NameIntegerPair;
import com.dorvivex.spammarshall.util.QueuePass;
import com.dorvivex.spammarshall.util.SpamMarshallConfig;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.synametrics.commons.util.TGlob;

import standin.VendorWebStandIn;

/**
 * Statistics: counts kept per profile are saved to Reports/, read back and added up in the
 * reports, and the daily status mail and the update notice go to the admin through the outbound queue.
 */
public class ReportCollectorManagerTest {

	static final int PROFILE_ID = 7;
	/**
	 * One server serves the whole class and keeps every message it receives until stopped, so
	 * later tests see earlier mail.
	 */
	static GreenMail mail = new GreenMail(ServerSetupTest.SMTP);

	@BeforeClass
	public static void setUp() throws Exception {
		// Starting the queue first points the mail settings at GreenMail's port and waits until
		// the queue thread's first pass is done, so queued mail is then sent only by
		// QueuePass.run.
		QueuePass.start();
		File[] old = new File("Reports").listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			// Clears saved reports of every profile id the tests use, so no earlier run's counts
			// enter the sums checked below.
			for (int id = PROFILE_ID; id <= PROFILE_ID + 5; id++) {
				if (old[i].getName().startsWith(id + "_")) {
					old[i].delete();
				}
			}
		}
		mail.start();
	}

	@AfterClass
	public static void tearDown() {
		mail.stop();
	}

	@Test
	public void savedCountsReadBackAndAddUpInTheReports() throws Exception {
		// yesterday's counts, as the save task left them
		Calendar yesterday = new GregorianCalendar();
		yesterday.add(Calendar.DATE, -1);
		ReportCollector before = new ReportCollector(PROFILE_ID);
		before.incSpamCount();
		before.incGoodCount();
		before.addSpammersIP("192.0.2.7");
		new File("Reports").mkdir();
		// Writes yesterday's collector under yesterday's date by hand, giving the reports one
		// earlier day with 1 spam and 1 good, a total of 2.
		TGlob.serializeObjectToFile(false, before, "Reports/" + PROFILE_ID + "_" + TGlob.calculateDateString(yesterday.getTime()) + ".smr");

		ReportCollectorManager manager = ReportCollectorManager.getInstance();
		ReportCollector today = manager.getCollector(PROFILE_ID);
		today.incSpamCount();
		today.incSpamCount();
		today.incPossibleSpamCount();
		today.incGoodCount();
		today.addSpammersIP("192.0.2.7");
		today.addSpammersIP("198.51.100.1");
		today.setScore(120);
		today.addRecipient("bob@localhost", 0, "00007_120_" + TGlob.calculateDateString() + "_1.eml");
		// Saving writes today's counts of 2 spam, 1 possible and 1 good, a total of 4.
		manager.saveAllCollectors();
		assertTrue(new File("Reports/" + PROFILE_ID + "_" + TGlob.calculateDateString() + ".smr").exists());

		// With the true flag the manager returns a collector read from the file rather than the
		// live one, as assertNotSame checks.
		ReportCollector readBack = manager.getCollector(PROFILE_ID, true);
		assertNotSame(today, readBack);
		assertEquals(2, readBack.getSpamCount());
		assertEquals(1, readBack.getPossibleSpamCount());
		assertEquals(1, readBack.getGoodCount());
		// Only one score, 120, was set, so the average is 120.
		assertEquals(120, readBack.getAverageScore(false));
		assertEquals(1, readBack.getEmailCountForARecipient("bob@localhost", 0));

		// Over two days back, today's total of 4 sorts before yesterday's 2.
		ArrayList days = manager.generateHistoricalReport(2, PROFILE_ID, 5);	// largest total first
		assertEquals(2, days.size());
		assertEquals(4, ((HistoricCountHolder) days.get(0)).getTotalEmails());
		assertEquals(2, ((HistoricCountHolder) days.get(1)).getTotalEmails());

		ArrayList months = manager.generateHistoricalYearlyReport(today(Calendar.YEAR), PROFILE_ID, 1);
		HistoricCountHolder thisMonth = (HistoricCountHolder) months.get(months.size() - 1);
		// The last yearly entry is taken as this month. Yesterday's counts join it only when
		// yesterday falls in the same month: spam 2 + 1 = 3 and total 4 + 2 = 6; otherwise spam 2
		// and total 4.
		boolean sameMonth = yesterday.get(Calendar.MONTH) == today(Calendar.MONTH);
		assertEquals(sameMonth ? 3 : 2, thisMonth.getSpamCount());
		assertEquals(sameMonth ? 6 : 4, thisMonth.getTotalEmails());

		Hashtable ips = new Hashtable();
		ArrayList ipReport = manager.generateIPReport(2, PROFILE_ID);
		for (int i = 0; i < ipReport.size(); i++) {
			NameIntegerPair ip = (NameIntegerPair) ipReport.get(i);
			ips.put(ip.getName(), new Integer(ip.getIntValue()));
		}
		assertEquals(new Integer(2), ips.get("192.0.2.7"));
		assertEquals(new Integer(1), ips.get("198.51.100.1"));
	}

	@Test
	public void theLastCountsOfADayAreSavedUnderThatDay() throws Exception {
		// the first save after midnight, before the counts are reset for the new day
		Calendar yesterday = new GregorianCalendar();
		yesterday.add(Calendar.DATE, -1);
		ReportCollector lastNight = new ReportCollector(PROFILE_ID + 2);
		// Back-dating the creation time makes the collector look as if it was made yesterday, and
		// the save must file it under that day, not under today.
		lastNight.reportCreationTime = yesterday.getTimeInMillis();
		lastNight.incSpamCount();
		ReportCollectorManager.getInstance().saveReportCollector(lastNight);
		assertTrue(new File("Reports/" + (PROFILE_ID + 2) + "_" + TGlob.calculateDateString(yesterday.getTime()) + ".smr").exists());
		assertFalse(new File("Reports/" + (PROFILE_ID + 2) + "_" + TGlob.calculateDateString() + ".smr").exists());
	}

	/**
	 * Set once, so only the first collector written starts the lookup of the new profile.
	 */
	static boolean newProfileAsked;

	/** Its saving lets the engine meet the first message of a new profile (PROFILE_ID + 5) meanwhile. */
	static class SavedWhileMailComesIn extends ReportCollector {
		SavedWhileMailComesIn(int profileId) {
			super(profileId);
		}

		/**
		 * Java serialization calls this private hook while the manager writes the collector, so
		 * the code runs in the middle of saveAllCollectors.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			if (!newProfileAsked) {
				newProfileAsked = true;
				Thread mailThread = new Thread() {
					public void run() {
						// Asking for PROFILE_ID + 5 from another thread adds a profile the manager
						// has not yet seen while the save is still running.
						ReportCollectorManager.getInstance().getCollector(PROFILE_ID + 5);
					}
				};
				mailThread.start();
				try {
					// The join waits at most 500 ms, so the save goes on even if the lookup is
					// held back until the save ends.
					mailThread.join(500);
				} catch (InterruptedException ex) {
				}
			}
			out.defaultWriteObject();
		}
	}

	@Test
	public void aNewProfileMetWhileSavingLeavesTheSaveRunning() throws Exception {
		ReportCollectorManager manager = ReportCollectorManager.getInstance();
		// Reaches the manager's private collectors table by reflection to place two collectors
		// that trigger the lookup when saved.
		java.lang.reflect.Field f = ReportCollectorManager.class.getDeclaredField("collectors");
		f.setAccessible(true);
		Hashtable collectors = (Hashtable) f.get(manager);
		collectors.put(new Integer(PROFILE_ID + 3), new SavedWhileMailComesIn(PROFILE_ID + 3));
		collectors.put(new Integer(PROFILE_ID + 4), new SavedWhileMailComesIn(PROFILE_ID + 4));
		try {
			// Both files must exist, so meeting a new profile mid-save may neither abort the save
			// nor skip the other collector.
			manager.saveAllCollectors();
			assertTrue(new File("Reports/" + (PROFILE_ID + 3) + "_" + TGlob.calculateDateString() + ".smr").exists());
			assertTrue(new File("Reports/" + (PROFILE_ID + 4) + "_" + TGlob.calculateDateString() + ".smr").exists());
		} finally {
			// Removes the extra collectors so saves in later tests do not write them again.
			collectors.remove(new Integer(PROFILE_ID + 3));
			collectors.remove(new Integer(PROFILE_ID + 4));
		}
	}

	private static int today(int field) {
		return new GregorianCalendar().get(field);
	}

	@Test
	public void statusMailReachesTheAdmin() throws Exception {
		SpamMarshallConfig config = SpamMarshallConfig.getInstance();
		config.setStatusEmailNotification(true);
		config.setAdminEmail("admin@localhost");
		// Profile PROFILE_ID + 1 gets a spam count and a recipient, so its status mail can be told
		// apart by that recipient address.
		ReportCollector collector = ReportCollectorManager.getInstance().getCollector(PROFILE_ID + 1);
		collector.incSpamCount();
		collector.addRecipient("victim@localhost", 0, "00008_500_20240101_1.eml");

		ReportCollectorManager.getInstance().sendStatusEmails();
		// The queue thread is asleep, so this pass is what delivers the queued status mails to
		// GreenMail.
		QueuePass.run();
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		MimeMessage[] got = mail.getReceivedMessages();	// one a profile with recipients today
		String body = "";
		// Every received message must go to the admin, and the one naming victim@localhost is this
		// profile's status mail.
		for (int i = 0; i < got.length; i++) {
			assertEquals("admin@localhost", got[i].getRecipients(Message.RecipientType.TO)[0].toString());
			if (((String) got[i].getContent()).indexOf("victim@localhost") >= 0) {
				body = (String) got[i].getContent();
			}
		}
		// The body must show the spam count and keep no unfilled %Today placeholder.
		assertTrue(body, body.indexOf("Spam: 1") >= 0 && body.indexOf("%Today") < 0);
	}

	@Test
	public void updateNoticeReachesTheAdmin() throws Exception {
		File site = new File("vendor-site/updates");
		site.mkdirs();
		// The update template holds a %NewFeatures% placeholder that the feature list file fills
		// in.
		Files.write(new File(site, "UpdateAvailable.txt").toPath(), "A newer build is ready. New: %NewFeatures%".getBytes());
		Files.write(new File(site, "LatestFeatureList.htm").toPath(), "faster checks".getBytes());
		File notice = new File("config/UpdateAvailable.txt");
		notice.delete();
		File cfg = new File("config/SpamMarshallConfig.xml");
		byte[] before = Files.readAllBytes(cfg.toPath());	// the notice saves the configuration
		SpamMarshallConfig.getInstance().setAdminEmail("admin@localhost");
		int had = mail.getReceivedMessages().length;
		// VendorWebStandIn serves the vendor-site folder on a free port, and the proxy properties
		// route the code's plain HTTP requests to it.
		VendorWebStandIn web = new VendorWebStandIn(site.getParentFile(), 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + web.getPort());
		try {
			// what the midnight check runs when an update is found and autoUpdateEnabled is off
			Method send = ReportCollectorManager.class.getDeclaredMethod("sendUpdateAvailableEmail");
			send.setAccessible(true);
			// The method is private, so reflection calls it directly.
			send.invoke(ReportCollectorManager.getInstance());
		} finally {
			web.stop();
			System.clearProperty("http.proxyHost");
			// Restores the configuration bytes and removes the notice copy whether or not the call
			// succeeded.
			Files.write(cfg.toPath(), before);
			notice.delete();
		}
		QueuePass.run();
		// Earlier tests may have left mail in the shared server, so the wait counts one more than
		// before and the newest message is read.
		assertTrue(mail.waitForIncomingEmail(5000, had + 1));
		MimeMessage got = mail.getReceivedMessages()[mail.getReceivedMessages().length - 1];
		assertTrue(got.getSubject(), got.getSubject().startsWith("New update available"));
		assertEquals("admin@localhost", got.getRecipients(Message.RecipientType.TO)[0].toString());
		// The placeholder has been replaced by the text of the feature list.
		assertEquals("A newer build is ready. New: faster checks", got.getContent());
	}
}
