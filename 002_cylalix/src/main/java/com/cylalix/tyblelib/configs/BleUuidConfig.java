/*
 * Holds the GATT UUIDs the BLE link uses: a primary and an alternate service, a read
 * characteristic, a write characteristic, and the notification descriptor. Each string is a 16-bit
 * short id placed in the Bluetooth base UUID.
 */
package com.cylalix.tyblelib.configs;

/**
 * UUIDs of the terminal's GATT service and characteristics, as lower-case strings (BleGattCallback
 * compares them ignoring case).
 */
public class BleUuidConfig {

    public static String serviceUuid() {
        return "0000fff0-0000-1000-8000-00805f9b34fb";
    }

    /**
     * Used when the device does not offer the fff0 service.
     */
    public static String alternateServiceUuid() {
        return "0000ffe0-0000-1000-8000-00805f9b34fb";
    }

    // notifications from the terminal arrive on this characteristic
    public static String readCharacteristicUuid() {
        return "0000fff1-0000-1000-8000-00805f9b34fb";
    }

    public static String writeCharacteristicUuid() {
        return "0000fff2-0000-1000-8000-00805f9b34fb";
    }

    // standard Client Characteristic Configuration descriptor
    public static String clientConfigDescriptorUuid() {
        return "00002902-0000-1000-8000-00805f9b34fb";
    }
}
