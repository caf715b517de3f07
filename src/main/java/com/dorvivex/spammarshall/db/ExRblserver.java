/*
 * Extends the RBL server DAO so each insert and post stamps m_lastUpdated with the current time
 * first and catches SQLException, logging it and returning false. When m_origin is null it is read
 * as 1, and post replaces origin before delegating to the inherited post.
 */
package com.dorvivex.spammarshall.db;

import com.synametrics.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

public class ExRblserver extends DaoRblserver {

   public ExRblserver(Connection dbConn){
      super(dbConn);
   }
   
   public ExRblserver(){
      super();
   }

   /**
    * Supplies 1 when origin is unset, so post never has to test for null itself.
    */
   public Integer getM_origin(){
      if (this.m_origin == null )
         return new Integer(1);
      return this.m_origin;
   }
   
   public boolean insert(){
      try {
         this.setM_lastUpdated(new Timestamp(System.currentTimeMillis()) );
         return super.insert();
      } catch  (SQLException se ) {
         LoggingFW.log(40000, this, se.getMessage(), se );
         return false;
      }
   }

   public boolean post(){
      try {
      this.setM_lastUpdated(new Timestamp(System.currentTimeMillis()) );
         // A value of 1 (or unset) moves to 2; anything else moves to 3. Example: origin 3 stays
         // 3, while a new record posted once ends at 2.
         if ( this.getM_origin().intValue() == 1 )
            this.setM_origin(new Integer(2));
         else 
            this.setM_origin(new Integer(3));
         return super.post();
      } catch  (SQLException se ) {
         LoggingFW.log(40000, this, se.getMessage(), se );
         return false;
      }
   }
}
