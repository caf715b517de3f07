/*
 * Activates serial key ABC-123 against a VendorWebStandIn server that answers with the text of
 * vendor-site/activationRefusal.txt. register must return false, fill the reason with that text
 * minus its line end, and write no licence file. Once the server has stopped, the same call must
 * fail with a reason starting "Unable to contact".
 */
package com.dorvivex.spammarshall.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import standin.VendorWebStandIn;

/** Activation against the vendor web stand-in, which always refuses. */
public class RegistrarTest {
	@Test
	public void activationIsRefusedWithTheServersReason() throws Exception {
		File site = new File("vendor-site");
		site.mkdirs();
		Files.write(new File(site, "activationRefusal.txt").toPath(), "Serial key ABC-123 is not known\n".getBytes());
		VendorWebStandIn web = new VendorWebStandIn(site, 0);
		String port = "" + web.getPort();
		StringBuffer reason = new StringBuffer();
		try {
			assertFalse(new Registrar().register("ABC-123", "127.0.0.1", port, "", "", reason));
			assertEquals("Serial key ABC-123 is not known", reason.toString());
			assertFalse(new File(Registrar.getLicFile()).exists());
		} finally {
			web.stop();
		}
		// Cleared so that the second reason is not appended to the first.
		reason.setLength(0);
		assertFalse(new Registrar().register("ABC-123", "127.0.0.1", port, "", "", reason));
		assertTrue(reason.toString(), reason.toString().startsWith("Unable to contact"));
	}
}
