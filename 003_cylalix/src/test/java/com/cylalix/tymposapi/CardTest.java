/*
 * Exercises card reading, PIN entry and transaction finishing through the TerminalTestBase api
 * against a Terminal that holds a presented Card and a typed PIN. Each test first connects and
 * loads working keys. Results come back as HashMaps keyed by names such as errorCode, and
 * callbacks are recorded in calls. Status 9000 means success, 8004 follows a read with no card,
 * and 0011, 0015 and 0016 mark the different cancels. The tests also check that no card data
 * reaches the log.
 */
package com.cylalix.tymposapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cylalix.device.utils.TLV;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.Card;

/** Reading a card, PIN blocks, finishing a transaction and the error broadcasts. */
public class CardTest extends TerminalTestBase {
	/**
	 * The shared card number and transaction time passed to every read.
	 */
	static final String PAN = "6222021234567890", TIME = "250102030405";
	/**
	 * Chip data the test card returns; readCardWithTradeData must hand it back unchanged as
	 * icData.
	 */
	static final String IC_DATA = "4F08A0000003330101019F2608A1B2C3D4E5F6A7B89F2701805F200A4A4F484E20534D495448";

	@Before
	public void connectAndLoadKeys() {
		connect();
		loadWorkingKeys();
	}

	@Test
	public void magneticCardWithPinAndCallbacks() throws Exception {
		api.setDebugMode(true);
		terminal.presentCard(Card.magnetic(PAN, "2812", "101"));
		terminal.typePin("123456");
		HashMap<String, String> card = api.readCard("100", TIME, (byte) 0, (byte) 60);
		assertEquals("9000", card.get("errorCode"));
		assertEquals("00", card.get("cardType"));
		assertEquals(PAN, card.get("cardNumber"));
		assertEquals("2812", card.get("expiryDate"));
		// encTrack2Ex is the PAN, then the separator d, expiry 2812, service code 101, and finally
		// zero padding.
		assertEquals(PAN + "d28121010000000000", card.get("encTrack2Ex"));
		// Batch 000001 followed by flow 000001.
		assertEquals("000001000001", card.get("batchFlowNum"));
		// The expected clear field is the PIN length 06, the digits 123456, then F padding to 16
		// hex characters.
		assertEquals("06123456FFFFFFFF", pinField(card.get("pin"), PAN));
		assertTrue(card.get("emvData").startsWith("DF7811" + PAN));
		assertEquals(true, calls.get("waitingCard"));
		assertEquals(PAN, ((HashMap) calls.get("readCardData")).get("cardNumber"));
		assertEquals(card, calls.get("readCard"));
		assertEquals(PAN, api.getPan());
		// Checked after debug logging was switched on, so any leaked card data would show up in
		// ShadowLog.
		assertNoCardDataLogged();
	}

