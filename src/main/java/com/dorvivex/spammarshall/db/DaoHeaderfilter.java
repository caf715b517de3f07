/*
 * Keeps one headerfilter row as fields and syncs it with the table over the connection passed to
 * the constructor, keyed by the value and profileid columns. Loading through fetchByPk or
 * fillFromResultSet also stores that key in org_m_value and org_m_profileid, which post uses to
 * find the stored row after setters have changed fields and set dirty. insert creates a row from
 * the fields, and delete removes the row whose key equals the current fields. Each statement text
 * is built once and kept in a field. Without a connection the object is read-only, and delete,
 * fetchByPk, insert and post return false without touching the database.
 */
package com.dorvivex.spammarshall.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/** Container for a row of the headerfilter table.
  */
public class DaoHeaderfilter 
{
	protected String m_value;
    protected Timestamp m_lastUpdated;
    protected Connection dbConnection;
    protected boolean dirty;
    protected String insertSQLString;
    protected String m_matchCase;
    protected Integer m_origin;
    /**
     * Filled by buildSelectSql on the first fetchByPk; later calls reuse the same text.
     */
    protected String selectSQLString = null; 
    protected Connection dbConn;
    protected Integer m_headerPart;
    /**
     * True after a successful load, insert or post; false after delete, after a fetch with no
     * matching row, or after a fetch that threw.
     */
    protected boolean valid;
    protected Integer m_operator;
    /**
     * Set only by the no-argument constructor; it makes every database method return false before
     * checking dbConn.
     */
    protected boolean readOnly;
    protected String updateSQLString; 
    /**
     * Key value as last loaded, inserted or posted; together with org_m_profileid it forms the
     * WHERE key of post, so editing m_value does not lose track of the stored row.
     */
    protected String org_m_value;
    protected String deleteSQLString;
    protected Integer org_m_profileid;
    protected Integer m_profileid;
    protected Integer m_weight;

    /**
     * Detached object that can hold data from fillFromResultSet or the setters but never runs SQL.
     */
    public DaoHeaderfilter ()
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
     * Object allowed to run SQL on dbConn; a null dbConn makes each database method return false
     * instead of throwing.
     */
    public DaoHeaderfilter ( Connection dbConn)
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
     * The WHERE key is the current m_value and m_profileid, not the recorded org_ pair, so a key
     * edited since loading decides which row is removed. Returns true once the statement runs,
     * even when no row matched, and sets valid false only when no exception occurred.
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
            if (m_value == null)
               pstmt.setNull(1, Types.VARCHAR);
            else
               pstmt.setString(1, m_value);
            if (m_profileid == null)
               pstmt.setNull(2, Types.INTEGER);
            else
               pstmt.setInt(2, m_profileid);
            pstmt.executeUpdate();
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
     * The arguments shadow the fields and serve only as the key to look up; fields are overwritten
     * only when a row is found. If none is found the old field values stay, valid turns false and
     * false is returned; dirty is cleared in every outcome, including an exception.
     */
    public boolean fetchByPk( String m_value, Integer m_profileid) throws SQLException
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
            if (m_value == null)
               pstmt.setNull(1, Types.VARCHAR);
            else
               pstmt.setString(1, m_value);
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
            // Clearing both flags before rethrowing means a failed fetch never leaves the object
            // marked as holding a loaded row.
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
     * Reads all eight columns by name from the row rs currently points at, so next() must already
     * have returned true. Integer columns go through getInt, which gives 0 for SQL NULL, so a null
     * headerPart, operator, weight, profileid or origin column becomes 0; string and timestamp
     * columns keep null. The key is recorded for post, and valid and dirty are left for the caller
     * to set.
     */
    public void fillFromResultSet( ResultSet rs) throws SQLException
    {
        m_value = rs.getString("value");
        org_m_value = m_value;
        m_profileid = new Integer( rs.getInt("profileid"));
        org_m_profileid = m_profileid;
        m_weight = new Integer( rs.getInt("weight"));
        m_matchCase = rs.getString("matchCase");
        m_headerPart = new Integer( rs.getInt("headerPart"));
        m_operator = new Integer( rs.getInt("operator"));
        m_lastUpdated = rs.getTimestamp("lastUpdated");
        m_origin = new Integer( rs.getInt("origin"));
    }
    
