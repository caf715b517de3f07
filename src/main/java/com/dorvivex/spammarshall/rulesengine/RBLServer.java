/*
 * Holds the settings of one RBL server entry: its names, domain, lookup URL, lookup flags, score
 * and the texts used when an address is found. Most members are plain accessors. copy and equals
 * work as a pair: equals checks whether a chosen subset of fields match, and copy brings over
 * every field except lastModified. The origin value is kept raw in its field, and only getOrigin
 * narrows it into the range 1 to 3.
 */
package com.dorvivex.spammarshall.rulesengine;

import com.synametrics.commons.exception.InvalidInputException;

public class RBLServer {
    private String fullName; // Name of the RBL
    private String domain; // RBL domain
    private String shortName; // Short name of the RBL server
    private boolean enabled = true;
    private String siteUrl; // URL of the site
    private String description;
    private String lookupUrl;
    private boolean firstIPOnly = false; // Should we just do only the first IP address.
    private boolean ipReversed;
    private int score; // Value of the score
    private String resultIfBlackListed;
    private String msgIfFound;
    /**
     * Neither copy nor equals reads this value, so a copy keeps the target's own timestamp, and a
     * differing timestamp never makes two servers unequal.
     */
    private long lastModified;
    private int origin = 0; // Default value of 0. This is not a real value.

    public RBLServer() {
        super();
    }

    /**
     * Copies the values of the given server, except the last modified value.
     */
    public void copy(RBLServer obj) {
        this.description = obj.getDescription();
        this.domain = obj.getDomain();
        this.enabled = obj.isEnabled();
        this.firstIPOnly = obj.isFirstIPOnly();
        this.fullName = obj.getFullName();
        this.ipReversed = obj.isIpReversed();
        this.lookupUrl = obj.getLookupUrl();
        this.msgIfFound = obj.getMsgIfFound();
        this.resultIfBlackListed = obj.getResultIfBlackListed();
        this.score = obj.getScore();
        this.shortName = obj.getShortName();
        this.siteUrl = obj.getSiteUrl();
        // Reads the field directly rather than through getOrigin, so a raw out-of-range value such
        // as 0 is copied unchanged instead of as 1.
        this.origin = obj.origin;
    }

    public boolean equals(Object obj) {
        if (obj instanceof RBLServer == false) {
            return false;
        }

        RBLServer comp = (RBLServer) obj;

        // Domain, shortName, siteUrl, lookupUrl and lastModified are not compared, so two servers
        // that differ only in, say, domain are equal here, and a caller that copies only on
        // inequality will not pick up such a change.
        return (description.equals(comp.getDescription()) && enabled == comp.isEnabled() &&
                    firstIPOnly == comp.isFirstIPOnly() &&
                    fullName.equals(comp.getFullName()) &&
                    ipReversed == comp.isIpReversed() &&
                    msgIfFound.equals(comp.getMsgIfFound()) &&
                    resultIfBlackListed.equals(comp.getResultIfBlackListed()) &&
                    score == comp.getScore() &&
                    origin == comp.origin);
    }

    public String getDescription() {
        return description;
    }

    public String getDomain() {
        return domain;
    }

    public String getFullName() {
        return fullName;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getLookupUrl() {
        return lookupUrl;
    }

    public String getMsgIfFound() {
        return msgIfFound;
    }

    /**
     * @return Returns the origin.
     */
    public int getOrigin() {
        // The getter also writes the fallback back to the field. For example, 0 or 4 becomes 1 and
        // stays 1 afterwards, while 2 is returned unchanged.
        if (origin < 1 || origin > 3) {
            origin = 1;
        } // Any value outside 1 to 3 is not valid, so fall back to 1

        return origin;
    }

    public String getResultIfBlackListed() {
        return resultIfBlackListed;
    }

    /**
     * @return int
     */
    public int getScore() {
        return score;
    }

    public String getShortName() {
        return shortName;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String isEnabledText() {
        return enabled ? "Yes" : "No";
    }

    public boolean isFirstIPOnly() {
        return firstIPOnly;
    }

    public boolean isIpReversed() {
        return ipReversed;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setEnabled(boolean enabledValue) {
        this.enabled = enabledValue;
    }

    public void setFirstIPOnly(boolean firstIPOnlyValue) {
        this.firstIPOnly = firstIPOnlyValue;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setIpReversed(boolean ipReversed) {
        this.ipReversed = ipReversed;
    }

    public void setLastModified(long lastModifiedValue) {
        this.lastModified = lastModifiedValue; // Set the value of last modified
    }

    public void setLookupUrl(String lookupUrl) {
        this.lookupUrl = lookupUrl;
    }

    public void setMsgIfFound(String string) {
        msgIfFound = string;
    }

    /**
     * @param origin The origin to set.
     */
    public void setOrigin(int origin) {
        // Any int is stored unchecked, and out-of-range values are only normalised when getOrigin
        // is later called.
        this.origin = origin;
    }

    public void setResultIfBlackListed(String string) {
        resultIfBlackListed = string;
    }

    /**
     * The checked exception is declared but never thrown here, since any int is accepted. Callers
     * must still catch or declare it.
     */
    public void setScore(int i) throws InvalidInputException {
        score = i;
    }

    public void setShortName(String string) {
        shortName = string;
    }

    public void setSiteUrl(String string) {
        siteUrl = string;
    }

}
