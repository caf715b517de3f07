/*
 * Holds one customfilter row in memory and moves it to and from the table over the connection
 * given to the constructor. fetchByPk or fillFromResultSet loads the fields and records the key
 * pair in org_m_className and org_m_profileid. Setters change fields and raise the dirty flag, and
 * post writes every column back, matching the stored row by that recorded pair and then recording
 * the new one. insert adds a row from the current fields, and delete removes the row whose key
 * equals the current fields. Each SQL text is built on first use and kept in its field; an object
 * made without a connection is read-only.
 */
package com.dorvivex.spammarshall.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/** Container for a row of the customfilter table.
  */
public class DaoCustomfilter 
{
    protected Timestamp m_lastUpdated;
    protected String deleteSQLString;
    /**
     * Key value the row was last loaded, inserted or posted with; post binds it in its WHERE
     * clause, so a profileid changed by a setter still finds the stored row.
     */
    protected Integer org_m_profileid;
    protected Integer m_origin;
    /**
     * Set by every setter and cleared by fetchByPk, insert, post and setClean; within this class
     * only isDirty reads it.
     */
    protected boolean dirty;
    protected String m_className;
    protected Integer m_profileid;
    protected Integer m_weight;
    protected String updateSQLString;
    protected Connection dbConnection;
    protected String m_enabled;
	/**
	 * Statement text built by buildSelectSql on the first fetchByPk and reused by later calls.
	 */
	protected String selectSQLString = null;
    protected Connection dbConn;
    protected String org_m_className;
    /**
     * True after a row is loaded, inserted or posted; false after delete, or after a fetch that
     * found nothing or threw.
     */
    protected boolean valid;
    protected String insertSQLString;
    /**
     * When true, delete, fetchByPk, insert and post return false at once without running SQL.
     */
    protected boolean readOnly;

    /**
     * Detached, read-only object; only fillFromResultSet and the setters can give it data.
     */
    public DaoCustomfilter ()
    {
        insertSQLString = null;
        updateSQLString = null;
        deleteSQLString = null;
        dbConnection = null;
        dbConn = null;
        readOnly = true;
        dirty = false;
        valid = false;
    }
    
    /**
     * Object that may run SQL on dbConn; if dbConn is null each database method still returns
     * false.
     */
    public DaoCustomfilter ( Connection dbConn)
    {
        insertSQLString = null;
        updateSQLString = null;
        deleteSQLString = null;
        dbConnection = null;
        this.dbConn = dbConn;
        readOnly = false;
        dirty = false;
        valid = false;
    }
    
    /**
     * Binds the current m_className and m_profileid rather than the recorded org_ pair, so a key
     * changed by a setter since loading decides which row is removed. Returns true once the
     * statement runs, whether or not a row matched; on SQLException valid keeps its old value.
     */
    public boolean delete() throws SQLException
    {
        if (readOnly)
           return false;
        PreparedStatement pstmt = null;
        if (dbConn==null)
           return false;
        
        if (deleteSQLString == null)
           deleteSQLString = buildDeleteSql();
        try {
            pstmt = dbConn.prepareStatement(deleteSQLString);
            if (m_className == null)
               pstmt.setNull(1, Types.VARCHAR);
            else
               pstmt.setString(1, m_className);
            if (m_profileid == null)
               pstmt.setNull(2, Types.INTEGER);
            else
               pstmt.setInt(2, m_profileid);
            pstmt.executeUpdate();
            // A second close in the finally block does no harm, since closing a closed JDBC
            // statement has no effect.
            pstmt.close();
            valid = false;
        } catch (SQLException se) {
            throw se;
        } finally {
            try {
                if (pstmt != null)
                    pstmt.close();
            } catch (SQLException e) {}
        }
        return true;
    }
    
    /**
     * The parameters shadow the fields of the same names and are bound as the key. The fields
     * change only when a row comes back, through fillFromResultSet. With no match they keep their
     * old values, valid becomes false and the method returns false.
     */
    public boolean fetchByPk( String m_className, Integer m_profileid) throws SQLException
    { 
    	if (readOnly)
            return false;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        boolean retValue = false;
        if (dbConn==null)
            return false;
        
        if (selectSQLString == null)
           selectSQLString = buildSelectSql();
        try {
            pstmt = dbConn.prepareStatement(selectSQLString);
            if (m_className == null)
               pstmt.setNull(1, Types.VARCHAR);
            else
               pstmt.setString(1, m_className);
            if (m_profileid == null)
               pstmt.setNull(2, Types.INTEGER);
            else
               pstmt.setInt(2, m_profileid);
            rs = pstmt.executeQuery();
            if (rs.next())
            {
                fillFromResultSet(rs);
                retValue = true;
            }
        } catch (SQLException se) {
            // A failed query leaves valid and dirty false before the exception is passed on.
            valid = false;
            dirty = false;
            throw se;
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (pstmt != null)
                    pstmt.close();
            } catch (SQLException e) {}
        }
    	
