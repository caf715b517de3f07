package com.dorvivex.spammarshall.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/** DaoRblserver DAO Object for table rblserver <br>
 *  Primary key is (shortName, profileid).
 * <br><br> DaoRblserver implements a database table DAO Object. */
public class DaoRblserver {

	/** Cached SQL INSERT Statement used for inserting a new object. */
	protected String insertSQLString = null;
	/** Cached SQL UPDATE Statement that updates the current object. */
	protected String updateSQLString = null;
	/** Cached SQL DELETE Statement that deletes the current object. */
	protected String deleteSQLString = null;
	/** Cached SQL SELECT Statement that fetches an object based on Primary Key values */
	protected String selectSQLString = null;

	/** java.sql.Connection object which should be set before calling any methods  */
	protected Connection dbConnection = null;
	/** java.sql.Connection object which should be set before calling any methods  */
	protected Connection dbConn = null;
	
	/** DAO Behavior is read-only for Select Only. */
	protected boolean readOnly = true;
	/** Dirty is set whenever any of the data members are changed. */
	protected boolean dirty = false;
	/** Valid is set when insert or post is called, or any fetchBy method is called. */
	protected boolean valid = false;

	// Column Members of table.
	/** String  Primary Key  shortName */
	protected String m_shortName;
	/** Original value of shortName, used as key by post() */
	protected String org_m_shortName;
	
	/** Integer  Primary Key  profileid */
	protected Integer m_profileid;
	/** Original value of profileid, used as key by post() */
	protected Integer org_m_profileid;
	
	/** String   fullName */
	protected String m_fullName;
	/** String   description */
	protected String m_description;
	/** String   domain */
	protected String m_domain;
	/** String   ipReversed */
	protected String m_ipReversed;
	/** String   resultIfBlackListed */
	protected String m_resultIfBlackListed;
	/** String   siteURL */
	protected String m_siteURL;
	/** String   lookupUrl */
	protected String m_lookupUrl;
	/** String   msgIfFound */
	protected String m_msgIfFound;
	/** Integer   score */
	protected Integer m_score;
	/** String   firstIPOnly */
	protected String m_firstIPOnly;
	/** String   enabled */
	protected String m_enabled;
	/** Timestamp   lastUpdated */
	protected Timestamp m_lastUpdated;
	/** Integer   origin */
	protected Integer m_origin;

	/** DAO Creates an instance in Read-Only mode.  */
	public DaoRblserver() {
		// dbConn stays null and readOnly stays true, so every delete, fetchByPk, insert and post
		// on this instance returns false. Only the getters, setters and fillFromResultSet do work.
		readOnly = true;
		dirty = false;
		valid = false;
	}

	/** DAO Creates an instance in Read-Write mode.
	 *  @param dbConn SQL connection to be used. */
	public DaoRblserver(Connection dbConn) {
		// Read-write mode: the database methods use this connection. Nothing in this class closes
		// it.
		this.dbConn = dbConn;
		readOnly = false;
		dirty = false;
		valid = false;
	}

	/** DaoRblserver delete method deletes the current object from the database. */
	public boolean delete() throws java.sql.SQLException {

		// A read-only or connection-less instance returns false instead of throwing, so callers
		// must check the result.
		if (readOnly) return false;
		PreparedStatement pstmt = null;
		if (dbConn == null) return false;
		// The SQL text is built once per instance and reused from the field.
		if (deleteSQLString == null) {
			deleteSQLString = buildDeleteSql();
		}

		try {
			pstmt = dbConn.prepareStatement(deleteSQLString);
			// A null key binds SQL NULL. That matches no row, so nothing is deleted and true is
			// still returned.
			if (m_shortName == null) {
				pstmt.setNull(1, Types.VARCHAR);
			} else {
				pstmt.setString(1, m_shortName);
			}
			if (m_profileid == null) {
				pstmt.setNull(2, Types.INTEGER);
			} else {
				pstmt.setInt(2, m_profileid);
			}
			// The affected-row count is discarded. True means the statement ran, not that a row
			// existed.
			pstmt.executeUpdate();
			pstmt.close();
			// Only valid is cleared. The members and original keys stay, so insert() can create
			// the same row again.
			valid = false;
		} catch (SQLException se) {
			throw se;
		} finally {
			try {
				if (pstmt != null) { pstmt.close();}
			} catch (SQLException se2) {
			}
		}
		return true;
	}

