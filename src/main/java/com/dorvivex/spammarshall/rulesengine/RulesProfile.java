package com.dorvivex.spammarshall.rulesengine;

import com.dorvivex.spammarshall.net.UserLookupByEmail;
import com.dorvivex.spammarshall.net.UserLookupByEmailForEx55;
import com.dorvivex.spammarshall.rulesengine.bayesian.BayesianFilter;
import com.dorvivex.spammarshall.rulesengine.bayesian.BayesianManager;
import com.dorvivex.spammarshall.rulesengine.reports.ReportCollector;
import com.dorvivex.spammarshall.rulesengine.reports.ReportCollectorManager;
import com.dorvivex.spammarshall.util.IjazatNama;
import com.dorvivex.spammarshall.util.LogFileWriter;
import com.dorvivex.spammarshall.util.Registrar;
import com.dorvivex.spammarshall.util.RulesProfileAdapter;
import com.dorvivex.spammarshall.util.RulesProfileAdapterForDb;
import com.dorvivex.spammarshall.util.RulesProfileSaver;
import com.dorvivex.spammarshall.util.ScheduledTask;
import com.dorvivex.spammarshall.util.ScheduledTaskManager;
import com.dorvivex.spammarshall.util.SmtpQueue;
import com.dorvivex.spammarshall.util.SpamMarshallConfig;
import com.dorvivex.spammarshall.util.SynametricsMail;
import com.synametrics.commons.exception.InvalidInputException;
import com.synametrics.commons.exception.SynametricsException;
import com.synametrics.commons.util.SequenceGenerator;
import com.synametrics.commons.util.TGlob;
import com.synametrics.commons.util.logging.LoggingFW;
import com.synametrics.commons.util.net.DNSLookup;
import com.synametrics.commons.util.regex.MatchingEngine;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class represents a set of rules to be used for scanning email messages and
 * deciding whether an incoming email is spam or not.
 */
public class RulesProfile implements ScheduledTask {

	/**
	 * This constant would define a value of the log category. This value would
	 * be used for logging purpose.
	 */
	private final static String LOG_CATEGORY = "com.dorvivex.spammarshall.rulesengine";
	
	/**
	 * DNS server used for the MX and RBL lookups
	 */
	private static String dnsName = "";
	
	/**
	 * Files listing recipients and senders whose messages get no disclaimer.
	 */
	private final static String FOOTER_EXCEPTIONS_TO_FILE = "config/footerExceptionsTo.dat";
	private final static String FOOTER_EXCEPTIONS_FROM_FILE = "config/footerExceptionsFrom.dat";
	
	/**
	 * This constant represents a message found to be spam.
	 */
	public final static int SPAM = 0;
	
	/**
	 * This contstant represents a message found to be good.
	 */
	public final static int GOOD = 1;
	
	/**
	 * This constant represents a message found to be neither good nor bad.
	 */
	public final static int POSSIBLE_SPAM = 2;
	
	/**
	 * This constant represents a message that has already been processed by
	 * Spam Marshall.
	 */
	public final static int RESTORED = 3;
	
	/**
	 * This constant represents the fact that the bayesian filter is currently disabled.
	 */
	public final static int BAYESIAN_DISABLED = 2;

	/**
	 * This constant represents the fact that the bayesian filter is currently enabled and
	 * actively processing.
	 */
	public final static int BAYESIAN_ENABLED = 3;
	
	/**
	 * This constant represents the fact that the bayesian filter is currently learning.
	 */
	public final static int BAYESIAN_LEARNING = 1;
	
	/**
	 * This constant denotes that the message in question was a response to 
	 * a challenge
	 */
	public final static int CHALLENGE_RESPONSE = 4;
	
	/**
	 * This list contains RBLServer objects. All these servers would be queried
	 * to decide whether current emails should be marked spam or not.
	 */
	private Vector rblServers;
	
	/**
	 * This list contains filters that would be applied on the body of an email message.
	 * This list might also contain filters that would be applied on the body
	 * of the email BEFORE it is parsed.
	 */
	private Vector bodyFilters;
	
	/**
	 * This list contains filters that would be applied on the headers of an email message:
	 * "To", "Cc", "Bcc" and "Content-Type".
	 */
	private Vector headerFilters;
	
	/**
	 * This list contains filters that would be applied on the sender of an email message
	 * in order to determine whether current email message is good or spam.
	 */
	private Vector senderFilters;
	
	/**
	 * This list containing filters that would be applied to the subject of an email message
	 * in order to determine whether current email message is good or spam.
	 */
	private Vector subjectFilters;
	
	/**
	 * This vector contains filters that would be applied to title of all attachments.
	 */
	private Vector attachmentFilters;
	
	/**
	 * If the total score of an email message is equal to or above this threshold value
	 * then that particular email message is marked as spam. 
	 */
	private int scoreThreshold;
	
	/**
	 * All email messages scoring between this threshold and ScoreThreshold are considered
	 * possible spam. These possible spam emails are saved separately.  
	 */
	private int greyAreaThreshold;
	
	/**
	 * Spam scoring at or above this value (when it is above 0) is not saved to the
	 * spam folder.
	 */
	private int deletionThreshold = 500;
	
	/**
	 * This field represents weight of contents of an email. If score of the contents of
	 * an email message is 50 and weight of the contents of an emial message is 80%, then
	 * 40 is added to the total score.
	 */
	private int contentWeight;
	
	/**
	 * This field represents weight of validity of sender domain of an email. If no MX record
	 * is found for the sender's domain, the domain validation score is weighted by this
	 * percentage before it is added to the total score.
	 */
	private int domainValidationWeight;

	/**
	 * This field represents weight of RBL Lookups of an email. The RBL score is weighted
	 * by this percentage before it is added to the total score of an email message.
	 */
	private int ipWeight;
	
	/**
	 * This value represents the ID of this profile. It is used for reports and for
	 * setting different rules for different groups of people. A profile with ID 0 is
	 * not saved by the scheduled task.
	 */
	private int profileId;
	
	/**
	 * SpamMarshall would auto learn email addresses of recipients of authenticated
	 * senders. Nothing is learned when the sender shares a domain with any recipient.
	 */
	private boolean autoLearnSender;
	
	/** This flag determines whether all authenticated SMTP users should bypass the entire anti-spam
	 * engine. Default value is false.
	 */
	private boolean bypassAuthenticatedUsers;
	
	/**
	 * Email sender IP addresses that should always be black listed for this profile. 
	 */
	private HashSet blackListedIPs;
	
	/**
	 * Email sender IP addresses that should always be trusted for this profile. 
	 */
	private HashSet whiteListedIPs;
	
	/**
	 * Black listed sender domains. An email whose sender domain is in this set
	 * gets a score above the spam threshold during domain validation.
	 */
	private HashSet blackListedDomains;
	
	/**
	 * This Set of domain names for which emails would never be marked as spam.
	 */
	private HashSet whiteListedDomains;

	/**
	 * This list has a list of all possible custom filters
	 */
	private Vector customFilters;
	
	/**
	 * Report Collector for this profile.
	 */
	private ReportCollector reportCollector;
	
	/**
	 * EMail Status listners. This map is populated at run time by the program.
	 * A listener can add itslef to this list so that it listens to what happens
	 * to an email.
	 * <p>
	 * Map contains the key/value pair in which key is the listener's toString() value
	 * and value is the listener itself.
	 */
	private HashMap statusListeners;
	
	/**
	 * Instance of bayesian manager class.
	 */
	private BayesianManager bayesianManager = null;
	
	/**
	 * Can have the values BAYESIAN_DISABLED, BAYESIAN_LEARNING or BAYESIAN_ENABLED. It
	 * represents the current status of Bayesian Filter.
	 */
	private int bayesianStatus;
	
	/** 
	 * Corpus count above which a learning bayesian filter becomes enabled
	 */
	private int bayesianLearningCurve;
	
	/**
	 * At any moment we are interested in knowing only some words in the document that
	 * could force the overall document to be classified as spam, or not spam.
	 */
	private int bayesianInterestingWordCount;
	
	/**
	 * A string might be repeated many times in a document, but we should only consider it
	 * this many times.
	 */
	private int bayesianMaxRepeat;
	
	/**
	 * Strings shorter than this are ignored.
	 */
	private int bayesianMinStringLength;
	
	/**
	 * This value decides how important is the score of bayesian analysis in the final
	 * spam mashall analysis. This can be tuned so that a higher weight is given to the
	 * bayesian filter so that it can over power other filters.
	 */
	private int bayesianScoreInSpamMarshall;
	
	/**
	 * This field represents the version of this rules file.
	 */
	private int profileVersion;
	
	/**
	 * When a spam is identified, user can take many different kinds of actions against that
	 * spam. For details, refer to MailAction class.
	 */
	private MailAction mailAction;
	
	/**
	 * The timestamp from which the program engine has been running.
	 */
	public static long serverRunningSince = 0;
	
	/**
	 * This field represents the fact whether this profile has been modified or not. If this 
	 * value is true then the profile has to be saved before application shut down. Otherwise
	 * some information might be lost.
	 */
	private boolean dirty = false;
		
	/**
	 * The message counters are synchronized on this string.
	 */
	private String scoreLock = "Used for synchronization";
	
	/**
	 * Saving the profile is synchronized on this string.
	 */
	private String saveLock = "Used for synchronization of save operation";

	public static int totalGoodCount = 0;
	
	public static int totalPossibleCount = 0;

	public static int totalSpamCount = 0;
	
	/**
	 * Name of the folder where all spam files are moved. This 
	 * value can be tuned by putting in a System Property.
	 */
	public static String DELETED_FOLDER = "SpamEmails";
	
	/**
	 * If an email is neither a spam, nor good, we call it a POSSIBLE_SPAM. Such
	 * emails are saved in this folder for later analysis.
	 */
	public static String POSSIBLE_FOLDER = "PossibleSpam";

	/**
	 * All good emails are saved in this folder.
	 */
	public static String GOOD_FOLDER = "GoodEmails";
	
	/**
	 * Any email corresponding to a challenge response emails contain this string
	 */
	public static String MSG_RESTORE_SUBJECT = "Message Confirmation - ";
	
	private HashSet footerExceptionsTo = null;
	private HashSet footerExceptionsFrom = null;
	
	private static int savedCount = 0;
	
	static {
		serverRunningSince = System.currentTimeMillis();
		
		DELETED_FOLDER = System.getProperty("deletedEmailsDir", "SpamEmails");
		File f = new File(DELETED_FOLDER);
		if (!f.exists()) {
			f.mkdir();
		}
		
		DELETED_FOLDER = f.getAbsolutePath();
		
		POSSIBLE_FOLDER = System.getProperty("possibleEmailsDir", "PossibleSpams");
		f = new File(POSSIBLE_FOLDER);
		if (!f.exists()) {
			f.mkdir();
		}
		
		POSSIBLE_FOLDER = f.getAbsolutePath();
		
		GOOD_FOLDER = System.getProperty("goodEmailsDir", "GoodEmails");
		f = new File(GOOD_FOLDER);
		if (!f.exists()) {
			f.mkdir();
		}
		
		GOOD_FOLDER = f.getAbsolutePath();
		
		LoggingFW.log(20000, LOG_CATEGORY, "Good folder is: " + GOOD_FOLDER);
		LoggingFW.log(20000, LOG_CATEGORY, "Spam folder is: " + DELETED_FOLDER);
		LoggingFW.log(20000, LOG_CATEGORY, "Possible spam folder is: " + POSSIBLE_FOLDER);
	}
	
