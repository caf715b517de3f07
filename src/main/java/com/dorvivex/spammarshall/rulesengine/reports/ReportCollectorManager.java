package com.dorvivex.spammarshall.rulesengine.reports;

import com.dorvivex.spammarshall.rulesengine.AutoUpdateStatus;
import com.dorvivex.spammarshall.util.ArchiveConfigFiles;
import com.dorvivex.spammarshall.util.EngineStarter;
import com.dorvivex.spammarshall.util.NameIntegerPair;
import com.dorvivex.spammarshall.util.SmtpQueue;
import com.dorvivex.spammarshall.util.SpamMarshallConfig;
import com.dorvivex.spammarshall.util.SynametricsMail;
import com.dorvivex.spammarshall.util.VersionManager;
import com.synametrics.commons.exception.SynametricsException;
import com.synametrics.commons.util.TGlob;
import com.synametrics.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;

import javax.mail.internet.MimeMessage;

public class ReportCollectorManager {
	
	
	private final long saveInterval = 600000L;	// save every ten minutes
	
	private Holder holder;
	private Hashtable collectors = new Hashtable(5);
	private long serverStartTime = System.currentTimeMillis();
	private static ReportCollectorManager instance = null;
	
	private ReportCollectorManager(){
		// unless this is Spam Marshall Web, we start the task that saves the collected data
		if(System.getProperty("IsSpamMarshallWeb", "false").equalsIgnoreCase("false")){
			startSaveTask();
		}
	}
	
	private void checkForUpdates(){
		// This method is called when the date changes. It waits a minute, then either installs
		//	the required updates and restarts, or notifies the admin that an update is available.
		Runnable task = new Runnable(){
			public void run() {
				try {
					Thread.sleep(60000);
				} 
				catch (InterruptedException ex) {
				}				

				VersionManager vMan = new VersionManager();
				if(vMan.isUpdateRequired(null)){
					if(SpamMarshallConfig.getInstance().isAutoUpdateEnabled()){
						LoggingFW.log(20000, this, "Downloading new files as part of auto update");
						
						// The following is a blocking call, so the thread gets blocked until the download is complete.
						vMan.downloadRequiredResourcesST(AutoUpdateStatus.getInstance());
						SpamMarshallConfig.getInstance().setSendAutoUpdateNotification(true);
						SpamMarshallConfig.getInstance().saveConfig();
						LoggingFW.log(20000, this, "Restarting rules engine after auto update");

						EngineStarter.restarting = true;
						System.exit(0);
					}
					else{
						sendUpdateAvailableEmail();
					}
				}
				else{
					LoggingFW.log(20000, this, "No updates are required. All files are up to date");
				}
			}
		};
		
		Thread th = new Thread(task);
		th.start();
		
	}
	private ArrayList createMonthReportFileNames(int year, int month, int profileId){
		ArrayList result = new ArrayList();
		String reportsDirectory = System.getProperty("ReportsDirectory", "Reports");
		Calendar calendar = GregorianCalendar.getInstance();
		StringBuffer answer = null;

		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		int maxDaysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		
		for(int count = 1; count <= maxDaysInMonth; count++){
			answer = new StringBuffer(16);
			answer.append(reportsDirectory).append(TGlob.FILE_SEP).append(profileId).append("_").
						append(year).append(padZero(month)).append(padZero(count)).
						append(".smr");
			result.add(answer);
		}
			
		
		return result;
	}
	
	private String reportFileName(int profileId, int dayDiff){
		String reportsDirectory = System.getProperty("ReportsDirectory", "Reports");
		Calendar todayDiff = GregorianCalendar.getInstance();
		StringBuffer answer = new StringBuffer(16);
		
		todayDiff.add(Calendar.DATE, dayDiff);
		
		int year = todayDiff.get(Calendar.YEAR);
		int month = todayDiff.get(Calendar.MONTH) + 1;	// note different philosophies. Calendar starts at zero and the front end starts at 1.
		int day = todayDiff.get(Calendar.DATE);
		
		answer.append(reportsDirectory).append(TGlob.FILE_SEP).append(profileId).append("_").append(year).append(padZero(month)).append(padZero(day)).append(".smr");
		return answer.toString();
	}
	
