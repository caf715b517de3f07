/*
 * Lets the user browse, add, edit and delete mail profiles kept in a Vector that the caller
 * supplies. doModal stores that Vector, rebuilds the list from it and shows the dialog, and
 * selecting an entry fills the details table through valueChanged. The New, Edit and Delete
 * actions change the Vector in place, save through PopMarshallAdapter with the owner frame, and
 * rebuild the list; ProfileEditor does the field editing. The add, delete and refresh paths all
 * read the Vector, so doModal must run before any of them.
 */
package com.dorvivex.spammarshall.popmarshall;

import com.dorvivex.spammarshall.gui.table.NameValuePairTable;
import com.dorvivex.spammarshall.util.PopMarshallAdapter;
import com.synametrics.commons.util.TGlob;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PopProfileManager extends JDialog implements ListSelectionListener {
	private BorderLayout contentLayout;
	private BorderLayout listPanelLayout;
	private BorderLayout detailsPanelLayout;
	private JButton btnClose;
	private JButton btnDelete;
	private JButton btnEdit;
	private JButton btnNew;
	private NameValuePairTable detailsTable;
	private JPanel buttonPanel;
	private JPanel listPanel;
	private JPanel rightPanel;
	private JPanel rightButtonPanel;
	private JScrollPane listScroll;
	private JScrollPane detailsScroll;
	private JSplitPane splitPane;
	private JList profileList;
	private JPanel contentPanel = new JPanel();
	/**
	 * This is the frame argument, cast at construction. A Frame that is not a PopMarshallFrame
	 * fails the cast, and the no-argument constructor leaves this null.
	 */
	private PopMarshallFrame owner;
	/**
	 * Shared with the caller, not copied, so additions, removals and in-place edits made here are
	 * seen by whoever passed it to doModal.
	 */
	private Vector profiles;
	private DefaultListModel listModel;

	public PopProfileManager() {
		this(null, "", false);
	}

	public PopProfileManager(Frame frame, String title, boolean modal) {
		super(frame, title, modal);
		contentLayout = new BorderLayout();
		buttonPanel = new JPanel();
		listPanel = new JPanel();
		btnClose = new JButton();
		splitPane = new JSplitPane();
		listPanelLayout = new BorderLayout();
		listScroll = new JScrollPane();
		listModel = new DefaultListModel();
		profileList = new JList(listModel);
		rightPanel = new JPanel();
		detailsPanelLayout = new BorderLayout();
		rightButtonPanel = new JPanel();
		btnNew = new JButton();
		btnEdit = new JButton();
		btnDelete = new JButton();
		detailsScroll = new JScrollPane();
		detailsTable = new NameValuePairTable("Field name", "Value", false);

		this.owner = (PopMarshallFrame) frame;

		try {
			initComponents();
			pack();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	* Allows the user to add a new profile
	*/
	private void addProfile() {
		// The editor is parented to the owner frame, but it is centred over this dialog while the
		// dialog is showing.
		ProfileEditor pEditor = new ProfileEditor (owner, "POP3/IMAP Profile Editor", true);
		if (isVisible()) {
			TGlob.centerForm(pEditor, this);
		} else {
			TGlob.centerForm(pEditor, null);
		}
		PopProfile aNewProfile = new PopProfile();
		// The new profile joins the Vector and is saved only when the editor returns true after
		// OK. On Cancel it is dropped, though the list is still rebuilt.
		if (pEditor.doModal(aNewProfile)) {
			profiles.add(aNewProfile);
			PopMarshallAdapter pa = new PopMarshallAdapter();
			pa.saveProfile(owner);
		}
		pEditor.dispose();
		refreshList();
	}

	private void closeClicked(ActionEvent e) {
		this.hide();
	}

	/**
	 * Deletes the profile selected in the profile list
	 */
	private void deleteProfile() {
		// PopProfile does not override equals, so Vector.remove drops this exact object; the list
		// is rebuilt before the save.
		PopProfile selectedProfile = (PopProfile) profileList.getSelectedValue();
		profiles.remove(selectedProfile);
		refreshList();
		PopMarshallAdapter pa = new PopMarshallAdapter();
		pa.saveProfile(owner);
	}

	/**
	 * Displays the details in a name-value pair table
	 */
	public void displayProfileDetails(PopProfile aProfile) {
		// Clearing first stops rows from piling up across selections. Six rows are shown, and the
		// password is not among them.
		detailsTable.clear();
		detailsTable.addRow("Profile Name", aProfile.getProfileName());
		detailsTable.addRow("Full name", aProfile.getFullName());
		detailsTable.addRow("User ID", aProfile.getUid());
		detailsTable.addRow("Email", aProfile.getEmail());
		detailsTable.addRow("Email Server", aProfile.getHost());
		detailsTable.addRow("Protocol", aProfile.getProtocol());
	}

	/**
	* Displays the list of profiles in the list
	*/
	public void doModal(Vector profiles) {
		// Keeps a reference to the caller's Vector; show() then displays the dialog and blocks
		// only when the dialog was built modal.
		this.profiles = profiles;
		refreshList();
		this.show();
	}

	/**
	 * Allows the user to edit a selected profile in the profile list
	 */
	private void editProfile() {
		ProfileEditor pEditor = new ProfileEditor (owner, "POP3/IMAP Profile Editor", true);
		if ( this.isVisible()) {
			TGlob.centerForm(pEditor, this);
		} else {
			TGlob.centerForm(pEditor, null);
		}
		// ProfileEditor writes into the selected object itself, so the Vector entry changes in
		// place and no replacement is needed.
		PopProfile selectedProfile = (PopProfile) profileList.getSelectedValue();
		if (selectedProfile == null) {
			TGlob.showErrorW(owner, "Please select a profile to add");
			pEditor.dispose();
			return;
		}
		if (pEditor.doModal(selectedProfile)) {
			PopMarshallAdapter pa = new PopMarshallAdapter();
			pa.saveProfile(owner);
		}
		// The index is read before refreshList, which reselects index 0. For example, editing the
		// third entry saves 2 here, the refresh selects 0, and the line after it selects 2 again.
		int lastSelectedIndex = profileList.getSelectedIndex();
		pEditor.dispose();
		refreshList();
		profileList.setSelectedIndex(lastSelectedIndex);
	}

	/**
	 * Fills the list with the profiles held in the profile vector
	 */
	private void refreshList() {
		listModel.removeAllElements();
		for (int i=0; i<profiles.size(); i++) {
			PopProfile aProfile = (PopProfile) profiles.get(i);
			listModel.addElement(aProfile);
		}

		// Select the first element by default
		if (listModel.getSize() > 0) {
			// Setting the selection fires valueChanged, which fills the details table; an empty
			// Vector leaves nothing selected.
			profileList.setSelectedIndex(0);
		}
	}

	private void initComponents() throws Exception {
		contentPanel.setLayout(contentLayout);
		btnClose.setText("Close");
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeClicked(e);
			}
		});
		listPanel.setLayout(listPanelLayout);
		rightPanel.setLayout(detailsPanelLayout);
		btnNew.setPreferredSize(new Dimension(75, 25));
		btnNew.setText("New");
		btnNew.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addProfile();
			}
		});
		btnEdit.setPreferredSize(new Dimension(75, 25));
		btnEdit.setText("Edit");
		btnEdit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editProfile();
			}
		});btnDelete.setPreferredSize(new Dimension(75, 25));
		btnDelete.setText("Delete");
		btnDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteProfile();
			}
		});
		contentPanel.setPreferredSize(new Dimension(500, 200));

		getContentPane().add(contentPanel);
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.add(btnClose, null);
		contentPanel.add(listPanel, BorderLayout.CENTER);
		listPanel.add(splitPane, BorderLayout.CENTER);

		splitPane.add(listScroll, JSplitPane.LEFT);
		splitPane.add(rightPanel, JSplitPane.RIGHT);
		rightPanel.add(rightButtonPanel, BorderLayout.SOUTH);
		rightButtonPanel.add(btnNew, null);
		rightButtonPanel.add(btnEdit, null);
		rightButtonPanel.add(btnDelete , null);
		rightPanel.add(detailsScroll, BorderLayout.CENTER);
		detailsScroll.getViewport().add(detailsTable, null);
		listScroll.getViewport().add(profileList, null);
		// Gives the profile list the left 200 pixels of the 500-pixel-wide content panel.
		splitPane.setDividerLocation(200);

		// Listen for selection in the list
		profileList.addListSelectionListener(this);
	}

	public void valueChanged(ListSelectionEvent e) {
		// Skips in-between events while a selection is still changing, so details are drawn once
		// per final choice. A null selection, such as after the list is emptied, is ignored.
		if (e.getValueIsAdjusting()) {
			return;
		}

		// Show the details of the selected profile
		PopProfile selectedProfile = (PopProfile) profileList.getSelectedValue();
		if (selectedProfile != null) {
			displayProfileDetails(selectedProfile);
		}
	}
}
