package com.dorvivex.spammarshall.popmarshall;

import com.dorvivex.spammarshall.contract.GUIMessageListener;
import com.dorvivex.spammarshall.gui.label.GradientLabel;
import com.dorvivex.spammarshall.popmarshall.panel.ActivationPanel;
import com.dorvivex.spammarshall.popmarshall.panel.BuddyPanel;
import com.dorvivex.spammarshall.popmarshall.panel.HelpPanel;
import com.dorvivex.spammarshall.popmarshall.panel.KeywordPanel;
import com.dorvivex.spammarshall.popmarshall.panel.MiscConfigPanel;
import com.dorvivex.spammarshall.popmarshall.panel.PopSettings;
import com.dorvivex.spammarshall.popmarshall.panel.WelcomePanel;
import com.dorvivex.spammarshall.popmarshall.panel.WizardPanel;
import com.dorvivex.spammarshall.rulesengine.REProfileManager;
import com.dorvivex.spammarshall.rulesengine.RulesProfile;
import com.dorvivex.spammarshall.util.PopMarshallAdapter;
import com.dorvivex.spammarshall.util.SpamMarshallConfig;
import com.synametrics.commons.util.TGlob;
import com.synametrics.commons.util.logging.LoggingFW;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Pop Marshall setup wizard
 */
public class SetupWizard extends JDialog implements GUIMessageListener {

    BorderLayout borderLayout1 = new BorderLayout();
    JPanel pnlBottomButtons = new JPanel();
    JPanel jPanel2 = new JPanel();
    JPanel jPanel3 = new JPanel();
    GradientLabel lblHeader = new GradientLabel();
    BorderLayout borderLayout2 = new BorderLayout();
    JButton btnNext = new JButton();
    JButton btnBack = new JButton();
    FlowLayout flowLayout1 = new FlowLayout();
    BorderLayout borderLayout3 = new BorderLayout();
    JPanel jPanel4 = new JPanel();
    JPanel pnlHolder = new JPanel();
    JScrollPane jScrollPane1 = new JScrollPane();
    BorderLayout borderLayout4 = new BorderLayout();
    JTextArea txtHelp = new JTextArea();
    BorderLayout borderLayout5 = new BorderLayout();
    JButton btnCancel = new JButton();
    JLabel lblSpacer = new JLabel();

    private WelcomePanel welcomePanel = null;
    private ActivationPanel activationPanel = null;
    private PopSettings popSettingsPanel = null;
    private BuddyPanel buddyPanel = null;
    private KeywordPanel keywordPanel = null;
    private MiscConfigPanel miscConfigPanel = null;
    private HelpPanel helpPanel = null;
    /**
     * Must equal the number of panels stored into the array in the constructor. A larger array
     * leaves null slots, and showPanel ignores a null panel.
     */
    private WizardPanel[] panels = new WizardPanel[7];  // keep updated with no. of panels
    
    /**
     * Wizard panel currently being displayed. This is required to keep track of the 
     * order of panels. 
     */
    private WizardPanel currentPanel = null;
    
    /*
     * index of panel to display at startup
     */
    private int startPanelIndex = 0;
    
    /**
     * This wizard, used as parent for the hour glass and message dialogs
     */
    private Component wizard = null;
    JPanel panel1 = new JPanel();
    TitledBorder titledBorder1;

    /**
     * Default constructor
     */
    public SetupWizard() {

        this(null, "", false, 0);
    }
    
