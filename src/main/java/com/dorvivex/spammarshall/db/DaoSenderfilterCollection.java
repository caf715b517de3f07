/*
 * Loads every senderfilter row, or those matching a caller's condition, into an in-memory list and
 * walks it with a movable index. fetchAll fills the list and resets the index, first, last, next
 * and prev move it, and getData returns the element under it. insert writes a new row and appends
 * it to the list without moving the index.
 */
package com.dorvivex.spammarshall.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

/**  Used memorycursor to imply a Navigatable resultset
 */
public class DaoSenderfilterCollection {
	
	protected Vector memoryCursor;
	protected int curIndex;
	protected Connection dbConn;
	protected final boolean isCursorStatic = true;; // false = dynamic 
	
public DaoSenderfilterCollection(Connection conn) {
	dbConn = conn;
}

/**
 * Appends the caller's text after WHERE unless it is blank, so whereClause must not be null. Each
 * row becomes an ExSenderfilter bound to the same connection and filled by fillFromResultSet. The
 * list is replaced on every call and its size is returned.
 */
public int fetchAll(String whereClause) throws SQLException {
	Statement stmt = null;
	ResultSet  rs = null;

	String sqlstr = "select value, profileid, weight, matchCase, operator, lastUpdated, origin from senderfilter";

	if (whereClause.trim().length() > 0)
		sqlstr += (" where " + whereClause);
	try {
		stmt = dbConn.createStatement();
		rs = stmt.executeQuery(sqlstr);
		memoryCursor = new Vector(100, 100);
		while (rs.next()) {
			ExSenderfilter tableData = new ExSenderfilter(dbConn);
			tableData.fillFromResultSet(rs);
			memoryCursor.addElement(tableData);
		}
	}
	catch(SQLException se) {
		throw se;
	}
	finally {
		try {
			if (stmt != null)
				stmt.close();
			if (rs != null)
				rs.close();
		} catch(SQLException e) {}
	}

	curIndex = 0;
	return memoryCursor.size();
}

public int fetchAll() throws SQLException {
	return fetchAll("");
}     

public boolean first() {
	if (memoryCursor == null)
		return false;

	curIndex = 0;
	return true;
}

/**
 * Returns -1 before any fetch or insert, which tells "not loaded" apart from zero rows.
 */
public int getCount() {
	if (memoryCursor == null)
		return -1;
	else
		return memoryCursor.size();
}

public ExSenderfilter getData() {
	if (memoryCursor == null || memoryCursor.size() == 0)
		return null;
	
	return (ExSenderfilter) memoryCursor.elementAt(curIndex);
}

public boolean insert(String mm_value, Integer mm_profileid, Integer mm_weight, String mm_matchCase, Integer mm_operator, Timestamp mm_lastUpdated, Integer mm_origin) throws SQLException {
	ExSenderfilter dbTable = new ExSenderfilter(dbConn);

	if (dbTable.insert(mm_value, mm_profileid, mm_weight, mm_matchCase, mm_operator, mm_lastUpdated, mm_origin)) {
		if (memoryCursor == null)
			memoryCursor = new Vector(100, 100);
		memoryCursor.addElement(dbTable);
		return true;
	}

	return false;
}

/**
 * On an empty list this sets the index to -1, and getData still returns null there because it
 * checks the size first.
 */
public boolean last() {
	if (memoryCursor == null)
		return false;

	curIndex = memoryCursor.size() - 1;
	return true;
}

/**
 * At the last element this returns false and leaves the index where it is.
 */
public boolean next() {
	if (memoryCursor == null)
		return false;

	if (curIndex < memoryCursor.size() - 1)	{
		curIndex++;
		return true;
	}

	return false;
}

public boolean prev() {
	if (memoryCursor == null)
		return false;

	if (curIndex > 0) {
		curIndex--;
		return true;
	}

	return false;
}

}
