/*
 * Callback contract: two boolean queries about checking and auto-update, plus completion and
 * state-change notices.
 */
package com.dorvivex.spammarshall.contract;

public interface AutoUpdateListener {

	public boolean isItOkToCheck();
	
	public boolean isAutoUpdate();
	
	public void liveUpdateCompleted( final boolean bSuccess );
	
	public void autoUpdateStateChanged( boolean isTrue );
	
}
