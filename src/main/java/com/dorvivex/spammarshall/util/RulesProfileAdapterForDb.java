/*
 * Moves spam rules profiles between in-memory RulesProfile objects and database tables: one
 * profile row plus separate tables for body, header, sender, subject and attachment filters, RBL
 * servers, custom filters, and blacklisted and whitelisted IPs. The static initializer builds the
 * shared connection pool once, when the class loads. If that fails, it switches the config's
 * persistence flag off, and from then on both public methods hand the work to RulesProfileAdapter.
 * readProfile and saveProfile each borrow one pooled connection and pass it to every per-table
 * helper in a fixed order. Each helper's result is chained with &&, so the first helper that
 * reports failure stops the ones after it. Saving replaces each child table's rows for the profile
 * by deleting them and then inserting the current in-memory list.
 */
package com.dorvivex.spammarshall.util;

import com.dorvivex.spammarshall.db.ExAttachmentfilter;
import com.dorvivex.spammarshall.db.ExAttachmentfilterCollection;
import com.dorvivex.spammarshall.db.ExBlacklistedip;
import com.dorvivex.spammarshall.db.ExBlacklistedipCollection;
import com.dorvivex.spammarshall.db.ExBodyfilter;
import com.dorvivex.spammarshall.db.ExBodyfilterCollection;
import com.dorvivex.spammarshall.db.ExCustomfilter;
import com.dorvivex.spammarshall.db.ExCustomfilterCollection;
import com.dorvivex.spammarshall.db.ExHeaderfilter;
import com.dorvivex.spammarshall.db.ExHeaderfilterCollection;
import com.dorvivex.spammarshall.db.ExProfile;
import com.dorvivex.spammarshall.db.ExProfileCollection;
import com.dorvivex.spammarshall.db.ExRblserver;
import com.dorvivex.spammarshall.db.ExRblserverCollection;
import com.dorvivex.spammarshall.db.ExSenderfilter;
import com.dorvivex.spammarshall.db.ExSenderfilterCollection;
import com.dorvivex.spammarshall.db.ExSubjectfilter;
import com.dorvivex.spammarshall.db.ExSubjectfilterCollection;
import com.dorvivex.spammarshall.db.ExWhitelistedip;
import com.dorvivex.spammarshall.db.ExWhitelistedipCollection;
import com.dorvivex.spammarshall.db.query.CloneProfile;
import com.dorvivex.spammarshall.db.query.TemplateProfileCreator;
import com.dorvivex.spammarshall.rulesengine.AttachmentFilter;
import com.dorvivex.spammarshall.rulesengine.BodyFilter;
import com.dorvivex.spammarshall.rulesengine.CustomFilter;
import com.dorvivex.spammarshall.rulesengine.HeaderFilter;
import com.dorvivex.spammarshall.rulesengine.RBLServer;
import com.dorvivex.spammarshall.rulesengine.RulesProfile;
import com.dorvivex.spammarshall.rulesengine.SenderFilter;
import com.dorvivex.spammarshall.rulesengine.SubjectFilter;
import com.synametrics.commons.exception.InvalidInputException;
import com.synametrics.commons.exception.SynametricsException;
import com.synametrics.commons.util.logging.LoggingFW;
import com.synametrics.commons.util.pool.ConnectionPool;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Vector;

/**
 * Reads and saves rules profiles in the database.
 *
 */
public class RulesProfileAdapterForDb implements RulesProfileSaver {
    /**
     * Source name passed to LoggingFW from initDb, which runs in a static context where there is
     * no this to pass.
     */
    private static final String PACKAGE_NAME = "com.dorvivex.spammarshall.util";


    static {
        // Runs once, before any instance exists, so the persistence flag that readProfile and
        // saveProfile check already reflects whether the pool could be built.
        initDb();
    }

    /**
     * Sets up the connection pool. If the JDBC driver or the database is not available, database
     * persistence is turned off.
     */
    private static void initDb() {

        // When the config already says the database is not used, no pool is created at all; the
        // public methods then never reach ConnectionPool because they check the same flag first.
        if (!SpamMarshallConfig.getInstance().isDbUsedForPersistence()) {
            return;
        }

        try {
            // Builds the pool from the config's URL, user, password and driver class; the rest of
            // this class gets connections through the no-argument getInstance.
            ConnectionPool.getInstance(SpamMarshallConfig.getInstance().getDbUrl(), SpamMarshallConfig.getInstance().getUserId(), SpamMarshallConfig.getInstance().getPassword(), SpamMarshallConfig.getInstance().getJdbcClassName(), 1, 1);
        } catch (ClassNotFoundException ex) {
            LoggingFW.log(40000, PACKAGE_NAME, "JDBC Driver's Class not found. Will not be able to use database for persistence. " + ex.getMessage());
            // Clearing the flag here is what routes later readProfile and saveProfile calls to
            // RulesProfileAdapter instead of to a pool that was never built.
            SpamMarshallConfig.getInstance().setDbUsedForPersistence(false);
        } catch (SQLException ex) {
            LoggingFW.log(40000, PACKAGE_NAME, "Database connection error: " + ex.getMessage() + ". Will not be able to use database for persistence");
            SpamMarshallConfig.getInstance().setDbUsedForPersistence(false);
        }
    }


