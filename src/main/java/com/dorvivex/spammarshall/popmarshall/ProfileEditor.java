/*
 * Edits a PopProfile in a modal form and reports whether the user accepted. doModal copies the
 * profile's fields into the controls, forces modality and blocks in show() until OK or Cancel
 * hides the dialog. It then writes the controls back into the same object, but only when OK set
 * okPressed. Labels and inputs sit in two parallel ten-row grids, so the order of adds in
 * initComponents pairs each label with its field.
 */
package com.dorvivex.spammarshall.popmarshall;

import com.dorvivex.spammarshall.gui.label.GradientLabel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class ProfileEditor extends JDialog {
	JPanel panel1 = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	/**
	 * Assigned in the constructor before initComponents runs, which sets it as the header panel's
	 * layout.
	 */
	BorderLayout borderLayout2;
	JPanel jPanel1 = new JPanel();
	JPanel jPanel2 = new JPanel();
	JPanel jPanel3 = new JPanel();
	GridLayout gridLayout1 = new GridLayout();
	GridLayout gridLayout2 = new GridLayout();
	JLabel jLabel1 = new JLabel();
	JLabel jLabel3 = new JLabel();
	JLabel jLabel4 = new JLabel();
	JLabel jLabel5 = new JLabel();
	JTextField txtProfileName = new JTextField();
	JTextField txtFullName = new JTextField();
	JTextField txtEmail = new JTextField();
	JTextField txtUid = new JTextField();
	JPanel jPanel4 = new JPanel();
	JLabel jLabel6 = new JLabel();
	JLabel jLabel7 = new JLabel();
	JPasswordField txtPwd = new JPasswordField();
	JTextField txtHost = new JTextField();
	JPanel jPanel6 = new JPanel();
	JButton btnCancel = new JButton();
	JButton btnOk = new JButton();
	GradientLabel lblHeading = new GradientLabel();
	/**
	 * Set true only by OK, and set false by Cancel and at the start of each doModal, so it
	 * reflects only the current showing.
	 */
	private boolean okPressed = false;
	JLabel jLabel10 = new JLabel();
	/**
	 * Offers exactly two server types; index 0, "pop3", is the fallback in doModal.
	 */
	JComboBox cmbProtocol = new JComboBox(new String [] {"pop3", "imap"});

	public ProfileEditor() {
		this(null, "", false);
	}

	public ProfileEditor(Frame frame, String title, boolean modal) {
		super(frame, title, modal);
		borderLayout2 = new BorderLayout();
		try {
			initComponents();
			pack();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	void btnCancelPressed(ActionEvent e) {
		okPressed = false;
		this.hide();
	}

	void btnOkPressed(ActionEvent e) {
		okPressed = true;
		this.hide();
	}

	/**
	 * Returns true only when the profile was updated; on false the profile is left as it was.
	 */
	public boolean doModal(PopProfile aProfile) {
		txtEmail.setText(aProfile.getEmail());
		txtFullName.setText(aProfile.getFullName());
		txtHost.setText(aProfile.getHost());
		txtProfileName.setText(aProfile.getProfileName());
		// Back to the default server type for profiles without one
		if (aProfile.getProtocol() != null) {
			// The combo box is never made editable, so a stored value outside the two entries,
			// such as "POP3" in capitals, leaves the current selection unchanged rather than being
			// added.
			cmbProtocol.setSelectedItem(aProfile.getProtocol());
		} else {
			cmbProtocol.setSelectedIndex(0);
		}
		txtPwd.setText(aProfile.getPwd());
		txtUid.setText(aProfile.getUid());

		// Modality is forced here whatever the constructor was given, because reading okPressed
		// below depends on show() blocking until the dialog is hidden.
		this.setModal(true);
		okPressed = false;
		this.show();

		// okPressed is cleared above and set only by OK, so closing the window any other way
		// leaves it false.
		if (okPressed) {
			aProfile.setEmail(txtEmail.getText());
			aProfile.setFullName(txtFullName.getText());
			aProfile.setHost(txtHost.getText());
			aProfile.setProfileName(txtProfileName.getText());
			aProfile.setProtocol(cmbProtocol.getSelectedItem().toString());
			// getPassword returns a char array, so a String is built from it to store in the
			// profile.
			aProfile.setPwd(new String(txtPwd.getPassword()));
			aProfile.setUid(txtUid.getText());
		}
		return okPressed;
	}

	private void initComponents() throws Exception {
		panel1.setLayout(borderLayout1);
		// Under BorderLayout.WEST only the preferred width counts, so the label column is 150
		// pixels wide and the height of 10 is ignored.
		jPanel1.setPreferredSize(new Dimension(150, 10));
		jPanel1.setLayout(gridLayout1);
		jPanel2.setLayout(gridLayout2);
		gridLayout1.setColumns(1);
		gridLayout1.setHgap(10);
		// There are ten one-column rows for labels and for fields, but only seven are filled, so
		// the last three rows stay empty. Both grids share row count and gaps so each label lines
		// up with its field.
		gridLayout1.setRows(10);
		gridLayout1.setVgap(4);
		gridLayout2.setColumns(1);
		gridLayout2.setHgap(10);
		gridLayout2.setRows(10);
		gridLayout2.setVgap(4);
		jLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel1.setText("Profile Name: ");
		jLabel3.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel3.setText("Full Name: ");
		jLabel4.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel4.setText("Email Address: ");
		jLabel5.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel5.setText("User Id: ");
		jLabel6.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel6.setText("Password: ");
		jLabel7.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel7.setText("Mail Host (Pop3, IMAP)");
		btnCancel.setPreferredSize(new Dimension(75, 25));
		btnCancel.setText("Cancel");
		btnCancel.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				btnCancelPressed(e);
			}
		});
		btnOk.setPreferredSize(new Dimension(75, 25));
		btnOk.setText("Ok");
		btnOk.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				btnOkPressed(e);
			}
		});
		jPanel6.setLayout(borderLayout2);
		lblHeading.setFont(new Font("SansSerif", Font.BOLD, 16));
		lblHeading.setText("   Profile Editor");
		jPanel3.setBorder(BorderFactory.createEtchedBorder());
		jPanel6.setBorder(null);
		txtProfileName.setText("");
		txtFullName.setText("");
		txtEmail.setText("");
		txtUid.setText("");
		txtPwd.setText("");
		txtHost.setText("");
		jLabel10.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel10.setText("Server type: ");
		panel1.setPreferredSize(new Dimension(400, 316));
		getContentPane().add(panel1);
		panel1.add(jPanel1,  BorderLayout.WEST);
		panel1.add(jPanel2,  BorderLayout.CENTER);
		panel1.add(jPanel3,  BorderLayout.SOUTH);
		jPanel3.add(btnOk, null);
		jPanel3.add(btnCancel, null);
		// Label order here must match the field order below: profile name, full name, email, user
		// id, password, host, server type.
		jPanel1.add(jLabel1, null);
		jPanel1.add(jLabel3, null);
		jPanel1.add(jLabel4, null);
		jPanel1.add(jLabel5, null);
		jPanel1.add(jLabel6, null);
		jPanel1.add(jLabel7, null);
		jPanel1.add(jLabel10, null);
		jPanel2.add(txtProfileName, null);
		jPanel2.add(txtFullName, null);
		jPanel2.add(txtEmail, null);
		jPanel2.add(txtUid, null);
		jPanel2.add(txtPwd, null);
		jPanel2.add(txtHost, null);
		jPanel2.add(cmbProtocol, null);
		panel1.add(jPanel4,  BorderLayout.EAST);
		panel1.add(jPanel6,  BorderLayout.NORTH);
		jPanel6.add(lblHeading,  BorderLayout.CENTER);
	}
}
