/*
 * Keeps the last IMAP id seen for each email address in a Hashtable, read at construction from the
 * serialized file All_IMAP_Ids.idx under the ConfigDirectory system property (default config/).
 * getInstance lazily creates one shared instance. putLastId changes only memory until saveIds
 * writes the whole map back.
 */
package com.dorvivex.spammarshall.util;

import com.synametrics.commons.util.TGlob;
import com.synametrics.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public class IdHolderForIMAP {

    private Hashtable idMap;
	private String idFilePath;
	private String configDir = System.getProperty("ConfigDirectory", "config/");
	private static IdHolderForIMAP instance = null;

    public IdHolderForIMAP( ){
		idFilePath = configDir + TGlob.FILE_SEP + "All_IMAP_Ids.idx";

		File idFolder = new File( configDir);
		if (!idFolder.exists()) {
			if (!idFolder.mkdir()) {
				LoggingFW.log( 30000, this, 
					"Unable to create ConfigDirectory -> " + configDir);
			}
			// A newly made folder holds no saved file, so the map starts empty.
			idMap = new Hashtable();
		} else {
			
			try {
				idMap = (Hashtable) TGlob.deserializeObjectFromFile( false, idFilePath);
			} catch (IOException ex) {
				LoggingFW.log( 30000, this, ex.getMessage());
				// Any read or class failure is logged and replaced by an empty map, so every
				// address restarts from 0.
				idMap = new Hashtable();
			} catch (ClassNotFoundException ex) {
				LoggingFW.log( 30000, this, ex.getMessage(), ex);
				idMap = new Hashtable();
			}
		}
    }

    public static synchronized IdHolderForIMAP getInstance() {
		if (instance == null) {
			instance = new IdHolderForIMAP();
		}

		return instance;
    }
    
    public long getLastId( String email) {
		Long value = (Long) idMap.get(email);
		// An address never stored yields 0.
		if (value == null) return 0;
		return value.longValue();
    }

    public void putLastId( String email, long id) {
    	idMap.put( email, new Long(id));
    }

    public synchronized boolean saveIds() {
		try {
			TGlob.serializeObjectToFile( false, idMap, idFilePath);
			return true;
		} catch (IOException ex) {
			LoggingFW.log( 40000, this, ex.getMessage(), ex);
			return false;
		}
    }

}
