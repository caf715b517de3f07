package com.dorvivex.spammarshall.rulesengine;

/**
 * Represents an Attachment filter. This filter is used within a Rule to see if it is to
 * triggered or not.
 * 
 */
public class AttachmentFilter
	extends ContentFilter {

	public AttachmentFilter(String ruleValue, int ruleWeight, int ruleOperator) {
		super(ruleValue, ruleWeight, ruleOperator);
	}

	public AttachmentFilter(String ruleValue, int ruleWeight) {
		super(ruleValue, ruleWeight);
	}

	public AttachmentFilter() {
		super();
	}

	@Override
	public Object clone() {
		// clone copies fields only through copy. A field added to ContentFilter must also be
		// handled in copy, or clones will lose it.
		AttachmentFilter result = new AttachmentFilter();
		result.copy(this);
		return result;
	}

	/**
	 * @see com.dorvivex.spammarshall.rulesengine.ContentFilter#getFilterType()
	 */
	@Override
	public int getFilterType() {
		return FT_ATTACHMENT;
	}

	/**
	 * Returns a "filter type" descriptor. This descriptor can be displayed as is, on
	 * "list" or a "tree".
	 * 
	 * @return String A "filter type" descriptor.
	 * @see com.dorvivex.spammarshall.rulesengine.ContentFilter#getFilterTypeStr()
	 */
	@Override
	public String getFilterTypeStr() {
		// Display text for FT_ATTACHMENT. Keep it in step with getFilterType.
		return "attachment";
	}
}
