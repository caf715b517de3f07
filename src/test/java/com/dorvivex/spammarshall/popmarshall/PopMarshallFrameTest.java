/*
 * Drives the desktop mail-filtering frame end to end against an in-process GreenMail server on
 * loopback test ports. It clicks menus, toolbar buttons and dialogs on the Swing event thread and
 * reads the frame's private tables, labels and log through reflection. One-time setup deletes
 * leftover config, spam and queue files, starts GreenMail, points the frame singleton at it and
 * starts a daemon thread that answers option-pane boxes, so modal prompts do not block a test for
 * good. All tests share that one frame, its profile vector, its good table and its log area, so
 * several tests clear or restore that state at their end or in finally blocks. The helpers at the
 * bottom wait for windows, click buttons with or without waiting, and turn System.exit into a
 * recorded exception.
 */
package com.dorvivex.spammarshall.popmarshall;

import static org.junit.Assert.*;

import com.dorvivex.spammarshall.gui.GenericEditDialog;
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
import com.dorvivex.spammarshall.util.SpamMarshallConfig;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Properties;
import java.util.Vector;

import javax.mail.internet.MimeMessage;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.VendorWebStandIn;

/**
 * The desktop program's jobs as its frame joins them, against GreenMail on loopback. The licence
 * check stays in force: without a licence file every message is good; the spam steps call the
 * code that runs after the check.
 */
public class PopMarshallFrameTest {
  /**
   * Rules profile id the frame is pointed at; its file config/Profile_4242.xml is deleted in setUp
   * and again in tearDown, so each run starts without it.
   */
  static final int RULES_ID = 4242;
  static GreenMail greenMail;
  static PopMarshallFrame frame;
  /**
   * Message of every box the closer thread answered, in answer order; tests poll it for a prompt's
   * text. It is never cleared, so it grows over the whole class.
   */
  static Vector boxMessages = new Vector();

