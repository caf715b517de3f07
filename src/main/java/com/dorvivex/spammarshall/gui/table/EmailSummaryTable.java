/*
 * Displays a sortable Swing table with one row per email message, showing profile, sender,
 * subject, sent date, size and a reason supplied by the caller. A zero-width seventh column holds
 * the EmailMessageHolder itself, so a row can be mapped back to its message. The column index
 * constants match the order in which the constructor adds the headers, so the constructor, addRow
 * and any code that reads cells by index must keep that order together.
 */
package com.dorvivex.spammarshall.gui.table;

import com.dorvivex.spammarshall.popmarshall.EmailMessageHolder;
import com.synametrics.commons.gui.table.CustomTable;

import java.util.ArrayList;

public class EmailSummaryTable extends CustomTable {
	
	private static final String PROFILE_HEADER 		= "Profile";
	private static final String DATE_HEADER 		= "Date";
	
	private static final String EMPTY_HEADER        = "";
	private static final String SENDER_HEADER		= "Sender";
	private static final String SUBJECT_HEADER		= "Subject";
	private static final String SIZE_HEADER			= "Size";
	private static final String REASON_HEADER		= "Reason";
	

	/**
	 * Each index must equal the position at which the constructor adds the matching header; for
	 * example, DATE_COL 3 is the fourth addColumn call.
	 */
	public static final int 	PROFILE_NAME_COL 	= 0;
	public static final int 	SENDER_COL 			= 1;
	public static final int 	SUBJECT_COL			= 2;
	public static final int 	DATE_COL			= 3;
	public static final int 	SIZE_COL			= 4;
	public static final int 	REASON_COL			= 5;
	public static final int		MESSAGE_HOLDER_COL	= 6;
	
	/**
	 * Constructor
	 */
	public EmailSummaryTable() {
		super(new ArrayList<String>(7));
		
		model.addColumn(PROFILE_HEADER );
		model.addColumn(SENDER_HEADER  );
		model.addColumn(SUBJECT_HEADER );
		model.addColumn(DATE_HEADER    );
		model.addColumn(SIZE_HEADER    );
		model.addColumn(REASON_HEADER  );
		model.addColumn(EMPTY_HEADER   );			// Hidden column to hold the EmailMessageHolder object
		
		// Setting the maximum, minimum and current width of the holder column to 0 hides it while
		// keeping its value in the model.
		getColumnModel().getColumn(MESSAGE_HOLDER_COL).setMaxWidth(0);
		getColumnModel().getColumn(MESSAGE_HOLDER_COL).setMinWidth(0);
		getColumnModel().getColumn(MESSAGE_HOLDER_COL).setWidth(0);

		// Seven widths, one per column in index order; the trailing 0 matches the hidden holder
		// column.
		int[] widths = {75, 120, 75, 100, 75, 250, 0};
		setColunmWidth( widths, false);
		setSortable();
		
	}

	/**
	 * Use this method to add a row to the table
	 * @param aMessage
	 * @param reason
	 */
	public void addRow(EmailMessageHolder aMessage, String reason) {
		// Values must follow the *_COL order, with the holder object in the last slot; date and
		// size are stored as strings, and a null date makes toString throw.
		Object[] sData = {	aMessage.getProfileName(),
							aMessage.getSender(), 
							aMessage.getSubject(), 
							aMessage.getDateSent().toString(), 
							"" + aMessage.getSize(), 
							reason, 
							aMessage
						 };

		model.addRow(sData);
	}
	
	/**
	 * @param column
	 */
	public void sort(int column)
	{
		super.sort( column);
	}
	
	
}
