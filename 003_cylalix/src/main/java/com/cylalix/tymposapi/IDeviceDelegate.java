package com.cylalix.tymposapi;

import com.cylalix.device.utils.TLV;

import java.util.HashMap;
import java.util.List;

/**
 * Callbacks registered through IDeviceApi.setDelegate.
 */
public interface IDeviceDelegate {
	void onConnectedDevice(boolean connectResult); //回调设备连接结果

	void onDisconnectedDevice(boolean disconnectResult);

	void onUpdateWorkingKey(boolean[] updateKeyResult); //回调工作密钥更新结果

	void onGetMacWithMKIndex(HashMap<String,String> macResult);

	/**
	 * This method will be called when a MAC has been computed.
	 *
	 * @param mac
	 */
	public void onGetMacWithMKIndex(byte[] mac);

	void onReadCard(HashMap<String, String> cardInfo); //回调读卡信息

	void onWaitingcard();

	void onReadCardData(HashMap<String,String> readcarddata);

	void onGetPinBlock(HashMap<String, String> pinResult); //PinBlock密文（若不输入密码,pinResult为空）

	void onDownGradeTransaction(HashMap<String, String> downGradeInfo);

	void onSelectICApplication(List<TLV> applications);
}
