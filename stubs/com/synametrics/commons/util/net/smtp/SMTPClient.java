/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project.
 */
package com.synametrics.commons.util.net.smtp;

import com.synametrics.commons.exception.SynametricsException;
import com.synametrics.commons.util.net.DNSLookup;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends an RFC822 text to one recipient with JavaMail's SMTP transport. No host is given: the
 * mail goes to the MX of the recipient's domain (DNSLookup.lookupMX), at port mail.smtp.port
 * when that system property is set, else 25.
 */
public class SMTPClient {
    private int soTimeout = 0;

    /** Connect and read timeout in milliseconds. */
    public void setSoTimeout(int ms) {
        soTimeout = ms;
    }

    /** Delivers raw (one char per byte) as it is to recipient, with sender as the envelope sender (MAIL FROM). */
    public void sendRawEmail(String raw, String recipient, String sender) throws SynametricsException {
        try {
            InternetAddress to = new InternetAddress(recipient);
            String domain = to.getAddress().substring(to.getAddress().lastIndexOf('@') + 1);
            String host = DNSLookup.getInstance().lookupMX("", domain);
            if (host.equals("NOTFOUND") || host.equals("ERROR")) {
                throw new SynametricsException("No mail server found for " + domain + ": " + host);
            }
            Properties props = new Properties(System.getProperties());
            props.put("mail.smtp.from", sender);
            props.put("mail.smtp.connectiontimeout", "" + soTimeout);
            props.put("mail.smtp.timeout", "" + soTimeout);
            Session session = Session.getInstance(props);
            MimeMessage msg = new MimeMessage(session, new ByteArrayInputStream(raw.getBytes(StandardCharsets.ISO_8859_1)));
            Transport t = session.getTransport("smtp");
            try {
                t.connect(host, null, null);
                t.sendMessage(msg, new Address[] {to});
            } finally {
                t.close();
            }
        } catch (MessagingException e) {
            throw new SynametricsException("Could not send to " + recipient + ": " + e.getMessage(), e);
        }
    }
}
