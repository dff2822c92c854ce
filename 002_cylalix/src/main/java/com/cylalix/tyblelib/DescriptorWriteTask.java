/*
 * Runs on its own thread: marks a descriptor write in progress, starts it on the shared
 * BluetoothGatt, and polls every 10 ms for up to 5 s for descriptorWriting to clear. A write that
 * does not start resets the flag at once. A timeout only logs, leaving DeviceBLEApi.connect's own
 * wait to decide the outcome.
 */
package com.cylalix.tyblelib;

import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

/**
 * Writes the notification descriptor off the callback thread and waits for onDescriptorWrite,
 * which clears descriptorWriting and, on success, sets notificationEnabled.
 */
class DescriptorWriteTask extends Thread {

    private static final long TIMEOUT = 5000;

    private final BleGattCallback callback;
    private final BluetoothGattDescriptor descriptor;

    DescriptorWriteTask(BleGattCallback callback, BluetoothGattDescriptor descriptor) {
        this.callback = callback;
        this.descriptor = descriptor;
    }

    @Override
    public void run() {
        DeviceBLEApi api = callback.api;
        // The flag is set before the write starts, so a fast callback clearing it cannot be
        // overwritten and turned into a timeout.
        api.descriptorWriting = true;
        if (!api.bluetoothGatt.writeDescriptor(descriptor)) {
            Log.e(api.tag, "descriptor write not started");
            api.descriptorWriting = false;
            return;
        }
        if (!api.waitFor(() -> !api.descriptorWriting, TIMEOUT)) {
            Log.e(api.tag, "descriptor write timeout");
        }
    }
}
