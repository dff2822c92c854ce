// Stand-in for the audio-jack transport of the vendor's communication library (not shipped). The
// audio modem is not modelled: each command goes in-process to the terminal stand-in
// (standin.Terminal). The link counts as up while a wired headset (the terminal's plug) is in.
package com.cylalix.audio.manage;

import android.content.Context;
import android.util.Log;

import com.cylalix.comm.inter.ICommunication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import standin.Terminal;

public class AudioManager implements ICommunication<Boolean, Context, Object> {

	private static final String TAG = "AudioManager";
	/** Audio parameters downloaded from the configuration server, kept in the app's files dir. */
	private static final String PARAMS_FILE = "audioparams.xml";

	private static final int ERROR = -1;
	private static final int CANCELLED = -2;

	private Context context;
	private android.media.AudioManager audioService;
	private boolean connected = false;
	private volatile boolean cancelled = false;

	@Override
	public Boolean init(Context context, Object... para) {
		this.context = context;
		return true;
	}

	/** Takes the phone's audio service, through which the terminal is plugged in. */
	public void initAudioResource() {
		audioService = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/** True when audio parameters for this terminal model are stored. */
	public boolean checkAudioParamsExistingState(String model) {
		File file = new File(context.getFilesDir(), PARAMS_FILE);
		try {
			return file.exists()
					&& new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(model);
		} catch (IOException e) {
			return false;
		}
	}

	/** Stores the audio parameters downloaded from the configuration server. */
	public boolean downloadNetParams(String xml) {
		try (FileOutputStream fos = context.openFileOutput(PARAMS_FILE, Context.MODE_PRIVATE)) {
			fos.write(xml.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			Log.e(TAG, "saving params failed: " + e.getMessage());
			return false;
		}
	}

	/** Connects with the stored parameters of this model; fails without them or without the plug. */
	public boolean audioAutoFit(String model) {
		if (!checkAudioParamsExistingState(model)) {
			Log.d(TAG, "no audio parameters for " + model);
			connected = false;
			return false;
		}
		return connect(model);
	}

	@Override
	public boolean connect(Object para) {
		if (audioService == null) {
			initAudioResource();
		}
		connected = audioService.isWiredHeadsetOn();
		return connected;
	}

	@Override
	public boolean disConnect() {
		connected = false;
		return true;
	}

	@Override
	public int transCommand(byte[] sendData, int sendDataLen, byte[] recvData, long timeout) {
		if (!connected || !audioService.isWiredHeadsetOn()) {
			return ERROR;
		}
		cancelled = false;
		byte[] reply = Terminal.current().process(Arrays.copyOf(sendData, sendDataLen));
		if (cancelled) {
			return CANCELLED;
		}
		int len = Math.min(reply.length, recvData.length);
		System.arraycopy(reply, 0, recvData, 0, len);
		return len;
	}

	@Override
	public boolean cancel() {
		cancelled = true;
		Terminal.current().cancel();
		return true;
	}

	@Override
	public Object callMethod(Object[] para) {
		return null;
	}
}
