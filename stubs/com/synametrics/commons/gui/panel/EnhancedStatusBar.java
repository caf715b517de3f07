/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project.
 */
package com.synametrics.commons.gui.panel;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/** A status line at the bottom of a frame: one sunken label showing the last message. */
public class EnhancedStatusBar extends JLabel {

    public EnhancedStatusBar() {
        super(" ");
        setBorder(BorderFactory.createLoweredBevelBorder());
    }

    public void setMessage(String msg) {
        setText(msg);
    }
}
