/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project.
 */
package com.synametrics.commons.net.mail;

import com.synametrics.commons.exception.SynametricsException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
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
 * mail.smtp.host apply. Raw RFC822 texts are turned into bytes with the platform charset, as the
 * rest of the program does.
 */
public class JavaMailWrapper {
    /** Header that marks mail sent by the program itself; a code that is a multiple of 53 means "do not check again". */
    private static final String OWN_HEADER = "X-SMarshall";

    protected Folder folder;
    protected Message[] messages = new Message[0];
    protected String email;
    protected String errMsg;
    protected String profileName;

    private Session session;
    private Store store;
    private String protocol;
    private String host;
    private int port = -1;
    private String user;
    private String password;
    private String smtpHost;
    private String smtpUser;
    private String smtpPassword;
    private boolean requiresSmtpAuth;
    private String actualName;
    private String attachmentPath;
    private boolean spamMarshallHeader = true;

    /** For sending only. */
    public JavaMailWrapper(String smtpHost, String smtpUser, String smtpPassword, boolean requiresSmtpAuth) {
        this.smtpHost = smtpHost;
        this.smtpUser = smtpUser;
        this.smtpPassword = smtpPassword;
        this.requiresSmtpAuth = requiresSmtpAuth;
        session = Session.getInstance(System.getProperties());
    }

    /** For a mailbox; SMTP authentication, when required, uses the mailbox's user and password. */
    public JavaMailWrapper(String protocol, String host, String user, String password, String smtpHost,
            String actualName, String email, String attachmentPath, String profileName, boolean requiresSmtpAuth) {
        this(smtpHost, user, password, requiresSmtpAuth);
        this.protocol = protocol;
        this.host = host;
        this.user = user;
        this.password = password;
        this.actualName = actualName;
        this.email = email;
        this.attachmentPath = attachmentPath;
        this.profileName = profileName;
    }

    /** For a mailbox given as "protocol://user:password@host[:port]". */
    public JavaMailWrapper(String url, String smtpHost, String actualName, String email, String attachmentPath,
            String profileName, boolean requiresSmtpAuth) {
        this(smtpHost, null, null, requiresSmtpAuth);
        URLName u = new URLName(url);
        protocol = u.getProtocol();
        host = u.getHost();
        port = u.getPort();
        user = u.getUsername();
        password = u.getPassword();
        smtpUser = user;
        smtpPassword = password;
        this.actualName = actualName;
        this.email = email;
        this.attachmentPath = attachmentPath;
        this.profileName = profileName;
    }

    /**
     * Opens the store and its INBOX for reading and writing (messages get deleted) and lists the
     * messages. Returns false with the reason in getLastError() when the server refuses.
     */
    public boolean connect() throws SynametricsException {
        if (protocol == null || protocol.trim().length() == 0) {
            throw new SynametricsException("No protocol given for the mailbox");
        }
        try {
            store = session.getStore(protocol.trim().toLowerCase());
            store.connect(host, port, user, password);
            folder = store.getFolder("INBOX");
            folder.open(Folder.READ_WRITE);
            messages = folder.getMessages();
            return true;
        } catch (NoSuchProviderException e) {
            throw new SynametricsException("Unknown mail protocol: " + protocol, e);
        } catch (MessagingException e) {
            errMsg = e.getMessage() != null ? e.getMessage() : e.toString();
            try {
                if (store != null && store.isConnected()) {
                    store.close();
                }
            } catch (MessagingException ignore) {
            }
            return false;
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
            errMsg = e.getMessage();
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

    private Message msg(int i) throws SynametricsException {
        if (messages == null || i < 0 || i >= messages.length) {
            throw new SynametricsException("No message number " + i);
        }
        return messages[i];
    }

    public int getMessageSize(int i) throws SynametricsException {
        try {
            return msg(i).getSize();
        } catch (MessagingException e) {
            throw new SynametricsException(e.getMessage(), e);
        }
    }

    public String getMessageFrom(int i) throws SynametricsException {
        try {
            return addressText(msg(i).getFrom());
        } catch (MessagingException e) {
            throw new SynametricsException(e.getMessage(), e);
        }
    }

    /** Sent date as display text, "" when the message has none. */
    public String getMessageDate(int i) throws SynametricsException {
        try {
            return msg(i).getSentDate() == null ? "" : msg(i).getSentDate().toString();
        } catch (MessagingException e) {
            throw new SynametricsException(e.getMessage(), e);
        }
    }

    public String getMessageSubject(int i) throws SynametricsException {
        try {
            String s = msg(i).getSubject();
            return s == null ? "" : s;
        } catch (MessagingException e) {
            throw new SynametricsException(e.getMessage(), e);
        }
    }

    public String getMessageRecipientTo(int i) throws SynametricsException {
        try {
            return addressText(msg(i).getRecipients(Message.RecipientType.TO));
        } catch (MessagingException e) {
            throw new SynametricsException(e.getMessage(), e);
        }
    }

    public String getMessageRecipientCC(int i) throws SynametricsException {
        try {
            return addressText(msg(i).getRecipients(Message.RecipientType.CC));
        } catch (MessagingException e) {
            throw new SynametricsException(e.getMessage(), e);
        }
    }

    private static String addressText(Address[] a) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; a != null && i < a.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(a[i] instanceof InternetAddress ? ((InternetAddress) a[i]).toUnicodeString() : a[i].toString());
        }
        return sb.toString();
    }

