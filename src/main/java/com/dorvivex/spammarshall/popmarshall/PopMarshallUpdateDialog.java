/*
 * Shows a dialog around an UpdatePanel and keeps the panel's proxy and auto-update settings in
 * step with the PopMarshallFrame singleton. Construction copies the stored proxy values into the
 * panel. The panel receives this dialog as its listener, and autoUpdateStateChanged copies the
 * panel's values back onto the frame and saves them through PopMarshallAdapter. The Close button
 * calls VersionManager.mergeProfile(true) before hiding the dialog.
 */
package com.dorvivex.spammarshall.popmarshall;

import com.dorvivex.spammarshall.contract.AutoUpdateListener;
import com.dorvivex.spammarshall.gui.label.GradientLabel;
import com.dorvivex.spammarshall.gui.panel.UpdatePanel;
import com.dorvivex.spammarshall.util.PopMarshallAdapter;
import com.dorvivex.spammarshall.util.VersionManager;
import com.synametrics.commons.util.TGlob;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class PopMarshallUpdateDialog extends JDialog implements AutoUpdateListener {
	BorderLayout borderLayout1 = new BorderLayout();
	/**
	 * Assigned in the constructor before initComponents runs, which uses it as the header panel's
	 * layout; if it were left unset it would be null there.
	 */
	BorderLayout borderLayout2;
	/**
	 * Stays null until initComponents builds it, and autoUpdateStateChanged reads it, so that
	 * callback assumes construction succeeded.
	 */
	UpdatePanel pnlUpdate = null;
	JPanel jPanel1 = new JPanel();
	JPanel jPanel2 = new JPanel();
	JButton btnClose = new JButton();
	JPanel panel1 = new JPanel();
	GradientLabel lblHeader = new GradientLabel();

	public PopMarshallUpdateDialog() {
		this(null, "", false);
	}

	public PopMarshallUpdateDialog(Frame frame, String title, boolean modal) {
		super(frame, title, modal);
		borderLayout2 = new BorderLayout();
		try {
			initComponents();
			pack();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The flag is stored on the frame first, and the port is checked only when auto-update is on:
	 * "8080" becomes 8080, while text such as "abc" throws. With the proxy disabled the port
	 * becomes 0 and saving goes on. With the proxy enabled an error is shown and the method
	 * returns before the other proxy fields are copied or anything is saved, so only the flag has
	 * changed, in memory. When auto-update is off the port is not touched, but the other fields
	 * are still copied and saved.
	 */
	public void autoUpdateStateChanged(boolean autoUpdate) {
		PopMarshallFrame.getInstance().setAutoUpdate(autoUpdate);
		if (autoUpdate) {
			// Read the port and make sure it is an integer
			try {
				PopMarshallFrame.getInstance().setProxyPort(Integer.parseInt(pnlUpdate.getProxyPort()));
			} catch (NumberFormatException ex) {
				if (pnlUpdate.isProxyEnabled()) {
					TGlob.showErrorW(this, "Invalid value specified for proxy port");
					return;
				} else {
					PopMarshallFrame.getInstance().setProxyPort(0);
				}
			}
		}
		PopMarshallFrame.getInstance().setWebProxyEnabled(pnlUpdate.isProxyEnabled());
		PopMarshallFrame.getInstance().setProxyHost(pnlUpdate.getProxyHost());
		PopMarshallFrame.getInstance().setProxyUser(pnlUpdate.getProxyUser());
		PopMarshallFrame.getInstance().setProxyPwd(pnlUpdate.getProxyPwd());

		PopMarshallAdapter pa = new PopMarshallAdapter();
		if ( ! pa.saveProfile(PopMarshallFrame.getInstance())) {
			TGlob.showErrorW(this, "Invalid value specified for proxy port");
		}
	}

	public boolean isAutoUpdate() {
		return PopMarshallFrame.getInstance().isAutoUpdate();
	}

	public boolean isItOkToCheck() {
		// RTN TRUE, IF THIS IS OK TO CHECK FOR UPDATES
		return true;
	}

	public void liveUpdateCompleted(boolean success) {
		// Do nothing
	}

	private void initComponents() throws Exception {
		pnlUpdate = new UpdatePanel(this);
		// Start from the saved values, so ticking auto-update saves them back unchanged
		PopMarshallFrame frame = PopMarshallFrame.getInstance();
		pnlUpdate.setEnableProxy(frame.isWebProxyEnabled());
		pnlUpdate.setProxyHost(frame.getProxyHost());
		pnlUpdate.setProxyPort("" + frame.getProxyPort());
		pnlUpdate.setProxyUser(frame.getProxyUser());
		pnlUpdate.setProxyPwd(frame.getProxyPwd());
		panel1.setLayout(borderLayout1);
		btnClose.setText("Close");
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				VersionManager.mergeProfile(true);
				hide();
			}
		});
		jPanel2.setLayout(borderLayout2);
		lblHeader.setFont(new Font("Dialog", Font.BOLD, 14));
		lblHeader.setText("   Pop Marshall Update Wizard");
		pnlUpdate.setBorder(BorderFactory.createEtchedBorder());
		pnlUpdate.setPreferredSize(new Dimension(400, 300));
		getContentPane().add(panel1);
		panel1.add(pnlUpdate, BorderLayout.CENTER);
		panel1.add(jPanel1, BorderLayout.SOUTH);
		jPanel1.add(btnClose, null);
		panel1.add(jPanel2, BorderLayout.NORTH);
		jPanel2.add(lblHeader, BorderLayout.CENTER);
	}
}
