package com.dorvivex.spammarshall.popmarshall.panel;

import com.dorvivex.spammarshall.contract.GUIMessageListener;
import com.dorvivex.spammarshall.util.Registrar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * This wizard panel is used to activate the program
 */
public class ActivationPanel extends WizardPanel {
    BorderLayout borderLayout1 = new BorderLayout();
    JLabel jLabel2;
    JLabel jLabel3;
    JLabel jLabel4;
    JLabel jLabel5;
    JLabel jLabel6;
    JLabel jLabel7;
    JLabel jLabel8;
    JPanel jPanel6;
    JTextArea jTextArea1 = new JTextArea();
    JTextField txtLKey;
    JTextField txtProxyHost;
    JTextField txtProxyPort;
    JTextField txtProxyPwd;
    JTextField txtProxyUser;

    private GUIMessageListener view;

    /**
     * Constructor
     * 
     * @param view
     *            A reference to the main GUI view, which is used to update the
     *            GUI using the few methods exposed
     */
    public ActivationPanel(GUIMessageListener view) {
        // Every component is created here, before jbInit runs, because jbInit only configures and
        // places them. A field still null there would throw, and the catch below would swallow it.
        jLabel8 = new JLabel();
        jLabel4 = new JLabel();
        jLabel2 = new JLabel();
        txtProxyPort = new JTextField();
        jPanel6 = new JPanel();
        jLabel6 = new JLabel();
        txtProxyHost = new JTextField();
        jLabel3 = new JLabel();
        txtProxyUser = new JTextField();
        jLabel7 = new JLabel();
        txtLKey = new JTextField();
        txtProxyPwd = new JTextField();
        jLabel5 = new JLabel();
        try {
            this.view = view;
            // A failure while building is only printed, so the panel can still be shown with some
            // components missing or unplaced.
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Whether the back button should be enabled
     */
    public boolean enableBack() {
        // Always true: going back needs no check, since leaving(false) skips registration.
        return true;
    }

    /**
     * Method called when the user enters this panel
     */
    public boolean entering(boolean isNext) {
        // Entry is never refused. The help text tells the user that blank proxy fields are
        // expected.
        view.helpMessage("Enter the activation code. Most home users do not use a proxy server. In that case leave all the fields for proxy blank");
        return true;
    }

    /**
     * Builds the panel's components and layout.
     */
    void jbInit() throws Exception {
        this.setLayout(borderLayout1);
        jTextArea1.setBackground(Color.white);
        jTextArea1.setFont(new java.awt.Font("SansSerif", 0, 12));
        jTextArea1.setAlignmentX((float) 0.5);
        jTextArea1.setBorder(BorderFactory.createEtchedBorder());
        jTextArea1.setOpaque(false);
        jTextArea1.setPreferredSize(new Dimension(70, 80));
        jTextArea1.setSelectedTextColor(Color.white);
        jTextArea1
                .setText("You need to activate your copy of Pop Marshall. An activation code for 30-day trial can be obtained from our web site (www.vendor-site.example). You must be connected to the internet for activation to work");
        jTextArea1.setLineWrap(true);
        jTextArea1.setWrapStyleWord(true);
        jLabel8.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel8.setText("Password:");
        jLabel8.setBounds(new Rectangle(198, 140, 78, 15));
        jLabel4.setFont(new java.awt.Font("Dialog", Font.BOLD, 11));
        jLabel4.setText("Note: Most home users do NOT use a proxy server.");
        jLabel4.setBounds(new Rectangle(12, 73, 320, 15));
        jLabel2.setText("License key:");
        jLabel2.setBounds(new Rectangle(13, 11, 99, 15));
        // The port starts as "0" while the other proxy fields start empty. It is handed to the
        // registrar as text and never parsed here.
        txtProxyPort.setText("0");
        txtProxyPort.setBounds(new Rectangle(325, 102, 40, 21));
        // With a null layout, the setBounds calls are the only thing positioning the children of
        // jPanel6. A layout manager would override those rectangles.
        jPanel6.setLayout(null);
        jLabel6.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel6.setText("Proxy Port:");
        jLabel6.setBounds(new Rectangle(240, 108, 75, 15));
        txtProxyHost.setText("");
        txtProxyHost.setBounds(new Rectangle(80, 102, 163, 21));
        jLabel3.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
        jLabel3.setText("If you connect through a proxy server, specify the values below.");
        jLabel3.setBounds(new Rectangle(12, 55, 381, 15));
        txtProxyUser.setText("");
        txtProxyUser.setBounds(new Rectangle(79, 134, 85, 21));
        jLabel7.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel7.setText("User id:");
        jLabel7.setBounds(new Rectangle(6, 140, 70, 15));
        txtLKey.setText("");
        txtLKey.setBounds(new Rectangle(114, 8, 107, 21));
        txtProxyPwd.setText("");
        txtProxyPwd.setBounds(new Rectangle(280, 134, 85, 21));
        jLabel5.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel5.setText("Proxy Host:");
        jLabel5.setBounds(new Rectangle(4, 108, 72, 15));
        this.add(jTextArea1, java.awt.BorderLayout.NORTH);
        this.add(jPanel6, java.awt.BorderLayout.CENTER);
        jPanel6.add(jLabel2, null);
        jPanel6.add(txtLKey, null);
        jPanel6.add(jLabel3, null);
        jPanel6.add(jLabel4, null);
        jPanel6.add(jLabel5, null);
        jPanel6.add(jLabel7, null);
        jPanel6.add(txtProxyUser, null);
        jPanel6.add(txtProxyHost, null);
        jPanel6.add(jLabel6, null);
        jPanel6.add(txtProxyPort, null);
        jPanel6.add(txtProxyPwd, null);
        jPanel6.add(jLabel8, null);
    }

    /**
     * Method called to handle user leaving the panel. This is the place to move
     * the values of the variables to their respective destinations if any. Also
     * here is the place to stop the user if things entered are not valid
     * 
     * @param isNext
     *            indicates whether the user wants to go back or next. True is
     *            for next, false all others
     */
    public boolean leaving(boolean isNext) {
        // Going back is always allowed and never registers, so nothing entered here is checked.
        if (!isNext) {
            return true;
        }

        /*
         * Sanity check
         */
        if (txtLKey.getText().trim().length() == 0) {
            // A key of only spaces counts as empty. Returning false keeps the user on this panel.
            view.showError("Invalid license key specified. This value is sent to you via email");
            return false;
        }
        return registerLicense();
    }

    /**
     * Attempts to register with the entered license key and proxy settings. On
     * failure, this method will show an error and return false. On success, it
     * returns true
     */
    private boolean registerLicense() {
        Registrar reg = new Registrar();
        // The key is passed untrimmed, unlike the emptiness check in leaving. The proxy fields go
        // as typed, blanks included.
        String lKey = txtLKey.getText();
        String proxyHost = txtProxyHost.getText();
        String proxyPort = txtProxyPort.getText();
        String proxyUid = txtProxyUser.getText();
        String proxyPwd = txtProxyPwd.getText();
        // register fills this buffer with the failure reason. 512 is only an initial capacity; the
        // buffer grows if needed.
        StringBuffer reason = new StringBuffer(512);
        if (reg.register(lKey, proxyHost, proxyPort, proxyUid, proxyPwd, reason) == false) {
            // The panel is left only when registration succeeds.
            view.showError(reason.toString());
            return false;
        }
        return true;
    }
}
