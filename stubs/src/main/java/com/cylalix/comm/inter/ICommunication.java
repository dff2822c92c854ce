// Stand-in for the transport interface of the vendor's communication library (not shipped):
// every channel (Bluetooth classic, BLE, audio jack, USB) is driven through these calls.
package com.cylalix.comm.inter;

public interface ICommunication<T, V, D> {

	/** Prepares the channel; para[0] names it ("BlueToothDevice", "USBDevice", ...). */
	T init(V context, D... para);

	boolean connect(D para);

	boolean disConnect();

	/**
	 * Sends sendLen bytes of sendData and waits up to timeout ms for the reply, copied into
	 * recvData. Returns the reply length; 0 or below is an error, -3 a timeout.
	 */
	int transCommand(byte[] sendData, int sendDataLen, byte[] recvData, long timeout);

	/** Makes a transCommand that is waiting return at once with an error. */
	boolean cancel();

	Object callMethod(Object[] para);
}
