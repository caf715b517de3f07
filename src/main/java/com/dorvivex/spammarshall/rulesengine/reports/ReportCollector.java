package com.dorvivex.spammarshall.rulesengine.reports;

import com.dorvivex.spammarshall.connector.ProfileSelector;
import com.dorvivex.spammarshall.rulesengine.RulesProfile;
import com.dorvivex.spammarshall.util.Name3IntegersPair;
import com.dorvivex.spammarshall.util.NameIntegerPair;
import com.dorvivex.spammarshall.util.SmtpQueue;
import com.dorvivex.spammarshall.util.SpamMarshallConfig;
import com.dorvivex.spammarshall.util.SynametricsMail;
import com.synametrics.commons.exception.InvalidInputException;
import com.synametrics.commons.exception.SynametricsException;
import com.synametrics.commons.util.TGlob;
import com.synametrics.commons.util.logging.LoggingFW;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.mail.internet.MimeMessage;

/** 
* 	This file collects information about various files and create a
*	a report. The report contains the following information
*	1. History of messages received
*	2. Number of spams scanned
*	2. Scores of Bayesian analysis
*	3. List of body filters triggered for each email
*	4. List of subject filters triggered for each email
*	5. List of attachments found for each email
*	6. List of IPs found for each email (spammer IP or RBL filter)
*	7. Attachment found
*	8. Mail recipients
*/
public class ReportCollector implements Serializable {

	public static final int FT_BODY = 1;			// Text filters
	public static final int FT_HEADER = 2;
	public static final int FT_SENDER = 3;
	public static final int FT_SUBJECT = 4;
	public static final int FT_BLACKLISTIP = 5;		// IP filters
	public static final int FT_WHITELISTIP = 6;		
	public static final int FT_CUSTOMFILTER = 7;
	public static final int FT_RBLFILTER = 8;		// RBL filters
	public static final int FT_MXRECORDFILTER = 9;	// MX Record filters
	public static final int FT_SCORE_DISTRIBUTION = 10; // total scores
	public static final int FT_ATTACHMENT = 11; // all types of attachments
	public static final int FT_SPAMMERS_IP = 12; // IP addresses of spammers

	static final long serialVersionUID = -7065724738626193677L;	

	Hashtable spammersIP;
	Hashtable attachmentFilterScores;
	Hashtable bodyFilterScores;
	Hashtable headerFilterScores;
	Hashtable subjectFilterScores;
	Hashtable senderFilterScores;
	Hashtable blackListedIPScores;
	Hashtable whiteListedIPScores;
	Hashtable scoreDistribution;
	Hashtable rblFilter;
	Hashtable mxRecordFilter;
	Hashtable customFilter;
	Vector hourlyCountHistory;	// one record per processed message, used for the hourly counts
	Vector scoreHistory; 		// contains the score of every email in the order received
	Hashtable mailRecipients; 	// contains the historical data of every recipients
	int maxScore;
	int minScore;

	int totalSpamCount;
	int totalPossibleSpamCount;
	int totalGoodCount;
	int profileId;

	int totalNegatives;
	long reportCreationTime;

	
	/**
	* It is used to count any tokens most of the counts are repetition IP addrs or filters names
	*/
	public void addFilterCount( String filterName, int type) {
		
		Hashtable aTable = getAppropriateHashTable( type );
		if ( aTable == null ) {
			LoggingFW.log( 30000, this, "An incorrect type specified for score");
			return;
		}
		// Integer values are immutable, so each hit stores a new Integer under the same key.
		// Hashtable throws NullPointerException for a null filterName.
		Integer counter = (Integer) aTable.get( filterName );
		if ( counter == null ) {
			aTable.put( filterName, new Integer(1) );
		} else {
			aTable.put( filterName, new Integer( counter.intValue() + 1 ) );
		}
	}	

	/**
	* This is used to indicate an email was received or an email was filtered.
	* It is added to the history
	*/
	public void addMessageHistory( int msgType ) {
		
		if ( hourlyCountHistory == null ) {
			hourlyCountHistory = new Vector( 1500, 200 );
		}
		// Only types 0, 1 and 2 are recorded. Other values are dropped without notice.
		if ( msgType == RulesProfile.GOOD || msgType == RulesProfile.SPAM || msgType == RulesProfile.POSSIBLE_SPAM ) {
			HourlyCountHistory anHistoryRecord = new HourlyCountHistory(msgType);
			hourlyCountHistory.add(anHistoryRecord);
		}
	}