    private String buildDeleteSql()
    {
        StringBuffer buffer = new StringBuffer(512);
        buffer.append("DELETE from headerfilter ");
        // value then profileid matches parameter indexes 1 and 2 in delete and fetchByPk.
        buffer.append(" where  value = ? and profileid = ?  ");
        return buffer.toString();
    }
    
    private String buildInsertSql()
    {
        StringBuffer buffer = new StringBuffer(512);
        buffer.append("INSERT INTO headerfilter ");
        // This column list sets parameter indexes 1 to 8 as bound in insert, so reordering it
        // means reordering the binds.
        buffer.append(" (value, profileid, weight, matchCase, headerPart, operator, lastUpdated, origin) ");
        buffer.append(" values(?, ?, ?, ?, ?, ?, ?, ?) ");
        return buffer.toString();
    }
    
    public Integer getM_headerPart()
    {
        return m_headerPart;
    }
    
    public Timestamp getM_lastUpdated()
    {
        return m_lastUpdated;
    }
    
    public String getM_matchCase()
    {
        return m_matchCase;
    }
    
    public Integer getM_operator()
    {
        return m_operator;
    }
    
    public Integer getM_origin()
    {
        return m_origin;
    }
    
    public Integer getM_profileid()
    {
        return m_profileid;
    }
    
    public String getM_value()
    {
        return m_value;
    }
    
    public Integer getM_weight()
    {
        return m_weight;
    }
    
    private String buildSelectSql()
    {
        StringBuffer buffer = new StringBuffer(512);
        buffer.append("Select value, profileid, weight, matchCase, headerPart, operator, lastUpdated, origin");
        buffer.append(" from headerfilter");
        buffer.append(" where  value = ? and profileid = ? ");
        return buffer.toString();
    }
    
    private String buildUpdateSql()
    {
        StringBuffer buffer = new StringBuffer(512);
        buffer.append("UPDATE headerfilter ");
        // Indexes 1 to 8 carry the new column values and 9 and 10 the recorded key; post binds
        // them in that order.
        buffer.append(" set value = ?, profileid = ?, weight = ?, matchCase = ?, headerPart = ?, operator = ?, lastUpdated = ?, origin = ? ");
        buffer.append(" where  value = ? and profileid = ?  ");
        return buffer.toString();
    }
    
    /**
     * Assigns all eight values to the fields before calling insert(), so they stay set even when
     * the insert is refused or throws.
     */
    public boolean insert(  String m_value, Integer m_profileid, Integer m_weight, String m_matchCase, Integer m_headerPart, Integer m_operator, Timestamp m_lastUpdated, Integer m_origin) throws SQLException
    {
        this.m_value = m_value;
        this.m_profileid = m_profileid;
        this.m_weight = m_weight;
        this.m_matchCase = m_matchCase;
        this.m_headerPart = m_headerPart;
        this.m_operator = m_operator;
        this.m_lastUpdated = m_lastUpdated;
        this.m_origin = m_origin;
        
        return insert();
    }
    
