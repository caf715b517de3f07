/*
 * Validates an email address and splits it at its '@' into a user ID and a domain, turning the
 * domain into an LDAP base of dc= parts. The constructor checks the address once, so getBase and
 * getUserID can split the stored address without further checks.
 */
package com.dorvivex.spammarshall.net;

import java.util.StringTokenizer;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class BaseMaker {
	
	private String email;
	private String domainPrefix;
	
	/**
	 * Constructor
	 * Requires a user email address
	 * @param email
	 */
	public BaseMaker(String email) throws AddressException {
		// Parses only to validate: a malformed address makes InternetAddress throw
		// AddressException, and the parsed object is discarded.
		new InternetAddress(email);
		
		StringTokenizer st = new StringTokenizer(email, "@");
		// Exactly two tokens around '@' are required; for example, "a@b@c" yields three and is
		// rejected.
		if (st.countTokens() != 2) {
			throw new AddressException();
		}
		
		this.email = email;
		domainPrefix = new String("dc=");
	}
	
	/**
	 * Converts a dotted domain name into an LDAP base such as dc=a,dc=b
	 * @param domain
	 * @return
	 */
	public String generateDomainBase(String domain) {
		// For example, "corp.example" yields "dc=corp,dc=example"; a comma goes before every part
		// but the first, and an empty domain gives an empty base.
		String base = new String();
		
		StringTokenizer st = new StringTokenizer(domain, ".");
		
		while( st.hasMoreTokens()) {
			if (base.length() > 0) {
				base = base + ",";
			}
			base = base + domainPrefix + st.nextToken();
		}
		
		return base;
	}
	
	public String getBase() {
		// The constructor already required two parts, so element 1 is the domain.
		String domain = email.split("@")[1];
		return generateDomainBase(domain);
	}
	
	public String getEmail() {
		return email;
	}
	
	public String getUserID() {
		return email.split("@")[0];
	}
	
	public static void main(String[] args) {

		try {
			BaseMaker base = new BaseMaker("someone@mail.example");
			System.out.println("BASE of " + base.getEmail() + " is " + base.getBase());
		} catch (AddressException ad) {
			System.out.println( ad.getMessage());
		}
		
	}
	
}
