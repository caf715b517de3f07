package com.dorvivex.spammarshall.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

/**
 * In-memory cursor over whitelistedip rows. The full result is held in memoryCursor, and first,
 * next, prev and last only move curIndex.
 */
public class DaoWhitelistedipCollection
{
	protected int            curIndex;          // cursor position index
	protected Connection     dbConn;            // database connection obj
	protected final boolean  isCursorStatic = true;  // true indicates that cursor is memory resident
	protected Vector         memoryCursor;      // use a vector to store result set in memory

	public DaoWhitelistedipCollection(Connection dbConn)
	{
		this.dbConn     = dbConn;
	}

	/**
	 * whereClause must not be null and goes in as raw SQL after "where"; blank or whitespace-only
	 * means all rows. Returns the row count, cursor at index 0.
	 */
	public int fetchAll(String whereClause) throws SQLException
	{
		Statement         stmt    = null;
		ResultSet         rs      = null;
		String            sqlstr     = "select ipaddress, profileid, lastUpdated, origin from whitelistedip";

		if (whereClause.trim().length () > 0) {
			 sqlstr = sqlstr + " where " + whereClause;
		}

		try {
			stmt   = dbConn.createStatement();
			rs     = stmt.executeQuery(sqlstr);

			// create an in memory cursor
			memoryCursor = new Vector(100,100);

			while (rs.next()) {
				// Each row gets its own object tied to dbConn.
				ExWhitelistedip tableData = new ExWhitelistedip(dbConn); // put current record into a table object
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
	 * Returns null when nothing was found.
	 */
	public ExWhitelistedip getData()
	{
	    if (memoryCursor == null || memoryCursor.size() == 0) return null;

		return (ExWhitelistedip) memoryCursor.elementAt(curIndex);
	}

	/**
	 * Creates memoryCursor if fetchAll has not run. The new row is appended and curIndex is unchanged.
	 */
	public boolean insert (String m_ipaddress,
											Integer m_profileid,
											Timestamp m_lastUpdated,
											Integer m_origin)
											throws SQLException {

		ExWhitelistedip     dbTable;
		dbTable = new ExWhitelistedip (dbConn);

		if (dbTable.insert (m_ipaddress,m_profileid,m_lastUpdated,m_origin)) {
			if (memoryCursor == null) memoryCursor = new Vector(100,100);
			memoryCursor.addElement(dbTable);
			return true;
		} else {
			return false;
		}
	}

	public boolean last()
	{
	    if (memoryCursor == null) return false;

	    // With no rows this sets curIndex to -1.
	    curIndex = memoryCursor.size()-1;

		return true;
	}

	/**
	 * At the last element returns false and stays there.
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
