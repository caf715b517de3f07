/*
 * First wizard page: shows a single image, prompts the user to press Next on entry, keeps Back
 * disabled and never blocks leaving.
 */
package com.dorvivex.spammarshall.popmarshall.panel;

import com.dorvivex.spammarshall.contract.GUIMessageListener;
import com.synametrics.commons.util.logging.LoggingFW;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class WelcomePanel
	extends WizardPanel {

	private BorderLayout mainLayout = new BorderLayout();

	private JLabel welcomeLabel = new JLabel();
	private GUIMessageListener view;

	public WelcomePanel(GUIMessageListener view) {
		// The listener is stored before jbInit(), so it is set even if building the layout fails.
		try {
			this.view = view;
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public boolean enableBack() {
		return false;
	}

	public boolean entering(boolean startingWizard) {
		view.helpMessage("Click the next button to proceed");
		return true;
	}

	void jbInit() throws Exception {
		this.setLayout(mainLayout);
		welcomeLabel.setText("");
		this.add(welcomeLabel, BorderLayout.CENTER);

		try {
			// The image is looked up through the system class loader; a missing resource makes
			// this throw, which is caught and logged, leaving the label blank.
			welcomeLabel.setIcon(new ImageIcon(ClassLoader.getSystemResource("images/PopMarshallWizard.gif")));
		} catch (Exception e) {
			LoggingFW.log(30000, this, "Error loading images/PopMarshallWizard.gif file");
		}
	}

	public boolean leaving(boolean startingWizard) {
		return true;
	}
}
