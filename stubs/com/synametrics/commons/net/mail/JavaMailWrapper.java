/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project.
 */
package com.synametrics.commons.net.mail;

import com.synametrics.commons.exception.SynametricsException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

/**
 * Reads a POP3/IMAP inbox and sends mail over SMTP with JavaMail. Every session is built from the
 * JVM's system properties, so JavaMail's own mail.pop3.port, mail.imap.port, mail.smtp.port and
 * mail.smtp.host apply. Raw RFC822 texts hold one char per byte (ISO-8859-1 both ways), so 8-bit
 * mail passes unchanged. No caller sets a cc or bcc list or an attachment folder; those
 * arguments are not used.
 */
public class JavaMailWrapper {
    private static final Random random = new Random();

    protected Folder folder;
    protected Message[] messages;
    protected String email;
    protected String errMsg;
    protected String profileName;

    private URLName mailbox;
    private Store store;
    private String smtpHost;
    private String smtpUser;
    private String smtpPassword;
    private boolean requiresSmtpAuth;
    private String actualName;
    private boolean spamMarshallHeader = true;

    /** For sending only. */
    public JavaMailWrapper(String smtpHost, String smtpUser, String smtpPassword, boolean requiresSmtpAuth) {
        this.smtpHost = smtpHost;
        this.smtpUser = smtpUser;
        this.smtpPassword = smtpPassword;
        this.requiresSmtpAuth = requiresSmtpAuth;
    }

    /** For a mailbox; SMTP authentication, when required, uses the mailbox's user and password. */
    public JavaMailWrapper(String protocol, String host, String user, String password, String smtpHost,
            String actualName, String email, String attachmentPath, String profileName, boolean requiresSmtpAuth) {
        this(new URLName(protocol, host, -1, null, user, password), smtpHost, actualName, email, profileName,
                requiresSmtpAuth);
    }

    /** For a mailbox given as "protocol://user:password@host". */
    public JavaMailWrapper(String url, String smtpHost, String actualName, String email, String attachmentPath,
            String profileName, boolean requiresSmtpAuth) {
        this(new URLName(url), smtpHost, actualName, email, profileName, requiresSmtpAuth);
    }

    private JavaMailWrapper(URLName mailbox, String smtpHost, String actualName, String email, String profileName,
            boolean requiresSmtpAuth) {
        this(smtpHost, mailbox.getUsername(), mailbox.getPassword(), requiresSmtpAuth);
        this.mailbox = mailbox;
        this.actualName = actualName;
        this.email = email;
        this.profileName = profileName;
    }

    private static Session session() {
        return Session.getInstance(System.getProperties());
    }

    private static MimeMessage parse(String raw) throws MessagingException {
        return new MimeMessage(session(), new ByteArrayInputStream(raw.getBytes(StandardCharsets.ISO_8859_1)));
    }

    /**
     * Opens the store and its INBOX for reading and writing (messages get deleted) and lists the
     * messages. When the server cannot be reached or refuses, throws with the server's reason,
     * which getLastError() also returns.
     */
    public boolean connect() throws SynametricsException {
        try {
            store = session().getStore(mailbox);
            store.connect();
            folder = store.getFolder("INBOX");
            folder.open(Folder.READ_WRITE);
            messages = folder.getMessages();
            return true;
        } catch (MessagingException e) {
            errMsg = e.getMessage();
            throw new SynametricsException(errMsg, e);
        }
    }

    /** Closes the INBOX, expunging the messages marked deleted, and the store. */
    public void close() throws SynametricsException {
        try {
            if (folder != null && folder.isOpen()) {
                folder.close(true);
            }
            if (store != null && store.isConnected()) {
                store.close();
            }
        } catch (MessagingException e) {
            throw new SynametricsException("Could not close the mailbox: " + e.getMessage(), e);
        }
    }

