/*
 * Edits the outbound SMTP settings, the archive age and the mail-check interval as one wizard
 * step. entering copies the current values from the SpamMarshallConfig singleton, plus the frame's
 * checking interval, into the fields. leaving writes them back and parses the two numeric fields;
 * a bad number shows an error and returns false. Components sit at fixed pixel positions on a
 * panel with no layout manager, and each input shows its own help text through the
 * GUIMessageListener when it gains focus.
 */
package com.dorvivex.spammarshall.popmarshall.panel;

import com.dorvivex.spammarshall.contract.GUIMessageListener;
import com.dorvivex.spammarshall.popmarshall.PopMarshallFrame;
import com.dorvivex.spammarshall.util.SpamMarshallConfig;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * This panel lets user configure miscellaneous settings which may or may not be
 * needed for the application to work.
 */
public class MiscConfigPanel extends WizardPanel {
	private BorderLayout layout = new BorderLayout();
	
	BorderLayout topLayout;
	JCheckBox chkEnglishOnly;
	JCheckBox chkSmtpReqAuth;
	JLabel titleLabel;
	JLabel smtpHostLabel;
	JLabel userLabel;
	JLabel passwordLabel;
	JLabel checkIntervalLabel;
	JLabel minutesLabel;
	JLabel archiveLabel;
	JLabel daysLabel;
	
	JPanel mainPanel = new JPanel();
	JPanel titlePanel = new JPanel();
	JTextField txtArchiveAfter;
	JTextField txtCheckInterval;
	JTextField txtSmtpHost;
	JPasswordField txtSmtpPwd;
	JTextField txtSmtpUser;

	/**
	 * Target for help and error messages; the no-argument constructor leaves it null.
	 */
	private GUIMessageListener view;

	/**
	 * Constructor
	 */
	public MiscConfigPanel(GUIMessageListener view) {
		// this() builds and lays out every component before view is set; the focus listeners read
		// view only when focus arrives, so by then they see the assigned value.
		this();
		this.view = view;
	}
	
	/**
	 * Creates every component and runs jbInit, but sets no message listener.
	 */
	public MiscConfigPanel() {
		
		topLayout = new BorderLayout();
		titleLabel = new JLabel();
		smtpHostLabel = new JLabel();
		txtSmtpHost = new JTextField();
		userLabel = new JLabel();
		txtSmtpUser = new JTextField();
		passwordLabel = new JLabel();
		txtSmtpPwd = new JPasswordField();
		chkSmtpReqAuth = new JCheckBox();
		checkIntervalLabel = new JLabel();
		txtCheckInterval = new JTextField();
		minutesLabel = new JLabel();
		archiveLabel = new JLabel();
		txtArchiveAfter = new JTextField();
		daysLabel = new JLabel();
		chkEnglishOnly = new JCheckBox();
		
		// Attempt to initialize the GUI
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dorvivex.spammarshall.popmarshall.panel.WizardPanel#entering(boolean
	 * )
	 */
	public boolean entering(boolean isNext) {
		// Reloaded on every entry, which replaces whatever the fields held, including the "30" and
		// "3" placeholders that jbInit sets.
		txtSmtpHost.setText(SpamMarshallConfig.getInstance().getSmtpHost());
		txtSmtpPwd.setText(SpamMarshallConfig.getInstance().getSmtpPassword());
		txtSmtpUser.setText(SpamMarshallConfig.getInstance().getSmtpUser());
		chkSmtpReqAuth.setSelected(SpamMarshallConfig.getInstance()
				.isSmtpAuthRequired());
		// Concatenating with "" turns the int into field text, so 3 becomes "3".
		txtArchiveAfter.setText(SpamMarshallConfig.getInstance()
				.getArchiveAfter()
				+ "");
		// Unlike the other values, the interval is read from the frame, not from
		// SpamMarshallConfig, and leaving writes it back to the frame.
		txtCheckInterval.setText(PopMarshallFrame.getInstance().getCheckingInterval() + "");
		view.helpMessage("Specify different parameters for Pop Marshall on this screen. Click on each field to see detail help messages");

		return true;
	}

