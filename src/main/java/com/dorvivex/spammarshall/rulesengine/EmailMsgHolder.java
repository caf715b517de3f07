/*
 * Carries the inputs for checking one message through plain accessors that do no checking. These
 * are the raw text, the sender address and IP, the recipient list and flags for authentication and
 * metrics saving, along with a score slot.
 */
package com.dorvivex.spammarshall.rulesengine;

import java.util.ArrayList;

public class EmailMsgHolder {

	/**
	 * Starts at -100000 rather than 0 and keeps that value until setFinalScore is called.
	 */
	private int 	finalScore 		= -100000;
	private String  rawEmail;
	private ArrayList recipients;
	private boolean saveMetrics;
	private String  senderEmail;
	/**
	 * Starts as an empty string, whereas rawEmail and senderEmail start null.
	 */
	private String 	senderIP		= "";
					
	private boolean userAuthenticated;
	
	public EmailMsgHolder() {
		super();
		
	}
	
	public int getFinalScore() {
		return finalScore;
	}
	
	public String getRawEmail() {
		return rawEmail;
	}

	public ArrayList getRecipients() {
		return recipients;
	}

	public String getSenderEmail() {
		return senderEmail;
	}
	
	public String getSenderIP() {
		return senderIP;
	}
	
	public boolean isSaveMetrics() {
		return saveMetrics;
	}

	public boolean isUserAuthenticated() {
		return userAuthenticated;
	}

	public void setFinalScore(int finalScore) {
		this.finalScore = finalScore;
	}

	public void setRawEmail(String rawEmail) {
		this.rawEmail = rawEmail;
	}

	public void setRecipients(ArrayList recipients) {
		this.recipients = recipients;
	}

	public void setSaveMetrics(boolean saveMetrics) {
		this.saveMetrics = saveMetrics;
	}

	public void setSenderEmail(String senderEmail) {
		this.senderEmail = senderEmail;
	}
	
	public void setSenderIP(String senderIP) {
		this.senderIP = senderIP;
	}
	
	public void setUserAuthenticated(boolean userAuthenticated) {
		this.userAuthenticated = userAuthenticated;
	}
	
	

}
