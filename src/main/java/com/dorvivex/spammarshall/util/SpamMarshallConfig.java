/*
 * Holds the program's settings as one shared object that starts with field defaults and is then
 * filled in by SpamMarshallAdapter. getInstance and getInstanceForWeb share one static instance,
 * so whichever runs first decides whether the settings file was read. After that, refresh reloads
 * the settings into the same object and saveConfig writes it back through the adapter. Several
 * getters and setters swap blank values for defaults, and one int field stores three independent
 * donation choices as bit flags. The static CURRENT_PROG field, set to one of the PROG constants,
 * decides whether appendDisclaimer can ever return true.
 */
package com.dorvivex.spammarshall.util;

import com.synametrics.commons.util.logging.LoggingFW;

import java.util.ArrayList;

/**
 * Singleton holding SpamMarshall's configuration settings.
 */
public class SpamMarshallConfig
{	
	/**
	 * Stays -1 until a caller assigns one of the program constants below; appendDisclaimer
	 * compares it with PROG_SPAM_MARSHALL.
	 */
	public static int CURRENT_PROG  = -1;
	
	public static final int PROG_SPAM_MARSHALL = 1;
	public static final int PROG_POP_MARSHALL  = 2;
	public static final int PROG_WEB_MARSHALL  = 3;
	public static final int PROG_CONTROL_PANEL = 4;
	public static final int PROG_WEB_SITE 	   = 5;
	public static final int PROF_SM_STARTER    = 6;
	
	private boolean	logConsoleStatements; 
	/**
	 * Starts true, unlike the other boolean flags, so it stays on unless the reader or a caller
	 * turns it off.
	 */
	private boolean spamWall = true;
	private int    maxConnections; 
    private String smtpSignature;
    private String smtpHost;
    private String smtpUser;
    private String smtpPassword;
    private String smtpBindIP;

    private int smtpRetryCount;
    private int smtpRetryInterval;

    private int webServerPort;
    private String userId;
    private String password;
    private String ntServiceCommand;
    private boolean ldapLookupRequired;
    private String  ldapServerHost;
    private String  ldapUser;
    private String  ldapRootName; 
    private int port;
    /**
     * Both SMTP ports start at 25 and keep that value unless the reader or a setter replaces it.
     */
    private int proxySmtpPort = 25;
    private String targetSmtpHost = "203.0.113.199";

    private String encryptedLdapPwd;

    private	boolean allowRemoteRestart;
    private String dnsServer = "";
    private boolean  honeyPot;
    
    private int donate;
    private String donationEmail;

    private String vmParams;
    private String jvmPath;
    private String jdbcClassName;
    private int  	archiveAfter;
    // true if a database is used to store rules, false if an XML file is used.
    private	boolean dbUsedForPersistence;
    private boolean rewriteEmailBeforeSending;
    private String dbUrl;
    private int targetSmtpPort = 25;
    private boolean isExchange55;
    /**
     * Raw list that getPopFetchList returns by reference, so any change a caller makes to it
     * changes this configuration's list too.
     */
    private ArrayList popFetchList;
    /**
     * Starts at 500 unless the reader or setLdapScore replaces it.
     */
    private int ldapScore = 500;
    private int proxyNoopInterval;
    private int popFetchInterval;
    private boolean popFetchEnabled;
    private boolean sendSMTPErrorWhenQuarantined;
    private boolean sendAutoUpdateNotification;
    private boolean statusEmailNotification;
	private String emailLogFileName;
    private int challengeResponseThreshold;
    private String challengeResponseEmail;
    private boolean challengeResponseEnabled;
    private String adminEmail;
    private boolean verifyWithExchange; 
    private boolean submitPhishing;
    private boolean autoUpdateNotificationEnabled;
    private boolean autoUpdateEnabled;
    private boolean multiDomain; 
    private boolean smtpAuthRequired;
    private boolean includeRecipientInLiveUpdate;
    private boolean donationsAccepted;
	
	public boolean isPopFetchEnabled() {
		return popFetchEnabled;
	}
	public int getPopFetchInterval() {
		return popFetchInterval;
	}
	public int getProxyNoopInterval() {
		return proxyNoopInterval;
	}
	public ArrayList getPopFetchList() {
		return popFetchList;
	}
    
