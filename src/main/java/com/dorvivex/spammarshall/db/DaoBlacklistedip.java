/*
 * Maps one blacklistedip row, keyed by ipaddress and profileid, onto fields and reads or writes it
 * with JDBC prepared statements. Only an object built with a Connection can fetchByPk, insert,
 * post or delete; otherwise readOnly stays true and each returns false without running SQL. The
 * org_ key fields hold the key as last read or written so post can rewrite the key columns and
 * still locate the row. Setters only mark dirty until insert or post sends the values.
 */
package com.dorvivex.spammarshall.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class DaoBlacklistedip
{
	protected String selectSQLString = null;

	protected String insertSQLString         = null,
	                 updateSQLString         = null,
	                 deleteSQLString         = null;

	protected Connection dbConnection     = null,
	                     dbConn           = null;

	protected boolean readOnly              = true,
	                  dirty                 = false,
	                  valid                 = false;

	/**
	 * Key as last loaded, inserted or posted; post puts these in its WHERE clause, so changing
	 * m_ipaddress does not lose the stored row.
	 */
	protected java.lang.String org_m_ipaddress;
	protected Integer org_m_profileid;
	protected java.lang.String m_ipaddress;
	protected Integer m_profileid;
	protected java.sql.Timestamp m_lastUpdated;
	protected Integer m_origin;


	/*
	 * Read-only row without a connection
	 */
	public DaoBlacklistedip()
	{
	}

	/*
	 * Uses the given Connection
	 * Not for readonly
	 */
	public DaoBlacklistedip(Connection dbc)
	{
		// Clearing readOnly is what lets the four database methods pass their first guard.
		dbConn              = dbc;
		readOnly            = false;
		dirty               = false;
		valid               = false;
	}

	/*
	 * Delete this row from table
	 */
	public boolean delete() throws SQLException
	{
		PreparedStatement pstmt = null;

		// A false return means neither guard passed and no SQL ran; no exception is raised.
		if (readOnly)
		{
			return false;
		}

		if (dbConn == null)
		{
			return false;
		}

		if (deleteSQLString == null)
		{
			deleteSQLString = buildDeleteSQL();
		}

		try
		{
			pstmt               = dbConn.prepareStatement(deleteSQLString);

			// The current m_ipaddress and m_profileid form the key here, not the org_ copies, so
			// an unposted key change deletes by the new key.
			if (m_ipaddress == null)
			{
				// ipaddress binds as Types.CHAR, here and in every other statement of this class.
				pstmt.setNull(1, Types.CHAR);
			}
			else
			{
				pstmt.setString(1, m_ipaddress);
			}

			if (m_profileid == null)
			{
				pstmt.setNull(2, Types.INTEGER);
			}
			else
			{
				pstmt.setInt(2, m_profileid.intValue());
			}

			// The affected-row count is discarded, so true comes back even if nothing was deleted.
			pstmt.executeUpdate();
			pstmt.close();
			// Only valid drops; dirty and the fields are kept, so insert could store the row
			// again.
			valid               = false;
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
			catch (SQLException e)
			{	}
		}

		return true;
	}

	/*
	 * Update this row with values from database, based on primary key
	 */
	public boolean fetchByPk(java.lang.String x_ipaddress, Integer x_profileid) throws SQLException
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean retValue = false;

		if (readOnly)
		{
			return false;
		}

		if (dbConn == null)
		{
			return false;
		}

		if (selectSQLString == null)
		{
			selectSQLString = buildSelectSQL();
		}

		try
		{
			pstmt               = dbConn.prepareStatement(selectSQLString);

			// A null argument binds SQL NULL, and "= NULL" never matches in SQL, so such a fetch
			// returns false.
			if (x_ipaddress == null)
			{
				pstmt.setNull(1, Types.CHAR);
			}
			else
			{
				pstmt.setString(1, x_ipaddress);
			}

			if (x_profileid == null)
			{
				pstmt.setNull(2, Types.INTEGER);
			}
			else
			{
				pstmt.setInt(2, x_profileid.intValue());
			}

			rs                  = pstmt.executeQuery();

			// Only the first matching row is copied; any others are ignored.
			if (rs.next())
			{
				fillFromResultSet(rs);
				retValue            = true;
			}
		}
		catch (SQLException se)
		{
			// Both flags are cleared before the rethrow, so a failed fetch leaves the object
			// neither valid nor dirty.
			valid               = false;
			dirty               = false;
			throw se;
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
				}

				if (pstmt != null)
				{
					pstmt.close();
				}
			}
			catch (SQLException e)
			{	}
		}

		// Reached only without an exception: valid reports whether a row was found, and when none
		// was the fields keep their earlier values.
		valid                   = retValue;
		dirty                   = false;
		return retValue;
	}

	/*
	 * Fill from ResultSet
	 */
	public void fillFromResultSet(ResultSet rs) throws SQLException
	{
		m_ipaddress  = rs.getString("ipaddress");
		// Resetting the org_ key lets a later post find the row just read.
		org_m_ipaddress  = m_ipaddress;
		// getInt returns 0 for SQL NULL, so profileid and origin arrive as Integer 0 rather than
		// null, while ipaddress and lastUpdated can be null.
		m_profileid  = new Integer(rs.getInt("profileid"));
		org_m_profileid  = m_profileid;
		m_lastUpdated = rs.getTimestamp("lastUpdated");
		m_origin     = new Integer(rs.getInt("origin"));

	}

	private String buildDeleteSQL()
	{
		StringBuffer buffer = new StringBuffer(512);

		buffer.append("DELETE from blacklistedip ");
		buffer.append(" where  ipaddress = ? and profileid = ?  ");

		return buffer.toString();
	}

	/*
	 * Builds an insert statement from schema
	 */
	private String buildInsertSQL()
	{
		StringBuffer buffer = new StringBuffer(512);

		buffer.append("INSERT INTO blacklistedip ");
		// Four placeholders in column order; insert binds indexes 1 to 4 to match.
		buffer.append(" (ipaddress, profileid, lastUpdated, origin) ");
		buffer.append(" values(?, ?, ?, ?) ");

		return buffer.toString();
	}

	/*
	** Getter functions for ipaddress
	*/
	public java.lang.String getM_ipaddress()
	{
		return this.m_ipaddress;
	}

	/*
	** Getter functions for lastUpdated
	*/
	public java.sql.Timestamp getM_lastUpdated()
	{
		return this.m_lastUpdated;
	}

	/*
	** Getter functions for origin
	*/
	public Integer getM_origin()
	{
		return this.m_origin;
	}

	/*
	** Getter functions for profileid
	*/
	public Integer getM_profileid()
	{
		return this.m_profileid;
	}

	/*
	 * Builds a select statement from schema
	 */
	private String buildSelectSQL()
	{
		StringBuffer buffer = new StringBuffer(512);

		buffer.append("Select ipaddress, profileid, lastUpdated, origin");
		buffer.append(" from blacklistedip");
		buffer.append(" where  ipaddress = ? and profileid = ? ");

		return buffer.toString();
	}

	/**
	** builds an update statement from schema
	*/
	private String buildUpdateSQL()
	{
		StringBuffer buffer = new StringBuffer(512);

		buffer.append("UPDATE blacklistedip ");
		// Six placeholders: 1 to 4 are new values in SET order, 5 and 6 the old ipaddress and
		// profileid from the org_ fields.
		buffer.append(" set ipaddress = ?, profileid = ?, lastUpdated = ?, origin = ? ");
		buffer.append(" where  ipaddress = ? and profileid = ?  ");

		return buffer.toString();
	}

	/*
	 * Insert values into this row as one operation
	 */
	public boolean insert(java.lang.String x_ipaddress, Integer x_profileid, java.sql.Timestamp x_lastUpdated, Integer x_origin) throws SQLException
	{
		// set object properties
		m_ipaddress = x_ipaddress;
		m_profileid = x_profileid;
		m_lastUpdated = x_lastUpdated;
		m_origin = x_origin;

		// Fields were assigned before insert() checks readOnly and the connection, so they stay
		// changed even when it returns false.
		return insert();
	}

	/**
	** Insert this row from object properties
	*/
	public boolean insert() throws SQLException
	{
		PreparedStatement pstmt = null;

		if (readOnly)
		{
			return false;
		}

		if (dbConn == null)
		{
			return false;
		}

		try
		{
			if (insertSQLString == null)
			{
				insertSQLString = buildInsertSQL();
			}

			pstmt               = dbConn.prepareStatement(insertSQLString);
			if (m_ipaddress == null)
			{
				pstmt.setNull(1, Types.CHAR);
			}
			else
			{
				pstmt.setString(1, m_ipaddress);
			}
			if (m_profileid == null)
			{
				pstmt.setNull(2, Types.INTEGER);
			}
			else
			{
				pstmt.setInt(2, m_profileid.intValue());
			}
			if (m_lastUpdated == null)
			{
				pstmt.setNull(3, Types.TIMESTAMP);
			}
			else
			{
				pstmt.setTimestamp(3, m_lastUpdated);
			}
			if (m_origin == null)
			{
				pstmt.setNull(4, Types.INTEGER);
			}
			else
			{
				pstmt.setInt(4, m_origin.intValue());
			}

			pstmt.executeUpdate();
			pstmt.close();

			// A successful insert makes the org_ key equal the new key, so post then updates this
			// same row.
			valid               = true;
			dirty               = false;

			org_m_ipaddress  = m_ipaddress;
			org_m_profileid  = m_profileid;
		}
		catch (SQLException se)
		{
			throw se;		// NOTE: finally always executes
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
			catch (SQLException e)
			{	}

		}

		return true;
	}

	/*
	 * Get Dirty status
	 */
	public boolean isDirty()
	{
		return dirty;
	}

	/*
	 * Get valid status
	 */
	public boolean isValid()
	{
		return valid;
	}

	/*
	 * Send all row changes to database
	 */
	public boolean post() throws SQLException
	{
		PreparedStatement pstmt = null;

		// post ignores dirty and sends all four columns whenever the guards pass.
		if (readOnly)
		{
			return false;
		}

		if (dbConn == null)
		{
			return false;
		}

		if (updateSQLString == null)
		{
			updateSQLString = buildUpdateSQL();
		}

		try
		{
			pstmt               = dbConn.prepareStatement(updateSQLString);

			if (m_ipaddress == null)
			{
				pstmt.setNull(1, Types.CHAR);
			}
			else
			{
				pstmt.setString(1, m_ipaddress);
			}

			if (m_profileid == null)
			{
				pstmt.setNull(2, Types.INTEGER);
			}
			else
			{
				pstmt.setInt(2, m_profileid.intValue());
			}

			if (m_lastUpdated == null)
			{
				pstmt.setNull(3, Types.TIMESTAMP);
			}
			else
			{
				pstmt.setTimestamp(3, m_lastUpdated);
			}

			if (m_origin == null)
			{
				pstmt.setNull(4, Types.INTEGER);
			}
			else
			{
				pstmt.setInt(4, m_origin.intValue());
			}


			// Parameters 5 and 6 find the stored row by its old key so the SET part may change
			// ipaddress and profileid; a null org_ key matches nothing.
			if (org_m_ipaddress == null)
			{
				pstmt.setNull(5, Types.CHAR);
			}
			else
			{
				pstmt.setString(5, org_m_ipaddress);
			}

			if (org_m_profileid == null)
			{
				pstmt.setNull(6, Types.INTEGER);
			}
			else
			{
				pstmt.setInt(6, org_m_profileid.intValue());
			}


			// The affected-row count is ignored, so true is returned even if no row matched.
			pstmt.executeUpdate();
			pstmt.close();
		}
		catch (SQLException se)
		{
			throw se;		// NOTE: finally always executes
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
			catch (SQLException e)
			{	}

		}

		// Skipped when the update throws; otherwise the org_ key catches up with the current key
		// for the next post.
		org_m_ipaddress = m_ipaddress;
		org_m_profileid = m_profileid;

		valid = true;
		dirty = false;
		return true;
	}

	/*
	 * Note, could lose changes to this row
	 */
	public void setClean()
	{
		// Only the flag is cleared; field values are not reloaded.
		dirty               = false;
	}

	/*
	** Setter functions for ipaddress
	*/
	public void setM_ipaddress(java.lang.String x)
	{
		// Changing the key here leaves org_m_ipaddress untouched, which is how post still locates
		// the stored row.
		this.m_ipaddress = x;
		dirty = true;
	}

	/*
	** Setter functions for lastUpdated
	*/
	public void setM_lastUpdated(java.sql.Timestamp x)
	{
		this.m_lastUpdated = x;
		// Setters only record the value and mark dirty; nothing is written until post or insert.
		dirty = true;
	}

	/*
	** Setter functions for origin
	*/
	public void setM_origin(Integer x)
	{
		this.m_origin = x;
		dirty = true;
	}

	/*
	** Setter functions for profileid
	*/
	public void setM_profileid(Integer x)
	{
		this.m_profileid = x;
		dirty = true;
	}


}
