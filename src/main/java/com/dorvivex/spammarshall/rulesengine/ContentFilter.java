package com.dorvivex.spammarshall.rulesengine;

import com.synametrics.commons.util.logging.LoggingFW;

/**
 * Represents the logic (mostly data) needed to build filters for an email message. A rule
 * consists of one or more filters. Filters are categorized as body, header, sender,
 * subject and attachment filters.
 * 
 */
public abstract class ContentFilter implements Comparable, Cloneable {
	/** Type/class of filter: body */
	public static final int		FT_BODY						= 1;
	/** Type/class of filter: header */
	public static final int		FT_HEADER					= 2;
	/** Type/class of filter: sender */
	public static final int		FT_SENDER					= 3;
	/** Type/class of filter: subject */
	public static final int		FT_SUBJECT					= 4;
	/** Type/class of filter: attachment */
	public static final int		FT_ATTACHMENT				= 5;

	/** Filter operator code: contains a string */
	public static final int		OPP_CONTAINS				= 1;
	/**
	 * Define text strings to use in the UI for filter operators. An operator is something
	 * like: 'contains', 'starts with', 'ends with'. The following String constants define
	 * text that is displayed in the UI for each filter operator.
	 */
	public static final String	OPP_CONTAINS_STR			= "Contains";
	/** Filter operator code: does not contain a string */
	public static final int		OPP_DOES_NOT_CONTAIN		= 4;
	/** Text for: OPP_DOES_NOT_CONTAIN */
	public static final String	OPP_DOES_NOT_CONTAIN_STR	= "Does not Contain";
	/** Filter operator code: ends with */
	public static final int		OPP_ENDS_WITH				= 3;
	/** Text for: OPP_ENDS_WITH */
	public static final String	OPP_ENDS_WITH_STR			= "Ends with";
	/** Filter operator code: equals */
	public static final int		OPP_EQUALS					= 6;
	/** Text for: OPP_EQUALS */
	public static final String	OPP_EQUALS_STR				= "Equals";
	/** Filter operator code: reg-exp */
	public static final int		OPP_REGEX					= 7;
	/** Text for: OPP_REGEX */
	public static final String	OPP_REGEX_STR				= "Regular expression";
	/** Filter operator code: filter is invalid */
	public static final int		OPP_INVALID					= -1;
	/** Filter operator code: contains a word */
	public static final int		OPP_WORD					= 8;
	/** Text for: OPP_WORD */
	public static final String	OPP_WORD_STR				= "Contains word";
	/** Filter operator code: is blank */
	public static final int		OPP_IS_BLANK				= 5;
	/** Text for: OPP_IS_BLANK */
	public static final String	OPP_IS_BLANK_STR			= "Is blank";
	/** Filter operator code: starts with */
	public static final int		OPP_STARTS_WITH			= 2;
	/** Text for: OPP_STARTS_WITH */
	public static final String	OPP_STARTS_WITH_STR		= "Starts with";

	/**
	 * copy never touches lastModified, so a clone starts at 0.
	 */
	protected long					lastModified;

	/** Case sensitive matching */
	protected boolean				matchCase					= false;
	/** Operator for filter: contains, starts with, etc. */
	protected int					operator;

	/** Where this filter was loaded from; see getOrigin() */
	protected int					origin						= 0;
	/** Value for the filter */
	protected String				value;
	/** Weight of the filter */
	protected int					weight;

	/**
	 * matchCase stays false and origin stays 0, from the field initializers.
	 */
	public ContentFilter(String ruleValue, int ruleWeight, int ruleOperator) {
		super();
		value = ruleValue;
		weight = ruleWeight;
		operator = ruleOperator;
	}

	public ContentFilter(String ruleValue, int ruleWeight) {
		super();
		operator = OPP_WORD;
		origin = 0;
		matchCase = false;
		weight = ruleWeight;
		value = ruleValue;
	}

	/**
	 * value stays null here. It must be set before compareTo or equals, because both dereference
	 * it.
	 */
	public ContentFilter() {
		super();
		operator = OPP_WORD;
		matchCase = false;
		weight = 50;
	}

	@Override
	public abstract Object clone();

	/**
	 * Compares two ContentFilter objects by value, ignoring case.
	 */
	public int compareTo(Object o) {
		try {
			ContentFilter aFilter = (ContentFilter) o;
			// Ordering ignores case, but equals does not. For example, "Free" and "free" sort as
			// equal but are not equal.
			return value.compareToIgnoreCase(aFilter.value);
		} catch (ClassCastException e) {
			LoggingFW.log(40000, this, "The compared object is of different type");
		}
		// An argument of another type is logged and sorted before this filter instead of throwing.
		return -1;
	}

