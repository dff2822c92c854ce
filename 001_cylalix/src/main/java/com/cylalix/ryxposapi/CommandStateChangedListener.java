/*
 * Callbacks for card-terminal events: device presence and plugging, waiting for a card, PIN or
 * operator, printing, timeout, CRC, key, acknowledgement and connection errors, and read-card
 * results with KSN or card number.
 */
package com.cylalix.ryxposapi;

public interface CommandStateChangedListener {
	void OnDevicePresent();
	void onDeviceUnPresent();
	void OnDeviceUnPlug();
	void OnDevicePlug();
	void OnWaitingcard();
	void OnWaitingPIN();
	void OnWaitingOper();
	void OnPrinting();
	void OnTimeout();
	void OnCheckCRCErr();
	void OnKeyError();
	void OnNoAck();
	void OnConnectErr();
	void OnGetKsn(String ksn);
	void OnGetCardNo(String plainCardNo);
	void OnReadCard(CommandReturn cmdReturn);
	void OnReadCardErr(int ret);
	void OnReadCardSimpleMsg(CommandReturn result);
}
