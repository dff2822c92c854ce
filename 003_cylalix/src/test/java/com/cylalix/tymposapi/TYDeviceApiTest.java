package com.cylalix.tymposapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.cylalix.device.api.TYDeviceApi;
import com.cylalix.device.facade.TYDeviceType;
import com.cylalix.device.utils.GPMethods;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import standin.Card;
import standin.Terminal;
import standin.UsbTerminal;
import standin.UsbTerminalConnection;

/** TYDeviceApi: scan, connect, card, PIN, MAC and transaction calls; USB init and connect. */
public class TYDeviceApiTest extends TerminalTestBase {

	@Test
	public void scanConnectAndTrade() throws Exception {
		TYDeviceApi ty = new TYDeviceApi(app);
		assertTrue(ty.initDevice(TYDeviceType.BT_DEVICE));
		BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
		FutureTask<ArrayList<BluetoothDevice>> scan = new FutureTask<>(() -> ty.scanDevice(500));
		new Thread(scan).start();
		Thread.sleep(100);
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the scan's clock
		assertEquals(Arrays.asList(found), scan.get(5, TimeUnit.SECONDS));

		assertTrue(ty.setDeviceComParams("F0E8A6EB0000000000000701"));
		assertTrue(ty.connectDevice(MAC));
		assertTrue(ty.isDevicePresent());
		assertEquals(GPMethods.str2HexStr(terminal.sn), ty.getDeviceSN());
		assertEquals("80", ty.queryPower());
		ty.updateWorkKeys(Terminal.keyBlock(terminal.mainKey, TDK), Terminal.keyBlock(terminal.mainKey, PIK),
				Terminal.keyBlock(terminal.mainKey, MAK));
		assertArrayEquals(new boolean[] {true, true, true}, ty.getWorkKeyUpdatedStatus());
		assertEquals(false, ty.getMainKeyUpdatedStatus());

		byte[] data = GPMethods.str2bytes("0102030405060708");
		String x99 = GPMethods.bytesToHexString(crypt(Arrays.copyOf(MAK, 8), data, Cipher.ENCRYPT_MODE));
		assertEquals(x99, ty.calculateMac(4, data, (byte) 1, 0));
		assertEquals(16, ty.calculateMac(data, (byte) 0).length());

		terminal.presentCard(Card.magnetic(CardTest.PAN, "2812", "101"));
		assertEquals(CardTest.PAN, ty.swipeCard("100", CardTest.TIME, (byte) 0x31).get("cardNumber"));
		assertEquals(0x31, terminal.tradeType);
		terminal.typePin("123456");
		assertEquals("06123456FFFFFFFF", pinField(ty.requestPin(), CardTest.PAN));
		assertTrue(ty.confirmTransaction());
		assertTrue(ty.tradeResponse("3030910A00112233445566778899"));
		assertTrue(ty.disconnect());
		assertEquals(false, ty.isDevicePresent());
	}

	@Test
	@Config(shadows = UsbTerminalConnection.class)
	public void usbChannel() {
		UsbTerminal.attach(app);
		assertTrue(api.initDevice("USBDevice"));
		assertTrue(new TYDeviceApi(app).initDevice(TYDeviceType.USB_DEVICE));
		assertTrue(api.connectDevice(""));
		assertTrue(api.isConnected());
		assertEquals(GPMethods.str2HexStr(terminal.sn), api.getDeviceSN());
		assertTrue(api.disconnectDevice());
		assertFalse(api.isConnected());
	}
}
