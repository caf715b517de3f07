/*
 * Decides what happens to a checked message from its category and score, and carries out the side
 * effects of that decision. takeAction is the entry point: it returns true for quarantine outcomes
 * and false otherwise. Along the way it may append a tagged subject to the result's
 * modified-subject buffer, forward a copy through SmtpQueue, queue a challenge-response reply to
 * the sender, or donate a rewritten copy straight over SMTPClient. The action code and forward
 * address for each category live in instance fields that callers fill through the setters before
 * calling takeAction.
 */
package com.dorvivex.spammarshall.rulesengine;

import com.dorvivex.spammarshall.util.SmtpQueue;
import com.dorvivex.spammarshall.util.SpamMarshallConfig;
import com.dorvivex.spammarshall.util.SynametricsMail;
import com.synametrics.commons.exception.SynametricsException;
import com.synametrics.commons.util.TGlob;
import com.synametrics.commons.util.logging.LoggingFW;
import com.synametrics.commons.util.net.smtp.SMTPClient;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailAction {

    /**
     * The path is relative, so java.io.File resolves it against the process working directory. The
     * same path serves both the existence check and the template passed to TGlob.includeFile.
     */
    private static final String CHALLENGE_RESPONSE_FILE = "config/CResponse.txt";

    /**
     * Action codes stored in the three action fields and matched by the switches in takeAction. A
     * value outside 1 to 5 matches no case, and takeAction then returns false.
     */
    public static final int ACTION_NOTHING = 1;
    public static final int ACTION_QUARANTINE = 2;
    public static final int ACTION_QUARANTINE_FORWARD = 3;
    public static final int ACTION_CHANGE_SUBJECT = 4;
    public static final int ACTION_CHANGE_SUBJECT_FORWARD = 5; //change subject and forward

    /**
     * Display labels that pair with the ACTION_ codes above, in the same order.
     */
    public static final String NOTHING = "No action";
    public static final String QUARANTINE = "Quarantine";
    public static final String QUARANTINE_FORWARD = "Quarantine and forward";
    public static final String CHANGE_SUBJECT = "Change subject";
    public static final String CHANGE_SUBJECT_FORWARD = "Change subject and forward";

    /**
     * Holds one action code for each message category: possible spam, good and spam.
     */
    private int possibleAction, goodAction, spamAction;
    /**
     * A null forward address means none is set; the getters turn null into an empty string.
     */
    private String possibleForwardTo;
    private String goodForwardTo;
    private String spamForwardTo;


    /**
     * Defaults: possible spam gets a changed subject, good mail is left alone, and spam is
     * quarantined. No forward addresses are set.
     */
    public MailAction() {
        possibleAction = ACTION_CHANGE_SUBJECT;
        goodAction = ACTION_NOTHING;
        spamAction = ACTION_QUARANTINE;

        goodForwardTo = null;
        spamForwardTo = null;
        possibleForwardTo = null;
    }

    /**
     * Rewrites a copy of the raw message so it goes from a fixed sender to the given recipient,
     * then sends it directly with SMTPClient. The original sender, recipients, score, IP and
     * category are kept in X-SMOrg headers. It returns at once when the donate setting is zero or
     * less or the permission checker refuses. Every exception is logged and none is rethrown, so
     * takeAction carries on after a failed donation.
     */
    private void donateMessage(FormattedEmail formattedMsg, EmailCheckResult theResult, String rawEmail, String recipient) {

        // make sure that a message can be donated and then donate
        if (SpamMarshallConfig.getInstance().getDonate() <= 0 || !DonationPermissionChecker.getInstance().isDonationAccepted()) {
            return;
        }

        try {

            SynametricsMail smail = new SynametricsMail();
            smail.setSpamMarshallHeader(false);

            String sender = "donor@donations.example";
            // An empty donation address skips the donation. A null one throws NullPointerException
            // here, which the last catch logs.
            if (recipient.length() == 0 || sender.length() == 0) {
                return;
            }

            // create a MimeMessage from the raw email
            smail.createMimeMessage(rawEmail);
            MimeMessage mmsg = smail.createMimeMessage(rawEmail);

            // Keep the original sender and recipients in headers, then change FROM and RECIPIENTS
            if (formattedMsg.getFrom() != null) {
                mmsg.addHeader("X-SMOrgSender", formattedMsg.getFrom());
            } else {
                mmsg.addHeader("X-SMOrgSender", "NULL");
            }

            // The original recipients are captured before setRecipient overwrites them, and only
            // when there are any.
            if (mmsg.getAllRecipients() != null) {
                mmsg.addHeader("X-SMOrgReceiver", smail.getAllRecipients(mmsg, ","));
            }

            mmsg.setFrom(new InternetAddress(sender));
            mmsg.setRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
            // Clearing CC and BCC leaves the donation address as the only recipient of the copy.
            mmsg.setRecipients(Message.RecipientType.CC, (Address[]) null);
            mmsg.setRecipients(Message.RecipientType.BCC, (Address[]) null);

            // Add our signature, score, IP and message type
            mmsg.addHeader("X-SMarshall", "1");
            mmsg.addHeader("X-SMOrgScore", "" + theResult.getFinalScore());
            mmsg.addHeader("X-SMOrgIP", formattedMsg.getSendersIP());
            // message types: 0 = spam, 2 = possible spam, 1 = good
            if (theResult.getMsgType() == RulesProfile.SPAM) {
                mmsg.addHeader("X-SMOrgCategory", "Spam");
            } else if (theResult.getMsgType() == RulesProfile.POSSIBLE_SPAM) {
                mmsg.addHeader("X-SMOrgCategory", "Possible Spam");
            } else if (theResult.getMsgType() == RulesProfile.GOOD) {
                mmsg.addHeader("X-SMOrgCategory", "Good");
            }
            mmsg.setReplyTo(null);
            // saveChanges brings the MIME headers up to date before the message is serialized.
            mmsg.saveChanges();

            // rawEmail now holds the rewritten message rather than the caller's original text.
            rawEmail = SynametricsMail.getRfc822String(mmsg);

            // send to the donation address
            SMTPClient sc = new SMTPClient();
            // Each socket read waits at most 2000 ms before timing out.
            sc.setSoTimeout(2000); // 2 seconds
            sc.sendRawEmail(rawEmail, recipient, sender);

        } catch (SynametricsException ex) {
            LoggingFW.log(10000, this, "Unable to donate message - " + ex.getMessage());
        } catch (javax.mail.MessagingException ex) {
            LoggingFW.log(10000, this, "Unable to donate message - " + ex.getMessage());
        } catch (Exception e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
        }
    }

    /**
     * Wraps the raw message as an attachment addressed to recipient, with a body that names the
     * category and reason. It sets an admin From address and display name, then queues the result
     * instead of sending it. Encoding and messaging failures are logged and not rethrown.
     */
    public void forwardEmail(String localFileName, String rawEmail, String recipient, String reason, int msgType) {
        String sType;

        // The label depends only on the type, not on the action: SPAM reads "Quarantined" even
        // when the spam action only changes the subject.
        switch (msgType) {
            case RulesProfile.GOOD:
                sType = "Good";
                break;
            case RulesProfile.POSSIBLE_SPAM:
                sType = "Possible Spam";
                break;
            case RulesProfile.SPAM:
                sType = "Quarantined";
                break;
            default:
                sType = "Other";
        }

        // Example: type POSSIBLE_SPAM with reason "R" gives "Email category: Possible
        // Spam\nReason:\n\nR\n\nThe original message is attached".
        String eMsg = "Email category: " + sType + "\nReason:\n\n" + reason + "\n\nThe original message is attached";

        //attach it to email
        SynametricsMail smail = new SynametricsMail();

        try {
            MimeMessage msg = smail.prepareForward(rawEmail, recipient, eMsg);
            msg.setFrom(new InternetAddress("adminUser@admin-mail.example", "Spam Marshall Admin"));
            String contents = SynametricsMail.getRfc822String(msg);

            SmtpQueue.getInstance().pushInQueue(contents, null);

        } catch (UnsupportedEncodingException ex) {
            LoggingFW.log(30000, this, "Unable to forward message to " + recipient + ". Message: " + ex.getMessage());
        } catch (MessagingException ex) {
            LoggingFW.log(30000, this, "Unable to forward message to " + recipient + ". Message: " + ex.getMessage());
        }
    }

    public int getGoodAction() {
        return goodAction;
    }

    /**
     * Returns an empty string in place of null, so callers can pass the address on without a null
     * check.
     */
    public String getGoodForwardTo() {
        if (goodForwardTo == null) {
            return "";
        } else {
            return goodForwardTo;
        }
    }

    public int getPossibleAction() {
        return possibleAction;
    }

    public String getPossibleForwardTo() {
        if (possibleForwardTo == null) {
            return "";
        } else {
            return possibleForwardTo;
        }
    }

    public int getSpamAction() {
        return spamAction;
    }

    public String getSpamForwardTo() {
        if (spamForwardTo == null) {
            return "";
        } else {
            return spamForwardTo;
        }
    }

    private void handleAction(int action, int msgType) {
    }

    /**
     * Queues a reply to the message's sender, built from the CResponse.txt template with keywords
     * filled in and sent from the configured challenge-response address. It quietly does nothing
     * when the feature is off, when the score is at or above the threshold, when the template is
     * missing, when there is no sender or no recipient list, or when the sender appears among the
     * recipients.
     */
    private void sendChallengeResponse(FormattedEmail formattedMsg, EmailCheckResult theResult) {
        if (!SpamMarshallConfig.getInstance().isChallengeResponseEnabled()) {
            return;
        }

        // Only scores below the threshold get a reply. For example, with a threshold of 50, a
        // score of 50 returns here and a score of 49 goes on.
        if (theResult.getFinalScore() >= SpamMarshallConfig.getInstance().getChallengeResponseThreshold()) {
            return;
        }

        // Keys are the placeholder names that TGlob.includeFile substitutes into the template.
        Hashtable keywords = new Hashtable(11);

        File crFile = new File(CHALLENGE_RESPONSE_FILE);
        if (crFile.exists() == false) {
            LoggingFW.log(40000, this, "Challenge response is enabled for but CResponse.txt file was not found. Cannot proceed with challenge/response");
            return;
        }

        String to = formattedMsg.getSendersEmail();
        if (to == null || to.trim().length() == 0) {
            LoggingFW.log(10000, this, "Wanted to send challenge/response but no FROM found in " + theResult.getLocalFileName());
            return;
        }

        // if the user is trying to send himself a message, give a pass
        String[] recipients = formattedMsg.getAllRecipients();
        // Recipient is set to the first recipient. AllRecipient gets each non-null recipient
        // followed by ", ", so two recipients give "a, b, " with a trailing separator.
        if (recipients != null && recipients.length > 0) {
            keywords.put("Recipient", recipients[0]);
            StringBuffer recp = new StringBuffer(256);
            String aVictim;

            // check each of the recipient. If TO (sender) is part of the recipients then move on
            for (int i = 0; i < recipients.length; i++) {
                aVictim = recipients[i];
                if (aVictim != null) {
                    // Case-insensitive substring test, so a sender of "bob@x" matches "Bob
                    // <BOB@x>". One match anywhere in the list cancels the whole reply.
                    if (aVictim.toLowerCase().indexOf(to.toLowerCase()) >= 0) {
                        return;
                    } else {
                        recp.append(aVictim).append(", ");
                    }
                }
            }
            keywords.put("AllRecipient", recp.toString());
        } else {
            LoggingFW.log(10000, this, "Recipient list is null in file " + theResult.getLocalFileName());
            return;
        }

        keywords.put("Subject", formattedMsg.getSubject());
        if (formattedMsg.getSentDate() == null) {
            keywords.put("MessageDate", "Unknown");
        } else {
            keywords.put("MessageDate", formattedMsg.getSentDate().toString());
        }
        keywords.put("NumArchive", "" + SpamMarshallConfig.getInstance().getArchiveAfter());

        String messageBody = TGlob.includeFile(CHALLENGE_RESPONSE_FILE, keywords);

        // The subject puts the local file name after the MSG_RESTORE_SUBJECT prefix, which ties
        // the reply to the stored message file.
        String subject = RulesProfile.MSG_RESTORE_SUBJECT + theResult.getLocalFileName();

        // append disclaimer if configured
        if (SpamMarshallConfig.getInstance().appendDisclaimer()) {
            // The disclaimer goes after a line separator, below the filled template.
            messageBody += TGlob.LINE_SEP + SpamMarshallConfig.getInstance().getDisclaimer();
        }

        // The configured address is passed in both sender positions of sendMessage.
        String from = SpamMarshallConfig.getInstance().getChallengeResponseEmail();
        //queue email and forget
        SynametricsMail smail = new SynametricsMail();
        try {
            // Only SynametricsException is caught; it is logged and the reply is dropped.
            MimeMessage msg = smail.sendMessage("", messageBody, subject, to, "", "", from, from, false, false);
            String msgStr = SynametricsMail.getRfc822String(msg);
            SmtpQueue.getInstance().pushInQueue(msgStr, null);
        } catch (SynametricsException ex) {
            LoggingFW.log(30000, this, ex.getMessage());
        }
    }

    public void setGoodAction(int goodAction) {
        this.goodAction = goodAction;
    }

    public void setGoodForwardTo(String goodForwardTo) {
        this.goodForwardTo = goodForwardTo;
    }

    public void setPossibleAction(int possibleAction) {
        this.possibleAction = possibleAction;
    }

    public void setPossibleForwardTo(String possibleForwardTo) {
        this.possibleForwardTo = possibleForwardTo;
    }

    public void setSpamAction(int spamAction) {
        this.spamAction = spamAction;
    }

    public void setSpamForwardTo(String spamForwardTo) {
        this.spamForwardTo = spamForwardTo;
    }

    /**
     * Order matters here. RESTORED results are rejected first, and then the deletion threshold can
     * force quarantine before any category handling. Each category then donates if configured,
     * whatever its action, and then runs its action: subject tagging appends to whatever the
     * modified-subject buffer already holds, forwarding uses that category's address, and the
     * quarantine actions send a challenge response first. An action code that matches no case
     * falls through to the final return false.
     */
    public boolean takeAction(FormattedEmail formattedMsg, EmailCheckResult theResult, String rawEmail, int deletionThreshold) {
        // messages flagged for deletion (type 3) are not handled here
        if (theResult.getMsgType() == RulesProfile.RESTORED) {
            return false;
        }

        // if this message's score is at or above the deletion threshold then complete the action (QUARANTINE)
        if (theResult.getFinalScore() >= deletionThreshold) {
            return true;
        }

        // message types: 1 = good, 0 = spam, 2 = possible spam
        if (theResult.getMsgType() == RulesProfile.GOOD) {
            if (SpamMarshallConfig.getInstance().isDonateGood()) {
                donateMessage(formattedMsg, theResult, rawEmail, SpamMarshallConfig.getInstance().getDonationEmail());
            }

            switch (getGoodAction()) {
                case MailAction.ACTION_CHANGE_SUBJECT:
                    // Example: a subject of "Hello" appends "[Good Message] Hello" to the buffer,
                    // and the message is not quarantined.
                    theResult.getModifiedSubject().append("[Good Message] " + formattedMsg.getSubject());
                    return false;

                case MailAction.ACTION_CHANGE_SUBJECT_FORWARD:
                    theResult.getModifiedSubject().append("[Good Message] " + formattedMsg.getSubject());

                    forwardEmail(theResult.getLocalFileName().toString(), rawEmail, getGoodForwardTo(), theResult.getReason().toString(), theResult.getMsgType());
                    return false;

                case MailAction.ACTION_QUARANTINE_FORWARD:
                    // The challenge response is queued before the forward. Both run, and the
                    // message is still reported for quarantine.
                    sendChallengeResponse(formattedMsg, theResult);
                    forwardEmail(theResult.getLocalFileName().toString(), rawEmail, getGoodForwardTo(), theResult.getReason().toString(), theResult.getMsgType());
                    return true;

                case MailAction.ACTION_QUARANTINE:
                    sendChallengeResponse(formattedMsg, theResult);
                    return true;

                case MailAction.ACTION_NOTHING:
                    return false;
            }
        } else if (theResult.getMsgType() == RulesProfile.SPAM) {
            if (SpamMarshallConfig.getInstance().isDonateSpam()) {
                donateMessage(formattedMsg, theResult, rawEmail, SpamMarshallConfig.getInstance().getDonationEmail());
            }

            switch (getSpamAction()) {
                case MailAction.ACTION_CHANGE_SUBJECT:
                    theResult.getModifiedSubject().append("[Spam] " + formattedMsg.getSubject());
                    return false;

                case MailAction.ACTION_CHANGE_SUBJECT_FORWARD:
                    theResult.getModifiedSubject().append("[Spam] " + formattedMsg.getSubject());

                    forwardEmail(theResult.getLocalFileName().toString(), rawEmail, getSpamForwardTo(), theResult.getReason().toString(), theResult.getMsgType());

                    return false;

                case MailAction.ACTION_QUARANTINE_FORWARD:
                    sendChallengeResponse(formattedMsg, theResult);
                    forwardEmail(theResult.getLocalFileName().toString(), rawEmail, getSpamForwardTo(), theResult.getReason().toString(), theResult.getMsgType());
                    return true;

                case MailAction.ACTION_QUARANTINE:
                    sendChallengeResponse(formattedMsg, theResult);
                    return true;

                case MailAction.ACTION_NOTHING:
                    return false;
            }
        } else if (theResult.getMsgType() == RulesProfile.POSSIBLE_SPAM) {
            if (SpamMarshallConfig.getInstance().isDonatePossibleSpam()) {
                donateMessage(formattedMsg, theResult, rawEmail, SpamMarshallConfig.getInstance().getDonationEmail());
            }

            switch (getPossibleAction()) {
                case MailAction.ACTION_CHANGE_SUBJECT:
                    theResult.getModifiedSubject().append("[PossibleSpam] " + formattedMsg.getSubject());
                    return false;

                case MailAction.ACTION_CHANGE_SUBJECT_FORWARD:
                    theResult.getModifiedSubject().append("[PossibleSpam] " + formattedMsg.getSubject());

                    forwardEmail(theResult.getLocalFileName().toString(), rawEmail, getPossibleForwardTo(), theResult.getReason().toString(), theResult.getMsgType());

                    return false;

                case MailAction.ACTION_QUARANTINE_FORWARD:
                    sendChallengeResponse(formattedMsg, theResult);
                    forwardEmail(theResult.getLocalFileName().toString(), rawEmail, getPossibleForwardTo(), theResult.getReason().toString(), theResult.getMsgType());
                    return true;

                case MailAction.ACTION_QUARANTINE:
                    sendChallengeResponse(formattedMsg, theResult);
                    return true;

                case MailAction.ACTION_NOTHING:
                    return false;
            }
        } else {
            LoggingFW.log(40000, this, "Invalid value for theResult.msgType was passed in MailAction.takeAction() method");
            return false;
        }

        // Reached when the category's action code matches none of the cases.
        return false;
    }
}