    /**
     * Makes sure a profile row exists before reading. When the primary-key lookup finds nothing,
     * CloneProfile is run with 0 and the requested ID. A SQLException is only logged, so a profile
     * that is still missing afterwards is reported by readProfileRow returning false.
     */
    private void cloneProfileIfMissing(Connection dbConn, int profileId) {
        ExProfile aProfile = new ExProfile(dbConn);

        try {
            // fetchByPk answers true when a row with this key was found, so the clone runs only
            // for an absent profile.
            if (!aProfile.fetchByPk(new Integer(profileId))) {
                CloneProfile copier = new CloneProfile();
                copier.perform(dbConn, 0, profileId);
            }
        } catch (SQLException se) {
            LoggingFW.log(40000, this, se.getMessage(), se);
        }
    }

    /**
     * Loads every attachment filter row for the profile into new AttachmentFilter objects, in
     * value order. Zero rows counts as success, because a profile with no attachment rules is
     * valid. Only a SQLException makes it return false, which stops the remaining readers in
     * readProfile.
     */
    private boolean readAttachmentFilters(RulesProfile aProfile, Connection dbConn) {
        AttachmentFilter aFilter;
        ExAttachmentfilter daoFilter;

        ExAttachmentfilterCollection allFilters = new ExAttachmentfilterCollection(dbConn);
        try {
            // The where clause is built from the integer profile ID, for example profile 7 gives
            // "profileid = 7 order by value". The returned count decides whether the row loop
            // runs.
            int total = allFilters.fetchAll("profileid = " + aProfile.getProfileId() + " order by value");
            if (total == 0) {
                LoggingFW.log(10000, this, "No attachment rule found for profile ID: " + aProfile.getProfileId());
                return true;
            }
            // do-while reads the current row before calling next, so it relies on fetchAll leaving
            // the collection on the first row whenever the count was above zero.
            do {
                daoFilter = allFilters.getData();

                aFilter = new AttachmentFilter();
                // Flags are stored as the strings "1" and "0", as written by the save methods; any
                // value other than "1" reads as false.
                aFilter.setMatchCase(daoFilter.getM_matchCase().equals("1"));
                aFilter.setOperator(daoFilter.getM_operator());
                aFilter.setValue(daoFilter.getM_value());
                aFilter.setWeight(daoFilter.getM_weight());
                // getTime turns the stored Timestamp into epoch milliseconds for the filter's
                // lastModified.
                aFilter.setLastModified(daoFilter.getM_lastUpdated().getTime());
                aFilter.setOrigin(daoFilter.getM_origin());
                aProfile.addAttachmentFilter(aFilter);
            } while (allFilters.next());

            return true;
        } catch (SQLException ex1) {
            LoggingFW.log(40000, this, ex1.getMessage());

            return false;
        }

    }

    /**
     * Blacklisted IPs are bare address strings ordered by ipaddress, added to the profile one per
     * row with no other fields read.
     */
    private boolean readBlackListedIPs(RulesProfile aProfile, Connection dbConn) {
        ExBlacklistedip daoFilter;

        ExBlacklistedipCollection allFilters = new ExBlacklistedipCollection(dbConn);
        try {
            int total = allFilters.fetchAll("profileid = " + aProfile.getProfileId() + " order by ipaddress");
            if (total == 0) {
                LoggingFW.log(10000, this, "No black listed IPs found for profile ID: " + aProfile.getProfileId());
                return true;
            }
            do {
                daoFilter = allFilters.getData();
                aProfile.addBlackListedIP(daoFilter.getM_ipaddress());
            } while (allFilters.next());

            return true;
        } catch (SQLException ex1) {
            LoggingFW.log(40000, this, ex1.getMessage());

            return false;
        }
    }

    /**
     * Same row-to-object mapping as the attachment reader, with one extra flag, preprocessor,
     * decoded the same "1"/"0" way.
     */
    private boolean readBodyFilters(RulesProfile aProfile, Connection dbConn) {
        BodyFilter aFilter;
        ExBodyfilter daoFilter;

        ExBodyfilterCollection allFilters = new ExBodyfilterCollection(dbConn);
        try {
            int total = allFilters.fetchAll("profileid = " + aProfile.getProfileId() + " order by value");
            if (total == 0) {
                LoggingFW.log(30000, this, "No body filters found for ID: " + aProfile.getProfileId());
                return true;
            }
            do {
                daoFilter = allFilters.getData();

                aFilter = new BodyFilter();
                aFilter.setMatchCase(daoFilter.getM_matchCase().equals("1"));
                aFilter.setOperator(daoFilter.getM_operator());
                aFilter.setPreProcessor(daoFilter.getM_preprocessor().equals("1"));
                aFilter.setValue(daoFilter.getM_value());
                aFilter.setWeight(daoFilter.getM_weight());
                aFilter.setLastModified(daoFilter.getM_lastUpdated().getTime());
                aFilter.setOrigin(daoFilter.getM_origin());
                aProfile.addBodyFilter(aFilter);
            } while (allFilters.next());

            return true;
        } catch (SQLException ex1) {
            LoggingFW.log(40000, this, ex1.getMessage());

            return false;
        }

    }

