package com.dorvivex.spammarshall.rulesengine;

import com.synametrics.commons.util.TGlob;

import java.io.File;
import java.io.FilenameFilter;

/**
	@see TGlob
*/
public class EmlFileNameFilter implements FilenameFilter {


  	/**
  	 * -1 disables the profile check, so any name ending in .eml, in any case, is accepted.
  	 */
  	private int		profileId		= -1;
	private String	profileIdString;



	/**
		Constructor.

		@param	profileId Profile ID	  	
	*/
  	public EmlFileNameFilter(int profileId) {
		this.profileId 		= profileId;
		// With a profile, names must also start with this padded id.
		profileIdString		= TGlob.padStringR("" + profileId, 5, '0');
	}



	/**
		Constructor.	  	
	*/
  	public EmlFileNameFilter() {
		// profileIdString stays null here; getProfileIdString returns null until setProfileId is
		// called.
		profileId 		= -1;
	}



	/**
		Called by framework. This code should not be calling it directly.
		
	*/
  	public boolean accept(File dir, String name) {
		if (profileId == -1) {
			return (name.toLowerCase().endsWith(".eml"));
		}
		else {
			return ((name.toLowerCase().endsWith(".eml")) && name.startsWith(profileIdString));
		}
	}
	
	
	
	public String getProfileIdString() {
		return profileIdString;
	}	



	/**
		Set profile id
		
	*/
  	public void setProfileId(int id) {
		// Passing -1 switches back to accepting every .eml name.
		this.profileId = id;
		profileIdString	= TGlob.padStringR("" + id, 5, '0');
	}
}
