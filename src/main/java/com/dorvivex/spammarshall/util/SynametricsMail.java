/*
 * Adds a configured disclaimer to MIME messages and fetches only the messages a POP3 or IMAP
 * folder has not handed out before. On the disclaimer side, addDisclaimer builds a new message
 * from the original's headers. It then sends each part of a multipart/alternative body through
 * appendEmbeddedPart, or a single string body through applyDisclaimer; both use
 * insertDisclaimerHtml and the disclaimer texts from the SpamMarshallConfig singleton. On the
 * fetch side, fetchNewEmails and initializeAccount run on an already opened folder and track seen
 * messages in two ways: POP3 UIDs go to a per-profile ".idx" file under configDirectory, and the
 * last IMAP UID per email address goes to IdHolderForIMAP. fetchNewEmails replaces the inherited
 * messages array with only the new messages, so callers such as main2 index 0 up to the returned
 * count.
 */
package com.dorvivex.spammarshall.util;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.pop3.POP3Folder;
import com.synametrics.commons.exception.SynametricsException;
import com.synametrics.commons.net.mail.JavaMailWrapper;
import com.synametrics.commons.net.mail.MailBodyPart;
import com.synametrics.commons.util.TGlob;
import com.synametrics.commons.util.logging.LoggingFW;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.UIDFolder;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Reads and writes the inherited fields folder, messages, email, profileName and errMsg. Every
 * constructor ends by calling initConfigDirectory, so configDirectory is set before any POP3 id
 * file is read or written.
 */
public class SynametricsMail extends JavaMailWrapper {
	private static final String CLASS_NAME = "com.dorvivex.spammarshall.util.SynametricsMail";
	private String cachedString;
	private Hashtable cachedTable;
	/**
	 * Used as a plain string prefix: id file names are built as configDirectory + profileName +
	 * ".idx" with no separator added, so the value must end with one, as the default "config/"
	 * does.
	 */
	private String configDirectory;


	public SynametricsMail(String smtpHost, String smtpUser, String smtpPassword, boolean requiresSmtpAuth) {
		// Call the parent and let it do the initialization
		super(smtpHost, smtpUser, smtpPassword, requiresSmtpAuth);
		initConfigDirectory();
	}
    
    
    public SynametricsMail(String protocol, String host, String user, String password, 
							String smtpHost, String actualName, String email, String attachmentPath, 
							String profileName, boolean requiresSmtpAuth) {
    	super(protocol, host, user, password, smtpHost, actualName, email, attachmentPath, profileName, requiresSmtpAuth);
	    
		initConfigDirectory();
    }
    
    
    /**
     * Takes all four SMTP settings from the SpamMarshallConfig singleton and passes them to the
     * four-argument constructor.
     */
    public SynametricsMail() {  	
    	this(SpamMarshallConfig.getInstance().getSmtpHost(), SpamMarshallConfig.getInstance().getSmtpUser(),
    			SpamMarshallConfig.getInstance().getSmtpPassword(), SpamMarshallConfig.getInstance().isSmtpAuthRequired());
    }
    
 
    /**
     * As main2 shows, url carries the protocol, the URL-encoded user and password, and the host in
     * one string.
     */
    public SynametricsMail(String url, String smtpHost, String actualName, String email, String attachmentPath, String profileName, boolean requiresSmtpAuth) {
    	super(url, smtpHost, actualName, email, attachmentPath, profileName, requiresSmtpAuth);
		initConfigDirectory();
    }
 

