package com.dorvivex.spammarshall.rulesengine;

import com.dorvivex.spammarshall.util.EmailAttachment;
import com.dorvivex.spammarshall.util.SpamMarshallConfig;
import com.dorvivex.spammarshall.util.SynametricsMail;
import com.synametrics.commons.exception.InvalidInputException;
import com.synametrics.commons.exception.SynametricsException;
import com.synametrics.commons.net.mail.MailBodyPart;
import com.synametrics.commons.util.TGlob;
import com.synametrics.commons.util.logging.LoggingFW;
import com.synametrics.commons.util.net.DNSLookup;
import com.synametrics.commons.util.regex.MatchingEngine;
import com.synametrics.commons.util.regex.RegexSearchResult;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/**
 * <code>FormattedEmail</code> class, is used to store incoming emails in a
 * formatted. The goal is to simplify reading of emails with "multipart/alternative"
 * feature, these emails will have bodies in multiple parts. Generally, one of
 * the parts will be plain text and another one will be in HTML. The text part
 * might have incomplete sentencens, etc. This class will create an easy to read
 * version of the body
 *
 */
public class FormattedEmail {
	
	private ArrayList attachments; // List of attachments, if any found
	private ArrayList contentTypes; // List of MIME content types, if message is rfc822 compliant
	private MimeMessage mimeMessage; // The MIME message
	private String mainBody; // Main body, text part
	private HashMap htmlTagMap;
	
	private boolean base64Encoded;
	private boolean bodyInHtml; // Does the body have HTML in it?
	private String htmlBody; // HTML body

	// Cached result of getTrimmedBody()
	private String trimmedBody = null;
	private static Session session = null;
	private boolean messageRfc822Compliant;
	private String originalRawMessage; // Exactly the same messsage received from the network
	
	private String rawMessage; // Stores the text message that is part of the MimeMessage
	private boolean uuEncoded;

	private String sendersIP;
	private String htmlTags = null;
	private String allAnchorTags = null;
	private String allImageTags = null;
	
	/**
	 * Constructor
	 *
	 * @param		original. Original message from the network
	 * @param		senderIP. The sender's IP. Can be blank or null.
	 * @exception    none
	 */

	public FormattedEmail(String original, String senderIP) {
		super();
		
		sendersIP = senderIP;
		originalRawMessage = original;
		
		rawMessage = removeClassIds(originalRawMessage);
		uuEncoded = false;
		attachments = new ArrayList(5);
		contentTypes = new ArrayList(5);

		htmlTagMap = new HashMap();
		
		// Without a valid input message, we have no business to go further!
		if (rawMessage == null) return;
		
		try {
			mimeMessage = parseMimeMessage(rawMessage);

			LoggingFW.log(	10000, 
						            this, 
						            "Mime messages' content type = " + (mimeMessage == null ? null : mimeMessage.getContentType()));
			
			StringBuffer temp = new StringBuffer(4096);
			StringBuffer tempHtml = new StringBuffer(4096);
	
			if (mimeMessage != null) {
				try {

					Vector v = new Vector(20,20);
					int count = SynametricsMail.getContents(mimeMessage, v);

					LoggingFW.log( 10000, this, "Total parts = " + count);
					// getContents returns -1 for a message that is not RFC822 compliant. Any parts
					// it still placed in v are processed below.
					messageRfc822Compliant = count == -1 ? false : true;
					
					for (int i=0; i<v.size(); i++) {

						MailBodyPart mbp = (MailBodyPart)v.elementAt(i);
						
						if (mbp.isBase64Encoded()) base64Encoded = true;
						// A part holding the "begin 666" marker enters the text body decoded, or
						// unchanged if decoding gives nothing. The HTML copy below always takes
						// the undecoded body.
						if (mbp.getBody().indexOf("begin 666") >= 0) {
							temp.append( decodeUuencoded( mbp.getBody()) );
						} else {
							// Each part ends with a line separator so consecutive parts do not run
							// together. The trim() below removes the last one.
							temp.append(mbp.getBody() + TGlob.LINE_SEP);
						}
						
						LoggingFW.log(	10000, 
						            this, 
						            "Content type: " + mbp.getContentType());
						
						// HTML parts were already appended to temp above, so mainBody holds the
						// markup as well and getTrimmedBody strips it from there. htmlBody
						// collects only the text/html parts.
						if (mbp.getContentType().toLowerCase().indexOf("text/html") >= 0) {
							// HTML
							bodyInHtml = true;
							tempHtml.append(mbp.getBody() + TGlob.LINE_SEP);
						}  
						
						contentTypes.add(mbp.getContentType());
						
						// Named parts are recorded as attachments, but their body text also stays
						// in mainBody.
						if (mbp.getFileName() != null && mbp.getFileName().length() > 0) {
							// Add this file name to the list
							EmailAttachment o = new EmailAttachment();
							o.setBytes( mbp.getRawBytes());
							o.setContentType(mbp.getContentType());
							o.setFileName(mbp.getFileName());
							attachments.add(o);
							LoggingFW.log(	10000, 
						                this, 
						                "Found attached file: " + mbp.getFileName());
						}
					
					}
				 
				} 
				
				catch (SynametricsException se) {
					LoggingFW.log( 40000, this, se.getMessage());
				}
			}
			
			// If "temp" is empty, we could be dealing with rfc822 compliant message that
			// was received without contentType. So, lets try it now.
			if (temp.length() == 0) {
				// Uses the original text, not rawMessage. Both have the same body, since
				// removeClassIds only drops header lines.
				mainBody = extractBodyFromRfc822(original);
			} 
			else {
				mainBody = temp.toString().trim();
			}
			
			// htmlBody stays null when no part is text/html.
			if (tempHtml.length() > 0) {
				htmlBody = tempHtml.toString();
			} 
			
		} catch (Exception e) {
			LoggingFW.log( 40000, this, e.getMessage(), e);
		}
	}

