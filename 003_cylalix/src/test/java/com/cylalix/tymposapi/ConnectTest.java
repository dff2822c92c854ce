/*
 * Drives DeviceApi through connecting, terminal queries, settings and log switches against the
 * Terminal. The first test shows that calls before connect return null or false. It also shows
 * that the sub-application parameters read at connect decide which requests need a caller-supplied
 * random number. The other tests read SN, CSN, PN, versions and power, write merchant, terminal,
 * batch, flow and config values back, and flip LogManager through setAllowLogPrint, setDebugMode
 * and setDebugLevel.
 */
package com.cylalix.tymposapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cylalix.device.utils.CustomLog;
import com.cylalix.device.utils.GPMethods;
import com.cylalix.device.utils.LogManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

/** Connecting, the terminal's information and settings, and the log switches, through DeviceApi. */
public class ConnectTest extends TerminalTestBase {

	@Test
	public void connectTakesCommandFormatFromSubApplicationParams() {
		assertFalse(api.isConnected());
		assertNull(api.getDeviceSN());
		assertNull(api.readCard("100", "250102030405", (byte) 0, (byte) 60));
		// the terminal asks for a 4-byte random in swipe, PIN and MAC requests (bytes 11-14 = byte 9)
		for (int i = 11; i < 15; i++) terminal.subAppParams[i] = terminal.subAppParams[9];
		terminal.presentCard(standin.Card.magnetic("6222021234567890", "2812", "101"));
		connect();
		assertEquals(true, calls.get("connected"));
		assertTrue(api.isConnected());
		assertEquals("V1.00.00.R105021M", api.getVersion());
		// With the 4-byte random now required, a read without one returns null, while a supplied
		// 11223344 is echoed back as randomNum.
		assertNull(api.onlyReadCard("100", "250102030405", (byte) 0, (byte) 60));
		assertEquals("11223344", api.onlyReadCard("100", "250102030405", (byte) 0, (byte) 60, "11223344").get("randomNum"));
		loadWorkingKeys();
		TYMPosApi pos = TYMPosApi.getInstance(app);
		// calculateMac follows the same rule: null without a random, and a 16-hex-character MAC
		// with one.
		assertNull(pos.calculateMac("0102030405060708", (byte) 0));
		assertEquals(16, pos.calculateMac("0102030405060708", (byte) 0, "11223344").get("resultMac").length());
		assertFalse(pos.setDeviceComParams("F0E8A6EB00")); // not 12 bytes
		assertTrue(api.disconnectDevice());
		assertEquals(true, calls.get("disconnected"));
		assertFalse(api.isConnected());
	}

	@Test
	public void terminalInformation() {
		connect();
		terminal.keypad = false;
		// getDeviceSN returns the hex of the SN's text, while the CSN comes back lower-cased.
		assertEquals(GPMethods.str2HexStr(terminal.sn), api.getDeviceSN());
		assertEquals(terminal.csn.toLowerCase(), api.getDeviceCSN());
		assertEquals("D20063240", api.getDevicePN());
		assertEquals("D20063240", api.getDeviceModel());
		assertEquals(terminal.version, api.getDeviceVersion());
		assertEquals(terminal.version, api.getKernelVersion());
		assertEquals(terminal.hardwareVersion, api.getHardwareVersion());
		// Power 80 comes back as an int here and as the string 80 in the status map.
		assertEquals(80, api.queryPower());
		// isKeyboard is 0 because keypad was switched off after connecting.
		assertEquals("0", api.getPosInfo().get("isKeyboard"));
		HashMap status = api.getTerminalStatus();
		assertEquals("80", status.get("power"));
		assertEquals("0", status.get("keyCount"));
		assertEquals("12345678", api.getMerAndTerNum().get("terminalNum"));
		assertEquals("000001000001", api.getBatchAndFlow());
		assertEquals("000001", api.getFlowNum());
		// The sub-application parameters come back as their hex, then a newline, then the version.
		assertEquals(GPMethods.bytesToHexString(terminal.subAppParams) + "\n" + terminal.version,
				api.getDeviceSubApplicationParams());
	}

	@Test
	public void terminalSettings() {
		connect();
		TYMPosApi pos = TYMPosApi.getInstance(app);
		// The 23-digit input is a 15-digit merchant number, 987654321098765, followed by an
		// 8-digit terminal number, 87654321.
		assertTrue(api.updateMerAndTerNum("98765432109876587654321"));
		assertTrue(api.setMerchantId("111111111111111"));
		assertEquals("111111111111111", api.getMerAndTerNum().get("merchantNum"));
		assertEquals("87654321", terminal.terminalNum);
		// A 4-digit merchant id is refused, where the 15-digit one was accepted.
		assertFalse(api.setMerchantId("1111"));
		assertTrue(api.updateBatchAndFlow("000002000010"));
		assertTrue(api.updateFlowNum("000123"));
		// After both updates, the combined read is 000000000123: batch 000000 with flow 000123.
		assertEquals("000000000123", api.getBatchAndFlow());
		assertTrue(pos.setDeviceName("POS-1"));
		assertTrue(pos.setDeviceMAC("AA:BB:CC:DD:EE:FF"));
		// The colon-separated MAC reaches the terminal as 12 upper-case hex digits with no colons.
		assertEquals("AABBCCDDEEFF", terminal.deviceMac);
		assertTrue(pos.updateUserDefinedInfo("A1B2", (byte) 3));
		// User info written as A1B2 reads back lower-case, and setConfigItem's slot 5 reads back
		// through getUserDefinedInfo as well.
		assertEquals("a1b2", pos.getUserDefinedInfo((byte) 3));
		assertTrue(api.setConfigItem((byte) 5, "0102"));
		assertEquals("0102", pos.getUserDefinedInfo((byte) 5));
		byte[] params = terminal.subAppParams.clone();
		// Byte 110 is changed and the whole block is written back; the terminal's copy shows it
		// took effect.
		params[110] = 0x08;
		assertTrue(pos.updateDeviceSubApplicationParams(GPMethods.bytesToHexString(params)));
		assertEquals(0x08, terminal.subAppParams[110]);
		assertTrue(api.setTerminalDateTime(20250102030405L));
		// Only the 14-digit date-time is accepted, and a 10-digit value is refused.
		assertFalse(api.setTerminalDateTime(2025010203L));
		assertTrue(api.verifyPassword("000000"));
	}

	@Test
	public void logSwitches() {
		api.setAllowLogPrint(false);
		assertFalse(LogManager.isAllowLogPrint());
		api.setDebugMode(true);
		assertTrue(LogManager.isAllowLogPrint());
		// With logging on, this line reaches ShadowLog. After setDebugLevel with all false, the
		// next one does not, leaving exactly one entry.
		CustomLog.d("logtest", "on");
		TYMPosApi.getInstance(app).setDebugLevel(false, false, false);
		CustomLog.d("logtest", "off");
		assertEquals(1, ShadowLog.getLogsForTag("logtest").size());
		assertEquals("on", ShadowLog.getLogsForTag("logtest").get(0).msg);
	}
}