    // For Singleton implementation of the class
    private static SpamMarshallConfig instance = null;

    /**
     * Private so that objects come only from the two synchronized factory methods; the flag
     * decides whether the settings file is read now or the fields keep their defaults.
     */
    private SpamMarshallConfig( boolean readConfig )
    {
    	// The list is created before reading, so the reader has a non-null, empty list to work
    	// with even when no fetch entries are configured.
    	popFetchList = new ArrayList( 10 );
		if ( readConfig )
		{
			SpamMarshallAdapter sma  = new SpamMarshallAdapter();
	        // A failed first read ends the JVM with exit status 0 after logging, whereas refresh
	        // reports the same failure by returning false.
	        if (!sma.readSpamMarshallConfig( this ))
	        {
		        LoggingFW.log( 50000, this, "Could not read SpamMarshall's configuration file. Server will now exit" );
	        	System.exit(0);
	        }
		}
        LoggingFW.log( 10000, this, dbUsedForPersistence?"Database will be used to store rules":"XML file will be used to store rules" );
    }

    /**
     * Returns true only when CURRENT_PROG equals PROG_SPAM_MARSHALL and the type string from
     * IjazatNama matches one of three letters, ignoring case.
     */
    public boolean appendDisclaimer()
    {
    	// Checked first, so no IjazatNama is created for the other programs.
    	if ( CURRENT_PROG != PROG_SPAM_MARSHALL ) {
    		return false;
    	}
		// A new IjazatNama is created on every call, so the answer is not cached between calls.
		IjazatNama ijazatNama;
		ijazatNama = new IjazatNama();
		String pType = ijazatNama.getPType();

		if (pType.equalsIgnoreCase("Q") || pType.equalsIgnoreCase("F")
				|| pType.equalsIgnoreCase("X")) {
			return true;
		}else{
			return false;
		}    	
    }
    
    public String getAdminEmail()
	{
		return adminEmail;	
	}

    /**
     * Returns the value of the "app.root.directory" system property, or the
     * current working directory ("user.dir") if it has not been set.
     * @return The path of the directory where SpamMarshall is installed.
     */
    public String getAppRootDirectory()
    {
        return System.getProperty("app.root.directory", System.getProperty("user.dir"));
    }

    public int getArchiveAfter() {
		return archiveAfter;
	}
    public String getChallengeResponseEmail() {
		return challengeResponseEmail;
	}

    public int getChallengeResponseThreshold() {
		return challengeResponseThreshold;
	}
    
    public String getDbUrl() {
		return dbUrl;
	}
    
    /**
     * Plain-text variant with CRLF line breaks between the dashed rule lines; getDisclaimerHtml
     * gives the same message using br tags, a link and an image.
     */
    public String getDisclaimer()
    {
		return "-------------------------------------------------------\r\n" +
				"You don't pay to get spam, why pay to clean it.\r\n" +
				"Visit http://www.filterproduct.example for details and free downloads.\r\n" +
		        "-------------------------------------------------------";
    }
    
    public String getDisclaimerHtml()
    {
        return  "You don't pay to get spam, why pay to clean it.<br> " +
                "Visit <a href=\"http://www.filterproduct.example\">http://www.filterproduct.example</a> for details<br> " +
                "<a href=\"http://www.filterproduct.example\" target=\"_blank\"><img src=\"http://www.filterproduct.example/app/images/logo-g.gif\" border=\"0\"></a>";
	}

    public String getDnsServer() {
    	return dnsServer;
    }

    public int getDonate() {
		return donate;
	}

    /**
     * A null, empty or whitespace-only value gives a fixed fallback address, but the field itself
     * is left unchanged.
     */
    public String getDonationEmail() {
        if (donationEmail == null || donationEmail.trim().length() == 0) {
			return "donations@filterproduct.example";
		}
		return donationEmail;
	}
    
