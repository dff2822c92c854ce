/*
 * Chooses one communication backend from a string tag given to init and then forwards every other
 * call to it. Each init first disconnects and drops any earlier backend, so calling init again
 * switches devices. The backend is kept even when its own init returns false. With no backend, the
 * forwarding methods return false, or -15 for transCommand.
 */
package com.cylalix.device.inter;

import android.content.Context;
import android.os.Build;

import com.cylalix.audio.manage.AudioManager;
import com.cylalix.audio.manage.AudioManager_ICBC;
import com.cylalix.bluetooth.manage.BlueToothManage;
import com.cylalix.comm.inter.ICommunication;
import com.cylalix.tyblelib.DeviceBLEApi;
import com.cylalix.usb.manage.USBManage;

public class AndroidDeviceApi<T, V, D> implements
		ICommunication<Boolean, Context, Object> {

	/**
	 * Set by init; null before init, and after an init whose tag is missing or unknown, or that
	 * asks for BLE on too old a system.
	 */
	private ICommunication<Boolean, Context, Object> target = null;

	private Context context = null;

	private static int NOT_INIT_ERROR = -15;

	@Override
	public Boolean init(Context context, Object... para) {
		// Tearing down first means an init that fails or names an unknown tag leaves no stale
		// backend behind.
		if(target != null) {
			target.disConnect();
			target = null;
		}
		this.context = context;
		if (para == null || para.length == 0) {
			return false;
		}
		if ("AudioDevice".equals(para[0])) {
			// 工行接口
			if (para.length >= 2 && para[1] != null
					&& para[1].equals("ICBC_DRIVER")) {
				target = new AudioManager_ICBC();
			}
			if (target == null) {
				target = new AudioManager();
			}
			return target.init(context, "");
		} else if ("BlueToothDevice".equals(para[0])) {
			target = new BlueToothManage<Boolean, Context, Object>();
			// Bluetooth and USB backends receive the whole para array, tag included, while audio
			// and BLE receive only "".
			return target.init(context, para);
		} else if ("BleDevice".equals(para[0])) {
			
			int api=Build.VERSION.SDK_INT;
			String versionName=Build.VERSION.RELEASE;
			
			System.out.println("检测到Android SDK版本号:"+api+"\n系统版本:"+versionName);
			
			// BLE needs API level 18 or later; below that, init returns false and no backend is
			// set.
			if (api < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				// 不支持
				System.out.println("当前系统版本不支持BLE");
				return false;
			}
			else
			{
				target = new DeviceBLEApi();
				return target.init(context, "");
			}
		} else if ("USBDevice".equals(para[0])) {
			target = new USBManage<Boolean, Context, Object>();
			return target.init(context, para);
		}
		return false;
	}

	@Override
	public boolean connect(Object para) {
		if (target != null) {
			return target.connect(para);
		}
		return false;
	}

	@Override
	public boolean disConnect() {
		if (target != null) {
			return target.disConnect();
		}
		return false;
	}

	@Override
	public int transCommand(byte[] sendData, int sendDataLen,
			byte[] recvData, long timeout) {
		if (target != null) {
			return target.transCommand(sendData, sendDataLen, recvData,
					timeout);
		}
		return NOT_INIT_ERROR;
	}

	@Override
	public boolean cancel() {
		if (target != null) {
			return target.cancel();
		}
		return false;
	}

	@Override
	public Object callMethod(Object[] para) {
		if (target != null) {
			return target.callMethod(para);
		}
		// With no backend this returns Boolean false, not null.
		return false;
	}

	public static void main(String[] args) {
	}

	/**
	 * Returns the current backend, or null when none is set.
	 */
	public Object getDelegate() {
		return this.target;
	}
}