	private String reportFileName(int profileId, Date reportDate){
		String reportsDirectory = System.getProperty("ReportsDirectory", "Reports");
		File reportsDir = new File(reportsDirectory);
		if(!reportsDir.exists()){
			if(!reportsDir.mkdir()){
				LoggingFW.log(40000, this, "Unable to create the Reports directory");
				return "";
			}
		}
		
		StringBuffer answer = new StringBuffer(16);
		answer.append(reportsDirectory).append(TGlob.FILE_SEP).append(profileId).append("_").append(TGlob.calculateDateString(reportDate)).append(".smr");
		LoggingFW.log(10000, this, "Report file name for profile id " + profileId + " is " +  answer.toString());
		return answer.toString();
	}

	private String reportFileName(int profileId){
		String reportsDirectory = System.getProperty("ReportsDirectory", "Reports");
		File reportsDir = new File(reportsDirectory);
		if(!reportsDir.exists()){
			if(!reportsDir.mkdir()){
				LoggingFW.log(40000, this, "Unable to create the Reports directory");
				return "";
			}
		}
		
		GregorianCalendar today = new GregorianCalendar();
		StringBuffer answer = new StringBuffer(16);
		answer.append(reportsDirectory).append(TGlob.FILE_SEP).append(profileId).append("_").append(TGlob.calculateDateString()).append(".smr");
		LoggingFW.log(10000, this, "Report file name for profile id " + profileId + " is " +  answer.toString());
		return answer.toString();
	}

	public ArrayList generateHistoricalMonthlyReport(int year, int month, int profileId, int sortOrder){
		Calendar calendar = GregorianCalendar.getInstance();
		ArrayList result = new ArrayList();
		ReportCollector r;
		HistoricCountHolder tmp = null;
		
		if (year > calendar.get(Calendar.YEAR)) // Check for case that entered year > current year
			return null;
			
		ArrayList listOfReportFiles = createMonthReportFileNames(year, month, profileId);
		
		for(int count = 0; count < listOfReportFiles.size(); count++){
			r = loadCollector(""+listOfReportFiles.get(count));
			tmp = new HistoricCountHolder();
			if(r != null){
				tmp.setSortOrder(sortOrder);				
				tmp.setGoodCount(r.getGoodCount());
				tmp.setSpamCount(r.getSpamCount());
				tmp.setPossibleSpamCount(r.getPossibleSpamCount());
				tmp.setReportDate(new Date(r.getReportCreationTime()));
				tmp.calculateTotalEmails();
				
				result.add(tmp);
			}
		}
		
		// Now sort before we return the result
		
		Collections.sort(result);
		

		return result;
	}

	/**
		This method generates a report of statistics for the period requested.
	*/
	public ArrayList generateHistoricalReport(int numDays, int profileId, int sortOrder){
		ArrayList result = new ArrayList();
		ReportCollector r;
		HistoricCountHolder tmp = null;
		
		for(int count = 0; count < numDays; count++){
		
			r = loadCollector(reportFileName(profileId, -count));
			if(r != null){
				tmp = new HistoricCountHolder();
				tmp.setSortOrder(sortOrder);
				
				tmp.setGoodCount(r.getGoodCount());
				tmp.setSpamCount(r.getSpamCount());
				tmp.setPossibleSpamCount(r.getPossibleSpamCount());
				tmp.setReportDate(new Date(r.getReportCreationTime()));
				tmp.calculateTotalEmails();
				
				result.add(tmp);
			}
		}
		
		// Now sort before we return the result
		
		Collections.sort(result);
		
	
		return result;
	}
	