	/**
	* This collects the names of the recipients of the emails and keeps the historical
	* information.
	*/
	public void addRecipient(String aRecipient, int msgType, String fileName) {
		// Blank or null recipients are ignored.
		if ( aRecipient == null || aRecipient.trim().length() == 0 ) {
			return;
		}
		if ( mailRecipients == null ) {
			mailRecipients = new Hashtable(599);
		}
		// Lowercased so that addresses differing only in case share one record.
		// getEmailCountForARecipient and getEmailFilesForARecipient lowercase the same way before
		// lookup.
		aRecipient = aRecipient.toLowerCase();
		RecipientHistory anHistoryRecord = (RecipientHistory) mailRecipients.get( aRecipient );

		if ( anHistoryRecord == null ) {
			anHistoryRecord = new RecipientHistory( aRecipient );
		}
		// Message types are 1 for good, 0 for spam and 2 for possible spam. Any other type still
		// stores the record, with no count or file added.
		if ( msgType == RulesProfile.GOOD ) {
			anHistoryRecord.goodCount++;
			anHistoryRecord.addGoodFile( fileName );
		} else if ( msgType == RulesProfile.SPAM ) {
			anHistoryRecord.spamCount++;
			anHistoryRecord.addSpamFile(fileName);
		} else if ( msgType == RulesProfile.POSSIBLE_SPAM ) {
			anHistoryRecord.possibleCount++;
			anHistoryRecord.addPossibleSpamFile(fileName);
		}

		// The put is needed for a new record. For an existing one it replaces the entry with the
		// same object.
		mailRecipients.put( aRecipient, anHistoryRecord );
	}

	public void addRecipients( String[] recipients, int msgType, String fileName) {
		if ( recipients == null ) {
			return;
		}
		for ( int i=0; i<recipients.length; i++ ) {
			addRecipient( recipients[i], msgType,fileName);
		}
	}

	/**
	* This function adds all recipients found
	*/
	public void addRecipients( ArrayList recipients, int msgType, String fileName) {
		// Null entries are skipped here. The array version leaves that check to addRecipient.
		if ( recipients == null || recipients.size() == 0 ) {
			return;
		}
		for ( int i=0; i<recipients.size(); i++ ) {
			String oneR = (String) recipients.get( i );
			if ( oneR == null ) {
				continue;
			}
			addRecipient( oneR, msgType, fileName);
		}
	}

	/**
	* IP addresses associated with spam messages are captured and the count is maintained
	*/
	public void addSpammersIP( String ipAddress ) {
		// Reads spammersIP directly, without the lazy creation done in getAppropriateHashTable. It
		// depends on initializeData having created the table.
		Integer count = (Integer) spammersIP.get( ipAddress );
		if ( count == null ) {
			count = new Integer(1);
		} else {
			count = new Integer(count.intValue() + 1);
		}
		spammersIP.put( ipAddress, count );
	}

	private String buildSummaryTable() {
		StringBuffer aBuffer = new StringBuffer( 4*1024 );

		String greyColor = "bgcolor=\"#EEEEEE\"";
		String whiteColor = "bgcolor=\"#FFFFFF\"";
		// Takes the 20 recipients with the most spam (type 0). An empty result gives an empty
		// table, and sendStatusEmail then stops without sending.
		ArrayList theReport = getTopRecipients(true, RulesProfile.SPAM, 20);

		for ( int i=0; i<theReport.size(); i++ ) {
			RecipientHistory oneRec = (RecipientHistory) theReport.get( i );
			if ( oneRec == null ) {
				LoggingFW.log( 30000, this, "History record is null. This should not have happended.");
				continue;
			}	
			int session = 4973*TGlob.getARandomInt(100,1000);

			String bgcolor;
			if ( i%2 == 0 ) {
				bgcolor = greyColor;
			} else {
				bgcolor = whiteColor;
			}
			aBuffer.append("<tr ").append( bgcolor ).append(">").append( TGlob.LINE_SEP);

			// Recipient addresses come from received mail, so they are escaped before going into
			// the HTML report.
			aBuffer.append("<td>").append( escapeHtml( oneRec.email ) ).append("</td>").append( TGlob.LINE_SEP);
			
			aBuffer.append("<td>").append( oneRec.spamCount ).append("</td>").append( TGlob.LINE_SEP);
			aBuffer.append("<td>").append( oneRec.possibleCount ).append("</td>").append( TGlob.LINE_SEP);
			aBuffer.append("<td>").append( oneRec.goodCount ).append("</td>").append( TGlob.LINE_SEP);
			aBuffer.append("<td>").append( oneRec.getSpamPercentage() ).append("</td>").append( TGlob.LINE_SEP);
			aBuffer.append( TGlob.LINE_SEP );

			aBuffer.append( "</tr>" + TGlob.LINE_SEP );
		}

		return aBuffer.toString();
	}

