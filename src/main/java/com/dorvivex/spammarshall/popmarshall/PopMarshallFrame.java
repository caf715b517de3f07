/*
 * Main window of a mail-filtering program. It downloads new messages from each configured mail
 * account profile, runs every message through a rules profile, deletes spam from the server, and
 * lists good and junk messages in two tables beside a log tab. Start-up is getInstance followed by
 * init, which reads the configuration, checks the licence, reloads stored junk files in the
 * background, and starts or suspends the timed check loop. Checks run on worker threads (checkNow,
 * startAutoCheck), which reach Swing components only through addEmailRow, appendLog and setStatus;
 * these hop to the event dispatch thread when called from elsewhere. profileMappings ties each
 * stored junk file name to the profile that fetched it: checkAllProfiles writes it to mappingFile
 * and loadJunkEmails reads it back. The junk-row actions (view, view code, restore, purge) all
 * work on files under RulesProfile.DELETED_FOLDER, named by the row's EmailMessageHolder.
 */
package com.dorvivex.spammarshall.popmarshall;

import com.dorvivex.spammarshall.gui.GenericEditDialog;
import com.dorvivex.spammarshall.gui.label.UnderlinedLabel;
import com.dorvivex.spammarshall.gui.panel.UpdatePanel;
import com.dorvivex.spammarshall.gui.table.EmailSummaryTable;
import com.dorvivex.spammarshall.rulesengine.EmailCheckResult;
import com.dorvivex.spammarshall.rulesengine.EmlFileNameFilter;
import com.dorvivex.spammarshall.rulesengine.FormattedEmail;
import com.dorvivex.spammarshall.rulesengine.REProfileManager;
import com.dorvivex.spammarshall.rulesengine.RulesProfile;
import com.dorvivex.spammarshall.util.ArchiveManager;
import com.dorvivex.spammarshall.util.IdHolderForIMAP;
import com.dorvivex.spammarshall.util.IjazatNama;
import com.dorvivex.spammarshall.util.PopMarshallAdapter;
import com.dorvivex.spammarshall.util.Registrar;
import com.dorvivex.spammarshall.util.SmtpQueue;
import com.dorvivex.spammarshall.util.SpamMarshallConfig;
import com.dorvivex.spammarshall.util.SynametricsMail;
import com.synametrics.commons.exception.SynametricsException;
import com.synametrics.commons.gui.panel.EnhancedStatusBar;
import com.synametrics.commons.util.FileProperties;
import com.synametrics.commons.util.FilenameFilterAdapter;
import com.synametrics.commons.util.TGlob;
import com.synametrics.commons.util.logging.LoggingFW;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Only one instance is meant to exist, reached through getInstance. Its mutable settings
 * (interval, proxy, viewer, rules id) are shared by the UI thread and the worker threads with no
 * locking.
 */
public class PopMarshallFrame extends JFrame
{

  /**
   * The path is relative, so it resolves against the process working directory. Each key is a junk
   * file name and each value is a profile name. The whole file is rewritten after every full check
   * pass.
   */
  private final String mappingFile = "config" + TGlob.FILE_SEP + "profileMappings.dat";
  private static final String PACKAGE_NAME = "com.dorvivex.spammarshall.popmarshall";
  /**
   * Read only by checkForUpdatesAtStartup. When false, that method logs the fact and returns
   * without starting the update thread.
   */
  private boolean autoUpdate;
  private BorderLayout contentLayout = new BorderLayout();
  private BorderLayout centerLayout = new BorderLayout();
  private BorderLayout logLayout = new BorderLayout();
  private BorderLayout goodLayout = new BorderLayout();
  private BorderLayout junkLayout = new BorderLayout();
  private BorderLayout goodBottomLayout = new BorderLayout();
  private BorderLayout junkBottomLayout = new BorderLayout();
  private BorderLayout goodTopLayout = new BorderLayout();
  private BorderLayout junkTopLayout = new BorderLayout();
  private JButton btnCheck = new JButton();
  private JButton btnExit = new JButton();
  private JButton btnRules = new JButton();
  private JToggleButton btnSuspend = new JToggleButton();
  /**
   * Minutes between rounds of the auto-check loop, which sleeps 60000 * checkingInterval
   * milliseconds. The default of 20 gives 1,200,000 ms. The product is an int, so values above
   * 35791 no longer fit.
   */
  private int checkingInterval = 20;
  private JCheckBox chkRenderHtml = new JCheckBox();
  private JPanel contentPane;
  private EnhancedStatusBar statusBar = new EnhancedStatusBar();
  /**
   * Command-line template for the external viewer. viewMessage replaces $FILENAME in it with the
   * junk file path. setEmailViewer substitutes an OS-dependent default when the value is blank.
   */
  private String emailViewer;
  private EmailSummaryTable goodTable = new EmailSummaryTable();
  private EmailSummaryTable junkTable = new EmailSummaryTable();
  private GridLayout goodLabelsLayout = new GridLayout();
  private GridLayout goodValuesLayout = new GridLayout();
  private GridLayout junkLabelsLayout = new GridLayout();
  private GridLayout junkValuesLayout = new GridLayout();
  /**
   * True while loadJunkEmailsAsync is reloading the junk table. Off-thread row adds then skip
   * scrolling to the newest row.
   */
  private boolean refreshing;
  JMenu mnuTools = new JMenu();

  private JMenuBar menuBar = new JMenuBar();
  private JMenu mnuFile = new JMenu();
  private JMenuItem mnuItemExit = new JMenuItem();
  private JMenu mnuHelp = new JMenu();
  private JMenuItem mnuItemAbout = new JMenuItem();
  JMenuItem jMenuItem1 = new JMenuItem();
  JMenuItem jMenuItem2 = new JMenuItem();
  JMenuItem jMenuItem3 = new JMenuItem();
  JMenuItem jMenuItem4 = new JMenuItem();
  JMenuItem jMenuItem5 = new JMenuItem();
  JMenuItem jMenuItem6 = new JMenuItem();

  private JPanel centerPanel = new JPanel();
  private JPanel goodBottomPanel = new JPanel();
  private JPanel junkBottomPanel = new JPanel();
  private JPanel goodTopPanel = new JPanel();
  private JPanel junkTopPanel = new JPanel();
  private JPanel goodLabelsPanel = new JPanel();
  private JPanel goodValuesPanel = new JPanel();
  private JPanel junkLabelsPanel = new JPanel();
  private JPanel junkValuesPanel = new JPanel();

  private JScrollPane logScroll = new JScrollPane();
  private JScrollPane goodBodyScroll = new JScrollPane();
  private JScrollPane junkBodyScroll = new JScrollPane();
  private JScrollPane goodTableScroll = new JScrollPane();
  private JScrollPane goodReasonScroll = new JScrollPane();
  private JScrollPane junkReasonScroll = new JScrollPane();

  private JSplitPane goodSplit = new JSplitPane();
  private JSplitPane junkSplit = new JSplitPane();

  private JTabbedPane goodDetailTabs = new JTabbedPane();
  private JTabbedPane junkDetailTabs = new JTabbedPane();
  private JToolBar toolBar = new JToolBar();

  /**
   * Loop condition of the auto-check worker. It must be true before the worker starts.
   * stopAutoCheck clears it so the loop ends.
   */
  private boolean autoChecking;
  private JLabel goodCcValue = new JLabel();
  private UnderlinedLabel goodCcLabel = new UnderlinedLabel();
  private JLabel goodDateValue = new JLabel();
  private UnderlinedLabel goodDateLabel = new UnderlinedLabel();
  private JLabel goodSenderValue = new JLabel();
  private UnderlinedLabel goodFromLabel = new UnderlinedLabel();
  private JLabel goodSubjectValue = new JLabel();
  private UnderlinedLabel goodSubjectLabel = new UnderlinedLabel();
  private JLabel goodToValue = new JLabel();
  private UnderlinedLabel goodToLabel = new UnderlinedLabel();
  private JLabel junkCcValue = new JLabel();
  private UnderlinedLabel junkCcLabel = new UnderlinedLabel();
  private JLabel junkDateValue = new JLabel();
  private UnderlinedLabel junkDateLabel = new UnderlinedLabel();
  private JLabel junkSenderValue = new JLabel();
  private UnderlinedLabel junkFromLabel = new UnderlinedLabel();
  private JLabel junkSubjectValue = new JLabel();
  private UnderlinedLabel junkSubjectLabel = new UnderlinedLabel();
  private JLabel junkToValue = new JLabel();
  private UnderlinedLabel junkToLabel = new UnderlinedLabel();

