/*
 * Holds the outcome of checking one email: final score, message type, reason text, rewritten body
 * and subject, a local file name and a table of stage timings. The timing table is a long array
 * indexed by the PI_ constants, where each checking stage has a PRE and a POST slot. The
 * constructor marks every slot -1 and stamps the construction time. The getters return the live
 * StringBuffers and the live array, so callers fill them in place, and getPerfString turns the
 * slot pairs into per-stage durations.
 */
package com.dorvivex.spammarshall.rulesengine;

/**
   Contains the results of email check
   
*/


public class EmailCheckResult {


	/* 
		Following are the stages in email processing. These index numbers refer to the 
		array that holds time taken by each stage.
	*/
	public static final int	PI_CONSTRUCTOR					= 0;	// Starts collecting information at this bookmark
	/**
	 * Unlike the pairs below, getPerfString prints this slot as it stands rather than as a
	 * difference of two slots.
	 */
	public static final int	PI_FETCH 						= 1;	// Time to fetch the email
	/**
	 * From here on each stage has a PRE and a POST slot, and its reported time is POST minus PRE.
	 * For example, PRE 1000 and POST 1250 give 250, and two unwritten slots give -1 - -1 = 0. A
	 * written PRE with an unwritten POST gives a negative value.
	 */
	public static final int	PI_PRE_PROFILE_CREATION			= 2;
	public static final int	PI_POST_PROFILE_CREATION		= 3;
	public static final int	PI_PRE_FORMATTED_OBJ_CREATE		= 4;
	public static final int	PI_POST_FORMATTED_OBJ_CREATE	= 5;
	public static final int	PI_PRE_CUSTOM					= 6;
	public static final int	PI_POST_CUSTOM					= 7;
	public static final int	PI_PRE_BODY						= 8;
	public static final int	PI_POST_BODY					= 9;
	public static final int	PI_PRE_HEADER					= 10;
	public static final int	PI_POST_HEADER					= 11;
	public static final int	PI_PRE_SUBJECT					= 12;
	public static final int	PI_POST_SUBJECT					= 13;
	public static final int	PI_PRE_SENDER					= 14;
	public static final int	PI_POST_SENDER					= 15;
	public static final int PI_PRE_MX_RECORD				= 16;
	public static final int PI_POST_MX_RECORD				= 17;
	public static final int PI_PRE_RBL						= 18;
	public static final int PI_POST_RBL						= 19;
	public static final int PI_PRE_ATTACHMENT				= 20;
	public static final int PI_POST_ATTACHMENT				= 21;
	public static final int PI_PRE_BAYESIAN					= 22;
	public static final int PI_POST_BAYESIAN				= 23;



	/**
	 * Sizes the timing array, so it must stay one above the highest index, 23; a new stage index
	 * needs this raised or its slot falls outside the array.
	 */
	private static final int PI_COUNT						= 24;	// Total number of stages
	
	
	private int				finalScore;
	private StringBuffer	localFileName;
	private StringBuffer	modifiedBody 	= new StringBuffer(1024);
	private StringBuffer	modifiedSubject = new StringBuffer(512);
	private int		 		msgType;
	/**
	 * Indexed by the PI_ constants; -1 marks a slot that was never written.
	 */
	private long[]			perfTime;
	private StringBuffer 	reason = new StringBuffer(512);
	private long			tsAfterParse;
	private long			tsBeforeParse;
			
	
	public EmailCheckResult() {

		localFileName 	= new StringBuffer(255);
		perfTime		= new long[PI_COUNT];
		for (int i = 0; i < PI_COUNT; i++) {
			perfTime[i] = -1;
		}
		perfTime[PI_CONSTRUCTOR] = System.currentTimeMillis();
	}