	/** DaoRblserver fetchByPk ( String rm_shortName, Integer rm_profileid)
	 *   method retrieves a unique object that matches the primary keys specified.
	 *   If the object is present, <code>true</code> is returned and the DaoRblserver
	 *   member variables are set accordingly, otherwise <code>false</code> is returned. */
	public boolean fetchByPk( String rm_shortName, Integer rm_profileid) throws java.sql.SQLException {

		// Needs read-write mode; with the no-argument constructor this always returns false.
		if (readOnly) return false;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean retValue = false;
		if (dbConn == null) return false;

		if (selectSQLString == null) {
			selectSQLString = buildSelectSql();
		}
		try {
			pstmt = dbConn.prepareStatement(selectSQLString);
			int index = 1;
			if (rm_shortName == null) {
				pstmt.setNull(index++, Types.VARCHAR);
			} else {
				pstmt.setString(index++, rm_shortName);
			}
			if (rm_profileid == null) {
				pstmt.setNull(index++, Types.INTEGER);
			} else {
				pstmt.setInt(index++, rm_profileid);
			}
			rs = pstmt.executeQuery();
			// The lookup is by primary key, so at most one row is read. When no row matches, the
			// members keep their previous values.
			if (rs.next()) {
				fillFromResultSet(rs);
				retValue = true;
			}
		} catch (SQLException se) {
			// On failure both flags are cleared so the object is not treated as loaded.
			valid = false;
			dirty = false;
			throw se;
		} finally {
			try {
				if (rs != null) { rs.close(); }
				if (pstmt != null) { pstmt.close(); }
			} catch (SQLException se2) {
			}
		}
		// valid is true only when a row was loaded.
		valid = retValue;
		dirty = false;
		return retValue;
	}

	/** Get the data members based on what's in the passed in result set. */
	public void fillFromResultSet(ResultSet rs) throws java.sql.SQLException {
		// Columns are read by name, so the select column order does not matter. The collection
		// also calls this for each row. valid and dirty are left as they were.
		m_shortName = rs.getString("shortName");
		// Resetting the original key makes a later post() target the row just read.
		org_m_shortName = m_shortName;
		// getInt returns 0 for SQL NULL, so a NULL profileid, score or origin comes back as 0,
		// never as null.
		m_profileid = new Integer(rs.getInt("profileid"));
		org_m_profileid = m_profileid;
		m_fullName = rs.getString("fullName");
		m_description = rs.getString("description");
		m_domain = rs.getString("domain");
		m_ipReversed = rs.getString("ipReversed");
		m_resultIfBlackListed = rs.getString("resultIfBlackListed");
		m_siteURL = rs.getString("siteURL");
		m_lookupUrl = rs.getString("lookupUrl");
		m_msgIfFound = rs.getString("msgIfFound");
		m_score = new Integer(rs.getInt("score"));
		m_firstIPOnly = rs.getString("firstIPOnly");
		m_enabled = rs.getString("enabled");
		m_lastUpdated = rs.getTimestamp("lastUpdated");
		m_origin = new Integer(rs.getInt("origin"));
	}

	/** Build the delete <code>String</code> SQL Statement. */
	private String buildDeleteSql() {
		StringBuffer buffer = new StringBuffer(512);
		buffer.append("DELETE from rblserver ");
		buffer.append(" where  shortName = ? and profileid = ?  ");
		return buffer.toString();
	}