	/**
	 * Constructor
	 *
	 * @param		original. The whole email message is passed
	 * @exception    none
	 */
	public FormattedEmail(String original) {
		this(original, null);
	}

	/**
	 * Adds disclaimer at the end of this message. The disclaimer is received
	 * from {@link com.dorvivex.spammarshall.util.SpamMarshallConfig SpamMarshallConfig} 
	 * class.
	 *
	 * @return		MimeMessage. Returns the message with disclaimer. Returns null
	 *						if the message is non-MIME
	 *
	 * @exception   none
	 */
	public MimeMessage addDisclaimer() {
		// Passes mimeMessage as it is, which is null when parsing failed.
		return SynametricsMail.addDisclaimer(mimeMessage, SpamMarshallConfig.getInstance().getDisclaimer());
	}

	/**
	 * parse the blob message and returns a mime message 
	 *
	 * @param		String. The whole email message is passed
	 * @return		MimeMessage, or null if the message could not be parsed
	 * @exception   none
	 */
	private MimeMessage parseMimeMessage(String rawEmail) {
		// getBytes uses the platform default charset.
		ByteArrayInputStream bais = new ByteArrayInputStream(rawEmail.getBytes());
		MimeMessage mimeMessage = null;
		
		try {
			mimeMessage = new MimeMessage(getMailSession(), bais);
		} 
		catch (MessagingException ex) {
			LoggingFW.log( 40000, this, ex.getMessage(), ex);
		}
		
		return mimeMessage;
	}

	/**
	 * Extracts message body from the other rfc822 headers
	 *
	 * @param String. The whole email message is passed 
	 * @return String. Body Text from the message. If no body is found, blank is returned.
	 * @exception   none
	 */
	private String extractBodyFromRfc822(String rfc822Text) {
		
		String temp;
		StringBuffer result = new StringBuffer(4096);
		
		LineNumberReader reader = new LineNumberReader( new StringReader(rfc822Text));

		boolean header = true;
		while (true) {
			try {
				temp = reader.readLine();
			} catch (IOException ex1) {
				temp = null;
				break;
			}
			
			if (temp == null) {
				// No more lines
				break;
			}
			
			// Everything up to and including the first whitespace-only line counts as header. A
			// message without such a line yields blank.
			if (header) {
				if (temp.trim().length() == 0) {
					// Body starts here
					header = false; // No more headers
				} 
			} else {
				// Got something in the body
				result.append(temp + TGlob.LINE_SEP);
			}
		}

		if (LoggingFW.isDebugEnabled(this)) {
			LoggingFW.log( 10000,	this, result.toString());
		}
		return result.toString();
	}
	
