/*
 * Loads rows of the headerfilter table into an in-memory list of ExHeaderfilter objects and lets
 * callers walk that list with an index. fetchAll runs one query, replaces the list and puts the
 * index back at the first element. first, last, next and prev only move curIndex, and getData
 * returns the element it points at. insert writes a row through a new ExHeaderfilter and appends
 * it to the same list, creating the list if no fetch has run. Until then memoryCursor is null and
 * every navigation method returns false.
 */
package com.dorvivex.spammarshall.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

public class DaoHeaderfilterCollection {
    /**
     * Position that getData reads; fetchAll and first set it to 0.
     */
    protected int         curIndex;
    protected Connection  dbConn;
    protected final boolean isCursorStatic = true;
    /**
     * ExHeaderfilter objects in query order, then any inserted ones; each fetchAll builds a new
     * list.
     */
    protected Vector      memoryCursor;

    public DaoHeaderfilterCollection(Connection dbConn) {
        this.dbConn = dbConn;
    }

    /**
     * Appends whereClause after "where" only when it has non-blank text, so "" or "  " reads the
     * whole table; whereClause must not be null because trim is called on it. Returns the number
     * of rows loaded.
     */
    public int fetchAll(String whereClause) throws SQLException {
        Statement   stmt      = null;
        ResultSet   rs        = null;
        String      sqlstr;
        ExHeaderfilter  tableData;

        sqlstr = "select value, profileid, weight, matchCase, headerPart, operator, lastUpdated, origin from headerfilter";
        if (whereClause.trim().length() > 0)
            sqlstr = sqlstr+" where "+whereClause;
        
        try {
            stmt = dbConn.createStatement();
            rs   = stmt.executeQuery(sqlstr);
            // The list is replaced only after executeQuery succeeds, so a failing query leaves the
            // previous list and index as they were.
            memoryCursor = new Vector(100,100);
            
            while (rs.next()) {
                tableData = new ExHeaderfilter(dbConn);
                tableData.fillFromResultSet(rs);
                memoryCursor.addElement(tableData);
            }
        }
        catch (SQLException se) {
            throw se;
        }
        finally {
            try {
                if (stmt != null) stmt.close();
                if (rs != null) rs.close();
            } catch (SQLException se) {
                // ignored
            }
        }

        // Reset even for an empty result; getData then returns null through its size check.
        curIndex = 0;
        return memoryCursor.size();
    }

    public int fetchAll() throws SQLException {
        return(fetchAll(""));
    }

    public boolean first() {
        if (memoryCursor == null) return(false);
        curIndex = 0;
        return(true);
    }

    public int getCount() {
        // -1 means neither fetchAll nor insert has run yet, which is distinct from a fetch that
        // returned 0 rows.
        if (memoryCursor == null) return(-1);
        return(memoryCursor.size());
    }

    public ExHeaderfilter getData() {
        // Null covers both "never fetched" and "fetched 0 rows".
        if (memoryCursor == null || memoryCursor.size() == 0) return(null);
        return((ExHeaderfilter)memoryCursor.elementAt(curIndex));
    }

    public boolean insert(String m_value, Integer m_profileid, Integer m_weight, String m_matchCase, Integer m_headerPart, Integer m_operator, Timestamp m_lastUpdated, Integer m_origin) throws SQLException {
        ExHeaderfilter dbTable = new ExHeaderfilter(dbConn);
        // The list changes only when ExHeaderfilter.insert reports success; on false, memoryCursor
        // stays as it was, even if null.
        if (dbTable.insert(m_value, m_profileid, m_weight, m_matchCase, m_headerPart, m_operator, m_lastUpdated, m_origin)) {
            // The new row is appended at the end and curIndex does not move.
            if (memoryCursor == null) memoryCursor = new Vector(100,100);
            memoryCursor.addElement(dbTable);
            return(true);
        }
        return(false);
    }


    public boolean last() {
        if (memoryCursor == null) return(false);
        curIndex = (memoryCursor.size())-1;
        return(true);
    }

    public boolean next() {
        if (memoryCursor == null) return(false);
        // With 3 rows, next from index 1 moves to 2 and returns true; from 2 it returns false and
        // the index stays at 2.
        if (curIndex < (memoryCursor.size()-1)) {
            curIndex++;
            return(true);
        }
        else {
            return(false);
        }
    }

    public boolean prev() {
        if (memoryCursor == null) return(false);
        // Stops at 0: prev there returns false without moving.
        if (curIndex > 0) {
            curIndex--;
            return(true);
        }
        else {
            return(false);
        }
    }
}
