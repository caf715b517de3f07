/*
 * Builds a ZIP of the files in a folder and puts it in that folder's archives subfolder, named
 * prefix + date string + suffix, and prunes that subfolder down to the names for the last seven
 * days. createConfigArchive sets the prefix to CONFIG_ and the suffix to .zip and, when asked,
 * prunes before zipping, so an archive already written today keeps its name and survives the
 * prune. main runs the same two steps in that order on the config folder. Failures are logged, not
 * thrown.
 */
package com.dorvivex.spammarshall.util;

import com.synametrics.commons.exception.InvalidInputException;
import com.synametrics.commons.exception.SynametricsException;
import com.synametrics.commons.util.TGlob;
import com.synametrics.commons.util.Zipper;
import com.synametrics.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;

/**Creates a dated ZIP file of the config files and removes archives older
 * than a week.
 * <p>
 * Title: ArchiveConfigFiles
 */
public class ArchiveConfigFiles {

    public ArchiveConfigFiles() {
    }

    public void createArchive( String folderName, String fileNamePrefix, String fileNameSuffix) {
    	
    	File archiveFolder = new File(folderName + "/archives");
    	if (!archiveFolder.exists()) {
    		// mkdir creates only the last path level, so if folderName itself is missing this
    		// fails, is logged and no archive is made.
    		if (!archiveFolder.mkdir()) {
    			LoggingFW.log(40000, this, "Could not create folder for ArchiveData");
    			return;
    		}
    	}

    	// Create a ZIP file
    	String dateStr = TGlob.calculateDateString();
    	String zipFileName = archiveFolder.getPath() + "/" + fileNamePrefix 
    	                     + dateStr + fileNameSuffix;

    	try {
    	    Zipper zipper = new Zipper(zipFileName, true);
            // The source files stay in place; only a copy of each goes into the archive.
            zipper.setDeleteAfterAdding(false);
            zipper.setPreserveDirectories(false);
            zipper.add( folderName, "*.*");
            zipper.save();
        } catch (SynametricsException ex1) {
    		LoggingFW.log(30000, this,  ex1.getMessage(), ex1);
    	} catch (InvalidInputException ex) {
    		LoggingFW.log(30000, this,  ex.getMessage(), ex);
    	} catch (IOException ex) {
    		LoggingFW.log(30000, this,  ex.getMessage(), ex);
    	}
    }

    public void createConfigArchive( String folderName, boolean deleteWeekOld){
        if ( deleteWeekOld) {
            delete7DaysOldArchive( folderName, "CONFIG_", ".zip");
        }
        createArchive( folderName, "CONFIG_", ".zip");
    }

    public void delete7DaysOldArchive( String folderName, String fileNamePrefix, String fileNameSuffix) {
    	// Construct the names of the archives of the last 7 days, which are kept
    	ArrayList fileNames = new ArrayList(8);
    	GregorianCalendar day = new GregorianCalendar();
    	// Index 0 holds today's name, and the loop adds the six days before it, giving seven names
    	// from today back through six days earlier.
    	fileNames.add(0, fileNamePrefix + TGlob.calculateDateString( day.getTime())
    					 + fileNameSuffix);
    	
    	for (int count=1; count < 7; count++) {
    		day.add(GregorianCalendar.DAY_OF_MONTH, -1);
    		fileNames.add( count, fileNamePrefix + TGlob.calculateDateString(day.getTime()) + fileNameSuffix);
    	} 
    	
    	// Get the list of all the archive files
    	// Iterate over that list and delete any file that is not in the list to keep
    	File archiveFolder = new File(folderName + "/archives");
    	if (archiveFolder.exists()) {
    		File[] files = archiveFolder.listFiles();

	    	for (int count=0; count < files.length; count++) {
	    		boolean match = false;
	    		for (int count2=0; count2 < 7 ; count2++) {
	            	// Each file in archives is compared case-insensitively against all seven kept
	            	// names; a file matching none is deleted whatever its prefix or suffix, so
	            	// files from other callers sharing this folder are removed too.
	            	if ( ((String) fileNames.get(count2)).equalsIgnoreCase(files[count].getName())) {
	            		match = true;
	            		break;
	            	}
	    		}
	    		
	    		if (!match) {
	    			files[count].delete();
	    		}
	    	}
    	}
    }
    
	public static void main(String[] args) {
		ArchiveConfigFiles ac = new ArchiveConfigFiles();
		String folder = new String("config");

		ac.delete7DaysOldArchive( folder, "CONFIG_", ".zip");
		ac.createArchive( folder, "CONFIG_", ".zip");
	}

}
