package com.dorvivex.spammarshall.rulesengine;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * This class searches laid out filters to see if a one already exsists. It uses
 * HashMap to store values, then searches the HashMap using a String as a key.
 */
public class RulesSearch {
	/**
	 * Null until setFiltersHashMaps runs. Searching types 1 to 5 before then throws
	 * NullPointerException.
	 */
	private HashMap bodyMap;
	private HashMap subjectMap;
	private HashMap senderMap;
	private HashMap headerMap;
	private HashMap attachmentMap;
	
    /** This value is used to uniquely identify the type of an object. */
    private final int bodyType				= 1;
    /** This value is used to uniquely identify the type of an object. */
    private final int subjectType			= 2;
    /** This value is used to uniquely identify the type of an object. */
    private final int senderType			= 3;
    /** This value is used to uniquely identify the type of an object. */
    private final int headerType			= 4;
    /** This value is used to uniquely identify the type of an object. */
    private final int attachmentType		= 5;
	
	public RulesSearch() {
		super(); // Force Java to call the parent class's constructor.
	}
	
	/**
	 * fillHashMap() populate hash for quick look up.
	 */
	private void fillHashMap(int contentFilterType, Vector list) {

		// Keys are the exact filter values. With duplicate values the later entry overwrites the
		// earlier one, so a lookup returns the last filter with that value.
		if (contentFilterType == bodyType) {
			bodyMap = new HashMap(list.size());			
			for (int i=0; i<list.size(); i++) {
				// The string is sored as key, rest as value
				bodyMap.put( ((ContentFilter)list.get(i)).getValue(), list.get(i));
			}
		} 
		else if (contentFilterType == subjectType) {
			subjectMap = new HashMap(list.size());			
			for (int i=0; i<list.size(); i++) {
				// The string is sored as key, rest as value
				subjectMap.put( ((ContentFilter)list.get(i)).getValue(), list.get(i));
			}
		}
		else if (contentFilterType == senderType) {
			senderMap = new HashMap(list.size());			
			for (int i=0; i<list.size(); i++) {
				// The string is sored as key, rest as value
				senderMap.put( ((ContentFilter)list.get(i)).getValue(), list.get(i));
			}
		}
		else if (contentFilterType == headerType) {
			headerMap = new HashMap(list.size());			
			for (int i=0; i<list.size(); i++) {
				// The string is sored as key, rest as value
				headerMap.put( ((ContentFilter)list.get(i)).getValue(), list.get(i));
			}
		}
		else if (contentFilterType == attachmentType) {
			attachmentMap = new HashMap(list.size());			
			for (int i=0; i<list.size(); i++) {
				// The string is sored as key, rest as value
				attachmentMap.put( ((ContentFilter)list.get(i)).getValue(), list.get(i));
			}
		}
		
	}
	

	/**
	 * Looks up the filter with the given value among the filters of the given type.
	 *
	 * @param	newValue		filter value that is being searched for
	 * @param	contentFilterType  Type of value
	 * @return	filter object that should be updated with a commit if one exists, else null means nothing is available.
	 */
	public ContentFilter searchContentFilter(int contentFilterType, String newValue) {
		// Matching is exact and case-sensitive. The cast requires that the map was filled from
		// filters of the matching subclass.
		if (contentFilterType == bodyType) {
			return (BodyFilter)bodyMap.get(newValue);
		} 
		else if (contentFilterType == subjectType) {
			return (SubjectFilter)subjectMap.get(newValue);
		}
		else if (contentFilterType == senderType) {
			return (SenderFilter)senderMap.get(newValue);
		}
		else if (contentFilterType == headerType) {
			return (HeaderFilter)headerMap.get(newValue);
		}
		else if (contentFilterType == attachmentType) {
			return (AttachmentFilter)attachmentMap.get(newValue);
		}
		// An unknown type is reported the same way as a value that was not found.
		return null;
	}


	/**
	 * Look for the custom filter that matches the one being searched for
	 * and if it exisits it returns the same element and if not it returns a -1.
	 *
	 * @param newValue is the name of the custom filter that is being searched for.
	 * @return	int which is the first located element, if not found a -1 is sent
	 *			This matches the rule of a vector that is empty.
	 */
	public int searchCustomFilter(Vector list, String newValue) {
		// Returns the first name that matches, ignoring case. A null newValue matches nothing and
		// gives -1. Every filter in the list needs a non-null name.
		int index =-1;

		// Loop through each element in the list
		for (int t=0; t<list.size(); t++) {
		    // Compare the current filter to the one being searched for
   		    if ( ((CustomFilter)(list.get(t))).getFilterName().equalsIgnoreCase( newValue ) ) {
			    // The items match therefore break out of loop and return this item.
			    index = t;
			    break;
		    }
		}
		return index;
	}


	/**
	 * Finds if the server already exists in the RBL Servers list.
	 *
	 * @param list Vector list to have the existing RBL servers in.
	 * @param newValue full name of the RBL server that is being searched for.
	 * @return		int value. if server is not found the dafault will be -1.
	 */
	public int searchRBLServers(Vector list, String newValue) {
		// Same first-match, case-insensitive rule as for custom filters. Every server in the list
		// needs a non-null full name.
		int index = -1;
			
		// Loop through each element in the list
		for (int t = 0; t < list.size(); t++) {
			// Compare the current filter to the one being searched for
			if ( ((RBLServer)(list.get(t))).getFullName().equalsIgnoreCase(newValue)) {
				// The items match therefore break out of loop and return this item.
				index = t;
				break;
			}
		}
		return index;
	}


	/**
	 * setFiltersHashMaps() Fill hash for quick look up.
	 */
	public void setFiltersHashMaps(RulesProfile list) {

		// Each call replaces all five maps, so lookups always reflect the profile passed most
		// recently.
		fillHashMap(bodyType, list.getBodyFilters()); 			// Fill hash for quick look up
		fillHashMap(subjectType, list.getSubjectFilters());		// Fill hash for quick look up
		fillHashMap(senderType, list.getSenderFilters());		// Fill hash for quick look up
		fillHashMap(headerType, list.getHeaderFilters());		// Fill hash for quick look up
		fillHashMap(attachmentType, list.getAttachmentFilters());// Fill hash for quick look up
	}
		

	
	/**
	 * A static method that moves through the list of ContentFilter objects and searches
	 * to see if one of the objects has a value matching the search key entered.
	 * The does not use HashTables but just uses a plain, old linear search
	 * @param filter List an ArrayList of ContentFilter objects. 
	 * @param key String the value to search for
	 * @param matchCase boolean to match case or not
	 * @return ContentFilter the first matching ContentFilter object, null if none matched.
	 */
    public static ContentFilter slowSearchContentFilter( List filter, String key, boolean matchCase) {
		// A null list gives null, and so does a null key, since equals and equalsIgnoreCase return
		// false for null. With matchCase false, the key "FREE" matches a filter whose value is
		// "free".
		ContentFilter cf = null;
		ContentFilter match = null;
		if ( filter == null) return null;
		for(int i = 0; i < filter.size(); i++) {
			cf = (ContentFilter) filter.get(i);
			if ( matchCase) {
				if ( cf.getValue().equals( key)) {
					match = cf;
					break;
				}
			}
			else {
				if ( cf.getValue().equalsIgnoreCase( key)) {
					match = cf;
					break;
				}
			}
		}
    	return match;
    }

}
