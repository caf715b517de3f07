package com.dorvivex.spammarshall.gui.table;

import com.synametrics.commons.gui.table.CustomTable;

import java.util.ArrayList;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/**
 * This class implements a Table that consists of exactly two columns.
 * Ideal for name-value pair display.
 * 
 */
public class NameValuePairTable extends CustomTable {
	
	public static final int NAME_COL = 0;
	public static final int VALUE_COL = 1;
	
	private DefaultCellEditor cellEditor;
	private JTextField textField;
	
	/**
	 * Only columns with an index greater than this value are editable. With the default of 1,
	 * neither column can be edited; setting it to 0 makes only the value column editable.
	 */
	private int lastEditableColumn = 1;
	
	/**
	 * Constructor
	 * param nameTitle
	 * param valueTitle
	 * param showHeader
	 */
	public NameValuePairTable(String nameTitle, String valueTitle, boolean showHeader) {
		super(new ArrayList<String>(2));
		
		textField = new JTextField();
		cellEditor = new DefaultCellEditor(textField);
		
		model.addColumn(nameTitle  );
		model.addColumn(valueTitle );
		
		if ( !showHeader) {
			// A null header removes the header row from view.
			setTableHeader(null);
		}
		
		this.setAutoStop();
		
		textField.setBorder(null);
		// A single click starts editing instead of the default double click.
		cellEditor.setClickCountToStart( 1);
		
		// The editor is found by header title; if both titles are equal it goes to the first
		// column with that title.
		getColumn( valueTitle).setCellEditor( cellEditor);
		
	}
	
	
	/**
	 * Use this method to add a row to the table
	 * param name
	 * param value
	 */
	public void addRow(String name, String value) {
		Object[] sData = {	name, 
							value
						 };

		model.addRow(sData);
	}

	/**
	 * @return int
	 */
	public int getLastEditableColumn() {
		return lastEditableColumn;
	}
	
	/**
	 * @param row
	 * @param column
	 * @return boolean
	 */
	public boolean isCellEditable(int row, int column) {
		return column > lastEditableColumn;
	}
	
	/**
	 * @param newValue Column for setting as the last editable column.
	 */
	public void setLastEditableColumn(int newValue) {
		lastEditableColumn = newValue;
	}
	
}
