/*
 * Contract for one wizard step: entering and leaving hooks return booleans, and the panel supplies
 * its next and back button titles and enable states, with shared button-label constants.
 */
package com.dorvivex.spammarshall.contract;

public interface IWizardPanel
{
	public static final String NEXT = "Next";
	public static final String CANCEL = "Cancel";
	public static final String FINISH = "Finish";
	public static final String BACK = "Back";
	
	
	public boolean entering(boolean arriving);
	
	public boolean leaving(boolean departing);
	
	public String nextTitle();
	
	public String backTitle();
	
	public boolean enableNext();
	
	public boolean enableBack();
	
}