	/**
	 * Extracts domain name from a String assuming an email address. The address may
	 * be plain or enclosed in angle brackets after a display name.
	 *
	 * @param		String, containing the from value
	 * @return      String. Domain part of the address, blank if no address is found
	 * @exception   none
	 */
	public String extractDomain(String from) {

		if (from == null || from.trim().length() == 0) {
			return "";
		}

		// Lowercased first, so the returned domain is always lower case.
		from = from.toLowerCase();
		
		int atPos = from.indexOf('@');
		if (atPos == -1) {
			// Email address does not exist
			return "";
		}
		
		char[] email = from.toCharArray();
		StringBuffer result = new StringBuffer(50);

		for (int i=atPos+1; i<email.length; i++) {
			switch (email[i]) {
				case '>' :// End of name in the from ...
				case '\'' : // End of a qouted message
				case '"' : // End of a qouted message
				case ' ' : // A space can be leading first or last name
					return result.toString();
				default: 
					result.append(email[i]);	
			}
		}
		
		// Could not find end of domain in the from string
		return result.toString();
	}
	
	/**
	 * Extracts domain name from this message's FROM 
	 *
	 * @param		none 
	 * @return      String. Domain part of the sender's address, blank if not found
	 * @exception   none
	 */
	public String extractDomain() {
		return extractDomain(getFrom());
	}
	
	public void finalize() {
		LoggingFW.log( 10000, this, "Cleaning up formatted email: " + getSubject());
	}
	/**
	 * Returns all anchor tags (HTML), separated by a new line. Note, only one anchor tag
	 * will be returned if there are nested anchor tags.
	 *
	 * @param		none 
	 * @return      String. One or more anchor tags. 
	 * @exception   none
	 */
	public String getAllAnchorTags() {
		
		// Cached on first call. An empty result is cached too, because "" is not null.
		if (allAnchorTags != null) return allAnchorTags;

		// The non-greedy [\s\S]*? spans line breaks and stops at the first '>'. A space must
		// follow "a", so "<a>" is not matched.
		allAnchorTags = getAllTags("<a [\\s\\S]*?>");
		
		return allAnchorTags;
	}

	
	/**
	 * Returns all anchor tags (HTML) in array list
	 *
	 * @param		none 
	 * @return      ArrayList. List of anchor tags. If there are nested anchors, only the top one
	 *						is returned.
	 * @exception   none
	 */
	public ArrayList getAllAnchorTagsAsArray() {
		return getAllTagsAsArray("<a [\\s\\S]*?>", true);
	}

	/**
	 * Returns all anchor tags (HTML) complete anchor including description in array list
	 *
	 * @param		none 
	 * @return      ArrayList. List of anchor tags. If there are nested anchors, only the top one
	 *						is returned.
	 * @exception   none
	 */
	public ArrayList getAllAnchorTagsComplete() {
		// Searches originalRawMessage: headers and all parts, in the encoding they arrived in, not
		// the decoded HTML. Like the other searches, it runs only when some part is text/html.
		return getAllTagsAsArray("<a [\\s\\S]*?</a>", false);
	}

	/**
	 * Gets all the header lines of this message
	 *
	 * @param		none. 
	 * @return      Enumeration. Comprising of headerlines of this message
	 * @exception   none
	 */
	public Enumeration getAllHeaderLines() {
		try {
			return mimeMessage.getAllHeaderLines();
		} catch (MessagingException ex) {
			LoggingFW.log( 40000, this, ex.getMessage(), ex);
		}
		
		// Something wrong
		return null;
	}

	/**
	 * Returns all image tags (HTML), separated by a new line
	 *
	 * @param		none 
	 * @return      String. One or more image tags. 
	 * @exception   none
	 */
	public String getAllImageTags() {
		
		if (allImageTags != null) return allImageTags;

		allImageTags = getAllTags("<img [\\s\\S]*?>");

		return allImageTags;
	}
	
	/**
	 * Gets all the recipients of this message. If it is a CC or BCC, that will be
	 * included too
	 *
	 * @param		none. 
	 * @return      String Array. Email addresses of all the recipients. Returns null
	 						of something went wrong
	 * @exception   none
	 */
	public String[] getAllRecipients() {
		Address[] a = null;
		try {
			a = mimeMessage.getAllRecipients();
		} catch (MessagingException ex) {
			LoggingFW.log( 30000, this, ex.getMessage());
			return null;
		}
		
		// Also null when the message has no recipient headers.
		if (a == null) return null;
		
		String[] result = new String[a.length];
		for (int i=0; i<a.length; i++) {
			try {
				// An address that is not an InternetAddress leaves a null slot. The array always
				// has one entry per recipient.
				InternetAddress o = (InternetAddress)a[i];
				result[i] = o.getAddress();
			} catch (Exception e) {
				LoggingFW.log( 30000, this, e.getMessage(), e);
			} 
		}
		return result;
	}
	
