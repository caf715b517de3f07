package com.dorvivex.spammarshall.rulesengine;

import com.synametrics.commons.util.logging.LoggingFW;

import java.util.Vector;

/**
 *
 * Merges profiles
 */
public class ProfileMerger {
    /**
     * Created once per merger. mergeProfile rebuilds its lookup maps from each target before any
     * content filters are merged.
     */
    private RulesSearch rulesSearch = null;

    /**
     * Set by mergeProfile. The merge methods add new items through this field, so they must not be
     * called before mergeProfile has assigned it.
     */
    private RulesProfile profile = null;
    /**
     * Set by mergeProfile and cleared by any add or copy during that merge. mergeProfile saves the
     * target only when this is false.
     */
    private boolean unchanged = true;

    /** This value is used to uniquely identify the type of an object. */
    private final int bodyType = 1;
    /** This value is used to uniquely identify the type of an object. */
    private final int subjectType = 2;
    /** This value is used to uniquely identify the type of an object. */
    private final int senderType = 3;
    /** This value is used to uniquely identify the type of an object. */
    private final int headerType = 4;
    /** This value is used to uniquely identify the type of an object. */
    private final int attachmentType = 5;

    public ProfileMerger() {
        super();
        rulesSearch = new RulesSearch();
    }

    /**
     * This method is used to merge content filters of the type given by the contentFilterType parameter.
     */
    public void mergeContentFilters(int contentFilterType, Vector targetList, Vector updateList) {

        ContentFilter filterObject;
        ContentFilter newFilter; // To hold the original filter and the new one

        // Only a matched filter whose origin is 1 is brought in line with the update. Matches with
        // any other origin keep their local values.
        int origin = -1;

        for (int u = 0; u < updateList.size(); u++) {

            // See if that string is already in the hashmap (i.e. already existing in the profile)
            filterObject = rulesSearch.searchContentFilter(contentFilterType, ((ContentFilter) updateList.get(u)).getValue());

            if (filterObject != null) { // If item is in the list

                origin = filterObject.getOrigin();
                if (origin == 1) {
                    // If the item is a track type, i.e. located in the list, perform a set on object values
                    // to ensure all is in sync.
                    // Compare to see if the value changed or not
                    newFilter = (ContentFilter) updateList.get(u);

                    // Weight is compared in addition to equals, so a change in weight alone still
                    // counts as a change.
                    if (filterObject.equals(newFilter) == false || filterObject.weight != newFilter.weight) {
                        // Changed so copy it.
                        LoggingFW.log(20000,
                            this,
                            "Updating " + filterObject.getValue() +
                            ", which is of type " +
                            filterObject.getFilterTypeStr() +
                            " for profile id " +
                            profile.getProfileId());
                        // Copies into the instance the profile already holds, so the filter is
                        // updated in place and no second entry is created.
                        filterObject.copy((ContentFilter) updateList.get(u));
                        unchanged = false; // Make it as changed
                    }
                }

            } else { // Item is not in the hashmap

                // Additions go into the profile, not into the lookup maps. A value listed twice in
                // updateList is therefore not found by the lookup on its second occurrence either.
                newFilter = (ContentFilter) updateList.get(u);
                LoggingFW.log(20000,
                    this,
                    "Adding " + newFilter.getValue() +
                    ", which is of type " +
                    newFilter.getFilterTypeStr() +
                    " for profile id " +
                    profile.getProfileId());

                // Add it
                if (contentFilterType == bodyType) {
                    // Each branch casts to the subclass for its type, so updateList must hold
                    // filters of the kind that matches contentFilterType or the cast throws
                    // ClassCastException.
                    profile.addBodyFilter((BodyFilter) updateList.get(u));
                } else if (contentFilterType == subjectType) {
                    profile.addSubjectFilter((SubjectFilter) updateList.get(u));
                } else if (contentFilterType == senderType) {
                    profile.addSenderFilter((SenderFilter) updateList.get(u));
                } else if (contentFilterType == headerType) {
                    profile.addHeaderFilter((HeaderFilter) updateList.get(u));
                } else if (contentFilterType == attachmentType) {
                    profile.addAttachmentFilter((AttachmentFilter) updateList.get(u));
                }

                unchanged = false; // Make it as changed
            }
        }

    }

