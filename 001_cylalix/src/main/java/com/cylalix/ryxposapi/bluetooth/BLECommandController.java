/*
 * Singleton controller for one Bluetooth card terminal, built on the shared TyDeviceAbility set up
 * as a Bluetooth device. The constructor registers a receiver for discovery broadcasts, so
 * searchDevices runs a five-second scan whose found devices the receiver passes to the search
 * listener as DeviceInfo. openDevice connects by MAC address, then sends a command format built
 * from the device's sub-application parameters before reporting onConnected. closeDevice and
 * release both clear CommandController.result; release also unregisters the receiver and drops the
 * instance, so the next GetInstance builds a fresh one.
 */
package com.cylalix.ryxposapi.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.device.facade.TYDeviceType;
import com.cylalix.ryxposapi.CommandController;
import com.cylalix.ryxposapi.CommandReturn;
import com.cylalix.ryxposapi.adi.TyDeviceAbility;

public class BLECommandController {

	private static BLECommandController instance = null;
	/**
	 * Static and overwritten on each construction, so after a release the next GetInstance
	 * replaces both listener and context.
	 */
	private static ConnectionListener listener;
	private static Context appContext;

	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	String logTag = BLECommandController.class.getSimpleName();
	private IntentFilter intentFilter;

	/**
	 * The first call fixes the context and listener; later calls, until release, return the same
	 * instance and ignore both arguments.
	 */
	public static BLECommandController GetInstance(Context context, ConnectionListener connListener) {
		if (instance == null) {
			instance = new BLECommandController(context,connListener);
		}
		return instance;
	}

	private BLECommandController(Context context, ConnectionListener connListener) {
		BLECommandController.appContext = context;
		BLECommandController.listener = connListener; 
		abilityDevice = TyDeviceAbility.getInstance(appContext);		
		abilityDevice.initDevice(TYDeviceType.BT_DEVICE);
		this.intentFilter = new IntentFilter();
		// 实例化BloothDevice广播接收器
		searchReceiver = new SearchDeviceReceiver(this);

		// 筛选器，用于查找发现的设备：BluetoothDevice.ACTION_FOUND
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);

