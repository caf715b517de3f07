/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project.
 */
package com.synametrics.commons.util.net;

import com.synametrics.commons.exception.InvalidInputException;

import java.util.Hashtable;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * DNS queries through the JDK's DNS provider (JNDI "dns:"). A blank server name means the server
 * in the system property default.dns.server, else the system's resolver. A server may carry a
 * port ("127.0.0.1:5353"). Answers: the record, "NOTFOUND" when the name or record does not
 * exist, "ERROR" when the query fails.
 */
public class DNSLookup {
    private static final String NOTFOUND = "NOTFOUND";
    private static final String ERROR = "ERROR";

    private static DNSLookup instance;

    public static synchronized DNSLookup getInstance() {
        if (instance == null) {
            instance = new DNSLookup();
        }
        return instance;
    }

    /** The mail exchanger with the lowest preference for domain, without the trailing dot. */
    public String lookupMX(String dnsServer, String domain) {
        String[] answers;
        try {
            answers = query(dnsServer, domain, "MX");
        } catch (NameNotFoundException e) {
            return NOTFOUND;
        } catch (NamingException e) {
            return ERROR;
        }
        if (answers == null) {
            return NOTFOUND;
        }
        String best = null;
        int bestPref = Integer.MAX_VALUE;
        for (int i = 0; i < answers.length; i++) {
            String[] f = answers[i].trim().split("\\s+");
            if (f.length < 2) {
                continue;
            }
            int pref;
            try {
                pref = Integer.parseInt(f[0]);
            } catch (NumberFormatException e) {
                continue;
            }
            if (pref < bestPref) {
                bestPref = pref;
                best = f[1];
            }
        }
        if (best == null) {
            return NOTFOUND;
        }
        return best.endsWith(".") ? best.substring(0, best.length() - 1) : best;
    }

    /** The first A record of name, e.g. "127.0.0.2". */
    public String lookupA(String dnsServer, String name) {
        try {
            String[] answers = query(dnsServer, name, "A");
            return answers == null ? NOTFOUND : answers[0].trim();
        } catch (NameNotFoundException e) {
            return NOTFOUND;
        } catch (NamingException e) {
            return ERROR;
        }
    }

    /** "1.2.3.4" gives "4.3.2.1". */
    public static String reverseIP(String ip) throws InvalidInputException {
        String[] p = ip == null ? new String[0] : ip.trim().split("\\.", -1);
        if (p.length != 4) {
            throw new InvalidInputException("Invalid IP address: " + ip);
        }
        for (int i = 0; i < 4; i++) {
            try {
                int v = Integer.parseInt(p[i]);
                if (v < 0 || v > 255 || p[i].startsWith("+")) {
                    throw new InvalidInputException("Invalid IP address: " + ip);
                }
            } catch (NumberFormatException e) {
                throw new InvalidInputException("Invalid IP address: " + ip);
            }
        }
        return p[3] + "." + p[2] + "." + p[1] + "." + p[0];
    }

    /** Values of the record type for name; null when the name has none. */
    private String[] query(String dnsServer, String name, String type) throws NamingException {
        if (name == null || name.trim().length() == 0) {
            throw new NameNotFoundException("No name to look up");
        }
        String server = dnsServer;
        if (server == null || server.trim().length() == 0) {
            server = System.getProperty("default.dns.server", "");
        }
        Hashtable env = new Hashtable();
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        env.put("java.naming.provider.url", server.trim().length() == 0 ? "dns:" : "dns://" + server.trim());
        DirContext ctx = new InitialDirContext(env);
        try {
            Attribute attr = ctx.getAttributes(name.trim(), new String[] {type}).get(type);
            if (attr == null || attr.size() == 0) {
                return null;
            }
            String[] result = new String[attr.size()];
            NamingEnumeration e = attr.getAll();
            for (int i = 0; e.hasMore(); i++) {
                result[i] = e.next().toString();
            }
            return result;
        } finally {
            ctx.close();
        }
    }
}