	/**
	 * Returns all the tags found in the HTML tags of this message, separated by a new line
	 *
	 * @param		String regex 
	 * @return      String. One or more tags. 
	 * @exception   none
	 */
	public String getAllTags(String regex) {
		
		ArrayList a = getAllTagsAsArray(regex);
		if (a == null || a.size() == 0) return "";

		StringBuffer b = new StringBuffer(1024);
		
		// Build one giant string
		for (int i=0; i<a.size(); i++) {
			// Every tag, the last one included, is followed by LINE_SEP.
			b.append(a.get(i).toString()).append(TGlob.LINE_SEP);
		}
		
		return b.toString();
	}
	
	/**
	 * Similar to {@link #getAllTagsAsArray(String regex) getAllTagsAsArray(String regex)}, this
	 * method can take additional parameter to indicate whether only overall tag needs to return
	 * or other information also
	 *
	 * @param		String, regex. Regular expression for searching the tags. Like &lt;a[\\s\\S]*?&gt; 
	 * @param		boolean, true if only tags found, false if overall result 
	 *						(including the tag is needed)
	 * @return      ArrayList. List of anchor tags. If there are nested anchors, only the top one
	 *						is returned.
	 * @exception   none
	 */
	public ArrayList getAllTagsAsArray(String regex, boolean tagsOnly) {
		
		ArrayList result = new ArrayList(10);
		
		// A non-HTML message yields an empty list, even when the search would run over the raw
		// message.
		if (!isBodyInHtml()) return result;
		
		ArrayList a = new ArrayList(20);
		String searchText = null;
		if (tagsOnly) {
			searchText = getHtmlTags();
		} else {
			searchText = originalRawMessage;
		}
		// count bounds the loop over a, so it must equal the number of results added.
		int count = MatchingEngine.search(searchText, regex, a);

		if (count == 0) return result;

		for (int i=0; i<count; i++) {
			
			RegexSearchResult o = (RegexSearchResult)a.get(i);
			try {
				String tag = o.getResultString();
				result.add(tag);
			} catch (NullPointerException ne) {
				// Skip results without a match string
			}
		
		}
		
		return result;
	}
	
	/**
	 * Returns all tags matching the regex, searched in the HTML tags only
	 *
	 * @param		String regex 
	 * @return      ArrayList. List of anchor tags. If there are nested anchors, only the top one
	 *						is returned.
	 * @exception   none
	 */
	public ArrayList getAllTagsAsArray(String regex) {
		return getAllTagsAsArray(regex, true);
	}

	/** 
	 * Returns list of all the attachments found in this email
	 *	
	 * @param		none  
	 * @return      List, The list of attachments found in this email. Each attachment 
	 *					is stored in @link{com.dorvivex.spammarshall.util.EmailAttachment EmailAttachment} 
	 *					class
	 * @exception   none
	 */
	public List getAttachments() {
		return attachments;
	}

	/**
	 * Returns a nice formatted version of the body. This version will be passed on to Bayesian
	 * filter for further processing. Exact format is :
<pre>
Subject: &#8249;Subject Goes here&#8250;
From: & lt;xyz@abc.com&gt;

&#8249;HTML Tags in HTML&#8250;

&#8249;Body in text, with tags ripped off&#8250;
</pre>

	 * @param		none  
	 * @return      String. Returns the formatted text.
	 * @exception   none
	 */
	public String getBayesianBody() {
	
		if (mainBody == null) return "";
		
		LoggingFW.perf( 1, this, "Bayesian Body");

		StringBuffer result = new StringBuffer(mainBody.length());

		result.append( getSubject()).append(TGlob.LINE_SEP);
		// Subject and From come first even when blank, followed by a blank line.
		result.append( getFrom()).append(TGlob.LINE_SEP).append(TGlob.LINE_SEP);

		if (isBodyInHtml()) {
			// Anchor and image tags each end with LINE_SEP, so the trimmed body starts on its own
			// line.
			result.append(TGlob.LINE_SEP).append(getAllAnchorTags()).append(TGlob.LINE_SEP).append(getAllImageTags());
			result.append(TGlob.LINE_SEP).append(getTrimmedBody());
		} else {
			result.append( mainBody);
		}

		LoggingFW.perf( 0, this, "Bayesian Body");

		return result.toString();
	}
	