    /**
     * Returns a copy of the message with the disclaimer added, or null if the
     * message cannot be handled.
     */
    public static MimeMessage addDisclaimer(MimeMessage orgMimeMessage, String disclaimer) {
    	try {
    		
			// A fresh message with no session. Only getters are called on the original here, so
			// the original message is left as it was and the result is built up beside it.
			MimeMessage result = new MimeMessage((Session)null);
			Object body = orgMimeMessage.getContent();
			String cType = orgMimeMessage.getContentType();
			Object aHeader;

			
			// Add all old headers!
    		for (Enumeration e = orgMimeMessage.getAllHeaderLines(); e.hasMoreElements(); ) {
    			aHeader = e.nextElement();
    			result.addHeaderLine(aHeader.toString());
    		}
    		
        	if (body instanceof Multipart) {
        		// Only multipart/alternative bodies are rewritten. Any other multipart, for
        		// example multipart/mixed with attachments, returns null, the same value callers
        		// get when an exception occurs.
        		if (cType.toLowerCase().indexOf("multipart/alternative") == -1) {
        			return null;
        		}

    			Multipart multipart = (Multipart) body; 
                LoggingFW.log(10000, CLASS_NAME, "Total parts = " + multipart.getCount()); 

                // Each alternative is rebuilt in its original order inside a new alternative
                // multipart, so every rendering of the body gets its own copy of the disclaimer.
                MimeMultipart outputMP = new MimeMultipart("alternative");
                
                for (int i = 0; i < multipart.getCount(); i++) { 
                	BodyPart bp = multipart.getBodyPart(i); 
                    Object embeddedBody = bp.getContent(); 
                    String embeddedContentType = bp.getContentType().toLowerCase();

                	if (cType.toLowerCase().indexOf("multipart/alternative") >= 0) {
                		appendEmbeddedPart(embeddedBody, embeddedContentType, outputMP);
                	}
                }
                result.setContent(outputMP);
        		result.saveChanges();
        		return result;
        		
        	} else if (body instanceof String) {
        		applyDisclaimer(result, body, cType);	
        		result.saveChanges();
           		return result;
        	} 
        	// Reached when the body is neither a Multipart nor a String, for example a stream for
        	// an unrecognised content type.
        	return null;    		
    		
    	} catch (MessagingException me) {
    		LoggingFW.log(40000, CLASS_NAME, me.getMessage(), me);
    	} catch (IOException me) {
    		LoggingFW.log(40000, CLASS_NAME, me.getMessage(), me);
    	} catch (Exception me) {
    		LoggingFW.log(40000, CLASS_NAME, me.getMessage(), me);
    	}
    	return null;
    }
    
    
    /**
     * Replaces the content with a mixed multipart holding the original body
     * followed by an HTML disclaimer part.
     */
    private static void setMixedDisclaimerContent(MimeMessage result, Object body, String cType) throws MessagingException {
    	
    	// The no-argument MimeMultipart constructor gives subtype "mixed": the original body comes
    	// first and the HTML footer second, as separate parts that a mail client shows one after
    	// the other.
    	MimeMultipart mp = new MimeMultipart(); 
        
        // Add the original body
        BodyPart orgBody = new MimeBodyPart(); 
        orgBody.setContent(body, cType); 
        mp.addBodyPart(orgBody); 
        
        // Add the disclaimer
        BodyPart footer = new MimeBodyPart(); 
        footer.setContent("<html><body> " 
            +          SpamMarshallConfig.getInstance().getDisclaimerHtml() 
            +          "</body></html>",  "text/html"); 
        mp.addBodyPart(footer); 
        result.setContent(mp); 
    }


    
	/**
	 * Starts from the MimeMessage copy constructor, so the original headers and content are kept.
	 * Any multipart body, whatever its subtype, is nested whole as the first part of a new mixed
	 * multipart. A string body follows the same three-way choice as applyDisclaimer. Returns null
	 * for other body types or after a logged exception.
	 */
	public static MimeMessage addDisclaimerOld(MimeMessage orgMimeMessage, String disclaimer) {

		try {
			MimeMessage result = new MimeMessage(orgMimeMessage);
			Object body = result.getContent();
            String cType = result.getContentType();
			if (body instanceof Multipart) {
                setMixedDisclaimerContent(result, body, cType);
                result.saveChanges();
                return result;
            } else if (body instanceof String) {
            	
            	String modifiedBody;
            	// A null content type falls through to the plain-text branch, because the null
            	// test is made before toLowerCase.
            	if (cType != null && cType.toLowerCase().indexOf("text/plain") < 0) {

            		if (cType.toLowerCase().indexOf("text/html") >= 0) {

            			modifiedBody = insertDisclaimerHtml((String)body, SpamMarshallConfig.getInstance().getDisclaimerHtml());
            			// An empty result leaves the body untouched, but saveChanges still runs
            			// below.
            			if (modifiedBody.length() > 0)
            				result.setContent(modifiedBody, result.getContentType());

            		} else {
            			setMixedDisclaimerContent(result, body, cType);
	                    result.saveChanges();
                		return result;
            		}
            	} else {
            		// Content-type is "text/plain" or unknown
            		modifiedBody = ((String)body) + "\r\n\r\n" + SpamMarshallConfig.getInstance().getDisclaimer();
                	// Reuses the message's existing content type, so a charset parameter on the
                	// header is kept.
                	result.setContent(modifiedBody, result.getContentType());
            	}
            	
            	result.saveChanges();
        		return result;
            }
		} catch (MessagingException me) {
			LoggingFW.log(40000, CLASS_NAME, me.getMessage(), me);
		} catch (IOException me) {
			LoggingFW.log(40000, CLASS_NAME, me.getMessage(), me);
		}
		return null;
	}
    
	
    
    
    /**
     * The caller lowercases embeddedContentType, so these indexOf checks match "TEXT/PLAIN" as
     * well. Plain text and HTML string parts get the disclaimer; every other part, attachments
     * included, is copied with its body and type unchanged.
     */
    private static void appendEmbeddedPart(Object embeddedBody, String embeddedContentType, MimeMultipart outputMP) throws MessagingException {

    	if ((embeddedBody instanceof String) && (embeddedContentType.indexOf("text/plain") >= 0)) { 
        	// Add the disclaimer
        	String modifiedBody = ((String)embeddedBody) + SpamMarshallConfig.getInstance().getDisclaimer();
        	MimeBodyPart aPart = new MimeBodyPart();
	    	aPart.setText(modifiedBody);
	    	outputMP.addBodyPart(aPart);
    	}
    	else if ((embeddedBody instanceof String) && (embeddedContentType.indexOf("text/html") >= 0)) { 
    		String modifiedBody = insertDisclaimerHtml((String)embeddedBody, SpamMarshallConfig.getInstance().getDisclaimerHtml());
    		MimeBodyPart aPart = new MimeBodyPart();
    		// The type is set to bare "text/html", so a charset parameter from the source part is
    		// not carried over to the new part.
    		aPart.setContent(modifiedBody, "text/html");
	    	outputMP.addBodyPart(aPart);
    	}
    	else {
        	MimeBodyPart aPart = new MimeBodyPart();
            aPart.setContent(embeddedBody, embeddedContentType);
	    	outputMP.addBodyPart(aPart);
    	}
    	
    }
    
    
 
