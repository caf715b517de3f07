package com.dorvivex.spammarshall.popmarshall.panel;

import com.dorvivex.spammarshall.contract.IWizardPanel;
import com.synametrics.commons.util.logging.LoggingFW;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Base class for wizard pages. Back and Next are enabled and use default captions unless a page
 * overrides them. Pages supply entering and leaving. PopSettings returns false from leaving to
 * stay on its page.
 */
public abstract class WizardPanel
	extends JPanel
	implements IWizardPanel {

	/**
	 * Looks up the image on the system class path. Any failure, including a missing resource, is
	 * only logged, and the button keeps its current icon.
	 */
	private void loadIcon(AbstractButton item, String imagePath) {
		try {
			item.setIcon(new ImageIcon(ClassLoader.getSystemResource(imagePath)));
		} catch (Exception e) {
			LoggingFW.log(30000, this, "Error loading " + imagePath + " file");
		}
	}

	/**
	 * @see com.dorvivex.spammarshall.contract.IWizardPanel#backTitle()
	 */
	public String backTitle() {
		return "Back";
	}

	/**
	 * Return true if "Back" button is to be enabled, false otherwise. Enabled by
	 * default.
	 * 
	 * @see com.dorvivex.spammarshall.contract.IWizardPanel#enableBack()
	 */
	public boolean enableBack() {
		return true;
	}

	/**
	 * Return true if "Next" button is to be enabled, false otherwise. Enabled by
	 * default.
	 * 
	 * @see com.dorvivex.spammarshall.contract.IWizardPanel#enableNext()
	 */
	public boolean enableNext() {
		return true;
	}

	/**
	 * @see com.dorvivex.spammarshall.contract.IWizardPanel#entering(boolean)
	 */
	public abstract boolean entering(boolean startingWizard);

	/**
	 * @see com.dorvivex.spammarshall.contract.IWizardPanel#leaving(boolean)
	 */
	public abstract boolean leaving(boolean startingWizard);

	/**
	 * @see com.dorvivex.spammarshall.contract.IWizardPanel#nextTitle()
	 */
	public String nextTitle() {
		return "Next";
	}

}