  /**
   * Threshold compared with the server-reported message size. Larger messages are not downloaded
   * whole: only their header fields are read.
   */
  private int maxMessageSize = 150000;
  private JMenuItem mnuItemCheckNow = new JMenuItem();
  JMenu mnuView = new JMenu();
  private JMenuItem mnuItemManageProfiles = new JMenuItem();
  JMenuItem mnuOptions = new JMenuItem();
  private JPopupMenu junkPopupMenu = new JPopupMenu();
  private JMenuItem mnuItemAddProfile = new JMenuItem();
  private JPanel goodPanel = new JPanel();
  private JPanel junkPanel = new JPanel();
  private JPanel logPanel = new JPanel();
  /**
   * Account profiles, checked in list order. The same Vector is returned by getPopProfiles and
   * passed to the profile manager dialog.
   */
  private Vector popProfiles;
  private JMenuItem mnuItemPurge = new JMenuItem();
  private JMenuItem mnuItemPurgeAll = new JMenuItem();
  private JMenuItem mnuItemRestore = new JMenuItem();
  private JMenuItem mnuItemViewMessage = new JMenuItem();
  private JMenuItem mnuItemViewCode = new JMenuItem();
  /**
   * In-memory copy of the file-name-to-profile map. checkProfile and loadJunkEmails fill it, and
   * checkAllProfiles persists it.
   */
  private Properties profileMappings = new Properties();
  private String proxyHost;
  private int proxyPort;
  private String proxyPwd;
  private String proxyUser;
  /**
   * Key passed to REProfileManager at the start of each profile check, and to the filter editor
   * dialog.
   */
  private int rulesProfileId;
  private JScrollPane junkTableScroll = new JScrollPane();
  /**
   * Created lazily on the first getInstance call. Creating it does not run init.
   */
  private static PopMarshallFrame instance = null;
  private JTabbedPane mainTabs = new JTabbedPane();
  private JEditorPane goodBodyPane = new JEditorPane();
  private JTextArea goodReasonArea = new JTextArea();
  private JEditorPane junkBodyPane = new JEditorPane();
  private JTextArea junkReasonArea = new JTextArea();
  private JTextArea logArea = new JTextArea();
  /**
   * Only stored and returned by this class.
   */
  private boolean webProxyEnabled;
  /**
   * The current auto-check worker. stopAutoCheck interrupts it to cut its sleep short, and the
   * worker sets it to null when that interrupt ends its loop.
   */
  private Thread checkingThread = null;

