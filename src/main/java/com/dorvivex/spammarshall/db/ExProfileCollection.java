/*
 * Profile collection that hands out ExProfile entries from the inherited memoryCursor.
 */
package com.dorvivex.spammarshall.db;

import java.sql.Connection;

public class ExProfileCollection extends DaoProfileCollection {
   
   public ExProfileCollection(Connection dbConn){
      super(dbConn);
   }

   /**
    * Casts the entry at index to ExProfile; only an ArrayIndexOutOfBoundsException is turned into
    * a null result.
    */
   public ExProfile getDataByIndex(int index){
      try {
         return (ExProfile)memoryCursor.get(index);
      } catch (ArrayIndexOutOfBoundsException ex) {
         // ignore and return null instead
         return null;
      }
   }
}
