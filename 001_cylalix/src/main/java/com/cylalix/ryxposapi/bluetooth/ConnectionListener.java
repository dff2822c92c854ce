/*
 * Callbacks for connection, disconnection, typed errors with a message, received data and
 * timeouts.
 */
package com.cylalix.ryxposapi.bluetooth;

public interface ConnectionListener {
	public void onConnected();
	public void onDisconnected();
	public void onError(int type,String message);
	public void onDataReceived();
	public void onTimeout();
}