		// 动态注册广播接收器
		appContext.registerReceiver(searchReceiver, intentFilter);
	}
	DeviceSearchListener searchListener;
	private SearchDeviceReceiver searchReceiver;
	public TyDeviceAbility abilityDevice;


	public void searchDevices(DeviceSearchListener listener) {
		if (listener == null) {
			return;
		}
		this.searchListener = listener;
		
		// Cancelling first restarts any discovery already running, so the scan window counts from
		// this call.
		bluetoothAdapter.cancelDiscovery();
		
		// 开始扫描
		bluetoothAdapter.startDiscovery();

		// 扫描时间5s，自动结束蓝牙扫描
		long startTime = SystemClock.elapsedRealtime();
		long nowTime;
		// Busy-waits on the calling thread, which stays blocked for the whole window;
		// elapsedRealtime is monotonic, so wall-clock changes neither shorten nor stretch it.
		while (true) {
			nowTime = SystemClock.elapsedRealtime();
			if (nowTime - startTime > 5 * 1000) {
				break;
			}
		}
		// 取消扫描
		bluetoothAdapter.cancelDiscovery();
		// Completion goes to the argument, while searchListener stays set, so devices found
		// afterwards still reach it.
		listener.discoverComplete();

		System.out.println("扫描时间结束，停止扫描");
	}
	
	
	/**
	 * Returns 0 when connected and -1 otherwise; on success the format built with load type 07 is
	 * applied before onConnected fires.
	 */
	public int openDevice(String macAddr){
		int ret = 0;
		boolean connected = abilityDevice.connectDevice(macAddr, true);
		if (connected == true) {
			String deviceParams = buildDeviceParams(0);
			abilityDevice.applyCommandFormat(deviceParams);
			if (listener != null) {
				listener.onConnected();
			}
		}else{
			ret = -1;
		}
		return ret;
		
	}
	public void closeDevice(){
		CommandController.result = null;
		// State is read before disconnecting, so onDisconnected fires only when a live link was
		// closed and the disconnect succeeded.
		boolean connected = abilityDevice.isDeviceConnected();
		if (abilityDevice.disconnectDevice() && connected && listener != null) {
			listener.onDisconnected();
		}
	}
	
	public void release(){
		CommandController.result = null;
		abilityDevice.unInitDevice();
		// Only the current instance unregisters the receiver and clears the singleton;
		// unInitDevice runs either way.
		if (instance == this) {
			appContext.unregisterReceiver(searchReceiver);
			instance = null;
		}
	}
	
	public String getLibVersion(){
		return ToolVersion.TOOL_VERSION;
	}
	
	public CommandReturn readCardResponse(){
		return null;
	}
	
	public CommandReturn getCommandReturn(int index){
		return null;
	}
	public CommandReturn getCardReturn(int index){
		return null;
	}
	
	public CommandReturn sendCommand(int at, int commandType,
			int commandSubType, int commandDataLength, byte commandDataContext,
			byte[] indata, byte[] plainData,
			byte[] encryptData, int requestDataLength){
		return null;
	}
	
	/**
	 * Builds 24 hex characters: AID, load type, key count, key index, security mode, the key count
	 * twice more, app number and sub-app count. With no sub-application info the defaults give
	 * E7E8A6EB0700000000000701.
	 */
	private String buildDeviceParams(int paramType) {
		String loadOSMode = null;

		String aid = "E7E8A6EB"; // 默认的AID
		String loadType = "07";

		// (密钥索引)
		String keyIndex = "00";

		String securityMode = "00";
		String subKeyAmount = "00";
		String appNum = "07";
		String subAppAmount = "01";

		if (paramType > 0) {
			loadType = "80";
		}

		String subApplicationInfo = abilityDevice.getDeviceSubApplicationParams();

		Log.d(logTag, "subApplicationInfo:" + subApplicationInfo);

		// Offsets count hex characters, so non-empty info must hold at least 64 characters or
		// substring throws.
		if ((subApplicationInfo != null) && (subApplicationInfo.length() > 0)) {
			int dataLength = subApplicationInfo.length() - 4;
			aid = subApplicationInfo.substring(8, 16); // AID
			String keyVersion = subApplicationInfo.substring(18, 20); // 密钥版本
			String subKeyVersion = subApplicationInfo.substring(22, 54);

			// 统计与密钥版本相同的子密钥个数
			int count = 0;
			// Counts how many of the 16 one-byte sub-key versions equal the key version; 5 matches
			// gives 05, all 16 gives 10.
			for (int i = 0; i < 16; i++) {
				String key = subKeyVersion.substring(0 + i * 2, 0 + i * 2 + 2);
				if (keyVersion.equals(key)) {
					count++;
				}
			}

			if (count < 16) {
				subKeyAmount = "0" + Integer.toHexString(count);
			} else {
				subKeyAmount = Integer.toHexString(count);
			}

			keyIndex = subApplicationInfo.substring(54, 56); // 密钥索引

			securityMode = subApplicationInfo.substring(58, 60); // 安全模式

			subAppAmount = subApplicationInfo.substring(62, 64);
			// The app number at characters 220 to 222 is read only when the info has at least 226
			// characters.
			if (0xDE <= dataLength) {
				appNum = subApplicationInfo.substring(220, 222);
			}
		}

		String deviceParams = aid + loadType + subKeyAmount + keyIndex
				+ securityMode + subKeyAmount + subKeyAmount + appNum + subAppAmount;

		Log.d(logTag, "deviceParams:" + deviceParams);
		return deviceParams;
	}

	public boolean isConnected(){
		return abilityDevice.isDeviceConnected();
	}
	
	/**
	 * Static nested class holding the controller explicitly; it reads the controller's search
	 * listener on each broadcast.
	 */
	static class SearchDeviceReceiver extends BroadcastReceiver {
		final BLECommandController controller;

		SearchDeviceReceiver(BLECommandController ctrl) {
			controller = ctrl;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// 如果发现新设备
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				DeviceInfo entity = new DeviceInfo();
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// getName can return null when Android knows no name for the device; identifier
				// holds its MAC address.
				entity.name = device.getName();
				entity.identifier = device.getAddress();

				if (controller.searchListener != null) {
					controller.searchListener.discoverOneDevice(entity);
				} else {
					Log.d(controller.logTag, "searchListener is null");
				}

			}
			// 蓝牙搜索结束
			if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
				Log.e(controller.logTag, "bluetooth stop discovery");
			}
		}
	}

}