	private static String escapeHtml( String text ) {
		if ( text == null ) {
			return "";
		}
		// A single pass over the text, so an inserted "&amp;" is never escaped again. For example,
		// "a<b" becomes "a&lt;b".
		StringBuffer out = new StringBuffer( text.length() + 16 );
		for ( int i=0; i<text.length(); i++ ) {
			char c = text.charAt( i );
			switch ( c ) {
				case '<': out.append( "&lt;" ); break;
				case '>': out.append( "&gt;" ); break;
				case '&': out.append( "&amp;" ); break;
				case '"': out.append( "&quot;" ); break;
				case '\'': out.append( "&#39;" ); break;
				default: out.append( c );
			}
		}
		return out.toString();
	}

	/**
	* This is called to calculate the distribution of email on an hourly basis from
	* midnight on. The output is 24 records with various counts.
	* 
	* Also, the value calculated is always between 0 and 23
	*/
	public ArrayList calculateExHourlySummary() {

		ArrayList result = new ArrayList(24);

		long midnight =TGlob.calculateMidnightTime();
		for ( int i=0; i<24; i++ ) {
			Name3IntegersPair onePair;
			if ( i < 12 ) {
				// Index 0 becomes "12 AM", 12 becomes "12 PM" and 13 becomes "1 PM".
				onePair = new Name3IntegersPair("" +(i==0?12:i) + " AM" );
			} else {
				onePair = new Name3IntegersPair("" + (i-12==0?12:i-12) + " PM");
			}
			result.add(onePair);
		}

		GregorianCalendar tempCal = new GregorianCalendar();

		// Created here so that a collector without history returns 24 zeroed hours.
		if ( hourlyCountHistory == null ) {
			hourlyCountHistory = new Vector( 1500, 200 );
		}
		for ( int i=0; i<hourlyCountHistory.size(); i++ ) {
			HourlyCountHistory aCount = (HourlyCountHistory) hourlyCountHistory.get( i );
			
			if ( aCount.timestamp >= midnight ) {
				tempCal.setTimeInMillis( aCount.timestamp );
				
				// The list index equals HOUR_OF_DAY (0 to 23), which is why the labels were built
				// in hour order. Records from before midnight are skipped above.
				Name3IntegersPair data = (Name3IntegersPair) result.get(tempCal.get(Calendar.HOUR_OF_DAY));
				if ( aCount.msgType == RulesProfile.GOOD ) {
					data.incGood();
				} else if (aCount.msgType == RulesProfile.SPAM) {
					data.incSpam();
				} else if (aCount.msgType == RulesProfile.POSSIBLE_SPAM) {
					data.incPossibleSpam();
				}
			}
		}
		return result;
	}

	/**
	* This is called to calculate the distribution of email on an hourly basis from
	* midnight on. The output is 24 records with various counts.	
	* 
	* Also, the value calculated is always between 0 and 23
	*/
	public ArrayList calculateHourlySummary() {

		ArrayList result = new ArrayList(24);

		long midnight =TGlob.calculateMidnightTime();
		for ( int i=0; i<24; i++ ) {
			NameIntegerPair onePair;
			if ( i < 12 ) {
				onePair = new NameIntegerPair("" +(i==0?12:i) + " AM", 0 );
			} else {
				onePair = new NameIntegerPair("" + (i-12==0?12:i-12) + " PM", 0);
			}
			result.add(onePair);
		}

		GregorianCalendar tempCal = new GregorianCalendar();

		// Counts every recorded score in its hour, whatever its message type.
		// calculateExHourlySummary splits the counts by type instead.
		for ( int i=0; i<scoreHistory.size(); i++ ) {
			OneScore aScore = (OneScore) scoreHistory.get( i );
			
			if ( aScore.timestamp >= midnight ) {
				tempCal.setTimeInMillis( aScore.timestamp );
				NameIntegerPair data = (NameIntegerPair) result.get(tempCal.get(Calendar.HOUR_OF_DAY));
				data.setValue(data.getIntValue() + 1);
			}
		}
		return result;
	}