    /**
     * Inserts the disclaimer into the original body
     */
    private static String insertDisclaimerHtml(String orgBody, String disclaimer) {
    	// Insert before the first </body>; failing that before the first </html>;
    	// otherwise append to the end of the body.
    	String result = orgBody.replaceFirst( "</body>",  Matcher.quoteReplacement("<p>"+ disclaimer + "</body>") );

    	// An unchanged length means no match was found
    	if (result.length() == orgBody.length()) {
	    	// Matching is case-sensitive, so a body that only has "</BODY>" ends up here.
	    	// quoteReplacement keeps any "$" or "\" in the disclaimer literal. The length test
	    	// works because a successful replacement always adds at least "<p>".
	    	result = orgBody.replaceFirst( "</html>",  Matcher.quoteReplacement("<p>"+ disclaimer + "</html>") );
	    	if (result.length() == orgBody.length()) {
		    	result = orgBody + TGlob.LINE_SEP + disclaimer;
	    	}
    	}
    	
    	// Example: "<html><body>Hi</body></html>" with disclaimer "D" gives
    	// "<html><body>Hi<p>D</body></html>", while "Hi" gives "Hi" + LINE_SEP + "D".
    	return result;
    }
 
    /**
     * Replaces the content with an alternative multipart holding the original body
     * and an HTML disclaimer part.
     */
    private static void setAlternativeDisclaimerContent(MimeMessage result, Object body, String cType) throws MessagingException {
    	
    	MimeMultipart mp = new MimeMultipart("alternative"); 
        
        // Add the original body
        BodyPart orgBody = new MimeBodyPart(); 
        orgBody.setContent(body, cType); 
        mp.addBodyPart(orgBody); 
        
        // Add the disclaimer
        BodyPart footer = new MimeBodyPart(); 
        footer.setContent("<html><body> " 
            +          SpamMarshallConfig.getInstance().getDisclaimerHtml() 
            +          "</body></html>",  "text/html"); 
        mp.addBodyPart(footer); 
        result.setContent(mp); 
    }
    
