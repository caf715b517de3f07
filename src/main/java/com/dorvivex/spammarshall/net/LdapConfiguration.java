/*
 * Collects JNDI environment settings for an LDAP connection in one Hashtable, preset to the JDK
 * LDAP context factory, referral following and simple authentication. The setters add the admin
 * principal, password and server URL, and getConfigurationData returns that same table for
 * building a context. The root is kept apart as the domain that search bases are made from.
 */
package com.dorvivex.spammarshall.net;

import java.util.Hashtable;

import javax.naming.Context;

public class LdapConfiguration
{
    private Hashtable configurationData = new Hashtable();
    private String root;

    public LdapConfiguration()
    {
        configurationData.put( Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        configurationData.put( Context.REFERRAL, "follow");
        configurationData.put( Context.SECURITY_AUTHENTICATION,  "simple");
    }

    public Hashtable getConfigurationData() { return configurationData; }

    public String getRoot() { return root; }

    public void setAdministratorBase( String adminUser, String base)  {
        // For example, admin "Administrator" with base "dc=corp,dc=example" gives
        // "cn=Administrator,cn=Users,dc=corp,dc=example".
        configurationData.put(   Context.SECURITY_PRINCIPAL, "cn=" + adminUser + ",cn=Users," + base);
    }
    public void setAdministratorPassword ( String pwd)              { configurationData.put( Context.SECURITY_CREDENTIALS, pwd);}
    /**
     * No port is appended, so the LDAP default port is used unless the argument includes one.
     */
    public void setLdapUrl (String ldapServerName)                  { configurationData.put( Context.PROVIDER_URL, "ldap://" + ldapServerName);}
    public void setRoot( String root)                               { this.root = root;}
}