	public ArrayList generateHistoricalYearlyReport(int year, int profileId, int sortOrder){
		Calendar calendar = GregorianCalendar.getInstance();
		if (year > calendar.get(Calendar.YEAR)) // Check for case that entered year > current year
			return null;
		
		ArrayList result = new ArrayList();
		HistoricCountHolder tmp = null;
		
		int goodCount = 0;
		int spamCount = 0;
		int possibleSpamCount = 0;
		
		for (int count = 0; count < 12; count++)
		{
			ArrayList monthlyList = generateHistoricalMonthlyReport(year,count+1,profileId,sortOrder);
			
			if (monthlyList.size() > 0)
			{
				for (int count2 = 0; count2 < monthlyList.size(); count2++)
				{
					goodCount = goodCount + ((HistoricCountHolder)monthlyList.get(count2)).getGoodCount();
					spamCount = spamCount + ((HistoricCountHolder)monthlyList.get(count2)).getSpamCount();
					possibleSpamCount = possibleSpamCount + ((HistoricCountHolder)monthlyList.get(count2)).getPossibleSpamCount();
				}
		
				tmp = new HistoricCountHolder();
				tmp.setSortOrder(sortOrder);				
				tmp.setGoodCount(goodCount);
				tmp.setSpamCount(spamCount);
				tmp.setPossibleSpamCount(possibleSpamCount);
				calendar.set(Calendar.MONTH, count);
				calendar.set(Calendar.DATE, 1);
				tmp.setReportDate(calendar.getTime());
				tmp.calculateTotalEmails();
				
				result.add(tmp);
				
				goodCount = 0;
				spamCount = 0;
				possibleSpamCount = 0;
			}
			
		}
		
		// Now sort before we return the result
		
		Collections.sort(result);
		
	
		return result;		
	}


	/**
		This method generates a consolidated report of all offending IP's 
		for a given number of days
	*/
	public ArrayList generateIPReport(int numDays, int profileId){
		ArrayList result = new ArrayList();
		HistoricCountHolder tmp = null;
		ReportCollector r;
		Hashtable tempHolder = new Hashtable(4999);		// that's a lot of IP's <g>

		for(int count = 0; count < numDays; count++){
			if(count == 0){
				r = getCollector(profileId); // To include today's count in the calculation
			}
			else{
				r = loadCollector(reportFileName(profileId, -count));
			}
			if(r != null){
				ArrayList oneDayResult = r.getSpammersIP();
				for(int i = 0; i < oneDayResult.size(); i++){
					NameIntegerPair nip = (NameIntegerPair) oneDayResult.get(i);
					// keep track of the number of times the IP Address was seen. If the first
					//	time then simply keep count, else add to the last count
					Integer ipCount = (Integer) tempHolder.get(nip.getName());
					if(ipCount == null){
						ipCount = new Integer(nip.getIntValue());
					}
					else{
						ipCount = new Integer(ipCount.intValue() + nip.getIntValue());
					}
					tempHolder.put(nip.getName(), ipCount);
				}
			}
		}
		
		if(tempHolder.size() > 0){
			String oneIP;						// temporary IP host name
			Integer ipCount;					// the count of how many times this IP was blocked
			Enumeration keys = tempHolder.keys();
			while(keys.hasMoreElements()){
				oneIP = (String) keys.nextElement();
				ipCount = (Integer) tempHolder.get(oneIP);
				NameIntegerPair nip = new NameIntegerPair(oneIP, ipCount);
				result.add(nip);
			}
			return result;
		}
		else{
			return result;
		}
	}
	
	public synchronized ReportCollector getCollector(int profileId, boolean forceRead){
		ReportCollector candidate = (ReportCollector) collectors.get(new Integer(profileId));
		if(candidate == null || forceRead){
			candidate = loadCollector(profileId);
			collectors.put(new Integer(profileId), candidate);
		}
		return candidate;
	}
	
	public ReportCollector getCollector(int profileId){
		return getCollector(profileId, false);
	}
	
	public Holder getHolder(){
		if(holder == null){
			holder = loadHolder();
		}
		return holder;
	}
	
	public static synchronized ReportCollectorManager getInstance(){
		if(instance == null){
			instance = new ReportCollectorManager();
		}
		return instance;
	}
	
	public long getServerStartTime(){
		return serverStartTime;
	}
		
	public static void main(String[] args){
		ReportCollector col = ReportCollectorManager.getInstance().getCollector(1, false);
		
		ReportCollectorManager.getInstance().saveAllCollectors();
	}

	/**
		This method returns a two digit number in String format. For numbers less 
		than 10, the method pads a zero before the number. For other numbers it does not.
	*/
	public String padZero(int valueInt){
		String value = new String(" " + valueInt);
		value = value.trim();
		if(value.length() == 1){
			char temp = value.charAt(0);
			value = "0" + temp;
			return value;
		}
		else{
			return value;
		}
	}
	
