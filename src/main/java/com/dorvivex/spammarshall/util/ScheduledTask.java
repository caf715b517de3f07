package com.dorvivex.spammarshall.util;

/**
 * Interface to a scheduled task.
 */
public interface ScheduledTask
{
	/**
	 * Runs the task scheduled. 
	 * @param finalRun true when the program is terminating, so that the task can complete
	 * whatever it still has to do.
	 */
	public void runScheduledTask ( boolean finalRun );
	
	/**
	 * Returns the name of the task
	 * @return String 
	 */
	public String getScheduledTaskName();
}
