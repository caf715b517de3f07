/*
 * Checks that SynametricsMail, fetching from a GreenMail POP3 server with a limit of one mail per
 * fetch, counts only mails whose ids are not in config/LimitBox.idx. It also checks that no fetch
 * leaves that file open. Three mails are sent and the id of the third is saved as already seen, so
 * three fetches must find 1, 1 and 0 new mails.
 */
package com.dorvivex.spammarshall.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.mail.pop3.POP3Folder;
import com.synametrics.commons.util.TGlob;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.Test;

public class SynametricsMailTest {

  /** Mail already checked that sits behind the fetch limit on the server must not come back as new. */
  @Test
  public void pop3LimitKeepsRecordingKnownIds() throws Exception {
    // GreenMail's test ports for POP3 and SMTP; the JavaMail session below reads them from the
    // system properties.
    System.setProperty("mail.pop3.port", "3110");
    System.setProperty("mail.smtp.port", "3025");
    new File("config/LimitBox.idx").delete();
    GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP_POP3);
    greenMail.start();
    try {
      greenMail.setUser("limit@localhost", "limit", "secret");
      for (int i = 1; i <= 3; i++) {
        GreenMailUtil.sendTextEmail("limit@localhost", "a@sender.example", "Mail " + i, "hi", ServerSetupTest.SMTP);
      }
      // the third message was checked before (its id is in the saved set), the first two are new
      Store store = Session.getInstance(System.getProperties()).getStore("pop3");
      store.connect("127.0.0.1", "limit", "secret");
      POP3Folder inbox = (POP3Folder) store.getFolder("INBOX");
      inbox.open(Folder.READ_ONLY);
      // The server's UID for the third message, which is the id written to the index file.
      String thirdId = inbox.getUID(inbox.getMessage(3));
      store.close();
      TGlob.saveToFile(new File("config/LimitBox.idx"), thirdId + TGlob.LINE_SEP);

      int[] counts = new int[3];
      for (int i = 0; i < 3; i++) {
        SynametricsMail smail = open();
        // With limit 1, the first and second fetches each take one of the two unseen mails; the
        // third finds only the known one and returns 0.
        counts[i] = smail.fetchNewEmails(1);
        smail.close();
      }
      assertEquals("1 1 0", counts[0] + " " + counts[1] + " " + counts[2]);
      // each fetch read the saved index file; none keeps it open
      String index = new File("config/LimitBox.idx").getCanonicalPath();
      // Linux lists each open descriptor of this process as a symbolic link under /proc/self/fd. A
      // descriptor that closes during the listing throws NoSuchFileException and is skipped.
      File[] fds = new File("/proc/self/fd").listFiles();
      for (int i = 0; i < fds.length; i++) {
        try {
          assertFalse(Files.readSymbolicLink(fds[i].toPath()).toString().equals(index));
        } catch (NoSuchFileException gone) {
        }
      }
    } finally {
      greenMail.stop();
      new File("config/LimitBox.idx").delete();
    }
  }

  private static SynametricsMail open() throws Exception {
    SynametricsMail smail = new SynametricsMail("pop3", "127.0.0.1", "limit", "secret", "localhost", "Limit",
        "limit@localhost", "", "LimitBox", false);
    smail.connect();
    return smail;
  }
}
