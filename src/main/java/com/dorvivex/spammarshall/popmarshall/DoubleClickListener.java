package com.dorvivex.spammarshall.popmarshall;

/**
 * The double clicked listens for clicks on it.
 * If it sees two clicks within a certain duration, it notifies the parent.  Parent
 * can decide a GO on it. 
 */
public interface DoubleClickListener {

	/**
	 * Called when two clicks fall within the watched duration; the implementer decides what
	 * follows.
	 */
	public void doubleClicked();
	

}
