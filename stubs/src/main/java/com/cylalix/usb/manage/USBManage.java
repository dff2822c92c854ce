// Stand-in for the USB transport of the vendor's communication library (not shipped): finds the
// terminal among the attached USB devices and exchanges each command by bulk transfers
// (OUT the command, IN the reply) over Android's UsbManager.
package com.cylalix.usb.manage;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.cylalix.comm.inter.ICommunication;

public class USBManage<T, V, D> implements ICommunication<Boolean, Context, Object> {

	private static final String TAG = "USBManage";

	private static final int ERROR = -1;
	private static final int CANCELLED = -2;
	private static final int TIMEOUT = -3;
	/** longest single IN transfer, so that cancel is seen while a reply is awaited */
	private static final int SLICE_MS = 50;

	private UsbManager usbManager;
	private UsbDevice device;
	private UsbInterface usbInterface;
	private UsbEndpoint endpointOut;
	private UsbEndpoint endpointIn;
	private UsbDeviceConnection connection;
	private volatile boolean cancelled = false;

	/** Finds the first attached device with a bulk OUT and a bulk IN endpoint; needs its permission. */
	@Override
	public Boolean init(Context context, Object... para) {
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		for (UsbDevice dev : usbManager.getDeviceList().values()) {
			for (int i = 0; i < dev.getInterfaceCount(); i++) {
				UsbInterface intf = dev.getInterface(i);
				UsbEndpoint out = null;
				UsbEndpoint in = null;
				for (int j = 0; j < intf.getEndpointCount(); j++) {
					UsbEndpoint ep = intf.getEndpoint(j);
					if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
						continue;
					}
					if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
						out = ep;
					} else {
						in = ep;
					}
				}
				if (out != null && in != null) {
					if (!usbManager.hasPermission(dev)) {
						Log.e(TAG, "no permission for " + dev.getDeviceName());
						return false;
					}
					device = dev;
					usbInterface = intf;
					endpointOut = out;
					endpointIn = in;
					return true;
				}
			}
		}
		Log.e(TAG, "no USB terminal attached");
		return false;
	}

	@Override
	public boolean connect(Object para) {
		if (device == null) {
			return false;
		}
		disConnect();
		connection = usbManager.openDevice(device);
		if (connection == null) {
			return false;
		}
		if (!connection.claimInterface(usbInterface, true)) {
			disConnect();
			return false;
		}
		return true;
	}

	@Override
	public boolean disConnect() {
		if (connection != null) {
			connection.releaseInterface(usbInterface);
			connection.close();
			connection = null;
		}
		return true;
	}

	@Override
	public int transCommand(byte[] sendData, int sendDataLen, byte[] recvData, long timeout) {
		if (connection == null) {
			return ERROR;
		}
		cancelled = false;
		byte[] buf = new byte[Math.max(recvData.length, endpointIn.getMaxPacketSize())];
		// a reply that came after an earlier command gave up must not answer this one
		while (connection.bulkTransfer(endpointIn, buf, buf.length, 1) > 0) {
		}
		if (connection.bulkTransfer(endpointOut, sendData, sendDataLen, (int) timeout) != sendDataLen) {
			return ERROR;
		}
		long deadline = System.currentTimeMillis() + timeout;
		while (!cancelled) {
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) {
				return TIMEOUT;
			}
			int n = connection.bulkTransfer(endpointIn, buf, buf.length, (int) Math.min(left, SLICE_MS));
			if (n > 0) {
				int len = Math.min(n, recvData.length);
				System.arraycopy(buf, 0, recvData, 0, len);
				return len;
			}
		}
		return CANCELLED;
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
}
