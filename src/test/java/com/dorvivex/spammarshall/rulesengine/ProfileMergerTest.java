/*
 * Checks that merging the same update profile twice adds its body filter only once: the first
 * mergeProfile reports a change and writes config/Profile_46.xml, and the second reports no change
 * and writes nothing.
 */
package com.dorvivex.spammarshall.rulesengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.dorvivex.spammarshall.util.SpamMarshallConfig;

/** Merging a downloaded rules profile into a local one (the update's job). */
public class ProfileMergerTest {

	@Test
	public void aSecondMergeWithNothingNewChangesNothing() {
		SpamMarshallConfig.CURRENT_PROG = SpamMarshallConfig.PROG_SPAM_MARSHALL;
		// Removing any saved file lets profile 46 start afresh, so its body filter count before
		// the merge is a known base.
		new File("config/Profile_46.xml").delete();
		RulesProfile local = new RulesProfile(46);	// from the template
		RulesProfile update = new RulesProfile(47);
		update.addBodyFilter(new BodyFilter("lottery winner", 40));
		int had = local.getBodyFilters().size();

		ProfileMerger merger = new ProfileMerger();
		assertTrue(merger.mergeProfile(local, update));
		assertEquals(had + 1, local.getBodyFilters().size());
		// A successful delete proves the first merge wrote the file, and its absence lets the
		// final assertion catch a second write.
		assertTrue(new File("config/Profile_46.xml").delete());

		assertFalse(merger.mergeProfile(local, update));
		assertFalse("saved although nothing changed", new File("config/Profile_46.xml").exists());
	}
}
