/*
 * Loads and stores the application's settings as an XML file at a fixed relative path, mapping
 * each named element to a setter or getter of SpamMarshallConfig. readSpamMarshallConfig first
 * checks that the file exists, then has the inherited readConfigFile parse it, and only then looks
 * up each value by element name. The nested popFetchers section becomes PopFetcherHolder objects
 * added to the config's list. saveSpamMarshallConfig builds a new tree in the inherited document
 * field: one root child per setting, one popFetcher element per holder, padding nodes between
 * them, and a final saveDocument call. A value only survives a save-then-read cycle when the
 * element name written matches the name read.
 */
package com.dorvivex.spammarshall.util;

import com.synametrics.commons.util.config.ConfigurationAdapter;
import com.synametrics.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All XML access goes through inherited members: document, createNewDocument, readConfigFile,
 * saveDocument, getEmbeddedNodeValue, getEmbeddedNodeValueInt, goDeepAndGetElementNode and
 * extraPadding. This class adds only the mapping between element names and SpamMarshallConfig
 * properties.
 */
public class SpamMarshallAdapter extends ConfigurationAdapter {

	/**
	 * Relative path, so java.io.File resolves it against the process working directory. Both
	 * reading and saving use it, so the two meet at the same file only when run from the same
	 * directory.
	 */
	private static final String CONFIG_FILE_NAME = "config/SpamMarshallConfig.xml";

	/**
	 * Fills one holder from the child elements of a single popFetcher node, looking up five names
	 * that match those writePopFetcher writes. popFetchCount is the only numeric field, and 0 is
	 * passed as its fallback; the other four are stored as the helper returns them.
	 */
	private void readPopFetcher(PopFetcherHolder aHolder, Node aNode){
		aHolder.setPopFetchPopServer(getEmbeddedNodeValue(aNode, "popFetchPopServer"));
		aHolder.setPopFetchPwd(getEmbeddedNodeValue(aNode, "popFetchPwd"));
		aHolder.setPopFetchRecipient(getEmbeddedNodeValue(aNode, "popFetchRecipient"));
		aHolder.setPopFetchUser(getEmbeddedNodeValue(aNode, "popFetchUser"));
		aHolder.setPopFetchCount(getEmbeddedNodeValueInt(aNode, "popFetchCount", 0));
	}

