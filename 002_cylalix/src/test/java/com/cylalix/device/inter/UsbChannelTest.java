/*
 * Runs one command over AndroidDeviceApi's USB channel and checks there is no reply after
 * disconnect. UsbTerminalConnection shadows the Android USB connection so the Terminal answers.
 */
package com.cylalix.device.inter;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cylalix.bluetoothsdk.util.Utils;
import com.cylalix.device.utils.GPMethods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.Terminal;
import standin.UsbTerminal;
import standin.UsbTerminalConnection;

/** The USB channel (AndroidDeviceApi "USBDevice"): a command answered, none after disconnect. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbTerminalConnection.class)
public class UsbChannelTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final byte[] querySn = GPMethods.str2bytes("FE01010600"); // QUERY_DEVICESN

	@Test
	public void commandAnsweredOverUsb() {
		// The Terminal must be running before the USB device is attached and the api connects.
		Terminal.start();
		UsbTerminal.attach(context);
		AndroidDeviceApi<Boolean, Context, Object> api = new AndroidDeviceApi<Boolean, Context, Object>();
		assertTrue(api.init(context, "USBDevice"));
		assertTrue(api.connect(null));

		byte[] response = new byte[300];
		int len = api.transCommand(querySn, querySn.length, response, 3000L);
		String reply = Utils.bytesToHexString(response, len);
		// Only the frame's ends are checked: 06 at the start and status 9000 at the end. The reply
		// string is the assertion message on failure.
		assertTrue(reply, reply.startsWith("06") && reply.endsWith("9000"));

		assertTrue(api.disConnect());
		// After disConnect, a zero or negative length means no reply.
		assertTrue(api.transCommand(querySn, querySn.length, response, 3000L) <= 0);
	}
}
