/*
 * Holds one bodyfilter row in fields and moves it to and from the database with prepared
 * statements keyed on value and profileid. fetchByPk or fillFromResultSet loads the fields and
 * copies the key into org_m_value and org_m_profileid. Setters change fields and mark the object
 * dirty. post writes all columns back, finding the row by the original key, and then makes the
 * current key the new original. insert writes a new row, and delete removes the row matching the
 * current key. The database methods need the Connection constructor, because the no-argument one
 * leaves readOnly true and those methods then return false.
 */
package com.dorvivex.spammarshall.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class DaoBodyfilter {

      /**
       * Each SQL string is built on first use by its build method and then reused for the life of
       * this instance.
       */
      protected String insertSQLString = null;
      protected String updateSQLString = null;
      protected String deleteSQLString = null;
      protected String selectSQLString = null;
      protected String m_value;
      protected Integer m_profileid;
      protected Integer m_weight;
      protected String m_matchCase;
      protected String m_preprocessor;
      protected Integer m_operator;
      protected Timestamp m_lastUpdated;
      protected Integer m_origin;
      /**
       * Key as last read from or written to the database; post uses it in its where clause so a
       * changed key can still find its row.
       */
      protected String org_m_value;
      protected Integer org_m_profileid;


    protected Connection dbConnection = null;
    
    protected Connection dbConn = null;

    /**
     * Stays true for the no-argument constructor, which makes delete, fetchByPk, insert and post
     * return false without touching the database.
     */
    protected boolean readOnly = true;
    /**
     * Set by every setter; cleared by fetchByPk, insert, post and setClean.
     */
    protected boolean dirty= false;
    /**
     * True once the fields match a stored row, after a successful fetch, insert or post; false
     * after delete or a fetch that finds nothing.
     */
    protected boolean valid= false;

    public DaoBodyfilter() 	{
    	
    }

    public DaoBodyfilter(Connection xdbConn) {
    	
    	dbConn = xdbConn;
        readOnly = false;
        dirty= false;
        valid= false;
    }

    /**
     * Matches on the current m_value and m_profileid, not the org_ copies. Returns true once
     * executeUpdate runs, whether or not a row matched, because the update count is not read.
     */
    public boolean delete() throws SQLException
    {
        if (readOnly)
            return false;
        
            PreparedStatement pstmt=null;
            if (dbConn==null)
                return false;
            
            if (deleteSQLString==null)
                deleteSQLString= buildDeleteSql();
            
            try
            {
            
                pstmt=dbConn.prepareStatement(deleteSQLString);
                if (m_value== null) {
                    pstmt.setNull(1, Types.VARCHAR);
                } else {
                    pstmt.setString(1, m_value);
                }
                if (m_profileid== null) {
                    pstmt.setNull(2, Types.INTEGER);
                } else {
                    pstmt.setInt(2, m_profileid.intValue());
                }
                pstmt.executeUpdate();
                pstmt.close();
                // The fields stay as they were, but they no longer describe a stored row.
                valid=false;
            }
            catch(SQLException se){
                throw se;
            }
            finally {
                try{
                    if(pstmt!=null) pstmt.close();
                }catch(SQLException se2){
                }// nothing we can do
            }
            return true;
    }

    /**
     * The parameters shadow the fields, so the arguments are what get bound. The fields are
     * overwritten only when a row matches. With no match it returns false, and the old field
     * values stay while valid becomes false.
     */
    public boolean fetchByPk(String m_value, Integer m_profileid) throws SQLException
    {
        if (readOnly)
            return false;

            PreparedStatement pstmt=null;
            ResultSet rs = null;
            boolean retValue= false;
            if (dbConn==null)
                return false;
            
            if (selectSQLString==null)
                selectSQLString= buildSelectSql();
            
            try
            {
                pstmt=dbConn.prepareStatement(selectSQLString);
                if (m_value== null) {
                    pstmt.setNull(1, Types.VARCHAR);
                } else {
                    pstmt.setString(1, m_value);
                }
                if (m_profileid== null) {
                    pstmt.setNull(2, Types.INTEGER);
                } else {
                    pstmt.setInt(2, m_profileid.intValue());
                }
                
                rs=pstmt.executeQuery();
                
                if (rs.next())
                {
                    fillFromResultSet(rs);
                    retValue=true;
                }
            }
            catch(SQLException se){
                // Both flags are cleared before rethrowing, so a failed fetch never leaves the
                // object looking loaded or edited.
                valid=false;
                dirty=false;
                throw se;
            }
            finally {
                try{
                    if(rs!=null) rs.close();
                    if(pstmt!=null) pstmt.close();
                }catch(SQLException se2){
                }// nothing we can do
            }
            valid=retValue;
            dirty=false;
            return retValue;
    }

    /**
     * Reads columns by name, so the result set must contain all eight. getInt returns 0 for SQL
     * NULL, so a NULL weight becomes Integer 0 and these Integer fields are never null after this
     * call. Copies the key into the org_ fields and leaves dirty and valid unchanged.
     */
    public void fillFromResultSet(ResultSet rs) throws SQLException
    {
        m_value = rs.getString("value");
        org_m_value = m_value;
        m_profileid = new Integer(rs.getInt("profileid"));
        org_m_profileid = m_profileid;
        m_weight = new Integer(rs.getInt("weight"));
        m_matchCase = rs.getString("matchCase");
        m_preprocessor = rs.getString("preprocessor");
        m_operator = new Integer(rs.getInt("operator"));
        m_lastUpdated = rs.getTimestamp("lastUpdated");
        m_origin = new Integer(rs.getInt("origin"));
    }

    private String buildDeleteSql()
    {
        StringBuffer buffer=new StringBuffer(512);
            buffer.append("DELETE from bodyfilter ");
            // Placeholder order, value then profileid, must match the binding order in delete.
            buffer.append(" where  value = ? and profileid = ?  ");
            return buffer.toString();
    }
    private String buildInsertSql()
    {
        StringBuffer buffer=new StringBuffer(512);
                buffer.append("INSERT INTO bodyfilter ");
                // Column order here fixes parameter indexes 1 to 8 that insert binds.
                buffer.append(" (value, profileid, weight, matchCase, preprocessor, operator, lastUpdated, origin) ");
                buffer.append(" values(?, ?, ?, ?, ?, ?, ?, ?) ");
                return buffer.toString();
        }
    public java.sql.Timestamp getM_lastUpdated() {
        return m_lastUpdated;
    }
    public String getM_matchCase() {
        return m_matchCase;
    }
    public Integer getM_operator() {
        return m_operator;
    }
    public Integer getM_origin() {
        return m_origin;
    }
    public String getM_preprocessor() {
        return m_preprocessor;
    }
    public Integer getM_profileid() {
        return m_profileid;
    }
    public String getM_value() {
        return m_value;
    }
    public Integer getM_weight() {
        return m_weight;
    }
    private String buildSelectSql()
    {
        StringBuffer buffer=new StringBuffer(512);
            buffer.append("Select value, profileid, weight, matchCase, preprocessor, operator, lastUpdated, origin");
            buffer.append(" from bodyfilter");
            // Same key order as the delete statement; fetchByPk binds value at 1 and profileid at
            // 2.
            buffer.append(" where  value = ? and profileid = ? ");
            return buffer.toString();
    }

    private String buildUpdateSql()
    {
        StringBuffer buffer=new StringBuffer(512);
            buffer.append("UPDATE bodyfilter ");
            // Ten placeholders: 1 to 8 take the new values and 9 to 10 take the original key.
            buffer.append(" set value = ?, profileid = ?, weight = ?, matchCase = ?, preprocessor = ?, operator = ?, lastUpdated = ?, origin = ? ");
            buffer.append(" where  value = ? and profileid = ?  ");
            return buffer.toString();
    }

    /**
     * Copies the arguments into the fields before calling insert(), so the fields change even when
     * insert() then returns false for a read-only object.
     */
    public boolean insert(String m_value, Integer m_profileid, Integer m_weight, String m_matchCase, String m_preprocessor, Integer m_operator, Timestamp m_lastUpdated, Integer m_origin) throws SQLException
    {
        this.m_value = m_value;
        this.m_profileid = m_profileid;
        this.m_weight = m_weight;
        this.m_matchCase = m_matchCase;
        this.m_preprocessor = m_preprocessor;
        this.m_operator = m_operator;
        this.m_lastUpdated = m_lastUpdated;
        this.m_origin = m_origin;

        return insert();
    }

    /**
     * Writes the current fields whatever the dirty flag says. A null field is bound as SQL NULL
     * with a type matching its column: VARCHAR for value, CHAR for matchCase and preprocessor,
     * INTEGER or TIMESTAMP for the rest.
     */
    public boolean insert() throws SQLException {
        if (readOnly)
            return false;

            PreparedStatement pstmt=null;
            if (dbConn==null)
                return false;
            
            try
            {
                if (insertSQLString==null)
                    insertSQLString= buildInsertSql();
                
                pstmt=dbConn.prepareStatement(insertSQLString);
                if (m_value== null) {
                    pstmt.setNull(1, Types.VARCHAR);
                } else {
                    pstmt.setString(1, m_value);
                }
                if (m_profileid== null) {
                    pstmt.setNull(2, Types.INTEGER);
                } else {
                    pstmt.setInt(2, m_profileid.intValue());
                }
                if (m_weight== null) {
                    pstmt.setNull(3, Types.INTEGER);
                } else {
                    pstmt.setInt(3, m_weight.intValue());
                }
                if (m_matchCase== null) {
                    pstmt.setNull(4, Types.CHAR);
                } else {
                    pstmt.setString(4, m_matchCase);
                }
                if (m_preprocessor== null) {
                    pstmt.setNull(5, Types.CHAR);
                } else {
                    pstmt.setString(5, m_preprocessor);
                }
                if (m_operator== null) {
                    pstmt.setNull(6, Types.INTEGER);
                } else {
                    pstmt.setInt(6, m_operator.intValue());
                }
                if (m_lastUpdated== null) {
                    pstmt.setNull(7, Types.TIMESTAMP);
                } else {
                    pstmt.setTimestamp(7, m_lastUpdated);
                }
                if (m_origin== null) {
                    pstmt.setNull(8, Types.INTEGER);
                } else {
                    pstmt.setInt(8, m_origin.intValue());
                }
                pstmt.executeUpdate();
                pstmt.close();
                valid=true;
                dirty=false;
                // Recording the inserted key lets a later post or delete target this new row.
                org_m_value = m_value;
                org_m_profileid = m_profileid;
            }
            catch(SQLException se){
                throw se;
            }
            finally {
                try{
                    if(pstmt!=null) pstmt.close();
                }catch(SQLException se2){
                }// nothing we can do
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
     * Writes all eight columns even if nothing changed, and returns true after executeUpdate
     * without checking how many rows were updated.
     */
    public boolean post() throws SQLException {
        if (readOnly)
            return false;

            PreparedStatement pstmt=null;
            if (dbConn==null)
                return false;
            
            if (updateSQLString==null)
                updateSQLString= buildUpdateSql();
            
            try
            {
                pstmt=dbConn.prepareStatement(updateSQLString);
                if (m_value== null) {
                    pstmt.setNull(1, Types.VARCHAR);
                } else {
                    pstmt.setString(1, m_value);
                }
                if (m_profileid== null) {
                    pstmt.setNull(2, Types.INTEGER);
                } else {
                    pstmt.setInt(2, m_profileid.intValue());
                }
                if (m_weight== null) {
                    pstmt.setNull(3, Types.INTEGER);
                } else {
                    pstmt.setInt(3, m_weight.intValue());
                }
                if (m_matchCase== null) {
                    pstmt.setNull(4, Types.CHAR);
                } else {
                    pstmt.setString(4, m_matchCase);
                }
                if (m_preprocessor== null) {
                    pstmt.setNull(5, Types.CHAR);
                } else {
                    pstmt.setString(5, m_preprocessor);
                }
                if (m_operator== null) {
                    pstmt.setNull(6, Types.INTEGER);
                } else {
                    pstmt.setInt(6, m_operator.intValue());
                }
                if (m_lastUpdated== null) {
                    pstmt.setNull(7, Types.TIMESTAMP);
                } else {
                    pstmt.setTimestamp(7, m_lastUpdated);
                }
                if (m_origin== null) {
                    pstmt.setNull(8, Types.INTEGER);
                } else {
                    pstmt.setInt(8, m_origin.intValue());
                }
                // the row is located by its original key values
                if (org_m_value== null) {
                    pstmt.setNull(9, Types.VARCHAR);
                } else {
                    pstmt.setString(9, org_m_value);
                }
                if (org_m_profileid== null) {
                    pstmt.setNull(10, Types.INTEGER);
                } else {
                    pstmt.setInt(10, org_m_profileid.intValue());
                }
                pstmt.executeUpdate();
                pstmt.close();
            }
            catch(SQLException se){
                throw se;
            }
            finally {
                try{
                    if(pstmt!=null) pstmt.close();
                }catch(SQLException se2){
                }// nothing we can do
            }
            // Example: loaded with value "a", then setM_value("b") and post runs UPDATE with where
            // value = 'a'. Copying "b" here means a second post finds the row under its new key.
            org_m_value = m_value;
            org_m_profileid = m_profileid;
            valid=true;
            dirty=false;
            return true;
    }

    /**
     * Clears dirty without writing, so edits stay in the fields but isDirty reports false.
     */
    public void setClean() {
        dirty=false;
    }

    public void setM_lastUpdated(java.sql.Timestamp x) {
        m_lastUpdated= x;
        dirty=true;
    }
    public void setM_matchCase(String x) {
        m_matchCase= x;
        dirty=true;
    }
    public void setM_operator(Integer x) {
        m_operator= x;
        dirty=true;
    }
    public void setM_origin(Integer x) {
        m_origin= x;
        dirty=true;
    }
    public void setM_preprocessor(String x) {
        m_preprocessor= x;
        dirty=true;
    }
    /**
     * Only the current key changes; org_m_profileid keeps the stored value until post succeeds.
     */
    public void setM_profileid(Integer x) {
        m_profileid= x;
        dirty=true;
    }
    /**
     * As with profileid, org_m_value still holds the stored value, so post can locate the row
     * after this change.
     */
    public void setM_value(String x) {
        m_value= x;
        dirty=true;
    }
    public void setM_weight(Integer x) {
        m_weight= x;
        dirty=true;
    }
}
