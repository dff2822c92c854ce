/*
 * Plain holder for one device command packet: raw header, MAC, data and key bytes plus a status
 * byte.
 */
package com.cylalix.ryxposapi;

public class CommandPacket {
	public byte[] header;
	public byte[] mac;
	public byte[] data;
	public byte[] key;
	public byte status;
}
