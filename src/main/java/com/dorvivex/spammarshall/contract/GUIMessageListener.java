/*
 * Callback contract for showing plain, help and error message strings.
 */
package com.dorvivex.spammarshall.contract;

public interface GUIMessageListener
{
	public void showMessage(String message);
	
	public void helpMessage(String message);
	
	public void showError(String message);
}
