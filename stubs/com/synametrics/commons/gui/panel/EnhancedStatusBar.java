/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project.
 */
package com.synametrics.commons.gui.panel;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** A status line at the bottom of a frame: one sunken label showing the last message. */
public class EnhancedStatusBar extends JPanel {
    private JLabel label = new JLabel(" ");

    public EnhancedStatusBar() {
        super(new BorderLayout());
        setBorder(BorderFactory.createLoweredBevelBorder());
        add(label, BorderLayout.CENTER);
    }

    public void setMessage(String msg) {
        label.setText(msg == null || msg.length() == 0 ? " " : msg);
    }
}