	public int getFinalScore() {
		return finalScore;
	}
	
	
	public StringBuffer getLocalFileName() {
		return localFileName;
	}
	
	
	public StringBuffer getModifiedBody() {
		return modifiedBody;
	}
	
	
	public StringBuffer getModifiedSubject() {
		return modifiedSubject;
	}
	
	
	public int getMsgType() {
		return msgType;
	}
	
	
	/**
	 * Builds a one-line report in a fixed order: Fetch, then Rules from the profile-creation pair,
	 * Format, Custom, Body, Header, Subject, Sender, Attachment, MX, RBL and Bayesian. The
	 * constructor slot is never reported, and every entry, the last one included, ends with a
	 * comma and a space.
	 */
	public String getPerfString() {


		StringBuffer perf = new StringBuffer(255);
		perf.append("Fetch = " ).append(perfTime[EmailCheckResult.PI_FETCH							]).append(", ");
		perf.append("Rules = " ).append(perfTime[EmailCheckResult.PI_POST_PROFILE_CREATION		] - 
					perfTime[EmailCheckResult.PI_PRE_PROFILE_CREATION		]).append(", ");
		perf.append("Format = ").append(perfTime[EmailCheckResult.PI_POST_FORMATTED_OBJ_CREATE	] - 
					perfTime[EmailCheckResult.PI_PRE_FORMATTED_OBJ_CREATE	]).append(", ");
		perf.append("Custom = ").append(perfTime[EmailCheckResult.PI_POST_CUSTOM				] - 
					perfTime[EmailCheckResult.PI_PRE_CUSTOM					]).append(", ");
		perf.append("Body = "  ).append(perfTime[EmailCheckResult.PI_POST_BODY					] - 
					perfTime[EmailCheckResult.PI_PRE_BODY					]).append(", ");
		perf.append("Header = "). append(perfTime[EmailCheckResult.PI_POST_HEADER				] - 
					perfTime[EmailCheckResult.PI_PRE_HEADER					]).append(", ");
		perf.append("Subject = ").append(perfTime[EmailCheckResult.PI_POST_SUBJECT				] - 
					perfTime[EmailCheckResult.PI_PRE_SUBJECT				]).append(", ");
		perf.append("Sender = ").append(perfTime[EmailCheckResult.PI_POST_SENDER				] -
					perfTime[EmailCheckResult.PI_PRE_SENDER					]).append(", ");
		perf.append("Attachment = ").append(perfTime[EmailCheckResult.PI_POST_ATTACHMENT		] -
					perfTime[EmailCheckResult.PI_PRE_ATTACHMENT				]).append(", ");
		perf.append("MX = ").append(perfTime[EmailCheckResult.PI_POST_MX_RECORD					] -
					perfTime[EmailCheckResult.PI_PRE_MX_RECORD				]).append(", ");
		perf.append("RBL = ").append(perfTime[EmailCheckResult.PI_POST_RBL						] -
					perfTime[EmailCheckResult.PI_PRE_RBL					]).append(", ");
		perf.append("Bayesian = ").append(perfTime[EmailCheckResult.PI_POST_BAYESIAN			] -
					perfTime[EmailCheckResult.PI_PRE_BAYESIAN				]).append(", ");
		return perf.toString();
	}
	
	
	/**
	 * Returns the array itself, not a copy, so writing perfTime[PI_PRE_BODY] through it changes
	 * what getPerfString reports.
	 */
	public long[] getPerfTime() {
		return perfTime;
	}



	/**
	 * Returned by reference; the buffer starts empty and callers append to it directly.
	 */
	public StringBuffer getReason() {
		return reason;
	}

	
	public long getTsAfterParse() {
		return tsAfterParse;
	}


	public long getTsBeforeParse() {
		return tsBeforeParse;
	}


	public void setFinalScore(int finalScore) {
		this.finalScore = finalScore;
	}
	
	
	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}



	public void setTsAfterParse(long tsAfterParse) {
		this.tsAfterParse = tsAfterParse;
	}


	public void setTsBeforeParse(long tsBeforeParse) {
		this.tsBeforeParse = tsBeforeParse;
	}
	
	
				
}
