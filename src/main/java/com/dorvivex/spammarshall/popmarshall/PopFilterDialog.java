/*
 * Lets the user view, add, edit and remove the content filters of one rules profile, grouped on
 * tabs for sender, subject, message text and header. Each tab holds a FilterPanel whose grid
 * reloadFilters refills from the matching profile list in list order, so a grid row index is also
 * that filter's index in the list, which getSelectedFilter and removeSelectedFilter depend on.
 * Add, Remove, Properties and a double-click all act on the tab that is selected at that moment,
 * found by comparing the selected component with the tab panels. Adds and removes go into the
 * profile held by REProfileManager, and Close saves that profile.
 */
package com.dorvivex.spammarshall.popmarshall;

import com.dorvivex.spammarshall.gui.panel.FilterPanel;
import com.dorvivex.spammarshall.gui.table.FilterTable;
import com.dorvivex.spammarshall.rulesengine.BodyFilter;
import com.dorvivex.spammarshall.rulesengine.ContentFilter;
import com.dorvivex.spammarshall.rulesengine.HeaderFilter;
import com.dorvivex.spammarshall.rulesengine.REProfileManager;
import com.dorvivex.spammarshall.rulesengine.RulesProfile;
import com.dorvivex.spammarshall.rulesengine.SenderFilter;
import com.dorvivex.spammarshall.rulesengine.SubjectFilter;
import com.synametrics.commons.util.TGlob;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class PopFilterDialog extends JDialog implements DoubleClickListener {

 	/**
 	 * Key of the rules profile; every action looks the profile up again from REProfileManager by
 	 * this id instead of keeping a reference to it.
 	 */
 	private int profileId; 
	JPanel panel1 = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel1 = new JPanel();
	JTabbedPane jTabbedPane1 = new JTabbedPane();
	JPanel pnlSender = new JPanel();
	JPanel pnlSubject = new JPanel();
	JPanel pnlBody = new JPanel();
	JPanel pnlLanguage = new JPanel();
	JPanel pnlHeader = new JPanel();
	JButton btnAdd = new JButton();
	JButton btnRemove = new JButton();
	JLabel lblPadding = new JLabel();
	JButton btnProperties = new JButton();
	BorderLayout borderLayout2 = new BorderLayout();
	BorderLayout borderLayout3 = new BorderLayout();
	BorderLayout borderLayout4 = new BorderLayout();
	BorderLayout borderLayout5 = new BorderLayout();
	BorderLayout borderLayout6 = new BorderLayout();
	/**
	 * Built in the constructor, each with this dialog as its double-click listener, so a
	 * double-click in any grid ends in editSelectedFilter.
	 */
	FilterPanel pnlSenderHolder = null;
	FilterPanel pnlSubjectHolder = null;
	FilterPanel pnlBodyHolder = null;
	FilterPanel pnlLanguageHolder = null;
	FilterPanel pnlHeaderHolder = null;
  JLabel lblPadding2 = new JLabel();
  JButton btnClose = new JButton();
  /**
   * Owner of the editor dialogs that addFilter and editSelectedFilter open.
   */
  Frame parentContainer;
    
	public PopFilterDialog(Frame parent,String title, boolean modal, int rulesProfileId) {
		super(parent, title,modal);
		try
		{
			// The holders must exist before initComponents, which places them in the tab panels,
			// and before reloadFilters, which fills their grids. Any exception during setup is
			// only printed, leaving the dialog partly built.
			pnlSenderHolder = new FilterPanel(FilterTable.TT_SENDER ,this);
			pnlSubjectHolder = new FilterPanel(FilterTable.TT_SUBJECT, this);
			pnlBodyHolder = new FilterPanel(FilterTable.TT_BODY, this);
			pnlLanguageHolder = new FilterPanel(FilterTable.TT_LANGUAGE, this);
			pnlHeaderHolder = new FilterPanel(FilterTable.TT_HEADER, this);
      
			profileId = rulesProfileId;
			parentContainer = parent;
			initComponents();
			reloadFilters();
			pack();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void addFilter()
	{
    // Every tab added in initComponents maps to a filter class here, so on those tabs this is not
    // null. A header filter gets the header editor.
    ContentFilter aFilter =createFilterForTab();
    FilterEditorDialog dlg;
    if(aFilter.getFilterType() == ContentFilter.FT_HEADER)
      dlg = new HeaderEditorDialog(parentContainer,"Filter Editor", true);
    else
		  dlg = new FilterEditorDialog(parentContainer,"Filter Editor", true);
   
		TGlob.centerForm(dlg,parentContainer);		
		// True marks the filter as new; editSelectedFilter passes false. Only when the editor
		// returns true is the filter put into the profile and the grids refreshed; otherwise the
		// new filter object is dropped.
		if(dlg.doModal(aFilter, profileId,true))
		{
		  addFilterToProfile(aFilter);
      reloadFilters();
		}
		dlg.dispose();
	}
  
  /**
   * Saving happens here, so adds and removes reach storage only when Close is pressed. The dialog
   * is hidden, not disposed.
   */
  void closeDialog()
  {
    RulesProfile profile = REProfileManager.getInstance().getProfile(profileId);
    profile.saveProfile();
    hide();
  }
  
	/**
	 * Returns a fresh, empty filter of the class that belongs to the selected tab, or null for any
	 * other panel.
	 */
	private ContentFilter createFilterForTab()
	{
		JPanel selectedPanel = (JPanel)jTabbedPane1.getSelectedComponent();

		if(selectedPanel == pnlSubject)
			return new SubjectFilter();

		if(selectedPanel == pnlBody)
			return new BodyFilter();

		if(selectedPanel == pnlSender)
			return new SenderFilter();

		if(selectedPanel == pnlHeader)
      return new HeaderFilter();

		return null;
	}

	public void doubleClicked() {
		editSelectedFilter();
	}  
	
	/**
	 * Does nothing if the profile is not found, leaving the grids as they were. Otherwise it
	 * clears all five grids and refills the sender, subject, body and header grids in profile list
	 * order.
	 */
	private void reloadFilters()
	{
		RulesProfile profile = REProfileManager.getInstance().getProfile(profileId);
		if(profile == null)
			return;

		pnlBodyHolder.getGrid().clear();
		pnlSenderHolder.getGrid().clear();
		pnlSubjectHolder.getGrid().clear();
		pnlHeaderHolder.getGrid().clear();
    pnlLanguageHolder.getGrid().clear();
		Vector filters = profile.getBodyFilters();
		for(int i=0; i < filters.size(); i++)
			pnlBodyHolder.getGrid().addRow((ContentFilter)filters.get(i));

		filters = profile.getSenderFilters();
		for(int i=0; i < filters.size(); i++)
			pnlSenderHolder.getGrid().addRow((ContentFilter)filters.get(i));

		filters = profile.getSubjectFilters();
		for(int i=0; i < filters.size(); i++)
			pnlSubjectHolder.getGrid().addRow((ContentFilter)filters.get(i));

		filters = profile.getHeaderFilters();
		for(int i=0; i < filters.size(); i++)
			pnlHeaderHolder.getGrid().addRow((ContentFilter)filters.get(i));
	}

	/**
	 * Turns the selected grid row into the filter at the same index of the matching profile list,
	 * for example the third row of the Message Text tab gives getBodyFilters().get(2). A row of
	 * -1, meaning no selection, gives null, as does any other tab.
	 */
	private ContentFilter getSelectedFilter()
	{
		JPanel selectedPanel = (JPanel)jTabbedPane1.getSelectedComponent();
		RulesProfile profile = REProfileManager.getInstance().getProfile(profileId);
		int selectedRow;

		if(selectedPanel == pnlBody)
		{
			selectedRow = pnlBodyHolder.getSelectedRow();
			if(selectedRow==-1)
				return null;

			return (BodyFilter)profile.getBodyFilters().get(selectedRow);
		}

		if(selectedPanel == pnlHeader)
		{
			selectedRow = pnlHeaderHolder.getSelectedRow();
			if(selectedRow==-1)
				return null;

			return (HeaderFilter)profile.getHeaderFilters().get(selectedRow);
		}

		if(selectedPanel == pnlSender)
		{
			selectedRow = pnlSenderHolder.getSelectedRow();
			if(selectedRow==-1)
				return null;

			return (SenderFilter)profile.getSenderFilters().get(selectedRow);
		}

		if(selectedPanel == pnlSubject)
		{
			selectedRow = pnlSubjectHolder.getSelectedRow();
			if(selectedRow==-1)
				return null;

			return (SubjectFilter)profile.getSubjectFilters().get(selectedRow);
		}

		return null;
	}

	/**
	 * Wires each button to its action and builds the tabs in the order Sender, Subject, Message
	 * Text, Header, with the buttons stacked in the panel on the east side.
	 */
	private void initComponents() throws Exception {
		panel1.setLayout(borderLayout1);
		btnAdd.setPreferredSize(new Dimension(100, 25));
		btnAdd.setText("Add");
		btnAdd.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						addFilter();
					}
				});
		btnRemove.setForeground(Color.black);
		btnRemove.setOpaque(true);
		btnRemove.setPreferredSize(new Dimension(100, 25));
		btnRemove.setText("Remove");
		btnRemove.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						removeSelectedFilter();
					}
				});
		jPanel1.setPreferredSize(new Dimension(110, 35));
		lblPadding.setText("   ");
		btnProperties.setPreferredSize(new Dimension(100, 25));
		btnProperties.setText("Properties");
		btnProperties.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						editSelectedFilter();
					}
				});
		pnlSender.setLayout(borderLayout2);
		pnlSubject.setLayout(borderLayout3);
		pnlBody.setLayout(borderLayout4);
		pnlLanguage.setLayout(borderLayout5);
		pnlHeader.setLayout(borderLayout6);
    lblPadding2.setText("   ");
    btnClose.setPreferredSize(new Dimension(100, 25));
    btnClose.setText("Close");
    btnClose.addActionListener(new java.awt.event.ActionListener() {

          public void actionPerformed(ActionEvent e) {
            closeDialog();
          }
        });
		getContentPane().add(panel1);
		panel1.add(jPanel1, BorderLayout.EAST);
		panel1.add(jTabbedPane1,  BorderLayout.CENTER);
		jTabbedPane1.add(pnlSender, "Sender");
		pnlSender.add(pnlSenderHolder,  BorderLayout.CENTER);
		jTabbedPane1.add(pnlSubject, "Subject");
		pnlSubject.add(pnlSubjectHolder,  BorderLayout.CENTER);
		jTabbedPane1.add(pnlBody, "Message Text");

		jTabbedPane1.add(pnlHeader, "Header");
		jPanel1.add(lblPadding, null);
		jPanel1.add(btnAdd, null);
		jPanel1.add(btnRemove, null);
		jPanel1.add(btnProperties, null);
		jPanel1.add(lblPadding2, null);
		pnlBody.add(pnlBodyHolder,  BorderLayout.CENTER);
		pnlLanguage.add(pnlLanguageHolder,  BorderLayout.CENTER);
		pnlHeader.add(pnlHeaderHolder,  BorderLayout.CENTER);
		jPanel1.add(btnClose, null);
	}

	/**
	 * Opens the header editor for header filters and the general editor for the rest, passing
	 * false because the filter already exists. The grids are reloaded whether or not the editor
	 * was accepted, so they show the filter as it stands after the dialog.
	 */
	private void editSelectedFilter()
	{
		ContentFilter  selectedFilter = getSelectedFilter();
		if(selectedFilter != null)
		{
      FilterEditorDialog dlg;
      if(selectedFilter.getFilterType() == ContentFilter.FT_HEADER)
        dlg = new HeaderEditorDialog(parentContainer,"Filter Editor", true);
      else
        dlg = new FilterEditorDialog(parentContainer,"Filter Editor", true);
      
	    // Centred on this dialog, while addFilter centres its editor on the parent frame.
	    TGlob.centerForm(dlg,this);
			if(dlg.doModal(selectedFilter, profileId,false))
			{
		    REProfileManager.getInstance().getProfile(profileId);
			}
			dlg.dispose();
			reloadFilters();
		}
	}

	/**
	 * Removes the filter at the selected row index from the list that belongs to the selected tab,
	 * then reloads the grids. With no row selected it returns before reloading.
	 */
	void removeSelectedFilter()
	{
		JPanel selectedPanel = (JPanel)jTabbedPane1.getSelectedComponent();
		RulesProfile profile = REProfileManager.getInstance().getProfile(profileId);

		int selectedRow;

		if(selectedPanel == pnlBody)
		{
			selectedRow = pnlBodyHolder.getSelectedRow();
			if(selectedRow==-1)
				return;
			profile.removeBodyFilter(selectedRow);
		}

		if(selectedPanel == pnlHeader)
		{
			selectedRow = pnlHeaderHolder.getSelectedRow();
			if(selectedRow==-1)
				return;
			profile.removeHeaderFilter(selectedRow);
		}

		if(selectedPanel == pnlSender)
		{
			selectedRow = pnlSenderHolder.getSelectedRow();
			if(selectedRow==-1)
				return;
			profile.removeSenderFilter(selectedRow);
		}

		if(selectedPanel == pnlSubject)
		{
			selectedRow = pnlSubjectHolder.getSelectedRow();
			if(selectedRow==-1)
				return;
			profile.removeSubjectFilter(selectedRow);
		}
		reloadFilters();
	}


	/**
	 * The casts rely on aFilter having been made by createFilterForTab for the same selected tab,
	 * so its class matches the list it is added to.
	 */
	private void addFilterToProfile(ContentFilter aFilter)
	{
		JPanel selectedPanel = (JPanel)jTabbedPane1.getSelectedComponent();
		RulesProfile profile = REProfileManager.getInstance().getProfile(profileId);


		if(selectedPanel == pnlSubject)
			profile.addSubjectFilter((SubjectFilter) aFilter);

		if(selectedPanel == pnlBody)
			profile.addBodyFilter((BodyFilter) aFilter);

		if(selectedPanel == pnlSender)
			profile.addSenderFilter((SenderFilter) aFilter);

		if(selectedPanel == pnlHeader)
			profile.addHeaderFilter((HeaderFilter) aFilter);
	}
}