  @BeforeClass
  public static void setUp() throws Exception {
    // GreenMail's ServerSetupTest puts each protocol 3000 above its usual port: POP3 3110, IMAP
    // 3143, SMTP 3025, so the program's mail code reaches the in-process server.
    System.setProperty("mail.pop3.port", "3110");
    System.setProperty("mail.imap.port", "3143");
    System.setProperty("mail.smtp.port", "3025");
    System.setProperty("mail.smtp.host", "127.0.0.1");
    // Files a former run may have left: the rules profile, two .idx files and the map from junk
    // file name to profile name that the junk list reads. Left in place, they would change which
    // mail counts as new or which profile a junk row shows.
    String[] stale = {"config/Profile_" + RULES_ID + ".xml", "config/PopBox.idx", "config/All_IMAP_Ids.idx",
        "config/profileMappings.dat"};
    for (int i = 0; i < stale.length; i++) {
      new File(stale[i]).delete();
    }
    // listFiles gives null for a missing folder, which the old != null test in the loop covers.
    for (String dir : new String[] {"SpamEmails", SmtpQueue.queueDirName}) {
      File[] old = new File(dir).listFiles();
      for (int i = 0; old != null && i < old.length; i++) {
        old[i].delete();
      }
    }
    // One server for the whole class; each test adds its own users with setUser.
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
    // Every 200 ms the closer hands the boxes it saw last round to answerBoxes, so a box is
    // answered only once it has been up for at least one round. Being a daemon, it does not keep
    // the JVM alive after the last test.
    Thread closer = new Thread() {
      public void run() {
        Vector shownBefore = new Vector();
        while (true) {
          shownBefore = answerBoxes(shownBefore);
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
    // Stopping the server ends every connection the frame may still hold.
    greenMail.stop();
    // leave the runnable folder's config as the build laid it out
    File[] written = new File("config").listFiles();
    for (int i = 0; i < written.length; i++) {
      String name = written[i].getName();
      // Removes what the frame and rules code write into config: PMP_ files, all .idx files, the
      // frame config, the rules profile and the mapping file. SpamMarshallConfig.xml stays; the
      // wizard test restores that one from its saved bytes.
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
    // Check Now is the third item of the first menu; the text check fails fast if the menu order
    // shifts.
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
    // After the reset the second pass brings the log to 4 total lines, and the good table still
    // has 2 rows, so neither message was listed again.
    String log = checkNowAndWait(checkNow, 4);
    assertEquals(2, good.getRowCount());
    // split returns one piece more than the number of matches; e.g. "a Total emails were 0 b Total
    // emails were 0 c" gives 3 pieces, so 2. The first pass found one message per box, so only the
    // two lines of the second pass read "0 ".
    assertEquals(2, log.split("Total emails were 0 ").length - 1);

    // automatic checking: on runs a pass at once and turns Check Now off, off turns it on again
    AbstractButton auto = null;
    // The toolbar is the content pane's first component; its buttons are told apart by tooltip.
    for (Component c : ((Container) frame.getContentPane().getComponent(0)).getComponents()) {
      if ("Enable/Disable Auto check".equals(((AbstractButton) c).getToolTipText())) {
        auto = (AbstractButton) c;
      }
    }
    // Both clicks go through invokeLater and so run in order on the event thread. After them the
    // log has to reach 6 totals, one more pass over both boxes, and Check Now is off.
    later(auto);
    later(auto);
    waitForLog(6);
    assertFalse(checkNow.isEnabled());
    later(auto);
    // flushEdt lets the third click run before the enabled state is read.
    flushEdt();
    assertTrue(checkNow.isEnabled());
  }

  @Test
  public void aboutBoxShowsAndOkClosesIt() {
    // Help is the fourth menu. The click is queued with later because invokeAndWait would not
    // return until the modal about box closes.
    later(frame.getJMenuBar().getMenu(3).getItem(0));
    final Window about = waitFor(PopMarshallFrame_AboutBox.class);
    onEdt(new Runnable() {
      public void run() {
        // onEdt returns only after Ok's handler ran, so the isShowing check sees the box already
        // hidden.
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
    // Content score times the content weight in percent, with integer division; e.g. a content
    // score of 150 and a weight of 80 give 150 * 80 / 100 = 120. The result has to reach the
    // profile's threshold for the mail to count as spam.
    int score = rules.validateContent(formatted, result.getReason(), result, true) * rules.getContentWeight() / 100;
    assertTrue("score " + score, score >= rules.getScoreThreshold());
    // saveJunkEmail gets the raw text, the reasons, the score and the name buffer; the .eml it
    // leaves in DELETED_FOLDER is checked below under the name the buffer holds.
    call(rules, "saveJunkEmail", raw, result.getReason().toString(), score, result.getLocalFileName());
    result.setFinalScore(score);
    result.setMsgType(RulesProfile.SPAM);
    assertTrue(rules.getMailAction().takeAction(formatted, result, raw, rules.getDeletionThreshold()));
    String fileName = result.getLocalFileName().toString();
    File eml = new File(RulesProfile.DELETED_FOLDER, fileName);
    assertTrue(eml.exists());
    // Maps the junk file to the JunkBox profile, whose address junk@localhost is where restore
    // sends the mail.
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
    // Selection fills the junk detail view; flushEdt lets the selection listeners run before the
    // label and pane are read.
    select(junk, row);
    flushEdt();
    assertEquals("Free money - you have won", ((JLabel) field(frame, "junkSubjectValue")).getText());
    assertTrue(((JEditorPane) field(frame, "junkBodyPane")).getText().indexOf("Claim your prize.") >= 0);

    // view in the external viewer
    File viewed = new File("viewed.eml");
    viewed.delete();
    // $FILENAME stands for the junk file in the viewer command; since the command runs outside the
    // JVM, the file is polled for up to 5 s and then given 200 ms more for cp to finish writing.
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
    // GreenMail keeps every message it received; the one addressed To junk@localhost is the
    // restored copy.
    for (MimeMessage m : greenMail.getReceivedMessages()) {
      if ("junk@localhost".equals(m.getHeader("To", ","))) {
        restored = m;
      }
    }
    assertEquals("Free money - you have won", restored.getSubject());

    // purge the selected one, then all
    select(junk, rowOf(junk, fileName));
    // The row index is looked up again because the table can have changed since the first lookup.
    call(frame, "purgeSelected");
    flushEdt();
    assertFalse(eml.exists());
    assertEquals(-1, rowOf(junk, fileName));
    // After purgeAllSpam no .eml message file and no .rsn reason file is left in the junk folder.
    call(frame, "purgeAllSpam");
    for (String left : new File(RulesProfile.DELETED_FOLDER).list()) {
      assertFalse(left, left.endsWith(".eml") || left.endsWith(".rsn"));
    }
  }

  @Test
  public void junkOfNoKnownProfileIsRestoredToTheTypedAddress() throws Exception {
    GreenMailUser typed = greenMail.setUser("typed@localhost", "typed", "secret");
    String raw = "From: shop@promo.example\r\nTo: old@elsewhere.example\r\nSubject: Your order\r\n\r\nShipped.\r\n";
    File eml = new File(RulesProfile.DELETED_FOLDER, "unmapped1.eml");
    File rsn = new File(RulesProfile.DELETED_FOLDER, "unmapped1.rsn");
    Files.write(eml.toPath(), raw.getBytes());
    Files.write(rsn.toPath(), "Subject contains order".getBytes());
    call(frame, "loadJunkEmails");
    EmailSummaryTable junk = (EmailSummaryTable) field(frame, "junkTable");
    int row = rowOf(junk, "unmapped1.eml");
    assertEquals("Unknown", junk.getValueAt(row, 0));
    select(junk, row);
    call(frame, "restoreMessage");
    // restoreMessage runs on the test thread, so its prompt holds that call until the closer
    // thread answers; by then the prompt's text is already recorded.
    assertTrue(boxMessages.contains("Please enter your email address"));
    call(SmtpQueue.getInstance(), "processQueue");
    for (int i = 0; i < 50 && greenMail.getManagers().getImapHostManager().getInbox(typed).getMessageCount() == 0; i++) {
      Thread.sleep(100);
    }
    assertEquals(1, greenMail.getManagers().getImapHostManager().getInbox(typed).getMessageCount());
    eml.delete();
    rsn.delete();
  }

  @Test
  public void profileAndFilterAddedThroughTheirDialogsAreSavedAndLoadAgain() throws Exception {
    // doModal blocks the test thread until Close, so a second thread drives the dialog: New, fill
    // the editor, Ok, Close.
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
    // Afterwards the in-memory list is cleared and read back through
    // PopMarshallAdapter.readProfile, so the assertions see only what was written to disk.
    manager.doModal(frame.getPopProfiles());
    frame.getPopProfiles().clear();
    assertTrue(new PopMarshallAdapter().readProfile(frame));
    // The new profile is the last one read back; it is then dropped from memory only.
    PopProfile loaded = (PopProfile) frame.getPopProfiles().lastElement();
    assertEquals("Saved Box", loaded.getProfileName());
    assertEquals("imap", loaded.getProtocol());
    assertEquals("saved@localhost", loaded.getEmail());
    frame.getPopProfiles().remove(loaded);

    // The subject tab is selected first so that Add opens the subject filter editor.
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
            // "Equals" in the editor's list is saved as OPP_EQUALS, and a negative weight such as
            // -40 is kept as given.
            editor.cmbOperator.setSelectedItem("Equals");
            editor.btnOk.doClick();
          }
        });
        later(filters.btnClose);
      }
    }.start();
    filters.show();
    // A new RulesProfile for the id is read from its saved file, not taken from the dialog's copy
    // in memory.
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

  @Test
  public void profileEditedAndProfileDeletedInTheManagerAreSaved() throws Exception {
    frame.getPopProfiles().clear();
    frame.getPopProfiles().add(profile("EditBox", "pop3", "edit"));
    frame.getPopProfiles().add(profile("GoneBox", "imap", "gone"));
    final PopProfileManager manager = new PopProfileManager(frame, "Profile Manager", true);
    new Thread() {
      public void run() {
        waitFor(manager);
        later(button(manager, "Edit"));
        final ProfileEditor editor = (ProfileEditor) waitFor(ProfileEditor.class);
        onEdt(new Runnable() {
          public void run() {
            editor.txtEmail.setText("edited@localhost");
            editor.btnOk.doClick();
          }
        });
        onEdt(new Runnable() {
          public void run() {
            try {
              ((JList) field(manager, "profileList")).setSelectedIndex(1);
            } catch (Exception e) {
              throw new RuntimeException(e);
            }
            button(manager, "Delete").doClick();
          }
        });
        later(button(manager, "Close"));
      }
    }.start();
    manager.doModal(frame.getPopProfiles());
    frame.getPopProfiles().clear();
    assertTrue(new PopMarshallAdapter().readProfile(frame));
    assertEquals(1, frame.getPopProfiles().size());
    assertEquals("EditBox edited@localhost", ((PopProfile) frame.getPopProfiles().get(0)).getProfileName() + " "
        + ((PopProfile) frame.getPopProfiles().get(0)).getEmail());
    frame.getPopProfiles().clear();
  }

  @Test
  public void headerFilterAddedAndEditedAndSubjectFilterRemovedAreSaved() throws Exception {
    final int id = RULES_ID + 2;
    new File("config/Profile_" + id + ".xml").delete();
    final PopFilterDialog filters = new PopFilterDialog(frame, "Filter Editor", true, id);
    new Thread() {
      public void run() {
        waitFor(filters);
        onEdt(new Runnable() {
          public void run() {
            filters.jTabbedPane1.setSelectedComponent(filters.pnlHeader);
          }
        });
        later(filters.btnAdd);
        editHeaderFilter("promo@bulk.example", "70");
        onEdt(new Runnable() {
          public void run() {
            // Row 0 is the header filter just added; Properties opens it again and the weight goes
            // from 70 to 90, and one header filter is saved, so the edit replaced it.
            filters.pnlHeaderHolder.getGrid().setRowSelectionInterval(0, 0);
          }
        });
        later(filters.btnProperties);
        editHeaderFilter("promo@bulk.example", "90");
        onEdt(new Runnable() {
          public void run() {
            filters.jTabbedPane1.setSelectedComponent(filters.pnlSubject);
            filters.pnlSubjectHolder.getGrid().setRowSelectionInterval(0, 0);
            filters.btnRemove.doClick();
          }
        });
        later(filters.btnClose);
      }
    }.start();
    filters.show();
    RulesProfile saved = new RulesProfile(id);
    assertEquals(1, saved.getHeaderFilters().size());
    ContentFilter header = (ContentFilter) saved.getHeaderFilters().get(0);
    assertEquals("promo@bulk.example 90", header.getValue() + " " + header.getWeight());
    assertEquals(2, saved.getSubjectFilters().size());
    for (int i = 0; i < 2; i++) {
      assertFalse("free money".equals(((ContentFilter) saved.getSubjectFilters().get(i)).getValue()));
    }
    new File("config/Profile_" + id + ".xml").delete();
  }

  @Test
  public void editorsOpenedAgainGiveFalseOnCancelCloseOrABadNumber() throws Exception {
    // the filter editor: Ok, then Cancel, then Ok on a weight that is no number
    final FilterEditorDialog filterEd = new FilterEditorDialog(frame, "Filter Editor", true);
    SubjectFilter filter = new SubjectFilter();
    filter.setValue("old");
    whenShown(filterEd, new Runnable() {
      public void run() {
        filterEd.txtWeight.setText("20");
        filterEd.btnOk.doClick();
      }
    });
    assertTrue(filterEd.doModal(filter, RULES_ID, false));
    whenShown(filterEd, new Runnable() {
      public void run() {
        filterEd.txtValue.setText("cancelled");
        filterEd.btnCancel.doClick();
      }
    });
    assertFalse(filterEd.doModal(filter, RULES_ID, false));
    whenShown(filterEd, new Runnable() {
      public void run() {
        filterEd.txtValue.setText("typo");
        // "2O" ends in the letter O, so the weight is not a number and Ok gives false.
        filterEd.txtWeight.setText("2O");
        filterEd.btnOk.doClick();
      }
    });
    assertFalse(filterEd.doModal(filter, RULES_ID, false));
    // Only the first, accepted run changed the filter: value "old", weight 20.
    assertEquals("old 20", filter.getValue() + " " + filter.getWeight());
    filterEd.dispose();

    // the profile editor: Ok, then the window's close button
    final ProfileEditor profileEd = new ProfileEditor(frame, "POP3/IMAP Profile Editor", true);
    PopProfile box = profile("Box", "pop3", "box");
    whenShown(profileEd, new Runnable() {
      public void run() {
        profileEd.btnOk.doClick();
      }
    });
    assertTrue(profileEd.doModal(box));
    whenShown(profileEd, new Runnable() {
      public void run() {
        profileEd.txtHost.setText("closed.example");
        // A WINDOW_CLOSING event acts like the title bar's close button.
        profileEd.dispatchEvent(new WindowEvent(profileEd, WindowEvent.WINDOW_CLOSING));
      }
    });
    assertFalse(profileEd.doModal(box));
    assertEquals("127.0.0.1", box.getHost());
    profileEd.dispose();

    // Options: Ok, then Cancel, then Ok on an empty interval
    final PopMarshallConfigDialog options = new PopMarshallConfigDialog(frame, "Pop Marshall Configuration", true);
    // Ok writes into the shared config singleton and the frame, so the host and interval are kept
    // here and put back in finally.
    SpamMarshallConfig cfg = SpamMarshallConfig.getInstance();
    String host = cfg.getSmtpHost();
    int interval = frame.getCheckingInterval();
    try {
      whenShown(options, new Runnable() {
        public void run() {
          options.btnOk.doClick();
        }
      });
      assertTrue(options.doModal(frame));
      whenShown(options, new Runnable() {
        public void run() {
          options.txtSmtpHost.setText("cancelled.example");
          options.btnCancel.doClick();
        }
      });
      assertFalse(options.doModal(frame));
      assertFalse("cancelled.example".equals(cfg.getSmtpHost()));
      whenShown(options, new Runnable() {
        public void run() {
          options.txtSmtpHost.setText("empty.example");
          // With an empty interval Ok gives false, and neither the host nor the interval change.
          options.txtFetchInterval.setText("");
          options.btnOk.doClick();
        }
      });
      assertFalse(options.doModal(frame));
      assertFalse("empty.example".equals(cfg.getSmtpHost()));
      assertEquals(interval, frame.getCheckingInterval());
    } finally {
      cfg.setSmtpHost(host);
      frame.setCheckingInterval(interval);
      options.dispose();
    }
  }

  @Test
  public void goodMessageShowsItsDetailsWhenSelected() throws Exception {
    // behind the licence check: the good file that isSpam writes and the row checkProfile adds
    String raw = "From: Ann <ann@friend.example>\r\nTo: me@localhost\r\nSubject: Lunch\r\n\r\nSee you at noon.\r\n";
    StringBuffer fileName = new StringBuffer();
    // saveGoodEmail writes an .eml and an .rsn into GOOD_FOLDER and puts the .eml's name into the
    // buffer; -1000 is the score passed in.
    call(REProfileManager.getInstance().getProfile(RULES_ID), "saveGoodEmail", raw, "Sender is a buddy", -1000, fileName);
    EmailMessageHolder holder = new EmailMessageHolder();
    holder.setSubject("Lunch");
    holder.setDateSent("");
    holder.setMsgType(RulesProfile.GOOD);
    holder.setFileName(fileName.toString());
    final EmailSummaryTable good = (EmailSummaryTable) field(frame, "goodTable");
    call(frame, "addEmailRow", holder, "Sender is a buddy", good);
    select(good, rowOf(good, fileName.toString()));
    flushEdt();
    assertEquals("Lunch", ((JLabel) field(frame, "goodSubjectValue")).getText());
    assertEquals("See you at noon.", ((JEditorPane) field(frame, "goodBodyPane")).getText().trim());
    assertEquals("Sender is a buddy", ((JTextArea) field(frame, "goodReasonArea")).getText());
    // The good table is shared with the check-now test, which counts its rows, so the row is
    // cleared here.
    onEdt(new Runnable() {
      public void run() {
        good.clear();
      }
    });
    new File(RulesProfile.GOOD_FOLDER, fileName.toString()).delete();
    new File(RulesProfile.GOOD_FOLDER, fileName.toString().replace(".eml", ".rsn")).delete();
  }

  @Test
  public void junkSourceIsShownAndSavedToAFile() throws Exception {
    String raw = "From: pills@spam.example\r\nTo: me@localhost\r\nSubject: Cheap pills\r\n\r\nBuy now.\r\n";
    File eml = new File(RulesProfile.DELETED_FOLDER, "source1.eml");
    File rsn = new File(RulesProfile.DELETED_FOLDER, "source1.rsn");
    Files.write(eml.toPath(), raw.getBytes());
    Files.write(rsn.toPath(), "Subject contains pills".getBytes());
    call(frame, "loadJunkEmails");
    EmailSummaryTable junk = (EmailSummaryTable) field(frame, "junkTable");
    select(junk, rowOf(junk, "source1.eml"));
    later((AbstractButton) field(frame, "mnuItemViewCode"));
    Window source = waitFor(GenericEditDialog.class);
    assertEquals(raw, ((JTextArea) field(source, "txtMain")).getText());

    final File saved = new File("source-saved.eml").getAbsoluteFile();
    saved.delete();
    later((AbstractButton) field(source, "ppmSaveToFile"));
    // The chooser's dialog is found by its first content pane component, polling up to 5 s.
    JFileChooser chooser = null;
    for (int i = 0; i < 100 && chooser == null; i++) {
      Thread.sleep(50);
      for (Window w : Window.getWindows()) {
        if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
          chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
        }
      }
    }
    final JFileChooser fc = chooser;
    onEdt(new Runnable() {
      public void run() {
        fc.setSelectedFile(saved);
        fc.approveSelection();
      }
    });
    // The success box is answered by the closer thread; its text in boxMessages shows the file was
    // written.
    for (int i = 0; i < 50 && !boxMessages.contains("File successfully saved"); i++) {
      Thread.sleep(100);
    }
    assertEquals(raw, new String(Files.readAllBytes(saved.toPath())));
    later(button(source, "Close"));
    flushEdt();
    assertFalse(source.isShowing());
    saved.delete();
    eml.delete();
    rsn.delete();
  }

  @Test
  public void checkPassIsToldInTheLogTab() throws Exception {
    greenMail.setUser("log@localhost", "log", "secret");
    call(frame, "checkProfile", profile("LogBox", "pop3", "log"));
    later(frame.getJMenuBar().getMenu(1).getItem(2));
    flushEdt();
    assertSame(field(frame, "logPanel"), ((JTabbedPane) field(frame, "mainTabs")).getSelectedComponent());
    JTextArea log = (JTextArea) field(frame, "logArea");
    assertTrue(log.getText().indexOf("Checking for new emails for profile: LogBox") >= 0);
    log.setText(""); // the check-now test counts the passes in the log
  }

  @Test
  public void refusedLoginIsLoggedWithTheReasonAndTheNextProfileIsStillChecked() throws Exception {
    greenMail.setUser("refused@localhost", "refused", "secret");
    greenMail.setUser("next@localhost", "next", "secret");
    PopProfile refused = profile("Refused", "pop3", "refused");
    refused.setPwd("wrong");
    // The shared profile list is copied and put back in finally.
    Vector kept = new Vector(frame.getPopProfiles());
    frame.getPopProfiles().clear();
    frame.getPopProfiles().add(refused);
    frame.getPopProfiles().add(profile("Next", "pop3", "next"));
    JTextArea log = (JTextArea) field(frame, "logArea");
    log.setText("");
    try {
      String text = checkNowAndWait(frame.getJMenuBar().getMenu(0).getItem(2), 1);
      int at = text.indexOf("Could not connect to email server: ");
      assertTrue(text, at >= 0 && at < text.indexOf("Checking for new emails for profile: Next"));
      // GreenMail's reason for the refused POP3 log-in
      assertTrue(text, text.startsWith("Could not connect to email server: Authentication failed", at));
    } finally {
      log.setText(""); // the check-now test counts the passes in the log
      frame.getPopProfiles().clear();
      frame.getPopProfiles().addAll(kept);
    }
  }

  @Test
  public void setupWizardFromToolsSavesSmtpIntervalAndArchiveDays() throws Exception {
    // The file's bytes and the values it holds are kept so the finally block can put both back
    // after the wizard saves.
    File smCfg = new File("config/SpamMarshallConfig.xml");
    byte[] before = Files.readAllBytes(smCfg.toPath());
    SpamMarshallConfig cfg = SpamMarshallConfig.getInstance();
    String host = cfg.getSmtpHost();
    int days = cfg.getArchiveAfter();
    int interval = frame.getCheckingInterval();
    try {
      JMenuItem item = frame.getJMenuBar().getMenu(2).getItem(1);
      assertEquals("Setup Wizard ...", item.getText());
      later(item);
      SetupWizard wizard = (SetupWizard) waitFor(SetupWizard.class);
      Object misc = field(wizard, "miscConfigPanel");
      type(misc, "txtSmtpHost", "smtp.wizard.test");
      type(misc, "txtCheckInterval", "45");
      type(misc, "txtArchiveAfter", "9");
      // Next through the help, buddy and keyword pages, then Finish
      for (int page = 4; page <= 6; page++) {
        nextPage(wizard, page);
      }
      flushEdt();
      assertEquals("Finish", wizard.btnNext.getText());
      later(wizard.btnNext);
      // Finish saves and closes the wizard; this polls up to 5 s for it to go.
      for (int i = 0; i < 100 && wizard.isShowing(); i++) {
        Thread.sleep(50);
      }
      assertFalse(wizard.isShowing());
      String saved = new String(Files.readAllBytes(smCfg.toPath()));
      assertTrue(saved.indexOf("<smtpHost>smtp.wizard.test</smtpHost>") >= 0);
      assertTrue(saved.indexOf("<archiveAfter>9</archiveAfter>") >= 0);
      assertTrue(new String(Files.readAllBytes(new File("config/PopMarshallConfig.xml").toPath()))
          .indexOf("<checkingInterval>45</checkingInterval>") >= 0);
    } finally {
      Files.write(smCfg.toPath(), before);
      cfg.setSmtpHost(host);
      cfg.setArchiveAfter(days);
      frame.setCheckingInterval(interval);
    }
  }

  @Test
  public void unlicensedStartOpensTheWizardAndEndsAfterRefusedActivation() throws Exception {
    File site = new File("vendor-site");
    site.mkdirs();
    Files.write(new File(site, "activationRefusal.txt").toPath(), "Serial key R1-000 is not known\n".getBytes());
    VendorWebStandIn web = new VendorWebStandIn(site, 0);
    // checkLicense ends the program on a refused activation; the trap keeps the JVM running and
    // records the exit status.
    Vector statuses = trapExit();
    try {
      // the licence check of init(), on the event thread as DesktopMain runs it: built on another
      // thread, the wizard can deadlock with its own help text (pack() against invokeLater's text)
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          try {
            call(frame, "checkLicense");
          } catch (Exception exitTrapped) {
          }
        }
      });
      SetupWizard wizard = (SetupWizard) waitFor(SetupWizard.class);
      // Page 1 of the wizard is the activation page.
      Object activation = nextPage(wizard, 1);
      type(activation, "txtLKey", "R1-000");
      type(activation, "txtProxyHost", "127.0.0.1");
      type(activation, "txtProxyPort", "" + web.getPort());
      later(wizard.btnNext);
      for (int i = 0; i < 100 && !boxMessages.contains("Serial key R1-000 is not known"); i++) {
        Thread.sleep(50);
      }
      assertTrue(boxMessages.contains("Serial key R1-000 is not known"));
      // After the refusal the wizard stays on the activation page; Cancel then ends the program
      // with status 0.
      assertSame(activation, field(wizard, "currentPanel"));
      later(wizard.btnCancel);
      for (int i = 0; i < 100 && statuses.isEmpty(); i++) {
        Thread.sleep(100);
      }
    } finally {
      System.setSecurityManager(null);
      web.stop();
    }
    assertEquals("[0]", statuses.toString());
  }

  @Test
  public void exitFromMenuToolbarOrWindowEndsTheProgram() throws Exception {
    Vector statuses = trapExit();
    try {
      final AbstractButton[] exits = {frame.getJMenuBar().getMenu(0).getItem(4),
          (AbstractButton) ((Container) frame.getContentPane().getComponent(0)).getComponent(0)};
      assertEquals("Exit", exits[0].getText());
      // The loop runs one round more than there are buttons; that last round sends the
      // window-closing event.
      for (int i = 0; i <= exits.length; i++) {
        final int which = i;
        // The trap's SecurityException reaches invokeAndWait, which onEdt rethrows as a
        // RuntimeException, so it is expected here.
        try {
          onEdt(new Runnable() {
            public void run() {
              if (which < exits.length) {
                exits[which].doClick();
              } else {
                frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
              }
            }
          });
        } catch (RuntimeException expected) {
        }
      }
    } finally {
      System.setSecurityManager(null);
    }
    assertEquals("[0, 0, 0]", statuses.toString());
  }

  /** Turns System.exit into a SecurityException and notes its status; System.setSecurityManager(null) ends it. */
  static Vector trapExit() {
    final Vector statuses = new Vector();
    System.setSecurityManager(new SecurityManager() {
      // Allowing every other permission keeps the rest of the run, including
      // System.setSecurityManager(null), working.
      public void checkPermission(Permission p) {
      }

      public void checkExit(int status) {
        statuses.add("" + status);
        // Throwing stops the exit, so the JVM and the rest of the tests go on.
        throw new SecurityException("exit " + status);
      }
    });
    return statuses;
  }

  /** Clicks the wizard's Next and waits until it shows the page of that index; returns the page. */
  static Object nextPage(SetupWizard wizard, int index) throws Exception {
    // Pages are compared by identity with the wizard's current page, polling up to 5 s; the page
    // is returned even if it was not reached, and the caller's checks then fail.
    Object page = ((Object[]) field(wizard, "panels"))[index];
    later(wizard.btnNext);
    for (int i = 0; i < 100 && field(wizard, "currentPanel") != page; i++) {
      Thread.sleep(50);
    }
    return page;
  }

  /** Types into a text field that a dialog or wizard page holds. */
  static void type(Object owner, String name, final String text) throws Exception {
    // The text is set on the event thread, where Swing components are to be changed.
    final JTextComponent f = (JTextComponent) field(owner, name);
    onEdt(new Runnable() {
      public void run() {
        f.setText(text);
      }
    });
  }

  /** Fills the header filter editor that the filter dialog opens and clicks Ok. */
  static void editHeaderFilter(final String value, final String weight) {
    final HeaderEditorDialog editor = (HeaderEditorDialog) waitFor(HeaderEditorDialog.class);
    onEdt(new Runnable() {
      public void run() {
        editor.txtValue.setText(value);
        editor.txtWeight.setText(weight);
        editor.btnOk.doClick();
      }
    });
  }

  /**
   * Profile on the GreenMail host with password "secret", as every setUser call here uses, and the
   * address uid@localhost.
   */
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

  /**
   * Answers OK (Yes) to each message box that showed in the round before too, so its show() has
   * begun to wait, and records its message; gives back the boxes showing now, for the next round.
   */
  static Vector answerBoxes(Vector shownBefore) {
    Vector shown = new Vector();
    for (Window w : Window.getWindows()) {
      try {
        // A box is a showing JDialog whose content pane starts with a JOptionPane, the layout
        // JOptionPane's show methods build.
        if (w instanceof JDialog && w.isShowing()
            && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
          final JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
          shown.add(pane);
          // A box seen for the first time is only noted; it is answered next round, at least 200
          // ms later, once its show has begun to wait.
          if (!shownBefore.contains(pane)) {
            continue;
          }
          boxMessages.add(pane.getMessage());
          // The pane is changed on the event thread; the closer thread does not wait for it.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              pane.setInputValue("typed@localhost"); // what the user types into an input box
              // OK_OPTION and YES_OPTION are both 0, so this answers OK and Yes boxes alike;
              // setting the value closes the dialog JOptionPane built.
              pane.setValue(JOptionPane.OK_OPTION);
            }
          });
        }
      } catch (RuntimeException e) {
        // a dialog still being built or already disposed: looked at again next round
      }
    }
    return shown;
  }

  /** Clicks File > Check Now and waits until the log tells of the given number of checked boxes. */
  static String checkNowAndWait(final JMenuItem checkNow, int boxes) throws Exception {
    // The click itself is synchronous; the log is then polled for the pass's outcome.
    onEdt(new Runnable() {
      public void run() {
        checkNow.doClick();
      }
    });
    return waitForLog(boxes);
  }

  /**
   * The count is of all "Total emails were" lines in the log, over every pass since the log was
   * last cleared.
   */
  static String waitForLog(int boxes) throws Exception {
    JTextArea log = (JTextArea) field(frame, "logArea");
    // Polls up to 30 s until at least the given number of lines shows.
    for (int i = 0; i < 300 && log.getText().split("Total emails were").length - 1 < boxes; i++) {
      Thread.sleep(100);
    }
    // Waits 500 ms and flushes the event thread so late lines arrive, then asserts the exact
    // count, so an extra pass also fails.
    Thread.sleep(500);
    flushEdt();
    assertEquals(boxes, log.getText().split("Total emails were").length - 1);
    return log.getText();
  }

  /**
   * Column 6 holds each row's message holder; gives -1 when no row has the file name. flushEdt
   * first lets queued row changes land.
   */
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

  /**
   * Looks only at fields declared on the object's own class, not inherited ones.
   */
  static Object field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  /**
   * Picks the first declared method with that name and argument count, without matching types;
   * invoke unboxes e.g. an Integer for an int parameter.
   */
  static Object call(Object o, String name, Object... args) throws Exception {
    for (Method m : o.getClass().getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
        m.setAccessible(true);
        return m.invoke(o, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  /**
   * invokeAndWait of an empty task returns once every event queued before it has run.
   */
  static void flushEdt() {
    onEdt(new Runnable() {
      public void run() {
      }
    });
  }

  /**
   * invokeAndWait throws if called on the event thread itself, so these helpers run from the test
   * thread or a helper thread. Its checked exceptions come back as RuntimeException.
   */
  static void onEdt(Runnable r) {
    try {
      SwingUtilities.invokeAndWait(r);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** Does what the user does in a modal dialog once it shows; the caller then opens it. */
  static void whenShown(final Window dialog, final Runnable user) {
    // The caller's doModal blocks its thread, so the user steps run from this thread once the
    // dialog shows.
    new Thread() {
      public void run() {
        waitFor(dialog);
        onEdt(user);
      }
    }.start();
  }

  /** Clicks a button that opens or closes a modal dialog, without waiting for it. */
  static void later(final AbstractButton b) {
    // invokeAndWait would not return until a modal dialog opened by the click closes, so the click
    // is only queued.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        b.doClick();
      }
    });
  }

  /**
   * The window once it has shown for a moment: a modal dialog is visible a little before its show()
   * waits, and one hidden in between would never give its show() back.
   */
  static Window waitFor(Object windowOrClass) {
    // Up to 200 rounds of 50 ms; a window matches if it is the given object or its class is
    // exactly the given class, so subclasses do not match.
    for (int i = 0; i < 200; i++) {
      for (Window w : Window.getWindows()) {
        if (w.isShowing() && (w == windowOrClass || w.getClass() == windowOrClass)) {
          try {
            Thread.sleep(200);
          } catch (InterruptedException e) {
          }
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
    // Depth-first by button text; gives the first match, or null if none.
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
