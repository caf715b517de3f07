/*
 * Round-trips rules profiles through the MariaDB database at URL. For the whole class,
 * config/SpamMarshallConfig.xml is replaced by a configuration with DbUsedForPersistence on, and
 * the old file is put back afterwards; the rows of profiles 0, 61 and 62 are deleted before each
 * test. fill adds one rule of each kind, and rules turns a profile into a sorted list of text
 * lines, so two profiles compare equal whatever order their rows come back in. The tests cover
 * saving and reading back, a new profile copying template profile 0, and a read that must fail on
 * a filter row with a null column.
 */
package com.dorvivex.spammarshall.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dorvivex.spammarshall.rulesengine.AttachmentFilter;
import com.dorvivex.spammarshall.rulesengine.BodyFilter;
import com.dorvivex.spammarshall.rulesengine.ContentFilter;
import com.dorvivex.spammarshall.rulesengine.CustomFilter;
import com.dorvivex.spammarshall.rulesengine.FormattedEmail;
import com.dorvivex.spammarshall.rulesengine.HeaderFilter;
import com.dorvivex.spammarshall.rulesengine.RBLServer;
import com.dorvivex.spammarshall.rulesengine.REProfileManager;
import com.dorvivex.spammarshall.rulesengine.RulesProfile;
import com.dorvivex.spammarshall.rulesengine.SenderFilter;
import com.dorvivex.spammarshall.rulesengine.SubjectFilter;

/**
 * Rules profiles kept in MariaDB: the database rulestest that .ci/run creates on 127.0.0.1:3306 from
 * src/main/resources/sql/schema.sql, reached through REProfileManager and RulesProfile.
 */
public class RulesProfileAdapterForDbTest {

	static final String URL = "jdbc:mariadb://127.0.0.1:3306/rulestest";
	static final File CONFIG = new File("config/SpamMarshallConfig.xml");
	/**
	 * Bytes of the configuration file as found before the class ran; restoreConfig writes them
	 * back.
	 */
	static byte[] shippedConfig;

	/** A custom filter plug-in, loaded back from the database by its class name. */
	public static class SizeFilter extends CustomFilter {
		public String getFilterDescription() { return "size"; }
		public String getFilterName() { return "size"; }
		/**
		 * Always scores 0; only its class name, weight and enabled flag are compared.
		 */
		public int parseMessage(FormattedEmail email, StringBuffer origin, RulesProfile rulesProfile) { return 0; }
	}

	/** Writes a configuration that keeps rules in the database at url; returns the file it replaces. */
	static byte[] useDatabase(String url) throws Exception {
		// The old bytes are read before the file is overwritten and are returned so that the
		// caller can restore them. RulesProfileDbFallbackTest calls this too, with a URL where
		// nothing answers.
		byte[] old = Files.readAllBytes(CONFIG.toPath());
		// Each of these is written out explicitly as false, which turns those features off in the
		// test configuration.
		String[] flags = {"smtpAuthRequired", "honeyPot", "spamWall", "sendStatusEmailNotification", "challengeResponseEnabled",
				"exchangerEnabled", "ldapLookupRequired", "exchange55", "multiDomain", "sendSMTPErrorOnSpam",
				"includeRecipientInLiveUpdate", "submitPhishing", "logConsoleStatements", "autoUpdateEnabled",
				"autoUpdateNotificationEnabled", "sendAutoUpdateNotification", "allowRR", "popFetchEnabled", "rewriteEmailBeforeSending"};
		StringBuffer xml = new StringBuffer("<SpamMarshallConfiguration><maxClientConnection>20</maxClientConnection>"
				+ "<connectorServerPort>9090</connectorServerPort><webServerPort>8080</webServerPort>");
		for (int i = 0; i < flags.length; i++) {
			xml.append("<" + flags[i] + ">false</" + flags[i] + ">");
		}
		xml.append("<DbUsedForPersistence>true</DbUsedForPersistence><dbURL>" + url + "</dbURL>"
				+ "<jdbcClassName>org.mariadb.jdbc.Driver</jdbcClassName><dbUserId>rulestest</dbUserId>"
				+ "<dbPassword>rulestest</dbPassword></SpamMarshallConfiguration>");
		FileOutputStream out = new FileOutputStream(CONFIG);
		out.write(xml.toString().getBytes("ISO-8859-1"));
		out.close();
		SpamMarshallConfig.CURRENT_PROG = SpamMarshallConfig.PROG_POP_MARSHALL;
		return old;
	}

	@BeforeClass
	public static void writeConfig() throws Exception {
		shippedConfig = useDatabase(URL);
	}

