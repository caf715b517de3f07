/*
 * Adds a bulk delete to the customfilter collection DAO that removes every customfilter row for
 * one profile id over the inherited dbConn and reports how many rows went, or -1 on failure.
 */
package com.dorvivex.spammarshall.db;

import com.synametrics.commons.exception.SynametricsException;
import com.synametrics.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;

public class ExCustomfilterCollection extends DaoCustomfilterCollection  {

   //_________ constructor
   public ExCustomfilterCollection(Connection dbConn) {
      super(dbConn);
   }
   
   /**
    * Returns the executeUpdate row count (0 when the profile has no rows), or -1 when dbConn is
    * null or the delete throws SQLException, which is logged and not rethrown.
    */
   public int deleteForOneProfile(int profileid) throws SynametricsException {
      java.sql.Statement pstmt = null;
      if ( this.dbConn == null)
         return -1;
      int rto=-1;
      String sqlstr = "delete from customfilter where profileid = " + profileid ;
      try {
         pstmt = this.dbConn.createStatement();
         rto = pstmt.executeUpdate(sqlstr);
         pstmt.close();
      } catch (SQLException se) {
         LoggingFW.log(40000, this,
               "Failed to delete records in customfilter for profile id "  + profileid );
         return -1;
      } finally {
         // Runs on every exit path, so a statement created before a failing executeUpdate is still
         // closed; errors from close are ignored.
         try {
            if ( pstmt != null  )
               pstmt.close();
         } catch (SQLException e ) {
            // ignore
         }
      }
      return rto;
   }

}
