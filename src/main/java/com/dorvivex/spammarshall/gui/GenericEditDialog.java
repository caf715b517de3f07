/*
 * Shows a block of text in a monospaced, scrollable text area with a Close button and a
 * right-click menu for copy, paste, cut, select all and saving the text to a file. initComponents
 * builds the layout and wires each button and menu item to its handler method. doModal fills in
 * the title and text, attaches the popup listener, blocks until the dialog is hidden, then
 * disposes it. Close only hides the dialog, which is what lets doModal's show call return.
 */
package com.dorvivex.spammarshall.gui;

import com.synametrics.commons.util.TGlob;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class GenericEditDialog extends JDialog {

	private BorderLayout panelLayout = new BorderLayout();
	private JPanel mainPanel = new JPanel();
	JPanel jPanel1 = new JPanel();
	JPanel jPanel2 = new JPanel();
	JButton btnClose = new JButton();
	JScrollPane jScrollPane1 = new JScrollPane();
	BorderLayout borderLayout2 = new BorderLayout();
	JTextArea txtMain = new JTextArea();
	/**
	 * Popup for txtMain; filled in initComponents but only reachable after addPopupListener has
	 * run.
	 */
	JPopupMenu ppmMain = new JPopupMenu();
	JMenuItem ppmCopy = new JMenuItem();
	JMenuItem ppmPaste = new JMenuItem();
	JMenuItem ppmCut = new JMenuItem();
	JMenuItem ppmSelectAll = new JMenuItem();
	JMenuItem ppmSaveToFile = new JMenuItem();

	public GenericEditDialog() {
		this(null, "", false);
	}

	/**
	 * Any exception from building the components is printed and swallowed, so the dialog is still
	 * constructed, possibly incomplete.
	 */
	public GenericEditDialog(Frame frame, String title, boolean modal) {
		super(frame, title, modal);
		try {
			initComponents();
			pack();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void addPopupListener() {
		this.txtMain.addMouseListener(new MouseAdapter() {
			// The popup trigger arrives on mouse press on some platforms and on release on others,
			// so both events check it.
			private void showPopupIfTriggered(MouseEvent e) {
				if (e.isPopupTrigger()) {
					ppmMain.show(e.getComponent(), e.getX(), e.getY());
				}
			}

			public void mousePressed(MouseEvent e) {
				showPopupIfTriggered(e);
			}

			public void mouseReleased(MouseEvent e) {
				showPopupIfTriggered(e);
			}
		});

	}

	void btnClose_actionPerformed(ActionEvent e) {
		this.hide();
	}

	/**
	 * Moving the caret to 0 scrolls the view back to the start of long text. Because the dialog is
	 * made modal before show, show blocks until Close hides it, and only then does dispose release
	 * the window.
	 */
	public void doModal(String title, String msg) {
		this.setTitle(title);
		this.txtMain.setText(msg);
		this.txtMain.setCaretPosition(0);
		this.setModal(true);
		this.addPopupListener();
		this.show();
		this.dispose();
	}

	/**
	 * The 400 by 300 preferred size on mainPanel is what pack in the constructor sizes to. The
	 * text area sits in a scroll pane in the center panel and the Close button in the south panel.
	 * The popup lists Copy, Paste and Cut, a separator, then Select All and Save to file.
	 */
	private void initComponents() throws Exception {
		this.mainPanel.setLayout(panelLayout);
		this.btnClose.setPreferredSize(new Dimension(90, 25));
		this.btnClose.setRequestFocusEnabled(true);
		this.btnClose.setText("Close");
		this.btnClose.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnClose_actionPerformed(e);
			}
		});
		jPanel1.setLayout(borderLayout2);
		// A monospaced font keeps the columns of raw message text aligned.
		txtMain.setFont(new java.awt.Font("Monospaced", Font.PLAIN, 12));
		txtMain.setText("");
		ppmCopy.setText("Copy");
		ppmCopy.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ppmCopy_actionPerformed(e);
			}
		});
		ppmPaste.setText("Paste");
		ppmPaste.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ppmPaste_actionPerformed(e);
			}
		});
		ppmCut.setText("Cut");
		ppmCut.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ppmCut_actionPerformed(e);
			}
		});
		ppmSelectAll.setText("Select All");
		ppmSelectAll.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ppmSelectAll_actionPerformed(e);
			}
		});
		ppmSaveToFile.setText("Save to file");
		ppmSaveToFile.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ppmSaveToFile_actionPerformed(e);
			}
		});
		this.mainPanel.setPreferredSize(new Dimension(400, 300));
		this.getContentPane().add(mainPanel);
		mainPanel.add(jPanel1, BorderLayout.CENTER);
		mainPanel.add(jPanel2, BorderLayout.SOUTH);
		jPanel2.add(btnClose, null);
		jPanel1.add(jScrollPane1, java.awt.BorderLayout.CENTER);
		jScrollPane1.getViewport().add(txtMain, null);
		ppmMain.add(ppmCopy);
		ppmMain.add(ppmPaste);
		ppmMain.add(ppmCut);
		ppmMain.addSeparator();
		ppmMain.add(ppmSelectAll);
		ppmMain.add(ppmSaveToFile);
	}

	void ppmCopy_actionPerformed(ActionEvent e) {
		this.txtMain.copy();
	}

	void ppmCut_actionPerformed(ActionEvent e) {
		this.txtMain.cut();
	}

	void ppmPaste_actionPerformed(ActionEvent e) {
		this.txtMain.paste();
	}

	/**
	 * A null file from the chooser skips saving. Otherwise the whole text is written, and a
	 * message reports whether TGlob.saveToFile succeeded.
	 */
	void ppmSaveToFile_actionPerformed(ActionEvent e) {
		File f = TGlob.chooseFile(this, "", ".eml|Email File", false, 1);
		if (f != null) {
			if (TGlob.saveToFile(f, this.txtMain.getText())) {
				TGlob.showMsgW(this, "File successfully saved");
			} else {
				TGlob.showErrorW(this, "Could not save the file");
			}
		}
	}

	void ppmSelectAll_actionPerformed(ActionEvent e) {
		this.txtMain.selectAll();
	}

}