    /**
     * Same choice as the string branch of addDisclaimerOld, but result here is a fresh message, so
     * the original's cType is passed to setContent explicitly. A null cType is treated as plain
     * text.
     */
    private static void applyDisclaimer(MimeMessage result, Object body, String cType) throws MessagingException {
    	String modifiedBody;
    	if (cType != null && cType.toLowerCase().indexOf("text/plain") < 0) {

    		if (cType.toLowerCase().indexOf("text/html") >= 0) {

    			modifiedBody = insertDisclaimerHtml((String)body, SpamMarshallConfig.getInstance().getDisclaimerHtml());
    			if (modifiedBody.length() > 0)
    				result.setContent(modifiedBody, cType);

    		} else {
    			// A string body of any other type, such as text/enriched, is kept as the first
    			// part of a mixed multipart, and an HTML footer part is added after it.
    			setMixedDisclaimerContent(result, body, cType);
    		}
    	} else {
    		// Content-type is "text/plain" or unknown
    		modifiedBody = ((String)body) + "\r\n\r\n" + SpamMarshallConfig.getInstance().getDisclaimer();
        	result.setContent(modifiedBody, cType);
    	}
    }
    
    
    /**
     * A folder should already be selected. We run
     * through all messages, check the IDs, keep only
     * the new messages and return their number. Setting
     * the maximum number of messages to zero means no limit.
     */
	public int fetchNewEmails(int maxEmailCount) {
 		
		try {
			if (folder == null) {
				LoggingFW.log(10000, this, "folder is null");
				return 0;
			} else {
				
				// The full list is stored first. If an exception is thrown later, messages keeps
				// this full list while the method returns -1.
				messages = folder.getMessages();
				LoggingFW.log(10000, this, "Total messages " + messages.length);



				ArrayList newMessages = new ArrayList(100);
				int newMessageCount = 0;
				
				// Fetch the UIDs
				FetchProfile fp = new FetchProfile();
				fp.add(UIDFolder.FetchProfileItem.UID);
				// UIDs for all messages are requested in one batch, so the getUID calls in the
				// loops below can be answered from this prefetched data.
				folder.fetch(folder.getMessages(), fp);

				
				if (folder instanceof POP3Folder) {
					// UIDs saved by the previous call. A missing file gives an empty set, so on
					// first use every message with a UID counts as new.
					HashSet idList = loadPop3Ids();
					// Collects the UIDs seen in this pass, so the UID of a message removed from
					// the server drops out of the file when it is saved.
					HashSet pop3IDSet = new HashSet(500);
					POP3Folder pf = (POP3Folder)folder;
					String uid;
 					
					for (int i = 0; i < messages.length; i++) {
						uid = pf.getUID(messages[i]);
						if (uid != null) {
							if (!idList.contains(uid)) {
								// A zero or negative maxEmailCount means no limit. Past the limit
								// new messages are skipped and not saved, so the next call takes
								// them; the UIDs already known are still saved below.
								if (newMessageCount >= maxEmailCount && maxEmailCount > 0)
									continue;
								// Example: with maxEmailCount 2 and unseen UIDs A, B and C, only A
								// and B are kept and added to the saved set. C stays unseen and is
								// returned by the next call.
								newMessageCount++;
								newMessages.add(messages[i]);
							}
							pop3IDSet.add(uid);
						} else {
        					// A message without a UID is always returned and is not counted
        					// against the limit. It is never stored, so it is returned again on
        					// every call.
        					newMessages.add(messages[i]);
						}
					}
					// The file is overwritten even when no message was new.
					savePop3Ids(pop3IDSet);

				} else if (folder instanceof IMAPFolder) {
					IMAPFolder imapF = (IMAPFolder)folder;
				    // Only UIDs strictly greater than the stored id count as new. IMAP UIDs rise
				    // with message order, so the first accepted UID already follows every message
				    // returned before.
				    long lastId = IdHolderForIMAP.getInstance().getLastId(email);
				    long newLastId = lastId;
				    long mid;
				    
		        	for (int i = 0; i < messages.length; i++) {
		        		mid = imapF.getUID(messages[i]);
		        		if (mid > lastId) {
							// The loop stops here instead of skipping, because newLastId only
							// moves to UIDs that were accepted. Example: with lastId 10, UIDs 11,
							// 12 and 13 and a limit of 2, UIDs 11 and 12 are returned, 12 is
							// recorded, and 13 is left for the next call.
							if (newMessageCount >= maxEmailCount && maxEmailCount > 0)
								break;
							newMessageCount++;
        					newMessages.add(messages[i]);
        					newLastId = mid;
        				}
		        	}
		        	// This only records the id in the holder. Unlike initializeAccount, saveIds is
		        	// not called here, so the caller must persist it, as main2 and
		        	// PopMarshallFrame.checkProfile do.
		        	IdHolderForIMAP.getInstance().putLastId(email, newLastId);
				}
				// A zero-length typed array makes toArray return a Message[] sized to the list, so
				// the returned count equals the length of the new array.
				messages =  new Message[0];
				messages = (Message[])newMessages.toArray(messages);
				
				
			}
		} catch (MessagingException me) {
			LoggingFW.log(40000, this, me.getMessage());
			errMsg = me.getMessage();
			return -1;
		}
		
    	// For POP3 the count can exceed maxEmailCount, because messages without a UID are added
    	// outside the limit.
    	return messages.length;
	}
	
	
	/**
	 * Reads one UID per line from configDirectory + profileName + ".idx", keeping each line as it
	 * stands. A missing file yields an empty set, not an error.
	 */
	private HashSet loadPop3Ids() {
		HashSet pop3IDSet = new HashSet(500);

	    File indexFile = new File(configDirectory + profileName + ".idx");

	    try {
			LineNumberReader lnReader = new LineNumberReader(new BufferedReader(new FileReader(indexFile)));
			String aLine;
			
			while (true) {
				try {
					aLine = lnReader.readLine();
					if (aLine == null)
						break;
					pop3IDSet.add(aLine);
				} catch (IOException ie) { LoggingFW.log(40000, this, ie.getMessage(), ie); }
			}
			// Errors while closing are ignored, and the set read so far is still returned.
			try { lnReader.close(); } catch (IOException ie) {}
		} catch (FileNotFoundException ex) {}
		return pop3IDSet;
	}
	
	
	private void initConfigDirectory() {
		// The "ConfigDirectory" system property overrides the default. mkdir creates only the last
		// directory level, and a failure is logged rather than thrown, so problems show up later
		// when savePop3Ids logs that it could not save.
		configDirectory = System.getProperty("ConfigDirectory", "config/");
		LoggingFW.log(10000, this, "Directory for pop indexes is: " + configDirectory);

	    
	    File idFolder = new File(configDirectory);
	    if (!idFolder.exists()) {
	        if(!idFolder.mkdir()) {
	            LoggingFW.log(30000, this, "Unable to create ConfigDirectory -> " + configDirectory);
           }
	    }
	}
	

	
	/**
	 * Do the same as fetchNewEmails() except that no messages are kept. We simply initialize
	 * the state of the account by downloading the IDs of the present emails.
	 */
	public int initializeAccount() {
		
		// Marks every message now in the folder as already seen, so the next fetchNewEmails
		// returns only mail that arrives afterwards. Returns the number of messages examined, 0
		// when folder is null and -1 on a MessagingException; messages is left holding the full
		// folder list.
		try {
			if (folder == null) {
				LoggingFW.log(10000, this, "folder is null");
			} else {
				
				messages = folder.getMessages();
				ArrayList newMessages = new ArrayList(100);
				int totalMessages = 0;
				
				// Fetch the UIDs
				FetchProfile fp = new FetchProfile();
				fp.add(UIDFolder.FetchProfileItem.UID);
				folder.fetch(folder.getMessages(), fp);

				
				LoggingFW.log(20000, this, "Initializing account for: " + email + ". Total messages found: " + messages.length);
				if (folder instanceof POP3Folder) {
					HashSet pop3IDSet = new HashSet(500);
					POP3Folder pf = (POP3Folder)folder;
					String uid;
 					
					for (int i = 0; i < messages.length; i++) {
						uid = pf.getUID(messages[i]);
						if (uid != null) {
							// A null UID is logged and still counted in the total, but it is not
							// stored, so fetchNewEmails will treat that message as new.
							pop3IDSet.add(uid);
						} else {
			                LoggingFW.log(30000, this, "UID of the message fetched from POP 3 server is null"); 
						}
						totalMessages++;
					}
					savePop3Ids(pop3IDSet);
					return totalMessages;
				}
				
				if (folder instanceof IMAPFolder) {
					IMAPFolder imapF = (IMAPFolder)folder;
				    long lastId = IdHolderForIMAP.getInstance().getLastId(email);
				    long newLastId = lastId;
				    long mid;
				    
		        	for (int i = 0; i < messages.length; i++) {
		        		mid = imapF.getUID(messages[i]);
		        		// UIDs rise with message order, so newLastId ends at the highest UID above
		        		// lastId, or stays at lastId if no message is newer.
		        		if (mid > lastId)
		        			newLastId = mid;
						totalMessages++;
		        	}
		        	IdHolderForIMAP.getInstance().putLastId(email, newLastId);
					// Unlike fetchNewEmails, this persists the IMAP id at once.
					IdHolderForIMAP.getInstance().saveIds();
					return totalMessages;
				}
				
				// For any other folder type the counter is still 0, so 0 is returned after the
				// warning.
				LoggingFW.log(30000, this, "Invalid folder type. It is neither IMAP nor POP3. It is " + folder.getClass().getName());
				return totalMessages;
	        	
			}
		} catch (MessagingException me) {
			LoggingFW.log(40000, this, me.getMessage());
			errMsg = me.getMessage();
			return -1;
		}
		
    	return 0;
	}
    
    
    
    


