/*
 * Keeps a buddy list of sender filters for the rules profile whose id comes from PopMarshallFrame,
 * and edits that profile's sender filter vector in place. Entering the panel rebuilds the list
 * from the profile, keeping only filters with origin 3. Adding a buddy creates a filter with
 * origin 3 and puts the same object into both the list model and the profile vector. Deleting
 * removes that object from both. Leaving the panel never blocks or copies anything, because every
 * change is already in the profile.
 */
package com.dorvivex.spammarshall.popmarshall.panel;

import com.dorvivex.spammarshall.contract.GUIMessageListener;
import com.dorvivex.spammarshall.popmarshall.PopMarshallFrame;
import com.dorvivex.spammarshall.rulesengine.ContentFilter;
import com.dorvivex.spammarshall.rulesengine.REProfileManager;
import com.dorvivex.spammarshall.rulesengine.RulesProfile;
import com.dorvivex.spammarshall.rulesengine.SenderFilter;
import com.synametrics.commons.util.TGlob;
import com.synametrics.commons.util.logging.LoggingFW;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * This panel allows the user to setup his buddy list or addresses he/she
 * trusts.
 */
public class BuddyPanel extends WizardPanel {
    GUIMessageListener view;
    BorderLayout borderLayout1 = new BorderLayout();
    JLabel jLabel1 = new JLabel();
    BorderLayout borderLayout2;
    JPanel jPanel1;
    JPanel jPanel2;
    BorderLayout borderLayout3;
    JPanel jPanel3;
    JPanel jPanel4;
    JPanel jPanel5;
    FlowLayout flowLayout1;
    JTextField txtNewBuddy;
    JButton btnAddNew;
    BorderLayout borderLayout4;
    JTextArea jTextArea1;
    BorderLayout borderLayout5;
    JLabel jLabel2;
    JScrollPane jScrollPane1;
    /**
     * Holds the same SenderFilter objects as the profile's sender filter vector, so the JList
     * shows each one through its toString, and removing an entry by object reference matches the
     * entry in the vector too.
     */
    DefaultListModel buddyListModel;
    JList lstExistingBuddies;