	/**
	 * Creates the profile with the given ID and reads its rules.
	 */
	public RulesProfile(int profileId) {
		try {
			rblServers = new Vector(10);
			bodyFilters = new Vector(30);
			headerFilters = new Vector(10);
			senderFilters = new Vector(20);
			subjectFilters = new Vector(30);
			attachmentFilters = new Vector(5);
			blackListedDomains = new HashSet(23);
			whiteListedDomains = new HashSet(23);
			blackListedIPs = new HashSet(11);
			whiteListedIPs = new HashSet(11);
			customFilters = new Vector(10);
			statusListeners = new HashMap(5);
			this.profileId = profileId;
			
			SpamMarshallConfig.getInstance();
			if (SpamMarshallConfig.CURRENT_PROG != 4) {
				reportCollector = ReportCollectorManager.getInstance().getCollector(profileId);
				bayesianManager = new BayesianManager(this.profileId);
			}

			this.scoreThreshold = 75;
			this.mailAction = new MailAction();
			readProfile();

			if (SpamMarshallConfig.CURRENT_PROG == 1 
					|| SpamMarshallConfig.CURRENT_PROG == 2) {
				ScheduledTaskManager.getInstance().register(this);
			}
			
		} catch (SynametricsException ex) {}
	}

	/**
	 * Adds a new attachment filter to this profile.
	 * 
	 * @params aFilter AttachmentFilter object
	 */
	public void addAttachmentFilter(AttachmentFilter aFilter) {
		if (aFilter == null) {
			return;
		}
		
		attachmentFilters.add(aFilter);
		dirty = true;
	}
	
	/**
	 * Add a new domain to black listed domain for this profile. An example of adding
	 * domain is "spammerland.com".
	 * 
	 * @param domainName Black listed domain name 
	 */
	public void addBlackListDomain(String domainName) {
		if (domainName == null || domainName.trim().length() == 0) {
			return;
		}

		blackListedDomains.add(domainName.trim());
		dirty = true;
	}
	
	/**
	 * Add a new IP address to a list of IP addresses that are always black listed.
	 * 
	 * @param anIP IP Address as string
	 */
	public void addBlackListedIP(String anIP) {
		if (anIP == null || anIP.trim().length() == 0) {
			return;
		}

		if (anIP != null) {
			blackListedIPs.add(anIP.trim());
		}
		dirty = true;
	}
	
	/**
	 * Adds a new body filter to this profile. If the filter has been specified to be a Pre Processor,
	 * then it is applied on the main body before HTML handling. If not, then it is applied on the
	 * body after HTML handling.
	 * 
	 * @params aFilter BodyFilter object
	 */
	public void addBodyFilter(BodyFilter aFilter) {
		if (aFilter == null) {
			return;
		}
		
		bodyFilters.add(aFilter);
		dirty = true;
	}

	/**
	 * Adds a new custom filter to the list.
	 */
	public void addCustomFilter(CustomFilter aFilter) {
		if (aFilter == null) {
			return;
		}
		
		customFilters.add(aFilter);
		dirty = true;
	}
	
	/**
	 * Adds a new header filter to this profile.
	 */
	public void addHeaderFilter(HeaderFilter aFilter) {
		if (aFilter == null) {
			return;
		}
		
		headerFilters.add(aFilter);
		dirty = true;
	}
	
	/**
	 * @param aServer
	 */
	public void addRBLServer(RBLServer aServer) {
		if (aServer == null) {
			return;
		}
		
		rblServers.add(aServer);
		dirty = true;
	}
	
	/**
	 * Add a new sender filter to the current list.
	 * 
	 * @param aFilter
	 */
	public void addSenderFilter(SenderFilter aFilter) {
		if (aFilter == null) {
			return;
		}
		
		senderFilters.add(aFilter);
		dirty = true;
	}
	
	/**
	 * Add a new statulistener to this profile. This new listener will be invoked each time
	 * an email is processed.
	 */
	public void addStatusListener(EmailStatusListener aListener) {
		statusListeners.put(aListener.toString(), aListener);
		LoggingFW.log(10000, this, "A status listener is added to Rules Profile. Size = " + statusListeners.size());
	}

	/**
	 * Add a new subject filter to this profile.
	 * 
	 * @param aFilter SubjectFilter object
	 */
	public void addSubjectFilter(SubjectFilter aFilter) {
		if (aFilter == null) {
			return;
		}
		
		subjectFilters.add(aFilter);
		dirty = true;
	}
	
	/**
	 * Adds a domain to the white listed domains that isDomainWhiteListed checks.
	 *
	 * @param domainName
	 */
	public void addWhiteListedDomain(String domainName) {
		if (domainName == null || domainName.trim().length() == 0) {
			return;
		}
		
		whiteListedDomains.add(domainName.trim());
	}

	/**
	 * Add a new IP address to a list of IP addresses that are always trusted.
	 * 
	 * @param anIP IP Address as string
	 */
	public void addWhiteListedIP(String anIP) {
		if (anIP == null || anIP.trim().length() == 0) {
			return;
		}

		if (anIP != null) {
			whiteListedIPs.add(anIP.trim());
		}
	}

	private void learnSenderFilters(FormattedEmail fEmail) {
		if (!autoLearnSender) {
			return;
		}

		String sender = fEmail.getSendersEmail();
		if (sender == null || sender.trim().length() == 0) {
			return;
		}
		
		sender = sender.toLowerCase();

		String[] recipients = fEmail.getAllRecipients();
		if (recipients == null) {
			return;
		}

		for (int i = 0; i < recipients.length; i++) {
			// Nothing is learned if the sender shares a domain with any recipient
			if (fEmail.extractDomain(sender).equals(fEmail.extractDomain(recipients[i].toLowerCase()))) {
				return;
			}
		}

		boolean foundMatch = false;
		for (int i = 0; i < senderFilters.size(); i++) {
			SenderFilter oneFilter = (SenderFilter)senderFilters.get(i);

			for (int r = 0; r < recipients.length; r++) {
				String oneRec = recipients[r];
				if (oneRec == null || oneRec.length() == 0) {
					continue;
				}
				
				if (oneFilter.getValue().toLowerCase().trim().equals(oneRec.toLowerCase().trim())) {
					if (oneFilter.getWeight() > -1000) {
						oneFilter.setWeight(oneFilter.getWeight() - 5);
					}
					foundMatch = true;
				}
			} 
		}

		if (!foundMatch) {
			// Add each recipient as a new sender filter
			for (int i = 0; i < recipients.length; i++) {
				String oneRec = recipients[i];
				if (oneRec == null || oneRec.length() == 0) {
					continue;
				}

				SenderFilter newFilter = new SenderFilter(oneRec.toLowerCase().trim(), -5);
				newFilter.setOperator(ContentFilter.OPP_CONTAINS);
				addSenderFilter(newFilter);
			}
		}
		
	}
	
	private String buildFileName(int profileId, int totalScore) {
		return TGlob.intToStr(profileId, 5) + "_" + totalScore + "_" + TGlob.calculateDateString() + "_" + SequenceGenerator.getInstance().nextNumber("RulesProfile");
	}

	private int getLicenseCount() {
		File lf = new File(Registrar.getLicFile());
		if (!lf.exists()) {
			return -10000;
		}
		
		IjazatNama ij = new IjazatNama();
		int numLeft = ij.readFile();
		if (numLeft < 1) {
			return -10000;
		}
		
		return numLeft;
	}
	
	/**
	 * Logs the profile number when this object is finalized.
	 */
	public void finalize() {
		LoggingFW.log(10000, this, "Finalizing profile number: " + this.profileId);
	}