	/**
	 * Initializes the GUI
	 */
	void jbInit() throws Exception {
		setLayout(layout);
		titlePanel.setLayout(topLayout);
		titleLabel.setFont(new java.awt.Font("Dialog", Font.BOLD, 14));
		titleLabel.setText("   Pop Marshall Configuration");
		// With a null layout, every component needs the explicit setBounds call made below;
		// without one it keeps a zero size and does not show.
		mainPanel.setLayout(null);
		smtpHostLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		smtpHostLabel.setText("SMTP Server:");
		// The right-aligned labels end at about x = 100 so their text sits just left of fields
		// that start at x = 107 or 108.
		smtpHostLabel.setBounds(new Rectangle(2, 13, 98, 15));
		txtSmtpHost.setText("");
		txtSmtpHost.setBounds(new Rectangle(108, 7, 213, 21));
		txtSmtpHost.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusGained(FocusEvent e) {
				view
						.helpMessage("This is the host name or IP Address of a server that will be used for out-bound emails. If you are not sure what values to use here, consult with your ISP. Incorrect values for this field will result in errors");
			}
		});
		userLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		userLabel.setText("User:");
		userLabel.setBounds(new Rectangle(16, 60, 84, 15));
		txtSmtpUser.setText("");
		txtSmtpUser.setBounds(new Rectangle(107, 54, 73, 21));
		txtSmtpUser.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusGained(FocusEvent e) {
				view
						.helpMessage("If your SMTP server requires authentication, put your user name here. Please consult with your ISP for exact values");
			}
		});
		passwordLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		passwordLabel.setText("Password:");
		// Password label and field share the user row (y 54–60), placed to the right of the narrow
		// user field.
		passwordLabel.setBounds(new Rectangle(180, 60, 71, 15));
		txtSmtpPwd.setText("");
		txtSmtpPwd.setBounds(new Rectangle(253, 54, 67, 21));
		txtSmtpPwd.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusGained(FocusEvent e) {
				view
						.helpMessage("If your SMTP server requires authentication, put your password here. Please consult with your ISP for exact values");
			}
		});
		chkSmtpReqAuth.setText("Server requires authentication");
		chkSmtpReqAuth.setBounds(new Rectangle(105, 29, 214, 23));
		chkSmtpReqAuth.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusGained(FocusEvent e) {
				view
						.helpMessage("If your SMTP server requires authentication check this box. Please consult with your ISP for exact values");
			}
		});
		checkIntervalLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		checkIntervalLabel.setText("Check interval:");
		checkIntervalLabel.setBounds(new Rectangle(4, 116, 96, 15));
		// Placeholder only; entering overwrites it with the frame's current interval before the
		// step is shown.
		txtCheckInterval.setText("30");
		txtCheckInterval.setBounds(new Rectangle(107, 110, 75, 21));
		txtCheckInterval.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusGained(FocusEvent e) {
				view
						.helpMessage("This is the time in minutes and signfies the interval at which Pop Marshall will check your emails");
			}
		});
		minutesLabel.setText("minutes");
		minutesLabel.setBounds(new Rectangle(191, 116, 90, 15));
		archiveLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		archiveLabel.setText("Archive after:");
		archiveLabel.setBounds(new Rectangle(9, 147, 91, 15));
		txtArchiveAfter.setText("3");
		txtArchiveAfter.setBounds(new Rectangle(107, 140, 75, 21));
		txtArchiveAfter.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusGained(FocusEvent e) {
				view
						.helpMessage("Every email that is quarantined is saved on your machine. These emails files can be zipped into archives after this many number of days");
			}
		});
		daysLabel.setText("days");
		daysLabel.setBounds(new Rectangle(192, 142, 53, 15));
		chkEnglishOnly.setText("Reject emails in foreign languages");
		chkEnglishOnly.setBounds(new Rectangle(103, 169, 237, 23));
		chkEnglishOnly.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusGained(FocusEvent e) {
				view
						.helpMessage("Check this box if you expect your emails in English only. Any email that has non-English characters will be marked as Junk");
			}
		});
		// Order of addition doesn't affect placement here, since every position comes from
		// setBounds.
		mainPanel.add(txtSmtpHost, null);
		mainPanel.add(txtSmtpPwd, null);
		mainPanel.add(userLabel, null);
		mainPanel.add(txtSmtpUser, null);
		mainPanel.add(passwordLabel, null);
		mainPanel.add(chkSmtpReqAuth, null);
		add(titlePanel, BorderLayout.NORTH);
		titlePanel.add(titleLabel, BorderLayout.CENTER);
		add(mainPanel, BorderLayout.CENTER);
		mainPanel.add(checkIntervalLabel, null);
		mainPanel.add(txtCheckInterval, null);
		mainPanel.add(smtpHostLabel, null);
		mainPanel.add(minutesLabel, null);
		mainPanel.add(archiveLabel, null);
		mainPanel.add(txtArchiveAfter, null);
		mainPanel.add(daysLabel, null);
		mainPanel.add(chkEnglishOnly, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dorvivex.spammarshall.popmarshall.panel.WizardPanel#leaving(boolean
	 * )
	 */
	public boolean leaving(boolean isNext) {
		// Writes happen in order and stop at the first failed parse: bad archive days leave only
		// the auth flag stored, while a bad interval leaves every config value stored and only the
		// frame's interval unchanged.
		try {
			// SMTP requires auth
			SpamMarshallConfig.getInstance().setSmtpAuthRequired(
					chkSmtpReqAuth.isSelected());

			// Archive afer
			SpamMarshallConfig.getInstance().setArchiveAfter(
					Integer.parseInt(txtArchiveAfter.getText()));

			// Smtp host
			SpamMarshallConfig.getInstance().setSmtpHost(txtSmtpHost.getText());

			// Smtp password
			SpamMarshallConfig.getInstance().setSmtpPassword(
					new String(txtSmtpPwd.getPassword()));

			// Smtp user
			SpamMarshallConfig.getInstance().setSmtpUser(txtSmtpUser.getText());

			// Parsed last with Integer.parseInt, which doesn't trim: "15" sets 15, while "" or "15
			// " throws NumberFormatException and lands in the catch.
			PopMarshallFrame.getInstance().setCheckingInterval(Integer.parseInt(txtCheckInterval.getText()));
		} catch (NumberFormatException ex) {
			// The message names both numeric fields because this single catch cannot tell which
			// parse failed.
			view.showError("Invalid integer value specified for either Archive days or Check Interval");
			return false;
		}
		return true;
	}
}
