/*
 * Tracks the installed build number of each updatable component, compares it with the numbers a
 * remote version page reports, and downloads newer files into the patches directory.
 * isUpdateRequired builds a second VersionManager, fills it from the remote XML through
 * VersionManagerAdapter, and also fetches the latest rules profile and, if missing, the word list.
 * downloadRequiredResources then lists the components whose remote build is higher and downloads
 * each one on a background thread. addCandidates reads the remoteVersions field, which only
 * isUpdateRequired sets, so isUpdateRequired must run first. mergeProfile later folds a downloaded
 * profile into the existing rules profiles.
 */
package com.dorvivex.spammarshall.util;

import com.dorvivex.spammarshall.connector.ProfileSelector;
import com.dorvivex.spammarshall.contract.DownloadViewer;
import com.dorvivex.spammarshall.rulesengine.ProfileMerger;
import com.dorvivex.spammarshall.rulesengine.REProfileManager;
import com.dorvivex.spammarshall.rulesengine.RulesProfile;
import com.synametrics.commons.exception.SynametricsException;
import com.synametrics.commons.util.TGlob;
import com.synametrics.commons.util.Zipper;
import com.synametrics.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An instance either describes the installed components or, when built inside isUpdateRequired,
 * holds the table read from the remote version page.
 */
public class VersionManager {
	/**
	 * Base address for downloads; downloadResource is given this plus the resource name, which is
	 * also the file name written under the patches directory.
	 */
	private final String     updatesUrl= "http://www.vendor.example/updates/";

	/**
	 * Maps resource name to SMEntity; initEntities fills it with the local defaults, and setEntity
	 * replaces or adds entries by resource name.
	 */
	private Hashtable        entities;
	private String           proxyHost = null, proxyUser = null, proxyPwd = null;
	/**
	 * Stays 0 with the no-argument constructor and is passed to HttpAgent as the string "0".
	 */
	private int              proxyPort = 0;

	public final int 	     ET_JARFILE         = 1;
	public final int         ET_XML_RULES       = 2;
	
	public final String 	 EN_SPAMMARSHALL_JAR = "SpamMarshall.jar";
	public final String 	 EN_CONTROLPANEL_JAR = "ControlPanel.jar";
	public final String 	 EN_SYNAMETRICSCOMMONS_JAR = "SynametricsCommon.jar";
	public final String 	 EN_POPMARSHALL_JAR = "PopMarshall.jar";
	public final String 	 EN_WEBFRONT_ZIP     = "webfront.zip";
	public final String 	 EN_PROFILE_99_XML   = "Profile_99.xml";

	/**
	 * Installed build numbers; a component counts as outdated only when the remote number is
	 * strictly greater than these.
	 */
	public final int         BN_SPAMMARSHALL_JAR = 492;
	public final int         BN_CONTROLPANEL_JAR = 492;
	public final int         BN_SYNAMETRICSCOMMONS_JAR = 492;
	public final int 		 BN_POPMARSHALL_JAR = 492;
	public final int         BN_WEBFRONT_ZIP     = 492;

	private static final String LICENSE_FILE_PATH = "config/license.dat";
	
	private static final String CLASS_NAME    = "com.dorvivex.spammarshall.util.VersionManager";
	public final static String  PATCHES_DIR   = "patches";

	// This is the remote website which checks the latest version number of Spam Marshall.
	private final String checkVersionUrl  = "http://www.vendor.example/SpamMarshallWeb/CheckVersion.jsp";
	
	// Version check page on the local web server.
	private final String localCheckVersionUrl  = "http://localhost:8080/SpamMarshallWeb/CheckVersion.jsp";

	// Latest feature list fetched from the server
	private String latestFeatureList;
	
	// Current time.
	long cTime;