    /**
     * Each row names a Java class rather than holding filter data. The class is created by
     * reflection and then given the row's enabled flag, weight, timestamp and origin. A row whose
     * class cannot be loaded or created is logged and skipped, and the loop goes on, so a single
     * bad class name does not fail the whole read.
     */
    private boolean readCustomFilters(RulesProfile aProfile, Connection dbConn) {
        CustomFilter cFilter;
        ExCustomfilter daoFilter;

        ExCustomfilterCollection allFilters = new ExCustomfilterCollection(dbConn);
        try {
            int total = allFilters.fetchAll("profileid = " + aProfile.getProfileId() + " order by classname");
            if (total == 0) {
                LoggingFW.log(10000, this, "No custom rule found for profile id: " + aProfile.getProfileId());
                return true;
            }
            do {
                daoFilter = allFilters.getData();

                String className = daoFilter.getM_className();
                Object aFilter = null;

                // Read class from database and set parameters from there.
                try {
                    // Needs an accessible no-argument constructor. The stored name is what
                    // saveCustomFilters writes from getClass().getName(), so a saved filter class
                    // is loaded back under the same name.
                    aFilter = Class.forName(className).newInstance();

                    // An object that loads but is not a CustomFilter is dropped without a log
                    // entry, and the method still returns true.
                    if (aFilter instanceof CustomFilter) {
                        cFilter = (CustomFilter) aFilter;
                        cFilter.setEnabled(daoFilter.getM_enabled().equals("1"));
                        cFilter.setWeight(daoFilter.getM_weight());
                        cFilter.setLastModified(daoFilter.getM_lastUpdated().getTime());
                        cFilter.setOrigin(daoFilter.getM_origin());
                        aProfile.addCustomFilter(cFilter);
                    }
                } catch (InstantiationException ex) {
                    LoggingFW.log(40000, this, ex.getMessage(), ex);
                } catch (IllegalAccessException ex) {
                    LoggingFW.log(40000, this, ex.getMessage(), ex);
                } catch (ClassNotFoundException ex) {
                    LoggingFW.log(40000, this, ex.getMessage(), ex);
                }

            } while (allFilters.next());

            return true;
        } catch (SQLException ex1) {
            LoggingFW.log(40000, this, ex1.getMessage());

            return false;
        }

    }

    /**
     * Same mapping as the other text filters, plus headerPart, which records which header the
     * filter applies to.
     */
    private boolean readHeaderFilters(RulesProfile aProfile, Connection dbConn) {
        HeaderFilter aFilter;
        ExHeaderfilter daoFilter;

        ExHeaderfilterCollection allFilters = new ExHeaderfilterCollection(dbConn);
        try {
            int total = allFilters.fetchAll("profileid = " + aProfile.getProfileId() + " order by value");
            if (total == 0) {
                LoggingFW.log(10000, this, "No header rule found for profile ID: " + aProfile.getProfileId());
                return true;
            }
            do {
                daoFilter = allFilters.getData();

                aFilter = new HeaderFilter();
                aFilter.setMatchCase(daoFilter.getM_matchCase().equals("1"));
                aFilter.setOperator(daoFilter.getM_operator());
                aFilter.setHeaderPart(daoFilter.getM_headerPart());
                aFilter.setValue(daoFilter.getM_value());
                aFilter.setWeight(daoFilter.getM_weight());
                aFilter.setLastModified(daoFilter.getM_lastUpdated().getTime());
                aFilter.setOrigin(daoFilter.getM_origin());
                aProfile.addHeaderFilter(aFilter);
            } while (allFilters.next());

            return true;
        } catch (SQLException ex1) {
            LoggingFW.log(40000, this, ex1.getMessage());

            return false;
        }

    }

    /**
     * Fills the given profile, whose profile ID must already be set, from the database, or from
     * RulesProfileAdapter when persistence is off. It returns true only if every reader returned
     * true. Filters are added to the passed-in object, so the caller supplies the profile to be
     * filled.
     */
    public boolean readProfile(RulesProfile aProfile) {
        boolean retVal = true;

        // initDb turned persistence off when this class loaded: the XML file is read instead.
        if (!SpamMarshallConfig.getInstance().isDbUsedForPersistence()) {
            return new RulesProfileAdapter().readProfile(aProfile);
        }

        LoggingFW.log(10000, this, "About to save profile to the database.");

        Connection dbConn;

        try {
            // One connection serves the clone step and all readers; if none can be obtained,
            // nothing is read and the call fails.
            dbConn = ConnectionPool.getInstance().getConnection();
        } catch (SQLException ex) {
            LoggingFW.log(40000, this, "Could not get establish connection with the database. " + ex.getMessage() + ". Profile cannot be saved");

            return false;
        }

        try {
            // Cloning runs before any read, so a request for an ID with no profile row (say 12)
            // first gets CloneProfile run with 0 and 12, and the readers below then see whatever
            // rows that produced.
            cloneProfileIfMissing(dbConn, aProfile.getProfileId());

            // If the profile row is missing this returns false, and short-circuiting && skips
            // every filter reader, so the profile object gets no filters at all.
            retVal = retVal && readProfileRow(aProfile, dbConn);

            // The five text-filter readers run in this order; if, for example, the header read
            // fails, sender, subject, attachment and the later readers are not called.
            retVal = retVal && readBodyFilters(aProfile, dbConn);
            retVal = retVal && readHeaderFilters(aProfile, dbConn);
            retVal = retVal && readSenderFilters(aProfile, dbConn);
            retVal = retVal && readSubjectFilters(aProfile, dbConn);
            retVal = retVal && readAttachmentFilters(aProfile, dbConn);

            retVal = retVal && readRblServers(aProfile, dbConn);
            // Custom filter classes that fail to load do not make this step false; only a
            // SQLException does.
            retVal = retVal && readCustomFilters(aProfile, dbConn);

            retVal = retVal && readBlackListedIPs(aProfile, dbConn); // Related to profile but not to filter
            retVal = retVal && readWhiteListedIPs(aProfile, dbConn);

        } catch (Exception e) {
            // Also catches unchecked exceptions from the readers, such as a null flag column: the
            // profile is then only partly loaded, so the read fails. The finally block still
            // returns the connection.
            LoggingFW.log(40000, this, e.getMessage(), e);

            return false;
        } finally {
            // Always return the pooled connection.
            ConnectionPool.getInstance().returnConnection(dbConn);
        }
        // true here means every reader ran and succeeded; any false along the chain, or any caught
        // exception, reports failure.
        return retVal;
    }