	/** No log line holds the card number, track, expiry date, service code or chip data in full. */
	static void assertNoCardDataLogged() {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			String msg = item.msg.toUpperCase();
			// Checks a slice of the chip data, characters 8 to 39, and flags expiry or service
			// code only when printed after their label. The (?s) flag lets the dot cross line
			// breaks.
			assertFalse(msg, msg.contains(PAN) || msg.contains(IC_DATA.substring(8, 40))
					|| msg.matches("(?s).*(EXPIRYDATE|SERVICECODE)[:=]\\s*(2812|101).*"));
		}
	}

	@Test
	public void icCardWithTradeDataAndPinPad() throws Exception {
		api.setDebugMode(true);
		terminal.presentCard(Card.ic(PAN, "2812", IC_DATA, "01"));
		terminal.typePin("1234");
		HashMap<String, String> card = api.readCardWithTradeData("100", TIME, (byte) 0, (byte) 60, false, true,
				"9F0206000000000100");
		assertEquals("9000", card.get("errorCode"));
		assertEquals("01", card.get("cardType"));
		assertEquals("01", card.get("cardSeqNum"));
		assertEquals(IC_DATA, card.get("icData"));
		assertEquals("JOHN SMITH", card.get("cardholder"));
		assertEquals("041234FFFFFFFFFF", pinField(card.get("pin"), PAN));
		// The encrypted PIN block reappears inside emvData under tag DF36 with length 08.
		assertTrue(card.get("emvData").contains("DF3608" + card.get("pin").toUpperCase()));
		// There is one 8900 callback per digit typed, four for 1234, then 9000 when entry ends.
		assertEquals("{count=1, statusCode=8900},{count=2, statusCode=8900},{count=3, statusCode=8900},"
				+ "{count=4, statusCode=8900},{statusCode=9000}", calls.get("pinEntered"));
		// without card verification no PIN is asked for
		card = api.readCardWithTradeData("100", TIME, (byte) 0, (byte) 60, false, "9F0206000000000100");
		assertEquals("9000", card.get("errorCode"));
		assertNull(card.get("pin"));
		assertNoCardDataLogged();
		// the chip fails: the terminal reads the stripe, and a fallback read asks for no PIN
		terminal.presentCard(Card.ic(PAN, "2812", IC_DATA, "01").fallback());
		terminal.typePin("1234");
		// Removes the earlier callback so the null check below reflects only this read.
		calls.remove("readCardData");
		card = api.readCardForFallback("100", TIME, (byte) 0, (byte) 60, true);
		assertEquals("00", card.get("cardType"));
		assertNull(card.get("pin"));
		assertNull(calls.get("readCardData"));
	}

	@Test
	public void applicationSelectionThroughErrorReceiver() throws Exception {
		terminal.presentCard(Card.icWithApplications(PAN, "2812", IC_DATA, "01", Arrays.asList(
				new String[] {"A000000333010101", "DEBIT"}, new String[] {"A000000333010102", "CREDIT"})));
		HashMap<String, String> card = offMain(() -> api.onlyReadCard("100", TIME, (byte) 0, (byte) 60));
		List<TLV> apps = (List<TLV>) calls.get("applications");
		assertEquals(2, apps.size());
		assertEquals(true, calls.get("selected"));
		assertEquals("CREDIT", new String(apps.get(1).getData()));
		assertEquals("9000", card.get("errorCode"));
		// icData ending in the second AID shows that CREDIT, at index 1, was the application
		// chosen.
		assertTrue(card.get("icData").endsWith("4F08A000000333010102"));
	}

	@Test
	public void triggerStepAmountLimitNoCardAndCancel() throws Exception {
		terminal.presentCard(Card.ic(PAN, "2812", IC_DATA, "01"));
		terminal.amountLimit = 5000;
		HashMap<String, String> card = api.onlyReadCard("10000", TIME, (byte) 0, (byte) 60);
		// Amount 10000 over the 5000 limit gives 8510, with the limit returned as 12 digits and
		// also broadcast under ERROR_SWIPECARD.
		assertEquals("8510", card.get("errorCode"));
		assertEquals("000000005000", card.get("limitAmt"));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("8510", sent.get(sent.size() - 1).getStringExtra("ERROR_SWIPECARD"));
		// A 13-digit amount gets null instead of a map.
		assertNull(api.onlyReadCard("1234567890123", TIME, (byte) 0, (byte) 60));

		terminal.presentCard(null);
		terminal.waitMillis = 300;
		// With no card presented and a 300 ms wait, the read ends in 8004.
		assertEquals("8004", api.onlyReadCard("100", TIME, (byte) 0, (byte) 60).get("errorCode"));
		// A 10 s wait keeps the calls pending so cancel can end them: 0011 for the read and 0016
		// for the PIN block.
		terminal.waitMillis = 10000;
		assertEquals("0011", cancelled(() -> api.onlyReadCard("100", TIME, (byte) 0, (byte) 60), api::cancel).get("errorCode"));
		assertEquals("0016", cancelled(() -> api.getEncPinblock(null, (byte) 0, false, new Object[0]), api::cancel).get("errorCode"));

		// P2 80: the terminal first reports the card type only, then the next swipe reads it
		terminal.presentCard(Card.ic(PAN, "2812", IC_DATA, "01"));
		// 9001 is the type-only answer. The card stays presented, so the plain read that follows
		// returns cardType 01.
		assertEquals("9001", api.onlyReadCard("100", TIME, (byte) 0, (byte) 60, (byte) 0x80).get("errorCode"));
		assertEquals("01", api.onlyReadCard("100", TIME, (byte) 0, (byte) 60).get("cardType"));
	}

	/** Runs the call and, once it waits for the holder, cancels it with cancel until it returns. */
	static HashMap<String, String> cancelled(Callable<HashMap<String, String>> call, Runnable cancel) throws Exception {
		FutureTask<HashMap<String, String>> task = new FutureTask<HashMap<String, String>>(call);
		new Thread(task).start();
		// The first cancel comes after 300 ms, then one every 100 ms until the task is done, up to
		// 100 tries or about 10.2 s. The result is then awaited for at most 5 s more.
		for (int i = 0; i < 100 && !task.isDone(); i++) {
			Thread.sleep(i == 0 ? 300 : 100);
			cancel.run();
		}
		return task.get(5, TimeUnit.SECONDS);
	}

	@Test
	public void pinBlockForms() throws Exception {
		terminal.presentCard(Card.magnetic(PAN, "2812", "101"));
		terminal.typePin("123456");
		HashMap<String, String> pin = api.getEncPinblock(null, (byte) 0, false, new Object[0]);
		assertEquals("9000", pin.get("errorCode"));
		assertEquals("06123456FFFFFFFF", pinField(pin.get("pin"), PAN));
		// The pinBlock callback receives the same map the call returns.
		assertEquals(pin, calls.get("pinBlock"));
		// card number as the field; the PIN from the keypad
		terminal.typePin("7777");
		// With a card number given, the PIN field is built against 4000001234562 instead of the
		// presented PAN.
		assertEquals("047777FFFFFFFFFF", pinField(api.getEncPinblock("4000001234562", (byte) 30, new Object[0])
				.get("encPinblock"), "4000001234562"));
		// the holder cancels on the pad
		assertEquals("0015", cancelled(() -> api.getEncPinblock(null, (byte) 0, true, new Object[0]), terminal::cancel).get("errorCode"));
		// no keypad: the app formats the PIN
		terminal.keypad = false;
		// Without a keypad the string argument is the PIN itself: 1234 becomes 041234 plus F
		// padding.
		assertEquals("041234FFFFFFFFFF", pinField(api.getEncPinblock("1234", (byte) 0, false, new Object[0]).get("encPinblock"), PAN));
		assertEquals("FFFFFFFFFFFFFFFF", api.getEncPinblock("", (byte) 0, false, new Object[0]).get("encPinblock"));
		// The one-argument overload turns 88888 into 0588888, padded with F.
		assertEquals("0588888FFFFFFFFF", pinField(api.getEncPinblock("88888"), PAN));
		terminal.keypad = true;
		// a terminal that tells neither its PN nor its device info: the keypad gives the PIN
		terminal.pn = null;
		terminal.deviceInfo = false;
		terminal.typePin("1234");
		// Even with no PN and no device info, the api still takes the PIN from the keypad.
		assertEquals("041234FFFFFFFFFF", pinField(api.getEncPinblock(null, (byte) 0, false, new Object[0]).get("pin"), PAN));
		terminal.pik = null;
		terminal.typePin("1234");
		// Clearing pik turns the same request into error 0014.
		assertEquals("0014", api.getEncPinblock(null, (byte) 0, false, new Object[0]).get("errorCode"));
		// the link drops while the holder types: the call ends with an interaction error
		terminal.silentFrom = "F0F140";
		assertEquals("0010", offMain(() -> api.getEncPinblock(null, (byte) 0, true, new Object[0])).get("errorCode"));
	}

	@Test
	public void finishTransaction() {
		terminal.presentCard(Card.ic(PAN, "2812", IC_DATA, "01"));
		// Without text the terminal screen shows confirmed, and a 22-character message is refused.
		assertTrue(api.confirmTransaction());
		assertEquals("confirmed", terminal.screen);
		assertTrue(api.confirmTransaction("交易成功"));
		assertEquals("交易成功", terminal.screen);
		assertEquals(false, api.confirmTransaction("0123456789012345678901"));
		assertEquals("9000", api.confirmTradeResponse("3030910A00112233445566778899").get("errorCode"));
		// After the response, the terminal records ARC 00.
		assertEquals("00", terminal.lastArc);
		assertEquals("9000", api.ICTradeResponse("00", "910A11223344556677883030" + "7104860201AA" + "7203860100").get("errorCode"));
		// scriptsReceived counts the scripts the terminal took from the response data.
		assertEquals(2, terminal.scriptsReceived);
		// Code 05 gets null instead of a map.
		assertNull(api.ICTradeResponse("05", "910A112233445566778830307104860201AA"));
		// queryTransactionResult returns icData as lower-case hex.
		assertEquals("9f2608a1b2c3d4e5f6a7b89f270180", api.queryTransactionResult("0").get("icData"));
	}
}
