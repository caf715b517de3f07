/*
 * Maps one row of the subjectfilter table, keyed by value and profileid, onto fields and moves it
 * to and from the database over a JDBC Connection. A caller loads a row with fetchByPk, or fills
 * the fields through setters or insert, and then writes with insert, post or delete. Each of these
 * builds its SQL text once per instance and binds the fields by position. The org_ copies of the
 * two key fields keep the key as last read or written, so post can still find the row after a
 * setter has changed value or profileid.
 */
package com.dorvivex.spammarshall.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class DaoSubjectfilter {
	
	protected boolean	dirty;
	/**
	 * True once the fields match a stored row: after a fetch that found one, an insert or a post;
	 * delete and a fetch that finds nothing reset it.
	 */
	protected boolean	valid;
	protected String	selectSQLString = null;
	protected String	insertSQLString = null;
	protected String	updateSQLString = null;
	protected String	deleteSQLString = null;
	/**
	 * When true, every database method returns false without touching the connection; only the
	 * no-argument constructor sets it.
	 */
	protected boolean 	readOnly;
	protected Connection  dbConnection = null;
	protected Connection  dbConn = null; 
	protected String m_value;
/**
 * Key as last loaded or written; post binds these two in its WHERE clause so that the key columns
 * themselves can be updated.
 */
protected String org_m_value;
protected Integer m_profileid;
protected Integer org_m_profileid;
protected Integer m_weight;
protected String m_matchCase;
protected Integer m_operator;
protected Timestamp m_lastUpdated;
protected Integer m_origin;


public DaoSubjectfilter() {
	dbConn = null;
	readOnly = true;
	dirty = false;
	valid = false;
}

public DaoSubjectfilter(Connection conn){
	dbConn = conn;
	readOnly = false;
	dirty = false;
	valid = false;
}

/**
 * Deletes the row matching the current m_value and m_profileid, not the org_ copies, so a key
 * changed by a setter and not yet posted targets the new key. Returns true once the statement
 * runs, even if no row matched.
 */
public boolean delete() throws SQLException {
	PreparedStatement pstmt = null;

	if (readOnly)
		return false;

	if (dbConn == null)
		return false;

	if (deleteSQLString == null)
		deleteSQLString = buildDeleteSql();

	try
	{
		pstmt = dbConn.prepareStatement(deleteSQLString);
	// Binding order must follow buildDeleteSql, value first and then profileid; a null field is
	// bound as SQL NULL of the column's type.
	if (m_value == null)

			pstmt.setNull(1, Types.VARCHAR);
		else
			pstmt.setString(1, m_value);
	if (m_profileid == null)

			pstmt.setNull(2, Types.INTEGER);
		else
			pstmt.setInt(2, m_profileid.intValue());
		pstmt.executeUpdate();
		pstmt.close();
		valid = false;
	}
	catch(SQLException se)
	{
		throw se;
	}
	finally
	{
		try {
			if (pstmt != null)
				pstmt.close();
		} catch(SQLException e) {}
	}
	return true;
}

/**
 * Loads the row with the given key and returns whether one was found; if none is found the fields
 * keep their old values while valid becomes false. A database error clears valid and dirty before
 * it is rethrown. Example: fetchByPk("x", 7) with no such row returns false, with valid false and
 * dirty false.
 */
public boolean fetchByPk(
	String pkm_value, Integer pkm_profileid
) throws SQLException {
	ResultSet	rs = null;
	PreparedStatement pstmt = null;
	boolean retValue = false;

	if (readOnly)
		return false;

	if (dbConn == null)
		return false;
	
	if (selectSQLString == null)
		selectSQLString = buildSelectSql();
	
	try {
		pstmt = dbConn.prepareStatement(selectSQLString);
	if (pkm_value == null)

			pstmt.setNull(1, Types.VARCHAR);
		else
			pstmt.setString(1, pkm_value);
	if (pkm_profileid == null)

			pstmt.setNull(2, Types.INTEGER);
		else
			pstmt.setInt(2, pkm_profileid.intValue());
		rs = pstmt.executeQuery();
		if (rs.next()) {
			fillFromResultSet(rs);
			retValue = true;
		} 
	}
	catch(SQLException se) {
			valid = false;
			dirty = false;
			throw se;
	}
	finally {
		try {
			if (rs != null)
				rs.close();
				
			if (pstmt != null)
				pstmt.close();
		} catch(SQLException e) {}
	}

	valid = retValue;
	dirty = false;
	return retValue;
}


/**
 * Reads columns by name, and also resets the org_ key copies, so the loaded key becomes the one
 * post will update. getInt yields 0 for SQL NULL, so null integer columns arrive as 0, while
 * getString and getTimestamp give null.
 */
public void fillFromResultSet(ResultSet rs) throws SQLException {
m_value = rs.getString("value");
org_m_value = m_value;
m_profileid = new Integer(rs.getInt("profileid"));
org_m_profileid = m_profileid;
m_weight = new Integer(rs.getInt("weight"));
m_matchCase = rs.getString("matchCase");
m_operator = new Integer(rs.getInt("operator"));
m_lastUpdated = rs.getTimestamp("lastUpdated");
m_origin = new Integer(rs.getInt("origin"));
}

private String buildDeleteSql() {
	StringBuffer buffer = new StringBuffer(512);
	
	buffer.append("DELETE from subjectfilter ");
buffer.append(" where  value = ? and profileid = ?  ");

	return buffer.toString();
}

private String buildInsertSql() {
	StringBuffer buffer = new StringBuffer(512);
	
	buffer.append("INSERT INTO subjectfilter ");
buffer.append(" (value, profileid, weight, matchCase, operator, lastUpdated, origin) ");
buffer.append(" values(?, ?, ?, ?, ?, ?, ?) ");

	return buffer.toString();
}

public Timestamp getM_lastUpdated() {
return this.m_lastUpdated ;
}

public String getM_matchCase() {
return this.m_matchCase ;
}

public Integer getM_operator() {
return this.m_operator ;
}

public Integer getM_origin() {
return this.m_origin ;
}

public Integer getM_profileid() {
return this.m_profileid ;
}

public String getM_value() {
return this.m_value ;
}

public Integer getM_weight() {
return this.m_weight ;
}

private String buildSelectSql() {
	StringBuffer buffer = new StringBuffer(512);
	
	buffer.append("Select value, profileid, weight, matchCase, operator, lastUpdated, origin");
buffer.append(" from subjectfilter");
buffer.append(" where  value = ? and profileid = ? ");
	return buffer.toString();
}

private String buildUpdateSql() {
	StringBuffer buffer = new StringBuffer(512);
	
	buffer.append("UPDATE subjectfilter ");
// SET takes parameters 1 to 7 from the current fields, and WHERE takes 8 and 9 from the org_ key
// copies, in the order post binds them.
buffer.append(" set value = ?, profileid = ?, weight = ?, matchCase = ?, operator = ?, lastUpdated = ?, origin = ? ");
buffer.append(" where  value = ? and profileid = ?  ");
	return buffer.toString();
}

/**
 * Overwrites all seven fields before calling insert(); they stay overwritten even when insert
 * returns false on a read-only instance.
 */
public boolean insert(String mm_value, Integer mm_profileid, Integer mm_weight, String mm_matchCase, Integer mm_operator, Timestamp mm_lastUpdated, Integer mm_origin) throws SQLException {
	this.m_value = mm_value;
	this.m_profileid = mm_profileid;
	this.m_weight = mm_weight;
	this.m_matchCase = mm_matchCase;
	this.m_operator = mm_operator;
	this.m_lastUpdated = mm_lastUpdated;
	this.m_origin = mm_origin;
	return insert();
}

/**
 * Inserts the current fields as a new row; on success the org_ copies take the new key, so a later
 * post updates this row.
 */
public boolean insert() throws SQLException {
	PreparedStatement pstmt = null;

	if (readOnly)
		return false;

	if (dbConn == null)
		return false;

	try
	{
		if (insertSQLString == null) {
			insertSQLString = buildInsertSql();
		}

		pstmt = dbConn.prepareStatement(insertSQLString);

		if (m_value == null)

			pstmt.setNull(1, Types.VARCHAR);
		else
			pstmt.setString(1, m_value);
		if (m_profileid == null)

			pstmt.setNull(2, Types.INTEGER);
		else
			pstmt.setInt(2, m_profileid.intValue());
		if (m_weight == null)

			pstmt.setNull(3, Types.INTEGER);
		else
			pstmt.setInt(3, m_weight.intValue());
		if (m_matchCase == null)

			pstmt.setNull(4, Types.CHAR);
		else
			pstmt.setString(4, m_matchCase);
		if (m_operator == null)

			pstmt.setNull(5, Types.INTEGER);
		else
			pstmt.setInt(5, m_operator.intValue());
		if (m_lastUpdated == null)

			pstmt.setNull(6, Types.TIMESTAMP);
		else
			pstmt.setTimestamp(6, m_lastUpdated);
		if (m_origin == null)

			pstmt.setNull(7, Types.INTEGER);
		else
			pstmt.setInt(7, m_origin.intValue());
		pstmt.executeUpdate();
		pstmt.close();

		valid = true;
		dirty = false;
org_m_value = m_value;
org_m_profileid = m_profileid;
	}
	catch(SQLException se)
	{
		throw se;
	}
	finally
	{
		try {
			if (null != pstmt)
				pstmt.close();
		} catch(SQLException e) {}
	}
	return true;
}

public boolean isDirty() {
	return dirty;
}

public boolean isValid() {
	return valid;
}

/**
 * Updates the row found by the org_ key copies with all seven current fields, whatever the dirty
 * flag says, and returns true even if no row matched. Example: after fetchByPk("a", 3) and
 * setM_value("b"), post sets value to b where value = a and profileid = 3, and org_m_value then
 * becomes b.
 */
public boolean post() throws SQLException {
	PreparedStatement pstmt = null;

	if (readOnly)
		return false;

	if (dbConn == null)
		return false;

	if (updateSQLString == null)
		updateSQLString = buildUpdateSql();

	try
	{
		pstmt = dbConn.prepareStatement(updateSQLString);
	if (m_value == null)

			pstmt.setNull(1, Types.VARCHAR);
		else
			pstmt.setString(1, m_value);
	if (m_profileid == null)

			pstmt.setNull(2, Types.INTEGER);
		else
			pstmt.setInt(2, m_profileid.intValue());
	if (m_weight == null)

			pstmt.setNull(3, Types.INTEGER);
		else
			pstmt.setInt(3, m_weight.intValue());
	if (m_matchCase == null)

			pstmt.setNull(4, Types.CHAR);
		else
			pstmt.setString(4, m_matchCase);
	if (m_operator == null)

			pstmt.setNull(5, Types.INTEGER);
		else
			pstmt.setInt(5, m_operator.intValue());
	if (m_lastUpdated == null)

			pstmt.setNull(6, Types.TIMESTAMP);
		else
			pstmt.setTimestamp(6, m_lastUpdated);
	if (m_origin == null)

			pstmt.setNull(7, Types.INTEGER);
		else
			pstmt.setInt(7, m_origin.intValue());
	if (org_m_value == null)

			pstmt.setNull(8, Types.VARCHAR);
		else
			pstmt.setString(8, org_m_value);
	if (org_m_profileid == null)

			pstmt.setNull(9, Types.INTEGER);
		else
			pstmt.setInt(9, org_m_profileid.intValue());
		pstmt.executeUpdate();
		pstmt.close();
	}
	catch(SQLException se)
	{
		throw se;
	}
	finally
	{
		try {
			if (pstmt != null)
				pstmt.close();
		} catch(SQLException e) {}
	}

    // Runs only after a successful update; an exception leaves the old key in place, so a retry
    // still finds the row.
    org_m_value = m_value;
org_m_profileid = m_profileid;
	valid = true;
	dirty = false;
	return true;
}

public void setClean() {
	dirty = false;
}

public void setM_lastUpdated(Timestamp x) {
m_lastUpdated = x;
dirty = true;
}

public void setM_matchCase(String x) {
m_matchCase = x;
dirty = true;
}

public void setM_operator(Integer x) {
m_operator = x;
dirty = true;
}

public void setM_origin(Integer x) {
m_origin = x;
dirty = true;
}

/**
 * The org_ copy is left alone, so post still finds the row by its old key while delete uses the
 * new one.
 */
public void setM_profileid(Integer x) {
m_profileid = x;
dirty = true;
}

public void setM_value(String x) {
m_value = x;
dirty = true;
}

public void setM_weight(Integer x) {
m_weight = x;
dirty = true;
}

}
