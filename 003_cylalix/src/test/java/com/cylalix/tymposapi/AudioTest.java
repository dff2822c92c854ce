/*
 * Tests the audio-jack channel through the TerminalTestBase api, with the wired headset faked by
 * the AudioManager flag plus a sticky ACTION_HEADSET_PLUG broadcast. Connecting reads
 * audioparams.xml from the files dir or downloads it from ConfigServer. A failed connect leaves
 * fail.xml behind, and the next connect then asks the user through a retry dialog. The ICBC driver
 * and the btparams.xml download during Bluetooth connect are also covered.
 */
package com.cylalix.tymposapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.cylalix.audio.manage.AudioManager_ICBC;
import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.device.utils.GPMethods;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.ConfigServer;

/** The audio-jack path through DeviceApi "AudioDevice", and ADIPlugin's Bluetooth parameters. */
public class AudioTest extends TerminalTestBase {
	static final String PARAMS = "audioparams.xml";

	void headset(boolean in) {
		app.getSystemService(android.media.AudioManager.class).setWiredHeadsetOn(in);
		// The broadcast is sticky, so a receiver registered later still sees the current plug
		// state.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", in ? 1 : 0).putExtra("microphone", 1));
	}

	@Test
	public void localParameters() throws Exception {
		// A local file naming the PN lets connect proceed with no server running.
		write(PARAMS, "<params><device type=\"D20063240\"/></params>");
		headset(true);
		assertTrue(api.initDevice("AudioDevice"));
		assertTrue(api.connectDevice(""));
		assertTrue(api.isConnected());
		// The SN is compared as the hex of its ASCII text.
		assertEquals(GPMethods.str2HexStr(terminal.sn), api.getDeviceSN());
	}

	@Test
	public void downloadedParametersThenNoHeadset() throws Exception {
		ConfigServer server = ConfigServer.start(15001);
		try {
			headset(true);
			assertTrue(api.initDevice("AudioDevice"));
			assertTrue(api.connectDevice(""));
			assertTrue(new File(app.getFilesDir(), PARAMS).exists());
			assertTrue(api.disconnectDevice());
			headset(false);
			// With no headset, connect fails and writes fail.xml.
			assertFalse(api.connectDevice(""));
			assertTrue(new File(app.getFilesDir(), "fail.xml").exists());
			// ConnectRetryThread reports the phone
			for (int i = 0; i < 100 && server.unsupportedPhones.isEmpty(); i++) Thread.sleep(50);
			// Index 4 of the report holds the terminal PN. The loop above waits up to 5 s (100 ×
			// 50 ms) for the report to arrive.
			assertEquals("D20063240", server.unsupportedPhones.get(0)[4]);
		} finally {
			server.stop();
		}
	}

	@Test
	public void retryDialogAfterFailedAttempt() throws Exception {
		write(PARAMS, "<params><device type=\"D20063240\"/></params>");
		// With fail.xml present, the next connect shows the retry dialog.
		write("fail.xml", "");
		headset(true);
		assertTrue(api.initDevice("AudioDevice"));
		// Negative keeps the failure record and connect returns false. Positive connects and
		// deletes fail.xml.
		assertFalse(retry(DialogInterface.BUTTON_NEGATIVE));
		assertTrue(new File(app.getFilesDir(), "fail.xml").exists());
		assertTrue(retry(DialogInterface.BUTTON_POSITIVE));
		assertFalse(new File(app.getFilesDir(), "fail.xml").exists());
	}

	/** Connects while the retry dialog is answered with button; the back key does not close it. */
	boolean retry(int button) throws Exception {
		FutureTask<Boolean> connect = new FutureTask<Boolean>(() -> api.connectDevice(""));
		new Thread(connect).start();
		AlertDialog dialog = null;
		// Runs up to 500 rounds of idling the main looper, where the dialog is shown, which is
		// about 5 s of sleeps.
		for (int i = 0; i < 500 && (dialog == null || !dialog.isShowing()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			Thread.sleep(10);
		}
		// Back must not dismiss the dialog, so it has to be non-cancelable.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Reset so the next retry call cannot pick up this dialog.
		ShadowAlertDialog.reset();
		// The connect result comes from the worker thread, waited for at most 10 s.
		return connect.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void icbcDriver() {
		AndroidDeviceApi<Boolean, Context, Object> audio = new AndroidDeviceApi<Boolean, Context, Object>();
		// The third init argument picks the ICBC driver, which getDelegate confirms.
		assertTrue(audio.init(app, "AudioDevice", "ICBC_DRIVER"));
		assertTrue(audio.getDelegate() instanceof AudioManager_ICBC);
		headset(true);
		assertTrue(audio.connect(null));
		byte[] reply = new byte[300];
		int len = audio.transCommand(GPMethods.str2bytes("FE01010600"), 5, reply, 3000);
		// 060a is tag 06 followed by 0a, the SN length of 10 bytes, then the SN's hex and 9000.
		assertEquals("060a" + GPMethods.str2HexStr(terminal.sn) + "9000", GPMethods.bytesToHexString(java.util.Arrays.copyOf(reply, len)));
	}

	@Test
	public void bluetoothParametersFromServer() {
		// Deleting btparams.xml first means its presence afterwards proves connect fetched it from
		// the server.
		app.deleteFile("btparams.xml");
		ConfigServer server = ConfigServer.start(15001);
		try {
			connect();
		} finally {
			server.stop();
		}
		assertTrue(new File(app.getFilesDir(), "btparams.xml").exists());
	}
}
