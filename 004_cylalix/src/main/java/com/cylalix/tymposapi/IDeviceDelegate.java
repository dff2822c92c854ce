/*
 * Callbacks that receive the results of the matching IDeviceApi calls.
 */
package com.cylalix.tymposapi;

import java.util.HashMap;

public interface IDeviceDelegate {

    public void onConnectedDevice(boolean stat);

    public void onDisconnectedDevice(boolean stat);

    public void onUpdateWorkingKey(boolean[] res);

    public void onGetMacWithMKIndex(byte[] mac);

    public void onReadCard(HashMap card);

}
