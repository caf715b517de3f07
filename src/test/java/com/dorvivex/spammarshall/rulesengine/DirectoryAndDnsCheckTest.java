/*
 * Calls private stages of RulesProfile that query outside servers, by reflection, against a local
 * in-memory LDAP directory and a DNS server on port 5353. startDirectory loads the schema and
 * entries from the test resources and writes profile 907 with domain weight 30 and two RBL lists
 * on one zone. It then points SpamMarshallConfig at the directory and the DNS server before
 * building the profile that every test shares. recipientCheck and check set config, build the
 * input, invoke a stage through call and return its reason text, which tests compare with exact
 * messages and scores. The profile and config are static and shared, so the test that moves the
 * LDAP host restores it in finally.
 */
package com.dorvivex.spammarshall.rulesengine;

import static org.junit.Assert.*;

import com.dorvivex.spammarshall.util.SpamMarshallConfig;
import com.synametrics.commons.util.TGlob;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.schema.Schema;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stages of RulesProfile.isSpam that ask outside servers, called as isSpam calls them (behind the licence
 * check): the recipient look-up against UnboundID's in-memory directory on 127.0.0.1:389 (src/test/resources/
 * directory*.ldif), the MX and RBL checks against dnsmasq on 127.0.0.1:5353 (src/test/resources/dnsmasq.conf,
 * started by .ci/run).
 */
public class DirectoryAndDnsCheckTest {
	private static InMemoryDirectoryServer directory;
	private static RulesProfile profile;

