/*
 * Reads rows of the profile table into a list of ExProfile objects held in memory and moves an
 * index over them. fetchAll issues a single query, swaps in a new list and sets the index to 0.
 * first, last, next and prev change only curIndex, and getData hands back the object at that
 * index. insert stores a new row through a fresh ExProfile and adds it to the end of the list,
 * creating the list when none exists yet. While memoryCursor is null, navigation returns false and
 * getData returns null.
 */
package com.dorvivex.spammarshall.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

public class DaoProfileCollection {
    /**
     * Index read by getData; fetchAll and first reset it to 0.
     */
    protected int         curIndex;
    protected Connection  dbConn;
    protected final boolean isCursorStatic = true;
    /**
     * ExProfile objects in query order followed by inserted ones; every fetchAll starts a new
     * list.
     */
    protected Vector      memoryCursor;

    public DaoProfileCollection(Connection dbConn) {
        this.dbConn = dbConn;
    }

    /**
     * whereClause is added after "where" only if it has non-blank text, so an empty or blank
     * string selects every profile; a null whereClause fails on trim. The return value is the
     * number of rows loaded.
     */
    public int fetchAll(String whereClause) throws SQLException {
        Statement   stmt      = null;
        ResultSet   rs        = null;
        String      sqlstr;
        ExProfile  tableData;

        sqlstr = "select profileid, createdOn, lastmodified, contentweight, domainweight, ipweight, scorethreshold, possiblethreshold, profileVersion from profile";
        if (whereClause.trim().length() > 0)
            sqlstr = sqlstr+" where "+whereClause;
        
        try {
            stmt = dbConn.createStatement();
            rs   = stmt.executeQuery(sqlstr);
            // Created only after executeQuery succeeds, so when the query fails the old list and
            // index remain.
            memoryCursor = new Vector(100,100);
            
            while (rs.next()) {
                tableData = new ExProfile(dbConn);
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

        // Set even when no rows came back; getData then returns null because the list is empty.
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
        // -1 tells "never fetched or inserted" apart from an empty result of 0.
        if (memoryCursor == null) return(-1);
        return(memoryCursor.size());
    }

    public ExProfile getData() {
        // Returns null both before any fetch and after a fetch that found no rows.
        if (memoryCursor == null || memoryCursor.size() == 0) return(null);
        return((ExProfile)memoryCursor.elementAt(curIndex));
    }

    public boolean insert(Integer m_profileid, Timestamp m_createdOn, Timestamp m_lastmodified, Integer m_contentweight, Integer m_domainweight, Integer m_ipweight, Integer m_scorethreshold, Integer m_possiblethreshold, Integer m_profileVersion) throws SQLException {
        ExProfile dbTable = new ExProfile(dbConn);
        // The list is changed only when ExProfile.insert returns true; a false result leaves
        // memoryCursor as it was, null included.
        if (dbTable.insert(m_profileid, m_createdOn, m_lastmodified, m_contentweight, m_domainweight, m_ipweight, m_scorethreshold, m_possiblethreshold, m_profileVersion)) {
            // The inserted row goes to the end of the list and the cursor position is unchanged.
            if (memoryCursor == null) memoryCursor = new Vector(100,100);
            memoryCursor.addElement(dbTable);
            return(true);
        }
        return(false);
    }


    public boolean last() {
        if (memoryCursor == null) return(false);
        // Points at the final element: 4 rows give index 3, 1 row gives 0.
        curIndex = (memoryCursor.size())-1;
        return(true);
    }

    public boolean next() {
        if (memoryCursor == null) return(false);
        // Advances only while a later element exists: with 2 rows, next from 0 goes to 1 and
        // returns true, and from 1 returns false and stays.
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
        // At index 0 prev returns false and the index does not change.
        if (curIndex > 0) {
            curIndex--;
            return(true);
        }
        else {
            return(false);
        }
    }
}
