/*
 * Checks three things: a white-listed domain is found after its surrounding spaces are dropped, it
 * is not reported as black-listed, and it is gone after removal. Removing a domain that is only
 * black-listed must leave it black-listed.
 */
package com.dorvivex.spammarshall.rulesengine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvivex.spammarshall.util.SpamMarshallConfig;

import org.junit.Test;

/** Behind the licence check: the profile's white-listed domains (gaps.md mend 3). */
public class WhiteListedDomainTest {

	@Test
	public void whiteListedDomainIsWhiteListedAndNotBlackListed() {
		SpamMarshallConfig.CURRENT_PROG = SpamMarshallConfig.PROG_SPAM_MARSHALL;
		RulesProfile profile = new RulesProfile(1);

		profile.addWhiteListedDomain(" friends.example ");
		assertTrue(profile.isDomainWhiteListed("friends.example"));
		assertFalse(profile.isDomainBlackListed("friends.example"));

		profile.addBlackListDomain("spam.example");
		// spam.example is only on the black list, so this removal must leave it there.
		profile.removeWhiteListedDomain("spam.example");
		profile.removeWhiteListedDomain("friends.example");
		assertFalse(profile.isDomainWhiteListed("friends.example"));
		assertTrue(profile.isDomainBlackListed("spam.example"));
	}
}