	@AfterClass
	public static void restoreConfig() throws Exception {
		Files.write(CONFIG.toPath(), shippedConfig);
	}

	/** Removes the rows of the profiles used here, so each test starts from none. */
	@Before
	public void deleteRows() throws Exception {
		// Every table here is cleared by profileid. Profile 0 is the template that
		// newProfileHoldsTheTemplateFilters saves, and 61 and 62 are the profiles the tests
		// create, so no test reads rows that another test or run left behind.
		String[] tables = {"profile", "bodyfilter", "headerfilter", "senderfilter", "subjectfilter", "attachmentfilter",
				"customfilter", "rblserver", "blacklistedip", "whitelistedip"};
		Connection c = DriverManager.getConnection(URL, "rulestest", "rulestest");
		for (int i = 0; i < tables.length; i++) {
			// Only the table name is joined into the SQL; the three ids are bound as parameters.
			PreparedStatement s = c.prepareStatement("delete from " + tables[i] + " where profileid in (?, ?, ?)");
			s.setInt(1, 0);
			s.setInt(2, 61);
			s.setInt(3, 62);
			s.executeUpdate();
			s.close();
		}
		c.close();
	}

	/** One rule of each kind. */
	static void fill(RulesProfile p) throws Exception {
		// Both booleans are set to true on this filter so that the read-back compare covers them,
		// while the casino filter keeps its own settings.
		BodyFilter body = new BodyFilter("cheap pills", 40, ContentFilter.OPP_CONTAINS);
		body.setPreProcessor(true);
		body.setMatchCase(true);
		p.addBodyFilter(body);
		p.addBodyFilter(new BodyFilter("casino", 50, ContentFilter.OPP_WORD));
		HeaderFilter header = new HeaderFilter("undisclosed", 30, ContentFilter.OPP_STARTS_WITH);
		header.setHeaderPart(HeaderFilter.HPART_TO);
		p.addHeaderFilter(header);
		p.addSenderFilter(new SenderFilter("spammerland.com", 60, ContentFilter.OPP_ENDS_WITH));
		p.addSubjectFilter(new SubjectFilter("viagra", 70, ContentFilter.OPP_CONTAINS));
		p.addAttachmentFilter(new AttachmentFilter(".exe", 80, ContentFilter.OPP_ENDS_WITH));
		// The read-back is compared by getClass().getName(), so the database must give back an
		// instance of this very nested class.
		SizeFilter custom = new SizeFilter();
		custom.setWeight(25);
		custom.setEnabled(true);
		p.addCustomFilter(custom);
		RBLServer rbl = new RBLServer();
		rbl.setShortName("LBL");
		rbl.setFullName("Loopback list");
		rbl.setDescription("test list");
		rbl.setDomain("bl.localhost");
		rbl.setIpReversed(true);
		rbl.setFirstIPOnly(false);
		rbl.setEnabled(true);
		rbl.setResultIfBlackListed("127.0.0.2");
		rbl.setSiteUrl("http://localhost/");
		rbl.setLookupUrl("http://localhost/lookup");
		rbl.setMsgIfFound("listed");
		rbl.setScore(90);
		p.addRBLServer(rbl);
	}

	/** The profile's rules as sorted text; with all, also its IP lists and weights. */
	static List rules(RulesProfile p, boolean all) {
		ArrayList out = new ArrayList();
		Vector filters = new Vector(p.getBodyFilters());
		filters.addAll(p.getHeaderFilters());
		filters.addAll(p.getSenderFilters());
		filters.addAll(p.getSubjectFilters());
		filters.addAll(p.getAttachmentFilters());
		for (int i = 0; i < filters.size(); i++) {
			ContentFilter f = (ContentFilter) filters.get(i);
			// One line per content filter: type, value, operator, weight and match case, plus the
			// preprocessor flag for body filters and the header part for header filters.
			String s = f.getFilterTypeStr() + "|" + f.getValue() + "|" + f.getOperator() + "|" + f.getWeight() + "|" + f.isMatchCase();
			if (f instanceof BodyFilter) s += "|" + ((BodyFilter) f).isPreProcessor();
			if (f instanceof HeaderFilter) s += "|" + ((HeaderFilter) f).getHeaderPart();
			out.add(s);
		}
		for (int i = 0; i < p.getCustomFilters().size(); i++) {
			CustomFilter f = (CustomFilter) p.getCustomFilters().get(i);
			out.add("custom|" + f.getClass().getName() + "|" + f.getWeight() + "|" + f.isEnabled());
		}
		for (int i = 0; i < p.getRBLServers().size(); i++) {
			RBLServer r = (RBLServer) p.getRBLServers().get(i);
			out.add("rbl|" + r.getShortName() + "|" + r.getFullName() + "|" + r.getDescription() + "|" + r.getDomain() + "|" + r.isIpReversed()
					+ "|" + r.isFirstIPOnly() + "|" + r.isEnabled() + "|" + r.getResultIfBlackListed() + "|" + r.getSiteUrl()
					+ "|" + r.getLookupUrl() + "|" + r.getMsgIfFound() + "|" + r.getScore());
		}
		// IP lists, weights, thresholds and version are added only for a full compare. The
		// template test passes false because only the rules are compared there, and it checks the
		// score threshold on its own.
		if (all) {
			for (Iterator i = p.getBlackListedIP(); i.hasNext();) out.add("black|" + i.next());
			for (Iterator i = p.getWhiteListedIP(); i.hasNext();) out.add("white|" + i.next());
			out.add("profile|" + p.getContentWeight() + "|" + p.getDomainValidationWeight() + "|" + p.getIpWeight()
					+ "|" + p.getGreyAreaThreshold() + "|" + p.getScoreThreshold() + "|" + p.getProfileVersion());
		}
		// Sorting makes the compare ignore the order in which the storage returns rules.
		Collections.sort(out);
		return out;
	}