    /**
     * Copies weights, thresholds and version from the profile row. Unlike the filter readers, zero
     * matching rows is a failure, because there are no settings to apply. If more than one row
     * matched, each is applied in turn and the last one's values remain.
     */
    private boolean readProfileRow(RulesProfile aProfile, Connection dbConn) {
        ExProfileCollection pCol = new ExProfileCollection(dbConn);
        try {
            int total = pCol.fetchAll("profileid = " + aProfile.getProfileId());
            if (total == 0) {
                LoggingFW.log(30000, this, "No profile found with ID: " + aProfile.getProfileId());
                return false;
            }
            do {
                ExProfile daoProfile = pCol.getData();

                aProfile.setContentWeight(daoProfile.getM_contentweight());
                aProfile.setDomainValidationWeight(daoProfile.getM_domainweight());
                aProfile.setGreyAreaThreshold(daoProfile.getM_possiblethreshold());
                aProfile.setIpWeight(daoProfile.getM_ipweight());
                aProfile.setScoreThreshold(daoProfile.getM_scorethreshold());
                aProfile.setProfileVersion(daoProfile.getM_profileVersion());

            } while (pCol.next());

            return true;
        } catch (SQLException ex1) {
            LoggingFW.log(40000, this, ex1.getMessage());
            return false;
        }
    }

    /**
     * Maps RBL server rows field by field. There is no order by, so servers are added in whatever
     * order the database returns them.
     */
    private boolean readRblServers(RulesProfile aProfile, Connection dbConn) {
        RBLServer aServer;
        ExRblserver daoServer;

        ExRblserverCollection allFilters = new ExRblserverCollection(dbConn);
        try {
            int total = allFilters.fetchAll("profileid = " + aProfile.getProfileId());
            if (total == 0) {
                LoggingFW.log(10000, this, "No RBL server found for profile ID: " + aProfile.getProfileId());
                return true;
            }
            do {
                daoServer = allFilters.getData();
                aServer = new RBLServer();

                aServer.setDescription(daoServer.getM_description());
                aServer.setDomain(daoServer.getM_domain());
                // The three boolean columns use the same "1"/"0" string encoding that
                // saveRblServers writes.
                aServer.setEnabled(daoServer.getM_enabled().equals("1"));
                aServer.setFirstIPOnly(daoServer.getM_firstIPOnly().equals("1"));
                aServer.setFullName(daoServer.getM_fullName());
                aServer.setIpReversed(daoServer.getM_ipReversed().equals("1"));
                aServer.setLookupUrl(daoServer.getM_lookupUrl());
                aServer.setMsgIfFound(daoServer.getM_msgIfFound());
                aServer.setResultIfBlackListed(daoServer.getM_resultIfBlackListed());
                aServer.setLastModified(daoServer.getM_lastUpdated().getTime());
                aServer.setOrigin(daoServer.getM_origin());

                // setScore can reject the stored value with InvalidInputException; the server then
                // keeps the score a new RBLServer starts with and is still added to the profile.
                try {
                    aServer.setScore(daoServer.getM_score());
                } catch (InvalidInputException ex) {
                }

                aServer.setShortName(daoServer.getM_shortName());
                aServer.setSiteUrl(daoServer.getM_siteURL());

                aProfile.addRBLServer(aServer);
            } while (allFilters.next());

            return true;
        } catch (SQLException ex1) {
            LoggingFW.log(40000, this, ex1.getMessage());

            return false;
        }

    }