	/** Build the insert <code>String</code> SQL Statement. */
	private String buildInsertSql() {
		StringBuffer buffer = new StringBuffer(512);
		buffer.append("INSERT INTO rblserver ");
		buffer.append(" (shortName, profileid, fullName, description, domain, ipReversed, resultIfBlackListed, siteURL, lookupUrl, msgIfFound, score, firstIPOnly, enabled, lastUpdated, origin) ");
		// Fifteen placeholders, one per listed column. The bind indexes 1 to 15 in insert() and
		// post() follow this column order.
		buffer.append(" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
		return buffer.toString();
	}

	/** getM_description() returns data contents of description. */
	public String getM_description() {
		return m_description;
	}

	/** getM_domain() returns data contents of domain. */
	public String getM_domain() {
		return m_domain;
	}

	/** getM_enabled() returns data contents of enabled. */
	public String getM_enabled() {
		return m_enabled;
	}

	/** getM_firstIPOnly() returns data contents of firstIPOnly. */
	public String getM_firstIPOnly() {
		return m_firstIPOnly;
	}

	/** getM_fullName() returns data contents of fullName. */
	public String getM_fullName() {
		return m_fullName;
	}

	/** getM_ipReversed() returns data contents of ipReversed. */
	public String getM_ipReversed() {
		return m_ipReversed;
	}

	/** getM_lastUpdated() returns data contents of lastUpdated. */
	public Timestamp getM_lastUpdated() {
		return m_lastUpdated;
	}

	/** getM_lookupUrl() returns data contents of lookupUrl. */
	public String getM_lookupUrl() {
		return m_lookupUrl;
	}

	/** getM_msgIfFound() returns data contents of msgIfFound. */
	public String getM_msgIfFound() {
		return m_msgIfFound;
	}

	/** getM_origin() returns data contents of origin. */
	public Integer getM_origin() {
		return m_origin;
	}

	/** getM_profileid() returns data contents of profileid
	  * Primary Key */
	public Integer getM_profileid() {
		return m_profileid;
	}

	/** getM_resultIfBlackListed() returns data contents of resultIfBlackListed. */
	public String getM_resultIfBlackListed() {
		return m_resultIfBlackListed;
	}

	/** getM_score() returns data contents of score. */
	public Integer getM_score() {
		return m_score;
	}

	/** getM_shortName() returns data contents of shortName
	  * Primary Key */
	public String getM_shortName() {
		return m_shortName;
	}

	/** getM_siteURL() returns data contents of siteURL. */
	public String getM_siteURL() {
		return m_siteURL;
	}

	/** Build the select <code>String</code> SQL Statement. */
	private String buildSelectSql() {
		StringBuffer buffer = new StringBuffer(512);
		buffer.append("Select shortName, profileid, fullName, description, domain, ipReversed, resultIfBlackListed, siteURL, lookupUrl, msgIfFound, score, firstIPOnly, enabled, lastUpdated, origin");
		buffer.append(" from rblserver");
		buffer.append(" where  shortName = ? and profileid = ? ");
		return buffer.toString();
	}

	/** Build the update <code>String</code> SQL Statement. */
	private String buildUpdateSql() {
		StringBuffer buffer = new StringBuffer(512);
		buffer.append("UPDATE rblserver ");
		// Fifteen SET placeholders and then two WHERE placeholders make 17 parameters. Indexes 16
		// and 17 take the original key, so the old row is still found after the key has changed.
		buffer.append(" set shortName = ?, profileid = ?, fullName = ?, description = ?, domain = ?, ipReversed = ?, resultIfBlackListed = ?, siteURL = ?, lookupUrl = ?, msgIfFound = ?, score = ?, firstIPOnly = ?, enabled = ?, lastUpdated = ?, origin = ? ");
		buffer.append(" where  shortName = ? and profileid = ?  ");
		return buffer.toString();
	}

	/** DaoRblserver insert operation inserts the arguments into a new row in the table.
	 *  It also sets internal members and sets valid to true.
	 *  <br> This method sets m_shortName.
	 *  <br> This method sets m_profileid.
	 *  <br> This method sets m_fullName.
	 *  <br> This method sets m_description.
	 *  <br> This method sets m_domain.
	 *  <br> This method sets m_ipReversed.
	 *  <br> This method sets m_resultIfBlackListed.
	 *  <br> This method sets m_siteURL.
	 *  <br> This method sets m_lookupUrl.
	 *  <br> This method sets m_msgIfFound.
	 *  <br> This method sets m_score.
	 *  <br> This method sets m_firstIPOnly.
	 *  <br> This method sets m_enabled.
	 *  <br> This method sets m_lastUpdated.
	 *  <br> This method sets m_origin.
	 *  @return (boolean) <code>true</code> if successful, <code>false</code> otherwise */
	public boolean insert(String new_m_shortName, Integer new_m_profileid, String new_m_fullName, String new_m_description, String new_m_domain, String new_m_ipReversed, String new_m_resultIfBlackListed, String new_m_siteURL, String new_m_lookupUrl, String new_m_msgIfFound, Integer new_m_score, String new_m_firstIPOnly, String new_m_enabled, Timestamp new_m_lastUpdated, Integer new_m_origin) throws java.sql.SQLException {
		// Members are assigned directly rather than through the setters, so dirty is not set here.
		// They keep the new values even if insert() returns false or throws.
		m_shortName = new_m_shortName;
		m_profileid = new_m_profileid;
		m_fullName = new_m_fullName;
		m_description = new_m_description;
		m_domain = new_m_domain;
		m_ipReversed = new_m_ipReversed;
		m_resultIfBlackListed = new_m_resultIfBlackListed;
		m_siteURL = new_m_siteURL;
		m_lookupUrl = new_m_lookupUrl;
		m_msgIfFound = new_m_msgIfFound;
		m_score = new_m_score;
		m_firstIPOnly = new_m_firstIPOnly;
		m_enabled = new_m_enabled;
		m_lastUpdated = new_m_lastUpdated;
		m_origin = new_m_origin;
		return insert();
	}

	/** DaoRblserver insert operation inserts a new row in the table based on data members.
	 *  It also sets valid to true.  The user should call setXXXX to set the fields and then call insert.
	 *  @return (boolean) <code>true</code> if successful, <code>false</code> otherwise */
	public boolean insert() throws java.sql.SQLException {

		// Every column is bound from the members; fields never set are bound as SQL NULL.
		if (readOnly) return false;
		PreparedStatement pstmt = null;
		if (dbConn == null) return false;
		try {

			if (insertSQLString == null) {
				insertSQLString = buildInsertSql();
			}
			pstmt = dbConn.prepareStatement(insertSQLString);
			if (m_shortName == null) {
				pstmt.setNull(1, Types.VARCHAR);
			} else {
				pstmt.setString(1, m_shortName);
			}
			if (m_profileid == null) {
				pstmt.setNull(2, Types.INTEGER);
			} else {
				pstmt.setInt(2, m_profileid);
			}
			if (m_fullName == null) {
				pstmt.setNull(3, Types.VARCHAR);
			} else {
				pstmt.setString(3, m_fullName);
			}
			if (m_description == null) {
				pstmt.setNull(4, Types.VARCHAR);
			} else {
				pstmt.setString(4, m_description);
			}
			if (m_domain == null) {
				pstmt.setNull(5, Types.VARCHAR);
			} else {
				pstmt.setString(5, m_domain);
			}
			if (m_ipReversed == null) {
				pstmt.setNull(6, Types.CHAR);
			} else {
				pstmt.setString(6, m_ipReversed);
			}
			if (m_resultIfBlackListed == null) {
				pstmt.setNull(7, Types.VARCHAR);
			} else {
				pstmt.setString(7, m_resultIfBlackListed);
			}
			if (m_siteURL == null) {
				pstmt.setNull(8, Types.VARCHAR);
			} else {
				pstmt.setString(8, m_siteURL);
			}
			if (m_lookupUrl == null) {
				pstmt.setNull(9, Types.VARCHAR);
			} else {
				pstmt.setString(9, m_lookupUrl);
			}
			if (m_msgIfFound == null) {
				pstmt.setNull(10, Types.VARCHAR);
			} else {
				pstmt.setString(10, m_msgIfFound);
			}
			if (m_score == null) {
				pstmt.setNull(11, Types.INTEGER);
			} else {
				pstmt.setInt(11, m_score);
			}
			if (m_firstIPOnly == null) {
				pstmt.setNull(12, Types.CHAR);
			} else {
				pstmt.setString(12, m_firstIPOnly);
			}
			if (m_enabled == null) {
				pstmt.setNull(13, Types.CHAR);
			} else {
				pstmt.setString(13, m_enabled);
			}
			if (m_lastUpdated == null) {
				pstmt.setNull(14, Types.TIMESTAMP);
			} else {
				pstmt.setTimestamp(14, m_lastUpdated);
			}
			if (m_origin == null) {
				pstmt.setNull(15, Types.INTEGER);
			} else {
				pstmt.setInt(15, m_origin);
			}
			pstmt.executeUpdate();
			pstmt.close();
			valid = true;
			dirty = false;
			// The inserted key becomes the original key, so a following post() updates this row.
			// When executeUpdate throws, this is skipped and the flags and original keys stay as
			// before.
			org_m_shortName = m_shortName;
			org_m_profileid = m_profileid;
		} catch (SQLException se) {
			throw se;
		} finally {
			try {
				if (pstmt != null) { pstmt.close(); }
			} catch (SQLException se2) {
			}
		}
		return true;
	}

	/** This method returns whether or not the object has been modified by a setXXXX and not yet saved. */
	public boolean isDirty() {
		return dirty;
	}

	/** This method returns whether or not session is valid based on fetchBy calls and calls by user to insert or post. */
	public boolean isValid() {
		return valid;
	}

	/** DaoRblserver post operation updates the current object.  It also sets valid to true.
	 *  The row is located by the original primary key values, so the primary key
	 *  can be changed by setting it and then calling post().
	 *  @return (boolean) <code>true</code> if successful, <code>false</code> otherwise */
	public boolean post() throws java.sql.SQLException {

		if (readOnly) return false;
		PreparedStatement pstmt = null;
		if (dbConn == null) return false;
		if (updateSQLString == null) {
			updateSQLString = buildUpdateSql();
		}

		try {
			pstmt = dbConn.prepareStatement(updateSQLString);
			if (m_shortName == null) {
				pstmt.setNull(1, Types.VARCHAR);
			} else {
				pstmt.setString(1, m_shortName);
			}
			if (m_profileid == null) {
				pstmt.setNull(2, Types.INTEGER);
			} else {
				pstmt.setInt(2, m_profileid);
			}
			if (m_fullName == null) {
				pstmt.setNull(3, Types.VARCHAR);
			} else {
				pstmt.setString(3, m_fullName);
			}
			if (m_description == null) {
				pstmt.setNull(4, Types.VARCHAR);
			} else {
				pstmt.setString(4, m_description);
			}
			if (m_domain == null) {
				pstmt.setNull(5, Types.VARCHAR);
			} else {
				pstmt.setString(5, m_domain);
			}
			if (m_ipReversed == null) {
				pstmt.setNull(6, Types.CHAR);
			} else {
				pstmt.setString(6, m_ipReversed);
			}
			if (m_resultIfBlackListed == null) {
				pstmt.setNull(7, Types.VARCHAR);
			} else {
				pstmt.setString(7, m_resultIfBlackListed);
			}
			if (m_siteURL == null) {
				pstmt.setNull(8, Types.VARCHAR);
			} else {
				pstmt.setString(8, m_siteURL);
			}
			if (m_lookupUrl == null) {
				pstmt.setNull(9, Types.VARCHAR);
			} else {
				pstmt.setString(9, m_lookupUrl);
			}
			if (m_msgIfFound == null) {
				pstmt.setNull(10, Types.VARCHAR);
			} else {
				pstmt.setString(10, m_msgIfFound);
			}
			if (m_score == null) {
				pstmt.setNull(11, Types.INTEGER);
			} else {
				pstmt.setInt(11, m_score);
			}
			if (m_firstIPOnly == null) {
				pstmt.setNull(12, Types.CHAR);
			} else {
				pstmt.setString(12, m_firstIPOnly);
			}
			if (m_enabled == null) {
				pstmt.setNull(13, Types.CHAR);
			} else {
				pstmt.setString(13, m_enabled);
			}
			if (m_lastUpdated == null) {
				pstmt.setNull(14, Types.TIMESTAMP);
			} else {
				pstmt.setTimestamp(14, m_lastUpdated);
			}
			if (m_origin == null) {
				pstmt.setNull(15, Types.INTEGER);
			} else {
				pstmt.setInt(15, m_origin);
			}
			// The original key locates the row, not the current one. Before any fetch, insert or
			// post it is null, and "= NULL" matches no row under SQL rules.
			if (org_m_shortName == null) {
				pstmt.setNull(16, Types.VARCHAR);
			} else {
				pstmt.setString(16, org_m_shortName);
			}
			if (org_m_profileid == null) {
				pstmt.setNull(17, Types.INTEGER);
			} else {
				pstmt.setInt(17, org_m_profileid);
			}
			// The row count is not checked, so true is returned even when no row was updated.
			pstmt.executeUpdate();
			pstmt.close();
		} catch (SQLException se) {
			throw se;
		} finally {
			try {
				if (pstmt != null) { pstmt.close(); }
			} catch (SQLException se2) {
			}
		}
		// These run only after the update succeeded, so the next post() targets the key just
		// written. Example: fetch ('a', 1), setM_shortName("b"), then post() updates the row where
		// shortName = 'a'; a second post() uses 'b'.
		org_m_shortName = m_shortName;
		org_m_profileid = m_profileid;
		valid = true;
		dirty = false;
		return true;
	}

	/** This method clears the dirty flag.  Dirty is automatically set by
	  * any of the setXXXX methods, so call setClean() to clear the Dirty flag or to override. */
	public void setClean() {
		// Only dirty is cleared; valid and the member values are unchanged.
		dirty = false;
	}

	/** setM_description() sets data contents of description. */
	public void setM_description(String new_m_description) {
		m_description = new_m_description;
		dirty=true;
	}

	/** setM_domain() sets data contents of domain. */
	public void setM_domain(String new_m_domain) {
		m_domain = new_m_domain;
		dirty=true;
	}

	/** setM_enabled() sets data contents of enabled. */
	public void setM_enabled(String new_m_enabled) {
		m_enabled = new_m_enabled;
		dirty=true;
	}

	/** setM_firstIPOnly() sets data contents of firstIPOnly. */
	public void setM_firstIPOnly(String new_m_firstIPOnly) {
		m_firstIPOnly = new_m_firstIPOnly;
		dirty=true;
	}

	/** setM_fullName() sets data contents of fullName. */
	public void setM_fullName(String new_m_fullName) {
		m_fullName = new_m_fullName;
		dirty=true;
	}

	/** setM_ipReversed() sets data contents of ipReversed. */
	public void setM_ipReversed(String new_m_ipReversed) {
		m_ipReversed = new_m_ipReversed;
		dirty=true;
	}

	/** setM_lastUpdated() sets data contents of lastUpdated. */
	public void setM_lastUpdated(Timestamp new_m_lastUpdated) {
		m_lastUpdated = new_m_lastUpdated;
		dirty=true;
	}

	/** setM_lookupUrl() sets data contents of lookupUrl. */
	public void setM_lookupUrl(String new_m_lookupUrl) {
		m_lookupUrl = new_m_lookupUrl;
		dirty=true;
	}

	/** setM_msgIfFound() sets data contents of msgIfFound. */
	public void setM_msgIfFound(String new_m_msgIfFound) {
		m_msgIfFound = new_m_msgIfFound;
		dirty=true;
	}

	/** setM_origin() sets data contents of origin. */
	public void setM_origin(Integer new_m_origin) {
		m_origin = new_m_origin;
		dirty=true;
	}

	/** setM_profileid() sets data contents of profileid.
	 * Primary Key */
	public void setM_profileid(Integer new_m_profileid) {
		// Changing a key field leaves the original key alone, so post() still updates the row
		// under the old key.
		m_profileid = new_m_profileid;
		dirty=true;
	}

	/** setM_resultIfBlackListed() sets data contents of resultIfBlackListed. */
	public void setM_resultIfBlackListed(String new_m_resultIfBlackListed) {
		m_resultIfBlackListed = new_m_resultIfBlackListed;
		dirty=true;
	}

	/** setM_score() sets data contents of score. */
	public void setM_score(Integer new_m_score) {
		m_score = new_m_score;
		dirty=true;
	}

	/** setM_shortName() sets data contents of shortName.
	 * Primary Key */
	public void setM_shortName(String new_m_shortName) {
		m_shortName = new_m_shortName;
		dirty=true;
	}

	/** setM_siteURL() sets data contents of siteURL. */
	public void setM_siteURL(String new_m_siteURL) {
		m_siteURL = new_m_siteURL;
		dirty=true;
	}
}