	/**
	 * Same setup as the default constructor, but every HttpAgent this instance creates goes
	 * through the given proxy.
	 */
	public VersionManager(String proxy, int proxyPort, String proxyUser, String proxyPwd) {
		super();
		this.proxyHost  = proxy;
		this.proxyPort  = proxyPort;
		this.proxyPwd  = proxyPwd;
		this.proxyUser  = proxyUser;
		initEntities();
	}

	
	public VersionManager() {
		super();
		initEntities();
	}
	
	/**
	 * Integer percent of one file; for example 512 of 2048 bytes gives 25, and a size of 0
	 * (unknown length) reports 100.
	 */
	private int getPercentage(int fileSize, int soFar) {
		if (fileSize == 0) {
			return 100;
		}
		return (soFar * 100) / fileSize;
	}

	/**
	 * The local url resource 
	 */
	private String getLocalCheckVersionUrl() {
		try {
			// Built from the machine's own address and the configured web server port; an
			// unresolvable host yields an empty URL instead of an exception.
			return "http://" + InetAddress.getLocalHost().getHostAddress() + ":" + SpamMarshallConfig.getInstance().getWebServerPort() + "/SpamMarshall/CheckVersion.jsp";
		} catch (UnknownHostException ex) {
			return "";
		}		
	}
	
	
	/**
	 * Combined progress over a batch: files already finished count fully and the current file adds
	 * its share.
	 */
	private int getOverallPercentage(int totalCount, int currentNum, int fileSize, int soFar) {
		if (totalCount == 0) {
			return 100;
		}
		int currentPercentage = getPercentage (fileSize, soFar);
		// With 3 files, on file 2 at 50%: (2-1)*100/3 = 33, plus 50/3 = 16, giving 49.
		int batchPercent = (( currentNum-1 ) * 100 ) / totalCount; 
		return  batchPercent + (currentPercentage / totalCount);
	}

	/**
	 * Ensures that the patches dir is available.
	 */
	private void ensurePatchesDir() {
		File pDir = new File(PATCHES_DIR);
		if (!pDir.exists()) {
			pDir.mkdir();
		}
	}
	
	/**
	 * Method is used by the updates. To determine which one of the components needs a updates and add them to the candidates arraylist.
	 * For example. If the SpamMarshall.jar is need to be updated, then add "SpamMarshall.jar" to the arraylist.
	 * @param candidates The arraylist for collecting the names of the resources that needs to be downloaded.
	 */
	private void addCandidates(ArrayList candidates) {

		// Uses remoteVersions, so isUpdateRequired must have run before this. A name missing from
		// the remote table returns -1, which is never greater than a local build, so it is never
		// chosen.
		if (SpamMarshallConfig.CURRENT_PROG == SpamMarshallConfig.PROG_CONTROL_PANEL || 
		    SpamMarshallConfig.CURRENT_PROG == SpamMarshallConfig.PROG_SPAM_MARSHALL) {
	
			if (remoteVersions.getBuildNumber(EN_CONTROLPANEL_JAR) > getBuildNumber(EN_CONTROLPANEL_JAR)) {
				candidates.add(EN_CONTROLPANEL_JAR); 
			}
			if (remoteVersions.getBuildNumber(EN_SPAMMARSHALL_JAR) > getBuildNumber(EN_SPAMMARSHALL_JAR)) {
				candidates.add(EN_SPAMMARSHALL_JAR);
			}
			if (remoteVersions.getBuildNumber(EN_WEBFRONT_ZIP) > getBuildNumber(EN_WEBFRONT_ZIP)) {
				candidates.add(EN_WEBFRONT_ZIP);
			}
		} else if (SpamMarshallConfig.CURRENT_PROG == SpamMarshallConfig.PROG_POP_MARSHALL) {
			if (remoteVersions.getBuildNumber(EN_POPMARSHALL_JAR) > getBuildNumber(EN_POPMARSHALL_JAR)) {
				candidates.add(EN_POPMARSHALL_JAR);
			}			
			
		}

		// The common library is checked for every program type, after the program-specific jars.
		if (remoteVersions.getBuildNumber(EN_SYNAMETRICSCOMMONS_JAR) > getBuildNumber(EN_SYNAMETRICSCOMMONS_JAR)) {
			candidates.add(EN_SYNAMETRICSCOMMONS_JAR);
		}
		
	}
	
