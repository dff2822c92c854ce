package com.cylalix.tymposapi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.cylalix.device.command.AbilityCommandFactory;
import com.cylalix.device.command.DeviceType;
import com.cylalix.device.delegate.IDeviceDelegate;
import com.cylalix.device.utils.GPMethods;
import com.cylalix.device.utils.TLV;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.RfcommPeer;
import standin.Terminal;

/**
 * A terminal on the Bluetooth classic side and 003's DeviceApi, as an app has them; connect() joins
 * them. Every call the delegate gets is recorded in calls.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TerminalTestBase {
	static final String MAC = "00:11:22:33:44:55";
	static final byte[] TDK = GPMethods.str2bytes("11111111111111112222222222222222");
	static final byte[] PIK = GPMethods.str2bytes("33333333333333334444444444444444");
	static final byte[] MAK = GPMethods.str2bytes("55555555555555556666666666666666");

	Application app;
	Terminal terminal;
	RfcommPeer peer;
	DeviceApi api;
	final HashMap<String, Object> calls = new HashMap<String, Object>();

	@Before
	public void setUp() throws Exception {
		// each test is a fresh app process: the SDK's singletons and format start anew
		for (String f : new String[] {"tymPosAPI", "cmdProvider"}) {
			java.lang.reflect.Field field = TYMPosApi.class.getDeclaredField(f);
			field.setAccessible(true);
			field.set(null, null);
		}
		AbilityCommandFactory.getAbilityInstance(DeviceType.TY_71142).setCommandFormat("F0E8A6EB0000000000000701");
		app = RuntimeEnvironment.getApplication();
		// what the app holds already: the device list its btdevice.xml asset gives, and this
		// terminal type's Bluetooth parameters (so connecting needs no configuration server)
		write("btdevice.xml", "<btdevice><version>20230101</version><device type=\"D20063240\">"
				+ "<from>001122000000</from><to>001122FFFFFF</to></device></btdevice>");
		write("btparams.xml", "<params><D20063240/></params>");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		terminal = Terminal.start();
		peer = RfcommPeer.start(terminal);
		api = new DeviceApi(app);
		api.setDelegate(new Recorder());
	}

	/** Initialises Bluetooth and connects, as an app does first. */
	void connect() {
		assertTrue(api.initDevice("BlueToothDevice"));
		assertTrue(api.connectDevice(MAC));
	}

	void write(String file, String text) throws Exception {
		try (java.io.OutputStream out = app.openFileOutput(file, 0)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	@After
	public void stop() {
		terminal.cancel();
		api.disconnectDevice();
		peer.stop();
	}

	/** Loads TDK, PIK and MAK under the terminal's main key. */
	void loadWorkingKeys() {
		boolean[] ok = api.updateWorkingKey(Terminal.keyBlock(terminal.mainKey, TDK),
				Terminal.keyBlock(terminal.mainKey, PIK), Terminal.keyBlock(terminal.mainKey, MAK));
		assertTrue(ok[0] && ok[1] && ok[2]);
	}

	/** DES (8-byte key, CBC with a zero IV) or 3DES (16-byte key, ECB) of data, no padding. */
	static byte[] crypt(byte[] key, byte[] data, int mode) throws Exception {
		boolean des = key.length == 8;
		Cipher c = Cipher.getInstance(des ? "DES/CBC/NoPadding" : "DESede/ECB/NoPadding");
		byte[] k = des ? key : GPMethods.str2bytes(GPMethods.bytesToHexString(key) + GPMethods.bytesToHexString(key).substring(0, 16));
		if (des) c.init(mode, new SecretKeySpec(k, "DES"), new IvParameterSpec(new byte[8]));
		else c.init(mode, new SecretKeySpec(k, "DESede"));
		return c.doFinal(data);
	}

	/** The PIN field in an ISO format 0 block: decrypted with the PIK, XOR the PAN field. */
	static String pinField(String block, String pan) throws Exception {
		byte[] b = crypt(PIK, GPMethods.str2bytes(block), Cipher.DECRYPT_MODE);
		byte[] p = GPMethods.str2bytes("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
		for (int i = 0; i < 8; i++) b[i] ^= p[i];
		return GPMethods.bytesToHexString(b).toUpperCase();
	}

	/** Runs a call that waits on the main looper off it, idling the looper until it returns. */
	static <T> T offMain(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		long end = System.currentTimeMillis() + 20000;
		while (!task.isDone() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return task.get(1, TimeUnit.MILLISECONDS);
	}

	class Recorder implements IDeviceDelegate {
		public void onConnectedDevice(boolean isConnected) { calls.put("connected", isConnected); }
		public void onDisconnectedDevice(boolean state) { calls.put("disconnected", state); }
		public void onUpdateWorkingKey(boolean[] state) { calls.put("workingKey", state); }
		public void onGetMacWithMKIndex(HashMap<String, String> strInfo) { calls.put("mac", strInfo); }
		public void onReadCard(HashMap<String, String> cardinfo) { calls.put("readCard", cardinfo); }
		public void onWaitingcard() { calls.put("waitingCard", true); }
		public void onReadCardData(HashMap<String, String> cardinfo) { calls.put("readCardData", new HashMap<String, String>(cardinfo)); }
		public void onPinBlockEntered(HashMap<String, String> pinData) {
			calls.put("pinEntered", calls.containsKey("pinEntered") ? calls.get("pinEntered") + "," + pinData : "" + pinData);
		}
		public void onGetPinBlock(HashMap<String, String> pindata) { calls.put("pinBlock", pindata); }
		public void onDownGradeTransaction(HashMap<String, String> s) { calls.put("downGrade", s); }
		public void onSelectICApplication(List<TLV> applicationLists) {
			calls.put("applications", applicationLists);
			calls.put("selected", ICApplicationSelection("02"));
		}
		Boolean ICApplicationSelection(String n) { return api.ICApplicationSelection(n); }
	}
}
