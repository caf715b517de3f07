/*
 * Adds a bulk delete of every bodyfilter row for one profile id.
 */
package com.dorvivex.spammarshall.db;

import com.synametrics.commons.exception.SynametricsException;
import com.synametrics.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class ExBodyfilterCollection extends DaoBodyfilterCollection {
	public ExBodyfilterCollection (Connection dbConn) {
		super (dbConn);
	}

	/**
	 * Deletes the all records for given profile id
	 * @param profileid
	 * @return number of deleted rows, or -1 on failure
	 * @throws SynametricsException
	 */
	public int deleteForOneProfile(int profileid) throws SynametricsException {

		Statement     pstmt         = null;
		if (dbConn == null) return -1;

		int           rowsAffected  = -1;


		// profileid is an int, so the concatenated value can only be digits with an optional minus
		// sign.
		String sqlstr = "delete from bodyfilter where profileid = " + profileid;

		try
		{
			pstmt = dbConn.createStatement ();

			rowsAffected  = pstmt.executeUpdate (sqlstr);
			pstmt.close ();
		}
		catch (SQLException se)
		{
			// The SQLException itself is not logged, only the profile id; the -1 result is the
			// same as for a missing connection.
			LoggingFW.log(40000, this, "Failed to delete records in body filter for profile id " + profileid);
			return -1;
		}
		finally
		{
			try
			{
				if (pstmt != null)
				{
					pstmt.close ();
				}
			}
			catch (SQLException e) {}
		}

		return rowsAffected ;
	}

} // end class
