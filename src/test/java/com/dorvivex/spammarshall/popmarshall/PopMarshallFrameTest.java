package com.dorvivex.spammarshall.popmarshall;

import static org.junit.Assert.*;

import com.dorvivex.spammarshall.gui.table.EmailSummaryTable;
import com.dorvivex.spammarshall.rulesengine.ContentFilter;
import com.dorvivex.spammarshall.rulesengine.EmailCheckResult;
import com.dorvivex.spammarshall.rulesengine.FormattedEmail;
import com.dorvivex.spammarshall.rulesengine.REProfileManager;
import com.dorvivex.spammarshall.rulesengine.RulesProfile;
import com.dorvivex.spammarshall.rulesengine.SubjectFilter;
import com.dorvivex.spammarshall.util.IdHolderForIMAP;
import com.dorvivex.spammarshall.util.PopMarshallAdapter;
import com.dorvivex.spammarshall.util.SmtpQueue;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import javax.mail.internet.MimeMessage;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The desktop program's jobs as its frame joins them, against GreenMail on loopback. The licence
 * check stays in force: without a licence file every message is good; the spam steps call the
 * code that runs after the check.
 */
public class PopMarshallFrameTest {
  static final int RULES_ID = 4242;
  static GreenMail greenMail;
  static PopMarshallFrame frame;
  static Vector boxMessages = new Vector();

