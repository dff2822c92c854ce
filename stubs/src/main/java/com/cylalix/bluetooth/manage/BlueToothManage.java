// Stand-in for the Bluetooth classic transport of the vendor's communication library (not shipped):
// SPP over Android's RFCOMM socket; each command and each reply is framed [length hi][length lo][bytes].
package com.cylalix.bluetooth.manage;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.bluetooth.manage.util.BlueToothUtil;
import com.cylalix.comm.inter.ICommunication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class BlueToothManage<T, V, D> implements ICommunication<Boolean, Context, Object> {

	private static final String TAG = "BlueToothManage";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/** Bluetooth parameters downloaded from the configuration server, kept in the app's files dir. */
	private static final String PARAMS_FILE = "btparams.xml";

	private static final int ERROR = -1;
	private static final int CANCELLED = -2;
	private static final int TIMEOUT = -3;

	private Context context;
	private BluetoothSocket socket;
	private InputStream in;
	private OutputStream out;
	private volatile boolean cancelled = false;

	@Override
	public Boolean init(Context context, Object... para) {
		this.context = context;
		BlueToothConfig.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return BlueToothConfig.mBluetoothAdapter != null;
	}

	@Override
	public boolean connect(Object para) {
		disConnect();
		BluetoothDevice device = (BluetoothDevice) para;
		BlueToothConfig.cancelDiscovery();
		try {
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			in = socket.getInputStream();
			out = socket.getOutputStream();
		} catch (IOException e) {
			Log.e(TAG, "connect failed: " + e.getMessage());
			disConnect();
			return false;
		}
		setConnected(true);
		return true;
	}

	@Override
	public boolean disConnect() {
		setConnected(false);
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed: " + e.getMessage());
			}
		}
		socket = null;
		in = null;
		out = null;
		return true;
	}

	@Override
	public int transCommand(byte[] sendData, int sendDataLen, byte[] recvData, long timeout) {
		if (socket == null) {
			return ERROR;
		}
		cancelled = false;
		long deadline = System.currentTimeMillis() + timeout;
		try {
			// a reply that came after an earlier command gave up must not answer this one
			while (in.available() > 0) {
				in.skip(in.available());
			}
			byte[] frame = new byte[sendDataLen + 2];
			frame[0] = (byte) (sendDataLen >> 8);
			frame[1] = (byte) sendDataLen;
			System.arraycopy(sendData, 0, frame, 2, sendDataLen);
			out.write(frame);
			out.flush();

			byte[] head = new byte[2];
			int ret = readFully(head, 2, deadline);
			if (ret < 0) {
				return ret;
			}
			byte[] reply = new byte[((head[0] & 0xFF) << 8) | (head[1] & 0xFF)];
			ret = readFully(reply, reply.length, deadline);
			if (ret < 0) {
				return ret;
			}
			int len = Math.min(reply.length, recvData.length);
			System.arraycopy(reply, 0, recvData, 0, len);
			return len;
		} catch (IOException e) {
			Log.e(TAG, "link lost: " + e.getMessage());
			disConnect();
			return ERROR;
		}
	}

	/** Reads len bytes, polling so that the deadline and cancel are kept. */
	private int readFully(byte[] buf, int len, long deadline) throws IOException {
		int got = 0;
		while (got < len) {
			if (cancelled) {
				return CANCELLED;
			}
			if (in.available() > 0) {
				int n = in.read(buf, got, Math.min(len - got, in.available()));
				if (n < 0) {
					throw new IOException("end of stream");
				}
				got += n;
			} else if (System.currentTimeMillis() >= deadline) {
				return TIMEOUT;
			} else {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return CANCELLED;
				}
			}
		}
		return got;
	}

	@Override
	public boolean cancel() {
		cancelled = true;
		return true;
	}

	@Override
	public Object callMethod(Object[] para) {
		return null;
	}

	/** True when Bluetooth parameters for this terminal type (PN) are stored. */
	public boolean checkBTParamsExistingState(String pn) {
		File file = new File(context.getFilesDir(), PARAMS_FILE);
		try {
			return file.exists()
					&& new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(pn);
		} catch (IOException e) {
			return false;
		}
	}

	/** Stores the Bluetooth parameters downloaded from the configuration server. */
	public boolean downloadNetParams(String xml) {
		try (FileOutputStream fos = context.openFileOutput(PARAMS_FILE, Context.MODE_PRIVATE)) {
			fos.write(xml.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			Log.e(TAG, "saving params failed: " + e.getMessage());
			return false;
		}
	}

	/** True when the parameters of terminal type pn are stored for the next connection. */
	public boolean setConnFromConfig(String pn) {
		return checkBTParamsExistingState(pn);
	}

	private void setConnected(boolean connected) {
		BlueToothConfig.BT_CONN_STATE = connected;
		BlueToothUtil.ACL_BT_CONN_STATE = connected;
	}
}