	/**
	 * Always fetches the profile whatever its build number, with no view, so no progress is shown.
	 */
	public void downloadLatestProfile() {
		String resourceName = EN_PROFILE_99_XML;
		
		// Runs before the download; any failure in it is swallowed, so the download still
		// proceeds.
		sendLicenseInfo();
		this.downloadResource(resourceName, updatesUrl + resourceName, null, 1, 1);	
	}
	
	
	/**
	 * Downloads missing required words list for spell checker.
	 */
	private void downloadRequiredWords(DownloadViewer view) {
		String reqFileName = "config/words.dic";
		File reqFile = new File(reqFileName);
		String downloadedFileName = VersionManager.PATCHES_DIR + TGlob.FILE_SEP + "words.zip";
		File downloadedFile = new File(downloadedFileName);
		
		// Only runs when the dictionary is missing; an existing file is never refreshed.
		if( !reqFile.exists() ) {
			if(view!=null) view.downloadStatusMessage("Spam Marshall needs to download a required file, which is approximately 350 KB. This may take a minute or two", 1);
			downloadResource("words.zip", updatesUrl+"words.zip", null, 1, 1);
			// If the download failed, no zip exists and nothing is reported to the view.
			if (downloadedFile.exists()) {
				try {
					Zipper.extractZipFile(downloadedFile.getAbsolutePath(), "config/");
					// The zip is deleted only after a successful extraction; a failed extraction
					// leaves it in the patches directory.
					downloadedFile.delete();
				} catch (SynametricsException ex){
					if(view!=null) {
						view.downloadStatusMessage("Unable to extract words.zip file in the config directory. " + ex.getMessage(), 2);
					}
				}
			} 
		} 
	}
	/**
	 * Attempts to download the resources required for this program to run. In case if the files are in older 
	 * version, then use this method to download the latest files. The files are downloaded to patches directory.
	 *
	 */
	public void downloadRequiredResources(final DownloadViewer view) {
		LoggingFW.log(20000, this, "Downloading new updates from Spam Marshall server");
		// Downloads run on a new thread, so every DownloadViewer callback arrives off the caller's
		// thread and this method returns at once.
		new Thread(new Runnable() {
			public void run() {
				downloadRequiredResourcesST(view);
			}
		}).start();
	}
	
	/**
	 * This is the real function which does the downloading of the remote files.
	 */
	public void downloadRequiredResourcesST(DownloadViewer view) {

		ArrayList candidates = new ArrayList(10);
		addCandidates(candidates);
		
		if (view != null) {
			// Gives the view the batch size before any downloadStarted call.
			view.downloadCount(candidates.size());
		}
		LoggingFW.log(20000, this, candidates.size() + " files needs to be updated. Download in progress ...");		

		for (int i=0; i<candidates.size(); i++) {
			String resourceName = (String) candidates.get(i);
			// Passes a 1-based position, which getOverallPercentage relies on when it subtracts
			// one.
			downloadResource(resourceName, updatesUrl+resourceName, view, candidates.size(), i+1);
		}
		
		// downloadEnded is sent only when at least one file was queued.
		if (candidates.size() > 0 && view != null) {
			view.downloadEnded();
		}
	}
		