    /**
     * Same shape as the attachment reader: ordered by value, empty is success, and only a
     * SQLException returns false.
     */
    private boolean readSenderFilters(RulesProfile aProfile, Connection dbConn) {
        SenderFilter aFilter;
        ExSenderfilter daoFilter;

        ExSenderfilterCollection allFilters = new ExSenderfilterCollection(dbConn);
        try {
            int total = allFilters.fetchAll("profileid = " + aProfile.getProfileId() + " order by value");
            if (total == 0) {
                LoggingFW.log(10000, this, "No sender rule found for profile ID: " + aProfile.getProfileId());
                return true;
            }
            do {
                daoFilter = allFilters.getData();

                aFilter = new SenderFilter();
                aFilter.setMatchCase(daoFilter.getM_matchCase().equals("1"));
                aFilter.setOperator(daoFilter.getM_operator());
                aFilter.setValue(daoFilter.getM_value());
                aFilter.setWeight(daoFilter.getM_weight());
                aFilter.setLastModified(daoFilter.getM_lastUpdated().getTime());
                aFilter.setOrigin(daoFilter.getM_origin());
                aProfile.addSenderFilter(aFilter);
            } while (allFilters.next());

            return true;
        } catch (SQLException ex1) {
            LoggingFW.log(40000, this, ex1.getMessage());

            return false;
        }

    }

    /**
     * Same shape as the sender reader, filling SubjectFilter objects and adding them with
     * addSubjectFilter.
     */
    private boolean readSubjectFilters(RulesProfile aProfile, Connection dbConn) {
        SubjectFilter aFilter;
        ExSubjectfilter daoFilter;

        ExSubjectfilterCollection allFilters = new ExSubjectfilterCollection(dbConn);
        try {
            int total = allFilters.fetchAll("profileid = " + aProfile.getProfileId() + " order by value");
            if (total == 0) {
                LoggingFW.log(10000, this, "No subject rule found for profile ID: " + aProfile.getProfileId());
                return true;
            }
            do {
                daoFilter = allFilters.getData();

                aFilter = new SubjectFilter();
                aFilter.setMatchCase(daoFilter.getM_matchCase().equals("1"));
                aFilter.setOperator(daoFilter.getM_operator());
                aFilter.setValue(daoFilter.getM_value());
                aFilter.setWeight(daoFilter.getM_weight());
                aFilter.setLastModified(daoFilter.getM_lastUpdated().getTime());
                aFilter.setOrigin(daoFilter.getM_origin());
                aProfile.addSubjectFilter(aFilter);
            } while (allFilters.next());

            return true;
        } catch (SQLException ex1) {
            LoggingFW.log(40000, this, ex1.getMessage());

            return false;
        }

    }

    /**
     * Mirror of readBlackListedIPs for the whitelist table: addresses ordered by ipaddress, with
     * only the address read from each row.
     */
    private boolean readWhiteListedIPs(RulesProfile aProfile, Connection dbConn) {
        ExWhitelistedip daoFilter;

        ExWhitelistedipCollection allFilters = new ExWhitelistedipCollection(dbConn);
        try {
            int total = allFilters.fetchAll("profileid = " + aProfile.getProfileId() + " order by ipaddress");
            if (total == 0) {
                LoggingFW.log(10000, this, "No White list IP found ID: " + aProfile.getProfileId());
                return true;
            }
            do {
                daoFilter = allFilters.getData();
                aProfile.addWhiteListedIP(daoFilter.getM_ipaddress());
            } while (allFilters.next());

            return true;
        } catch (SQLException ex1) {
            LoggingFW.log(40000, this, ex1.getMessage());

            return false;
        }
    }

    /**
     * Writes the profile and all its child lists through one pooled connection, or through
     * RulesProfileAdapter when persistence is off. The profile row is written first, then each
     * child table in turn. Because the steps are chained with &&, a failed step leaves the later
     * tables untouched while the earlier ones keep what was already written.
     */
    public boolean saveProfile(RulesProfile aProfile) {
        boolean retVal = true;

        if (!SpamMarshallConfig.getInstance().isDbUsedForPersistence()) {
            return new RulesProfileAdapter().saveProfile(aProfile);
        }

        LoggingFW.log(10000, this, "About to save profile to the database.");

        Connection dbConn;

        try {
            dbConn = ConnectionPool.getInstance().getConnection();
        } catch (SQLException ex) {
            LoggingFW.log(40000, this, "Could not get establish connection with the database. " + ex.getMessage() + ". Profile cannot be saved");

            return false;
        }

        // The profile row goes first; if this insert or update fails, no child table is cleared or
        // rewritten.
        retVal = saveProfileRow(aProfile, dbConn);

        retVal = retVal && saveRblServers(aProfile, dbConn);

        retVal = retVal && saveBodyFilters(aProfile, dbConn);
        retVal = retVal && saveHeaderFilters(aProfile, dbConn);
        retVal = retVal && saveSenderFilters(aProfile, dbConn);
        retVal = retVal && saveSubjectFilters(aProfile, dbConn);
        retVal = retVal && saveAttachmentFilters(aProfile, dbConn);

        retVal = retVal && saveBlackListedIPs(aProfile, dbConn); // Related to profile but not to filter
        retVal = retVal && saveWhiteListedIPs(aProfile, dbConn);

        // Custom filters are saved last, so a failure in any earlier table means their stored rows
        // are neither deleted nor replaced.
        retVal = retVal && saveCustomFilters(aProfile, dbConn);

        // For profile 0, run the template profile creator.
        if (aProfile.getProfileId() == 0) {
            TemplateProfileCreator tCreator = new TemplateProfileCreator(dbConn);
            try {
                tCreator.perform();
            } catch (SynametricsException ex1) {
            }
        }

        // Always return the pooled connection.
        ConnectionPool.getInstance().returnConnection(dbConn);

        return retVal;
    }

