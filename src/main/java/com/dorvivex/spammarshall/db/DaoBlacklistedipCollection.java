/*
 * Loads rows of the blacklistedip table into an in-memory list of ExBlacklistedip objects and
 * steps through them with a movable index. fetchAll replaces the list with a fresh query result
 * and resets the index to zero. first, last, next and prev move curIndex, and getData returns the
 * element at curIndex. insert writes one row through a new ExBlacklistedip and appends it to the
 * same list, creating the list if no fetch has run yet.
 */
package com.dorvivex.spammarshall.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

public class DaoBlacklistedipCollection {

	/**
	 * Stays null until fetchAll or insert runs. The navigation methods then return false and
	 * getCount returns -1, so "never loaded" can be told apart from an empty result of 0.
	 */
	protected Vector memoryCursor;
        protected Connection dbConn;
        
        protected final boolean isCursorStatic=true;
	protected int curIndex;

        public DaoBlacklistedipCollection(Connection xdbConn) {
            dbConn = xdbConn;
        }

        /**
         * The clause is appended after " where " exactly as given, so it must be valid SQL for
         * this table. It must not be null, since trim is called on it. A blank string selects
         * every row.
         */
        public int fetchAll(String whereClause) throws SQLException {

            Statement stmt=null;
            ResultSet rs=null;
            String sqlstr="select ipaddress, profileid, lastUpdated, origin from blacklistedip";
            
            if (whereClause.trim().length() > 0)
                sqlstr = sqlstr + " where " + whereClause;
            

            try
            {
            stmt=dbConn.createStatement();
            rs=stmt.executeQuery(sqlstr);
            
            memoryCursor = new Vector(100,100);
            
            while (rs.next())
            {
                ExBlacklistedip tableData = new ExBlacklistedip(dbConn);
                tableData.fillFromResultSet(rs);
                memoryCursor.addElement(tableData);
            }
            
            }
            catch(SQLException se){
                throw se;
            }
            finally {
                try{
                    if(stmt!=null) stmt.close();
                    if(rs!=null) rs.close();
                }catch(SQLException se2){
                }// nothing we can do
            }
            
            // Points the cursor at the first loaded row, so getData right after a fetch returns
            // row 0.
            curIndex=0;
            
            return memoryCursor.size();
        }

    public int fetchAll() throws SQLException {
            return this.fetchAll("");
    }

        public boolean first() {
            if (memoryCursor == null)
                return false;

            curIndex=0;

            return true;
        }

        public int getCount() {
            if (memoryCursor == null)
                return -1;
            else
                return memoryCursor.size();
        }

        public ExBlacklistedip getData() {
            // The size check matters because last() on an empty list leaves curIndex at -1, which
            // elementAt would reject.
            if (memoryCursor == null || memoryCursor.size() == 0)
                return null;
            else
            {
                return (ExBlacklistedip)memoryCursor.elementAt(curIndex);
            }
        }

    public boolean insert(String m_ipaddress, Integer m_profileid, Timestamp m_lastUpdated, Integer m_origin) throws SQLException
    {
        ExBlacklistedip dbTable = new ExBlacklistedip(dbConn);
        if (dbTable.insert(m_ipaddress, m_profileid, m_lastUpdated, m_origin))
        {
            if (memoryCursor == null)
                memoryCursor = new Vector(100,100);
            // The new row goes to the end of the list and curIndex does not move.
            memoryCursor.addElement(dbTable);
            return true;
        }
        else
            return false;
    }

        public boolean last() {
            if (memoryCursor == null)
                return false;

            // On an empty list this sets curIndex to -1; next and prev then both return false.
            curIndex=memoryCursor.size()-1;

            return true;
        }

        public boolean next() {
            if (memoryCursor == null)
                return false;

            // Stops at the last element: with 3 rows, curIndex 2 is not below 2, so next returns
            // false and the index stays at 2.
            if (curIndex<(memoryCursor.size()-1))
            {
                curIndex++;
                return true;
            }
            else
                return false;
        }

        public boolean prev() {
            if (memoryCursor == null)
                return false;

            if (curIndex>0)
            {
                curIndex--;
                return true;
            }
            else
                return false;
        }

}
