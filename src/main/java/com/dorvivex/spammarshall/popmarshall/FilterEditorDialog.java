/*
 * A dialog that edits one ContentFilter. doModal clears the result, refills the operator list,
 * copies the filter into the controls with modelToView, and shows the dialog. Once Ok or Cancel
 * hides it, doModal copies the controls back with viewToModel, but only after Ok. The operator
 * combo links both directions through its display text: the filter's operator string selects an
 * entry, and the selected entry is turned back into an operator code. The pre-processor checkbox
 * is shown only for a BodyFilter. Subclasses change the layout and fields by overriding jbInit,
 * fillComboBoxes, modelToView and viewToModel.
 */
package com.dorvivex.spammarshall.popmarshall;

import com.dorvivex.spammarshall.gui.label.GradientLabel;
import com.dorvivex.spammarshall.rulesengine.BodyFilter;
import com.dorvivex.spammarshall.rulesengine.ContentFilter;
import com.synametrics.commons.util.TGlob;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class FilterEditorDialog extends JDialog {
  protected BorderLayout borderLayout1 = new BorderLayout();
  protected JPanel jPanel1 = new JPanel();
  protected JPanel jPanel2 = new JPanel();
  protected JLabel jLabel1 = new JLabel();
  protected JButton btnOk = new JButton();
  protected JButton btnCancel = new JButton();
  protected GradientLabel lblType = new GradientLabel();
  protected JPanel panel1;
  /**
   * Built in the constructor around operatorModel, before jbInit gives it its bounds.
   */
  protected JComboBox cmbOperator;
  protected DefaultComboBoxModel operatorModel = new DefaultComboBoxModel();          
  protected JTextField txtValue = new JTextField();
  protected JCheckBox chkCase = new JCheckBox();
  protected GradientLabel lblWeight = new GradientLabel();
  protected JTextField txtWeight = new JTextField();
  protected JCheckBox chkPrepressor = new JCheckBox();
  /**
   * Cleared by each doModal and set true only by the Ok button; doModal returns it.
   */
  protected boolean modalResult = false;
  protected TitledBorder titledBorder1;
  protected TitledBorder titledBorder2;
  protected int rulesProfileId;
  JLabel jLabel2 = new JLabel();
  JButton btnAddMore = new JButton();

  public FilterEditorDialog() {
    this(null, "", false);
  }
  /**
   * Constructor
   * @param parent
   * @param title
   * @param modal
   */
  public FilterEditorDialog(Frame parent, String title, boolean modal) {
    super(parent, title, modal);
    // panel1 and cmbOperator must exist before jbInit, which lays them out. An overriding jbInit
    // in a subclass also runs here, before that subclass's own field initializers.
    panel1 = new JPanel();
    cmbOperator = new JComboBox(operatorModel);
    try {
      jbInit();
      pack();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  protected void btnCancelPressed(ActionEvent e) {
    // modalResult stays false, so doModal returns false and leaves the filter untouched.
    hide();
  }

  protected void btnOkPressed() {
    // Set before hide so doModal, which resumes once the dialog closes, sees that Ok was pressed.
    this.modalResult = true;
    hide();
  }

  public boolean doModal(ContentFilter aFilter, int rulesProfileId, boolean mustDisplayAddMore ) {
  	this.rulesProfileId = rulesProfileId;
    this.modalResult = false;
    // Runs on every call so that subclass lists are refilled too.
    fillComboBoxes();
    this.lblType.setText("  If " + aFilter.getFilterTypeStr() + " ...");
    chkPrepressor.setVisible( aFilter instanceof BodyFilter );
    btnAddMore.setVisible( mustDisplayAddMore );
    modelToView(aFilter);

    // For a dialog built as modal, show blocks until a button calls hide. Only after that is the
    // filter read back.
    this.show();

    if (this.modalResult) {
      // Ok with an invalid weight turns the result false, so the caller sees the same outcome as
      // Cancel.
      this.modalResult = viewToModel(aFilter);
    }

    return this.modalResult;
  }
  /**
   * Called by doModal while displaying the dialog
   */
  protected void fillComboBoxes() {
    // Clearing first stops repeated doModal calls from piling up duplicate entries. After
    // clearing, the first element added becomes the selection, so "Contains word" is the default.
    operatorModel.removeAllElements();
    // These texts must match what getOperatorString returns and what getOperatorInt accepts,
    // because both directions go through them.
    operatorModel.addElement("Contains word");
	operatorModel.addElement("Contains");
	operatorModel.addElement("Regular expression");
    operatorModel.addElement("Does not Contain");
    operatorModel.addElement("Equals");
    operatorModel.addElement("Is blank");
    operatorModel.addElement("Starts with");
    operatorModel.addElement("Ends with");
  }

  protected void jbInit() throws Exception {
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
    // With no layout manager, every control in this panel is placed by the pixel rectangles given
    // to setBounds.
    jPanel1.setLayout(null);
    lblType.setFont(new Font("Dialog", Font.BOLD, 11));
    lblType.setPreferredSize(new Dimension(63, 19));
    lblType.setText("  If Subject ...");
    lblType.setBounds(new Rectangle(15, 15, 283, 20));

    cmbOperator.setBounds(new Rectangle(15, 38, 143, 21));

    txtValue.setText("");
    txtValue.setBounds(new Rectangle(162, 38, 138, 21));
    chkCase.setText("Case Matters");
    chkCase.setBounds(new Rectangle(10, 63, 230, 23));
    lblWeight.setFont(new Font("Dialog", Font.BOLD, 11));
    lblWeight.setText("  then spam weight is:");
    lblWeight.setBounds(new Rectangle(18, 137, 283, 20));
    txtWeight.setText("30");
    txtWeight.setBounds(new Rectangle(17, 159, 57, 21));
    chkPrepressor.setToolTipText("");
    chkPrepressor.setText("Apply rule before any processor");
    chkPrepressor.setBounds(new Rectangle(10, 87, 258, 23));
    panel1.setPreferredSize(new Dimension(420, 200));
    jLabel2.setText("   ");
    btnAddMore.setPreferredSize(new Dimension(90, 25));
    btnAddMore.setText("Add More");
    getContentPane().add(panel1);
    panel1.add(jPanel1, BorderLayout.CENTER);
    panel1.add(jPanel2, BorderLayout.EAST);
    jPanel2.add(jLabel1, null);
    jPanel2.add(btnOk, null);
    jPanel2.add(btnCancel, null);
    jPanel2.add(jLabel2, null);
    jPanel2.add(btnAddMore, null);
    jPanel1.add(cmbOperator, null);
    jPanel1.add(txtValue, null);
    jPanel1.add(chkCase, null);
    jPanel1.add(lblWeight, null);
    jPanel1.add(txtWeight, null);
    jPanel1.add(chkPrepressor, null);
    jPanel1.add(lblType, null);
    
  }

  /**
   * Called from doModal to transfer the information from model to
   * the view
   * @param aFilter
   */
  protected void modelToView(ContentFilter aFilter) {
    txtValue.setText(aFilter.getValue());
    txtWeight.setText("" + aFilter.getWeight());
    // A non-editable JComboBox ignores an item that is not in its list. An unknown operator string
    // therefore leaves the default from fillComboBoxes selected.
    cmbOperator.setSelectedItem(aFilter.getOperatorString());
    chkCase.setSelected(aFilter.isMatchCase());
    if (aFilter instanceof BodyFilter) {
      // For other filter types the checkbox keeps its earlier state, but doModal has hidden it.
      chkPrepressor.setSelected(((BodyFilter) aFilter).isPreProcessor());
    }
  }

  protected boolean viewToModel(ContentFilter aFilter) {
    try {
      // A non-integer weight shows an error and returns false before anything is applied.
      int weight = Integer.parseInt(txtWeight.getText());
      aFilter.setValue(txtValue.getText());
      aFilter.setWeight(weight);
      // The list always has a selection after fillComboBoxes, so getSelectedItem is not null here.
      aFilter.setOperator(ContentFilter.getOperatorInt(cmbOperator.getSelectedItem().toString()));
      aFilter.setMatchCase(chkCase.isSelected());
      if (aFilter instanceof BodyFilter) {
        ((BodyFilter) aFilter).setPreProcessor(chkPrepressor.isSelected());
      }
      return true;
    } catch (NumberFormatException nfe) {
      TGlob.showErrorW(this, "Invalid weight specified. Weight must be an integer value");
      return false;
    }
  }

}
