/*
 * Holds one mail account's login settings, and verifyProfile tries a live login with them;
 * PopProfileManager lists these objects and ProfileEditor reads and writes their fields.
 */
package com.dorvivex.spammarshall.popmarshall;

import com.dorvivex.spammarshall.util.SynametricsMail;
import com.synametrics.commons.exception.SynametricsException;

public class PopProfile {
	private String profileName;
	private String fullName;
	private String uid;
	private String pwd;
	private String email;
	private String host;
	private String protocol;
	
	public PopProfile() {
		
	}
	
	public String getEmail() {
		return email;
	}

	public String getFullName() {
		return fullName;
	}

	public String getHost() {
		return host;
	}

	public String getProfileName() {
		return profileName;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getPwd() {
		return pwd;
	}

	public String getUid() {
		return uid;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * The list in PopProfileManager holds these objects directly, so this name is the text each
	 * list entry shows.
	 */
	public String toString() {
		return profileName;
	}

	/**
	 * Attempts to login to Pop/IMAP. If not successful, the reason is returned in a StringBuffer
	 * argument
	 */
	public boolean verifyProfile(StringBuffer reason) {
		// Builds the mail client from this profile plus fixed local values, connects, and closes
		// it again. A refused login appends the client's last error, and a thrown
		// SynametricsException appends its message; both return false. The buffer is only appended
		// to, so pass an empty one to read only this reason.
		SynametricsMail smail = new SynametricsMail(protocol, host, uid, pwd, "localhost", fullName, email, "", profileName, false);
		try {
			boolean answer = smail.connect();
			if ( ! answer) {
				reason.append(smail.getLastError());
			}
			smail.close();
			return answer; 
		} catch (SynametricsException ex) {
			reason.append(ex.getMessage());
			return false;
		}
	}
}