	/**
		Starts a thread that saves all collectors every ten minutes. When the date
		has changed, it sends status emails, initializes the data of each
		ReportCollector for the new day, archives the config files and checks for updates.
	*/
	private void startSaveTask(){
		if(SpamMarshallConfig.CURRENT_PROG == 4
			|| SpamMarshallConfig.CURRENT_PROG == 5
			|| SpamMarshallConfig.CURRENT_PROG == 6){
				return;
			}
		Runnable task = new Runnable(){
			public void run(){
				while(true){
					String dateBeforeSave = TGlob.calculateDateString();	// today's date
					
					try{
						Thread.currentThread().sleep(saveInterval);	// save every ten minutes
					}
					catch(InterruptedException ex){
						break;										// end the thread
					}
					
					saveAllCollectors();
					
					if(!dateBeforeSave.equals(TGlob.calculateDateString())){
						// now it's a new day. First send status emails, then reset counters
						sendStatusEmails();	
						initializeAllCollectorData();
						// each midnight we archive the config files and save them as a zip file
						new ArchiveConfigFiles().createConfigArchive("config", true);
												
						// each midnight we call checkForUpdates()
						checkForUpdates();
					}
				}
			}
		};
		Thread th = new Thread(task);
		th.start();
	}
	
	private ReportCollector loadCollector(String fileName){
		File reportFile = new File(fileName);
		if(reportFile.exists()){
			try{
				return (ReportCollector) TGlob.deserializeObjectFromFile(false, fileName);
			}
			catch(IOException ex){
				LoggingFW.log(40000, this, ex.getMessage());
				return null;
			}
			catch(ClassNotFoundException ex){
				LoggingFW.log(40000, this, ex.getMessage());
				return null;
			}
		}
		else{
			return null;
		}
	}

	public ReportCollector readCollector(int profileId, Date reportDate){
		GregorianCalendar today = new GregorianCalendar();
		today.setTimeInMillis(System.currentTimeMillis());
		String fileName = reportFileName(profileId, reportDate);
		long lastNight = TGlob.calculateMidnightTime();
		if(reportDate.getTime() < lastNight){	// selected report is for sometime before midnight, i.e., for the past
			return loadCollector(fileName);
		}
		else{
			// Either the report is not yet created or the user has requested the current day report, so return the current one
			return getCollector(profileId);
		}
	}
	
	private ReportCollector loadCollector(int profileId){
		String fileName = reportFileName(profileId);
		File reportFile = new File(fileName);
		if(reportFile.exists()){
			try{
				return (ReportCollector) TGlob.deserializeObjectFromFile(false, fileName);
			}
			catch(IOException ex){
				LoggingFW.log(40000, this, ex.getMessage());
				return new ReportCollector(profileId);
			}
			catch(ClassNotFoundException ex){
				LoggingFW.log(40000, this, ex.getMessage());
				return new ReportCollector(profileId);
			}
		}
		else{
			return new ReportCollector(profileId);
		}
	}
	
	private Holder loadHolder(){
		String fileName = "config" + TGlob.FILE_SEP + "marshalls.dat";
		File holderfile = new File(fileName);
		if(holderfile.exists()){
			try{
				Holder aSavedHolder = (Holder) TGlob.deserializeObjectFromFile(false, fileName);
				if(aSavedHolder.getUsers() == null){
					LoggingFW.log(30000, this, "No users found in the marshalls.dat. Will create a new Holder");
					aSavedHolder = new Holder();
				}
				return aSavedHolder;
			}
			catch(IOException ex){
				LoggingFW.log(40000, this, ex.getMessage());
				return new Holder();
			}
			catch(ClassNotFoundException ex){
				LoggingFW.log(40000, this, ex.getMessage());
				return new Holder();
			}
		}
		else{
			return new Holder();
		}
	}
	
	private synchronized void initializeAllCollectorData(){
		Iterator allCollectors = collectors.values().iterator();
		ReportCollector oneCollector;
		while(allCollectors.hasNext()){
			oneCollector = (ReportCollector) allCollectors.next();
			oneCollector.initializeData();
		}		
	}
			
