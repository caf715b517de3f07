/*
 * Rebuilds the seven template filter tables from the live filter rows of profile 0. perform walks
 * the tables in a fixed order, emptying each template table and then copying the profile-0 rows
 * into it with every column unchanged, including profileid, lastUpdated and origin. Each SQL text
 * goes through runStatement on the connection held by the GenericQuery base. The resulting
 * template tables are the ones CloneProfile reads when it creates a new profile.
 */
package com.dorvivex.spammarshall.db.query;

import com.synametrics.commons.exception.SynametricsException;
import com.synametrics.commons.util.db.GenericQuery;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class TemplateProfileCreator extends GenericQuery{

	public TemplateProfileCreator(Connection dbConn){
		super(dbConn);
	}

	public TemplateProfileCreator() {
		super();
	}

	/**
	 * Deleting and printing do nothing for this query; insert and post below throw
	 * UnsupportedOperationException.
	 */
	public void delete() throws Exception{}
	
	public boolean insert() throws Exception{
		throw new UnsupportedOperationException("Method insert() not yet implemented.");
	}
	
	
	/**
	 * The delete always runs before the insert of the same table, so each template holds only the
	 * current profile-0 rows rather than adding to older ones. A failing statement throws at once,
	 * so the statements after it are not run.
	 */
	public void perform() throws SynametricsException {
		String sqlstr = "delete from bodyfilterTmpl";
		runStatement(sqlstr);
		sqlstr = "";
		sqlstr += "insert into bodyfilterTmpl (value, profileid, weight, matchCase, preprocessor, operator, lastUpdated, origin) ";
		sqlstr += "select value, profileid, weight, matchCase, preprocessor, operator, lastUpdated, origin from bodyfilter where profileid = 0";
		runStatement(sqlstr);

		sqlstr = "delete from customfilterTmpl";
		runStatement(sqlstr);
		sqlstr = "";
		sqlstr += "insert into customfilterTmpl (className, profileid, weight, enabled, lastUpdated, origin) ";
		sqlstr += "select className, profileid, weight, enabled, lastUpdated, origin from customfilter where profileid = 0 ";
		runStatement(sqlstr);

		sqlstr = "delete from headerfilterTmpl";
		runStatement(sqlstr);
		sqlstr = "";
		sqlstr += "insert into headerfilterTmpl (value, profileid, weight, matchCase, headerPart, operator, lastUpdated, origin  ) ";
		sqlstr += "select value, profileid, weight, matchCase, headerPart, operator, lastUpdated, origin from headerfilter where profileid = 0 ";
		runStatement(sqlstr);

		sqlstr = "delete from rblserverTmpl";
		runStatement(sqlstr);
		sqlstr = "";
		sqlstr += "insert into rblserverTmpl (shortName, profileid, fullName, description, domain, ipReversed, resultIfBlackListed, siteURL, lookupUrl, msgIfFound, score, firstIPOnly, enabled, lastUpdated, origin  ) ";
		sqlstr += "select shortName, profileid, fullName, description, domain, ipReversed, resultIfBlackListed, siteURL, lookupUrl, msgIfFound, score, firstIPOnly, enabled, lastUpdated, origin from rblserver where profileid = 0 ";
		runStatement(sqlstr);
		
		sqlstr = "delete from subjectfilterTmpl";
		runStatement(sqlstr);
		sqlstr = "";
		sqlstr += "insert into subjectfilterTmpl (value, profileid, weight, matchCase, operator, lastUpdated, origin) ";
		sqlstr += "select value, profileid, weight, matchCase, operator, lastUpdated, origin from subjectfilter where profileid = 0 ";
		runStatement(sqlstr);
		
		sqlstr = "delete from attachmentfilterTmpl";
		runStatement(sqlstr);
		sqlstr = "";
		sqlstr += "insert into attachmentfilterTmpl (value, profileid, weight, matchCase, operator, lastUpdated, origin) ";
		sqlstr += "select value, profileid, weight, matchCase, operator, lastUpdated, origin from attachmentfilter where profileid = 0 ";
		runStatement(sqlstr);
		
		sqlstr = "delete from senderfilterTmpl";
		runStatement(sqlstr);
		sqlstr = "";
		sqlstr += "insert into senderfilterTmpl (value, profileid, weight, matchCase, operator, lastUpdated, origin) ";
		sqlstr += "select value, profileid, weight, matchCase, operator, lastUpdated, origin from senderfilter where profileid = 0 ";
		runStatement(sqlstr);
		

	}
	
	/**
	 * Runs one update on its own Statement and wraps any SQLException, message and cause included,
	 * in SynametricsException. The finally block makes sure the statement is also closed when
	 * executeUpdate throws.
	 */
	private void runStatement(String sqlstr) throws SynametricsException{
		Statement stmt = null;
		try {
			stmt = this.dbConn.createStatement();
			stmt.executeUpdate(sqlstr);
			stmt.close();
		} catch (SQLException ex) {
			throw new SynametricsException(ex.getMessage(), ex);
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {}
		}
	}

	public boolean post() throws Exception{
		throw new UnsupportedOperationException("Method post() not yet implemented.");
	}

	public void print(){}


}
