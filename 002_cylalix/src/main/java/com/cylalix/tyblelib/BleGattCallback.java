/*
 * Receives Android GATT callbacks for one DeviceBLEApi link and records every outcome in that
 * object's fields, which are the only state this class shares. Control runs in order: a successful
 * connect starts service discovery, discovery finds the read and write characteristics and starts
 * a descriptor write to enable notifications, and the descriptor callback sets
 * notificationEnabled. After that, each notification goes to receiveData, which strips wait
 * frames, sizes a buffer from the first header, and appends chunks until the declared length is
 * reached. Nothing here resets responseLength or receivedLength after a response completes, so a
 * new response is sized afresh only once they are back to 0.
 */
package com.cylalix.tyblelib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.tyblelib.configs.BleUuidConfig;
import com.cylalix.tyblelib.utils.HexBytesUtils;
import com.cylalix.tyblelib.utils.PacketUtils;

import java.util.List;
import java.util.UUID;

class BleGattCallback extends BluetoothGattCallback{

    /**
     * Shared state holder; every callback below reads or writes its fields rather than keeping
     * state of its own.
     */
    final DeviceBLEApi api;

    BleGattCallback(DeviceBLEApi api) {
        this.api = api;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.i(api.tag, "onConnectionStateChange : " + status + "  newState : " + newState);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(api.tag, "device connected.");
                // Discovery runs asynchronously and its result arrives in onServicesDiscovered;
                // connected is set right after the request is made, not after discovery.
                api.bluetoothGatt.discoverServices();
                api.connected = true;
            } else {
                // A connected state with a failing status only logs: no flag changes and no
                // discovery starts.
                Log.d(api.tag, "operation completed failed.");
                Log.d(api.tag, "status:" + status);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(api.tag, "device disconnected.");
            } else {
                Log.d(api.tag, "operation completed failed.");
            }
            // Any disconnect, clean or not (a link timeout out of range), closes the GATT and
            // clears the reference and the flags.
            api.deviceReady = false;
            api.connected = false;
            api.notificationEnabled = false;
            api.bluetoothGatt.close();
            api.bluetoothGatt = null;
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d(api.tag, "onServicesDiscovered method involked.");
        // Services are matched by case-insensitive string comparison against either configured
        // UUID, so characteristics from a later matching service overwrite those found earlier.
        List<BluetoothGattService> services = gatt.getServices();
        for (BluetoothGattService service : services) {
            if (service.getUuid().toString().equalsIgnoreCase(BleUuidConfig.serviceUuid()) || service.getUuid().toString().equalsIgnoreCase(BleUuidConfig.alternateServiceUuid())) {
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    // Because of the else-if, a characteristic matching the read UUID is never
                    // also taken as the write one.
                    if (characteristic.getUuid().toString().equalsIgnoreCase(BleUuidConfig.readCharacteristicUuid())) {
                        api.readCharacteristic = characteristic;
                    } else if (characteristic.getUuid().toString().equalsIgnoreCase(BleUuidConfig.writeCharacteristicUuid())) {
                        api.writeCharacteristic = characteristic;
                    }
                }
            }
        }
        // Either characteristic missing sets characteristicNotFound and skips notification setup
        // entirely.
        if (api.readCharacteristic == null || api.writeCharacteristic == null) {
            Log.e(api.tag, "未找到符合要求的读写特征");
            api.characteristicNotFound = true;
            return;
        }
        System.out.println("找到的readCharacteristic:" + api.readCharacteristic.getUuid().toString());
        System.out.println("找到的writeCharacteristic:" + api.writeCharacteristic.getUuid().toString());
        // This only routes notifications locally; the device starts sending them once the client
        // configuration descriptor is written below.
        api.bluetoothGatt.setCharacteristicNotification(api.readCharacteristic, true);
        try {
            // UUID.fromString throws IllegalArgumentException on a malformed UUID string; it is
            // caught below and only printed.
            BluetoothGattDescriptor descriptor = api.readCharacteristic.getDescriptor(UUID.fromString(BleUuidConfig.clientConfigDescriptorUuid()));
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // The write is handed to DescriptorWriteTask together with this callback; its
                // result comes back through onDescriptorWrite.
                new DescriptorWriteTask(this, descriptor).start();
            } else {
                Log.e(api.tag, "descriptor is null");
                // Without the descriptor, notifications are marked enabled directly, so the ready
                // state does not wait for a write that cannot happen.
                api.notificationEnabled = true;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override//返回数据
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        // receiveData compacts wait frames in place, so it modifies this value array itself.
        receiveData(data, data.length);
    }

    // 注册通知的通知特征写入操作返回后被调用
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                  int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.d(api.tag, "descriptor write failed.");
        } else {
            api.notificationEnabled = true;
            Log.i(api.tag, "DescriptorWrite successfully");
        }
        // Cleared on success and failure alike, so descriptorWriting only means a write is
        // pending; notificationEnabled tells whether it worked.
        api.descriptorWriting = false;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Only a successful write clears dataWriting; on failure the flag stays as it was.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.d(api.tag, "数据发送失败");
        } else {
            api.dataWriting = false;
            Log.d(api.tag, "成功发送数据段:" + HexBytesUtils.bytesToHexString(characteristic.getValue()));
        }
    }

    /**
     * Reassembles a response from one or more notifications: the first data chunk carries a header
     * with the payload length, and later chunks are appended until header plus payload are in
     * receiveBuffer.
     */
    private void receiveData(byte data[], int len) {
        Log.d(api.tag, "收到数据:" + HexBytesUtils.bytesToHexString(data));
        // 处理连续几个帧的情况,抽取真正的数据,等待帧去掉
        while (len > PacketUtils.HEADER_LENGTH && data[0] == (byte) 0x80
                && data[7] == (byte) 0x80) {
            Log.d(api.tag, "收到等待帧!");
            api.lastWaitFrameTime = SystemClock.elapsedRealtime();

            // Each pass drops one leading wait header by shifting the rest left; a notification of
            // two wait headers followed by data loses both and keeps the data at offset 0.
            len = len - PacketUtils.HEADER_LENGTH;
            System.arraycopy(data, PacketUtils.HEADER_LENGTH, data, 0, len);
        }
        // A lone wait frame only refreshes lastWaitFrameTime, which records the device's last sign
        // of activity.
        if (len == PacketUtils.HEADER_LENGTH && data[0] == (byte) 0x80
                && data[7] == (byte) 0x80) {
            Log.d(api.tag, "收到等待帧!");
            api.lastWaitFrameTime = SystemClock.elapsedRealtime();
            return;
        } else if (len == PacketUtils.HEADER_LENGTH && data[0] == (byte) 0x81) {
            Log.d(api.tag, "收到停止帧!");

        } else {
            // A responseLength of 0 means no response is in progress, so this chunk must begin
            // with the header that getDataLength reads.
            if (api.responseLength == 0) {
                api.responseLength = PacketUtils.getDataLength(data);
                // Rejects negative lengths and any length whose sum with the header would overflow
                // int; responseLength of Integer.MAX_VALUE minus HEADER_LENGTH still passes.
                if (api.responseLength < 0 || api.responseLength > Integer.MAX_VALUE - PacketUtils.HEADER_LENGTH) {
                    Log.e(api.tag, "回复数据长度无效:" + api.responseLength);
                    api.responseLength = 0;
                    return;
                }
                // The buffer holds the header too, so the payload starts at offset HEADER_LENGTH.
                api.receiveBuffer = new byte[api.responseLength + PacketUtils.HEADER_LENGTH];
                Log.d(api.tag, "收到的回复数据长度:" + (api.responseLength + PacketUtils.HEADER_LENGTH));
            }
            // A chunk that would overrun the buffer is dropped whole, and the bytes already
            // received are kept.
            if (api.receiveBuffer == null || api.receivedLength < 0
                    || len > api.receiveBuffer.length - api.receivedLength) {
                Log.e(api.tag, "收到的数据超出回复数据长度");
                return;
            }
            System.arraycopy(data, 0, api.receiveBuffer, api.receivedLength, len);
            api.receivedLength = api.receivedLength + len;
            // With responseLength 20, completion comes when receivedLength reaches HEADER_LENGTH +
            // 20, however the chunks are split.
            if ((api.receivedLength - PacketUtils.HEADER_LENGTH) == api.responseLength) {
                Log.d(api.tag, "recevData:" + HexBytesUtils.bytesToHexString(api.receiveBuffer));
                // A declared length of 0 completes on the header alone and leaves responseData
                // untouched.
                if (api.responseLength > 0) {
                    api.responseData = new byte[api.responseLength];
                    System.arraycopy(api.receiveBuffer, PacketUtils.HEADER_LENGTH, api.responseData, 0, api.responseLength);
                    Log.d(api.tag, "接收到设备返回:" + HexBytesUtils.bytesToHexString(api.responseData));
                }
                Log.d(api.tag, "数据接收完成");
                api.receiveComplete = true;
            }
        }
    }


}