	/**
	 * Takes input parameter resourceName, url and view. If the view is set then it updates the ui on a single file. 
	 * If the totalDownloads is greater than 1, then it updates the overall ui as well. 
	 */
	public void downloadResource(String resourceName, String resourceUrl, DownloadViewer view, int totalDownloads, int currentDownload) {
		
		int             fileSize = 0;
        // A fresh agent per download, carrying this instance's proxy settings.
        HttpAgent agent = new HttpAgent(proxyHost, proxyPort + "", proxyUser, proxyPwd);
        BufferedOutputStream bfOutput = null;
		try {
	        HttpURLConnection conURL = agent.openConnection(resourceUrl);
			// Any status outside 200 to 299 is reported and nothing is written; the finally block
			// still disconnects.
			if (agent.getResponseCode() < 200  || agent.getResponseCode()  >= 300) {
			   if (view != null) {
 				  view.downloadError("Server responded with an error code " + agent.getResponseCode());
			   }
			   return;
			}
	       
	        try {
		        // A missing header makes parseInt receive null and throw NumberFormatException,
		        // leaving fileSize at 0, so the view gets -1 as the size and both percentages read
		        // 100.
		        fileSize = Integer.parseInt(conURL.getHeaderField("Content-Length"));
 				if (view != null) {
 					view.downloadStarted(resourceName, fileSize);
 				}
	        } catch (NumberFormatException ex1) { // header missing or not a number
	        	LoggingFW.log(30000, this, "Invalid content length value sent from the server");
	 			if (view != null) {
 					view.downloadStarted(resourceName, -1);
	 			}
 			}
 
	        // Open input stream		
	        InputStream is = conURL.getInputStream();
	        BufferedInputStream bfInput = new BufferedInputStream(is);
	        
	        // Open output file stream
	        String finalFileName = PATCHES_DIR + TGlob.FILE_SEP + resourceName;
	        File finalFile = new File(finalFileName);
	        
	        // Writes go to a "_temp" file so an interrupted transfer never overwrites the previous
	        // copy of the resource.
	        File tempFile = new File(finalFileName +"_temp"); // this is where the file will be downloaded
	        FileOutputStream fos = new FileOutputStream(tempFile);
	        bfOutput = new BufferedOutputStream(fos);	        
	        int totalBytesReadSoFar = 0;	
	        byte[] data = new byte[1024];
	        
	        while (true) {
	        	int bytesRead = bfInput.read(data);
	        	if (bytesRead == -1) {
	        		break;
	        	}
        		totalBytesReadSoFar += bytesRead;
 				if (view != null) {
					// Reports after each chunk of up to 1024 bytes: running byte count, batch
					// percent, then this file's percent.
					view.downloadStatus(totalBytesReadSoFar, getOverallPercentage(totalDownloads, currentDownload, fileSize, totalBytesReadSoFar), getPercentage(fileSize, totalBytesReadSoFar));	        			
 				}
	        	bfOutput.write(data, 0, bytesRead);	        		        	
	        }
	        bfInput.close();
	        
 			LoggingFW.log(10000, this, "Total bytes download: " + totalBytesReadSoFar);
 			bfOutput.flush();
        	bfOutput.close();        		        		   

        	agent.disconnect(); // disconnect

    		// Only a known Content-Length can flag a short transfer; with fileSize 0 this test is
    		// never true.
    		if (totalBytesReadSoFar  < fileSize) {
 				if (view != null) {
 					view.downloadError("Download ended prematurely. Please try again");
 				}
    		    return; // download was not completed.
    		}

 			// Replace the previous file with the downloaded one.
			if (finalFile.exists() && !finalFile.delete()) {
				LoggingFW.log(30000, this, "Failed to delete " + finalFileName + " file in the patches directory");
			}
 			tempFile.renameTo(finalFile);
 			
		} catch (SynametricsException ex) {
 			LoggingFW.log(30000, this, "Could not download resource: " + resourceName + ". Error detail: " + ex.getMessage());
 			
 			if (view != null) {
 				view.downloadError(ex.getMessage());	 				
			}
		} catch (IOException ex) {
	 			LoggingFW.log(30000, this, "Could not download resource: " + resourceName + ". Error detail: " + ex.getMessage());
		    if (view != null) {
		 		view.downloadError(ex.getMessage());
		 	}
		} finally {
			// Releases what an error or an early return left open; a second close does nothing.
			agent.disconnect();
			if (bfOutput != null) {
				try { bfOutput.close(); } catch (IOException ex) {}
			}
		}	
	}
	
