package com.dorvivex.spammarshall.rulesengine;

/**
 * Abstract base class for user defined filters. A class extending
 * <code>CustomFilter</code> will be called by the engine to supply it with the email
 * message object. Then the class can parse the email message as per its logic and decide
 * whether the message should be flagged or not. This provides a way for advanced users to
 * provide custom plug-ins to the engine.
 *
 */
public abstract class CustomFilter {
	/**
	 * This flag controls whether this custom filter is loaded and run by the engine..
	 */
	protected boolean	enabled;
	protected long		lastModified;
	/** Where this filter was loaded from; see getOrigin() */
	protected int		origin		= 0;
	protected int		weight;

	/**
	 *	Copies the contents of another object to this object.
	 */
	public void copy(CustomFilter obj) {
		// getOrigin normalizes the source's origin before it is copied. lastModified is not
		// copied.
		weight = obj.getWeight();
		origin = obj.getOrigin();
		enabled = obj.isEnabled();
	}

	/**
	 * Compare two object. We only compare the name of the filter.
	 * @param obj
	 * @return boolean
	 */
	public boolean equals(Object obj) {
		if (obj instanceof CustomFilter) {
			CustomFilter comp = (CustomFilter) obj;
			// Two filters are equal when their names match, whatever their weight, origin or
			// enabled state. getFilterName must not return null.
			return getFilterName().equals(comp.getFilterName());
		}
		return false;
	}

	/** From the name alone, as equals. */
	public int hashCode() {
		return getFilterName().hashCode();
	}

	/**
	 * Returns the description of the filter. The description is used when Spam Marshall
	 * GUI is used to describe the functionality it offers. Sub classes should return a
	 * meaningful description here.
	 * 
	 * @return String description of the filter
	 */
	public abstract String getFilterDescription();

	/**
	 * Returns a name for this filter.
	 * 
	 * @return String Filter name
	 */
	public abstract String getFilterName();

	public long getLastModified() {
		return lastModified;
	}

	/**
	 * Returns the origin of this filter. An origin outside 1..3 is reported and stored
	 * as 1.
	 */
	public int getOrigin() {
		// For example, 0 or 4 become 1, while 1, 2 and 3 are kept. The value is stored so later
		// reads agree.
		if (origin < 1 || origin > 3) {
			origin = 1;
		}
		return origin;
	}

	/**
	 * Returns the weight of this filter
	 */
	public int getWeight() {
		return weight;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Provides the email message for this custom filter to act upon. The class can
	 * contain its logic to determine whether the message should be flagged or not. If the
	 * message should be flagged, then this method must return a positive value, typically
	 * the weitage of the filter
	 * 
	 * @param email <code>FormattedEmail</code> to be parse for filter criteria
	 * @param origin <code>StringBuffer</code> to used if this filter wants to log its
	 *        activities. The buffer will be dump in the log file of the engine by the
	 *        caller
	 * @param rulesProfile The rules profile in use
	 * @return int Typically the weight of the filter of 0 if the message should not be
	 *         flagged for this filter
	 */
	public abstract int parseMessage(FormattedEmail email, StringBuffer origin, RulesProfile rulesProfile);

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	/** Sets the origin of the filter. @see getOrigin(). */
	public void setOrigin(int origin) {
		this.origin = origin;
	}

	/**
	 *  Sets the weight of this filter
	 */
	public void setWeight(int weight) {
		this.weight = weight;
	}
}
