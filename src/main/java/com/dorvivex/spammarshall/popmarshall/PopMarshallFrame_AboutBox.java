/*
 * Builds the modal About dialog: the constructor lays out the components, copies the owner frame's
 * title into the heading and packs the dialog to the preferred size. The Ok button disposes it.
 */
package com.dorvivex.spammarshall.popmarshall;

import com.dorvivex.spammarshall.gui.label.GradientLabel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Help > About. The frame sizes, places and shows it modally; Ok closes it.
 */
public class PopMarshallFrame_AboutBox extends JDialog
{
  JPanel panel1 = new JPanel();
  JPanel jPanel1 = new JPanel();
  JPanel jPanel2 = new JPanel();
  BorderLayout borderLayout1 = new BorderLayout();
  GridLayout gridLayout1 = new GridLayout();
  GradientLabel lblHeading = new GradientLabel();
  JLabel jLabel1 = new JLabel();
  JLabel jLabel2 = new JLabel();
  JButton btnOk = new JButton();

  public PopMarshallFrame_AboutBox(Frame parent)
  {
    super(parent, "About", true);
    try
    {
      initComponents();
      // The heading shows the owner's title indented by three spaces. Any failure while building
      // is printed rather than thrown, which leaves a partly built dialog.
      lblHeading.setText("   " + parent.getTitle());
      pack();
    } catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  private void initComponents() throws Exception
  {
    panel1.setLayout(borderLayout1);
    // This preferred size, 320 by 150, is what pack() sizes the content to.
    panel1.setPreferredSize(new Dimension(320, 150));
    lblHeading.setFont(new Font("SansSerif", Font.BOLD, 16));
    jPanel1.setLayout(gridLayout1);
    jPanel1.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
    gridLayout1.setColumns(1);
    // One column of two rows holds the description line and the Java version, which is read from
    // the running JVM when the dialog is built.
    gridLayout1.setRows(2);
    jLabel1.setText("Spam filter for POP3 and IMAP mailboxes");
    jLabel2.setText("Java " + System.getProperty("java.version"));
    jPanel2.setBorder(BorderFactory.createEtchedBorder());
    btnOk.setPreferredSize(new Dimension(75, 25));
    btnOk.setText("Ok");
    btnOk.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        dispose();
      }
    });
    getContentPane().add(panel1);
    panel1.add(lblHeading, BorderLayout.NORTH);
    panel1.add(jPanel1, BorderLayout.CENTER);
    panel1.add(jPanel2, BorderLayout.SOUTH);
    jPanel1.add(jLabel1, null);
    jPanel1.add(jLabel2, null);
    jPanel2.add(btnOk, null);
  }
}
