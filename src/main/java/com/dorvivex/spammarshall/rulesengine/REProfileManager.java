package com.dorvivex.spammarshall.rulesengine;

import com.synametrics.commons.util.logging.LoggingFW;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class loads and caches the profile
 */
public class REProfileManager {
    /**
     * Cache of loaded profiles, keyed by the profile ID as an Integer.
     */
    private Hashtable profiles = new Hashtable(11); // Set the size to 11 which is the default
    private static REProfileManager instance = null;

    private REProfileManager() { }

    /** returns all the profiles currently loaded in the memory
     */
    public Enumeration getAllProfiles() {
        return profiles.elements();
    }

    /**
     * getInstance
     * @return REProfileManager
     */
    public static synchronized REProfileManager getInstance() {
        // The single instance is created on the first call.
        if (instance == null) {
            instance = new REProfileManager();
        }
        return instance;
    }

    /**
     * Never returns null. An unknown ID produces a new RulesProfile, which is cached so later
     * calls return that same object.
     */
    public synchronized RulesProfile getProfile(int profileId) {
        // Return a profile. If it is not in memory, create it.
        RulesProfile p = (RulesProfile) profiles.get(new Integer(profileId));
        if (p == null) {
            p = new RulesProfile(profileId);

            if (LoggingFW.isDebugEnabled(this))
            {LoggingFW.log(10000, this, "Creating a new profile with ID " + profileId +
                            ". Body filters = " + p.getBodyFilters().size() +
                            ", Subject filters = " + p.getSubjectFilters().size() +
                            ", Sender filters = " + p.getSenderFilters().size());}
            profiles.put(new Integer(profileId), p);
        }
        return p;
    }

    /**
     * Resets the entire collection of profiles. 
     * A way to force REProfileManager to start working from a clean slate.
     */
    public void resetAllProfiles() {
        // Replaces the table rather than clearing it. An enumeration obtained earlier from
        // getAllProfiles keeps walking the old table.
        profiles = new Hashtable(11);
    }

    /**
     * @param		profileID		the profile ID to be reset
     */
    public void resetProfile(int profileID) {
        // The next getProfile for this ID builds a fresh RulesProfile.
        profiles.remove(new Integer(profileID));
    }
}
