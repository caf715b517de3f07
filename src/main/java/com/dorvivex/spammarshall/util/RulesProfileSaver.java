package com.dorvivex.spammarshall.util;

import com.dorvivex.spammarshall.rulesengine.RulesProfile;

public interface RulesProfileSaver
{
	/**
	 * Read profile values from the data store. 
	 * @param rulesProfile	The object into which the values must be put.
	 * @return true if loaded successfully, false otherwise.
	 */
	public boolean readProfile ( RulesProfile rulesProfile );
	
	/**
	 * Saves the given rules profile.
	 * @param tProfile	The profile to be saved.
	 * @return boolean false represents any error, true otherwise
	 */
	public boolean saveProfile ( RulesProfile tProfile );
}
