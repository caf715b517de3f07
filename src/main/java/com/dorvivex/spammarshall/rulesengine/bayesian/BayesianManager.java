package com.dorvivex.spammarshall.rulesengine.bayesian;

import com.dorvivex.spammarshall.util.ScheduledTask;
import com.dorvivex.spammarshall.util.ScheduledTaskManager;
import com.dorvivex.spammarshall.util.SpamMarshallConfig;
import com.synametrics.commons.util.TGlob;
import com.synametrics.commons.util.logging.LoggingFW;

import java.io.File;

/**
 * Holds one profile's ham and spam word lists, loads them from disk on creation and saves them
 * periodically as a scheduled task.
 */
public class BayesianManager implements ScheduledTask {

    private String hamFilePrefix = "config/HamWords";
    private String spamFilePrefix = "config/SpamWords";

    private WordList hamList;
    private int profileId;
    private WordList spamList;
    private BayesianFilter bayesianFilter = null;

    /**
     * Constructor for a Bayesian Manager
     */
    public BayesianManager(int profileId) {
        LoggingFW.log(10000, this, "Loading Bayesian Manager for profile " + profileId);

        // saveWordList builds the same suffix; the two must match or saved lists are not reloaded
        // for this profile.
        String profileString = "_" + TGlob.padStringR("" + profileId, 3, '0') + ".dat";

        File sFile = new File(spamFilePrefix + profileString);
        File hFile = new File(hamFilePrefix + profileString);

        this.profileId = profileId;
        this.spamList = new WordList();
        this.hamList = new WordList();

        // Only read if it exists
        if (sFile.exists()) {
            // readWordList can fall back to the "_bak" file, but it is only reached here when the
            // main file exists.
            spamList.readWordList(spamFilePrefix + profileString);
            LoggingFW.log(10000, this, "Corpus Count: " + spamList.getCorpusCount());
        }
        if (hFile.exists())
            hamList.readWordList(hamFilePrefix + profileString);

        // Register this object so the word lists get saved periodically
        int CURRENT_PROG = SpamMarshallConfig.CURRENT_PROG;
        // Only programs 1 and 2 register for periodic saves; saveWordList also accepts program 3,
        // which then saves only through direct calls.
        if (CURRENT_PROG == 1 || CURRENT_PROG == 2)
            ScheduledTaskManager.getInstance().register(this);
    }

    /*
     * Creates a new Filter object based on the ham and spam lists
     */
    public BayesianFilter createFilter(int interestingWordCount, int maxRepeat, int minStringLength) {
        // The last argument is fixed at 0.7 for every filter.
        return new BayesianFilter(hamList, spamList, interestingWordCount, maxRepeat, minStringLength, 0.7);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    public void finalize() {
        LoggingFW.log(10000, this, "Cleaning up Bayesian Manager");
    }

    public WordList getHamList() {
        return hamList;
    }

    /*
     * Implements the scheduledTask interface (non-Javadoc)
     * @see com.dorvivex.spammarshall.util.ScheduledTask#getScheduledTaskName()
     */
    public String getScheduledTaskName() {
        return "Bayesian Manager. Profile Id " + profileId;
    }

    public WordList getSpamList() {
        return spamList;
    }

    public static void main(String[] args) {
        new BayesianManager(1);
    }

    /**
     * This method is called by the ScheduleTaskManager every so often given the
     * fact that this object is registered with it. When the program is
     * terminating, the method is called with a parameter of true.
     * Otherwise the parameter is false
     */
    public void runScheduledTask(boolean programTerminating) {
        // This task writes nothing on shutdown; only periodic runs save.
        if (programTerminating)
            return;
        saveWordList();
    }

    /**
     * Save the WordList
     */
    public void saveWordList() {
        // Profiles 0 and 99 never save their bayesian rules
        if (profileId == 0 || profileId == 99)
            return;

        // Programs other than 1, 2 and 3 never write from here.
        if (SpamMarshallConfig.getInstance().CURRENT_PROG != 1 && SpamMarshallConfig.getInstance().CURRENT_PROG != 2 && SpamMarshallConfig.getInstance().CURRENT_PROG != 3)
            return;

        String profileString = "_" + TGlob.padStringR("" + profileId, 3, '0') + ".dat";
        LoggingFW.log(10000, this, "Saving WordList...");
        hamList.saveWordList(hamFilePrefix + profileString);
        spamList.saveWordList(spamFilePrefix + profileString);
    }
}