    /**
     * Adds a row built from the current fields. Only after executeUpdate succeeds do valid become
     * true and dirty false and the key get recorded, so a post right after an insert updates the
     * new row.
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
            if (m_value == null)
               pstmt.setNull(1, Types.VARCHAR);
            else
               pstmt.setString(1, m_value);
            if (m_profileid == null)
               pstmt.setNull(2, Types.INTEGER);
            else
               pstmt.setInt(2, m_profileid);
            if (m_weight == null)
               pstmt.setNull(3, Types.INTEGER);
            else
               pstmt.setInt(3, m_weight);
            if (m_matchCase == null)
               pstmt.setNull(4, Types.CHAR);
            else
               pstmt.setString(4, m_matchCase);
            if (m_headerPart == null)
               pstmt.setNull(5, Types.INTEGER);
            else
               pstmt.setInt(5, m_headerPart);
            if (m_operator == null)
               pstmt.setNull(6, Types.INTEGER);
            else
               pstmt.setInt(6, m_operator);
            if (m_lastUpdated == null)
               pstmt.setNull(7, Types.TIMESTAMP);
            else
               pstmt.setTimestamp(7, m_lastUpdated);
            if (m_origin == null)
               pstmt.setNull(8, Types.INTEGER);
            else
               pstmt.setInt(8, m_origin);
            pstmt.executeUpdate();
            pstmt.close();
            valid = true;
            dirty = false;
            org_m_value = m_value;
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
    
    public boolean isDirty()
    {
        return dirty;
    }
    
    public boolean isValid()
    {
        return valid;
    }
    
    /**
     * Rewrites every column of the row found by the recorded key. Example: a row loaded with value
     * X and profileid 7, then setM_profileid(9), runs an update setting profileid to 9 where value
     * is X and profileid is 7. The recorded key then becomes X and 9. The result is true whether
     * or not a row matched, since the update count is not checked.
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
            if (m_value == null)
               pstmt.setNull(1, Types.VARCHAR);
            else
               pstmt.setString(1, m_value);
            if (m_profileid == null)
               pstmt.setNull(2, Types.INTEGER);
            else
               pstmt.setInt(2, m_profileid);
            if (m_weight == null)
               pstmt.setNull(3, Types.INTEGER);
            else
               pstmt.setInt(3, m_weight);
            if (m_matchCase == null)
               pstmt.setNull(4, Types.CHAR);
            else
               pstmt.setString(4, m_matchCase);
            if (m_headerPart == null)
               pstmt.setNull(5, Types.INTEGER);
            else
               pstmt.setInt(5, m_headerPart);
            if (m_operator == null)
               pstmt.setNull(6, Types.INTEGER);
            else
               pstmt.setInt(6, m_operator);
            if (m_lastUpdated == null)
               pstmt.setNull(7, Types.TIMESTAMP);
            else
               pstmt.setTimestamp(7, m_lastUpdated);
            if (m_origin == null)
               pstmt.setNull(8, Types.INTEGER);
            else
               pstmt.setInt(8, m_origin);
            // WHERE clause uses the key values the row was loaded with
            if (org_m_value == null)
               pstmt.setNull(9, Types.VARCHAR);
            else
               pstmt.setString(9, org_m_value);
            if (org_m_profileid == null)
               pstmt.setNull(10, Types.INTEGER);
            else
               pstmt.setInt(10, org_m_profileid);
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
        
        // These lines run only after a successful update, so when the update throws the previous
        // key stays recorded for a retry.
        org_m_value = m_value;
        org_m_profileid = m_profileid;
        valid = true;
        dirty = false;
        return true;
    }
    
    /**
     * Drops the dirty flag without writing anything, so pending edits stay only in memory.
     */
    public void setClean()
    {
        dirty = false;
    }
    
    public void setM_headerPart( Integer x)
    {
        m_headerPart = x;
        dirty = true;
    }
    
    public void setM_lastUpdated( Timestamp x)
    {
        m_lastUpdated = x;
        dirty = true;
    }
    
    public void setM_matchCase( String x)
    {
        m_matchCase = x;
        dirty = true;
    }
    
    public void setM_operator( Integer x)
    {
        m_operator = x;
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
    
    /**
     * A new key value takes effect in the table only on post, but delete binds it immediately.
     */
    public void setM_value( String x)
    {
        m_value = x;
        dirty = true;
    }
    
    public void setM_weight( Integer x)
    {
        m_weight = x;
        dirty = true;
    }
    
}
