/*
 * Holds one whitelistedip row, identified by ipaddress plus profileid, and reads or writes it
 * through prepared statements. fetchByPk or fillFromResultSet load the fields and copy the key
 * into the org_ fields; setters change fields and mark the object dirty; post updates the row
 * found by the org_ key, so the key itself can be changed, and then treats the new key as the
 * original. insert writes a new row, and delete removes the row matching the current key. Each SQL
 * string is built on first use and kept in its field.
 */
package com.dorvivex.spammarshall.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class DaoWhitelistedip
{
	protected String          m_ipaddress;
	/**
	 * The org_ key fields hold the key as last read, inserted or posted; post uses them in its
	 * where clause to find the stored row.
	 */
	protected String          org_m_ipaddress;       // holds original value
	protected Integer         m_profileid;
	protected Integer         org_m_profileid;       // holds original value
	protected Timestamp       m_lastUpdated;
	protected Integer         m_origin;

	/**
	 * Null until the matching operation first runs; after that the built SQL text is reused.
	 */
	protected String           selectSQLString          =null;
	protected String           insertSQLString          =null;
	protected String           updateSQLString          =null;
	protected String           deleteSQLString          =null;
	protected Connection       dbConnection             =null;

	protected Connection      dbConn;
	/**
	 * True only for the no-argument constructor, and then delete, fetchByPk, insert and post all
	 * return false without touching the database.
	 */
	protected boolean         readOnly;
	/**
	 * Set by every setter and cleared by fetchByPk, insert, post and setClean.
	 */
	protected boolean         dirty;
	/**
	 * True after a matching fetch, an insert or a post; false after delete or a fetch that finds
	 * no row or fails.
	 */
	protected boolean         valid;

	public DaoWhitelistedip()
	{
		readOnly = true;
		dirty    = false;
		valid    = false;
	}

	public DaoWhitelistedip(Connection dbConn)
	{
		this.dbConn   = dbConn;
		readOnly      = false;
		dirty         = false;
		valid         = false;
	}

	/**
	 * Uses the current m_ipaddress and m_profileid, not the org_ key, so a key changed by a setter
	 * but not posted selects the row with the new key. Returns true even if no row matched,
	 * because the update count is not read; false comes only from the read-only or no-connection
	 * checks.
	 */
	public boolean  delete()
		throws SQLException
	{
		if (readOnly)
		{
			return false;
		}
		PreparedStatement pstmt = null;

		if (dbConn == null)
		{
			return false;
		}
		if (deleteSQLString == null)
		{
			deleteSQLString = buildDeleteSql();
		}

		try
		{
			pstmt=dbConn.prepareStatement(deleteSQLString);

			// A null key part is bound as an SQL NULL of the column's type rather than passed as a
			// Java null.
			if (m_ipaddress == null)
			{
				pstmt.setNull(1,java.sql.Types.CHAR);
			}
			else
			{
				pstmt.setString(1, m_ipaddress);
			}

			if (m_profileid == null)
			{
				pstmt.setNull(2,java.sql.Types.INTEGER);
			}
			else
			{
				pstmt.setInt(2, m_profileid.intValue());
			}

			pstmt.executeUpdate();
			pstmt.close();
			// Only valid is cleared; dirty keeps its value.
			valid = false;
		}
		catch (SQLException se)
		{
			throw se;
		}
		finally
		{
			try
			{
				if (pstmt != null)
				{
					pstmt.close();
				}
			}
			catch (SQLException e) {}
		}

		return true;
	}

	/**
	 * The arguments only select the row, and fields change only if one is found. valid becomes
	 * true only when a row matched.
	 */
	public boolean  fetchByPk(String  m_ipaddress, Integer m_profileid)
		throws SQLException
	{
		if (readOnly)
		{
			return false;
		}

		PreparedStatement pstmt = null;
		ResultSet         rs = null;
		boolean           retValue = false;

		if (dbConn == null)
		{
			return false;
		}

		if (selectSQLString == null)
		{
			selectSQLString = buildSelectSql();
		}

		try
		{
			pstmt=dbConn.prepareStatement(selectSQLString);

			if (m_ipaddress == null)
			{
				pstmt.setNull(1,java.sql.Types.CHAR);
			}
			else
			{
				pstmt.setString(1, m_ipaddress);
			}

			if (m_profileid == null)
			{
				pstmt.setNull(2,java.sql.Types.INTEGER);
			}
			else
			{
				pstmt.setInt(2, m_profileid.intValue());
			}

			rs = pstmt.executeQuery();

			// Only the first returned row is read.
			if (rs.next())
			{
				fillFromResultSet (rs);
				retValue = true;
			}
		}
		catch (SQLException se)
		{
			// Both flags are cleared before rethrowing, so a failed read is never reported as
			// valid.
			valid = false;
			dirty = false;
			throw se;
		}
		finally
		{
			try
			{
				if ( rs != null )
				{
					rs.close();
				}
				if (pstmt != null)
				{
					pstmt.close();
				}
			}
			catch (SQLException e) {}
		}
		// Reached only without an exception: valid mirrors whether a row matched, and dirty is
		// cleared even when none did.
		valid = retValue;
		dirty = false;
		return retValue;
	}

		/**
		* fillFromResultSet
		* fill the data fields from ResultSet fields
		* @param rs is a ResultSet object that must be already advanced to a specific
		* record
		*/
	public void  fillFromResultSet(ResultSet rs)
		throws SQLException
	{
		// JDBC getInt returns 0 for SQL NULL, so profileid and origin become Integer 0 rather than
		// null, while ipaddress and lastUpdated can come back null.
		m_ipaddress            = rs.getString("ipaddress");
		// Recording the loaded key makes it the one post will update.
		org_m_ipaddress        = m_ipaddress;
		m_profileid            = new Integer(rs.getInt("profileid"));
		org_m_profileid        = m_profileid;
		m_lastUpdated          = rs.getTimestamp("lastUpdated");
		m_origin               = new Integer(rs.getInt("origin"));
	}

	private String buildDeleteSql ()
	{
		StringBuffer buffer = new StringBuffer (512);

		buffer.append("DELETE from whitelistedip ");
		buffer.append(" where  ipaddress = ? and profileid = ?  ");

		return buffer.toString();
	}

	private String buildInsertSql()
	{
		StringBuffer buffer = new StringBuffer (512);

		buffer.append("INSERT INTO whitelistedip ");

		buffer.append(" (ipaddress, profileid, lastUpdated, origin) ");

		buffer.append(" values(?, ?, ?, ?) ");

		return buffer.toString();
	}


	public String getM_ipaddress()
	{
		return m_ipaddress;
	}

	public Timestamp getM_lastUpdated()
	{
		return m_lastUpdated;
	}

	public Integer getM_origin()
	{
		return m_origin;
	}

	public Integer getM_profileid()
	{
		return m_profileid;
	}

	private String buildSelectSql()
	{
		StringBuffer buffer = new StringBuffer (512);

		buffer.append("Select ipaddress, profileid, lastUpdated, origin");
		buffer.append (" from whitelistedip");
		buffer.append (" where  ipaddress = ? and profileid = ? ");

		return buffer.toString();
	}

	private String buildUpdateSql ()
	{
		StringBuffer buffer = new StringBuffer (512);

		buffer.append("UPDATE whitelistedip ");

		// Placeholders 1 to 4 take the new values and 5 and 6 the original key; post binds them in
		// exactly this order.
		buffer.append(" set ipaddress = ?, profileid = ?, lastUpdated = ?, origin = ? ");

		buffer.append(" where  ipaddress = ? and profileid = ?  ");

		return buffer.toString();
	}

	public boolean  insert(String m_ipaddress,
						   Integer m_profileid,
						   Timestamp m_lastUpdated,
						   Integer m_origin)
		throws SQLException
	{
		// Fields are assigned directly, so dirty is not set, and they keep the new values even if
		// insert() then returns false.
		this.m_ipaddress            = m_ipaddress;
		this.m_profileid            = m_profileid;
		this.m_lastUpdated          = m_lastUpdated;
		this.m_origin               = m_origin;
		return insert();
	}

	public boolean  insert()
		throws SQLException
	{
		if (readOnly)
		{
			return false;
		}
		PreparedStatement pstmt = null;

		if (dbConn == null)
		{
			return false;
		}
		try {
			// Placeholders are bound in the column order of buildInsertSql: ipaddress, profileid,
			// lastUpdated, origin.
			if (insertSQLString == null)
			{
				insertSQLString = buildInsertSql ();
			}

			pstmt=dbConn.prepareStatement(insertSQLString);

			if (m_ipaddress == null)
			{
				pstmt.setNull(1,java.sql.Types.CHAR);
			}
			else
			{
				pstmt.setString(1, m_ipaddress);
			}

			if (m_profileid == null)
			{
				pstmt.setNull(2,java.sql.Types.INTEGER);
			}
			else
			{
				pstmt.setInt(2, m_profileid.intValue());
			}

			if (m_lastUpdated == null)
			{
				pstmt.setNull(3,java.sql.Types.TIMESTAMP);
			}
			else
			{
				pstmt.setTimestamp(3, m_lastUpdated);
			}

			if (m_origin == null)
			{
				pstmt.setNull(4,java.sql.Types.INTEGER);
			}
			else
			{
				pstmt.setInt(4, m_origin.intValue());
			}

			pstmt.executeUpdate();
			pstmt.close();
			valid = true;
			dirty = false;
			// After a successful insert the current key becomes the original, so a later post
			// targets this new row.
			org_m_ipaddress = m_ipaddress;
			org_m_profileid = m_profileid;
	}
	catch (SQLException se)
	{
		throw se;
	}
	finally
	{
		try
		{
			if (pstmt != null)
			{
				pstmt.close();
			}
		}
		catch (SQLException e)  {}
	}
	return true;
}

	public boolean  isDirty()
	{
		return dirty;
	}

	public boolean  isValid()
	{
		return valid;
	}

	public boolean  post()
		throws SQLException
	{
		if (readOnly)
		{
			return false;
		}
		PreparedStatement pstmt = null;

		if (dbConn == null)
		{
			return false;
		}
		if (updateSQLString == null)
		{
			updateSQLString = buildUpdateSql();
		}

		try
		{
			pstmt = dbConn.prepareStatement(updateSQLString);

			if (m_ipaddress == null)
			{
				pstmt.setNull(1,java.sql.Types.CHAR);
			}
			else
			{
				pstmt.setString(1, m_ipaddress);
			}

			if (m_profileid == null)
			{
				pstmt.setNull(2,java.sql.Types.INTEGER);
			}
			else
			{
				pstmt.setInt(2, m_profileid.intValue());
			}

			if (m_lastUpdated == null)
			{
				pstmt.setNull(3,java.sql.Types.TIMESTAMP);
			}
			else
			{
				pstmt.setTimestamp(3, m_lastUpdated);
			}

			if (m_origin == null)
			{
				pstmt.setNull(4,java.sql.Types.INTEGER);
			}
			else
			{
				pstmt.setInt(4, m_origin.intValue());
			}

			// The where clause uses the original key. Example: after loading key (a, 5) and
			// calling setM_profileid(6), the statement sets profileid to 6 where ipaddress is a
			// and profileid is 5.
			if (org_m_ipaddress == null)
			{
				pstmt.setNull(5,java.sql.Types.CHAR);
			}
			else
			{
				pstmt.setString(5, org_m_ipaddress);
			}

			if (org_m_profileid == null)
			{
				pstmt.setNull(6,java.sql.Types.INTEGER);
			}
			else
			{
				pstmt.setInt(6, org_m_profileid.intValue());
			}

			pstmt.executeUpdate();
			pstmt.close();

		}
		catch (SQLException se)
		{
			throw se;
		}
		finally {
			try
			{
				if (pstmt != null)
				{
					pstmt.close();
				}
			}
			catch (SQLException e) {}
		}

		// Once the update succeeds the new key becomes the original, so in the example above a
		// second post looks for profileid 6; valid is set even if no row was updated.
		org_m_ipaddress            = m_ipaddress;
		org_m_profileid            = m_profileid;
		valid =  true;
		dirty =  false;
		return true;
	}

	/**
	 * Clears dirty without writing anything, so pending field changes are no longer flagged.
	 */
	public void setClean()
	{
		dirty = false;
	}

	/**
	 * Changing a key part alters only the current key; the org_ key stays until the next insert or
	 * post.
	 */
	public void setM_ipaddress(String x)
	{
		m_ipaddress = x;
		dirty = true;
	}

	public void setM_lastUpdated(Timestamp x)
	{
		m_lastUpdated = x;
		dirty = true;
	}

	public void setM_origin(Integer x)
	{
		m_origin = x;
		dirty = true;
	}

	public void setM_profileid(Integer x)
	{
		m_profileid = x;
		dirty = true;
	}

} //end class