    /**
     * Replaces every attachment filter row of the profile: deletes them all, then inserts one row
     * per in-memory filter, in list order. If the delete fails the method returns false before
     * inserting; once the delete succeeds it returns true.
     */
    private boolean saveAttachmentFilters(RulesProfile aProfile, Connection dbConn) {
        boolean retVal = true;

        try {
            ExAttachmentfilterCollection bfCollection = new ExAttachmentfilterCollection(dbConn);
            bfCollection.deleteForOneProfile(aProfile.getProfileId());
        } catch (SynametricsException ex) {
            LoggingFW.log(40000, this, ex.getMessage());

            return false;
        }

        Vector filters = aProfile.getAttachmentFilters();
        for (int i = 0; i < filters.size(); i++) {
            ExAttachmentfilter daoAttachmentFilter = new ExAttachmentfilter(dbConn);
            AttachmentFilter attachmentFilter = (AttachmentFilter) filters.get(i);
            // Booleans are written as "1"/"0" strings, which the readers decode by comparing with
            // "1".
            daoAttachmentFilter.setM_matchCase(attachmentFilter.isMatchCase() ? "1" : "0");
            daoAttachmentFilter.setM_operator(new Integer(attachmentFilter.getOperator()));
            daoAttachmentFilter.setM_profileid(new Integer(aProfile.getProfileId()));
            daoAttachmentFilter.setM_value(attachmentFilter.getValue());
            daoAttachmentFilter.setM_weight(new Integer(attachmentFilter.getWeight()));
            daoAttachmentFilter.setM_origin(new Integer(attachmentFilter.getOrigin()));
            daoAttachmentFilter.insert();
        }
        return (retVal);

    }

    /**
     * Replaces the profile's blacklisted IPs with the strings from the profile's iterator, one row
     * per address, after deleting the existing rows.
     */
    private boolean saveBlackListedIPs(RulesProfile aProfile, Connection dbConn) {
        boolean retVal = true;

        try {
            ExBlacklistedipCollection bfCollection = new ExBlacklistedipCollection(dbConn);
            bfCollection.deleteForOneProfile(aProfile.getProfileId());
        } catch (SynametricsException ex) {
            LoggingFW.log(40000, this, ex.getMessage());

            return false;
        }

        Iterator filters = aProfile.getBlackListedIP();

        while (filters.hasNext()) {
            String oneIP = (String) filters.next();
            ExBlacklistedip daoFilter = new ExBlacklistedip(dbConn);
            daoFilter.setM_ipaddress(oneIP);
            daoFilter.setM_profileid(new Integer(aProfile.getProfileId()));
            // Every blacklisted IP is written with origin 3; no per-address origin is taken from
            // the profile.
            daoFilter.setM_origin(new Integer(3));
            daoFilter.insert();

        }

        return retVal;
    }

    /**
     * Same delete-then-insert pattern as the attachment filters, adding the preprocessor flag in
     * the same "1"/"0" form.
     */
    private boolean saveBodyFilters(RulesProfile aProfile, Connection dbConn) {
        boolean retVal = true;

        try {
            ExBodyfilterCollection bfCollection = new ExBodyfilterCollection(dbConn);
            bfCollection.deleteForOneProfile(aProfile.getProfileId());
        } catch (SynametricsException ex) {
            LoggingFW.log(40000, this, ex.getMessage());

            return false;
        }

        Vector filters = aProfile.getBodyFilters();
        for (int i = 0; i < filters.size(); i++) {
            ExBodyfilter daoBodyFilter = new ExBodyfilter(dbConn);
            BodyFilter bodyFilter = (BodyFilter) filters.get(i);
            daoBodyFilter.setM_matchCase(bodyFilter.isMatchCase() ? "1" : "0");
            daoBodyFilter.setM_operator(new Integer(bodyFilter.getOperator()));
            daoBodyFilter.setM_preprocessor(bodyFilter.isPreProcessor() ? "1" : "0");
            daoBodyFilter.setM_profileid(new Integer(aProfile.getProfileId()));
            daoBodyFilter.setM_value(bodyFilter.getValue());
            daoBodyFilter.setM_weight(new Integer(bodyFilter.getWeight()));
            daoBodyFilter.setM_origin(new Integer(bodyFilter.getOrigin()));
            daoBodyFilter.insert();
        }
        return (retVal);
    }

