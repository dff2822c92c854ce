package com.cylalix.device.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.cylalix.adiplugins.ADIPlugin;
import com.cylalix.audio.manage.AudioManager_ICBC;
import com.cylalix.device.facade.TYDeviceType;
import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.device.utils.GPMethods;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.ConfigServer;
import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class AudioConnectTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final Terminal terminal = Terminal.start();
	private final String sn = GPMethods.bytesToHexString(terminal.sn.getBytes(StandardCharsets.US_ASCII));
	private ConfigServer server = ConfigServer.start(15001);

	@After
	public void tearDown() {
		if (server != null) server.stop();
	}

	/** The terminal in the jack: the wired headset is on and the sticky plug broadcast says so. */
	private void plug(boolean in) {
		((android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(in);
		context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
				.putExtra("state", in ? 1 : 0).putExtra("microphone", 1));
	}

	@Test
	public void connectWithDownloadedThenLocalParameters() {
		plug(true);
		TYDeviceApi api = new TYDeviceApi(context);
		assertTrue(api.initDevice(TYDeviceType.AUDIO_DEVICE));
		assertTrue(api.connectDevice(""));   // no parameters yet: the server's are stored
		assertEquals(sn, api.getDeviceSN());
		assertTrue(api.disconnect());
		assertFalse(api.isDevicePresent());

		server.stop();
		server = null;
		assertTrue(api.connectDevice(""));   // the stored parameters, no server
		assertTrue(api.isDevicePresent());
		assertEquals(sn, api.getDeviceSN());
	}

	@Test
	public void failedAttemptThenRetryDialog() throws Exception {
		TYDeviceApi api = new TYDeviceApi(context);
		assertTrue(api.initDevice(TYDeviceType.AUDIO_DEVICE));
		assertFalse(api.connectDevice(""));  // no headset
		File fail = new File(context.getFilesDir(), "fail.xml");
		assertTrue(fail.exists());
		// ConnectRetryThread reports the phone as unsupported
		long deadline = System.currentTimeMillis() + 5000;
		while (server.unsupportedPhones.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20);
		assertEquals("D20063240", server.unsupportedPhones.get(0)[4]);

		plug(true);
		FutureTask<Boolean> connect = connectAsync(api);
		AlertDialog dialog = awaitDialog(null);
		DialogInterface.OnKeyListener keys = ReflectionHelpers.getField(dialog, "mOnKeyListener");
		assertTrue(keys.onKey(dialog, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(connect.isDone());
		assertFalse(answer(dialog, DialogInterface.BUTTON_NEGATIVE, connect));  // 取消
		assertTrue(fail.exists());
		assertFalse(api.isDevicePresent());

		connect = connectAsync(api);
		assertTrue(answer(awaitDialog(dialog), DialogInterface.BUTTON_POSITIVE, connect));  // 确定
		assertFalse(fail.exists());
		assertEquals(sn, api.getDeviceSN());
	}

	@Test
	public void icbcDriverThroughAndroidDeviceApi() {
		plug(true);
		AndroidDeviceApi<Boolean, Context, Object> api = new AndroidDeviceApi<Boolean, Context, Object>();
		assertTrue(api.init(context, "AudioDevice", "ICBC_DRIVER"));
		assertTrue(api.getDelegate() instanceof AudioManager_ICBC);
		assertTrue(api.connect(null));
		byte[] reply = new byte[300];
		int len = api.transCommand(GPMethods.str2bytes("FE01010600"), 5, reply, 3000);
		assertTrue(GPMethods.bytesToHexString(reply).substring(0, len * 2).endsWith(sn + "9000"));
	}

	@Test
	public void setAdiBtPNReachesSetConnFromConfig() throws Exception {
		AndroidDeviceApi<Boolean, Context, Object> api = new AndroidDeviceApi<Boolean, Context, Object>();
		assertTrue(api.init(context, "AudioDevice"));
		assertFalse(ADIPlugin.setAdiBtPN(api, "D20063240"));  // the audio driver has no setConnFromConfig

		assertTrue(api.init(context, "BlueToothDevice", null, 0, 0, false));
		Object bt = api.getDelegate();
		assertTrue(ADIPlugin.setAdiBtPN(api, "D20063240"));
		assertNull(ReflectionHelpers.getField(bt, "connDeviceType"));  // no parameters stored yet
		bt.getClass().getMethod("downloadNetParams", String.class).invoke(bt, ADIPlugin.paramsDownload("2", null));
		assertTrue(ADIPlugin.setAdiBtPN(api, "D20063240"));
		assertEquals("D20063240", ReflectionHelpers.getField(bt, "connDeviceType"));
	}

	private static FutureTask<Boolean> connectAsync(TYDeviceApi api) {
		FutureTask<Boolean> task = new FutureTask<>(() -> api.connectDevice(""));
		new Thread(task).start();
		return task;
	}

	/** Idles the main looper until the "Dialog" broadcast has shown a new retry dialog. */
	private static AlertDialog awaitDialog(AlertDialog previous) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (d != null && d != previous && d.isShowing()) return d;
			Thread.sleep(10);
		}
		throw new AssertionError("no retry dialog");
	}

	/** Clicks a button and idles the main looper until connectDevice returns. */
	private static boolean answer(AlertDialog dialog, int button, FutureTask<Boolean> connect) throws Exception {
		dialog.getButton(button).performClick();
		long deadline = System.currentTimeMillis() + 5000;
		while (!connect.isDone() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return connect.get(1, TimeUnit.SECONDS);
	}
}