	/**
	 * Only null is replaced by the empty string; an empty or blank value set earlier is returned
	 * as it is.
	 */
	public String getEmailLogFileName() {
		if (emailLogFileName==null){
			return "";
		}
		return emailLogFileName;
	}
	
    public String getEncryptedLdapPwd() {
		return encryptedLdapPwd;
	}


	/**
     * Returns an instance of SpamMarshallConfig
     * @return The instance of SpamMarshallConfig
     */
    public static synchronized SpamMarshallConfig getInstance()
    {
        // Both factory methods lock the class, so only one object is ever created. If getInstance
        // runs first, the settings file is read and dbUsedForPersistence keeps whatever the reader
        // set.
        if (instance == null)
        {
            instance = new SpamMarshallConfig(true);
        }
        return instance;
    }
    // The following code is for Singleton Implementation mechanism
    public static synchronized SpamMarshallConfig getInstanceForWeb()
    {
	    // If getInstance already created the object, this returns it unchanged, and the database
	    // override below does not apply.
	    if (instance == null)
	    {
	        instance = new SpamMarshallConfig(false);
	        // Set after the constructor without reading the file, so the web object always starts
	        // with database persistence on and the other fields at their defaults.
	        instance.dbUsedForPersistence = true; // Force DB for web server to use database
	    }

	    return instance;
    }

    public String getJdbcClassName() {
		return jdbcClassName;
	}

    public String getJvmPath() {
		return jvmPath;
	}
    /**
     * Reads the same field as getEncryptedLdapPwd, and setLdapPwd writes the same field as
     * setEncryptedLdapPwd, so the two pairs of methods cannot differ.
     */
    public String getLdapPwd() {
		return encryptedLdapPwd;
	}

    public String getLdapRootName() {
		return ldapRootName;
	}
    
    public int getLdapScore() {
		return ldapScore;
	}
    public String getLdapServerHost() {
		return ldapServerHost;
	}
    
    public String getLdapUser() {
		return ldapUser;
	}
    public int getMaxConnections() {
		return maxConnections;
	}
    
    /**
     * A configured non-blank command always wins. Otherwise the result depends on the os.name
     * system property: a name containing "windows" gives the net start command, and any other name
     * gives the empty string.
     */
    public String getNtServiceCommand()
    {
    	if (ntServiceCommand != null && ntServiceCommand.trim().length() != 0)
    	{
    		return ntServiceCommand;
    	}
		// Lower-cased so that "Windows 10" and "windows" both match the substring test.
		String os = System.getProperty("os.name").toLowerCase();

        // -------------- Windows ----------------------------- //
        if (os.indexOf("windows") >= 0)
        {
    	    return "net start SpamMarshall";
        }
        
        return "";
    }

    public String getPassword() {
		return password;
	}
    public int getPort() {
		return port;
	}

    public int getProxySmtpPort() {
		return proxySmtpPort;
	}

    public String getSmtpBindIP() {
        return smtpBindIP;
    }

    /**
     * Treats whitespace-only values as missing, which is broader than setSmtpHost, which replaces
     * only null or "".
     */
    public String getSmtpHost() {
        if (smtpHost == null || smtpHost.trim().length() == 0) {
			return "localhost";
		}
		return smtpHost;
	}

    public String getSmtpPassword() {
    	return smtpPassword;
    }

    public int getSmtpRetryCount() {
    	return smtpRetryCount;
    }

    public int getSmtpRetryInterval() {
    	return smtpRetryInterval;
    }

    public String getSmtpSignature() {
        return smtpSignature;
    }
    
    public String getSmtpUser() {
    	return smtpUser;
    }

    public String getTargetSmtpHost() {
        return targetSmtpHost;
    }

    public int getTargetSmtpPort(){
        return targetSmtpPort;    
    }

    public String getUserId() {
        return userId;
    }

    /**
     * A null or blank value is replaced in the field itself, so later calls and anything that
     * reads the field after this return the default heap and logging-config options.
     */
    public String getVmParams() {
    	
    	if (vmParams == null || vmParams.trim().length() == 0)
    	{
    		vmParams="-Xmx512m -DLoggingConfigFile=logconfig.xml";
    	}
    	
		return vmParams;
	}