    /**
     * Stores custom filters as a class name plus enabled flag, weight and origin. Those are the
     * only fields persisted, so any other state a custom filter holds is not written;
     * readCustomFilters rebuilds each filter from its class name.
     */
    private boolean saveCustomFilters(RulesProfile aProfile, Connection dbConn) {
        boolean retVal = true;

        try {
            ExCustomfilterCollection bfCollection = new ExCustomfilterCollection(dbConn);
            bfCollection.deleteForOneProfile(aProfile.getProfileId());
        } catch (SynametricsException ex) {
            LoggingFW.log(40000, this, ex.getMessage());

            return false;
        }

        Vector filters = aProfile.getCustomFilters();
        for (int i = 0; i < filters.size(); i++) {
            ExCustomfilter daoCustomFilter = new ExCustomfilter(dbConn);
            CustomFilter aFilter = (CustomFilter) filters.get(i);
            // The runtime class name, not a declared type, is stored, so a subclass is saved and
            // later re-created as that same subclass.
            daoCustomFilter.setM_className(aFilter.getClass().getName());
            daoCustomFilter.setM_enabled(aFilter.isEnabled() ? "1" : "0");
            daoCustomFilter.setM_profileid(new Integer(aProfile.getProfileId()));
            daoCustomFilter.setM_weight(new Integer(aFilter.getWeight()));
            daoCustomFilter.setM_origin(new Integer(aFilter.getOrigin()));
            daoCustomFilter.insert();
        }

        return (retVal);

    }

    /**
     * Same delete-then-insert pattern as the other text filters, also writing headerPart as an
     * Integer.
     */
    private boolean saveHeaderFilters(RulesProfile aProfile, Connection dbConn) {
        boolean retVal = true;

        try {
            ExHeaderfilterCollection bfCollection = new ExHeaderfilterCollection(dbConn);
            bfCollection.deleteForOneProfile(aProfile.getProfileId());
        } catch (SynametricsException ex) {
            LoggingFW.log(40000, this, ex.getMessage());

            return false;
        }

        Vector filters = aProfile.getHeaderFilters();
        for (int i = 0; i < filters.size(); i++) {
            ExHeaderfilter daoHeaderFilter = new ExHeaderfilter(dbConn);
            HeaderFilter headerFilter = (HeaderFilter) filters.get(i);
            daoHeaderFilter.setM_matchCase(headerFilter.isMatchCase() ? "1" : "0");
            daoHeaderFilter.setM_operator(new Integer(headerFilter.getOperator()));
            daoHeaderFilter.setM_profileid(new Integer(aProfile.getProfileId()));
            daoHeaderFilter.setM_value(headerFilter.getValue());
            daoHeaderFilter.setM_weight(new Integer(headerFilter.getWeight()));
            daoHeaderFilter.setM_headerPart(new Integer(headerFilter.getHeaderPart()));
            daoHeaderFilter.setM_origin(new Integer(headerFilter.getOrigin()));
            daoHeaderFilter.insert();
        }
        return (retVal);

    }

    /**
     * Inserts or updates the profile row. A primary-key lookup decides which: when a row is found
     * the DAO holds it and post updates it, otherwise insert adds a new one. For example, saving
     * profile 5 twice gives one insert with createdOn and lastmodified both set to now, then one
     * update that refreshes lastmodified and keeps the first createdOn.
     */
    private boolean saveProfileRow(RulesProfile aProfile, Connection dbConn) {
        boolean retValue = true;

        ExProfile daoProfile = new ExProfile(dbConn);
        boolean isNew = true;
        try {
            if (daoProfile.fetchByPk(new Integer(aProfile.getProfileId()))) {
                isNew = false;
            }

            daoProfile.setM_contentweight(new Integer(aProfile.getContentWeight()));
            if (isNew) {
                // createdOn is set only for a new row, so an update never overwrites the original
                // creation time.
                daoProfile.setM_createdOn(new Timestamp(System.currentTimeMillis()));
            }
            daoProfile.setM_domainweight(new Integer(aProfile.getDomainValidationWeight()));
            daoProfile.setM_ipweight(new Integer(aProfile.getIpWeight()));
            daoProfile.setM_lastmodified(new Timestamp(System.currentTimeMillis()));
            daoProfile.setM_possiblethreshold(new Integer(aProfile.getGreyAreaThreshold()));
            // The key is set in both cases, because for a new row the DAO was not loaded from the
            // database and has no profile ID yet.
            daoProfile.setM_profileid(new Integer(aProfile.getProfileId()));
            daoProfile.setM_scorethreshold(new Integer(aProfile.getScoreThreshold()));
            daoProfile.setM_profileVersion(new Integer(aProfile.getProfileVersion()));

            // Only a SQLException is caught here, in which case the method returns false and
            // saveProfile skips every child table.
            if (isNew) {
                daoProfile.insert();
            } else {
                daoProfile.post();
            }
        } catch (SQLException ex1) {
            LoggingFW.log(40000, this, "Error inserting/updating profile table: " + ex1.getMessage());

            retValue = false;
        }

        return retValue;
    }

