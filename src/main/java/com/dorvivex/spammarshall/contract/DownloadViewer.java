/*
 * Callback contract for a download's progress: start with filename and length, staged status
 * messages, byte counts, end, error and package count.
 */
package com.dorvivex.spammarshall.contract;

public interface DownloadViewer
{
	public void downloadStarted(String filename, int length);
	
	public void downloadStatusMessage(String msg, int stageNumber);
	
	public void downloadStatus(int read, int done, int length);
	
	public void downloadEnded();
	
	public void downloadError(String error);
	
	public void downloadCount(int packages);
}