    /**
     * Custom filters are matched by name, ignoring case, with a linear search of targetList. The
     * first match wins.
     */
    public void mergeCustomFilters(Vector targetList, Vector updateList) {
        // Contains original values of the user
        // Contains filter objects received from server
        CustomFilter newFilter;
        CustomFilter orgFilter;
        int index = -1;
        int origin = -1;
            
        for (int u=0; u<updateList.size(); u++) {

            // See if that name is already in the target list
            index = rulesSearch.searchCustomFilter(targetList, ((CustomFilter) updateList.get(u)).getFilterName());

            if (index > -1) {
                origin = ((CustomFilter) targetList.get(index)).getOrigin();
                // As with content filters, only entries with origin 1 are overwritten from the
                // update.
                if (origin == 1) {
                    // If the item is a track type, i.e. located in the list, perform a set on object values
                    // to ensure all is in sync.
                    // Compare to see if the value changed or not
                    newFilter = (CustomFilter) updateList.get(u);
                    orgFilter = (CustomFilter) targetList.get(index);  // Original value

                    if (orgFilter.equals(newFilter) == false || orgFilter.getWeight() != newFilter.getWeight()) {
                        // Changed so copy it.
                        orgFilter.copy(newFilter);
                            
                        unchanged = false; // Make it as changed
                    }
                }

            } else {
                newFilter = (CustomFilter) updateList.get(u);
                LoggingFW.log(20000, this, "Adding: " + newFilter.getFilterName());
                profile.addCustomFilter(newFilter);
                unchanged = false; // Make it as changed
            }
        }
    }

    /**
     * Merges the updated profile into the target profile and saves the target if anything changed.
     *
     * @param	target the profile to be updated
     * @param	updatedProfile the profile holding the new values
     * @return	true if the target profile was changed and saved
     */
    public boolean mergeProfile(RulesProfile target, RulesProfile updatedProfile) {
        // A null target or update leaves everything untouched and reports no change.
        if (target == null) {
            return false;
        }
        if (updatedProfile == null) {
            return false;
        }

        // Must precede the merge calls, which add new items through this field.
        this.profile = target; // Assign the profile object as a local object
        unchanged = true; // Nothing changed yet in this merge

        // Must run before the content merges. Otherwise the lookups would still reflect whichever
        // profile was merged previously.
        rulesSearch.setFiltersHashMaps(target); // Set the hashMaps in the rulesSearch object

        // --> Body
        mergeContentFilters(bodyType, target.getBodyFilters(), updatedProfile.getBodyFilters());

        // --> Subject
        mergeContentFilters(subjectType, target.getSubjectFilters(), updatedProfile.getSubjectFilters());

        // --> Sender
        mergeContentFilters(senderType, target.getSenderFilters(), updatedProfile.getSenderFilters());

        // --> Header
        mergeContentFilters(headerType, target.getHeaderFilters(), updatedProfile.getHeaderFilters());

        // --> Attachment
        mergeContentFilters(attachmentType, target.getAttachmentFilters(), updatedProfile.getAttachmentFilters());

        // --> Custom
        mergeCustomFilters(target.getCustomFilters(), updatedProfile.getCustomFilters());

        // --> RBL
        mergeRBLServers(target.getRBLServers(), updatedProfile.getRBLServers());

        // Save the record to disk if changes made
        if (unchanged == false) {
            LoggingFW.log(20000, this, "Saving profile number " + target.getProfileId());

            // Written only when at least one filter or server was added or changed.
            target.saveProfile();

            return true; // Update was made
        }

        return false; // Nothing was updated
    }

    /**
     * Servers are matched by full name, ignoring case. A server that differs only in domain,
     * lookup URL, short name or site URL is equal under RBLServer.equals, so it is not copied.
     */
    public void mergeRBLServers(Vector targetList, Vector updateList) {
        RBLServer original; // Old value
            
        int origin = -1;
        for (int u=0; u<updateList.size(); u++) {
                        
            // See if that name is already in the target list
            int index = rulesSearch.searchRBLServers(targetList, ((RBLServer) updateList.get(u)).getFullName());
            if (index > -1) {
                origin = ((RBLServer) targetList.get(index)).getOrigin();
                if (origin == 1) {
                    original = (RBLServer) targetList.get(index);  // Original value
                                                
                    // If the item is a track type, i.e. located in the list, perform a set on object values
                    // to ensure all is in sync.
                    // Compare to see if the value changed or not
                    if (original.equals((RBLServer)updateList.get(u)) == false) {
                        // Changed so copy it.
                        // The last modified value is not copied
                        ((RBLServer)targetList.get(index)).copy((RBLServer)updateList.get(u));
                        unchanged = false; // Make it as changed
                    }
                }
            } else {
                // Add it to the list
                profile.addRBLServer((RBLServer)updateList.get(u));             
                                        
                unchanged = false; // Make it as changed
            }
        }
    }
}
