package com.dorvivex.spammarshall.popmarshall;

import com.dorvivex.spammarshall.rulesengine.FormattedEmail;
import com.dorvivex.spammarshall.rulesengine.RulesProfile;
import com.synametrics.commons.util.TGlob;

import java.io.IOException;

/**
 * Lightweight holder for the fields of an email message.
 */
public class EmailMessageHolder {

	private String profileName;
	private String	id;
	private String	sender;
	private String	cc;
	private String	to;
	private String	subject;
	private String	dateSent;
	private String	size;
	/**
	 * Starts at -1, so getBody returns the unknown-type message until setMsgType is given 0, 1 or
	 * 2.
	 */
	private int     	msgType = -1;
	private String	fileName;
	
	/**
	 * Reads the message from the folder matching its type and returns its
	 * main body. The body is not stored here; it is read on demand from the
	 * file system.
	 */
	public String getBody() { 
		// Message types: 1 = good, 2 = possible, 0 = deleted
		String folder = "";
		if ( this.msgType == 1 )
			folder = RulesProfile.GOOD_FOLDER;
		else if ( this.msgType == 2 )
			folder = RulesProfile.POSSIBLE_FOLDER;		
		else if (this.msgType == 0 )
			folder = RulesProfile.DELETED_FOLDER;
		else 
			return "ERROR: Unknown message type.";
		try {
			// fileName must be set first; a null name is concatenated as the text "null".
			String emailContents = TGlob.getFileContents( folder + TGlob.FILE_SEP + fileName);
			FormattedEmail fEmail = new FormattedEmail(emailContents);
			return fEmail.getMainBody();
			
		} catch ( IOException ex ){
			// Read failures come back as body text prefixed "Error: "; callers receive no
			// exception.
			return "Error: " + ex.getMessage();
		}
	}
	
	public String toString() {
		// Returns only the sender, which is null until setSender is called.
		return sender;
	}
	
	// GETTERS AND SETTERS
	

	public String getCc() {
		return cc;
	}

	public String getDateSent() {
		return dateSent;
	}

	public String getFileName() {
		return fileName;
	}
	

	public int getMsgType() {
		return msgType;
	}

	public String getProfileName() {
		return profileName;
	}

	public String getSender() {
		return sender;
	}

	public String getSize() {
		return size;
	}

	public String getSubject() {
		return subject;
	}

	public String getTo() {
		return to;
	}

	public void setCc(String string) {
		cc = string;
	}

	public void setDateSent(String string) {
		dateSent = string;
	}

	public void setFileName(String string) {
		fileName = string;
	}

	public void setMsgType(int i) {
		msgType = i;
	}

	public void setProfileName(String string) {
		profileName = string;
	}

	public void setSender(String string) {
		sender = string;
	}

	public void setSize(String string) {
		size = string;
	}

	public void setSubject(String string) {
		subject = string;
	}

	public void setTo(String string) {
		to = string;
	}

}
