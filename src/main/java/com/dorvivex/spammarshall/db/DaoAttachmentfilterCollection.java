package com.dorvivex.spammarshall.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * In-memory cursor over attachmentfilter rows. Until fetchAll or insert runs, navigation returns
 * false, getData returns null and getCount returns -1.
 */
public class DaoAttachmentfilterCollection
{
	protected Vector memoryCursor;
	protected Connection dbConn               = null;
	protected int curIndex;					// starts at 0
	protected final boolean isCursorStatic	  = true;

	/*
	 * Uses the given Connection
	 */
	public DaoAttachmentfilterCollection(Connection dbc)
	{
		dbConn				= dbc;
	}

	/*
	 * Loads table data into a memory cursor. Returns the number of rows.
	 */
	public int fetchAll(String whereClause) throws SQLException
	{
		Statement stmt = null;
		ResultSet rs = null;
		String sqlstr = "select value, profileid, weight, matchCase, operator, lastUpdated, origin from attachmentfilter";
		ExAttachmentfilter tableData = null;

		// whereClause must not be null. It is appended as given after "where", and a blank string
		// selects every row.
		if (whereClause.trim().length() > 0)
		{
			sqlstr              = sqlstr + " where " + whereClause;
		}

		try
		{
			stmt 				= dbConn.createStatement();
			rs 					= stmt.executeQuery(sqlstr);
			// Each call makes a new Vector, so a refetch drops earlier rows, including rows added
			// by insert.
			memoryCursor        = new Vector(100, 100);

			while (rs.next())
			{
				tableData 		= new ExAttachmentfilter(dbConn);
				tableData.fillFromResultSet(rs);
				memoryCursor.addElement(tableData);
			}
		}
		catch (SQLException se)
		{
			throw se; // NOTE: finally always executes
		}
		finally
		{
			try
			{
				if (stmt != null)
				{
					stmt.close();
				}
				if (rs != null)
				{
					rs.close();
				}
			}
			catch (SQLException e)
			{	}
		}
		// The cursor goes back to the first row even when no rows were found.
		curIndex 				= 0;	// first element
		return memoryCursor.size();
	}

	/*
	 * Loads table data into a memory cursor. Returns the number of rows.
	 */
	public int fetchAll() throws SQLException
	{
		return this.fetchAll("");
	}

	/*
	 * Moves cursor pointer to start of table cursor
	 */
	public boolean first()
	{
		if (memoryCursor == null)
		{
			return false;
		}

		curIndex = 0;
		return true;
	}

	/*
	 * Return row count of current cursor
	 */
	public int getCount()
	{
		if (memoryCursor == null)
		{
			// -1 means neither fetchAll nor insert ran, which is not the same as 0 rows.
			return -1;
		}

		return memoryCursor.size();
	}

	/*
	 * Returns data object at current cursor location
	 */
	public ExAttachmentfilter getData()
	{
		if (memoryCursor == null || memoryCursor.size() == 0)
		{
			return null;
		}

		return (ExAttachmentfilter)memoryCursor.elementAt(curIndex);
	}

	/*
	 * Insert values as new row
	 * Increases cursor size by one
	 */
	public boolean insert(java.lang.String x_value, Integer x_profileid, Integer x_weight, java.lang.String x_matchCase, Integer x_operator, java.sql.Timestamp x_lastUpdated, Integer x_origin) throws SQLException
	{
		ExAttachmentfilter dbTable = new ExAttachmentfilter(dbConn);

		if (dbTable.insert(x_value, x_profileid, x_weight, x_matchCase, x_operator, x_lastUpdated, x_origin))
		{
			// The row goes at the end, and curIndex does not move.
			if (memoryCursor == null)
			{
				memoryCursor = new Vector(100, 100);
			}
			memoryCursor.addElement(dbTable);
			return true;
		}
		else
		{
			return false;
		}
	}

	/*
	 * Moves cursor pointer to end of table cursor
	 */
	public boolean last()
	{
		if (memoryCursor == null)
		{
			return false;
		}

		// On an empty cursor this sets curIndex to -1.
		curIndex = memoryCursor.size() - 1;
		return true;
	}

	/*
	 * Moves cursor pointer to next table cursor
	 * Returns false if no more records
	 */
	public boolean next()
	{
		if (memoryCursor == null)
		{
			return false;
		}

		// curIndex never moves past size() - 1.
		if (curIndex < (memoryCursor.size() - 1))
		{
			curIndex++;
			return true;
		}

		return false;
	}

	/*
	 * Moves cursor pointer to previous table cursor
	 * Returns false if no more records
	 */
	public boolean prev()
	{
		if (memoryCursor == null)
		{
			return false;
		}

		if (curIndex > 0)
		{
			curIndex--;
			return true;
		}

		return false;
	}

}