    /**
     * Constructor
     * @param frame Parent of this wizard
     * @param title Title of this wizard
     * @param modal Is wizard modal?
     * @param startPanelIndex Index of panel to start with 
     */
    public SetupWizard(Frame frame, String title, boolean modal, int startPanelIndex) {
        
        super(frame, title, modal);

        this.startPanelIndex = startPanelIndex;  // start panel index
        
        try {           
            
            // Kept in a field because inside the anonymous Runnables below, "this" is the
            // Runnable, not the dialog.
            wizard = this;  
            
            welcomePanel = new WelcomePanel(this);
            activationPanel = new ActivationPanel(this);
            popSettingsPanel = new PopSettings(this);
            buddyPanel = new BuddyPanel(this);
            keywordPanel = new KeywordPanel(this);
            miscConfigPanel = new MiscConfigPanel(this);
            helpPanel = new HelpPanel(this);
                       
            // Navigation order comes from this array, not from the field declarations. Next and
            // Back step through these indexes, and startPanelIndex selects one of them. A
            // startPanelIndex outside 0 to 6 throws in initComponents; the catch below only prints
            // it, and pack() is skipped.
            panels[0] = welcomePanel;
            panels[1] = activationPanel;
            panels[2] = popSettingsPanel;
            panels[3] = miscConfigPanel;
            panels[4] = helpPanel;
            panels[5] = buddyPanel;
            panels[6] = keywordPanel;
                        
            initComponents();
            pack();
            
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }

    }
    
  
    /**
     * Return the index of the current panel
     * @return The index of the current panel
     */
    private int currentPanelIndex() {
        
        // Panels are matched by identity. The result is -1 before any panel has been shown, so
        // goNext would then show index 0 and goBack would do nothing.
        for ( int i=0; i < panels.length; i++ ) {
            if ( currentPanel == panels[i] ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Notifies the controlling wizard
     * @param s Message to set
     */
    public void helpMessage(final String s) {

        // Panels may call this from the worker threads started by goNext and goBack, so the text
        // area is only updated on the event thread.
        Runnable task = new Runnable() {

            public void run() {

                txtHelp.setText(s);
            }
        };

        if ( SwingUtilities.isEventDispatchThread() ) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    private void initComponents() throws Exception {

        titledBorder1 = new TitledBorder("");
        panel1.setLayout(borderLayout1);
        jPanel3.setLayout(borderLayout2);
        lblHeader.setFont(new Font("Dialog", Font.BOLD, 14));
        lblHeader.setText("   Pop Marshall Setup Wizard");
        btnNext.setPreferredSize(new Dimension(80, 25));
        btnNext.setText("Next");
        btnNext.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                goNext();
            }
        });
        btnBack.setPreferredSize(new Dimension(80, 25));
        btnBack.setText("Back");
        btnBack.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                goBack();
            }
        });
        btnCancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                hide();
            }
        });
        pnlBottomButtons.setLayout(flowLayout1);
        flowLayout1.setAlignment(FlowLayout.RIGHT);
        jPanel2.setLayout(borderLayout3);
        jPanel4.setPreferredSize(new Dimension(10, 50));
        jPanel4.setLayout(borderLayout4);
        txtHelp.setFont(new Font("Dialog", Font.PLAIN, 11));
        txtHelp.setForeground(Color.blue);
        txtHelp.setOpaque(false);
        txtHelp.setEditable(false);
        txtHelp.setText("");
        txtHelp.setLineWrap(true);
        txtHelp.setWrapStyleWord(true);
        pnlHolder.setLayout(borderLayout5);
        pnlHolder.setBorder(BorderFactory.createEtchedBorder());
        pnlHolder.setPreferredSize(new Dimension(405, 280));
        jPanel3.setPreferredSize(new Dimension(187, 25));
        btnCancel.setPreferredSize(new Dimension(80, 25));
        btnCancel.setText("Cancel");
        lblSpacer.setText("                                ");
        getContentPane().add(panel1);
        panel1.add(pnlBottomButtons, BorderLayout.SOUTH);
        pnlBottomButtons.add(btnCancel, null);
        pnlBottomButtons.add(lblSpacer, null);
        pnlBottomButtons.add(btnBack, null);
        pnlBottomButtons.add(btnNext, null);
        panel1.add(jPanel2, BorderLayout.CENTER);
        panel1.add(jPanel3, BorderLayout.NORTH);
        jPanel3.add(lblHeader, BorderLayout.CENTER);
        jPanel2.add(jPanel4, BorderLayout.SOUTH);
        jPanel4.add(jScrollPane1, BorderLayout.CENTER);
        jScrollPane1.getViewport().add(txtHelp, null);
        jPanel2.add(pnlHolder, BorderLayout.CENTER);

        // Kept last, after pnlHolder is in the layout, because showPanel adds the first panel into
        // pnlHolder.
        showPanel(panels[startPanelIndex], true); // start with this panel
    }


    /**
     * Switches to the previous panel
     */
    private void goBack() {


        Runnable task = new Runnable() {

            public void run() {

                // With startPanelIndex 2, Back does nothing on panel 2 and goes from panel 3 to
                // panel 2. Panels before the start index are never reached by going back.
                int currentIndex = currentPanelIndex();
                // do not back out of first page
                // also, when starting with non-first panel, do not back out of that panel
                if ( currentIndex > startPanelIndex && currentIndex != 0 ) {
                    showPanel(panels[currentIndex - 1], false);
                }

                TGlob.hourGlass(wizard, false);

            }
        };

        // Disabled before the worker starts so a second click cannot start another thread.
        // showPanel sets the enabled state again from the panel it shows.
        btnBack.setEnabled(false);
        TGlob.hourGlass(wizard, true);
        new Thread(task).start();
    }

    /**
     * Switches to the next panel, or saves and closes the wizard on Finish
     */
    private void goNext() {
        // Set here on the event thread so the message is already visible while the save runs on
        // the worker thread.
        if(btnNext.getText().equals("Finish")){
             helpMessage("Saving configuration. Please wait...");
        }
        Runnable task = new Runnable() {

            public void run() {

                // Finish is detected only by the exact button text, which showPanel copies from
                // the panel's nextTitle().
                if ( btnNext.getText().equals("Finish") ) {
                    saveConfiguration();
                    hide();
                }
                int currentIndex = currentPanelIndex();
                // On the last panel, Next does not advance, so currentIndex + 1 never goes past
                // the array.
                if ( currentIndex != panels.length - 1 ) {
                    showPanel(panels[currentIndex + 1], true);
                }
                TGlob.hourGlass(wizard, false);
            }
        };
        
        btnNext.setEnabled(false);
        TGlob.hourGlass(wizard, true);
        new Thread(task).start();
    }

    /**
     * Save the profile and configuration file
     */
    private void saveConfiguration() {

        // Runs on the worker thread. If no profile exists for the id, nothing is saved and the
        // failure is only logged, with no dialog.
        int rulesProfileId = PopMarshallFrame.getInstance().getRulesProfileId();
        RulesProfile ruleProfile = REProfileManager.getInstance().getProfile(rulesProfileId);
        if ( null == ruleProfile ) {
            LoggingFW.log(40000, this, "No profile available for profile id " + rulesProfileId);
            return;
        }
        // Each save is attempted even if an earlier one failed, and every failure shows its own
        // error dialog.
        if ( !ruleProfile.saveProfile() ) {
            showError("Unable to save rules settings");
        }
        if ( !SpamMarshallConfig.getInstance().saveConfig() ) {
            showError("Unable to save Spam Marshall configuration");
        }

        PopMarshallAdapter pa = new PopMarshallAdapter();
        if ( !pa.saveProfile(PopMarshallFrame.getInstance()) ) {
            showError("Unable to save Pop Marshall configuration");
        }

    }
    
    /**
     * Show an error dialog
     * @param s The error message to show
     */
    public void showError(final String s) {

        // Called from the worker thread during saving, so the dialog is opened on the event
        // thread.
        Runnable task = new Runnable() {

            public void run() {

                TGlob.showErrorW(wizard, s);
            }
        };

        if ( SwingUtilities.isEventDispatchThread() ) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }

    }

    /**
     * Show a message dialog
     * @param s The message to show
     */
    public void showMessage(final String s) {

        Runnable task = new Runnable() {
            public void run() {
                TGlob.showMsgW(wizard, s);
            }
        };

        if ( SwingUtilities.isEventDispatchThread() ) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }
    
    
    /**
     * Switch to the passed panel. Makes sure the current panel allows itself to be switched away by calling its leaving method
     * @param aPanel The panel to display
     * @param isNext Whether the user is going next or backward. Passed to leaving() and entering() method of WizardPanel
     */
    private void showPanel(WizardPanel aPanel, boolean isNext) {
        
        if ( aPanel == null ) {
            return;
        }

        // leaving() lets the current panel refuse the switch. On refusal the buttons are set from
        // the current panel's enableNext() and enableBack(), and the current panel stays
        // displayed.
        if ( currentPanel == null || currentPanel.leaving(isNext) ) {
            ;  // ok, move on
        } else {
            btnNext.setEnabled(currentPanel.enableNext());
            btnBack.setEnabled(currentPanel.enableBack());
            return;
        }

        // leaving() and entering() run on the calling thread, which for Next and Back is the
        // worker thread. If entering() returns false, currentPanel is unchanged and its buttons
        // are enabled again.
        if ( !aPanel.entering(isNext) ) {
            if ( currentPanel != null ) {
                btnNext.setEnabled(currentPanel.enableNext());
                btnBack.setEnabled(currentPanel.enableBack());
            }
            return;
        }        

        // currentPanel is assigned inside the task. When the task is queued with invokeLater,
        // currentPanelIndex() keeps returning the old index until it runs.
        Runnable task = new Runnable() {

            public void run() {                

                btnNext.setText(aPanel.nextTitle());  
                btnBack.setText(aPanel.backTitle());
                btnNext.setEnabled(aPanel.enableNext());
                btnBack.setEnabled(aPanel.enableBack());

                pnlHolder.removeAll();
                pnlHolder.add(aPanel, BorderLayout.CENTER);
                // Refreshes the holder so the newly added panel is laid out and painted after
                // removeAll().
                pnlHolder.updateUI();                
                
                currentPanel = aPanel;
            }
        };

        if ( SwingUtilities.isEventDispatchThread() ) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }
   
}
