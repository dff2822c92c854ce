/*
 * Tests ADIPlugin against a local ConfigServer on port 15001. It covers parameter download,
 * reporting an unsupported phone, and mapping a Bluetooth MAC to a terminal PN. The getBtPnFromMac
 * steps share state: the server's device list and version, and btdevice.xml in the app's files
 * dir. Their order therefore matters, and the final lookup after the server stops shows that the
 * downloaded list was kept.
 */
package com.cylalix.adiplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class ADIPluginTest {

	@Test
	public void configurationServer() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Stopped in finally so the port is freed even when an assertion fails.
		ConfigServer server = ConfigServer.start(15001);
		try {
			assertTrue(ADIPlugin.paramsDownload("1", null).contains("D20063240"));

			ADIPlugin.uploadUnsupportPhone("1", "D20063240", null);
			// Element 0 of the recorded report is the phone model.
			assertEquals(Build.MODEL, server.unsupportedPhones.get(0)[0]);

			// the shipped btdevice.xml knows 00:11:22:xx:xx:xx
			assertEquals("D20063240", ADIPlugin.getBtPnFromMac("00:11:22:33:44:55", context, null));
			// an address it does not know: the server's newer list answers and replaces it
			server.btDevices.add(new String[] {"M36", "AABBCC000000", "AABBCCFFFFFF"});
			assertEquals("M36", ADIPlugin.getBtPnFromMac("AA:BB:CC:00:00:01", context, null));
			// a server list without a version is not taken
			server.btDevices.add(new String[] {"M60", "DDEEFF000000", "DDEEFFFFFFFF"});
			server.version = null;
			assertNull(ADIPlugin.getBtPnFromMac("DD:EE:FF:00:00:01", context, null));
			// a local list without a version: the server's list replaces it
			server.version = "20250102";
			// Overwrites the local btdevice.xml with an empty file, which has no version, so the
			// next lookup takes the server's list.
			context.openFileOutput("btdevice.xml", 0).close();
			assertEquals("M60", ADIPlugin.getBtPnFromMac("DD:EE:FF:00:00:01", context, null));
		} finally {
			server.stop();
		}
		// kept locally: answered without the server
		assertEquals("M36", ADIPlugin.getBtPnFromMac("AA:BB:CC:00:00:02", context, null));
	}
}
