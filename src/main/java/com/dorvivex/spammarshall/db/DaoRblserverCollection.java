package com.dorvivex.spammarshall.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

/** <b>DaoRblserverCollection class</b>
 *     Below is a template which fetches many records into an instance of <code>DaoRblserverCollection</code>.
 *     FetchAll reads a database and places all <code>ExRblserver</code> into that collection.
 *
 <pre>
DaoRblserverCollection myCollection = new DaoRblserverCollection(DbConnection);
int collectionSize = myCollection.fetchAll();  // Fetches ALL.

if (collectionSize > 0) {
   myCollection.first();
   do {
      ExRblserver curData = myCollection.getData();
      // User specific processing here.
   } while (myCollection.next());
}
</pre>
 * <br>. <br>
 *  This class implements a class which works with <code>ExRblserver</code> instances.
 */
public class DaoRblserverCollection {

	/** This class keeps the context as a Connection with passed into the constructor. */
	protected Connection dbConn;
	/** The current index within the cursor for this collection. */
	protected int curIndex;
	/** This class keeps the actual cursor in memory as opposed to keeping it open. */
	protected final boolean isCursorStatic = true;
	/** This holds a collection of <code>ExRblserver</code> items. */
	protected Vector<ExRblserver> memoryCursor;

	/**
	 * The connection is handed to every row object built by fetchAll and insert. This class never
	 * closes it.
	 */
	public DaoRblserverCollection(Connection dbConn) {
		this.dbConn = dbConn;
	}

	/** This method fetches a complete set if the result set fits in memory. */
	public int fetchAll(String whereClause) throws java.sql.SQLException
	{
		Statement stmt = null;
		ResultSet rs = null;
		String sqlstr = "select shortName, profileid, fullName, description, domain, ipReversed, resultIfBlackListed, siteURL, lookupUrl, msgIfFound, score, firstIPOnly, enabled, lastUpdated, origin from rblserver";
		// whereClause is appended verbatim after "where". It must not be null; a blank or
		// whitespace-only value selects every row.
		if (whereClause.trim().length() > 0) sqlstr = sqlstr + " where " + whereClause;
		try {
			stmt = dbConn.createStatement();
			rs = stmt.executeQuery(sqlstr);
			// Replaces any earlier contents. Capacity starts at 100 and grows in steps of 100, so
			// 250 rows leave a capacity of 300.
			memoryCursor = new Vector<ExRblserver>(100, 100);
			while (rs.next()) {
				ExRblserver tableData = new ExRblserver(dbConn);
				tableData.fillFromResultSet(rs);
				memoryCursor.addElement(tableData);
			}
		} catch (SQLException se) {
			throw se;
		} finally {
			try {
				if (stmt != null) { stmt.close();}
				if (rs != null) { rs.close();}
			} catch (SQLException se2) {
			}
		}
		// Reset to 0 even for an empty result, where getData() returns null.
		curIndex = 0;
		return memoryCursor.size();
	}
	/** This method fetches a complete set if the result set fits in memory. */
	public int fetchAll() throws java.sql.SQLException
	{
		return fetchAll("");
	}
	/** This method sets the index to the first record in the memoryCursor if records exist. */
	public boolean first() {

		if (memoryCursor == null) return false;
		curIndex = 0;
		return true;
	}
	/** This method returns the number of cursor items in the Collection. */
	public int getCount() {

		// -1 means nothing has been fetched or inserted yet, which is distinct from 0 rows.
		if (memoryCursor == null) return -1;
		return memoryCursor.size();
	}
	/** This method returns the <code>ExRblserver</code> for the current record pointed. */
	public ExRblserver getData() {

		if (memoryCursor == null || memoryCursor.size() == 0) return null;
		return memoryCursor.elementAt(curIndex);
	}
	/** This method inserts a record into the database table and adds it to the collection; returns true if success. */
    public boolean insert(String new_shortName, Integer new_profileid, String new_fullName, String new_description, String new_domain, String new_ipReversed, String new_resultIfBlackListed, String new_siteURL, String new_lookupUrl, String new_msgIfFound, Integer new_score, String new_firstIPOnly, String new_enabled, Timestamp new_lastUpdated, Integer new_origin) throws java.sql.SQLException {
		// The item is added only after the database insert returns true. It goes at the end and
		// curIndex does not move.
		ExRblserver dbTable = new ExRblserver(dbConn);
		if (! dbTable.insert(new_shortName, new_profileid, new_fullName, new_description, new_domain, new_ipReversed, new_resultIfBlackListed, new_siteURL, new_lookupUrl, new_msgIfFound, new_score, new_firstIPOnly, new_enabled, new_lastUpdated, new_origin)) return false;
		if (memoryCursor == null) memoryCursor = new Vector<ExRblserver>(100, 100);
		memoryCursor.addElement(dbTable);
		return true;
	}
	/** This method sets the index to the last record in the memoryCursor. */
	public boolean last() {

		if (memoryCursor == null) return false;
		curIndex = memoryCursor.size() - 1;
		return true;
	}
	/** This method sees if there are records after the current record and returns true if success. */
	public boolean next() {

		if (memoryCursor == null) return false;
		// Stops at the last element. With 3 items, next() from index 2 returns false and leaves
		// curIndex at 2.
		if (curIndex < memoryCursor.size() - 1) {
			curIndex++;
			return true;
		}
		return false;
	}
	/** This method sees if there are records before the current record and returns true if success. */
	public boolean prev() {

		if (memoryCursor == null) return false;
		if (curIndex > 0) {
			curIndex--;
			return true;
		}
		return false;
	}
}