	private boolean shouldAppendDisclaimer(FormattedEmail aMsg) {
		if (aMsg == null) return false;
		
		try { 
			boolean exceptionFilesExist = false;
			if (footerExceptionsTo == null) {
				footerExceptionsTo = new HashSet(11);
				File expFile = new File(FOOTER_EXCEPTIONS_TO_FILE);
				if (expFile.exists()) {
					TGlob.fillSetWithFileEntries(footerExceptionsTo, expFile);
					exceptionFilesExist = true;
				}
			} else if (footerExceptionsTo.size() > 0) {
				exceptionFilesExist = true;
			}
			
			if (footerExceptionsFrom == null) {
				footerExceptionsFrom = new HashSet(11);
				File expFile = new File(FOOTER_EXCEPTIONS_FROM_FILE);
				if (expFile.exists()) {
					TGlob.fillSetWithFileEntries(footerExceptionsFrom, expFile);
					exceptionFilesExist = true;
				}
			} else if (footerExceptionsFrom.size() > 0) {
				exceptionFilesExist = true;
			}
			
			if (!exceptionFilesExist) {
				return true;
			}
			
			// "ALL_USERS" in either exception list means no disclaimer at all
			if (footerExceptionsFrom.contains("ALL_USERS") || footerExceptionsTo.contains("ALL_USERS")) {
				return false;
			}
	
			// Unless running as SpamWall, a message without recipients gets no disclaimer
			if (!SpamMarshallConfig.getInstance().isSpamWall()) {
				String[] allRecipients = aMsg.getAllRecipients();
				if (allRecipients == null || allRecipients.length == 0) {
					return false;
				}
			}
	
			String from = aMsg.getFrom();
			if (from != null) {
				Iterator fromGuys = footerExceptionsFrom.iterator();
				while (fromGuys.hasNext()) {
					// If any of these addresses are available, there will be no
					// disclaimer
					String oneLine = (String)fromGuys.next();
					if (from.toLowerCase().indexOf(oneLine.toLowerCase()) >= 0) {
						return false;
					}
				}
			}
		
			// Use the all recipients values.
			String [] recipients = aMsg.getAllRecipients();
			if (recipients == null) {
				return false;
			}
			
			for (int i = 0; i < recipients.length; i++) {
				Iterator toGuys = footerExceptionsTo.iterator();
				while (toGuys.hasNext()) {
					// If any of these addresses are available, there will be no
					// disclaimer
					String oneLine = (String)toGuys.next();
					if (recipients[i] != null && recipients[i].toLowerCase().indexOf(oneLine.toLowerCase()) >= 0) {
						return false;
					}
				}
			}
		} catch (Exception exp) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the complete attachments list. Might be useful for the UI if it needs
	 * to display a complete list of attachment filters. The valued that are returned
	 * are of data type AttachmentFilter.
	 */
	public Vector getAttachmentFilters() {
		return attachmentFilters;
	}

	/**
	 * Returns the corpus count of the good list. 
	 */
	public long getBayesianHamCorpusCount() {
		return bayesianManager.getHamList().getCorpusCount();
	}
	
	/**
	 * Returns total number of words in the good list. 
	 */
	public long getBayesianHamWordCount() {
		return bayesianManager.getHamList().getWordCount();
	}
	
	/**
	 * At any moment we are interested in knowing only some words in the document that
	 * could force the overall document to be classified as spam, or not spam.
	 */
	public int getBayesianInterestingWordCount() {
		return bayesianInterestingWordCount;
	}

	/**
	 * Corpus count above which a learning bayesian filter becomes enabled
	 */
	public int getBayesianLearningCurve() {
		return bayesianLearningCurve;
	}

	/**
	 * Returns the bayesian manager of this profile, or null if none was created.
	 */
	public BayesianManager getBayesianManager() {
		return bayesianManager;
	}
	
	/**
	 * Returns the maximum number of times a string can be used during the analysis.
	 */
	public int getBayesianMaxRepeat() {
		return bayesianMaxRepeat;
	}
	
	/**
	 * Returns the minimum length of any string for it to be used for bayesian analysis.
	 */
	public int getBayesianMinStringLength() {
		return bayesianMinStringLength;
	}
	
	/**
	 * This value decides how important is the score of bayesian analysis in the final
	 * spam mashall analysis. This can be tuned so that a higher weight is given to the
	 * bayesian filter so that it can over power other filters.
	 */
	public int getBayesianScoreInSpamMarshall() {
		return bayesianScoreInSpamMarshall;
	}

	/** 
	 * Returns the corpus count of the spam list. 
	 */
	public long getBayesianSpamCorpusCount() {
		return bayesianManager.getSpamList().getCorpusCount();
	}

	/** 
	 * Returns total number of words in the spam list. 
	 */
	public long getBayesianSpamWordCount() {
		return bayesianManager.getSpamList().getWordCount();
	}
	
	/**
	 * Returns the current status of bayesian filter. If the return value is BAYESIAN_DISABLED,
	 * then current filter is out of service.  A return value of BAYESIAN_LEARNING suggests
	 * that current Spam Marshall Engine is waiting for filter data to be built.
	 */
	public int getBayesianStatus() {
		return bayesianStatus;
	}

	/**
	 * Returns the complete list of black listed domains. Might be useful
	 * for the UI if it needs to display a complete list of domains. It
	 * returns an iterator and object of type String.
	 */
	public Iterator getBlackListedDomain() {
		return blackListedDomains.iterator();
	}
	
	public Iterator getBlackListedIP() {
		return blackListedIPs.iterator();
	}

	public int getBlackListedIPCount() {
		return blackListedIPs.size();
	}

	/**
	 * Returns a reference of the black listed IPs
	 */
	public Set getBlackListedIPSet() {
		return blackListedIPs;
	}

	/**
	 * Returns the complete body filters list. Might be useful for the UI 
	 * if it needs to display a complete list of body filters. The valued that 
	 * are returned are of data type BodyFilter.
	 */
	public Vector getBodyFilters() {
		return bodyFilters;
	}

	/**
	 * Returns the content weight
	 */
	public int getContentWeight() {
		return contentWeight;
	}
	
	/**
	 * Returns a list of all custom filters
	 */
	public Vector getCustomFilters() {
		return customFilters;
	}
	
	/**
	 * That score for this profile that a user wants to delete a spam 
	 * message. 
	 */
	public int getDeletionThreshold() {
		return deletionThreshold;
	}

	/**
	 * DNS server used for the MX and RBL lookups
	 */
	public static String getDnsName() {
		return dnsName;
	}
	
	/**
	 * Returns the domain validation weight
	 */
	public int getDomainValidationWeight() {
		return domainValidationWeight;
	}
	
	/**
	 * This value represents the score from which an email is categorized
	 * as "Possible Spam". Any value below this threshold is a good email,
	 * and anything at or above the score threshold is spam
	 */
	public int getGreyAreaThreshold() {
		return greyAreaThreshold;
	}
	
	/**
	 * Returns the complete header filters list. Might be useful for the UI 
	 * if it needs to display a complete list of header filters. The valued 
	 * that are returned are of data type HeaderFilter.
	 */
	public Vector getHeaderFilters() {
		return headerFilters;
	}
	
	/**
	 * Returns the IP weight
	 */
	public int getIpWeight() {
		return ipWeight;
	}
	
	/**
	 * Returns the mailaction object. This details what to do 
	 * with spam emails. For details about these features, please
	 * see documentation of MailAction class.
	 */
	public MailAction getMailAction() {
		return this.mailAction;
	}
	
	/**
	 * Returns the unique ID of this profile. This value could be used to 
	 * identify different profiles for sake of reports and statistics.
	 */
	public int getProfileId() {
		return profileId;
	}
	
	/**
	 * Returns the version number of this rules profile.
	 */
	public int getProfileVersion() {
		return profileVersion;
	}

	/**
	 * Returns the complete list of available RBL servers that are being used
	 * to validate senders. Might be useful for the UI if it needs
	 * to display a complete list of RBLServers. The value that is returned
	 * is of data type RBLServer.
	 */
	public Vector getRBLServers() {
		return rblServers;
	}
	
	/**
	 * Returns the name of this scheduled task.
	 */
	public String getScheduledTaskName() {
		return "Rules Engine - profile id = " + profileId;
	}
	
	/**
	 * @return int
	 */
	public int getScoreThreshold() {
		return scoreThreshold;
	}
	
	/**
	 * Returns the complete sender filters list. Might be useful for the UI 
	 * if it needs to display a complete list of sender filters. The 
	 * valued that are returned are of data type SenderFilter.
	 */
	public Vector getSenderFilters() {
		return senderFilters;
	}

	/**
	 * This method can be used by a listener classes to enumerate through all
	 * status listeners. These status listeners are registers through the
	 * method addStatusListener.
	 */
	public Iterator getStatusListeners() {
		return statusListeners.values().iterator();
	}
	
	/**
	 * Returns the complete subject filters list. Might be useful for the UI 
	 * if it needs to display a complete list of subject filters. The valued 
	 * that are returned are of data type SubjectFilter.
	 */
	public Vector getSubjectFilters() {
		return subjectFilters;
	}
	
	/**
	 * @return int
	 */
	public static int getTotalGoodCountForAllProfiles() {
		return totalGoodCount;
	}
	
	/**
	 * @return int
	 */
	public static int getTotalPossibleCountForAllProfiles() {
		return totalPossibleCount;
	}
	
	/**
	 * @return int
	 */
	public static int getTotalSpamCountForAllProfiles() {
		return totalSpamCount;
	}
	
	public Iterator getWhiteListedIP() {
		return whiteListedIPs.iterator();
	}

	public int getWhiteListedIPCount() {
		return whiteListedIPs.size();
	}
	
	/**
	 * @return boolean
	 */
	public boolean isAutoLearnSender() {
		return autoLearnSender;
	}
	
	/**
	 * This flag determines whether all authenticated SMTP users should bypass the 
	 * entire anti-spam engine. Default value is false.
	 * 
	 * @return
	 */
	public boolean isBypassAuthenticatedUsers() {
		return bypassAuthenticatedUsers;
	}

	/**
	 * Has anything changed in the profile that needs to be saved to file?
	 */
	public boolean isDirty() {
		return dirty;
	}
	

	/**
	 * Checks whether a domain has been marked black listed or not.
	 */
	public boolean isDomainBlackListed(String domainName) {
		if (blackListedDomains == null) {
			return false;
		}
		
		return blackListedDomains.contains(domainName);
	}

	/**
	 * Checks whether a domain has been marked white listed or not.
	 */
	public boolean isDomainWhiteListed(String domainName) {
		if (whiteListedDomains == null) {
			return false;
		}
		
		return whiteListedDomains.contains(domainName);
	}
	
	private boolean isMostlyNumeric(String input) {
		char[] inputChar = input.toCharArray();
		int totalNumbers = 0;
		int length = input.length();
		for (int i = 0; i < length; i++) {
			if (inputChar[i] >= '0' && inputChar[i] <= '9') {
				totalNumbers++;
			}
		}
		
		return totalNumbers > ((length * 40) / 100);
	}

	/**
	 * This method is used to test whether an email message is spam or not.
	 * 
	 * @param emailInput Original email message with its SMTP details
	 * @return the result of the mail action taken for the message
	 */
	public boolean isSpam(EmailMsgHolder emailInput, EmailCheckResult theResult) {
		// For a honey pot, take the sender IP from the X-SMOrgIP header
		extractHoneyPotIp(emailInput);

		if (SpamMarshallConfig.CURRENT_PROG != 3) {
			int licenseCount = getLicenseCount();
			if (licenseCount < 0) {
				LoggingFW.log(30000, this, TGlob.unGarber("kh`ld rhgs jbdgb snm kkhv dmhfmd rdktQ .cmtne mnhs`lqnemh drmdbhk nM"));
				return false;
			}
		}
		
		int totalScore = 0;
		int bayesianScore = 0;
		StringBuffer bayesianReason = new StringBuffer(512);
		theResult.setTsBeforeParse(System.currentTimeMillis());

		theResult.getPerfTime()[EmailCheckResult.PI_PRE_FORMATTED_OBJ_CREATE] = System.currentTimeMillis();
		LoggingFW.perf(1, this, "Message Formatting");
		FormattedEmail formattedMsg = new FormattedEmail(emailInput.getRawEmail(), emailInput.getSenderIP());
		LoggingFW.perf(0, this, "Message Formatting");
		theResult.getPerfTime()[EmailCheckResult.PI_POST_FORMATTED_OBJ_CREATE] = System.currentTimeMillis();
		
		// A message whose X-SMarshall code is a multiple of 53 has already been
		// processed and is not checked again. The program marks the mail it sends
		// itself, so the mark counts only on mail that came from this machine (or
		// not by SMTP).
		String marshallHeader = formattedMsg.getHeader("X-SMarshall", ",");
		if (marshallHeader != null && isSentFromThisMachine(emailInput.getSenderIP())) {
			try {
				int code = Integer.parseInt(marshallHeader);
				if (code % 53 == 0) {
					theResult.setMsgType(RESTORED);
					theResult.setTsAfterParse(System.currentTimeMillis());
					return false;
				}
			} catch (NumberFormatException ex) {
				// Do nothing. 
			}
		}		
		
		// Check if the current email is a response to a challenge, if yes
		// then restore the message from the file. Do not do any spam check.
		if (handleChallengeResponse(theResult, formattedMsg)) {
			return false;
		}

		// Check if these email users exist on an external LDAP server.
		// if at least one email exists, assume that the email is good.
		// Otherwise add the LDAP score.
		if (SpamMarshallConfig.getInstance().isLdapLookupRequired() && SpamMarshallConfig.CURRENT_PROG == 1) {
			// Authenticated users are not checked
			if (!emailInput.isUserAuthenticated() && !hasValidRecipient(emailInput.getRecipients(), theResult.getReason())) {
				totalScore = SpamMarshallConfig.getInstance().getLdapScore();
			}
		}
		
		totalScore += validateSenderIp(formattedMsg, theResult.getReason(), emailInput.getSenderIP(), emailInput.isSaveMetrics());
		if (isBypassAuthenticatedUsers()) {
			if (emailInput.isUserAuthenticated() && totalScore == 0 && emailInput.isSaveMetrics()) {
				totalScore = -1000;
				theResult.getReason().append("Sender has been authenticated by SMTP server. Score decreased by 1000").append(TGlob.LINE_SEP);
			}
		}		

		// If user was authenticated, learn the recipients as sender filters
		if (emailInput.isUserAuthenticated() && emailInput.isSaveMetrics()) {
			learnSenderFilters(formattedMsg);
		}
		
		theResult.getPerfTime()[EmailCheckResult.PI_PRE_CUSTOM] = System.currentTimeMillis();
		
		if (totalScore == 0) {
			LoggingFW.perf(1, this, "Total Custom Validation");
			totalScore = validateCustomFilters(formattedMsg, theResult.getReason(), emailInput.isSaveMetrics());
			LoggingFW.perf(0, this, "Total Custom Validation");
		}
		
		theResult.getPerfTime()[EmailCheckResult.PI_POST_CUSTOM] = System.currentTimeMillis();
		
		// So far so good. Will now continue with content validation
		int tempScore;
		if (contentWeight > 0 && totalScore >= -150) {
			LoggingFW.perf(1, this, "Content Validation");
			tempScore = validateContent(formattedMsg, theResult.getReason(), theResult, emailInput.isSaveMetrics());
			totalScore += (tempScore * contentWeight) / 100;
			LoggingFW.perf(0, this, "Domain Validation");
		}
		
		theResult.getPerfTime()[EmailCheckResult.PI_PRE_BAYESIAN] = System.currentTimeMillis();
		
		// Run the bayesian test
		if (totalScore >= 0) {
			bayesianScore = validateBayesian(formattedMsg, bayesianReason, theResult, emailInput.isSaveMetrics());
		}

		theResult.getPerfTime()[EmailCheckResult.PI_POST_BAYESIAN] = System.currentTimeMillis();
		
		if (domainValidationWeight > 0 && totalScore < scoreThreshold && totalScore >= 0) {
			LoggingFW.perf(1, this, "Domain Validation");
			theResult.getPerfTime()[EmailCheckResult.PI_PRE_MX_RECORD] = System.currentTimeMillis();
			tempScore = validateDomainMx(formattedMsg, theResult.getReason());
			theResult.getPerfTime()[EmailCheckResult.PI_POST_MX_RECORD] = System.currentTimeMillis();
			if (tempScore > 0) {
				if (emailInput.isSaveMetrics()) {
					reportCollector.addFilterCount("No MX Record Found", ReportCollector.FT_MXRECORDFILTER);
				}
			}
			totalScore += (tempScore * domainValidationWeight) / 100;
			LoggingFW.perf(0, this, "Domain Validation");
		}

		int rblScore = 0;
		if (this.ipWeight > 0 && totalScore < scoreThreshold && totalScore >= -150) {
			LoggingFW.perf(1, this, "IP Validation");
			theResult.getPerfTime()[EmailCheckResult.PI_PRE_RBL] = System.currentTimeMillis();
			rblScore = validateRblServers(formattedMsg, theResult.getReason(), emailInput.getSenderIP(), emailInput.isSaveMetrics());
			theResult.getPerfTime()[EmailCheckResult.PI_POST_RBL] = System.currentTimeMillis();
			LoggingFW.perf(0, this, "Domain Validation");
			totalScore += (rblScore * this.ipWeight) / 100;
		}
		
		if (rblScore == 0) {
			theResult.getReason().append(bayesianReason.toString());
			totalScore += bayesianScore;
		}

		int mailStatus;
		synchronized (scoreLock) {
			if (totalScore >= scoreThreshold) {
				mailStatus = SPAM;
				totalSpamCount++;
				if (emailInput.isSaveMetrics()) {
					reportCollector.incSpamCount();
				}

				if (emailInput.getSenderIP().length() > 0) {
					reportCollector.addSpammersIP(emailInput.getSenderIP());
				}
			} else if (totalScore >= this.greyAreaThreshold) {
				mailStatus = POSSIBLE_SPAM;
				if (emailInput.isSaveMetrics()) {
					reportCollector.incPossibleSpamCount();
				}
				totalPossibleCount++;
			} else {
				totalGoodCount++;
				if (emailInput.isSaveMetrics()) {
					reportCollector.incGoodCount();
				}
				mailStatus = GOOD;
			}
		}

		emailInput.setFinalScore(totalScore);
		String liveUpdateString;
		if (SpamMarshallConfig.getInstance().isIncludeRecipientInLiveUpdate() && emailInput.getRecipients() != null) {
			ArrayList allRecipients = emailInput.getRecipients();
			if (allRecipients.size() != 1) {
				StringBuffer tBuf = new StringBuffer();
				for (int i = 0; i < allRecipients.size(); i++) {
					tBuf.append(allRecipients.get(i).toString()).append(", "); 
				}
				liveUpdateString = formattedMsg.getSubject() + TGlob.LINE_SEP + "Profile ID: " + profileId + ", Recipients: " + tBuf.toString();
			} else {
				liveUpdateString = formattedMsg.getSubject() + TGlob.LINE_SEP + "Profile ID: " + profileId + ", Recipient: " 
						+ allRecipients.get(0).toString();
			}
		} else {
			liveUpdateString = formattedMsg.getSubject();
		}

		EngineMonitor aMonitor = new EngineMonitor(
				liveUpdateString, 
				theResult.getReason().toString(), 
				mailStatus, 
				totalScore, 
				totalGoodCount, 
				totalSpamCount, 
				totalPossibleCount, 
				profileId, 
				serverRunningSince);
		
		// Listeners and the email log are only used when metrics are saved
		if (emailInput.isSaveMetrics()) {
			notifyStatusListeners(aMonitor);
			writeEmailLog(aMonitor);
		}
		
		if (mailStatus == SPAM) {
			if (emailInput.isSaveMetrics()) {
				saveJunkEmail(emailInput.getRawEmail(), theResult.getReason().toString(), totalScore, theResult.getLocalFileName());
				// Train the spam list ONLY if the non bayesian part of the
				// score reaches the threshold
				if ((totalScore - bayesianScore) >= this.scoreThreshold) {
					bayesianManager.getSpamList().update(formattedMsg.getBayesianBody());
				}
			}
		} else if (mailStatus == POSSIBLE_SPAM) {
			if (emailInput.isSaveMetrics()) {
				savePossibleSpamEmail(emailInput.getRawEmail(), theResult.getReason().toString(), totalScore, theResult.getLocalFileName());
			}
		} else { // So this is a good email.
			if (emailInput.isSaveMetrics()) {
				saveGoodEmail(emailInput.getRawEmail(), theResult.getReason().toString(), totalScore, theResult.getLocalFileName());
				// Train the good list ONLY if the non bayesian part of the
				// score is below 10
				if ((totalScore - bayesianScore) < 10) {
					bayesianManager.getHamList().update(formattedMsg.getBayesianBody());
				}
			}
			
			if (SpamMarshallConfig.getInstance().appendDisclaimer() && shouldAppendDisclaimer(formattedMsg)) {
				String messageWithDisclaimer = formattedMsg.getRawMessageWithDisclaimer();
				if (messageWithDisclaimer != null && messageWithDisclaimer.length() > 1) {
					theResult.getModifiedBody().append(messageWithDisclaimer); 
				}
			}
		}

		if (emailInput.isSaveMetrics()) {
			reportCollector.addFilterCount("" + (totalScore), ReportCollector.FT_SCORE_DISTRIBUTION);
			reportCollector.setScore(totalScore);
			reportCollector.addMessageHistory(mailStatus);
			if (emailInput.getRecipients() == null) {
				LoggingFW.log(10000, this, "Writing RFC 822 Recipients rather than SMTP communication recipients to report");
				reportCollector.addRecipients(formattedMsg.getAllRecipients(), mailStatus, theResult.getLocalFileName().toString());
			} else {
				reportCollector.addRecipients(emailInput.getRecipients(), mailStatus, theResult.getLocalFileName().toString());
			}
		}
		
		theResult.setFinalScore(totalScore);
		theResult.setMsgType(mailStatus);
		theResult.setTsAfterParse(System.currentTimeMillis());
		return mailAction.takeAction(formattedMsg, theResult, emailInput.getRawEmail(), deletionThreshold);
	}
	
	/**
	 * This method is used to test whether an email message is spam or not.
	 * 
	 * @param emailMsg Original email message including headers before sending/receiving
	 * @return true if email is spam, otherwise false
	 */
	public boolean isSpam(String emailMsg, EmailCheckResult theResult, boolean saveMetrics) {
		EmailMsgHolder msgHolder = new EmailMsgHolder();
		msgHolder.setRawEmail(emailMsg);
		msgHolder.setRecipients(null);
		msgHolder.setSaveMetrics(saveMetrics);
		msgHolder.setSenderIP("");
		msgHolder.setUserAuthenticated(true);
		return isSpam(msgHolder, theResult);
	}
	
	/**
	 * This method is used to test whether an email message is spam or not. This
	 * version of the method will save metrics in this profile's report collector.
	 * 
	 * @param emailMsg Original email message including headers before sending/receiving
	 * @return true if email is spam, otherwise false
	 */
	public boolean isSpam(String emailMsg, EmailCheckResult theResult) {
		EmailMsgHolder msgHolder = new EmailMsgHolder();
		msgHolder.setRawEmail(emailMsg);
		msgHolder.setRecipients(null);
		msgHolder.setSaveMetrics(true);
		msgHolder.setUserAuthenticated(false);
		return isSpam(msgHolder, theResult);
	}
	
	/**
	 * This method is used to test whether an email message is spam or not. This
	 * version of the method will save metrics in this profile's report collector.
	 * 
	 * The modified subject is appended to modifiedSubject, and the message with its disclaimer
	 * (a good message, when disclaimers are on) to modifiedBody.
	 * 
	 * @param emailMsg Original email message including headers before sending/receiving
	 * @return true if email is spam, otherwise false
	 */
	public boolean isSpam(String emailMsg, StringBuffer modifiedSubject, StringBuffer modifiedBody) {
		EmailCheckResult aResult = new EmailCheckResult(); 
		EmailMsgHolder msgHolder = new EmailMsgHolder();
		msgHolder.setRawEmail(emailMsg);
		msgHolder.setRecipients(null);
		msgHolder.setSaveMetrics(true);
		msgHolder.setSenderIP("");
		msgHolder.setUserAuthenticated(true);
		
		boolean retValue = isSpam(msgHolder, aResult);
		if (aResult.getMsgType() == CHALLENGE_RESPONSE) {
			retValue = true;
		}
		
		modifiedSubject.append(aResult.getModifiedSubject());
		modifiedBody.append(aResult.getModifiedBody());
		return retValue;
	}

	/**
	 * The SMTP Recipients are passed in. IF one of these recipients exist on the LDAP
	 * server, then the email is treated as having a valid recipient. If the entire list
	 * of recipients are invalid, false is returned and the reason is added to spamLog.
	 */
	private boolean hasValidRecipient(ArrayList recipients, StringBuffer spamLog) {
		if (recipients == null || recipients.size() == 0) {
			// Without recipients there is nothing to check
			return true;
		}
		
		boolean retValue = false;
		boolean moreThanOneRecipients = false;
		
		// In case no valid recipient is found, this will contain the
		// list of recipients in user friendly fashion
		StringBuffer userEmails = new StringBuffer(512);
		for (int i = 0; i < recipients.size(); i++) {
			String oneEmail = (String)recipients.get(i);
			if (oneEmail == null || oneEmail.length() == 0) {
				// Ignore this BLANK recipient!
				continue;
			}
			
			try {
				boolean answer;
				if (SpamMarshallConfig.getInstance().isIsExchange55()) {
					answer = UserLookupByEmailForEx55.validateUser(
								oneEmail, 
								SpamMarshallConfig.getInstance().getLdapRootName(), 
								SpamMarshallConfig.getInstance().getLdapServerHost(), 
								SpamMarshallConfig.getInstance().getLdapUser(), 
								SpamMarshallConfig.getInstance().getLdapPwd(), 
								389);
				} else {
					UserLookupByEmail lookup = new UserLookupByEmail(oneEmail);
					answer = lookup.validateEmail(
						SpamMarshallConfig.getInstance().getLdapRootName(), 
						SpamMarshallConfig.getInstance().getLdapUser(), 
						SpamMarshallConfig.getInstance().getLdapPwd(), 
						SpamMarshallConfig.getInstance().getLdapServerHost());
					lookup.close();
				}
				
				if (answer) {
					retValue = true;
				} else {
					if (userEmails.length() == 0) {
						userEmails.append(oneEmail);
					} else {
						userEmails.append(", ").append(oneEmail);
						moreThanOneRecipients = true;
					}
				}
				
				// Do not break even if one of the recipients is valid; all
				// recipients are looked up.
			} catch (SynametricsException ex) {
				LoggingFW.log(30000, this, "Could not connect to the LDAP Server to authenticate user name. " + ex.getMessage());
				retValue = true; // We will not return as invalid user
				// since we really do not know what this
				// error means.
			}
		}
		
		if (!retValue) {
			if (moreThanOneRecipients) {
				spamLog.append("Email recipients are " + userEmails.toString() + ", but these users do not exist on the server. Score increased by " + SpamMarshallConfig.getInstance().getLdapScore() + TGlob.LINE_SEP);
			} else {
				spamLog.append("Email recipient is " + userEmails.toString() + ", but no such user exist on the server. Score increased by " + SpamMarshallConfig.getInstance().getLdapScore() + TGlob.LINE_SEP);
			}
		}
		return retValue;
	}

	private void writeEmailLog(EngineMonitor aMonitor) {
		String fileName = SpamMarshallConfig.getInstance().getEmailLogFileName();
		if (fileName == null || fileName.length() == 0) {
			return;
		}
		
		StringBuffer logString = new StringBuffer(1024);
		logString.append("-------------------------------------------------").append(TGlob.LINE_SEP);
		logString.append(TGlob.formatDate(System.currentTimeMillis()));
		if (aMonitor.getStatus() == SPAM) {
			logString.append(" [SPAM] Subject: ");
		} else if (aMonitor.getStatus() == GOOD) {
			logString.append(" [NORMAL] Subject: ");
		} else {
			logString.append(" [POSSIBLE SPAM] Subject: ");
		}

		logString.append(aMonitor.getSubject()).append(TGlob.LINE_SEP);
		logString.append("Reason: ").append(aMonitor.getSpamReason()).append(TGlob.LINE_SEP);
		logString.append("Total Score = ").append(aMonitor.getScore()).append(TGlob.LINE_SEP);
		try {
			LogFileWriter.getInstance().writeLog(logString.toString(), fileName);
		} catch (SynametricsException ex) {
			LoggingFW.log(30000, this, ex.getMessage());
		}
	}

	private void notifyStatusListeners(EngineMonitor aMonitor) {
		EmailStatusListener deadGuy = null; // Dead guys are those that are no longer enabled.
		LoggingFW.log(10000, this, "Will notify listeners. Size = " + statusListeners.size());
		Iterator allListeners = statusListeners.values().iterator();
		while (allListeners.hasNext()) {
			EmailStatusListener aListener = (EmailStatusListener)allListeners.next();
			if (aListener.isEnabled()) {
				aListener.processEmail(aMonitor);
			} else {
				deadGuy = aListener;
			}
		}
		
		if (deadGuy != null) {
			removeStatusListener(deadGuy);
		}
	}

	private void extractHoneyPotIp(EmailMsgHolder emailInput) {
		if (!SpamMarshallConfig.getInstance().isHoneyPot()) {
			return;
		}
		
		MatchingEngine me = new MatchingEngine();
		String line = me.extract(emailInput.getRawEmail(), "X-SMOrgIP: .*");
		if (line == null || line.length() <= 0) {
			return;
		}
		
		int pos = line.indexOf(" ");
		String ip = line.substring(pos+1);
		if (TGlob.isValidIP(ip)) {
			emailInput.setSenderIP(ip);
		}
	}

	/**
	 * True when the message came by SMTP from this machine, where the outbound queue sends the
	 * mail that the program marks, or did not come by SMTP at all (no sender IP: the desktop
	 * program and the POP fetchers).
	 */
	private boolean isSentFromThisMachine(String senderIP) {
		if (senderIP == null || senderIP.trim().length() == 0) {
			return true;
		}
		try {
			InetAddress address = InetAddress.getByName(senderIP.trim());
			return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
		} catch (IOException ex) {
			return false;
		}
	}

	private boolean handleChallengeResponse(EmailCheckResult theResult, FormattedEmail formattedMsg) {
		String subject = formattedMsg.getSubject();
		if (subject == null || subject.trim().length() == 0) {
			return false;
		}
		
		int fileNamePos = formattedMsg.getSubject().indexOf(MSG_RESTORE_SUBJECT);
		if (fileNamePos >= 0) {
			theResult.setMsgType(CHALLENGE_RESPONSE);
			theResult.setTsAfterParse(System.currentTimeMillis());
			String fileName = subject.substring(fileNamePos + MSG_RESTORE_SUBJECT.length());
			if (fileName != null && fileName.length() > 0) {
				// Only plain file names inside the mail folders may be restored
				if (fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0 || fileName.indexOf("..") >= 0) {
					LoggingFW.log(30000, this, "Wanted to restored " + fileName + " as a result of response to a challenge, but file is not found");
					return true;
				}
				
				File rFile = new File(DELETED_FOLDER + "/" + fileName);
				if (!rFile.exists()) {
					rFile = new File(POSSIBLE_FOLDER + "/" + fileName);
				}

				if (!rFile.exists()) {
					rFile = new File(GOOD_FOLDER + "/" + fileName);
				}
				
				if (!rFile.exists()) {
					LoggingFW.log(30000, this, "Wanted to restored " + fileName + " as a result of response to a challenge, but file is not found");
					return true;
				}
				
				restoreEmail(rFile.getAbsolutePath());
				return true;
			}
			LoggingFW.log(10000, this, "Wanted to restore a messaage due to challenge response but the file name was null");
			return true;
		}
		
		return false;
				
	}

	/**
	 * Reads the rules of this profile from the database or from the file.
	 * 
	 * @return boolean Whether read was successful or not.
	 */
	public boolean readProfile() throws SynametricsException {
		RulesProfileSaver profileSaver;
		// Load data from the persistence storage
		if (SpamMarshallConfig.getInstance().isDbUsedForPersistence()) {
			profileSaver = new RulesProfileAdapterForDb();
		} else {
			profileSaver = new RulesProfileAdapter();
		}
		
		if (profileSaver.readProfile(this)) {
			LoggingFW.log(10000, this, "Total rules for attachments: " + attachmentFilters.size());
			LoggingFW.log(10000, this, "Total rules for email body: " + bodyFilters.size());
			LoggingFW.log(10000, this, "Total rules for email subject: " + subjectFilters.size());
			LoggingFW.log(10000, this, "Total rules for email sender: " + senderFilters.size());
			LoggingFW.log(10000, this, "Total rules for email header: " + headerFilters.size());
			LoggingFW.log(10000, this, "Total rules for custom filter: " + customFilters.size());
			LoggingFW.log(10000, this, "Total RBL Servers: " + rblServers.size());
			LoggingFW.log(10000, this, "Total blacklisted domains: " + blackListedDomains.size());
			LoggingFW.log(10000, this, "Total whitelisted domains: " + whiteListedDomains.size());
		} else {
			LoggingFW.log(50000, this, "Could not read rules. Spam Marshall will exit now");
			return false;
		}
		
		dirty = false;
		return true;
	}
	
	/**
	 * This method purges the entire list of all black listed domains. Passing
	 * this call would result in empty black listed domain list.
	 */
	public void removeAllBlackListedDomains() {
		blackListedDomains.clear();
		dirty = true;
	}
	
	/**
	 * Removes all black listed IPs from the current profile.
	 */
	public void removeAllBlackListedIPs() {
		blackListedIPs.clear();
		dirty = true;
	}
	
	/**
	 * Clears up the entire HashSet 
	 */
	public void removeAllWhiteListedIPs() {
		whiteListedIPs.clear();
		dirty = true;
	}
	
	/**
	 * Removes a certain attachment filter from the current list of attachment
	 * filters
	 */
	public void removeAttachmentFilter(int index) {
		attachmentFilters.remove(index);
		dirty = true;
	}

	/**
	 * Removes a certain domain from the current list of black listed domains.
	 */
	public void removeBlackListDomain(String aDomain) {
		blackListedDomains.remove(aDomain);
		dirty = true;
	}
	
	/**
	 * Removes a certain IP from the current list of black listed IPs. 
	 */
	public void removeBlackListedIP(String anIP) {
		blackListedIPs.remove(anIP);
		dirty = true;
	}
	
	/**
	 * Removes a certain body filter from the current list of body
	 * filters
	 */
	public void removeBodyFilter(int index) {
		bodyFilters.remove(index);
		dirty = true;
	}
	
	/**
	 * Removes a certain custom filter from the list
	 */
	public void removeCustomFilter(int index) {
		customFilters.remove(index);
		dirty = true;
	}

	/**
	 * Removes a certain header filter from the current list of header
	 * filters
	 */
	public void removeHeaderFilter(int index) {
		headerFilters.remove(index);
		dirty = true;
	}

	private String stripHtmlComments(String originalBody, boolean forceRemove) {
		if (!forceRemove && originalBody.indexOf("Content-Type: text/html") == -1) {
			// If there are no HTML tags, then we are not supposed to do this
			return originalBody;
		}

		StringBuffer answer = new StringBuffer(originalBody.length());
		char[] cBody = (originalBody + "        ").toCharArray();
		
		final int startTag = 1;
		final int nearTag = 2;
		final int commentTag = 3;
		int indicator = 0;
		
		for (int i = 0; i < cBody.length; i++) {
			switch (cBody[i]) {
				case '<':
					indicator = startTag; continue;
				case '!':
					if (indicator == startTag) { indicator = nearTag; }
					continue;
				case '-':
					if (indicator == nearTag && cBody[i+1] == '-') {
						indicator = commentTag;
						i++;
					} else if (indicator == commentTag && cBody[i+1] == '-' && cBody[i+2] == '>') {
						indicator = 0;
						i = i + 3;
					}
					break;
			}
			
			if (indicator == startTag) {
				answer.append(cBody[i-1]);
				answer.append(cBody[i]);
				indicator = 0;
			} else if (indicator == nearTag) {
				answer.append(cBody[i-2]);
				answer.append(cBody[i-1]);
				answer.append(cBody[i]);
				indicator = 0;
			} else if (indicator != commentTag) {
				answer.append(cBody[i]);
			}
		}
		LoggingFW.log(10000, this, answer.toString());
		return answer.toString();
	}

	/**
	 * Removes a certain RBL server from currently available RBL servers.
	 */
	public void removeRBLServer(int index) {
		rblServers.remove(index);
		dirty = true;
	}
	
	/**
	 * Removes a certain sender filter from the current list of sender
	 * filters
	 */
	public void removeSenderFilter(int index) {
		senderFilters.remove(index);
		dirty = true;
	}
	
	/**
	 * This method can be used by a listener classes to remove and unregister
	 * themselves from receiving any events. This method has to be invoked by
	 * the class that registered itself via the method addStatusListener.
	 */
	public void removeStatusListener(EmailStatusListener aListener) {
		// Listeners are stored under their toString() value
		if (aListener != null) {
			statusListeners.remove(aListener.toString());
		}
		dirty = true;
	}
	
	/**
	 * Removes a certain subject filter from the current list of subject
	 * filters
	 */
	public void removeSubjectFilter(int index) {
		subjectFilters.remove(index);
		dirty = true;
	}
	
	/**
	 * Removes a domain from the white listed domains.
	 */
	public void removeWhiteListedDomain(String domainName) {
		whiteListedDomains.remove(domainName);
		dirty = true;
	}
	
	/**
	 * Removes the white listed IP
	 *
	 * @param anIP
	 */
	public void removeWhiteListedIP(String anIP) {
		whiteListedIPs.remove(anIP);
		dirty = true;
	}
	
	private void restoreEmail(String fileName) {
		try {
			String fileContents = TGlob.getFileContents(fileName);
			SynametricsMail sm = new SynametricsMail();
			sm.createMimeMessage(fileContents);
			
			// Queue the restored message for delivery
			SmtpQueue.getInstance().pushInQueue(fileContents, null);
		} catch (IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage());
		}
	}

