package com.dorvivex.spammarshall.rulesengine;

/**
 * All components that wants to be informed about progress of application should implement this interface.
 * 
 */
public interface EmailStatusListener {
	
	public boolean isEnabled();

	/**
	 * Receives a snapshot of counters, memory and the current message.
	 */
	public void processEmail(EngineMonitor monitor);

	public void setEnabled(boolean enabled);
}