	/**
	 * Returns the live table, so callers change the collector's data directly. Only the attachment
	 * and spammer IP tables are created here when null. An unknown type returns null.
	 */
	Hashtable getAppropriateHashTable( int type ) {
		if ( attachmentFilterScores == null ) {
			attachmentFilterScores = new Hashtable(11);
		}
		if ( spammersIP == null ) { 
			spammersIP = new Hashtable(1009);
		}
		
		switch ( type ) {
			case FT_BODY: return bodyFilterScores;
			case FT_HEADER: return headerFilterScores;
			case FT_SENDER: return senderFilterScores;
			case FT_SUBJECT: return subjectFilterScores;
			case FT_BLACKLISTIP: return blackListedIPScores;
			case FT_WHITELISTIP: return whiteListedIPScores;
			case FT_CUSTOMFILTER: return customFilter;	
			case FT_RBLFILTER: return rblFilter;
			case FT_MXRECORDFILTER: return mxRecordFilter;	
			case FT_SCORE_DISTRIBUTION: return scoreDistribution;
			case FT_ATTACHMENT: return attachmentFilterScores;
			case FT_SPAMMERS_IP: return spammersIP;
			default: return null;
		}
	}

	/** 
	* Returns the average of all recorded scores.
	* if ignoreNegatives = true, then it ignores any negative values
	*/
	public int getAverageScore(boolean ignoreNegatives) {

		int score = 0;
		int count = 0;
		for ( int i=0; i<scoreHistory.size(); i++ ) {
			OneScore aScore = (OneScore) scoreHistory.get( i );
			if (!ignoreNegatives || aScore.score >= 0 ) {
				score += aScore.score;
				count++;
			}
		}
		if ( count == 0 ) {
			return 0;
		}		
		// Only the scores taken count in the divisor, and the division truncates. For example,
		// scores 10, -4 and 6 give 16/2 = 8 when ignoring negatives and 12/3 = 4 otherwise.
		return score/count;
	}

	/** 
	* Returns the number of emails of the given type a recipient received.
	* This is calculated from the number of emails stored for the recipient
	*/
	public int getEmailCountForARecipient( String aRecipient, int type) {
		if ( aRecipient == null || aRecipient.trim().length() == 0 ) {
			return 0;
		}
		if ( mailRecipients == null ) {
			mailRecipients = new Hashtable(599);
		}
		aRecipient = aRecipient.toLowerCase();
		RecipientHistory anHistoryRecord = (RecipientHistory) mailRecipients.get( aRecipient );

		if ( anHistoryRecord == null ) {
			return 0;
		} 
		// The count comes from the stored file list, not from the counter fields. Any type other
		// than 0, 1 or 2 returns 0.
		if ( type == RulesProfile.GOOD ) {
			return anHistoryRecord.getGoodFiles().size();
		} else if ( type == RulesProfile.SPAM ) {
			return anHistoryRecord.getSpamFiles().size();
		} else if ( type == RulesProfile.POSSIBLE_SPAM ) {
			return anHistoryRecord.getPossibleSpamFiles().size();
		}
		return 0;
	}

	/** 
	* Returns the files of the given type stored for a recipient
	*/
	public Iterator getEmailFilesForARecipient( String aRecipient, int type) {
		if ( aRecipient == null || aRecipient.trim().length() == 0 ) {
			return null;
		}
		if ( mailRecipients == null ) {
			mailRecipients = new Hashtable(599);
		}
		aRecipient = aRecipient.toLowerCase();
		RecipientHistory anHistoryRecord = (RecipientHistory) mailRecipients.get( aRecipient );

		if ( anHistoryRecord == null ) {
			return null;
		} 
		// The iterator runs over the live file list. A blank or unknown recipient, or an unknown
		// type, returns null.
		if ( type == RulesProfile.GOOD ) {
			return anHistoryRecord.getGoodFiles().iterator();
		} else if ( type == RulesProfile.SPAM ) {
			return anHistoryRecord.getSpamFiles().iterator();
		} else if ( type == RulesProfile.POSSIBLE_SPAM ) {
			return anHistoryRecord.getPossibleSpamFiles().iterator();
		}
		return null;
	}

