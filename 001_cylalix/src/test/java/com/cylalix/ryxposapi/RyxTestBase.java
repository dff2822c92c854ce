/*
 * Gives each test fresh SDK singletons and a fresh Terminal reached through an RfcommPeer.
 * startTerminal clears the static instances before anything else, writes the device list file,
 * starts the peer and only then obtains the controller. stopTerminal closes the device before
 * cancelling the terminal and stopping the peer. The anonymous Terminal subclass records every
 * command it processes into sent.
 */
package com.cylalix.ryxposapi;

import android.app.Application;

import com.cylalix.device.utils.GPMethods;
import com.cylalix.ryxposapi.adi.TyDeviceAbility;
import com.cylalix.ryxposapi.bluetooth.BLECommandController;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.RfcommPeer;
import standin.Terminal;

/** A fresh terminal on the RFCOMM socket and fresh ryxposapi singletons for every test. */
public abstract class RyxTestBase {
	protected static final String MAC = "00:11:22:33:44:55";
	protected final Application app = RuntimeEnvironment.getApplication();
	/** Each command that reached the terminal, "command -> SW" in lower-case hex. */
	protected final List<String> sent = new CopyOnWriteArrayList<>();
	protected Terminal terminal;
	protected BLECommandController ble;
	private RfcommPeer peer;

	@Before
	public void startTerminal() throws Exception {
		// the controller, the ability and its command table are static: start from none
		clear(BLECommandController.class, "instance");
		clear(TyDeviceAbility.class, "instance");
		clear(TyDeviceAbility.class, "abilityCommand");
		CommandController.result = null;
		// the app's copy of 002's btdevice.xml asset: openDevice finds the terminal's PN without the server
		try (OutputStream out = app.openFileOutput("btdevice.xml", 0)) {
			// The from/to range covers the test's MAC, so openDevice matches it to the device type
			// listed here.
			out.write("<btdevice><version>20230101</version><device type=\"D20063240\"><from>001122000000</from><to>001122FFFFFF</to></device></btdevice>".getBytes());
		}
		terminal = new Terminal() {
			@Override
			public byte[] process(byte[] command) {
				byte[] reply = super.process(command);
				// Only the last two reply bytes, the status word, are recorded after the command.
				sent.add(GPMethods.bytesToHexString(command) + " -> " + GPMethods.bytesToHexString(Arrays.copyOfRange(reply, reply.length - 2, reply.length)));
				return reply;
			}
		};
		peer = RfcommPeer.start(terminal);
		ble = BLECommandController.GetInstance(app, null);
	}

	@After
	public void stopTerminal() {
		// Closing first lets the close command reach the terminal while it still answers.
		ble.closeDevice();
		terminal.cancel();
		peer.stop();
	}

	/**
	 * Sets a static field to null even when it is private; the null target in set stands for the
	 * static field.
	 */
	protected static void clear(Class<?> c, String name) throws Exception {
		Field field = c.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	protected static String hex(byte[] b) {
		return GPMethods.bytesToHexString(b);
	}
}
