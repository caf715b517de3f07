package com.dorvivex.spammarshall.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

/**
 * In-memory cursor over subjectfilter rows. fetchAll reads the whole result into memoryCursor, and
 * navigation only moves curIndex.
 */
public class DaoSubjectfilterCollection
{
	protected int            curIndex;          // cursor position index
	protected Connection     dbConn;            // database connection obj
	protected final boolean  isCursorStatic = true;  // true indicates that cursor is memory resident
	protected Vector         memoryCursor;      // use a vector to store result set in memory

	public DaoSubjectfilterCollection(Connection dbConn)
	{
		this.dbConn     = dbConn;
	}

	/**
	 * whereClause must not be null and is appended as raw SQL after "where"; a blank clause
	 * selects every row. Returns the row count with the cursor on the first row.
	 */
	public int fetchAll(String whereClause) throws SQLException
	{
		Statement         stmt    = null;
		ResultSet         rs      = null;
		String            sqlstr     = "select value, profileid, weight, matchCase, operator, lastUpdated, origin from subjectfilter";

		if (whereClause.trim().length () > 0) {
			 sqlstr = sqlstr + " where " + whereClause;
		}

		try {
			stmt   = dbConn.createStatement();
			rs     = stmt.executeQuery(sqlstr);

			// create an in memory cursor
			memoryCursor = new Vector(100,100);

			while (rs.next()) {
				// Each row becomes its own object bound to dbConn.
				ExSubjectfilter tableData = new ExSubjectfilter(dbConn); // put current record into a table object
				tableData.fillFromResultSet(rs);
				memoryCursor.addElement(tableData); // add table object to memory cursor
			}
		} // end try {}
		catch (SQLException se) {
			throw se;
		} finally	{
			try {
				if (stmt != null)
					stmt.close();

				if (rs != null)
					rs.close();
			} catch (SQLException e) {}
		}

		/**
		* Position within the "memory cursor" to the first element
		*/
		curIndex = 0;

		return memoryCursor.size();
	}


	public int fetchAll() throws SQLException
	{
	    return fetchAll("");
	}

	public boolean first()
	{
	    if (memoryCursor == null) return false;

	    curIndex = 0;

		return true;
	}

	/**
	 * Returns the number of elements under this collection
	 * @return the element count, or -1 if nothing has been fetched or inserted
	 */
	public int getCount()
	{
	    if (memoryCursor == null) return -1;
  		return memoryCursor.size();
	}

	/**
	 * Returns null on an empty cursor.
	 */
	public ExSubjectfilter getData()
	{
	    if (memoryCursor == null || memoryCursor.size() == 0) return null;

		return (ExSubjectfilter) memoryCursor.elementAt(curIndex);
	}

	/**
	 * Creates memoryCursor if fetchAll has not run. The new row goes at the end and curIndex stays
	 * put.
	 */
	public boolean insert (String m_value,
											Integer m_profileid,
											Integer m_weight,
											String m_matchCase,
											Integer m_operator,
											Timestamp m_lastUpdated,
											Integer m_origin)
											throws SQLException {

		ExSubjectfilter     dbTable;
		dbTable = new ExSubjectfilter (dbConn);

		if (dbTable.insert (m_value,m_profileid,m_weight,m_matchCase,m_operator,m_lastUpdated,m_origin)) {
			if (memoryCursor == null) memoryCursor = new Vector(100,100);
			memoryCursor.addElement(dbTable);
			return true;
		} else {
			return false;
		}
	}

	public boolean last()
	{
	    // On an empty cursor curIndex becomes -1.
	    if (memoryCursor == null) return false;

	    curIndex = memoryCursor.size()-1;

		return true;
	}

	/**
	 * Returns false at the last element without moving.
	 */
	public boolean next()
	{
	    if (memoryCursor == null) return false;

	    if (curIndex < memoryCursor.size()-1) {
	        curIndex++;
	        return true;
	    }
		return false;
	}

	public boolean prev() {

	    if (memoryCursor == null) return false;

	    if (curIndex > 0) {
	        curIndex --;
	        return true;
	    }
		return false;
	}

} //end class
