// Stand-in for the card-reader terminal device (the "mPOS" the SDK drives): a plain in-process
// terminal that answers the SDK's commands from the command's data and its own state.
//
// Wire choices where the shipped code fixes none (callers in 002/003/004/001 code against these):
// - Request [CLA INS P1 P2 Lc]+data; data = all bytes after the header, and for F0 commands Lc gives
//   their count (6700 otherwise); Lc 00 followed by a two-byte big-endian length equal to the rest is
//   the extended form (256 bytes or more: MAC, lists, prints).
// - Status words: 9000 ok; 6700 wrong length; 6A80 bad data (malformed TLV, check value mismatch, bad
//   upgrade); 6A81 no keypad; 6A86 bad P1/P2; 6A88 key/data not loaded; 6985 state does not allow it
//   (no card in the slot, upgrade not started, paper out); 6D00 unknown command;
//   6F00 internal error; 8004 nothing presented/typed in time; 8005 cancelled; 8510 amount over the
//   limit; 8521 pick an application. A swipe, PIN or input waits at most waitMillis for presentCard /
//   typePin; cancel() or a new command arriving meanwhile ends the wait at once (8005). A presented
//   card stays until presentCard(null); a typed PIN is used once.
// - Keys (DES for 8-byte keys, 3DES for 16/24): KCV = first 4 bytes of the key encrypting 8 zero bytes.
//   Transport key F0ED: 16 clear bytes. Main key F0EB: [16 key][4 KCV], the key encrypted under the
//   transport key when one is loaded (clear otherwise); TDK/PIK/MAK F0A5 02/03/04 and the IPEK F05E01:
//   [8|16|24 key encrypted under the main key][4 KCV]. keyBlock() builds such blocks for tests.
//   A KCV that does not match answers 6A80.
// - MAC F0A6: P1 = main-key index (one key set: every index uses the MAK), P2 = algorithm: 00 UnionPay
//   ECB, 01 ANSI X9.9 (DES-CBC, first 8 key bytes), 02 and 80 ANSI X9.19; over the whole data (the
//   caller's random included), zero-padded. Reply: 8-byte MAC + a fresh random of randomLen() bytes.
// - PIN block: ISO 9564 format 0 (PIN field XOR PAN field), encrypted with the PIK. Style (P1) bit 0
//   set = without the PAN. With a keypad, GETPIN_WITHPINBLOCK's 8 bytes are the card-number field
//   (length byte + digits + F) and the PIN comes from the keypad; without one they are the PIN field.
//   INPUT_PIN takes the PAN of the last card read. Reply: 8-byte block + random of randomLen() bytes;
//   an empty PIN (holder pressed enter) answers 9000 with no block.
// - F0AB kk mm Lc data: key kk (02 TDK, 03 PIK, 04 MAK, 01 main key), mode mm 00 encrypt / 01 decrypt,
//   ECB, data a multiple of 8. getKcv/getTWKCheckValues send 8 zero bytes and get 8 bytes back.
// - FE01 01 P2: 03 PN, 04 version, 05 hardware version, 06 SN, 0A device info ("1" keypad / "0"),
//   each `[P2][len][ASCII]`; 07 KSN `[07][len][ksn]` (07 01 00 without one); 08 identification
//   `[05 len ksn][06 08 random factor][07 08 factor encrypted under the main key]` (6A88 without a KSN).
// - Firmware upgrade (AbsDeviceTotalAbility.upgradeDevice): F0C0 Lc=4 [total length BE4]; F0C1 Lc
//   [next bytes, up to 240]; F0C3 finishes (all bytes in -> 9000). F0C2 00 tt 00 is resetCard (ATR +
//   9000).
// - Swipe reply: [type][TLVs][9000], one-byte tags, BER lengths; type 00 magnetic, 01 IC, 02 IC with
//   sign information (tag 08). Tracks are BCD with D for '=' and F padding, encrypted with the TDK
//   (3DES-ECB, F-padded to 8 bytes) unless the track format (sub-application byte 31) is 01 or no TDK
//   is loaded. The batch/flow TLV uses the tag in sub-application byte 110. P2 87 is the trigger
//   step: it answers only [type][9000]. 8521 payload: [count][last 4 amount bytes] then one TLV per
//   application whose tag is its number (01, 02 ..) and value its label; F05D0000 01 nn picks it.
// - 003 DeviceApi additions: F0A70000 Lc ASCII password (verifyPassword: 9000 or 6982); F0FF0200 Lc
//   key slots 01 main, 02 TDK, 03 PIK, 04 MAK (deleteKey).
// - loadCert F068 idx page: pages of 256 bytes of the blob `7F21 01 count allLen2 {30 len2 cert}..`,
//   the certificates in certs (by default, for idx 0-3, the public key of the pair whose private key
//   loadPrivateKey F06A00 idx gives as PEM text).
// - Custom input F0A8: the digits typed (typePin) as a 6-byte BCD amount. Prints F032/F033 (P2 =
//   template/content type) count slips.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Terminal {
	private static volatile Terminal current;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final DateTimeFormatter BCD_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	// configuration a test may set
	public String sn = "TY20240001";
	public String pn = "D20063240";         // a PN ending in 63250 is the keypad-less model (set keypad too)
	public String version = "V1.00.00.R105";
	public String hardwareVersion = "HW1.0";
	public String csn = "1122334455667788"; // hex
	public boolean keypad = true;
	public int powerLevel = 80;
	public long amountLimit = 0;           // >0: an IC swipe whose amount (cents) is above it answers 8510
	public int waitMillis = 2000;          // how long a swipe / PIN / input waits (SDK timeouts are 3-5 s)
	public boolean paper = true;           // printer has paper
	public String merchantNum = "123456789012345", terminalNum = "12345678";
	public byte[] mainKey = hex("0123456789ABCDEFFEDCBA9876543210"); // factory main key
	public String password = "000000";     // what verifyPassword (F0A7) checks
	public final Map<Integer, List<byte[]>> certs = new HashMap<>(); // loadCert index -> certificates (DER)
	public boolean deviceInfo = true;      // false: an older terminal without the device-info query (FE01010A)
	public String silentFrom;              // hex command prefix: from such a command on, nothing is answered (link lost)

	// state the commands change (read by tests to see what reached the terminal)
	public byte[] subAppParams = new byte[114];
	public byte[] batchFlow = hex("000001000001");
	public final Map<Integer, byte[]> userInfo = new HashMap<>();
	public final List<byte[]> aids = new ArrayList<>(), cas = new ArrayList<>(), rids = new ArrayList<>();
	public int updateType;
	public int tradeType;                  // the trade type byte of the last swipe
	public boolean aidsOver;
	public byte[] emvConfig;
	public String emvUploadTime;           // yyyyMMddHHmmss of the last complete EMV config upload
	public byte[] transKey, tdk, pik, mak, kbpk, ipek, ksn;
	public final byte[][] customMainKeys = new byte[2][];
	public boolean mainKeyUpdated;
	public String screen = "";
	public String deviceMac;
	public int printedSlips, unprintedSlips;
	public byte[] lastSlip;
	public String lastArc;                 // ARC of the last trade response
	public int scriptsReceived;
	public byte[] firmware;                // last image a completed upgrade delivered
	public boolean icChannelOpen;

	private Card card;
	private String typed;
	private String lastPan;
	private long clockOffsetMillis;
	private int opSeq, cancelledOp, waiting;
	private byte[] ksnRandom;
	private byte[] upgradeBuf;
	private int upgradeLen = -1;
	private boolean pinSessionOpen;        // START_PIN .. INPUT_PIN with style 0x20
	private String sessionPin;
	private int pinShown, sessionEnd;      // sessionEnd: 0 running, 9000 done, 8005/8004 cancelled/timed out
	private byte[] pendingSwipe;           // swipe waiting for an application choice (8521)
	private boolean silent;
	private final Map<Integer, java.security.KeyPair> keyPairs = new HashMap<>();

	public Terminal() {
		System.arraycopy(hex("0100720F"), 0, subAppParams, 0, 4);
		System.arraycopy(hex("F0F1A6EB"), 0, subAppParams, 4, 4);
		subAppParams[9] = (byte) 0xFF; // bytes 11-26 stay 00: no random in swipe/PIN/MAC requests
		subAppParams[31] = 0x01;       // track format: BCD tracks in clear
		subAppParams[110] = 0x07;      // batch/flow tag
	}

	public static synchronized Terminal start() {
		current = new Terminal();
		return current;
	}

	public static Terminal current() {
		return current;
	}

	public synchronized void presentCard(Card card) {
		this.card = card;
		icChannelOpen = false;
		notifyAll();
	}

	public synchronized void typePin(String pin) {
		typed = pin;
		notifyAll();
	}

	public synchronized void cancel() {
		cancelledOp = opSeq;
		notifyAll();
	}

	/** [cipher of clearKey under parentKey (clear when parentKey is null)][4-byte KCV], upper-case hex. */
	public static String keyBlock(byte[] parentKey, byte[] clearKey) {
		byte[] k = parentKey == null ? clearKey : crypt(parentKey, clearKey, true, false);
		return hexOf(k) + hexOf(kcv(clearKey));
	}

	/** The reply to command c, or null once the terminal has gone silent (silentFrom). */
	public synchronized byte[] process(byte[] c) {
		silent |= silentFrom != null && c != null && hexOf(c).startsWith(silentFrom);
		if (silent) {
			return null;
		}
		if (waiting > 0) {
			cancel(); // a new command stops a swipe/PIN that waits
		}
		try {
			if (c == null || c.length < 5) {
				return sw(0x6700);
			}
			byte[] d = Arrays.copyOfRange(c, 5, c.length);
			if (c[4] == 0 && c.length >= 7 + 256 && ((c[5] & 0xFF) << 8 | (c[6] & 0xFF)) == c.length - 7) {
				d = Arrays.copyOfRange(c, 7, c.length);
			}
			int cla = c[0] & 0xFF, ins = c[1] & 0xFF, p1 = c[2] & 0xFF, p2 = c[3] & 0xFF;
			if (cla == 0xFE) {
				return ins == 0x01 ? info(p2) : ins == 0x84 ? ok(random(c[4] == 0 ? 8 : c[4] & 0xFF)) : sw(0x6D00);
			}
			if (cla != 0xF0) {
				return apdu(c);
			}
			if (d.length != (c[4] & 0xFF) && d.length != c.length - 7) {
				return sw(0x6700);
			}
			if (ins == (subAppParams[4] & 0xFF) || ins == 0xF0 || ins == 0xE7) {
				return swipe(p2, d);
			}
			if (ins == (subAppParams[5] & 0xFF) || ins == 0xF1 || ins == 0xE8) {
				return p1 == 0x80 ? startPin() : p1 == 0x40 ? pollPin() : pin(p1, p2 == 0xFF, d);
			}
			if (ins == (subAppParams[6] & 0xFF) || ins == 0xA6) {
				return mac(p2, d);
			}
			if (ins == (subAppParams[7] & 0xFF) || ins == 0xEB) {
				return mainKey(d);
			}
			return command(ins, p1, p2, d);
		} catch (ArrayIndexOutOfBoundsException | NegativeArraySizeException | StringIndexOutOfBoundsException e) {
			return sw(0x6700);
		} catch (IllegalArgumentException e) {
			return sw(0x6A80);
		} catch (RuntimeException e) { // e.g. a card a test made without some field
			return sw(0x6F00);
		}
	}

	private byte[] command(int ins, int p1, int p2, byte[] d) {
		switch (ins) {
		case 0xA0: return ok(new byte[] {(byte) powerLevel});
		case 0xCD: icChannelOpen = false; return ok();
		case 0xCE:
			if (p1 == 1) {
				if (d.length != 6) return sw(0x6700);
				deviceMac = hexOf(d);
			}
			return ok();
		case 0xB0: return p1 == 0 ? ok(hex(csn)) : ok((merchantNum + terminalNum).getBytes());
		case 0xF8:
			if (d.length != 23) return sw(0x6700);
			String mt = new String(d);
			merchantNum = mt.substring(0, 15);
			terminalNum = mt.substring(15);
			return ok();
		case 0xA4:
			if (p1 == 0) return ok(batchFlow);
			if (d.length != 6) return sw(0x6700);
			batchFlow = d;
			return ok();
		case 0xEC:
			if (p2 == 0) return userInfo.containsKey(p1) ? ok(userInfo.get(p1)) : sw(0x6A88);
			if (d.length == 0) return sw(0x6700);
			userInfo.put(p1, d);
			return ok();
		case 0x8A:
			if (p1 == 1) return ok(subAppParams);
			if (d.length != 114) return sw(0x6700);
			subAppParams = d;
			return ok();
		case 0xA3: return lists(p1, p2, d);
		case 0x7F: return emv(p1, d);
		case 0xED:
			if (d.length != 16) return sw(0x6700);
			transKey = d;
			return ok();
		case 0xA5: return workKey(p1, d);
		case 0xFF:
			if (p1 == 2) return deleteKeys(d);
			return p2 == 1 ? ok(new byte[] {(byte) (mainKeyUpdated ? 0 : 1)})
				: ok(new byte[] {(byte) (tdk != null ? 0 : 1), (byte) (pik != null ? 0 : 1), (byte) (mak != null ? 0 : 1)});
		case 0xAB: return encrypt(p1, p2, d);
		case 0xA7: return d.length == 0 ? sw(0x6700) : new String(d).equals(password) ? ok() : sw(0x6982);
		case 0x5D:
			if (pendingSwipe != null && d.length == 1) return select(d[0] & 0xFF);
			if (d.length != 8 && d.length != 16 && d.length != 24) return sw(0x6700);
			customMainKeys[p2 & 1] = d;
			return ok();
		case 0x5E: return dukpt(p1, p2, d);
		case 0x75:
			if (d.length != 16 && d.length != 24 && d.length != 32) return sw(0x6700);
			kbpk = d;
			return ok();
		case 0x76: {
			if (kbpk == null) return sw(0x6A88);
			String b = new String(d);
			if (b.length() < 16 || "ABCD".indexOf(b.charAt(0)) < 0 || !b.substring(1, 5).equals(String.format("%04d", b.length()))) return sw(0x6A80);
			return ok();
		}
		case 0x68: return cert(p1, p2);
		case 0x6A: {
			if (p2 > 3) return sw(0x6A88);
			byte[] k = keyPairs.computeIfAbsent(p2, i -> rsa()).getPrivate().getEncoded();
			return ok(("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(k)
					+ "\n-----END PRIVATE KEY-----").getBytes());
		}
		case 0xD3: {
			if (d.length < 14) return sw(0x6700);
			if (d[2] != (byte) 0x91 || d[3] != 0x0A || tlvs(d, 14) == null) return sw(0x6A80);
			lastArc = new String(d, 0, 2);
			scriptsReceived = tlvs(d, 14).size();
			return ok();
		}
		case 0xD4:
			screen = p2 == 1 ? new String(d, Charset.forName("GBK")) : p2 == 2 ? "" : "confirmed";
			return ok();
		case 0x80:
			if (d.length < 3) return sw(0x6700);
			screen = new String(d, 3, d.length - 3, Charset.forName("GBK"));
			return ok();
		case 0x67: screen = ""; return ok();
		case 0xE4: {
			String t = hexOf(d);
			if (d.length != 7 || !t.matches("\\d{14}")) return sw(0x6A80);
			clockOffsetMillis = java.time.Duration.between(LocalDateTime.now(), LocalDateTime.parse(t, BCD_TIME)).toMillis();
			return ok();
		}
		case 0xA8: return customInput(d);
		case 0xB1: case 0xB2:
			if (ins == 0xB1 && (card == null || !card.ic)) return sw(0x6985);
			icChannelOpen = ins == 0xB1;
			return ok();
		case 0xC2:
			if (card == null || !card.ic) return sw(0x6985);
			return ok(hex("3B6400" + (card.pan + "0000000").substring(0, 8)));
		case 0xD2: {
			if (card == null || !card.ic) return sw(0x6985);
			if (d.length == 0 || d.length % 2 != 0) return sw(0x6700);
			List<byte[][]> all = tlvs(hex(card.icData == null ? "" : card.icData), 0);
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			for (int i = 0; i < d.length; i += 2) {
				byte[] tag = d[i] == 0 ? new byte[] {d[i + 1]} : new byte[] {d[i], d[i + 1]};
				for (byte[][] t : all) if (Arrays.equals(t[0], tag)) o.writeBytes(t[2]);
			}
			return ok(o.toByteArray());
		}
		case 0xA9: return verifyPin(d);
		case 0xF5: {
			if (d.length != 8) return sw(0x6700);
			return pinBlock(p1, hexOf(d), lastPan());
		}
		case 0x32: case 0x33: return print(d);
		case 0xC0:
			if (d.length != 4) return sw(0x6700);
			upgradeLen = (d[0] & 0xFF) << 24 | (d[1] & 0xFF) << 16 | (d[2] & 0xFF) << 8 | (d[3] & 0xFF);
			upgradeBuf = new byte[0];
			return ok();
		case 0xC1:
			if (upgradeBuf == null) return sw(0x6985);
			if (d.length == 0 || d.length > 240 || upgradeBuf.length + d.length > upgradeLen) return sw(0x6A80);
			int at = upgradeBuf.length;
			upgradeBuf = Arrays.copyOf(upgradeBuf, at + d.length);
			System.arraycopy(d, 0, upgradeBuf, at, d.length);
			return ok();
		case 0xC3: return upgradeBuf == null ? sw(0x6985) : finishUpgrade();
		default: return sw(0x6D00);
		}
	}

	// ---- terminal information

	private byte[] info(int tag) {
		if (tag == 7) return ok(new byte[] {7, (byte) (ksn == null ? 1 : ksn.length)}, ksn == null ? new byte[1] : ksn);
		if (tag == 8) return identify();
		if (tag == 0x0A && !deviceInfo) return sw(0x6D00);
		String v = tag == 3 ? pn : tag == 4 ? version : tag == 5 ? hardwareVersion : tag == 6 ? sn : tag == 0x0A ? (keypad ? "1" : "0") : null;
		if (v == null) return sw(0x6A86);
		byte[] b = v.getBytes();
		return ok(new byte[] {(byte) tag, (byte) b.length}, b);
	}

	private byte[] identify() {
		if (ksn == null || mainKey == null) return sw(0x6A88);
		byte[] factor = random(8);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		tlv(o, 5, ksn);
		tlv(o, 6, factor);
		tlv(o, 7, crypt(mainKey, factor, true, false));
		return ok(o.toByteArray());
	}

	/** Number of random bytes the command format asks for: bytes 11-26 equal to byte 9. */
	private int randomLen() {
		int n = 0;
		for (int i = 11; i <= 26; i++) if (subAppParams[i] == subAppParams[9]) n++;
		return n;
	}

	// ---- EMV parameters

	private byte[] lists(int p1, int p2, byte[] d) {
		if (p1 == 0xFF) {
			updateType = p2;
			return ok();
		}
		if (p2 == 0xFF) {
			switch (p1) {
			case 0: aidsOver = true; return ok();
			case 1: return ok();
			case 2: return ok(new byte[] {(byte) aids.size()});
			case 3: return ok(new byte[] {(byte) cas.size()});
			case 5: return ok(new byte[] {(byte) rids.size()});
			default: return sw(0x6A86);
			}
		}
		List<byte[]> list = p1 == 0 ? aids : p1 == 1 ? cas : p1 == 4 ? rids : null;
		if (list == null || p2 > 1) return sw(0x6A86);
		if (d.length == 0) {
			list.clear();
			return ok();
		}
		if (p2 == 1 && tlvs(d, 0) == null) return sw(0x6A80); // 003 sends BER-TLV, 004 raw bytes
		list.removeIf(e -> Arrays.equals(e, d));
		list.add(d);
		if (p1 == 0) aidsOver = false;
		return ok();
	}

	private byte[] emv(int p1, byte[] d) {
		switch (p1) {
		case 0:
			if (d.length == 0) return sw(0x6700);
			emvConfig = d;
			emvUploadTime = now();
			return ok();
		case 4: {
			if (d.length < 4) return sw(0x6700);
			int total = (d[0] & 0xFF) << 8 | (d[1] & 0xFF), off = (d[2] & 0xFF) << 8 | (d[3] & 0xFF), n = d.length - 4;
			if (off == 0) emvConfig = new byte[total];
			if (emvConfig == null || emvConfig.length != total || off + n > total) return sw(0x6A80);
			System.arraycopy(d, 4, emvConfig, off, n);
			if (off + n == total) emvUploadTime = now();
			return ok();
		}
		case 5: return emvUploadTime == null ? sw(0x6A88) : ok(hex(emvUploadTime));
		case 2: {
			int n = emvConfig == null ? 0 : emvConfig.length;
			return ok(new byte[] {(byte) (n >> 8), (byte) n});
		}
		case 1:
			if (emvConfig != null && emvConfig.length > 296) return sw(0x6700);
			return ok(emvConfig == null ? new byte[0] : emvConfig);
		case 3: {
			if (d.length != 4) return sw(0x6700);
			if (emvConfig == null) return sw(0x6A88);
			int off = (d[0] & 0xFF) << 8 | (d[1] & 0xFF), len = (d[2] & 0xFF) << 8 | (d[3] & 0xFF);
			if (off > emvConfig.length) return sw(0x6A80);
			return ok(Arrays.copyOfRange(emvConfig, off, Math.min(emvConfig.length, off + len)));
		}
		default: return sw(0x6A86);
		}
	}

	// ---- keys

	private byte[] mainKey(byte[] d) {
		if (d.length != 20) return sw(0x6700);
		byte[] k = Arrays.copyOf(d, 16);
		if (transKey != null) k = crypt(transKey, k, false, false);
		if (!Arrays.equals(kcv(k), Arrays.copyOfRange(d, 16, 20))) return sw(0x6A80);
		mainKey = k;
		mainKeyUpdated = true;
		tdk = pik = mak = null; // working keys were under the old main key
		return ok();
	}

	/** [key under the main key][4-byte KCV] -> clear key, or null when the KCV does not match. */
	private byte[] underMain(byte[] d) {
		byte[] k = crypt(mainKey, Arrays.copyOf(d, d.length - 4), false, false);
		return Arrays.equals(kcv(k), Arrays.copyOfRange(d, d.length - 4, d.length)) ? k : null;
	}

	private byte[] workKey(int slot, byte[] d) {
		if (slot < 2 || slot > 4) return sw(0x6A86);
		if (d.length != 12 && d.length != 20) return sw(0x6700);
		if (mainKey == null) return sw(0x6A88);
		byte[] k = underMain(d);
		if (k == null) return sw(0x6A80);
		if (slot == 2) tdk = k; else if (slot == 3) pik = k; else mak = k;
		return ok();
	}

	/** F0FF0200: one byte per key to delete, 01 main key, 02 TDK, 03 PIK, 04 MAK. */
	private byte[] deleteKeys(byte[] d) {
		if (d.length == 0) return sw(0x6700);
		for (byte b : d) if (b < 1 || b > 4) return sw(0x6A80);
		for (byte b : d) {
			if (b == 1) {
				mainKey = null;
				mainKeyUpdated = false;
			} else if (b == 2) tdk = null; else if (b == 3) pik = null; else mak = null;
		}
		return ok();
	}

	private byte[] key(int index) {
		return index == 1 ? mainKey : index == 2 ? tdk : index == 3 ? pik : index == 4 ? mak : null;
	}

	private byte[] encrypt(int index, int mode, byte[] d) {
		if (index < 1 || index > 4 || mode > 1) return sw(0x6A86);
		if (d.length == 0 || d.length % 8 != 0) return sw(0x6700);
		byte[] k = key(index);
		return k == null ? sw(0x6A88) : ok(crypt(k, d, mode == 0, false));
	}

	private byte[] dukpt(int p1, int p2, byte[] d) {
		if (p1 == 1) {
			if (d.length != 20 && d.length != 28) return sw(0x6700);
			if (mainKey == null) return sw(0x6A88);
			byte[] k = underMain(d);
			if (k == null) return sw(0x6A80);
			ipek = k;
			return ok();
		}
		switch (p2) {
		case 0: return ok(ksnRandom = random(8));
		case 1:
			if (d.length != 18) return sw(0x6700);
			if (ksnRandom == null || !Arrays.equals(ksnRandom, Arrays.copyOf(d, 8))) return sw(0x6985);
			ksn = Arrays.copyOfRange(d, 8, 18);
			ksnRandom = null;
			return ok();
		case 2: {
			if (ksn == null) return sw(0x6A88);
			int counter = ((ksn[7] & 0x1F) << 16 | (ksn[8] & 0xFF) << 8 | (ksn[9] & 0xFF)) + 1;
			ksn[7] = (byte) ((ksn[7] & 0xE0) | (counter >> 16 & 0x1F));
			ksn[8] = (byte) (counter >> 8);
			ksn[9] = (byte) counter;
			return ok();
		}
		default: return sw(0x6A86);
		}
	}

	private byte[] cert(int index, int page) {
		List<byte[]> list = certs.get(index);
		if (list == null && index <= 3) { // the public key that pairs with loadPrivateKey(index)
			list = List.of(keyPairs.computeIfAbsent(index, i -> rsa()).getPublic().getEncoded());
		}
		if (list == null || list.isEmpty()) return sw(0x6A88);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] cert : list) {
			body.write(0x30);
			body.write(cert.length >> 8);
			body.write(cert.length);
			body.writeBytes(cert);
		}
		int allLen = body.size() + 2;
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		blob.writeBytes(new byte[] {0x7F, 0x21, 0x01, (byte) list.size(), (byte) (allLen >> 8), (byte) allLen});
		blob.writeBytes(body.toByteArray());
		byte[] b = blob.toByteArray();
		if (page * 256 >= b.length) return sw(0x6A86);
		return ok(Arrays.copyOfRange(b, page * 256, Math.min(b.length, page * 256 + 256)));
	}

	private static java.security.KeyPair rsa() {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			return g.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- MAC

	private byte[] mac(int mode, byte[] d) {
		if (mak == null) return sw(0x6A88);
		if (d.length == 0) return sw(0x6700);
		byte[] data = Arrays.copyOf(d, (d.length + 7) / 8 * 8);
		byte[] m;
		if (mode == 0) { // UnionPay ECB: XOR the blocks, then two encryptions over the hex text
			byte[] x = new byte[8];
			for (int i = 0; i < data.length; i++) x[i % 8] ^= data[i];
			byte[] h = hexOf(x).getBytes();
			byte[] e = crypt(mak, Arrays.copyOf(h, 8), true, false);
			for (int i = 0; i < 8; i++) e[i] ^= h[8 + i];
			m = hexOf(crypt(mak, e, true, false)).substring(0, 8).getBytes();
		} else if (mode == 1) {
			m = last8(crypt(Arrays.copyOf(mak, 8), data, true, true));
		} else if (mode == 2 || mode == 0x80) {
			m = last8(crypt(Arrays.copyOf(mak, 8), data, true, true));
			if (mak.length > 8) {
				m = crypt(Arrays.copyOfRange(mak, 8, 16), m, false, false);
				m = crypt(Arrays.copyOf(mak, 8), m, true, false);
			}
		} else {
			return sw(0x6A86);
		}
		return ok(m, random(randomLen()));
	}

	private static byte[] last8(byte[] b) {
		return Arrays.copyOfRange(b, b.length - 8, b.length);
	}

	// ---- PIN

	private byte[] startPin() {
		if (!keypad) return sw(0x6A81);
		pinSessionOpen = true;
		sessionPin = null;
		pinShown = sessionEnd = 0;
		return ok();
	}

	/** INPUTTING_PIN: 89 00 nn per digit typed, then 90 00; 80 05 cancelled, 80 04 timed out. */
	private byte[] pollPin() {
		if (!pinSessionOpen) return sw(0x6985);
		if (sessionEnd == 0 && sessionPin == null) {
			int r = await(() -> typed != null);
			if (r != 0) {
				sessionEnd = r;
			} else {
				sessionPin = typed;
				typed = null;
			}
		}
		if (sessionEnd == 0 && pinShown < sessionPin.length()) {
			return ok(new byte[] {(byte) 0x89, 0x00, (byte) ++pinShown});
		}
		if (sessionEnd == 0) sessionEnd = 0x9000;
		return ok(new byte[] {(byte) (sessionEnd >> 8), (byte) sessionEnd});
	}

	/** INPUT_PIN / GETPIN_WITHPINBLOCK (withBlock); d = [block 8 when withBlock][timeout?][random?]. */
	private byte[] pin(int style, boolean withBlock, byte[] d) {
		if (withBlock && d.length < 8) return sw(0x6700);
		if (style == 0x20 && pinSessionOpen) { // the PIN of the START_PIN / INPUTTING_PIN flow
			pinSessionOpen = false;
			if (sessionEnd == 0x8005 || sessionEnd == 0x8004) return sw(sessionEnd);
			if (sessionPin != null) return pinBlock(style, pinField(sessionPin), lastPan());
		}
		String block = withBlock ? hexOf(Arrays.copyOf(d, 8)) : null;
		if (!keypad) {
			return block == null ? sw(0x6A81) : pinBlock(style, block, lastPan()); // the app formatted the PIN
		}
		String pan = lastPan();
		if (block != null) { // card-number field: length byte + digits + F
			pan = block.substring(2, Math.min(16, 2 + Integer.parseInt(block.substring(0, 2), 16)));
		}
		int r = await(() -> typed != null);
		if (r != 0) return sw(r);
		String p = typed;
		typed = null;
		return pinBlock(style, pinField(p), pan);
	}

	private static String pinField(String pin) {
		if (pin.isEmpty()) return "";
		String f = String.format("%02X", pin.length()) + pin;
		return (f + "FFFFFFFFFFFFFFFF").substring(0, 16);
	}

	private byte[] pinBlock(int style, String pinField, String pan) {
		if (pinField.isEmpty()) return ok(); // bypass
		if (pik == null) return sw(0x6A88);
		byte[] b = hex(pinField);
		if ((style & 1) == 0 && pan != null && pan.length() > 1) {
			String digits = ("000000000000" + pan.substring(0, pan.length() - 1));
			byte[] pf = hex("0000" + digits.substring(digits.length() - 12));
			for (int i = 0; i < 8; i++) b[i] ^= pf[i];
		}
		return ok(crypt(pik, b, true, false), random(randomLen()));
	}

	private String lastPan() {
		return card != null ? card.pan : lastPan;
	}

	private byte[] verifyPin(byte[] d) {
		if (d.length != 5) return sw(0x6700);
		if (card == null || !card.ic) return sw(0x6985);
		if (!keypad) return sw(0x6A81);
		int r = await(() -> typed != null);
		if (r != 0) return sw(r);
		typed = null;
		return ok();
	}

	private byte[] customInput(byte[] d) {
		if (d.length < 1) return sw(0x6700);
		if (!keypad) return sw(0x6A81);
		StringBuilder s = new StringBuilder();
		for (int i = 1; i + 1 < d.length; i += 2 + (d[i + 1] & 0xFF)) s.append(new String(d, i + 2, d[i + 1] & 0xFF, Charset.forName("GBK"))).append('\n');
		screen = s.toString().trim();
		int r = await(() -> typed != null);
		if (r != 0) return sw(r);
		String v = typed;
		typed = null;
		if (!v.matches("\\d{1,12}")) return sw(0x6A80);
		return ok(hex(String.format("%12s", v).replace(' ', '0')));
	}

	/** Waits (bounded) until ready; 0 when ready, else the status 8005 (cancelled) / 8004 (timed out). */
	private int await(java.util.function.BooleanSupplier ready) {
		int me = ++opSeq;
		long end = System.currentTimeMillis() + waitMillis;
		waiting++;
		try {
			while (!ready.getAsBoolean()) {
				if (cancelledOp >= me) return 0x8005;
				long left = end - System.currentTimeMillis();
				if (left <= 0) return 0x8004;
				wait(left);
			}
			return 0;
		} catch (InterruptedException e) {
			return 0x8005;
		} finally {
			waiting--;
		}
	}

	// ---- swipe

	/** d = [amount 6][time 6][type][timeout][random randomLen()][downgrade?][len tradeData]. */
	private byte[] swipe(int p2, byte[] d) {
		if (d.length < 14) return sw(0x6700);
		tradeType = d[12] & 0xFF;
		pendingSwipe = null;
		int r = await(() -> card != null);
		if (r != 0) return sw(r);
		Card k = card;
		boolean ic = k.ic && !k.fallback;
		if (p2 == 0x87) return ok(new byte[] {(byte) (ic ? 1 : 0)}); // trigger step: report the card type
		if (ic && amountLimit > 0) {
			String amount = hexOf(Arrays.copyOf(d, 6));
			if (amount.matches("\\d{12}") && Long.parseLong(amount) > amountLimit) {
				byte[] limit = hex(String.format("%012d", amountLimit));
				return reply(limit, 0x8510);
			}
		}
		if (ic && k.applications != null && !k.applications.isEmpty()) {
			pendingSwipe = d;
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			o.write(k.applications.size());
			o.write(d, 2, 4);
			for (int i = 0; i < k.applications.size(); i++) tlv(o, i + 1, k.applications.get(i)[1].getBytes());
			return reply(o.toByteArray(), 0x8521);
		}
		return readCard(k, ic, d, null);
	}

	private byte[] select(int n) {
		byte[] d = pendingSwipe;
		pendingSwipe = null;
		if (card == null || card.applications == null || n < 1 || n > card.applications.size()) return sw(0x6A80);
		return readCard(card, true, d, hex(card.applications.get(n - 1)[0]));
	}

	private byte[] readCard(Card k, boolean ic, byte[] d, byte[] aid) {
		int rl = randomLen();
		byte[] rnd = d.length >= 14 + rl && rl > 0 ? Arrays.copyOfRange(d, 14, 14 + rl) : null;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		int type = !ic ? 0 : k.signAndPin != null ? 2 : 1;
		o.write(type);
		if (!ic) {
			tlv(o, 1, hex(padF(k.pan)));
			tlv(o, 2, track(k.track2));
			if (k.track3 != null) tlv(o, 3, track(k.track3));
			tlv(o, 4, hex(k.expiry));
			tlv(o, 5, hex(padF(k.serviceCode)));
		} else {
			String seq = k.cardSeqNum == null ? "00" : k.cardSeqNum;
			tlv(o, 1, hex(seq.length() % 2 == 0 ? seq : "0" + seq));
			tlv(o, 2, hex(padF(k.pan)));
			ByteArrayOutputStream icd = new ByteArrayOutputStream();
			icd.writeBytes(hex(k.icData == null ? "" : k.icData));
			if (aid != null) tlv(icd, 0x4F, aid);
			tlv(o, 3, icd.toByteArray());
			tlv(o, 4, track(k.track2));
			tlv(o, 5, hex(k.expiry));
		}
		if (rnd != null) tlv(o, 6, rnd);
		tlv(o, subAppParams[110] & 0xFF, batchFlow);
		if (ic && type == 2) tlv(o, 8, hex(k.signAndPin));
		if (ksn != null) tlv(o, 0x0A, ksn);
		lastPan = k.pan;
		return ok(o.toByteArray());
	}

	private static String padF(String digits) {
		return digits.length() % 2 == 0 ? digits : digits + "F";
	}

	private byte[] track(String t) {
		if (t == null) return new byte[0];
		byte[] b = hex(padF(t.replace('=', 'D')));
		if (subAppParams[31] == 1 || tdk == null) return b;
		byte[] p = Arrays.copyOf(b, (b.length + 7) / 8 * 8);
		Arrays.fill(p, b.length, p.length, (byte) 0xFF);
		return crypt(tdk, p, true, false);
	}

	// ---- IC card pass-through (after openICChannel): SELECT by AID

	private byte[] apdu(byte[] c) {
		if (!icChannelOpen || card == null) return sw(0x6985);
		if ((c[1] & 0xFF) != 0xA4 || c.length < 5 + (c[4] & 0xFF)) return sw(0x6D00);
		String aid = hexOf(Arrays.copyOfRange(c, 5, 5 + (c[4] & 0xFF)));
		boolean known = card.icData != null && card.icData.toUpperCase().contains(aid);
		if (card.applications != null) for (String[] a : card.applications) known |= a[0].equalsIgnoreCase(aid);
		if (!known) return sw(0x6A82);
		ByteArrayOutputStream fci = new ByteArrayOutputStream();
		tlv(fci, 0x84, hex(aid));
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		tlv(o, 0x6F, fci.toByteArray());
		return ok(o.toByteArray());
	}

	// ---- printing and upgrade

	private byte[] print(byte[] slip) {
		if (slip.length == 0) return sw(0x6700);
		lastSlip = slip;
		if (!paper) {
			unprintedSlips++;
			return sw(0x6985);
		}
		printedSlips++;
		return ok();
	}

	private byte[] finishUpgrade() {
		boolean complete = upgradeBuf.length == upgradeLen;
		if (complete) firmware = upgradeBuf;
		upgradeBuf = null;
		return complete ? ok() : sw(0x6A80);
	}

	// ---- helpers

	private String now() {
		return LocalDateTime.now().plusNanos(clockOffsetMillis * 1_000_000L).format(BCD_TIME);
	}

	/** BER-TLVs from offset; each {tag, value, whole TLV}; null when malformed. */
	static List<byte[][]> tlvs(byte[] b, int from) {
		List<byte[][]> out = new ArrayList<>();
		int i = from;
		while (i < b.length) {
			int s = i;
			if ((b[i++] & 0x1F) == 0x1F) while (i < b.length && (b[i++] & 0x80) != 0) { }
			if (i >= b.length) return null;
			int tagEnd = i, len = b[i++] & 0xFF;
			if (len > 0x80) {
				int n = len & 0x7F;
				if (n > 2 || i + n > b.length) return null;
				len = 0;
				for (int j = 0; j < n; j++) len = len << 8 | (b[i++] & 0xFF);
			} else if (len == 0x80) {
				return null;
			}
			if (i + len > b.length) return null;
			out.add(new byte[][] {Arrays.copyOfRange(b, s, tagEnd), Arrays.copyOfRange(b, i, i + len), Arrays.copyOfRange(b, s, i + len)});
			i += len;
		}
		return out;
	}

	private static void tlv(ByteArrayOutputStream o, int tag, byte[] v) {
		o.write(tag);
		if (v.length > 255) {
			o.write(0x82);
			o.write(v.length >> 8);
		} else if (v.length > 127) {
			o.write(0x81);
		}
		o.write(v.length);
		o.writeBytes(v);
	}

	static byte[] kcv(byte[] key) {
		return Arrays.copyOf(crypt(key, new byte[8], true, false), 4);
	}

	/** DES (8-byte key) or 3DES (16/24), ECB or CBC with a zero IV, no padding. */
	static byte[] crypt(byte[] key, byte[] data, boolean encrypt, boolean cbc) {
		try {
			boolean des = key.length == 8;
			byte[] k = key.length == 16 ? Arrays.copyOf(key, 24) : key;
			if (key.length == 16) System.arraycopy(key, 0, k, 16, 8);
			String alg = des ? "DES" : "DESede";
			Cipher c = Cipher.getInstance(alg + (cbc ? "/CBC/NoPadding" : "/ECB/NoPadding"));
			int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
			if (cbc) c.init(mode, new SecretKeySpec(k, alg), new IvParameterSpec(new byte[8]));
			else c.init(mode, new SecretKeySpec(k, alg));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	private static byte[] reply(byte[] payload, int sw) {
		byte[] r = Arrays.copyOf(payload, payload.length + 2);
		r[payload.length] = (byte) (sw >> 8);
		r[payload.length + 1] = (byte) sw;
		return r;
	}

	private static byte[] ok(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts) o.writeBytes(p);
		return reply(o.toByteArray(), 0x9000);
	}

	private static byte[] sw(int sw) {
		return reply(new byte[0], sw);
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static String hexOf(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02X", x));
		return s.toString();
	}
}
