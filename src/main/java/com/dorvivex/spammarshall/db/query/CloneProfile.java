/*
 * Creates a new profile as a copy of an existing one. perform reads the profile with originalId
 * through ExProfile, stores it again under newId with fresh creation and modification times, and
 * calls copyRemainingTables only if that insert succeeds. That method copies the matching rows of
 * seven template filter tables, which TemplateProfileCreator fills, into the live filter tables
 * under the new id. Errors are logged and turned into a false result.
 */
package com.dorvivex.spammarshall.db.query;

import com.dorvivex.spammarshall.db.ExProfile;
import com.synametrics.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class CloneProfile {

	/**
	 * Each statement is an insert-select that keeps the filter columns, swaps profileid for newId,
	 * stamps lastUpdated with Now() and sets origin to 1. For example, originalId 0 and newId 5
	 * copies every bodyfilterTmpl row with profileid 0 into bodyfilter as a row with profileid 5.
	 * A template table with no matching rows inserts nothing and is not an error. The result is
	 * always true; failures surface only as SQLException.
	 */
	public boolean copyRemainingTables(Connection dbConn, int originalId, int newId) throws SQLException {
		String sqlstr = "";
		sqlstr += "insert into bodyfilter(value, profileid, weight, matchCase, preprocessor, operator, lastUpdated, origin) ";
		sqlstr += "select value, " + newId + ", weight, matchCase, preprocessor, operator, Now(), 1 ";
		sqlstr += "from bodyfilterTmpl where profileid = " + originalId; 
		Statement stmt = dbConn.createStatement();
		PreparedStatement pstmt = null;
		try {
			stmt.executeUpdate(sqlstr);

			sqlstr = "";
			sqlstr += "insert into customfilter(className, profileid, weight, enabled, lastUpdated, origin) ";
			sqlstr += "select className, " + newId + ", weight, enabled, Now(), 1 ";
			sqlstr += "from customfilterTmpl where profileid = " + originalId; 
			stmt.executeUpdate(sqlstr);

			sqlstr = "";
			sqlstr += "insert into headerfilter(value, profileid, weight, matchCase, headerpart, operator, lastUpdated, origin) ";
			sqlstr += "select value, " + newId + ", weight, matchCase, headerpart, operator, Now(), 1 ";
			sqlstr += "from headerfilterTmpl where profileid = " + originalId; 
			stmt.executeUpdate(sqlstr);

			sqlstr = "";
			sqlstr += "insert into rblserver(shortName, profileid, fullName, description, domain, ipReversed, resultIfBlackListed, siteURL, lookupUrl, msgIfFound, score, firstIPOnly, enabled, lastUpdated, origin) ";
			sqlstr += "select shortName, " + newId + ", fullName, description, domain, ipReversed, resultIfBlackListed, siteURL, lookupUrl, msgIfFound, score, firstIPOnly, enabled, Now(), 1 ";
			sqlstr += "from rblserverTmpl where profileid = " + originalId; 
			stmt.executeUpdate(sqlstr);

			sqlstr = "";
			sqlstr += "insert into senderfilter(value, profileid, weight, matchCase, operator, lastUpdated, origin) ";
			sqlstr += "select value, " + newId + ", weight, matchCase, operator, Now(), 1 ";
			sqlstr += "from senderfilterTmpl where profileid = " + originalId; 
			stmt.executeUpdate(sqlstr);
		
			sqlstr = "";
			sqlstr += "insert into subjectfilter(value, profileid, weight, matchCase, operator, lastUpdated, origin) ";
			sqlstr += "select value, " + newId + ", weight, matchCase, operator, Now(), 1 ";
			sqlstr += "from subjectfilterTmpl where profileid = " + originalId; 
			stmt.executeUpdate(sqlstr);

			pstmt = dbConn.prepareStatement("insert into attachmentfilter(value, profileid, weight, matchCase, operator, lastUpdated, origin) "
					+ "select value, ?, weight, matchCase, operator, Now(), 1 from attachmentfilterTmpl where profileid = ?");
			pstmt.setInt(1, newId);
			pstmt.setInt(2, originalId);
			pstmt.executeUpdate();
			pstmt.close();
		}
		finally {
			// Both statements are released also when an update fails.
			try {
				stmt.close();
				if (pstmt != null)
					pstmt.close();
			} catch (SQLException e) {}
		}

		return true;
	}

	
	
	
	
	/**
	 * Returns false without copying any filter rows when the original profile is not found or its
	 * insert fails. An SQLException from the fetch, the insert or the copy is logged and also
	 * yields false.
	 */
	public boolean perform(Connection dbConn, int originalId, int newId) {
		ExProfile profile = new ExProfile(dbConn);
		try {
			if (profile.fetchByPk(new Integer(originalId))) {
				// Reusing the fetched object keeps every other profile column of the original;
				// only the key and the two timestamps change.
				profile.setM_profileid(new Integer(newId));
				profile.setM_createdOn(new Timestamp(System.currentTimeMillis()));
				profile.setM_lastmodified(new Timestamp(System.currentTimeMillis()));
				// The profile row is written first; the filter rows follow only after this insert
				// reports success.
				if (profile.insert()) {
					return copyRemainingTables(dbConn, originalId, newId);
				}
				else {
					return false;
				}

			}
			else {
				LoggingFW.log(30000, this, "Could not fetch profile with id " + originalId);
				return false;
			}
		} catch (SQLException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
			return false;
		}
	}
	
}
