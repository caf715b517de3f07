package com.dorvivex.spammarshall.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

/** Data collection of customfilter rows.
 */
public class DaoCustomfilterCollection 
{
    protected Vector memoryCursor;
    protected int curIndex;
    protected Connection dbConn;
    protected final boolean isCursorStatic = true;
    
    public DaoCustomfilterCollection( Connection dbConn)
    {
        this.dbConn = dbConn;
    }
    
    // populates collection using given where clause. Returns
    // number of entries read from database.
    public int fetchAll( String whereClause) throws SQLException
    {
        Statement stmt = null;
        ResultSet rs = null;
        String sqlstr = "select className, profileid, weight, enabled, lastUpdated, origin from customfilter";
        // whereClause is appended verbatim as SQL after " where ", so it must be a bare condition.
        // A blank string selects all rows, and null throws NullPointerException from trim().
        if (whereClause.trim().length()>0)
            sqlstr += " where "+whereClause;
        try {
            stmt = dbConn.createStatement();
            rs = stmt.executeQuery(sqlstr);
            // Each call replaces the previous contents; curIndex is reset to 0 only after all rows
            // are read.
            memoryCursor = new Vector( 100, 100);
            while( rs.next())
            {
         	   // Each row gets its own object on the same connection, so it can post or delete
         	   // itself.
         	   ExCustomfilter tableData = new ExCustomfilter( dbConn);
               tableData.fillFromResultSet( rs);
               memoryCursor.addElement( tableData);
            }
        } catch (SQLException se) {
            throw se;
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
                if (rs != null)
                    rs.close();
            } catch (SQLException e) {}
        }
        curIndex = 0;
        return memoryCursor.size();
    }
    
    public int fetchAll() throws SQLException
    {
        return fetchAll( "");
    }
    
    // moves to the first entry in the collection. Returns
    // success status.
    public boolean first()
    {
        if (memoryCursor==null)
            return false;
        curIndex = 0;
        return true;
    } 
    
    // returns number of entries in the collection
    public int getCount()
    {
        // -1 means neither fetchAll nor insert has run yet; 0 means fetchAll ran and found no rows.
        if (memoryCursor==null)
            return -1;
        return memoryCursor.size();
    }
    
    // returns pointer to ExCustomfilter object currently
    // pointed by cursor.
    public ExCustomfilter getData()
    {
        if (memoryCursor==null || memoryCursor.size()==0)
            return null;
        return (ExCustomfilter)memoryCursor.elementAt( curIndex);
    }
    
    public boolean insert(  String m_className, Integer m_profileid, Integer m_weight, String m_enabled, Timestamp m_lastUpdated, Integer m_origin) throws SQLException
    {
        boolean retVal= false;
        ExCustomfilter dbTable = new ExCustomfilter( dbConn);
        retVal = dbTable.insert(  m_className, m_profileid, m_weight, m_enabled, m_lastUpdated, m_origin);
        if (retVal && memoryCursor==null)
            memoryCursor = new Vector( 100, 100);
        if (retVal)
            memoryCursor.addElement( dbTable);
        return retVal;
    }
    
    // moves to the last entry in the collection. Returns
    // success status.
    public boolean last()
    {
        if (memoryCursor==null)
            return false;
        // On an empty collection curIndex becomes -1.
        curIndex = memoryCursor.size()-1;
        return true;
    } 
    
    // moves to the next entry in the collection. Returns
    // success status.
    public boolean next()
    {
        if (memoryCursor==null)
            return false;
        // At the last entry the cursor stays put and false is returned.
        if (curIndex<memoryCursor.size()-1)
        {
            curIndex++;
            return true;
        }
        return false; 
    } 
    
    // moves to the previous entry in the collection. Returns
    // success status.
    public boolean prev()
    {
        if (memoryCursor==null)
            return false;
        if (curIndex>0)
        {
            curIndex--;
            return true;
        }
        return false; 
    } 
}
