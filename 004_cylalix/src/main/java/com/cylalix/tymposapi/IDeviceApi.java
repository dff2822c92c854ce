/*
 * Declares the operations an application uses to drive the payment device: lifecycle, key updates,
 * identifiers, MAC, card reading, PIN and transaction confirmation.
 */
package com.cylalix.tymposapi;

import java.util.HashMap;

public interface IDeviceApi {

    public void setDelegate(IDeviceDelegate delegate);

    public boolean initDevice(String type);

    public boolean connectDevice(String macOrPort);

    public boolean disconnectDevice();

    public boolean isConnected();

    public String getVersion();

    public void cancel();

    public boolean[] updateWorkingKey(String tdk, String pik, String mak);

    public boolean updateMainKey(byte[] mainKeyForTransfer);

    public String getDeviceSN();

    public String getDeviceCSN();

    public String getMacWithMKIndex(int index, byte[] data);

    /**
     * Returns a raw map of string fields such as errorCode; DeviceApi can return null.
     */
    HashMap readCard(String amount, String tradeTime, byte tradeType, byte swipeTimeout, Object... obj);

    public String getEncPinblock(String accountNO, Object... obj);
    public boolean confirmTransaction();

    boolean confirmTransaction(String amount);

    public boolean confirmTradeResponse(String response);

}