        // valid is true only when a row was loaded.
        valid = retValue;
        dirty = false;
        return retValue;
    }
    
    /**
     * Copies the six columns by name from the row rs is positioned on, so the caller must have
     * called next() first. getInt yields 0 for SQL NULL, so null profileid, weight or origin
     * columns arrive as 0, while null string and timestamp columns stay null. Records the key pair
     * for post, but leaves valid and dirty as they were.
     */
    public void fillFromResultSet( ResultSet rs) throws SQLException
    {       
        m_className = rs.getString("className");
        org_m_className = m_className;
        m_profileid = new Integer( rs.getInt("profileid"));
        org_m_profileid = m_profileid;
        m_weight = new Integer( rs.getInt("weight"));
        m_enabled = rs.getString("enabled");
        m_lastUpdated = rs.getTimestamp("lastUpdated");
        m_origin = new Integer( rs.getInt("origin"));
    }
    
    private String buildDeleteSql()
    {
        StringBuffer buffer = new StringBuffer(512);
        buffer.append("DELETE from customfilter ");
        // className then profileid here fixes parameter indexes 1 and 2 as bound in delete.
        buffer.append(" where  className = ? and profileid = ?  ");
        return buffer.toString();
    }
    
    private String buildInsertSql()
    {
        StringBuffer buffer = new StringBuffer(512);
        buffer.append("INSERT INTO customfilter ");
        // This column order fixes parameter indexes 1 to 6 as bound in insert.
        buffer.append(" (className, profileid, weight, enabled, lastUpdated, origin) ");
        buffer.append(" values(?, ?, ?, ?, ?, ?) ");
        return buffer.toString();
    }
    
    public String getM_className()
    {
        return m_className;
    }
    
    public String getM_enabled()
    {
        return m_enabled;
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
    
    public Integer getM_weight()
    {
        return m_weight;
    }
    
    private String buildSelectSql()
    {
        StringBuffer buffer = new StringBuffer(512);
        buffer.append("Select className, profileid, weight, enabled, lastUpdated, origin");
        buffer.append(" from customfilter");
        buffer.append(" where  className = ? and profileid = ? ");
        return buffer.toString();
    }
    
    private String buildUpdateSql()
    {
        StringBuffer buffer = new StringBuffer(512);
        buffer.append("UPDATE customfilter ");
        // The six set placeholders take the new values and the two WHERE placeholders the recorded
        // key, giving indexes 1 to 8 in post.
        buffer.append(" set className = ?, profileid = ?, weight = ?, enabled = ?, lastUpdated = ?, origin = ? ");
        buffer.append(" where  className = ? and profileid = ?  ");
        return buffer.toString();
    }
    
    /**
     * Stores all six values in the fields and then calls insert(); the fields keep them even if
     * the insert throws or the object is read-only.
     */
    public boolean insert(  String m_className, Integer m_profileid, Integer m_weight, String m_enabled, Timestamp m_lastUpdated, Integer m_origin) throws SQLException
    {
        this.m_className = m_className;
        this.m_profileid = m_profileid;
        this.m_weight = m_weight;
        this.m_enabled = m_enabled;
        this.m_lastUpdated = m_lastUpdated;
        this.m_origin = m_origin;
        
        return insert();
    }
    
    
    /**
     * Writes the current fields as a new row. On success valid becomes true, dirty false, and the
     * key pair is recorded so a later post finds this row; an exception leaves those flags
     * unchanged.
     */
    public boolean insert() throws SQLException
    {
        if (readOnly)
            return false;
        PreparedStatement pstmt = null;
        if (dbConn==null)
            return false;
        try {
            if (insertSQLString == null)
               insertSQLString = buildInsertSql();
            pstmt = dbConn.prepareStatement(insertSQLString);
            if (m_className == null)
               pstmt.setNull(1, Types.VARCHAR);
            else
               pstmt.setString(1, m_className);
            if (m_profileid == null)
               pstmt.setNull(2, Types.INTEGER);
            else
               pstmt.setInt(2, m_profileid);
            if (m_weight == null)
               pstmt.setNull(3, Types.INTEGER);
            else
               pstmt.setInt(3, m_weight);
            if (m_enabled == null)
               pstmt.setNull(4, Types.CHAR);
            else
               pstmt.setString(4, m_enabled);
            if (m_lastUpdated == null)
               pstmt.setNull(5, Types.TIMESTAMP);
            else
               pstmt.setTimestamp(5, m_lastUpdated);
            if (m_origin == null)
               pstmt.setNull(6, Types.INTEGER);
            else
               pstmt.setInt(6, m_origin);
            pstmt.executeUpdate();
            pstmt.close();
            valid = true;
            dirty = false;
            org_m_className = m_className;
            org_m_profileid = m_profileid;
        } catch (SQLException se) {
            throw se;
        } finally {
            try {
                if (pstmt != null)
                    pstmt.close();
            } catch (SQLException e) {}
        }
        return true;
    }
	
	
    /**
     * Updates every column of the row whose key equals the recorded org_ pair. Example: a row
     * loaded with className A and profileid 3, then setM_className(B), runs a statement setting
     * className to B where className is A and profileid is 3. Afterwards the recorded pair becomes
     * B and 3, so the next post matches the renamed row. Returns true whether or not any row
     * matched.
     */
    public boolean post() throws SQLException
    {
        if (readOnly)
            return false;
        PreparedStatement pstmt = null;
        if (dbConn==null)
            return false;

        if (updateSQLString == null)
           updateSQLString = buildUpdateSql();
        try {
            pstmt = dbConn.prepareStatement(updateSQLString);
            if (m_className == null)
               pstmt.setNull(1, Types.VARCHAR);
            else
               pstmt.setString(1, m_className);
            if (m_profileid == null)
               pstmt.setNull(2, Types.INTEGER);
            else
               pstmt.setInt(2, m_profileid);
            if (m_weight == null)
               pstmt.setNull(3, Types.INTEGER);
            else
               pstmt.setInt(3, m_weight);
            if (m_enabled == null)
               pstmt.setNull(4, Types.CHAR);
            else
               pstmt.setString(4, m_enabled);
            if (m_lastUpdated == null)
               pstmt.setNull(5, Types.TIMESTAMP);
            else
               pstmt.setTimestamp(5, m_lastUpdated);
            if (m_origin == null)
               pstmt.setNull(6, Types.INTEGER);
            else
               pstmt.setInt(6, m_origin);
            // WHERE clause uses the key values the row was loaded with
            if (org_m_className == null)
               pstmt.setNull(7, Types.VARCHAR);
            else
               pstmt.setString(7, org_m_className);
            if (org_m_profileid == null)
               pstmt.setNull(8, Types.INTEGER);
            else
               pstmt.setInt(8, org_m_profileid);
            pstmt.executeUpdate();
            pstmt.close();
        } catch (SQLException se) {
            throw se;
        } finally {
            try {
                if (pstmt != null)
                    pstmt.close();
            } catch (SQLException e) {}
        }
        
        // Reached only when the update did not throw, so after a failure the old pair stays
        // recorded and a retry still targets the stored row.
        org_m_className = m_className;
        org_m_profileid = m_profileid;
        valid = true;
        dirty = false;
        return true;
    }
    
    public void setClean()
    {
        dirty = false;
    }
    
    /**
     * Changing a key field does not rename the stored row until post, but delete uses the new
     * value at once.
     */
    public void setM_className( String x)
    {
        m_className = x;
        dirty = true;
    }
    
    public void setM_enabled( String x)
    {
        m_enabled = x;
        dirty = true;
    }
    
    public void setM_lastUpdated( Timestamp x)
    {
        m_lastUpdated = x;
        dirty = true;
    }
    
    public void setM_origin( Integer x)
    {
        m_origin = x;
        dirty = true;
    }
    
    public void setM_profileid( Integer x)
    {
        m_profileid = x;
        dirty = true;
    }
    
    public void setM_weight( Integer x)
    {
        m_weight = x;
        dirty = true;
    }
    
    public boolean isDirty()
    {
        return dirty;
    }
    
    public boolean isValid()
    {
        return valid;
    }
}