	/**
	 * Saves this profile when the task runs. Nothing is done in the Admin Tool,
	 * email rule or local spam router modes, when the program is terminating,
	 * or for profile 0.
	 * 
	 * @param programTerminating Whether the program is terminating.
	 */
	public void runScheduledTask(boolean programTerminating) {
		if (SpamMarshallConfig.CURRENT_PROG == 4
			|| SpamMarshallConfig.CURRENT_PROG == 3
			|| SpamMarshallConfig.CURRENT_PROG == 5) {
			return;
		}
		
		// Time to save yourself
		if (!programTerminating && profileId != 0) {
			saveProfile();
		}
	}

	/**
	 * Saves a good email and its reason file in the good folder.
	 */
	private void saveGoodEmail(String email, String reason, int totalScore, StringBuffer emailFileName) {
		if (reason == null || reason.trim().length() == 0) {
			reason = "";
		}

		LoggingFW.perf(1, this, "Save Grey File");
		String fileName = buildFileName(profileId, totalScore);
		emailFileName.append(fileName).append(".eml");
		fileName = GOOD_FOLDER + TGlob.FILE_SEP + fileName;
		savedCount++;
		LoggingFW.log(10000, this, "Saving a good email to " + fileName + ".eml");
		
		if (!TGlob.saveToFile(new File(fileName + ".eml"), email)) {
			LoggingFW.log(40000, this, "Unable to save deleted email to the Junk folder");
		}
		if (!TGlob.saveToFile(new File(fileName + ".rsn"), reason + TGlob.LINE_SEP + "Total score = " + totalScore)) {
			LoggingFW.log(40000, this, "Unable to save deleted email to the Junk folder");
		}
		LoggingFW.perf(0, this, "Save Grey File");
	}

