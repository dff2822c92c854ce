package com.cylalix.tymposapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cylalix.device.facade.KeyType;
import com.cylalix.device.utils.GPMethods;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;

import standin.Terminal;

/** MACs, encryption, and loading, checking and deleting keys. */
public class KeysTest extends TerminalTestBase {
	static final byte[] DATA = GPMethods.str2bytes("0102030405060708090A");

	@Before
	public void connectFirst() {
		connect();
	}

	static String hex(byte[] b) {
		return GPMethods.bytesToHexString(b);
	}

	@Test
	public void macAndEncryption() throws Exception {
		assertNull(api.getMac(DATA, Constant.MacAlgorithm.X99)); // no MAK yet
		assertTrue(calls.containsKey("mac") && calls.get("mac") == null);
		loadWorkingKeys();
		byte[] cbc = crypt(Arrays.copyOf(MAK, 8), Arrays.copyOf(DATA, 16), Cipher.ENCRYPT_MODE);
		HashMap<String, String> mac = api.getMac(DATA, Constant.MacAlgorithm.X99);
		assertEquals(hex(Arrays.copyOfRange(cbc, 8, 16)), mac.get("resultMac"));
		assertEquals(mac, calls.get("mac"));
		String union = api.getMacWithMKIndex(4, DATA).get("resultMac");
		byte[] signed = GPMethods.str2bytes(hex(DATA) + union);
		assertTrue(api.verifyData(signed));
		signed[0] ^= 1;
		assertFalse(api.verifyData(signed));

		byte[] plain = GPMethods.str2bytes(hex(DATA) + "800000000000");
		String enc = api.encryptData(KeyType.KCV_TDK, Constant.EncryptMode.ENCRYPT, DATA).get("data");
		assertEquals(hex(crypt(TDK, plain, Cipher.ENCRYPT_MODE)), enc);
		assertEquals(hex(plain), api.encryptData(KeyType.KCV_TDK, Constant.EncryptMode.DECRYPT, GPMethods.str2bytes(enc)).get("data"));
		String kcv = hex(crypt(MAK, new byte[8], Cipher.ENCRYPT_MODE));
		assertEquals(kcv, api.getKcv(KeyType.KCV_MAK));
		assertEquals(kcv, api.getTWKCheckValues().get(2));
		assertTrue(api.deleteKey("02"));
		assertEquals("6a88", api.encryptData(KeyType.KCV_TDK, 0, DATA).get("errorCode"));
	}

	@Test
	public void keys() throws Exception {
		assertArrayEquals(new boolean[] {false, false, false, false}, api.isKeyUpdate());
		assertFalse(api.updateWorkingKey(Terminal.keyBlock(terminal.mainKey, TDK).substring(0, 32) + "00000000", null, null)[0]);
		loadWorkingKeys();
		assertArrayEquals(new boolean[] {false, true, true, true}, api.getKeyStatus());
		assertTrue(api.deleteKey("0203"));
		assertEquals(1, api.getKeyCount());
		byte[] transKey = GPMethods.str2bytes("00112233445566778899AABBCCDDEEFF");
		byte[] mainKey = GPMethods.str2bytes("0F0E0D0C0B0A09080706050403020100");
		assertTrue(TYMPosApi.getInstance(app).updateTransKey(transKey));
		assertTrue(api.updateMainKey(GPMethods.str2bytes(Terminal.keyBlock(transKey, mainKey))));
		assertArrayEquals(mainKey, terminal.mainKey);
		assertArrayEquals(new boolean[] {true, false, false, false}, api.isKeyUpdate());

		assertEquals(1, api.updateCustomMainKey((byte) 1, TDK));
		assertArrayEquals(TDK, terminal.customMainKeys[1]);
		assertTrue(api.updateKbpk(hex(PIK)));
		assertTrue(api.writeTr31Block("A0024P0TE00E000012345678"));
		assertTrue(api.updateKSN(api.getKsnRandom(), "FFFF9876543210E00000"));
		assertTrue(api.ksnIncrease());
		assertEquals("ffff9876543210e00001", hex(terminal.ksn));
		assertTrue(api.updateIPEKData(Terminal.keyBlock(mainKey, PIK)));
		assertArrayEquals(PIK, terminal.ipek);
		byte[] ipek24 = GPMethods.str2bytes(hex(PIK) + hex(TDK).substring(0, 16));
		assertTrue(api.updateIPEKData(Terminal.keyBlock(mainKey, ipek24))); // 28 bytes
		assertArrayEquals(ipek24, terminal.ipek);
		assertFalse(api.updateIPEKData("0011"));

		byte[] cert = new byte[300];
		Arrays.fill(cert, (byte) 0x5A);
		terminal.certs.put(5, List.of(cert));
		File file = new File(app.getFilesDir(), "cert.der");
		assertTrue(api.loadCert(5, file.getPath()));
		assertArrayEquals(cert, Files.readAllBytes(file.toPath()));
		// three certificates: each whole, one after another in the file
		byte[] second = new byte[200], third = new byte[100];
		Arrays.fill(second, (byte) 0x6B);
		Arrays.fill(third, (byte) 0x7C);
		terminal.certs.put(6, List.of(cert, second, third));
		assertTrue(api.loadCert(6, file.getPath()));
		assertEquals(hex(cert) + hex(second) + hex(third), hex(Files.readAllBytes(file.toPath())));
		assertTrue(api.loadPrivateKey(0).startsWith("-----BEGIN PRIVATE KEY-----"));
	}
}
