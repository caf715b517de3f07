/*
 * Checks whether an email address exists in a directory by binding as an administrator and
 * searching a Recipients container. An entry matches if its mail equals the address or its
 * otherMailbox contains "smtp$" followed by it. validateUser builds the JNDI environment, opens
 * the context, takes the organization part from the root entry's subschemaSubentry through
 * findCompanyO, then searches and reports whether any entry came back. Naming errors become
 * SynametricsException, and the context is closed in every case.
 */
package com.dorvivex.spammarshall.net;

import com.synametrics.commons.exception.SynametricsException;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

public class UserLookupByEmailForEx55 {

  	private static String findCompanyO(DirContext ctx) throws NamingException  {
	  	SearchControls constraints = new SearchControls();
	   	constraints.setSearchScope(SearchControls.OBJECT_SCOPE);
		String[] operationalAttrs = new String[1];
		operationalAttrs[0] = "subschemaSubentry";
		constraints.setReturningAttributes(operationalAttrs);
		// An empty name with OBJECT_SCOPE reads only the root entry, asking for subschemaSubentry
		// alone; next assumes that entry is returned.
		NamingEnumeration results = ctx.search("", "objectclass=*", constraints);
		SearchResult sr = (SearchResult)results.next();
	  	Attributes attrs = sr.getAttributes();
		String subschemaSubentry = (String)attrs.get("subschemaSubentry").get();
		// The value must contain "o="; only the text between the first and any second "o=" is
		// kept, so "cn=schema,ou=Site,o=Org" gives "o=Org".
		String companyO = "o=" + subschemaSubentry.split("o=")[1];
		results.close();
		return companyO;
	}

	// Escapes characters that have a special meaning in LDAP search filters
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

  	public static void main(String[] arg) {
	    try {
	      if (UserLookupByEmailForEx55.validateUser("someone@mail.example","domain1","192.168.0.203", "Administrator", "PASSWORD",389)) {
		         System.out.println("User exists");
		      } else {
		         System.out.println("User does not exist");
		      }
	    } catch (SynametricsException ex) {
	      System.out.println("ERROR: " + ex.getMessage());
		}
	}
	public static boolean validateUser(String email, String domainName, String hostName, String adminUser, String adminPwd, int port) throws SynametricsException {
		new UserLookupByEmailForEx55();	
	    Hashtable env = new Hashtable();
	    // Set up environment for creating initial context
	    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
	    env.put(Context.PROVIDER_URL, "ldap://" + hostName + ":" + port);
        // The bind DN is just cn= plus the admin name, with no container suffix.
        String strDN = "cn=" + adminUser;
        boolean retVal = false;
        // Authenticate as the administrator
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, strDN);
        env.put(Context.SECURITY_CREDENTIALS, adminPwd);
	
		DirContext ctx = null;
		try {
			// Create initial context
		    ctx = new InitialLdapContext(env, null);
		    
		    String companyO = UserLookupByEmailForEx55.findCompanyO(ctx);
			// For example, domain "domain1" with "o=Org" gives the base
			// "cn=Recipients,ou=domain1,o=Org".
			String strSuffix = "cn=Recipients,ou=" + domainName + "," + companyO;
		      // Specify the ldap search filter
			String strFilter = "(|(mail=" + escapeFilterValue(email) + ") (otherMailbox=*smtp$" + escapeFilterValue(email) + "*))";
			// Null controls mean default search controls; the user's address is escaped, while the
			// filter's own wildcards around the otherMailbox value stay active.
			NamingEnumeration vals = ctx.search(strSuffix, strFilter, null);
			// Any returned entry makes the result true; only the first entry is read.
			if (vals.hasMore()) {
				SearchResult sr = (SearchResult) vals.next();
				Attributes attrs = sr.getAttributes();
				String strRdn = (String) attrs.get("rdn").get();	
				retVal = true;
			}
			// Reached only when the search completes without an exception; the finally block
			// closes the context in all cases.
			vals.close();
		} catch (NamingException ex) {
			// Every naming failure, including a failed bind, is rethrown as SynametricsException
			// with the same message.
			throw new SynametricsException(ex.getMessage(), ex);
		} finally {
			if (ctx != null) {
			    try {
   				    ctx.close();
			    } catch (NamingException ex) {
			    }
			    
			}
		}
		return retVal;
	}
}
