package com.dorvivex.spammarshall.popmarshall.panel;

import com.dorvivex.spammarshall.contract.GUIMessageListener;
import com.synametrics.commons.util.logging.LoggingFW;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * This panel shows a helpful tip to the user
 */
public class HelpPanel extends WizardPanel {
    BorderLayout borderLayout1 = new BorderLayout();
    JScrollPane jScrollPane1 = new JScrollPane();
    JEditorPane txtMain = new JEditorPane();

    private GUIMessageListener view;

    public HelpPanel(GUIMessageListener view) {
        // Chains to the no-argument constructor, so the UI is built before view is set. The
        // no-argument form leaves view null, and entering calls view.
        this();
        this.view = view;
    }

    /**
     * Constructor
     */
    public HelpPanel() {
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method called when the user enters this panel
     */
    public boolean entering(boolean isNext) {
        // An empty message clears whatever help text the previous panel left.
        view.helpMessage("");
        // Reloaded on every entry rather than once at build time.
        loadHelpPage();
        return true;
    }

    /**
     * Builds the panel's components and layout.
     */
    void jbInit() throws Exception {
        // The content type is set to text/html at the end of this method. This happens before
        // loadHelpPage calls read, so the page is parsed as HTML.
        this.setLayout(borderLayout1);
        txtMain.setEditable(false);
        txtMain.setText("");
        this.add(jScrollPane1, java.awt.BorderLayout.CENTER);
        jScrollPane1.getViewport().add(txtMain, null);

        /**
         * Set the content type to HTML
         */
        txtMain.setContentType("text/html");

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
        return true;
    }

    /**
     * Loads a useful help page that potentially tells the user how to use this
     */
    private void loadHelpPage() {
        // Looked up on the classpath through the system class loader. If the resource is missing,
        // the pane keeps its current content and no message is shown.
        InputStream is = ClassLoader.getSystemResourceAsStream("images/PopMarshallTip.htm");
        try {
            if (is != null) {
                txtMain.read(is, null);
            }
        } catch (IOException ex) {
            // A read failure is only logged at level 40000, and the wizard still continues.
            LoggingFW.log(40000, this, ex.getMessage());
        } finally {
            try { if (is != null) { is.close(); } } catch (IOException ex) { }
        }
    }
}
