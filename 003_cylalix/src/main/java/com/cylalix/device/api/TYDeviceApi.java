package com.cylalix.device.api;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.cylalix.device.command.AbilityCommandFactory;
import com.cylalix.device.command.DeviceType;
import com.cylalix.device.command.IAbilityCommand;
import com.cylalix.device.facade.DeviceTotalAbility;
import com.cylalix.device.facade.TYDeviceType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Application facade for the TY_71142 device. Every call forwards to one DeviceTotalAbility built
 * around a single command table.
 */
public class TYDeviceApi {
    private DeviceTotalAbility ida;
    private Context context;
    private IAbilityCommand cmdProvider;

    public TYDeviceApi(Context context) {
        this.context = context;
        cmdProvider = AbilityCommandFactory.getAbilityInstance(DeviceType.TY_71142);
        // Re-sets SWIPE_CARD to the same string the factory already gives TY_71142.
        cmdProvider.putCommand(IAbilityCommand.SWIPE_CARD,"F0F000000E");
        ida = new DeviceTotalAbility(cmdProvider, this.context);
    }

    /**
     * Changes the format of the command table that the ability object was built with.
     * Accepts a 24-character hex string or 12 bytes; anything else returns false (see
     * AbilityCommand).
     */
    public boolean setDeviceComParams(Object deviceCmdParams){
        return  cmdProvider.setCommandFormat(deviceCmdParams);
    }

    public String getAPIVersion() {
        return ida.getAPIVersion();
    }

    public boolean initDevice(TYDeviceType deviceType) {
        return ida.initDevice(deviceType);
    }

    /**
     * Only the first timeout argument is used. With none, 5000 is used. A null first element
     * throws when it is unboxed.
     * With no argument the scan runs 5000 ms.
     */
    public ArrayList<BluetoothDevice> scanDevice(final Integer... timeout) {
        int scanTimeout = 0;
        if(timeout.length>0){
            scanTimeout = timeout[0];
        }else{
            scanTimeout = 5000;
        }
        return ida.scanDevice(scanTimeout);
    }

    public boolean connectDevice(final String deviceAddr) {
        return ida.connectDevice(deviceAddr,true);
    }

    public boolean isDevicePresent() {
        return ida.isDeviceConnected();
    }

    public boolean[] getWorkKeyUpdatedStatus() {
        return ida.queryWorkKeysUpdated();
    }

    public boolean getMainKeyUpdatedStatus() {
        return ida.queryMainKeyUpdated();
    }

    public String getDeviceSN(){
        return ida.getDeviceSN();
    }

    public String getDeviceCSN(){
        return ida.getDeviceCSN();
    }

    public HashMap<String,String> getMerTerNum(){
        return ida.getMerTerNum();
    }

    public boolean disconnect() {
        return ida.disconnectDevice();
    }
    public boolean[] updateWorkKeys(final String tdkStr,
                           final String pikStr, final String makStr) {
        return ida.updateWorkKeys(tdkStr, pikStr, makStr);
    }

    /**
     * The byte mode is widened to int. Only the "resultMac" entry is returned, or null when the
     * map has no such key.
     */
    public String calculateMac(final int MKIndex, final Object macData,
                               final byte macModle, final int encFlag) {
        return ida.calculateMac(MKIndex, macData, macModle,encFlag).get("resultMac");
    }

    public String calculateMac(Object object, byte calMode) {
        // Only the resultMac entry is returned; the other map entries are dropped.
        return this.ida.calculateMac(object, calMode).get("resultMac");
    }

    /**
     * Only an "errorCode" of exactly "9000" counts as success. A map without that key throws
     * NullPointerException.
     */
    public boolean tradeResponse(final String data) {
        if(ida.tradeResponse(data).get("errorCode").equals("9000")){
            return true;
        }else{
            return false;
        }
    }

    /**
     * The swipe timeout is always 100.
     */
    public HashMap<String,String> swipeCard(final String amount,
                                            final String tradeTime, final byte tradeType) {
        return  ida.swipeCard(amount, tradeTime, tradeType, (byte) 100);
    }

    /**
     * Passes null and 0, and returns only the "encPinblock" entry.
     */
    public String requestPin(){
        return ida.getEncPinblock(null, (byte) 0).get("encPinblock");
    }

    /**
     * 确认交易
     */
    public Boolean confirmTransaction(){
        return ida.confirmTransaction();
    }

    /**
     * String.valueOf turns whatever the ability returns into text, so a null result would become
     * the text "null".
     * Returns the int as decimal text.
     */
    public String queryPower() {
        return String.valueOf(ida.queryPower());
    }
}
