/*
 * Exposes a card terminal through IDeviceApi by wrapping a TYMPosApi instance. Most methods either
 * pass a call straight to tyMposAPI or build a raw command, send it with transcommand and count it
 * as a success only when the reply ends in the status bytes 0x90 0x00. One instance, usually
 * reached through getInstance, holds the device layer, the delegate that receives results and a
 * receiver that sends INTENT_ERROR broadcasts to the handler, which hands application-selection
 * lists to the delegate as TLVs. connectDevice derives a parameter string from the device's
 * sub-application data and writes it back to the device after each successful connect. Card
 * reading, PIN blocks and EMV configuration transfer share the private helpers toTlv, getTLVs and
 * pinField.
 */
package com.cylalix.tymposapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.cylalix.bluetoothsdk.util.Utils;
import com.cylalix.device.delegate.IDeviceDelegate;
import com.cylalix.device.delegate.UpgradeListener;
import com.cylalix.device.facade.SalesSlip;
import com.cylalix.device.facade.TYDeviceParams;
import com.cylalix.device.facade.TYDeviceType;
import com.cylalix.device.utils.GPMethods;
import com.cylalix.device.utils.LogManager;
import com.cylalix.device.utils.TLV;
import com.cylalix.device.utils.TLVParser;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DeviceApi implements IDeviceApi {

	/**
	 * Log tag used throughout; loadCert declares a local String named tag, so inside it this field
	 * is written as DeviceApi.tag.
	 */
	private static String tag = DeviceApi.class.getSimpleName();
	/**
	 * Instance handed out by getInstance; it is created on the first call and never replaced.
	 */
	private static DeviceApi deviceApi = null;
	private TYMPosApi tyMposAPI;
	private Context mContext;
	private IDeviceDelegate delegate;
	private String defaultP2 = "03";
	/**
	 * Last parameter string built by getSubApplicationInfo. That method has a local variable of
	 * the same name, so it stores the value through this.deviceParams.
	 */
	private String deviceParams = "";
	private BroadcastReceiver errorReceiver = null;

	/**
	 * Turns off all three debug levels of the device layer while still letting LogManager print.
	 * It then registers an ErrorReceiver bound to the handler field. Field initializers run before
	 * this body, so handler is already set when it is passed in.
	 */
	public DeviceApi(Context mContext) {
		this.mContext = mContext;
		tyMposAPI = TYMPosApi.getInstance(this.mContext);
		tyMposAPI.setDebugLevel(false, false, false);
		LogManager.setAllowLogPrint(true);
		errorReceiver = new ErrorReceiver(handler);
		IntentFilter filter = new IntentFilter("INTENT_ERROR");
		/**
		 * 动态注册ErrorReceiver,优先级设置为-1000
		 */
		filter.setPriority(-1000);
		// Registering on the application context ties the receiver to the application rather than
		// to the context passed in. Priority -1000 makes it run after higher-priority receivers of
		// ordered INTENT_ERROR broadcasts.
		// Android 13+ wants an export flag; INTENT_ERROR comes only from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.mContext.getApplicationContext().registerReceiver(errorReceiver,
					filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.mContext.getApplicationContext().registerReceiver(errorReceiver,
					filter);
		}
	}

	/**
	 * The Context of the first call is the one kept; later calls get the same object whatever
	 * context they pass.
	 */
	public static DeviceApi getInstance(Context context) {
		if (deviceApi == null) {
			deviceApi = new DeviceApi(context);
		}
		return deviceApi;
	}

	public void setDelegate(IDeviceDelegate delegate) {
		this.delegate = delegate;

	}

	/**
	 * Only "AudioDevice", "BlueToothDevice" and "USBDevice" map to a device type. Null or empty
	 * returns false without touching the device, while any other text passes a null type to
	 * tyMposAPI.initDevice and returns whatever that call reports.
	 */
	public boolean initDevice(String type) {
		TYDeviceType deviceType = null;
		if (TextUtils.isEmpty(type)) {
			return false;
		}
		if ("AudioDevice".equals(type)) {
			deviceType = TYDeviceType.AUDIO_DEVICE;
		} else if ("BlueToothDevice".equals(type)) {
			deviceType = TYDeviceType.BT_DEVICE;
		} else if ("USBDevice".equals(type)) {
			deviceType = TYDeviceType.USB_DEVICE;
		}
		return tyMposAPI.initDevice(deviceType);
	}

	/**
	 * On success the sub-application data is read with swipeCount 0, so the swipe P2 stays "00",
	 * and the derived string is written back to the device. The delegate hears the connect result
	 * whether or not it succeeded.
	 */
	public boolean connectDevice(String id) {
		boolean isSuccess = tyMposAPI.connectDevice(id, true);
		if (isSuccess) {
			/*
			 * 获取子应用参数信息
			 */
			String deviceParams = getSubApplicationInfo(0);
			/*
			 * 设置设备中子应用参数信息
			 */
			tyMposAPI.setDeviceComParams(deviceParams);
		}
		if (delegate != null) {
			delegate.onConnectedDevice(isSuccess);
		}
		return isSuccess;
	}

	public boolean disconnectDevice() {
		boolean isSuccess = tyMposAPI.disconnectDevice();
		if (delegate != null) {
			delegate.onDisconnectedDevice(isSuccess);
		}
		return isSuccess;
	}

	public boolean isConnected() {
		return tyMposAPI.isDeviceConnected();
	}

	public String getVersion() {
		return ToolVersion.TOOL_VERSION;
	}

	public void cancel() {
		tyMposAPI.cancel();
	}

	/**
	 * The success flags come back as updateWorkKeys returns them, and the same array goes to the
	 * delegate; its length and order are set by that call.
	 */
	public boolean[] updateWorkingKey(String tdk, String pik, String mak) {
		boolean[] isSuccesses = tyMposAPI.updateWorkKeys(tdk, pik, mak);
		if (delegate != null) {
			delegate.onUpdateWorkingKey(isSuccesses);
		}
		return isSuccesses;
	}

	public String getKcv(int keyType) {
		return tyMposAPI.getKcv(keyType);
	}

	public String getDeviceSN() {
		return tyMposAPI.getDeviceSN();
	}

	public String getDeviceCSN() {
		return tyMposAPI.getDeviceCSN();
	}

	/**
	 * Always uses master-key index 4, the same index verifyData uses for its check.
	 */
	public HashMap<String, String> getMac(byte[] message, int algorithm) {
		return this.getMacWithMKIndex(4, message, algorithm);
	}

	/**
	 * The delegate is told in both branches, with the map or with null, before the method returns
	 * the same value.
	 */
	public HashMap<String, String> getMacWithMKIndex(int MKIndex, byte[] message, int algorithm){
		HashMap<String, String> resultMap = this.tyMposAPI.calculateMac(MKIndex, message, algorithm);
		if (resultMap != null){
			if (this.delegate != null){
				this.delegate.onGetMacWithMKIndex(resultMap);
			}
		}
		else
		{
			if (this.delegate != null){
				this.delegate.onGetMacWithMKIndex(null);
			}
			return null;
		}
		return resultMap;
	}
	/**
	 * Goes through readCardForFallback with isFallback false. That reaches readCardWithTradeData
	 * with the PIN pad status off and no trade data, so on the keypad paths the PIN step still
	 * runs.
	 */
	public HashMap<String, String> readCard(String amount, String tradeTime,
			byte tradeType, byte outTime, Object... otherParams) {
		return readCardForFallback(amount, tradeTime, tradeType, outTime, false,
				otherParams);
	}

	/**
	 * Has three paths. Without device info, the PN decides: a PN ending in "63250" formats the PIN
	 * locally, and any other PN, or none, reads it from the device keypad. With isKeyboard "1" the
	 * keypad is used. Any other isKeyboard value formats the PIN locally.
	 */
	public HashMap<String, String> getEncPinblock(String pin, byte mode,
			boolean showPinpadStatus, Object... otherParams) {
		// On the keypad paths this map is filled with "errorCode", "pin" and possibly "pinRandom".
		// On the local-format paths it is replaced by the device-layer map, which carries
		// "encPinblock" and "pinErrorCode", so callers see different keys depending on the path.
		HashMap<String, String> data = new HashMap<String, String>();
		String pnNum = getDevicePNNo();
		HashMap<String, String> deviceData = tyMposAPI.getDeviceInfo();
		if (deviceData == null) {
			if (pnNum != null && pnNum.endsWith("63250")) {
				if (pin == null) {
					return null;
				}
				// An empty PIN never reaches the device: it gets a fixed block of sixteen F
				// characters with status 9000, under the same keys the device reply uses. The
				// delegate is not told about this result.
				if (pin.length() == 0) {
					HashMap<String, String> resultMap = new HashMap<String, String>();
					resultMap.put("encPinblock", "FFFFFFFFFFFFFFFF");
					resultMap.put("pinErrorCode", "9000");
					return resultMap;
				}
				// The PIN is first turned into a length-prefixed field padded with F. The delegate
				// is not told on this path; only the returned map carries the result.
				data = tyMposAPI.getEncPinblock(pinField(pin), mode, otherParams);
				return data;
			} else {
				HashMap<String, String> pinData = null;
				// With the PIN pad status on, PIN entry is started first and the delegate is
				// registered for input progress, then the block is requested with mode 32. Without
				// it, the block is requested directly with mode 0. If the start fails, the call
				// returns error 0013 and never asks for the block.
				if (showPinpadStatus) {
					boolean startResult = tyMposAPI.startEncPinblock();
					if (!startResult) {
						Log.d(tag, "startEncPinblock failed!");
						data.put("errorCode", "0013");
						if (delegate != null) {
							delegate.onGetPinBlock(data);
						}
						return data;
					}
					tyMposAPI.inputtingPinblock(delegate);
					pinData = tyMposAPI.getEncPinblock(null,
							(byte) 32, otherParams);
				} else {
					pinData = tyMposAPI.getEncPinblock(null,
							(byte) 0, otherParams);
				}
				if (pinData != null) {
					Log.d(tag, "pinErrorCode:"
							+ pinData.get("pinErrorCode"));
					// Maps the device's pinErrorCode to the returned errorCode: 9000 stays 9000
					// with the block under "pin", 8005 becomes 0015, 0021 becomes 0016, 0020
					// becomes 0010 and any other code becomes 0014. A null reply gives 0013.
					if ("9000".equals(pinData.get("pinErrorCode"))) {
						data.put("errorCode", "9000");
						data.put("pin", pinData.get("encPinblock"));
						String generalRandom = pinData.get("generalRandom");
						// The random value is copied only when it is non-empty, so "pinRandom" is
						// missing when the device returned an empty string.
						if (generalRandom.length() != 0) {
							Log.d(tag, "有随机数");
							data.put("pinRandom", generalRandom);
						}
					} else if ("8005".equals(pinData.get("pinErrorCode"))) {
						data.put("errorCode", "0015");
					} else if ("0021"
							.equals(pinData.get("pinErrorCode"))) {
						data.put("errorCode", "0016");
					} else if ("0020"
							.equals(pinData.get("pinErrorCode"))) {
						data.put("errorCode", "0010");
					} else {
						data.put("errorCode", "0014");
					}

				} else {
					Log.d(tag, "get pin failed!");
					data.put("errorCode", "0013");
				}
				if (delegate != null) {
					delegate.onGetPinBlock(data);
				}
				
			}

		} else if ("1".equals(deviceData.get("isKeyboard"))) {
			HashMap<String, String> pinData = null;
			if (showPinpadStatus) {
				boolean startResult = tyMposAPI.startEncPinblock();
				if (!startResult) {
					Log.d(tag, "startEncPinblock failed!");
					data.put("errorCode", "0013");
					if (delegate != null) {
						delegate.onGetPinBlock(data);
					}
					return data;
				}
				tyMposAPI.inputtingPinblock(delegate);
				pinData = tyMposAPI.getEncPinblock(null,
						(byte) 32, otherParams);
			} else {
				pinData = tyMposAPI.getEncPinblock(null,
						(byte) 0, otherParams);
			}
			if (pinData != null) {
				Log.d(tag, "pinErrorCode:"
						+ pinData.get("pinErrorCode"));
				if ("9000".equals(pinData.get("pinErrorCode"))) {
					data.put("errorCode", "9000");
					data.put("pin", pinData.get("encPinblock"));
					String generalRandom = pinData.get("generalRandom");
					if (generalRandom.length() != 0) {
						Log.d(tag, "有随机数");
						data.put("pinRandom", generalRandom);
					}
				} else if ("8005".equals(pinData.get("pinErrorCode"))) {
					data.put("errorCode", "0015");
				} else if ("0021"
						.equals(pinData.get("pinErrorCode"))) {
					data.put("errorCode", "0016");
				} else if ("0020"
						.equals(pinData.get("pinErrorCode"))) {
					data.put("errorCode", "0010");
				} else {
					data.put("errorCode", "0014");
				}

			} else {
				Log.d(tag, "get pin failed!");
				data.put("errorCode", "0013");
			}
			if (delegate != null) {
				delegate.onGetPinBlock(data);
			}
		} else {
			// No keypad is reported, so the PIN text given by the caller is formatted locally,
			// exactly as in the PN-based local branch.
			if (pin == null) {
				return null;
			}
			if (pin.length() == 0) {
				HashMap<String, String> resultMap = new HashMap<String, String>();
				resultMap.put("encPinblock", "FFFFFFFFFFFFFFFF");
				resultMap.put("pinErrorCode", "9000");
				return resultMap;
			}
			data = tyMposAPI.getEncPinblock(pinField(pin), mode, otherParams);
		}
		return data;
	}

	public boolean confirmTransaction() {
		return tyMposAPI.confirmTransaction();
	}

	public boolean confirmTransaction(String msg) {
		return tyMposAPI.confirmTransaction(msg);
	}

	public HashMap<String, String> confirmTradeResponse(String data) {
		return tyMposAPI.tradeResponse(data);
	}

	/**
	 * Only a trade code of "00" goes on: it is first turned into its hex form "3030", and any code
	 * that is not "3030" after that step returns null. The data sent is the trade code, a 10-byte
	 * tag 91 block, then any 71 and 72 blocks.
	 */
	public HashMap<String, String> ICTradeResponse(String tradeCode,
			String data55) {
		if ("00".equals(tradeCode)) {
			tradeCode = GPMethods.str2HexStr(tradeCode);
		}

		if (!"3030".equals(tradeCode)) {
			return null;
		}
		// The parser knows many tags, but only 91, 71 and 72 are taken from the result below.
		TLVParser parser = new TLVParser(new String[] { "8a", "84", "9f26",
				"9f27", "9f10", "9f37", "9f36", "95", "9a", "9c", "9f02",
				"5f2a", "5f34", "82", "9f1a", "9f03", "9f33", "9f34", "9f35",
				"9f1e", "9f09", "9f41", "9b", "50", "91", "71", "72" });

		String data = "";
		// Missing, empty or odd-length field 55 data cannot be parsed as bytes, so a tag 91 of ten
		// zero bytes is used instead.
		if (data55 == null || data55.length() <= 0 || data55.length() % 2 != 0) {
			data = "910a" + "00000000000000000000";
		} else {
			TLV[] tlvs = parser.getTLVs(GPMethods.str2bytes(data55));
			String data_91 = "";
			String data_71 = "";
			String data_72 = "";
			for (int i = 0; i < tlvs.length; i++) {
				if ("91".equalsIgnoreCase(tlvs[i].getTag())) {
					data_91 = GPMethods.bytesToHexString(tlvs[i].getData());
					// Tag 91 must be exactly 20 hex digits. The value is padded by appending the
					// trade code until it reaches 20 and then cut. An 8-byte value gives 16 digits
					// plus "3030", exactly 20. A 9-byte value gives 18 plus 4, which is cut back
					// to 20.
					while (data_91.length() < 20) {
						data_91 += tradeCode;
					}
					if (data_91.length() > 20) {
						data_91 = data_91.substring(0, 20);
					}
					data_91 = "910a" + data_91;
				}
				if ("71".equalsIgnoreCase(tlvs[i].getTag())) {
					data_71 = GPMethods.bytesToHexString(tlvs[i].getData());
					// The script is rebuilt as tag, one length byte, then value. A 20-byte tag 71
					// value becomes "7114" followed by its 40 hex digits.
					String len_71 = GPMethods.bytesToHexString(new byte[] { (byte) tlvs[i]
							.getLen() });
					data_71 = "71" + len_71 + data_71;
				}
				if ("72".equalsIgnoreCase(tlvs[i].getTag())) {
					data_72 = GPMethods.bytesToHexString(tlvs[i].getData());
					String len_72 = GPMethods.bytesToHexString(new byte[] { (byte) tlvs[i]
							.getLen() });
					data_72 = "72" + len_72 + data_72;
				}

			}
			// Parsed data with no tag 91 still gets the ten-zero-byte block, so the 91 block
			// always comes first.
			if (data_91.length() == 0) {
				data_91 = "910a" + "00000000000000000000";
			}
			data = data_91 + data_71 + data_72;

		}
		// Final layout: trade code, then 91, then 71, then 72, with empty strings where a script
		// tag was absent.
		data = tradeCode + data;
		return tyMposAPI.tradeResponse(data);
	}

	/**
	 * Builds a 24-hex-digit (12-byte) parameter string from the device's sub-application data.
	 * Defaults are used where the device returns nothing. The result is also kept in the
	 * deviceParams field.
	 */
	private String getSubApplicationInfo(int swipeCount) {
		String deviceParams = null;

		String INSData = "F0E8A6EB";
		String swipeCardP2 = "00";
		String swipeCardDownGradeTransaction = "00";
		String pinOuttime = "00";
		String randomLen = "00";
		String batchflowTag = "07";
		String encTrackType = "01";// 磁道加密

		// Any swipeCount above zero sets swipe P2 to "80"; connectDevice always passes 0.
		if (swipeCount > 0) {
			swipeCardP2 = "80";
		}
		String subApplicationInfo = tyMposAPI.getDeviceSubApplicationParams();
		Log.d(tag, "subApplicationInfo:" + subApplicationInfo);
		// Fixed hex-digit offsets are read from the reply: 8 to 15 give the INS data, 18 to 19 an
		// index byte, 22 to 53 sixteen bytes compared with it, 54 to 55 the downgrade flag, 58 to
		// 59 the PIN timeout and 62 to 63 the track encryption type. A non-empty reply shorter
		// than 64 digits makes substring throw, and nothing here catches it.
		if (subApplicationInfo != null && subApplicationInfo.length() > 0) {
			int len = (subApplicationInfo.length() - 4);
			INSData = subApplicationInfo.substring(8, 16);
			String index = subApplicationInfo.substring(18, 20);
			String randomData = subApplicationInfo.substring(22, 54);
			int count = 0;

			// Counts how many of the sixteen bytes equal the index byte, then writes the count as
			// two hex digits: 5 gives "05" and 16 gives "10".
			for (int i = 0; i < 16; i++) {

				if (index.equals(randomData.substring(i * 2, i * 2 + 2))) {
					count = count + 1;
				}
			}
			if (count < 16) {
				randomLen = "0" + Integer.toHexString(count);
			} else {
				randomLen = Integer.toHexString(count);
			}

			swipeCardDownGradeTransaction = subApplicationInfo.substring(54, 56);
			pinOuttime = subApplicationInfo.substring(58, 60);
			encTrackType = subApplicationInfo.substring(62, 64);
			// len is the reply length minus 4, so the batch and flow tag is read from digits 220
			// to 221 only when the reply has at least 226 digits; otherwise "07" stays.
			if (222 <= len) {
				batchflowTag = subApplicationInfo.substring(220, 222);
			}

		}
		// Layout: INS data, swipe P2, random length, downgrade, PIN timeout, random length twice
		// more, batch and flow tag, then track encryption type.
		deviceParams = INSData + swipeCardP2 + randomLen
				+ swipeCardDownGradeTransaction + pinOuttime + randomLen
				+ randomLen + batchflowTag
				+ encTrackType;
		Log.d(tag, "deviceParams:" + deviceParams);
		this.deviceParams = deviceParams;
		return deviceParams;
	}

	/**
	 * Returns the raw sub-application parameters, a newline, then the version hex turned into text
	 * byte by byte. Null comes back only when both are null. A null parameter string on its own
	 * shows up as the text "null" before the newline.
	 */
	public String getDeviceSubApplicationParams() {
		String deviceVersion = tyMposAPI.getDeviceVersion();
		Log.d(tag, "deviceVersion：" + deviceVersion);
		String subAppParam = tyMposAPI.getDeviceSubApplicationParams();
		Log.d(tag, "subAppParam：" + subAppParam);
		if(subAppParam == null && deviceVersion == null)
			return null;
		// A missing version is left empty.
		byte[] version = GPMethods.str2bytes(deviceVersion == null ? "" : deviceVersion);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < version.length; i++) {
			sb.append((char) version[i]);
		}
		deviceVersion = sb.toString();
		return  subAppParam+"\n"+deviceVersion;
	}

	/**
	 * 获取pn号
	 * 
	 * @return pn号，获取失败时为null
	 */
	private String getDevicePNNo() {
		String devicePN = tyMposAPI.getDevicePN();
		if (devicePN != null) {
			Log.e("devicePN：", devicePN);
			// The PN arrives as hex text, and each byte becomes one char, so hex "4D50" turns into
			// "MP". Callers compare the decoded text, never the hex.
			byte[] pn = GPMethods.str2bytes(devicePN);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < pn.length; i++) {
				sb.append((char) pn[i]);
			}

			devicePN = sb.toString();

		}
		return devicePN;
	}

	/**
	 * The key bytes are passed on as hex text, the form updateMainKey takes.
	 */
	@Override
	public boolean updateMainKey(byte[] data) {
		String dataStr = GPMethods.bytesToHexString(data);
		return tyMposAPI.updateMainKey(dataStr);
	}

	@Override
	public String getBatchAndFlow() {
		return tyMposAPI.getBatchFlowNum();
	}

	@Override
	public boolean updateBatchAndFlow(String batchFlowNum) {
		return tyMposAPI.updateBatchFlowNum(batchFlowNum);
	}

	@Override
	public boolean printCustomSalesSlip(byte contentType, Object contentData) {
		return tyMposAPI.printCustomSalesSlip(contentType, contentData);
	}

	@Override
	public boolean printSalesSlip(SalesSlip slipData,
			HashMap<String, String> data, byte template) {
		return tyMposAPI.printSalesSlip(slipData, data, template);
	}

	/**
	 * Converts text-form AID data to TLV, puts it behind a command header with P1 00 and sends it.
	 * The result is true only on a 90 00 reply.
	 */
	@Override
	public boolean updateAID(byte[] AID) {

		try {
			byte[] cmd_head = GPMethods.str2bytes("F0A3000100");
			StringBuffer sb = new StringBuffer();
			// Each byte becomes one char, so the input is read as single-byte text made of
			// TAG=VALUE lines.
			for (byte b : AID)
				sb.append((char) b);
			String AIDData = sb.toString();

			// Asterisks are removed, and a leading "AID" is replaced by "9F06", so the first line
			// names tag 9F06.
			AIDData = AIDData.replace("*", "");
			if (AIDData.startsWith("AID")) {
				AIDData = "9F06" + AIDData.substring(3, AIDData.length());
			}
			AID = AIDData.getBytes("ascii");
			// toTlv returns null unless the text splits into more than one line, so single-line
			// input fails the check below.
			AIDData = toTlv(AID);
			if (AIDData == null || AIDData.length() == 0
					|| AIDData.length() % 2 != 0) {
				Log.e(tag, "AID数据有误");

				return false;
			}
			System.out.println(AIDData);
			AID = GPMethods.str2bytes(AIDData);
			/*
			 * 1.根据AID长度补长度字段到命令头 2.AID长度小于256，则L为1字节；否则L为3字节
			 */
			byte[] cmd_send = null;
			// Data under 256 bytes puts its length in header byte 4. Longer data keeps that byte
			// at 00 and adds two big-endian length bytes: 300 bytes gives 00 followed by 01 2C.
			if (AID.length < 256) {
				cmd_send = new byte[5 + AID.length];
				cmd_head[4] = (byte) AID.length;

				System.arraycopy(cmd_head, 0, cmd_send, 0, 5);
				System.arraycopy(AID, 0, cmd_send, 5, AID.length);
			} else {
				cmd_send = new byte[7 + AID.length];
				System.arraycopy(cmd_head, 0, cmd_send, 0, 5);
				cmd_send[5] = (byte) (AID.length / 256);
				cmd_send[6] = (byte) (AID.length % 256);
				System.arraycopy(AID, 0, cmd_send, 7, AID.length);
			}

			/*
			 * 1.发送F0A3命令 2.读取返回的9000状态
			 */
			byte[] response = new byte[300];
			// The reply is read into a 300-byte buffer with a 3000 timeout. A one-byte reply makes
			// the status check index past the start, and the catch below turns that into false.
			int ret = tyMposAPI.transcommand(cmd_send, cmd_send.length,
					response, 3000);
			if (ret <= 0) {
				return false;
			}
			byte[] res = new byte[ret];
			System.arraycopy(response, 0, res, 0, ret);
			if ((res[ret - 2] != (byte) 0x90) || (res[ret - 1] != (byte) 0x00)) {
				return false;
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Same conversion and framing as updateAID, but with header P1 01 and a leading "RID"
	 * rewritten to "9F06".
	 */
	@Override
	public boolean updateCA(byte[] RID) {
		try {

			byte[] cmd_head = GPMethods.str2bytes("F0A3010100");
			StringBuffer sb = new StringBuffer();
			for (byte b : RID)
				sb.append((char) b);
			String RIDData = sb.toString();

			RIDData = RIDData.replace("*", "");
			if (RIDData.startsWith("RID")) {
				RIDData = "9F06" + RIDData.substring(3, RIDData.length());
			}
			RID = RIDData.getBytes("ascii");
			RIDData =toTlv(RID);
			if (RIDData == null || RIDData.length() == 0
					|| RIDData.length() % 2 != 0) {
				Log.e(tag, "RID数据有误");
				return false;
			}
			RID = GPMethods.str2bytes(RIDData);
			/*
			 * 1.根据数据长度补长度字段到命令头 2.数据长度小于256，则L为1字节；否则L为3字节
			 */
			byte[] cmd_send = null;
			if (RID.length < 256) {
				cmd_send = new byte[5 + RID.length];
				cmd_head[4] = (byte) RID.length;

				System.arraycopy(cmd_head, 0, cmd_send, 0, 5);
				System.arraycopy(RID, 0, cmd_send, 5, RID.length);
			} else {
				cmd_send = new byte[7 + RID.length];
				System.arraycopy(cmd_head, 0, cmd_send, 0, 5);
				cmd_send[5] = (byte) (RID.length / 256);
				cmd_send[6] = (byte) (RID.length % 256);
				System.arraycopy(RID, 0, cmd_send, 7, RID.length);
			}

			/*
			 * 1.发送F0A3命令 2.读取返回的9000状态
			 */
			byte[] response = new byte[300];
			int ret = tyMposAPI.transcommand(cmd_send, cmd_send.length,
					response, 3000);
			if (ret <= 0) {
				return false;
			}
			byte[] res = new byte[ret];
			System.arraycopy(response, 0, res, 0, ret);
			if ((res[ret - 2] != (byte) 0x90) || (res[ret - 1] != (byte) 0x00)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Same conversion and framing as updateCA, but with header P1 04.
	 */
	@Override
	public boolean updateRID(byte[] RID) {
		try {

			byte[] cmd_head = GPMethods.str2bytes("F0A3040100");
			StringBuffer sb = new StringBuffer();
			for (byte b : RID)
				sb.append((char) b);
			String RIDData = sb.toString();

			RIDData = RIDData.replace("*", "");
			if (RIDData.startsWith("RID")) {
				RIDData = "9F06" + RIDData.substring(3, RIDData.length());
			}
			RID = RIDData.getBytes("ascii");
			RIDData = toTlv(RID);
			if (RIDData == null || RIDData.length() == 0
					|| RIDData.length() % 2 != 0) {
				Log.e(tag, "RID数据有误");
				return false;
			}
			RID = GPMethods.str2bytes(RIDData);
			/*
			 * 1.根据RID长度补长度字段到命令头 2.RID长度小于256，则L为1字节；否则L为3字节
			 */
			byte[] cmd_send = null;
			if (RID.length < 256) {
				cmd_send = new byte[5 + RID.length];
				cmd_head[4] = (byte) RID.length;

				System.arraycopy(cmd_head, 0, cmd_send, 0, 5);
				System.arraycopy(RID, 0, cmd_send, 5, RID.length);
			} else {
				cmd_send = new byte[7 + RID.length];
				System.arraycopy(cmd_head, 0, cmd_send, 0, 5);
				cmd_send[5] = (byte) (RID.length / 256);
				cmd_send[6] = (byte) (RID.length % 256);
				System.arraycopy(RID, 0, cmd_send, 7, RID.length);
			}

			/*
			 * 1.发送F0A3命令 2.读取返回的9000状态
			 */
			byte[] response = new byte[300];
			int ret = tyMposAPI.transcommand(cmd_send, cmd_send.length,
					response, 3000);
			if (ret <= 0) {
				return false;
			}
			byte[] res = new byte[ret];
			System.arraycopy(response, 0, res, 0, ret);
			if ((res[ret - 2] != (byte) 0x90) || (res[ret - 1] != (byte) 0x00)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public HashMap<String, String> getMerAndTerNum() {
		return tyMposAPI.getMerTerNum();
	}

	@Override
	public boolean updateMerAndTerNum(String merAndTerNum) {
		return tyMposAPI.updateMerTerNum(merAndTerNum);
	}

	/**
	 * The batch and flow number come back as one string, and only the part after the first six
	 * characters is returned: "000001000123" gives "000123".
	 */
	@Override
	public String getFlowNum() {
		String batchAndFlow = tyMposAPI.getBatchFlowNum();
		String flow = null;
		if (batchAndFlow != null) {
			flow = batchAndFlow.substring(6);
		}
		return flow;
	}

	/**
	 * The flow number is written with six zeros in front, so the batch part on the device is set
	 * to zeros as well.
	 */
	@Override
	public boolean updateFlowNum(String FlowNum) {
		return tyMposAPI.updateBatchFlowNum("000000" + FlowNum);
	}

	@Override
	public boolean upgrade(byte[] file, UpgradeListener listener) {

		return tyMposAPI.upgradeDevice(file, listener);
	}

	@Override
	public int queryPower() {

		return tyMposAPI.queryPower();
	}

	/**
	 * Swipes with amount "0", trade type 0 and timeout byte 100, passing the 14-digit
	 * yyyyMMddHHmmss time without its first two digits. Only the card number is returned; null
	 * means no data or an exception.
	 */
	@Override
	public String getPan() {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss",
					Locale.getDefault());
			String terminalTime = format.format(new Date());
			HashMap<String, String> data = tyMposAPI.swipeCard("0",
					terminalTime.substring(2), (byte) 0, (byte) 100);
			if (data == null) {
				return null;
			}
			return data.get("cardNumber");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int transCommand(byte[] cmd, int cmdLen, byte[] response, int timeout) {

		return tyMposAPI.transcommand(cmd, cmdLen, response, timeout);
	}

	/**
	 * Amount text longer than 12 characters, or null, is rejected before the swipe. Unlike
	 * readCardWithTradeData, no emvData is built and no PIN is taken; the raw map goes to the
	 * delegate.
	 */
	public HashMap<String, String> onlyReadCard(String amount,
			String tradeTime, byte tradeType, byte outTime,
			Object... otherParams) {
		if (amount == null || amount.length() > 12) {
			Log.d(tag, "amount is not consistent with format");
			return null;
		}

		HashMap<String, String> data = tyMposAPI.swipeCard(amount,
				tradeTime, tradeType, outTime, otherParams);
		if (delegate != null) {
			delegate.onReadCard(data);
		}

		return data;
	}

	@Override
	public void setAllowLogPrint(boolean isAllowLogPrint) {
		LogManager.setAllowLogPrint(isAllowLogPrint);
	}

	/**
	 * Slot 0 holds the main key state and the working key flags are copied into slots 1 onward. An
	 * exception during the queries leaves any slot not yet filled as false.
	 */
	@Override
	public boolean[] isKeyUpdate() {

		boolean[] result = { false, false, false, false };
		try {

			boolean isMainKeyUpdate = tyMposAPI.queryMainKeyUpdated();
			boolean[] isWorkingKeyUpdate = tyMposAPI.queryWorkKeysUpdated();
			result[0] = isMainKeyUpdate;
			System.arraycopy(isWorkingKeyUpdate, 0, result, 1,
					isWorkingKeyUpdate.length);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public boolean openICChannel() {
		/*
		 * 1.发送F0B1命令 2.读取返回的9000状态
		 */
		byte[] cmd = GPMethods.str2bytes("F0B1000200");
		byte[] response = new byte[300];
		int ret = tyMposAPI.transcommand(cmd, cmd.length, response, 3000);
		// The reply counts as a success only when it ends in 90 00. The command bytes are the same
		// as openChannel with card type 0x02, because byte 3 of this header is already 02.
		if (ret > 0) {
			byte[] res = new byte[ret];
			System.arraycopy(response, 0, res, 0, ret);
			if ((res[ret - 2] == (byte) 0x90) && (res[ret - 1] == (byte) 0x00)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean closeICChannel() {
		byte[] cmd = GPMethods.str2bytes("F0B2000200");
		byte[] response = new byte[300];
		int ret = tyMposAPI.transcommand(cmd, cmd.length, response, 3000);
		if (ret > 0) {
			byte[] res = new byte[ret];
			System.arraycopy(response, 0, res, 0, ret);
			if ((res[ret - 2] == (byte) 0x90) && (res[ret - 1] == (byte) 0x00)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends only the five-byte header with no data. P1 00, 04 and 01 match the AID, RID and CA
	 * update methods.
	 */
	@Override
	public boolean clearAID() {
		try {
			byte[] cmd_head = GPMethods.str2bytes("F0A3000000");

			byte[] cmd_send = new byte[5];
			cmd_send[4] = (byte) 0;

			System.arraycopy(cmd_head, 0, cmd_send, 0, cmd_head.length);

			/*
			 * 1.发送F0A3命令 2.读取返回的9000状态
			 */
			byte[] response = new byte[300];
			int ret = tyMposAPI.transcommand(cmd_send, cmd_send.length,
					response, 3000);
			if (ret <= 0) {
				return false;
			}
			byte[] res = new byte[ret];
			System.arraycopy(response, 0, res, 0, ret);
			if ((res[ret - 2] != (byte) 0x90) || (res[ret - 1] != (byte) 0x00)) {
				return false;
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean clearRID() {
		try {
			byte[] cmd_head = GPMethods.str2bytes("F0A3040000");

			byte[] cmd_send = new byte[5];
			cmd_send[4] = (byte) 0;

			System.arraycopy(cmd_head, 0, cmd_send, 0, cmd_head.length);

			/*
			 * 1.发送F0A3命令 2.读取返回的9000状态
			 */
			byte[] response = new byte[300];
			int ret = tyMposAPI.transcommand(cmd_send, cmd_send.length,
					response, 3000);
			if (ret <= 0) {
				return false;
			}
			byte[] res = new byte[ret];
			System.arraycopy(response, 0, res, 0, ret);
			if ((res[ret - 2] != (byte) 0x90) || (res[ret - 1] != (byte) 0x00)) {
				return false;
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean clearCA() {
		try {
			byte[] cmd_head = GPMethods.str2bytes("F0A3010000");

			byte[] cmd_send = new byte[5];
			cmd_send[4] = (byte) 0;

			System.arraycopy(cmd_head, 0, cmd_send, 0, cmd_head.length);

			/*
			 * 1.发送F0A3命令 2.读取返回的9000状态
			 */
			byte[] response = new byte[300];
			int ret = tyMposAPI.transcommand(cmd_send, cmd_send.length,
					response, 3000);
			if (ret <= 0) {
				return false;
			}
			byte[] res = new byte[ret];
			System.arraycopy(response, 0, res, 0, ret);
			if ((res[ret - 2] != (byte) 0x90) || (res[ret - 1] != (byte) 0x00)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public HashMap<String, String> getPosInfo() {

		HashMap<String, String> info = new HashMap<String, String>();
		try {
			String sn = tyMposAPI.getDeviceSN();
			HashMap<String, String> deviceData = tyMposAPI.getDeviceInfo();

			String isKeyboard = null;
			info.put("sn", sn);
			// Without device info, a PN containing "6325" counts as no keypad ("0") and any other
			// PN as built-in keypad ("1"). getEncPinblock instead checks for a PN ending in
			// "63250". An exception leaves the map with only the keys already put.
			if (deviceData == null) {
				// 没有获得数据，根据pn号进行判断处理
				String pn = getDevicePNNo();
				if (pn.contains("6325")) {
					// 没有键盘，手输
					isKeyboard = "0";
				} else {
					// 内置密码键盘
					isKeyboard = "1";
				}
			} else {
				isKeyboard = deviceData.get("isKeyboard");
			}

			info.put("sn", sn);
			info.put("isKeyboard", isKeyboard);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return info;
	}

	/**
	 * Converts text-form EMV configuration into TLV bytes and uploads it. Up to 240 bytes go in
	 * one command; anything larger goes in chunks.
	 */
	@Override
	public boolean uploadEmvConfig(byte[] emvFileData) {
		System.out.println(GPMethods.bytesToHexString(emvFileData));

		try {
			/*
			 * 1.获取配置文件并转换为TLV格式，转换为byte[]数组 2.检查配置文件长度是否足够小，满足单条APDU范围内
			 */

			byte[] cmd_head = GPMethods.str2bytes("F07F0400");
			byte[] cmd_send = null;
			String emvData = toTlv(emvFileData);

			emvFileData = GPMethods.str2bytes(emvData);
			if (emvFileData == null) {
				Log.e(tag, "数据有误");
				return false;
			}
			int totalLen = emvFileData.length;

			// The single upload clears header byte 2 to 0, while the chunked packets keep the
			// header's 04 there. Byte 4 then carries the data length.
			if (totalLen <= 240) {
				cmd_head[2] = 0;

				/*
				 * 1.配置文件足够小则直接传输 2.将配置文件直接发送到POS机
				 */
				cmd_send = new byte[5 + emvFileData.length];
				System.arraycopy(cmd_head, 0, cmd_send, 0, cmd_head.length);

				cmd_send[4] = (byte) (emvFileData.length);

				System.arraycopy(emvFileData, 0, cmd_send, 5,
						emvFileData.length);

				/*
				 * 1.发送单条上传配置文件APDU P1 = 0 2.读取返回的9000状态
				 */
				byte[] response = new byte[300];
				int ret = tyMposAPI.transcommand(cmd_send, cmd_send.length,
						response, 3000);
				if (ret > 0) {
					byte[] res = new byte[ret];
					System.arraycopy(response, 0, res, 0, ret);
					if ((res[ret - 2] == (byte) 0x90)
							&& (res[ret - 1] == (byte) 0x00)) {
						return true;
					}
				}
				return false;
			} else {
				// Each chunk packet is the 4-byte header, a length byte equal to the chunk size
				// plus 4, the total length as two big-endian bytes, the offset as two bytes, then
				// the data. For 600 bytes, two full chunks go at offsets 0 and 240 and a final 120
				// bytes at 480, with total length bytes 02 58.
				int offset = 0;
				int len = 240;
				int count = totalLen / len;
				cmd_send = new byte[cmd_head.length + 5 + len];
				if (count == 0) {
					return false;
				}

				for (int i = 0; i < count; i++) {
					cmd_send[4] = (byte) (len + 4);
					cmd_send[5] = (byte) (totalLen / 256);
					cmd_send[6] = (byte) (totalLen % 256);
					cmd_send[7] = (byte) (offset / 256);
					cmd_send[8] = (byte) (offset % 256);
					System.arraycopy(cmd_head, 0, cmd_send, 0, cmd_head.length);

					System.arraycopy(emvFileData, i * len, cmd_send, 9, len);

					offset += len;

					/*
					 * 1.发送分包'上传配置文件APDU' 2.读取返回的9000状态
					 */
					byte[] response = new byte[300];
					int ret = tyMposAPI.transcommand(cmd_send, cmd_send.length,
							response, 3000);
					if (ret > 0) {
						byte[] res = new byte[ret];
						System.arraycopy(response, 0, res, 0, ret);
						// Any chunk answered without 90 00 ends the upload with false, and the
						// later chunks are not sent.
						if ((res[ret - 2] != (byte) 0x90)
								|| (res[ret - 1] != (byte) 0x00)) {

							return false;

						}
					}

				}
				// The remainder goes last, in the same layout with its own length plus 4. With 480
				// bytes the remainder is zero, so a last packet with length byte 4 and no data is
				// still sent.
				int lastLen = totalLen - count * len;

				cmd_send = new byte[cmd_head.length + 5 + lastLen];

				cmd_send[4] = (byte) (lastLen + 4);
				cmd_send[5] = (byte) (totalLen / 256);
				cmd_send[6] = (byte) (totalLen % 256);
				cmd_send[7] = (byte) (offset / 256);
				cmd_send[8] = (byte) (offset % 256);
				System.arraycopy(cmd_head, 0, cmd_send, 0, cmd_head.length);
				System.arraycopy(emvFileData, count * len, cmd_send, 9, lastLen);

				/*
				 * 1.发送分包'上传配置文件APDU' 2.读取返回的9000状态
				 */
				byte[] response = new byte[300];
				int ret = tyMposAPI.transcommand(cmd_send, cmd_send.length,
						response, 3000);
				if (ret <= 0) {
					return false;
				}
				byte[] res = new byte[ret];
				System.arraycopy(response, 0, res, 0, ret);
				if ((res[ret - 2] != (byte) 0x90)
						|| (res[ret - 1] != (byte) 0x00)) {
					return false;
				}
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The reply bytes, read as hex digits, are parsed as a decimal number: bytes 12 34 56 give
	 * 123456. A failed command, a non-9000 reply or a hex letter in the digits gives 0.
	 */
	@Override
	public long emvConfigLastUploadDateTime() {
		try {
			/*
			 * 1.只是发送获取配置文件上传日期的命令 2.读取返回的日期
			 */

			byte[] cmd = GPMethods.str2bytes("F07F050000");
			byte[] response = new byte[300];
			int ret = tyMposAPI.transcommand(cmd, cmd.length, response, 3000);
			if (ret <= 0) {
				return 0;
			}
			byte[] res = new byte[ret];
			System.arraycopy(response, 0, res, 0, ret);
			if ((res[ret - 2] != (byte) 0x90) || (res[ret - 1] != (byte) 0x00)) {
				return 0;
			}
			return Long.parseLong(Utils.bytesToHexString(res, ret - 2));
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}

	}

	/**
	 * Reads the device's EMV configuration and returns it as ASCII text. Each line is TAG=VALUE in
	 * uppercase, lines are joined with CRLF and there is no trailing CRLF. TLV 9F35 01 22 becomes
	 * the line "9F35=22", the form toTlv reads back.
	 */
	@Override
	public byte[] getEmvConfig() {
		try {

			/*
			 * 1.如果配置文件足够小，则直接发送命令获取 2.判断如果配置文件的长度超过240字节，则分包处理
			 */

			int totalLen = getEmvConfigLen();

			// getEmvConfigLen returns 0 on any failure, which also takes the single-command path.
			if (totalLen <= 240) {
				/*
				 * 1.单条发送'获取配置文件' APDU 2.返回数据
				 */
				byte[] cmd = GPMethods.str2bytes("F07F010000");
				byte[] response = new byte[300];
				int ret = tyMposAPI.transcommand(cmd, cmd.length, response, 3000);
				if (ret > 0) {
					byte[] res = new byte[ret];
					System.arraycopy(response, 0, res, 0, ret);
					if ((res[ret - 2] == (byte) 0x90)
							&& (res[ret - 1] == (byte) 0x00)) {

						String resultData = Utils.bytesToHexString(res, ret - 2);
						if(resultData == null) {
							Log.d("resultData", "default resultData");
							resultData = "9F3303E0C9C0"+"9F3501"+"22"+"9F4005"+"60009030"+"005F2A02"+"0156"+"9F1A02"+"0156";
						}
						List<TLV> TlvList = getTLVs(GPMethods
								.str2bytes(resultData));
						StringBuffer sb = new StringBuffer();
						for (TLV tlv : TlvList) {

							sb.append(tlv.getTag().toUpperCase()
									+ "="
									+ GPMethods.bytesToHexString(tlv.getData())
											.toUpperCase() + "\r\n");
						}
						// The final two bytes, the last CRLF, are cut off. An empty TLV list gives
						// a negative end index, which throws, and the catch returns null.
						byte[] result = Arrays.copyOfRange(sb.toString()
								.getBytes("ascii"), 0, sb.toString().getBytes(
								"ascii").length - 2);
						System.out.println(GPMethods.bytesToHexString(result));

						return result;
					}
				}
				return null;
			} else {
				/*
				 * 1.超过240字节，分包处理'获取配置文件' 2.返回数据处理
				 */
				byte[] cmd_head = GPMethods.str2bytes("F07F030004");
				// The command is 9 bytes: the 5-byte header, whose last byte 04 counts the four
				// bytes after it, then the offset and the length.
				int offset = 0;
				int len = 240;
				byte[] cmd_send = new byte[cmd_head.length + 4];
				int count = 0;
				StringBuffer buffer = new StringBuffer();
				for (;;) {
					System.arraycopy(cmd_head, 0, cmd_send, 0, cmd_head.length);
					// Each request carries a big-endian offset and a 240-byte length in bytes 5 to
					// 8. A reply of 0 or less ends the read with null.
					cmd_send[5] = (byte) (offset / 256);
					cmd_send[6] = (byte) (offset % 256);
					cmd_send[7] = (byte) (len / 256);
					cmd_send[8] = (byte) (len % 256);
					byte[] response = new byte[2048];
					int ret = tyMposAPI.transcommand(cmd_send, cmd_send.length,
							response, 3000);
					if (ret <= 0) {
						return null;
					} else {
						if ((response[ret - 2] != (byte) 0x90)
								|| (response[ret - 1] != (byte) 0x00)) {
							return null;
						} else {
							byte[] chunk = new byte[ret - 2];
							System.arraycopy(response, 0, chunk, 0,
									ret - 2);
							buffer.append(GPMethods.bytesToHexString(chunk));

							count++;
							offset += len;

							// Chunks are read until 240 times the count reaches the total length.
							// A 500-byte configuration takes three requests, at offsets 0, 240 and
							// 480.
							if (len * count >= totalLen) {
								/*
								 * 1.最后一包配置文件数据 2.返回数据
								 */

								String resultData = buffer.toString();
								if(resultData == null) {
									Log.d("resultData", "default resultData");
									resultData = "9F3303E0C9C0"+"9F3501"+"22"+"9F4005"+"60009030"+"005F2A02"+"0156"+"9F1A02"+"0156";
								}
								List<TLV> TlvList = getTLVs(GPMethods
										.str2bytes(resultData));
								StringBuffer sb = new StringBuffer();
								for (TLV tlv : TlvList) {

									sb.append(tlv.getTag().toUpperCase()
											+ "="
											+ GPMethods.bytesToHexString(
													tlv.getData())
													.toUpperCase() + "\r\n");
								}
								byte[] result = Arrays.copyOfRange(sb
										.toString().getBytes("ascii"), 0, sb
										.toString().getBytes("ascii").length - 2);
								System.out.println(GPMethods
										.bytesToHexString(result));

								return result;
							}
						}

					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A value is added only when its command got a reply of more than zero bytes. A reply without
	 * 90 00 makes the whole call return null, while a reply of zero or less just skips that key.
	 * So the list can hold fewer than three values, and its positions do not always match TDK, PIK
	 * and MAK.
	 */
	@Override
	public List<String> getTWKCheckValues() {
		/*
		 * 1.第一条发送'获取TDK密钥CV'指令，并读取返回数据 2.第二条发送'获取PIK密钥'指令，并读取返回数据 3.第三条发送'获取MAK密钥'指令，并读取返回数据
		 */

		String tdkCheckValue = "";
		String pikCheckValue = "";
		String makCheckValue = "";
		List<String> list = new ArrayList<String>();
		try {

			/*
			 * 获取TDK密钥CV
			 */
			byte[] cmd1 = GPMethods.str2bytes("F0AB0200080000000000000000");
			byte[] response1 = new byte[300];
			int ret1 = tyMposAPI
					.transcommand(cmd1, cmd1.length, response1, 3000);

			if (ret1 > 0) {
				byte[] res1 = new byte[ret1];
				System.arraycopy(response1, 0, res1, 0, ret1);

				if ((res1[ret1 - 2] != (byte) 0x90)
						|| (res1[ret1 - 1] != (byte) 0x00)) {
					return null;
				}
				tdkCheckValue = Utils.bytesToHexString(res1, ret1 - 2);

				list.add(tdkCheckValue);
			}

			/*
			 * 获取PIK密钥CV
			 */
			byte[] cmd2 = GPMethods.str2bytes("F0AB0300080000000000000000");
			byte[] response2 = new byte[300];
			int ret2 = tyMposAPI
					.transcommand(cmd2, cmd2.length, response2, 3000);

			if (ret2 > 0) {

				byte[] res2 = new byte[ret2];
				System.arraycopy(response2, 0, res2, 0, ret2);

				if ((response2[ret2 - 2] != (byte) 0x90)
						|| (response2[ret2 - 1] != (byte) 0x00)) {
					return null;
				}
				pikCheckValue = Utils.bytesToHexString(res2, ret2 - 2);

				list.add(pikCheckValue);
			}

			/*
			 * 获取MAK密钥CV
			 */
			byte[] cmd3 = GPMethods.str2bytes("F0AB0400080000000000000000");
			byte[] response3 = new byte[300];
			int ret3 = tyMposAPI
					.transcommand(cmd3, cmd3.length, response3, 3000);

			if (ret3 > 0) {

				byte[] res3 = new byte[ret3];
				System.arraycopy(response3, 0, res3, 0, ret3);

				if ((response3[ret3 - 2] != (byte) 0x90)
						|| (response3[ret3 - 1] != (byte) 0x00)) {
					return null;
				}
				makCheckValue = Utils.bytesToHexString(res3, ret3 - 2);

				list.add(makCheckValue);
			}

			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The listener only logs progress, and its fail and success callbacks do nothing, so the
	 * returned boolean is the caller's only result.
	 */
	@Override
	public boolean updateTerminalSoftware(byte[] archiveWithUpdates) {

		return tyMposAPI.upgradeDevice(archiveWithUpdates,
				new UpgradeListener() {

					@Override
					public void upgradeFail(int errorCode) {

					}

					@Override
					public void upgradeDeviceSuccess() {

					}

					@Override
					public void showProgress(int progress) {
						Log.d(tag, "progress is " + progress);

					}

				});
	}

	/**
	 * Command layout: F0 80 00 00, a length byte of 3 plus the text bytes, the timeout byte, 01
	 * 00, then the GBK text. With the default timeout, "AB" gives F0 80 00 00 05 0A 01 00 41 42. A
	 * duration of 0 or over 255 uses 10.
	 */
	@Override
	public boolean displayTextOnScreen(String text, int duration) {
		try {

			byte[] time = { 10 };
			// 判断失效时间是否在合理范围内
			if (duration > 0 && duration <= 255) {
				time = new byte[] { (byte) duration };
			}

			/*
			 * 1.转义显示内容,长度判断 2.拼接命令
			 */
			if (text == null) {
				return false;
			}
			byte[] content = text.getBytes("gbk");
			// Text over 60 GBK bytes is cut to its first 60 bytes.
			if (content.length > 60) {
				// The cut is by byte, not by character, through the hex string's first 120 digits.
				String tempStr = GPMethods.bytesToHexString(content).substring(
						0, 120);
				content = GPMethods.str2bytes(tempStr);
			}
			String length = String.valueOf(3 + content.length);

			byte[] cmd0 = new byte[] { (byte) 0xF0, (byte) 0x80, 0, 0x00 };
			byte[] len = new byte[] { (byte) Integer.parseInt(length) };
			byte[] cmd1 = new byte[] { 0x01, 0x00 };

			byte[] cmd = new byte[content.length + len.length + time.length
					+ cmd0.length + cmd1.length];
			System.arraycopy(cmd0, 0, cmd, 0, cmd0.length);
			System.arraycopy(len, 0, cmd, cmd0.length, len.length);
			System.arraycopy(time, 0, cmd, cmd0.length + len.length,
					time.length);
			System.arraycopy(cmd1, 0, cmd, cmd0.length + len.length
					+ time.length, cmd1.length);
			System.arraycopy(content, 0, cmd, cmd0.length + len.length
					+ time.length + cmd1.length, content.length);
			/*
			 * 1.发送显示字符指令，并返回‘9000‘指令
			 */
			byte[] res = new byte[300];
			int ret = tyMposAPI.transcommand(cmd, cmd.length, res, 3000);
			if (ret >= 2) {
				if ((res[ret - 2] == (byte) 0x90)
						&& (res[ret - 1] == (byte) 0x00)) {
					System.out.println("show LCD success");
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Builds the same command as displayTextOnScreen with P1 02, but returns the whole reply as
	 * hex, status bytes included. It returns "6700" for null text, "0010" for a reply under two
	 * bytes and "0012" after an exception.
	 */
	@Override
	public String displayOnScreen(String text, int timeOut) {
		try {

			byte[] time = { 10 };
			// 判断失效时间是否在合理范围内
			if (timeOut > 0 && timeOut <= 255) {
				time = new byte[] { (byte) timeOut };
			}

			/*
			 * 1.转义显示内容,长度判断 2.拼接命令
			 */
			if (text == null) {
				return "6700";
			}
			byte[] content = text.getBytes("gbk");
			if (content.length > 60) {
				String tempStr = GPMethods.bytesToHexString(content).substring(
						0, 120);
				content = GPMethods.str2bytes(tempStr);
			}
			String length = String.valueOf(3 + content.length);

			byte[] cmd0 = new byte[] { (byte) 0xF0, (byte) 0x80, 0x02, 0x00 };
			byte[] len = new byte[] { (byte) Integer.parseInt(length) };
			byte[] cmd1 = new byte[] { 0x01, 0x00 };

			byte[] cmd = new byte[content.length + len.length + time.length
					+ cmd0.length + cmd1.length];
			System.arraycopy(cmd0, 0, cmd, 0, cmd0.length);
			System.arraycopy(len, 0, cmd, cmd0.length, len.length);
			System.arraycopy(time, 0, cmd, cmd0.length + len.length,
					time.length);
			System.arraycopy(cmd1, 0, cmd, cmd0.length + len.length
					+ time.length, cmd1.length);
			System.arraycopy(content, 0, cmd, cmd0.length + len.length
					+ time.length + cmd1.length, content.length);
			/*
			 * 1.发送显示字符指令，并返回设备的应答
			 */
			byte[] res = new byte[300];
			int ret = tyMposAPI.transcommand(cmd, cmd.length, res, 3000);
			if (ret < 2) {

				return "0010";
			}
			return Utils.bytesToHexString(res, ret);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "0012";
	}

	@Override
	public boolean clearScreen() {

		byte[] cmd = GPMethods.str2bytes("F067010000");
		byte[] res = new byte[300];
		int ret = tyMposAPI.transcommand(cmd, cmd.length, res, 3000);
		// Success needs 90 00 and a true result from confirmTransaction(""). Because of
		// short-circuiting, confirmTransaction is called only when the second-to-last byte is
		// 0x90.
		if (ret >= 2) {
			if ((res[ret - 2] != (byte) 0x90)
					|| !(tyMposAPI.confirmTransaction(""))

					|| (res[ret - 1] != (byte) 0x00)) {
				return false;
			} else {

				return true;
			}
		} else {
			return false;
		}

	}

	/**
	 * The timestamp must print as exactly 14 decimal digits. Those digits are sent as 7 packed
	 * bytes after F0 E4 00 00 07, so 12345678901234 goes as 12 34 56 78 90 12 34.
	 */
	@Override
	public boolean setTerminalDateTime(long timeStamp) {
		try {

			/*
			 * 1.检查时间长度 2.发送更改指令，并读取返回的‘9000’指令
			 */
			String timeStr = String.valueOf(timeStamp);
			if (timeStr == null || timeStr.length() != 14) {

				return false;
			}

			byte[] cmd = GPMethods.str2bytes("F0E4000007" + timeStr);
			byte[] response = new byte[300];
			int ret = tyMposAPI.transcommand(cmd, cmd.length, response, 3000);
			if (ret <= 0) {
				return false;
			}
			byte[] res = new byte[ret];
			System.arraycopy(response, 0, res, 0, ret);
			if ((res[ret - 2] != (byte) 0x90) || (res[ret - 1] != (byte) 0x00)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Converts text lines of the form TAG=VALUE, with VALUE as hex text, into one concatenated
	 * BER-TLV hex string. The split order is "\r\n", then the system separator, then "\n". Returns
	 * null when no split yields more than one piece, so a single line, even with a trailing
	 * newline, is rejected.
	 */
	private String toTlv(byte[] data) {
		StringBuffer sb = new StringBuffer();
		// Works on the lowercase hex of the input, so CRLF is matched as "0d0a", LF as "0a" and
		// "=" as "3d".
		String emvFile = GPMethods.bytesToHexString(data).toLowerCase();
		String LS = System.getProperty("line.separator");
		// 先按"\r\n"拆分，再依次尝试系统换行符和"\n"
		String[] tagArray = emvFile.split("0d0a");
		if (tagArray.length > 1) {
			for (String s : tagArray) {
				// Only lines that split into exactly two parts on "=" are converted; any other
				// line is dropped without notice.
				String[] dataArray = s.split("3d");
				if (dataArray.length == 2) {
					String len = "";
					// The value text is hex, so half its length is the byte count. "9F35=22" gives
					// one byte, length "01" and output "9F350122". A 150-byte value gets length
					// "8196", and a 300-byte value gets "82012C".
					int length = GPMethods.hexStr2Str(dataArray[1]).length() / 2;
					if (length < 128) {
						len = Integer.toHexString(length);
						len = len.length() == 2 ? len : "0" + len;
					} else if (length < 256) {
						len = "81" + Integer.toHexString(length);
					} else {
						len = "82"
								+ GPMethods.bytesToHexString(new byte[] { (byte) (length / 256), (byte) (length % 256) });
					}
					String tagStr = GPMethods.hexStr2Str(dataArray[0]);
					// Six tag names are renamed before output, and lines for tag DFDF06 are left
					// out entirely.
					if (tagStr.equals("FF0D")) {
						tagStr = "DF11";
					}
					if (tagStr.equals("FF0E")) {
						tagStr = "DF13";
					}
					if (tagStr.equals("FF0F")) {
						tagStr = "DF12";
					}
					if (tagStr.equals("DFDF10")) {
						tagStr = "DF15";
					}
					if (tagStr.equals("DFDF11")) {
						tagStr = "DF17";
					}
					if (tagStr.equals("DFDF12")) {
						tagStr = "DF16";
					}
					if (!tagStr.equals("DFDF06")) {
						sb.append(tagStr + len + GPMethods.hexStr2Str(dataArray[1]));
					}
				}
			}
			return sb.toString();
		}
		// Same per-line conversion, this time splitting on the hex of the system line separator.
		tagArray = emvFile.split(GPMethods.str2HexStr(LS));
		if (tagArray.length > 1) {
			for (String s : tagArray) {
				String[] dataArray = s.split("3d");
				if (dataArray.length == 2) {
					String len = "";
					int length = GPMethods.hexStr2Str(dataArray[1]).length() / 2;
					if (length < 128) {
						len = Integer.toHexString(length);
						len = len.length() == 2 ? len : "0" + len;
					} else if (length < 256) {
						len = "81" + Integer.toHexString(length);
					} else {
						len = "82"
								+ GPMethods.bytesToHexString(new byte[] { (byte) (length / 256), (byte) (length % 256) });
					}
					String tagStr = GPMethods.hexStr2Str(dataArray[0]);
					if (tagStr.equals("FF0D")) {
						tagStr = "DF11";
					}
					if (tagStr.equals("FF0E")) {
						tagStr = "DF13";
					}
					if (tagStr.equals("FF0F")) {
						tagStr = "DF12";
					}
					if (tagStr.equals("DFDF10")) {
						tagStr = "DF15";
					}
					if (tagStr.equals("DFDF11")) {
						tagStr = "DF17";
					}
					if (tagStr.equals("DFDF12")) {
						tagStr = "DF16";
					}
					if (!tagStr.equals("DFDF06")) {
						sb.append(tagStr + len + GPMethods.hexStr2Str(dataArray[1]));
					}
				}
			}
			return sb.toString();
		}
		// Last attempt, splitting on a bare LF, again with the same per-line conversion.
		tagArray = emvFile.split("0a");
		if (tagArray.length > 1) {
			for (String s : tagArray) {
				String[] dataArray = s.split("3d");
				if (dataArray.length == 2) {
					String len = "";
					int length = GPMethods.hexStr2Str(dataArray[1]).length() / 2;
					if (length < 128) {
						len = Integer.toHexString(length);
						len = len.length() == 2 ? len : "0" + len;
					} else if (length < 256) {
						len = "81" + Integer.toHexString(length);
					} else {
						len = "82"
								+ GPMethods.bytesToHexString(new byte[] { (byte) (length / 256), (byte) (length % 256) });
					}
					String tagStr = GPMethods.hexStr2Str(dataArray[0]);
					if (tagStr.equals("FF0D")) {
						tagStr = "DF11";
					}
					if (tagStr.equals("FF0E")) {
						tagStr = "DF13";
					}
					if (tagStr.equals("FF0F")) {
						tagStr = "DF12";
					}
					if (tagStr.equals("DFDF10")) {
						tagStr = "DF15";
					}
					if (tagStr.equals("DFDF11")) {
						tagStr = "DF17";
					}
					if (tagStr.equals("DFDF12")) {
						tagStr = "DF16";
					}
					if (!tagStr.equals("DFDF06")) {
						sb.append(tagStr + len + GPMethods.hexStr2Str(dataArray[1]));
					}
				}
			}
			return sb.toString();
		}
		return null;
	}

	/**
	 * Parses BER-TLV bytes in order. A tag is one byte, or two when its low five bits are all set,
	 * or three when the second byte also has its top bit set. A length is one short byte, 81 plus
	 * one byte, or 82 plus two bytes. For example, 9F 35 01 22 gives tag 9F35, length 1 and value
	 * 22.
	 */
	private List<TLV> getTLVs(byte[] data) {
		List<TLV> tlvList = new ArrayList<TLV>();
		int index = 0;
		while (index < data.length) {
			TLV tlv = new TLV();
			int start = index;
			byte[] tagBytes = new byte[3];
			if ((data[index] & 0x1f) == 31) {
				tagBytes[0] = data[index];
				index++;
				if ((data[index] & 0x80) == 128) {
					tagBytes[1] = data[index];
					index++;
					tagBytes[2] = data[index];
				} else {
					tagBytes[1] = data[index];
				}
			} else {
				tagBytes[0] = data[index];
			}
			index++;
			tlv.setTag(GPMethods.bytesToHexString(Arrays.copyOfRange(tagBytes, 0, index - start)));
			start += index - start;
			byte[] len = null;
			if ((data[index] & 0xff) < 128) {
				len = new byte[] { data[index] };
			} else if ((data[index] & 0xff) == 129) {
				byte[] bs = new byte[1];
				index++;
				bs[0] = data[index];
				len = bs;
			} else if ((data[index] & 0xff) == 130) {
				byte[] bs = new byte[2];
				index++;
				bs[0] = data[index];
				index++;
				bs[1] = data[index];
				len = bs;
			}
			index++;
			// The length bytes are read as one hex number, so 82 01 2C gives 300.
			int l = Integer.parseInt(GPMethods.bytesToHexString(len), 16);
			tlv.setLen(l);
			start = index;
			// A value running past the end of the array is filled with zeros by copyOfRange, and
			// index then moves past the end, which ends the loop.
			byte[] v = Arrays.copyOfRange(data, start, start + l);
			tlv.setData(v);
			index += l;
			tlvList.add(tlv);
		}
		return tlvList;
	}

	/**
	 * Sends P1 00, P2 FF with no data and checks for 90 00.
	 */
	@Override
	public boolean updateAIDOver() {
		try {
			byte[] cmd = GPMethods.str2bytes("F0A300FF00");
			byte[] response = new byte[300];
			int ret = tyMposAPI.transcommand(cmd, cmd.length, response, 3000);
			if (ret <= 0) {
				return false;
			}
			byte[] res = new byte[ret];
			System.arraycopy(response, 0, res, 0, ret);
			if ((res[ret - 2] != (byte) 0x90) || (res[ret - 1] != (byte) 0x00)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean updateRIDOver() {
		try {
			byte[] cmd = GPMethods.str2bytes("F0A301FF00");
			byte[] response = new byte[300];
			int ret = tyMposAPI.transcommand(cmd, cmd.length, response, 3000);
			if (ret <= 0) {
				return false;
			}
			byte[] res = new byte[ret];
			System.arraycopy(response, 0, res, 0, ret);
			if ((res[ret - 2] != (byte) 0x90) || (res[ret - 1] != (byte) 0x00)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns only the byte before the status, as a signed Java byte, so 0x85 comes back as -123.
	 * getRIDIndex and getCAIndex instead parse all the data bytes as one number.
	 */
	@Override
	public int getAIDIndex() {
		try {
			byte[] cmd = GPMethods.str2bytes("F0A302FF00");
			byte[] response = new byte[300];
			int ret = tyMposAPI.transcommand(cmd, cmd.length, response, 3000);
			if (ret <= 0) {
				return 0;
			}
			byte[] res = new byte[ret];
			System.arraycopy(response, 0, res, 0, ret);
			if ((res[ret - 2] != (byte) 0x90) || (res[ret - 1] != (byte) 0x00)) {
				return 0;
			}
			return res[ret - 3];
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	public int getRIDIndex() {
		try {
			byte[] cmd = GPMethods.str2bytes("F0A305FF00");
			byte[] response = new byte[300];
			int ret = tyMposAPI.transcommand(cmd, cmd.length, response, 3000);
			if (ret <= 0) {
				return 0;
			}
			byte[] res = new byte[ret];
			System.arraycopy(response, 0, res, 0, ret);
			if ((res[ret - 2] != (byte) 0x90) || (res[ret - 1] != (byte) 0x00)) {
				return 0;
			}
			// All data bytes read as one hex number, so 01 02 gives 258. Any failure returns 0.
			return Integer.parseInt(Utils.bytesToHexString(res, ret - 2), 16);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	public int getCAIndex() {
		try {
			byte[] cmd = GPMethods.str2bytes("F0A303FF00");
			byte[] response = new byte[300];
			int ret = tyMposAPI.transcommand(cmd, cmd.length, response, 3000);
			if (ret <= 0) {
				return 0;
			}
			byte[] res = new byte[ret];
			System.arraycopy(response, 0, res, 0, ret);
			if ((res[ret - 2] != (byte) 0x90) || (res[ret - 1] != (byte) 0x00)) {
				return 0;
			}
			return Integer.parseInt(Utils.bytesToHexString(res, ret - 2), 16);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Gives the configuration length that getEmvConfig uses to choose between one read and chunked
	 * reads. Reply bytes 01 F4 give 500, and any failure gives 0.
	 */
	private int getEmvConfigLen() {
		try {
			byte[] cmd = GPMethods.str2bytes("F07F020000");
			byte[] response = new byte[300];
			int ret = tyMposAPI.transcommand(cmd, cmd.length, response, 3000);
			if (ret <= 0) {
				return 0;
			}
			byte[] res = new byte[ret];
			System.arraycopy(response, 0, res, 0, ret);
			if ((res[ret - 2] != (byte) 0x90) || (res[ret - 1] != (byte) 0x00)) {
				return 0;
			}
			return Integer.parseInt(Utils.bytesToHexString(res, ret - 2), 16);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Header byte 3 is overwritten with the card type. Passing 0x02 sends the same command as
	 * openICChannel.
	 */
	@Override
	public boolean openChannel(Byte cardType) {
		byte[] cmd = GPMethods.str2bytes("F0B1000200");
		cmd[3] = cardType;
		byte[] response = new byte[300];
		int ret = tyMposAPI.transcommand(cmd, cmd.length, response, 3000);
		if (ret > 0) {
			byte[] res = new byte[ret];
			System.arraycopy(response, 0, res, 0, ret);
			if ((res[ret - 2] == (byte) 0x90) && (res[ret - 1] == (byte) 0x00)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean closeChannel(Byte cardType) {
		byte[] cmd = GPMethods.str2bytes("F0B2000200");
		cmd[3] = cardType;
		byte[] response = new byte[300];
		int ret = tyMposAPI.transcommand(cmd, cmd.length, response, 3000);
		if (ret > 0) {
			byte[] res = new byte[ret];
			System.arraycopy(response, 0, res, 0, ret);
			if ((res[ret - 2] == (byte) 0x90) && (res[ret - 1] == (byte) 0x00)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same framing as openChannel and closeChannel, with byte 3 set to the card type.
	 */
	@Override
	public boolean resetCard(Byte cardType) {
		byte[] cmd = GPMethods.str2bytes("F0C2000200");
		cmd[3] = cardType;
		byte[] response = new byte[300];
		int ret = tyMposAPI.transcommand(cmd, cmd.length, response, 3000);
		if (ret > 0) {
			byte[] res = new byte[ret];
			System.arraycopy(response, 0, res, 0, ret);
			if ((res[ret - 2] == (byte) 0x90) && (res[ret - 1] == (byte) 0x00)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public HashMap<String, String> deviceCustomInput(String line1, String line2, Byte inputType, int timeout) {
		byte[] moneyRes = new byte[300];
		byte[] cmd_head = { (byte) 0xF0, (byte) 0xA8, 0, 0, 0, (byte) timeout };
		HashMap<String, String> amountData = new HashMap<String, String>();
		String errorCode = "9000";
		try {
			cmd_head[3] = inputType;
			String content = "";
			int cmd_lenth = 6;
			if (line1 != null && line1.length() != 0) {
				if (line1.length() > 21) {
					line1 = line1.substring(0, 21);
				}
				byte[] contentData = line1.getBytes("GBK");
				content = "01" + GPMethods.bytesToHexString(new byte[] { (byte) contentData.length })
						+ GPMethods.bytesToHexString(contentData);
			}
			if (line2 != null && line2.length() != 0) {
				if (line2.length() > 21) {
					line2 = line2.substring(0, 21);
				}
				byte[] contentData = line2.getBytes("GBK");
				content = content + "02" + GPMethods.bytesToHexString(new byte[] { (byte) contentData.length })
						+ GPMethods.bytesToHexString(contentData);
			}
			byte[] cmd_content = null;
			if (content.length() != 0) {
				cmd_content = GPMethods.str2bytes(content);
				cmd_lenth += cmd_content.length;
			}
			byte[] cmd_send = new byte[cmd_lenth];
			cmd_head[4] = (byte) (cmd_lenth - 5);
			System.arraycopy(cmd_head, 0, cmd_send, 0, 6);
			if (content.length() != 0) {
				System.arraycopy(cmd_content, 0, cmd_send, 6, cmd_content.length);
			}
			int moneyLen = tyMposAPI.transcommand(cmd_send, cmd_send.length, moneyRes, 3000);
			// A reply under two bytes gives "0010", and a result of -3 also cancels the device
			// operation. A bare two-byte status becomes the errorCode with no amount, so "9000"
			// can come back without an amount.
			if (moneyLen < 2) {
				Log.d(tag, "获取金额失败");
				errorCode = "0010";
				if (moneyLen == -3) {
					tyMposAPI.cancel();
				}
			} else if (moneyLen == 2) {
				errorCode = GPMethods.bytesToHexString(new byte[] { moneyRes[moneyLen - 2], moneyRes[moneyLen - 1] });
			} else {
				// Any longer reply is taken as the amount: all its hex except the last four status
				// digits, with errorCode left at "9000".
				String amountFromDevice = Utils.bytesToHexString(moneyRes, moneyLen);
				amountFromDevice = amountFromDevice.substring(0, amountFromDevice.length() - 4);
				Log.d("amountFromDevice", amountFromDevice);
				amountData.put("amount", amountFromDevice);
			}
		} catch (Exception e) {
			errorCode = "0012";
		}
		amountData.put("errorCode", errorCode);
		return amountData;
	}

	/**
	 * Created with the no-argument Handler constructor, so it runs on the Looper of the thread
	 * that builds this object, and that thread must have one. Only message 1001 is handled.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1001: {
				HashMap<String, String> err = (HashMap<String, String>) msg.obj;

				// The message object is cast to a String map. Only an entry named
				// APPLICATIONSELECTION with a non-empty value reaches the delegate, parsed from
				// hex into TLVs.
				if (delegate != null && err.containsKey("APPLICATIONSELECTION")) {

					String applicationName = err.get("APPLICATIONSELECTION");

					if (applicationName.length() != 0) {

						/*
						 * 转为TLV格式
						 */
						List<TLV> tlVs = getTLVs(GPMethods
								.str2bytes(applicationName));
						LogManager.printLog("d", tag, tlVs.toString());
						delegate.onSelectICApplication(tlVs);
					}

				}
				break;

			}
			default:
				break;
			}
		}
	};

	@Override
	public Boolean ICApplicationSelection(String data) {
		return this.tyMposAPI.ICApplicationSelection(data);
	}

	/**
	 * Sends the header with P1 FF, byte 3 replaced by the type and no data; true only on 90 00.
	 */
	@Override
	public Boolean setUpdateType(byte type) {
		try {
			byte[] cmd_head = GPMethods.str2bytes("F0A3FF0000");
			cmd_head[3] = type;
			byte[] cmd_send = new byte[cmd_head.length];
			System.arraycopy(cmd_head, 0, cmd_send, 0, cmd_head.length);
			/*
			 * 1.发送F0A3命令 2.读取返回的9000状态
			 */
			byte[] response = new byte[300];
			int ret = tyMposAPI.transcommand(cmd_send, cmd_send.length,
					response, 3000);
			if (ret > 0) {
				byte[] res = new byte[ret];
				System.arraycopy(response, 0, res, 0, ret);
				if ((res[ret - 2] == (byte) 0x90)
						&& (res[ret - 1] == (byte) 0x00)) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The input is a run of two-byte tags, four hex digits each: "9F269F27" is sent as F0 D2 00 00
	 * 04 followed by those bytes. The return value is the reply data as hex without the status
	 * bytes.
	 */
	@Override
	public String getICData(String data) {

		try {
			/*
			 * 1.判断tag数据传过来是否合法 2.将tag置于content中发送
			 */
			if (data == null || data.length() % 4 != 0) {
				LogManager.printLog("e", data, "input error");
				return null;
			}

			byte[] srcData = GPMethods.str2bytes(data);
			byte[] cmd_head = GPMethods.str2bytes("F0D2000000");
			cmd_head[4] = (byte) srcData.length;
			byte[] cmd_send = new byte[cmd_head.length + srcData.length];
			System.arraycopy(cmd_head, 0, cmd_send, 0, cmd_head.length);
			System.arraycopy(srcData, 0, cmd_send, cmd_head.length,
					srcData.length);
			byte[] response = new byte[300];
			int ret = tyMposAPI.transcommand(cmd_send, cmd_send.length,
					response, 3000);
			if (ret <= 0) {
				return null;
			}
			byte[] res = new byte[ret];
			System.arraycopy(response, 0, res, 0, ret);
			if ((res[ret - 2] != (byte) 0x90) || (res[ret - 1] != (byte) 0x00)) {
				return null;
			}
			return Utils.bytesToHexString(res, ret - 2);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The APDU must be 8 hex digits, four bytes. The 10-byte command is F0 A9 00, the card type,
	 * 05, the four APDU bytes, then the timeout cast to one byte. The 05 counts the APDU bytes
	 * plus the timeout.
	 */
	@Override
	public boolean verifyPinInput(Byte cardType, String apdu, int timeout) {

		try {
			/*
			 * 1.判断APDU命令传过来是否合法 2.将APDU置于content中发送
			 */
			if (apdu == null || apdu.length() != 8) {
				LogManager.printLog("e", apdu, "input error");
				return false;
			}
			byte[] srcData = GPMethods.str2bytes(apdu);
			byte[] cmd_head = GPMethods.str2bytes("F0A9000205");
			cmd_head[3] = cardType;
			byte[] cmd_send = new byte[5 + 5];
			System.arraycopy(cmd_head, 0, cmd_send, 0, cmd_head.length);
			System.arraycopy(srcData, 0, cmd_send, cmd_head.length,
					srcData.length);
			cmd_send[cmd_send.length - 1] = (byte) timeout;
			byte[] response = new byte[300];
			int ret = tyMposAPI.transcommand(cmd_send, cmd_send.length,
					response, 3000);
			if (ret <= 0) {
				return false;
			}
			byte[] res = new byte[ret];
			System.arraycopy(response, 0, res, 0, ret);
			if ((res[ret - 2] != (byte) 0x90) || (res[ret - 1] != (byte) 0x00)) {
				return false;
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The return value is the reply data as hex without the status; null covers both a failed
	 * command and a non-9000 reply.
	 */
	@Override
	public String getKsnRandom() {
		/*
		 * 1.获取KSN随机数命令
		 */
		byte[] cmd_head = GPMethods.str2bytes("F05E000000");
		byte[] response = new byte[300];
		int ret = tyMposAPI.transcommand(cmd_head, cmd_head.length, response,
				3000);
		if (ret > 0) {
			byte[] res = new byte[ret];
			System.arraycopy(response, 0, res, 0, ret);
			if ((res[ret - 2] == (byte) 0x90) && (res[ret - 1] == (byte) 0x00)) {
				return Utils.bytesToHexString(res, ret - 2);
			}
		}
		return null;
	}

	/**
	 * 16 hex digits of random data plus 20 of KSN make 18 bytes, which matches the length byte 12
	 * hex in the header.
	 */
	@Override
	public boolean updateKSN(String ksnRandom, String ksn) {

		/*
		 * 1.判断随机数和KSN合法性 2.发送更新KSN指令
		 */
		try {
			if (ksnRandom == null || ksnRandom.length() != 16 || ksn == null
					|| ksn.length() != 20) {
				LogManager.printLog("e", (ksnRandom + ksn), "input error");
				return false;
			}
			byte[] cmd_head = GPMethods.str2bytes("F05E000112");
			byte[] srcData = GPMethods.str2bytes(ksnRandom + ksn);
			byte[] cmd_send = new byte[cmd_head.length + srcData.length];
			System.arraycopy(cmd_head, 0, cmd_send, 0, cmd_head.length);
			System.arraycopy(srcData, 0, cmd_send, cmd_head.length,
					srcData.length);

			byte[] response = new byte[300];
			int ret = tyMposAPI.transcommand(cmd_send, cmd_send.length,
					response, 3000);
			if (ret <= 0) {
				return false;
			}
			byte[] res = new byte[ret];
			System.arraycopy(response, 0, res, 0, ret);
			if ((res[ret - 2] != (byte) 0x90) || (res[ret - 1] != (byte) 0x00)) {
				return false;
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean ksnIncrease() {

		/*
		 * 1.发送命令
		 */
		try {
			byte[] cmd_head = GPMethods.str2bytes("f05e000200");
			byte[] response = new byte[300];
			int ret = tyMposAPI.transcommand(cmd_head, cmd_head.length,
					response, 3000);
			if (ret <= 0) {
				return false;
			}
			byte[] res = new byte[ret];
			System.arraycopy(response, 0, res, 0, ret);
			if ((res[ret - 2] != (byte) 0x90) || (res[ret - 1] != (byte) 0x00)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Only 40 or 56 hex digits are accepted, that is 20 or 28 bytes. The header's length byte 14
	 * hex is overwritten with the real count, so 28 bytes gives 1C.
	 */
	@Override
	public boolean updateIPEKData(String ipek) {

		try {
			if (ipek == null) {
				LogManager.printLog("e", ipek, "input null");
				return false;
			}
			if (ipek.length() == 40 || ipek.length() == 56) {
				byte[] cmd_head = GPMethods.str2bytes("F05E010014");
				byte[] srcData = GPMethods.str2bytes(ipek);
				cmd_head[4] = (byte) srcData.length;
				byte[] cmd_send = new byte[cmd_head.length + srcData.length];
				System.arraycopy(cmd_head, 0, cmd_send, 0, cmd_head.length);
				System.arraycopy(srcData, 0, cmd_send, cmd_head.length,
						srcData.length);

				byte[] response = new byte[300];
				int ret = tyMposAPI.transcommand(cmd_send, cmd_send.length,
						response, 3000);
				if (ret <= 0) {
					return false;
				}
				byte[] res = new byte[ret];
				System.arraycopy(response, 0, res, 0, ret);
				if ((res[ret - 2] != (byte) 0x90)
						|| (res[ret - 1] != (byte) 0x00)) {
					return false;
				}
				return true;
			} else {
				LogManager.printLog("e", ipek, "input error");
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public HashMap<String, String> readCardForFallback(String amount,
			String tradeTime, byte tradeType, byte outTime,
			boolean isFallback, Object... otherParams) {
		// Passes isFallback, false for showPinpadStatus and null trade data.
		return readCardWithTradeData(amount, tradeTime, tradeType, outTime,
				isFallback, false, null, otherParams);
	}

	/**
	 * A null PN ends the call with null before any card is read; the waiting callback then fires
	 * before the swipe. Without device info, a PN not ending in "63250" takes the keypad branch,
	 * exactly as a device reporting isKeyboard "1" does. Any other case returns the swipe result
	 * with only the tag extraction at the end.
	 */
	@Override
	public HashMap<String, String> readCardWithTradeData(String amount,
			String tradeTime, byte tradeType, byte outTime,
			boolean isFallback, boolean showPinpadStatus, String tradeData,
			Object... otherParams) {
		if (amount == null || amount.length() > 12) {
			Log.d(tag, "amount is not consistent with format");
			return null;
		}
		/*
		 * 获取终端型号，如果是没有内置键盘，就要输密码
		 */
		String pnNum = getDevicePNNo();
		if (pnNum == null) {
			Log.d(tag, "pn number is null");
			return null;
		}
		Log.d(tag, "pnNum:" + pnNum);

		HashMap<String, String> deviceData = tyMposAPI.getDeviceInfo();
		if (delegate != null) {
			delegate.onWaitingcard();
		}

		HashMap<String, String> data = tyMposAPI.swipeCardWithTradeData(amount,
				tradeTime, tradeType, outTime, tradeData, otherParams);

		if (deviceData == null) {
			// 没有获得数据，根据pn号进行判断处理
			if (!pnNum.endsWith("63250")) {
				if (data == null || !"9000".equals(data.get("errorCode"))) {
					Log.d(tag, "get card infomation failed!");
				} else {
					// A 16-digit offline state that is not all F is treated as a PIN block: it is
					// copied into "pin" here and later added to emvData as DF36.
					String offlineState = data.get("offlineState")
							.toUpperCase(Locale.getDefault());

					if (offlineState.length() == 16
							&& !offlineState.equals("FFFFFFFFFFFFFFFF")) {
						data.put("pin", offlineState);
					}

					String icData = data.get("icData");
					String dukptKsn = data.get("dukptKsn");
					String trackData = data.get("encTrack1Ex")
							+ data.get("encTrack2Ex")
							+ data.get("encTrack3Ex");
					StringBuffer emvData = new StringBuffer();
					// The IC data, or failing that the joined track data, is wrapped in tag DF78
					// with a BER length. 100 bytes gives "DF7864", 200 gives "DF7881C8" and 300
					// gives "DF7882012C".
					if (icData != null && icData.length() != 0) {
						if (icData.length() / 2 < 128) {
							emvData.append("DF78"
									+ GPMethods
											.bytesToHexString(
													new byte[] { (byte) (icData
															.length() / 2) })
											.toUpperCase(Locale.getDefault())
									+ icData);

						} else {
							if (icData.length() / 2 >= 128
									&& icData.length() / 2 < 256) {
								emvData.append("DF7881"
										+ GPMethods
												.bytesToHexString(
														new byte[] { (byte) (icData
																.length() / 2) })
												.toUpperCase(Locale.getDefault())
										+ icData);
							} else {
								emvData.append("DF7882"
										+ GPMethods
												.bytesToHexString(
														new byte[] { (byte) (icData
																.length()
																/ 2 / 256) })
												.toUpperCase(Locale.getDefault())
										+ GPMethods
												.bytesToHexString(
														new byte[] { (byte) (icData
																.length()
																/ 2 % 256) })
												.toUpperCase(Locale.getDefault())
										+ icData);
							}
						}
					} else if (trackData != null && trackData.length() != 0) {

						if (trackData.length() / 2 < 128) {
							emvData.append("DF78"
									+ GPMethods
											.bytesToHexString(
													new byte[] { (byte) (trackData
															.length() / 2) })
											.toUpperCase(Locale.getDefault())
									+ trackData);

						} else {
							if (trackData.length() / 2 >= 128
									&& trackData.length() / 2 < 256) {
								emvData.append("DF7881"
										+ GPMethods
												.bytesToHexString(
														new byte[] { (byte) (trackData
																.length() / 2) })
												.toUpperCase(Locale.getDefault())
										+ trackData);
							} else {
								emvData.append("DF7882"
										+ GPMethods
												.bytesToHexString(
														new byte[] { (byte) (trackData
																.length()
																/ 2 / 256) })
												.toUpperCase(Locale.getDefault())
										+ GPMethods
												.bytesToHexString(
														new byte[] { (byte) (trackData
																.length()
																/ 2 % 256) })
												.toUpperCase(Locale.getDefault())
										+ trackData);
							}
						}

					}
					// The KSN follows as DF79 with a one-byte length, then the offline PIN block
					// as DF36 when there is one.
					if (dukptKsn != null && dukptKsn.length() != 0) {
						emvData.append("DF79"
								+ GPMethods
										.bytesToHexString(
												new byte[] { (byte) (dukptKsn
														.length() / 2) })
										.toUpperCase(Locale.getDefault())
								+ dukptKsn.toUpperCase(Locale.getDefault()));
					}

					if (offlineState.length() == 16
							&& !offlineState.equals("FFFFFFFFFFFFFFFF")) {

						emvData.append("DF36"
								+ GPMethods.bytesToHexString(new byte[] { (byte) (offlineState
										.length() / 2) }) + offlineState);
					}
					Log.d(tag, "emvData length:" + emvData.length());
					data.put("emvData", emvData.toString());
					// In fallback mode the call stops after emvData is built: onReadCardData is
					// not sent and no PIN is requested.
					if (!isFallback) {
						if (delegate != null) {
							Log.d(tag, "onReadCardData");
							delegate.onReadCardData(data);
						}

						// The PIN block is requested without a card number, with mode 32 after
						// starting PIN entry or mode 0 directly, as in getEncPinblock. The code
						// mapping here has no case for 0020, so that code ends up as 0014.
						HashMap<String, String> pinData = null;
						if (showPinpadStatus) {
							boolean startResult = tyMposAPI.startEncPinblock();
							if (!startResult) {
								Log.d(tag, "startEncPinblock failed!");
								data.put("errorCode", "0013");
								if (delegate != null) {
									delegate.onGetPinBlock(data);
								}
								return data;
							}
							tyMposAPI.inputtingPinblock(delegate);
							pinData = tyMposAPI
									.getEncPinblock(null,
											(byte) 32);
						} else {
							pinData = tyMposAPI
									.getEncPinblock(null,
											(byte) 0);
						}
						if (pinData != null) {
							Log.d(tag, "pinErrorCode:"
									+ pinData.get("pinErrorCode"));
							if ("9000".equals(pinData.get("pinErrorCode"))) {
								String pinBlock = pinData.get("encPinblock");
								// The entered block is appended as DF36 after whatever emvData
								// already holds, which can include the offline DF36 added above.
								if (pinBlock.length() != 0) {
									emvData.append("DF36"
											+ GPMethods.bytesToHexString(new byte[] { (byte) (pinBlock
													.length() / 2) })
											+ pinBlock.toUpperCase(Locale
													.getDefault()));
									data.put("emvData", emvData.toString());
								}

								data.put("pin", pinBlock);

							} else if ("8005".equals(pinData
									.get("pinErrorCode"))) {
								data.put("errorCode", "0015");
							} else if ("0021".equals(pinData
									.get("pinErrorCode"))) {
								data.put("errorCode", "0016");
							} else {
								data.put("errorCode", "0014");
							}

						} else {
							Log.d(tag, "get pin failed!");
							data.put("errorCode", "0013");
						}

					}
				}
			}
		} else if ("1".equals(deviceData.get("isKeyboard"))) {
			// Same enrichment and PIN steps as the PN-based branch, taken when the device reports
			// a built-in keypad.
			if (data == null || !"9000".equals(data.get("errorCode"))) {
				Log.d(tag, "get card infomation failed!");
			} else {
				String offlineState = data.get("offlineState").toUpperCase(
						Locale.getDefault());

				if (offlineState.length() == 16
						&& !offlineState.equals("FFFFFFFFFFFFFFFF")) {
					data.put("pin", offlineState);
				}

				String icData = data.get("icData");
				String dukptKsn = data.get("dukptKsn");
				String trackData = data.get("encTrack1Ex")
						+ data.get("encTrack2Ex") + data.get("encTrack3Ex");
				StringBuffer emvData = new StringBuffer();
				if (icData != null && icData.length() != 0) {
					if (icData.length() / 2 < 128) {
						emvData.append("DF78"
								+ GPMethods
										.bytesToHexString(
												new byte[] { (byte) (icData
														.length() / 2) })
										.toUpperCase(Locale.getDefault())
								+ icData);

					} else {
						if (icData.length() / 2 >= 128
								&& icData.length() / 2 < 256) {
							emvData.append("DF7881"
									+ GPMethods
											.bytesToHexString(
													new byte[] { (byte) (icData
															.length() / 2) })
											.toUpperCase(Locale.getDefault())
									+ icData);
						} else {
							emvData.append("DF7882"
									+ GPMethods
											.bytesToHexString(
													new byte[] { (byte) (icData
															.length() / 2 / 256) })
											.toUpperCase(Locale.getDefault())
									+ GPMethods
											.bytesToHexString(
													new byte[] { (byte) (icData
															.length() / 2 % 256) })
											.toUpperCase(Locale.getDefault())
									+ icData);
						}
					}
				} else if (trackData != null && trackData.length() != 0) {

					if (trackData.length() / 2 < 128) {
						emvData.append("DF78"
								+ GPMethods
										.bytesToHexString(
												new byte[] { (byte) (trackData
														.length() / 2) })
										.toUpperCase(Locale.getDefault())
								+ trackData);

					} else {
						if (trackData.length() / 2 >= 128
								&& trackData.length() / 2 < 256) {
							emvData.append("DF7881"
									+ GPMethods
											.bytesToHexString(
													new byte[] { (byte) (trackData
															.length() / 2) })
											.toUpperCase(Locale.getDefault())
									+ trackData);
						} else {
							emvData.append("DF7882"
									+ GPMethods
											.bytesToHexString(
													new byte[] { (byte) (trackData
															.length() / 2 / 256) })
											.toUpperCase(Locale.getDefault())
									+ GPMethods
											.bytesToHexString(
													new byte[] { (byte) (trackData
															.length() / 2 % 256) })
											.toUpperCase(Locale.getDefault())
									+ trackData);
						}
					}

				}
				if (dukptKsn != null && dukptKsn.length() != 0) {
					emvData.append("DF79"
							+ GPMethods
									.bytesToHexString(
											new byte[] { (byte) (dukptKsn
													.length() / 2) })
									.toUpperCase(Locale.getDefault())
							+ dukptKsn.toUpperCase(Locale.getDefault()));
				}

				if (offlineState.length() == 16
						&& !offlineState.equals("FFFFFFFFFFFFFFFF")) {

					emvData.append("DF36"
							+ GPMethods.bytesToHexString(new byte[] { (byte) (offlineState
									.length() / 2) }) + offlineState);
				}
				Log.d(tag, "emvData length:" + emvData.length());
				data.put("emvData", emvData.toString());
				if (!isFallback) {
					if (delegate != null) {
						Log.d(tag, "onReadCardData");
						delegate.onReadCardData(data);
					}

					HashMap<String, String> pinData = null;
					if (showPinpadStatus) {
						boolean startResult = tyMposAPI.startEncPinblock();
						if (!startResult) {
							Log.d(tag, "startEncPinblock failed!");
							data.put("errorCode", "0013");
							if (delegate != null) {
								delegate.onGetPinBlock(data);
							}
							return data;
						}
						tyMposAPI.inputtingPinblock(delegate);
						pinData = tyMposAPI.getEncPinblock(null,
								(byte) 32);
					} else {
						pinData = tyMposAPI.getEncPinblock(null,
								(byte) 0);
					}
					if (pinData != null) {
						Log.d(tag, "pinErrorCode:"
								+ pinData.get("pinErrorCode"));
						if ("9000".equals(pinData.get("pinErrorCode"))) {
							String pinBlock = pinData.get("encPinblock");
							if (pinBlock.length() != 0) {
								emvData.append("DF36"
										+ GPMethods.bytesToHexString(new byte[] { (byte) (pinBlock
												.length() / 2) })
										+ pinBlock.toUpperCase(Locale
												.getDefault()));
								data.put("emvData", emvData.toString());
							}

							data.put("pin", pinBlock);

						} else if ("8005".equals(pinData.get("pinErrorCode"))) {
							data.put("errorCode", "0015");
						} else if ("0021".equals(pinData.get("pinErrorCode"))) {
							data.put("errorCode", "0016");
						} else {
							data.put("errorCode", "0014");
						}

					} else {
						Log.d(tag, "get pin failed!");
						data.put("errorCode", "0013");
					}
				}
			}
		}

		// On every path with data, four IC tags are copied out: 8E, DF28 and 9F21 as hex, and 5F20
		// decoded to text as "cardholder". The name is skipped when its hex holds nothing but "20"
		// pairs.
		if (data != null) {
			if (data.get("icData") != null && data.get("icData").length() != 0) {
				String icData = data.get("icData");
				List<TLV> TlvList = getTLVs(GPMethods.str2bytes(icData));
				for (TLV tlv : TlvList) {

					if ("8e".equals(tlv.getTag().toLowerCase())) {
						data.put("8E", GPMethods.bytesToHexString(tlv.getData()));
					}

					if ("df28".equals(tlv.getTag().toLowerCase())) {
						data.put("DF28",
								GPMethods.bytesToHexString(tlv.getData()));
					}

					if ("9f21".equals(tlv.getTag().toLowerCase())) {
						data.put("9F21",
								GPMethods.bytesToHexString(tlv.getData()));
					}
					if ("5f20".equals(tlv.getTag().toLowerCase())) {
						String data_5F20 = GPMethods.bytesToHexString(tlv
								.getData());
						if (data_5F20 != null && data_5F20.length() != 0
								&& data_5F20.replaceAll("20", "").length() != 0) {
							data.put("cardholder", GPMethods.hexStr2Str(data_5F20));
						}

					}
				}
			}
		}

		// The delegate gets the final map, which may be null, and the same value is returned.
		if (delegate != null) {
			delegate.onReadCard(data);
		}
		return data;
	}

	/**
	 * Any PN containing "MP45" is reported as exactly "MP45", and any other PN is returned as
	 * read.
	 */
	@Override
	public String getDevicePN() {
		String pnNo = getDevicePNNo();
		if (pnNo != null && pnNo.contains("MP45")) {
			pnNo = "MP45";
		}
		return pnNo;
	}

	@Override
	public String getHardwareVersion() {

		// The device returns hex text, which is decoded to plain text; a null version gives ""
		// instead of null.
		String hardwareVer = this.tyMposAPI.getHardwareVersion();
		if (hardwareVer != null) {
			return GPMethods.hexStr2Str(hardwareVer);
		}
		return "";
	}

	@Override
	public String getDeviceVersion() {

		String DeviceVer = this.tyMposAPI.getDeviceVersion();
		if (DeviceVer != null) {
			return GPMethods.hexStr2Str(DeviceVer);
		}
		return "";
	}

	/**
	 * 更新自定义主密钥
	 * 
	 * @param index
	 *            为0x00时P2为0x00，否则P2为0x01
	 */
	@Override
	public int updateCustomMainKey(byte index, byte[] key) {
		// The device must be connected and the key non-empty, or the result is 0. The command is
		// F0 5D 00, P2, a length byte, then the key, and the result is 1 only on 90 00.
		if (!this.isConnected()) {
			Log.d(tag, "device disconnected");
			return 0;
		}

		if (null == key || key.length == 0) {
			Log.d(tag, "keyArray is null");
			return 0;
		}

		try {
			byte[] cmd = new byte[5 + key.length];
			cmd[0] = (byte) 0xF0;
			cmd[1] = 0x5D;
			cmd[2] = 0x00;
			if (index == 0x00) {
				cmd[3] = (byte) 0x00;
			} else {
				cmd[3] = (byte) 0x01;
			}
			cmd[4] = (byte) key.length;
			System.arraycopy(key, 0, cmd, 5, key.length);
			byte[] response = new byte[300];
			int ret = tyMposAPI
					.transcommand(cmd, cmd.length, response, 3000);
			if (ret <= 0) {
				return 0;
			}
			byte[] res = new byte[ret];
			System.arraycopy(response, 0, res, 0, ret);
			if ((res[ret - 2] == (byte) 0x90)
					&& (res[ret - 1] == (byte) 0x00)) {
				return 1;
			}
			return 0;
		} catch (Exception e) {
			Log.d(tag, "updateCustomMainKey Exception");
			return 0;
		}	
	}

	/**
	 * 写入TR31格式密钥块
	 */
	@Override
	public boolean writeTr31Block(String data) {
		Log.d(tag, "----writeTr31Block----");

		if (!this.isConnected()) {
			Log.d(tag, "device disconnected");
			return false;
		}

		if (TextUtils.isEmpty(data)) {
			Log.d(tag, "writeTr31Block data is null");
			return false;
		}

		try {
			// The key block text is sent as its character bytes: it becomes hex text first and
			// then bytes, so "AB" goes as 41 42, after F0 76 00 00 and a length byte.
			data = GPMethods.str2HexStr(data);
			byte[] keyArray = GPMethods.str2bytes(data);
			byte[] cmd = new byte[5 + keyArray.length];
			cmd[0] = (byte) 0xF0;
			cmd[1] = 0x76;
			cmd[2] = 0x00;
			cmd[3] = 0x00;
			cmd[4] = (byte) keyArray.length;
			System.arraycopy(keyArray, 0, cmd, 5, keyArray.length);
			byte[] response = new byte[300];
			int ret = tyMposAPI
					.transcommand(cmd, cmd.length, response, 3000);
			if (ret <= 0) {
				return false;
			}
			byte[] res = new byte[ret];
			System.arraycopy(response, 0, res, 0, ret);
			if ((res[ret - 2] != (byte) 0x90)
					|| (res[ret - 1] != (byte) 0x00)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			Log.d(tag, "writeTr31Block Exception");
			return false;
		}
	}

	/**
	 * Reads certificates from the device in 256-byte packages and writes them, one after another, to
	 * certPath. If the device reports none, any existing file there is deleted and false is returned.
	 */
	@Override
	public boolean loadCert(int certIndex, String certPath) {
		Log.d(DeviceApi.tag, "----loadCert----");
		if (!this.isConnected()) {
			Log.d(DeviceApi.tag, "device disconnected");
			return false;
		}

		try {
			String[] cers = null;

			byte[] cmd = new byte[5];
			cmd[0] = (byte) 0xf0;
			cmd[1] = 0x68;
			cmd[2] = (byte) certIndex;
			cmd[3] = 0;
			cmd[4] = 0;

			// The first reply has, in hex digits: 4 header, 2 tag, 2 count, 4 total length, 2
			// first certificate tag, 4 first certificate length, then the data and the 9000
			// status.
			byte[] response = new byte[2048];
			int ret = this.tyMposAPI.transcommand(cmd, cmd.length, response, 3000);
			if(ret > 0) {
				byte[] res = new byte[ret];
				System.arraycopy(response, 0, res, 0, ret);

				String resStr = GPMethods.bytesToHexString(res);
				if (resStr.endsWith("9000")) {
					int index = 0;
					String tag = resStr.substring(index, index + 4);         //头部分
					index += 4;
					Log.d(DeviceApi.tag, "loadCert tag: " + tag);

					String certTag = resStr.substring(index, index + 2);         // Tag
					index += 2;
					Log.d(DeviceApi.tag, "loadCert certTag: " + certTag);

					String certNumStr = resStr.substring(index, index + 2);
					index += 2;
					Log.d(DeviceApi.tag, "loadCert certNumStr: " + certNumStr);

					// The count is parsed only as a decimal check: a hex letter in it throws,
					// which ends in false.
					Integer.parseInt(certNumStr);
					String allLenStr = resStr.substring(index, index + 4);
					index += 4;
					int allLen = Integer.parseInt(allLenStr, 16);
					Log.d(DeviceApi.tag, "loadCert allLenStr: " + allLenStr + ", allLen: " + allLen);
					// The number of further 256-byte packages comes from the total length plus 4,
					// minus the first 256. A total of 0x0300 (768) gives 516, which is two full
					// packages plus 4 bytes, so three more requests.
					allLen = allLen + 4;

					String firstCertTag = resStr.substring(index, index + 2);    //第一张证书的标志
					index += 2;
					Log.d(DeviceApi.tag, "loadCert firstCertTag: " + firstCertTag);

					String firstCertLenStr = resStr.substring(index, index + 4);       //第一张证书的长度
					index += 4;
					int firstCertLen = Integer.parseInt(firstCertLenStr, 16);
					Log.d(DeviceApi.tag, "loadCert firstCertLenStr: " + firstCertLenStr + ", firstCertLen: " + firstCertLen);

					allLen = allLen - 256;

					// 计算剩余包数量
					int packageNum;
					if (allLen % 256 == 0) {
						packageNum = allLen / 256;
					} else {
						packageNum = allLen / 256 + 1;
					}
					Log.d(DeviceApi.tag, "loadCert packageNum: " + packageNum);

					StringBuilder sb = new StringBuilder();
					String firstCerData = resStr.substring(index);
					// The status is dropped from each package. Package n is requested with P2 set
					// to n, and a package whose reply is zero bytes or less adds nothing.
					sb.append(firstCerData.substring(0, firstCerData.length() - 4));

					for (int i = 1; i <= packageNum; i++) {
						byte[] cmd1 = new byte[5];
						cmd1[0] = (byte) 0xf0;
						cmd1[1] = 0x68;
						cmd1[2] = (byte) certIndex;
						cmd1[3] = (byte) i;
						cmd1[4] = 0;

						byte[] response1 = new byte[2048];
						int ret1 = this.tyMposAPI.transcommand(cmd1, cmd1.length, response1, 3000);
						if(ret1 > 0) {
							byte[] res1 = new byte[ret1];
							System.arraycopy(response1, 0, res1, 0, ret1);

							String resStr1 = GPMethods.bytesToHexString(res1);
							sb.append(resStr1.substring(0, resStr1.length() - 4));
						}
					}

					String data = sb.toString();

					index = 0;
					// The joined data starts with the first certificate's bytes. Any further
					// certificate is preceded by a 2-digit tag and a 4-digit length, up to three
					// in all, and any length that does not fit the data throws.
					int firstCerEndIndex = firstCertLen * 2;
					Log.d(DeviceApi.tag, "loadCert firstCerEndIndex: " + firstCerEndIndex);
					Log.d(DeviceApi.tag, "loadCert data len: " + data.length());
					if (data.length() < firstCerEndIndex) {
						Log.d(DeviceApi.tag, "loadCert first cert len error!");
						throw new RuntimeException("loadCert first Cert Len error!");
					}

					if (data.length() == firstCerEndIndex) {
						String firstCert = data;
						Log.d(DeviceApi.tag, "loadCert firstCert: " + firstCert);

						cers = new String[]{firstCert};
					} else {
						String firstCert = data.substring(0, firstCerEndIndex);
						Log.d(DeviceApi.tag, "loadCert firstCert: " + firstCert);

						index += firstCerEndIndex;
						String secondCerTag = data.substring(index, index + 2);
						Log.d(DeviceApi.tag, "loadCert secondCerTag: " + secondCerTag);

						index += 2;
						String secondCerLenStr = data.substring(index, index + 4);
						Log.d(DeviceApi.tag, "loadCert secondCerLenStr: " + secondCerLenStr);

						index += 4;
						int secondCerLen = Integer.parseInt(secondCerLenStr, 16);
						Log.d(DeviceApi.tag, "loadCert secondCerLen: " + secondCerLen);

						// The second certificate's end index counts its 6 digits of tag and length
						// as well as its data.
						int secondCerEndIndex = firstCerEndIndex + 6 + secondCerLen*2;
						Log.d(DeviceApi.tag, "loadCert secondCerEndIndex: " + secondCerEndIndex);

						Log.d(DeviceApi.tag, "loadCert data len: " + data.length());
						if(data.length() < secondCerEndIndex) {
							Log.d(DeviceApi.tag, "loadCert second cert len error!");
							throw new RuntimeException("loadCert second Cert Len error!");

						} else if(data.length() == secondCerEndIndex) {
							String secondCert = data.substring(index);
							Log.d(DeviceApi.tag, "loadCert secondCert: " + secondCert);

							cers = new String[]{firstCert, secondCert};

						} else if(data.length() > secondCerEndIndex) {
							String secondCert = data.substring(index, index + secondCerLen*2);
							index += secondCerLen*2;
							String thirdCerTag = data.substring(index, index + 2);    //第三张证书
							Log.d(DeviceApi.tag, "loadCert thirdCerTag: " + thirdCerTag);

							index += 2;
							String thirdCerLenStr = data.substring(index, index + 4);    //第三张证书
							Log.d(DeviceApi.tag, "loadCert thirdCerLenStr: " + thirdCerLenStr);

							index += 4;
							int thirdCerLen = Integer.parseInt(thirdCerLenStr, 16);    //第三张证书
							Log.d(DeviceApi.tag, "loadCert thirdCerLen: " + thirdCerLen);

							int thirdCerEndIndex = secondCerEndIndex + 6 + thirdCerLen * 2;
							Log.d(DeviceApi.tag, "loadCert thirdCerEndIndex: " + thirdCerEndIndex);

							Log.d(DeviceApi.tag, "loadCert data len: " + data.length());
							if(data.length() != thirdCerEndIndex) {
								Log.d(DeviceApi.tag, "loadCert third cert len error!");
								throw new RuntimeException("loadCert third Cert Len error!");
							}

							String thirdCert = data.substring(index);
							Log.d(DeviceApi.tag, "loadCert thirdCert: " + thirdCert);

							cers = new String[]{firstCert, secondCert, thirdCert};
						}
					}
				}
			}
			Log.d(DeviceApi.tag, "----loadCert cers: " + Arrays.toString(cers));

			// With no certificate parsed, any existing file at the path is deleted, so a stale
			// certificate is not left behind.
			if(cers == null) {
				File file = new File(certPath);
				if(file.exists()) {
					file.delete();
					Log.d(DeviceApi.tag, "----loadCert device has no cert, der file exist and delete---");
				}

				return false;
			}

			// The first certificate replaces the file, and later ones are appended because the
			// stream opens in append mode when i is above 0. setReadable(true, false) makes the
			// file readable by everyone. The file ends up holding the certificates' bytes back to
			// back, without their tags or lengths.
			for (int i = 0; i < cers.length; i++) {
				String der = cers[i];
				File file = new File(certPath);
				if (i == 0 && file.exists()) {
					boolean result = file.delete();
					result = file.createNewFile();
					result = file.setReadable(true, false);
				} else {
					boolean result = file.createNewFile();
					result = file.setReadable(true, false);
				}
				FileOutputStream out = new FileOutputStream(file, i > 0);
				out.write(GPMethods.str2bytes(der));
				out.flush();
				out.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(DeviceApi.tag, "----loadCert Exception: " + e.getMessage());
			return false;
		}
	}

	@Override
	public boolean updateKbpk(String data) {
		Log.d(tag, "----writeTr31Block----");

		if (!this.isConnected()) {
			Log.d(tag, "device disconnected");
			return false;
		}

		if (TextUtils.isEmpty(data)) {
			Log.d(tag, "writeTr31Block data is null");
			return false;
		}

		try {
			// Unlike writeTr31Block, the input is taken as hex and sent as those bytes, after F0
			// 75 01 00 and a length byte.
			byte[] keyArray = GPMethods.str2bytes(data);
			byte[] cmd = new byte[5 + keyArray.length];
			cmd[0] = (byte) 0xF0;
			cmd[1] = 0x75;
			cmd[2] = 0x01;
			cmd[3] = 0x00;
			cmd[4] = (byte) keyArray.length;
			System.arraycopy(keyArray, 0, cmd, 5, keyArray.length);
			byte[] response = new byte[300];
			int ret = tyMposAPI
					.transcommand(cmd, cmd.length, response, 3000);
			if (ret <= 0) {
				return false;
			}
			byte[] res = new byte[ret];
			System.arraycopy(response, 0, res, 0, ret);
			if ((res[ret - 2] != (byte) 0x90)
					|| (res[ret - 1] != (byte) 0x00)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			Log.d(tag, "writeTr31Block Exception");
			return false;
		}
	}

	/**
	 * 读取设备PKI中index位置存储的私钥数据
	 * @param index  私钥位置
	 * @return 私钥数据，失败时为null
	 */
	@Override
	public String loadPrivateKey(int index) {
		Log.d(tag, "----loadPrivateKey----");

		if (!this.isConnected()) {
			Log.d(tag, "device disconnected");
			return null;
		}

		try {
			byte[] cmd = new byte[5];
			cmd[0] = (byte) 0xf0;
			cmd[1] = 0x6a;
			cmd[2] = 0;
			cmd[3] = (byte) index;
			cmd[4] = 0;

			byte[] response = new byte[2048];
			int ret = this.tyMposAPI.transcommand(cmd, cmd.length, response, 3000);
			// Unlike most commands here, the status bytes are not checked. Any reply longer than
			// two bytes loses its last two, and the rest is decoded to text.
			if(ret <= 0) {
				return null;
			}

			byte[] res = new byte[ret];
			System.arraycopy(response, 0, res, 0, ret);
			if(res.length <= 2) {
				return null;
			}

			byte[] data = new byte[res.length - 2];
			System.arraycopy(res, 0, data, 0, data.length);

			return GPMethods.hexStr2Str(GPMethods.bytesToHexString(data));
		} catch(Exception e) {
			Log.d(tag, "loadPrivateKey Exception");
			return null;
		}
	}

	/**
	 * 使用设备keyIndex位置存储的密钥对data分组加密，每组最多240字节
	 *
	 * @param keyIndex
	 *            密钥位置
	 * @param calMode
	 *            计算模式
	 * @param data
	 *            待加密数据
	 * @return 成功时errorCode为9000，data为各组密文拼接结果
	 */
	@Override
	public HashMap<String, String> encryptData(int keyIndex, int calMode, byte[] data) {
		HashMap<String, String> map = new HashMap<String, String>();

		StringBuilder stringBuilder = new StringBuilder();
		// Null or empty input returns an empty map, with no errorCode key at all.
		if(data == null || data.length == 0) {
			Log.d(tag, "encryptData params error!");
			return map;
		}

		float groupLength = 240.0f;

		// Data is cut into groups of 240 bytes, rounding up: 500 bytes gives three groups of 240,
		// 240 and 20. The first group that fails returns its own map, and the ciphertext of
		// earlier groups is dropped.
		int group = (int)Math.ceil(data.length/groupLength);
		Log.d(tag, "encryptData group : " + group);

		for(int i = 0;i < group;i++) {
			byte[] origin;
			if(i == group - 1){
				origin = new byte[data.length - (int)groupLength * i];
				System.arraycopy(data, (int)groupLength * i, origin, 0, data.length - (int)groupLength * i);
			}else{
				origin = new byte[(int)groupLength];
				System.arraycopy(data, (int)groupLength * i, origin, 0, (int)groupLength);
			}

			HashMap<String, String> single = encrypt(keyIndex, calMode, origin);
			String errorCode = single.get("errorCode");
			if("9000".equals(errorCode)){
				stringBuilder.append(single.get("data"));
				Log.d(tag, "groupIndex : " + i);
				Log.d(tag, "groupResult : " + single.get("data"));
			}else{
				return single;
			}
		}

		map.put("errorCode", "9000");
		map.put("data", stringBuilder.toString());
		return map;
	}

	/**
	 * 将数据补齐为8字节的整数倍（先补0x80，再补0x00）后加密
	 */
	private HashMap<String, String> encrypt(int keyIndex, int calMode, byte[] data) {

		// 20 bytes are padded to 24: byte 20 becomes 0x80 and bytes 21 to 23 become 0x00. A length
		// that is already a multiple of 8 gets no padding block.
		int oldLen = data.length;
		if(data.length % 8 != 0) {
			int newLen = oldLen + (8 - oldLen % 8);
			data = Arrays.copyOf(data, newLen);

			Arrays.fill(data, oldLen, oldLen + 1, (byte)0x80);
			if(newLen > oldLen + 1)
				Arrays.fill(data, oldLen + 1, newLen, (byte)0x00);
		}

		return tyMposAPI.encryptData(keyIndex, calMode, data);
	}

	/**
	 * getMacWithMKIndex with the UNION algorithm.
	 */
	@Override
	public HashMap<String, String> getMacWithMKIndex(int mkIndex, byte[] macData) {
		return getMacWithMKIndex(mkIndex, macData, Constant.MacAlgorithm.UNION);
	}

	/**
	 * readCardWithTradeData without the PIN pad status; cardVerify false skips the PIN step.
	 */
	@Override
	public HashMap<String, String> readCardWithTradeData(String amount, String tradeTime,
			byte tradeType, byte outTime, boolean cardVerify, String tradeData, Object... otherParams) {
		return readCardWithTradeData(amount, tradeTime, tradeType, outTime, !cardVerify, false,
				tradeData, otherParams);
	}

	/**
	 * The card number as a PIN field (see pinField); the timeout goes first among the extra
	 * arguments when the command format has a PIN timeout.
	 */
	@Override
	public HashMap<String, String> getEncPinblock(String cardNum, byte timeout, Object... obj) {
		// An empty or null card number returns null without calling the device; otherwise the PIN
		// mode byte sent is always 0.
		String field = pinField(cardNum);
		if (field == null) {
			return null;
		}
		if (TYDeviceParams.getInputPinTimeoutLen() > 0) {
			Object[] params = new Object[obj.length + 1];
			params[0] = timeout;
			System.arraycopy(obj, 0, params, 1, obj.length);
			obj = params;
		}
		return tyMposAPI.getEncPinblock(field, (byte) 0, obj);
	}

	@Override
	public String getEncPinblock(String pin, Object... args) {
		String field = pinField(pin);
		if (field == null) {
			return null;
		}
		// Only the "encPinblock" value is returned, so the status code is lost and a null means
		// either no reply or no block.
		HashMap<String, String> res = tyMposAPI.getEncPinblock(field, (byte) 0, args);
		return res == null ? null : res.get("encPinblock");
	}

	/**
	 * Length as two hex digits, the digits, then F up to 16 characters: "1234" gives
	 * "041234FFFFFFFFFF". Null or empty gives null.
	 */
	private String pinField(String pin) {
		if (pin == null || pin.length() == 0) {
			return null;
		}
		// The length is written in hex, so 12 digits give "0c". Values of 14 or more characters
		// reach 16 characters without padding and get no F.
		String pinLen = Integer.toHexString(pin.length());
		String field = (pinLen.length() < 2 ? "0" + pinLen : pinLen) + pin;
		for (int i = field.length(); i < 16; i++) {
			field = field + "F";
		}
		return field;
	}

	/**
	 * The data ends with its 8-byte MAC; true when the MAC computed over the rest (master key 4,
	 * UNION) is the same.
	 */
	@Override
	public boolean verifyData(byte[] vData) {
		if (vData == null || vData.length <= 8) {
			return false;
		}
		HashMap<String, String> mac = tyMposAPI.calculateMac(4,
				Arrays.copyOfRange(vData, 0, vData.length - 8), Constant.MacAlgorithm.UNION);
		// The comparison ignores case, so a lowercase or uppercase "resultMac" both match the hex
		// of the trailing eight bytes.
		return mac != null && GPMethods.bytesToHexString(Arrays.copyOfRange(vData,
				vData.length - 8, vData.length)).equalsIgnoreCase(mac.get("resultMac"));
	}

	/**
	 * IC data of the finished transaction: its cryptogram (9F26) and cryptogram information
	 * (9F27). cashbackAmount is not sent.
	 */
	@Override
	public HashMap queryTransactionResult(String cashbackAmount) {
		HashMap<String, String> result = new HashMap<String, String>();
		String icData = getICData("9F269F27");
		result.put("errorCode", icData == null ? "0010" : "9000");
		if (icData != null) {
			result.put("icData", icData);
		}
		return result;
	}

	@Override
	public String getKernelVersion() {
		return getDeviceVersion();
	}

	/**
	 * Writes the merchant number in front of the terminal number the terminal holds.
	 */
	@Override
	public boolean setMerchantId(String mechantId) {
		HashMap<String, String> merTer = tyMposAPI.getMerTerNum();
		// The merchant number must be exactly 15 characters. The terminal number is read back
		// first and appended, so a failed read leaves the device unchanged.
		if (merTer == null || mechantId == null || mechantId.length() != 15) {
			return false;
		}
		return tyMposAPI.updateMerTerNum(mechantId + merTer.get("terminalNum"));
	}

	/**
	 * The item is stored as the terminal's user-defined information under the flag property.
	 */
	@Override
	public boolean setConfigItem(byte property, Object value) {
		return tyMposAPI.updateUserDefinedInfo(value, property);
	}

	@Override
	public boolean updateFirmware(byte[] bData, UpgradeListener listener) {
		return upgrade(bData, listener);
	}

	@Override
	public HashMap getTerminalStatus() {
		// Each entry sends its own device commands, and the key count alone runs the main key and
		// working key queries.
		HashMap<String, String> status = new HashMap<String, String>();
		status.put("isConnected", String.valueOf(isConnected()));
		status.put("power", String.valueOf(queryPower()));
		status.put("keyCount", String.valueOf(getKeyCount()));
		return status;
	}

	/**
	 * F0A70000 + length + the password's ASCII bytes; 9000 when the terminal's password matches.
	 */
	@Override
	public boolean verifyPassword(String password) {
		if (password == null || password.length() == 0) {
			return false;
		}
		// "1234" is sent as F0 A7 00 00 04 31 32 33 34.
		byte[] cmd = GPMethods.str2bytes("F0A70000"
				+ GPMethods.bytesToHexString(new byte[] { (byte) password.length() })
				+ GPMethods.str2HexStr(password));
		return isSuccess(cmd);
	}

	/**
	 * range: the key slots to delete as hex, one byte each in KeyType codes (01 TMK, 02 TDK,
	 * 03 PIK, 04 MAK), e.g. "0203". Sent as F0FF0200 + length + slots, beside the key status
	 * queries F0FF000000 / F0FF000100.
	 */
	@Override
	public boolean deleteKey(String range) {
		if (range == null || range.length() == 0 || range.length() % 2 != 0) {
			return false;
		}
		// "0203" is sent as F0 FF 02 00 02 02 03.
		byte[] cmd = GPMethods.str2bytes("F0FF0200"
				+ GPMethods.bytesToHexString(new byte[] { (byte) (range.length() / 2) }) + range);
		return isSuccess(cmd);
	}

	private boolean isSuccess(byte[] cmd) {
		byte[] response = new byte[300];
		int ret = tyMposAPI.transcommand(cmd, cmd.length, response, 3000);
		// The reply must have at least two bytes before the status is read, so a short reply gives
		// false instead of an index error.
		return ret >= 2 && response[ret - 2] == (byte) 0x90 && response[ret - 1] == 0x00;
	}

	/**
	 * How many of the main key and the three working keys are loaded.
	 */
	@Override
	public int getKeyCount() {
		int count = 0;
		for (boolean loaded : isKeyUpdate()) {
			if (loaded) {
				count++;
			}
		}
		return count;
	}

	@Override
	public String getDeviceModel() {
		return getDevicePN();
	}

	@Override
	public void setDebugMode(boolean isProDebugMode) {
		// One flag sets all three debug levels and LogManager output together. The constructor
		// instead keeps LogManager on while turning all three levels off.
		tyMposAPI.setDebugLevel(isProDebugMode, isProDebugMode, isProDebugMode);
		LogManager.setAllowLogPrint(isProDebugMode);
	}

	@Override
	public boolean[] getKeyStatus() {
		return isKeyUpdate();
	}

	/**
	 * Ready when the terminal opens its IC channel.
	 */
	@Override
	public boolean isIcReady() {
		// Each call sends the open command, so on success the IC channel is left open.
		return openICChannel();
	}

	/**
	 * The swiper is part of the terminal: ready while the terminal is connected.
	 */
	@Override
	public boolean isSwiperReady() {
		return isConnected();
	}
}