	/** 
	* Returns the total number of HITS of a particular type of trigger or filter 
	*/	
	public int getFilterCount( String filterName, int type) {
		Hashtable aTable = getAppropriateHashTable( type );

		// An unknown type returns -1, while a known type with an unseen name returns 0.
		if ( aTable == null ) {
			LoggingFW.log( 30000, this, "An incorrect type specified for score");
			return -1;
		}
		Integer counter = (Integer) aTable.get( filterName );
		if ( counter == null ) {
			return 0;
		}
		return counter.intValue();
	}	

	public int getGoodCount() {
		return totalGoodCount;
	}

	public int getMaxScore() {
		return maxScore;
	}
	public int getMinScore() {
		return minScore;
	}

	public int getPossibleSpamCount() {
		return totalPossibleSpamCount;
	}

	/** 
	* This returns the profile Id the report is being collected against
	*/
	public int getProfileId() {
		return profileId;
	}
	/** 
	* Returns the entries of a particular report as name/count pairs
	*/
	public ArrayList getReport( int type ) throws InvalidInputException {
		Hashtable aTable = getAppropriateHashTable( type );
		ArrayList answer = new ArrayList(200);

		// Unlike getFilterCount, an unknown type throws here. Entries come out in Hashtable
		// enumeration order, unsorted.
		if ( aTable == null ) {
			throw new InvalidInputException(type + " is not a valid type of score");
		}
		Enumeration keys = aTable.keys();
		while ( keys.hasMoreElements() ) {
			String key =  (String) keys.nextElement();
			Integer score = (Integer) aTable.get( key );
			if ( score == null ) {
				score = new Integer(0);
			}
			NameIntegerPair nvp = new NameIntegerPair( key, score );
			answer.add( nvp );
		}
		return answer;
	}

	/** 
	* Returns the size of a particular report
	*/
	public int getReportCount( int type ) {
		Hashtable aTable = getAppropriateHashTable( type );
		new ArrayList(200);

		// Returns -1 for an unknown type, so callers can tell it apart from an empty report.
		if ( aTable == null ) {
			return -1;
		}
		return aTable.size();
	}

	/**
	* This returns the date and time when this report was first created.
	*
	* It is initialized when the object is created for the first time
	*/
	public long getReportCreationTime() {
		return reportCreationTime;
	}

	public int getSpamCount() {
		return totalSpamCount;
	}

	public ArrayList getSpammersIP() {
		if ( spammersIP == null ) {
			spammersIP = new Hashtable(1009);
		}
		ArrayList answer = new ArrayList(spammersIP.size());

		Enumeration keys = spammersIP.keys();
		while ( keys.hasMoreElements() ) {
			String key =  (String) keys.nextElement();
			Integer ipCount = (Integer) spammersIP.get( key );
			if ( ipCount == null ) {
				ipCount = new Integer(0);
			}
			NameIntegerPair nvp = new NameIntegerPair( key, ipCount );
			answer.add( nvp );
		}
		return answer;
	}

	public ArrayList getTopRecipients(boolean sort, int msgType, int count ) {
		ArrayList answer = new ArrayList(200);

		Iterator allValues = mailRecipients.values().iterator();
		while ( allValues.hasNext() ) {
			RecipientHistory oneHistoryRecord = (RecipientHistory) allValues.next();
			NameIntegerPair nvp = new NameIntegerPair( oneHistoryRecord.email, oneHistoryRecord.getCount(msgType) );
			answer.add( nvp );
		}
		if ( sort ) {
			Collections.sort( answer );
		}
		// A count larger than the number of recipients is cut down to that number, so the loop
		// below stays in range.
		if ( count > answer.size() ) {
			count = answer.size();
		}
		ArrayList result = new ArrayList( count );
		// Walks the list from the end and keeps the last count entries, so with a sort these are
		// the ones the pairs' own ordering puts last. For example, with 5 recipients and count 3,
		// indices 4, 3 and 2 are taken. The result holds RecipientHistory records looked up by
		// name, not the pairs.
		for ( int i=answer.size()-1; i>=(answer.size()-count); i-- ) {
			NameIntegerPair nvp = (NameIntegerPair) answer.get(i);
			result.add( mailRecipients.get( nvp.getName() ) );
		}
		return result;
	}

