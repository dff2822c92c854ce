/*
 * Tests BLECommandController over the same RFCOMM terminal. Opening reads the terminal's format
 * parameters into CommandParams, and closing sends a command of its own. The connection listener
 * hears only real open and close transitions. searchDevices reports each device found and
 * completes once the scan ends, and returns at once with no listener.
 */
package com.cylalix.ryxposapi.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.cylalix.device.facade.CommandParams;
import com.cylalix.ryxposapi.RyxTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BLECommandControllerTest extends RyxTestBase {

	@Test
	public void openDeviceAppliesTheTerminalsFormatThenCloseAndRelease() {
		assertEquals("V1.00.00.R5936", ble.getLibVersion());
		assertEquals(-1, ble.openDevice(""));
		assertFalse(ble.isConnected());
		// eight sub-key versions equal to the key version: random length 8; track format 00
		Arrays.fill(terminal.subAppParams, 11, 19, terminal.subAppParams[9]);
		terminal.subAppParams[31] = 0;
		assertEquals(0, ble.openDevice(MAC));
		assertTrue(ble.isConnected());
		// Opening sends exactly one command, f08a, before the parameters below are checked.
		assertEquals(List.of("f08a010000 -> 9000"), sent);
		// These values are read at open; swipeTrigger starts at 0 in CommandParams, so 0x07 shows
		// the terminal's value was stored.
		assertEquals(0x07, CommandParams.getSwipeTrigger());
		assertEquals(8, CommandParams.getSwipeRandomNumLength());
		assertEquals(8, CommandParams.getPinRandomNumLength());
		assertEquals(8, CommandParams.getRandomLength());
		assertEquals(0, CommandParams.getTrackDataFormat());
		ble.closeDevice();
		assertFalse(ble.isConnected());
		// Closing adds f0cd as the second recorded command.
		assertEquals("f0cd000000 -> 9000", sent.get(1));
		ble.release();
	}

	@Test
	public void connectionListenerHearsOpenAndClose() throws Exception {
		List<String> heard = new CopyOnWriteArrayList<>();
		clear(BLECommandController.class, "instance");
		BLECommandController told = BLECommandController.GetInstance(app, (ConnectionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ConnectionListener.class}, (proxy, method, args) -> {
					heard.add(method.getName());
					return null;
				}));
		// Closing with nothing open must not fire onDisconnected, so heard holds exactly one call
		// of each.
		told.closeDevice(); // nothing connected: nothing to tell
		assertEquals(0, told.openDevice(MAC));
		told.closeDevice();
		assertEquals(List.of("onConnected", "onDisconnected"), heard);
	}

	@Test
	public void searchDevicesReportsEachFoundDeviceThenCompletes() throws Exception {
		// With a null listener, searchDevices must return within the one-second join rather than
		// block.
		Thread noListener = new Thread(() -> ble.searchDevices(null));
		noListener.start();
		noListener.join(1000);
		assertFalse(noListener.isAlive());

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		List<String> found = new CopyOnWriteArrayList<>();
		CountDownLatch complete = new CountDownLatch(1);
		Thread search = new Thread(() -> ble.searchDevices(new DeviceSearchListener() {
			public void discoverOneDevice(DeviceInfo device) {
				found.add(device.identifier + " " + device.name);
			}

			public void discoverComplete() {
				complete.countDown();
			}
		}));
		search.start();
		// This waits up to 3 s for discovery to begin, so the broadcast arrives while the search
		// is running.
		for (long end = System.currentTimeMillis() + 3000; !adapter.isDiscovering() && System.currentTimeMillis() < end; ) {
			Thread.sleep(5);
		}
		BluetoothDevice device = adapter.getRemoteDevice(MAC);
		shadowOf(device).setName("TY-POS");
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// Idling the main looper delivers the broadcast, which ends in discoverOneDevice.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(MAC + " TY-POS"), found);
		assertEquals(1, complete.getCount()); // the scan lasts 5 s
		// Advancing 6 s passes the 5 s scan, after which discoverComplete runs and discovery
		// stops.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(complete.await(3, TimeUnit.SECONDS));
		assertFalse(adapter.isDiscovering());
	}
}
