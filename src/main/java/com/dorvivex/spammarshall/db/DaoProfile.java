/*
 * Holds one row of the profile table in fields and reads, inserts, updates or deletes that row
 * through prepared statements on a JDBC connection. fetchByPk or fillFromResultSet load the
 * fields, setters change them and mark the object dirty, and post writes all nine columns back,
 * matching the row by the key it had when loaded or last written, so the key itself can be
 * changed. Each SQL string is built on first use and kept in the instance. On an instance made
 * with the no-argument constructor, delete, fetchByPk, insert and post return false without
 * touching the database.
 */
package com.dorvivex.spammarshall.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class DaoProfile {
    // column values
    protected Integer   m_profileid;
    /**
     * Key the row had in the database when it was last loaded or written; post matches on it, so a
     * key changed through setM_profileid still finds the stored row.
     */
    protected Integer   org_m_profileid;
    protected Timestamp m_createdOn;
    protected Timestamp m_lastmodified;
    protected Integer   m_contentweight;
    protected Integer   m_domainweight;
    protected Integer   m_ipweight;
    protected Integer   m_scorethreshold;
    protected Integer   m_possiblethreshold;
    protected Integer   m_profileVersion;

    // SQL string values
    protected String    insertSQLString = null;
    /**
     * These stay null until the matching method first needs them, then are built once by the
     * build...Sql helpers and reused.
     */
    protected String    updateSQLString = null;
    protected String    deleteSQLString = null;
    protected String    selectSQLString = null;
    protected Connection dbConnection = null;
    
    // connection and state flags
    protected Connection  dbConn;
    /**
     * Set by every setter and cleared by fetchByPk, insert, post and setClean; post writes whether
     * or not it is set.
     */
    protected boolean dirty;
    /**
     * True only for instances built without a connection.
     */
    protected boolean readOnly;
    /**
     * True once the fields match a database row: set by a successful insert or post, or a
     * fetchByPk that finds a row; cleared by delete or by a fetchByPk that finds no row or fails.
     */
    protected boolean valid;


    /**
     * Detached instance that can only be filled through fillFromResultSet or setters and then
     * read.
     */
    public DaoProfile() {
        this.dbConn = null;
        this.readOnly = true;
        this.dirty = false;
        this.valid = false;
    }

    /**
     * Can reach the database; starts invalid and clean until fetchByPk, insert or post runs.
     */
    public DaoProfile(Connection dbConn) {
        this.dbConn = dbConn;
        this.readOnly = false;
        this.dirty = false;
        this.valid = false;
    }

    /**
     * Removes the row whose profileid equals the current m_profileid. Returns true once the
     * statement runs, without reading how many rows it removed. Fields keep their values and only
     * valid is cleared.
     */
    public boolean delete() throws SQLException {
        if (readOnly) return(false);
        PreparedStatement pstmt = null;

        if (dbConn == null) return(false);
        if (deleteSQLString == null) deleteSQLString = buildDeleteSql();
        try {
            pstmt = dbConn.prepareStatement(deleteSQLString);
            if (this.m_profileid == null) {
                pstmt.setNull(1, Types.INTEGER);
            }
            else {
                pstmt.setInt(1, this.m_profileid.intValue());
            }
            pstmt.executeUpdate();
            pstmt.close();
            valid = false;
        }
        catch (SQLException se) {
            throw se;
        }
        finally {
            try {
                if (pstmt != null) pstmt.close();
            } catch (SQLException se) {
                // ignore
            }
        }
        return(true);


    }

    /**
     * Loads the row with the given key and returns whether one was found; the argument shadows the
     * field, so the field changes only through fillFromResultSet. When no row matches, the fields
     * keep their previous values and valid becomes false.
     */
    public boolean fetchByPk(Integer m_profileid) throws SQLException {
        if (readOnly) return(false);
        PreparedStatement pstmt  = null;
        ResultSet         rs     = null;
        boolean           retValue = false;

        if (dbConn == null) return(false);
        if (selectSQLString == null) selectSQLString = buildSelectSql();

        try {
            pstmt = dbConn.prepareStatement(selectSQLString);
            // A null key is bound as SQL NULL, which "=" matches to no row, so the result is
            // false.
            if (m_profileid == null) {
                pstmt.setNull(1, Types.INTEGER);
            }
            else {
                pstmt.setInt(1, m_profileid.intValue());
            }
            rs = pstmt.executeQuery();
            // Only the first matching row is read.
            if (rs.next()) {
                fillFromResultSet(rs);
                retValue = true;
            }
        }
        catch (SQLException se) {
            // On a query error the object is marked invalid and clean before the exception
            // propagates.
            valid = false;
            dirty = false;
            throw se;
        }
        finally {
            try {
                if (rs != null) rs.close();
                if (pstmt != null) pstmt.close();
            } catch (SQLException se) {
                // ignored
            }
        }
        valid = retValue;
        dirty = false;
        return(retValue);
    }

    /**
     * Reads columns by name, so the result set may list them in any order but must contain all
     * nine. Integer columns that are SQL NULL come back as 0 from getInt, while NULL timestamps
     * stay null. org_m_profileid takes the loaded key so a later post updates this row. valid and
     * dirty are left for the caller to set, as fetchByPk does.
     */
    public void fillFromResultSet(ResultSet rs) throws SQLException {
        m_profileid       = new Integer(rs.getInt("profileid"));
        org_m_profileid   = m_profileid;
        m_createdOn       = rs.getTimestamp("createdOn");
        m_lastmodified    = rs.getTimestamp("lastmodified");
        m_contentweight   = new Integer(rs.getInt("contentweight"));
        m_domainweight    = new Integer(rs.getInt("domainweight"));
        m_ipweight        = new Integer(rs.getInt("ipweight"));
        m_scorethreshold   = new Integer(rs.getInt("scorethreshold"));
        m_possiblethreshold    = new Integer(rs.getInt("possiblethreshold"));
        m_profileVersion    = new Integer(rs.getInt("profileVersion"));
    }


    private String buildDeleteSql() {
        StringBuffer buffer = new StringBuffer(512);

        buffer.append("DELETE from profile ");
        buffer.append(" where  profileid = ?  ");

        return(buffer.toString());
    }

    /**
     * Column order here fixes parameter indexes 1 to 9 that insert binds.
     */
    private String buildInsertSql() {
        StringBuffer buffer = new StringBuffer(512);

        buffer.append("INSERT INTO profile ");
        buffer.append(" (profileid, createdOn, lastmodified, contentweight, domainweight, ipweight, scorethreshold, possiblethreshold, profileVersion) ");
        buffer.append(" values(?, ?, ?, ?, ?, ?, ?, ?, ?) ");

        return(buffer.toString());
    }

    public Integer getM_contentweight() {
        return m_contentweight;
    }

    public Timestamp getM_createdOn() {
        return m_createdOn;
    }

    public Integer getM_domainweight() {
        return m_domainweight;
    }

    public Integer getM_ipweight() {
        return m_ipweight;
    }

    public Timestamp getM_lastmodified() {
        return m_lastmodified;
    }

    public Integer getM_possiblethreshold() {
        return m_possiblethreshold;
    }

    public Integer getM_profileVersion() {
        return m_profileVersion;
    }

    public Integer getM_profileid() {
        return m_profileid;
    }

    public Integer getM_scorethreshold() {
        return m_scorethreshold;
    }

    /**
     * The selected column names must match those fillFromResultSet reads by name.
     */
    private String buildSelectSql() {
        StringBuffer buffer = new StringBuffer(512);

        buffer.append("Select profileid, createdOn, lastmodified, contentweight, domainweight, ipweight, scorethreshold, possiblethreshold, profileVersion");
        buffer.append(" from profile");
        buffer.append(" where  profileid = ? ");

        return(buffer.toString());
    }

    /**
     * Parameters 1 to 9 are the new values in the same order as the insert; parameter 10 is the
     * key to match, bound from org_m_profileid in post.
     */
    private String buildUpdateSql() {
        StringBuffer buffer = new StringBuffer(512);

        buffer.append("UPDATE profile ");
        buffer.append(" set profileid = ?, createdOn = ?, lastmodified = ?, contentweight = ?, domainweight = ?, ipweight = ?, scorethreshold = ?, possiblethreshold = ?, profileVersion = ? ");
        buffer.append(" where  profileid = ?  ");

        return(buffer.toString());
    }


    /**
     * Copies every argument into the fields without setting dirty, then writes them through
     * insert(); on a read-only instance the fields are still overwritten but nothing is written.
     */
    public boolean insert(Integer xm_profileid, Timestamp xm_createdOn, Timestamp xm_lastmodified, Integer xm_contentweight, Integer xm_domainweight, Integer xm_ipweight, Integer xm_scorethreshold, Integer xm_possiblethreshold, Integer xm_profileVersion) throws SQLException {
        this.m_profileid = xm_profileid;
        this.m_createdOn = xm_createdOn;
        this.m_lastmodified = xm_lastmodified;
        this.m_contentweight = xm_contentweight;
        this.m_domainweight = xm_domainweight;
        this.m_ipweight = xm_ipweight;
        this.m_scorethreshold = xm_scorethreshold;
        this.m_possiblethreshold = xm_possiblethreshold;
        this.m_profileVersion = xm_profileVersion;
        return(insert());
    }

    /**
     * Writes all nine fields as a new row, binding each null field as SQL NULL of its column type.
     */
    public boolean insert() throws SQLException {
        if (readOnly) return(false);
        PreparedStatement pstmt = null;

        if (dbConn == null) return(false);
        try {
            if (insertSQLString == null) insertSQLString = buildInsertSql();
            pstmt = dbConn.prepareStatement(insertSQLString);
            if (this.m_profileid == null) {
                pstmt.setNull(1, Types.INTEGER);
            }
            else {
                pstmt.setInt(1, this.m_profileid.intValue());
            }
            if (this.m_createdOn == null) {
                pstmt.setNull(2, Types.TIMESTAMP);
            }
            else {
                pstmt.setTimestamp(2, this.m_createdOn);
            }
            if (this.m_lastmodified == null) {
                pstmt.setNull(3, Types.TIMESTAMP);
            }
            else {
                pstmt.setTimestamp(3, this.m_lastmodified);
            }
            if (this.m_contentweight == null) {
                pstmt.setNull(4, Types.INTEGER);
            }
            else {
                pstmt.setInt(4, this.m_contentweight.intValue());
            }
            if (this.m_domainweight == null) {
                pstmt.setNull(5, Types.INTEGER);
            }
            else {
                pstmt.setInt(5, this.m_domainweight.intValue());
            }
            if (this.m_ipweight == null) {
                pstmt.setNull(6, Types.INTEGER);
            }
            else {
                pstmt.setInt(6, this.m_ipweight.intValue());
            }
            if (this.m_scorethreshold == null) {
                pstmt.setNull(7, Types.INTEGER);
            }
            else {
                pstmt.setInt(7, this.m_scorethreshold.intValue());
            }
            if (this.m_possiblethreshold == null) {
                pstmt.setNull(8, Types.INTEGER);
            }
            else {
                pstmt.setInt(8, this.m_possiblethreshold.intValue());
            }
            if (this.m_profileVersion == null) {
                pstmt.setNull(9, Types.INTEGER);
            }
            else {
                pstmt.setInt(9, this.m_profileVersion.intValue());
            }
            pstmt.executeUpdate();
            pstmt.close();
            // After a successful insert the object is valid and clean, and org_m_profileid takes
            // the new key so a following post updates this row.
            valid = true;
            dirty = false;
            org_m_profileid = m_profileid;
        }
        catch (SQLException se) {
            throw se;
        }
        finally {
            try {
                if (pstmt != null) pstmt.close();
            } catch (SQLException se) {
                // ignore
            }
        }
        return(true);

    }

    public boolean isDirty() {
        return(dirty);
    }

    public boolean isValid() {
        return(valid);
    }

    /**
     * Updates every column of the row found by org_m_profileid and returns true once the statement
     * runs, without checking how many rows changed. Example: after fetchByPk(7), setM_profileid(9)
     * and post, profileid is set to 9 where it was 7, and org_m_profileid becomes 9.
     */
    public boolean post() throws SQLException {
        if (readOnly) return(false);
        PreparedStatement pstmt = null;

        if (dbConn == null) return(false);
        if (updateSQLString == null) updateSQLString = buildUpdateSql();
        try {
            pstmt = dbConn.prepareStatement(updateSQLString);
            if (this.m_profileid == null) {
                pstmt.setNull(1, Types.INTEGER);
            }
            else {
                pstmt.setInt(1, this.m_profileid.intValue());
            }
            if (this.m_createdOn == null) {
                pstmt.setNull(2, Types.TIMESTAMP);
            }
            else {
                pstmt.setTimestamp(2, this.m_createdOn);
            }
            if (this.m_lastmodified == null) {
                pstmt.setNull(3, Types.TIMESTAMP);
            }
            else {
                pstmt.setTimestamp(3, this.m_lastmodified);
            }
            if (this.m_contentweight == null) {
                pstmt.setNull(4, Types.INTEGER);
            }
            else {
                pstmt.setInt(4, this.m_contentweight.intValue());
            }
            if (this.m_domainweight == null) {
                pstmt.setNull(5, Types.INTEGER);
            }
            else {
                pstmt.setInt(5, this.m_domainweight.intValue());
            }
            if (this.m_ipweight == null) {
                pstmt.setNull(6, Types.INTEGER);
            }
            else {
                pstmt.setInt(6, this.m_ipweight.intValue());
            }
            if (this.m_scorethreshold == null) {
                pstmt.setNull(7, Types.INTEGER);
            }
            else {
                pstmt.setInt(7, this.m_scorethreshold.intValue());
            }
            if (this.m_possiblethreshold == null) {
                pstmt.setNull(8, Types.INTEGER);
            }
            else {
                pstmt.setInt(8, this.m_possiblethreshold.intValue());
            }
            if (this.m_profileVersion == null) {
                pstmt.setNull(9, Types.INTEGER);
            }
            else {
                pstmt.setInt(9, this.m_profileVersion.intValue());
            }
            // Parameter 10 is the stored key, bound into the where clause.
            if (this.org_m_profileid == null) {
                pstmt.setNull(10, Types.INTEGER);
            }
            else {
                pstmt.setInt(10, this.org_m_profileid.intValue());
            }
            pstmt.executeUpdate();
            pstmt.close();
        }
        catch (SQLException se) {
            throw se;
        }
        finally {
            try {
                if (pstmt != null) pstmt.close();
            } catch (SQLException se) {
                // ignore
            }
        }
        // Reached only after the update succeeds, so a failure leaves org_m_profileid, valid and
        // dirty as they were.
        org_m_profileid = m_profileid;
        valid = true;
        dirty = false;
        return(true);
    }

    /**
     * Clears dirty without any database call; the fields keep their values.
     */
    public void setClean() {
        dirty = false;
    }

    public void setM_contentweight(Integer xcontentweight) {
        m_contentweight = xcontentweight;
        dirty = true;
    }

    public void setM_createdOn(Timestamp xcreatedOn) {
        m_createdOn = xcreatedOn;
        dirty = true;
    }

    public void setM_domainweight(Integer xdomainweight) {
        m_domainweight = xdomainweight;
        dirty = true;
    }

    public void setM_ipweight(Integer xipweight) {
        m_ipweight = xipweight;
        dirty = true;
    }

    public void setM_lastmodified(Timestamp xlastmodified) {
        m_lastmodified = xlastmodified;
        dirty = true;
    }

    public void setM_possiblethreshold(Integer xpossiblethreshold) {
        m_possiblethreshold = xpossiblethreshold;
        dirty = true;
    }

    public void setM_profileVersion(Integer xprofileVersion) {
        m_profileVersion = xprofileVersion;
        dirty = true;
    }

    /**
     * Changes only the in-memory key; org_m_profileid keeps the stored key until post or insert
     * succeeds, so post can still locate the row.
     */
    public void setM_profileid(Integer xprofileid) {
        m_profileid = xprofileid;
        dirty = true;
    }

    public void setM_scorethreshold(Integer xscorethreshold) {
        m_scorethreshold = xscorethreshold;
        dirty = true;
    }

}