	/**
		This method saves all the collectors in memory to the hard disk. It is called
		every ten minutes by the save task. Collectors for profiles 0 and 99 are not saved.
	*/
	public synchronized void saveAllCollectors(){
		Iterator allCollectors = collectors.values().iterator();
		ReportCollector oneCollector;
		while(allCollectors.hasNext()){
			oneCollector = (ReportCollector) allCollectors.next();
			saveReportCollector(oneCollector);
		}
	}
	
	public void saveHolder(){
		if(holder == null){
			// the Holder was never loaded, so there is nothing to save
			return;
		}
		
		String fileName = "config" + TGlob.FILE_SEP + "marshalls.dat";
		try{
			TGlob.serializeObjectToFile(false, holder, fileName);
		}
		catch(IOException ex){
			LoggingFW.log(40000, this, ex.getMessage());
		}
	
	}
	
	public void saveReportCollector(ReportCollector aCollector){
		// The counts go to the file of the day they were collected on: the first save after
		// midnight still holds the day before
		String fileName = reportFileName(aCollector.getProfileId(), new Date(aCollector.getReportCreationTime()));

		// I am not sure the following condition will ever be reached
		if(aCollector.getProfileId() == 0 || aCollector.getProfileId() == 99){
			return;
		}
		
		try{
			TGlob.serializeObjectToFile(false, aCollector, fileName);
		}
		catch(IOException ex){
			LoggingFW.log(40000, this, ex.getMessage());
		}
	}

	public void sendStatusEmails(){
		Enumeration values = collectors.elements();
		ReportCollector oneCollector;
		while(values.hasMoreElements()){
			oneCollector = (ReportCollector) values.nextElement();
			oneCollector.sendStatusEmail();
		}
	}
	
	/**
		We arrive here only if we are not in auto update mode
	
		If new version is available, emails admin asking them to upgrade. This method 
		is called from the thread started by checkForUpdates(). The user just receives
		a notification email and it's up to the user to download the required version.
	*/
	private void sendUpdateAvailableEmail(){
		
		Hashtable keywords = new Hashtable(11);
		
		String messageFileName = "config/UpdateAvailable.txt";
		// check to see if the file exists or not
		File msgFile = new File(messageFileName);
		if(!msgFile.exists()){
			// need to download this file
			try{
				String msgFileContent = TGlob.fetchUrl("http://www.product-vendor.example/updates/UpdateAvailable.txt");

				// now create the file
				TGlob.saveToFile(msgFile, msgFileContent);
			}
			catch(SynametricsException ex1){
				LoggingFW.log(40000, this, "Unable to fetch UpdateNotification.txt file from Spam Marshall's web site");
				return;
			}
		}

		// add new features. This is not required if there are no new features
		String newFeatureList = "";		
		VersionManager vm = new VersionManager();
		vm.readLatestFeatures();
		keywords.put("NewFeatures", vm.getLatestFeatureList());
		

		// now read the file and send the email
		String[] emailRecipients = SynametricsMail.parseEmails(SpamMarshallConfig.getInstance().getAdminEmail());
		if(emailRecipients == null || emailRecipients.length == 0){
			LoggingFW.log(40000, this, "Unable to status email. Recipients' address is invalid. Value = " + SpamMarshallConfig.getInstance().getAdminEmail());
			return;
		}
		String emailMessage = TGlob.includeFile(messageFileName, keywords);
		MimeMessage msg = null;

		try{
		String eSubject = "New update available for Spam Marshall version " + vm.getVersion("SpamMarshall.jar") + " build " + vm.getBuildNumber("SpamMarshall.jar");
		msg = SynametricsMail.sendMessage("", emailMessage, eSubject, emailRecipients[0], "", "", "Spam Marshall Admin Console", emailRecipients[0], true, false);
		String rfcMsg = SynametricsMail.getRfc822String(msg);
		SmtpQueue.getInstance().pushInQueue(rfcMsg, SpamMarshallConfig.getInstance().getAdminEmail());
		SpamMarshallConfig.getInstance().setSendAutoUpdateNotification(false);
		SpamMarshallConfig.getInstance().saveConfig();
		}
		catch(SynametricsException ex){
			LoggingFW.log(40000, this, "Unable to send email to queue. " + ex.getMessage());
		}
	}
	
}
