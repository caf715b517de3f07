/*
 * Checks that FormattedEmail.relayServerIPCleaned drops the private and loopback addresses from
 * the Received chain and keeps the public ones in header order.
 */
package com.dorvivex.spammarshall.rulesengine;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The parsed message that every stage of isSpam reads. */
public class FormattedEmailTest {

	@Test
	public void onlyPrivateRelayAddressesAreDropped() {
		String[] relays = {"172.217.3.4", "172.16.0.9", "172.31.255.1", "172.32.0.5", "192.168.7.2", "10.1.1.1", "127.0.0.1", "198.51.100.3"};
		StringBuffer raw = new StringBuffer();
		for (int i = 0; i < relays.length; i++) {
			raw.append("Received: from relay").append(i).append(" ([").append(relays[i]).append("]) by mx.example\r\n");
		}
		raw.append("From: a@example.org\r\nTo: b@example.org\r\nSubject: Hi\r\n\r\nHi\r\n");
		assertEquals(Arrays.asList("172.217.3.4", "172.32.0.5", "198.51.100.3"), new FormattedEmail(raw.toString(), "").relayServerIPCleaned());
	}
}
