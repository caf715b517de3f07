/*
 * Adds fixed update rules on top of DaoBodyfilter: insert stamps lastUpdated with the current time
 * before delegating, and post also sets origin to 2 if it read as 1 and to 3 otherwise. Both turn
 * an SQLException into a log entry and a false result.
 */
package com.dorvivex.spammarshall.db;

import com.synametrics.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

public class ExBodyfilter extends DaoBodyfilter {
	public ExBodyfilter (Connection dbConn) {
		super (dbConn);
	}

	public ExBodyfilter () {
		super ();
	}

	public Integer getM_origin()
	{
		// An unset origin reads as 1.
		if (m_origin == null) {
			return new Integer (1);
		}

		return m_origin;
	}

	/**
	 * Insert into the DB
	 */
	public boolean insert() {
		try {
			this.setM_lastUpdated(new Timestamp (System.currentTimeMillis()));
			return super.insert();
		} catch (SQLException se) {
			LoggingFW.log(40000, this, se.getMessage(), se);
			return false;
		}
	}

	public boolean post() {
		try {
			this.setM_lastUpdated(new Timestamp (System.currentTimeMillis()));
			// Example: origin null reads as 1 and becomes 2; origin 2 or 3 becomes 3.
			if (this.getM_origin().intValue() == 1) {
				this.setM_origin(new Integer (2));
			} else {
				this.setM_origin(new Integer (3));
			}

			return super.post();
		} catch (SQLException se) {
			LoggingFW.log(40000, this, se.getMessage(), se);
			return false;
		}

	}

} // end class
