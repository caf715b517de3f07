/*
 * Saves a selector file with four entries, one of them removed, then reads it back through a new
 * ProfileSelector. It checks which profile id a message gets by its sender, recipient or sender
 * IP, and that 1 comes back when nothing matches. The file is deleted before and after, so runs
 * don't see each other's entries.
 */
package com.dorvivex.spammarshall.connector;

import static org.junit.Assert.assertEquals;

import com.dorvivex.spammarshall.rulesengine.EmailMsgHolder;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;

/** The engine's choice of profile per message from config/ProfileSelector.xml (multiDomain). */
public class ProfileSelectionTest {

	@After
	public void removeSelectorFile() {
		new File("config/ProfileSelector.xml").delete();
	}

	@Test
	public void profileOfTheRuleMatchingSenderRecipientOrIpElseProfileOne() {
		new File("config/ProfileSelector.xml").delete();
		ProfileSelector saved = new ProfileSelector();
		saved.add("Boss", "", "boss@corp.example", ProfileSelector.OPP_CONTAINS, "", ProfileSelector.OPP_CONTAINS, "boss", "pw", 2);
		saved.add("Sales", "", "", ProfileSelector.OPP_CONTAINS, "sales@shop.example", ProfileSelector.OPP_CONTAINS_WORDS, "sales", "pw", 3);
		saved.add("Lab", "127.0.0.2", "", ProfileSelector.OPP_CONTAINS, "", ProfileSelector.OPP_CONTAINS, "lab", "pw", 4);
		saved.add("Gone", "", "ghost@corp.example", ProfileSelector.OPP_CONTAINS, "", ProfileSelector.OPP_CONTAINS, "ghost", "pw", 5);
		// Removes by position, not by id: positions 0 to 3 hold Boss, Sales, Lab and Gone, so Gone
		// goes while profile 3, Sales, still matches below.
		saved.removeProfile(3);
		saved.saveSelector();

		// read back as the engine does at start
		ProfileSelector selector = new ProfileSelector();
		assertEquals(2, selector.getProfile(message("boss@corp.example", "someone@shop.example", "127.0.0.1")));
		// Any one of several recipients can match; here it is the second.
		assertEquals(3, selector.getProfile(message("a@b.example", "x@shop.example sales@shop.example", "127.0.0.1")));
		assertEquals(4, selector.getProfile(message("a@b.example", "x@shop.example", "127.0.0.2")));
		// The ghost sender no longer matches, and this recipient holds the Sales address only
		// inside a longer word, so the default 1 comes back.
		assertEquals(1, selector.getProfile(message("ghost@corp.example", "presales@shop.example.org.x", "127.0.0.1")));
		assertEquals(1, selector.getProfile(message("", "x@shop.example", "127.0.0.1")));
	}

	private EmailMsgHolder message(String sender, String recipients, String ip) {
		EmailMsgHolder holder = new EmailMsgHolder();
		holder.setSenderEmail(sender);
		ArrayList list = new ArrayList();
		// Recipients are passed in as one space-separated string.
		String[] all = recipients.split(" ");
		for (int i = 0; i < all.length; i++) {
			list.add(all[i]);
		}
		holder.setRecipients(list);
		holder.setSenderIP(ip);
		return holder;
	}
}
