/*
 * Drives CommandController end to end against the Terminal that RyxTestBase serves over RFCOMM,
 * checking both the values returned and the exact commands recorded in sent. Before each test,
 * open() builds the controller with a proxy listener that records every callback into events, then
 * opens the device, so every command crosses a live connection. Tests that need a PIN or a MAC
 * call loadKeys() first, because the terminal holds no work keys until then. Tests that clear sent
 * before a call make assertions about only the commands that call produces.
 */
package com.cylalix.ryxposapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cylalix.device.utils.GPMethods;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Card;
import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class CommandControllerTest extends RyxTestBase {
	private static final String PAN = "6222021234567890123";
	private static final String KSN = "ffff9876543210e00001";
	private static final String ICDATA = "9f260811223344556677889f2701809f100807010103a0000000";
	private static final String AID = "9f0607a0000003330101df010100";
	/**
	 * Both work keys are passed through block() before loading, and the test then compares them
	 * with terminal.pik and terminal.mak.
	 */
	private static final byte[] PIK = GPMethods.str2bytes("11111111111111112222222222222222");
	private static final byte[] MAK = GPMethods.str2bytes("33333333333333334444444444444444");
	/** Listener calls: the method name, then the code for OnReadCardErr. */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private CommandController cc;

	@Before
	public void open() {
		// A dynamic proxy records every CommandStateChangedListener method by name, whatever its
		// signature, without implementing each one.
		cc = new CommandController(app, (CommandStateChangedListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {CommandStateChangedListener.class}, (proxy, method, args) -> {
					// args is null for methods with no parameters, hence the check; an Integer
					// first argument is appended, so OnReadCardErr with 31 is stored as
					// "OnReadCardErr31".
					events.add(method.getName() + (args != null && args[0] instanceof Integer ? args[0] : ""));
					return null;
				}));
		// Every test relies on this open connection; commandsWithoutConnection closes it to see
		// the failure forms.
		assertEquals(0, ble.openDevice(MAC));
	}

	/**
	 * Wraps a work key with Terminal.keyBlock under the terminal's main key and turns the hex
	 * result into the bytes that updateWorkKeys takes.
	 */
	private byte[] block(byte[] key) {
		return GPMethods.str2bytes(Terminal.keyBlock(terminal.mainKey, key));
	}

	private void loadKeys() {
		// A result of 0 means both blocks were accepted and the terminal now holds both keys.
		assertEquals(0, cc.updateWorkKeysDefault(block(PIK), block(MAK), null).Return_Result);
	}

	private CommandReturn statEmvSwiper(String amount, int onlineMode) {
		// Only the amount and the online mode vary; statEmvSwiperRules shows which values of each
		// make the call return null.
		return cc.statEmvSwiper(onlineMode, 0, 0, 0, 0, new byte[0], amount, null, 2, null);
	}

	@Test
	public void psamNumberAndRandom() {
		// The PSAM number is the serial number's hex followed by the csn.
		assertEquals(GPMethods.str2HexStr(terminal.sn) + terminal.csn, hex(cc.Get_PsamNo().Return_PSAMNo));
		assertEquals(8, cc.Get_PsamRandom(8).Return_PSAMRandom.length);
		assertNull(cc.Get_PsamRandom(11)); // more than the reply holds
	}

	@Test
	public void updateWorkKeysLoadsPinAndMacKeys() {
		loadKeys();
		assertArrayEquals(PIK, terminal.pik);
		assertArrayEquals(MAK, terminal.mak);
		byte[] bad = block(MAK);
		bad[19] ^= 1; // check value mismatch
		// 12 is the same failure result that updateWorkKeysDefault gives with no connection.
		assertEquals(12, cc.updateWorkKeys(1, block(PIK), bad, null).Return_Result);
	}

	@Test
	public void macIsTheTerminalsMacOverTheData() {
		loadKeys();
		byte[] data = "0200 pay 100".getBytes();
		// The expected MAC comes from sending F0A6 straight to the terminal with length 0C, which
		// is 12, the byte count of "0200 pay 100". Only the leading eight hex characters of that
		// reply are compared.
		String own = hex(terminal.process(GPMethods.str2bytes("F0A600000C" + hex(data))));
		assertEquals(own.substring(0, 8), hex(cc.Get_MAC(0, 8, new byte[0], data).Return_PSAMMAC));
		assertNull(cc.Get_MAC(1, 8, new byte[0], data)); // key index other than 0
		assertNotNull(cc.Get_MAC(1, 8, new byte[0], new byte[300])); // 256 bytes or more: mode 80
		// The last command starts f0a6 00 80 followed by 00 01 2c, the three-byte form of the
		// length 300.
		assertTrue(sent.get(sent.size() - 1).startsWith("f0a6008000012c"));
	}

	@Test
	public void merchantAndTerminalNumbersAndType() {
		CommandReturn r = cc.Get_MerTerNum();
		assertEquals(terminal.terminalNum, hex(r.Return_TerID));
		// The vendor field holds only a leading part of merchantNum.
		assertTrue(terminal.merchantNum.startsWith(hex(r.Return_Vendor)));
		assertEquals(2, cc.Get_Type().Return_DeviceType);
		terminal.pn = "D20063250"; // the keypad-less model
		terminal.keypad = false;
		assertEquals(1, cc.Get_Type().Return_DeviceType);
	}

	@Test
	public void readCardTrackAndSwipeCardAndPin() {
		loadKeys();
		terminal.presentCard(Card.magnetic(PAN, "2812", "101", PAN + "=2812", "99" + PAN + "=12"));
		// Clearing sent here leaves the read as sent.get(0).
		sent.clear();
		CommandReturn r = cc.readCardTrack(0, 30, new byte[0], 2);
		// The last argument 2 ends the command as 0002; the twelve digits before it are not fixed
		// by the test.
		assertTrue(sent.get(0), sent.get(0).matches("f0f000070e000000000000\\d{12}0002 -> 9000"));
		// The '=' separator in the track data reads back as the hex digit d.
		assertEquals(PAN + "d2812", hex(r.Return_Track2));
		assertEquals("99" + PAN + "d12", hex(r.Return_Track3));
		// online: read mode lowered by 30, then the PIN
		terminal.typePin("123456");
		sent.clear();
		r = cc.swipeCardAndPin(1, new byte[0], new byte[] {0x30}, null, 31);
		assertEquals(PAN + "d2812", hex(r.Return_Track2));
		assertEquals(8, r.Return_PSAMPIN.length);
		assertEquals(2, sent.size());
		// Online, read mode 31 goes out as 31 - 30 = 1, which gives the trailing 0001. The 0x30
		// byte passed in sits just before the twelve digits.
		assertTrue(sent.get(0), sent.get(0).matches("f0f000070e000000000030\\d{12}0001 -> 9000"));
		// The PIN is fetched by a second, separate f0f1 command.
		assertEquals("f0f1000000 -> 9000", sent.get(1));
		sent.clear();
		r = cc.swipeCardAndPin(0, new byte[0], new byte[] {0x30}, null, 31);
		assertNull(r.Return_PSAMPIN); // offline: no PIN, and none left from the online call
		assertEquals(1, sent.size());
		// Offline, read mode 31 goes out unchanged as 001f.
		assertTrue(sent.get(0), sent.get(0).matches("f0f000070e000000000030\\d{12}001f -> 9000"));
	}

	@Test
	public void cardSimpleMessage() {
		terminal.presentCard(Card.magnetic(PAN, "2812", "101"));
		CommandReturn r = cc.getCardSimpleMsg();
		assertEquals(0, r.Return_Result);
		assertEquals(PAN, r.Return_CardNo);
		assertEquals("2812", hex(r.cardexpiryDate));
		assertEquals(" ", terminal.screen); // confirmed
		terminal.presentCard(Card.magnetic(PAN, "2812", "201"));
		assertEquals(1, cc.getCardSimpleMsg().Return_Result); // service code 2xx
		terminal.presentCard(null);
		// This shortens the terminal's wait for a card, so the no-card case ends quickly.
		terminal.waitMillis = 100;
		assertEquals(3, cc.getCardSimpleMsg().Return_Result); // no card
		// There is one callback per call, in call order: success, then code 31 for the 2xx card,
		// then code 33 for no card.
		assertEquals(List.of("OnReadCardSimpleMsg", "OnReadCardErr31", "OnReadCardErr33"), events);
	}

	@Test
	public void statEmvSwiperMagneticCardWithPin() {
		loadKeys();
		terminal.presentCard(Card.magnetic(PAN, "2812", "101"));
		terminal.typePin("123456");
		CommandReturn r = statEmvSwiper("100", 0);
		assertEquals(0, r.Return_Result);
		assertEquals(0, r.CardType);
		assertEquals(PAN, r.Return_CardNo);
		// A magnetic card with no track data given still yields track 2 as the PAN, d, the expiry
		// and the service code.
		assertTrue(hex(r.Return_Track2).startsWith(PAN + "d2812101"));
		assertEquals(8, r.Return_PSAMPIN.length);
		// Even a successful swipe first reports OnReadCardErr with code 30.
		assertEquals(List.of("OnReadCardErr30", "OnReadCard"), events);
		assertNull(cc.getIso8583Feild117()); // no KSN: older device
		assertNull(cc.getDeviceIdentifyInfo());
	}

	@Test
	public void statEmvSwiperIcCardOnTerminalWithKsnBuildsField117() {
		loadKeys();
		// Setting a KSN is what makes field 117 and the identify info non-null below.
		terminal.ksn = GPMethods.str2bytes(KSN);
		terminal.presentCard(Card.ic(PAN, "2812", ICDATA, "01"));
		terminal.typePin("123456");
		CommandReturn r = statEmvSwiper("100", 0);
		assertEquals(1, r.CardType);
		assertEquals(PAN, r.Return_CardNo);
		assertEquals("01", hex(r.CardSerial));
		assertEquals(ICDATA, hex(r.EmvDataInfo));
		assertEquals(8, r.Return_PSAMPIN.length);
		assertEquals(List.of("OnReadCardErr30", "OnReadCard"), events);
		HashMap info = cc.getDeviceIdentifyInfo();
		assertEquals(KSN, info.get("ksn"));
		// The cipher is 16 lower-case hex characters, which is 8 bytes.
		assertTrue(((String) info.get("cipher")).matches("[0-9a-f]{16}"));
		// 46 bytes: 04 device type, 05 KSN, 06 factor, 07 cipher, 08 the version after its R, space-padded
		assertTrue(cc.getIso8583Feild117(), cc.getIso8583Feild117().matches("5049" + GPMethods.str2HexStr("046") + "0402" + KSN.substring(12, 16)
				+ "050a" + KSN + "0608[0-9a-f]{16}0708[0-9a-f]{16}0808" + GPMethods.str2HexStr("105     ")));
	}

	@Test
	public void statEmvSwiperRules() {
		assertNull(statEmvSwiper("1234567890123", 0)); // amount over 12 characters
		assertNull(statEmvSwiper("100", 1)); // only online mode 0
		terminal.waitMillis = 100;
		assertEquals(3, statEmvSwiper("100", 0).Return_Result); // no card
		terminal.presentCard(Card.magnetic(PAN, "2812", "201"));
		assertEquals(1, statEmvSwiper("100", 0).Return_Result); // service code 2xx
		// The codes come in call order: 33 for no card, then 31 for service code 2xx.
		assertEquals(List.of("OnReadCardErr33", "OnReadCardErr31"), events);
	}

	@Test
	public void icTradeResponseSendsArcAndIssuerAuthentication() {
		assertEquals(0, cc.ICTradeResponse("3030", "8a02303091081122334455667788"));
		// The length 0e (14) covers the two ARC bytes plus tag 91, whose 8 bytes are padded with
		// 0000 to length 0a.
		assertTrue(sent.contains("f0d300000e3030910a11223344556677880000 -> 9000"));
		// "3030" read as characters is "00".
		assertEquals("00", terminal.lastArc);
		assertEquals(-1, cc.ICTradeResponse("", "")); // no ARC: too short
	}

	@Test
	public void updateAidOrRid() {
		assertEquals(0, cc.updateAIDorRID(0, AID));
		assertEquals(0, cc.updateAIDorRID(1, "9f0605a000000333"));
		assertArrayEquals(GPMethods.str2bytes(AID), terminal.aids.get(0));
		// Mode 1 sends the value in f0a3 with P1 01 and length 08.
		assertTrue(sent.contains("f0a30100089f0605a000000333 -> 9000"));
		// A three-character value is refused with -1.
		assertEquals(-1, cc.updateAIDorRID(0, "9f0"));
	}

	@Test
	public void deviceKsnInfoOfOlderAndNewerDevices() {
		HashMap old = cc.getDeviceKSNInfo();
		// Without a KSN, one is built from a fixed hex prefix and the serial number's hex, and the
		// device is marked old ("01").
		assertEquals("3030303032343033" + GPMethods.str2HexStr(terminal.sn), old.get("ksn"));
		assertEquals("3033", old.get("deviceType"));
		assertEquals("01", old.get("isOldDevice"));
		terminal.ksn = GPMethods.str2bytes(KSN);
		HashMap info = cc.getDeviceKSNInfo();
		assertEquals(KSN, info.get("ksn"));
		assertEquals(KSN.substring(12, 16), info.get("deviceType"));
		assertEquals("00", info.get("isOldDevice"));
	}

	@Test
	public void commResetCancelsTheRunningSwipe() throws Exception {
		// A 10 s wait keeps the swipe running well past the loop's 2.5 s bound, so only comm_reset
		// can end it.
		terminal.waitMillis = 10000;
		CommandReturn[] r = new CommandReturn[1];
		Thread swipe = new Thread(() -> r[0] = cc.getCardSimpleMsg());
		swipe.start();
		// Resets repeat every 50 ms until the swipe thread ends or 2.5 s pass, so the outcome does
		// not depend on when the swipe starts waiting.
		for (long start = System.currentTimeMillis(); swipe.isAlive() && System.currentTimeMillis() - start < 2500; swipe.join(50)) {
			cc.comm_reset();
		}
		assertFalse(swipe.isAlive()); // ended before the SDK's own 3 s timeout
		assertEquals(2, r[0].Return_Result);
		// A cancelled swipe gives result 2 and callback code 32.
		assertEquals(List.of("OnReadCardErr32"), events);
	}

	@Test
	public void commandsWithoutConnection() {
		// With the link closed, each command shows its own failure form: null, an empty
		// CommandReturn, or an error code.
		ble.closeDevice();
		assertNull(cc.Get_PsamNo());
		assertNull(cc.Get_PsamRandom(8));
		assertNull(cc.Get_MAC(0, 8, new byte[0], new byte[8]));
		// Get_MerTerNum still returns an object, but its fields are empty.
		assertNull(cc.Get_MerTerNum().Return_TerID);
		assertEquals(0, cc.Get_Type().Return_DeviceType);
		assertNull(cc.readCardTrack(0, 30, new byte[0], 2)); // nothing left from Get_Type
		assertEquals(4, cc.getCardSimpleMsg().Return_Result); // no reply
		assertEquals(12, cc.updateWorkKeysDefault(block(PIK), block(MAK), null).Return_Result);
		assertNull(cc.getDeviceKSNInfo());
		assertNull(statEmvSwiper("100", 0));
		assertEquals(-1, cc.ICTradeResponse("3030", ""));
		assertEquals(-1, cc.updateAIDorRID(0, AID));
	}
}