	/**
	 * Reads the configuration file into the given config object.
	 * 
	 * @param aConfig
	 * @return false if the file is missing, unreadable or invalid
	 * 
	 */
	public boolean readSpamMarshallConfig(SpamMarshallConfig aConfig) {

		// Checking existence first means a missing file returns false before any parsing, and
		// aConfig is left untouched.
		if (new File(CONFIG_FILE_NAME).exists() == false) {
			return false;
		}

		// A parse failure also returns false before any setter runs, so aConfig is again
		// unchanged.
		if (readConfigFile(CONFIG_FILE_NAME) == false) {
			return false;
		}

		// Reused: it first holds the popFetchers element and is then overwritten with each child
		// node inside the loop.
		Node aNode = null;
		try {

			// Any exception in this block jumps to the catch below, but setters that already ran
			// keep their values. For example, a non-numeric webServerPort leaves dbUrl,
			// jdbcClassName, maxConnections, password and port already set on aConfig.
			aConfig.setDbUrl(getEmbeddedNodeValue("dbURL"));
			aConfig.setJdbcClassName(getEmbeddedNodeValue("jdbcClassName"));
			// Plain Integer.parseInt with no fallback makes maxClientConnection,
			// connectorServerPort and webServerPort required numbers. A value such as "abc" throws
			// NumberFormatException and aborts the whole read.
			aConfig.setMaxConnections(Integer.parseInt(getEmbeddedNodeValue("maxClientConnection")));
			aConfig.setPassword(getEmbeddedNodeValue("dbPassword"));
			aConfig.setPort(Integer.parseInt(getEmbeddedNodeValue("connectorServerPort")));
			aConfig.setWebServerPort(Integer.parseInt(getEmbeddedNodeValue("webServerPort")));
			aConfig.setUserId(getEmbeddedNodeValue("dbUserId"));
			// The equals("true") pattern is case-sensitive, so only the exact text "true" gives
			// true; "TRUE" or "yes" give false.
			aConfig.setDbUsedForPersistence(getEmbeddedNodeValue("DbUsedForPersistence").equals("true") ? true : false);
			aConfig.setSmtpHost(getEmbeddedNodeValue("smtpHost"));
			aConfig.setSmtpUser(getEmbeddedNodeValue("smtpUser"));
			aConfig.setSmtpBindIP(getEmbeddedNodeValue("smtpBindIP"));
			aConfig.setSmtpPassword(getEmbeddedNodeValue("smtpPassword"));
			// Unlike the other flags, this one uses equalsIgnoreCase, so "TRUE" or "True" also
			// turn SMTP authentication on.
			aConfig.setSmtpAuthRequired(getEmbeddedNodeValue("smtpAuthRequired").equalsIgnoreCase("true") ? true : false);
			aConfig.setVmParams(getEmbeddedNodeValue("additionalVMParams"));
			aConfig.setHoneyPot(getEmbeddedNodeValue("honeyPot").equals("true") ? true : false);
			// Inverted test: only the exact text "false" turns this off, and any other value, such
			// as "" or "no", gives true. submitPhishing, autoUpdateEnabled,
			// autoUpdateNotificationEnabled, sendAutoUpdateNotification and allowRR follow the
			// same rule.
			aConfig.setSpamWall(getEmbeddedNodeValue("spamWall").equals("false") ? false : true);
			// The second argument is the fallback handed to the helper: 25 for both proxyPort and
			// targetSmtpPort, then 60 and 30 for the retry count and interval below.
			aConfig.setProxySmtpPort(getEmbeddedNodeValueInt("proxyPort", 25));
			aConfig.setTargetSmtpHost(getEmbeddedNodeValue("targetSmtpHost"));
			aConfig.setTargetSmtpPort(getEmbeddedNodeValueInt("targetSmtpPort", 25));
			aConfig.setSmtpRetryCount(getEmbeddedNodeValueInt("smtpRetryCount", 60));
			aConfig.setSmtpRetryInterval(getEmbeddedNodeValueInt("smtpRetryInterval", 30));
			aConfig.setAdminEmail(getEmbeddedNodeValue("adminEmail"));
			aConfig.setStatusEmailNotification(getEmbeddedNodeValue("sendStatusEmailNotification").equals("true") ? true
					: false);
			aConfig.setDnsServer(getEmbeddedNodeValue("dnsServer"));
			aConfig.setChallengeResponseEmail(getEmbeddedNodeValue("challengeResponseEmail"));
			aConfig.setChallengeResponseEnabled(getEmbeddedNodeValue("challengeResponseEnabled").equals("true") ? true
					: false);
			// Fallbacks continue: 300 for the challenge-response threshold and 30 for the noop
			// interval.
			aConfig.setChallengeResponseThreshold(getEmbeddedNodeValueInt("challengeResponseThreshold", 300));
			aConfig.setProxyNoopInterval(getEmbeddedNodeValueInt("proxyNoopInterval", 30));
			aConfig.setJvmPath(getEmbeddedNodeValue("vmPath"));
			// -1 is the fallback for donate; the save writes back whatever value aConfig holds, so
			// a later read returns that value instead.
			aConfig.setDonate(getEmbeddedNodeValueInt("donate", -1));
			aConfig.setDonationEmail(getEmbeddedNodeValue("donationEmail"));
			aConfig.setVerifyWithExchange(getEmbeddedNodeValue("exchangerEnabled").equals("true") ? true : false);
			aConfig.setLdapLookupRequired(getEmbeddedNodeValue("ldapLookupRequired").equals("true") ? true : false);
			aConfig.setIsExchange55(getEmbeddedNodeValue("exchange55").equals("true") ? true : false);
			// Stored as read into the encrypted-password property; the save writes it back from
			// the same property, so the text passes through this class unchanged.
			aConfig.setEncryptedLdapPwd(getEmbeddedNodeValue("ldapPwd"));
			aConfig.setLdapUser(getEmbeddedNodeValue("ldapUser"));
			aConfig.setLdapRootName(getEmbeddedNodeValue("ldapRootName"));
			aConfig.setLdapServerHost(getEmbeddedNodeValue("ldapServer"));
			aConfig.setLdapScore(getEmbeddedNodeValueInt("ldapScore", 500));
			aConfig.setNtServiceCommand(getEmbeddedNodeValue("ntServiceCommand"));
			aConfig.setSmtpSignature(getEmbeddedNodeValue("smtpSignature"));
			aConfig.setMultiDomain(getEmbeddedNodeValue("multiDomain").equals("true") ? true : false);
			aConfig.setSendSMTPErrorWhenQuarantined(getEmbeddedNodeValue("sendSMTPErrorOnSpam").equals("true") ? true
					: false);
			aConfig.setIncludeRecipientInLiveUpdate(getEmbeddedNodeValue("includeRecipientInLiveUpdate").equals("true") ? true
					: false);
			aConfig.setEmailLogFileName(getEmbeddedNodeValue("emailLogFile"));
			aConfig.setSubmitPhishing(getEmbeddedNodeValue("submitPhishing").equals("false") ? false : true);
			aConfig.setLogConsoleStatements(getEmbeddedNodeValue("logConsoleStatements").equals("true") ? true : false);
			aConfig.setAutoUpdateEnabled(getEmbeddedNodeValue("autoUpdateEnabled").equals("false") ? false : true);
			aConfig.setAutoUpdateNotificationEnabled(getEmbeddedNodeValue("autoUpdateNotificationEnabled").equals("false") ? false : true);
			aConfig.setSendAutoUpdateNotification(getEmbeddedNodeValue("sendAutoUpdateNotification").equals("false") ? false : true);
			aConfig.setAllowRemoteRestart(getEmbeddedNodeValue("allowRR").equals("false") ? false : true);
			aConfig.setPopFetchEnabled(getEmbeddedNodeValue("popFetchEnabled").equals("true") ? true : false);
			// 15 is the fallback for popFetchInterval.
			aConfig.setPopFetchInterval(getEmbeddedNodeValueInt("popFetchInterval",15));
			aConfig.setRewriteEmailBeforeSending(getEmbeddedNodeValue("rewriteEmailBeforeSending").equals("true") ? true : false);
			
			// Read the data related to all POP Fetchers
			aNode = goDeepAndGetElementNode("popFetchers", 5);
			// A null result means there is no popFetchers section, and the list is left as it was.
			// Holders are appended to whatever getPopFetchList already contains, since the list is
			// not cleared here.
			if ( aNode != null ){
				// Loop through the tree and read each element
				NodeList nodeList = aNode.getChildNodes();
			    for( int i= 0;  i < nodeList.getLength(); i++) {
			         aNode = nodeList.item( i );
			         // Only element children become holders, so text and comment nodes between
			         // them are skipped. Every element child counts, whatever its tag name.
			         if ( aNode.getNodeType() == Node.ELEMENT_NODE ) {
			        	 PopFetcherHolder oneHolder = new PopFetcherHolder();
			        	 readPopFetcher(oneHolder, aNode);
			     		 aConfig.getPopFetchList().add(oneHolder);
			         }
			    }
			}

			// archiveAfter is lenient, unlike the required numbers above. A null value gives 3.
			// Non-numeric text such as "abc", or "" (parseInt throws on empty text), logs a
			// warning and also gives 3, and the read still succeeds.
			String buf = getEmbeddedNodeValue("archiveAfter");
			try {
				aConfig.setArchiveAfter(buf == null ? 3 : Integer.parseInt(buf));
			} catch (NumberFormatException ex) {
				LoggingFW.log(30000, this, "The archiveAfter field in configuration is invalid '" + buf
						+ "'. Will be set to 3");
				aConfig.setArchiveAfter(3);
			}

		} catch (Exception e) {
			// Catches anything thrown above, logs only its message and reports failure, leaving
			// aConfig partly filled.
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}

		// Reached only when the file existed, parsed, and every lookup and conversion above
		// finished.
		return true;
	}