	public int getWebServerPort() {
        return webServerPort;
    }

    public boolean isAllowRemoteRestart() {
		return allowRemoteRestart;
	}

	public boolean isAutoUpdateEnabled() {
		return autoUpdateEnabled;
	}
	
	public boolean isAutoUpdateNotificationEnabled() {
		return autoUpdateNotificationEnabled;
	}
	
	public boolean isChallengeResponseEnabled() {
		return challengeResponseEnabled;
	}

    public boolean isDbUsedForPersistence() {
		return dbUsedForPersistence;
	}

	/**
	 * The three isDonate methods test one bit each of donate: 1 for spam, 2 for possible spam, 4
	 * for good. A zero or negative value makes all three false. For example, donate 5 gives good
	 * true (5&4=4), possible spam false (5&2=0) and spam true (5&1=1).
	 */
	public boolean isDonateGood() {
		if (donate<=0) { 
			return false;
		}
		return (donate&4) == 4;
	}
	
    public boolean isDonatePossibleSpam() {
		if (donate<=0) { 
			return false;
		}
		return (donate&2) == 2;
	}
    public boolean isDonateSpam() {
		if (donate<=0) { 
			return false;
		}
		return (donate&1) == 1;
	}
    public boolean isDonationsAccepted() {
		return donationsAccepted; 
	}
    public boolean isHoneyPot() {
		return honeyPot;
	}
    
    public boolean isIncludeRecipientInLiveUpdate() {
		return includeRecipientInLiveUpdate;
	}
    public boolean isIsExchange55() {
		return isExchange55;
	}
    
    public boolean isLdapLookupRequired() {
		return ldapLookupRequired;
	}
    public boolean isLogConsoleStatements() {
		return logConsoleStatements;
	}
    
    public boolean isMultiDomain() {
		return multiDomain;
	}
    public boolean isRewriteEmailBeforeSending() {
		return rewriteEmailBeforeSending;
	}

    public boolean isSendAutoUpdateNotification() {
		return sendAutoUpdateNotification;
	}

    public boolean isSendSMTPErrorWhenQuarantined() {
		return sendSMTPErrorWhenQuarantined;
	}
    public boolean isSmtpAuthRequired() {
		return smtpAuthRequired;
	}
    
    public boolean isSpamWall() {
		return spamWall;
	}
    
    public boolean isStatusEmailNotification() {
		return statusEmailNotification;
	}
    
    public boolean isSubmitPhishing() {
		return submitPhishing;
	}
    
    public boolean isVerifyWithExchange() {
		return verifyWithExchange;
	}
    
    /**
     * Reloads into this same object without replacing it, so callers that hold the instance see
     * the new values; a failed read is reported as false and the process keeps running.
     */
    public boolean refresh()
    {
		SpamMarshallAdapter sma  = new SpamMarshallAdapter();
        if (!sma.readSpamMarshallConfig( this ))
        {
        	return false;
        }
        return true;
    }
    
    /**
     * Passes the whole object to the adapter and returns the adapter's success flag unchanged.
     */
    public boolean saveConfig()
    {
        SpamMarshallAdapter sma = new SpamMarshallAdapter();
        return sma.saveSpamMarshallConfig(this);
    }
    
    public void setAdminEmail(String adminEmail) {
		this.adminEmail = adminEmail;
	}
    
    public void setAllowRemoteRestart(boolean allowRemoteRestart) {
		this.allowRemoteRestart = allowRemoteRestart;
	}


    public void setArchiveAfter(int newValue) {
		archiveAfter = newValue;
	}

    public void setAutoUpdateEnabled(boolean autoUpdateEnabled) {
		this.autoUpdateEnabled = autoUpdateEnabled;
	}
    
    public void setAutoUpdateNotificationEnabled( boolean val ) {
		this.autoUpdateNotificationEnabled = val;
	}

    public void setChallengeResponseEmail(String challengeResponseEmail) {
		this.challengeResponseEmail = challengeResponseEmail;
	}

    public void setChallengeResponseEnabled(boolean challengeResponseEnabled) {
		this.challengeResponseEnabled = challengeResponseEnabled;
	}