	@BeforeClass
	public static void startDirectory() throws Exception {
		// Resolves the folder holding directory.ldif on the classpath, so the schema file beside
		// it can be loaded by path.
		String data = new File(DirectoryAndDnsCheckTest.class.getResource("/directory.ldif").toURI()).getParent();
		InMemoryDirectoryServerConfig conf = new InMemoryDirectoryServerConfig("dc=corp,dc=example", "o=Org");
		conf.setSchema(Schema.getSchema(data + "/directory-schema.ldif"));
		conf.addAdditionalBindCredentials("cn=Administrator", "secret");
		conf.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 389, null));
		directory = new InMemoryDirectoryServer(conf);
		// The true argument clears any entries already present before the LDIF is imported.
		directory.importFromLDIF(true, data + "/directory.ldif");
		directory.startListening();

		FileWriter w = new FileWriter("config/Profile_907.xml");
		w.write("<SpamMarshallProfile><profileId>907</profileId><contentWeight>100</contentWeight><domainWeight>30</domainWeight>"
			+ "<ipWeight>100</ipWeight><possibleThreshold>50</possibleThreshold><scoreThreshold>100</scoreThreshold>"
			+ "<bypassAuthenticatedUsers>false</bypassAuthenticatedUsers><autoLearnSender>false</autoLearnSender>"
			+ "<rblServers><rblServer><weight>60</weight><description>t</description><domain>rbl.test</domain><enabled>true</enabled>"
			+ "<firstIPOnly>false</firstIPOnly><fullName>Test list</fullName><ipReversed>true</ipReversed><lookupURL></lookupURL>"
			+ "<displayMsg>Listed by the test list</displayMsg><returnedString>127.0.0.2</returnedString><shortName>TL</shortName>"
			+ "<webSite></webSite></rblServer><rblServer><weight>25</weight><description>t</description><domain>rbl.test</domain>"
			+ "<enabled>true</enabled><firstIPOnly>false</firstIPOnly><fullName>Other list</fullName><ipReversed>true</ipReversed>"
			+ "<lookupURL></lookupURL><displayMsg>Other</displayMsg><returnedString>127.0.0.4</returnedString><shortName>OL</shortName>"
			+ "<webSite></webSite></rblServer></rblServers></SpamMarshallProfile>");
		w.close();
		SpamMarshallConfig config = SpamMarshallConfig.getInstance();
		config.setLdapServerHost("127.0.0.1");
		config.setLdapUser("Administrator");
		config.setLdapPwd("secret");
		config.setDnsServer("127.0.0.1:5353"); // as SpamMarshallAdapter does for <dnsServer>
		// Built after the config is set, and kept in a static field for every test.
		profile = new RulesProfile(907);
	}

	@AfterClass
	public static void stopDirectory() {
		directory.shutDown(true);
	}

	/**
	 * Looks up a private stage by name and exact parameter types and invokes it on the shared
	 * profile; primitive parameters need boolean.class rather than Boolean.class.
	 */
	private static Object call(String stage, Class[] types, Object[] args) throws Exception {
		Method m = RulesProfile.class.getDeclaredMethod(stage, types);
		m.setAccessible(true);
		return m.invoke(profile, args);
	}

	private static String recipientCheck(boolean exchange55, String rootName, String recipient) throws Exception {
		// Each call sets the directory type and root name first, because the config is a shared
		// singleton that another test may have changed.
		SpamMarshallConfig.getInstance().setIsExchange55(exchange55);
		SpamMarshallConfig.getInstance().setLdapRootName(rootName);
		// The comma-separated string becomes a mutable ArrayList, the type the stage's signature
		// declares.
		ArrayList recipients = new ArrayList(Arrays.asList(recipient.split(",")));
		StringBuffer reason = new StringBuffer();
		Boolean valid = (Boolean)call("hasValidRecipient", new Class[] {ArrayList.class, StringBuffer.class}, new Object[] {recipients, reason});
		// Ties the two outputs together: a valid result must leave the reason empty, and an
		// invalid one must write it.
		assertEquals(valid.booleanValue(), reason.length() == 0);
		return reason.toString();
	}

	@Test
	public void recipientKnownOrNotInActiveDirectory() throws Exception {
		assertEquals("", recipientCheck(false, "corp.example", "jane@corp.example"));
		assertEquals("", recipientCheck(false, "corp.example", "j.roe@corp.example"));
		// An unknown user adds 500, and the reason line ends with TGlob.LINE_SEP.
		assertEquals("Email recipient is nobody@corp.example, but no such user exist on the server. Score increased by 500" + TGlob.LINE_SEP,
			recipientCheck(false, "corp.example", "nobody@corp.example"));
	}

	@Test
	public void oneKnownRecipientIsEnoughAndAnUnreachableDirectoryScoresNothing() throws Exception {
		// One known address among the recipients is enough to pass; two unknown ones get the
		// plural message.
		assertEquals("", recipientCheck(false, "corp.example", "nobody@corp.example,jane@corp.example"));
		assertEquals("Email recipients are a@corp.example, b@corp.example, but these users do not exist on the server. Score increased by 500"
			+ TGlob.LINE_SEP, recipientCheck(false, "corp.example", "a@corp.example,b@corp.example"));
		// Nothing listens on port 1, so the look-up fails; the stage is expected to add no score
		// in that case.
		SpamMarshallConfig.getInstance().setLdapServerHost("127.0.0.1:1");
		try {
			assertEquals("", recipientCheck(false, "corp.example", "nobody@corp.example"));
		} finally {
			SpamMarshallConfig.getInstance().setLdapServerHost("127.0.0.1");
		}
	}

	@Test
	public void recipientKnownOrNotInExchange55() throws Exception {
		// Exchange 5.5 mode with root name domain1 is expected to find the same users as the
		// Active Directory test.
		assertEquals("", recipientCheck(true, "domain1", "jane@corp.example"));
		assertEquals("", recipientCheck(true, "domain1", "j.roe@corp.example"));
		assertEquals("Email recipient is nobody@corp.example, but no such user exist on the server. Score increased by 500" + TGlob.LINE_SEP,
			recipientCheck(true, "domain1", "nobody@corp.example"));
	}

	private static String check(String stage, String from, String relayIp, String senderIp, int score) throws Exception {
		// The Received header carries relayIp, while senderIp goes separately to FormattedEmail
		// and to the RBL stage, so the two can differ.
		FormattedEmail mail = new FormattedEmail("Received: from relay ([" + relayIp + "]) by mx.corp.example\r\nFrom: Sam <sam@" + from
			+ ">\r\nTo: jane@corp.example\r\nSubject: Hello\r\n\r\nHello\r\n", senderIp);
		StringBuffer reason = new StringBuffer();
		// validateDomainMx takes only the mail and the reason; validateRblServers also takes the
		// sender IP and a false flag.
		Integer got = stage.equals("validateDomainMx")
			? (Integer)call(stage, new Class[] {FormattedEmail.class, StringBuffer.class}, new Object[] {mail, reason})
			: (Integer)call(stage, new Class[] {FormattedEmail.class, StringBuffer.class, String.class, boolean.class}, new Object[] {mail, reason, senderIp, Boolean.FALSE});
		assertEquals(score, got.intValue());
		return reason.toString();
	}

	@Test
	public void senderDomainWithoutMxScores() throws Exception {
		// A domain with an MX record scores 0; nomx.test scores 30, the profile's domain weight.
		assertEquals("", check("validateDomainMx", "withmx.test", "203.0.113.7", "203.0.113.7", 0));
		assertEquals("No MX record for domain 'nomx.test' found. Sender = sam@nomx.test" + TGlob.LINE_SEP,
			check("validateDomainMx", "nomx.test", "203.0.113.7", "203.0.113.7", 30));
	}

	@Test
	public void senderIpListedByRblScores() throws Exception {
		// An unlisted IP scores 0 on both lists.
		assertEquals("", check("validateRblServers", "withmx.test", "203.0.113.8", "203.0.113.8", 0));
		// The listed SMTP peer counts, not the unlisted first Received IP; the other list wants another answer
		assertEquals("IP Address 203.0.113.7 (Listed by the test list). Score increased by 60" + TGlob.LINE_SEP,
			check("validateRblServers", "withmx.test", "203.0.113.8", "203.0.113.7", 60));
	}
}
