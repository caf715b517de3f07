package com.dorvivex.spammarshall.popmarshall;

import static org.junit.Assert.*;

import com.dorvivex.spammarshall.util.PopMarshallAdapter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Tools > Check for Updates: the dialog starts from the saved proxy and auto-update values (run under xvfb-run). */
public class PopMarshallUpdateDialogTest {
	@Test
	public void tickingAutoUpdateKeepsTheSavedProxy() throws Exception {
		File cfg = new File("config/PopMarshallConfig.xml");
		byte[] before = cfg.exists() ? Files.readAllBytes(cfg.toPath()) : null;
		try {
			Files.write(cfg.toPath(), ("<PopMarshallProfile><rulesProfileId>100</rulesProfileId><proxyHost>127.0.0.1</proxyHost>"
				+ "<proxyPort>3128</proxyPort><proxyUser>puser</proxyUser><proxyPwd>ppwd</proxyPwd><autoUpdate>false</autoUpdate>"
				+ "<webProxyEnabled>true</webProxyEnabled><popProfiles/></PopMarshallProfile>").getBytes());
			PopMarshallFrame frame = PopMarshallFrame.getInstance();
			assertTrue(new PopMarshallAdapter().readProfile(frame));
			PopMarshallUpdateDialog dlg = new PopMarshallUpdateDialog(frame, "Update Wizard", false);
			assertTrue(dlg.pnlUpdate.isProxyEnabled());
			assertFalse(dlg.pnlUpdate.isAutoUpdateEnabled());

			dlg.autoUpdateStateChanged(true); // what ticking "Automatically check" does
			frame.setProxyHost("");
			frame.setProxyPort(0);
			frame.setProxyUser("");
			assertTrue(new PopMarshallAdapter().readProfile(frame));
			assertTrue(frame.isAutoUpdate());
			assertTrue(frame.isWebProxyEnabled());
			assertEquals("127.0.0.1:3128 puser ppwd", frame.getProxyHost() + ":" + frame.getProxyPort() + " " + frame.getProxyUser() + " " + frame.getProxyPwd());
			dlg.dispose();
		} finally {
			if (before != null) Files.write(cfg.toPath(), before); else cfg.delete();
		}
	}
}
