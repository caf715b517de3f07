package com.dorvivex.spammarshall.rulesengine;

/**
 * This class is used to create the subject method of filtering spam.
 */

public class SubjectFilter extends ContentFilter {

    public SubjectFilter(String value, int weight, int operator) {
        super(value, weight, operator);
    }

    public SubjectFilter(String value, int weight) {
        super(value, weight);    
    }

    public SubjectFilter() {
    	super();
    }
    
    /**
     * Create a new instance of a SubjectFilter with the same field values as this filter.
     */
    public Object clone() {
        // copy is inherited from ContentFilter, so the clone carries whatever fields that method
        // transfers.
        SubjectFilter newObj = new SubjectFilter();
        newObj.copy(this);
        return newObj;
    }


    public int getFilterType() {
        return FT_SUBJECT;
    }

    public String getFilterTypeStr() {
        return "subject";
    }
}
