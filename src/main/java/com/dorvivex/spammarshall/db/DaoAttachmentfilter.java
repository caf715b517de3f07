/*
 * Maps one attachmentfilter row, keyed by value and profileid, onto fields and moves it to and
 * from the database with JDBC prepared statements. Only an object built with a Connection can
 * fetchByPk, insert, post or delete; with the no-argument constructor readOnly stays true and each
 * of them returns false without touching the database. The org_ key fields keep the key as last
 * read or written, so post can change the key columns while still finding the stored row. Setters
 * only raise dirty, and nothing is sent until insert or post runs.
 */
package com.dorvivex.spammarshall.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class DaoAttachmentfilter
{
	/**
	 * Built on first use by buildSelectSQL inside fetchByPk and reused for every later fetch on
	 * this object; the other three strings are filled the same way by insert, post and delete.
	 */
	protected String selectSQLString = null;

	protected String insertSQLString         = null,
	                 updateSQLString         = null,
	                 deleteSQLString         = null;

	protected Connection dbConnection     = null,
	                     dbConn           = null;

	/**
	 * readOnly is cleared only by the Connection constructor; dirty rises in setters and drops
	 * after a successful fetchByPk, insert or post or on setClean; valid is true after a found
	 * fetch, an insert or a post, and false after delete.
	 */
	protected boolean readOnly              = true,
	                  dirty                 = false,
	                  valid                 = false;

	/**
	 * Key as last loaded, inserted or posted; post binds these in its WHERE clause so a changed
	 * key still locates the stored row.
	 */
	protected java.lang.String org_m_value;
	protected Integer org_m_profileid;
	protected java.lang.String m_value;
	protected Integer m_profileid;
	protected Integer m_weight;
	protected java.lang.String m_matchCase;
	protected Integer m_operator;
	protected java.sql.Timestamp m_lastUpdated;
	protected Integer m_origin;


	/*
	 * Read-only row without a connection
	 */
	public DaoAttachmentfilter()
	{
	}

	/*
	 * Uses the given Connection
	 * Not for readonly
	 */
	public DaoAttachmentfilter(Connection dbc)
	{
		// Clearing readOnly is what lets delete, fetchByPk, insert and post go past their first
		// guard.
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

		// Both guards return false instead of throwing, so a false result means no statement ran.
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

			// The key comes from m_value and m_profileid, not the org_ copies, so after setM_value
			// without post the delete targets the new, unsaved key.
			if (m_value == null)
			{
				// A null key binds SQL NULL, and since "= NULL" is never true in SQL, such a
				// delete matches no row.
				pstmt.setNull(1, Types.VARCHAR);
			}
			else
			{
				pstmt.setString(1, m_value);
			}

			if (m_profileid == null)
			{
				pstmt.setNull(2, Types.INTEGER);
			}
			else
			{
				pstmt.setInt(2, m_profileid.intValue());
			}

			// The affected-row count is discarded, so the method returns true even when no row
			// matched.
			pstmt.executeUpdate();
			pstmt.close();
			// Only valid is cleared; dirty and the field values stay, so insert could write the
			// same row back.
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
	public boolean fetchByPk(java.lang.String x_value, Integer x_profileid) throws SQLException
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

			if (x_value == null)
			{
				pstmt.setNull(1, Types.VARCHAR);
			}
			else
			{
				pstmt.setString(1, x_value);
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

			// Only the first matching row is copied into this object; any further rows are
			// ignored.
			if (rs.next())
			{
				fillFromResultSet(rs);
				retValue            = true;
			}
		}
		catch (SQLException se)
		{
			// On a failed query both flags drop before the rethrow, so the object reports neither
			// valid nor dirty.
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

		// Reached only without an exception: valid now says whether a row was found, and when none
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
		// Columns are read by label, so any result set with these seven columns works, such as the
		// one the collection's fetchAll builds; valid and dirty are left to the caller.
		m_value      = rs.getString("value");
		// Resetting the org_ key makes a later post target the row just read.
		org_m_value  = m_value;
		// getInt returns 0 for SQL NULL, so null integer columns arrive as Integer 0 rather than
		// null; getString and getTimestamp do return null.
		m_profileid  = new Integer(rs.getInt("profileid"));
		org_m_profileid  = m_profileid;
		m_weight     = new Integer(rs.getInt("weight"));
		m_matchCase  = rs.getString("matchCase");
		m_operator   = new Integer(rs.getInt("operator"));
		m_lastUpdated = rs.getTimestamp("lastUpdated");
		m_origin     = new Integer(rs.getInt("origin"));

	}

	private String buildDeleteSQL()
	{
		StringBuffer buffer = new StringBuffer(512);

		buffer.append("DELETE from attachmentfilter ");
		buffer.append(" where  value = ? and profileid = ?  ");

		return buffer.toString();
	}

	/*
	 * Builds an insert statement from schema
	 */
	private String buildInsertSQL()
	{
		StringBuffer buffer = new StringBuffer(512);

		// The seven placeholders follow the column list, and insert binds indexes 1 to 7 in the
		// same order.
		buffer.append("INSERT INTO attachmentfilter ");
		buffer.append(" (value, profileid, weight, matchCase, operator, lastUpdated, origin) ");
		buffer.append(" values(?, ?, ?, ?, ?, ?, ?) ");

		return buffer.toString();
	}

	/*
	** Getter functions for lastUpdated
	*/
	public java.sql.Timestamp getM_lastUpdated()
	{
		return this.m_lastUpdated;
	}

	/*
	** Getter functions for matchCase
	*/
	public java.lang.String getM_matchCase()
	{
		return this.m_matchCase;
	}

	/*
	** Getter functions for operator
	*/
	public Integer getM_operator()
	{
		return this.m_operator;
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
	** Getter functions for value
	*/
	public java.lang.String getM_value()
	{
		return this.m_value;
	}

	/*
	** Getter functions for weight
	*/
	public Integer getM_weight()
	{
		return this.m_weight;
	}

	/*
	 * Builds a select statement from schema
	 */
	private String buildSelectSQL()
	{
		StringBuffer buffer = new StringBuffer(512);

		buffer.append("Select value, profileid, weight, matchCase, operator, lastUpdated, origin");
		buffer.append(" from attachmentfilter");
		buffer.append(" where  value = ? and profileid = ? ");

		return buffer.toString();
	}

	/**
	** builds an update statement from schema
	*/
	private String buildUpdateSQL()
	{
		StringBuffer buffer = new StringBuffer(512);

		// Nine placeholders: 1 to 7 are the new column values in SET order, 8 and 9 the old value
		// and profileid from the org_ fields.
		buffer.append("UPDATE attachmentfilter ");
		buffer.append(" set value = ?, profileid = ?, weight = ?, matchCase = ?, operator = ?, lastUpdated = ?, origin = ? ");
		buffer.append(" where  value = ? and profileid = ?  ");

		return buffer.toString();
	}

	/*
	 * Insert values into this row as one operation
	 */
	public boolean insert(java.lang.String x_value, Integer x_profileid, Integer x_weight, java.lang.String x_matchCase, Integer x_operator, java.sql.Timestamp x_lastUpdated, Integer x_origin) throws SQLException
	{
		// set object properties
		m_value = x_value;
		m_profileid = x_profileid;
		m_weight = x_weight;
		m_matchCase = x_matchCase;
		m_operator = x_operator;
		m_lastUpdated = x_lastUpdated;
		m_origin = x_origin;

		// The fields were set before insert() checks readOnly and the connection, so they stay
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
			if (m_value == null)
			{
				pstmt.setNull(1, Types.VARCHAR);
			}
			else
			{
				pstmt.setString(1, m_value);
			}
			if (m_profileid == null)
			{
				pstmt.setNull(2, Types.INTEGER);
			}
			else
			{
				pstmt.setInt(2, m_profileid.intValue());
			}
			if (m_weight == null)
			{
				pstmt.setNull(3, Types.INTEGER);
			}
			else
			{
				pstmt.setInt(3, m_weight.intValue());
			}
			if (m_matchCase == null)
			{
				pstmt.setNull(4, Types.CHAR);
			}
			else
			{
				pstmt.setString(4, m_matchCase);
			}
			if (m_operator == null)
			{
				pstmt.setNull(5, Types.INTEGER);
			}
			else
			{
				pstmt.setInt(5, m_operator.intValue());
			}
			if (m_lastUpdated == null)
			{
				pstmt.setNull(6, Types.TIMESTAMP);
			}
			else
			{
				pstmt.setTimestamp(6, m_lastUpdated);
			}
			if (m_origin == null)
			{
				pstmt.setNull(7, Types.INTEGER);
			}
			else
			{
				pstmt.setInt(7, m_origin.intValue());
			}

			pstmt.executeUpdate();
			pstmt.close();

			// After a successful insert the org_ key equals the new key, so post on this object
			// updates the row just written.
			valid               = true;
			dirty               = false;

			org_m_value  = m_value;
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

		// post does not consult dirty; it rewrites all seven columns whenever the guards pass.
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

			if (m_value == null)
			{
				pstmt.setNull(1, Types.VARCHAR);
			}
			else
			{
				pstmt.setString(1, m_value);
			}

			if (m_profileid == null)
			{
				pstmt.setNull(2, Types.INTEGER);
			}
			else
			{
				pstmt.setInt(2, m_profileid.intValue());
			}

			if (m_weight == null)
			{
				pstmt.setNull(3, Types.INTEGER);
			}
			else
			{
				pstmt.setInt(3, m_weight.intValue());
			}

			if (m_matchCase == null)
			{
				pstmt.setNull(4, Types.CHAR);
			}
			else
			{
				pstmt.setString(4, m_matchCase);
			}

			if (m_operator == null)
			{
				pstmt.setNull(5, Types.INTEGER);
			}
			else
			{
				pstmt.setInt(5, m_operator.intValue());
			}

			if (m_lastUpdated == null)
			{
				pstmt.setNull(6, Types.TIMESTAMP);
			}
			else
			{
				pstmt.setTimestamp(6, m_lastUpdated);
			}

			if (m_origin == null)
			{
				pstmt.setNull(7, Types.INTEGER);
			}
			else
			{
				pstmt.setInt(7, m_origin.intValue());
			}


			// Parameters 8 and 9 find the stored row by the old key, letting the SET part change
			// value and profileid themselves; a null org_ key matches nothing.
			if (org_m_value == null)
			{
				pstmt.setNull(8, Types.VARCHAR);
			}
			else
			{
				pstmt.setString(8, org_m_value);
			}

			if (org_m_profileid == null)
			{
				pstmt.setNull(9, Types.INTEGER);
			}
			else
			{
				pstmt.setInt(9, org_m_profileid.intValue());
			}


			// The affected-row count is ignored, so a post that matched no row still returns true
			// below.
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

		// Reached only when the update did not throw; the org_ key then follows the current key so
		// the next post finds the row under its new key.
		org_m_value = m_value;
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
		// Only the flag changes; field values are not restored from the database.
		dirty               = false;
	}

	/*
	** Setter functions for lastUpdated
	*/
	public void setM_lastUpdated(java.sql.Timestamp x)
	{
		this.m_lastUpdated = x;
		// Each setter only records the value and raises dirty; nothing reaches the database until
		// post or insert.
		dirty = true;
	}

	/*
	** Setter functions for matchCase
	*/
	public void setM_matchCase(java.lang.String x)
	{
		this.m_matchCase = x;
		dirty = true;
	}

	/*
	** Setter functions for operator
	*/
	public void setM_operator(Integer x)
	{
		this.m_operator = x;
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
		// Changing a key field leaves org_m_profileid as it was, which is how post still finds the
		// row whose key it rewrites.
		dirty = true;
	}

	/*
	** Setter functions for value
	*/
	public void setM_value(java.lang.String x)
	{
		this.m_value = x;
		dirty = true;
	}

	/*
	** Setter functions for weight
	*/
	public void setM_weight(Integer x)
	{
		this.m_weight = x;
		dirty = true;
	}


}
