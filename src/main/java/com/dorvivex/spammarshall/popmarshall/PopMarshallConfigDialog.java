/*
 * A modal settings dialog for the fetch interval and email viewer path of a PopMarshallFrame and
 * for the outgoing SMTP host, user, password and authentication flag kept in the
 * SpamMarshallConfig singleton. doModal copies the current values into the fields, shows the
 * dialog until Ok or Cancel hides it, and only after Ok parses the interval and writes every value
 * back. The fields sit at fixed pixel bounds on a panel with no layout manager.
 */
package com.dorvivex.spammarshall.popmarshall;

import com.dorvivex.spammarshall.gui.label.GradientLabel;
import com.dorvivex.spammarshall.gui.label.UnderlinedLabel;
import com.dorvivex.spammarshall.util.SpamMarshallConfig;
import com.synametrics.commons.util.TGlob;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class PopMarshallConfigDialog extends JDialog {

	JPanel panel1 = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel1 = new JPanel();
	GradientLabel lblHeader = new GradientLabel();
	JPanel jPanel2 = new JPanel();
	JPanel jPanel3 = new JPanel();
	JButton btnCancel = new JButton();
	JButton btnOk = new JButton();
	TitledBorder titledBorder1;
	TitledBorder titledBorder2;
	BorderLayout borderLayout2 = new BorderLayout();
	UnderlinedLabel jLabel1 = new UnderlinedLabel();
	JTextField txtFetchInterval = new JTextField();	
	JLabel jLabel2 = new JLabel();
	UnderlinedLabel jLabel3 = new UnderlinedLabel();
	JTextField txtSmtpHost = new JTextField();
	UnderlinedLabel jLabel4 = new UnderlinedLabel();
	JCheckBox chkSmtpAuth = new JCheckBox();
	JTextField txtSmtpUser = new JTextField();
	UnderlinedLabel jLabel5 = new UnderlinedLabel();
	JTextField txtSmtpPassword = new JTextField();
	UnderlinedLabel jLabel6 = new UnderlinedLabel();
	
	/**
	 * Cleared by each doModal and set only by Ok.
	 */
	private boolean okPressed = false;
	JTextField txtEmailViewer = new JTextField();
	UnderlinedLabel jLabel7 = new UnderlinedLabel();
	/**
	 * No owner, an empty title and not modal; doModal makes the dialog modal before showing it
	 * anyway.
	 */
	public PopMarshallConfigDialog() {
		this(null, "", false);
	}
	public PopMarshallConfigDialog(Frame parent, String title, boolean modal) {
		super(parent, title,modal);
		try
		{
			initComponents();
		    pack();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
  }

  /**
   * Hides without setting okPressed, so doModal writes nothing back.
   */
  void btnCancel_actionPerformed(ActionEvent e) {
	    hide();
	}

	/**
	 * Setting the flag before hide matters, since hide is what lets show return inside doModal,
	 * which then reads the flag.
	 */
	void btnOk_actionPerformed(ActionEvent e) {
		okPressed = true;
		hide();
	   
	}
	
	/**
	 * Returns true only when Ok was pressed and the interval parsed; Cancel or a bad interval
	 * return false.
	 */
	public boolean doModal(PopMarshallFrame view )
	{
		
		txtFetchInterval.setText("" + view.getCheckingInterval());
		txtSmtpHost.setText(SpamMarshallConfig.getInstance().getSmtpHost());
		txtSmtpUser.setText(SpamMarshallConfig.getInstance().getSmtpUser());
		txtSmtpPassword.setText(SpamMarshallConfig.getInstance().getSmtpPassword());
		chkSmtpAuth.setSelected(SpamMarshallConfig.getInstance().isSmtpAuthRequired());
		txtEmailViewer.setText(view.getEmailViewer());
		// Making the dialog modal is what makes show block until a button hides it; without it,
		// show would return at once and okPressed would be read before the user acts.
		setModal(true);
		// Reset on every call so an Ok from an earlier showing does not count for this one.
		okPressed = false;
   		show();
   		if(okPressed)
   		{
   			// This runs first, so text that is empty or not a whole number shows an error and
   			// returns false before any setting is written. For example, "15" sets an interval of
   			// 15, shown as minutes by the label.
   			try {
   				view.setCheckingInterval(Integer.parseInt(txtFetchInterval.getText()));
   			} catch (NumberFormatException nfe) {
   				TGlob.showErrorW(this, "Invalid fetch interval. Interval must be an integer value");
   				return false;
   			}
   			// Reached only after the interval parsed, so the SMTP settings and viewer path are
   			// saved together with a valid interval.
   			SpamMarshallConfig.getInstance().setSmtpAuthRequired(chkSmtpAuth.isSelected());
			SpamMarshallConfig.getInstance().setSmtpHost(txtSmtpHost.getText());
			SpamMarshallConfig.getInstance().setSmtpUser(txtSmtpUser.getText());
			SpamMarshallConfig.getInstance().setSmtpPassword(txtSmtpPassword.getText());
			view.setEmailViewer(txtEmailViewer.getText());
   		}
			
   		// False here means the dialog was closed without Ok.
   		return okPressed;
	}
	private void initComponents() throws Exception {
		titledBorder1 = new TitledBorder(
					"Configuration parameters");
		titledBorder2 = new TitledBorder("");
		panel1.setLayout(borderLayout1);
		lblHeader.setFont(new Font("Dialog", Font.BOLD, 16));
		lblHeader.setBorder(BorderFactory.createEtchedBorder());
		lblHeader.setText("   Pop Marshall Configuration");
		jPanel1.setLayout(borderLayout2);
		btnCancel.setPreferredSize(new Dimension(80, 25));
		btnCancel.setText("Cancel");
		btnCancel.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						btnCancel_actionPerformed(e);
					}
				});
		btnOk.setPreferredSize(new Dimension(80, 25));
		btnOk.setText("Ok");
		btnOk.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						btnOk_actionPerformed(e);
					}
				});
		jPanel2.setBorder(titledBorder1);
		// With no layout manager, each child's setBounds call below fixes its position and size;
		// the preferred size set on panel1 is what pack uses to size the dialog.
		jPanel2.setLayout(null);
		jLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel1.setText("Fetch Interval:");
		jLabel1.setBounds(new Rectangle(12, 29, 195, 15));
		txtFetchInterval.setText("");
		txtFetchInterval.setBounds(new Rectangle(220, 26, 41, 21));
		jLabel2.setText("minutes");
		jLabel2.setBounds(new Rectangle(264, 29, 64, 15));
		jLabel3.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel3.setText("Outgoing SMTP Server:");
		jLabel3.setBounds(new Rectangle(10, 58, 195, 15));
		txtSmtpHost.setToolTipText("SMTP host name. This is required for sending outgoing emails");
		txtSmtpHost.setText("");
		txtSmtpHost.setBounds(new Rectangle(220, 55, 164, 21));
		jLabel4.setBounds(new Rectangle(8, 86, 195, 15));
		jLabel4.setText("SMTP requires authentication:");
		jLabel4.setHorizontalAlignment(SwingConstants.RIGHT);
		chkSmtpAuth.setText("");
		chkSmtpAuth.setBounds(new Rectangle(216, 82, 83, 23));
		txtSmtpUser.setText("");
		txtSmtpUser.setBounds(new Rectangle(220, 112, 164, 21));
		jLabel5.setBounds(new Rectangle(11, 115, 195, 15));
		jLabel5.setText("User ID:");
		jLabel5.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSmtpPassword.setToolTipText("Password for sending email. Required if SMTP Authentication is enabled");
		txtSmtpPassword.setText("");
		txtSmtpPassword.setBounds(new Rectangle(220, 140, 164, 21));
		jLabel6.setBounds(new Rectangle(10, 143, 195, 15));
		jLabel6.setText("Password:");
		jLabel6.setToolTipText("");
		jLabel6.setHorizontalAlignment(SwingConstants.RIGHT);
		panel1.setPreferredSize(new Dimension(450, 350));
		txtEmailViewer.setBounds(new Rectangle(220, 167, 164, 21));
		txtEmailViewer.setText("");
		txtEmailViewer.setToolTipText("Password for sending email. Required if SMTP Authentication is enabled");
		jLabel7.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel7.setText("Email viewer path:");
		jLabel7.setBounds(new Rectangle(10, 171, 195, 15));
		getContentPane().add(panel1);
		panel1.add(jPanel1, BorderLayout.NORTH);
		jPanel1.add(lblHeader, BorderLayout.CENTER);
		panel1.add(jPanel2,  BorderLayout.CENTER);
		panel1.add(jPanel3,  BorderLayout.SOUTH);
		jPanel3.add(btnOk, null);
		jPanel3.add(btnCancel, null);
		jPanel2.add(jLabel1, null);

		jPanel2.add(jLabel3, null);
		jPanel2.add(txtSmtpHost, null);
		jPanel2.add(jLabel4, null);
		jPanel2.add(txtSmtpUser, null);
		jPanel2.add(jLabel5, null);
		jPanel2.add(txtSmtpPassword, null);
		jPanel2.add(jLabel6, null);
		jPanel2.add(txtFetchInterval,null);
		jPanel2.add(jLabel2, null);
		jPanel2.add(chkSmtpAuth, null);
		jPanel2.add(txtEmailViewer, null);
		jPanel2.add(jLabel7, null);

		switchLabelOrientations();
    	jLabel7.switchColorOrientation();
	}
	/**
	 * Calls switchColorOrientation on the labels of the first five rows; jLabel7 gets the same
	 * call directly from initComponents.
	 */
	private void switchLabelOrientations()
	{
		jLabel1.switchColorOrientation();
		jLabel3.switchColorOrientation();
		jLabel4.switchColorOrientation();
		jLabel5.switchColorOrientation();
		jLabel6.switchColorOrientation();
	}

	
}
