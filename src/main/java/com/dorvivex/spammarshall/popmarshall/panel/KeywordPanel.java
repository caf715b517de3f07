/*
 * Lists and edits the keyword body filters of the current rules profile as one wizard step. Each
 * time the step is entered, refreshKeywordList rebuilds the list model from the profile's body
 * filters, keeping only those with origin 3. addKeyword and deleteKeyword then change the
 * profile's filter Vector and the list model together, so the same BodyFilter objects sit in both.
 * The profile is looked up afresh on every call through the frame's current profile id, so the
 * panel caches nothing about it.
 */
package com.dorvivex.spammarshall.popmarshall.panel;

import com.dorvivex.spammarshall.contract.GUIMessageListener;
import com.dorvivex.spammarshall.popmarshall.PopMarshallFrame;
import com.dorvivex.spammarshall.rulesengine.BodyFilter;
import com.dorvivex.spammarshall.rulesengine.ContentFilter;
import com.dorvivex.spammarshall.rulesengine.REProfileManager;
import com.dorvivex.spammarshall.rulesengine.RulesProfile;
import com.synametrics.commons.util.TGlob;
import com.synametrics.commons.util.logging.LoggingFW;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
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
 * This panel lets the user enter keywords that are important to her business.
 * If these words are found in the bodies of email messages, they are treated as
 * ham. Internally a body filter with a negative weight is created.
 */
public class KeywordPanel extends WizardPanel {
	BorderLayout mainLayout = new BorderLayout();
	BorderLayout topLayout;
	BorderLayout centerLayout;
	BorderLayout tipLayout;
	BorderLayout listLayout;
	JButton btnAddNew;
	FlowLayout addLayout;
	JLabel titleLabel;
	JLabel listLabel;
	JPanel centerPanel = new JPanel();
	JPanel topPanel = new JPanel();
	JPanel listPanel;
	JPanel tipPanel;
	JPanel addPanel;
	JScrollPane listScroll;
	JTextArea tipArea;
	DefaultListModel keywordListModel;
	JList lstExistingKeywords;
	JTextField txtNewKeyword;

	/**
	 * Receives help text when the step is entered and when the text field or list gains focus;
	 * only the one-argument constructor assigns it.
	 */
	GUIMessageListener view;