    // Temp stuff here under this line ------------------------------- //
    public static void main(String[] arg) {
    
// Manual check: sends one message through the given SMTP host without authentication and prints
// the elapsed time.
SynametricsMail sm = new SynametricsMail("192.168.1.70", "", "", false);
sm.setEmail("sender@mail.example");
sm.setActualName("Test Sender");
try {
	long start = System.currentTimeMillis();
	if (sm.sendMessage("recipient@mail.example", "", "", "Test message", "Hello, how are you")) {
		System.out.println("Mail sent successfully");
	}
	System.out.println("Email sent in: " + (System.currentTimeMillis()- start) + " ms");
} catch (SynametricsException se) {
	se.printStackTrace();
}
    }
    
	/**
	 * Interactive console test driven by system properties. It connects, fetches all new messages
	 * (0 means no limit), saves the IMAP id, prints each message and its parts, offers to reply to
	 * or delete each one, offers to send a new message, and then closes.
	 */
	public static void main2(String[] argv) {

    	
    	String protocol = System.getProperty("Protocol");
		if (protocol == null)  protocol = "pop3";
    	String UID = System.getProperty("UID", "sender@mail.example");
    	String PWD = System.getProperty("PWD", "PASSWORD");
    	String emailHost = System.getProperty("Host", "mail.host.example");
    	String smtpHost = System.getProperty("SmtpHost", "localhost");
    	String userName = System.getProperty("UserName", "Sample User");
    	String userEmail = System.getProperty("UserEmail", "user@mail.example");
    	
    	// The URL decodes escaped user names and passwords, so ':' or '@' in them stay theirs.
    	String url;
    	try {
    		url = protocol + "://" + URLEncoder.encode(UID, "UTF-8") + ":" + URLEncoder.encode(PWD, "UTF-8") + "@" + emailHost;
    	} catch (UnsupportedEncodingException ex) {
    		return;
    	}
		// The password is masked in this printout, while the real url above carries it encoded.
		System.out.println("Will connect to   - " + protocol + "://" + UID + ":****@" + emailHost);
		System.out.println("SMTP Host         - " + smtpHost);
		System.out.println("User Name         - " + userName);
		System.out.println("User Email        - " + userEmail);

		LoggingFW.log(10000, CLASS_NAME, "Connecting...");
		SynametricsMail im = null;
		im = new SynametricsMail(url, smtpHost, userName, userEmail, "c:\\temp\\", "SpamKey", false);
		try {
			im.connect();
		} catch (SynametricsException ie) {
			LoggingFW.log(40000, CLASS_NAME, ie.getMessage());
			return;
		}

		
		LoggingFW.log(10000, CLASS_NAME, "Fetching...");
		int totalCount = im.fetchNewEmails(0);
		IdHolderForIMAP.getInstance().saveIds();
		
		System.out.println("Total messages: " + totalCount);
		System.out.println("-------------------------------------------");
		try {
			// Indexes 0 up to totalCount work because fetchNewEmails has already cut messages down
			// to the new ones. A return of -1 skips the loop.
			for (int i = 0; i < totalCount; i++) {

				System.out.println(im.getMessageFrom(i) + ", " + im.getMessageDate(i) + " - " + im.getMessageSubject(i) + " - " + im.getMessageRecipientCC(i));
				String raw = im.getRawEmail(i);
				System.out.println("RAW = " + raw);

				Vector parts = new Vector(20,20);
				MailBodyPart mbp;
				im.getContents(i,parts);
	
				for (int total = 0; total < parts.size(); total++) {
					mbp = (MailBodyPart)parts.elementAt(total);

					// getContents fills parts with MailBodyPart entries. For INLINE parts the body
					// is the text, and for any other type it is printed as the attachment's file
					// name.
					if (mbp.getType() == MailBodyPart.INLINE) {
						System.out.println("Message:");
						System.out.println("========");
						System.out.println(mbp.getBody());
					} else {
						System.out.println("Attached file name: " + mbp.getBody());
					} 
				}
				
				if (((TGlob.prompt("Would you like to reply?", "n")).equalsIgnoreCase("y"))) {
					im.prepareReply(i, true);
				}
				
				if (((TGlob.prompt("Would you like to delete?", "n")).equalsIgnoreCase("y"))) {
					try {
						im.deleteMsg(i);
					} catch (SynametricsException ie) { LoggingFW.log(10000, CLASS_NAME, ie.getMessage()); }
				}
			}
			
			if ((TGlob.prompt("Do you want to send a message", "n")).equalsIgnoreCase("y")) {
				im.sendMessage(
					TGlob.prompt("Email address", "yourname@yourcompany.com"), 
					"", "",
					TGlob.prompt("Subject: ", "This is a test"),
					TGlob.prompt("Body: ", "This is a test"));
			}
			
			im.close();

			TGlob.prompt("Press the ENTER key", "");
		} catch (SynametricsException ie) {
			System.out.println(ie);
		}
	}
	
	/**
	 * Writes each UID on its own line ending in TGlob.LINE_SEP, in the set's iteration order,
	 * replacing the previous file. An empty set writes an empty file, so the next load returns an
	 * empty set. A failed save is only logged, so the next call may treat old messages as new.
	 */
	private void savePop3Ids(HashSet pop3IDSet) {
		StringBuffer lines = new StringBuffer(4096);
		
		for (Iterator iter = pop3IDSet.iterator(); iter.hasNext();) {
			String oneLine = iter.next().toString();
			lines.append(oneLine).append(TGlob.LINE_SEP);
		}
		 
		File popFile = new File(configDirectory + profileName + ".idx");
		LoggingFW.log(10000, this, "Saving pop3Id to " + popFile.getAbsolutePath());
	    if(!TGlob.saveToFile(popFile, lines.toString())) {
			LoggingFW.log(30000, this, "Could not save pop3 ID file " + popFile.getAbsolutePath());
	    }
	}
    
    
    

}
