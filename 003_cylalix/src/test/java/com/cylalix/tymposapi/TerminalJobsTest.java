package com.cylalix.tymposapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cylalix.device.delegate.UpgradeListener;
import com.cylalix.device.facade.SalesSlip;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.Card;

/** EMV parameters, printing, firmware upgrade, screen and keypad, and the card channel. */
public class TerminalJobsTest extends TerminalTestBase {

	@Before
	public void connectFirst() {
		connect();
	}

	@Test
	public void emvParameters() throws Exception {
		assertTrue(api.updateAID("9F06=A000000333010101\n9F09=0020".getBytes()));
		assertTrue(api.updateAIDOver());
		assertEquals(1, api.getAIDIndex());
		assertTrue(terminal.aidsOver);
		assertTrue(api.updateCA("9F06=A000000333\n9F22=01".getBytes()));
		assertTrue(api.updateRID("RID=A000000333\nDF02=01".getBytes()));
		assertEquals(1, api.getCAIndex());
		assertEquals(1, api.getRIDIndex());
		assertArrayEquals(com.cylalix.device.utils.GPMethods.str2bytes("9F0605A000000333DF020101"), terminal.rids.get(0));
		assertTrue(api.clearAID() && api.clearCA() && api.clearRID());
		assertEquals(0, terminal.aids.size() + terminal.cas.size() + terminal.rids.size());
		assertFalse(api.updateAID("9F06=A000000333010101".getBytes())); // one line: not a list
		assertTrue(api.setUpdateType((byte) 1));
		assertEquals(1, terminal.updateType);

		String small = "9F33=E0F8C8\n9F35=22\n9F1A=0156";
		assertTrue(api.uploadEmvConfig(small.getBytes()));
		assertEquals(small.replace("\n", "\r\n"), new String(api.getEmvConfig()));
		assertEquals(Long.parseLong(terminal.emvUploadTime), api.emvConfigLastUploadDateTime());
		StringBuilder big = new StringBuilder("9F33=E0F8C8");
		for (int i = 0; i < 30; i++) big.append("\nDF").append(10 + i).append("=0102030405060708");
		assertTrue(api.uploadEmvConfig(big.toString().getBytes()));
		assertEquals(6 + 30 * 11, terminal.emvConfig.length);
		assertEquals(big.toString().replace("\n", "\r\n"), new String(api.getEmvConfig()));
		// the link drops during a read in packages: null, not a call that never returns
		terminal.silentFrom = "F07F03";
		assertNull(offMain(api::getEmvConfig));
	}

	// CRLF text, as getEmvConfig returns it, round-trips a value of 130 bytes (BER length 81 82).
	@Test
	public void emvConfigAsCrlfTextWithLongValue() {
		String text = "9F33=E0F8C8\r\nDF01=" + "AB".repeat(130);
		assertTrue(api.uploadEmvConfig(text.getBytes()));
		assertEquals(text, new String(api.getEmvConfig()));
	}

	@Test
	public void printSlips() {
		SalesSlip slip = new SalesSlip();
		slip.setMerchantName("SHOP");
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("amount", "1.00");
		assertTrue(api.printSalesSlip(slip, data, (byte) 1));
		assertTrue(new String(terminal.lastSlip).contains("merchantName=SHOP\namount=1.00"));
		assertTrue(api.printCustomSalesSlip((byte) 0, "THANK YOU"));
		assertEquals(2, terminal.printedSlips);
		terminal.paper = false;
		assertFalse(api.printCustomSalesSlip((byte) 0, "THANK YOU"));
		assertEquals(1, terminal.unprintedSlips);
	}

	@Test
	public void firmwareUpgrade() {
		final List<String> events = new ArrayList<String>();
		UpgradeListener listener = new UpgradeListener() {
			public void upgradeFail(int errorCode) { events.add("fail " + errorCode); }
			public void upgradeDeviceSuccess() { events.add("success"); }
			public void showProgress(int progress) { events.add(String.valueOf(progress)); }
		};
		byte[] image = new byte[600];
		for (int i = 0; i < image.length; i++) image[i] = (byte) i;
		assertTrue(api.upgrade(image, listener));
		assertArrayEquals(image, terminal.firmware);
		assertFalse(api.updateFirmware(new byte[0], listener));
		assertEquals("[40, 80, 100, success, fail -1]", events.toString());
		assertTrue(api.updateTerminalSoftware(new byte[] {1, 2, 3}));
		assertArrayEquals(new byte[] {1, 2, 3}, terminal.firmware);
	}

	@Test
	public void screenAndKeypad() {
		assertTrue(api.displayTextOnScreen("欢迎光临", 5));
		assertEquals("欢迎光临", terminal.screen);
		assertEquals("9000", api.displayOnScreen("请刷卡", 10));
		assertEquals("请刷卡", terminal.screen);
		assertEquals("6700", api.displayOnScreen(null, 10));
		assertTrue(api.clearScreen());
		assertEquals("", terminal.screen);
		terminal.typePin("1234");
		HashMap<String, String> input = api.deviceCustomInput("请输入金额", "元", (byte) 1, 30);
		assertEquals("请输入金额\n元", terminal.screen);
		assertEquals("000000001234", input.get("amount"));
		terminal.keypad = false;
		assertEquals("6a81", api.deviceCustomInput("请输入金额", null, (byte) 1, 30).get("errorCode"));
	}

	// Text over 60 GBK bytes shows its first 60 bytes.
	@Test
	public void longTextOnScreen() {
		String text = "一二三四五六七八九十".repeat(3);
		assertTrue(api.displayTextOnScreen(text + "零", 5));
		assertEquals(text, terminal.screen);
		assertEquals("9000", api.displayOnScreen(text + "零", 10));
		assertEquals(text, terminal.screen);
	}

	@Test
	public void cardChannel() {
		assertFalse(api.isIcReady()); // no card in the slot
		assertTrue(api.isSwiperReady());
		terminal.presentCard(Card.ic("6222021234567890", "2812", CardTest.IC_DATA, "01"));
		assertTrue(api.isIcReady());
		byte[] reply = new byte[300];
		int len = api.transCommand(com.cylalix.device.utils.GPMethods.str2bytes("00A4040008A000000333010101"), 13, reply, 3000);
		assertEquals("6f0a8408a0000003330101019000", com.cylalix.bluetoothsdk.util.Utils.bytesToHexString(reply, len));
		assertTrue(api.closeICChannel());
		assertTrue(api.openChannel((byte) 2) && api.resetCard((byte) 2) && api.closeChannel((byte) 2));
		assertEquals("9f2608a1b2c3d4e5f6a7b8", api.getICData("9F26"));
		terminal.typePin("1234");
		assertTrue(api.verifyPinInput((byte) 2, "00200080", 30));
		assertFalse(api.verifyPinInput((byte) 2, "0020", 30));
	}
}
