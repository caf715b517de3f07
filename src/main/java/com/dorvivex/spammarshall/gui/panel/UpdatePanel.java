/*
 * Lets the user check for and download program updates, optionally through a proxy, and shows
 * download progress. The button starts a new thread that reads the proxy fields in checkWithProxy
 * and calls the synchronized checkForUpdate. That method asks a VersionManager whether files need
 * updating and, unless silent or refused by the user, starts the download. The panel passes itself
 * as the DownloadViewer, so progress comes back through the download callbacks, which run their
 * Swing work on the event dispatch thread whether called on it or not. The updating and
 * silentUpdate fields carry state from the check to those callbacks.
 */
package com.dorvivex.spammarshall.gui.panel;

import com.dorvivex.spammarshall.contract.AutoUpdateListener;
import com.dorvivex.spammarshall.contract.DownloadViewer;
import com.dorvivex.spammarshall.util.SpamMarshallConfig;
import com.dorvivex.spammarshall.util.VersionManager;
import com.synametrics.commons.util.TGlob;
import com.synametrics.commons.util.logging.LoggingFW;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class UpdatePanel extends JPanel implements DownloadViewer
{
    BorderLayout borderLayout1 = new BorderLayout();
    BorderLayout borderLayout10 = new BorderLayout();
    BorderLayout borderLayout11 = new BorderLayout();
    BorderLayout borderLayout12 = new BorderLayout();
    BorderLayout borderLayout9 = new BorderLayout();
    JButton btnCheckForUpdate = new JButton();
    JCheckBox chkAutoUpdate = new JCheckBox();
    JCheckBox chkEnableProxy = new JCheckBox();
    /**
     * Set true when a download is started and reset only in downloadEnded, so every check returns
     * at once until that callback arrives; volatile so the write from the callback's thread is
     * seen by checking threads.
     */
    private volatile boolean updating = false;
    /**
     * Whether the running download was started without asking (the check at start).
     */
    private boolean silentUpdate = false;
    FlowLayout flowLayout3 = new FlowLayout();
    GridLayout gridLayout2 = new GridLayout();
    JLabel jLabel12 = new JLabel();
    JLabel jLabel13 = new JLabel();
    JLabel jLabel14 = new JLabel();
    JPanel jPanel10 = new JPanel();
    JPanel jPanel11 = new JPanel();
    JPanel jPanel12 = new JPanel();
    JPanel jPanel13 = new JPanel();
    JPanel jPanel14 = new JPanel();
    JPanel jPanel15 = new JPanel();
    JPanel jPanel16 = new JPanel();
    JPanel jPanel17 = new JPanel();
    JPanel jPanel19 = new JPanel();
    JPanel jPanel20 = new JPanel();
    JPanel jPanel22 = new JPanel();
    JPanel jPanel23 = new JPanel();
    JLabel lblLiveUpdStatus = new JLabel();
    JLabel lblProxyHost = new JLabel();
    JLabel lblProxyPort = new JLabel();
    JLabel lblProxyPwd = new JLabel();
    JLabel lblProxyUser = new JLabel();
    JProgressBar pgbCurrent = new JProgressBar();
    JProgressBar pgbOverAll = new JProgressBar();
    JPanel pnlLiveUpdate = new JPanel();
    TitledBorder titledBorder1;
    TitledBorder titledBorder2;
    JTextField txtProxyHost = new JTextField();
    JTextField txtProxyPort = new JTextField();
    JTextField txtProxyPwd = new JTextField();
    JTextField txtProxyUser = new JTextField();
    /**
     * May be null; every use below is guarded, and when it is non-null the hourglass calls require
     * it to be a Component.
     */
    AutoUpdateListener view;

    /**
     * view is assigned before jbInit because jbInit reads it to set the initial auto-update state;
     * an exception in jbInit is printed and leaves the panel partly built.
     */
    public UpdatePanel(AutoUpdateListener viewer)
    {
        this.view = viewer;
        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Any exception while loading the image is logged and leaves the button without an icon.
     */
    private void setButtonIcon(AbstractButton newButton, String imageName)
    {
        try
        {
            newButton.setIcon(new ImageIcon(ClassLoader.getSystemResource(imageName)));
        }
        catch (Exception e)
        {
            LoggingFW.log(30000,
                          this,
                          "Error loading " + imageName + " file");
        }
    }

    /**
     * In silent mode the download starts without asking and the "up to date" message is skipped;
     * the outcome is still logged. One check runs at a time, so a second click waits for the
     * first check and then finds the download it started.
     */
    public synchronized void checkForUpdate(boolean silent,
                               String username,
                               String password,
                               String host,
                               int port)
    {
        if (updating) return;
        // Stored before the view check so downloadEnded, which may run on another thread, knows
        // whether to notify the view.
        silentUpdate = silent;
        // The view can veto the check; returning here happens before the hourglass is shown, so
        // nothing needs undoing.
        if (view != null && !view.isItOkToCheck()) return;

        if (view != null) TGlob.hourGlass((Component) view, true);

        // host is null and port 0 when the proxy is disabled, since checkWithProxy only fills them
        // when its box is ticked.
        VersionManager vm = new VersionManager(host, port, username, password);
        // The panel is passed as the viewer, so the manager can report through the
        // downloadStatusMessage and download callbacks.
        if (vm.isUpdateRequired(this))
        {
            if (!silent)
            {
                if (TGlob.ask(this,
                              "One or more files needs to be updated. Would you like to update your copy of Spam Marshall now?"))
                {
                    // updating is raised before the download starts, so a check that runs while it
                    // is in progress returns at the first line.
                    updating = true;
                    vm.downloadRequiredResources(this);
                }
            }
            else
            {
                updating = true;
                vm.downloadRequiredResources(this);
            }
        }
        else
        {
            LoggingFW.log(20000, this, "All files are up to date. No update is required");
            if (!silent)
            {
                TGlob.showMsgW(this,
                               "All your files are up to date. No update is required");
            }
        }

        // Reached on every path after the view check passed, whether or not an update ran.
        if (view != null) TGlob.hourGlass((Component) view, false);
    }

    /**
     * With the proxy unticked all credentials stay null and port stays 0. With it ticked, port
     * text "8080" gives 8080, while "" or "80a" throws NumberFormatException, which logs, shows an
     * error unless silent, and returns without checking.
     */
    private void checkWithProxy(boolean silent)
    {
        String username = null;
        String password = null;
        String host = null;
        int port = 0;

        if (chkEnableProxy.isSelected())
        {
            host = txtProxyHost.getText();
            try
            {
                port = Integer.parseInt(txtProxyPort.getText());
            }
            catch (NumberFormatException ex)
            {
                LoggingFW.log(30000, this, "Invalid value specified for Port");
                if (!silent)
                    TGlob.showErrorW(this, "You must specify a valid port for the proxy server. ");

                return;
            }

            username = txtProxyUser.getText();
            password = txtProxyPwd.getText();
        }

        checkForUpdate(silent, username, password, host, port);
    }

    /**
     * The check runs on a new thread, so the event dispatch thread stays free while VersionManager
     * works; dialogs that checkForUpdate shows are then opened from that thread.
     */
    private void checkInBackground()
    {
        Runnable runme = new Runnable()
        {
            public void run()
            {
                checkWithProxy(false);
            }
        };
        new Thread(runme).start();
    }

    /**
     * The total is ignored; both bars are driven only by downloadStatus.
     */
    public void downloadCount(int totalCount)
    {

    }

    /**
     * Resets the status text and both bars and, for a check that was not silent, tells the view
     * the update completed.
     */
    public void downloadEnded()
    {
        Runnable runme = new Runnable()
        {
            public void run()
            {
                lblLiveUpdStatus.setText("Download completed successfully");
                pgbCurrent.setValue(0);
                pgbOverAll.setValue(0);

                if (view != null && !silentUpdate)
                {
                    // Only notify the view when the update was started manually
                    view.liveUpdateCompleted(true);
                }
            }
        };

        // Cleared on the calling thread before the runnable runs, so a new check can start even if
        // the reset is still queued.
        updating = false;
        // Runs inline when already on the event dispatch thread, otherwise queues the runnable
        // without waiting.
        if (SwingUtilities.isEventDispatchThread())
            runme.run();
        else SwingUtilities.invokeLater(runme);
    }

    /**
     * Only shows the message; updating, the status text and the progress bars are left as they
     * are.
     */
    public void downloadError(final String errorMessage)
    {
        final Component me = this;
        Runnable runme = new Runnable()
        {
            public void run()
            {
                TGlob.showErrorW(me, errorMessage);
            }
        };

        if (SwingUtilities.isEventDispatchThread())
            runme.run();
        else SwingUtilities.invokeLater(runme);
    }

    public void downloadStarted(String name, int size)
    {
        Runnable runme = new Runnable()
        {
            public void run()
            {
                lblLiveUpdStatus.setText("Downloading ...");
            }
        };

        if (SwingUtilities.isEventDispatchThread())
            runme.run();
        else SwingUtilities.invokeLater(runme);
    }

    /**
     * Values go straight to the widgets. For (5120, 40, 75) the label reads "Bytes: 5120", the
     * current-file bar shows 75 and the overall bar 40, within JProgressBar's default 0 to 100
     * range.
     */
    public void downloadStatus(final int bytesDownloaded,
                               final int totalPercentDone,
                               final int currentPercentDone)
    {
        Runnable runme = new Runnable()
        {
            public void run()
            {
                lblLiveUpdStatus.setText("Bytes: " + bytesDownloaded);
                pgbCurrent.setValue(currentPercentDone);
                pgbOverAll.setValue(totalPercentDone);
            }
        };

        if (SwingUtilities.isEventDispatchThread())
            runme.run();
        else SwingUtilities.invokeLater(runme);
    }

    /**
     * type 1 shows an information message and any other value an error. Off the event dispatch
     * thread, invokeAndWait blocks the caller until the runnable finishes, and interruption or an
     * exception inside the runnable is ignored.
     */
    public void downloadStatusMessage(final String msg, final int type)
    {
        final Component me = this;
        Runnable runme = new Runnable()
        {
            public void run()
            {
                if (type == 1)
                    TGlob.showMsgW(me, msg);
                else TGlob.showErrorW(me, msg);
            }
        };
        if (SwingUtilities.isEventDispatchThread())
            runme.run();
        else
        {
            try
            {
                SwingUtilities.invokeAndWait(runme);
            }
            catch (InterruptedException ex1)
            {
            }
            catch (InvocationTargetException ex1)
            {
            }
        }
    }

    /**
     * Keeps all four proxy labels and fields enabled exactly when the proxy box is ticked.
     */
    private void updateProxyFields()
    {
        lblProxyHost.setEnabled(chkEnableProxy.isSelected());
        lblProxyPort.setEnabled(chkEnableProxy.isSelected());
        lblProxyUser.setEnabled(chkEnableProxy.isSelected());
        lblProxyPwd.setEnabled(chkEnableProxy.isSelected());
        txtProxyHost.setEnabled(chkEnableProxy.isSelected());
        txtProxyPort.setEnabled(chkEnableProxy.isSelected());
        txtProxyUser.setEnabled(chkEnableProxy.isSelected());
        txtProxyPwd.setEnabled(chkEnableProxy.isSelected());
    }

    public String getProxyHost()
    {
        return txtProxyHost.getText();
    }

    /**
     * Returns the raw text; the port is only parsed, and checked, in checkWithProxy.
     */
    public String getProxyPort()
    {
        return txtProxyPort.getText();
    }

    public String getProxyPwd()
    {
        return txtProxyPwd.getText();
    }

    public String getProxyUser()
    {
        return txtProxyUser.getText();
    }

    public boolean isAutoUpdateEnabled()
    {
        return chkAutoUpdate.isSelected();
    }

    public boolean isProxyEnabled()
    {
        return chkEnableProxy.isSelected();
    }

    /**
     * Builds the layout. jPanel14 (proxy settings) and jPanel22 (status row) use no layout
     * manager, so their children are placed only by the setBounds calls.
     */
    void jbInit() throws Exception
    {
        titledBorder1 = new TitledBorder("");
        titledBorder2 = new TitledBorder("");
        jPanel10.setLayout(flowLayout3);
        jLabel13.setText("Current File Progress");
        // The initial tick comes from the view; the check just below can override it.
        if (view != null) chkAutoUpdate.setSelected(view.isAutoUpdate());

        // The instance returned is discarded; the call is made before CURRENT_PROG is read.
        SpamMarshallConfig.getInstance();
        // When CURRENT_PROG is 4, auto update is forced off and the box disabled, regardless of
        // what the view reported.
        if (SpamMarshallConfig.CURRENT_PROG == 4)
        {
            chkAutoUpdate.setSelected(false);
            chkAutoUpdate.setEnabled(false);
        }

        chkAutoUpdate.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The view hears of a user click here; setAutoCheck changes the box without
                // reaching this listener.
                if (view != null) view.autoUpdateStateChanged(chkAutoUpdate.isSelected());
                autoCheckChanged();
            }
        });
        chkAutoUpdate.setText("Automatically check for new updates   ");
        jLabel12.setBounds(new Rectangle(0, 4, 74, 15));
        jLabel12.setText("Status:");
        this.setLayout(borderLayout1);
        borderLayout10.setHgap(10);
        borderLayout10.setVgap(0);
        jLabel14.setText("Overall Progress");
        lblLiveUpdStatus.setText("");
        lblLiveUpdStatus.setBounds(new Rectangle(81, 4, 370, 15));
        gridLayout2.setColumns(1);
        // One column of four rows, filled in add order: label, current bar, label, overall bar.
        gridLayout2.setRows(4);
        jPanel11.setPreferredSize(new Dimension(10, 100));
        jPanel11.setLayout(borderLayout11);
        pnlLiveUpdate.setLayout(borderLayout9);
        jPanel12.setBorder(null);
        jPanel12.setLayout(borderLayout10);
        jPanel22.setLayout(null);
        // The status row has no layout manager, so this fixed height of 30 sets how tall it is in
        // jPanel17's south slot.
        jPanel22.setPreferredSize(new Dimension(1, 30));
        borderLayout11.setHgap(10);
        borderLayout11.setVgap(10);
        jPanel17.setLayout(borderLayout12);
        flowLayout3.setAlignment(FlowLayout.LEFT);
        btnCheckForUpdate.setText("Check for updates");
        btnCheckForUpdate.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                checkInBackground();
            }
        });
        jPanel23.setLayout(gridLayout2);
        // The box is unticked at this point, so all proxy controls start disabled until
        // setEnableProxy or a click changes it.
        lblProxyPort.setEnabled(chkEnableProxy.isSelected());
        lblProxyPort.setHorizontalAlignment(SwingConstants.RIGHT);
        lblProxyPort.setText("Port");
        lblProxyPort.setBounds(new Rectangle(239, 52, 36, 22));
        lblProxyHost.setEnabled(chkEnableProxy.isSelected());
        lblProxyHost.setHorizontalAlignment(SwingConstants.RIGHT);
        lblProxyHost.setText("Proxy Host:");
        lblProxyHost.setBounds(new Rectangle(13, 49, 79, 23));
        lblProxyUser.setEnabled(chkEnableProxy.isSelected());
        lblProxyUser.setHorizontalAlignment(SwingConstants.RIGHT);
        lblProxyUser.setText("User:");
        lblProxyUser.setBounds(new Rectangle(17, 81, 74, 21));
        txtProxyHost.setEnabled(chkEnableProxy.isSelected());
        txtProxyHost.setBounds(new Rectangle(96, 51, 142, 21));
        chkEnableProxy.setText("Enable Proxy Server");
        chkEnableProxy.setBounds(new Rectangle(13, 22, 159, 23));
        chkEnableProxy.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                updateProxyFields();
            }
        });
        txtProxyPort.setEnabled(chkEnableProxy.isSelected());
        txtProxyPort.setBounds(new Rectangle(284, 51, 53, 21));
        txtProxyUser.setEnabled(chkEnableProxy.isSelected());
        txtProxyUser.setBounds(new Rectangle(96, 82, 113, 21));
        txtProxyPwd.setEnabled(chkEnableProxy.isSelected());
        txtProxyPwd.setBounds(new Rectangle(96, 110, 113, 21));
        jPanel14.setLayout(null);
        lblProxyPwd.setEnabled(chkEnableProxy.isSelected());
        lblProxyPwd.setHorizontalAlignment(SwingConstants.RIGHT);
        lblProxyPwd.setText("Password:");
        lblProxyPwd.setBounds(new Rectangle(-2, 109, 93, 22));
        jPanel14.setBorder(titledBorder2);
        jPanel10.add(chkAutoUpdate, null);
        jPanel10.add(btnCheckForUpdate, null);
        pnlLiveUpdate.add(jPanel11, BorderLayout.SOUTH);
        pnlLiveUpdate.add(jPanel10, BorderLayout.NORTH);
        jPanel22.add(jLabel12, null);
        jPanel22.add(lblLiveUpdStatus, null);
        jPanel17.add(jPanel23, BorderLayout.CENTER);
        jPanel17.add(jPanel22, BorderLayout.SOUTH);
        jPanel23.add(jLabel13, null);
        jPanel23.add(pgbCurrent, null);
        jPanel23.add(jLabel14, null);
        jPanel23.add(pgbOverAll, null);
        jPanel11.add(jPanel19, BorderLayout.WEST);
        jPanel11.add(jPanel20, BorderLayout.EAST);
        pnlLiveUpdate.add(jPanel12, BorderLayout.CENTER);
        jPanel11.add(jPanel17, BorderLayout.CENTER);
        jPanel12.add(jPanel13, BorderLayout.WEST);
        jPanel12.add(jPanel15, BorderLayout.EAST);
        jPanel12.add(jPanel16, BorderLayout.NORTH);
        jPanel12.add(jPanel14, BorderLayout.CENTER);
        jPanel14.add(chkEnableProxy, null);
        jPanel14.add(lblProxyHost, null);
        jPanel14.add(txtProxyHost, null);
        jPanel14.add(txtProxyUser, null);
        jPanel14.add(txtProxyPwd, null);
        jPanel14.add(lblProxyUser, null);
        jPanel14.add(lblProxyPwd, null);
        jPanel14.add(txtProxyPort, null);
        jPanel14.add(lblProxyPort, null);
        this.add(pnlLiveUpdate, BorderLayout.CENTER);

        // The icon is loaded last, after the button is in place; a failure only leaves it without
        // an icon.
        this.setButtonIcon(btnCheckForUpdate, "images/ManualCheck.gif");
    }

    /**
     * Changes only the box; setSelected fires no ActionEvent, so the view's autoUpdateStateChanged
     * is not called from here.
     */
    public void setAutoCheck(boolean selected)
    {
        chkAutoUpdate.setSelected(selected);
    }

    public void setEnableProxy(boolean enabled)
    {
        // setSelected fires no ActionEvent, so the proxy fields are brought in line here.
        chkEnableProxy.setSelected(enabled);
        updateProxyFields();
    }

    public void setProxyHost(String text)
    {
        txtProxyHost.setText(text);
    }

    public void setProxyPort(String text)
    {
        txtProxyPort.setText(text);
    }

    public void setProxyPwd(String text)
    {
        txtProxyPwd.setText(text);
    }

    public void setProxyUser(String text)
    {
        txtProxyUser.setText(text);
    }

    private void autoCheckChanged()
    {
        if (chkAutoUpdate.isSelected())
        {
        }
    }

}
