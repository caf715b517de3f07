/*
 * Body filter that adds a preProcessor flag to the shared ContentFilter data; clone() and copy()
 * carry the flag along with the base fields.
 */
package com.dorvivex.spammarshall.rulesengine;

/**
 * Represents a Body filter.
 *
 */
public class BodyFilter extends ContentFilter {
	private boolean	preProcessor	= false;

	public BodyFilter(String ruleValue, int ruleWeight, int ruleOperator) {
		super(ruleValue, ruleWeight, ruleOperator);
	}

	public BodyFilter(String ruleValue, int ruleWeight) {
		super(ruleValue, ruleWeight);
	}

	public BodyFilter() {
		super();
	}

	@Override
	public Object clone() {
		BodyFilter result = new BodyFilter();
		result.copy(this);
		return result;
	}

	@Override
	public void copy(ContentFilter obj) {
		// The flag is taken only from another BodyFilter; copying from any other ContentFilter
		// leaves this filter's own flag unchanged.
		if (obj instanceof BodyFilter) {
			preProcessor = ((BodyFilter) obj).isPreProcessor();
		}
		super.copy(obj);
	}

	/**
	 * Unlike the inherited equals(), which compares values only, this also requires the same
	 * preProcessor flag.
	 */
	public boolean equalsOld(Object obj) {
		if (obj instanceof BodyFilter) {
			if (super.equals(obj)) {
				return ((BodyFilter) obj).preProcessor == preProcessor;
			}
		}
		return false;
	}

	/** @see com.dorvivex.spammarshall.rulesengine.ContentFilter#getFilterType() */
	@Override
	public int getFilterType() {
		return FT_BODY;
	}

	/**
	 * Returns a "filter type" descriptor; "body" in this case.
	 * @return String A "filter type" descriptor.
	 */
	@Override
	public String getFilterTypeStr() {
		return "body";
	}

	public boolean isPreProcessor() {
		return preProcessor;
	}

	public void setPreProcessor(boolean preProcessor) {
		this.preProcessor = preProcessor;
	}
}