	/**
	 * This method saves the grey area email message
	 */
	private void savePossibleSpamEmail(String email, String reason, int totalScore, StringBuffer emailFileName) {
		LoggingFW.perf(1, this, "Save Grey File");
		String fileName = buildFileName(profileId, totalScore);
		emailFileName.append(fileName).append(".eml");
		fileName = POSSIBLE_FOLDER + TGlob.FILE_SEP + fileName;
		savedCount++;
		LoggingFW.log(10000, this, "Saving a possible spam email to " + fileName + ".eml");
		
		if (!TGlob.saveToFile(new File(fileName + ".eml"), email)) {
			LoggingFW.log(40000, this, "Unable to save deleted email to the Junk folder");
		}
		if (!TGlob.saveToFile(new File(fileName + ".rsn"), reason + TGlob.LINE_SEP + "Total score = " + totalScore)) {
			LoggingFW.log(40000, this, "Unable to save deleted email to the Junk folder");
		}
		LoggingFW.perf(0, this, "Save Grey File");
	}

	/**
	 * Saves a spam email and its reason file in the spam folder, unless its
	 * score reaches the deletion threshold.
	 */
	private void saveJunkEmail(String email, String reason, int totalScore, StringBuffer emailFileName) {
		LoggingFW.perf(1, this, "Save Junk File");
		savedCount++;

		// This file can be saved in the directory
		if (totalScore < deletionThreshold || deletionThreshold <= 0) {
			String fileName = buildFileName(profileId, totalScore);
			emailFileName.append(fileName).append(".eml");
			fileName = DELETED_FOLDER + TGlob.FILE_SEP + fileName;
			LoggingFW.log(10000, this, "Saving a junk email to " + fileName + ".eml");
			
			if (!TGlob.saveToFile(new File(fileName + ".eml"), email)) {
				LoggingFW.log(40000, this, "Unable to save deleted email to the Junk folder");
			}
			if (!TGlob.saveToFile(new File(fileName + ".rsn"), reason + TGlob.LINE_SEP + "Total score = " + totalScore)) {
				LoggingFW.log(40000, this, "Unable to save deleted email to the Junk folder");
			}
		}
		LoggingFW.perf(0, this, "Save Junk File");
	}
	
