/*
 * connect opens a GATT link and blocks until BleGattCallback has enabled notifications or reported
 * missing characteristics; only then does deviceReady let transCommand run. transCommand resets
 * the receive state, frames the command and writes it in 20-byte chunks, each waiting for the
 * callback to clear dataWriting. It then polls until receiveComplete. The volatile fields are the
 * state shared with the callback thread; every wait polls at 10 ms, and an interrupt ends it as a
 * failure.
 */
package com.cylalix.tyblelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.comm.inter.ICommunication;
import com.cylalix.tyblelib.utils.PacketUtils;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Bluetooth LE transport: commands go out as frames (10-byte header, PacketUtils) written in
 * MTU-size chunks to the write characteristic; replies come back as notifications that
 * BleGattCallback reassembles into the fields below.
 */
public class DeviceBLEApi implements ICommunication<Boolean, Context, Object> {

    /**
     * A 45-byte frame goes out as writes of 20, 20 and 5 bytes.
     */
    private static final int MTU_SIZE = 20;
    private static final long CONNECT_TIMEOUT = 10000;
    private static final long WRITE_TIMEOUT = 3000;
    /**
     * -3 tells a receive timeout apart from the -1 of every other failure.
     */
    private static final int TIMEOUT_ERROR = -3;

    final String tag = DeviceBLEApi.class.getSimpleName();

    private Context context;

    /**
     * cancel() sets this from another thread, and each transCommand clears it at the start.
     */
    private volatile boolean cancelled;

    volatile BluetoothGatt bluetoothGatt;
    volatile boolean connected;
    volatile boolean deviceReady;
    volatile boolean notificationEnabled;
    volatile boolean characteristicNotFound;
    volatile boolean descriptorWriting;
    volatile boolean dataWriting;
    volatile boolean receiveComplete;
    volatile BluetoothGattCharacteristic readCharacteristic;
    volatile BluetoothGattCharacteristic writeCharacteristic;
    /**
     * This stays 0 until a wait frame is recorded, so Math.max in transCommand then uses the start
     * time instead.
     */
    volatile long lastWaitFrameTime;
    volatile int responseLength;
    volatile int receivedLength;
    volatile byte[] receiveBuffer;
    volatile byte[] responseData;

    @Override
    public Boolean init(Context context, Object... para) {
        this.context = context;
        return true;
    }

    // para: the terminal's MAC address, or its BluetoothDevice
    @Override
    public boolean connect(Object para) {
        // Any other para type fails the cast, and a malformed address string makes getRemoteDevice
        // throw.
        BluetoothDevice device = para instanceof BluetoothDevice ? (BluetoothDevice) para
                : BluetoothAdapter.getDefaultAdapter().getRemoteDevice((String) para);
        // These are cleared before connectGatt so that flags from an earlier link cannot end the
        // wait early.
        readCharacteristic = null;
        writeCharacteristic = null;
        characteristicNotFound = false;
        notificationEnabled = false;
        bluetoothGatt = device.connectGatt(context, false, new BleGattCallback(this));
        // The result of waitFor is not used; notificationEnabled alone decides, so a timeout and
        // characteristicNotFound both fail the connect.
        waitFor(() -> notificationEnabled || characteristicNotFound, CONNECT_TIMEOUT);
        if (!notificationEnabled) {
            Log.e(tag, "BLE connect failed");
            // The failure path closes the half-opened GATT before returning.
            disConnect();
            return false;
        }
        // This is set last, so transCommand refuses to run until notifications work.
        deviceReady = true;
        return true;
    }

    @Override
    public boolean disConnect() {
        // It is cleared first, so a transCommand starting now returns -1 at once.
        deviceReady = false;
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt == null) {
            return false;
        }
        // A clean disconnect also reaches BleGattCallback, which closes the GATT and clears the
        // flags; closing here covers a link that never came up.
        gatt.disconnect();
        gatt.close();
        bluetoothGatt = null;
        connected = false;
        notificationEnabled = false;
        return true;
    }

    @Override
    public int transCommand(byte[] sendData, int sendDataLen, byte[] recvData, long timeout) {
        if (!deviceReady) {
            return -1;
        }
        // The reset happens before sending, so state left by the previous exchange cannot satisfy
        // this one's wait.
        cancelled = false;
        responseLength = 0;
        receivedLength = 0;
        receiveComplete = false;
        responseData = null;
        lastWaitFrameTime = 0;
        byte[] frame = PacketUtils.packData(sendData, sendDataLen);
        for (int offset = 0; offset < frame.length; offset += MTU_SIZE) {
            // One failed chunk abandons the whole command with -1, even after earlier chunks were
            // sent.
            if (!writeData(Arrays.copyOfRange(frame, offset, Math.min(frame.length, offset + MTU_SIZE)))) {
                Log.e(tag, "数据发送失败");
                return -1;
            }
        }
        // Each wait frame from the terminal restarts the timeout.
        long start = SystemClock.elapsedRealtime();
        while (!receiveComplete) {
            // With a timeout of 3000 ms and a wait frame at 2500 ms, the limit moves out to 5500
            // ms.
            if (SystemClock.elapsedRealtime() - Math.max(start, lastWaitFrameTime) > timeout) {
                Log.e(tag, "接收超时");
                return TIMEOUT_ERROR;
            }
            // Cancellation or an interrupt returns -1 without waiting for the reply.
            if (cancelled || !pause()) {
                return -1;
            }
        }
        byte[] reply = responseData;
        if (reply == null) {
            // A completed exchange with no response data counts as 0 bytes.
            return 0;
        }
        // The reply is cut to the caller's buffer; for example, a 300-byte reply into 256 bytes
        // returns 256.
        int len = Math.min(reply.length, recvData.length);
        System.arraycopy(reply, 0, recvData, 0, len);
        return len;
    }

    // The waiting transCommand gives up at once.
    @Override
    public boolean cancel() {
        cancelled = true;
        return true;
    }

    @Override
    public Object callMethod(Object[] para) {
        // This always returns null.
        return null;
    }

    private boolean writeData(byte[] data) {
        // The flag is set before the write for the same reason as in DescriptorWriteTask.
        dataWriting = true;
        writeCharacteristic.setValue(data);
        // No wait happens when the stack refuses to start the write.
        if (!bluetoothGatt.writeCharacteristic(writeCharacteristic)) {
            return false;
        }
        return waitFor(() -> !dataWriting, WRITE_TIMEOUT);
    }

    /**
     * Shared by connect, writeData and DescriptorWriteTask: it returns true once done holds, or
     * false after the timeout or an interrupt.
     */
    boolean waitFor(BooleanSupplier done, long timeout) {
        long start = SystemClock.elapsedRealtime();
        while (!done.getAsBoolean()) {
            if (SystemClock.elapsedRealtime() - start > timeout || !pause()) {
                return false;
            }
        }
        return true;
    }

    private static boolean pause() {
        try {
            Thread.sleep(10);
            return true;
        } catch (InterruptedException e) {
            // An interrupt ends any wait loop that calls pause as a failure.
            return false;
        }
    }
}
