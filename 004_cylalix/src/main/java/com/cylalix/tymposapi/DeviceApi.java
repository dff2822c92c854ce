/*
 * Implements IDeviceApi as a thin layer over the shared DeviceManager instance, forwarding most
 * calls directly. Connect, disconnect, working-key updates, MAC calculation and card reads also
 * pass their result to an optional delegate, synchronously, before returning it. A successful
 * connect pushes a sub-application info string built from fixed-offset fields of the device's
 * parameter reply. Card reads check the amount and the device PN, swipe, and for most PNs fetch an
 * encrypted PIN block into the same result map. Hex strings from the device are turned into text
 * through str2bytes and byteToStr.
 */
package com.cylalix.tymposapi;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cylalix.device.facade.TYDeviceType;
import com.cylalix.device.utils.GPMethods;

import java.util.HashMap;

public class DeviceApi implements IDeviceApi {

    private DeviceManager deviceManager;
    private String tag = DeviceApi.class.getSimpleName();
    private Context context;
    private IDeviceDelegate delegate;

    public DeviceApi(Context context) {
        this.context = context;
        // Every DeviceApi obtains the manager through getInstance, so they share its connection
        // state.
        deviceManager = DeviceManager.getInstance(this.context);
    }

    @Override
    public void setDelegate(IDeviceDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean initDevice(String type) {
        // Null or empty input fails at once; names match exactly and case-sensitively, and any
        // other name passes a null deviceType on to the manager.
        if (TextUtils.isEmpty(type)) {
            return false;
        }
        TYDeviceType deviceType = null;
        if ("AudioDevice".equals(type)) {
            deviceType = TYDeviceType.AUDIO_DEVICE;
        } else if ("BlueToothDevice".equals(type)) {
            deviceType = TYDeviceType.BT_DEVICE;
        } else if ("USBDevice".equals(type)) {
            deviceType = TYDeviceType.USB_DEVICE;
        }
        return deviceManager.initDevice(deviceType);
    }

    @Override
    public boolean connectDevice(String macOrPort) {
        boolean isConnect = deviceManager.connectDevice(macOrPort, true);
        if(isConnect){
            // Runs only after a successful connect, with flag 0, so the default maxCvmCnt is used.
            deviceManager.setSubApplicationInfo(getSubApplicationInfo(0));
        }
        if (delegate != null) {
            // The delegate hears about failed connects too, with false.
            delegate.onConnectedDevice(isConnect);
        }
        return isConnect;
    }

    @Override
    public boolean disconnectDevice() {
        boolean stat = deviceManager.disconnectDevice();
        if (delegate != null) {
            delegate.onDisconnectedDevice(stat);
        }
        return stat;
    }

    @Override
    public boolean isConnected() {
        return deviceManager.isDeviceConnected();
    }

    @Override
    public String getVersion() {
        // A constant of this SDK, not read from the device.
        return ToolVersion.TOOL_VERSION;
    }

    @Override
    public void cancel() {
        deviceManager.cancel();
    }

    @Override
    public boolean[] updateWorkingKey(String tdk, String pik, String mak) {
        boolean res[] = deviceManager.updateWorkKeys(tdk, pik, mak);
        if (delegate != null) {
            delegate.onUpdateWorkingKey(res);
        }
        return res;
    }

    @Override
    public String getDeviceSN() {
        return deviceManager.getDeviceSN();
    }

    @Override
    public String getDeviceCSN() {
        return deviceManager.getDeviceCSN();
    }

    @Override
    public String getMacWithMKIndex(int index, byte[] data) {
        byte type = (byte) 0x00;
        // Data of 256 bytes or more selects type 0x80: 255 bytes gives 0x00, 256 gives 0x80.
        if (data.length >= 256) {
            type = (byte) 0x80;
        }
        HashMap<String, String> res = deviceManager.calculateMac(data, type);
        if (res != null) {
            String resultMac = res.get("resultMac");
            if (delegate != null) {
                // The hex MAC string is converted to bytes for the delegate; a failed calculation
                // reports null.
                delegate.onGetMacWithMKIndex(GPMethods.str2bytes(resultMac));
            }
            return resultMac;
        } else {
            if (delegate != null) {
                delegate.onGetMacWithMKIndex(null);
            }
            return null;
        }
    }

    @Override
    public HashMap readCard(String amount, String tradeTime, byte tradeType, byte swipeTimeout, Object... obj) {
        // Only presence and a length of at most 12 characters are checked, not the content.
        if (amount == null || amount.length() > 12) {
            Log.d(tag, "amount is not consistent with format");
            return null;
        }
        String pnStr = getDevicePNNo();
        Log.d(tag, "pnNum:" + pnStr);
        // A missing PN ends the read before any swipe, and the delegate is not called.
        if (pnStr == null) {
            return null;
        }

        HashMap<String, String> cardInfo = deviceManager.swipeCard(amount, tradeTime, tradeType, swipeTimeout,obj);
        // For PNs ending in "63250" the swipe result is returned without the PIN step.
        if (!pnStr.endsWith("63250")) {
            // The PIN is requested only when the swipe reported errorCode "9000".
            if (cardInfo != null && "9000".equals(cardInfo.get("errorCode"))) {
                HashMap<String, String> pinResp = deviceManager.getEncPinblock(null, (byte) 0);
                if (pinResp != null) {
                    cardInfo.put("pin", pinResp.get("encPinblock"));
                } else {
                    Log.d(tag, "get pin failed!");
                    // The card fields stay in the map, but errorCode is overwritten to mark the
                    // PIN failure.
                    cardInfo.put("errorCode", "0013");
                }
            } else {
                Log.d(tag, "get card infomation failed!");
            }
        }

        if (delegate != null) {
            // The delegate receives the map even when it is null.
            delegate.onReadCard(cardInfo);
        }

        return cardInfo;
    }

    @Override
    public String getEncPinblock(String cardNo, Object... obj) {
        if (cardNo == null || cardNo.length() == 0) {
            return null;
        }
        // Builds a 16-character field: two hex digits of length, the number, then F padding;
        // "1234567890123" (13 digits) becomes "0d1234567890123F". Numbers of 14 digits or more are
        // not padded or cut.
        String len = Integer.toHexString(cardNo.length());
        String pan = null;
        if (len.length() < 2)
            pan = "0" + len + cardNo;
        else
            pan = len + cardNo;

        for (int i = pan.length(); i < 16; i++)
            pan = pan + "F";

        HashMap<String, String> res = deviceManager.getEncPinblock(pan, (byte) 0, obj);
        String pin = null;
        if (res != null)
            pin = res.get("encPinblock");

        return pin;
    }

    @Override
    public boolean confirmTransaction() {
        return deviceManager.confirmTransaction();
    }

    @Override
    public boolean confirmTransaction(String amount) {
        return deviceManager.confirmTransaction(amount);
    }

    @Override
    public boolean confirmTradeResponse(String response) {
        HashMap<String, String> res = deviceManager.tradeResponse(response);
        // True only for a non-null reply whose errorCode is "9000".
        return res != null && "9000".equals(res.get("errorCode"));
    }

    /**
     * Falls back to the defaults when the device returns nothing; otherwise it reads fixed
     * character offsets of the hex reply, which must be at least 64 characters long.
     */
    private String getSubApplicationInfo(int flag) {
        String appVersionNum = "E7E8A6EB";
        String maxCvmCnt = "00", aid1Version = "00", aid2Version = "00", appTypeNum = "00", aid6StateFlag = "07", aid6Version = "01";

        if (flag > 0) {
            maxCvmCnt = "87";
        }

        String subApplicationInfo = deviceManager.getDeviceSubApplicationParams();
        Log.d(tag, "subApplicationInfo:" + subApplicationInfo);

        if (subApplicationInfo != null && subApplicationInfo.length() > 0) {
            int libLen = subApplicationInfo.length() - 4;
            appVersionNum = subApplicationInfo.substring(8, 16);
            String aidType = subApplicationInfo.substring(18, 20);
            String aidListStr = subApplicationInfo.substring(22, 54);

            int count = 0;
            // Counts which of the 16 two-character entries equal aidType, formatted as two hex
            // digits: 3 gives "03", 16 gives "10".
            for (int i = 0; i < 16; i++) {
                if (aidType.equals(aidListStr.substring(i * 2, i * 2 + 2))) {
                    count++;
                }
            }
            //应用个数，当前设置为aid的个数；
            if (count < 16) {
                appTypeNum = "0" + Integer.toHexString(count);
            } else {
                appTypeNum = Integer.toHexString(count);
            }

            aid1Version = subApplicationInfo.substring(54, 56);
            aid2Version = subApplicationInfo.substring(58, 60);

            aid6Version = subApplicationInfo.substring(62, 64);
            // The state flag is read only when the reply has at least 226 characters.
            if (222 <= libLen) {
                aid6StateFlag = subApplicationInfo.substring(220, 222);
            }
        }

        // The field order is fixed, with appTypeNum placed three times.
        String deviceParams = appVersionNum + maxCvmCnt + appTypeNum + aid1Version + aid2Version +
                appTypeNum + appTypeNum + aid6StateFlag + aid6Version;

        Log.d(tag, "deviceParams:" + deviceParams);
        return deviceParams;
    }

    public String getDeviceSubApplicationParams() {

        String version = deviceManager.getDeviceVersion();
        Log.d(tag, "deviceVersion：" + version);

        String subAppParam = deviceManager.getDeviceSubApplicationParams();
        Log.d(tag, "subAppParam：" + subAppParam);

        // Null is returned only when both values are missing; otherwise the parameters and decoded
        // version are joined by a newline.
        if (subAppParam == null && version == null)
            return null;

        // A missing version is left empty.
        version = byteToStr(GPMethods.str2bytes(version == null ? "" : version));

        return subAppParam + "\n" + version;
    }

    private String getDevicePNNo() {
        String devicePN = deviceManager.getDevicePN();
        Log.e("devicePN：", String.valueOf(devicePN));

        if (devicePN != null)
            devicePN = byteToStr(GPMethods.str2bytes(devicePN));

        return devicePN;
    }

    /**
     * Turns each byte into one char by a plain cast, which suits ASCII text.
     */
    private String byteToStr(byte[] acsii) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < acsii.length; i++) {
            buffer.append((char) acsii[i]);
        }
        return buffer.toString();
    }

    @Override
    public boolean updateMainKey(byte[] key) {
        return deviceManager.updateMainKey(key);
    }

}