	/**
	 * Sorts the filters and saves this profile to the database or to the file.
	 */
	public boolean saveProfile() {
		synchronized (saveLock) {
			sortAllFilters();
			
			RulesProfileSaver pAdapter; 
			// Save data to the persistence storage
			if (SpamMarshallConfig.getInstance().isDbUsedForPersistence()) {
				pAdapter = new RulesProfileAdapterForDb();
			} else {
				pAdapter = new RulesProfileAdapter();
			}
	
			if (pAdapter.saveProfile(this)) {
				dirty = false;
				return true;
			}
		}

		return false;
	}
	
	public int searchBodyFilters(StringBuffer spamLog, boolean saveMetrics, int contentScore, String body, String lcBody) {
		for (int i = 0; i < bodyFilters.size(); i++) {
			BodyFilter oneFilter = (BodyFilter)bodyFilters.get(i);

			// Pre processor filters are run separately
			if (oneFilter.isPreProcessor()) {
				continue;
			}
			
			int cBefore = contentScore;
			contentScore = applyFilter(body, lcBody, contentScore, oneFilter, oneFilter.isMatchCase());
			if (contentScore != cBefore) {
				if (saveMetrics) {
					reportCollector.addFilterCount(oneFilter.getValue(), ReportCollector.FT_BODY);
				}
				if (contentScore > 0) {
					spamLog.append("Email body ").append(oneFilter.getOperatorString()).append(" '").append(oneFilter.getValue()).append("'. Spam score increased by ").append(contentScore - cBefore).append(". ").append(TGlob.LINE_SEP);
				} else {
					spamLog.append("Email body ").append(oneFilter.getOperatorString()).append(" '").append(oneFilter.getValue()).append("'. Spam score decreased by ").append((contentScore - cBefore) * -1).append(". ").append(TGlob.LINE_SEP);
				}
			}
		}
		return contentScore;
	}
	
	/**
	 * This method determines whether a particular IP is found in the set,
	 * either exactly or through a prefix entry ending in "*", such as
	 * "127.30.*".
	 */
	private boolean isIpInList(String ipToSearch, Set list) {
		if (list.contains(ipToSearch)) {
			return true;
		}

		// Check with range. Each prefix ends at a component boundary
		// of the IP address.
		StringTokenizer st = new StringTokenizer(ipToSearch, ".", true);
		StringBuffer buffer = new StringBuffer(20);
		while (st.hasMoreElements()) {
			String next = (String)st.nextElement();
			buffer.append(next);
			if (list.contains(buffer.toString() + "*")) {
				return true; 
			}
		}
		
		// Nope did not find a match!
		return false;
	}
	
	private int applyFilter(String strToSearch, String lowerCaseString, int score, ContentFilter aFilter, boolean matchCase) {
		if (strToSearch == null) {
			strToSearch = "";
		}
		
		String tempStr = strToSearch;
		String value = null;
		if (matchCase) {
			value = aFilter.getValue();
		} else {
			value = aFilter.getValue().toLowerCase();
			tempStr = lowerCaseString;
		}

		switch (aFilter.getOperator()) {
			case ContentFilter.OPP_CONTAINS:
				if (matchesSearch(strToSearch, aFilter.getValue(), matchCase)) {
					score += aFilter.getWeight();
				}
				break;
			case ContentFilter.OPP_STARTS_WITH:
				if (tempStr.startsWith(value)) {
					score += aFilter.getWeight();
				}
				break;
			case ContentFilter.OPP_ENDS_WITH:
				if (tempStr.endsWith(value)) {
					score += aFilter.getWeight();
				}
				break;
			case ContentFilter.OPP_DOES_NOT_CONTAIN:
				if (tempStr.indexOf(value) == -1) {
					score += aFilter.getWeight();
				}
				break;
			case ContentFilter.OPP_IS_BLANK:
				if (tempStr.trim().length() == 0) {
					score += aFilter.getWeight();
				}
				break;
			case ContentFilter.OPP_EQUALS:
				if (matchCase) {
					if (strToSearch.equals(aFilter.getValue())) {
						score += aFilter.getWeight();
					}
				} else {
					if (strToSearch.equalsIgnoreCase(aFilter.getValue())) {
						score += aFilter.getWeight();
					}
				}
				break;
			case ContentFilter.OPP_REGEX:
				// Will search for reg exp ONLY
				if (MatchingEngine.search(tempStr, value)) {
					score += aFilter.getWeight();
				}
				break;
			case ContentFilter.OPP_WORD:
				// The value must match as a whole word
				if (MatchingEngine.search(tempStr, "\\b" + value + "\\b")) {
					score += aFilter.getWeight();
				}
				break;
			case SenderFilter.OPP_MOSTLY_NUMBER:
				if (isMostlyNumeric(tempStr)) {
					score += aFilter.getWeight();
				}
				break;
		}
		return score;
	}
	
	
	/**
	 * Calls the applyFilter(String, String, int, ContentFilter, boolean) method
	 * by passing the lower cased string as the second arguement
	 */
	private int applyFilter(String strToSearch, int score, ContentFilter aFilter, boolean matchCase) {
		return applyFilter(strToSearch, strToSearch.toLowerCase(), score, aFilter, matchCase);
	}

	/**
	 * @param autoLearnSender The autoLearnSender to set.
	 */
	public void setAutoLearnSender(boolean autoLearnSender) {
		this.autoLearnSender = autoLearnSender;
	}

	/** 
	 * At any moment we are interested in knowing only some words in the document that
	 * could force the overall document to be classified as spam, or not spam.
	 */
	public void setBayesianInterestingWordCount(int bayesianInterestingWordCount) {
		this.bayesianInterestingWordCount = bayesianInterestingWordCount;
	}
	
	/** 
	 * Corpus count above which a learning bayesian filter becomes enabled
	 */
	public void setBayesianLearningCurve(int bayesianLearningCurve) {
		this.bayesianLearningCurve = bayesianLearningCurve;
	}

	public void setBayesianMaxRepeat(int bayesianMaxRepeat) {
		this.bayesianMaxRepeat = bayesianMaxRepeat;
	}

	public void setBayesianMinStringLength(int bayesianMinStringLength) {
		this.bayesianMinStringLength = bayesianMinStringLength;
	}

	/** 
	 * This value decides how important is the score of bayesian analysis in the final
	 * spam mashall analysis. This can be tuned so that a higher weight is given to the
	 * bayesian filter so that it can over power other filters.
	 */
	public void setBayesianScoreInSpamMarshall(int bayesianScoreInSpamMarshall) {
		this.bayesianScoreInSpamMarshall = bayesianScoreInSpamMarshall;
	}

	public void setBayesianStatus(int bayesianStatus) {
		this.bayesianStatus = bayesianStatus;
	}
	
	/**
	 * @param newValue Whether authenticated users bypass the engine.
	 */
	public void setBypassAuthenticatedUsers(boolean newValue) {
		this.bypassAuthenticatedUsers = newValue;
	}

	/**
	 * Sets the content weight
	 * @param contentWeight The contentWeight to set.
	 */
	public void setContentWeight(int contentWeight) {
		this.contentWeight = contentWeight;
		dirty = true;
	}
	
	/**
	 * @param newValue The deletionThreshold to set.
	 */
	public void setDeletionThreshold(int newValue) {
		this.deletionThreshold = newValue;
	}
	
	/**
	 * @param dirty The dirty to set.
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	
	/**
	 * @param newValue The dnsName to set.
	 */
	public static void setDnsName(String newValue) {
		dnsName = newValue;
	}


	/**
	 * Sets the domain validation weight
	 * @param domainValidationWeight The domainValidationWeight to set.
	 */
	public void setDomainValidationWeight(int domainValidationWeight) {
		this.domainValidationWeight = domainValidationWeight;
		dirty = true;
	}

