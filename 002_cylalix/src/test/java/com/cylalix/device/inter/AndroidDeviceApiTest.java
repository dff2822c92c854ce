/*
 * Drives AndroidDeviceApi over its "BlueToothDevice" channel against a Terminal reached through an
 * RfcommPeer, and checks that commands fail before init. One test runs the full order init,
 * connect, transCommand, cancel, disConnect, since each step relies on the state the previous one
 * left.
 */
package com.cylalix.device.inter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.cylalix.device.utils.GPMethods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.RfcommPeer;
import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class AndroidDeviceApiTest {
	private static final byte[] QUERY_DEVICESN = GPMethods.str2bytes("FE01010600");

	private final AndroidDeviceApi<Boolean, Context, Object> api = new AndroidDeviceApi<Boolean, Context, Object>();

	@Test
	public void noTransportBeforeInit() {
		// A fresh api has no channel selected, and the call is expected to return -15.
		assertEquals(-15, api.transCommand(QUERY_DEVICESN, 5, new byte[300], 1000));
	}

	@Test
	public void bluetoothConnectCommandCancelDisconnect() throws Exception {
		final Terminal terminal = Terminal.start();
		RfcommPeer peer = RfcommPeer.start(terminal);
		try {
			assertTrue(api.init(RuntimeEnvironment.getApplication(), "BlueToothDevice", null, 0, 0, false));
			assertTrue(api.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")));

			byte[] reply = new byte[300];
			int len = api.transCommand(QUERY_DEVICESN, 5, reply, 3000);
			byte[] sn = terminal.sn.getBytes(StandardCharsets.US_ASCII);
			// The expected reply is 06, then the SN length as one hex byte, then the ASCII SN in
			// hex, then status 9000. For a 10-character SN the length byte is 0A.
			assertEquals("06" + GPMethods.bytesToHexString(new byte[] {(byte) sn.length})
					+ GPMethods.bytesToHexString(sn) + "9000", GPMethods.bytesToHexString(Arrays.copyOf(reply, len)));

			// a swipe with no card waits on the terminal; cancel ends the wait at once
			terminal.waitMillis = 10000;
			// Starts at 99, so a result below 2 can only come from the cancelled call.
			final int[] swipe = {99};
			Thread thread = new Thread(() -> swipe[0] = api.transCommand(
					GPMethods.str2bytes("F0F000000E0000000000300000000001000000"), 19, new byte[1000], 10000));
			thread.start();
			// Gives the swipe thread time to send its command before cancel is called.
			Thread.sleep(300);
			assertTrue(api.cancel());
			thread.join(2000);
			assertTrue(swipe[0] < 2);

			assertTrue(api.disConnect());
			// After disConnect, the same query returns below 2 instead of a reply.
			assertTrue(api.transCommand(QUERY_DEVICESN, 5, reply, 1000) < 2);
		} finally {
			// Cancels the terminal and stops the peer even on failure, so the next test starts
			// clean.
			terminal.cancel();
			peer.stop();
		}
	}
}