    /** The whole message as RFC822 text. */
    public String getRawEmail(int i) throws SynametricsException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            msg(i).writeTo(out);
            return new String(out.toByteArray());
        } catch (MessagingException e) {
            throw new SynametricsException(e.getMessage(), e);
        } catch (IOException e) {
            throw new SynametricsException(e.getMessage(), e);
        }
    }

    public int getContents(int i, Vector parts) throws SynametricsException {
        Message m = msg(i);
        if (!(m instanceof MimeMessage)) {
            throw new SynametricsException("Message " + i + " is not a MIME message");
        }
        return getContents((MimeMessage) m, parts);
    }

    /**
     * Adds one MailBodyPart per body text and attachment of msg (nested multiparts and attached
     * messages are walked). Returns the number of parts added, or -1 when the message cannot be
     * parsed as RFC822/MIME (the parts found before the fault stay in the list).
     */
    public static int getContents(MimeMessage msg, Vector parts) throws SynametricsException {
        if (msg == null) {
            throw new SynametricsException("No message to read");
        }
        int before = parts.size();
        try {
            addParts(msg, parts);
        } catch (MessagingException e) {
            return -1;
        } catch (IOException e) {
            return -1;
        }
        return parts.size() - before;
    }

    private static void addParts(Part p, Vector parts) throws MessagingException, IOException {
        if (p.isMimeType("multipart/*")) {
            Object c = p.getContent();
            if (c instanceof Multipart) {
                Multipart mp = (Multipart) c;
                for (int i = 0; i < mp.getCount(); i++) {
                    addParts(mp.getBodyPart(i), parts);
                }
                return;
            }
        }
        if (p.isMimeType("message/rfc822")) {
            Object c = p.getContent();
            if (c instanceof Part) {
                addParts((Part) c, parts);
                return;
            }
        }
        String fileName = p.getFileName();
        if (fileName != null) {
            try {
                fileName = MimeUtility.decodeText(fileName);
            } catch (UnsupportedEncodingException e) {
            }
        }
        byte[] raw = readAll(p.getInputStream());
        boolean base64 = p instanceof MimePart && "base64".equalsIgnoreCase(((MimePart) p).getEncoding());
        boolean text = p.isMimeType("text/*");
        String body = null;
        if (text) {
            try {
                Object c = p.getContent();
                body = c instanceof String ? (String) c : new String(raw);
            } catch (UnsupportedEncodingException e) {
                body = new String(raw);         // unknown charset: take the bytes as they are
            }
        }
        boolean attachment = (fileName != null && fileName.length() > 0) || Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition()) || !text;
        if (body == null) {
            body = fileName == null ? "" : fileName;
        }
        parts.addElement(new MailBodyPart(attachment ? MailBodyPart.ATTACHMENT : MailBodyPart.INLINE, body,
                p.getContentType(), fileName, raw, base64));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        try {
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /** Replies to message i (to all when replyToAll): its text quoted, sent through this wrapper's SMTP host. */
    public void prepareReply(int i, boolean replyToAll) throws SynametricsException {
        try {
            Message m = msg(i);
            Message reply = m.reply(replyToAll);
            setFrom(reply, actualName, email);
            Vector parts = new Vector();
            if (m instanceof MimeMessage) {
                getContents((MimeMessage) m, parts);
            }
            StringBuffer text = new StringBuffer();
            for (int k = 0; k < parts.size(); k++) {
                MailBodyPart bp = (MailBodyPart) parts.elementAt(k);
                if (bp.getType() == MailBodyPart.INLINE) {
                    text.append("> ").append(bp.getBody().replaceAll("\r?\n", "\r\n> ")).append("\r\n");
                }
            }
            reply.setText(text.toString());
            addOwnHeader(reply);
            deliver(reply, reply.getAllRecipients(), smtpHost, smtpUser, smtpPassword, requiresSmtpAuth);
        } catch (MessagingException e) {
            throw new SynametricsException(e.getMessage(), e);
        }
    }

    /** Marks message i deleted on the server; close() expunges it. */
    public void deleteMsg(int i) throws SynametricsException {
        try {
            msg(i).setFlag(Flags.Flag.DELETED, true);
        } catch (MessagingException e) {
            throw new SynametricsException("Could not delete message: " + e.getMessage(), e);
        }
    }

    public boolean sendMessage(String to, String cc, String bcc, String subject, String body) throws SynametricsException {
        return sendMessage(to, cc, bcc, subject, body, false, null);
    }

    /** Sends a text (HTML when html) with the given files attached, from this wrapper's name and email. */
    public boolean sendMessage(String to, String cc, String bcc, String subject, String body, boolean html,
            ArrayList files) throws SynametricsException {
        MimeMessage m = sendMessage(smtpHost, body, subject, to, cc, bcc, actualName, email, html, false);
        try {
            if (files != null && files.size() > 0) {
                MimeMultipart mp = new MimeMultipart();
                MimeBodyPart textPart = new MimeBodyPart();
                textPart.setText(body == null ? "" : body, null, html ? "html" : "plain");
                mp.addBodyPart(textPart);
                for (int i = 0; i < files.size(); i++) {
                    MimeBodyPart filePart = new MimeBodyPart();
                    filePart.attachFile((File) files.get(i));
                    mp.addBodyPart(filePart);
                }
                m.setContent(mp);
            }
            addOwnHeader(m);
        } catch (MessagingException e) {
            throw new SynametricsException(e.getMessage(), e);
        } catch (IOException e) {
            throw new SynametricsException("Could not attach file: " + e.getMessage(), e);
        }
        try {
            deliver(m, m.getAllRecipients(), smtpHost, smtpUser, smtpPassword, requiresSmtpAuth);
        } catch (MessagingException e) {
            throw new SynametricsException(e.getMessage(), e);
        }
        return true;
    }

    /**
     * Builds a message (HTML body when html, else plain text) from fromName/fromEmail to the
     * given comma-separated address lists. With send it is also delivered through smtpHost.
     */
    public static MimeMessage sendMessage(String smtpHost, String body, String subject, String to, String cc,
            String bcc, String fromName, String fromEmail, boolean html, boolean send) throws SynametricsException {
        try {
            MimeMessage m = new MimeMessage(Session.getInstance(System.getProperties()));
            setFrom(m, fromName, fromEmail);
            if (!blank(to)) {
                m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
            }
            if (!blank(cc)) {
                m.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc, false));
            }
            if (!blank(bcc)) {
                m.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, false));
            }
            m.setSubject(subject == null ? "" : subject);
            m.setSentDate(new java.util.Date());
            m.setText(body == null ? "" : body, null, html ? "html" : "plain");
            if (send) {
                deliver(m, m.getAllRecipients(), smtpHost, null, null, false);
            }
            return m;
        } catch (MessagingException e) {
            throw new SynametricsException("Could not build the message: " + e.getMessage(), e);
        }
    }

    /**
     * Delivers an RFC822 text to the recipients in its To/Cc/Bcc headers (the queue writes one
     * recipient per file there); when it has none, to those in its X-SMRecipient headers.
     * smtpHost blank: the mail.smtp.host system property, else localhost. The third argument's
     * meaning is unknown (the queue passes true); it is not used.
     */
    public static void sendMessage(String smtpHost, String rawEmail, boolean flag) throws SynametricsException {
        try {
            MimeMessage m = new MimeMessage(Session.getInstance(System.getProperties()),
                    new ByteArrayInputStream(rawEmail.getBytes()));
            Address[] rcpts = m.getAllRecipients();
            if (rcpts == null || rcpts.length == 0) {
                rcpts = strToAddress(m.getHeader("X-SMRecipient"));
            }
            if (rcpts == null || rcpts.length == 0) {
                throw new SynametricsException("The message names no recipient");
            }
            deliver(m, rcpts, smtpHost, null, null, false);
        } catch (MessagingException e) {
            throw new SynametricsException(e.getMessage(), e);
        }
    }

    /** Sends m to rcpts over SMTP: host given, else mail.smtp.host, else localhost; port from mail.smtp.port. */
    private static void deliver(Message m, Address[] rcpts, String smtpHost, String user, String pwd, boolean auth)
            throws SynametricsException, MessagingException {
        if (rcpts == null || rcpts.length == 0) {
            throw new SynametricsException("The message names no recipient");
        }
        Properties props = new Properties();
        props.putAll(System.getProperties());
        String h = smtpHost;
        if (blank(h)) {
            h = props.getProperty("mail.smtp.host");
        }
        if (blank(h)) {
            h = "localhost";
        }
        props.put("mail.smtp.host", h.trim());
        if (auth) {
            props.put("mail.smtp.auth", "true");
        }
        Transport t = Session.getInstance(props).getTransport("smtp");
        try {
            if (auth) {
                t.connect(h.trim(), user, pwd);
            } else {
                t.connect();
            }
            // No saveChanges here: a parsed raw mail must go out unchanged; a built one is saved by writeTo.
            t.sendMessage(m, rcpts);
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

    private void addOwnHeader(Message m) throws MessagingException {
        if (spamMarshallHeader) {
            m.setHeader(OWN_HEADER, "" + 53 * (1 + new Random().nextInt(10000)));
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** Parses an RFC822 text; null when it cannot be read. Adds the program's own header unless switched off. */
    public MimeMessage createMimeMessage(String raw) {
        try {
            MimeMessage m = new MimeMessage(session, new ByteArrayInputStream(raw.getBytes()));
            addOwnHeader(m);
            return m;
        } catch (MessagingException e) {
            errMsg = e.getMessage();
            return null;
        }
    }

    /** All To/Cc/Bcc recipients of m joined by separator. */
    public String getAllRecipients(MimeMessage m, String separator) throws MessagingException {
        Address[] a = m.getAllRecipients();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; a != null && i < a.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(a[i].toString());
        }
        return sb.toString();
    }

    /** A new message to `to` holding text and, attached as message/rfc822, the original raw mail. */
    public MimeMessage prepareForward(String raw, String to, String text) throws MessagingException {
        MimeMessage orig = new MimeMessage(session, new ByteArrayInputStream(raw.getBytes()));
        MimeMessage m = new MimeMessage(session);
        setFrom(m, actualName, email);
        m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
        m.setSubject("Fwd: " + (orig.getSubject() == null ? "" : orig.getSubject()));
        m.setSentDate(new java.util.Date());
        MimeMultipart mp = new MimeMultipart();
        MimeBodyPart textPart = new MimeBodyPart();
        textPart.setText(text == null ? "" : text);
        mp.addBodyPart(textPart);
        MimeBodyPart attached = new MimeBodyPart();
        attached.setDataHandler(new DataHandler(new ByteArrayDataSource(raw.getBytes(), "message/rfc822")));
        attached.setDisposition(Part.ATTACHMENT);
        mp.addBodyPart(attached);
        m.setContent(mp);
        m.saveChanges();
        return m;
    }

    /** The message as RFC822 text; null on failure. */
    public static String getRfc822String(MimeMessage m) {
        if (m == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            m.writeTo(out);
            return new String(out.toByteArray());
        } catch (MessagingException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The addresses of a list ("a@x.com, B <b@y.com>; c@z.com"); null when blank or invalid. */
    public static String[] parseEmails(String list) {
        if (blank(list)) {
            return null;
        }
        try {
            InternetAddress[] a = InternetAddress.parse(list.replace(';', ','), false);
            if (a.length == 0) {
                return null;
            }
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
        if (values == null) {
            return null;
        }
        ArrayList all = new ArrayList();
        for (int i = 0; i < values.length; i++) {
            InternetAddress[] a = InternetAddress.parse(values[i], false);
            for (int k = 0; k < a.length; k++) {
                all.add(a[k]);
            }
        }
        return (Address[]) all.toArray(new Address[all.size()]);
    }
}