	/**
	 * @param newValue The greyAreaThreshold to set.
	 */
	public void setGreyAreaThreshold(int newValue) {
		this.greyAreaThreshold = newValue;
		dirty = true;
	}

	/**
	 * Sets the ip weight
	 * @param ipWeight The ipWeight to set.
	 */
	public void setIpWeight(int ipWeight) {
		this.ipWeight = ipWeight;
		dirty = true;
	}
	
	/**
	 * @param newValue The profileVersion to set.
	 */
	public void setProfileVersion(int newValue) {
		this.profileVersion = newValue;
	}

	/**
	 * @param scoreThreshold The scoreThreshold to set.
	 */
	public void setScoreThreshold(int scoreThreshold) {
		this.scoreThreshold = scoreThreshold;
		dirty = true;
	}
	
	/**
	 * A search filter can combine terms like this:<br>
	 * <tt>keyword1 AND keyword2 AND keyword3</tt><br>
	 * All terms must be found in the input.
 	 * 
	 * @param input
	 * @param searchFor
	 * @param matchCase
	 * @return
	 */
	private boolean matchesSearch(String input, String searchFor, boolean matchCase) {
		// If the search string contains " AND ", then split it accordingly
		int pos = searchFor.indexOf(" AND ");
		if (pos > 0){
			boolean retVal = true;
			String[] splits = searchFor.split(" AND ");
			for (int i = 0; i < splits.length; i++) {
				retVal &= matchesSearch(input, splits[i], matchCase);
			}
			
			return retVal;
		} else {
			if (!matchCase) {
				return input.toLowerCase().indexOf(searchFor.toLowerCase()) >= 0;
			}

			return input.indexOf(searchFor) >= 0;
		}
	}
	
	/**
	 * Sorts the attachment, body, subject, sender and header filters.
	 */
	public void sortAllFilters() {
		Collections.sort(attachmentFilters);
		Collections.sort(bodyFilters);
		Collections.sort(subjectFilters);
		Collections.sort(senderFilters);
		Collections.sort(headerFilters);
	}

	private void updateBayesianStatus() {
		if (bayesianStatus != BAYESIAN_LEARNING) {
			return;
		}
		
		long count = bayesianManager.getHamList().getCorpusCount() + bayesianManager.getSpamList().getCorpusCount();
		if (count > bayesianLearningCurve) {
			bayesianStatus = BAYESIAN_ENABLED;
		}
	}
	
	private int validateAttachments(FormattedEmail anEmail, StringBuffer spamLog, boolean saveMetrics) {
		List attachments = anEmail.getAttachments();
		int contentScore = 0;
		for (int i = 0; i < attachmentFilters.size(); i++) {
			AttachmentFilter oneFilter = (AttachmentFilter)attachmentFilters.get(i);
			for (int j = 0; j < attachments.size(); j++) {
				String strToSearch = attachments.get(j).toString();
				int cBefore = contentScore;
				contentScore = applyFilter(strToSearch, contentScore, oneFilter, oneFilter.isMatchCase());
				if (contentScore != cBefore) {
					if (saveMetrics) {
						reportCollector.addFilterCount(oneFilter.getValue(), ReportCollector.FT_ATTACHMENT);
					}
					if (contentScore > 0) {
						spamLog.append("Attachment ").append(oneFilter.getOperatorString()).append(" '").append(oneFilter.getValue()).append("'. Spam score increased by ").append(contentScore - cBefore).append(". ").append(TGlob.LINE_SEP);
					} else {
						spamLog.append("Attachment ").append(oneFilter.getOperatorString()).append(" '").append(oneFilter.getValue()).append("'. Spam score decreased by ").append((contentScore - cBefore) * -1).append(". ").append(TGlob.LINE_SEP);
					}
				}
			}
		}

		return contentScore;
	}

	/**
	 * This method decides if current message is probably spam or good, using
	 * the bayesian filter. Returns 0 unless the filter is enabled.
	 */
	public int validateBayesian(FormattedEmail anEmail, StringBuffer spamLog, EmailCheckResult theResult, boolean saveMetrics) {
		if (bayesianManager == null) {
			return 0;
		}
		
		BayesianFilter aFilter = bayesianManager.createFilter(bayesianInterestingWordCount, bayesianMaxRepeat, bayesianMinStringLength);
		if (bayesianStatus == BAYESIAN_LEARNING) {
			updateBayesianStatus();
		}
		
		if (bayesianStatus != BAYESIAN_ENABLED) {
			return 0;
		}
		
		String bayesianBody = anEmail.getBayesianBody();
		double probability = aFilter.filter(bayesianBody);
		probability -= 0.5;
		probability *= 100;
		
		int result = (int)((probability*bayesianScoreInSpamMarshall)/50);
		int percent = (int)((probability*100)/50);
		if (percent > 0) {
			spamLog.append("Bayesian analysis shows that there is a " + percent + "% chance that this email is spam. Score increased by " + result + TGlob.LINE_SEP);
		} else {
			spamLog.append("Bayesian analysis shows that there is a " + (percent*-1) + "% chance that this email is good. Score decreased by " + (result*-1) + TGlob.LINE_SEP);
		}
		
		if (!saveMetrics) {
			Object[][] stats = aFilter.getStats();
			spamLog.append("\n------- Break down of Baysian analysis starts --------").append(TGlob.LINE_SEP);
			for (int i = 0; i < stats.length; i++) {
				if (stats[i][0] == null) {
					continue;
				}
				
				spamLog.append(TGlob.fixHtmlString(stats[i][0] + " = " + stats[i][1])).append(TGlob.LINE_SEP);
			} 
			spamLog.append("\n------- Break down of Baysian analysis ends -----------").append(TGlob.LINE_SEP);
			return result;
		}
		
		return result;
	}

	/**
	 * This method is used to test an email message and identify its percentage in the
	 * bayesian analysis. Any call to this method does not change the word lists.
	 */
	public int validateBayesian(String rawEmail) {
		FormattedEmail anEmail = new FormattedEmail(rawEmail);
		String bayesianBody = anEmail.getBayesianBody();
		BayesianFilter aFilter = bayesianManager.createFilter(bayesianInterestingWordCount, bayesianMaxRepeat, bayesianMinStringLength);
		double probability = aFilter.filter(bayesianBody);
		probability -= 0.5;
		probability *= 100;
		
		// Score scaled by the bayesian weight
		int result = (int)((probability*bayesianScoreInSpamMarshall)/50);
		
		// Convert it to a percentage
		int percent = (int)((probability*100)/50);
		
		return percent;
	}
	
	private int validateSenderIp(FormattedEmail anEmail, StringBuffer spamLog, String senderIP, boolean saveMetrics) {
		int totalScore = 0;
		if (senderIP.length() > 0 && isIpInList(senderIP, whiteListedIPs)) {
			spamLog.append("Senders' IP '").append(senderIP).append("' is in white list. Spam score decreased by ").append(scoreThreshold).append(". ").append(TGlob.LINE_SEP);
			if (saveMetrics) {
				reportCollector.addFilterCount(senderIP, ReportCollector.FT_WHITELISTIP);
			}
			return scoreThreshold * -1;
		}

		if (senderIP.length() > 0 && isIpInList(senderIP, blackListedIPs)) {
			spamLog.append("Senders' IP '").append(senderIP).append("' is black listed. Spam score increased by ").append(scoreThreshold).append(". ").append(TGlob.LINE_SEP);
			if (saveMetrics) {
				reportCollector.addFilterCount(senderIP, ReportCollector.FT_BLACKLISTIP);
			}
			return scoreThreshold;
		}

		ArrayList list = anEmail.relayServerIPCleaned();
		for (int i = 0; i < list.size(); i++) {
			String oneIP = (String)list.get(i);
			if (oneIP != null && isIpInList(oneIP.trim(), blackListedIPs)) {
				totalScore += scoreThreshold;
				spamLog.append("Senders' IP '").append(oneIP).append("' is black listed. Spam score increased by ").append(scoreThreshold).append(". ").append(TGlob.LINE_SEP);
				if (saveMetrics) {
					reportCollector.addFilterCount(oneIP.trim(), ReportCollector.FT_BLACKLISTIP);
				}
			}

			if (oneIP != null && isIpInList(oneIP.trim(), whiteListedIPs)) {
				// A white listed relay IP decreases the score by a large amount
				totalScore += -5000;
				spamLog.append("Senders' IP '").append(oneIP).append("' is whited listed. Spam score decreased by ").append("5000. ").append(TGlob.LINE_SEP);
				if (saveMetrics) {
					reportCollector.addFilterCount(oneIP.trim(), ReportCollector.FT_WHITELISTIP);
				}
			}
		}
		
		return totalScore;
	}
	
	private int validateBody(FormattedEmail anEmail, StringBuffer spamLog, boolean saveMetrics) {
		int contentScore = 0;

		String body = anEmail.getMainBody();
		if (body == null) {
			return 0;
		}

		String lcBody = body.toLowerCase();
		LoggingFW.log(10000, this, body);
		for (int i = 0; i < bodyFilters.size(); i++) {
			BodyFilter oneFilter = (BodyFilter)bodyFilters.get(i);
			
			// Only pre processor filters are run here
			if (!oneFilter.isPreProcessor()) {
				continue;
			}
			
			int cBefore = contentScore;
			contentScore = applyFilter(body, lcBody, contentScore, oneFilter, oneFilter.isMatchCase());
			if (contentScore != cBefore) {
				if (saveMetrics) {
					reportCollector.addFilterCount(oneFilter.getValue(), ReportCollector.FT_BODY);
				}
				if (contentScore > 0) {
					spamLog.append("found '").append(oneFilter.getValue()).append("' in email body. Spam score increased by ").append(contentScore - cBefore).append(". ").append(TGlob.LINE_SEP);
				} else {
					spamLog.append("found '").append(oneFilter.getValue()).append("' in email body. Spam score decreased by ").append((contentScore - cBefore) * -1).append(". ").append(TGlob.LINE_SEP);
				}
			}
		} 

		if (anEmail.isBodyInHtml()) {
			// Use the body without HTML tags
			body = anEmail.getTrimmedBody();
			LoggingFW.log(10000, this, "Email body has HTML tags");
		} else {
			LoggingFW.log(10000, this, "Email body does NOT have HTML tags");
			body = anEmail.getMainBody();
		}

		lcBody = body.toLowerCase();
		contentScore = searchBodyFilters(spamLog, saveMetrics, contentScore, body, lcBody);
		return contentScore;
	}
	