	public int getTotalNegatives() {
		return totalNegatives;
	}

	/**
	* Increments the good count by 1
	*/
	public void incGoodCount() {
		totalGoodCount++;
	}

	/**
	* Increments the possible spam count by 1
	*/
	public void incPossibleSpamCount() {
		totalPossibleSpamCount++;
	}

	/**
	* Increments the spam count by 1
	*/
	public void incSpamCount() {
		totalSpamCount++;
	}

	/**
	* This function initializes all the objects
	*/
	public void initializeData() {

		// Resets every table, counter and the creation time. Calling it again discards all
		// collected data.
		bodyFilterScores = new Hashtable(503);
		subjectFilterScores = new Hashtable(307);
		headerFilterScores = new Hashtable(23);
		senderFilterScores = new Hashtable(23);

		blackListedIPScores = new Hashtable(23);
		whiteListedIPScores = new Hashtable(23);
		scoreDistribution = new Hashtable(103);
		scoreHistory = new Vector();
		mailRecipients = new Hashtable(599);
		attachmentFilterScores = new Hashtable(11);
		spammersIP = new Hashtable(1009);
		// Initial capacity 1500, growing by 200 elements at a time.
		hourlyCountHistory = new Vector( 1500, 200 );
		rblFilter = new Hashtable( 7 );
		mxRecordFilter = new Hashtable( 3 );
		customFilter = new Hashtable( 11 );

		maxScore = 0;
		minScore = 0;

		totalSpamCount = 0;
		totalPossibleSpamCount = 0;
		totalGoodCount = 0;

		totalNegatives = 0;

		reportCreationTime  = System.currentTimeMillis();
	}

	/**
	* Creates a report collector for the given profile
	*/
	public ReportCollector( int profileId) {
		this.profileId = profileId;
		initializeData();
	}

	public static void main(String[] arg) {
		ReportCollector aCollector = ReportCollectorManager.getInstance().getCollector(1);

		for ( int i=0; i<500; i++ ) {
			aCollector.addFilterCount("Hello", ReportCollector.FT_BODY);
		}
		System.out.println("Total filters = " + aCollector.getFilterCount("Hello", ReportCollector.FT_BODY));
		TGlob.calculateMidnightTime();
	}

	public void sendStatusEmail() {
		if ( !SpamMarshallConfig.getInstance().isStatusEmailNotification() ) {
			return;
		}
		// A blank admin address means no status email is sent, just like the notification setting
		// being off.
		if ( SpamMarshallConfig.getInstance().getAdminEmail().trim().length() == 0 ) {
			return;
		}
		Hashtable keywords = new Hashtable(11);

		String messageFileName = "config/StatusEmail.txt";

		// The total is the sum of the three message counters, not a separate count.
		keywords.put( "TodayTotal", "" + (getGoodCount()+getSpamCount()+getPossibleSpamCount()));
		
		keywords.put( "TodaySpamCount", "" + (getSpamCount()));
		keywords.put( "TodayPossibleCount", "" + (getPossibleSpamCount()));
		keywords.put( "TodayGoodCount", "" + (getGoodCount()));

		String summaryTable = buildSummaryTable();
		if ( summaryTable.length() == 0 ) {
			LoggingFW.log( 20000, this, "No need to send a status email");
			return;
		}
		keywords.put( "Summary", summaryTable);

		String[] emailRecipients = SynametricsMail.parseEmails( SpamMarshallConfig.getInstance().getAdminEmail() );	

		if ( emailRecipients == null || emailRecipients.length == 0 ) {
			LoggingFW.log( 40000, this, "Unable to status email. Recipients' address is " +
				"invalid. Value = " + SpamMarshallConfig.getInstance().getAdminEmail());
			return;
		}
		String emailMessage = TGlob.includeFile( messageFileName, keywords );

		MimeMessage msg = null;
		try {
			String eSubject;
			// In multi-domain mode the subject names the profile so that reports from different
			// profiles can be told apart.
			if ( SpamMarshallConfig.getInstance().isMultiDomain() ) {
				eSubject = "Spam Marshall status report - (" + ProfileSelector.getInstance().getProfileName( profileId ) + ")";
			} else {
				eSubject = "Spam Marshall status report";
			}
			// The message is built for the first parsed address only, while the queue receives the
			// full admin address string.
			msg = SynametricsMail.sendMessage("", emailMessage, eSubject,
				emailRecipients[0], "", "", "Spam Marshall Admin Console",
				emailRecipients[0], true, false);			

			String rfcMsg = SynametricsMail.getRfc822String( msg );
			SmtpQueue.getInstance().pushInQueue( rfcMsg, SpamMarshallConfig.getInstance().getAdminEmail() );
		} catch ( SynametricsException ex ) {
			// Send failures are logged and not passed to the caller.
			LoggingFW.log( 40000, this, "Unable to send email to queue. "+ ex.getMessage() );
		}

	}