    public void setChallengeResponseThreshold(int challengeResponseThreshold) {
		this.challengeResponseThreshold = challengeResponseThreshold;
	}

    public void setDbUrl(String dbUrl) {
		this.dbUrl = dbUrl;
	}
    
    public void setDbUsedForPersistence( boolean newValue )
    {
    	dbUsedForPersistence = newValue;	
    }
    
    /**
     * Null becomes the empty string before it is stored, so getDnsServer never returns null after
     * this call.
     */
    public void setDnsServer(String dnsServer) {
    	if (dnsServer == null){
    		dnsServer = "";
    	}
    	this.dnsServer = dnsServer;
    	// Also sets a JVM-wide system property, so code that reads default.dns.server sees the new
    	// server.
    	System.setProperty("default.dns.server", dnsServer);
    }

    // Donation can be Spam (1), Possible Spam (2) or Good (4)
    public void setDonate(int donate) {
		this.donate = donate;
	}
    
    /**
     * Setting true ORs the bit in. Setting false flips the bit with XOR only when isDonateGood
     * reports it set, so clearing a bit that is already clear does not turn it on. For example,
     * with donate 5, setDonateGood(false) leaves 1. The possible-spam and spam setters below
     * follow the same pattern with bits 2 and 1.
     */
    public void setDonateGood(boolean newValue) {
    	if (newValue) {
    		donate |= 0x4;
    	} else {
	    	// Because isDonateGood returns false when donate is zero or negative, the XOR is
	    	// skipped for such values and donate keeps its value.
	    	if (isDonateGood()) {
	    		donate ^= 0x4;
	    	} 
    	}
	}

    public void setDonatePossibleSpam(boolean newValue) {
    	if (newValue) {
    		donate |= 0x2;
    	} else {
	    	if (isDonatePossibleSpam()) {
	    		donate ^= 0x2;
	    	}
    	}
	}

    public void setDonateSpam(boolean newValue) {
    	if (newValue) {
    		donate |= 0x1;
    	} else {
	    	if (isDonateSpam()) {
	    		donate ^= 0x1;
	    	}
    	}
	}

    public void setDonationEmail(String donationEmail) {
		this.donationEmail = donationEmail;
	}
    
    public void setDonationsAccepted(boolean donationsAccepted) {
		this.donationsAccepted = donationsAccepted;
	}

    public void setEmailLogFileName(String emailLogFileName) {
		this.emailLogFileName=emailLogFileName;
	}

    public void setEncryptedLdapPwd( String pwd ) {
    	encryptedLdapPwd = pwd;
    }

    public void setHoneyPot(boolean honeyPot) {
		this.honeyPot = honeyPot;
	}
    
    public void setIncludeRecipientInLiveUpdate(boolean includeRecipientInLiveUpdate) {
		this.includeRecipientInLiveUpdate = includeRecipientInLiveUpdate;
	}

    public void setIsExchange55(boolean isExchange55) {
		this.isExchange55 = isExchange55;
	}
    
    public void setJdbcClassName(String jdbcClassName) {
		this.jdbcClassName = jdbcClassName;
	}

    /**
     * A null or blank path is stored as the relative path jre/bin/java, so getJvmPath returns null
     * only if no setter call has been made.
     */
    public void setJvmPath(String jvmPath) {
    	if (jvmPath == null || jvmPath.trim().length() == 0)
    	{
    		jvmPath="jre/bin/java";
    	}

    	this.jvmPath = jvmPath;
	}
    public void setLdapLookupRequired(boolean ldapLookupRequired) {
		this.ldapLookupRequired = ldapLookupRequired;
	}
    public void setLdapPwd( String ldapPwd ) {
    	encryptedLdapPwd = ldapPwd;
    }

    public void setLdapRootName(String ldapRootName) {
		this.ldapRootName = ldapRootName;
	}