  @BeforeClass
  public static void setUp() throws Exception {
    System.setProperty("mail.pop3.port", "3110");
    System.setProperty("mail.imap.port", "3143");
    System.setProperty("mail.smtp.port", "3025");
    System.setProperty("mail.smtp.host", "127.0.0.1");
    String[] stale = {"config/Profile_" + RULES_ID + ".xml", "config/PopBox.idx", "config/All_IMAP_Ids.idx",
        "config/profileMappings.dat"};
    for (int i = 0; i < stale.length; i++) {
      new File(stale[i]).delete();
    }
    for (String dir : new String[] {"SpamEmails", SmtpQueue.queueDirName}) {
      File[] old = new File(dir).listFiles();
      for (int i = 0; old != null && i < old.length; i++) {
        old[i].delete();
      }
    }
    greenMail = new GreenMail(ServerSetupTest.SMTP_POP3_IMAP);
    greenMail.start();
    frame = PopMarshallFrame.getInstance();
    // what readConfig sets from the shipped config/PopMarshallConfig.xml
    frame.setRulesProfileId(RULES_ID);
    frame.setEmailViewer("");
    frame.setProxyHost("");
    frame.setProxyUser("");
    frame.setProxyPwd("");
    // the queue's first pass runs at once; let it pass before anything is queued
    SmtpQueue.getInstance();
    Thread.sleep(1000);
    Thread closer = new Thread() {
      public void run() {
        while (true) {
          for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()
                && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
              final JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
              boxMessages.add(pane.getMessage());
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  pane.setValue(JOptionPane.OK_OPTION);
                }
              });
            }
          }
          try {
            Thread.sleep(200);
          } catch (InterruptedException e) {
            return;
          }
        }
      }
    };
    closer.setDaemon(true);
    closer.start();
  }

  @AfterClass
  public static void tearDown() {
    greenMail.stop();
    // leave the runnable folder's config as the build laid it out
    File[] written = new File("config").listFiles();
    for (int i = 0; i < written.length; i++) {
      String name = written[i].getName();
      if (name.startsWith("PMP_") || name.endsWith(".idx") || name.equals("PopMarshallConfig.xml")
          || name.equals("Profile_" + RULES_ID + ".xml") || name.equals("profileMappings.dat")) {
        written[i].delete();
      }
    }
  }

  @Test
  public void checkNowListsNewPop3AndImapMailOnceAndDeletesNothingWithoutLicence() throws Exception {
    GreenMailUser popUser = greenMail.setUser("pop@localhost", "pop", "secret");
    GreenMailUser imapUser = greenMail.setUser("imap@localhost", "imap", "secret");
    GreenMailUtil.sendTextEmail("pop@localhost", "a@sender.example", "Free money", "hi", ServerSetupTest.SMTP);
    GreenMailUtil.sendTextEmail("imap@localhost", "b@sender.example", "You have won", "hi", ServerSetupTest.SMTP);
    frame.getPopProfiles().clear();
    frame.getPopProfiles().add(profile("PopBox", "pop3", "pop"));
    frame.getPopProfiles().add(profile("ImapBox", "imap", "imap"));
    JMenuItem checkNow = frame.getJMenuBar().getMenu(0).getItem(2);
    assertEquals("Check Now", checkNow.getText());

    checkNowAndWait(checkNow, 2);
    EmailSummaryTable good = (EmailSummaryTable) field(frame, "goodTable");
    assertEquals(2, good.getRowCount());
    assertEquals(0, ((EmailSummaryTable) field(frame, "junkTable")).getRowCount());
    assertEquals(1, greenMail.getManagers().getImapHostManager().getInbox(popUser).getMessageCount());
    assertEquals(1, greenMail.getManagers().getImapHostManager().getInbox(imapUser).getMessageCount());

    // a restart forgets what is only held in memory
    Field holder = IdHolderForIMAP.class.getDeclaredField("instance");
    holder.setAccessible(true);
    holder.set(null, null);
    String log = checkNowAndWait(checkNow, 4);
    assertEquals(2, good.getRowCount());
    assertEquals(2, log.split("Total emails were 0 ").length - 1);

    // automatic checking: on runs a pass at once and turns Check Now off, off turns it on again
    AbstractButton auto = null;
    for (Component c : ((Container) frame.getContentPane().getComponent(0)).getComponents()) {
      if ("Enable/Disable Auto check".equals(((AbstractButton) c).getToolTipText())) {
        auto = (AbstractButton) c;
      }
    }
    later(auto);
    later(auto);
    waitForLog(6);
    assertFalse(checkNow.isEnabled());
    later(auto);
    flushEdt();
    assertTrue(checkNow.isEnabled());
  }

  @Test
  public void aboutBoxShowsAndOkClosesIt() {
    later(frame.getJMenuBar().getMenu(3).getItem(0));
    final Window about = waitFor(PopMarshallFrame_AboutBox.class);
    onEdt(new Runnable() {
      public void run() {
        button(about, "Ok").doClick();
      }
    });
    assertFalse(about.isShowing());
  }

  @Test
  public void spamIsQuarantinedListedViewedRestoredAndPurged() throws Exception {
    GreenMailUser junkUser = greenMail.setUser("junk@localhost", "junk", "secret");
    frame.getPopProfiles().add(profile("JunkBox", "pop3", "junk"));
    String raw = "From: Lucky Draw <winner@lottery.example>\r\nTo: junk@localhost\r\n"
        + "Subject: Free money - you have won\r\nMessage-ID: <spam1@lottery.example>\r\n\r\nClaim your prize.\r\n";

    // behind the licence check: the content stages, the junk file, the mail action
    RulesProfile rules = REProfileManager.getInstance().getProfile(RULES_ID);
    EmailCheckResult result = new EmailCheckResult();
    FormattedEmail formatted = new FormattedEmail(raw, "");
    int score = rules.validateContent(formatted, result.getReason(), result, true) * rules.getContentWeight() / 100;
    assertTrue("score " + score, score >= rules.getScoreThreshold());
    call(rules, "saveJunkEmail", raw, result.getReason().toString(), score, result.getLocalFileName());
    result.setFinalScore(score);
    result.setMsgType(RulesProfile.SPAM);
    assertTrue(rules.getMailAction().takeAction(formatted, result, raw, rules.getDeletionThreshold()));
    String fileName = result.getLocalFileName().toString();
    File eml = new File(RulesProfile.DELETED_FOLDER, fileName);
    assertTrue(eml.exists());
    Properties mappings = new Properties();
    mappings.put(fileName, "JunkBox");
    mappings.store(new FileOutputStream("config/profileMappings.dat"), null);

    // the junk list, as loaded at start
    call(frame, "loadJunkEmails");
    EmailSummaryTable junk = (EmailSummaryTable) field(frame, "junkTable");
    final int row = rowOf(junk, fileName);
    assertTrue(junk.getValueAt(row, 5).toString().indexOf("Total score = " + score) >= 0);
    assertTrue(junk.getValueAt(row, 5).toString().indexOf("free money") >= 0);
    assertEquals("JunkBox", junk.getValueAt(row, 0));
    select(junk, row);

    // view in the external viewer
    File viewed = new File("viewed.eml");
    viewed.delete();
    frame.setEmailViewer("cp $FILENAME viewed.eml");
    call(frame, "viewMessage");
    for (int i = 0; i < 50 && !viewed.exists(); i++) {
      Thread.sleep(100);
    }
    Thread.sleep(200);
    assertEquals(raw, new String(Files.readAllBytes(viewed.toPath())));
    viewed.delete();

    // restore: queued, then sent through SMTP to the profile's address
    call(frame, "restoreMessage");
    call(SmtpQueue.getInstance(), "processQueue");
    for (int i = 0; i < 50 && greenMail.getManagers().getImapHostManager().getInbox(junkUser).getMessageCount() == 0; i++) {
      Thread.sleep(100);
    }
    assertEquals(1, greenMail.getManagers().getImapHostManager().getInbox(junkUser).getMessageCount());
    MimeMessage restored = null;
    for (MimeMessage m : greenMail.getReceivedMessages()) {
      if ("junk@localhost".equals(m.getHeader("To", ","))) {
        restored = m;
      }
    }
    assertEquals("Free money - you have won", restored.getSubject());

    // purge the selected one, then all
    select(junk, rowOf(junk, fileName));
    call(frame, "purgeSelected");
    flushEdt();
    assertFalse(eml.exists());
    assertEquals(-1, rowOf(junk, fileName));
    call(frame, "purgeAllSpam");
    for (String left : new File(RulesProfile.DELETED_FOLDER).list()) {
      assertFalse(left, left.endsWith(".eml") || left.endsWith(".rsn"));
    }
  }

  @Test
  public void profileAndFilterAddedThroughTheirDialogsAreSavedAndLoadAgain() throws Exception {
    final PopProfileManager manager = new PopProfileManager(frame, "Profile Manager", true);
    new Thread() {
      public void run() {
        waitFor(manager);
        later(button(manager, "New"));
        final ProfileEditor editor = (ProfileEditor) waitFor(ProfileEditor.class);
        onEdt(new Runnable() {
          public void run() {
            editor.txtProfileName.setText("Saved Box");
            editor.txtEmail.setText("saved@localhost");
            editor.txtUid.setText("saved");
            editor.txtPwd.setText("pw");
            editor.txtHost.setText("127.0.0.1");
            editor.cmbProtocol.setSelectedItem("imap");
            editor.btnOk.doClick();
          }
        });
        later(button(manager, "Close"));
      }
    }.start();
    manager.doModal(frame.getPopProfiles());
    frame.getPopProfiles().clear();
    assertTrue(new PopMarshallAdapter().readProfile(frame));
    PopProfile loaded = (PopProfile) frame.getPopProfiles().lastElement();
    assertEquals("Saved Box", loaded.getProfileName());
    assertEquals("imap", loaded.getProtocol());
    assertEquals("saved@localhost", loaded.getEmail());
    frame.getPopProfiles().remove(loaded);

    final PopFilterDialog filters = new PopFilterDialog(frame, "Filter Editor", true, RULES_ID);
    new Thread() {
      public void run() {
        waitFor(filters);
        onEdt(new Runnable() {
          public void run() {
            filters.jTabbedPane1.setSelectedComponent(filters.pnlSubject);
          }
        });
        later(filters.btnAdd);
        final FilterEditorDialog editor = (FilterEditorDialog) waitFor(FilterEditorDialog.class);
        onEdt(new Runnable() {
          public void run() {
            editor.txtValue.setText("Quarterly report");
            editor.txtWeight.setText("-40");
            editor.cmbOperator.setSelectedItem("Equals");
            editor.btnOk.doClick();
          }
        });
        later(filters.btnClose);
      }
    }.start();
    filters.show();
    Vector subjects = new RulesProfile(RULES_ID).getSubjectFilters();
    SubjectFilter added = null;
    for (int i = 0; i < subjects.size(); i++) {
      if (((SubjectFilter) subjects.get(i)).getValue().equals("Quarterly report")) {
        added = (SubjectFilter) subjects.get(i);
      }
    }
    assertNotNull(added);
    assertEquals(ContentFilter.OPP_EQUALS, added.getOperator());
    assertEquals(-40, added.getWeight());
  }

  static PopProfile profile(String name, String protocol, String uid) {
    PopProfile p = new PopProfile();
    p.setProfileName(name);
    p.setProtocol(protocol);
    p.setHost("127.0.0.1");
    p.setUid(uid);
    p.setPwd("secret");
    p.setEmail(uid + "@localhost");
    p.setFullName(name);
    return p;
  }

  /** Clicks File > Check Now and waits until the log tells of the given number of checked boxes. */
  static String checkNowAndWait(final JMenuItem checkNow, int boxes) throws Exception {
    onEdt(new Runnable() {
      public void run() {
        checkNow.doClick();
      }
    });
    return waitForLog(boxes);
  }

  static String waitForLog(int boxes) throws Exception {
    JTextArea log = (JTextArea) field(frame, "logArea");
    for (int i = 0; i < 300 && log.getText().split("Total emails were").length - 1 < boxes; i++) {
      Thread.sleep(100);
    }
    Thread.sleep(500);
    flushEdt();
    assertEquals(boxes, log.getText().split("Total emails were").length - 1);
    return log.getText();
  }

  static int rowOf(EmailSummaryTable table, String fileName) throws Exception {
    flushEdt();
    for (int i = 0; i < table.getRowCount(); i++) {
      if (fileName.equals(((EmailMessageHolder) table.getValueAt(i, 6)).getFileName())) {
        return i;
      }
    }
    return -1;
  }

  static void select(final EmailSummaryTable table, final int row) {
    onEdt(new Runnable() {
      public void run() {
        table.setRowSelectionInterval(row, row);
      }
    });
  }

  static Object field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  static Object call(Object o, String name, Object... args) throws Exception {
    for (Method m : o.getClass().getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
        m.setAccessible(true);
        return m.invoke(o, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  static void flushEdt() {
    onEdt(new Runnable() {
      public void run() {
      }
    });
  }

  static void onEdt(Runnable r) {
    try {
      SwingUtilities.invokeAndWait(r);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** Clicks a button that opens or closes a modal dialog, without waiting for it. */
  static void later(final AbstractButton b) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        b.doClick();
      }
    });
  }

  static Window waitFor(Object windowOrClass) {
    for (int i = 0; i < 200; i++) {
      for (Window w : Window.getWindows()) {
        if (w.isShowing() && (w == windowOrClass || w.getClass() == windowOrClass)) {
          return w;
        }
      }
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
      }
    }
    throw new AssertionError("not shown: " + windowOrClass);
  }

  static AbstractButton button(Container c, String text) {
    for (Component child : c.getComponents()) {
      if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
        return (AbstractButton) child;
      }
      if (child instanceof Container && button((Container) child, text) != null) {
        return button((Container) child, text);
      }
    }
    return null;
  }
}