  /**
   * Private, so getInstance is the only way to obtain the frame.
   */
  private PopMarshallFrame()
  {
    super();
    // Turning on window events lets processWindowEvent see WINDOW_CLOSING and end the process.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try
    {
      // Remote performance logging is enabled only when the perfLogHost system property is
      // non-blank. The port defaults to 7500.
      String perfLogHost = System.getProperty("perfLogHost", "");
      String perfLogPort = System.getProperty("perfLogPort", "7500");
      if (perfLogHost.trim().length() > 0)
      {
        // A non-numeric perfLogPort is ignored silently. By then, enablePerformanceLogging(true)
        // has already run.
        try
        {
          LoggingFW.enablePerformanceLogging(true);
          LoggingFW.enableRemoteLoggingForPerformance(perfLogHost, Integer.parseInt(perfLogPort));
        } catch (NumberFormatException e)
        {
        };
      }

      SpamMarshallConfig.CURRENT_PROG = 2;
      // Initial capacity 5; the Vector grows as profiles are added.
      popProfiles = new Vector(5);

      // Any exception while building the components is printed and swallowed, so getInstance can
      // still return a partly built frame.
      initComponents();
    } catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Adds one summary row to the given table from any thread. On the event dispatch thread the row
   * is added at once. From another thread the add is queued with invokeLater, and the queued task
   * then scrolls to the last row.
   */
  private void addEmailRow(final EmailMessageHolder email, final String reason,
      final EmailSummaryTable grid)
  {
    if (SwingUtilities.isEventDispatchThread() == true)
    {
      grid.addRow(email, reason);
    } else
    {
      Runnable task = new Runnable()
      {
        public void run()
        {
          grid.addRow(email, reason);
          // Scrolling is skipped while a junk reload is running and when the table is empty.
          // Column -1 lies outside the table, so getCellRect gives only the row's vertical span,
          // which is enough to scroll down.
          if (grid.getRowCount() > 0 && refreshing == false)
          {
            grid.scrollRectToVisible(grid.getCellRect(grid.getRowCount() - 1, -1, true));
          }
        }
      };
      SwingUtilities.invokeLater(task);
    }
  }

  /**
   * Appends the profile to the shared list, then saves both the profile settings through the
   * adapter and the shared configuration. Their results are not checked here.
   */
  public void addProfile(PopProfile aNewProfile)
  {
    popProfiles.add(aNewProfile);

    PopMarshallAdapter pa = new PopMarshallAdapter();
    pa.saveProfile(this);

    SpamMarshallConfig.getInstance().saveConfig();
  }

  /**
   * Opens a modal profile editor for a fresh PopProfile. The profile is added and saved only when
   * doModal reports true. The dialog is disposed on both paths.
   */
  private void showAddProfileDialog()
  {
    ProfileEditor pEditor = new ProfileEditor(this, "POP3/IMAP Profile Editor", true);
    // The dialog is centred on this frame when the frame is showing, and otherwise on the screen.
    if (isVisible() == true)
    {
      TGlob.centerForm(pEditor, this);
    } else
    {
      TGlob.centerForm(pEditor, null);
    }
    PopProfile aNewProfile = new PopProfile();
    if (pEditor.doModal(aNewProfile) == true)
    {
      addProfile(aNewProfile);
    }
    pEditor.dispose();
  }

  /**
   * Loads the icon from the class path. A missing image makes getSystemResource return null, so
   * the ImageIcon constructor throws; the error is logged and the button keeps its old icon, or
   * none.
   */
  private void setButtonIcon(AbstractButton item, String imagePath)
  {
    try
    {
      item.setIcon(new ImageIcon(ClassLoader.getSystemResource(imagePath)));
    } catch (Exception e)
    {
      LoggingFW.log(30000, this, "Error loading " + imagePath + " file");
    }
  }

  /**
   * Only the junk table gets a context menu. The popup trigger is tested on both press and release
   * because look-and-feels differ in which of the two carries it.
   */
  private void addTablePopupListener()
  {
    junkTable.addMouseListener(new java.awt.event.MouseAdapter()
    {
      private void showPopupIfTriggered(MouseEvent e)
      {
        if (e.isPopupTrigger() == true)
        {
          junkPopupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
      }

      public void mousePressed(MouseEvent e)
      {
        showPopupIfTriggered(e);
      };

      public void mouseReleased(MouseEvent e)
      {
        showPopupIfTriggered(e);
      };
    });
  }

  void btnCheckPressed(ActionEvent e)
  {
    checkNow();
  }

  void btnExitPressed(ActionEvent e)
  {
    System.exit(0);
  }

  /**
   * A selected toggle means suspended. Unselecting it starts the loop and selecting it stops the
   * loop. init follows the same convention when AutoStart is off.
   */
  void btnSuspend_actionPerformed(ActionEvent e)
  {
    if (btnSuspend.isSelected() == false)
    {
      // If selected then swith the light off, else swith the light on
      startAutoCheck();
    } else
    {
      stopAutoCheck();
    }
  }

  /**
   * Runs a single pass over all profiles on a new thread so the window stays responsive. The
   * hourglass is switched on here and switched off at the end of checkAllProfiles.
   */
  private void checkNow()
  {
    Runnable task = new Runnable()
    {
      public void run()
      {
        checkAllProfiles();
      }
    };
    new Thread(task).start();
    TGlob.hourGlass(this, true);
  }

  /**
   * Returns the number of licence days left. It returns 1 when the IsDev system property is "1".
   * It returns -10000 when the licence file is missing or its reader reports fewer than one day,
   * so every failure maps to the same negative value.
   */
  private int readLicenseDays()
  {
    String isDev = System.getProperty("IsDev");
    if (isDev != null && isDev.equals("1") == true)
    {
      return 1;
    }
    File lf = new File(Registrar.getLicFile());
    if (lf.exists() == false)
    {
      return -10000;
    }
    IjazatNama ij = new IjazatNama();
    int numLeft = ij.readFile();
    if (numLeft < 1)
    {
      return -10000;
    }
    return numLeft;
  }

  /**
   * A negative day count opens the set-up wizard and then reads the licence again. If the count is
   * still negative, the process exits. Because readLicenseDays returns either at least 1 or
   * -10000, the second branch covers 1 to 30 days.
   */
  private void checkLicense()
  {
    int d = readLicenseDays();
    if (d < 0)
    {
      SetupWizard wizard = new SetupWizard(this, "Pop Marshall Setup Wizard", true, 0);
      TGlob.centerForm(wizard, null);
      wizard.show();
      wizard.dispose();
      if (readLicenseDays() < 0)
      {
        System.exit(0);
      }
    } else if (d <= 30)
    {
      // For example, with d = 12 the title gets " - ", a notice text produced by TGlob.unGarber, "
      // 12 ", and a second unGarber text appended.
      setTitle(getTitle() + " - " + TGlob.unGarber("mh dqhowd kkhv drmdbhk qtnX") + " " + d + " "
          + TGlob.unGarber(")r(x`C"));
    }
  }

  /**
   * Checks every profile in list order on the calling thread, then rewrites mappingFile from
   * profileMappings. The map also holds entries loaded from disk, so mappings from earlier runs
   * survive. Both checkNow and the auto-check loop call this method.
   */
  private void checkAllProfiles()
  {
    for (int i = 0; i < popProfiles.size(); i++)
    {
      PopProfile aProfile = (PopProfile) popProfiles.get(i);
      checkProfile(aProfile);
    }
    OutputStream mappingOut = null;
    try
    {
      // Opened with append set to false, so the file is replaced rather than extended. Write
      // failures are only logged, and the in-memory map is kept.
      mappingOut = new BufferedOutputStream(new FileOutputStream(mappingFile, false));
      profileMappings.store(mappingOut,
              "This file stores the mapping between files names and PopMarshall's profile");
    } catch (IOException ex)
    {
      LoggingFW.log(40000, this, ex.getMessage());
    } finally
    {
      try { if (mappingOut != null) { mappingOut.close(); } } catch (IOException ex) { }
    }
    // Clears the hourglass set by checkNow. On auto-check rounds no hourglass was set, so this
    // call only resets the cursor.
    TGlob.hourGlass(this, false);
  }

  /**
   * Handles one profile end to end: connect, fetch, and for each message build a holder, classify
   * it, route the row to the good or junk table, and record the stored file name. Connection
   * errors are caught for the whole profile; errors on a single message are caught for that
   * message only.
   */
  private void checkProfile(PopProfile currentProfile)
  {
    LoggingFW.log(20000, this, "Checking for Spam");
    SynametricsMail smail = new SynametricsMail(currentProfile.getProtocol(), currentProfile
        .getHost(), currentProfile.getUid(), currentProfile.getPwd(), "localhost", currentProfile
        .getFullName(), currentProfile.getEmail(), "\\", currentProfile.getProfileName(), false);

    setStatus("Connecting to email server. Please wait...");
    try
    {
      long startTime = System.currentTimeMillis();
      // When connect returns false, nothing is logged and the method only clears the status line.
      if (smail.connect() == true)
      {
        appendLog(TGlob.LINE_SEP + "------------------------------------------------------- "
            + TGlob.LINE_SEP + "Checking for new emails for profile: "
            + currentProfile.getProfileName() + ". " + TGlob.formatDate(System.currentTimeMillis())
            + TGlob.LINE_SEP);
        // The returned count drives the loop, and messages are then addressed by index 0 to
        // totalEmails - 1.
        int totalEmails = smail.fetchNewEmails(100);
        // The saved ids are written straight after the fetch, before any message is classified.
        IdHolderForIMAP.getInstance().saveIds();
        int spamCount = 0;
        // The rules profile is looked up once per account. A change to rulesProfileId during a
        // pass takes effect from the next profile.
        RulesProfile ruleProfile = REProfileManager.getInstance().getProfile(rulesProfileId);
        String emailBody;
        EmailMessageHolder emailHolder;
        for (int i = 0; i < totalEmails; i++)
        {
          try
          {
            setStatus("Fetching email number: " + (i + 1) + " of " + totalEmails);
            int mSize = smail.getMessageSize(i);
            emailHolder = new EmailMessageHolder();
            // Example: a message the server reports at 200000 exceeds 150000, so the rules engine
            // sees only the placeholder text and the row shows the server size. A 90000-character
            // message is fetched whole, and its size is the length of the raw text.
            if (mSize > maxMessageSize)
            {
              emailBody = "Parsing skipped. Message too large.";
              emailHolder.setProfileName(currentProfile.getProfileName());
              emailHolder.setCc(smail.getMessageRecipientCC(i));
              emailHolder.setDateSent(smail.getMessageDate(i));
              emailHolder.setSender(smail.getMessageFrom(i));
              emailHolder.setSize("" + mSize);
              emailHolder.setSubject(smail.getMessageSubject(i));
              emailHolder.setTo(smail.getMessageRecipientTo(i));
            } else
            {
              LoggingFW.log(20000, this, "Getting raw email");
              emailBody = smail.getRawEmail(i);
              emailHolder.setProfileName(currentProfile.getProfileName());
              emailHolder.setCc(smail.getMessageRecipientCC(i));
              emailHolder.setDateSent(smail.getMessageDate(i));
              emailHolder.setSender(smail.getMessageFrom(i));
              emailHolder.setSize("" + emailBody.length());
              emailHolder.setSubject(smail.getMessageSubject(i));
              emailHolder.setTo(smail.getMessageRecipientTo(i));
            }

            setStatus("Parsing message number: " + (i + 1) + " of " + totalEmails);
            EmailCheckResult aResult = new EmailCheckResult();
            // isSpam also fills aResult with the reason, the message type and the local file name
            // used below.
            if (ruleProfile.isSpam(emailBody, aResult) == true)
            {
              appendLog("Spam encountered. Subject = " + smail.getMessageSubject(i)
                  + TGlob.LINE_SEP);

              // Junk rows always carry type 0, the same value loadJunkEmails gives rows rebuilt
              // from disk.
              emailHolder.setMsgType(0);
              addEmailRow(emailHolder, aResult.getReason().toString(), junkTable);

              // Only spam is deleted from the server. Good messages are left there.
              smail.deleteMsg(i);
              spamCount++;
            } else
            {
              emailHolder.setMsgType(aResult.getMsgType());
              addEmailRow(emailHolder, aResult.getReason().toString(), goodTable);
            }
            setStatus("Parsing complete for message: " + (i + 1));

            // This is the file name for both the *.eml and *.rsn file.
            emailHolder.setFileName(aResult.getLocalFileName().toString());
            // Recording the profile under the stored file name lets loadJunkEmails and
            // restoreMessage find the owning account later, including after a restart.
            profileMappings.put(aResult.getLocalFileName().toString(), currentProfile
                .getProfileName());

          } catch (SynametricsException se)
          {
            // One unreadable message is logged and skipped, and the loop moves on to the next
            // index.
            LoggingFW.log(40000, this, se.getMessage());
            appendLog("Could not retrieve message number " + (i + 1) + " from the server");
          }
        } // End of - for loop to fetch emails
        appendLog("Spam filtering completed in " + (System.currentTimeMillis() - startTime) + " ms"
            + TGlob.LINE_SEP);
        appendLog("Total emails were " + totalEmails + " and " + spamCount + " were spam"
            + TGlob.LINE_SEP);

        setStatus("Closing inbox. Please wait ...");
        smail.close();
      } // End of - if smail.connect. (connection.sucessful)
    } catch (SynametricsException ex)
    {
      LoggingFW.log(40000, this, ex.getMessage());
      appendLog("Could not connect to email server: " + ex.getMessage());
    }
    // Reached on every path, so the status line never keeps a stale progress message.
    setStatus("");
  }

  /**
   * Reacts to clicks on the render-HTML checkbox, which initComponents hides. It switches the good
   * body pane's content type and sets the pane's text again so the pane re-renders it.
   */
  private void toggleHtmlRendering(MouseEvent e)
  {
    if (chkRenderHtml.isSelected() == true)
    {
      goodBodyPane.setContentType("text/html");
    } else
    {
      goodBodyPane.setContentType("text/plain");
    }
    goodBodyPane.setText(goodBodyPane.getText());
  }

  /**
   * Deletes every .eml and .rsn file in the deleted folder, reports the result, and rebuilds the
   * junk table synchronously. If the folder does not exist, nothing happens and no message is
   * shown.
   */
  private void purgeAllSpam()
  {
    File junkFolder = new File(RulesProfile.DELETED_FOLDER);
    // Stays true only if every single delete succeeds. One failure anywhere produces the error
    // message.
    boolean retVal = true;
    if (junkFolder.exists() == true)
    {
      FilenameFilterAdapter filter = new FilenameFilterAdapter();
      filter.acceptExtension(".eml");
      filter.acceptExtension(".rsn");
      File[] candidates = junkFolder.listFiles(filter);
      for (int i = 0; i < candidates.length; i++)
      {
        if (candidates[i].delete() == false)
        {
          // Something is wrong. Could not delete the file
          retVal = false;
        }
      }
      if (retVal == false)
      {
        TGlob.showErrorW(this, "Could not delete all files");
      } else
      {
        TGlob.showMsgW(this, "Successfully purged all spam files");
      }
      // Runs on the event dispatch thread here, so addEmailRow adds each row directly.
      loadJunkEmails();
      junkTable.updateUI();
    }
  }

  /**
   * Deletes the stored file of the selected junk row, then reloads the junk list from disk. The
   * row's holder supplies the file name inside the deleted folder.
   */
  private void purgeSelected()
  {
    int row = junkTable.getSelectedRow();
    EmailMessageHolder oneEmail = (EmailMessageHolder) junkTable.getValueAt(row, EmailSummaryTable.MESSAGE_HOLDER_COL);
    String fileName = RulesProfile.DELETED_FOLDER + TGlob.FILE_SEP + oneEmail.getFileName();
    File f = new File(fileName);
    if (f.exists() == true)
    {
      if (f.delete() == true)
      {
        // Done deleting now reload the list
        loadJunkEmails();
        TGlob.showMsgW(this, "File " + fileName + " purged successfully");
      } else
      {
        TGlob.showErrorW(this, "Error occurred. Could not deleted " + fileName);
      }
    } else
    {
      TGlob.showErrorW(this, "File " + fileName + " does not exist");
    }
  }

  /**
   * Saves the configuration only when the dialog's doModal returns true.
   */
  private void showOptions()
  {
    PopMarshallConfigDialog dlg = new PopMarshallConfigDialog(this, "Pop Marshall Configuration",
        true);
    TGlob.centerForm(dlg, this);
    if (dlg.doModal(this) == true)
    {
      saveConfig();
    }
  }

  /**
   * Fills the good-message detail area from the chosen row. The body goes to the editor pane, the
   * reason column to the reason tab, and the header fields to the labels.
   */
  private void showGoodDetails(int row)
  {
    try
    {
      EmailMessageHolder oneEmail = (EmailMessageHolder) goodTable.getValueAt(row, EmailSummaryTable.MESSAGE_HOLDER_COL);
      StringBuffer body = new StringBuffer();
      // In HTML mode the body is wrapped in html and body tags, so a fragment without them still
      // renders.
      if (chkRenderHtml.isSelected() == true)
      {
        goodBodyPane.setContentType("text/html");
        body.append("<HTML><body>").append(TGlob.LINE_SEP);
        body.append(oneEmail.getBody());
        body.append(TGlob.LINE_SEP).append("</body></html>");
        goodBodyPane.setText(body.toString());
      } else
      {
        goodBodyPane.setContentType("text/plain");
        goodBodyPane.setText(oneEmail.getBody());
      }
      goodReasonArea.setText((String) goodTable.getValueAt(row, EmailSummaryTable.REASON_COL));
      // Moves both carets to 0 so each detail view opens at the top rather than at the end of the
      // inserted text.
      goodReasonArea.setCaretPosition(0);
      goodBodyPane.setCaretPosition(0);
      goodCcValue.setText(oneEmail.getCc());
      goodDateValue.setText(oneEmail.getDateSent());
      goodSenderValue.setText(oneEmail.getSender());
      goodSubjectValue.setText(oneEmail.getSubject());
      goodToValue.setText(oneEmail.getTo());
    } catch (NullPointerException npe)
    {
      LoggingFW.log(30000, this, npe.getMessage());
    } catch (ClassCastException cce)
    {
      LoggingFW.log(30000, this, cce.getMessage());
    }
  }

  /**
   * Same as showGoodDetails for the junk table, with an extra bound check because the table can be
   * cleared and refilled during a reload.
   */
  private void showJunkDetails(int row)
  {
    try
    {
      if (row >= junkTable.getRowCount())
      {
        return;
      }
      EmailMessageHolder oneEmail = (EmailMessageHolder) junkTable.getValueAt(row, EmailSummaryTable.MESSAGE_HOLDER_COL);
      StringBuffer body = new StringBuffer();
      if (chkRenderHtml.isSelected() == true)
      {
        junkBodyPane.setContentType("text/html");
        body.append("<HTML><body>").append(TGlob.LINE_SEP);
        body.append(oneEmail.getBody());
        body.append(TGlob.LINE_SEP).append("</body></html>");
        junkBodyPane.setText(body.toString());
      } else
      {
        junkBodyPane.setContentType("text/plain");
        junkBodyPane.setText(oneEmail.getBody());
      }

      junkReasonArea.setText((String) junkTable.getValueAt(row, EmailSummaryTable.REASON_COL));
      junkReasonArea.setCaretPosition(0);
      junkBodyPane.setCaretPosition(0);
      junkCcValue.setText(oneEmail.getCc());
      junkDateValue.setText(oneEmail.getDateSent());
      junkSenderValue.setText(oneEmail.getSender());
      junkSubjectValue.setText(oneEmail.getSubject());
      junkToValue.setText(oneEmail.getTo());
    } catch (NullPointerException npe)
    {
      LoggingFW.log(30000, this, npe.getMessage());
    } catch (ClassCastException cce)
    {
      LoggingFW.log(30000, this, cce.getMessage());
    }
  }

  /**
   * Opens the set-up wizard in mode 3, whereas checkLicense uses mode 0.
   */
  private void showSetupWizard()
  {
    SetupWizard theWiz = new SetupWizard(this, "Pop Marshall Setup Wizard", true, 3);
    TGlob.centerForm(theWiz, null);
    theWiz.show();
  }

  /**
   * Rebuilds the junk table from the stored .eml files. For each file it reads the matching .rsn
   * reason file, parses the headers, and looks up the owning profile in mappingFile.
   */
  private void loadJunkEmails()
  {
    File spamFolder = new File(RulesProfile.DELETED_FOLDER);
    Properties prop = new Properties();
    InputStream mappingIn = null;
    try
    {
      // If the mapping file is missing or unreadable, the error is only logged, and every row then
      // shows the profile "Unknown".
      mappingIn = new FileInputStream(mappingFile);
      prop.load(mappingIn);
    } catch (IOException ex1)
    {
      LoggingFW.log(30000, this, ex1.getMessage());
    } finally
    {
      try { if (mappingIn != null) { mappingIn.close(); } } catch (IOException ex) { }
    }

    // The table is cleared before the folder test, so a missing folder leaves an empty table.
    junkTable.clear();
    if (spamFolder.exists() == true)
    {
      ArrayList allFileProperties = TGlob.getDirectoryContent(RulesProfile.DELETED_FOLDER,
          new EmlFileNameFilter(), 1, false);
      for (int i = 0; i < allFileProperties.size(); i++)
      {
        try
        {
          FileProperties oneFP = (FileProperties) allFileProperties.get(i);
          String fileContents = TGlob.getFileContents(oneFP.getFile());
          // The last four characters (".eml") are swapped for ".rsn". For example,
          // /data/deleted/abc.eml pairs with /data/deleted/abc.rsn.
          String reasonFileName = oneFP.getFile().getAbsolutePath().substring(0,
              oneFP.getFile().getAbsolutePath().length() - 4)
              + ".rsn";
          String reason = TGlob.getFileContents(reasonFileName);
          String profileName = prop.getProperty(oneFP.getFile().getName(), "Unknown");

          FormattedEmail formattedEmail = new FormattedEmail(fileContents);
          EmailMessageHolder emailHolder = new EmailMessageHolder();
          emailHolder.setCc(formattedEmail.getHeader("Cc", ":"));
          Date dt = formattedEmail.getSentDate();
          // Messages without a parsable sent date show an empty date instead of failing.
          if (dt != null)
          {
            emailHolder.setDateSent(TGlob.formatDate(dt.getTime()));
          } else
          {
            emailHolder.setDateSent("");
          }
          emailHolder.setSender(formattedEmail.getFrom());
          emailHolder.setSize("" + formattedEmail.getMainBody().length());
          emailHolder.setSubject(formattedEmail.getSubject());
          emailHolder.setTo(formattedEmail.getHeader("To", ":"));
          emailHolder.setProfileName(profileName);
          emailHolder.setFileName(oneFP.getFile().getName());
          // Copying the entry into profileMappings keeps it in the file the next time
          // checkAllProfiles rewrites it.
          profileMappings.put(oneFP.getFile().getName(), profileName);

          emailHolder.setMsgType(0);
          addEmailRow(emailHolder, reason, junkTable);
        } catch (IOException ex)
        {
          LoggingFW.log(30000, this, ex.getMessage());
        }
      }
    }
  }

  /**
   * Reloads the junk table on a new thread. The refreshing flag is set before the thread starts,
   * so rows added during the load do not scroll the table.
   */
  private void loadJunkEmailsAsync()
  {
    refreshing = true;
    Runnable task = new Runnable()
    {
      public void run()
      {
        loadJunkEmails();
        refreshing = false;
      }
    };
    new Thread(task).start();
  }

  public int getCheckingInterval()
  {
    return checkingInterval;
  }

  public String getEmailViewer()
  {
    return emailViewer;
  }

  /**
   * Creates the frame on the first call and returns the same object after that. The caller must
   * still run init to load settings and start checking.
   */
  public static PopMarshallFrame getInstance()
  {
    if (instance == null)
    {
      instance = new PopMarshallFrame();
      if (instance == null)
      {
        LoggingFW.log(30000, PACKAGE_NAME, "What the heck is this");
      }
    }
    return instance;
  }

  /**
   * Matches names case-insensitively and returns the first match, or null when none match. For
   * example, "Unknown" from loadJunkEmails matches only a profile actually named that.
   */
  private PopProfile findProfileByName(String name)
  {
    PopProfile candidate = null;
    for (int i = 0; i < popProfiles.size(); i++)
    {
      candidate = (PopProfile) popProfiles.get(i);
      if (candidate.getProfileName().equalsIgnoreCase(name) == true)
      {
        return candidate;
      }
    }
    return null;
  }

  public Vector getPopProfiles()
  {
    return popProfiles;
  }

  public String getProxyHost()
  {
    return proxyHost;
  }

  public int getProxyPort()
  {
    return proxyPort;
  }

  public String getProxyPwd()
  {
    return proxyPwd;
  }

  public String getProxyUser()
  {
    return proxyUser;
  }

  /**
   * Returns the id of the rules profile in use
   */
  public int getRulesProfileId()
  {
    return rulesProfileId;
  }

  /**
   * Start-up order matters. readConfig comes first and ends the process if the configuration is
   * unreadable. The licence check can also end the process, and it runs before the junk reload and
   * the timers start. An interrupt only shortens the one-second pause.
   */
  public void init()
  {
    readConfig();
    try
    {
      Thread.sleep(1000);
    } catch (InterruptedException ex)
    {
    }

    checkLicense();
    loadJunkEmailsAsync();
    // Any AutoStart value other than "yes" starts suspended. The toggle is selected first so the
    // button shows the suspended state.
    if (System.getProperty("AutoStart", "yes").equals("yes") == true)
    {
      LoggingFW.log(20000, this, "Starting automatic timer...");
      startAutoCheck();
    } else
    {
      btnSuspend.setSelected(true);
      stopAutoCheck();
    }

    checkForUpdatesAtStartup();

    ArchiveManager.beginWork();
  }

  /**
   * Opens the modal rules editor for the current rulesProfileId. show blocks until the dialog
   * closes, and dispose then releases it.
   */
  private void showFilterEditor()
  {
    PopFilterDialog dlg = new PopFilterDialog(this, "Filter Editor", true, rulesProfileId);
    TGlob.centerForm(dlg, this);
    dlg.show();
    dlg.dispose();
  }

  /**
   * Hands the shared profile Vector to the manager dialog, so changes made there are visible to
   * later checks.
   */
  private void showProfileManager()
  {
    PopProfileManager dlg = new PopProfileManager(this, "Profile Manager", true);
    TGlob.centerForm(dlg, this);
    dlg.doModal(popProfiles);
    dlg.dispose();
  }

  private void showUpdateDialog()
  {
    PopMarshallUpdateDialog updDlg = new PopMarshallUpdateDialog(this, "Pop Marshall Update Wizard",
        true);
    TGlob.centerForm(updDlg, this);
    updDlg.show();
    updDlg.dispose();
  }

  public boolean isAutoUpdate()
  {
    return autoUpdate;
  }

  public boolean isWebProxyEnabled()
  {
    return webProxyEnabled;
  }

  public void jMenuFileExit_actionPerformed(ActionEvent e)
  {
    System.exit(0);
  }

  /**
   * Centres the dialog over the frame from its preferred size. For example, a frame of 529x452 at
   * (100,50) and a 300x200 dialog give x = 229/2 + 100 = 214 and y = 252/2 + 50 = 176.
   */
  public void jMenuHelpAbout_actionPerformed(ActionEvent e)
  {
    PopMarshallFrame_AboutBox dlg = new PopMarshallFrame_AboutBox(this);
    Dimension dlgSize = dlg.getPreferredSize();
    Dimension frmSize = getSize();
    Point loc = getLocation();
    dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
        (frmSize.height - dlgSize.height) / 2 + loc.y);
    dlg.setModal(true);
    dlg.pack();
    dlg.show();
  }

  void jMenuItem1_actionPerformed(ActionEvent e)
  {
    // Tab indexes follow the order initComponents adds the tabs: 0 is good, 1 is junk and 2 is the
    // log.
    mainTabs.setSelectedIndex(0);
  }

  void jMenuItem2_actionPerformed(ActionEvent e)
  {
    mainTabs.setSelectedIndex(1);
  }

  void jMenuItem3_actionPerformed(ActionEvent e)
  {
    mainTabs.setSelectedIndex(2);
  }

  /**
   * Builds every widget, wires the listeners and assembles the menus and the three tabs. The
   * tables and tabs must exist before addSelectionListeners, loadIcons and addTablePopupListener
   * run at the end.
   */
  private void initComponents() throws Exception
  {
    contentPane = (JPanel) this.getContentPane();
    contentPane.setLayout(contentLayout);
    this.setSize(new Dimension(529, 452));
    this.setTitle("Pop Marshall");
    statusBar.setMessage(" ");
    mnuFile.setText("File");
    mnuItemExit.setText("Exit");
    mnuItemExit.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jMenuFileExit_actionPerformed(e);
      }
    });
    mnuHelp.setText("Help");
    mnuItemAbout.setText("About");
    mnuItemAbout.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jMenuHelpAbout_actionPerformed(e);
      }
    });
    btnExit.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        btnExitPressed(e);
      }
    });
    btnExit.setMaximumSize(new Dimension(50, 50));
    btnExit.setMinimumSize(new Dimension(50, 50));
    btnExit.setPreferredSize(new Dimension(50, 50));
    btnExit.setToolTipText("Exit PopMarshall");
    btnCheck.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        btnCheckPressed(e);
      }
    });
    btnCheck.setMaximumSize(new Dimension(50, 50));
    btnCheck.setMinimumSize(new Dimension(50, 50));
    btnCheck.setPreferredSize(new Dimension(50, 50));
    btnCheck.setToolTipText("Check for spam now");
    btnSuspend.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        btnSuspend_actionPerformed(e);
      }
    });
    btnSuspend.setMaximumSize(new Dimension(50, 50));
    btnSuspend.setMinimumSize(new Dimension(50, 50));
    btnSuspend.setPreferredSize(new Dimension(50, 50));
    btnSuspend.setToolTipText("Enable/Disable Auto check");
    centerPanel.setLayout(centerLayout);
    mnuItemAddProfile.setText("Add new Profile");
    mnuItemAddProfile.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        showAddProfileDialog();
      }
    });
    // Hidden, so the menu never shows this item. The Options item further down is hidden the same
    // way.
    mnuItemAddProfile.setVisible(false);
    mnuItemCheckNow.setText("Check Now");
    mnuItemCheckNow.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        btnCheckPressed(e);
      }
    });
    logPanel.setLayout(logLayout);
    goodPanel.setLayout(goodLayout);
    goodSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
    junkPanel.setLayout(junkLayout);
    junkSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
    junkSplit.setPreferredSize(new Dimension(12, 17));
    goodBottomPanel.setLayout(goodBottomLayout);
    goodTopPanel.setMinimumSize(new Dimension(10, 10));
    goodTopPanel.setPreferredSize(new Dimension(10, 100));
    goodTopPanel.setLayout(goodTopLayout);
    junkBottomPanel.setLayout(junkBottomLayout);
    junkTopPanel.setPreferredSize(new Dimension(10, 100));
    junkTopPanel.setLayout(junkTopLayout);
    goodLabelsPanel.setPreferredSize(new Dimension(100, 10));
    goodLabelsPanel.setLayout(goodLabelsLayout);
    goodValuesPanel.setLayout(goodValuesLayout);
    // Six grid rows: five header fields, plus the render-HTML checkbox on the good values side.
    goodLabelsLayout.setColumns(1);
    goodLabelsLayout.setRows(6);
    goodValuesLayout.setColumns(1);
    goodValuesLayout.setRows(6);
    goodToLabel.setRequestFocusEnabled(true);
    goodToLabel.setFont(new Font("Dialog", Font.BOLD, 11));
    goodToLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    goodToLabel.setText("To: ");
    goodToLabel.switchColorOrientation();
    goodCcLabel.setFont(new Font("Dialog", Font.BOLD, 11));
    goodCcLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    goodCcLabel.setText("CC: ");
    goodCcLabel.switchColorOrientation();
    goodFromLabel.setFont(new Font("Dialog", Font.BOLD, 11));
    goodFromLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    goodFromLabel.setText("From: ");
    goodFromLabel.switchColorOrientation();
    goodSubjectLabel.setFont(new Font("Dialog", Font.BOLD, 11));
    goodSubjectLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    goodSubjectLabel.setText("Subject: ");
    goodSubjectLabel.switchColorOrientation();
    goodDateLabel.setFont(new Font("Dialog", Font.BOLD, 11));
    goodDateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    goodDateLabel.setText("Date: ");
    goodDateLabel.switchColorOrientation();
    goodToValue.setText("");
    goodCcValue.setText("");
    goodSenderValue.setText("");
    goodSubjectValue.setText("");
    goodDateValue.setText("");
    chkRenderHtml.setText("Render HTML");
    // Listens for mouse clicks rather than item changes, so only clicks on the box trigger
    // re-rendering.
    chkRenderHtml.addMouseListener(new java.awt.event.MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        toggleHtmlRendering(e);
      }
    });
    chkRenderHtml.setVisible(false);
    junkLabelsPanel.setPreferredSize(new Dimension(100, 10));
    junkLabelsPanel.setLayout(junkLabelsLayout);
    junkValuesPanel.setLayout(junkValuesLayout);
    junkLabelsLayout.setColumns(1);
    junkLabelsLayout.setRows(6);
    junkValuesLayout.setColumns(1);
    junkValuesLayout.setRows(6);
    junkToLabel.setFont(new Font("Dialog", Font.BOLD, 11));
    junkToLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    junkToLabel.setText("To: ");
    junkToLabel.switchColorOrientation();
    junkCcLabel.setFont(new Font("Dialog", Font.BOLD, 11));
    junkCcLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    junkCcLabel.setText("CC: ");
    junkCcLabel.switchColorOrientation();
    junkFromLabel.setFont(new Font("Dialog", Font.BOLD, 11));
    junkFromLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    junkFromLabel.setText("From: ");
    junkFromLabel.switchColorOrientation();
    junkSubjectLabel.setFont(new Font("Dialog", Font.BOLD, 11));
    junkSubjectLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    junkSubjectLabel.setText("Subject: ");
    junkSubjectLabel.switchColorOrientation();
    junkDateLabel.setFont(new Font("Dialog", Font.BOLD, 11));
    junkDateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    junkDateLabel.setText("Date: ");
    junkDateLabel.switchColorOrientation();
    junkDateValue.setText("");
    junkSubjectValue.setText("");
    junkSenderValue.setText("");
    junkCcValue.setText("");
    junkToValue.setText("");
    btnRules.setMaximumSize(new Dimension(50, 50));
    btnRules.setMinimumSize(new Dimension(50, 50));
    btnRules.setPreferredSize(new Dimension(50, 50));
    btnRules.setToolTipText("Modify rules");
    btnRules.setMnemonic('0');
    btnRules.setText("");
    btnRules.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        showFilterEditor();
      }
    });
    goodReasonArea.setText("");
    junkBodyScroll.setForeground(Color.black);
    junkBodyPane.setText("");
    junkReasonArea.setText("");
    mnuItemManageProfiles.setText("Manage Profiles");
    mnuItemManageProfiles.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        showProfileManager();
      }
    });
    centerPanel.setBorder(BorderFactory.createEtchedBorder());
    mnuItemViewMessage.setText("View Message");
    mnuItemViewMessage.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        viewMessage();
      }
    });
    mnuItemViewCode.setText("View Code");
    mnuItemViewCode.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        viewCode();
      }
    });
    mnuItemRestore.setText("Restore Message");
    mnuItemRestore.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        restoreMessage();
      }
    });
    mnuItemPurge.setText("Purge");
    mnuItemPurge.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        purgeSelected();
      }
    });
    mnuItemPurgeAll.setText("Purge All");
    mnuItemPurgeAll.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        purgeAllSpam();
      }
    });
    mnuView.setText("View");
    jMenuItem1.setText("Good Emails");
    jMenuItem1.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jMenuItem1_actionPerformed(e);
      }
    });
    jMenuItem2.setText("Junk Emails");
    jMenuItem2.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jMenuItem2_actionPerformed(e);
      }
    });
    jMenuItem3.setText("Log Messages");
    jMenuItem3.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jMenuItem3_actionPerformed(e);
      }
    });
    mnuTools.setText("Tools");
    jMenuItem4.setText("Configure Rules ...");
    jMenuItem4.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        showFilterEditor();
      }
    });
    mnuOptions.setText("Options");
    mnuOptions.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        showOptions();
      }
    });
    mnuOptions.setVisible(false);
    jMenuItem5.setText("Setup Wizard ...");
    jMenuItem5.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        showSetupWizard();
      }
    });
    jMenuItem6.setText("Check for Updates ...");
    jMenuItem6.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        showUpdateDialog();
      }
    });
    // The suspend toggle gets its icon later, from startAutoCheck or stopAutoCheck, not from
    // loadIcons.
    toolBar.add(btnExit);
    toolBar.add(btnCheck);
    toolBar.add(btnSuspend);
    toolBar.add(btnRules, null);
    mnuFile.add(mnuItemManageProfiles);
    mnuFile.add(mnuItemAddProfile);
    mnuFile.add(mnuItemCheckNow);
    mnuFile.addSeparator();
    mnuFile.add(mnuItemExit);
    mnuHelp.add(mnuItemAbout);
    menuBar.add(mnuFile);
    menuBar.add(mnuView);
    menuBar.add(mnuTools);
    menuBar.add(mnuHelp);
    this.setJMenuBar(menuBar);
    contentPane.add(toolBar, BorderLayout.NORTH);
    contentPane.add(statusBar, BorderLayout.SOUTH);
    contentPane.add(centerPanel, BorderLayout.CENTER);
    centerPanel.add(mainTabs, BorderLayout.CENTER);
    mainTabs.add(goodPanel, "Good Messages");
    goodPanel.add(goodSplit, BorderLayout.CENTER);
    // In each split, the message table sits on top and the detail area below. The divider is
    // placed 100 pixels down.
    goodSplit.add(goodBottomPanel, JSplitPane.BOTTOM);
    goodBottomPanel.add(goodTopPanel, BorderLayout.NORTH);
    goodTopPanel.add(goodLabelsPanel, BorderLayout.WEST);
    goodLabelsPanel.add(goodToLabel, null);
    goodLabelsPanel.add(goodCcLabel, null);
    goodLabelsPanel.add(goodFromLabel, null);
    goodLabelsPanel.add(goodSubjectLabel, null);
    goodLabelsPanel.add(goodDateLabel, null);
    goodTopPanel.add(goodValuesPanel, BorderLayout.CENTER);
    goodValuesPanel.add(goodToValue, null);
    goodValuesPanel.add(goodCcValue, null);
    goodValuesPanel.add(goodSenderValue, null);
    goodValuesPanel.add(goodSubjectValue, null);
    goodValuesPanel.add(goodDateValue, null);
    goodSplit.add(goodTableScroll, JSplitPane.TOP);
    goodTableScroll.getViewport().add(goodTable, null);
    // Unlike the good side, the junk values panel is filled further down, after the log tab is
    // added.
    mainTabs.add(junkPanel, "Junk Messages");
    junkPanel.add(junkSplit, BorderLayout.CENTER);
    junkSplit.add(junkBottomPanel, JSplitPane.BOTTOM);
    junkBottomPanel.add(junkTopPanel, BorderLayout.NORTH);
    junkTopPanel.add(junkLabelsPanel, BorderLayout.WEST);
    junkLabelsPanel.add(junkToLabel, null);
    junkLabelsPanel.add(junkCcLabel, null);
    junkLabelsPanel.add(junkFromLabel, null);
    junkLabelsPanel.add(junkSubjectLabel, null);
    junkLabelsPanel.add(junkDateLabel, null);
    junkTopPanel.add(junkValuesPanel, BorderLayout.CENTER);
    junkSplit.add(junkTableScroll, JSplitPane.TOP);
    junkTableScroll.getViewport().add(junkTable, null);
    mainTabs.add(logPanel, "Log Messages");
    logPanel.add(logScroll, BorderLayout.CENTER);
    logScroll.getViewport().add(logArea, null);
    goodValuesPanel.add(chkRenderHtml, null);
    goodBottomPanel.add(goodDetailTabs, BorderLayout.CENTER);
    goodDetailTabs.add(goodBodyScroll, "Email Body");
    goodDetailTabs.add(goodReasonScroll, "Reason");
    goodReasonScroll.getViewport().add(goodReasonArea, null);
    junkValuesPanel.add(junkToValue, null);
    junkValuesPanel.add(junkCcValue, null);
    junkValuesPanel.add(junkSenderValue, null);
    junkValuesPanel.add(junkSubjectValue, null);
    junkValuesPanel.add(junkDateValue, null);
    junkBottomPanel.add(junkDetailTabs, BorderLayout.CENTER);
    junkDetailTabs.add(junkBodyScroll, "Email Body");
    junkBodyScroll.getViewport().add(junkBodyPane, null);
    junkDetailTabs.add(junkReasonScroll, "Reason");
    junkReasonScroll.getViewport().add(junkReasonArea, null);
    goodBodyScroll.getViewport().add(goodBodyPane, null);
    junkPopupMenu.add(mnuItemViewMessage);
    junkPopupMenu.add(mnuItemViewCode);
    junkPopupMenu.add(mnuItemRestore);
    junkPopupMenu.addSeparator();
    junkPopupMenu.add(mnuItemPurge);
    junkPopupMenu.add(mnuItemPurgeAll);
    mnuView.add(jMenuItem1);
    mnuView.add(jMenuItem2);
    mnuView.add(jMenuItem3);
    mnuTools.add(jMenuItem4);
    mnuTools.add(jMenuItem5);
    mnuTools.addSeparator();
    mnuTools.add(mnuOptions);
    mnuTools.add(jMenuItem6);
    goodSplit.setDividerLocation(100);
    junkSplit.setDividerLocation(100);
    addSelectionListeners();
    loadIcons();
    addTablePopupListener();
    // When the window first opens, delayAfterOpen starts its short background pause.
    addWindowListener(new java.awt.event.WindowAdapter()
    {
      public void windowOpened(WindowEvent e)
      {
        delayAfterOpen();
      }
    });
  }

  /**
   * Loads button, tab and window icons from the class path. Any failure is ignored, so the window
   * still opens without them. setIconAt needs the three tabs added earlier.
   */
  private void loadIcons()
  {
    setButtonIcon(btnExit, "images/ExitProgram.gif");
    setButtonIcon(btnCheck, "images/CheckEmail.gif");
    setButtonIcon(btnRules, "images/ModifyRules.gif");

    try
    {
      mainTabs.setIconAt(0, new ImageIcon(ClassLoader.getSystemResource("images/GoodMail.gif")));
      mainTabs.setIconAt(1, new ImageIcon(ClassLoader.getSystemResource("images/JunkMail.gif")));
      mainTabs.setIconAt(2, new ImageIcon(ClassLoader.getSystemResource("images/Log.gif")));

      URL iconURL = ClassLoader.getSystemResource("images/AppIcon.gif");
      if (iconURL != null)
      {
        setIconImage(new ImageIcon(iconURL).getImage());
      }
    } catch (Exception e)
    {
    }
  }

  //Overridden so we can exit when window is closed
  protected void processWindowEvent(WindowEvent e)
  {
    // The superclass runs first so registered window listeners still see the event. Closing then
    // ends the whole process, including any auto-check thread.
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING)
    {
      jMenuFileExit_actionPerformed(null);
    }
  }

  /**
   * Lets the adapter load this frame's stored settings. If it cannot, a message is shown and the
   * process exits.
   */
  private void readConfig()
  {
    PopMarshallAdapter configAdapter = new PopMarshallAdapter();
    if (configAdapter.readProfile(this) == false)
    {
      TGlob.showErrorW(this, "Could not read configuration for PopMarshall. Program will now exit");
      System.exit(0);
    }
  }

  private void addSelectionListeners()
  {
    // Single selection makes getMinSelectionIndex the selected row. Adjusting events are skipped
    // so the details refresh once per change. An empty selection leaves the old details visible.
    goodTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    ListSelectionModel rowSMGood = goodTable.getSelectionModel();
    rowSMGood.addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        if (e.getValueIsAdjusting() == true)
        {
          return;
        }
        ListSelectionModel lsm = (ListSelectionModel) e.getSource();
        if (lsm.isSelectionEmpty() == false)
        {
          int selectedRow = lsm.getMinSelectionIndex();
          showGoodDetails(selectedRow);
        }
      }
    });

    junkTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    ListSelectionModel rowSMJunk = junkTable.getSelectionModel();
    rowSMJunk.addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        if (e.getValueIsAdjusting() == true)
        {
          return;
        }
        ListSelectionModel lsm = (ListSelectionModel) e.getSource();
        if (lsm.isSelectionEmpty() == false)
        {
          int selectedRow = lsm.getMinSelectionIndex();
          showJunkDetails(selectedRow);
        }
      }
    });
  }

  /** Restores the delected message
   * @param sendTo, String
   */
  private void restoreMessage(String sendTo)
  {
    // Reads the stored raw message of the selected junk row and queues it for sending to sendTo. A
    // read failure is shown as an error and nothing is queued.
    int row = junkTable.getSelectedRow();
    EmailMessageHolder oneEmail = (EmailMessageHolder) junkTable.getValueAt(row, EmailSummaryTable.MESSAGE_HOLDER_COL);
    String fileName = RulesProfile.DELETED_FOLDER + TGlob.FILE_SEP + oneEmail.getFileName();
    try
    {
      String fileContents = TGlob.getFileContents(fileName);
      SmtpQueue.getInstance().pushInQueue(fileContents, sendTo);
      TGlob.showMsgW(this, "Mail sucessfully to sent " + sendTo);
    } catch (IOException ex)
    {
      TGlob.showErrorW(this, ex.getMessage());
    }
  }

  /**
   * Chooses the recipient for a restore. It uses the email address of the profile named on the
   * row, and asks the user when no profile has that name, for example for rows marked "Unknown".
   */
  private void restoreMessage()
  {
    String sendTo;
    int row = junkTable.getSelectedRow();
    String profileName = junkTable.getValueAt(row, EmailSummaryTable.PROFILE_NAME_COL).toString();
    PopProfile aProfile = findProfileByName(profileName);
    if (aProfile == null)
    {
      sendTo = TGlob.getInput(this, "Please enter your email address");
    } else
    {
      sendTo = aProfile.getEmail();
    }
    restoreMessage(sendTo);
  }

  /**
   * This method starts UpdatePanel for checking for any new updates.
   */
  private void checkForUpdatesAtStartup()
  {
    if (isAutoUpdate() == false)
    {
      LoggingFW.log(20000, this, "Auto update is turned off");
      return;
    }

    // Runs the update check on its own thread with the current proxy settings, so start-up does
    // not wait on the network.
    Runnable task = new Runnable()
    {
      public void run()
      {
        UpdatePanel updPanel = new UpdatePanel(null);
        updPanel.checkForUpdate(true, proxyUser, proxyPwd, proxyHost, proxyPort);
      }
    };
    new Thread(task).start();
  }

  /**
   * Saves the shared configuration first and then the profile settings. Only a failure of the
   * second save is reported to the user.
   */
  private void saveConfig()
  {
    PopMarshallAdapter configAdapter = new PopMarshallAdapter();
    SpamMarshallConfig.getInstance().saveConfig();
    if (configAdapter.saveProfile(this) == false)
    {
      TGlob.showErrorW(this, "Error! Could not save configuration for PopMarshall.");
    }
  }

  public void setAutoUpdate(boolean autoUpdate)
  {
    this.autoUpdate = autoUpdate;
  }

  public void setCheckingInterval(int newValue)
  {
    checkingInterval = newValue;
  }

  /**
   * A null or blank value selects a default command. An os.name containing "window" in any letter
   * case picks the Windows path, and every other system gets the Unix path.
   */
  public void setEmailViewer(String newValue)
  {
    this.emailViewer = newValue;
    if (emailViewer == null || emailViewer.trim().length() == 0)
    {
      String osName = System.getProperty("os.name");
      if (osName.toLowerCase().indexOf("window") >= 0)
      {
        emailViewer = "C:/Program Files/Outlook Express/msimn.exe /eml:";
      } else
      {
        emailViewer = "/usr/bin/mozilla/";
      }
    }
  }

  public void setProxyHost(String proxyHost)
  {
    this.proxyHost = proxyHost;
  }

  public void setProxyPort(int proxyPort)
  {
    this.proxyPort = proxyPort;
  }

  public void setProxyPwd(String proxyPwd)
  {
    this.proxyPwd = proxyPwd;
  }

  public void setProxyUser(String proxyUser)
  {
    this.proxyUser = proxyUser;
  }

  public void setRulesProfileId(int rulesProfileId)
  {
    this.rulesProfileId = rulesProfileId;
  }

  /** Sets the web proxy enabled status
   * @param enabled, boolean
   */
  public void setWebProxyEnabled(boolean enabled)
  {
    webProxyEnabled = enabled;
  }

  /**
   * Starts the auto-check worker. Each round runs a full pass over all profiles first and then
   * sleeps, so enabling auto-check triggers an immediate check. The Check button and File > Check
   * Now stay disabled while this mode is on, so they cannot start a second pass alongside the loop.
   */
  private void startAutoCheck()
  {
    Runnable task = new Runnable()
    {
      public void run()
      {
        while (autoChecking == true)
        {
          checkAllProfiles();
          try
          {
            // The next run time is now plus the interval. For example, at 10:00:00 with an
            // interval of 20, the status reads "Next email check at 10:20:00" in the local time
            // format.
            GregorianCalendar aCal = new GregorianCalendar();
            aCal.add(Calendar.MINUTE, checkingInterval);
            setStatus("Next email check at "
                + DateFormat.getTimeInstance(DateFormat.MEDIUM).format(aCal.getTime()));
            Thread.sleep(60000 * checkingInterval);
          } catch (InterruptedException ex)
          {
            LoggingFW.log(20000, this, "Worker thread inturrupted");
            checkingThread = null;
            break;
          }
        }
      }
    };
    // The UI changes and the flag are set before the worker starts. If autoChecking were still
    // false, the worker's loop would exit straight away.
    setButtonIcon(btnSuspend, "images/TrafficGreen.gif");
    btnCheck.setEnabled(false);
    mnuItemCheckNow.setEnabled(false);
    autoChecking = true;
    checkingThread = new Thread(task);
    checkingThread.start();
  }

  /**
   * Stops the timed loop and turns manual checks back on. Clearing the flag alone would leave the
   * worker asleep for a full interval, so the interrupt wakes it. A pass already running still
   * completes its current profiles.
   */
  private void stopAutoCheck()
  {
    autoChecking = false;
    setButtonIcon(btnSuspend, "images/TrafficRed.gif");
    setStatus("");
    btnCheck.setEnabled(true);
    mnuItemCheckNow.setEnabled(true);
    if (checkingThread != null)
    {
      checkingThread.interrupt();
    }
  }

  /**
   * Appends to the log tab from any thread. Calls from workers are queued with invokeLater, so log
   * lines appear in the order they were queued.
   */
  private void appendLog(String msg)
  {
    if (SwingUtilities.isEventDispatchThread() == true)
    {
      logArea.append(msg);
    } else
    {
      final String fMsg = msg;
      Runnable task = new Runnable()
      {
        public void run()
        {
          logArea.append(fMsg);
        }
      };
      SwingUtilities.invokeLater(task);
    }
  }

  private void setStatus(String msg)
  {
    // An empty message is replaced by a single space, the same text the status bar gets at
    // start-up.
    if (msg.length() == 0)
    {
      msg = " ";
    }
    if (SwingUtilities.isEventDispatchThread() == true)
    {
      statusBar.setMessage(msg);
    } else
    {
      final String fMsg = msg;
      Runnable task = new Runnable()
      {
        public void run()
        {
          statusBar.setMessage(fMsg);
        }
      };
      SwingUtilities.invokeLater(task);
    }
  }

  /**
   * Shows the raw text of the selected junk message in a modal dialog. A read error is shown as a
   * message instead.
   */
  private void viewCode()
  {
    int row = junkTable.getSelectedRow();
    EmailMessageHolder oneEmail = (EmailMessageHolder) junkTable.getValueAt(row, EmailSummaryTable.MESSAGE_HOLDER_COL);
    String fileName = RulesProfile.DELETED_FOLDER + TGlob.FILE_SEP + oneEmail.getFileName();
    try
    {
      String fileContents = TGlob.getFileContents(fileName);
      GenericEditDialog dlg = new GenericEditDialog(this, "Email code", true);
      TGlob.centerForm(dlg, this);
      dlg.doModal("Email code", fileContents);
    } catch (IOException ex)
    {
      TGlob.showErrorW(this, ex.getMessage());
    }
  }

  /**
   * Builds the viewer command by substituting the stored file path for $FILENAME and runs it.
   * Runtime.exec(String) splits the command on whitespace. A failure to start the viewer is
   * ignored without any message.
   */
  private void viewMessage()
  {
    int row = junkTable.getSelectedRow();
    EmailMessageHolder oneEmail = (EmailMessageHolder) junkTable.getValueAt(row, EmailSummaryTable.MESSAGE_HOLDER_COL);
    String fileName = RulesProfile.DELETED_FOLDER + TGlob.FILE_SEP + oneEmail.getFileName();
    try
    {
      Runtime.getRuntime().exec(TGlob.replaceStr(emailViewer, "$FILENAME", fileName));
    } catch (IOException ex)
    {
      // Do nothing
    }
  }

  /**
   * Called when the window opens. The one-second sleep runs on a separate thread, so the event
   * dispatch thread is never held.
   */
  private void delayAfterOpen()
  {
    Runnable task = new Runnable()
    {
      public void run()
      {
        try
        {
          Thread.sleep(1000);
        } catch (InterruptedException ex)
        {
        }
      }
    };
    new Thread(task).start();
  }
}
