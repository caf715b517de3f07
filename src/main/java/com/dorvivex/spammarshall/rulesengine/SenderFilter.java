package com.dorvivex.spammarshall.rulesengine;

/**
 * Its filter type 3 agrees with senderType in ProfileMerger and RulesSearch.
 */
public class SenderFilter extends ContentFilter {
    /**
     * Defaults to 0, which is none of the constants below. Until it is set, getDomainPartString
     * reports an invalid value.
     */
    private int domainPart;
    public static final int COMPLETE 			= 100;
    public static final int USER_NAME_ONLY 		= 101;
    public static final int DOMAIN_ONLY 			= 102;


    public static final int OPP_MOSTLY_NUMBER     = 60;

    /**
     * @param value
     * @param weight
     * @param operator
     */
    public SenderFilter(String value, int weight, int operator) {
        super(value, weight, operator);
    }

    /**
     * @param value
     * @param weight
     */
    public SenderFilter(String value, int weight) {
        super(value, weight);
    }

    public SenderFilter() {
    	super();
    }
    
    /**
     * Create a new instance of a SenderFilter with the same field values as this filter.
     */
    public Object clone() {
        SenderFilter newObj = new SenderFilter();
        newObj.copy(this);
        return newObj;
    }


    /**
     * domainPart is taken over only from another SenderFilter. Copying from any other
     * ContentFilter keeps this filter's own domainPart.
     */
    public void copy(ContentFilter obj) {
        if (obj instanceof SenderFilter) {
            domainPart = ((SenderFilter) obj).getDomainPart();
        }
        super.copy(obj);
    }

    /**
     * Adds a domainPart comparison on top of ContentFilter.equals. It is a separate method, not an
     * override of equals.
     */
    public boolean equalsOld(Object obj) {
        if (obj instanceof SenderFilter) {
            if (super.equals(obj) == true) {
                // Compare the domain part only
                return ((SenderFilter) obj).domainPart == domainPart;
            } else {
                return false;
            }
        }

        return false;
    }

    public int getDomainPart() {
        return domainPart;
    }
    
    /**
     * Returns the value of domainPart in a textual format Domain Name Only/User Name Only/Complete
     */

    public String getDomainPartString() {
        if (domainPart == COMPLETE) {
            return "Full email";
        } else if (domainPart == USER_NAME_ONLY) {
            return "User name only";
        } else if (domainPart == DOMAIN_ONLY) {
            return "Domain name only";
        }
        return "Invalid value for domain part";
    }

    /**
     * Get's the value of the filter type.
     * @return int a value that represents the type of the filter.
     *
     */
    public int getFilterType() {
        return FT_SENDER;
    }

    /**
     * Get's the name of the filter type.
     * @return String
     *
     */
    public String getFilterTypeStr() {
        return "sender";
    }

    /**
     * The incoming value is expected to be SenderFilter.COMPLETE,
     * SenderFilter.USER_NAME_ONLY or SenderFilter.DOMAIN_ONLY.
     * @param i
     */
    public void setDomainPart(int i) {
        // Any int is stored. A value outside the three constants shows as invalid in
        // getDomainPartString.
        domainPart = i;
    }

}
