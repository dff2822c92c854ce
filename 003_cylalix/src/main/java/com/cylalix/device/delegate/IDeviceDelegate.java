/*
 * Callbacks through which device results reach the app: connection and disconnection, working-key
 * updates, MAC results, card reads and waiting, PIN entry, downgrade transactions and IC
 * application selection. Results arrive as string maps, a boolean array or a TLV list.
 */
package com.cylalix.device.delegate;

import com.cylalix.device.utils.TLV;

import java.util.HashMap;
import java.util.List;

public interface IDeviceDelegate {
	void onConnectedDevice(boolean isConnected);
	
	void onDisconnectedDevice(boolean state);
    void onUpdateWorkingKey(boolean[] state);
	void onGetMacWithMKIndex(HashMap<String, String> macResult);
	void onReadCard(HashMap<String,String> cardinfo);
	void onWaitingcard();
	
	public void onReadCardData(HashMap<String,String> cardinfo);
	
	
	public void onPinBlockEntered(HashMap<String, String> pin_data);
	
	public void onGetPinBlock(HashMap<String,String> pindata);
	public void onDownGradeTransaction(HashMap<String,String> downGradeInfo);
	
	public void onSelectICApplication(List<TLV> applicationLists);
}