	public int validateContent(FormattedEmail anEmail, StringBuffer spamLog, EmailCheckResult theResult, boolean saveMetrics) {
		int contentScore = 0;
		try {
			theResult.getPerfTime()[EmailCheckResult.PI_PRE_ATTACHMENT] = System.currentTimeMillis();
			contentScore += validateAttachments(anEmail, spamLog, saveMetrics);
			theResult.getPerfTime()[EmailCheckResult.PI_POST_ATTACHMENT] = System.currentTimeMillis();
			if (contentScore < -1000) {
				return contentScore;
			}
	
			theResult.getPerfTime()[EmailCheckResult.PI_PRE_SENDER] = System.currentTimeMillis();
			contentScore += validateSender(anEmail, spamLog, saveMetrics);
			theResult.getPerfTime()[EmailCheckResult.PI_POST_SENDER] = System.currentTimeMillis();
			if (contentScore < -1000) {
				return contentScore;
			}
	
			theResult.getPerfTime()[EmailCheckResult.PI_PRE_SUBJECT] = System.currentTimeMillis();
			contentScore += validateSubject(anEmail, spamLog, saveMetrics);
			theResult.getPerfTime()[EmailCheckResult.PI_POST_SUBJECT] = System.currentTimeMillis();
			if (contentScore < -1000) {
				return contentScore;
			}
	
			theResult.getPerfTime()[EmailCheckResult.PI_PRE_HEADER] = System.currentTimeMillis();
			contentScore += validateHeaders(anEmail, spamLog, saveMetrics);
			theResult.getPerfTime()[EmailCheckResult.PI_POST_HEADER] = System.currentTimeMillis();
			if (contentScore < -1000) {
				return contentScore;
			}
	
			theResult.getPerfTime()[EmailCheckResult.PI_PRE_BODY] = System.currentTimeMillis();
			contentScore += validateBody(anEmail, spamLog, saveMetrics);
			theResult.getPerfTime()[EmailCheckResult.PI_POST_BODY] = System.currentTimeMillis();
			if (contentScore < -1000) {
				return contentScore;
			}
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return contentScore;
		}
		
		return contentScore;
	}
	
	/**
	 * This method would run all the custom filters.
	 */
	private int validateCustomFilters(FormattedEmail formattedMsg, StringBuffer spamLog, boolean saveMetrics) {
		int totalScore = 0;
		for (int i = 0; i < customFilters.size(); i++) {
			CustomFilter aFilter = (CustomFilter)customFilters.get(i);
			if (aFilter.isEnabled()) {
				try {
					LoggingFW.perf(1, this, aFilter.getFilterName());
					int newScore = aFilter.parseMessage(formattedMsg, spamLog, this);
					LoggingFW.perf(0, this, aFilter.getFilterName());
					LoggingFW.log(10000, this, "New score for custom filter " + aFilter.getFilterName() + " is " + newScore);
					totalScore += newScore;
					if (newScore != 0) {
						if (saveMetrics) {
							reportCollector.addFilterCount(aFilter.getFilterName(), ReportCollector.FT_CUSTOMFILTER);
						}
					}
				} catch (Exception e) {
					// Do not do anything. Just write in the log file
					LoggingFW.log(40000, this, "Error occurred while processing custom filter. " + e.getMessage(), e);
				}
			}
		}
		return totalScore;
	}

	private int validateHeaders(FormattedEmail anEmail, StringBuffer spamLog, boolean saveMetrics) {
		int contentScore = 0;
		for (int i = 0; i < headerFilters.size(); i++) {
			HeaderFilter oneFilter = (HeaderFilter)headerFilters.get(i);
			String headerString = "";
			if (oneFilter.getHeaderPart() == HeaderFilter.HPART_BCC) {
				headerString = anEmail.getHeader("Bcc", ";");
			} else if (oneFilter.getHeaderPart() == HeaderFilter.HPART_CC) {
				headerString = anEmail.getHeader("Cc", ";");
			} else if (oneFilter.getHeaderPart() == HeaderFilter.HPART_TO) {
				headerString = anEmail.getHeader("To", ";");
			} else if (oneFilter.getHeaderPart() == HeaderFilter.HPART_CONTENT_TYPE) {
				headerString = anEmail.getHeader("Content-Type", ";");
			} else {
				LoggingFW.log(30000, this, "Invalid Header part");
			}
			
			if (headerString == null) {
				headerString = "";
			}
			
			int cBefore = contentScore;
			contentScore = applyFilter(headerString, contentScore, oneFilter, oneFilter.isMatchCase());
			if (contentScore != cBefore) {
				if (saveMetrics) {
					reportCollector.addFilterCount(oneFilter.getValue(), ReportCollector.FT_HEADER);
				}
				if (contentScore > 0) {
					spamLog.append("Field ").append(oneFilter.getHeaderPartStr()).append(": ").append(oneFilter.getOperatorString()).append(" '").append(oneFilter.getValue()).append("' in email header. Spam score increased by ").append(contentScore - cBefore).append(". ").append(TGlob.LINE_SEP);
				} else {
					spamLog.append("Field ").append(oneFilter.getHeaderPartStr()).append(" ").append(oneFilter.getOperatorString()).append(" '").append(oneFilter.getValue()).append("' in email header. Spam score decreased by ").append((contentScore - cBefore) * -1).append(". ").append(TGlob.LINE_SEP);
				}
			}
		}
		
		return contentScore;
	}
	
	private int validateSender(FormattedEmail anEmail, StringBuffer spamLog, boolean saveMetrics) {
		int contentScore = 0;
		String strToSearch = anEmail.getSendersEmail();
		
		// Do not do anything if the sender is among the recipients.
		String[] recipients = anEmail.getAllRecipients();
		if (recipients != null) {
			for (int i = 0; i < recipients.length; i++) {
				String oneRecipient = recipients[i];
				// A news group (Newsgroups header) leaves an empty slot
				if (oneRecipient != null && oneRecipient.toLowerCase().indexOf(strToSearch.toLowerCase()) >= 0) {
					return 0;
				}
			}
		}
		
		for (int i = 0; i < senderFilters.size(); i++) {
			SenderFilter oneFilter = (SenderFilter)senderFilters.get(i);
			int cBefore = contentScore;
			contentScore = applyFilter(strToSearch, contentScore, oneFilter, oneFilter.isMatchCase());
			if (contentScore != cBefore) {
				if (saveMetrics) {
					reportCollector.addFilterCount(oneFilter.getValue(), ReportCollector.FT_SENDER);
				}
				if (contentScore > 0) {
					spamLog.append("Sender ").append(oneFilter.getOperatorString()).append(" '").append(oneFilter.getValue()).append("'. Spam score increased by ").append(contentScore - cBefore).append(". ").append(TGlob.LINE_SEP);
				} else {
					spamLog.append("Sender ").append(oneFilter.getOperatorString()).append(" '").append(oneFilter.getValue()).append("'. Spam score decreased by ").append((contentScore - cBefore) * -1).append(". ").append(TGlob.LINE_SEP);
				}
			}
		}
		
		return contentScore;
	}

	private int validateDomainMx(FormattedEmail anEmail, StringBuffer spamLog) {
		String domainName = anEmail.extractDomain();
		if (isDomainBlackListed(domainName)) {
			spamLog.append("Domain '" + domainName + "' is black listed. Will consider this spam").append(TGlob.LINE_SEP);
			return scoreThreshold + 26;
		}
		
		// Check for the MX record in the mail server. If not found
		// then add the domain validation score
		String domainIP = DNSLookup.getInstance().lookupMX(dnsName, domainName);
		if (domainIP.equals("NOTFOUND")) {
			spamLog.append("No MX record for domain '").append(domainName).append("' found. Sender = ").append(anEmail.getSendersEmail()).append(TGlob.LINE_SEP);
			return domainValidationWeight;
		}
		
		return 0;
	}

	private int validateSubject(FormattedEmail anEmail, StringBuffer spamLog, boolean saveMetrics) {
		int contentScore = 0;
		
		if (anEmail.getSubject() == null || anEmail.getSubject().length() == 0) {
			return 0;
		}
		
		for (int i = 0; i < subjectFilters.size(); i++) {
			SubjectFilter oneFilter = (SubjectFilter)subjectFilters.get(i);
			int cBefore = contentScore;
			contentScore = applyFilter(anEmail.getSubject(), contentScore, oneFilter, oneFilter.isMatchCase());
			if (contentScore != cBefore) {
				if (saveMetrics) {
					reportCollector.addFilterCount(oneFilter.getValue(), ReportCollector.FT_SUBJECT);
				}
				if (contentScore > 0) {
					spamLog.append("Subject ").append(oneFilter.getOperatorString()).append(" '").append(oneFilter.getValue()).append("'. Spam score increased by ").append(contentScore - cBefore).append(". ").append(TGlob.LINE_SEP);
				} else {
					spamLog.append("Subject ").append(oneFilter.getOperatorString()).append(" '").append(oneFilter.getValue()).append("'. Spam score decreased by ").append((contentScore - cBefore) * -1).append(". ").append(TGlob.LINE_SEP);
				}
			}
		}

		return contentScore;
	}

	private int validateRblServers(FormattedEmail anEmail, StringBuffer spamLog, String serverIP, boolean saveMetrics) {
		int ipScore = 0;
		ArrayList headerIP = anEmail.relayServerIPCleaned();
		for (int i = 0; i < rblServers.size(); i++) {
			RBLServer oneServer = (RBLServer)rblServers.get(i);
			if (!oneServer.isEnabled()) {
				continue;
			}
			
			LoggingFW.perf(1, this, "RBL check: " + oneServer.getShortName());
			for (int j = 0; j < headerIP.size(); j++) {
				if (oneServer.isFirstIPOnly() && j > 0) {
					continue;
				}
				
				String oneIPAddress = headerIP.get(j).toString();
				// Make sure the first IP in the header equals the serverIP value.
				if (serverIP.trim().length() > 0) {
					if (j == 0 && !oneIPAddress.equals(serverIP)) {
						oneIPAddress = serverIP; // Force first header to be the serverIP value
						LoggingFW.log(10000, this, "First IP in the header does not match with senderIP");
					} else if (j > 0 && oneIPAddress.equals(serverIP)) {	 
						continue;
					}
				}
				
				if (ipScore >= scoreThreshold) {
					return ipScore;
				}

				String fullName = "";
				try {
					fullName = DNSLookup.reverseIP(oneIPAddress) + "." + oneServer.getDomain();
				} catch (InvalidInputException ex) {
					LoggingFW.log(20000, this, ex.getMessage());
					continue;
				}

				LoggingFW.log(10000, this, "Looking for " + fullName);
				String answer = DNSLookup.getInstance().lookupA(dnsName, fullName);
				if (!answer.equals("NOTFOUND") && !answer.equals("ERROR")) {
					// If a Black List string is provided, then only those answers are
					// counted that are found in this string.
					if (oneServer.getResultIfBlackListed().length() > 0) {
						if (oneServer.getResultIfBlackListed().indexOf(answer) >= 0) {
							ipScore += oneServer.getScore();
							if (saveMetrics) {
								reportCollector.addFilterCount(oneServer.getFullName(), ReportCollector.FT_RBLFILTER);
							}
							spamLog.append("IP Address ").append(oneIPAddress).append(" (").append(oneServer.getMsgIfFound()).append("). Score increased by ").append(oneServer.getScore()).append(TGlob.LINE_SEP);
						}
					} else {
						ipScore += oneServer.getScore();
						if (saveMetrics) {
							reportCollector.addFilterCount(oneServer.getFullName(), ReportCollector.FT_RBLFILTER);
						}
						spamLog.append("IP Address ").append(oneIPAddress).append(" (").append(oneServer.getMsgIfFound()).append("). Score increased by ").append(oneServer.getScore()).append(TGlob.LINE_SEP);
					}
				
					if (ipScore >= scoreThreshold) {
						return ipScore;
					}
				}
			}
			
			LoggingFW.perf(0, this, "RBL check: " + oneServer.getShortName());
			
			// Check after running each query
			if (ipScore >= scoreThreshold) {
				return ipScore;
			}
		}

		return ipScore;
	}
	
	private void logGoodEmail(FormattedEmail email, StringBuffer spamLog, int totalScore) {
		LoggingFW.log(10000, "SPAM_LOG_GOOD", "A valid email received with subject: " + email.getSubject() + 
			". Spam log = " + spamLog.toString() + 
			", total score = " + totalScore);
	}
	
	private void logSpamLog(StringBuffer spamLog) {
		LoggingFW.log(10000, "SPAM_LOG", spamLog.toString());
	}
	
}