    public String getLastError() {
        return errMsg == null ? "" : errMsg;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setActualName(String actualName) {
        this.actualName = actualName;
    }

    /** false: createMimeMessage and the instance sends do not add the program's own header. */
    public void setSpamMarshallHeader(boolean on) {
        spamMarshallHeader = on;
    }

    public int getMessageSize(int i) throws SynametricsException {
        try {
            return messages[i].getSize();
        } catch (MessagingException e) {
            throw new SynametricsException(e.getMessage(), e);
        }
    }

    public String getMessageFrom(int i) throws SynametricsException {
        try {
            return join(messages[i].getFrom(), ", ", true);
        } catch (MessagingException e) {
            throw new SynametricsException(e.getMessage(), e);
        }
    }

    /** Sent date as display text, "" when the message has none. */
    public String getMessageDate(int i) throws SynametricsException {
        try {
            Date d = messages[i].getSentDate();
            return d == null ? "" : d.toString();
        } catch (MessagingException e) {
            throw new SynametricsException(e.getMessage(), e);
        }
    }

    /** Subject, "" when the message has none. */
    public String getMessageSubject(int i) throws SynametricsException {
        try {
            String s = messages[i].getSubject();
            return s == null ? "" : s;
        } catch (MessagingException e) {
            throw new SynametricsException(e.getMessage(), e);
        }
    }

    public String getMessageRecipientTo(int i) throws SynametricsException {
        try {
            return join(messages[i].getRecipients(Message.RecipientType.TO), ", ", true);
        } catch (MessagingException e) {
            throw new SynametricsException(e.getMessage(), e);
        }
    }

    public String getMessageRecipientCC(int i) throws SynametricsException {
        try {
            return join(messages[i].getRecipients(Message.RecipientType.CC), ", ", true);
        } catch (MessagingException e) {
            throw new SynametricsException(e.getMessage(), e);
        }
    }

    /** The addresses joined by sep: decoded for display, or as header text. */
    private static String join(Address[] a, String sep, boolean decoded) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; a != null && i < a.length; i++) {
            sb.append(i > 0 ? sep : "").append(decoded ? ((InternetAddress) a[i]).toUnicodeString() : a[i].toString());
        }
        return sb.toString();
    }

    /** The whole message as RFC822 text. */
    public String getRawEmail(int i) throws SynametricsException {
        try {
            return rfc822(messages[i]);
        } catch (Exception e) {
            throw new SynametricsException(e.getMessage(), e);
        }
    }

    private static String rfc822(Message m) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writeTo(out);
        return out.toString("ISO-8859-1");
    }

    public int getContents(int i, Vector parts) throws SynametricsException {
        return getContents((MimeMessage) messages[i], parts);
    }

    /**
     * Adds one MailBodyPart per body text and attachment of msg (nested multiparts and attached
     * messages are walked). Returns the number of parts added, or -1 when the message cannot be
     * parsed as RFC822/MIME (the parts found before the fault stay in the list).
     */
    public static int getContents(MimeMessage msg, Vector parts) throws SynametricsException {
        int before = parts.size();
        try {
            addParts(msg, parts);
        } catch (Exception e) {
            return -1;
        }
        return parts.size() - before;
    }

    private static void addParts(Part p, Vector parts) throws Exception {
        if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                addParts(mp.getBodyPart(i), parts);
            }
            return;
        }
        if (p.isMimeType("message/rfc822")) {
            addParts((Part) p.getContent(), parts);
            return;
        }
        String fileName = p.getFileName();
        try {
            fileName = fileName == null ? null : MimeUtility.decodeText(fileName);
        } catch (UnsupportedEncodingException e) {
            // unknown charset: keep the name as it is written
        }
        byte[] raw = p.getInputStream().readAllBytes();
        boolean text = p.isMimeType("text/*");
        String body = fileName == null ? "" : fileName;
        if (text) {
            try {
                Object c = p.getContent();
                body = c instanceof String ? (String) c : new String(raw);
            } catch (UnsupportedEncodingException e) {
                body = new String(raw);         // unknown charset: take the bytes as they are
            }
        }
        boolean attachment = fileName != null || Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition()) || !text;
        parts.addElement(new MailBodyPart(attachment ? MailBodyPart.ATTACHMENT : MailBodyPart.INLINE, body,
                p.getContentType(), fileName, raw, "base64".equalsIgnoreCase(((MimePart) p).getEncoding())));
    }

    /** Replies to message i (to all when replyToAll): its text quoted, sent through this wrapper's SMTP host. */
    public void prepareReply(int i, boolean replyToAll) throws SynametricsException {
        Vector parts = new Vector();
        getContents(i, parts);
        StringBuffer text = new StringBuffer();
        for (int k = 0; k < parts.size(); k++) {
            MailBodyPart bp = (MailBodyPart) parts.elementAt(k);
            if (bp.getType() == MailBodyPart.INLINE) {
                text.append("> ").append(bp.getBody().replaceAll("\r?\n", "\r\n> ")).append("\r\n");
            }
        }
        try {
            Message reply = messages[i].reply(replyToAll);
            setFrom(reply, actualName, email);
            reply.setText(text.toString());
            send(reply);
        } catch (MessagingException e) {
            throw new SynametricsException(e.getMessage(), e);
        }
    }

    /** Marks message i deleted on the server; close() expunges it. */
    public void deleteMsg(int i) throws SynametricsException {
        try {
            messages[i].setFlag(Flags.Flag.DELETED, true);
        } catch (MessagingException e) {
            throw new SynametricsException("Could not delete message: " + e.getMessage(), e);
        }
    }

    public boolean sendMessage(String to, String cc, String bcc, String subject, String body) throws SynametricsException {
        return sendMessage(to, cc, bcc, subject, body, false, new ArrayList());
    }

    /** Sends a text (HTML when html) with the given files attached, from this wrapper's name and email. */
    public boolean sendMessage(String to, String cc, String bcc, String subject, String body, boolean html,
            ArrayList files) throws SynametricsException {
        MimeMessage m = sendMessage(smtpHost, body, subject, to, cc, bcc, actualName, email, html, false);
        try {
            if (files.size() > 0) {
                MimeMultipart mp = new MimeMultipart();
                MimeBodyPart textPart = new MimeBodyPart();
                textPart.setText(body, null, html ? "html" : "plain");
                mp.addBodyPart(textPart);
                for (int i = 0; i < files.size(); i++) {
                    MimeBodyPart filePart = new MimeBodyPart();
                    filePart.attachFile((File) files.get(i));
                    mp.addBodyPart(filePart);
                }
                m.setContent(mp);
            }
            send(m);
        } catch (Exception e) {
            throw new SynametricsException("Could not send the message: " + e.getMessage(), e);
        }
        return true;
    }

    /**
     * Builds a message (HTML body when html, else plain text) from fromName/fromEmail to the
     * address list `to`. Its callers only build the message (smtpHost "", send false) and queue it.
     */
    public static MimeMessage sendMessage(String smtpHost, String body, String subject, String to, String cc,
            String bcc, String fromName, String fromEmail, boolean html, boolean send) throws SynametricsException {
        try {
            MimeMessage m = new MimeMessage(session());
            setFrom(m, fromName, fromEmail);
            m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
            m.setSubject(subject);
            m.setText(body, null, html ? "html" : "plain");
            return m;
        } catch (MessagingException e) {
            throw new SynametricsException("Could not build the message: " + e.getMessage(), e);
        }
    }

    /**
     * Delivers an RFC822 text to the recipients in its To/Cc/Bcc headers (the queue writes one
     * recipient per file there) through smtpHost (blank: the mail.smtp.host system property, else
     * localhost). The third argument's meaning is unknown (the queue passes true); it is not used.
     */
    public static void sendMessage(String smtpHost, String rawEmail, boolean flag) throws SynametricsException {
        try {
            deliver(parse(rawEmail), smtpHost, null, null);
        } catch (MessagingException e) {
            throw new SynametricsException(e.getMessage(), e);
        }
    }

    /** Adds the program's own header (unless switched off) and delivers m through this wrapper's SMTP host. */
    private void send(Message m) throws MessagingException {
        addOwnHeader(m);
        deliver(m, smtpHost, requiresSmtpAuth ? smtpUser : null, requiresSmtpAuth ? smtpPassword : null);
    }

    /** Sends m to its recipients over SMTP: host given, else mail.smtp.host, else localhost; port from mail.smtp.port. */
    private static void deliver(Message m, String smtpHost, String user, String pwd) throws MessagingException {
        Transport t = session().getTransport("smtp");
        try {
            t.connect(blank(smtpHost) ? null : smtpHost.trim(), user, pwd);
            // No saveChanges here: a parsed raw mail must go out unchanged; a built one is saved by writeTo.
            t.sendMessage(m, m.getAllRecipients());
        } finally {
            t.close();
        }
    }

    private static void setFrom(Message m, String name, String address) throws MessagingException {
        if (blank(address)) {
            return;
        }
        try {
            m.setFrom(blank(name) ? new InternetAddress(address) : new InternetAddress(address, name));
        } catch (UnsupportedEncodingException e) {
            m.setFrom(new InternetAddress(address));
        }
    }

    /** Marks mail sent by the program itself: a code that is a multiple of 53 means "do not check again". */
    private void addOwnHeader(Message m) throws MessagingException {
        if (spamMarshallHeader) {
            m.setHeader("X-SMarshall", "" + 53 * (1 + random.nextInt(10000)));
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** Parses an RFC822 text; null when it cannot be read. Adds the program's own header unless switched off. */
    public MimeMessage createMimeMessage(String raw) {
        try {
            MimeMessage m = parse(raw);
            addOwnHeader(m);
            return m;
        } catch (MessagingException e) {
            errMsg = e.getMessage();
            return null;
        }
    }

    /** All To/Cc/Bcc recipients of m joined by separator. */
    public String getAllRecipients(MimeMessage m, String separator) throws MessagingException {
        return join(m.getAllRecipients(), separator, false);
    }

    /** A new message to `to` holding text and, attached as message/rfc822, the original raw mail. */
    public MimeMessage prepareForward(String raw, String to, String text) throws MessagingException {
        String subject = parse(raw).getSubject();
        MimeMessage m = new MimeMessage(session());
        m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
        m.setSubject("Fwd: " + (subject == null ? "" : subject));
        MimeMultipart mp = new MimeMultipart();
        MimeBodyPart textPart = new MimeBodyPart();
        textPart.setText(text);
        mp.addBodyPart(textPart);
        MimeBodyPart attached = new MimeBodyPart();
        attached.setDataHandler(new DataHandler(new ByteArrayDataSource(raw.getBytes(StandardCharsets.ISO_8859_1), "message/rfc822")));
        attached.setDisposition(Part.ATTACHMENT);
        mp.addBodyPart(attached);
        m.setContent(mp);
        return m;
    }

    /** The message as RFC822 text; null on failure. */
    public static String getRfc822String(MimeMessage m) {
        try {
            return rfc822(m);
        } catch (Exception e) {
            return null;
        }
    }

    /** The addresses of a list ("a@x.com, B <b@y.com>"); null when absent or invalid. */
    public static String[] parseEmails(String list) {
        if (list == null) {
            return null;
        }
        try {
            InternetAddress[] a = InternetAddress.parse(list, false);
            String[] result = new String[a.length];
            for (int i = 0; i < a.length; i++) {
                result[i] = a[i].getAddress();
            }
            return result;
        } catch (AddressException e) {
            return null;
        }
    }

    /** Header values (each an address list) as addresses; null for null input. */
    public static Address[] strToAddress(String[] values) throws AddressException {
        return values == null ? null : InternetAddress.parse(String.join(",", values), false);
    }
}
