/*
 * Packs one progress snapshot, all set by the constructor: a message's subject, reason, status and
 * score, running totals of good, spam and possible-spam messages, a profile id and the server
 * start value. The constructor also samples JVM free and total heap memory at that moment. Those
 * two have no setters, so they keep the construction-time figures while the other fields can be
 * overwritten.
 */
package com.dorvivex.spammarshall.rulesengine;

import java.io.Serializable;

/**
	<b>EngineMonitor</b>
	<p/>
	Class used by the spammarshall engine to communicate with the caller.
	
*/


public class EngineMonitor implements Serializable {

	/**
	 * Fixed so that serialized snapshots keep matching this class; a field change that breaks the
	 * serialized form needs this value changed too.
	 */
	static final long serialVersionUID = -7898900426163343494L;
	
	/**
	 * Fields are package-private, so classes in this package can read and write them without going
	 * through the accessors.
	 */
	long	freeMemory;
	long	serverRunningSince;
	int		profileId;
	int		score;
	String	spamReason;
	int		status;
	String	subject;
	int		totalGood;
	long	totalMemory;
	int		totalPossibleSpam;
	int		totalSpam;
	
	/**
		Constructor
	
	*/
	
	public EngineMonitor(String subject, String spamReason, int status, int score, int totalGood, int totalSpam, int totalPossibleSpam, int profileId, long serverRunningSince) {
	
		this.subject			= subject;
		this.spamReason			= spamReason;
		this.status 			= status;
		this.score 				= score;
		this.totalGood			= totalGood;
		this.totalSpam			= totalSpam;
		this.totalPossibleSpam 	= totalPossibleSpam;
		this.profileId			= profileId;
		this.serverRunningSince = serverRunningSince;
		// Read from Runtime once per snapshot; freeMemory is the unused part of the heap currently
		// allocated, and totalMemory is that allocated heap.
		freeMemory				= Runtime.getRuntime().freeMemory();
		totalMemory				= Runtime.getRuntime().totalMemory();
	}
	
	
	
	public long getFreeMemory() {
		return freeMemory;
	}
	
	public int getProfileId() {
		return profileId;
	}
	
	
	public int getScore() {
		return score;
	}
		
	
	public long getServerRunningSince() {
		return serverRunningSince;
	}
	
	
	
	public String getSpamReason() {
		return spamReason;	
	}
		
	
	public int getStatus() {
		return status;
	}
	
	
	
	public String getSubject() {
		return subject;
	}
	
	
	public int getTotalGood() {
		return totalGood;
	}
	
	
	
	public long getTotalMemory() {
		return totalMemory;
	}
	
	public int getTotalPossibleSpam() {
		return totalPossibleSpam;
	}
	
	
	public int getTotalSpam() {
		return totalSpam;
	}
		
	
	
	public void setProfileId(int profileId) {
		this.profileId = profileId;
	}
				
				
				
	public void setScore(int score) {
		this.score = score;
	}
	
	public void setServerRunningSince(long serverRunningSince) {
		this.serverRunningSince = serverRunningSince;
	}
	
	
	public void setSpamReason(String spamReason) {
		this.spamReason = spamReason;
	}
	

	public void setStatus(int status) {
		this.status = status;
	}



	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public void setTotalGood(int totalGood) {
		this.totalGood = totalGood;
	}
			
			
	
	public void setTotalPossibleSpam(int totalPossibleSpam) {
		this.totalPossibleSpam = totalPossibleSpam;	
	}
	
	
	
	
	public void setTotalSpam(int totalSpam) {
		this.totalSpam = totalSpam;
	}


			
}