    /**
     * Replaces the profile's RBL server rows with one row per server in the profile's list,
     * copying each field and encoding the three boolean flags as "1"/"0".
     */
    private boolean saveRblServers(RulesProfile aProfile, Connection dbConn) {
        boolean retVal = true;

        try {
            ExRblserverCollection bfCollection = new ExRblserverCollection(dbConn);
            bfCollection.deleteForOneProfile(aProfile.getProfileId());
        } catch (SynametricsException ex) {
            LoggingFW.log(40000, this, ex.getMessage());

            return false;
        }

        Vector filters = aProfile.getRBLServers();
        for (int i = 0; i < filters.size(); i++) {
            ExRblserver daoRblServer = new ExRblserver(dbConn);
            RBLServer rblServer = (RBLServer) filters.get(i);

            daoRblServer.setM_description(rblServer.getDescription());
            daoRblServer.setM_domain(rblServer.getDomain());
            daoRblServer.setM_enabled(rblServer.isEnabled() ? "1" : "0");
            daoRblServer.setM_firstIPOnly(rblServer.isFirstIPOnly() ? "1" : "0");
            daoRblServer.setM_fullName(rblServer.getFullName());
            daoRblServer.setM_ipReversed(rblServer.isIpReversed() ? "1" : "0");
            daoRblServer.setM_lookupUrl(rblServer.getLookupUrl());
            daoRblServer.setM_msgIfFound(rblServer.getMsgIfFound());
            daoRblServer.setM_profileid(new Integer(aProfile.getProfileId()));
            daoRblServer.setM_resultIfBlackListed(rblServer.getResultIfBlackListed());
            // The score is written as is; when it is read back, setScore may reject it, and the
            // server then keeps its default score.
            daoRblServer.setM_score(new Integer(rblServer.getScore()));
            daoRblServer.setM_shortName(rblServer.getShortName());
            daoRblServer.setM_siteURL(rblServer.getSiteUrl());
            // Every saved server gets origin 1, whatever getOrigin returns, so after a save and a
            // read every RBL server reports origin 1.
            daoRblServer.setM_origin(new Integer(1));

            daoRblServer.insert();
        }
        return (retVal);

    }

    /**
     * Same delete-then-insert pattern as the attachment filters, filling sender filter rows.
     */
    private boolean saveSenderFilters(RulesProfile aProfile, Connection dbConn) {
        boolean retVal = true;

        try {
            ExSenderfilterCollection bfCollection = new ExSenderfilterCollection(dbConn);
            bfCollection.deleteForOneProfile(aProfile.getProfileId());
        } catch (SynametricsException ex) {
            LoggingFW.log(40000, this, ex.getMessage());

            return false;
        }

        Vector filters = aProfile.getSenderFilters();
        for (int i = 0; i < filters.size(); i++) {
            ExSenderfilter daoSenderFilter = new ExSenderfilter(dbConn);
            SenderFilter senderFilter = (SenderFilter) filters.get(i);
            daoSenderFilter.setM_matchCase(senderFilter.isMatchCase() ? "1" : "0");
            daoSenderFilter.setM_operator(new Integer(senderFilter.getOperator()));
            daoSenderFilter.setM_profileid(new Integer(aProfile.getProfileId()));
            daoSenderFilter.setM_value(senderFilter.getValue());
            daoSenderFilter.setM_weight(new Integer(senderFilter.getWeight()));
            daoSenderFilter.setM_origin(new Integer(senderFilter.getOrigin()));
            daoSenderFilter.insert();
        }
        return (retVal);

    }

    /**
     * Same delete-then-insert pattern, filling subject filter rows; returns false only when the
     * delete fails.
     */
    private boolean saveSubjectFilters(RulesProfile aProfile, Connection dbConn) {
        boolean retVal = true;

        try {
            ExSubjectfilterCollection bfCollection = new ExSubjectfilterCollection(dbConn);
            bfCollection.deleteForOneProfile(aProfile.getProfileId());
        } catch (SynametricsException ex) {
            LoggingFW.log(40000, this, ex.getMessage());

            return false;
        }

        Vector filters = aProfile.getSubjectFilters();
        for (int i = 0; i < filters.size(); i++) {
            ExSubjectfilter daoSubjectFilter = new ExSubjectfilter(dbConn);
            SubjectFilter subjectFilter = (SubjectFilter) filters.get(i);
            daoSubjectFilter.setM_matchCase(subjectFilter.isMatchCase() ? "1" : "0");
            daoSubjectFilter.setM_operator(new Integer(subjectFilter.getOperator()));
            daoSubjectFilter.setM_profileid(new Integer(aProfile.getProfileId()));
            daoSubjectFilter.setM_value(subjectFilter.getValue());
            daoSubjectFilter.setM_weight(new Integer(subjectFilter.getWeight()));
            daoSubjectFilter.setM_origin(new Integer(subjectFilter.getOrigin()));
            daoSubjectFilter.insert();
        }

        return (retVal);

    }

    /**
     * Mirror of saveBlackListedIPs for the whitelist table, also writing a fixed origin of 3 for
     * every address.
     */
    private boolean saveWhiteListedIPs(RulesProfile aProfile, Connection dbConn) {
        boolean retVal = true;

        try {
            ExWhitelistedipCollection bfCollection = new ExWhitelistedipCollection(dbConn);
            bfCollection.deleteForOneProfile(aProfile.getProfileId());
        } catch (SynametricsException ex) {
            LoggingFW.log(40000, this, ex.getMessage());

            return false;
        }

        Iterator filters = aProfile.getWhiteListedIP();

        while (filters.hasNext()) {
            String oneIP = (String) filters.next();
            ExWhitelistedip daoFilter = new ExWhitelistedip(dbConn);
            daoFilter.setM_ipaddress(oneIP);
            daoFilter.setM_profileid(new Integer(aProfile.getProfileId()));
            daoFilter.setM_origin(new Integer(3));
            daoFilter.insert();

        }

        return retVal;
    }

}