	private VersionManager remoteVersions;
	
	/**
	 * On a fetch error only a log entry is made and remoteVersionMgr keeps the entries it already
	 * had.
	 */
	private void checkRemoteVersion(VersionManager remoteVersionMgr, boolean isLocal) {
        HttpAgent agent = new HttpAgent(proxyHost, proxyPort + "", proxyUser, proxyPwd);
		String urlString = null;
		try {
			if (isLocal)	{
				urlString = getLocalCheckVersionUrl();
			} else {
				urlString = checkVersionUrl;
			}
			
			InputStream is = agent.getInputStream(urlString); 
		
			VersionManagerAdapter remoteAdapter = new VersionManagerAdapter();
			// Each resource element in the reply becomes a setEntity call on remoteVersionMgr, and
			// the reply's feature list replaces its latestFeatureList.
			remoteAdapter.readVersionManagerString(is, remoteVersionMgr);
		} catch (SynametricsException ex1) {
			LoggingFW.log(30000, this, ex1.getMessage());
		} finally {
			agent.disconnect();
		}
	}

	/**
	 * Returns -1 if not found
	 */
	public int getBuildNumber(String entityName) {
		// The -1 sentinel makes a missing local entry older than any remote build of 0 or more.
		SMEntity entity =(SMEntity)entities.get(entityName);
		if (entity == null) return -1;
		return entity.buildNumber;
	}

	/**
	 * Returns "-1" if not found
	 */
	public String getDestination(String entityName) {
		SMEntity entity =(SMEntity)entities.get(entityName);
		if (entity == null) return "-1";
		return entity.destination;
	}

	/**
	 * Returns -1 if not found
	 */
	public int getEntityType(String entityName) {
		SMEntity entity =(SMEntity)entities.get(entityName);
		if (entity == null) return -1;
		return entity.entityType;
	}
	
	public String getLatestFeatureList() {
		if (latestFeatureList == null) {
			return "";
		}
		return latestFeatureList;
	}

	/**
	 * Returns "-1" if not found
	 */
	public String getResourceName(String entityName) {
		SMEntity entity =(SMEntity)entities.get(entityName);
		if (entity == null) return "-1";
		return entity.resourceName;
	}
	
	/**
	 * Returns "-1" if the key is not found
	 */
	public String getVersion(String entityName) {
		SMEntity entity =(SMEntity)entities.get(entityName);
		if (entity == null) return "-1";
		return entity.version;
	}
	
	private void initEntities() {
		cTime = System.currentTimeMillis();
		// Every constructor rebuilds this table, so a remote manager starts with the same local
		// defaults until the remote XML overwrites them.
		entities = new Hashtable(11);
		entities.put(EN_SPAMMARSHALL_JAR, 		new SMEntity(ET_JARFILE, BN_SPAMMARSHALL_JAR, "3.32", EN_SPAMMARSHALL_JAR, "lib/"));
		entities.put(EN_CONTROLPANEL_JAR, 		new SMEntity(ET_JARFILE, BN_CONTROLPANEL_JAR, "3.32", EN_CONTROLPANEL_JAR, "lib/"));
		entities.put(EN_POPMARSHALL_JAR, 		new SMEntity(ET_JARFILE, BN_POPMARSHALL_JAR, "3.32", EN_POPMARSHALL_JAR, "lib/"));
		entities.put(EN_SYNAMETRICSCOMMONS_JAR, 		new SMEntity(ET_JARFILE, BN_SYNAMETRICSCOMMONS_JAR, "3.32", EN_SYNAMETRICSCOMMONS_JAR, "lib/"));
		entities.put(EN_WEBFRONT_ZIP, 		new SMEntity(ET_JARFILE, BN_WEBFRONT_ZIP, "3.32", EN_WEBFRONT_ZIP, ""));		
		// The profile entry uses the version of profile 0 as its build number rather than a fixed
		// constant.
		int pVersion = REProfileManager.getInstance().getProfile(0).getProfileVersion();
		entities.put(EN_PROFILE_99_XML, 		new SMEntity(ET_XML_RULES, pVersion, "3.32", EN_PROFILE_99_XML, "config/"));
		// Ensures the patches directory exists before any download writes into it.
		ensurePatchesDir();
		
		// Only the web site build fetches the feature list during construction.
		if (SpamMarshallConfig.CURRENT_PROG == SpamMarshallConfig.PROG_WEB_SITE) {
			readLatestFeatures();
		}
		
	}
	
