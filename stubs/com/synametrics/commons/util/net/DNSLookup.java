/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project.
 */
package com.synametrics.commons.util.net;

import com.synametrics.commons.exception.InvalidInputException;
import com.synametrics.commons.util.TGlob;

import java.util.Hashtable;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * DNS queries through the JDK's DNS provider (JNDI "dns:") at the server in the system property
 * default.dns.server (it may carry a port, "127.0.0.1:5353"), else the system's resolver. The
 * dnsServer arguments are not used: the callers always pass "". Answers: the record, "NOTFOUND"
 * when the name or record does not exist, "ERROR" when the query fails.
 */
public class DNSLookup {
    private static final DNSLookup instance = new DNSLookup();

    private DNSLookup() {
    }

    public static DNSLookup getInstance() {
        return instance;
    }

    /** The mail exchanger with the lowest preference for domain, without the trailing dot. */
    public String lookupMX(String dnsServer, String domain) {
        try {
            Attribute mx = query(domain, "MX");
            if (mx == null) {
                return "NOTFOUND";
            }
            String best = null;
            int bestPref = Integer.MAX_VALUE;
            for (int i = 0; i < mx.size(); i++) {
                String[] f = mx.get(i).toString().split(" ");
                if (Integer.parseInt(f[0]) < bestPref) {
                    bestPref = Integer.parseInt(f[0]);
                    best = f[1];
                }
            }
            return best.endsWith(".") ? best.substring(0, best.length() - 1) : best;
        } catch (NameNotFoundException e) {
            return "NOTFOUND";
        } catch (NamingException e) {
            return "ERROR";
        }
    }

    /** The first A record of name, e.g. "127.0.0.2". */
    public String lookupA(String dnsServer, String name) {
        try {
            Attribute a = query(name, "A");
            return a == null ? "NOTFOUND" : a.get(0).toString();
        } catch (NameNotFoundException e) {
            return "NOTFOUND";
        } catch (NamingException e) {
            return "ERROR";
        }
    }

    /** "1.2.3.4" gives "4.3.2.1". */
    public static String reverseIP(String ip) throws InvalidInputException {
        if (!TGlob.isValidIP(ip)) {
            throw new InvalidInputException("Invalid IP address: " + ip);
        }
        String[] p = ip.trim().split("\\.");
        return p[3] + "." + p[2] + "." + p[1] + "." + p[0];
    }

    /** The records of the type for name; null when the name has none. */
    private Attribute query(String name, String type) throws NamingException {
        if (name.length() == 0) {
            throw new NameNotFoundException("No name to look up");
        }
        String server = System.getProperty("default.dns.server", "").trim();
        Hashtable env = new Hashtable();
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        env.put("java.naming.provider.url", server.length() == 0 ? "dns:" : "dns://" + server);
        DirContext ctx = new InitialDirContext(env);
        try {
            return ctx.getAttributes(name, new String[] {type}).get(type);
        } finally {
            ctx.close();
        }
    }
}