	/**
	 * Appends five children to aFetcherNode in a fixed order. extraPadding(3) precedes each child
	 * and extraPadding(2) follows the last. Always returns true. The names match those
	 * readPopFetcher looks up, so element order does not matter when reading.
	 */
	private boolean writePopFetcher(PopFetcherHolder aHolder, Node aFetcherNode){
		Node aNode;

		// "" + int converts the count to text, e.g. 3 becomes "3", which readPopFetcher parses
		// back as an int.
		aNode = document.createElement("popFetchCount");
		aNode.appendChild(document.createTextNode("" + aHolder.getPopFetchCount()));
		aFetcherNode.appendChild(extraPadding(3));
		aFetcherNode.appendChild(aNode);

		aNode = document.createElement("popFetchPopServer");
		aNode.appendChild(document.createTextNode(aHolder.getPopFetchPopServer()));
		aFetcherNode.appendChild(extraPadding(3));
		aFetcherNode.appendChild(aNode);

		aNode = document.createElement("popFetchPwd");
		aNode.appendChild(document.createTextNode(aHolder.getPopFetchPwd()));
		aFetcherNode.appendChild(extraPadding(3));
		aFetcherNode.appendChild(aNode);

		aNode = document.createElement("popFetchRecipient");
		aNode.appendChild(document.createTextNode(aHolder.getPopFetchRecipient()));
		aFetcherNode.appendChild(extraPadding(3));
		aFetcherNode.appendChild(aNode);
		
		aNode = document.createElement("popFetchUser");
		// Prefixing "" means a null user is written as the text "null", following Java string
		// concatenation. The other string fields go to createTextNode directly.
		aNode.appendChild(document.createTextNode("" + aHolder.getPopFetchUser()));
		aFetcherNode.appendChild(extraPadding(3));
		aFetcherNode.appendChild(aNode);
		
		// Closing padding placed after the last child and before the popFetcher end tag.
		aFetcherNode.appendChild(extraPadding(2));

		return true;
	}