	/**
	 * Returns Content Type of this message (mime)
	 *
	 * @param		none
	 * @return      String. Content type, else blank
	 * @exception   none
	 */
	public String getContentType(){
		try {
			return mimeMessage.getContentType();
		} catch (MessagingException ex) {
			return "";
		}
	}
	
	/**
	 * Returns the from of this message
	 *
	 * @param		none 
	 * @return      String. "" if not found other wise the from of this message
	 * @exception   none
	 */
	public String getFrom(){
		try {
			// With more than one From header, the values are joined by ":" into one string.
			String from = mimeMessage.getHeader("From", ":");
			if (from != null) return from;
			return "";
		} catch (MessagingException ex) {
			return "";
		}
	}
	
	/**
	 * Returns a header line from this message
	 *
	 * @param		String, name of the header variable (e.g. To)
	 *
	 * @return      String. 
	 * @exception   none
	 */
	public String getHeader(String name, String delimiter){
		try {
			// Returns null, not blank, when the header is absent.
			return mimeMessage.getHeader(name, delimiter);
		} catch (MessagingException ex) {
			LoggingFW.log( 30000, this, "Unable to retreive Mime Header " + name + ". Message is " + ex.getMessage());
			return "";
		}
	}
	
	/**
	 * Returns a HashMap with all html tags mapped to the number of times they occur
	 *
	 * @param		none 
	 * @return      HashMap. 
	 * @exception   none
	 */
	public HashMap getHtmlTagMap() {
		// Called only to fill htmlTagMap as a side effect. collectHtmlTags adds to the counts on
		// every call, so the htmlTags cache in getHtmlTags is what keeps each tag counted once.
		// For a non-HTML body the map stays empty.
		getHtmlTags();
		return htmlTagMap;
	}

	/**
	 * Returns all the tags that was found in the HTML body
	 *
	 * @param		none 
	 * @return      String. This will include all the "<..>" of the html body
	 * @exception   none
	 */
	public String getHtmlTags() {

		if (!bodyInHtml) return "";
		if (htmlTags != null) return htmlTags;
		
		collectHtmlTags();
		return htmlTags;
	}
	
	/**
	 * Internal use only. Collects the html tags into a tag map and a temporary string
	 * formatted
	 *
	 * @param		none 
	 * @return      none
	 * @exception   none
	 */
	public void collectHtmlTags() {
		
		// Lets configure a character buffer for ripping the tags
		char[] buffer = htmlBody.toCharArray();
		
		// This will contain a tag
		StringBuffer buf = new StringBuffer(64);
		
		// Contains just the tags
		StringBuffer justTags = new StringBuffer(buffer.length);
		
		// We are in tag or not
		boolean tagStarted = false;
		
		// Requires htmlBody to be non-null, which holds only when bodyInHtml is set; getHtmlTags
		// checks that first. Map keys are the full tag text with attributes, so "<a href=x>" and
		// "<a href=y>" are counted apart.
		for (int i=0; i<buffer.length; i++) {
			switch (buffer[i]) {
				// A '<' inside an open tag does not start a new tag; it stays part of the current
				// one.
				case '<': // Tag has started
					tagStarted = true;
					justTags.append(buffer[i]);
					buf.append(buffer[i]);
					break;
					
				// A '>' with no open tag is appended too and counted as the one-character tag ">".
				case '>': // Tag has ended
					tagStarted = false;
					justTags.append(buffer[i]);
					buf.append(buffer[i]);

					// Just add to the tag map
					String tag = buf.toString();
					Integer val = (Integer)htmlTagMap.get(tag);
					if (val == null) {
						htmlTagMap.put(tag, new Integer(1));
					} else {
						htmlTagMap.put(tag, new Integer(val.intValue()+1));
					}
					buf.setLength(0);
					break;
					
				default: 
					if (tagStarted) {
						// Lets try to build up the tag
						buf.append(buffer[i]);
						justTags.append(buffer[i]);
					}
			} 
		}
		
		// Tags are concatenated with no separator. An unclosed tag at the end is in this string
		// but never in the map.
		htmlTags = justTags.toString();
	}
		
	/**
	 * Returns the Session for this mail. This session is used for parsing the mail.
	 *
	 * @param		none
	 * @return      Session
	 * @exception   none
	 */
	private Session getMailSession() {
		// One Session with empty Properties is shared by all instances. It serves only to parse
		// messages here.
		if (session == null) {
			// Create a new session and be done with this!!!
			session = Session.getInstance(new Properties());
		}
	
		return session;
	}
	