    /**
     * Constructor
     * 
     * @param view
     *            A reference to the main GUI view, which is used to update the
     *            GUI using the few methods exposed
     */
    public BuddyPanel(GUIMessageListener view) {
        super();
        // jbInit attaches listeners to lstExistingBuddies and puts it in the scroll pane, so the
        // model and the list must exist before it runs.
        buddyListModel = new DefaultListModel();
        lstExistingBuddies = new JList(buddyListModel);
        try {
            this.view = view;
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public BuddyPanel() {
        super();
        buddyListModel = new DefaultListModel();
        lstExistingBuddies = new JList(buddyListModel);
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds a buddy
     */
    private void addBuddy() {
        // Empty or whitespace-only input is ignored. Pressing Enter in an empty field adds
        // nothing, but the text that is added is not trimmed.
        if (txtNewBuddy.getText().trim().length() == 0) {
            return;
        }

        /*
         * Go and add the buddy to the profile. Get the profile first, then add
         * the buddy
         */
        int rulesProfileId = PopMarshallFrame.getInstance().getRulesProfileId();
        RulesProfile ruleProfile = REProfileManager.getInstance().getProfile(rulesProfileId);
        Vector sFilters = ruleProfile.getSenderFilters();
        // The new filter matches case-insensitively with the contains operator and has weight
        // -1000. Origin 3 is the value loadBuddies uses to pick buddy entries, so the new entry
        // shows up again on the next reload. For example, typing "example.com" stores that text as
        // the filter value.
        SenderFilter aFilter = new SenderFilter();
        aFilter.setMatchCase(false);
        aFilter.setOperator(ContentFilter.OPP_CONTAINS);
        aFilter.setOrigin(3);
        aFilter.setValue(txtNewBuddy.getText());
        aFilter.setWeight(-1000);
        // Updates the model and the vector together so the list and the profile stay in step
        // without a reload. Nothing checks for duplicates, so adding the same address twice
        // creates two filters.
        buddyListModel.addElement(aFilter);
        sFilters.add(aFilter);
        txtNewBuddy.setText("");
    }

    /**
     * Method called when the user enters this panel
     */
    public boolean entering(boolean isNext) {
        view.helpMessage("Tip: Don't worry if you cannot remember all emails. You can always come back at a later time to add/modify new addresses");
        // Reloads on every entry, so changes made to the profile elsewhere appear here.
        // loadBuddies clears the model first, so entering the panel again does not duplicate rows.
        loadBuddies();
        return true;
    }

    /**
     * Loads the buddies from the rules profile
     */
    private void loadBuddies() {
        // Clears the model before the profile lookup, so when no profile exists the list is left
        // empty instead of showing stale entries.
        buddyListModel.clear();

        /* 
         * Add all existing buddies to the list
         */
        int rulesProfileId = PopMarshallFrame.getInstance().getRulesProfileId();
        RulesProfile ruleProfile = REProfileManager.getInstance().getProfile(rulesProfileId);
        if (ruleProfile == null) {
            LoggingFW.log(40000, this, "No profile available for profile id " + rulesProfileId);
            return;
        }
        Vector sFilters = ruleProfile.getSenderFilters();
        for (int i = 0; i < sFilters.size(); i++) {
            SenderFilter aFilter = (SenderFilter) sFilters.get(i);
            // Sender filters with any other origin stay in the profile but are never shown or
            // deleted here.
            if (aFilter.getOrigin() != 3) {
                continue;
            }
            buddyListModel.addElement(aFilter);
        }
    }

    /**
     * Builds the panel's components and layout.
     */
    void jbInit() throws Exception {
        this.setLayout(borderLayout1);
        jLabel1.setFont(new java.awt.Font("Dialog", Font.BOLD, 14));
        jLabel1.setText("   Buddy list");
        borderLayout2 = new BorderLayout();
        jPanel2 = new JPanel();
        jPanel2.setLayout(borderLayout2);
        borderLayout3 = new BorderLayout();
        jPanel1 = new JPanel();
        jPanel3 = new JPanel();
        jPanel4 = new JPanel();
        jPanel5 = new JPanel();
        flowLayout1 = new FlowLayout();
        jPanel1.setLayout(borderLayout3);
        jPanel5.setLayout(flowLayout1);
        flowLayout1.setAlignment(FlowLayout.LEFT);
        txtNewBuddy = new JTextField();
        txtNewBuddy.setPreferredSize(new Dimension(200, 21));
        txtNewBuddy.setText("");
        txtNewBuddy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                /* Add a buddy when either btnAddNew is pressed or Enter pressed in the text field */
                addBuddy();
            }
        });
        txtNewBuddy.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(FocusEvent e) {
                view.helpMessage("Enter either a full email address or part of the address, such as domain name.");
            }
        });
        lstExistingBuddies.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(FocusEvent e) {
                view.helpMessage("This a list of existing email addresses that are in your buddy list. Hit the delete key to remove.");
            }
        });
        // Uses keyReleased, so one press of Delete triggers one deletion attempt even if the key
        // auto-repeats while held.
        lstExistingBuddies.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    deleteSelectedBuddy();
                }
            }
        });

        btnAddNew = new JButton();
        btnAddNew.setText("Add");
        btnAddNew.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addBuddy();
            }
        });

        jPanel4.setPreferredSize(new Dimension(150, 10));
        borderLayout4 = new BorderLayout();
        jPanel4.setLayout(borderLayout4);

        jTextArea1 = new JTextArea();
        jTextArea1.setEnabled(true);
        jTextArea1.setFont(new java.awt.Font("Dialog", Font.PLAIN, 12));
        jTextArea1.setOpaque(false);
        jTextArea1.setEditable(false);
        jTextArea1
                .setText("Every email address or domain name that exists in your buddy list will be considered a trusted sender. Therefore, every email that is sent from them will be accepted");
        jTextArea1.setLineWrap(true);
        jTextArea1.setWrapStyleWord(true);

        borderLayout5 = new BorderLayout();
        jPanel3.setLayout(borderLayout5);

        jLabel2 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jLabel2.setText("Existing buddies");
        borderLayout3.setHgap(5);
        borderLayout3.setVgap(5);
        this.add(jPanel1, java.awt.BorderLayout.CENTER);
        jPanel1.add(jPanel3, BorderLayout.CENTER);
        jPanel1.add(jPanel4, java.awt.BorderLayout.EAST);
        jPanel1.add(jPanel5, java.awt.BorderLayout.NORTH);
        jPanel5.add(txtNewBuddy, null);
        jPanel5.add(btnAddNew, null);
        this.add(jPanel2, java.awt.BorderLayout.NORTH);
        jPanel2.add(jLabel1, BorderLayout.CENTER);
        jPanel4.add(jTextArea1, BorderLayout.CENTER);
        jPanel3.add(jLabel2, BorderLayout.NORTH);
        jPanel3.add(jScrollPane1, BorderLayout.CENTER);
        jScrollPane1.getViewport().add(lstExistingBuddies, null);
    }

    /**
     * Method called to handle user leaving the panel. This is the place to move
     * the values of the variables to their respective destinations if any. Also
     * here is the place to stop the user if things entered are not valid
     * 
     * @param isNext
     *            indicates whether the user wants to go back or next. True is
     *            for next, false all others
     */
    public boolean leaving(boolean isNext) {
        // Never stops navigation, because addBuddy and deleteSelectedBuddy have already written
        // their changes into the profile vector.
        return true;
    }

    /**
     * Deletes the selected buddy
     */
    private void deleteSelectedBuddy() {
        // getSelectedValue returns only the first selected item, so when several rows are
        // selected, a single Delete removes just that one.
        SenderFilter sFilter = (SenderFilter) lstExistingBuddies.getSelectedValue();
        if (sFilter == null) {
            return;
        }
        // Asks for confirmation before touching the profile. If the user declines, both the vector
        // and the model are left unchanged.
        if (TGlob.ask(this, "Are you sure you want to delete this rule?") == false) {
            return;
        }
        int rulesProfileId = PopMarshallFrame.getInstance().getRulesProfileId();
        RulesProfile ruleProfile = REProfileManager.getInstance().getProfile(rulesProfileId);
        Vector sFilters = ruleProfile.getSenderFilters();
        // Vector.remove(Object) removes the first element equal to this filter. Because the list
        // holds the same objects as the vector, this removes the entry that was selected, or its
        // first duplicate.
        sFilters.remove(sFilter);
        buddyListModel.removeElement(sFilter);
    }
}