	public boolean isUpdateRequired(DownloadViewer view) {
		// Starts as a copy of the local defaults; if the remote check fails every build number
		// matches and no update is reported.
		remoteVersions = new VersionManager(proxyHost, proxyPort, proxyUser, proxyPwd);
		checkRemoteVersion(remoteVersions, false);
		if (SpamMarshallConfig.CURRENT_PROG == SpamMarshallConfig.PROG_CONTROL_PANEL) {
			// For the control panel this instance's own table is overwritten with what the local
			// web server reports, so comparisons are against the running server's builds.
			checkRemoteVersion(this, true);
		}
		
		// Download profile
		downloadLatestProfile();
		downloadRequiredWords(view);
		
		// Same rules and order as addCandidates; changing one without the other makes the answer
		// disagree with what gets downloaded.
		if (SpamMarshallConfig.CURRENT_PROG == SpamMarshallConfig.PROG_CONTROL_PANEL || 
			SpamMarshallConfig.CURRENT_PROG == SpamMarshallConfig.PROG_SPAM_MARSHALL) {
			if (remoteVersions.getBuildNumber(EN_CONTROLPANEL_JAR) > getBuildNumber(EN_CONTROLPANEL_JAR)) {
				return true;
			}
			if (remoteVersions.getBuildNumber(EN_SPAMMARSHALL_JAR) > getBuildNumber(EN_SPAMMARSHALL_JAR)) {
				return true;
			}	
			if (remoteVersions.getBuildNumber(EN_WEBFRONT_ZIP) > getBuildNumber(EN_WEBFRONT_ZIP)) {
				return true;
			}	
		} else if (SpamMarshallConfig.CURRENT_PROG == SpamMarshallConfig.PROG_POP_MARSHALL) {
			if (remoteVersions.getBuildNumber(EN_POPMARSHALL_JAR) > getBuildNumber(EN_POPMARSHALL_JAR)) {
				return true;
			}
		}
		
		if (remoteVersions.getBuildNumber(EN_SYNAMETRICSCOMMONS_JAR) > getBuildNumber(EN_SYNAMETRICSCOMMONS_JAR)) {
			return true;
		}
		return false;		
	}
	
	
	public static void main(String[] arg) {
		VersionManager mgr = new VersionManager();
		System.out.println(mgr.print());
	}

	
	/**
	 *Another API to be used in end users existing profile and combine with the profile downloaded from updater server.
	 */
	public static void mergeProfile(boolean reset) {
		
		// Works only when a profile is waiting in the patches directory; otherwise it logs and
		// returns.
		File profileFile = new File("patches/Profile_99.xml");
		if(!profileFile.exists()){
			LoggingFW.log(20000, CLASS_NAME, "No new file available.");
			return;
		}
		File configFile= new File("config/Profile_99.xml");
		if (configFile.exists()) {
		    if (!configFile.delete()) {	
		    	LoggingFW.log(30000, CLASS_NAME, "Could not delete Profile_99.xml file");
		    	return;
		    }
		}
		// The file is moved into the config directory before profile 99 is requested below.
		if (!profileFile.renameTo(configFile)) {
	    	LoggingFW.log(30000, CLASS_NAME, "Unable to copy Profile_99.xml from patches to config directory");
	    	return;			    
		}
		
		// force re-read of the profiles
		RulesProfile source = REProfileManager.getInstance().getProfile(99);
		// These results are discarded; the calls make sure the profiles are loaded before
		// getAllProfiles is enumerated.
		REProfileManager.getInstance().getProfile(1);
		int[] allPid = ProfileSelector.getInstance().getAllProfileId();
		if(allPid!=null) {
			for(int i=0; i<allPid.length; i++ ) {
				REProfileManager.getInstance().getProfile(allPid[i]);
			}
		}
		
		ProfileMerger pMerger = new ProfileMerger();
		Enumeration allProfiles = REProfileManager.getInstance().getAllProfiles();
		while(allProfiles.hasMoreElements()) {
			RulesProfile targetProfile = (RulesProfile)allProfiles.nextElement();
			// Profile 99 is the merge source, so it is skipped as a target.
			if(targetProfile.getProfileId()==99) continue;
	        LoggingFW.log(20000, CLASS_NAME, "Merging profile " + targetProfile.getProfileId() + " with new updates");
			pMerger.mergeProfile(targetProfile, source);
		}
		
		// With reset false the merged profiles stay as they are in REProfileManager.
		if(reset) REProfileManager.getInstance().resetAllProfiles();
		
		// Delete Profile from config directory; it is not needed there any more
		configFile.delete();
	}
	