	/**
	 * 	Returns the main body of the email. This is text of the mail, without any processing
	 *
	 * @param		none
	 * @return      String          . Body of the email
	 * @exception   none
	 */
	public String getMainBody() {
		return mainBody;
	}
	
	/**
	 * Returns the mime message for this email
	 *
	 * @param		none
	 * @return      MimeMessage. Null if the message could not be parsed
	 * @exception   none
	 */
	public MimeMessage getMimeMessage() {
		return mimeMessage;
	}

	/**
	 * Returns the original messsage received from the network. This is exactly what
	 * was received from the network
	 *
	 * @param		none
	 * @return      String, the original message from the network.
	 * @exception   none
	 */
	public String getOriginalRawMessage() {
		return originalRawMessage;
	}
	
	/**
	 * Returns the raw message for this MimeMessage with disclaimer appended.
	 *
	 * @param		none
	 * @return      String. The rfc822 text of the message with disclaimer, blank on failure
	 * @exception   none
	 */
	public String getRawMessageWithDisclaimer() {

		// Blank when addDisclaimer gives null or the message cannot be rendered.
		MimeMessage msg = addDisclaimer();
		if (msg != null) {
			String result = SynametricsMail.getRfc822String(msg);
			if (result == null) return "";
			return result;
		}
		return "";
	}
	
	/**
	 * Returns sender's email address, excluding sender's name. For example, if the from
	 * line holds a display name followed by an address in angle brackets, only the
	 * address is returned
	 *
	 * @param		none
	 * @return      String. The senders email, isolated from the rest of the email/name etc.
	 * @exception   none
	 */
	public String getSendersEmail() {
		String from = getFrom();
		
		if (from.length() == 0) {
			return "";
		}
		
		try {
			InternetAddress add = new InternetAddress(from);
			return add.getAddress();
		} catch (AddressException ex) {
			LoggingFW.log( 30000, this, from + " is an invalid Sender name");
			return "";
		}
	}
	
	/**
	 * Returns the IP address of the machine that sent the message. 
	 *
	 * @param		none
	 * @return      String. Sender's IP, can be blank or null
	 * @exception   none
	 */
	public String getSendersIP() {
		return sendersIP;
	}
	
	/**
	 * Returns the sent date of this message
	 *
	 * @param		none
	 * @return      Date. "this" message's date. 
	 * @exception   none
	 */
	public Date getSentDate(){
		
		try {
			return mimeMessage.getSentDate();
		} catch (MessagingException ex) {
			return null;
		}
	}
	
	/**
	 * Returns the subject of email
	 *
	 * @param		none
	 * @return      String. "" if not found. 
	 * @exception   none
	 */
	public String getSubject(){
		try {
			String subject = mimeMessage.getSubject();
			if (subject != null) return subject;
			return "";
		} catch (MessagingException ex) {
			return "";
		}
	}
	
	/**
	 * Returns the text of "this" message by stripping off all the tags
	 *
	 * @param		none
	 * @return      String. Returns main body of "this" message, if the message is in html
	 *	   then returns main body, minus the tags. 
	 * @exception   none
	 */
	public String getTrimmedBody() {

		// Non-HTML bodies are returned as they are and are never cached.
		if (bodyInHtml == false ) return mainBody;
		
		if (trimmedBody != null) return trimmedBody;
		computeTrimmedBody( mainBody);
		return trimmedBody;
	}
	
	/**
	 * Returns if the contents of this email are base64 encoded
	 *
	 * @param		none
	 * @return      bollean, true if email body is base64 encoded
	 * @exception   none
	 */
	public boolean isBase64Encoded() {
		return base64Encoded;
	}
	
	/**
	 * Returns if email contains hyper text markup tags
	 *
	 * @param		none
	 * @return      boolean, whether email body is html or not
	 * @exception   none
	 */
	public boolean isBodyInHtml() {
		return bodyInHtml;
	}
	
	/**
	 * Returns if this message is RFC822 compatible or not
	 *
	 * @param		none
	 * @return      boolean, true if rfc822 compatible, false if not!
	 * @exception   none
	 */
	public boolean isMessageRFC822Compliant() {
		return messageRfc822Compliant;
	}
	
