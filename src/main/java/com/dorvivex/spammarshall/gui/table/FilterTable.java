/*
 * Shows content filters in a Swing table whose columns depend on a table type fixed at
 * construction. Every type gets value, operator, match case and weight columns, and only the body
 * type adds a Pre-Process column. addRow always builds five values and fills the fifth only for
 * BodyFilter instances.
 */
package com.dorvivex.spammarshall.gui.table;

import com.dorvivex.spammarshall.rulesengine.BodyFilter;
import com.dorvivex.spammarshall.rulesengine.ContentFilter;
import com.synametrics.commons.gui.table.CustomTable;

import java.util.ArrayList;

public class FilterTable extends CustomTable {
	
	private static final String SEARCH_FOR_HEADER 	= "Search For";
	private static final String OPERATOR_HEADER		= "Operator";
	private static final String WEIGHT_HEADER		 = "Weight";
	private static final String PRE_PROCESS_HEADER = "Pre-Process";
	private static final String MATCH_CASE_HEADER  = "Match Case";
	
	/**
	 * Type codes passed to the constructor; in initTable only TT_BODY changes the columns, and
	 * every other code keeps the four common ones.
	 */
	public static final int TT_SUBJECT	 	= 1;
	public static final int TT_SENDER		= 2;
	public static final int TT_BODY			= 3;
	public static final int TT_HEADER		= 4;
	public static final int TT_LANGUAGE		= 5;
	private int tableType;

	
	/**
	 * Constructor
	 */
	public FilterTable(int tableType) {
		super(new ArrayList<String>(5));
		
		this.tableType = tableType;
		initTable();
	}

	/**
	 * Constructor
	 */
	public FilterTable() {
		super(new ArrayList<String>(5));		
		// Defaults to the subject type, which gives the four common columns.
		this.tableType = TT_SUBJECT;
		initTable();
	}

	/**
	 * Adds the columns common to all table types
	 */
	private void addColumns() {
		model.addColumn(SEARCH_FOR_HEADER);
		model.addColumn(OPERATOR_HEADER);
		model.addColumn(MATCH_CASE_HEADER);
		model.addColumn(WEIGHT_HEADER);
	}
	
	/**
	 * Use this method to add a row to the table
	 * @param aFilter Data for table
	 */
	public void addRow(ContentFilter aFilter) {
		
		// Only a BodyFilter fills this fifth value with Yes or No; any other filter leaves it
		// empty.
		String custom = "";
		if (aFilter instanceof BodyFilter) {
			BodyFilter bf = (BodyFilter)aFilter;
			custom = bf.isPreProcessor() ? "Yes" : "No";
		}
		
		// The order matches addColumns (value, operator, match case, weight), followed by the
		// optional pre-process flag; the weight is turned into a string.
		Object[] sData = {	aFilter.getValue(), 
							aFilter.getOperatorString(), 
							aFilter.isMatchCase() ? "Yes" : "No",
							"" + aFilter.getWeight(), 
							custom
						 };

		model.addRow(sData);
	}
	
	/**
	 * Sets up the columns depending on the table type
	 */
	private void initTable() {
		setSortable();
		addColumns();

		// TT_SUBJECT, TT_SENDER, TT_HEADER, TT_LANGUAGE and unknown codes fall through without
		// adding a column.
		switch (this.tableType) {
			case TT_BODY:
				model.addColumn(PRE_PROCESS_HEADER);
				break;
		}
	}
	
	
}
