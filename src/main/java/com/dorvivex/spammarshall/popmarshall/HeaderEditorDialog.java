/*
 * A variant of the filter dialog for header filters that adds a combo for choosing the header
 * part: To, CC, BCC or Content Type. Its jbInit rebuilds the whole layout and places the header
 * part combo on the same row as the operator combo. It leaves out the pre-processor checkbox. Each
 * overridden hook calls the superclass version first and then handles only the header part, so the
 * base doModal flow runs unchanged.
 */
package com.dorvivex.spammarshall.popmarshall;

import com.dorvivex.spammarshall.rulesengine.ContentFilter;
import com.dorvivex.spammarshall.rulesengine.HeaderFilter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.border.TitledBorder;

public class HeaderEditorDialog extends FilterEditorDialog {
  /**
   * These fields have no initializers because jbInit assigns them during the superclass
   * constructor. An initializer would run afterwards and replace the model, so fillComboBoxes
   * would then fill a model the displayed combo does not use.
   */
  private JComboBox headerPartCombo;
  private DefaultComboBoxModel headerPartModel;

  public HeaderEditorDialog() {
    this(null, "", false);
  }

  /**
   * Constructor
   * @param parent
   * @param title
   * @param modal
   */
  public HeaderEditorDialog(Frame parent, String title, boolean modal) {
    super(parent, title, modal);
  }

  /**
   * Fills combo boxes. Called by FilterEditorDialog.doModal to populate 
   * combo boxes
   */
  protected void fillComboBoxes() {
    super.fillComboBoxes();
    // As in the superclass, clearing prevents duplicates on reuse, and "To" becomes the default
    // selection.
    headerPartModel.removeAllElements();
    headerPartModel.addElement("To");
    headerPartModel.addElement("CC");
    headerPartModel.addElement("BCC");
    headerPartModel.addElement("Content Type");
  }

  /**
   * Initializes UI components. Runs from the superclass constructor, so the
   * header part model is created here rather than in a field initializer.
   */
  protected void jbInit() throws Exception {
    headerPartModel = new DefaultComboBoxModel();
    headerPartCombo = new JComboBox( headerPartModel );
    titledBorder1 = new TitledBorder("");
    titledBorder2 = new TitledBorder("");
    panel1.setLayout(borderLayout1);
    jPanel2.setBorder(BorderFactory.createEtchedBorder());
    jPanel2.setPreferredSize(new Dimension(110, 10));
    jLabel1.setText("   ");
    btnOk.setPreferredSize(new Dimension(90, 25));
    btnOk.setText("Ok");
    btnOk.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        btnOkPressed();
      }
    });

    btnCancel.setPreferredSize(new Dimension(90, 25));
    btnCancel.setText("Cancel");
    btnCancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        btnCancelPressed(e);
      }
    });

    jPanel1.setBorder(titledBorder2);
    jPanel1.setLayout(null);
    lblType.setFont(new Font("Dialog", Font.BOLD, 11));
    lblType.setPreferredSize(new Dimension(63, 19));
    lblType.setText("  If Subject ...");
    lblType.setBounds(new Rectangle(15, 15, 283, 20));

    // The header part combo takes the left of this row at x=15, and the value field moves down to
    // y=68.
    cmbOperator.setBounds(new Rectangle(167, 41, 129, 21));

    txtValue.setText("");
    txtValue.setBounds(new Rectangle(15, 68, 138, 21));
    chkCase.setText("Case Matters");
    chkCase.setBounds(new Rectangle(15, 110, 230, 23));
    lblWeight.setFont(new Font("Dialog", Font.BOLD, 11));
    lblWeight.setText("  then spam weight is:");
    lblWeight.setBounds(new Rectangle(18, 137, 283, 20));
    txtWeight.setText("30");
    txtWeight.setBounds(new Rectangle(17, 159, 57, 21));
    panel1.setPreferredSize(new Dimension(420, 200));
    jLabel2.setText("   ");
    btnAddMore.setPreferredSize(new Dimension(90, 25));
    btnAddMore.setText("Add More");

    headerPartCombo.setBounds(new Rectangle(15, 41, 144, 21));
    getContentPane().add(panel1);
    panel1.add(jPanel1, BorderLayout.CENTER);
    panel1.add(jPanel2, BorderLayout.EAST);
    jPanel2.add(jLabel1, null);
    jPanel2.add(btnOk, null);
    jPanel2.add(btnCancel, null);
    jPanel2.add(jLabel2, null);
    jPanel2.add(btnAddMore, null);
    
    // chkPrepressor is never added here, so doModal's visibility call on it shows nothing in this
    // dialog.
    jPanel1.add(lblWeight, null);
    jPanel1.add(txtWeight, null);
    jPanel1.add(lblType, null);
    jPanel1.add(chkCase, null);
    jPanel1.add(headerPartCombo, null);
    jPanel1.add(cmbOperator, null);
    jPanel1.add(txtValue, null);
  
  }

  protected void modelToView(ContentFilter aFilter) {
    // The cast runs before the superclass call, so a filter of another type throws
    // ClassCastException before any control changes.
    HeaderFilter hFilter = (HeaderFilter) aFilter;
    super.modelToView(aFilter);
    headerPartCombo.setSelectedItem(hFilter.getHeaderPartStr());
  }

  protected boolean viewToModel(ContentFilter aFilter) {
    HeaderFilter hFilter = (HeaderFilter) aFilter;
    // Set only when super.viewToModel took the weight, so a bad weight changes nothing.
    if (!super.viewToModel(aFilter)) {
      return false;
    }
    // The display text is stored as it is, for example "Content Type". getHeaderPartStr must
    // return the same texts for modelToView to select them again.
    hFilter.setHeaderPartStr(headerPartCombo.getSelectedItem().toString());
    return true;
  }

}