	/**
	 * Returns if email contains UUEncoded message
	 *
	 * @param		none
	 * @return      bollean, true if email body is UUENcoded
	 * @exception   none
	 */
	public boolean isUUEncoded() {
		return uuEncoded;
	}
	
	
	// For testing only
	public static void main(String[] arg) {
		
		FormattedEmail f = new FormattedEmail("", "");
		
		String s = "from web42001.mail.yahoo.com ([66.218.93.169]) by inet005.relay.example with Microsoft SMTPSVC(5.0.2195.6713); Wed, 9 Jul 2003 12:47:36 -040";
		s = f.parseIP(s);
		System.out.println("IP = " + s);
		
		s = "Sample <someone@sample.example>";
		System.out.println("Domain is " + f.extractDomain(s));
		
		s = "Sample <someonesample.example>";
		System.out.println("Domain is " + f.extractDomain(s));
		
		s = "Sample <someone@sample.example";
		System.out.println("Domain is " + f.extractDomain(s));
	}

	/**
	 * Internal use only. Parses, if any exists, IPs from a "Received" header
	 *
	 * @param		String, holding entire Received header
	 * @return      String. IP, else blank if not found
	 * @exception   none
	 */
	public String parseIP(String headerValue) {

		// Lets try "[" first
		String reg = "\\[[0-9][0-9]?[0-9]?\\.[0-9][0-9]?[0-9]?\\.[0-9][0-9]?[0-9]?\\.[0-9][0-9]?[0-9]?\\]";
		String ip = MatchingEngine.extract(headerValue, reg);

		if (ip.length() == 0) {
			// Lets try "("
			reg = "\\([0-9][0-9]?[0-9]?\\.[0-9][0-9]?[0-9]?\\.[0-9][0-9]?[0-9]?\\.[0-9][0-9]?[0-9]?\\)";
			ip = MatchingEngine.extract(headerValue, reg);
		} else {
			ip = ip.substring(1, ip.length()-1);
		}
		
		if (ip.length() == 0) {
			// Lets try ie. IP alone without any leading ( or [
			reg = "[0-9][0-9]?[0-9]?\\.[0-9][0-9]?[0-9]?\\.[0-9][0-9]?[0-9]?\\.[0-9][0-9]?[0-9]?";
			ip = MatchingEngine.extract(headerValue, reg);
		} else {
			// Only a parenthesized match can still start with a delimiter here, since bracketed
			// ones were stripped above.
			if (ip.startsWith("(") || ip.startsWith("[")) {
				ip = ip.substring(1, ip.length()-1);
			}
		}
		
		try {
			// The IP is kept only when DNSLookup.reverseIP returns a string of the same length. An
			// InvalidInputException from it yields blank.
			if (DNSLookup.reverseIP(ip).length() == ip.length() ) return ip;
		} catch (InvalidInputException ex) {
			return "";
		}
		
		LoggingFW.log( 30000, this, "Length of reverse IP is not same. Original = " + ip);
		return "";
	}

