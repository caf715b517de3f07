/*
 * Profile DAO subclass that only passes through the no-argument and connection constructors.
 */
package com.dorvivex.spammarshall.db;

import java.sql.Connection;

public class ExProfile extends DaoProfile {

   public ExProfile(Connection dbConn){
      super(dbConn);
   }

   public ExProfile(){
      super();
   }
}