	/**
	 * Returns the xml representation of this object 
	 */
	public String print() {
		// Writes resources in a fixed order regardless of the table's contents, using -1 and "-1"
		// for any missing entry.
		VersionManagerAdapter adapter = new VersionManagerAdapter();
		return adapter.createVersionManagerString(this);
	}
	
	/**
	 * Contacts the website and fetches the latest features,
	 *
	 */
	public void readLatestFeatures() {
		try {
			// Fetch failures are logged and leave an empty list rather than null.
			latestFeatureList = TGlob.fetchUrl("http://www.vendor.example/updates/LatestFeatureList.htm");
		} catch (SynametricsException ex) {
			LoggingFW.log(40000, this, ex.getMessage());
			latestFeatureList = "";
		}
	}
	
	public void setEntity(int entityType, int buildNumber, String version, String resourceName, String destination) {
		// Keyed by resourceName, so an entry read from the remote XML replaces the local one of
		// the same name.
		entities.put(resourceName, new SMEntity(entityType, buildNumber, version, resourceName, destination));
	}
	
	/**
	 * Sends the license info, truncated to 255 characters, to the version check page.
	 */
	private void sendLicenseInfo() {
		String resourceName = "";
		String licInfo = "";
		try {
			// Any read, encoding or fetch error is caught by the single handler below and only
			// logged.
			licInfo = TGlob.getFileContents(LICENSE_FILE_PATH);
			licInfo = URLEncoder.encode(licInfo, "UTF-8");
			// Truncation happens after encoding, so the 255-character limit applies to the encoded
			// text; a 300-character encoded value keeps its first 255 characters.
			if(licInfo!=null && licInfo.length() > 0) {
				if (licInfo.length() > 255) {
					licInfo = licInfo.substring(0, 255);
				}
			} else {
				licInfo = "#Not available";
			}
			resourceName = "http://www.vendor.example/SpamMarshallWeb/CheckVersion.jsp?origin=" + licInfo;
			// The reply is ignored; the request itself is the only effect.
			TGlob.fetchUrl(resourceName);
		} catch(Exception e) {
			
			LoggingFW.log(10000, this, e.getMessage());
			// any failure here is ignored
		}	
	}	

	public void setLatestFeatureList(String newValue) {
		// Called by VersionManagerAdapter after parsing; a null value is read back as an empty
		// string by getLatestFeatureList.
		latestFeatureList = newValue;
	}
}