	/**
	 * Synchronized so that the history and the min/max/negative counters are updated together.
	 */
	public synchronized void setScore( int score ) {
		scoreHistory.add( new OneScore(score) );

		// Both limits start at 0 in initializeData, so minScore never rises above 0 and maxScore
		// never falls below it. For example, scores 5 and 8 leave minScore at 0.
		if ( minScore > score ) {
			minScore = score;
		}
		if ( maxScore < score ) {
			maxScore = score;
		}
		if ( score < 0 ) {
			totalNegatives++;
		}
	}

	/**
	 * Per-recipient counters together with the file names behind them. Each counter grows
	 * alongside its list in addRecipient.
	 */
	public class RecipientHistory implements Serializable {
		String email;
		int goodCount;
		int spamCount;
		int possibleCount;
		Vector spamFiles = null;
		Vector goodFiles = null;
		Vector possibleSpamFiles = null;

		static final long serialVersionUID = 6674137759548328144L;

		public RecipientHistory( String email ) {
			this.email = email;
			goodCount = 0;
			spamCount = 0;
			possibleCount = 0;
			spamFiles = new Vector( 75, 75 );
			goodFiles = new Vector( 75, 75 );
			possibleSpamFiles = new Vector( 75, 75 );
		}

		public void addGoodFile( String fileName ) {
			if ( goodFiles == null ) {
				goodFiles = new Vector( 75, 75 );
			}
			goodFiles.add( fileName );
		}

		public void addPossibleSpamFile( String fileName ) {
			if ( possibleSpamFiles == null ) {
				possibleSpamFiles = new Vector( 75, 75 );
			}
			possibleSpamFiles.add( fileName );

		}

		public void addSpamFile( String fileName ) {
			if ( spamFiles == null ) {
				spamFiles = new Vector( 75, 75 );
			}
			spamFiles.add( fileName );
		}

		public int getCount( int msgType ) {
			switch ( msgType ) {
				case RulesProfile.GOOD: return goodCount;
				case RulesProfile.SPAM: return spamCount;
				case RulesProfile.POSSIBLE_SPAM: return possibleCount;
				// Unknown types return -1, and such recipients sort as having -1 messages in
				// getTopRecipients.
				default: return -1;
			}
		}

		public String getEmail() {
			return email;
		}

		public int getGoodCount() {
			return goodCount;
		}

		public List getGoodFiles() {
			// A null list is replaced on access, so callers always get a list. This is the live
			// list, not a copy.
			if ( goodFiles == null ) {
				goodFiles = new Vector( 75, 75 );
			}
			return goodFiles;
		}
		public int getPossibleCount() {
			return possibleCount;
		}

		public List getPossibleSpamFiles() {
			if ( possibleSpamFiles == null ) {
				possibleSpamFiles = new Vector( 75, 75 );
			}
			return possibleSpamFiles;
		}

		public int getSpamCount() {
			return spamCount;
		}

		public List getSpamFiles() {		
			if ( spamFiles == null ) {
				spamFiles = new Vector( 75, 75 );
			}
			return spamFiles;
		}

		public int getSpamPercentage() {
			if ( spamCount == 0 ) {
				return 0;
			}
			// The result is truncated to a whole percent. For example, 1 spam, 1 possible and 1
			// good gives 33. The zero check above also keeps the divisor from being 0.
			return (spamCount*100/(spamCount+possibleCount+goodCount));
		}
	}

	class OneScore implements Serializable {
		int score;
		long timestamp;
		static final long serialVersionUID = 1979868297688342870L;

		OneScore( int score ) {
			this.score = score;
			// The timestamp is taken when the score is recorded and decides which hour it counts
			// in.
			timestamp = System.currentTimeMillis();
		}
	}
}
