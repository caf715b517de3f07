/*
 * Builds a wizard page that collects one email account's settings in seven label/field rows and
 * checks them before the wizard moves on. Each input pushes its own help text to the
 * GUIMessageListener when it gains focus. When the page is left, leaving() copies every field into
 * a new PopProfile and asks it to verify itself. On failure it reports an error and keeps the user
 * on the page; on success it registers the profile with the PopMarshallFrame singleton. The
 * listener is set only by the one-argument constructor, and both the focus handlers and leaving()
 * call it.
 */
package com.dorvivex.spammarshall.popmarshall.panel;

import com.dorvivex.spammarshall.contract.GUIMessageListener;
import com.dorvivex.spammarshall.contract.IWizardPanel;
import com.dorvivex.spammarshall.popmarshall.PopMarshallFrame;
import com.dorvivex.spammarshall.popmarshall.PopProfile;
import com.synametrics.commons.util.logging.LoggingFW;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class PopSettings
	extends WizardPanel
	implements IWizardPanel {

	private BorderLayout mainLayout = new BorderLayout();
	private BorderLayout contentLayout;
	/**
	 * Offers only pop3 and imap; the selected string becomes the profile's protocol in leaving().
	 */
	private JComboBox serverTypeBox;
	private FlowLayout headerLayout;
	private GridLayout labelsLayout;
	private GridLayout fieldsLayout;
	private JLabel profileNameLabel;
	private JLabel serverTypeLabel;
	private JLabel fullNameLabel;
	private JLabel emailAddressLabel = new JLabel();
	private JLabel userIdLabel;
	private JLabel passwordLabel;
	private JLabel mailHostLabel;
	private JLabel infoLabel;
	/**
	 * labelsPanel and fieldsPanel are parallel columns: the n-th label added lines up with the
	 * n-th field added.
	 */
	private JPanel labelsPanel;
	private JPanel fieldsPanel;
	private JPanel eastPanel;
	private JPanel northPanel;
	private JPanel centerPanel;
	private JTextField emailField;
	private JTextField fullNameField;
	private JTextField hostField = new JTextField();
	private JTextField profileNameField;
	private JPasswordField passwordField;
	private JTextField userIdField;
	/**
	 * Receives help texts and error messages; it stays null when the panel is built through the
	 * no-argument constructor.
	 */
	private GUIMessageListener view;

	/**
	 * Component initialization.
	 */
	public PopSettings() {
		// Components are created here, before jbInit() configures and lays them out; the few
		// initialized at their declarations exist even earlier.
		eastPanel = new JPanel();
		profileNameLabel = new JLabel();
		emailField = new JTextField();
		fullNameLabel = new JLabel();
		userIdField = new JTextField();
		serverTypeBox = new JComboBox(new String[] { "pop3", "imap" });
		passwordField = new JPasswordField();
		labelsLayout = new GridLayout();
		fieldsLayout = new GridLayout();
		fieldsPanel = new JPanel();
		centerPanel = new JPanel();
		infoLabel = new JLabel();
		contentLayout = new BorderLayout();
		headerLayout = new FlowLayout();
		profileNameField = new JTextField();
		mailHostLabel = new JLabel();
		fullNameField = new JTextField();
		labelsPanel = new JPanel();
		northPanel = new JPanel();
		passwordLabel = new JLabel();
		serverTypeLabel = new JLabel();
		userIdLabel = new JLabel();
		// An exception from jbInit() is only printed, so the panel can be left partly built.
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public PopSettings(GUIMessageListener ml) {
		// Runs the full component setup first, then stores the listener that the focus handlers
		// and leaving() use.
		this();
		this.view = ml;
	}

	// ------------------------------------------------------------------------
	// Wizard implementation
	// ------------------------------------------------------------------------
	public String backTitle() {
		return "Back";
	}

	/**
	 * Back stays disabled on this page.
	 */
	public boolean enableBack() {
		return false;
	}

	public boolean enableNext() {
		return true;
	}

	/**
	 * Nothing is reset on entry, so the fields keep whatever the user typed before.
	 */
	public boolean entering(boolean comingFromNextPage) {
		return true;
	}

	void jbInit() throws Exception {
		// Each input starts empty and gets a focus listener with its own help text, so the help
		// follows the cursor.
		passwordField.setText("");

		passwordField.addFocusListener(new FocusAdapter() {

			@Override
			public void focusGained(FocusEvent e) {
				view.helpMessage(
					"This MUST be the password you use to check your email. If you decide to "
					+ "change your password later on, you must change it in Pop Marshall as well.");
			}
		});
		userIdField.setText("");
		userIdField.addFocusListener(new FocusAdapter() {

			@Override
			public void focusGained(FocusEvent e) {
				view.helpMessage(
					"This MUST be the user id you use to connect to your email server. "
					+ "Contact your ISP to find out what your user ID is. ");
			}
		});
		fullNameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		fullNameLabel.setText("Full Name: ");
		emailField.setText("");
		emailField.addFocusListener(new FocusAdapter() {

			@Override
			public void focusGained(FocusEvent e) {
				view.helpMessage("Enter your email address here");
			}
		});
		profileNameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		profileNameLabel.setText("Profile Name: ");
		hostField.setText("");
		hostField.addFocusListener(new FocusAdapter() {

			@Override
			public void focusGained(FocusEvent e) {
				view.helpMessage(
					"Host name/IP Address of your email server. "
					+ "Please contact your ISP to get the value for this field");
			}
		});
		emailAddressLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		emailAddressLabel.setText("Email Address: ");
		this.setLayout(mainLayout);
		// Both grids use 7 rows, 1 column and the same gaps, so every label row matches the height
		// of its field row; adding a field means raising both row counts.
		labelsLayout.setColumns(1);
		labelsLayout.setHgap(10);
		labelsLayout.setRows(7);
		labelsLayout.setVgap(4);
		fieldsLayout.setColumns(1);
		fieldsLayout.setHgap(10);
		fieldsLayout.setRows(7);
		fieldsLayout.setVgap(4);
		fieldsPanel.setLayout(fieldsLayout);
		centerPanel.setLayout(contentLayout);
		infoLabel.setFont(new Font("Dialog", Font.PLAIN, 11));
		infoLabel.setText("   Specify the settings for your email account");
		headerLayout.setAlignment(FlowLayout.LEFT);
		profileNameField.setText("");
		profileNameField.addFocusListener(new FocusAdapter() {

			@Override
			public void focusGained(FocusEvent e) {
				view.helpMessage(
					"Profile Name - This can be any user-friendly name that you like");
			}
		});
		mailHostLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		mailHostLabel.setText("Mail Host (Pop3, IMAP)");
		fullNameField.setText("");
		fullNameField.addFocusListener(new FocusAdapter() {

			@Override
			public void focusGained(FocusEvent e) {
				view.helpMessage("Enter your full name in this field");
			}
		});
		labelsPanel.setLayout(labelsLayout);
		northPanel.setLayout(headerLayout);
		northPanel.setBorder(null);
		passwordLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		passwordLabel.setText("Password: ");
		serverTypeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		serverTypeLabel.setText("Server type: ");
		userIdLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		userIdLabel.setText("User Id: ");
		serverTypeBox.addFocusListener(new FocusAdapter() {

			@Override
			public void focusGained(FocusEvent e) {
				view.helpMessage(
					"Type of your email server. Please check with your "
					+ "ISP to find out what value to use here");
			}
		});

		// This order must match the fieldsPanel order below: profile name, full name, email, user
		// id, password, host, server type.
		labelsPanel.add(profileNameLabel, null);
		labelsPanel.add(fullNameLabel, null);
		labelsPanel.add(emailAddressLabel, null);
		labelsPanel.add(userIdLabel, null);
		labelsPanel.add(passwordLabel, null);
		labelsPanel.add(mailHostLabel, null);
		labelsPanel.add(serverTypeLabel, null);

		// Fields fill the center while labels sit west at their preferred width; the empty
		// eastPanel only occupies the east edge.
		centerPanel.add(fieldsPanel, BorderLayout.CENTER);
		centerPanel.add(labelsPanel, BorderLayout.WEST);

		fieldsPanel.add(profileNameField, null);
		fieldsPanel.add(fullNameField, null);
		fieldsPanel.add(emailField, null);
		fieldsPanel.add(userIdField, null);
		fieldsPanel.add(passwordField, null);
		fieldsPanel.add(hostField, null);
		fieldsPanel.add(serverTypeBox, null);

		centerPanel.add(eastPanel, BorderLayout.EAST);
		centerPanel.add(northPanel, BorderLayout.NORTH);
		northPanel.add(infoLabel, null);
		// Placing the whole form in NORTH keeps it at its preferred height at the top instead of
		// stretching it over the page.
		this.add(centerPanel, BorderLayout.NORTH);
	}

	public boolean leaving(boolean goingToNextPage) {
		// Shown before verification starts.
		view.helpMessage("Verifying profile settings with the server. Please wait...");
		/*
		 * Verify whether the profile is OK. If not, then display an error message
		 * and stay on this page.
		 */
		PopProfile aNewProfile = new PopProfile();
		aNewProfile.setEmail(emailField.getText());
		aNewProfile.setFullName(fullNameField.getText());
		aNewProfile.setHost(hostField.getText());
		aNewProfile.setProfileName(profileNameField.getText());
		// A combo box built from a non-empty array selects its first item, so getSelectedItem() is
		// not null here.
		aNewProfile.setProtocol(serverTypeBox.getSelectedItem().toString());
		// getPassword() returns a char array, which is turned into a String because setPwd takes
		// one.
		aNewProfile.setPwd(new String(passwordField.getPassword()));
		aNewProfile.setUid(userIdField.getText());
		// verifyProfile() is handed this buffer; whatever it holds after a failure goes to the
		// log, while the user sees only the general message.
		StringBuffer reason = new StringBuffer();
		if (aNewProfile.verifyProfile(reason) == false) {
			view.showError("Could not verify your email account. Possible cause of this error is an \n"
											+ "invalid host name for the server, user name or password");
			LoggingFW.log(40000, this, reason.toString());
			// Returning false keeps the wizard on this page so the settings can be corrected.
			return false;
		}

		// Save the settings in this screen for future use
		PopMarshallFrame.getInstance().addProfile(aNewProfile);

		// Only a profile that passed verification reaches addProfile above, and true lets the
		// wizard advance.
		return true;
	}

	public String nextTitle() {
		return "Next";
	}
}
