package com.cylalix.tymposapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.cylalix.device.api.TYDeviceApi;
import com.cylalix.device.delegate.ErrorFactory;
import com.cylalix.device.utils.GPMethods;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Card;
import standin.RfcommPeer;
import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class DeviceApiTest {
	static final String MAC = "00:11:22:33:44:55";
	static final byte[] TDK = GPMethods.str2bytes("11111111111111112222222222222222");
	static final byte[] PIK = GPMethods.str2bytes("33333333333333334444444444444444");
	static final byte[] MAK = GPMethods.str2bytes("55555555555555556666666666666666");

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Object> delegated = new ArrayList<>();
	private Terminal terminal;
	private RfcommPeer peer;
	private DeviceApi api;

	@Before
	public void setUp() throws Exception {
		for (String name : new String[] {"deviceManager", "cmdProvider"}) { // a fresh singleton per test
			Field f = DeviceManager.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		new TYDeviceApi(context).setDeviceComParams("F0F1A6EB0000000000000700"); // default parameters
		terminal = Terminal.start();
		peer = RfcommPeer.start(terminal);
		api = new DeviceApi(context);
		api.setDelegate(new IDeviceDelegate() {
			public void onConnectedDevice(boolean stat) { delegated.add(stat); }
			public void onDisconnectedDevice(boolean stat) { delegated.add(stat); }
			public void onUpdateWorkingKey(boolean[] res) { delegated.add(res); }
			public void onGetMacWithMKIndex(byte[] mac) { delegated.add(mac); }
			public void onReadCard(HashMap card) { delegated.add(card); }
		});
	}

	@After
	public void tearDown() {
		api.disconnectDevice();
		peer.stop();
	}

	private void connect() {
		assertTrue(api.initDevice("BlueToothDevice"));
		assertTrue(api.connectDevice(MAC));
	}

	private void loadKeys() {
		boolean[] res = api.updateWorkingKey(Terminal.keyBlock(terminal.mainKey, TDK),
				Terminal.keyBlock(terminal.mainKey, PIK), Terminal.keyBlock(terminal.mainKey, MAK));
		assertArrayEquals(new boolean[] {true, true, true}, res);
	}

	/** ISO 9564 format 0 block the terminal should return, checked with the clear PIK. */
	private static String pinBlock(String pin, String pan) throws Exception {
		byte[] b = GPMethods.str2bytes((String.format("%02X", pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16));
		String digits = "000000000000" + pan.substring(0, pan.length() - 1);
		byte[] p = GPMethods.str2bytes("0000" + digits.substring(digits.length() - 12));
		for (int i = 0; i < 8; i++) b[i] ^= p[i];
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		byte[] k = new byte[24];
		System.arraycopy(PIK, 0, k, 0, 16);
		System.arraycopy(PIK, 0, k, 16, 8);
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
		return GPMethods.bytesToHexString(c.doFinal(b));
	}

	// Connect reads the sub-application parameters and sets the command format from them: the
	// swipe goes out with the INS the terminal advertises and the batch/flow number under its tag.
	@Test
	public void connectSetsCommandFormat() {
		System.arraycopy(GPMethods.str2bytes("C5C6C7C8"), 0, terminal.subAppParams, 4, 4);
		terminal.subAppParams[110] = 0x09;
		terminal.pn = "D20063250"; // no PIN step
		connect();
		assertTrue(api.isConnected());
		assertEquals("V1.00.00.R3772", api.getVersion());

		terminal.presentCard(Card.magnetic("6222021234567890123", "2812", "201"));
		HashMap<?, ?> card = api.readCard("000000000100", "240101120000", (byte) 0, (byte) 0);
		assertEquals("9000", card.get("errorCode"));
		assertEquals("6222021234567890123", card.get("cardNumber"));
		assertEquals("000001000001", card.get("batchFlowNum"));
		assertFalse(card.containsKey("pin"));

		assertTrue(api.disconnectDevice());
		assertFalse(api.isConnected());
		assertEquals(true, delegated.get(0));
		assertEquals(card, delegated.get(1));
		assertEquals(true, delegated.get(2));
	}

	// cancel ends a read that waits for a card well before the 3 s command timeout: 0011
	@Test
	public void cancelWaitingRead() throws Exception {
		connect();
		terminal.waitMillis = 10000;
		final HashMap<?, ?>[] card = new HashMap<?, ?>[1];
		Thread read = new Thread(() -> card[0] = api.readCard("000000000100", "240101120000", (byte) 0, (byte) 0));
		long start = System.currentTimeMillis();
		read.start();
		Thread.sleep(300); // past the PN query, into the swipe
		while (read.isAlive() && System.currentTimeMillis() - start < 2500) {
			api.cancel();
			read.join(100);
		}
		assertFalse(read.isAlive());
		assertEquals("0011", card[0].get("errorCode"));
	}

	@Test
	public void workingAndMainKeys() {
		connect();
		loadKeys();
		assertArrayEquals(PIK, terminal.pik);
		assertArrayEquals(new boolean[] {true, true, true}, (boolean[]) delegated.get(1));

		byte[] main = GPMethods.str2bytes("00112233445566778899AABBCCDDEEFF");
		assertTrue(api.updateMainKey(GPMethods.str2bytes(Terminal.keyBlock(null, main))));
		assertArrayEquals(main, terminal.mainKey);
		// a check value that does not match: the terminal refuses the key
		assertFalse(api.updateMainKey(GPMethods.str2bytes(Terminal.keyBlock(null, main).substring(0, 32) + "00000000")));
	}

	@Test
	public void snAndCsn() {
		connect();
		assertEquals(GPMethods.bytesToHexString(terminal.sn.getBytes()), api.getDeviceSN());
		assertEquals(terminal.csn.toLowerCase(), api.getDeviceCSN());
		String params = GPMethods.bytesToHexString(terminal.subAppParams);
		assertEquals(params + "\n" + terminal.version, api.getDeviceSubApplicationParams());
		terminal.version = null; // a terminal that gives no version: the parameters still come
		assertEquals(params + "\n", api.getDeviceSubApplicationParams());
	}

	// Data of 256 bytes or more goes in the extended form with algorithm 0x80.
	@Test
	public void macWithMKIndex() {
		connect();
		loadKeys();
		String mac = api.getMacWithMKIndex(1, "0123456789".getBytes());
		assertEquals(16, mac.length());
		assertArrayEquals(GPMethods.str2bytes(mac), (byte[]) delegated.get(2));
		assertEquals(16, api.getMacWithMKIndex(1, new byte[300]).length());
	}

	// Without the 63250 PN the read is followed by the PIN the holder types; with no PIN typed in
	// time the card read ends with 0013.
	@Test
	public void readCardWithPin() throws Exception {
		connect();
		loadKeys();
		terminal.presentCard(Card.magnetic("6222021234567890123", "2812", "201"));
		terminal.typePin("123456");
		HashMap<?, ?> card = api.readCard("000000000100", "240101120000", (byte) 0, (byte) 0);
		assertEquals("9000", card.get("errorCode"));
		assertEquals("00", card.get("cardType"));
		assertEquals("2812", card.get("expiryDate"));
		assertEquals(pinBlock("123456", "6222021234567890123"), card.get("pin"));

		terminal.presentCard(Card.ic("6222021234567890", "2812", "9F2701809F3602000A", "01"));
		terminal.waitMillis = 200;
		card = api.readCard("000000000100", "240101120000", (byte) 0, (byte) 0);
		assertEquals("0013", card.get("errorCode"));
		assertEquals("01", card.get("cardType"));
		assertEquals("9F2701809F3602000A", card.get("icData"));
		assertNull(api.readCard("1234567890123", "240101120000", (byte) 0, (byte) 0));
	}

	// The card number goes as length + digits + F padding; the terminal takes the PIN from its keypad.
	@Test
	public void pinBlockFromCardNumber() throws Exception {
		connect();
		loadKeys();
		terminal.typePin("1234");
		assertEquals(pinBlock("1234", "1234567890"), api.getEncPinblock("1234567890"));
		assertNull(api.getEncPinblock(""));
	}

	@Test
	public void confirmTransaction() {
		connect();
		assertTrue(api.confirmTransaction());
		assertEquals("confirmed", terminal.screen);
		assertTrue(api.confirmTransaction("APPROVED"));
		assertEquals("APPROVED", terminal.screen);
		assertFalse(api.confirmTransaction("more than 10"));
	}

	// A status other than 9000 comes back as false and as an INTENT_ERROR broadcast whose extra is
	// the ErrorFactory key with the status word.
	@Test
	public void tradeResponseAndErrorBroadcast() {
		final List<Intent> errors = new ArrayList<>();
		context.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent intent) { errors.add(intent); }
		}, new IntentFilter("INTENT_ERROR"), Context.RECEIVER_NOT_EXPORTED);
		connect();
		assertTrue(api.confirmTradeResponse("3030910A11223344556677889900"));
		assertEquals("00", terminal.lastArc);
		assertFalse(api.confirmTradeResponse("3030910B11223344556677889900"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, errors.size());
		assertEquals("6a80", errors.get(0).getStringExtra(ErrorFactory.ERROR_TRADERESPONSE));
	}

	@Test
	public void noConnection() {
		assertFalse(api.connectDevice(MAC)); // not initialised
		assertTrue(api.initDevice("BlueToothDevice"));
		assertNull(api.getDeviceSN());
		assertNull(api.getMacWithMKIndex(1, new byte[8]));
		assertNull(api.readCard("000000000100", "240101120000", (byte) 0, (byte) 0));
		assertFalse(api.confirmTransaction());
		assertFalse(api.confirmTradeResponse("3030910A11223344556677889900"));
		assertEquals(false, delegated.get(0));
		assertNull(delegated.get(1));
	}
}