	/**
	 * Constructor
	 */
	public KeywordPanel(GUIMessageListener view) {
		
		titleLabel = new JLabel();
		topLayout = new BorderLayout();
		centerLayout = new BorderLayout();
		listPanel = new JPanel();
		tipPanel = new JPanel();
		addPanel = new JPanel();
		addLayout = new FlowLayout();
		txtNewKeyword = new JTextField();		
		btnAddNew = new JButton();
		tipLayout = new BorderLayout();
		tipArea = new JTextArea();
		listLayout = new BorderLayout();
		listLabel = new JLabel();
		listScroll = new JScrollPane();
		keywordListModel = new DefaultListModel();
		lstExistingKeywords = new JList(keywordListModel);
		
		// Attempt to initialize the GUI
		try {
			// Assigned before jbInit, though the listeners that jbInit installs read view only
			// when an event fires.
			this.view = view;
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds the same components without a message listener, so view stays null.
	 */
	public KeywordPanel() {
		
		titleLabel = new JLabel();
		topLayout = new BorderLayout();
		centerLayout = new BorderLayout();
		listPanel = new JPanel();
		tipPanel = new JPanel();
		addPanel = new JPanel();
		addLayout = new FlowLayout();
		txtNewKeyword = new JTextField();		
		btnAddNew = new JButton();
		tipLayout = new BorderLayout();
		tipArea = new JTextArea();
		listLayout = new BorderLayout();
		listLabel = new JLabel();
		listScroll = new JScrollPane();
		keywordListModel = new DefaultListModel();
		lstExistingKeywords = new JList(keywordListModel);
		
		// Attempt to initialize the GUI
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Add a new keyword to the list of body filters in the current profile
	 */
	private void addKeyword() {
		// Blank or whitespace-only input adds nothing; the check trims, but setValue gets the
		// untrimmed text, so " coffee " is stored with its spaces.
		if (txtNewKeyword.getText().trim().length() == 0) {
			return;
		}

		// Create a new body filter here
		int rulesProfileId = PopMarshallFrame.getInstance().getRulesProfileId();
		// Fetched at call time, so a new keyword goes into whichever profile the frame names at
		// that moment.
		RulesProfile ruleProfile = REProfileManager.getInstance().getProfile(rulesProfileId);
		Vector bFilters = ruleProfile.getBodyFilters();

		// Matching is whole-word and case-insensitive; origin 3 is the mark refreshKeywordList
		// filters on, so a filter built without it would still be added to the profile but would
		// not be listed again after the next refresh.
		BodyFilter aFilter = new BodyFilter();
		aFilter.setMatchCase(false);
		aFilter.setOperator(ContentFilter.OPP_WORD);
		aFilter.setOrigin(3);
		aFilter.setValue(txtNewKeyword.getText());
		aFilter.setWeight(-250);

		// Refresh the list model
		keywordListModel.addElement(aFilter);
		// The one object goes into both the model and the profile Vector, which lets deleteKeyword
		// later remove the selected entry from each with a single reference.
		bFilters.add(aFilter);

		// Cleared only after a successful add; pressing Enter in the field and clicking Add both
		// reach this method.
		txtNewKeyword.setText("");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dorvivex.spammarshall.popmarshall.panel.WizardPanel#entering(boolean
	 * )
	 */
	public boolean entering(boolean isNext) {
		view.helpMessage("Tip: Don't worry if you cannot remember all the keywords. You can always come back at a later time to add/modify new keywords");
		// Rebuilt on every entry, so a profile chosen or changed on an earlier step is reflected
		// here.
		refreshKeywordList();
		return true;
	}

	/**
	 * Update the list with the keywords from the current RulesProfile.
	 */
	private void refreshKeywordList() {
		// Cleared first so that repeated entries don't duplicate rows; if the profile is missing,
		// the list is left empty after the log call.
		keywordListModel.clear();
		int rulesProfileId = PopMarshallFrame.getInstance().getRulesProfileId();
		RulesProfile ruleProfile = REProfileManager.getInstance()
				.getProfile(rulesProfileId);

		if (ruleProfile == null) {
			LoggingFW.log(40000, this,
					"No profile available for profile id " + rulesProfileId);
			return;
		}
		Vector bFilters = ruleProfile.getBodyFilters();
		// Walks every body filter and keeps only the origin-3 ones; a profile holding filters with
		// origins 1, 3, 3 shows two rows.
		for (int i = 0; i < bFilters.size(); i++) {
			BodyFilter aFilter = (BodyFilter) bFilters.get(i);
			// Only keyword filters (origin 3) are shown in this list
			if (aFilter.getOrigin() == 3) {
				keywordListModel.addElement(aFilter);
			}
		}
	}

	/**
	 * Initializes the GUI
	 */
	void jbInit() throws Exception {
		// Puts a bold title on top and, in the centre, the entry row (NORTH), the scrolled keyword
		// list (CENTER) and a tip column with a preferred width of 150 pixels (EAST).
		setLayout(mainLayout);
		titleLabel.setFont(new java.awt.Font("Dialog", Font.BOLD, 14));
		titleLabel.setText("   Important keywords");
		topPanel.setLayout(topLayout);
		centerPanel.setLayout(centerLayout);
		addPanel.setLayout(addLayout);
		addLayout.setAlignment(FlowLayout.LEFT);
		txtNewKeyword.setPreferredSize(new Dimension(200, 21));
		txtNewKeyword.setText("");
		// Enter in the field adds the keyword the same way the Add button does.
		txtNewKeyword.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addKeyword();
			}
		});
		txtNewKeyword.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusGained(FocusEvent e) {
				view.helpMessage("Enter keywords that are important to your business.");
			}
		});
		lstExistingKeywords.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusGained(FocusEvent e) {
				view.helpMessage("This a list of important keywords. If these words are found in an email message it will be treated as good. Hit the delete key to remove.");
			}
		});
		lstExistingKeywords.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				// Only the list reacts to Delete, so Delete pressed in the
				// text field still edits text.
				if (e.getKeyCode() == KeyEvent.VK_DELETE) {
					deleteKeyword();
				}
			}
		});
		btnAddNew.setText("Add");
		btnAddNew.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addKeyword();
			}
		});
		tipPanel.setPreferredSize(new Dimension(150, 10));
		tipPanel.setLayout(tipLayout);
		tipArea.setEnabled(true);
		tipArea.setFont(new java.awt.Font("Dialog", Font.PLAIN, 12));
		// Transparent and read-only, so the tip reads as wrapped label text instead of an input
		// box.
		tipArea.setOpaque(false);
		tipArea.setEditable(false);
		tipArea
				.setText("Let's assume you work for a company that sells coffee bean. Therefore, any email that is related to coffee is important to you. You can add any number of words here that are important and if an email body contains these words it will get accepted");
		tipArea.setLineWrap(true);
		tipArea.setWrapStyleWord(true);
		listPanel.setLayout(listLayout);
		listLabel.setText("Existing keywords");
		centerLayout.setHgap(5);
		centerLayout.setVgap(5);
		add(centerPanel, BorderLayout.CENTER);
		centerPanel.add(listPanel, BorderLayout.CENTER);
		centerPanel.add(tipPanel, BorderLayout.EAST);
		centerPanel.add(addPanel, BorderLayout.NORTH);
		addPanel.add(txtNewKeyword, null);
		addPanel.add(btnAddNew, null);
		add(topPanel, BorderLayout.NORTH);
		topPanel.add(titleLabel, BorderLayout.CENTER);
		tipPanel.add(tipArea, BorderLayout.CENTER);
		listPanel.add(listLabel, BorderLayout.NORTH);
		listPanel.add(listScroll, BorderLayout.CENTER);
		// The list goes into the scroll pane's viewport so long keyword lists scroll.
		listScroll.getViewport().add(lstExistingKeywords, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dorvivex.spammarshall.popmarshall.panel.WizardPanel#leaving(boolean
	 * )
	 */
	public boolean leaving(boolean isNext) {
		// Nothing to save here, because additions and deletions were already applied to the
		// profile's Vector as they happened.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dorvivex.spammarshall.popmarshall.panel.WizardPanel#nextTitle()
	 */
	public String nextTitle() {
		return "Finish";
	}
	
	//---------------------------------------------------------------------
	// Utility methods here
	//---------------------------------------------------------------------
	
	private void deleteKeyword() {
		// Acts only on the single selected value; if nothing is selected, or the user declines the
		// TGlob.ask confirmation, nothing changes.
		BodyFilter bFilter = (BodyFilter) lstExistingKeywords.getSelectedValue();
		if (bFilter == null) {
			return;
		}
		if (!TGlob.ask(this, "Are you sure you want to delete this rule?")) {
			return;
		}
		int rulesProfileId = PopMarshallFrame.getInstance().getRulesProfileId();
		RulesProfile ruleProfile = REProfileManager.getInstance().getProfile(rulesProfileId);
		Vector bFilters = ruleProfile.getBodyFilters();
		// Removed from the profile first and then from the model; both hold the same object, so
		// the same reference matches in each.
		bFilters.remove(bFilter);
		keywordListModel.removeElement(bFilter);
	}
}