    public void setLdapScore(int ldapScore) {
		this.ldapScore = ldapScore;
	}
    public void setLdapServerHost(String ldapServerHost) {
		this.ldapServerHost = ldapServerHost;
	}
    public void setLdapUser(String ldapUser) {
		this.ldapUser = ldapUser;
	}
    public void setLogConsoleStatements(boolean logConsoleStatements) {
		this.logConsoleStatements = logConsoleStatements;
	}
    public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}
    public void setMultiDomain(boolean multiDomain) {
		this.multiDomain = multiDomain;
	}
    public void setNtServiceCommand(String ntServiceCommand) {
        this.ntServiceCommand = ntServiceCommand;
    }
    public void setPassword(String password) {
        this.password = password;
    }

    public void setPopFetchEnabled(boolean popFetchEnabled) {
		this.popFetchEnabled = popFetchEnabled;
	}

    public void setPopFetchInterval(int popFetchInterval) {
		this.popFetchInterval = popFetchInterval;
	}

    /**
     * Replaces the list created in the constructor with the caller's object, without copying it;
     * passing null leaves getPopFetchList returning null.
     */
    public void setPopFetchList(ArrayList popFetchList) {
		this.popFetchList = popFetchList;
	}

    public void setPort(int port) {
        this.port = port;
    }

	public void setProxyNoopInterval(int proxyNoopInterval) {
		this.proxyNoopInterval = proxyNoopInterval;
	}

    public void setProxySmtpPort(int newValue) {
    	proxySmtpPort = newValue;
    }

    public void setRewriteEmailBeforeSending(boolean rewriteEmailBeforeSending) {
		this.rewriteEmailBeforeSending = rewriteEmailBeforeSending;
	}

    public void setSendAutoUpdateNotification(boolean sendAutoUpdateNotification) {
		this.sendAutoUpdateNotification = sendAutoUpdateNotification;
	}

    public void setSendSMTPErrorWhenQuarantined(boolean sendSMTPErrorWhenQuarantined) {
		this.sendSMTPErrorWhenQuarantined = sendSMTPErrorWhenQuarantined;
	}
    
    public void setSmtpAuthRequired(boolean newValue) {
    	smtpAuthRequired = newValue;
    }
    
    public void setSmtpBindIP(String newValue) {
    	smtpBindIP = newValue;
    }
    
    /**
     * Only null or the exact empty string become localhost here; a whitespace-only host is stored,
     * and getSmtpHost maps it to localhost when it is read.
     */
    public void setSmtpHost( String newValue ){
        if ( newValue == null || newValue.equals( "" )){
            smtpHost = "localhost";
        }
        else {
            smtpHost = newValue;
        }
    }

    public void setSmtpPassword(String newValue) {
    	smtpPassword  = newValue;
    }
    
    public void setSmtpRetryCount(int smtpRetryCount) {
    	this.smtpRetryCount = smtpRetryCount;
    }
    
    public void setSmtpRetryInterval(int smtpRetryInterval) {
    	this.smtpRetryInterval = smtpRetryInterval;
    }

    public void setSmtpSignature(String smtpSignature) {
    	this.smtpSignature = smtpSignature;
    }

    public void setSmtpUser(String newValue) {
    	smtpUser  = newValue;
    }

    public void setSpamWall(boolean spamWall) {
		this.spamWall = spamWall;
	}

	public void setStatusEmailNotification(boolean statusEmailNotification) {
		this.statusEmailNotification=statusEmailNotification;
	}

	public void setSubmitPhishing(boolean submitPhishing) {
		this.submitPhishing = submitPhishing;
	}

	/**
	 * No default is applied here, so null or blank values are stored as given, unlike setSmtpHost.
	 */
	public void setTargetSmtpHost(String targetSmtpHost) {
        this.targetSmtpHost = targetSmtpHost;
    }

    public void setTargetSmtpPort(int newValue) {
        targetSmtpPort = newValue;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVerifyWithExchange(boolean verifyWithExchange) {
		this.verifyWithExchange = verifyWithExchange;
	}
    /**
     * Stores the value as given; a blank value is replaced with the default only later, when
     * getVmParams is called.
     */
    public void setVmParams(String vmParams) {
		this.vmParams = vmParams;
	}
    public void setWebServerPort(int webServerPort) {
        this.webServerPort = webServerPort;
    }
}
