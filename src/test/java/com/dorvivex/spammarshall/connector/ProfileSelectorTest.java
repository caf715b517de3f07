/*
 * Saves two selector entries with passwords, removes one, and checks the file read back: the kept
 * login gives its profile id, a wrong password or a removed login gives -1, and recipient lookup
 * falls back to 1.
 */
package com.dorvivex.spammarshall.connector;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import com.synametrics.commons.util.TGlob;

/**
 * The profile selector: config/ProfileSelector.xml saved with an encoded password reads back,
 * logs its user in and picks the profile for a recipient; a removed entry no longer counts.
 */
public class ProfileSelectorTest {

	@Test
	public void selectorSavedWithAPasswordReadsBackAndLogsTheUserIn() throws Exception {
		new File("config/ProfileSelector.xml").delete();
		ProfileSelector selector = new ProfileSelector();
		selector.add("Sales", "", "", ProfileSelector.OPP_CONTAINS, "sales@example.com", ProfileSelector.OPP_CONTAINS,
				"sales", "s3cret", 12);
		selector.add("Old", "", "", ProfileSelector.OPP_CONTAINS, "old@example.com", ProfileSelector.OPP_CONTAINS,
				"old", "gone", 13);
		// Position 1 is the second entry, Old, so its login and recipient must no longer count.
		selector.removeProfile(1);
		selector.saveSelector();
		// A plain search of the saved text must not find the password.
		assertEquals("the password is stored encoded", -1,
				TGlob.getFileContents("config/ProfileSelector.xml").indexOf("s3cret"));

		ProfileSelector readBack = new ProfileSelector();
		assertEquals(12, readBack.getProfile("sales", "s3cret"));
		assertEquals(-1, readBack.getProfile("sales", "wrong"));
		assertEquals(-1, readBack.getProfile("old", "gone"));
		assertEquals("Sales", readBack.getProfileName(12));
		assertEquals(12, readBack.getProfile("sales@example.com"));
		assertEquals("unknown recipients get the default profile", 1, readBack.getProfile("old@example.com"));
		new File("config/ProfileSelector.xml").delete();
	}
}