	public void copy(ContentFilter obj) {
		// copy reads through the getters. getOrigin turns 0 into 1 on the source as well. A regex
		// source always gives matchCase true, even if its field is false.
		operator = obj.getOperator();
		value = obj.getValue();
		weight = obj.getWeight();
		origin = obj.getOrigin();
		matchCase = obj.isMatchCase();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ContentFilter) {
			ContentFilter comp = (ContentFilter) obj;
			// Only value is compared; weight, operator, origin and matchCase are ignored.
			// comp.value must not be null.
			return comp.value.equals(value);
		}
		return false;
	}

	/** From value alone, as equals. */
	@Override
	public int hashCode() {
		return value == null ? 0 : value.hashCode();
	}

	/**
	 * Defines the type of filter, body, header or subject
	 */
	public abstract int getFilterType();

	/**
	 * Gives a textual string representation of the filter type. This text can be used in
	 * a drop down box in a JComboBox (for example)
	 */
	public abstract String getFilterTypeStr();

	public long getLastModified() {
		return lastModified;
	}

	/**
	 * Returns the operator for this filter, e.g. Contains, Starts with etc.
	 */
	public int getOperator() {
		return operator;
	}

	/** Reverse of getOperatorString */
	public static int getOperatorInt(String opp) {
		// The match is exact and case-sensitive against the UI texts. Any other text gives
		// OPP_INVALID. opp must not be null.
		if (opp.equals(OPP_CONTAINS_STR)) {
			return OPP_CONTAINS;
		} else if (opp.equals(OPP_DOES_NOT_CONTAIN_STR)) {
			return OPP_DOES_NOT_CONTAIN;
		} else if (opp.equals(OPP_ENDS_WITH_STR)) {
			return OPP_ENDS_WITH;
		} else if (opp.equals(OPP_EQUALS_STR)) {
			return OPP_EQUALS;
		} else if (opp.equals(OPP_IS_BLANK_STR)) {
			return OPP_IS_BLANK;
		} else if (opp.equals(OPP_STARTS_WITH_STR)) {
			return OPP_STARTS_WITH;
		} else if (opp.equals(OPP_REGEX_STR)) {
			return OPP_REGEX;
		} else if (opp.equals(OPP_WORD_STR)) {
			return OPP_WORD;
		} else {
			return OPP_INVALID;
		}
	}

	public static String getOperatorString(int opp) {
		switch (opp) {
			case ContentFilter.OPP_CONTAINS:
				return OPP_CONTAINS_STR;
			case ContentFilter.OPP_DOES_NOT_CONTAIN:
				return OPP_DOES_NOT_CONTAIN_STR;
			case ContentFilter.OPP_ENDS_WITH:
				return OPP_ENDS_WITH_STR;
			case ContentFilter.OPP_IS_BLANK:
				return OPP_IS_BLANK_STR;
			case ContentFilter.OPP_STARTS_WITH:
				return OPP_STARTS_WITH_STR;
			case ContentFilter.OPP_EQUALS:
				return OPP_EQUALS_STR;
			case ContentFilter.OPP_REGEX:
				return OPP_REGEX_STR;
			case ContentFilter.OPP_WORD:
				return OPP_WORD_STR;
			case ContentFilter.OPP_INVALID:
				return "Invalid operator";

			// Unknown codes get the same text as OPP_INVALID.
			default:
				return "Invalid operator";
		}
	}

	/**
	 * Returns the operator associated with this filter as a string; e.g. "Contains".
	 * This string can be displayed to the user.
	 * 
	 * @return String
	 */
	public String getOperatorString() {
		return getOperatorString(operator);
	}

	/**
	 * Returns the origin of this filter. An unset origin (0) is reported and stored
	 * as 1.
	 */
	public int getOrigin() {
		// The getter writes the normalized value back to the field, so a later read of origin sees
		// 1.
		if (origin == 0) {
			origin = 1;
		}
		return origin;
	}

	/**
	 * @return String text of the filter
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @return Weight of this filter
	 */
	public int getWeight() {
		return weight;
	}

	/**
	 * Returns a boolean to indicate whether the match case flag for this filter is turned
	 * on. Match case flag indicates whether the match will be case sensitive or not. For
	 * the regular expression operator, match case is always true.
	 */
	public boolean isMatchCase() {
		// Regular expressions are always matched case-sensitively, whatever matchCase holds.
		if (operator == OPP_REGEX) {
			return true;
		}
		return matchCase;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * Sets the match case flag
	 * @param isMatchCase The match case flag to set
	 */
	public void setMatchCase(boolean isMatchCase) {
		matchCase = isMatchCase;
	}

	/**
	 * Sets the operator for this filter, e.g. equals, starts with etc
	 * @param oppr The operator to set
	 */
	public void setOperator(int oppr) {
		operator = oppr;
	}

	/** Sets the origin of the filter. @see getOrigin(). */
	public void setOrigin(int origin) {
		this.origin = origin;
	}

	/**
	 * Sets the value of this filter
	 * 
	 * @param value
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Sets the weight of this filter
	 * @param weight The weight to set
	 */
	public void setWeight(int weight) {
		this.weight = weight;
	}

	/**
	 * Overwrites the default implementation
	 */
	@Override
	public String toString() {
		/** Display the filter value here instead of a long description */
		return value;
	}
}