	@Test
	public void savedProfileReadsBackEqual() throws Exception {
		// Removed first so that the check at the end can tell that nothing was written to an XML
		// file.
		new File("config/Profile_61.xml").delete();
		RulesProfile profile = REProfileManager.getInstance().getProfile(61);
		fill(profile);
		profile.addBlackListedIP("10.9.8.7");
		profile.addBlackListedIP("10.9.8.6");
		profile.addWhiteListedIP("127.0.0.1");
		profile.setContentWeight(70);
		profile.setDomainValidationWeight(20);
		profile.setIpWeight(10);
		profile.setGreyAreaThreshold(45);
		// The first save of 61 after its rows were deleted. The second save, after the threshold
		// and version change, must update the profile row.
		assertTrue(profile.saveProfile());
		profile.setScoreThreshold(90);
		profile.setProfileVersion(7);
		assertTrue("a second save updates the profile row", profile.saveProfile());

		// The manager's copy of 61 is reset, so read comes from getProfile again instead of being
		// the object just saved.
		REProfileManager.getInstance().resetProfile(61);
		RulesProfile read = REProfileManager.getInstance().getProfile(61);
		assertEquals(rules(profile, true), rules(read, true));
		// 12 lines: six content filters, one custom filter, one RBL server, two black-listed IPs,
		// one white-listed IP and one profile line.
		assertEquals(12, rules(read, true).size());
		assertTrue("read from the database", SpamMarshallConfig.getInstance().isDbUsedForPersistence() && !new File("config/Profile_61.xml").exists());
	}

	@Test
	public void newProfileHoldsTheTemplateFilters() throws Exception {
		// Profile 0 serves as the template. Its rows were deleted before this test, so it holds
		// only what fill adds.
		RulesProfile template = REProfileManager.getInstance().getProfile(0);
		fill(template);
		template.setScoreThreshold(85);
		assertTrue(template.saveProfile());

		// 62 has no rows, so the profile returned is built from the template. The compare expects
		// the same eight rules (six content filters, one custom filter, one RBL server) and
		// threshold 85.
		RulesProfile fresh = REProfileManager.getInstance().getProfile(62);
		assertEquals(rules(template, false), rules(fresh, false));
		assertEquals(8, rules(fresh, false).size());
		assertEquals(85, fresh.getScoreThreshold());
		// Persistence stays on the database; RulesProfileDbFallbackTest shows this turning false
		// when the database can't be reached.
		assertTrue(SpamMarshallConfig.getInstance().isDbUsedForPersistence());
	}

	@Test
	public void unreadableFilterRowFailsTheRead() throws Exception {
		REProfileManager.getInstance().resetProfile(61);
		RulesProfile profile = REProfileManager.getInstance().getProfile(61);
		profile.addBodyFilter(new BodyFilter("casino", 50, ContentFilter.OPP_WORD));
		assertTrue(profile.saveProfile());
		Connection c = DriverManager.getConnection(URL, "rulestest", "rulestest");
		PreparedStatement s = c.prepareStatement("update bodyfilter set matchCase = null where profileid = ?");
		s.setInt(1, 61);
		s.executeUpdate();
		c.close();
		REProfileManager.getInstance().resetProfile(61);
		// A body filter row with a null matchCase must make readProfile return false.
		assertFalse(new RulesProfileAdapterForDb().readProfile(profile));
	}
}
