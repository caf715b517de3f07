/*
 * Checks whether an email address belongs to a directory user by searching LDAP for an entry whose
 * sAMAccountName equals the local part or whose proxyAddresses holds "smtp:" plus the address.
 * Callers must call init with a configuration before find, which reads the first result, and call
 * close afterwards to release the results and the context. validateEmail bundles these steps: it
 * builds the configuration from the domain, admin credentials and host, runs a new lookup, and
 * turns naming errors into SynametricsException.
 */
package com.dorvivex.spammarshall.net;

import com.synametrics.commons.exception.SynametricsException;

import javax.mail.internet.AddressException;
import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class UserLookupByEmail {
	private BaseMaker baseMaker;
	private DirContext dirContext;
	private String email;
	private String unusedValue;
	/**
	 * Set only by find and never reset, so after one match later find calls keep returning true.
	 */
	private boolean found;
	/**
	 * Null until init succeeds; find returns false while it is null.
	 */
	private NamingEnumeration results;
	
	/**
	 * Constructor
	 * Requires an email. parses the email address
	 * @param email
	 * @throws SynametricsException if the address is not valid
	 */
	public UserLookupByEmail(String email) throws SynametricsException {
		this.email = email;
		found = false;
		try {
			// A malformed address is rethrown as SynametricsException, carrying the original
			// message.
			baseMaker = new BaseMaker( this.email);
		} catch (AddressException ae) {
			throw new SynametricsException(ae.getMessage(), ae);
		}
	}
	
	public void close() {
        try
        {
            // Results are closed before the context that produced them, and any NamingException is
            // swallowed so close can be called from finally blocks.
            if (results != null)    { results.close();    }
            if (dirContext  != null){ dirContext.close(); }
        }catch(NamingException e)
        {		// Ignore the error
        }
	}
	
    public boolean find() throws NamingException  {
        if (results == null) return false;

        try {
            // An empty result set returns the current flag, which is false on a first call.
            if (!results.hasMore()) return found;
            SearchResult sr = (SearchResult)results.next();
            Attributes attrs = sr.getAttributes();
            // Only the first entry is checked, and it counts as a match only when both requested
            // attributes came back; an entry carrying just one of them leaves found false.
            if (attrs.size() == 2){
                found = true;
            }
        } catch (PartialResultException re) {
        } 
        catch (NullPointerException rr) {
        }

        
        return found;
    }

	public String getEmail() { return this.email;}
    
    public void init( LdapConfiguration conf) throws CommunicationException, NamingException {
    	
    	dirContext = new InitialDirContext( conf.getConfigurationData());
    	
    	// At most one entry is returned, searched through the whole subtree below the base.
    	SearchControls ctls = new SearchControls();
    	String[] attrIDs = {"proxyAddresses", "sAMAccountName"};       
    	ctls.setReturningAttributes(attrIDs);
    	
        ctls.setCountLimit( 1);
        ctls.setSearchScope( SearchControls.SUBTREE_SCOPE);
        Attributes matchAttrs = new BasicAttributes( true); 
        matchAttrs.put(new BasicAttribute( "sAMAccountName", baseMaker.getUserID()));
        matchAttrs.put(new BasicAttribute("proxyAddresses", "smtp:" + baseMaker.getEmail()));
        
        // Assume the filter consists of only OR filters.
    	String filter = "(|(sAMAccountName=" + escapeFilterValue(baseMaker.getUserID()) + ") (proxyAddresses=smtp:" + escapeFilterValue(baseMaker.getEmail()) + "))";
    	
    	results = dirContext.search( baseMaker.generateDomainBase( conf.getRoot()), filter, ctls);
    }

	// Escapes characters that have a special meaning in LDAP search filters
	private static String escapeFilterValue(String value) {
		// Null passes through unchanged.
		if (value == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Each filter-special character becomes a backslash followed by two hex digits; for
			// example, "a*b" becomes "a\2ab".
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
 
	public static void main(String[] args) { 
		UserLookupByEmail lookup = null;
		
		try {
			lookup = new UserLookupByEmail("someone@mail.example");
			boolean answer = lookup.validateEmail( "corp.example", "Administrator", "PASSWORD", "203.0.113.10");
			if (answer) {
				System.out.println("This is a valid user");
			} else {
				System.out.println("This is an invalid user");
			}
		} catch (SynametricsException ex) {
			System.out.println("ERROR: " + ex.getMessage());
		}
	}
	
	/**
	 * Runs on a new lookup built from this object's email, so this instance's own context and
	 * results are left untouched.
	 */
	public boolean validateEmail( String domain, String adminUser, String adminPassword, String ldapServerHost) throws SynametricsException {
	
		LdapConfiguration conf = new LdapConfiguration();
		conf.setLdapUrl( ldapServerHost);
		conf.setRoot( domain);
		conf.setAdministratorPassword( adminPassword);
		boolean retValue;

		UserLookupByEmail lookup = null;
		try {
			lookup = new UserLookupByEmail(this.email);
			// The admin principal is placed under the same dc= base as the search, so the admin
			// and the users must share that domain.
			conf.setAdministratorBase( adminUser, lookup.baseMaker.generateDomainBase( conf.getRoot()));
			lookup.init(conf);
			retValue = lookup.find();
		} catch (CommunicationException e) {
			// CommunicationException is a NamingException, so it must be caught first to get its
			// own message.
			throw new SynametricsException("Network/Communication Exception. Perhaps the LDAP URL is not valid. " + e.getMessage(), e);
		} catch (NamingException ex) {
			throw new SynametricsException("Naming Exception. " + ex.getMessage(), ex);
		} finally {
			// The lookup is closed whether find succeeded or threw.
			if (lookup != null) {
				lookup.close();
			}
		}
		return retValue;
	}
}
