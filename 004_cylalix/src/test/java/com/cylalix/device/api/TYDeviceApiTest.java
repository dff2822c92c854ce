package com.cylalix.device.api;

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

import com.cylalix.device.delegate.ErrorFactory;
import com.cylalix.device.facade.CommandParams;
import com.cylalix.device.facade.TYDeviceType;
import com.cylalix.device.utils.GPMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
public class TYDeviceApiTest {
	private static final byte[] KEY = GPMethods.str2bytes("11111111111111112222222222222222");

	private final Context context = RuntimeEnvironment.getApplication();
	private Terminal terminal;
	private RfcommPeer peer;
	private TYDeviceApi api;

	@Before
	public void setUp() {
		terminal = Terminal.start();
		peer = RfcommPeer.start(terminal);
		api = new TYDeviceApi(context);
		assertTrue(api.setDeviceComParams("F0F1A6EB0000000000000700")); // default parameters
	}

	@After
	public void tearDown() {
		api.disconnect();
		peer.stop();
	}

	private void connect() {
		assertTrue(api.initDevice(TYDeviceType.BT_DEVICE));
		assertTrue(api.connectDevice("00:11:22:33:44:55"));
	}

	private void loadKeys() {
		String k = Terminal.keyBlock(terminal.mainKey, KEY);
		assertArrayEquals(new boolean[] {true, true, true}, api.updateWorkKeys(k, k, k));
	}

	@Test
	public void connectAndDisconnect() {
		connect();
		assertTrue(api.isDevicePresent());
		assertEquals("V1.00.00.R3771", api.getAPIVersion());
		assertTrue(api.disconnect());
		assertFalse(api.isDevicePresent());
	}

	// The format rewrites the swipe INS and sets the parameters: P2 87 first asks the terminal for
	// the card type (9001 = IC) and the next swipe (P2 42) reads it, with the batch/flow number
	// under tag 09; then the trigger goes back to 87. A random length the caller cannot give makes
	// the swipe refuse to start.
	@Test
	public void commandFormatSwipeAndPin() {
		System.arraycopy(GPMethods.str2bytes("C5C6C7C8"), 0, terminal.subAppParams, 4, 4);
		terminal.subAppParams[110] = 0x09;
		assertFalse(api.setDeviceComParams(new byte[11]));
		assertFalse(api.setDeviceComParams("C5C6C7C88700000000000901F"));
		assertTrue(api.setDeviceComParams("c5c6c7c88700000000000901"));
		connect();
		loadKeys();
		terminal.presentCard(Card.ic("6222021234567890", "2812", "9F2701809F3602000A", "01"));
		assertEquals("9001", api.swipeCard("000000000100", "240101120000", (byte) 0).get("errorCode"));
		HashMap<String, String> card = api.swipeCard("000000000100", "240101120000", (byte) 0);
		assertEquals("9000", card.get("errorCode"));
		assertEquals("01", card.get("cardType"));
		assertEquals("6222021234567890", card.get("cardNumber"));
		assertEquals("000001000001", card.get("batchFlowNum"));
		assertEquals((byte) 0x87, CommandParams.getSwipeTrigger());
		terminal.typePin("1234");
		assertEquals(16, api.requestPin().length());

		assertTrue(api.setDeviceComParams("C5C6C7C80002000000000901"));
		assertNull(api.swipeCard("000000000100", "240101120000", (byte) 0));
	}

	@Test
	public void workingKeysAndKeyStatus() {
		connect();
		assertArrayEquals(new boolean[] {false, false, false}, api.getWorkKeyUpdatedStatus());
		assertFalse(api.getMainKeyUpdatedStatus());
		loadKeys();
		assertArrayEquals(KEY, terminal.mak);
		assertArrayEquals(new boolean[] {true, true, true}, api.getWorkKeyUpdatedStatus());
		terminal.mainKeyUpdated = true;
		assertTrue(api.getMainKeyUpdatedStatus());
	}

	// The PIN, MAC and track keys land in the PIK, MAK and TDK slots.
	@Test
	public void workingKeysInTheirSlots() {
		connect();
		byte[] mak = GPMethods.str2bytes("33333333333333334444444444444444");
		byte[] tdk = GPMethods.str2bytes("55555555555555556666666666666666");
		api.updateWorkKeys(Terminal.keyBlock(terminal.mainKey, KEY), Terminal.keyBlock(terminal.mainKey, mak),
				Terminal.keyBlock(terminal.mainKey, tdk));
		assertArrayEquals(KEY, terminal.pik);
		assertArrayEquals(mak, terminal.mak);
		assertArrayEquals(tdk, terminal.tdk);
	}

	// Hex text and bytes are the same data.
	@Test
	public void calculateMac() {
		connect();
		loadKeys();
		String mac = api.calculateMac("3132333435", (byte) 0x80);
		assertEquals(16, mac.length());
		assertEquals(mac, api.calculateMac("12345".getBytes(), (byte) 0x80));
	}

	@Test
	public void powerMerchantTerminalAndTradeResponse() {
		connect();
		assertEquals("80", api.queryPower());
		HashMap<String, String> numbers = api.getMerTerNum();
		assertEquals(terminal.merchantNum, numbers.get("merchantNum"));
		assertEquals(terminal.terminalNum, numbers.get("terminalNum"));
		assertTrue(api.tradeResponse("3035910A11223344556677889900"));
		assertEquals("05", terminal.lastArc);
		assertTrue(api.confirmTransaction());
	}

	// A swipe the terminal answers with a status other than 9000 (no card in time) returns that
	// status and broadcasts it under ERROR_SWIPECARD.
	@Test
	public void swipeErrorBroadcast() {
		final List<Intent> errors = new ArrayList<>();
		context.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent intent) { errors.add(intent); }
		}, new IntentFilter("INTENT_ERROR"), Context.RECEIVER_NOT_EXPORTED);
		connect();
		terminal.waitMillis = 200;
		assertEquals("8004", api.swipeCard("000000000100", "240101120000", (byte) 0).get("errorCode"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("8004", errors.get(0).getStringExtra(ErrorFactory.ERROR_SWIPECARD));
	}
}