	/**
	Returns a list of IP addresses that have relayed this message. Nodes with non-parsed IPs
	 are ignored. 
	 *
	 * @param		none
	 * @return      ArrayList. List of IPs that relayed this message. Could be blank, but never null
	 * @exception   none
	 */
	public ArrayList relayServerIP() {
		ArrayList result = new ArrayList(5);
		String[] val = null;
		try {
			// Gives one entry per Received header that yields an IP, in header order. Repeated IPs
			// are kept.
			val = mimeMessage.getHeader("Received");
		} catch (MessagingException ex) {
			return result;
		}
		
		if (val == null) return result;
		
		for (int i=0; i<val.length; i++) {
			
			String ip = parseIP(val[i]);					
					
			if (ip.length() > 0) { 
				result.add(ip);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns calls {@link #relayServerIP() relayServerIP()} internally and removes
	 * non-routable IPs, like 127.0.0.1, 10.1.1.1, 192.168.1.1, 192.168.0.1, ...
	 * The reason is to remove internal IPs which are superrogate to the original IP that
	 * issued this message. 
	 *
	 * @param		none
	 * @return      ArrayList. List of IPs that relayed this message. Could be blank, but never null
	 * @exception   none
	 */
	public ArrayList relayServerIPCleaned(){
		ArrayList result = new ArrayList(5);
		
		ArrayList unclean = relayServerIP();
		
		for (int i=0; i<unclean.size(); i++) {
			String ip = unclean.get(i).toString();
			
			// Find non-routable IPs: 127/8, 10/8, 192.168/16 and 172.16/12
			if ( ip.startsWith("127.") || ip.startsWith("10.") || ip.startsWith("192.168.") 
				|| ip.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*")) {
				continue; // Ignore this
			}
			
			result.add(ip);
		}
		return result;
	}

	/**
	 * Removes "class-id=" from the header of an email. 
	 *
	 * @param		original - original message
	 * @return      String - processed message, if a class-id found else the original message
	 * @exception   none
	 */
	private String removeClassIds(String original){

		// The marker is searched in the whole message, but only header lines before the first
		// blank line are dropped and the body is copied unchanged. When the marker occurs only in
		// the body, the text is still rebuilt, with every line ending turned into TGlob.LINE_SEP.
		if (original == null || original.indexOf("class-id=")  == -1) return original;
		
		LoggingFW.log(10000, this, "Class-id found in the email and will remove it");

		LineNumberReader lnr = new LineNumberReader(new StringReader(original));

		StringBuffer result = new StringBuffer(1024);
		String temp;

		try {
			while (true) {
				temp = lnr.readLine();
				// A whitespace-only line ends the header block and is written back as an empty
				// line. A message without one has no body lines left to copy.
				if (temp == null || temp.trim().length() == 0) break;
				if (temp.indexOf("class-id=") >= 0) continue;
				
				result.append(temp).append(TGlob.LINE_SEP);
			}

			// Blank line separating the headers from the body
			result.append("").append(TGlob.LINE_SEP);

			while (true) {
				temp = lnr.readLine();
				if (temp == null ) break;
				result.append(temp).append(TGlob.LINE_SEP);
			}

		} catch (IOException ex) {
			return original;
		}
		
		return result.toString();
	}
	
	/**
	 * Computes body (if called when email is in html format) of "this" message by stripping off 
	 * all the tags and saves it in trimmedBody variable.
	 *
	 * @param		String, Original body of "this" message
	 * @return      none
	 * @exception   none
	 */
	private void computeTrimmedBody(String originalBody) {

		int bodyLen = originalBody.length();
		StringBuffer b = new StringBuffer( bodyLen);
		// The result ends with these eight spaces unless the body finishes inside an open tag.
		char[] temp = (originalBody + "        ").toCharArray();
		int spotInTag = 0;
		
		// Lets assume we are not in a bracket
		
		// 1 = in bracket
		// 0 = not in bracket, we can process this character
		
		// Ignore everything in between HTML tags
		for (int i=0; i<temp.length; i++) {
			// Text from each '<' to the next '>' is dropped, and so is everything after an
			// unclosed '<'. Because mainBody also holds the plain-text parts, the result has both
			// the text part and the de-tagged HTML.
			switch (temp[i]) {
				case '>' :
					spotInTag = 0;
					break;
				case '<' :
					spotInTag = 1;
					break;
				default : 
					if (spotInTag == 0) b.append(temp[i]);
			}
		}
		
		if (LoggingFW.isDebugEnabled(this)) {
			LoggingFW.log( 10000, this, b.toString());
			LoggingFW.log( 10000, this, "-------------------------------------------------");
		}
		
		if (b.length() == 0) {
			trimmedBody = "";
		} else {
			trimmedBody = b.toString();
		}
	}
	
	/**
	 * Decodes UUEncoded message 
	 *
	 * @param		String, UUEncoded Original message, from the mail
	 * @return      String, regular decoded message
	 * @exception   none
	 */
	private String decodeUuencoded(String orig) {
		
		// If no content or no encoded content, just return
		if (orig == null || orig.length() == 0) return orig;

		// Encoding and decoding both use the platform default charset.
		ByteArrayInputStream input = new ByteArrayInputStream(orig.getBytes());
		StringBuffer buffer = new StringBuffer(1024);
		
		try {
			InputStream decoded = MimeUtility.decode(input, "uuencode");
			InputStreamReader isr = new InputStreamReader(decoded);
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			
			while ((line = br.readLine()) != null) {
				buffer.append(line).append(TGlob.LINE_SEP);
			}
			
			// uuEncoded is set only when decoding produced at least one line. Otherwise the caller
			// keeps the undecoded text.
			if (buffer.length() == 0) {
				// Wasn't really decoded
				return orig;
			}
			
			uuEncoded = true;
			
		} catch (MessagingException ex) {
			LoggingFW.log( 30000, this, ex.getMessage());
			return orig;
		} catch (IOException ex1) {
			LoggingFW.log( 30000, this, ex1.getMessage());
			return orig;
		}
		
		return buffer.toString();
	}
}
