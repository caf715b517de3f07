package com.dorvivex.spammarshall.util;

import com.dorvivex.spammarshall.rulesengine.EmlFileNameFilter;
import com.dorvivex.spammarshall.rulesengine.MessageFileHolder;
import com.dorvivex.spammarshall.rulesengine.RulesProfile;
import com.synametrics.commons.exception.InvalidInputException;
import com.synametrics.commons.exception.SynametricsException;
import com.synametrics.commons.util.TGlob;
import com.synametrics.commons.util.Zipper;
import com.synametrics.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;

/**Archives the e-mails in the enabled folders if their age has
 * exceeded the value mentioned in the configuration (the tag is ArchiveAfter).
 * <p>
 * Title: ArchiveData
 * <p>
 * Description: Manages archival of extra e-mails to avoid too many files in a 
 * folder
 */
public class ArchiveManager {

    /**
     * Zero means no run yet, so the first check archives at once.
     */
    private long lastRunTime = 0;
    private static ArchiveManager instance = null;
    private static long sleepInterval = 2 * 60 * 1000; // Check every 2 minutes

    private ArchiveManager() {
    }

    /* Compress the e-mails of each day older than the configured age into a
     * ZIP file named after the prefix and the date.
     * @param folderName Full path of the folder
     */
    private void archiveDirectory( String folderName, String fileNamePrefix) {

    	// Get the list of dates of the e-mails in this directory
    	ArrayList uniqueDays = getUniqueDates(folderName);
    	File archiveFolder = new File(folderName + "/archives");
    	
    	if (!archiveFolder.exists()) {
    		if (!archiveFolder.mkdir()) {
    			LoggingFW.log(40000, this, "Could not create folder for ArchiveData");
    			return;
    		}
    	}

    	// Loop over each date to find out if it's more than x days old
    	int archiveAfter = SpamMarshallConfig.getInstance().getArchiveAfter();
    	GregorianCalendar today = new GregorianCalendar();
    	// The cutoff is now minus archiveAfter days. With 3, a day is archived once its date falls
    	// before this moment three days ago.
    	today.add(GregorianCalendar.DATE, archiveAfter * -1);
    	
    	for (int i=0; i < uniqueDays.size(); i++) {
    		// A date string that cannot be parsed is skipped silently.
    		try {
    			String dateStr = (String) uniqueDays.get(i);
    			if (TGlob.dateStrToDate(dateStr).before(today.getTime()) ) {
                    
                    // Create a ZIP file
                    String zipFileName = archiveFolder.getPath() + "/" + fileNamePrefix 
                                         + dateStr + ".zip";
 

                    try {
                        Zipper zipper = new Zipper(zipFileName, true);
                        // Messages are removed from the folder once zipped, which is what keeps
                        // the folder from growing.
                        zipper.setDeleteAfterAdding(true);
                        zipper.setPreserveDirectories(false);
                        // Matches any file whose name contains the date string, not only message
                        // files.
                        zipper.add( folderName, "*" + dateStr + "*");
                        zipper.save();
                    } catch (SynametricsException ex1) {
                        LoggingFW.log(30000, this,  ex1.getMessage(), ex1);
                    } catch (InvalidInputException ex1) {
                        LoggingFW.log(30000, this,  ex1.getMessage(), ex1);
                    }catch (IOException ex1) {
                        LoggingFW.log(30000, this,  ex1.getMessage(), ex1);
                    }

                }
    		} catch (InvalidInputException ex) {
    		}
    	}
    }

    private void archiveAllFolders() {
    	// Runs at most once per 24 hours. The first call always proceeds, and later ones only once
    	// 86,400,000 ms have passed since the previous run started.
    	if ( !(lastRunTime == 0
    			|| 
    			(lastRunTime + (1000 * 60* 60 * 24) <= System.currentTimeMillis()))    			
    		) {
    		return;
    	}

    	// Set before archiving, so the next run is timed from the start of this one.
    	lastRunTime = System.currentTimeMillis();
        archiveDirectory(RulesProfile.DELETED_FOLDER, "");
        archiveDirectory(RulesProfile.POSSIBLE_FOLDER, "");
        archiveDirectory(RulesProfile.GOOD_FOLDER, "");
    }

    /**
     * Only the first call starts the worker thread; later calls return at once.
     */
    public static void beginWork() {
        if (ArchiveManager.instance != null) {
            // Somebody has started it already
            return;
        }

        instance = new ArchiveManager();
        Runnable task = new Runnable() {
            public void run() {
                LoggingFW.log( 20000, this, "Archive manager started successfully");
                // The thread never ends. It sleeps first, so the first pass comes about two
                // minutes after start, and an interrupt only cuts one sleep short.
                while (true) {
                    try {
                        Thread.currentThread().sleep(sleepInterval);
                    } catch (InterruptedException ex) {
                    }

                    instance.archiveAllFolders();
                }
        }
        };

        (new Thread(task)).start();
    }

    /**
     * Returns each distinct date of the files accepted by EmlFileNameFilter once, in no set order.
     * A missing folder gives an empty list and a log entry.
     */
    private ArrayList getUniqueDates( String folderName) {
    	ArrayList result = new ArrayList();
    	File folder = new File(folderName);
        
        if (folder.exists() ) {
        	
        	String[] files = folder.list(new EmlFileNameFilter());
        	HashSet allDates = new HashSet(11);
	        
	        for (int i=0; i < files.length; i++) {
	            MessageFileHolder fHolder = new MessageFileHolder( files[i], folderName);
	            allDates.add( fHolder.getFileDate());
	        }

	        Iterator iter = allDates.iterator();
	        while (iter.hasNext()) {
				result.add( (String) iter.next());
	        }
        } else {
        	LoggingFW.log(30000, this, "Wanted to compute dates for the archiving but folder " + folderName + " was not found");
        }
        
        return result;
    }

    public static void main(String[] args) {
        ArchiveManager.beginWork();
    }
}