	/**
	 * Writes every setting from aConfig into a new document and saves it to CONFIG_FILE_NAME.
	 * Elements are written in a different order from the one the reader uses, which is harmless
	 * because the reader looks each one up by name. saveDocument runs even when a holder write
	 * returned false, because the return expression evaluates it before retVal.
	 */
	public boolean saveSpamMarshallConfig(SpamMarshallConfig aConfig) {
		boolean retVal = true;
		LoggingFW.log(10000, this, "About to a profile. File name is " + CONFIG_FILE_NAME);
		// Replaces the inherited document, so nothing from an earlier read is carried over; the
		// file is rebuilt entirely from aConfig.
		document = createNewDocument();

		Node aNodeRoot = document.createElement("SpamMarshallConfiguration");
		document.appendChild(aNodeRoot);
		Node aNode;

		aNode = document.createElement("dbURL");
		aNode.appendChild(document.createTextNode(aConfig.getDbUrl()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("jdbcClassName");
		aNode.appendChild(document.createTextNode(aConfig.getJdbcClassName()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		// The comment node is appended before the padding, so in the output it sits right after
		// the previous element.
		aNode = document.createComment("maxClientConnection refers to the maximum number of connector clients. You should not have change this setting");
		aNodeRoot.appendChild(aNode);
		aNode = document.createElement("maxClientConnection");
		aNode.appendChild(document.createTextNode("" + aConfig.getMaxConnections()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("dbPassword");
		aNode.appendChild(document.createTextNode(aConfig.getPassword()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("connectorServerPort");
		aNode.appendChild(document.createTextNode("" + aConfig.getPort()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("webServerPort");
		aNode.appendChild(document.createTextNode("" + aConfig.getWebServerPort()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("dbUserId");
		aNode.appendChild(document.createTextNode(aConfig.getUserId()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("smtpHost");
		aNode.appendChild(document.createTextNode(aConfig.getSmtpHost()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("smtpUser");
		aNode.appendChild(document.createTextNode(aConfig.getSmtpUser()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("smtpBindIP");
		aNode.appendChild(document.createTextNode(aConfig.getSmtpBindIP()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("smtpPassword");
		aNode.appendChild(document.createTextNode(aConfig.getSmtpPassword()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("smtpAuthRequired");
		// "" + boolean yields exactly "true" or "false", the forms the reader's equals and
		// equalsIgnoreCase checks recognise.
		aNode.appendChild(document.createTextNode("" + aConfig.isSmtpAuthRequired()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("additionalVMParams");
		aNode.appendChild(document.createTextNode(aConfig.getVmParams()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("archiveAfter");
		// Written as a plain number; the reader falls back to 3 only when this text is missing or
		// not numeric.
		aNode.appendChild(document.createTextNode("" + aConfig.getArchiveAfter()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("spamWall");
		// Writing "false" is the only way to keep spamWall off across a save and reload, because
		// the reader treats every other text as true.
		aNode.appendChild(document.createTextNode("" + aConfig.isSpamWall()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("proxyPort");
		aNode.appendChild(document.createTextNode("" + aConfig.getProxySmtpPort()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("targetSmtpHost");
		aNode.appendChild(document.createTextNode(aConfig.getTargetSmtpHost()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("targetSmtpPort");
		aNode.appendChild(document.createTextNode("" + aConfig.getTargetSmtpPort()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("adminEmail");
		aNode.appendChild(document.createTextNode(aConfig.getAdminEmail()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("multiDomain");
		aNode.appendChild(document.createTextNode("" + aConfig.isMultiDomain()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("sendSMTPErrorOnSpam");
		aNode.appendChild(document.createTextNode("" + aConfig.isSendSMTPErrorWhenQuarantined()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("vmPath");
		aNode.appendChild(document.createTextNode(aConfig.getJvmPath()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("sendStatusEmailNotification");
		aNode.appendChild(document.createTextNode("" + aConfig.isStatusEmailNotification()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("dnsServer");
		aNode.appendChild(document.createTextNode(aConfig.getDnsServer()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("challengeResponseEmail");
		aNode.appendChild(document.createTextNode(aConfig.getChallengeResponseEmail()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("challengeResponseEnabled");
		aNode.appendChild(document.createTextNode("" + aConfig.isChallengeResponseEnabled()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("challengeResponseThreshold");
		aNode.appendChild(document.createTextNode("" + aConfig.getChallengeResponseThreshold()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("donationEmail");
		aNode.appendChild(document.createTextNode(aConfig.getDonationEmail()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("donate");
		aNode.appendChild(document.createTextNode("" + aConfig.getDonate()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("proxyNoopInterval");
		aNode.appendChild(document.createTextNode("" + aConfig.getProxyNoopInterval()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("exchangerEnabled");
		aNode.appendChild(document.createTextNode("" + aConfig.isVerifyWithExchange()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("ldapLookupRequired");
		aNode.appendChild(document.createTextNode("" + aConfig.isLdapLookupRequired()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("ldapPwd");
		// The "" prefix turns a null encrypted password into the text "null", unlike ldapUser
		// below, which is passed directly.
		aNode.appendChild(document.createTextNode("" + aConfig.getEncryptedLdapPwd()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("ldapUser");
		aNode.appendChild(document.createTextNode(aConfig.getLdapUser()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("ldapServer");
		aNode.appendChild(document.createTextNode(aConfig.getLdapServerHost()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("ldapRootName");
		aNode.appendChild(document.createTextNode(aConfig.getLdapRootName()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("ldapScore");
		aNode.appendChild(document.createTextNode("" + aConfig.getLdapScore()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("smtpSignature");
		aNode.appendChild(document.createTextNode(aConfig.getSmtpSignature()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("exchange55");
		aNode.appendChild(document.createTextNode("" + aConfig.isIsExchange55()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("includeRecipientInLiveUpdate");
		aNode.appendChild(document.createTextNode("" + aConfig.isIncludeRecipientInLiveUpdate()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("ntServiceCommand");
		aNode.appendChild(document.createTextNode(aConfig.getNtServiceCommand()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("emailLogFile");
		aNode.appendChild(document.createTextNode(aConfig.getEmailLogFileName()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("honeyPot");
		aNode.appendChild(document.createTextNode("" + aConfig.isHoneyPot()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);
		
		aNode = document.createElement("smtpRetryInterval");
		aNode.appendChild(document.createTextNode("" + aConfig.getSmtpRetryInterval()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);
		
		aNode = document.createElement("smtpRetryCount");
		aNode.appendChild(document.createTextNode("" + aConfig.getSmtpRetryCount()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("autoUpdateEnabled");
		aNode.appendChild(document.createTextNode("" + aConfig.isAutoUpdateEnabled()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);
		
		aNode = document.createElement("autoUpdateNotificationEnabled");
		aNode.appendChild(document.createTextNode("" + aConfig.isAutoUpdateNotificationEnabled()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);
		
		aNode = document.createElement("sendAutoUpdateNotification");
		aNode.appendChild(document.createTextNode("" + aConfig.isSendAutoUpdateNotification()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);
		
		aNode = document.createElement("submitPhishing");
		aNode.appendChild(document.createTextNode("" + aConfig.isSubmitPhishing()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);
		
		aNode = document.createElement("logConsoleStatements");
		aNode.appendChild(document.createTextNode("" + aConfig.isLogConsoleStatements()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("allowRR");
		aNode.appendChild(document.createTextNode("" + aConfig.isAllowRemoteRestart()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);
		
		aNode = document.createElement("popFetchEnabled");
		aNode.appendChild(document.createTextNode("" + aConfig.isPopFetchEnabled()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);
		
		aNode = document.createElement("popFetchInterval");
		aNode.appendChild(document.createTextNode("" + aConfig.getPopFetchInterval()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		aNode = document.createElement("rewriteEmailBeforeSending");
		aNode.appendChild(document.createTextNode("" + aConfig.isRewriteEmailBeforeSending()));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);
		
		// Write individual elements
		aNode = document.createElement("popFetchers");
	    // Raw List; each element is cast to PopFetcherHolder, so any other element type throws
	    // ClassCastException, which this method does not catch.
	    List holders = aConfig.getPopFetchList();
	    for ( int i = 0 ; i < holders.size() ; i++ ){
	    	Node aFetcherNode = document.createElement("popFetcher");
	    	// && short-circuits: once retVal is false, later holders are still appended as
	    	// popFetcher elements but writePopFetcher is not called for them. As writePopFetcher
	    	// always returns true, retVal stays true here.
	    	retVal = retVal && writePopFetcher((PopFetcherHolder) holders.get(i), aFetcherNode);
			aNode.appendChild(extraPadding(2));
			aNode.appendChild(aFetcherNode);
			// Padding argument 2 between holders and 1 after the last. With two holders, i=0 gets
			// 2 and i=1 gets 1. With an empty list the loop does not run and no padding is added.
			aNode.appendChild(extraPadding(i == (holders.size() - 1) ?  1 : 2 ));
	    }
		aNodeRoot.appendChild(extraPadding(1));
		// popFetchers is appended even when it has no children, so a later read finds the node and
		// adds no holders.
		aNodeRoot.appendChild(aNode);

		aNodeRoot.appendChild(extraPadding(1));
		// The explanatory comment is placed before DbUsedForPersistence, so it ends up directly
		// above that element in the saved file.
		aNodeRoot.appendChild(document.createComment("If DbUsedForPersistence is set to true, a relational database " + "will be used to store rules rather than an XML file. "
				+ "You must specify jdbcClassName, " + "dbURL, dbUserId & dbPassword "
				+ "that will specify necessary connection parameters"));
		aNode = document.createElement("DbUsedForPersistence");
		// Boolean + "" gives the same "true" or "false" text as the "" + boolean form used above.
		aNode.appendChild(document.createTextNode(aConfig.isDbUsedForPersistence() + ""));
		aNodeRoot.appendChild(extraPadding(1));
		aNodeRoot.appendChild(aNode);

		// Last padding, with argument 0, placed before the root's closing tag.
		aNodeRoot.appendChild(extraPadding(0));

		// The return value reflects the popFetcher writes and the saving of the document.
		return saveDocument(CONFIG_FILE_NAME) && retVal;
	}

}
